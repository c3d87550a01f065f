/*
 * Signs the user in with Google and then logs them into the app's account backend with the Google
 * ID token. The constructor builds a GoogleSignInClient and asks for the drive and photos scopes
 * only when the last signed-in account lacks them. StartGoogleSignIn reuses a cached account that
 * has an ID token; otherwise it launches the sign-in intent with request code 291. The host must
 * pass that result to HandleGoogleSignResult, which runs the backend login and email upload and
 * hands the intent to GoogleAPIProvider. init must set the callback before either login path
 * completes. doBinding separately connects a GoogleApiClient, whose failures are handled in
 * onConnectionFailed.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;

import org.json.JSONObject;

public class GoogleLogin implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private Activity activity;
    GoogleSignInClient client;
    public Context context;
    public Bundle extras;
    private BindingCallback callback;
    /**
     * These scopes are requested along with the appstate scope when the permission check fails.
     */
    private Scope[] scopes = new Scope[]{
            new Scope("https://www.googleapis.com/auth/drive"),
            new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")

    };
    /**
     * The same two scopes, used only to check whether the cached account already holds them.
     */
    private Scope[] permissionScopes = {
            new Scope("https://www.googleapis.com/auth/drive"),
            new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")

    };

   /**
    * On a backend failure, afterBinding receives the given and family names and, in its fourth
    * argument, the ID token. On success only the API result is passed. fetchProfileFailed is true
    * only when the sign-in intent returned an error.
    */
   interface BindingCallback {
      public void beforeBinding();
      public void afterBinding(boolean fetchProfileFailed, String fName, String lName, String email, JSONObject apiResult);
   }

   public GoogleLogin(Context context){
       this.context = context;

       GoogleSignInOptions.Builder gsoBuilder;

       // When the cached account already has the drive and photos scopes, only the ID token and
       // email are requested. Otherwise the extra scopes are added, so the consent screen asks for
       // them.
       if (checkGooglePermission(context,permissionScopes)) {
           gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                   .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com");
       } else {
           gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                   .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                   .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), scopes);
       }
       GoogleSignInOptions gso = gsoBuilder.requestEmail().build();

       client = GoogleSignIn.getClient(context, gso);
   }

   /**
    * Builds a throwaway GoogleApiClient with plain email sign-in and connects it. onConnected is
    * empty, so only connection failures lead to any action.
    */
   private void connectApiClient(Activity activity) {
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
              .requestEmail()
              .build();

      GoogleApiClient client = new GoogleApiClient.Builder(activity)
              .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
              .addConnectionCallbacks(this)
              .addOnConnectionFailedListener(this)
              .build();

      client.connect();
   }


   private void loginWithGoogleToken(final String email, final String firstName, final String lastName,
                                     String google_id_token, String invitationCode, String eventCode, Context  context) {

      Account.tryLoginUsingGoogleSignToken(email, firstName, lastName, google_id_token, invitationCode, eventCode, new Account.AccountCallback() {
         @Override
         public void onFailed(JSONObject apiResult) {

            callback.afterBinding(false, firstName, lastName, google_id_token, apiResult);
         }

         @Override
         public void onSuccess(JSONObject apiResult) {
            callback.afterBinding(false, null, null, null, apiResult);
         }
      });
   }



   /**
    * Does nothing when client is null. A cached account with a non-empty ID token goes straight to
    * the backend login. That shortcut calls neither beforeBinding nor the email upload.
    */
   public void StartGoogleSignIn(Context context) {
       /*
       SignIn the user here after checking weather he already sign in
       */
       if(client!=null){
           if(isSignedIn(context)){
               GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
               if(account != null){
                   String personName = account.getDisplayName();
                   String givenName = account.getGivenName();
                   String familyName = account.getFamilyName();
                   String email = account.getEmail();
                   String personId = account.getId();
                   String google_id_token = account.getIdToken();
                   Uri personPhoto = account.getPhotoUrl();
                   String invitationCode = DeepLinkManager.sharedController().getDeepLinkInviteCode();
                   String url = "";
                   // Account Invitation
                   if (TextUtils.isEmpty(invitationCode)) {
                       invitationCode = "";
                   } else {
                       url = DeepLinkManager.sharedController().getDeepLinkUrl();
                   }
                   // A cached account whose ID token is empty falls through to the interactive
                   // sign-in below.
                   if(!TextUtils.isEmpty(google_id_token)) {
                       loginWithGoogleToken(email, givenName, familyName, google_id_token, invitationCode, url, context);
                       return;
                   }

               }
           }
           // context must be an FBYActivity, or the cast throws. The result returns with request
           // code 291, the only code HandleGoogleSignResult accepts.
           Intent googleIntent = client.getSignInIntent();
           ((FBYActivity) context).startActivityForResult(googleIntent, 291);
       }
   }

    /**
     * Results with any request code other than 291 are ignored.
     */
    public void HandleGoogleSignResult(int requestCode, int resultCode, Intent data, Context context) {
        if (requestCode == 291) {
            callback.beforeBinding();
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled. That path logs
                // the status code and finishes with afterBinding marked as failed.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // If no account comes back, no backend login runs, but the intent is still handed
                // to GoogleAPIProvider.
                if(account != null){
                    String personName = account.getDisplayName();
                    String givenName = account.getGivenName();
                    String familyName = account.getFamilyName();
                    String email = account.getEmail();
                    String personId = account.getId();
                    String google_id_token = account.getIdToken();
                    Uri personPhoto = account.getPhotoUrl();

                    String invitationCode = DeepLinkManager.sharedController().getDeepLinkInviteCode();
                    String url = "";
                    // Account Invitation
                    if (TextUtils.isEmpty(invitationCode)) {
                        invitationCode = "";
                    } else {
                        url = DeepLinkManager.sharedController().getDeepLinkUrl();
                    }
                    // Unlike the cached path, this call does not check that the ID token is
                    // non-empty before sending it.
                    loginWithGoogleToken(email, givenName, familyName, google_id_token, invitationCode, url, context);
                    uploadGoogleEmail(email);
                }
                // Signed in successfully, show authenticated UI.
                GoogleAPIProvider.getInstance().handleGoogleSignAccount(requestCode,data);

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                Logger2.w("LoginByGoogle", "signInResult:failed code=" + e.getStatusCode());
                callback.afterBinding(true, null, null, null, null);

            }
        }
    }


    private boolean isSignedIn(Context mContex) {
           return GoogleSignIn.getLastSignedInAccount(mContex) != null;
    }

    /**
     * False when there is no cached account, when its ID token is empty, or when reading the token
     * throws.
     */
    private static boolean hasValidIdToken(Context context) {

        boolean hasValideToken = false;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        if (account != null) {
            try {
                if (!TextUtils.isEmpty(account.getIdToken())) {
                    hasValideToken = true;
                }
            } catch (Exception e) {
                hasValideToken = false;
            }
        }
        return hasValideToken;
    }

    /**
     * Signs out only when the cached account holds a non-empty ID token, using a fresh client with
     * ID-token and email options. Any exception is reported rather than thrown.
     */
    public static void logoutByUser(Activity context) {
        try {
            if (hasValidIdToken(context)) {

                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
                if (mGoogleSignInClient != null) {
                    mGoogleSignInClient.signOut();
                }
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * True only when the last signed-in account holds every scope in the given array.
     */
    public boolean checkGooglePermission(Context context,Scope[] scopes) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        boolean hasPermissions = GoogleSignIn.hasPermissions(account, scopes);
        if (!hasPermissions) {
            return false;
        }
        return  true;
    }

    /**
     * Stores the activity used by onConnectionFailed and signOut, then starts the API client
     * connection.
     */
    public void doBinding(Activity activity){
        this.activity = activity;

        connectApiClient(activity);
    }

    public void init(Bundle extras, BindingCallback callback) {
        this.extras = extras;
        this.callback = callback;
    }

   @Override
   public void onConnected(Bundle bundle) {

   }

   @Override
   public void onConnectionSuspended(int i) {
      Logger2.i("LoginByGoogle","GoogleApiClient connection suspended");
   }

   /**
    * Without a resolution, the platform's error dialog is shown. With one, the resolution screen
    * is started for request code 3.
    */
   @Override
   public void onConnectionFailed(ConnectionResult connectionResult) {

      Logger2.i("LoginByGoogle","GoogleApiClient connection failed: " + connectionResult.toString());

      if (!connectionResult.hasResolution()) {
         // show the localized error dialog.
         try {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionResult.getErrorCode(), 0).show();
         } catch (Exception e) {
            e.printStackTrace();
         }
         return;
      }
      try {
         connectionResult.startResolutionForResult(activity, 3);
      } catch (IntentSender.SendIntentException e) {
         Logger2.e("LoginByGoogle","Exception while starting resolution activity", e);
      }
   }

   /**
    * The empty completion listener is bound to the activity from doBinding, so doBinding must have
    * run first.
    */
   public void signOut(){
      client.signOut()
              .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                 @Override
                 public void onComplete(Task<Void> task) {

                 }
              });
   }

    /**
     * Fire-and-forget: the outcome is only logged and does not affect the login flow.
     */
    public void uploadGoogleEmail(String email){

        FreePrintsAPI.getsInstance().uploadGoogleEmailUrl(email, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject result) {
                Logger2.d("upload_google_email","FAILED");
            }

            @Override
            public void onSuccess(JSONObject result) {
                Logger2.d("upload_google_email","SUCCESS");
            }
        });
    }

}
