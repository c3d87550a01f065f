/*
 * Defines table_contact_phone_email with seven columns. It extends BaseTable directly.
 */
package com.briretec.cloud.storage.database.tables.contact;

import com.briretec.cloud.storage.database.tables.BaseTable;

public class ContactPhoneEmailTable extends BaseTable {
    public static final String TABLE_NAME = "table_contact_phone_email";

    public ContactPhoneEmailTable() {
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        // Has the same unconstrained foreignkey TEXT and indx INTEGER pair as ContactAddressTable.
        addColumn("foreignkey","TEXT");
        addColumn("indx","INTEGER");
        addColumn("value","TEXT");
        addColumn("grouptype", "TEXT");
        addColumn("preference","INTEGER");
        addColumn("type", "TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
