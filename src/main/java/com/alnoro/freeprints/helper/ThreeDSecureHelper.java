/*
 * Fetches browser details, the Accept header and the user agent, by loading a server page in a
 * WebView created from the Context given to init. The WebView is never added to a layout here.
 * When a page finishes loading, CustomWebViewClient runs JavaScript that passes the page body to
 * CustomHandler.show. That method parses the body as JSON and, when result is true, stores each
 * value both in AndroidUtils and in AppPreferences. init does nothing once both values are
 * non-empty.
 */
package com.alnoro.freeprints.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.payment.IPayMethodObserver;

import org.json.JSONObject;

public class ThreeDSecureHelper {
	private static ThreeDSecureHelper mInstance = null;
	
	private final static String TAG = ThreeDSecureHelper.class.getSimpleName();
	private Context mContext = null;
	private WebView mWebView = null;
	private String mUrl = null;
	/**
	 * Exposed to page scripts as window.handler by setUpWebView.
	 */
	private CustomHandler mHandler = new CustomHandler();

	
	// JS object
	class CustomHandler {
		/**
		 * Without this annotation, page JavaScript cannot call the method on newer Android
		 * versions. WebView calls it on its own background thread, not the main thread.
		 */
		@JavascriptInterface
		public void show(String html) {
			try {
				Logger2.i(TAG, html);
				// The page body must be plain JSON. A parse error is caught and printed, and each
				// key is optional and stored only when present.
				JSONObject json = new JSONObject(html);
				if (json.has("result") && json.getBoolean("result")) {
					// finish with success
					if (json.has("acceptHeader")) {
						String acceptHeader = json.getString("acceptHeader");
						AndroidUtils.setBrowserInfoAcceptHeader(acceptHeader);
						AppPreferences.instance().putString("acceptHeader", acceptHeader);
					}

					if (json.has("userAgent")) {
						String userAgent = json.getString("userAgent");
						AndroidUtils.setBrowserInfoUserAgent(userAgent);
						AppPreferences.instance().putString("userAgent", userAgent);
					}
				} else {
					// error!
					Logger2.e(TAG, "error!");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	class CustomWebViewClient extends WebViewClient {
		public CustomWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				// Runs after every finished page load and sends the body's inner HTML to
				// CustomHandler.show.
				view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
			super.onPageFinished(view, url);
		}
	}
	
	private ThreeDSecureHelper() {
	}

	public static ThreeDSecureHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ThreeDSecureHelper();
		}

		return mInstance;
	}
	
	private void setUpWebView() {
		mUrl = ServerUrls.urlGetBrowerInfo();

		// The WebView is built once, with the first Context given, and reused. Later setups only
		// reload the URL into it.
		if (mWebView == null) {
			mWebView = new WebView(mContext);
			mWebView.setWebViewClient(new CustomWebViewClient());
			mWebView.addJavascriptInterface(mHandler, "handler");
			mWebView.getSettings().setJavaScriptEnabled(true);
		}
		mWebView.loadUrl(mUrl);
	}
	
	public void cancelPayment(final IPayMethodObserver observer, final String payAttempt) {
		if (payAttempt != null && !payAttempt.isEmpty()) {
		} else {
			Logger2.e(TAG, "cancelPayment--->payAttempt = null!");
		}
	}
	
	public void init(Context context) {
		// Loading starts when either stored value is null or empty.
		if (AndroidUtils.getBrowserInfoAcceptHeader() == null || AndroidUtils.getBrowserInfoAcceptHeader().isEmpty() ||
			AndroidUtils.getBrowserInfoUserAgent() == null || AndroidUtils.getBrowserInfoUserAgent().isEmpty()) {
			// no info
			mContext = context;
			setUpWebView();
		}
	}

}
