package com.alnoro.freeprints.workflow.pages.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The editor's crop frame: a translucent mask outside the content rect, a border (the white
 * photo frame drawn inside the rect, or a thin outline around it) and, for easel sizes, a dashed
 * line where the print is cut.
 */
public class FrameView extends View {
    private final RectF contentRect = new RectF();
    private final RectF frameRect = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bleedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hasPhotoFrame;
    private float borderWidth;
    private boolean needEaselBleeding;
    private float easelBleeding;

    public FrameView(Context context) {
        this(context, null);
    }

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        bleedPaint.setStyle(Paint.Style.STROKE);
        bleedPaint.setColor(0xFFFF0000);
        bleedPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        bleedPaint.setPathEffect(new DashPathEffect(new float[]{10f, 6f}, 0));
    }

    public void setContentRect(RectF rect) {
        contentRect.set(rect);
    }

    public void setHasPhotoFrameFlag(boolean hasPhotoFrame) {
        this.hasPhotoFrame = hasPhotoFrame;
    }

    public void setBorderWidth(float width) {
        this.borderWidth = width;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setMaskColor(int color) {
        maskPaint.setColor(color);
    }

    public void setNeedEaselBleeding(boolean need) {
        this.needEaselBleeding = need;
    }

    /** The cut line's inset from the frame edge, in view pixels. */
    public void setEaselBleeding(float bleeding) {
        this.easelBleeding = bleeding;
    }

    /** Computes the frame rect from the settings above; call it after they are set. */
    public void preProcessAfterInit() {
        frameRect.set(contentRect);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public RectF getFrameRect() {
        return new RectF(frameRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Mask outside the frame
        canvas.drawRect(0, 0, w, frameRect.top, maskPaint);
        canvas.drawRect(0, frameRect.bottom, w, h, maskPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, maskPaint);
        canvas.drawRect(frameRect.right, frameRect.top, w, frameRect.bottom, maskPaint);

        if (borderWidth > 0) {
            RectF border = new RectF(frameRect);
            float half = borderWidth / 2f;
            if (hasPhotoFrame) {
                // The photo frame is printed, so it lies inside the picture.
                border.inset(half, half);
            } else {
                border.inset(-half, -half);
            }
            canvas.drawRect(border, borderPaint);
        }

        if (needEaselBleeding && easelBleeding > 0) {
            RectF cut = new RectF(frameRect);
            cut.inset(easelBleeding, easelBleeding);
            Path path = new Path();
            path.addRect(cut, Path.Direction.CW);
            canvas.drawPath(path, bleedPaint);
        }
    }
}
