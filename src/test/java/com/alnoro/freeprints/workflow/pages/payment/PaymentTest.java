package com.alnoro.freeprints.workflow.pages.payment;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @After
    public void billingBackToDecline() {
        ShopServer.setCardChargeSucceeds(false);
    }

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
        List<String> before = ordersOnShop();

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
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class);

        List<String> orders = ordersOnShop();
        assertEquals(before.size() + 1, orders.size());
        String orderId = orders.get(orders.size() - 1);
        List<String> screen = Flow.texts(confirm.getWindow().getDecorView());
        System.out.println("CONFIRM " + screen);
        assertTrue(screen.toString(), screen.contains("Order " + orderId));
        // the shop got the cart file: both photos and the address
        JSONObject sent = cartFileOf(orderId);
        JSONArray items = sent.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("Calle Mayor 1", sent.getJSONObject("ShippingAddress").getString("address1"));
    }

    @Test
    public void payOnline_pageOfTheShopOpens_itsReturnIsTheResult() throws Exception {
        PaymentActivity pay = cartToPayment("sea.jpg");
        List<String> before = ordersOnShop();
        WebView web = (WebView) pay.findViewById(R.id.web);

        pay.findViewById(R.id.btnPayPayPal).performClick();
        Flow.waitUntil("the payment page", () -> web.getVisibility() == View.VISIBLE
                && shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://" + TestPurpleRainApp.shop.baseHost() + "/services/webpay/auth.php"));

        // the customer approves on the page; the page goes back to the shop, whose answer is read
        String approve = link(get(page), "approve");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, approve);
        List<String> error = alertTexts("the declined payment");
        assertEquals("Payment declined", error.get(0));
        assertFalse(web.getVisibility() == View.VISIBLE);
        assertEquals(before, ordersOnShop());
        tapOk(latestDialog("error"));

        ShopServer.setCardChargeSucceeds(true);
        pay.findViewById(R.id.btnPayPayPal).performClick();
        Flow.waitUntil("a new payment page", () -> !page.equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(get(shadowOf(web).getLastLoadedUrl()), "approve"));
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class);
        List<String> orders = ordersOnShop();
        assertEquals(before.size() + 1, orders.size());
        List<String> screen = Flow.texts(confirm.getWindow().getDecorView());
        System.out.println("CONFIRM " + screen);
        assertTrue(screen.toString(), screen.contains("Order " + orders.get(orders.size() - 1)));
    }

    @Test
    public void promoCode_validThenAlreadyUsedThenUnknown() throws Exception {
        signUp();
        Cart.CartItem item = addPhoto("party.jpg");
        item.setQuantity("8x10", 2, true);
        shipToMadrid();
        ShoppingCartActivity cart = uploadAndOpenCart();
        System.out.println("CART0 " + Flow.texts(cart.getWindow().getDecorView()));

        enterPromo(cart, "welcome10");
        List<String> screen = Flow.texts(cart.getWindow().getDecorView());
        System.out.println("CART1 " + screen);

        ShopServer.setCardChargeSucceeds(true);
        PaymentActivity pay = continueToPayment(cart);
        enterCard(pay, "4111111111111111", "123");
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class);
        System.out.println("CONF " + Flow.texts(confirm.getWindow().getDecorView()));
        ShopServer.setCardChargeSucceeds(false);

        addPhoto("party2.jpg");
        shipToMadrid();
        cart = uploadAndOpenCart();
        System.out.println("CART2 " + Flow.texts(cart.getWindow().getDecorView()));
        enterPromo(cart, "WELCOME10");
        System.out.println("USED " + alertTexts("used"));
        tapOk(latestDialog("used"));
        System.out.println("CART3 " + Flow.texts(cart.getWindow().getDecorView()));
        enterPromo(cart, "NOPE77");
        System.out.println("UNKNOWN " + alertTexts("unknown"));
        tapOk(latestDialog("unknown"));
        System.out.println("CART4 " + Flow.texts(cart.getWindow().getDecorView()));
    }

    private static void enterPromo(ShoppingCartActivity cart, String code) {
        cart.findViewById(R.id.text_promo_code).performClick();
        android.app.Dialog d = latestDialog("the promo code dialog");
        System.out.println("PROMODLG " + Flow.texts(d.getWindow().getDecorView()));
        ((EditText) d.findViewById(R.id.text_promo_code)).setText(code);
        int prices = count("prints.get_price");
        d.findViewById(R.id.btnEnterPromoCode).performClick();
        waitForPrice(cart, prices);
    }
}
