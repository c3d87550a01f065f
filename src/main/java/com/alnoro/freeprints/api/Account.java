/*
 * Keeps the signed-in user's account as one static JSON object, stores it as text under "json" in
 * the "AccountInfo" preferences, and lets the rest of the app read fields from it, with fallback
 * values when the field or the whole account is absent. The login, account-creation and invite
 * calls go through FreePrintsAPI callbacks. On success they replace the JSON, store it, usually
 * rebuild the address book, and copy the session key into the "pref_autologin" preferences; on
 * failure they record a failure message. hasLogin and a few getters reload the stored JSON when
 * memory holds none. update refreshes the account from the server and sends a local
 * "refresh_remain_count" broadcast. The logout paths run clearSession, which tells the server,
 * then erases the stored and cached user data.
 */
package com.alnoro.freeprints.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.SharedPrefsWrapper;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.account.GoogleLogin;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Connect with server and store account information
public class Account {
	/**
	 * Read once when the class loads and never reassigned here; several methods return early when
	 * it is null, so nothing is then saved or loaded for the rest of the process.
	 */
	private static Context appContext = PurpleRainApp.getLastInstance();
	/**
	 * Mode for the "pref_autologin" file, which mirrors the session key, install id and country
	 * for auto-login.
	 */
	private final static int autoLoginPrefMode = Context.MODE_PRIVATE;
	private final static int legacyPrefMode = Context.MODE_PRIVATE;

	/**
	 * Set to true by update(); only broadcastResultOfUpdateAccountInfo sets it back to false.
	 */
	public static boolean isUpdating = false;
	/**
	 * The in-memory account; null means no account has been loaded. Most getters return their
	 * fallback value while it is null.
	 */
	private static JSONObject accountJson;
	private static String resultKey = "result";
	private static String messageKey = "message";
	private static String timeStampKey = "timeStamp";

	public static String freeMugKey = "has_free_mug";

	/**
	 * Key of a nested object with the default shipping fields (name, address lines, city, zip,
	 * phone, reference id) that the getters below read.
	 */
	public static String defaultValuesKey = "defaultValues";
	public static String emailKey = "email";
	public static String freeNumKey = "freeNum";
	public static String totalFreeNumKey = "totalFreeNum";
	public static String bonusFreeNumKey = "bonusFreeNum";
	public static String defaultNameKey = "defaultName";
	public static String defaultLastNameKey = "defaultLastName";
	public static String defaultAddress1Key = "defaultAddress1";
	public static String defaultAddress2Key = "defaultAddress2";
	public static String defaultCityKey = "defaultCity";
	public static String defaultCountyKey = "defaultCounty";
	public static String defaultStateKey = "defaultState";
	public static String defaultZipKey = "defaultZip";
	public static String defaultPhoneKey = "defaultPhone";
	public static String defaultReferIdKey = "defaultReferId";
	public static String lastOrderNoKey = "last_order_no";
	/**
	 * Built lazily from the account email by loadAddressBook; set back to null on logout.
	 */
	private static AddressBook addressBook;
	/**
	 * Filled from "ref_invite_code" by updateAccountInfo and set to an empty string by
	 * clearSession; it is not stored on disk.
	 */
	private static String refInviteCode = new String();
	/**
	 * Taken from "remain_reprint_count" (0 when absent) on each successful updateAccountInfo and
	 * lowered locally between updates; kept only in memory.
	 */
	private static int remainReprintCount;
	/**
	 * Memory-only flag that the setter and getter below share; it is not part of the account JSON.
	 */
	private static boolean elvChargeback;
	
	private static JSONObject failLoginJson;
	private static String failReason;

	/**
	 * The caller must pass a non-null json, because optString is called on it. Unlike tryLogin's
	 * failure path, this keeps accountJson as it is.
	 */
	private static void recordLoginFailure(JSONObject json) {
		failLoginJson = json;
		failReason = json.optString(messageKey);
	}
	static void initAddressBook() {
		loadAddressBook();
	}
	
