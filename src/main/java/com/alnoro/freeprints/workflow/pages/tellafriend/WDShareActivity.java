/*
 * Presents a transparent share screen whose bottom-sheet menu offers Facebook, Twitter, SMS and
 * email invitations, and closes itself once a share is handed off or the sheet is dismissed.
 * onResume shows the menu, and onConfigurationChanged rebuilds it; each item click starts its
 * share and dismisses the sheet. A Twitter share calls inviteAndEarnAsync, which registers the
 * invite on a background thread and posts code 2 or 3 to messageHandler, while a Facebook share
 * error posts code 1. The handler shows a toast, broadcasts a refresh on success, and finishes the
 * activity. initShare must create the Facebook CallbackManager before shareOnFacebook registers
 * with it, and onActivityResult forwards results to it.
 */
package com.alnoro.freeprints.workflow.pages.tellafriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

public class WDShareActivity extends FBYActivity {
    /**
     * Created lazily by showProgressDialog and set back to null by dismissProgressDialog, so each
     * show after a dismiss builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in initShare during onCreate; shareOnFacebook registers its callback here, and
     * onActivityResult feeds it activity results so that callback fires.
     */
    protected CallbackManager callbackManager;
    protected ShareDialog shareDialog;
    /**
     * Hosts the share menu; dismissing it finishes the activity through sheetDismissListener,
     * unless that listener was removed first.
     */
    protected BottomSheetLayout bottomSheet;
    private LinearLayout blankLayer;
    /**
     * Screen dimensions measured once in onCreate, ordered by size rather than by width and
     * height, so they stay fixed when the device rotates.
     */
    private int longerSide;
    private int shorterSide;
    /**
     * Read from the "from_rewards" intent extra. It suppresses the success toast, selects the
     * plain share menu, and is passed as canShowReward to the message builders.
     */
    private boolean fromRewards;

    /**
     * Runs on the thread that created the activity, so background results from inviteAndEarnAsync
     * reach the UI here. Codes: 0 registers a Twitter invite, 1 and 5 show the error text from the
     * "exception" bundle key, 2 is success, 3 is failure, 4 registers a Facebook invite behind a
     * progress dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // twitter
                    inviteAndEarnAsync("TWITTER");
                    break;
                case 1: // facebook error
                case 5:
                    dismissProgressDialog();
                    Bundle msgBundle = msg.getData();
                    CustomToast t = CustomToast.makeText(WDShareActivity.this, msgBundle.getString("exception"), Toast.LENGTH_SHORT);
                    t.show();
                    break;
                case 2:// success
                    dismissProgressDialog();
                    if (!fromRewards) {
                        String msgString = String.format(RegionConfig.getString(R.string.DLG_TEXT_INVITE_SUCCESS), Account.getEarnedFreedCount());
                        CustomToast toast = CustomToast.makeText(WDShareActivity.this, msgString, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    // On success, a local broadcast with action "refresh_remain_count" lets
                    // listeners update their remaining count, and RewardsManager reloads its
                    // rewards.
                    Intent updateRemainCountInRewards = new Intent();
                    updateRemainCountInRewards.setAction("refresh_remain_count");
                    LocalBroadcastManager.getInstance(WDShareActivity.this).sendBroadcast(updateRemainCountInRewards);
                    RewardsManager.getInstance().refreshRewards(null);
                    break;
                case 3: // fail, show the fail reason
                    dismissProgressDialog();
                    // The toast is skipped when the account has no fail reason, but the activity
                    // still finishes below.
                    if (Account.getFailReason() != null) {
                        CustomToast toast = CustomToast.makeText(WDShareActivity.this, Account.getFailReason(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case 4:// facebook event
                    showProgressDialog();
                    inviteAndEarnAsync("FACEBOOK");
                    break;
            }
            // finish the activity
            finish();
        }
    };

    /**
     * Any dismissal of the sheet, by swipe or after a menu click, closes the whole activity while
     * this listener is attached.
     */
    OnSheetDismissedListener sheetDismissListener = new OnSheetDismissedListener() {
        @Override
        public void onDismissed(BottomSheetLayout bottomSheetLayout) {
            WDShareActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_transparent);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Defaults to false when the caller sets no extra.
        fromRewards = getIntent().getBooleanExtra("from_rewards", false);

        // Example: a 1080x1920 portrait display gives longerSide 1920 and shorterSide 1080.
        if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
            longerSide = displaymetrics.widthPixels;
            shorterSide = displaymetrics.heightPixels;
        } else {
            longerSide = displaymetrics.heightPixels;
            shorterSide = displaymetrics.widthPixels;
        }

