/*
 * Drives the app's screens under Robolectric the way a user and Android would. start builds a
 * screen through an ActivityController and keeps the controller, so backTo can later replay the
 * stop/restart/resume lifecycle. next waits until a parent screen has started a matching intent,
 * opens it and records the parent and intent, so returnFrom can deliver the child's result to the
 * right screen. The two static maps are shared by every test in the JVM, and the order matters: a
 * screen must come from start before backTo, and from next before returnFrom. waitFor advances the
 * main looper's clock so that delayed posts run.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.home.HomeFragment;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;
import com.planetart.fpes.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account part's steps through the app (screens, drawer, dialogs), shared by its tests. */
public final class Steps {
    private Steps() {
    }

    /**
     * Keyed by the activity instance; only screens built by start are here, so backTo on any other
     * screen throws a NullPointerException.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** For each screen opened by {@link #next}: the screen that started it and the intent. */
    private static final Map<Activity, Object[]> openedBy = new HashMap<>();

    /** Starts a screen as Android does, keeping its controller for {@link #backTo}. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The intent must be explicit: its component names the screen class. setup() takes the
            // screen through create, start and resume, as a launch does.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user is back on {@code screen} after the one above it closed: it stops, restarts and resumes. */
    public static void backTo(Activity screen) {
        controllers.get(screen).pause().stop().restart().start().resume();
        Flow.waitUntil("idle", () -> true);
    }

    /** Starts the app from the launcher and leaves the first-launch welcome screen as a user does (back). */
    public static StartActivity home() {
        Intent launcher = Flow.context().getPackageManager().getLaunchIntentForPackage(Flow.context().getPackageName());
        StartActivity start = start(launcher);
        // The start screen either launches something (normally the welcome screen) or reports that
        // no welcome is showing; either way the next steps can go on.
        Flow.waitUntil("the first screen", () -> shadowOf(start).peekNextStartedActivity() != null
                || !StartActivity.isWelcomeShowing);
        ShadowActivity.IntentForResult welcome = shadowOf(start).getNextStartedActivityForResult();
        if (welcome != null && welcome.intent.getComponent().getClassName().equals(WelcomeViewController.class.getName())) {
            // The welcome start also sits on the plain started-activity queue; it is drained here
            // so a later next(start, ...) does not find the welcome screen.
            shadowOf(start).getNextStartedActivity();
            WelcomeViewController w = Flow.start(welcome.intent);
            // Back is how a user leaves the welcome screen; its result code and data are then
            // handed to the start screen as Android would hand them.
            w.onBackPressed();
            shadowOf(start).receiveResult(welcome.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        }
        // Home is reached only when the welcome flag is cleared and a HomeFragment fills
        // root_layout.
        waitFor("the home screen", () -> !StartActivity.isWelcomeShowing
                && start.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeFragment);
        return start;
    }

    /** The screen of class {@code expected} that {@code from} started (skipping others started before it). */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return next(from, expected, i -> true);
    }

