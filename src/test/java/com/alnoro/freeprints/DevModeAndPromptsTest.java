/*
 * Robolectric tests for three dialogs and screens reached from home: the developer screen opened
 * by rapid taps on the drawer greeting plus a password, the promo overlay shown in a WebView, and
 * the rate-the-app prompt. Helpers create the taps, fill and confirm the password dialog, search a
 * view tree by type, and fetch a page over HTTP so its links can be fed back to the overlay's
 * WebViewClient. Every dialog here is found as Robolectric's latest dialog, so each step waits for
 * the dialog it expects before acting on it.
 */
package com.alnoro.freeprints;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.push.PushRegistration;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.home.ContactUsFragment;
import com.alnoro.freeprints.workflow.pages.home.ServerDevelopModeActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.Member;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hidden developer screen, the promo overlay page and the rate-the-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class DevModeAndPromptsTest {

    /** Quick taps on the drawer's greeting: the anchoring tap and the fifteen counted ones. */
    static void tapGreeting(StartActivity start) {
        View greeting = start.findViewById(R.id.menu_welcome_title);
        // Sixteen down/up pairs, each stamped with the current uptime, are sent with no pause
        // between them, so every tap is quick.
        for (int i = 0; i < 16; i++) {
            long now = SystemClock.uptimeMillis();
            greeting.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            greeting.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // The password prompt is recognised as a showing dialog that holds an EditText anywhere in
        // its decor view.
        Flow.waitUntil("password asked", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
    }

    static void answerPassword(String password) {
        Dialog ask = ShadowDialog.getLatestDialog();
        // The password goes into the first EditText in the dialog. The dialog is then cast to the
        // support-library AlertDialog to reach its positive button.
        find(ask.getWindow().getDecorView(), EditText.class).setText(password);
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for this dialog to close keeps the next step from taking it as the latest
        // dialog.
        Flow.waitUntil("password dialog closed", () -> !ask.isShowing());
    }

    /**
     * Searches depth-first in child order and checks the view itself first. Returns the first
     * match, or null when there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void devScreenOpensWithThePasswordAndSwitchesTheServer() throws Exception {
        Member.signUp("Quinn");
        StartActivity start = Member.launchHome();
        // The push token must exist first, so that the later check can see it cleared by the
        // server switch.
        Flow.waitUntil("push token registered", () -> !PushRegistration.getRegisterID().isEmpty());
        tapGreeting(start);
        answerPassword("secret-lab");
        // The developer screen is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult opened = shadowOf(start).getNextStartedActivityForResult();
        assertNotNull(opened);
        assertEquals(102, opened.requestCode);
        Intent lab = opened.intent;
        assertEquals(ServerDevelopModeActivity.class.getName(), lab.getComponent().getClassName());

        // Storage permissions are granted before the screen is built, so its setup finds them
        // already held.
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ServerDevelopModeActivity screen = Flow.start(lab);
        assertEquals("The Secret Lab", ((TextView) screen.findViewById(R.id.home_subtitle)).getText().toString());
        // Servers are rows under develop_item. A row is found by its label, and its switch is
        // reached through the label's parent.
        View pre = Flow.withText(screen.findViewById(R.id.develop_item), "PRE");
        assertNotNull(Flow.texts(screen.findViewById(R.id.develop_item)).toString(), pre);
        SwitchCompat stage = (SwitchCompat) ((View) Flow.withText(screen.findViewById(R.id.develop_item), "STAGE").getParent()).findViewById(R.id.cbox_action);
        assertTrue("the current server is ticked", stage.isChecked());
        ((SwitchCompat) ((View) pre.getParent()).findViewById(R.id.cbox_action)).setChecked(true);
        // The switches act as a single choice: ticking PRE unticks STAGE.
        assertFalse(stage.isChecked());

        // Selecting menu item 0 ends the screen with result 112 and stores the chosen server.
        screen.onOptionsItemSelected(new RoboMenuItem(0));
        assertTrue(screen.isFinishing());
        assertEquals(112, shadowOf(screen).getResultCode());
        // The stored server is JSON. With the "{}" default, getString throws, so a missing
        // preference also fails the test.
        assertEquals("PRE", new JSONObject(AppPreferences.instance().getString("dev_server", "{}")).getString("SERVER_KIND"));
        // Another server: signed out, and the push token is registered anew there.
        assertFalse(Account.hasLogin());
        assertEquals("", PushRegistration.getRegisterID());
    }

    @Test
    public void aWrongPasswordKeepsTheDevScreenClosed() {
        StartActivity start = Member.launchHome();
        tapGreeting(start);
        answerPassword("guess");
        assertNull(shadowOf(start).getNextStartedActivity());
        tapGreeting(start);
        // Each attempt taps the greeting again; a blank answer is refused like a wrong one.
        answerPassword(" ");
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    /**
     * Reads the whole response and decodes it only once at the end, so a UTF-8 character split
     * between two reads stays intact.
     */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end and, with a 4096-byte buffer, never returns 0. The loop
            // therefore stops only at the end of the stream or on an exception.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void promoOverlayShowsTheOfferAndFollowsItsLinks() throws Exception {
        // A device that has not seen this offer yet (the app keeps its settings across the tests of a class).
        PromoOverlayController.getInstance().setHasShownCurrentPromoOverlay(false);
        Member.signUp("Rae");
        StartActivity start = Member.launchHome();
        // The overlay appears without any action after launch; the wait ends when the latest
        // dialog is a showing PromoOverlayDialog.
        Flow.waitUntil("promo overlay", () -> ShadowDialog.getLatestDialog() instanceof PromoOverlayDialog
                && ShadowDialog.getLatestDialog().isShowing());
        PromoOverlayDialog overlay = (PromoOverlayDialog) ShadowDialog.getLatestDialog();
        // The shop's call log proves the app reported that the overlay was displayed.
        assertTrue(TestPurpleRainApp.shop.callLog().contains("site.promo_overlay_displayed"));
        WebView page = (WebView) overlay.findViewById(R.id.fragment_webview_web);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the start of the url is matched, so more query parameters may follow.
        assertTrue(url, url.startsWith("http://" + TestPurpleRainApp.shop.baseHost() + "/services/inapp/promo_overlay.php?promo=HELLO15"));

        // The page the WebView shows, and its links.
        String html = get(url);
        assertTrue(html.contains("HELLO15"));
        List<String> links = new ArrayList<>();
        // Hrefs are pulled out with a regex and their &amp; entities turned back into &, so each
        // link equals the URL the WebView would be given.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            links.add(m.group(1).replace("&amp;", "&"));
        }
        assertEquals(2, links.size());

        // "Offer terms" opens in the browser and closes the overlay.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, links.get(0)));
        // The link was given to the WebViewClient above, which returned true, so the WebView does
        // not load it; the browser intent it started is read here.
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(links.get(0), browser.getDataString());
        assertFalse(overlay.isShowing());

        // Shown again, "No thanks" just closes it.
        overlay.show();
        // The overlay dialog is reused, so page still belongs to it. The return value is not
        // checked for this link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, links.get(1));
        assertFalse(overlay.isShowing());
        // An empty queue means no browser was opened for "No thanks".
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    static android.app.AlertDialog ratePrompt() {
        // The prompt is a framework android.app.AlertDialog, unlike the support dialog used in the
        // password step.
        Flow.waitUntil("prompt", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(android.app.AlertDialog dialog, int which) {
        Button b = dialog.getButton(which);
        b.performClick();
        Member.pass(10);
    }

    @Test
    public void ratePromptLeadsToTheStoreOrToContactUs() {
        StartActivity start = Member.launchHome();
        Member.tapDrawer(start, R.id.menu_writereview_layout);
        android.app.AlertDialog enjoy = ratePrompt();
        assertEquals("Are you enjoying the app?", ((TextView) enjoy.findViewById(android.R.id.message)).getText().toString());
        press(enjoy, DialogInterface.BUTTON_POSITIVE);
        // Pressing yes brings up the rate dialog, which is found as the new latest dialog.
        android.app.AlertDialog rate = ratePrompt();
        assertEquals("Enjoying the app? Please take a moment to rate it.", ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Rate the app", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(start).getNextStartedActivity();
        assertEquals("market://details?id=" + start.getPackageName(), store.getDataString());

        // Not enjoying it: the app offers to write to us, and "Send feedback" opens contact us.
        Member.tapDrawer(start, R.id.menu_writereview_layout);
        // Negative answers "not enjoying it"; the positive button of the dialog that follows is
        // "Send feedback".
        press(ratePrompt(), DialogInterface.BUTTON_NEGATIVE);
        press(ratePrompt(), DialogInterface.BUTTON_POSITIVE);
        // Contact us opens as a fragment inside the home screen, so the wait looks for a visible
        // ContactUsFragment instead of a started screen.
        Flow.waitUntil("contact us", () -> {
            for (Fragment f : start.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactUsFragment && f.isVisible()) {
                    return true;
                }
            }
            return false;
        });
    }
}
