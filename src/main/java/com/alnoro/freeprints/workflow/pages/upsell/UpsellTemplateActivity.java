/*
 * Runs the post-order upsell flow for a mug, pillow or journal, swapping a gallery, a design and a
 * text-edit fragment in and out of one container so only one is visible. onCreate reads the
 * product and original order from the intent (unless fromMyDeals), falls back to the stored
 * original order id, opens the gallery and, when split orders are disabled, starts a timer that
 * calls refuseUpsell at a deadline and every 30 seconds after. Back navigation steps from text
 * edit to design to gallery, and from the gallery asks whether to cancel the upsell. The Continue
 * button asks the design fragment to add the order and then continues through _gotoNext with the
 * shared timer.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.journal.caption.JournalCaptionEditorFragment;
import com.alnoro.freeprints.workflow.pages.upsell.journal.caption.JournalCarouselFragment;
import com.alnoro.freeprints.workflow.pages.upsell.journal.caption.JournalUpsellFragment;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.mug.caption.MugCaptionEditFragment;
import com.alnoro.freeprints.workflow.pages.upsell.mug.caption.MugEditFragment;
import com.alnoro.freeprints.workflow.pages.upsell.mug.caption.UpsellMugPagerFragment;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.carousel.PillowCarouselFragment;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.carousel.PillowTextFragment;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.carousel.PillowUpsellFragment;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UpsellTemplateActivity extends BaseUpsellPaymentActivity implements UpsellManager.UpsellCallback,UpsellManager.CleanUpsellItemListener{
    private static final String TAG = "UpsellTemplateActivity";

 	/**
 	 * Parsed from the "orderInfo" intent extra; it holds a nested "orderInfo" object with
 	 * "orderID" and an optional "post_upsell" object.
 	 */
 	private JSONObject orderInfoJson;
	/**
	 * The three fragment fields are created lazily on the first jump for the current product and
	 * reused afterwards, so each later jump casts the cached instance to the type chosen for that
	 * product.
	 */
	private BaseFragment textEditFragment;
	private UpsellBaseFragment designFragment;
	private BaseFragment galleryFragment;
	private String templateId;

	private View rootLayout;
	private Button saveButton;
	/**
	 * Set with optJSONObject, so it is null when the order JSON has no "post_upsell" key.
	 */
	private JSONObject postUpsellJson;
	private ProductCheckoutManager.PAYMENTMETHOD paymentMethod;
	/**
	 * Shared with _refuseUpsell and _gotoNext; cancelled in onDestroy and
	 * startOrderConfirmActivity.
	 */
	private Timer timer = new Timer();
	/**
	 * Absolute deadline in epoch milliseconds; 0 means no deadline yet, and a value saved under
	 * "TimeOutTimeStamp" is restored in onCreate.
	 */
	private long timeOutTimeStamp = 0;

	public String getTemplateId() {
		return templateId;
	}

	/**
	 * Hides every attached fragment, then shows the target if it is already added or adds it to
	 * layout_fragment; a null target does nothing.
	 */
	private void showFragment(Fragment fragment){

		if (fragment ==null){
			return;
		}
		FragmentManager       fm = getSupportFragmentManager();
		// Flushes earlier commits so getFragments and isAdded see them; otherwise a fragment added
		// by a still-pending transaction could be added a second time.
		fm.executePendingTransactions();
		FragmentTransaction t = fm.beginTransaction();
		t.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
		try {
			if (fm.getFragments() != null){
				for (Fragment f : fm.getFragments()){
					if (f !=null) {
						t.hide(f);
					}
				}
			}
			if (fragment.isAdded()){
				t.show(fragment);
			}else {
				t.add(R.id.layout_fragment, fragment);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Fallback when building the hide/show steps throws: replace removes whatever else
			// sits in the container.
			t.replace(R.id.layout_fragment, fragment);
		}
		try {
			// Allows the commit after onSaveInstanceState without throwing, at the cost of this
			// transaction possibly not being restored.
			t.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * control button state on page of post upsell
	 */
	@Override
	public void checkoutEnable(boolean enable) {
		// Nothing happens before onCreate has looked up saveButton.
		if (saveButton != null){
			if (enable){
				saveButton.setEnabled(true);
				saveButton.setTextColor(Color.WHITE);
			}else{
				saveButton.setEnabled(false);
				saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
			}
		}
	}

	/**
	 * Uses a -16dp start inset next to the up arrow; for any other product designFragment keeps
	 * its previous value, and a null one makes showFragment a no-op. The templateId argument goes
	 * only to the fragment, not to the field.
	 */
	public void jumpToDesign(String templateId){
		getmToolbar().setContentInsetsRelative(AndroidUtils.dipToPixels(-16), 0);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		saveButton.setVisibility(View.INVISIBLE);
		switch (product){
			case UPSELL_MUG:
				setTitle(R.id.editor_bar_title, R.string.TXT_MAKE_MY_MUG_2);
				if (designFragment == null){
					designFragment = new MugEditFragment();
				}
				((MugEditFragment)designFragment).setTemplateId(templateId);
				break;
			case UPSELL_PILLOW:
				setTitle(R.id.editor_bar_title, R.string.TXT_MAKE_MY_PILLOW);
				if (designFragment == null){
					designFragment = new PillowUpsellFragment();
				}
				((PillowUpsellFragment)designFragment).setTemplateId(templateId);
				break;
			case UPSELL_JOURNAL:
				setTitle(R.id.editor_bar_title, R.string.TXT_MAKE_MY_JOURNAL);
				if (designFragment == null){
					designFragment = new JournalUpsellFragment();
				}
				((JournalUpsellFragment)designFragment).setTemplateId(templateId);
				break;
			default:
				break;
		}
		showFragment(designFragment);
	}

	public void jumpToGallery(){
		// The gallery uses a +16dp inset and no up arrow, unlike the design and text-edit screens.
		getmToolbar().setContentInsetsRelative(AndroidUtils.dipToPixels(16), 0);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		saveButton.setVisibility(View.INVISIBLE);
		switch (product){
			case UPSELL_MUG:
				if (galleryFragment == null){
					galleryFragment = new UpsellMugPagerFragment();
				}
				setTitle(R.id.editor_bar_title, R.string.TXT_CHOOSE_YOUR_DESIGN);
				break;
			case UPSELL_PILLOW:
				if (galleryFragment == null){
					galleryFragment = new PillowCarouselFragment();
				}
				setTitle(R.id.editor_bar_title, R.string.TXT_MAKE_MY_PILLOW);
				break;
			case UPSELL_JOURNAL:
				if (galleryFragment == null){
					galleryFragment = new JournalCarouselFragment();
				}
				setTitle(R.id.editor_bar_title, R.string.TXT_MAKE_MY_JOURNAL);
				break;
			default:
				setTitle(R.id.editor_bar_title, R.string.TXT_CHOOSE_YOUR_DESIGN);
				break;
		}

		showFragment(galleryFragment);
	}

	/**
	 * Passes both templateId and position to the product's text-edit fragment before showing it.
	 */
	public void jumpToTextEdit(String templateId,int position){
		setTitle(R.id.editor_bar_title, R.string.TXT_HC_ADD_TEXT);
		getmToolbar().setContentInsetsRelative(AndroidUtils.dipToPixels(-16), 0);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		saveButton.setVisibility(View.INVISIBLE);
		switch (product){
			case UPSELL_MUG:
				if (textEditFragment == null){
					textEditFragment = new MugCaptionEditFragment();
				}
				((MugCaptionEditFragment)textEditFragment).setTemplateId(templateId);
				((MugCaptionEditFragment)textEditFragment).setPosition(position);
				break;
			case UPSELL_PILLOW:
				if (textEditFragment == null){
					textEditFragment = new PillowTextFragment();
				}
				((PillowTextFragment)textEditFragment).setTemplateId(templateId);
				((PillowTextFragment)textEditFragment).setPosition(position);
				break;
			case UPSELL_JOURNAL:
				if (textEditFragment == null){
					textEditFragment = new JournalCaptionEditorFragment();
				}
				((JournalCaptionEditorFragment)textEditFragment).setTemplateId(templateId);
				((JournalCaptionEditorFragment)textEditFragment).setPosition(position);
				break;
			default:
				break;
		}
		showFragment(textEditFragment);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(designFragment != null){
			// Only the design fragment receives activity results forwarded from here.
			designFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * back button to show a dialog to confirm that and make sure change not saved before
	 */
	@Override
	public void onBackPressed() {
		// Hides the keyboard before any screen switch so it does not stay over the next fragment.
		AndroidUtils.hideSoftKeyboard(this,rootLayout);
		// Checks run in the order design, text edit, gallery; the first visible one decides where
		// back goes, and when none is visible the activity's default back runs.
		if (designFragment != null && designFragment.isVisible()){
			jumpToGallery();
		}else if(textEditFragment != null && textEditFragment.isVisible()){
			// Mug and pillow editors show their own save prompt; any other editor returns straight
			// to the design screen using the stored template id.
			if (textEditFragment instanceof MugCaptionEditFragment) {
				((MugCaptionEditFragment) textEditFragment).alertToSave();
			} else if (textEditFragment instanceof PillowTextFragment) {
				((PillowTextFragment) textEditFragment).alertToSave();
			} else {
				jumpToDesign(getTemplateId());
			}
		}else if(galleryFragment != null && galleryFragment.isVisible()){
			// When the upsell was opened from a deep link, back on the gallery is ignored.
			if(UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom())){
				//from deep link, return is forbidden.
				return;
			}
			if(fromMyDeals){
				// Back is allowed only when split orders are not disabled for this product.
				boolean enableMyDeals = !UpsellManager.getInstance().isSplitOrderDisabled(product);//if no enable my deals, return is forbidden/
				if(!enableMyDeals)return;
				UpsellManager.getInstance().setShowMyDealsBanner(false);
				// A selected item on the design fragment means work in progress, so confirmation
				// is needed before leaving.
				if(designFragment != null && designFragment.selectedItem != null){
					showCancelDlg();
					return;
				}
				List<Cart.CartItem> upsellItemList = new ArrayList<Cart.CartItem>();
				// If the product has no upsell type, the list stays empty and the activity closes
				// directly.
				if (UpsellProductRegistry.productConvertToType(product)!=null){
					upsellItemList = Cart.getInstance().getUpsellItems(UpsellProductRegistry.productConvertToType(product));
				}
				if(upsellItemList == null || upsellItemList.size() == 0){
					super.onBackPressed();
				}else{
					showCancelDlg();
				}
			}else {
				showCancelDlg();
			}
		}else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Fixes the checkout kind before any intent data is read.
		checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
		if (!fromMyDeals){
			try {
				Serializable intentParamProduct = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
				// The product is only overwritten when the extra exists; otherwise it keeps the
				// value set by the base class.
				if(intentParamProduct!=null){
					product=(ProductCheckoutManager.PRODUCT)intentParamProduct;
				}

				String originOrderInfo = getIntent().getStringExtra("orderInfo");
				// Any parse failure (missing extra, missing "orderInfo" or "orderID") jumps to the
				// catch, leaving the later fields such as paymentMethod and _orderinfo unset.
				orderInfoJson = new JSONObject(originOrderInfo);
				JSONObject orderinfoJSON =orderInfoJson.getJSONObject("orderInfo");
				originalId = orderinfoJSON.getString("orderID");
				postUpsellJson = orderInfoJson.optJSONObject("post_upsell");
				//Get payment method.
				paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD)getIntent().getSerializableExtra("PayMethod");
				if (getIntent().hasExtra("OrderSummary")){
					_orderinfo = (CartOrderSummary) getIntent().getSerializableExtra("OrderSummary");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//fall back to the stored original order id
		if(TextUtils.isEmpty(originalId)){
			// Covers both the fromMyDeals path and a failed intent parse.
			originalId = UpsellManager.getInstance().getOriginalOrderId();
		}

		// Records a design-page tracking event; failures are ignored.
		FreePrintsAPI.getsInstance().urlTrackMugs("design_page", new FreePrintsAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject Response) {
				Logger2.logDebug("urlTrackMugs", ((Response != null)? Response.toString() : ""));
			}

			@Override
			public void onFailed(JSONObject errorResponse) {

			}
		});

		// The layout must be set before the lookups below, and jumpToGallery at the end needs
		// saveButton to be non-null.
		setContentView(R.layout.activity_upsell_template);
		rootLayout = findViewById(R.id.layout_fragment);
		saveButton = (Button) findViewById(R.id.editor_save_button);
		saveButton.setText(R.string.TXT_BUTTON_CONTINUE);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(designFragment != null){
					// Moves on only when the design fragment reports that the order was added.
					if(designFragment.doAddOrder()){
						GotoNext();
					}
				}
			}
		});

		jumpToGallery();

		if (UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom()) == false)
		{
			// Only non-deep-link entries mark checkout as clicked.
			CartLoader.setCheckoutClicked(true);
		}

		if (savedInstanceState != null){
			Logger2.logDebug("UpsellActivity", "onCreate--->savedInstanceState != null");
			// Restoring the deadline keeps a recreated activity from restarting the full
			// countdown.
			if(savedInstanceState.containsKey("TimeOutTimeStamp")){
				timeOutTimeStamp = savedInstanceState.getLong("TimeOutTimeStamp");
			}
		}

		UpsellManager.getInstance().enterUpsellMode();
		if(!fromMyDeals){
			// Products other than mug, pillow and journal get the holiday card confirmation
			// dialog.
			if(product != ProductCheckoutManager.PRODUCT.UPSELL_MUG && product != ProductCheckoutManager.PRODUCT.UPSELL_PILLOW && product != ProductCheckoutManager.PRODUCT.UPSELL_JOURNAL ){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HolidayCardActivity.showConfirmationDlg(UpsellTemplateActivity.this);
					}
				});
			}
			Logger2.logDebug("==================", "product:" + product.toString());
			boolean splitOrderDisabled = UpsellManager.getInstance().isSplitOrderDisabled(product);
			if (splitOrderDisabled){
				if(timeOutTimeStamp == 0){
					// Example: created at time T, the deadline becomes T + 18*60*1000 = T +
					// 1,080,000 ms, i.e. 18 minutes.
					timeOutTimeStamp = System.currentTimeMillis() + 18*60*1000;
				}
				// java.util.Timer runs the task on its own background thread, first at the
				// deadline (or at once if it has already passed) and then every 30,000 ms, so
				// refuseUpsell runs off the UI thread.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Logger2.logDebug("==================", "refuseUpsell:");
						refuseUpsell();
					}
				}, (timeOutTimeStamp < System.currentTimeMillis() ? new Date() : new Date(timeOutTimeStamp)), 30*1000);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops further refuseUpsell calls after the activity is destroyed.
		timer.cancel();
		Logger2.logDebug("==================", "timer.cancel");
	}

	@Override
	protected void onNavBarStateChanged(boolean show) {
		super.onNavBarStateChanged(show);
		if (galleryFragment != null) {
			galleryFragment.onNavBarStateChanged(show);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The toolbar up button follows the same rules as the hardware back button.
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the "no_thanks" tracking event, clears the active deep link when this upsell came from
	 * the matching mug deep link, then hands off to _refuseUpsell with the shared timer.
	 */
	public void refuseUpsell() {

		FreePrintsAPI.getsInstance().urlTrackMugs("no_thanks", new FreePrintsAPI.APICallBack() {
			@Override
			public void onSuccess(JSONObject Response) {
				Logger2.logDebug("urlTrackMugs", ((Response != null)? Response.toString() : ""));
			}

			@Override
			public void onFailed(JSONObject errorResponse) {

			}
		});

		if(UpsellManager.getInstance().getUpsellFrom().getMode()=="deeplink" && DeepLinkManager.sharedController().isActiveDeepLinkEqualTo(MugItemCache.getInstance().getLastDeeplinkData()))
		{
			DeepLinkManager.sharedController().remove();
		}

		_refuseUpsell(timer);
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
		// Also persisted through TemplateManager as the last edited template.
		TemplateManager.getInstance().saveLastEditTemplateId(templateId);
	}

	public void showCancelDlg() {
		try {
			// Yes removes this product type's upsell items from the cart and then refuses the
			// upsell; No only dismisses the dialog. A failure to show the dialog is caught and
			// logged.
			new AlertDialog.Builder(this)
					.setTitle(R.string.TXT_ARE_YOU_SURE)
					.setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
					.setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (UpsellProductRegistry.productConvertToType(product)!=null){
								Cart.getInstance().removeUpsellItemsPCU(UpsellProductRegistry.productConvertToType(product));
							}
							refuseUpsell();
						}
					}).setNegativeButton(R.string.TXT_NO,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startOrderConfirmActivity(JSONObject orderInfo, String orderId) {
		super.startOrderConfirmActivity(orderInfo,orderId);
		// Once the confirmation page starts, the timeout must no longer refuse the upsell.
		timer.cancel();
		Logger2.logDebug("==================", "timer.cancel");
	}

	@Override
	protected  void setupShoppingCartItems( JSONObject orderInfoJSON) {
		// Fills _orderinfo from the response, forces the UPSELL checkout, opens payment, and
		// dismisses the progress dialog only after that.
		CartOrderSummary.convertResponseToOrderInfo(orderInfoJSON, _orderinfo);
		checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
		gotoPaymentPage();
		prograssDlgDismiss();
	}

	@Override
	public void cleanSelectedUpsellItem() {

	}

	public void GotoNext() {
		// Passes the shared timer so the next step can act on the running timeout.
		_gotoNext(timer);
	}
}
