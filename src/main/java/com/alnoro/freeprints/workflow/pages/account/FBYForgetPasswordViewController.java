/*
 * Lets a user request a password reset for an email address. Both the reset button and the
 * keyboard's send action call resetPassword. That method checks the trimmed address locally, shows
 * a progress dialog and calls Account.tryResetPassword. The callback closes the progress through
 * dismissProgress, then either shows an ErrorDialogFragment with Account.getFailReason() or shows
 * the server's message and leaves the screen. The progressDialog field is the state shared between
 * starting the request and its callback.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import org.json.JSONObject;

public class FBYForgetPasswordViewController extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {

    private Button resetButton;

    private EditText emailField;

    private Drawable clearIcon;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbyforgetpassword_activity);
        setmToolbar(R.id.forgetpasswordbar);
        // setup all the views.
        setupViews();
        // Binding runs after setupViews, so emailField is assigned before the button can reach
        // resetPassword, which reads it without a null check.
        bindResetButton();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to the tracker on each resume, so coming back to this screen
        // counts again.
        TrackerHelper.sendTaplyticsView(this, "Account-ForgetPassword");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar Up arrow, enabled in setupViews, acts like the back key; true is returned
        // for every item, whether or not it was handled.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private void bindResetButton() {
        resetButton = (Button) findViewById(R.id.forgetpassword_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        NavigationHelper.CommonSetActionbarIcon(FBYForgetPasswordViewController.this);
        TextView mActionBarTitle = (TextView) findViewById(R.id.toolbar_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (mActionBarTitle != null) {
                mActionBarTitle.setText(R.string.forget_password);
            }
        }

        emailField = (EditText) findViewById(R.id.forgetpassword_email);
        if (emailField != null) {
            // The field starts with TYPE_NULL and only gets a text input type (text class, filter
            // variation) once the touch listener below sees a touch.
            emailField.setInputType(InputType.TYPE_NULL);
            // The bounds are set by hand because setCompoundDrawables draws only drawables whose
            // bounds are already set.
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            // No clear icon is shown until the text watcher sees non-empty text.
            emailField.setCompoundDrawables(null, null, null, null);

            if (emailField != null) {
                emailField.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

                        // Index 2 is the right-hand drawable; when it is absent the field is empty
                        // and there is nothing to clear.
                        if (emailField.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        // A tap hits the icon when it falls within the icon's width left of the
                        // right padding; for example, width 600, padding 20 and icon 48 give a hit
                        // for any x above 532.
                        if (event.getX() > emailField.getWidth() - emailField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            emailField.setText("");
                            emailField.setCompoundDrawables(null, null, null, null);
                        }
                        // Returning false lets the EditText still handle the touch itself, for
                        // focus and cursor placement.
                        return false;
                    }
                });
            }

            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows the clear icon only while the field has text, which keeps the touch
                    // listener's null check in step with the content.
                    boolean isEmpty = emailField.getText().toString().equals("");
                    emailField.setCompoundDrawables(null, null, isEmpty ? null : clearIcon, null);
                }
            });

            emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME send action submits; other actions return false and get the
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        resetPassword();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Reset/recover password process. This includes the verification the email address.
     */
    private void resetPassword() {
        String email = emailField.getText().toString().trim();
        if (!DeviceUtils.isValidEmail(email)) {
            // Any exception while building or showing the alert is swallowed, and the method still
            // returns without a request.
            try {
                AlertDialog.Builder invalidEmailDialog = new AlertDialog.Builder(FBYForgetPasswordViewController.this);
                invalidEmailDialog.setTitle(R.string.DLG_TITLE_CART_ERROR);
                invalidEmailDialog.setMessage(RegionConfig.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL))
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog dlg = invalidEmailDialog.create();
                dlg.show();
            } catch (Exception ex) {
            }
            return;
        }
        // A new progress dialog is created for each attempt and kept in the field so that the
        // callback can close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(RegionConfig.getString(R.string.forget_password_reset) + "...");
        progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        Account.tryResetPassword(email, new Account.AccountCallback() {
            public void onFailed(JSONObject responseObject) {
                dismissProgress();
                // The failure text comes from Account.getFailReason(), not from the response
                // object; this activity receives the dialog's positive click through
                // onDialogPositiveClick.
                ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(Account.getFailReason());
                dialog.showAllowingStateLoss(getSupportFragmentManager(), "ErrorDialogFragment");
            }

            public void onSuccess(JSONObject data) {
                try {
                    dismissProgress();
                    // The toast shows whatever the response holds under
                    // HttpHelper.kResponseMessage; optString gives an empty string when that key
                    // is missing.
                    String prompt = data.optString(HttpHelper.kResponseMessage);
                    CustomToast.makeText(FBYForgetPasswordViewController.this, prompt, Toast.LENGTH_LONG).show();
                    onBackPressed();
                    finish();
                } catch (Exception e) {
                    // An exception while finishing up is reported and logged instead of escaping
                    // into the network callback.
                    ErrorReporter.sendExceptionToGA(e);
                    Logger2.logError("error", "onSuccess: " + e.getMessage());
                }
            }

        });
    }

    private void dismissProgress() {
        // Does nothing while the activity is finishing; otherwise it closes a showing dialog and
        // clears the field, so a second call has no effect.
        if (isFinishing()) return;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Listener to the positive button for Error dialog.
     *
     * @param dialog
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Closing the error dialog leaves the user on this screen, free to correct the address and
        // retry.
        dialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Each configuration change requests portrait orientation again; any exception from
            // this is reported instead of thrown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

}
