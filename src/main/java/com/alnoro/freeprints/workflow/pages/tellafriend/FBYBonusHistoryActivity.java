/*
 * Shows the signed-in account's referral bonus history as a list. onCreate sets up the layout, the
 * up button and the list view, then calls loadHistory. loadHistory shows a progress dialog and
 * requests bonusHistory for Account.getEmail(). On success, historyList is split by raw.expired
 * into active and expired arrays for BonusHistoryAdapter. On failure, the server message is shown
 * as a toast. Either response first closes the dialog through dismissProgress, and configuration
 * changes put the screen back to portrait.
 */
package com.alnoro.freeprints.workflow.pages.tellafriend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBYBonusHistoryActivity extends FBYActivity {

    /**
     * Set to this in onCreate before loadHistory, which uses it for the progress dialog and the
     * adapter.
     */
    private Context context;
    private BonusHistoryAdapter adapter;

    private ListView listView;

    /**
     * Created by loadHistory and set back to null by dismissProgress once the response arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Rows are laid out as: positions 0 to activeCount-1 are active items, position activeCount is
     * the "expired" section header, and any later positions are expired items.
     */
    class BonusHistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private JSONArray activeItems = null;
        private JSONArray expiredItems = null;

        public BonusHistoryAdapter(Context context, JSONArray activeItems, JSONArray expiredItems) {
            this.inflater = LayoutInflater.from(context);
            this.activeItems = activeItems;
            this.expiredItems = expiredItems;
        }

        private int activeCount() {
            return (this.activeItems == null) ? 0 : activeItems.length();
        }

        private int expiredCount() {
            return (this.expiredItems == null) ? 0 : expiredItems.length();
        }

        @Override
        public int getCount() {
            int count = activeCount() + expiredCount();
            // One row is added for the section header only when there is at least one item, so an
            // empty history shows no rows at all. With 2 active and 3 expired items there are 6
            // rows and the header is at position 2. With 2 active and 0 expired items the header
            // still appears, at position 2 of 3.
            return count != 0 ? count + 1 : count;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the JSON entry; getView reads the arrays directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header and expired rows change their height and colour, so every row is inflated fresh.
            convertView = this.inflater.inflate(R.layout.account_order_history_cell, parent, false);
            try {
                JSONObject object;
                if (activeCount() > position) {
                    object = activeItems.getJSONObject(position);
                } else if (position == activeCount()) {
                    ((TextView) convertView.findViewById(R.id.order_history_time)).setText("");
                    ((TextView) convertView.findViewById(R.id.order_history_orderid)).setText(R.string.TXT_EXPIRED_TABLE_SECTION);
                    convertView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    android.view.ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                    // The header is drawn 10dp shorter than the cell. This assumes the inflated
                    // cell has a fixed pixel height, because subtracting from the WRAP_CONTENT or
                    // MATCH_PARENT sentinel values would give a meaningless height.
                    layoutParams.height -= AndroidUtils.dipToPixels(10);
                    convertView.setLayoutParams(layoutParams);
                    return convertView;
                } else {
                    android.view.ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                    if (!RegionConfig.isUS()) {
                        // Outside the US, expired rows are made 22dp taller than the cell layout.
                        layoutParams.height += AndroidUtils.dipToPixels(22);
                    }
                    convertView.setLayoutParams(layoutParams);
                    // Subtracts the active items and the one header row. With 2 active items,
                    // position 3 maps to expired index 0.
                    object = expiredItems.getJSONObject(position - activeCount() - 1);
                }
                // The "raw" object holds type, target and number, which are used to build the
                // localized description when not in the US.
                JSONObject rawObject = (JSONObject) object.get("raw");

                String descStr = "";
                // Types and share targets are matched case-insensitively. An unknown type, or a
                // SHARE with an unknown target, leaves descStr empty. A missing key throws
                // JSONException instead.
                if (rawObject.getString("type").equalsIgnoreCase("INVITE")) {
                    descStr = String.format(RegionConfig.getString(R.string.TXT_INVITE), rawObject.getString("number"));
                } else if (rawObject.getString("type").equalsIgnoreCase("SHARE")) {
                    if (rawObject.getString("target").equalsIgnoreCase("FACEBOOK")) {
                        descStr = String.format(RegionConfig.getString(R.string.TXT_SHARE_FACEBOOK), rawObject.getString("number"));
                    } else if (rawObject.getString("target").equalsIgnoreCase("TWITTER")) {
                        descStr = String.format(RegionConfig.getString(R.string.TXT_SHARE_TWITTER), rawObject.getString("number"));
                    } else if (rawObject.getString("target").equalsIgnoreCase("GOOGLE+")) {
                        descStr = String.format(RegionConfig.getString(R.string.TXT_SHARE_GOOGLEPLUS), rawObject.getString("number"));
                    }
                } else if (rawObject.getString("type").equalsIgnoreCase("REGISTRY")) {
                    descStr = String.format(RegionConfig.getString(R.string.TXT_REG), rawObject.getString("number"));
                } else if (rawObject.getString("type").equalsIgnoreCase("USED")) {
                    descStr = String.format(RegionConfig.getString(R.string.TXT_USED), rawObject.getString("number"));
                }

                ((TextView) convertView.findViewById(R.id.order_history_time)).setText("(" + object.get("date") + ")");
                ((TextView) convertView.findViewById(R.id.order_history_orderid)).setText(RegionConfig.isUS() ? object.optString("description") : descStr);
            } catch (JSONException e) {
                // If the entry is malformed, the row is still returned with whatever text was set
                // before the exception, or the cell's default text.
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Called once from onCreate. Each successful response replaces the list's adapter with a new
     * one.
     */
    private void loadHistory() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
        progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        FreePrintsAPI fpAPI = FreePrintsAPI.getsInstance();
        fpAPI.bonusHistory(Account.getEmail(), new FreePrintsAPI.APICallBack() {

            @Override
            public void onFailed(JSONObject errorJson) {
                // The dialog is closed before the toast is shown. The toast text is empty when the
                // error has no response message.
                FBYBonusHistoryActivity.this.dismissProgress();
                CustomToast.makeText(FBYBonusHistoryActivity.this, errorJson.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject jsonObj) {
                FBYBonusHistoryActivity.this.dismissProgress();

                // If historyList is absent, no adapter is set and the list stays empty.
                JSONArray historyArray = jsonObj.optJSONArray("historyList");
                if (historyArray != null) {
                    JSONArray activeItems = new JSONArray();
                    JSONArray expiredItems = new JSONArray();
                    for (int i = 0; i < historyArray.length(); i++) {
                        try {
                            JSONObject object = historyArray.getJSONObject(i);
                            JSONObject rawObject = object.getJSONObject("raw");
                            // An entry without a raw.expired flag counts as active. An entry
                            // without a raw object throws here and is left out of both arrays.
                            boolean flag = AndroidUtils.optBoolean(rawObject, "expired", false);
                            if (flag) {
                                expiredItems.put(object);
                            } else {
                                activeItems.put(object);
                            }
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    adapter = new BonusHistoryAdapter(context, activeItems, expiredItems);
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it closes the dialog and releases it.
     */
    private void dismissProgress() {
        if (isFinishing()) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Puts the screen back to portrait after every configuration change. Any exception is
            // reported, not thrown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before loadHistory runs, because the dialog and the adapter are built with
        // this context.
        context = this;

        setContentView(R.layout.fbybonushistory_activity);
        NavigationHelper.CommonSetActionbarIcon(this);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.TXT_HISTORY);

        // Looked up before loadHistory, because the success callback sets the adapter on it.
        listView = (ListView) findViewById(R.id.account_bonus_history_ListView);

        loadHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu selections are consumed here. Only the home
        // button closes the screen.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to Taplytics each time the screen comes to the front.
        TrackerHelper.sendTaplyticsView(this, "TellFriend-BonusHistory");
    }
}
