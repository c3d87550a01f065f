/*
 * Defines table_meta_data: the 32 media columns followed by twelve file columns, 44 in all. Unlike
 * the full-view table it has extension, path and count, and no repository or fromVersion.
 */
package com.briretec.cloud.storage.database.tables;

public class MetaDataTable extends MediaMetadataTable {
    public static final String TABLE_NAME = "table_meta_data";

    public MetaDataTable() {
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("name", "TEXT");
        addColumn("parentPath", "TEXT");
        addColumn("contentToken", "TEXT");
        // size is TEXT here, while RepositoriesTable stores it as INTEGER.
        addColumn("size", "TEXT");
        addColumn("versionCreated", "TEXT");
        addColumn("extension", "TEXT");
        addColumn("path", "TEXT");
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
