package com.alnoro.freeprints.workflow.pages.account;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountExploreTest {
    @Test
    public void explore() {
        final StartActivity start = Steps.home();
        start.findViewById(R.id.menu_login_layout).performClick();
        final SigninActivity s = Steps.next(start, SigninActivity.class);
        TextView link = s.findViewById(R.id.loginCreateAccountInfo);
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), ClickableSpan.class);
        System.out.println("SPANS " + spans.length);
        spans[0].onClick(link);
        Flow.waitUntil("idle", () -> true);
        ((EditText) s.findViewById(R.id.edtFirstname)).setText("Ana");
        ((EditText) s.findViewById(R.id.edtLastname)).setText("Lopez");
        ((EditText) s.findViewById(R.id.edtEmail)).setText("ana1@example.com");
        ((EditText) s.findViewById(R.id.edtPassword)).setText("Secret123");
        s.findViewById(R.id.btnCreateAccount).performClick();
        Steps.waitFor("signed in", () -> s.isFinishing());
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " login=" + Account.hasLogin() + " " + Account.getEmail());
        System.out.println("CALLS " + com.alnoro.freeprints.TestPurpleRainApp.shop.callLog());
        Steps.waitFor("x", () -> true);
        start.findViewById(R.id.menu_account_layout).performClick();
        Steps.waitFor("acct", () -> !(start.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof com.alnoro.freeprints.workflow.pages.home.HomeFragment));
        System.out.println("ACCT " + Flow.texts(start.getWindow().getDecorView()));
    }
}
