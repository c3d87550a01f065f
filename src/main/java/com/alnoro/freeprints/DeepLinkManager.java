/*
 * Keeps the app's deep-link state. Incoming URLs are parsed into key/value pairs and filtered by
 * campaign source, Branch click time and overlay domain. What passes is stored as a newest-first
 * list of items, saved as a JSON string in AppPreferences. The first item not yet marked applied
 * is the active one, and every getter for promo code, overlay URL, user source, type and jump flag
 * reads from it. Separate preference entries hold campaign values with expiry times, invite codes,
 * the referral and a history of launched overlay URLs. Screens call the jump methods later to
 * reach the page a link asks for, then mark codes applied once used.
 */
package com.alnoro.freeprints;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.CartChangeTracker.CartChangeReason;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.LockedRewardsFragment;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager.EntryPoint;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.freeprints.workflow.pages.upsell.LoadingActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through sharedController(); the constructor reloads persisted state, so any instance
 * starts from what save() last wrote.
 */
public class DeepLinkManager {
    private static final String TAG = "c";
    /**
     * Created lazily by sharedController() and then kept in this static field.
     */
    private static DeepLinkManager sharedInstance = null;
    /**
     * Preference key for the JSON array written by save() and read by loadFromStorage(); renaming
     * it leaves earlier stored items unreadable.
     */
    private static String PROMO_DATA_KEY = "kDeepLink_PromoCode_Data";
    private static boolean initialized = false;
    /**
     * Type codes stored in DeepLinkItem.type and persisted with it, so existing values must keep
     * their numbers; processDeepLinkJump() dispatches on them.
     */
    public static int TYPE_PROMO = 1;
    public static int TYPE_ORDER_HISTORY = 2;
    public static int TYPE_SIGN_UP = 3;
    public static int TYPE_SIGN_IN = 4;
    public static int TYPE_SHOPPING_CART = 5;
    public static int TYPE_INVITE_AND_EARN = 6;
    public static int TYPE_CONTACT_US = 7;
    public static int TYPE_OVERLAY = 8;
    public static int TYPE_MY_DEALS = 9;
    public static int TYPE_EARN_BONUS_PRINTS = 10;
    public static int TYPE_ACCOUNT_SETTINGS = 11;

    /**
     * Field names inside each persisted item object, and for the referral and invite values the
     * preference keys themselves; they are matched exactly as spelled, so any change of spelling
     * loses data saved under the old one.
     */
    public static String KEY_PROMO_URL = "kDeepLink_PromoCode_Url";
    public static String KEY_PROMO_TYPE = "kDeepLink_PromoCode_Type";
    public static String KEY_PROMO_BODY = "kDeepLink_PromoCode_Body";
    public static String KEY_PROMO_APPLIED = "kDeelLink_PromoCode_Applied";
    public static String KEY_REFERRAL = "kDeepLink_Referral";
    public static String KEY_OVERLAY_URL = "kDeelLink_Overlay_Url";
    public static String KEY_OVERRIDE_NEW_USER = "kDeelLink_OverrideNewUser";
    public static String KEY_USER_SOURCE = "kDeelLink_User_Source";
    public static String KEY_INVITE_CODE = "kDeelLink_Invite_Code"; // Invite and Earn
    public static String KEY_INVITE_URL = "kDeelLink_Invite_URL"; // Invite and Earn
    public static String KEY_JUMPED = "kDeelLink_Jumped";
    /**
     * Promo model
     *
     */
    public class DeepLinkItem {

        public String url;
        /**
         * Starts at 0, the int default, until a parameter sets it; only loadFromStorage() falls
         * back to TYPE_PROMO, and only when the stored field is absent.
         */
        public int type;
        public String promoCode;
        /**
         * Once true, the item is skipped by getFirstUnAppliedDeepLink() and so no longer feeds any
         * getter.
         */
        public boolean applied;
        /**
         * Text after the first '|' in a jump value, e.g. 'signin|abc' gives 'abc'; save() does not
         * write it, so it lives only in memory.
         */
        public String param;
        //        user launched overlay
        public String overlayUrl;
        /**
         * True only for override_newuser=1; read by isOverrideNewUser() through
         * getOverrideNewUser().
         */
        public boolean overrideNewUser;
        public String userSource;
        public boolean jumped;

        public DeepLinkItem() {
            jumped = false;
        }

        /**
         * True only when all five text fields are empty; type and the boolean flags are ignored,
         * and since applyDeepLinkParams() sets url first, an item built from a non-empty url is
         * never empty.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(url)
                    && TextUtils.isEmpty(promoCode)
                    && TextUtils.isEmpty(param)
                    && TextUtils.isEmpty(overlayUrl)
                    && TextUtils.isEmpty(userSource);
        }
    }

    /**
     * New items go in at index 0, so the list runs newest first and the first unapplied entry is
     * the active deep link.
     */
    private List<DeepLinkItem> deepLinks;
    public String referral = "";

    /**
     * Compared by setCurrentPromoCodeApplied() to choose which items to mark; nothing in this
     * class assigns it.
     */
    public String currentPromoCode;

    /**
     * Set from the pcu parameter and set to null by dealWithDeepLinkPCU() once handled.
     */
    public String pcuValue = ""; // e.g. holidaycard or mug
    /**
     * Built from the products and banner parameters, with 'default' filled in as the first
     * product; passed on and nulled by dealWithDeepLinkPCU().
     */
    public JSONObject upsellParams;

    /**
     * Origin of a link: FACEBOOK always passes isSourceAllowed(), BRANCH is the only source
     * rejected outright when refused and checked against click time, and name() is what gets
     * stored in utm_from and sent, lower-cased, to tracking.
     */
    public enum DeepLinkSource {
        BRANCH, FACEBOOK, OTHERS, PUSH
    }

    // Branch partner info
    public String lastBranchPartner;
    public String inviteCode = "";
    public String inviteUrl = "";
    /**
     * Click time of the newest accepted Branch link, mirrored in preference
     * 'last_branch_click_timestamp'; Branch links with an older +click_timestamp are rejected.
     */
    public Long lastBranchClickTimestamp = 0l;

    /**
     * Constructor
     *
     */
    public DeepLinkManager() {
        this.deepLinks = new ArrayList<DeepLinkItem>();

        // Runs on every construction, so state comes from preferences rather than starting blank.
        loadFromStorage();
    }

