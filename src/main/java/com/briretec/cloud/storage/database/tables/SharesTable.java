/*
 * Defines table_shares with twelve columns. It extends BaseTable directly, so there are no media
 * columns and the statement begins "CREATE TABLE IF NOT EXISTS table_shares(_id INTEGER PRIMARY
 * KEY AUTOINCREMENT,name TEXT,".
 */
package com.briretec.cloud.storage.database.tables;

public class SharesTable extends BaseTable {
    public static final String TABLE_NAME = "table_shares";

    public SharesTable() {
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("name", "TEXT");
        addColumn("uid","TEXT");
        addColumn("owner", "TEXT");
        addColumn("sharer","TEXT");
        addColumn("totalResourceCount","INTEGER");
        // expiresIn is INTEGER, while expirationDate, creationDate and both modified dates are
        // TEXT.
        addColumn("expiresIn","INTEGER");
        addColumn("expirationDate","TEXT");
        addColumn("creationDate","TEXT");
        addColumn("lastModifiedDate","TEXT");
        addColumn("inboundLastModifiedDate","TEXT");
        addColumn("publicInviteKey","TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
