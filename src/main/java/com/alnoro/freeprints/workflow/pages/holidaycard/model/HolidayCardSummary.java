/*
 * Fills a HolidayCardSummary from the JSON answer to a payment request.
 * convertPayResponseToOrderInfo reads the nested orderInfo object and copies its prices, shipping
 * captions, delivery-day range, thank-you text, item values and promo codes into the public fields
 * of an instance the caller passes in. Each read goes through a getSafe helper that returns 0,
 * false, an empty string or null instead of throwing, so a missing or mistyped key leaves a
 * default rather than stopping the parse. The summary is written in place, so the caller must pass
 * a non-null instance and reads the results from that same object afterwards.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.model;

import android.text.TextUtils;

import com.alnoro.freeprints.tools.Logger2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayCardSummary implements Serializable {
    private static final long serialVersionUID = 49954325988556L;
    private final static String TAG = HolidayCardSummary.class.getSimpleName();
    public String orderID;
    /**
     * Money values arrive as JSON doubles and are narrowed to float, so 19.99 is kept as the
     * nearest float value, not exactly 19.99.
     */
    public float total, shipping, subtotal, tax;
    public int is_test;
    public int shipping_service_level;
    public String caption_shipping, caption_est_business_days;
    public float shipping_without_code;
    public int estDeliveryDays_min, estDeliveryDays_max;
    public String thank_you_info;
    /**
     * Stays null unless a response carries a promo_info array; each such parse then replaces it
     * with a new list, dropping promos from any earlier parse.
     */
    public List<OrderInfo.PromoInfoEntity> promoInfoEntityList;


    /**
     * Created with the summary so the items loop can assign its fields without a null check; every
     * items entry writes into this one object.
     */
    public HolidayCardSummaryItem item = new HolidayCardSummaryItem();

    /**
     * Each field read after orderInfo is found is overwritten, so a response with orderInfo but no
     * total sets total to 0 rather than keeping its old value.
     */
    public static void convertPayResponseToOrderInfo(JSONObject jsonObject, HolidayCardSummary holidayCardSummary) {
        JSONObject jsonObjectOrderInfo = getSafeJSONObject(jsonObject, "orderInfo");
        // Without orderInfo nothing is written, and the summary keeps whatever values it had.
        if (jsonObjectOrderInfo == null) {
            Logger2.logError(TAG, "convertPayResponseToOrderInfo--->orderInfo==null!");
            return;
        }
        holidayCardSummary.total = (float) getSafeDouble(jsonObjectOrderInfo, "total");
        holidayCardSummary.shipping = (float) getSafeDouble(jsonObjectOrderInfo, "shipping");
        holidayCardSummary.shipping_without_code = (float) getSafeDouble(jsonObjectOrderInfo, "shipping_without_code");
        holidayCardSummary.orderID = getSafeString(jsonObjectOrderInfo, "orderID");
        holidayCardSummary.tax = (float) getSafeDouble(jsonObjectOrderInfo, "tax");
        holidayCardSummary.subtotal = (float) getSafeDouble(jsonObjectOrderInfo, "subtotal");
        holidayCardSummary.shipping_service_level = getSafeInt(jsonObjectOrderInfo, "shipping_service_level");
        holidayCardSummary.is_test = getSafeInt(jsonObjectOrderInfo, "is_test");
        holidayCardSummary.caption_shipping = getSafeString(jsonObjectOrderInfo, "caption_shipping");
        holidayCardSummary.caption_est_business_days = getSafeString(jsonObjectOrderInfo, "caption_est_business_days");
        holidayCardSummary.thank_you_info = getSafeString(jsonObjectOrderInfo, "thank_you");
        // If estDeliveryDays is absent this is null, and getSafeInt then gives 0 for both min and
        // max.
        JSONObject jsonObjectEstDeliveryInfo = getSafeJSONObject(jsonObjectOrderInfo, "estDeliveryDays");
        holidayCardSummary.estDeliveryDays_min = getSafeInt(jsonObjectEstDeliveryInfo, "min");
        holidayCardSummary.estDeliveryDays_max = getSafeInt(jsonObjectEstDeliveryInfo, "max");
        JSONArray jsonArray = getSafeJSONArray(jsonObjectOrderInfo, "items");
        // The null check in the loop condition skips the loop when items is absent; with two
        // entries, only the second entry's qty, amount and design remain.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject object_representation = null;
            try {
                // An entry that is not an object makes the cast throw ClassCastException, which is
                // caught and leaves object_representation null.
                object_representation = (JSONObject) jsonArray.get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (object_representation == null) {
                Logger2.logError(TAG, "convertPayResponseToOrderInfo--->items==null!");
                // This return leaves the whole method, so promo_info is not read after a bad items
                // entry.
                return;
            }
            holidayCardSummary.item.item_qty = getSafeInt(object_representation, "qty");
            // The price comes from orderInfo's subtotalorg, not from the item entry.
            holidayCardSummary.item.item_price = (float) getSafeDouble(jsonObjectOrderInfo, "subtotalorg");
            holidayCardSummary.item.item_amount = (float) getSafeDouble(object_representation, "amount");
            holidayCardSummary.item.item_retail_price = (float) getSafeDouble(object_representation, "retail_price");
            holidayCardSummary.item.item_design = getSafeString(object_representation, "design");
            holidayCardSummary.item.item_description = getSafeString(object_representation, "description");
        }
        JSONArray jsonArrayPromoInfo = getSafeJSONArray(jsonObjectOrderInfo, "promo_info");
        if (jsonArrayPromoInfo != null) {
            holidayCardSummary.promoInfoEntityList = new ArrayList<>();
            for (int i = 0; i < jsonArrayPromoInfo.length(); i++) {
                JSONObject object_representation = null;
                try {
                    object_representation = (JSONObject) jsonArrayPromoInfo.get(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (object_representation == null) {
                    Logger2.logError(TAG, "convertPayResponseToOrderInfo--->items==null!");
                    // Returning here keeps the entries already added, so the list holds only the
                    // promos before the bad one.
                    return;
                }
                OrderInfo.PromoInfoEntity promoInfoEntity = new OrderInfo.PromoInfoEntity();
                // optString gives an empty string for a missing code or type, and optDouble gives
                // NaN for a missing or non-numeric discount; desc is never set here.
                promoInfoEntity.setCode(object_representation.optString("code"));
                promoInfoEntity.setType(object_representation.optString("type"));
                promoInfoEntity.setDiscount(object_representation.optDouble("discount"));
                holidayCardSummary.promoInfoEntityList.add(promoInfoEntity);
            }
        }
    }

    /**
     * Returns 0 for an empty key, a null object, a missing key or JSON null, since isNull covers
     * the last two. getInt converts numeric values, and a value it cannot convert throws, which is
     * caught and printed so 0 is returned.
     */
    private static int getSafeInt(JSONObject json, String key) {
        int ret = 0;
        if (TextUtils.isEmpty(key) || json == null)
            return ret;
        if (json.isNull(key)) {
            return ret;
        }
        try {
            ret = Integer.valueOf(json.getInt(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same fallback pattern as getSafeInt, with false as the default.
     */
    private static boolean getSafeBoolean(JSONObject json, String key) {
        boolean ret = false;
        if (TextUtils.isEmpty(key) || json == null)
            return ret;
        if (json.isNull(key)) {
            return ret;
        }
        try {
            ret = json.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns an empty string, not null, on every fallback path; getString turns a non-string
     * value such as 5 into the text "5".
     */
    private static String getSafeString(JSONObject json, String key) {
        String ret = "";
        if (TextUtils.isEmpty(key) || json == null)
            return ret;
        if (json.isNull(key)) {
            return ret;
        }
        try {
            ret = json.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * The default is 0.0, so a caller cannot tell an absent price from a real zero.
     */
    private static double getSafeDouble(JSONObject json, String key) {
        double ret = 0.00;
        if (TextUtils.isEmpty(key) || json == null)
            return ret;
        if (json.isNull(key)) {
            return ret;
        }
        try {
            ret = (json.getDouble(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null when the key is absent, is JSON null or holds a non-array value, so the
     * callers' loops test for null first.
     */
    private static JSONArray getSafeJSONArray(JSONObject json, String key) {
        JSONArray ret = null;
        if (TextUtils.isEmpty(key) || json == null)
            return ret;
        if (json.isNull(key)) {
            return ret;
        }
        try {
            ret = json.getJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Also null on every fallback; the result can go straight into the other helpers, which accept
     * a null object.
     */
    private static JSONObject getSafeJSONObject(JSONObject json, String key) {
        JSONObject ret = null;
        if (TextUtils.isEmpty(key) || json == null)
            return ret;
        if (json.isNull(key)) {
            return ret;
        }
        try {
            ret = (json.getJSONObject(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
