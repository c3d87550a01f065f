/*
 * Subclass that only forwards the three view constructors. It behaves exactly like
 * FixedHorizontalScrollView, including end-of-scroll reporting and onClick on each up touch.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;

public class FixedHorizontalScrollViewC extends FixedHorizontalScrollView {
    public FixedHorizontalScrollViewC(Context context) {
        super(context);
    }

    public FixedHorizontalScrollViewC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedHorizontalScrollViewC(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
