/*
 * Adds drag selection to a RecyclerView grid. onInterceptTouchEvent watches each gesture: a press
 * on a cell followed by a mostly horizontal move past the touch slop turns on drag-select mode and
 * takes the gesture from normal scrolling. Any other gesture scrolls as usual. While the mode is
 * on, onTouchEvent maps the finger to an adapter position and reports each new end to the
 * listener, scrolling a row when the finger leaves the top or bottom. Lifting the finger or a
 * cancel ends the mode.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The photo grid with drag selection: a sideways swipe that starts on a cell selects every cell
 * from there to the cell under the finger, and the listener decides what selecting means.
 * Dragging over the top or bottom edge scrolls the grid by a row.
 */
public class GridLayoutCustomRecyclerView extends RecyclerView {

    public interface OnSwipeMoveListener {
        /** The drag ended. */
        void cancelSelectRange();

        /**
         * The range begin..end is selected. min and max are the lowest and highest positions the
         * drag reached before (below and above begin), or -1.
         */
        void onSelectRange(int begin, int end, int min, int max);

        /** Number of columns of the grid. */
        int getRowCount();

        int getLatestPosition();
    }

    private OnSwipeMoveListener mSwipeMoveListener;
    private boolean mEnableSwipeMove = true;
    /**
     * True from the qualifying move until lift or cancel; while true, every event is intercepted
     * and handled in onTouchEvent.
     */
    private boolean mDragSelectActive = false;

    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * Adapter position under the press, or NO_POSITION when the press landed between or outside
     * cells, in which case no drag can start.
     */
    private int mBeginPosition = NO_POSITION;
    private int mEndPosition = NO_POSITION;
    /**
     * Lowest position below begin and highest above it reached during this drag; each stays -1
     * until reached and is reset by startDragSelect.
     */
    private int mMinReached = -1;
    private int mMaxReached = -1;

    public GridLayoutCustomRecyclerView(Context context) {
        this(context, null);
    }

    public GridLayoutCustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean ismDragSelectActive() {
        return mDragSelectActive;
    }

    public void setEnableSwipeMove(boolean enable) {
        mEnableSwipeMove = enable;
    }

    public void setSwipeMoveListener(OnSwipeMoveListener listener) {
        mSwipeMoveListener = listener;
    }

    private int positionAt(float x, float y) {
        View child = findChildViewUnder(x, y);
        return child == null ? NO_POSITION : getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mEnableSwipeMove && mSwipeMoveListener != null) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = e.getX();
                    mDownY = e.getY();
                    mBeginPosition = positionAt(mDownX, mDownY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mDragSelectActive && mBeginPosition != NO_POSITION) {
                        float dx = Math.abs(e.getX() - mDownX);
                        float dy = Math.abs(e.getY() - mDownY);
                        // Only a move that is more horizontal than vertical and wider than the
                        // slop starts selection; a mostly vertical move stays a normal scroll.
                        if (dx > mTouchSlop && dx > dy) {
                            startDragSelect();
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Once the mode is active, every later event is intercepted so that it reaches
        // onTouchEvent.
        return mDragSelectActive || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!mDragSelectActive) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int position = positionAt(e.getX(), e.getY());
                int columns = Math.max(1, mSwipeMoveListener.getRowCount());
                // No cell is under the finger: above the top or below the bottom edge, the grid
                // scrolls a row and the end moves one row. With 4 columns and end 10 that gives 6
                // going up, or 14 going down, capped at the last item.
                if (position == NO_POSITION && mEndPosition != NO_POSITION) {
                    int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
                    if (e.getY() < 0 && canScrollVertically(-1)) {
                        scrollBy(0, -getRowHeight());
                        position = Math.max(0, mEndPosition - columns);
                    } else if (e.getY() > getHeight() && canScrollVertically(1)) {
                        scrollBy(0, getRowHeight());
                        position = Math.min(count - 1, mEndPosition + columns);
                    }
                }
                // Repeated moves over the same cell are not reported again.
                if (position != NO_POSITION && position != mEndPosition) {
                    // min and max are passed as they were before this move: with begin 5, a move
                    // to 3 reports (5,3,-1,-1), and a later move to 7 reports (5,7,3,-1).
                    mSwipeMoveListener.onSelectRange(mBeginPosition, position, mMinReached, mMaxReached);
                    mEndPosition = position;
                    if (position < mBeginPosition) {
                        mMinReached = mMinReached == -1 ? position : Math.min(mMinReached, position);
                    } else if (position > mBeginPosition) {
                        mMaxReached = mMaxReached == -1 ? position : Math.max(mMaxReached, position);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Begin and end are cleared; min and max stay until the next startDragSelect
                // resets them.
                mDragSelectActive = false;
                mBeginPosition = NO_POSITION;
                mEndPosition = NO_POSITION;
                mSwipeMoveListener.cancelSelectRange();
                return true;
            default:
                return true;
        }
    }

    private void startDragSelect() {
        mDragSelectActive = true;
        mEndPosition = mBeginPosition;
        mMinReached = -1;
        mMaxReached = -1;
        // Stops the parents from intercepting the rest of this gesture, so the horizontal drag
        // stays here.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private int getRowHeight() {
        // Row height comes from the first visible child, without spacing; with no children it is 0
        // and the edge scroll moves nothing.
        View child = getChildAt(0);
        return child == null ? 0 : child.getHeight();
    }
}
