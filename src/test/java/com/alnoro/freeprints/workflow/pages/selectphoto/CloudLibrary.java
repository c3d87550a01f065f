/*
 * A test fixture that writes three JPEGs into a temporary folder (two under Trips, one under
 * Family) and serves that folder over plain http and over https. It also answers the sign-in
 * screens that the picker tabs start. The Google and Facebook helpers drain the activity's queue
 * of intents started for result, keep the last matching one, and deliver a result built here
 * through Robolectric. The web-page helper fetches the page a WebView loaded and passes the
 * redirect target to the WebView's client. start must come before any helper that needs the
 * servers, and stop shuts both down.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import cloudphotos.CloudPhotosServer;

import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's photos in the cloud: one local folder (albums "Trips" and "Family"), served by the cloud stand-in
 * (stubs/cloud-photos) in each service's dialect.
 */
final class CloudLibrary {
    /**
     * The root of the served photos. Tests read photos from it directly, for example to upload
     * them elsewhere.
     */
    final File folder;
    final CloudPhotosServer http;
    /** The same photos over https, for the services whose clients speak only https. */
    final CloudPhotosServer https;

    private CloudLibrary(File folder, CloudPhotosServer http, CloudPhotosServer https) {
        this.folder = folder;
        this.http = http;
        this.https = https;
    }

    static CloudLibrary start() throws IOException {
        // A new temporary directory each run, so nothing from earlier runs appears in the
        // listings.
        File folder = Files.createTempDirectory("cloud-photos").toFile();
        photo(new File(folder, "Trips/beach.jpg"), 1200, 800);
        photo(new File(folder, "Trips/harbour.jpg"), 1200, 900);
        photo(new File(folder, "Family/cake.jpg"), 1000, 750);
        // Both servers are given the same folder, so http and https list the same three photos.
        return new CloudLibrary(folder, CloudPhotosServer.start(folder, false), CloudPhotosServer.start(folder, true));
    }

    /**
     * Writes a single-colour JPEG of the given size, creating the parent folders first.
     */
    static void photo(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The colour is the low 24 bits of the file name's hash. The same name always gets the
        // same colour, and different names usually differ.
        g.setColor(new Color(file.getName().hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }

    /**
     * The Google sign-in screen (SignInHubActivity, started for result) as a plain stand-in: the user picks an
     * account and the screen answers with it and a server auth code.
     */
    static void signInWithGoogle(android.app.Activity from) throws Exception {
        // Must run after the tab has started the sign-in screen. googleSignInScreen fails the test
        // otherwise.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = googleSignInScreen(from);
        // The account is built by GoogleSignInAccount.zaa from JSON. The expiry is one hour ahead
        // in seconds: current millis divided by 1000, plus 3600.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1001\",\"email\":\"ana@example.com\","
                + "\"displayName\":\"Ana\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\","
                + "\"obfuscatedIdentifier\":\"ana\",\"serverAuthCode\":\"local-auth-code\",\"grantedScopes\":[]}");
        android.content.Intent data = new android.content.Intent();
        // The answer carries the account and a success status as extras. receiveResult delivers it
        // to onActivityResult under the original request code.
        data.putExtra("googleSignInAccount", account);
        data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(from).receiveResult(asked.intent, android.app.Activity.RESULT_OK, data);
    }

    /**
     * The Facebook login screen (FacebookActivity, started for result) as a plain stand-in: the user grants
     * the asked permissions and the screen answers with a token, as the SDK's own result.
     */
    static void signInWithFacebook(android.app.Activity from, boolean grant) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = null;
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        // Drains every queued start for result and keeps the last one aimed at FacebookActivity.
        // Other screens started earlier do not interfere, and all drained entries are gone
        // afterwards.
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(FacebookActivity.class.getName())) {
                asked = r;
            }
        }
        assertNotNull("the Facebook login screen was not opened", asked);
        // The login request the SDK bundled into the intent is reused, so the result answers that
        // same request.
        android.os.Parcelable request = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token expires one hour (3,600,000 ms) from now and lists three granted permissions.
        AccessToken token = new AccessToken("local-access-token", FacebookSdk.getApplicationId(), "local-user",
                java.util.Arrays.asList("user_photos", "email", "public_profile"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new java.util.Date(System.currentTimeMillis() + 3600000L), new java.util.Date(), null);
        // LoginClient$Result is reached by name, and createTokenResult is looked up with the
        // request's runtime class. getDeclaredMethod throws NoSuchMethodException if no declared
        // method takes exactly those parameter types.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        java.lang.reflect.Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        android.content.Intent data = new android.content.Intent();
        data.putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, request, token));
        // When grant is false, the activity receives RESULT_CANCELED with no data, as when the
        // user backs out.
        if (grant) {
            shadowOf(from).receiveResult(asked.intent, android.app.Activity.RESULT_OK, data);
        } else {
            shadowOf(from).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null);
        }
    }

    /** The user leaves the Google sign-in screen without choosing an account. */
    static void cancelGoogleSignIn(android.app.Activity from) {
        // Cancelling sends RESULT_CANCELED with no data to the same request that the sign-in
        // search finds.
        shadowOf(from).receiveResult(googleSignInScreen(from).intent, android.app.Activity.RESULT_CANCELED, null);
    }

    private static org.robolectric.shadows.ShadowActivity.IntentForResult googleSignInScreen(android.app.Activity from) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = null;
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            // Matched by request code rather than by component, unlike the Facebook search. The
            // last match wins.
            if (r.requestCode == GoogleAPIProvider.REQUEST_CODE_SIGN_IN) {
                asked = r;
            }
        }
        assertNotNull("the Google sign-in screen was not opened", asked);
        return asked;
    }

    void stop() {
        http.stop();
        https.stop();
    }

    /**
     * The sign-in page in the tab's web view, as the browser runs it: the page the tab loaded is fetched from
     * the stand-in (which signs the user in at once) and its redirect is handed to the web view's client.
     */
    static void signInOnWebPage(WebView web) throws IOException {
        String url = shadowOf(web).getLastLoadedUrl();
        assertNotNull("the tab opened no sign-in page", url);
        URL page = new URL(url);
        // Only a host other than localhost with an explicit port is rewritten. getPort returns -1
        // for a URL without a port, so such a URL is fetched unchanged.
        if (!"localhost".equals(page.getHost()) && page.getPort() > 0) {
            // a service's own web host on the stand-in's port: the stand-in serves that page too
            page = new URL(page.getProtocol(), "localhost", page.getPort(), page.getFile());
        }
        HttpURLConnection c = (HttpURLConnection) page.openConnection();
        // Redirects are not followed, so the redirect target itself can be read and handed to the
        // WebView's client.
        c.setInstanceFollowRedirects(false);
        // A 3xx status yields its Location header; any other status keeps the loaded URL. For
        // example, 302 / 100 = 3 takes the redirect, while 200 / 100 = 2 keeps the URL.
        String next = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : url;
        c.disconnect();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // If the client does not take over the URL, onPageFinished is called with it instead, as a
        // browser would after loading it.
        if (!client.shouldOverrideUrlLoading(web, next)) {
            client.onPageFinished(web, next);
        }
    }
}
