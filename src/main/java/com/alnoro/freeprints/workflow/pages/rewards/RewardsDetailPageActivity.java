package com.alnoro.freeprints.workflow.pages.rewards;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.planetart.fpes.R;

import org.json.JSONObject;

/**
 * One reward's detail page. Extras: "rewardItem" (Reward) and "from" (RewardsManager.EntryPoint).
 * Opening it tells the server the reward was viewed and clears its "new" badge. The button is
 * shown, disabled or hidden as the reward's button state says. Tapping it first redeems an earned
 * reward, then does the button's function: INVITE_EARN opens the invite page, URI follows the
 * reward's link through DeepLinkManager.processAppDeepLinkJump. A link that leads back home ends
 * this page with the result LockedRewardsFragment.LAYOUT_MODE, which the caller takes as "go home".
 */
public class RewardsDetailPageActivity extends FBYActivity {

    private Reward reward;
    private RewardsManager.EntryPoint from;
    private Button actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RewardsManager.getInstance().changeStyle(this, true);

        reward = (Reward) getIntent().getSerializableExtra("rewardItem");
        from = (RewardsManager.EntryPoint) getIntent().getSerializableExtra("from");
        if (reward == null) {
            finish();
            return;
        }
        setTitle(reward.getBadge_name());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Same 180/750 badge scale as the locked list.
        int badgeWidth = 180 * width / 750;

        ImageView wallpaper = (ImageView) findViewById(R.id.reward_detail_wallpaper);
        if (!TextUtils.isEmpty(reward.getWallpaper())) {
            ResourceHelper.getInstance().displayImage(reward.getWallpaper(), new ImageSize(width, width / 2), wallpaper, -1, null);
        }
        ImageView badge = (ImageView) findViewById(R.id.reward_detail_badge);
        if (!TextUtils.isEmpty(reward.getBadge_url())) {
            ResourceHelper.getInstance().displayImage(reward.getBadge_url(), new ImageSize(badgeWidth, badgeWidth), badge, -1, null);
        } else if (reward.getState() == Reward.RewardState.AVAILABLE) {
            badge.setImageResource(R.drawable.badges_locked_large);
        }

        ((TextView) findViewById(R.id.reward_detail_name)).setText(reward.getBadge_name());
        ((TextView) findViewById(R.id.reward_detail_description)).setText(reward.getBadge_description());

        TextView dateText = (TextView) findViewById(R.id.reward_detail_date);
        if (reward.getState() == Reward.RewardState.REDEEMED && !TextUtils.isEmpty(reward.getDate_redeemed())) {
            dateText.setText(String.format(RegionConfig.getString(R.string.TXT_REWARD_REDEEMED_ON), reward.getDate_redeemed()));
        } else if (reward.getState() != Reward.RewardState.AVAILABLE && !TextUtils.isEmpty(reward.getDate_accomplished())) {
            dateText.setText(String.format(RegionConfig.getString(R.string.TXT_REWARD_EARNED_ON), reward.getDate_accomplished()));
        } else {
            dateText.setVisibility(View.GONE);
        }

        TextView promoText = (TextView) findViewById(R.id.reward_detail_promo_code);
        if (reward.getState() != Reward.RewardState.AVAILABLE && !TextUtils.isEmpty(reward.getPromo_code())) {
            promoText.setText(String.format(RegionConfig.getString(R.string.TXT_REWARD_PROMO_CODE), reward.getPromo_code()));
        } else {
            promoText.setVisibility(View.GONE);
        }

        actionButton = (Button) findViewById(R.id.reward_detail_button);
        setupActionButton();

        RewardsManager.getInstance().customerViewed(reward.getPerk_id());
        RewardsManager.getInstance().updateNewBadgeState(reward.getName());
        TrackerHelper.sendView(this, "RewardsDetailPage");
    }

    private void setupActionButton() {
        Reward.ButtonState state = reward.getButton();
        if (state == Reward.ButtonState.HIDDEN) {
            actionButton.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(reward.getButton_text())) {
            actionButton.setText(reward.getButton_text());
        } else if (reward.getState() == Reward.RewardState.EARNED) {
            actionButton.setText(RegionConfig.getString(R.string.TXT_REWARDS_GETITNOW));
        } else {
            actionButton.setText(RegionConfig.getString(R.string.TXT_LEARN_MORE));
        }
        actionButton.setEnabled(state == Reward.ButtonState.ACTIVE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });
    }

    private void onActionClicked() {
        if (reward.getState() == Reward.RewardState.EARNED) {
            // The button stays disabled while the reward is redeemed; RewardsManager answers only
            // once the redeemed list has been fetched again.
            actionButton.setEnabled(false);
            RewardsManager.getInstance().doRedeemReward(reward.getPerk_id(), new RewardsManager.RewardsCallback() {
                @Override
                public void prePost() {
                }

                @Override
                public void doProcessData(JSONObject data) {
                    runButtonFunction();
                }

                @Override
                public void retry(JSONObject data) {
                    // The reward was redeemed; only the list refresh failed.
                    runButtonFunction();
                }
            });
        } else {
            runButtonFunction();
        }
    }

    private void runButtonFunction() {
        if (isFinishing()) {
            return;
        }
        Reward.ButtonFunction function = reward.getButton_function();
        if (function == Reward.ButtonFunction.INVITE_EARN) {
            RewardsManager.getInstance().showInvitePage(this, from);
        } else if (function == Reward.ButtonFunction.URI && !TextUtils.isEmpty(reward.getButton_uri())) {
            DeepLinkManager.sharedController().processAppDeepLinkJump(this, reward.getButton_uri(), from);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
