/*
 * Sends the device's push token to the server through FreePrintsAPI.registerPushToken, tagged
 * "AMAZON" or "GCM" by the isAmazon flag. Registration runs on the app's background poster, while
 * unregistration runs as an AsyncTask held in a static field until it finishes. The token is
 * stored under "register_push_id" only after the server reports success.
 */
package com.alnoro.freeprints.push;

import android.content.Context;
import android.os.AsyncTask;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;

import java.util.Random;

import org.json.JSONObject;

public final class PushRegistration
{

	private static final Random random = new Random();
  static AsyncTask<Void, Void, Void> unregisterTask;

  public static void AsyncRegister(final Context context, final String regId, final String deciceUDID, final boolean isAmazon)
  {
	  PurpleRainApp.getLastInstance().postInBackground(new Runnable() {
		
		@Override
		public void run() {
			register(context, regId, deciceUDID, isAmazon);
		}
	});
  }
  
  public static void AsyncUnregister(final Context context, final String regId, final boolean isAmazon)
  {
    // The field holds the task in progress and is cleared in onPostExecute once the task is done.
    unregisterTask = new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        unregister(context, regId, isAmazon);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        unregisterTask = null;
      }
    };
    unregisterTask.execute(null, null, null);
  }

  private static void sendPushToken(final String token, final String deviceUDID, boolean isAmazon)
  {
	  Logger2.appendScreenLog("Action", "Register push token");
			final String pushServiceName = isAmazon ? "AMAZON" : "GCM";
			try {
				// Also sends the app's firstLaunch flag and the device id, which is null when
				// unregistering.
				FreePrintsAPI.getsInstance().registerPushToken(token, pushServiceName, PurpleRainApp.getLastInstance().firstLaunch, deviceUDID, new FreePrintsAPI.APICallBack() {
					
					@Override
					public void onSuccess(JSONObject response) {
						// Because the token is stored only here, getRegisterID returns "" until a
						// registration has succeeded; a successful unregister stores "".
						setRegisterID(token);					
					}
					
					@Override
					public void onFailed(JSONObject errorResponse) {
						ErrorReporter.error(errorResponse.optString(HttpHelper.kResponseMessage));					
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		
  }

  public static String getRegisterID()
  {
    return AppPreferences.instance().getString("register_push_id", "");
  }

  /**
   * Returns true once the request is issued, not when the server confirms, since sendPushToken
   * catches its own exceptions.
   */
  public static boolean register(Context context, String regId, String deviceUDID, boolean isAmazon)
  {
    Logger2.logInfo("GCMDemo", "registering device (regId = " + regId + ")");

    try {
      sendPushToken(regId, deviceUDID, isAmazon);

      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  public static void setRegisterID(String strRegID)
  {
	  // Null removes the key, so getRegisterID falls back to "".
	  if (strRegID == null)
		  AppPreferences.instance().remove("register_push_id");
	  else
		  AppPreferences.instance().putString("register_push_id", strRegID);
  }

  public static void unregister(final Context context, final String regId, boolean isAmazon)
  {
    Logger2.logInfo("GCMDemo", "unregistering device (regId = " + regId + ")");
    try
    {
      // An empty token tells the server to drop this device
      sendPushToken("", null, isAmazon);
      // The success toast is shown once the request is sent, whatever the server later answers.
      ToastDisplayer.displayMessage(context, "successfully removed device!");
    }
    catch (Exception e)
    {
      ToastDisplayer.displayMessage(context, "Could not unregister device on Demo Server");
    }
  }
  
}
