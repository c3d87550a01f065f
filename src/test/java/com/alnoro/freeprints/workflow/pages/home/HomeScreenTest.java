/*
 * Tests the home screen's routes from a full launch. The begin button and a tap on home open the
 * photo picker, and each drawer row opens its page for both a signed-out and a signed-in user. On
 * a later launch, the saved-cart reminder resumes or clears a cart; the settings page lists its
 * rows and opens the legal pages; and an expired session signs the user out. Tests drive the app
 * through Home's steps and read state from Cart, Account and TestPurpleRainApp.shop's call log.
 * Web pages are checked twice: once by the URL the app's WebView loaded, and once by fetching that
 * URL and checking its heading.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.account.AccountSettingsFragment;
import com.alnoro.freeprints.workflow.pages.account.MyOrdersFragment;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.rewards.MyRewardsFragment;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.freeprints.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.upsell.FullScreenImageActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs, each from the app's launcher start against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void beginButtonAndTapOnHomeOpenThePhotoPicker() {
        StartActivity start = Home.launch();
        start.findViewById(R.id.begin_button).performClick();
        SelectPhotoActivity picker = Home.next(start, SelectPhotoActivity.class);
        // Back closes the picker, so the second open below is a fresh start.
        picker.onBackPressed();
        Home.waitFor("the picker to close", picker::isFinishing);

        View home = start.getM_HomeViewFragment().getView();
        // The home fragment's tap listener is set after the view shows, so the click waits until
        // root_layout has one.
        Home.waitFor("home's tap handler", () -> home.findViewById(R.id.root_layout).hasOnClickListeners());
        home.findViewById(R.id.root_layout).performClick();
        Home.next(start, SelectPhotoActivity.class);
    }

    @Test
    public void drawerSignedOutOpensEachScreen() {
        // Starts signed out even if an earlier test left an account signed in.
        if (Account.hasLogin()) {
            Account.logoutByUser();
        }
        StartActivity start = Home.launch();
        assertEquals(View.VISIBLE, start.findViewById(R.id.menu_login_layout).getVisibility());
        // The failure message is the resource's entry name, so a row shown by mistake is named in
        // the failure.
        for (int hidden : new int[]{R.id.menu_myorders_layout, R.id.menu_account_layout, R.id.menu_rewards_layout,
                R.id.menu_mydeals_layout}) {
            assertEquals(start.getResources().getResourceEntryName(hidden), View.GONE, start.findViewById(hidden).getVisibility());
        }

        Home.tapDrawer(start, R.id.menu_login_layout);
        SigninActivity signin = Home.next(start, SigninActivity.class);
        assertFalse(signin.isFinishing());

        Home.tapDrawer(start, R.id.sliding_menu_shoppingcart);
        Home.next(start, EmptyShoppingCartActivity.class);

        Home.tapDrawer(start, R.id.menu_inviteearn_layout);
        // When signed out, invite and earn asks first in a dialog. Its Yes starts SigninActivity
        // with SelectPage 0 after 100 ms.
        AlertDialog signUp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(signUp.isShowing());
        signUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.pass(100);
        Intent signUpPage = shadowOf(start).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signUpPage.getComponent().getClassName());
        assertEquals(0, signUpPage.getIntExtra("SelectPage", -1));

        Home.tapDrawer(start, R.id.menu_faqs_layout);
        // FAQ, contact and imprint are fragments placed in the start screen's root_layout, not new
        // activities.
        assertTrue(shown(start) instanceof PrivacyTermsFragment);
        assertEquals("FAQ", subtitle(start));
        assertPage(loaded(shown(start).getView()), "FAQs.php", "Questions and answers");

        Home.tapDrawer(start, R.id.menu_contactus_layout);
        assertTrue(shown(start) instanceof ContactUsFragment);
        assertTrue(Flow.texts(shown(start).getView()).contains("I want to change my order"));

        Home.tapDrawer(start, R.id.menu_imprint_layout);
        assertTrue(shown(start) instanceof WebPageFragment);
        assertPage(loaded(shown(start).getView()), "impressum.php", "Imprint");

        Home.tapDrawer(start, R.id.menu_settings_layout);
        assertTrue(shown(start) instanceof SettingsListFragment);
        assertEquals("Settings", subtitle(start));

        Home.tapDrawer(start, R.id.menu_welcome_layout);
        // The welcome page opened from the drawer is a started activity; only the appearance of
        // its button is checked here.
        WelcomeViewController welcome = Home.next(start, WelcomeViewController.class);
        Home.waitFor("the welcome page's button", () -> welcome.findViewById(R.id.welcome_contineu_button) != null
                && welcome.findViewById(R.id.welcome_contineu_button).getVisibility() == View.VISIBLE);

        Home.tapDrawer(start, R.id.menu_home_layout);
        // Tapping Home after the other pages ends at the home page.
        assertTrue(start.isAtHomePage());
    }

    @Test
    public void drawerSignedInOpensEachScreen() {
        // signUp leaves the new account signed in, so the launch below shows the signed-in drawer.
        String email = Home.signUp("Ana");
        StartActivity start = Home.launch();
        List<String> drawer = Home.drawer(start);
        assertTrue(drawer.toString(), drawer.contains("Hi Ana"));
        assertTrue(drawer.toString(), drawer.contains(email));
        assertEquals(View.GONE, start.findViewById(R.id.menu_login_layout).getVisibility());
        android.widget.TextView left = (android.widget.TextView) start.findViewById(R.id.sliding_menu_remaining_count);
        // The count of free prints left is filled in after the drawer opens. It must become
        // visible and contain only digits.
        Home.waitFor("the free prints left", () -> left.getVisibility() == View.VISIBLE
                && left.getText().toString().matches("[0-9]+"));

        Home.tapDrawer(start, R.id.menu_myorders_layout);
        assertTrue(shown(start) instanceof MyOrdersFragment);

        Home.tapDrawer(start, R.id.menu_account_layout);
        assertTrue(shown(start) instanceof AccountSettingsFragment);

        Home.tapDrawer(start, R.id.menu_inviteearn_layout);
        // Either of the two invite fragments is accepted; both sit under the subtitle "Invite and
        // earn".
        assertTrue(shown(start) instanceof com.alnoro.freeprints.workflow.pages.tellafriend.InviteAndEarnFragment
                || shown(start) instanceof com.alnoro.freeprints.workflow.pages.tellafriend.InviteAndEarnFragment2);
        assertEquals("Invite and earn", subtitle(start));

        Home.tapDrawer(start, R.id.menu_rewards_layout);
        assertTrue(shown(start) instanceof MyRewardsFragment);
        assertEquals("Rewards", subtitle(start));

        Home.tapDrawer(start, R.id.sliding_menu_holidaycart_layout);
        // The holiday cart row opens a full-screen image activity, not a fragment.
        Home.next(start, FullScreenImageActivity.class);

        Home.tapDrawer(start, R.id.sliding_menu_shoppingcart);
        Home.next(start, EmptyShoppingCartActivity.class);

        // Signing out is in the account settings' menu; home and the signed-out drawer come back.
        Home.tapDrawer(start, R.id.menu_account_layout);
        // The sign-out entry is a menu item whose id is the string resource R.string.TXT_LOG_OUT.
        // It exists only once the account settings' options menu is built.
        Home.waitFor("the account settings' menu", () -> shadowOf(start).getOptionsMenu() != null
                && shadowOf(start).getOptionsMenu().findItem(R.string.TXT_LOG_OUT) != null);
        // the drawer's opening refreshed the account; its reply comes before the user signs out
        Home.waitFor("the free prints left", () -> left.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(start).clickMenuItem(R.string.TXT_LOG_OUT));
        Home.waitFor("home", start::isAtHomePage);
        assertFalse(Account.hasLogin());
        assertTrue(Home.drawer(start).contains("Sign in"));
        // The shop hears of the sign-out in the background, so the call log is polled for
        // customer.logout.
        Home.waitFor("the shop to end the session", () -> TestPurpleRainApp.shop.callLog().contains("customer.logout"));
    }

    @Test
    public void savedCartReminderOnALaterLaunch() throws Exception {
        // The first launch comes before the photos are added, so a cart exists when the later
        // launches read it back.
        Home.launch();
        String beach = addPhoto("beach.jpg");
        String dune = addPhoto("dune.jpg");

        // Each later launch reloads the saved cart first, as a new process would.
        laterLaunchStartUp();
        StartActivity start = Home.launch();
        AlertDialog reminder = reminder(start);
        assertTrue(Flow.texts(reminder.getWindow().getDecorView()).toString(),
                Flow.texts(reminder.getWindow().getDecorView()).contains("Continue your order?"));
        // Continue is pressed only after the cart has loaded, so the address screen comes with
        // both items in the cart.
        Home.waitFor("the saved cart to load", () -> !CartLoader.getInstance().isLoading());
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.next(start, EditAddressActivity.class);
        assertNotNull(Cart.getInstance().getItemByUri(beach));
        assertNotNull(Cart.getInstance().getItemByUri(dune));

        laterLaunchStartUp();
        start = Home.launch();
        // Declining clears the cart, and the shop receives a start_over call.
        reminder(start).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Home.waitFor("the cart to be cleared", () -> Cart.getInstance().getItems().isEmpty());
        Home.waitFor("the shop to hear of the start over", () -> TestPurpleRainApp.shop.callLog().toString().contains("start_over"));

        laterLaunchStartUp();
        start = Home.launch();
        // With an empty cart, nothing is shown even after 500 ms, so a missing fragment here is
        // not a timing gap.
        Home.pass(500);
        assertNull("no reminder without a cart", start.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void settingsPageShowsLegalPagesSourceSignOutAboutAndVersion() throws Exception {
        // Finishing the source's sign-in with a redirect that carries an access token signs the
        // app in to it, so the source's switch starts enabled.
        new InstagramGalleryProvider(null).pageFinished(InstagramGalleryProvider.REDIRECT_URI + "#access_token=t0k3n");
        StartActivity start = Home.launch();
        Home.tapDrawer(start, R.id.menu_settings_layout);
        ListView list = (ListView) shown(start).getView().findViewById(R.id.about_list);
        ListAdapter rows = list.getAdapter();
        List<String> texts = new ArrayList<>();
        View instagram = null;
        View privacy = null;
        View terms = null;
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built from the adapter without being put on screen. Its texts pick out
            // the source's switch and the two legal rows.
            View row = rows.getView(i, null, list);
            List<String> t = Flow.texts(row);
            texts.addAll(t);
            if (t.contains("Sign out of the photo-sharing service")) {
                instagram = row.findViewById(R.id.ctrl_switch);
            } else if (t.contains("Privacy policy")) {
                privacy = tappable(row);
            } else if (t.contains("Terms of use")) {
                terms = tappable(row);
            }
        }
        // Each heading and row label must appear, and the version text must match exactly.
        for (String shown : new String[]{"Legal", "Privacy policy", "Terms of use", "Photo sources", "About", "Copyright",
                "Version", "1.0 (1)"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        assertTrue("signed in to the source", instagram.isEnabled());
        instagram.performClick();
        assertFalse(InstagramGalleryProvider.getSignStatus());
        assertFalse(instagram.isEnabled());

        privacy.performClick();
        WebViewActivity page = Home.next(start, WebViewActivity.class);
        // The web page is a fragment in activity_webview_content that is added after the activity
        // starts, so it is awaited before the subtitle is read.
        Home.waitFor("the page", () -> page.getSupportFragmentManager().findFragmentById(R.id.activity_webview_content) != null);
        assertEquals("Privacy", subtitle(page));
        assertPage(loaded(page.getWindow().getDecorView()), "privacy_policy.php", "Privacy policy");

        terms.performClick();
        // Each legal row starts its own WebViewActivity, and next skips any started earlier.
        WebViewActivity termsPage = Home.next(start, WebViewActivity.class);
        assertPage(loaded(termsPage.getWindow().getDecorView()), "terms.php", "Terms of use");
    }

    @Test
    public void expiredSessionSignsOutAndOpensSignIn() {
        String email = Home.signUp("Bea");
        StartActivity start = Home.launch();
        addPhoto("kids.jpg");
        // Moves the shop's clock forward 31 days: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, which
        // is more than an int holds, so 31L makes the whole product a long.
        TestPurpleRainApp.shop.advanceClock(31L * 24 * 3600 * 1000);
        // Clears earlier started activities, so the next one seen is the one caused by opening the
        // drawer.
        shadowOf(start.getApplication()).clearNextStartedActivities();

        start.findViewById(R.id.welcome_drawer_button).performClick();
        // Opening the drawer refreshes the account, and past the 31 days this ends the session.
        // Sign-in starts with SelectPage 1 and the user's email as DefaultEmail, the account is
        // signed out, and the cart is emptied.
        Home.waitFor("the sign-in page", () -> shadowOf(start.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(start.getApplication()).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("SelectPage", -1));
        assertEquals(email, intent.getStringExtra("DefaultEmail"));
        assertFalse(Account.hasLogin());
        assertTrue(Cart.getInstance().getItems().isEmpty());
        SigninActivity signin = Flow.start(intent);
        assertTrue(Flow.texts(signin.getWindow().getDecorView()).contains(email));
    }

    // ------------------------------------------------------------------ steps

    /** A photo of the device picked into the cart, as the picker's selection does (PhotoPickerLauncher). */
    private static String addPhoto(String name) {
        // Only a path inside the files directory is built; the photo's size is set to 1200 × 800
        // on the Photo itself.
        File file = new File(Flow.context().getFilesDir(), name);
        Photo photo = new Photo();
        photo.from = Source.Local;
        photo.path = file.getAbsolutePath();
        photo.name = name;
        photo.width = 1200;
        photo.height = 800;
        // The path serves as both URIs the cart takes. It is returned because the tests look items
        // up by it with getItemByUri.
        Cart.getInstance().addPhoto(photo.path, null, photo.path, photo);
        return photo.path;
    }

    /** What a new process does before its first screen: the saved cart is read back (PurpleRainApp.onCreate). */
    private static void laterLaunchStartUp() {
        // Cleared before the reload so that a checkout flag left by an earlier step of the same
        // test does not carry over.
        CartLoader.getInstance().checkoutInProgress = false;
        CartLoader.getInstance().startLoadCartItems();
    }

    private static AlertDialog reminder(StartActivity start) {
        // Waits until the fragment under the reminder's tag is a SavedOrderDialogFragment and its
        // dialog exists; getDialog returns null until the dialog is created.
        Home.waitFor("the saved-cart reminder", () -> start.getSupportFragmentManager().findFragmentByTag("") instanceof SavedOrderDialogFragment
                && ((SavedOrderDialogFragment) start.getSupportFragmentManager().findFragmentByTag("")).getDialog() != null);
        return (AlertDialog) ((SavedOrderDialogFragment) start.getSupportFragmentManager().findFragmentByTag("")).getDialog();
    }

    private static Fragment shown(StartActivity start) {
        // The fragment currently in the root_layout container, where the drawer's pages are shown.
        return start.getSupportFragmentManager().findFragmentById(R.id.root_layout);
    }

    private static String subtitle(android.app.Activity start) {
        // Works for any activity with a home_subtitle view, such as StartActivity and
        // WebViewActivity.
        return ((android.widget.TextView) start.findViewById(R.id.home_subtitle)).getText().toString();
    }

    private static String loaded(View root) {
        // Searches the view tree for a WebView, waits until it has loaded a URL, then returns the
        // last URL loaded.
        Home.waitFor("a web page", () -> webView(root) != null && shadowOf(webView(root)).getLastLoadedUrl() != null);
        return shadowOf(webView(root)).getLastLoadedUrl();
    }

    /** The view of a list row that takes the user's tap. */
    private static View tappable(View v) {
        // Depth-first from the row itself, so the first view with a click listener wins. null
        // means nothing in the row takes a tap.
        if (v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = tappable(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static WebView webView(View v) {
        // Depth-first search that returns the first WebView found, or null if there is none.
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = webView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The page the app loaded is the shop's page of that name, and the shop serves it with this heading. */
    private static void assertPage(String url, String page, String heading) {
        // The trailing ? requires the app to add a query string to the page's URL.
        assertTrue(url, url.startsWith("http://" + TestPurpleRainApp.shop.baseHost() + "/services/inapp/" + page + "?"));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
                // The pattern \A matches only the start of the input, so next() returns the whole
                // body as one token.
                String html = s.useDelimiter("\\A").next();
                assertTrue(html, html.contains("<h1>" + heading + "</h1>"));
            }
        } catch (java.io.IOException e) {
            // IOException is wrapped so that a failed fetch fails the test with its cause, and
            // callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
