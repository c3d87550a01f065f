/*
 * Lists the rewards returned by RewardsManager.getAvailable() in a vertical RecyclerView and pads
 * the end with locked placeholder rows so the list looks full. onCreateView loads the list and
 * attaches the adapter, click handling and a global layout listener. It also registers a local
 * broadcast receiver that reloads the list on a refresh intent, and computes view sizes from the
 * screen width against a 750-pixel-wide layout. The layout listener measures how many rows fit and
 * stores the count in visibleRowCount, which getItemCount reads to decide how many placeholders to
 * add. Tapping a real reward opens RewardsDetailPageActivity, and release undoes the listener and
 * receiver registrations.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ItemClickSupport;
import com.planetart.fpes.R;

import java.util.ArrayList;

public class LockedRewardsFragment extends BaseFragment {
    /**
     * Request code for the detail page; the result goes to the host activity, because
     * openRewardDetail starts the page through getActivity().
     */
    public static int REQUEST_CODE_DETAIL = 200;
    public static int REQUEST_CODE_REDEEM = 201;
    public static int LAYOUT_MODE = 1;
    private static final String TAG = "d";
    private RecyclerView rewardsList;
    private RewardsAdapter adapter;
    private ArrayList<Reward> rewards;
    /**
     * Number of locked rows appended after the real rewards; getItemCount recomputes it on every
     * call.
     */
    private int placeholderCount = 0;
    /**
     * Stays 0 until onCreateView computes it, and onBindViewHolder skips all resizing while it is
     * 0.
     */
    private int badgeWidth = 0;
    private int newBadgeSize;
    private int textLeftMargin;
    private int badgeHeight;
    private int buttonPaddingHorizontal;
    private int buttonPaddingVertical;
    private int buttonTopMargin;
    private int textMarginLeft;
    private int lockIconSize;
    private int lockTopMargin;
    private int lockImageMargin;
    /**
     * Rows that fit in the list's height, set by the layout listener; 0 means not measured yet,
     * and getItemCount then shows a fixed 5 rows.
     */
    private int visibleRowCount;
    /**
     * Reloads the rewards when a local broadcast with action RewardsManager.TAG + "_do_refresh"
     * arrives. Nothing happens if no adapter exists, which is the case when getAvailable()
     * returned null at creation.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == adapter) {
                return;
            }

            if (null != rewards) {
                rewards.clear();
                rewards.addAll(RewardsManager.getInstance().getAvailable());
            } else {
                rewards = RewardsManager.getInstance().getAvailable();
            }
            // Rebinds every row and reruns getItemCount, so the placeholder count follows the new
            // reward count.
            adapter.notifyDataSetChanged();
        }
    };
    // Estimates how many rows fit on screen so the list can be padded with locked placeholders
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Without a list view the row count falls back to 5.
            if (rewardsList == null) {
                visibleRowCount = 5;
                return;
            }
            int listHeight = rewardsList.getHeight();
            // Before any row is laid out there is no height to measure, so 5 rows are assumed and
            // stored without a rebind.
            if (rewardsList.getChildAt(0) == null) {
                placeholderCount = 5;
                visibleRowCount = 5;
                return;
            }
            float itemheight = rewardsList.getChildAt(0).getHeight();
            // The count rounds up once the fraction reaches 0.4: a 1000 px list with 220 px rows
            // gives 4.55 + 0.6 = 5.15, so 5 rows, while 250 px rows give 4.0 + 0.6, truncated to
            // 4.
            int rowCount = (int) (listHeight / itemheight + 0.6);
            // Rebinding only on a change matters because notifyDataSetChanged causes another
            // layout pass and so another call here; an unchanged count ends the cycle.
            if (rowCount != visibleRowCount) {
                visibleRowCount = rowCount;
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_locked_my_rewards, container, false);

        rewardsList = view.findViewById(R.id.locked_reward_list);

        // Registered here and unregistered in release, so the two calls must stay paired.
        if (getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(RewardsManager.TAG + "_do_refresh"));

        // If the manager has no list, no adapter, click handler or layout listener is attached and
        // the list stays empty.
        rewards = RewardsManager.getInstance().getAvailable();
        if (rewards != null) {
            adapter = new RewardsAdapter();
            rewardsList.setLayoutManager(new LinearLayoutManager(getActivity()));
            rewardsList.setAdapter(adapter);
            rewardsList.addItemDecoration(new RewardDividerDecoration(getActivity(), 1, -1));
            ItemClickSupport.addTo(rewardsList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // Placeholder rows sit at positions at or past rewards.size() and are ignored.
                    if (position >= 0 && position < rewards.size()) {
                        Reward item = rewards.get(position);
                        openRewardDetail(item);
                    }
                }
            });
            rewardsList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Sizes are scaled from a 750-pixel design width, multiplying before dividing to limit
        // integer truncation: on a 1080 px screen badgeWidth = 180*1080/750 = 259 and badgeHeight
        // = 331.
        badgeWidth = 180 * width / 750;
        badgeHeight = 230 * width / 750;
        textLeftMargin = width * 40 / 750;
        lockIconSize = width * 73 / 750;
        // Vertical offsets scale from the 230-unit badge height rather than the width: with
        // badgeHeight 331, lockTopMargin = 3310/230 = 14.
        lockTopMargin = badgeHeight * 10 / 230;

        textMarginLeft = width * 30 / 750;
        lockImageMargin = width * 42 / 750;
        newBadgeSize = width * 144 / 750;
        buttonPaddingHorizontal = width * 46 / 750;
        buttonTopMargin = badgeHeight * 24 / 230;
        buttonPaddingVertical = badgeHeight * 8 / 230;
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void release() {
        // Requires onCreateView to have run, since rewardsList is used without a null check.
        rewardsList.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        if (getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Binds real rewards at positions below rewards.size() and locked placeholder rows for the
     * rest; the item count depends on visibleRowCount from the layout listener.
     */
    private class RewardsAdapter extends RecyclerView.Adapter<RewardViewHolder> {
        @Override
        public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RewardViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_locked_rewards_list, parent, false));
        }

        @Override
        public void onBindViewHolder(LockedRewardsFragment.RewardViewHolder holder, int position) {
            // The screen-scaled sizes are pushed onto the row on every bind, so recycled rows all
            // match the dimensions from onCreateView.
            if (badgeWidth != 0) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.badgeImage.getLayoutParams();
                lp.height = badgeHeight;
                lp.width = badgeWidth;
                lp.leftMargin = textLeftMargin;
                holder.badgeImage.setLayoutParams(lp);
                lp = (RelativeLayout.LayoutParams) holder.lockIcon.getLayoutParams();
                lp.height = lockIconSize;
                lp.width = lockIconSize;
                lp.rightMargin = 0;
                lp.topMargin = lockTopMargin;
                holder.lockIcon.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                lp.leftMargin = textMarginLeft;
                holder.titleText.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) holder.actionButton.getLayoutParams();
                lp.leftMargin = textMarginLeft;
                lp.topMargin = buttonTopMargin;
                holder.actionButton.setLayoutParams(lp);
                holder.actionButton.setPadding(buttonPaddingHorizontal, buttonPaddingVertical, buttonPaddingHorizontal, buttonPaddingVertical);

                lp = (RelativeLayout.LayoutParams) holder.newBadge.getLayoutParams();
                lp.width = newBadgeSize;
                lp.height = newBadgeSize;
                holder.newBadge.setLayoutParams(lp);

            }

            if (position < rewards.size()) {
                Reward reward = rewards.get(position);
                // A null entry gets no button or icons, and its title and image are left as they
                // were.
                if (null == reward) {
                    holder.lockIcon.setVisibility(View.INVISIBLE);
                    holder.newBadge.setVisibility(View.GONE);
                    holder.actionButton.setVisibility(View.GONE);
                    return;
                }
                holder.titleText.setText(reward.getBadge_name());
                // The badge is decoded at a square of badgeWidth on each side; with an empty URL
                // the image view keeps whatever it showed before.
                if (!TextUtils.isEmpty(reward.getBadge_url())) {
                    ResourceHelper.getInstance().displayImage(reward.getBadge_url(), new ImageSize(badgeWidth, badgeWidth), holder.badgeImage, -1, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedBitmap) {

                        }
                    });
                }

                // Earned rewards show the "get it now" button; the activate badge is set but kept
                // invisible, so it still takes up its space.
                if (reward.getState() == Reward.RewardState.EARNED) {
                    holder.lockIcon.setVisibility(View.INVISIBLE);
                    holder.newBadge.setImageResource(R.drawable.rewards_activate_badge);
                    holder.newBadge.setVisibility(View.INVISIBLE);
                    holder.actionButton.setVisibility(View.VISIBLE);
                    // The reward itself is stored as the button's tag.
                    holder.actionButton.setTag(rewards.get(position));
                    holder.actionButton.setText(RegionConfig.getString(R.string.TXT_REWARDS_GETITNOW));
                } else if (reward.getState() == Reward.RewardState.AVAILABLE) {
                    // Only new available rewards show the new badge, raised above its siblings
                    // with bringToFront; the lock icon is hidden in both cases.
                    if (reward.is_new()) {
                        holder.lockIcon.setImageResource(R.drawable.reward_badges_new);
                        holder.newBadge.setImageResource(R.drawable.rewards_new_badge);
                        holder.newBadge.setVisibility(View.VISIBLE);
                        holder.newBadge.bringToFront();
                        holder.lockIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.lockIcon.setVisibility(View.INVISIBLE);
                        holder.newBadge.setVisibility(View.GONE);
                    }
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setTag(rewards.get(position));
                    holder.actionButton.setText(RegionConfig.getString(R.string.TXT_LEARN_MORE));
                }
            } else {
                // Placeholder rows get the locked artwork and text, with no icons or button.
                holder.lockIcon.setVisibility(View.INVISIBLE);
                holder.newBadge.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.GONE);
                holder.badgeImage.setImageResource(R.drawable.badges_locked_large);
                holder.titleText.setText(RegionConfig.getString(R.string.TXT_LOCKED));
            }
        }

        @Override
        public int getItemCount() {
            // Before the first measurement this returns 5 whatever the reward count, so with more
            // than 5 rewards the rest stay hidden until the list is measured.
            if (visibleRowCount == 0) {
                return 5;
            }
            // A list longer than the screen gets one trailing placeholder; otherwise placeholders
            // fill the screen plus two. For example, 6 visible rows and 3 rewards give 6 - 3 + 2 =
            // 5 placeholders and 8 items, while 6 rows with 6 rewards give 2.
            if (visibleRowCount < rewards.size()) {
                placeholderCount = 1;
            } else {
                placeholderCount = visibleRowCount - rewards.size() + 2;
            }
            return placeholderCount + rewards.size();
        }
    }

    /**
     * Holds a row's views, looked up once per inflated row.
     */
    private class RewardViewHolder extends RecyclerView.ViewHolder {
        ImageView badgeImage;
        TextView titleText;
        ImageView lockIcon;
        ImageView newBadge;
        RelativeLayout lockContainer;
        TextView actionButton;

        RewardViewHolder(View itemView) {
            super(itemView);
            badgeImage = itemView.findViewById(R.id.locked_reward_img);
            titleText = itemView.findViewById(R.id.locked_reward_txt);
            lockIcon = itemView.findViewById(R.id.up_lock_img);
            newBadge = itemView.findViewById(R.id.reward_new);
            lockContainer = itemView.findViewById(R.id.lock_img_container);
            actionButton = itemView.findViewById(R.id.locked_reward_btn);
        }
    }

    /**
     * Starts the detail page for a reward, passing it and the entry point under "rewardItem" and
     * "from".
     */
    private void openRewardDetail(Reward reward) {
        if (null == reward) return;

        Intent intent = new Intent(getActivity(), RewardsDetailPageActivity.class);
        // The entry point comes from the host activity's "from" extra, then the parent fragment's
        // "from" argument, then DRAWER. The DRAWER default applies only when a parent fragment
        // exists, so without one a missing extra stays null.
        RewardsManager.EntryPoint from = (RewardsManager.EntryPoint) getActivity().getIntent().getSerializableExtra("from");
        if (from == null && getParentFragment() != null) {
            from = (RewardsManager.EntryPoint) getParentFragment().getArguments().getSerializable("from");
            if (from == null) {
                from = RewardsManager.EntryPoint.DRAWER;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("rewardItem", reward);
        bundle.putSerializable("from", from);
        intent.putExtras(bundle);
        // Started on the activity, so the result reaches the activity's onActivityResult rather
        // than this fragment's.
        getActivity().startActivityForResult(intent, REQUEST_CODE_DETAIL);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }
}