        // Setup the BottomSheet
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        blankLayer = (LinearLayout) findViewById(R.id.layer_blank);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) blankLayer.getLayoutParams();
        // In landscape the blank layer gets width shorterSide and height longerSide; in portrait
        // it gets width longerSide and height shorterSide. With 1080x1920 in portrait, that is
        // 1920 wide by 1080 tall.
        if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
            lp.width = shorterSide;
            lp.height = longerSide;
        } else {
            lp.width = longerSide;
            lp.height = shorterSide;
        }
        blankLayer.setLayoutParams(lp);
        if (blankLayer != null) {
            // A tap on the blank area outside the sheet closes the activity.
            blankLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Runs after the layout is set up, so callbackManager exists before onResume can show the
        // menu.
        initShare(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger2.i("Twitter", "onNewIntent");
    }

    @Override
    protected void onResume() {
        // Shows the menu only if it is not already up, so returning from another app or dialog
        // does not stack a second sheet.
        if (!bottomSheet.isSheetShowing()) {
            showMenuSheet(MenuSheetView.MenuType.GRID);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets the blank layer to longerSide by shorterSide in both orientations, using the sizes
     * measured in onCreate. Example: 1080x1920 gives 1920 wide by 1080 tall.
     */
    private void updateLayoutSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) blankLayer.getLayoutParams();

        if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
            lp.width = longerSide;
            lp.height = shorterSide;
        } else {
            lp.width = longerSide;
            lp.height = shorterSide;
        }
        blankLayer.setLayoutParams(lp);
    }

    @Override
    protected void onNavBarStateChanged(boolean isHidden) {
        updateLayoutSize();
        // A NullPointerException from peeking the sheet is swallowed, so a navigation bar change
        // never crashes the screen.
        try {
            bottomSheet.peekSheet();
        } catch (NullPointerException e) {
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dismiss listener is removed before the sheet is dismissed so the rebuild does not
        // finish the activity; showMenuSheet attaches the listener again.
        if (bottomSheet.isSheetShowing()) {
            bottomSheet.removeOnSheetDismissedListener(sheetDismissListener);
            bottomSheet.dismissSheet();
            showMenuSheet(MenuSheetView.MenuType.GRID);
        }
    }

    /**
     * Builds a new MenuSheetView each call. The layout is resized first so the sheet matches the
     * current screen, and the dismiss listener is added last.
     */
    public void showMenuSheet(MenuSheetView.MenuType viewType) {
        updateLayoutSize();
        final MenuSheetView menuSheetView =
                new MenuSheetView(this, viewType, getResources().getString(R.string.navigate_share), new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // After the selected share starts, the sheet is always dismissed below.
                        // That dismissal finishes the activity unless the listener was removed, as
                        // the Twitter branch does.
                        switch (item.getItemId()) {
                            case R.id.share_facebook:
                                shareOnFacebook();
                                break;
                            case R.id.share_twitter:
                                shareTwitterInvite();
                                // Custom share: don't finish when the sheet is dismissed
                                bottomSheet.removeOnSheetDismissedListener(sheetDismissListener);
                                break;
                            case R.id.share_sms:
                                sendSms();
                                break;
                            case R.id.share_email:
                                sendEmail();
                                break;
                        }
                        bottomSheet.dismissSheet();
                        return true;
                    }
                });

        // Callers from the rewards screen, or accounts in the baseline "invite_ui" variation, get
        // share_menu; all others get share_menu_inviteearn.
        if (Account.isVariationBaseline("invite_ui") || fromRewards) {
            menuSheetView.inflateMenu(R.menu.share_menu);
        } else {
            menuSheetView.inflateMenu(R.menu.share_menu_inviteearn);
        }
        // Content dimming is turned off, so the transparent window shows whatever lies behind it.
        bottomSheet.setShouldDimContentView(false);
        bottomSheet.showWithSheetView(menuSheetView);

        bottomSheet.addOnSheetDismissedListener(sheetDismissListener);
    }

    private void sendSms() {
        try {
            // An "smsto:" URI with no number lets the user choose recipients in the messaging app.
            // Any failure to start it is ignored, and the finally block closes this activity
            // either way.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            smsIntent.putExtra("sms_body", WDShareActivity.getSmsEmailMessage(fromRewards));
            startActivity(smsIntent);
        } catch (Exception e) {
        } finally {
            finish();
        }
    }

    private void sendEmail() {
        try {
            // A bare "mailto:" URI limits ACTION_SENDTO to email apps and leaves the recipient
            // empty. The activity finishes whether or not an app is found.
            String uriText = "mailto:";
            Uri uri = Uri.parse(uriText);

            Intent mailintent = new Intent(Intent.ACTION_SENDTO, uri);
            mailintent.putExtra(Intent.EXTRA_SUBJECT, RegionConfig.getString(R.string.TXT_SHARE_SMS_EMAIL_SUBJECT));
            mailintent.putExtra(Intent.EXTRA_TEXT, WDShareActivity.getSmsEmailMessage(fromRewards));
            startActivity(mailintent);
        } catch (Exception ex) {
        } finally {
            finish();
        }
    }

    /**
     * Reuses the existing dialog if one is held, resetting its title and message before showing
     * it. Errors are only printed.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(RegionConfig.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        try {

            // The dialog is released only when it is actually showing. Errors are logged through
            // ErrorReporter.
            if (progressDialog != null && progressDialog.isShowing() == true) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            ErrorReporter.log("WDShareActivity", e.toString());
        }
    }

    /**
     * Formats the invite rule with the invite code, then places the result into the region's SMS
     * and email template. Example: rule "Use code %@" and code "AB12" give "Use code AB12", which
     * then fills the template's specifier. A rule with no placeholder is still passed through
     * String.format, and the extra code argument is ignored.
     */
    static String getSmsEmailMessage(boolean canShowReward) {
        String msg = RegionConfig.getString(R.string.TXT_SHARE_SMS_EMAIL);

        String invitation = RemoteConfig.getInviteAndEarnRule(!canShowReward);
        // the rule may use "%@" placeholders; turn the first into a Java format specifier
        invitation = String.format(invitation.contains("%@") ? invitation.replaceFirst("%@", "%s") : invitation, Account.getInviteCode());
        String finalMsg = String.format(msg, invitation);
        return finalMsg;
    }

    /**
     * Does the network call off the main thread and reports back through messageHandler. A
     * positive earned count after the call posts 2 (success); zero or less posts 3 (failure).
     * Either message finishes the activity.
     */
    private void inviteAndEarnAsync(final String source) {
        Thread t = new Thread() {
            public void run() {
                String email = Account.getEmail();
                Account.inviteAndEarnWithEmailSync(email, source);
                int id = 3;
                if (Account.getEarnedFreedCount() <= 0) {
                    id = 3;
                } else {
                    id = 2;
                }
                messageHandler.sendMessage(messageHandler.obtainMessage(id));
            }

        };
        t.start();
    }

    /**
     * Formats the invite rule with the invite code, as getSmsEmailMessage does but without the
     * template. Its result is parsed as a URL by shareOnTwitter and used as the Facebook content
     * URL.
     */
    static String getInviteMessage(boolean canShowReward) {
        String invitation = RemoteConfig.getInviteAndEarnRule(!canShowReward);
        // the rule may use "%@" placeholders; turn the first into a Java format specifier
        invitation = String.format(invitation.contains("%@") ? invitation.replaceFirst("%@", "%s") : invitation, Account.getInviteCode());
        return invitation;
    }

    static String getFacebookInviteText() {
        String invitation = RegionConfig.getString(R.string.TXT_SHARE_INVITE_FACEBOOK);
        return invitation;
    }

    static String getTwitterInviteText() {
        String invitation = RegionConfig.getString(R.string.TXT_SHARE_INVITE_TWITTER);
        return invitation;
    }

    /**
     * A runtime exception while building or starting the tweet closes the activity instead of
     * leaving the transparent screen open.
     */
    private void shareTwitterInvite() {
        try {
            shareOnTwitter(getTwitterInviteText());
        } catch (Exception ex) {
            finish();
        }

    }

    /**
     * The tweet carries the Twitter invite text plus the invite URL built from the remote rule.
     * Request code 100 marks its result in onActivityResult, and the invite is registered right
     * after the composer is launched.
     */
    private void shareOnTwitter(String message) {
        URL url = null;
        Intent shareIntent = null;
        try {
            url = new URL(WDShareActivity.getInviteMessage(fromRewards));
            TweetComposer.Builder builder = new TweetComposer.Builder(this).text(message).url(url);
            shareIntent = builder.createIntent();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        startActivityForResult(shareIntent, 100);
        inviteAndEarnAsync("TWITTER");
    }

    /**
     * The soft keyboard is hidden through a window token: the focused view supplies it, or a
     * throwaway view does when nothing has focus. The window is then set to keep the keyboard
     * hidden, and errors are ignored.
     */
    public void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            // If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } catch (Exception e) {
        }
    }

    /**
     * Sets up the Twitter SDK with the region's configured keys, then creates the Facebook
     * callback manager used by shareOnFacebook and onActivityResult.
     */
    public void initShare(Context context) {

        // Init Twitter SDK
        TwitterAuthConfig authConfig =
                new TwitterAuthConfig(RegionConfig.getString(R.string.twitter_consumer_key), RegionConfig.getString(R.string.twitter_secret_key));
        Twitter.initialize(new TwitterConfig.Builder(this).twitterAuthConfig(authConfig).build());
        callbackManager = CallbackManager.Factory.create();

    }

    private void shareOnFacebook() {
        try {
            shareDialog = new ShareDialog(this);
            // Success and cancel do nothing here. Only an error reaches the handler, as code 1,
            // which toasts the message and finishes the activity.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

                @Override
                public void onSuccess(Sharer.Result result) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    Message msg = messageHandler.obtainMessage(1);
                    String exceptionMsg = error.getMessage();
                    // The bundle is attached only when the error has a message, so the handler
                    // reads the "exception" key from whatever data the message carries.
                    if (exceptionMsg != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("exception", exceptionMsg);
                        msg.setData(bundle);

                    }
                    messageHandler.sendMessage(msg);
                }
            });

            // The link dialog opens only when the Facebook SDK reports it can show link content;
            // otherwise nothing is displayed.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(RegionConfig.getString(R.string.TXT_SYSTEM_SHARE_TITLE))
                        .setContentDescription(getFacebookInviteText()).setContentUrl(Uri.parse(WDShareActivity.getInviteMessage(fromRewards))).build();

                shareDialog.show(content);
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // finish() follows super, so the activity closes even if the default back handling does
        // not.
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Request code 100 is the tweet composer launched by shareOnTwitter; on a successful
        // return the keyboard is hidden.
        if (requestCode == 100 && responseCode == RESULT_OK) {
            hideKeyboard(this);
        }
        // Every result is forwarded so the Facebook ShareDialog can deliver its callback.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, responseCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden before teardown so it does not remain over the screen underneath.
        hideKeyboard(this);
        super.onDestroy();
    }
}
