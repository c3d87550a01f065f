/*
 * Runs a Facebook sign-in and then logs the user into the app's account backend with the Facebook
 * profile. Callers call init to supply the context and a BindingCallback, then doBinding. If the
 * cached token is still valid and holds email, the profile is fetched at once; otherwise
 * LoginManager opens the login flow, and its result comes back through onActivityResult into the
 * callback manager registered in the constructor. The Graph "me" response supplies the id, names
 * and email for Account.tryLoginUsingFacebookToken and for the email upload, and the callback
 * hears beforeBinding and afterBinding around that work.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FacebookLogin {

   /**
    * Receives the login results, but only when the host forwards its activity results through
    * onActivityResult.
    */
   CallbackManager callbackManager;
   /**
    * Requested on every login attempt, so a re-request asks for photos as well as email.
    */
   public static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_photos");
   static final List<String> EMAIL_PERMISSIONS = Arrays.asList("email");
   public Context context;
   private Fragment fragment;
   private Activity activity;
   /**
    * Caps the email re-request at one per instance. It is never reset, so a later decline on the
    * same instance is not retried.
    */
   public int retryCount = 0;
   public Bundle extras;
   /**
    * Holds the last non-null Graph "me" response; it is overwritten on each fetch.
    */
   private JSONObject userInfo;

   /**
    * beforeBinding fires before the Graph request. afterBinding gets fetchProfileFailed true only
    * when handling the profile threw. The names and id are non-null only when the backend login
    * failed.
    */
   interface BindingCallback {
      public void beforeBinding();
      public void afterBinding(boolean fetchProfileFailed, String firstName, String lastName, String facebookId, JSONObject apiResult);
   }
   private BindingCallback callback;

   public FacebookLogin(){
      callbackManager = CallbackManager.Factory.create();
      // The registration goes on the shared LoginManager singleton, tying its results to this
      // instance's callback manager.
      LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
         @Override
         public void onSuccess(LoginResult loginResult) {
            // if not give me access to email, then request it.
            Set<String> permissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
            // If email was declined, the first time retryCount goes from 0 to 1 and the login flow
            // is shown again. On a second decline neither branch runs, so afterBinding is not
            // called for that attempt.
            if(permissions.size()>0 && permissions.contains("email")) {
               if (retryCount < 1) {
                  retryCount++;
                  TrackerHelper.sendEvent(context, "Facebook", "Login By Facebook", "Request permission", 1L);
                  requestReadPermissions();
                  return;
               }
            }else{
               fetchProfile();
            }
         }

         @Override
         public void onCancel() {
            TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Cancelled", "", 1L);
         }

         @Override
         public void onError(FacebookException exception) {
            TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Failed", "", 1L);
         }
      });

      // Starts a background refresh of an existing token, so a later didLogin check sees an
      // extended expiry.
      if (AccessToken.getCurrentAccessToken() != null) { // extend existing access token
         AccessToken.refreshCurrentAccessTokenAsync();
      }
   }

   /**
    * Uses the activity when one is set and falls back to the fragment; with neither set, nothing
    * is requested.
    */
   private void requestReadPermissions() {
      if (activity != null)
         LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
      else if (fragment != null)
         LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
   }

   /**
    * On backend failure, the profile names and id are handed back with the API result; on success,
    * only the API result is passed. The registration app event is logged right after the async
    * call starts, without waiting for its outcome.
    */
   private void loginWithFacebookToken(final String facebookId, final String email, final String firstName, final String lastName, String invitationCode, String eventCode) {
      Account.tryLoginUsingFacebookToken(facebookId, email, firstName, lastName, invitationCode, eventCode, new Account.AccountCallback() {
         @Override
         public void onFailed(JSONObject apiResult) {
            callback.afterBinding(false, firstName, lastName, facebookId, apiResult);
         }

         @Override
         public void onSuccess(JSONObject apiResult) {
            callback.afterBinding(false, null, null, null, apiResult);
         }
      });
      if (context != null) {
         AppEventsLogger logger = AppEventsLogger.newLogger(context);
         Bundle fbParams = new Bundle();
         fbParams.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Facebook");
         logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, fbParams);
      }

   }

   /**
    * callback is dereferenced before the request is sent, so init must have run before doBinding.
    */
   private void fetchProfile() {
      final AccessToken accessToken = AccessToken.getCurrentAccessToken();
      callback.beforeBinding();

      GraphRequest request = GraphRequest.newMeRequest(
         accessToken,
         new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
               // A null object means the Graph call failed. afterBinding is then called with only
               // nulls, and a toast shows the error message when the response carries one.
               if (object != null) {
                  FacebookLogin.this.userInfo = object;
                  try {
                     String email = FacebookLogin.this.userInfo.optString("email");

                     Logger2.d("facebookid", userInfo.optString("id"));
                     Logger2.d("email",email);
                     Logger2.d("firstName",userInfo.optString("first_name"));
                     Logger2.d("lastName",userInfo.optString("last_name"));
                     // With no invite code, both the code and the event URL go to the backend as
                     // empty strings. With a code, the current deep link URL is sent as the event
                     // code.
                     String invitationCode = DeepLinkManager.sharedController().getDeepLinkInviteCode();
                     String url = "";

                     // Account Invitation
                     if (TextUtils.isEmpty(invitationCode)) {
                        invitationCode = "";
                     } else {
                        url = DeepLinkManager.sharedController().getDeepLinkUrl();
                     }
                     // generate token here
                     loginWithFacebookToken(userInfo.optString("id"), email, userInfo.optString("first_name"), userInfo.optString("last_name"), invitationCode, url);
                     uploadFacebookEmail(email);
                  }catch (Exception e){
                     e.printStackTrace();
                     showSignInFailedDialog();
                     callback.afterBinding(true, null, null, null, null);
                  }
               } else {
                  callback.afterBinding(false, null, null, null, null);
                  if (response.getError() != null)
                     CustomToast.makeText(context, response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
               }
            }
         });
      // Request parameters
      Bundle parameters = new Bundle();
      // Asks the Graph API for exactly the fields read in onCompleted.
      parameters.putString("fields", "id,name,first_name,last_name, email");
      request.setParameters(parameters);
      request.executeAsync();
   }
   /**
    * Dismissing the dialog, by the button or otherwise, signs the gallery provider out of
    * Facebook. Any exception while building or showing the dialog is only printed.
    */
   private void showSignInFailedDialog() {
      try {
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
         builder.setMessage(R.string.DLG_TITLE_UNABLE_SIGN_IN_FACEBOOK)
                 .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       try {
                          dialog.dismiss();
                       } catch (Exception e) {
                          e.printStackTrace();
                       }
                    }
                 }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               FacebookGalleryProvider.signout();
            }
         });
         builder.create().show();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   /**
    * Fire-and-forget: the outcome is only logged and does not affect the login flow.
    */
   public static void uploadFacebookEmail(String email){

      FreePrintsAPI.getsInstance().uploadFacebookEmailUrl(email, new FreePrintsAPI.APICallBack() {
         @Override
         public void onFailed(JSONObject result) {
            Logger2.d("upload_facebook_email","FAILED");
         }

         @Override
         public void onSuccess(JSONObject result) {
            Logger2.d("upload_facebook_email","SUCCESS");
         }
      });
   }

   /**
    * True only when a token exists, has been granted email, and has not expired.
    */
   public boolean didLogin(){
      AccessToken accessToken = AccessToken.getCurrentAccessToken();

      boolean loggedIn = accessToken != null &&
              accessToken.getPermissions().contains("email") &&
              !accessToken.isExpired();

      return loggedIn;
   }

   /**
    * Skips the login UI when didLogin already holds; otherwise it asks for read permissions, and
    * the result arrives through onActivityResult.
    */
   public void doBinding(Activity activity){
      this.activity = activity;


      if(didLogin()){
         fetchProfile();

      }else{
         LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);

      }
   }
   public void init(Context context, Bundle extras, BindingCallback callback) {
      this.context = context;
      this.extras = extras;
      this.callback = callback;
   }
   /**
    * The host activity or fragment must call this from its own onActivityResult, or no login
    * callback ever fires.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if( callbackManager != null)
         callbackManager.onActivityResult(requestCode, resultCode, data);
   }

}
