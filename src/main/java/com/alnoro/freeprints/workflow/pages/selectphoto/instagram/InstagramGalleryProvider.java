/*
 * Lists the signed-in user's recent Instagram media as photos of one fixed album. The access token
 * comes from the sign-in redirect handled in pageFinished and is stored in AppPreferences. It is
 * registered with the shop when an app account is signed in, and it goes into every listing URL.
 * enumPhotos keeps one background task in mTask, follows pagination until there is no next URL,
 * and hands each photo to the weakly held receiver. A refused token signs the user out and asks
 * the receiver to sign in again.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.instagram;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The Instagram tab: one stream of the user's own photos, no albums. Sign-in is the implicit
 * OAuth flow in the tab's web view: the redirect carries the access token in its fragment.
 */
public class InstagramGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = InstagramGalleryProvider.class.getSimpleName();

    private static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    public static final String REDIRECT_URI = "http://localhost/instagram_redirect_url";
    /** Where sign-in and the media listing are served. */
    public static String API_HOST = "https://api.instagram.com";

    private static final String KEY_TOKEN = "instagram_access_token";
    /**
     * Sent as count on the first request only. Later pages follow the server's next_url as given.
     */
    private static final int PAGE_SIZE = 33;

    private final WeakReference<IGalleryReceiver> receiver;
    private final Album mRootAlbum = new Album();
    /**
     * The only listing running. Each enumPhotos replaces it, and release cancels it.
     */
    private AsyncTask<Void, Photo, Boolean> mTask;

    public InstagramGalleryProvider(SelectPhotoFragmentBase fragment) {
        receiver = new WeakReference<IGalleryReceiver>(fragment);
        mRootAlbum.id = "instagram";
        mRootAlbum.name = "Instagram";
        mRootAlbum.from = Source.Instagram;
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

    /** Gives the shop the Instagram token of the signed-in account. */
    public static void registerTokenForInstagram() {
        // Nothing is sent unless there is both an app account and a stored token. The callbacks
        // only log, so the result never changes the login outcome.
        if (!Account.hasLogin()) {
            return;
        }
        String token = getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        FreePrintsAPI.getsInstance().registerSocialToken("instagram", token, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                Logger2.logDebug("registerTokenForInstagram", "Success!");
            }

            @Override
            public void onFailed(JSONObject errJson) {
                Logger2.logDebug("registerTokenForInstagram", "Failed!");
            }
        });
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    @Override
    public String getLoginURL() {
        // Only the redirect URI is encoded, so it survives as a single query value.
        // response_type=token makes the token come back in the redirect itself.
        return API_HOST + "/oauth/authorize/?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token&scope=basic";
    }

    /** The redirect of the sign-in page ends the login: its fragment holds the token or an error. */
    @Override
    public void pageFinished(String url) {
        // Every page the web view finishes comes through here. Only the one starting with
        // REDIRECT_URI is acted on, so the intermediate sign-in pages are ignored.
        if (url == null || !url.startsWith(REDIRECT_URI)) {
            return;
        }
        IGalleryReceiver r = receiver.get();
        // Success rests only on the boolean that saveRedirectToken returns for this url and key.
        // The token is registered before the receiver hears of the login.
        if (saveRedirectToken(url, KEY_TOKEN)) {
            registerTokenForInstagram();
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

    /** Lists the whole stream as the one album. */
    @Override
    public boolean enumAlbums() {
        // The root album is reported first and its photos listed next. Unlike the Flickr list, no
        // null album follows it. The result is that of enumPhotos, which is always true.
        IGalleryReceiver r = receiver.get();
        if (r != null) {
            r.gotAlbum(mRootAlbum);
        }
        return enumPhotos(mRootAlbum, false);
    }

    @Override
    public boolean enumPhotos(final Album album, boolean append) {
        // cancel(true) may interrupt the running request, and the loop also checks isCancelled
        // before each page. A cancelled task gets onCancelled instead of onPostExecute, so a
        // replaced listing never reports its end.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new AsyncTask<Void, Photo, Boolean>() {
            private boolean mHasPhotos = false;
            private boolean mTokenRefused = false;

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The token is read once, when the task starts. Later pages use next_url exactly
                // as the server sent it.
                String url = API_HOST + "/v1/users/self/media/recent/?access_token=" + getToken() + "&count=" + PAGE_SIZE;
                while (!TextUtils.isEmpty(url) && !isCancelled()) {
                    JSONObject json;
                    try {
                        json = HttpHelper.get(url);
                    } catch (Exception e) {
                        Logger2.logError(TAG, "listing failed: " + e);
                        return false;
                    }
                    // Anything but meta code 200 ends the task with false. mTokenRefused separates
                    // a refused token from other errors.
                    if (json == null || json.optJSONObject("meta") == null
                            || json.optJSONObject("meta").optInt("code") != 200) {
                        // HttpHelper.get gives null for an error status, which is how a refused
                        // token comes back.
                        mTokenRefused = json == null || (json.optJSONObject("meta") != null
                                && "OAuthAccessTokenException".equals(json.optJSONObject("meta").optString("error_type")));
                        return false;
                    }
                    JSONArray data = json.optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        // Only entries whose type is "image" become photos; every other entry is
                        // skipped.
                        if (item == null || !"image".equals(item.optString("type"))) {
                            continue;
                        }
                        JSONObject images = item.optJSONObject("images");
                        if (images == null) {
                            continue;
                        }
                        JSONObject standard = images.optJSONObject("standard_resolution");
                        JSONObject low = images.optJSONObject("low_resolution");
                        JSONObject thumb = images.optJSONObject("thumbnail");
                        Photo photo = new Photo();
                        photo.from = Source.Instagram;
                        photo.id = item.optString("id");
                        photo.name = photo.id;
                        // created_time is in seconds and timestamp in milliseconds: 1500 becomes
                        // 1,500,000.
                        photo.timestamp = item.optLong("created_time") * 1000L;
                        if (standard != null) {
                            photo.path = standard.optString("url");
                            photo.width = standard.optInt("width");
                            photo.height = standard.optInt("height");
                        }
                        // Each size falls back to the next larger one. Without a low-resolution
                        // image, lowResPath takes the standard URL; without a thumbnail, thumbPath
                        // takes whatever lowResPath holds.
                        photo.lowResPath = low != null ? low.optString("url") : photo.path;
                        photo.thumbPath = thumb != null ? thumb.optString("url") : photo.lowResPath;
                        mHasPhotos = true;
                        publishProgress(photo);
                    }
                    JSONObject pagination = json.optJSONObject("pagination");
                    // No pagination object or no next_url gives null, which ends the loop with
                    // true.
                    url = pagination == null ? null : pagination.optString("next_url", null);
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Photo... photos) {
                IGalleryReceiver r = receiver.get();
                if (r != null) {
                    r.gotPhoto(album, photos[0]);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                IGalleryReceiver r = receiver.get();
                if (r == null) {
                    return;
                }
                // Other failures fall through to the photo checks below. An error before any photo
                // ends like an empty stream.
                if (!success && mTokenRefused) {
                    // The token was refused: sign in again.
                    signout();
                    r.relogin();
                } else if (!mHasPhotos) {
                    r.gotPhoto(null, null);
                } else {
                    r.gotPhoto(album, null);
                    r.finishGotAlbum(album);
                }
            }
        };
        // Runs on the thread pool, so the listing is not queued behind tasks started with
        // execute().
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    @Override
    public void release() {
        // The base release runs first, then any listing is cancelled. A cancelled task makes no
        // further receiver calls through onPostExecute.
        super.release();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }
}
