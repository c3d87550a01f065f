/*
 * Shows the signed-in user's profile and password form, validates edits on the device, and sends
 * them to FreePrintsAPI.changeInfo or resendEmailVerification while a progress dialog is shown.
 * Every onResume clears the form, refills it from Account and calls updateVerificationViews, so
 * unsaved edits are dropped each time the fragment comes back. A successful change writes the
 * server response into Account first and then reruns updateVerificationViews, so the
 * email-verification notice follows the new state. Dialogs are built on the context stored by
 * newInstacne, which must be set before any button is pressed. The options menu logs the user out
 * and clears the cart.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import org.json.JSONObject;

public class AccountSettingsFragment extends BaseFragment {
    private static final String TAG = "a";

    /**
     * Only newInstacne sets this; every AlertDialog and the ProgressDialog in this class is built
     * on it.
     */
    private Context context;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText inviteCodeField;
    private TextView verifyTitleView;
    private Button resendButton;
    private Button changeButton;

    /**
     * Holds at most one dialog: showProgressDialog overwrites it and dismissProgressDialog nulls
     * it after dismissing.
     */
    private ProgressDialog progressDialog;
    private AsyncTask<String, Void, JSONObject> loadTask = null;

    /**
     * Creates the fragment and keeps the given context for building dialogs; nothing else sets
     * that context.
     */
    public static AccountSettingsFragment newInstacne(Context context) {
        AccountSettingsFragment instance = new AccountSettingsFragment();
        instance.context = context;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the logout entry as the only menu item. Its item id is the
        // TXT_LOG_OUT resource id, which onOptionsItemSelected matches; only the visible title
        // changes to the sign-out text in the FR region.
        menu.clear();
        String title = RegionConfig.isFR() ? RegionConfig.getString(R.string.TXT_SIGNOUT) : RegionConfig.getString(R.string.TXT_LOG_OUT);
        menu.add(Menu.NONE, R.string.TXT_LOG_OUT, Menu.NONE, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the host never calls onCreateOptionsMenu, so the logout item would not
        // appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.activity_changepassword, container, false);

        // Hide the layout's own action bar
        View actionbar = view.findViewById(R.id.actionbar);
        actionbar.setVisibility(View.GONE);

        // The field references are assigned further down in this method, but a click can only come
        // after the view is returned, so they are set by then.
        view.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                dlgAlert.setTitle(R.string.DLG_TITLE_UNABLE_CHANGE_PASSWORD);
                // Email and name problems are appended here, and any non-empty message stops the
                // request before the network call.
                String errMsg = "";
                dlgAlert.setPositiveButton(R.string.TXT_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

                String email = emailField.getText()
                        .toString().trim();
                if (!DeviceUtils.isValidEmail(email)) {
                    errMsg += RegionConfig
                            .getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
                }

                String firstName = firstNameField.getText()
                        .toString();
                if (firstName.length() < 1) {
                    errMsg += RegionConfig
                            .getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN) + "\r\n";
                }
                String lastName = lastNameField.getText()
                        .toString();
                if (lastName.length() < 1) {
                    errMsg += RegionConfig
                            .getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN) + "\r\n";
                }
                String phone = phoneField.getText().toString();

                String password = oldPasswordField.getText()
                        .toString();

                String newPassword = newPasswordField.getText()
                        .toString();
                String confirmPassword = confirmPasswordField.getText()
                        .toString();

                // The password rules run only when the old or new password has text, so a
                // profile-only change with every password box empty passes. These checks and the
                // mismatch check below replace errMsg instead of appending to it, so the last
                // failing check decides the text shown.
                if (!password.isEmpty() || !newPassword.isEmpty()) {
                    if (!Account.isValidPassword(password)) {
                        errMsg = RegionConfig
                                .getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_CPIC) + "\r\n";
                    }

                    if (!Account.isValidPassword(newPassword)) {
                        errMsg = RegionConfig
                                .getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_NPLC) + "\r\n";
                    }
                }

                // Both fields empty compare as equal, so this never blocks a save that makes no
                // password change.
                if (newPassword.compareTo(confirmPassword) != 0) {
                    errMsg = RegionConfig
                            .getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_PNM) + "\r\n";
                }

                if (!errMsg.isEmpty()) {
                    dlgAlert.setMessage(errMsg);
                    dlgAlert.create().show();
                    return;
                }

                final String inviteCode = inviteCodeField.getText().toString();
                // The progress dialog stays up until one of the callbacks below dismisses it.
                showProgressDialog(R.string.DLG_TITLE_CHANGING, R.string.TXT_GETTING_HISTORY_MSG);
                FreePrintsAPI.getsInstance().changeInfo(email, password, newPassword, firstName, lastName, phone, inviteCode, new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onFailed(JSONObject response) {
                        dismissProgressDialog();
                        // A failure with no server message closes the progress dialog and shows
                        // nothing; when a message exists, an empty title is left off by
                        // showMessageDialog.
                        if (response == null || TextUtils.isEmpty(response.optString(HttpHelper.kResponseMessage))) {
                            return;
                        }
                        showMessageDialog(response.optString("title"), response.optString(HttpHelper.kResponseMessage));
                    }

                    @Override
                    public void onSuccess(JSONObject responseObj) {
                        dismissProgressDialog();
                        String responseMessage;
                        // The server's message is preferred; when it is absent or empty, the local
                        // updated-password text is shown.
                        if (responseObj.has(HttpHelper.kResponseMessage) && !TextUtils.isEmpty(responseObj.optString(HttpHelper.kResponseMessage))) {
                            responseMessage = responseObj.optString(HttpHelper.kResponseMessage);
                        } else {
                            responseMessage = RegionConfig.getString(R.string.TXT_UPDAATED_USER_PASSWORD);
                        }

                        // Account is updated before updateVerificationViews runs at the end, so
                        // the email status it reads comes from this response.
                        Account.updateAccountInfo(responseObj);
                        Account.saveAccountInfo(responseObj);
                        if (responseObj != null && !TextUtils.isEmpty(responseMessage)) {
                            showMessageDialog(responseObj.optString("title"), responseMessage);
                        }
                        // Any exception while clearing is swallowed so the verification views are
                        // still refreshed.
                        try {
                            clearPasswordFields();
                        } catch (Exception e) {

                        }

                        updateVerificationViews();
                    }
                });
            }
        });

        firstNameField = (EditText) view.findViewById(R.id.accountsetting_firstname);
        lastNameField = (EditText) view.findViewById(R.id.accountsetting_lastname);
        emailField = (EditText) view.findViewById(R.id.accountsetting_edtEmail);
        phoneField = (EditText) view.findViewById(R.id.accountsetting_phonenumber);
        oldPasswordField = (EditText) view.findViewById(R.id.accountsetting_edtOldPass);
        newPasswordField = (EditText) view.findViewById(R.id.accountsetting_edtNewPass);
        confirmPasswordField = (EditText) view.findViewById(R.id.accountsetting_edtConfirmNewPass);
        inviteCodeField = (EditText) view.findViewById(R.id.edtInviteCode);
        verifyTitleView = (TextView) view.findViewById(R.id.update_address_notice_title);
        resendButton = (Button) view.findViewById(R.id.btnResendEmail);
        changeButton = (Button) view.findViewById(R.id.btnChange);

        // The password boxes take the email box's typeface so all fields render in the same font.
        oldPasswordField.setTypeface(emailField.getTypeface());
        newPasswordField.setTypeface(emailField.getTypeface());
        confirmPasswordField.setTypeface(emailField.getTypeface());

        // To avoid Emoji input
        firstNameField.addTextChangedListener(new EmojiFilterWatcher(firstNameField));
        lastNameField.addTextChangedListener(new EmojiFilterWatcher(lastNameField));
        emailField.addTextChangedListener(new EmojiFilterWatcher(emailField));
        phoneField.addTextChangedListener(new EmojiFilterWatcher(phoneField));
        oldPasswordField.addTextChangedListener(new EmojiFilterWatcher(oldPasswordField));
        newPasswordField.addTextChangedListener(new EmojiFilterWatcher(newPasswordField));
        confirmPasswordField.addTextChangedListener(new EmojiFilterWatcher(confirmPasswordField));
        inviteCodeField.addTextChangedListener(new EmojiFilterWatcher(inviteCodeField));

        view.findViewById(R.id.btnInviteCodeHelp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null positive-button listener just closes the dialog.
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                dlgAlert.setTitle(context.getResources().getString(R.string.str_invite_code_help_title));
                dlgAlert.setPositiveButton(R.string.TXT_OK, null);
                dlgAlert.setMessage(context.getResources().getString(R.string.str_invite_code_help_msg));
                dlgAlert.create().show();
            }
        });

        // For the ES, DE, FR and IT regions the button gets a fixed height
        if (resendButton != null) {
            if (RegionConfig.isES() || RegionConfig.isDE() || RegionConfig.isFR() || RegionConfig.isIT()) {
                // The cast requires the button's parent to be a LinearLayout; 60 dp is converted
                // to pixels for the current screen density.
                LinearLayout.LayoutParams parm = (LinearLayout.LayoutParams) resendButton.getLayoutParams();

                parm.height = AndroidUtils.dipToPixels(60);
                resendButton.setLayoutParams(parm);
            }
        }

        // Checks only the email format, then asks the server to send the verification email again
        // and shows any message the server returns.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                String errMsg = "";
                dlgAlert.setPositiveButton(R.string.TXT_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

                String email = emailField.getText()
                        .toString().trim();
                if (!DeviceUtils.isValidEmail(email)) {
                    errMsg += RegionConfig
                            .getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
                }
                if (!errMsg.isEmpty()) {
                    dlgAlert.setMessage(errMsg);
                    dlgAlert.create().show();
                    return;
                }

                showProgressDialog(R.string.TXT_PAYPAL_SUBMITTING, R.string.TXT_GETTING_HISTORY_MSG);
                FreePrintsAPI.getsInstance().resendEmailVerification(email, new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onFailed(JSONObject response) {
                        dismissProgressDialog();
                        String message = response.optString(HttpHelper.kResponseMessage);
                        if (response == null || TextUtils.isEmpty(message)) {
                            return;
                        }
                        showMessageDialog(response.optString("title"), message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        dismissProgressDialog();
                        String message = response.optString(HttpHelper.kResponseMessage);
                        if (response == null || TextUtils.isEmpty(message)) {
                            return;
                        }
                        showMessageDialog(response.optString("title"), message);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Failures while cancelling are reported rather than thrown so super.onDestroy still runs.
        try {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Log out
        if (item.getItemId() == R.string.TXT_LOG_OUT || item.getItemId() == R.string.TXT_SIGNOUT) {
            Logger2.logDebug(TAG, "onOptionsItemSelected: ");
            // The account is logged out and the cart emptied first; returning to the home page
            // happens only when the host is a StartActivity.
            Account.logoutByUser();
            PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
            if(getActivity() != null && getActivity() instanceof StartActivity)
            {
                ((StartActivity)getActivity()).showHomeFragment();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing runs before refilling, so the invite code and the three password boxes are
        // always empty after a resume. When no one is logged in every field stays blank.
        clearAllFields();

        if (Account.hasLogin()) {
            firstNameField.setText(Account.getAccountFirstName());
            lastNameField.setText(Account.getAccountLastName());
            emailField.setText(Account.getEmail());
            phoneField.setText(Account.getAccountPhoneNumber());
        }
        updateVerificationViews();
    }

    private void dismissProgressDialog() {
        // The reference is kept when the dialog exists but is not showing, so a later
        // showProgressDialog simply replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The title is passed as a resource id, while the message text is looked up through
     * RegionConfig.
     */
    private void showProgressDialog(int title, int message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(RegionConfig.getString(message));
        progressDialog.show();
    }

    private void showMessageDialog(String title, String messageText) {
        // Any exception while building or showing the dialog is reported to ErrorReporter and not
        // rethrown.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(messageText);
            builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Does nothing when no one is logged in. Email status 1 shows the verify notice and marks the
     * email text in the missing color; status 2 shows the sent notice with the address, shows the
     * resend button and disables saving; any other value hides the notice and the button. The
     * Change button is re-enabled on every call before these branches.
     */
    private void updateVerificationViews() {
        if (Account.hasLogin()) {
            changeButton.setEnabled(true);
            if (Account.getEmailStatus() == 1) {
                // Email not verified yet
                verifyTitleView.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
                verifyTitleView.setText(R.string.TXT_ACCOUNT_VERIFY_TITLE);
                // This color lasts only until the email text changes, when
                // EmojiFilterWatcher.afterTextChanged gives the field the first-name field's
                // colors again.
                emailField.setTextColor(getResources().getColor(R.color.update_address_missing_color));
            } else if (Account.getEmailStatus() == 2) {
                // Verification email sent; the user may resend it
                verifyTitleView.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                changeButton.setEnabled(false);
                verifyTitleView.setText(getString(R.string.TXT_ACCOUNT_VERIFY_TITLE_EMAIL_SENT, Account.getEmail()));
            } else {
                // Normal cases
                resendButton.setVisibility(View.GONE);
                verifyTitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each setText fires the emoji watchers, so the email color is reset here; onResume then calls
     * updateVerificationViews, which applies the highlight again when it is needed.
     */
    private void clearAllFields() {
        firstNameField.setText("");
        lastNameField.setText("");
        emailField.setText("");
        phoneField.setText("");
        inviteCodeField.setText("");
        clearPasswordFields();
    }

    private void clearPasswordFields() {
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
    }

    @Override
    protected void release() {

    }

    /**
     * Removes the characters that AndroidUtils.removeEmoji strips from one field after each edit
     * and keeps the cursor near where the user was typing.
     */
    class EmojiFilterWatcher implements TextWatcher {
        EditText editText;

        public EmojiFilterWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString();
            content = AndroidUtils.removeEmoji(content);
            // deleteCount is how many characters removeEmoji dropped from the field's full text.
            int deleteCount = s.toString().length() - content.length();
            if (!content.equals(s.toString())) {
                // The watcher is detached during setText; otherwise the replacement would call
                // onTextChanged again from inside itself.
                editText.removeTextChangedListener(this);
                editText.setText(content);
                // For example, inserting 2 characters at start 3 into "abc" makes the text 5 long;
                // if removeEmoji drops both, the cursor is 3 + 2 - 2 = 3, the end of "abc". Values
                // past the end are clamped to the content length.
                int inputCursor = start + count - deleteCount;
                editText.setSelection(inputCursor >= content.length() ? content.length() : inputCursor);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change to the email field undoes the status-1 highlight by copying the
            // first-name field's text colors.
            if (editText == emailField && emailField != null)
                emailField.setTextColor(firstNameField.getTextColors());
        }
    };
}
