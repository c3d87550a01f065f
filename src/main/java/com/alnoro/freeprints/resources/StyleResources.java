package com.alnoro.freeprints.resources;

import com.planetart.fpes.R;

/**
 * Attribute sets for obtainStyledAttributes, from the app's declare-styleable resources.
 */
public class StyleResources {

    public static class DragSelectStyleable {
        /** [0] = fill color, [1] = selected stroke width (dimension). */
        public static final int[] CircleButton = R.styleable.CircleButton;
    }
}
