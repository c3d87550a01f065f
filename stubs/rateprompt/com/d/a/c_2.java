// Stand-in for the app-rating prompt library (obfuscated as com.d.a.c_2, its choice listener c_2.a_2;
// not served by any registry).
// run() counts launches and, once the minimums are met, asks first whether the user enjoys the app.
// "Yes" leads to the rating dialog with the texts the app gives (rate / later / no thanks; rating
// opens the store page of this package); "No" offers to send feedback instead. Every choice is passed
// to the app's listener. Rating, "no thanks" and either feedback answer stop further prompts;
// "later" waits for the minimums until the next prompt. showInitFeedbackDialog() asks at once.
package com.d.a;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

/**
 * Keeps its state in the private preferences file "rate_prompt": the first launch time, a launch
 * count that each prompt resets to zero, the time of the last prompt and the stop flag. run()
 * compares these with the four minimums, which are zero until setPromptMinimums is called; with
 * all four at zero, every launch that is not stopped is due. The button texts and the listener
 * must be set before a dialog is built, because each dialog reads them when it is shown.
 */
public class c_2 {
    private static final String PREFS_NAME = "rate_prompt";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String KEY_LAUNCHES = "launches_since_prompt";
    private static final String KEY_FIRST_LAUNCH = "first_launch_ms";
    private static final String KEY_LAST_PROMPT = "last_prompt_ms";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final String TEXT_ENJOY_QUESTION = "Are you enjoying the app?";
    private static final String TEXT_YES = "Yes";
    private static final String TEXT_NO = "No";
    private static final String TEXT_FEEDBACK_QUESTION = "Would you like to tell us how we can do better?";
    private static final String TEXT_SEND_FEEDBACK = "Send feedback";
    private static final String TEXT_NOT_NOW = "No thanks";

    /** The app's listener for the user's choices. */
    public interface a_2 {
        void handlePositive();

        void handleNeutral();

        void handleNegative();

        void handleFeedBackPositive();

        void handleFeedBackNegative();
    }

    private final FragmentActivity mActivity;
    private final SharedPreferences mPrefs;
    private int mMinLaunchesUntilInitialPrompt;
    private int mMinDaysUntilInitialPrompt;
    private int mMinLaunchesUntilNextPrompt;
    private int mMinDaysUntilNextPrompt;
    private String mDialogTitle = "";
    private String mDialogMessage = "";
    private String mPositiveBtn = "Rate";
    private String mNeutralBtn = "Later";
    private String mNegativeBtn = "No thanks";
    private a_2 mListener;

    public c_2(FragmentActivity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
                                  int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        mMinLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
        mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
        mMinLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
        mMinDaysUntilNextPrompt = minDaysUntilNextPrompt;
    }

    public void setDialogTitle(String title) {
        mDialogTitle = title;
    }

    public void setDialogMessage(String message) {
        mDialogMessage = message;
    }

    public void setPositiveBtn(String text) {
        mPositiveBtn = text;
    }

    public void setNeutralBtn(String text) {
        mNeutralBtn = text;
    }

    public void setNegativeBtn(String text) {
        mNegativeBtn = text;
    }

    public void setAdditionalListener(a_2 listener) {
        mListener = listener;
    }

    /** Counts this launch and asks when the minimums are met. */
    public void run() {
        if (mPrefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstLaunch = mPrefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        int launches = mPrefs.getInt(KEY_LAUNCHES, 0) + 1;
        long lastPrompt = mPrefs.getLong(KEY_LAST_PROMPT, 0);
        mPrefs.edit().putLong(KEY_FIRST_LAUNCH, firstLaunch).putInt(KEY_LAUNCHES, launches).apply();

        boolean due;
        if (lastPrompt == 0) {
            due = launches >= mMinLaunchesUntilInitialPrompt
                    && now - firstLaunch >= mMinDaysUntilInitialPrompt * DAY_MS;
        } else {
            due = launches >= mMinLaunchesUntilNextPrompt
                    && now - lastPrompt >= mMinDaysUntilNextPrompt * DAY_MS;
        }
        if (due) {
            showInitFeedbackDialog();
        }
    }

    /** Asks at once whether the user enjoys the app, whatever the counts. */
    public void showInitFeedbackDialog() {
        if (mActivity.isFinishing()) {
            return;
        }
        mPrefs.edit().putLong(KEY_LAST_PROMPT, System.currentTimeMillis()).putInt(KEY_LAUNCHES, 0).apply();
        new AlertDialog.Builder(mActivity)
                .setMessage(TEXT_ENJOY_QUESTION)
                .setPositiveButton(TEXT_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRateDialog();
                    }
                })
                .setNegativeButton(TEXT_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFeedbackDialog();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showRateDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(mDialogTitle)
                .setMessage(mDialogMessage)
                .setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain();
                        openStorePage();
                        if (mListener != null) {
                            mListener.handlePositive();
                        }
                    }
                })
                .setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.handleNeutral();
                        }
                    }
                })
                .setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain();
                        if (mListener != null) {
                            mListener.handleNegative();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showFeedbackDialog() {
        new AlertDialog.Builder(mActivity)
                .setMessage(TEXT_FEEDBACK_QUESTION)
                .setPositiveButton(TEXT_SEND_FEEDBACK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain();
                        if (mListener != null) {
                            mListener.handleFeedBackPositive();
                        }
                    }
                })
                .setNegativeButton(TEXT_NOT_NOW, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain();
                        if (mListener != null) {
                            mListener.handleFeedBackNegative();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void dontShowAgain() {
        mPrefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app on this device: nothing to open.
        }
    }
}
