/*
 * Checks connectivity against the application instance rather than the passed context, shows the
 * network-error dialog on the given context only when no network is available, and returns whether
 * one is.
 */
package com.alnoro.freeprints.helper;

import android.content.Context;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;

public class NetworkHelper {
    public static boolean checkNetworkAvailableAndAlert(Context context) {
        boolean enable = AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance());
        if (!enable) {
            // show alert ui
            AlertDialogHelper.sharedController().showNetworkErrorDialog(context);
        }
        return enable;
    }
}
