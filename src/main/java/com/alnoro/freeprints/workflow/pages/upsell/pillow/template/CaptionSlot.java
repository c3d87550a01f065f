package com.alnoro.freeprints.workflow.pages.upsell.pillow.template;

/**
 * A caption slot represents an area where the user can add a caption to their project.
 */
public class CaptionSlot extends com.alnoro.freeprints.workflow.pages.upsell.mug.layout.CaptionSlot {
}
