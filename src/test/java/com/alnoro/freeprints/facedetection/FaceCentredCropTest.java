package com.alnoro.freeprints.facedetection;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.workflow.pages.selectphoto.MediaStoreStandIn;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BorderImageView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face detection as the prints order uses it: the photos picked in the gallery are searched for faces in the
 * background, and the size page crops each to its print size around the face found (the platform detector,
 * whose native part a stand-in replaces: {@link DrawnFaceDetector}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnFaceDetector.class)
public class FaceCentredCropTest {

    @Test
    public void theSizePageCropsAroundTheFaceAndCentresAPhotoWithout() throws Exception {
        // the shop has face detection on (its preference fp_facedetection_on, read at the app's start)
        TestPurpleRainApp.shop.setPreference(Cart.faceDetectionKey, true);
        // two wide photos (2:1) for a 10 × 15 print (3:2): a face left of the middle (x 40 %) in one, none in the other
        photosOnDevice();
        final Set<String> detected = new HashSet<>();
        LocalBroadcastManager.getInstance(Flow.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                detected.add(intent.getStringExtra("item_id"));
            }
        }, new IntentFilter("com.planetart.fpes.face_detection_finished"));

        SelectPhotoActivity picker = pick("party.jpg", "sea.jpg");
        Flow.waitUntil("face detection of both photos", () -> detected.size() == 2);
        Cart.CartItem party = Cart.getInstance().getItems().get(0);
        Cart.CartItem sea = Cart.getInstance().getItems().get(1);
        assertNotNull("a face in party.jpg", party.getTotalFace());
        assertEquals(0.4, party.getTotalFace().x + party.getTotalFace().width / 2, 0.01);
        assertNull("no face in sea.jpg", sea.getTotalFace());

        picker.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        Flow.waitUntil("the size page", () -> shadowOf(picker).peekNextStartedActivity() != null);
        SelectSizeActivity sizes = Flow.next(picker, SelectSizeActivity.class);
        // the print shows the middle band of each photo: around the face, or the photo's own middle
        assertEquals(0.4, cropCentreX(sizes, 0), 0.01);
        assertEquals(0.5, cropCentreX(sizes, 1), 0.01);
    }

    /** The camera folder with party.jpg (a red face, 60 px square, centred at 192,120) and sea.jpg (no face). */
    private static void photosOnDevice() throws Exception {
        shadowOf((android.app.Application) Flow.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn store = MediaStoreStandIn.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        long t = System.currentTimeMillis() - 60000;
        for (String name : new String[] {"party.jpg", "sea.jpg"}) {
            store.addPhoto(dir, name, 480, 240, t += 1000);
            BufferedImage image = new BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(60, 90, 160));
            g.fillRect(0, 0, 480, 240);
            if (name.equals("party.jpg")) {
                g.setColor(new Color(DrawnFaceDetector.FACE));
                g.fillRect(162, 90, 60, 60);
            }
            g.dispose();
            ImageIO.write(image, "jpg", new File(dir, name));
        }
    }

    /** Launcher → home → Begin → the gallery's camera folder → each photo tapped: the picker. */
    private static SelectPhotoActivity pick(String... names) {
        android.app.Activity home = Flow.launch();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the welcome page of a first launch, left
        }
        home.findViewById(R.id.begin_button).performClick();
        SelectPhotoActivity picker = Flow.next(home, SelectPhotoActivity.class);
        SelectPhotoFragmentBase gallery = null;
        for (android.support.v4.app.Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectPhotoFragmentBase && ((SelectPhotoFragmentBase) f).getSource() == Source.Local) {
                gallery = (SelectPhotoFragmentBase) f;
            }
        }
        assertNotNull("the device gallery tab", gallery);
        final SelectPhotoFragmentBase tab = gallery;
        Flow.waitUntil("the camera folder", () -> grid(tab).getChildCount() > 0);
        grid(tab).getChildAt(0).performClick();
        for (String name : names) {
            Flow.waitUntil("the thumbnail of " + name, () -> {
                View cell = cell(tab, name);
                return cell != null && ((BorderImageView) cell.findViewById(R.id.photoThumb)).canSelected();
            });
            cell(tab, name).performClick();
        }
        return picker;
    }

    private static RecyclerView grid(SelectPhotoFragmentBase tab) {
        RecyclerView grid = (RecyclerView) tab.getView().findViewById(R.id.recycleview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    private static View cell(SelectPhotoFragmentBase tab, String name) {
        RecyclerView grid = grid(tab);
        PhotoAlbumRecycleViewAdapter photos = (PhotoAlbumRecycleViewAdapter) grid.getAdapter();
        for (int i = 0; i < grid.getChildCount(); i++) {
            int at = grid.getChildAdapterPosition(grid.getChildAt(i));
            if (at >= 0 && photos.getItem(at) != null && !photos.getItem(at).isDateTile && name.equals(photos.getItem(at).name)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Where the middle of the print falls in the photo of page {@code page}, as a fraction of the photo's width. */
    private static double cropCentreX(SelectSizeActivity sizes, int page) {
        final CustomPhotoView[] shown = {null};
        Flow.waitUntil("the photo of page " + page, () -> {
            List<View> views = views(sizes.findViewById(R.id.select_size_pager), R.id.select_size_box_image);
            for (View v : views) {
                CustomPhotoView photo = (CustomPhotoView) v;
                if (photo.getWidth() > 0 && photo.getDrawable() instanceof BitmapDrawable && pageOf(sizes, photo) == page) {
                    shown[0] = photo;
                }
            }
            return shown[0] != null;
        });
        Matrix toPhoto = new Matrix();
        shown[0].getImageMatrix().invert(toPhoto);
        float[] middle = {shown[0].getWidth() / 2f, shown[0].getHeight() / 2f};
        toPhoto.mapPoints(middle);
        return middle[0] / ((BitmapDrawable) shown[0].getDrawable()).getBitmap().getWidth();
    }

    private static int pageOf(SelectSizeActivity sizes, View photo) {
        View page = photo;
        while (page.getParent() != sizes.findViewById(R.id.select_size_pager)) {
            page = (View) page.getParent();
        }
        return page.getLeft() / sizes.findViewById(R.id.select_size_pager).getWidth();
    }

    private static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }
}
