/*
 * Defines table_repositories: the 32 media columns followed by six repository columns, 38 in all,
 * with size stored as INTEGER.
 */
package com.briretec.cloud.storage.database.tables;

public class RepositoriesTable extends MediaMetadataTable {
    public static final String TABLE_NAME = "table_repositories";

    public RepositoriesTable() {
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("name", "TEXT");
        addColumn("size", "INTEGER");
        addColumn("versionCreated", "TEXT");
        addColumn("immutable", "INTEGER");
        addColumn("etag", "TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
