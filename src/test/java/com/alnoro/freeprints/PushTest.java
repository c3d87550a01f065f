package com.alnoro.freeprints;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alnoro.freeprints.push.PushRegistration;
import com.alnoro.freeprints.utilities.networking.PromoCodeManager;
import com.alnoro.freeprints.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.freeprints.workflow.pages.home.NotificationAlert;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.Member;
import com.alnoro.freeprints.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: the token the app registers with the shop, a message received, its notification and the tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Signs up, opens the home screen and waits until the app's push token is registered with the shop. */
    static ActivityController<StartActivity> homeWithPushToken(String name) {
        Member.signUp(name);
        ActivityController<StartActivity> home = Member.launchHomeScreen();
        Flow.waitUntil("push token registered", () -> !PushRegistration.getRegisterID().isEmpty());
        return home;
    }

    /** The shop sends a push to this device while the app is in the background; FCM hands it to the app. */
    static Notification pushWhileInBackground(ActivityController<StartActivity> home, Map<String, String> data) {
        Map<String, String> sent = TestPurpleRainApp.shop.sendPush(PushRegistration.getRegisterID(), data);
        assertNotNull("the shop knows the device's token", sent);
        home.pause().stop();
        Bundle fcm = new Bundle();
        for (Map.Entry<String, String> e : sent.entrySet()) {
            fcm.putString(e.getKey(), e.getValue());
        }
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(fcm));
        NotificationManager manager = (NotificationManager) Flow.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // A push with a picture is posted once the picture loads, or fails to.
        Flow.waitUntil("notification posted", () -> shadowOf(manager).getNotification(999) != null);
        return shadowOf(manager).getNotification(999);
    }

    /** The user taps the notification: the app comes back to the front in a new home screen. */
    static StartActivity tap(ActivityController<StartActivity> home, Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Flow.waitUntil("app in the background", () -> PurpleRainApp.inFront);
        home.destroy();
        return Flow.start(intent);
    }

    static Map<String, String> message(String... keyValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @Test
    public void tokenRegisteredWithTheShopOnceUntilCleared() throws Exception {
        homeWithPushToken("Gus");
        String token = PushRegistration.getRegisterID();
        assertEquals(FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM"), token);
        assertNotNull(TestPurpleRainApp.shop.sendPush(token, Collections.singletonMap("message", "hi")));
        assertNull(TestPurpleRainApp.shop.sendPush("someone-else", Collections.singletonMap("message", "hi")));

        // A token refresh with the token already registered sends nothing.
        int registrations = Collections.frequency(TestPurpleRainApp.shop.callLog(), "site.register_push");
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        service.onNewToken(token);
        java.util.concurrent.atomic.AtomicBoolean refreshed = new java.util.concurrent.atomic.AtomicBoolean();
        PurpleRainApp.getLastInstance().postInBackground(() -> refreshed.set(true)); // queued behind the refresh
        Flow.waitUntil("background work", refreshed::get);
        assertEquals(registrations, Collections.frequency(TestPurpleRainApp.shop.callLog(), "site.register_push"));

        // Once the stored token is dropped (as the dev screen's server switch does), a refresh registers it again.
        PushRegistration.setRegisterID(null);
        service.onNewToken(token);
        Flow.waitUntil("registered again", () -> token.equals(PushRegistration.getRegisterID()));
        assertEquals(registrations + 1, Collections.frequency(TestPurpleRainApp.shop.callLog(), "site.register_push"));
    }

    @Test
    public void shippedOrderPushOpensTheOrderSummary() throws Exception {
        ActivityController<StartActivity> home = homeWithPushToken("Hal");
        String orderId = ShopOrders.placeFreeOrder();
        Notification notification = pushWhileInBackground(home,
                message("message", "Your order " + orderId + " has shipped.", "type", "ShipConfirmation", "order_id", orderId));
        assertEquals("FreePrints", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your order " + orderId + " has shipped.", notification.extras.getString(Notification.EXTRA_TEXT));

        StartActivity start = tap(home, notification);
        Flow.waitUntil("routed", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent summary = shadowOf(start).getNextStartedActivity();
        assertEquals(OrderSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(orderId, summary.getStringExtra("orderId"));
        Flow.waitUntil("read receipt", () -> TestPurpleRainApp.shop.callLog().contains("site.push_notification_echo"));

        // The order's page shows the order, with the message on top of it.
        OrderSummaryActivity page = Flow.start(summary);
        boolean shown = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            shown |= d.isShowing() && Flow.texts(d.getWindow().getDecorView()).contains("Your order " + orderId + " has shipped.");
        }
        assertTrue("the push message over the order", shown);
        Flow.waitUntil("order shown", () -> Flow.texts(page.getWindow().getDecorView()).toString().contains(orderId));
    }

    @Test
    public void promoCodePushAppliesTheCodeAndTellsTheUser() {
        ActivityController<StartActivity> home = homeWithPushToken("Ida");
        Notification notification = pushWhileInBackground(home,
                message("message", "Take 20% off with PUSH20!", "promo_code", "PUSH20"));
        StartActivity start = tap(home, notification);
        Flow.waitUntil("code applied", () -> "PUSH20".equals(PromoCodeManager.sharedController().getPromoCode()));
        Flow.waitUntil("delivery reported", () -> TestPurpleRainApp.shop.callLog().contains("site.push_notification_echo"));

        // The message itself is shown on the next screen the user opens.
        start.onOptionsItemSelected(new RoboMenuItem(R.string.navigate_share));
        FBYInviteAndEarnActivity next = Flow.next(start, FBYInviteAndEarnActivity.class);
        Intent alert = shadowOf(next).getNextStartedActivity();
        assertNotNull(alert);
        assertEquals(NotificationAlert.class.getName(), alert.getComponent().getClassName());
        assertEquals("Take 20% off with PUSH20!", alert.getStringExtra("notification_info"));
    }

    @Test
    public void campaignPushWithoutMessageKeepsTheAppRunning() {
        ActivityController<StartActivity> home = homeWithPushToken("Kai");
        Notification notification = pushWhileInBackground(home, message("type", "campaign"));
        Flow.waitUntil("push handled", () -> true); // runs what the push posted to the main thread
        assertEquals("FreePrints", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushWhosePictureCannotBeLoadedStillShowsItsNotification() {
        ActivityController<StartActivity> home = homeWithPushToken("Lou");
        Notification notification = pushWhileInBackground(home,
                message("message", "New frames are in.", "mc", "{\"img_url\":\"http://127.0.0.1:1/frames.jpg\"}"));
        assertEquals("New frames are in.", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void plainMessagePushShowsItsAlert() {
        ActivityController<StartActivity> home = homeWithPushToken("Jo");
        Notification notification = pushWhileInBackground(home, message("message", "Our shop is closed on Monday."));
        StartActivity start = tap(home, notification);
        Flow.waitUntil("alert", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent alertIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(NotificationAlert.class.getName(), alertIntent.getComponent().getClassName());
        NotificationAlert alert = Flow.start(alertIntent);
        assertEquals("Our shop is closed on Monday.", ((TextView) alert.findViewById(R.id.notification_alert_message)).getText().toString());
        alert.findViewById(R.id.notification_alert_ok).performClick();
        assertTrue(alert.isFinishing());
    }
}
