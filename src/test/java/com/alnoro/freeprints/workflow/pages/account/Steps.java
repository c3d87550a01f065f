package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.home.WelcomeViewController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account part's steps through the app, shared by its tests. */
public final class Steps {
    private Steps() {
    }

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    /** Starts a screen as Android does, keeping its controller for {@link #backTo}. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(c.get(), c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user is back on {@code activity} after the screen above it closed: it stops, restarts and resumes. */
    public static void backTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        Flow.waitUntil("idle", () -> true);
    }

    /** Starts the app from the launcher and leaves the first-launch welcome screen as a user does (back). */
    public static StartActivity home() {
        Intent launcher = Flow.context().getPackageManager().getLaunchIntentForPackage(Flow.context().getPackageName());
        final StartActivity start = start(launcher);
        Flow.waitUntil("the first screen", () -> shadowOf(start).peekNextStartedActivity() != null
                || !StartActivity.isWelcomeShowing);
        ShadowActivity.IntentForResult welcome = shadowOf(start).getNextStartedActivityForResult();
        if (welcome != null && welcome.intent.getComponent().getClassName().equals(WelcomeViewController.class.getName())) {
            shadowOf(start).getNextStartedActivity();
            WelcomeViewController w = Flow.start(welcome.intent);
            w.onBackPressed();
            shadowOf(start).receiveResult(welcome.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        }
        waitFor("the home screen", () -> !StartActivity.isWelcomeShowing
                && start.getSupportFragmentManager().findFragmentById(com.planetart.fpes.R.id.root_layout)
                instanceof com.alnoro.freeprints.workflow.pages.home.HomeFragment);
        return start;
    }

    /** The screen of class {@code expected} that {@code from} started (skipping others started before it). */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) {
        final String name = expected.getName();
        final Intent[] found = new Intent[1];
        waitFor("a " + expected.getSimpleName() + " started from " + from.getClass().getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        T child = start(found[0]);
        openedBy.put(child, new Object[]{from, found[0]});
        return child;
    }

    /** The class name of the screen {@code from} starts next (waits for it; does not open it). */
    public static String nextScreen(final Activity from) {
        final Intent[] found = new Intent[1];
        waitFor("a screen started from " + from.getClass().getSimpleName(), () -> {
            found[0] = shadowOf(from).getNextStartedActivity();
            return found[0] != null;
        });
        return found[0].getComponent().getClassName();
    }

    private static final java.util.Map<Activity, Object[]> openedBy = new java.util.HashMap<>();

    /**
     * {@code child} has finished: Android hands its result to the screen that opened it for a result, which
     * resumes. Returns that screen.
     */
    public static Activity returnFrom(Activity child) {
        org.junit.Assert.assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        Object[] by = openedBy.get(child);
        Activity parent = (Activity) by[0];
        shadowOf(parent).receiveResult((Intent) by[1], shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        backTo(parent);
        return parent;
    }

    /** Lets the app finish what it started in the background (an account refresh), so the next test starts clean. */
    public static void settle() {
        waitFor("the account refresh done", () -> !com.alnoro.freeprints.api.Account.isUpdating);
    }

    /** No one signed in (tests of a class share the app's account). */
    public static void signedOut() {
        if (com.alnoro.freeprints.api.Account.hasLogin()) {
            com.alnoro.freeprints.api.Account.logoutByUser();
        }
    }

    /** The home screen's drawer button (opening the drawer refreshes the signed-in account from the shop). */
    public static void openDrawer(StartActivity home) {
        home.findViewById(com.planetart.fpes.R.id.welcome_drawer_button).performClick();
        waitFor("the drawer open", () -> !com.alnoro.freeprints.api.Account.isUpdating);
    }

    /** The drawer's "Sign in" row, tapped on the home screen: the sign-in screen on its login tab. */
    public static SigninActivity openSignIn(StartActivity home) {
        openDrawer(home);
        home.findViewById(com.planetart.fpes.R.id.menu_login_layout).performClick();
        return next(home, SigninActivity.class);
    }

    /** Signs in through the drawer's sign-in screen and comes back to the home screen. */
    public static void signIn(StartActivity home, String email, String password) {
        SigninActivity signin = openSignIn(home);
        ((android.widget.EditText) signin.findViewById(com.planetart.fpes.R.id.edtEmail_login)).setText(email);
        ((android.widget.EditText) signin.findViewById(com.planetart.fpes.R.id.edtPassword_login)).setText(password);
        signin.findViewById(com.planetart.fpes.R.id.btnSignIn).performClick();
        waitFor("signed in", signin::isFinishing);
        backTo(home);
    }

    /** A drawer row tapped on the home screen; waits for the fragment it shows. */
    public static <F extends android.support.v4.app.Fragment> F drawer(final StartActivity home, int row, final Class<F> shows) {
        openDrawer(home);
        home.findViewById(row).performClick();
        waitFor("the " + shows.getSimpleName(), () -> shows.isInstance(
                home.getSupportFragmentManager().findFragmentById(com.planetart.fpes.R.id.root_layout)));
        return shows.cast(home.getSupportFragmentManager().findFragmentById(com.planetart.fpes.R.id.root_layout));
    }

    /** The texts the dialog shown last holds (title, message, buttons). */
    public static java.util.List<String> dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null ? java.util.Collections.<String>emptyList() : Flow.texts(d.getWindow().getDecorView());
    }

    /** Waits until a dialog whose texts contain {@code text} shows; returns it. */
    public static android.app.Dialog dialogWith(final String text) {
        waitFor("a dialog saying " + text, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && String.join("\n", dialogTexts()).contains(text);
        });
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps the row or button that shows {@code text} (the nearest clickable view around it). */
    public static void tapText(android.view.View root, String text) {
        android.view.View v = findText(root, text);
        if (v == null) {
            fail("no \"" + text + "\" in " + Flow.texts(root));
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
        }
        v.performClick();
        Flow.waitUntil("idle", () -> true);
    }

    private static android.view.View findText(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of an alert dialog of either kind. */
    public static void tap(android.app.Dialog dialog, int which) {
        android.widget.Button b = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        b.performClick();
        Flow.waitUntil("idle", () -> true);
    }

    /** The title a screen shows (FBYActivity puts it in the toolbar's home_subtitle). */
    public static String title(Activity screen) {
        return ((android.widget.TextView) screen.findViewById(com.planetart.fpes.R.id.home_subtitle)).getText().toString();
    }

    /**
     * Like Flow.waitUntil, but lets the app's own delays run too (the drawer's postDelayed taps, timers):
     * the main looper's clock moves on 100 ms a round.
     */
    public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
