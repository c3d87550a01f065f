/*
 * Fits a caption's text into the rectangle in bounds by choosing one font size from the box height
 * and then trimming characters from the end until the measured width fits. The caller sets text,
 * style, bounds and optionally caption and slotKey before calling run. run reads style and bounds
 * directly, enlarges bounds in place and overwrites text with the trimmed result. getFontHeight
 * and getFontWidth build a new paint on each call, styled by applyPaintStyle from the style field
 * and given the typeface named by the passed style's fontName.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalCaption;
import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

/**
 * The type Caption fitter.
 */
public class CaptionFitter {
    private static final String logTag = CaptionFitter.class.getSimpleName();
    private final float fixedScale = 1;
    private final float letterSpacingStep = 0.05f;
    /**
     * Upper bound on measuring passes in run, so trimming always stops even if the width never
     * drops below the limit.
     */
    private final int maxIterations = 1000;
    /**
     * Line ratio used by run when the style's lineSpacingRatio is zero or within 0.01 of it.
     */
    private final float defaultLineRatio = 0.73394495f;

    /** The current text content in the editor.  */
    public String text;
    /** The caption information.  */
    public CaptionStyle style;
    /** The bound.  */
    public RectF bounds;
    /** If autofit is enabled.  */
    public boolean autoFit;
    /** The slot key.  */
    public String slotKey;

    /** The caption.  */
    public JournalCaption caption;

    /**
     * Measure the width of text
     * @param str Text
     * @param paint Paint
     * @param maxWidth Max width
     * @return Measured width
     */
    private float measureTextWidth(final String str, final TextPaint paint, int maxWidth) {
        // Empty or null text measures as 0, which ends the trimming loop in run once all
        // characters are gone.
        if (TextUtils.isEmpty(str)) {
            Logger2.logError(logTag,"doGetFontWidth--->str==null!");
            return 0f;
        }
        // The layout wraps at maxWidth, and the widths of all wrapped lines are summed, so the
        // result is the total run length of the text; comparing it to the box width in run means
        // the text must fit on one line.
        DynamicLayout dynamicLayout = new DynamicLayout(str, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        float width = 0;
        int lines = dynamicLayout.getLineCount();
        for (int i = 0; i < lines; i++) {
            width += dynamicLayout.getLineWidth(i);
        }

        return width;
    }

    /**
     * Set paint information.
     *
     * @param paint Paint
     */
    private void applyPaintStyle(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        if (paint == null || style == null) {
            return ;
        }

        // setLetterSpacing exists only from API 21, so older devices approximate spacing with a
        // horizontal scale instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            paint.setTextScaleX(style.textScaleX);
        }
        else {
            paint.setLetterSpacing(style.letterSpacing);
        }
    }

