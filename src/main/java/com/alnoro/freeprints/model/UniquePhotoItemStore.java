/*
 * Caches per-photo face-detection results in one SQLite table keyed by an MD5 string, through a
 * single process-wide instance. insertUniquePhotoItem flattens a Photo and an FPFaceResult into
 * one row, storing the face list and the total face as JSON text. queryUniquePhotoItem hands
 * callers a raw Cursor over the same table with a fixed column set.
 */
package com.alnoro.freeprints.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

public class UniquePhotoItemStore {

    /**
     * This projection order sets the Cursor's column indexes, which differ from the CREATE TABLE
     * order.
     */
    private final static String[] COLUMNS = {"item_id", "eye_center_x", "eye_center_y",
            "faces", "totalFace",
            "last_modify_time", "item_uri",
            "item_orientation"};
    /**
     * Holder idiom: the instance is created on the first getInstance call, from whatever
     * PurpleRainApp.getLastInstance returns then, and class initialisation makes that happen once.
     */
    private static class InstanceHolder {
        private static final UniquePhotoItemStore instance = new UniquePhotoItemStore(PurpleRainApp.getLastInstance());
    }

    public static UniquePhotoItemStore getInstance() {
        return InstanceHolder.instance;
    }

    private DatabaseHelper dbHelper;

    private UniquePhotoItemStore(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // File freeprints.db at schema version 1; the helper opens it only on the first
            // getWritableDatabase or getReadableDatabase call.
            super(context, "freeprints.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item (item_id TEXT not null, last_modify_time long not null default 0, eye_center_x double not null default -1, eye_center_y double not null default -1, faces TEXT, totalFace TEXT, item_uri TEXT, item_orientation integer not null default 0, PRIMARY KEY (item_id));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Reruns the same CREATE TABLE IF NOT EXISTS, so an existing table keeps its old
            // columns across a version bump.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item (item_id TEXT not null, last_modify_time long not null default 0, eye_center_x double not null default -1, eye_center_y double not null default -1, faces TEXT, totalFace TEXT, item_uri TEXT, item_orientation integer not null default 0, PRIMARY KEY (item_id));");
        }
    }

    /**
     * Writes or overwrites the row for md5 and returns the row id from replace, or -1 on failure.
     * Both photo and faceResult are dereferenced, so neither may be null.
     */
    public long insertUniquePhotoItem(Photo photo, String md5, FPFaceResult faceResult) {
        ContentValues values = new ContentValues();
        values.put("item_id", md5);
        // Cumulate face data
        if (faceResult.getEyeCenter() != null){
            values.put("eye_center_x", faceResult.getEyeCenter().x);
            values.put("eye_center_y", faceResult.getEyeCenter().y);
        }else {
            // -2 marks a result with no eye centre, kept apart from the column default of -1.
            values.put("eye_center_x", -2);
            values.put("eye_center_y", -2);
        }
        // Last modify TimeStamp, item_uri && orientation
        values.put("last_modify_time", photo.lastmodified);
        values.put("item_uri", photo.path);
        // Orientation is stored as 0 whatever the photo holds.
        values.put("item_orientation", 0);
        // Save face list data
        if (faceResult.getAllFaces() != null && faceResult.getAllFaces().size() > 0){
            JSONArray faceRects = new JSONArray();
            for (FPFace face : faceResult.getAllFaces()) {
                JSONObject rectJSON = face.toJSONObject();
                if (rectJSON != null){
                    faceRects.put(rectJSON);
                }
            }

            values.put("faces", faceRects.toString());
        }
        // Save Total_Face
        if (faceResult.getTotalFace() != null){
            JSONObject totalFace =  faceResult.getTotalFace().toJSONObject();
            if (totalFace != null){
                values.put("totalFace", totalFace.toString());
            }
        }

        // A clash on the item_id primary key removes the old row first, so each md5 has at most
        // one row.
        return dbHelper.getWritableDatabase().replace("unique_photo_item", null, values);
    }

    /**
     * Selection, args and orderBy pass straight to SQLiteDatabase.query; the caller owns the
     * returned Cursor and must close it.
     */
    public Cursor queryUniquePhotoItem(String selections, String[] selectionArgs, String orderBy) {
        return dbHelper.getReadableDatabase().query("unique_photo_item", COLUMNS, selections, selectionArgs, null, null, orderBy);
    }
}
