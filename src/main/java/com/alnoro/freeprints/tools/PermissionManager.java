package com.alnoro.freeprints.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Permission manager that checks application permissions and asks for them at runtime.
 */
public class PermissionManager {
    private static PermissionManager instance;

    private static final String TAG = "n";


    private PermissionManager() {
    }

    /**
     * Mark the given permissions as requested in shared preferences
     */
    private void markPermissionsRequested(Activity activity, String[] permissions) {
        if (activity == null) {
            Logger2.logError(TAG, "setPreference: activity == null");
            return;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("permission", Context.MODE_PRIVATE);
        for (String permission : permissions) {
            boolean hasRequest = sharedPreferences.getBoolean(permission, false);
            if (!hasRequest) {
                // commit writes synchronously. Flags already set are skipped, so a flag only ever
                // goes from false to true.
                sharedPreferences.edit().putBoolean(permission, true).commit();
            }
        }
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array returns true.
     */
    public boolean checkSelfPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if any one of the permissions is requested for the first time
     * @param context : The context here is for retrieving shared preference
     * @return true if first requesting permission
     */
    public boolean isFirstRequest(Context context, String[] permissions) {
        // Null or empty arrays return false, so they are treated as already requested.
        if (permissions == null || permissions == null || permissions.length == 0) {
            Logger2.logError(TAG, "isFirstRequest: permissions == null");
            return false;
        }
        // check preference
        SharedPreferences sharedPreferences = context.getSharedPreferences("permission", Context.MODE_PRIVATE);
        for (String permission : permissions) {
            boolean hasRequest = sharedPreferences.getBoolean(permission, false);
            if (!hasRequest) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request permissions
     * @param showSettingsUI If true, will show the settings activity if user click 'no more ask' checkbox in dialog
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, boolean showSettingsUI ) {
        if (activity == null || permissions == null) {
            Logger2.logError(TAG, "requestPermissions: permission == null");
            return;
        }


        // find if all permissions are previously requested and disabled(Never ask) to user.
        // If so, jump to system setting activity
        if (!isFirstRequest(activity, permissions)) {
            // This stays true only if no permission needs a rationale. After an earlier request,
            // that means every permission was denied with "don't ask again", so the system dialog
            // would not appear. A single permission that still allows a rationale lets the request
            // go ahead.
            boolean neverAskAgain = true;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    neverAskAgain = false;
                }
            }
            if (neverAskAgain) {
                if (showSettingsUI) {
                    // Open Settings activity for permission configuration;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
                // The method returns without requesting even when showSettingsUI is false, so the
                // caller gets no result callback.
                return ;
            }
        }

        // Marking must happen after isFirstRequest has been checked. The flag records that a
        // request was made, not its outcome, and it is never cleared here.
        ActivityCompat.requestPermissions(activity, permissions,requestCode);
        // mark permission request in shared preference
        markPermissionsRequested(activity, permissions);
    }

    /**
     * Request permission for fragment
     */
    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode, boolean showSettingsUI ) {
        if (fragment == null || fragment.getActivity() == null || permissions == null) {
            Logger2.logError(TAG, "requestPermissions: permissions == null");
            return;
        }


        // find if all permissions are previously requested and disabled(Never ask) to user.
        // If so, jump to system setting activity
        if (!isFirstRequest(fragment.getContext(), permissions)) {
            boolean neverAskAgain = true;
            for (String permission : permissions) {
                if (fragment.shouldShowRequestPermissionRationale(permission)) {
                    neverAskAgain = false;
                }
            }
            if (neverAskAgain) {
                if (showSettingsUI) {
                    // Open Settings activity for permission configuration;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + fragment.getContext().getPackageName());
                    intent.setData(uri);
                    fragment.startActivity(intent);
                }
                return ;
            }
        }

        // Because the fragment makes the request, the result is delivered to the fragment's
        // onRequestPermissionsResult.
        fragment.requestPermissions(permissions,requestCode);
        // mark permission request in shared preference
        markPermissionsRequested(fragment.getActivity(), permissions);
    }

    /**
     * Verify if the result grant all request permissions
     */
    public boolean verifyPermission(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // An empty array, which the system delivers when the request is cancelled, counts as
            // not granted.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for(int result : grantResults){
            if(result != PackageManager.PERMISSION_GRANTED){
                return false;

            }
        }
        return true;
    }
}
