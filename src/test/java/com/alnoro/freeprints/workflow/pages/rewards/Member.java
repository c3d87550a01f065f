/*
 * Test helpers that create a new signed-in account, start the launcher activity as a returning
 * user, and wait until the home drawer is wired up. They also tap drawer rows and move the main
 * looper's clock forward. launchHome returns the activity from launchHomeScreen. tapDrawer relies
 * on pass to run the delayed work that a tap queues. The static counter is shared by every sign-up
 * made in the JVM.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-up shopper of the rewards and invite tests, and the home screen they reach. */
public final class Member {
    /**
     * Paired with System.nanoTime in signUp, so two sign-ups in the same nanosecond still get
     * different addresses.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private Member() {
    }

    /** Creates an account on the shop stand-in through the app's own sign-up call; returns its email. */
    public static String signUp(String firstName) {
        // Lower-cases the first name and appends the nanosecond time and the next counter value.
        // The counter alone makes every address built in this JVM different from the ones before
        // it.
        String email = firstName.toLowerCase() + "." + System.nanoTime() + "." + counter.incrementAndGet() + "@example.com";
        JSONObject answer = Flow.signUp(email, "secret12", firstName, "Lee");
        // Success is judged by Account holding a login afterwards. The returned answer is used
        // only in the failure message.
        assertTrue("sign-up failed: " + answer, Account.hasLogin());
        return email;
    }

    /** The launcher start of a returning user (the first-launch welcome already seen), up to the home screen. */
    public static StartActivity launchHome() {
        return launchHomeScreen().get();
    }

    /** As launchHome, keeping the screen's lifecycle at hand (to send the app to the background). */
    public static ActivityController<StartActivity> launchHomeScreen() {
        // Written before the activity is built, so the preference is already in place when setup()
        // runs the activity's creation.
        AppPreferences.instance().putBoolean("welcome_done", true);
        Intent launcher = Flow.context().getPackageManager().getLaunchIntentForPackage(Flow.context().getPackageName());
        // setup() runs create, start, resume and visibility in one call. The controller is
        // returned so callers can later drive further lifecycle steps, such as sending the app to
        // the background.
        final ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        final StartActivity start = home.get();
        // A click listener on the contact-us row is the sign that the drawer has been wired.
        // Finding the view alone can succeed before any listener is attached.
        Flow.waitUntil("home screen", () -> start.findViewById(R.id.menu_contactus_layout) != null
                && start.findViewById(R.id.menu_contactus_layout).hasOnClickListeners());
        return home;
    }

    /** Taps a drawer row and lets the drawer's close animation delays pass. */
    public static void tapDrawer(StartActivity start, int rowId) {
        View row = start.findViewById(rowId);
        assertNotNull(row);
        row.performClick();
        // Advances the paused main looper by 600 ms, so delayed work posted by the click runs
        // before the caller checks for a started activity.
        pass(600);
    }

    /** Lets the given time pass on the main looper. */
    public static void pass(long millis) {
        // idleFor moves Robolectric's main-looper clock forward and runs every task due within
        // that span. No real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
