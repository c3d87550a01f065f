package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.Manifest;
import android.support.v7.widget.RecyclerView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn media = MediaStoreStandIn.install();
        File camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        media.addPhoto(camera, "beach.jpg", 1200, 800, 1500000000000L);
        media.addPhoto(camera, "dog.jpg", 1200, 800, 1500000100000L);
        media.addPhoto(camera, "cake.jpg", 800, 800, 1500000200000L);
        SelectPhotoActivity spa = Picker.open();
        SelectPhotoFragmentBase tab = Picker.fragment(spa, Source.Local);
        Picker.idle(500);
        System.out.println("STATE " + tab.getState());
        PhotoAlbumRecycleViewAdapter a = Picker.adapter(tab);
        for (int i = 0; i < a.getItemCount(); i++) { Photo p = a.getItem(i); System.out.println("ITEM " + i + " " + p.getClass().getSimpleName() + " " + p.name + " " + p.path + " " + p.dateTitle); }
        RecyclerView g = Picker.grid(tab);
        System.out.println("CHILDREN " + g.getChildCount());
        System.out.println("TEXTS " + Flow.texts(tab.getView()));
        Picker.tap(tab, 0);
        Flow.waitUntil("photos", () -> Picker.positionOf(tab, "dog.jpg") >= 0);
        a = Picker.adapter(tab);
        for (int i = 0; i < a.getItemCount(); i++) { Photo p = a.getItem(i); System.out.println("ITEM " + i + " " + p.getClass().getSimpleName() + " " + p.name + " " + p.path + " " + p.dateTitle+ " " + p.isDateTile); }
        Picker.tap(tab, Picker.positionOf(tab, "dog.jpg"));
        Picker.tap(tab, Picker.positionOf(tab, "beach.jpg"));
        Picker.tap(tab, Picker.positionOf(tab, "cake.jpg"));
        System.out.println("TITLE " + ((android.widget.TextView) spa.findViewById(com.planetart.fpes.R.id.home_subtitle)).getText() + " cart " + Cart.getInstance().getItems().size() + " ds " + spa.getPhotoDataSource()); for (Cart.CartItem ci : Cart.getInstance().getItems()) System.out.println("CI " + ci.getUri());
        Picker.tap(tab, Picker.positionOf(tab, "beach.jpg"));
        System.out.println("TITLE " + ((android.widget.TextView) spa.findViewById(com.planetart.fpes.R.id.home_subtitle)).getText() + " cart " + Cart.getInstance().getItems().size() + " ds " + spa.getPhotoDataSource()); for (Cart.CartItem ci : Cart.getInstance().getItems()) System.out.println("CI " + ci.getUri());
        spa.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.planetart.fpes.R.id.navigate_next));
        System.out.println("READY " + com.alnoro.freeprints.api.RemoteConfig.isReady() + " dlg " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        Picker.idle(1000);
        for (int k = 0; k < 20; k++) { Picker.idle(300); Thread.sleep(200); }
        System.out.println("READY " + com.alnoro.freeprints.api.RemoteConfig.isReady() + " dlg " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " log " + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog(); if (d != null) System.out.println("DLG " + Flow.texts(d.getWindow().getDecorView()));
        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Picker.idle(500);
        for (Cart.CartItem ci : Cart.getInstance().getItems()) System.out.println("CI " + ci.getUri() + " sq " + ci.isSquare() + " q " + ci.getUseQuantityRecord());
        System.out.println("NEXT " + shadowOf(spa).getNextStartedActivity() + " finishing " + spa.isFinishing());
    }
}
