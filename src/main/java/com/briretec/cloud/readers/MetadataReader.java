/*
 * Parses a JSON metadata response for one path and stores each folder and file it describes as a
 * row of table_meta_data. read opens the database, starts a transaction, deletes the rows already
 * stored under the path, then walks the JSON. readFolders dispatches to readFolderArray and
 * readFileArray, which hand each object to readFolder or readFile, and readFile pulls nested
 * systemAttributes into the same row through readSystemAttributes. All helpers share the reader
 * and db fields, so read must run first to set db. Every row is tagged with the path given to the
 * constructor.
 */
package com.briretec.cloud.readers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;
import android.util.JsonToken;

import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.database.DatabaseHelper;
import com.briretec.cloud.storage.database.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Read the metadata response
 */

public class MetadataReader {

    /**
     * Pull parser over the response stream, created once in the constructor; it only moves
     * forward, so one instance parses one response.
     */
    private JsonReader reader;
    /**
     * Set by read and used by every insert in the helper methods; it is null until read runs.
     */
    private SQLiteDatabase db;
    /**
     * Written to the path column of every inserted row, and used by read to delete that path's
     * earlier rows.
     */
    private String path;

    public MetadataReader(InputStream response, String path){
        this.path = path;
        reader = new JsonReader(new InputStreamReader(response));
    }

