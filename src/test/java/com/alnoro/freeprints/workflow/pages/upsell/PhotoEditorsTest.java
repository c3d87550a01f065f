/*
 * Walks each single-photo add-on from the post-order offer to payment through UpsellOrder, and
 * checks the price on the review page, the order confirmation and the line the shop stores on the
 * order. Most products share addTwo, which always orders quantity 2, so each expected total is the
 * price for two items. The T-shirt, the frame, the gift box and the poster decline each take their
 * own route. Charges are reset to declined after each test because placing the order switches them
 * on.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import shopserver.ShopServer;

import static com.alnoro.freeprints.workflow.pages.upsell.UpsellOrder.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The single-photo add-on editors, each as a new customer reaches it after an order: the offer page,
 * the editor (photo from the picker, options, quantity), Add to Order, the add-on's review page priced by
 * the shop, and its payment with the order's stored card; the add-on joins the placed order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PhotoEditorsTest {

    @After
    public void chargesDeclinedAgain() {
        ShopServer.setCardChargeSucceeds(false);
    }

    /** Offer → editor → photo → quantity 2 → Add to Order → review → paid. */
    private void addTwo(String sku, String title, String total) throws Exception {
        // The purchase button is checked disabled before addPhoto, which waits for it to become
        // enabled once the picked photo is in the editor; the quantity label must then read 2
        // before paying.
        Activity editor = UpsellOrder.personalize(UpsellOrder.placeOrderAndOpenOffer(sku));
        assertFalse("nothing to add before a photo is placed", shown(editor, R.id.button_purchase).isEnabled());
        UpsellOrder.addPhoto(editor);
        UpsellOrder.chooseQuantity(shown(editor, R.id.choose_quantity_layout), 2);
        assertEquals("2", ((TextView) shown(editor, R.id.choose_quantity)).getText().toString());
        assertPaid(UpsellOrder.addToOrderAndPay(editor), sku, 2, title, total);
    }

    /** The review page showed the add-on and its price; the order's confirmation shows it; the shop has it on the order. */
    private static void assertPaid(Activity from, String sku, int quantity, String title, String total) throws Exception {
        // reviewTexts was captured by reviewAndPay before Continue was tapped, so it holds the
        // review page's texts, with plain spaces in prices as texts() produces them.
        assertTrue(UpsellOrder.reviewTexts.toString(), UpsellOrder.reviewTexts.contains(title));
        assertTrue(UpsellOrder.reviewTexts.toString(), UpsellOrder.reviewTexts.contains(total));
        Activity confirm = UpsellOrder.open(UpsellOrder.waitForScreen(from, OrderConfirmActivity.class));
        assertTrue(UpsellOrder.texts(confirm).toString(), UpsellOrder.texts(confirm).containsAll(Arrays.asList(title, total)));
        // The line is looked up by SKU in the shop's priced quote of the customer's first order;
        // its qty must equal what the editor chose.
        JSONObject line = UpsellOrder.orderLine(sku);
        assertNotNull("the order has no " + sku, line);
        assertEquals(quantity, line.getInt("qty"));
    }

    @Test
    public void canvas() throws Exception {
        // Review and confirmation must both show 49,98 €, the total for the two canvases addTwo
        // orders.
        addTwo("canvas_8x10", "Canvas print", "49,98 €");
    }

    @Test
    public void acrylic() throws Exception {
        addTwo("acrylic_5x7", "Acrylic block", "39,98 €");
    }

    @Test
    public void puzzle() throws Exception {
        addTwo("puzzle_8x10", "Photo puzzle", "29,98 €");
    }

    @Test
    public void tote() throws Exception {
        addTwo("tote_15x16", "Photo tote bag", "23,98 €");
    }

    @Test
    public void plate() throws Exception {
        addTwo("plate_8", "Photo plate", "33,98 €");
    }

    @Test
    public void poster() throws Exception {
        addTwo("print_24x36m", "Poster", "39,98 €");
    }

    @Test
    public void posterNoThanksAsksAndDeclines() throws Exception {
        // With a photo placed, "No Thanks" asks first; Yes declines the add-on and confirms the order.
        Activity editor = UpsellOrder.personalize(UpsellOrder.placeOrderAndOpenOffer("print_24x36m"));
        UpsellOrder.addPhoto(editor);
        UpsellOrder.drainStarted(editor);
        shown(editor, R.id.txt_nothanks).performClick();
        UpsellOrder.idle(300);
        // The latest dialog must be a support AlertDialog that is showing; its positive button is
        // the Yes that declines.
        assertTrue("the question", ShadowDialog.getLatestDialog() instanceof AlertDialog && UpsellOrder.dialog().isShowing());
        UpsellOrder.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UpsellOrder.waitForScreen(editor, OrderConfirmActivity.class);
        // The poster never reaches the order's quote.
        assertEquals(null, UpsellOrder.orderLine("print_24x36m"));
    }

    @Test
    public void wallFrame() throws Exception {
        addTwo("wallframe_8x10", "Wall frame", "43,98 €");
    }

    @Test
    public void grocery() throws Exception {
        addTwo("grocery_tote", "Grocery bag", "19,98 €");
    }

    @Test
    public void ornament() throws Exception {
        addTwo("ornament_round", "Photo ornament", "17,98 €");
    }

    @Test
    public void tShirtInTheChosenSize() throws Exception {
        // Two SKUs are offered, one per size; the paid line must be the size picked on the wheel,
        // and the other size must stay off the order.
        Activity editor = UpsellOrder.personalize(UpsellOrder.placeOrderAndOpenOffer("tshirt_white_m", "tshirt_white_l"));
        UpsellOrder.addPhoto(editor);
        shown(editor, R.id.choose_size).performClick();
        UpsellOrder.idle(300);
        AlertDialog sizes = UpsellOrder.dialog();
        // The size dialog's wheel has the id year_datepicker; value 2 on it makes the size label
        // read L.
        UpsellOrder.turnTo((NumberPicker) sizes.findViewById(R.id.year_datepicker), 2);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UpsellOrder.idle(300);
        assertEquals("L", ((TextView) shown(editor, R.id.choose_size)).getText().toString());
        // For the T-shirt the quantity opener is choose_quantity itself, not its layout.
        UpsellOrder.chooseQuantity(shown(editor, R.id.choose_quantity), 2);
        assertPaid(UpsellOrder.addToOrderAndPay(editor), "tshirt_white_l", 2, "Photo t-shirt", "25,98 €");
        assertEquals(null, UpsellOrder.orderLine("tshirt_white_m"));
    }

    @Test
    public void photoFrameOnTheOrdersPhoto() throws Exception {
        // Frames are offered on the order's own photos, without a welcome page.
        Activity editor = UpsellOrder.placeOrderAndOpenOffer("frame_5x7_black");
        assertTrue(editor instanceof UpsellActivity);
        // No personalize step and no picker: the editor fills itself with the order's photo, so
        // the test waits for the purchase button to enable; the counter reads 1 of 2 because the
        // order has two photos.
        UpsellOrder.waitFor("the order's photo", () -> shown(editor, R.id.button_purchase).isEnabled());
        assertTrue(UpsellOrder.texts(editor).toString(), UpsellOrder.texts(editor).contains("Photo 1 of 2"));
        // Tapping purchase marks the frame as added and offers Remove from your order; the save
        // button then opens the review page, so reviewAndPay is called directly instead of
        // addToOrderAndPay.
        shown(editor, R.id.button_purchase).performClick();
        UpsellOrder.idle(300);
        assertTrue(UpsellOrder.texts(editor).contains("Remove from your order"));
        UpsellOrder.drainStarted(editor);
        editor.findViewById(R.id.editor_save_button).performClick();
        assertPaid(UpsellOrder.reviewAndPay(editor), "frame_5x7_black", 1, "Black frame", "7,99 €");
    }

    @Test
    public void giftBoxIsPaidAtOnce() throws Exception {
        // The gift box needs no photo and no review page: Add to Order charges the order's stored card.
        Activity editor = UpsellOrder.placeOrderAndOpenOffer("giftbox_up");
        assertTrue(editor instanceof UpsellActivity);
        UpsellOrder.drainStarted(editor);
        // The drain before the tap lets waitForScreen see only what this tap starts: the
        // confirmation directly, with quantity 1 at 4,99 €.
        shown(editor, R.id.button_purchase).performClick();
        Activity confirm = UpsellOrder.open(UpsellOrder.waitForScreen(editor, OrderConfirmActivity.class));
        assertTrue(UpsellOrder.texts(confirm).toString(), UpsellOrder.texts(confirm).containsAll(Arrays.asList("Gift box", "4,99 €")));
        assertEquals(1, UpsellOrder.orderLine("giftbox_up").getInt("qty"));
    }
}
