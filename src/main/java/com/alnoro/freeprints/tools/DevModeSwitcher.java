/*
 * Puts a server development screen behind a password prompt. switchServerDevelopmentMode builds a
 * one-field dialog on the UI thread. When Ok is pressed, it compares a hash of the trimmed input
 * with RemoteConfig.extraMessage and starts ServerDevelopModeActivity for a result only when they
 * match. The constructor stores the parent activity's three home fragment references.
 */
package com.alnoro.freeprints.tools;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.home.HomeBTestFragment;
import com.alnoro.freeprints.workflow.pages.home.HomeCTestFragment;
import com.alnoro.freeprints.workflow.pages.home.HomeFragment;
import com.alnoro.freeprints.workflow.pages.home.ServerDevelopModeActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

/**
 * This class is an internal tool used to open the server development mode screen when the production application is
 * running.
 */
public class DevModeSwitcher {
    /**
     * The host activity supplies the context for the dialog and its views, and it receives the
     * result of the launched screen.
     */
    private StartActivity activity;
    private HomeBTestFragment homeFragmentBTest;
    private HomeCTestFragment homeFragmentCTest;
    private HomeFragment homeFragment;
    private String[] menuItems = new String[] {"STAGE", "PRE", "LIVE", "PATCH", "Reset UUID", "Copy UUID",
            "Debug Log On/Off", "Set Server Domain", "GoogleDrive Options", "FB Purchase Event Toast",
            "Show/Hide Self Service Error Code", "Show/Hide Face Detection recognized area",};
    private String[] googleDriveItems = new String[] {"GoogleDrive Download Local", "GoogleDrive Upload URL",};

    private String[] menuDescriptions = new String[] {"Display a toast after purchase event sent out",
            "Hide the toast on purchase event",};

    private int selectedIndex = -1;

    /**
     * The fragment references are read once here, so if the activity later replaces them, these
     * fields still point to the old objects.
     */
    public DevModeSwitcher(StartActivity parent) {
        activity = parent;

        homeFragmentBTest = activity.getM_HomeViewFragmentBTest();
        homeFragmentCTest = activity.getM_HomeViewFragmentCTest();
        homeFragment = activity.getM_HomeViewFragment();
    }

    public void switchServerDevelopmentMode() {
        // Posting through runOnUiThread lets this be called from any thread, because dialogs and
        // views must be created on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                final LinearLayout layout = new LinearLayout(activity);
                final EditText passwordInput = new EditText(activity);
                LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins of 10 dip on each side are converted to pixels so that the inset looks
                // the same on every screen density.
                pl.leftMargin = AndroidUtils.dipToPixels(10);
                pl.rightMargin = AndroidUtils.dipToPixels(10);
                passwordInput.setLayoutParams(pl);
                layout.addView(passwordInput);
                passwordInput.setSingleLine();
                // The password variation masks the typed characters, and single-line mode stops
                // Enter from adding newlines.
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The dialog cannot be cancelled by back or outside taps, and it has only a
                // positive button, so Ok is the only way to close it.
                builder.setTitle("Please input your password").setCancelable(false).setView(layout)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // The dialog is dismissed first so that it closes whether or not
                                // the password matches.
                                if (di != null) {
                                    di.dismiss();
                                }

                                // Any exception from hashing or launching is printed and
                                // swallowed, which leaves the user on the current screen.
                                try {
                                    // Only open the development screen when the hashed input matches the configured hash.
                                    if (passwordInput.getText().length() > 0
                                            && !TextUtils.isEmpty(RemoteConfig.extraMessage)) {
                                        // The input is trimmed before hashing, so leading or
                                        // trailing spaces do not change the comparison.
                                        if (HashUtils.getStringHash(passwordInput.getText().toString().trim())
                                                .equals(RemoteConfig.extraMessage)) {
                                            Intent i = new Intent(activity, ServerDevelopModeActivity.class);
                                            // Request code 102 marks this launch when its result
                                            // comes back to the activity's onActivityResult.
                                            activity.startActivityForResult(i, 102);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).create().show();
            }
        });

    }

}
