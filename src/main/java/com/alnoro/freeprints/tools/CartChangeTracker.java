/*
 * Records how and why the shopping cart changes, for market-collection tracking. Before a cart is
 * replaced, a caller stores the outgoing cart ID and a CartChangeReason through
 * saveCartChangedParams. Once the new cart has an ID, trackCartIDChangedReason reads both values
 * back from AppPreferences, reports the old and new IDs with the reason through FreePrintsAPI, and
 * clears them. Separately, trackScreen reports a funnel stage of the current cart only when that
 * stage lies past the stage already stored on Cart, judged by MarketCollectScreen ordinal order.
 */
package com.alnoro.freeprints.tools;

import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;

import org.json.JSONObject;

/**
 * This class is responsible for the business tracking.
 */
public class CartChangeTracker {
    private static final String logTag = "j";
    private static CartChangeTracker instance;
    private CartChangeTracker () {
    }

    /**
     * Creates the instance lazily on the first call and returns that same object on later calls;
     * the constructor is private, so this is the only way to obtain one.
     */
    public static CartChangeTracker getInstance() {
        if (instance == null) {
            instance = new CartChangeTracker();
        }
        return instance;
    }

    /**
     * CartChanged页面的index, 顺序即购物车转化漏斗的顺序
     */
    public enum MarketCollectScreen {
        /**
         * Declaration order matters because trackScreen compares ordinals: INVALID is 0,
         * SHOPPINGCART 1, CHECKOUT 2 and PAYMENT 3, so inserting a constant out of funnel order
         * changes which screens get reported.
         */
        INDEX_INVALID("invalid")
        ,INDEX_SHOPPINGCART("shoppingcart")
        ,INDEX_CHECKOUT("checkout")
        ,INDEX_PAYMENT("payment")  //invalid -> shoppingcart -> checkout -> payment
        ;

        private String value;
        MarketCollectScreen(String str) {
            value = str;
        }
        public String getValue() {
            return value;
        }