	/**
	 * Clears isUpdating before sending, so listeners that get the broadcast see the update as
	 * finished.
	 */
	public static void broadcastResultOfUpdateAccountInfo(boolean isGetAccountInfoSuccessfully){
		isUpdating = false;
		Intent intent = new Intent(); 
		intent.setAction("refresh_remain_count");
		intent.putExtra("isGetAccountInfoSuccessfully", isGetAccountInfoSuccessfully);
		android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
	
	/**
	 * Has no lower bound, so the count can go below zero until the next updateAccountInfo
	 * overwrites it from the server value.
	 */
	public static void decreaseRemainReprintCount(){
		remainReprintCount--;
	}
	
	/**
	 * Blanks the cached shipping and payment form values. The int fields are set to -1 and not
	 * removed, so readers find -1 and not their own default.
	 */
	public static void clearLocalInstanceInfo(){
		//shipping_step
		AppPreferences.instance().putString("shippingaddress_first_name", "");
		AppPreferences.instance().putString("shippingaddress_last_name", "");
		AppPreferences.instance().putString("shippingaddress_address_line1","");
		AppPreferences.instance().putString("shippingaddress_address_via","");
		AppPreferences.instance().putString("shippingaddress_address_numerocivico","");
		AppPreferences.instance().putString("shippingaddress_address_line2","");
		AppPreferences.instance().putString("shippingaddress_city","");
		AppPreferences.instance().putString("shippingaddress_county","");
		AppPreferences.instance().putString("shippingaddress_state","");
		AppPreferences.instance().putInt("shippingaddress_reference", -1);
		AppPreferences.instance().putString("shippingaddress_zipcode","");
		AppPreferences.instance().putString("shippingaddress_phone","");
		
		
		
		//payment_step
		AppPreferences.instance().putInt("payment_remeber_pay_method", -1);
		AppPreferences.instance().putString("payment_credit_number", "");
		AppPreferences.instance().putString("payment_credit_expiration_date", "");
		
		AppPreferences.instance().putString("referralOther", ""); 
	}
	
	// logout from Server
	private static void clearSession() {
		UpsellManager.getInstance().leaveUpsellMode();
		sendLogoutToServer();
		accountJson = null;
		refInviteCode = "";
		saveAccountInfo(null);
		clearLocalInstanceInfo();
		SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginPrefMode);
		SharedPreferences.Editor editor = pref.edit();

		editor.remove("autologin_sessionkey");
		editor.remove("client_id");
		editor.remove("country");
		editor.commit();

		//清除google账号登录
		if(!GoogleAPIProvider.getSignStatus()){
			GoogleLogin.logoutByUser(FBYActivity.getLastPossibleActivity());
		}

		// A failure in the Google service logout is only printed, so the address-book and cart
		// cleanup after it still runs.
		try {
			//清除google服务
			PurpleRainApp.getLastInstance().googleServiceLogout();
		}catch (Exception e){
			ThrowableExtension.printStackTrace(e);
		}

		try {
			if (addressBook != null) {
				addressBook.clear();
			}
			addressBook = null;
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		//移除选择的matte类型
		AppPreferences.instance().remove("select_matte_finish");

		Cart.getInstance().clearPhotoBoxCheckState();
		Cart.getInstance().clearMarketCollectScreen();
		CardCacheManager.clearCardItems();
		CardCacheManager.getInstance().clearLastClicked();
		// The notice flag is reset only when getString finds a value for the key; otherwise the
		// key stays absent.
		if (AppPreferences.instance().getString("holidaycard_notice", null) != null){
			AppPreferences.instance().putBoolean("holidaycard_notice", false);
		}
		RewardsManager.getInstance().clearRewards();
		AppPreferences.instance().remove("Sign_page_show_password");
	}

	/**
	 * Uses the current email, which is null when no account is loaded. Any exception is swallowed,
	 * so addressBook can still be null afterwards, and getAddressBook callers must allow for that.
	 */
	private static void loadAddressBook() {
		try {
			if (addressBook == null) {
				addressBook = new AddressBook(getEmail());
			} else {
				addressBook.clear();
				addressBook.loadByEmail(getEmail());
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * isNull is true for a missing key as well as for a JSON null, so both give null without
	 * reporting an error.
	 */
	public static String getAccountFirstName() {
		String rs = null;
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull("first_name")) {
					rs = accountJson.getString("first_name");
				}
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		return rs;
	}

	public static String getAccountLastName() {
		String rs = null;
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull("last_name")) {
					rs = accountJson.getString("last_name");
				}
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		return rs;
	}

	/**
	 * The phone is read from the nested defaultValues object. If the phone key is missing there,
	 * getString throws; the error is reported and null is returned.
	 */
	public static String getAccountPhoneNumber() {
		String rs = null;
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull(defaultValuesKey)) {
					rs = accountJson.getJSONObject(defaultValuesKey).getString(
							defaultPhoneKey);
				}
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		return rs;
	}

	// Return the address book
	public static AddressBook getAddressBook() {
		if (addressBook == null) {
			loadAddressBook();
		}
		return addressBook;
	}

	public static String getAvatar() {
		String avatar = null;
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull("customer_avatar")) {
					avatar = accountJson.getString("customer_avatar");
				}
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return avatar;
	}

