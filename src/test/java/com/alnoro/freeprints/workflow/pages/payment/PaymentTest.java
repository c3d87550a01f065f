/*
 * Drives a signed-up customer's cart through checkout and payment against the local shop server,
 * checking what reaches the shop for each way of paying: card, the online-account web payment,
 * card with an issuer page, and an order with nothing to pay. Each test builds its cart with
 * cartToPayment or the same fixture calls, and most tests run twice in a row: first with card
 * charges declining, then after ShopServer.setCardChargeSucceeds(true). The WebView is driven by
 * hand: the test fires its client's page callbacks, fetches the page over HTTP, and feeds the body
 * to the app's JavaScript handler. Orders and payment fields are read back from the shop's state.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.helper.ThreeDSecureHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.account.ShopApi;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import shopserver.ShopServer;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying for a cart (ES build: card and the online-account web payment), from the cart screen a signed-up
 * customer reaches after the upload screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Before
    public void start() {
        launchApp();
    }

    /**
     * Puts card charges back to declining after every test, so the next test starts from a decline
     * whatever the last one switched on.
     */
    @After
    public void billingBackToDecline() {
        ShopServer.setCardChargeSucceeds(false);
    }

    /**
     * Runs the whole path for one customer: sign-up, one cart item per photo name, the Madrid
     * address, upload, then the cart's continue step. The photos are added in the order given, so
     * the first name becomes the cart's first item.
     */
    private PaymentActivity cartToPayment(String... photos) throws Exception {
        signUp();
        for (String p : photos) {
            addPhoto(p);
        }
        shipToMadrid();
        ShoppingCartActivity cart = uploadAndOpenCart();
        return continueToPayment(cart);
    }

    @Test
    public void payByCard_declinedUntilTheBillingPays_thenTheOrderIsConfirmed() throws Exception {
        PaymentActivity pay = cartToPayment("beach.jpg", "hills.jpg");
        // The shop's order list is taken before paying, so the tests can prove a decline adds no
        // order and a success adds exactly one.
        List<String> before = ordersOnShop();
        String firstPhoto = Cart.getInstance().getItems().get(0).getItemID();

        enterCard(pay, "4111111111111111", "123");
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        List<String> error = alertTexts("the declined payment");
        assertEquals("Payment declined", error.get(0));
        assertTrue(error.toString(), error.get(1).contains("declined"));
        assertEquals(before, ordersOnShop());
        // the card number is cleared for another try
        assertEquals("", ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).getText().toString());
        tapOk(latestDialog("error"));

        ShopServer.setCardChargeSucceeds(true);
        enterCard(pay, "4111111111111111", "123");
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        OrderConfirmActivity confirm = confirmation();

        List<String> orders = ordersOnShop();
        assertEquals(before.size() + 1, orders.size());
        // The new order is the last id in the shop's list, which is the one the confirmation
        // screen must name.
        String orderId = orders.get(orders.size() - 1);
        List<String> screen = screen(confirm);
        assertTrue(screen.toString(), screen.contains("Order " + orderId));
        assertTrue(screen.toString(), screen.contains("1,99 €"));
        // the shop got the cart file (both photos, the address) and charged the card
        JSONObject sent = cartFileOf(orderId);
        JSONArray items = sent.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(firstPhoto, items.getJSONObject(0).getString("itemID"));
        assertEquals("Calle Mayor 1", sent.getJSONObject("ShippingAddress").getString("address1"));
        JSONObject order = orderOnShop(orderId);
        // The shop records the last four digits of the card, so "1111" comes from the number
        // entered above.
        assertEquals("cc", order.getString("payType"));
        assertEquals("1111", order.getString("ccLast4"));
    }

    @Test
    public void payOnline_theServicePageOpens_itsReturnIsTheResult() throws Exception {
        PaymentActivity pay = cartToPayment("sea.jpg");
        List<String> before = ordersOnShop();
        WebView web = (WebView) pay.findViewById(R.id.web);

        // Both conditions are waited for because the page is shown only once the view is visible
        // and a URL has been loaded into it.
        pay.findViewById(R.id.btnPayPayPal).performClick();
        Flow.waitUntil("the payment page", () -> web.getVisibility() == View.VISIBLE
                && shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        // The payment page must come from the local shop on its test port.
        assertTrue(page, page.startsWith("http://localhost:" + TestPurpleRainApp.shop.port() + "/services/webpay/auth.php"));
        pageLoaded(web, page);
        // The customer can only act on the page if the screen is not closing and no progress
        // dialog covers it.
        assertFalse("the page is not covered", pay.isFinishing() || anyProgressShowing());

        // the customer approves on the page; the page goes back to the shop, whose answer is read
        String approve = link(get(page), "approve");
        // On this return link the client answers true, so the app reads the shop's answer itself
        // instead of letting the WebView load the page.
        assertTrue("the app takes the way back to the shop", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, approve));
        List<String> error = alertTexts("the declined payment");
        assertEquals("Payment declined", error.get(0));
        assertFalse(web.getVisibility() == View.VISIBLE);
        assertEquals(before, ordersOnShop());
        tapOk(latestDialog("error"));

        ShopServer.setCardChargeSucceeds(true);
        pay.findViewById(R.id.btnPayPayPal).performClick();
        // The first page's URL is kept, so this wait ends only when a second payment session has
        // loaded a different page.
        Flow.waitUntil("a new payment page", () -> !page.equals(shadowOf(web).getLastLoadedUrl()));
        pageLoaded(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(get(shadowOf(web).getLastLoadedUrl()), "approve"));
        OrderConfirmActivity confirm = confirmation();
        List<String> orders = ordersOnShop();
        assertEquals(before.size() + 1, orders.size());
        List<String> screen = screen(confirm);
        assertTrue(screen.toString(), screen.contains("Order " + orders.get(orders.size() - 1)));
        assertEquals("paypal", orderOnShop(orders.get(orders.size() - 1)).getString("payType"));
    }

    @Test
    public void cardWithThreeDSecure_issuerPageOpens_itsAnswerIsTheResult() throws Exception {
        PaymentActivity pay = cartToPayment("lake.jpg");
        List<String> before = ordersOnShop();
        WebView web = (WebView) pay.findViewById(R.id.web);
        // the payment screen reads the browser's details from the shop's page in a hidden WebView
        WebView info = ReflectionHelpers.getField(ThreeDSecureHelper.getInstance(), "mWebView");
        String infoPage = shadowOf(info).getLastLoadedUrl();
        assertEquals("http://" + TestPurpleRainApp.shop.baseHost() + "/services/webview_info.php", infoPage);
        // The test finishes the page load and passes the fetched body to the app's script, the
        // same way a page load would.
        shadowOf(info).getWebViewClient().onPageFinished(info, infoPage);
        String browser = get(infoPage);
        runPageScript(info, browser);
        // The shop's page echoes the Accept header, and the app must keep exactly that value.
        String accept = new JSONObject(browser).getString("acceptHeader");
        assertEquals(accept, AndroidUtils.getBrowserInfoAcceptHeader());

        enterCard(pay, THREE_D_SECURE_CARD, "123");
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        confirmOnIssuerPage(web);
        List<String> error = alertTexts("the declined payment");
        assertEquals("Payment declined", error.get(0));
        Flow.waitUntil("back to the card form", () -> web.getVisibility() != View.VISIBLE);
        assertEquals(before, ordersOnShop());
        tapOk(latestDialog("error"));

        ShopServer.setCardChargeSucceeds(true);
        enterCard(pay, THREE_D_SECURE_CARD, "123");
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        confirmOnIssuerPage(web);
        OrderConfirmActivity confirm = confirmation();
        List<String> orders = ordersOnShop();
        assertEquals(before.size() + 1, orders.size());
        assertTrue(screen(confirm).contains("Order " + orders.get(orders.size() - 1)));
        JSONObject order = orderOnShop(orders.get(orders.size() - 1));
        assertEquals("cc", order.getString("payType"));
        // "3220" is the last four digits of THREE_D_SECURE_CARD.
        assertEquals("3220", order.getString("ccLast4"));
        // the browser's details went with the card payment, for the issuer's page
        assertEquals(accept, paymentFields().getString("barclay_browser_acceptHeader"));
    }

    private static final String THREE_D_SECURE_CARD = "4000000000003220";

    /**
     * What the WebView does with the issuer's page: the cardholder confirms, the page goes back to the shop, and
     * the app's script hands the body of the shop's page to the app's "handler".
     */
    private static void confirmOnIssuerPage(WebView web) throws Exception {
        // The wait also needs the page data to differ from lastIssuerPage, so on the second
        // payment it does not end on the previous issuer page.
        Flow.waitUntil("the issuer's page", () -> web.getVisibility() == View.VISIBLE
                && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && !shadowOf(web).getLastLoadDataWithBaseURL().data.equals(lastIssuerPage));
        lastIssuerPage = shadowOf(web).getLastLoadDataWithBaseURL().data;
        pageLoaded(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertFalse("the page is not covered", anyProgressShowing());
        String back = link(lastIssuerPage, "approve");
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Unlike the online payment, this return link answers false, so the shop's page stays in
        // the WebView and its body reaches the app only through the script.
        assertFalse("the shop's page loads in the WebView", client.shouldOverrideUrlLoading(web, back));
        client.onPageStarted(web, back, null);
        String body = get(back);
        client.onPageFinished(web, back);
        runPageScript(web, body);
    }

    /** The app's script "window.handler.show(document.body.innerHTML)", run on a page whose body is given. */
    private static void runPageScript(WebView web, String body) throws Exception {
        // The app must have asked the WebView to run exactly this script; its result is then
        // delivered by calling the registered "handler" object's show method.
        assertEquals("javascript:window.handler.show(document.body.innerHTML);", shadowOf(web).getLastLoadedUrl());
        Object handler = shadowOf(web).getJavascriptInterface("handler");
        java.lang.reflect.Method show = handler.getClass().getMethod("show", String.class);
        // setAccessible is set so the call also works when the handler's class is not public.
        show.setAccessible(true);
        show.invoke(handler, body);
    }

    /**
     * Holds the data of the last issuer page handled, so the next payment can wait for a fresh
     * one.
     */
    private static String lastIssuerPage = "";

    /** The fields of the newest payment the stand-in holds (its state file). */
    private static JSONObject paymentFields() throws Exception {
        JSONObject state = ShopApi.shopState();
        JSONObject attempts = state.getJSONObject("payAttempts");
        JSONObject last = null;
        // The loop keeps the entry met last while iterating the keys. With no payment attempts,
        // last stays null and the return line throws a NullPointerException.
        for (java.util.Iterator<String> it = attempts.keys(); it.hasNext(); ) {
            last = attempts.getJSONObject(it.next());
        }
        return last.getJSONObject("fields");
    }

    /** The WebView's report of a page it loaded. */
    private static void pageLoaded(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /**
     * A ProgressDialog that is still showing means something covers the screen.
     */
    private static boolean anyProgressShowing() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void promoCode_validThenAlreadyUsedThenUnknown() throws Exception {
        signUp();
        Cart.CartItem item = addPhoto("party.jpg");
        // Two 8x10 prints make the paid part of the cart. The code takes 10% of 2,98, which is
        // 0,298 and is shown as -0,30. That leaves a total of 4,67.
        item.setQuantity("8x10", 2, true);
        shipToMadrid();
        ShoppingCartActivity cart = uploadAndOpenCart();

        // valid: the cart is priced with the code (10% of the 2,98 EUR of paid prints)
        enterPromo(cart, "welcome10");
        List<String> screen = screen(cart);
        assertTrue(screen.toString(), screen.contains("10% off your order"));
        assertTrue(screen.toString(), screen.contains("-0,30 €"));
        assertTrue(screen.toString(), screen.contains("4,67 €"));

        ShopServer.setCardChargeSucceeds(true);
        PaymentActivity pay = continueToPayment(cart);
        enterCard(pay, "4111111111111111", "123");
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        confirmation();
        // Charges go back to declining as soon as the order is confirmed.
        ShopServer.setCardChargeSucceeds(false);
        // The code was typed as "welcome10", but the shop records it as "WELCOME10".
        assertEquals("WELCOME10", orderOnShop(lastOrderOnShop()).getString("promoCode"));

        // the same customer's next cart
        newCart();
        addPhoto("party2.jpg").setQuantity("8x10", 2, true);
        shipToMadrid();
        cart = uploadAndOpenCart();

        enterPromo(cart, "WELCOME10");
        assertEquals("[Promo code, You have already used the promo code WELCOME10., OK]", alertTexts("used").toString());
        tapOk(latestDialog("used"));
        // One less than the current count is passed. That way a price request already made when
        // the code was taken off can satisfy the wait.
        waitForPrice(cart, count("prints.get_price") - 1);
        screen = screen(cart);
        // With the code gone, the same two prints cost 4,97, which is 4,67 plus the 0,30 discount.
        assertTrue("the code is taken off: " + screen, screen.contains("Enter a promo code") && screen.contains("4,97 €"));

        enterPromo(cart, "NOPE77");
        assertEquals("[Promo code, The promo code NOPE77 is not valid., OK]", alertTexts("unknown").toString());
        tapOk(latestDialog("unknown"));
        assertEquals("", Cart.getInstance().getPromoCode());
    }

    @Test
    public void cardForm_whatCannotBeChargedStopsBeforeTheShop() throws Exception {
        PaymentActivity pay = cartToPayment("field.jpg");
        int checkouts = count("prints.checkout");
        EditText number = (EditText) pay.findViewById(R.id.edtCreditCartNumber);
        View payByCard = pay.findViewById(R.id.btnCreditCardPay);

        payByCard.performClick();
        assertEquals("Please enter a valid card number.", ShadowToast.getTextOfLatestToast());

        // This number differs from the valid one only in its last digit, and it must be refused by
        // an alert before anything is sent.
        number.setText("4111111111111112");
        payByCard.performClick();
        assertEquals("[Invalid card, The card number is not valid. Please check it and try again., OK]",
                alertTexts("the invalid card").toString());
        tapOk(latestDialog("invalid card"));

        number.setText("4111111111111111");
        payByCard.performClick();
        assertEquals("Please choose the expiry date.", ShadowToast.getTextOfLatestToast());

        // This call supplies the number and an expiry, but leaves the security code empty, so the
        // next refusal is for the code alone.
        enterCard(pay, "4111111111111111", "");
        payByCard.performClick();
        assertEquals("Please enter the security code.", ShadowToast.getTextOfLatestToast());

        // The condition is always true, so the wait only gives pending work a turn before the
        // checkout count is compared.
        Flow.waitUntil("idle", () -> true);
        // An unchanged checkout count shows that none of the refused attempts reached the shop.
        assertEquals(checkouts, count("prints.checkout"));
        assertTrue(payByCard.isEnabled());
    }

    @Test
    public void payOnline_cancelledOnThePage_nothingIsOrdered() throws Exception {
        PaymentActivity pay = cartToPayment("rain.jpg");
        List<String> before = ordersOnShop();
        WebView web = (WebView) pay.findViewById(R.id.web);
        pay.findViewById(R.id.btnPayPayPal).performClick();
        Flow.waitUntil("the payment page", () -> web.getVisibility() == View.VISIBLE
                && shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        pageLoaded(web, page);

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(get(page), "cancel"));
        assertEquals("[Payment cancelled, The payment was cancelled., OK]", alertTexts("cancelled").toString());
        assertFalse(web.getVisibility() == View.VISIBLE);
        assertEquals(before, ordersOnShop());
    }

    @Test
    public void nothingToPay_theOrderIsPlacedWithoutACard() throws Exception {
        signUp();
        addPhoto("free.jpg");
        shipToMadrid();
        ShoppingCartActivity cart = uploadAndOpenCart();
        enterPromo(cart, "FREESHIP");
        assertTrue(screen(cart).toString(), screen(cart).contains("0,00 €"));

        continueToPayment(cart);
        confirmation();
        JSONObject order = orderOnShop(lastOrderOnShop());
        assertEquals("free", order.getString("payType"));
        // Charges are still set to decline here, so the order is placed without any card charge.
        assertFalse(ShopServer.cardChargeSucceeds());
    }

    @Test
    public void nothingToPay_leavingAndComingBack_sendsTheOrderOnce() throws Exception {
        signUp();
        addPhoto("free2.jpg");
        shipToMadrid();
        ShoppingCartActivity cart = uploadAndOpenCart();
        enterPromo(cart, "FREESHIP");
        int checkouts = count("prints.checkout");

        cart.findViewById(R.id.btnContinue).performClick();
        // A one-element array holds the started intent, because the lambda can only capture
        // effectively final locals.
        Intent[] payment = {null};
        Flow.waitUntil("the payment screen", () -> (payment[0] = nextStarted()) != null
                && PaymentActivity.class.getName().equals(payment[0].getComponent().getClassName()));
        // the customer leaves the payment screen while the free order is sent, and comes back
        Robolectric.buildActivity(PaymentActivity.class, payment[0]).setup().pause().resume();
        confirmation();
        Flow.waitUntil("idle", () -> true);
        // The shop must see exactly one more checkout, so resuming does not send the order again.
        assertEquals(checkouts + 1, count("prints.checkout"));
    }

    private static void enterPromo(ShoppingCartActivity cart, String code) {
        cart.findViewById(R.id.text_promo_code).performClick();
        android.app.Dialog d = latestDialog("the promo code dialog");
        ((EditText) d.findViewById(R.id.text_promo_code)).setText(code);
        // The price-request count is taken before the tap, so waitForPrice waits for the request
        // that this code triggers.
        int prices = count("prints.get_price");
        d.findViewById(R.id.btnEnterPromoCode).performClick();
        waitForPrice(cart, prices);
    }
}
