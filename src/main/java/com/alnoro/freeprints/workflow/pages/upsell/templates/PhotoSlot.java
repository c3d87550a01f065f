/*
 * Holds one photo slot of a journal layout template as plain public fields; the placeholder scale
 * starts at 1.0 and keeps that value unless a caller assigns another.
 */
package com.alnoro.freeprints.workflow.pages.upsell.templates;

/**
 * One "photo_slot" entry of a journal layout template. x, y, width and height are fractions of the
 * design size; addImageScale is the scale of the add-photo placeholder ("add_image_scale").
 */
public class PhotoSlot {
    public String name;
    public float x;
    public float y;
    public float width;
    public float height;
    public float addImageScale = 1.0f;
}
