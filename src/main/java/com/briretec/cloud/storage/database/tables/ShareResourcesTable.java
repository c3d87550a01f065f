/*
 * Defines table_share_resources with thirteen columns. It extends BaseTable directly, so it has
 * none of the media columns and _id is its first column.
 */
package com.briretec.cloud.storage.database.tables;

public class ShareResourcesTable extends BaseTable {
    public static final String TABLE_NAME = "table_share_resources";

    public ShareResourcesTable() {
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        // parentUid is plain TEXT with no foreign-key constraint, so SQLite does not check it
        // against any other table.
        addColumn("parentUid", "TEXT");
        addColumn("uid","TEXT");
        addColumn("name","TEXT");
        addColumn("location","TEXT");
        addColumn("url","TEXT");
        addColumn("type","TEXT");
        addColumn("subType","TEXT");
        addColumn("resourceId","TEXT");
        addColumn("contentToken","TEXT");
        addColumn("checksum","TEXT");
        addColumn("size","TEXT");
        addColumn("lastModifiedDate","TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
