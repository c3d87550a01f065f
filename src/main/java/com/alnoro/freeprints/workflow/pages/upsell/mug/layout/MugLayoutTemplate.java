/*
 * Holds one photo slot of a mug layout template as plain public fields; the placeholder scale
 * starts at 1.0 and keeps that value unless a caller assigns another.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.layout;

/**
 * One "photo_slot" entry of a layout template. x, y, width and height are fractions of the
 * design size; imageScale is the scale of the add-photo placeholder ("add_image_scale").
 */
public class MugLayoutTemplate {
    public String name;
    public float x;
    public float y;
    public float width;
    public float height;
    public float imageScale = 1.0f;
}
