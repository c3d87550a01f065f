/*
 * Wraps a RecyclerView with a GridLayoutManager as its only child and feeds it from a ListAdapter.
 * CellAdapter asks the ListAdapter for each position's view, passing back the cell's current view
 * for reuse. A DataSetObserver turns every ListAdapter change into a full rebind. Each onMeasure
 * picks the scroll direction from the current screen orientation and works out the span count, so
 * the setters only store values and request a layout. Item clicks go back out through
 * performItemClick.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid that scrolls vertically or horizontally: each orientation of the screen has its own
 * scroll direction. Vertical grids have numColumns columns (or as many columnWidth columns as fit
 * when it is AUTO_FIT), horizontal grids numRows rows (or as many rowHeight rows as fit).
 */
public class TwoWayGridView extends TwoWayAbsListView {

    /**
     * Values for the per-orientation scroll direction setters; AUTO_FIT for numColumns or numRows
     * means the span is computed from columnWidth or rowHeight.
     */
    public static final int SCROLL_VERTICAL = 0;
    public static final int SCROLL_HORIZONTAL = 1;
    public static final int AUTO_FIT = -1;

    private final RecyclerView mList;
    private final GridLayoutManager mLayoutManager;
    private ListAdapter mAdapter;
    /**
     * Both callbacks rebind everything, because a ListAdapter reports changes to the whole data
     * set and gives no per-item detail.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mList.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mList.getAdapter().notifyDataSetChanged();
        }
    };

    private int mNumColumns = AUTO_FIT;
    private int mNumRows = AUTO_FIT;
    private int mScrollDirectionPortrait = SCROLL_VERTICAL;
    private int mScrollDirectionLandscape = SCROLL_VERTICAL;
    private int mHorizontalSpacing;
    private int mVerticalSpacing;
    private int mColumnWidth;
    private int mRowHeight;

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new RecyclerView(context);
        // The span of 1 is replaced in the first onMeasure.
        mLayoutManager = new GridLayoutManager(context, 1);
        mList.setLayoutManager(mLayoutManager);
        mList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets the spacing on its right and bottom edges, the last column and
                // row included.
                outRect.set(0, 0, mHorizontalSpacing, mVerticalSpacing);
            }
        });
        // The RecyclerView's adapter is set only here; data is swapped through setAdapter, which
        // only rebinds.
        mList.setAdapter(new CellAdapter());
        addView(mList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its later changes no longer trigger rebinds
        // here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Rebinds with the new adapter; a null adapter leaves an empty grid, since getItemCount
        // then returns 0.
        mList.getAdapter().notifyDataSetChanged();
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        // requestLayout makes onMeasure recompute the span; the grid keeps its old span until
        // then.
        requestLayout();
    }

    public void setNumRows(int numRows) {
        mNumRows = numRows;
        requestLayout();
    }

    public void setScrollDirectionPortrait(int direction) {
        mScrollDirectionPortrait = direction;
        requestLayout();
    }

    public void setScrollDirectionLandscape(int direction) {
        mScrollDirectionLandscape = direction;
        requestLayout();
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
        // The decoration reads the field when offsets are next computed, so invalidating them is
        // enough to apply the new gap.
        mList.invalidateItemDecorations();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
        mList.invalidateItemDecorations();
    }

    public void setColumnWidth(int columnWidth) {
        // An unchanged width skips the layout pass.
        if (columnWidth != mColumnWidth) {
            mColumnWidth = columnWidth;
            requestLayout();
        }
    }

    public void setRowHeight(int rowHeight) {
        if (rowHeight != mRowHeight) {
            mRowHeight = rowHeight;
            requestLayout();
        }
    }

    public void smoothScrollToPosition(int position) {
        mList.smoothScrollToPosition(position);
    }

    private boolean isScrollVertical() {
        // Read at every measure, so a rotation switches the direction without any setter call.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) == SCROLL_VERTICAL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean vertical = isScrollVertical();
        int span;
        if (vertical) {
            // A fixed count wins; otherwise as many columns fit as the spacing allows. For
            // example, width 1080, spacing 8 and columnWidth 200 give (1080 + 8) / (200 + 8) = 5.
            // With no column width there is one column.
            span = mNumColumns > 0 ? mNumColumns
                    : (mColumnWidth > 0 ? (width + mHorizontalSpacing) / (mColumnWidth + mHorizontalSpacing) : 1);
        } else {
            span = mNumRows > 0 ? mNumRows
                    : (mRowHeight > 0 ? (height + mVerticalSpacing) / (mRowHeight + mVerticalSpacing) : 1);
        }
        int orientation = vertical ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL;
        if (mLayoutManager.getOrientation() != orientation) {
            mLayoutManager.setOrientation(orientation);
        }
        // A computed span of 0, when the view is narrower than one column, is raised to 1.
        if (mLayoutManager.getSpanCount() != Math.max(1, span)) {
            mLayoutManager.setSpanCount(Math.max(1, span));
        }
        mList.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(mList.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(mList.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The list fills the whole view.
        mList.layout(0, 0, r - l, b - t);
    }

    /** Holds the view the ListAdapter gives for one position, sized by its own layout params. */
    private static class Cell extends ViewGroup {
        Cell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getChildCount() == 0) {
                setMeasuredDimension(0, 0);
                return;
            }
            View child = getChildAt(0);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // The child is measured against the grid's spec with its own width and height, so the
            // ListAdapter's layout params decide the cell size.
            child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    private class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // WRAP_CONTENT lets the cell take the child's measured size.
            Cell cell = new Cell(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Cell cell = (Cell) holder.itemView;
            // The recycled cell's current view is offered as convertView; the child is swapped
            // only when the ListAdapter returns a different view.
            View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
            View view = mAdapter.getView(position, old, cell);
            if (view != old) {
                cell.removeAllViews();
                cell.addView(view);
            }
            // A new listener is set on each bind; it reads getAdapterPosition at click time, so it
            // follows moves and ignores clicks while the position is NO_POSITION.
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && mAdapter != null) {
                        Cell c = (Cell) v;
                        // The listener gets the adapter's own view, or the cell when the cell is
                        // empty, along with the ListAdapter's item id.
                        performItemClick(c.getChildCount() > 0 ? c.getChildAt(0) : c, pos, mAdapter.getItemId(pos));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAdapter == null ? 0 : mAdapter.getCount();
        }
    }
}
