package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.webkit.WebView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.planetart.fpes.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each cloud tab of the picker: sign in, list albums and photos from the cloud stand-in, pick photos. */
@RunWith(RobolectricTestRunner.class)
public class CloudSourcesTest {
    private static CloudLibrary cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudLibrary.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Test
    public void instagramSignInListsPhotosAndPicks() throws Exception {
        InstagramGalleryProvider.API_HOST = cloud.http.baseUrl();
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
}
