/*
 * Defines table_contact_information with 32 columns. It extends BaseTable directly, and the
 * columns are created in the order listed.
 */
package com.briretec.cloud.storage.database.tables.contact;

import com.briretec.cloud.storage.database.tables.BaseTable;

public class ContactInformationTable extends BaseTable {
    public static final String TABLE_NAME = "table_contact_information";

    public ContactInformationTable() {
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        // _id is the SQLite row key and is filled in automatically, while id is a separate TEXT
        // column that the database neither generates nor keeps unique.
        addColumn("id", "TEXT");
        addColumn("firstname","TEXT");
        addColumn("middlename", "TEXT");
        addColumn("lastname", "TEXT");
        addColumn("nickname", "TEXT");
        addColumn("nameprefix", "TEXT");
        addColumn("namesuffix","TEXT");
        addColumn("birthday", "TEXT");
        // incaseofemergency, favorite and timezone are INTEGER. Every other column except _id is
        // TEXT, including birthday, anniversary, created and modified.
        addColumn("incaseofemergency", "INTEGER");
        addColumn("favorite", "INTEGER");
        addColumn("note", "TEXT");
        addColumn("source", "TEXT");
        addColumn("version", "TEXT");
        addColumn("profession", "TEXT");
        addColumn("prefmodeofcontact", "TEXT");
        addColumn("photo", "TEXT");
        addColumn("photoreference", "TEXT");
        addColumn("anniversary", "TEXT");
        addColumn("spouse","TEXT");
        addColumn("children","TEXT");
        addColumn("jobtitle","TEXT");
        addColumn("orgname","TEXT");
        addColumn("orgunit","TEXT");
        addColumn("assistant","TEXT");
        addColumn("gender","TEXT");
        addColumn("relationship","TEXT");
        addColumn("maritalstatus","TEXT");
        addColumn("timezone","INTEGER");
        addColumn("created","TEXT");
        addColumn("modified","TEXT");
        // foreignkey comes last and carries no constraint, like the plain TEXT foreignkey columns
        // of the address and phone/email tables.
        addColumn("foreignkey","TEXT");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
