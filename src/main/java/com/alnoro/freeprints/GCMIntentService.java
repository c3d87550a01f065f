/*
 * Receives Firebase Cloud Messaging callbacks and turns data payloads into Android notifications,
 * and separately routes a push payload given as JSON to in-app screens. onMessageReceived and
 * onDeletedMessages feed generateNotification, which builds a tap intent for StartActivity and
 * then posts either a big-picture notification once the image loads or a plain text one through
 * notifyText. processLastPushinPO records a PushMessage with NotificationController and
 * AppPreferences, picks a route from the payload type, and hands a bundle of extras to
 * processNotification. processNotification looks up the message id stored under the
 * notification_msgid preference, so when called from processLastPushinPO it handles the message
 * just saved there. Shared state lives in the preference keys notification_info,
 * hasShownNotificationDialog and notification_msgid, and in NotificationController's message
 * items.
 */
package com.alnoro.freeprints;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.alnoro.freeprints.helper.PushNotificationHelper;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.push.PushRegistration;
import com.alnoro.freeprints.push.ToastDisplayer;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PromoCodeManager;
import com.alnoro.freeprints.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.home.NotificationAlert;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.shippingaddress.FBYShippingAddressEditingOnWebActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.planetart.fpes.R;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each overridden callback below is invoked by the Firebase messaging SDK.
 */
