package com.alnoro.freeprints.workflow.pages.edit;

/**
 * A width and height in floats: view pixels, or inches for a print frame.
 */
public class ViewSize {
    public float width;
    public float height;

    public ViewSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "ViewSize = {width = " + width + "  height = " + height + "}";
    }
}
