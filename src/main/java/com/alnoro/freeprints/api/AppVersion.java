/*
 * Static helpers that compare the installed app version against a minimum kept in AppPreferences,
 * and show a force-update dialog. A stored minimum version name takes precedence over a stored
 * integer code, and with neither stored any version passes. Lookup or parse errors count as
 * meeting the minimum.
 */
package com.alnoro.freeprints.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

public class AppVersion {
	/**
	 * Returns 0 when the package lookup throws.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			return packageInfo.versionCode;
		} catch (Exception e) {
			// should not happen.
			return 0;
		}
	}

	/**
	 * Check if current version satisfies the minimum supported version.
     */
	public static boolean meetMinimumVersion(Context context) {
        // A stored name, set through setSupportedMininumVersion, wins over the integer code.
        String minVersionName = AppPreferences.instance().getString("min_supported_version_name", null);
        if (minVersionName == null ) {
            int minVersionCode = AppPreferences.instance().getInt("min_supported_version_code", -1);
            // The -1 default means no minimum code was stored.
            if (minVersionCode == -1) {
                return true;
            }

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
                if (packageInfo.versionCode < minVersionCode) {
                    return false;
                }
            } catch (Exception e) {
                //returns true.
            }
            return true;

        } else {

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
                String versionName = packageInfo.versionName;
                // Parts are compared numerically from the left and the first differing part
                // decides; for example, 2.10.0 against a minimum of 2.9 gives 10 > 9, so true.
                // Only as many parts as the shorter name has are compared, so 2.9 meets 2.9.1, and
                // a non-numeric part throws and also ends in true.
                String[] minVersionString = minVersionName.split("\\.");
                String[] versionStrings = versionName.split("\\.");
                Logger2.logInfo("Min version", minVersionString.toString() + " " + versionStrings.toString());
                for (int i = 0; i < minVersionString.length && i < versionStrings.length; i++){
                    if (Integer.parseInt(versionStrings[i]) < Integer.parseInt(minVersionString[i])){
                        return false;
                    }else if (Integer.parseInt(versionStrings[i]) > Integer.parseInt(minVersionString[i])){
                        return true;
                    }
                }
            } catch (Exception e) {
                //returns true.
                Logger2.logInfo("Min version", e.toString());
            }
            return true;
        }
	}

    /**
     * Writes only the name form; this class reads the "min_supported_version_code" key but never
     * writes it.
     */
    public static void setSupportedMininumVersion(String minimum) {
        AppPreferences.instance().putString("min_supported_version_name", minimum);
    }

    /**
     * Display reminding dialog on force to update the application. It has only one button, which just dismiss the
     * dialog.
     */
    public static void showUpdateDialog(Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.DLG_FORCEUPDATE_TITLE);
            builder.setMessage(R.string.DLG_FORCEUPDATE_DETAIL).setPositiveButton(R.string.TXT_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // The OK button only dismisses the dialog; nothing else happens when it is clicked.
            final AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
