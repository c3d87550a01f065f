/*
 * Checks a client key and secret against the server with a GET request and reports the outcome as
 * a boolean. The credentials travel in the query string of the endpoint path, so no body is sent.
 * readResponse maps the status to the text "true" or "false", and onValidateResult turns that back
 * into a boolean for the callback.
 */
package com.briretec.cloud.auth;

import android.content.Context;
import android.net.Uri;

import com.briretec.cloud.callbacks.BooleanCallback;
import com.briretec.cloud.storage.AppLogger;

import javax.net.ssl.HttpsURLConnection;

public class ValidateAppTask extends CloudHttpTask {

    // The client key for validation
    private String clientKey;

    // The client secret for validation
    private String clientSecret;

    // The event callback.
    private BooleanCallback callback;

    public ValidateAppTask(String clientKey, String clientSecret, Context context,
                           BooleanCallback callback) {
        super(context);
        this.clientKey = clientKey;
        this.clientSecret = clientSecret;
        this.callback = callback;
    }

    @Override
    protected String getEndpointPath() {
        return "/validateapp/1/validate?clientKey=" + clientKey+"&clientSecret="+clientSecret;
    }

    @Override
    protected String getHttpMethod() {
        return "GET";
    }

    /**
     * Only status 204 counts as valid. Any other status, including 200, or an error reading the
     * status gives "false". The body is never read, and responseCode is not updated.
     */
    @Override
    protected String readResponse(HttpsURLConnection connection) {
        try {
            if (204 == connection.getResponseCode()) {
                return Boolean.TRUE.toString();
            }
        } catch (Exception ex) {
            AppLogger.logError("Validate App", "Exception processing the response: " + ex);
        }
        return Boolean.FALSE.toString();
    }

    /**
     * This method is not called, since sendRequest reads it only for POST.
     */
    @Override
    protected Uri buildRequestUri() {
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        onValidateResult((String)o);
    }

    /**
     * Reports to the callback whether the app was validated.
     * @param s the string representation of the response
     */
    protected void onValidateResult(String s) {
        super.onPostExecute(s);
        // A null result from a failed request is not equal to "true", so the callback gets false.
        callback.onStateChanged(Boolean.TRUE.toString().equals(s));
    }
}
