/*
 * Hosts the invite-and-earn screen with one of two fragments, chosen by
 * Account.isVariationBaseline("invite_ui"). The baseline variation gets InviteAndEarnFragment; any
 * other gets InviteAndEarnFragment2. Both are created with the "from" entry point taken from the
 * intent. Activity results and saved state are forwarded to whichever fragment was created. Each
 * forward repeats the variation check, so the check must give the same answer as it did in
 * onCreate, or nothing is forwarded.
 */
package com.alnoro.freeprints.workflow.pages.tellafriend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.planetart.fpes.R;

public class FBYInviteAndEarnActivity extends FBYActivity {

    /**
     * At most one of these two fragments is non-null, depending on the invite_ui variation.
     */
    InviteAndEarnFragment2 inviteFragment;
    InviteAndEarnFragment inviteUiFragment;
    RewardsManager.EntryPoint rewardSource;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the chosen fragment only after the activity's own handling.
        if(Account.isVariationBaseline("invite_ui")){
            if (inviteUiFragment != null) {
                inviteUiFragment.onActivityResult(requestCode, resultCode, data);
            }
        }else{
            if (inviteFragment != null) {
                inviteFragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Puts the screen back to portrait after every configuration change, and reports any
            // exception instead of throwing it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fbyinviteandearn_activity);
        // The action bar is used without a null check, so this screen's theme must provide one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.TXT_TITLE_INVITE_AND_EARN));

        Intent i = getIntent();
        // The "from" extra may be absent, in which case null is passed to the fragment factory.
        rewardSource = (RewardsManager.EntryPoint) i.getSerializableExtra("from");

        if(Account.isVariationBaseline("invite_ui")) {
        inviteUiFragment = InviteAndEarnFragment.newInstacne(rewardSource);
            // replace() swaps out any fragment already in R.id.frag. When the activity is
            // recreated, a restored fragment is replaced by a new one rather than reused.
            getSupportFragmentManager().beginTransaction().replace(R.id.frag, inviteUiFragment).commit();
        }else{
        inviteFragment = InviteAndEarnFragment2.newInstacne(rewardSource);
        getSupportFragmentManager().beginTransaction().replace(R.id.frag, inviteFragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs the new intent; the current fragment is kept and nothing is passed to it.
        Logger2.logInfo("Twitter", "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved-state bundle is passed to the fragment chosen by the same variation check as
        // in onCreate.
        if(Account.isVariationBaseline("invite_ui")) {
            if (inviteUiFragment != null) {
                inviteUiFragment.onSaveInstanceState(outState);
            }
        }else{
        if(inviteFragment != null)
            inviteFragment.onSaveInstanceState(outState);
        }

    }
}
