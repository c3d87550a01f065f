// Stand-in for the bottomsheet-commons MenuSheetView (com.flipboard.bottomsheet.commons; not served):
// a sheet that shows a title and the visible items of a menu resource, as a grid (three to a row)
// or a list, and hands a tapped item to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuSheetView extends LinearLayout {
    private static final int GRID_COLUMNS = 3;

    public enum MenuType {
        LIST, GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final MenuType mMenuType;
    private final OnMenuItemClickListener mListener;
    private final MenuBuilder mMenu;
    private final LinearLayout mItemsView;
    private final int mPadding;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        mMenuType = menuType;
        mListener = listener;
        mMenu = new MenuBuilder(context);
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.DKGRAY);
            titleView.setPadding(mPadding, mPadding, mPadding, mPadding);
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mItemsView = new LinearLayout(context);
        mItemsView.setOrientation(VERTICAL);
        addView(mItemsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void inflateMenu(int menuRes) {
        if (menuRes != -1) {
            new MenuInflater(getContext()).inflate(menuRes, mMenu);
        }
        updateMenu();
    }

    /**
     * Items go into plain nested LinearLayouts with no scrolling, so a menu taller than the screen
     * is cut off. List mode puts no separator between menu groups. The library uses a scrolling
     * ListView or GridView and separates groups in list mode.
     */
    private void updateMenu() {
        mItemsView.removeAllViews();
        LinearLayout row = null;
        int inRow = 0;
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (row == null || mMenuType == MenuType.LIST || inRow == GRID_COLUMNS) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                mItemsView.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                inRow = 0;
            }
            TextView itemView = new TextView(getContext());
            itemView.setText(item.getTitle());
            itemView.setTextColor(Color.BLACK);
            itemView.setPadding(mPadding, mPadding, mPadding, mPadding);
            itemView.setEnabled(item.isEnabled());
            if (mMenuType == MenuType.GRID) {
                itemView.setGravity(Gravity.CENTER);
                itemView.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            } else {
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                itemView.setCompoundDrawablePadding(mPadding);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onMenuItemClick(item);
                    }
                }
            });
            LayoutParams lp = mMenuType == MenuType.GRID
                    ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            row.addView(itemView, lp);
            inRow++;
        }
        if (mMenuType == MenuType.GRID && row != null) {
            // Fill the last row so its cells keep the width of the full rows.
            for (; inRow < GRID_COLUMNS; inRow++) {
                row.addView(new View(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        }
    }
}
