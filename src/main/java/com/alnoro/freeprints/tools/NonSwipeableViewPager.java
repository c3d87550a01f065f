/*
 * A ViewPager that neither intercepts nor handles touches. Swipes cannot change pages, while
 * touches still reach its child views, so page changes have to come from code such as
 * setCurrentItem.
 */
package com.alnoro.freeprints.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Disable the touch event
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves any touch that reaches the pager itself to its parent.
        return false;
    }
}
