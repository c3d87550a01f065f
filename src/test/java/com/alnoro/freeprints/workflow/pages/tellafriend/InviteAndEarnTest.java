/*
 * Checks the invite-and-earn page: the invite code it shows and carries through each way of
 * sharing, the bonus earned for a post and its history entry, and the Facebook share dialog with
 * its error path. openInvitePage signs a shopper up and reaches the page through the drawer;
 * shareSheetChoice then opens the WDShareActivity sheet and taps one of its rows. Outgoing intents
 * are read from Robolectric's record of started activities, and asynchronous results such as
 * toasts and a finishing sheet are awaited with Flow.waitUntil. INTERNET is granted before each
 * test.
 */
package com.alnoro.freeprints.workflow.pages.tellafriend;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.Member;
import com.facebook.FacebookException;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.planetart.fpes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteAndEarnTest {

    @Before
    public void installed() {
        // Granted at install, as the manifest asks (the Facebook SDK checks it).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** A signed-up shopper opens "invite and earn" from the drawer. */
    static StartActivity openInvitePage(String name) {
        Member.signUp(name);
        StartActivity start = Member.launchHome();
        Member.tapDrawer(start, R.id.menu_inviteearn_layout);
        // The page loads after the drawer tap, so the test waits until the invite code view
        // exists.
        Flow.waitUntil("invite page", () -> start.findViewById(R.id.text_invite_code) != null);
        return start;
    }

    /** The sheet opened by "Share my invite", with its row of the given text tapped. */
    static WDShareActivity shareSheetChoice(StartActivity start, String choice) {
        start.findViewById(R.id.btnShare).performClick();
        // The sheet is the next activity started from the home screen.
        WDShareActivity sheet = Flow.next(start, WDShareActivity.class);
        View row = Flow.withText(sheet.getWindow().getDecorView(), choice);
        // On failure, the message lists every text on the sheet to show which rows it had.
        assertNotNull("sheet row " + choice + " in " + Flow.texts(sheet.getWindow().getDecorView()), row);
        row.performClick();
        return sheet;
    }

    @Test
    public void emailAndTextInvitesCarryTheInviteCode() {
        StartActivity start = openInvitePage("Dora");
        String code = Account.getInviteCode();
        // The code begins with the shopper's name in capitals: DORA for Dora.
        assertTrue(code.startsWith("DORA"));
        assertEquals(code, ((TextView) start.findViewById(R.id.text_invite_code)).getText().toString());

        // Below the photo, the share buttons can be scrolled fully into view on the test's small screen.
        for (int id : new int[]{R.id.menu_mail, R.id.menu_monolog, R.id.menu_twitter, R.id.menu_facebook}) {
            View button = start.findViewById(id);
            // The true flag asks for an immediate scroll; the visible rectangle must then cover
            // the button's full height.
            button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
            Rect seen = new Rect();
            assertTrue(button.getGlobalVisibleRect(seen) && seen.height() == button.getHeight());
        }

        start.findViewById(R.id.menu_mail).performClick();
        Intent mail = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Free photo prints for you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail button appends the bare code to the invite text.
        assertEquals("Get free photo prints! Sign up with my invite: " + code, mail.getStringExtra(Intent.EXTRA_TEXT));

        start.findViewById(R.id.menu_monolog).performClick();
        Intent sms = shadowOf(start).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        // The SMS text goes in the sms_body extra and ends with the code.
        assertTrue(sms.getStringExtra("sms_body").endsWith(code));

        // The share sheet sends the invite link, the shop's invite rule filled with the code.
        WDShareActivity sheet = shareSheetChoice(start, "Email");
        Intent sheetMail = shadowOf(sheet).getNextStartedActivity();
        assertEquals("mailto:", sheetMail.getDataString());
        // Unlike the mail button, the sheet sends a link built from the shop's host, with the code
        // as the friend parameter.
        assertEquals("Get free photo prints! Sign up with my invite: http://" + TestPurpleRainApp.shop.baseHost()
                + "/invite/?friend=" + code, sheetMail.getStringExtra(Intent.EXTRA_TEXT));
        // The sheet is already finishing once its choice has started the mail activity.
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void postedInviteEarnsPrintsShownInTheBonusHistory() {
        StartActivity start = openInvitePage("Eli");
        start.findViewById(R.id.menu_twitter).performClick();
        Intent tweet = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The posted text carries a fixed link without the code.
        assertEquals("Get free photo prints with my invite! https://www.photoapp.example/invite", tweet.getStringExtra(Intent.EXTRA_TEXT));
        // The bonus arrives asynchronously and is announced by a toast; after it, the account
        // counts 5 earned prints.
        Flow.waitUntil("share bonus", () -> "Thanks for sharing! You have earned 5 free prints.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, Account.getEarnedFreedCount());

        // The share sheet's short post carries the invite link.
        WDShareActivity sheet = shareSheetChoice(start, "Short post");
        Intent sheetTweet = shadowOf(sheet).getNextStartedActivity();
        assertEquals("Get free photo prints with my invite! http://" + TestPurpleRainApp.shop.baseHost()
                + "/invite/?friend=" + Account.getInviteCode(), sheetTweet.getStringExtra(Intent.EXTRA_TEXT));
        // The sheet may still be open right after this post, so the test waits for it to finish.
        Flow.waitUntil("sheet done", sheet::isFinishing);

        ((Toolbar) start.findViewById(R.id.inviteandearn_toolbar)).getMenu().performIdentifierAction(R.id.menuHistory, 0);
        // The history is opened from the invite page toolbar's menu and starts as the next
        // activity.
        FBYBonusHistoryActivity history = Flow.next(start, FBYBonusHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.account_bonus_history_ListView);
        // The list's adapter is set once the history has loaded, so texts are read only after
        // that.
        Flow.waitUntil("history listed", () -> list.getAdapter() != null);
        List<String> texts = Flow.texts(list);
        // The entry names the sheet choice that earned the bonus, along with its 5 prints.
        assertTrue(texts.toString(), texts.contains("Short post shared: 5 free prints"));
    }

    @Test
    public void socialPostGoesThroughTheFacebookShareDialog() {
        StartActivity start = openInvitePage("Fay");
        String code = Account.getInviteCode();
        start.findViewById(R.id.menu_facebook).performClick();
        Intent dialog = shadowOf(start).getNextStartedActivity();
        // The share goes to FacebookActivity with the feed action, and the protocol arguments
        // carry a link ending in the code.
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        Bundle args = dialog.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals("feed", args.getString("action"));
        assertEquals("https://www.photoapp.example/invite/" + code, args.getBundle("params").getString("link"));

        // Facebook answers with an error: the app tells the user.
        Intent answer = NativeProtocol.createProtocolResultIntent(dialog, null, new FacebookException("The post could not be shared."));
        // A protocol result carrying a FacebookException is fed back as a cancelled result for
        // that intent; the app shows the exception's message in a toast.
        shadowOf(start).receiveResult(dialog, Activity.RESULT_CANCELED, answer);
        Flow.waitUntil("error shown", () -> "The post could not be shared.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
