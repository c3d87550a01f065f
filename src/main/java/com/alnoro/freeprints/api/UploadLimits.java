/*
 * Reads and writes two upload counts in AppPreferences, which default to 2 local and 10 server
 * until they are set.
 */
package com.alnoro.freeprints.api;

import com.alnoro.freeprints.tools.AppPreferences;

public class UploadLimits {

	public static int getLocalUploadNumber() {
		return AppPreferences.instance().getInt("LocalUploadNum", 2);
	}

	public static int getServerUploadNumber() {
		return AppPreferences.instance().getInt("ServerUploadNum", 10);
	}

	public static void setLocalUploadNumber(int value) {
		AppPreferences.instance().putInt("LocalUploadNum", value);
	}

	public static void setServerUploadNumber(int value) {
		AppPreferences.instance().putInt("ServerUploadNum", value);
	}

}
