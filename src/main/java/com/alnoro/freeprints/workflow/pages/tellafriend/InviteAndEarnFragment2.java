/*
 * Runs an invite-and-earn screen. It inflates a layout, sizes each banner, text and button margin
 * as a fraction of the screen's width and height, and wires two share actions. The Twitter button
 * opens a tweet composer and then reports the invite through sendInvite; the other share button
 * opens WDShareActivity. Account callbacks and Facebook share errors post numbered messages to one
 * Handler, which dismisses the shared progress dialog and shows a toast. The context, activity and
 * Facebook callback manager are only set in onCreateView, so the handlers that use them must run
 * after it.
 */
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

public class InviteAndEarnFragment2 extends BaseFragment
  implements DialogInterface.OnCancelListener {
  /**
   * Fractions of the screen size used for margins. On a 1080-pixel-wide screen, bonusMarginXRatio
   * gives (int)(1080 * 0.06933333) = 74 pixels. The pad ratios replace the container and text X
   * ratios only on PAD_3x4 devices.
   */
  private float bonusMarginXRatio = 0.06933333F;
  private float bonusMarginYRatio = 0.022653721F;

  private float containerMarginXRatio = 0.06933333F;
  private float textMarginXRatio = 0.04F;
  private float textMarginYRatio = 0.022653721F;

  private float padContainerMarginXRatio = 0.095703125F;
  private float padTextMarginXRatio = 0.04296875F;

  public static InviteAndEarnFragment2 newInstacne(RewardsManager.EntryPoint entryPoint)
  {
    InviteAndEarnFragment2 fragment = new InviteAndEarnFragment2();
    Bundle bundle = new Bundle();
    bundle.putSerializable("from", entryPoint);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Read from the "from" argument in onCreateView. It decides whether the menu offers history or
   * home.
   */
  private RewardsManager.EntryPoint source;
  protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
  /**
   * Computed in onCreateView from ShareDialog.canShow for link content.
   */
  private boolean canShowShareDialog;
  private Activity activity;
  private Context context;
  /**
   * Restored from and saved to the "STATE_SHARING" key so the flag survives recreation.
   */
  private boolean isSharing = false;

  private CallbackManager callbackManager;
  private ShareDialog shareDialog;
  /**
   * Registered with shareDialog through callbackManager, so it is only reached when
   * onActivityResult forwards results to that manager.
   */
  private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>()
  {
    public void onCancel() {}

    public void onError(FacebookException error)
    {
      try
      {

        // Code 5 goes to the handler's error branch. Without a localized message the data bundle
        // stays empty, and the toast reads a null string.
        Message msg = handler.obtainMessage(5);
        String str = error.getLocalizedMessage();
        if (str != null)
        {
          Bundle bundle = new Bundle();
          bundle.putString("exception", str);
          msg.setData(bundle);
        }
        handler.sendMessage(msg);
        return;
      }
      catch (Exception e)
      {
        ThrowableExtension.printStackTrace(e);
      }
    }

    public void onSuccess(Sharer.Result result)
    {
      // A successful share only refreshes the Facebook app user id; it does not call sendInvite.
      FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
    }
  };

  /**
   * Runs on the thread whose looper was current when the fragment was built. Codes 0 and 4 show
   * the dialog and send an invite for one platform. Code 2 is an earned invite, 1 and 5 are errors
   * with text, and 3 or any code handled after the switch shows Account's fail reason.
   */
  private Handler handler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        default:
          return;
        case 2:
          dismissProgressDialog();
          // The formatted count is read again here, after the server call, so it reflects what
          // sendInvite's success just updated.
          String message = String.format(RegionConfig.getString(R.string.DLG_TEXT_INVITE_SUCCESS), new Object[] { Integer.valueOf(Account.getEarnedFreedCount()) });
          CustomToast.makeText(context, message, Toast.LENGTH_LONG).show();
          Intent intent = new Intent();
          intent.setAction("refresh_remain_count");
          // Local broadcast so other screens listening for "refresh_remain_count" update their
          // remaining-count display.
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          return;
        case 4:
          showProgressDialog();
          sendInvite("FACEBOOK");
          return;
        case 1:
        case 5:
          dismissProgressDialog();
          Bundle bundle = msg.getData();
          // Expects the sender to have put the text under "exception", as onError does.
          CustomToast.makeText(context, bundle.getString("exception"), Toast.LENGTH_SHORT).show();
          return;
        case 0:
          showProgressDialog();
          sendInvite("TWITTER");
          return;
        // Code 3 has no body and drops out of the switch to the shared code below.
        case 3:
      }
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

  private void shareOnTwitter(String text)
  {
    Intent intent = null;
    try
    {
      // The invite message is used as the tweet's URL. If the remote rule does not form a valid
      // URL, the exception is logged and the method returns before the composer opens or an invite
      // is reported.
      intent = new TweetComposer.Builder(getActivity()).text(text).url(new URL(getInviteMessage(false))).createIntent();
    }
    catch (MalformedURLException e)
    {
      ThrowableExtension.printStackTrace(e);
      return;
    }
    // Request code 100 is the one onActivityResult checks to hide the keyboard. sendInvite runs
    // right away, not after the tweet is confirmed.
    startActivityForResult(intent, 100);
    sendInvite("TWITTER");
  }

  private ProgressDialog progressDialog;
  static String getTwitterInviteText()
  {
    String str = RegionConfig.getString(R.string.TXT_SHARE_INVITE_TWITTER);
    return str;
  }

  static String getInviteMessage(boolean canShowReward)
  {
    // The flag is inverted before reaching RemoteConfig, so shareOnTwitter's false asks for the
    // true variant. Only the first "%@" becomes "%s": "Code %@" with invite code ABC gives "Code
    // ABC".
    String rule = RemoteConfig.getInviteAndEarnRule(!canShowReward);
    if (rule.contains("%@"))
      rule = rule.replaceFirst("%@", "%s");
    Object[] args = new Object[1];
    args[0] = Account.getInviteCode();
    String message = String.format(rule, args);
    return message;
  }

  private void showProgressDialog()
  {
    try
    {
      // dismissProgressDialog nulls the field, so a new dialog is built after each dismissal. A
      // dialog that was never shown is reused.
      if (progressDialog == null)
        progressDialog = new ProgressDialog(context);
      progressDialog.setTitle(RegionConfig.getString(R.string.TXT_LOADING) + "...");
      progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
      progressDialog.show();
      return;
    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
  }

  private void sendInvite(String platform)
  {
    String str = Account.getEmail();
    // Uses the stored account email. The result arrives through the callback, which on success
    // goes through the handler and on failure toasts directly.
    Account.inviteAndEarnWithEmail(str, platform, new Account.AccountCallback()
    {
      public void onFailed(JSONObject json)
      {
        // Skips the toast once the fragment is detached, since there is no activity to show it on.
        if (getActivity() != null)
        {
          String str = json.optString(HttpHelper.kResponseMessage);
          CustomToast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
        }
      }

      public void onSuccess(JSONObject json)
      {
        int i;
        // An earned count of zero or less posts code 3 (fail-reason toast). A count of 2 posts
        // code 2 (success toast showing 2).
        if (Account.getEarnedFreedCount() <= 0)
          i = 3;
        else
          i = 2;
        Message msg = handler.obtainMessage(i);
        handler.sendMessage(msg);
      }
    });
  }

  private void dismissProgressDialog()
  {
    if ((progressDialog == null) || (!progressDialog.isShowing()))
      return;
    progressDialog.dismiss();
    // Nulling here makes the next showProgressDialog build a fresh dialog.
    progressDialog = null;
  }

  public void hideKeyboard(Activity activity)
  {
    try
    {
      InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      View view = activity.getCurrentFocus();
      // With no focused view, a new unattached View stands in so the hide call still has a view to
      // use. Any exception in this method is swallowed.
      if (view == null)
        view = new View(activity);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      getActivity().getWindow().setSoftInputMode(3);
      return;
    }
    catch (Exception e)
    {
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Matches the request code used by shareOnTwitter.
    if ((requestCode == 100) && (resultCode == Activity.RESULT_OK))
      hideKeyboard(getActivity());
    // Forwards every result so ShareDialog outcomes reach facebookCallback. The manager is null
    // until onCreateView has run.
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
      // Uses the activity field set in onCreateView. Failures are passed to ErrorReporter instead
      // of being thrown.
      activity.setRequestedOrientation(1);

      return;
    }
    catch (Exception e)
    {
      ErrorReporter.error(e.toString());
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    int i;
    // A null source, or any entry point other than DRAWER, shows the home item.
    if ((source != null) && (source == RewardsManager.EntryPoint.DRAWER))
      i = R.string.history;
    else
      i = R.string.navigate_home;
    // The string resource id is both the item id and its title, which is how onOptionsItemSelected
    // recognises the item.
    menu.add(0, i, 0, i).setShowAsAction(2);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    Bundle bundle = getArguments();
    // Arguments are read without a null check, so the fragment must be created through
    // newInstacne.
    source = ((RewardsManager.EntryPoint)bundle.getSerializable("from"));

    // Defaults to false on first creation or when the key is absent.
    this.isSharing = ((savedInstanceState != null) && (savedInstanceState.getBoolean("STATE_SHARING", false)));
    callbackManager = CallbackManager.Factory.create();
    shareDialog = new ShareDialog(this);

    shareDialog.registerCallback(callbackManager, facebookCallback);
    canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);

    context = getActivity();
    activity = getActivity();
    setHasOptionsMenu(true);

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    View view = inflater.inflate(R.layout.fbyinviteandearn_fragment_b, container, false);

    ImageView navigationImage = (ImageView)view.findViewById(R.id.image_navigation);
    // Start from the phone ratios. The pad ratios are only picked when the banner image exists and
    // the device is PAD_3x4; otherwise the phone values stay.
    float containerMarginRatio = containerMarginXRatio;
    float textMarginRatio = textMarginXRatio;
    if (navigationImage != null)
      switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()))
      {
        default:
          navigationImage.setImageResource(R.drawable.banner_invite_and_earn);
          break;
        case PAD_3x4:
          navigationImage.setImageResource(R.drawable.banner_invite_and_earn_pad);
          containerMarginRatio = padContainerMarginXRatio;
          textMarginRatio = padTextMarginXRatio;
          break;
        case PHONE_1x2:
          navigationImage.setImageResource(R.drawable.banner_invite_and_earn_spect_ratio_2);
          break;
      }
    bonusText = ((TextView)view.findViewById(R.id.text_earn_bonus));
    if (bonusText != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bonusText.getLayoutParams();
      // Margins are recomputed from the current metrics every time the view is created.
      int marginX = (int)(metrics.widthPixels * bonusMarginXRatio);
      int marginY = (int)(metrics.heightPixels * bonusMarginYRatio);
      params.setMargins(marginX, marginY, marginX, marginY);
      bonusText.setLayoutParams(params);
    }
    twitterContainer = ((LinearLayout)view.findViewById(R.id.share_twitter_container));
    if (twitterContainer != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)twitterContainer.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * containerMarginRatio);
      // Containers reuse the bonus Y ratio for their bottom margin and get no top margin.
      int marginY = (int)(metrics.heightPixels * bonusMarginYRatio);
      params.setMargins(marginX, 0, marginX, marginY);
      twitterContainer.setLayoutParams(params);
    }
    twitterText = ((TextView)view.findViewById(R.id.text_share_twitter));

    if (twitterText != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)twitterText.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * textMarginRatio);
      int marginY = (int)(metrics.heightPixels * textMarginYRatio);
      params.setMargins(marginX, marginY, marginX, marginY);
      twitterText.setLayoutParams(params);
    }
    twitterButton = ((AppCompatButton)view.findViewById(R.id.btnTwitterShare));

    if (twitterButton != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)twitterButton.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * textMarginRatio);
      int marginY = (int)(metrics.heightPixels * textMarginYRatio);
      params.setMargins(marginX, 0, marginX, marginY);
      twitterButton.setLayoutParams(params);
      twitterButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          shareOnTwitter(getTwitterInviteText());
        }
      });
    }
    friendsContainer = ((LinearLayout)view.findViewById(R.id.share_friends_container));
    if (friendsContainer != null) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)friendsContainer.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * containerMarginRatio);
      int marginY = (int)(metrics.heightPixels * bonusMarginYRatio);
      params.setMargins(marginX, 0, marginX, marginY);
      friendsContainer.setLayoutParams(params);
    }

    friendsText = ((TextView)view.findViewById(R.id.text_share_friends));
    if (friendsText != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)friendsText.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * textMarginRatio);
      int marginY = (int)(metrics.heightPixels * textMarginYRatio);
      params.setMargins(marginX, marginY, marginX, marginY);
      friendsText.setLayoutParams(params);
    }
    friendsDetailText = ((TextView)view.findViewById(R.id.text_share_friends_detail));
    if (friendsDetailText != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)friendsDetailText.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * textMarginRatio);
      int marginY = (int)(metrics.heightPixels * textMarginYRatio);
      params.setMargins(marginX, 0, marginX, marginY);
      friendsDetailText.setLayoutParams(params);
    }
    friendsMaximumText = ((TextView)view.findViewById(R.id.text_share_friends_maximum));
    if (friendsMaximumText != null) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)friendsMaximumText.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * textMarginRatio);
      int marginY = (int)(metrics.heightPixels * textMarginYRatio);
      params.setMargins(marginX, 0, marginX, marginY);
      friendsMaximumText.setLayoutParams(params);
      // Sizes are in scaled pixels: 12 on PAD_3x4, 10 on PHONE_1x2, 8 on any other device type.
      switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()))
      {
        default:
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
    Button shareButton = (Button)view.findViewById(R.id.btnShare);

    if (shareButton != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)shareButton.getLayoutParams();
      int marginX = (int)(metrics.widthPixels * textMarginRatio);
      int marginY = (int)(metrics.heightPixels * textMarginYRatio);
      params.setMargins(marginX, 0, marginX, marginY);
      shareButton.setLayoutParams(params);
      shareButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // Records the customer type as "A" when the account is in the "invite_ui" baseline and
          // "B" otherwise, but only for logged-in users. The share screen opens either way.
          if (Account.hasLogin())
            RewardsManager.getInstance().customerTypeInviteAndEarn(Account.isVariationBaseline("invite_ui") ? "A" : "B");
          Intent intent = new Intent(getContext(), WDShareActivity.class);
          startActivity(intent);

          getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
      });
    }
    // Logs the screen view with the same A/B split as the share button.
    if (Account.hasLogin())
      RewardsManager.getInstance().inviteAndEarnViewed(Account.isVariationBaseline("invite_ui") ? "A" : "B");
    TrackerHelper.sendView(getActivity(), "FBYInviteAndEarnFragment");

    return view;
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
    // Any item whose id equals this constant skips all branches and just finishes the activity.
    if (item.getItemId() != 16908332)
    {
      if (item.getItemId() == R.string.history)
      {
        // Without a network the alert is shown and nothing opens. The item still counts as handled
        // and the activity stays open.
        if (NetworkHelper.checkNetworkAvailableAndAlert(getActivity()))
        {
          Intent intent = new Intent(getActivity(), FBYBonusHistoryActivity.class);
          intent.addCategory("android.intent.category.DEFAULT");
          getActivity().startActivity(intent);

          getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }
        return true;
      }
      // Ids other than history and home are not handled here.
      if (item.getItemId() != R.string.navigate_home)
      {
        return false;
      }
      // Records why the cart changed before it is cleared, then restarts the home screen with
      // CLEAR_TOP and a BACKTOHOME flag.
      CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_INVITEEARN_BACK_TO_HOME);
      ((PurpleRainApp)getActivity().getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.BacktoHome_ResetUpsell);
      TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Home Shown", "Returning", 1L);
      Intent intent = new Intent(getActivity(), StartActivity.class);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("BACKTOHOME", true);
      getActivity().startActivity(intent);
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    // Reached by the home item and by the constant id, not by history.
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
    // Tracking and hiding the keyboard happen before super.onResume.
    TrackerHelper.sendTaplyticsView(getActivity(), "TellFriend-InviteAndEarn");
    hideKeyboard(getActivity());
    super.onResume();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saved after the superclass state, under the key that onCreateView reads back.
    outState.putBoolean("STATE_SHARING", this.isSharing);
  }
}
