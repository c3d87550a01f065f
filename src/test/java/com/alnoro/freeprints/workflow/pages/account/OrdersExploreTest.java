package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ExpandableListView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrdersExploreTest {
    static String t(Activity a) { return Flow.texts(a.getWindow().getDecorView()).toString().replace("\n", "|"); }
    @Test
    public void explore() throws Exception {
        String email = "ord" + System.nanoTime() + "@example.com";
        String session = ShopApi.createAccount(email, "Secret123", "Ana", "Lopez");
        ShopApi.addAddress(session, "Ana", "Lopez", "Calle Mayor 1", "Madrid", "28013");
        String o1 = ShopApi.placeOrder(session, "ITEM" + System.nanoTime(), 3, ShopApi.shipTo("Ana", "Lopez", "Calle Mayor 1", "Madrid", "28013"));
        System.out.println("ORDER " + o1);
        StartActivity home = Steps.home();
        Steps.signIn(home, email, "Secret123");
        Steps.drawer(home, R.id.menu_myorders_layout, MyOrdersFragment.class);
        ExpandableListView list = home.findViewById(R.id.purchased_list);
        Steps.waitFor("orders", () -> list.getChildCount() > 1);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        MyOrderDetailActivity detail = Steps.next(home, MyOrderDetailActivity.class);
        System.out.println("DETAIL " + t(detail));
        try {
            Steps.tapText(detail.getWindow().getDecorView(), "Order details");
            OrderSummaryActivity sum = Steps.next(detail, OrderSummaryActivity.class);
            Steps.waitFor("x", () -> true);
            System.out.println("SUMMARY " + t(sum));
        } catch (Throwable e) { e.printStackTrace(); }
        try {
            Steps.tapText(detail.getWindow().getDecorView(), "Reorder prints");
            Steps.waitFor("x", () -> true);
            System.out.println("REORDER dialogs " + Steps.dialogTexts() + " next " + Steps.nextScreen(detail) + " cart " + com.alnoro.freeprints.Cart.getInstance().getItems().size());
        } catch (Throwable e) { e.printStackTrace(); }
        Steps.tapText(detail.getWindow().getDecorView(), "Cancel my order");
        System.out.println("CANCEL1 " + Steps.dialogTexts());
        Steps.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        FeedbackCancelOrderQuestionActivity q = Steps.next(detail, FeedbackCancelOrderQuestionActivity.class);
        System.out.println("CANCELQ " + t(q));
        Steps.tapText(q.getWindow().getDecorView(), "I ordered the wrong photos");
        SelfServiceOrderConfirmActivity c = Steps.next(q, SelfServiceOrderConfirmActivity.class);
        Steps.waitFor("x", () -> true);
        System.out.println("CONFIRM " + t(c));
        System.out.println("CALLS " + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog());
    }
}
