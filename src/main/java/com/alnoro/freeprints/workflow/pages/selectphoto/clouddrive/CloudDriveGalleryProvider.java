/*
 * Supplies photos from Amazon Cloud Drive to the photo picker. It signs the user in through an
 * Amazon authorization manager, gets an access token and the account's endpoint URLs, and lists
 * folders and JPEG or PNG images as Album and Photo objects for an IGalleryReceiver. Sign-in runs
 * from getLoginURL or didLogin through AuthListener and ProfileListener into updateLoginState,
 * which saves the token and endpoints in the "clouddrive_pref" preferences and tells the receiver
 * on the UI thread. Browsing starts at getRootAlbum, whose background task fills in the id of the
 * shared root album; enumPhotos then either replays cached items or starts EnumPhotosTask. The
 * auth manager, client, token, login flag and root album are static, so every instance shares
 * them, and reset clears them along with the saved preferences.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.tls.trust.b_2;
import com.amazon.cloud.metadata.k;
import com.amazon.cloud.metadata.l;
import com.amazon.cloud.metadata.m;
import com.amazon.cloud.metadata.o;
import com.amazon.identity.auth.device.AuthError;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.SharedPrefsWrapper;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery provider whose session state is mostly static, while the album and photo caches,
 * receiver and host belong to each instance.
 */
