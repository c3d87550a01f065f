/*
 * Exercises the photo picker's cloud tabs end to end under Robolectric, against one local cloud
 * server that answers both plain HTTP and HTTPS. Before each test, every provider's static host,
 * port, URL and HTTP-client setting is pointed at that server, every gallery is signed out, the
 * shop account is logged out and the cart is emptied. Each test opens the picker, selects a
 * source's tab and signs in through that tab's own flow: a web page, Google or Facebook sign-in,
 * Dropbox's auth screen or the shop's sign-in screen. It then waits for albums or photos to
 * appear, taps them, and checks the picker's title count and the cart's items for that source. A
 * few tests change a setting partway through so that requests fail or tokens are refused, and the
 * picker is left after every test.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.GalleryLoginManager;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.picasa.PicasaGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.briretec.cloud.sdk.ResourceIds;
import com.briretec.cloud.sdk.callback.OperationCallback;
import com.briretec.cloud.sdk.exception.ApiException2;
import com.dropbox.core.DbxHost;
import com.dropbox.core.android.AuthActivity;
import com.facebook.FacebookSdk;
import com.planetart.fpes.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each cloud tab of the picker, from home's Begin button: sign in (the services' sign-in screens answer as plain
 * stand-ins), list albums and photos from the cloud stand-in (stubs/cloud-photos, a local folder), pick photos
 * into the cart; sign out from settings; the sign-in and listing errors the tabs handle.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS talks to the stand-in's https
public class CloudSourcesTest {
    /**
     * Shared by all tests: it is started once before the class and stopped once after it. Its http
     * side serves the plain-HTTP services, its https side serves the TLS ones, and its folder
     * supplies the files the shop tests upload.
     */
    private static CloudLibrary cloud;

    /**
     * The server starts before AndroidHttps.install, and both stay in place for the whole class
     * rather than being set up per test.
     */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudLibrary.start();
        AndroidHttps.install();
    }

    @AfterClass
    public static void stopCloud() {
        // Stops the server that startCloud started.
        cloud.stop();
    }

    /**
     * These static settings outlive a single test in the same JVM, so every test reassigns them
     * here. A test that changed one, such as the Facebook domain or the Dropbox client, therefore
     * leaves nothing behind for the next test.
     */
    @Before
    public void servicesOnTheStandInAndSignedOut() {
        // The services' host settings point at the stand-in before the picker builds its clients.
        InstagramGalleryProvider.API_HOST = cloud.http.baseUrl();
        // Google Photos and Drive take tokens from the same path on the plain-HTTP side.
        GoogleAPIProvider.TOKEN_URL = cloud.http.baseUrl() + "/oauth2/v4/token";
        GoogleAPIProvider.DRIVE_ROOT_URL = cloud.http.baseUrl() + "/";
        PicasaGalleryProvider.ALBUMS_HOST = cloud.http.baseUrl();
        PicasaGalleryProvider.SEARCH_HOST = cloud.http.baseUrl();
        // The https services: their clients trust the stand-in's own certificate.
        FlickrGalleryProvider.API_HOST = "localhost";
        // Flickr takes its host and port separately, so only the port comes from the HTTPS side.
        FlickrGalleryProvider.API_PORT = cloud.https.port();
        // This is process-wide: every HttpsURLConnection opened after this line gets the socket
        // factory that trusts the server's certificate, not only Flickr's.
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.https.clientSocketFactory());
        // The carrier cloud's SDK reads its server URL from this static setting.
        ResourceIds.serverUrlSetting = cloud.https.baseUrl(); // the carrier cloud
        // Graph URLs are "https://graph." + domain: the user-info part takes the "graph." and leaves the stand-in.
        FacebookSdk.setFacebookDomain("local@127.0.0.1:" + cloud.https.port());
        // Dropbox names bare hosts (port 443): the HTTP client setting carries its requests to the stand-in's port.
        DropboxGalleryProvider.DropboxClientFactory.HOST = new DbxHost("localhost", "localhost", "localhost", "localhost");
        // The interceptor rewrites only the port of each request URL and keeps its scheme, host
        // and path, so a request for localhost on port 443 leaves on cloud.https.port() instead.
        // The socket factory and trust manager let OkHttp accept the server's certificate.
        DropboxGalleryProvider.DropboxClientFactory.HTTP_CLIENT = new OkHttpClient.Builder()
                .sslSocketFactory(cloud.https.clientSocketFactory(), cloud.https.clientTrustManager())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().port(cloud.https.port()).build()).build()))
                .build();
        // refusedTokenAsksToSignInAgain turns token checks off; this line turns them back on, so
        // every test starts with tokens accepted.
        cloud.http.setTokensValid(true);
        // Signs out of every source the login manager lists, with a null callback, so each tab
        // opens on its sign-in view.
        for (GalleryLoginManager.GallerySource s : GalleryLoginManager.GallerySource.values()) {
            GalleryLoginManager.getInstance().signoutBySource(s, null);
        }
        // Logging out the shop account makes the shop tab open its sign-in screen; signInToShop
        // depends on this.
        Account.logoutByUser();
        Cart.getInstance().clear(); // a new order: nothing picked, no album to return to
    }

    @After
    public void leavePicker() {
        // As an @After method, this also runs after a failed test, so a picker one test opened is
        // never carried into the next.
        Picker.leave();
    }

    @Test
    public void instagramSignInListsPhotosAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Instagram);
        // Setup signed everything out, so the tab must start in Login.
        assertEquals(ViewState.Login, tab.getState());
        CloudLibrary.signInOnWebPage(web(tab));
        // Polls until the adapter reports exactly 3 photos, which is what the server lists for the
        // account.
        Flow.waitUntil("Instagram photos", () -> Picker.adapter(tab).getPhotoCount() == 3);
        Picker.tap(tab, Picker.positionOf(tab, "Trips/beach.jpg"));
        assertPicked(picker, Source.Instagram, 1);
    }

    @Test
    public void googlePhotosSignInListsAlbumsAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Picasa);
        assertEquals(ViewState.Login, tab.getState());
        // The Photos tab needs its login button pressed before Google sign-in starts.
        tab.getView().findViewById(R.id.btn_login_google_photo).performClick();
        CloudLibrary.signInWithGoogle(picker);
        Flow.waitUntil("Google Photos albums", () -> Picker.positionOf(tab, "Trips") >= 0);
        assertTrue(Flow.texts(tab.getView()).containsAll(java.util.Arrays.asList("Family", "Trips")));
        Picker.tap(tab, Picker.positionOf(tab, "Trips"));
        // Once the Trips album is opened, the adapter should hold its 2 photos; two taps then make
        // assertPicked expect the plural title.
        Flow.waitUntil("photos of Trips", () -> Picker.adapter(tab).getPhotoCount() == 2);
        Picker.tap(tab, Picker.positionOf(tab, "harbour.jpg"));
        Picker.tap(tab, Picker.positionOf(tab, "beach.jpg"));
        assertPicked(picker, Source.Picasa, 2);
    }

    @Test
    public void googleDriveSignInListsFoldersAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.GoogleDrive);
        // Unlike the Photos tab, no button is pressed here before the Google sign-in.
        CloudLibrary.signInWithGoogle(picker);
        Flow.waitUntil("Drive folders", () -> Picker.positionOf(tab, "Family") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "Family"));
        Flow.waitUntil("photos of Family", () -> Picker.positionOf(tab, "cake.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "cake.jpg"));
        assertPicked(picker, Source.GoogleDrive, 1);
        // the photo itself (the editor's full view, the upload's address) comes from the stand-in too
        java.net.HttpURLConnection photo = (java.net.HttpURLConnection) new java.net.URL(Cart.getInstance().getItems().get(0).getUri()).openConnection();
        // The picked item's URI must answer 200 over a plain HttpURLConnection, so the address
        // stored in the cart is reachable on the server.
        assertEquals(200, photo.getResponseCode());
        photo.disconnect();
        // Next: the size screen shows it
        picker.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.navigate_next));
        // Next only records the started intent; the test starts the size screen itself from it.
        SelectSizeActivity sizes = Flow.start(Picker.startedScreen(picker, SelectSizeActivity.class));
        // The loading view turning GONE is taken as the sign that the picked photo is shown.
        Flow.waitUntil("the photo on the size screen", () -> sizes.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    @Test
    public void facebookSignInListsAlbumsAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = facebookAlbums(picker);
        // Signing in through the helper must leave the Facebook provider reporting itself signed
        // in.
        assertTrue(FacebookGalleryProvider.getSignStatus());
        Picker.tap(tab, Picker.positionOf(tab, "Family"));
        Flow.waitUntil("photos of Family", () -> Picker.positionOf(tab, "cake.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "cake.jpg"));
        assertPicked(picker, Source.Facebook, 1);
    }

    @Test
    public void facebookAlbumOutOfReachStopsLoading() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = facebookAlbums(picker);
        // the connection drops: the album's photo page never arrives, and the album ends empty
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        FacebookSdk.setFacebookDomain("local@127.0.0.1:" + closed.getLocalPort());
        Picker.tap(tab, Picker.positionOf(tab, "Family"));
        Flow.waitUntil("the album done loading", () -> tab.getView().findViewById(R.id.progressIndicator).getVisibility() != View.VISIBLE);
    }

    /** The Facebook tab, signed in, with its albums listed. */
    private static SelectPhotoFragmentBase facebookAlbums(SelectPhotoActivity picker) throws Exception {
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Facebook);
        // true accepts the Facebook sign-in; cancelledSignInGoesBackToDeviceGallery passes false.
        CloudLibrary.signInWithFacebook(picker, true);
        Flow.waitUntil("Facebook albums", () -> Picker.positionOf(tab, "Family") >= 0);
        return tab;
    }

    /** The Dropbox tab opens Dropbox's sign-in screen; it hands back a token, and the user returns to the picker. */
    private static SelectPhotoActivity pickerSignedInToDropbox() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        Picker.tab(picker, Source.Dropbox);
        // This only checks that the tab started the auth screen; that screen is never run.
        Picker.startedScreen(picker, AuthActivity.class);
        // AuthActivity.result is the static intent the Dropbox SDK reads when the user comes back,
        // and these extras supply the token, secret and user id. backFromOtherScreen then resumes
        // the picker so the tab can read them.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", "local-access-token").putExtra("UID", "1");
        Picker.backFromOtherScreen();
        return picker;
    }

    @Test
    public void dropboxSignInListsFoldersPicksAndUnpicks() throws Exception {
        SelectPhotoActivity picker = pickerSignedInToDropbox();
        // the files page (the tab's default): folders, then a folder's photos
        Flow.waitUntil("Dropbox folders", () -> Picker.positionOf(Picker.fragment(picker, Source.Dropbox), "Trips") >= 0);
        // Looked up again through Picker.fragment, as in the wait above, rather than kept from
        // before the auth screen.
        SelectPhotoFragmentBase files = Picker.fragment(picker, Source.Dropbox);
        Picker.tap(files, Picker.positionOf(files, "Trips"));
        Flow.waitUntil("photos of Trips", () -> Picker.positionOf(files, "harbour.jpg") >= 0);
        Picker.tap(files, Picker.positionOf(files, "harbour.jpg"));
        assertPicked(picker, Source.Dropbox, 1);
        // a Dropbox photo is known by its id: a second tap takes it out of the cart again
        Picker.tap(files, Picker.positionOf(files, "harbour.jpg"));
        // Both the picker's data source and the cart must be back to zero.
        assertEquals(0, picker.getPhotoDataSource().size());
        assertEquals(0, fromSource(Source.Dropbox));
    }

    @Test
    public void dropboxOutOfReachSaysSo() throws Exception {
        // no connection to Dropbox: every request of its client fails
        DropboxGalleryProvider.DropboxClientFactory.HTTP_CLIENT = new OkHttpClient.Builder()
                .addInterceptor(chain -> { throw new java.io.IOException("no connection"); }).build();
        // The failing client was installed before the picker opened, so every Dropbox request made
        // after sign-in throws IOException without touching the network.
        SelectPhotoActivity picker = pickerSignedInToDropbox();
        // Passes only when the latest dialog is showing and one of its texts is the Dropbox error
        // string.
        Flow.waitUntil("the Dropbox warning", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(picker.getString(R.string.TXT_DROP_BOX_ERROR)));
        DropboxGalleryProvider.signout(); // while the token is stored, so the next test starts signed out
    }

    @Test
    public void oneDriveListsFoldersAndPicks() throws Exception {
        // The OneDrive photo is written under the app's files directory, not on the server.
        // photo() creates a 1200 by 800 image at Holidays/lake.jpg, and the tab lists Holidays as
        // a folder.
        File drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onedrive");
        CloudLibrary.photo(new File(drive, "Holidays/lake.jpg"), 1200, 800);
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.OneDrive);
        Flow.waitUntil("OneDrive folders", () -> Picker.positionOf(tab, "Holidays") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "Holidays"));
        Flow.waitUntil("photos of Holidays", () -> Picker.positionOf(tab, "lake.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "lake.jpg"));
        assertPicked(picker, Source.OneDrive, 1);
    }

    @Test
    public void flickrSignInListsSetsAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Flickr);
        // Waits until the WebView has loaded any URL, then checks that the sign-in page came over
        // https.
        Flow.waitUntil("the Flickr sign-in page", () -> shadowOf(web(tab)).getLastLoadedUrl() != null);
        assertTrue("signs in over https", shadowOf(web(tab)).getLastLoadedUrl().startsWith("https://"));
        CloudLibrary.signInOnWebPage(web(tab));
        Flow.waitUntil("Flickr sets", () -> Picker.positionOf(tab, "Trips") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "Trips"));
        Flow.waitUntil("photos of Trips", () -> Picker.positionOf(tab, "beach.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "beach.jpg"));
        assertPicked(picker, Source.Flickr, 1);
    }

    @Test
    public void carrierCloudSignInCompletes() throws Exception {
        // The tab is US-only: its sign-in is opened as the tab opens it (VerizonGalleryProvider.getLoginURL).
        SelectPhotoActivity picker = Picker.open();
        // A one-element array lets the anonymous callback set a flag that the waiting lambda
        // reads. onError leaves it false, so a failed sign-in never satisfies the wait.
        boolean[] signedIn = {false};
        VerizonGalleryProvider.getCloudAPIMagager().authorize(picker, new OperationCallback() {
            @Override
            public void onSuccess() {
                signedIn[0] = true;
            }

            @Override
            public void onError(ApiException2 error) {
            }
        });
        // authorize starts the SDK's own auth screen; the test builds that screen from the started
        // intent and signs in on its WebView.
        Activity page = Flow.start(Picker.startedScreen(picker, com.briretec.cloud.sdk.AuthActivity.class));
        CloudLibrary.signInOnWebPage((WebView) page.findViewById(R.id.webView));
        Flow.waitUntil("signed in to the carrier cloud", () -> signedIn[0]);
        // A successful sign-in must also finish the auth screen.
        assertTrue(page.isFinishing());
        assertTrue(VerizonGalleryProvider.getSignStatus());
    }

    @Test
    public void shopAlbumsSignInListsUploadsAndPicks() throws Exception {
        // The account and its two uploads exist before the picker opens, so the first listing
        // after sign-in already includes them.
        ShopCustomer customer = ShopCustomer.create("Marta");
        customer.upload(new File(cloud.folder, "Trips/beach.jpg"));
        customer.upload(new File(cloud.folder, "Family/cake.jpg"));
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.FreePrints);
        signInToShop(picker, customer);
        Flow.waitUntil("the shop's albums", () -> Picker.positionOf(tab, "All uploads") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "All uploads"));
        Flow.waitUntil("uploaded photos", () -> Picker.adapter(tab).getPhotoCount() == 2);
        // The adapter lists albums first and photos after them, so position getAlbumCount() is the
        // first photo; with a single album that is position 1.
        Picker.tap(tab, Picker.adapter(tab).getAlbumCount());
        assertPicked(picker, Source.FreePrints, 1);
    }

    @Test
    public void signOutFromSettings() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        CloudLibrary.signInOnWebPage(web(Picker.tab(picker, Source.Instagram)));
        assertTrue(InstagramGalleryProvider.getSignStatus());
        // The picker is left first so that settings are reached from the home screen.
        Picker.leave();
        Activity home = Picker.home();
        home.findViewById(R.id.menu_settings_layout).performClick();
        // Gives the settings list time to fill before its switches are read.
        Picker.idle(1000);
        ListView list = (ListView) home.findViewById(R.id.about_list);
        // Each switch is found by its source's settings array; an enabled switch means that source
        // is signed in.
        Button instagram = Settings.signOutSwitch(list, R.array.settings_instagram);
        assertTrue("signed in: its sign-out switch is on", instagram.isEnabled());
        // Setup signed Facebook out and this test never signs it in.
        assertFalse("never signed in: nothing to sign out of", Settings.signOutSwitch(list, R.array.settings_facebook).isEnabled());
        instagram.performClick();
        // A click on the enabled switch must sign Instagram out and disable that switch.
        assertFalse(InstagramGalleryProvider.getSignStatus());
        assertFalse(Settings.signOutSwitch(list, R.array.settings_instagram).isEnabled());
        // back in the picker the tab asks to sign in again
        assertEquals(ViewState.Login, Picker.tab(Picker.open(), Source.Instagram).getState());
    }

    @Test
    public void refusedTokenAsksToSignInAgain() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Instagram);
        CloudLibrary.signInOnWebPage(web(tab));
        Flow.waitUntil("Instagram photos", () -> Picker.adapter(tab).getPhotoCount() == 3);
        Picker.leave();
        // the user withdrew the app's access at the service: the next listing is refused
        cloud.http.setTokensValid(false);
        // A new picker lists again with the stored token. Once the token is refused, the tab
        // returns to Login, clears the sign-in status and shows its WebView again.
        SelectPhotoActivity again = Picker.open();
        SelectPhotoFragmentBase tab2 = Picker.tab(again, Source.Instagram);
        Flow.waitUntil("the sign-in page again", () -> tab2.getState() == ViewState.Login);
        assertFalse(InstagramGalleryProvider.getSignStatus());
        assertEquals(View.VISIBLE, web(tab2).getVisibility());
    }

    @Test
    public void cancelledSignInGoesBackToDeviceGallery() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Picasa);
        tab.getView().findViewById(R.id.btn_login_google_photo).performClick();
        // Cancelling Google sign-in returns the picker to the Local source and leaves Google
        // signed out. Facebook with false, below, must behave the same way.
        CloudLibrary.cancelGoogleSignIn(picker);
        Picker.idle(500);
        assertEquals(Source.Local, picker.getCurrentSource());
        assertFalse(GoogleAPIProvider.getSignStatus());

        Picker.tab(picker, Source.Facebook);
        CloudLibrary.signInWithFacebook(picker, false);
        Picker.idle(500);
        assertEquals(Source.Local, picker.getCurrentSource());
        assertFalse(FacebookGalleryProvider.getSignStatus());
    }

    @Test
    public void shopAccountWithoutUploadsShowsNoAlbums() throws Exception {
        ShopCustomer customer = ShopCustomer.create("Nuria");
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.FreePrints);
        signInToShop(picker, customer);
        // An account with no uploads shows the empty-folder view, no items, and the shop's
        // empty-folder text.
        Flow.waitUntil("the empty-folder view", () -> tab.getView().findViewById(R.id.emptyPhotoView).getVisibility() == View.VISIBLE);
        assertEquals(0, Picker.adapter(tab).getItemCount());
        assertTrue(Flow.texts(tab.getView()).contains(picker.getString(R.string.TXT_EMPTY_FOLDER_FREEPRINTS)));
    }

    private static void signInToShop(SelectPhotoActivity picker, ShopCustomer customer) {
        // signed out: the tab opens the shop's sign-in screen; the user signs in there and comes back
        Intent signIn = Picker.startedScreen(picker, SigninActivity.class);
        // The shop's sign-in screen is built from the intent the tab started.
        SigninActivity screen = Flow.start(signIn);
        ((EditText) screen.findViewById(R.id.edtEmail_login)).setText(customer.email);
        ((EditText) screen.findViewById(R.id.edtPassword_login)).setText(customer.password);
        screen.findViewById(R.id.btnSignIn).performClick();
        // The screen finishes once the sign-in succeeds.
        Flow.waitUntil("signed in", screen::isFinishing);
        // The finished screen's result is not routed back automatically, so receiveResult hands
        // the original intent, the result code and the data to the picker.
        shadowOf(picker).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static WebView web(SelectPhotoFragmentBase tab) {
        // The tab's sign-in WebView, used for the web-page flows and their checks.
        return (WebView) tab.getView().findViewById(R.id.web);
    }

    /** The picker counts the picks in its title, and the cart holds them as photos of that source. */
    private static void assertPicked(SelectPhotoActivity picker, Source source, int count) {
        // The title pluralises on the count: 1 gives "1 Photo", 2 gives "2 Photos", and 0 would
        // give "0 Photos".
        assertEquals(count + (count == 1 ? " Photo" : " Photos"),
                ((TextView) picker.findViewById(R.id.home_subtitle)).getText().toString());
        assertEquals(count, fromSource(source));
    }

    private static int fromSource(Source source) {
        // Counts cart items whose source is the given one by identity, so a cart holding only
        // other sources' photos yields 0.
        int n = 0;
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            if (item.getSource() == source) {
                n++;
            }
        }
        return n;
    }
}
