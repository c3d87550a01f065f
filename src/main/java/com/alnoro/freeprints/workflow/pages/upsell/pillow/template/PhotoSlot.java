package com.alnoro.freeprints.workflow.pages.upsell.pillow.template;

/**
 * A photo slot represents an area where the user can place a photo to their project.
 */
public class PhotoSlot extends com.alnoro.freeprints.workflow.pages.upsell.mug.layout.MugLayoutTemplate {
}
