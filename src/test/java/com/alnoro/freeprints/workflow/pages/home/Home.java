/*
 * Wraps the launch of StartActivity and the shared steps from Steps and Member, so home tests read
 * as user actions. Robolectric records started activities without running them, so launch settles
 * the first-run welcome page by hand. It finds the welcome page's intent among those started for
 * result, starts it, taps its button, passes its result back, and then waits for the home screen.
 * The drawer helpers open the drawer with its button and idle the main looper long enough for the
 * drawer's delays to run.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.account.Steps;
import com.alnoro.freeprints.workflow.pages.rewards.Member;
import com.planetart.fpes.R;

import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The home part's steps through the app: the launch, the welcome page, the drawer. */
final class Home {
    /**
     * Only static steps, so no instances are made.
     */
    private Home() {
    }

    /**
     * Starts the app from its launcher intent. On a first launch the welcome page comes up for result: it is
     * opened as Android would and left by its "Get started" button, and its result goes back to the home screen.
     */
    static StartActivity launch() {
        return launch((StartActivity) Flow.launch());
    }

    /** The launch of {@link #launch()}, from the start screen the launcher intent opened. */
    static StartActivity launch(final StartActivity start) {
        // Only a first launch raises the welcome page; on any other launch this goes straight to
        // waiting for home.
        if (StartActivity.isWelcomeShowing) {
            final ShadowActivity.IntentForResult[] welcome = new ShadowActivity.IntentForResult[1];
            waitFor("the welcome page", () -> {
                ShadowActivity.IntentForResult i;
                // Drains the recorded intents one by one. Intents for other screens are removed
                // and dropped, so a later getNextStartedActivityForResult cannot see them.
                while ((i = shadowOf(start).getNextStartedActivityForResult()) != null) {
                    if (i.intent.getComponent() != null
                            && WelcomeViewController.class.getName().equals(i.intent.getComponent().getClassName())) {
                        welcome[0] = i;
                        return true;
                    }
                }
                return false;
            });
            final WelcomeViewController w = Flow.start(welcome[0].intent);
            final View[] go = new View[1];
            waitFor("the welcome page's Get started button", () -> {
                go[0] = w.findViewById(R.id.welcome_contineu_button);
                // Visibility is checked as well as presence, since the view can exist before it is
                // shown.
                return go[0] != null && go[0].getVisibility() == View.VISIBLE;
            });
            go[0].performClick();
            waitFor("the welcome page to close", w::isFinishing);
            // Without this hand-off, the start screen would never get the welcome page's result.
            shadowOf(start).receiveResult(welcome[0].intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        }
        // All three must hold: the welcome flag cleared, the home page shown, and the begin button
        // visible.
        waitFor("the home screen", () -> !StartActivity.isWelcomeShowing && start.isAtHomePage()
                && start.findViewById(R.id.begin_button).getVisibility() == View.VISIBLE);
        return start;
    }

    /** The drawer's entries as the user sees them when it is opened with its button (texts of its visible views). */
    static java.util.List<String> drawer(StartActivity start) {
        start.findViewById(R.id.welcome_drawer_button).performClick();
        // 500 ms of looper time lets the drawer open before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        java.util.List<String> texts = new java.util.ArrayList<>();
        android.view.ViewGroup nav = (android.view.ViewGroup) start.findViewById(R.id.nav_view);
        // Texts are gathered child by child of nav_view, so the list follows the drawer's order
        // from top to bottom.
        for (int i = 0; i < nav.getChildCount(); i++) {
            texts.addAll(Flow.texts(nav.getChildAt(i)));
        }
        return texts;
    }

    /** Opens the drawer with its button, taps the row, and lets the drawer's delays (200 + 300 ms) run. */
    static void tapDrawer(StartActivity start, int rowId) {
        start.findViewById(R.id.welcome_drawer_button).performClick();
        View row = start.findViewById(rowId);
        assertNotNull("drawer row", row);
        row.performClick();
        // 600 ms covers the drawer's 200 + 300 ms of delays with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The screen of class {@code expected} that {@code from} started (others started before it are skipped). */
    static <T extends Activity> T next(final Activity from, Class<T> expected) {
        return Steps.next(from, expected);
    }

    /** Creates an account on the shop stand-in through the app's own sign-up call (signed in after); returns its email. */
    static String signUp(String firstName) {
        return Member.signUp(firstName);
    }

    /** Lets the given time pass on the main looper (posted delays run). */
    static void pass(long millis) {
        Member.pass(millis);
    }

    /** Like Flow.waitUntil, but the main looper's clock moves on too (100 ms a round), so the app's delays run. */
    static void waitFor(String what, Callable<Boolean> condition) {
        Steps.waitFor(what, condition);
    }
}
