package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.webkit.WebView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.tools.GalleryLoginManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import android.content.Intent;

import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.dropbox.core.DbxHost;
import com.dropbox.core.android.AuthActivity;
import com.facebook.FacebookSdk;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.picasa.PicasaGalleryProvider;
import com.planetart.fpes.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each cloud tab of the picker: sign in, list albums and photos from the cloud stand-in, pick photos. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS talks to the stand-in's https
public class CloudSourcesTest {
    private static CloudLibrary cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudLibrary.start();
        AndroidHttps.install();
    }

    @Before
    public void signedOutEverywhere() {
        // The services' host settings point at the stand-in before the picker builds its clients.
        InstagramGalleryProvider.API_HOST = cloud.http.baseUrl();
        GoogleAPIProvider.TOKEN_URL = cloud.http.baseUrl() + "/oauth2/v4/token";
        GoogleAPIProvider.DRIVE_ROOT_URL = cloud.http.baseUrl() + "/";
        PicasaGalleryProvider.ALBUMS_HOST = cloud.http.baseUrl();
        PicasaGalleryProvider.SEARCH_HOST = cloud.http.baseUrl();
        FlickrGalleryProvider.API_HOST = "localhost";
        FlickrGalleryProvider.API_PORT = cloud.http.port();
        // The https services: their clients trust the stand-in's own certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.https.clientSocketFactory());
        String https = "127.0.0.1:" + cloud.https.port();
        FacebookSdk.setFacebookDomain("local@" + https);
        // Dropbox names bare hosts (port 443): the HTTP client setting carries the requests to the stand-in's port.
        DropboxGalleryProvider.DropboxClientFactory.HOST = new DbxHost("localhost", "localhost", "localhost", "localhost");
        DropboxGalleryProvider.DropboxClientFactory.HTTP_CLIENT = new OkHttpClient.Builder()
                .sslSocketFactory(cloud.https.clientSocketFactory(), cloud.https.clientTrustManager())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().port(cloud.https.port()).build()).build()))
                .build();
        for (GalleryLoginManager.GallerySource s : GalleryLoginManager.GallerySource.values()) {
            GalleryLoginManager.getInstance().signoutBySource(s, null);
        }
    }

    @After
    public void leavePicker() {
        Picker.leave();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Test
    public void instagramSignInListsPhotosAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Instagram);
        assertEquals(ViewState.Login, tab.getState());
        CloudLibrary.signInOnWebPage((WebView) tab.getView().findViewById(R.id.web));
        Picker.idle(2000); Thread.sleep(1000); Picker.idle(2000);
        System.out.println("IG state " + tab.getState() + " signed " + InstagramGalleryProvider.getSignStatus() + " n " + Picker.adapter(tab).getItemCount() + " url " + org.robolectric.Shadows.shadowOf((WebView) tab.getView().findViewById(R.id.web)).getLastLoadedUrl());
        Flow.waitUntil("Instagram photos", () -> Picker.positionOf(tab, "Trips/beach.jpg") >= 0);
        System.out.println("IG " + Picker.adapter(tab).getItemCount() + " " + Flow.texts(tab.getView()));
        Picker.tap(tab, Picker.positionOf(tab, "Trips/beach.jpg"));
        System.out.println("IG cart " + Cart.getInstance().getItems().size() + " " + picker.getPhotoDataSource());
    }

    @Test
    public void googlePhotosSignInListsAlbumsAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Picasa);
        assertEquals(ViewState.Login, tab.getState());
        tab.getView().findViewById(R.id.btn_login_google_photo).performClick();
        CloudLibrary.signInWithGoogle(picker);
        Flow.waitUntil("Google Photos albums", () -> Picker.positionOf(tab, "Trips") >= 0);
        System.out.println("GP " + Flow.texts(tab.getView()));
        Picker.tap(tab, Picker.positionOf(tab, "Trips"));
        Flow.waitUntil("photos of Trips", () -> Picker.positionOf(tab, "harbour.jpg") >= 0);
        System.out.println("GP2 " + Flow.texts(tab.getView()));
        Picker.tap(tab, Picker.positionOf(tab, "harbour.jpg"));
        System.out.println("GP cart " + Cart.getInstance().getItems().size() + " " + picker.getPhotoDataSource());
    }

    @Test
    public void googleDriveSignInListsFoldersAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.GoogleDrive);
        CloudLibrary.signInWithGoogle(picker);
        Flow.waitUntil("Drive folders", () -> Picker.positionOf(tab, "Family") >= 0);
        System.out.println("GD " + Flow.texts(tab.getView()));
        Picker.tap(tab, Picker.positionOf(tab, "Family"));
        Flow.waitUntil("photos of Family", () -> Picker.positionOf(tab, "cake.jpg") >= 0);
        System.out.println("GD2 " + Flow.texts(tab.getView()));
        Picker.tap(tab, Picker.positionOf(tab, "cake.jpg"));
        System.out.println("GD cart " + Cart.getInstance().getItems().size() + " " + picker.getPhotoDataSource());
    }

    @Test
    public void facebookSignInListsAlbumsAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Facebook);
        CloudLibrary.signInWithFacebook(picker);
        Flow.waitUntil("Facebook albums", () -> Picker.positionOf(tab, "Family") >= 0);
        System.out.println("FB " + Flow.texts(tab.getView()));
        Picker.tap(tab, Picker.positionOf(tab, "Family"));
        Flow.waitUntil("photos of Family", () -> Picker.positionOf(tab, "cake.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "cake.jpg"));
        System.out.println("FB cart " + Cart.getInstance().getItems().size() + " " + picker.getPhotoDataSource());
    }

    @Test
    public void dropboxSignInListsPhotosAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Dropbox);
        Picker.startedScreen(picker, AuthActivity.class);
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "local-access-token").putExtra("UID", "1");
        Picker.backFromOtherScreen();
        // the files page (the tab's default): folders, then a folder's photos
        Flow.waitUntil("Dropbox folders", () -> Picker.positionOf(Picker.fragment(picker, Source.Dropbox), "Trips") >= 0);
        SelectPhotoFragmentBase files = Picker.fragment(picker, Source.Dropbox);
        System.out.println("DB " + Flow.texts(files.getView()));
        Picker.tap(files, Picker.positionOf(files, "Trips"));
        Flow.waitUntil("photos of Trips", () -> Picker.positionOf(files, "harbour.jpg") >= 0);
        Picker.tap(files, Picker.positionOf(files, "harbour.jpg"));
        System.out.println("DB cart " + Cart.getInstance().getItems().size() + " " + picker.getPhotoDataSource());
    }

    @Test
    public void oneDriveSignInListsFoldersAndPicks() throws Exception {
        File drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onedrive");
        CloudLibrary.photo(new File(drive, "Holidays/lake.jpg"), 1200, 800);
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.OneDrive);
        Flow.waitUntil("OneDrive folders", () -> Picker.positionOf(tab, "Holidays") >= 0);
        System.out.println("OD " + Flow.texts(tab.getView()));
        Picker.tap(tab, Picker.positionOf(tab, "Holidays"));
        Flow.waitUntil("photos of Holidays", () -> Picker.positionOf(tab, "lake.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "lake.jpg"));
        System.out.println("OD cart " + Cart.getInstance().getItems().size() + " " + picker.getPhotoDataSource());
    }

    @Test
    public void flickrSignInListsSetsAndPicks() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.tab(picker, Source.Flickr);
        WebView web = (WebView) tab.getView().findViewById(R.id.web);
        Flow.waitUntil("the Flickr sign-in page", () -> org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl() != null);
        System.out.println("FL url " + org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        CloudLibrary.signInOnWebPage(web);
        Flow.waitUntil("Flickr sets", () -> Picker.positionOf(tab, "Trips") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "Trips"));
        Flow.waitUntil("photos of Trips", () -> Picker.positionOf(tab, "beach.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "beach.jpg"));
        System.out.println("FL cart " + Cart.getInstance().getItems().size() + " " + picker.getPhotoDataSource());
    }
}
