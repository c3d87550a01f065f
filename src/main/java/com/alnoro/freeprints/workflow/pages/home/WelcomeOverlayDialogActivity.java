/*
 * Shows a promotional page in a full-screen web view with a transparent background, using the
 * address held by PromoOverlayController. onCreate appends device details to that address and
 * loads it. One handler then takes every navigation the page starts. It opens the holiday card
 * screen, closes the overlay, ignores the link, or hands it to another app. The close image also
 * ends the activity.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.TLSCompatibleWebViewClient;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.Locale;

public class WelcomeOverlayDialogActivity extends FBYActivity {

    /**
     * Builds the final address as promo + symbol + user agent + device size, with screen_size=ipad
     * inserted before device_size on 3x4 tablets. For a promo without '?' on a 1080x1920 phone it
     * yields promo + '?' + user agent + '&device_size=1080x1920'.
     */
    private String buildPromoUrl(String symbol, String promo, DisplayMetrics displayMetrics) {
        String promoUrl;

        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4){
            promoUrl = String.format(Locale.getDefault(), "%s&screen_size=ipad&device_size=%dx%d", ServerUrls.userAgent(), displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        else {
            promoUrl = String.format(Locale.getDefault(), "%s&device_size=%dx%d", ServerUrls.userAgent(), displayMetrics.widthPixels, displayMetrics.heightPixels);
        }


        promoUrl = promo + symbol + promoUrl;
        return promoUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcomeoverlaydialog);

        final String promoUrl = PromoOverlayController.getInstance().getPromoUrl();
        // With no promo address the activity keeps its layout but sets up neither the web view nor
        // the close button.
        if(TextUtils.isEmpty(promoUrl)){
            // Nothing to do.
            return;
        }



        // Device size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Build url.
        String s = promoUrl.contains("?") ? "&" : "?";
        // The joining character is '&' when the address already has a query string and '?'
        // otherwise, so the added parameters stay well formed.
        String finalUrl = buildPromoUrl(s, promoUrl, displayMetrics);


        WebView webView = (WebView) findViewById(R.id.welcomeWebView);

        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // A color of 0 is fully transparent in ARGB, so the web view draws no background of its
        // own.
        webView.setBackgroundColor(0x0);
        webView.loadUrl(finalUrl);

        webView.setWebViewClient(new TLSCompatibleWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each branch returns true, which stops the web view from loading the address
                // itself. The first two checks are case-insensitive matches on the whole address.
                // auto_redirect=1 only needs to appear anywhere in the address.
                if (url.equalsIgnoreCase("fpinternal://open?pcu=holidaycard")) {
                    try {
                        // Record the source of card viewing.
                        CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.promo_overlay);

                        Intent holidayCardIntent = new Intent(NavigationHelper.getCurrentContext(), HolidayCardActivity.class);
                        holidayCardIntent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
                        startActivity(holidayCardIntent);
                        finish();

                        return true;
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                    // If starting the card screen throws, the overlay stays open and the
                    // navigation is still swallowed.
                    return true;
                } else if (url.equalsIgnoreCase("freeprintsapp://exit")) {
                    finish();
                    return true;
                } else if (url.contains("auto_redirect=1")) {
                    // do nothing
                    return true;
                }

                // Any other address goes to whichever app handles ACTION_VIEW for it, and the
                // overlay closes. If no app can take it, startActivity throws, finish is skipped
                // and the overlay stays open.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
                return true;
            }
        });

        findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only at creation, so the status bar is hidden again each
        // time the overlay returns to the front.
        AndroidUtils.hideStatusBar(this);
    }

}
