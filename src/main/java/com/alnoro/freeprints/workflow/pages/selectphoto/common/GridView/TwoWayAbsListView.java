/*
 * Fixes the adapter type of TwoWayAdapterView to ListAdapter and gives subclasses a cell
 * LayoutParams type; it adds no behaviour of its own.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Base of the two-way scrolling list views: the adapter is a ListAdapter, and cells carry these
 * layout params.
 */
public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

    public TwoWayAbsListView(Context context) {
        super(context);
    }

    public TwoWayAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size of one cell.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Width and height may be exact pixel sizes, or MATCH_PARENT and WRAP_CONTENT as in
         * ViewGroup.LayoutParams.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
