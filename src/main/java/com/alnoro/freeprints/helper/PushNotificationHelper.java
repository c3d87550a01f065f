/*
 * Keeps the device's push token registered with the backend through PushRegistration.
 * StartRegistryGCM fetches a Firebase token on a background thread and registers it only when it
 * differs from the saved one, and it registers an empty string when no token is obtained.
 * StartRegistryPNSForAmazon uses AdmHelper when that reports availability and otherwise falls back
 * to StartRegistryGCM. The upload methods resend the saved token together with the AdmHelper
 * availability flag.
 */
package com.alnoro.freeprints.helper;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.adm.AdmHelper;
import com.alnoro.freeprints.push.PushRegistration;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;

import java.io.IOException;

public class PushNotificationHelper {

    public static void StartRegistryGCM(final Context context) {
        try {
            // Token fetching is handed to postInBackground because getToken does blocking network
            // I/O.
            PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
                @Override
                public void run() {
                    String token = null;
                    try {
                        token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Logger2.logInfo("FCM", "token = " + token + ")");

                    // An IOException leaves token null, and a null token is registered as an empty
                    // string.
                    if (TextUtils.isEmpty(token)) {
                        PushRegistration.AsyncRegister(context, "", null, false);
                    } else {
                        String savedToken = PushRegistration.getRegisterID();
                        if (!TextUtils.equals(savedToken, token))
                            PushRegistration.AsyncRegister(context, token, null, false);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.error(ex.toString());
        }
    }

    public static void StartRegistryPNSForAmazon(Context context) {
        if (AdmHelper.isADMAvailalbe(context)) {
            AdmHelper.register(context);
            return;
        }
        StartRegistryGCM(context);
    }

    /**
     * Registers a token supplied by the caller, and skips the call when it equals the saved one.
     */
    public static void startRegistryFCM(Context context, String token) {
        String savedToken = PushRegistration.getRegisterID();
        if (TextUtils.equals(savedToken, token))
            return;
        PushRegistration.AsyncRegister(context, token, null, false);
    }

    /**
     * Does nothing without a saved token, and otherwise re-registers that token and passes
     * tempInstallId along.
     */
    public static void uploadPushTokenAndRemoveTempInstallId(Context context, String tempInstallId) {
        String token = PushRegistration.getRegisterID();
        if (token == null || token.isEmpty()) {
            // no push id, no need to upload push id
            return;
        }
        boolean admAvailable = AdmHelper.isADMAvailalbe(context);
        PushRegistration.AsyncRegister(context, token, tempInstallId, admAvailable);
    }

    public static void uploadPushTokenDirectly(Context context) {
        String token = PushRegistration.getRegisterID();
        if (token == null || token.isEmpty()) {
            // no push id, no need to upload push id
            return;
        }
        boolean admAvailable = AdmHelper.isADMAvailalbe(context);
        PushRegistration.AsyncRegister(context, token, null, admAvailable);
    }

}
