/*
 * Holds one process-wide manager and the helper given on its first creation; later getInstance
 * calls ignore their argument.
 */
package com.briretec.cloud.storage.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static DatabaseHelper helper;

    public static synchronized DatabaseManager getInstance(DatabaseHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper reuses its open connection across calls.
        return helper.getWritableDatabase();
    }
}
