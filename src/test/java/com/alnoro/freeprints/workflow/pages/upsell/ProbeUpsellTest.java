package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeUpsellTest {
    @Test
    public void probe() throws Exception {
        Activity offer = UpsellOrder.placeOrderAndOpenOffer("mug_11oz_white");
        System.out.println("OFFER: " + offer.getClass().getName() + " " + Flow.texts(offer.getWindow().getDecorView()));
        System.out.println("CALLS: " + TestPurpleRainApp.shop.callLog());
    }
}
