/*
 * Chooses and drives the authorization route. When the authenticator package is installed,
 * authorize first validates the app with ValidateAppTask; a valid answer in onStateChanged binds
 * the remote AuthenticationService and queues the login, which runs once the service connects.
 * Otherwise, or if binding fails, it launches AuthActivity with itself as token listener. Tokens
 * from either route reach onMessage, which stores or clears them in AuthPreferences, unbinds the
 * service and reports success or an error to the OperationCallback stored by authorize.
 */
package com.briretec.cloud.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.briretec.authentication.AuthenticationCallback;
import com.briretec.authentication.AuthenticationInterface;
import com.briretec.cloud.auth.ValidateAppTask;
import com.briretec.cloud.callbacks.BooleanCallback;
import com.briretec.cloud.callbacks.EventCallback;
import com.briretec.cloud.storage.AuthPreferences;
import com.briretec.cloud.sdk.callback.OperationCallback;
import com.briretec.cloud.sdk.exception.ApiException2;

/**
 * Authorizes the application, through the authentication service of the installed Cloud app
 * when it is present, otherwise through {@link AuthActivity}.
 */
class AuthConnection implements BooleanCallback, EventCallback {
	private Context context;
	private String clientId;
	private String clientSecret;
	private String callbackUrl;
	/**
	 * Set by authorize; every service and activity result is reported through it, so authorize
	 * must run before any result arrives.
	 */
	private OperationCallback authCallback;
	/**
	 * Action code run by dispatchPendingAction when the service connects: 1001 login, 1002 logout
	 * with the stored refresh token, 1003 session refresh with the stored access token. This class
	 * only ever sets 1001.
	 */
	private int pendingAction;
	private static final String logTag = "c";

	private AuthenticationInterface authService;
	/**
	 * Calls from the remote service: tokens go to onMessage, a status change wipes the stored
	 * tokens through onTokensCleared, and canHandle reports every message as an error,
	 * REQUEST_DENIED for exactly "Access Denied" and ERROR_GENERIC otherwise.
	 */
	private AuthenticationCallback.AuthenticationCallbackStub serviceCallback = new AuthenticationCallback.AuthenticationCallbackStub() {
		@Override
		public void onAuthenticated(String accessToken, String refreshToken) throws RemoteException {
			AuthConnection.this.onMessage(accessToken, refreshToken);

		}

		@Override
		public void onStatusChanged(boolean validAccount) {
			AuthConnection.this.onTokensCleared(validAccount);
		}

		@Override
		public boolean canHandle(String message) {
			// check if the request has been denied by the user
			if ("Access Denied".equals(message)) {
				authCallback.onError(new ApiException2(ApiException2.ErrorCode.REQUEST_DENIED, "Request Denied"));
			} else {

				authCallback.onError(new ApiException2(ApiException2.ErrorCode.ERROR_GENERIC, message));
			}

			return true;
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The callback is registered before the queued action runs, so the service can deliver
			// the action's reply; a RemoteException skips the action and is only logged.
			authService = AuthenticationInterface.AuthenticationInterfaceStub.asInterface(service);
			try {
				authService.registerCallback(serviceCallback);
				dispatchPendingAction();
			} catch (RemoteException re) {
				Log.e(logTag, "Exception accessing service: " + re);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared on disconnect; nothing here binds again.
			authService = null;
		}
	};

	public AuthConnection(Context context, String appKey, String appSecret,
			String callbackUrl) {
		this.context = context;
		this.clientId = appKey;
		this.clientSecret = appSecret;
		this.callbackUrl = callbackUrl;
	}

	private void startAuthActivity(Context context) {

		Intent authScreen = AuthActivity.createIntent(context, clientId,
				clientSecret, callbackUrl, this, authCallback);
		context.startActivity(authScreen);

	}

	/**
	 * An unknown code, including the default 0, does nothing.
	 */
	private void dispatchPendingAction() {
		switch (pendingAction) {
		case 1001:
			try {
				authService.login(clientId, clientSecret, callbackUrl);
			} catch (RemoteException re) {
				Log.e(logTag, "Exception accessing Authentication");
			}
			break;
		case 1002:
			try {
				AuthPreferences pm = new AuthPreferences(context);
				authService.logout(clientId, clientSecret, pm.getRefreshToken());
			} catch (RemoteException re) {
				Log.e(logTag, "Exception accessing Refresh token");
			}
			break;
		case 1003:
			try {
				AuthPreferences pm = new AuthPreferences(context);
				authService.refreshSession(clientId, clientSecret, pm.getAccessToken());
			} catch (RemoteException re) {
				Log.e(logTag, "Exception accessing Revoke");
			}
			break;
		}
	}

	/**
	 * A NameNotFoundException means the package is absent.
	 */
	private boolean isAuthenticatorInstalled() {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo("com.vcast.mediamanager",
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private boolean bindAuthService() {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.vcast.mediamanager",
					"com.briretec.authentication.AuthenticationService");

			// True means the binding was requested; the service itself arrives later in
			// onServiceConnected. Any throwable counts as failure.
			return context.bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);

		} catch (Throwable t) {
			Log.d("Authentication", "Error connecting to the Cloud app");
			return false;
		}
	}

