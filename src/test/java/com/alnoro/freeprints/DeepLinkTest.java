/*
 * Robolectric tests that send deep links through Android's intent resolution and check where the
 * app lands. open resolves the link to its single browsable handler, runs that handler, and builds
 * the home screen from the intent it forwards. landed and showing then wait on that home screen
 * for either a started screen or a visible fragment. Tests cover signed-out links that pass
 * through sign-in, signed-in links to each page, and a reward link followed through to its detail
 * page.
 */
package com.alnoro.freeprints;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.workflow.pages.account.AccountSettingsFragment;
import com.alnoro.freeprints.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.home.ContactUsFragment;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.Member;
import com.alnoro.freeprints.workflow.pages.rewards.MyRewardsActivity;
import com.alnoro.freeprints.workflow.pages.rewards.MyRewardsWelcomeActivity;
import com.alnoro.freeprints.workflow.pages.rewards.Reward;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsDetailPageActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.freeprints.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.alnoro.freeprints.workflow.pages.upsell.LoadingActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links opened from outside the app (browser, mail, ad) go through DeepLinkWatchDogActivity to their page. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /** Android resolves the link to the app's deep-link screen, which hands it to a fresh home screen. */
    static StartActivity open(String link) {
        // Stored before anything is started, so every screen built below already reads it as set.
        AppPreferences.instance().putBoolean("welcome_done", true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable view intent checks the manifest's intent filters: exactly one
        // activity may claim the link, and it must be the deep-link screen.
        List<ResolveInfo> handlers = Flow.context().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, handlers.size());
        assertEquals(DeepLinkWatchDogActivity.class.getName(), handlers.get(0).activityInfo.name);
        // Making the intent explicit gives it a component, which Flow.start needs in order to know
        // which class to build.
        view.setClassName(handlers.get(0).activityInfo.packageName, handlers.get(0).activityInfo.name);

        DeepLinkWatchDogActivity dog = Flow.start(view);
        // The deep-link screen finishes during setup and only forwards the link, which reaches
        // home as the intent's data.
        assertTrue(dog.isFinishing());
        Intent home = shadowOf(dog).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(link, home.getDataString());
        // Unlike Flow.start, this also gives the home screen window focus.
        return Robolectric.buildActivity(StartActivity.class, home).setup().windowFocusChanged(true).get();
    }

    /** The page the home screen opened for the link. */
    static Intent landed(StartActivity start, Class<?> page) {
        // The wait only peeks and the read that follows takes the intent, so a second call sees
        // only later starts.
        Flow.waitUntil(page.getSimpleName(), () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The home screen switched to this page of its own. */
    static void showing(StartActivity start, Class<? extends Fragment> page) {
        Flow.waitUntil(page.getSimpleName(), () -> {
            Member.pass(100);
            // Only a fragment that is both of the page's class and visible counts, because the
            // home screen can hold fragments of other pages at the same time.
            for (Fragment f : start.getSupportFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.isVisible()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void signedOutLinksOpenSignUpAndSignIn() {
        Account.logoutByUser();
        // SelectPage is 0 for the sign-up link and 1 for the sign-in link. -1 is the test's
        // default, so an absent extra fails.
        assertEquals(0, landed(open("freeprintsapp://open?jump=signup"), SigninActivity.class).getIntExtra("SelectPage", -1));
        assertEquals(1, landed(open("freeprintsapp://open?jump=signin"), SigninActivity.class).getIntExtra("SelectPage", -1));
        // Deals need an account: sign in first, then on to the deals.
        Intent signIn = landed(open("freeprintsapp://open?jump=mydeals"), SigninActivity.class);
        // ForwardPage names the page to continue to after signing in, given as a package-relative
        // class name.
        assertEquals("workflow.pages.upsell.LoadingActivity", signIn.getStringExtra("ForwardPage"));
    }

    @Test
    public void signedInLinksLandOnTheirPages() {
        Member.signUp("Kai");
        StartActivity promo = open("freeprintsapp://open?promo=SPRING10");
        // The promo code is read back from DeepLinkManager's shared instance, where handling the
        // link left it.
        assertEquals("SPRING10", DeepLinkManager.sharedController().getPromoCode());
        assertNull("a promo link stays home", shadowOf(promo).getNextStartedActivity());

        // Each link builds a fresh home screen through open, so queued intents never mix between
        // links.
        assertEquals("from_my_orders", landed(open("freeprintsapp://open?jump=orderhistory"), OrderHistoryActivity.class)
                .getStringExtra("from_where"));
        assertEquals(RewardsManager.EntryPoint.DEEP_LINK, landed(open("freeprintsapp://open?jump=earn_bonus_prints"),
                FBYInviteAndEarnActivity.class).getSerializableExtra("from"));
        assertEquals(UpsellManager.UpsellSource.DEALS_FROM_DEEPLINK, landed(open("freeprintsapp://open?jump=mydeals"),
                LoadingActivity.class).getSerializableExtra("PARAM_FROM"));
        // These two links change the page inside the home screen instead of starting a screen, so
        // they are checked by fragment.
        showing(open("freeprintsapp://open?jump=contact_us"), ContactUsFragment.class);
        showing(open("freeprintsapp://open?jump=account_settings"), AccountSettingsFragment.class);

        // The cart link needs something in the cart; with an empty cart the app stays home.
        StartActivity cart = open("freeprintsapp://open?jump=shoppingcart");
        // With no start to wait for, the test calls Member.pass before checking that the queue is
        // empty.
        Member.pass(500);
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void rewardLinkOpensThatRewardsDetail() {
        Member.signUp("Lou");
        // perk_name is lower case in the link, while the badge of the detail found later is
        // "Ambassador".
        Intent welcome = landed(open("freeprintsapp://open?jump=invite_and_earn&perk_name=ambassador"), MyRewardsWelcomeActivity.class);
        assertEquals(RewardsManager.EntryPoint.DEEP_LINK, welcome.getSerializableExtra("from"));
        MyRewardsWelcomeActivity welcomePage = Flow.start(welcome);
        // The welcome button leads to the rewards list, which then opens the named reward's detail
        // without further taps.
        welcomePage.findViewById(R.id.rewards_welcome_button).performClick();

        MyRewardsActivity rewards = Flow.next(welcomePage, MyRewardsActivity.class);
        Flow.waitUntil("reward detail", () -> shadowOf(rewards).peekNextStartedActivity() != null);
        Intent detail = shadowOf(rewards).getNextStartedActivity();
        assertEquals(RewardsDetailPageActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Ambassador", ((Reward) detail.getSerializableExtra("rewardItem")).getBadge_name());
        // The deep-link entry point is carried from the welcome page all the way to the detail.
        assertEquals(RewardsManager.EntryPoint.DEEP_LINK, detail.getSerializableExtra("from"));
    }
}