    /**
     * Gets the font height
     *
     * @param fontSize the font size
     * @param captionInfo the caption information
     * @return the font height
     */
    public float getFontHeight(float fontSize, CaptionStyle captionInfo){
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        applyPaintStyle(paint);
        if(captionInfo!=null){
            paint.setTypeface(FontCacheManager.getInstance().loadTypeface(captionInfo.fontName));
        }else{
            Logger2.logError(logTag,"getFontHeight--->captionInfo==null!");
        }

        // Height is descent minus ascent of the font metrics, so it depends only on size and
        // typeface, not on the text.
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Gets the font width
     *
     * @param fontSize the font size
     * @param captionInfo the caption information
     * @return the font width
     */
    public float getFontWidth(float fontSize, CaptionStyle captionInfo){
        TextPaint paint = new TextPaint();
        paint.setTextSize(fontSize);
        applyPaintStyle(paint);
        if(captionInfo!=null){
            paint.setTypeface(FontCacheManager.getInstance().loadTypeface(captionInfo.fontName));
        }else{
            Logger2.logError(logTag,"getFontWidth--->captionInfo==null!");
        }

        // Trailing and leading whitespace is ignored when measuring, and bounds must be set before
        // this call.
        return measureTextWidth(text == null ? null : text.trim(), paint, (int) bounds.width());
    }

    /**
     * Evaluate the text size
     *
     * @return the result
     */
    public FitResult run() {
        // Empty text and slotKey are only logged; run still continues.
        if(TextUtils.isEmpty(text)){
            Logger2.logError(logTag,"run--->textContent = null!");
        }
        if(TextUtils.isEmpty(slotKey)){
            Logger2.logError(logTag,"run--->slotKey = null!");
        }
        FitResult fitResult = new FitResult();
        fitResult.text = this.text;
        JournalCaption currCaptionInfo = this.caption;
        CaptionStyle currJcfInfo = this.style;




        /*width,height 조정*/
        bounds.right = bounds.right + 2;
        // Widens bounds by 2 and heightens it by 8 on the shared RectF itself, so each call to run
        // grows the caller's rectangle again.
        bounds.bottom = bounds.bottom + 8;
        float lineRatio = currJcfInfo.lineSpacingRatio;
        if(Math.abs(lineRatio - 0) < 0.01f){
            lineRatio = defaultLineRatio;
        }
        // Font height grows linearly with size, so scaling from a size-10 sample gives a height
        // equal to box height times lineRatio; e.g. height 50, ratio 0.5, size-10 height 12 gives
        // 50*0.5*10/12 ≈ 20.83, whose height is about 25.
        float fontSize = ((bounds.height() * lineRatio * 10) / (getFontHeight(10,currJcfInfo)));
        RectF textSize = new RectF(0,0,getFontWidth(fontSize,currJcfInfo),getFontHeight(fontSize,currJcfInfo));

        // Only the width is checked below; the font size stays fixed and text is shortened
        // instead.
        float width = bounds.width() - 0;
        {
            boolean firstPass = true;
            int iterate = 0;
            do {
                // The first pass measures the untrimmed text; each later pass removes one
                // character, or two when the last two form an emoji.
                if (!firstPass) {
                    if (text.length() <= 0) {
                        break;
                    }
                    //check emoji
                    String lastTwoChar = null;
                    // For one-character text, charAt(length-2) throws, the pair is left null and
                    // the single character is removed.
                    try{
                        char lastChar = text.charAt(text.length()-2);
                        char lastFirstChar = text.charAt(text.length()-1);
                        char[] lastTwoCharArray = {lastChar,lastFirstChar};
                        lastTwoChar = String.valueOf(lastTwoCharArray);
                    }catch(Exception e){
                        e.printStackTrace();
                        lastTwoChar = null;
                    }
                    if(!TextUtils.isEmpty(lastTwoChar) && DeviceUtils.isEmojiString(lastTwoChar)){
                        text = text.substring(0, text.length()-2);
                    } else {
                        text = text.substring(0, text.length()-1);
                    }

                } else {
                    firstPass = false;
                }

                // Check if text is overflowing
                textSize = new RectF(0,0,getFontWidth(fontSize,currJcfInfo),getFontHeight(fontSize,currJcfInfo));
                // Counts every pass, including the first, so at most maxIterations measurements
                // are made.
                if (++iterate > maxIterations) {
                    Logger2.logDebug(logTag, "break 2!");
                    break;
                }
            } while (textSize.width() > width + 0.01f);

            fitResult.text = text;
            fitResult.fontSize = fontSize;
            // Scale is always 1; only fontSize and the trimmed text vary.
            fitResult.scale = fixedScale;
            Logger2.logDebug(logTag,"fontSize = "+fitResult.fontSize + ", text = " + text);
            Logger2.logDebug(logTag,"textSize = "+textSize);
        }

        return fitResult;
    }


    /**
     * The type Fit result.
     */
    public static class FitResult {
        /**
         * Text after trimming, possibly shorter than the input or empty.
         */
        public String text;
        public float fontSize;
        public float scale;
    }

}
