// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The listing service: instead of the cloud drive it serves the photos of one local folder,
// <app files dir>/onedrive (Context.getFilesDir()), whose sub-folders are the drive's folders.
// The item id of the top folder is "root"; any other id is the path below that folder
// ("Trips", "Trips/Summer"). A file's download URL and thumbnail URL are its file:// URL.
package com.g.a.d;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.g.a.c.b_2;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Turns files into SDK item objects. resolve maps an id to a file under the root and rejects any
 * path whose canonical form falls outside the root. toItem fills in the id, name, modification
 * time and parent id. For files it also adds the size, a guessed MIME type and an uppercase SHA-1.
 * For images it adds dimensions read by decoding bounds only, plus one thumbnail. listChildren
 * sorts entries by path and skips hidden ones.
 */
public class LocalDrive {
    public static final String ROOT_FOLDER_NAME = "onedrive";
    private static final String ROOT_ID = "root";

    private final File mRoot;

    public LocalDrive(File root) {
        mRoot = root;
    }

    public static File rootFolder(Context context) {
        File root = new File(context.getFilesDir(), ROOT_FOLDER_NAME);
        root.mkdirs();
        return root;
    }

    q getItem(String id) throws b_2 {
        File file = resolve(id);
        String parentId = ROOT_ID.equals(id) ? null : parentIdOf(id);
        return toItem(file, ROOT_ID.equals(id) ? ROOT_ID : id, parentId);
    }

    f listChildren(String id) throws b_2 {
        File folder = resolve(id);
        if (!folder.isDirectory()) {
            throw new b_2("Item is not a folder: " + id, null);
        }
        File[] children = folder.listFiles();
        List<File> sorted = children == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(children));
        Collections.sort(sorted);
        List<q> items = new ArrayList<q>();
        for (File child : sorted) {
            if (child.isHidden()) {
                continue;
            }
            String childId = ROOT_ID.equals(id) ? child.getName() : id + "/" + child.getName();
            items.add(toItem(child, childId, id));
        }
        return new f(items);
    }

    private File resolve(String id) throws b_2 {
        File file = (id == null || ROOT_ID.equals(id)) ? mRoot : new File(mRoot, id);
        try {
            String rootPath = mRoot.getCanonicalPath();
            String path = file.getCanonicalPath();
            if ((path.equals(rootPath) || path.startsWith(rootPath + File.separator)) && file.exists()) {
                return file;
            }
        } catch (IOException e) {
            throw new b_2("Cannot read item " + id, e);
        }
        throw new b_2("Item not found: " + id, null);
    }

    private static String parentIdOf(String id) {
        int slash = id.lastIndexOf('/');
        return slash < 0 ? ROOT_ID : id.substring(0, slash);
    }

    private q toItem(File file, String id, String parentId) throws b_2 {
        JsonObject raw = new JsonObject();
        raw.addProperty("id", id);
        raw.addProperty("name", file.getName());
        q item = new q(raw);
        item.b = id;
        item.c = file.getName();
        item.a = Calendar.getInstance();
        item.a.setTimeInMillis(file.lastModified());
        if (parentId != null) {
            item.d = new ItemReference();
            item.d.a = parentId;
        }
        if (file.isDirectory()) {
            // Folders report size 0 here, whereas OneDrive reports the total size of their
            // contents.
            item.e = 0L;
            item.g = new Folder();
            String[] names = file.list();
            item.g.a = names == null ? 0 : names.length;
            return item;
        }
        String url = "file://" + file.getAbsolutePath();
        raw.addProperty("@content.downloadUrl", url);
        item.e = file.length();
        item.f = new FileFacet();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        item.f.b = mimeType != null ? mimeType : "application/octet-stream";
        item.f.a = new Hashes();
        item.f.a.a = sha1(file);
        if (item.f.b.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            item.h = new Image();
            item.h.a = options.outHeight;
            item.h.b = options.outWidth;
            ab thumbnailSet = new ab();
            thumbnailSet.a = new Thumbnail();
            thumbnailSet.a.a = url;
            item.l = new ThumbnailSetCollectionPage(Collections.singletonList(thumbnailSet));
        }
        return item;
    }

    private static String sha1(File file) throws b_2 {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new b_2("Cannot read item " + file.getName(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
