/*
 * Runs the checkout that follows an upsell offer. It reads the product, checkout mode, original
 * order id and pay method from the launching intent, then sends the user on to uploading, address
 * review, the upsell cart, My Deals or the payment page, or charges the saved card at once. The
 * inherited checkout, product, originalId, _paymentMethod and isUpsellProceededAsNewOrder fields
 * hold the flow's state, together with the shared Cart, UpsellManager and UploadController
 * singletons, which the routes read and change. Server replies come back through inherited
 * callbacks such as afterExecute, processFailedResult and processUpsellReplay. onCreate must run
 * before any route, because it sets the product and checkout defaults.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.Cart.PhotoUploadInfo;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.PriceQueryController;
import com.alnoro.freeprints.utilities.networking.PromoCodeCoordinator;
import com.alnoro.freeprints.utilities.networking.UploadController;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.payment.BasePaymentActivity;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.CHECKOUT;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.MyDealsVariation;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.List;
import java.util.Observable;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Abstract base for upsell payment pages. Subclasses build the page and call _gotoNext or
 * _refuseUpsell. This class does the routing and reply handling, and it implements
 * UpsellManager.UpsellCallback so the manager can call back into it.
 */
public abstract class BaseUpsellPaymentActivity extends BasePaymentActivity implements UpsellManager.UpsellCallback {

	/**
	 * Holds the isNewOrder flag from the last requestOrderInfo call. It is protected so subclasses
	 * can read it.
	 */
	protected boolean orderInfoRequested = false;
	/**
	 * True when the launching intent carried INTENT_PARAM_FROM_MYDEALS as true. It sends _gotoNext
	 * straight into paymentForMyDeals. It also makes _refuseUpsell hide the My Deals banner and
	 * close the page instead of offering deals again.
	 */
	protected boolean fromMyDeals = false;
	/**
	 * Created on the first askForServerCalc call and reused after that, so its listener is
	 * registered once per activity instance.
	 */
	private PriceQueryController askPriceController;
	/**
	 * Built lazily by the price listener's getPromoCodeStrategy, so every price query from this
	 * activity shares one coordinator.
	 */
	private PromoCodeCoordinator promoCodeStrategy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The defaults below are assigned after super.onCreate, so they replace any value the base
		// class set there. Intent extras and saved state then replace the defaults.
		super.onCreate(savedInstanceState);
		// Default checkout when neither the intent nor saved state supplies one. askForServerCalc
		// uses the same value.
		checkout = CHECKOUT.UPSELL_ASK_PRICE;
		product = PRODUCT.UPSELL_FRAME_4x6;
		// All extras are read inside one try block. If one cast fails because an extra has the
		// wrong type, the remaining extras are skipped, and the values already read and the
		// defaults stay in place.
		try {
			/** Whether this page was opened from My Deals **/
			fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);

