/*
 * Exchanges an authorization code for an access token and a refresh token. It POSTs an
 * authorization_code grant carrying the client credentials, code and redirect URI to the token
 * endpoint. On the UI thread, onPostExecute passes the response string to onTokenResponse. That
 * method parses the JSON and reports either both tokens through callback.onMessage or a failure
 * through callback.onEvent.
 */
package com.briretec.cloud.auth;

import android.content.Context;
import android.net.Uri;

import com.briretec.cloud.callbacks.EventCallback;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.sdk.exception.ApiException2;

import org.json.JSONObject;

public class TokenRetrieveTask extends CloudHttpTask {

    // The current authcode
    private String authCode;
    // The client id for Briretec
    private String clientId;
    // The client secret for Briretec
    private String clientSecret;
    // The event callback.
    private EventCallback callback;
    // The redirect uri.
    private String redirectUri;

    /**
     * These values are kept for buildRequestUri. The Context goes to the base class, which uses it
     * to find the server address.
     */
    public TokenRetrieveTask(String authCode, String clientId, String clientSecret,
                             String redirectUri, Context context, EventCallback callback) {
        super(context);
        this.authCode = authCode;
        this.callback = callback;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    @Override
    protected String getEndpointPath() {
        return "/cloud/1/oauth2/token";
    }

    /**
     * The background result is the String from sendRequest or null, so the cast holds.
     */
    @Override
    protected void onPostExecute(Object o) {
        onTokenResponse((String) o);
    }

    /**
     * Parses the token response and passes the tokens or an error to the callback.
     * @param s the string representation of the response
     */
    protected void onTokenResponse(String s) {
        super.onPostExecute(s);
        // Failure is a null response (a non-200 status, a network error or a cleared Context) or
        // the text "badRequest" in any letter case.
        if (s == null || "badRequest".equalsIgnoreCase(s)) {
            callback.onEvent(new ApiException2(ApiException2.ErrorCode.OPERATION_FAILED,
                    "Tokens cannot be retrieved"));
        } else {
            String accessToken = null;
            String refreshToken = null;
            // If the body is not JSON or a key is missing, the exception is logged and onMessage
            // still runs, with null for any token not read. refresh_token is read first, so when
            // it is missing both tokens are null.
            try {
                JSONObject json = new JSONObject(s);
                refreshToken = json.getString("refresh_token");
                accessToken = json.getString("access_token");
            } catch(Exception ex) {
                AppLogger.logError("Retrieve Tokens", "Exception reading tokens: " + ex);
            }

            if(callback != null) {
                callback.onMessage(accessToken, refreshToken);
            } else {
                callback.onEvent(new ApiException2(ApiException2.ErrorCode.OPERATION_FAILED,
                        "Tokens cannot be processed"));
            }
        }
    }

    /**
     * The Uri built here holds only a query, such as
     * client_secret=…&grant_type=authorization_code&code=…. Uri.Builder percent-encodes the
     * values, and the base class writes this query as the POST body.
     */
    @Override
    protected Uri buildRequestUri() {
        return new Uri.Builder()
            .appendQueryParameter("client_secret", clientSecret)
            .appendQueryParameter("grant_type", "authorization_code")
            .appendQueryParameter("code", authCode)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("client_id", clientId)
            .build();
    }
}
