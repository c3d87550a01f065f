/*
 * Runs the Google sign-in for the gallery tabs and keeps its tokens. getAccessTokenByCode starts
 * the sign-in activity. The activity result goes to handleGoogleSignInResult for a tab, or to
 * handleGoogleSignAccount for the account screen, and both trade the server auth code for tokens
 * through postForm at TOKEN_URL. saveTokens writes the access token, refresh token and expiry time
 * to AppPreferences, the only lasting state. getSignStatus, isTokenValid, refreshToken and the
 * Drive service's per-request header all read it from there. The exchange and the refresh block on
 * the network, so they run off the main thread.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The Google sign-in shared by the Google Photos and Google Drive tabs: it signs in with a server
 * auth code, trades the code for an access and a refresh token at the OAuth token endpoint, keeps
 * them in AppPreferences, and builds the Drive service that uses them.
 */
public class GoogleAPIProvider {
    private static final String TAG = GoogleAPIProvider.class.getSimpleName();

    /** The request code of the sign-in activity; SelectPhotoActivity routes it to the tab. */
    public static final int REQUEST_CODE_SIGN_IN = 291;

    private static final String CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
    private static final String CLIENT_SECRET = "YOUR_GOOGLE_WEB_CLIENT_SECRET";
    /** The OAuth token endpoint. */
    public static String TOKEN_URL = "https://www.googleapis.com/oauth2/v4/token";
    /** The root URL of the Drive API; a local replacement of the service is reached by changing it. */
    public static String DRIVE_ROOT_URL = Drive.DEFAULT_ROOT_URL;

    /**
     * These four preference keys hold all sign-in state; signout removes every one of them, so a
     * new key must be removed there too.
     */
    private static final String KEY_ACCESS_TOKEN = "google_gallery_access_token";
    private static final String KEY_REFRESH_TOKEN = "google_gallery_refresh_token";
    private static final String KEY_EXPIRES_AT = "google_gallery_expires_at";
    private static final String KEY_USER_ID = "google_gallery_user_id";

    /**
     * buildOptions requests both read-only scopes together, so one sign-in serves both the Photos
     * tab and the Drive tab.
     */
    private static final Scope[] SCOPES = {
            new Scope("https://www.googleapis.com/auth/drive.readonly"),
            new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")
    };

    private static GoogleAPIProvider sInstance;

    private GoogleDriveService mDriveService;

    private GoogleAPIProvider() {
    }

