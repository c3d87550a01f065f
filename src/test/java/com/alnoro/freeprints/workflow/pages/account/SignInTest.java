/*
 * Robolectric tests of the sign-in screen: sign-up, e-mail sign-in, Facebook and Google sign-in
 * and forgotten passwords, opened from the home drawer or from checkout's address step. Accounts
 * needed beforehand are made on the shop through ShopApi, and the app then talks to that same
 * shop. For social sign-in the test does not run the providers' screens. It waits for the activity
 * the SDK started for result, then hands back a result built by SocialSignInStandIns. For Facebook
 * the profile is set in ShadowGraphRequest.me, the shadow registered on this class. Form-rule
 * tests compare shop call counts before and after a tap, to show a refusal made in the app sent
 * nothing.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, sign-in (e-mail, social), forgot password: from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialSignInStandIns.ShadowGraphRequest.class)
public class SignInTest {

    @After
    public void settle() {
        Steps.settle();
    }

    @Before
    public void signedOut() {
        // Each test starts signed out of the app.
        Steps.signedOut();
        // A fresh device: no token left from an earlier test's social sign-in.
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    private static String unique(String name) {
        // The nanoTime suffix keeps every address unique across tests and runs on the same shop.
        return name + System.nanoTime() + "@example.com";
    }

    /** The "New here? Create account" link of the login tab. */
    private static void tapCreateAccountLink(SigninActivity signin) {
        TextView link = signin.findViewById(R.id.loginCreateAccountInfo);
        Spanned text = (Spanned) link.getText();
        // The link is a ClickableSpan inside the text rather than a button, so the first span's
        // onClick is called directly with the link view.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        // The sign-up form is page 0 of the pager; the login form is page 1.
        Steps.waitFor("the sign-up tab", () -> ((ViewPager) signin.findViewById(R.id.signincreate_viewpager)).getCurrentItem() == 0);
    }

    private static void fillSignUp(SigninActivity signin, String first, String last, String email, String password) {
        ((EditText) signin.findViewById(R.id.edtFirstname)).setText(first);
        ((EditText) signin.findViewById(R.id.edtLastname)).setText(last);
        ((EditText) signin.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) signin.findViewById(R.id.edtPassword)).setText(password);
    }

    private static int passwordTip(SigninActivity signin) {
        // Reads the colour of the overall tip message; the two-argument form finds one rule's tip
        // by its title.
        return ((TextView) signin.findViewById(R.id.passwordtipmessage)).getCurrentTextColor();
    }

    /** The colour of the tip view titled {@code title} under the password field. */
    private static int passwordTip(SigninActivity signin, String title) {
        ViewGroup tips = signin.findViewById(R.id.passwordtipparent);
        for (int i = 0; i < tips.getChildCount(); i++) {
            View tip = tips.getChildAt(i);
            // contentEquals compares the characters of any CharSequence, so styled tip text still
            // matches a plain title.
            if (tip instanceof TextView && title.contentEquals(((TextView) tip).getText())) {
                return ((TextView) tip).getCurrentTextColor();
            }
        }
        throw new AssertionError("no tip " + title);
    }

    private static void fillLogin(SigninActivity signin, String email, String password) {
        ((EditText) signin.findViewById(R.id.edtEmail_login)).setText(email);
        ((EditText) signin.findViewById(R.id.edtPassword_login)).setText(password);
    }

    @Test
    public void createAccount() {
        StartActivity home = Steps.home();
        assertEquals(View.GONE, home.findViewById(R.id.menu_myorders_layout).getVisibility());
        SigninActivity signin = Steps.openSignIn(home);
        tapCreateAccountLink(signin);
        String email = unique("ana");
        fillSignUp(signin, "Ana", "Lopez", email, "Secret123");
        // the password tip turns from its warning colour to its valid one: the password meets the shop's rules
        assertEquals(signin.getColor(R.color.password_tip_txt), passwordTip(signin));
        signin.findViewById(R.id.btnCreateAccount).performClick();

        // A successful sign-up closes the sign-in screen.
        Steps.waitFor("the sign-in screen closed", signin::isFinishing);
        assertEquals("Welcome Ana !", ShadowToast.getTextOfLatestToast());
        assertEquals(email, Account.getEmail());
        // Back on home, the drawer shows My orders and hides the sign-in entry.
        Steps.backTo(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_myorders_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menu_login_layout).getVisibility());
    }

    @Test
    public void createAccountRules() throws Exception {
        String taken = unique("taken");
        ShopApi.createAccount(taken, "Secret123", "Tom", "Gil");
        SigninActivity signin = Steps.openSignIn(Steps.home());
        tapCreateAccountLink(signin);

        // Names missing: the form says so and nothing is sent.
        int creates = count("account.create");
        fillSignUp(signin, "", "", taken, "Secret123");
        signin.findViewById(R.id.btnCreateAccount).performClick();
        Dialog missing = Steps.dialogWith("Please enter the first name.");
        // The dialog's title is checked among the texts of the dialog shown.
        assertTrue(Steps.dialogTexts().contains("Missing information"));
        missing.dismiss();
        assertEquals(creates, count("account.create"));

        // Letters but no number: each tip shows its own rule, "A letter" met and "A number" not.
        fillSignUp(signin, "Tom", "Gil", unique("tom"), "abcdef");
        assertEquals(signin.getColor(R.color.password_tip_txt), passwordTip(signin, "A letter"));
        // Each rule has its own tip colour: the valid colour for the met rule, red for the missing
        // one.
        assertEquals(signin.getColor(R.color.password_tip_txt_red), passwordTip(signin, "A number"));

        // A password the shop's rules refuse: the shop's message.
        fillSignUp(signin, "Tom", "Gil", unique("tom"), "short");
        assertEquals(signin.getColor(R.color.password_tip_txt_red), passwordTip(signin));
        // The app still sends this password; the refusal text in the dialog comes from the shop.
        signin.findViewById(R.id.btnCreateAccount).performClick();
        Steps.dialogWith("Your password needs at least 6 characters, with letters and numbers.").dismiss();
        assertFalse(Account.hasLogin());

        // The e-mail has an account already: the answer offers to log in, and "Log in" opens the login tab with it.
        fillSignUp(signin, "Tom", "Gil", taken, "Secret123");
        signin.findViewById(R.id.btnCreateAccount).performClick();
        Dialog exists = Steps.dialogWith("already exists");
        assertTrue(Steps.dialogTexts().contains("Account exists"));
        // The positive button switches to the login tab, page 1, with the taken address filled in.
        Steps.tap(exists, DialogInterface.BUTTON_POSITIVE);
        Steps.waitFor("the login tab", () -> ((ViewPager) signin.findViewById(R.id.signincreate_viewpager)).getCurrentItem() == 1);
        assertEquals(taken, ((EditText) signin.findViewById(R.id.edtEmail_login)).getText().toString());
        assertFalse(Account.hasLogin());
    }

    @Test
    public void createAccountWithAFriendsCode_theNextScreenOpensOnce() throws Exception {
        // The friend's account is created with a raw post, because only the create answer carries
        // invite_code.
        String code = ShopApi.post("account.create", "email", unique("eva"), "password", "Secret123",
                "first_name", "Eva", "last_name", "Ruiz").getString("invite_code");
        Steps.home();
        // checkout's address step sends a signed-out customer to sign in first
        Activity review = Steps.start(new Intent(Flow.context(), ReviewAddressActivity.class));
        SigninActivity signin = Steps.next(review, SigninActivity.class);
        tapCreateAccountLink(signin);
        fillSignUp(signin, "Ana", "Lopez", unique("ana"), "Secret123");
        ((EditText) signin.findViewById(R.id.edtInviteCode)).setText(code);
        signin.findViewById(R.id.btnCreateAccount).performClick();
        // Accepts the dialog about the friend's free prints with its positive button.
        Steps.tap(Steps.dialogWith("free prints"), DialogInterface.BUTTON_POSITIVE);

        // The class name is compared without the package prefix; after sign-up the flow continues
        // to the address form.
        assertEquals("workflow.pages.addressbook.EditAddressActivity",
                Steps.nextScreen(signin).replace("com.alnoro.freeprints.", ""));
        // No second activity was started, so the address form opens only once.
        assertNull(shadowOf(signin).getNextStartedActivity());
    }

    @Test
    public void signIn() throws Exception {
        String email = unique("luis");
        ShopApi.createAccount(email, "Secret123", "Luis", "Sanz");
        SigninActivity signin = Steps.openSignIn(Steps.home());
        fillLogin(signin, email, "Secret123");
        signin.findViewById(R.id.btnSignIn).performClick();

        Steps.waitFor("the sign-in screen closed", signin::isFinishing);
        assertEquals("Welcome back, Luis!", ShadowToast.getTextOfLatestToast());
        assertEquals(email, Account.getEmail());
        assertEquals("Sanz", Account.getAccountLastName());
    }

    @Test
    public void signInRules() throws Exception {
        String email = unique("marta");
        ShopApi.createAccount(email, "Secret123", "Marta", "Ruiz");
        SigninActivity signin = Steps.openSignIn(Steps.home());
        // Counting logins first lets the malformed address be shown to be refused without a
        // request.
        int logins = count("account.login");

        // Not an e-mail address: said at once, nothing sent.
        fillLogin(signin, "marta-at-example", "Secret123");
        signin.findViewById(R.id.btnSignIn).performClick();
        // The dialog is dismissed so the next attempt starts on the form.
        Steps.dialogWith("Unable to sign in").dismiss();
        assertEquals(logins, count("account.login"));

        // A wrong password: the shop's answer, and no one signed in.
        fillLogin(signin, email, "Wrong999");
        signin.findViewById(R.id.btnSignIn).performClick();
        Steps.dialogWith("The email or password is not correct.");
        assertTrue(Steps.dialogTexts().contains("Sign in failed"));
        assertFalse(Account.hasLogin());
        // After a wrong password the sign-in screen stays open.
        assertFalse(signin.isFinishing());
    }

    @Test
    public void signInWithFacebook() throws Exception {
        // The profile the Facebook graph request answers with, including an e-mail.
        SocialSignInStandIns.ShadowGraphRequest.me = new JSONObject()
                .put("id", "10001").put("name", "Eva Ruiz").put("first_name", "Eva").put("last_name", "Ruiz")
                .put("email", unique("eva"));
        SigninActivity signin = Steps.openSignIn(Steps.home());
        Steps.tapText(signin.getWindow().getDecorView(), "Continue with Facebook");

        // Waits for the activity the Facebook SDK started for request code 64206.
        ShadowActivity.IntentForResult sdkScreen = startedForResult(signin, 64206);
        assertEquals("com.facebook.FacebookActivity", sdkScreen.intent.getComponent().getClassName());
        // The result names the same user id as the profile set above.
        shadowOf(signin).receiveResult(sdkScreen.intent, Activity.RESULT_OK,
                SocialSignInStandIns.facebookLoginResult(sdkScreen.intent, "10001"));

        Steps.waitFor("the sign-in screen closed", signin::isFinishing);
        assertEquals("Welcome Eva !", ShadowToast.getTextOfLatestToast());
        // The account takes its e-mail from the Facebook profile.
        assertEquals(SocialSignInStandIns.ShadowGraphRequest.me.getString("email"), Account.getEmail());
        assertEquals("Ruiz", Account.getAccountLastName());
    }

    @Test
    public void facebookWithoutEmailAsksForIt() throws Exception {
        // A profile that shares no e-mail: the shop asks for one (error 25), the app asks the user, then signs in.
        SocialSignInStandIns.ShadowGraphRequest.me = new JSONObject()
                .put("id", "20002").put("name", "Noa Vidal").put("first_name", "Noa").put("last_name", "Vidal");
        SigninActivity signin = Steps.openSignIn(Steps.home());
        // Uses the button's id instead of its label.
        signin.findViewById(R.id.sing_in_loginFacebook).performClick();
        ShadowActivity.IntentForResult sdkScreen = startedForResult(signin, 64206);
        shadowOf(signin).receiveResult(sdkScreen.intent, Activity.RESULT_OK,
                SocialSignInStandIns.facebookLoginResult(sdkScreen.intent, "20002"));

        Dialog ask = Steps.dialogWith("Please enter your email address to finish signing in.");
        EditText field = ask.findViewById(R.id.edt_email);
        field.setText("not-an-email");
        // An address that is not valid keeps the dialog open and signs no one in.
        Steps.tap(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ask.isShowing());
        assertFalse(Account.hasLogin());

        String email = unique("noa");
        field.setText(email);
        Steps.tap(ask, DialogInterface.BUTTON_POSITIVE);
        Steps.waitFor("the sign-in screen closed", signin::isFinishing);
        assertEquals(email, Account.getEmail());
        assertEquals("Welcome Noa !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInWithGoogle() throws Exception {
        String email = unique("gina");
        SigninActivity signin = Steps.openSignIn(Steps.home());
        Steps.tapText(signin.getWindow().getDecorView(), "Continue with Google");

        // Waits for the Google sign-in activity started for request code 291.
        ShadowActivity.IntentForResult sdkScreen = startedForResult(signin, 291);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                sdkScreen.intent.getComponent().getClassName());
        shadowOf(signin).receiveResult(sdkScreen.intent, Activity.RESULT_OK,
                SocialSignInStandIns.googleSignInResult(email, "Gina", "Mora", "id-token-gina"));

        Steps.waitFor("the sign-in screen closed", signin::isFinishing);
        assertEquals("Welcome Gina !", ShadowToast.getTextOfLatestToast());
        assertEquals(email, Account.getEmail());
        assertEquals("Mora", Account.getAccountLastName());
    }

    @Test
    public void forgotPassword() throws Exception {
        String email = unique("olga");
        ShopApi.createAccount(email, "Secret123", "Olga", "Paz");
        SigninActivity signin = Steps.openSignIn(Steps.home());
        signin.findViewById(R.id.btnForgetPassword).performClick();
        // The forgot-password screen is the next one started from sign-in.
        FBYForgetPasswordViewController forgot = Steps.next(signin, FBYForgetPasswordViewController.class);

        ((EditText) forgot.findViewById(R.id.forgetpassword_email)).setText("nobody" + email);
        forgot.findViewById(R.id.forgetpassword_reset).performClick();
        Steps.dialogWith("We found no account for nobody" + email).dismiss();
        // After the error the screen stays open for another try.
        assertFalse(forgot.isFinishing());

        ((EditText) forgot.findViewById(R.id.forgetpassword_email)).setText(email);
        forgot.findViewById(R.id.forgetpassword_reset).performClick();
        Steps.waitFor("the screen closed", forgot::isFinishing);
        // Success closes the screen and says where the instructions went.
        assertEquals("We sent instructions to reset your password to " + email + ".", ShadowToast.getTextOfLatestToast());
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity from, int requestCode) {
        // A one-element array lets the lambda store its match, since a captured local must be
        // effectively final.
        ShadowActivity.IntentForResult[] found = {null};
        Steps.waitFor("a screen started for request " + requestCode, () -> {
            ShadowActivity.IntentForResult r;
            // Each pass drains started-for-result intents until one has the wanted code; any other
            // intents taken along the way are dropped.
            while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (r.requestCode == requestCode) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
