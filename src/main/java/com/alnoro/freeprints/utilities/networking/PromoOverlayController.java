/*
 * Fetches a promo overlay record from the server, persists it in AppPreferences as JSON, and
 * decides whether, where and when to show it. requestPromoOverlayAsync runs a background retry
 * loop around requestSync. requestSync registers the device and passes the response to
 * applyServerPromoInfo, which stores a new promo and resets the shown and applied flags. On
 * success a local broadcast reaches PromoOverlayReceiver, which calls showPromoOverlayDialog; that
 * posts showPromoOverlayIfEligible to the main thread. routeAndShowPromo then shows a deep-link
 * dialog, reports a blocked promo, or shows the server promo. Eligibility combines start and end
 * dates, the valid window, the popup timestamp and persisted flags, and a single static
 * promoDialog is shared.
 */
package com.alnoro.freeprints.utilities.networking;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.GCMIntentService;
import com.alnoro.freeprints.NotificationController;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.PushMessage;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton built eagerly in the static block. Most state is read from AppPreferences
 * on each call, so several instances of the app's screens observe the same flags.
 */
public class PromoOverlayController {

    /**
     * Callbacks fired by the dialogs built in showPromoDialog and showDeeplinkDialog, through
     * their show and dismiss or cancel listeners.
     */
    public interface PromoDialogVisibilityListener {
        public void onShown();
        public void onClosed();
    }

    /**
     * Created in the static initializer, so the constructor runs at class load and captures
     * whatever PurpleRainApp.getLastInstance() returns at that moment.
     */
    private static PromoOverlayController sInstance;
    /**
     * Current "promo_overlay_info" object. It is null when nothing is stored or the server sent an
     * empty promo code, and every getter then falls back to null, 0 or false.
     */
    private JSONObject promoInfo;
    /**
     * Value sent to registerDeviceSync. It is unrelated to isFirstLaunch(), which reads the
     * "first_launch" field of promoInfo.
     */
    private boolean firstLaunch = false;
    /**
     * Static and not persisted, so it lasts only for the current process and resets on the next
     * launch. revokePromoOverlay sets it.
     */
    private static boolean appliedOnCurrentLaunch = false;
    private PromoDialogVisibilityListener visibilityListener;

    /**
     * Non-null while the retry loop runs. requestPromoOverlayAsync checks it so that a second loop
     * never starts, and the loop clears it in its finally block.
     */
    private Thread promoThread;

    private Context context;

    /**
     * Incremented by every requestSync call and used as the key under which PromoOverlayLog stores
     * that attempt's result.
     */
    private int requestCount = 0;

    static
    {
        sInstance = new PromoOverlayController();
    }

