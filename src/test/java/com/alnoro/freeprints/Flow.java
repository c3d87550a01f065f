/*
 * Shared helpers for the Robolectric tests. They start screens from intents, follow the intents a
 * screen starts, poll until the main looper and background work reach a condition, and read view
 * trees as lists of texts. Nothing is held between calls; all state lives in the application and
 * in each activity's queue of started intents.
 */
package com.alnoro.freeprints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.api.Account;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: the launcher intent, taps, and the screens they start. */
public final class Flow {
    private Flow() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, and lets background work (the shop calls) finish, until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        // The one-minute limit is measured in wall-clock time. The condition is tested after each
        // looper run and before the deadline is checked, so it always gets one last check.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                // Sleeping between polls lets other threads progress; the main looper itself runs
                // only when it is idled here.
                Thread.sleep(50);
            }
        } catch (RuntimeException | Error e) {
            // Assertion failures, including the timeout from fail, pass through unchanged; only
            // checked exceptions from the condition are wrapped.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Creates an account on the shop stand-in through the app's own sign-up call; returns the shop's answer. */
    public static JSONObject signUp(String email, String password, String firstName, String lastName) {
        final AtomicReference<JSONObject> answer = new AtomicReference<>();
        // Success and failure both fill answer, so the wait ends either way and the caller must
        // read the result to tell which one happened.
        Account.tryCreateAccount(email, password, firstName, lastName, "0", "", new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                answer.set(result);
            }

            @Override
            public void onFailed(JSONObject result) {
                answer.set(result);
            }
        });
        waitUntil("sign-up", () -> answer.get() != null);
        return answer.get();
    }

    /** Starts the app from its launcher intent, as Android does. */
    public static Activity launch() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("launcher intent", launcher);
        return start(launcher);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The intent needs an explicit component. The cast is unchecked, so a wrong T shows up
            // at the caller as a ClassCastException.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that {@code from} started last, opened as Android would open it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Takes the intent off the queue, so a second call sees only later starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    /** The texts of the visible TextViews (buttons included) below the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The first view below {@code v} (itself included) that is a TextView showing exactly {@code text}; null if none. */
    public static View withText(View v, String text) {
        // Unlike texts, this search does not check visibility.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so its children are never read.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels never appear in the list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
