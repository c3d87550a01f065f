package com.briretec.cloud.sdk;

import android.content.Context;

import com.planetart.fpes.R;

/**
 *  The resource identifiers class to use when library project is used as dependency
 */
public final class ResourceIds {
	/** The cloud server's base URL when set; otherwise the BRIRETEC_SERVER_URL resource. */
	public static String serverUrlSetting;

	/** The base URL every cloud request and the authorization page are built on. */
	public static String serverUrl(Context context) {
		return serverUrlSetting != null ? serverUrlSetting : context.getString(Strings.BRIRETEC_SERVER_URL);
	}

	/**
	 * View ids that AuthActivity looks up in its layout.
	 */
	public static final class Ids {
		/** The progress bar of the authorization page. */
		public static final int progressBar = R.id.progressBar;
		/** The web view that loads the authorization page. */
		public static final int webView = R.id.webView;
	}

	/**
	 * Layout that AuthActivity sets as its content view.
	 */
	public static final class Layouts {
		/** The layout for the activity that allows user authorization. */
		public static final int activity_authorization = R.layout.activity_authorization;
	}

	/**
	 * BRIRETEC_SERVER_URL is the base that AuthActivity appends the authorize path to. The two
	 * error_message entries fill its error page.
	 */
	public static final class Strings {
		/** The application name.*/
		public static final int app_name = R.string.app_name;
		/** The server URL. */
		public static final int BRIRETEC_SERVER_URL = R.string.BRIRETEC_SERVER_URL;
		/** The error message for denied access.*/
		public static final int error_access_denied = R.string.error_access_denied;
		/** The error message for a bad request.*/
		public static final int error_bad_request = R.string.error_bad_request;
		/** The error message to inform the application is invalid.*/
		public static final int error_invalid_app = R.string.error_invalid_app;
		/** The error message to inform there are a generic problem.*/
		public static final int error_message_generic = R.string.error_message_generic;
		/** The error message to inform the user there is no network available.*/
		public static final int error_message_no_network = R.string.error_message_no_network;
	}
}
