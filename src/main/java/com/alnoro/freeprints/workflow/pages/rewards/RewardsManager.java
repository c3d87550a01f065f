/*
 * Process-wide singleton that caches the reward lists from the server and routes users to the
 * rewards or invite-and-earn screens. refreshRewards fetches both lists, replaces the cache under
 * "available" and "redeemed", and then sends local broadcasts for the new-badge state and a UI
 * refresh; the getters hand out copies of those lists. Per-account "new" markers live in secure
 * preferences, keyed by account email plus reward name, and clearing an earned marker recomputes
 * and rebroadcasts the badge. The navigation methods pick the welcome, rewards-list or invite
 * activity from experiment variation flags. The viewing, module and type-reporting calls ignore
 * the server's reply.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI.APICallBack;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.rewards.Reward.RewardState;
import com.alnoro.freeprints.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.planetart.fpes.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsManager implements Serializable {

	/**
	 * Used both as the log tag and as the prefix of the broadcast actions, so receivers must
	 * register for TAG + "_new_badge" and TAG + "_do_refresh".
	 */
	public static final String TAG = "g";

	/**
	 * Keys are "available" and "redeemed". The map is empty until the first successful refresh and
	 * again after clearRewards.
	 */
	private HashMap<String, ArrayList<Reward>> rewardsByStatus;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static RewardsManager instance = new RewardsManager();

	private RewardsManager() {

		rewardsByStatus = new HashMap<String, ArrayList<Reward>>();
	}

	public static RewardsManager getInstance() {

		return instance;
	}

	/**
	 * Returns a new list holding the cached entries, so callers can add or remove items without
	 * changing the cache. Yields an empty list when nothing is cached or the key is absent.
	 */
	public ArrayList<Reward> getAvailable() {

		if (rewardsByStatus != null && rewardsByStatus.size() > 0) {
			ArrayList<Reward> data =
					rewardsByStatus.get ("available") == null ? new ArrayList<Reward>() : rewardsByStatus
							.get ("available");
			return new ArrayList<Reward> (data);

		} else {
			return new ArrayList<Reward>();
		}
	}

	public ArrayList<Reward> getRedeemed() {

		if (rewardsByStatus != null && rewardsByStatus.size() > 0) {
			ArrayList<Reward> data =
					rewardsByStatus.get ("redeemed") == null ? new ArrayList<Reward>() : rewardsByStatus
							.get ("redeemed");
			return new ArrayList<Reward> (data);

		} else {
			return new ArrayList<Reward>();
		}
	}

	/**
	 * The icon is offered only when the rewards variation is active, and the stored switch
	 * defaults to true.
	 */
	public boolean isShowNewIcon() {

		if (!showRewardsInsteadOfInvite()) {
			return false;

		} else {
			return PurpleRainApp.getLastInstance().getSecureSharedPreferences ("AccountInfo")
					.getBoolean ("enableShowNewIcon", true);
		}
	}

	@Deprecated
	public boolean isShowNewBadge(String rewardName) {

		return PurpleRainApp.getLastInstance().getSecureSharedPreferences ("AccountInfo")
				.getBoolean (Account.getEmail() + "#$#" + rewardName, true);
	}

	/**
	 * Marker key is email + "#$#Earn#" + name, kept apart from the badge key used above. An absent
	 * marker reads as true, meaning new.
	 */
	public boolean isNewEarned(String rewardName) {

		return PurpleRainApp.getLastInstance().getSecureSharedPreferences ("AccountInfo")
				.getBoolean (Account.getEmail() + "#$#Earn#" + rewardName, true);
	}

	@Deprecated
	public void updateNewBadgeState(String rewardName) {

		PurpleRainApp.getLastInstance().getSecureSharedPreferences ("AccountInfo")
				.putBoolean (Account.getEmail() + "#$#" + rewardName, false);
	}

	public void updateNewIconState(boolean show) {

		if (showRewardsInsteadOfInvite()) {
			PurpleRainApp.getLastInstance().getSecureSharedPreferences ("AccountInfo")
					.putBoolean ("enableShowNewIcon", show);
		}
	}

	/**
	 * Marks this reward's earned state as seen, then recounts earned rewards still marked new to
	 * decide the badge broadcast.
	 */
	public void updateNewEarnedState(String rewardName) {

		PurpleRainApp.getLastInstance().getSecureSharedPreferences ("AccountInfo")
				.putBoolean (Account.getEmail() + "#$#Earn#" + rewardName, false);

		if (rewardsByStatus == null) {
			return;
		}
		ArrayList<Reward> available = rewardsByStatus.get ("available");
		if (available == null) {
			return;
		}
		int count = 0;
		for (int i = 0; i < available.size(); i++) {
			Reward reward = available.get (i);
			// The marker for rewardName was just cleared, so that reward no longer adds to the
			// count here.
			if (reward.getState() == RewardState.EARNED && isNewEarned (reward.getName())) {
				count++;
			}
		}

		// Broadcast

		broadcastResultOfNewRewards (

				(!isShowNewIcon() && count <= 0) || available.size() <= 0 ? -1 :
						1);
	}

	/**
	 * Order of events: prePost before the request; on success, parse, replace the cache, broadcast
	 * the badge, call doProcessData, then broadcast a UI refresh. On failure only retry runs and
	 * the cached lists stay as they were.
	 */
	public void refreshRewards(final RewardsCallback callback) {

		if (callback != null) {
			callback.prePost();
		}
		FreePrintsAPI.getsInstance().getLockedAndEarned (new APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {

				ArrayList<Reward> available = new ArrayList<Reward>();
				ArrayList<Reward> redeemed = new ArrayList<Reward>();

				// Available

				int numNew = 0;

				JSONArray array_available = response.optJSONArray ("available");
				for (int i = 0; i < array_available.length(); ++i) {

					Reward reward = Reward.convertRewards (array_available.optJSONObject (i));
					if (reward.getState() == RewardState.EARNED && isNewEarned (reward.getName())) {
						numNew++;
					}

					available.add (reward);
				}

				// Redeemed

				JSONArray array_redeemed = response.optJSONArray ("redeemed");
				for (int i = 0; i < array_redeemed.length(); ++i) {

					redeemed.add (Reward.convertRewards (array_redeemed.optJSONObject (i)));
				}

				// Local cache

				rewardsByStatus.clear();
				rewardsByStatus.put ("available", available);
				// The badge broadcast below sends -1 when the icon is off and no earned reward is
				// new, or when both lists are empty; otherwise 1. For example, icon off with one
				// new earned reward gives 1, and with none gives -1.
				rewardsByStatus.put ("redeemed", redeemed);

				// Broadcast

				broadcastResultOfNewRewards (
						(!isShowNewIcon() && numNew <= 0) || available.size() + redeemed.size() <= 0 ? -1 : 1);

				// Invoke

				if (callback != null) {
					// Runs after the cache is replaced, so the callback's getters already see the
					// fresh lists.
					callback.doProcessData (response);
				}

				// Broadcast

				broadcastResultOfRefreshUI();
			}

			@Override
			public void onFailed(JSONObject response) {

				if (callback != null) {
					callback.retry (response);
				}
			}
		});
	}

	/**
	 * Searches every cached list in HashMap iteration order, which is not fixed, and returns the
	 * first name match. Returns null when none matches or nothing is cached.
	 */
	public Reward findReward(String name) {

		Reward retval = null;

		ArrayList<Reward> allRewards = new ArrayList<Reward>();
		for (Map.Entry<String, ArrayList<Reward>> entry : rewardsByStatus.entrySet()) {
			allRewards.addAll (entry.getValue());
		}
		for (Reward item : allRewards) {
			if (TextUtils.equals (item.getName(), name)) {
				retval = item;
				break;
			}
		}

		return retval;
	}

	public void clearRewards() {

		if (rewardsByStatus != null) {
			rewardsByStatus.clear();
		}
	}

	/**
	 * On success the full list is refetched through refreshRewards with the same callback, so
	 * prePost runs only after redemption succeeds. On failure the response is only logged and the
	 * callback is not notified.
	 */
	public void doRedeemReward(final int rewardId, final RewardsCallback callback) {

		FreePrintsAPI.getsInstance().redeemReward (rewardId, new APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {

				// Once reward redeemed, go and pull the entire list

				refreshRewards (callback);
			}

			@Override
			public void onFailed(JSONObject response) {

				Logger2.e (TAG, response.toString());
			}
		});
	}

	/**
	 * A null page sends a null module name; success and failure are both ignored.
	 */
	public void doRegisterModule(EntryPoint page) {

		FreePrintsAPI.getsInstance().registerModule (page == null ? null : page.toString(),
				new APICallBack() {

					@Override
					public void onSuccess(JSONObject response) {

					}

					@Override
					public void onFailed(JSONObject response) {

					}
				});
	}

	/**
	 * Callers in this class pass only -1 or 1, so the extra acts as a flag rather than a true
	 * count.
	 */
	public void broadcastResultOfNewRewards(int count) {

		Intent intent = new Intent();
		intent.setAction (TAG + "_new_badge");
		intent.putExtra ("new_earned_count", count);
		LocalBroadcastManager
				.getInstance (PurpleRainApp.getLastInstance()).sendBroadcast (intent);
	}

	public void broadcastResultOfRefreshUI() {

		Intent intent = new Intent();
		intent.setAction (TAG + "_do_refresh");
		LocalBroadcastManager
				.getInstance (PurpleRainApp.getLastInstance()).sendBroadcast (intent);
	}

	public void changeStyle(FBYActivity activity, boolean enableRewards) {

		if (enableRewards) {
			AndroidUtils.setWindowStatusBarColor (activity, R.color.reward_color_status_bar);
			activity.getmToolbar().setBackgroundResource (R.color.reward_color_primary);

		} else {
			AndroidUtils.setWindowStatusBarColor (activity, android.R.color.transparent);
			activity.getmToolbar().setBackgroundResource (R.color.primary_color);
		}
	}

	public enum EntryPoint {
		DEEP_LINK, ORDER_SUMMARY, DRAWER
	}

	/**
	 * Every EntryPoint opens the invite activity, with the entry point in the "from" extra. A null
	 * entry point starts nothing.
	 */
	public void showInvitePage(Activity activity, EntryPoint from) {

		boolean isDirect = from == EntryPoint.DEEP_LINK;

		Intent intent = null;

		if (isDirect) {
			intent = new Intent (activity, FBYInviteAndEarnActivity.class);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra ("from", EntryPoint.DEEP_LINK);

		} else if (from == EntryPoint.DRAWER) {
			intent = new Intent (activity, FBYInviteAndEarnActivity.class);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra ("from", EntryPoint.DRAWER);

		} else if (from == EntryPoint.ORDER_SUMMARY) {
			intent = new Intent (activity, FBYInviteAndEarnActivity.class);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra ("from", EntryPoint.ORDER_SUMMARY);
		}

		if (intent != null) {
			activity.startActivity (intent);
			activity.overridePendingTransition (R.anim.slide_in_right, R.anim.no_animation);
		}
	}

	/**
	 * Picks the target screen from the entry point and variation flags and passes matchName as
	 * "perk_name". The welcome screen is launched with FLAG_ACTIVITY_NO_HISTORY so it does not
	 * stay in the back stack.
	 */
	public void showRewardsInsteadOfInvitePage(Activity activity, EntryPoint from, String matchName) {

		boolean isDirect = from == EntryPoint.DEEP_LINK;

		Intent intent = null;

		if (isDirect) {
			if (RewardsManager.getInstance().showRewardsInsteadOfInvite()) {
				if (RewardsManager.getInstance().isShowRewardsWelcome()) {
					intent = new Intent (activity, MyRewardsWelcomeActivity.class);
					intent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);

				} else {
					intent = new Intent (activity, MyRewardsActivity.class);
				}
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra ("from", EntryPoint.DEEP_LINK);
				intent.putExtra ("perk_name", matchName);

				// Deep links into rewards expect a result under LockedRewardsFragment's redeem
				// request code; the other paths use plain startActivity.
				activity.startActivityForResult (intent, LockedRewardsFragment.REQUEST_CODE_REDEEM);

			} else {
				// This deep-link fallback attaches no "perk_name", unlike every other path in this
				// method.
				intent = new Intent (activity, FBYInviteAndEarnActivity.class);
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra ("from", EntryPoint.DEEP_LINK);

				activity.startActivity (intent);
			}
			activity.overridePendingTransition (R.anim.slide_in_right, R.anim.no_animation);

		} else {

			if (from == EntryPoint.DRAWER) {
				if (RewardsManager.getInstance().showRewardsInsteadOfInvite()) {
					if (RewardsManager.getInstance().isShowRewardsWelcome()) {
						intent = new Intent (activity, MyRewardsWelcomeActivity.class);
						intent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);

					} else {
						intent = new Intent (activity, MyRewardsActivity.class);
					}

				} else {
					intent = new Intent (activity, FBYInviteAndEarnActivity.class);
				}
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra ("from", EntryPoint.DRAWER);

			} else if (from == EntryPoint.ORDER_SUMMARY) {
				// Order summary follows the popup variation flag rather than the rewards flag used
				// by the drawer and deep-link paths.
				if (RewardsManager.getInstance().showRewardsPopupInsteadOfInvite()) {
					if (RewardsManager.getInstance().isShowRewardsWelcome()) {
						intent = new Intent (activity, MyRewardsWelcomeActivity.class);
						intent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);

					} else {
						intent = new Intent (activity, MyRewardsActivity.class);
					}

				} else {
					intent = new Intent (activity, FBYInviteAndEarnActivity.class);
				}
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra ("from", EntryPoint.ORDER_SUMMARY);
			}

			if (intent != null) {
				intent.putExtra ("perk_name", matchName);
				activity.startActivity (intent);
				activity.overridePendingTransition (R.anim.slide_in_right, R.anim.no_animation);
			}
		}
	}

	/**
	 * Rewards replace the invite page for any variation of "reward" other than the baseline.
	 */
	public boolean showRewardsInsteadOfInvite() {

		return !Account.isVariationBaseline ("reward");
	}

	public boolean showRewardsPopupInsteadOfInvite() {

		return !Account.isPopUpVariationBaseline ("reward_popup");
	}

	/**
	 * Stored per account in AppPreferences, not the secure preferences used for the badge markers;
	 * defaults to true until updateRewardsWelcomeState clears it.
	 */
	public boolean isShowRewardsWelcome() {
		return AppPreferences.instance().getBoolean (Account.getEmail() + "#$#enableShowRewardsScreen0", true);
	}

	public void updateRewardsWelcomeState() {
		AppPreferences.instance()
				.putBoolean (Account.getEmail() + "#$#enableShowRewardsScreen0", false);
	}

	public void customerViewed(int perkId) {

		FreePrintsAPI.getsInstance().customerViewed (perkId, new APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {

			}

			@Override
			public void onFailed(JSONObject response) {

			}
		});
	}

	public void inviteAndEarnViewed(String displayName) {

		FreePrintsAPI.getsInstance().inviteAndEarnViewed (displayName, new APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {

			}

			@Override
			public void onFailed(JSONObject response) {

			}
		});
	}

	public void customerTypeInviteAndEarn(final String type) {

		FreePrintsAPI.getsInstance().customerTypeInviteAndEarn (type, new APICallBack() {

			@Override
			public void onSuccess(JSONObject data) {

			}

			@Override
			public void onFailed(JSONObject data) {

			}
		});
	}

	/**
	 * Hooks for refreshRewards: prePost before the request, doProcessData after the cache update
	 * on success, and retry on failure.
	 */
	public interface RewardsCallback {

		public void prePost();

		public void doProcessData(JSONObject data);

		public void retry(JSONObject data);
	}

	/**
	 * On success the avatar file's parent directory is deleted recursively, so the caller must
	 * place the file in a directory that can be removed whole. On failure nothing is deleted.
	 */
	public void uploadAvatar(String path, String name, final File avatarFile) {

		FreePrintsAPI.getsInstance().uploadAvatar (path, name, avatarFile, new APICallBack() {

			@Override
			public void onSuccess(JSONObject data) {

				// Clean up temporary files and directories, if created

				CartLoader.recursionDeleteFile (avatarFile.getParentFile());
			}

			@Override
			public void onFailed(JSONObject data) {

			}
		});
	}
}
