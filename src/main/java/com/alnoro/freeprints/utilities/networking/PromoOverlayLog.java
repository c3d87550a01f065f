/*
 * Keeps one JSON object of promo overlay log entries and saves it to the "promo_overlay_logging"
 * preference after each change. The constructor reloads the saved object and drops the
 * failed-reason entries and the request count, so those describe only the current launch. The add
 * and set methods write keys and persist. setLoggingInfo sets the field to null if a write fails,
 * and the other add and set methods then do nothing until getLoggingInfo, setLoggingInfo or
 * removeLoggingInfo creates a new object. RemovePromoAfterPayment in PromoCodeCoordinator calls
 * removeLoggingInfo.
 */
package com.alnoro.freeprints.utilities.networking;

import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.AppPreferences;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Class to store promo overlay log info
 */
public class PromoOverlayLog {
	public enum PromoType {
		FIRST_LAUNCH,
		NEW_CUSTOMER,
		RETURN_CUSTOMER
	}

	public enum ShownPlace {
		/**
		 * setLoggingInfo stores the ordinal, which equals each constant's code as declared, so
		 * reordering constants changes the stored values.
		 */
		HOME(0),
		SELECT_PHOTO(1),
		SELECT_SIZE(2),
		EDIT_ADDRESS(3),
		REVIEW_ADDRESS(4),
		SHOPPING_CART(5);

		private ShownPlace(int code) {
			this.code = code;
		}

		private int code = 0;
	}

	/**
	 * Built when the class is first loaded, so the preference read in the constructor happens on
	 * the first call to getInstance().
	 */
	private static PromoOverlayLog instance = new PromoOverlayLog();
	private JSONObject loggingInfo = null;
	private static final int MAX_FAILEDREASON = 20;

	private String installId = null;

	private PromoOverlayLog() {
		// getInstallID sits in the same try, so if it throws, a saved log is discarded and logging
		// starts from an empty object.
		try {
			installId = ServerUrls.getInstallID();
			String strLog = AppPreferences.instance().getString("promo_overlay_logging", null);
			if (strLog != null) {
				loggingInfo = new JSONObject(strLog);
			}
			else {
				loggingInfo = new JSONObject();
			}
		}
		catch (Exception e) {
			loggingInfo = new JSONObject();
		}

		//clean the last failed logging
		try {
			loggingInfo.remove("hasRequestedTimesForCurrentLaunch");
			// Clears keys failedReason_0 to failedReason_19, the range that
			// setRequestedFailedReason writes for non-negative reasons.
			for (int i = 0; i < MAX_FAILEDREASON; i++) {
				loggingInfo.remove("failedReason_"+i);
			}
		}
		catch (Exception e) {
		}
	}

	public static PromoOverlayLog getInstance() {
		return instance;
	}

