/*
 * Draws a single line of caption text onto the canvas itself, inside an area inset by
 * MugView.margin on every side. It uses its own text, size, color, typeface and alignment fields
 * rather than the TextView layout. onLayout derives the content area, and contentSizeToFit
 * computes a vertical baseline shift from font metrics, the font and the caption style slot.
 * onDraw then lays the text out again on every pass, ellipsizing it if needed, and draws it offset
 * by that shift. contentSizeToFit reads the typeface, size, text and alignment, so their setters
 * must run before it is called.
 */
package com.alnoro.freeprints.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView;
import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;

/**
 * Custom TextView that draws a single line of caption text for mugs.
 */
public class MyTextView extends AppCompatTextView {
    /**
     * layoutText overwrites this with the ellipsized form, so after the first truncation the full
     * text is no longer kept.
     */
    private String text;
    private int textColor;
    private float textSize;
    /**
     * Bit flags combined with OR, as listed in layoutText; only the nine combinations matched
     * there move the text.
     */
    private int textAlign;
    private MugCaption.Font font;
    /**
     * textX is the horizontal centre of the text, because textPaint is centre-aligned, and textY
     * is its baseline; both are relative to the content area.
     */
    private float textX;
    private float textY;

    /**
     * Subtracted from textY when drawing, so positive values raise the text. Only contentSizeToFit
     * sets it, and it stays zero until that runs.
     */
    private float baselineShift;

    /**
     * The view size minus MugView.margin on both sides, set in onLayout.
     */
    private int contentWidth, contentHeight;

    private TextPaint textPaint;
    private Paint accentPaint;
    private Typeface typeface;
    private Paint.FontMetrics fontMetrics;
    private TextUtils.TruncateAt ellipsize;
    /**
     * Added to the x position when drawing, and subtracted from the width available for
     * ellipsizing.
     */
    private float leftOffset;

    /**
     * Supplies letter spacing or text scale, and stroke width; when null, both steps are skipped.
     */
    private CaptionStyle slot;

    private Context context;

    public MyTextView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * Defaults shared by both constructors: glyphs are drawn centred on textX, and text is black
     * and centred both ways until setters change it.
     */
    private void initPaints() {
        setIncludeFontPadding(false);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // center horizontal | center vertical
        textAlign = 0x1100;

        textColor = Color.BLACK;

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(Color.RED);
    }

    /**
     * calculate some params for later draw usages.
     */
    private void layoutText() {
        // The paint must be set up before ellipsizing and measuring, because both depend on the
        // typeface and size.
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        fontMetrics = textPaint.getFontMetrics();

        //make sure ellipsize text when too long
        if (ellipsize != null) {
            // Example: a 300px content width with leftOffset 20 leaves 280px before the ellipsis
            // is inserted.
            int maxWidth = (int) (contentWidth - leftOffset);
            text = TextUtils.ellipsize(text, textPaint, maxWidth, ellipsize).toString();
        }

        float textWidth = textPaint.measureText(text);

        // Centres the ascent-to-descent box vertically. With contentHeight 100, ascent -40 and
        // descent 10, textTop is 50 - 10 + 25 = 65, which leaves 25px above and 25px below.
        // contentHeight / 2 is integer division.
        float textTop = contentHeight / 2 - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;

        // Alignment flags: left 0x1, right 0x10, center vertical 0x100,
        // center horizontal 0x1000, top 0x10000, bottom 0x100000
        switch (textAlign) {
            // Left and right cases add or subtract half the text width because the paint draws
            // centred on textX. Bottom cases keep the lowest glyph point at the content edge; top
            // cases put the ascent at the top.
            case 0x100001:// bottom | left
                textX = textWidth / 2;
                textY = contentHeight - fontMetrics.bottom;
                break;
            case 0x100010:// bottom | right
                textX = contentWidth - textWidth / 2;
                textY = contentHeight - fontMetrics.bottom;
                break;
            case 0x101000:// bottom | center horizontal
                textX = contentWidth / 2;
                textY = contentHeight - fontMetrics.bottom;
                break;

            case 0x10001:// top | left
                textX = textWidth / 2;
                textY = -fontMetrics.ascent;
                break;
            case 0x10010:// top | right
                textX = contentWidth - textWidth / 2;
                textY = -fontMetrics.ascent;
                break;
            case 0x11000:// top | center horizontal
                textX = contentWidth / 2;
                textY = -fontMetrics.ascent;
                break;

            case 0x101:// center vertical | left
                textX = textWidth / 2;
                textY = textTop;
                break;
            case 0x110:// center vertical | right
                textX = contentWidth - textWidth / 2;
                textY = textTop;
                break;
            case 0x1100:// center vertical | center horizontal
                textX = contentWidth / 2.0f;
                textY = textTop;
                break;
            // Any other flag combination keeps textX and textY from the previous call, and both
            // are zero at first.
            default:
        }
    }

    /**
     * Before Lollipop, Paint has no letter spacing, so the slot's horizontal text scale is used
     * instead.
     */
    private void applyTextSpacing() {
        if (textPaint == null || slot == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            textPaint.setTextScaleX(slot.textScaleX);
        } else {
            textPaint.setLetterSpacing(slot.letterSpacing);
        }
    }

