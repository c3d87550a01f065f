/*
 * Downloads one cloud file to a local path. getPath supplies the file endpoint built from the
 * parent folder and the file name. downloadTo sends the request, checks responseCode and copies
 * the response body to disk in 8 KB chunks. A copy that fails part-way deletes the partly written
 * file.
 */
package com.briretec.cloud.api;

import android.content.Context;
import android.net.Uri;

import com.briretec.cloud.storage.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads one file, given by its parent path and name, to a local path.
 */
public class DownloadRequest extends BaseCloudRequest {

    private String parentPath;
    private String name;

    public DownloadRequest(Context ctx, String parentPath, String name) {
        super(ctx);
        this.parentPath = parentPath;
        this.name = name;
        this.logTag = "Download";
    }

    @Override
    protected String getPath() {
        // Adds a trailing slash when it is missing, so "/Photos" and "/Photos/" both give
        // "/Photos/" before the name is appended.
        String parent = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        // Encoding with "/" allowed keeps the separators; parent "/Photos" and name "a b.jpg"
        // yield "/cloud/1/files/Photos/a%20b.jpg".
        return "/cloud/1/files" + Uri.encode(parent + name, "/");
    }

    /** True when the whole file was written to downloadPath. */
    public boolean downloadTo(String downloadPath) {
        HttpsURLConnection conn = execute();
        File target = new File(downloadPath);
        BufferedInputStream in = null;
        OutputStream out = null;
        try {
            // Any status other than 200 returns false before the target file is opened, so an
            // existing file at that path is left as it was.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return false;
            }
            in = new BufferedInputStream(conn.getInputStream(), 8192);
            out = new BufferedOutputStream(new FileOutputStream(target), 8192);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closing here flushes the buffer inside the try, so a failed flush lands in the catch
            // and the partial file is deleted; clearing out keeps the finally block from closing
            // it a second time.
            out.close();
            out = null;
            return true;
        } catch (Exception e) {
            AppLogger.logError(logTag, "Exception downloading the file: " + e);
            // A failure part-way leaves no partial file at downloadPath.
            target.delete();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
