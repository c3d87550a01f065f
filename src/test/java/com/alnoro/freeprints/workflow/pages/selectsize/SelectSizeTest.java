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

import java.util.List;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    /** The item's sizes as the cart saved them (its .psl file). */
    static JSONObject saved(Cart.CartItem item) throws Exception {
        String file = PurpleRainApp.getLastInstance().getItemFilePath() + "/" + Cart.getInstance().getGuid() + "/"
                + item.getItemID() + ".psl";
        return JsonFileUtils.getJSONFormFile(file);
    }
}
