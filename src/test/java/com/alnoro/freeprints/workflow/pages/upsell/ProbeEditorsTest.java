package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class ProbeEditorsTest {
    @Test
    public void probe() throws Exception {
        String[] skus = System.getProperty("skus", "canvas_8x10").split(",");
        for (String sku : skus) {
            try {
                System.out.println("=== " + sku);
                Activity offer = UpsellOrder.placeOrderAndOpenOffer(sku);
                UpsellOrder.idle(500);
                System.out.println("OFFER: " + offer.getClass().getSimpleName() + " " + Flow.texts(offer.getWindow().getDecorView()));
                Activity ed = UpsellOrder.personalize(offer);
                System.out.println("EDITOR: " + ed.getClass().getSimpleName() + " " + Flow.texts(ed.getWindow().getDecorView()));
                dump(ed.getWindow().getDecorView(), "");
                UpsellOrder.addPhoto(ed);
                System.out.println("EDITOR1: " + Flow.texts(ed.getWindow().getDecorView()));
                View q = UpsellOrder.find(ed.getWindow().getDecorView(), R.id.choose_quantity_layout, true);
                if (q == null || !q.hasOnClickListeners()) q = UpsellOrder.find(ed.getWindow().getDecorView(), R.id.choose_quantity, true);
                UpsellOrder.chooseQuantity(ed, q, 2);
                System.out.println("EDITOR2: " + Flow.texts(ed.getWindow().getDecorView()));
                Activity review = UpsellOrder.addToOrderAndPay(ed);
                System.out.println("REVIEW: " + UpsellOrder.reviewTexts);
                Intent x;
                while ((x = shadowOf(review).getNextStartedActivity()) != null) System.out.println("STARTED " + x);
                android.app.Dialog dd = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dd != null && dd.isShowing()) System.out.println("DLG " + Flow.texts(dd.getWindow().getDecorView()));
            } catch (Throwable t) {
                System.out.println("FAILED " + sku + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String id = "";
        try { if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println("V " + ind + v.getClass().getSimpleName() + " " + id + t + (v.hasOnClickListeners() ? " [click]" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + " ");
        }
    }
}
