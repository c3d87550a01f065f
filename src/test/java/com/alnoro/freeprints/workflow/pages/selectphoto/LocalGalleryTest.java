/*
 * Robolectric tests that drive the photo picker's device-gallery tab against the MediaStoreStandIn
 * provider, from seeded camera photos through selection to the next screen. Each test writes
 * photos into a fresh camera folder and opens the picker through the Picker helpers. Because
 * loading is asynchronous, it polls with Flow.waitUntil before tapping albums and photos. It then
 * checks the shared Cart singleton, the title, toasts, dialogs, permission prompts and the next
 * started activity. Cart is a process-wide singleton and the picker outlives a test unless closed,
 * so the order is always: clear the cart and install the store before opening, then call
 * Picker.leave after each test.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.planetart.fpes.R;
import com.viewpagerindicator.FPTabPageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device gallery tab of the picker, from home's Begin button, and on to sizes. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {
    /**
     * Recreated for every test by install, so each test starts with an empty image table; addPhoto
     * both writes the JPEG file and inserts its row.
     */
    private MediaStoreStandIn media;
    private File camera;

    @Before
    public void cameraRoll() throws Exception {
        Cart.getInstance().clear(); // a new order: nothing picked, no album to return to
        // Installed before any picker opens, so the picker's first gallery query already reaches
        // this store.
        media = MediaStoreStandIn.install();
        // The nanoTime suffix makes the folder, and so the album label that positionOf looks for,
        // unique to this test, for example "Camera812345678".
        camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera" + System.nanoTime());
    }

    @After
    public void leavePicker() {
        // Without this, the next test's Picker.open could reuse this test's picker and its state.
        Picker.leave();
    }

    private static void storageAllowed() {
        // Tests that skip this call start without storage permission, which is what makes the
        // picker ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void pickSeveralUnselectOneAndGoOnToSizes() throws Exception {
        storageAllowed();
        // Taken times are 100 seconds apart, so the three photos have a fixed newest-to-oldest
        // order: park, dog, beach.
        media.addPhoto(camera, "beach.jpg", 1200, 800, 1500000000000L);
        media.addPhoto(camera, "dog.jpg", 1200, 900, 1500000100000L);
        media.addPhoto(camera, "park.jpg", 900, 1200, 1500000200000L);
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.fragment(picker, Source.Local);
        // the albums of the device: the camera folder with its 3 photos
        Flow.waitUntil("the camera album", () -> Picker.positionOf(tab, camera.getName()) >= 0);
        // The "3" is the album's photo count, shown beside the camera album.
        assertTrue(Flow.texts(tab.getView()).contains("3"));
        Picker.tap(tab, Picker.positionOf(tab, camera.getName()));
        // Tapping an album loads its photos in the background, so the grid is polled until all
        // three are listed.
        Flow.waitUntil("the camera photos", () -> Picker.adapter(tab).getPhotoCount() == 3);
        Picker.tap(tab, Picker.positionOf(tab, "beach.jpg"));
        Picker.tap(tab, Picker.positionOf(tab, "dog.jpg"));
        Picker.tap(tab, Picker.positionOf(tab, "park.jpg"));
        // The title tracks the cart count and switches between "Photo" and "Photos".
        assertEquals("3 Photos", title(picker));
        assertEquals(3, Cart.getInstance().getItems().size());
        // a second tap unselects
        Picker.tap(tab, Picker.positionOf(tab, "dog.jpg"));
        assertEquals("2 Photos", title(picker));
        assertEquals(uris("beach.jpg", "park.jpg"), cartUris());
        // Next: on to the sizes of the picked photos
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        // Going on to sizes waits on background work, so each check first runs the looper for 300
        // ms; peek leaves the intent queued for the line below.
        Flow.waitUntil("the size screen", () -> {
            Picker.idle(300);
            return shadowOf(picker).peekNextStartedActivity() != null;
        });
        // Unlike peek, this removes the intent from the started-activity queue.
        Intent sizes = shadowOf(picker).getNextStartedActivity();
        assertEquals(SelectSizeActivity.class.getName(), sizes.getComponent().getClassName());
        SelectSizeActivity sizeScreen = Flow.start(sizes);
        // Lets the size screen load its first photo before its text is read.
        Picker.idle(500);
        // the size screen takes the two picked photos in turn
        assertTrue(Flow.texts(sizeScreen.getWindow().getDecorView()).contains("Photo 1 of 2"));
    }

    @Test
    public void squarePhotosAreOfferedSquarePrintsBeforeSizes() throws Exception {
        storageAllowed();
        // 1000 by 1000 makes the photo square, which sets off the square-prints question on Next.
        media.addPhoto(camera, "cake.jpg", 1000, 1000, 1500000000000L);
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.fragment(picker, Source.Local);
        Flow.waitUntil("the camera album", () -> Picker.positionOf(tab, camera.getName()) >= 0);
        Picker.tap(tab, Picker.positionOf(tab, camera.getName()));
        Flow.waitUntil("the camera photos", () -> Picker.positionOf(tab, "cake.jpg") >= 0);
        Picker.tap(tab, Picker.positionOf(tab, "cake.jpg"));
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        Flow.waitUntil("the square-prints question", () -> {
            Picker.idle(300);
            // isShowing and the title text ensure the matched dialog is the square-photo question
            // and not an earlier or dismissed dialog.
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(picker.getString(R.string.DLG_TITLE_WARNING_SQUARE_PHOTO));
        });
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // No: the square photo keeps one print of a normal size
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Picker.idle(300);
        // The cake is the only item in the cart, so it sits at index 0.
        Cart.CartItem cake = Cart.getInstance().getItems().get(0);
        assertTrue(cake.isSquare());
        // After No, the square photo still counts one print.
        assertEquals(1, cake.getUseQuantityRecord());
        assertEquals(SelectSizeActivity.class.getName(), Picker.startedScreen(picker, SelectSizeActivity.class).getComponent().getClassName());
    }

    @Test
    public void nextWithNothingPickedStaysAndSaysSo() throws Exception {
        storageAllowed();
        SelectPhotoActivity picker = Picker.open();
        // getNextStartedActivity removes each intent it returns, so this empties the queue and the
        // assertNull below sees only what Next started.
        while (shadowOf(picker).getNextStartedActivity() != null) {
            // screens the picker opened on its own (none expected past this point)
        }
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        Picker.idle(500);
        // With an empty cart, Next shows this toast and starts no screen.
        assertEquals(picker.getString(R.string.select_photos_to_continue), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void storagePermissionDeniedThenAllowed() throws Exception {
        // No storageAllowed call here, so the picker starts without storage permission.
        media.addPhoto(camera, "beach.jpg", 1200, 800, 1500000000000L);
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.fragment(picker, Source.Local);
        // the picker asks for the photos; the user says no
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        assertNotNull("the picker did not ask for the photos", asked);
        // Every permission the picker asked for is answered as denied, in the order it was asked.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results(asked, PackageManager.PERMISSION_DENIED));
        Picker.idle(300);
        // With the permission denied, the gallery grid stays empty even though a photo is on disk.
        assertEquals(0, Picker.adapter(tab).getItemCount());
        // next time in the picker: a prompt explains why there are no photos, with a button to settings
        Picker.leave();
        SelectPhotoActivity again = Picker.open();
        SelectPhotoFragmentBase tab2 = Picker.fragment(again, Source.Local);
        assertEquals(View.VISIBLE, tab2.getView().findViewById(R.id.vg_permission_prompt).getVisibility());
        // the user allows it in the system settings and taps the prompt's button again
        storageAllowed();
        tab2.getView().findViewById(R.id.btn_settings).performClick();
        Flow.waitUntil("the camera album", () -> Picker.positionOf(tab2, camera.getName()) >= 0);
        // The prompt becomes INVISIBLE, not GONE, once the album loads; the assertion checks that
        // exact value.
        assertEquals(View.INVISIBLE, tab2.getView().findViewById(R.id.vg_permission_prompt).getVisibility());
    }

    /**
     * A 320dp-wide screen is too narrow for all source tabs, so some must move to the More menu.
     */
    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void onASmallPhoneEverySourceIsOnTheStripOrUnderMoreAndTheStripFollowsTheChoice() throws Exception {
        SelectPhotoActivity picker = Picker.open();
        FPTabPageIndicator strip = (FPTabPageIndicator) picker.findViewById(R.id.indicator);
        // Opening More first makes its popup the latest one, whose menu is read next.
        picker.findViewById(R.id.indicator_overflow).performClick();
        Menu more = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        Source[] sources = Picker.sources(picker);
        assertTrue("more sources than the strip shows", sources.length > 5);
        for (int i = 0; i < sources.length; i++) {
            // With the strip unscrolled, a tab is on it when its left edge falls within the
            // strip's width; if not, More must hold a menu item whose id is the source's icon
            // resource.
            assertTrue(sources[i] + " neither on the strip nor under More", strip.getCurrentLeftPos(i) < strip.getWidth()
                    || more.findItem(sources[i].getSourceIconResID()) != null);
        }
        // OneDrive, chosen under More: the strip scrolls until its tab shows, selected
        int oneDrive = java.util.Arrays.asList(sources).indexOf(Source.OneDrive);
        choose(picker, Source.OneDrive);
        TextView tab = strip.getTextViewByIndex(oneDrive);
        // The tab counts as shown only when it lies fully within the scrolled window, from scrollX
        // to scrollX plus the strip's width.
        assertTrue("OneDrive's tab is off the strip", strip.getCurrentLeftPos(oneDrive) >= strip.getScrollX()
                && strip.getCurrentLeftPos(oneDrive) + tab.getWidth() <= strip.getScrollX() + strip.getWidth());
        assertTrue(tab.isSelected());
        // My photos, chosen under More again: back to the strip's start
        choose(picker, Source.Local);
        // Choosing the first source scrolls the strip back to its start.
        assertEquals(0, strip.getScrollX());
        assertTrue(strip.getTextViewByIndex(0).isSelected());
    }

    /** Opens More and taps a source; as drawing frames would, the strip's smooth scroll is stepped to its end. */
    private static void choose(SelectPhotoActivity picker, Source source) {
        picker.findViewById(R.id.indicator_overflow).performClick();
        android.widget.PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by the source's icon id, as a
        // tap on that item would.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(source.getSourceIconResID()));
        FPTabPageIndicator strip = (FPTabPageIndicator) picker.findViewById(R.id.indicator);
        // 40 steps of 16 ms give about 640 ms of frames; each computeScroll advances the strip's
        // scroller by one frame.
        for (int i = 0; i < 40; i++) {
            Picker.idle(16);
            strip.computeScroll();
        }
        // Lets the page change that the choice set off finish before the caller asserts.
        Picker.idle(300);
    }

    private static int[] results(ShadowActivity.PermissionsRequest asked, int result) {
        // One result per requested permission, all the same, so the array length matches what
        // onRequestPermissionsResult expects.
        int[] r = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(r, result);
        return r;
    }

    private static String title(Activity picker) {
        // The picker shows its count title, such as "2 Photos", in this subtitle view.
        return ((TextView) picker.findViewById(R.id.home_subtitle)).getText().toString();
    }

    private List<String> uris(String... names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            out.add("file://" + new File(camera, n).getAbsolutePath());
        }
        return out;
    }

    private static List<String> cartUris() {
        List<String> out = new ArrayList<>();
        // Keeps the cart's order, so the comparison with uris also checks the order of selection.
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            out.add(item.getUri());
        }
        return out;
    }

    @Test
    public void fullScreenBrowserPicksWhilePaging() throws Exception {
        storageAllowed();
        media.addPhoto(camera, "beach.jpg", 1200, 800, 1500000000000L);
        media.addPhoto(camera, "dog.jpg", 1200, 900, 1500000100000L);
        media.addPhoto(camera, "park.jpg", 900, 1200, 1500000200000L);
        SelectPhotoActivity picker = Picker.open();
        SelectPhotoFragmentBase tab = Picker.fragment(picker, Source.Local);
        Flow.waitUntil("the camera album", () -> Picker.positionOf(tab, camera.getName()) >= 0);
        Picker.tap(tab, Picker.positionOf(tab, camera.getName()));
        Flow.waitUntil("the camera photos", () -> Picker.adapter(tab).getPhotoCount() == 3);
        // Park is picked in the grid before the browser opens, so the browser must show it as
        // already picked.
        Picker.tap(tab, Picker.positionOf(tab, "park.jpg"));
        // holding a photo opens it full screen, at that photo
        Picker.longPress(tab, Picker.positionOf(tab, "dog.jpg"));
        Intent opened = Picker.startedScreen(picker, FullScreenPhotoBrowserActivity.class);
        org.robolectric.android.controller.ActivityController<FullScreenPhotoBrowserActivity> screen =
                org.robolectric.Robolectric.buildActivity(FullScreenPhotoBrowserActivity.class, opened).setup();
        FullScreenPhotoBrowserActivity browser = screen.get();
        // The menu item's id is the TXT_SELECT string resource, and the same id is used to find it
        // after its title changes.
        android.view.MenuItem select = shadowOf(browser).getOptionsMenu().findItem(R.string.TXT_SELECT);
        assertEquals(browser.getString(R.string.TXT_SELECT), select.getTitle().toString());
        browser.onOptionsItemSelected(select);
        assertEquals(browser.getString(R.string.TXT_DESELECT), select.getTitle().toString());
        // paging back to the newest photo (park), picked in the grid: its button offers to deselect it
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) browser.findViewById(R.id.pager);
        // The pager is given a fixed 1080 by 1800 size before it pages, so paging works on pages
        // of real width.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        // Page 0 is park, the newest photo, since the browser lists photos newest first.
        pager.setCurrentItem(0, false);
        Picker.idle(300);
        select = shadowOf(browser).getOptionsMenu().findItem(R.string.TXT_SELECT);
        assertEquals(browser.getString(R.string.TXT_DESELECT), select.getTitle().toString());
        // Deselects park, so only dog stays picked from the browser.
        browser.onOptionsItemSelected(select);
        // back to the grid
        browser.onBackPressed();
        // The browser is torn down before the picker is brought back, as a real return to the grid
        // would do.
        screen.pause().stop().destroy();
        Picker.backFromOtherScreen();
        assertEquals("1 Photo", title(picker));
        // Dog was picked in the browser and park was deselected there; beach was never picked.
        assertEquals(uris("dog.jpg"), cartUris());
    }
}
