/*
 * Robolectric tests of the drawer's account settings screen, each run against its own shop account
 * that the app signs into through its normal sign-in screen. Setup creates the account on the shop
 * over its API, opens the home screen and signs in, so every test starts signed in with known
 * names and a known password. A test edits fields on the settings form, presses the single change
 * button and dismisses the answer dialog. It then checks both the app's stored Account values and
 * what the shop itself reports or accepts.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.view.View;
import android.widget.EditText;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.home.HomeFragment;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's account settings: name, phone, password, e-mail verification, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * The signed-in customer's address; openSettings checks that the form's e-mail field shows it
     * before any test edits the form.
     */
    private String email;
    private StartActivity home;

    @After
    public void settle() {
        Steps.settle();
    }

    @Before
    public void signedIn() throws Exception {
        // Signing out first lets signIn start from the same signed-out state whatever the previous
        // test left behind.
        Steps.signedOut();
        // The nanoTime suffix gives each test a fresh address, so account.create never meets an
        // address used by an earlier test on the same shop.
        email = "pia" + System.nanoTime() + "@example.com";
        ShopApi.createAccount(email, "Secret123", "Pia", "Soler");
        home = Steps.home();
        Steps.signIn(home, email, "Secret123");
    }

    private AccountSettingsFragment openSettings() {
        // Asserting the e-mail field here confirms the form was filled from the signed-in account
        // before a test changes it.
        AccountSettingsFragment settings = Steps.drawer(home, R.id.menu_account_layout, AccountSettingsFragment.class);
        assertEquals(email, field(R.id.accountsetting_edtEmail).getText().toString());
        return settings;
    }

    private EditText field(int id) {
        return home.findViewById(id);
    }

    private JSONObject onShop() throws Exception {
        // Reads the account back from the shop with the app's current session key, so assertions
        // see what the shop stored and not only the app's local copy.
        return ShopApi.post("customer.get_info", "_sessionKey", Account.getSessionKey());
    }

    @Test
    public void changeNameAndPhone() throws Exception {
        openSettings();
        assertEquals("Pia", field(R.id.accountsetting_firstname).getText().toString());
        field(R.id.accountsetting_firstname).setText("Pilar");
        field(R.id.accountsetting_lastname).setText("Soler Vega");
        field(R.id.accountsetting_phonenumber).setText("611222333");
        // Names and phone go out in one submit through the same btnChange used for password and
        // e-mail changes.
        home.findViewById(R.id.btnChange).performClick();

        Steps.dialogWith("Your account was updated.").dismiss();
        assertEquals("Pilar", Account.getAccountFirstName());
        assertEquals("Soler Vega", Account.getAccountLastName());
        assertEquals("611222333", Account.getAccountPhoneNumber());
        JSONObject shop = onShop();
        assertEquals("Pilar", shop.getString("first_name"));
        // The shop answers with the name at top level as first_name, but the phone nested under
        // defaultValues.defaultPhone.
        assertEquals("611222333", shop.getJSONObject("defaultValues").getString("defaultPhone"));
    }

    @Test
    public void changePassword() throws Exception {
        openSettings();
        field(R.id.accountsetting_edtOldPass).setText("Secret123");
        field(R.id.accountsetting_edtNewPass).setText("Better456");
        field(R.id.accountsetting_edtConfirmNewPass).setText("Better456");
        home.findViewById(R.id.btnChange).performClick();

        Steps.dialogWith("Your account was updated.").dismiss();
        // After a successful change the new-password field is emptied.
        assertEquals("", field(R.id.accountsetting_edtNewPass).getText().toString());
        // Logs in directly on the shop with both passwords: the new one must be accepted and the
        // old one refused, which shows the change reached the shop.
        assertTrue(ShopApi.post("account.login", "email", email, "password", "Better456").optBoolean("result"));
        assertFalse(ShopApi.post("account.login", "email", email, "password", "Secret123").optBoolean("result"));
    }

    @Test
    public void changePasswordRules() throws Exception {
        openSettings();
        // The call count taken before the first submit lets the later equality show that the
        // mismatch was caught in the app with no request sent.
        int changes = count("customer.change_info");
        // The new password typed twice differently: said at once, nothing sent.
        field(R.id.accountsetting_edtOldPass).setText("Secret123");
        field(R.id.accountsetting_edtNewPass).setText("Better456");
        field(R.id.accountsetting_edtConfirmNewPass).setText("Better457");
        home.findViewById(R.id.btnChange).performClick();
        Steps.dialogWith("The new passwords do not match.").dismiss();
        assertEquals(changes, count("customer.change_info"));

        // A wrong current password: the shop refuses, the password stays.
        field(R.id.accountsetting_edtOldPass).setText("Guess000");
        // The new-password field still holds Better456, so setting the confirmation back to it
        // leaves the wrong current password as the only fault.
        field(R.id.accountsetting_edtConfirmNewPass).setText("Better456");
        home.findViewById(R.id.btnChange).performClick();
        Steps.dialogWith("Your current password is not correct.").dismiss();
        // The old password still logs in, so the refused change left the shop's password
        // untouched.
        assertTrue(ShopApi.post("account.login", "email", email, "password", "Secret123").optBoolean("result"));
    }

    @Test
    public void resendVerification() throws Exception {
        openSettings();
        // A new e-mail address: the shop mails it a verification link; the screen says so and offers to resend it.
        String newEmail = "pia.new" + System.nanoTime() + "@example.com";
        field(R.id.accountsetting_edtEmail).setText(newEmail);
        home.findViewById(R.id.btnChange).performClick();
        Steps.dialogWith("Your account was updated.").dismiss();
        // Account already reports the new address right after the update answer.
        assertEquals(newEmail, Account.getEmail());
        assertEquals("A verification email was sent to " + newEmail + ".",
                ((android.widget.TextView) home.findViewById(R.id.update_address_notice_title)).getText().toString());
        View resend = home.findViewById(R.id.btnResendEmail);
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        Steps.dialogWith("We sent a verification link to " + newEmail + ".");
        // One tap of resend gives exactly one resend request.
        assertEquals(1, count("customer.resend_email_verification"));
    }

    @Test
    public void logOut() throws Exception {
        openSettings();
        // Kept before logging out so the shop can be asked afterwards whether it still accepts
        // this session.
        String session = Account.getSessionKey();
        shadowOf(home).clickMenuItem(R.string.TXT_LOG_OUT);

        // Logging out ends on HomeFragment in root_layout.
        Steps.waitFor("the home screen", () -> home.getSupportFragmentManager().findFragmentById(R.id.root_layout) instanceof HomeFragment);
        assertFalse(Account.hasLogin());
        // Local sign-out is checked first; the shop's logout request is then waited for on its own
        // before the old session is tried, which must now answer error 3.
        Steps.waitFor("the shop told", () -> count("customer.logout") > 0);
        assertEquals(3, ShopApi.post("customer.get_info", "_sessionKey", session).optInt("error"));
        Steps.backTo(home);
        // The drawer shows the sign-in entry again and hides My orders, which only a signed-in
        // customer sees.
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_login_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menu_myorders_layout).getVisibility());
    }
}
