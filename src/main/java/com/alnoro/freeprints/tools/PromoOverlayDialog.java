/*
 * Abstract dialog that shows a web page, whose URL comes from the subclass's getUrl(), inside a
 * box sized to a 280:390 aspect ratio. onCreate inflates the layout, sizes the boxes, sets up the
 * WebView and then loads the URL. Every link the page tries to follow is intercepted.
 * Custom-scheme links open the holiday card screen, close the dialog, or open a reward's detail
 * page. URLs containing "auto_redirect=1" are ignored, and any other URL is opened in another app
 * as a browsable intent. The reward branch acts only after a Reward has been passed to
 * setCustomObject.
 */
package com.alnoro.freeprints.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.rewards.LockedRewardsFragment;
import com.alnoro.freeprints.workflow.pages.rewards.Reward;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsDetailPageActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.planetart.fpes.R;

@SuppressLint("NewApi")
public abstract class PromoOverlayDialog extends Dialog {

	/**
	 * Only the 390/280 ratio of these two sizes is used. The values themselves are never converted
	 * to pixels.
	 */
	private static final int sImageWidthInDp = 280;
	private static final int sImageHeightInDp = 390;
	/**
	 * Added on each side of the content, converted to pixels with the screen density.
	 */
	private static final int sMarginInDp = 12;
	/**
	 * The hosting activity: it starts the intents and supplies its own launch intent's "from"
	 * extra.
	 */
	private Activity mContext;
	private ViewGroup layout;
	private LinearLayout webViewLayout;
	private ImageView btnClose;
	protected WebView webView;
	/**
	 * When true, any touch on the web view dismisses the dialog.
	 */
	private boolean clickClose;
	/**
	 * Only a Reward is used, and only by the reward-detail link.
	 */
	private Object customObject;

	public PromoOverlayDialog(Activity context) {
		this(context, true);
	}

	public PromoOverlayDialog(Activity context, boolean clickClose) {
		super(context, R.style.WebViewDialog);
		mContext = context;
		this.clickClose = clickClose;
	}

	private void adjustLayoutSize() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		float screenWidthInPixel = metrics.widthPixels;
		float screenHeightInPixel = metrics.heightPixels;

		float contentWidthInPixel = 0;
		float contentHeightInPixel = 0;

		// Fit the image aspect ratio into the screen, limited by whichever side is tighter
		float screenRatio = screenHeightInPixel / screenWidthInPixel;
		// A screen taller than the image ratio makes width the limit; otherwise height is the
		// limit.
		if (screenRatio > (float) sImageHeightInDp / (float) sImageWidthInDp) {
			// 44dp in total is left free on the limiting side.
			contentWidthInPixel = screenWidthInPixel - 44 * metrics.density;
			contentHeightInPixel = contentWidthInPixel * (float) sImageHeightInDp / (float) sImageWidthInDp;
		} else {
			contentHeightInPixel = screenHeightInPixel - 44 * metrics.density;
			contentWidthInPixel = contentHeightInPixel * (float) sImageWidthInDp / (float) sImageHeightInDp;
		}

