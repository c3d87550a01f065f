// Stand-in for the app's shop server (not to be had here): Uploads of the small local replacement in stubs/shop-server.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import shopserver.Store.Account;
import shopserver.Store.Order;
import shopserver.Store.Upload;

/**
 * Stand-in for the app's shop server: photo uploads (multipart from the device, or fetched by
 * URL for cloud photos) stored in {@code <dataDir>/uploads/}, the avatar, and the albums of the
 * account's uploaded photos (one per order plus "All uploads"), served back under /photos/.
 */
final class Uploads {
    private final ShopServer server;
    private final Store store;

    Uploads(ShopServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.methodUnlocked("prints.upload.local", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return local(r, false);
            }
        });
        server.methodUnlocked("prints.upload.remote", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return remote(r, false);
            }
        });
        server.methodUnlocked("upload.local", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return local(r, true);
            }
        });
        server.methodUnlocked("upload.remote", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return remote(r, true);
            }
        });
        server.method("perks.upload_avatar", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return avatar(r);
            }
        });
        server.method("albums.list", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return albums(r);
            }
        });
        server.method("albums.album", new ShopServer.Handler() {
            @Override
            public JsonObject handle(Req r) throws ApiError {
                return album(r);
            }
        });
    }

    // ------------------------------------------------------------------ uploads

    private JsonObject local(Req r, boolean holiday) throws ApiError {
        Req.Part file = r.files.get("Filedata");
        if (file == null || file.data == null || file.data.length == 0) {
            throw new ApiError(ApiError.BAD_INPUT, "The photo is missing.", "Upload");
        }
        byte[] data = file.data;
        if (!r.get("fileSize").isEmpty() && !r.get("fileSize").equals(String.valueOf(data.length))) {
            throw new ApiError(ApiError.UPLOAD_DAMAGED, "The photo arrived incomplete. It will be sent again.", "Upload");
        }
        String hash = r.get("hash");
        if (!hash.isEmpty() && "md5_4096".equalsIgnoreCase(r.get("hashType"))) {
            int from = Math.max(0, data.length - 4096);
            if (!hash.equalsIgnoreCase(digest("MD5", data, from))) {
                throw new ApiError(ApiError.UPLOAD_DAMAGED, "The photo arrived damaged. It will be sent again.", "Upload");
            }
        }
        int[] size = dimensions(data);
        return store(r, holiday, data, size, "local");
    }

    private JsonObject remote(Req r, boolean holiday) throws ApiError {
        byte[] data = fetch(r.get("imageUrl"));
        if (data == null && !r.get("imageFallbackUrl").isEmpty()) {
            data = fetch(r.get("imageFallbackUrl"));
        }
        if (data == null) {
            throw new ApiError(ApiError.BAD_INPUT, "The photo could not be downloaded.", "Upload");
        }
        int[] size = dimensions(data);
        String source = r.get("source").isEmpty() ? "remote" : r.get("source");
        return store(r, holiday, data, size, source);
    }

    private static byte[] fetch(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != 200) {
                return null;
            }
            InputStream in = c.getInputStream();
            try {
                byte[] data = Req.readAll(in);
                return data.length == 0 ? null : data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private JsonObject store(Req r, boolean holiday, byte[] data, int[] size, String source) throws ApiError {
        synchronized (store) {
            try {
                Account a = server.accounts.optional(r);
                String cartId = r.get("CartID");
                if (holiday && store.s.hcCarts.get(cartId) == null) {
                    throw new ApiError(ApiError.HC_CART, "This card order has expired. Please start again.", "Holiday cards");
                }
                String fileName = r.get("fileName");
                if (fileName.isEmpty()) {
                    fileName = "photo-" + store.s.nextUploadNumber + ".jpg";
                }
                String ext = fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
                if (!ext.matches("\\.[a-z0-9]{1,5}")) {
                    ext = ".jpg";
                }
                Upload u = new Upload();
                u.id = "U" + store.s.nextUploadNumber++;
                u.itemID = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
                u.fileName = u.id + ext;
                u.cartID = cartId;
                u.email = a == null ? null : a.email;
                u.device = r.device();
                u.path = "uploads/" + u.fileName;
                u.size = data.length;
                u.width = size[0];
                u.height = size[1];
                u.created = store.now();
                u.datetime = J.dateTime(u.created);
                u.photoCreateTime = r.get("photoCreateTime");
                u.source = source;
                u.holiday = holiday;
                try {
                    Files.write(new File(store.dir("uploads"), u.fileName).toPath(), data);
                } catch (IOException e) {
                    throw new ApiError(ApiError.BAD_INPUT, "The photo could not be stored.", "Upload");
                }
                store.s.uploads.put(u.id, u);
                JsonObject o = J.ok();
                o.addProperty("datetime", J.uploadTime(u.created));
                o.addProperty("backup_url", photoUrl(u, r.base()));
                if (holiday) {
                    o.addProperty("CartID", cartId);
                    o.addProperty("fileName", u.fileName);
                    o.addProperty("photoWidth", u.width);
                    o.addProperty("photoHeight", u.height);
                    o.addProperty("thumbName", photoUrl(u, r.base()) + "?size=s");
                }
                return o;
            } finally {
                store.save();
            }
        }
    }

    static String digest(String algorithm, byte[] data, int from) {
        try {
            MessageDigest d = MessageDigest.getInstance(algorithm);
            d.update(data, from, data.length - from);
            return Accounts.hex(d.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /** Width and height without decoding the whole image; 0x0 when it is no known image. */
    static int[] dimensions(byte[] data) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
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
        } catch (Exception e) {
            // not an image
        }
        return new int[]{0, 0};
    }

    /** The newest upload of a cart item id (not holiday-card uploads). */
    Upload byItem(String itemID) {
        Upload found = null;
        for (Upload u : store.s.uploads.values()) {
            if (!u.holiday && u.itemID.equals(itemID) && (found == null || u.created >= found.created)) {
                found = u;
            }
        }
        return found;
    }

    /** Uploads made before sign-in become the account's when its order uses them. */
    void claim(Account a, List<JsonObject> items) {
        for (JsonObject item : items) {
            String id = J.str(item, "itemID");
            for (Upload u : store.s.uploads.values()) {
                if (u.itemID.equals(id) && u.email == null) {
                    u.email = a.email;
                }
            }
        }
    }

    String photoUrl(Upload u, String base) {
        return base + "/photos/" + u.fileName;
    }

    String albumIdOf(Order o) {
        return o.holiday ? "" : "order-" + o.id;
    }

    String previewUrl(Order o, String base) {
        if (o.holiday) {
            return base + "/orders/" + o.id + "/preview.jpg";
        }
        for (JsonObject item : o.items) {
            Upload u = byItem(J.str(item, "itemID"));
            if (u != null) {
                return photoUrl(u, base) + "?size=ms";
            }
        }
        return "";
    }

    private JsonObject avatar(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        Req.Part p = r.files.get("fileData");
        if (p == null || p.data.length == 0) {
            throw new ApiError(ApiError.BAD_INPUT, "The picture is missing.", "Avatar");
        }
        if (!r.get("fileSize").isEmpty() && !r.get("fileSize").equals(String.valueOf(p.data.length))) {
            throw new ApiError(ApiError.UPLOAD_DAMAGED, "The picture arrived incomplete.", "Avatar");
        }
        String name = "avatar-" + Accounts.hash("", a.email).substring(0, 12) + "-" + (store.now() / 1000L) + ".jpg";
        try {
            Files.write(new File(store.dir("avatars"), name).toPath(), p.data);
        } catch (IOException e) {
            throw new ApiError(ApiError.BAD_INPUT, "The picture could not be stored.", "Avatar");
        }
        a.customer_avatar = r.base() + "/avatars/" + name;
        JsonObject o = J.ok();
        o.addProperty("customer_avatar", a.customer_avatar);
        return o;
    }

    // ------------------------------------------------------------------ albums

    private List<Upload> uploadsOf(Account a) {
        Map<String, Upload> byItem = new LinkedHashMap<String, Upload>();
        for (Upload u : store.s.uploads.values()) {
            if (!u.holiday && a.email.equals(u.email)) {
                Upload old = byItem.get(u.itemID);
                if (old == null || u.created >= old.created) {
                    byItem.put(u.itemID, u);
                }
            }
        }
        List<Upload> list = new ArrayList<Upload>(byItem.values());
        Collections.sort(list, new Comparator<Upload>() {
            @Override
            public int compare(Upload x, Upload y) {
                return Long.compare(y.created, x.created);
            }
        });
        return list;
    }

    private List<Upload> photosOfOrder(Order o) {
        List<Upload> list = new ArrayList<Upload>();
        for (JsonObject item : o.items) {
            Upload u = byItem(J.str(item, "itemID"));
            if (u != null && !list.contains(u)) {
                list.add(u);
            }
        }
        return list;
    }

    private JsonObject albums(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        JsonArray all = new JsonArray();
        List<Upload> mine = uploadsOf(a);
        if (!mine.isEmpty()) {
            all.add(albumJson("all", "All uploads", mine, r.base()));
        }
        List<Order> orders = new ArrayList<Order>();
        for (Order o : store.s.orders.values()) {
            if (a.email.equals(o.email) && !o.holiday) {
                orders.add(0, o);
            }
        }
        for (Order o : orders) {
            List<Upload> photos = photosOfOrder(o);
            if (!photos.isEmpty()) {
                all.add(albumJson(albumIdOf(o), "Order " + o.id + " (" + o.date_ordered.substring(0, 10) + ")", photos, r.base()));
            }
        }
        int from = Math.max(0, parse(r.get("from"), 0));
        int limit = parse(r.get("limit"), 100);
        JsonArray page = new JsonArray();
        for (int i = from; i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        JsonObject o = J.ok();
        o.add("albums", page);
        return o;
    }

    private JsonObject albumJson(String id, String name, List<Upload> photos, String base) {
        JsonObject al = new JsonObject();
        al.addProperty("album_id", id);
        al.addProperty("name", name);
        al.addProperty("count", photos.size());
        al.add("cover", sizes(photos.get(0), base));
        return al;
    }

    private JsonObject sizes(Upload u, String base) {
        JsonObject s = new JsonObject();
        JsonObject small = new JsonObject();
        small.addProperty("url", photoUrl(u, base) + "?size=s");
        JsonObject medium = new JsonObject();
        medium.addProperty("url", photoUrl(u, base) + "?size=ms");
        s.add("s", small);
        s.add("ms", medium);
        JsonObject wrap = new JsonObject();
        wrap.add("sizes", s);
        return wrap;
    }

    private JsonObject album(Req r) throws ApiError {
        Account a = server.accounts.require(r);
        String id = r.get("album_id");
        List<Upload> photos;
        String title;
        if ("all".equals(id)) {
            photos = uploadsOf(a);
            title = "All uploads";
        } else if (id.startsWith("order-")) {
            Order o = server.orders.own(a, id.substring("order-".length()));
            photos = photosOfOrder(o);
            title = "Order " + o.id;
        } else {
            throw new ApiError(ApiError.NOT_FOUND, "This album does not exist.", "Albums");
        }
        int from = Math.max(0, parse(r.get("from"), 0));
        int limit = parse(r.get("limit"), 100);
        JsonArray list = new JsonArray();
        for (int i = from; i < photos.size() && list.size() < limit; i++) {
            Upload u = photos.get(i);
            JsonObject p = new JsonObject();
            p.addProperty("id", u.itemID);
            p.addProperty("url", photoUrl(u, r.base()));
            p.addProperty("width", u.width);
            p.addProperty("height", u.height);
            p.addProperty("date", u.datetime);
            p.add("sizes", sizes(u, r.base()).getAsJsonObject("sizes"));
            list.add(p);
        }
        JsonObject o = J.ok();
        o.addProperty("title", title);
        o.addProperty("message", "");
        o.add("photos", list);
        return o;
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------ serving files

    /** An uploaded photo, scaled for size "s" (150 px) or "ms" (600 px); null when unknown. */
    byte[] photo(String fileName, String size) throws IOException {
        File f = new File(store.dir("uploads"), new File(fileName).getName());
        if (!f.isFile()) {
            return null;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        int max = "s".equals(size) ? 150 : "ms".equals(size) ? 600 : 0;
        if (max == 0) {
            return data;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null || (img.getWidth() <= max && img.getHeight() <= max)) {
            return data;
        }
        double k = Math.min(max / (double) img.getWidth(), max / (double) img.getHeight());
        int w = Math.max(1, (int) Math.round(img.getWidth() * k));
        int h = Math.max(1, (int) Math.round(img.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }
}
