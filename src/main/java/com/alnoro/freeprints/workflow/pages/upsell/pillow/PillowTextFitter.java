/*
 * Fits a pillow caption into a rectangle. Callers set the public fields, then call run. run picks
 * one font size from the bounds height, the slot's scale and the chosen font's scale tables, then
 * drops characters from the end of the text until its laid-out width fits the bounds width. run
 * also widens bounds and shortens text in place, and returns the final text, font size and scale
 * ratio.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.CaptionSlot;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

/**
 * Caption bounds fitter for pillow view. Derives the font size from the
 * bounds height and trims the caption text until it fits the bounds width.
 */
public class PillowTextFitter {

    private static final String TAG = "a";

    /**
     * Shortened in place by run, so after run it holds the fitted text.
     */
    public String text;
    public String slotKey;
    public PillowCaption caption;
    /**
     * run adds 2 to right on every call, so calling run again on the same rect widens it further.
     */
    public RectF bounds;
    public CaptionSlot captionInfo;
    public boolean autoFit;

    public PillowTextFitter() {
    }

    public static class FitResult {
        public String text;
        public float fontSize;
        public float scale;
    }

    private final float baseScale = 1.0f;
    private final float paddingRatio = 0.05f;
    /**
     * Caps the number of measure passes in run's trimming loop.
     */
    private final int MAX_ITERATIONS = 1000;
    /**
     * Used in place of the slot scale when that scale is within 0.01 of zero.
     */
    private final float DEFAULT_RATIO = 0.73394495f;

    /**
     * Lays the string out wrapped at the given width and sums every line's width. Wrapped text
     * therefore counts as its total length; for example, lines of 80 and 30 within width 100 give
     * 110, which exceeds the width.
     */
    private float measureTextWidth(String str, TextPaint paint, int width) {
        if (TextUtils.isEmpty(str)) {
            Logger2.logError(TAG, "doGetFontWidth--->str==null!");
            return 0;
        }
        DynamicLayout layout = new DynamicLayout(str, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
        int lineCount = layout.getLineCount();
        float ret = 0;
        for (int i = 0; i < lineCount; i++) {
            ret += layout.getLineWidth(i);
        }
        return ret;
    }

    private void applyPaintDefaults(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        if (paint != null && captionInfo != null) {
            // setLetterSpacing exists only from API 21, so older devices fall back to horizontal
            // text scaling.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                paint.setTextScaleX(captionInfo.textScale);
            } else {
                paint.setLetterSpacing(captionInfo.textSpacing);
            }
        }
    }

    /**
     * Line height (descent - ascent) for the given font size.
     */
    public float getFontHeight(float fontSize, CaptionSlot captionInfo) {
        // A fresh Paint on each call, with the slot's typeface loaded by faceUrl when captionInfo
        // is present.
        Paint paint = new Paint();
        paint.setTextSize(fontSize);

        applyPaintDefaults(paint);

        if (null != captionInfo)
            paint.setTypeface(FontCacheManager.getInstance().loadTypeface(captionInfo.faceUrl));
        else
            Logger2.logError(TAG, "getFontHeight--->captionInfo==null!");

        Paint.FontMetrics fontInfoMetrics = paint.getFontMetrics();

        return fontInfoMetrics.descent - fontInfoMetrics.ascent;
    }

    /**
     * Width of the trimmed text laid out within the bounds width.
     */
    public float getFontWidth(float fontSize, CaptionSlot captionInfo) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(fontSize);

        applyPaintDefaults(paint);

        if (null != captionInfo)
            paint.setTypeface(FontCacheManager.getInstance().loadTypeface(captionInfo.faceUrl));
        else
            Logger2.logError(TAG, "getFontWidth--->captionInfo==null!");

        // Leading and trailing spaces are excluded from the measurement; the layout width is the
        // bounds width truncated to an int.
        String str = text == null ? null : text.trim();

