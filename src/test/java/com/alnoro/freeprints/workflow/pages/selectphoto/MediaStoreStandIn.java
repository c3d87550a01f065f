/*
 * Stands in for the device's image media store in these tests, backed by one in-memory SQLite
 * table. install registers it under the "media" authority, so resolver calls on MediaStore image
 * URIs reach it. addPhoto writes a solid-color JPEG to disk and inserts its row through the
 * resolver, and that insert notifies observers. The picker's queries then run against the table
 * with their projection, selection and sort order passed through to SQLite as written.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The device's media store as the gallery sees it (Robolectric has none): one SQLite table of images under
 * the "media" authority, answering the picker's queries (projection, selection, sort order) as written.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Lives only as long as this provider instance; nothing is kept between installs.
     */
    private SQLiteDatabase db;

    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every install starts with no images.
        db = SQLiteDatabase.create(null);
        // Column names follow the MediaStore image columns, so the picker's projections and
        // selections resolve as written.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " _data TEXT, _display_name TEXT, mime_type TEXT, date_modified INTEGER, date_added INTEGER,"
                + " datetaken INTEGER, width INTEGER, height INTEGER, orientation INTEGER)");
        return true;
    }

    /** Writes a JPEG of the given size into the folder (the bucket) and records it as the camera would. */
    public Uri addPhoto(File folder, String name, int width, int height, long takenMillis) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Masking the name's hash to 24 bits gives each file its own RGB fill color.
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        file.setLastModified(takenMillis);
        ContentValues v = new ContentValues();
        // Hashing the folder path puts every photo of one folder in the same bucket, which the
        // gallery shows as one album named after the folder.
        v.put("bucket_id", folder.getAbsolutePath().hashCode());
        v.put("bucket_display_name", folder.getName());
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("mime_type", "image/jpeg");
        // MediaStore keeps the modified and added times in seconds and the taken time in
        // milliseconds; for example, 1500000000000 ms is stored here as 1500000000.
        v.put("date_modified", takenMillis / 1000);
        v.put("date_added", takenMillis / 1000);
        v.put("datetaken", takenMillis);
        v.put("width", width);
        v.put("height", height);
        v.put("orientation", 0);
        // Goes through the resolver rather than the table, so insert below runs and observers are
        // notified.
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        // Registers this query's cursor for change notices, so loaders re-query after an insert or
        // delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("images", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // AUTOINCREMENT ids start at 1, so the first photo's URI ends in "/1".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db.delete("images", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same directory-of-images type.
        return "vnd.android.cursor.dir/image";
    }
}
