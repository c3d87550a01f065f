package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.account.MyOrderDetailActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewProbeTest {
    @After
    public void unpaid() { ShopServer.setCardChargeSucceeds(false); }

    @Test
    public void probe() throws Exception {
        photosOnDevice("beach.jpg:2400:1600", "dune.jpg:1600:2400");
        StartActivity home = home();
        SelectSizeActivity sizes = pickPhotos(home, "beach.jpg", "dune.jpg");
        signUp("Ana");
        ShoppingCartActivity cart = checkOutToCart(sizes);
        cart.findViewById(R.id.btnContinue).performClick();
        PaymentActivity pay = opened(PaymentActivity.class);
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        pay.findViewById(R.id.payment_btnShowDatePicker).performClick();
        AlertDialog d = (AlertDialog) dialog("date");
        press(d, DialogInterface.BUTTON_POSITIVE);
        ShopServer.setCardChargeSucceeds(true);
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        OrderConfirmActivity confirm = opened(OrderConfirmActivity.class);
        System.out.println("CONFIRM " + screen(confirm));
        home = home();
        final StartActivity h = home;
        drawer(home, R.id.menu_myorders_layout);
        Flow.waitUntil("orders", () -> { idle(100); return h.findViewById(R.id.purchased_list) != null && ((ExpandableListView) h.findViewById(R.id.purchased_list)).getChildCount() > 1; });
        ExpandableListView list = home.findViewById(R.id.purchased_list);
        System.out.println("ORDERS " + texts(home.findViewById(R.id.root_layout)));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        MyOrderDetailActivity detail = opened(MyOrderDetailActivity.class);
        Flow.waitUntil("i", () -> true); idle(1000);
        System.out.println("DETAIL " + screen(detail) + " preview=" + detail.findViewById(R.id.tv_preview).getVisibility());
        detail.findViewById(R.id.tv_preview).performClick();
        idle(500);
        ReviewPhotoActivity review = opened(ReviewPhotoActivity.class);
        Flow.waitUntil("i", () -> true); idle(2000); Flow.waitUntil("i", () -> true);
        System.out.println("REVIEW " + screen(review) + " album=" + review.albumId + " n=" + review.photoAdapter.getCount() + " calls=" + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog());
        try { Flow.waitUntil("photos", () -> { idle(100); return review.photoAdapter.getCount() > 0; }); } catch (Throwable t) { System.out.println("NOPHOTOS " + t); }
        System.out.println("REVIEW2 " + screen(review) + " n=" + review.photoAdapter.getCount());
        for (int i = 0; i < review.photoAdapter.getCount(); i++) System.out.println("PHOTO " + review.photoAdapter.getItem(i).lowResPath + " " + review.photoAdapter.getItem(i).name);
    }
}
