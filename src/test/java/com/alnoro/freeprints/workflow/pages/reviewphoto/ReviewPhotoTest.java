/*
 * Places a card order for a new customer, then opens it again through the app's menu: My orders,
 * the order's detail, its Preview. The test checks that the preview lists the same photos the
 * order uploaded, and that a tap opens the full-screen browser with the album's photo list and the
 * tapped position. placeOrderOf returns the sorted upload addresses, which are compared with the
 * preview's paths once their query strings are removed.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.account.MyOrderDetailActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.FullScreenPhotoBrowserActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shopserver.ShopServer;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A past order's photos, shown again from its album on the shop: My orders → the order → Preview. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPhotoTest {

    /**
     * Each test ends with card charges declining again, because placeOrderOf switches them to
     * succeed.
     */
    @After
    public void billingBackToDecline() {
        ShopServer.setCardChargeSucceeds(false);
    }

    @Test
    public void pastOrderPhotosShownFromItsAlbum() throws Exception {
        List<String> ordered = placeOrderOf("beach.jpg:2400:1600", "dune.jpg:1600:2400");

        // later: the app opened again, My orders, the order, its Preview
        StartActivity home = home();
        drawer(home, R.id.menu_myorders_layout);
        // The list is polled with short idle steps. It needs at least two children because the
        // click below uses position 1.
        Flow.waitUntil("the order in My orders", () -> {
            idle(100);
            ExpandableListView orders = home.findViewById(R.id.purchased_list);
            return orders != null && orders.getChildCount() > 1;
        });
        ExpandableListView orders = home.findViewById(R.id.purchased_list);
        orders.performItemClick(orders.getChildAt(1), 1, orders.getItemIdAtPosition(1));
        MyOrderDetailActivity detail = opened(MyOrderDetailActivity.class);
        Flow.waitUntil("the order's Preview", () -> {
            idle(100);
            return detail.findViewById(R.id.tv_preview).getVisibility() == android.view.View.VISIBLE;
        });
        detail.findViewById(R.id.tv_preview).performClick();
        ReviewPhotoActivity review = opened(ReviewPhotoActivity.class);
        Flow.waitUntil("the album's photos", () -> {
            idle(100);
            // The preview is ready once its adapter holds both ordered photos.
            return review.photoAdapter.getCount() == 2;
        });
        assertTrue(screen(review).toString(), screen(review).contains("My photos"));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < review.photoAdapter.getCount(); i++) {
            String path = review.photoAdapter.getItem(i).lowResPath;
            // Each path is cut at its '?', and both lists are sorted, so the comparison ignores
            // query strings and order.
            shown.add(path.substring(0, path.indexOf('?')));
        }
        Collections.sort(shown);
        assertEquals("the photos the order uploaded", ordered, shown);

        // a tap shows the photo full screen, among the album's photos
        com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView.TwoWayGridView grid =
                review.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent full = started(FullScreenPhotoBrowserActivity.class);
        assertEquals(2, full.getStringArrayListExtra("ImageUrlList").size());
        // The tap was at position 1, so the browser must open on photo 1 out of the two.
        assertEquals(1, full.getIntExtra("CurrentPosition", -1));
        assertTrue(full.getBooleanExtra("IsReviewPhoto", false));
    }

    /** A new customer's order of these photos, paid by card (the billing stand-in paying); the uploads' addresses. */
    private static List<String> placeOrderOf(String... photos) throws Exception {
        photosOnDevice(photos);
        String[] names = new String[photos.length];
        for (int i = 0; i < photos.length; i++) {
            // Only the part before the first ':' is a file name, and that is what photo picking
            // uses.
            names[i] = photos[i].split(":")[0];
        }
        SelectSizeActivity sizes = pickPhotos(names);
        signUp("Ana");
        ShoppingCartActivity cart = checkOutToCart(sizes);
        List<String> uploads = new ArrayList<>();
        // The upload addresses are read from the cart before continuing, and sorted like the
        // preview list so the two can be compared.
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            uploads.add(item.getUriFallBack());
        }
        Collections.sort(uploads);
        cart.findViewById(R.id.btnContinue).performClick();
        PaymentActivity pay = opened(PaymentActivity.class);
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        // The expiry date is set by opening the picker and pressing its positive button, which
        // accepts the date it shows.
        pay.findViewById(R.id.payment_btnShowDatePicker).performClick();
        press((AlertDialog) dialog("the expiry date"), DialogInterface.BUTTON_POSITIVE);
        // Charges are switched to succeed only now, just before the card payment.
        ShopServer.setCardChargeSucceeds(true);
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        OrderConfirmActivity confirm = CheckoutFixture.confirmation();
        assertTrue(screen(confirm).toString(), screen(confirm).contains("Thank you for your order!"));
        return uploads;
    }
}
