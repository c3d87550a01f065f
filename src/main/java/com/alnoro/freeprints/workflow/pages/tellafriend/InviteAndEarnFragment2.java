package com.alnoro.freeprints.workflow.pages.tellafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.NetworkHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Invite-and-earn screen: sizes its layout from screen-size ratios, starts Twitter and friend
 * sharing, and turns invite results into toasts through a handler.
 */
public class InviteAndEarnFragment2 extends BaseFragment
  implements DialogInterface.OnCancelListener {
  /**
   * Fractions of the screen width (X) or height (Y) used as view margins on phones.
   */
  private float bonusMarginXRatio = 0.06933333F;
  private float bonusMarginYRatio = 0.022653721F;

  private float containerMarginXRatio = 0.06933333F;
  private float textMarginXRatio = 0.04F;
  private float textMarginYRatio = 0.022653721F;

  /**
   * Replace the X ratios on PAD_3x4 devices; the Y ratios stay the same.
   */
  private float padContainerMarginXRatio = 0.095703125F;
  private float padTextMarginXRatio = 0.04296875F;

  public static InviteAndEarnFragment2 newInstacne(RewardsManager.EntryPoint paramEntryPoint)
  {
    InviteAndEarnFragment2 localInviteAndEarnFragment2 = new InviteAndEarnFragment2();
    Bundle localBundle = new Bundle();
    // onCreateView requires this "from" entry.
    localBundle.putSerializable("from", paramEntryPoint);
    localInviteAndEarnFragment2.setArguments(localBundle);
    return localInviteAndEarnFragment2;
  }

  private RewardsManager.EntryPoint source;
  protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
  private boolean canShowShareDialog;
  private Activity activity;
  private Context context;
  private boolean isSharing = false;

  private CallbackManager callbackManager;
  private ShareDialog shareDialog;
  private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>()
  {
    public void onCancel() {}

    public void onError(FacebookException paramAnonymousFacebookException)
    {
      try
      {

        Message localMessage = handler.obtainMessage(5);
        String str = paramAnonymousFacebookException.getLocalizedMessage();
        if (str != null)
        {
          Bundle localBundle = new Bundle();
          localBundle.putString("exception", str);
          localMessage.setData(localBundle);
        }
        handler.sendMessage(localMessage);
        return;
      }
      catch (Exception localException)
      {
        ThrowableExtension.printStackTrace(localException);
      }
    }

    public void onSuccess(Sharer.Result paramAnonymousResult)
    {
      FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
    }
  };

  /**
   * All invite results come through here so their UI work runs on this handler's looper. Codes 0
   * and 4 show progress and record a Twitter or Facebook invite. Code 2 means credit was earned.
   * Code 3 means none was earned. Codes 1 and 5 carry an error text under "exception".
   */
  private Handler handler = new Handler()
  {
    public void handleMessage(Message paramAnonymousMessage)
    {
      switch (paramAnonymousMessage.what)
      {
        default:
          return;
        case 2:
          dismissProgressDialog();
          String str2 = String.format(RegionConfig.getString(R.string.DLG_TEXT_INVITE_SUCCESS), new Object[] { Integer.valueOf(Account.getEarnedFreedCount()) });
          CustomToast.makeText(context, str2, Toast.LENGTH_LONG).show();
          Intent localIntent = new Intent();
          localIntent.setAction("refresh_remain_count");
          LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
          return;
        case 4:
          showProgressDialog();
          sendInvite("FACEBOOK");
          return;
        case 1:
        case 5:
          dismissProgressDialog();
          // When a Facebook error had no message, no "exception" entry was set, so the text read
          // here is null.
          Bundle localBundle = paramAnonymousMessage.getData();
          CustomToast.makeText(context, localBundle.getString("exception"), Toast.LENGTH_SHORT).show();
          return;
        case 0:
          showProgressDialog();
          sendInvite("TWITTER");
          return;
        case 3:
      }
      // Code 3 ends here: progress is closed, and a toast shows only if the account holds a fail
      // reason.
      dismissProgressDialog();
      if (Account.getFailReason() != null)
        CustomToast.makeText(context, Account.getFailReason(), Toast.LENGTH_LONG).show();
    }
  };
  private TextView bonusText;
  private TextView twitterText;
  private AppCompatButton twitterButton;
  private LinearLayout twitterContainer;
  private TextView friendsText;
  private TextView friendsDetailText;
  private TextView friendsMaximumText;
  private LinearLayout friendsContainer;

  private void shareOnTwitter(String paramString)
  {
    Intent localIntent = null;
    try
    {
      localIntent = new TweetComposer.Builder(getActivity()).text(paramString).url(new URL(getInviteMessage(false))).createIntent();
    }
    catch (MalformedURLException localMalformedURLException)
    {
      ThrowableExtension.printStackTrace(localMalformedURLException);
      return;
    }
    // Request code 100 is the one onActivityResult checks before hiding the keyboard.
    startActivityForResult(localIntent, 100);
    // The invite is recorded as soon as the composer starts. It does not wait for the composer's
    // result.
    sendInvite("TWITTER");
  }

  private ProgressDialog progressDialog;
  static String getTwitterInviteText()
  {
    String str = RegionConfig.getString(R.string.TXT_SHARE_INVITE_TWITTER);
    return str;
  }

  static String getInviteMessage(boolean paramBoolean)
  {
    // The flag is passed inverted. Only the first "%@" becomes "%s", because exactly one argument,
    // the invite code, is formatted in.
    String str1 = RemoteConfig.getInviteAndEarnRule(!paramBoolean);
    if (str1.contains("%@"))
      str1 = str1.replaceFirst("%@", "%s");
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = Account.getInviteCode();
    String str2 = String.format(str1, arrayOfObject);
    return str2;
  }

  private void showProgressDialog()
  {
    try
    {
      // The dialog is reused while it is still held. Failures to show are only logged.
      if (progressDialog == null)
        progressDialog = new ProgressDialog(context);
      progressDialog.setTitle(RegionConfig.getString(R.string.TXT_LOADING) + "...");
      progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
      progressDialog.show();
      return;
    }
    catch (Exception localException)
    {
      ThrowableExtension.printStackTrace(localException);
    }
  }

  private void sendInvite(String platform)
  {
    String str = Account.getEmail();
    Account.inviteAndEarnWithEmail(str, platform, new Account.AccountCallback()
    {
      public void onFailed(JSONObject paramAnonymousJSONObject)
      {
        // The callback may arrive after the fragment has left its activity, so the toast needs
        // this check.
        if (getActivity() != null)
        {
          String str = paramAnonymousJSONObject.optString(HttpHelper.kResponseMessage);
          CustomToast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
        }
      }

      public void onSuccess(JSONObject paramAnonymousJSONObject)
      {
        int i;
        // An earned count of zero or less sends code 3 (no credit); any positive count sends code
        // 2.
        if (Account.getEarnedFreedCount() <= 0)
          i = 3;
        else
          i = 2;
        Message localMessage = handler.obtainMessage(i);
        handler.sendMessage(localMessage);
      }
    });
  }

  private void dismissProgressDialog()
  {
    // Nothing happens unless a dialog is showing. After a dismiss the field is cleared, so the
    // next show builds a new dialog.
    if ((progressDialog == null) || (!progressDialog.isShowing()))
      return;
    progressDialog.dismiss();
    progressDialog = null;
  }

  public void hideKeyboard(Activity paramActivity)
  {
    try
    {
      InputMethodManager localInputMethodManager = (InputMethodManager)paramActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
      View localView = paramActivity.getCurrentFocus();
      // With no focused view, a fresh View stands in so there is still a view to take a window
      // token from.
      if (localView == null)
        localView = new View(paramActivity);
      localInputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 0);
      // Mode 3 (always hidden) is set on the fragment's own activity, not on the one passed in.
      // Any failure, including a null activity, is ignored.
      getActivity().getWindow().setSoftInputMode(3);
      return;
    }
    catch (Exception localException)
    {
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is RESULT_OK, so the keyboard is hidden only after the tweet composer finishes
    // successfully.
    if ((requestCode == 100) && (resultCode == Activity.RESULT_OK))
      hideKeyboard(getActivity());
    if (callbackManager != null)
      callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  public void onCancel(DialogInterface dialog)
  {
    dialog.dismiss();
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    try
    {
      super.onConfigurationChanged(newConfig);
      // Keeps the screen in portrait (1) after any configuration change. Failures are reported
      // rather than thrown.
      activity.setRequestedOrientation(1);

      return;
    }
    catch (Exception localException)
    {
      ErrorReporter.error(localException.toString());
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    int i;
    // The string resource id is both the item id and the title. onOptionsItemSelected matches on
    // these same ids. Entries from the drawer get History; all others get Home.
    if ((source != null) && (source == RewardsManager.EntryPoint.DRAWER))
      i = R.string.history;
    else
      i = R.string.navigate_home;
    menu.add(0, i, 0, i).setShowAsAction(2);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    // The arguments must hold "from", as newInstacne sets. A fragment built without them fails
    // here.
    Bundle localBundle = getArguments();
    source = ((RewardsManager.EntryPoint)localBundle.getSerializable("from"));

    this.isSharing = ((savedInstanceState != null) && (savedInstanceState.getBoolean("STATE_SHARING", false)));
    // The Facebook share dialog reports back only through this callback manager, which
    // onActivityResult feeds, so the manager must exist before any share starts.
    callbackManager = CallbackManager.Factory.create();
    shareDialog = new ShareDialog(this);

    shareDialog.registerCallback(callbackManager, facebookCallback);
    canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);

    // The handler and the progress dialog use these fields, so messages handled before this point
    // would have no context.
    context = getActivity();
    activity = getActivity();
    setHasOptionsMenu(true);

    DisplayMetrics localDisplayMetrics = context.getResources().getDisplayMetrics();

    View localView = inflater.inflate(R.layout.fbyinviteandearn_fragment_b, container, false);

    ImageView localImageView = (ImageView)localView.findViewById(R.id.image_navigation);
    // Phone ratios are the default. PAD_3x4 switches to the wider pad ratios; PHONE_1x2 changes
    // only the banner.
    float f1 = containerMarginXRatio;
    float f2 = textMarginXRatio;
    if (localImageView != null)
      switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()))
      {
        default:
          localImageView.setImageResource(R.drawable.banner_invite_and_earn);
          break;
        case PAD_3x4:
          localImageView.setImageResource(R.drawable.banner_invite_and_earn_pad);
          // For example, on a 1536 px wide pad, 1536 × 0.0957 gives 147 px container margins.
          f1 = padContainerMarginXRatio;
          f2 = padTextMarginXRatio;
          break;
        case PHONE_1x2:
          localImageView.setImageResource(R.drawable.banner_invite_and_earn_spect_ratio_2);
          break;
      }
    bonusText = ((TextView)localView.findViewById(R.id.text_earn_bonus));
    if (bonusText != null)
    {
      LinearLayout.LayoutParams localLayoutParams1 = (LinearLayout.LayoutParams)bonusText.getLayoutParams();
      // Margins are pixels taken from the whole screen, not from the parent. For example, 1080 px
      // wide gives 1080 × 0.0693 ≈ 74 px at each side, and 1920 px high gives about 43 px top and
      // bottom.
      int i = (int)(localDisplayMetrics.widthPixels * bonusMarginXRatio);
      int m = (int)(localDisplayMetrics.heightPixels * bonusMarginYRatio);
      localLayoutParams1.setMargins(i, m, i, m);
      bonusText.setLayoutParams(localLayoutParams1);
    }
    twitterContainer = ((LinearLayout)localView.findViewById(R.id.share_twitter_container));
    if (twitterContainer != null)
    {
      LinearLayout.LayoutParams localLayoutParams2 = (LinearLayout.LayoutParams)twitterContainer.getLayoutParams();
      int j = (int)(localDisplayMetrics.widthPixels * f1);
      int m = (int)(localDisplayMetrics.heightPixels * bonusMarginYRatio);
      localLayoutParams2.setMargins(j, 0, j, m);
      twitterContainer.setLayoutParams(localLayoutParams2);
    }
    twitterText = ((TextView)localView.findViewById(R.id.text_share_twitter));

    if (twitterText != null)
    {
      LinearLayout.LayoutParams localLayoutParams3 = (LinearLayout.LayoutParams)twitterText.getLayoutParams();
      int k = (int)(localDisplayMetrics.widthPixels * f2);
      int m = (int)(localDisplayMetrics.heightPixels * textMarginYRatio);
      localLayoutParams3.setMargins(k, m, k, m);
      twitterText.setLayoutParams(localLayoutParams3);
    }
    twitterButton = ((AppCompatButton)localView.findViewById(R.id.btnTwitterShare));

    if (twitterButton != null)
    {
      LinearLayout.LayoutParams localLayoutParams4 = (LinearLayout.LayoutParams)twitterButton.getLayoutParams();
      int k = (int)(localDisplayMetrics.widthPixels * f2);
      int m = (int)(localDisplayMetrics.heightPixels * textMarginYRatio);
      localLayoutParams4.setMargins(k, 0, k, m);
      twitterButton.setLayoutParams(localLayoutParams4);
      twitterButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView) {
          shareOnTwitter(getTwitterInviteText());
        }
      });
    }
    friendsContainer = ((LinearLayout)localView.findViewById(R.id.share_friends_container));
    if (friendsContainer != null) {
      LinearLayout.LayoutParams localLayoutParams5 = (LinearLayout.LayoutParams)friendsContainer.getLayoutParams();
      int i1 = (int)(localDisplayMetrics.widthPixels * f1);
      int m = (int)(localDisplayMetrics.heightPixels * bonusMarginYRatio);
      localLayoutParams5.setMargins(i1, 0, i1, m);
      friendsContainer.setLayoutParams(localLayoutParams5);
    }

    friendsText = ((TextView)localView.findViewById(R.id.text_share_friends));
    if (friendsText != null)
    {
      LinearLayout.LayoutParams localLayoutParams6 = (LinearLayout.LayoutParams)friendsText.getLayoutParams();
      int i2 = (int)(localDisplayMetrics.widthPixels * f2);
      int m = (int)(localDisplayMetrics.heightPixels * textMarginYRatio);
      localLayoutParams6.setMargins(i2, m, i2, m);
      friendsText.setLayoutParams(localLayoutParams6);
    }
    friendsDetailText = ((TextView)localView.findViewById(R.id.text_share_friends_detail));
    if (friendsDetailText != null)
    {
      LinearLayout.LayoutParams localLayoutParams7 = (LinearLayout.LayoutParams)friendsDetailText.getLayoutParams();
      int i3 = (int)(localDisplayMetrics.widthPixels * f2);
      int m = (int)(localDisplayMetrics.heightPixels * textMarginYRatio);
      localLayoutParams7.setMargins(i3, 0, i3, m);
      friendsDetailText.setLayoutParams(localLayoutParams7);
    }
    friendsMaximumText = ((TextView)localView.findViewById(R.id.text_share_friends_maximum));
    if (friendsMaximumText != null) {
      LinearLayout.LayoutParams localLayoutParams8 = (LinearLayout.LayoutParams)friendsMaximumText.getLayoutParams();
      int i4 = (int)(localDisplayMetrics.widthPixels * f2);
      int m = (int)(localDisplayMetrics.heightPixels * textMarginYRatio);
      localLayoutParams8.setMargins(i4, 0, i4, m);
      friendsMaximumText.setLayoutParams(localLayoutParams8);
      switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()))
      {
        default:
          // Sizes are in sp: 8 by default, 12 on PAD_3x4 and 10 on PHONE_1x2.
          friendsMaximumText.setTextSize(8.0F);
          break;
        case PAD_3x4:
          friendsMaximumText.setTextSize(12.0F);
          break;
        case PHONE_1x2:
          friendsMaximumText.setTextSize(10.0F);
          break;
      }
    }
    Button localButton = (Button)localView.findViewById(R.id.btnShare);

    if (localButton != null)
    {
      LinearLayout.LayoutParams localLayoutParams9 = (LinearLayout.LayoutParams)localButton.getLayoutParams();
      int i5 = (int)(localDisplayMetrics.widthPixels * f2);
      int m = (int)(localDisplayMetrics.heightPixels * textMarginYRatio);
      localLayoutParams9.setMargins(i5, 0, i5, m);
      localButton.setLayoutParams(localLayoutParams9);
      localButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if (Account.hasLogin())
            RewardsManager.getInstance().customerTypeInviteAndEarn(Account.isVariationBaseline("invite_ui") ? "A" : "B");
          Intent localIntent = new Intent(getContext(), WDShareActivity.class);
          startActivity(localIntent);

          getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
      });
    }
    if (Account.hasLogin())
      RewardsManager.getInstance().inviteAndEarnViewed(Account.isVariationBaseline("invite_ui") ? "A" : "B");
    TrackerHelper.sendView(getActivity(), "FBYInviteAndEarnFragment");

    return localView;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public void onDestroyView()
  {
    super.onDestroyView();
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // 16908332 is android.R.id.home. It skips everything below and just finishes the activity.
    if (item.getItemId() != 16908332)
    {
      if (item.getItemId() == R.string.history)
      {
        if (NetworkHelper.checkNetworkAvailableAndAlert(getActivity()))
        {
          Intent localIntent1 = new Intent(getActivity(), FBYBonusHistoryActivity.class);
          localIntent1.addCategory("android.intent.category.DEFAULT");
          getActivity().startActivity(localIntent1);

          getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }
        // History opens only when the network is available. The activity is kept either way.
        return true;
      }
      if (item.getItemId() != R.string.navigate_home)
      {
        return false;
      }
      // The cart guid and the reason are saved before the cart items are cleared.
      CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_INVITEEARN_BACK_TO_HOME);
      ((PurpleRainApp)getActivity().getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.BacktoHome_ResetUpsell);
      TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Home Shown", "Returning", 1L);
      Intent localIntent2 = new Intent(getActivity(), StartActivity.class);
      localIntent2.addCategory("android.intent.category.DEFAULT");
      // FLAG_ACTIVITY_CLEAR_TOP (67108864), together with BACKTOHOME, returns to an existing home
      // screen instead of stacking a new one.
      localIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      localIntent2.putExtra("BACKTOHOME", true);
      getActivity().startActivity(localIntent2);
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    getActivity().finish();
    return true;
  }


  protected void release()
  {
  }

  public void onPause()
  {
    super.onPause();
  }

  public void onResume()
  {
    TrackerHelper.sendTaplyticsView(getActivity(), "TellFriend-InviteAndEarn");
    // The keyboard is hidden on every resume, not only after a tweet.
    hideKeyboard(getActivity());
    super.onResume();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // onCreateView reads this back when the view is recreated.
    outState.putBoolean("STATE_SHARING", this.isSharing);
  }
}
