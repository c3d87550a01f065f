/*
 * Defines the table_playlist schema column by column through addColumn. It holds an autoincrement
 * _id key and text columns for a playlist's name, uid, mime type pattern, creation and
 * modification dates, type and uri.
 */
package com.briretec.cloud.database;

import com.briretec.cloud.storage.database.tables.BaseTable;

public class PlaylistTable extends BaseTable
{

    public PlaylistTable ()
    {
        super();
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("name", "TEXT");
        addColumn("uid", "TEXT");
        addColumn("mimeTypeRegex", "TEXT");
        addColumn("creationDate", "TEXT");
        addColumn("lastModifiedDate", "TEXT");
        addColumn("type", "TEXT");
        addColumn("uri", "TEXT");
    }

    @Override
    public String getTableName ()
    {
        return "table_playlist";
    }

}
