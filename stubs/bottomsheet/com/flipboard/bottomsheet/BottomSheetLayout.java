// Stand-in for Flipboard's bottomsheet library (com.flipboard.bottomsheet; not served by any registry):
// a FrameLayout that shows a sheet view along its bottom edge over its content, optionally with a
// dimmed backdrop (a tap on the backdrop dismisses the sheet), and tells its listeners when the
// sheet goes away. The sheet is shown at once, without the sliding animation.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no touch handling: the sheet cannot be dragged up to expand or down to dismiss as it
 * can in the library. Only a backdrop tap or dismissSheet() hides it.
 */
public class BottomSheetLayout extends FrameLayout {
    private static final int DIM_COLOR = Color.argb(0x66, 0, 0, 0);

    private final List<OnSheetDismissedListener> mDismissListeners = new ArrayList<OnSheetDismissedListener>();
    private View mSheetView;
    private View mDimView;
    private boolean mShouldDimContentView = true;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSheetShowing() {
        return mSheetView != null;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        mShouldDimContentView = shouldDimContentView;
    }

    public void showWithSheetView(View sheetView) {
        if (mSheetView != null) {
            dismissSheet();
        }
        if (mShouldDimContentView) {
            mDimView = new View(getContext());
            mDimView.setBackgroundColor(DIM_COLOR);
            mDimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
            addView(mDimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mSheetView = sheetView;
        addView(sheetView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /** Brings a showing sheet back to its resting place at the bottom (it never moves here). */
    public void peekSheet() {
        if (mSheetView != null) {
            mSheetView.requestLayout();
        }
    }

    /**
     * Listeners hear at once, within this call. The library tells them only after its slide-out
     * animation ends.
     */
    public void dismissSheet() {
        if (mSheetView == null) {
            return;
        }
        removeView(mSheetView);
        mSheetView = null;
        if (mDimView != null) {
            removeView(mDimView);
            mDimView = null;
        }
        for (OnSheetDismissedListener listener : new ArrayList<OnSheetDismissedListener>(mDismissListeners)) {
            listener.onDismissed(this);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        if (listener == null) {
            throw new NullPointerException("onSheetDismissedListener == null");
        }
        mDismissListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        mDismissListeners.remove(listener);
    }
}
