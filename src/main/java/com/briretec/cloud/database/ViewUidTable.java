/*
 * Defines the table_view_uid schema. It holds an autoincrement _id key and five text columns that
 * relate an item uid to a parent uid, along with type, viewType and uid values.
 */
package com.briretec.cloud.database;

import com.briretec.cloud.storage.database.tables.BaseTable;

public class ViewUidTable extends BaseTable
{

    public ViewUidTable ()
    {
        super();
        addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        addColumn("itemuid", "TEXT");
        addColumn("parent_uid", "TEXT");
        addColumn("type", "TEXT");
        addColumn("viewType", "TEXT");
        addColumn("uid", "TEXT");
    }

    @Override
    public String getTableName ()
    {
        return "table_view_uid";
    }

}
