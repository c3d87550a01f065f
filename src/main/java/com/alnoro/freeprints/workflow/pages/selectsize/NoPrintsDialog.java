/*
 * Builds a two-button alert shown when no prints are selected and passes the user's choice back to
 * the owning SelectSizeActivity. The review button calls FindFirstNoQuantityImage and the checkout
 * button calls CheckOutOperationOfSelectSize.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.planetart.fpes.R;

/**
 * Dialog shown when no prints have been selected.
 */
public class NoPrintsDialog extends DialogFragment {
    /**
     * The caller must set this before showing the dialog. It is not restored when the fragment is
     * recreated, so each click handler checks it for null and then does nothing.
     */
    public SelectSizeActivity activity;
    
   @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() supplies the context for the builder; the activity field is used only by
        // the click handlers.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_NO_PRINTS_SELECTED);
        builder.setMessage(R.string.DLG_TEXT_NO_PRINTS_SELECTED)
               .setNegativeButton(R.string.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                	   if(null==activity) return ;
                	   activity.FindFirstNoQuantityImage();
                   }
               })
               .setPositiveButton(R.string.common_checkout, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                	   if (null == activity) return;
                	   activity.CheckOutOperationOfSelectSize();
                   }
               });
        return builder.create();
   }
    
}
