/*
 * Shows a two-tab pager for signing up (tab 0) and logging in (tab 1), adds Facebook and Google
 * sign-in, and sends the user on to a target page once an account session exists. onCreate reads
 * the intent extras into selectedPage, forwardPage, orderId and notificationInfo, builds the tabs
 * and wires both social login helpers, whose callbacks share one ProgressDialog. Each social login
 * ends in one of three ways: a completion method that tracks the login, registers tokens and calls
 * jumpAfterLogin; an e-mail prompt that retries the server login when the reply has error 25; or
 * an error dialog. jumpAfterLogin finishes this activity and starts the page named by forwardPage,
 * with special routes for a few known names. onActivityResult passes each result to the login
 * helper that owns its request code.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.internal.CallbackManagerImpl;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.PushNotificationHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.FragmentEntry;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackQuestionTempActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.NonScrollViewPager;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The error dialog listener is implemented only so that onDialogPositiveClick can dismiss the
 * dialog.
 */
@SuppressLint("NewApi")
public class SigninActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {
    public static String createAccountSignAction = "com.avanquest.purplerain.actionbarcreateaccountsign";
    public static boolean loginFlag = false;
    protected Context context;
    protected NonScrollViewPager viewPager;
    protected TabAdapter tabAdapter;
    private TextView titleView;
    private ActionBar actionBar;
    /**
     * Index of the tab to show: 0 is the sign-up fragment and 1 the login fragment, matching the
     * order of the addTab calls. It falls back to 1 when the first setup block throws, and a value
     * of 0 also makes social logins count as sign-ups.
     */
    private int selectedPage;
    /**
     * Target to open after login, taken from the ForwardPage extra. When it is null, a login only
     * finishes with RESULT_OK. jumpAfterLogin and onBackPressed match it by substring.
     */
    private String forwardPage;
    /**
     * Forwarded only to OrderSummaryActivity, together with orderId, when forwardPage names that
     * page.
     */
    private String notificationInfo;
    private String orderId;
    private FacebookLogin facebookLogin;
    private GoogleLogin googleLogin;

    /**
     * Shared by showProgressDialog, both beforeBinding callbacks and hideProgressDialog. It is
     * created lazily and then reused, so a hide always reaches the dialog last shown. onDestroy
     * releases it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Controls whether the options menu gets the next action. Only an IsShowNextButton extra of
     * false turns it off.
     */
    private boolean showNextButton = true;

