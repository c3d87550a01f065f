/*
 * Converts rows of the Profile table into RegionHelper objects and supplies the table name, column
 * list and log tag that the inherited AbstractDataSource methods use. One process-wide instance is
 * created lazily over the database from NotificationDialogs.getMAPdatabase. getProfile fetches a
 * single row by its AppId column.
 */
package com.amazon.identity.auth.device.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.identity.auth.device.dataobject.RegionHelper;
import com.amazon.identity.auth.device.helper.NotificationDialogs;

/**
 * Data source for the app profiles kept in the "Profile" table.
 */
public class ProfileStore extends AbstractDataSource<RegionHelper> {
    private static ProfileStore instance;
    private static final String logTag;
    private static final String[] columns;
    
    public ProfileStore(final SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context and return the instance built from the first context.
     */
    public static synchronized ProfileStore getInstance(final Context context) {
        if (ProfileStore.instance == null) {
            ProfileStore.instance = new ProfileStore(NotificationDialogs.getMAPdatabase(context));
        }
        return ProfileStore.instance;
    }
    
    @Override
    public RegionHelper cursorToObject(final Cursor cursor) {
        // A null or empty cursor yields null rather than an object with unset fields.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        try {
            final RegionHelper dataObject = new RegionHelper();
            dataObject.setId(cursor.getLong(this.getColumnIndex(cursor, RegionHelper.Column.ID.columnName)));
            dataObject.setAppId(cursor.getString(this.getColumnIndex(cursor, RegionHelper.Column.APP_ID.columnName)));
            // The expiration time is stored as text and parsed with UploadRequest's date format,
            // so a malformed or null value throws and is handled below.
            dataObject.setExpirationTime(UploadRequest.getDateFormat().parse(cursor.getString(this.getColumnIndex(cursor, RegionHelper.Column.EXPIRATION_TIME.columnName))));
            dataObject.setData(cursor.getString(this.getColumnIndex(cursor, RegionHelper.Column.DATA.columnName)));
            return dataObject;
        }
        catch (Exception ex) {
            // Any failure, such as a missing column or an unparsable date, is logged and becomes
            // null, so callers cannot tell a bad row from no row.
            com.amazon.identity.auth.map.device.utils.MAPLog.e(ProfileStore.logTag, "" + ex.getMessage(), ex);
            return null;
        }
    }
    
    @Override
    public String[] getAllColumns() {
        return ProfileStore.columns;
    }
    
    @Override
    public String getLogTag() {
        return ProfileStore.logTag;
    }
    
    /**
     * The lookup uses the AppId column, and the match rule is whatever findOneRowBySingleColumn
     * applies.
     */
    public RegionHelper getProfile(final String s) {
        return this.findOneRowBySingleColumn("AppId", s);
    }
    
    @Override
    public String getTableName() {
        return "Profile";
    }
    
    static {
        logTag = "com.amazon.identity.auth.device.b.e";
        // cursorToObject looks up ID, APP_ID, EXPIRATION_TIME and DATA by name, so this list must
        // contain those columns.
        columns = RegionHelper.ALL_COLUMNS;
    }
}