		// Example: 1080x1920 px at density 3 has ratio 1.78 > 1.39, so content is 948 x 1320 px.
		// The outer box adds 72 px to each side total, giving 1020 x 1392.
		changeLayoutSize(((int) (contentWidthInPixel + sMarginInDp * metrics.density * 2)),
				((int) (contentHeightInPixel + sMarginInDp * metrics.density * 2)),
				(int) contentWidthInPixel, (int) contentHeightInPixel);
	}

	/**
	 * All sizes are pixels: outer layout width and height, then web view container width and
	 * height.
	 */
	private void changeLayoutSize(int withDialog, int withHeight, int withLL, int withHeightWebView) {   // size in pixel
		// For small-phone pages, the container width becomes 80% of the screen width, capped at
		// AndroidUtils.dipToPixels(320). Height and the outer layout are left as inflated, and the
		// close button is hidden but keeps its space.
		if (getUrl().contains("scu_phone_size=small")){
			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			int screenWidthInPixel = metrics.widthPixels;

			// The cast requires the container's parent in the inflated layout to be a
			// RelativeLayout; otherwise it throws ClassCastException.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webViewLayout.getLayoutParams();
			lp.width = (int) (screenWidthInPixel * 0.8);
			if (lp.width > AndroidUtils.dipToPixels(320)) {
				lp.width = AndroidUtils.dipToPixels(320);
			}
			webViewLayout.setLayoutParams(lp);

			btnClose.setVisibility(View.INVISIBLE);
			return;
		}
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		lp.width = withDialog;
		lp.height = withHeight;
		layout.setLayoutParams(lp);

		lp = webViewLayout.getLayoutParams();
		lp.width = withLL;
		lp.height = withHeightWebView;
		webViewLayout.setLayoutParams(lp);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_promo_overlay);

		layout = (ViewGroup) findViewById(R.id.content_layout);
		webView = (WebView) this.findViewById(R.id.fragment_webview_web);
		webViewLayout = (LinearLayout) this.findViewById(R.id.fragment_webview_layout);
		btnClose = (ImageView) this.findViewById(R.id.image_close);

		// This must run after the views are looked up, because changeLayoutSize reads their layout
		// params and calls getUrl().
		adjustLayoutSize();

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// An HTTPS page may not load HTTP subresources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Alpha byte 0 makes the page background fully transparent.
		webView.setBackgroundColor(0x00FFFFFF);

		// The override always returns true, so the WebView never navigates by itself and every
		// link is handled below.
		webView.setWebViewClient(new TLSCompatibleWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (mContext != null) {
					// This link and the exit link are matched ignoring case; the reward link is
					// matched exactly.
					if (url.equalsIgnoreCase("fpinternal://open?pcu=holidaycard")) {
						try {
							CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.promo_overlay);
							Intent intent = new Intent(NavigationHelper.getCurrentContext(), HolidayCardActivity.class);

							// The activity is started from mContext, while NavigationHelper's
							// current context only supplies the intent's package context.
							intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
							mContext.startActivity(intent);
							dismiss();

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (url.equalsIgnoreCase("freeprintsapp://exit")) {
						dismiss();
					} else if (url.equals("freeprintsapp://open?jump=reward_detail")) {
						// With no Reward set, the link is consumed and the dialog stays open.
						if (customObject != null && customObject instanceof Reward) {
							Reward reward = (Reward) customObject;
							navigationToRewardsDetailPage(reward);
							dismiss();
						}

					} else if (url.contains("auto_redirect=1")) {
						// do nothing
					} else {
						// The URL is tracked, then opened as a browsable VIEW intent. Clearing
						// component and selector leaves the choice of handler to the URI alone.
						try {
							TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO Deeplink", url, "action view", 1L);

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							mContext.startActivity(intent);
							dismiss();
						} catch (Exception e) {
							// If no app handles the URL, startActivity throws; the stack trace is
							// printed and the dialog stays open.
							e.printStackTrace();
						}
					}
				} else {
					// With no activity, nothing is opened, but the link is still consumed.
					Logger2.logError(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});

		if (clickClose) {
			webView.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					PromoOverlayDialog.this.dismiss();
					// Returning false lets the page still receive the touch, although the dialog
					// is already dismissing.
					return false;
				}
			});
		}

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PromoOverlayDialog.this.dismiss();
			}
		});

		// Loading starts last, so the page's first link already goes through the client set above.
		webView.loadUrl(getUrl());

	}

	protected abstract String getUrl();

	public void setCustomObject(Object customObject) {
		this.customObject = customObject;
	}

	private void navigationToRewardsDetailPage(Reward rewardItem) {
		Intent intent = new Intent(mContext, RewardsDetailPageActivity.class);

		// The hosting activity's own "from" extra is carried on, and DEEP_LINK is used when it is
		// absent.
		RewardsManager.EntryPoint from = (RewardsManager.EntryPoint) mContext.getIntent().getSerializableExtra("from");
		if (from == null){
			from = RewardsManager.EntryPoint.DEEP_LINK;
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("rewardItem", rewardItem);
		bundle.putSerializable("from", from);
		intent.putExtras(bundle);
		// The result returns to mContext under LockedRewardsFragment's request code, not to this
		// dialog.
		mContext.startActivityForResult(intent, LockedRewardsFragment.REQUEST_CODE_DETAIL);
		// The detail page slides in from the right, with no exit animation for the current screen.
		mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}
}
