/*
 * Shows the privacy policy and the terms as two swipeable tabs, each a WebPageFragment that gets a
 * static server page URL as its "WebData" argument. onCreate adds both tabs to the adapter,
 * attaches the adapter to the pager and reads the starting tab from the launching intent's
 * "SelectPage" extra. onResume then moves the pager to that tab, and onPause writes selectedPage
 * to preferences. Back and the Up arrow both close the screen with RESULT_OK.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.FragmentEntry;
import com.planetart.fpes.R;

import java.util.ArrayList;

public class PrivacyTermsActivity extends FBYActivity {

    public static String policyTermsAction = "android.intent.action.policyterms";

    protected Context context;
    protected ViewPager pager;
    protected PrivacyTermsActivity.TabPagerAdapter tabAdapter;

    private int selectedPage;
    private ActionBar actionBar;

    private String forwardPage;

    @Override
    public void onBackPressed() {
        // Returning RESULT_OK tells the caller the screen closed normally, whether it was left by
        // Back or by the Up arrow.
        setResult(FBYActivity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_terms);

        context = this;

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is set only when a support action bar exists, together with enabling the
            // Up arrow.
            setTitle(context.getResources().getString(R.string.policy_terms));
        }

        pager = (ViewPager) findViewById(R.id.privacyterms_viewpager);

        // Tabs are indexed in the order they are added: privacy is 0 and terms is 1. So a
        // "SelectPage" extra of 1 opens the terms tab.
        tabAdapter = new PrivacyTermsActivity.TabPagerAdapter(this);
        Bundle privacy_args = new Bundle();
        privacy_args.putString("WebData", ServerUrls.urlForStaticPage("privacy_policy.php"));
        tabAdapter.addTab(RegionConfig.getString(R.string.TXT_TAB_PRIVACY),
                WebPageFragment.class, privacy_args);

        Bundle terms_args = new Bundle();
        terms_args.putString("WebData", ServerUrls.urlForStaticPage("terms.php"));
        tabAdapter.addTab(RegionConfig.getString(R.string.TXT_TAB_TERMS), WebPageFragment.class, terms_args);

        pager.setAdapter(tabAdapter);

        // Keeps the soft keyboard hidden when the screen opens, even if a web page has focusable
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            // Initial page from the launching intent
            selectedPage = getIntent().getExtras().getInt("SelectPage");
        } catch (Exception ex) {
            // Reached when getExtras() gives no bundle. Tab 0 is used and the exception text is
            // reported. If a bundle exists but has no "SelectPage" key, getInt returns 0 without
            // throwing.
            selectedPage = 0;
            ErrorReporter.error(ex.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow goes through onBackPressed so it sets the same result. Other items go to
        // the shared menu handler, and the method always returns true to consume the event.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else {
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    @Override
    protected void onPause() {

        // Stores selectedPage under "PrivacyTerms_page_number" before the activity pauses.
        AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        AppPreferences.instance().getInt("PrivacyTerms_page_number", selectedPage);
        // Runs on every resume, so the pager returns to the tab chosen by the launching intent.
        pager.setCurrentItem(selectedPage);
        // setElevation exists only from API 21, hence the version check. Removing the toolbar
        // shadow lets it sit flush with the tabs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getmToolbar() != null) {
            getmToolbar().setElevation(0);
        }

        TrackerHelper.sendTaplyticsView(this, "Home-PrivacyTerms");
    }

    /**
     * Keeps an ordered list of FragmentEntry records and builds each page's fragment on demand
     * from the stored class and arguments.
     */
    private class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private final Context context;
        private final ArrayList<FragmentEntry> tabs = new ArrayList<>();

        public TabPagerAdapter(FragmentActivity appctx) {
            super(appctx.getSupportFragmentManager());
            context = appctx;
        }

        public void addTab(String strTag, Class<? extends Fragment> fragClass, Bundle fragArgs) {
            FragmentEntry fragEntry = new FragmentEntry(fragClass, fragArgs, strTag);
            tabs.add(fragEntry);

            // Tells the pager the page count changed, so tabs added after setAdapter still show.
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            if (tabs != null) {
                return tabs.size();
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                FragmentEntry entry = tabs.get(position);
                // Creates the fragment by class name and hands it a copy of the stored arguments.
                Fragment fragment = Fragment.instantiate(context, entry.fragmentClass.getName(), entry.args);
                // The ForwardPage argument gets the forward page name without its package prefix,
                // so com.alnoro.freeprints.X becomes X. If the fragment had no arguments,
                // an empty Bundle is attached first.
                if (forwardPage != null) {
                    if (fragment.getArguments() == null) {
                        fragment.setArguments(new Bundle());
                    }
                    fragment.getArguments().putString("ForwardPage", forwardPage.replace("com.alnoro.freeprints.", ""));
                }
                return fragment;
            } catch (Exception e) {
            }
            // Any exception while building a page ends here, so the pager still receives a blank
            // Fragment instead of failing.
            return new Fragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position is wrapped by the tab count, so with two tabs position 2 maps back to
            // the privacy tab. The stored tag is shown in upper case.
            return tabs.get(position % tabs.size()).tag.toUpperCase();
        }
    }

}
