/*
 * Shows a small dialog for entering free text, prefilled from the referralOther argument. When the
 * user presses Send on the keyboard or the enter button, the typed text is saved to AppPreferences
 * under referralOther. Cancel closes the dialog without saving, and both exits hide the soft
 * keyboard before dismissing.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.planetart.fpes.R;

public class ReferralOtherDialog extends DialogFragment {
    private EditText editText;
    private String referralOther;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Without arguments getArguments returns null, so the exception is reported and the
            // field simply starts empty.
            referralOther = getArguments().getString("referralOther", null);
        }
        catch (Exception e)
        {
            ErrorReporter.sendExceptionToGA(e);
        }
        super.onCreate(savedInstanceState);
        // Style is set in onCreate so it applies before the dialog itself is built.
        setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.Theme_Dialog_NoActionBar);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_referral_other, container, false);
        editText = (EditText)v.findViewById(R.id.text_referral_other);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Send IME action saves; other actions return false and get default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    saveAndDismiss();
                    return true;
                }
                return false;
            }
        });
        if(!TextUtils.isEmpty(referralOther))
        {
            editText.setText(referralOther);
        }

        {
            AppCompatButton actionEnter = (AppCompatButton)v.findViewById(R.id.btnEnterPromoCode);
            // Buttons are null-checked so a layout without them still inflates and just lacks that
            // action.
            if (actionEnter != null) {
                actionEnter.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAndDismiss();
                    }
                });
            }
        }
        {
            AppCompatButton actionCancel = (AppCompatButton)v.findViewById(R.id.btnCancel);
            if (actionCancel != null) {
                actionCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AndroidUtils.hideSoftKeyboard(getContext(), editText);
                        dismiss();
                    }
                });
            }
        }
        return v;
    }
    private void saveAndDismiss()
    {
        String str = editText.getEditableText().toString();
        // An empty field stores an empty string, so saving a blank field clears any earlier value
        // instead of keeping it.
        if(!TextUtils.isEmpty(str))
        {
            AppPreferences.instance().putString("referralOther", str);
        }
        else
        {
            AppPreferences.instance().putString("referralOther", "");
        }
        AndroidUtils.hideSoftKeyboard(getContext(), editText);
        dismiss();
    }
}
