package com.briretec.cloud.storage;

import android.util.Log;

/**
 This class provides methods to log information messages to the console.
 Useful for logging error and debugging messages.
 */
public class AppLogger {

    /**
     * Info messages print only when this is 1; errors always print.
     */
    private static int logLevel;

    public static void logInfo(String tag, String infomsg) {
        if (logLevel == 1) {
            Log.i(tag, infomsg);
        }
    }

    public static void logError(String tag, String infomsg) {
        Log.e(tag, infomsg);
    }
}
