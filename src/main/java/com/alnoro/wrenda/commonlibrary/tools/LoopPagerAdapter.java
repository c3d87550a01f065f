/*
 * Lets a ViewPager loop by showing the wrapped adapter's pages with one extra position on each
 * side. Inner positions run from 0 to count+1, real pages sit at 1..count, and toRealPosition
 * folds the two extra positions onto the last and the first real page. Every pager callback is
 * forwarded to the wrapped adapter. instantiateItem and destroyItem first translate the position,
 * except for fragment adapters. With boundary caching on, destroyItem parks the objects for inner
 * positions 1 and count, and instantiateItem returns them for the same position.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a PagerAdapter for LoopViewPager: inner positions 0 and count+1 repeat the last and the
 * first real page, so the pager can swipe past either end. With boundary caching, the pages built
 * for the two ends are kept and reused instead of being destroyed.
 */
public class LoopPagerAdapter extends PagerAdapter {

    private final PagerAdapter adapter;
    /**
     * Objects held back from destruction, keyed by inner position; destroyItem fills it and
     * instantiateItem drains it, and both do so only while boundaryCaching is set.
     */
    private SparseArray<Object> toDestroy = new SparseArray<Object>();
    private boolean boundaryCaching;

    public LoopPagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setBoundaryCaching(boolean flag) {
        boundaryCaching = flag;
    }

    @Override
    public void notifyDataSetChanged() {
        // A data change swaps in an empty cache, so parked objects from the old data can no longer
        // be returned for a position; they are dropped without reaching the wrapped adapter's
        // destroyItem.
        toDestroy = new SparseArray<Object>();
        super.notifyDataSetChanged();
    }

    public int toRealPosition(int position) {
        int realCount = getRealCount();
        // With no real pages every position maps to 0, which also keeps the modulo below from
        // dividing by zero.
        if (realCount == 0) {
            return 0;
        }
        // Shifts by one and wraps. With 3 real pages, inner 0 gives (0-1)%3 = -1, which is lifted
        // to 2 (the last page), and inner 4 gives 3%3 = 0 (the first page). Java's % keeps the
        // sign of the dividend, hence the correction below.
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0) {
            realPosition += realCount;
        }
        return realPosition;
    }

    public int toInnerPosition(int realPosition) {
        return realPosition + 1;
    }

    private int getRealFirstPosition() {
        return 1;
    }

    private int getRealLastPosition() {
        return getRealFirstPosition() + getRealCount() - 1;
    }

    @Override
    public int getCount() {
        // Two more than the real count: one extra page before the first real page and one after
        // the last.
        return adapter.getCount() + 2;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    public PagerAdapter getRealAdapter() {
        return adapter;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Fragment adapters receive the inner position unchanged; all other adapters receive the
        // real position from toRealPosition.
        int realPosition = (adapter instanceof FragmentPagerAdapter || adapter instanceof FragmentStatePagerAdapter)
                ? position : toRealPosition(position);

        if (boundaryCaching) {
            // The lookup uses the inner position, the same key destroyItem stored it under, and
            // the entry is removed so each parked object is handed out only once.
            Object cached = toDestroy.get(position);
            if (cached != null) {
                toDestroy.remove(position);
                return cached;
            }
        }
        return adapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int realFirst = getRealFirstPosition();
        int realLast = getRealLastPosition();
        int realPosition = (adapter instanceof FragmentPagerAdapter || adapter instanceof FragmentStatePagerAdapter)
                ? position : toRealPosition(position);

        // Only inner positions 1 and count are parked; the extra positions 0 and count+1 and every
        // middle page go to the wrapped adapter's destroyItem as usual.
        if (boundaryCaching && (position == realFirst || position == realLast)) {
            toDestroy.put(position, object);
        } else {
            adapter.destroyItem(container, realPosition, object);
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        adapter.restoreState(bundle, classLoader);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The inner position is passed on as is, without being translated to a real position.
        adapter.setPrimaryItem(container, position, object);
    }
}
