/*
 * Defines the table_full_view schema: the 32 media columns from MediaMetadataTable followed by
 * eleven file columns, 43 in all.
 */
package com.briretec.cloud.storage.database.tables;

public class FullViewTable extends MediaMetadataTable {
    public static final String TABLE_NAME = "table_full_view";

    public FullViewTable() {
        // The superclass constructor runs first, so _id is column 33 in the generated statement,
        // not column 1.
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("name", "TEXT");
        addColumn("parentPath", "TEXT");
        addColumn("contentToken", "TEXT");
        addColumn("size", "TEXT");
        addColumn("versionCreated", "TEXT");
        addColumn("checksum", "TEXT");
        addColumn("fromVersion", "INTEGER");
        addColumn("version", "INTEGER");
        addColumn("repository", "TEXT");
        addColumn("uri", "TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
