// Stand-in for the cloud photo services' listing APIs (not to be had here): Library of a small local server serving photos from a folder.
package cloudphotos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the cloud photo services: the photo library they serve, read from one local
 * folder. Its sub-folders are the albums (folders nest); its JPEG and PNG files are the photos.
 * An item's id is its path below the folder ("Trips", "Trips/beach.jpg"); the top folder's id is
 * "" (ROOT).
 */
final class Library {
    static final String ROOT = "";

    private final File root;

    Library(File root) {
        this.root = root;
    }

    File root() {
        return root;
    }

    /** The file or folder of an id, or null when there is none (or the id leaves the library). */
    File resolve(String id) {
        File file = (id == null || id.isEmpty()) ? root : new File(root, id);
        try {
            String rootPath = root.getCanonicalPath();
            String path = file.getCanonicalPath();
            if ((path.equals(rootPath) || path.startsWith(rootPath + File.separator)) && file.exists()) {
                return file;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    static String childId(String parentId, File child) {
        return (parentId == null || parentId.isEmpty()) ? child.getName() : parentId + "/" + child.getName();
    }

    static String parentId(String id) {
        int slash = id.lastIndexOf('/');
        return slash < 0 ? ROOT : id.substring(0, slash);
    }

    static boolean isPhoto(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
    }

    static String mimeType(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".png") ? "image/png" : "image/jpeg";
    }

    static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private List<File> children(File folder) {
        File[] files = folder.listFiles();
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        Collections.sort(list);
        List<File> visible = new ArrayList<File>();
        for (File f : list) {
            if (!f.isHidden()) {
                visible.add(f);
            }
        }
        return visible;
    }

    /** The ids of the folders directly inside a folder. */
    List<String> folders(String folderId) {
        return childIds(folderId, true);
    }

    /** The ids of the photos directly inside a folder. */
    List<String> photos(String folderId) {
        return childIds(folderId, false);
    }

    private List<String> childIds(String folderId, boolean folders) {
        List<String> ids = new ArrayList<String>();
        File folder = resolve(folderId);
        if (folder == null || !folder.isDirectory()) {
            return ids;
        }
        for (File f : children(folder)) {
            if (folders ? f.isDirectory() : isPhoto(f)) {
                ids.add(childId(folderId, f));
            }
        }
        return ids;
    }

    /** The ids of every photo of the library, folder by folder. */
    List<String> allPhotos() {
        List<String> ids = new ArrayList<String>();
        collect(ROOT, ids);
        return ids;
    }

    private void collect(String folderId, List<String> ids) {
        ids.addAll(photos(folderId));
        for (String sub : folders(folderId)) {
            collect(sub, ids);
        }
    }

    /** Width and height of a photo, {0, 0} when they cannot be read. */
    static int[] size(File file) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(file);
            try {
                java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(in);
                        return new int[]{reader.getWidth(0), reader.getHeight(0)};
                    } finally {
                        reader.dispose();
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
        }
        return new int[]{0, 0};
    }

    static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
