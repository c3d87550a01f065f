package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialSignInStandIns.ShadowGraphRequest.class)
public class AccountExploreTest {
    @Test
    public void explore() throws Exception {
        final StartActivity start = Steps.home();
        start.findViewById(R.id.menu_login_layout).performClick();
        final SigninActivity s = Steps.next(start, SigninActivity.class);
        s.findViewById(R.id.sign_in_loginGoogle).performClick();
        Steps.waitFor("x", () -> true);
        ShadowActivity.IntentForResult g = shadowOf(s).getNextStartedActivityForResult();
        System.out.println("G " + g.intent + " " + g.requestCode);
        shadowOf(s).receiveResult(g.intent, Activity.RESULT_OK, SocialSignInStandIns.googleSignInResult("gina@example.com", "Gina", "Mora", "idtok-123"));
        Steps.waitFor("g", () -> s.isFinishing());
        System.out.println("G TOAST " + ShadowToast.getTextOfLatestToast() + " " + Account.getEmail() + " " + Account.getAccountFirstName()+ " " + Account.getAccountLastName());
        if (true) return;
        SocialSignInStandIns.ShadowGraphRequest.me = new JSONObject("{\"id\":\"10001\",\"name\":\"Eva Ruiz\",\"first_name\":\"Eva\",\"last_name\":\"Ruiz\",\"email\":\"eva.fb@example.com\"}");
        s.findViewById(R.id.sing_in_loginFacebook).performClick();
        Steps.waitFor("x", () -> true);
        ShadowActivity.IntentForResult r;
        ShadowActivity.IntentForResult fb = null;
        while ((r = shadowOf(s).getNextStartedActivityForResult()) != null) {
            if (r.requestCode == 64206) fb = r;
        }
        shadowOf(s).receiveResult(fb.intent, Activity.RESULT_OK, SocialSignInStandIns.facebookLoginResult(fb.intent, "10001"));
        Steps.waitFor("fb", () -> s.isFinishing());
        System.out.println("FB TOAST " + ShadowToast.getTextOfLatestToast() + " " + Account.getEmail() + " " + Account.getAccountFirstName());
        System.out.println("CALLS " + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog());
    }
}
