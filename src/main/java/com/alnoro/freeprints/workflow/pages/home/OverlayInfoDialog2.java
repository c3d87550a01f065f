/*
 * Shows a static info page from the server in a dialog that closes on any touch. onCreate sizes
 * the content to 80% of the screen width, capped at 320dp, and keeps it hidden until the WebView
 * finishes loading. Link navigation inside the page is blocked, so only that one page is ever
 * shown.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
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
public class OverlayInfoDialog2 extends Dialog {
    private Context   context;

    private LinearLayout webLayout;
    private WebView   webView;

    public OverlayInfoDialog2(Context context) {
        super(context, R.style.WebViewDialog);
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_webview);

        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int fullWidth = metrics.widthPixels;

        webLayout = (LinearLayout)findViewById(R.id.fragment_webview_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webLayout.getLayoutParams();
        // Example: on a 1080px-wide screen this gives 864px; at density 2, 320dp is 640px, so the
        // width is capped to 640, while at density 3 (960px) the 864 stays.
        params.width = (int)(fullWidth * 0.8);
        if(params.width > AndroidUtils.dipToPixels(320))
            params.width = AndroidUtils.dipToPixels(320);
        webLayout.setLayoutParams(params);
        // Stays invisible until onPageFinished, so a half-rendered page is not shown.
        webLayout.setVisibility(View.INVISIBLE);

        webView = (WebView)findViewById(R.id.fragment_webview_web);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // MIXED_CONTENT_ALWAYS_ALLOW exists only from API 21, so older versions skip it; it lets
        // an https page load http resources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new TLSCompatibleWebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading any requested URL, so the page
                // cannot navigate away.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webLayout.setVisibility(View.VISIBLE);
            }});

        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every touch, scrolls included, dismisses the dialog; returning true consumes it,
                // so the page never receives it.
                OverlayInfoDialog2.this.dismiss();
                return true;
            }
        });

        webView.loadUrl(ServerUrls.urlForStaticPage("overlay_info.php"));

        // Back press can also dismiss the dialog.
        setCancelable(true);
    }
}
