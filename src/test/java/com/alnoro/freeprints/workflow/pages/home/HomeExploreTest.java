package com.alnoro.freeprints.workflow.pages.home;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.alnoro.freeprints.Flow;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeExploreTest {
    @Test
    public void explore() {
        StartActivity start = Home.launch();
        System.out.println("XX HOME: " + Flow.texts(start.getWindow().getDecorView()));
        System.out.println("XX DRAWER: " + Flow.texts(start.findViewById(R.id.nav_view)));
        int[] rows = {R.id.menu_login_layout, R.id.sliding_menu_shoppingcart, R.id.menu_inviteearn_layout, R.id.menu_faqs_layout,
                R.id.menu_contactus_layout, R.id.menu_imprint_layout, R.id.menu_settings_layout, R.id.menu_welcome_layout};
        for (int id : rows) {
            try {
                Home.tapDrawer(start, id);
                Home.waitFor("x", () -> true);
                Fragment f = start.getSupportFragmentManager().findFragmentById(R.id.root_layout);
                Intent i;
                StringBuilder sb = new StringBuilder();
                while ((i = shadowOf(start).getNextStartedActivity()) != null) sb.append(i.getComponent()).append(' ');
                Dialog d = ShadowDialog.getLatestDialog();
                System.out.println("XX ROW " + start.getResources().getResourceEntryName(id) + " fragment=" + (f == null ? null : f.getClass().getSimpleName())
                        + " started=" + sb + " dialog=" + (d != null && d.isShowing() ? Flow.texts(d.getWindow().getDecorView()) : null)
                        + " title=" + Flow.texts(start.findViewById(R.id.home_subtitle)));
                if (d != null) d.dismiss();
                if (f != null && f.getView() != null) System.out.println("XX   view: " + Flow.texts(f.getView()));
            } catch (Throwable t) {
                System.out.println("XX ROW " + id + " failed " + t);
                t.printStackTrace(System.out);
            }
        }
        System.out.println("XX CALLS " + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog());
    }
}
