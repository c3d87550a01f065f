/*
 * Supplies 32 media-metadata columns shared by the repositories, full-view, meta-data and
 * trash-can tables, which extend it and add their own columns after these.
 */
package com.briretec.cloud.storage.database.tables;

public class MediaMetadataTable extends BaseTable {

    public MediaMetadataTable() {
        // Runs before any subclass constructor body, so these columns always come first in the
        // generated table. SQLite treats column names case-insensitively, so a subclass must not
        // add a name such as favorite or deleted again.
        addColumn("CaptureDate", "TEXT");
        addColumn("Album", "TEXT");
        addColumn("Artist", "TEXT");
        addColumn("Genre", "TEXT");
        addColumn("Title", "TEXT");
        addColumn("Width", "INTEGER");
        addColumn("Height", "INTEGER");
        addColumn("MimeType", "TEXT");
        addColumn("AlbumArtist", "TEXT");
        addColumn("deleted", "TEXT");
        addColumn("Compilation", "INTEGER");
        addColumn("CreationDate", "TEXT");
        addColumn("Duration", "INTEGER");
        // Rows inserted without a Favorite value get 0.
        addColumn("Favorite", "INTEGER DEFAULT 0");
        addColumn("GeoLatitude", "REAL");
        addColumn("GeoLongitude", "REAL");
        addColumn("IsRootBackupFolder", "INTEGER");
        addColumn("LocationStreet", "TEXT");
        addColumn("LocationLocality", "TEXT");
        addColumn("LocationCounty", "TEXT");
        addColumn("LocationCountry", "TEXT");
        addColumn("LocationRegion", "TEXT");
        addColumn("LocationPostalCode", "TEXT");
        addColumn("LocationCountryCode", "TEXT");
        addColumn("ModificationDate", "TEXT");
        addColumn("Orientation", "INTEGER");
        addColumn("Priority", "INTEGER");
        addColumn("Source", "TEXT");
        addColumn("Tags", "TEXT");
        addColumn("TimelineDate", "TEXT");
        addColumn("Track", "INTEGER");
        addColumn("Year", "INTEGER");
    }

    @Override
    public String getTableName() {
        // Returns null; each subclass shown overrides it with its own table name.
        return null;
    }
}
