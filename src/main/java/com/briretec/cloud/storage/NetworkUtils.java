/*
 * Answers connectivity and device questions from a Context. Each network helper asks the
 * ConnectivityManager for the active network and reads one fact from it, and the device helper
 * reads the secure Android id setting. Nothing is kept between calls, so each answer reflects the
 * network at the moment of the call.
 */
package com.briretec.cloud.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Connectivity and device facts the cloud requests send or check.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service lookup yields no manager or when no network is active; every
        // public network helper treats that null as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when a network is connected or connecting. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /** "wifi", "mobile", another type name in lower case, or null without a network. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return null;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Other types use the framework's type name in lower case, or null when the
                // network reports no name.
                return info.getTypeName() == null ? null : info.getTypeName().toLowerCase();
        }
    }

    /** The device's Android id. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
