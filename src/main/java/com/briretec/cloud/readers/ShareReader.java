/*
 * Parses a JSON shares response and upserts each share into table_shares and its resources into
 * table_share_resources. readShares opens the database, starts one transaction and, for the
 * "share" member, calls readShare, which reads that object's members, collects its resources
 * through readShareResources and writes everything keyed by the share's uid. Rows are updated when
 * their key already exists and inserted otherwise, so reading the same response twice leaves one
 * row per share and per resource. The db field is set by readShares and used by readShare, so
 * readShares must run first.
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

import java.io.InputStreamReader;
import java.util.ArrayList;

 /* Read the Shares response */

public class ShareReader {

    /**
     * Set by readShares and used by every write in readShare.
     */
    private SQLiteDatabase db;

    public ShareReader() { }

    /**
     * Reads the members of a share object whose opening brace the caller has already consumed,
     * stopping at its end without consuming the closing brace. Member names match exactly, with
     * case. When crateUids is non-null, remove drops the first entry equal to the share's uid;
     * readShares passes null, so that step doesn't run on its path. Returns the share's uid, or
     * null if the object had no uid or an exception was caught.
     */
    private String readShare(JsonReader reader, ArrayList<String> crateUids){
        try {
            String shareUid = null;
            ContentValues fields = new ContentValues();
            ArrayList<ContentValues> resources = new ArrayList<ContentValues>();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if(reader.peek() != JsonToken.NULL) {
                    if ("name".equals(name)) {
                        fields.put("name", reader.nextString());
                    } else if ("uid".equals(name)) {
                        shareUid = reader.nextString();
                        fields.put("uid", shareUid);
                    } else if ("owner".equals(name)) {
                        // Only the "uid" member of owner is stored; other members are skipped.
                        // The same holds for sharer below.
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if ("uid".equals(reader.nextName())) {
                                fields.put("owner", reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else if ("sharer".equals(name)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if ("uid".equals(reader.nextName())) {
                                fields.put("sharer", reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else if ("totalResourceCount".equals(name)) {
                        fields.put("totalResourceCount", reader.nextInt());
                    } else if ("expiresIn".equals(name)) {
                        fields.put("expiresIn", reader.nextInt());
                    } else if ("expirationDate".equals(name)) {
                        fields.put("expirationDate", reader.nextString());
                    } else if ("creationDate".equals(name)) {
                        fields.put("creationDate", reader.nextString());
                    } else if ("lastModifiedDate".equals(name)) {
                        fields.put("lastModifiedDate", reader.nextString());
                    } else if ("inboundLastModifiedDate".equals(name)) {
                        fields.put("inboundLastModifiedDate", reader.nextString());
                    } else if ("publicInviteKey".equals(name)) {
                        fields.put("publicInviteKey", reader.nextString());
                    } else if ("resources".equals(name)) {
                        // Resources are only collected here and written after the share row,
                        // because each one needs the share's uid as parentUid and the uid member
                        // may come after the resources member.
                        resources = readShareResources(reader);
                    } else {
                        reader.skipValue();
                    }
                }else{
                    reader.skipValue();
                }
            }

            // Make them idempotent
            int updated = db.update("table_shares", fields, "uid=?", new String[]{shareUid});
            // update sets only the columns present in fields, so a column missing from a later
            // response keeps its stored value; if no row has this uid, zero rows change and the
            // share is inserted instead. For example, the first read of uid S1 inserts a row and a
            // second read of S1 updates it.
            if (updated == 0) {
                db.insert("table_shares", null, fields);
            }

            // Drop this share from the supplied crate uid list
            if(crateUids != null && crateUids.contains(shareUid))
                crateUids.remove(shareUid);

            // Make them idempotent
            for (ContentValues resource : resources){
                // Resources are keyed by the pair (parentUid, uid), so the same resource uid under
                // two shares gives two rows. With share S1 and resource R1, the first read finds
                // no row for (S1, R1) and inserts; a later read updates that row.
                resource.put("parentUid", shareUid);
                String uid = resource.getAsString("uid");
                updated = db.update("table_share_resources", resource, "parentUid=? AND " +
                        "uid=?", new String[]{shareUid, uid});
                if (updated == 0){
                    db.insert("table_share_resources", null, resource);
                }
            }

            return shareUid;
        }catch(Exception e){
            AppLogger.logError("Share Reader", "Exception reading Shares: " + e);
        }

        return null;
    }

    /**
     * Reads an array of resource objects into a list of ContentValues, one per object, in array
     * order; null and unknown properties are left out. Each object is added only after its closing
     * brace is read, so on an outer failure the list returned holds the resources completed so
     * far, and it is empty if the array couldn't be opened.
     */
    private ArrayList<ContentValues> readShareResources(JsonReader reader){
        ArrayList<ContentValues> resources = new ArrayList<ContentValues>();
        try{
            reader.beginArray();
            while (reader.hasNext()) {
                ContentValues resource = new ContentValues();
                reader.beginObject();
                while (reader.hasNext()) {
                    // An exception for one property is logged and a value is skipped so the loop
                    // can move on to the next property of the same resource.
                    try {
                        String property = reader.nextName();
                        if(reader.peek() != JsonToken.NULL) {
                            if ("name".equals(property)) {
                                resource.put("name", reader.nextString());
                            } else if ("uid".equals(property)) {
                                resource.put("uid", reader.nextString());
                            } else if ("location".equals(property)) {
                                resource.put("location", reader.nextString());
                            } else if ("url".equals(property)) {
                                resource.put("url", reader.nextString());
                            } else if ("type".equals(property)) {
                                resource.put("type", reader.nextString());
                            } else if ("subType".equals(property)) {
                                resource.put("subType", reader.nextString());
                            } else if ("resourceId".equals(property)) {
                                resource.put("resourceId", reader.nextString());
                            } else if ("contentToken".equals(property)) {
                                resource.put("contentToken", reader.nextString());
                            } else if ("checksum".equals(property)) {
                                resource.put("checksum", reader.nextString());
                            } else if ("size".equals(property)) {
                                resource.put("size", reader.nextLong());
                            } else if ("lastModifiedDate".equals(property)) {
                                resource.put("lastModifiedDate", reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                        }else{
                            reader.skipValue();
                        }
                    }catch(Exception e){
                        AppLogger.logError("Share Reader", "Exception reading Share resources: " + e);
                        reader.skipValue();
                    }
                }

                reader.endObject();
                resources.add(resource);
            }

            reader.endArray();
        }catch(Exception e){
            AppLogger.logError("Share Reader", "Exception reading Share resources array: " + e);
        }

        return resources;
    }

    /**
     * Sets db, then walks the top-level object; only a non-null "share" member is parsed and every
     * other member is skipped. Returns the uid of the last share read, or null if there was none
     * or readShare returned null.
     */
    public String readShares(Context context, InputStreamReader response) {
        DatabaseHelper helper = new DatabaseHelper(context);
        db = DatabaseManager.getInstance(helper).getDatabase();
        String id = null;
        try {
            // All share and resource writes run in this transaction; an exception that escapes
            // before setTransactionSuccessful makes endTransaction roll them back, while failures
            // that readShare catches itself don't reach this catch.
            db.beginTransaction();

            JsonReader reader = new JsonReader(response);

            reader.beginObject();

            while (reader.hasNext()){
                String name = reader.nextName();
                if ("share".equals(name) && reader.peek() != JsonToken.NULL){
                    reader.beginObject();
                    // readShare reads every member of the share object in one call, so this loop
                    // normally runs once; a null result ends it before endObject.
                    while (reader.hasNext()){
                        id =readShare(reader, null);
                        if (id == null) {
                            break;
                        }
                    }
                    reader.endObject();
                }else{
                    reader.skipValue();
                }
            }

            reader.endObject();

            db.setTransactionSuccessful();
        }catch (Exception e){
            AppLogger.logError("Share Reader", "Exception reading Crate Shares: " + e);
        }finally{
            db.endTransaction();
        }

        return id;
    }
}
