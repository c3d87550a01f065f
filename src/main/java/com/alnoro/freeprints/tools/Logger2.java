/*
 * Static logging helpers with two independent outputs. The d, e, i, v and w methods write console
 * output only when PurpleRainApp.isDebug() is true. With useStdout set, they print to System.out
 * with a "TYPE=x, tag, message" prefix; otherwise they go to android.util.Log. The logX methods
 * simply forward to them. Separately, appendScreenLog builds an in-memory text log that
 * getScreenLog returns and clearScreenLog empties, and a single registered observer is notified
 * after each change.
 */
package com.alnoro.freeprints.tools;

import android.text.format.DateFormat;
import android.util.Log;

import com.alnoro.freeprints.PurpleRainApp;

import java.util.Date;

/**
 * Simple logger class to log messages to output stream
 *
 */
public class Logger2 {

    /**
     * The interface of Screen Log Observer
     */
    public interface ScreenLogObserver {
        /**
         * Called after every append or clear, so an on-screen view can reread getScreenLog().
         */
        public abstract void onLogChanged();
    }

    /**
     * Chooses the console path for d, e, i, v and w; the three-argument e ignores it.
     */
    public static boolean useStdout = true;

    public static boolean verbose = false;

    private static String screenLog = "";
    /**
     * Only one observer is held; null means nobody is notified.
     */
    private static ScreenLogObserver screenLogObserver = null;

    /**
     * Add a Screen Log Observer
     *
     * @param observer
     */
    public static void addScreenLogObserver(ScreenLogObserver observer) {
        // Replaces any earlier observer rather than adding to a list; passing null stops
        // notifications.
        screenLogObserver = observer;
    }

    /**
     * Clear Screen Log
     */
    public static void clearScreenLog() {
        screenLog = "";
        // Exceptions thrown by the observer are swallowed, so clearing the log never propagates a
        // failure to the caller.
        try {
            if (screenLogObserver != null)
                screenLogObserver.onLogChanged();
        } catch (Exception e) {
        }
    }

    public static void d(String tag, String str) {
        // Console output is dropped entirely unless the app reports debug mode. The screen log
        // written by appendScreenLog() is not gated this way.
        if (PurpleRainApp.isDebug()) {
            if (useStdout)
                System.out.println(String.format("TYPE=d, %s, %s", tag, str));
            else
                Log.d(tag, str);
        }
    }

    public static void e(String tag, String str) {
        if (PurpleRainApp.isDebug()) {
            if (useStdout)
                System.out.println(String.format("TYPE=e, %s, %s", tag, str));
            else
                Log.e(tag, str);
        }
    }

    public static void e(String tag, String str, Throwable th) {
        if (PurpleRainApp.isDebug()) {
            // Always uses Log.e, even when useStdout is set, so the throwable is handed to Android
            // logging instead of System.out.
            Log.e(tag, str, th);
        }
    }

    public static void logDebug(String tag, String str) {
        d(tag, str);
    }

    public static void logError(String tag, String str) {
        e(tag, str);
    }

    public static void logErrorWithThrowable(String tag, String str, Throwable th) {
        e(tag, str, th);
    }

    public static void logInfo(String tag, String str) {
        i(tag, str);
    }

    public static void logVerbose(String tag, String str) {
        v(tag, str);
    }

    public static CharSequence getScreenLog() {
        return screenLog;
    }

    public static void i(String tag, String str) {
        if (PurpleRainApp.isDebug()) {
            if (useStdout)
                System.out.println(String.format("TYPE=i, %s, %s", tag, str));
            else
                Log.i(tag, str);
        }
    }

    /**
     * Append to Screen Log
     *
     * @param tag
     * @param str
     */
    public static void appendScreenLog(String tag, String str) {
        try {
            Date now = new Date();
            // Each entry is one line of time, tag, colon, tab and message, e.g. tag "Net" with
            // "done" at 14:05:09 gives "14:05:09 Net:\tdone\n"; the string keeps growing until
            // clearScreenLog is called, and observer exceptions are swallowed as in
            // clearScreenLog.
            screenLog += DateFormat.format("HH:mm:ss", now) + " " + tag
                    + ":\t" + str + "\n";
            if (screenLogObserver != null)
                screenLogObserver.onLogChanged();
        } catch (Exception e) {
        }
    }

    public static void v(String tag, String str) {
        if (PurpleRainApp.isDebug()) {
            if (useStdout)
                System.out.println(String.format("TYPE=v, %s, %s", tag, str));
            else
                Log.v(tag, str);
        }
    }

    public static void w(String tag, String str) {
        if (PurpleRainApp.isDebug()) {
            if (useStdout)
                System.out.println(String.format("TYPE=w, %s, %s", tag, str));
            else
                Log.w(tag, str);
        }
    }
}
