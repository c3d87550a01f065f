/*
 * Lists the images and folders of a signed-in Dropbox account for the photo-selection screen and
 * hands them one at a time to a receiver. Sign-in state is an OAuth2 token kept in shared
 * preferences: storeKeys saves it after the Dropbox auth flow, and DropboxClientFactory lazily
 * builds one shared DbxClientV2 from it. enumPhotos first replays the sub-albums and photos cached
 * for an album. When nothing was replayed and no listing for that album is running, it starts
 * EnumPhotosTask, which pages through the folder listing, turns each entry into JSON and lets
 * enumPhotosPage build Album and Photo objects from it. The task publishes results on the main
 * thread, fills the per-album caches and tracks running albums in two id lists. The static
 * S_LISTALLPHOTOS flag switches between recursive listing of every photo and folder-by-folder
 * browsing.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.dropbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.ListFolderBuilder;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import okhttp3.OkHttpClient;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.SharedPrefsWrapper;
import com.alnoro.freeprints.workflow.pages.selectphoto.DropBoxSelectPhotoFragment;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.tools.LogUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxGalleryProvider extends BaseGalleryProvider {
    /**
     * Preferences file that holds the stored access token; getAccessToken, getSignStatus,
     * setLoggedIn and DropboxClientFactory all read it from here.
     */
    public static final String ACCOUNT_PREFS_NAME = "prefs";
    /**
     * Key under which storeKeys saves the OAuth2 token; a non-empty value here is what
     * getSignStatus counts as signed in.
     */
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * App key passed to Auth.startOAuth2Authentication in getLoginURL.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Process-wide flag set only through setLoggedIn; getLoginURL uses it to choose between
     * logging out and starting auth, while didLogin looks at the stored token instead.
     */
    private static boolean mLoggedIn;
    /**
     * Global mode switch shared by all instances: when true, enumPhotos replays
     * listAllCachedPhotos and new tasks list recursively; when false, folders are browsed one
     * level at a time through cachedAlbums and cachedPhotos.
     */
    public static boolean S_LISTALLPHOTOS = true;

    /**
     * Photos from folder-by-folder listings, per album id, keyed by photo id; LinkedHashMap keeps
     * the listing order for replay.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap();
    /**
     * Albums seen while browsing: sub-folders are keyed by name in enumPhotosPage, the listed
     * album itself by path, which is what getParentAlbum looks up.
     */
    private LinkedHashMap<String, Album> cachedAlbums = new LinkedHashMap();
    /**
     * Same shape as cachedPhotos, filled only by recursive listings.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> listAllCachedPhotos = new HashMap();
    /**
     * Ids of albums with a browsing task in progress; doInBackground adds the id first and removes
     * it on every exit path.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList();
    /**
     * Ids of albums with a recursive task in progress, handled the same way as
     * searchingAlbumThread.
     */
    private ArrayList<String> searchingAlbumThreadListAll = new ArrayList();
    /**
     * Context handed to the Dropbox auth activity; it must be set before getLoginURL, and release
     * sets it back to null.
     */
    public Context mContext;
    /**
     * Set once the auth activity is started and cleared by logOut, so repeated getLoginURL calls
     * do not open a second auth flow.
     */
    public static boolean isLogining;
    /**
     * Held weakly so the provider does not keep the fragment alive; every callback checks both the
     * reference and get() for null before use.
     */
    public WeakReference<IGalleryReceiver> receiver;


        /**
         * Stores only a weak reference to the fragment, which receives every result through
         * IGalleryReceiver.
         */
        public DropboxGalleryProvider(DropBoxSelectPhotoFragment dropBoxSelectPhotoFragment) {
            if (this.cachedPhotos != null) {
                this.cachedPhotos.clear();
            }
            if (this.searchingAlbumThread != null) {
                this.searchingAlbumThread.clear();
            }
            if (this.searchingAlbumThreadListAll != null) {
                this.searchingAlbumThreadListAll.clear();
            }
            this.receiver = new WeakReference(dropBoxSelectPhotoFragment);
        }

    /**
     * Returns the in-memory flag, which can differ from getSignStatus until setLoggedIn is called.
     */
    public static boolean GetLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Empties the account preferences through SharedPrefsWrapper; logOut calls it before resetting
     * the login flags.
     */
    private static void clearKeys() {
        new SharedPrefsWrapper(ACCOUNT_PREFS_NAME).clear();
    }

    /**
     * Turns one page of listing entries, each the JSON form of a Dropbox Metadata, into albums and
     * photos, appending to the caller's lists while skipping items already in them. Folders become
     * albums whose parentID is the listed album's id; files are kept only when the lower-cased
     * name ends with jpg, jpeg or png, so "Beach.JPG" passes and "notes.txt" is skipped. It is
     * synchronized on the provider, the same monitor enumPhotos and the task's cache writes use.
     */
    private synchronized void enumPhotosPage(List<JSONObject> entries, Album album, boolean isListAllPhotos, DbxClientV2 client,
                                ArrayList<Photo> photos, List<Album> albums) {
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.get(i);
            String itemType = entry.optString(".tag");
            String name     = entry.optString("name");
            if ("folder".equals(itemType)) {
                Album subAlbum = new Album();
                subAlbum.from = Source.Dropbox;
                subAlbum.id = entry.optString("id");
                subAlbum.thumbPath = subAlbum.path = entry.optString("path_lower");
                subAlbum.name = entry.optString("name");
                if (this.cachedAlbums == null) {
                    this.cachedAlbums = new LinkedHashMap();
                }
                subAlbum.parentID = album.id;
                // Both branches add the sub-album to this page's list; only in browsing mode and
                // only for a name not yet cached is it also put in cachedAlbums, so a later folder
                // with the same name leaves the first entry in place.
                if (!this.cachedAlbums.containsKey(subAlbum.name)) {
                    if (!albums.contains(subAlbum)) {
                        albums.add(subAlbum);
                    }
                    if (!isListAllPhotos) {
                        this.cachedAlbums.put(subAlbum.name, subAlbum);
                    }
                } else if (!albums.contains(subAlbum)) {
                    albums.add(subAlbum);
                }
            } else if ("file".equals(itemType) && (name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("jpeg") || name.toLowerCase().endsWith("png"))) {
                Photo photo = new Photo();
                photo.from = isListAllPhotos ? Source.DropboxListAll : Source.Dropbox;
                photo.id = entry.optString("id");
                photo.name = entry.optString("name");
                photo.size = entry.optString("size");
                // Takes the text after the last "/"; for a plain name lastIndexOf gives -1, so the
                // substring starts at 0 and "a.jpg" stays "a.jpg".
                String fileName = photo.name.substring(photo.name.lastIndexOf("/") + 1);
                // This string also becomes lowResPath and is the key the task hands to
                // DropboxThumbnailCacher.AddTask for this photo.
                photo.thumbPath = "dropboxthumbnail:\\" + entry.optString("path_lower") + "/thumb-" + entry.optString("rev") + fileName;
                try {
                    if (client == null) {
                        client = getDbxClientV2();
                    }
                    photo.path = "https://db.tt" + entry.optString("path_lower");
                    photo.lowResPath = photo.thumbPath;
                    try {
                        String clientModifiedString = entry.optString("client_modified");
                        // media_info is present when the listing asked for it, as the recursive
                        // listing does; otherwise the client_modified value read above is parsed.
                        JSONObject mediaInfoJSON = (JSONObject) entry.opt("media_info");
                        if (mediaInfoJSON != null && mediaInfoJSON.opt("metadata") != null) {
                            JSONObject metadataJSON = (JSONObject) mediaInfoJSON.opt("metadata");
                            if (metadataJSON != null && metadataJSON.opt("time_taken") != null) {
                                // Prefer the capture timestamp in the extracted image metadata.
                                clientModifiedString = metadataJSON.optString("time_taken");
                            }
                        }
                        // parse reads only the leading date-time and ignores trailing text such as
                        // a zone suffix; a missing field gives "" from optString, the
                        // ParseException is caught and timestamp keeps whatever value the new
                        // Photo already had.
                        SimpleDateFormat dateFormator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                        photo.timestamp = dateFormator.parse(clientModifiedString).getTime();
                    } catch (ParseException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    photo.checkSum = entry.optString("content_hash");
                    // Skips a photo already in the list according to Photo's equality, so a
                    // repeated entry is not added twice.
                    if (!photos.contains(photo)) {
                        photos.add(photo);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        if (this.cachedAlbums == null) {
            this.cachedAlbums = new LinkedHashMap();
        }
        // Records the listed album itself under its path, which getParentAlbum and the
        // containsKey(album.path) test in enumPhotos rely on.
        if (!isListAllPhotos) {
            this.cachedAlbums.put(album.path, album);
        }
        // Starts the thumbnail cacher after each page; the task also queues this page's thumbnails
        // and starts it again.
        DropboxThumbnailCacher.sharedController().StartCache();
    }

    /**
     * From Honeycomb on, tasks run on the thread pool so listings of different albums can overlap
     * instead of queuing on the serial default executor; older versions fall back to execute.
     */
    @SuppressLint("NewApi")
    private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    /**
     * Returns null when no token was ever stored.
     */
    private String getAccessToken() {
        SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        return prefs.getString(ACCESS_SECRET_NAME, null);
    }

    /**
     * Delegates to the factory, which builds the shared client on first use.
     */
    private DbxClientV2 getDbxClientV2() {
        return DropboxClientFactory.getClient();
    }

    /**
     * Both a missing and an empty token count as signed out.
     */
    public static boolean getSignStatus() {
        SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        if (TextUtils.isEmpty(prefs.getString(ACCESS_SECRET_NAME, null))) {
            return false;
        }
        return true;
    }

    /**
     * Resets the stored token, both flags and the SDK's AuthActivity.result, so the next
     * Auth.getOAuth2Token call does not return the previous sign-in's token.
     */
    private static void logOut() {
        clearKeys();
        setLoggedIn(false);
        isLogining = false;
        AuthActivity.result = null;
    }

    /**
     * On true, getClient already builds the client from the stored token when none exists, and
     * init only builds when sDbxClient is null, so the net effect is one client for the stored
     * token. On false the client is dropped and the next getClient rebuilds it.
     */
    public static void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
        if (mLoggedIn) {
            if (DropboxClientFactory.getClient() != null) {
                SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
                DropboxClientFactory.init(prefs.getString(ACCESS_SECRET_NAME, null));
                return;
            }
            return;
        }
        DropboxClientFactory.uninit();
    }

    /**
     * With no stored token this does nothing, so mLoggedIn and isLogining are left as they are.
     */
    public static void signout() {
        if (getSignStatus()) {
            logOut();
        }
    }

    /**
     * Decides by the stored token, not by mLoggedIn.
     */
    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    /**
     * Never returns a URL; the result is always null. If mLoggedIn is set it logs out instead;
     * otherwise, unless a flow is already pending, it opens Dropbox's OAuth2 activity with
     * mContext, after which storeKeys can pick up the token. Failures are only reported.
     */
    @Override
    public String getLoginURL() {
        try {
            if (mLoggedIn) {
                logOut();
            } else if (!isLogining) {
                Auth.startOAuth2Authentication(mContext, APP_KEY);
                isLogining = true;
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
        return null;
    }

    /**
     * Saves the token from the finished auth flow only when it is non-empty; apply writes
     * asynchronously. mLoggedIn and isLogining are not changed here.
     */
    public void storeKeys() {
        try {
            String accessToken = Auth.getOAuth2Token();
            if (!TextUtils.isEmpty(accessToken)) {
                SharedPreferences.Editor editor = PurpleRainApp.getLastInstance().getSharedPreferences(ACCOUNT_PREFS_NAME, 0).edit();
                editor.putString(ACCESS_SECRET_NAME, accessToken);
                editor.apply();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * No separate album listing; sub-folders reach the receiver through enumPhotos.
     */
    @Override
    public boolean enumAlbums() {
        return false;
    }

    /**
     * Returns false for the same reason as enumAlbums.
     */
    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * Returns true when the album was served from cache, and false when nothing could be sent, a
     * listing is already running, or a background task was just started. i acts as a flag that
     * turns 1 once any folder or photo was replayed. A non-empty replay sends gotPhoto(album,
     * item) per item, then gotPhoto(album, null) and finishGotAlbum(album); an empty one sends
     * gotPhoto(null, null).
     */
    @Override
    @SuppressLint("NewApi")
    public synchronized boolean enumPhotos(Album album, boolean isListAllPhotos) {
        if (!didLogin()) {
            return false;
        }
        int i;
        // With no receiver nothing can be delivered, so no task is started either.
        if (this.receiver != null) {
            if (album == null) {
                return false;
            }
            if (!isListAllPhotos) {
                // Browsing while a task for this album is still running: replay what is cached so
                // far instead of listing again.
                if (this.searchingAlbumThread.contains(album.id) && !S_LISTALLPHOTOS) {
                    if (this.cachedAlbums != null) {
                        i = 0;
                        for (String key : this.cachedAlbums.keySet()) {
                            Album a = this.cachedAlbums.get(key);
                            // Sub-folders match by parentID, ignoring case; cached albums with no
                            // parentID are replayed only when the requested album is the root "/".
                            if (a != null && a.parentID != null && a.parentID.compareToIgnoreCase(album.id) == 0) {
                                if (this.receiver == null) {
                                    continue;
                                }
                                if (!(S_LISTALLPHOTOS || this.receiver == null || this.receiver.get() == null)) {
                                    this.receiver.get().gotPhoto(album, a);
                                }
                                if (i == 0) {
                                    i = 1;
                                }
                            } else if (a == null || a.parentID != null || a.id.compareToIgnoreCase("/") == 0 || album.id.compareToIgnoreCase("/") != 0 || this.receiver == null || S_LISTALLPHOTOS) {
                                continue;
                            } else {
                                if (!(this.receiver == null || this.receiver.get() == null)) {
                                    this.receiver.get().gotPhoto(album, a);
                                }
                                if (i == 0) {
                                    i = 1;
                                }
                            }
                        }
                    } else {
                        i = 0;
                    }
                    // Without cached photos this returns false even if folders were replayed; the
                    // running task delivers the rest.
                    if (this.cachedPhotos == null || !this.cachedPhotos.containsKey(album.id)) {
                        return false;
                    } else {
                        for (String key2 : this.cachedPhotos.get(album.id).keySet()) {
                            if (!(this.receiver == null || this.receiver.get() == null)) {
                                this.receiver.get().gotPhoto(album, this.cachedPhotos.get(album.id).get(key2));
                            }
                            if (i == 0) {
                                i = 1;
                            }
                        }
                        if (i == 0) {
                            if (!(this.receiver == null || this.receiver.get() == null)) {
                                this.receiver.get().gotPhoto(null, null);
                            }
                        } else {
                            if (!(this.receiver == null || this.receiver.get() == null)) {
                                this.receiver.get().gotPhoto(album, null);
                            }
                            album._hasPhotos = true;
                            if (!(this.receiver == null || this.receiver.get() == null)) {
                                this.receiver.get().finishGotAlbum(album);
                            }
                        }
                        return true;
                    }
                } else if (this.cachedAlbums != null) {
                    i = 0;
                    for (String key3 : this.cachedAlbums.keySet()) {
                        Album a2 = this.cachedAlbums.get(key3);
                        if (a2 == null || a2.parentID == null || a2.parentID.compareToIgnoreCase(album.id) != 0 || !this.cachedAlbums.containsKey(album.path)) {
                            if (!(a2 == null || a2.parentID != null || a2.id.compareToIgnoreCase("/") == 0 || album.id.compareToIgnoreCase("/") != 0 || this.receiver == null || S_LISTALLPHOTOS || this.receiver == null || this.receiver.get() == null)) {
                                this.receiver.get().gotPhoto(album, a2);
                            }
                        } else if (this.receiver != null && !S_LISTALLPHOTOS) {
                            if (!(this.receiver == null || this.receiver.get() == null)) {
                                this.receiver.get().gotPhoto(album, a2);
                            }
                            if (i == 0) {
                                i = 1;
                            }
                        }
                    }
                } else {
                    i = 0;
                }
                // Browsing mode with photos cached for this album: replay them and finish the
                // album without a new listing.
                if (this.cachedPhotos != null && this.cachedPhotos.containsKey(album.id) && !S_LISTALLPHOTOS) {
                    for (String key4 : this.cachedPhotos.get(album.id).keySet()) {
                        if (!(this.receiver == null || this.receiver.get() == null)) {
                            this.receiver.get().gotPhoto(album, this.cachedPhotos.get(album.id).get(key4));
                        }
                        if (i == 0) {
                            i = 1;
                        }
                    }
                    if (i == 0) {
                        if (!(this.receiver == null || this.receiver.get() == null)) {
                            this.receiver.get().gotPhoto(null, null);
                        }
                    } else if (!(this.receiver == null || this.receiver.get() == null)) {
                        this.receiver.get().gotPhoto(album, null);
                        album._hasPhotos = true;
                        this.receiver.get().finishGotAlbum(album);
                    }
                    return true;
                } else if (this.listAllCachedPhotos != null && S_LISTALLPHOTOS && this.listAllCachedPhotos.containsKey(album.id)) {
                    for (String key42 : this.listAllCachedPhotos.get(album.id).keySet()) {
                        if (!(this.receiver == null || this.receiver.get() == null)) {
                            this.receiver.get().gotPhoto(album, this.listAllCachedPhotos.get(album.id).get(key42));
                        }
                        if (i == 0) {
                            i = 1;
                        }
                    }
                    if (!(i != 0 || this.receiver == null || this.receiver.get() == null)) {
                        this.receiver.get().gotPhoto(null, null);
                    }
                    return true;
                }
            } else {
                // A caller asking for a recursive listing skips every cache and goes straight to
                // the task check below.
                i = 0;
            }
            if (i == 0) {
                // Returns false if a listing for this album already runs in the current mode: with
                // S_LISTALLPHOTOS true only searchingAlbumThreadListAll is checked, with it false
                // only searchingAlbumThread.
                if ((this.searchingAlbumThread.contains(album.id) || S_LISTALLPHOTOS) && (this.searchingAlbumThreadListAll.contains(album.id) || !S_LISTALLPHOTOS)) {
                    return false;
                }
                try {
                    if (!(this.receiver == null || this.receiver.get() == null)) {
                        // The receiver gets a null album before the task starts; an exception
                        // thrown by the receiver is reported and does not stop the task.
                        this.receiver.get().finishGotAlbum(null);
                    }
                } catch (Exception e) {
                    ErrorReporter.error(e.toString());
                }
                // The task follows the global listing mode, not the caller's flag.
                boolean listAll = S_LISTALLPHOTOS;
                // The album goes both to the constructor and as the single parameter;
                // doInBackground lists mAlbum.path and caches under params[0].id.
                executeAsyncTask(new EnumPhotosTask(album, listAll), new Album[]{album});
                // False because results arrive later through the task's callbacks.
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void pageFinished(String url) {
    }

    /**
     * Finds the album one level up by cutting the path at its last "/": "/trips/beach" gives
     * "/trips", looked up in cachedAlbums. A top-level path such as "/trips" has its "/" at 0 and
     * maps to the root, cached under "" or built fresh. An uncached parent is returned as a new
     * Album with the child's parentID as id and the cut path as name.
     */
    public Album getParentAlbum(Album album) {
        int pos = album.path.lastIndexOf("/");
        if (pos == 0 && this.cachedAlbums != null) {
            // The root is cached under "" because getRootAlbum gives it the path "" and
            // enumPhotosPage caches the listed album by path.
            Album a = this.cachedAlbums.get("");
            if (a == null) {
                return getRootAlbum();
            }
            return a;
        }
        String path = album.path.substring(0, pos);
        Album a1 = this.cachedAlbums.get(path);
        if (a1 != null) {
            return a1;
        }
        a1 = new Album();
        a1.id = album.parentID;
        a1.name = path;
        a1.path = path;
        a1.from = Source.Dropbox;
        return a1;
    }

    @Override
    public Album getRootAlbum() {
        // A new instance on each call; the path "" is how the Dropbox files API names the root
        // folder, and the id "/" is what enumPhotos compares against.
        Album a = new Album();
        a.name = "/";
        a.id = "/";
        a.from = Source.Dropbox;
        a.path = "";
        return a;
    }

    @Override
    public void release() {
        // Also drops the context so the provider no longer refers to it.
        super.release();
        this.mContext = null;
    }

    /**
     * Holds one DbxClientV2 shared by the whole process; init builds it at most once and uninit
     * drops it.
     */
    public static class DropboxClientFactory {
        private static DbxClientV2 sDbxClient;
        /** The Dropbox hosts (api, content, web, notify) the client is built for. */
        public static DbxHost HOST = DbxHost.DEFAULT;
        /** The HTTP client the Dropbox requests go through. */
        public static OkHttpClient HTTP_CLIENT = OkHttp3Requestor.defaultOkHttpClient();

        /**
         * Builds the client from the stored token when none exists, logging that it had to, and
         * returns whatever init produced.
         */
        public static DbxClientV2 getClient() {
            if (sDbxClient == null) {
                LogUtils.e("DropBox","Client not initialized.");
                SharedPreferences prefs = PurpleRainApp.getLastInstance().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
                DropboxClientFactory.init(prefs.getString(ACCESS_SECRET_NAME, null));
            }
            return sDbxClient;
        }

        /**
         * Does nothing when a client already exists, so a new token only takes effect after
         * uninit, which setLoggedIn(false) calls.
         */
        public static void init(String accessToken) {
            if (sDbxClient == null) {
                // Create Dropbox client
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(String.format("FPPB Android/%s", HttpHelper.getVersionName())).withHttpRequestor(new OkHttp3Requestor(HTTP_CLIENT)).withAutoRetryEnabled(3).build();

                sDbxClient = new DbxClientV2(requestConfig, accessToken, HOST);
            }
        }

        public static void uninit() {
            sDbxClient = null;
        }
    }

    /**
     * Lists one album in the background. Items are published through onProgressUpdate on the main
     * thread; the result is null on error, empty when nothing was found, and non-empty when the
     * album is finished.
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private Album mAlbum;
        private boolean mIsListAllPhotos;

        public EnumPhotosTask(Album album, boolean isListAllPhotos) {
            this.mAlbum = album;
            this.mIsListAllPhotos = isListAllPhotos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            ArrayList<Photo> photos = new ArrayList();
            Album album = params[0];
            DbxUserFilesRequests f;
            try {
                // Registered before any network call so enumPhotos will not start a second listing
                // of this album in the same mode; every return below removes the id again.
                if (this.mIsListAllPhotos) {
                    DropboxGalleryProvider.this.searchingAlbumThreadListAll.add(album.id);
                } else {
                    DropboxGalleryProvider.this.searchingAlbumThread.add(album.id);
                }
                List<JSONObject> entries = new ArrayList();
                List<Album> albums = new ArrayList();
                DbxClientV2 client = null;
                ListFolderResult result = null;
                ListFolderBuilder listFolderBuilder;
                Iterator it;
                LinkedHashMap<String, Photo> map = new LinkedHashMap();
                // Without a token nothing is listed: result stays null, the paging loop is
                // skipped, and the empty lists produce an empty result.
                if (!TextUtils.isEmpty(getAccessToken())) {
                    client = getDbxClientV2();
                    try {
                        // The recursive listing covers the whole subtree, asks for media info (the
                        // source of time_taken) and leaves out deleted entries; browsing lists
                        // only the folder's direct children.
                        if (this.mIsListAllPhotos) {
                            listFolderBuilder = client.files().listFolderBuilder(this.mAlbum.path);
                            listFolderBuilder.withRecursive(true);
                            listFolderBuilder.withIncludeMediaInfo(true);
                            listFolderBuilder.withIncludeDeleted(false);
                            listFolderBuilder.withIncludeHasExplicitSharedMembers(false);
                            result = listFolderBuilder.start();
                        } else {
                            result = client.files().listFolder(this.mAlbum.path);
                        }
                        it = result.getEntries().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Metadata metadata = (Metadata) it.next();
                            // Converted to JSON so enumPhotosPage can read fields by name, such as
                            // ".tag" and "path_lower".
                            entries.add(new JSONObject(metadata.toStringMultiline()));
                        }
                        enumPhotosPage(entries, album, this.mIsListAllPhotos, client, photos, albums);
                        // Sub-folders are published only while browsing.
                        if (!this.mIsListAllPhotos) {
                            for (int i = 0; i < albums.size(); i++) {
                                publishProgress(new Photo[]{(Photo) albums.get(i)});
                            }
                        }
                        // Keyed by photo id; putting an existing id again keeps its first position
                        // in the LinkedHashMap.
                        for (int i = 0; i < photos.size(); i++) {
                            try {
                                map.put(photos.get(i).id, photos.get(i));
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                        for (int i = 0; i < photos.size(); i++) {
                            DropboxThumbnailCacher.sharedController().AddTask(photos.get(i).thumbPath);
                            publishProgress(new Photo[]{photos.get(i)});
                        }
                        DropboxThumbnailCacher.sharedController().StartCache();
                        if (photos.size() > 0) {
                            this.mAlbum._hasPhotos = true;
                        }
                        // Taken on the provider's monitor, the lock enumPhotos and enumPhotosPage
                        // also hold; the album's map is replaced as a whole.
                        synchronized (DropboxGalleryProvider.this) {
                            if (this.mIsListAllPhotos) {
                                DropboxGalleryProvider.this.listAllCachedPhotos.put(album.id, map);
                                album.count = map.size();
                            } else {
                                DropboxGalleryProvider.this.cachedPhotos.put(album.id, map);
                                album.count = map.size();
                            }
                        }
                    } catch (DbxException e) {
                        // Dropbox errors go on to the outer catch, which unregisters the album and
                        // returns null; a JSON error is only printed, and any further pages are
                        // still read.
                        throw e;
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                while (result != null && result.getHasMore()) {
                    entries.clear();
                    albums.clear();
                    // Marks where this page's photos will start: with 3 photos from earlier pages
                    // and 2 new ones, the loop below handles indexes 3 and 4.
                    int i = photos.size();
                    // Both modes continue from the previous cursor; recursion was fixed when the
                    // listing started.
                    if (this.mIsListAllPhotos) {
                        f = client.files();
                        result = f.listFolderContinue(result.getCursor());
                    } else {
                        f = client.files();
                        result = f.listFolderContinue(result.getCursor());
                    }
                    it = result.getEntries().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            entries.add(new JSONObject(((Metadata) it.next()).toStringMultiline()));
                        } else {
                            enumPhotosPage(entries, album, this.mIsListAllPhotos, client, photos, albums);
                            if (!this.mIsListAllPhotos) {
                                for (int j = 0; j < albums.size(); j++) {
                                    publishProgress(new Photo[]{(Photo) albums.get(j)});
                                }
                            }
                            // The map is rebuilt from the full photo list; ids already present
                            // keep their place.
                            synchronized (DropboxGalleryProvider.this) {
                                for (int j = 0; j < photos.size(); j++) {
                                    try {
                                        map.put(((Photo) photos.get(j)).id, photos.get(j));
                                    } catch (Exception e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            }
                            // Only the photos added by this page are cached and published.
                            for (; i < photos.size(); i++) {
                                DropboxThumbnailCacher.sharedController().AddTask(photos.get(i).thumbPath);
                                publishProgress(new Photo[]{photos.get(i)});
                            }
                            DropboxThumbnailCacher.sharedController().StartCache();
                            if (photos.size() > 0) {
                                this.mAlbum._hasPhotos = true;
                            }
                            synchronized (DropboxGalleryProvider.this) {
                                if (this.mIsListAllPhotos) {
                                    DropboxGalleryProvider.this.listAllCachedPhotos.put(album.id, map);
                                    album.count = map.size();
                                } else {
                                    DropboxGalleryProvider.this.cachedPhotos.put(album.id, map);
                                    album.count = map.size();
                                }
                            }
                            // Leaves the entry loop after one page; the outer loop then checks
                            // getHasMore again.
                            break;
                        }
                    }
                }
                // Nothing found: the empty result makes onPostExecute send gotPhoto(null, null).
                // albums holds only the last page's folders, since it is cleared for each page.
                if (photos.size() == 0 && albums.size() == 0) {
                    if (this.mIsListAllPhotos) {
                        DropboxGalleryProvider.this.searchingAlbumThreadListAll.remove(album.id);
                    } else {
                        DropboxGalleryProvider.this.searchingAlbumThread.remove(album.id);
                    }
                    return new ArrayList();
                }
                if (this.mIsListAllPhotos) {
                    DropboxGalleryProvider.this.searchingAlbumThreadListAll.remove(album.id);
                } else {
                    DropboxGalleryProvider.this.searchingAlbumThread.remove(album.id);
                }
                if (photos.size() != 0) {
                    return photos;
                }
                // Folders but no photos while browsing: one empty Photo makes the result
                // non-empty, so onPostExecute finishes the album instead of reporting it empty.
                if (photos.size() == 0 && albums.size() > 0 && !this.mIsListAllPhotos) {
                    photos.add(new Photo());
                }
                return photos;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                if (this.mIsListAllPhotos) {
                    DropboxGalleryProvider.this.searchingAlbumThreadListAll.remove(album.id);
                } else {
                    DropboxGalleryProvider.this.searchingAlbumThread.remove(album.id);
                }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if (!(DropboxGalleryProvider.this.receiver == null || DropboxGalleryProvider.this.receiver.get() == null)) {
                DropboxGalleryProvider.this.receiver.get().gotPhoto(this.mAlbum, values[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            if (result == null) {
                if (!(DropboxGalleryProvider.this.receiver == null || DropboxGalleryProvider.this.receiver.get() == null)) {
                    DropboxGalleryProvider.this.receiver.get().processError();
                }
            } else if (result.size() == 0) {
                if (!(DropboxGalleryProvider.this.receiver == null || DropboxGalleryProvider.this.receiver.get() == null)) {
                    DropboxGalleryProvider.this.receiver.get().gotPhoto(null, null);
                }
            } else if (result.size() > 0 && DropboxGalleryProvider.this.receiver != null && DropboxGalleryProvider.this.receiver.get() != null) {
                DropboxGalleryProvider.this.receiver.get().finishGotAlbum(this.mAlbum);
            }
            super.onPostExecute(result);
        }
    }
}
