/*
 * Lists a Flickr account's photo sets and their photos for the photo picker, and runs the OAuth
 * 1.0a sign-in that grants that access. Sign-in takes two calls in order: getLoginURL fetches a
 * request token, stores its secret in AppPreferences and loads the authorisation page in webView,
 * then getInfoAfterOAuth trades the redirected token and verifier for an access token and stores
 * it with the user. getOAuthToken rebuilds the credentials from those stored keys, and enumAlbums
 * and enumPhotos set them on flickrj's RequestContext before calling. Each network call runs in an
 * AsyncTask, and results reach the weakly held receiver on the UI thread one by one, followed by
 * an end signal.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.flickr;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The Flickr tab: the user's photo sets as albums. Sign-in is Flickr's OAuth 1.0a in the tab's
 * web view; the authorisation page redirects to CALLBACK_URL, whose query the tab passes to
 * getInfoAfterOAuth.
 */
public class FlickrGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = FlickrGalleryProvider.class.getSimpleName();

    /**
     * Key and secret of the app's Flickr API registration; every Flickr client made by getFlickr
     * signs its requests with this pair.
     */
    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    private static final String API_SECRET = "YOUR_FLICKR_API_SECRET";
    /**
     * Sent with the request-token call as the redirect target; the authorisation page sends the
     * browser here with oauth_token and oauth_verifier in the query.
     */
    public static final String CALLBACK_URL = "printsflickr://callback";
    /** Where the API and the OAuth endpoints are served (flickrj calls them over https). */
    public static String API_HOST = Flickr.DEFAULT_API_HOST;
    /**
     * Port for the REST transport built in getFlickr; 443 is the standard https port, matching
     * API_HOST being reached over https.
     */
    public static int API_PORT = 443;

    /**
     * Preference keys for the access token, its secret and the user; getSignStatus looks at the
     * token alone.
     */
    private static final String KEY_TOKEN = "flickr_oauth_token";
    private static final String KEY_SECRET = "flickr_oauth_secret";
    private static final String KEY_USER_ID = "flickr_user_id";
    private static final String KEY_USER_NAME = "flickr_user_name";
    /**
     * Holds the request token's secret from getLoginURL until getInfoAfterOAuth succeeds and
     * removes it; the access-token call needs it to sign the exchange.
     */
    private static final String KEY_REQUEST_SECRET = "flickr_request_secret";
    /**
     * Photos asked for per page in enumPhotos, and also the size below which a returned page
     * counts as the last one.
     */
    private static final int PAGE_SIZE = 500;

    /** The tab's web view, where the authorisation page is shown. */
    public WebView webView;

    /**
     * Weak so running tasks do not keep the fragment alive; every callback reads get() and drops
     * its result when the receiver is gone.
     */
    private final WeakReference<IGalleryReceiver> receiver;
    /**
     * Fixed parent album for the tab, built once in the constructor and returned as is by
     * getRootAlbum.
     */
    private final Album mRootAlbum = new Album();

    public FlickrGalleryProvider(SelectPhotoFragmentBase fragment) {
        receiver = new WeakReference<IGalleryReceiver>(fragment);
        mRootAlbum.id = "root";
        mRootAlbum.name = "Flickr";
        mRootAlbum.from = Source.Flickr;
    }

    /**
     * A new client per call, pointed at API_HOST and API_PORT; if building that REST transport
     * throws, the client falls back to flickrj's own default transport.
     */
    private static Flickr getFlickr() {
        try {
            return new Flickr(API_KEY, API_SECRET, new REST(API_HOST, API_PORT));
        } catch (Exception e) {
            return new Flickr(API_KEY, API_SECRET);
        }
    }

    public static boolean getSignStatus() {
        // Signed in means a non-empty stored access token; the secret and user keys are not
        // checked.
        return !TextUtils.isEmpty(AppPreferences.instance().getString(KEY_TOKEN, null));
    }

    public static void signout() {
        // Removes the access token, its secret and the user; KEY_REQUEST_SECRET is not touched
        // here.
        AppPreferences.instance().remove(KEY_TOKEN);
        AppPreferences.instance().remove(KEY_SECRET);
        AppPreferences.instance().remove(KEY_USER_ID);
        AppPreferences.instance().remove(KEY_USER_NAME);
    }

    /** The signed-in user's access token, or null when signed out. */
    public static OAuth getOAuthToken() {
        if (!getSignStatus()) {
            return null;
        }
        // Rebuilds the credentials from preferences on each call; the user id set here is what
        // enumAlbums lists sets for, and it is null when sign-in returned no user.
        OAuth oauth = new OAuth();
        oauth.setToken(new OAuthToken(AppPreferences.instance().getString(KEY_TOKEN, null),
                AppPreferences.instance().getString(KEY_SECRET, null)));
        User user = new User();
        user.setId(AppPreferences.instance().getString(KEY_USER_ID, null));
        user.setUsername(AppPreferences.instance().getString(KEY_USER_NAME, null));
        oauth.setUser(user);
        return oauth;
    }

    @Override
    public boolean didLogin() {
        return getSignStatus();
    }

    @Override
    public Album getRootAlbum() {
        return mRootAlbum;
    }

    /**
     * Gets a request token and opens the authorisation page in the web view. The page is loaded
     * when the token arrives, so this returns null.
     */
    @Override
    public String getLoginURL() {
        // The token request is network work, so it runs in doInBackground; onPostExecute then acts
        // on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    Flickr flickr = getFlickr();
                    OAuthToken token = flickr.getOAuthInterface().getRequestToken(CALLBACK_URL);
                    // Stored rather than kept in a field, so getInfoAfterOAuth can read it when
                    // the callback arrives later.
                    AppPreferences.instance().putString(KEY_REQUEST_SECRET, token.getOauthTokenSecret());
                    // Permission.READ makes the authorisation page ask for read access only.
                    return flickr.getOAuthInterface().buildAuthenticationUrl(Permission.READ, token).toString();
                } catch (Exception e) {
                    Logger2.logError(TAG, "request token failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {
                // A null url means the token request failed; that case, and a missing webView,
                // both end in loginFailed.
                if (url != null && webView != null) {
                    webView.loadUrl(url);
                } else if (receiver.get() != null) {
                    receiver.get().loginFailed();
                }
            }
        }.execute();
        // The URL is only known once the background call returns, so the caller gets null and the
        // page is loaded by onPostExecute.
        return null;
    }

    /** Trades the verifier in the callback's query for the access token. */
    public void getInfoAfterOAuth(String query) {
        String token = null;
        String verifier = null;
        // Splits the query on '&' and each pair at its first '='; pairs without '=' are skipped,
        // values are taken without URL decoding, and a repeated key keeps its last value. For
        // example "oauth_token=abc&oauth_verifier=xyz" gives token "abc" and verifier "xyz". The
        // query must not be null.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if ("oauth_token".equals(key)) {
                token = value;
            } else if ("oauth_verifier".equals(key)) {
                verifier = value;
            }
        }
        // Final copies so the anonymous task can read them.
        final String requestToken = token;
        final String oauthVerifier = verifier;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Without both values no network call is made and the result is loginFailed.
                if (requestToken == null || oauthVerifier == null) {
                    return false;
                }
                try {
                    OAuth oauth = getFlickr().getOAuthInterface().getAccessToken(requestToken,
                            AppPreferences.instance().getString(KEY_REQUEST_SECRET, ""), oauthVerifier);
                    AppPreferences.instance().putString(KEY_TOKEN, oauth.getToken().getOauthToken());
                    AppPreferences.instance().putString(KEY_SECRET, oauth.getToken().getOauthTokenSecret());
                    // User id and name are stored only when the access-token reply carries a user.
                    if (oauth.getUser() != null) {
                        AppPreferences.instance().putString(KEY_USER_ID, oauth.getUser().getId());
                        AppPreferences.instance().putString(KEY_USER_NAME, oauth.getUser().getUsername());
                    }
                    // The request secret is removed only on success, so a failed exchange leaves
                    // it in place.
                    AppPreferences.instance().remove(KEY_REQUEST_SECRET);
                    return true;
                } catch (Exception e) {
                    Logger2.logError(TAG, "access token failed: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                IGalleryReceiver r = receiver.get();
                if (r == null) {
                    return;
                }
                if (success) {
                    r.loginSuccess();
                } else {
                    r.loginFailed();
                }
            }
        }.execute();
    }

    /** Lists the photo sets; the end of the list is a null album. */
    @Override
    public boolean enumAlbums() {
        // Album is the progress type, so each set reaches the receiver through publishProgress as
        // soon as it is built.
        new AsyncTask<Void, Album, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    OAuth oauth = getOAuthToken();
                    // The credentials go on flickrj's request context before the list call so the
                    // request is signed as the user; signed out, oauth is null, the call throws
                    // and the catch reports failure.
                    RequestContext.getRequestContext().setOAuth(oauth);
                    Photosets sets = getFlickr().getPhotosetsInterface().getList(oauth.getUser().getId());
                    for (Photoset set : sets.getPhotosets()) {
                        Album album = new Album();
                        album.id = set.getId();
                        album.name = set.getTitle();
                        album.count = set.getPhotoCount();
                        album.from = Source.Flickr;
                        // A set's cover image url serves as both path and thumbnail; a set without
                        // a primary photo keeps the Album defaults.
                        if (set.getPrimaryPhoto() != null) {
                            album.path = set.getPrimaryPhoto().getSmallUrl();
                            album.thumbPath = album.path;
                        }
                        publishProgress(album);
                    }
                    return true;
                } catch (Exception e) {
                    Logger2.logError(TAG, "album list failed: " + e);
                    return false;
                }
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
                // processError comes first on failure; then the null album and
                // finishGotAlbum(null) are sent in both cases, so the receiver always sees the
                // list end.
                if (!success) {
                    r.processError();
                }
                r.gotAlbum(null);
                r.finishGotAlbum(null);
            }
        }.execute();
        return true;
    }

    /** Lists the photos of one set, page by page. */
    @Override
    public boolean enumPhotos(final Album album, boolean append) {
        // No album, no task: false tells the caller nothing was started.
        if (album == null) {
            return false;
        }
        new AsyncTask<Void, Photo, Boolean>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // write visible there.
            private boolean mHasPhotos = false;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    RequestContext.getRequestContext().setOAuth(getOAuthToken());
                    // Extra fields returned with each photo: thumbnail and medium urls, date taken
                    // and original dimensions, so no call per photo is needed.
                    Set<String> extras = new HashSet<String>(Arrays.asList("url_sq", "url_m", "url_z", "date_taken", "o_dims"));
                    int page = 1;
                    int fetched = 0;
                    while (true) {
                        // PRIVACY_LEVEL_NO_FILTER returns photos of every privacy level; pages are
                        // numbered from 1.
                        Photoset set = getFlickr().getPhotosetsInterface().getPhotos(album.id, extras,
                                Flickr.PRIVACY_LEVEL_NO_FILTER, PAGE_SIZE, page);
                        // An empty or missing page ends the loop even before the total is reached.
                        if (set == null || set.getPhotoList() == null || set.getPhotoList().isEmpty()) {
                            break;
                        }
                        for (com.googlecode.flickrjandroid.photos.Photo p : set.getPhotoList()) {
                            Photo photo = new Photo();
                            photo.from = Source.Flickr;
                            photo.id = p.getId();
                            photo.name = p.getTitle();
                            // An id-based key with a scheme prefix, not a fetchable url; thumbPath
                            // and lowResPath hold the image urls.
                            photo.path = "filckr://" + p.getId();
                            photo.thumbPath = p.getSmallSquareUrl();
                            photo.lowResPath = p.getMediumUrl();
                            // Original size comes from the o_dims extra; timestamp stays at the
                            // Photo default when no date taken was returned.
                            photo.width = p.getOriginalWidth();
                            photo.height = p.getOriginalHeight();
                            if (p.getDateTaken() != null) {
                                photo.timestamp = p.getDateTaken().getTime();
                            }
                            mHasPhotos = true;
                            publishProgress(photo);
                        }
                        fetched += set.getPhotoList().size();
                        // Stops at the reported total or on a short page. With a total of 1200:
                        // pages 1 and 2 give 500 each (fetched 1000), page 3 gives 200, fetched
                        // 1200 reaches the total and the loop ends.
                        if (fetched >= set.getPhotoList().getTotal() || set.getPhotoList().size() < PAGE_SIZE) {
                            break;
                        }
                        page++;
                    }
                    return true;
                } catch (Exception e) {
                    Logger2.logError(TAG, "photo list failed: " + e);
                    return false;
                }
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
                // The end signal depends only on mHasPhotos: no photo gives gotPhoto(null, null),
                // otherwise gotPhoto(album, null) then finishGotAlbum(album); success is not
                // consulted.
                if (!mHasPhotos) {
                    r.gotPhoto(null, null);
                } else {
                    r.gotPhoto(album, null);
                    r.finishGotAlbum(album);
                }
            }
        }.execute();
        // True means the task was started, not that photos were found.
        return true;
    }
}