public class GCMIntentService extends FirebaseMessagingService {

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, Map<String, String> dataMap, String message) {
        String TAG = "GCMIntentService";
        Logger2.i(TAG, "generateNotification: " + message);
        String msgId = null;
        String imgUrl = "";
        String title = null;

        // With a null map, as onDeletedMessages passes, containsKey throws and the catch leaves
        // msgId null instead of failing the whole notification.
        try {
            msgId = dataMap.containsKey("msg_id") ? dataMap.get("msg_id") : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger2.d("isBackgroundForNotification", "service    " + PurpleRainApp.isAppReady + "\n\n\n");
        // Until the app reports ready nothing is posted at all, not even the plain text fallback.
        if (!PurpleRainApp.isAppReady) {
            return;
        }

        // Tapping opens StartActivity in a fresh task that replaces any existing one; msg_id
        // travels as msgid_from_notification, the same key processLastPushinPO later compares
        // against the stored preference.
        Intent intent = new Intent(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!TextUtils.isEmpty(msgId)) {
            intent.putExtra("msgid_from_notification", msgId);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification overwrites the extras of the previous one's tap intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long when = System.currentTimeMillis();
        String app_title = context.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The mc value is itself a JSON string. Example: mc = {"title":"Sale"} makes app_title
        // "Sale" and leaves imgUrl empty through optString, so the text path is taken; a missing
        // title throws inside the inner try and keeps the app name, and unparseable mc leaves both
        // defaults.
        if (dataMap != null && dataMap.containsKey("mc")) {
            try {
                JSONObject mcObj = new JSONObject(dataMap.get("mc"));
                imgUrl = mcObj.optString("img_url");
                try {
                    title = mcObj.getString("title");
                    if (!TextUtils.isEmpty(title)) {
                        app_title = title;
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
        // With an image URL the post is deferred to the loader's callback and the method returns
        // early, so the text notification is not also posted here; success posts the big picture,
        // failure falls back to notifyText.
        if (imgUrl != null && !imgUrl.isEmpty()) {
                // Copied into finals so the anonymous listener can capture them.
                final String app_title1 = app_title;
                final String message1 = message;
                final long when1 = when;
                final PendingIntent contentIntent1 = contentIntent;

                // Kept apart from app_title because the expanded title is set only when mc
                // supplied a non-empty title, while the collapsed title falls back to the app
                // name.
                final String titleForBig = title;

                // Show a big picture notification once the rich image is loaded
                ImageLoader.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener() {

                    // Runs once the bitmap arrives and builds the expanded picture view, with the
                    // message as its summary line.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(loadedImage);
                        if (!TextUtils.isEmpty(titleForBig)) {
                            bigPictureStyle.setBigContentTitle(titleForBig);
                        }
                        if (!TextUtils.isEmpty(message)) {
                            bigPictureStyle.setSummaryText(message1);
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this);
                        builder.setSmallIcon(R.drawable.ic_notification);
                        builder.setTicker(message1);
                        builder.setWhen(when1);
                        builder.setContentTitle(app_title1);
                        builder.setContentText(message);
                        builder.setStyle(bigPictureStyle);
                        builder.setContentIntent(contentIntent1);
                        // The channel comes from NotificationController; on Android 8 and later a
                        // notification without a valid channel is not shown.
                        builder.setChannelId(NotificationController.sharedController().getPushMessageChannel());

                            builder.setBadgeIconType(Notification.BADGE_ICON_LARGE);

                        Notification notification = builder.getNotification();
                        // Auto-cancel removes the notification as soon as the user taps it.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        // The fixed id 999 makes each push replace the notification currently
                        // shown instead of stacking a new one.
                        notificationManager.notify(999, notification);
                    }

                    // A failed image load still shows the message, as a text notification with the
                    // same title and tap intent.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        notifyText(notificationManager, app_title1, message1, when1, contentIntent1);
                    }
                });
                
                return;
         
        }

        notifyText(notificationManager, app_title, message, when, contentIntent);
    }

    /**
     * Posts the plain text notification, used without an image or when the image fails to load.
     */
    private void notifyText(NotificationManager notificationManager, String app_title, String message, long when, PendingIntent contentIntent) {
        // Builds the same notification as the picture path but with BigTextStyle, so a long
        // message can expand to its full text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(message);
        builder.setWhen(when);
        builder.setContentTitle(app_title);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setContentIntent(contentIntent);
        builder.setChannelId(NotificationController.sharedController().getPushMessageChannel());

            builder.setBadgeIconType(Notification.BADGE_ICON_LARGE);

        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Shares id 999 with the picture path, so either kind replaces whichever one is showing.
        notificationManager.notify(999, notification);
    }

    /**
     * Updates the stored message through NotificationController and sets the global
     * notificationsEnabled flag from the item as fetched before UpdateItem runs: false when the id
     * is unknown or the message came from the last push, true otherwise. An empty id changes
     * nothing.
     */
    private static void updateItemState(String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            PushMessage pushMessage = NotificationController.sharedController().getItem(msgId);

            NotificationController.sharedController().UpdateItem(msgId);

            if (pushMessage == null || pushMessage.fromLastPush) {
                NotificationController.notificationsEnabled = false;
            } else {
                NotificationController.notificationsEnabled = true;
            }
        }
    }

    /**
     * Sets the dialog-shown flag and updates the item before checking the text, so even an empty
     * notificationInfo consumes the pending alert; a non-empty one opens NotificationAlert without
     * animation, carrying the title only when present.
     */
    private static void showNotificationAlert(Context context, String msgId, String notificationTitle, String notificationInfo) {
        AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
        updateItemState(msgId);
        if (TextUtils.isEmpty(notificationInfo)) {
            return;
        }
        if (!TextUtils.isEmpty(notificationInfo)) {
            Intent npIntent = new Intent(NavigationHelper.getCurrentContext(), NotificationAlert.class);
            Bundle bundle = new Bundle();
            bundle.putString("notification_info", notificationInfo);
            if (!TextUtils.isEmpty(notificationTitle)) {
                bundle.putString("NOTIFICATION_ALERT_TITLE", notificationTitle);
            }
            npIntent.putExtras(bundle);
            npIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(npIntent);
        }
    }

    /**
     * Converts a push JSON payload into a PushMessage, registers it with NotificationController
     * and chooses where it leads. Parsing is split into separate try blocks, so an exception in
     * one group stops only that group and later fields are still read. A null message becomes an
     * empty string before it is stored or bundled.
     */
    public static void processLastPushinPO(Context context, JSONObject json, String message) {
        String TAG = "GCMIntentService";
        Logger2.i(TAG, "generateNotificationByJson: " + message);

        String orderId = "";
        String promo_code = "";
        String push_uri = "";
        String updateAddressUrl = null;
        String type = "";
        PushMessage pushMessage = new PushMessage();
        // Treated as coming from the last push until its msg_id matches the value saved under
        // msgid_from_notification.
        pushMessage.fromLastPush = true;
        if (message == null) {
            message = "";
        }
        pushMessage.message = message;

        try {
            if (json.opt("ts") != null) {
                pushMessage.timestamp = json.getString("ts");
            }
            // dlg is read with true as its default, and a payload without dlg also shows the
            // dialog.
            if (json.opt("dlg") != null) {
                pushMessage.showDialog = AndroidUtils.optBoolean(json, "dlg", true);
            } else {
                pushMessage.showDialog = true;
            }
            pushMessage.taskId = json.optString("task_id", "");

            if (json.optString("msg_id") != null) {
                pushMessage.msgId = json.optString("msg_id");
                String msgid_from_notification = AppPreferences.instance().getString("msgid_from_notification", "");
                if (!TextUtils.isEmpty(msgid_from_notification) && (msgid_from_notification.equals(pushMessage.msgId))) {
                    pushMessage.fromLastPush = false;
                }
            }
            if (json.optString("customer_id") != null) {
                pushMessage.customerId = json.optString("customer_id");
            }
            if (json.optString("expire_time") != null) {
                pushMessage.expireTime = json.optString("expire_time");
            }
            // A dialog-bearing push saves its text and clears hasShownNotificationDialog, which
            // processNotification checks before showing the alert.
            if (pushMessage.showDialog == true) {
                AppPreferences.instance().putString("notification_info", message);

                if (!TextUtils.isEmpty(null)) {
                    AppPreferences.instance().putString("notification_ts", null);
                }
                AppPreferences.instance().putBoolean("hasShownNotificationDialog", false);
            }
            // processNotification reads this key to find which message it is handling.
            AppPreferences.instance().putString("notification_msgid", pushMessage.msgId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String notificationTitle = "";
        boolean holidayCard = false;
        try {
            // holidaycard is parsed from its string form, so only a case-insensitive "true" sets
            // it; a read failure leaves it false.
            if (json.opt("holidaycard") != null) {
                try {
                    holidayCard = Boolean.parseBoolean(json.getString("holidaycard"));
                } catch (Exception e2) {
                }
                pushMessage.holidayCard = holidayCard;
            }
            if (json.opt("promo_code") != null) {
                try {
                    promo_code = json.getString("promo_code");
                } catch (Exception e3) {
                }
                pushMessage.notificationPromo = promo_code;
            }
            if (json.opt("push_uri") != null) {
                try {
                    push_uri = json.getString("push_uri");
                } catch (Exception e4) {
                }
                pushMessage.pushUri = push_uri;
            }

            if (json.has("type")) {
                type = json.optString("type");
                pushMessage.type = type;
            }
            // The address URL is read only for the update_address type, and that route below also
            // needs it non-empty.
            if (!TextUtils.isEmpty(type) && type.equals("update_address")) {
                if (json.opt("update_address_url") != null) {
                    updateAddressUrl = json.getString("update_address_url");
                    pushMessage.updateAddressUrl = updateAddressUrl;
                }
            }
            // Only email_change gets a title; every other type removes the stored title so an
            // earlier one does not carry over.
            if (!TextUtils.isEmpty(type) && type.equals("email_change")) {
                notificationTitle = PurpleRainApp.getLastInstance().getString(R.string.TXT_TITLE_EMAIL_VERIFICATION);
                AppPreferences.instance().putString("NOTIFICATION_ALERT_TITLE", notificationTitle);
            } else {
                AppPreferences.instance().remove("NOTIFICATION_ALERT_TITLE");
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }

        try {
            if (json.has("order_id")) {
                orderId = json.getString("order_id");
                pushMessage.orderId = orderId;
            }
        } catch (Exception e6) {
            e6.printStackTrace();
        }
        String app_title = context.getString(R.string.app_name);
        String richImageUrl = "";
        // If mc has no title, getString throws and none of marketingCode, richImageUrl or
        // extraText is stored on the message.
        if (json.opt("mc") != null) {
            try {
                JSONObject mcObj = new JSONObject(json.getString("mc"));
                richImageUrl = mcObj.optString("img_url");
                String title = mcObj.getString("title");
                if (!TextUtils.isEmpty(title)) {
                    app_title = title;
                }
                pushMessage.marketingCode = json.getString("mc");
                pushMessage.richImageUrl = richImageUrl;
                pushMessage.extraText = app_title;
            } catch (Exception e7) {
            }
        }

        // Added before routing, so processNotification's lookup by the stored msg_id can find this
        // message.
        NotificationController.sharedController().addItem(pushMessage);
        Logger2.d("isBackgroundForNotification", "service    " + PurpleRainApp.isAppReady + "\n\n\n");

        Intent intent = null;
        Bundle mBundle = null;
        // Routes are tried in order: shipping confirmation, address update with a URL, holiday
        // card, promo code, deep link, then plain message; a payload matching several takes the
        // first.
        if (type.equals("ShipConfirmation")) {
            intent = new Intent(context, StartActivity.class);
            mBundle = new Bundle();
            pushMessage.messageShowActivity = OrderSummaryActivity.class.getSimpleName();
            mBundle.putString("notification_info", message);
            mBundle.putString("NOTIFICATION_ALERT_TITLE", notificationTitle);
            mBundle.putString("orderId", orderId);
            // Logged-out users get ForwardPage, the class name without the package prefix
            // (com.alnoro.freeprints.workflow.pages.account.OrderSummaryActivity becomes
            // workflow.pages.account.OrderSummaryActivity), plus SelectPage 1.
            if (!Account.hasLogin()) {
                mBundle.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                mBundle.putInt("SelectPage", 1);
            }

            intent.putExtras(mBundle);
        } else if ("update_address".equals(type) && !TextUtils.isEmpty(updateAddressUrl)) {
            intent = new Intent(context, StartActivity.class);
            mBundle = new Bundle();

            mBundle.putString("notification_info", message);
            mBundle.putString("NOTIFICATION_ALERT_TITLE", notificationTitle);
            mBundle.putString("update_address_url", updateAddressUrl);
            intent.putExtras(mBundle);
        } else if (holidayCard) {
            intent = new Intent(context, StartActivity.class);
            mBundle = new Bundle();
            pushMessage.messageShowActivity = HolidayCardActivity.class.getSimpleName();
            mBundle.putString("notification_info", message);
            mBundle.putString("NOTIFICATION_ALERT_TITLE", notificationTitle);
            mBundle.putBoolean("isHolidayCardNotification", true);
            pushMessage.holidayCard = true;
            if (!Account.hasLogin()) {
                mBundle.putString("ForwardPage", HolidayCardActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                mBundle.putInt("SelectPage", 1);
            }

            intent.putExtras(mBundle);
        } else {
            // A promo payload only applies the code and reports delivery, then returns without
            // calling processNotification, so no alert or navigation follows.
            if (!promo_code.isEmpty()) {
                PromoCodeManager.sharedController().setPromoCode(promo_code);
                final String msgId = pushMessage.msgId;
                // The source is NOTIFICATION_CENTER when the msg_id matched the saved
                // msgid_from_notification value, PAYLOAD_PROTECTION otherwise.
                String from =  pushMessage.fromLastPush ?
                      "PAYLOAD_PROTECTION":
                      "NOTIFICATION_CENTER";
                FreePrintsAPI.getsInstance().feedbackPayloadProtection(from,pushMessage.taskId,new FreePrintsAPI.APICallBack(){

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Only a true result marks the message as fed back; an error code or a
                        // failed call is just logged.
                        if (response.optBoolean("result")) {
                            NotificationController.sharedController().feedbackToServerSucceed(msgId);
                            Logger2.d("payload_protection_feedback", "SUCCESS");
                            return;
                        } else if (response.optInt("error") > 0) {
                            Logger2.d("payload_protection_feedback", "failed");
                            return;
                        }
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        Logger2.d("payload_protection_feedback", "failed");
                    }
                });
                return;
            } else if (!TextUtils.isEmpty(push_uri)) {
                intent = new Intent(context, StartActivity.class);
                mBundle = new Bundle();
                mBundle.putString("notification_info", message);
                mBundle.putString("NOTIFICATION_ALERT_TITLE", notificationTitle);
                mBundle.putString("push_uri", push_uri);
                intent.putExtras(mBundle);
            } else {
                String source = null;
                // For campaign pushes a non-empty src is recorded as the campaign source; the
                // value, possibly null, is also kept on the message.
                if (type.equalsIgnoreCase("campaign")) {
                    try {
                        source = json.getString("src");
                    } catch (JSONException e7b) {
                        e7b.printStackTrace();
                        source = null;
                    }
                    if (source != null && source.length() > 0) {
                        GcmCampaignSource.getInstance().setGCMCampaignSourceByString(json.optString("src"), type);
                    }
                    pushMessage.source = source;
                }

                intent = new Intent(context, StartActivity.class);
                mBundle = new Bundle();
                mBundle.putString("notification_info", message);
                mBundle.putString("NOTIFICATION_ALERT_TITLE", notificationTitle);
                intent.putExtras(mBundle);
            }
        }
        // processNotification reads only this intent's extras and starts intents of its own, so
        // these flags do not reach any launched activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        processNotification(context, intent);
    }

    /**
     * Acts on the extras of a routed intent for the message id stored under notification_msgid,
     * skipping a message already marked applied. Screens are launched only when the top activity
     * is StartActivity; elsewhere the alert dialog is shown in their place where the code provides
     * for it. A null bundle hands the decision to
     * NotificationController.willShownNotificationDialog.
     */
    public static void processNotification(final Context context, Intent mIntent) {
        Bundle bundle = mIntent.getExtras();
        String msgId = AppPreferences.instance().getString("notification_msgid", null);
        PushMessage item = NotificationController.sharedController().getItem(msgId);
        // Continues when the item is unknown or not yet applied; stops only for one already
        // applied.
        if (!(item == null || !item.applied)) {
            // Message already applied
            return;
        }
        boolean inStartActivity = FBYActivity.getLastPossibleActivity() != null
                && FBYActivity.getLastPossibleActivity() instanceof StartActivity;

        if (bundle != null) {
            Logger2.d("GCMIntentService", "processNotification--->bundle : not null");
            // Logged-in holiday-card pushes open the card screen (over StartActivity only) and
            // skip the alert; logged-out ones fall through to the generic handling below.
            if (bundle.containsKey("isHolidayCardNotification")) {
                if(Account.hasLogin()){
                    CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.push_notification);
                    mIntent = new Intent(NavigationHelper.getCurrentContext(), HolidayCardActivity.class);
                    mIntent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
                    if (inStartActivity) {
                        context.startActivity(mIntent);
                    }
                    AppPreferences.instance().getString("notification_info", null);
                    updateItemState(msgId);
                    return;
                }

            }
            String notificationInfo = null;
            String notificationTitle = null;
            if (bundle.containsKey("notification_info")) {
                notificationInfo = bundle.getString("notification_info");
                notificationTitle = bundle.getString("NOTIFICATION_ALERT_TITLE", "");
                String TAG = "GCMIntentService";
                Logger2.i(TAG, "processNotification: " + notificationInfo);

                // An address-update URL opens the web editor, again only over StartActivity, and
                // processing continues to the alert checks.
                if (bundle.containsKey("update_address_url")) {
                    String updateAddressUrl = bundle.getString("update_address_url");
                    if (!TextUtils.isEmpty(updateAddressUrl)) {
                        Intent mutiIntent = new Intent(NavigationHelper.getCurrentContext(), FBYShippingAddressEditingOnWebActivity.class);
                        mutiIntent.putExtra("update_address_url", bundle.getString("update_address_url"));
                        if (inStartActivity) {
                            context.startActivity(mutiIntent);
                        }
                    }

                }

                // Skipped once the flag is set. Examples: a push_uri without "jump" shows the
                // alert now; one containing contact_us or account_settings shows it after 1000 ms;
                // any other "jump" URI shows none here and relies on the deep link below; an
                // orderId defers to the order handling; anything else shows it and returns.
                if (!AppPreferences.instance().getBoolean("hasShownNotificationDialog", false)) {
                    if (bundle.containsKey("push_uri") || (bundle.containsKey("orderId")
                            && (!bundle.containsKey("isLaunchedByNotification") || bundle.getBoolean("isLaunchedByNotification")))) {
                        if (bundle.containsKey("push_uri")
                                && (!bundle.getString("push_uri").contains("jump") || bundle.getString("push_uri").contains("contact_us")
                                        || bundle.getString("push_uri").contains("account_settings"))) {
                            if (bundle.getString("push_uri").contains("contact_us")
                                    || bundle.getString("push_uri").contains("account_settings")) {
                                final String ntTitle2 = notificationTitle;
                                final String ntInfo = notificationInfo;
                                PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNotificationAlert(context, msgId, ntTitle2, ntInfo);
                                    }
                                }, 1000);
                            } else {
                                showNotificationAlert(context, msgId, notificationTitle, notificationInfo);
                            }
                        }
                    } else {
                        showNotificationAlert(context, msgId, notificationTitle, notificationInfo);
                        return;
                    }
                }
            }
            // Order pushes open OrderSummaryActivity when logged in, otherwise SigninActivity with
            // a ForwardPage to it; off StartActivity, non-empty text is shown as the alert
            // instead.
            if (bundle.containsKey("orderId")) {
                String orderId = bundle.getString("orderId");
                if (orderId != null && orderId.length() > 0) {
                    if (Account.hasLogin()) {
                        Intent orderIntent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
                        if (notificationInfo != null) {
                            orderIntent.putExtra("notification_info", notificationInfo);
                        }
                        orderIntent.putExtra("orderId", orderId);
                        if (inStartActivity) {
                            context.startActivity(orderIntent);
                        } else if (!TextUtils.isEmpty(notificationInfo)) {
                            showNotificationAlert(context, msgId, notificationTitle, notificationInfo);
                        }
                    } else {
                        Intent intent = new Intent(NavigationHelper.getCurrentContext(), SigninActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("notification_info", notificationInfo);
                        mBundle.putString("orderId", orderId);
                        mBundle.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                        mBundle.putInt("SelectPage", 1);
                        intent.putExtras(mBundle);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (inStartActivity) {
                            context.startActivity(intent);
                        } else if (!TextUtils.isEmpty(notificationInfo)) {
                            showNotificationAlert(context, msgId, notificationTitle, notificationInfo);
                        }
                    }

                    // Item state is updated for any non-empty orderId, whether or not a screen was
                    // started.
                    updateItemState(msgId);
                }
            }

            // Every push_uri goes to DeepLinkManager and the upsell check, but the jump itself
            // happens only over StartActivity.
            if (bundle.containsKey("push_uri")) {
                String push_uri = bundle.getString("push_uri");
                DeepLinkManager.sharedController().handleOpenIntentString(push_uri, DeepLinkManager.DeepLinkSource.PUSH);
                DeepLinkManager.sharedController().dealWithDeepLinkPCU(FBYActivity.getLastPossibleActivity(), UpsellManager.UpsellSource.PCU_FROM_DEEPLINK, inStartActivity);
                if (inStartActivity) {
                    DeepLinkManager.sharedController().processDeepLinkJump(FBYActivity.getLastPossibleActivity(), push_uri);
                }

                updateItemState(msgId);
            }
        } else {
            Logger2.d("GCMIntentService", "processNotification--->bundle : null");
            // Without extras, NotificationController decides about the dialog for the top
            // activity, which is cast to FBYActivity.
            NotificationController.willShownNotificationDialog((FBYActivity) FBYActivity.getLastPossibleActivity(), msgId);
        }
    }

    /**
     * Firebase calls this when pending messages were dropped; the user gets a toast and, with no
     * data map, a notification titled with the app name.
     */
    @Override
    public void onDeletedMessages() {
        String TAG = "GCMIntentService";
        Logger2.i(TAG, "Received deleted messages notification");
        ToastDisplayer.displayMessage(this, "server deleted pending messages!");
        generateNotification(this, null, "server deleted pending messages!");
    }


    /**
     * Only the data payload is used, and messages without data are ignored. Any exception while
     * toasting or posting is reported through ErrorReporter instead of propagating out of the
     * service.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> dataMap = remoteMessage.getData();
        if (null == dataMap || dataMap.isEmpty()) {
            Logger2.d("GCMIntentService", "onMessageReceived: message is empty");
            return;
        }
        try {
            String message = dataMap.get("message");

            String TAG = "GCMIntentService";
            Logger2.i(TAG, "Received message: " + message);

            ToastDisplayer.displayMessage(this, message);
            generateNotification(this, dataMap, message);

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

    }

    /**
     * Ignores newToken and fetches a token itself on a background thread, since
     * FirebaseInstanceId.getToken with a sender and scope blocks on the network. An empty or
     * failed fetch registers with an empty token; otherwise the token goes to
     * PushNotificationHelper.startRegistryFCM.
     */
    @Override
    public void onNewToken(final String newToken) {
        PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
            @Override
            public void run() {
                String token = null;
                try {
                    token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(token)) {
                    PushRegistration.AsyncRegister(GCMIntentService.this, "", null, false);
                } else {
                    PushNotificationHelper.startRegistryFCM(GCMIntentService.this, token);
                }
            }
        });

    }

    /**
     * Send failures are logged and shown as a toast with the exception's message; nothing is
     * retried.
     */
    @Override
    public void onSendError(String msg, Exception e) {

        String TAG = "GCMIntentService";
        Logger2.i(TAG, "Received error: " + e.getMessage());
        ToastDisplayer.displayMessage(this, "error" + e.getMessage());

    }

}
