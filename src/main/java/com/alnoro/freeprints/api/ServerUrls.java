/*
 * Builds backend host names and request URLs for the app. Server selection lives in two static
 * fields. restoreServerKind loads them from the "dev_server" preference and setServerKind writes
 * them. serverName and urlServer read them, so restoreServerKind should run before any URL is
 * built. Most methods only return API method names such as "customer.get_info", while urlMethod
 * builds a full URL under /api/ from a parameter map. Static in-app pages go through
 * urlForStaticPage, which appends the install and client ids, and app identity values are computed
 * lazily and cached in static fields.
 */
package com.alnoro.freeprints.api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.InstallIdManager;

import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerUrls {

	/**
	 * Backend environment: each kind maps to a host in serverName, and urlServer always serves
	 * STAGE over plain http.
	 */
	public enum ServerKind { STAGE, PRE, LIVE, PATCH } 
	
	public static String sessionKeyParam =  "_sessionKey";
	

	// app data
	private static String footPrint, installId, versionCode, versionName, clientId;
	private static String holidayCardId = "fpholidaycard";
	
	/********************** Server Selection **********************/

	private static ServerKind currentServerKind = ServerKind.LIVE;
	// host[:port] from the stored "dev_server" JSON (SERVER_HOST); when set it replaces the host.
	private static String serverHost;
	
	/**
	 * A non-null serverHost override wins over everything. Otherwise the host is picked by kind,
	 * then by region. LIVE sends US and any unlisted region to the US host and the six listed
	 * European regions to the EU host. PATCH and the final else, which only PRE reaches, split
	 * into US and everything else. Example: PRE with a French region gives
	 * "pre-eu.shopserver.example".
	 */
	public static String serverName() {
		if (serverHost != null) {
			return serverHost;
		}
		if (serverKind() == ServerKind.STAGE) {		// stage
			return "stage.shopserver.example";
		}
		else if (serverKind() == ServerKind.LIVE) {		// live
			if (RegionConfig.isUS()) {
				return "api.shopserver-us.example";
			} else if (RegionConfig.isFR()) {
				return "api.shopserver-eu.example";
			} else if (RegionConfig.isUK()) {
				return "api.shopserver-eu.example";
			} else if (RegionConfig.isDE()) {
				return "api.shopserver-eu.example";
			} else if (RegionConfig.isIT()) {
				return "api.shopserver-eu.example";
			} else if (RegionConfig.isES()) {
				return "api.shopserver-eu.example";
			} else if (RegionConfig.isIE()) {
				return "api.shopserver-eu.example";
			} else {
				// default is US
				return "api.shopserver-us.example";
			}
		}
		else if (serverKind() == ServerKind.PATCH) {
			if (RegionConfig.isUS()) {
				return "patch.shopserver.example";
			} else {
				return "patch-eu.shopserver.example";
			}
		}
		else {
			if (RegionConfig.isUS()) {
				return "pre.shopserver.example";
			} else {
				return "pre-eu.shopserver.example";
			}				
		}
		
	}
	
	/**
	 * Same override rule as serverName, but with no region check: LIVE, PRE and PATCH all resolve
	 * to the single EU host, and only STAGE differs.
	 */
	public static String sepaServerName() {
		if (serverHost != null) {
			return serverHost;
		}
		if (serverKind() == ServerKind.STAGE) {		// stage
			return "stage.shopserver.example";

		}
		else  {		// live
			return "shopserver-eu.example";
			
		}
	}		
	
	private static String apiBaseUrl() {
		return urlServer(true) + "/api/";
	}
	
	public static String serverHost() {
		return serverHost;
	}

	public static ServerKind serverKind() {
		return currentServerKind;
	}
	
	/**
	 * Overwrites the whole "dev_server" JSON with only SERVER_KIND, so a stored SERVER_HOST is
	 * dropped from preferences. The in-memory serverHost keeps its value until restoreServerKind
	 * runs again. The kind is set in memory even if writing the JSON fails.
	 */
	public static ServerKind setServerKind(ServerKind kind) {
		try {
			JSONObject oJson = new JSONObject();
			oJson.put("SERVER_KIND", kind.name());
			
			AppPreferences.instance().putString("dev_server", oJson.toString());			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		currentServerKind = kind;
		
		return currentServerKind;
	}
	
	public static ServerKind restoreServerKind() {
		// Defaults are reset first so that a missing or unreadable preference leaves LIVE with no
		// host override.
		currentServerKind = ServerKind.LIVE;
		serverHost = null;

		try {
			JSONObject oJson = null;
			try {
				// A null or malformed stored string makes the JSONObject constructor throw; that
				// is swallowed here and oJson stays null.
				oJson = new JSONObject(AppPreferences.instance().getString("dev_server", null));
			} catch (Exception e) {}

			if (oJson != null && oJson.has("SERVER_KIND")) {
				// An unknown kind name makes valueOf throw, which the outer catch handles. The
				// kind then stays LIVE and SERVER_HOST is not read, because that step comes after.
				currentServerKind = ServerKind.valueOf(oJson.getString("SERVER_KIND"));
			}
			if (oJson != null && oJson.has("SERVER_HOST")) {
				serverHost = oJson.getString("SERVER_HOST");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return currentServerKind;
	}
	
	public static String urlServer(boolean bSecure) {
		
		if (serverKind() == ServerKind.STAGE) {
			return  "http://" + serverName();
			
		}

		return "http" + (bSecure ? "s" : "") + "://" + serverName();

	}
	
	/********************** app data **********************/

	public static void setInstallID(String id) {
		installId = id;
	}
	
	public static void setVersionCode(String code) {
		versionCode = code;
	}
	
	public static void setVersionName(String name) {
		versionName = name;
	}

	public static String getVersionCode() {
		return versionCode;
	}
	
	public static 	String getFootPrint() {
		// Computed once from the app's content resolver and cached, so the app instance must exist
		// on first call.
		if (footPrint == null)
			footPrint = DeviceUtils.getUniquePsuedoID(PurpleRainApp.getLastInstance().getContentResolver());
		return footPrint;

	}
	
	public static String getInstallID() {
		// Loaded lazily unless setInstallID already stored a value.
		if (installId == null) {
			installId = InstallIdManager.getInstalledId();
		}
		
		return installId;
	}
	
	public static String getClientID() {
		// Cached on first call, so setVersionName must run before it; otherwise string
		// concatenation appends "null". Example: a non-Amazon device with app_country "us" and
		// versionName "5.0" gives "Android-FPUS-5.0".
		if (clientId == null) {
			String countryCode = PurpleRainApp.getLastInstance().getString(R.string.app_country).toUpperCase();
			clientId = (AndroidUtils.isAmazonDevice() ? "Android_Amazon-FP" : "Android-FP") + countryCode + "-" + versionName;
		}
		return clientId;
	}
	
	public static String getAddressUrl() {
		return "customer.get_all_addresses";
	}

	/**
	 * Handles three cases, with L as the locale identifier. With no ".php", the URL is returned
	 * unchanged. "x.php" becomes "x.php?locale=L". "x.php?a=1" becomes "x.php?locale=L&a=1".
	 * String.replace rewrites every occurrence of the pattern, not just the first.
	 */
	public static String urlByInsertingLocalId(String szUrlString) {
		String szLocalIdentifier = RegionConfig.LocalIdentifier();
		
		String szUrlByInsertLocale;
		if (szUrlString.indexOf(".php?") == -1) {
			if (szUrlString.indexOf(".php") == -1) {
				// no need handle
				return szUrlString;
			}
			szUrlByInsertLocale = szUrlString.replace(".php", ".php?locale=" + szLocalIdentifier);
		}
		else {
			szUrlByInsertLocale = szUrlString.replace(".php?", ".php?locale=" + szLocalIdentifier + "&");
		}
		
		return szUrlByInsertLocale;
	}
	
	/**
	 * Appends each non-empty entry of the shared query map as "key=value&" after the session key
	 * is added, if there is one. Values are written as-is, without URL encoding. The caller's
	 * builder is mutated, and its whole contents are returned, including anything appended
	 * earlier. The result ends with "&" whenever anything was written.
	 */
	private static String appendQueryParams(StringBuilder urlBuffer) {
		HashMap<String, String> queryMap = FreePrintsAPI.getQueryMap();

		FreePrintsAPI.addSessionKeyIfHave(queryMap);

		if (queryMap != null && queryMap.size() > 0) {
			for (Map.Entry<String, String> entry : queryMap.entrySet()) {
				if (!TextUtils.isEmpty(entry.getValue())) {
					urlBuffer.append(entry.getKey());
					urlBuffer.append("=");
					urlBuffer.append(entry.getValue());
					urlBuffer.append("&");
				}
			}
		}
		return urlBuffer.toString();
	}
	
	
	/**
	 * Without a '?', params is appended after a new '?'. Otherwise params is placed right after
	 * the first '?', and its trailing '&' separates it from the existing query. Example:
	 * "p.php?a=1" with "x=2&" gives "p.php?x=2&a=1".
	 */
	private static String insertQuery(String url, String params) {
		if (url.indexOf("?") == -1) {
			return String.format("%s?%s", url, params);
		}
		return url.replaceFirst("\\?", "\\?" + params);
	}

	/**
	 * UTF-8 support is required on Java platforms, so the raw-value fallback only covers the
	 * checked exception.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String urlGetAccountInfo() {
		return "customer.get_info";
	}

	public static String urlHolidayCardViewTracking() {
		return "customer.holidaycard_view_tracking";
	}


	/**
	 * Tracking events are sent only when jsonObject is non-null, and their failures are caught so
	 * they cannot stop URL building.
	 */
	@SuppressWarnings("deprecation")
	public static String urlByWebPayInsertingStaff(String szUrlString, JSONObject jsonObject) {
        if(jsonObject!=null) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_without_fp_param", szUrlString, 1l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		String szLocalIdentifier = RegionConfig.LocalIdentifier();
		String szUrlAll;
		String szFPParam;
        PackageManager manager = PurpleRainApp.getLastInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    PurpleRainApp.getLastInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Fallback used when the package lookup fails or has no versionName.
        String version = "1.6.4.0";
        if (info != null) {
            if (info.versionName != null) {
                version = info.versionName;
            }
        }

		// The query starts with locale and android_version. After that come the JSON entries whose
		// string value is non-empty, URL-encoded. Example: locale L, version "5.0" and {"a":"b c"}
		// with an empty shared map turn "pay.php" into
		// "pay.php?locale=L&android_version=5.0&a=b+c&".
		StringBuilder oStringBuilder = new StringBuilder();
        oStringBuilder.append("locale=");
        oStringBuilder.append(szLocalIdentifier);
        oStringBuilder.append("&android_version=");
        oStringBuilder.append(version);
        oStringBuilder.append("&");
        if(jsonObject!=null)
        {
            Iterator<?> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                if(!TextUtils.isEmpty(jsonObject.optString(key))) {
                    oStringBuilder.append(key);
                    oStringBuilder.append("=");
                    oStringBuilder.append(encodeParam(jsonObject.optString(key)));
                    oStringBuilder.append("&");
                }
            }
        }


        // Snapshot taken before the shared query map is added, so the second tracking event
        // excludes the session key and the other shared parameters.
        String szTrackParam = oStringBuilder.toString();
        // appendQueryParams appends into this same builder, so szFPParam holds the tracking part
        // plus the shared parameters.
        szFPParam = appendQueryParams(oStringBuilder);
		
		// add fp param tags after '?' mark
		szUrlAll = insertQuery(szUrlString, szFPParam);

        if(jsonObject!=null) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_with_fp_param", insertQuery(szUrlString, szTrackParam), 2l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		return szUrlAll;
	}
	
	public static String urlOrderHistory() {
		return "customer.get_orders";
	}
	
	public static String urlOrder() {
		return "customer.get_order";
	}

	public static String getTrackShipmentUrl(String szDeliveryId, String szOrderId) {
		// urlForStaticPage already puts a '?' in the URL, so these ids extend the query with '&'.
		// They are not URL-encoded. The locale is then inserted right after "tracking_order.php?".
		String szUrl = urlForStaticPage("tracking_order.php");
		szUrl = String.format("%s&deliveryNo=%s&orderID=%s", szUrl, szDeliveryId, szOrderId);
		szUrl = urlByInsertingLocalId(szUrl);

		return szUrl;

	}
	
	
	
	public static String urlCheckOrder() {
		return "site.query_order";
	}
	
	public static String urlForgetPasword() {
		return "account.forgot_password";
	}

	public static String urlAccountCreate() {
		return "account.create";
	}

	public static String urlAccountVerify() {
		return "account.login";
	}

	public static String urlChangeInfo() {
		return "customer.change_info";
	}

	public static String urlResendEmailVerification() {
		return "customer.resend_email_verification";
	}
	
	public static String urlLogout() {
		return "customer.logout";
	}
	public static String deleteAddressUrl() {
		return "customer.delete_address";
	}
	public static String saveAddressUrl() {
		return "customer.update_address";
	}	
	public static String urlRegisterDevice() {
		return "site.register";
	}
	public static String urlRegisterPushToken(){
		return "site.register_push";
	}
	public static String urlRegisterFacebookId() {
		return "site.register_facebook";
	}	
	
	public static String urlRegisterSnapfish() {
		return "site.register_snapfish";
		
	}	

	public static String urlRegisterSocialToken(){
		return "site.register_social_token";
	}
	

	public static String urlCreateFeedback() {
		return "site.create_feedback";
	}

	public static String urlGenerateSessionKey() {
		return "site.generate_session_key";
	}
	
	public static String urlCheckout() {
		return "prints.checkout";
	}
	
	public static String urlGetPrice() {
		return "prints.get_price";
	}
	
	public static String urlCartStartOver() {
		return "site.cart_start_over";
	}
	
	public static String urlReorder() {
		return "customer.reorder";
	}
	
	public static String urlFAQ() {
		return urlForStaticPage("FAQs.php");
	}
	
	public static String uploadFacebookEmailUrl(){
		return "site.upload_facebook_email";
	}
	
	public static String uploadGoogleEmailUrl(){
		return "site.upload_google_email";
	}
	
	public static String urlLocalUpload() {
		return "prints.upload.local";
	}
	
	public static String urlServerUpload() {
		return "prints.upload.remote";
	}
	
	public static String urlUpdateCart() {
		return "prints.update_cart";
	}

	public static String urlGetPriceTable() {
		return "site.get_preferences";
	}

	public static String urlHCPriceTable() {
		return "padesign.get_price_table";
	}

	public static String urlHCTemplate() {
		return "padesign.get_templates_v2";
	}

	public static String urlMarketCollect() {
		return "site.track_events";
	}
	
	public static String urlGetBtToken() {
		return "prints.get_bt_token";
	}
	
	public static String urlGPSBounds() {
		return "service.gps_bounds";
	}

	
	public static String urlGetMyDealsList() {
		return "site.get_mydeals_drawer";
	}

	
	public static String urlPayloadProtectionFeedback() {
		return "site.push_notification_echo";
	}
	
	public static String urlCheckoutUpsell() {
		return "prints.checkout_upsell";
	}
	
	public static String urlNoUpsell() {
		return "prints.no_upsell";
	}
	
	public static String urlInviteAndEarn() {
		return "customer.shared";
	}
	
	public static String urlTrackMyDeals() {
		return "prints.mydeals_tracking";
	}

	public static String urlTrackMugs() {
		return "site.deeplink_tracking";
	}

	public static String urlTrackDrawerPartnerImpression() {
		return "site.track_drawer_partner_impression";
	}

	
	public static String urlTrackDrawerPartnerClick() {
		return "site.track_drawer_partner_click";
	}
	
	public static String urlImprint() {
		return urlForStaticPage("impressum.php");
	}
	
	public static String urlBonusHistory() {
		return "customer.earn_history";
	}
	
	public static String urlOpenSignUp() {
		return "site.open_sign_up";
	}
	
	public static String promoOverlayDisplayedUrl() {
		return "site.promo_overlay_displayed";
	}
	
	public static String urlSelfServiceReprint() {
		return "selfservice.reprint";
	}
	
	public static String urlSelfServiceChangeOrderAddress() {
		return "selfservice.change_order_address";
	}
	
	public static String urlCancelOrder() {
		return "selfservice.cancel_order";
	}
	
	public static String urlTrackingDeeplinkOpentime() {
		return "customer.tracking_deeplink_opentime";
	}
	
	public static String urlCustomerTypeInviteAndEarn() {
		return "perks.customer_tapped_invite_button";
	}

	public static String urlCustomerViewed() {
		return "perks.customer_viewed";
	}

	public static String urlInviteAndEarnViewed() {
		return "perks.customer_viewed_ie";
	}

	public static String urlGetLockedAndEarned() {
		return "perks.get_locked_and_earned";
	}

	public static String urlUploadAvatar() {
		return "perks.upload_avatar";
	}
	
	public static String userAgent() {
		return "user-agent=FreePrints";
	}

	public static String urlForStaticPage(String szPage) {
		Account.getSessionKey();
		String szUrl = String.format("%s/services/inapp/%s?_device=%s&_app=%s", urlServer(true), szPage, getInstallID(), getClientID());
		
		Logger2.appendScreenLog("", szPage);
		
		
		return szUrl;
	}

	/**
	 * The first key gets '?' and later keys get '&'. The order follows HashMap iteration, not
	 * insertion. Values are appended without encoding. An empty map returns just the /api/ base.
	 * The complete URL is written to the screen log.
	 */
	public static String urlMethod(HashMap<String, String> params) {
		StringBuffer url = new StringBuffer(apiBaseUrl());
		
		Iterator<String> iter = params.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			url.append(url.indexOf("?") < 0 ? "?" : "&");
			url.append(key).append("=").append(params.get(key));
		}
		
		Logger2.appendScreenLog("", url.toString());
		
		return url.toString();

	}
	
	public static String urlWriteSmartystreetsLog(){
		return "customer.write_smartystreets_log";
	}

    public static String urlTrackingInvalidCard() {
        return "customer.tracking_invalid_card";
    }

	public static String urlTrackAddressVerificationAB() {
		return "customer.track_address_verification_ab";
	}

	public static String urlAllocateAB() {
		return "customer.allocate_ab";
	}

	public static String urlSelectPhotoOverlay() {
		return urlForStaticPage("reminder.php");
	}

	public static String urlGetSelectPhotoNumbers() {
		return "site.get_select_photo_numbers";
	}

	public static String urlGetAlbumList() {
		return "albums.list";
	}

	public static String urlGetAlbumInfo() {
		return "albums.album";
	}

	public static String urlRegisterModule() {
		return "perks.register_module";
	}

	public static String urlRedeemReward() {
		return "perks.redeem_reward";
	}

	public static String urlUpdatePCUChoice() {
		return "customer.update_pcu_choice";
	}

	public static String urlUpdatePBPCUChoice() {
		return "customer.update_pb_pcu_choice";
	}

	public static String urlUpdatePTPCUChoice() {
		return "customer.update_pt_pcu_choice";
	}

    /**
     * Always plain http, whatever the server kind, unlike the hosts built through urlServer.
     */
    public static String urlGetBrowerInfo() {
        return "http://" + serverName() + "/services/webview_info.php";
    }

}