    /**
     * Builds the tag FragmentPagerAdapter gives the fragments it adds. For example, pager id 7 and
     * index 1 give "android:switcher:7:1", which lets getActiveFragment find the live fragment
     * without keeping a reference to it.
     */
    private String makeFragmentTag(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Reuses the single dialog and resets its title and message on every call. Any exception from
     * show, such as one thrown when the window is gone, is printed and ignored so the login flow
     * continues.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(RegionConfig.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the notification_info extra in a dialog at most once across launches. The
     * hasShownNotificationDialog preference is set only after show() returns, so a failed show
     * leaves it unset and a later launch can try again.
     */
    private void showNotificationIfNeeded(Intent intent) {
        Bundle param = intent.getExtras();
        if (param != null && !AppPreferences.instance().getBoolean("hasShownNotificationDialog", false)) {
            if (param.containsKey("notification_info")) {
                String message = param.getString("notification_info");

                Logger2.logInfo(SigninActivity.class.getSimpleName(), "processNotification: " + message);

                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, null);
                    builder.show();
                    AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the Google helper and registers its callbacks. beforeBinding shows the progress
     * dialog when sign-in starts; afterBinding hides it and picks success, the e-mail prompt or an
     * error dialog. This must run in onCreate before loginUsingGoogleSignIn or onActivityResult
     * touch googleLogin.
     */
    private void initGoogleLogin(Bundle savedInstanceState){
        googleLogin = new GoogleLogin(this);
        googleLogin.init(savedInstanceState, new GoogleLogin.BindingCallback() {
            @Override
            public void afterBinding(final boolean cancelByUser, final String authToken, final String givenName, final String familyName, JSONObject object) {
                hideProgressDialog();
                // A cancel by the user ends here quietly; the progress dialog has already been
                // hidden.
                if (cancelByUser) {
                    return ;
                }

                //login successfully
                if (Account.hasLogin()) {
                    // Success is judged by the account state rather than by the reply, so a
                    // session that already exists wins over any error fields.
                    onGoogleLoginComplete();
                    return;
                }

                // A null reply becomes Integer.MIN_VALUE and falls to the error branch, where the
                // null check skips the dialog. A reply with no error key gives 0 from optInt and
                // also goes to the error branch.
                int errorCode = object == null ? Integer.MIN_VALUE : object.optInt("error");
                // error 25: ask the user for an e-mail address and retry the login with it
                if (errorCode == 25) {
                    // Builds the e-mail prompt from dialog_enter_email. The server's message and
                    // title are shown only when they are non-empty.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SigninActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    LayoutInflater mInflater = LayoutInflater.from(SigninActivity.this);
                    LinearLayout customLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_enter_email, null);
                    if (!TextUtils.isEmpty(object.optString("message"))) {
                        TextView messageView = (TextView) customLayout.findViewById(R.id.tv_message);
                        messageView.setText(object.optString("message"));
                        messageView.setVisibility(View.VISIBLE);
                    }

                    final EditText emailInput = (EditText) customLayout.findViewById(R.id.edt_email);
                    if (!TextUtils.isEmpty(object.optString("title"))) {
                        TextView titleView = (TextView) customLayout.findViewById(R.id.tv_title);
                        titleView.setText(object.optString("title"));
                        titleView.setVisibility(View.VISIBLE);
                    }

                    // The buttons get null listeners here and real ones in onShow. Listeners set
                    // on the Button views replace the default handling, which would dismiss the
                    // dialog before the address is checked, so an invalid address keeps the prompt
                    // open. The dialog is not cancelable, so only its two buttons close it.
                    builder.setCancelable(false)
                            .setView(customLayout)
                            .setPositiveButton(R.string.TXT_OK, null)
                            .setNegativeButton(R.string.TXT_CANCEL, null);

                    android.app.AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface di) {
                            android.app.AlertDialog alertDialog = (android.app.AlertDialog) di;
                            alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    di.dismiss();
                                }
                            });
                            Button b = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // For an invalid address the code shows a toast and leaves
                                        // the prompt open for another try.
                                        if (!DeviceUtils.isValidEmail(emailInput.getText())) {
                                            CustomToast.makeText(SigninActivity.this, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL, Toast.LENGTH_LONG).show();
                                        } else {
                                            di.dismiss();
                                            //login to server using email
                                            showProgressDialog();

                                            // The invite URL is sent only together with a
                                            // non-empty invite code; otherwise both are sent as
                                            // empty strings, never null.
                                            String inviteCode =  DeepLinkManager.sharedController().getDeepLinkInviteCode();
                                            String inviteUrl = "";
                                            if (TextUtils.isEmpty(inviteCode)) {
                                                inviteCode = "";
                                            } else {
                                                inviteUrl = DeepLinkManager.sharedController().getDeepLinkUrl();
                                            }
                                            // Retries the Google login with the typed address.
                                            // Appending "" turns the Editable into a String.
                                            Account.tryLoginUsingGoogleSignToken(emailInput.getText() + "", authToken, givenName, familyName, inviteCode, inviteUrl, new Account.AccountCallback() {
                                                @Override
                                                public void onSuccess(JSONObject object) {
                                                    hideProgressDialog();
                                                    if (Account.hasLogin()) {
                                                        onGoogleLoginComplete();
                                                    }
                                                }

                                                @Override
                                                public void onFailed(JSONObject object) {
                                                    // A failed retry feeds its reply back into
                                                    // afterBinding with the original token and names.
                                                    // Another error 25 reopens the prompt, and any other
                                                    // error shows its message. A null reply ends
                                                    // silently with the dialog hidden.
                                                    hideProgressDialog();
                                                    if (object != null) {
                                                        afterBinding(cancelByUser, authToken, givenName, familyName, object);
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    dialog.show();
                } else {
                    //show error message
                    if (object != null  && !TextUtils.isEmpty(object.optString("message"))) {
                        // A dialog appears only when the reply has a non-empty message, and the
                        // title is added when present. The dialog is skipped if the activity is
                        // finishing, but the Google helper is signed out whenever a message
                        // exists.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this)
                                .setMessage(object.optString("message"))
                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        if (!TextUtils.isEmpty(object.optString("title"))) {
                            builder.setTitle(object.optString("title"));
                        }
                        if (!SigninActivity.this.isFinishing()) {
                            builder.create().show();
                        }
                        googleLogin.signOut();
                    }
                }
            }

            @Override
            public void beforeBinding() {
                // Same setup as showProgressDialog, but only BadTokenException is caught; show()
                // throws it when the activity window is no longer valid.
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(SigninActivity.this);
                    }
                    progressDialog.setTitle(RegionConfig.getString(R.string.TXT_LOADING) + "...");
                    progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
                    progressDialog.show();
                } catch (WindowManager.BadTokenException wmbt) {
                    // ignored: the activity window is no longer valid
                }
            }
        });
    }

    /**
     * Dismisses the dialog only if it is showing and keeps the instance for reuse. Errors from
     * dismiss are printed and ignored.
     */
    private void hideProgressDialog(){
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Facebook counterpart of initGoogleLogin, with the same three outcomes. In the error branch
     * no sign-out follows. Any exception while setting up the helper is reported through
     * ErrorReporter instead of failing onCreate.
     */
    private void initFacebookLogin(Bundle savedInstanceState){
        try {
            facebookLogin = new FacebookLogin();
            facebookLogin.init(this, savedInstanceState, new FacebookLogin.BindingCallback() {
                @Override
                public void afterBinding(final boolean cancelByUser, final String facebookId, final String facebookName, final String facebookToken, JSONObject object) {
                    hideProgressDialog();
                    if (cancelByUser) {
                        return ;
                    }

                    //login successfully
                    if (Account.hasLogin()) {
                        onFacebookLoginComplete();
                        return;
                    }

                    int errorCode = object == null ? Integer.MIN_VALUE : object.optInt("error");
                    // error 25: ask the user for an e-mail address and retry the login with it
                    if (errorCode == 25) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SigninActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        LayoutInflater mInflater = LayoutInflater.from(SigninActivity.this);
                        LinearLayout customLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_enter_email, null);
                        if (!TextUtils.isEmpty(object.optString("message"))) {
                            TextView messageView = (TextView) customLayout.findViewById(R.id.tv_message);
                            messageView.setText(object.optString("message"));
                            messageView.setVisibility(View.VISIBLE);
                        }

                        final EditText emailInput = (EditText) customLayout.findViewById(R.id.edt_email);
                        if (!TextUtils.isEmpty(object.optString("title"))) {
                            TextView titleView = (TextView) customLayout.findViewById(R.id.tv_title);
                            titleView.setText(object.optString("title"));
                            titleView.setVisibility(View.VISIBLE);
                        }

                        builder.setCancelable(false)
                                .setView(customLayout)
                                .setPositiveButton(R.string.TXT_OK, null)
                                .setNegativeButton(R.string.TXT_CANCEL, null);

                        android.app.AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(final DialogInterface di) {
                                android.app.AlertDialog alertDialog = (android.app.AlertDialog) di;
                                alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        di.dismiss();
                                    }
                                });
                                Button b = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                       try {
                                           if (!DeviceUtils.isValidEmail(emailInput.getText())) {
                                               CustomToast.makeText(SigninActivity.this, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL, Toast.LENGTH_LONG).show();
                                           } else {
                                               di.dismiss();
                                               //login to server using email
                                               String inviteCode = DeepLinkManager.sharedController().getDeepLinkInviteCode();
                                               String inviteUrl = "";
                                               if (TextUtils.isEmpty(inviteCode)) {
                                                   inviteCode = "";
                                               } else {
                                                   inviteUrl = DeepLinkManager.sharedController().getDeepLinkUrl();
                                               }
                                               showProgressDialog();
                                               // Retries with the Facebook token, id and name plus
                                               // the typed address.
                                               Account.tryLoginUsingFacebookToken(facebookToken, emailInput.getText()+"", facebookId, facebookName, inviteCode, inviteUrl, new Account.AccountCallback() {
                                                   @Override
                                                   public void onSuccess(JSONObject object) {
                                                       hideProgressDialog();
                                                       if (Account.hasLogin()) {
                                                           onFacebookLoginComplete();
                                                       }
                                                   }

                                                   @Override
                                                   public void onFailed(JSONObject object) {
                                                       // A failed retry re-enters afterBinding with the
                                                       // same identity, so the prompt or the error dialog
                                                       // repeats as needed. A null reply ends with the
                                                       // dialog hidden.
                                                       hideProgressDialog();
                                                       if (object != null) {
                                                           afterBinding(cancelByUser, facebookId, facebookName, facebookToken, object);
                                                       }
                                                   }
                                               });
                                           }
                                       } catch (Exception e) {
                                           e.printStackTrace();
                                       }
                                    }
                                });
                            }
                        });
                        dialog.show();
                    } else {
                        //show error message
                        if (object != null  && !TextUtils.isEmpty(object.optString("message"))) {
                            // No dialog is built once the activity is finishing. Unlike the Google
                            // path, nothing is signed out here.
                            if (!isFinishing()){
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SigninActivity.this)
                                        .setMessage(object.optString("message"))
                                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                if (!TextUtils.isEmpty(object.optString("title"))) {
                                    builder.setTitle(object.optString("title"));
                                }
                                builder.create().show();
                            }
                        }
                    }
                }

                @Override
                public void beforeBinding() {
                    try {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(SigninActivity.this);
                        }
                        progressDialog.setTitle(RegionConfig.getString(R.string.TXT_LOADING) + "...");
                        progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException wmbt) {
                        // ignored: the activity window is no longer valid
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Runs once a server session exists. It logs the action, uploads the push token and
     * re-registers the device, ignoring failures in those three steps. It then records analytics,
     * counting a sign-up only when the sign-up tab (selectedPage 0) was showing, re-registers the
     * Facebook and Instagram tokens, shows a welcome toast and hands off to jumpAfterLogin.
     */
    private void onGoogleLoginComplete(){
        try {
            Logger2.appendScreenLog("Action", "Login By Google");

            PushNotificationHelper.uploadPushTokenDirectly(SigninActivity.this);

            //Do device register and get promo when login, re-register device again after login.
            PurpleRainApp.deviceRegisterAndGetPromo();
        } catch (Exception ex) {
        }

        AorBTestHelper.trackUserRegisteredByGoogle();
        AorBTestHelper.trackUserRegisteredFromAll();

        if (selectedPage == 0) {
            AorBTestHelper.trackGoogleSignUps();
            AorBTestHelper.trackAccountCreated();
        }

        FacebookGalleryProvider.registerTokenForFacebook();
        InstagramGalleryProvider.registerTokenForInstagram();

        String firstName = Account.getAccountFirstName();
        // With a first name, the toast shows the welcome text, a space, the name and " !"; with no
        // first name, it shows the welcome text followed by "~~".
        CustomToast.makeText(this, (firstName != null ? RegionConfig.getString(R.string.TXT_WELCOME) + " " + firstName + " !"
                : RegionConfig.getString(R.string.TXT_WELCOME) + "~~"), Toast.LENGTH_SHORT).show();

        // Runs after the first name has been read for the toast and before jumpAfterLogin finishes
        // the activity.
        Account.clearLocalInstanceInfo();
        jumpAfterLogin();
    }

    /**
     * Same sequence as onGoogleLoginComplete but with the Facebook tracking events; keep the two
     * in step when changing either one.
     */
    private void onFacebookLoginComplete() {
        try {
            Logger2.appendScreenLog("Action", "Login By Facebook");

            PushNotificationHelper.uploadPushTokenDirectly(SigninActivity.this);

            //Do device register and get promo when login, re-register device again after login.
            PurpleRainApp.deviceRegisterAndGetPromo();
        } catch (Exception ex) {
        }

        AorBTestHelper.trackUserRegisteredByFacebook();
        AorBTestHelper.trackUserRegisteredFromAll();

        if (selectedPage == 0) {
            AorBTestHelper.trackFacebookSignUps();
            AorBTestHelper.trackAccountCreated();
        }

        FacebookGalleryProvider.registerTokenForFacebook();
        InstagramGalleryProvider.registerTokenForInstagram();

        String firstName = Account.getAccountFirstName();
        CustomToast.makeText(this, (firstName != null ? RegionConfig.getString(R.string.TXT_WELCOME) + " " + firstName + " !"
                : RegionConfig.getString(R.string.TXT_WELCOME) + "~~"), Toast.LENGTH_SHORT).show();

        Account.clearLocalInstanceInfo();
        jumpAfterLogin();
    }

    /**
     * Setup runs in two guarded blocks, so a failure while building the views still lets
     * forwardPage load. The login helpers, the notification check and the view tracking run after
     * both blocks in every case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_signin_createaccount);
            titleView = (TextView) findViewById(R.id.toolbar_title);
            setmToolbar(R.id.accountbar);
            NavigationHelper.CommonSetActionbarIcon(this);
            this.context = this;
            Bundle param = getIntent().getExtras();
            // With no extras at all, the login tab is the default. When extras exist but lack
            // SelectPage, getInt returns 0, which opens sign-up.
            if (param == null) {
                param = new Bundle();
                param.putInt("SelectPage", 1);
            }

            actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            }

            if (titleView != null) {
                titleView.setText(getResources().getString(R.string.signin_alnoro));
            }

            viewPager = (NonScrollViewPager) findViewById(R.id.signincreate_viewpager);
            tabAdapter = new TabAdapter(this);
            viewPager.setAdapter(tabAdapter);

            // Create tab
            String defaultEmail = param.getString("DefaultEmail");
            // The login fragment gets DefaultEmail only when it is non-empty, plus the
            // fromDeepLink flag, which defaults to false. The sign-up fragment gets no arguments
            // here, although getItem may add ForwardPage.
            Bundle loginBundle = new Bundle();
            if (defaultEmail != null && defaultEmail.length() > 0) {
                loginBundle.putString("DefaultEmail", defaultEmail);
            }
            loginBundle.putBoolean("fromDeepLink", param.getBoolean("fromDeepLink", false));

            // Call order fixes the positions: sign-up is 0 and login is 1. selectedPage,
            // NavigateToItem and the casts in getItem all rely on this.
            tabAdapter.addTab(getString(R.string.TXT_SIGN_UP), CreateAccountFragment.class, null);
            tabAdapter.addTab(getString(R.string.TXT_LOGIN), SignInFragment.class, loginBundle);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Setup notification info
            notificationInfo = param.getString("notification_info");
            orderId = param.getString("orderId");
            // Initiate
            selectedPage = param.getInt("SelectPage");
            if (param.containsKey("IsShowNextButton")) {
                showNextButton = param.getBoolean("IsShowNextButton");
            }

        } catch (Exception ex) {
            // Some exception throwed, we can switch to login page as default display
            selectedPage = 1;
            ErrorReporter.sendExceptionToGA(ex);
        }

        try {
            // Read in its own try block, so a failure in the view setup does not lose the forward
            // target.
            Bundle param = getIntent().getExtras();
            if (param != null && param.containsKey("ForwardPage")) {
                forwardPage = param.getString("ForwardPage");
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }

        // Both helpers receive savedInstanceState. They must exist before loginUsingFacebook or
        // loginUsingGoogleSignIn is called.
        initFacebookLogin(savedInstanceState);
        initGoogleLogin(savedInstanceState);

        // Check if need show notification dialog
        showNotificationIfNeeded(getIntent());

        TrackerHelper.sendView(this, "and_account_sign");
        // New analytic
        TrackerHelper.sendView(this, "com_account_sign");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The next action is added only when showNextButton is true; onOptionsItemSelected handles
        // its clicks.
        if (showNextButton) {
            NavigationHelper.CommonMenuCreation(menu, true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            // The next action goes to the fragment on the tab given by selectedPage, found by its
            // pager tag. The cast expects that fragment to implement NextPageListener, and nothing
            // happens if no fragment is attached yet.
            NextPageListener activeFragment = (NextPageListener) getActiveFragment(viewPager, selectedPage);
            if (activeFragment != null) {
                activeFragment.NavigateNext();
            }
        } else {
            // Every other item, including the up arrow, goes to the shared navigation helper.
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and released here so it does not outlive the window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(context, "Account-CreateAccount");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Each start reapplies selectedPage to the pager and the title, so the tab set from the
        // extras or by NavigateToItem comes back when the activity returns to the foreground.
        super.onStart();
        AppPreferences.instance().getInt("CreateAccountSign_page_number", selectedPage);
        if (viewPager != null) {
            viewPager.setCurrentItem(selectedPage);
        }
        if (selectedPage == 0) {
            titleView.setText(R.string.TXT_SIGN_UP);
        } else {
            titleView.setText(R.string.signin_alnoro);
        }
        // Removes the toolbar shadow on API 21 and later, where setElevation exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getmToolbar()!=null) {
            getmToolbar().setElevation(0);
        }

        // Every start that shows sign-up also notifies the server through openSignUpPage.
        if (selectedPage == 0) {
            AorBTestHelper.trackSignPageDisplayed();
            openSignUpPage();
            TrackerHelper.sendView(this, "and_sign_up");
            TrackerHelper.sendView(this, "com_sign_up");
        } else {
            TrackerHelper.sendView(this, "and_login");
            TrackerHelper.sendView(this, "com_login");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the current tab under CreateAccountSign_page_number each time the activity stops.
        AppPreferences.instance().putInt("CreateAccountSign_page_number", selectedPage);
    }

    /**
     * Switches tabs with animation and sends tracking for the new tab. It does not change
     * selectedPage or the title, which onStart and onOptionsItemSelected read.
     */
    public void setCurrentTab(int index){
        viewPager.setCurrentItem(index,true);

        if (index == 0) {
            AorBTestHelper.trackSignPageDisplayed();
            openSignUpPage();
            TrackerHelper.sendView(this, "and_sign_up");
        } else {
            TrackerHelper.sendView(this, "and_login");
        }
        TrackerHelper.sendView(this, "com_sign_up");
    }

    /**
     * Moves to the given tab and fills the login fields, which it looks up by id in the activity's
     * view tree. A field missing from that tree is skipped. Focus goes to the password box so the
     * user can type it next.
     */
    public void setEmailExistLogIn(int index, String email) {
        viewPager.setCurrentItem(index, true);
        EditText edtEmail = (EditText) findViewById(R.id.edtEmail_login);
        EditText edtPassword = (EditText) findViewById(R.id.edtPassword_login);
        if (edtEmail != null) {
            edtEmail.setText(email);
        }
        if (edtPassword != null) {
            edtPassword.setFocusable(true);
            edtPassword.setFocusableInTouchMode(true);
            edtPassword.requestFocus();
        }
    }

    /**
     * Full tab switch: it hides the keyboard, moves the pager without animation, and updates
     * selectedPage and the title, so later onStart calls and the next action follow it. A page
     * number other than 0 or 1 only hides the keyboard, and nothing happens before the pager
     * exists.
     */
    public void NavigateToItem(int pageNumber) {
        if (viewPager != null) {
            AndroidUtils.hideSoftKeyboard(this, getCurrentFocus());
            switch (pageNumber) {
                case 0: // sign up
                    viewPager.setCurrentItem(0);
                    selectedPage = 0;
                    titleView.setText(R.string.TXT_SIGN_UP);
                    AorBTestHelper.trackSignPageDisplayed();
                    openSignUpPage();
                    TrackerHelper.sendView(this, "and_sign_up");
                    TrackerHelper.sendView(this, "com_sign_up");
                    break;
                case 1: // log in
                    viewPager.setCurrentItem(1);
                    selectedPage = 1;
                    titleView.setText(R.string.signin_alnoro);
                    TrackerHelper.sendView(this, "and_login");
                    TrackerHelper.sendView(this, "com_login");
                    break;
            }
        }
    }

    /**
     * Returns the fragment the adapter has already added at this position. It returns null when
     * there is no pager or no fragment yet, and it never creates one.
     */
    public Fragment getActiveFragment(ViewPager container, int position) {
        if (container == null) {
            return null;
        }
        String name = makeFragmentTag(container.getId(), position);
        return getSupportFragmentManager().findFragmentByTag(name);
    }

    /**
     * Creates the tab fragments from FragmentEntry records. FragmentPagerAdapter calls getItem
     * only when the fragment manager holds no fragment under the matching tag, so signUpFragment
     * and loginFragment are set only when a fragment is created that way.
     */
    class TabAdapter extends FragmentPagerAdapter {
        private final ArrayList<FragmentEntry> tabs = new ArrayList<FragmentEntry>();
        private CreateAccountFragment signUpFragment;
        private SignInFragment loginFragment;

        public TabAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
        }

        /**
         * Each call appends a tab and notifies the pager, so call order decides positions.
         */
        public void addTab(String tab, Class<? extends Fragment> clss, Bundle args) {
            FragmentEntry entry = new FragmentEntry(clss, args, tab);
            tabs.add(entry);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (tabs != null) {
                return tabs.size();
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                FragmentEntry entry = tabs.get(position);
                // Fragment.instantiate attaches entry.args as the fragment's arguments, so for the
                // login tab ForwardPage is written into the loginBundle built in onCreate.
                Fragment fragment = Fragment.instantiate(SigninActivity.this, entry.fragmentClass.getName(),
                        entry.args);

                if (forwardPage != null) {
                    // The sign-up tab was created without arguments, so it gets a fresh Bundle
                    // before ForwardPage is added.
                    if (fragment.getArguments() == null) {
                        fragment.setArguments(new Bundle());
                    }
                    // The package prefix is stripped for the fragments.
                    // "com.alnoro.freeprints.workflow.X" is passed on as "workflow.X",
                    // and jumpAfterLogin adds the prefix back.
                    fragment.getArguments().putString("ForwardPage",
                            forwardPage.replace("com.alnoro.freeprints.", ""));
                }
                // Position decides the cast: 0 must be a CreateAccountFragment and 1 a
                // SignInFragment. setParentActivity links each one back to this activity.
                if (position == 0) { // Sign up fragment
                    signUpFragment = (CreateAccountFragment) fragment;
                    signUpFragment.setParentActivity(SigninActivity.this);
                } else if (position == 1) {// Log in fragment
                    loginFragment = (SignInFragment) fragment;
                    loginFragment.setParentActivity(SigninActivity.this);
                }
                return fragment;
            } catch (Exception ex) {
                // Any failure yields a blank Fragment so the pager still has a page to show.
                return new Fragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the list; with two tabs, position 3 maps to
            // entry 1. The title is the tab label in upper case.
            FragmentEntry entry = tabs.get(position % tabs.size());
            return entry.tag.toUpperCase();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hand the result to the Facebook or Google login
        if (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() == requestCode) {
            if (facebookLogin != null) {
                facebookLogin.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 291 && googleLogin != null && resultCode != RESULT_CANCELED){
            googleLogin.HandleGoogleSignResult(requestCode, resultCode, data, this);
        }
    }

    /**
     * Sets RESULT_OK and finishes first, then starts the next page. startActivity still works
     * after finish() because the activity is destroyed only later. With no forwardPage, the caller
     * just receives RESULT_OK.
     */
    protected void jumpAfterLogin() {
        try {
            setResult(RESULT_OK);
            finish();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        // continue ForwardPage
        if (forwardPage != null) {
            try {
                // A review-address target depends on whether the account has an address. With
                // none, it opens EditAddressActivity with its new-user action; otherwise it opens
                // ReviewAddressActivity with its review action. For new orders, the incoming
                // jumpParam bundle is passed on.
                if (forwardPage.contains("ReviewAddressActivity")) {
                    Intent intent;
                    String action;
                    if (!Account.hasAddress()) {
                        intent = new Intent(this, EditAddressActivity.class);
                        if (UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) {
                            Bundle param = getIntent().getBundleExtra("jumpParam");
                            if (param != null) {
                                if (param.getSerializable("INTENT_PARAM_PRODUCT") != null) {
                                    ProductCheckoutManager.PRODUCT product = (ProductCheckoutManager.PRODUCT) param.getSerializable("INTENT_PARAM_PRODUCT");
                                    // For an upsell mug that should not appear in the drawer, the
                                    // user goes to StartActivity instead, and any activities above
                                    // it are closed.
                                    if (product == ProductCheckoutManager.PRODUCT.UPSELL_MUG &&
                                            !MugItemCache.getInstance().shouldDisplayInDrawer()) {
                                        Intent intent1 = new Intent(this, StartActivity.class);
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent1);
                                        return;
                                    }
                                    // For an upsell mug with a deep-link promo code, the open time
                                    // is reported to the server. Both outcomes are only logged.
                                    if (product == ProductCheckoutManager.PRODUCT.UPSELL_MUG && !TextUtils.isEmpty(DeepLinkManager.sharedController().getPromoCode())) {
                                        FreePrintsAPI.getsInstance().trackingDeeplinkOpentime(DeepLinkManager.sharedController().getPromoCode(), new FreePrintsAPI.APICallBack() {
                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                Logger2.logDebug("trackingDeeplinkOpentime-onSuccess", response != null ? response.toString() : "");
                                            }

                                            @Override
                                            public void onFailed(JSONObject response) {
                                                Logger2.logDebug("trackingDeeplinkOpentime-onFailed", response != null ? response.toString() : "");
                                            }
                                        });
                                    }
                                }
                                intent.putExtra("jumpParam", param);
                            }
                        }
                        action = EditAddressActivity.newUserAction;
                    } else {
                        intent = new Intent(this, ReviewAddressActivity.class);
                        if (UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) {
                            Bundle param = getIntent().getBundleExtra("jumpParam");
                            if (param != null) {
                                if (param.getSerializable("INTENT_PARAM_PRODUCT") != null) {
                                    ProductCheckoutManager.PRODUCT product = (ProductCheckoutManager.PRODUCT) param.getSerializable("INTENT_PARAM_PRODUCT");
                                    // Same mug checks as the no-address branch above.
                                    if (product == ProductCheckoutManager.PRODUCT.UPSELL_MUG &&
                                            !MugItemCache.getInstance().shouldDisplayInDrawer()) {
                                        Intent intent1 = new Intent(this, StartActivity.class);
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent1);
                                        return;
                                    }
                                    if (product == ProductCheckoutManager.PRODUCT.UPSELL_MUG && !TextUtils.isEmpty(DeepLinkManager.sharedController().getPromoCode())) {
                                        FreePrintsAPI.getsInstance().trackingDeeplinkOpentime(DeepLinkManager.sharedController().getPromoCode(), new FreePrintsAPI.APICallBack() {
                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                Logger2.logDebug("trackingDeeplinkOpentime-onSuccess", response != null ? response.toString() : "");
                                            }

                                            @Override
                                            public void onFailed(JSONObject response) {
                                                Logger2.logDebug("trackingDeeplinkOpentime-onFailed", response != null ? response.toString() : "");
                                            }
                                        });
                                    }
                                }
                                intent.putExtra("jumpParam", param);
                            }
                        }
                        action = ReviewAddressActivity.reviewAction;
                    }
                    intent.setAction(action);
                    startActivity(intent);
                    return;
                } else if (forwardPage.contains("OrderSummaryActivity")) {
                    // OrderSummaryActivity needs a non-empty orderId; without one, only an error
                    // is logged. Either way the return skips the generic class lookup.
                    if (orderId != null && orderId.length() > 0) {
                        Intent intent = new Intent(SigninActivity.this, OrderSummaryActivity.class);
                        intent.putExtra("notification_info", notificationInfo);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("needshowNotificationDialog", false);
                        startActivity(intent);
                    } else {
                        Logger2.logError(SigninActivity.class.getSimpleName(),
                                "jumpAfterLogin--->error! OrderSummaryActivity, m_order_id==null");
                    }
                    return;
                } else if (forwardPage.contains("StartActivity")) {
                    // CLEAR_TOP closes any activities above an existing StartActivity, and the
                    // screen fades in.
                    Intent intent = new Intent(this, StartActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                } else if (forwardPage.contains("FeedbackQuestionTempActivity")) {
                    // Opens the feedback page with a fixed title extra.
                    Intent intent = new Intent(this, FeedbackQuestionTempActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("title", "Contact Us");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                } else if (forwardPage.contains("OrderHistoryActivity")) {
                    // Opens order history in reprint mode, marked as coming from contact us, with
                    // a slide-in animation.
                    Intent intent = new Intent(SigninActivity.this, OrderHistoryActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("select_order_state", "reprint");
                    intent.putExtra("from_where", "from_contact_us");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    return;
                }
                // Any other target is treated as a class name under the app package. For example
                // "workflow.pages.Foo" becomes
                // "com.alnoro.freeprints.workflow.pages.Foo". An unknown name throws, the
                // catch swallows it, and only the finish above takes effect.
                String activityName = forwardPage;
                if (!activityName.startsWith("com.alnoro.freeprints.")) {
                    activityName = "com.alnoro.freeprints." + activityName;
                }
                Intent intent = new Intent(this, Class.forName(activityName));

                // jumpParam from the incoming intent is passed on unchanged when present.
                Bundle param = getIntent().getBundleExtra("jumpParam");
                if (param != null) {
                    intent.putExtra("jumpParam", param);
                }
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Lock screen orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // When the forward target is the start page, back returns there instead of to the
            // previous screen. Any error falls back to the normal back behaviour.
            if (forwardPage != null && forwardPage.contains("StartActivity")) {
                Intent intent = new Intent(this, StartActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the Facebook binding. It relies on initFacebookLogin having run, and any failure,
     * including a missing helper, is reported instead of thrown.
     */
    public void  loginUsingFacebook(){
        try {
            facebookLogin.doBinding(this);
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Binds the Google helper to this activity and then starts sign-in; the result comes back
     * through onActivityResult. Failures are ignored.
     */
    public void  loginUsingGoogleSignIn(){
        try {
            googleLogin.doBinding(this);
            googleLogin.StartGoogleSignIn(this);
        } catch (Exception e) {
        }
    }

    /**
     * Tells the server the sign-up page was opened. Both outcomes are only logged, so the screen
     * never waits on the call.
     */
    private void openSignUpPage() {
        Logger2.logDebug("SigninActivity", "onPageSelected: ");
        FreePrintsAPI.getsInstance().openSignUp(new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logDebug("SigninActivity", "open sign up onSuccess: ");
            }

            @Override
            public void onFailed(JSONObject response) {
                Logger2.logDebug("SigninActivity", "open sign up onFailed: ");
            }
        });
    }
}