    /**
     * Restores the last saved promo. Any exception while reading or parsing is printed and leaves
     * promoInfo null, so the controller starts empty.
     */
    private PromoOverlayController()
    {
        context = PurpleRainApp.getLastInstance();

        try
        {
            promoInfo = new JSONObject(AppPreferences.instance().getString("promo_overlay_info", null));
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Parses the "end" field with parseDate. Returns null when there is no promo, the field is
     * missing, or the text does not match the expected format.
     */
    public Date getEndDate()
    {
        if (promoInfo == null)
        {
            return null;
        }

        String date = promoInfo.optString("end", null);
        if (date == null)
        {
            return null;
        }

        return parseDate(date);
    }

    public String getPromoCode()
    {
        if (promoInfo == null)
        {
            return null;
        }
        else
        {
            return promoInfo.optString("promo", null);
        }
    }

    /**
     * Precedence is first_launch over new_customer, with every other case treated as a return
     * customer. The initial FIRST_LAUNCH value is always overwritten. The same ladder is repeated
     * inline in requestPromoOverlayAsync and routeAndShowPromo.
     */
    public PromoOverlayLog.PromoType getPromoOverlyType()
    {
        PromoOverlayLog.PromoType promoType = PromoOverlayLog.PromoType.FIRST_LAUNCH;
        if (isFirstLaunch())
        {
            promoType = PromoOverlayLog.PromoType.FIRST_LAUNCH;
        }
        else if (isNewCustomer())
        {
            promoType = PromoOverlayLog.PromoType.NEW_CUSTOMER;
        }
        else
        {
            promoType = PromoOverlayLog.PromoType.RETURN_CUSTOMER;
        }

        return promoType;
    }

    public String getPromoUrl()
    {
        if (promoInfo == null)
        {
            return null;
        }
        else
        {
            return promoInfo.optString("url", null);
        }
    }

    /**
     * Server "ts" value saved by applyServerPromoInfo when a new promo arrives; -1 if no promo has
     * been processed yet.
     */
    public long getRequestTimeStamp() {
        return AppPreferences.instance().getLong("request_time_stamp", -1L);
    }

    /**
     * The isNull check makes a JSON null come back as Java null rather than as text, so the
     * reset-code comparison in applyServerPromoInfo treats it as absent.
     */
    public String getResetCode()
    {
        if (promoInfo == null || promoInfo.isNull("reset_code"))
        {
            return null;
        }

        return promoInfo.optString("reset_code", null);
    }

    /**
     * Parses the "start" field with parseDate. Returns null when there is no promo or the field is
     * missing or malformed.
     */
    public Date getStarDate()
    {
        if (promoInfo == null)
        {
            return null;
        }

        String date = promoInfo.optString("start", null);
        if (date == null)
        {
            return null;
        }

        return parseDate(date);
    }

    /**
     * Stored in milliseconds but returned in whole seconds; for example 5,000 ms stored gives 5. A
     * missing value stays -1 and is not divided.
     */
    public long getTimestampOfPromoOverlayPopup() {
        long ret = AppPreferences.instance().getLong("timestampOfPromoOverlayPopup", -1);
        if (ret == -1)
            return -1;
        else
            return ret / 1000l;

    }

    /**
     * Hours read from "valid_window". 0, whether explicit or missing, means isActiveForApply uses
     * the plain display rule.
     */
    public int getValidWindowInHours() {
        if (promoInfo == null)
        {
            return 0;
        }

        return promoInfo.optInt("valid_window", 0);
    }

    /**
     * Persisted flag under the key spelled as it stands. applyServerPromoInfo resets it to false
     * whenever a new promo or reset code arrives.
     */
    public boolean hasAppliedCurrentPromoOverlay()
    {
        return AppPreferences.instance().getBoolean("hasApplicaedPromoOverlay", false);
    }

    /**
     * Per-process flag, unlike the persisted one above.
     */
    public boolean hasAppliedPromoOverlayOnCurrentLaunch()
    {
        return appliedOnCurrentLaunch;
    }

    public boolean hasShownCurrentPromoOverlay()
    {
        return AppPreferences.instance().getBoolean("hasShowPromoOverlay", false);
    }

    /**
     * Rejects first-launch and new-customer promos for a user who already has a last order number.
     * With a window of 0 it behaves like isActiveForDisplay. Otherwise now must fall between start
     * and end plus the window hours, the popup must have been shown, and no more than the window
     * must have passed since then. Example with a window of 24: a popup shown 10 hours ago gives
     * true, and one shown 30 hours ago gives false.
     */
    public boolean isActiveForApply()
    {
        if (!(Account.getLastOrderNo() == null || Account.getLastOrderNo().isEmpty()) && (isFirstLaunch() || isNewCustomer()))
        {
            return false;
        }

        int window = getValidWindowInHours();

        if (window == 0)
        {
            return this.isActiveForDisplay();
        }

        if (!isWithinValidWindow(window))
        {
            return false;
        }

        // Without a recorded popup time the window cannot be measured, so an unseen promo is never
        // applicable here.
        long tsPopup = getTimestampOfPromoOverlayPopup();
        if (tsPopup == -1l)
        {
            return false;
        }

        // Compares wall-clock seconds, so moving the device clock shifts the result. For example,
        // 5,400 seconds gives 1.5 hours.
        long currentUTCinSeconds = System.currentTimeMillis() / 1000l;
        long diffInSeconds = currentUTCinSeconds - tsPopup;
        float hours = (float) diffInSeconds / 3600f;

        return !(hours > (double) getValidWindowInHours());
    }

    /**
     * Displayable when the order check passes and now lies strictly between start and end, with no
     * cool-down added.
     */
    public boolean isActiveForDisplay()
    {
        if ( !(Account.getLastOrderNo() == null || Account.getLastOrderNo().isEmpty()) && (isFirstLaunch() || isNewCustomer()))
        {
            return false;
        }

        return isWithinValidWindow(0);
    }

    /**
     * True both for no stored promo and for an empty JSON object.
     */
    public boolean isEmpty() {
        return (promoInfo == null || promoInfo.length() == 0);
    }

    public boolean isFirstLaunch()
    {
        return promoInfo != null && promoInfo.optInt("first_launch", 0) == 1;
    }

    public boolean isNewCustomer()
    {
        return promoInfo != null && promoInfo.optInt("new_customer", 0) == 1;
    }

    /**
     * Matches only a dialog whose owner is this activity. showDeeplinkDialog sets no owner, so
     * this matches only the dialog built in showPromoDialog.
     */
    public boolean isPODialogShowingOn(Activity activity) {
        if (promoDialog != null && activity == promoDialog.getOwnerActivity()) {
            return promoDialog.isShowing();
        }
        return false;
    }

    /**
     * Does nothing once the promo is applied for this launch or while a loop already runs.
     * Otherwise it starts a thread that records a snapshot, then calls requestSync up to 22 times
     * until one succeeds.
     */
    public void requestPromoOverlayAsync()
    {
        if (hasAppliedPromoOverlayOnCurrentLaunch() || promoThread != null) {
            return;
        }

        promoThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    try {
                        // Records a pre-request snapshot of the stored promo, but only when the
                        // log is still empty and a stored, unapplied promo exists. Any failure
                        // here is ignored so that it never blocks the request.
                        if (PromoOverlayLog.getInstance().isEmpty() &&
                                !PromoOverlayController.getInstance().isEmpty() &&
                                !PromoOverlayController.getInstance().hasAppliedCurrentPromoOverlay() &&
                                !PromoOverlayController.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()) {
                            PromoOverlayLog.PromoType promoType;
                            if (PromoOverlayController.getInstance().isFirstLaunch()) {
                                promoType = PromoOverlayLog.PromoType.FIRST_LAUNCH;
                            }
                            else if (PromoOverlayController.getInstance().isNewCustomer()) {
                                promoType = PromoOverlayLog.PromoType.NEW_CUSTOMER;
                            }
                            else {
                                promoType = PromoOverlayLog.PromoType.RETURN_CUSTOMER;
                            }
                            PromoOverlayLog.getInstance().setLoggingInfo(
                                    PromoOverlayController.getInstance().hasShownCurrentPromoOverlay(),
                                    PromoOverlayController.getInstance().getRequestTimeStamp(),
                                    PromoOverlayController.getInstance().computeRequestElapsed(),
                                    PromoOverlayController.getInstance().getValidWindowInHours(),
                                    PromoOverlayController.getInstance().getPromoCode(),
                                    promoType,
                                    null,
                                    null,
                                    promoInfo,
                                    isActiveForDisplay(),
                                    isActiveForApply(),
                                    hasShownCurrentPromoOverlay(),
                                    hasAppliedCurrentPromoOverlay(),
                                    hasAppliedPromoOverlayOnCurrentLaunch());
                        }
                    }
                    catch (Exception e)
                    {
                        // Do nothing
                    }

                    // try at most 22 times
                    int count = 0;
                    boolean isSuccess = false;
                    // count is 1 on the first attempt and 22 on the last. If every attempt fails,
                    // the thread sleeps 2 + 21 × 30 = 632 seconds in total, because a sleep
                    // follows the last failure too.
                    while(count++ < 22)
                    {
                        // Request data from server
                        try
                        {
                            isSuccess = requestSync();
                        }
                        catch (Exception e2)
                        {
                            // Do nothing here
                        }

                        if (isSuccess)
                        {

                            // Received by PromoOverlayReceiver instances registered through
                            // registerPromoOverlayReceiver, which then try to show the overlay.
                            Intent intent = new Intent();
                            intent.setAction("action.get.promooverlay.success");
                            (LocalBroadcastManager.getInstance(context)).sendBroadcast(intent);

                            break;
                        }

                        // The short first delay covers a quick retry; later attempts back off. For
                        // example, count 1 waits 2 s and count 5 waits 30 s.
                        int waitSeconds = count == 1 ? 2 : 30; // first time after 2 seconds, others after 30s
                        try
                        {
                            Thread.sleep(waitSeconds * 1000);
                        }
                        catch(Exception e)
                        {
                            ThrowableExtension.printStackTrace(e);
                        }

                        // Checked after sleeping, so an exiting app stops retrying without issuing
                        // another request.
                        if (PurpleRainApp.isExiting) {
                            break;
                        }
                    }
                } finally {
                    // Runs even if the loop throws, so a later requestPromoOverlayAsync call can
                    // start a fresh loop.
                    promoThread = null;
                }
            }
        });
        // One above normal priority
        promoThread.setPriority(Thread.NORM_PRIORITY+1);
        promoThread.start();
    }

    /**
     * Returns false for a null response or "result" false, each with a failure reason logged.
     * Returns true once "result" is true, after storing the promo and handling "last_push". If a
     * non-JSON exception escapes after that point, the reason is overwritten with
     * "unknown_error_3" but the method still returns true.
     */
    public boolean requestSync()
    {
        // Reserves a log slot for this attempt before any network work, so every outcome below
        // writes under the same number.
        PromoOverlayLog.getInstance().setRequestedFlag(++requestCount);

        boolean isSuccess = false;
        try
        {
            JSONObject ret = FreePrintsAPI.getsInstance().registerDeviceSync(firstLaunch, DeepLinkManager.sharedController().getUserSource());

            if (ret == null)
            {
                try
                {
                    // Reasons ending in _2 are the normal path. The _1 reasons are recorded only
                    // if recording the first reason threw, and only that path sends a tracker
                    // event for an unknown error.
                    if (!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()))
                    {
                        PromoOverlayLog.getInstance().setRequestedFailedReason(requestCount, "no_connection_2");
                    }
                    else
                    {
                        PromoOverlayLog.getInstance().setRequestedFailedReason(requestCount, "unknown_error_2");
                    }
                }
                catch (Exception e2)
                {
                    try {
                        if (!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                            PromoOverlayLog.getInstance().setRequestedFailedReason(requestCount, "no_connection_1");
                        }
                        else {
                            PromoOverlayLog.getInstance().setRequestedFailedReason(requestCount, "unknown_error_1");
                            TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", e2.toString(), 1l);
                        }
                    } catch (Exception e3) {
                        // Do nothing, just in case
                    }
                }

                return false;
            }

            try
            {
                // getBoolean throws JSONException when "result" is missing or not a boolean; the
                // handler then returns false, because isSuccess is still unset.
                if (!ret.getBoolean("result"))
                {
                    int errorCode = ret.optInt("error");
                    // Only error 3 sends the HttpHelper.kActionSessionKeyExpired broadcast,
                    // carrying "email" when the server supplied a non-null one. Every false result
                    // still logs "server_return_false".
                    if (errorCode == 3)
                    {
                        Intent i = new Intent(HttpHelper.kActionSessionKeyExpired);
                        if (!ret.isNull("email"))
                        {
                            i.putExtra("email", ret.optString("email"));
                        }
                        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(i);
                    }

                    PromoOverlayLog.getInstance().setRequestedFailedReason(requestCount, "server_return_false");
                    TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", ret.toString(), 1l);

                    return false;
                }

                // From here on the request counts as successful, even if later steps fail
                isSuccess = true;

                // May keep, replace or clear promoInfo; see applyServerPromoInfo. It runs before
                // the success log so that the log reflects the updated state.
                applyServerPromoInfo(ret);

                PromoOverlayLog.getInstance().setRequestedFailedReason(requestCount, "success");
                PromoOverlayLog.getInstance().setServerResponse(ret);

                // For an object-valued "last_push", cancels notification 999 and parses the
                // message. The push is processed only if it is not already in
                // NotificationController, and either it has no push URI, or it has one and the
                // last activity is StartActivity.
                if (ret.opt("last_push") != null) {
                    JSONObject lastPushJsonObject = ret.optJSONObject("last_push");
                    if (lastPushJsonObject != null) {
                        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.cancel(999);
                        }
                        PushMessage pushMessage = PushMessage.fromJsonString(lastPushJsonObject.toString());
                        boolean shouldContinue =  FBYActivity.getLastPossibleActivity() != null &&
                                (FBYActivity.getLastPossibleActivity() instanceof StartActivity);
                        boolean hasPushUri = !TextUtils.isEmpty(pushMessage.pushUri);
                        if (pushMessage != null && (hasPushUri && shouldContinue || !hasPushUri) && !NotificationController.sharedController().isItemExist(pushMessage)) {
                            // Prefers the last activity as the context and falls back to the
                            // application instance when no activity is known.
                            GCMIntentService.processLastPushinPO(FBYActivity.getLastPossibleActivity()!= null? FBYActivity.getLastPossibleActivity(): PurpleRainApp.getLastInstance(), lastPushJsonObject, pushMessage.message);
                        }
                    }
                }
                return true;

            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                // Returns false if "result" itself failed to parse, and true if the JSON error
                // came after success was established.
                return isSuccess;
            }
        } catch(Exception e2) {
            // Fall through to the generic failure reason
        }

        try
        {
            // Reached for any non-JSON exception from the request or the success path, and
            // replaces any "success" reason already written for this attempt.
            PromoOverlayLog.getInstance().setRequestedFailedReason(requestCount, "unknown_error_3");
        }
        catch (Exception ex)
        {
            // Do nothing, just in case
        }
        return isSuccess;
    }

    /**
     * Marks the promo applied both persistently and for this launch. routeAndShowPromo then never
     * shows it, and requestPromoOverlayAsync returns immediately.
     */
    public void revokePromoOverlay() {
        setHasAppliedCurrentPromoOverlay(true);
        setHasAppliedPromoOverlayOnCurrentLaunch(true);
    }

    /**
     * Setting true also resets "hasShownFullScreenPO" to false. Setting false leaves that key
     * untouched.
     */
    public void setHasAppliedCurrentPromoOverlay(boolean value)
    {
        AppPreferences.instance().putBoolean("hasApplicaedPromoOverlay", value);

        if (value) {
            AppPreferences.instance().putBoolean("hasShownFullScreenPO", false);
        }
    }

    public void setHasAppliedPromoOverlayOnCurrentLaunch(boolean value)
    {
        appliedOnCurrentLaunch = value;
    }

    /**
     * The shown flag and the popup timestamp move together. Showing starts the clock that
     * isActiveForApply measures, and clearing removes it.
     */
    public void setHasShownCurrentPromoOverlay(boolean value)
    {
        AppPreferences.instance().putBoolean("hasShowPromoOverlay", value);
        if (value)
        {
            // Show now
            setTimestampOfPromoOverlayPopup(new Date());
        }
        else
        {
            // Clean up
            setTimestampOfPromoOverlayPopup(null);
        }
    }

    /**
     * Affects only later requestSync calls, so it must be set before the request loop starts to
     * change what the server receives.
     */
    public void setIsFirstLaunch(boolean val)
    {
        firstLaunch = val;
    }

    /**
     * Replaces any previous listener. Only one is held, and passing null silences the callbacks.
     */
    public void setOnPromoDialogVisibleChangedListener(PromoDialogVisibilityListener listener) {
        visibilityListener = listener;
    }

    /**
     * Stored in milliseconds. Null removes the key, so getTimestampOfPromoOverlayPopup returns -1
     * afterwards.
     */
    public void setTimestampOfPromoOverlayPopup(Date date) {
        if (date != null) {
            AppPreferences.instance().putLong("timestampOfPromoOverlayPopup", date.getTime());
        }
        else {
            AppPreferences.instance().remove("timestampOfPromoOverlayPopup");
        }
    }

    /**
     * Handles the "promo_overlay_info" part of a successful response. A missing object throws
     * JSONException, which is printed, and nothing changes. An empty promo code clears the stored
     * promo. A changed code, or a new non-empty reset code, is treated as a new promo: the
     * timestamps are stored, the shown and applied flags are cleared, drawer links are handled and
     * a log entry is sent.
     */
    private void applyServerPromoInfo(JSONObject jsonObject)
    {
        try
        {
            JSONObject overlayInfo = jsonObject.getJSONObject("promo_overlay_info");
            String promoCode = null;
            String resetCode = null;

            if (overlayInfo != null)
            {
                // optString without a fallback yields an empty string for a missing "promo", which
                // the empty check below treats as no promo.
                promoCode = overlayInfo.optString("promo");
            }

            // Ignore a new customer promo from the server while a first launch promo is still applicable and not yet applied
            if (overlayInfo != null)
            {
                // These calls still read the previously stored promoInfo, because it is replaced
                // only further down, so the stored first-launch promo is the one being tested.
                if (isFirstLaunch() && isActiveForApply() && !hasAppliedCurrentPromoOverlay())
                {
                    if (overlayInfo.optInt("new_customer", 0) == 1)
                    {
                        return;
                    }
                }
            }

            // Clears the stored promo and the in-memory promo, but leaves the shown and applied
            // flags and timestamps as they were.
            if (promoCode == null || promoCode.isEmpty())
            {
                // Delete promo info
                AppPreferences.instance().remove("promo_overlay_info");
                this.promoInfo = null;

                return;
            }

            // Captured before promoInfo is replaced, because both getters read promoInfo and would
            // otherwise return the new values.
            String prevPromoCode = getPromoCode();
            String prevResetCode = getResetCode();

            if (overlayInfo != null && (!overlayInfo.isNull("reset_code")))
            {
                resetCode = overlayInfo.optString("reset_code", null);
            }

            // Save overlay info first
            promoInfo = overlayInfo;
            // Saved even when the promo is unchanged, so edits such as new dates or a new URL take
            // effect without resetting the flags.
            AppPreferences.instance().putString("promo_overlay_info", overlayInfo.toString());

            // Example: a previous "A" with a new "A" and an empty reset code is not new. Codes "A"
            // and "A" with reset codes "R1" and then "R2" count as new, so the same code can be
            // shown and applied again.
            if (prevPromoCode == null || !prevPromoCode.equals(promoCode) || (!TextUtils.isEmpty(resetCode) && !resetCode.equals(prevResetCode)))
            {
                // getDeeplinkUrl now reads the new promo, and the value is registered with a
                // "to_deeplink_" prefix.
                if (!TextUtils.isEmpty(getDeeplinkUrl()))
                {
                    DeepLinkManager.sharedController().addPluginDeeplinkPromo("to_deeplink_" + getDeeplinkUrl());
                }

                // New promo, process it
                AppPreferences.instance().putLong("request_time_stamp", jsonObject.optLong("ts", -1L));
                // Local clock seconds at receipt are paired with the server "ts", so
                // computeRequestElapsed can convert the popup time using their difference.
                AppPreferences.instance().putLong("request_time_stamp_local", System.currentTimeMillis() / 1000L);

                // Clearing the shown flag also removes the popup timestamp, which restarts the
                // apply window for the new promo.
                setHasShownCurrentPromoOverlay(false);
                setHasAppliedCurrentPromoOverlay(false);

                if (!TextUtils.isEmpty(getDrawerUrl())) {
                    String urlAttr = getDrawerUrl();
                    try {
                        // Decoded only for the substring tests, so an encoded query still matches.
                        // If decoding fails, the raw value is tested. MugItemCache always receives
                        // the raw value.
                        urlAttr = URLDecoder.decode(urlAttr, "UTF-8");
                    } catch (Exception e) {
                    }
                    if (urlAttr.contains("pcu=mug")) {
                        AppPreferences.instance().putBoolean("mug_notice", true);
                        MugItemCache.getInstance().updateDeeplinkData(getDrawerUrl());
                    } else if (urlAttr.contains("mydeals")){
                        UpsellManager.getInstance().setDeeplinkedMyDeals();
                    }
                }

                // Send log
                PromoOverlayLog.PromoType promoType = getPromoOverlyType();

                // User attributes are updated before logging, once the new promo and its flags are
                // in place.
                AorBTestHelper.setUserAttributes();
                PromoOverlayLog.getInstance().setLoggingInfo(
                        false,
                        getRequestTimeStamp(),
                        computeRequestElapsed(),
                        getValidWindowInHours(),
                        getPromoCode(),
                        promoType,
                        null,
                        null,
                        promoInfo,
                        isActiveForDisplay(),
                        isActiveForApply(),
                        hasShownCurrentPromoOverlay(),
                        hasAppliedCurrentPromoOverlay(),
                        hasAppliedPromoOverlayOnCurrentLaunch());
                // The event label carries the full promo JSON.
                TrackerHelper.sendEvent(context, "Promo Overlay", promoCode, "set a new promo overlay" + promoInfo.toString(), 1l);
            }
        }
        catch (JSONException e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * One dialog at a time across all activities. Both show methods dismiss and replace it, and
     * isPODialogShowingOn reads it.
     */
    private static com.alnoro.freeprints.tools.PromoOverlayDialog promoDialog;

    /**
     * Value of "to_deeplink", or null when there is no promo or the field is missing.
     */
    private String getDeeplinkUrl()
    {
        return promoInfo != null ? promoInfo.optString("to_deeplink", null) : null;
    }

    /**
     * With no promo URL, no dialog is built and only the display report is sent, with the code and
     * an empty URL. With a URL, any existing dialog is replaced by a non-cancelable one that loads
     * the URL with device parameters, and then the code and URL are reported. The caller sets the
     * shown flag afterwards in either case.
     */
    private void showPromoDialog(Activity activity)
    {
        String code = "";
        String url = "";

        // For this code branch, 'promo overlay url' is empty
        if (TextUtils.isEmpty(PromoOverlayController.getInstance().getPromoUrl()))
        {
            code = PromoOverlayController.getInstance().getPromoCode();
        }
        else
        {
            if (promoDialog != null)
            {
                try
                {
                    // Dismiss failures, for example when the old owner window is gone, are
                    // ignored, because the field is overwritten just below.
                    promoDialog.dismiss();
                    promoDialog = null;
                }
                catch (Exception e)
                {
                    // Do nothing
                }
            }

            promoDialog = new com.alnoro.freeprints.tools.PromoOverlayDialog(activity, false)
            {
                @Override
                protected String getUrl()
                {
                    // Evaluated when the dialog asks for it, so it reflects the promo URL stored
                    // at that moment, not at construction.
                    return appendDeviceParams(PromoOverlayController.getInstance().getPromoUrl());
                }
            };

            promoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (visibilityListener != null) {
                        visibilityListener.onShown();
                    }
                }
            });
            // On API 17 and later, onClosed follows any dismissal. On older versions it fires only
            // when the dialog is cancelled.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (visibilityListener != null) {
                            visibilityListener.onClosed();
                        }
                    }
                });
            } else {
                promoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (visibilityListener != null) {
                            visibilityListener.onClosed();
                        }
                    }
                });
            }
            // Back and outside touches do not close it, so the dialog's own content has to dismiss
            // it.
            promoDialog.setCancelable(false);
            // Required for isPODialogShowingOn to match this dialog to its activity.
            promoDialog.setOwnerActivity(activity);
            promoDialog.show();

            // Below are only for the 'promo overlay url' exists use case
            code = PromoOverlayController.getInstance().getPromoCode();
            url = PromoOverlayController.getInstance().getPromoUrl();
        }

        reportPromoDisplayed(code, url);
    }

    /**
     * Sends two independent asynchronous reports. Their outcomes are only logged, so a failure
     * never affects the shown flag.
     */
    private void reportPromoDisplayed(String code, String url)
    {
        // Mark it's displayed
        FreePrintsAPI.getsInstance().promoOverlayDisplayed(code, url, new FreePrintsAPI.APICallBack()
        {
            @Override
            public void onFailed(JSONObject jsonObject)
            {
                Logger2.logDebug("postDisplayed", "FAILED");
            }

            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                Logger2.logDebug("postDisplayed", "SUCCESS");
            }
        });

        // Track normal promo overlay displayed event
        FreePrintsAPI.getsInstance().trackNormalPoDisplayed(code, url, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject response) {
                Logger2.logDebug("trackNormalPoDisplayed", "FAILED");
            }

            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logDebug("trackNormalPoDisplayed", "SUCCESS");
            }
        });
    }

    /**
     * Requires a non-empty promo code and parseable start and end dates. Now must be strictly
     * after start and strictly before end plus additionalHours.
     */
    private boolean isWithinValidWindow(int additionalHours)
    {
        String promoCode = getPromoCode();
        if (promoCode == null || promoCode.isEmpty())
        {
            return false;
        }

        Date currentDate = new Date();
        Date startDate = getStarDate();
        Date endDate = getEndDate();

        // Date check
        if (startDate == null || endDate == null)
        {
            return false;
        }

        // Example: an end of 10:00 with additionalHours 24 keeps the window open until 10:00 the
        // next day. With 0 the end itself is the limit.
        Date endDateWithCoolDown = new Date(endDate.getTime() + (additionalHours * 3600 * 1000));
        return (currentDate.after(startDate) && currentDate.before(endDateWithCoolDown));
    }

    /**
     * Value of "show_in_drawer", or null when there is no promo or the field is missing.
     */
    private String getDrawerUrl() {
        return promoInfo != null ? promoInfo.optString("show_in_drawer", null) : null;
    }

    /**
     * Parses with the device's default locale and time zone, so identical server strings map to
     * different instants in different zones. Returns null when the text does not match the format.
     */
    private Date parseDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try
        {
            return sdf.parse(dateString);
        }
        catch (ParseException e)
        {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    /**
     * Mirrors the dialog wiring of showPromoDialog but loads DeepLinkManager's overlay URL and
     * sets no owner activity. It then reports the first unapplied deep link URL, or an empty
     * string when there is none, along with the overlay URL.
     */
    private void showDeeplinkDialog(Activity activity){
        if (promoDialog != null) {
            try {
                promoDialog.dismiss();
                promoDialog = null;
            } catch (Exception e) {
            }
        }
        promoDialog = new com.alnoro.freeprints.tools.PromoOverlayDialog(activity, false) {
            @Override
            protected String getUrl() {
                return appendDeviceParams(DeepLinkManager.sharedController().getPromoOverlayUrl());
            }
        };
        promoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (visibilityListener != null) {
                    visibilityListener.onShown();
                }
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (visibilityListener != null) {
                        visibilityListener.onClosed();
                    }
                }
            });
        } else {
            promoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (visibilityListener != null) {
                        visibilityListener.onClosed();
                    }
                }
            });
        }
        promoDialog.setCancelable(false);
        promoDialog.show();

        String lunchedOverlayUrl = "";
        if (DeepLinkManager.sharedController().getFirstUnAppliedDeepLink() != null) {
            lunchedOverlayUrl = DeepLinkManager.sharedController().getFirstUnAppliedDeepLink().url;
        }
        FreePrintsAPI.getsInstance().trackDeeplinkUrlDisplayed(lunchedOverlayUrl, DeepLinkManager
                .sharedController().getPromoOverlayUrl(), new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger2.logDebug("trackDeeplinkUrlDisplayed", jsonObject == null ? "" : jsonObject.toString());
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                Logger2.logDebug("trackDeeplinkUrlDisplayed", jsonObject == null ? "" : jsonObject.toString());
            }
        });
    }

    /**
     * Always waits for Branch initialisation; see showPromoOverlayIfEligible.
     */
    public void showPromoOverlayDialog(Activity activity) {
        showPromoOverlayDialogOnMainThread(activity, true);
    }

    /**
     * Posts the eligibility check to the main thread, because it builds and shows dialogs.
     * needWait is captured in the lambda unchanged.
     */
    public void showPromoOverlayDialogOnMainThread(final Activity activity, boolean needWait)
    {
        // Run the eligibility check on the main thread
        PurpleRainApp.getLastInstance().postInMainQuery(() -> showPromoOverlayIfEligible(activity, needWait));
    }

    /**
     * Listens only for the local success action sent by the retry loop. Every registration needs a
     * matching unregisterPromoOverlayReceiver call.
     */
    public static void registerPromoOverlayReceiver(Context context, PromoOverlayReceiver receiver)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.get.promooverlay.success");
        (LocalBroadcastManager.getInstance(context)).registerReceiver(receiver, filter);
    }

    /**
     * Removes a receiver added by registerPromoOverlayReceiver, which stops it from showing
     * dialogs on a stale activity.
     */
    public static void unregisterPromoOverlayReceiver(Context context, PromoOverlayReceiver receiver)
    {
        (LocalBroadcastManager.getInstance(context)).unregisterReceiver(receiver);
    }

    public static PromoOverlayController getInstance()
    {
        return sInstance;
    }

    /**
     * Holds the activity it was built with and shows the overlay there when a fetch succeeds.
     */
    public static class PromoOverlayReceiver extends BroadcastReceiver
    {
        private Activity activity;

        public PromoOverlayReceiver(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // After the promo is fetched, ShoppingCartActivity is also asked to force a price
            // update.
            if (intent.getAction().equals("action.get.promooverlay.success"))
            {
                PromoOverlayController.getInstance().showPromoOverlayDialog(activity);
                if (activity instanceof ShoppingCartActivity) {
                    ((ShoppingCartActivity) activity).forceUpdatePrice();
                }
            }
        }
    }

    /**
     * Logs the Branch and welcome-screen state, then stops if Branch is not ready while needWait
     * is true, or if the welcome screen is up. On StartActivity it also requires the home page,
     * and it holds back while a pending account-settings deep link has not jumped yet. Other
     * activities skip those checks and go straight to routing.
     */
    private void showPromoOverlayIfEligible(Activity activity, boolean needWait)
    {
        PromoOverlayLog.getInstance().addLog("isBranchReady", String.valueOf(StartActivity.isBranchInitDone));
        PromoOverlayLog.getInstance().addLog("sIsWelcomeScreenDisplaying", String.valueOf(StartActivity.isWelcomeShowing));
        if ((!StartActivity.isBranchInitDone && needWait) || StartActivity.isWelcomeShowing)
        {
            // Branch data not ready yet or welcome screen is showing
            return;
        }

        if (activity != null && activity instanceof StartActivity)
        {
            if (!((StartActivity) activity).isAtHomePage())
            {
                return;
            }

            if (DeepLinkManager.sharedController().getFirstUnAppliedDeepLink() != null)
            {
                int activeDeepLinkType = DeepLinkManager.sharedController().getActiveDeepLinkType();
                if (activeDeepLinkType == DeepLinkManager.TYPE_ACCOUNT_SETTINGS)
                {
                    if (!DeepLinkManager.sharedController().isJumped())
                    {
                        return;
                    }
                }
            }
        }
        routeAndShowPromo(activity);
    }

    /**
     * When the server timestamp, the local timestamp and the popup time are all positive, returns
     * the popup time shifted by server minus local. Example: ts 1000, local 990 and popup 1200
     * give 1210. With only a popup time it returns that value unchanged, and otherwise -1.
     */
    private long computeRequestElapsed() {
        long currentRequestTime = getRequestTimeStamp();
        long localSaved = AppPreferences.instance().getLong("request_time_stamp_local", -1l);
        long popUpShowTime = getTimestampOfPromoOverlayPopup();
        if (currentRequestTime > 0 && localSaved > 0 && popUpShowTime > 0) {
            long diff = (currentRequestTime - localSaved);
            return diff + popUpShowTime;
        } else if (popUpShowTime > 0){
            return popUpShowTime;
        }
        return -1;
    }

    /**
     * A null URL passes through. Parameters are added with "&" when a "?" already exists and with
     * "?" otherwise. For example, "/p" becomes "/p?" followed by the user-agent text and
     * "&po_device=" plus the install ID. The session key is appended only when it is non-empty,
     * and values are appended without encoding.
     */
    private static String appendDeviceParams(String url){
        if (url == null){
            return url;
        }
        if (url.contains("?")){
            url+= "&" + ServerUrls.userAgent() +"&po_device=" + ServerUrls.getInstallID();
            if (!TextUtils.isEmpty(Account.getSessionKey())){
                url += "&po_session_key="+Account.getSessionKey();
            }
            return url;
        } else {
            url+= "?" + ServerUrls.userAgent() +"&po_device=" + ServerUrls.getInstallID();
            if (!TextUtils.isEmpty(Account.getSessionKey())){
                url += "&po_session_key="+Account.getSessionKey();
            }
            return url;
        }
    }

    /**
     * Runs in a fixed order. A new deep-link overlay is shown first, and while it is unexpired the
     * server promo is blocked. Next, an active deep-link or notification promo code blocks it,
     * unless that code came from a push overlay. Finally the server promo is shown when all four
     * flags allow it.
     */
    private void routeAndShowPromo(Activity activity){
        // lunch landing page only if it's not deeplinked before
        boolean shouldOverride = DeepLinkManager.sharedController().isOverrideNewUser();
        PromoOverlayLog.getInstance().addLog("shouldOverride", String.valueOf(shouldOverride));
        if (shouldOverride) {
            boolean hasOverlayUrlFromDeeplink = DeepLinkManager.sharedController().hasLaunchedOverlay();
            boolean existInHostoryDeeplinkBefore = DeepLinkManager.sharedController().isLaunchedOverlayExisted(DeepLinkManager.sharedController().getPromoOverlayUrl());
            // Shows the deep-link overlay only when one exists and its URL is not already recorded
            // in the history.
            if (hasOverlayUrlFromDeeplink && !existInHostoryDeeplinkBefore) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink display!", "url=" + DeepLinkManager.sharedController().getPromoOverlayUrl() + ", " + ServerUrls.getInstallID(), 1L);
                } catch(Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                showDeeplinkDialog(activity);
                // Recorded after showing, so the same overlay URL is not shown again on later
                // calls.
                DeepLinkManager.sharedController().saveLaunchedOverlayUrl(DeepLinkManager.sharedController().getPromoOverlayUrl());
            }
            PromoOverlayLog.getInstance().addLog("isOverlayUrlExpired", String.valueOf(DeepLinkManager.sharedController().isOverlayUrlExpired()));
            PromoOverlayLog.getInstance().addLog("hasOverlayUrlFromDeeplink", String.valueOf(hasOverlayUrlFromDeeplink));
            // Blocks the server promo whenever an unexpired deep-link overlay exists, even if it
            // was skipped above because it had already been shown.
            if (!DeepLinkManager.sharedController().isOverlayUrlExpired() && hasOverlayUrlFromDeeplink) {
                reportPromoBlocked();
                return;
            }
        }

        // lunch Promo in home page
        PromoOverlayLog.getInstance().addLog("hasActiveDeepLinkPromoCode", String.valueOf(DeepLinkManager.sharedController().hasActivePromoCode()));
        PromoOverlayLog.getInstance().addLog("hasActiveNotificationPromoCode", String.valueOf(PromoCodeManager.sharedController().hasActivePromoCode()));
        PromoOverlayLog.getInstance().addLog("isPromoCodeFromPushPO", String.valueOf(DeepLinkManager.sharedController().isPromoCodeFromPushPO()));
        // A code from a push overlay does not block, so the server promo can still appear
        // alongside it.
        if ( (DeepLinkManager.sharedController().hasActivePromoCode() || PromoCodeManager.sharedController().hasActivePromoCode()) && !DeepLinkManager.sharedController().isPromoCodeFromPushPO()) {
            reportPromoBlocked();
            return;
        }

        Logger2.logDebug("PromoOverlay", "isActiveForDisplay: " + (isActiveForDisplay() ? "true" : "false")
                + " hasShownCurrentPromoOverlay: " + (hasShownCurrentPromoOverlay() ? "true" : "false")
                + " hasAppliedCurrentPromoOverlay: " + (hasAppliedCurrentPromoOverlay() ? "true" : "false")
                + " hasAppliedPromoOverlayOnCurrentLaunch: " + (hasAppliedPromoOverlayOnCurrentLaunch() ? "true" : "false")
        );

        // Shown only when it is displayable, has not been shown or applied before, and has not
        // been applied this launch. setHasShownCurrentPromoOverlay(true) below then stops it from
        // repeating.
        if (isActiveForDisplay() && !hasShownCurrentPromoOverlay() && !hasAppliedCurrentPromoOverlay() && !hasAppliedPromoOverlayOnCurrentLaunch())
        {
            try
            {
                // The shown flag and popup timestamp are set after this call even when no URL
                // exists and no dialog appeared, which starts the apply window in both cases.
                this.showPromoDialog(activity);

                // Set current promo overlay as "has shown"
                setHasShownCurrentPromoOverlay(true);

                // Default type
                PromoOverlayLog.PromoType promoType = PromoOverlayLog.PromoType.FIRST_LAUNCH;
                if (isFirstLaunch())
                {
                    promoType = PromoOverlayLog.PromoType.FIRST_LAUNCH;
                }
                else if (isNewCustomer())
                {
                    promoType = PromoOverlayLog.PromoType.NEW_CUSTOMER;
                }
                else
                {
                    promoType = PromoOverlayLog.PromoType.RETURN_CUSTOMER;
                }

                // Any activity not listed below is logged as HOME.
                PromoOverlayLog.ShownPlace shownPlace = PromoOverlayLog.ShownPlace.HOME;
                if (activity instanceof StartActivity)
                {
                    shownPlace = PromoOverlayLog.ShownPlace.HOME;
                }
                else if (activity instanceof SelectPhotoActivity)
                {
                    shownPlace = PromoOverlayLog.ShownPlace.SELECT_PHOTO;
                }
                else if (activity instanceof SelectSizeActivity)
                {
                    shownPlace = PromoOverlayLog.ShownPlace.SELECT_SIZE;
                }
                else if (activity instanceof EditAddressActivity)
                {
                    shownPlace = PromoOverlayLog.ShownPlace.EDIT_ADDRESS;
                }
                else if (activity instanceof ReviewAddressActivity)
                {
                    shownPlace = PromoOverlayLog.ShownPlace.REVIEW_ADDRESS;
                }
                else if (activity instanceof ShoppingCartActivity)
                {
                    shownPlace = PromoOverlayLog.ShownPlace.SHOPPING_CART;
                }

                // Records the display with the place. The trailing nulls leave out the active and
                // flag fields recorded in other log calls.
                PromoOverlayLog.getInstance().setLoggingInfo(true, getRequestTimeStamp(), computeRequestElapsed(), getValidWindowInHours(), getPromoCode(), promoType, shownPlace, null, promoInfo, null, null, null, null, null);
            }
            catch (Exception ex)
            {
                // Only the message is logged. Flags already set before the exception stay set.
                PromoOverlayLog.getInstance().addLog("exception_show_po", ex.getMessage());
            }
        }
    }

    /**
     * Reports a block only when the server promo would otherwise have been shown, using the same
     * four conditions as routeAndShowPromo. The result is only logged.
     */
    private void reportPromoBlocked(){
        if (isActiveForDisplay() && !hasShownCurrentPromoOverlay() && !hasAppliedCurrentPromoOverlay() && !hasAppliedPromoOverlayOnCurrentLaunch()) {
            // report dropped promo overlay
            FreePrintsAPI.getsInstance().trackPoBlockedByDeeplink(DeepLinkManager.sharedController().getFullUrlForTracking(), getPromoUrl(), new FreePrintsAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger2.logDebug("POBlockedByDeeplink", jsonObject == null ? "" : jsonObject.toString());
                }

                @Override
                public void onFailed(JSONObject jsonObject) {
                    Logger2.logDebug("POBlockedByDeeplink", jsonObject == null ? "" : jsonObject.toString());
                }
            });
        }
    }
}
