/*
 * Gives every cell the same inset on all four sides. Neighbouring cells therefore sit twice the
 * space apart, while the grid edge gets it once: with space 4, cells are 8 apart and 4 from the
 * edge.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same space around every cell of a grid.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.top = space;
        outRect.bottom = space;
    }
}