			// A missing product extra keeps the UPSELL_FRAME_4x6 default. A present one must be a
			// PRODUCT, or the cast throws into the catch below.
			Object productO = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
			if (null != productO)
				product = (PRODUCT) productO;
			Object checkoutO = getIntent().getSerializableExtra("INTENT_PARAM_CHECKOUT_WAY");
			if (null != checkoutO)
				checkout = (CHECKOUT) checkoutO;
			// getStringExtra gives null when the extra is absent. originalId is forwarded
			// unchanged to every later page and pay request, and into the tracking labels.
			originalId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
			// The pay method is cast only when the extra exists, so _paymentMethod otherwise keeps
			// its inherited value.
			if (getIntent().hasExtra("PayMethod")) {
				_paymentMethod = (PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When the activity is recreated, the saved checkout replaces the intent's. The flow can
		// change checkout to NORMAL or UPDATE_CART, while the intent still holds the value the
		// page started with.
		if (savedInstanceState != null) {
			Logger2.d("UpsellActivity", "onCreate--->savedInstanceState != null");

			if (savedInstanceState.containsKey("INTENT_PARAM_CHECKOUT_WAY")) {
				checkout = (CHECKOUT) savedInstanceState.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only checkout is saved. Product, order id and pay method are read again from the
		// unchanged intent when onCreate runs.
		outState.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
	}

	/**
	 * Shows a modal alert whose single OK button dismisses it. A null or empty title falls back to
	 * the regional cart-error title. The price listener's afterQueryOrderInfo calls it.
	 */
	private void showErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (TextUtils.isEmpty(title)) {
			title = RegionConfig.getString(R.string.DLG_TITLE_CART_ERROR);
		}
		// setCancelable(false) stops the back key from closing the dialog, so only the OK button
		// closes it.
		builder.setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setCancelable(false).create().show();
	}

	/**
	 * Reads a pay response passed in by afterExecute. A null response is treated as a network
	 * failure and shows a long toast. A true result updates the account and order info and opens
	 * order confirmation. A false result shows the server's error.
	 */
	private void handlePayResult(JSONObject result) {
		try {

			// The null check must come first, because getBoolean on a null reference would throw
			// before any message could reach the user.
			if (null == result) {
				CustomToast.makeText(this, RegionConfig.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
				return;
			}

			// getBoolean throws if "result" is missing or is not a boolean. The catch below then
			// reports the exception and no message is shown.
			if (result.getBoolean("result")) {
				// The account is updated from customerInfo and the order info is stored from the
				// response, both before the confirmation page is started with an empty source url.
				Account.updateDirectly(result.optJSONObject("customerInfo"));

				setupOrderInfoViaPayResponse(result);

				startOrderConfirmActivity(result, "");

				return;
			} else if (!result.getBoolean("result")) {
				showErrorDlg(result);
			}
		} catch (Exception e) {
			// A malformed response is reported instead of crashing the page. The user stays on
			// this page with no dialog.
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	/**
	 * Goto next step after editing the upsell deal
	 * 
	 */
	public void _gotoNext(Timer countDownTimer) {
		// The page countdown is cancelled before navigating so it cannot fire after the user has
		// moved on. A null timer is allowed.
		if (null != countDownTimer)
			countDownTimer.cancel();

		/*** click & leave one mydeal page, will go on with next mydeal page and pay for it. **/
		if (fromMyDeals) {
			// paymentForMyDeals chooses the next page by itself, so none of the checks below apply
			// to a My Deals entry.
			paymentForMyDeals();
			return;
		}

		if (product == PRODUCT.UPSELL_GIFT_BOX) { // Giftbox no need go to upsell shopping page.
			// Gift box routing, checked in this order. An upsell already turned into a new order
			// goes to the payment page. A pay-again state asks for order info again. Two or more
			// active deals update the cart. Otherwise a saved credit card is charged at once.
			if (isUpsellProceededAsNewOrder) {
				// checkout becomes NORMAL before gotoPaymentPage, so the payment page receives
				// NORMAL in its extras.
				checkout = CHECKOUT.NORMAL;
				UpsellManager.getInstance().setPayAgain(true);
				gotoPaymentPage();
				return;
			}
			if (UpsellManager.getInstance().isPayAgain()) {
				requestOrderInfo(true);
				return;
			}
			// size() > 1 means two or more deals. In that case the order is updated with every
			// upsell item instead of paying for the gift box alone.
			if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().getMyDeals().size() > 1) {
				updateCart();
				return;
			}
			// With any pay method other than a credit card, nothing is sent and the method
			// returns, leaving the user on this page.
			if (_paymentMethod == PAYMENTMETHOD.CREDIT_CARD) {
				String creditCardNumber = Account.getCCNumber();
				// A null formatted number is sent as an empty string by the ternary below.
				// updateCart, requestOrderInfo and paymentForMyDeals pass the same arguments.
				creditCardNumber = formatCCNumber(creditCardNumber);
				ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(BaseUpsellPaymentActivity.this, "cc", creditCardNumber == null ? "" : creditCardNumber,
						"", "", Account.getRememberForUser(), false, originalId, false, Account.isPolicyAccepted(), product);
			}

			// The gift box never reaches the count check or the product branches below.
			return;
		}

		// Zero selected units counts as declining the offer, so the refusal path runs. The timer
		// may be cancelled a second time there, and a second Timer.cancel has no effect.
		if (getUpsellItemCount() <= 0) {
			_refuseUpsell(countDownTimer);
			return;
		}

		/*** Go to My Deals unless variation B is active **/
		if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().getMyDealsVariation() != MyDealsVariation.VARIATION_B) {
			gotoMyDealsPage();
			return;
		}

		// For each photo product that has at least one upsell item of its type, only the first
		// item is checked. If its photo upload is not complete, the item is queued for upload
		// again on its own and the uploading page opens. If the upload is complete, the upsell
		// shopping cart opens.
		if (product == PRODUCT.UPSELL_T_SHIRT && Cart.getInstance().getUpsellItems(UpsellType.TSHIRT).size() > 0) {
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.TSHIRT).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				// The photo status is reset before the upload is queued again, so the new task
				// does not start from the stale state.
				photoItem.ResetStatus();

				// Order matters. The cart is filtered and the upload queue is reset before addItem
				// and addTask run, so this item is in the cart whatever the filter removed, and it
				// is the only task this code adds to the emptied queue.
				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				// The bundle uses the same keys onCreate reads and is nested under jumpParam, so
				// the uploading page receives the current product, order id, checkout and pay
				// method.
				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				// The transition applies to the activity just started only because
				// overridePendingTransition is called right after startActivity.
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}
			// The upload is already complete, so the user goes straight to the upsell shopping
			// cart.
			gotoUpsellShoppingCartPage();

		} else if (product == PRODUCT.UPSELL_PILLOW && Cart.getInstance().getUpsellItems(UpsellType.PILLOW).size() > 0) {
			// Pillow follows the same upload-or-cart steps as the T-shirt branch, using PILLOW
			// items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.PILLOW).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();

		} else if (product == PRODUCT.UPSELL_PLATE && Cart.getInstance().getUpsellItems(UpsellType.PLATE).size() > 0) {
			// Plate follows the same steps, using PLATE items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.PLATE).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_WALL_FRAME && Cart.getInstance().getUpsellItems(UpsellType.WALLFRAME).size() > 0) {
			// Wall frame items are looked up under the WALLFRAME type.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.WALLFRAME).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_POSTER && Cart.getInstance().getUpsellItems(UpsellType.POSTER).size() > 0) {
			// Poster follows the same steps, using POSTER items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.POSTER).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_TOTE && Cart.getInstance().getUpsellItems(UpsellType.TOTE).size() > 0) {
			// Tote follows the same steps, using TOTE items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.TOTE).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_EASEL && Cart.getInstance().getUpsellItems(UpsellType.EASEL).size() > 0) {
			// Easel follows the same steps, using EASEL items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.EASEL).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_CANVAS && Cart.getInstance().getUpsellItems(UpsellType.CANVAS_SHIP).size() > 0) {
			// Canvas items are looked up under CANVAS_SHIP, not under a plain canvas type.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.CANVAS_SHIP).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_MUG && Cart.getInstance().getUpsellItems(UpsellType.MUG).size() > 0) {
			// Mug follows the same steps, using MUG items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.MUG).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_ACRYLIC && Cart.getInstance().getUpsellItems(UpsellType.ACRYLIC).size() > 0) {
			// Acrylic follows the same steps, using ACRYLIC items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.ACRYLIC).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_ORNAMENT && Cart.getInstance().getUpsellItems(UpsellType.ORNAMENT).size() > 0) {
			// Ornament follows the same steps, using ORNAMENT items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.ORNAMENT).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_JOURNAL && Cart.getInstance().getUpsellItems(UpsellType.JOURNAL).size() > 0) {
			// Journal follows the same steps, using JOURNAL items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.JOURNAL).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}

			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_GROCERY && Cart.getInstance().getUpsellItems(UpsellType.GROCERY).size() > 0) {
			// Grocery follows the same steps, using GROCERY items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.GROCERY).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}
			gotoUpsellShoppingCartPage();
		} else if (product == PRODUCT.UPSELL_PUZZLE && Cart.getInstance().getUpsellItems(UpsellType.PUZZLE).size() > 0) {
			// Puzzle follows the same steps, using PUZZLE items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.PUZZLE).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				Intent intent = new Intent();
				intent.putExtra("jumpParam", b);
				intent.setClass(this, FBYUploadingProgressActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				return;
			}
			gotoUpsellShoppingCartPage();
		} else {
			// Products with no branch above go straight to the shopping cart, and so do listed
			// products that have no upsell item of their own type. No upload is checked on this
			// path.
			gotoUpsellShoppingCartPage();
		}
	}

	/** Get current upsell item count **/
	protected final int getUpsellItemCount() {
		// Counts ordered units, not cart items, by summing the quantity under every frame-upsell
		// key of each matching item.
		List<CartItem> items = null;
		// A product that productConvertToType cannot map to a type counts the upsell items of
		// every type in the cart.
		if (null == UpsellProductRegistry.productConvertToType(product))
			items = Cart.getInstance().getUpsellItems();
		else
			items = Cart.getInstance().getUpsellItems(UpsellProductRegistry.productConvertToType(product));
		// Example: one item with key quantities 2 and 1 and a second item with a quantity of 3
		// gives 6.
		int count = 0;
		for (int j = 0; j < items.size(); j++) {
			CartItem cartItem = items.get(j);
			List<String> upsellKeys = cartItem.getFrameUpsellList();
			// An item with no keys adds 0, so an empty cart or empty key lists give 0, which
			// _gotoNext treats as declining.
			for (int m = 0; m < upsellKeys.size(); m++) {
				count += cartItem.getFrameUpsellQuantity(upsellKeys.get(m));
			}
		}
		return count;
	}

	/**
	 * Refuse the upsells, go to other path.
	 *
	 */
	public void _refuseUpsell(Timer countDownTimer) {
		if (null != countDownTimer)
			countDownTimer.cancel();
		// Routes by the entry mode recorded in UpsellManager. A mode other than the three listed
		// does nothing after the timer is cancelled. A switch on a null String throws a
		// NullPointerException.
		switch (UpsellManager.getInstance().getUpsellFrom().getMode()) {
		case "deeplink":
			// A deep-link entry leaves upsell mode and closes this page. It offers no My Deals
			// page and does not call cleanInstanceState.
			UpsellManager.getInstance().leaveUpsellMode();
			this.finish();
			break;
		case "normal":
		case "drawer":
			// From My Deals, the banner is turned off and this page closes.
			if (fromMyDeals) {
				UpsellManager.getInstance().setShowMyDealsBanner(false);
				finish();
			} else {
				// Otherwise My Deals is shown after a decline only when the deals are enabled and
				// configured to appear after the "no thanks" choice. In all other cases
				// UpsellManager handles the no-upsell case with this activity.
				if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
					// show My Deals after the upsell was declined
					gotoMyDealsPage();
				} else {
					UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(this);
				}
			}

			// Runs for both normal and drawer entries after navigation has started, so the
			// manager's saved state is dropped whichever branch was taken.
			UpsellManager.getInstance().cleanInstanceState();
			break;
		}
	}