public class CloudDriveGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = "CloudDriveGalleryProvider";
    /**
     * Read once when the class loads, then appended as application_id to the thumbnail and
     * low-resolution URLs built in EnumPhotosTask.
     */
    private static final String AMAZON_CLOUD_DRIVE_APP_ID =
            RegionConfig.getString(R.string.amazon_clouddrive_app_id);
    /**
     * True only when the last token callback returned a non-empty token; reset sets it back to
     * false.
     */
    private static boolean mIsLoggedIn;
    /**
     * Preference file and keys for the saved session; kLogFlag is what getSignStatus and didLogin
     * read to decide whether a saved sign-in exists.
     */
    private static final String kCloudDrivePrefName = "clouddrive_pref";
    private static final String kCustomerExists = "customerExists";
    private static final String kMetaDataUrl = "url_metadata";
    private static final String kContentUrl = "url_content";
    private static final String kAuthzToken = "authztoken";
    private static final String kLogFlag = "logflag";
    /**
     * Restored from preferences by the public constructor, then replaced with fresh values from
     * updateUrlEndpoint after a successful sign-in.
     */
    private CDEndPoint mEndpoint;


    /**
     * Created empty by getRootAlbum, with its id filled in later by GetRootAlbumTask; it also
     * serves as the fallback parent id for items that have no parents.
     */
    public static Album mRootAlbum;
    /**
     * Keyed by parent album id, with an inner map from photo id to Photo that keeps insertion
     * order; the background task writes it while holding the outer map's lock.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
    /**
     * Folder albums by id; the first album stored under an id is kept and later copies are
     * ignored.
     */
    private HashMap<String, Album> cachedAlbums = new HashMap<String, Album>();

    /**
     * Scopes passed to authorize, to getToken and to the client's credential wrapper.
     */
    private static final String[] APP_SCOPES = {"profile", "clouddrive:read"};
    /**
     * Shared access token; an empty value means signed out, and getLoginURL starts authorization
     * only in that case.
     */
    private static String authzToken = new String();
    public Context mContext;
    public WeakReference<IGalleryReceiver> receiver;
    /**
     * Ids of albums whose listing task has started; enumPhotos replays the caches for these ids,
     * and an id is removed only when its task fails.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList<String>();

    private static final int BACKOFF_MILLI_SECONDS = 500;
    /**
     * Upper bound on requests in updateUrlEndpoint: with 5, a run of flagged errors makes at most
     * five requests.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final Random random = new Random();
    /**
     * Set by the error callback inside updateUrlEndpoint and read right after the request returns,
     * so a retry happens only if the callback has already run by then.
     */
    private boolean mNeedRetry = false;

    /**
     * Held weakly so the provider does not keep the activity alive; it supplies runOnUiThread and
     * the context for the auth manager.
     */
    private WeakReference<SelectPhotoActivity> host;

    /**
     * The Amazon Cloud Drive Client to use to make Metadata service calls.
     */
    private static com.amazon.a.a_2 sAmazonCloudDriveClient;

    /**
     * Chains to the private constructor for the context and receiver, then restores the endpoint
     * and token from preferences, using false and empty strings when nothing is saved.
     */
    public CloudDriveGalleryProvider(SelectPhotoActivity activity, SelectPhotoFragmentBase r) {
        this(r);
        host = new WeakReference<>(activity);

        SharedPrefsWrapper sp = new SharedPrefsWrapper(kCloudDrivePrefName);
        mEndpoint = new CDEndPoint();
        mEndpoint.customerExists = sp.getBoolean(kCustomerExists, false);
        mEndpoint.contentUrl = sp.getString(kContentUrl, "");
        mEndpoint.metadataUrl = sp.getString(kMetaDataUrl, "");

        // Overwrites the static token that all instances share with the saved value.
        authzToken = sp.getString(kAuthzToken, "");
    }

    /**
     * mContext is always null at this point for a new instance, so the application instance always
     * becomes the context here.
     */
    private CloudDriveGalleryProvider(SelectPhotoFragmentBase r) {
        if (mContext == null) {
            mContext = PurpleRainApp.getLastInstance();
        }

        // Held weakly; each callback checks both the reference and its target before notifying.
        receiver = new WeakReference<>(r);
    }

    /**
     * Shared and created lazily in several places: getLoginURL, didLogin, signout and
     * isTokenInvalid.
     */
    public static com.amazon.identity.auth.device.authorization.a.a_2 mAuthManager;

    /**
     * Account endpoint data, saved under the kMetaDataUrl, kContentUrl and kCustomerExists keys.
     */
    class CDEndPoint {
        public boolean customerExists = false;
        public String metadataUrl;
        public String contentUrl;

        public CDEndPoint() {
        }

        /**
         * Reads the fields in order; if a key is missing, the exception is printed and the fields
         * read so far stay. For example, with no "metadataUrl", customerExists is set and both
         * URLs stay null.
         */
        public CDEndPoint(JSONObject json) {
            if (json != null) {
                try {
                    customerExists = json.getBoolean(kCustomerExists);
                    metadataUrl = json.getString("metadataUrl");
                    contentUrl = json.getString("contentUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Receives the result of authorize; on success it goes on to fetch the profile, and on error
     * or cancel it ends the session.
     */
    private class AuthListener implements com.amazon.identity.auth.device.authorization.a.b_2 {
        @Override
        public void onSuccess(Bundle result) {
            if (mAuthManager == null)
                return;
            mAuthManager.getProfile(new ProfileListener());
        }

        @Override
        public void onError(AuthError ae) {
            Logger2.logErrorWithThrowable(TAG, "AuthError during authorization", ae);
			// Clears the session and saved state, then calls loginFailed on the receiver.
			updateLogoutState();
		}

        @Override
        public void onCancel(Bundle cause) {
            Logger2.logError(TAG, "User cancelled authorization");
			updateLogoutState();
		}
    }

    /**
     * Receives the profile request; a profile bundle must be present before the token is
     * requested.
     */
    private class ProfileListener implements com.amazon.identity.auth.device.e.a_2 {
        @Override
        public void onSuccess(Bundle response) {
            final Bundle profile = response.getBundle(com.amazon.identity.auth.device.authorization.a.c_2.a_2.PROFILE.B);
            // A response without a profile bundle counts as a failed sign-in.
            if (null == profile) {
                Logger2.logError(TAG, "Error retrieving profile information.\nPlease log in again");
				updateLogoutState();
				return;
			}
            // The greeting built from the name and email is only written to the debug log.
            String profileResponseStr = String.format("Welcome, %s!\n", profile.getString(com.amazon.identity.auth.device.authorization.a.c_2.c_3.NAME.e))
                            + String.format("Your email is %s\n", profile.getString(com.amazon.identity.auth.device.authorization.a.c_2.c_3.EMAIL.e));
            Logger2.logDebug(TAG, "Profile Response: " + profileResponseStr);
            // The profile is present, so the flow moves on to requesting the token.
            updateLoginState();
        }

        @Override
        public void onError(AuthError ae) {
            Logger2.logErrorWithThrowable(TAG, "ERROR: Request for profile information failed.\nPlease log out, and then try logging in again.", ae);
			updateLogoutState();
		}
    }

    /**
     * Fills in the shared root album in place, so a caller that already holds the object returned
     * by getRootAlbum sees the id once it is set. onPostExecute does nothing with the result.
     */
    private class GetRootAlbumTask extends AsyncTask<Void, Void, Album> {

        @Override
        protected Album doInBackground(Void... voids) {
            try {
                final m request = new m();
                // Select root.
                request.setFilters("isRoot:true");

                List<o> items = sAmazonCloudDriveClient.listNodes(request).getData();
                // With no items, the task returns null and mRootAlbum keeps a null id.
                if (items.isEmpty()) {
                    return null;
                }
                final o node = items.get(0);

                mRootAlbum.id = node.getId();
                // The root has no separate display name, so its id is used as the name.
                mRootAlbum.name = mRootAlbum.id;

                Logger2.logDebug(TAG, "getRootAlbum--->id = " + mRootAlbum.id);
            } catch (Exception e) {
                // Any failure is logged, and the album is still returned with whatever id it had.
                Logger2.logErrorWithThrowable(TAG, "Caught exception while getting root node.", e);
            }

            return mRootAlbum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Album album) {
            super.onPostExecute(album);
        }


    }

    /**
     * Pages through one album's children, caching folders as albums and JPEG or PNG files as
     * photos. It then publishes the album's sub-albums and photos to the receiver and ends with
     * finishGotAlbum, or with gotPhoto(null, null) when there was nothing or the listing failed.
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, Boolean> {

        /**
         * Used for the receiver callbacks and the _hasPhotos flag; enumPhotos passes the same
         * album in params.
         */
        private Album mAlbum;

        public EnumPhotosTask(Album album) {
            mAlbum = album;
        }

        @Override
        protected Boolean doInBackground(Album... params) {
            final Album album = params[0];
            // A null start token requests the first page.
            String nextToken = null;

            Logger2.logDebug(TAG, "enumPhotos--->LoadData");
            try {
                // Repeats until getNextToken returns null; for example, three pages give token A,
                // then token B, then null, and the loop stops.
                do {
                    try {
                        final k request = new k(album.id);

                        // Asks for temporary links, since child.getTempLink becomes the photo's
                        // path.
                        request.setTempLink(true);

                        request.setStartToken(nextToken);

                        final l result = sAmazonCloudDriveClient.listChildren(request);
                        nextToken = result.getNextToken();

                        for (final o child : result.getData()) {
                            // Folders are matched on kind without regard to case.
                            if (child.getKind().equalsIgnoreCase("FOLDER")) {
                                String id = child.getId();
                                Album a = new Album();
                                a.id = id;
                                // Folders have no image of their own, so a placeholder file name
                                // is used for both paths.
                                a.path = "folder.jpg";
                                a.thumbPath = "folder.jpg";
                                a.name = child.getName();
                                a.from = Source.Amazon;
                                // add parentID
                                List<String> parents = child.getParents();
                                // The first parent becomes the parent id; a node with no parents
                                // is placed under the root id.
                                a.parentID = parents.size() > 0 ? parents
                                    .get(0) : mRootAlbum.id;

                                synchronized (cachedAlbums) {
                                    // An album already cached under this id is kept.
                                    if (!cachedAlbums.containsKey(a.id)) {
                                        cachedAlbums.put(a.id, a);
                                    }
                                }

                            } else {
                                final com.amazon.cloud.metadata.ContentItem properties = child.getContentProperties();
                                String contentT = properties.getContentType();
                                // Only image types go on; PNG is dropped when isNoPNG is true, and
                                // any type other than PNG or JPEG is skipped, for example
                                // image/gif.
                                if (contentT.startsWith("image/")) {
                                    if (isNoPNG() && contentT.equalsIgnoreCase("image/png"))
                                        continue;
                                    if (!contentT.equalsIgnoreCase("image/png") && !contentT.equalsIgnoreCase("image/jpeg"))
                                        continue;
                                    properties.getExtension();
                                    String id = child.getId();
                                    Photo p = new Photo();
                                    p.from = Source.Amazon;
                                    p.id = id;
                                    p.name = child.getName();
                                    p.height = properties.getImage().getHeight();
                                    p.width = properties.getImage().getWidth();
                                    p.size = String.valueOf(properties.getSize());
                                    if (child.getCreatedDate() != null) {
                                        try {
                                            // Parses the creation date in the default locale with
                                            // no time zone; if parsing fails, the exception is
                                            // reported and timestamp keeps its default. The MD5 is
                                            // copied only when a creation date is present.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.getDefault());
                                            Date date = sdf.parse(child.getCreatedDate());
                                            if (date != null) {
                                                p.timestamp = date.getTime();
                                            }

                                        } catch (Exception e) {
                                            ErrorReporter.sendExceptionToGA(e);
                                        }
                                        p.checkSum = properties.getMd5();
                                    }

                                    String temp = child.getTempLink();
                                    p.path = temp;

                                    String lowres_temp = "";

                                    // PNG files use the raw temporary link for both thumbnail and
                                    // low-res; other files get the link plus
                                    // "?viewBox=200&application_id=" and the app id, or
                                    // viewBox=720 for low-res.
                                    if (contentT.equalsIgnoreCase("image/png")) {
                                        p.thumbPath = p.path;
                                        lowres_temp = p.path;
                                    } else {
                                        p.thumbPath = String.format(Locale.getDefault(), "%s?viewBox=%d&application_id=%s", temp, 200, AMAZON_CLOUD_DRIVE_APP_ID);
                                        lowres_temp = String.format(Locale.getDefault(), "%s?viewBox=%d&application_id=%s", temp, 720, AMAZON_CLOUD_DRIVE_APP_ID);
                                    }

                                    p.lowResPath = lowres_temp;

                                    // Photos are filed under their first parent, or under the root
                                    // id if they have none, so the cache key can differ from the
                                    // album that was requested.
                                    String albumId = mRootAlbum.id;
                                    // add parentID
                                    List<String> parents = child.getParents();
                                    if (parents.size() > 0) {
                                        albumId = parents.get(0);
                                    } else {
                                        albumId = mRootAlbum.id;
                                    }

                                    // Gets or creates the album's inner map under the lock; a
                                    // photo id seen again replaces the earlier entry but keeps its
                                    // position.
                                    synchronized (cachedPhotos) {
                                        LinkedHashMap<String, Photo> photoList;
                                        if (cachedPhotos.containsKey(albumId)) {
                                            photoList = cachedPhotos.get(albumId);
                                        } else {
                                            photoList = new LinkedHashMap<String, Photo>();
                                            cachedPhotos.put(albumId, photoList);
                                        }

                                        photoList.put(p.id, p);
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        // A failure on any page removes the album from searchingAlbumThread, so
                        // the next enumPhotos call starts a new task instead of replaying a
                        // partial cache.
                        Logger2.logErrorWithThrowable(TAG, "Caught exception listing node contents.", e);
                        searchingAlbumThread.remove(album.id);
                        return false;
                    }

                } while (nextToken != null);


                boolean hasDirectory = false;
                // Send albums back
                synchronized (cachedAlbums) {
                    if (!cachedAlbums.containsKey(album.id)) {
                        cachedAlbums.put(album.id, album);
                    }
                }

                // Publishes every cached album whose parent is this album, including ones cached
                // by earlier listings; publishProgress takes Photo, and each Album is passed as
                // one.
                for (final Album a : cachedAlbums.values()) {
                    if (a.parentID != null && a.parentID.equals(album.id)) {
                        hasDirectory = true;
                        publishProgress((Photo) a);

                    }
                }

                boolean hasFile = false;
                // Photos are published in the order they were inserted, and the album is marked as
                // having photos once the first is sent.
                if (cachedPhotos.containsKey(album.id)) {
                    LinkedHashMap<String, Photo> photos = cachedPhotos.get(album.id);
                    for (final Photo p : photos.values()) {
                        hasFile = true;
                        publishProgress(p);
                        if (!mAlbum._hasPhotos)
                            mAlbum._hasPhotos = true;

                    }
                }
                // False when the folder has neither sub-albums nor photos, which makes
                // onPostExecute report an empty result.
                return hasFile || hasDirectory;
            } catch (Exception e) {
                e.printStackTrace();
                // Same cleanup as a failed page, so the album can be listed again.
                searchingAlbumThread.remove(album.id);
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(final Photo... photos) {
            // Runs on the UI thread and forwards each published item, attached to mAlbum.
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(mAlbum, photos[0]);
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // False sends gotPhoto(null, null); true sends finishGotAlbum(mAlbum).
            if (!result && receiver != null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
            } else {
                if (receiver != null) {
                    if (receiver != null && receiver.get() != null) {
                        receiver
                            .get()
                            .finishGotAlbum(mAlbum);
                    }
                }

            }
            super.onPostExecute(result);
        }
    }

    /**
     * Blocks the calling thread for 600 to 999 ms, since nextInt(400) yields 0 to 399;
     * updateUrlEndpoint calls it from its error callback.
     */
    private void doBackOffAlgorithm() {
        try {
            long w = 600 + random.nextInt(400);
            Logger2.logDebug(TAG, "Sleeping for " + w + " ms before retry");
            Thread.sleep(w);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the shared client lazily under the class lock. The credential wraps the auth manager
     * as it is at that moment together with APP_SCOPES, and the second object gets "FreePrints/"
     * plus the version name, 3 error retries and a 30000 ms read timeout. reset nulls the client,
     * so the next call builds it again.
     */
    public static com.amazon.a.a_2 getAmazonCloudDriveClientInstance() {
        synchronized (CloudDriveGalleryProvider.class) {
            if (sAmazonCloudDriveClient == null) {

                com.amazon.a.b.a_2 cp = new com.amazon.a.b.a_2(new b_2(mAuthManager, APP_SCOPES));
                com.amazon.a.b.b_2 cc = new com.amazon.a.b.b_2("FreePrints/" + HttpHelper.getVersionName());

                cc.setMaxErrorRetry(3);
                int defaultTimeoutMillis = 30000;
                cc.setReadTimeOutMillis(defaultTimeoutMillis);

                sAmazonCloudDriveClient = new com.amazon.a.a_2(cp, cc);
            }
            return sAmazonCloudDriveClient;
        }
    }

    /**
     * Reads the saved flag, not mIsLoggedIn, so it reflects a sign-in saved before the process
     * started.
     */
    public static boolean getSignStatus() {
        SharedPrefsWrapper sp = new SharedPrefsWrapper(kCloudDrivePrefName);
        boolean signFlag = sp.getBoolean(kLogFlag, false);
        return signFlag;

    }

    /**
     * Only HTTP 401 counts as an invalid token. It clears the authorization state and, once that
     * succeeds, resets the session and starts a new sign-in through getLoginURL. It returns true
     * at once, without waiting for the clearing to finish.
     */
    private boolean isTokenInvalid(int code) {
        if (code == 401) {
            Logger2.logError(TAG, "isTokenInvalid--->Token is invalid! Refreshing!");

            if (mAuthManager == null) {
                try {
                    if (mContext == null) {
                        mContext = PurpleRainApp.getLastInstance();
                    }
                    mAuthManager = new com.amazon.identity.auth.device.authorization.a.a_2(mContext, Bundle.EMPTY);
                } catch (IllegalArgumentException iae) {
                    Logger2.logErrorWithThrowable(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", iae);
                }
            }

            mAuthManager.clearAuthorizationState(new com.amazon.identity.auth.device.e.a_2() {
                @Override
                public void onSuccess(final Bundle ignored) {
                    CloudDriveGalleryProvider.reset();
                    getLoginURL();

                }

                @Override
                public void onError(final AuthError ae) {
                    Logger2.logErrorWithThrowable(TAG, "Error clearing authorization state.", ae);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Clears the in-memory session and the saved keys under the class lock; the auth manager and
     * the per-instance caches are not touched.
     */
    public static synchronized void reset() {
        mIsLoggedIn = false;
        authzToken = "";
        mRootAlbum = null;
        SharedPrefsWrapper sp = new SharedPrefsWrapper(kCloudDrivePrefName);
        sp.putString(kMetaDataUrl, "");
        sp.putString(kContentUrl, "");
        sp.putBoolean(kCustomerExists, false);

        sp.putString(kAuthzToken, "");
        sp.putBoolean(kLogFlag, false);

        sAmazonCloudDriveClient = null;
    }

    /*
    * This method signout the AMC account
    */
    public static void signout() {
        // Does nothing unless a sign-in is saved; local state is reset only after the
        // authorization state has been cleared, so on error everything stays as it was.
        if (getSignStatus()) {
            if (mAuthManager == null) {
                try {
                    mAuthManager = new com.amazon.identity.auth.device.authorization.a.a_2(PurpleRainApp.getLastInstance(), Bundle.EMPTY);
                } catch (IllegalArgumentException iae) {
                    Logger2.logErrorWithThrowable(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", iae);
                }
            }

            mAuthManager.clearAuthorizationState(new com.amazon.identity.auth.device.e.a_2() {
                @Override
                public void onSuccess(final Bundle ignored) {
                    CloudDriveGalleryProvider.reset();
                }

                @Override
                public void onError(final AuthError ae) {
                    Logger2.logErrorWithThrowable(TAG, "Error clearing authorization state.", ae);
                }
            });
        }
    }

    /**
     * Calls loginFailed on whatever thread delivered the callback, not through runOnUiThread.
     */
    private void updateLogoutState() {

        reset();

        if (receiver != null && receiver.get() != null) {
            receiver.get().loginFailed();
        }
    }

    /**
     * Requests a token. On success it stores the token, builds the client, fetches and saves the
     * endpoints, and posts loginSuccess to the UI thread, but only when the token is non-empty and
     * both receiver and host are set. The token and flag are saved in every success case, even an
     * empty token.
     */
    private void updateLoginState() {

        mAuthManager.getToken(APP_SCOPES, new com.amazon.identity.auth.device.e.a_2() {
            @Override
            public void onSuccess(Bundle response) {

                authzToken = response.getString(com.amazon.identity.auth.device.authorization.a.c_2.a_2.TOKEN.B);
                mIsLoggedIn = !TextUtils.isEmpty(authzToken);

                SharedPrefsWrapper sp = new SharedPrefsWrapper(kCloudDrivePrefName);
                if (mIsLoggedIn && receiver != null && host != null) {
                    sAmazonCloudDriveClient = getAmazonCloudDriveClientInstance();
                    // This is a blocking network call with retries, made inside the token
                    // callback; a null result leaves the saved endpoint values unchanged.
                    mEndpoint = updateUrlEndpoint();
                    if (mEndpoint != null) {
                        sp.putString(kMetaDataUrl, mEndpoint.metadataUrl);
                        sp.putString(kContentUrl, mEndpoint.contentUrl);
                        sp.putBoolean(kCustomerExists, mEndpoint.customerExists);
                    }
                    if (host != null && host.get() != null) {
                        host.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (receiver != null && receiver.get() != null)
                                    receiver.get().loginSuccess();
                            }
                        });
                    }
                }

                // Written after the branch, so an empty token also clears the saved token and
                // flag.
                sp.putString(kAuthzToken, authzToken);
                sp.putBoolean(kLogFlag, mIsLoggedIn);
            }

            @Override
            public void onError(AuthError ae) {
                // If the token we had was invalid for some reason
                // remove it from storage so we do not get in this state
                // again.
                Logger2.logErrorWithThrowable(TAG, "AuthError during updateLoginState", ae);
                updateLogoutState();
            }
        });
    }

    /**
     * Requests the account endpoint with the token, making up to MAX_ATTEMPTS requests. For
     * example, if the first call reports 500, the callback backs off and sets the flag, attempts
     * becomes 2, and a second successful call is parsed before the loop breaks. A 401 sets no
     * flag, so the response is checked and parsed right away.
     */
    private CDEndPoint updateUrlEndpoint() {

        CDEndPoint result = null;
        if (authzToken == null || authzToken.isEmpty()) {
            Logger2.logError(TAG, "updateUrlEndpoint--->authzToken is error!");
            return result;
        }
        int attempts = 1;
        while (attempts <= MAX_ATTEMPTS) {
            // The error callback decides between a new sign-in (401) and a retry after the
            // back-off delay (any other code).
            JSONObject json = HttpHelper.get_clouddrive(com.amazon.a.b.b_2.MASTER_ENDPOINT + "account/endpoint", authzToken, new IHttpErrorReciever() {
                @Override
                public void OnHttpError(int code, String message) {
                    if (isTokenInvalid(code)) {
                        return;
                    } else {
                        doBackOffAlgorithm();
                        mNeedRetry = true;
                    }
                }
            });

            // The flag is cleared before the next attempt so a later success is not treated as a
            // retry.
            if (mNeedRetry) {
                mNeedRetry = false;
                attempts++;
            } else {
                // A null response with no retry flagged ends the loop and returns null.
                if (json == null)
                    return result;

                try {
                    result = new CDEndPoint(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }


        }

        return result;
    }


    /**
     * Without an auth manager there is nothing to check. Otherwise it asks for a token, saves it
     * with the flag, and reports loginFailed on the UI thread when the token is empty; errors and
     * exceptions go to _loginFailed.
     */
    public void checkLoginStatus() {
        if (mAuthManager == null) {
            return;
        }

        try {
            mAuthManager.getToken(APP_SCOPES, new com.amazon.identity.auth.device.e.a_2() {
                @Override
                public void onSuccess(Bundle response) {
                    try {
                        authzToken = response.getString(com.amazon.identity.auth.device.authorization.a.c_2.a_2.TOKEN.B);
                        mIsLoggedIn = !TextUtils.isEmpty(authzToken);

                        SharedPreferences p = PurpleRainApp
                            .getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = p.edit();
                        ed.putString(kAuthzToken, authzToken);
                        ed.putBoolean(kLogFlag, mIsLoggedIn);
                        // commit writes synchronously, so the saved flag is current before the
                        // receiver is told.
                        ed.commit();

                        if (!mIsLoggedIn) {
                            if (host != null && host.get() != null) {
                                host.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (receiver != null && receiver.get() != null)
                                            receiver.get().loginFailed();
                                    }
                                });
                            }
                        }

                    } catch (Exception e) {
                        _loginFailed(null);
                    }


                }

                @Override
                public void onError(AuthError ae) {
                    // If the token we had was invalid for some reason
                    // remove it from storage so we do not get in this state
                    // again.
                    _loginFailed(ae);
                }
            });
        } catch (Exception e) {
            _loginFailed(null);
        }


    }

    /**
     * Logs the error if one is given, then resets; updateLogoutState has already called
     * loginFailed directly, and because reset leaves mIsLoggedIn false, a second loginFailed is
     * posted to the UI thread when the host is still there.
     */
    private void _loginFailed(AuthError err) {
        if (err != null) {
            Logger2.logErrorWithThrowable(TAG, "AuthError during updateLoginState", err);
        }

        updateLogoutState();

        if (!mIsLoggedIn) {
            if (host != null && host.get() != null) {
                host.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receiver != null && receiver.get() != null)
                            receiver.get().loginFailed();
                    }
                });
            }
        }
    }

    @Override
    public boolean didLogin() {
        SharedPreferences p = PurpleRainApp
            .getLastInstance().getSharedPreferences(kCloudDrivePrefName, Context.MODE_PRIVATE);
        boolean signFlag = p.getBoolean(kLogFlag, false);
        if (signFlag) {
            if (mIsLoggedIn) {
                return true;
            }

            if (host != null && host.get() != null) {
                mAuthManager = new com.amazon.identity.auth.device.authorization.a.a_2(host.get(), Bundle.EMPTY);
            }

            updateLoginState();
        }

        return false;
    }

    @Override
    public String getLoginURL() {

        String strUrl = null;

        if (TextUtils.isEmpty(authzToken)) {

            try {
                if (host != null && host.get() != null) {
                    // Each call without a token builds a new manager from the host activity,
                    // replacing the shared one.
                    mAuthManager = new com.amazon.identity.auth.device.authorization.a.a_2(host.get(), Bundle.EMPTY);
                }
            } catch (IllegalArgumentException iae) {
                Logger2.logErrorWithThrowable(TAG, "Unable to Use Amazon Authorization Manager. APIKey is incorrect or does not exist.", iae);
            }

            if (mAuthManager != null)
                mAuthManager.authorize(APP_SCOPES, Bundle.EMPTY, new AuthListener());
        }
        return strUrl;
    }

    /**
     * Looks up the parent among the cached albums, so a parent not cached yet gives null; an album
     * with no parent id gets the root album.
     */
    public Album getParentAlbum(Album album) {
        if (cachedAlbums != null && album.parentID != null) {
            return cachedAlbums.get(album.parentID);
        }

        return getRootAlbum();
    }

    @Override
    public Album getRootAlbum() {
        if (mRootAlbum != null) {
            Logger2.logDebug(TAG, "getRootAlbum--->already exist. id = " + mRootAlbum.id);
            return mRootAlbum;
        } else {
            mRootAlbum = new Album();
            mRootAlbum.from = Source.Amazon;
            new GetRootAlbumTask().execute();
        }

        return mRootAlbum;
    }


    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }


    @Override
    public boolean enumPhotos(Album album, boolean initView) {
        if (receiver == null) {
            Logger2.logError(TAG, "enumPhotos--->album == null!");
            return false;
        }

        if (album == null) {
            Logger2.logError(TAG, "enumPhotos--->album == null!");
            return false;
        }

        Logger2.logDebug(TAG, "enumPhotos");

        boolean needReload = true;

        for (String threadId : searchingAlbumThread) {
            // Ids are compared without regard to case; a match means a task for this album has
            // already started.
            if (threadId != null && threadId.compareToIgnoreCase(album.id) == 0) {
                needReload = false;
                break;
            } else if (threadId == null && album.id == null) {
                return true;
            }
        }

        // Serve from the cache only when not initializing and a search for this album was already started
        if (!initView && !needReload) {
            // handledPhotos records that a cached sub-album was sent, and handledAlbum that a
            // cached photo was sent.
            boolean handledAlbum = false;
            boolean handledPhotos = false;
            if (cachedAlbums != null) {
                synchronized (cachedAlbums) {
                    for (String aId : cachedAlbums.keySet()) {
                        Album b = cachedAlbums.get(aId);
                        if (b != null && b.parentID != null
                            && b.parentID.compareToIgnoreCase(album.id) == 0) {
                            if (receiver != null && receiver.get() != null) {
                                receiver.get().gotPhoto(album, b);
                                if (!handledPhotos)
                                    handledPhotos = true;
                            }
                        }
                    }
                }
            }

            // show photos of the album
            if (cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
                // Photos are replayed under the map's lock, each one attached to the requested
                // album.
                synchronized (cachedPhotos) {
                    for (String aId : cachedPhotos.get(album.id).keySet()) {
                        if (receiver != null && receiver.get() != null) {
                            Photo p = cachedPhotos.get(album.id).get(aId);
                            receiver.get().gotPhoto(album, p);
                        }
                        if (!handledAlbum)
                            handledAlbum = true;
                    }
                }

                // Inside this branch both flags are false only when the inner map is empty and no
                // sub-album matched; that case gets the same empty signal as a failed listing.
                if (!handledAlbum && !handledPhotos) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null, null);
                        receiver.get().finishGotAlbum(null);
                    }
                } else {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(album, null);
                        receiver.get().finishGotAlbum(album);
                    }
                }

                return true;
            } else if (!handledPhotos) {
                // No photos cached and no sub-albums: the receiver is told the result is empty,
                // and false is returned even if the receiver is gone.
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                    receiver.get().finishGotAlbum(null);
                    return false;
                }
            } else {
                // Sub-albums were sent but no photos are cached, so the album is finished with a
                // null photo marker.
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(album, null);
                    receiver.get().finishGotAlbum(album);
                }
                return true;
            }

        } else {
            // The album is marked before the task starts, so a repeat call with initView false
            // replays the caches instead of starting a second task.
            searchingAlbumThread.add(album.id);

            // The receiver gets finishGotAlbum(null) right away; the items follow later from the
            // task.
            if (receiver != null && receiver.get() != null)
                receiver.get().finishGotAlbum(null);
            new EnumPhotosTask(album).execute(album);
        }

        return false;
    }

    @Override
    public void pageFinished(String url) {

    }

    @Override
    public void release() {
        super.release();

        this.mRootAlbum = null;
        this.receiver = null;
        host = null;
    }

}
