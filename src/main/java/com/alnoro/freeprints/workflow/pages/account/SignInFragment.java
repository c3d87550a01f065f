/*
 * Shows the email and password sign-in page and wires its fields, its show-password box, and its
 * forgot-password, sign-in, Facebook and Google buttons. It also builds the clickable
 * create-account text and the terms text. The sign-in button, the keyboard's done action and a
 * NavigateNext call from the host all reach attemptLogin. attemptLogin checks the input, shows a
 * progress dialog and calls Account.tryLogin, and on a reported login navigateAfterLogin finishes
 * setup and hands control to the host. onStop saves the typed email and the show-password choice
 * to AppPreferences, and onStart restores them. Several handlers cast getActivity() to
 * SigninActivity, so the host must be one.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.PushNotificationHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Email login page inside SigninActivity; implementing NextPageListener lets the host trigger a
 * login the same way the sign-in button does.
 */
@SuppressLint({"NewApi"})
public class SignInFragment extends BaseFragment implements NextPageListener {
    private EditText emailField;
    private EditText passwordField;
    // Created lazily by attemptLogin or onStart and set back to null once dismissProgressDialog
    // dismisses it, so the next login attempt builds a fresh dialog.
    private ProgressDialog progressDialog = null;
    private Handler uiHandler;
    private TextView createAccountInfoView;
    private AppCompatCheckBox showPasswordCheckBox;
    // Filled by setParentActivity and held weakly so the fragment never keeps the activity alive;
    // only the create-account link reads it, and that link does nothing while it is unset or
    // cleared.
    private WeakReference<SigninActivity> parentActivityRef;
    private TextView termsView;
    // FrameLayout around the terms text; the info icon and the transparent link buttons are added
    // to it with absolute top and left margins.
    private FrameLayout termsContainer;
    private TextView signUpDescriptionView;

    // Host-triggered submit; runs the same validation and login as the sign-in button.
    @Override
    public void NavigateNext() {
        attemptLogin();
    }

