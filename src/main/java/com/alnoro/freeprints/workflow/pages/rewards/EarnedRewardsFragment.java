/*
 * Shows the user's redeemed rewards as a three-column grid of badge images and names, padded with
 * blank cells to at least four rows. The list comes from RewardsManager.getRedeemed and the
 * adapter holds the same list object. A local refresh broadcast refills that list in place and
 * notifies the adapter. Cell sizes are scaled from the screen width in onCreateView and applied to
 * each cell when it is bound. Tapping a filled cell opens that reward's detail screen from the
 * hosting activity.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ItemClickSupport;
import com.planetart.fpes.R;

import java.util.ArrayList;

public class EarnedRewardsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private RewardsAdapter adapter;
    private ArrayList<Reward> rewards;
    private static final String TAG = "c";
    /**
     * rowCount times spanCount, 4 × 3 = 12, is the smallest number of cells the grid shows.
     */
    private int rowCount = 4;
    private static int spanCount = 3;
    /**
     * Cell measurements in pixels, set in onCreateView; while itemSize is 0 the binder keeps the
     * layout's own sizes.
     */
    private int itemSize;
    private int itemTopMargin;
    private int horizontalMargin;
    private int textTopMargin;
    private int textBottomMargin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_earned_my_rewards, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.earned_reward_grid);

        if (getActivity() != null) {
            // Listens for the RewardsManager refresh broadcast; release() unregisters it.
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(refreshReceiver, new IntentFilter(RewardsManager.TAG + "_do_refresh"));
        }

        rewards = RewardsManager.getInstance().getRedeemed();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Placeholder cells past the end of the list are ignored.
                if (position >= 0 && position < rewards.size()) {
                    Reward mReward = rewards.get(position);

                    if (mReward != null) {
                        RewardsManager.EntryPoint from;
                        Intent mIntent = new Intent(getActivity(), RewardsDetailPageActivity.class);
                        // The entry point is read from the activity's intent, then from the parent
                        // fragment's arguments. DRAWER is used only when a parent exists but holds
                        // none. The result is passed on to the detail screen.
                        from = (RewardsManager.EntryPoint) getActivity().getIntent().getSerializableExtra("from");
                        if (from == null && getParentFragment() != null) {
                            from = (RewardsManager.EntryPoint) getParentFragment().getArguments().getSerializable("from");
                            if (from == null) {
                                from = RewardsManager.EntryPoint.DRAWER;
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("rewardItem", mReward);
                        bundle.putSerializable("from", from);
                        mIntent.putExtras(bundle);
                        // Started from the activity, so the result for
                        // LockedRewardsFragment.REQUEST_CODE_DETAIL returns to the activity's
                        // onActivityResult.
                        getActivity().startActivityForResult(mIntent, LockedRewardsFragment.REQUEST_CODE_DETAIL);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }
            }
        });

        adapter = new RewardsAdapter(rewards);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        int color = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clr_white_smoke);
        // The color value goes in as the decoration's third argument, and the decoration draws
        // lines only when that argument is -1. Spacing under each cell is reserved either way.
        recyclerView.addItemDecoration(new RewardDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL, color) );
        recyclerView.setAdapter(adapter);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Sizes scale from the screen width against a 488-unit design width. On a 1080-pixel
        // screen: itemSize = 1080*124/488 = 274, itemTopMargin = 274*17/488 = 9, horizontalMargin
        // = 1080*15/488 = 33, textTopMargin = 274*12/124 = 26, textBottomMargin = 274*8/124 = 17.
        // Integer division truncates each result.
        itemSize = width*124 / 488;
        itemTopMargin = itemSize*17 / 488;
        horizontalMargin = width*15 / 488;

        textTopMargin = itemSize * 12 / 124;
        textBottomMargin = itemSize * 8 / 124;
        // The same margin pads the grid's left and right edges, on top of each cell's own side
        // margins.
        recyclerView.setPadding(horizontalMargin, 0, horizontalMargin, 0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                if (rewards != null) {
                    // Refilled in place because the adapter holds this same list object.
                    rewards.clear();
                    rewards.addAll(RewardsManager.getInstance().getRedeemed());
                } else {
                    rewards = RewardsManager.getInstance().getRedeemed();
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void release() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }


    /**
     * Binds rewards into the grid; an empty or null list still yields the 12 placeholder cells.
     */
    private class RewardsAdapter extends RecyclerView.Adapter<RewardViewHolder> {

        private ArrayList<Reward> items = new ArrayList<>();

        RewardsAdapter(ArrayList<Reward> list) {
            if (list != null) {
                items = list;
            }
        }

        @Override
        public int getItemCount() {
            // Returns the larger of the list size and 12. For example, 5 rewards give 12 cells
            // with 7 blank, and 15 rewards give 15 cells.
            if (items != null && items.size() >= rowCount*spanCount) {
                return items.size();
            } else {
                return rowCount*spanCount;
            }
        }

        @Override
        public void onBindViewHolder(RewardViewHolder holder, int position) {
            // Sizes and margins are reapplied on each bind because they are only known after
            // onCreateView measures the screen.
            if (itemSize != 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.image.getLayoutParams();
                params.height = itemSize;
                params.width = itemSize;
                params.topMargin = itemTopMargin;
                params.leftMargin = horizontalMargin;
                params.rightMargin = horizontalMargin;
                holder.image.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)holder.title.getLayoutParams();
                params2.topMargin = textTopMargin;
                params2.bottomMargin = textBottomMargin;

                holder.title.setLayoutParams(params2);
            }
            // Recycled holders are cleared first so a placeholder cell never keeps an earlier
            // badge.
            holder.title.setText("");
            holder.image.setImageDrawable(null);
            if (position < items.size()) {
                Reward reward = items.get(position);
                holder.title.setText(reward.getBadge_name());
                String badgeUrl = reward.getBadge_url();
                // A reward without a badge URL keeps the empty image and shows only its name.
                if (!TextUtils.isEmpty(badgeUrl)) {
                    // load badge url
                    ResourceHelper.getInstance().displayImage(badgeUrl, new ImageSize(itemSize, itemSize), holder.image, -1, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        }
                    });
                }
            }
        }

        @Override
        public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_earned_rewards_grid, parent, false);
            return new RewardViewHolder(itemView);
        }
    }

    private class RewardViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView image;
        TextView title;

        RewardViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.earned_reward_img);
            title = (TextView) itemView.findViewById(R.id.earned_reward_txt);
            container = (RelativeLayout) itemView.findViewById(R.id.earned_container);
        }
    }

}
