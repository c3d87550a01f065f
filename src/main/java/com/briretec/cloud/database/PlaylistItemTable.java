/*
 * Defines the schema of the table_playlist_item table through addColumn calls made after the
 * parent constructor runs. It holds an autoincrement _id key plus text and integer columns for an
 * item's parent uid, file name, path, size, checksum, content token and uri.
 */
package com.briretec.cloud.database;

import com.briretec.cloud.storage.database.tables.MediaMetadataTable;

public class PlaylistItemTable extends MediaMetadataTable
{

    public PlaylistItemTable ()
    {
        super();
        // INTEGER PRIMARY KEY AUTOINCREMENT makes SQLite assign each new row a rising key that is
        // never reused.
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("parent_uid", "TEXT");
        addColumn("filename", "TEXT");
        addColumn("path", "TEXT");
        addColumn("size", "INTEGER");
        addColumn("versionCreated", "TEXT");
        addColumn("itemuid", "TEXT");
        addColumn("contentToken", "TEXT");
        addColumn("checksum", "TEXT");
        addColumn("contentAccessible", "INTEGER");
        addColumn("extension", "TEXT");
        addColumn("uri", "TEXT");
    }

    @Override
    public String getTableName ()
    {
        return "table_playlist_item";
    }
}
