/*
 * Holds one push notification's fields and converts them to and from a flat JSON object, so a
 * message can be stored as a string and rebuilt later. fromJsonString reads the payload keys and
 * also the local flags applied, fromLastPush and feedbackServerSucceed, which toJSONString writes
 * back, so a round trip keeps both kinds. toJSONString skips empty strings, while parsing falls
 * back to empty defaults, so an absent text field and an empty one mostly end up the same. Two
 * messages count as equal when their msgId values match ignoring case.
 */
package com.alnoro.freeprints;

import android.text.TextUtils;

import com.alnoro.freeprints.tools.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    public String message;
    public String msgId;
    public String taskId;
    public String customerId;
    /**
     * Parsing defaults this to true, so it is false only when the JSON carries "dlg" set to false.
     */
    public boolean showDialog = true;
    public boolean active = false;
    public String type = "";
    public String orderId = "";

    public boolean holidayCard = false;
    public String notificationPromo = "";
    public String pushUri = "";
    /**
     * Unlike the other text fields this starts null. toJSONString omits it when it is empty, so an
     * object rebuilt from that string has it null again.
     */
    public String updateAddressUrl = null;
    public String richImageUrl = "";
    public String timestamp = "";
    public String source = "";
    public String marketingCode = "";
    public String extraText = "";

    public String expireTime = "";
    public String messageShowActivity = "";

    public boolean applied = false;
    public boolean fromLastPush = false;
    public boolean feedbackServerSucceed = false;

    public PushMessage() {
    }

    /**
     * Returns null only when the text is not valid JSON. Every key is optional, and a missing key
     * leaves the field at its default.
     */
    public static PushMessage fromJsonString(String context) {
        try {
            PushMessage result = new PushMessage();
            JSONObject jsObject = new JSONObject(context);
            if (jsObject != null) {
                // optString gives "" for an absent key, so message, msgId, customerId and
                // expireTime become empty rather than staying null.
                if (jsObject.optString("message") != null)
                    result.message = jsObject.optString("message");

                if (jsObject.optString("msg_id") != null)
                    result.msgId = jsObject.optString("msg_id");

                // toJSONString writes task_id whenever it is non-null, so an empty task id
                // survives a round trip while other empty strings are dropped.
                result.taskId = jsObject.optString("task_id", "");

                if (jsObject.optString("customer_id") != null)
                    result.customerId = jsObject.optString("customer_id");

                if (jsObject.optString("expire_time") != null)
                    result.expireTime = jsObject.optString("expire_time");

                // getString runs only after has() confirms the key, so a missing key keeps the
                // field's initializer instead of throwing.
                if(jsObject.has("type"))
                    result.type = jsObject.getString("type");

                if(jsObject.has("order_id"))
                    result.orderId = jsObject.getString("order_id");

                if(jsObject.has("notificationPromo"))
                    result.notificationPromo = jsObject.getString("notificationPromo");

                if(jsObject.has("push_uri"))
                    result.pushUri = jsObject.getString("push_uri");

                if(jsObject.has("update_address_url"))
                    result.updateAddressUrl = jsObject.getString("update_address_url");

                if(jsObject.has("rich_image_url"))
                    result.richImageUrl = jsObject.getString("rich_image_url");

                if(jsObject.has("ts"))
                    result.timestamp = jsObject.getString("ts");

                if(jsObject.has("mc"))
                    result.marketingCode = jsObject.getString("mc");

                if(jsObject.has("src"))
                    result.source = jsObject.getString("src");

                if(jsObject.has("message_show_activity"))
                    result.messageShowActivity = jsObject.getString("message_show_activity");

                // The key is spelled "holidycard" here and in toJSONString. Changing one spelling
                // without the other stops stored messages from reading back.
                if(jsObject.has("holidycard"))
                    result.holidayCard = AndroidUtils.optBoolean(jsObject, "holidycard", false);

                if(jsObject.has("bApplied"))
                    result.applied = AndroidUtils.optBoolean(jsObject, "bApplied", false);

                if(jsObject.has("bFromLastPush"))
                    result.fromLastPush = AndroidUtils.optBoolean(jsObject, "bFromLastPush", false);

                if(jsObject.has("bFeedbackServerSucceed"))
                    result.feedbackServerSucceed = AndroidUtils.optBoolean(jsObject, "bFeedbackServerSucceed", false);

                result.showDialog = AndroidUtils.optBoolean(jsObject, "dlg", true);
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any exception, such as a null argument or a null msgId on the argument, is caught and
     * treated as not equal. For example, "AB12" matches "ab12".
     */
    public boolean isEqual(PushMessage pushMessage) {
        try {
            if (pushMessage.msgId.equalsIgnoreCase(this.msgId)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Compares this msgId with a bare id string. A null msgId here throws inside the try and gives
     * false.
     */
    public boolean isEqual(String message) {
        try {
            if (this.msgId.equalsIgnoreCase(message)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public String toJSONString() {
        JSONObject jsObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(message))
                jsObject.put("message", message);
            if (!TextUtils.isEmpty(msgId))
                jsObject.put("msg_id", msgId);
            if (taskId != null)
                jsObject.put("task_id", taskId);
            if (!TextUtils.isEmpty(customerId))
                jsObject.put("customer_id", customerId);
            if (!TextUtils.isEmpty(expireTime))
                jsObject.put("expire_time", expireTime);
            if (!TextUtils.isEmpty(type))
                jsObject.put("type", type);
            if (!TextUtils.isEmpty(orderId))
                jsObject.put("order_id", orderId);
            if(!TextUtils.isEmpty(notificationPromo))
                jsObject.put("notificationPromo", notificationPromo);
            if(!TextUtils.isEmpty(pushUri))
                jsObject.put("push_uri", pushUri);
            if(!TextUtils.isEmpty(updateAddressUrl))
                jsObject.put("update_address_url", updateAddressUrl);
            if(!TextUtils.isEmpty(richImageUrl))
                jsObject.put("rich_image_url", richImageUrl);
            if(!TextUtils.isEmpty(timestamp))
                jsObject.put("ts", timestamp);
            if(!TextUtils.isEmpty(marketingCode))
                jsObject.put("mc", marketingCode);
            if(!TextUtils.isEmpty(source))
                jsObject.put("src", source);
            if(!TextUtils.isEmpty(messageShowActivity))
                jsObject.put("message_show_activity", messageShowActivity);

            // Flags are always written, even when false, so a stored "dlg" of false is not
            // replaced by the parse default of true.
            jsObject.put("holidycard", holidayCard);

            jsObject.put("bApplied", applied);
            jsObject.put("dlg", showDialog);
            jsObject.put("bFromLastPush", fromLastPush);
            jsObject.put("bFeedbackServerSucceed", feedbackServerSucceed);
        } catch (Exception e) {
        }
        return jsObject.toString();
    }

}
