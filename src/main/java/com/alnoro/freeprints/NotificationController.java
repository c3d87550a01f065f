/*
 * Keeps received push messages in a static list, stored in the "NotificationList" preference as a
 * set of JSON strings, and shows a one-time notification alert. The singleton's constructor
 * creates the push channel on Android O and later. Load rebuilds the list newest first, while
 * addItem, UpdateItem and feedbackToServerSucceed change it and call Save.
 * willShownNotificationDialog reads the stored alert text and marks the opened message applied,
 * which reports it to the server once. It then starts NotificationAlert only when the message has
 * no target activity or the current activity's simple class name matches it, and the alert is
 * consumed once shown.
 */
package com.alnoro.freeprints;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.home.NotificationAlert;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class NotificationController {
	
	public static boolean notificationsEnabled;
	private static NotificationController sharedInstance;
	
	/**
	 * The first call also creates the notification channel, through the constructor.
	 */
	public static NotificationController sharedController(){
		if(sharedInstance == null)
			sharedInstance = new NotificationController();
		return sharedInstance;
	}
	
	public String getPushMessageChannel(){
		return PUSH_NOTIFICATION_CHANNAL;
	}
	
	private static final String PUSH_NOTIFICATION_CHANNAL = "push_notification_channal";

	private static ArrayList<PushMessage> items = new ArrayList<PushMessage>();

	private NotificationController(){
		// Notification channels exist only from API 26, so older devices skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			String channelName = PurpleRainApp.getLastInstance().getString(R.string.app_name);
			NotificationChannel mChannel = new NotificationChannel(PUSH_NOTIFICATION_CHANNAL, channelName, NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription("push_notification");
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.GREEN);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

			notificationManager.createNotificationChannel(mChannel);
		}
	}
	
	public static void willShownNotificationDialog(FBYActivity fbyActivity,
			String msgIdWithOpendby) {
		// show notification
		boolean hasShowndNotification = AppPreferences.instance().getBoolean("hasShownNotificationDialog", false);
		// Runs only while the dialog has not been shown and alert text is stored; showing the
		// alert sets the flag and clears the text, so each stored alert is shown at most once.
		if(hasShowndNotification == false && 
				!TextUtils.isEmpty(AppPreferences.instance().getString("notification_info", null))){
			String notificationInfo = AppPreferences.instance().getString("notification_info", null);
			String notificationAlertTitle = AppPreferences.instance().getString("NOTIFICATION_ALERT_TITLE", "");
			
			String notificationShowActivity = "";
			String msgId = null;
			if(!TextUtils.isEmpty(msgIdWithOpendby))
			{
				msgId = msgIdWithOpendby;
				PushMessage pm = NotificationController.sharedController().getItem(msgId);
				if (pm != null)
				{
					notificationShowActivity = pm.messageShowActivity;
				}
				if(TextUtils.isEmpty(notificationShowActivity))
				{
					// With no target activity, an opened message is marked applied only if it is a
					// plain message and did not arrive with the last push.
					if (pm != null && !pm.fromLastPush && NotificationController.sharedController().isMessageNotification(pm))
						NotificationController.sharedController().UpdateItem(msgId);
				}
				else
				{
					// With a target activity, the message is marked only when the current activity
					// is that target.
					if (pm != null && !pm.fromLastPush && fbyActivity.getClass().getSimpleName().equalsIgnoreCase(pm.messageShowActivity)
							&& NotificationController.sharedController().isMessageNotification(pm))
						NotificationController.sharedController().UpdateItem(msgId);
				}
			}	
			if(TextUtils.isEmpty(notificationInfo)){
				return;
			}
			else
			{
				if(TextUtils.isEmpty(notificationShowActivity))
				{
					Intent intent = new Intent(NavigationHelper.getCurrentContext(), NotificationAlert.class);
					Bundle bundle = new Bundle();
					bundle.putString("notification_info", notificationInfo);
					if(!TextUtils.isEmpty(notificationAlertTitle)){
						bundle.putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);
					}
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					fbyActivity.startActivity(intent);
					AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
					AppPreferences.instance().putString("notification_info", null);
				}
				else
				{
					// For a non-matching activity nothing is cleared, so a later call from the
					// matching activity can still show the alert.
					if (fbyActivity.getClass().getSimpleName().equalsIgnoreCase(notificationShowActivity))
					{
						Intent intent = new Intent(NavigationHelper.getCurrentContext(), NotificationAlert.class);
						Bundle bundle = new Bundle();
						bundle.putString("notification_info", notificationInfo);
						if(!TextUtils.isEmpty(notificationAlertTitle)){
							bundle.putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);
						}
						intent.putExtras(bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						fbyActivity.startActivity(intent);
						AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
						AppPreferences.instance().putString("notification_info", null);
					}
				}
			}
		}
	}
	
	private Comparator<PushMessage> itemComparator = new Comparator<PushMessage>() {
		@Override
		public int compare(PushMessage pm1, PushMessage pm2) {
			// Empty timestamps sort last; for example, "200", "", "100" sort as "200", "100", "".
			if(TextUtils.isEmpty(pm1.timestamp))
				return 1;
			if(TextUtils.isEmpty(pm2.timestamp))
				return -1;
			Long l1 = Long.valueOf(pm1.timestamp);
			Long l2 = Long.valueOf(pm2.timestamp);
			
			// newest first
			if (l1 > l2){
				return -1;
			}
			if (l1.equals(l2)){
				return 0;
			}
			return 1;
		}
	};
	/*
	 * Load items from local personal data cache
	 */
	public void Load(){
		// The stored set has no order, so the list is sorted again after loading, and entries that
		// PushMessage.fromJsonString returns null for are dropped.
		Set<String> setStringJsonItem = AppPreferences.instance().getStringSet("NotificationList", new HashSet<String>());	
		if(setStringJsonItem == null)
			return;		
		items.clear();
		Iterator<String> iterator = setStringJsonItem.iterator();
		ArrayList<String> arrItems = new ArrayList<String>();
		while (iterator.hasNext()) {
			arrItems.add(iterator.next());
		}
		
		for (int i = 0; i < arrItems.size(); i++) {
			PushMessage item = PushMessage.fromJsonString(arrItems.get(i));
			if(item != null) { 
				items.add(item);			
			}
		}

		if(items.size() > 0) {
			Collections.sort(items, itemComparator);
		}
	}
	
	/*
	 * Save items into local personal data cache
	 */
	public void Save(){
		try{
			ArrayList<String> arrStringJsonItem = new ArrayList<String>();
			// The strings go into a HashSet, so this order is lost and identical JSON strings
			// collapse into one entry. An empty list writes nothing, leaving the previously stored
			// set in place.
			for (int i=items.size()-1; i>=0; i--) {
				PushMessage item = items.get(i);
				arrStringJsonItem.add(item.toJSONString());
			}
			Set<String> setStringJsonItem = new HashSet<String>();
			if(arrStringJsonItem.size() > 0){
				if(Collections.addAll(setStringJsonItem, arrStringJsonItem.toArray(new String[0]))){
					AppPreferences.instance().putStringSet("NotificationList", setStringJsonItem);
				}
			}
		}catch(Exception e){
			ErrorReporter.error(e.toString());
		}
	}
	
	public void UpdateItem(final String msgId){
		if(TextUtils.isEmpty(msgId))
			return;
		// Only the first matching item is handled, because the loop breaks after it.
		for (final PushMessage item : items) {
			if(item.isEqual(msgId)){
				// Feedback is sent only when an item first becomes applied and no earlier report
				// has succeeded. The tag tells the server whether the message came from the last
				// push or from the notification center.
				if(!item.applied)
				{
					item.applied = true;
					if (!item.feedbackServerSucceed)
					{
						FreePrintsAPI.getsInstance().feedbackPayloadProtection(item.fromLastPush ? "PAYLOAD_PROTECTION" : "NOTIFICATION_CENTER",
								item.taskId, new FreePrintsAPI.APICallBack() {
							@Override
							public void onSuccess(JSONObject response) {
								
								// Success is recorded on any onSuccess call, whatever the result
								// field holds; onFailed records nothing, so feedbackServerSucceed
								// stays false.
								NotificationController.sharedController().feedbackToServerSucceed(msgId);
								
								if (response.optBoolean("result")) {
									Logger2.d("payload_protection_feedback", "SUCCESS");
								} else {
									if (response.optInt("error") <= 0)
										return;
									Logger2.d("payload_protection_feedback", "failed");
								}
							}

							@Override
							public void onFailed(JSONObject err) {
								Logger2.d("payload_protection_feedback", "failed");
							}
						});
					}
				}
				break;
			}
		}
		// Save runs even when no item matched.
		Save();
	}
	/**
	 * A duplicate, by isEqual, is merged: applied can only change from false to true, and
	 * fromLastPush is overwritten. A new message goes to index 0, which keeps the list newest
	 * first without sorting.
	 */
	public void addItem(PushMessage item){
		for (PushMessage tmp : items) {
			if(tmp.isEqual(item)){
				if(tmp.applied); else tmp.applied = item.applied;
				tmp.fromLastPush = item.fromLastPush;
				Save();
				return;
			}
		}
		items.add(0, item);
		Save();
	}
	
	public PushMessage getItem(String msgId){
		if(TextUtils.isEmpty(msgId))
			return null;
		for (final PushMessage item : items) {
			if(item.isEqual(msgId))
				return item;
		}
		
		return null;
	}
	
	/**
	 * Returns true only when a matching item exists and is already applied.
	 */
	public boolean isItemExist(PushMessage item){
		for (PushMessage tmp : items) {
			if(tmp.isEqual(item) && tmp.applied)
				return true;
		}
		return false;
	}
	
	public void feedbackToServerSucceed(final String msgId){
		if(TextUtils.isEmpty(msgId))
			return;
		// Unlike UpdateItem, this marks every matching item and saves once per match.
		for (final PushMessage item : items) {
			if (item.isEqual(msgId))
			{
				item.feedbackServerSucceed = true;
				Save();
			}
		}
	}
	
	

	/**
	 * A message counts as plain when it has no push URI, target activity or type; a null message
	 * also counts as plain.
	 */
	public boolean isMessageNotification(PushMessage pm) {
		if(pm == null)
			return true;
		if(!TextUtils.isEmpty(pm.pushUri))
			return false;
		if(!TextUtils.isEmpty(pm.messageShowActivity))
			return false;
		if(!TextUtils.isEmpty(pm.type))
			return false;
		return true;
	}

}
