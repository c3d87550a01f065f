/*
 * Hosts one post-order upsell offer. onCreate reads the product, original order id and order
 * summary from the launching intent, picks the matching product fragment and shows it in
 * R.id.layout_product. The checkout button and the finalize menu items both lead to GotoNext,
 * while back, the cancel dialog and a repeating timer lead to refuseUpsell; fragments enable or
 * disable checkout through checkoutEnable. Whether fromMyDeals is set changes how the intent is
 * read, how back behaves and whether the timer runs. The timer and its deadline are shared state:
 * the deadline survives recreation through the saved bundle, and the timer is cancelled on destroy
 * or once order confirmation starts.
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
import android.widget.Button;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.CHECKOUT;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UpsellActivity extends BaseUpsellPaymentActivity implements
	UpsellManager.UpsellCallback, UpsellManager.CleanUpsellItemListener {

	/**
	 * Read from the "PayMethod" intent extra; stays null when that extra is absent or parsing
	 * failed before reaching it.
	 */
	private ProductCheckoutManager.PAYMENTMETHOD paymentMethod;
	/**
	 * Cancelled in onDestroy and startOrderConfirmActivity; a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	private Timer timer = new Timer();
	/**
	 * Deadline in epoch milliseconds for the automatic refusal; 0 means no deadline has been set
	 * yet.
	 */
	private long timeoutTimestamp = 0;
	/**
	 * Set exactly once in onCreate and used afterwards for back handling and for forwarding
	 * activity results.
	 */
	private UpsellBaseFragment currentFragment;
	private Button checkoutButton;
	private JSONObject orderInfoJson;
	private JSONObject postUpsellJson;


	/**
	 * Reuses a fragment that is already attached by showing it; otherwise it replaces whatever
	 * occupies R.id.layout_product.
	 */
	private void showFragment(Fragment currentFragment) {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (currentFragment.isAdded()) {
			transaction.show(currentFragment);
		} else {
			transaction.replace(R.id.layout_product, currentFragment);
		}
		// commit throws IllegalStateException when called after the activity state has been saved,
		// so that case falls back to commitAllowingStateLoss.
		try {
			transaction.commit();

		} catch (IllegalStateException e) {
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Delegates to the base-class _gotoNext and hands it the shared timer.
	 */
	public void GotoNext() {
		_gotoNext(timer);
	}

	@Override
	public void checkoutEnable(boolean enable) {
		// Guards calls that arrive before onCreate has looked up the button.
		if(checkoutButton!=null){
			if(enable){
				checkoutButton.setEnabled(true);
				checkoutButton.setTextColor(Color.WHITE);
			}else{
				checkoutButton.setEnabled(false);
				// A disabled button is also greyed out with the disabled radio-button colour, so
				// the state is visible as well as enforced.
				checkoutButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
			}
		}
	}

	@Override
	public void cleanSelectedUpsellItem() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards results so that the product fragment receives intents it started through the
		// activity.
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed() {
		// From My Deals, back is ignored entirely while split orders are disabled for this
		// product.
		if (fromMyDeals) {
			if (UpsellManager.getInstance().isSplitOrderDisabled(product)) {
				return;
			}
			UpsellManager.getInstance().setShowMyDealsBanner(false);
			// When the fragment has a selection on one of the listed product screens, leaving asks
			// for confirmation first.
			if (currentFragment.selectedItem != null
					&& (product == ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_PILLOW
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_PLATE
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_WALL_FRAME
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_POSTER
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_EASEL
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_ACRYLIC
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_ORNAMENT
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_GROCERY
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_PUZZLE
							|| product == ProductCheckoutManager.PRODUCT.UPSELL_TOTE)) {
				showCancelDlg();
				return;
			} else {
				// Otherwise confirmation is needed only if the cart already holds upsell items of
				// this product's type; with no type, or an empty or null list, back proceeds
				// normally.
				List<CartItem> cartItems = new ArrayList<CartItem>();
				if (UpsellProductRegistry.productConvertToType(product)!=null) {
					cartItems = Cart.getInstance().getUpsellItems(
							UpsellProductRegistry
									.productConvertToType(product));
				}
				if (cartItems != null && cartItems.size() != 0) {
					showCancelDlg();
					return;
				}
			}
			super.onBackPressed();
		}else if(product == PRODUCT.UPSELL_T_SHIRT
				|| product == PRODUCT.UPSELL_PILLOW
				|| product == PRODUCT.UPSELL_PLATE
				|| product == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS
				|| product == ProductCheckoutManager.PRODUCT.UPSELL_EASEL
				|| product == PRODUCT.UPSELL_WALL_FRAME
				|| product == ProductCheckoutManager.PRODUCT.UPSELL_POSTER
				|| product == ProductCheckoutManager.PRODUCT.UPSELL_ACRYLIC
				|| product == ProductCheckoutManager.PRODUCT.UPSELL_ORNAMENT
				|| product == ProductCheckoutManager.PRODUCT.UPSELL_GROCERY
				|| product == ProductCheckoutManager.PRODUCT.UPSELL_PUZZLE) {
			// Outside My Deals, back does nothing on these product screens and on the tote; only
			// gift box and photo frame show the cancel dialog.
			return;
		} else if(product == PRODUCT.UPSELL_TOTE) {
			return;
		} else {
			showCancelDlg();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks this checkout as an upsell before the intent is read.
		checkout = CHECKOUT.UPSELL;
		if (!fromMyDeals) {
			// Any exception in this block, such as a missing or malformed "orderInfo" string, is
			// printed and swallowed; fields assigned before the failure keep their values.
			try {
				Serializable extra = getIntent().getSerializableExtra(
						"INTENT_PARAM_PRODUCT");
				if (extra != null) {
					product = (PRODUCT) extra;
				}
				String rawObj=getIntent().getStringExtra("orderInfo");
				orderInfoJson=new JSONObject(rawObj);
				JSONObject orderInfo=orderInfoJson.getJSONObject("orderInfo");
				originalId=orderInfo.getString("orderID");
				postUpsellJson=orderInfoJson.optJSONObject("post_upsell");
				extra = getIntent().getSerializableExtra(
						"PayMethod");
				if (extra != null) {
					paymentMethod=(PAYMENTMETHOD)extra;
				}
				if(getIntent().hasExtra("OrderSummary")){
					_orderinfo = (CartOrderSummary)getIntent()
							.getSerializableExtra("OrderSummary");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Falls back to the manager's stored id when the intent gave none, which is always the
		// case when fromMyDeals is set.
		if(TextUtils.isEmpty(originalId)){
			originalId = UpsellManager.getInstance().getOriginalOrderId();
		}
		setContentView(R.layout.activity_upsell);
		setmToolbar(R.id.editor_actionbar);

		findViewById(R.id.layout_product);
		checkoutButton=(Button) findViewById(R.id.editor_save_button);
		// Outside My Deals, a product whose UI type hides the finalize step labels the button as a
		// direct order submission instead of checkout.
		if (!fromMyDeals&&UpsellManager.getInstance().getProductInfo().getUiType()==UpsellProductRegistry.UpsellUiState.UIFinalizeHidden) {
			checkoutButton.setText(R.string.MY_DEALS_SUBMIT_ORDER);
		}else{
			checkoutButton.setText(R.string.TXT_CHECKOUT);
		}
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GotoNext();
			}
		});
		// Every product except the fallback hides the toolbar; acrylic reuses the canvas fragment,
		// while easel uses its own variant.
		if (product == PRODUCT.UPSELL_GIFT_BOX) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new GiftBoxUpsellFragment();
		} else if (product == ProductCheckoutManager.PRODUCT.UPSELL_EASEL) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new CanvasUpsellFragment2();
		} else if (product == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new CanvasUpsellFragment();
		} else if (product == PRODUCT.UPSELL_T_SHIRT) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new UpsellTShirtFragment();
		} else if (product == PRODUCT.UPSELL_PILLOW) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new PillowUpsellFragment();
		} else if (product == PRODUCT.UPSELL_PLATE) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new PlateUpsellFragment();
		} else if (product == PRODUCT.UPSELL_WALL_FRAME) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new WallFrameUpsellFragment();
		} else if (product == PRODUCT.UPSELL_POSTER) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new PosterUpsellFragment();
		} else if (product == PRODUCT.UPSELL_TOTE) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new UpsellToteFragment();
		} else if (product == PRODUCT.UPSELL_ACRYLIC) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new CanvasUpsellFragment();
		} else if (product == PRODUCT.UPSELL_ORNAMENT) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new OrnamentFragment();
		} else if (product == PRODUCT.UPSELL_GROCERY) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new GroceryUpsellFragment();
		} else if (product == PRODUCT.UPSELL_PUZZLE) {
			getmToolbar().setVisibility(View.GONE);
			currentFragment = new UpsellPuzzleFragment();
		} else {
			// The fallback photo-frame screen keeps the action bar with an up arrow, which
			// onOptionsItemSelected routes to onBackPressed.
			NavigationHelper.CommonSetActionbarIcon(this);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			currentFragment  = new PhotoFrameUpsellFragment();
		}	
		if (fromMyDeals) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			// Tells the fragment it was opened from My Deals through its arguments bundle.
			Bundle extras = new Bundle();
			extras.putBoolean("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
			currentFragment.setArguments(extras);
		}

		showFragment(currentFragment);
		CartLoader.setCheckoutClicked(true);

		// Restores a deadline saved by onSaveInstanceState, so recreating the activity does not
		// restart the countdown.
		if (savedInstanceState != null) {
			Logger2.logDebug("UpsellActivity", "onCreate--->savedInstanceState != null");
			if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
				timeoutTimestamp = savedInstanceState.getLong("TimeOutTimeStamp");
			}
		}
		UpsellManager.getInstance().enterUpsellMode();
		if (!fromMyDeals) {
			if (product == ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_PILLOW
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_PLATE
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_WALL_FRAME
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_POSTER
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_EASEL
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS

					|| product == PRODUCT.UPSELL_ACRYLIC
					|| product == PRODUCT.UPSELL_ORNAMENT
					|| product == PRODUCT.UPSELL_GROCERY
					|| product == PRODUCT.UPSELL_PUZZLE) {
				// no confirmation dialog for these upsells
			} else if(product == ProductCheckoutManager.PRODUCT.UPSELL_TOTE){

			} else {
					// Only gift box and the fallback photo-frame product reach this branch and
					// show the holiday-card confirmation dialog.
					this.runOnUiThread(new Runnable() {
						public void run() {
							HolidayCardActivity.showConfirmationDlg(UpsellActivity.this);
						}
					});

			}
			Logger2.logDebug("==================", "product:" + product.toString());
			// refuse the upsell once the 18 minute timeout has passed, retrying every 30 seconds
			if (UpsellManager.getInstance().isSplitOrderDisabled(product)) {
				// Example: first launch at time T sets the deadline to T + 1,080,000 ms; after
				// recreation the restored value is kept instead.
				if (timeoutTimestamp == 0) {
					timeoutTimestamp = System.currentTimeMillis() + 18 * 60 * 1000;
				}
				// Uses the repeating schedule(task, Date, period) form: the first run is at the
				// deadline, or immediately if the deadline has already passed, then every 30,000
				// ms until the timer is cancelled.
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						Logger2.logDebug("==================", "refuseUpsell:");
						refuseUpsell();
					}

				}, timeoutTimestamp < System.currentTimeMillis() ? new Date() : new Date(timeoutTimestamp), 30000);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops further refusal attempts once the activity is gone.
		timer.cancel();
		Logger2.logDebug("==================", "timer.cancel");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and finalize items are both consumed; any other item is also reported as handled
		// because the method always returns true.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			// Matches menu items whose ids equal these string resource ids.
			if (item.getItemId() == R.string.TXT_FINALIZE_ORDER ||
					item.getItemId()==R.string.TXT_CHECKOUT ||
					item.getItemId()==R.string.TXT_FEEDBACKQUESTION_SUBMIT) {
				GotoNext();
			}
		}
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the deadline, including 0 when none was set, so that onCreate can restore it.
		outState.putLong("TimeOutTimeStamp", timeoutTimestamp);
	}

	public void refuseUpsell() {
		_refuseUpsell(timer);

	}

	@Override
	protected void setupShoppingCartItems(JSONObject cart_items) {
		// Fills the existing _orderinfo from the server cart response, resets the checkout type,
		// then opens payment before dismissing the progress dialog.
		CartOrderSummary.convertResponseToOrderInfo(cart_items, _orderinfo);
		checkout = CHECKOUT.UPSELL;
		gotoPaymentPage();
		prograssDlgDismiss();
	}

	public void showCancelDlg() {
		try {
			new AlertDialog.Builder(this)
			.setTitle(R.string.TXT_ARE_YOU_SURE)
			.setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
			.setPositiveButton(R.string.TXT_YES,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							// Confirming removes this product type's upsell items from the cart
							// before refusing; products with no registered type skip the removal.
							if (UpsellProductRegistry.productConvertToType(product)!=null) {
								Cart.getInstance().removeUpsellItemsPCU(UpsellProductRegistry.productConvertToType(product));
							}
							refuseUpsell();
						}
					})
			   .setNegativeButton(R.string.TXT_NO,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,int whichButton) {
							dialog.dismiss();
						}
					}).show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startOrderConfirmActivity(JSONObject orderInfo,String orderID) {
		
		super.startOrderConfirmActivity(orderInfo, orderID);
		// Stops the repeating refusal task once the order moves on to confirmation.
		timer.cancel();
		Logger2.logDebug("==================", "timer.cancel");
		return;
	}
}
