/*
 * Holds the server-sent app configuration in static fields and serves it through static getters.
 * update asks FreePrintsAPI for developer preferences and passes the JSON to parseConfig. Unless
 * non_holiday is true, it then starts the holiday card price and template refresh, and it calls
 * the caller's PriceListener whether the request succeeds or fails. parseConfig fills in-memory
 * state such as shipping estimates, address limits, print price tiers, templates and drawer items,
 * and writes many flags to AppPreferences, so some getters read memory and others read stored
 * preferences. Getters backed by static fields give null, -1 or 0 until a parse has reached their
 * section, and isReady reports whether the price tiers exist. Several sections also hand data to
 * other singletons such as the upsell registry, font cache, resource helper and the address
 * validation helper.
 */
package com.alnoro.freeprints.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import android.support.v7.app.AlertDialog;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Selects which number getShippingDay returns: the min or max day of the std, exp, elv_std or
     * elv_exp range, or the elv extra-day count.
     */
    public enum ShippingDayType {
        FBYShippingDayStdMin,
        FBYShippingDayStdMax,
        FBYShippingDayExpMin,
        FBYShippingDayExpMax,
        FBYShippingDayElvStdMin,
        FBYShippingDayElvStdMax,
        FBYShippingDayElvExpMin,
        FBYShippingDayElvExpMax,
        FBYShippingDayElvExtraDay
    }

    /**
     * Address fields whose maximum lengths come from the server's addressLimits object; each maps
     * to one of the zip, addr1, addr2, addr3 or city keys.
     */
    public enum FieldLimit {
        FieldAddr1,
        FieldAddr2,
        FieldAddr3,
        FieldCity,
        FieldZip
    }

    private static String passwordRequirementErrMsg;
    /**
     * Minimum password length; starts at 4 and is replaced whenever a parsed config carries
     * passwordRequirementMin.
     */
    public static int passwordRequirementMin = 4;
    public static String extraMessage;
    public static String constsKey = "consts";
    private static String buttonsKey = "buttons";
    private static String nameKey = "name";
    private static String urlKey = "url";
    private static String blockKey = "block";
    private static String spaceColorKey = "fp_space_color";
    private static String remindKey = "remind";
    private static JSONObject mugConfirmNoticeTexts;
    private static String paymentMethodsKey = "paymentMethods";
    private static float defaultScale = 1.0f;
    /**
     * Starts as black and is replaced only when a config contains fp_space_color.
     */
    private static String spaceColor = "#000000";
    private static JSONArray cancelReasons;
    private static JSONArray passwordRequirement;
    public static String pillowKey = "pillow";
    public static String pillowOverlaysKey = "pillow_overlays";
    private static JSONObject states;
    public static String statesKey = "states";
    /**
     * Assigned in the same step as printPriceTiers; isReady checks both for null.
     */
    private static HashMap<String, SortedMap<Integer, Float>> priceTables;
    /**
     * Price tiers per size, keyed by the size type that
     * SizeTypeController.convertFromResponseSizeKey returns. Each list keeps the server's item
     * order, and lookups take the first tier whose range holds the quantity.
     */
    private static HashMap<String, ArrayList<SizeSpec>> printPriceTiers;

    public static String priceTableKey = "priceTable";
    public static String easelsKey = "easels";
    public static String versionKey = "version";

    public static String stdShippingKey = "stdShipping";
    public static String epdShippingKey = "epdShipping";
    public static String elvStdKey = "elv_std";
    public static String elvExpKey = "elv_exp";

    private static String stdShippingPriceTableKey = "stdShippingPriceTable";
    private static String epdShippingPriceTableKey = "epdShippingPriceTable";

    private static String shippingEstimateKey = "shippingEstimate";
    /**
     * Raw "min-max" day strings from shippingEstimate, keyed as sent (for example std, exp,
     * elv_std, elv_exp, elv_extra_days). Rebuilt whenever a config carries the key and left
     * unchanged otherwise.
     */
    private static HashMap<String, String> shippingEstimates;

    private static String blockZipsKey = "blockZips";
    private static ArrayList<String> blockZips;
    private static String blockAddressKey = "blockAddress";
    private static ArrayList<JSONObject> blockAddresses;

    private static String sizeTypeKey = "sizeType";
    private static String itemsKey = "items";
    private static String lowNumKey = "lowNum";
    private static String highNumKey = "highNum";
    private static String freeNumKey = "freeNum";
    private static String priceKey = "price";
    private static String addressLimitsKey = "addressLimits";
    /**
     * Maximum lengths per address key, parsed with Integer.decode; stays null until a config has a
     * non-empty addressLimits object.
     */
    private static HashMap<String, Integer> addressLimits;
    private static String zipKey = "zip";
    private static String addr1Key = "addr1";
    private static String addr2Key = "addr2";
    private static String addr3Key = "addr3";
    private static String cityKey = "city";
    private static String minimalVersionIntKey = "MinimalVersionInt";
    private static String minimalVersionKey = "MinimalVersion";
    /**
     * Lower-cased payment method names from the last config that had paymentMethods; null before
     * that.
     */
    private static ArrayList<String> paymentMethods;

    private static JSONArray radialReferals;
    private static String radialReferalsKey = "radialReferals";
    private static String inAppMsgKey = "inAppMsg";
    private static String titleKey = "title";
    private static String messageKey = "message";
    private static String timestampKey = "timestamp";
    private static String cancelButtonKey = "cancelButton";

    public static String hcNameKey = "hc_name";
    public static String hcDialogTitleKey = "hc_dialog_title";
    public static String hcDialogMessageKey = "hc_dialog_message";
    public static String preloadsKey = "preloads";
    public static String preloadKey = "preload";

    public static String productsKey = "products";
    public static String nonHolidayKey = "non_holiday";
    public static String showPblinkInDrawerKey = "show_pblink_in_drawer";
    public static String pblinkKey = "pblink";

    public static String mugDrawerItemNameKey = "mug_drawer_item_name";
    public static String mugDrawerItemExpiredTimeKey = "mug_drawer_item_expired_time";

    public static String pillowDrawerItemNameKey = "pillow_drawer_item_name";
    public static String pillowDrawerItemExpiredTimeKey = "pillow_drawer_item_expired_time";

    public static String journalDrawerItemNameKey = "journal_drawer_item_name";
    public static String journalDrawerItemExpiredTimeKey = "journal_drawer_item_expired_time";

    public static String showRateDaysKey = "show_rate_days";
    public static String writeSmartystreetsLogKey = "write_smartystreets_log";
    public static String smartystreetsFreeformEnableKey = "smartystreets_freeform_enable";
    public static String checkSmartystreetsApiKey = "check_smartystreets_api";
    public static String ccLuhnTestEnabledKey = "cc_luhn_test_enabled";
    public static String isFridaySaleMydealsBannerKey = "is_friday_sale_mydeals_banner";
    public static String fridaySaleMydealsBannerKey = "friday_sale_mydeals_banner";

    //mug
    public static String templatesKey = "templates";
    public static String mugKey = "mug";
    public static String mugOverlaysKey = "mug_overlays";
    /**
     * Mug templates keyed by template id. The map object is never reassigned, only cleared and
     * refilled, so a reference from getMugTemplates sees later updates.
     */
    private static HashMap<String, LayoutTemplate> mugTemplates = new HashMap<String, LayoutTemplate>();
    private static HashMap<String, String> mugOverlays = new HashMap<String, String>();
    /**
     * Pillow templates keyed by template id; like the mug map, only cleared and refilled in place.
     */
    private static HashMap<String, com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate>pillowTemplates = new HashMap<String, com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate>();
    private static HashMap<String, String> pillowOverlays = new HashMap<String, String>();
    private static String rewardsWelcomeUrl;
    /**
     * Filled by parseDrawerItems, either from a fresh config or, in getDrawerList, from the copy
     * saved in preferences.
     */
    private static ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    /**
     * Set from invite_link_rule on each parse that reaches the end of parseConfig, and reset to
     * null when the key is missing.
     */
    private static JSONObject inviteLinkRule = null;
    /**
     * Comes from the config's remind flag on every parse.
     */
    private static boolean remind10PhotosServer;
    /**
     * Changes only through setRemind10PhotosDeeplink.
     */
    private static boolean remind10PhotosDeeplink;


    /**
     * Raw passwordRequirement array; null until a config supplied it.
     */
    public static JSONArray getPasswordRequirement() {
        return passwordRequirement;
    }

    public static String getPasswordRequirementErrMsg() {
        return passwordRequirementErrMsg;
    }

    public static JSONArray getCancelReasons() {
        return cancelReasons;
    }

    public static JSONObject getStates() {
        return states;
    }

    /**
     * Both fields are assigned together once the price table loop has finished. A config whose
     * priceTable is missing or malformed never reaches that step.
     */
    public static boolean isReady() {
        return printPriceTiers != null && priceTables != null;
    }

    /**
     * Each estimate is a "min-max" string split on the dash, so "3-5" gives 3 for a Min type and 5
     * for a Max type. Returns -1 before any estimates were parsed, for a type with no branch, or
     * when a part is not a whole number.
     */
    public static int getShippingDay(ShippingDayType shippingDayType) {
        if (shippingEstimates == null) {
            return -1;
        }

        try {
            if (shippingDayType == ShippingDayType.FBYShippingDayStdMin) {
                String[] estimates = shippingEstimates.get("std").split("-");
                int n = Integer.parseInt(estimates[0]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayStdMax) {
                String[] estimates = shippingEstimates.get("std").split("-");
                int n = Integer.parseInt(estimates[1]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayExpMin) {
                String[] estimates = shippingEstimates.get("exp").split("-");
                int n = Integer.parseInt(estimates[0]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayExpMax) {
                String[] estimates = shippingEstimates.get("exp").split("-");
                int n = Integer.parseInt(estimates[1]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvStdMin) {
                String estimate = shippingEstimates.get("elv_std");
                // An absent or empty elv_std estimate falls back to "5-10", giving min 5 and max
                // 10.
                String[] estimates = estimate != null && !estimate.isEmpty() ? estimate.split("-") : new String[]{"5", "10"};

                int n = Integer.parseInt(estimates[0]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvStdMax) {
                String estimate = shippingEstimates.get("elv_std");
                String[] estimates = estimate != null && !estimate.isEmpty() ? estimate.split("-") : new String[]{"5", "10"};

                int n = Integer.parseInt(estimates[1]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvExpMin) {
                String estimate = shippingEstimates.get("elv_exp");
                // An absent or empty elv_exp estimate falls back to "7-12", giving min 7 and max
                // 12.
                String[] estimates = estimate != null && !estimate.isEmpty() ? estimate.split("-") : new String[]{"7", "12"};

                int n = Integer.parseInt(estimates[0]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvExpMax) {
                String estimate = shippingEstimates.get("elv_exp");
                String[] estimates = estimate != null && !estimate.isEmpty() ? estimate.split("-") : new String[]{"7", "12"};

                int n = Integer.parseInt(estimates[1]);
                return n;
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvExtraDay) {
                // Seven extra days unless the server sent elv_extra_days.
                String elvExtraDaysString = "7";
                if (shippingEstimates.containsKey("elv_extra_days")) {
                    elvExtraDaysString = shippingEstimates.get("elv_extra_days");
                }
                int n = Integer.parseInt(elvExtraDaysString);
                return n;
            } else {
                return -1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the limit stored for the field's key, or -1 when no limits were parsed. A key
     * missing from the map yields a null Integer, and its unboxing throws; the catch below turns
     * that into -1 as well.
     */
    public static int getAddressFieldLimit(FieldLimit addressField) {
        if (addressLimits == null) {
            return -1;
        }
        try {
            int limit = -1;
            switch (addressField) {
                case FieldZip:
                    limit = addressLimits.get(zipKey);
                    break;
                case FieldAddr1:
                    limit = addressLimits.get(addr1Key);
                    break;
                case FieldAddr2:
                    limit = addressLimits.get(addr2Key);
                    break;
                case FieldAddr3:
                    limit = addressLimits.get(addr3Key);
                    break;
                case FieldCity:
                    limit = addressLimits.get(cityKey);
                    break;
                default:
                    break;
            }

            return limit;
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * Replaces every existing input filter on the field with a single LengthFilter. A limit of -1
     * leaves the field unchanged. A limit of 0 still passes the check, and the filter then accepts
     * no characters.
     */
    public static void setAddressFieldLimit(EditText field, FieldLimit addressField) {
        if (field == null) {
            return;
        }

        try {
            int limit = getAddressFieldLimit(addressField);
            if (limit >= 0) {
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(limit);
                field.setFilters(filters);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stored flag written by parseConfig from toggle_promo_code; false if never written.
     */
    public static boolean getTogglePromoCode() {
        return AppPreferences.instance().getBoolean("toggle_promo_code", false);
    }

    /**
     * Only the value 1 turns the flag on. Any other number turns it off, including the 0 that
     * parseConfig passes when the key is absent.
     */
    public static void setTogglePromoCode(int res) {
        AppPreferences.instance().putBoolean("toggle_promo_code", res == 1 ? true : false);
    }

    public static boolean isClientFirebaseDisable() {
        return AppPreferences.instance().getBoolean("client_firebase_disable", false);
    }

    /**
     * Collection is switched off only on the change from enabled to disabled, but switched on
     * every time the flag is false. The new value is stored last, so the check above compares
     * against the previous one.
     */
    public static void setClientFirebaseDisable(boolean isDisable) {
        if (!isClientFirebaseDisable() && isDisable) {
            // Disable the firebase
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(false);
        }
        if (!isDisable) {
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(true);
        }

        AppPreferences.instance().putBoolean("client_firebase_disable", isDisable);
    }

    public static boolean isClientBranchDisable() {
        return AppPreferences.instance().getBoolean("client_branch_disable", false);
    }

    /**
     * Tracking is disabled only when the stored flag goes from false to true and a Branch instance
     * exists. The flag is stored whether or not an instance was found.
     */
    public static void setClientBranchDisable(boolean isDisable) {
        if (!isClientBranchDisable() && isDisable) {
            // Disable the Branch
            Branch branch = Branch.getInstance();
            if (branch != null) {
                branch.disableTracking(true);
            }

        }
        AppPreferences.instance().putBoolean("client_branch_disable", isDisable);
    }

    public static boolean isClientTuneDisable() {
        return AppPreferences.instance().getBoolean("client_tune_disable", false);
    }

    /**
     * Only stores the flag in preferences.
     */
    public static void setClientTuneDisable(boolean isDisable) {
        boolean isCurrentDisable = isClientTuneDisable();

        AppPreferences.instance().putBoolean("client_tune_disable", isDisable);
    }

    /**
     * The local DisableCCLuhnTest preference overrides the server value: when it is true the check
     * stays off, whatever cc_luhn_test_enabled says.
     */
    public static boolean enableCreditCardLuhnCheck() {
        boolean luhnCheckDisabled = AppPreferences.instance().getBoolean("DisableCCLuhnTest", false);
        if (luhnCheckDisabled) {
            return false;
        }
        return AppPreferences.instance().getBoolean(ccLuhnTestEnabledKey, false);
    }

    public static boolean displayMyDealsSalesBanner() {
        return AppPreferences.instance().getBoolean(isFridaySaleMydealsBannerKey, false);
    }

    public static String getMyDealsSalesBanner() {
        return AppPreferences.instance().getString(fridaySaleMydealsBannerKey, "");
    }

    public static boolean showPBLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showPblinkInDrawerKey, false);
    }

    /**
     * Defaults to 14 here and in parseConfig, so the value is the same whether or not a config was
     * ever parsed.
     */
    public static int showRatingDays() {
        return AppPreferences.instance().getInt(showRateDaysKey, 14);
    }

    /**
     * Defaults to true, as do enableSmartystreets and parseConfig for both keys.
     */
    public static boolean shouldWriteSmartystreetsLog() {
        return AppPreferences.instance().getBoolean(writeSmartystreetsLogKey, true);
    }

    public static boolean smartystreetsFreeformEnable() {
        return AppPreferences.instance().getBoolean(smartystreetsFreeformEnableKey, false);
    }

    public static boolean enableSmartystreets() {
        return AppPreferences.instance().getBoolean(checkSmartystreetsApiKey, true);
    }

    public static boolean isFaceDetectionEnabled() {
        return AppPreferences.instance().getBoolean("FaceDetectionEnable", false);
    }

    private static void setFaceDetectionEnabled(boolean isEnabled) {
        AppPreferences.instance().putBoolean("FaceDetectionEnable", isEnabled);
    }


    /**
     * Reads one config object into static fields and preferences. Everything runs inside one try,
     * so the first exception not caught by an inner try stops the method and keeps what was
     * already set. For example, a missing priceTable makes getJSONObject throw, and the in-app
     * message, states, preloads, consts, rewards, ab_test and invite rule sections are then
     * skipped. A null config does nothing.
     */
    private static void parseConfig(JSONObject pt) {
        if (pt != null) {

            Logger2.i("PriceTable", pt.toString());

            try {
                // Assigned on every parse, so a config without list_cancel_reason sets the reasons
                // to null, since optJSONArray returns null for a missing key.
                cancelReasons = pt.optJSONArray("list_cancel_reason");

                // These three keep their previous values when the config leaves them out.
                if (pt.has("passwordRequirement"))
                    passwordRequirement = pt.optJSONArray("passwordRequirement");
                if (pt.has("passwordRequirementErrMsg"))
                    passwordRequirementErrMsg = pt.optString("passwordRequirementErrMsg");
                if (pt.has("passwordRequirementMin"))
                    passwordRequirementMin = pt.optInt("passwordRequirementMin");

                if (pt.has("F6")) {
                    extraMessage = pt.optString("F6");
                }
                // A missing toggle or disable key is treated as 0 or false rather than left alone,
                // so each parsed config fully decides these four flags.
                if (pt.has("toggle_promo_code")) {
                    int ret = pt.optInt("toggle_promo_code", 0);
                    setTogglePromoCode(ret);
                } else {
                    setTogglePromoCode(0);
                }
                if (pt.has("client_firebase_disable")) {
                    boolean ret = AndroidUtils.optBoolean(pt, "client_firebase_disable", false);
                    setClientFirebaseDisable(ret);
                } else {
                    setClientFirebaseDisable(false);
                }
                if (pt.has("client_branch_disable")) {
                    boolean ret = AndroidUtils.optBoolean(pt, "client_branch_disable", false);
                    setClientBranchDisable(ret);
                } else {
                    setClientBranchDisable(false);
                }
                if (pt.has("client_tune_disable")) {
                    boolean ret = AndroidUtils.optBoolean(pt, "client_tune_disable", false);
                    setClientTuneDisable(ret);
                } else {
                    setClientTuneDisable(false);
                }

                // These preference flags are written on every parse, using their defaults when
                // absent, so removing a key from the config returns its flag to the default.
                boolean ccLuhnTestEnabled = AndroidUtils.optBoolean(pt, ccLuhnTestEnabledKey, false);
                AppPreferences.instance().putBoolean(ccLuhnTestEnabledKey, ccLuhnTestEnabled);

                boolean showPblinkInDrawer = AndroidUtils.optBoolean(pt, showPblinkInDrawerKey, false);
                AppPreferences.instance().putBoolean(showPblinkInDrawerKey, showPblinkInDrawer);

                int showRateDays = pt.optInt(showRateDaysKey, 14);
                AppPreferences.instance().putInt(showRateDaysKey, showRateDays);

                boolean isFridayMyDealsSale = AndroidUtils.optBoolean(pt, isFridaySaleMydealsBannerKey, false);
                AppPreferences.instance().putBoolean(isFridaySaleMydealsBannerKey, isFridayMyDealsSale);

                boolean writeSmartystreetsLog = AndroidUtils.optBoolean(pt, writeSmartystreetsLogKey, true);
                AppPreferences.instance().putBoolean(writeSmartystreetsLogKey, writeSmartystreetsLog);

                boolean checkSmartystreets = AndroidUtils.optBoolean(pt, checkSmartystreetsApiKey, true);
                AppPreferences.instance().putBoolean(checkSmartystreetsApiKey, checkSmartystreets);

                boolean eabledAutoSelectAddressFromFreeformResult = AndroidUtils.optBoolean(pt, smartystreetsFreeformEnableKey, false);
                AppPreferences.instance().putBoolean(smartystreetsFreeformEnableKey, eabledAutoSelectAddressFromFreeformResult);

                // Face detection reads the key name held in Cart.faceDetectionKey.
                boolean ret = AndroidUtils.optBoolean(pt, Cart.faceDetectionKey, false);
                setFaceDetectionEnabled(ret);

                // pblink and the banner text are stored only when present, so an older value
                // survives a config that omits them.
                if (pt.has(pblinkKey)) {
                    String pblink = pt.optString(pblinkKey);
                    AppPreferences.instance().putString(pblinkKey, pblink);
                }

                if (pt.has(fridaySaleMydealsBannerKey)) {
                    String tempFridaySaleMydealsBanner = pt.optString(fridaySaleMydealsBannerKey);
                    AppPreferences.instance().putString(fridaySaleMydealsBannerKey, tempFridaySaleMydealsBanner);
                }

                HashMap<String, SortedMap<Integer, Float>> freePrintTables = new HashMap<String, SortedMap<Integer, Float>>();

                // The minimum version string is handed to AppVersion only when the config contains
                // it.
                if (pt.has(minimalVersionKey))
                    AppVersion.setSupportedMininumVersion(pt.optString(minimalVersionKey));

                if (pt.has(spaceColorKey)) {
                    spaceColor = pt.optString(spaceColorKey, "#000000");
                }

                // Upload counts go to UploadLimits only when present; otherwise the earlier limits
                // remain.
                if (pt.has("LocalUploadNum")) {
                    int local_upload_num = pt.optInt("LocalUploadNum");
                    UploadLimits.setLocalUploadNumber(local_upload_num);
                }

                if (pt.has("ServerUploadNum")) {
                    int server_upload_num = pt.optInt("ServerUploadNum");
                    UploadLimits.setServerUploadNumber(server_upload_num);
                }

                // A present key always replaces the map, even when its object is empty or not an
                // object.
                if (pt.has(shippingEstimateKey)) {
                    JSONObject shipingEstimateTable = pt.optJSONObject(shippingEstimateKey);
                    shippingEstimates = new HashMap<String, String>();

                    if (shipingEstimateTable != null && shipingEstimateTable.length() > 0) {
                        JSONArray keys = shipingEstimateTable.names();
                        for (int i = 0; i < keys.length(); i++) {
                            // getString turns non-string values such as numbers into their text,
                            // so every estimate is stored as a string.
                            String keyStr = (String) keys.get(i);
                            String valueStr = shipingEstimateTable.getString(keyStr);
                            shippingEstimates.put(keyStr, valueStr);
                        }
                    }
                }

                // The outer inner try keeps a bad addressLimits value from aborting the rest of
                // parseConfig, and the innermost try skips only one bad entry. The map is replaced
                // only when the object has at least one key.
                if (pt.has(addressLimitsKey)) {
                    try {
                        JSONObject json = pt.getJSONObject(addressLimitsKey);
                        if (json != null && json.length() > 0) {
                            addressLimits = new HashMap<>();
                            JSONArray keys = json.names();
                            for (int i = 0; i < keys.length(); i++) {
                                try {
                                    String keyStr = (String) keys.get(i);
                                    String valueStr = json.getString(keyStr);
                                    // Integer.decode accepts decimal as well as 0x or # hex and
                                    // leading-zero octal, so "40" and "0x28" both store 40.
                                    Integer hex = Integer.decode(valueStr);

                                    addressLimits.put(keyStr, hex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // A blockZips value that is not an array makes getJSONArray throw, which ends
                // parseConfig at this point.
                if (pt.has(blockZipsKey)) {
                    JSONArray blockZipsArray = pt.getJSONArray(blockZipsKey);
                    blockZips = new ArrayList<String>();
                    for (int i = 0; i < blockZipsArray.length(); i++) {
                        String zipStr = blockZipsArray.getString(i);
                        blockZips.add(zipStr);
                    }
                }

                // Block addresses are kept as raw JSON objects; the list is replaced only when
                // blockAddress is an array.
                JSONArray addresses = pt.optJSONArray(blockAddressKey);
                if (addresses != null) {
                    blockAddresses = new ArrayList<JSONObject>();
                    for (int i = 0; i < addresses.length(); i++) {
                        JSONObject address = addresses.getJSONObject(i);
                        blockAddresses.add(address);
                    }
                }

                if (pt.has(paymentMethodsKey)) {
                    JSONArray methods = pt.getJSONArray(paymentMethodsKey);
                    paymentMethods = new ArrayList<String>();
                    for (int i = 0; i < methods.length(); i++) {
                        // Names are stored lower-cased, so "Card" is kept as "card".
                        String m = methods.getString(i).toLowerCase();
                        paymentMethods.add(m);
                    }
                }

                // The same products object goes to updateSKUMap and to saveLatestProductMap. A
                // failure in either is logged and does not stop parsing.
                if (pt.has(productsKey)) {
                    try {
                        JSONObject products = pt.getJSONObject(productsKey);

                        UpsellProductRegistry.getInstance().updateSKUMap(products);

                        // keep this variable updated
                        UpsellProductRegistry.getInstance().saveLatestProductMap(products);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Each template family is cleared and refilled only when its own object is
                // present, so a config that omits the pillow object keeps the earlier pillow
                // templates.
                JSONObject templateObject = pt.optJSONObject(templatesKey);
                if (templateObject != null) {
                    JSONObject mugJson = templateObject.optJSONObject(mugKey);
                    if (mugJson != null) {
                        mugTemplates.clear();

                        Iterator<String> iter = mugJson.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // Null entries are skipped. Each kept template gets its key as its id,
                            // and the font URL of every caption slot is passed to FontCacheManager
                            // to be downloaded and cached.
                            if (!mugJson.isNull(key)) {
                                Logger2.d("MugTemplate", String.format("template id--->%s", key));
                                LayoutTemplate template = new LayoutTemplate(mugJson.optJSONObject(key));
                                if (template != null) {
                                    template.setTemplateId(key);
                                    mugTemplates.put(key, template);
                                    for (CaptionSlot cs : template.getCaptionSlots()) {
                                        FontCacheManager.getInstance().downloadAndCacheFont(cs.faceUrl);
                                    }
                                }
                            }
                        }
                    }

                    // Overlay values are stored as strings under their keys; a bad entry is logged
                    // and skipped without affecting the others.
                    JSONObject mugOverlayObject = templateObject.optJSONObject(mugOverlaysKey);
                    if (mugOverlayObject != null) {
                        mugOverlays.clear();

                        JSONArray keys = mugOverlayObject.names();
                        for (int i = 0; i < keys.length(); i++) {
                            try {
                                String key = keys.get(i).toString();
                                String value = mugOverlayObject.optString(key);

                                mugOverlays.put(key, value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Same process as the mug templates, using the pillow template and caption
                    // slot types.
                    JSONObject pillowJson = templateObject.optJSONObject(pillowKey);
                    if (pillowJson != null) {
                        pillowTemplates.clear();
                        Iterator<String> iter = pillowJson.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if (!pillowJson.isNull(key)) {
                                Logger2.d("JournalTemplate", String.format("template id--->%s", key));
                                com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate template = new com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate(pillowJson.optJSONObject(key));
                                if (template != null) {
                                    template.setTemplateId(key);
                                    pillowTemplates.put(key, template);
                                    for (com.alnoro.freeprints.workflow.pages.upsell.pillow.template.CaptionSlot cs : template.getCaptionSlots()) {
                                        FontCacheManager.getInstance().downloadAndCacheFont(cs.faceUrl);
                                    }
                                }
                            }
                        }
                    }

                    JSONObject pillowOverlayObject = templateObject.optJSONObject(pillowOverlaysKey);
                    if (pillowOverlayObject != null) {
                        pillowOverlays.clear();

                        JSONArray keys = pillowOverlayObject.names();
                        for (int i = 0; i < keys.length(); i++) {
                            try {
                                String key = keys.get(i).toString();
                                String value = pillowOverlayObject.optString(key);

                                pillowOverlays.put(key, value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // TemplateManager receives the whole config, but only when a templates object
                    // exists.
                    TemplateManager.updateTemplates(pt);
                }

                // The drawer list is saved as JSON text before parsing, so getDrawerList can
                // rebuild it later from preferences. A missing or empty array leaves the current
                // items unchanged.
                JSONArray array = pt.optJSONArray("drawer_list");
                if (array != null && array.length() > 0) {
                    AppPreferences.instance().putString("drawer_list", array.toString());
                    parseDrawerItems(array);
                }

                // Written on every parse, and false when remind is absent.
                remind10PhotosServer = AndroidUtils.optBoolean(pt, remindKey, false);

                // The address validation maps are forwarded to the helper only when their keys are
                // present.
                if (pt.has("address_validation_action")) {
                    JSONObject sculpture = pt.optJSONObject("address_validation_action");
                    SmartyStreetsAPIHelper.getsInstance().updateAddressValidationMap(sculpture);
                }

                if (pt.has("address_validation_dpv")) {
                    JSONObject dpvCode = pt.optJSONObject("address_validation_dpv");
                    SmartyStreetsAPIHelper.getsInstance().updateAddressValidationDpvMap(dpvCode);
                }

                // The tiers are built in a local map and assigned only after the loop. If any item
                // fails, the earlier tiers stay in place instead of a partly filled table.
                HashMap<String, ArrayList<SizeSpec>> tempPrintPriceTiers = new HashMap<>();
                JSONObject priceTableContent = pt.getJSONObject(priceTableKey);
                JSONArray keys = priceTableContent.names();
                for (int i = 0; i < keys.length(); ++i) {
                    String originalSizeType = keys.optString(i);
                    // Tiers are stored under the converted size key, while the JSON is still read
                    // with the original one.
                    String codedSizeType = SizeTypeController.convertFromResponseSizeKey(originalSizeType);
                    if (priceTableContent.has(originalSizeType)) {
                        JSONObject specs = priceTableContent.getJSONObject(originalSizeType);
                        ArrayList<SizeSpec> sortedTier = new ArrayList<>();
                        JSONArray items = specs.getJSONArray(itemsKey);
                        for (int j = 0; j < items.length(); ++j) {
                            JSONObject item = items.getJSONObject(j);
                            SizeSpec sizeSpec = new SizeSpec();
                            // SizeSpec fields are filled as lowNum into columns, highNum into
                            // rows, freeNum into count and price into scale, and the price lookups
                            // below read them with those meanings. For example, item {lowNum 1,
                            // highNum 99, price 0.1} with a size-level freeNum of 10 stores
                            // columns 1, rows 99, count 10 and scale 0.1.
                            sizeSpec.columns = item.getInt(lowNumKey);
                            sizeSpec.rows = item.getInt(highNumKey);
                            // freeNum is read from the size object, not the item, so every tier of
                            // one size shares the same free count.
                            sizeSpec.count = specs.getInt(freeNumKey);
                            sizeSpec.scale = (float) item.getDouble(priceKey);
                            sortedTier.add(sizeSpec);
                        }
                        tempPrintPriceTiers.put(codedSizeType, sortedTier);
                    }
                }
                // Both fields are set here in sequence, which is what isReady checks.
                priceTables = freePrintTables;
                printPriceTiers = tempPrintPriceTiers;

                // The referrals are kept in memory and also as JSON text under "radiaReferals",
                // which getRadiaReferals reads first.
                if (pt.has(radialReferalsKey)) {
                    radialReferals = pt.getJSONArray(radialReferalsKey);
                    String jsonString = radialReferals.toString();
                    AppPreferences.instance().putString("radiaReferals", jsonString);
                }

                // The in-app message has its own try, so any error here drops only the dialog and
                // parsing continues.
                if (pt.has(inAppMsgKey)) {
                    try {
                        JSONObject msgJson = pt.getJSONObject(inAppMsgKey);
                        String tmpTimeStamp = msgJson.getString(timestampKey);
                        String usedTimeStamp = AppPreferences.instance().getString(timestampKey, "0");

                        boolean blocking = msgJson.has(blockKey) && msgJson.getBoolean(blockKey);
                        // The message goes ahead only when its timestamp is later than the stored
                        // one, or when it is blocking. With stored "100" and an incoming
                        // non-blocking "100", the throw below sends control to the catch, and no
                        // dialog appears. A blocking message passes on every parse.
                        if (Long.parseLong(tmpTimeStamp) > Long.parseLong(usedTimeStamp) || blocking) {
                            AppPreferences.instance().putString(timestampKey, tmpTimeStamp);
                        } else {
                            throw new IllegalArgumentException("In App message time stamp is not correct!");
                        }

                        JSONArray jsonArray = msgJson.getJSONArray(buttonsKey);
                        // One extra slot holds the cancel button, and its URL stays null. With two
                        // server buttons the names are [b0, b1, cancel] and the URLs are [u0, u1,
                        // null].
                        final String[] buttonNames = new String[jsonArray.length() + 1];
                        final String[] buttonUrls = new String[jsonArray.length() + 1];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            buttonNames[i] = jsonArray.getJSONObject(i).getString(nameKey);
                            buttonUrls[i] = jsonArray.getJSONObject(i).getString(urlKey);
                        }
                        buttonNames[jsonArray.length()] = msgJson.getString(cancelButtonKey);

                        // No dialog is built when no activity is available.
                        final Activity activity = FBYActivity.getLastPossibleActivity();

                        final AlertDialog.Builder builder;

                        if (activity != null) {
                            builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(false);

                            // Up to three names fit the builder's own buttons: cancel is always
                            // the negative button, the first server button the positive and the
                            // second the neutral. Four or more names switch to a list of items.
                            if (buttonNames.length <= 3) {
                                builder.setTitle(msgJson.getString(titleKey));
                                builder.setMessage(msgJson.getString(messageKey));

                                // The cancel listener receives the blocking flag, while the other
                                // listeners receive their button's URL.
                                builder.setNegativeButton(buttonNames[buttonNames.length - 1], new UpdateDialogListener(blocking));

                                if (buttonNames.length >= 2) {
                                    builder.setPositiveButton(buttonNames[0], new UpdateDialogListener(buttonUrls[0]));
                                }

                                if (buttonNames.length == 3) {
                                    builder.setNeutralButton(buttonNames[1], new UpdateDialogListener(buttonUrls[1]));
                                }
                            } else {
                                // List mode shows the message but no title. Tapping an item opens
                                // its URL when one exists, and errors from starting the activity
                                // are ignored.
                                builder.setMessage(msgJson.getString(messageKey));
                                builder.setItems(buttonNames, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        try {
                                            if (buttonUrls[item] != null) {
                                                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrls[item]));
                                                try {
                                                    activity.startActivity(browse);
                                                } catch (Exception e) {
                                                }
                                            }
                                            // the last item is the cancel button, which closes the app for blocking messages
                                            if (item == buttonUrls.length - 1 && blocking) {
                                                System.exit(0);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            // The dialog is created and shown inside a Runnable passed to
                            // PurpleRainApp.postInMainQuery, and errors while showing it are
                            // ignored.
                            PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        builder.create().show();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // States are kept as the raw JSON object that getStates returns.
                if (pt.has(statesKey)) {
                    try {
                        states = pt.getJSONObject(statesKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The preload list is chosen by screen type: "ipad" for PAD_3x4, "aspect_ratio_2"
                // for PHONE_1x2 and "other" for the rest. Only a non-empty list reaches
                // ResourceHelper.initPicMap.
                if (pt.has(preloadKey)) {
                    String key = null;
                    DeviceUtils.ScreenType type = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    switch (type) {
                        case PAD_3x4:
                            key = "ipad";
                            break;
                        case PHONE_1x2:
                            key = "aspect_ratio_2";
                            break;
                        default:
                            key = "other";
                            break;
                    }

                    try {
                        JSONObject preloads = pt.optJSONObject(preloadKey);
                        if (preloads != null) {
                            JSONArray list = preloads.optJSONArray(key);
                            if (list != null && list.length() > 0) {
                                ResourceHelper.getInstance().initPicMap(list);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Each constant is compared with the stored value, using the same resource default
                // on both sides, and is written only when it differs. Each has its own try, so one
                // failure does not skip the others.
                if (pt.has(constsKey)) {
                    JSONObject consts = pt.optJSONObject(constsKey);
                    try {
                        String tmpName = consts.optString(hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART));
                        if (!AppPreferences.instance().getString(hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART)).equals(tmpName)) {
                            AppPreferences.instance().putString(hcNameKey, tmpName);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        String tmpDialogTitle = consts.optString(hcDialogTitleKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD));
                        if (!AppPreferences.instance().getString(hcDialogTitleKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD)).equals(tmpDialogTitle)) {
                            AppPreferences.instance().putString(hcDialogTitleKey, tmpDialogTitle);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        String tmpDialogMessage = consts.optString(hcDialogMessageKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD).toLowerCase());
                        if (!AppPreferences.instance().getString(hcDialogMessageKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD).toLowerCase()).equals(tmpDialogMessage)) {
                            AppPreferences.instance().putString(hcDialogMessageKey, tmpDialogMessage);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        String mugDrawerItemName = consts.optString(mugDrawerItemNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_MUG));
                        if (!AppPreferences.instance().getString(mugDrawerItemNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_MUG)).equals(mugDrawerItemName)) {
                            AppPreferences.instance().putString(mugDrawerItemNameKey, mugDrawerItemName);
                        }
                    } catch (Exception e) {
                    }
                }

                // Picks background, background_ipad or background_aspect_ratio_2 by screen type.
                // The URL is always kept in the field but saved only when non-empty; otherwise
                // getRewardsWelcomeUrl keeps using its built-in default.
                if (pt.has("rewards_screen0")) {
                    JSONObject reward_screen_config = pt.getJSONObject("rewards_screen0");
                    String url;
                    String key = "background";
                    DeviceUtils.ScreenType type = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    switch (type) {
                        case PAD_3x4:
                            key = "background_ipad";
                            break;
                        case PHONE_1x2:
                            key = "background_aspect_ratio_2";
                            break;
                        default:
                            break;

                    }
                    url = reward_screen_config.optString(key);
                    rewardsWelcomeUrl = url;
                    if (!TextUtils.isEmpty(rewardsWelcomeUrl)) {
                        AppPreferences.instance().putString("reward_welcome_url", rewardsWelcomeUrl);
                    }
                }
                // The invite and earn message flag is true only when ab_test.reward equals
                // "reward" ignoring case, so "Reward" gives true and "invite" gives false. The
                // flag is left unchanged when ab_test is absent.
                JSONObject ab_test = pt.optJSONObject("ab_test");
                if (ab_test != null) {
                    String reward_string = ab_test.optString("reward", "");
                    reward_string = reward_string.toLowerCase();
                    boolean show_reward = reward_string.equals("reward");
                    AppPreferences.instance().putBoolean("reward_invite_earn_message_tag", show_reward);
                }

                // Kept from an earlier parse when the key is absent.
                if (pt.has("mug_confirm_notice_texts")) {
                    mugConfirmNoticeTexts = pt.optJSONObject("mug_confirm_notice_texts");
                }

                // Cleared when absent, so getInviteAndEarnRule then returns an empty string.
                if (pt.has("invite_link_rule")) {
                    inviteLinkRule = pt.getJSONObject("invite_link_rule");
                } else {
                    inviteLinkRule = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the invite_earn text when isInviteEarn is true and the reward text otherwise. The
     * result is empty when there is no rule, when the chosen key is missing, or when getString
     * fails.
     */
    public static String getInviteAndEarnRule(boolean isInviteEarn) {
        if (inviteLinkRule == null) return "";
        String rule = "";
        if (isInviteEarn) {
            if (inviteLinkRule.has("invite_earn")) {
                try {
                    rule = inviteLinkRule.getString("invite_earn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (inviteLinkRule.has("reward")) {
                try {
                    rule = inviteLinkRule.getString("reward");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return rule;
    }

    /**
     * When the in-memory list is empty, rebuilds it from the JSON text saved under drawer_list. An
     * empty or invalid saved value makes the JSONArray constructor throw, which is logged and
     * leaves the list empty. A copy is returned, so changing it does not touch the cached items.
     */
    public static ArrayList<DrawerItem> getDrawerList() {
        if (drawerItems == null || drawerItems.isEmpty()) {
            if (drawerItems == null) {
                drawerItems = new ArrayList<DrawerItem>();
            }
            try {
                JSONArray drawerConfig = new JSONArray(AppPreferences.instance().getString("drawer_list", ""));
                if (drawerConfig.length() > 0) {
                    parseDrawerItems(drawerConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList<DrawerItem> tmpList = new ArrayList<DrawerItem>();
        tmpList.addAll(drawerItems);
        return tmpList;
    }

    /**
     * Preferences come first: a non-empty stored string is parsed again on every call. The
     * in-memory field, which may be null, is returned only when nothing is stored or parsing
     * fails.
     */
    public static JSONArray getRadiaReferals() {
        try {
            String radiaReferalsSrc = AppPreferences.instance().getString("radiaReferals", null);
            if (radiaReferalsSrc != null && !radiaReferalsSrc.isEmpty())
                return new JSONArray(radiaReferalsSrc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return radialReferals;
    }


    /**
     * Clears the list, then adds each object entry. An entry without id makes getString throw and
     * is skipped on its own. Non-empty new and tapped icon URLs are collected and passed to
     * ResourceHelper.initPicMap in one call, which happens even when none were found.
     */
    private static void parseDrawerItems(JSONArray array) {
        drawerItems.clear();
        JSONArray temp = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.optJSONObject(i);
            if (itemJson != null) {
                try {
                    DrawerItem tmpItem = new DrawerItem();
                    tmpItem.setId(itemJson.getString("id"));
                    tmpItem.setType(itemJson.optString("type"));
                    tmpItem.setIcon_url_new(itemJson.optString("icon_url_new"));
                    tmpItem.setIcon_url_tapped(itemJson.optString("icon_url_tapped"));
                    tmpItem.setText(itemJson.optString("text"));
                    tmpItem.setTarget_url(itemJson.optString("target_url"));

                    drawerItems.add(tmpItem);

                    if (!TextUtils.isEmpty(tmpItem.getIcon_url_new())) {
                        temp.put(tmpItem.getIcon_url_new());
                    }
                    if (!TextUtils.isEmpty(tmpItem.getIcon_url_tapped())) {
                        temp.put(tmpItem.getIcon_url_tapped());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ResourceHelper.getInstance().initPicMap(temp);
    }

    /**
     * Value of the config's remind flag from the last parse.
     */
    public static boolean getRemind10PhotosServer() {
        return remind10PhotosServer;
    }

    public static boolean getRemind10PhotosDeeplink() {
        return remind10PhotosDeeplink;
    }

    /**
     * The only writer of the deeplink flag.
     */
    public static void setRemind10PhotosDeeplink(boolean val) {
        remind10PhotosDeeplink = val;
    }

    public static ArrayList<String> getPaymentMethods() {
        return paymentMethods;
    }

    public static ArrayList<String> getBlockZips() {
        return blockZips;
    }

    /**
     * Unit price of the first tier whose range holds a quantity of 10, with free prints ignored.
     * With tiers 1–49 at 0.15 and 50–99 at 0.10, the result is 0.15. Returns 0 when no tiers are
     * loaded, the product is unknown, or no tier covers 10.
     */
    public static float getSinglePrice(String productId) {
        if (printPriceTiers != null) {
            ArrayList<SizeSpec> table = printPriceTiers.get(productId);
            if (table != null) {
                for (SizeSpec item : table) {
                    if (10 >= item.columns && 10 <= item.rows) {
                        return item.scale;
                    }
                }
            }
        }

        return 0.0f;
    }

    /**
     * Finds the first tier whose range holds the quantity, subtracts its free count with a floor
     * of zero, and multiplies the rest by its price. Quantity 60 in tier 50–99 with freeNum 50 and
     * price 0.10 charges 10 × 0.10, about 1.0. Quantity 30 with freeNum 50 charges 0. No matching
     * tier gives 0.
     */
    public static float getPrintPrice(String productId, int quantity) {
        if (printPriceTiers != null) {
            ArrayList<SizeSpec> table = printPriceTiers.get(productId);
            if (table != null) {
                for (SizeSpec item : table) {
                    if (quantity >= item.columns && quantity <= item.rows) {
                        int toCharge = Math.max(0, quantity - item.count);
                        return toCharge * item.scale;
                    }
                }
            }
        }

        return 0.0f;
    }

    /**
     * Free count of the first tier covering the quantity, or 0 when there is no table or no
     * matching tier. Because freeNum is stored per size, every matching tier of one size returns
     * the same number.
     */
    public static int getFreeNumbers(String productId, int quantity) {
        if (printPriceTiers != null) {
            ArrayList<SizeSpec> table = printPriceTiers.get(productId);
            if (table == null) {
                return 0;
            }
            for (SizeSpec item : table) {
                if (quantity >= item.columns && quantity <= item.rows) {
                    return item.count;
                }
            }
        }

        return 0;
    }


    /**
     * One navigation drawer entry, filled by parseDrawerItems from a drawer_list object. The
     * accessor names follow the JSON field names the values come from.
     */
    public static class DrawerItem {
        private String id;
        private String type;
        private String iconUrlNew;
        private String iconUrlTapped;

        private String text;
        private String targetUrl;

        public String getIcon_url_new() {
            return iconUrlNew;
        }

        public String getIcon_url_tapped() {
            return iconUrlTapped;
        }

        public String getId() {
            return id;
        }

        public String getTarget_url() {
            return targetUrl;
        }

        public String getText() {
            return text;
        }

        public void setIcon_url_new(String icon_url_new) {
            this.iconUrlNew = icon_url_new;
        }

        public void setIcon_url_tapped(String icon_url_tapped) {
            this.iconUrlTapped = icon_url_tapped;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTarget_url(String target_url) {
            this.targetUrl = target_url;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Fetches developer preferences through FreePrintsAPI and parses them. listener.priceReadyNow
     * runs after both success and failure, so it signals that the request has finished, not that
     * it succeeded; isReady tells whether price tiers exist.
     */
    public static void update(final PriceListener listener) {
        FreePrintsAPI.getsInstance().developerPreferences(new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject policyContent) {
                RemoteConfig.parseConfig(policyContent);
                // Holiday card work runs unless the config sets non_holiday to true.
                boolean non_holiday = AndroidUtils.optBoolean(policyContent, nonHolidayKey, false);
                if (!non_holiday) {

                    PriceTable.update();

                    // The observer is added before updateFromServer is called, so it is in place
                    // whenever the template manager reports back. On success it starts a thread
                    // that caches every template image and then removes itself.
                    HolidayCardTemplateManager.getInstance().addObserver(
                            new HolidayCardTemplateManager.LayoutTemplateListener() {
                                @Override
                                public void LayoutTemplateFailed(String message) {
                                    Logger2.d("zzzzz", "StartActivity--->LayoutTemplateFailed, TemplateFailed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                }

                                @Override
                                public void LayoutTemplateSucceeded() {
                                    // Captured because, inside the anonymous Thread subclass
                                    // below, this refers to the thread and not to the listener.
                                    final HolidayCardTemplateManager.LayoutTemplateListener templateListener = this;
                                    new Thread() {
                                        public void run() {
                                            super.run();
                                            HolidayCardTemplateManager.getInstance().cacheAllTemplateImage();
                                            HolidayCardTemplateManager.getInstance().removeObserver(templateListener);
                                        }
                                    }.start();
                                }
                            });

                    HolidayCardTemplateManager.getInstance().updateFromServer();
                }


                // Runs after parseConfig and after the holiday card refresh has been started, not
                // after it has finished.
                if (listener != null) {
                    listener.priceReadyNow();
                }
            }

            @Override
            public void onFailed(JSONObject errorContent) {
                if (listener != null) {
                    listener.priceReadyNow();
                }
            }
        });
    }

    /**
     * Color string from fp_space_color, "#000000" by default.
     */
    public static String getSpaceColor() {
        return spaceColor;
    }

    /**
     * A built-in default URL is chosen by screen type in the same way parseConfig chooses its key.
     * A reward_welcome_url saved by parseConfig overrides it.
     */
    public static String getRewardsWelcomeUrl() {
        String url = "http://cdn.photoapp.example/images/backend/app_assets/reward_screen_0_iphone.jpg";
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                url = "http://cdn.photoapp.example/images/backend/app_assets/reward_screen_0_ipad.jpg";
                break;
            case PHONE_1x2:
                url = "http://cdn.photoapp.example/images/backend/app_assets/reward_screen_0_aspect_ratio_2.jpg";
                break;
            default:
                break;
        }
        String tempRewardsWelcomeUrl = AppPreferences.instance().getString("reward_welcome_url", url);
        return tempRewardsWelcomeUrl;
    }

    /**
     * Flag written from ab_test.reward; false if no config ever carried ab_test.
     */
    public static boolean isShowRewardsOrInviteEarnMessage() {
        return AppPreferences.instance().getBoolean("reward_invite_earn_message_tag", false);
    }

    /**
     * Falls back to the TXT_RESTORE_HOLIDAY_CART string when no hc_name was stored.
     */
    public static String getNameForHCPCU() {
        return AppPreferences.instance().getString(hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART));
    }

    public static String getDialogTitleForHCPCU() {
        return AppPreferences.instance().getString(hcDialogTitleKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD));
    }

    /**
     * The default is the lower-cased TXT_HC_HOLIDAYCARD text, matching the default parseConfig
     * compares against.
     */
    public static String getDialogMessageForHCPCU() {
        return AppPreferences.instance().getString(hcDialogMessageKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD).toLowerCase());
    }

    /**
     * Falls back to the TXT_FREE_PHOTO_MUG string when nothing was stored.
     */
    public static String getNameForMugDrawer() {
        return AppPreferences.instance().getString(mugDrawerItemNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_FREE_PHOTO_MUG));
    }

    /**
     * Returns the live map, not a copy, so its contents change when a later config refills the
     * pillow templates.
     */
    public static HashMap<String, com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate> getPillowTemplates() {
        return pillowTemplates;
    }

    /**
     * Returns null for an empty id, an empty map, or an id with no template.
     */
    public static com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate getPillowTemplate(String templateId) {
        com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate template = null;
        if (!TextUtils.isEmpty(templateId) && pillowTemplates != null && pillowTemplates.size() > 0) {
            template = pillowTemplates.get(templateId);
        }

        return template;
    }

    public static HashMap<String, String> getPillowOverlays() {
        return pillowOverlays;
    }

    //mug
    public static HashMap<String, LayoutTemplate> getMugTemplates() {
        return mugTemplates;
    }

    /**
     * Returns null for an empty id, an empty map, or an id with no template.
     */
    public static LayoutTemplate getMugTemplate(String templateId) {
        LayoutTemplate template = null;
        if (!TextUtils.isEmpty(templateId) && mugTemplates != null && mugTemplates.size() > 0) {
            template = mugTemplates.get(templateId);
        }

        return template;
    }

    /**
     * Live map of mug overlay strings keyed as sent by the server.
     */
    public static HashMap<String, String> getMugOverlays() {
        return mugOverlays;
    }

    /**
     * Raw mug_confirm_notice_texts object; null until a config supplied it.
     */
    public static JSONObject getmMugConfirmNoticeTexts() {
        return mugConfirmNoticeTexts;
    }

}
