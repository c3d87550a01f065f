package com.alnoro.freeprints.workflow.pages.account;

import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountExploreTest {
    @Test
    public void explore() {
        final StartActivity start = Steps.home();
        System.out.println("HOME: " + Flow.texts(start.getWindow().getDecorView()));
        View login = start.findViewById(R.id.menu_login_layout);
        System.out.println("HASL " + login.hasOnClickListeners() + " login=" + com.alnoro.freeprints.api.Account.hasLogin());
        try { java.lang.reflect.Field f = StartActivity.class.getDeclaredField("drawerLayout"); f.setAccessible(true); System.out.println("DRAWER " + f.get(start)); } catch (Exception e) { e.printStackTrace(); }
        login.performClick();
        for (int i = 0; i < 10; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); System.out.println("NEXT " + org.robolectric.Shadows.shadowOf(start).peekNextStartedActivity()); }
        SigninActivity s = Steps.next(start, SigninActivity.class);
        Flow.waitUntil("idle", () -> true);
        System.out.println("SIGNIN: " + Flow.texts(s.getWindow().getDecorView()));
    }
}
