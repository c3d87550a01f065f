package com.alnoro.freeprints.workflow.pages.selectsize;

import android.app.Dialog;
import android.widget.NumberPicker;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;

@RunWith(RobolectricTestRunner.class)
public class SizeProbeTest {
    @Test
    public void probe() throws Exception {
        photosOnDevice("a.jpg:1800:1200", "b.jpg:1200:1800", "small.jpg:300:200");
        com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.launchApp();
        com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.signUp();
        SelectSizeActivity ss = pickPhotos("a.jpg", "b.jpg", "small.jpg");
        System.out.println("SS " + screen(ss));
        tap(ss.findViewById(R.id.select_size_bar_container), "13\u2009×\u200918");
        Dialog d = dialog("qty");
        System.out.println("QTY " + Flow.texts(d.getWindow().getDecorView()));
        NumberPicker np = (NumberPicker) d.findViewById(R.id.picker_price);
        System.out.println("LABELS " + java.util.Arrays.toString(np.getDisplayedValues()) + " v=" + np.getValue());
        d.findViewById(R.id.increment).performClick(); for (int k = 0; k < 20; k++) { idle(50); np.computeScroll(); }
        System.out.println("after + v=" + np.getValue());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(300);
        System.out.println("SS2 " + screen(ss));
        for (Cart.CartItem it : Cart.getInstance().getItems()) System.out.println("ITEM " + it.getItemName() + " " + it.getSizeList() + " " + it.getQuantity("5x7") + " " + it.getQuantity("4x6"));
        ss.onOptionsItemSelected(new RoboMenuItem(R.id.navigate_next)); idle(300);
        Dialog w = ShadowDialog.getLatestDialog();
        System.out.println("CHECKOUT DLG " + Flow.texts(w.getWindow().getDecorView()));
        tap(w.getWindow().getDecorView(), "Check out");
        com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity ea = Flow.next(ss, com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity.class);
        idle(1000);
        System.out.println("EA " + screen(ea));
        dumpEdits(ea.getWindow().getDecorView());
        set(ea, R.id.shippingaddress_firstname, "Ana"); set(ea, R.id.shippingaddress_lastname, "Lopez");
        set(ea, R.id.shippingaddress_address1, "Calle Mayor 1"); set(ea, R.id.shippingaddress_zipcode, "28013");
        set(ea, R.id.shippingaddress_city, "Madrid"); set(ea, R.id.shippingaddress_county, "Madrid"); set(ea, R.id.shippingaddress_phone_number, "600000000");
        android.widget.Spinner sp = (android.widget.Spinner) ea.findViewById(R.id.shippingaddress_howknowus_spinner);
        System.out.println("SPINNER " + sp.getVisibility() + " n=" + sp.getAdapter().getCount() + " " + sp.getAdapter().getItem(0));
        sp.setSelection(0); idle(300);
        ea.findViewById(R.id.shipping_address_newaddress_continue).performClick();
        idle(1000);
        System.out.println("EA2 " + screen(ea) + " dlg=" + (ShadowDialog.getLatestDialog() == null ? null : Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
        Flow.waitUntil("x", () -> true); idle(2000);
        System.out.println("EA3 toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " calls=" + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog() + " dlg=" + ShadowDialog.getLatestDialog() + " " + (ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().isShowing()+ "" + Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
        android.content.Intent in = started(com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity.class, com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity.class);
        System.out.println("EA NEXT " + in);
        if (in.getComponent().getClassName().contains("Uploading")) { Flow.start(in); in = started(com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity.class); }
        com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity cart = Flow.start(in);
        Flow.waitUntil("price", () -> com.alnoro.freeprints.TestPurpleRainApp.shop.callLog().contains("prints.get_price"));
        idle(2000); Flow.waitUntil("x", () -> true);
        System.out.println("CART " + screen(cart));
        tap(cart.getWindow().getDecorView(), "Express shipping");
        Flow.waitUntil("repriced", () -> cart.findViewById(R.id.btnContinue).isEnabled()); idle(1000); Flow.waitUntil("repriced", () -> cart.findViewById(R.id.btnContinue).isEnabled());
        System.out.println("CART-EXP " + screen(cart) + " method=" + Cart.getInstance().getShippingMethod());
        cart.findViewById(R.id.text_promo_code).performClick();
        Dialog pd = dialog("promo");
        ((android.widget.EditText) pd.findViewById(R.id.text_promo_code)).setText("FREESHIP");
        pd.findViewById(R.id.btnEnterPromoCode).performClick();
        idle(500); Flow.waitUntil("repriced", () -> cart.findViewById(R.id.btnContinue).isEnabled());
        System.out.println("CART-PROMO " + screen(cart));
        cart.findViewById(R.id.btnContinue).performClick();
        android.content.Intent pay = started(com.alnoro.freeprints.workflow.pages.payment.PaymentActivity.class);
        System.out.println("PAY " + pay + " " + pay.getExtras().keySet());
        System.out.println("CALLS " + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog());
    }
    static void set(android.app.Activity a, int id, String v) { ((android.widget.EditText) a.findViewById(id)).setText(v); }
    static void dumpEdits(android.view.View v) {
        if (v instanceof android.widget.EditText) System.out.println("EDIT " + v.getResources().getResourceEntryName(v.getId()) + " hint=" + ((android.widget.EditText) v).getHint() + " vis=" + v.getVisibility());
        else if (v.getId() != -1 && v.hasOnClickListeners()) { try { System.out.println("CLICK " + v.getResources().getResourceEntryName(v.getId()) + " " + v.getClass().getSimpleName()); } catch (Exception e) {} }
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpEdits(((android.view.ViewGroup) v).getChildAt(i));
    }
}
