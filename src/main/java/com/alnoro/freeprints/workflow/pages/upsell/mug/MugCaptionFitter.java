/*
 * Fits a caption into a mug text box. It picks a font size that makes the line height a set
 * fraction of the box height, then drops trailing characters until the measured text fits the box
 * width. Callers fill the public fields (text, bounds, caption, captionInfo) and call run, which
 * returns the shortened text, the font size and a horizontal scale in a FitResult. Heights come
 * from font metrics and widths from a wrapped DynamicLayout, both using the slot's typeface and
 * spacing. run also changes text and bounds on the instance.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug;

import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

public class MugCaptionFitter {

    private final static String TAG = "a";
    public String text;
    public String slotKey;
    public boolean fitToWidth;
    public RectF bounds;
    public MugCaption caption;
    public CaptionSlot captionInfo;
    private final float baseScale = 1.0f;
    private final float shrinkStep = 0.05f;
    private final int maxIterations = 1000;
    private final float defaultLineRatio = 0.73394495f;

    /**
     * Lays the text out wrapped at maxWidth and sums every line's width, so wrapped text counts
     * its full length: lines of 80 and 60 give 140. Empty text measures 0.
     */
    private float measureTextWidth(String str, TextPaint paintCopy, int maxWidth) {
        if (TextUtils.isEmpty(str)) {
            Logger2.logError(TAG, "doGetFontWidth--->str==null!");
            return 0.0f;
        }
        DynamicLayout dlayout = new DynamicLayout(str, paintCopy, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        float longWidth = 0.0f;
        for (int n = 0; n < dlayout.getLineCount(); n++) {
            longWidth += dlayout.getLineWidth(n);
        }
        return longWidth;
    }

    private void applyPaintStyle(Paint paint){
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        if (paint != null && captionInfo != null) {
            // Paint has no letter spacing before Lollipop, so on older versions the slot's text
            // scale is applied as a horizontal stretch instead.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                paint.setTextScaleX(captionInfo.textScale);
            }else{
                paint.setLetterSpacing(captionInfo.textSpacing);
            }
        }
    }

    public float getFontHeight(float fontSize, CaptionSlot captionInfo) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        applyPaintStyle(paint);
        if (captionInfo != null) {
            Typeface tf = FontCacheManager.getInstance().loadTypeface(captionInfo.faceUrl);
            paint.setTypeface(tf);
        } else {
            Logger2.logError(TAG, "getFontHeight--->captionInfo==null!");
        }

        FontMetrics fm = paint.getFontMetrics();
        // Height runs from ascent to descent of the font at this size, whatever the text is.
        return fm.descent - fm.ascent;
    }

    public float getFontWidth(float fontSize, CaptionSlot captionInfo) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(fontSize);
        applyPaintStyle(paint);
        if (captionInfo != null) {
            Typeface tf = FontCacheManager.getInstance().loadTypeface(captionInfo.faceUrl);
            paint.setTypeface(tf);
        } else {
            Logger2.logError(TAG, "getFontWidth--->captionInfo==null!");
        }
        // Measures the trimmed instance text, wrapped at the current bounds width.
        String str = text == null ? null : text.trim();
        int maxLayoutWidth = (int) bounds.width();
        return measureTextWidth(str, paint, maxLayoutWidth);
    }

    public FitResult run() {
        if(TextUtils.isEmpty(text)){
            Logger2.logError(TAG, "run--->textContent = null!");
        }
        if(TextUtils.isEmpty(slotKey)){
            Logger2.logError(TAG, "run--->slotKey = null!");
        }
        FitResult result = new FitResult();
        result.text = text;
        MugCaption captionTemplate = caption;
        CaptionSlot captionInfo = this.captionInfo;
        RectF textBounds = null;
        // Widens bounds by 2 on each call; the width limit below includes this.
        bounds.right = bounds.right + 2.0f;
        float targetScale = captionInfo.scale;
        // A slot scale within 0.01 of zero is treated as unset and replaced by the default line
        // ratio.
        if(targetScale == 0f || Math.abs(targetScale - 0f) < 0.01f){
            targetScale = defaultLineRatio;
        }
        float targetLineHeight = targetScale * bounds.height();
        float horizontalRatio = 1.0f;
        if (captionTemplate != null) {
            MugCaption.Font targetFont = captionTemplate.getFont();
            if (targetFont != null) {
                // With a font chosen, the target height is multiplied by its aspect ratio and by
                // its font scale divided by the slot font's scale. The returned horizontal scale
                // becomes the inverse aspect ratio, and stays 1 without a caption or font.
                horizontalRatio = MugCaption.fontAspectRatios[targetFont.ordinal()];
                targetLineHeight *= horizontalRatio;
                float targetScale2 =
                        MugCaption.fontScales[targetFont.ordinal()] / MugCaption.fontScales[MugCaption.StringToFont(captionInfo.fontFace).ordinal()];
                targetLineHeight *= targetScale2;
                horizontalRatio = 1.0f / horizontalRatio;
            }
        } else {
            Logger2.logError(TAG, "run--->captionInfo==null!");
        }
        // Treats font height as proportional to size, so the size is found by measuring at 10 and
        // scaling. For example, a target height of 50 with a height of 12 at size 10 gives
        // 10*50/12, about 41.7.
        float fontSize = 10.0f * targetLineHeight / getFontHeight(10.0f, captionInfo);
        int number = 0;
        float actualHorizontalRatio = horizontalRatio;

        textBounds = new RectF(0, 0, this.getFontWidth(fontSize, captionInfo), this.getFontHeight(fontSize, captionInfo));
        boolean firstRun = true;
        float boxWidth = bounds.width() - 0f;
        // Drop trailing characters (an emoji as a pair) until the text fits the box width.
        do {
            int index = 0;
            if(!firstRun){
                if (text.length() > 0) {
                    String lastChars = null;
                    try{
                        // With one character left, charAt throws, lastChars stays null and a
                        // single character is dropped.
                        lastChars = String.valueOf(new char[] {text.charAt(text.length() - 2), text.charAt(text.length() - 1)});
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    index = !TextUtils.isEmpty(lastChars) && DeviceUtils.isEmojiString(lastChars)
                            ? text.length() - 2: text.length() - 1;
                      text = text.substring(0, index);
                } else {
                    break;
                }
            }else {
                firstRun = false;
            }
            // The font size is fixed for the whole loop and only the text gets shorter; the first
            // pass measures the untouched text.
            textBounds = new RectF(0, 0, this.getFontWidth(fontSize, captionInfo), this.getFontHeight(fontSize, captionInfo));
            number++;
            // Stops after 1000 passes even if the text still does not fit.
            if (number > maxIterations) {
                Logger2.logDebug(TAG, "break 2!");
                break;
            }
        } while (textBounds.width() > boxWidth + 0.01f);

        // The loop also ends when the text runs out. The shortened text goes into the result and
        // also replaces the text field.
        result.text = text;
        result.fontSize = fontSize;
        result.scale = actualHorizontalRatio;
        Logger2.logDebug(TAG, "fontSize = " + result.fontSize + ", text = " + text);
        Logger2.logDebug(TAG, "textSize = " + textBounds);

        return result;
    }

    /**
     * Output of run: the possibly shortened text, the font size, and the horizontal scale from the
     * font's aspect ratio.
     */
    public static class FitResult {
        public String text;
        public float fontSize;
        public float scale;
    }
}