	/**
	 * Ask the server to calculate the price.
	 */
	public void askForServerCalc() {
		// checkout is set to UPSELL_ASK_PRICE on every call, including re-asks from the listener,
		// so the value onSaveInstanceState stores matches the running request.
		checkout = CHECKOUT.UPSELL_ASK_PRICE;
		if (null == askPriceController) {
			// The controller is bound to the product UpsellManager held at the first call. Later
			// calls reuse it even if that product has changed.
			askPriceController = new PriceQueryController(UpsellManager.getInstance().getProduct());
			askPriceController.setAskPriceListener(new PriceQueryController.AskPriceListener() {
				@Override
				public void setupOrderInfoViaResponse(JSONObject orderInfo) {
					// A successful price reply is handed to the inherited processSucceededResult.
					processSucceededResult(orderInfo);
				}

				@Override
				public void askForServerCalc(boolean noTips) {
					// Re-asks come back through this method instead of the controller, so checkout
					// is reset and processPreExecute runs again. The noTips flag is dropped, and
					// false is always passed.
					BaseUpsellPaymentActivity.this.askForServerCalc();
				}

				@Override
				public PromoCodeCoordinator getPromoCodeStrategy() {
					if (null == promoCodeStrategy) {
						promoCodeStrategy = new PromoCodeCoordinator();
					}
					return promoCodeStrategy;
				}

				@Override
				public void onQueryOrderInfoFailed(int error) {
					try {
						// Code 11 resets the upload status of the upsell items. Code 12, which the
						// inline comment calls the merchant error, opens the payment page. Other
						// codes are ignored here. Exceptions from either path are reported instead
						// of thrown.
						if (11 == error) {
							clearCartiItemUploadStatus();
						} else if (12 == error) {// The merchant error
							processMerchantError();
						}
					} catch (Exception e) {
						ErrorReporter.sendExceptionToGA(e);
					}
				}

				// Left empty because processPreExecute runs before the query and
				// afterQueryOrderInfo closes the progress dialog.
				@Override
				public void preQueryOrderInfo() {

				}

				@Override
				public void onQueryOrderInfoCompleted() {

				}

				@Override
				public void afterQueryOrderInfo(boolean hasError, String errorTitle, String errorMsg, boolean hasPromoteCode) {
					// A dialog is shown only for a non-empty message. The progress dialog is then
					// closed whether or not there was an error.
					if (!TextUtils.isEmpty(errorMsg)) {
						showErrorDialog(errorTitle, errorMsg);
					}
					prograssDlgDismiss();
				}

				// Connection changes and promo-code errors need no action on this page.
				@Override
				public void onConnectionChanged(boolean isConnectOK) {

				}

				@Override
				public void onPromoCodeError() {

				}

			});
		}
		// processPreExecute runs before the request, just as preExecute does for pay requests.
		processPreExecute();
		askPriceController.askForServerCalc(false);
	}