    /** The screen of class {@code expected}, started with an intent that {@code which} accepts. */
    public static <T extends Activity> T next(Activity from, Class<T> expected, Predicate<Intent> which) {
        // One-element array because the lambda can only write through an effectively final holder.
        Intent[] found = new Intent[1];
        waitFor("a " + expected.getSimpleName() + " started from " + from.getClass().getSimpleName(), () -> {
            Intent i;
            // Each round drains every intent started since the last round. Non-matching ones are
            // discarded, so a later next or nextScreen on the same parent no longer sees them.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName()) && which.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        T child = start(found[0]);
        // Remembered so returnFrom can hand the child's result back to this parent with its
        // original intent.
        openedBy.put(child, new Object[]{from, found[0]});
        return child;
    }

    /** The class name of the screen {@code from} starts next (waits for it; does not open it). */
    public static String nextScreen(Activity from) {
        Intent[] found = new Intent[1];
        waitFor("a screen started from " + from.getClass().getSimpleName(), () -> {
            // The intent is consumed: after this, next(from, ...) cannot open that screen.
            found[0] = shadowOf(from).getNextStartedActivity();
            return found[0] != null;
        });
        return found[0].getComponent().getClassName();
    }

    /** {@code child} has finished: Android hands its result to the screen that opened it, which resumes. */
    public static Activity returnFrom(Activity child) {
        // The child must already have called finish; it must also have been opened by next, or the
        // lookup below gives null and fails.
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        Object[] by = openedBy.get(child);
        Activity parent = (Activity) by[0];
        // The original intent is passed so Robolectric can match the result to the request it was
        // started for.
        shadowOf(parent).receiveResult((Intent) by[1], shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        backTo(parent);
        return parent;
    }

    /** Lets the app finish what it started in the background (an account refresh), so the next test starts clean. */
    public static void settle() {
        waitFor("the account refresh done", () -> !Account.isUpdating);
    }

    /** No one signed in (tests of a class share the app's account). */
    public static void signedOut() {
        // Logging out is skipped when no one is signed in, so this can be called before every
        // test.
        if (Account.hasLogin()) {
            Account.logoutByUser();
        }
    }

    /** The home screen's drawer button (opening the drawer refreshes the signed-in account from the shop). */
    public static void openDrawer(StartActivity home) {
        home.findViewById(R.id.welcome_drawer_button).performClick();
        settle();
    }

    /** The drawer's "Sign in" row: the sign-in screen on its login tab. */
    public static SigninActivity openSignIn(StartActivity home) {
        openDrawer(home);
        home.findViewById(R.id.menu_login_layout).performClick();
        return next(home, SigninActivity.class);
    }

    /** Signs in through the drawer's sign-in screen and comes back to the home screen. */
    public static void signIn(StartActivity home, String email, String password) {
        // Sign-in is judged done when the sign-in screen finishes; the home screen is then resumed
        // without receiving its result.
        SigninActivity signin = openSignIn(home);
        ((EditText) signin.findViewById(R.id.edtEmail_login)).setText(email);
        ((EditText) signin.findViewById(R.id.edtPassword_login)).setText(password);
        signin.findViewById(R.id.btnSignIn).performClick();
        waitFor("signed in", signin::isFinishing);
        backTo(home);
    }

    /** A drawer row tapped on the home screen; waits for the page it shows. */
    public static <F extends Fragment> F drawer(StartActivity home, int row, Class<F> shows) {
        openDrawer(home);
        home.findViewById(row).performClick();
        waitFor("the " + shows.getSimpleName(), () -> shows.isInstance(
                home.getSupportFragmentManager().findFragmentById(R.id.root_layout)));
        // Read again after the wait; the fragment found here is the one the wait just confirmed.
        return shows.cast(home.getSupportFragmentManager().findFragmentById(R.id.root_layout));
    }

    /** The texts the dialog shown last holds (title, message, buttons). */
    public static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty list until a dialog has been shown.
        return d == null ? Collections.<String>emptyList() : Flow.texts(d.getWindow().getDecorView());
    }

    /** Waits until a dialog whose texts contain {@code text} shows; returns it. */
    public static Dialog dialogWith(String text) {
        waitFor("a dialog saying " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is checked, and it must still be showing; an older
            // dialog holding the text does not count.
            return d != null && d.isShowing() && String.join("\n", dialogTexts()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of an alert dialog of either kind. */
    public static void tap(Dialog dialog, int which) {
        // Any dialog that is neither the support nor the framework AlertDialog throws a
        // ClassCastException here.
        Button b = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        b.performClick();
        Flow.waitUntil("idle", () -> true);
    }

    /** Taps the row or button that shows {@code text} (the nearest clickable view around it). */
    public static void tapText(View root, String text) {
        View v = findText(root, text);
        // fail throws, so past this point `v` is never null.
        if (v == null) {
            fail("no \"" + text + "\" in " + Flow.texts(root));
        }
        // The first view up the tree with a click listener is clicked; if none has one, the walk
        // stops at the root and that view is clicked.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        Flow.waitUntil("idle", () -> true);
    }

    private static View findText(View v, String text) {
        // Both INVISIBLE and GONE subtrees are skipped, so hidden texts are never matched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must equal `text` exactly; a view whose text only contains it does not
        // match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The search is depth first and returns the first match in child order.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The title a screen shows (FBYActivity puts it in the toolbar's home_subtitle). */
    public static String title(Activity screen) {
        // The screen must contain a home_subtitle TextView, or this throws.
        return ((TextView) screen.findViewById(R.id.home_subtitle)).getText().toString();
    }

    /**
     * Like Flow.waitUntil, but lets the app's own delays run too (the drawer's postDelayed taps, timers):
     * the main looper's clock moves on 100 ms a round.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // A 60-second wall-clock limit, not looper time.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (true) {
                // The looper moves 100 ms a round before each check, so a post delayed by 300 ms
                // has run by the third round. Even a condition that holds at once costs one 100 ms
                // advance.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                // The real-time pause gives background threads (network, account refresh) time to
                // progress between rounds.
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            // AssertionErrors, including those from fail and from the condition, pass through
            // unchanged; only checked exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
