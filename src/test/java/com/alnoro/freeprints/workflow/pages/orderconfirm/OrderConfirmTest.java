/*
 * Checks the three confirmation screens against the order the shop server stored: after a card
 * payment, after cancelling from the order's page, and after asking for a reprint of a late order.
 * Each test launches the app, places a new order through CheckoutFixture, then reads the order
 * back from the server's files. It compares the id, date, total, cancelled flag or reprint count
 * with the texts on screen.
 */
package com.alnoro.freeprints.workflow.pages.orderconfirm;

import android.content.Intent;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.workflow.pages.account.MyOrderDetailActivity;
import com.alnoro.freeprints.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.SelfServiceReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderQuestionActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The confirmation screens, each showing the order the stand-in holds: after paying, after cancelling an order and
 * after asking for a reprint (both from the order's page in My orders).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderConfirmTest {

    /**
     * Runs before each test, so every test starts from a launched app with its started-activity
     * queue drained.
     */
    @Before
    public void start() {
        launchApp();
    }

    /** My orders (as the drawer and the sign-in forward open it), then the order's row. */
    private static MyOrderDetailActivity openOrder() {
        // Drops activities started earlier so that open() below only sees those this path starts.
        drainStarted();
        Intent i = new Intent(Flow.context(), OrderHistoryActivity.class);
        // The same extra the drawer and the sign-in forward set when they open My orders.
        i.putExtra("from_where", "from_my_orders");
        OrderHistoryActivity history = Flow.start(i);
        // The row is found by the text "prints"; waiting for it means the list has loaded from the
        // shop.
        Flow.waitUntil("the order list", () -> findText(history.getWindow().getDecorView(), "prints") != null);
        tap(history.getWindow().getDecorView(), "prints");
        MyOrderDetailActivity detail = open(MyOrderDetailActivity.class);
        Flow.waitUntil("idle", () -> true);
        return detail;
    }

    @Test
    public void afterPaying_theConfirmationShowsTheOrderTheShopCreated() throws Exception {
        OrderConfirmActivity confirm = placeOrder("one.jpg", "two.jpg");
        JSONObject order = orderOnShop(lastOrderOnShop());

        List<String> screen = screen(confirm);
        assertTrue(screen.toString(), screen.contains("Order " + order.getString("id")));
        assertTrue(screen.toString(), screen.contains(order.getString("date_ordered")));
        // the line of the two prints, and the total the shop charged
        int line = screen.indexOf("10×15");
        assertEquals("2", screen.get(line - 1));
        assertEquals(1.99, order.getJSONObject("quote").getDouble("total"), 0.001);
        // The money format puts a comma and a euro sign after the number; screen() already turned
        // the no-break space into a plain space.
        assertEquals("1,99 €", screen.get(screen.indexOf("Total") + 1));
    }

    @Test
    public void cancellingAnOrder_theConfirmationShowsTheRefund() throws Exception {
        placeOrder("three.jpg");
        String id = lastOrderOnShop();
        MyOrderDetailActivity detail = openOrder();
        tap(detail.getWindow().getDecorView(), "Cancel my order");
        // The are-you-sure dialog must be accepted before the reason screen opens.
        tapOk(latestDialog("are you sure"));
        FeedbackCancelOrderQuestionActivity reasons = open(FeedbackCancelOrderQuestionActivity.class);
        tap(reasons.getWindow().getDecorView(), "I ordered the wrong photos");

        SelfServiceOrderConfirmActivity done = open(SelfServiceOrderConfirmActivity.class);
        // Checked only after the confirmation screen opened, once the reason has been sent.
        assertTrue(orderOnShop(id).getBoolean("cancelled"));
        List<String> screen = screen(done);
        assertTrue(screen.toString(), screen.contains("Your order was cancelled."));
        assertTrue(screen.toString(), screen.contains("Order " + id));
        // The refund is the whole 1,99 € a one-photo order costs, shown negative.
        assertEquals("-1,99 €", screen.get(screen.indexOf("Refund") + 1));
    }

    @Test
    public void reprintOfALateOrder_theConfirmationShowsTheReprint() throws Exception {
        placeOrder("four.jpg");
        String id = lastOrderOnShop();
        // two days later the order has shipped
        TestPurpleRainApp.shop.advanceClock(TWO_DAYS);
        // The finally puts the server's clock back even when reprint fails, so later tests see the
        // usual time.
        try {
            reprint(id);
        } finally {
            TestPurpleRainApp.shop.advanceClock(-TWO_DAYS);
        }
    }

    /**
     * Fifty hours, slightly more than two days: 50 × 3600 × 1000 = 180,000,000 ms.
     */
    private static final long TWO_DAYS = 50L * 3600 * 1000;

    private static void reprint(String id) throws Exception {
        MyOrderDetailActivity detail = openOrder();
        tap(detail.getWindow().getDecorView(), "My order is late");
        SelfServiceReviewAddressActivity review = open(SelfServiceReviewAddressActivity.class);
        tap(review.getWindow().getDecorView(), "This address is correct");
        // The address dialog must be accepted before the reprint confirmation starts.
        tapOk(latestDialog("check your address"));

        SelfServiceReprintOrderConfirmActivity done = open(SelfServiceReprintOrderConfirmActivity.class);
        // Exactly one reprint must be recorded for the one request.
        assertEquals(1, orderOnShop(id).getJSONArray("reprints").length());
        List<String> screen = screen(done);
        assertTrue(screen.toString(), screen.contains(id));
        assertTrue(screen.toString(), screen.contains("Reprinting"));
        assertTrue(screen.toString(), screen.contains("Your reprinted photos arrive in 5 to 10 business days."));
    }
}
