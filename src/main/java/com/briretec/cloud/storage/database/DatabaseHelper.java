/*
 * Opens the SDK's SQLite database file and owns its schema. The constructor registers twelve table
 * definitions in a map keyed by table name, and the open-helper callbacks create or rebuild every
 * registered table. The constructor also gives this helper to the process-wide DatabaseManager,
 * through which later database access goes. clearTables empties the same twelve tables without
 * changing their structure.
 */
package com.briretec.cloud.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briretec.cloud.storage.database.tables.BaseTable;
import com.briretec.cloud.storage.database.tables.FullViewTable;
import com.briretec.cloud.storage.database.tables.MetaDataTable;
import com.briretec.cloud.storage.database.tables.RepositoriesTable;
import com.briretec.cloud.storage.database.tables.ShareResourcesTable;
import com.briretec.cloud.storage.database.tables.SharesTable;
import com.briretec.cloud.storage.database.tables.TrashCanTable;
import com.briretec.cloud.storage.database.tables.contact.ContactAddressTable;
import com.briretec.cloud.storage.database.tables.contact.ContactInformationTable;
import com.briretec.cloud.storage.database.tables.contact.ContactPhoneEmailTable;
import com.briretec.cloud.database.PlaylistItemTable;
import com.briretec.cloud.database.PlaylistTable;
import com.briretec.cloud.database.ViewUidTable;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static String authority = "com.briretec.cloud.sdk.provider.fullviewprovider";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and recreates every registered table, so all stored rows are lost; column changes reach an
     * installed database only this way.
     */
    private static int databaseVersion= 5;
    private static String databaseName = "BrireTecCloudSDK.db";
    /**
     * Keyed by table name, so registering a second table under an existing name replaces the
     * first; HashMap order is unspecified, so tables are created in no fixed order.
     */
    private HashMap<String, BaseTable> tables = new HashMap<String, BaseTable>();

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);

        addTable(RepositoriesTable.TABLE_NAME, new RepositoriesTable());
        addTable(FullViewTable.TABLE_NAME, new FullViewTable());
        addTable(MetaDataTable.TABLE_NAME, new MetaDataTable());
        addTable(ContactInformationTable.TABLE_NAME, new ContactInformationTable());
        addTable(ContactAddressTable.TABLE_NAME, new ContactAddressTable());
        addTable(ContactPhoneEmailTable.TABLE_NAME, new ContactPhoneEmailTable());
        // These three keys are literals rather than TABLE_NAME constants, and clearTables repeats
        // the same literals, so a rename has to be made in both places.
        addTable("table_playlist", new PlaylistTable());
        addTable("table_playlist_item", new PlaylistItemTable());
        addTable("table_view_uid", new ViewUidTable());
        addTable(TrashCanTable.TABLE_NAME, new TrashCanTable());
        addTable(SharesTable.TABLE_NAME, new SharesTable());
        addTable(ShareResourcesTable.TABLE_NAME,new ShareResourcesTable());

        // DatabaseManager keeps only the first helper passed to it in the process; helpers built
        // later, including the one in clearTables, are not stored.
        DatabaseManager.getInstance(this);
    }

    public static void clearTables(Context context)
    {
        DatabaseHelper helper = new DatabaseHelper(context);
        // The database returned comes from whichever helper the manager stored first, not
        // necessarily the helper just built.
        SQLiteDatabase database =  DatabaseManager.getInstance(helper).getDatabase();
        // A null where clause removes every row while the table itself stays in place. A table
        // registered in the constructor but not listed here keeps its rows.
        database.delete(RepositoriesTable.TABLE_NAME, null, null);
        database.delete(FullViewTable.TABLE_NAME, null, null);
        database.delete(MetaDataTable.TABLE_NAME, null, null);
        database.delete(ContactInformationTable.TABLE_NAME, null, null);
        database.delete(ContactAddressTable.TABLE_NAME, null, null);
        database.delete(ContactPhoneEmailTable.TABLE_NAME, null, null);
        database.delete("table_playlist", null, null);
        database.delete("table_playlist_item", null, null);
        database.delete("table_view_uid", null, null);
        database.delete(TrashCanTable.TABLE_NAME, null, null);
        database.delete(SharesTable.TABLE_NAME, null, null);
        database.delete(ShareResourcesTable.TABLE_NAME, null, null);
    }

    public void addTable(String tableName, BaseTable table) {
        tables.put(tableName, table);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper calls this when the database file is first opened with no schema, so
        // every table registered in the constructor is created at that point.
        for (BaseTable table : tables.values())
            table.createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        for (BaseTable table : tables.values())
            table.upgradeTable(database, oldVersion, newVersion);
    }
}
