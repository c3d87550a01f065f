/*
 * Wraps any adapter given to setAdapter in a LoopPagerAdapter and exposes real adapter positions
 * to callers. Positions are converted to and from the wrapper's inner positions through
 * toRealPosition and toInnerPosition. An internal listener is attached to the superclass at
 * construction. Listeners set by callers are only stored and then called from it with real
 * positions. When scrolling comes to rest on an inner boundary position, the pager is set again to
 * the same real page without animation. Turning swipe off makes both touch handlers return false.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Loop View Pager
 *
 */
public class LoopViewPager extends ViewPager {

    /**
     * Null until setAdapter is first called.
     */
    private LoopPagerAdapter loopAdapter;

    /**
     * The single caller listener. Setting a new one replaces the previous one.
     */
    ViewPager.OnPageChangeListener externalPageListener;

    /**
     * Kept so the flag can be applied to an adapter created later in setAdapter.
     */
    private boolean boundaryCaching   = true;

    private boolean swipeEnabled      = true;

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachPageListener();
    }

    private void attachPageListener()
    {
        // Calls super directly, because this class's override only stores the caller's listener.
        super.setOnPageChangeListener(internalPageListener);
    }

    @Override
    public PagerAdapter getAdapter()
    {
        // Returns the adapter passed to setAdapter rather than the wrapper, or null before any
        // adapter is set.
        if (loopAdapter != null) {
            return loopAdapter.getRealAdapter();
        }
        else {
            return loopAdapter;
        }
    }

    @Override
    public int getCurrentItem() {
        if (loopAdapter != null) {
            return loopAdapter.toRealPosition(super.getCurrentItem());
        }
        else {
            // Before any adapter is set the real position is reported as 0.
            return 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if(!swipeEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!swipeEnabled) {
            return false;
        }

        try
        {
            // An IndexOutOfBoundsException from ViewPager is swallowed. Returning false lets the
            // parent view handle the swipe.
            return super.onTouchEvent(ev);
        }
        catch(IndexOutOfBoundsException ex)
        {
            // parent view handle swipe
            return false;
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        loopAdapter = new LoopPagerAdapter(adapter);
        // The flag is applied before super.setAdapter, and then the pager moves to real page 0
        // without animation.
        loopAdapter.setBoundaryCaching(boundaryCaching);
        super.setAdapter(loopAdapter);
        setCurrentItem(0 , false);
    }

    /**
     * Passes the boundary caching flag on to the adapter.
     */
    public void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
        if (loopAdapter != null) {
            loopAdapter.setBoundaryCaching(flag);
        }
    }

    @Override
    public void setCurrentItem(int item)
    {
        // Compares against the real position and does nothing when it is unchanged. Otherwise it
        // scrolls smoothly.
        if (getCurrentItem() != item)
        {
            setCurrentItem(item, true);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll)
    {
        // loopAdapter is used without a null check, so this works only after setAdapter.
        item = loopAdapter.toInnerPosition(item);
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        externalPageListener = listener;
    }

    /**
     * @param value True to swipe pages
     */
    public void setSwipeEnabled(boolean value)
    {
        swipeEnabled = value;
    }

    private ViewPager.OnPageChangeListener internalPageListener = new ViewPager.OnPageChangeListener() {

        // Starting at -1 keeps the first onPageScrolled call from meeting the two-zero-offsets
        // check.
        private float prevOffset     = -1;
        private float lastSelected = -1;
        @Override
        public void onPageScrollStateChanged(int state) {
            if (loopAdapter != null) {
                // LoopViewPager.super gives the inner position, because this class's override
                // returns the real one.
                int position = LoopViewPager.super.getCurrentItem();
                int loopPosition = loopAdapter.toRealPosition(position);

                // For example, with a wrapper count of 6 the boundary inner positions are 0, 1, 4
                // and 5. Settling on any of them re-sets the same real page without animation.
                if (state == ViewPager.SCROLL_STATE_IDLE
                        && (position == 1 || position == loopAdapter.getCount()-2
                                || position == 0 || position == loopAdapter.getCount() - 1))
                {
                    setCurrentItem(loopPosition, false);
                }
            }

            if (externalPageListener != null) {
                externalPageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPx)
        {
            if (loopAdapter != null) {
                int realPosition = loopAdapter.toRealPosition(position);
                // The jump needs an offset of 0 on two consecutive callbacks while the pager is on
                // inner position 1 or count-2.
                if (offset == 0 && prevOffset == 0
                        && (position == 1 || position == loopAdapter.getCount()-2) )
                {
                    setCurrentItem(realPosition, false);
                }
                position = realPosition;
            }

            prevOffset = offset;
            if (externalPageListener != null) {

                // On the last real page the fractional offset is not passed on. With a real count
                // of 3, page 2 at offset 0.7 reports (0, 0, 0), and at 0.3 it reports (2, 0, 0).
                if (position != loopAdapter.getRealCount() - 1){
                    externalPageListener.onPageScrolled(position, offset, offsetPx);
                } else {
                    if(offset>0.5){
                        externalPageListener.onPageScrolled(0, 0, 0);
                    } else {
                        externalPageListener.onPageScrolled(position, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            position = loopAdapter.toRealPosition(position);
            // Repeats are dropped, so selecting the same real page twice, as the boundary jump can
            // cause, reaches the caller only once.
            if(lastSelected != position){
                lastSelected = position;
                if (externalPageListener != null) {
                    externalPageListener.onPageSelected(position);
                }
            }

        }
    };
}
