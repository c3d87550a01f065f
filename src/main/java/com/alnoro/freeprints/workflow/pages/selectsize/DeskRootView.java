/*
 * Wraps a FrameLayout so an observer hears about size changes. The observer is called before the
 * superclass handles the change, and only when one has been set.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DeskRootView extends FrameLayout {

    private SizeChangedObserver sizeObserver;

    public DeskRootView(Context context) {
        super(context);
    }

    public DeskRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (sizeObserver != null) {
            sizeObserver.onSizeChanged(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeObserver) {
        this.sizeObserver = sizeObserver;
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
