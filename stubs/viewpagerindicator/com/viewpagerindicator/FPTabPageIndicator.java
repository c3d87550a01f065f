// Stand-in for the app's custom tab strip FPTabPageIndicator (com.viewpagerindicator, not served):
// a HorizontalScrollView with one tab (icon over title) per ViewPager page. It follows the pager,
// selects the pager page on a tap, reports a tap on the current tab, and reports the scroll
// position once a scroll has come to rest after the finger lifted.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FPTabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /** Scroll-end listener (obfuscated name a_2). */
    public interface a_2 {
        void onEndScroll(FPTabPageIndicator view, int pos);
    }

    private static final int END_SCROLL_CHECK_MS = 100;

    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private IconTitlePageIndicator.c_2 mTabReselectedListener;
    private a_2 mEndScrollListener;
    private int mSelectedTabIndex;
    private int mSubTabWidth;
    private boolean mTouching;
    private int mLastScrollX = -1;

    private final Runnable mEndScrollCheck = new Runnable() {
        @Override
        public void run() {
            int x = getScrollX();
            if (!mTouching && x == mLastScrollX) {
                mLastScrollX = -1;
                if (mEndScrollListener != null) {
                    mEndScrollListener.onEndScroll(FPTabPageIndicator.this, x);
                }
            } else {
                mLastScrollX = x;
                postDelayed(this, END_SCROLL_CHECK_MS);
            }
        }
    };

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int newSelected = (Integer) view.getTag();
            int oldSelected = mViewPager != null ? mViewPager.getCurrentItem() : mSelectedTabIndex;
            setCurrentItem(newSelected);
            if (oldSelected == newSelected && mTabReselectedListener != null) {
                mTabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    public FPTabPageIndicator(Context context) {
        this(context, null);
    }

    public FPTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnEndScrollListener(a_2 listener) {
        mEndScrollListener = listener;
    }

    public void setOnTabReselectedListener(IconTitlePageIndicator.c_2 listener) {
        mTabReselectedListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /** Width of one tab in pixels; 0 lets each tab wrap its content. */
    public void SetSubTabWidth(int width) {
        mSubTabWidth = width;
    }

    /**
     * Left edge of tab {@code index} inside the strip, or 0 when there is no such tab. Tabs of a set
     * width stand side by side, so their edge is known while tabs remade by notifyDataSetChanged wait
     * for layout.
     */
    public int getCurrentLeftPos(int index) {
        View tab = mTabLayout.getChildAt(index);
        return tab == null ? 0 : mSubTabWidth > 0 ? index * mSubTabWidth : tab.getLeft();
    }

    public TextView getTextViewByIndex(int index) {
        View tab = mTabLayout.getChildAt(index);
        return tab instanceof TextView ? (TextView) tab : null;
    }

    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            int iconResId = iconAdapter != null ? iconAdapter.getIconResId(i) : 0;
            addTab(i, title == null ? "" : title, iconResId);
        }
        if (mSelectedTabIndex >= count) {
            mSelectedTabIndex = count - 1;
        }
        setCurrentItem(Math.max(mSelectedTabIndex, 0));
        requestLayout();
    }

    private void addTab(int index, CharSequence text, int iconResId) {
        TextView tab = new TextView(getContext());
        tab.setTag(index);
        tab.setFocusable(true);
        tab.setOnClickListener(mTabClickListener);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (iconResId != 0) {
            tab.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        }
        int width = mSubTabWidth > 0 ? mSubTabWidth : LinearLayout.LayoutParams.WRAP_CONTENT;
        mTabLayout.addView(tab, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedTabIndex = item;
        mViewPager.setCurrentItem(item);
        int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            mTabLayout.getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            startEndScrollCheck();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!mTouching) {
            startEndScrollCheck();
        }
    }

    private void startEndScrollCheck() {
        removeCallbacks(mEndScrollCheck);
        mLastScrollX = getScrollX();
        postDelayed(mEndScrollCheck, END_SCROLL_CHECK_MS);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }
}
