/*
 * Sends purchase, screen-view, exception and user-type analytics to several tracking SDKs
 * (Firebase Analytics, Facebook app events, Tune, AdWords conversion and Branch) and to an in-app
 * A/B helper, all through static methods. The two sendoutEcommerceTracking overloads turn an order
 * summary into clamped totals and pass those totals to each SDK in turn, each inside a try block
 * so that one failing SDK does not stop the others. Every Firebase event goes through a
 * sendFirebaseEvent overload, which turns event and parameter names into legal keys and splits
 * long string values into 100-character pieces. Remote config flags are read on each call and can
 * switch Firebase, Tune and Branch off. The class keeps no mutable state of its own.
 */
package com.alnoro.freeprints.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardSummary;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartItem;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.planetart.fpes.R;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;

import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Firebase logging gets its FirebaseAnalytics instance from PurpleRainApp.getLastInstance(), so
 * that application object must exist before any event is sent from here.
 */
public class TrackerHelper {
    private static final String TAG = "TrackerHelper";

    /**
     * When these names are used as event or parameter names they pass through
     * calculaLegalKeyForFirebase; each one already consists of letters and underscores and is
     * under 40 characters, so it comes out unchanged.
     */
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_SKU = "Sku";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_ACTION = "Action";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_LABEL = "Label";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_CATEGORY = "Category";
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_EXCEPTION = "Exception";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_EXCEPTION_DESCRIPTION = "Exception_Description";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_IS_FATAL = "Is_Fatal";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION = "Affiliation";
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION = "Dimension";
    /**
     * User property that doGADimensionByAppLaunch sets to the display text of a DimensionValue,
     * such as "Returning"; setFireBaseUserProperty passes key and value on without legalizing
     * them.
     */
    public static final String FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE = "custom_user_type";
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS = "Paid_Prints";
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_FREEPRINTS = "Free_Prints";


    public static final String FACEBOOK_EVENT_TRACK_VIEW = "Track View";
    public static final String FACEBOOK_EVENT_TRACK_EVENT = "Track Event";

    /**
     * User type reported at launch. The int value indexes names for toString and is also sent as
     * the numeric value of the Dimension event, so Returning gives value 2 and the text
     * "Returning", and FirstLaunch gives value 0 and the text "1st Launch".
     */
    public enum DimensionValue {
        FirstLaunch(0),
        New(1),
        Returning(2);

        private int value = 0;
        /**
         * Each constant holds its own copy of this array, and toString indexes it directly, so its
         * order must match the constructor values 0 to 2.
         */
        private String [] names = {"1st Launch","New", "Returning"};

        private DimensionValue(int value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return names[this.value];
        }

        public int value()
        {
            return value;
        }
    };

    /**
     * Default form, which prefixes the Cart GUID to the label. value is unboxed to a primitive
     * long on its way to Firebase, so it must not be null.
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        sendEvent(context, category, action, label, value, true);
    }

    /**
     * With isNeedAddGuid the label becomes the Cart GUID, a space and then the label: GUID "g1"
     * and label "x" give "g1 x", and a null label gives "g1 null" through string concatenation.
     * Without it the label is sent as given.
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value, boolean isNeedAddGuid) {
        if (isNeedAddGuid) {
            sendFirebaseEvent(context, category, action, Cart.getInstance().getGuid() + " " +label, value);
        }
        else {
            sendFirebaseEvent(context, category, action, label, value);
        }
    }

    /**
     * Builds "eventInfo - orderId" with nulls replaced by empty strings, so (null, "invalid order
     * id") gives "invalid order id - ". This is the label of the Facebook and A/B diagnostic
     * events below.
     */
    private static String getFormatGAErrorEvent(String orderId, String eventInfo) {
        if(orderId == null) {
            orderId = "";
        }
        if(eventInfo == null) {
            eventInfo = "";
        }

        return String.format("%s - %s", eventInfo, orderId);
    }

