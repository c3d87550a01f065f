/*
 * Static helpers for error reporting. log(message) writes to the error log under the app tag.
 * sendExceptionToGA(String) tags a message with the location of its caller and hands it to
 * TrackerHelper.
 */
package com.alnoro.freeprints.tools;

import com.alnoro.freeprints.helper.TrackerHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ErrorReporter {
	protected static String appTag = "freeprints";
	protected static String logDirectory = "/freeprints";
	protected static String logFileName = "/freeprintslog.txt";
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	public static void log(String message, String tag) {
	}

	public static void log(String message) {
		Logger2.logError(appTag, message);
	}

	public static void error(String message) {
	}

	public static void sendExceptionToGA(String str) {
		// A null message returns at once and reports nothing.
		if (str == null) {
			return;
		}

		String location = "";
		// A fresh Exception captures the current stack. Index 0 is this method and index 1 is its
		// caller, which is the location reported.
		Exception exception = new Exception();
		StackTraceElement[] stackTrace = exception.getStackTrace();
		// With one frame or fewer, location stays the empty string.
		if (stackTrace.length > 1) {
			StackTraceElement stackTraceElement = stackTrace[1];
			String classname = stackTraceElement.getClassName();
			String method = stackTraceElement.getMethodName();
			int line = stackTraceElement.getLineNumber();
			location = classname + "/" + method + ":" + line;
		}
		TrackerHelper.sendExceptionToFirebase("location = " + location + "\t(" + str + ")\t", false);
	}

	public static void sendExceptionToGA(Throwable exception) {
		sendExceptionToGA(exception, null);
	}

	public static void sendExceptionToGA(Throwable exception,
								  String message) {
	}

}