    private void loadFromStorage() {
        try {
            // Load the data
            lastBranchClickTimestamp = AppPreferences.instance().getLong("last_branch_click_timestamp", 0L);
            lastBranchPartner = AppPreferences.instance().getString("last_branch_partner", "");
            referral = AppPreferences.instance().getString(KEY_REFERRAL, "");
            String data = AppPreferences.instance().getString(PROMO_DATA_KEY, null);

            // A missing entry and an empty string both leave deepLinks as the empty list from the
            // constructor; the invite fields further down are read only when a non-empty array is
            // present.
            if (data != null) {
                if (data.isEmpty()) {
                    return;
                }

                List<DeepLinkItem> newDeepLinks = new ArrayList<DeepLinkItem>();

                // A parse error, or an element that is not a JSON object, throws to the catch
                // below; deepLinks is assigned only after the loop finishes, so the list already
                // in place stays.
                JSONArray items = new JSONArray(data);
                for (int i = 0; i < items.length(); i++) {
                    DeepLinkItem d = new DeepLinkItem();

                    JSONObject itemJson = (JSONObject) items.get(i);
                    d.url = itemJson.optString(KEY_PROMO_URL);
                    // The fields read here match the ones save() writes; optString gives an empty
                    // string for any field that save() left out because it was null.
                    d.type = itemJson.optInt(KEY_PROMO_TYPE, TYPE_PROMO);
                    d.promoCode = itemJson.optString(KEY_PROMO_BODY);
                    d.applied = itemJson.optBoolean(KEY_PROMO_APPLIED);
                    d.overlayUrl = itemJson.optString(KEY_OVERLAY_URL);
                    d.overrideNewUser = itemJson.optBoolean(KEY_OVERRIDE_NEW_USER);
                    d.userSource = itemJson.optString(KEY_USER_SOURCE);
                    d.jumped = itemJson.optBoolean(KEY_JUMPED);

                    newDeepLinks.add(d);
                }

                inviteCode = AppPreferences.instance().getString(KEY_INVITE_CODE, "");
                inviteUrl = AppPreferences.instance().getString(KEY_INVITE_URL, "");

                deepLinks = newDeepLinks;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFeedbackPage(Activity fbyActivity) {
        //  For start activity: Jump to main page, contact us page directly
        if (fbyActivity instanceof StartActivity) {
            ((StartActivity) fbyActivity).jumpToFeedbackFragmentFromDeeplink();
        }
        // For other pages, jump to main page, contact us page directly
        else {
            // Outside StartActivity, StartActivity is restarted with CLEAR_TOP so activities above
            // it close, and the page is chosen by the extra below.
            Intent myIntent = new Intent(fbyActivity, StartActivity.class);
            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 2 is the value this class sends for the contact-us page; openAccountSettings() sends
            // 1 for account settings.
            myIntent.putExtra("JUMP_TO_PAGE", 2);
            fbyActivity.startActivity(myIntent);
            fbyActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Returns the user from a rewards flow according to entryPoint. From the drawer, an existing
     * StartActivity shows the rewards fragment and stays open, while other drawer callers and
     * DEEP_LINK set LockedRewardsFragment.LAYOUT_MODE as the result and finish. ORDER_SUMMARY
     * clears the cart and reopens StartActivity before finishing, and any other entry point does
     * nothing.
     */
    private void handleRewardsDeepLink(FBYActivity previousActivity, EntryPoint entryPoint) {
        if (entryPoint == EntryPoint.DRAWER) {
            if (previousActivity instanceof StartActivity) {
                ((StartActivity) previousActivity).showRewardFragment();
                return;
            } else {
                previousActivity.setResult(LockedRewardsFragment.LAYOUT_MODE);
            }
        } else if (entryPoint == EntryPoint.ORDER_SUMMARY) {
            // The cart guid and reason are recorded before ClearCartItems runs, so the record
            // refers to the cart being discarded.
            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeReason.REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY);

            PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.BacktoHome);
            Intent launchNewHomePage = new Intent(previousActivity, StartActivity.class);
            launchNewHomePage.addCategory(Intent.CATEGORY_DEFAULT);
            launchNewHomePage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            previousActivity.startActivity(launchNewHomePage);
            previousActivity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else if (entryPoint == EntryPoint.DEEP_LINK) {
            previousActivity.setResult(LockedRewardsFragment.LAYOUT_MODE);
        } else {
            return;
        }

        // Reached by every branch except the drawer-on-StartActivity case and unknown entry
        // points.
        previousActivity.finish();
    }

    /**
     * True when the active item, the first unapplied one, has a non-empty promo code.
     */
    private boolean isPromoCodePresent(int regionID) {
        if (!TextUtils.isEmpty(getPromoCode())) {
            return true;
        }

        return false;
    }

    /**
     * Decides whether a new link may replace an earlier campaign's attribution, using the saved
     * utm_from source, the saved branch_partner and the campaign value while it has not expired.
     * Facebook links always pass. While an unexpired Facebook campaign is stored, every other
     * source is refused. While an unexpired Branch campaign with a saved partner is stored, a
     * saved Facebook partner accepts only links whose partner is Facebook, and any other saved
     * partner accepts only links that name some partner.
     */
    private boolean isSourceAllowed(String regionID, DeepLinkSource source) {
        String from = AppPreferences.instance().getString("utm_from", "");

        String branchPartner = AppPreferences.instance().getString("branch_partner", "");

        String existingUtm = getCampainValue();
        // Branch link: a saved Facebook partner only accepts Facebook partners, other saved partners need a partner.
        // Facebook link: a saved Facebook campaign value blocks links from other sources.

        // Deep links from Facebook are always allowed
        if (source == DeepLinkSource.FACEBOOK) {
            return true;
        }

        // A Facebook campaign value is received before, links from other sources are not allowed
        if (DeepLinkSource.FACEBOOK.name().equals(from) && (!TextUtils.isEmpty(existingUtm)) && (source != DeepLinkSource.FACEBOOK)) {
            return false;
        }

        // Example: saved utm_from BRANCH, saved partner 'PartnerA' and an unexpired campaign; a
        // new link with no ~advertising_partner_name gives false, and the same link naming
        // 'PartnerB' gives true.
        if (DeepLinkSource.BRANCH.name().equals(from) && (!TextUtils.isEmpty(existingUtm)) && (!TextUtils.isEmpty(branchPartner))) {
            if (branchPartner.equalsIgnoreCase("Facebook")) {
                // The saved partner is compared ignoring case, but the new regionID must equal
                // 'Facebook' exactly.
                if (TextUtils.isEmpty(regionID) || (!regionID.equals("Facebook"))) {
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(regionID)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Apply the deeplink param
     *
     * @param url
     * @param params
     * @param source
     */
    private boolean applyDeepLinkParams(String url, HashMap<String, String> params, DeepLinkSource source) {
        // Returns true only when at least one recognised key is present and the item survives the
        // source, click-time, overlay-domain and mug-purchase checks; on true the new item
        // replaces the whole list and is saved.
        if (params != null && params.size() != 0) {
            List<DeepLinkItem> newDeepLinks = new ArrayList<DeepLinkItem>();
            DeepLinkItem newItem = new DeepLinkItem();
            newItem.url = url;

            boolean ok = false;
            JSONObject upsell = null;

            // The Branch advertising partner, or null for links without one; it drives
            // isSourceAllowed(), the Facebook exemption on click time and the campaign expiry
            // length.
            String regionID = params.get("~advertising_partner_name");
            //	Run through all the properties
            for (String key : params.keySet()) {
                //	If plain promocode
                if (key.compareToIgnoreCase("promo") == 0) {
                    //	Promo base
                    newItem.promoCode = params.get(key);
                    newItem.applied = false;
                } else if (key.compareToIgnoreCase("ten_photo_overlay") == 0) {
                    // Any value other than 1 (ignoring case) turns the reminder flag off. This
                    // branch, like the referral, pcu, banner and friend branches, takes effect at
                    // once, even if the link is rejected further down.
                    RemoteConfig.setRemind10PhotosDeeplink(params.get(key).equalsIgnoreCase("1"));
                } else if (key.compareToIgnoreCase("referral") == 0) {
                    setDeepLinkReferral(params.get(key));
                } else if (key.compareToIgnoreCase("pcu") == 0) {
                    pcuValue = params.get(key);
                } else if (key.compareToIgnoreCase("products") == 0) {
                    // Example: products=mug|card becomes the array [mug, card], and later
                    // 'default' is set to mug if no default exists.
                    String productString = params.get(key);
                    JSONArray productArray = new JSONArray();
                    String[] split = productString.split("\\|");
                    for (String s : split) {
                        productArray.put(s);
                    }
                    if (upsell == null) {
                        upsell = new JSONObject();
                    }
                    try {
                        upsell.put("products", productArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (key.compareToIgnoreCase("banner") == 0) {
                    String banner = params.get(key);
                    try {
                        if (upsell == null) {
                            upsell = new JSONObject();
                        }
                        // A '%@' placeholder is filled with a device-specific suffix for two
                        // images preloaded through initPicMap. For example 'b%@.png' gives
                        // 'b_ipad.png' and 'b_welcome_ipad.png' on PAD_3x4, 'b_aspect_ratio_2.png'
                        // and 'b_welcome_aspect_ratio_2.png' on PHONE_1x2, and otherwise 'b.png'
                        // and 'b_welcome.png'. The unreplaced pattern is what goes into upsell.
                        if (banner.contains("%@")) {
                            String size_3x2, welcomescreen;

                            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                                case PAD_3x4:
                                    size_3x2 = "_ipad";
                                    break;

                                case PHONE_1x2:
                                    size_3x2 = "_aspect_ratio_2";
                                    break;

                                default:
                                    size_3x2 = "";
                                    break;
                            }
                            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                                case PAD_3x4:
                                    welcomescreen = "_welcome_ipad";
                                    break;

                                case PHONE_1x2:
                                    welcomescreen = "_welcome_aspect_ratio_2";
                                    break;

                                default:
                                    welcomescreen = "_welcome";
                                    break;
                            }
                            JSONArray picArray = new JSONArray();
                            picArray.put(banner.replace("%@", size_3x2));
                            picArray.put(banner.replace("%@", welcomescreen));
                            ResourceHelper.getInstance().initPicMap(picArray);
                        }
                        upsell.put("banner", banner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (key.compareToIgnoreCase("overlay_url") == 0) {
                    // Both overlay keys mark the item TYPE_OVERLAY. HashMap iteration order is
                    // unspecified, so when a link also carries a jump key, which type remains
                    // depends on that order.
                    newItem.type = TYPE_OVERLAY;
                    newItem.overlayUrl = params.get(key);
                } else if (key.compareToIgnoreCase("override_newuser") == 0) {
                    newItem.type = TYPE_OVERLAY;
                    newItem.overrideNewUser = params.get(key).equals("1");
                } else if (key.compareToIgnoreCase("user_source") == 0) {
                    newItem.userSource = params.get(key);
                } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("signup")) {
                    newItem.type = TYPE_SIGN_UP;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("signin")) {
                    newItem.type = TYPE_SIGN_IN;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.equalsIgnoreCase("jump") && params.get(key).contains("shoppingcart")) {
                    newItem.type = TYPE_SHOPPING_CART;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("orderhistory")) {
                    newItem.type = TYPE_ORDER_HISTORY;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("invite_and_earn")) {
                    newItem.type = TYPE_INVITE_AND_EARN;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("earn_bonus_prints")) {
                    newItem.type = TYPE_EARN_BONUS_PRINTS;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("contact_us")) {
                    newItem.type = TYPE_CONTACT_US;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("mydeals")) {
                    newItem.type = TYPE_MY_DEALS;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.compareToIgnoreCase("jump") == 0 && params.get(key).contains("account_settings")) {
                    newItem.type = TYPE_ACCOUNT_SETTINGS;
                    String[] param = params.get(key).split("\\|");
                    if (param.length > 1) {
                        String strParam = param[1];
                        newItem.param = strParam;
                    }
                } else if (key.equalsIgnoreCase("friend")) {

                    // A friend code is written straight to preferences, with the full link as the
                    // invite URL; an empty value stores nothing but still counts as recognised.
                    String invite_code = params.get(key);
                    if (!TextUtils.isEmpty(invite_code)) {
                        setDeepLinkInviteCode(invite_code);

                        setDeepLinkUrl(url);
                    }
                } else if (key.equalsIgnoreCase("~advertising_partner_name") || key.contains("utm")) {
                    // Campaign keys only mark the link as handled
                } else {
                    continue;
                }

                // Only keys that reach this line make the link actionable; unknown keys bypass it
                // through continue.
                ok = true;
            }

            if (!ok) {
                return false;
            } else {
                // When the source is refused, a Branch link is dropped outright, while other
                // sources keep the item but lose the overlay and promo code, leaving its url, jump
                // type and user source.
                if (!isSourceAllowed(regionID, source)) {
                    if (DeepLinkSource.BRANCH == source) {
                        return false;
                    } else {
                        newItem.overlayUrl = null;
                        newItem.promoCode = null;
                    }
                }
            }

            // Branch links clicked before the last recorded click are ignored, unless the partner is Facebook.
            if (DeepLinkSource.BRANCH == source) {
                // The exemption applies when either this link's partner or the last recorded
                // partner is Facebook, compared ignoring case.
                if ((!TextUtils.isEmpty(regionID) && regionID.equalsIgnoreCase("Facebook")) ||
                        (!TextUtils.isEmpty(lastBranchPartner) && lastBranchPartner.equalsIgnoreCase("Facebook"))) {
                    //From Facebook, we allow to receive.
                } else if (params.containsKey("+click_timestamp")) {
                    long clickTimestamp = 0l;
                    try {
                        // An unparsable timestamp stays 0, which is rejected whenever a positive
                        // click time was recorded before. Example: with 1500 stored, an incoming
                        // 1400 gives false, while 1500 is accepted and stored again.
                        clickTimestamp = Long.parseLong(params.get("+click_timestamp"));
                    } catch (NumberFormatException e) {
                    }

                    if (clickTimestamp < lastBranchClickTimestamp) {//Ignore old timestamp regardless of the partner
                        return false;
                    } else {
                        lastBranchClickTimestamp = clickTimestamp;
                        AppPreferences.instance().putLong("last_branch_click_timestamp", lastBranchClickTimestamp);
                    }
                }

                // Runs for every Branch link that gets this far, including ones without a partner,
                // which store null. It runs before the overlay and mug checks below, so a link
                // rejected there has still updated the partner and click time.
                lastBranchPartner = regionID;
                //save last partner
                AppPreferences.instance().putString("last_branch_partner", lastBranchPartner);
            }

            // Overlay links whose domain RegionConfig rejects are refused after a tracking event;
            // accepted ones set the overlay expiry from the link before anything else is saved.
            if (!TextUtils.isEmpty(newItem.overlayUrl)) {
                if (!RegionConfig.isOverlayUrlValidDomain(newItem.overlayUrl)) {
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink not support!", "url=" + newItem.overlayUrl + ", " + ServerUrls.getInstallID(), 1L);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return false;
                }

                recordOverlayUrlExpiryValue(params);

                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink is coming!", "url=" + newItem.overlayUrl + ", " + ServerUrls.getInstallID(), 1L);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            // Because url was copied onto the item, this holds whenever the url is non-empty.
            if (!newItem.isEmpty()) {
                // Detection is reported asynchronously; the callbacks only log, and the code below
                // does not wait for them.
                FreePrintsAPI.getsInstance().trackDeeplinkDetected(url, source.name().toLowerCase(), new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onFailed(JSONObject error) {
                        Logger2.logDebug("trackDeeplinkDetected", error == null ? "" : error.toString());
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        Logger2.logDebug("trackDeeplinkDetected", result == null ? "" : result.toString());
                    }
                });

                //	Add the new promo item
                newDeepLinks.add(0, newItem);

                if (upsell != null) {
                    // When only products were given, the first product becomes the default, e.g.
                    // [mug, card] gives default mug.
                    if (!upsell.has("default") && upsell.has("products")) {
                        try {
                            upsell.put("default", upsell.getJSONArray("products").optString(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    //For mug-cup PCU deeplink
                    String finalUrl = url;
                    // For mug links the promo code is appended when the url lacks 'promo=' (a
                    // case-sensitive check), using '&' if the url already has '?' and '?'
                    // otherwise. The resulting string is the key MugItemCache checks, so an
                    // already purchased link is refused before the list or upsellParams change.
                    if ("mug".equalsIgnoreCase(pcuValue) && !TextUtils.isEmpty(finalUrl)) {
                        if (finalUrl.contains("promo=") == false && !TextUtils.isEmpty(newItem.promoCode)) {
                            if (finalUrl.contains("?")) {
                                finalUrl = finalUrl + "&promo=" + newItem.promoCode;
                            } else {
                                finalUrl = finalUrl + "?promo=" + newItem.promoCode;
                            }
                        }

                        if (MugItemCache.getInstance().isPurchasedDeeplink(finalUrl)) {
                            return false;
                        }
                        MugItemCache.getInstance().updateDeeplinkData(finalUrl);

                        // Open time is reported only for logged-in users whose item carries a
                        // promo code.
                        if (Account.hasLogin() && !TextUtils.isEmpty(newItem.promoCode)) {
                            //Track if the deeplink has opend
                            FreePrintsAPI.getsInstance().trackingDeeplinkOpentime(newItem.promoCode, new FreePrintsAPI.APICallBack() {
                                @Override
                                public void onFailed(JSONObject error) {
                                    Logger2.logDebug("trackingDeeplinkOpentime-onFailed", error != null ? error.toString() : "");
                                }

                                @Override
                                public void onSuccess(JSONObject result) {
                                    Logger2.logDebug("trackingDeeplinkOpentime-onSuccess", result != null ? result.toString() : "");
                                }
                            });
                        }

                    }

                    // upsellParams changes only when products or banner were present; otherwise an
                    // earlier value is kept.
                    upsellParams = upsell;
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", url, "handle deeplink", 1L);
                }

                // newDeepLinks holds only the new item, so every earlier item, applied or not, is
                // discarded here.
                deepLinks = newDeepLinks;

                save();

                // The campaign is recorded from the full url; recordCampainValue() checks the
                // source again and needs 'utm' somewhere in the url.
                recordCampainValue(url, source, regionID);

                // getUserSource() reads the item just stored, so registration runs only for links
                // that carried user_source.
                if (!TextUtils.isEmpty(getUserSource())) {
                    PurpleRainApp.deviceRegisterAndGetPromo();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Same two paths as openFeedbackPage(): a direct switch on StartActivity, or a restart of
     * StartActivity with page 1.
     */
    private void openAccountSettings(Activity fbyActivity) {
        //  For start activity: Jump to main page, account settings page directly
        if (fbyActivity instanceof StartActivity) {
            ((StartActivity) fbyActivity).jumpToAccountSettings();
        }
        // For other pages, jump to main page, account settings page directly
        else {
            Intent myIntent = new Intent(fbyActivity, StartActivity.class);
            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("JUMP_TO_PAGE", 1);
            fbyActivity.startActivity(myIntent);
            fbyActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    public static String getCombineUrl(String orignalUrl, JSONObject attribute) {
        String combineUrl;
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(orignalUrl)) {
            sb.append(orignalUrl);
        }
        if (attribute != null && attribute.length() > 0) {
            String key = null;
            for (Iterator<?> it = attribute.keys(); it.hasNext(); ) {
                key = (String) it.next();
                String value = attribute.optString(key) + "";

                if (!TextUtils.isEmpty(value)) {
                    String encoder;
                    try {
                        // If encoding throws, the raw value is appended instead.
                        encoder = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        encoder = value;
                    }

                    if (!key.equals("kDeepLinkUrl")) {
                        // Once a query has started, further parameters are joined with '&'
                        if (sb.indexOf("?") >= 0) {
                            sb.append(String.format("&%1$s=%2$s", key, encoder));
                        } else {
                            sb.append(String.format("?%1$s=%2$s", key, encoder));
                        }
                    }

                    try {
                        String ab = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
            combineUrl = sb.toString();
        } else {
            combineUrl = sb.toString();
        }
        return combineUrl;
    }

    /**
     * Shared instance
     */
    public static DeepLinkManager sharedController() {
        // The first call builds the instance, which loads persisted state; later calls return that
        // same object.
        if (sharedInstance == null) {
            sharedInstance = new DeepLinkManager();
        }
        return sharedInstance;
    }

    /**
     * Add a promo code from a plugin PO, unless a deep link promo code is active
     *
     * @param poCode
     */
    public boolean addPluginDeeplinkPromo(String poCode) {
        // An active deep-link promo code takes precedence: the plugin code is refused and the
        // conflict is tracked with both codes.
        if (hasActivePromoCode()) {
            Logger2.logDebug("PO_DEEPLINK", "Unapplied-" + getPromoCode());
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Unapplied",
                    ServerUrls.getInstallID() + ": exist deeplink " + getPromoCode() + "; PO deeplink " + poCode, 1L);

            return false;
        }

        DeepLinkItem item = new DeepLinkItem();
        item.promoCode = poCode;
        item.applied = false;

        List<DeepLinkItem> newMsgs = new ArrayList<DeepLinkItem>();
        for (int idx = 0; idx < newMsgs.size(); idx++) {
            DeepLinkItem tempItem = newMsgs.get(idx);
            if (tempItem.promoCode.compareTo(poCode) == 0)
                continue;

            newMsgs.add(tempItem);
        }

        //	Add the new promo item
        newMsgs.add(0, item);
        // deepLinks becomes a one-item list holding the plugin code, replacing earlier items, and
        // it is persisted at once.
        deepLinks = newMsgs;

        save();

        Logger2.logDebug("PO_DEEPLINK", "Applied-" + poCode);
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Applied",
                ServerUrls.getInstallID() + ": PO deeplink " + poCode, 1L);
        return true;
    }

    public void dealWithDeepLinkPCU(Activity activity, UpsellManager.UpsellSource from) {
        // Always launches the target screen; the three-argument form can use up the state without
        // launching.
        dealWithDeepLinkPCU(activity, from, true);
    }

    /**
     * Uses up pcuValue. Holidaycard links open HolidayCardActivity for logged-in users with a
     * previous order, and any other pcu value opens LoadingActivity with upsellParams as JSON
     * text. When launch is false the intent is built but not started, yet the state is still
     * cleared. The two early returns leave pcuValue set, so a later call can try again once the
     * user has logged in or upsell data exists.
     */
    public void dealWithDeepLinkPCU(Activity activity, UpsellManager.UpsellSource from, boolean launch) {
        if (!TextUtils.isEmpty(pcuValue)) {
            if (sharedController().pcuValue.compareToIgnoreCase("holidaycard") == 0) {
                if (!Account.hasLogin() || TextUtils.isEmpty(Account.getLastOrderNo())) {//not login or first time order
                    return;
                }

                CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.pcu_deeplink);
                Intent intent = new Intent(activity, HolidayCardActivity.class);
                intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
                if (launch) {
                    activity.startActivity(intent);
                }
            } else {
                if (this.upsellParams == null) {
                    return;
                }
                try {
                    // Tracking uses the active item's url when there is one, otherwise the upsell
                    // JSON; any failure is swallowed so navigation still happens.
                    DeepLinkItem lastDeepLink = getFirstUnAppliedDeepLink();
                    if (lastDeepLink != null) {
                        final String deeplinkUrl = lastDeepLink.url;
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", deeplinkUrl, "go to loading page", 1L);
                    } else {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", this.upsellParams.toString(), "go to loading page", 1L);
                    }
                } catch (Exception e) {
                }

                Intent intent = new Intent(activity, LoadingActivity.class);
                intent.putExtra("PARAM_UPSELL_OBJ", this.upsellParams.toString());
                intent.putExtra("PARAM_FROM", from);
                if (launch) {
                    activity.startActivity(intent);
                }
                this.upsellParams = null;
            }
            pcuValue = null;
        }
    }

    /**
     * TYPE_PROMO when no unapplied item exists; otherwise the active item's type, which is 0 for a
     * plain promo item.
     */
    public int getActiveDeepLinkType() {
        int result = TYPE_PROMO;
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            result = item.type;
        }

        return result;
    }

    /**
     * Returns the stored utm text only while its expiry lies in the future. A missing expiry (-1),
     * an empty value or a past expiry all give null. Example: a value recorded with a two-day
     * expiry is returned until that moment passes.
     */
    public String getCampainValue() {
        long savedExpiryTime = AppPreferences.instance().getLong("utm_expiry", -1);
        String value = AppPreferences.instance().getString("utm", null);

        if (savedExpiryTime != -1) {
            if (TextUtils.isEmpty(value)) {
                return null;
            } else {
                Calendar current = Calendar.getInstance();
                Date currentTime = current.getTime();
                current.setTimeInMillis(savedExpiryTime);
                Date expiryTime = current.getTime();

                if (currentTime.after(expiryTime)) {
                    return null;
                } else {
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Re-reads the preference on each call and refreshes the cached field; if the key is absent
     * the field is reset.
     */
    public String getDeepLinkInviteCode() {

        if (AppPreferences.instance().contains(KEY_INVITE_CODE)) {
            inviteCode = AppPreferences.instance().getString(KEY_INVITE_CODE, "");

        } else {
            inviteCode = "";
        }

        return inviteCode;
    }

    public String getDeepLinkReferral() {
        return referral;
    }

    public String getDeepLinkUrl() {

        // Same pattern as getDeepLinkInviteCode(), for the URL written by setDeepLinkUrl().
        if (AppPreferences.instance().contains(KEY_INVITE_URL)) {
            inviteUrl = AppPreferences.instance().getString(KEY_INVITE_URL, "");

        } else {
            inviteUrl = "";
        }

        return inviteUrl;
    }

    /**
     * Scans newest first and returns the first item not yet applied; every getter below depends on
     * it and rescans on each call.
     */
    public DeepLinkItem getFirstUnAppliedDeepLink() {
        for (int i = 0; i < deepLinks.size(); i++) {
            DeepLinkItem item = deepLinks.get(i);
            if (!item.applied) {
                return item;
            }
        }

        return null;
    }

    public String getFullUrlForTracking() {
        if (getFirstUnAppliedDeepLink() != null) {
            return getFirstUnAppliedDeepLink().url;
        }
        return "";
    }

    public boolean getOverrideNewUser() {
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            return item.overrideNewUser;
        }
        return false;
    }

    /**
     * Get the promo code
     *
     * @return
     */
    public String getPromoCode() {
        // Without an active item the result is empty; an active item with no code returns its
        // field, which is null for items created in this session.
        DeepLinkItem item = this.getFirstUnAppliedDeepLink();
        if (item != null) {
            return item.promoCode;
        }
        return "";
    }

    public String getPromoOverlayUrl() {
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            return item.overlayUrl;
        }
        return "";
    }

    public String getUserSource() {
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            return item.userSource;
        }
        return null;
    }

    public boolean handleOpenIntent(Intent intent) {

        // Treats the intent's data URI text as an OTHERS-source link; with no data the result is
        // false.
        return handleOpenIntentString(intent.getDataString(), DeepLinkSource.OTHERS);
    }

    /**
     * Combine the url with the attributes and apply it as a Branch deep link
     *
     * @param url
     */
    public String handleOpenIntentString(String url, JSONObject config) {
        // The combined url is returned whether or not the link was accepted.
        String urlString = getCombineUrl(url, config);
        applyDeepLinkParams(urlString, urlGetParameters(urlString), DeepLinkSource.BRANCH);
        return urlString;
    }

    /**
     * Apply the parameters of the url as a deep link
     *
     * @param url
     */
    public boolean handleOpenIntentString(String url, DeepLinkSource from) {
        // Null or empty urls are rejected without touching any state.
        if (url != null && !url.isEmpty()) {
            return applyDeepLinkParams(url, urlGetParameters(url), from);
        }
        return false;
    }

    /**
     * Checks if any promo codes
     *
     * @return
     */
    public boolean hasActivePromoCode() {
        // True when the active item has a non-empty promo code.
        return this.isPromoCodePresent(0);
    }

    /**
     * True while the active item has an overlay URL whose expiry has not passed. An expired
     * overlay, including one with no expiry recorded, clears overlay_expiry and, through remove(),
     * the item list, stored referral and overlay history, then returns false. Callers therefore
     * change state just by asking.
     */
    public boolean hasLaunchedOverlay() {
        final boolean overlayUrlExpired = isOverlayUrlExpired();
        String overlayUrl = getPromoOverlayUrl();

        if (overlayUrlExpired && !TextUtils.isEmpty(overlayUrl)) {
            AppPreferences.instance().remove("overlay_expiry");
            remove();
            return false;
        } else {
            return !TextUtils.isEmpty(overlayUrl);
        }
    }

    /**
     * Case-insensitive match against the active item's url; null on either side gives false.
     * processDeepLinkJump() relies on it so only the link just stored triggers navigation.
     */
    public boolean isActiveDeepLinkEqualTo(String url) {
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            String existingUrl = item.url;
            if (url != null && existingUrl != null) {
                if (url.compareToIgnoreCase(existingUrl) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isJumped() {
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            return item.jumped;
        }

        return false;
    }

    /**
     * Looks the url up, ignoring case, in the JSON history written by saveLaunchedOverlayUrl(). A
     * missing or empty history, or one that fails to parse and is caught below, counts as not
     * launched.
     */
    public boolean isLaunchedOverlayExisted(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger2.logError(TAG, "isLaunchedOverlayExisted--->url==null!");
            return false;
        }

        boolean existed = false;
        try {
            final String launchedUrlsString = AppPreferences.instance().getString("lauchedoverlayurl_history", null);
            if (launchedUrlsString != null) {
                if (launchedUrlsString.isEmpty()) {
                    return false;
                }

                JSONArray json = new JSONArray(launchedUrlsString);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject record = (JSONObject) json.opt(i);
                    if (record != null) {
                        String oldUrl = record.optString("url");
                        if (!TextUtils.isEmpty(oldUrl) && oldUrl.equalsIgnoreCase(url)) {
                            try {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink existed!", "url=" + url + ", " + ServerUrls.getInstallID(), 1L);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }

                            existed = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        return existed;
    }

    /**
     * A missing stored expiry counts as expired; otherwise the overlay is expired once the current
     * time is after the stored time.
     */
    public boolean isOverlayUrlExpired() {
        long time = AppPreferences.instance().getLong("overlay_expiry", -1);
        if (time == -1) {
            return true;
        }

        Calendar current = Calendar.getInstance();
        Date currentTime = current.getTime();
        current.setTimeInMillis(time);
        Date expiryTime = current.getTime();

        if (currentTime.after(expiryTime)) {
            return true;
        }

        return false;
    }

    /**
     * False when neither a promo code nor a live overlay is active, and hasLaunchedOverlay() may
     * clear expired data on the way. Otherwise true when the active item's override flag is off,
     * or when it is on and PromoOverlayController reports both a first launch and a new customer.
     * Example: flag on, first launch, returning customer gives false.
     */
    public boolean isOverrideNewUser() {
        if (!hasActivePromoCode() && !hasLaunchedOverlay()) {
            return false;
        }

        return !getOverrideNewUser() || (PromoOverlayController.getInstance().isFirstLaunch() && (PromoOverlayController.getInstance().isNewCustomer()));
    }

    public boolean isPromoCodeFromPushPO() {
        // Checks the active item's code for the to_deeplink_ prefix; no code gives false.
        final String code = getPromoCode();
        return !TextUtils.isEmpty(code) && code.startsWith("to_deeplink_");
    }

    public void processAppDeepLinkJump(final FBYActivity previousActivity, String deepLinkString, EntryPoint entryPoint) {
        String url = deepLinkString;

        if (url.startsWith("freeprintsapp://")) {  //If it is app deep link
            HashMap<String, String> parmas = urlGetParameters(url.replaceFirst("freeprintsapp://", ""));

            ArrayList<String> keys = new ArrayList<>();
            if (parmas != null && parmas.size() > 0) {
                for (String key : parmas.keySet()) {
                    if (key.compareToIgnoreCase("promo") == 0) {
                        //	Promo base
                        DeepLinkItem newItem = new DeepLinkItem();
                        newItem.promoCode = parmas.get(key);
                        newItem.applied = false;

                        // Each promo key replaces deepLinks with a one-item list holding that
                        // code; this method does not call save().
                        List<DeepLinkItem> newMsgs = new ArrayList<DeepLinkItem>();
                        for (int idx = 0; idx < newMsgs.size(); idx++) {
                            DeepLinkItem tempItem = newMsgs.get(idx);
                            if (tempItem.promoCode.compareTo(parmas.get(key)) == 0)
                                continue;

                            newMsgs.add(tempItem);
                        }

                        //	Add the new promo item
                        newMsgs.add(0, newItem);
                        deepLinks = newMsgs;

                        keys.add(key);
                    }
                }
            }

            // Promo keys are removed only after the loop, because removing entries while iterating
            // keySet would throw ConcurrentModificationException.
            for (String key : keys) {
                parmas.remove(key);
            }

            // A link carrying only promo codes, or no parameters at all, just returns the user
            // through handleRewardsDeepLink().
            if (parmas == null || parmas.size() <= 0) {
                handleRewardsDeepLink(previousActivity, entryPoint);
                return;
            }

            // Each remaining key is handled in turn. The pcu and most jump cases start their own
            // screen and continue, while shoppingcart and orderhistory reach the shared slide-in
            // start at the bottom.
            for (String key : parmas.keySet()) {
                Intent intent;
                if (key.compareToIgnoreCase("pcu") == 0 && parmas.get(key).contains("holidaycard")) {
                    CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.pcu_deeplink);
                    intent = new Intent(NavigationHelper.getCurrentContext(), HolidayCardActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
                    previousActivity.startActivity(intent);
                    continue;
                } else if (key.equalsIgnoreCase("jump") && parmas.get(key).contains("invite_and_earn")) {
                    RewardsManager.getInstance().showRewardsInsteadOfInvitePage(previousActivity, entryPoint, "");
                    continue;
                } else if (key.equalsIgnoreCase("jump") && parmas.get(key).contains("earn_bonus_prints")) {
                    RewardsManager.getInstance().showInvitePage(previousActivity, entryPoint);
                    continue;
                } else if (key.equalsIgnoreCase("jump") && parmas.get(key).contains("account_settings")) {
                    // Account settings open only after the account refresh succeeds; a failure
                    // leaves the user where they are.
                    Account.update(new FreePrintsAPI.APICallBack() {
                        @Override
                        public void onFailed(JSONObject error) {

                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            openAccountSettings(previousActivity);
                        }
                    });
                    continue;
                } else if (key.equalsIgnoreCase("jump") && parmas.get(key).contains("shoppingcart")) {
                    // A missing login, address or cart item sends the user back through
                    // handleRewardsDeepLink() and stops processing any further keys.
                    if (!Account.hasLogin() || !Account.hasAddress()) {
                        handleRewardsDeepLink(previousActivity, entryPoint);
                        return;
                    }
                    List<Cart.CartItem> items = Cart.getInstance().getItems();

                    if (items != null && items.size() > 0) {
                    } else {
                        handleRewardsDeepLink(previousActivity, entryPoint);
                        return;
                    }
                    // pre-select shipping address
                    Account.setPreSelectedAddress();
                    if (!Cart.getInstance().isUploadAllDone()) {
                        intent = new Intent(previousActivity, FBYUploadingProgressActivity.class);
                        previousActivity.startActivity(intent);
                        previousActivity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                        continue;
                    }

                    intent = new Intent(previousActivity, ShoppingCartActivity.class);
                } else if (key.compareToIgnoreCase("jump") == 0 && parmas.get(key).contains("orderhistory")) {
                    // Order history is skipped silently for logged-out users.
                    if (!Account.hasLogin()) {
                        continue;
                    }
                    intent = new Intent(previousActivity, OrderHistoryActivity.class);
                    intent.putExtra("from_where", "from_my_orders");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                } else {
                    continue;
                }

                previousActivity.startActivity(intent);
                previousActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } else {  //Otherwise let the system open the url
            // If no app handles the URL, ActivityNotFoundException is thrown and swallowed.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                previousActivity.startActivity(i);
            } catch (ActivityNotFoundException exception) {
                //Ignore the exception here
            }
        }
    }

    /**
     * Navigates only when url matches the active item, dispatching on its type. Screens that need
     * an account return quietly when the user is logged out, sign-up and sign-in return when
     * already logged in, and promo, overlay or unknown types do nothing. Branches that start their
     * own screen or post work return early, and the rest share the slide-in start at the end.
     */
    public void processDeepLinkJump(final Activity mainActivity, String url) {
        if (isActiveDeepLinkEqualTo(url)) {
            Intent intent = null;
            if (getActiveDeepLinkType() == TYPE_ORDER_HISTORY) {
                if (!Account.hasLogin()) {
                    return;
                }
                intent = new Intent(mainActivity, OrderHistoryActivity.class);
                intent.putExtra("from_where", "from_my_orders");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            } else if (getActiveDeepLinkType() == TYPE_SIGN_UP) {
                if (Account.hasLogin()) {
                    return;
                }
                intent = new Intent(mainActivity, SigninActivity.class);
                intent.putExtra("SelectPage", 0);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            } else if (getActiveDeepLinkType() == TYPE_SIGN_IN) {
                if (Account.hasLogin()) {
                    return;
                }
                intent = new Intent(mainActivity, SigninActivity.class);
                intent.putExtra("SelectPage", 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            } else if (getActiveDeepLinkType() == TYPE_SHOPPING_CART) {
                if (!Account.hasLogin()) {
                    return;
                }

                if (!Account.hasAddress()) { // no address show
                    return;
                }

                // An empty or missing cart ends the jump without opening anything.
                List<Cart.CartItem> items = Cart.getInstance().getItems();
                if (items != null && items.size() > 0) {
                } else {
                    return;
                }

                Account.setPreSelectedAddress();// pre-select shipping address

                if (!Cart.getInstance().isUploadAllDone()) {
                    intent = new Intent(mainActivity, FBYUploadingProgressActivity.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                }

                intent = new Intent(mainActivity, ShoppingCartActivity.class);

            } else if (getActiveDeepLinkType() == TYPE_INVITE_AND_EARN) {
                if (!Account.hasLogin()) {
                    return;
                }

                // perk_name comes from this url's own query; if it is absent the value is null.
                String perkName = DeepLinkManager.urlGetParameters(url).get("perk_name");
                RewardsManager.getInstance().showRewardsInsteadOfInvitePage(mainActivity, EntryPoint.DEEP_LINK, perkName);
                return;
            } else if (getActiveDeepLinkType() == TYPE_EARN_BONUS_PRINTS) {
                if (!Account.hasLogin()) {
                    return;
                }

                RewardsManager.getInstance().showInvitePage(mainActivity, EntryPoint.DEEP_LINK);
                return;
            } else if (getActiveDeepLinkType() == TYPE_CONTACT_US) {
                try {
                    // The cast limits contact-us to a StartActivity caller: any other activity
                    // throws ClassCastException, which is caught, so nothing opens. For a
                    // StartActivity the page is opened after a 500 ms delay.
                    final StartActivity fbyActivity = (StartActivity) mainActivity;
                    PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                        @Override
                        public void run() {
                            openFeedbackPage(fbyActivity);

                        }
                    }, 500);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                return;
            } else if (getActiveDeepLinkType() == TYPE_MY_DEALS) {
                // The deals flag is set on both paths. Logged-out users go to sign-in with
                // LoadingActivity as the forward page, named without the package prefix (e.g.
                // 'workflow.pages.upsell.LoadingActivity'), and the source travels in a jumpParam
                // bundle.
                UpsellManager.getInstance().setDeeplinkedMyDeals();
                if (Account.hasLogin()) {
                    intent = new Intent(mainActivity, LoadingActivity.class);
                    intent.putExtra("PARAM_FROM", UpsellManager.UpsellSource.DEALS_FROM_DEEPLINK);
                    mainActivity.startActivity(intent);
                    return;
                } else {
                    intent = new Intent(mainActivity, SigninActivity.class);
                    intent.putExtra("SelectPage", 1);
                    intent.putExtra("ForwardPage", LoadingActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                    intent.putExtra("fromDeepLink", true);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("PARAM_FROM", UpsellManager.UpsellSource.DEALS_FROM_DEEPLINK);

                    intent.putExtra("jumpParam", bundle);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                }
            } else if (getActiveDeepLinkType() == TYPE_ACCOUNT_SETTINGS) {
                // Logged-out users get the sign-in page and no account settings; logged-in users
                // get settings only after a successful refresh.
                if (!Account.hasLogin()) {
                    intent = new Intent(mainActivity, SigninActivity.class);
                    intent.putExtra("SelectPage", 1);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    mainActivity.startActivity(intent);
                    return;
                }

                Account.update(new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onFailed(JSONObject error) {

                    }
                    @Override
                    public void onSuccess(JSONObject result) {
                        openAccountSettings(mainActivity);
                    }
                });

                return;
            } else {
                return;
            }

            // Shared start for order history, sign-up, sign-in, cart and signed-out deals.
            mainActivity.startActivity(intent);
            mainActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Stores the campaign url with an expiry, its source name and its partner, but only when the
     * source passes isSourceAllowed() and the text contains 'utm'. Expiry is now plus utm_expiry
     * hours when given, with 3 days if that value cannot be parsed. Without utm_expiry it is 2
     * days when there is no partner, 7 days for a Facebook partner (any case) and 3 days for other
     * partners. Example: utm_expiry=12 expires twelve hours from now.
     */
    public void recordCampainValue(String utmParams, DeepLinkSource from, String regionID) {
        Logger2.logInfo("campaign", "Receive: " + utmParams);

        if (!isSourceAllowed(regionID, from)) {
            return;
        }

        if (TextUtils.isEmpty(utmParams) || !utmParams.contains("utm")) {
            return;
        }
        HashMap<String, String> paramMap = urlGetParameters(utmParams);
        // Text that contains 'utm' but yields no parsable pairs stores nothing.
        if (paramMap == null || paramMap.isEmpty())
            return;

        Calendar current = Calendar.getInstance();
        try {
            if (paramMap.containsKey("utm_expiry")) {
                try {
                    current.add(Calendar.HOUR, Integer.parseInt(paramMap.get("utm_expiry")));
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    current.add(Calendar.DATE, 3);
                }
            } else if (TextUtils.isEmpty(regionID)) {//By default: expired in 2 days
                current.add(Calendar.DATE, 2);
            } else if (regionID.equalsIgnoreCase("Facebook")) {//From Facebook: expired in 7 days
                current.add(Calendar.DATE, 7);
            } else {
                current.add(Calendar.DATE, 3);
            }

            Date expiryTime = current.getTime();
            // Saved as epoch milliseconds, which getCampainValue() turns back into a date for
            // comparison.
            AppPreferences.instance().putLong("utm_expiry", expiryTime.getTime());

            // The whole url, not only its utm pairs, becomes the campaign value; a link without a
            // partner keeps the branch_partner saved by an earlier link.
            AppPreferences.instance().putString("utm", utmParams);
            if (from != null) {
                AppPreferences.instance().putString("utm_from", from.name());
            }

            if (!TextUtils.isEmpty(regionID)) {
                AppPreferences.instance().putString("branch_partner", regionID);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Sets overlay_expiry to now plus the link's overlay_expiry hours, e.g. 6 gives six hours, or
     * to two days when that value is absent or unparsable. A null map throws inside the try, so
     * nothing is written.
     */
    public void recordOverlayUrlExpiryValue(HashMap<String, String> paramMap) {
        Calendar current = Calendar.getInstance();
        try {
            if (paramMap.containsKey("overlay_expiry")) {
                try {
                    current.add(Calendar.HOUR, Integer.parseInt(paramMap.get("overlay_expiry")));
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    current.add(Calendar.DATE, 2);
                }
            } else {//By default, expired in two days
                current.add(Calendar.DATE, 2);
            }

            Date expiryTime = current.getTime();
            AppPreferences.instance().putLong("overlay_expiry", expiryTime.getTime());
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Clears the items in memory plus the stored items, referral and overlay history; campaign
     * values, invite data and overlay_expiry are left in place.
     */
    public void remove() {
        if (deepLinks != null)
            deepLinks.clear();
        AppPreferences.instance().remove(PROMO_DATA_KEY);
        AppPreferences.instance().remove(KEY_REFERRAL);
        AppPreferences.instance().remove("lauchedoverlayurl_history");
    }

    /**
     * Clears the campaign and Branch tracking state, so the next Branch link is accepted whatever
     * its click time or partner.
     */
    public void removeCompainValue() {
        AppPreferences.instance().remove("utm");
        AppPreferences.instance().remove("utm_expiry");
        AppPreferences.instance().remove("utm_from");
        AppPreferences.instance().remove("branch_partner");

        AppPreferences.instance().remove("last_branch_click_timestamp");
        AppPreferences.instance().remove("last_branch_partner");
        lastBranchClickTimestamp = 0l;
        lastBranchPartner = null;
    }

    public void removeDeepLinkInviteCode() {
        inviteCode = "";
        inviteUrl = "";
        AppPreferences.instance().remove(KEY_INVITE_CODE);
        AppPreferences.instance().remove(KEY_INVITE_URL);
    }

    /**
     * Writes every item, applied or not, as a JSON array. org.json drops a key whose value is
     * null, so null fields come back as empty strings on load. The referral and invite values are
     * written only when non-empty, so blanking them in memory does not erase the stored copy;
     * remove() and removeDeepLinkInviteCode() do that.
     */
    public void save() {

        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < deepLinks.size(); i++) {
                DeepLinkItem item = deepLinks.get(i);
                JSONObject itemJson = new JSONObject();
                itemJson.put(KEY_PROMO_URL, item.url);
                itemJson.put(KEY_PROMO_TYPE, item.type);
                itemJson.put(KEY_PROMO_BODY, item.promoCode);
                itemJson.put(KEY_PROMO_APPLIED, item.applied);
                itemJson.put(KEY_OVERLAY_URL, item.overlayUrl);
                itemJson.put(KEY_OVERRIDE_NEW_USER, item.overrideNewUser);
                itemJson.put(KEY_USER_SOURCE, item.userSource);
                itemJson.put(KEY_JUMPED, item.jumped);
                items.put(itemJson);
            }

            String data = items.toString();
            AppPreferences.instance().putString(PROMO_DATA_KEY, data);
            if (!TextUtils.isEmpty(referral))
                AppPreferences.instance().putString(KEY_REFERRAL, referral);

            if (!TextUtils.isEmpty(inviteCode)) {
                AppPreferences.instance().putString(KEY_INVITE_CODE, inviteCode);
            }
            if (!TextUtils.isEmpty(inviteUrl)) {
                AppPreferences.instance().putString(KEY_INVITE_URL, inviteUrl);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    //    save deeplink url
    public void saveLaunchedOverlayUrl(String url) {
        // Appends a {url} record to the launched-overlay history without checking for duplicates;
        // isLaunchedOverlayExisted() reads it and remove() deletes it. A stored history that fails
        // to parse makes the constructor throw, and then nothing is written.
        if (TextUtils.isEmpty(url)) {
            Logger2.logError(TAG, "saveLaunchedOverlayUrl--->url==null!");
            return;
        }

        try {
            final String launchedUrlsString = AppPreferences.instance().getString("lauchedoverlayurl_history", null);

            JSONArray json;
            if (launchedUrlsString == null || launchedUrlsString.isEmpty()) {
                json = new JSONArray();
            } else {
                json = new JSONArray(launchedUrlsString);
            }

            JSONObject record = new JSONObject();
            record.put("url", url);
            json.put(record);

            AppPreferences.instance().putString("lauchedoverlayurl_history", json.toString());
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Set the current promos codes as all being applied (ones found in app)
     */
    public void setAllPromoCodeApplied() {
        // Marks the items in memory only, so they persist at the next save(); campaign and Branch
        // state are cleared as well.
        for (int i = 0; deepLinks != null && i < deepLinks.size(); i++) {
            DeepLinkItem item = deepLinks.get(i);
            item.applied = true;
        }

        removeCompainValue();
    }

    /**
     * Set the current promo code has been applied to the prints
     */
    public void setCurrentPromoCodeApplied() {
        // Every item whose code exactly equals currentPromoCode is marked, so duplicate codes are
        // all marked; the change stays in memory until save().
        String code = this.currentPromoCode;

        //	Find the item and mark it as applied
        for (int i = 0; i < deepLinks.size(); i++) {
            DeepLinkItem item = deepLinks.get(i);
            if (item.promoCode != null && item.promoCode.compareTo(code) == 0) {
                item.applied = true;
            }
        }
    }

    public void setDeepLinkInviteCode(String invite_code) {

        // Empty codes are ignored; a non-empty code goes to preferences at once instead of waiting
        // for save().
        if (!TextUtils.isEmpty(invite_code)) {
            this.inviteCode = invite_code;


            if (!TextUtils.isEmpty(inviteCode))
                AppPreferences.instance().putString(KEY_INVITE_CODE, inviteCode);
        }
    }

    public void setDeepLinkReferral(String referral) {
        // Held in memory; save() persists it when non-empty.
        this.referral = referral;
    }

    public void setDeepLinkUrl(String url) {
        // Empty urls are ignored; a non-empty one is written to preferences at once.
        if (!TextUtils.isEmpty(url)) {
            this.inviteUrl = url;
            if (!TextUtils.isEmpty(inviteUrl))
                AppPreferences.instance().putString(KEY_INVITE_URL, inviteUrl);
        }
    }

    public void setJumped() {
        // Changes the active item in memory only; it persists at the next save().
        DeepLinkItem item = getFirstUnAppliedDeepLink();
        if (item != null) {
            item.jumped = true;
        }
    }

    /**
     * Get all parameters from the url
     *
     * @param url
     */
    public static HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (TextUtils.isEmpty(url))
            return params;

        String[] arr = url.split("\\?");
        String query = arr[arr.length - 1];

        String[] kvps = query.split("&");

        for (int i = 0; i < kvps.length; i++) {
            String kvp = kvps[i];

            String[] arr2 = kvp.split("=");
            if (arr2.length == 2) {
                String key = arr2[0];
                String value;

                try {
                    // Decoding also turns '+' into a space; an escape that cannot be decoded falls
                    // back to the raw text.
                    value = URLDecoder.decode(arr2[1], "UTF-8");
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    value = arr2[1];
                }

                params.put(key, value);
            }
        }

        return params;
    }
}
