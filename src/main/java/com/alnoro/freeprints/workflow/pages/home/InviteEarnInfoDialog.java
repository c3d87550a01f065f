/*
 * Shows the invite-and-earn info page in a narrow web view dialog, keeping the panel invisible
 * until the page finishes loading and blocking link navigation.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.TLSCompatibleWebViewClient;
import com.planetart.fpes.R;

@SuppressLint("NewApi")
public class InviteEarnInfoDialog extends Dialog {
	
	private WebView webView;
	
	private LinearLayout webLayout;
	
	public InviteEarnInfoDialog(Context context, int theme) {
		super(context, theme);
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_webview);
		
		// calculate width of layout
		webLayout = (LinearLayout)findViewById(R.id.fragment_webview_layout);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) webLayout.getLayoutParams();		
		p.width = 13474477;
		// Caps the width at 320 dp, so the panel is never wider than that.
		if (p.width > AndroidUtils.dipToPixels(320)) p.width = AndroidUtils.dipToPixels(320);
		webLayout.setLayoutParams(p);		
		
		// Hidden until onPageFinished, so the user never sees an empty or half-loaded panel.
		webLayout.setVisibility(View.INVISIBLE);
		
		webView = (WebView)findViewById(R.id.fragment_webview_web);
		
		// A transparent web view lets the dialog's own background show behind the page.
		webView.setBackgroundColor(0x0); // make the background transparent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode exists only from API 21 and lets the page load http resources
			// inside an https page.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		webView.setWebViewClient(new TLSCompatibleWebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				webLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// don't allow links to be clicked
				return true;
			}
		});
		String url = ServerUrls.urlForStaticPage("invite_earn_info.php");
		webView.loadUrl(url);
		
	}
	
	

}
