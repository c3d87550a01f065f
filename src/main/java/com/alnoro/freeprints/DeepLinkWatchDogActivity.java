/*
 * Receives an inbound link intent and, when it carries a data string or a Bolts app-link target
 * URL, relaunches StartActivity as the root of a fresh task with the link data and extras; it then
 * finishes itself.
 */
package com.alnoro.freeprints;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.freeprints.workflow.pages.home.StartActivity;

public class DeepLinkWatchDogActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        Uri target = bolts.AppLinks.getTargetUrlFromInboundIntent(this, intent);
        // The link counts as absent only when both the raw data string is empty and Bolts finds no
        // target URL.
        boolean isTargetNull = TextUtils.isEmpty(intent.getDataString()) && target == null;
        if (!isTargetNull) {
            try {
                Intent intent2 = new Intent(NavigationHelper.getCurrentContext(), StartActivity.class);
                if (intent.getData() != null) {
                    intent2.setData(intent.getData());
                }
                Bundle bundle = new Bundle();
                // This default is written before putAll, so an incoming extra with the same key
                // overrides false.
                bundle.putBoolean("isLaunchedByNotification", false);
                if (intent.getExtras() != null) {
                    bundle.putAll(intent.getExtras());
                }
                intent2.putExtras(bundle);
                // NEW_TASK together with CLEAR_TASK discards the existing task, so StartActivity
                // becomes its root.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, including the missing-link and failed-launch cases, so this activity
        // never stays on screen.
        finish();
    }

}
