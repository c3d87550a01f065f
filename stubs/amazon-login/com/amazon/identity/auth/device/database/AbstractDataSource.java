// Stand-in for Login with Amazon (not served by any registry): the base of the SDK's table stores.
package com.amazon.identity.auth.device.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractDataSource<T> {

    protected final SQLiteDatabase database;

    public AbstractDataSource(SQLiteDatabase database) {
        this.database = database;
    }

    public abstract T cursorToObject(Cursor cursor);

    public abstract String[] getAllColumns();

    public abstract String getLogTag();

    public abstract String getTableName();

    protected int getColumnIndex(Cursor cursor, String columnName) {
        return cursor.getColumnIndexOrThrow(columnName);
    }

    /** The first row whose column equals value, or null. */
    public T findOneRowBySingleColumn(String column, String value) {
        Cursor cursor = database.query(getTableName(), getAllColumns(), column + " = ?",
                new String[]{value}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorToObject(cursor);
        } finally {
            cursor.close();
        }
    }
}
