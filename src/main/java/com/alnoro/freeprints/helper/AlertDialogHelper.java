/*
 * Shows the network-error alert while making sure no more than one of its copies is shown at a
 * time. The process-wide singleton keeps the builder of the visible dialog in dialogBuilder. A
 * non-null value blocks further calls, and dismissing the dialog or pressing OK sets it back to
 * null.
 */
package com.alnoro.freeprints.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.planetart.fpes.R;

public class AlertDialogHelper {
	private static final AlertDialogHelper singleController = new AlertDialogHelper();
	private AlertDialog.Builder dialogBuilder = null;
	
	public static AlertDialogHelper sharedController() {
		return singleController;
	}
	
	public void showNetworkErrorDialog(Context context) {
		if (dialogBuilder != null) {
			return;
		}
		
		try {
			AlertDialog.Builder builder= new AlertDialog.Builder(context);
			builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialogBuilder = null;
					}
				});
			builder.setMessage(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
							dialogBuilder = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
			builder.create().show();
			
			// Stored only after show() returns, so when create or show throws, the field stays
			// null and a later call can try again.
			dialogBuilder = builder;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
