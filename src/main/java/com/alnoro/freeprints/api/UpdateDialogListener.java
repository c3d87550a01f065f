/*
 * Dialog button handler that either opens a URL in a viewing activity or ends the process,
 * depending on which constructor built it.
 */
package com.alnoro.freeprints.api;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alnoro.freeprints.FBYActivity;

class UpdateDialogListener implements android.content.DialogInterface.OnClickListener {
	private String url;
	private boolean exitOnClick = false;

	public UpdateDialogListener(String _url) {
		url = _url;
	}

	public UpdateDialogListener(boolean _exitOnClick) {
		exitOnClick = _exitOnClick;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// Each constructor sets only one field, so a given listener does one or the other.
			// Nothing opens when there is no last activity, and a failure to start it is
			// swallowed.
			if (url != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					if (FBYActivity.getLastPossibleActivity() != null)
						FBYActivity.getLastPossibleActivity().startActivity(i);
				} catch (Exception e) {
				}
			}

			if (exitOnClick) {
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
