// Stand-in for Login with Amazon (not served by any registry): the SDK's logger.
package com.amazon.identity.auth.map.device.utils;

import android.util.Log;

public final class MAPLog {

    private MAPLog() {
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
