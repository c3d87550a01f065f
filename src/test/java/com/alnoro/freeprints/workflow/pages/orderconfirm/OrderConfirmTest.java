package com.alnoro.freeprints.workflow.pages.orderconfirm;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.workflow.pages.account.MyOrderDetailActivity;
import com.alnoro.freeprints.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderQuestionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The confirmation screens: after paying, after cancelling an order, after asking for a reprint. */
@RunWith(RobolectricTestRunner.class)
public class OrderConfirmTest {

    @Before
    public void start() {
        launchApp();
    }

    private static MyOrderDetailActivity openOrder(String orderId) {
        drainStarted();
        Intent i = new Intent(Flow.context(), OrderHistoryActivity.class);
        i.putExtra("from_where", "from_my_orders");
        OrderHistoryActivity history = Flow.start(i);
        Flow.waitUntil("the order list", () -> findText(history.getWindow().getDecorView(), "prints") != null);
        tap(history.getWindow().getDecorView(), "prints");
        MyOrderDetailActivity detail = open(MyOrderDetailActivity.class);
        Flow.waitUntil("x", () -> true);
        System.out.println("DETAIL " + Flow.texts(detail.getWindow().getDecorView()));
        return detail;
    }

    @Test
    public void afterPaying_theConfirmationShowsTheOrderTheShopCreated() throws Exception {
        OrderConfirmActivity confirm = placeOrder("one.jpg", "two.jpg");
        String id = lastOrderOnShop();
        List<String> screen = Flow.texts(confirm.getWindow().getDecorView());
        System.out.println("CONFIRM " + screen);
        assertTrue(screen.toString(), screen.contains("Order " + id));
    }

    @Test
    public void cancellingAnOrder_showsTheCancellation() throws Exception {
        placeOrder("three.jpg");
        String id = lastOrderOnShop();
        MyOrderDetailActivity detail = openOrder(id);
        tap(detail.getWindow().getDecorView(), "Cancel my order");
        tapOk(latestDialog("are you sure"));
        FeedbackCancelOrderQuestionActivity reasons = open(FeedbackCancelOrderQuestionActivity.class);
        System.out.println("REASONS " + Flow.texts(reasons.getWindow().getDecorView()));
        List<String> r = Flow.texts(reasons.getWindow().getDecorView());
        tap(reasons.getWindow().getDecorView(), r.get(3));
        SelfServiceOrderConfirmActivity done = open(SelfServiceOrderConfirmActivity.class);
        System.out.println("CANCELLED " + Flow.texts(done.getWindow().getDecorView()));
    }

    @Test
    public void reprintOfAShippedOrder_showsTheReprint() throws Exception {
        placeOrder("four.jpg");
        String id = lastOrderOnShop();
        TestPurpleRainApp.shop.advanceClock(50L * 3600 * 1000);
        MyOrderDetailActivity detail = openOrder(id);
        tap(detail.getWindow().getDecorView(), "My order is late");
        com.alnoro.freeprints.workflow.pages.addressbook.SelfServiceReviewAddressActivity review =
                open(com.alnoro.freeprints.workflow.pages.addressbook.SelfServiceReviewAddressActivity.class);
        Flow.waitUntil("x", () -> true);
        System.out.println("REVIEW " + Flow.texts(review.getWindow().getDecorView()));
        tap(review.getWindow().getDecorView(), "This address is correct");
        android.app.Dialog check = latestDialog("check your address");
        System.out.println("CHECK " + Flow.texts(check.getWindow().getDecorView()));
        tapOk(check);
        SelfServiceReprintOrderConfirmActivity done = open(SelfServiceReprintOrderConfirmActivity.class);
        Flow.waitUntil("x", () -> true);
        System.out.println("REPRINTED " + Flow.texts(done.getWindow().getDecorView()));
    }
}
