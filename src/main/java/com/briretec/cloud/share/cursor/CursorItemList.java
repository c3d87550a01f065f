/*
 * Adapts an Android Cursor to ItemList: getItem moves the shared cursor to a row, then the
 * subclass's createItem reads that current row.
 */
package com.briretec.cloud.share.cursor;

import android.database.Cursor;

import com.briretec.cloud.sdk.model.ItemList;
import com.briretec.cloud.sdk.model.item.Item;

public abstract class CursorItemList<T extends Item> implements ItemList<T> {
    protected Cursor cursor;

    protected abstract T createItem();

    public void setCursor(Cursor data) {
        cursor = data;
    }
    @Override
    public int getCount() {
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions fail moveToPosition and give null.
        if (cursor != null && cursor.moveToPosition(position)) {
            return createItem();
        } else {
            return null;
        }
    }
}
