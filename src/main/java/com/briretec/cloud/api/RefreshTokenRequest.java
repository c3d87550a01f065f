/*
 * Provides shared token handling for cloud requests. The constructor opens the stored tokens for
 * the given context. refresh sends the stored refresh token, app id and secret to the token
 * endpoint. On success, the new access token replaces the stored one, and so does a new refresh
 * token when the server sends one. The outcome is reported through the returned status code, with
 * 0 when any exception occurred, including a 200 response whose body could not be parsed.
 */
package com.briretec.cloud.api;

import android.content.Context;
import android.net.Uri;

import com.briretec.cloud.sdk.ResourceIds;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.AuthPreferences;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the authorised cloud requests: holds the stored tokens and trades the refresh token
 * for a new access token.
 */
public abstract class RefreshTokenRequest {

    protected Context context;
    /** The stored tokens; tokens is the same store under the name the share requests use. */
    protected AuthPreferences tokenStore;
    protected AuthPreferences tokens;
    /** The access token of the request that got a 401, locked while the token is refreshed. */
    protected String cachedToken;

    public RefreshTokenRequest(Context ctx) {
        this.context = ctx;
        this.tokenStore = new AuthPreferences(ctx);
        // Both fields point to the same AuthPreferences object, so a write through either one is
        // seen through both.
        this.tokens = this.tokenStore;
    }

    /**
     * Posts the refresh token to the token endpoint and stores the new tokens on success.
     * @return the HTTP status of the token request, or 0 when it could not be sent.
     */
    protected int refresh() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ResourceIds.serverUrl(context) + "/cloud/1/oauth2/token");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Uri.Builder serves only to join the four parameters as name=value pairs separated by
            // "&", which getQuery returns as the request body.
            String body = new Uri.Builder()
                    .appendQueryParameter("grant_type", "refresh_token")
                    .appendQueryParameter("refresh_token", tokenStore.getRefreshToken())
                    .appendQueryParameter("client_id", tokenStore.getAppId())
                    .appendQueryParameter("client_secret", tokenStore.getAppSecret())
                    .build().getQuery();
            // Closing the writer finishes the body; the response code is read only after that.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.close();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                // A body without access_token makes getString throw, which the catch turns into 0
                // with the stored tokens unchanged.
                JSONObject json = new JSONObject(sb.toString());
                tokenStore.setAccessToken(json.getString("access_token"));
                // The refresh token is replaced only when the response carries one; otherwise the
                // stored one is kept for the next refresh.
                if (json.has("refresh_token")) {
                    tokenStore.setRefreshToken(json.getString("refresh_token"));
                }
            }
            // Non-200 codes, such as 400 or 401, are returned as they are, and the tokens are left
            // untouched.
            return code;
        } catch (Exception e) {
            AppLogger.logError("Refresh Token", "Exception refreshing the access token: " + e);
            return 0;
        } finally {
            if (conn != null) {
                // The connection is released on success and on failure alike.
                conn.disconnect();
            }
        }
    }
}
