/*
 * Launches the app from its launcher twice. The first run must start the welcome page for a result
 * and then show a home screen with its Get started button and a drawer with Sign in and Settings.
 * The second run must reach home with no welcome page. Home screen and drawer texts are printed
 * with the server's host, so a run's output shows what the app displayed.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command: {@code mvn -B test -Dtest=StartAppTest}. It starts the app from its launcher intent with
 * the shop stand-in running, goes through the first launch (the welcome page, left by "Get started") to the home
 * screen, and prints what the home screen and its drawer show. A later launch goes straight to home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void firstLaunchShowsWelcomeThenHome_laterLaunchGoesStraightHome() {
        StartActivity start = (StartActivity) Flow.launch();
        // The welcome page is started for a result, so it is looked for in the for-result queue.
        // Peeking leaves it there for the next line to read.
        Home.waitFor("the welcome page", () -> shadowOf(start).peekNextStartedActivityForResult() != null);
        Intent welcome = shadowOf(start).peekNextStartedActivityForResult().intent;
        assertEquals(WelcomeViewController.class.getName(), welcome.getComponent().getClassName());
        assertTrue(StartActivity.isWelcomeShowing);

        StartActivity home = Home.launch(start);
        View begin = home.findViewById(R.id.begin_button);
        assertEquals(View.VISIBLE, begin.getVisibility());
        List<String> screen = Flow.texts(home.getWindow().getDecorView());
        List<String> drawer = Home.drawer(home);
        // baseHost() comes from the server started for the test app, so the printed address is the
        // one this run used.
        System.out.println("App started against the shop stand-in at http://" + TestPurpleRainApp.shop.baseHost() + "/");
        System.out.println("Home screen shows: " + screen);
        System.out.println("Drawer entries: " + drawer);
        assertTrue(screen.toString(), screen.contains("Get started"));
        // Both entries are needed; a drawer with only one of them fails.
        assertTrue(drawer.toString(), drawer.contains("Sign in") && drawer.contains("Settings"));

        // A second launcher start in the same test, after the first went past the welcome page.
        StartActivity later = (StartActivity) Flow.launch();
        Home.waitFor("the home screen", later::isAtHomePage);
        // This call takes the entry off the queue, unlike the peek above. Null means nothing was
        // started for a result.
        assertNull("no welcome page on a later launch", shadowOf(later).getNextStartedActivityForResult());
        assertFalse(StartActivity.isWelcomeShowing);
        assertNotNull(later.getM_HomeViewFragment());
    }
}