    /**
     * <p>calculates the vertical shift of the text baseline for the given edit scale and font.<p/>
     * <b>Note: this method should be called after setTypeface()</b>
     *
     * @param newEditScale    newly calculated editScale
     * @param mugFont         mugFont name for mugCaption
     * @param phoneControlled when true, the text is shifted by one more pixel.
     */
    public void contentSizeToFit(float newEditScale, MugCaption.Font mugFont, boolean phoneControlled) {
        // Repeats the paint setup of layoutText so that the metrics match what onDraw will use.
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        applyTextSpacing();

        fontMetrics = textPaint.getFontMetrics();
        float lineHeight = fontMetrics.descent - fontMetrics.ascent;

        // The spare vertical room; a negative value means the line is taller than the area.
        float diffY = contentHeight - lineHeight;
        if (diffY < 0) {
            baselineShift = 0;
        }

        // Clamp to zero when the line is taller than the content area
        if (diffY < 0) diffY = 0;

        // top aligned
        if ((textAlign & 0x10000) > 0) {
            if (mugFont == MugCaption.Font.Playfair || mugFont == MugCaption.Font.PlayfairBold) {
                // Lower baseline
                newEditScale = newEditScale * 1.08f;
            }

            // Example: with lineHeight 50 and scale 0.9 the offset is 5, which raises the text
            // 5px. The Playfair factor first turns 0.9 into 0.972, which shrinks the offset to 1.4
            // and so lowers the text.
            float offset = lineHeight * (1 - newEditScale);

            // Extra measure for lowercase AlegreyaSans text
            if (!TextUtils.isEmpty(text) && text.toLowerCase().equals(text)) {
                if (mugFont == MugCaption.Font.AlegreyaSans) {
                    newEditScale = (float) (newEditScale * 0.75);
                }
            }

            // Different for AlegreyaSans and Hind
            if (mugFont == MugCaption.Font.AlegreyaSans || mugFont == MugCaption.Font.Hind) {
                // Example: at lineHeight 50 and scale 0.9 the offset is 2.5. For all-lowercase
                // AlegreyaSans text the scale becomes 0.675, which gives about 8.1.
                offset = ((1 - newEditScale) * lineHeight / 2);
            }

            baselineShift = offset;
        } else {
            // Moves the text down by half the spare room: contentHeight 100 with lineHeight 60
            // gives -20.
            baselineShift = -diffY / 2;
        }

        if (phoneControlled) {
            baselineShift += 1;
        }

        // Lowers a stroked caption by the stroke width taken as a fraction of the line height:
        // 0.05 on a 50px line moves it down 2.5px.
        if (slot != null && Float.compare(slot.strokeWidth, 0) != 0) {
            baselineShift = baselineShift - lineHeight * slot.strokeWidth;
        }

        // Redraws so that onDraw uses the new shift.
        invalidate();
    }

    public MugCaption.Font getFont() {
        return font;
    }

    public CaptionStyle getSlot() {
        return slot;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public float getTextSize() {
        return textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout is redone on every draw, so a change from any setter takes effect. The margin and
        // leftOffset turn content-area coordinates into view coordinates.
        if (text != null && text.length() > 0) {
            applyTextSpacing();
            layoutText();
            canvas.drawText(text, textX + MugView.margin + leftOffset, textY - baselineShift + MugView.margin, textPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // When the view is smaller than twice the margin, the content size comes out negative.
        contentWidth = (int) (getWidth() - MugView.margin * 2);
        contentHeight = (int) (getHeight() - MugView.margin * 2);

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        // Stored only for layoutText; super is not called, so the TextView's own ellipsizing stays
        // unchanged.
        this.ellipsize = ellipsize;
        invalidate();
    }

    public void setFont(MugCaption.Font font) {
        this.font = font;
    }

    /**
     * Triggers no redraw; the new slot applies on the next draw or contentSizeToFit call.
     */
    public void setSlot(CaptionStyle slot) {
        this.slot = slot;
    }

    /**
     * This overloads TextView.setText(CharSequence) rather than overriding it, so String arguments
     * land here and are drawn only by onDraw.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextAlign(int align) {
        this.textAlign = align;
        invalidate();
    }

    @Override
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextOffset_Left(int offset) {
        // Triggers no redraw; the offset takes effect on the next draw.
        this.leftOffset = offset;
    }

    @Override
    public void setTextSize(float textSize) { // Caution: here textSize means pixel!
        // super is not called, so the TextView's own size stays unchanged.
        this.textSize = textSize;
        invalidate();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The raw number is stored whatever the unit is, and onDraw treats it as pixels, while
        // super converts it for the TextView's own size.
        this.textSize = size;
        super.setTextSize(unit, size);
        invalidate();
    }

    public void setTopOffset(float top) {
    }

    @Override
    public void setTypeface(Typeface tf) {
        // Stored only for this view's paint; super.setTypeface is not called.
        this.typeface = tf;
        invalidate();
    }
}
