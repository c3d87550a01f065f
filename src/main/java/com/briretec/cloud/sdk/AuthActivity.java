/*
 * Runs the browser-based authorization flow. createIntent stores the app key, secret, callback URL
 * and listeners in static fields, and onCreate moves them into instance fields and clears the
 * statics. The activity then loads the server's authorize page in a WebView and watches each
 * navigation. A redirect to the callback URL that carries a code query parameter starts a
 * TokenRetrieveTask, and a denial ends the activity with an error. The task's outcome arrives in
 * onMessage or onEvent, which pass it to the token listener and finish the activity, so
 * createIntent must run before each launch.
 */
package com.briretec.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.briretec.cloud.auth.TokenRetrieveTask;
import com.briretec.cloud.callbacks.EventCallback;
import com.briretec.cloud.sdk.callback.OperationCallback;
import com.briretec.cloud.sdk.exception.ApiException2;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthActivity extends Activity implements EventCallback {

    /**
     * Instance copies of the static values, taken once in onCreate; all later code reads these,
     * not the statics.
     */
    private String appKey2;
    private String appSecret2;
    private String callbackUrl2;
    private OperationCallback authCallback2;
    /**
     * Set once the callback redirect with a code is seen, so progress updates from the stopped
     * page no longer touch the bar; onMessage resets it.
     */
    private boolean codeReceived;
    private EventCallback tokenListener2;
    /**
     * Static slots filled by setAuthParams before launch and reset to null by onCreate, so each
     * launch consumes one set of values.
     */
    private static String appKey;
    private static String appSecret;
    private static String callbackUrl;
    private static OperationCallback authCallback;
    private static EventCallback tokenListener;

    /**
     * Creates an intent that will launch the Authentication Activity.
     * @param context
     *            - context for intent
     * @param appKey
     *            - application key
     * @param appSecret
     *            - application secret
     * @param callbackUrl
     *            - callback URL
     * @param tokenListener
     *            - listener to report auth progress/result
     * @param authCallback
     *            - authorization callback
     * @return a valid intent
     */
    public static Intent createIntent(Context context, String appKey, String appSecret, String callbackUrl,
            EventCallback tokenListener, OperationCallback authCallback) {
        // callbackUrl is not checked here; a null one makes onCreate finish at once without
        // loading the page.
        if (appKey == null)
            throw new IllegalArgumentException("'appKey' can't be null");
        if (appSecret == null)
            throw new IllegalArgumentException("'appSecret' can't be null");
        if (tokenListener == null)
            throw new IllegalArgumentException("'authTokenListener' can't be null");
        setAuthParams(appKey, appSecret, callbackUrl, tokenListener, authCallback);

        // The intent carries no extras; the parameters travel only through the static fields just
        // set.
        return new Intent(context, AuthActivity.class);
    }

    /**
     * Wires progress display, error page and redirect interception, then requests the authorize
     * page; it reads the instance fields, so it must run after onCreate copies them.
     */
    private void loadAuthorizationPage() {

        setContentView(ResourceIds.Layouts.activity_authorization);
        final WebView wv = (WebView) findViewById(ResourceIds.Ids.webView);
        final ProgressBar progressBar = (ProgressBar) findViewById(ResourceIds.Ids.progressBar);

        wv.getSettings().setJavaScriptEnabled(true);

        // manage page loading progress
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (!codeReceived) {
                    progressBar.setProgress(progress * 100);

                    // At 100 the page has fully loaded, so the bar is hidden.
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }

                }
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Passing true also clears cached files on disk after every finished page.
                view.clearCache(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // display a message on non-URL error
                String message;
                // Connectivity is checked at the moment of failure to choose between the
                // no-network and generic messages; either way the failed page is replaced by a
                // small inline HTML page.
                if (!NetworkUtils.isNetworkAvailable(AuthActivity.this)) {
                    message = getString(ResourceIds.Strings.error_message_no_network);
                } else {
                    message = getString(ResourceIds.Strings.error_message_generic);
                }
                view.loadData("<HTML><BODY><center><H4>" + message + "</H4></center></BODY></HTML>", "text/html",
                        "utf-8");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation passes through here; returning false lets the WebView go on
                // loading the URL itself.
                Uri uri = Uri.parse(url);
                String error = uri.getQueryParameter("error");
                // error=access_denied in any letter case reports REQUEST_DENIED to the
                // authorization callback, tears down the WebView and closes the activity.
                if (!TextUtils.isEmpty(error) && "access_denied".equalsIgnoreCase(error)) {
                    view.stopLoading();
                    AppLogger.logError("AuthorizationActivity",
                            "Request denied - User denied the app to access the cloud");
                    authCallback2.onError(new ApiException2(ApiException2.ErrorCode.REQUEST_DENIED, "Request Denied"));

                    view.destroy();
                    finish();
                    return false;
                }

                // Every other navigation restarts the progress display from zero.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);

                final String VZAPIC_REQUEST_CODE = "code";
                String authCode = Uri.parse(url).getQueryParameter(VZAPIC_REQUEST_CODE);
                // auth code found, use it to retrieve the tokens and exit
                if (authCode != null && url.contains(callbackUrl2)) {
                    codeReceived = true;
                    view.stopLoading();
                    progressBar.setProgress(1000);
                    retrieveTokens(authCode);
                }
                return false;
            }
        });

        try {
            // The server base plus /cloud/1/oauth2/authorize, asking for a fresh login and a code
            // response; only redirect_uri is URL-encoded before it is appended.
            wv.loadUrl(ResourceIds.serverUrl(this)
                    + "/cloud/1/oauth2/authorize" + "?prompt=login" + "&response_type=code" + "&redirect_uri="
                    + URLEncoder.encode(callbackUrl2, "UTF-8") + "&client_id=" + appKey2 + "&deviceid="
                    + NetworkUtils.getDeviceId(this));

            // Sends the app, OS, device and API details built by buildUserAgent.
            wv.getSettings().setUserAgentString(buildUserAgent());
            AppLogger.logInfo("AuthorizationActivity", "Loading authorization page...");
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

        } catch (UnsupportedEncodingException e1) {
            // Java guarantees UTF-8 support; if encoding fails, the failure is reported to the
            // authorization callback as ERROR_NETWORK.
            AppLogger.logError("AuthorizationActivity", "UnsupportedEncodingException: " + e1);
            authCallback2.onError(new ApiException2(ApiException2.ErrorCode.ERROR_NETWORK, e1));
        }
    }

    /**
     * The activity is passed to the task twice; as an EventCallback it can receive the outcome in
     * onEvent or onMessage.
     */
    private void retrieveTokens(String authCode) {
        AppLogger.logInfo("AuthorizationActivity", "Retrieving tokens");
        TokenRetrieveTask runner = new TokenRetrieveTask(authCode, appKey2, appSecret2, callbackUrl2, this, this);
        runner.execute();
    }

    /**
     * Overwrites all five static slots; passing nulls, as onCreate does, resets them.
     */
    public static void setAuthParams(String appKey, String appSecret, String callbackUrl,
            EventCallback tokenListener, OperationCallback authCallback) {
        AuthActivity.appKey = appKey;
        AuthActivity.appSecret = appSecret;
        AuthActivity.callbackUrl = callbackUrl;
        AuthActivity.tokenListener = tokenListener;
        AuthActivity.authCallback = authCallback;
    }

    /**
     * Builds appName(version;Android;osVersion;deviceId;model;manufacturer) followed by an API
     * suffix holding the app key, the OS name and 1.10. Any part that cannot be read becomes an
     * empty string, for example "Photos(;Android;13;;;)" when the version, device id and Build
     * fields are all missing.
     */
    private String buildUserAgent() {
        String appName = "";
        try {
            ApplicationInfo applicationInfo = getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the label is stored as plain text, not a resource; any
            // failure, such as a null label, is caught and leaves the name empty.
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
        } catch (Exception e) {
            AppLogger.logInfo("AuthorizationActivity", "app name could not be retrieved");
        }

        String appVersion = "";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName != null ? packageInfo.versionName : "";
        } catch (Exception e) {
            AppLogger.logInfo("AuthorizationActivity", "app version could not be retrieved");
        }

        String osName = "Android";
        String osVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        String deviceId = NetworkUtils.getDeviceId(this);
        if (deviceId == null) {
            deviceId = "";
        }
        String deviceName = Build.MODEL != null ? Build.MODEL : "";
        String deviceType = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";

        return appName + "(" + appVersion + ";" + osName + ";" + osVersion + ";" + deviceId + ";" + deviceName + ";"
                + deviceType + ")" + "/VerizonCloudAPI(" + appKey2 + ";" + osName + ";" + "1.10" + ")";
    }

    /**
     * Token retrieval failed: the error goes to the token listener rather than the authorization
     * callback, and the activity closes.
     */
    @Override
    public void onEvent(ApiException2 e) {
        tokenListener2.onEvent(e);
        finish();
    }

    @Override
    public void onMessage(String accessToken, String refreshToken) {
        // The tokens are passed on to the listener unchanged, and the flag is reset before the
        // activity closes.
        codeReceived = false;
        tokenListener2.onMessage(accessToken, refreshToken);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copies the launch parameters, then clears the statics at once, so a later launch without
        // createIntent sees only nulls.
        appKey2 = appKey;
        appSecret2 = appSecret;
        callbackUrl2 = callbackUrl;
        tokenListener2 = tokenListener;
        authCallback2 = authCallback;
        setAuthParams(null, null, null, null, null);

        // Without a key, secret or callback URL there is nothing to authorize, so the activity
        // closes without calling any callback.
        if (appKey2 == null || appSecret2 == null || callbackUrl2 == null) {
            finish();
            return;
        }

        loadAuthorizationPage();

    }
}
