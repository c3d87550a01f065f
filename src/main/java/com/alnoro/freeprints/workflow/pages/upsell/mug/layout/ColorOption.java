/*
 * Holds one colour choice of a layout template as plain public fields; the caption font colour
 * starts as black and stays that way unless a caller assigns another.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.layout;

import android.graphics.Color;

/**
 * One entry of a layout template's "color_options": the colour id, its button caption, the mask
 * layer and thumbnail shown for it, and the caption font colour.
 */
public class ColorOption {
    public String colorId;
    public String buttonCaption;
    public String maskLayer;
    public String thumbnail;
    public int fontColor = Color.BLACK;
}
