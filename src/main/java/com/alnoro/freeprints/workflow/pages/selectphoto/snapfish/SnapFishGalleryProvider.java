/*
 * Signs in to Snapfish through a web view, keeps the access token in app preferences, and lists
 * albums and photos on background tasks that hand each item to the receiving fragment as soon as
 * it is parsed. getLoginURL starts sign-in, and pageFinished tells the receiver whether it worked.
 * Opening the root album lists albums, so the root stands for the album list. Each task ends with
 * a null end marker, or with relogin when a request failed and no token is left.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.snapfish;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive.IHttpErrorReciever;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

/**
 * The Snapfish tab: the user's albums under a root album, and their photos. Sign-in is the
 * implicit OAuth flow in the tab's web view; requests carry the token in an "OAuth"
 * authorization header.
 */
public class SnapFishGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = SnapFishGalleryProvider.class.getSimpleName();

    private static final String CLIENT_ID = "YOUR_SNAPFISH_CLIENT_ID";
    public static final String REDIRECT_URI = "http://localhost/snapfish_redirect_url";
    /** Where sign-in and the album service are served. */
    public static String API_HOST = "https://openapi.snapfish.com";

    /**
     * Preference key of the token; whether a non-empty token is stored alone decides if the tab
     * counts as signed in.
     */
    private static final String KEY_TOKEN = "snapfish_access_token";
    private static final int PAGE_SIZE = 200;

    /**
     * Held weakly so a pending task does not keep a closed fragment alive; every callback checks
     * for null and drops its result when the fragment is gone.
     */
    private final WeakReference<IGalleryReceiver> receiver;
    private final Album mRootAlbum = new Album();
    /**
     * Albums from enumAlbums by id, in the order first received; entries are added or replaced,
     * never removed.
     */
    private final LinkedHashMap<String, Album> cachedAlbums = new LinkedHashMap<String, Album>();

    /** A refused token signs out and asks the tab to sign in again. */
    private final IHttpErrorReciever mErrorReceiver = new IHttpErrorReciever() {
        @Override
        public void OnHttpError(int code, String message) {
            Logger2.logError(TAG, "http error " + code + " " + message);
            // Only 401 clears the token, so a task failing after it finds no token and asks for
            // relogin; after other codes the token stays.
            if (code == 401) {
                signout();
            }
        }
    };

    public SnapFishGalleryProvider(SelectPhotoFragmentBase fragment) {
        receiver = new WeakReference<IGalleryReceiver>(fragment);
        // The root is built here, not fetched; its id is what enumPhotos compares against and what
        // every listed album gets as parentID.
        mRootAlbum.id = "root";
        mRootAlbum.name = "Snapfish";
        mRootAlbum.from = Source.SnapFish;
        mRootAlbum.path = "folder.jpg";
        mRootAlbum.thumbPath = "folder.jpg";
    }

    private static String getToken() {
        return AppPreferences.instance().getString(KEY_TOKEN, null);
    }

    public static boolean getSignStatus() {
        return !TextUtils.isEmpty(getToken());
    }

    public static void signout() {
        AppPreferences.instance().remove(KEY_TOKEN);
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    @Override
    public String getLoginURL() {
        // Asks for the implicit flow (response_type=token), so the token comes back on the
        // redirect URL; only the redirect URI needs encoding.
        return API_HOST + "/oauth/authorize?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token";
    }

    @Override
    public void pageFinished(String url) {
        // Every page load in the web view arrives here; only loads of the redirect URI carry a
        // sign-in result, the rest are ignored.
        if (url == null || !url.startsWith(REDIRECT_URI)) {
            return;
        }
        IGalleryReceiver r = receiver.get();
        // saveRedirectToken gets the redirect URL and KEY_TOKEN, the key getToken reads; its
        // result picks loginSuccess or loginFailed.
        if (saveRedirectToken(url, KEY_TOKEN)) {
            if (r != null) {
                r.loginSuccess();
            }
        } else if (r != null) {
            r.loginFailed();
        }
    }

    @Override
    public Album getRootAlbum() {
        return mRootAlbum;
    }

    /** The album that holds this one: the root for every album. */
    public Album getParentAlbum(Album album) {
        // Falls back to the root when the album is null, has no parentID, or its parent was never
        // listed; the root itself is never cached.
        if (album != null && album.parentID != null && cachedAlbums.containsKey(album.parentID)) {
            return cachedAlbums.get(album.parentID);
        }
        return mRootAlbum;
    }

    /** Lists the albums (children of the root album); the end of the list is a null album. */
    @Override
    public boolean enumAlbums() {
        new AsyncTask<Void, Album, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs off the main thread; a null response or one without an "albums" array makes
                // the task report false, while entries that are not objects are skipped.
                JSONObject json = HttpHelper.get_snapfish(API_HOST + "/v1/albums", getToken(), mErrorReceiver);
                JSONArray albums = json == null ? null : json.optJSONArray("albums");
                if (albums == null) {
                    return false;
                }
                for (int i = 0; i < albums.length(); i++) {
                    JSONObject item = albums.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    Album album = new Album();
                    album.id = item.optString("id");
                    album.name = item.optString("name");
                    album.count = item.optInt("photoCount");
                    album.path = item.optString("coverUrl", null);
                    album.thumbPath = album.path;
                    album.parentID = mRootAlbum.id;
                    album.from = Source.SnapFish;
                    // A repeated id replaces the earlier album but keeps its original place in the
                    // map's order.
                    cachedAlbums.put(album.id, album);
                    publishProgress(album);
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Album... albums) {
                if (receiver.get() != null) {
                    receiver.get().gotAlbum(albums[0]);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                IGalleryReceiver r = receiver.get();
                if (r == null) {
                    return;
                }
                // A failure while a token is still stored falls through to the end marker, so the
                // receiver gets an empty or partial list instead of a sign-in prompt.
                if (!success && !getSignStatus()) {
                    r.relogin();
                    return;
                }
                // gotAlbum(null) ends the list, then finishGotAlbum(null) closes the root listing.
                r.gotAlbum(null);
                r.finishGotAlbum(null);
            }
        }.execute();
        return true;
    }

    /** Lists the photos of one album, page by page. */
    @Override
    public boolean enumPhotos(final Album album, boolean append) {
        if (album == null) {
            return false;
        }
        if (mRootAlbum.id.equals(album.id)) {
            return enumAlbums();
        }
        new AsyncTask<Void, Photo, Boolean>() {
            private boolean mHasPhotos = false;

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The first request sends an empty pageToken, each later one the previous
                // response's nextPageToken; the loop ends when that is missing or empty. A failed
                // page returns false, but photos from earlier pages are already published.
                String pageToken = "";
                do {
                    JSONObject json = HttpHelper.get_snapfish(API_HOST + "/v1/albums/" + Uri.encode(album.id)
                            + "/assets?limit=" + PAGE_SIZE + "&pageToken=" + Uri.encode(pageToken), getToken(), mErrorReceiver);
                    JSONArray assets = json == null ? null : json.optJSONArray("assets");
                    if (assets == null) {
                        return false;
                    }
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject item = assets.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        Photo photo = new Photo();
                        photo.from = Source.SnapFish;
                        photo.id = item.optString("id");
                        photo.name = item.optString("name");
                        photo.path = item.optString("originalUrl");
                        // Missing URLs fall down a chain: no mediumUrl uses originalUrl, no
                        // thumbnailUrl uses the medium one, so an item with only originalUrl uses
                        // it for all three.
                        photo.lowResPath = item.optString("mediumUrl", photo.path);
                        photo.thumbPath = item.optString("thumbnailUrl", photo.lowResPath);
                        photo.width = item.optInt("width");
                        photo.height = item.optInt("height");
                        photo.timestamp = item.optLong("createdAt");
                        mHasPhotos = true;
                        publishProgress(photo);
                    }
                    pageToken = json.optString("nextPageToken", "");
                } while (!TextUtils.isEmpty(pageToken));
                return true;
            }

            @Override
            protected void onProgressUpdate(Photo... photos) {
                if (receiver.get() != null) {
                    receiver.get().gotPhoto(album, photos[0]);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                IGalleryReceiver r = receiver.get();
                if (r == null) {
                    return;
                }
                // No token after a failure asks for sign-in; no photo at all, whether from an
                // empty album or a failure while signed in, sends gotPhoto(null, null) without
                // finishGotAlbum; otherwise the album gets its end marker and finishGotAlbum.
                if (!success && !getSignStatus()) {
                    r.relogin();
                } else if (!mHasPhotos) {
                    r.gotPhoto(null, null);
                } else {
                    r.gotPhoto(album, null);
                    r.finishGotAlbum(album);
                }
            }
        }.execute();
        return true;
    }
}
