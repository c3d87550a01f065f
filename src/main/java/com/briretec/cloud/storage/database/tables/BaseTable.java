/*
 * Base for table definitions: subclass constructors record columns in order with addColumn, and
 * createTable joins them into one CREATE TABLE statement, which upgradeTable also uses after
 * dropping the table.
 */
package com.briretec.cloud.storage.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Vector;

public abstract class BaseTable implements BaseColumns {
    /**
     * Parallel to columnTypes: index i of each list holds one column's name and type.
     */
    private Vector<String> columnNames = new Vector<String>();

    private Vector<String> columnTypes = new Vector<String>();

    public abstract String getTableName();

    public void createTable(SQLiteDatabase database) {
        StringBuffer sb = new StringBuffer();

        // IF NOT EXISTS leaves an existing table unchanged, so added columns never reach it here.
        // For ContactPhoneEmailTable the result begins "CREATE TABLE IF NOT EXISTS
        // table_contact_phone_email(_id INTEGER PRIMARY KEY AUTOINCREMENT,foreignkey TEXT,".
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(getTableName());
        sb.append("(");

        for (int i = 0; i < columnNames.size(); i++) {
            if (i > 0)
                sb.append(",");

            sb.append(columnNames.get(i));
            sb.append(" ");
            sb.append(columnTypes.get(i));
        }

        sb.append(");");

        database.execSQL(sb.toString());
    }

    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Ignores both version numbers, so any upgrade discards every row.
        database.execSQL("DROP TABLE IF EXISTS " + getTableName());
        createTable(database);
    }

    public void addColumn(String name, String type) {
        columnNames.add(name);
        columnTypes.add(type);
    }
}
