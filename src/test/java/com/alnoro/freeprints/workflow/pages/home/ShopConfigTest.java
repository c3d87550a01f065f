/*
 * Builds a shop server from an edited copy of the shipped preferences.json, then drives the home
 * screen through the dialogs and the drawer entry that the edits cause. The class setup writes the
 * edited config into a new temporary folder and starts the server there once, so both tests share
 * one server and one config. Dialogs are found by their texts among every dialog Robolectric
 * recorded as shown. Browser starts are read from the application's queue of started activities.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.workflow.pages.upsell.LoadingActivity;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs the shop's configuration raises: a shop whose preferences.json (in its own data folder) asks for a
 * newer app version, carries an in-app message, and turns on the drawer's "My deals" entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopConfigTest {
    private static final String MESSAGE_TITLE = "Summer sale";
    private static final String MESSAGE_LINK = "https://shop.example/summer";

    @BeforeClass
    public static void shopWithItsOwnConfig() throws Exception {
        // The path is relative to the directory the tests run from. The shipped file is only read;
        // only the in-memory copy is edited.
        File shipped = new File("stubs/shop-server/data/preferences.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(shipped.toPath()), StandardCharsets.UTF_8));
        // This key sits at the top level of the config, beside "preferences", while the two keys
        // below go inside the "preferences" object.
        config.put("mydeals_drawer_enable", true);
        JSONObject prefs = config.getJSONObject("preferences");
        // The test expects the update dialog only on the second launch, after the in-app message
        // has taken the first one.
        prefs.put("MinimalVersion", "2.0");
        // One link button plus a cancel text. The test finds the dialog by MESSAGE_TITLE and
        // expects MESSAGE_LINK in an ACTION_VIEW intent after the positive button.
        prefs.put("inAppMsg", new JSONObject()
                .put("timestamp", "1700000000")
                .put("title", MESSAGE_TITLE)
                .put("message", "All prints half price this week.")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "See the offer").put("url", MESSAGE_LINK)))
                .put("cancelButton", "Not now")
                .put("block", false));
        // A new temporary folder keeps the edited config apart from the shipped data folder, which
        // stays untouched.
        File data = Files.createTempDirectory("shop-config").toFile();
        Files.write(new File(data, "preferences.json").toPath(), config.toString(2).getBytes(StandardCharsets.UTF_8));
        // Stored in TestPurpleRainApp.shop, where the other helpers look up the running server and
        // its call log.
        TestPurpleRainApp.shop = ShopServer.start(data);
    }

    @Test
    public void inAppMessageOnceThenMinimumVersionOnALaterLaunch() {
        Home.launch();
        AlertDialog message = dialogWith(MESSAGE_TITLE);
        List<String> texts = Flow.texts(message.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("All prints half price this week."));
        assertTrue(texts.toString(), texts.contains("Not now"));
        // The positive button is the message's link button; "Not now" is only checked as shown
        // text.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.pass(100);
        Intent browser = lastStarted(Intent.ACTION_VIEW);
        assertEquals(MESSAGE_LINK, browser.getDataString());

        // A later launch: the app is older than the shop's minimum, and the message (same timestamp) is not repeated.
        StartActivity later = Home.launch();
        AlertDialog update = dialogWith("Update available");
        assertTrue(Flow.texts(update.getWindow().getDecorView())
                .contains("A newer version of the app is available. Please update it to keep ordering."));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.waitFor("the update dialog to close", () -> !update.isShowing());
        // Every dialog ever shown is checked, so the first launch's message is excused by
        // identity. Any other dialog carrying the title would mean the message was shown twice.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue("the message again", d == message || !Flow.texts(d.getWindow().getDecorView()).contains(MESSAGE_TITLE));
        }
        assertTrue(later.isAtHomePage());
    }

    @Test
    public void myDealsEntryOpensTheDeals() {
        Home.signUp("Cleo");
        StartActivity start = Home.launch();
        // The drawer is reopened on every poll until the deals entry turns visible.
        Home.waitFor("the deals from the shop", () -> {
            Home.drawer(start);
            return start.findViewById(R.id.menu_mydeals_layout).getVisibility() == View.VISIBLE;
        });
        Home.tapDrawer(start, R.id.menu_mydeals_layout);
        LoadingActivity deals = Home.next(start, LoadingActivity.class);
        // The deals screen must know where it was opened from, which the drawer entry passes as
        // PARAM_FROM.
        assertNotNull(deals.getIntent().getSerializableExtra("PARAM_FROM"));
    }

    /**
     * Polls until a showing AlertDialog's view tree contains the title and returns the first match
     * in the order the dialogs were shown.
     */
    private static AlertDialog dialogWith(String title) {
        // A holder the lambda can write to, since locals captured by a lambda must be effectively
        // final.
        AtomicReference<AlertDialog> found = new AtomicReference<>();
        Home.waitFor("a dialog titled " + title, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && Flow.texts(d.getWindow().getDecorView()).contains(title)) {
                    found.set((AlertDialog) d);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Drains the whole started-activity queue and keeps the last intent with the action, so the
     * queue is empty afterwards and later reads see only newer starts.
     */
    private static Intent lastStarted(String action) {
        Intent i;
        Intent found = null;
        while ((i = shadowOf((android.app.Application) Flow.context()).getNextStartedActivity()) != null) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        // Fails the test when no start in the queue had this action.
        assertNotNull("no " + action + " started", found);
        return found;
    }
}