        /**
         * 字符串转Enum
         * @param in 字符串
         */
        public static MarketCollectScreen fromString(String in) {
            // Matching uses the value string, ignoring case, not the constant name: "Checkout"
            // yields INDEX_CHECKOUT while "INDEX_CHECKOUT" yields null, as do null input and
            // unmatched text.
            if (in != null) {
                for (MarketCollectScreen screen : MarketCollectScreen.values()) {
                    if (in.equalsIgnoreCase(screen.getValue())) {
                        return screen;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 购物车切换的原因(来源)
     */
    public enum CartChangeReason {
        /**
         * Each value string is what saveCartChanged_Reason writes to preferences and what
         * fromString maps back, so changing a string stops any value already stored under the old
         * text from being recognised.
         */
        REASON_NEW_CART("New Cart")
        ,REASON_PURCHASED("Order Purchased")
        ,REASON_SESSIONEXPIRED("Session Key expired")
        ,REASON_DUPLICATED("Duplicated Order")
        ,REASON_UPSELL_SPLITORDER("Upsell Split Order")
        ,REASON_UPSELL_HOLIDAYGIFTING("Upsell Holiday Gifting")
        ,REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY("Deeplink Jump From Order Summary")
        ,REASON_REORDER("Reorder")
        ,REASON_COPYORDER("Copyorder")
        // FP
        ,REASON_FP_STARTOVER("FP Start Over")
        ,REASON_FP_LOGOUT("FP Logout")
        ,REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER("FP Upsell Clear Unfinished Order")
        ,REASON_FP_MUG_PURCHASED("FP Mug Purchased")
        ,REASON_FP_MYDEAL_PURCHASED("FP My Deals Purchased")
        ,REASON_FP_MYDEAL_NOTHANKS("FP My Deals NoThanks")
        ,REASON_FP_ENABLE_FACEDETECTION("FP Enable Face Detection")
        ,REASON_FP_SELFSERVICE_FORCE_TO_HOME("FP SelfService Force to Home")
        ,REASON_FP_SELFSERVICE_DONE("FP SelfService Done")
        ,REASON_FP_SELFSERVICE_REPRINT("FP SelfService Reprint")
        ,REASON_FP_INVITEEARN_BACK_TO_HOME("FP InviteEarn Back to Home")
        ;

        private String value;
        CartChangeReason(String str) {
            value = str;
        }
        public String getValue() {
            return value;
        }


        /**
         * 字符串转Enum
         * @param str 字符串
         */
        public static CartChangeReason fromString(String str) {
            // Same case-insensitive lookup on the value string: "order purchased" gives
            // REASON_PURCHASED, while "REASON_PURCHASED", null or unknown text gives null.
            if (str != null) {
                for (CartChangeReason reason : CartChangeReason.values()) {
                    if (str.equalsIgnoreCase(reason.getValue())) {
                        return reason;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 清除有关购物车切换的数据
     */
    public void clearCartChangedParams() {
        // Removes both keys written by saveCartChangedParams, so trackCartIDChangedReason finds
        // nothing to report until the next save.
        AppPreferences.instance().remove("old_cartid");
        AppPreferences.instance().remove("change_cart_reason");
    }

    /**
     * 保存有关购物车切换的数据
     * @param oldCartID 切换前的OldCartID
     * @param reasonOfChange 切换的原因(来源)
     */
    public void saveCartChangedParams(String oldCartID, CartChangeReason reasonOfChange) {
        // Both values must be present for trackCartIDChangedReason to report; saving only one
        // makes it return early.
        saveCartChanged_OldCartID(oldCartID);
        saveCartChanged_Reason(reasonOfChange);
    }

    /**
     * 保存购物车切换前的OldCartID
     * @param cartID
     */
    public void saveCartChanged_OldCartID(String cartID) {
        AppPreferences.instance().putString("old_cartid", cartID);
    }

    /**
     * 保存购物车切换的原因(来源)
     */
    public void saveCartChanged_Reason(CartChangeReason reason) {
        // reason must be non-null because its value string is read here; trackCartIDChangedReason
        // later turns that string back into the enum through fromString.
        AppPreferences.instance().putString("change_cart_reason", reason.getValue());
    }

    /**
     * 记录CartID的Reason
     */
    public void trackCartIDChangedReason() {
        // The new ID comes from the current Cart; with no ID yet, the saved values stay in
        // preferences so that a later call can still report them.
        final String cartID_new = Cart.getInstance().getGuid();
        if (TextUtils.isEmpty(cartID_new)) {
            Logger2.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID is null!");
            return;
        }

        final String cartID_old = AppPreferences.instance().getString("old_cartid", null);
        final String reason = AppPreferences.instance().getString("change_cart_reason", null);
        if (TextUtils.isEmpty(cartID_old) || TextUtils.isEmpty(reason)) {
            Logger2.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID_old || reason is null!");
            return;
        }

        // An unchanged ID, compared ignoring case, means no switch happened; the saved values are
        // kept rather than cleared.
        if (cartID_old.equalsIgnoreCase(cartID_new)) {
            Logger2.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID is same!");
            return;
        }

        // A stored old ID spelled "Null" in any case is sent as an empty string, e.g. old "NULL"
        // and new "A1" are reported as ("", "A1").
        final String cartID_old_ = cartID_old.equalsIgnoreCase("Null")? "" : cartID_old;
        // If the stored text matches no reason value, reason_ is null and is still passed to the
        // API.
        CartChangeReason reason_ = CartChangeReason.fromString(reason);
        Logger2.d("Market Collect Tracker", "trackCartIDChangedReason--->Reason = " + reason_ + ", cartID = " + "(" + cartID_old_ + ", " + cartID_new + ")");

        FreePrintsAPI.getsInstance().trackMarketCollectScreen(cartID_old_, cartID_new, reason_, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                Logger2.i("trackCartIDChangedReason-onSuccess", json == null? "" : json.toString());
            }

            @Override
            public void onFailed(JSONObject errorObj) {
                Logger2.i("trackCartIDChangedReason-onFailed", errorObj == null? "" : errorObj.toString());
            }
        });

        // Clearing happens right after the request is issued, without waiting for either callback,
        // so a failed report is not sent again.
        clearCartChangedParams();
    }

    /**
     * 按照购物车转化漏斗的先后顺序进行
     * invalid -> shoppingcart -> checkout -> payment
     *
     * 页面的index是正向流程, 不会减小
     *
     * @param index 当前页面的Index
     */
    public void trackScreen(MarketCollectScreen index) {
        // 重复下单时，不采集数据
        if (Cart.getInstance().ExistCopyOrderInfo()) {
            Logger2.d(logTag, "trackScreen--->reorder/copyorder!");
            return;
        }

        // Only a strictly later stage is reported: with CHECKOUT (2) saved, SHOPPINGCART (1) or
        // CHECKOUT again is ignored, while PAYMENT (3) is sent even though no stage in between was
        // reported.
        if (Cart.getInstance().getMarketCollectScreen().ordinal() < index.ordinal()) {
            Logger2.d("Market Collect Tracker", "trackScreen--->Index = " + index);
            // The stage is stored on Cart before the request goes out, so a failed request still
            // counts as recorded and that stage is not sent again.
            Cart.getInstance().setMarketCollectScreen(index);
            FreePrintsAPI.getsInstance().trackMarketCollectScreen(Cart.getInstance().getGuid(), index, new FreePrintsAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject json) {
                    Logger2.i("trackMarketCollectScreen-onSuccess", json == null? "" : json.toString());
                }

                @Override
                public void onFailed(JSONObject errorObj) {
                    Logger2.i("trackMarketCollectScreen-onFailed", errorObj == null? "" : errorObj.toString());
                }
            });
        }else {
            Logger2.d("Market Collect Tracker", "trackScreen--->screen has already been recorded! savedIndex = " + Cart.getInstance().getMarketCollectScreen() + ", currentIndex = " + index);
        }
    }
}
