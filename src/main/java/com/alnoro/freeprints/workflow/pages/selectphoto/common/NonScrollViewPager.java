/*
 * Adds nothing of its own: all paging behaviour comes from NonSwipeableViewPager.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Context;
import android.util.AttributeSet;

import com.alnoro.freeprints.tools.NonSwipeableViewPager;

/**
 * A ViewPager that pages only from code (tabs, setCurrentItem): the swipe gesture is disabled, so
 * the grids inside receive every touch.
 */
public class NonScrollViewPager extends NonSwipeableViewPager {

    public NonScrollViewPager(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this two-argument form, so it is needed for the pager to appear in
     * XML.
     */
    public NonScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
