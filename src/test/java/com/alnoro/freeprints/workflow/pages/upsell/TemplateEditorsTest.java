/*
 * Walks the template add-ons from the post-order offer through the design gallery and design page
 * to payment, then reads back from the shop both the priced order line and the option JSON the app
 * sent for that SKU. design() brings a template editor to the point where a photo sits in the
 * chosen design. Each test then sets caption, colour or quantity and hands over to assertPaid. All
 * paid tests order two items, and charges are reset to declined after each test.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import shopserver.ShopServer;

import static com.alnoro.freeprints.workflow.pages.upsell.UpsellOrder.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The template add-ons (mug, pillow, journal) after an order: the offer page, the design gallery, the design
 * (photo from the picker, caption, colour, quantity), the add-on's review page priced by the shop and its
 * payment with the order's stored card; the design's options reach the shop with the add-on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TemplateEditorsTest {

    @After
    public void chargesDeclinedAgain() {
        ShopServer.setCardChargeSucceeds(false);
    }

    /** Offer → gallery → design → photo. */
    private static Activity design(String sku) throws Exception {
        // The offer must open the template editor; its purchase button first acts as the gallery's
        // Personalize, and the photo goes into the design's slot rather than the single-photo
        // area.
        Activity editor = UpsellOrder.personalize(UpsellOrder.placeOrderAndOpenOffer(sku));
        assertTrue(editor instanceof UpsellTemplateActivity);
        UpsellOrder.chooseDesign(editor);
        UpsellOrder.addDesignPhoto(editor);
        return editor;
    }

    /** The review page and the order's confirmation show the add-on; the shop has it with the design's options. */
    private static JSONObject assertPaid(Activity from, String sku, String title, String total) throws Exception {
        // Requires that quantity 2 was chosen; returns the sizes entry the app sent under the SKU
        // so tests can check caption, colour and template name.
        assertTrue(UpsellOrder.reviewTexts.toString(), UpsellOrder.reviewTexts.contains(title));
        assertTrue(UpsellOrder.reviewTexts.toString(), UpsellOrder.reviewTexts.contains(total));
        Activity confirm = UpsellOrder.open(UpsellOrder.waitForScreen(from, OrderConfirmActivity.class));
        assertTrue(UpsellOrder.texts(confirm).toString(), UpsellOrder.texts(confirm).containsAll(Arrays.asList(title, total)));
        assertEquals(2, UpsellOrder.orderLine(sku).getInt("qty"));
        JSONObject sent = UpsellOrder.sentOptions(sku);
        assertNotNull(sent);
        return sent;
    }

    @Test
    public void mugWithCaptionAndColour() throws Exception {
        Activity editor = design("mug_11oz_white");
        // Clicks every radio button, shown or hidden, whose text is Black; the colour later
        // reaches the shop lowercased as black.
        for (RadioButton b : UpsellOrder.all(editor.getWindow().getDecorView(), RadioButton.class)) {
            if ("Black".contentEquals(b.getText())) {
                b.performClick();
            }
        }
        UpsellOrder.idle(500);
        UpsellOrder.chooseQuantity(shown(editor, R.id.choose_quantity_layout), 2);
        // The quantity label names the product in the plural after the choice.
        assertEquals("Mugs", ((TextView) shown(editor, R.id.choose_quantity_text)).getText().toString());

        // The mug still has the sample text: the app asks first; Back opens the caption page.
        shown(editor, R.id.button_purchase).performClick();
        // The warning is polled for as a showing dialog; its negative button leads straight to the
        // caption page, which is why typeCaption is used and not writeCaption.
        UpsellOrder.waitFor("the sample-text warning",
                () -> UpsellOrder.dialog() != null && UpsellOrder.dialog().isShowing());
        AlertDialog warning = UpsellOrder.dialog();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        UpsellOrder.idle(1000);
        UpsellOrder.typeCaption(editor, "Grandma 80");
        UpsellOrder.waitFor("the caption on the mug", () -> UpsellOrder.texts(editor).contains("Grandma 80"));

        // 19,98 € is two mugs at the 9,99 € price the My Deals list shows for the mug.
        JSONObject sent = assertPaid(UpsellOrder.addToOrderAndPay(editor), "mug_11oz_white", "Photo mug", "19,98 €");
        assertEquals("Grandma 80", sent.getString("caption"));
        assertEquals("black", sent.getString("color"));
        assertEquals("the template's caption font", "Lora", sent.getString("caption_font"));
        assertEquals("mug_photo", sent.getString("template_name"));
    }

    @Test
    public void pillowWithCaption() throws Exception {
        Activity editor = design("pillow_16x16");
        UpsellOrder.writeCaption(editor, "Home sweet home");
        UpsellOrder.chooseQuantity(shown(editor, R.id.choose_quantity_layout), 2);
        JSONObject sent = assertPaid(UpsellOrder.addToOrderAndPay(editor), "pillow_16x16", "Photo pillow", "39,98 €");
        assertEquals("Home sweet home", sent.getString("caption"));
        assertEquals("pillow_photo", sent.getString("template_name"));
    }

    @Test
    public void typingAfterThePillowsSampleTextKeepsOnlyTheTypedText() throws Exception {
        // The caption field still holds the sample text; the user types after it.
        Activity editor = design("pillow_16x16");
        // The caption arrives as the sample Your text here with the user's words appended; the
        // shop must receive only the appended part.
        UpsellOrder.writeCaption(editor, "Your text here" + "Home sweet home");
        UpsellOrder.chooseQuantity(shown(editor, R.id.choose_quantity_layout), 2);
        JSONObject sent = assertPaid(UpsellOrder.addToOrderAndPay(editor), "pillow_16x16", "Photo pillow", "39,98 €");
        assertEquals("Home sweet home", sent.getString("caption"));
    }

    @Test
    public void backOnTheDesignGalleryAsksBeforeLeavingTheOffer() throws Exception {
        Activity editor = UpsellOrder.personalize(UpsellOrder.placeOrderAndOpenOffer("journal_a5"));
        // Back on the gallery does not leave the offer at once; the test only checks that the
        // question with its removal text is showing.
        editor.onBackPressed();
        UpsellOrder.waitFor("the leave-offer question", () -> UpsellOrder.dialog() != null && UpsellOrder.dialog().isShowing()
                && Flow.texts(UpsellOrder.dialog().getWindow().getDecorView())
                .contains("This offer will be removed and you will go on to finish your order."));
    }

    @Test
    public void journalWithCaption() throws Exception {
        Activity editor = design("journal_a5");
        // Same path as the pillow: caption through the design's caption view, two items, and the
        // journal's template name.
        UpsellOrder.writeCaption(editor, "Summer 2026");
        UpsellOrder.chooseQuantity(shown(editor, R.id.choose_quantity_layout), 2);
        JSONObject sent = assertPaid(UpsellOrder.addToOrderAndPay(editor), "journal_a5", "Photo journal", "29,98 €");
        assertEquals("Summer 2026", sent.getString("caption"));
        assertEquals("journal_photo", sent.getString("template_name"));
    }
}
