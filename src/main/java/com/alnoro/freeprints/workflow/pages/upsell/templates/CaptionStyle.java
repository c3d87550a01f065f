package com.alnoro.freeprints.workflow.pages.upsell.templates;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Caption settings for one slot. Paddings and spacing default to zero, alignment to CENTER, color
 * to black and horizontal scale to 1. Serializable, so it can be stored with Java serialization.
 */
public class CaptionStyle implements Serializable {
    /** The default text.  */
    public String text = "";
    /** Text font name.  */
    public String fontName;
    /** Text font style.  */
    public String fontStyleName;
    /** The padding (Left).  */
    public float paddingLeft = 0.0f;
    /** The padding (Top).  */
    public float paddingTop = 0.0f;
    /** The padding (Right).  */
    public float paddingRight = 0.0f;
    /** The padding (Bottom).  */
    public float paddingBottom = 0.0f;
    /** The line spacing ratio.  */
    public float lineSpacingRatio = 0.0f;
    /** The text alignment. */
    public String alignment = "CENTER";
    /** The text color.  */
    public int textColor = Color.BLACK;
    /** The text horizontal scale.  */
    public float textScaleX = 1.0f;
    /** The text letter spacing.  */
    public float letterSpacing = 0.0f;
    /** Text stroke width */
    public float strokeWidth = 0.0f;
    /** The name of slot.  */
    public String slotName;
}