    /**
     * Detects a test order. The payments array is read from the orderInfo object when that key
     * exists, otherwise from the order itself. The order counts as a test when a payment of type
     * "cc" (any case) has a last-four field equal to "TEST" (any case). A null order or an absent
     * payments array gives false.
     */
    public static boolean isTestCard(JSONObject order) {
        if (order == null) {
            return false;
        }

        JSONArray payments = (order.has("orderInfo") ? order.optJSONObject("orderInfo") : order).optJSONArray("payments");
        if (payments != null) {
            try {
                for (int i = 0; i < payments.length(); i++) {
                    // An entry that is not a JSONObject throws ClassCastException. The catch below
                    // absorbs it and ends the scan, so the method then returns false.
                    JSONObject payment = (JSONObject) payments.get(i);
                    String paymentType = payment.optString("ptype");
                    if (paymentType != null && paymentType.equalsIgnoreCase("cc")) {
                        String lastDigits = payment.optString("cc_last4");
                        if (!TextUtils.isEmpty(lastDigits) && lastDigits.equalsIgnoreCase("TEST")) {
                            return true;
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Screen view for the A/B-testing service, which has no client in this build: logged only.
     */
    public static void sendTaplyticsView(Context context, String view) {
        Logger2.logDebug(TAG, "taplytics view: " + view);
    }

    /**
     * Logs a Firebase event named after the view and then marks the view as the current screen.
     * The event name is legalized, so "Photo Picker" becomes "Photo_Picker", while
     * setCurrentScreen receives the raw name. A null activity or the Firebase disable flag sends
     * nothing, and any exception is printed and swallowed.
     */
    public static void sendView(FragmentActivity activity, String view) {
        try {
            if (RemoteConfig.isClientFirebaseDisable()) {
                Logger2.e(TAG, "sendFirebaseEvent: firebase tracking is disabled");
                return;
            }

            if (activity != null) {
                sendFirebaseEvent(activity, view, null);
                // Passing null as the class override leaves Firebase to take the screen class from
                // the activity.
                FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, view, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Purchase tracking for a holiday card order. Nothing is sent for test orders or when the
     * server kind is STAGE. The A/B helper records every purchase that gets this far, but the SDK
     * events (Firebase, Tune, Facebook, AdWords) and the closing log line happen only when
     * comeFrom is LEFT_DRAWER. With a null comeFrom the method ends right after the A/B calls.
     */
    public static void sendoutEcommerceTracking(Context context, HolidayCardSummary summary, String orderId, ProductCheckoutManager.PRODUCT product, HolidayCardActivity.ComeFrom comeFrom, boolean isTest) {
        if (isTest) {
            return;
        }

        if (ServerUrls.serverKind() == ServerUrls.ServerKind.STAGE) {
            return;
        }

        double tax = 0;
        double shipping = 0;
        double total = 0;
        int quantity = 0;
        double price = 0;

        // Clamps the summary figures: negative tax or shipping become 0, and a total or unit price
        // of 0 or less becomes 0.01 so that the SDKs get a positive revenue. If summary or
        // summary.item is null, the catch keeps whatever was set so far. With item null, tax,
        // shipping and total are set but quantity and price stay at 0.
        try {
            tax = summary.tax;
            if (tax < 0) {
                tax = 0;
            }

            shipping = summary.shipping;
            if (shipping < 0) {
                shipping = 0;
            }

            total = summary.total;
            if (total <= 0) {
                total = 0.01;
            }

            quantity = summary.item.item_qty;

            price = summary.item.item_price;
            if (price <= 0) {
                price = 0.01;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // CHECKOUT orders get an extra A/B purchase record on top of the general one on the next
        // line.
        if (comeFrom != null && comeFrom == HolidayCardActivity.ComeFrom.CHECKOUT) {
            AorBTestHelper.trackHolidayCardPurchaseForScreen0(total);
        }
        AorBTestHelper.trackHolidayCardPurchase(total);

        // Orders from CHECKOUT or any other origin that is not the left drawer return here.
        if (comeFrom != null) {
            if (comeFrom != HolidayCardActivity.ComeFrom.LEFT_DRAWER) {
                return;
            }

            try {
                {
                    Bundle parameters = new Bundle();
                    parameters.putString("transaction_id", orderId);
                    parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION, "In-app Store");
                    parameters.putDouble(FirebaseAnalytics.Param.VALUE, total);
                    parameters.putDouble(FirebaseAnalytics.Param.TAX, tax);
                    parameters.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
                    // The currency code comes from RegionConfig, both here and in the item event
                    // below.
                    parameters.putString(FirebaseAnalytics.Param.CURRENCY, RegionConfig.getCurrencyCode());

                    sendFirebaseEvent(context, FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, parameters);
                }

                // send product
                if (quantity > 0) {
                    // The line item is sent only for a positive quantity, and its item name and
                    // sku are both the fixed holiday card code.
                    Bundle parameters = new Bundle();
                    parameters.putString("transaction_id", orderId);
                    parameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "HC-PCU");
                    parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "HC-PCU");
                    parameters.putDouble(FirebaseAnalytics.Param.PRICE, price);
                    parameters.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                    parameters.putString(FirebaseAnalytics.Param.CURRENCY, RegionConfig.getCurrencyCode());
                    sendFirebaseEvent(context, "HC-PCU", parameters);
                }
            }
            catch (Exception e) {
                ErrorReporter.error(e.toString());
            }


            // Tune and Facebook receive the purchase only for NORMAL_CART, while AdWords below
            // receives it for any product.
            if (product != null && product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                try {
                    TuneEvent purchaseEvent = new TuneEvent("purchase");
                    purchaseEvent.withRevenue(total);
                    purchaseEvent.withCurrencyCode(RegionConfig.getCurrencyCode());
                    TrackerHelper.tuneMeasureEvent(purchaseEvent);
                }
                catch (Exception e) {
                    ErrorReporter.error(e.toString());
                }

                try {
                    Bundle appEventsParameters = null;
                    // A missing order id is reported as a diagnostic event but does not stop the
                    // Facebook purchase, which is then logged with null parameters.
                    if(!TextUtils.isEmpty(orderId)) {
                        appEventsParameters = new Bundle();
                        appEventsParameters.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
                    }
                    else {
                        sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderId, "invalid order id"), (long)1);
                    }

                    // After clamping, total is at least 0.01, so this branch is taken only when
                    // the clamping block failed before setting total. For example, a null summary
                    // leaves total at 0, and this diagnostic event is sent instead of the
                    // purchase.
                    if (total < 0.01f) {
                        sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderId, "invalid grand total: "+ total), (long)1);
                    }
                    else {
                        // flush sends the queued app events at once. The FPPurchaseEventShowEnable
                        // preference additionally posts a local notification that shows the amount
                        // and currency.
                        AppEventsLogger fbLogger = AppEventsLogger.newLogger(context);
                        fbLogger.logPurchase(new BigDecimal(total), Currency.getInstance(RegionConfig.getCurrencyCode()), appEventsParameters);
                        fbLogger.flush();

                        if (AppPreferences.instance().getBoolean("FPPurchaseEventShowEnable", false)) {
                            sendDebugNotification("Facebook purchase event", String.format(Locale.getDefault(), "Facebook purchase event has sent out, money: %f %S", total, RegionConfig.getCurrencyCode()));
                        }
                    }
                }
                catch (Exception e) {
                    ErrorReporter.error(e.toString());
                }
            }

            // AdWords receives the total as text, so 12.5 becomes "12.5".
            try {
                AdWordsTrackPurchase(context, String.valueOf(total));
            }
            catch (Exception e) {
                ErrorReporter.error(e.toString());
            }

            ErrorReporter.log(String.format("%s Ecommerce has been sent out.", orderId));
        }
    }

    /**
     * Purchase tracking for a cart order. It returns early for a non-null product other than
     * NORMAL_CART, for test orders and on the stage server, so below this point product is either
     * NORMAL_CART or null. It derives realTotal, the amount given to the A/B records, and
     * grandValue, which is realTotal raised to at least 0.01 and sent to Firebase, Tune, Facebook,
     * AdWords and Branch. It then sends the item events, the SDK purchases and finally the A/B
     * records.
     */
    public static void sendoutEcommerceTracking(Context context, CartOrderSummary summary, String orderId, ProductCheckoutManager.PRODUCT product, boolean isTest, boolean isNewUser, ProductCheckoutManager.PAYMENTMETHOD paymentMethod) {
        if (product != null && product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
            return;
        }

        if (isTest) {
            return;
        }

        if (ServerUrls.serverKind() == ServerUrls.ServerKind.STAGE) {
            return;
        }

        double tax = 0;
        double shipping = 0;
        double realTotal = 0;
        double grandValue = 0;
        // upsellItemCount decides after the loop whether the order is reported as an upsell, and
        // it is raised only on the null-product path.
        int upsellItemCount = 0;

        // This call sits outside any try block, so an exception from SizeTypeController reaches
        // the caller.
        List<SizeTypeController.SizeTypeDescription> sizeTypeDescriptions = SizeTypeController.sharedController().getSizeTypeDescriptions();
        // Aggregate of all counted upsold items, filled only on the null-product path. It supplies
        // the Paid_Prints item event when upsellItemCount is positive.
        CartItem upsellItem = new CartItem();
        try {
            // If summary is null this throws before realTotal and grandValue are set. grandValue
            // then stays 0: the SDKs below get 0, and Facebook gets the invalid-total diagnostic
            // instead of a purchase.
            tax = summary.tax;
            if (tax < 0) {
                tax = 0;
            }

            shipping = summary.shipping;
            if (shipping < 0) {
                shipping = 0;
            }

            // realTotal starts as the summary total. The cases after the cart loop may replace it,
            // and if the inner block fails it keeps this value.
            float total = summary.total;
            realTotal = total;

            // on failure the summary total is used as the real total
            try {
                CartItem cartItem = null;

                // Keys are copied into a list so that the loop can index them. The iteration order
                // of the map decides which upsold item counts as first.
                Iterator<HashMap.Entry<String, CartItem>> iter = summary.cartItems.entrySet().iterator();
                ArrayList<String> keys = new ArrayList<>();
                while (iter.hasNext())
                {
                    HashMap.Entry<String, CartItem> entry = iter.next();
                    keys.add(entry.getKey());
                }

                // upsellAmount sums the upsold amounts as a float, or, for a negative normal-cart
                // total, the paid unit prices. In those cases it becomes realTotal.
                float upsellAmount = 0;
                String fristUpsellItem = null;
                int upsellType = 0;
                for (int j = 0; j < keys.size(); j++)
                {
                    cartItem = summary.cartItems.get(keys.get(j));

                    // Because of the early return, this branch runs only when product is null.
                    // Only items marked upsold count. upsellType is set by each upsold item that
                    // matches one of the checks below. A frame item has no check here and leaves
                    // the current value, which is 0 if no other type matched.
                    if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                        if (!cartItem.upsold) {
                            continue;
                        }
                        if (SizeTypeController.isEaselUpsellType(keys.get(j))) {
                            upsellType = 1;
                        }
                        else if (SizeTypeController.isGiftBoxUpsellType(keys.get(j))) {
                            upsellType = 2;
                        }
                        else if (SizeTypeController.isCanvasUpsellType(keys.get(j))) {
                            upsellType = 3;
                        }
                        else if (SizeTypeController.isTShirtUpsellType(keys.get(j))) {
                            upsellType = 4;
                        }
                        else if (SizeTypeController.isPillowUpsellType(keys.get(j))) {
                            upsellType = 5;
                        }
                        else if (SizeTypeController.isPlateUpsellType(keys.get(j))) {
                            upsellType = 6;
                        }
                        else if (SizeTypeController.isWallFrameUpsellType(keys.get(j))) {
                            upsellType = 7;
                        }
                        else if (SizeTypeController.isPosterUpsellType(keys.get(j))) {
                            upsellType = 8;
                        }
                        else if (SizeTypeController.isToteUpsellType(keys.get(j))) {
                            upsellType = 9;
                        }
                        else if (SizeTypeController.isMugUpsellType(keys.get(j))) {
                            upsellType = 10;
                        }
                        else if (SizeTypeController.isAcrylicUpsellType(keys.get(j))) {
                            upsellType = 11;
                        }
                        else if (SizeTypeController.isOrnamentUpsellType(keys.get(j))) {
                            upsellType = 12;
                        }
                        else if (SizeTypeController.isJournalUpsellType(keys.get(j))) {
                            upsellType = 13;
                        }
                        else if (SizeTypeController.isGroceryUpsellType(keys.get(j)) || SizeTypeController.isPuzzleUpsellType(keys.get(j))) {
                            upsellType = 14;
                        }

                        // Items of any listed upsell type, frame included, add their quantity,
                        // amount and tax to the totals. Price and unit tax are overwritten, so
                        // they come from the last such item, while fristUpsellItem keeps the first
                        // key.
                        if (SizeTypeController.isFrameUpsellType(keys.get(j)) ||
                                SizeTypeController.isEaselUpsellType(keys.get(j)) ||
                                SizeTypeController.isGiftBoxUpsellType(keys.get(j)) ||
                                SizeTypeController.isCanvasUpsellType(keys.get(j)) ||
                                SizeTypeController.isTShirtUpsellType(keys.get(j)) ||
                                SizeTypeController.isPillowUpsellType(keys.get(j)) ||
                                SizeTypeController.isPlateUpsellType(keys.get(j)) ||
                                SizeTypeController.isWallFrameUpsellType(keys.get(j)) ||
                                SizeTypeController.isPosterUpsellType(keys.get(j)) ||
                                SizeTypeController.isMugUpsellType(keys.get(j)) ||
                                SizeTypeController.isAcrylicUpsellType(keys.get(j)) ||
                                SizeTypeController.isOrnamentUpsellType(keys.get(j)) ||
                                SizeTypeController.isJournalUpsellType(keys.get(j)) ||
                                SizeTypeController.isGroceryUpsellType(keys.get(j)) ||
                                SizeTypeController.isPuzzleUpsellType(keys.get(j)) ||
                                SizeTypeController.isToteUpsellType(keys.get(j))) {
                            upsellItemCount += cartItem.quantity;
                            upsellAmount += cartItem.amount;
                            upsellItem.quantity += cartItem.quantity;
                            upsellItem.amount += cartItem.amount;
                            upsellItem.taxAmount += cartItem.taxAmount;
                            upsellItem.price = cartItem.price;
                            upsellItem.unitTax = cartItem.unitTax;
                            if (fristUpsellItem == null) {
                                fristUpsellItem = keys.get(j);
                            }
                        }
                    }
                    else {
                        // For a normal cart only gift box items are tracked here. The amount is
                        // sent as the label and as a value in hundredths, so 5.0 gives 500, and
                        // the cast drops any fraction of a hundredth.
                        if (SizeTypeController.isGiftBoxUpsellType(keys.get(j))) {
                            AorBTestHelper.trackGiftBoxUpsellShoppingCartPurchase(cartItem.amount);
                            sendEvent(context, "Upsell", "GiftBox ShoppingCart Purchase", ""+cartItem.amount, (long)(cartItem.amount * 100));
                            // only the first gift box item is tracked
                            break;
                        }
                    }
                }

                // For a normal cart with a negative summary total, realTotal is rebuilt as the sum
                // of unit prices of the non-free size types with a positive quantity. Two paid
                // sizes priced 0.29 and 0.99 give 1.28 whatever their quantities. upsellAmount
                // starts here at 0 because nothing was added to it on this path. Otherwise
                // realTotal stays equal to summary.total.
                if (product != null && product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                    if (summary.total < 0) {
                        for (SizeTypeController.SizeTypeDescription description : sizeTypeDescriptions) {
                            String sizeType = description.sizeType;

                            if (summary.cartItems.containsKey(sizeType)) {
                                cartItem = summary.cartItems.get(sizeType);

                                if (cartItem.quantity > 0 && !cartItem.isFree) {
                                    upsellAmount += cartItem.price;
                                }
                            }
                        }
                        realTotal = upsellAmount;
                    }
                }
                else if (upsellItemCount > 0) {
                    upsellItem.sizeType = UpsellProductRegistry.getInstance().getDisplayName(fristUpsellItem);

                    // Types 0 and 1 send their events whenever A/B testing is enabled. The other
                    // types also require product to equal the matching upsell product.
                    if (AorBTestHelper.ENABLED()) {
                        if (upsellType == 0) {
                            AorBTestHelper.trackFrameUpsellPurchase(upsellAmount);
                            sendEvent(context, "Upsell", "Frame Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                        }
                        else if (upsellType == 1) {
                            AorBTestHelper.trackEaselUpsellPurchase(upsellAmount);
                            sendEvent(context, "Upsell", "Easel Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                        }
                        else if (upsellType == 2) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX) {
                                AorBTestHelper.trackGiftBoxUpsellPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "GiftBox Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 3) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS) {
                                AorBTestHelper.trackCanvasPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Canvas Purchase", ""+upsellAmount, (long) (upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 4) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT) {
                                AorBTestHelper.trackTShirtPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "T-Shirt Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 5) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_PILLOW) {
                                AorBTestHelper.trackPillowPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Pillow Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 6) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_PLATE) {
                                AorBTestHelper.trackPlatePurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Plate Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 7) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_WALL_FRAME) {
                                AorBTestHelper.trackWallFramePurchase(upsellAmount);
                                sendEvent(context, "Upsell", "WallFrame Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 8) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_POSTER) {
                                AorBTestHelper.trackPosterPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Poster Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 9) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_TOTE) {
                                AorBTestHelper.trackTotePurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Tote Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 10) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_MUG) {
                                AorBTestHelper.trackMugPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Mug Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 11) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_ACRYLIC) {
                                AorBTestHelper.trackMugPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Acrylic Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 12) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_ORNAMENT) {
                                AorBTestHelper.trackMugPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Ornament Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 13) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_JOURNAL) {
                                AorBTestHelper.trackMugPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Journal Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 14) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_GROCERY) {
                                AorBTestHelper.trackMugPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Grocery Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                        else if (upsellType == 15) {
                            if (product == ProductCheckoutManager.PRODUCT.UPSELL_PUZZLE) {
                                AorBTestHelper.trackMugPurchase(upsellAmount);
                                sendEvent(context, "Upsell", "Puzzle Purchase", ""+upsellAmount, (long)(upsellAmount * 100));
                            }
                        }
                    }

                    // Sent for every counted upsell order, whether or not A/B testing is enabled,
                    // with the value in hundredths of upsellAmount.
                    AorBTestHelper.trackEvent("Upsell Purchases");
                    sendEvent(context, "Upsell", "Upsell Purchases", "", (long)(upsellAmount * 100));
                    realTotal = upsellAmount;
                }
                else {
                    upsellAmount = 0.01f;
                    AorBTestHelper.trackEvent("Entitlement Upsell Purchases");
                    sendEvent(context, "Upsell", "Entitlement Upsell Purchases", "", (long)(1));
                    realTotal = upsellAmount;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // grandValue is what the SDKs receive. A realTotal of 0 or less is raised to 0.01, so
            // a free order of 0 is reported as 0.01 while realTotal stays 0 for the A/B checks at
            // the end.
            grandValue = (realTotal <= 0 ? 0.01 : realTotal);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            {
                Bundle parameters = new Bundle();
                parameters.putString("transaction_id", orderId);
                parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION, "In-app Store");
                parameters.putDouble(FirebaseAnalytics.Param.VALUE, grandValue);
                parameters.putDouble(FirebaseAnalytics.Param.TAX, tax);
                parameters.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
                parameters.putString(FirebaseAnalytics.Param.CURRENCY, RegionConfig.getCurrencyCode());

                sendFirebaseEvent(context, FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, parameters);
            }

            // send paid print sub-set
            try {
                // An upsell order reports one combined Paid_Prints item. Its sku is "P_" plus the
                // display name of the first upsold item, and it carries the last item's price and
                // the summed quantity.
                if (upsellItemCount > 0) {// prints
                    Bundle parameters = new Bundle();
                    parameters.putString("transaction_id", orderId);
                    parameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "Paid " + upsellItem.caption);
                    parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "P_" + upsellItem.sizeType);
                    parameters.putDouble(FirebaseAnalytics.Param.PRICE, upsellItem.price);
                    parameters.putLong(FirebaseAnalytics.Param.QUANTITY, upsellItem.quantity);
                    parameters.putString(FirebaseAnalytics.Param.CURRENCY, RegionConfig.getCurrencyCode());
                    sendFirebaseEvent(context, FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS, parameters);
                }
                else if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                    String order = orderId + " " + grandValue + " " + tax + " " + shipping + " " + RegionConfig.getCurrencyCode();
                    Logger2.i("GATrack", order);

                    CartItem cartItem;

                    //free prints
                    SizeTypeController.SizeTypeDescription description = SizeTypeController.sharedController().getFreeSizeTypeDescription();
                    String sizeType = "";
                    int quantity = 0;
                    if (summary.cartItems.containsKey(description.freeLabel)) {
                        cartItem = summary.cartItems.get(description.freeLabel);
                        // The standard title names the size in the event: a title T gives the item
                        // "Free T" and the sku "F_T", with price 0.
                        sizeType = SizeTypeController.sharedController().findSizeTypeDescription(cartItem.sizeType).standardTitle;
                        Bundle parameters = new Bundle();
                        parameters.putString("transaction_id", orderId);
                        parameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "Free " + sizeType);
                        parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "F_" + sizeType);
                        parameters.putDouble(FirebaseAnalytics.Param.PRICE, 0);
                        parameters.putLong(FirebaseAnalytics.Param.QUANTITY, cartItem.quantity);
                        parameters.putString(FirebaseAnalytics.Param.CURRENCY, RegionConfig.getCurrencyCode());
                        sendFirebaseEvent(context, FIREBASE_ANALYTICS_EVENT_KEY_FREEPRINTS, parameters);

                        quantity = cartItem.quantity;

                        Logger2.i("GATrack", "Free " + sizeType + " " + quantity + " " + RegionConfig.getCurrencyCode());
                    }

