package com.alnoro.freeprints.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A ProgressBar that tells a listener when its visibility changes.
 */
public class VisibilityWatchableProgressBar extends ProgressBar {

    public interface VisibilityListener {
        void onVisibilityChanged(View view, int visibility);
    }

    private VisibilityListener visibilityListener;

    public VisibilityWatchableProgressBar(Context context) {
        super(context);
    }

    public VisibilityWatchableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityWatchableProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVisibilityChangeListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(this, visibility);
        }
    }
}
