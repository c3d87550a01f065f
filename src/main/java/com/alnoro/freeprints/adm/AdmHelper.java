package com.alnoro.freeprints.adm;

import android.content.Context;

/**
 * Stand-in for the Amazon Device Messaging registration: ADM is never available here, so push
 * registration goes through FCM.
 */
public class AdmHelper {

    public static boolean isADMAvailalbe(Context context) {
        return false;
    }

    public static void register(Context context) {
    }
}
