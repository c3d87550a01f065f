/*
 * Builds a FileEntry from the row that CursorItemList.getItem has just moved the cursor to,
 * copying each non-null column into one FileEntry setter. Columns are looked up by name on every
 * read. The code below fixes which setter each column feeds, so a column's name does not tell
 * which field it lands in. Any exception while reading or parsing is logged, and the whole row
 * becomes null rather than a partly filled entry.
 */
package com.briretec.cloud.share.cursor;

import com.briretec.cloud.file.model.FileEntry;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.sdk.model.item.Item;

/**
 * Extends the raw CursorItemList, so createItem returns a plain Item and getItem callers must
 * cast.
 */
public class MetadataCursorList extends CursorItemList {

    @Override
    protected Item createItem() {
        // Guards direct calls; getItem already skips a null cursor.
        if (cursor != null) {
            try {
                FileEntry item = new FileEntry();
                // The name column is read without an isNull check, unlike every other column here.
                item.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                // Each optional field follows one pattern: the setter is skipped when the column
                // is null, so the FileEntry keeps the default it was constructed with.
                if (!cursor.isNull(cursor.getColumnIndex("parentPath"))) {
                    item.setParentPath(cursor.getString(cursor
                            .getColumnIndex("parentPath")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("count"))) {
                    item.setPosition(cursor.getInt(cursor
                            .getColumnIndex("count")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("version"))) {
                    item.setFlags(cursor.getInt(cursor
                            .getColumnIndex("version")));
                }

                // uri, checksum, MimeType, contentToken and extension are copied as plain strings
                // into the setters of matching names.
                if (!cursor.isNull(cursor.getColumnIndex("uri"))) {
                    item.setUri(cursor.getString(cursor
                            .getColumnIndex("uri")));
                }

                // From here on, column names and setter names differ: for example, the Album
                // column feeds setKey and Artist feeds setDisplayNameOf. When changing the query,
                // match columns by the setter they feed, not by their names.
                if (!cursor.isNull(cursor.getColumnIndex("AlbumArtist"))) {
                    item.setTag(cursor.getString(cursor
                            .getColumnIndex("AlbumArtist")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Album"))) {
                    item.setKey(cursor.getString(cursor
                            .getColumnIndex("Album")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Artist"))) {
                    item.setDisplayNameOf(cursor.getString(cursor
                            .getColumnIndex("Artist")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("CaptureDate"))) {
                    item.setPath(cursor.getString(cursor
                            .getColumnIndex("CaptureDate")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("checksum"))) {
                    item.setChecksum(cursor.getString(cursor
                            .getColumnIndex("checksum")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Compilation"))) {
                    item.setRotation(cursor.getInt(cursor
                            .getColumnIndex("Compilation")));
                }
                // CreationDate is written here and may be replaced below: if versionCreated is
                // also non-null, its value wins because it is set later.
                if (!cursor.isNull(cursor.getColumnIndex("CreationDate"))) {
                    item.setCreationDate(cursor.getString(cursor
                            .getColumnIndex("CreationDate")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Duration"))) {
                    item.setModifiedAt(cursor.getLong(cursor
                            .getColumnIndex("Duration")));
                }
                // Boolean.parseBoolean returns true only for the text "true" in any letter case,
                // so a stored "1" or "yes" gives false.
                if (!cursor.isNull(cursor.getColumnIndex("Favorite"))) {
                    item.setFavorite(Boolean.parseBoolean(cursor.getString(cursor
                            .getColumnIndex("Favorite"))));
                }
                // The stored flag is inverted: deleted "true" makes the entry invisible, while any
                // other text, including "1", leaves it visible.
                if (!cursor.isNull(cursor.getColumnIndex("deleted"))) {
                    item.setVisible(!Boolean.parseBoolean(cursor.getString(cursor
                            .getColumnIndex("deleted"))));
                }
                // Latitude and longitude are set independently, so a row with only one of them
                // yields an entry with just that coordinate, and the other keeps its default.
                if (!cursor.isNull(cursor.getColumnIndex("GeoLatitude"))) {
                    item.setLatitude(cursor.getDouble(cursor
                            .getColumnIndex("GeoLatitude")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("GeoLongitude"))) {
                    item.setLongitude(cursor.getDouble(cursor
                            .getColumnIndex("GeoLongitude")));
                }
                // The root-backup flag uses the same text parse as Favorite and sets the hidden
                // flag.
                if (!cursor.isNull(cursor
                        .getColumnIndex("IsRootBackupFolder"))) {
                    item.setHidden(Boolean.parseBoolean(cursor.getString(cursor
                            .getColumnIndex("IsRootBackupFolder"))));
                }
                // Each Location column feeds exactly one setter, and none of these reads depends
                // on another, so their order does not matter.
                if (!cursor.isNull(cursor.getColumnIndex("LocationStreet"))) {
                    item.setLabel(cursor.getString(cursor
                            .getColumnIndex("LocationStreet")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("LocationLocality"))) {
                    item.setCategory(cursor.getString(cursor
                            .getColumnIndex("LocationLocality")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("LocationCounty"))) {
                    item.setOwnerId(cursor.getString(cursor
                            .getColumnIndex("LocationCounty")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("LocationRegion"))) {
                    item.setArtist(cursor.getString(cursor
                            .getColumnIndex("LocationRegion")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("LocationPostalCode"))) {
                    item.setGenre(cursor.getString(cursor
                            .getColumnIndex("LocationPostalCode")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("LocationCountry"))) {
                    item.setAlbum(cursor.getString(cursor
                            .getColumnIndex("LocationCountry")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("LocationCountryCode"))) {
                    item.setSource(cursor.getString(cursor
                            .getColumnIndex("LocationCountryCode")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("ModificationDate"))) {
                    item.setStatusText(cursor.getString(cursor
                            .getColumnIndex("ModificationDate")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Orientation"))) {
                    item.setOrientation(cursor.getInt(cursor
                            .getColumnIndex("Orientation")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Priority"))) {
                    item.setBitrate(cursor.getInt(cursor
                            .getColumnIndex("Priority")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Source"))) {
                    item.setPreviewUrl(cursor.getString(cursor
                            .getColumnIndex("Source")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Tags"))) {
                    item.setDownloadUrl(cursor.getString(cursor
                            .getColumnIndex("Tags")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Track"))) {
                    item.setFrameCount(cursor.getInt(cursor
                            .getColumnIndex("Track")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Year"))) {
                    item.setDuration(cursor.getInt(cursor
                            .getColumnIndex("Year")));
                }
                // This is the second write to the creation date; when both columns hold values,
                // versionCreated replaces CreationDate.
                if (!cursor.isNull(cursor.getColumnIndex("versionCreated"))) {
                    item.setCreationDate(cursor.getString(cursor
                            .getColumnIndex("versionCreated")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Genre"))) {
                    item.setCodec(cursor.getString(cursor
                            .getColumnIndex("Genre")));
                }
                // Height, size and Width are parsed from text, so a non-numeric value such as
                // "12px" throws NumberFormatException, which the catch below turns into a null
                // item for the whole row.
                if (!cursor.isNull(cursor.getColumnIndex("Height"))) {
                    item.setHeight(Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex("Height"))));
                }
                if (!cursor.isNull(cursor.getColumnIndex("MimeType"))) {
                    item.setMimeType(cursor.getString(cursor
                            .getColumnIndex("MimeType")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("parentPath"))) {
                    item.setParentPath(cursor.getString(cursor
                            .getColumnIndex("parentPath")));
                }
                // Long.parseLong accepts values beyond the int range, for example "3000000000"
                // bytes, which Integer.parseInt would reject.
                if (!cursor.isNull(cursor.getColumnIndex("size"))) {
                    item.setSize(Long.parseLong(cursor.getString(cursor
                            .getColumnIndex("size"))));
                }
                if (!cursor.isNull(cursor.getColumnIndex("Width"))) {
                    item.setWidth(Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex("Width"))));
                }
                if (!cursor.isNull(cursor.getColumnIndex("contentToken"))) {
                    item.setContentToken(cursor.getString(cursor
                            .getColumnIndex("contentToken")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("extension"))) {
                    item.setExtension(cursor.getString(cursor
                            .getColumnIndex("extension")));
                }
                // The Title column feeds setThumbnailUrl, the last field copied before the entry
                // is returned.
                if (!cursor.isNull(cursor.getColumnIndex("Title"))) {
                    item.setThumbnailUrl(cursor.getString(cursor
                            .getColumnIndex("Title")));
                }

                // Reached only when every read and parse above succeeded.
                return item;
            } catch (Exception e) {
                // The log keeps only the exception's string form. The caller receives null, so a
                // failed row looks the same as an out-of-range position.
                AppLogger.logError("Metadata List", "Cannot retrieve list item: " + e);
            }
        }
        return null;
    }
}