    /**
     * Reads an object whose "folder" and "file" members may each hold one object or an array;
     * names match case-insensitively and any other member is skipped whole. Both members may
     * appear, in any order, and each is handled as it comes.
     */
    private void readFolders(){
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("folder")) {
                    readFolderArray();
                }else if (name.equalsIgnoreCase("file")){
                    readFileArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }catch(IOException e){
            AppLogger.logError("Metadata Reader", "Exception reading the Folder Detail: " + e);
        }
    }

    /**
     * Builds one row from a folder object and inserts it. Members with a JSON null value, and
     * unknown members, are skipped, so their columns are left out of the row rather than set to
     * null. A repeated member overwrites the earlier value in the ContentValues.
     */
    private void readFolder(int index){
        try{
            ContentValues folder = new ContentValues();
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                // peek is checked after nextName so that a null value is consumed by skipValue;
                // calling nextString or nextLong on a null token would throw instead.
                if(reader.peek() != JsonToken.NULL) {
                    if (name.equalsIgnoreCase("name")) {
                        folder.put("name", reader.nextString());
                    } else if (name.equalsIgnoreCase("parentPath")) {
                        folder.put("parentPath", reader.nextString());
                    } else if (name.equalsIgnoreCase("size")) {
                        folder.put("size", reader.nextLong());
                    } else if (name.equalsIgnoreCase("versionCreated")) {
                        folder.put("versionCreated", reader.nextString());
                    } else if (name.equalsIgnoreCase("deleted")) {
                        // Booleans are stored as the text "true" or "false"; the boolean
                        // attributes of files are stored the same way.
                        folder.put("deleted", Boolean.toString(reader.nextBoolean()));
                    } else if (name.equalsIgnoreCase("count")) {
                        folder.put("count", reader.nextInt());
                    } else if (name.equalsIgnoreCase("version")) {
                        folder.put("version", reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                }else{
                    reader.skipValue();
                }
            }

            // set the Mime type
            folder.put("MimeType", "directory");

            // set the supplied path
            folder.put("path", path);

            // Add it
            db.insert("table_meta_data", null, folder);

            // The closing brace is consumed only after the row is inserted, so an error here is
            // logged while that row stays in the open transaction.
            reader.endObject();
        }catch(IOException e){
            AppLogger.logError("Metadata Reader", "Exception reading the Folder: " + e);
        }
    }

    /**
     * Copies the members of a file's systemAttributes object into the file's own ContentValues, so
     * the attributes become columns of the same row instead of a separate one. Matching ignores
     * case but the stored key keeps the casing written here, so "album" in the response is stored
     * under "Album". This is the only place a file row gets a MimeType; a file without that
     * attribute has no MimeType value in its row.
     */
    private void readSystemAttributes(ContentValues file){
        try{
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if(reader.peek() != JsonToken.NULL) {
                    if (name.equalsIgnoreCase("Album")) {
                        file.put("Album", reader.nextString());
                    } else if (name.equalsIgnoreCase("Artist")) {
                        file.put("Artist", reader.nextString());
                    } else if (name.equalsIgnoreCase("CaptureDate")) {
                        file.put("CaptureDate", reader.nextString());
                    } else if (name.equalsIgnoreCase("Genre")) {
                        file.put("Genre", reader.nextString());
                    } else if (name.equalsIgnoreCase("Height")) {
                        // Height, Width and Duration are read as longs, GeoLatitude and
                        // GeoLongitude as doubles, and Compilation, Orientation, Priority, Track
                        // and Year as ints; a value that can't be read as that type throws.
                        file.put("Height", reader.nextLong());
                    } else if (name.equalsIgnoreCase("Width")) {
                        file.put("Width", reader.nextLong());
                    } else if (name.equalsIgnoreCase("MimeType")) {
                        file.put("MimeType", reader.nextString());
                    } else if (name.equalsIgnoreCase("Title")) {
                        file.put("Title", reader.nextString());
                    } else if (name.equalsIgnoreCase("AlbumArtist")) {
                        file.put("AlbumArtist", reader.nextString());
                    } else if (name.equalsIgnoreCase("Compilation")) {
                        file.put("Compilation", reader.nextInt());
                    } else if (name.equalsIgnoreCase("CreationDate")) {
                        file.put("CreationDate", reader.nextString());
                    } else if (name.equalsIgnoreCase("Duration")) {
                        file.put("Duration", reader.nextLong());
                    } else if (name.equalsIgnoreCase("Favorite")) {
                        file.put("Favorite", Boolean.toString(reader.nextBoolean()));
                    } else if (name.equalsIgnoreCase("GeoLatitude")) {
                        file.put("GeoLatitude", reader.nextDouble());
                    } else if (name.equalsIgnoreCase("GeoLongitude")) {
                        file.put("GeoLongitude", reader.nextDouble());
                    } else if (name.equalsIgnoreCase("IsRootBackupFolder")) {
                        file.put("IsRootBackupFolder", Boolean.toString(reader.nextBoolean()));
                    } else if (name.equalsIgnoreCase("LocationStreet")) {
                        file.put("LocationStreet", reader.nextString());
                    } else if (name.equalsIgnoreCase("LocationLocality")) {
                        file.put("LocationLocality", reader.nextString());
                    } else if (name.equalsIgnoreCase("LocationCounty")) {
                        file.put("LocationCounty", reader.nextString());
                    } else if (name.equalsIgnoreCase("LocationRegion")) {
                        file.put("LocationRegion", reader.nextString());
                    } else if (name.equalsIgnoreCase("LocationPostalCode")) {
                        file.put("LocationPostalCode", reader.nextString());
                    } else if (name.equalsIgnoreCase("LocationCountry")) {
                        file.put("LocationCountry", reader.nextString());
                    } else if (name.equalsIgnoreCase("LocationCountryCode")) {
                        file.put("LocationCountryCode", reader.nextString());
                    } else if (name.equalsIgnoreCase("ModificationDate")) {
                        file.put("ModificationDate", reader.nextString());
                    } else if (name.equalsIgnoreCase("Orientation")) {
                        file.put("Orientation", reader.nextInt());
                    } else if (name.equalsIgnoreCase("Priority")) {
                        file.put("Priority", reader.nextInt());
                    } else if (name.equalsIgnoreCase("Source")) {
                        file.put("Source", reader.nextString());
                    } else if (name.equalsIgnoreCase("Tags")) {
                        file.put("Tags", reader.nextString());
                    } else if (name.equalsIgnoreCase("Track")) {
                        file.put("Track", reader.nextInt());
                    } else if (name.equalsIgnoreCase("Year")) {
                        file.put("Year", reader.nextInt());
                    }else{
                        reader.skipValue();
                    }
                }else{
                    reader.skipValue();
                }
            }
            reader.endObject();
        }catch(IOException e){
            AppLogger.logError("Metadata Reader", "Exception reading System attributes: " + e);
        }
    }

    /**
     * Accepts either a single folder object or an array of folder objects, so a response with one
     * folder needs no array wrapper; array entries are passed the indexes 0, 1, 2 and so on. It
     * catches every Exception, so a non-IO error thrown out of readFolder ends the rest of the
     * array here and is logged instead of reaching read.
     */
    private void readFolderArray(){
        try{
            int count = 0;
            if (reader.peek() == JsonToken.BEGIN_OBJECT){
                readFolder(0);
            }else if (reader.peek() == JsonToken.BEGIN_ARRAY){
                reader.beginArray();
                while(reader.hasNext()) {
                    readFolder(count++);
                }
                reader.endArray();
            }
        }catch(Exception e){
            AppLogger.logError("Metadata Reader", "Exception reading the Folder array: " + e);
        }
    }

    /**
     * Same single-object-or-array handling as readFolderArray, but only an IOException is caught
     * here; other exceptions from readFile pass up to the caller.
     */
    private void readFileArray(){
        try{
            if (reader.peek() == JsonToken.BEGIN_OBJECT){
                readFile();
            }else if (reader.peek() == JsonToken.BEGIN_ARRAY){
                reader.beginArray();
                while(reader.hasNext()) {
                    readFile();
                }
                reader.endArray();
            }
        }catch(IOException e){
            AppLogger.logError("Metadata Reader", "Exception reading the File array: " + e);
        }
    }

    /**
     * Builds one row from a file object, folding in systemAttributes through readSystemAttributes,
     * tags it with path and inserts it. As in readFolder, null and unknown members are left out of
     * the row.
     */
    private void readFile(){
        try{
            ContentValues file = new ContentValues();
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if(reader.peek() != JsonToken.NULL) {
                    if (name.equalsIgnoreCase("name")) {
                        file.put("name", reader.nextString());
                    } else if (name.equalsIgnoreCase("parentPath")) {
                        file.put("parentPath", reader.nextString());
                    } else if (name.equalsIgnoreCase("size")) {
                        file.put("size", reader.nextLong());
                    } else if (name.equalsIgnoreCase("extension")) {
                        file.put("extension", reader.nextString());
                    } else if (name.equalsIgnoreCase("contentToken")) {
                        file.put("contentToken", reader.nextString());
                    } else if (name.equalsIgnoreCase("checksum")) {
                        file.put("checksum", reader.nextString());
                    } else if (name.equalsIgnoreCase("versionCreated")) {
                        file.put("versionCreated", reader.nextString());
                    } else if (name.equalsIgnoreCase("deleted")) {
                        file.put("deleted", Boolean.toString(reader.nextBoolean()));
                    } else if (name.equalsIgnoreCase("version")) {
                        file.put("version", reader.nextInt());
                    } else if (name.equalsIgnoreCase("uri")) {
                        file.put("uri", reader.nextString());
                    } else if (name.equalsIgnoreCase("systemAttributes")){
                        readSystemAttributes(file);
                    } else {
                        reader.skipValue();
                    }
                }else{
                    reader.skipValue();
                }
            }

            // set the supplied path
            file.put("path", path);

            // Add it
            db.insert("table_meta_data", null, file);

            reader.endObject();
        }catch(IOException e){
            AppLogger.logError("Metadata Reader", "Exception reading the File detail: " + e);
        }
    }

    /**
     * Must run before any helper, since it sets db. The delete and all inserts share one
     * transaction, so a committed run replaces the path's earlier rows as a whole.
     */
    public void read(Context context){
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = DatabaseManager.getInstance(helper).getDatabase();
            // Work is committed only when the walk reaches setTransactionSuccessful; any exception
            // leaving this try before that point makes endTransaction in finally roll back the
            // delete and every insert. IOExceptions caught inside the helpers never get here, so
            // those leave the transaction to be committed with whatever rows were inserted.
            db.beginTransaction();

            // Remove any stale data stored for this path
            db.delete("table_meta_data", "path=?", new String[]{path});

            reader.beginObject();

            // Only the first member of the top-level object is examined before endObject. For
            // example {"folder":{"folder":[...],"file":[...]}} goes through readFolders and stores
            // the listed folders and files, {"file":{...}} stores one file, and any other name is
            // skipped.
            String name = reader.nextName();
            if (name.equalsIgnoreCase("folder")){
                readFolders();
            }else if (name.equalsIgnoreCase("file")){
                readFile();
            }
            else{
                reader.skipValue();
            }

            reader.endObject();
            db.setTransactionSuccessful();
        }catch(IOException e){
            AppLogger.logError("Metadata Reader", "Exception reading the response: " + e);
        }finally{
            db.endTransaction();
        }
    }
}
