package com.alnoro.freeprints.workflow.pages.holidaycard.template;

/**
 * The photo slot of a card template: position and size as fractions of the card, and the pan
 * offsets of the photo inside it.
 */
public class PhotoSlot {
	public float x = 0f;
	public float y = 0f;
	public float width = 0f;
	public float height = 0f;
	public float panX = 0f;
	public float panY = 0f;
}