                    //paid prints
                    for (SizeTypeController.SizeTypeDescription description0 : sizeTypeDescriptions) {
                        String sizeType0 = description0.sizeType;

                        if (summary.cartItems.containsKey(sizeType0)) {
                            cartItem = summary.cartItems.get(sizeType0);

                            if (cartItem.quantity > 0) {// prints
                                if (SizeTypeController.sharedController().isEaselType(sizeType0)) {
                                    float price = cartItem.price;
                                    int quantity0 = cartItem.quantity;
                                }

                                // Paid sizes are named the same way with "Paid " and "P_", and
                                // each qualifying size type sends its own event with its unit
                                // price and quantity.
                                sizeType = SizeTypeController.sharedController().findSizeTypeDescription(cartItem.sizeType).standardTitle;
                                Bundle parameters = new Bundle();
                                parameters.putString("transaction_id", orderId);
                                parameters.putString(FirebaseAnalytics.Param.ITEM_NAME, "Paid " + sizeType);
                                parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "P_" + sizeType);
                                parameters.putDouble(FirebaseAnalytics.Param.PRICE, cartItem.price);
                                parameters.putLong(FirebaseAnalytics.Param.QUANTITY, cartItem.quantity);
                                parameters.putString(FirebaseAnalytics.Param.CURRENCY, RegionConfig.getCurrencyCode());
                                sendFirebaseEvent(context, FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS, parameters);

                                quantity = cartItem.quantity;

                                Logger2.i("GATrack", "Paid " + sizeType + " " + quantity + " " + RegionConfig.getCurrencyCode());
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                ErrorReporter.error(e.toString());
            }
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        // Tune, Facebook, AdWords and Branch all receive grandValue. Each runs in its own try
        // block, so a failure in one does not stop the rest.
        try {
            tuneMeasureEvent(new TuneEvent("purchase").withRevenue(grandValue).withCurrencyCode(RegionConfig.getCurrencyCode()));
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        try {
            // Same order-id and minimum-total checks as the holiday card path. A grandValue left
            // at 0 by a failed summary read sends the diagnostic event instead of a Facebook
            // purchase.
            Bundle appEventsParameters = null;
            if(!TextUtils.isEmpty(orderId)) {
                appEventsParameters = new Bundle();
                appEventsParameters.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
            }
            else {
                sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderId, "invalid order id"), (long)1);
            }

            if (grandValue < 0.01f) {
                sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderId, "invalid grand total: "+ grandValue), (long)1);
            }
            else {
                {
                    AppEventsLogger fbLogger = AppEventsLogger.newLogger(context);
                    fbLogger.logPurchase(new BigDecimal(grandValue), Currency.getInstance(RegionConfig.getCurrencyCode()), appEventsParameters);
                    fbLogger.flush(); // 上传事件，不再加入队列
                }

                if (AppPreferences.instance().getBoolean("FPPurchaseEventShowEnable", false)) {
                    sendDebugNotification("Facebook purchase event", String.format(Locale.getDefault(), "Facebook purchase event has sent out, money: %f %S", grandValue, RegionConfig.getCurrencyCode()));
                }
            }
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        try {
            AdWordsTrackPurchase(context, String.valueOf(grandValue));
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        try {
            // Branch is skipped when remote config disables it. Its currency is derived from the
            // region rather than from RegionConfig.getCurrencyCode().
            if (!RemoteConfig.isClientBranchDisable()) {
                sendBranchCommerceTracking(context, orderId, grandValue, shipping, tax, isNewUser);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // let AorB test last
        try {
            // The A/B records use realTotal, while the diagnostic labels show grandValue. A
            // realTotal of 0.001 or less, negatives included, counts as a free order, whereas the
            // 0.01 entitlement total counts as paid.
            if (AorBTestHelper.ENABLED()) {
                sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for total", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for real total", getFormatGAErrorEvent(orderId, "total: "+ realTotal), (long)1);

                if (realTotal <= 0.001f) {
                    if (isNewUser) {
                        AorBTestHelper.trackPurchaseFreeOrderForNewUser();
                    }

                    AorBTestHelper.trackPurchaseFreeOrder();
                    sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for free order", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                }
                else {
                    if (isNewUser) {
                        AorBTestHelper.trackNewUserELVPurchase(realTotal);
                        AorBTestHelper.trackPurchasePaidOrderForNewUser(realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for new user", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else {
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for return user", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    AorBTestHelper.trackPurchaseNOFreeOrder(realTotal);
                }
                AorBTestHelper.trackPurchase(realTotal);

                // Each listed payment method gets its own A/B record and an event named after it.
                // Any other method, or null, adds nothing here.
                if (paymentMethod != null) {
                    if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD) {
                        AorBTestHelper.trackPurchase("CC", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased CC", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL) {
                        AorBTestHelper.trackPurchase("PAYPAL", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased PAYPAL", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ELV) {
                        AorBTestHelper.trackPurchase("ELV", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased ELV", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
                        AorBTestHelper.trackPurchase("SEPA", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased SEPA", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT) {
                        AorBTestHelper.trackPurchase("SOFORT", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased SOFORT", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ANDROID_PAY) {
                        AorBTestHelper.trackPurchase("ANDROID_PAY", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased ANDROID_PAY", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure) {
                        AorBTestHelper.trackPurchase("3DSECURE", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased 3DSECURE", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                    else if (paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.KLARNA) {
                        AorBTestHelper.trackPurchase("KLARNA", realTotal);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased KLARNA", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                    }
                }

                // The home-screen A/B purchase is recorded only when that experiment's variation
                // has been set.
                if (AorBTestHelper.getInstance().isHomeUIABVeriationSet()) {
                    AorBTestHelper.trackPurchaseForHomeAB(realTotal);
                    sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for home test", getFormatGAErrorEvent(orderId, "total: "+ grandValue), (long)1);
                }

                // trackPurchaseByUser runs for every user, but the cart photo count is recorded
                // only for new users.
                AorBTestHelper.trackPurchaseByUser(isNewUser, realTotal);
                if (isNewUser) {
                    AorBTestHelper.trackPhotoCountInCart(Cart.getInstance().getCount());
                }

                // The under-ten-photos records apply only when the initial selection was between 1
                // and 10 photos inclusive; such an order is then split into free or paid by the
                // same 0.001 threshold.
                if (Cart.getInstance().getInitialSelectPhotoCount() > 0 && Cart.getInstance().getInitialSelectPhotoCount() <= 10) {
                    AorBTestHelper.trackPhotoSelectedCount(Cart.getInstance().getCount());
                    AorBTestHelper.trackLess10PhotosPurchase(realTotal);

                    if (realTotal <= 0.001f) {
                        AorBTestHelper.track10PhotosPurchaseFree();
                    }
                    else {
                        AorBTestHelper.track10PhotosPurchasePaid(realTotal);
                    }
                    AorBTestHelper.track10PhotosPurchaseTotal(realTotal);
                }

                AorBTestHelper.track4x6PhotoCount();
                AorBTestHelper.track5x7PhotoCount();
            }
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        ErrorReporter.log(String.format("%s Ecommerce has been sent out.", orderId));
    }

    /**
     * Posts a local notification through the application's NotificationManager. The id is random
     * in 0 to 9999, so repeated notifications usually stack, and one with a clashing id replaces
     * the earlier one. FLAG_AUTO_CANCEL removes the notification when it is tapped, and with no
     * content intent the tap opens nothing.
     */
    private static void sendDebugNotification(String title, String desc) {
        NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(PurpleRainApp.getLastInstance());
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(desc);
        builder.setWhen(new Date().getTime());
        builder.setContentTitle(title);
        builder.setContentText(desc);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(desc);
        builder.setStyle(bigTextStyle);
        PendingIntent pendingIntent = null;
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(new Random().nextInt(10000), notification);
    }


    /**
     * Reports an exception as a Firebase "Exception" event. A description over 100 characters is
     * split into Exception_Description_0, _1 and so on, and Is_Fatal stays a boolean. The bundle
     * is legalized here and again in sendFirebaseEvent, which leaves keys that are already legal
     * and short values unchanged.
     */
    public static void sendExceptionToFirebase(final String description, final boolean isFatal) {
        Bundle eventParameters = new Bundle();
        eventParameters.putBoolean(FIREBASE_ANALYTICS_PARAM_KEY_IS_FATAL, isFatal);
        eventParameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_EXCEPTION_DESCRIPTION, description);
        eventParameters = calculateLegalParamForFirebase(eventParameters);

        sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_EXCEPTION, eventParameters);
    }

    /**
     * Turns any string into a legal name. Each run of characters other than ASCII letters, digits
     * and underscore becomes one underscore, leading non-letters are stripped, and a result over
     * 40 characters is cut to its first 39. "Track View" gives "Track_View" and "2nd step!" gives
     * "nd_step_". Null or empty input gives "", and so does a name with no letter.
     */
    private static String calculaLegalKeyForFirebase(String key) {
        if (!TextUtils.isEmpty(key)) {
            String legalKey = key.replaceAll("[\\W]+", "_").replaceFirst("^[^a-zA-Z]+", "");
            if (!TextUtils.isEmpty(legalKey) && legalKey.length() > 40) {
                legalKey = legalKey.substring(0, 39);
            }
            return legalKey;
        }

        return "";
    }

    /**
     * Rewrites the bundle in place and returns the same object. Null or empty bundles come back
     * untouched. Null values and values of unlisted types are removed, and every other entry is
     * moved to its legalized key. If two keys legalize to the same name, the one handled later
     * wins, and the HashSet order decides which one that is.
     */
    private static Bundle calculateLegalParamForFirebase(Bundle parameters) {
        // keys are made legal for Firebase, string values are split into chunks of 100 characters

        if (parameters == null) {
            return parameters;
        }

        Set<String> keys = parameters.keySet();
        if (keys == null || keys.isEmpty()) {
            return parameters;
        }

        // Iterates over a copy of the keys because the loop removes and adds bundle entries while
        // it runs.
        Set<String> cacheKeys = new HashSet<>(keys);
        for (String key : cacheKeys) {
            Object rawValue = parameters.get(key);
            if (rawValue == null) {
                parameters.remove(key);
                continue;
            }

            // A String value may become several keys through chunking. Empty pieces are not
            // written, so an empty string value disappears from the bundle.
            if (rawValue instanceof String) {
                parameters.remove(key);

                CharSequence charSequence = (String) rawValue;
                Map<String, ? extends CharSequence> map = calculateLegalParamValueForFirebase(calculaLegalKeyForFirebase(key), charSequence);
                if (map != null && !map.isEmpty()) {
                    Set<? extends Map.Entry<String, ? extends CharSequence>> entrySet = map.entrySet();
                    for (Map.Entry<String, ? extends CharSequence> entry : entrySet) {
                        if (!TextUtils.isEmpty(entry.getValue())) {
                            parameters.putString(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
            }
            else if (rawValue instanceof CharSequence) {
                parameters.remove(key);

                Map<String, ? extends CharSequence> map = calculateLegalParamValueForFirebase(calculaLegalKeyForFirebase(key), (CharSequence) rawValue);
                if (map != null && !map.isEmpty()) {
                    Set<? extends Map.Entry<String, ? extends CharSequence>> entrySet = map.entrySet();
                    for (Map.Entry<String, ? extends CharSequence> entry : entrySet) {
                        parameters.putCharSequence(entry.getKey(), entry.getValue());
                    }
                }
            }
            else if (rawValue instanceof Integer) {
                // Numeric, char and boolean values keep their type and value under the legalized
                // key.
                parameters.remove(key);
                parameters.putInt(calculaLegalKeyForFirebase(key), (Integer) rawValue);
            }
            else if (rawValue instanceof Byte) {
                parameters.remove(key);
                parameters.putByte(calculaLegalKeyForFirebase(key), (Byte) rawValue);
            }
            else if (rawValue instanceof Character) {
                parameters.remove(key);
                parameters.putChar(calculaLegalKeyForFirebase(key), (Character) rawValue);
            }
            else if (rawValue instanceof Float) {
                parameters.remove(key);
                parameters.putFloat(calculaLegalKeyForFirebase(key), (Float) rawValue);
            }
            else if (rawValue instanceof Double) {
                parameters.remove(key);
                parameters.putDouble(calculaLegalKeyForFirebase(key), (Double) rawValue);
            }
            else if (rawValue instanceof Long) {
                parameters.remove(key);
                parameters.putLong(calculaLegalKeyForFirebase(key), (Long) rawValue);
            }
            else if (rawValue instanceof Short) {
                parameters.remove(key);
                parameters.putShort(calculaLegalKeyForFirebase(key), (Short) rawValue);
            }
            else if (rawValue instanceof Boolean) {
                parameters.remove(key);
                boolean value = (Boolean) rawValue;
                parameters.putBoolean(calculaLegalKeyForFirebase(key), value);
            }
            else {
                // Any other value type, such as a nested Bundle or an array, is dropped.
                parameters.remove(key);
            }
        }

        return parameters;
    }

    /**
     * A value over 100 characters is split into 100-character pieces under key_0, key_1 and so on,
     * so 250 characters give pieces 0–99, 100–199 and 200–249. A length that is an exact multiple
     * of 100 also yields a final empty piece: 200 characters give key_2 with "". Shorter values
     * stay under the key itself, and a null or empty value is stored as "".
     */
    private static Map<String, ? extends CharSequence> calculateLegalParamValueForFirebase(String key, CharSequence value) {
        Map<String, CharSequence> maps = new HashMap<>();

        // key 40, value 100
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        else {
            if (value.length() > 100) {
                int count = value.length()/100;
                for (int i = 0; i <= count; ++i) {
                    String k = String.format(Locale.getDefault(), "%s_%d", key, i);
                    CharSequence v = value.subSequence(i*100, Math.min((i+1)*100, value.length()));
                    maps.put(k, v);
                }

                return maps;
            }
        }

        maps.put(key, value);
        return maps;
    }

    /**
     * Main Firebase event sender. The event name is legalized and also stored as item_category,
     * then the bundle is legalized in place, so a bundle passed in no longer has its original keys
     * afterwards. Nothing is sent when remote config disables Firebase, and a null bundle is
     * replaced by an empty one.
     */
    public static void sendFirebaseEvent(Context context, String name, Bundle parameters) {
        if (RemoteConfig.isClientFirebaseDisable()) {
            Logger2.e(TAG, "sendFirebaseEvent: firebase tracking is disabled");
            return;
        }

        if (parameters == null) {
            parameters = new Bundle();
        }
        name = calculaLegalKeyForFirebase(name);
        parameters.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, name); // make sure the same as event name
        parameters = calculateLegalParamForFirebase(parameters);
        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(name, parameters);
    }

    /**
     * Category form. The legalized category names the event and is stored as item_category, with
     * Action, Label and the long value as parameters. An empty action or label is dropped by
     * legalization, and a label over 100 characters becomes Label_0, Label_1 and so on.
     */
    public static void sendFirebaseEvent(Context context, String category, String action, String label, long value) {
        if (RemoteConfig.isClientFirebaseDisable()) {
            Logger2.e(TAG, "sendFirebaseEvent: firebase tracking is disabled");
            return;
        }

        {
            Bundle parameters = new Bundle();
            category = calculaLegalKeyForFirebase(category);
            parameters.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category); // make sure the same as event name
            parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_ACTION, action);
            parameters.putString(FIREBASE_ANALYTICS_PARAM_KEY_LABEL, label);
            parameters.putLong(FirebaseAnalytics.Param.VALUE, value);
            parameters = calculateLegalParamForFirebase(parameters);

            // A category "Upsell" with the action "Frame Purchase" therefore arrives as the event
            // Upsell carrying Action "Frame Purchase".
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(category, parameters);
        }
    }

    private static void setFireBaseUserProperty(String key, String value) {
        if (RemoteConfig.isClientFirebaseDisable()) {
            Logger2.e(TAG, "setFireBaseUserProperty: firebase is disabled");
            return;
        }

        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setUserProperty(key, value);
    }

    /**
     * Sends a "Dimension" event whose label is the region's dimension index and whose value is the
     * DimensionValue number. A returning US user gives the label "7" and the value 2, and the
     * empty action is dropped. No Cart GUID is added because this bypasses sendEvent.
     */
    private static void sendCustomDimension(DimensionValue value) {
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION, "", "" + getCustomDimension(), value.value);
    }

    private static void sendCustomDimension(DimensionValue value, String label) {
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION, "", "" + getCustomDimension(), value.value);
    }

    /**
     * Reports a conversion to AdWords with the region's id and label, passing the value as text.
     * Exceptions, including those from a null context, are caught and sent to ErrorReporter, so
     * none reach the caller.
     */
    public static void AdWordsTrackPurchase(Context context, String conversionValue) {
        try {
            // AdWords tracking
            AdWordsConversionReporter.reportWithConversionId(
                    context.getApplicationContext(), idOfConversionTracking(), labelOfConversionTracking(), conversionValue, true);
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Conversion id by region. Ireland uses the UK value, and any other region, Spain included,
     * gets an empty string.
     */
    public static String idOfConversionTracking() {
        if (RegionConfig.isUS()) {
            return "YOUR_US_CONVERSION_ID";
        }
        else if (RegionConfig.isFR()) {
            return "YOUR_FR_CONVERSION_ID";
        }
        else if (RegionConfig.isUK()) {
            return "YOUR_UK_CONVERSION_ID";
        }
        else if (RegionConfig.isDE()) {
            return "YOUR_DE_CONVERSION_ID";
        }
        else if (RegionConfig.isIT()) {
            return "YOUR_IT_CONVERSION_ID";
        }
        else if (RegionConfig.isIE()) {
            return "YOUR_UK_CONVERSION_ID";
        }

        return "";
    }

    /**
     * Labels follow the same region mapping as idOfConversionTracking, including the UK value for
     * Ireland and an empty string for other regions.
     */
    public static String labelOfConversionTracking() {
        if (RegionConfig.isUS()) {
            return "YOUR_US_CONVERSION_LABEL";
        }
        else if (RegionConfig.isFR()) {
            return "YOUR_FR_CONVERSION_LABEL";
        }
        else if (RegionConfig.isUK()) {
            return "YOUR_UK_CONVERSION_LABEL";
        }
        else if (RegionConfig.isDE()) {
            return "YOUR_DE_CONVERSION_LABEL";
        }
        else if (RegionConfig.isIT()) {
            return "YOUR_IT_CONVERSION_LABEL";
        }
        else if (RegionConfig.isIE()) {
            return "YOUR_UK_CONVERSION_LABEL";
        }

        return "";
    }

    // custom dimension index: 7 for US and UK, 2 for FR, DE and IT, 1 for all others
    private static int getCustomDimension() {
        if (RegionConfig.isUS()) {
            return 7;
        }
        else if (RegionConfig.isUK()) {
            return 7;
        }
        else if (RegionConfig.isFR()) {
            return 2;
        }
        else if (RegionConfig.isDE()) {
            return 2;
        }
        else if (RegionConfig.isIT()) {
            return 2;
        }
        else if (RegionConfig.isES()) {
            return 1;
        }
        else if (RegionConfig.isIE()) {
            return 1;
        }

        return 1;
    }

    /**
     * Classifies the user at launch: a new user is FirstLaunch, and any other user is Returning or
     * New as decided below. Each case sends the Dimension event and sets the user-type property to
     * the display text, such as "1st Launch".
     */
    public static void doGADimensionByAppLaunch(boolean newUser) {
        if (newUser) {
            sendCustomDimension(DimensionValue.FirstLaunch);
            setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.FirstLaunch.toString());
        }
        else {
            // Returning requires both a login and a stored, non-empty last order number, so a
            // logged-in account without orders counts as New.
            if (Account.hasLogin() && Account.getLastOrderNo() != null && !Account.getLastOrderNo().isEmpty()) {
                sendCustomDimension(DimensionValue.Returning);
                setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.Returning.toString());
            }
            else {
                sendCustomDimension(DimensionValue.New);
                setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.New.toString());
            }
        }
    }

    public static void doGADimensionByScreenView(DimensionValue dimension, String screen) {
        sendCustomDimension(dimension, screen);
    }

    public static void doGADimensionByEvent(DimensionValue dimension, String category, String action, String label, long value) {
        sendCustomDimension(dimension);
    }

    /**
     * Branch currency is USD for the US, GBP for the UK and EUR for every other region, Ireland
     * included. A new user gets an INITIATE_PURCHASE followed by a PURCHASE flagged is_first_order
     * "true", and others get a single PURCHASE flagged "false". The order id travels in the search
     * query field, and revenue is the grandValue passed in.
     */
    private static void sendBranchCommerceTracking(Context context, String transactionId, double total, double shipping, double tax, boolean isNewUser) {
        CurrencyType currencyType = CurrencyType.USD;

        if (RegionConfig.isUS()) {
            currencyType = CurrencyType.USD;
        }
        else if (RegionConfig.isUK()) {
            currencyType = CurrencyType.GBP;
        }
        else {
            currencyType = CurrencyType.EUR;
        }

        if (isNewUser) {
            new BranchEvent(BRANCH_STANDARD_EVENT.INITIATE_PURCHASE)
                    .setCurrency(currencyType)
                    .setDescription("initiate purchase")
                    .setShipping(shipping)
                    .setTax(tax)
                    .setRevenue(total)
                    .setSearchQuery(transactionId)
                    .logEvent(context);

            new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .setCurrency(currencyType)
                    .setDescription("purchase")
                    .setShipping(shipping)
                    .setTax(tax)
                    .setRevenue(total)
                    .setSearchQuery(transactionId)
                    .addCustomDataProperty("is_first_order", "true")
                    .logEvent(context);
        }
        else {
            new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .setCurrency(currencyType)
                    .setDescription("purchase")
                    .setShipping(shipping)
                    .setTax(tax)
                    .setRevenue(total)
                    .setSearchQuery(transactionId)
                    .addCustomDataProperty("is_first_order", "false")
                    .logEvent(context);
        }
    }

    /**
     * Each Tune wrapper returns when remote config disables Tune and does nothing while
     * Tune.getInstance() returns null. Any exception is printed and swallowed, so none reaches the
     * caller.
     */
    public static void tuneSetDebugMode(boolean debugMode) {
        if (RemoteConfig.isClientTuneDisable()) {
            return;
        }

        try {
            if (Tune.getInstance() != null) {
                Tune.getInstance().setDebugMode(debugMode);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both purchase paths send a "purchase" event with revenue and currency through this method.
     * The disable flag is read on every call, so a remote config change applies to the next event.
     */
    public static void tuneMeasureEvent(TuneEvent event) {
        if (RemoteConfig.isClientTuneDisable()) {
            return;
        }

        try {
            if (Tune.getInstance() != null) {
                Tune.getInstance().measureEvent(event);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same guards, measuring an event by its name alone.
     */
    public static void tuneMeasureEvent(String eventId) {
        if (RemoteConfig.isClientTuneDisable()) {
            return;
        }

        try {
            if (Tune.getInstance() != null) {
                Tune.getInstance().measureEvent(eventId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When Tune is disabled or has no instance, the listener is not registered with Tune.
     */
    public static void tuneRegisterDeeplinkListener(TuneDeeplinkListener listener) {
        if (RemoteConfig.isClientTuneDisable()) {
            return;
        }

        try {
            if (Tune.getInstance() != null) {
                Tune.getInstance().registerDeeplinkListener(listener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the Android id to Tune under the same guards.
     */
    public static void tuneSetAndroidId(String androidId) {
        if (RemoteConfig.isClientTuneDisable()) {
            return;
        }

        try {
            if (Tune.getInstance() != null) {
                Tune.getInstance().setAndroidId(androidId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
