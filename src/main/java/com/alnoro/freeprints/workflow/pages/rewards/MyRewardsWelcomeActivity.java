package com.alnoro.freeprints.workflow.pages.rewards;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.planetart.fpes.R;

/**
 * First-visit welcome to rewards: the welcome picture from the remote config
 * (RemoteConfig.getRewardsWelcomeUrl) and a button to go on. Going on marks the welcome as seen for
 * this account (RewardsManager.updateRewardsWelcomeState). From the home drawer the rewards page is
 * already underneath, so the welcome just closes; from any other entry point it opens
 * MyRewardsActivity with the same "from" and "perk_name" extras, passing on the result its caller
 * waits for.
 */
public class MyRewardsWelcomeActivity extends FBYActivity {

    private RewardsManager.EntryPoint from;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rewards_welcome);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.TXT_REWARDS);

        from = (RewardsManager.EntryPoint) getIntent().getSerializableExtra("from");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ImageView welcomeImage = (ImageView) findViewById(R.id.rewards_welcome_image);
        ResourceHelper.getInstance().displayImage(RemoteConfig.getRewardsWelcomeUrl(),
                new ImageSize(metrics.widthPixels, metrics.heightPixels), welcomeImage, -1, null);

        findViewById(R.id.rewards_welcome_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goOn();
            }
        });
        TrackerHelper.sendView(this, "MyRewardsWelcome");
    }

    private void goOn() {
        RewardsManager.getInstance().updateRewardsWelcomeState();
        if (from != RewardsManager.EntryPoint.DRAWER) {
            Intent intent = new Intent(this, MyRewardsActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("from", from);
            intent.putExtra("perk_name", getIntent().getStringExtra("perk_name"));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
