package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The size page a new customer reaches from the gallery: sizes and quantities per photo, priced from the shop's table. */
@RunWith(RobolectricTestRunner.class)
public class SelectSizeTest {

    @Test
    public void sizesAndQuantitiesForSeveralPhotos_pricedFromTheTable_thenCheckOut() throws Exception {
        photosOnDevice("beach.jpg:2400:1600", "dune.jpg:1600:2400", "port.jpg:2400:1600");
        SelectSizeActivity sizes = pickPhotos("beach.jpg", "dune.jpg", "port.jpg");
        assertTrue(screen(sizes).toString(), screen(sizes).contains("Photo 1 of 3"));
        assertEquals("each photo starts with one free-size print", "Qty 1", qty(sizes, "10 × 15"));
        assertEquals("Qty 0", qty(sizes, "13 × 18"));

        AlertDialog picker = tapSize(sizes, "13 × 18");
        assertTrue(screen(picker).toString(), screen(picker).contains("How many 13×18 prints?"));
        List<String> rows = rows(picker);
        // 0.69 a print in the shop's price table
        assertEquals("1 0,69 €", rows.get(1));
        assertEquals("3 2,07 €", rows.get(3));
        assertEquals("100 69,00 €", rows.get(100));
        pick(picker, 3);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Qty 3", qty(sizes, "13 × 18"));
        Cart.CartItem beach = Cart.getInstance().getItems().get(0);
        assertEquals(3, beach.getQuantity("5x7"));
        assertEquals(3, saved(beach).getJSONObject("5x7").getInt("count"));

        ((ViewPager) sizes.findViewById(R.id.select_size_pager)).setCurrentItem(1);
        idle(300);
        assertTrue(screen(sizes).toString(), screen(sizes).contains("Photo 2 of 3"));
        assertEquals("Qty 0", qty(sizes, "13 × 18"));
        picker = tapSize(sizes, "10 × 15");
        rows = rows(picker);
        // the free size: free up to the customer's 45 free prints, then 0.19 a print
        assertEquals("45 FREE", rows.get(45));
        assertEquals("46 0,19 €", rows.get(46));
        pick(picker, 12);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        AlertDialog sure = (AlertDialog) dialog("the many-copies question");
        assertTrue(screen(sure).toString(), screen(sure).contains("You chose 12 copies of this photo. Is that right?"));
        assertEquals("not yet stored", 1, Cart.getInstance().getItems().get(1).getQuantity("4x6"));
        press(sure, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Qty 12", qty(sizes, "10 × 15"));
        assertEquals(12, Cart.getInstance().getItems().get(1).getQuantity("4x6"));

        sizes.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        EditAddressActivity address = Flow.next(sizes, EditAddressActivity.class);
        assertEquals(EditAddressActivity.newUserAction, address.getIntent().getAction());
        assertEquals(1 + 3, Cart.getInstance().getItems().get(0).getAllSizePrintCount());
        assertEquals(1, Cart.getInstance().getItems().get(2).getAllSizePrintCount());
    }

    @Test
    public void quantityRules_walletInSetsOfFour_askedOnceForManyCopies_zeroRemovesTheSize() throws Exception {
        photosOnDevice("lake.jpg:2400:1600");
        SelectSizeActivity sizes = pickPhotos("lake.jpg");
        Cart.CartItem lake = Cart.getInstance().getItems().get(0);

        // wallet prints come in sets of 4 (0.29 a print)
        AlertDialog picker = tapSize(sizes, "Wallet");
        assertEquals("4 1,16 €", rows(picker).get(1));
        assertEquals("8 2,32 €", rows(picker).get(2));
        pick(picker, 2);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(8, lake.getQuantity("2x3"));
        assertEquals("Qty 8", qty(sizes, "Wallet"));

        // 10 copies are asked about; No keeps the count as it was
        picker = tapSize(sizes, "13 × 18");
        pick(picker, 10);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        press((AlertDialog) dialog("the many-copies question"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, lake.getQuantity("5x7"));
        assertEquals("Qty 0", qty(sizes, "13 × 18"));
        // ... Yes stores them, and a later count of that size is not asked about again
        picker = tapSize(sizes, "13 × 18");
        pick(picker, 10);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        press((AlertDialog) dialog("the many-copies question"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Qty 10", qty(sizes, "13 × 18"));
        picker = tapSize(sizes, "13 × 18");
        pick(picker, 15);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertFalse("no question", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Qty 15", qty(sizes, "13 × 18"));
        assertEquals(15, saved(lake).getJSONObject("5x7").getInt("count"));

        // 0 takes the size off the photo
        picker = tapSize(sizes, "10 × 15");
        pick(picker, 0);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Qty 0", qty(sizes, "10 × 15"));
        assertFalse(lake.getSizeList().toString(), lake.getSizeList().contains("4x6"));
        assertFalse(saved(lake).has("4x6"));
    }

    @Test
    public void checkOut_warnsOfLowResolutionThenOfPhotosWithoutPrints() throws Exception {
        photosOnDevice("hills.jpg:2400:1600", "tiny.jpg:300:200", "bay.jpg:2400:1600");
        SelectSizeActivity sizes = pickPhotos("hills.jpg", "tiny.jpg", "bay.jpg");
        ViewPager pager = (ViewPager) sizes.findViewById(R.id.select_size_pager);
        assertEquals("Low resolution", lowResolutionMark(sizes, 1));
        assertEquals(null, lowResolutionMark(sizes, 0));
        pager.setCurrentItem(1);
        idle(300);
        tap(pager, "Low resolution");
        assertTrue(screen(dialog("the low-resolution note")).contains(
                "This photo has a low resolution and may print blurry at this size."));
        press((AlertDialog) dialog("note"), DialogInterface.BUTTON_POSITIVE);

        pager.setCurrentItem(2);
        idle(300);
        AlertDialog picker = tapSize(sizes, "10 × 15");
        pick(picker, 0);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        pager.setCurrentItem(0);
        idle(300);

        // Review shows the blurry photo
        sizes.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        AlertDialog warning = (AlertDialog) dialog("the low-resolution warning");
        assertEquals("Warning", screen(warning).get(0));
        press(warning, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, pager.getCurrentItem());

        // checking out anyway: the photo without prints is the next warning; Review shows it
        sizes.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        press((AlertDialog) dialog("the low-resolution warning"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog noPrints = (AlertDialog) dialog("the no-prints warning");
        assertEquals("Photos without prints", screen(noPrints).get(0));
        press(noPrints, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(null, shadowOf(sizes).getNextStartedActivity());

        sizes.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next));
        press((AlertDialog) dialog("the low-resolution warning"), DialogInterface.BUTTON_POSITIVE);
        press((AlertDialog) dialog("the no-prints warning"), DialogInterface.BUTTON_POSITIVE);
        Flow.next(sizes, EditAddressActivity.class);
    }

    /** The low-resolution mark on the page of the photo at this position, once drawn (null when there is none). */
    private static String lowResolutionMark(SelectSizeActivity sizes, int position) {
        ViewPager pager = (ViewPager) sizes.findViewById(R.id.select_size_pager);
        final android.view.View[] page = {null};
        Flow.waitUntil("the photo at " + position + " drawn", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                android.view.View p = pager.getChildAt(i);
                if (p.findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE
                        && p.getLeft() == position * pager.getWidth()) {
                    page[0] = p;
                    return true;
                }
            }
            return false;
        });
        android.view.View mark = page[0].findViewById(R.id.warningButton);
        return mark.getVisibility() == android.view.View.VISIBLE ? ((android.widget.TextView) mark).getText().toString() : null;
    }

    /** The item's sizes as the cart saved them (its .psl file). */
    static JSONObject saved(Cart.CartItem item) throws Exception {
        String file = PurpleRainApp.getLastInstance().getItemFilePath() + "/" + Cart.getInstance().getGuid() + "/"
                + item.getItemID() + ".psl";
        return JsonFileUtils.getJSONFormFile(file);
    }
}
