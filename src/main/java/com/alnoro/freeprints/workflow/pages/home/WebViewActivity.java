/*
 * Shows one web page in a WebPageFragment. The launching intent's extras supply the page address,
 * the title and whether to offer a done button. onCreate reads the extras before it builds the
 * fragment and before the options menu is created, so the done flag is already set when
 * onCreateOptionsMenu checks it. Both the done button and the up arrow leave through
 * onBackPressed.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.planetart.fpes.R;

public class WebViewActivity extends FBYActivity {

    private boolean showDoneAction;
    private String url;
    private String title;
    private WebPageFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        NavigationHelper.CommonSetActionbarIcon(this);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        // Without extras, url and title stay null and showDoneAction stays false, so the fragment
        // is built with a null address and no done button appears.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("WebData");
            title = bundle.getString("Title");
            showDoneAction = bundle.getBoolean("DoneActionBar");
            setTitle(title);
        }

        fragment = WebPageFragment.newInstacne(this, -1, url, false);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_webview_content, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showDoneAction) {
            MenuItem menuItem = menu.add(1, R.string.done_legal, Menu.NONE, R.string.done_legal);
            // An action view takes its own clicks, so the done button is handled by the listener
            // below rather than by onOptionsItemSelected.
            View actionView = LayoutInflater.from(this).inflate(R.layout.info_actionber, null);
            menuItem.setActionView(actionView);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Back handling can throw IllegalStateException once state is saved; it is
                        // caught and ignored, so the tap does nothing instead of crashing.
                        WebViewActivity.this.onBackPressed();
                    } catch (IllegalStateException e) {

                    }
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    this.onBackPressed();
                } catch (IllegalStateException e) {
                }
                break;
            default:
                break;
        }

        // Returns true for every item, so every selection counts as handled, including ones the
        // switch ignores.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Home-WebView-m_title");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
