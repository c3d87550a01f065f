package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeUpsellTest {
    @Test
    public void probe() throws Exception {
        Activity offer = UpsellOrder.placeOrderAndOpenOffer("mug_11oz_white");
        Flow.waitUntil("idle", () -> true);
        System.out.println("OFFER: " + offer.getClass().getName() + " " + Flow.texts(offer.getWindow().getDecorView()));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG: " + d + (d != null ? " " + d.isShowing() + Flow.texts(d.getWindow().getDecorView()) : ""));
        offer.findViewById(R.id.button_personalize).performClick();
        Intent next = shadowOf(offer).getNextStartedActivity();
        System.out.println("NEXT " + next);
        Activity ed = Flow.start(next);
        Flow.waitUntil("idle", () -> true);
        System.out.println("EDITOR: " + ed.getClass().getName() + " " + Flow.texts(ed.getWindow().getDecorView()));
        System.out.println("CALLS: " + TestPurpleRainApp.shop.callLog());
    }
}
