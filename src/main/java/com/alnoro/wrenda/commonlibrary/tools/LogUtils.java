/*
 * Static logging entry points whose debug and error bodies are empty, so every message passed in
 * is dropped; e forwards to error.
 */
package com.alnoro.wrenda.commonlibrary.tools;

/**
 * Used for Log management, debugging, verbose help....
 */
public class LogUtils {

    public static boolean verboseEnabled;

    public static boolean debugEnabled;

    private static String tagPrefix = "";

    public static void debug(String titlePrefix, String msg) {
    }

    public static void error(String titlePrefix, String msg) {
    }

    public static void e(String titlePrefix, String msg) {
        // Delegating here means e always behaves exactly like error, including any output error
        // gains.
        error(titlePrefix, msg);
    }

}
