/*
 * Turns rows of the shares table into ShareInfo items and attaches to each one a list of its
 * resources. createItem copies the non-null columns of the current row. When the row has a uid, it
 * then queries table_share_resources for rows whose parentUid equals that uid and wraps the
 * resulting cursor in a ShareResourceCursorList. The database handle is fetched once in the
 * constructor and reused for every row's resource query.
 */
package com.briretec.cloud.share.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.briretec.cloud.file.model.ShareInfo;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.database.DatabaseHelper;
import com.briretec.cloud.storage.database.DatabaseManager;
import com.briretec.cloud.sdk.model.item.Item;

public class ShareCursorList extends CursorItemList {

    private SQLiteDatabase database;
    /**
     * Holds the resource list built by the most recent createItem call; each new row replaces it,
     * while earlier items keep their own list.
     */
    private ShareResourceCursorList resourceList;

    public ShareCursorList(Context context) {
        super();
        // The database comes from DatabaseManager.getInstance and is kept for the resource queries
        // below.
        this.database = DatabaseManager.getInstance(new DatabaseHelper(context)).getDatabase();
    }

    @Override
    protected Item createItem() {
        if (cursor != null) {
            try {
                ShareInfo item = new ShareInfo();
                // uid stays null when the column is null, which later skips the resource query.
                String uid = null;
                if (!cursor.isNull(cursor.getColumnIndex("name"))) {
                    item.setTitle(cursor.getString(cursor
                            .getColumnIndex("name")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("uid"))) {
                    uid = cursor.getString(cursor
                            .getColumnIndex("uid"));
                    // The uid serves both as the item's link and as the key for the resource
                    // lookup.
                    item.setLink(uid);
                }
                if (!cursor.isNull(cursor.getColumnIndex("owner"))) {
                    item.setUserId(cursor.getString(cursor
                            .getColumnIndex("owner")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("sharer"))) {
                    item.setEmail(cursor.getString(cursor
                            .getColumnIndex("sharer")));
                }
                // totalResourceCount and expiresIn are read with getInt; the date columns are
                // copied as unparsed strings.
                if (!cursor.isNull(cursor
                        .getColumnIndex("totalResourceCount"))) {
                    item.setAccessLevel(cursor.getInt(cursor
                            .getColumnIndex("totalResourceCount")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("expiresIn"))) {
                    item.setCount(cursor.getInt(cursor
                            .getColumnIndex("expiresIn")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("expirationDate"))) {
                    item.setMessage(cursor.getString(cursor
                            .getColumnIndex("expirationDate")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("creationDate"))) {
                    item.setExpiry(cursor.getString(cursor
                            .getColumnIndex("creationDate")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("lastModifiedDate"))) {
                    item.setStatus(cursor.getString(cursor
                            .getColumnIndex("lastModifiedDate")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("inboundLastModifiedDate"))) {
                    item.setInviteCode(cursor.getString(cursor
                            .getColumnIndex("inboundLastModifiedDate")));
                }
                if (!cursor.isNull(cursor
                        .getColumnIndex("publicInviteKey"))) {
                    item.setPublicInviteKey(cursor.getString(cursor
                            .getColumnIndex("publicInviteKey")));
                }

                // Retrieve assigned resources
                if (!TextUtils.isEmpty(uid)) {
                    // TextUtils.isEmpty also rejects an empty uid, so "" never queries the
                    // resources table. The cursor stays open because the returned list reads it
                    // row by row whenever its getItem is called.
                    Cursor resourceCursor = database.query(
                            "table_share_resources",
                            null,
                            "parentUid=?",
                            new String[]{uid},
                            null, null, null);
                    resourceList = new ShareResourceCursorList();
                    resourceList.setCursor(resourceCursor);
                    item.setItems(resourceList);
                }

                // A missing uid still returns the item, just without resources set.
                return item;
            } catch (Exception e) {
                // A failure on any column drops the whole share, and null is returned.
                AppLogger.logError("Shares List", "Unable to retrieve Share item: " + e);
            }
        }
        return null;
    }
}
