// Stand-in for Login with Amazon (not served by any registry).
// helper.NotificationDialogs = the SDK's database helper: opens the local database that holds the
// Profile table.
package com.amazon.identity.auth.device.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDialogs extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MAPDataStore.db";
    private static NotificationDialogs helper;

    private NotificationDialogs(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Profile (AppId TEXT UNIQUE NOT NULL, ExpirationTime TEXT NOT NULL, Data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized SQLiteDatabase getMAPdatabase(Context context) {
        if (helper == null) {
            helper = new NotificationDialogs(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }
}
