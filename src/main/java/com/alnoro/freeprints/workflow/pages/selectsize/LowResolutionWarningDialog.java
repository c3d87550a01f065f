/*
 * Builds a two-button alert about low-resolution photos and passes the user's choice back to the
 * owning SelectSizeActivity. The review button calls FindFirstBlureImage and the checkout button
 * calls CheckQuantityAlertDlg.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.planetart.fpes.R;

/**
 * Dialog warning that some photos have a low resolution.
 */
public class LowResolutionWarningDialog extends android.support.v4.app.DialogFragment {
    /**
     * The caller must set this before showing the dialog. It is not restored when the system
     * recreates the fragment, so each click handler checks it for null and then does nothing.
     */
    public SelectSizeActivity activity;
    
   @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() supplies the context for the builder; the activity field is used only by
        // the click handlers.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
        builder.setMessage(R.string.TXT_LOWRESOLUTION_WARNDLG_CONTENT)
               .setNegativeButton(R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                	   if(null==activity) return ;
                	   activity.FindFirstBlureImage();
                   }
               })
               .setPositiveButton(R.string.common_checkout, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                	   if (null == activity) return;
                	   activity.CheckQuantityAlertDlg();
                   }
               });
        return builder.create();
   }
    
}
