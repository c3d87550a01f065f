/*
 * Defines table_contact_address with twelve columns. It extends BaseTable directly, so there are
 * no media columns.
 */
package com.briretec.cloud.storage.database.tables.contact;

import com.briretec.cloud.storage.database.tables.BaseTable;

public class ContactAddressTable extends BaseTable {
    public static final String TABLE_NAME = "table_contact_address";

    public ContactAddressTable() {
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        // foreignkey and indx are plain columns with no constraint or index, so SQLite enforces
        // neither a link to another table nor uniqueness of the pair.
        addColumn("foreignkey","TEXT");
        addColumn("indx","INTEGER");
        addColumn("apartment", "TEXT");
        addColumn("street", "TEXT");
        addColumn("city", "TEXT");
        addColumn("state", "TEXT");
        addColumn("country", "TEXT");
        addColumn("zipcode", "TEXT");
        addColumn("pobox", "TEXT");
        addColumn("preference", "INTEGER");
        addColumn("type", "TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
