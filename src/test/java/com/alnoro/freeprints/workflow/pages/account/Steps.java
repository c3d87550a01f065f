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
final class Steps {
    private Steps() {
    }

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    /** Starts a screen as Android does, keeping its controller for {@link #backTo}. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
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
    static void backTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        Flow.waitUntil("idle", () -> true);
    }

    /** Starts the app from the launcher and leaves the first-launch welcome screen as a user does (back). */
    static StartActivity home() {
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
    static <T extends Activity> T next(final Activity from, Class<T> expected) {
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
        return start(found[0]);
    }

    /** No one signed in (tests of a class share the app's account). */
    static void signedOut() {
        if (com.alnoro.freeprints.api.Account.hasLogin()) {
            com.alnoro.freeprints.api.Account.logoutByUser();
        }
    }

    /** The drawer's "Sign in" row, tapped on the home screen: the sign-in screen on its login tab. */
    static SigninActivity openSignIn(StartActivity home) {
        home.findViewById(com.planetart.fpes.R.id.menu_login_layout).performClick();
        return next(home, SigninActivity.class);
    }

    /** The texts the dialog shown last holds (title, message, buttons). */
    static java.util.List<String> dialogTexts() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null ? java.util.Collections.<String>emptyList() : Flow.texts(d.getWindow().getDecorView());
    }

    /** Waits until a dialog whose texts contain {@code text} shows; returns it. */
    static android.app.Dialog dialogWith(final String text) {
        waitFor("a dialog saying " + text, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && String.join("\n", dialogTexts()).contains(text);
        });
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Like Flow.waitUntil, but lets the app's own delays run too (the drawer's postDelayed taps, timers):
     * the main looper's clock moves on 100 ms a round.
     */
    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) {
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
