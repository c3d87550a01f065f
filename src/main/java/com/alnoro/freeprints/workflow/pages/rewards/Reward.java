/*
 * Holds one reward entry parsed from a server JSON object, as a Serializable value that can travel
 * between screens. convertRewards is the only code shown that fills the fields. Text fields fall
 * back to an empty string, flags accept "1" or "true", and numeric button codes map onto the
 * ButtonState and ButtonFunction enums. The redeemed and earned flags are folded into one
 * RewardState that callers read through getState. is_new also reads a stored per-reward preference
 * through the RewardsManager singleton, so it needs that singleton's app and account context.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import com.alnoro.freeprints.tools.AndroidUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This is the reward object class to handle all the awards
 */

public class Reward implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 8381360244487938335L;

    /**
     * This is the state that rewards could stay
     */
    public enum RewardState {
        /**
         * User could get these awards
         */
        AVAILABLE, /**
         * User already earned these awards, but hasn't use them yet
         */
        EARNED, /**
         * User already use these awards
         */
        REDEEMED
    }

    /**
     * Display state of the reward's action button, matched against the integer the server sends
     * under "button".
     */
    public enum ButtonState {
        INACTIVE(0), ACTIVE(1), HIDDEN(2);

        int code;

        ButtonState(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants. An unknown code such as 5 yields null, which
         * convertRewards stores unchanged. A missing "button" key reads as 0 through optInt and so
         * maps to INACTIVE.
         */
        public static ButtonState fromValue(int value) {
            for (ButtonState state : ButtonState.values()) {
                if (value == state.code) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Action bound to the button, matched against the integer under "button_function".
     */
    public enum ButtonFunction {
        URI(1), INVITE_EARN(2);

        int code;

        ButtonFunction(int code) {
            this.code = code;
        }

        /**
         * Only codes 1 and 2 match, so a missing "button_function" (optInt gives 0) leaves
         * buttonFunction null rather than a default constant.
         */
        public static ButtonFunction fromValue(int value) {
            for (ButtonFunction function : ButtonFunction.values()) {
                if (value == function.code) {
                    return function;
                }
            }

            return null;
        }
    }

    /**
     * Raw integer from "type", 0 when absent; nothing in this class interprets it.
     */
    private int type;

    private String value;

    private String dateRedeemed;

    private int perkId;

    private String name;

    private int count;

    private String startTime;

    private String endTime;

    private String badgeUrl;

    private String badgeName;

    private String wallpaper;

    private String badgeDescription;

    private ButtonState button;

    private ButtonFunction buttonFunction;

    private String buttonText;

    private String buttonUri;

    private boolean showNew;

    private boolean isLocked;

    private boolean isEarned;

    private boolean isRedeemed;

    private String dateAccomplished;

    private String pushNotification;

    private String pushUri;

    private String overlayUrl;

    private boolean inviteEarn;

    private String promoCode;

    public String getPromo_code() {
        return this.promoCode;
    }

    public String getOverlay_url() {
        return this.overlayUrl;
    }

    /**
     * Starts as AVAILABLE and is overwritten by convertRewards from the redeemed and earned flags.
     */
    private RewardState stateValue = RewardState.AVAILABLE;

    /**
     * Builds a Reward from one server object. isNull is true both for an absent key and for JSON
     * null, so such text fields become "" and the getters never return null for them.
     */
    public static Reward convertRewards(JSONObject object) {

        Reward item = new Reward();

        // Defaults to -1 when absent, unlike "type" and "count", which default to 0.
        item.perkId = object.optInt("perk_id", -1);

        item.name = object.isNull("name") ? "" : object.optString("name", "");

        item.type = object.optInt("type");

        item.value = object.isNull("val") ? "" : object.optString("val", "");

        item.count = object.optInt("count");

        item.startTime = object.isNull("start_time") ? "" : object.optString("start_time", "");

        item.endTime = object.isNull("end_time") ? "" : object.optString("end_time", "");

        item.badgeUrl = object.isNull("badge_url") ? "" : object.optString("badge_url", "");

        item.badgeName = object.isNull("badge_name") ? "" : object.optString("badge_name", "");

        item.wallpaper = object.isNull("wallpaper") ? "" : object.optString("wallpaper", "");

        item.badgeDescription =
                object.isNull("badge_description") ? "" : object.optString("badge_description", "");

        item.button = ButtonState.fromValue(object.optInt("button"));

        item.buttonFunction = ButtonFunction.fromValue(object.optInt("button_function"));

        item.buttonText = object.isNull("button_text") ? "" : object.optString("button_text", "");

        item.buttonUri = object.isNull("button_uri") ? "" : object.optString("button_uri", "");

        // optString returns the value's string form, so a JSON true gives "true" and a number 1
        // gives "1". Both count as set; "yes", 0 or an absent key give false.
        item.showNew =
                "1".equals(object.optString("show_new")) || "true".equals(object.optString("show_new"));

        item.isLocked =
                "1".equals(object.optString("is_locked")) || "true".equals(object.optString("is_locked"));

        item.isEarned =
                "1".equals(object.optString("is_earned")) || "true".equals(object.optString("is_earned"));

        item.isRedeemed =
                "1".equals(object.optString("is_redeemed"))
                        || "true".equals(object.optString("is_redeemed"));

        item.dateAccomplished =
                object.isNull("date_accomplished") ? "" : object.optString("date_accomplished", "");

        item.dateRedeemed =
                object.isNull("date_redeemed") ? "" : object.optString("date_redeemed", "");

        item.pushNotification =
                object.isNull("push_notification") ? "" : object.optString("push_notification", "");

        item.pushUri = object.isNull("push_uri") ? "" : object.optString("push_uri", "");

        item.overlayUrl = object.isNull("overlay_url") ? "" : object.optString("overlay_url", "");

        // Redeemed takes priority over earned. For example, is_redeemed=1 with is_earned=1 gives
        // REDEEMED, and both false gives AVAILABLE; isLocked plays no part.
        item.stateValue =
                item.isRedeemed ? RewardState.REDEEMED
                        : (item.isEarned ? RewardState.EARNED : RewardState.AVAILABLE);

        // This flag goes through AndroidUtils.optBoolean with default false instead of the
        // "1"/"true" string test used above.
        item.inviteEarn = AndroidUtils.optBoolean(object, "is_invite_earn", false);

        item.promoCode = object.isNull("promo_code") ? "" : object.optString("promo_code");

        return item;
    }

    /**
     * Equality depends only on name. Two rewards with the same name but different perk ids compare
     * equal, and any non-Reward argument, including null, gives false.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;

        } else if (!(o instanceof Reward)) {
            return false;
        }

        Reward temp = (Reward) o;

        return name.equals(temp.name);
    }

    public String getBadge_description() {
        return badgeDescription;
    }

    public String getBadge_name() {
        return badgeName;
    }

    public String getBadge_url() {
        return badgeUrl;
    }

    public ButtonState getButton() {
        return button;
    }

    public ButtonFunction getButton_function() {
        return buttonFunction;
    }

    public String getButton_text() {
        return buttonText;
    }

    public String getButton_uri() {
        return buttonUri;
    }

    public String getDate_accomplished() {
        return dateAccomplished;
    }

    public String getDate_redeemed() {
        return dateRedeemed;
    }

    public String getName() {
        return name;
    }

    public int getPerk_id() {
        return perkId;
    }

    public String getPush_messsage() {
        return pushNotification;
    }

    public String getPush_uri() {
        return pushUri;
    }

    public RewardState getState() {
        return stateValue;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    /**
     * True only when the server set show_new and the per-account preference for this name is still
     * unset or true. The preference defaults to true, so a reward never marked seen counts as new.
     */
    public boolean is_new() {
        return showNew && RewardsManager.getInstance().isShowNewBadge(name);
    }

    public boolean is_invite_earn() {
        return inviteEarn;
    }
}
