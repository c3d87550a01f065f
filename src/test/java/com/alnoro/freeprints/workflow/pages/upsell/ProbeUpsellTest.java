package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class ProbeUpsellTest {
    @Test
    public void probe() throws Exception {
        System.out.println("=== nothanks");
        Activity offer = UpsellOrder.placeOrderAndOpenOffer("canvas_8x10");
        UpsellOrder.idle(500);
        offer.findViewById(R.id.txt_nothanks).performClick();
        UpsellOrder.waitFor("no_upsell", () -> TestPurpleRainApp.shop.callLog().contains("prints.no_upsell"));
        UpsellOrder.idle(500);
        Intent x;
        while ((x = shadowOf(offer).getNextStartedActivity()) != null) System.out.println("STARTED " + x);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        System.out.println("=== timeout");
        Activity gb = UpsellOrder.placeOrderAndOpenOffer("exp_shipping_up");
        UpsellOrder.idle(500);
        System.out.println("GB " + gb.getClass().getSimpleName() + " " + Flow.texts(gb.getWindow().getDecorView()));
        Bundle saved = new Bundle();
        ActivityController<UpsellActivity> c = Robolectric.buildActivity(UpsellActivity.class, gb.getIntent());
        Bundle state = new Bundle();
        state.putLong("TimeOutTimeStamp", System.currentTimeMillis() - 1000);
        int before = java.util.Collections.frequency(TestPurpleRainApp.shop.callLog(), "prints.no_upsell");
        c.setup(state);
        UpsellOrder.waitFor("timeout no_upsell", () -> java.util.Collections.frequency(TestPurpleRainApp.shop.callLog(), "prints.no_upsell") > before);
        UpsellOrder.idle(500);
        while ((x = shadowOf(gb).getNextStartedActivity()) != null) System.out.println("STARTED " + x);
        android.app.Dialog dd = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dd != null && dd.isShowing()) System.out.println("DLG " + Flow.texts(dd.getWindow().getDecorView()));
    }
}
