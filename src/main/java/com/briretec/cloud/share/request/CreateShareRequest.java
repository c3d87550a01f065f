/*
 * Creates a share on the server by POSTing a JSON body with a name, an expiry and optional
 * resource descriptions, then reads the created share back from the local database.
 * setRequestHeaders builds and writes that body as well as the headers. On a 201 response, perform
 * hands the response stream to ShareReader, which yields the new share's uid, and perform loads
 * that row through ShareCursorList.
 */
package com.briretec.cloud.share.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briretec.cloud.api.BaseCloudRequest;
import com.briretec.cloud.readers.ShareReader;
import com.briretec.cloud.share.cursor.ShareCursorList;
import com.briretec.cloud.file.model.ShareInfo;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.database.DatabaseHelper;
import com.briretec.cloud.storage.database.DatabaseManager;
import com.briretec.cloud.sdk.metadata.FileMetadata;
import com.briretec.cloud.sdk.model.item.ShareableFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateShareRequest extends BaseCloudRequest {

    private String name;
    private int expiresIn;
    private ArrayList<FileMetadata> resources;
    private SQLiteDatabase database;

    public CreateShareRequest(Context context, String name, int expiresIn, ArrayList<FileMetadata> objects) {
        super(context);
        this.name = name;
        this.expiresIn = expiresIn;
        this.resources = objects;
        this.database = DatabaseManager.getInstance(new DatabaseHelper(context)).getDatabase();
        logTag = "Create Share";
    }

    @Override
    protected String getPath() {
        return "/cloud/1/shares/";
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    @Override
    protected void setRequestHeaders(HttpsURLConnection connection) {
        connection.addRequestProperty("Authorization", "Bearer " + tokens.getAccessToken());
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("Accept", "application/json");
        connection.addRequestProperty("Content-Language", "en-US");
        // The body is written after every addRequestProperty call, because HttpURLConnection
        // rejects new request properties once getOutputStream has connected it.
        try {
            JSONObject json = new JSONObject();
            // With name "Trip", expiresIn 7 and no resources, the body holds only those two keys.
            json.put("name", name);
            json.put("expiresIn", expiresIn);
            // When resources is null the key is left out; an empty list sends an empty resources
            // array.
            if (resources != null) {
                JSONArray jsResources = new JSONArray();
                for (FileMetadata metadata : resources) {
                    JSONObject jsRes = new JSONObject();
                    jsRes.put("name", metadata.getName());
                    jsRes.put("type", metadata.getType());
                    jsRes.put("subType", metadata.getSubType());
                    jsRes.put("location", metadata.getLocation());
                    jsRes.put("size", metadata.getSize());
                    jsResources.put(jsRes);
                }
                json.put("resources", jsResources);
            }
            // Closing the writer also closes the connection's output stream; the text uses the
            // platform default charset.
            OutputStreamWriter osr = new OutputStreamWriter(connection.getOutputStream());
            osr.write(json.toString());
            osr.close();
        } catch (JSONException e) {
            AppLogger.logError(logTag, "Exception adding json to request: " + e);
        } catch (IOException e) {
            AppLogger.logError(logTag, "IO Exception adding request property: " + e);
        }
    }

    /**
     * Returns the created share, or null when its row comes back empty, or otherwise a blank
     * ShareInfo.
     */
    public ShareableFolder perform() {
        HttpsURLConnection connection = execute();
        InputStream is = null;
        ShareableFolder result = null;
        // Only handle a successful response
        if (responseCode == HttpURLConnection.HTTP_CREATED) {
            try {
                is = connection.getInputStream();
                ShareReader reader = new ShareReader();
                // The lookup below finds the share only if readShares has stored it locally, and
                // it queries by the uid that readShares returns.
                String uid    = reader.readShares(context, new InputStreamReader(is));
                // Find created entry
                Cursor cursor = database.query(
                        "table_shares",
                        null, "uid=?",
                        new String[] {uid},
                        null, null, null);
                if (cursor != null) {
                    try {
                        // getItem(0) copies the row's fields before the finally closes this
                        // cursor; the item's resource list uses a separate cursor that stays open.
                        ShareCursorList shares = new ShareCursorList(context);
                        shares.setCursor(cursor);
                        // An empty result cursor makes getItem(0) return null, which is returned
                        // as is.
                        result = (ShareableFolder) shares.getItem(0);
                    } finally {
                        cursor.close();
                    }
                    // Returning here still runs the outer finally that closes the input stream.
                    return result;
                }
            } catch (Exception e) {
                AppLogger.logError(logTag, "Exception parsing the response: " + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Cannot close the stream
                    }
                }
            }
        }
        // Any other response code, a null cursor or a caught exception falls through to a blank
        // ShareInfo rather than null.
        return new ShareInfo();
    }
}
