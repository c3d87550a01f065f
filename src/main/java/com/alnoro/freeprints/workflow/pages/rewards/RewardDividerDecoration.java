/*
 * Draws a divider drawable below each child in vertical mode, or to its right in horizontal mode,
 * and reserves matching space through item offsets. The drawable comes from the
 * reward_item_decoration resource. In vertical mode, lines are drawn only when the third
 * constructor argument is -1.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alnoro.freeprints.PurpleRainApp;
import com.planetart.fpes.R;

public class RewardDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    private Drawable divider;
    private int orientation;
    private int drawLastDivider;

    /**
     * setOrientation runs last and throws for an invalid orientation, so construction fails on
     * one.
     */
    public RewardDividerDecoration(Context context, int orientation, int drawLastDivider) {
        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.reward_item_decoration);
        this.drawLastDivider = drawLastDivider;
        typedArray.recycle();
        setOrientation(orientation);
    }

    /**
     * Draws, just right of each child's margin, a strip spanning the parent's inner height; the
     * strip's width is the drawable's intrinsic height.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Draws, below each visible child's bottom margin, a strip across the parent's inner width
     * that is as tall as the drawable's intrinsic height. It draws only when drawLastDivider is
     * -1.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView parentV = new RecyclerView(parent.getContext());

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            if (drawLastDivider == -1) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Reserves the drawable's intrinsic height below each item in vertical mode, or its intrinsic
     * width to the right otherwise, whether or not a line is drawn.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Accepts only LinearLayoutManager.HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
    }
}