	/**
	 * @return the log for the key (empty if missing), or null if there is no logging info
	 */
	public String getLog(String key) {
		if (loggingInfo == null) {
			return null;
		}
		try {
			return loggingInfo.optString(key);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return JSONObject of logging info
	 */
	public JSONObject getLoggingInfo() {
		if (loggingInfo == null) {
			loggingInfo = new JSONObject();
		}
		// Only an empty object gets the four controller flags added. The live field is returned,
		// so changes a caller makes to it are saved only by the next method that persists.
		if (loggingInfo.length() <= 0) {
			try {
				loggingInfo.put("isActiveForDisplay", PromoOverlayController.getInstance().isActiveForDisplay());
				loggingInfo.put("hasShownCurrentPromoOverlay", PromoOverlayController.getInstance().hasShownCurrentPromoOverlay());
				loggingInfo.put("hasAppliedCurrentPromoOverlay", PromoOverlayController.getInstance().hasAppliedCurrentPromoOverlay());
				loggingInfo.put("hasAppliedPromoOverlayOnCurrentLaunch", PromoOverlayController.getInstance().hasAppliedPromoOverlayOnCurrentLaunch());
			}
			catch (Exception e) {
			}
		}
		return loggingInfo;
	}

	/**
	 * getLoggingInfo fills an empty object, so calling it first makes this return false.
	 */
	public boolean isEmpty() {
		return (loggingInfo == null || loggingInfo.length() == 0);
	}

	/**
	 * Set the log as a key-value
	 */
	public void addLog(String key, String value) {
		if (loggingInfo == null) {
			return;
		}
		try {
			loggingInfo.put(key, value);
			AppPreferences.instance().putString("promo_overlay_logging", loggingInfo.toString());
		}
		catch (Exception e) {
		}

	}

	public void removeLoggingInfo() {
		loggingInfo = new JSONObject();
		AppPreferences.instance().remove("promo_overlay_logging");
	}

	/**
	 * Records the state of a promo overlay request and saves it
	 */
	public void setLoggingInfo(boolean isShown, long requestId, long shownTimestamp, int expireHours, String promoCode, PromoType type, ShownPlace shownwhere, String adid, JSONObject serverResponse,
			Boolean isActiveForDisplay, Boolean isActiveForApply, Boolean hasShownCurrentPromoOverlay, Boolean hasAppliedCurrentPromoOverlay, Boolean hasAppliedPromoOverlayOnCurrentLaunch) {
		if (loggingInfo == null) {
			loggingInfo = new JSONObject();
		}
		try {
			loggingInfo.put("isShown", isShown);
			loggingInfo.put("requestTimeStamp", requestId);
			loggingInfo.put("shownTimeStamp", shownTimestamp);
			loggingInfo.put("promoCode", promoCode);
			loggingInfo.put("expireHours", expireHours);
			if (type != null) {
				loggingInfo.put("type", type.ordinal());
			}
			if (shownwhere != null) {
				loggingInfo.put("shownPlace", shownwhere.ordinal());
			}
			else {
				loggingInfo.put("shownPlace", -1);
			}
			if (adid != null) {
				loggingInfo.put("ADID", adid);
			}
			if (installId == null) {
				// The random UUID is only the default for a missing "client_uuid" and is not
				// saved; once set, the field keeps the same value for this instance.
				installId = AppPreferences.instance().getString("client_uuid", UUID.randomUUID().toString().toUpperCase(Locale.US));
			}
			loggingInfo.put("installID", installId);
			if (serverResponse != null) {
				loggingInfo.put("serverResponse", serverResponse);
			}
			// Stored in seconds, for example 12345678 ms becomes 12345.
			loggingInfo.put("deviceLocalTime", System.currentTimeMillis() / 1000);
			if (isActiveForDisplay != null) {
				loggingInfo.put("isActiveForDisplay", isActiveForDisplay);
			}
			if (isActiveForApply != null) {
				loggingInfo.put("isActiveForApply", isActiveForApply);
			}
			if (hasShownCurrentPromoOverlay != null) {
				loggingInfo.put("hasShownCurrentPromoOverlay", hasShownCurrentPromoOverlay);
			}
			if (hasAppliedCurrentPromoOverlay != null) {
				loggingInfo.put("hasAppliedCurrentPromoOverlay", hasAppliedCurrentPromoOverlay);
			}
			if (hasAppliedPromoOverlayOnCurrentLaunch != null) {
				loggingInfo.put("hasAppliedPromoOverlayOnCurrentLaunch", hasAppliedPromoOverlayOnCurrentLaunch);
			}
			AppPreferences.instance().putString("promo_overlay_logging", loggingInfo.toString());
		}
		catch (Exception e) {
			// Leaves the log null and unsaved; see the recovery rule above.
			loggingInfo = null;
		}

	}

	public void setRequestedFailedReason(int reason, String info) {
		if (loggingInfo == null) {
			return;
		}
		try {
			// The reason is folded into 20 slots, so reasons 5 and 25 share key failedReason_5 and
			// the later one replaces the earlier; the full reason is kept in the value, for
			// example "25,timeout".
			loggingInfo.put("failedReason_"+(reason % MAX_FAILEDREASON), reason + "," + info);
			AppPreferences.instance().putString("promo_overlay_logging", loggingInfo.toString());
		}
		catch (Exception e) {
		}
	}

	public void setRequestedFlag(int requestedTimes) {
		if (loggingInfo == null) {
			return;
		}
		try {
			loggingInfo.put("hasRequestedTimesForCurrentLaunch", requestedTimes);
			AppPreferences.instance().putString("promo_overlay_logging", loggingInfo.toString());
		}
		catch (Exception e) {
		}
	}

	public void setServerResponse(JSONObject res) {
		if (loggingInfo == null) {
			return;
		}
		try {
			if (res != null) {
				loggingInfo.put("lastServerResponse", res);
			}

			AppPreferences.instance().putString("promo_overlay_logging", loggingInfo.toString());
		}
		catch (Exception e) {
		}
	}

}