    public static synchronized GoogleAPIProvider getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAPIProvider();
        }
        return sInstance;
    }

    /** True while a Google token is kept for the gallery. */
    public static boolean getSignStatus() {
        // Either token is enough, so this can be true while isTokenValid is false: a stored
        // refresh token with an expired access token still counts as signed in.
        return !TextUtils.isEmpty(AppPreferences.instance().getString(KEY_REFRESH_TOKEN, null))
                || !TextUtils.isEmpty(AppPreferences.instance().getString(KEY_ACCESS_TOKEN, null));
    }

    /** Forgets the tokens. */
    public static void signout() {
        AppPreferences.instance().remove(KEY_ACCESS_TOKEN);
        AppPreferences.instance().remove(KEY_REFRESH_TOKEN);
        AppPreferences.instance().remove(KEY_EXPIRES_AT);
        AppPreferences.instance().remove(KEY_USER_ID);
    }

    /** Forgets the tokens and signs the Google account out of the app. */
    public static void signout(FragmentActivity activity) {
        signout();
        // With a null activity only the stored tokens are dropped; the account stays signed in to
        // the Google client.
        if (activity != null) {
            GoogleSignIn.getClient(activity, buildOptions()).signOut();
        }
    }

    private static GoogleSignInOptions buildOptions() {
        // The true passed with the client id forces a server auth code that can be traded for a
        // refresh token as well as an access token.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(SCOPES[0], SCOPES[1])
                .requestServerAuthCode(CLIENT_ID, true)
                .requestEmail()
                .build();
    }

    /** Starts the Google sign-in; the result comes back to handleGoogleSignInResult. */
    public void getAccessTokenByCode(FragmentActivity activity) {
        // A null activity starts nothing, so no result and no loginSuccess or loginFailed call
        // ever follows.
        if (activity == null) {
            return;
        }
        Intent intent = GoogleSignIn.getClient(activity, buildOptions()).getSignInIntent();
        // The result arrives in the activity's onActivityResult under REQUEST_CODE_SIGN_IN and
        // must be passed on to one of the two handle methods.
        activity.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }

    /**
     * The sign-in result of a gallery tab: on success the code is traded for tokens and the tab
     * logs in, else it is told the login failed.
     */
    public void handleGoogleSignInResult(int requestCode, Intent data, final SelectPhotoFragmentBase fragment) {
        if (requestCode != REQUEST_CODE_SIGN_IN) {
            return;
        }
        final GoogleSignInAccount account = accountFrom(data);
        // Without an account or a server auth code there is nothing to trade, so the tab hears
        // loginFailed at once, with no network call.
        if (account == null || TextUtils.isEmpty(account.getServerAuthCode())) {
            if (fragment != null) {
                fragment.loginFailed();
            }
            return;
        }
        // The exchange blocks on HTTP, so it runs in doInBackground; onPostExecute runs on the
        // main thread, where the fragment callbacks can touch views.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return exchangeCode(account);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // With no fragment the tokens are still saved; only the callback is skipped.
                if (fragment == null) {
                    return;
                }
                if (success) {
                    fragment.loginSuccess();
                } else {
                    fragment.loginFailed();
                }
            }
        }.execute();
    }

    /** The sign-in result of the account screen: its code, if it has one, gives the gallery tokens. */
    public void handleGoogleSignAccount(int requestCode, Intent data) {
        if (requestCode != REQUEST_CODE_SIGN_IN) {
            return;
        }
        final GoogleSignInAccount account = accountFrom(data);
        if (account == null) {
            return;
        }
        // The user id is stored even when no code came back, so getUserId can return a value while
        // getSignStatus is false.
        AppPreferences.instance().putString(KEY_USER_ID, account.getId());
        if (!TextUtils.isEmpty(account.getServerAuthCode())) {
            // Runs the exchange on a plain thread and drops its result; if it succeeds, the tokens
            // simply appear in AppPreferences.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    exchangeCode(account);
                }
            }).start();
        }
    }

    private static GoogleSignInAccount accountFrom(Intent data) {
        try {
            // getResult throws ApiException when the sign-in failed; that and any other exception
            // are logged and turned into null.
            return GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (Exception e) {
            Logger2.logError(TAG, "sign-in failed: " + e);
            return null;
        }
    }

    private boolean exchangeCode(GoogleSignInAccount account) {
        // Form body for the authorization_code grant; each value is URL-encoded so that characters
        // such as & or = in the code cannot split fields.
        JSONObject json = postForm(TOKEN_URL, "grant_type=authorization_code"
                + "&code=" + encode(account.getServerAuthCode())
                + "&client_id=" + encode(CLIENT_ID)
                + "&client_secret=" + encode(CLIENT_SECRET)
                + "&redirect_uri=");
        // A reply counts only if it has a non-empty access_token; on failure nothing is written,
        // not even the user id.
        if (json == null || TextUtils.isEmpty(json.optString("access_token"))) {
            return false;
        }
        AppPreferences.instance().putString(KEY_USER_ID, account.getId());
        saveTokens(json);
        return true;
    }

    private static void saveTokens(JSONObject json) {
        AppPreferences.instance().putString(KEY_ACCESS_TOKEN, json.optString("access_token"));
        // optString gives an empty string when refresh_token is absent, and then the stored
        // refresh token is kept, so refreshToken still works after a reply without one.
        String refresh = json.optString("refresh_token");
        if (!TextUtils.isEmpty(refresh)) {
            AppPreferences.instance().putString(KEY_REFRESH_TOKEN, refresh);
        }
        // Expiry is kept as an absolute time in milliseconds: expires_in 3600, which is also the
        // default when missing, gives now plus 3,600,000.
        AppPreferences.instance().putLong(KEY_EXPIRES_AT,
                System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000L);
    }

    public String getUserId() {
        return AppPreferences.instance().getString(KEY_USER_ID, null);
    }

    public String getUserToken() {
        return AppPreferences.instance().getString(KEY_ACCESS_TOKEN, null);
    }

    /** True while the access token has not expired. */
    public boolean isTokenValid() {
        // A missing expiry reads as 0, which is always in the past, so a token without one counts
        // as expired.
        return !TextUtils.isEmpty(getUserToken())
                && System.currentTimeMillis() < AppPreferences.instance().getLong(KEY_EXPIRES_AT, 0);
    }

    /** Gets a new access token with the refresh token. Blocks: call it off the main thread. */
    public boolean refreshToken() {
        // Without a refresh token no request is made and the caller gets false.
        String refresh = AppPreferences.instance().getString(KEY_REFRESH_TOKEN, null);
        if (TextUtils.isEmpty(refresh)) {
            return false;
        }
        JSONObject json = postForm(TOKEN_URL, "grant_type=refresh_token"
                + "&refresh_token=" + encode(refresh)
                + "&client_id=" + encode(CLIENT_ID)
                + "&client_secret=" + encode(CLIENT_SECRET));
        if (json == null || TextUtils.isEmpty(json.optString("access_token"))) {
            return false;
        }
        saveTokens(json);
        return true;
    }

    public GoogleDriveService getGoogleDriveService() {
        if (mDriveService == null) {
            mDriveService = new GoogleDriveService();
        }
        return mDriveService;
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty string; UTF-8 is always supported, so the catch
            // only satisfies the checked exception.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Blocking POST of a form body; returns the parsed JSON reply on HTTP 200, and null on any
     * other status, on an I/O error or on a reply that does not parse.
     */
    private static JSONObject postForm(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting waits at most 15 s and each read at most 20 s, so a stalled server ends
            // in null rather than a hung thread.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger2.logError(TAG, "token request failed: " + conn.getResponseCode());
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Logger2.logError(TAG, "token request failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The Drive v3 service, authorised with the current access token on every request.
     */
    public static class GoogleDriveService {
        public Drive mService;

        GoogleDriveService() {
            // The initializer runs for each request and reads the token from AppPreferences at
            // that moment, so a refreshed token is used without rebuilding the service.
            HttpRequestInitializer initializer = new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization("Bearer " + GoogleAPIProvider.getInstance().getUserToken());
                }
            };
            // DRIVE_ROOT_URL is read only here; because getGoogleDriveService caches the service,
            // a change made after the first call does not reach it.
            mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), initializer)
                    .setRootUrl(DRIVE_ROOT_URL)
                    .setApplicationName(PurpleRainApp.getLastInstance() == null ? "Prints"
                            : PurpleRainApp.getLastInstance().getPackageName())
                    .build();
        }

        /** The Drive session ended: the tokens are dropped, so the tab asks to sign in again. */
        public void signout() {
            GoogleAPIProvider.signout();
        }

        /**
         * Downloads a file's content to path; with a hash, the file's MD5 must match it.
         */
        public boolean downloadFile(String fileId, String hash, String path) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(path);
                mService.files().get(fileId).executeMediaAndDownloadTo(out);
                // Closing before the hash makes sure all bytes are on disk; setting out to null
                // stops the finally block from closing it a second time.
                out.close();
                out = null;
                // An empty hash skips the check; the comparison ignores case, and a mismatch
                // deletes the downloaded file before returning false.
                if (!TextUtils.isEmpty(hash) && !hash.equalsIgnoreCase(HashUtils.getFileHash(path))) {
                    Logger2.logError(TAG, "downloadFile: checksum mismatch for " + fileId);
                    new File(path).delete();
                    return false;
                }
                return true;
            } catch (Exception e) {
                Logger2.logError(TAG, "downloadFile failed: " + e);
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