	/**
	 * There is no isNull check, so a missing "cc_num" throws, is printed, and null is returned.
	 */
	public static String getCCNumber() {
		String ccNumber = null;
		if (accountJson == null) {
			
		} else {
			try {
				ccNumber = accountJson.getString("cc_num");
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return ccNumber;
	}
	
	public static String getDateCreated() {
		String rs = null;
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull("date_created")) {
					rs = accountJson.getString("date_created");
				}
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		return rs;
	}
	
	/**
	 * Returns null when there is no account (the resulting exception is swallowed) or no "elv"
	 * key; otherwise it maps each key of "elv" to its string value. For an empty "elv" object,
	 * names() gives null, and the map created before the loop comes back empty.
	 */
	public static HashMap<String, String> getELVInforamtions() {
		HashMap<String, String> elvInfo = null;
		try {
			if (accountJson.has("elv")) {
				JSONObject elv = accountJson.getJSONObject("elv");
				elvInfo = new HashMap<String, String>();
				JSONArray names = elv.names();
				for (int i = 0; i < names.length(); i++) {
					String name = (String) names.get(i);
					String value = elv.getString(name);
					elvInfo.put(name, value);
				}
			}
		} catch (Exception e) {
			
		}
		
		return elvInfo;
	}

	/**
	 * Gives 0 when there is no account or when "share_earn_num" is missing or not an int.
	 */
	public static int getEarnedFreedCount() {
		int shareEarnedNum = 0;
		if (accountJson == null) {
			
		} else {
			try {
				shareEarnedNum = accountJson.getInt("share_earn_num");
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return shareEarnedNum;
	}

	public static String getEmail() {
		String email = null;
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull(Account.emailKey)) {
					email = accountJson.getString(Account.emailKey);
				}
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return email;
	}
	
	/**
	 * Maps the verification text to a code: "email_verify_needed" gives 1, "email_verify_sent"
	 * gives 2, and any other text, an empty value or a missing account gives 0. For example,
	 * "verified" gives 0.
	 */
	public static int getEmailStatus() {
		int status = 0;
		if (accountJson != null && !accountJson.isNull("email_verify_status")) {
			String statusText = accountJson.optString("email_verify_status");
			if (!TextUtils.isEmpty(statusText)) {
				if ("email_verify_needed".equals(statusText)) {
					status = 1;
				} else if ("email_verify_sent".equals(statusText)) {
					status = 2;
				}
			}
		}
		return status;
	}

	public static JSONObject getFailLoginJson() {
		return failLoginJson;
	}

	public static String getFailReason() {
		return failReason;
	}

	/**
	 * Starts from the size controller's default and replaces it with the account's "freeNum" when
	 * that reads as an int. updateFreeCount changes this value in memory only.
	 */
	public static int getFreeCount() {
		int freeNum = SizeTypeController.sharedController().getDefaultFreeNum();
		if (accountJson == null) {
			
		} else {
			try {
				freeNum = accountJson.getInt(freeNumKey);
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return freeNum;
	}

	public static int getFreePhotoPrintedCount() {
		int freePhotoPrinted = 0;
		if (accountJson == null) {
			
		} else {
			try {
				freePhotoPrinted = accountJson.getInt("free_photo_printed");
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return freePhotoPrinted;
	}

	public static String getInviteCode() {
		String myInviteCode = null;
		if (accountJson == null) {
			
		} else {
			try {
				myInviteCode = accountJson.getString("invite_code");
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return myInviteCode;
	}
	
	public static boolean getIsELVChargeback() {
		return elvChargeback;
	}
	
	public static String getLastOrderNo() {
		String rs = null;
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull(lastOrderNoKey)) {
					rs = accountJson.getString(lastOrderNoKey);
				}
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return rs;
	}
	
	/**
	 * Returns an empty string, not null, when there is no account or no agreement id.
	 */
	public static String getRechargeAgreementId() {
		String rechargeAgreementId = "";
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull("recharge_agreement_id")) {
					rechargeAgreementId = accountJson.getString("recharge_agreement_id");
				}
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		
		return rechargeAgreementId;
	}

	public static String getRefInviteCode() {
		return refInviteCode;
	}

	public static int getRemainReprintCount() {
		return remainReprintCount;
	}
	// User agree to save the current payment information
		public static boolean getRememberForUser() {
			boolean foundCookie = false;
			if (accountJson == null) {
				
			} else {
				try {
					String rechargeAgreementId = accountJson.getString("recharge_agreement_id");
					String ccNumber = accountJson.getString("cc_num");
					
					if (!rechargeAgreementId.isEmpty() && !ccNumber.isEmpty()) {
						// have saved Payment
						foundCookie = true;
					}
				} catch (Exception e) {
					ErrorReporter.sendExceptionToGA(e);
				}
			}
			return foundCookie;
		}

	/**
	 * The switch saved payment information setting
	 */
	public static boolean getRememberSwitchValue() {
		// Reads "remembered_for_user" through AndroidUtils.optBoolean with false as the default;
		// it is false with no account.
		if (accountJson != null) {
			return AndroidUtils.optBoolean(accountJson, "remembered_for_user", false);
		}
		return false;
	}
	
	/**
	 * Reads memory only and never loads from storage, so it returns null until hasLogin or a login
	 * has filled accountJson.
	 */
	public static String getSessionKey() {
		String sKey = null;
		try {
			if (accountJson != null && accountJson.has("sessionKey")) {
				sKey = accountJson.getString("sessionKey");
			}
		} catch (Exception e) {

		}
		return sKey;
	}

	/**
	 * Returns an empty string when there is no account or no defaultValues. A missing reference id
	 * inside defaultValues throws and is reported, and the empty string is still returned.
	 */
	public static String getShippingAccountRef() {
		String defaultReferId = "";
		if (accountJson == null) {
			
		} else {
			try {
				if (!accountJson.isNull(defaultValuesKey)) {
					defaultReferId = accountJson.getJSONObject(defaultValuesKey)
							.getString(defaultReferIdKey);
				}
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		return defaultReferId;
	}

	// fetch address list
	private static void fetchAddressList() {
		try {
			if (addressBook != null) {
				addressBook.getAllAddresses();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * whether there are shipping address
	 */
	public static boolean hasAddress() {
		boolean result = false;
		try {
			result = Account.getAddressBook().hasAddress();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}
	
	public static boolean hasFreeMug(){
		// Defaults to true when an account exists but has no "has_free_mug" key, and to false with
		// no account. isFreeMugFlagExisted tells these two cases apart.
		return accountJson != null ? AndroidUtils.optBoolean(accountJson, freeMugKey, true):false;
	}

	// Check if is already log in.
	public static boolean hasLogin() {
		// The stored account is loaded only while memory holds none. On a successful load, the
		// session key, install id and country are copied into "pref_autologin". Once loaded, later
		// calls return true without rewriting those preferences. If nothing loads, it returns
		// false and tries again on the next call.
		if (accountJson == null) {
			accountJson = loadAccountInfo();
			loadAddressBook();
			if(!TextUtils.isEmpty(getSessionKey())) {
				//copy the session key to the shared preference
				SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginPrefMode);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("autologin_sessionkey", getSessionKey());
				editor.putString("client_id", ServerUrls.getInstallID());
				editor.putString("country", PurpleRainApp.getLastInstance().getString(R.string.app_country));				
				editor.commit();				
			}
		}
		return accountJson != null;
	}

	// drop the default values when they are the stored Google wallet address
	public static void ignoreGoogleWalletAddress() {
		// Removes defaultValues from the in-memory account, without storing the change, when the
		// saved wallet address matches it. If the saved text is not a JSON object, the constructor
		// throws, the empty catch swallows it, and nothing is removed.
		if (appContext == null) {
			return;
		}

		try {
			SharedPrefsWrapper sp = new SharedPrefsWrapper("AccountInfo");
			String gwaddrStr = sp.getString("gwaddr", "");
			JSONObject gwaddr = new JSONObject(gwaddrStr);
			if (gwaddr == null) {
				return;
			}
			JSONObject defaultValues = null;
			if (accountJson == null) {
				return;
			}
			defaultValues = accountJson.getJSONObject(Account.defaultValuesKey);
			if (defaultValues == null) {
				return;
			}
			// A field that is missing from defaultValues does not stop the removal. A field that
			// is present but missing from gwaddr makes getString throw, and the removal is
			// skipped.
			if (!defaultValues.isNull(Account.defaultAddress1Key)
					&& !defaultValues.isNull(Account.defaultAddress1Key)) {
				if (!defaultValues.getString(Account.defaultAddress1Key)
						.equals(gwaddr.getString(Account.defaultAddress1Key))) {
					return;
				}
			}
			if (!defaultValues.isNull(Account.defaultAddress2Key)
					&& !defaultValues.isNull(Account.defaultAddress2Key)) {
				if (!defaultValues.getString(Account.defaultAddress2Key)
						.equals(gwaddr.getString(Account.defaultAddress2Key))) {
					return;
				}
			}
			if (!defaultValues.isNull(Account.defaultZipKey)
					&& !defaultValues.isNull(Account.defaultZipKey)) {
				if (!defaultValues.getString(Account.defaultZipKey)
						.equals(gwaddr.getString(Account.defaultZipKey))) {
					return;
				}
			}
			accountJson.remove(Account.defaultValuesKey);
		} catch (Exception e) {
		}
	}

	//邀请和拿到优惠券
	public static void inviteAndEarnWithEmail(String email,String source, final AccountCallback callback){
		// Calls FreePrintsAPI.inviteAndEarn and works through its callback.
		FreePrintsAPI.getsInstance().inviteAndEarn(email,source, new FreePrintsAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				//if the right session key empty, used origin session key.
				try {
					// If the response has no session key, the current one is put into it, so the
					// replaced account keeps its session.
					String sessionKey = json != null ? json.optString("sessionKey") : null;
					if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
						json.put("sessionKey", getSessionKey());
					}

					// Replaces and stores the account, but unlike the login paths it does not
					// rebuild the address book or touch the autologin preferences.
					accountJson = json;
					saveAccountInfo(json);
					if(callback != null){
						callback.onSuccess(json);
					}
				} catch (final JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}

			@Override
			public void onFailed(JSONObject json) {
				recordLoginFailure(json);
				if (callback != null) {
					callback.onFailed(json);
				}

			}
		});
	}

	//邀请和拿到优惠券
	public static void inviteAndEarnWithEmailSync(String email,String source) {
		// Waits for the response. Only a response whose result flag is true replaces the account;
		// any other outcome leaves state unchanged and records no failure.
		JSONObject json = FreePrintsAPI.getsInstance().inviteAndEarnSync(email, source);
		if(json != null && json.optBoolean(HttpHelper.kResponseResult)) {
			try {
				String sessionKey = json.optString("sessionKey");
				if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
					json.put("sessionKey", getSessionKey());
				}

				accountJson = json;
				saveAccountInfo(json);
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}
	public static boolean isDuplicateFreeFeature() {
		return false;
	}

	public static boolean isFreeMugFlagExisted(){
		return accountJson != null && accountJson.has(freeMugKey);
	}

	public static boolean isMyDealsFromDrawerEnabled(){
		return accountJson != null ? AndroidUtils.optBoolean(accountJson, "mydeals_drawer_enable", false):false;
	}


	//tag new to pb
	public static boolean isNewToPB() {
		int isNewToPB = 0;
		if (accountJson==null) {
			accountJson = loadAccountInfo();
		}
		if (null != accountJson && !accountJson.isNull("is_customer_pb")) {
			try {
				isNewToPB = accountJson.getInt("is_customer_pb");
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		if (isNewToPB == 0) {
			return true;
		}
		return false;
	}
	
	// 用户是否接受了隐私权协议
	public static boolean isPolicyAccepted() {
		// Loads the stored account first if memory is empty, so it can answer before any login in
		// this process.
		if (accountJson == null) {
			accountJson = loadAccountInfo();
		}
		return accountJson != null ? AndroidUtils.optBoolean(accountJson, "policy_accepted", false):false;
	} 
	
	/**
	 * True (baseline) with no account, no "ab_test" object, or no entry for the id, because the
	 * fallback is "A". For example, {"ab_test":{"p1":"B"}} makes "p1" false and "p2" true.
	 */
	public static boolean isPopUpVariationBaseline(String popUpId) {
		if (accountJson != null) {
			JSONObject abtest = accountJson.optJSONObject("ab_test");
			if (abtest != null) {
				return abtest.optString(popUpId, "A").equals("A");
			}
		}
		return true;
	}

	public static boolean isReturningUser() {
		// A returning user is one whose account has a non-empty "last_order_no".
		String lastOrderNo = getLastOrderNo();
		if (TextUtils.isEmpty(lastOrderNo)) {
			return false;
		}
		return true;
	}
	
	public static boolean isValidPassword(String password) {
		return true;
	}

	public static boolean isVariationBaseline(String productId) {
		if (accountJson != null) {
			JSONObject abtest = accountJson.optJSONObject("ab_test");
			if (abtest != null) {
				return abtest.optString(productId, "A").equals("A");
			}
		}
		return true;
	}

	// Load Account Info from Shared Preference
	public static JSONObject loadAccountInfo() {
		// Returns a new object on each call and does not set accountJson. It returns null when
		// there is no context or when the stored text does not parse as a JSON object.
		if (appContext == null) {
			return null;
		}
		SharedPrefsWrapper sp = new SharedPrefsWrapper("AccountInfo");
		JSONObject json;
		try {
			json = new JSONObject(sp.getString("json", ""));
		} catch (Exception e) {
			return null;
		}
		return json;
	}

	/**
	 * Logout from system because of the session expired.
	 */
	public static void logoutBySessionExpired() {
		// The session key is saved under "expired_sessionkey" before clearSession erases it from
		// the account.
		if(!TextUtils.isEmpty(getSessionKey()) ) {
			AppPreferences.instance().putString("expired_sessionkey", getSessionKey());
		}
		
		// Records the cart change with the session-expired reason before the session is cleared.
		CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_SESSIONEXPIRED);
		
		clearSession();
	}

	public static void logoutByUser() {
		// Same sequence as logoutBySessionExpired, except that the cart change carries the
		// user-logout reason.
		if(!TextUtils.isEmpty(getSessionKey()) ) {
			AppPreferences.instance().putString("expired_sessionkey", getSessionKey());
		}
		
		CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_LOGOUT);
		clearSession();
	}

	// Store the Google wallet address temporarily
	public static void rememberGoogleWalletAddress(JSONObject gwaddr) {
		if (appContext == null) {
			return;
		}

		SharedPrefsWrapper sp = new SharedPrefsWrapper("AccountInfo");
		// Passing null deletes the saved wallet address, which ignoreGoogleWalletAddress then has
		// nothing to compare against.
		if (gwaddr == null)
			sp.remove("gwaddr");
		else
			sp.putString("gwaddr", gwaddr.toString());
	}

	// Save Account Account Info to Shared Preference
	public static void saveAccountInfo(JSONObject json) {
		// Nothing is written when there is no context.
		if (appContext == null) {
			return;
		}
		SharedPrefsWrapper sp = new SharedPrefsWrapper("AccountInfo");
		if (json == null){
			sp.remove("json");	
		}else{
			sp.putString("json", json.toString());
			//archive the deeplink when there is no free mug
			if (!hasFreeMug()) {
				MugItemCache.getInstance().archiveDeeplink();
			}
		}
		//clear cached sign page input
		AppPreferences.instance().remove("Sign_page_name");
		// The clean-up below and the deals request run on every call, including the null call from
		// clearSession.
		AppPreferences.instance().remove("Sign_page_password");
		//clear the last payment step to shipping page.
		AppPreferences.instance().remove("pament_upgrade_shipping");
		//fetch my deals list every time the account info is saved
		UpsellManager.getInstance().requestMyDealsList(null);
	}

	public static void sendLogoutToServer() {
		// Does nothing without a session key. The request is asynchronous, so clearSession goes on
		// before the server answers.
		if (TextUtils.isEmpty(getSessionKey()))
			return;
		try {
			FreePrintsAPI.getsInstance().logout(new FreePrintsAPI.APICallBack() {
				@Override
				public void onSuccess(JSONObject json) {
					Logger2.d("Logout", json.toString());
				}

				@Override
				public void onFailed(JSONObject json) {
					// A failed logout is only shown to the user as a toast and logged; local state
					// has been cleared either way.
					CustomToast.makeText(appContext, json.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
					Logger2.d("Logout", json.toString());
				}
			});
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			ErrorReporter.error(e.toString());
		}
	}
	public static void setIsELVChargeback(boolean chargeback) {
		elvChargeback = chargeback; 
	}
	
	public static void setPreSelectedAddress() {
		try {
			// If getAddressBook returns null, the NullPointerException is reported, and the cart's
			// shipping address is left unchanged.
			Address preSelectedAddress = getAddressBook().getSelected();
			Cart.getInstance().putShippingAddress(preSelectedAddress);
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}
	
	/**
	 * True only when "holiday_card_enable" is exactly 1. A missing value, null or unreadable value
	 * gives false, and the stored account is loaded first if memory is empty.
	 */
	public static boolean shouldShowHolidayCard() {
		int holidayCardEnable = 0;
		if (accountJson==null) {
			accountJson = loadAccountInfo();
		}
		if (null != accountJson && !accountJson.isNull("holiday_card_enable")) {
			try {
			    holidayCardEnable = accountJson.getInt("holiday_card_enable");
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
		}
		if (holidayCardEnable == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Trades the saved email and session key for a fresh session through generateSessionKey.
	 * Unlike tryLogin, success does not rewrite "pref_autologin".
	 */
	public static void tryAutoLogin(String email,
			String sessionKey, final AccountCallback callback) {
		FreePrintsAPI.getsInstance().generateSessionKey(email, sessionKey,
				new FreePrintsAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				// The account is assigned and stored before the book is rebuilt, because
				// initAddressBook reads the email from accountJson.
				accountJson = json;
				failReason = null;
				saveAccountInfo(json);
				initAddressBook();
				getAddressBook().loadByJSONArray(accountJson.optJSONArray("addresses"));
				getAddressBook().save();
				if (callback != null) {
					callback.onSuccess(json);
				}
				// Any account with a previous order sets the cart's initial photo count to -1.
				if (!TextUtils.isEmpty(getLastOrderNo())) {
					Cart.getInstance().setInitialSelectPhotoCount(-1);
				}
				AorBTestHelper.setUserAttributes();
			}

			@Override
			public void onFailed(JSONObject json) {
				// Failure clears only the in-memory account; the stored JSON is left in place.
				accountJson = null;
				failReason = json.optString(messageKey);
				if (callback != null) {
					callback.onFailed(json);
				}
			}
		});
	}

	/**
	 * On success the remembered pay method is reset to -1 and the book is created for the new
	 * email. Addresses from the response are not loaded. The autologin preferences are written
	 * before the callback runs.
	 */
	public static void tryCreateAccount(String email, String password,
			String firstName, String lastName, String newsLetter, String customerAvatar, final AccountCallback callback) {
		FreePrintsAPI.getsInstance().accountCreate(firstName, lastName, email,
				password, newsLetter, customerAvatar, new FreePrintsAPI.APICallBack() {

					@Override
					public void onSuccess(JSONObject json) {
						accountJson = json;
						AppPreferences.instance().putInt("payment_remeber_pay_method", -1);
						initAddressBook();
						saveAccountInfo(json);
						if (!TextUtils.isEmpty(getLastOrderNo())) {
							Cart.getInstance().setInitialSelectPhotoCount(-1);
						}
						AorBTestHelper.setUserAttributes();
						
						//sync autologin info .
						SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginPrefMode);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("autologin_sessionkey", getSessionKey());
						editor.putString("client_id", ServerUrls.getInstallID());
						editor.putString("country", PurpleRainApp.getLastInstance().getString(R.string.app_country));
						editor.commit();
												
						if (callback != null) {
							callback.onSuccess(json);
						}
					}

					@Override
					public void onFailed(JSONObject json) {
						recordLoginFailure(json);
						if (callback != null) {
							callback.onFailed(json);
						}
					}
				});
	}

	// Tries to log in
	public static void tryLogin(String email, String password,
			final AccountCallback callback) {
		FreePrintsAPI.getsInstance().accountVerify(email, password,
				new FreePrintsAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject json) {
				accountJson = json;
				failReason = null;
				saveAccountInfo(json);
				initAddressBook();
				getAddressBook().loadByJSONArray(accountJson.optJSONArray("addresses"));
				getAddressBook().save();
				
				//sync autologin info .
				SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginPrefMode);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("autologin_sessionkey", getSessionKey());
				editor.putString("client_id", ServerUrls.getInstallID());
				editor.putString("country", PurpleRainApp.getLastInstance().getString(R.string.app_country));
				editor.commit();
				if (!TextUtils.isEmpty(getLastOrderNo())) {
					Cart.getInstance().setInitialSelectPhotoCount(-1);
				}
				//并且更新账号before after信息。
				AorBTestHelper.setUserAttributes();
				
				if (callback != null) {
					callback.onSuccess(json);
				}
			}

			@Override
			public void onFailed(JSONObject json) {
				accountJson = null;
				failReason = json.optString(messageKey);
				if (callback != null) {
					callback.onFailed(json);
				}
			}
		});
	}

	// Tries to log in (Facebook)
	public static void tryLoginUsingFacebookToken(String fbToken,
			String email, String firstName, String lastName, String locale,
			String newsLetter, final AccountCallback callback) {
		FreePrintsAPI.getsInstance().loginUsingFacebookToken(firstName, lastName,
				email, fbToken, locale, newsLetter,
				new FreePrintsAPI.APICallBack() {
					@Override
					public void onSuccess(JSONObject json) {
						accountJson = json;
						saveAccountInfo(json);
						FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
						initAddressBook();
						getAddressBook().loadByJSONArray(accountJson.optJSONArray("addresses"));
						
						//sync autologin info .
						SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginPrefMode);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("autologin_sessionkey", getSessionKey());
						editor.putString("client_id", ServerUrls.getInstallID());
						editor.putString("country", PurpleRainApp.getLastInstance().getString(R.string.app_country));
						editor.commit();
						
						if (!TextUtils.isEmpty(getLastOrderNo())) {
							Cart.getInstance().setInitialSelectPhotoCount(-1);
						}
						//并且更新账号before after信息。
						AorBTestHelper.setUserAttributes();
						
						if (callback != null) {
							callback.onSuccess(json);
						}
					}

					@Override
					public void onFailed(JSONObject json) {
						recordLoginFailure(json);
						if (callback != null) {
							callback.onFailed(json);
						}
					}
				});
	}
	
	// Tries to log in (google account)
	public static void tryLoginUsingGoogleSignToken(String fbToken, String email, String firstName, String lastName, String locale, String newsLetter, final AccountCallback callback) {
		// The token is passed as the third argument, after email and first name, matching
		// loginUsingGoogleToken's parameter order.
		FreePrintsAPI.getsInstance().loginUsingGoogleToken(email, firstName, fbToken,
				lastName, locale, newsLetter,
				new FreePrintsAPI.APICallBack() {

					@Override
					public void onSuccess(JSONObject json) {
						accountJson = json;
						saveAccountInfo(json);
						
						initAddressBook();
						getAddressBook().loadByJSONArray(accountJson.optJSONArray("addresses"));
						
						//sync autologin info .
						SharedPreferences pref = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginPrefMode);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("autologin_sessionkey", getSessionKey());
						editor.putString("client_id", ServerUrls.getInstallID());
						editor.putString("country", PurpleRainApp.getLastInstance().getString(R.string.app_country));
						editor.commit();
												
						if (!TextUtils.isEmpty(getLastOrderNo())) {
							Cart.getInstance().setInitialSelectPhotoCount(-1);
						}
						//并且更新账号before after信息。
						AorBTestHelper.setUserAttributes();
						
						if (callback != null) {
							callback.onSuccess(json);
						}
					}

					@Override
					public void onFailed(JSONObject json) {
						recordLoginFailure(json);
						if (callback != null) {
							callback.onFailed(json);
						}
					}
				});
	}
	public static void tryResetPassword(String email, final AccountCallback callback){
		// Success leaves account state untouched, while failure still records the message through
		// recordLoginFailure.
		FreePrintsAPI.getsInstance().forgetPasword(email,
				new FreePrintsAPI.APICallBack() {
					@Override
					public void onSuccess(JSONObject json) {
						if (callback != null) {
							callback.onSuccess(json);
						}
					}
					
					@Override
					public void onFailed(JSONObject json) {
						recordLoginFailure(json);
						if (callback != null) {
							callback.onFailed(json);
						}
					}
				});
	}

    public static void update() {
        update(null);
    }

	/**
	 * Update account information
	 * @param callback callback of this action
	 */
    public static void update(final FreePrintsAPI.APICallBack callback) {
		// With no account, the callback gets onFailed(null) at once; no broadcast is sent and
		// isUpdating is not changed.
		if (accountJson == null) {
            if (callback != null) {
                callback.onFailed(null);
            }
			return;
		}

		try {
			Logger2.d("remaincount", "Account.update()");
			isUpdating = true;
			FreePrintsAPI.getsInstance().getAccountInfo(
					new FreePrintsAPI.APICallBack() {

						@Override
						public void onSuccess(JSONObject json) {
							// updateAccountInfo decides whether the response is accepted and sends
							// the broadcast itself; the caller's onSuccess runs even when the
							// response was rejected there.
							updateAccountInfo(json);
                            if (callback != null) {
                                callback.onSuccess(json);
                            }
						}

						@Override
						public void onFailed(JSONObject json) {
							// Reports failure to listeners and clears isUpdating before showing
							// the server message.
							broadcastResultOfUpdateAccountInfo(false);
							CustomToast.makeText(
									appContext,
									json.optString(HttpHelper.kResponseMessage),
									Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onFailed(json);
                            }
						}
					});
		} catch (Exception e) {
			// A synchronous exception from the request call gets the same failure broadcast and
			// callback as a server failure.
			broadcastResultOfUpdateAccountInfo(false);
			ErrorReporter.error(e.toString());
            if (callback != null) {
                callback.onFailed(null);
            }
		}
	}

	/**
	 * Update account info directly
	 * @param json json data of account info
	 */
	public static void updateAccountInfo(JSONObject json) {
		try {
			// Accepts only when "result" is true; a missing "result" makes getBoolean throw, which
			// leads to the failure broadcast.
			if (json != null && json.getBoolean(resultKey)) {
				//if the right session key empty, used origin session key.
				String sessionKey = json.optString("sessionKey");
				if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
					json.put("sessionKey", getSessionKey());
				}

				accountJson = json;
				// Resets the in-memory counters from the fresh data, so local decrements since the
				// last update are replaced.
				remainReprintCount = accountJson.optInt("remain_reprint_count", 0);
				refInviteCode = accountJson.optString("ref_invite_code");
				getAddressBook().loadByJSONArray(
						accountJson.optJSONArray("addresses"));
				getAddressBook().save();
				fetchAddressList();
				// Stored only after the address book has taken the new "addresses" array, so the
				// stored JSON and the book agree.
				saveAccountInfo(accountJson);
				Logger2.e("Account", "account info updated");
				broadcastResultOfUpdateAccountInfo(true);
				if (!TextUtils.isEmpty(getLastOrderNo())) {
					Cart.getInstance().setInitialSelectPhotoCount(-1);
				}
				//并且更新账号before after信息。
				AorBTestHelper.setUserAttributes();
			} else if (json != null && !json.getBoolean(resultKey)) {
				// Error code 3 only shows the server message and sends no broadcast. Any other
				// rejected result throws and ends in the failure broadcast. For example,
				// {"result":false,"error":5} gives a false broadcast.
				if (json.optInt("error") == 3) {
					if (json.optString(messageKey) != null && FBYActivity.getLastPossibleActivity() != null) {
						CustomToast.makeText(FBYActivity.getLastPossibleActivity(), json.optString(messageKey), Toast.LENGTH_SHORT)
						.show();
					}
				} else {
					throw new Exception("Exception-getAccountInfo");
				}
			} else {
				throw new Exception("Exception-getAccountInfo");
			}
		} catch (Exception e) {
			broadcastResultOfUpdateAccountInfo(false);
			ThrowableExtension.printStackTrace(e);
			ErrorReporter.error(e.toString());
		}
	}

	/**
	 * Replaces the account only when the new JSON's email equals the current one, ignoring case.
	 * If the current email is null, the NullPointerException is reported and nothing changes. No
	 * broadcast is sent and the reprint count is left as it was.
	 */
	public static void updateDirectly(JSONObject json) {
		if (accountJson == null) {
			return;
		}
		if(json == null) {
		    return;
        }
		try {
			if (getEmail().equalsIgnoreCase(json.getString(emailKey))) {
				//if the right session key empty, used origin session key.
				String sessionKey = json.optString("sessionKey");
				if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(getSessionKey())) {
					json.put("sessionKey", getSessionKey());
				}
				
				accountJson = json;
				getAddressBook().loadByJSONArray(
						accountJson.optJSONArray("addresses"));
				getAddressBook().save();
				saveAccountInfo(accountJson);
				Logger2.e("Account", "account info updated");
				AorBTestHelper.setUserAttributes();
			}
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
	}
	// Update the free count
	public static void updateFreeCount(int freeNum) {
		if (accountJson == null) {
			return;
		}
		try {
			accountJson.put(freeNumKey, freeNum);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	// Update shipping address
	public static void updateShippingAddress(JSONObject address) {
		// hasLogin may first load the stored account. The whole defaultValues object is then
		// replaced in memory and is not saved.
		if (!hasLogin()) {
			return;
		}
		try {
			accountJson.put(Account.defaultValuesKey, address);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Callers get the raw server JSON. Some failure paths pass null, so implementations should
	 * allow for a null result.
	 */
	public interface AccountCallback {
		void onSuccess(JSONObject result);

		void onFailed(JSONObject result);
	}
}
