package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that maintains a header pinned at the top of the list. The pinned header can be pushed
 * up and dissolved as needed.
 */
public class StickyListViewHeader extends ExpandableListView implements AbsListView.OnScrollListener {

    private static final String logTag = StickyListViewHeader.class.getSimpleName();

    View stickyHeaderView;

    /** Describes one list position: a group header or a child row. */
    static class StickyItem {

        boolean isHeader;
        int groupPosition;
        boolean isLastChild;
    }

    /**
     * One entry per group header and child, in adapter order: each group header followed by its
     * children, as if every group were expanded. onScroll maps firstVisibleItem to its entry
     * through the group and child it shows, so collapsed groups are skipped correctly.
     */
    List<StickyItem> items = new ArrayList<StickyItem>();

    public interface StickyHeaderInitializer {

        public void initStickyHeader(int groupPosition);
    }

    public StickyHeaderInitializer stickyHeaderListener = null;

    public StickyListViewHeader(Context context) {
        super(context);
        initScrollListener();
    }

    public StickyListViewHeader(Context context, AttributeSet attr) {
        super(context, attr);
        initScrollListener();
    }

    /** initialize the sticky header with the current subject items' header fragment */
    private void setStickyHeaderViewContent(int position) {
        // Walks back from position to the nearest header entry, since child entries carry no
        // group. If no header is found before index 0, the listener is not called.
        int index = position;
        while (index >= 0) {
            StickyItem item = items.get(index);
            if (item.isHeader) {
                int groupPosition = item.groupPosition;
                if (stickyHeaderListener != null) {
                    stickyHeaderListener.initStickyHeader(groupPosition);
                } else {
                    Log.d(logTag, "need implement IStickyHeaderView interface");
                }
                break;
            }
            index--;
        }
    }

    void initScrollListener() {
        items.clear();
        setOnScrollListener(this);
    }

    /** fixed column header position */
    FrameLayout.LayoutParams getFragmentLayoutParams() {
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        return lp;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    private int previousTop = 0;

    // When sticky list view scroll, this method will be called.
    @Override
    public void onScroll(
            AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Display the top view, this should be set up in the adapter.
        View firstChildView = view.getChildAt(0);
        // Nothing happens until the list has a child view and setListsData has filled items. From
        // then on, stickyHeaderView must already be set.
        if (firstChildView != null && items.size() > 0) {
            if (stickyHeaderView.getVisibility() != View.VISIBLE) {
                stickyHeaderView.setVisibility(View.VISIBLE);
            }
            int firstChildTop = firstChildView.getTop();
            int firstChildHeight = firstChildView.getHeight();
            int headerHeight = stickyHeaderView.getHeight();
            // The entry of a row is its group's header entry plus the child index and one; a
            // group header has child -1.
            long packedPosition = getExpandableListPosition(firstVisibleItem);
            int firstVisibleIndex = getPackedPositionChild(packedPosition) + 1;
            for (int group = 0; group < getPackedPositionGroup(packedPosition); group++) {
                firstVisibleIndex += 1 + getExpandableListAdapter().getChildrenCount(group);
            }
            StickyItem firstVisibleStickItem = items.get(firstVisibleIndex);
            if (firstVisibleStickItem.isLastChild) {
                // This is how far the last child of a group can scroll before it starts pushing
                // the header up. Example: a 120 px child and an 80 px header give diffHeight 40.
                int diffHeight = firstChildHeight - headerHeight;
                if (diffHeight >= 0) {
                    if (Math.abs(firstChildTop) >= diffHeight) {
                        FrameLayout.LayoutParams lp =
                                (FrameLayout.LayoutParams) stickyHeaderView.getLayoutParams();

                        // Continuing the example, a child top of -50 gives a margin of -50 + 40 =
                        // -10, so the header slides up 10 px as the next group's header arrives.
                        firstChildTop = firstChildTop <= 0 ? (firstChildTop + diffHeight) : (firstChildTop - diffHeight);

                        lp.setMargins(0, firstChildTop, 0, 0);

                        stickyHeaderView.setLayoutParams(lp);
                        // The content switches to this child's group only when the offset did not
                        // drop since the last scroll event.
                        if (previousTop <= firstChildTop) {
                            setStickyHeaderViewContent(firstVisibleIndex);
                        }
                    }
                }
            } else {
                // set the sticky header stay on top
                if (stickyHeaderView != null) {
                    // Any row other than a last child resets the header to zero margin at the top.
                    stickyHeaderView.setLayoutParams(getFragmentLayoutParams());
                }
            }
            int newTop = 0;
            if (firstVisibleStickItem.isHeader) {
                if (stickyHeaderListener != null) {
                    stickyHeaderListener.initStickyHeader(firstVisibleStickItem.groupPosition);
                }
                newTop = firstChildTop;
                // this is this the case where the last item of the preious list shows the header
                // and scroll down
                if (firstChildTop == firstChildHeight) {
                    newTop = 0;
                }
            } else {
                newTop = firstChildTop;
            }
            // Remembered for the direction check on the next scroll event.
            previousTop = newTop;
        }
    }

    /**
     * Call this method to class to assign header for each sub list item. Currently, the data
     * structure of ExpandableListView head and child relationship is not saved. So you need to pass
     * the list data in to build the data for the sticky list view header. The header view will
     * displayed at top all the time.
     */
    public void setListsData(ExpandableListAdapter groupAdapter) {
        // An empty adapter leaves items unchanged. Entries are appended here and cleared only in
        // initScrollListener, so each call adds a full new set.
        int n = groupAdapter.getGroupCount();
        if (n == 0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            StickyItem stickyHeader = new StickyItem();
            stickyHeader.isHeader = true;
            stickyHeader.groupPosition = i;
            items.add(stickyHeader);
            int headerCount = groupAdapter.getChildrenCount(i);
            for (int j = 0; j < headerCount; j++) {
                StickyItem item = new StickyItem();
                item.isHeader = false;
                // In a group with one child, that child is also the last child.
                item.isLastChild = j == (headerCount - 1);
                items.add(item);
            }
        }
    }

    public void setStickyHeaderView(View view) {
        stickyHeaderView = view;
    }
}
