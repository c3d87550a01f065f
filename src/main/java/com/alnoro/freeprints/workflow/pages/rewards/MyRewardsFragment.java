/*
 * Shows the rewards screen: a header with the account's name, avatar and print count, and a
 * two-page ViewPager of LockedRewardsFragment and EarnedRewardsFragment kept in step with a
 * RadioGroup of tabs. onCreateView builds the header and pager, then asks RewardsManager to
 * refresh with this fragment as the RewardsCallback. Results arrive in doProcessData, which shows
 * a reward overlay once per reward name and account, deferring it to onResume while the fragment
 * is off screen. It then follows a deep-linked perk and marks earned rewards as seen, while
 * failures arrive in retry. Avatar picking is delegated to AvatarSelector, which receives
 * forwarded activity and permission results.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.FragmentEntry;
import com.alnoro.freeprints.tools.InstallIdManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.PermissionManager;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.workflow.pages.account.MyOrdersFragment;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MyRewardsFragment extends BaseFragment implements RewardsManager.RewardsCallback {
    public static final String TAG = MyOrdersFragment.class.getSimpleName();
    private Context context;
    private FragmentActivity activity;
    private LinearLayout headerLayout;
    private RadioGroup tabGroup;
    private ViewPager viewPager;
    private RewardsPagerAdapter pagerAdapter;
    private ImageView avatarIcon;
    private TextView defaultAvatarText;
    private TextView printDateText;
    private TextView userNameText;
    private ProgressBar progressBar;
    /**
     * Created in initHeader; onActivityResult and onRequestPermissionsResult forward to it.
     */
    private AvatarSelector presenter;
    /**
     * Entry point read from the "from" argument; jumpToRewardDetail acts only when it is
     * DEEP_LINK.
     */
    private RewardsManager.EntryPoint source;
    /**
     * Data from doProcessData that arrived while the fragment was hidden or not resumed; onResume
     * hands it to handleOverlayData, which clears it.
     */
    private JSONObject pendingData;
    /**
     * Perk named by a deep link, cleared once its detail page opens; onCreate sets it to null when
     * the argument is absent, which TextUtils.isEmpty treats as empty.
     */
    private String perkName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            source = (RewardsManager.EntryPoint) getArguments().getSerializable("from");
            perkName = getArguments().getString("perk_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_rewards, container, false);

        context = getContext();
        activity = getActivity();
        headerLayout = view.findViewById(R.id.header);
        tabGroup = view.findViewById(R.id.tab);
        viewPager = view.findViewById(R.id.viewpager);
        avatarIcon = view.findViewById(R.id.avitar_icon);
        defaultAvatarText = view.findViewById(R.id.default_avatar_icon_text);
        printDateText = view.findViewById(R.id.my_reward_user_print_date);
        userNameText = view.findViewById(R.id.my_reward_user_name);
        progressBar = view.findViewById(R.id.loading);
        initHeader();

        bindTabListener();
        setupPager();
        // Opening the screen clears the manager's new-rewards indicator.
        if (RewardsManager.getInstance().isShowNewIcon()) {
            RewardsManager.getInstance().updateNewIconState(false);
        }
        // The outcome comes back through prePost, retry and doProcessData on this fragment.
        RewardsManager.getInstance().refreshRewards(this);
        RewardsManager.getInstance().doRegisterModule(source);
        TrackerHelper.sendView(getActivity(), "MyRewardsFragment");
        return view;
    }

    private void initHeader() {
        // Any exception is logged and the remaining header steps are skipped; if it happens before
        // the AvatarSelector is created, presenter stays null.
        try {
            Typeface typeface = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Slabo13px-Regular.ttf");
            defaultAvatarText.setTypeface(typeface);
            presenter = new AvatarSelector(this);
            presenter.setmProgressBar(progressBar);
            presenter.setmRoundTextView(defaultAvatarText);
            presenter.setmRoundImageView(avatarIcon);
            userNameText.setText(Account.getAccountFirstName() + " " + Account.getAccountLastName());
            String text = String.format(getResources().getString(R.string.TXT_AVATAR_PRINTS_DATE), String.valueOf(Account.getFreePhotoPrintedCount()), Account.getDateCreated());
            // Each "|" in the formatted text is padded to " | ".
            printDateText.setText(text.replace("|", " | "));
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // The avatar is a square at 180/750 of the screen width, the same ratio as the badges
            // in LockedRewardsFragment: 259 px on a 1080 px screen.
            int imageWidth = 180 * width / 750;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) avatarIcon.getLayoutParams();
            lp.width = imageWidth;
            lp.height = imageWidth;
            avatarIcon.setLayoutParams(lp);

            lp = (FrameLayout.LayoutParams) defaultAvatarText.getLayoutParams();
            lp.width = imageWidth;
            lp.height = imageWidth;
            defaultAvatarText.setLayoutParams(lp);

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logDebug(TAG, "initHeader: failed" + e.getLocalizedMessage());
        }
    }

    /**
     * Pager adapter holding the rewards tabs
     */
    public static class RewardsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Tabs in page order; index 0 is the locked page and 1 the earned page, which both tab
         * listeners rely on.
         */
        private final ArrayList<FragmentEntry> tabs = new ArrayList<FragmentEntry>();
        private Activity activity;

        public RewardsPagerAdapter(FragmentManager fm, FragmentActivity activity) {
            super(fm);
            this.activity = activity;
        }

        /**
         * Appends a page description and tells the pager the page set changed; the fragment itself
         * is built later by getItem.
         */
        public void addTab(String tag, Class<? extends Fragment> c, Bundle args) {
            FragmentEntry item =
                    new FragmentEntry(c, args, tag);
            tabs.add(item);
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
                FragmentEntry item = tabs.get(position);
                return Fragment.instantiate(activity, item.fragmentClass.getName(),
                        item.args);
            } catch (Exception e) {
                Fragment f = new Fragment();
                return f;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position % tabs.size()).tag.toUpperCase();
        }
    }

    @Override
    protected void release() {
        // With the adapter cleared, onResume no longer refreshes the pager.
        pagerAdapter = null;
    }

    @Override
    public void prePost() {

    }

    @Override
    public void retry(org.json.JSONObject data) {
        try {
            if (data.has(HttpHelper.kRepNetworkUnavailable) || data.has(HttpHelper.kRepFPServerUnavailable)) {
                if (null != activity)
                    showPriceError(activity, data.optString(HttpHelper.kResponseMessage), this);
            } else if (null != activity) {
                CustomToast.makeText(activity, data.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The negative button only closes the dialog; the positive one repeats refreshRewards with the
     * given callback, so results come back to this fragment again.
     */
    private void showPriceError(Context context, String msg, RewardsManager.RewardsCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.strGetPriceErrorTitle)
                .setMessage(msg)
                .setNegativeButton(R.string.strGetPriceErrorLater, null)
                .setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RewardsManager.getInstance().refreshRewards(callback);
                    }
                }).create().show();
    }


    /**
     * Opens a cancelable overlay dialog whose URL is the reward's overlay URL, with the reward
     * attached as its custom object.
     */
    private void showOverlay(Reward reward) {
        PromoOverlayDialog dlg = new PromoOverlayDialog(getActivity(), false) {
            @Override
            protected String getUrl() {
                return reward.getOverlay_url();
            }
        };
        dlg.setCustomObject(reward);
        dlg.setCancelable(true);
        dlg.show();
    }

    // Shows the reward overlay once per reward name and account
    private void handleOverlayData(JSONObject data) {
        // Data without a "reward_overlay" object, or one that does not convert to a Reward, shows
        // nothing.
        JSONObject overlayData = data.optJSONObject("reward_overlay");
        if (null != overlayData) {
            Reward reward = Reward.convertRewards(overlayData);
            if (null != reward) {
                // Names of overlays already shown are kept in a string set keyed by
                // "reward_item_name" plus the account email, so each account keeps its own record.
                Set<String> keys = AppPreferences.instance().getStringSet("reward_item_name" + Account.getEmail(), null);
                // For example, a first overlay "A" for an account finds no set, shows, and stores
                // {A}; a later "A" is skipped, while "B" shows and the set becomes {A, B}.
                if (keys == null) {
                    keys = new HashSet<>();
                    showOverlay(reward);
                } else if (!keys.contains(reward.getName())) {
                    showOverlay(reward);
                }
                // The name is added and saved whether or not it was shown here.
                keys.add(reward.getName());
                AppPreferences.instance().putStringSet("reward_item_name" + Account.getEmail(), keys);
            }
        }
        // Cleared in every case, so onResume handles deferred data only once.
        pendingData = null;
    }

    @Override
    public void doProcessData(JSONObject data) {
        try {
            // The overlay is shown only while the fragment is visible and resumed; otherwise the
            // data waits in pendingData, and a later call replaces it.
            if (!isHidden() && isVisible() && isResumed()) {
                handleOverlayData(data);
            } else {
                pendingData = data;
            }
            // These run whether or not the overlay was deferred; an exception in any step is
            // printed and the remaining steps are skipped.
            jumpToRewardDetail();
            markEarnedAsSeen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindTabListener() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tab ids map to the page order set in setupPager: locked is 0 and earned is 1.
                // Pager and tabs update each other without looping, because selecting the current
                // page or checking a checked button fires no further callback.
                switch (checkedId) {
                    case R.id.radio_locked:
                        viewPager.setCurrentItem(0, true);
                        break;
                    case R.id.radio_earned:
                        viewPager.setCurrentItem(1, true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void setupPager() {
        try {
            pagerAdapter = new RewardsPagerAdapter(getChildFragmentManager(), activity);
            Bundle args = new Bundle();
            // Both tabs receive the same empty Bundle.
            pagerAdapter.addTab(getString(R.string.TXT_LOCKED), LockedRewardsFragment.class, args);
            pagerAdapter.addTab(getString(R.string.TXT_EARNED), EarnedRewardsFragment.class, args);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case 0:
                            ((RadioButton) MyRewardsFragment.this.tabGroup.findViewById(R.id.radio_locked)).setChecked(true);
                            break;
                        case 1:
                            ((RadioButton) MyRewardsFragment.this.tabGroup.findViewById(R.id.radio_earned)).setChecked(true);
                            break;
                        default:
                            return;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logDebug(TAG, "initContent: failed" + e.getLocalizedMessage());
        }
    }

    /**
     * Clears the new-earned flag of each earned reward that the manager still reports as new.
     */
    private void markEarnedAsSeen() {
        ArrayList<Reward> list = RewardsManager.getInstance().getAvailable();
        for (int i = 0; i < list.size(); i++) {
            Reward reward = list.get(i);
            if (reward.getState() == Reward.RewardState.EARNED && RewardsManager.getInstance().isNewEarned(reward.getName())) {
                RewardsManager.getInstance().updateNewEarnedState(reward.getName());
            }
        }
    }

    /**
     * Always stores the entry point, and stores the perk name only when it is not empty; onCreate
     * reads both back.
     */
    public static MyRewardsFragment newInstance(RewardsManager.EntryPoint from, String perkName) {

        MyRewardsFragment jobFragment = new MyRewardsFragment();

        Bundle args = new Bundle();
        args.putSerializable("from", from);
        if (!TextUtils.isEmpty(perkName))
            args.putString("perk_name", perkName);
        jobFragment.setArguments(args);

        return jobFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to AvatarSelector, so presenter must have been created in
        // initHeader.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 11 is handled here: if AvatarSelector.PERMISSIONS are now granted,
        // InstallIdManager.checkOldIdExisted runs and the photo picker starts; otherwise only an
        // error is logged.
        if (requestCode == 11) {
            if (PermissionManager.getInstance().checkSelfPermission(getContext(), AvatarSelector.PERMISSIONS)) {
                InstallIdManager.checkOldIdExisted();
                presenter.startPickerPhoto();
            } else {
                Logger2.logError(this.getClass().getSimpleName(), "permission denied");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Pager refresh and deferred overlay handling both run before super.onResume.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        if (pendingData != null) {
            handleOverlayData(pendingData);
        }
        super.onResume();
    }

    public void jumpToRewardDetail() {
        // Opens the detail page for a deep-linked perk. perkName is cleared only after the page
        // starts, so later refreshes do not open it again, while a perk not yet found is tried
        // again on the next doProcessData.
        if (!TextUtils.isEmpty(perkName) && source == RewardsManager.EntryPoint.DEEP_LINK) {
            Reward reward = RewardsManager.getInstance().findReward(perkName);
            if (null == reward) return;

            Intent intent = new Intent(getActivity(), RewardsDetailPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("rewardItem", reward);
            bundle.putSerializable("from", source);
            intent.putExtras(bundle);
            // Uses the same request code as LockedRewardsFragment and starts on the activity, so
            // the result goes to the activity.
            getActivity().startActivityForResult(intent, LockedRewardsFragment.REQUEST_CODE_DETAIL);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            perkName = "";
        }
    }
}
