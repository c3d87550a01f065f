/*
 * Shows one URL in a WebView with JavaScript enabled, with a progress bar until a page finishes,
 * and optionally clears the options menu. newInstacne stores the URL and menu flag in the
 * arguments bundle, onCreate reads them back, and onCreateView loads the URL. LoadingWebViewClient
 * keeps links starting with authorize in the view, hands the privacy link to navigator when one is
 * set, and opens every other link outside the app.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.tools.TLSCompatibleWebViewClient;
import com.planetart.fpes.R;

public class WebPageFragment extends BaseFragment {

    WebView webView;
    public Context context;

    private String webData;
    private boolean hasOwnMenu;
    private ProgressBar progressBar;

    /**
     * When set, the privacy link goes to NavigateToPrivacy with navigationId instead of loading in
     * this view.
     */
    public PrivacyNavigator navigator;
    public int navigationId;

    /**
     * Same as the four-argument form with hasMenu true.
     */
    public static WebPageFragment newInstacne(Context context, int backID, String urlString) {

        return newInstacne(context, backID, urlString, true);
    }

    public static WebPageFragment newInstacne(Context context, int backID, String urlString, boolean hasMenu) {

        WebPageFragment webPageFragment = new WebPageFragment();

        Bundle data = new Bundle();

        data.putInt("BackgroundResourceID", backID);
        data.putString("WebData", urlString);
        data.putBoolean("HasOwnMenu", hasMenu);

        webPageFragment.setArguments(data);
        webPageFragment.context = context;

        return webPageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read before super.onCreate; with no arguments webData stays null and
        // hasOwnMenu false.
        Bundle data = getArguments();
        if (null != data) {
            webData = data.getString("WebData");
            hasOwnMenu = data.getBoolean("HasOwnMenu");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.fragemnt_webivew_indicator);
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) view.findViewById(R.id.fragment_webview_web);

        // Only when hasOwnMenu is true does onCreateOptionsMenu run and clear the menu.
        setHasOptionsMenu(hasOwnMenu);

        if (null != webView) {

            webView.setWebViewClient(new LoadingWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(webData);
        }

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void release() {

    }

    private class LoadingWebViewClient extends TLSCompatibleWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets the WebView load the URL itself.
            if (url.startsWith("authorize")) {
                return false;
            }
            if (url.contains("mobile_client_internal_jump=privacy")) {

                // With no navigator the privacy page loads here and the activity title changes to
                // the privacy title; a failure to set the title is ignored.
                if (null == navigator) {

                    try {
                        getActivity().setTitle(RegionConfig.getString(R.string.TXT_TAB_PRIVACY));
                    } catch (Exception exception) {

                    }
                    return false;
                } else {

                    // With a navigator the link is handed over, and returning true keeps the
                    // WebView from loading it.
                    navigator.NavigateToPrivacy(navigationId);
                }
            } else {
                // Any other link goes to another app through an ACTION_VIEW intent, skipped if the
                // fragment has no activity.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                FragmentActivity activity = getActivity();
                if (null != activity) {
                    activity.startActivity(i);
                }
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The bar is made visible only in onCreateView, so later page loads run without it.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
