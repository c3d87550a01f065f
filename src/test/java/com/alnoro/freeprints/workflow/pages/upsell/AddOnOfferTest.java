/*
 * Drives the screens a new customer meets right after paying an order, through UpsellOrder, which
 * places the order, opens whichever add-on page the shop offers and reads the shop's stored state
 * back. Each test checks what the app shows and what the shop recorded: its call counts, the
 * order's upsellDeclined flag and lines, and the account's pcuChoices. Call counts are compared
 * with a count taken just before the tap, because the shop's call log keeps the calls of earlier
 * orders. Card charges are switched back off after every test.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The add-on offer after an order: declining it, its time limit, a declined add-on payment, the photo-book
 * and tiles choice pages, and the My Deals list the drawer opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AddOnOfferTest {

    /**
     * placeOrderAndOpenOffer switches charges on, so resetting them here keeps one test's setting
     * from reaching the next.
     */
    @After
    public void chargesDeclinedAgain() {
        ShopServer.setCardChargeSucceeds(false);
    }

    /**
     * The current customer's account as the shop stores it, keyed by the e-mail
     * placeOrderAndOpenOffer generated; the page tests poll its pcuChoices.
     */
    private static JSONObject account() throws Exception {
        return UpsellOrder.shopState().getJSONObject("accounts").getJSONObject(UpsellOrder.email);
    }

    @Test
    public void noThanksDeclinesTheOfferAndConfirmsTheOrder() throws Exception {
        Activity offer = UpsellOrder.placeOrderAndOpenOffer("canvas_8x10");
        assertTrue(offer instanceof FullScreenImageActivity);
        List<String> texts = UpsellOrder.texts(offer);
        assertTrue(texts.toString(), texts.contains("Create My Canvas"));
        // the payment's confirmation over the offer
        Dialog paid = ShadowDialog.getLatestDialog();
        // The thank-you text is read from the dialog's own view tree, and the dialog is dismissed
        // before the offer page is tapped.
        assertTrue(Flow.texts(paid.getWindow().getDecorView()).contains("Thank you for your order!"));
        paid.dismiss();

        // Drained so that waitForScreen below sees only screens started by the No Thanks tap, not
        // the offer's earlier ones.
        UpsellOrder.drainStarted(offer);
        int before = UpsellOrder.calls("prints.no_upsell");
        offer.findViewById(R.id.txt_nothanks).performClick();
        Activity confirm = UpsellOrder.open(UpsellOrder.waitForScreen(offer, OrderConfirmActivity.class));
        // Exactly one no_upsell call per decline; the order is then marked declined, has no canvas
        // line, and the confirmation shows the order id.
        assertEquals(before + 1, UpsellOrder.calls("prints.no_upsell"));
        JSONObject order = UpsellOrder.order();
        assertTrue(order.getBoolean("upsellDeclined"));
        assertNull(UpsellOrder.orderLine("canvas_8x10"));
        assertTrue(UpsellOrder.texts(confirm).toString().contains(order.getString("id")));
    }

    @Test
    public void offerIsRefusedOnceItsTimeIsUp() throws Exception {
        // The express-shipping offer waits 18 minutes. The user leaves the app; when Android brings the
        // page back later, the deadline it kept has passed and the app refuses the offer itself.
        Activity offer = UpsellOrder.placeOrderAndOpenOffer("exp_shipping_up");
        assertTrue(offer instanceof UpsellActivity);
        // The saved state the page gets back: its kept deadline is one second in the past, so any
        // check against the current time finds it expired.
        Bundle kept = new Bundle();
        kept.putLong("TimeOutTimeStamp", System.currentTimeMillis() - 1000);
        UpsellOrder.drainStarted(offer);
        int before = UpsellOrder.calls("prints.no_upsell");
        // setup(kept) rebuilds the page from its own intent and restores it from the bundle;
        // nothing is tapped, so the decline must come from that restore alone. waitForScreen is
        // still asked through the first offer and relies on seeing the confirmation the rebuilt
        // page starts.
        Robolectric.buildActivity(UpsellActivity.class, offer.getIntent()).setup(kept);
        UpsellOrder.waitForScreen(offer, OrderConfirmActivity.class);
        assertEquals(before + 1, UpsellOrder.calls("prints.no_upsell"));
        assertTrue(UpsellOrder.order().getBoolean("upsellDeclined"));
        assertNull(UpsellOrder.orderLine("exp_shipping_up"));
    }

    @Test
    public void declinedStoredCardGoesToThePaymentPage() throws Exception {
        // The shop declines the order's stored card (error 12): the app opens the payment page, where the
        // user pays the add-on with another card.
        Activity editor = UpsellOrder.personalize(UpsellOrder.placeOrderAndOpenOffer("puzzle_8x10"));
        UpsellOrder.addPhoto(editor);
        // Charges are turned off only now, after the order itself was paid, so only the add-on's
        // charge to the stored card is declined.
        ShopServer.setCardChargeSucceeds(false);
        Activity review = UpsellOrder.addToOrderAndPay(editor);
        // The declined charge leads to the payment page instead of the confirmation, and the
        // add-on is not yet on the order.
        PaymentActivity pay = UpsellOrder.open(UpsellOrder.waitForScreen(review, PaymentActivity.class));
        assertNull(UpsellOrder.orderLine("puzzle_8x10"));

        ShopServer.setCardChargeSucceeds(true);
        int before = UpsellOrder.calls("prints.checkout_upsell");
        // A second card, with charges now succeeding, pays the add-on: one more checkout_upsell
        // call, and the puzzle joins the order with quantity 1 since no quantity was chosen.
        UpsellOrder.payByCard(pay, "5555555555554444");
        UpsellOrder.waitForScreen(pay, OrderConfirmActivity.class);
        assertEquals(before + 1, UpsellOrder.calls("prints.checkout_upsell"));
        assertEquals(1, UpsellOrder.orderLine("puzzle_8x10").getInt("qty"));
    }

    @Test
    public void photoBookPageSendsTheChoiceAndOpensTheApp() throws Exception {
        Activity page = UpsellOrder.placeOrderAndOpenOffer("photobook_8x8");
        assertTrue(page instanceof PhotoBookPCUActivity);
        assertTrue(UpsellOrder.texts(page).contains("Get the app"));
        UpsellOrder.drainStarted(page);
        page.findViewById(R.id.button_personalize).performClick();
        // Polls the shop's stored account until the photo-book choice reads VIEWINSTORE, since the
        // shop call may land after the click returns.
        UpsellOrder.waitFor("the choice", () -> "VIEWINSTORE".equals(account().getJSONObject("pcuChoices")
                .optString("customer.update_pb_pcu_choice:choice_type")));
        Intent store = null;
        Intent i;
        // Empties the started-screen queue and keeps the last ACTION_VIEW intent, so other screens
        // started around the tap do not hide the store link.
        while ((i = shadowOf(page).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                store = i;
            }
        }
        assertNotNull("the store link", store);
        assertEquals("https://photobook.example/app", store.getDataString());
    }

    @Test
    public void tilesPageNoThanksSendsTheChoice() throws Exception {
        Activity page = UpsellOrder.placeOrderAndOpenOffer("phototile_8x8");
        assertTrue(page instanceof TilesPCUActivity);
        UpsellOrder.drainStarted(page);
        page.findViewById(R.id.txt_nothanks).performClick();
        UpsellOrder.waitForScreen(page, OrderConfirmActivity.class);
        // Both the confirmation screen and the recorded NOTHANKS choice are required, and the
        // tiles page must finish itself.
        UpsellOrder.waitFor("the choice", () -> "NOTHANKS".equals(account().getJSONObject("pcuChoices")
                .optString("customer.update_pt_pcu_choice:choice_type")));
        assertTrue(page.isFinishing());
    }

    @Test
    public void myDealsListFromTheDrawer() throws Exception {
        Activity offer = UpsellOrder.placeOrderAndOpenOffer("canvas_8x10");
        UpsellOrder.drainStarted(offer);
        // Declining completes the order before the app is launched again from home.
        offer.findViewById(R.id.txt_nothanks).performClick();
        UpsellOrder.waitForScreen(offer, OrderConfirmActivity.class);

        // Later the user opens the app again and picks My Deals in the drawer.
        Activity home = Flow.launch();
        // Gives the home screen 1.5 s of looper time before its My Deals item is checked.
        UpsellOrder.idle(1500);
        View myDeals = home.findViewById(R.id.menu_mydeals_layout);
        assertEquals(View.VISIBLE, myDeals.getVisibility());
        UpsellOrder.drainStarted(home);
        myDeals.performClick();
        UpsellOrder.idle(1000);
        // The tap goes through a loading screen, which in turn starts the deals list.
        Activity loading = UpsellOrder.openNext(home, LoadingActivity.class);
        Activity list = UpsellOrder.open(UpsellOrder.waitForScreen(loading, MyDealsListActivity.class));
        UpsellOrder.idle(1500);
        List<String> deals = UpsellOrder.texts(list);
        assertTrue(deals.toString(), deals.contains("Ana's Deals"));
        assertTrue(deals.toString(), deals.containsAll(java.util.Arrays.asList("Photo mug", "9,99 €", "Black frame", "7,99 €",
                "Photo book", "Photo tiles")));

        // A deal opens its product page, told it comes from My Deals.
        View mug = null;
        for (TextView t : UpsellOrder.all(list.getWindow().getDecorView(), TextView.class)) {
            if ("Photo mug".contentEquals(t.getText())) {
                mug = t;
                // The text view itself has no click listener; climbing its parents finds the row
                // that handles the tap, and the loop requires such an ancestor to exist.
                while (!mug.hasOnClickListeners()) {
                    mug = (View) mug.getParent();
                }
            }
        }
        UpsellOrder.drainStarted(list);
        mug.performClick();
        UpsellOrder.idle(500);
        Intent product = UpsellOrder.started(list, UpsellTemplateActivity.class);
        assertNotNull("the mug's page", product);
        assertTrue(product.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false));
        // Besides the extra on the intent, the shared UpsellManager must already hold the mug as
        // the current product.
        assertEquals(UpsellProductRegistry.UpsellType.MUG, UpsellManager.getInstance().getProductInfo().getType());
        assertTrue(UpsellOrder.calls("prints.mydeals_tracking") > 0);
    }
}
