/*
 * Robolectric tests of the photo editor reached from the size page: photos are put on the device
 * and picked with the Shopper helpers, the editor is opened by tapping the photo on screen, and
 * edits are made with its toolbar buttons and a drag. The first test checks the crop meta, the
 * save button, the cart item, the item's saved .psl file, the gzip cart file and a reload of the
 * cart; the second covers the unsaved-changes question, adding another size from the editor and
 * the low-resolution warning. The helpers below open the editor, tap and drag with settle time,
 * compare edits and read the cart files.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo editor, opened from a photo of the size page: a crop for one print size, kept in the cart. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * 1.5π radians, i.e. 270°, the rotate value expected after one tap of the rotate button.
     */
    private static final float TURNED_LEFT = (float) (1.5 * Math.PI);

    @Test
    public void editPhotoForASize_rotateFlipGreyCrop_keptInTheCartAndAfterARestart() throws Exception {
        photosOnDevice("beach.jpg:2400:1600", "dune.jpg:1600:2400");
        // Both photos go into the cart in this order, so get(0) is the beach photo and get(1) the
        // other below.
        SelectSizeActivity sizes = pickPhotos("beach.jpg", "dune.jpg");
        EditorActivity editor = openEditor(sizes);
        assertTrue(screen(editor).toString(), screen(editor).contains("Crop 10×15"));
        View save = editor.findViewById(R.id.editor_save_button);
        // Save stays disabled until something is edited.
        assertFalse(save.isEnabled());
        ImageTouchView image = (ImageTouchView) editor.findViewById(R.id.image);
        // The meta before any edit, used below to show that the drag moved the crop's offsetY.
        ImageMeta before = new ImageMeta(image.getMaskHelper().getRelativeMeta());

        tapAndSettle(editor.findViewById(R.id.menuRotate));
        tapAndSettle(editor.findViewById(R.id.menuFlip));
        tapAndSettle(editor.findViewById(R.id.menuGray));
        // A 60 px drag down the photo, which shifts the crop vertically.
        drag(image, 0, 60);
        assertTrue(save.isEnabled());
        ImageMeta edited = new ImageMeta(image.getMaskHelper().getRelativeMeta());
        assertEquals(TURNED_LEFT, edited.rotate, 0.001f);
        assertTrue(edited.flipped);
        assertEquals(ImageMeta.FILTER_GRAY, edited.filterEffect);
        assertNotEquals("the crop moved", before.offsetY, edited.offsetY, 0.0001f);

        save.performClick();
        assertTrue(editor.isFinishing());
        // Saving finishes the editor with RESULT_OK for the size page.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Cart.CartItem beach = Cart.getInstance().getItems().get(0);
        assertSameEdit(edited, beach.getEditInfo("4x6"));
        ImageMeta other = Cart.getInstance().getItems().get(1).getEditInfo("4x6");
        // The other item may have no edit at all, or one with no turn, flip or filter.
        assertTrue("the other photo is untouched", other == null || (other.rotate == 0 && !other.flipped
                && other.filterEffect == ImageMeta.FILTER_NONE));
        // the item's file, and the cart file the shop prices
        JSONObject savedSize = saved(beach).getJSONObject("4x6");
        assertEquals(TURNED_LEFT, savedSize.getDouble("rotate"), 0.001);
        assertTrue(savedSize.getBoolean("flipped"));
        // The cart file names the grey filter "grayed" and the vertical shift "relativeOffsetY".
        JSONObject sent = cartFileItem(beach.getItemID()).getJSONObject("sizes").getJSONObject("4x6");
        assertEquals(TURNED_LEFT, sent.getDouble("rotate"), 0.001);
        assertTrue(sent.getBoolean("flipped"));
        assertTrue(sent.getBoolean("grayed"));
        assertEquals(edited.offsetY, sent.getDouble("relativeOffsetY"), 0.001);

        // back on the size page, the photo opens again with its edit
        shadowOf(sizes).receiveResult(editor.getIntent(), Activity.RESULT_OK, null);
        EditorActivity again = openEditor(sizes);
        assertSameEdit(edited, ((ImageTouchView) again.findViewById(R.id.image)).getMaskHelper().getRelativeMeta());
        // Reopened with its saved edit; save is disabled again because nothing new was changed.
        assertFalse(again.findViewById(R.id.editor_save_button).isEnabled());

        // a new start of the app reads the cart back from its files
        CartLoader.getInstance().startLoadCartItems();
        // startLoadCartItems runs asynchronously, so the check waits until isLoading turns false.
        Flow.waitUntil("the saved cart read back", () -> !CartLoader.getInstance().isLoading());
        assertEquals(2, Cart.getInstance().getItems().size());
        Cart.CartItem restored = Cart.getInstance().getItemByItemID(beach.getItemID());
        assertEquals(1, restored.getQuantity("4x6"));
        assertSameEdit(edited, restored.getEditInfo("4x6"));
    }

    @Test
    public void unsavedEditAsked_otherSizeAddedAtItsPrice_lowResolutionWarnsForTheBiggerSize() throws Exception {
        photosOnDevice("field.jpg:1800:1200");
        SelectSizeActivity sizes = pickPhotos("field.jpg");
        Cart.CartItem field = Cart.getInstance().getItems().get(0);
        EditorActivity editor = openEditor(sizes);
        View warning = editor.findViewById(R.id.lowresolution_warning_Layout);
        // Time for the resolution check to run before the warning is read.
        idle(500);
        assertFalse("sharp enough for 10 × 15", warning.getVisibility() == View.VISIBLE);

        // leaving with an unsaved turn asks first; Don't save keeps the photo as it was
        tapAndSettle(editor.findViewById(R.id.menuRotate));
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) dialog("the save question");
        assertTrue(screen(ask).toString(), screen(ask).contains("Save your changes?"));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        // Don't save: the item has no edit, or one without a turn.
        assertTrue(field.getEditInfo("4x6") == null || field.getEditInfo("4x6").rotate == 0);

        // another size for the photo: offered at its price in the table, then edited as that size,
        // also after the screen turned off and on again
        editor = openEditor(sizes);
        // Pause, stop, restart, start and resume in order, the callbacks a screen switched off and
        // on again would bring.
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(editor);
        device.callActivityOnStop(editor);
        device.callActivityOnRestart(editor);
        device.callActivityOnStart(editor);
        device.callActivityOnResume(editor);
        ((Toolbar) editor.findViewById(R.id.editor_toolbar)).getMenu().performIdentifierAction(R.id.menuOtherSize, 0);
        AlertDialog others = (AlertDialog) dialog("the other sizes");
        java.util.List<String> offered = texts(others.getListView());
        // The size already in the cart is not offered again.
        assertFalse(offered.toString(), offered.contains("10 × 15"));
        int row = offered.indexOf("30 × 45");
        // Selects the 30 × 45 row by its index in the dialog's list before confirming.
        others.getListView().performItemClick(others.getListView().getChildAt(row), row, row);
        press(others, DialogInterface.BUTTON_POSITIVE);
        AlertDialog add = (AlertDialog) dialog("the add-size question");
        // Title, message with the price, then both buttons, in the order the dialog's texts are
        // read.
        assertEquals("[Add 30×45?, Add a 30×45 print of this photo for 6,99 €?, No, Yes]", screen(add).toString());
        press(add, DialogInterface.BUTTON_POSITIVE);
        // The cart keys 30×45 as "12x18" and keeps the 10×15 "4x6" print beside it.
        assertEquals(1, field.getQuantity("12x18"));
        assertEquals(1, field.getQuantity("4x6"));
        assertTrue(screen(editor).toString(), screen(editor).contains("Crop 30×45"));
        // 1800 × 1200 pixels are too few for 30 × 45
        final View shown = editor.findViewById(R.id.lowresolution_warning_Layout);
        idle(500);
        assertEquals(View.VISIBLE, shown.getVisibility());
        editor.findViewById(R.id.warningButton).performClick();
        assertTrue(screen(dialog("the note")).contains("This photo has a low resolution and may print blurry at this size."));
    }

    // ------------------------------------------------------------------ steps

    /** Taps the photo on screen of the size page: the editor it opens, with the photo shown. */
    static EditorActivity openEditor(SelectSizeActivity sizes) {
        // A one-element array, so the lambda can hand the found view out.
        final View[] photo = {null};
        Flow.waitUntil("the photo of the page on screen", () -> {
            // The pager keeps neighbouring pages laid out, so the photo taken is the one whose
            // page's left edge equals current item × pager width, e.g. item 1 of a 1080 px pager
            // is at 1080.
            for (View v : views(sizes.findViewById(R.id.select_size_pager), R.id.select_size_box_image)) {
                if (v.getWidth() > 0 && ((View) v.getParent().getParent()).getLeft()
                        == sizes.getCurrentItem() * sizes.findViewById(R.id.select_size_pager).getWidth()) {
                    photo[0] = v;
                }
            }
            return photo[0] != null;
        });
        photo[0].performClick();
        // The tap starts the editor for a result; the intent is taken from the shadow and launched
        // by Flow.start.
        Intent intent = shadowOf(sizes).getNextStartedActivityForResult().intent;
        EditorActivity editor = Flow.start(intent);
        ImageTouchView image = (ImageTouchView) editor.findViewById(R.id.image);
        // The mask helper is set once the photo is shown, and every crop check reads it.
        Flow.waitUntil("the photo in the editor", () -> image.getMaskHelper() != null);
        return editor;
    }

    /**
     * Depth-first search returning every view with the id, the root included, in tree order.
     */
    private static java.util.List<View> views(View root, int id) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((android.view.ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    /** A tap, and the turn or flip animation played out. */
    static void tapAndSettle(View button) throws InterruptedException {
        button.performClick();
        // About 700 ms of wall time, running the looper in 50 ms steps and sleeping 20 ms between
        // them, so animations timed by the real clock can finish.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
    }

    /** A finger drawn across the photo by (dx, dy) pixels. */
    static void drag(View image, int dx, int dy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        // Down at the centre, ten moves each a tenth of the way 16 ms apart, then up at 200 ms;
        // with dy = 60 the moves go 6, 12, … 60 px down.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 16, MotionEvent.ACTION_MOVE, x + dx * k / 10f, y + dy * k / 10f, 0));
        }
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A click on a new detached view only adds the settle time after the gesture.
        tapAndSettle(new View(image.getContext()));
    }

    /**
     * Compares every field of the crop meta, the floats with a 0.001 tolerance.
     */
    static void assertSameEdit(ImageMeta expected, ImageMeta actual) {
        assertTrue("an edit", actual != null);
        assertEquals(expected.rotate, actual.rotate, 0.001f);
        assertEquals(expected.zoom, actual.zoom, 0.001f);
        assertEquals(expected.offsetX, actual.offsetX, 0.001f);
        assertEquals(expected.offsetY, actual.offsetY, 0.001f);
        assertEquals(expected.flipped, actual.flipped);
        assertEquals(expected.filterEffect, actual.filterEffect);
    }

    /** The item's sizes as the cart saved them (its .psl file). */
    static JSONObject saved(Cart.CartItem item) throws Exception {
        // The path is the item folder, then the cart's guid, then the item id with ".psl".
        return JsonFileUtils.getJSONFormFile(PurpleRainApp.getLastInstance().getItemFilePath() + "/"
                + Cart.getInstance().getGuid() + "/" + item.getItemID() + ".psl");
    }

    /** The item as the cart file for the shop (the price question and the order) holds it. */
    static JSONObject cartFileItem(String itemID) throws Exception {
        // The cart file is gzip-compressed JSON: it is read fully into memory, parsed, and its
        // items array is searched by itemID.
        GZIPInputStream in = new GZIPInputStream(new FileInputStream(Cart.getInstance().toJSONFilePath()));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        JSONArray items = new JSONObject(out.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (itemID.equals(items.getJSONObject(i).getString("itemID"))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError(itemID + " not in the cart file " + items);
    }
}
