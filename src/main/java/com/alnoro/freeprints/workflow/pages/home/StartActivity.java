/*
 * Runs the app's home screen: a content area that swaps fragments (home, orders, rewards, invite,
 * settings, help, web pages) beside a navigation drawer whose rows follow login state, region and
 * remote partner entries. onCreate routes deep links from the launch intent, Branch and deferred
 * Facebook app links, binds the drawer views and posts showHomeRunnable. That runnable shows the
 * welcome flow or builds the toolbar, drawer and home fragment, then resumes a saved cart. Cart
 * entry waits on a server order check whose reply checkOrderThenProceed stores and
 * processDuplicateOrder consumes. Account, holiday card, badge and experiment updates arrive as
 * local broadcasts registered in onCreate.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.d.a.c_2;
import com.facebook.applinks.AppLinkData;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.planetart.fpes.R;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.LocalImageManager;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.NotificationController;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.AppVersion;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.flavor.BuildFlavor;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.NetworkHelper;
import com.alnoro.freeprints.helper.PushNotificationHelper;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.DevModeSwitcher;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.InstallIdManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI.APICallBack;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.utilities.networking.PromoOverlayLog;
import com.alnoro.freeprints.workflow.pages.account.AccountSettingsFragment;
import com.alnoro.freeprints.workflow.pages.account.MyOrdersFragment;
import com.alnoro.freeprints.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.rewards.LockedRewardsFragment;
import com.alnoro.freeprints.workflow.pages.rewards.MyRewardsFragment;
import com.alnoro.freeprints.workflow.pages.rewards.MyRewardsWelcomeActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.alnoro.freeprints.workflow.pages.tellafriend.InviteAndEarnFragment;
import com.alnoro.freeprints.workflow.pages.tellafriend.InviteAndEarnFragment2;
import com.alnoro.freeprints.workflow.pages.upsell.FullScreenImageActivity;
import com.alnoro.freeprints.workflow.pages.upsell.LoadingActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.utils.Util;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends FBYActivity {
    /**
     * Static, so it is shared by every instance of the activity. onCreate seeds it from
     * isFirstLaunch(), showHomeRunnable sets it when it opens the welcome screen, and
     * onActivityResult clears it on request 101. jumpToAccountSettings and
     * jumpToFeedbackFragmentFromDeeplink keep retrying every 500 ms while it is true.
     */
    public static boolean isWelcomeShowing = false;
    /**
     * Reset to false at the start of each onCreate and set to true once the Branch session
     * callback has run, whether or not it reported an error. requestPO reads it to decide between
     * posting device registration at once or after a 4000 ms delay.
     */
    public static boolean isBranchInitDone = false;
    /**
     * Counts account-info failures since the last success. accountInfoReceiver retries only while
     * it is below 2, so a run of failures triggers at most two automatic refreshes. Opening the
     * drawer while logged in, or any successful refresh, resets it to 0.
     */
    public static int accountInfoRetryCount = 0;
    /**
     * Holds the instance that most recently started processDeeplink. In onResume, an instance that
     * is still processing a deep link finishes itself when this points at a different instance.
     * The Branch and deferred app-link callbacks set it back to null when they take over the link.
     */
    private static Object pendingDeeplinkOwner;
    /**
     * Bound to the thread that constructs the activity, which is the main thread, so everything
     * posted here runs on the UI thread: the home runnable, device registration and the 500 ms
     * deep-link retries.
     */
    private final Handler uiHandler = new Handler();

    private TextView photoBookLinkText;
    private ViewGroup photoBookLinkContainer;

    /**
     * Assigned only null in the shown code (refreshHomeScreen). While it is non-null, the
     * deep-link jump methods keep waiting, and the Branch callback shows the promo overlay but
     * does not post device registration.
     */
    private Fragment modalFragment;
    private HomeFragment homeFragment;
    private HomeBTestFragment homeFragmentBTest;
    private HomeCTestFragment homeFragmentCTest;
    private ContactUsFragment feedbackFragment;
    private PrivacyTermsFragment faqsFragment;
    private SettingsListFragment settingsFragment;
    private MyOrdersFragment myOrdersFragment;
    private MyRewardsFragment rewardsFragment;
    private InviteAndEarnFragment2 inviteEarnFragment;
    private InviteAndEarnFragment inviteEarnVariantFragment;
    private AccountSettingsFragment accountFragment;
    private WebPageFragment imprintFragment;
    /**
     * The fragment most recently passed to showFragment, or the home fragment after
     * setupActionBarAndDrawer. isAtHomePage tests it, and showFragment uses it to choose between
     * replacing the content and adding on top of an A/B home variant.
     */
    private Fragment currentFragment;
    protected ImageView brandingImage;
    protected Button beginButton;
    private ScrollView drawerScrollView;
    private NavigationView navigationView;

    private MenuItem loginMenuItem;
    private TextView subtitleText;
    private TextView serverKindText;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Drawer rows that can be looked up by tag. bindViews fills it with the fixed rows, and
     * populatePartnerDrawerItems finds rows whose tag equals a remote item id and appends newly
     * inflated partner rows. updateDrawerForLogin shows or hides every row whose tag starts with
     * "partner_app".
     */
    private ArrayList<View> drawerViews = new ArrayList();
    private ProgressDialog progressDialog;

    /**
     * refreshAccountInfo calls the account API only while this is null; accountHandler sets it
     * back to null after applying an update.
     */
    private Thread accountUpdateThread = null;
    private final int accountUpdateMessageId = 1001;
    /**
     * Created at most once per activity instance; showCartReminderDialog never builds a second one
     * while this reference is set.
     */
    private SavedOrderDialogFragment cartReminderDialog = null;
    /**
     * Set by processDeeplink and cleared by the deferred app-link callback. While true,
     * showCartReminderDialog stays silent, and onResume may finish a duplicate instance.
     */
    private boolean isProcessingDeeplink = false;
    /**
     * Time of the tap that began the current title-tap sequence; it is refreshed only when the
     * sequence resets, so the five-second window is measured from that first tap.
     */
    private long lastTapTime = 0;
    /**
     * Number of taps after the first tap of the current sequence that landed within its
     * five-second window.
     */
    private long tapCount = 0;
    /**
     * Guards the holiday card and My Deals rows against double taps. A tap clears it, the delayed
     * launch sets it back, and onResume also restores it.
     */
    private boolean clickEnabled = true;
    /**
     * Server reply from the last order check. processDuplicateOrder reads it and clears it once
     * handled; onDestroy clears it too.
     */
    public JSONObject checkOrderResult;
    /**
     * True from the moment checkOrderThenProceed sends its request until the reply is handled.
     * While true, the begin button only shows the progress dialog, and startShoppingCart defers by
     * setting pendingShoppingCart.
     */
    public boolean isCheckingOrder = false;
    private AsyncTask<Void, Void, Void> orderCheckTask;
    /**
     * Set when a cart tap arrives while an order check is running. The check's success callback
     * then calls startShoppingCart instead of processDuplicateOrder, and either outcome resets the
     * flag.
     */
    public boolean pendingShoppingCart = false;
    /**
     * Registered only by startWaitResotre for "save_order_load_finished". When saved orders have
     * finished loading, it closes the wait dialog and continues to the cart; any exception is
     * swallowed.
     */
    private final BroadcastReceiver orderLoadFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                endWaitRestore();
                startShoppingCart();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Reacts to "refresh_remain_count" broadcasts. A success redraws the free-print count; a
     * failure retries the account request while logged in, while no update is running, and while
     * fewer than two retries have been made.
     */
    private final BroadcastReceiver accountInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a broadcast without it counts as a failure and can
            // trigger a retry.
            boolean isSuccess = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            Logger2.logDebug("remaincount", "mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = " + isSuccess);
            if (isSuccess) {
                accountInfoRetryCount = 0;
                updateRemainingCount();
            }else {
                // Example: after two failed retries accountInfoRetryCount is 2, so a third failure
                // stops here until a success or a drawer open resets the count.
                if (Account.hasLogin() && !Account.isUpdating&&accountInfoRetryCount<2){
                    accountInfoRetryCount++;
                    refreshAccountInfo();
                }
            }
        }
    };

    /**
     * Sets both the toolbar reward notice and the drawer reward notice. Either may be null,
     * because the toolbar icons are looked up only in setupActionBarAndDrawer when an action bar
     * exists.
     */
    private void setRewardNoticeVisibility(int i) {
        if (rewardNotice != null) {
            rewardNotice.setVisibility(i);
        }
        if (rewardNoticeDrawer != null) {
            rewardNoticeDrawer.setVisibility(i);
        }
    }

    /**
     * On "refresh_holiday_card_status" while logged in, recomputes the holiday card row, which
     * also refreshes the My Deals row; errors are ignored.
     */
    private final BroadcastReceiver holidayCardStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Account.hasLogin()) {
                try {
                    updateHolidayCardEntry();
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Shows the reward badge when the rewards manager reports newly earned rewards, but only for a
     * logged-in user.
     */
    private final BroadcastReceiver rewardsBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Account.hasLogin()) {
                int newEarnedCount = 0;
                try {
                    newEarnedCount = intent.getIntExtra("new_earned_count", 0);
                    // 8 is View.GONE. Example: new_earned_count 3 for a user who is not new to
                    // photo books gives VISIBLE only if rewards replace the invite entry; a count
                    // of 0, or a user new to photo books, always hides the badge.
                    setRewardNoticeVisibility((newEarnedCount <= 0 || Account.isNewToPB())? 8:RewardsManager.getInstance().showRewardsInsteadOfInvite() ?0 : View.GONE);
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Copies a notification message id from the launch or new intent into preferences. Empty or
     * missing ids leave the stored value unchanged.
     */
    private void saveNotificationMsgId(Intent intent) {
        if (intent != null) {
            String msgid = intent.getStringExtra("msgid_from_notification");
            if (!TextUtils.isEmpty(msgid)) {
                AppPreferences.instance().putString("msgid_from_notification", msgid);
            }
        }
    }

    /**
     * Switches drawer rows and header layout between the signed-in and signed-out states. The
     * holiday card, My Deals and mug rows are refreshed first in both cases, because their
     * visibility depends on account data beyond the login flag.
     */
    private void updateDrawerForLogin(boolean isLogin) {
        updateHolidayCardEntry();
        updateMugEntry();
        if (isLogin) {
            if (welcomeTitleText != null) {
                welcomeTitleText.setText(String.format(getString(R.string.MENU_HI), Account.getAccountFirstName()));
                MarginLayoutParams vlp = (MarginLayoutParams) welcomeTitleText.getLayoutParams();
                // Signed in, the greeting sits 6 dp closer to the count below it; signed out it
                // uses -12 dp, since the count frame is hidden.
                vlp.bottomMargin = AndroidUtils.dipToPixels(-6);

            }
            if (remainingCountFrame != null) {
                remainingCountFrame.setVisibility(View.VISIBLE);
            }
            if (logoLayout != null) {
                // The logo's parent container is 74 dp tall when signed in, to leave room for the
                // remaining-count frame, and 64 dp when signed out.
                ViewGroup rl = (ViewGroup) logoLayout.getParent();
                if (rl != null) {
                    ViewGroup.LayoutParams params = rl.getLayoutParams();
                    params.height = AndroidUtils.dipToPixels(74);
                }
            }

            if (homeLogoImage != null) {
                homeLogoImage.getLayoutParams().width = AndroidUtils.dipToPixels(145);
                homeLogoImage.getLayoutParams().height = AndroidUtils.dipToPixels(26);
            }
            if (remainingTitleText != null) {
                remainingTitleText.setVisibility(View.VISIBLE);
            }
            if (myOrdersLayout != null) {
                myOrdersLayout.setVisibility(View.VISIBLE);
            }

            if (myDealsLayout != null) {
                myDealsLayout.setVisibility(UpsellManager.getInstance().showMyDealsFromDrawer() ? View.VISIBLE : View.GONE);
            }

            if (accountLayout != null) {
                accountLayout.setVisibility(View.VISIBLE);

                // A non-zero email status shows the account notice dot in both the toolbar and the
                // drawer; zero hides both.
                if (Account.getEmailStatus() != 0) {
                    if (accountNotice != null) {
                        accountNotice.setVisibility(View.VISIBLE);
                    }
                    if (accountNoticeDrawer != null) {
                        accountNoticeDrawer.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (accountNotice != null) {
                        accountNotice.setVisibility(View.GONE);
                    }
                    if (accountNoticeDrawer != null) {
                        accountNoticeDrawer.setVisibility(View.GONE);
                    }
                }

            }
            if (loginLayout != null) {
                loginLayout.setVisibility(View.GONE);
            }
            if (signOutLayout != null) {
                signOutLayout.setVisibility(View.GONE);
            }
            if (accountEmailText != null) {
                accountEmailText.setText(Account.getEmail());
            }
            if (rewardsLayout != null) {
                rewardsLayout.setVisibility(View.VISIBLE);
            }
            // Partner rows come from remote config and are shown only to signed-in users;
            // populatePartnerDrawerItems also skips creating them when signed out.
            for (View view : drawerViews) {
                if (view.getTag() != null && view.getTag().toString().startsWith("partner_app")) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (welcomeTitleText != null) {
                welcomeTitleText.setText(R.string.MENU_WELCOME);
                MarginLayoutParams vlp = (MarginLayoutParams) welcomeTitleText.getLayoutParams();
                // Signed out, the greeting uses the welcome text and a -12 dp bottom margin, since
                // no count frame follows it.
                vlp.bottomMargin = AndroidUtils.dipToPixels(-12);
            }
            if (remainingCountFrame != null) {
                remainingCountFrame.setVisibility(View.GONE);
            }
            if (logoLayout != null) {
                ViewGroup rl = (ViewGroup) logoLayout.getParent();
                if (rl != null) {

                    ViewGroup.LayoutParams params = rl.getLayoutParams();
                    // The header shrinks to 64 dp, and the logo grows to 178×32 dp, to fill the
                    // space the count frame used.
                    params.height = AndroidUtils.dipToPixels(64);
                }
            }
            if (homeLogoImage != null) {
                homeLogoImage.getLayoutParams().width = AndroidUtils.dipToPixels(178);
                homeLogoImage.getLayoutParams().height = AndroidUtils.dipToPixels(32);
            }
            if (remainingTitleText != null) {
                remainingTitleText.setVisibility(View.GONE);
            }
            if (rewardsLayout != null) {
                rewardsLayout.setVisibility(View.GONE);
                // The reward badges are cleared together with the rewards row, so a badge cannot
                // remain for a signed-out user.
                setRewardNoticeVisibility(View.GONE);
            }
            if (photoBookNotice != null) {
                photoBookNotice.setVisibility(View.GONE);
            }
            if (myOrdersLayout != null) {
                myOrdersLayout.setVisibility(View.GONE);
            }
            if (myDealsLayout != null) {
                myDealsLayout.setVisibility(View.GONE);
                if (myDealsNotice != null) {
                    myDealsNotice.setVisibility(View.GONE);
                }
                if (myDealsNoticeDrawer != null) {
                    myDealsNoticeDrawer.setVisibility(View.GONE);
                }
            }
            if (accountLayout != null) {
                accountLayout.setVisibility(View.GONE);
                if (accountNotice != null) {
                    accountNotice.setVisibility(View.GONE);
                }
                if (accountNoticeDrawer != null) {
                    accountNoticeDrawer.setVisibility(View.GONE);
                }
            }
            if (loginLayout != null) {
                loginLayout.setVisibility(View.VISIBLE);
            }
            if (signOutLayout != null) {
                signOutLayout.setVisibility(View.GONE);
            }

            for (View view : drawerViews) {
                if (view.getTag() != null && view.getTag().toString().startsWith("partner_app")) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private String resolveString(int id) {
        return getResources().getString(id);
    }

    /**
     * On Lollipop and later, lets content draw under a transparent status bar.
     * setupDrawerClickListeners later pushes the home row down by the status bar height to make up
     * for this in portrait.
     */
    private void setupTransparentStatusBar() {
        Window window = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private void handleIntentData(Intent intent) {
        String data = intent.getDataString();
        if (data == null)
            return;

    }

    /**
     * Rebuilds the toolbar, drawer and home fragment, clears modalFragment so deferred deep-link
     * jumps can run, then checks whether a saved cart or a pending checkout needs attention.
     */
    private void refreshHomeScreen() {
        setupActionBarAndDrawer();
        modalFragment = null;
        resumeCartFlow();
    }

    /**
     * Offers to resume a saved cart, but only when a cart exists, no checkout is in progress, no
     * deep link is being handled and the activity is not finishing.
     */
    private void showCartReminderDialog() {
        if (CartLoader.getInstance().hasCart() && !CartLoader.getInstance().checkoutInProgress && !this.isProcessingDeeplink) {
            if (!this.isFinishing()) {
                // The flag is set before showing, so later calls from resumeCartFlow or the
                // order-check callback do not offer the same cart twice.
                CartLoader.getInstance().checkoutInProgress = true;
                if (cartReminderDialog == null) {
                    cartReminderDialog = new SavedOrderDialogFragment();
                    cartReminderDialog.startActivity = this;
                    cartReminderDialog.showAllowingStateLoss(getSupportFragmentManager(), "");
                }
            }
        }
    }

    /**
     * Decides what to do with cart state on entering home. Offline with checkout already clicked,
     * it does nothing; online with checkout clicked, it verifies the order with the server first;
     * online and signed in with a saved holiday card order, it shows that order; otherwise it
     * falls through to the cart reminder.
     */
    private void resumeCartFlow() {
        if (!AndroidUtils.isNetworkAvailable(this)) {
            // The checkout can only be verified online, so this returns without offering the
            // reminder dialog.
            if (CartLoader.getCheckoutClicked()) {
                return;
            }
        } else {
            // The order check will offer the reminder itself from its success callback when the
            // order is not a duplicate.
            if (CartLoader.getCheckoutClicked()) {
                checkOrderThenProceed();
                return;
            }
            if (Account.hasLogin()) {
                // The saved order list is reloaded from cache before filtering, so holiday card
                // orders placed in an earlier session are found.
                Cart.getInstance().restoreOrderListFromCache();
                final LinkedList holidayOrders = Cart.getInstance().filterHolidayCardOrder();
                if (holidayOrders != null && holidayOrders.size() > 0) {
                    // A holiday card order is among the saved orders: clear the cart
                    // and show its order summary.
                    CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_PURCHASED);
                    ((PurpleRainApp) getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.Default);
                    // If the last checkout used a different cart, that cart is cleared and given a
                    // new GUID, and then its id is forgotten.
                    String lastCartId = CartLoader.getLastCartId();
                    if (!TextUtils.isEmpty(lastCartId)) {
                        Cart cart = Cart.CartHolder.findCartByCardId(lastCartId);
                        if (cart != null) {
                            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(),
                                    CartChangeTracker.CartChangeReason.REASON_PURCHASED);
                            cart.clear();
                            cart.refreshCartGUID();
                        }
                        // the cart has been cleared, so the last cart id is no longer needed.
                        CartLoader.removeLastCartId();
                    }

                    // Without remaining product credits there is nothing to offer, so the cached
                    // order info is dropped and the summary is skipped.
                    if (!UpsellManager.getInstance().hasRemainPCUs()) {
                        Cart.getInstance().clearCachedOrderInfo();
                        return;
                    }

                    // Tells the server that no upsell follows. The progress dialog covers the
                    // request, and the summary opens only on a successful response.
                    UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(new UpsellManager.UpsellCallback() {

                        @Override
                        public void preExecute() {
                            showProgressDialog();
                        }

                        @Override
                        public void afterExecute(JSONObject json) {
                            UpsellManager.getInstance().leaveUpsellMode();
                            dismissProgressDlg();
                            // A failed or false response discards the cached order info instead of
                            // showing a summary.
                            if (json != null && json.optBoolean(HttpHelper.kResponseResult)) {
                                Intent intent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
                                // The summary opens for the first holiday card order in the
                                // filtered list, at index 0.
                                intent.putExtra("orderId", ((Cart.OrderRecord) holidayOrders.getFirst()).getOrderinfo().orderId);
                                intent.putExtra("orderIndex", 0);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            } else {
                                Cart.getInstance().clearCachedOrderInfo();
                            }
                        }

                    });

                    return;
                }
            }
        }
        // Reached offline without a pending checkout, online when signed out, or signed in with no
        // holiday card order.
        showCartReminderDialog();

    }

    /**
     * True until the "welcome_done" preference has been stored as true; a missing preference
     * counts as a first launch.
     */
    private static boolean isFirstLaunch() {
        return !AppPreferences.instance().getBoolean("welcome_done", false);
    }

    private RelativeLayout homeLayout;

    private RelativeLayout loginLayout;

    private RelativeLayout inviteEarnLayout;

    private RelativeLayout myOrdersLayout;

    private RelativeLayout myDealsLayout;

    private RelativeLayout accountLayout;

    private RelativeLayout faqsLayout;

    private RelativeLayout contactUsLayout;

    private RelativeLayout writeReviewLayout;

    private RelativeLayout imprintLayout;

    private RelativeLayout settingsLayout;

    private RelativeLayout welcomeLayout;

    private TextView homeText;

    private TextView accountSettingsText;

    private TextView feedbackText;

    private TextView faqsText;

    private TextView writeReviewText;

    private TextView imprintText;

    private TextView settingsText;

    private TextView welcomeText;

    private TextView rewardText;

    private TextView signInText;

    private TextView orderHistoryText;

    private TextView myDealsText;

    private TextView photoBookIconText;
    private ImageView photoBookNotice;
    private ImageView rewardNotice;
    private ImageView myDealsNotice;
    private ImageView accountNotice;

    private ImageView rewardNoticeDrawer;
    private ImageView myDealsNoticeDrawer;
    private ImageView accountNoticeDrawer;
    private RelativeLayout holidayCartLayout;
    private RelativeLayout mugLayout;

    private RelativeLayout rewardsLayout;
    private TextView holidayCartText;
    private TextView mugText;

    private LinearLayout menuLinearLayout;
    private LinearLayout sortMenuLayout;
    private LinearLayout signOutLayout;
    private TextView accountEmailText;
    private Button photoAffectionButton;
    private Button freePrintsButton;
    private Button stiButton;

    private LinearLayout accountInfoLayout;
    private TextView inviteEarnText;

    private TextView welcomeTitleText;

    private TextView remainingCountText;

    private FrameLayout remainingCountFrame;

    private ImageView homeLogoImage;

    private ProgressBar remainingCountProgress;

    private LinearLayout logoLayout;

    private TextView remainingTitleText;

    private ImageView photoBookIconImage;

    private DrawerLayout drawerLayout;
    private Button shoppingCartButton;

    /**
     * Posted through requestPO and the Branch callback, so device registration and promo loading
     * run on the UI thread after the deep-link and login steps.
     */
    private final Runnable deviceRegisterRunnable = new Runnable() {

        @Override
        public void run() {
            PurpleRainApp.deviceRegisterAndGetPromo();
        }
    };
    /**
     * Runs the first home display either once directly or, on a first launch, after the welcome
     * screen has been started. experimentLoadedReceiver may post it again, and the finished flag
     * keeps the home setup from being repeated.
     */
    private final Runnable showHomeRunnable = new Runnable() {
        // On a first launch this becomes true only 500 ms later, inside the delayed runnable; on a
        // normal launch it becomes true immediately after the home screen is built.
        private boolean finished = false;

        @Override
        public void run() {
            if (!finished) {
                // First launch: the welcome activity is started for result 101 with
                // "displaywelcome" false, and the home screen is built behind it half a second
                // later.
                if (isFirstLaunch()) {
                    isWelcomeShowing = true;
                    Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("displaywelcome", false);
                    intent.putExtras(bundle);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Request code 101 is matched in onActivityResult, which clears
                    // isWelcomeShowing and may show the home fragment.
                    StartActivity.this.startActivityForResult(intent, 101);
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getmToolbar().setVisibility(View.VISIBLE);
                            refreshHomeScreen();
                            finished = true;
                        }
                    }, 500);
                } else {
                    // A returning user gets the three home screen views tracked here; the welcome
                    // path tracks two of them in onActivityResult instead.
                    TrackerHelper.sendView(StartActivity.this, "sc_home");
                    TrackerHelper.sendView(StartActivity.this, "and_home");
                    TrackerHelper.sendView(StartActivity.this, "com_home");
                    getmToolbar().setVisibility(View.VISIBLE);
                    refreshHomeScreen();
                    finished = true;
                }
            }
        }
    };
    /**
     * When the A/B experiment data has loaded, any pending home display is dropped and reposted to
     * the end of the queue. After the first run, the finished flag makes the repost do nothing.
     */
    private final BroadcastReceiver experimentLoadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            uiHandler.removeCallbacks(showHomeRunnable);
            uiHandler.post(showHomeRunnable);
        }

    };

    /**
     * Applies an account JSON carried in message 1001 on the UI thread, redraws the count, and
     * marks the update as finished so refreshAccountInfo may call the API again.
     */
    @SuppressLint("HandlerLeak")
    private final Handler accountHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            if (msg.what == accountUpdateMessageId) {
                Logger2.logDebug("RemainCount", "handleMessage");
                Account.updateAccountInfo((JSONObject) msg.obj);
                updateRemainingCount();
                accountUpdateThread = null;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Looks up all fixed drawer views from the content layout. It must run after setContentView
     * and before setupDrawerClickListeners or updateDrawerForLogin, which read these fields. Views
     * are also registered in drawerViews so they can be matched to remote drawer items by tag.
     */
    private void bindViews() {
        homeLayout = (RelativeLayout) findViewById(R.id.menu_home_layout);
        homeText = (TextView) findViewById(R.id.sliding_menu_home);
        homeText.setContentDescription("home-txt");
        welcomeTitleText = (TextView) findViewById(R.id.menu_welcome_title);
        remainingTitleText = (TextView) findViewById(R.id.remaining_title);
        remainingCountText = (TextView) findViewById(R.id.sliding_menu_remaining_count);
        homeLogoImage = (ImageView) findViewById(R.id.welcome_home_logo);
        photoBookIconText = (TextView) findViewById(R.id.sliding_menu_photobook_link_icon);
        // The photo book label uses a bundled bold font; FontHelper loads it from a raw resource.
        Typeface typeface = FontHelper.getInstance().loadTypeface(R.raw.trade_gothic_lt_pro_bold, true);
        photoBookIconText.setTypeface(typeface);
        photoBookIconImage = (ImageView) findViewById(R.id.sliding_menu_pb_icon);
        photoBookLinkText = (TextView) findViewById(R.id.sliding_menu_photobook_link);
        photoBookLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_photobook_link_container);
        shoppingCartButton = (Button) findViewById(R.id.sliding_menu_shoppingcart);
        holidayCartText = (TextView) findViewById(R.id.sliding_menu_holidaycart);
        loginLayout = (RelativeLayout) findViewById(R.id.menu_login_layout);
        signInText = (TextView) findViewById(R.id.sliding_menu_sign_photaffection);
        signOutLayout = (LinearLayout) findViewById(R.id.sliding_menu_signout_photaffection);
        accountEmailText = (TextView) findViewById(R.id.account_email);
        accountInfoLayout = (LinearLayout) findViewById(R.id.menu_account_information);
        remainingCountFrame = (FrameLayout) findViewById(R.id.remaining_count_frame);
        remainingCountProgress = (ProgressBar) findViewById(R.id.loading_remaining_count);
        logoLayout = (LinearLayout) findViewById(R.id.layout_logo);
        inviteEarnLayout = (RelativeLayout) findViewById(R.id.menu_inviteearn_layout);
        inviteEarnText = (TextView) findViewById(R.id.sliding_menu_inviteearn);
        myOrdersLayout = (RelativeLayout) findViewById(R.id.menu_myorders_layout);
        orderHistoryText = (TextView) findViewById(R.id.sliding_menu_orderhistory);
        myDealsLayout = (RelativeLayout) findViewById(R.id.menu_mydeals_layout);
        myDealsText = (TextView) findViewById(R.id.sliding_menu_mydeals);
        myDealsNoticeDrawer = (ImageView) findViewById(R.id.mydeals_notice_drawer);
        accountLayout = (RelativeLayout) findViewById(R.id.menu_account_layout);
        accountSettingsText = (TextView) findViewById(R.id.sliding_menu_accountsettings);
        accountNoticeDrawer = (ImageView) findViewById(R.id.account_notice_drawer);
        rewardText = (TextView) findViewById(R.id.sliding_menu_reward);
        welcomeLayout = (RelativeLayout) findViewById(R.id.menu_welcome_layout);
        welcomeText = (TextView) findViewById(R.id.sliding_menu_welcome);
        faqsLayout = (RelativeLayout) findViewById(R.id.menu_faqs_layout);
        faqsText = (TextView) findViewById(R.id.sliding_menu_faqs);
        faqsText.setContentDescription("Faq-txt");
        contactUsLayout = (RelativeLayout) findViewById(R.id.menu_contactus_layout);
        feedbackText = (TextView) findViewById(R.id.sliding_menu_feedbacksupport);
        writeReviewLayout = (RelativeLayout) findViewById(R.id.menu_writereview_layout);
        writeReviewText = (TextView) findViewById(R.id.sliding_menu_writereview);
        imprintLayout = (RelativeLayout) findViewById(R.id.menu_imprint_layout);
        imprintText = (TextView) findViewById(R.id.sliding_menu_imprint);
        settingsLayout = (RelativeLayout) findViewById(R.id.menu_settings_layout);
        settingsText = (TextView) findViewById(R.id.sliding_menu_settings);
        photoAffectionButton = (Button) findViewById(R.id.sliding_menu_photoaffection);
        freePrintsButton = (Button) findViewById(R.id.sliding_menu_freeprints);
        mugText = (TextView) findViewById(R.id.sliding_menu_mug);
        menuLinearLayout = (LinearLayout) findViewById(R.id.menu_linear_layout);
        sortMenuLayout = (LinearLayout) findViewById(R.id.sort_menu_linear_layout);
        rewardNoticeDrawer = (ImageView) findViewById(R.id.reward_notice_drawer);
        rewardsLayout = (RelativeLayout) findViewById(R.id.menu_rewards_layout);
        holidayCartLayout = (RelativeLayout) findViewById(R.id.sliding_menu_holidaycart_layout);
        mugLayout = (RelativeLayout) findViewById(R.id.sliding_menu_mug_layout);
        // Registration order here does not decide display order: populatePartnerDrawerItems
        // rebuilds the sort menu in the order of the remote drawer list.
        drawerViews.add(homeLayout);
        drawerViews.add(loginLayout);
        drawerViews.add(accountInfoLayout);
        drawerViews.add(inviteEarnLayout);
        drawerViews.add(myOrdersLayout);
        drawerViews.add(myDealsLayout);
        drawerViews.add(photoBookLinkContainer);
        drawerViews.add(accountLayout);
        drawerViews.add(faqsLayout);
        drawerViews.add(contactUsLayout);
        drawerViews.add(writeReviewLayout);
        drawerViews.add(imprintLayout);
        drawerViews.add(settingsLayout);
        drawerViews.add(rewardsLayout);
        drawerViews.add(holidayCartLayout);
        drawerViews.add(mugLayout);
        // Region decides which external link button is shown. The US shows photoAffectionButton,
        // the UK shows the sti button, and other regions hide the freePrints button and its
        // parent. In each case the parent is registered so the remote list can position it.
        if (RegionConfig.isUS()) {
            photoAffectionButton.setVisibility(View.VISIBLE);
            drawerViews.add((View) photoAffectionButton.getParent());
            freePrintsButton.setVisibility(View.GONE);
        } else if (!RegionConfig.isUK()) {
            freePrintsButton.setVisibility(View.GONE);
            ((View) freePrintsButton.getParent()).setVisibility(View.GONE);
            // In regions other than the US and UK, the hidden container is still registered, so a
            // remote item with its tag would be moved into the sorted menu.
            drawerViews.add((View) freePrintsButton.getParent());
        } else {
            // stiButton is looked up only in the UK branch and stays null elsewhere, which
            // setupDrawerClickListeners relies on before wiring it.
            stiButton = (Button) findViewById(R.id.sliding_menu_sti);
            stiButton.setVisibility(View.VISIBLE);
            drawerViews.add((View) stiButton.getParent());
            freePrintsButton.setVisibility(View.GONE);
        }
        // These two views are scrolled back to the top whenever the drawer opens or closes.
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawerScrollView = (ScrollView) findViewById(R.id.drawer);
    }

    /**
     * Switches between server environments; any failure is printed and ignored, so the hidden
     * gesture cannot crash the screen.
     */
    private void openDevelopmentMode() {
        try {
            DevModeSwitcher devModeSwitcher = new DevModeSwitcher(this);
            devModeSwitcher.switchServerDevelopmentMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the home content, the drawer toggle and the custom toolbar, then wires the drawer
     * rows. It is called from refreshHomeScreen, so each call puts a fresh HomeFragment in
     * root_layout. Account side effects also start here: auto-login, the Facebook app user id
     * check, and the one-time setup and run of a c_2 object.
     */
    @SuppressLint("ClickableViewAccessibility") private void setupActionBarAndDrawer() {

        try {
            // The commit allows state loss and IllegalStateException is caught, because this can
            // run from a posted runnable after the activity has saved its state.
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, homeFragment).commitAllowingStateLoss();
            currentFragment = homeFragment;
        } catch (IllegalStateException e) {
            ThrowableExtension.printStackTrace(e);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }


        // Opening the drawer rewires its rows and reports partner impressions. Closing it resets
        // both scroll containers to the top.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {

                invalidateOptionsMenu();

                // Listeners are rebuilt on every open so rows added or shown since the last open,
                // such as signed-in entries after auto-login, get their handlers.
                setupDrawerClickListeners();

                // The analytics label is a hash of the signed-in email, or an empty string when
                // there is no email.
                String emailHash = TextUtils.isEmpty(Account.getEmail()) ? "" : HashUtils.getStringHash(Account.getEmail());
                trackPartnerImpressions();

                TrackerHelper.sendEvent(StartActivity.this, "Left Drawer", "Open", emailHash, 1L, false);

            }

            @Override
            public void onDrawerClosed(View view) {

                invalidateOptionsMenu();

                // Both the navigation view and the inner scroll view are reset, so the next open
                // starts at the top.
                navigationView.scrollTo(0, 0);
                drawerScrollView.scrollTo(0, 0);

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        };
        // The toggle is installed as the drawer listener so the open and close callbacks above
        // fire.
        drawerLayout.setDrawerListener(drawerToggle);

        if (actionBar != null) {

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            // These toolbar notice icons are assigned only here, so they remain null when there is
            // no support action bar; every user checks for null.
            rewardNotice = (ImageView) this.findViewById(R.id.reward_notice);
            myDealsNotice = (ImageView) this.findViewById(R.id.mydeals_notice);
            accountNotice = (ImageView) this.findViewById(R.id.account_notice);
            photoBookNotice = (ImageView) this.findViewById(R.id.photo_book_notice);
            // Clears the home and title display bits so only the custom toolbar layout below is
            // visible.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            serverKindText = (TextView) findViewById(R.id.server_kind_text);
            // The server label is hidden on the live server and otherwise shows the environment
            // name.
            refreshServerKindTextView();
            View actionBarView = findViewById(R.id.welcome_drawer_layout);
            actionBarView.setVisibility(View.VISIBLE);

            brandingImage = (ImageView) findViewById(R.id.welcome_action_bar_branding);
            brandingImage.setVisibility(View.VISIBLE);

            Button drawerButton = (Button) findViewById(R.id.welcome_drawer_button);
            if (drawerButton != null) {
                drawerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The custom drawer button toggles the drawer. When opening for a
                        // signed-in user, it also refreshes the account so the remaining count is
                        // current.
                        if (drawerLayout.isDrawerOpen(navigationView)) {

                            drawerLayout.closeDrawers();

                        } else {

                            // While a refresh is in flight, a spinner replaces the count and the
                            // logo row centres. accountHandler or the API callback later redraws
                            // the count through updateRemainingCount.
                            if (Account.hasLogin() && !Account.isUpdating) {
                                accountInfoRetryCount = 0;
                                refreshAccountInfo();
                                remainingCountText.setVisibility(View.GONE);
                                remainingCountProgress.setVisibility(View.VISIBLE);
                                logoLayout.setGravity(Gravity.CENTER);
                            } else {
                                Logger2.logDebug("remaincount", "Account.isDoingUpdate = " + Account.isUpdating);
                                remainingCountText.setVisibility(View.VISIBLE);
                                remainingCountProgress.setVisibility(View.GONE);
                                logoLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            }

                            if (Account.hasLogin() && accountEmailText != null) {
                                accountEmailText.setText(Account.getEmail());
                            }

                            // The drawer is opened explicitly on the navigation view and scrolled
                            // to the top, since the toggle's own open callback only resets scroll
                            // on close.
                            drawerLayout.openDrawer(navigationView);
                            navigationView.scrollTo(0, 0);
                            drawerScrollView.scrollTo(0, 0);
                        }
                    }
                });

                // Fifteen taps on the title within five seconds switch the server development mode.
                welcomeTitleText.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Trace: the first tap (more than 5 s after lastTapTime) resets tapCount
                        // to 0 and stamps the time. Each later tap within 5 s of that stamp adds
                        // one. When the count reaches 15, the mode switch runs and the sequence
                        // restarts. The listener always returns false, so normal touch handling
                        // still happens.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // lastTapTime is left unchanged while counting, so the window is not
                            // extended by each tap.
                            if (System.currentTimeMillis() - lastTapTime <= 5000) {
                                tapCount++;
                                if (tapCount >= 15) {
                                    openDevelopmentMode();
                                } else {
                                    return false;
                                }
                            }
                            // Reached either after the switch has fired or when the window has
                            // expired; both start a new sequence from this tap.
                            lastTapTime = System.currentTimeMillis();
                            tapCount = 0;
                        }
                        return false;
                    }
                });
            }

            // The begin button either starts photo selection or, if a cart check found a duplicate
            // order, goes to that order instead.
            beginButton = (Button) findViewById(R.id.begin_button);
            beginButton.setVisibility(View.VISIBLE);
            if (beginButton != null) {
                beginButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // While an order check is in flight, a tap only shows the progress dialog;
                        // the check's callback continues the flow.
                        if (!isCheckingOrder) {
                            if (!processDuplicateOrder()) {
                                openSelectPhoto();
                            }
                        } else {
                            showProgressDialog();
                        }

                    }
                });
            }
            // Hidden until setTitle shows it for a non-home fragment.
            subtitleText = (TextView) findViewById(R.id.home_subtitle);
            subtitleText.setVisibility(View.INVISIBLE);

        }


        // Run on every setup so a notification id in the launch intent is kept even if the intent
        // is later replaced.
        saveNotificationMsgId(getIntent());

        // The Facebook app user id is fetched only once per install, when it has not been stored
        // yet.
        if (!FacebookAppUserIdManager.shareInstance().hasGotAppUserID()) {
            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
        }

        // Auto-login reads credentials from sibling apps and always ends by calling requestPO, so
        // device registration follows it.
        autoLoginIfNeeded();

        // PurpleRainApp.isLaunched is cleared after the first run, so the c_2 object is configured
        // and run at most once per launch.
        if (PurpleRainApp.isLaunched) {
            final c_2 dialog = new c_2(this);
            dialog.setPromptMinimums(2, RemoteConfig.showRatingDays(), 0, 0);
            dialog.setDialogMessage(RegionConfig.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
            dialog.setDialogTitle(RegionConfig.getString(R.string.DLG_TITLE_RATE_ASK));
            dialog.setPositiveBtn(RegionConfig.getString(R.string.BTN_RATE));
            dialog.setNegativeBtn(RegionConfig.getString(R.string.BTN_NO_THANKS));
            dialog.setNeutralBtn(RegionConfig.getString(R.string.BTN_LATER));

            dialog.setAdditionalListener(new c_2.a_2() {

                @Override
                public void handlePositive() {
                }

                @Override
                public void handleNeutral() {
                }

                @Override
                public void handleNegative() {
                }

                @Override
                public void handleFeedBackPositive() {
                    // A positive feedback answer opens the contact-us fragment; the other
                    // callbacks do nothing.
                    showFeedBackFragment();
                }

                @Override
                public void handleFeedBackNegative() {
                }
            });

            dialog.run();
            PurpleRainApp.isLaunched = false;
        }
        setupDrawerClickListeners();
    }

    private void openSelectPhoto() {
        PhotoPickerLauncher.startSelectPhoto(this);
    }

    /**
     * Picks the push service by build flavor and registers with the application context, so the
     * registration does not hold this activity. Failures are ignored.
     */
    private void registerPushNotification() {
        try {
            if (BuildFlavor.ISAMAZON()) {
                PushNotificationHelper.StartRegistryPNSForAmazon(PurpleRainApp.getLastInstance().getApplicationContext());
            } else {
                PushNotificationHelper.StartRegistryGCM(PurpleRainApp.getLastInstance().getApplicationContext());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires every drawer row and sets the signed-in or signed-out layout. It is called from setup,
     * on each drawer open, on resume and from showHomeFragment, so each call replaces the
     * listeners. Most rows use the same timing: wait 200 ms, close the drawer, wait 300 ms more,
     * then act, so the action starts about half a second after the tap.
     */
    private void setupDrawerClickListeners() {

        if (homeLayout != null && drawerLayout != null) {
            homeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The row is re-enabled at the end of this same click handler, before the
                    // posted runnables run.
                    homeLayout.setEnabled(false);
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    showFragment(homeFragment);
                                    setTitle(null);

                                }
                            }, 300);
                        }
                    }, 200);
                    homeLayout.setEnabled(true);
                }
            });
        }

        if (photoBookLinkContainer != null) {
            // && binds tighter than ||, so the link shows in every region except DE, IT and ES, or
            // in any region when remote config enables it. Example: DE with the flag off gives
            // false && … || false, so the link is hidden.
            boolean shouldDisplayPB = !RegionConfig.isDE() && !RegionConfig.isIT()
                    && !RegionConfig.isES() || RemoteConfig.showPBLinkInDrawer();
            if (shouldDisplayPB) {
                // The icon choice waits until the link text has been laid out with a real height;
                // earlier layout passes are skipped and the listener stays attached.
                photoBookLinkText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // A zero height means layout has not finished, so the listener stays
                        // registered for the next pass.
                        if (photoBookLinkText.getMeasuredHeight() <= 0) {
                            Logger2.logError(TAG, "onGlobalLayout: ");
                            return;
                        }
                        // The older removeGlobalOnLayoutListener name is used on Jelly Bean and
                        // below, where removeOnGlobalLayoutListener does not exist.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                            photoBookLinkText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            photoBookLinkText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        updatePhotoBookLinkVisibility();
                    }
                });

                // Visible only to signed-in users; updateDrawerForLogin does not touch this row.
                photoBookLinkContainer.setVisibility(Account.hasLogin() ? View.VISIBLE : View.GONE);
                photoBookLinkContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (drawerLayout == null) {
                            return;
                        }

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawers();
                                drawerLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The row is disabled while the link opens. An empty
                                        // "pblink" preference opens nothing but still returns to
                                        // home.
                                        photoBookLinkContainer.setEnabled(false);
                                        String pbLink = AppPreferences.instance().getString("pblink", "");
                                        if (!TextUtils.isEmpty(pbLink)) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(pbLink));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                        // After launching the external link, the content returns
                                        // to home, and the drawer is closed again in case it
                                        // reopened.
                                        showHomeFragment();
                                        if (drawerLayout != null) {
                                            drawerLayout.closeDrawers();
                                        }
                                        photoBookLinkContainer.setEnabled(true);
                                    }

                                }, 300);
                            }
                        }, 200);
                    }
                });
            } else {
                photoBookLinkContainer.setVisibility(View.GONE);
            }
        }

        if (shoppingCartButton != null) {

            shoppingCartButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // The cart opens only after remote config has loaded;
                                    // otherwise the network check shows its alert.
                                    if (RemoteConfig.isReady()) {
                                        openCart();
                                    } else {
                                        NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this);
                                    }
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (mugLayout != null) {
            mugLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The network check runs first, so an offline tap shows an alert and leaves
                    // the drawer open.
                    if (NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        if (drawerLayout == null) {
                            return;
                        }
                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawers();
                                drawerLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Replays the last cached mug deep link as if it had just
                                        // arrived, then lets the deep-link manager start the
                                        // product flow with the drawer as its source.
                                        DeepLinkManager.sharedController().handleOpenIntentString(MugItemCache.getInstance().getLastDeeplinkData(), DeepLinkManager.DeepLinkSource.OTHERS);
                                        DeepLinkManager.sharedController().dealWithDeepLinkPCU(StartActivity.this, UpsellManager.UpsellSource.PCU_FROM_DRAWER);
                                        TrackerHelper.sendTaplyticsView(StartActivity.this, "Mugs from Drawer");
                                        TrackerHelper.sendView(StartActivity.this, "Mugs from Drawer");
                                    }
                                }, 300);
                            }
                        }, 200);
                    }
                }
            });
        }
        // Handlers for the signed-in rows are attached only when signed in. A signed-out call
        // hides those rows through updateDrawerForLogin(false) and leaves their old listeners in
        // place.
        if (Account.hasLogin()) {
            updateDrawerForLogin(true);

            if (holidayCartLayout != null) {
                holidayCartLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                            if (drawerLayout == null) {
                                return;
                            }
                            // A second tap before the launch runs only sets clickEnabled false
                            // again; the delayed runnable and onResume set it back to true.
                            if (clickEnabled) {
                                drawerLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        drawerLayout.closeDrawers();
                                        drawerLayout.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                Intent intent;
                                                // Once the holiday card offer has been shown, the
                                                // row opens the card flow directly; before that, it
                                                // opens the full-screen offer image for screen 0.
                                                if (CardCacheManager.getInstance().hasPCUShown()) {
                                                    CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.drawer_holidaycard);
                                                    intent = new Intent(StartActivity.this, HolidayCardActivity.class);
                                                    intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
                                                } else {
                                                    intent = new Intent(StartActivity.this, FullScreenImageActivity.class);
                                                    intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
                                                    intent.putExtra("INTENT_PARAM_SRCEEN", 0);
                                                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
                                                }
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                StartActivity.this.startActivity(intent);
                                                TrackerHelper.sendTaplyticsView(StartActivity.this, "Holiday Card from Drawer");
                                                TrackerHelper.sendView(StartActivity.this, "Holiday Card from Drawer");
                                                clickEnabled = true;
                                            }
                                        }, 300);
                                    }
                                }, 200);
                            }
                            clickEnabled = false;
                        }
                    }
                });
            }

            // Redraws the count now, using account data that may be cached, before any drawer-open
            // refresh completes.
            updateRemainingCount();

            if (rewardsLayout != null) {
                rewardsLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (drawerLayout == null) {
                            return;
                        }
                        drawerLayout.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                drawerLayout.closeDrawers();
                                drawerLayout.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        showRewardFragment();
                                    }
                                }, 300);
                            }
                        }, 200);

                    }
                });
            }
            // Rewards and invite share a slot: when rewards replace invite, the row shows and
            // rewards data is refreshed, otherwise the row is hidden.
            if(RewardsManager.getInstance().showRewardsInsteadOfInvite()){
                if(rewardsLayout!=null){
                    rewardsLayout.setVisibility(View.VISIBLE);
                }
                RewardsManager.getInstance().refreshRewards(null);
            }else{
               if(rewardsLayout!=null){
                   rewardsLayout.setVisibility(View.GONE);
               }
            }

            if (myOrdersLayout != null) {
                myOrdersLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                            return;
                        }
                        if (drawerLayout == null) {
                            return;
                        }
                        drawerLayout.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Unlike the other rows, both delays run before the drawer closes,
                                // so the close and the fragment switch both happen about 500 ms
                                // after the tap.
                                drawerLayout.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        drawerLayout.closeDrawers();
                                        // The orders fragment is created once and reused, so its
                                        // state survives leaving and returning.
                                        if (myOrdersFragment == null) {
                                            myOrdersFragment = MyOrdersFragment.newInstance(null, "from_my_orders", null);
                                        }
                                        showFragment(myOrdersFragment);
                                        setTitle(resolveString(R.string.TITLE_MY_ORDERS));
                                        if (getSupportActionBar() != null) {
                                            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                                        }
                                    }
                                }, 300);
                            }
                        }, 200);

                    }
                });
            }

            if (myDealsLayout != null) {
                myDealsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (drawerLayout == null) {
                            return;
                        }
                        // Same double-tap guard as the holiday card row; LoadingActivity receives
                        // the drawer as the deals source.
                        if (clickEnabled) {
                            drawerLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    drawerLayout.closeDrawers();
                                    drawerLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(StartActivity.this, LoadingActivity.class);
                                            intent.putExtra("PARAM_FROM", UpsellManager.UpsellSource.DEALS_FROM_DRAWER);
                                            StartActivity.this.startActivity(intent);
                                            clickEnabled = true;
                                        }
                                    }, 300);
                                }
                            }, 200);
                        }
                        clickEnabled = false;

                    }
                });
            }

            if (accountLayout != null) {
                accountLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (drawerLayout == null) {
                            return;
                        }
                        drawerLayout.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                drawerLayout.closeDrawers();
                                drawerLayout.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        jumpToAccountSettingsByUser();
                                    }
                                }, 300);
                            }
                        }, 200);

                    }
                });
            }

        } else {
            updateDrawerForLogin(false);
        }

        // One handler serves both the sign-in and sign-out rows. Signed in, it logs out at once;
        // signed out, it opens email sign-in after the usual drawer delays.
        OnClickListener signOrOutOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Logging out clears the cart and switches the drawer at once. If orders or
                // account settings is showing, the view returns to home, since those pages need an
                // account.
                if (Account.hasLogin()) {
                    Account.logoutByUser();
                    PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
                    updateDrawerForLogin(false);
                    if (myOrdersFragment != null && myOrdersFragment.isVisible() && homeFragment != null) {
                        showFragment(homeFragment);
                        setTitle(null);
                    }
                    if (accountFragment != null && accountFragment.isVisible() && homeFragment != null) {
                        showFragment(homeFragment);
                        setTitle(null);
                    }
                } else {
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    NavigationHelper.SignWithEmail(StartActivity.this, StartActivity.this);
                                }
                            }, 300);
                        }
                    }, 200);

                }
            }
        };
        if (inviteEarnLayout != null) {
            inviteEarnLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Signed-in users get the invite page; signed-out users get a
                                    // dialog offering sign-up instead.
                                    if (Account.hasLogin()) {
                                        showInviteAndEarnFragment();
                                    } else {
                                        gotoEarnBounsPrints();
                                    }
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (loginLayout != null) {
            loginLayout.setOnClickListener(signOrOutOnClickListener);
        }
        if (signOutLayout != null) {
            signOutLayout.setOnClickListener(signOrOutOnClickListener);
        }

        if (welcomeLayout != null) {
            welcomeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
                                    Bundle bundle = new Bundle();
                                    // "displaywelcome" true replays the welcome pages on request,
                                    // unlike the first-launch start in showHomeRunnable, which
                                    // passes false and waits for a result.
                                    bundle.putBoolean("displaywelcome", true);
                                    intent.putExtras(bundle);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    StartActivity.this.startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (faqsLayout != null) {
            faqsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        return;
                    }

                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // A new FAQ fragment is built on every tap, unlike the
                                    // settings and account fragments, which are reused.
                                    faqsFragment = PrivacyTermsFragment.newInstacne(StartActivity.this, 0);
                                    showFragment(faqsFragment);
                                    setTitle(resolveString(R.string.FAQs));
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (contactUsLayout != null) {
            contactUsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        return;
                    }
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    showFeedBackFragment();
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (writeReviewLayout != null) {
            writeReviewLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        return;
                    }

                    // The try covers only the scheduling; exceptions thrown later in the posted
                    // runnables are not caught here.
                    try {
                        if (drawerLayout == null) {
                            return;
                        }
                        drawerLayout.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                drawerLayout.closeDrawers();
                                drawerLayout.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Builds a fresh c_2 with the same strings and callbacks
                                        // as the one at startup, but calls showInitFeedbackDialog
                                        // instead of run.
                                        final c_2 dialog = new c_2(StartActivity.this);
                                        dialog.setDialogMessage(RegionConfig.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
                                        dialog.setDialogTitle(RegionConfig.getString(R.string.DLG_TITLE_RATE_ASK));
                                        dialog.setPositiveBtn(RegionConfig.getString(R.string.BTN_RATE));
                                        dialog.setNegativeBtn(RegionConfig.getString(R.string.BTN_NO_THANKS));
                                        dialog.setNeutralBtn(RegionConfig.getString(R.string.BTN_LATER));

                                        dialog.setAdditionalListener(new c_2.a_2() {

                                            @Override
                                            public void handlePositive() {
                                            }

                                            @Override
                                            public void handleNeutral() {
                                            }

                                            @Override
                                            public void handleNegative() {
                                            }

                                            @Override
                                            public void handleFeedBackPositive() {
                                                showFeedBackFragment();
                                            }

                                            @Override
                                            public void handleFeedBackNegative() {
                                            }
                                        });

                                        dialog.showInitFeedbackDialog();
                                    }
                                }, 300);
                            }
                        }, 200);

                    } catch (Exception ex) {

                        ErrorReporter.error(ex.toString());
                    }

                }
            });
        }

        if (photoAffectionButton != null) {
            photoAffectionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        return;
                    }
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Opens the regional link with ACTION_VIEW; a missing handler
                                    // or any other failure is reported, not thrown.
                                    String photoAffectionLink = RegionConfig.getString(R.string.LINK_FREEPRINTS_COM);
                                    Intent photoAffectionIntent = new Intent(Intent.ACTION_VIEW);
                                    photoAffectionIntent.setData(Uri.parse(photoAffectionLink));
                                    try {
                                        startActivity(photoAffectionIntent);
                                    } catch (Exception e) {
                                        ErrorReporter.error(e.toString());
                                    }
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (freePrintsButton != null) {
            freePrintsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        return;
                    }
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Uses the same regional link string as the US button, through
                                    // a separate button shown in other layouts.
                                    String photoAffectionLink = RegionConfig.getString(R.string.LINK_FREEPRINTS_COM);
                                    Intent photoAffectionIntent = new Intent(Intent.ACTION_VIEW);
                                    photoAffectionIntent.setData(Uri.parse(photoAffectionLink));

                                    try {
                                        startActivity(photoAffectionIntent);
                                    } catch (Exception ex) {

                                        ErrorReporter.error(ex.toString());
                                    }
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (stiButton != null) {
            stiButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        return;
                    }
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Opens the UK-only link; stiButton is non-null only when
                                    // bindViews took the UK branch.
                                    String url = RegionConfig.getString(R.string.LINK_STI);
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    try {
                                        startActivity(i);
                                    } catch (Exception ex) {

                                        ErrorReporter.error(ex.toString());
                                    }
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });
        }

        if (settingsLayout != null) {
            settingsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (drawerLayout == null) {
                        return;
                    }
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Settings is created once and reused; the action bar is reset
                                    // to standard navigation for that page.
                                    if (settingsFragment == null) {
                                        settingsFragment = new SettingsListFragment();
                                    }
                                    showFragment(settingsFragment);
                                    setTitle(resolveString(R.string.TXT_SETTINGS));
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                                    }
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });

        }

        if (imprintLayout != null) {
            imprintLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!NetworkHelper.checkNetworkAvailableAndAlert(StartActivity.this)) {
                        return;
                    }
                    if (drawerLayout == null) {
                        return;
                    }

                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // A new web fragment for the imprint URL is built on every
                                    // tap; -1 and false are passed as given.
                                    imprintFragment = WebPageFragment.newInstacne(StartActivity.this, -1, ServerUrls.urlImprint(), false);
                                    showFragment(imprintFragment);
                                    setTitle(resolveString(R.string.TXT_IMPRINT));
                                }
                            }, 300);
                        }
                    }, 200);

                }
            });

        }

        // Because setupTransparentStatusBar lays content under the status bar on Lollipop and
        // later, the first drawer row is pushed down by the status bar height in portrait; in
        // landscape the margin is 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int statusHeight = AndroidUtils.getStatusHeight(this);
            LinearLayout.LayoutParams homeParam = (LinearLayout.LayoutParams) homeLayout.getLayoutParams();
            if (!AndroidUtils.isScreenLandScape(this)) {
                homeParam.topMargin = statusHeight;
            } else {
                homeParam.topMargin = 0;
            }
            homeLayout.setLayoutParams(homeParam);
        }

    }

    /**
     * Signed-in users new to photo books see the text icon instead of the image icon, with the
     * notice dot only if they are also returning users. Everyone else sees the image icon and no
     * dot.
     */
    private void updatePhotoBookLinkVisibility() {
        if (Account.hasLogin() && Account.isNewToPB()) {
            if (photoBookIconText != null) {
                photoBookIconText.setVisibility(View.VISIBLE);
            }
            if (photoBookIconImage != null) {
                photoBookIconImage.setVisibility(View.GONE);
            }

            if (photoBookNotice != null) {
                if (Account.isReturningUser()) {
                    photoBookNotice.setVisibility(View.VISIBLE);
                } else {
                    photoBookNotice.setVisibility(View.GONE);
                }
            }
        } else {
            if (photoBookIconText != null) {
                photoBookIconText.setVisibility(View.GONE);
            }
            if (photoBookIconImage != null) {
                photoBookIconImage.setVisibility(View.VISIBLE);
            }

            if (photoBookNotice != null) {
                photoBookNotice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes a cart tap. An empty cart opens the empty-cart page; a cart with prints goes to
     * address review when a signed-in user has an address, otherwise to address entry as a new
     * user.
     */
    private void openCart() {
        UpsellManager.getInstance().resetUpsellFrom();
        Intent intent;
        String param = null;
        // A null cart instance is treated like a cart with no prints.
        if (Cart.getInstance() == null || !Cart.getInstance().HasPrintCount()) {
            intent = new Intent(StartActivity.this, EmptyShoppingCartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            // The chosen action string tells the address activity which mode to start in.
            if (Account.hasLogin() && Account.hasAddress()) {
                intent = new Intent(StartActivity.this, ReviewAddressActivity.class);
                param = ReviewAddressActivity.reviewAction;
            } else {
                intent = new Intent(StartActivity.this, EditAddressActivity.class);
                param = EditAddressActivity.newUserAction;
            }
            intent.setAction(param);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Opens the welcome activity with a back-style slide and finishes home, so back from welcome
     * does not return here.
     */
    private void goBackToWelcome() {
        Intent intent = new Intent(StartActivity.this, WelcomeViewController.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        StartActivity.this.startActivity(intent);
        StartActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        StartActivity.this.finish();
    }

    /**
     * Opens this app's store listing, chosen by build flavor: the market scheme normally, a web
     * listing URL for the ISAMAZON flavor. NEW_TASK lets it be called with a non-activity context.
     * A missing store app is logged, not thrown.
     */
    public static void openStore(Context context) {
        Intent goToMarket = null;
        if (!BuildFlavor.ISAMAZON()) {
            goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName()));
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        }
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Logger2.logError(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
        }
    }

    /**
     * Consumes the stored order-check reply. It returns true only when the server confirmed the
     * last order went through already (result and duplicateOrder both true); then it clears the
     * cart and opens that order's summary if an id came back. Callers open photo selection or the
     * cart only on false.
     */
    private boolean processDuplicateOrder() {
        PromoOverlayLog.getInstance().addLog("processDuplicateOrder-called", "processDuplicateOrder-called");
        boolean r = false;
        try {
            try {
                // With no stored reply, it returns false at once; the finally block still resets
                // the check flags, but the checkout-clicked flag stays as it was.
                if (checkOrderResult == null) {
                    return  r;
                }
                PromoOverlayLog.getInstance().addLog("processDuplicateOrder-result", String.valueOf(checkOrderResult.optBoolean("result", false)));
                // Both flags default to false, so a reply missing either key counts as not a
                // duplicate.
                if (checkOrderResult.optBoolean("result", false)) {
                    PromoOverlayLog.getInstance().addLog("processDuplicateOrder-duplicateOrder", String.valueOf(checkOrderResult.optBoolean("duplicateOrder",
                            false)));
                    if (checkOrderResult.optBoolean("duplicateOrder", false)) {
                        PromoOverlayLog.getInstance().addLog("checkOrder-process", "duplicate-true");
                        // The change reason is recorded before clearing, so the cart tracker logs
                        // the clear as a duplicate purchase.
                        CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(),
                                CartChangeTracker.CartChangeReason.REASON_DUPLICATED);
                        ((PurpleRainApp) getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.Default);

                        String orderId = checkOrderResult.optString("orderID");
                        // An empty orderID still counts as a duplicate and clears the cart; only
                        // the summary page is skipped.
                        if (orderId != null && orderId.length() > 0) {
                            Intent intent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
                            intent.putExtra("orderId", orderId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                        r = true;
                    }
                }
            } catch (Exception ex) {
                // On an exception the reply is not cleared and the checkout flag is not reset, so
                // the same reply is read again on the next call.
                ErrorReporter.error(ex.toString());

                PromoOverlayLog.getInstance().addLog("checkOrder-process", "failed");
                return r;
            }
            try {
                // Once handled, the reply is discarded and the checkout-clicked flag is cleared,
                // so resumeCartFlow will not start another check for it.
                checkOrderResult = null;
                CartLoader.setCheckoutClicked(false);
            } catch (Exception ex) {
                ErrorReporter.error(ex.toString());

                PromoOverlayLog.getInstance().addLog("checkOrder-process", "failed");
            }
            return r;
        } finally {
            isCheckingOrder = false;
            pendingShoppingCart = false;
        }
    }

    /**
     * Shows the holiday card row with its remote display name when the account qualifies, then
     * refreshes My Deals, whose notice depends on related account state.
     */
    private void updateHolidayCardEntry() {
        if (holidayCartLayout != null) {
            if (Account.shouldShowHolidayCard()) {
                holidayCartLayout.setVisibility(View.VISIBLE);
                holidayCartText.setText(RemoteConfig.getNameForHCPCU());
            } else {
                holidayCartLayout.setVisibility(View.GONE);
            }
        }
        updateMyDealsEntry();
    }

    /**
     * The mug row is shown with a remotely supplied label when the mug cache says so; otherwise it
     * is hidden.
     */
    private void updateMugEntry() {
        if ((mugLayout != null) ) {
            if(MugItemCache.getInstance().shouldDisplayInDrawer()){
                mugLayout.setVisibility(View.VISIBLE);
                mugText.setText(RemoteConfig.getNameForMugDrawer());
            }else {
                mugLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows My Deals when the upsell manager allows it. Its notice dots appear while the
     * "mydeals_notice" preference is still true (it defaults to true) and the user is not new to
     * photo books. When the row is hidden, both dots are hidden too.
     */
    private void updateMyDealsEntry() {
        if (myDealsLayout != null) {
            if (UpsellManager.getInstance().showMyDealsFromDrawer()) {
                myDealsLayout.setVisibility(View.VISIBLE);
                if (AppPreferences.instance().getBoolean("mydeals_notice", true) && !Account.isNewToPB()) {
                    if (myDealsNoticeDrawer != null) {
                        myDealsNoticeDrawer.setVisibility(View.VISIBLE);
                    }
                    if (myDealsNotice != null) {
                        myDealsNotice.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (myDealsNoticeDrawer != null) {
                        myDealsNoticeDrawer.setVisibility(View.GONE);
                    }
                    if (myDealsNotice != null) {
                        myDealsNotice.setVisibility(View.GONE);
                    }
                }
            } else {
                myDealsLayout.setVisibility(View.GONE);
                if (myDealsNoticeDrawer != null) {
                    myDealsNoticeDrawer.setVisibility(View.GONE);
                }
                if (myDealsNotice != null) {
                    myDealsNotice.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Supplies the crash reporter with the install id as user id, the account email as contact,
     * and the OS description plus cart GUID; crashes upload automatically with up to 3 retries.
     */
    private static class HockeyCrashListener extends CrashManagerListener {

        @Override
        public String getUserID() {
            return ServerUrls.getInstallID();
        }

        @Override
        public String getContact() {
            return Account.getEmail();
        }

        @Override
        public String getDescription() {
            // Adding the cart GUID lets a crash report be matched to the cart that was open.
            return DeviceUtils.getReadableOsInfo() + " - " + Cart.getInstance().getGuid();
        }

        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }

        @Override
        public int getMaxRetryAttempts() {
            return 3;
        }
    }

    /**
     * Registers crash reporting against the application instance on every resume; any failure is
     * printed and ignored.
     */
    private void registerCrashReporting() {
        try {
            CrashManager.register(PurpleRainApp.getLastInstance(), Util.getAppIdentifier(PurpleRainApp.getLastInstance()), new HockeyCrashListener());
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Asks the server whether the last checkout already produced an order. The progress dialog
     * stays up and isCheckingOrder stays true until a callback runs. On success the reply is
     * stored for processDuplicateOrder, or a deferred cart tap is resumed.
     */
    private void checkOrderThenProceed() {
        // The cart id saved at checkout is preferred; without one, the current cart's GUID is
        // used, restored from storage first when it is null.
        String cartId = CartLoader.getLastCartId();
        if (TextUtils.isEmpty(cartId)) {
            if (Cart.getInstance().getGuid() == null) {
                Cart.getInstance().restoreCartGUID();
            }
            cartId = Cart.getInstance().getGuid();

        }
        // Set before the request so begin-button and cart taps made meanwhile wait for the reply.
        isCheckingOrder = true;
        showProgressDialog();
        // A final copy is kept for the callback, which looks up the matching cart by this id.
        final String cardId = cartId;
        final APICallBack callback = new APICallBack() {

            @Override
            public void onSuccess(JSONObject result) {
                boolean isTestCard = TrackerHelper.isTestCard(result);
                boolean isFirstOrder = TextUtils.isEmpty(Account.getLastOrderNo());
                // A duplicate means the order was placed; the cart it came from is cleared and
                // given a new GUID, and the sale is reported to e-commerce tracking as a
                // credit-card order.
                if (result.optBoolean("duplicateOrder", false)) {
                    Cart cart = Cart.CartHolder.findCartByCardId(cardId);
                    if (cart != null) {
                        CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(),
                                CartChangeTracker.CartChangeReason.REASON_DUPLICATED);
                        cart.clear();
                        cart.refreshCartGUID();
                    }
                    String orderId = result.optString("orderID");
                    if (!TextUtils.isEmpty(orderId)) {
                        // The order record is rebuilt locally from the reply for tracking, as a
                        // normal cart paid by card.
                        ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
                        Cart cart1 = Cart.getInstance();
                        cart1.resetNewUpsellOrder();

                        CartOrderSummary orderInfo = new CartOrderSummary();
                        CartOrderSummary.convertPayResponseToOrderInfo(result, orderInfo);
                        Cart.OrderRecord newOrder = new Cart.OrderRecord();
                        newOrder.setResult(result.toString());
                        newOrder.setPaymethod("cc");
                        newOrder.setOrderinfo(orderInfo);
                        TrackerHelper.sendoutEcommerceTracking(StartActivity.this, orderInfo, orderId, product, isTestCard,
                                isFirstOrder, ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD);
                    } else {
                        ErrorReporter.sendExceptionToGA("order id is null from server!");
                    }
                }
                // The saved cart id is dropped whether or not the order was a duplicate, since the
                // check has been answered.
                CartLoader.removeLastCartId();
                checkOrderResult = result;
                isCheckingOrder = false;
                PromoOverlayLog.getInstance().addLog("checkOrder-result", "success");
                try {
                    // A cart tap made during the check is replayed through startShoppingCart,
                    // which now sees isCheckingOrder false and runs processDuplicateOrder itself;
                    // otherwise the reply is processed directly.
                    if (pendingShoppingCart) {
                        startShoppingCart();
                    } else {
                        processDuplicateOrder();
                    }
                }finally {
                    pendingShoppingCart = false;
                }
                dismissProgressDlg();
                // Only a non-duplicate answer offers the saved-cart reminder; after a duplicate,
                // the cart has been cleared.
                if (!result.optBoolean("duplicateOrder", false)) {
                    showCartReminderDialog();
                }
            }

            // A failed check leaves the cart untouched and drops any pending cart tap;
            // checkOrderResult keeps its old value.
            @Override
            public void onFailed(JSONObject result) {
                PromoOverlayLog.getInstance().addLog("checkOrder-result", "failed");
                isCheckingOrder = false;
                pendingShoppingCart = false;
                dismissProgressDlg();
            }
        };
        FreePrintsAPI.getsInstance().checkOrder(cartId, callback);
        PromoOverlayLog.getInstance().addLog("checkOrder-called", "checkOrder-called");
    }

    /**
     * Fetches account data. Success applies it and redraws the count; failure is reported with
     * broadcastResultOfUpdateAccountInfo(false).
     */
    private void refreshAccountInfo() {
        APICallBack callBack = new APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                Account.updateAccountInfo(result);
                updateRemainingCount();
            }

            @Override
            public void onFailed(JSONObject result) {
                Account.broadcastResultOfUpdateAccountInfo(false);
            }
        };
        // The request is skipped while accountUpdateThread is set, so no second update starts
        // before accountHandler finishes the first.
        if (accountUpdateThread == null) {
            Logger2.logDebug("remaincount", "updateAccountInfoAsync--->m_retryTimes_getAccountInfo = " + accountInfoRetryCount);
            FreePrintsAPI.getsInstance().getAccountInfo(callBack);
        }
    }

    /**
     * Redraws the remaining free-print count and sizes its frame by digit count. Signed out, it
     * shows the spinner instead. Any exception is reported as a failed account update.
     */
    private void updateRemainingCount() {
        try {
            if (Account.hasLogin() && remainingCountText != null) {
                Typeface typeFaceLight = FontHelper.getInstance().loadTypeface_light(R.raw.roboto_light,true);
                if (typeFaceLight != null) {
                    remainingCountText.setTypeface(typeFaceLight);
                }
                // Example: 7 uses the 32 dp frame, 45 the 62 dp frame, 150 the 98 dp frame;
                // negative values fall into the 62 dp branch.
                int remaining = Account.getFreeCount();

                // Larger numbers need a wider frame; the negative right margin lets the frame
                // overhang the header edge by a different amount for each width.
                if (remaining > 99) {

                    ((MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = AndroidUtils.dipToPixels(-6);
                    remainingCountFrame.getLayoutParams().width = AndroidUtils.dipToPixels(98);

                } else if (remaining >= 0 && remaining < 10) {

                    ((MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = AndroidUtils.dipToPixels(-62);
                    remainingCountFrame.getLayoutParams().width = AndroidUtils.dipToPixels(32);

                } else {
                    ((MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = AndroidUtils.dipToPixels(-22);
                    remainingCountFrame.getLayoutParams().width = AndroidUtils.dipToPixels(62);
                }

                remainingCountText.setText(String.valueOf(remaining));
                remainingCountText.setVisibility(View.VISIBLE);
                remainingCountProgress.setVisibility(View.GONE);

                // With a count showing, the logo row centres; in the else branch it aligns left
                // and vertically centred.
                logoLayout.setGravity(Gravity.CENTER);
            } else {
                // Signed out, or before the count view exists, a spinner replaces the number.
                remainingCountText.setVisibility(View.GONE);
                remainingCountProgress.setVisibility(View.VISIBLE);
                logoLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            // The mug and photo book entries depend on account data, so they are refreshed with
            // the count.
            updateMugEntry();
            updatePhotoBookLinkVisibility();
        } catch (Exception e) {
            Account.broadcastResultOfUpdateAccountInfo(false);
        }

    }


    /**
     * Runs only while the "app_version_updated" preference is true (it defaults to true, so also
     * on first install) and clears it at once, so auto-login is tried once per flag. Every path
     * ends in requestPO.
     */
    private void autoLoginIfNeeded() {
        if (AppPreferences.instance().getBoolean("app_version_updated", true)) {
            Logger2.logDebug("StartActivity", "checkAutoLogin");
            AppPreferences.instance().putBoolean("app_version_updated", false);
            final String sessionkey;
            final String installedId;
            // Credentials from the regional sibling app ("pb") are preferred. If either value is
            // empty, the tiles app ("pt") is read instead, and its values replace both.
            RegionalAutoLoginReader regionalReader = new RegionalAutoLoginReader().invoke();
            String installId = regionalReader.getInstalledId();
            String sessionKeyId = regionalReader.getSessionkey();
            String type="pb";
            if (TextUtils.isEmpty(installId) || TextUtils.isEmpty(sessionKeyId)) {
                TilesAutoLoginReader tilesReader = new TilesAutoLoginReader().invoke();
                installId = tilesReader.getInstalledId();
                sessionKeyId = tilesReader.getSessionkey();
                type="pt";


            }
            String loginsrc=type;
            sessionkey = sessionKeyId;
            installedId=installId;
            // Without a session key there is nothing to log in with, so only device registration
            // is triggered.
            if (TextUtils.isEmpty(sessionkey)) {
                Logger2.logError("StartActivity", "checkAutoLogin--->sessionkey == null!");
                requestPO();
                return;
            }
            // A found install id is stored before login, so the request uses the sibling app's id.
            if (!TextUtils.isEmpty(installedId)) {
                InstallIdManager.writeInstalledId(installedId);
            }
            // The login runs on a separate max-priority thread; both callbacks continue with
            // requestPO.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    Logger2.logDebug("StartActivity", "checkAutoLogin--->tryAutoLogin, src = " + loginsrc);
                    // loginsrc tells the server which sibling app supplied the key, "pb" or "pt".
                    Account.tryAutoLogin(loginsrc, sessionkey, new Account.AccountCallback() {

                        @Override
                        public void onSuccess(JSONObject result) {
                            if (loginMenuItem != null) {
                                loginMenuItem.setVisible(Account.hasLogin() ? true : false);
                            }
                            updateDrawerForLogin(Account.hasLogin());
                            requestPO();
                        }

                        @Override
                        public void onFailed(JSONObject result) {
                            requestPO();
                        }
                    });



                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            requestPO();
        }
    }

    /**
     * Rebuilds the sortable drawer menu in the order of the remote drawer list. Existing rows are
     * matched by tag, and signed-in users get partner rows, which are inflated and wired on first
     * use. A missing or empty list, or missing containers, leaves the drawer unchanged; any
     * exception is printed.
     */
    private void populatePartnerDrawerItems() {
        try {
            final ArrayList<RemoteConfig.DrawerItem> drawerItems = RemoteConfig.getDrawerList();
            if (drawerItems == null) {
                return;
            }
            if (drawerItems.isEmpty()) {
                return;
            }

            if (menuLinearLayout == null || sortMenuLayout == null) {
                return;
            }

            // The first child of menuLinearLayout is kept and the rest removed; the sort menu is
            // then emptied and refilled.
            if (menuLinearLayout.getChildCount() > 1) {
                menuLinearLayout.removeViews(1, menuLinearLayout.getChildCount() - 1);
            }
            sortMenuLayout.removeAllViews();
            for (int i = 0; i < drawerItems.size(); i++) {
                final RemoteConfig.DrawerItem item = drawerItems.get(i);

                View itemView = null;
                // Finds a known row whose tag equals the item id; remote items that are not
                // partners and match no row are skipped.
                for (View view : drawerViews) {
                    if (view.getTag() != null && item.getId().equals(view.getTag().toString())) {
                        itemView = view;
                        break;
                    }
                }
                // Partner items are not shown to signed-out users, so they are neither created nor
                // added.
                if (item.getId().startsWith("partner_app")) {
                    if (!Account.hasLogin()) {
                        continue;
                    }
                    // The first time a partner id appears, a row is inflated and remembered in
                    // drawerViews, so later rebuilds reuse it through the tag lookup.
                    if (itemView == null) {
                        itemView = LayoutInflater.from(this).inflate(R.layout.drawer_item, sortMenuLayout, false);
                        drawerViews.add(itemView);
                    }
                    ImageView icon = (ImageView) itemView.findViewById(R.id.menu_icon);
                    TextView menuText = (TextView) itemView.findViewById(R.id.menu_text);
                    ImageView notice = (ImageView) itemView.findViewById(R.id.menu_notice);

                    if (icon != null && menuText != null && notice != null) {
                        notice.setVisibility(View.GONE);
                        // Before the first tap, a per-item preference picks the "new" icon URL;
                        // after the first tap, it picks the "tapped" icon.
                        boolean isFirstClicked = AppPreferences.instance().getBoolean("fp_drawer_item_clicked_" + item.getId(), false);
                        ResourceHelper.getInstance().loadImage(isFirstClicked ? item.getIcon_url_tapped() : item.getIcon_url_new(), icon, null);
                        menuText.setText(item.getText());
                    }

                    itemView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Items without a target URL ignore taps.
                            if (TextUtils.isEmpty(item.getTarget_url())) {
                                return;
                            }
                            if (drawerLayout == null) {
                                return;
                            }

                            drawerLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    drawerLayout.closeDrawers();
                                    drawerLayout.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The tapped flag is stored before opening the link,
                                            // so the next rebuild shows the tapped icon even if no
                                            // app handles the URL.
                                            AppPreferences.instance().putBoolean("fp_drawer_item_clicked_" + item.getId(), true);
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(item.getTarget_url()));
                                            try {
                                                startActivity(i);
                                            } catch (ActivityNotFoundException e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                            // The click is reported to the server after the link
                                            // opens; either result is only logged.
                                            FreePrintsAPI.getsInstance().trackDrawerPartnerClick(item.getId(), item.getTarget_url(),
                                                    new APICallBack() {
                                                        @Override
                                                        public void onFailed(JSONObject result) {
                                                            Logger2.logDebug("trackDrawerPartnerClick-onFail",
                                                                    result != null ? result.toString() : "");
                                                        }

                                                        @Override
                                                        public void onSuccess(JSONObject result) {
                                                            Logger2.logDebug("trackDrawerPartnerClick-onSuccess",
                                                                    result != null ? result.toString() : "");
                                                        }
                                                    });
                                        }
                                    }, 300);
                                }
                            }, 200);

                        }
                    });

                    // Tagging with the id lets the next rebuild find this row in drawerViews
                    // instead of inflating another.
                    itemView.setTag(item.getId());

                }
                // A row is detached from any previous parent before it is added, since a view can
                // have only one parent.
                if (itemView != null) {
                    try {
                        if (itemView.getParent() != null) {
                            ((ViewGroup) itemView.getParent()).removeView(itemView);
                        }
                        // The row's last child is made visible for every row placed in the sort
                        // menu.
                        sortMenuLayout.addView(itemView);
                        ((ViewGroup) itemView).getChildAt(((ViewGroup) itemView).getChildCount() - 1).setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
            // Scanning from the bottom, the last visible row gets its last child hidden (INVISIBLE
            // keeps its space); only that one row is changed.
            try {
                for (int i = sortMenuLayout.getChildCount() - 1; i >= 0; i--) {
                    View view = sortMenuLayout.getChildAt(i);
                    // Example: with visible rows A, B and C, only C's last child is hidden; A and
                    // B keep theirs visible from the loop above.
                    if (view.getVisibility() == View.VISIBLE) {
                        ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1).setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports which partner rows a signed-in user could see when the drawer opens. Each partner
     * item adds {name: id, url: target} to one array, and nothing is sent when there are no
     * partners.
     */
    private void trackPartnerImpressions() {
        if (!Account.hasLogin()) {
            return;
        }
        final ArrayList<RemoteConfig.DrawerItem> drawerItems = RemoteConfig.getDrawerList();

        if (drawerItems == null) {
            return;
        }
        if (drawerItems.isEmpty()) {
            return;
        }

        JSONArray items = new JSONArray();
        for (int i = 0; i < drawerItems.size(); i++) {
            RemoteConfig.DrawerItem item = drawerItems.get(i);

            // Only ids starting with "partner_app" are reported, the same test used to show and
            // hide partner rows.
            if (item.getId().startsWith("partner_app")) {
                JSONObject partnerItem = new JSONObject();
                try {
                    partnerItem.put("name", item.getId());
                    partnerItem.put("url", item.getTarget_url());
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                items.put(partnerItem);
            }

        }
        // The request is sent only when at least one partner item was found; the result is only
        // logged.
        if (items.length() > 0) {
            FreePrintsAPI.getsInstance().trackDrawerPartnerImpression(items, new APICallBack() {
                @Override
                public void onFailed(JSONObject result) {
                    Logger2.logDebug("trackDrawerPartnerImpression-onFailed", result != null ? result.toString() : "");
                }

                @Override
                public void onSuccess(JSONObject result) {
                    Logger2.logDebug("trackDrawerPartnerImpression-onSuccess", result != null ? result.toString() : "");
                }
            });
        }

    }

    /**
     * Lets fragments open the drawer; it does nothing before setupActionBarAndDrawer has created
     * the drawer.
     */
    public void backHomeFragmentOpenDraw() {
        if (drawerLayout != null && navigationView != null) {
            drawerLayout.openDrawer(navigationView);
        }
    }

    /**
     * Opens rewards from outside the drawer using the same 200 ms and 300 ms delays. When the
     * rewards welcome is due, that activity starts (without history) before the rewards fragment
     * is shown.
     */
    public void callRewardOperation() {
        if (!NetworkHelper.checkNetworkAvailableAndAlert(this)) {
            return;
        }
        if (drawerLayout == null) {
            return;
        }
        drawerLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                drawerLayout.closeDrawers();
                drawerLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // showRewardFragment repeats this welcome check, so the welcome start is
                        // requested from both places when it is due.
                        if (RewardsManager.getInstance().isShowRewardsWelcome()) {
                            Intent intent = new Intent(StartActivity.this, MyRewardsWelcomeActivity.class);
                            intent.putExtra("from", RewardsManager.EntryPoint.DRAWER);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                        showRewardFragment();
                    }
                }, 300);
            }
        }, 200);
    }

    /**
     * Safe to call when no dialog was created; errors while dismissing, such as a detached window,
     * are printed.
     */
    public void dismissProgressDlg() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Closes the wait dialog from startWaitResotre. Unlike dismissProgressDlg, it does not catch
     * exceptions.
     */
    public void endWaitRestore() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public HomeFragment getM_HomeViewFragment() {
        return homeFragment;
    }

    public HomeBTestFragment getM_HomeViewFragmentBTest() {
        return homeFragmentBTest;
    }

    public HomeCTestFragment getM_HomeViewFragmentCTest() {
        return homeFragmentCTest;
    }

    /**
     * Shown to signed-out users who tap invite. Remote config picks rewards or invite wording, and
     * sign-up opens the sign-in activity on page 0 with SigninActivity.loginFlag set.
     */
    public void gotoEarnBounsPrints() {
        int title = 0;
        int message=0;
        if(RemoteConfig.isShowRewardsOrInviteEarnMessage()){
            title = R.string.REWARDS_MESSAGE_TITLE;
            message=R.string.IREWARDS_MESSAGE_BODY;
        }else {
            title = R.string.INVITE_EARN_MESSAGE_TITLE;
            message = R.string.INVITE_EARN_MESSAGE_BODY;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_SIGN_UP, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(StartActivity.this, SigninActivity.class);
                intent.putExtra("SelectPage", 0);
                // The static flag is set before the sign-in activity starts, so it can read it
                // during creation.
                SigninActivity.loginFlag = true;
                StartActivity.this.startActivity(intent);
                StartActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }).setNegativeButton(R.string.TXT_NO_THANKS, null).create();
        dialog.show();
        // On Marshmallow and later, the message uses the simple line-break strategy; the view
        // exists only after show().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TextView message2 = (TextView) dialog.findViewById(android.R.id.message);
            if (message2 != null) {
                message2.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            }
        }

    }

    /**
     * True only when the most recent fragment shown is the plain HomeFragment; the A/B home
     * variants do not count.
     */
    public boolean isAtHomePage() {
        if (currentFragment != null) {
            return currentFragment instanceof HomeFragment;
        }
        return false;
    }

    /**
     * Deep-link entry to account settings. It retries every 500 ms until no modal fragment is set,
     * the welcome screen is not showing and the window has focus, then shows the reused account
     * fragment.
     */
    public void jumpToAccountSettings() {
        if (modalFragment == null && !isWelcomeShowing && hasWindowFocus()) {
            if (accountFragment == null) {
                accountFragment = AccountSettingsFragment.newInstacne(StartActivity.this);
            }
            showFragment(accountFragment);
            setTitle(resolveString(R.string.account_settings));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
            // When the active deep link targets account settings, it is marked as jumped and
            // saved, so it is not applied again.
            if (DeepLinkManager.sharedController().getFirstUnAppliedDeepLink() != null && DeepLinkManager.sharedController().getActiveDeepLinkType() == DeepLinkManager.TYPE_ACCOUNT_SETTINGS) {
                DeepLinkManager.sharedController().setJumped();
                DeepLinkManager.sharedController().save();
            }
        } else {
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    jumpToAccountSettings();
                }
            }, 500);
        }
    }

    /**
     * Direct entry from the drawer: it shows account settings at once, without the readiness
     * checks and without touching deep-link state.
     */
    public void jumpToAccountSettingsByUser() {
        if (accountFragment == null) {
            accountFragment = AccountSettingsFragment.newInstacne(StartActivity.this);
        }
        showFragment(accountFragment);
        setTitle(resolveString(R.string.account_settings));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

    }

    /**
     * Deep-link entry to contact us; it uses the same readiness checks and 500 ms retry as
     * jumpToAccountSettings.
     */
    public void jumpToFeedbackFragmentFromDeeplink() {
        if (modalFragment == null && !isWelcomeShowing && hasWindowFocus()) {
            showFeedBackFragment();
        } else {
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    jumpToFeedbackFragmentFromDeeplink();
                }
            }, 500);
        }
    }

    /**
     * Handles results from the activities this screen starts with a request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the first-launch welcome screen. Result code 111 also shows home; in
        // every case, the home views are tracked and isWelcomeShowing is cleared.
        if (requestCode == 101) {
            if (111 == resultCode) {
                showHomeFragment();
            }

            TrackerHelper.sendView(this, "and_home");
            TrackerHelper.sendView(this, "com_home");
            isWelcomeShowing = false;
        } else if (LockedRewardsFragment.REQUEST_CODE_DETAIL == requestCode && LockedRewardsFragment.LAYOUT_MODE == resultCode) {
            showHomeFragment();
        }else if(requestCode == 102 && resultCode == 112){
            new Handler().post(new Runnable() {
				@Override
				public void run() {
					System.exit(0);
				}
			});
        }
    }

    /**
     * The screen is kept in portrait whatever configuration arrives; failures are reported, not
     * thrown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Startup order matters: deep links are recorded before the layout exists, Branch and deferred
     * app links are started, then the content view is set, views bound and the home display
     * posted, and finally launch counters and broadcast receivers are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AndroidUtils.sendCPUInfos();
        // A launcher start into a task that already has other activities finishes at once, so
        // tapping the app icon resumes the existing task instead of stacking another home screen.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }
        NotificationController.sharedController().Load();
        setupTransparentStatusBar();
        setTheme(R.style.Theme_VPI);
        registerPushNotification();
        // Set before the home runnable runs, so deep-link jumps wait while the first-launch
        // welcome is pending.
        isWelcomeShowing = isFirstLaunch();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            } catch (Exception ex) {
                Logger2.logError(SelectSizeActivity.class.getSimpleName(), "turn off hardware acceleration failed!");
            }
        }
        // The result of the poor-device check is stored in PurpleRainApp.isResumed.
        PurpleRainApp.isResumed = AndroidUtils.isPoorDevice(this);
        LocalImageManager.getInstance().scanUpdateLocalPhotoItems();

        Intent intent = getIntent();
        // A Facebook app link target in the intent is preferred; otherwise any data URI on the
        // intent is treated as a deep link.
        Uri deepLink = bolts.AppLinks.getTargetUrlFromInboundIntent(this, intent);
        if (deepLink != null) {
            String deepLinkUrl = deepLink.toString();
            if (!TextUtils.isEmpty(deepLinkUrl)) {
                DeepLinkManager.sharedController().handleOpenIntentString(deepLinkUrl, DeepLinkManager.DeepLinkSource.FACEBOOK);
                processDeeplink(deepLinkUrl);
            }

        } else {
            String intentString = intent.getDataString();
            if (!TextUtils.isEmpty(intentString)) {
                DeepLinkManager.sharedController().handleOpenIntent(intent);
                processDeeplink(intentString);
            }
        }
        // Reset on every creation, so requestPO delays device registration until this instance's
        // Branch session reports.
        isBranchInitDone = false;
        // Branch is skipped entirely when remote config disables it; isBranchInitDone then stays
        // false and requestPO always waits 4000 ms.
        if (!RemoteConfig.isClientBranchDisable()) {
            Branch branch = Branch.getInstance(getApplicationContext());
            if (branch != null) {
                branch.initSession(new Branch.BranchReferralInitListener() {

                    @Override
                    public void onInitFinished(JSONObject jsonObject, BranchError error) {
                        Logger2.logDebug("onInitFinished", jsonObject == null ? "" : jsonObject.toString());
                        // On success, a "kDeepLinkUrl" value in the session data is handed to the
                        // deep-link manager, which returns the URL to jump to. That URL starts the
                        // product flow and the page jump.
                        if (error == null) {
                            String deepLinkUrl = jsonObject.optString("kDeepLinkUrl");
                            if (!TextUtils.isEmpty(deepLinkUrl)) {
                                // process the deep link
                                String hackDeeplinkUrl = DeepLinkManager.sharedController().handleOpenIntentString(deepLinkUrl, jsonObject);
                                // Branch now owns the link, so no instance is marked for finishing
                                // in onResume.
                                pendingDeeplinkOwner = null;
                                DeepLinkManager.sharedController().dealWithDeepLinkPCU(StartActivity.this, UpsellManager.UpsellSource.PCU_FROM_DEEPLINK);
                                DeepLinkManager.sharedController().processDeepLinkJump(StartActivity.this, hackDeeplinkUrl);
                            }
                            // Only while a modal fragment is set does the promo overlay show here;
                            // otherwise device registration is posted below.
                            if (modalFragment != null) {
                                try {
                                    PromoOverlayController.getInstance().showPromoOverlayDialog(StartActivity.this);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        } else {
                            Logger2.logInfo("MyApp", error.getMessage());
                        }
                        // Marked done even on error, so requestPO stops delaying registration.
                        isBranchInitDone = true;
                        if (modalFragment == null) {
                            uiHandler.post(deviceRegisterRunnable);
                        }
                    }
                }, getIntent().getData(), this);
            }
        }
        // Fetches a deferred Facebook app link. When it matches the deep link now active, the jump
        // is performed and the promo overlay is shown on the main thread.
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData != null) {
                    String url = appLinkData.getTargetUri().toString();
                    if (!TextUtils.isEmpty(url)) {
                        DeepLinkManager.sharedController().handleOpenIntentString(url, DeepLinkManager.DeepLinkSource.FACEBOOK);
                        // The deferred link replaces any link from the intent, so the processing
                        // flag and owner are cleared; this keeps onResume from finishing this
                        // instance and lets the cart reminder appear again.
                        isProcessingDeeplink = false;
                        pendingDeeplinkOwner = null;
                        DeepLinkManager deepLinkManager = DeepLinkManager.sharedController();
                        // Handling the URL may not make it the active deep link; the jump only
                        // happens when it did.
                        if (deepLinkManager.isActiveDeepLinkEqualTo(url)) {
                            deepLinkManager.processDeepLinkJump(StartActivity.this, url);
                            try {
                                PromoOverlayController.getInstance().showPromoOverlayDialogOnMainThread(StartActivity.this, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    Logger2.logDebug("deeplink_test", "facebook---appLinkData = null!");
                }

            }
        });
        // 在fetchDeferredAppLinkData之后
        AorBTestHelper.setUserAttributes();

        // The layout must be set before bindViews and before the posted home runnable looks up the
        // toolbar.
        setContentView(R.layout.welcome_home_actionbar_activity);

        bindViews();
        // Posted rather than called, so the home build runs after onCreate returns;
        // experimentLoadedReceiver may repost it.
        uiHandler.post(showHomeRunnable);
        FontHelper.getInstance().prepareTypeFaceFile();

        // Counts launches. The value 0 means this is the first launch after install; it then
        // reports an install event, clears the image disk cache and stores the version code. Any
        // other value reports an update event.
        int appLaunchTime = AppPreferences.instance().getInt("App_Launch_Time", 0);

        if (appLaunchTime == 0) {
            TrackerHelper.tuneMeasureEvent("install");
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
            int versionCode = AppVersion.getVersionCode(this);
            AppPreferences.instance().putInt("version_code", versionCode);

            TrackerHelper.doGADimensionByAppLaunch(true);
        } else {
            TrackerHelper.tuneMeasureEvent("update");
            TrackerHelper.doGADimensionByAppLaunch(false);
        }

        // Incremented on every creation, including ones that are not first launches.
        AppPreferences.instance().putInt("App_Launch_Time", appLaunchTime + 1);

        // These four receivers live for the life of the activity and are removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountInfoReceiver, new IntentFilter("refresh_remain_count"));
        LocalBroadcastManager.getInstance(this).registerReceiver(holidayCardStatusReceiver, new IntentFilter("refresh_holiday_card_status"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rewardsBadgeReceiver, new IntentFilter(RewardsManager.TAG + "_new_badge"));
        LocalBroadcastManager.getInstance(this).registerReceiver(experimentLoadedReceiver, new IntentFilter(AorBTestHelper.kExperimentLoaded));
        FacebookGalleryProvider.registerTokenForFacebook();
        InstagramGalleryProvider.registerTokenForInstagram();


    }

    /**
     * Resets the order-check state, cancels the background task if one was created, and removes
     * the broadcast receivers before calling super.
     */
    @Override
    protected void onDestroy() {
        isCheckingOrder = false;
        pendingShoppingCart = false;
        checkOrderResult = null;
        // orderCheckTask is null unless assigned elsewhere; cancel(true) interrupts it if running.
        if (orderCheckTask != null) {
            orderCheckTask.cancel(true);
        }
        // orderLoadFinishedReceiver is registered only by startWaitResotre, so it is unregistered
        // here with the rest inside one try; any exception is ignored and super.onDestroy still
        // runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(accountInfoReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(holidayCardStatusReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(rewardsBadgeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(experimentLoadedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderLoadFinishedReceiver);
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    /**
     * Back returns to home from any other fragment and is consumed; on home it falls through to
     * the default back handling. Menu closes the drawer. Any exception, such as a null home
     * fragment, is printed and default handling is used.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Example: on the orders page, back shows home and resets the toolbar title; a
                // second back, now on home, reaches super.
                if (!homeFragment.isVisible()) {
                    showFragment(homeFragment);
                    setTitle(null);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // The menu key only closes the drawer here.
                drawerLayout.closeDrawers();
                return true;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles an intent delivered to the existing instance. JUMP_TO_PAGE 0 shows home, 1 account
     * settings and 2 contact us; any other value (default -1) replaces the stored intent and keeps
     * its notification id.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            handleIntentData(intent);
            int jump = intent.getIntExtra("JUMP_TO_PAGE", -1);
            if (jump == 0) {
                showFragment(homeFragment);
                setTitle(null);
            } else if (jump == 1) {
                jumpToAccountSettings();
            } else if (jump == 2) {
                jumpToFeedbackFragmentFromDeeplink();
            } else {
                // The intent is stored so onResume sees extras such as
                // INTENT_PARAM_JUMP_TO_SELECT_PHOTO.
                setIntent(intent);
                saveNotificationMsgId(intent);
            }

        }

    }

    /**
     * Menu items route to welcome, the cart, invite-and-earn or the shared menu handler; the
     * matched cases return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item leaves to the welcome screen and finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            goBackToWelcome();

        } else if (item.getItemId() == R.string.navigate_cart) {
            startShoppingCart();

        } else if (item.getItemId() == R.string.navigate_share) {
            Intent intent = new Intent(StartActivity.this, FBYInviteAndEarnActivity.class);
            intent.putExtra("from", RewardsManager.EntryPoint.DRAWER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (item.getItemId() == R.id.navigate_next) {
        } else {
            // Items not matched here go to the shared handler, whose return value is passed back.
            return NavigationHelper.CommangMenuOperation(StartActivity.this, this, 0, item);

        }
        return true;
    }

    /**
     * Stops usage tracking, drops the promo overlay receiver and closes the drawer so it is closed
     * on return.
     */
    @Override
    protected void onPause() {
        try {
            Tracking.stopUsage(this);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);

        }
        // Paired with registerPromoOverlayReceiver in onResume, so the overlay is only received
        // while this screen is in front.
        unregisterPromoOverlayReceiver();
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Refreshes per-visit state: tracking, crash reporting, the login menu item, the
     * minimum-version check and the drawer wiring. It may finish this instance when another one
     * owns the deep link, consumes a one-shot photo-selection request, and rebuilds the partner
     * rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Home-Start");
        TrackerHelper.sendView(this, "sc_home");

        // Registered on every resume and removed in onPause, so the two stay paired.
        registerPromoOverlayReceiver();
        try {
            registerCrashReporting();
            Tracking.startUsage(this);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        invalidateOptionsMenu();

        // The login menu item is shown only while signed in; it is null until the menu has been
        // created.
        if (loginMenuItem != null) {
            if (Account.hasLogin()) {
                loginMenuItem.setVisible(true);
            } else {
                loginMenuItem.setVisible(false);
            }
        }
        // Below the required version, the update dialog is shown; the rest of resume still runs.
        if (!AppVersion.meetMinimumVersion(this)) {
            AppVersion.showUpdateDialog(this);
        }
        // Rewired on each resume, so drawer rows reflect a login or logout made on another screen.
        setupDrawerClickListeners();
        boolean wasProcess = isProcessingDeeplink;
        Logger2.logDebug("deeplink", toString());
        // When two home instances exist and the other one started deep-link handling, this one
        // finishes and clears the owner, leaving the other to complete the jump.
        if (isProcessingDeeplink && pendingDeeplinkOwner != null && !pendingDeeplinkOwner.equals(this)) {
            Logger2.logDebug("deeplink", "finish--->" + this);
            pendingDeeplinkOwner = null;
            finish();

        }

        // The extra is removed after use, so a later resume with the same intent does not open
        // photo selection again.
        if (getIntent() != null && getIntent().getBooleanExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false)) {
            HomeFragment.startSelectPhoto(this);
            getIntent().removeExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO");
        }
        // Restored here in case a delayed drawer launch never ran and left the double-tap guard
        // off.
        clickEnabled = true;
        // Runs on every resume, so remote drawer changes and login state are applied to the
        // partner rows.
        populatePartnerDrawerItems();
    }

    @Override
    protected void onStart() {
        Logger2.appendScreenLog("Action", "Home Shown");
        super.onStart();
    }

    /**
     * Marks this instance as the deep-link owner, which also suppresses the cart reminder, then
     * lets the deep-link manager start any product flow and page jump for the URL.
     */
    public void processDeeplink(String deeplinkUrl) {
        isProcessingDeeplink = true;
        pendingDeeplinkOwner = this;
        DeepLinkManager.sharedController().dealWithDeepLinkPCU(this, UpsellManager.UpsellSource.PCU_FROM_DEEPLINK);
        DeepLinkManager.sharedController().processDeepLinkJump(StartActivity.this, deeplinkUrl);
    }

    /**
     * Shows the non-live server environment name in the toolbar; on live, the label is hidden. It
     * is called during setup and after an environment switch, and exceptions such as a missing
     * view are printed.
     */
    public void refreshServerKindTextView() {
        try {
            if (ServerUrls.serverKind() == ServerUrls.ServerKind.LIVE) {
                serverKindText.setVisibility(View.GONE);
            } else {
                serverKindText.setText(ServerUrls.serverKind().name());
                serverKindText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }



    /**
     * Starts device registration and promo loading. Once Branch has reported, it is posted now;
     * otherwise it waits 4000 ms, so deep-link data from Branch can arrive first. It is called
     * after every auto-login outcome.
     */
    public void requestPO() {
        if (isBranchInitDone) {
            uiHandler.post(deviceRegisterRunnable);
        } else {
            uiHandler.postDelayed(deviceRegisterRunnable, 4000);
        }
    }



    /**
     * A null or empty title shows the brand image and, 300 ms later, the begin button; any other
     * title hides both and shows it as the subtitle. Both reward branding views are always hidden.
     */
    @Override
    public void setTitle(CharSequence title) {
        try {
            // equals("") matches only an empty String title.
            if (title == null || title.equals("")) {
                brandingImage.setVisibility(View.VISIBLE);
                brandingImage.setImageResource(R.drawable.action_bar_branding);
                subtitleText.setVisibility(View.GONE);
                if(beginButton!=null) {
                    // The begin button reappears after a delay, so it shows once the home fragment
                    // has replaced the previous page.
                    beginButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            beginButton.setVisibility(View.VISIBLE);
                        }
                    }, 300);
                }
            } else {
                brandingImage.setVisibility(View.GONE);
                subtitleText.setText(title);
                subtitleText.setVisibility(View.VISIBLE);
                if(beginButton!=null) {
                    beginButton.setVisibility(View.GONE);

                }
            }
            // Reward branding is hidden on every title change; setRewardsLogo in
            // showRewardFragment runs after setTitle.
            findViewById(R.id.welcome_action_bar_branding_reward).setVisibility(View.GONE);
            findViewById(R.id.welcome_action_bar_branding_reward_fr).setVisibility(View.GONE);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Shows contact us using one reused fragment, with its title and standard navigation mode.
     */
    public void showFeedBackFragment() {

        if (feedbackFragment == null) {
            feedbackFragment = new ContactUsFragment();
        }
        showFragment(feedbackFragment);

        setTitle(resolveString(R.string.contact_us));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

    }

    /**
     * Puts a fragment into root_layout and remembers it as current. A null fragment is ignored.
     * The toolbar and status bar switch to reward colours only for MyRewardsFragment.
     */
    protected void showFragment(Fragment fragment) {
        if (fragment == null)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fragment already added (for example one that was detached) is reattached instead of
        // being added again.
        if (fragment.isAdded()) {
            ft.attach(fragment);
        } else {
            // Normally the new page replaces the content. When an A/B home variant is current, the
            // page is added on top and pushed to the back stack, so back returns to the variant.
            if(currentFragment!=homeFragmentBTest&&currentFragment!=homeFragmentCTest) {
                ft.replace(R.id.root_layout, fragment);
            }else {
                ft.add(R.id.root_layout,fragment);
                ft.addToBackStack(null);
            }
        }

        // If the state is already saved, commit throws IllegalStateException; the fallback commits
        // allowing state loss, so navigation still happens.
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            try{
                ft.commitAllowingStateLoss();
            }catch (Exception ex){
                ThrowableExtension.printStackTrace(ex);
            }

        }
        // Set even if both commits failed, so currentFragment reflects the request rather than the
        // screen.
        currentFragment = fragment;
        if(drawerLayout!=null) {
            // Guarded by drawerLayout because the status bar colour is set on the drawer, which
            // exists only after setupActionBarAndDrawer.
            if (fragment instanceof MyRewardsFragment) {
                drawerLayout.setStatusBarBackground(R.color.reward_color_status_bar);
                getmToolbar().setBackgroundResource(R.color.reward_color_primary);
            } else {
                drawerLayout.setStatusBarBackground(R.color.dark_primary_color);
                getmToolbar().setBackgroundResource(R.color.primary_color);
            }
        }

    }

    /**
     * Returns to home, resets the toolbar to branding, and rewires the drawer rows.
     */
    public void showHomeFragment() {
        showFragment(homeFragment);
        setTitle(null);
        setupDrawerClickListeners();

    }

    public void showInviteAndEarnFragment() {
        // The baseline variant of the "invite_ui" experiment uses InviteAndEarnFragment, other
        // variants use InviteAndEarnFragment2; each is created once and reused.
        if(Account.isVariationBaseline("invite_ui")){
            if (inviteEarnVariantFragment == null) {
                inviteEarnVariantFragment = InviteAndEarnFragment.newInstacne(RewardsManager.EntryPoint.DRAWER);
            }
            showFragment(inviteEarnVariantFragment);
        }else {
            if (inviteEarnFragment == null) {
                inviteEarnFragment = InviteAndEarnFragment2.newInstacne(RewardsManager.EntryPoint.DRAWER);
            }
            showFragment(inviteEarnFragment);
        }
        setTitle(resolveString(R.string.TXT_TITLE_INVITE_AND_EARN));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

    }

    /**
     * Shows the shared loading dialog, created once and reused, unless the activity is finishing.
     * It cannot be cancelled by the user, so it stays until dismissProgressDlg or endWaitRestore.
     */
    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        try {

            if (progressDialog == null) {

                progressDialog = new ProgressDialog(this);
            }

            progressDialog.setTitle(R.string.TXT_LOADING);
            progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);

            progressDialog.show();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

    }

    /**
     * Shows rewards after a network check, starting the rewards welcome activity first when it is
     * due. The fragment is created once and reused, and the reward logo is applied after the
     * title.
     */
    public void showRewardFragment() {
        if (!NetworkHelper.checkNetworkAvailableAndAlert(this)) {
            return;
        }
        // NO_HISTORY keeps the welcome page off the back stack once the user leaves it.
        if (RewardsManager.getInstance().isShowRewardsWelcome()) {
            Intent intent = new Intent(StartActivity.this, MyRewardsWelcomeActivity.class);
            intent.putExtra("from", RewardsManager.EntryPoint.DRAWER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
        if (rewardsFragment == null) {
            rewardsFragment = MyRewardsFragment.newInstance(RewardsManager.EntryPoint.DRAWER, null);
        }

        showFragment(rewardsFragment);
        setTitle(resolveString(R.string.TXT_REWARDS));
        setRewardsLogo();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * A cart tap during an order check is deferred; the check's callback replays it. Otherwise a
     * pending duplicate reply is handled first, and the cart opens only when there was none.
     */
    public void startShoppingCart() {
        if (isCheckingOrder) {
            pendingShoppingCart = true;
        } else {
            if (!processDuplicateOrder()) {
                openCart();
            }
        }
    }

    /**
     * Shows the loading dialog while saved orders load, then listens for
     * "save_order_load_finished" to continue to the cart. It returns early when the dialog is
     * already showing, so the receiver is not registered twice.
     */
    public void startWaitResotre() {
        try {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            // A second call while waiting does nothing.
            if (progressDialog.isShowing()) {
                return;
            }
            progressDialog.setTitle(R.string.TXT_LOADING);
            progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);

            progressDialog.show();

            // Unregistering first keeps a single registration if the dialog was dismissed and this
            // is called again.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(orderLoadFinishedReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(orderLoadFinishedReceiver, new IntentFilter("save_order_load_finished"));
        } catch (Exception ex) {
        }

    }

    /**
     * Reads auto-login credentials left by the sibling app for this build's region. It first tries
     * that app's "pref_autologin" preferences through a package context, then its user_info
     * content provider when the session key or client id is missing.
     */
    private class RegionalAutoLoginReader {
        private String installedId;
        private String sessionkey;

        public String getInstalledId() {
            return installedId;
        }

        public String getSessionkey() {
            return sessionkey;
        }

        /**
         * Returns this so the caller can chain getters. Both values start as null, and any failure
         * leaves them null or partly filled.
         */
        public RegionalAutoLoginReader invoke() {
            installedId = null;
            sessionkey = null;
            try{
                Context targetContext = null;
                // Regions without a matching branch leave the context null, so only the content
                // provider query is tried.
                if (RegionConfig.isUS()) {
                    targetContext = createPackageContext("com.alnoro.wrendaus", 0);
                } else if (RegionConfig.isUK()) {
                    targetContext = createPackageContext("com.planetart.wrendauk", 0);
                } else if (RegionConfig.isDE()) {
                    targetContext = createPackageContext("com.planetart.wrendade", 0);
                } else if (RegionConfig.isFR()) {
                    targetContext = createPackageContext("com.planetart.wrendafr", 0);

                } else if (RegionConfig.isIT()) {
                    targetContext = createPackageContext("com.planetart.wrendait", 0);

                } else if (RegionConfig.isES()) {
                    targetContext = createPackageContext("com.planetart.wrendaes", 0);

                } else if (RegionConfig.isIE()) {
                    targetContext = createPackageContext("com.planetart.wrendaie", 0);
                }
                // A package that is not installed throws in createPackageContext and is caught
                // below, leaving both values null.
                if (targetContext != null) {
                    SharedPreferences pref = targetContext.getSharedPreferences("pref_autologin", Context.MODE_PRIVATE);
                    sessionkey = pref.getString("autologin_sessionkey", null);
                    installedId = pref.getString("client_id", null);
                }
            } catch (Exception ex) {
                Logger2.logError("Not data shared", ex.toString());

            }

            // The provider is queried when either value is still empty; its first row overwrites
            // both values.
            if (TextUtils.isEmpty(sessionkey) || TextUtils.isEmpty(installedId)) {
                ContentResolver cr = getContentResolver();
                Cursor cursor = null;
                try {
                    // The authority is the regional package name and the path is user_info/0; only
                    // the session key and client id columns are requested.
                    cursor = cr.query(Uri.parse(String.format("content://%s/user_info/0", RegionConfig.getPBPackageName())), new String[]{"autologin_sessionkey",
                            "client_id",}, null, new String[]{}, null);
                    // An empty cursor leaves the values as they were; the cursor is always closed
                    // in finally.
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            int sessionKeyColumn = cursor.getColumnIndex("autologin_sessionkey");
                            int clientId = cursor.getColumnIndex("client_id");
                            sessionkey = cursor.getString(sessionKeyColumn);
                            installedId = cursor.getString(clientId);
                            Logger2.logDebug(TAG, "user info = clientId = " + installedId);
                        }
                    }
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }


            }
            return this;
        }
    }

    /**
     * Reads auto-login credentials from the tiles sibling app, the same way as
     * RegionalAutoLoginReader but with a country value. The result is accepted only when that
     * country matches this app's configured country.
     */
    private class TilesAutoLoginReader {
        private String installedId;
        private String sessionkey;

        public String getInstalledId() {
            return installedId;
        }

        public String getSessionkey() {
            return sessionkey;
        }

        /**
         * Unlike the regional reader, the fields stay null unless the country matches; the local
         * copies hold the values read.
         */
        public TilesAutoLoginReader invoke() {
            String tilesSessionKey = null;
            String tilesClientId = null;
            String country = null;
            try {
                Context targetContext = createPackageContext("com.planetart.fptiles.ww", 0);
                if (targetContext != null) {
                    SharedPreferences pref = targetContext.getSharedPreferences("pref_autologin", Context.MODE_PRIVATE);
                    tilesSessionKey = pref.getString("autologin_sessionkey", null);
                    tilesClientId = pref.getString("client_id", null);
                    country = pref.getString("country", null);
                }
            } catch (Exception ex) {
                Logger2.logError("Not data shared", ex.toString());

            }

            // The provider is queried when the key, client id or country is missing from
            // preferences, and its first row overwrites all three.
            if (TextUtils.isEmpty(tilesSessionKey) || TextUtils.isEmpty(tilesClientId) || TextUtils.isEmpty(country)) {
                ContentResolver cr = getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = cr.query(Uri.parse(String.format("content://%s/user_info/0", "com.planetart.fptiles.ww")), new String[]{"autologin_sessionkey",
                            "client_id", "country"}, null, new String[]{}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            int sessionKeyColumn = cursor.getColumnIndex("autologin_sessionkey");
                            int clientIdColumn = cursor.getColumnIndex("client_id");
                            tilesSessionKey = cursor.getString(sessionKeyColumn);
                            tilesClientId = cursor.getString(clientIdColumn);
                            country = cursor.getString(cursor.getColumnIndex("country"));
                            Logger2.logDebug(TAG, "user info = sessionKey = " + sessionkey + "  clientId = " + installedId);
                        }
                    }
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }


            }
            // The login is only taken over when it belongs to this app's country.
            if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase(PurpleRainApp.getLastInstance().getString(R.string.app_country))) {
                // Example: tiles data with country "uk" in an app whose country string is "UK" is
                // accepted, since the comparison ignores case; an empty or different country
                // leaves both values null.
                sessionkey = tilesSessionKey;
                installedId = tilesClientId;
            }
            // Returning this lets autoLoginIfNeeded read both getters in one chain; null results
            // make it fall through to the empty session key check.
            return this;
        }
    }
}