    // Runs after Account reports a login. The first try block does the setup work (Facebook
    // app-user check, push token upload, hiding the keyboard, the welcome toast, gallery token
    // registration) and silently swallows any failure. That way the second block always gets to
    // clear local instance info and ask the host to move on.
    void navigateAfterLogin() {
        try {
            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
            PushNotificationHelper.uploadPushTokenDirectly(getActivity());
            try {
                // Both fields are hidden by their window tokens; a failure here is only printed
                // and does not stop the welcome toast or the token registration.
                InputMethodManager input_manager = (InputMethodManager) PurpleRainApp.getLastInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                input_manager.hideSoftInputFromWindow(this.emailField.getWindowToken(), 0);
                input_manager.hideSoftInputFromWindow(this.passwordField.getWindowToken(), 0);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            Logger2.appendScreenLog("Action", "Login");
            PurpleRainApp.deviceRegisterAndGetPromo();
            // With a first name the toast reads "<welcome back>, <name>!"; with none the greeting
            // is followed by "~~".
            String FirstName = Account.getAccountFirstName();
            if (FirstName != null) {
                CustomToast.makeText(getActivity(), RegionConfig.getString(R.string.TXT_WELCOME_BACK) + ", " + FirstName + "!", Toast.LENGTH_SHORT).show();
            } else {
                CustomToast.makeText(getActivity(), RegionConfig.getString(R.string.TXT_WELCOME_BACK) + "~~", Toast.LENGTH_SHORT).show();
            }
            FacebookGalleryProvider.registerTokenForFacebook();
            InstagramGalleryProvider.registerTokenForInstagram();
        } catch (Exception e2) {
        }

        // Local instance info is cleared before jumpAfterLogin; if the host is not a
        // SigninActivity, the cast fails and the exception is reported to analytics instead of
        // crashing.
        try {
            Account.clearLocalInstanceInfo();
            ((SigninActivity) getActivity()).jumpAfterLogin();
        } catch (Exception e3) {
            ErrorReporter.sendExceptionToGA((Throwable) e3);
        }
    }

    // Inflates and wires the page; any exception during setup is reported and null is returned, so
    // the fragment then has no view.
    @Override
    @SuppressLint({"NewApi"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.signin_fragment_a, container, false);
            this.emailField = (EditText) view.findViewById(R.id.edtEmail_login);
            if (this.emailField != null) {
                this.emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // 5 is the IME "next" action: it moves focus from email to password, and
                        // returning false for other actions leaves them to default handling.
                        if (actionId != 5) {
                            return false;
                        }
                        SignInFragment.this.passwordField.requestFocus();
                        return true;
                    }
                });
            }
            this.passwordField = (EditText) view.findViewById(R.id.edtPassword_login);
            this.passwordField.setTypeface(this.emailField.getTypeface());
            if (this.passwordField != null) {
                this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // 6 is the IME "done" action, which submits the login straight from the
                        // password keyboard.
                        if (actionId != 6) {
                            return false;
                        }
                        SignInFragment.this.attemptLogin();
                        return true;
                    }
                });
            }
            this.showPasswordCheckBox = (AppCompatCheckBox) view.findViewById(R.id.chkShowPassword);
            if (this.showPasswordCheckBox != null) {
                this.showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (SignInFragment.this.passwordField != null) {
                                // Plain text shows the password.
                                SignInFragment.this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                                SignInFragment.this.passwordField.setTypeface(Typeface.DEFAULT);
                            }
                        } else if (SignInFragment.this.passwordField != null) {
                            // The password variation masks the text again.
                            SignInFragment.this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            SignInFragment.this.passwordField.setTypeface(Typeface.DEFAULT);
                        }
                        // Changing the input type can move the caret, so the text is set again and
                        // the cursor placed after the last character, for example at index 8 for
                        // an eight-character password.
                        if (SignInFragment.this.passwordField != null) {
                            SignInFragment.this.passwordField.setText(SignInFragment.this.passwordField.getEditableText().toString());
                            SignInFragment.this.passwordField.setSelection(SignInFragment.this.passwordField.getEditableText().length());
                        }
                    }
                });
            }
            view.findViewById(R.id.btnForgetPassword).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Forgot-password opens a separate activity; this fragment keeps its state
                    // underneath it.
                    SignInFragment.this.startActivity(new Intent(SignInFragment.this.getActivity(), FBYForgetPasswordViewController.class));
                }
            });
            view.findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SignInFragment.this.attemptLogin();
                }
            });
            // Facebook and Google sign-in are handed to the host activity; the Google button is
            // optional in the layout, hence the null check before wiring it.
            view.findViewById(R.id.sing_in_loginFacebook).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((SigninActivity) SignInFragment.this.getActivity()).loginUsingFacebook();
                }
            });
            if (view.findViewById(R.id.sign_in_loginGoogle) != null) {
                view.findViewById(R.id.sign_in_loginGoogle).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((SigninActivity) SignInFragment.this.getActivity()).loginUsingGoogleSignIn();
                    }
                });
            }
            // The create-account line is optional; when present it needs LinkMovementMethod so its
            // ClickableSpan receives taps.
            this.createAccountInfoView = (TextView) view.findViewById(R.id.loginCreateAccountInfo);
            if (this.createAccountInfoView != null) {
                this.createAccountInfoView.setText(buildCreateAccountSpannable());
                this.createAccountInfoView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Terms & Privacy text; in the US and UK an info icon is shown at the end of its second line
            this.termsView = (TextView) view.findViewById(R.id.tvTermsAndPrivacy);
            this.signUpDescriptionView = (TextView) view.findViewById(R.id.txtSignUpDescription);
            this.termsContainer = (FrameLayout) view.findViewById(R.id.containerTermsAndPrivacy);

            this.termsView.setText(buildTermsSpannable());
            this.termsView.setMovementMethod(LinkMovementMethod.getInstance());
            // Only US and UK layouts get the overlaid icon and link buttons; elsewhere the spans
            // from buildTermsSpannable alone handle taps.
            if (RegionConfig.isUS() || RegionConfig.isUK()) {
                this.termsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Before the first real layout the width is 0 and getLayout may not be
                        // ready, so the listener stays registered until a pass with positive width
                        // and an attached context.
                        if (SignInFragment.this.termsView.getWidth() <= 0) {
                            return;
                        }
                        if (SignInFragment.this.getContext() == null) {
                            Logger2.logError("LoginFragment", "onGlobalLayout: context is null");
                            return;
                        }
                        // Removing the listener before adding views ensures the icon and buttons
                        // are added once, even though addView triggers further layout passes.
                        SignInFragment.this.termsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Runs once after layout: place the info icon and the link buttons over the text
                        final Rect bounds = new Rect();
                        // Index 1 is the second text line; its bounds are in the text view's own
                        // coordinates and drive every size and position below.
                        SignInFragment.this.termsView.getLineBounds(1, bounds);

                        final ImageView view = new ImageView(SignInFragment.this.getContext());
                        view.setImageResource(R.drawable.info);

                        int paddingTop = bounds.height();
                        Layout layout = SignInFragment.this.termsView.getLayout();
                        // Horizontal padding is twice the first character's advance; for example,
                        // an advance of 10 gives paddingLeft 20.
                        int paddingLeft = (int) (layout.getPrimaryHorizontal(1) - layout.getPrimaryHorizontal(0)) * 2;
                        // Worked example with a line height of 40 and paddingLeft 20: iconWidth
                        // 0.8*40+40 = 72, iconHeight 32+80 = 112, gap 40, topMargin 40+8-40 = 8.
                        // In the DE branch, twice the line height is used, giving 80+16-40 = 56.
                        int iconWidth = (int) (0.8f * ((float) bounds.height()) + ((float) (paddingLeft * 2)));
                        int iconHeight = (int) (0.8f * ((float) bounds.height()) + ((float) (paddingTop * 2)));
                        int gap = paddingTop;
                        int topMargin = (int) ((((float) bounds.height()) + (((float) bounds.height()) * 0.2f)) - ((float) gap));
                        if (RegionConfig.isDE()) {
                            topMargin = (int) ((((float) (bounds.height() * 2)) + (((float) (bounds.height() * 2)) * 0.2f)) - ((float) gap));
                        }
                        // The drawn icon should end at the line's right edge. For example, right
                        // 300 plus view left 16, minus (0.8*40+20 = 52), gives leftMargin 264.
                        int leftMargin = (int) (((float) bounds.right) + SignInFragment.this.termsView.getLeft() - ((0.8f * ((float) bounds.height())) + ((float) paddingLeft)));
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, iconHeight);
                        // 51 is Gravity.TOP | Gravity.LEFT (48 | 3), so both margins are measured
                        // from the container's top-left corner.
                        params.gravity = 51;
                        params.leftMargin = leftMargin;
                        params.topMargin = topMargin;
                        // The padding enlarges the tap area around the image, which itself is only
                        // 0.8 of a line high.
                        view.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
                        SignInFragment.this.termsContainer.addView(view, params);
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (SignInFragment.this.getContext() == null) {
                                    Logger2.logError("LoginFragment", "onClick: context is null");
                                    return;
                                }
                                new AlertDialog.Builder(SignInFragment.this.getContext())
                                        .setTitle(R.string.TXT_EMAIL)
                                        .setMessage(R.string.TXT_PRIVACY_MSG)
                                        .setPositiveButton(R.string.TXT_DISMISS, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                        });

                        // The same bounds object is passed to both calls; addLinkButton rewrites
                        // its left and right each time while the top and height from the second
                        // line stay.
                        SignInFragment.this.addLinkButton(bounds, RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                        SignInFragment.this.addLinkButton(bounds, RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                    }
                });
            }

            // A DefaultEmail argument pre-fills the field, but onStart runs after onCreateView and
            // replaces it with a saved non-empty email.
            Bundle args = getArguments();
            if (args != null) {
                String extra_email = args.getString("DefaultEmail");
                if (extra_email != null && extra_email.length() > 0) {
                    this.emailField.setText(extra_email);
                }


                // The special-offer text is shown only for deep-link arrivals; without arguments
                // its visibility is left as the layout defines it.
                TextView txtSp = (TextView) view.findViewById(R.id.text_special_offer);
                if (args.getBoolean("fromDeepLink", false)) {
                    txtSp.setVisibility(View.VISIBLE);
                } else {
                    txtSp.setVisibility(View.GONE);
                }
            }
            return view;
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            return null;
        }
    }

    /*
     * Places a transparent button over the given part of the terms text that opens the matching page.
     */
    private void addLinkButton(final Rect bounds, final String text, String total) {
        // getPrimaryHorizontal gives the x offset of a character index within its line; adding the
        // view's left turns it into container coordinates. Example: text at index 10 with length
        // 5, offsets 50 and 90, view left 16 gives xStart 66 and xEnd 106.
        Layout layout = this.termsView.getLayout();
        double xStart = ((double) layout.getPrimaryHorizontal((int) ((double) total.indexOf(text)))) + ((double) this.termsView.getLeft());
        double xEnd = ((double) layout.getPrimaryHorizontal((int) (((double) total.indexOf(text)) + ((double) text.length())))) + ((double) this.termsView.getLeft());
        // The compound padding is added to the left edge, and right is set to left plus the span
        // width (40 in the example).
        bounds.left = (int) (((double) this.termsView.getCompoundPaddingLeft()) + xStart);
        bounds.right = (int) ((((double) bounds.left) + xEnd) - xStart);
        Button eventButton = new Button(getContext());
        final String str = text;
        eventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SignInFragment.this.getActivity() != null) {
                    // The tap is dispatched by comparing the button's label with the terms and
                    // privacy strings; any other label does nothing, and so does a detached
                    // fragment.
                    if (RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(str)) {
                        NavigationHelper.StartCommonWebViewActivity(SignInFragment.this.getActivity(), ServerUrls.urlForStaticPage("terms.php"), RegionConfig.getString(R.string.TXT_TAB_TERMS));
                    } else if (RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(str)) {
                        NavigationHelper.StartCommonWebViewActivity(SignInFragment.this.getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        // The transparent background leaves the underlined text visible while the button takes the
        // taps.
        eventButton.setBackgroundResource(R.color.transparent);
        // The button is two line heights tall and starts half a line above the line top. With top
        // 40 and height 40 it covers 20 to 100.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (xEnd - xStart), bounds.height() * 2);
        params.gravity = 51;
        params.leftMargin = bounds.left;
        params.topMargin = (int) (((float) bounds.top) - (((float) bounds.height()) / 2.0f));
        this.termsContainer.addView(eventButton, params);
    }


    // Checks the input, shows the progress dialog and starts the server login. The email is
    // trimmed, but the password is sent as typed and only trimmed for the emptiness test.
    private void attemptLogin() {
        String email = this.emailField.getText().toString().trim();
        String password = this.passwordField.getText().toString();
        String message = "";
        // Both blank gives a two-line message; otherwise an invalid email, which includes a blank
        // email with a password, gives the email message. A valid email with a blank password
        // passes this check.
        if (email.trim().isEmpty() && password.trim().isEmpty()) {
            message = message + RegionConfig.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            message = message + "\r\n";
            message = message + RegionConfig.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_PASSWORD);
            this.emailField.requestFocus();
        } else if (!DeviceUtils.isValidEmail(email)) {
            message = message + RegionConfig.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            this.emailField.requestFocus();
        }
        // A non-empty message shows a dialog and returns without contacting the server; if the
        // dialog fails, the error is logged and reported, and the method still returns.
        if (!message.trim().isEmpty()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            } catch (Exception e) {
                Logger2.logError(SignInFragment.class.getSimpleName(), "loginprocess--->AlertDialog showing is error!");
                ErrorReporter.sendExceptionToGA(e);
                return;
            }
        }
        // An existing dialog is reused, so repeated attempts do not stack dialogs.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
        }
        this.progressDialog.setTitle(R.string.freeprint_login);
        this.progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.show();
        if (this.uiHandler == null) {
            this.uiHandler = new Handler();
        }
        // Both callbacks close the progress dialog first, so it never stays up after the server
        // answers.
        Account.tryLogin(email, password, new Account.AccountCallback() {
            @Override
            public void onFailed(JSONObject errorInfoDict) {
                SignInFragment.this.dismissProgressDialog();
                try {

                    // The server's "title" field is used when non-empty, otherwise the default
                    // unable-to-sign-in title; the message always comes from
                    // Account.getFailReason().
                    String title = !TextUtils.isEmpty(errorInfoDict.optString("title")) ? errorInfoDict.optString("title") : SignInFragment.this.getString(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(title, Account.getFailReason());
                    if (SignInFragment.this.getActivity() != null) {
                        dialog.showAllowingStateLoss(SignInFragment.this.getFragmentManager(), "ErrorDialogFragment");
                    }
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                SignInFragment.this.dismissProgressDialog();
                // Success alone is not enough: navigation happens only when Account also reports a
                // login.
                if (Account.hasLogin()) {
                    SignInFragment.this.navigateAfterLogin();
                } else {
                    SignInFragment.this.dismissProgressDialog();
                }
            }
        });
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    protected void release() {
    }

    // The given activity is cast to SigninActivity, so any other activity type throws
    // ClassCastException here.
    public void setParentActivity(Activity activity) {
        this.parentActivityRef = new WeakReference<>((SigninActivity) activity);
    }

    // Restores what onStop saved; it runs after onCreateView, so the views exist unless view
    // creation failed.
    public void onStart() {
        super.onStart();
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
        }
        // A saved non-empty email overrides both the layout text and any DefaultEmail argument.
        String Sign_page_name = AppPreferences.instance().getString("Sign_page_name", null);
        if (!(this.emailField == null || Sign_page_name == null || Sign_page_name.isEmpty())) {
            this.emailField.setText(Sign_page_name);
        }
        // Checking the box fires its listener, which already switches to plain text; the lines
        // below set the same input type and typeface directly.
        if (AppPreferences.instance().getBoolean("Sign_page_show_password", false)) {
            this.showPasswordCheckBox.setChecked(true);
            if (this.passwordField == null) {
                return;
            }

            this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            this.passwordField.setTypeface(Typeface.DEFAULT);
            return;
        }
        if (this.passwordField == null) {
            return;
        }

        // 129 is TYPE_CLASS_TEXT (1) | TYPE_TEXT_VARIATION_PASSWORD (128), the same masked type
        // the checkbox listener uses.
        this.passwordField.setInputType(129);
        this.passwordField.setTypeface(Typeface.DEFAULT);
    }

    // Saves the trimmed email and the checkbox state for the next onStart; the password preference
    // is always overwritten with an empty string. Failures, for example views that were never
    // created, are only printed.
    public void onStop() {
        super.onStop();
        try {
            AppPreferences.instance().putString("Sign_page_name", this.emailField.getText().toString().trim());
            AppPreferences.instance().putString("Sign_page_password", "");
            AppPreferences.instance().putBoolean("Sign_page_show_password", this.showPasswordCheckBox.isChecked());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Dismiss the progress dialog if it is showing; any error while doing so is ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (getActivity() != null && getActivity().isFinishing()) {
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                // Clearing the reference makes the next attemptLogin or onStart build a new
                // dialog.
                this.progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    // Finds the terms and privacy phrases inside the declaration text and gives each one
    // underline, colour and a ClickableSpan that opens the matching static page in the common web
    // view.
    private SpannableString buildTermsSpannable() {
        String declareString = RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString spannableString = new SpannableString(declareString);
        // If a phrase is missing, indexOf returns -1 and setSpan throws; the catch returns the
        // text with whatever spans were already set.
        try {
            int termStringStart = declareString.indexOf(RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int termStringEnd = RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length() + termStringStart;
            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of the
            // phrase does not join the span.
            spannableString.setSpan(new UnderlineSpan(), termStringStart, termStringEnd, 33);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    if (SignInFragment.this.getActivity() != null) {
                        NavigationHelper.StartCommonWebViewActivity(SignInFragment.this.getActivity(), ServerUrls.urlForStaticPage("terms.php"), RegionConfig.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, termStringStart, termStringEnd, 33);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), termStringStart, termStringEnd, 33);
            int privacyStringStart = declareString.indexOf(RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            int privacyStringEnd = RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length() + privacyStringStart;
            spannableString.setSpan(new UnderlineSpan(), privacyStringStart, privacyStringEnd, 33);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    if (SignInFragment.this.getActivity() != null) {
                        NavigationHelper.StartCommonWebViewActivity(SignInFragment.this.getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, privacyStringStart, privacyStringEnd, 33);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), privacyStringStart, privacyStringEnd, 33);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return spannableString;
    }

    // Underlines and colours the create-account phrase, and tapping it asks the parent activity to
    // show item 0. This needs setParentActivity to have been called, and any failure here is
    // swallowed, leaving the plain text.
    private SpannableString buildCreateAccountSpannable() {
        String declareString = RegionConfig.getString(R.string.login_creat_account_info);
        SpannableString spannableString = new SpannableString(declareString);
        try {
            int termStringStart = declareString.indexOf(RegionConfig.getString(R.string.login_create_account));
            int termStringEnd = RegionConfig.getString(R.string.login_create_account).length() + termStringStart;
            spannableString.setSpan(new UnderlineSpan(), termStringStart, termStringEnd, 33);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    if (SignInFragment.this.parentActivityRef != null && SignInFragment.this.parentActivityRef.get() != null) {
                        SignInFragment.this.parentActivityRef.get().NavigateToItem(0);
                    }
                }
            }, termStringStart, termStringEnd, 33);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2cc0be")), termStringStart, termStringEnd, 33);
        } catch (Exception e) {
        }
        return spannableString;
    }
}
