package com.alnoro.freeprints.workflow.pages.edit;

import android.graphics.RectF;

import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;

/**
 * Edit helper for a product's photo slot: it is set up at once from the slot's size type, frame
 * size, view size, bleed and bitmap.
 */
public class FrameEditHelper extends PhotoEditHelper {
    private UpsellProductRegistry.UpsellType upsellType;

    public FrameEditHelper() {
    }

    public FrameEditHelper(String sizeType, float frameWidth, float frameHeight, ViewSize viewSize, RectF bleeding, BitmapSize bitmap) {
        this(sizeType, new ViewSize(frameWidth, frameHeight), viewSize, bleeding, bitmap);
    }

    public FrameEditHelper(String sizeType, ViewSize frameSize, ViewSize viewSize, RectF bleeding, BitmapSize bitmap) {
        setSizeType(sizeType);
        setFrameSize(frameSize);
        setViewSize(viewSize);
        setBleeding(bleeding);
        setBitmap(bitmap);
    }

    public void setUpsellType(UpsellProductRegistry.UpsellType upsellType) {
        this.upsellType = upsellType;
    }
}
