/*
 * Turns resource rows, as queried per share by ShareCursorList, into ShareRecipient items, copying
 * each non-null column into one ShareRecipient setter. The code below fixes the column-to-setter
 * pairing: for example, location feeds setRecipientEmail and url feeds setDisplayName. Match
 * columns by setter rather than by name when changing either side.
 */
package com.briretec.cloud.share.cursor;

import com.briretec.cloud.file.model.ShareRecipient;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.sdk.model.item.Item;

public class ShareResourceCursorList extends CursorItemList {

    @Override
    protected Item createItem() {
        if (cursor != null) {
            try {
                ShareRecipient item = new ShareRecipient();
                // Every column is optional here, name included; a null column leaves that field at
                // the ShareRecipient default.
                if (!cursor.isNull(cursor.getColumnIndex("name"))) {
                    item.setId(cursor.getString(cursor
                            .getColumnIndex("name")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("uid"))) {
                    item.setOwnerName(cursor.getString(cursor
                            .getColumnIndex("uid")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("location"))) {
                    item.setRecipientEmail(cursor.getString(cursor
                            .getColumnIndex("location")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("url"))) {
                    item.setDisplayName(cursor.getString(cursor
                            .getColumnIndex("url")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("type"))) {
                    item.setPhotoUrl(cursor.getString(cursor
                            .getColumnIndex("type")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("subType"))) {
                    item.setRole(cursor.getString(cursor
                            .getColumnIndex("subType")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("resourceId"))) {
                    item.setLocale(cursor.getString(cursor
                            .getColumnIndex("resourceId")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("contentToken"))) {
                    item.setTimeZone(cursor.getString(cursor
                            .getColumnIndex("contentToken")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("checksum"))) {
                    item.setCountry(cursor.getString(cursor
                            .getColumnIndex("checksum")));
                }
                // size is parsed from text with Long.parseLong into setCreatedAt. A value like
                // "abc" throws NumberFormatException, which is logged below, and the whole
                // recipient comes back null.
                if (!cursor.isNull(cursor.getColumnIndex("size"))) {
                    item.setCreatedAt(Long.parseLong(cursor.getString(cursor
                            .getColumnIndex("size"))));
                }
                if (!cursor.isNull(cursor.getColumnIndex("lastModifiedDate"))) {
                    item.setInviteLink(cursor.getString(cursor
                            .getColumnIndex("lastModifiedDate")));
                }

                // Returned even when every column was null, as an empty recipient.
                return item;
            } catch (Exception e) {
                // Uses the same tag and message as share rows, so the log alone does not show
                // which list failed.
                AppLogger.logError("Shares List", "Unable to retrieve Share item: " + e);
            }
        }
        // Also the result when no cursor is set.
        return null;
    }

}