	/** The cart item upload status clear. **/
	@Override
	protected void clearCartiItemUploadStatus() {
		// Holiday cards use the base class handling unchanged.
		if (product == PRODUCT.UPSELL_HOLIDAY_CARD) {
			super.clearCartiItemUploadStatus();
			return;
		}
		List<CartItem> items = Cart.getInstance().getItems();
		// If the cart holds as many items as it has non-upsell items, there is no upsell item to
		// reset and nothing happens. Example: 3 items with 3 non-upsell ones returns here; 4 items
		// with 3 non-upsell ones resets the single upsell item.
		if (items.size() == Cart.getInstance().getNoJustForUpsellItems().size()) {
			return;
		}
		// Only items marked just-for-upsell have their selected photo status reset. Other items
		// keep their upload state.
		for (CartItem item : items) {
			if (!item.isJustForUpsell())
				continue;
			PhotoUploadInfo previousSelectedPhoto = item.getSelectedPhoto();
			previousSelectedPhoto.ResetStatus();
		}
		// The bundle repeats the four values under the keys onCreate reads, nested under jumpParam
		// for the uploading page.
		Bundle b = new Bundle();
		b.putSerializable("INTENT_PARAM_PRODUCT", product);
		b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
		b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
		b.putSerializable("PayMethod", _paymentMethod);
		// The upload controller is reset after the photo statuses are cleared and before the
		// uploading page starts.
		UploadController.sharedController().RestFBYUploadController();
		Intent intent = new Intent();
		intent.putExtra("jumpParam", b);
		intent.setClass(this, FBYUploadingProgressActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // get back to proceeding page.
		startActivity(intent);
		this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		// This page closes after starting the uploading page. CLEAR_TOP also closes any pages
		// above an existing uploading page in the task.
		finish();
	}

	/**
	 * Goto the upsell row item cart details page.
	 */
	public final void gotoUpsellShoppingCartPage() {
		// Passes the four values as top-level extras, unlike the jumpParam bundle used for
		// uploading. This page stays open underneath.
		Intent intent = new Intent(this, UpsellShoppingCartActivity.class);
		intent.putExtra("INTENT_PARAM_PRODUCT", product);
		intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
		intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
		intent.putExtra("PayMethod", _paymentMethod);
		startActivity(intent);
	}

	/**
	 * Handle flow when replay upsell.
	 * <p>
	 * other flows will override this method .
	 */
	@Override
	public void processUpsellReplay() {
		// The old checkout is kept before it becomes NORMAL and is handed to
		// processAfterUpsellReplay, so overrides can still see which checkout the replay came
		// from.
		CHECKOUT tempCheckout = checkout;
		checkout = CHECKOUT.NORMAL;
		// The upsell now proceeds as a separate new order. The new-order flag, pay-again, a new
		// cart order when needed and split-order are all set before the follow-up runs, because
		// gotoPaymentPage and processMerchantError pass the new-order flag on.
		isUpsellProceededAsNewOrder = true;
		UpsellManager.getInstance().setPayAgain(true);
		Cart.getInstance().newUpsellOrderIfNeed();
		UpsellManager.getInstance().setSplitNewOrder(true);
		processAfterUpsellReplay(tempCheckout);
	}

	/**
	 * Override this method to handle after replaying upsell.
	 *
	 */
	protected void processAfterUpsellReplay(CHECKOUT tempcheckout) {
		// When the product may not be split off, the upsell stays in one order: the user goes to
		// My Deals without the extra flag if deals are enabled, or the manager handles the
		// no-upsell case. Otherwise the new order is paid on the payment page.
		if (UpsellManager.getInstance().isSplitOrderDisabled(product)) {
			/*** keep upsell flow as one order ***/
			if (UpsellManager.getInstance().isMyDealsEnable()) {
				// Go to My Deals page
				gotoMyDealsPage(false);
			} else {
				UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(this);
			}
		} else {
			gotoPaymentPage();
		}
		// Tracks the replay, with the original order id in the label and a value of 1.
		TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId" + originalId, 1L);
		// The progress dialog is closed after navigation has started.
		prograssDlgDismiss();
	}

	/**
	 * Pop up pay result Error.
	 *
	 * @param result
	 */
	@Override
	public final void processFailedResult(JSONObject result) {
		try {
			// The progress dialog is closed before any error handling, so the dialogs below are
			// not left behind it.
			prograssDlgDismiss();
			processFailedError();
			// update customerInfo
			if (result.has("customerInfo")) {
				JSONObject info = result.getJSONObject("customerInfo");
				if (null != info && info.has(Account.freeNumKey)) {
					// getInt throws if the free-count value is not numeric. The catch below then
					// ends processing with no dialog.
					int nfree = info.getInt(Account.freeNumKey);
					Account.updateFreeCount(nfree);
				}
			}

			if (result.has("error")) {
				// Tracks the failure with the server message, the new-order flag and the original
				// order id.
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "failed to pay1",
						"Error message " + result.optString("message") + ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder + ", original_orderid" + originalId, 1L);

				int error = result.getInt("error");

				// Code 11 resets the upload status and then still falls through to the chargeback
				// check and the error dialog. Code 12 opens the payment page and returns with no
				// dialog.
				if (11 == error) {
					clearCartiItemUploadStatus();
				} else if (12 == error) {// The merchant Error
					processMerchantError();
					return;
				}
			}

			// optInt with -1 also covers responses that have no error key. Example: error 23 goes
			// to the chargeback handler and returns before showErrorDlg, while error 5 or a
			// missing key shows the generic error dialog.
			int backendError = result.optInt("error", -1);
			if (23 == backendError) {// 23 is a PayPal chargeback error
				processPayPalChargebackError(result);
				return;
			}

			showErrorDlg(result);
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	/**
	 * Nothing extra to do when the payment failed.
	 */
	@Override
	public final void processFailedError() {
	}

	/**
	 * Handle the normal flow for every upsell entry. as pay failed with merchant shows error dialog.
	 */
	@Override
	public final void processMerchantError() {
		/******* When merchant fault, goto payment page ****/
		UpsellManager.getInstance().setPayAgain(true);
		// Opens the payment page with the new-order flag. Unlike gotoPaymentPage, it passes no
		// OrderSummary, and this page is not closed.
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("INTENT_PARAM_PRODUCT", product);
		intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
		intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
		intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
		startActivity(intent);
	}

	/**
	 * Nothing to do for PayPal results here.
	 */
	@Override
	public final void palpaySucceededResultProcess(JSONObject orderInfo) {
	}

	/**
	 * Nothing to do for KLARNA results here.
	 */
	@Override
	public final void klarnaSucceededResultProcess(JSONObject orderInfo) {
	}

	/**
	 * Handle user has proceeded normal flow other than upsell.
	 */
	@Override
	public final void processNormalPayReplay() {
		// Only switches checkout to NORMAL, which onSaveInstanceState then stores.
		checkout = CHECKOUT.NORMAL;
	}

	/**
	 * Nothing to do when the response is null.
	 */
	@Override
	public final void processNullError() {
	}

	/**
	 * handle before execute.
	 */
	@Override
	public final void preExecute() {
		// Uses the same processPreExecute as askForServerCalc, so pay and price requests show the
		// same step before the request.
		processPreExecute();
	}

	@Override
	public final void afterExecute(JSONObject result) {
		Logger2.d("UpsellActivity", "afterExecute");
		// The progress dialog is closed before the result is read, so it goes away even when
		// handlePayResult hits an exception.
		this.prograssDlgDismiss();
		handlePayResult(result);

	}

	/****
	 * Network connection changes are ignored here.
	 */
	@Override
	public final void connectionStatusUpdate(Observable observable, Object data) {

	}

	/****
	 * Update the order with all upsell items.
	 * 
	 */
	public final void updateCart() {
		// checkout is set to UPDATE_CART before the factory lookup. It selects the factory and
		// stays in checkout for saved state.
		checkout = CHECKOUT.UPDATE_CART;

		String creditCardNumber = Account.getCCNumber();
		creditCardNumber = formatCCNumber(creditCardNumber);
		// Pays with UPSELL_ALL instead of this page's product, so the request covers every upsell
		// item. The card number is formatted and null-guarded as in _gotoNext.
		ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(BaseUpsellPaymentActivity.this, "cc", creditCardNumber == null ? "" : creditCardNumber,
				"", "", Account.getRememberForUser(), false, originalId, false, Account.isPolicyAccepted(), PRODUCT.UPSELL_ALL);
	}

	/**
	 * Goto review mailing address page. Users who are not signed in go to the sign in page first.
	 */
	public final void gotoReviewAddressPage() {
		// Any exception while building or starting the intents is reported, and the user stays on
		// this page.
		try {

			Bundle b = new Bundle();
			b.putSerializable("INTENT_PARAM_PRODUCT", product);
			b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
			b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
			b.putSerializable("PayMethod", _paymentMethod);
			// A signed-in user with an address goes to review it. A signed-in user without one
			// goes to the new-user edit-address page. A signed-out user goes to sign-in first.
			if (Account.hasLogin()) {
				if (Account.hasAddress()) {

					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, ReviewAddressActivity.class);
					intent.setAction(ReviewAddressActivity.reviewAction);
					startActivity(intent);
				} else {// switch to edit address page.

					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, EditAddressActivity.class);
					intent.setAction(EditAddressActivity.newUserAction);
					startActivity(intent);
				}
				// One fade transition covers both signed-in branches.
				this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			} else {
				Intent intent = new Intent(this, SigninActivity.class);
				intent.putExtra("jumpParam", b);
				// ForwardPage carries the class name with the app package prefix removed. For
				// example,
				// com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity
				// becomes workflow.pages.addressbook.ReviewAddressActivity.
				String curActivityName = ReviewAddressActivity.class.getName();
				String replaceStr = "com.alnoro.freeprints.";
				curActivityName = curActivityName.replace(replaceStr, "");
				intent.putExtra("ForwardPage", curActivityName);
				// The sign-in page gets the same jumpParam bundle and slides in from the right,
				// unlike the fade used for the address pages.
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);

				this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

			}
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	/**
	 * Goto Payment page
	 */
	public final void gotoPaymentPage() {
		// Pay-again is set for the whole upsell flow before leaving, so later _gotoNext and
		// paymentForMyDeals calls take their pay-again branches.
		UpsellManager.getInstance().setPayAgain(true);
		Intent intent = new Intent(this, PaymentActivity.class);
		// The inherited _orderinfo goes as OrderSummary, along with the product, order id,
		// checkout and new-order flag.
		intent.putExtra("OrderSummary", _orderinfo);
		intent.putExtra("INTENT_PARAM_PRODUCT", product);
		intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
		intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
		intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
		startActivity(intent);
	}

	/**
	 * Request the order info: a new order asks the server for the price, other orders ask the price through the saved card.
	 * 
	 * @param isNewOrder
	 *            stored in orderInfoRequested.
	 */
	public final void requestOrderInfo(boolean isNewOrder) {
		// The flag is stored before the request is sent.
		orderInfoRequested = isNewOrder;
		// A NEW_ORDER gets its price through the price controller. Split-first and normal orders
		// send an UPSELL_ASK_PRICE request through the credit-card path with the saved card. Other
		// order types send nothing.
		switch (UpsellManager.getInstance().getUpsellOrderType()) {
		case NEW_ORDER:
			this.askForServerCalc();
			break;
		case SPLIT_FIRST_ORDER:
		case NORMAL_ORDER:
			String creditCardNumber = Account.getCCNumber();
			creditCardNumber = formatCCNumber(creditCardNumber);
			// checkout is updated to match the factory used on the next line, so saved state and
			// later replies agree with the request.
			checkout = CHECKOUT.UPSELL_ASK_PRICE;
			ProductCheckoutManager.getCheckoutFactory(CHECKOUT.UPSELL_ASK_PRICE).payByCreditCard(BaseUpsellPaymentActivity.this, "cc", creditCardNumber == null ? "" : creditCardNumber, "",
					"", Account.getRememberForUser(), false, originalId, false, Account.isPolicyAccepted(), product);
			break;
		}

	}

	@Override
	public void startOrderConfirmActivity(JSONObject result, String sourceurl) {
		// Delegates to the inherited _startOrderConfirmActivity. handlePayResult reaches it with
		// an empty source url.
		_startOrderConfirmActivity(result, sourceurl);
	}

	/***
	 * Continue the upsell checkout when the page was opened from My Deals.
	 */
	public final void paymentForMyDeals() {
		/** Split order disabled: keep the upsell in one order. **/
		if (UpsellManager.getInstance().isSplitOrderDisabled(product)) {
			// Case where the upsell stays in one order. After a replay, the user goes to My Deals
			// or the no-upsell handler. With pay-again but no replay, order info is requested
			// again. Otherwise two or more deals update the cart, and a single deal charges the
			// saved card, but only with a credit-card method.
			if (UpsellManager.getInstance().isPayAgain() || isUpsellProceededAsNewOrder)
			{
				if (isUpsellProceededAsNewOrder) {
					if (UpsellManager.getInstance().isMyDealsEnable()) {
						// Mydeals
						gotoMyDealsPage(false);
					} else {
						UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(this);
					}
				} else {
					requestOrderInfo(true);
				}
			} else {
				// size() > 1 means two or more active deals, so the order is updated with every
				// upsell item through updateCart.
				if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().getMyDeals().size() > 1) {
					// update the order when several deals are active
					updateCart();

				} else {
					// pay directly with the saved card
					if (_paymentMethod == PAYMENTMETHOD.CREDIT_CARD) {
						String creditCardNumber = Account.getCCNumber();
						creditCardNumber = formatCCNumber(creditCardNumber);
						ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(BaseUpsellPaymentActivity.this, "cc", creditCardNumber == null ? "" : creditCardNumber,
								"", "", Account.getRememberForUser(), false, originalId, false, Account.isPolicyAccepted(), product);
					}
				}

			}
			// The one-order path ends here. The per-product branches below run only when the
			// product may be split into its own order.
			return;
		}

		// Each photo product checks the first upsell item of its type. If the upload is
		// incomplete, the item is queued again on its own as in _gotoNext; a NEW_ORDER then goes
		// to address review, and split-first or normal orders go to the uploading page. If the
		// upload is complete, a NEW_ORDER goes to address review and the others go to the shopping
		// cart.
		if (product == PRODUCT.UPSELL_T_SHIRT && Cart.getInstance().getUpsellItems(UpsellType.TSHIRT).size() > 0) {
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.TSHIRT).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				// For NEW_ORDER the upload is queued, but address review opens instead of the
				// uploading page. gotoReviewAddressPage builds its own bundle from the same
				// fields.
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				// The upload is already complete, so only the order type decides the page. Any
				// other order type leaves the user here.
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_PILLOW && Cart.getInstance().getUpsellItems(UpsellType.PILLOW).size() > 0) {
			// Pillow follows the same steps as the T-shirt branch, using PILLOW items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.PILLOW).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_PLATE && Cart.getInstance().getUpsellItems(UpsellType.PLATE).size() > 0) {
			// Plate follows the same steps, using PLATE items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.PLATE).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_WALL_FRAME && Cart.getInstance().getUpsellItems(UpsellType.WALLFRAME).size() > 0) {
			// Wall frame items are looked up under the WALLFRAME type.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.WALLFRAME).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_POSTER && Cart.getInstance().getUpsellItems(UpsellType.POSTER).size() > 0) {
			// Poster follows the same steps, using POSTER items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.POSTER).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}
		} else if (product == PRODUCT.UPSELL_TOTE && Cart.getInstance().getUpsellItems(UpsellType.TOTE).size() > 0) {
			// Tote follows the same steps, using TOTE items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.TOTE).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_EASEL && Cart.getInstance().getUpsellItems(UpsellType.EASEL).size() > 0) {
			// Easel follows the same steps, using EASEL items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.EASEL).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_CANVAS && Cart.getInstance().getUpsellItems(UpsellType.CANVAS_SHIP).size() > 0) {
			// Canvas items are looked up under CANVAS_SHIP, as in _gotoNext.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.CANVAS_SHIP).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_MUG && Cart.getInstance().getUpsellItems(UpsellType.MUG).size() > 0) {
			// Mug follows the same steps, using MUG items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.MUG).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_ACRYLIC && Cart.getInstance().getUpsellItems(UpsellType.ACRYLIC).size() > 0) {
			// Acrylic follows the same steps, using ACRYLIC items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.ACRYLIC).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_ORNAMENT && Cart.getInstance().getUpsellItems(UpsellType.ORNAMENT).size() > 0) {
			// Ornament follows the same steps, using ORNAMENT items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.ORNAMENT).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_JOURNAL && Cart.getInstance().getUpsellItems(UpsellType.JOURNAL).size() > 0) {
			// Journal follows the same steps, using JOURNAL items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.JOURNAL).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_GROCERY && Cart.getInstance().getUpsellItems(UpsellType.GROCERY).size() > 0) {
			// Grocery follows the same steps, using GROCERY items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.GROCERY).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else if (product == PRODUCT.UPSELL_PUZZLE && Cart.getInstance().getUpsellItems(UpsellType.PUZZLE).size() > 0) {
			// Puzzle follows the same steps, using PUZZLE items.
			CartItem cartItem = Cart.getInstance().getUpsellItems(UpsellType.PUZZLE).get(0);
			PhotoUploadInfo photoItem = cartItem.getSelectedPhoto();
			if (!photoItem.isUploadCompleted(cartItem)) {
				photoItem.ResetStatus();

				Cart.getInstance().filterJustForUpsellItems();
				UploadController.sharedController().reset();
				Cart.getInstance().addItem(cartItem);
				UploadController.sharedController().addTask(cartItem.getItemID());

				Bundle b = new Bundle();
				b.putSerializable("INTENT_PARAM_PRODUCT", product);
				b.putSerializable("INTENT_PARAM_ORDER_ID", originalId);
				b.putSerializable("INTENT_PARAM_CHECKOUT_WAY", checkout);
				b.putSerializable("PayMethod", _paymentMethod);
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					Intent intent = new Intent();
					intent.putExtra("jumpParam", b);
					intent.setClass(this, FBYUploadingProgressActivity.class);
					startActivity(intent);
					this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					break;
				}
				}
			} else {
				switch (UpsellManager.getInstance().getUpsellOrderType()) {
				case NEW_ORDER: {
					gotoReviewAddressPage();
					break;
				}
				case SPLIT_FIRST_ORDER:
				case NORMAL_ORDER: {
					gotoUpsellShoppingCartPage();
					break;
				}
				}
			}

		} else {
			// Products with no branch above, and listed products with no item of their type, have
			// the cart filtered before routing. The branches above filter the cart only on an
			// incomplete upload.
			Cart.getInstance().filterJustForUpsellItems();
			// Same order-type routing as the completed-upload case above: NEW_ORDER goes to
			// address review, and split-first or normal orders go to the shopping cart.
			switch (UpsellManager.getInstance().getUpsellOrderType()) {
			case NEW_ORDER: {
				gotoReviewAddressPage();
				break;
			}
			case SPLIT_FIRST_ORDER:
			case NORMAL_ORDER: {
				gotoUpsellShoppingCartPage();
				break;
			}
			}
		}
	}

}
