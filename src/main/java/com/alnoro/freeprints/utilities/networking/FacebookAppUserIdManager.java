/*
 * Keeps a Facebook custom-audience third-party ID in app preferences under "FB_AppUserID" and
 * registers it with the FreePrints backend. checkFacebookAppUserID sends a tracker event and
 * starts a background thread. If an ID is already stored, that thread registers it again.
 * Otherwise a Graph request fetches the ID and registers it only when it is new or has changed.
 * The ID is written to preferences only after the backend reports success, so a failed
 * registration leaves the stored state as it was and the next check runs the same path again.
 */
package com.alnoro.freeprints.utilities.networking;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;

import org.json.JSONObject;

public class FacebookAppUserIdManager {
    // Static member
    private static FacebookAppUserIdManager sharedInstance;
    /**
     * Creates the instance lazily on the first call and returns the same one afterwards.
     */
    public static FacebookAppUserIdManager shareInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FacebookAppUserIdManager();
        }

        return sharedInstance;
    }
    private FacebookAppUserIdManager() {
    }

    /**
     * Exceptions from tracking or from starting the thread are reported and swallowed; failures
     * inside the worker thread are not reported here.
     */
    public void checkFacebookAppUserID() {
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "Facebook", "Facebook App User ID", "Check and Upload", 1l);
            fetchFacebookAppUserId();
        } catch(Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    public String getAppUserID() {
        // Returns null when nothing has been stored.
        String appUserID = AppPreferences.instance().getString("FB_AppUserID", null);

        return appUserID;
    }
    /**
     * True only when the key exists and its value is non-null and non-empty; for example a stored
     * "" gives false, so the next check fetches from Facebook again.
     */
    public boolean hasGotAppUserID() {
        boolean hasGotAppUserID = false;
        if (AppPreferences.instance().contains("FB_AppUserID")) {
            String appUserID = AppPreferences.instance().getString("FB_AppUserID", null);
            if (appUserID != null && !appUserID.isEmpty()) {
                hasGotAppUserID = true;
            }
        }

        return hasGotAppUserID;
    }
    /**
     * A null ID removes the key instead of storing a value, so hasGotAppUserID returns false
     * afterwards.
     */
    public void setAppUserID(String appUserID) {
        if (appUserID == null) {
            AppPreferences.instance().remove("FB_AppUserID");
        } else {
            AppPreferences.instance().putString("FB_AppUserID", appUserID);
        }
    }

    /**
     * The work runs on its own thread because executeAndWait blocks until the Graph response
     * arrives.
     */
    private void fetchFacebookAppUserId() {
        Thread process = new Thread(new Runnable() {
            public void run() {
                try {
                    // A stored ID is re-registered on every check without contacting Facebook.
                    if (hasGotAppUserID()) {
                        // registerAppUserID current Facebook App User ID
                        registerAppUserId(getAppUserID());
                    } else {
                        // getCustomAudienceThirdPartyIdRequest
                        GraphRequest request = GraphRequest.newCustomAudienceThirdPartyIdRequest(
                                null,
                                PurpleRainApp.getLastInstance().getApplicationContext(),
                                new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        String appUserId = null;
                                        try {
                                            if (response != null) {
                                                // If the response carries no JSON object, the
                                                // following call throws inside this try and
                                                // appUserId stays null, so nothing is registered.
                                                JSONObject jsonObject = response.getJSONObject();
                                                if (jsonObject.has("custom_audience_third_party_id")) {
                                                    appUserId = jsonObject.optString("custom_audience_third_party_id");
                                                }
                                            }
                                        } catch (Exception e) {}

                                        // Registers only an ID that is newly seen or has changed;
                                        // for example, with "abc" stored, a response of "abc"
                                        // skips registration and "xyz" triggers it.
                                        if (appUserId != null && (!hasGotAppUserID() || !getAppUserID().equals(appUserId))) {
                                            registerAppUserId(appUserId);
                                        }
                                        Logger2.logInfo("MyApp", "FacebookAppUserID: " + appUserId);
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "custom_audience_third_party_id");
                        request.setParameters(parameters);
                        request.executeAndWait();
                    }
                } catch (Exception e) {
                }
            }
        });
        process.setPriority(Thread.NORM_PRIORITY);
        process.start();
    }

    /**
     * The result comes back through the callback. Only onSuccess persists the ID; onFailed reports
     * the server's response message.
     */
    private void registerAppUserId(final String appUserId) {
        Logger2.appendScreenLog("Action", "FB User ID");
        try {
            FreePrintsAPI.getsInstance().registerFacebookId(appUserId, new FreePrintsAPI.APICallBack() {
                @Override
                public void onFailed(JSONObject respJson) {
                    ErrorReporter.error(respJson.optString(HttpHelper.kResponseMessage));
                }

                @Override
                public void onSuccess(JSONObject respJson) {
                    setAppUserID(appUserId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
