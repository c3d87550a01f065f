/*
 * Builds and runs the email sign-up form hosted by SigninActivity: name, email, password and
 * optional invite code fields, a panel of password-rule tips, terms and privacy links, and buttons
 * that hand off to the activity's Facebook, Google and login-tab flows. onCreateView wires the
 * fields, text watchers and several global-layout listeners that size the tip panel and place tap
 * targets once view sizes are known. Password rules arrive from RemoteConfig as regular
 * expressions, and each edit of the password recolors the matching tips through
 * updatePasswordStatus. execute validates the form, shows a progress dialog and calls
 * Account.tryCreateAccount; both outcomes are posted through a Handler to
 * handleCreateAccountResult, which either finishes sign-in through SigninActivity.jumpAfterLogin
 * or shows the server's error. The executing flag, cleared only on failed validation or in that
 * result handler, keeps a second submit from starting while one is pending.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.PriceListener;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.PushNotificationHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Create an account tab.
 */
public class CreateAccountFragment extends BaseFragment implements PriceListener, NextPageListener {
    /**
     * Strips whatever AndroidUtils.removeEmoji removes from one EditText as the user types, and
     * keeps the cursor near where the edit happened.
     */
    class EmojiFilterWatcher implements TextWatcher {
        EditText editText;

        public EmojiFilterWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Compares the current text with its filtered form; when they differ it writes the
         * filtered text back and puts the cursor just after the inserted characters that survived.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String filtered = AndroidUtils.removeEmoji(s.toString());
            // Counts every character removed from the whole text, not only those in the new
            // insertion, so the cursor shift assumes all removed characters came from this edit.
            int numberOfEmoji = s.toString().length() - filtered.length();
            if (!filtered.equals(s.toString())) {
                // setText below fires onTextChanged again, so the watcher detaches itself first;
                // without this the write-back would re-enter this method. Other watchers on the
                // field, such as the password watcher, still see the change.
                editText.removeTextChangedListener(this);
                editText.setText(filtered);
                // Example: text "ab" plus a two-char sequence typed at the end gives start 2,
                // count 2; if both chars are removed, filtered is "ab", numberOfEmoji is 2 and pos
                // is 2 + 2 - 2 = 2, the end of "ab".
                int pos = start + count - numberOfEmoji;
                // Clamps the cursor to the filtered length, since setSelection past the end of the
                // text throws.
                pos = pos >= filtered.length() ? filtered.length() : pos;
                editText.setSelection(pos);
                editText.addTextChangedListener(this);
            }
        }
    }

    /**
     * Created as a placeholder in onResume when null, replaced by execute, and dismissed and
     * nulled by the result handler and onDestroyView.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set only by setParentActivity; held weakly so the fragment does not keep the activity alive,
     * which is why loginInfoSpan checks both the reference and its target.
     */
    private WeakReference<SigninActivity> parentActivity;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText inviteCodeField;
    private CheckBox showPasswordCheckBox;
    private FrameLayout buttonContainer;
    private LinearLayout informationContainer;
    private TextView termsAndPrivacyView, signUpDescription;
    private FrameLayout termsContainer;
    private TextView loginInfoView;
    private TextView passwordTipMessage;
    private LinearLayout passwordTipContainer;
    private Button createAccountButton;
    private ScrollView scrollView;
    /**
     * Created lazily in execute on the thread that calls it, so result callbacks posted to it run
     * on that thread.
     */
    private Handler handler;

    /**
     * True from the start of execute until validation fails or the posted result handler finishes;
     * while true, further execute calls return at once.
     */
    private boolean executing = false;
    /**
     * One view per displayed rule, in rule order; updatePasswordStatus and setTipColor address it
     * by this position, not by the rule's position in passwordRules.
     */
    private List<TextView> passwordTipViews = new ArrayList<>();
    /**
     * Filled by loadPasswordRules from RemoteConfig; may include rules with no tip view, which
     * still count towards validity.
     */
    private List<PasswordRule> passwordRules = new ArrayList<>();
    private TextWatcher passwordWatcher;

    /**
     * Read once in the constructor from the app's resources; normalColor marks a satisfied rule
     * and errorColor an unmet one.
     */
    private int errorColor, normalColor;

    /**
     * One password requirement: rule is a regular expression the whole password must match, title
     * is the tip text, and required makes a failure block overall validity regardless of how many
     * other rules pass.
     */
    private class PasswordRule {
        private String rule;
        private String title;

        private boolean required;

        public PasswordRule(String rule, String title, boolean required) {
            this.rule = rule;
            this.title = title;

            this.required = required;
        }

        public String getRule() {
            return this.rule;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * A rule titled "Length", in any case, gets no tip view, yet it is still checked and
         * counted by updatePasswordStatus.
         */
        public boolean isDisplay() {
            return !"Length".equalsIgnoreCase(this.title);
        }

        public boolean isRequired() {
            return this.required;
        }
    }

    /**
     * Resolves the tip colors and builds the password watcher before any view exists, so
     * PurpleRainApp's last instance must already be set when the fragment is constructed.
     */
    public CreateAccountFragment() {
        errorColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt_red);
        normalColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt);

        passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Re-evaluates the rules on every change; an emptied field returns all tips to the
            // error color instead of matching rules against "".
            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    updatePasswordStatus(s);
                } else {
                    resetTipColors();
                }

            }
        };
    }

    /**
     * Builds the login hint text and turns the login phrase inside it into an underlined, colored
     * link that switches the host activity to item 1.
     */
    private SpannableString loginInfoSpan() {

        String toReturn = RegionConfig.getString(R.string.create_account_login_info);
        SpannableString spanText = new SpannableString(toReturn);
        try {
            // If the phrase is missing from the hint, indexOf gives -1, setSpan throws, and the
            // catch below returns the plain text with no link.
            int startIndexOfLink = toReturn.indexOf(RegionConfig.getString(R.string.create_account_login));


            int endIndexOfLink = startIndexOfLink + RegionConfig.getString(R.string.create_account_login).length();

            spanText.setSpan(new UnderlineSpan(), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // The activity is held weakly and only after setParentActivity has been
                    // called, so a click before that or after the activity is gone does nothing.
                    if (parentActivity == null || parentActivity.get() == null) {
                        return;
                    }
                    parentActivity.get().NavigateToItem(1);

                }
            }, startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#2cc0be")), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {

        }
        return spanText;
    }

    /**
     * Runs after onCreateView, so inviteCodeField is already bound here unless view creation did
     * not happen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (inviteCodeField != null) {
            // The visible-password variation with the no-suggestions flag keeps the keyboard from
            // offering suggestions or corrections for the invite code while still showing it in
            // clear text.
            inviteCodeField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        }
    }

    /**
     * Inflates the form, binds every field and button, and registers the listeners that scroll
     * fields into view, size the tip panel and overlay the terms links; the passwordTipContainer
     * and buttonContainer bindings must precede the listeners that read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_createaccount_a, container, false);

        createAccountButton = (Button) rootView.findViewById(R.id.btnCreateAccount);
        buttonContainer = (FrameLayout) rootView.findViewById(R.id.button_container);
        informationContainer = (LinearLayout) rootView.findViewById(R.id.createaccount_information);

        firstNameField = (EditText) rootView.findViewById(R.id.edtFirstname);
        // Each text field gets its own EmojiFilterWatcher because the watcher rewrites the one
        // EditText it was built with.
        firstNameField.addTextChangedListener(new EmojiFilterWatcher(firstNameField));
        firstNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field tops are relative to their parent, so adding informationContainer's top
                // gives the field's offset inside the scrolled content.
                scrollToView(rootView, informationContainer.getTop() + firstNameField.getTop());
            }
        });
        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(rootView, informationContainer.getTop() + firstNameField.getTop());
                }
            }
        });


        lastNameField = (EditText) rootView.findViewById(R.id.edtLastname);
        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(rootView, informationContainer.getTop() + lastNameField.getTop());
                }
            }
        });
        lastNameField.addTextChangedListener(new EmojiFilterWatcher(lastNameField));
        // Moving focus explicitly on the Next action sends the user from last name to email
        // instead of wherever the default focus search would go.
        if (lastNameField != null) {
            lastNameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        emailField.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }

        emailField = (EditText) rootView.findViewById(R.id.edtEmail);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The email field's own top is used with no container offset, unlike the name
                    // fields.
                    scrollToView(rootView, emailField.getTop());
                }
            }
        });
        emailField.addTextChangedListener(new EmojiFilterWatcher(emailField));
        if (emailField != null) {
            // Next on the email field moves focus to the password field, which in turn shows the
            // tip panel through its focus listener.
            emailField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        passwordField.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }

        scrollView = (ScrollView) rootView.findViewById(R.id.viewparent);
        passwordTipContainer = (LinearLayout) rootView.findViewById(R.id.passwordtipcontainer);
        // Places the tip panel so that it overlaps the top of the button container once the panel
        // has a measured height; until then the listener keeps waiting.
        passwordTipContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (passwordTipContainer.getMeasuredHeight() > 0 && buttonContainer != null) {
                    // A layout pass can run after the fragment has left its activity, and the
                    // screen width cannot be read without one.
                    if (CreateAccountFragment.this.getActivity() == null) {
                        return;
                    }
                    final int screenWidth = DeviceUtils.getScreenWidth(CreateAccountFragment.this.getActivity());
                    // The panel is as wide as the screen but never wider than 600dp converted to
                    // pixels.
                    final int tipWidth = screenWidth >= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 600) ? DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 600) : screenWidth;
                    // The value scales with the panel's measured height: a height of 334 gives 80,
                    // and a height of 167 gives 40.
                    final int triangleHeight = (int) (80f * (passwordTipContainer.getMeasuredHeight() / 334f));
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                    // Example: button container top 900 and panel height 334 give 900 - 334 + 80 =
                    // 646, so the panel's lower 80 pixels overlap the top of the button container.
                    layoutParams.topMargin = buttonContainer.getTop() - passwordTipContainer.getMeasuredHeight() + triangleHeight;
                    layoutParams.width = tipWidth;
                    passwordTipContainer.setLayoutParams(layoutParams);

                    // Lay out only once
                    passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        passwordField = (EditText) rootView.findViewById(R.id.edtPassword);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The panel is shown only when rules have been loaded; with no rules it stays
                    // invisible even while the password field has focus.
                    if (passwordRules != null && !passwordRules.isEmpty()) {
                        passwordTipContainer.setVisibility(View.VISIBLE);
                    } else {
                        passwordTipContainer.setVisibility(View.INVISIBLE);
                    }

                    // Scrolls by the password field's top plus the button container's top, as if
                    // the field sat inside that container.
                    scrollToView(rootView, passwordField.getTop() + buttonContainer.getTop());
                } else {
                    passwordTipContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The emoji watcher is added before passwordWatcher, so when it rewrites the text the
        // password rules are checked against the filtered value.
        passwordField.addTextChangedListener(new EmojiFilterWatcher(passwordField));
        // Copies the email field's typeface so the password field matches it at start; the
        // show-password toggle later sets the default typeface.
        passwordField.setTypeface(emailField.getTypeface());
        passwordField.addTextChangedListener(passwordWatcher);

        inviteCodeField = (EditText) rootView.findViewById(R.id.edtInviteCode);
        inviteCodeField.addTextChangedListener(new EmojiFilterWatcher(inviteCodeField));
        // Done on the invite code keyboard submits the form just as the create button does.
        inviteCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CreateAccountFragment.this.execute();
                    return true;
                }
                return false;
            }
        });


        showPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.chkShowPassword);
        if (showPasswordCheckBox != null) {
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Switching between plain text and the password variation shows or masks the
                    // characters; the typeface is set in both cases because changing the input
                    // type can change it.
                    if (isChecked) {
                        // show password
                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            passwordField.setTypeface(Typeface.DEFAULT);
                        }
                    } else {
                        // hide password
                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setTypeface(Typeface.DEFAULT);
                        }
                    }

                    if (passwordField != null) {
                        // Writing the text back and moving the cursor to its end keeps the caret
                        // after the last character once the input type has changed.
                        passwordField.setText(passwordField.getEditableText().toString());
                        passwordField.setSelection(passwordField.getEditableText().length());
                    }
                }
            });
        }

        inviteCodeField.setBackground(null);
        // A deep link invite code, when present, replaces the typed one in execute, so the field
        // and its frame are hidden; with none, the field stays visible with a help icon.
        String inviteCode = DeepLinkManager.sharedController().getDeepLinkInviteCode();
        if (TextUtils.isEmpty(inviteCode)) {
            inviteCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Scrolls by the invite field's top plus the button container's top, the
                        // same offset the password field uses.
                        scrollToView(rootView, inviteCodeField.getTop() + buttonContainer.getTop());
                    }
                }
            });
            inviteCodeField.setVisibility(View.VISIBLE);
            ImageView ivQuestion = (ImageView) rootView.findViewById(R.id.iv_invite_question);
            ivQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.str_invite_code_help_title)
                            .setMessage(R.string.str_invite_code_help_msg)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });
        } else {
            // The frame may be absent from the layout, so it is looked up before hiding; the field
            // itself is always hidden in this branch.
            if (rootView.findViewById(R.id.InviteCodeFrame) != null) {
                rootView.findViewById(R.id.InviteCodeFrame).setVisibility(View.GONE);
            }
            inviteCodeField.setVisibility(View.GONE);
        }

        View btnLoginSwitch = rootView.findViewById(R.id.btnHaveAccount);
        // The cast assumes the host activity is a SigninActivity; the click switches it to tab 1.
        btnLoginSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SigninActivity) getActivity()).setCurrentTab(1);
            }
        });

        View btnCreateAccount = rootView.findViewById(R.id.btnCreateAccount);
        // Shares execute with the keyboard Done action and NavigateNext, so the executing flag
        // guards all three entry points.
        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateAccountFragment.this.execute();
            }
        });

        View btnFacebook = rootView.findViewById(R.id.sing_in_loginFacebook);
        // Facebook and Google sign-in run in the host activity; the Google button exists only in
        // some layouts, hence its null check.
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SigninActivity) getActivity()).loginUsingFacebook();
            }
        });

        if (rootView.findViewById(R.id.sign_in_loginGoogle) != null) {
            View btnGmail = rootView.findViewById(R.id.sign_in_loginGoogle);
            btnGmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SigninActivity) getActivity()).loginUsingGoogleSignIn();
                }
            });
        }


        passwordTipMessage = (TextView) rootView.findViewById(R.id.passwordtipmessage);
        // The requirement message starts in the error color and turns to normalColor only when
        // updatePasswordStatus finds the rules met.
        passwordTipMessage.setTextColor(errorColor);

        // When RemoteConfig already holds its data, the rules, tip views, colors and keyboard
        // listener are set up now; otherwise an update is requested with this fragment as its
        // PriceListener.
        if (RemoteConfig.isReady()) {
            loadPasswordRules();
            buildPasswordTips(passwordTipContainer);
            resetTipColors();
            addKeyboardListener();
        } else {
            //load remote config
            RemoteConfig.update(this);
        }

        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.passwordtipparent);
        // A second one-shot sizing pass for the tip panel, used only when no tip views were built,
        // so the panel holds just the message.
        passwordTipMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first so the pass runs once, whether or not it goes on to resize the
                // panel.
                passwordTipMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Tips were built, so the panel keeps the sizing from the earlier listener.
                if(layout.getChildCount() > 0)
                    return;

                final int triangleHeight = (int) (80f * (passwordTipContainer.getMeasuredHeight() / 334f));
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                // Height is two lines of 18sp text plus the same scaled value as above; with 18sp
                // at 54 pixels and 80 for the scaled part that is 54 * 2 + 80 = 188.
                layoutParams.height = DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 18) * 2 + triangleHeight;
                // Same placement rule as the earlier listener, using the new height: button
                // container top 900 gives 900 - 188 + 80 = 792.
                layoutParams.topMargin = buttonContainer.getTop() - layoutParams.height + triangleHeight;

                passwordTipContainer.setLayoutParams(layoutParams);

            }
        });

        // set up terms and privacy view
        termsAndPrivacyView = (TextView) rootView.findViewById(R.id.tvTermsAndPrivacy);
        signUpDescription = (TextView) rootView.findViewById(R.id.txtSignUpDescription);
        termsContainer = (FrameLayout) rootView.findViewById(R.id.containerTermsAndPrivacy);
        // The span gives the terms and privacy words their links; LinkMovementMethod is what makes
        // ClickableSpans respond to taps.
        termsAndPrivacyView.setText(termsAndPrivacySpan());
        termsAndPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());

        // In the US and UK an info icon and transparent buttons are laid over the text once it has
        // been laid out, since their positions come from the rendered lines.
        if (RegionConfig.isUS() || RegionConfig.isUK()) {
            termsAndPrivacyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Until the text has a width its layout lines are not known, so the listener
                    // stays and waits for a later pass.
                    if (termsAndPrivacyView.getWidth() <= 0) {
                        return;
                    }

                    // Returning without removing the listener lets a later pass try again once a
                    // context is available.
                    if (getContext() == null) {
                        Logger2.logError("CreateAccountFragment", "onGlobalLayout: context is null");
                        return;
                    }
                    // Removed only now, after the checks above, so the overlay is added exactly
                    // once.
                    termsAndPrivacyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // add info icon
                    Rect boundsLine2 = new Rect();
                    // Bounds of the second rendered line (index 1); its height sets the icon size
                    // and the link heights.
                    termsAndPrivacyView.getLineBounds(1, boundsLine2);
                    final ImageView infoImageView = new ImageView(getContext());
                    infoImageView.setImageResource(R.drawable.info);

                    final int iconPadding = boundsLine2.height();
                    Layout layout = termsAndPrivacyView.getLayout();
                    float startLine2 = layout.getPrimaryHorizontal(0);
                    // Twice the width of the first character: if that character spans 10 pixels,
                    // the horizontal padding is 20.
                    int horizontalPadding = (int) (layout.getPrimaryHorizontal(1) - startLine2) * 2;

                    // Example with line height 50 and padding 20: width is 50 * 0.8 + 2 * 20 = 80
                    // and height is 50 * 2 + 50 * 0.8 = 140.
                    int iconW = (int) (boundsLine2.height() * 0.8f + 2 * horizontalPadding);
                    int iconH = (int) (iconPadding * 2 + (boundsLine2.height() * 0.8f));
                    // For regions other than DE the icon top is 0.2 * 50 + 50 - 50 = 10 with a
                    // line height of 50.
                    int top2 = RegionConfig.isDE()
                            ? (int) (boundsLine2.height() * 2 * 0.2f + 2 * boundsLine2.height() - iconPadding)
                            : (int) (boundsLine2.height() * 0.2f + boundsLine2.height() - iconPadding);
                    int left2 = (int) (boundsLine2.right + termsAndPrivacyView.getLeft() - (boundsLine2.height() * 0.8f + horizontalPadding));
                    FrameLayout.LayoutParams infoLP = new FrameLayout.LayoutParams(iconW, iconH);
                    infoLP.gravity = Gravity.LEFT | Gravity.TOP;
                    infoLP.leftMargin = left2;
                    infoLP.topMargin = top2;
                    infoImageView.setPadding(horizontalPadding, iconPadding, horizontalPadding, iconPadding);
                    // The icon is added to the frame around the text view, so its margins are
                    // measured in that frame's coordinates.
                    termsContainer.addView(infoImageView, infoLP);
                    infoImageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (getContext() == null) {
                                Logger2.logError("CreateAccountFragment", "onClick: context is null");
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.TXT_EMAIL)
                                    .setMessage(R.string.TXT_PRIVACY_MSG)
                                    .setPositiveButton(R.string.TXT_DISMISS, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });

                    addTermsLink(boundsLine2, RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE), termsAndPrivacyView, termsContainer);
                    addTermsLink(boundsLine2, RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE), termsAndPrivacyView, termsContainer);

                }
            });
        }

        loginInfoView = (TextView) rootView.findViewById(R.id.createAccountLoginInfo);
        if(loginInfoView != null) {
            loginInfoView.setText(loginInfoSpan());
            loginInfoView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return rootView;
    }

    /**
     * Dismisses a progress dialog still showing when the view goes away, so it does not outlive
     * the window it belongs to.
     */
    @Override
    public void onDestroyView() {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Creates a plain dialog only when none exists, so a dialog made by execute is not replaced on
     * resume.
     */
    @Override
    public void onResume() {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the declaration text with underlined, colored links on the terms and privacy phrases,
     * each opening its static page in a web view.
     */
    private SpannableString termsAndPrivacySpan() {

        String toReturn = RegionConfig.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString spanText = new SpannableString(toReturn);
        try {
            // If the terms phrase is missing, setSpan throws and neither link is added; if only
            // the privacy phrase is missing, the terms link is kept and the exception is printed.
            int startIndexOfLink = toReturn.indexOf(RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));


            int endIndexOfLink = startIndexOfLink + RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();

            spanText.setSpan(new UnderlineSpan(), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // The link may be tapped after the fragment leaves its activity; with no
                    // activity there is nothing to start the web view from.
                    if (getActivity() == null) return;
                    NavigationHelper.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("terms.php"), RegionConfig.getString(R.string.TXT_TAB_TERMS));
                }
            }, startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndexOfLink = toReturn.indexOf(RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));


            endIndexOfLink = startIndexOfLink + RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();

            spanText.setSpan(new UnderlineSpan(), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    if (getActivity() == null) return;
                    NavigationHelper.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                }
            }, startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return spanText;
    }


    /**
     * Adds a transparent button over one phrase of the text view, sized and placed from where the
     * phrase is drawn, that opens the terms or privacy page.
     */
    private void addTermsLink(Rect boundsText, final String txt, String txtOfContainer, TextView txtView, ViewGroup containerView) {
        Layout layout = txtView.getLayout();
        // Positions are taken from the container string, so it must be the same text the view
        // displays for these indices to match the layout.
        double startLine = txtOfContainer.indexOf(txt);
        double dotLine = txt.length() + startLine;
        // getPrimaryHorizontal gives the x offset of a character inside its line, so the phrase's
        // width is the difference of the two offsets; this assumes the phrase does not wrap.
        double startLineLeft = layout.getPrimaryHorizontal((int) startLine);
        double endLineLeft = layout.getPrimaryHorizontal((int) dotLine);
        // Converts the offset inside the text view into the container's coordinates by adding the
        // view's left edge and its left padding.
        boundsText.left = (int) (txtView.getLeft() + startLineLeft + txtView.getCompoundPaddingLeft());
        boundsText.right = (int) (boundsText.left + endLineLeft - startLineLeft);
        Button btn_privacy_term = new Button(getContext());
        btn_privacy_term.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(getActivity() == null) return;
                // The page is chosen by comparing the phrase with the region strings, so txt must
                // be exactly one of them for the click to open anything.
                if (RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(txt)) {
                    NavigationHelper.StartCommonWebViewActivity(getActivity(),
                            ServerUrls.urlForStaticPage("terms.php"), RegionConfig.getString(R.string.TXT_TAB_TERMS));

                } else if (RegionConfig.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(txt)) {
                    NavigationHelper.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"),
                            RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                }
            }
        });
        btn_privacy_term.setBackgroundResource(R.color.transparent);
        // The button is twice the line height, giving a larger touch area than the text itself.
        FrameLayout.LayoutParams linkLP = new FrameLayout.LayoutParams((int) (endLineLeft - startLineLeft), boundsText.height() * 2);
        linkLP.gravity = Gravity.LEFT | Gravity.TOP;
        linkLP.leftMargin = boundsText.left;
        // Shifts up by half a line so the taller button is centered on the line: top 60 and height
        // 50 give a margin of 35 and a band from 35 to 135 around the line's 60 to 110.
        linkLP.topMargin = (int) (boundsText.top - boundsText.height() / 2f);
        containerView.addView(btn_privacy_term, linkLP);
    }

    /**
     * Matches the password against every rule, colors each displayed tip by its own result, and
     * colors the message by whether enough rules pass with no required rule failing.
     */
    private void updatePasswordStatus(Editable s) {
        if (TextUtils.isEmpty(s)) {
            resetTipColors();
            return;
        }

        boolean flag = true;
        int color = normalColor;
        int ruleValidCount = 0;
        // Without rules the tips are reset and ruleValidCount stays 0, so the outcome depends only
        // on RemoteConfig.passwordRequirementMin.
        if (passwordRules != null && passwordRules.size() > 0) {
            String password = s.toString();

            boolean[] availableRules = new boolean[passwordRules.size()];
            for (int i = 0; i < passwordRules.size(); i++) {
                // String.matches needs the whole password to match the rule, not just a part of
                // it.
                if (password.matches(passwordRules.get(i).getRule())) {
                    availableRules[i] = true;
                } else {
                    availableRules[i] = false;
                    if (passwordRules.get(i).isRequired()) {
                        flag = false;
                    }
                }
            }

            // Rules hidden from the tip panel still count towards ruleValidCount, but only
            // displayed rules advance tipIndex, which keeps the colors aligned with
            // passwordTipViews.
            int tipIndex = 0;
            for (int i = 0; i < availableRules.length; i++) {
                if (availableRules[i]) {
                    ruleValidCount++;
                }
                // Tip views exist only for displayed rules, so they are counted separately.
                if (passwordRules.get(i).isDisplay()) {
                    setTipColor(tipIndex++, availableRules[i]);
                }
            }

        } else {
            resetTipColors();
        }

        // Example with rules Length (required), digit and uppercase, minimum 2: "abcdefgh1" passes
        // Length and digit, so the count is 2 with no required failure, and every tip and the
        // message take normalColor, including the uppercase tip.
        if (ruleValidCount >= RemoteConfig.passwordRequirementMin && flag) {
            setAllTipsColor(true);
        } else {
            color = errorColor;
        }

        // The message color is the only sign of overall validity here; execute does not consult
        // the password rules.
        passwordTipMessage.setTextColor(color);
    }

    /**
     * Validates the form, then starts creating the account.
     */
    public void execute() {
        // Ignores a submit while a request is pending; the flag is cleared only on failed
        // validation or when the posted result has been handled.
        if (executing) {
            return;
        }
        executing = true;
        if (!validate()) {
            executing = false;
            return;
        }


        // A new dialog replaces the one made in onResume, which was never shown.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.freeprint_login);
        progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        String firstname = firstNameField.getEditableText().toString();
        String lastname = lastNameField.getEditableText().toString();
        // Only the email is trimmed; names, password and invite code are sent as typed.
        String email = emailField.getEditableText().toString().trim();
        String password = passwordField.getEditableText().toString();
        String inviteCode;
        String refUrl;
        String deepLinkInviteCode = DeepLinkManager.sharedController().getDeepLinkInviteCode();

        // A deep link invite code takes precedence and is sent with its referral URL; otherwise
        // the typed code is sent with an empty referral URL.
        if (!TextUtils.isEmpty(deepLinkInviteCode)) {
            inviteCode = deepLinkInviteCode;
            refUrl = DeepLinkManager.sharedController().getDeepLinkUrl();
        } else {
            inviteCode = inviteCodeField != null ? inviteCodeField.getEditableText().toString() : "";
            refUrl = "";
        }

        // Handler() binds to the calling thread's Looper, so results are handled on the thread
        // that ran execute, the UI thread for the button and keyboard paths.
        if (handler == null) {
            handler = new Handler();
        }

        // Both callbacks go to the same handler, which decides success by Account.hasLogin()
        // rather than by which callback fired.
        Account.tryCreateAccount(email, password, firstname, lastname, inviteCode, refUrl, new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                handleCreateAccountResult(json);
            }
            @Override
            public void onFailed(JSONObject json) {
                handleCreateAccountResult(json);
            }
        });
    }

    /**
     * Runs on the handler's thread, closes the progress dialog, and either completes sign-in or
     * reports the failure; the finally clause lets the form be submitted again in every case.
     */
    private void handleCreateAccountResult(final JSONObject jsonObject) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Success is judged from Account's stored state, not from the JSON passed in.
                    if (Account.hasLogin()) {

                        // Remove the deep link invite code and track the registration
                        try {
                            // Each tracking and registration call sits in one try, so a failure
                            // skips the remaining calls but never blocks sign-in.
                            DeepLinkManager.sharedController().removeDeepLinkInviteCode();
                            AorBTestHelper.trackUserRegisteredBySignUp();
                            AorBTestHelper.trackUserRegisteredFromAll();
                            AorBTestHelper.trackAccountCreated();

                            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
                            PushNotificationHelper.uploadPushTokenDirectly(getActivity());
                            TrackerHelper.tuneMeasureEvent("registration");
                            AppEventsLogger logger = AppEventsLogger.newLogger((getActivity()));
                            Bundle params = new Bundle();
                            params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Email");
                            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
                            FacebookGalleryProvider.registerTokenForFacebook();
                            InstagramGalleryProvider.registerTokenForInstagram();
                        } catch (Exception e) {

                        }

                        // Hide the keyboard
                        try {
                            // Hides the keyboard for every field's window; the soft input belongs
                            // to one window, so any of these tokens is enough.
                            InputMethodManager manager = (InputMethodManager) PurpleRainApp.getLastInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                            manager.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
                            manager.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
                            manager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                            manager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                            // invite code may not be present
                            if (inviteCodeField != null) {
                                manager.hideSoftInputFromWindow(inviteCodeField.getWindowToken(), 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Logger2.appendScreenLog("Action", "Create Account");

                            // Called before the welcome toast and before
                            // Account.clearLocalInstanceInfo below.
                            PurpleRainApp.deviceRegisterAndGetPromo();

                            String firstname = Account.getAccountFirstName();

                            CustomToast toast = null;
                            if (firstname != null) {
                                // The toast greets by first name when Account has one, or shows
                                // the welcome text with a fixed suffix.
                                toast = CustomToast.makeText(getActivity(), RegionConfig.getString(R.string.TXT_WELCOME) + " " + firstname + " !", Toast.LENGTH_SHORT);
                            } else {
                                toast = CustomToast.makeText(getActivity(), RegionConfig.getString(R.string.TXT_WELCOME) + "~~", Toast.LENGTH_SHORT);
                            }
                            toast.show();

                            // Cleared after the first name has been read for the toast above.
                            Account.clearLocalInstanceInfo();

                            // A dialog is shown only when the response has a non-empty
                            // ref_invite_code and both invite_code_title and invite_code_message;
                            // otherwise the activity moves on at once.
                            if (jsonObject == null || TextUtils.isEmpty(jsonObject.optString("ref_invite_code"))) {
                                ((SigninActivity) getActivity()).jumpAfterLogin();
                            } else {
                                String title = jsonObject.optString("invite_code_title");
                                String message = jsonObject.optString("invite_code_message");
                                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
                                    showMessageThenProceed(title, message);
                                } else {
                                    ((SigninActivity) getActivity()).jumpAfterLogin();
                                }
                            }

                        } catch (Exception e) {
                            ErrorReporter.sendExceptionToGA(e);
                        }

                    } else {
                        // Fragment.getResources throws IllegalStateException once the fragment is
                        // detached, so that exception is caught around the dialogs that read
                        // resources.
                        try {
                            JSONObject json = Account.getFailLoginJson();
                            if (json != null) {
                                // Error code 16 gets a dialog offering to log in with the entered
                                // email; every other code shows the server message.
                                if (json.optInt("error") == 16) {
                                    // Offer to cancel or to switch to the login tab with the entered email
                                    showLoginPrompt(json);
                                } else {
                                    // check if message dialog should show custom title
                                    try {
                                        // The server title is used when present and non-empty,
                                        // with a default title otherwise; the message comes from
                                        // the response's message field.
                                        String title = json.has("title") && !TextUtils.isEmpty(json.optString("title")) ? json.optString("title") : getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                                        String message = json.optString(HttpHelper.kResponseMessage);
                                        showMessageDialog(title, message);
                                    } catch (IllegalStateException e) {
                                        ErrorReporter.error(e.toString());
                                    }
                                }
                            } else {
                                // Without failure JSON the stored fail reason is shown when
                                // present; with neither, no dialog appears.
                                if (!TextUtils.isEmpty(Account.getFailReason())) {
                                    showMessageDialog(getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT), Account.getFailReason());
                                }
                            }
                        } catch (IllegalStateException e) {
                            ErrorReporter.error(e.toString());
                        }
                    }

                } finally {
                    // Runs even when an exception escapes the branches above, so the form can
                    // always be submitted again.
                    executing = false;
                }
            }
        });
    }

    /**
     * Shows the server's title and message with a log-in button and a cancel button; cancel just
     * closes the dialog.
     */
    private void showLoginPrompt(JSONObject json) {
        if (getActivity() == null) return;
        // For a login prompt, show the cancel and log in button,
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(json.optString("title"))
                .setMessage(json.optString(HttpHelper.kResponseMessage))
                .setPositiveButton(RegionConfig.getString(R.string.str_log_in), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentActivity activity = CreateAccountFragment.this.getActivity();
                        if (activity != null) {
                            SigninActivity signInActivity = (SigninActivity) activity;
                            if (signInActivity != null) {
                                // Hands the trimmed email and tab 1 to the activity, the same
                                // trimmed value that was sent to the server.
                                signInActivity.setEmailExistLogIn(1, emailField.getText().toString().trim());
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create()
                .show();
    }

    /**
     * Plain informational dialog; OK only closes it and nothing follows.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message).setPositiveButton((getResources().getString(R.string.TXT_OK)), null).create().show();
    }

    // show a message, then proceed after login however the dialog is closed
    private void showMessageThenProceed(String title, String message) {
        // OK, back and a touch outside all end in one dismiss, which leads on.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        proceedAfterLogin();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create()
                .show();
    }

    private void proceedAfterLogin() {
        ((SigninActivity) getActivity()).jumpAfterLogin();
    }

    /**
     * Smoothly scrolls so the given content offset is at the top, but no further than needed to
     * bring the create button's bottom edge to the bottom of the visible window.
     */
    private void scrollToView(final View rootView, final int top) {
        if (scrollView != null) {
            Rect viewRect = new Rect();
            scrollView.getWindowVisibleDisplayFrame(viewRect);

            int[] loc = new int[2];
            rootView.getLocationOnScreen(loc);

            // The button's bottom inside its container plus the container's top gives the button's
            // bottom edge within the scrolled content.
            int buttonBottom = createAccountButton.getBottom() + buttonContainer.getTop();
            // viewRect.bottom - loc[1] is the visible height below the root's top: with the root
            // at 100 and visible bottom 1000 that is 900, so a button bottom of 1200 caps the
            // scroll at 300 and a target of 800 becomes 300.
            final int height = Math.min(top, buttonBottom - (viewRect.bottom - loc[1]));
            scrollView.smoothScrollTo(0, height);
        }
    }

    /**
     * Applies one color to every tip view, used when the rules are met overall.
     */
    private void setAllTipsColor(boolean flag) {
        int size = passwordTipViews.size();
        for (int i = 0; i < size; i++) {
            setTipColor(i, flag);
        }
    }

    /**
     * Ignores an index past the built tip views, which happens when rules have not been turned
     * into views.
     */
    private void setTipColor(int index, boolean flag) {
        if (passwordTipViews.size() > index) {
            passwordTipViews.get(index).setTextColor(flag ? normalColor : errorColor);
        }
    }

    /**
     * Sets every tip and the message to the error color, but only when tip views exist; with none,
     * the message keeps its current color.
     */
    private void resetTipColors() {
        if (passwordTipViews.size() > 0) {
            passwordTipMessage.setTextColor(errorColor);
            for (TextView tipView : passwordTipViews) {
                tipView.setTextColor(errorColor);
            }
        }
    }

    /**
     * Rebuilds passwordRules from RemoteConfig's requirement array; with no array the list is left
     * empty and no tips are shown.
     */
    private void loadPasswordRules() {
        if (passwordRules.size() > 0) {
            passwordRules.clear();
        }
        JSONArray requirements = RemoteConfig.getPasswordRequirement();
        if (requirements == null) {
            return;
        }
        int size = requirements.length();
        for (int i = 0; i < size; i++) {
            JSONObject tmpJso = requirements.optJSONObject(i);
            // optString returns "" for a missing key, so an entry without a rule or title still
            // becomes a rule.
            String rule = tmpJso.optString("rule");
            String title = tmpJso.optString("title");

            boolean required = false;
            // Only the value "YES", in any case, makes a rule required; a missing or other value
            // leaves it optional.
            if ("YES".equalsIgnoreCase(tmpJso.optString("required"))) {
                required = true;
            }

            passwordRules.add(new PasswordRule(rule, title, required));
        }
    }

    /**
     * Fills the tip row with one auto-fitting label per displayed rule, separated by thin
     * dividers, and records the labels in passwordTipViews in rule order.
     */
    private void buildPasswordTips(LinearLayout layout) {
        if (layout == null) {
            return;
        }

        if (passwordRules.size() <= 0) {
            return;
        }

        // The requirement message text also comes from RemoteConfig, set even if no tip row is
        // found below.
        if (passwordTipMessage != null) {
            passwordTipMessage.setText(RemoteConfig.getPasswordRequirementErrMsg());
        }

        LinearLayout passwordTipParent = (LinearLayout) layout.findViewById(R.id.passwordtipparent);
        if (passwordTipParent == null) {
            return;
        }
        //clear
        if (passwordTipViews.size() > 0) {
            passwordTipViews.clear();
        }
        // Clears old labels and dividers so a rebuild never duplicates them.
        passwordTipParent.removeAllViews();

        if (passwordRules == null || passwordRules.isEmpty()) {
            passwordTipParent.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < passwordRules.size(); i++) {
            PasswordRule rule = passwordRules.get(i);
            if (rule == null || !rule.isDisplay()) {
                continue;
            }

            AutofitTextView tipText = new AutofitTextView(getContext());
            tipText.setTextSize(11);
            tipText.setText(rule.getTitle());
            tipText.setGravity(Gravity.CENTER);
            tipText.setMaxLines(1);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.gravity = Gravity.CENTER;
            ll.weight = 1;
            // Margins are chosen by the rule's position in passwordRules: the first rule gets a
            // right margin, the last a left one, and any other both.
            if (i == 0) {
                ll.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);

            } else if (i == passwordRules.size() - 1) {
                ll.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            } else {
                ll.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                ll.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            }
            passwordTipViews.add(tipText);
            passwordTipParent.addView(tipText, ll);

            // A divider follows every label; the last one is removed after the loop.
            View line = new View(getContext());
            ll = new LinearLayout.LayoutParams(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.8f), DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 12));
            ll.gravity = Gravity.CENTER_VERTICAL;
            line.setBackgroundResource(R.drawable.black_vertical_divider);
            passwordTipParent.addView(line, ll);
        }

        // Example with three displayed rules: label, divider, label, divider, label, divider gives
        // six children, and removing the last leaves five.
        if (passwordTipParent.getChildCount() > 1) {
            passwordTipParent.removeViewAt(passwordTipParent.getChildCount() - 1);
        }

        // The last label's right margin is zeroed so the row ends flush with no gap after the
        // final tip.
        if (passwordTipViews != null && !passwordTipViews.isEmpty()) {
            TextView last = passwordTipViews.get(passwordTipViews.size() - 1);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) last.getLayoutParams();
            params.rightMargin = 0;
            last.setLayoutParams(params);
        }

        // The row is shown only when at least one label was added; rules that are all hidden leave
        // it gone.
        if (passwordTipParent.getChildCount() > 0) {
            passwordTipParent.setVisibility(View.VISIBLE);
        } else {
            passwordTipParent.setVisibility(View.GONE);
        }
    }

    /**
     * Watches the scroll view's layout for the soft keyboard and, when it is up, scrolls the
     * focused field into view using the same targets as the focus listeners.
     */
    private void addKeyboardListener() {
        if (scrollView != null) {

            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    Rect r = new Rect();
                    scrollView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = scrollView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    // A difference over 100 pixels is taken as the keyboard being shown: a root of
                    // 1920 and a visible frame of 1080 give 840. The listener is never removed, so
                    // this runs on every layout pass while the keyboard is up.
                    if (keypadHeight > 100) { //keyboard show
                        // Posting defers the scroll until the current layout pass has finished, so
                        // the positions read are up to date.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A visible tip panel means the password field has focus, so the
                                // password target is used without looking up the focused view.
                                if(passwordTipContainer.getVisibility() == View.VISIBLE) {
                                    if (getView() == null) {
                                        Logger2.logError("CreateAccountFragment", "on keyboard shown, focused view = null");
                                        scrollView.scrollTo(0, emailField.getTop() + emailField.getHeight());
                                        return;
                                    }
                                    CreateAccountFragment.this.scrollToView(CreateAccountFragment.this.getView(), passwordField.getTop() + buttonContainer.getTop());
                                }
                                else{
                                    // With no view, activity or focused view there is nothing to
                                    // scroll to.
                                    if (getView() == null || getActivity() == null || getActivity().getCurrentFocus() == null) {
                                        Logger2.logError("CreateAccountFragment", "on keyboard shown, focused view = null");
                                        return;
                                    }
                                    View focus = getActivity().getCurrentFocus();
                                    // Each case repeats the offset its field's focus listener
                                    // uses; a focused view not listed here causes no scroll.
                                    switch (focus.getId()) {
                                        case R.id.edtEmail:
                                            CreateAccountFragment.this.scrollToView(CreateAccountFragment.this.getView(), focus.getTop());
                                            break;
                                        case R.id.edtFirstname:
                                            CreateAccountFragment.this.scrollToView(CreateAccountFragment.this.getView(), informationContainer.getTop() + firstNameField.getTop());
                                            break;
                                        case R.id.edtPassword:
                                        case R.id.edtInviteCode:
                                            CreateAccountFragment.this.scrollToView(CreateAccountFragment.this.getView(), focus.getTop() + buttonContainer.getTop());
                                            break;
                                        case R.id.edtLastname:
                                            CreateAccountFragment.this.scrollToView(CreateAccountFragment.this.getView(), informationContainer.getTop() + lastNameField.getTop());
                                            break;
                                    }
                                }

                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void release() {
    }

    /**
     * Checks first name, last name and email, appends one message per problem, and shows them
     * together in a single dialog; the password is not checked here.
     */
    public boolean validate() {
        boolean valid = true;
        String errorMessage = "";

        // The dialog is built up front but shown only when a message was collected.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
            String fn = firstNameField.getText().toString();
            String ln = lastNameField.getText().toString();
            String email = emailField.getText().toString().trim();
            passwordField.getText().toString();

            // An empty name and a whitespace-only name get different messages.
            if (fn.isEmpty()) {
                errorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            } else if (fn.trim().isEmpty()) {
                errorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }

            if (ln.isEmpty()) {
                errorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            } else if (ln.trim().isEmpty()) {
                errorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            // The email is trimmed before the check, matching the value execute sends.
            if (!DeviceUtils.isValidEmail(email)) {
                errorMessage += RegionConfig.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            }

            valid = errorMessage.isEmpty();

        } catch (Exception e) {
            // If the exception occurs before any message is appended, false is returned with no
            // dialog.
            ErrorReporter.sendExceptionToGA(e);
            valid = false;
        }
        // Several problems are joined into one dialog message in field order.
        if (!valid && !errorMessage.isEmpty()) {
            builder.setMessage(errorMessage);
            builder.create().show();
        }
        return valid;
    }

    /**
     * The cast requires a SigninActivity; any other activity throws ClassCastException here.
     */
    public void setParentActivity(Activity pActivity) {
        this.parentActivity = new WeakReference<SigninActivity>((SigninActivity) pActivity);
    }

    /**
     * Nothing happens when prices are reported.
     */
    @Override
    public void priceReadyNow() {
    }

    /**
     * Lets the host advance the form through the same guarded execute path as the create button.
     */
    @Override
    public void NavigateNext() {
        execute();
    }
}
