/*
 * Holds the current promo code and whether it has been applied. Both are stored as one JSON string
 * in AppPreferences under dataKey, and the constructor loads them. setPromoCode resets the applied
 * flag, clears the secondary code and saves. The secondary code is never persisted.
 * setCurrentPromoCodeApplied changes only memory, so the flag survives a restart only if save() is
 * called afterwards. removePromoCode deletes the stored entry but leaves promoCodeApplied as it
 * was.
 */
package com.alnoro.freeprints.utilities.networking;

import com.alnoro.freeprints.tools.AppPreferences;

import org.json.JSONObject;

public class PromoCodeManager {
    private static PromoCodeManager sharedInstance;
    private static String dataKey = "kNotification_PromoCode_Data";
    public static String bodyKey = "kNotification_PromoCode_Body";
    public static String appliedKey = "kNotification_PromoCode_Applied";

    // current activated promo code
    public String promoCode;
    public boolean promoCodeApplied;
    // secondary promo code, cleared whenever the current one changes
    public String secondaryPromoCode;


    /**
     * Lazily created shared instance; because the constructor is public, other instances can
     * exist, each loading its own copy from preferences.
     */
    public static PromoCodeManager sharedController() {
        if (sharedInstance == null) {
            sharedInstance = new PromoCodeManager();
        }

        return sharedInstance;
    }

    public PromoCodeManager() {
        load();
    }

    public void setPromoCode(String code) {
        promoCode = code;
        promoCodeApplied = false;
        secondaryPromoCode = null;
        save();
    }
    public String getPromoCode() {
        return promoCode;
    }
    /**
     * Active only when the code is non-empty and not yet applied; for example, "SPRING" with the
     * applied flag true gives false.
     */
    public boolean hasActivePromoCode() {
        return (promoCode != null && !promoCode.isEmpty() && !promoCodeApplied);
    }
    public void setCurrentPromoCodeApplied() {
        promoCodeApplied = true;
    }
    public void removePromoCode() {
        promoCode = null;
        secondaryPromoCode = null;
        AppPreferences.instance().remove(dataKey);
    }
    public void save() {
        try {
            JSONObject object = new JSONObject();
            // org.json's put with a null value removes the key, so a null code is saved without
            // the body key and loads back as null.
            object.put(bodyKey, promoCode);
            object.put(appliedKey, promoCodeApplied);
            String jsonStr = object.toString();
            AppPreferences.instance().putString(dataKey, jsonStr);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void load() {
        try {
            // Defaulting to "" makes a missing entry return early, which keeps the defaults of a
            // null code and false.
            String jsonStr = AppPreferences.instance().getString(dataKey, "");
            if (jsonStr == null) {
                return;
            }
            if (jsonStr.isEmpty()) {
                return;
            }

            JSONObject object = new JSONObject(jsonStr);
            // The opt checks let a missing field keep its default instead of throwing.
            if (object.opt(bodyKey) != null) {
                promoCode = object.getString(bodyKey);
            }

            if (object.opt(appliedKey) != null) {
                promoCodeApplied = object.getBoolean(appliedKey);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
