// Stand-in for the cloud photo services' listing APIs (not to be had here): CloudPhotosServer of a small local server serving photos from a folder.
package cloudphotos;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the cloud photo services the picker lists (not reachable here): one small HTTP(S)
 * server that serves the photos of a local folder (see Library) in the dialect of each service
 * the app's code talks to. Sign-in is not rebuilt: any non-empty token is accepted, the token
 * endpoints issue tokens, and the authorisation pages redirect straight back with a grant.
 *
 * <ul>
 * <li>OAuth token endpoint of the Google sign-in: POST /oauth2/v4/token
 * (GoogleAPIProvider.TOKEN_URL).</li>
 * <li>Google photo library: GET /v1/albums, POST /v1/mediaItems:search
 * (PicasaGalleryProvider.ALBUMS_HOST / SEARCH_HOST).</li>
 * <li>Google Drive v3: GET /drive/v3/files, GET /drive/v3/files/{id}?alt=media
 * (GoogleAPIProvider.DRIVE_ROOT_URL = base + "/").</li>
 * <li>Cloud Drive: GET /drive/v1/account/endpoint, /drive/v1/nodes, /drive/v1/nodes/{id}/children
 * (com.amazon.a.b.b_2.MASTER_ENDPOINT = base + "/drive/v1/").</li>
 * <li>Instagram: GET /oauth/authorize, GET /v1/users/self/media/recent (InstagramGalleryProvider.API_HOST).</li>
 * <li>Snapfish: GET /oauth/authorize, GET /v1/albums, GET /v1/albums/{id}/assets
 * (SnapFishGalleryProvider.API_HOST).</li>
 * <li>Flickr REST (flickrj): /services/rest/, /services/oauth/request_token, /services/oauth/access_token,
 * and the authorisation page /services/oauth/authorize (approves at once, back to the oauth_callback)
 * (FlickrGalleryProvider.API_HOST / API_PORT).</li>
 * <li>The carrier cloud: /cloud/1/oauth2/authorize, /cloud/1/oauth2/token, /cloud/1/metadata{path},
 * /cloud/1/thumbnails/{token}, /cloud/1/files{path} (R.string.BRIRETEC_SERVER_URL; its client
 * needs https: start the server with https and trust clientSocketFactory()).</li>
 * <li>Dropbox API v2: POST /2/files/list_folder, /2/files/list_folder/continue (api host), POST
 * /2/files/get_thumbnail (content host): one https server is both hosts (the app's
 * DropboxGalleryProvider.DropboxClientFactory.HOST).</li>
 * <li>Facebook Graph: GET /v{n}/me, /v{n}/me/albums, /v{n}/{album}/photos (/me/photos: the photos of the
 * user); https (the SDK's facebook domain setting).</li>
 * <li>Photo bytes: GET /file/{id} (anything after '=' in the last segment, a size suffix, is
 * ignored).</li>
 * </ul>
 * The Google photo library and Snapfish share GET /v1/albums: each album carries both services'
 * field names.
 */
public final class CloudPhotosServer {

    private static final String TOKEN = "local-access-token";
    private static final String REFRESH_TOKEN = "local-refresh-token";

    private final Library library;
    private final HttpServer server;
    private final String baseUrl;
    private final SSLContext sslContext;
    private final X509TrustManager[] trustManager = new X509TrustManager[1];
    /** Where Flickr's authorisation page sends the user back (the oauth_callback of the request token). */
    private volatile String flickrCallback = "";
    private volatile boolean tokensValid = true;

    private CloudPhotosServer(File folder, int port, boolean https) throws IOException {
        library = new Library(folder);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        if (https) {
            sslContext = selfSignedContext(trustManager);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        } else {
            sslContext = null;
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "application/json", ("{\"message\":\"" + e + "\"}").getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        baseUrl = (https ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
    }

    /** Starts a server for the folder on a free port. */
    public static CloudPhotosServer start(File folder, boolean https) throws IOException {
        return new CloudPhotosServer(folder, 0, https);
    }

    public static CloudPhotosServer start(File folder, int port, boolean https) throws IOException {
        return new CloudPhotosServer(folder, port, https);
    }

    /** "http(s)://localhost:port", without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For an https server: a socket factory that trusts its certificate. */
    public SSLSocketFactory clientSocketFactory() {
        return sslContext == null ? null : sslContext.getSocketFactory();
    }

    /** For an https server: the trust manager of that socket factory (for clients that take both). */
    public X509TrustManager clientTrustManager() {
        return trustManager[0];
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CloudPhotosServer <photo folder> [port] [https]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        boolean https = args.length > 2 && "https".equals(args[2]);
        CloudPhotosServer s = start(new File(args[0]), port, https);
        System.out.println("cloud photos: " + s.baseUrl() + " serving " + new File(args[0]).getAbsolutePath());
    }

    // ---- routing ----

    private void route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        Map<String, String> query = parseForm(uri.getRawQuery());
        String method = ex.getRequestMethod();
        String body = "";
        if ("POST".equals(method)) {
            body = new String(readAll(ex.getRequestBody()), "UTF-8");
            if (!body.trim().startsWith("{")) {
                query.putAll(parseForm(body));
            }
        }

        if (path.startsWith("/file/")) {
            sendFile(ex, decode(path.substring("/file/".length())));
        } else if (path.equals("/oauth2/v4/token") || path.equals("/cloud/1/oauth2/token")) {
            // The grant type, code, refresh token and client credentials are never checked, and
            // the same token pair answers every request. The real token endpoints refuse a bad
            // code or client with an error.
            JsonObject json = new JsonObject();
            json.addProperty("access_token", TOKEN);
            json.addProperty("refresh_token", REFRESH_TOKEN);
            json.addProperty("expires_in", 3600);
            json.addProperty("token_type", "Bearer");
            sendJson(ex, 200, json);
        } else if (path.equals("/oauth/authorize") || path.equals("/oauth/authorize/")) {
            redirect(ex, query.get("redirect_uri") + "#access_token=" + TOKEN);
        } else if (path.startsWith("/services/oauth/authorize")) {
            redirect(ex, flickrCallback + "?oauth_token=" + query.get("oauth_token") + "&oauth_verifier=local-verifier");
        } else if (path.equals("/cloud/1/oauth2/authorize")) {
            redirect(ex, query.get("redirect_uri") + "?code=local-code");
        } else if (!authorized(ex, query)) {
            sendJson(ex, 401, error("Unauthorized"));
        } else if (path.equals("/v1/albums")) {
            photoLibraryAlbums(ex);
        } else if (path.equals("/v1/mediaItems:search")) {
            photoLibrarySearch(ex, query);
        } else if (path.startsWith("/v1/albums/") && path.endsWith("/assets")) {
            snapfishAssets(ex, decode(path.substring("/v1/albums/".length(), path.length() - "/assets".length())));
        } else if (path.equals("/drive/v3/files")) {
            driveList(ex, query);
        } else if (path.startsWith("/drive/v3/files/")) {
            // This path always answers with the file's bytes. Drive v3 returns the file's metadata
            // here unless alt=media is given.
            sendFile(ex, decode(path.substring("/drive/v3/files/".length())));
        } else if (path.equals("/drive/v1/account/endpoint")) {
            JsonObject json = new JsonObject();
            json.addProperty("customerExists", true);
            json.addProperty("metadataUrl", baseUrl + "/drive/v1/");
            json.addProperty("contentUrl", baseUrl + "/drive/v1/content/");
            sendJson(ex, 200, json);
        } else if (path.equals("/drive/v1/nodes")) {
            cloudDriveRoot(ex);
        } else if (path.startsWith("/drive/v1/nodes/") && path.endsWith("/children")) {
            cloudDriveChildren(ex, decode(path.substring("/drive/v1/nodes/".length(), path.length() - "/children".length())));
        } else if (path.equals("/v1/users/self/media/recent") || path.equals("/v1/users/self/media/recent/")) {
            instagramMedia(ex);
        } else if (path.startsWith("/services/oauth/request_token")) {
            if (query.get("oauth_callback") != null) {
                flickrCallback = query.get("oauth_callback");
            }
            sendText(ex, "oauth_callback_confirmed=true&oauth_token=local-request-token&oauth_token_secret=local-request-secret");
        } else if (path.startsWith("/services/oauth/access_token")) {
            sendText(ex, "fullname=Local%20User&oauth_token=" + TOKEN + "&oauth_token_secret=local-secret&user_nsid=local-user&username=local");
        } else if (path.startsWith("/services/rest")) {
            flickr(ex, query);
        } else if (path.startsWith("/cloud/1/metadata")) {
            carrierMetadata(ex, decode(path.substring("/cloud/1/metadata".length())), query);
        } else if (path.startsWith("/cloud/1/thumbnails/")) {
            sendFile(ex, tokenToId(decode(path.substring("/cloud/1/thumbnails/".length()))));
        } else if (path.startsWith("/cloud/1/files/")) {
            sendFile(ex, decode(path.substring("/cloud/1/files/".length())));
        } else if (path.equals("/2/files/list_folder") || path.equals("/2/files/list_folder/continue")) {
            // A /continue call gets a null argument and so lists nothing here. Dropbox returns the
            // rest of the listing named by the cursor.
            dropboxListFolder(ex, path.endsWith("/continue") ? null : new com.google.gson.JsonParser().parse(body).getAsJsonObject());
        } else if (path.equals("/2/files/get_thumbnail")) {
            dropboxThumbnail(ex, new com.google.gson.JsonParser().parse(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject());
        } else if (GRAPH.matcher(path).matches()) {
            Matcher m = GRAPH.matcher(path);
            m.matches();
            graph(ex, decode(m.group(1)));
        } else {
            sendJson(ex, 404, error("Not found: " + path));
        }
    }

    /**
     * Whether the tokens issued so far are honoured; false: every call needing a token is refused (401), as
     * after the user withdrew the app's access at the service.
     */
    public void setTokensValid(boolean valid) {
        tokensValid = valid;
    }

    /** A bearer token, an "OAuth" token, an access_token parameter, or a signed Flickr call. */
    private boolean authorized(HttpExchange ex, Map<String, String> query) {
        if (!tokensValid) {
            return false;
        }
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            String[] parts = header.trim().split("\\s+", 2);
            if (parts.length == 2 && !parts[1].isEmpty() && !"null".equals(parts[1])) {
                return true;
            }
        }
        String token = query.get("access_token");
        if (token != null && !token.isEmpty() && !"null".equals(token)) {
            return true;
        }
        // Having the key is enough here, and the OAuth signature is never checked. Flickr rejects
        // a call whose signature does not verify.
        return query.containsKey("oauth_consumer_key") || query.containsKey("api_key");
    }

    // ---- Google photo library and Snapfish ----

    private void photoLibraryAlbums(HttpExchange ex) throws IOException {
        // Every album comes back in one response with no nextPageToken. The Library API pages
        // albums through nextPageToken.
        JsonArray albums = new JsonArray();
        for (String id : library.folders(Library.ROOT)) {
            List<String> photos = library.photos(id);
            JsonObject album = new JsonObject();
            album.addProperty("id", id);
            album.addProperty("title", name(id));
            album.addProperty("name", name(id));
            album.addProperty("mediaItemsCount", String.valueOf(photos.size()));
            album.addProperty("photoCount", photos.size());
            if (!photos.isEmpty()) {
                album.addProperty("coverPhotoBaseUrl", fileUrl(photos.get(0)));
                album.addProperty("coverUrl", fileUrl(photos.get(0)));
            }
            albums.add(album);
        }
        JsonObject json = new JsonObject();
        json.add("albums", albums);
        sendJson(ex, 200, json);
    }

    private void photoLibrarySearch(HttpExchange ex, Map<String, String> query) throws IOException {
        // albumId is read only from the query string or a form body, because route() merges no
        // JSON body. The Library API takes albumId in a JSON body, so a JSON search here lists
        // every photo. All results come in one page, with no nextPageToken.
        String albumId = query.get("albumId");
        List<String> ids = (albumId == null || albumId.isEmpty()) ? library.allPhotos() : library.photos(albumId);
        JsonArray items = new JsonArray();
        for (String id : ids) {
            File file = library.resolve(id);
            int[] size = Library.size(file);
            JsonObject meta = new JsonObject();
            meta.addProperty("creationTime", iso(file.lastModified()).replaceAll("\\.\\d+Z$", "Z"));
            meta.addProperty("width", String.valueOf(size[0]));
            meta.addProperty("height", String.valueOf(size[1]));
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("filename", file.getName());
            item.addProperty("mimeType", Library.mimeType(file));
            item.addProperty("baseUrl", fileUrl(id));
            item.add("mediaMetadata", meta);
            items.add(item);
        }
        JsonObject json = new JsonObject();
        json.add("mediaItems", items);
        sendJson(ex, 200, json);
    }

    private void snapfishAssets(HttpExchange ex, String albumId) throws IOException {
        JsonArray assets = new JsonArray();
        for (String id : library.photos(albumId)) {
            File file = library.resolve(id);
            int[] size = Library.size(file);
            JsonObject asset = new JsonObject();
            asset.addProperty("id", id);
            asset.addProperty("name", file.getName());
            asset.addProperty("originalUrl", fileUrl(id));
            asset.addProperty("mediumUrl", fileUrl(id) + "=m");
            asset.addProperty("thumbnailUrl", fileUrl(id) + "=t");
            asset.addProperty("width", size[0]);
            asset.addProperty("height", size[1]);
            asset.addProperty("createdAt", file.lastModified());
            assets.add(asset);
        }
        JsonObject json = new JsonObject();
        json.add("assets", assets);
        sendJson(ex, 200, json);
    }

    // ---- Google Drive v3 ----

    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");

    private void driveList(HttpExchange ex, Map<String, String> query) throws IOException {
        // Only the first "'id' in parents" clause of q is read, plus whether image/png appears
        // anywhere in it. Other clauses, such as trashed or name filters, are ignored. With no
        // parents clause the list is empty, whereas Drive then lists all of the user's files, a
        // page at a time.
        String q = query.get("q") == null ? "" : query.get("q");
        JsonArray files = new JsonArray();
        Matcher m = PARENT.matcher(q);
        if (m.find()) {
            String parent = m.group(1);
            String folderId = "root".equals(parent) ? Library.ROOT : parent;
            boolean noPng = !q.contains("image/png");
            for (String id : library.folders(folderId)) {
                JsonObject f = new JsonObject();
                f.addProperty("kind", "drive#file");
                f.addProperty("id", id);
                f.addProperty("name", name(id));
                f.addProperty("mimeType", "application/vnd.google-apps.folder");
                f.add("parents", array(parent));
                files.add(f);
            }
            for (String id : library.photos(folderId)) {
                File file = library.resolve(id);
                if (noPng && "image/png".equals(Library.mimeType(file))) {
                    continue;
                }
                // Every field is sent whatever the fields parameter asks for. Drive v3 returns
                // only kind, id, name and mimeType by default.
                JsonObject f = new JsonObject();
                f.addProperty("kind", "drive#file");
                f.addProperty("id", id);
                f.addProperty("name", file.getName());
                f.addProperty("mimeType", Library.mimeType(file));
                f.add("parents", array(parent));
                f.addProperty("thumbnailLink", fileUrl(id) + "=s220");
                f.addProperty("createdTime", iso(file.lastModified()));
                f.addProperty("md5Checksum", Library.md5(file));
                f.add("imageMediaMetadata", dimensions(file));
                files.add(f);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#fileList");
        json.add("files", files);
        sendJson(ex, 200, json);
    }

    // ---- Cloud Drive ----

    private void cloudDriveRoot(HttpExchange ex) throws IOException {
        JsonObject node = new JsonObject();
        node.addProperty("id", "root");
        node.addProperty("kind", "FOLDER");
        node.addProperty("isRoot", true);
        node.add("parents", new JsonArray());
        JsonArray data = new JsonArray();
        data.add(node);
        JsonObject json = new JsonObject();
        json.addProperty("count", 1);
        json.add("data", data);
        sendJson(ex, 200, json);
    }

    /**
     * All children come in one page, and nextToken is never set. Cloud Drive pages long listings
     * through nextToken.
     */
    private void cloudDriveChildren(HttpExchange ex, String nodeId) throws IOException {
        String folderId = "root".equals(nodeId) ? Library.ROOT : nodeId;
        JsonArray data = new JsonArray();
        for (String id : library.folders(folderId)) {
            JsonObject node = new JsonObject();
            node.addProperty("id", id);
            node.addProperty("name", name(id));
            node.addProperty("kind", "FOLDER");
            node.add("parents", array(nodeId));
            data.add(node);
        }
        for (String id : library.photos(folderId)) {
            File file = library.resolve(id);
            JsonObject content = new JsonObject();
            content.addProperty("contentType", Library.mimeType(file));
            content.addProperty("extension", Library.extension(file));
            content.addProperty("md5", Library.md5(file));
            content.addProperty("size", file.length());
            content.add("image", dimensions(file));
            JsonObject node = new JsonObject();
            node.addProperty("id", id);
            node.addProperty("name", file.getName());
            node.addProperty("kind", "FILE");
            node.add("parents", array(nodeId));
            node.addProperty("createdDate", iso(file.lastModified()));
            node.addProperty("tempLink", fileUrl(id));
            node.add("contentProperties", content);
            data.add(node);
        }
        JsonObject json = new JsonObject();
        json.addProperty("count", data.size());
        json.add("data", data);
        sendJson(ex, 200, json);
    }

    // ---- Instagram ----

    private void instagramMedia(HttpExchange ex) throws IOException {
        // Every photo comes in one response with an empty pagination object, whereas the Instagram
        // API paged media through pagination.next_url. All three image sizes carry the original's
        // width and height.
        JsonArray data = new JsonArray();
        for (String id : library.allPhotos()) {
            File file = library.resolve(id);
            int[] size = Library.size(file);
            JsonObject images = new JsonObject();
            images.add("standard_resolution", image(fileUrl(id), size[0], size[1]));
            images.add("low_resolution", image(fileUrl(id) + "=l", size[0], size[1]));
            images.add("thumbnail", image(fileUrl(id) + "=t", size[0], size[1]));
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("type", "image");
            item.addProperty("created_time", String.valueOf(file.lastModified() / 1000));
            item.add("images", images);
            data.add(item);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject json = new JsonObject();
        json.add("meta", meta);
        json.add("data", data);
        json.add("pagination", new JsonObject());
        sendJson(ex, 200, json);
    }

    private static JsonObject image(String url, int width, int height) {
        JsonObject image = new JsonObject();
        image.addProperty("url", url);
        image.addProperty("width", width);
        image.addProperty("height", height);
        return image;
    }

    // ---- Flickr REST ----

    private void flickr(HttpExchange ex, Map<String, String> query) throws IOException {
        String method = query.get("method");
        JsonObject json = new JsonObject();
        if ("flickr.photosets.getList".equals(method)) {
            JsonArray sets = new JsonArray();
            for (String id : library.folders(Library.ROOT)) {
                List<String> photos = library.photos(id);
                JsonObject set = new JsonObject();
                set.addProperty("id", id);
                set.addProperty("primary", photos.isEmpty() ? "" : photos.get(0));
                set.addProperty("secret", "s");
                set.addProperty("server", "1");
                set.addProperty("farm", "1");
                set.addProperty("photos", String.valueOf(photos.size()));
                set.addProperty("videos", "0");
                set.add("title", content(name(id)));
                set.add("description", content(""));
                sets.add(set);
            }
            JsonObject photosets = new JsonObject();
            // There is always one page holding every set. Flickr pages getList and getPhotos
            // through page and per_page.
            photosets.addProperty("page", 1);
            photosets.addProperty("pages", 1);
            photosets.addProperty("perpage", sets.size());
            photosets.addProperty("total", sets.size());
            photosets.add("photoset", sets);
            json.add("photosets", photosets);
        } else if ("flickr.photosets.getPhotos".equals(method)) {
            String setId = query.get("photoset_id");
            JsonArray photos = new JsonArray();
            for (String id : library.photos(setId)) {
                File file = library.resolve(id);
                int[] size = Library.size(file);
                JsonObject p = new JsonObject();
                p.addProperty("id", id);
                // secret, server and farm are fixed values. A static photo URL built from them by
                // Flickr's rules does not lead to this server, so clients must use the url_
                // fields.
                p.addProperty("secret", "s");
                p.addProperty("server", "1");
                p.addProperty("farm", 1);
                p.addProperty("title", file.getName());
                p.addProperty("isprimary", "0");
                p.addProperty("datetaken", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified())));
                p.addProperty("o_width", String.valueOf(size[0]));
                p.addProperty("o_height", String.valueOf(size[1]));
                // Every size carries the original's width and height and serves the original
                // bytes. On Flickr, sq is a 75-pixel square, m is at most 240 pixels on its long
                // side and z at most 640. Flickr also sends url_ fields only when they are asked
                // for in extras.
                for (String suffix : new String[]{"sq", "m", "z"}) {
                    p.addProperty("url_" + suffix, fileUrl(id) + "=" + suffix);
                    p.addProperty("width_" + suffix, String.valueOf(size[0]));
                    p.addProperty("height_" + suffix, String.valueOf(size[1]));
                }
                photos.add(p);
            }
            JsonObject set = new JsonObject();
            set.addProperty("id", setId);
            set.addProperty("primary", "");
            set.addProperty("owner", "local-user");
            set.addProperty("ownername", "local");
            set.add("photo", photos);
            set.addProperty("page", 1);
            set.addProperty("pages", 1);
            set.addProperty("perpage", photos.size());
            set.addProperty("per_page", photos.size());
            set.addProperty("total", photos.size());
            set.addProperty("title", name(setId));
            json.add("photoset", set);
        } else {
            json.addProperty("stat", "fail");
            json.addProperty("code", 112);
            json.addProperty("message", "Method \"" + method + "\" not found");
            sendJson(ex, 200, json);
            return;
        }
        json.addProperty("stat", "ok");
        sendJson(ex, 200, json);
    }

    private static JsonObject content(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("_content", text);
        return o;
    }

    // ---- Dropbox API v2 ----

    /** Entries of a Dropbox path ("" is the top folder; paths compare without case). */
    private void dropboxListFolder(HttpExchange ex, JsonObject arg) throws IOException {
        JsonArray entries = new JsonArray();
        if (arg != null) {
            String folderId = dropboxId(arg.has("path") ? arg.get("path").getAsString() : "");
            boolean recursive = arg.has("recursive") && arg.get("recursive").getAsBoolean();
            if (folderId == null) {
                // Dropbox also nests a path object tagged not_found inside error. Here error
                // carries only the path tag.
                JsonObject err = new JsonObject();
                err.addProperty("error_summary", "path/not_found/");
                JsonObject e = new JsonObject();
                e.addProperty(".tag", "path");
                err.add("error", e);
                sendJson(ex, 409, err);
                return;
            }
            dropboxEntries(folderId, recursive, entries);
        }
        JsonObject json = new JsonObject();
        json.add("entries", entries);
        json.addProperty("cursor", "local-cursor");
        // has_more is always false and the cursor is fixed, so a client never needs /continue.
        // Dropbox can split a listing over several calls, with continue returning the rest.
        json.addProperty("has_more", false);
        sendJson(ex, 200, json);
    }

    private void dropboxEntries(String folderId, boolean recursive, JsonArray entries) {
        for (String id : library.folders(folderId)) {
            JsonObject f = new JsonObject();
            f.addProperty(".tag", "folder");
            f.addProperty("name", name(id));
            f.addProperty("id", "id:" + idToToken(id));
            f.addProperty("path_lower", "/" + id.toLowerCase(Locale.US));
            f.addProperty("path_display", "/" + id);
            entries.add(f);
            if (recursive) {
                dropboxEntries(id, true, entries);
            }
        }
        for (String id : library.photos(folderId)) {
            entries.add(dropboxFile(id));
        }
    }

    private JsonObject dropboxFile(String id) {
        File file = library.resolve(id);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date(file.lastModified()));
        JsonObject f = new JsonObject();
        f.addProperty(".tag", "file");
        f.addProperty("name", file.getName());
        f.addProperty("id", "id:" + idToToken(id));
        f.addProperty("client_modified", time);
        f.addProperty("server_modified", time);
        f.addProperty("rev", "0123456789" + Library.md5(file).substring(0, 6));
        f.addProperty("size", file.length());
        f.addProperty("path_lower", "/" + id.toLowerCase(Locale.US));
        f.addProperty("path_display", "/" + id);
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", "photo");
        metadata.add("dimensions", dimensions(file));
        metadata.addProperty("time_taken", time);
        JsonObject media = new JsonObject();
        media.addProperty(".tag", "metadata");
        media.add("metadata", metadata);
        f.add("media_info", media);
        return f;
    }

    /** The library id of a Dropbox path (its letters in any case), or null when there is none. */
    private String dropboxId(String path) {
        String id = Library.ROOT;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            String found = null;
            List<String> children = new java.util.ArrayList<String>(library.folders(id));
            children.addAll(library.photos(id));
            for (String child : children) {
                if (name(child).equalsIgnoreCase(segment)) {
                    found = child;
                }
            }
            if (found == null) {
                return null;
            }
            id = found;
        }
        return id;
    }

    private void dropboxThumbnail(HttpExchange ex, JsonObject arg) throws IOException {
        String id = dropboxId(arg.get("path").getAsString());
        if (id == null || library.resolve(id) == null || !Library.isPhoto(library.resolve(id))) {
            // This 409 body has only a message field, not the error_summary and error object that
            // Dropbox sends.
            sendJson(ex, 409, error("path/not_found/"));
            return;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", dropboxFile(id).toString());
        InputStream in = new FileInputStream(library.resolve(id));
        try {
            // The original bytes are returned whatever size or format the argument asks for.
            // Dropbox returns a scaled thumbnail, by default a 64 by 64 JPEG.
            send(ex, 200, "application/octet-stream", readAll(in));
        } finally {
            in.close();
        }
    }

    // ---- Facebook Graph ----

    private static final Pattern GRAPH = Pattern.compile("/v\\d+\\.\\d+/(.+)");

    private void graph(HttpExchange ex, String node) throws IOException {
        JsonObject json = new JsonObject();
        if (node.equals("me")) {
            json.addProperty("id", "local-user");
            json.addProperty("name", "Local User");
            // The email is always sent. The Graph API returns only id and name unless fields asks
            // for email and the user granted it.
            json.addProperty("email", "local.user@example.com");
        } else if (node.equals("me/albums")) {
            JsonArray data = new JsonArray();
            for (String id : library.folders(Library.ROOT)) {
                List<String> photos = library.photos(id);
                // count and cover_photo come without any fields parameter, and paging stays empty.
                // Graph returns few fields by default and pages with cursors.
                JsonObject album = new JsonObject();
                album.addProperty("id", id);
                album.addProperty("name", name(id));
                album.addProperty("count", photos.size());
                if (!photos.isEmpty()) {
                    JsonObject cover = new JsonObject();
                    cover.addProperty("id", photos.get(0));
                    album.add("cover_photo", cover);
                }
                data.add(album);
            }
            json.add("data", data);
        } else if (node.endsWith("/photos")) {
            String albumId = node.substring(0, node.length() - "/photos".length());
            List<String> ids = "me".equals(albumId) ? library.allPhotos() : library.photos(albumId);
            JsonArray data = new JsonArray();
            for (String id : ids) {
                File file = library.resolve(id);
                int[] size = Library.size(file);
                JsonObject image = new JsonObject();
                image.addProperty("source", fileUrl(id));
                image.addProperty("width", size[0]);
                image.addProperty("height", size[1]);
                JsonArray images = new JsonArray();
                images.add(image);
                // This format uses the JVM's default time zone, so the offset is the local one.
                // Graph sends created_time with a +0000 offset.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                JsonObject p = new JsonObject();
                p.addProperty("id", id);
                p.addProperty("name", file.getName());
                p.addProperty("picture", fileUrl(id) + "=s");
                p.addProperty("source", fileUrl(id));
                p.add("images", images);
                p.addProperty("created_time", format.format(new Date(file.lastModified())));
                data.add(p);
            }
            json.add("data", data);
        } else {
            JsonObject err = new JsonObject();
            err.addProperty("message", "Unknown path components: /" + node);
            err.addProperty("type", "OAuthException");
            err.addProperty("code", 2500);
            json.add("error", err);
            sendJson(ex, 400, json);
            return;
        }
        json.add("paging", new JsonObject());
        sendJson(ex, 200, json);
    }

    // ---- the carrier cloud ----

    private void carrierMetadata(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String folderId = path.replaceAll("^/+", "").replaceAll("/+$", "");
        String parentPath = folderId.isEmpty() ? "/" : "/" + folderId;
        int page = parseInt(query.get("page"), 1);
        int count = parseInt(query.get("count"), 200);
        JsonArray folders = new JsonArray();
        JsonArray files = new JsonArray();
        List<String> folderIds = library.folders(folderId);
        List<String> photoIds = library.photos(folderId);
        int total = folderIds.size() + photoIds.size();
        int from = Math.max(0, (page - 1) * count);
        int to = Math.min(total, from + count);
        for (int i = from; i < to; i++) {
            if (i < folderIds.size()) {
                JsonObject folder = new JsonObject();
                folder.addProperty("name", name(folderIds.get(i)));
                folder.addProperty("parentPath", parentPath);
                folders.add(folder);
            } else {
                String id = photoIds.get(i - folderIds.size());
                File file = library.resolve(id);
                int[] size = Library.size(file);
                JsonObject attrs = new JsonObject();
                attrs.addProperty("MimeType", Library.mimeType(file));
                attrs.addProperty("Width", size[0]);
                attrs.addProperty("Height", size[1]);
                attrs.addProperty("CreationDate", iso(file.lastModified()));
                JsonObject f = new JsonObject();
                f.addProperty("name", file.getName());
                f.addProperty("parentPath", parentPath);
                f.addProperty("size", file.length());
                f.addProperty("extension", Library.extension(file));
                f.addProperty("contentToken", idToToken(id));
                f.addProperty("checksum", Library.md5(file));
                f.addProperty("uri", fileUrl(id));
                f.add("systemAttributes", attrs);
                files.add(f);
            }
        }
        JsonObject inner = new JsonObject();
        inner.add("folder", folders);
        inner.add("file", files);
        JsonObject json = new JsonObject();
        json.add("folder", inner);
        sendJson(ex, 200, json);
    }

    private static String idToToken(String id) {
        try {
            StringBuilder sb = new StringBuilder("tok-");
            for (byte b : id.getBytes("UTF-8")) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tokenToId(String token) {
        String t = token.startsWith("tok-") ? token.substring(4) : token;
        int q = t.indexOf('?');
        if (q >= 0) {
            t = t.substring(0, q);
        }
        byte[] bytes = new byte[t.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(t.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    /** {"width", "height"} of a photo. */
    private static JsonObject dimensions(File file) {
        int[] size = Library.size(file);
        JsonObject json = new JsonObject();
        json.addProperty("width", size[0]);
        json.addProperty("height", size[1]);
        return json;
    }

    private String fileUrl(String id) {
        StringBuilder sb = new StringBuilder(baseUrl).append("/file");
        for (String segment : id.split("/")) {
            sb.append('/').append(encode(segment));
        }
        return sb.toString();
    }

    private static String name(String id) {
        int slash = id.lastIndexOf('/');
        return slash < 0 ? id : id.substring(slash + 1);
    }

    private static JsonArray array(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        return json;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    private void sendFile(HttpExchange ex, String id) throws IOException {
        int eq = id.indexOf('=');
        if (eq >= 0) {
            id = id.substring(0, eq);
        }
        File file = library.resolve(id);
        if (file == null || !Library.isPhoto(file)) {
            sendJson(ex, 404, error("No such photo: " + id));
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            send(ex, 200, Library.mimeType(file), readAll(in));
        } finally {
            in.close();
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void sendText(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.put(key, value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * A key pair and self-signed certificate for "localhost", made with the JDK's keytool.
     */
    private static SSLContext selfSignedContext(X509TrustManager[] trustManagerOut) throws IOException {
        try {
            File keystore = File.createTempFile("cloud-photos", ".p12");
            keystore.delete();
            keystore.deleteOnExit();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            readAll(p.getInputStream());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keystore);
            try {
                ks.load(in, "changeit".toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            trustManagerOut[0] = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot make the server's certificate", e);
        }
    }
}
