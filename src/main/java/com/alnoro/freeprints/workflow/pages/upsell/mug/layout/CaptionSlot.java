package com.alnoro.freeprints.workflow.pages.upsell.mug.layout;

import android.graphics.Color;

import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;

import java.io.Serializable;

/**
 * Caption slot built from one "text_slot" entry of a layout template. Fields default here and are
 * overwritten by LayoutTemplate when parsed.
 */
public class CaptionSlot extends CaptionStyle implements Serializable {

	public String slotName2 = "";
	/** Caption style properties */
	public float positionX = 0, positionY = 0, width = 0, height = 0, scale = 0;
	/**
	 * Parsing always overwrites this, so a slot without an "align" key gets optString's default
	 * rather than "CENTER".
	 */
	public String align = "CENTER";
	/**
	 * Kept when the JSON color cannot be parsed.
	 */
	public int color = Color.BLACK;
	public String fontFace;
    public String defaultTextKey;
    public String faceUrl;
    
    /** Multiplier for the base size of the caption text. */
    public float textScale = 1.0f;
    
    /** Value of extra spacing for text */
    public float textSpacing = 0.0f;
    
    /** Offset of text on top to move up or down */    
    public float textTopOffset = 0.0f;
}