	/**
	 * Stored first because every later path reports through it.
	 */
	public void authorize(OperationCallback authCallback) {
		this.authCallback = authCallback;
		if (isAuthenticatorInstalled()) {
			ValidateAppTask runner = new ValidateAppTask(clientId,
					clientSecret, context, this);
			runner.execute();
		} else {
			startAuthActivity(context);
		}
	}

	@Override
	public void onEvent(ApiException2 e) {
		authCallback.onError(e);
	}

	@Override
	public void onMessage(String accessToken, String refreshToken) {
		// Each token is stored if non-empty and cleared otherwise; success needs both. A null
		// pair, as sent by onTokensCleared, wipes both and reports ERROR_NETWORK.
		boolean success = true;
		if (accessToken == null || accessToken.isEmpty()) {
			new AuthPreferences(context).clearAccessToken();
			success = false;
		} else
			new AuthPreferences(context).setAccessToken(accessToken);

		if (refreshToken == null || refreshToken.isEmpty()) {
			new AuthPreferences(context).clearRefreshToken();
			success = false;
		} else
			new AuthPreferences(context).setRefreshToken(refreshToken);

		// Unbinding is tried whenever the package is installed, even after the AuthActivity route;
		// any exception from it is caught and logged.
		if (isAuthenticatorInstalled()) {
			try {
				context.unbindService(serviceConnection);
			} catch (Exception e) {
				Log.e(logTag, "Exception unbinding the service");

			}
		}

		if (success)
			authCallback.onSuccess();
		else
			authCallback.onError(new ApiException2(ApiException2.ErrorCode.ERROR_NETWORK, "Unable to retrieve tokens"));
	}

	@Override
	public void onStateChanged(boolean isValid) {
		// Receives the app validation result. A valid app binds the service and queues login, a
		// failed bind falls back to AuthActivity, and an invalid app reports
		// ERROR_INVALID_APPLICATION.
		if (isValid) {
			boolean boundSuccess = bindAuthService();
			if (boundSuccess) {
				// Run by dispatchPendingAction once onServiceConnected fires.
				pendingAction = 1001;
			} else {
				startAuthActivity(context);
			}
		} else {
			authCallback.onError(new ApiException2(ApiException2.ErrorCode.ERROR_INVALID_APPLICATION, "Invalid application id, secret or callback url"));
		}
	}

	/**
	 * True only when both stored tokens are non-empty.
	 */
	public boolean hasStoredTokens() {
		AuthPreferences manager = new AuthPreferences(context);
		return !manager.getRefreshToken().isEmpty()
				&& !manager.getAccessToken().isEmpty();
	}

	/**
	 * Whatever the flag, both tokens are cleared and an error is reported through onMessage.
	 */
	public void onTokensCleared(boolean tokensCleared) {
		onMessage(null, null);
	}
}
