/*
 * Fetches one page of a folder listing and returns it from the local database. getPath builds the
 * metadata endpoint with paging and optional filter parameters. perform sends the request and
 * passes the response body to MetadataReader together with the folder path. It then queries the
 * metadata table for that path. The result always comes from the table, so even after a failed
 * read it holds whatever rows are stored for the path.
 */
package com.briretec.cloud.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briretec.cloud.readers.MetadataReader;
import com.briretec.cloud.sdk.model.ItemList;
import com.briretec.cloud.sdk.model.item.MediaItem;
import com.briretec.cloud.share.cursor.MetadataCursorList;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.database.DatabaseHelper;
import com.briretec.cloud.storage.database.DatabaseManager;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Gets one page of a folder's metadata (its folders and files), stores it in the metadata table
 * and returns the stored rows as items.
 */
public class MetadataRequest extends BaseCloudRequest {

    private String path;
    private String sort;
    private int page;
    private int pageSize;
    private String filter;
    /**
     * Boxed so that null can mean the deleted parameter is left out of the query entirely.
     */
    private Boolean includeDeleted;

    public MetadataRequest(Context ctx, String path, String sort, int page, int pageSize, String filter, Boolean includeDeleted) {
        super(ctx);
        this.path = path;
        this.sort = sort;
        this.page = page;
        this.pageSize = pageSize;
        this.filter = filter;
        this.includeDeleted = includeDeleted;
        this.logTag = "Metadata";
    }

    @Override
    protected String getPath() {
        // The path is encoded with "/" kept and set as an already encoded path, so the builder
        // does not encode it a second time.
        Uri.Builder builder = new Uri.Builder().encodedPath("/cloud/1/metadata" + Uri.encode(path, "/"));
        if (sort != null) {
            builder.appendQueryParameter("sort", sort);
        }
        // page and count are always sent; sort, filter and deleted are sent only when non-null.
        // For path "/Photos", page 2, pageSize 50 and the rest null, the result is
        // "/cloud/1/metadata/Photos?page=2&count=50".
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.appendQueryParameter("count", String.valueOf(pageSize));
        if (filter != null) {
            builder.appendQueryParameter("filter", filter);
        }
        if (includeDeleted != null) {
            builder.appendQueryParameter("deleted", includeDeleted.toString());
        }
        return builder.build().toString();
    }

    /** Sends the request and returns the page read back from the metadata table. */
    public ItemList<MediaItem> perform() {
        HttpsURLConnection conn = execute();
        InputStream is = null;
        try {
            is = conn.getInputStream();
            new MetadataReader(is, path).read(context);
        } catch (Exception e) {
            // Read errors are only logged; the method carries on and returns what the table holds.
            AppLogger.logError(logTag, "Exception reading the metadata: " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Rows are selected by the same path given to MetadataReader and ordered by _id.
        Cursor cursor = DatabaseManager.getInstance(new DatabaseHelper(context)).getDatabase()
                .query("table_meta_data", null, "path=?", new String[]{path}, null, null, "_id");
        MetadataCursorList list = new MetadataCursorList();
        list.setCursor(cursor);
        return list;
    }
}
