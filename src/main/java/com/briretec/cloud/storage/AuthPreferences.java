package com.briretec.cloud.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *AuthPreferences class stores the account tokens, app id, app secret and callback url
 *in the shared preferences.
 */

public class AuthPreferences {

    private Context context;
    /**
     * All values share this one private preferences file, so clearAll also removes tokens and app
     * credentials.
     */
    private String preference = "sncr_preference";
    /**
     * Creates the preferences for the given context.
     * @param context the context used to open the shared preferences
     */
    public AuthPreferences(Context context) {
        this.context = context;
    }

    /**
     * commit writes synchronously, so the caller blocks until the value is stored.
     */
    private void saveValue(String key, String value) {
        if (context == null) {
            throw new IllegalArgumentException("context null");
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getValue(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(preference, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the file, not only the keys this class writes.
     */
    private void clearPreferences() {
        getPreferences().edit().clear().commit();
    }

    /**
     * Removes the stored value corresponding to the key.
     *
     * @param key the key to clear
     */
    public void removeValue(String key) {
        // A null key is ignored and nothing is committed.
        if (key == null)
            return;

        getPreferences().edit().remove(key).commit();
    }

    /**
     * Returns the stored value for access token, if available.
     *
     * @return the access token or an empty string if not set.
     */
    public String getAccessToken() {
        // Getters return an empty string, never null, when the key is absent.
        return getValue("account_access_token", "");
    }

    public String getRefreshToken() {
        return getValue("account_refresh_token", "");
    }

    public void setAccessToken(String accessToken) {
        saveValue("account_access_token", accessToken);
    }
    public void clearAccessToken() {
        removeValue("account_access_token");
    }
    public void setRefreshToken(String refreshToken) {
        saveValue("account_refresh_token", refreshToken);
    }
    public void clearRefreshToken() {
        removeValue("account_refresh_token");
    }

    public void setAppId(String appId) {
        saveValue("account_app_id", appId);
    }
    public String getAppId() {
        return getValue("account_app_id", "");
    }
    public void setAppSecret(String secret) {
        saveValue("account_app_secret", secret);
    }
    public String getAppSecret() {
        return getValue("account_app_secret", "");
    }

    public void setAppCallbackUrl(String url) {
        saveValue("account_app_callback_url", url);
    }

    /**
     * The identifier this installation sends with every request; made once and kept.
     */
    public String getRequestIdentifier() {
        String id = getValue("request_identifier", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            saveValue("request_identifier", id);
        }
        return id;
    }

    public void clearAll(){
        clearPreferences();
    }
}
