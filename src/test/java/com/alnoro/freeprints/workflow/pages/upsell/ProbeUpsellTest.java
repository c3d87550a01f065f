package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class ProbeUpsellTest {
    @Test
    public void probe() throws Exception {
        Activity offer = UpsellOrder.placeOrderAndOpenOffer("mug_11oz_white");
        UpsellOrder.idle(500);
        System.out.println("OFFER: " + offer.getClass().getName() + " " + Flow.texts(offer.getWindow().getDecorView()));
        offer.findViewById(R.id.button_personalize).performClick();
        UpsellTemplateActivity ed = Flow.next(offer, UpsellTemplateActivity.class);
        UpsellOrder.idle(1000);
        System.out.println("GALLERY: " + Flow.texts(ed.getWindow().getDecorView()));
        UpsellOrder.find(ed.getWindow().getDecorView(), R.id.button_purchase, true).performClick();
        UpsellOrder.idle(1000);
        System.out.println("DESIGN: " + Flow.texts(ed.getWindow().getDecorView()));
        UpsellOrder.waitFor("mug photo slot", () -> {
            for (MugView m : UpsellOrder.all(ed.getWindow().getDecorView(), MugView.class, new java.util.ArrayList<>())) {
                System.out.println("MUG " + m + " photoView=" + m.getImageTouchView() + " shown=" + m.isShown());
                if (m.getImageTouchView() != null) return true;
            }
            return false;
        });
        MugView mug = null;
        for (MugView m : UpsellOrder.all(ed.getWindow().getDecorView(), MugView.class, new java.util.ArrayList<>())) {
            if (m.getImageTouchView() != null && mug == null) mug = m;
        }
        mug.getImageTouchView().performClick();
        SelectPhotoActivity picker = Flow.next(ed, SelectPhotoActivity.class);
        UpsellOrder.pick(picker, 0);
        UpsellOrder.idle(1000);
        System.out.println("DESIGN2: " + Flow.texts(ed.getWindow().getDecorView()));
        System.out.println("MUGITEM photos=" + com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache.getInstance().getMugItem("mug_photo").getPhotos());
        // caption
        View cap = null;
        for (View v : UpsellOrder.all(ed.getWindow().getDecorView(), android.widget.LinearLayout.class, new java.util.ArrayList<android.widget.LinearLayout>())) {
            if ("m_captionWraperView".equals(String.valueOf(v.getContentDescription())) && v.isShown() && v.hasOnClickListeners()) { cap = v; break; }
        }
        System.out.println("CAP " + cap);
        cap.performClick();
        UpsellOrder.idle(1000);
        System.out.println("TEXT: " + Flow.texts(ed.getWindow().getDecorView()));
        android.widget.EditText et = (android.widget.EditText) UpsellOrder.find(ed.getWindow().getDecorView(), R.id.text_caption, true);
        et.setText("Grandma 80");
        UpsellOrder.find(ed.getWindow().getDecorView(), R.id.button_done, true).performClick();
        UpsellOrder.idle(1000);
        System.out.println("DESIGN3: " + Flow.texts(ed.getWindow().getDecorView()));
        UpsellOrder.find(ed.getWindow().getDecorView(), R.id.choose_quantity_layout, true).performClick();
        UpsellOrder.idle(500);
        android.support.v7.app.AlertDialog qd = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.NumberPicker np = (android.widget.NumberPicker) qd.findViewById(R.id.month_datepicker);
        System.out.println("QTY " + np.getValue() + " " + Flow.texts(qd.getWindow().getDecorView()));
        np.setValue(2);
        // NumberPicker.setValue does not tell the listener (a user's scroll does)
        UpsellOrder.scrollTo(np, 2);
        qd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        UpsellOrder.idle(300);
        System.out.println("DESIGN4: " + Flow.texts(ed.getWindow().getDecorView()));
        UpsellOrder.find(ed.getWindow().getDecorView(), R.id.button_purchase, true).performClick();
        UpsellOrder.idle(1000);
        Intent n = shadowOf(ed).getNextStartedActivity();
        System.out.println("NEXT2 " + n);
        Activity cart = Flow.start(n);
        UpsellOrder.waitFor("add-on price", () -> TestPurpleRainApp.shop.callLog().contains("prints.checkout_upsell"));
        UpsellOrder.idle(500);
        System.out.println("UPCART: " + Flow.texts(cart.getWindow().getDecorView()));
        View cont = UpsellOrder.find(cart.getWindow().getDecorView(), R.id.btnContinue, true);
        if (cont == null) cont = UpsellOrder.find(cart.getWindow().getDecorView(), R.id.btnSubmitOrder, true);
        cont.performClick();
        UpsellOrder.waitFor("paid", () -> java.util.Collections.frequency(TestPurpleRainApp.shop.callLog(), "prints.checkout_upsell") >= 2);
        UpsellOrder.idle(500);
        Intent x;
        while ((x = shadowOf(cart).getNextStartedActivity()) != null) System.out.println("STARTED " + x);
        System.out.println("AFTERPAY " + shadowOf(cart).peekNextStartedActivity());
        android.app.Dialog dd = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dd != null) System.out.println("DLG " + Flow.texts(dd.getWindow().getDecorView()));
        System.out.println("CALLS: " + TestPurpleRainApp.shop.callLog());
    }
}
