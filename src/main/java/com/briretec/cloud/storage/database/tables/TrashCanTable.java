/*
 * Defines table_trash_can: the 32 media columns plus twelve file columns, 44 in all. Its own
 * columns match MetaDataTable's, except that repository takes the place of path.
 */
package com.briretec.cloud.storage.database.tables;

public class TrashCanTable extends MediaMetadataTable {
    public static final String TABLE_NAME = "table_trash_can";

    public TrashCanTable() {
        // These columns follow the media columns because the superclass constructor runs first.
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("name", "TEXT");
        addColumn("parentPath", "TEXT");
        addColumn("contentToken", "TEXT");
        addColumn("size", "TEXT");
        addColumn("versionCreated", "TEXT");
        addColumn("extension", "TEXT");
        addColumn("repository", "TEXT");
        addColumn("count", "INTEGER");
        addColumn("version", "INTEGER");
        addColumn("uri", "TEXT");
        addColumn("checksum", "TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