        return measureTextWidth(str, paint, (int) bounds.width());
    }

    public FitResult run() {
        if (TextUtils.isEmpty(text)) {
            Logger2.logError(TAG, "run--->textContent = null!");
        }
        if (TextUtils.isEmpty(slotKey)) {
            Logger2.logError(TAG, "run--->slotKey = null!");
        }
        FitResult ret = new FitResult();
        ret.text = text;

        PillowCaption pillowCaptionInfo = caption;
        CaptionSlot slotCaptionInfo = captionInfo;

        // Widens the rect before its height and width are read below.
        bounds.right += 2;

        float fontSize;
        float scaleRatio = 1.0f;

        float scale = slotCaptionInfo.scale;
        if (Math.abs(scale - 0.0f) < 0.01f) {
            scale = DEFAULT_RATIO;
        }

        // Target text height from the bounds height
        float h = bounds.height() * scale;

        // Adjust for the chosen font relative to the slot's font
        if (pillowCaptionInfo != null) {
            MugCaption.Font font = pillowCaptionInfo.getFont();
            if (font != null) {
                float fontScale = PillowCaption.FONT_SCALES[font.ordinal()];
                // The returned scale is the inverse of the chosen font's scale, or stays 1 when no
                // font is chosen.
                scaleRatio = 1.0f / fontScale;
                MugCaption.Font slotFont = PillowCaption.StringToFont(slotCaptionInfo.fontFace);
                // Both tables are indexed by enum ordinal; the target height is scaled for the
                // chosen font and by the ratio of its height factor to the slot font's.
                h = h * fontScale * (PillowCaption.FONT_HEIGHT_SCALES[font.ordinal()]
                        / PillowCaption.FONT_HEIGHT_SCALES[slotFont.ordinal()]);
            }
        } else {
            Logger2.logError(TAG, "run--->captionInfo==null!");
        }

        // Line height grows linearly with size, so scaling size 10 by h over its height yields a
        // size of height h; e.g. height 12 at size 10 and h 60 give 50.
        float textHeight = h * 10.0f / getFontHeight(10.0f, slotCaptionInfo);
        RectF textSize = new RectF(0, 0, getFontWidth(textHeight, slotCaptionInfo), getFontHeight(textHeight, slotCaptionInfo));

        boolean firstTime = true;
        float targetWidth = bounds.width();
        int iteration = 0;
        // The first pass measures the untrimmed text; each later pass removes one or two trailing
        // chars. The loop stops once the width is within targetWidth plus 0.01, the text is empty,
        // or the iteration cap is passed.
        do {
            if (!firstTime) {
                if (text.length() > 0) {
                    String lastWord;
                    try {
                        // For a one-char text charAt throws; lastWord becomes null and a single
                        // char is removed.
                        lastWord = String.valueOf(new char[] { text.charAt(text.length() - 2),
                                text.charAt(text.length() - 1) });
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        lastWord = null;
                    }
                    if (!TextUtils.isEmpty(lastWord) && DeviceUtils.isEmojiString(lastWord)) {
                        // the last two chars form an emoji, so remove both
                        text = text.substring(0, text.length() - 2);
                    } else
                        text = text.substring(0, text.length() - 1);
                } else
                    break;
            } else
                firstTime = false;

            // Only the text changes between passes; the font size stays at textHeight.
            textSize = new RectF(0, 0, getFontWidth(textHeight, slotCaptionInfo), getFontHeight(textHeight, slotCaptionInfo));

            // If the cap is exceeded, the loop ends even though the text still does not fit.
            iteration++;
            if (iteration > MAX_ITERATIONS) {
                Logger2.logDebug(TAG, "break 2!");
                break;
            }
        } while (textSize.width() > targetWidth + 0.01f);
        // The font size is fixed by the height computation and is not changed by the trimming
        // loop.
        fontSize = textHeight;

        ret.text = text;
        ret.fontSize = fontSize;
        ret.scale = scaleRatio;
        Logger2.logDebug(TAG, "fontSize = " + ret.fontSize + ", text = " + text);
        Logger2.logDebug(TAG, "textSize = " + textSize);

        return ret;
    }

}
