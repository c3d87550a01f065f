/*
 * Shows a cancelable alert dialog with a title, a message and an OK button. It logs and returns
 * early when the context is null or the message is null or empty, so no dialog appears in those
 * cases.
 */
package com.alnoro.freeprints.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.planetart.fpes.R;

public class DialogHelper {
    private static final String tag = "c";
    private static View anchorView;

    public static void show(Context context, String title, String msg, int iconId) {
        if (context == null) {
            Logger2.e(tag, "context==null!");
            return;
        }

        if (msg == null || msg.length() <= 0) {
            Logger2.e(tag, "msg==null!");
            return;
        }

        // Any exception from building or showing the dialog is printed and swallowed, so callers
        // never learn that nothing was shown.
        try {
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        // The empty handler is enough: an AlertDialog dismisses itself when its
                        // positive button is pressed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
