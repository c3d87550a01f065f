/*
 * Abstract base for checkout screens. It turns the server's payment responses into navigation and
 * shared cart state. A subclass sends the payment request and processPreExecute shows a progress
 * dialog. processNullResult, processFailedResult or processSucceededResult then handles the
 * outcome, and prograssDlgDismiss hides the dialog. Success handling branches on the checkout mode
 * and the response type: prechecks, upsell price queries and provider authorizations return early
 * to subclass hooks, while completed orders are stored in the Cart singleton, tracked, and routed
 * to order confirmation, an upsell page or the deals list. The fields product, checkout,
 * _paymentMethod, originalId and _orderinfo carry state between these steps and into the extras of
 * the activities launched.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.GcmCampaignSource;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.NetConnectionChangedReceiver;
import com.alnoro.freeprints.utilities.networking.PromoCodeCoordinator;
import com.alnoro.freeprints.utilities.networking.UploadController;
import com.alnoro.freeprints.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.UploadActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.finallize.HolidayCardConfirmActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardSummary;
import com.alnoro.freeprints.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.freeprints.workflow.pages.upsell.FullScreenImageActivity;
import com.alnoro.freeprints.workflow.pages.upsell.MyDealsListActivity;
import com.alnoro.freeprints.workflow.pages.upsell.PhotoBookGifPCUActivity;
import com.alnoro.freeprints.workflow.pages.upsell.PhotoBookPCAActivity;
import com.alnoro.freeprints.workflow.pages.upsell.PhotoBookPCUActivity;
import com.alnoro.freeprints.workflow.pages.upsell.TilesPCUActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the payment, dialog and Observer callbacks, so a concrete screen only supplies the
 * abstract hooks below; update() forwards Observable notifications to connectionStatusUpdate.
 */
public abstract class BasePaymentActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener,
        IForceUpdatePrice, IPayMethodObserver, ISpinnerDatePickerUpdate, Observer {

    /**
     * Intent extra keys. PRODUCT, ORDER_ID and CHECKOUT_WAY are written by the deals list
     * launches, and PRODUCT also by the confirm and upsell launches, so receiving activities must
     * read the same keys.
     */
    public static final String INTENT_PARAM_PAYMENT_METHOD = "INTENT_PARAM_PAYMENT_METHOD";
    public static final String INTENT_PARAM_PRODUCT = "INTENT_PARAM_PRODUCT";
    public static final String INTENT_PARAM_CHECKOUT_WAY = "INTENT_PARAM_CHECKOUT_WAY";
    public static final String INTENT_PARAM_ORDER_ID = "INTENT_PARAM_ORDER_ID";
    public static final String INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER = "INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER";

    /**
     * Summary of the current order, filled from the success response by
     * setupOrderInfoViaPayResponse. Its total decides zero-balance mode and the UK/IE pay-again
     * rule, and it travels as the OrderSummary extra to the confirm and upsell pages.
     */
    protected CartOrderSummary _orderinfo = new CartOrderSummary();
    /**
     * Created lazily by processPreExecute and set back to null by prograssDlgDismiss, so each
     * submission after a dismissal gets a fresh dialog.
     */
    protected ProgressDialog dlgProgress = null;
    /**
     * Refreshed from each success response before the checkout branches and forwarded to ecommerce
     * tracking.
     */
    protected boolean _isTestCard = false;
    /**
     * Set when a success response is an authorization step (PayPal, 3DSecure, Klarna, Sofort or
     * SEPA). While set, a failed result first calls onBackPressed to leave that page. It is
     * cleared once an order completes.
     */
    protected boolean _isPaypalPage = false;
    /**
     * When true, the last routing branch of processSucceededResult skips gotoDesiredPageAfterPaid
     * for an order with an empty status.
     */
    protected boolean _isKlarnaSucceeded = false;
    protected JSONObject _KlarnaResult = null;
    protected NetConnectionChangedReceiver _connectReceiver = new NetConnectionChangedReceiver();
    /**
     * Product and checkout mode select the branches taken in every result handler. The defaults
     * describe a plain cart paid by credit card through normal checkout.
     */
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
    protected ProductCheckoutManager.CHECKOUT checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
    protected ProductCheckoutManager.PAYMENTMETHOD _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD;
    /**
     * Id of the order just paid, taken from UpsellManager or from the response. It is sent as
     * INTENT_PARAM_ORDER_ID to the deals list and the PCU pages and logged in upsell tracking
     * events.
     */
    protected String originalId;
    /**
     * Included in upsell tracking and checked when routing a completed upsell order with no
     * status. It is reset to false whenever the server answers can_upsell.
     */
    protected boolean isUpsellProceededAsNewOrder = false;
    /**
     * Keys and values used to classify server responses. kType holds the response type, which
     * processSucceededResult matches against the vType*Auth values to detect a provider
     * authorization step.
     */
    protected static String kType = "type";
    protected static String kPayAttempt = "pay_attempt";
    protected static String vType3DSecureAuth = "3DSecure";
    protected static String vTypeCancel = "cancel";
    protected static String vTypeMerchantError = "merchantError";
    protected static String vTypeMissingPhoto = "missingPhotosError";
    protected static String vTypePrice = "priceError";
    protected static String vTypeKlarnaAuth = "KlarnaAuth";
    protected static String vTypePaypalAuth = "PaypalAuth";
    protected static String vTypeSepaAuth = "SEPAAuth";
    protected static String vTypeSofortAuth = "SofortAuth";
    protected static String vTypeVersion = "Client version incorrect";
    protected static String k3DSecureHTML = "html";
    protected static String kResponseResult = "result";
    protected static String vURL = "url";

    /**
     * Masks a card number for display: twelve bullet characters (U+2022) followed by the last four
     * characters, upper-cased by %S. For example, "4111111111111234" becomes the bullets plus
     * "1234", "12" keeps both characters after the bullets, and an empty string comes back
     * unchanged. The argument must not be null, since isEmpty is called on it.
     */
    protected String formatCCNumber(String prvNumber) {
        String strCardNumber = prvNumber;
        if (!strCardNumber.isEmpty()) {
            strCardNumber = String.format("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022%S", strCardNumber.length() >= 4 ? strCardNumber.substring(strCardNumber.length() - 4, strCardNumber.length()) : strCardNumber);
        }
        return strCardNumber;
    }

    /**
     * True only for a plain cart whose total is exactly 0. Upsell and holiday-card products never
     * use zero-balance mode, whatever their total.
     */
    @Override
    public boolean getZeroBalanceMode() {
        if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART && _orderinfo.total == 0)
            return true;
        else
            return false;
    }

    /**
     * Subclass hook run by processFailedResult after the progress dialog is dismissed and before
     * customerInfo and the error code are examined.
     */
    public abstract void processFailedError();

    /**
     * Hook for a completed Klarna payment; it is declared here but called by subclasses.
     */
    public abstract void klarnaSucceededResultProcess(JSONObject result);
    /**
     * Receives authorization responses (PayPal, 3DSecure, Klarna, Sofort, SEPA) so the subclass
     * can show the provider step. _isPaypalPage is already true when it runs, and SEPA or Sofort
     * have hidden the back button.
     */
    public abstract void palpaySucceededResultProcess(JSONObject result);

    /**
     * Resends the normal payment. It is called after every precheck, including one that failed or
     * returned nothing, and after a duplicate-order answer once the cart GUID is refreshed.
     */
    public abstract void processNormalPayReplay();
    /**
     * Called for failure error code 12; the standard error dialog is still shown afterwards.
     */
    public abstract void processMerchantError();
    /**
     * Target of update(), the Observer callback of this activity.
     */
    public abstract void connectionStatusUpdate(Observable observable, Object data);
    /**
     * Called when an upsell price query or cart update is answered without can_upsell, after the
     * response is stored as an order record, and when a completed upsell order with no status may
     * be split.
     */
    public abstract void processUpsellReplay();
    /**
     * Called after the network-error toast when the request returned no result, and before the
     * progress dialog is dismissed.
     */
    public abstract void processNullError();
    /**
     * Opens the confirmation for a finished order. It is reached from gotoDesiredPageAfterPaid and
     * from the holiday-card branch when the deals list is not shown.
     */
    public abstract void startOrderConfirmActivity(final JSONObject result, String paymethod);

    /**
     * Default does nothing. It is invoked after a 3DSecure cancellation succeeds so that
     * subclasses can close the provider page.
     */
    public void cancelPaypalPage() {
    }

    /**
     * Default ignores date picker changes; subclasses with a picker override it.
     */
    @Override
    public void datePickerUpdate(int month, int yearFull) {

    }

    /**
     * Default reports that payment details are not remembered; subclasses may override it.
     */
    @Override
    public boolean isRememberPayInformation() {
        return false;
    }

    /**
     * Reuses one dialog across submissions and shows it only when hidden, so repeated calls do not
     * stack dialogs. It is not cancelable, so the user cannot close it while the request runs. Any
     * throwable from building or showing it is swallowed, and the caller sees no exception.
     */
    @Override
    public void processPreExecute() {
        try {
            if (dlgProgress == null) {
                dlgProgress = new ProgressDialog(this);
            }

            if (!dlgProgress.isShowing()) {
                dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dlgProgress.setCancelable(false);
                dlgProgress.show();
            }
        } catch (Throwable err) {

        }
    }

    @Override
    public void processCancelPay3DSecureSucceededResult(JSONObject result) {
        // Hide progress first, then let the subclass close the provider page.
        prograssDlgDismiss();
        cancelPaypalPage();
    }

    /**
     * Shows the up arrow and zeroes the subtitle's left padding, which hideBackButton sets to
     * 10dp. invalidateOptionsMenu makes the options menu rebuild for the new state.
     */
    protected void showBackButton() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        TextView subTitle = (TextView) getmToolbar().findViewById(R.id.home_subtitle);
        if (subTitle != null)
            subTitle.setPadding(0, subTitle.getPaddingTop(), subTitle.getPaddingRight(), subTitle.getPaddingBottom());
        invalidateOptionsMenu();
    }

    @Override
    public void processCancelPay3DSecureFailedResult(JSONObject result) {
        // A failed cancel only hides progress; the provider page stays open.
        prograssDlgDismiss();
    }

    /**
     * This function will hide the back button of action bar
     */
    protected void hideBackButton() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            // Unlike the other two flags this stays true, so the home area is still displayed
            // without the up affordance.
            ab.setDisplayShowHomeEnabled(true);
        }
        TextView subTitle = (TextView) getmToolbar().findViewById(R.id.home_subtitle);
        // The 10dp padding is converted to pixels with the device density from the application
        // instance.
        if (subTitle != null)
            subTitle.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f),
                    subTitle.getPaddingTop(), subTitle.getPaddingRight(), subTitle.getPaddingBottom());
        invalidateOptionsMenu();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Error dialogs only need closing here; no further action follows.
        dialog.dismiss();
    }

    @Override
    public void forceUpdatePrice(boolean isUpdate) {
    }

    @Override
    public void processNullResult() {
        if (checkout == ProductCheckoutManager.CHECKOUT.PRECHECK) {
            checkPreCheckoutResponse(null);
            return;
        }

        CustomToast.makeText(this, RegionConfig.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        processNullError();
        prograssDlgDismiss();
    }

    @Override
    public void processFailedResult(JSONObject result) {
        // Failure handling: a precheck failure falls back to the normal payment like a null
        // result. Otherwise back navigation is restored, an open provider page is left, progress
        // is hidden, customerInfo is applied, and error codes 11, 12, 15 and 23 get special
        // handling before the standard dialog. Exceptions, JSON errors included, are reported to
        // analytics rather than thrown.
        try {
            if (checkout == ProductCheckoutManager.CHECKOUT.PRECHECK) {
                checkPreCheckoutResponse(null);
                return;
            }
            // Restores the back button that hideBackButton removes for SEPA and Sofort
            // authorization pages.
            showBackButton();
            if (_isPaypalPage)
                this.onBackPressed();
            prograssDlgDismiss();

            processFailedError();
            if (result.has("customerInfo")) {
                JSONObject customerInfo = result.getJSONObject("customerInfo");
                if (customerInfo != null && customerInfo.has(Account.freeNumKey)) {
                    // Keeps the account's free count in step with the server even when payment
                    // fails.
                    Account.updateFreeCount((int) customerInfo.getInt(Account.freeNumKey));
                }
            }
            if (result.has("error")) {
                // Upsell and holiday-card failures are logged with the server message, the
                // new-order flag and the original order id, which is empty when unknown.
                if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART)
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "failed to pay2", "Error message " + result.optString("message") + ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder + ", original_orderid:" + (originalId == null ? "" : originalId), 1L);

                // getInt throws if the error value is not numeric. The outer catch then reports
                // it, and no dialog is shown.
                int errorCode = result.getInt("error");
                // Code 11 resets upload state and reopens the upload flow on top of this screen;
                // the error dialog still follows.
                if (11 == errorCode) {
                    clearCartiItemUploadStatus();
                } else if (12 == errorCode) {
                    processMerchantError();
                } else if (15 == errorCode) {
                    HolidayCardCart.resetAndRecreateCartGUID(new HolidayCardCart.OnCartCreatedListener() {
                        @Override
                        public void onFailed() {
                            finish();
                        }

                        @Override
                        public void onSuccess() {
                            // Fully qualified because this is the holiday-card upload controller,
                            // not the imported photo UploadController.
                            com.alnoro.freeprints.workflow.pages.holidaycard.upload.UploadController.sharedController().RestFBYUploadController();
                            Intent intent = new Intent();
                            intent.setClass(BasePaymentActivity.this, UploadActivity.class);
                            intent.putExtra("templateID", HolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                            finish();
                        }
                    });
                }
                // Checked apart from the chain above. Code 23 replaces the standard dialog with
                // the two-button dialog from processPayPalChargebackError and returns.
                if (23 == errorCode) {
                    processPayPalChargebackError(result);
                    return;
                }
            } else if (TextUtils.isEmpty(result.optString("message"))) {
                return;
            }

            showErrorDlg(result);
        } catch (Exception err) {
            ErrorReporter.sendExceptionToGA(err);
        }
    }

    /**
     * Resets upload progress so the content is sent again, then opens the matching upload screen
     * without finishing this one. For holiday cards it resets the holiday cart and its controller
     * and reopens UploadActivity for the selected template. Any other product resets every cart
     * item's selected photo and the photo UploadController, then opens the uploading progress
     * screen.
     */
    protected void clearCartiItemUploadStatus() {
        Intent intent = null;
        if (product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD) {
            HolidayCardCart.clearCartiItemUploadStatus();
            com.alnoro.freeprints.workflow.pages.holidaycard.upload.UploadController.sharedController().RestFBYUploadController();
            intent = new Intent();
            intent.setClass(this, UploadActivity.class);
            intent.putExtra("templateID", HolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
        } else {

            for (Cart.CartItem anItem : Cart.getInstance().getItems()) {
                anItem.getSelectedPhoto().ResetStatus();
            }

            UploadController.sharedController().RestFBYUploadController();

            intent = new Intent();
            intent.setClass(this, FBYUploadingProgressActivity.class);
        }

        this.startActivity(intent);
        this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    @Override
    public void processSucceededResult(JSONObject result) {

        try {
            // A plain-cart checkout that returned success no longer needs the cart's cached order
            // info.
            if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART)
                Cart.getInstance().clearCachedOrderInfo();

            // Read before Account.updateDirectly applies customerInfo, so it reflects the account
            // as it was before this response. An empty last order number marks this as the first
            // order.
            boolean isFirstOrder = TextUtils.isEmpty(Account.getLastOrderNo());

            Account.updateDirectly(result.optJSONObject("customerInfo"));
            _isTestCard = TrackerHelper.isTestCard(result);

            // Precheck answers only set filtering and experiment flags, then replay the real
            // payment.
            if (checkout == ProductCheckoutManager.CHECKOUT.PRECHECK) {
                checkPreCheckoutResponse(result);
                return;
            } else if (checkout == ProductCheckoutManager.CHECKOUT.UPSELL_ASK_PRICE) {
                // For an upsell price query, a new separate order and an upsell the server accepts
                // both rebuild the shopping cart from the response. The accepted case also clears
                // the new-order and split flags.
                if (UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) {
                    setupShoppingCartItems(result);
                    return;
                } else if (AndroidUtils.optBoolean(result, "can_upsell", false)) {
                    setupShoppingCartItems(result);
                    isUpsellProceededAsNewOrder = false;
                    UpsellManager.getInstance().setSplitNewOrder(false);
                    return;
                } else {
                    // Otherwise the response already describes a paid order. It is stored as a
                    // credit card record only when conversion succeeds, and the subclass replays
                    // the upsell.
                    CartOrderSummary orderinfo = new CartOrderSummary();
                    if (CartOrderSummary.convertPayResponseToOrderInfo(result, orderinfo)) {
                        Cart.OrderRecord order = new Cart.OrderRecord();
                        order.setResult(result.toString());
                        order.setPaymethod("cc");
                        order.setOrderinfo(orderinfo);
                        Cart.getInstance().addOrderInfo(order);
                    }

                    processUpsellReplay();
                    return;
                }
            } else if (checkout == ProductCheckoutManager.CHECKOUT.UPDATE_CART) {
                // For a cart update, a new order and an accepted upsell both remove the bought
                // deal, store the post-order URL and open the deals list.
                if (UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) {
                    UpsellManager.getInstance().removeMyDealsItem(UpsellManager.getInstance().getProductInfo());
                    UpsellManager.getInstance().setPOUrlfromLastCheckout(result.optString("order_confirm_my_deals_drawer_po"));

                    gotoMyDealsPage();
                    return;
                } else if (AndroidUtils.optBoolean(result, "can_upsell", false)) {
                    UpsellManager.getInstance().removeMyDealsItem(UpsellManager.getInstance().getProductInfo());
                    UpsellManager.getInstance().setPOUrlfromLastCheckout(result.optString("order_confirm_my_deals_drawer_po"));

                    gotoMyDealsPage();
                    isUpsellProceededAsNewOrder = false;
                    UpsellManager.getInstance().setSplitNewOrder(false);
                    return;
                } else {
                    // Unlike the price-query branch, the record is added whether or not conversion
                    // succeeded.
                    CartOrderSummary orderinfo = new CartOrderSummary();
                    CartOrderSummary.convertPayResponseToOrderInfo(result, orderinfo);
                    Cart.OrderRecord order = new Cart.OrderRecord();
                    order.setResult(result.toString());
                    order.setPaymethod("cc");
                    order.setOrderinfo(orderinfo);
                    Cart.getInstance().addOrderInfo(order);

                    processUpsellReplay();
                    return;
                }
            } else if ((result.has(kType) && ((vTypePaypalAuth.compareTo(result.getString(kType)) == 0) ||
                    (vType3DSecureAuth.compareTo(result.getString(kType)) == 0) ||
                    (vTypeKlarnaAuth.compareToIgnoreCase(result.getString(kType)) == 0) ||
                    (vTypeSofortAuth.compareToIgnoreCase(result.optString(kType)) == 0))) ||
                    (vTypeSepaAuth.compareToIgnoreCase(result.optString(kType)) == 0)) {
                // Marks that the next step happens on the provider page, so a later failure backs
                // out of it first.
                _isPaypalPage = true;

                // SEPA and Sofort pages hide the back button; processFailedResult shows it again.
                if (vTypeSepaAuth.compareToIgnoreCase(result.optString(kType)) == 0 || vTypeSofortAuth.compareToIgnoreCase(result.optString(kType)) == 0) {
                    hideBackButton();
                }
                palpaySucceededResultProcess(result);

                return;
            } else {
                // refresh
                Cart.getInstance().resetTotalPrice();
            }
            // Only responses for a completed order reach this point; every other response type
            // returned above.
            Log.e("result", result.toString());

            // Holiday card orders: clear cached cards, record the last holiday, turn off the
            // notice flag, then store and track the order under the holiday-card product before
            // choosing the next page.
            if (checkout == ProductCheckoutManager.CHECKOUT.HOLIDAY_CARD) {
                CardCacheManager.clearCardItems();
                String lastHoliday = HolidayCardTemplateManager.getHolidayId();
                CardCacheManager.getInstance().setLastClicked(lastHoliday, 3);
                AppPreferences.instance().putBoolean("holidaycard_notice", false);
                JSONObject orderInfo = result.getJSONObject("orderInfo");
                // A null orderID skips recording and tracking, but the navigation below still
                // runs.
                if (!orderInfo.isNull("orderID")) {
                    String orderid = orderInfo.getString("orderID");
                    // Switching the product here makes _startOrderConfirmActivity choose the
                    // holiday-card confirmation and puts the new product in the deals list extras.
                    product = ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD;
                    // Only the CHECKOUT and LEFT_DRAWER origins send a purchase event; other
                    // origins send none.
                    switch (HolidayCardActivity.getComeFrom()) {
                        case CHECKOUT:
                            TrackerHelper.sendEvent(this, "Holiday Card", "Purchase from PCU", orderid, 1L, false);
                            break;
                        case LEFT_DRAWER:
                            TrackerHelper.sendEvent(this, "Holiday Card", "Purchase from Drawer", orderid, 1L, false);
                            break;
                    }
                    HolidayCardSummary orderinfo = new HolidayCardSummary();
                    HolidayCardSummary.convertPayResponseToOrderInfo(result, orderinfo);
                    Cart.OrderRecord order = new Cart.OrderRecord();
                    order.setResult(result.toString());
                    order.setPaymethod("cc");
                    order.setHolidayCard(true);
                    order.setHolidayCardSummary(orderinfo);
                    Cart.getInstance().addOrderInfo(order);

                    TrackerHelper.sendoutEcommerceTracking(this, orderinfo, orderid, product, HolidayCardActivity.getComeFrom(), _isTestCard);
                }

                UpsellManager.getInstance().removeMyDealsItem(UpsellManager.getInstance().getProductInfo());
                UpsellManager.getInstance().setPOUrlfromLastCheckout(result.optString("order_confirm_my_deals_drawer_po"));

                // Shows the deals list when it is enabled and set to appear after the upsell is
                // declined. The order id comes from UpsellManager, not originalId.
                if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                    UpsellManager.getInstance().setShowMyDealsBanner(true);
                    Intent intent = new Intent(this, MyDealsListActivity.class);
                    intent.putExtra(INTENT_PARAM_PRODUCT, product);
                    intent.putExtra(INTENT_PARAM_ORDER_ID, UpsellManager.getInstance().getOriginalOrderId());
                    intent.putExtra(INTENT_PARAM_CHECKOUT_WAY, checkout);
                    intent.putExtra("PayMethod", _paymentMethod);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    // Without the deals list, the subclass shows the confirmation with the CC
                    // payment label.
                    startOrderConfirmActivity(result, "CC");
                }
                _isPaypalPage = false;
                prograssDlgDismiss();
                return;
            } else if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART && result.optBoolean("duplicateOrder", false)) {
                // refresh the cart guid and create again

                Cart.getInstance().refreshCartGUID();
                processNormalPayReplay();
                return;
            } else if ((checkout == ProductCheckoutManager.CHECKOUT.NORMAL)) {
                // Plain checkout logs the order view and records purchase as the reason the cart
                // GUID changes.
                TrackerHelper.sendView(BasePaymentActivity.this, "Order Placed");

                CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_PURCHASED);
                CartChangeTracker.getInstance().trackCartIDChangedReason();
            }

            // Common completion path: the campaign source, promo code and UTM data are cleared
            // once the order is paid.
            GcmCampaignSource.getInstance().removeGCMSourceInfo();

            // remove promo after successful payment
            PromoCodeCoordinator.RemovePromoAfterPayment();

            Cart.getInstance().clearUTM();

            // Promo code taken from the cart before the response fills the rest of _orderinfo.
            _orderinfo.promoCode = Cart.getInstance().getPromoCode();
            setupOrderInfoViaPayResponse(result);

            JSONObject orderInfo = result.getJSONObject("orderInfo");
            // A missing orderID skips recording and is reported as an error, but status routing
            // below still runs.
            if (!orderInfo.isNull("orderID")) {
                final String orderid = orderInfo.getString("orderID");

                // Pay-again flag for a new order or a split first order from the drawer. In UK or
                // IE, with a remembered credit card, it is cleared only when the total is at least
                // 0.001, so a total of 0 leaves it unchanged. Elsewhere it follows
                // post_upsell_mydeals_drawer.pay_again when that object is present.
                if (UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER || UpsellManager.getInstance().isSplitFirstOrderFromDrawer()) {
                    // reset the pay again flag for UK and IE
                    if ((RegionConfig.isUK() || RegionConfig.isIE()) && Account.getRememberForUser() && _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD) {
                        if (_orderinfo != null && _orderinfo.total >= 0.001f)
                            UpsellManager.getInstance().setPayAgain(false);
                    } else {
                        // new order from drawer
                        if (result.has("post_upsell_mydeals_drawer")) {
                            final JSONObject myDealsDrawer = result.optJSONObject("post_upsell_mydeals_drawer");
                            if (myDealsDrawer != null) {
                                UpsellManager.getInstance().setPayAgain(myDealsDrawer.optBoolean("pay_again"));
                            }
                        }
                    }
                }

                {
                    // Stored in UpsellManager first and read back, so originalId matches the value
                    // the deals pages use.
                    UpsellManager.getInstance().setOriginalOrderId(orderid);
                    originalId = UpsellManager.getInstance().getOriginalOrderId();
                    // Upsell and holiday-card payments remove the purchased deal and save the
                    // post-order URL.
                    if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                        UpsellManager.getInstance().removeMyDealsItem(UpsellManager.getInstance().getProductInfo());
                        UpsellManager.getInstance().setPOUrlfromLastCheckout(result.optString("order_confirm_my_deals_drawer_po"));
                    }

                    Cart.getInstance().resetNewUpsellOrder();

                    // Records the paid order as a credit card record. Tracking below uses
                    // _orderinfo, not this copy.
                    final CartOrderSummary orderinfo = new CartOrderSummary();
                    CartOrderSummary.convertPayResponseToOrderInfo(result, orderinfo);
                    Cart.OrderRecord order = new Cart.OrderRecord();
                    order.setResult(result.toString());
                    order.setPaymethod("cc");
                    order.setOrderinfo(orderinfo);
                    Cart.getInstance().addOrderInfo(order);

                    TrackerHelper.sendoutEcommerceTracking(this, _orderinfo, orderid, product, _isTestCard, isFirstOrder, _paymentMethod);

                }
            } else {
                ErrorReporter.sendExceptionToGA("order id is null from server!");
            }

            Cart.getInstance().setCopyOrderStartInfo();

            // Routing by order status. Any non-empty status, UPSOLD and NOT_COMPLETE_UPSELL
            // included, goes to gotoDesiredPageAfterPaid. With no status, an upsell not proceeded
            // as a new order either goes there or replays the upsell. Any other order goes there
            // unless _isKlarnaSucceeded is set.
            final JSONObject orderFromServer = result.optJSONObject("orderInfo");
            if (orderFromServer != null) {
                final String statusFromServer = orderFromServer.optString("status");
                if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART)
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "payment status", "status:" + statusFromServer + ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder + ", original_orderid:" + (originalId == null ? "" : originalId), 1L);

                if ((statusFromServer != null && statusFromServer.equalsIgnoreCase("UPSOLD")) || (statusFromServer != null && statusFromServer.equalsIgnoreCase("NOT_COMPLETE_UPSELL")) || (statusFromServer != null && statusFromServer.length() != 0)) {
                    gotoDesiredPageAfterPaid(result, "CC");
                } else if (!isUpsellProceededAsNewOrder && product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
                    _isPaypalPage = false;

                    // Split disabled, a new order, or a split first order from the drawer go on to
                    // the next page. Otherwise the upsell is replayed, returning before the
                    // progress dialog is dismissed.
                    if (UpsellManager.getInstance().isSplitOrderDisabled(product) || UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER || UpsellManager.getInstance().isSplitFirstOrderFromDrawer()) {
                        gotoDesiredPageAfterPaid(result, "CC");
                    } else {
                        processUpsellReplay();
                        return;
                    }
                } else if (!_isKlarnaSucceeded) {
                    gotoDesiredPageAfterPaid(result, "CC");
                }
            }
            _isPaypalPage = false;
            prograssDlgDismiss();
        } catch (Throwable err) {
            // Fallback: still try to leave the payment page, logging PaymentException2 if that
            // fails too. PaymentException1 is logged in every case. Each report sits in its own
            // try, so a missing orderInfo cannot throw out of the handler.
            err.printStackTrace();
            try {
                gotoDesiredPageAfterPaid(result, "CC");
            } catch (Throwable err2) {
                try {
                    final JSONObject orderFromServer = result.optJSONObject("orderInfo");
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "PaymentException2", orderFromServer.optString("orderID"), err2.toString(), 1L);
                } catch (Throwable err22) {

                }
            }

            try {
                final JSONObject orderFromServer = result.optJSONObject("orderInfo");
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "PaymentException1", orderFromServer.optString("orderID"), err.toString(), 1L);
            } catch (Throwable err21) {

            }
        }
    }

    /**
     * Applies hints from a precheck response and always ends in processNormalPayReplay. If
     * post_upsell lists products and any is a gift box upsell type, square-photo filtering is
     * turned off; one match is enough, so the loop stops. A non-null ab entry clears the
     * experiment timeout. A null result or an empty product list only replays.
     */
    protected void checkPreCheckoutResponse(JSONObject result) {
        if (result == null) {
            processNormalPayReplay();
            return;
        }

        JSONObject post_upsell = result.optJSONObject("post_upsell");
        JSONArray products = null;
        if (post_upsell != null) {
            products = post_upsell.optJSONArray("products");
        }
        if (products != null && products.length() > 0) {
            for (int i = 0; i < products.length(); i++) {
                String productType = products.optString(i);
                if (UpsellProductRegistry.getInstance().isGiftBoxUpsellType(productType)) {
                    ProductCheckoutManager.setFilterSquarePhotos(false);
                    break;
                }
            }

            //Update ab_tests
            if (post_upsell.has("ab") && !post_upsell.isNull("ab")) {
                AorBTestHelper.setIsExperimentTimeout(false);
            }

            processNormalPayReplay();
        } else {
            processNormalPayReplay();
        }
    }

    /**
     * Overridable step that fills _orderinfo from the success response. processSucceededResult
     * calls it after setting the promo code.
     */
    protected void setupOrderInfoViaPayResponse(JSONObject result) {
        CartOrderSummary.convertPayResponseToOrderInfo(result, _orderinfo);
    }

    /**
     * Default does nothing. It is called when an upsell price query is answered with a new order
     * or with can_upsell.
     */
    protected void setupShoppingCartItems(JSONObject result) {
    }

    /**
     * Chooses the page after a paid order, for subclasses. Only a plain cart with a result and a
     * non-null post_upsell.products list can lead to the deals list or an upsell page. Every other
     * case opens the standard order confirmation.
     */
    protected final void jumpAfterSuccessPaid(JSONObject result, String paymethod, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        SelectPhotoPicker.removeSelectPhotoPickerListener();
        // A null result or any product other than the plain cart skips upsell selection.
        if (result != null && product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
            // Stops pending image loads before leaving the payment flow.
            ImageLoader.getInstance().stop();
            UpsellManager.getInstance().setMyDealsVariation(result);
            JSONObject postUpsell = result.optJSONObject("post_upsell");
            // A post_upsell without products, or with products set to null, skips all upsell
            // setup.
            if (postUpsell != null && postUpsell.has("products") && !postUpsell.isNull("products")) {
                UpsellManager.getInstance().setPayAgain(postUpsell.optBoolean("pay_again"));
                // The theme defaults to normal; only holiday, in any letter case, selects the
                // holiday theme.
                String theme = postUpsell.optString("mydeals_theme", "normal");
                UpsellManager.getInstance().setMyDealsTheme(theme.equalsIgnoreCase("holiday"));
                // Overrides the server's pay_again for UK or IE users with a remembered credit
                // card and a total of at least 0.001.
                if ((RegionConfig.isUK() || RegionConfig.isIE()) && Account.getRememberForUser()
                        && paymentmethod == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD && _orderinfo != null
                        && _orderinfo.total >= 0.001f) {
                    UpsellManager.getInstance().setPayAgain(false);
                }
                UpsellManager.getInstance().setMyDealsFromUpsell(result);
                // Variation C goes straight to the deals list when deals are enabled, or to the
                // confirmation when they are not. Other variations try to build one upsell product
                // from post_upsell.
                if (UpsellManager.getInstance().getMyDealsVariation() == UpsellManager.MyDealsVariation.VARIATION_C) {
                    if (UpsellManager.getInstance().isMyDealsEnable()) {
                        try {
                            // A missing orderInfo only prints the stack trace; the deals list
                            // still opens with the previous originalId.
                            originalId = result.getJSONObject("orderInfo").getString("orderID");
                            _paymentMethod = paymentmethod;
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                        gotoUpsellOrMyDealsList(false, null, null, paymentmethod);
                        return;
                    }
                } else {
                    UpsellProductRegistry.UpsellProduct upsellProduct = UpsellProductRegistry.getInstance().createProduct(postUpsell);
                    // When createProduct returns null, no upsell is shown and control falls to the
                    // order confirmation.
                    if (upsellProduct != null) {
                        UpsellProductRegistry.getInstance().createUpsell(upsellProduct);
                        gotoUpsellOrMyDealsList(true, result, UpsellProductRegistry.typeConvertToProduct(upsellProduct), paymentmethod);
                        return;
                    }
                }
            }
        }
        _startOrderConfirmActivity(result, paymethod);
    }

    private void gotoDesiredPageAfterPaid(final JSONObject result, String paymethod) {
        // Plain carts, and any product when the deals list is disabled, go to the subclass
        // confirmation. Other payments return to the deals list.
        if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART || !UpsellManager.getInstance().isMyDealsEnable()) {
            startOrderConfirmActivity(result, paymethod);
        } else {
            gotoMyDealsPage();
        }
    }

    /**
     * Always shows the banner and clears UpsellManager instance state before opening the list; the
     * overload below keeps that state. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
     * existing list in the task.
     */
    public final void gotoMyDealsPage() {
        UpsellManager.getInstance().setShowMyDealsBanner(true);
        UpsellManager.getInstance().cleanInstanceState();
        prograssDlgDismiss();
        Intent intent = new Intent(this, MyDealsListActivity.class);
        intent.putExtra(INTENT_PARAM_PRODUCT, product);
        intent.putExtra(INTENT_PARAM_ORDER_ID, originalId);
        intent.putExtra(INTENT_PARAM_CHECKOUT_WAY, checkout);
        intent.putExtra("PayMethod", _paymentMethod);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Same launch as gotoMyDealsPage(), but with a caller-chosen banner flag and without
     * cleanInstanceState.
     */
    public final void gotoMyDealsPage(boolean showBanner) {
        UpsellManager.getInstance().setShowMyDealsBanner(showBanner);
        prograssDlgDismiss();
        Intent intent = new Intent(this, MyDealsListActivity.class);
        intent.putExtra(INTENT_PARAM_PRODUCT, product);
        intent.putExtra(INTENT_PARAM_ORDER_ID, originalId);
        intent.putExtra(INTENT_PARAM_CHECKOUT_WAY, checkout);
        intent.putExtra("PayMethod", _paymentMethod);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public void showErrorDlg(final JSONObject result) {
        // Error 10 on an upsell or holiday-card payment refreshes price data (PriceTable for
        // holiday cards, RemoteConfig otherwise) and closes the screen without a dialog. Any other
        // error shows the server's title, or the default failure title, and its message.
        if ((10 == result.optInt("error")) && product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
            if (product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD) {
                PriceTable.update();
            } else {
                RemoteConfig.update(null);
            }
            this.finish();
        } else {
            try {
                AlertDialog.Builder errorDlg = new AlertDialog.Builder(this);
                String title = result.optString("title");
                errorDlg.setTitle(TextUtils.isEmpty(title) ? getString(R.string.DLG_TITLE_PAYMENT_FAILED) : title);
                errorDlg.setMessage(result.optString("message"))
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // For a plain cart, the error 10 refresh and finish wait until the
                                // user taps OK.
                                if (result.has("error") && 10 == result.optInt("error")) {
                                    if (product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD) {
                                        PriceTable.update();
                                    } else {
                                        RemoteConfig.update(null);
                                    }
                                    BasePaymentActivity.this.finish();
                                }
                            }
                        });
                errorDlg.create().show();
            } catch (Exception err) {
                ErrorReporter.sendExceptionToGA(err);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer callback; the work is done by the subclass.
        connectionStatusUpdate(observable, data);
    }

    /**
     * isUpsell chooses between the upsell page for aProduct and the deals list. The pcu source is
     * set on CardCacheManager before the upsell page opens.
     */
    private final void gotoUpsellOrMyDealsList(boolean isUpsell, JSONObject jsonObject, ProductCheckoutManager.PRODUCT aProduct, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        if (isUpsell) {
            CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.pcu);
            _gotoUpsellPage(jsonObject, paymentmethod, aProduct);
        } else {
            gotoMyDealsPage();
        }
    }

    /**
     * Sends a tracking view for the offered product, then opens its page. Holiday cards open
     * HolidayCardActivity or a full-screen intro. Photo book, tiles and PHOTO_BOOK_GIF open their
     * own pages with call-to-action text, PCA opens PhotoBookPCAActivity, a fixed set opens
     * FullScreenImageActivity, and anything else opens UpsellActivity. Any exception, a missing
     * JSON key included, is reported and no page opens.
     */
    protected void _gotoUpsellPage(final JSONObject result, ProductCheckoutManager.PAYMENTMETHOD paymentmethod, ProductCheckoutManager.PRODUCT aProduct) {
        try {
            // Stays empty for products without a branch below, UPSELL_PHOTO_BOOK among them, so no
            // view is sent for those.
            String trackerSendName = "";
            if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_EASEL) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Post Upsell View Easel");
                trackerSendName = "Post Upsell View Easel";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6 || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_FRAME_5x7) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Post Upsell View Frame");
                trackerSendName = "Post Upsell View Frame";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Post Upsell View Gift Box");
                trackerSendName = "Post Upsell View Gift Box";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Holiday Card from PCU");
                trackerSendName = "Holiday Card from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Canvas from PCU");
                trackerSendName = "Canvas from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "T-Shirt from PCU");
                trackerSendName = "T-Shirt from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PILLOW) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Pillow from PCU");
                trackerSendName = "Pillow from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PLATE) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Plate from PCU");
                trackerSendName = "Plate from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_WALL_FRAME) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "WallFrame from PCU");
                trackerSendName = "WallFrame from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_POSTER) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Poster from PCU");
                trackerSendName = "Poster from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_TOTE) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Tote from PCU");
                trackerSendName = "Tote from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_MUG) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Mug from PCU");
                trackerSendName = "Mug from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_ACRYLIC) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Acrylic from PCU");
                trackerSendName = "Acrylic from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_ORNAMENT) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Ornament from PCU");
                trackerSendName = "Ornament from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_JOURNAL) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Journal from PCU");
                trackerSendName = "Journal from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_GROCERY) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Grocery from PCU");
                trackerSendName = "Grocery from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PUZZLE) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Puzzle from PCU");
                trackerSendName = "Puzzle from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PCA) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Post Checkout Advertisement");
                trackerSendName = "Post Checkout Advertisement";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK_GIF) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "PhotoBook from PCU");
                trackerSendName = "PhotoBook from PCU";
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_TILES) {
                TrackerHelper.sendTaplyticsView(BasePaymentActivity.this, "Tiles from PCU");
                trackerSendName = "Tiles from PCU";
            }

            // only products tracked above send a view
            if (!TextUtils.isEmpty(trackerSendName)) {
                TrackerHelper.sendView(BasePaymentActivity.this, trackerSendName);
            }

            Intent intent = null;
            if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD) {
                // The full-screen intro is shown until CardCacheManager reports the PCU as shown;
                // after that the holiday card page opens directly.
                if (CardCacheManager.getInstance().hasPCUShown()) {
                    intent = new Intent(BasePaymentActivity.this, HolidayCardActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.CHECKOUT);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                } else {
                    intent = new Intent(BasePaymentActivity.this, FullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.CHECKOUT);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 0);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                }
                BasePaymentActivity.this.startActivity(intent);
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK) {
                // Needs orderInfo.orderID and post_upsell in the result, since getJSONObject
                // throws when either is missing. The first SKU of the UpsellManager product must
                // exist to receive the button text, which falls back to TXT_BTN_GET_NEW_APP; an
                // empty URL leaves the SKU's link as it is.
                originalId = result.getJSONObject("orderInfo").getString("orderID");
                String buttonName = "";
                String buttonUrl = "";
                if (result.getJSONObject("post_upsell") != null) {
                    buttonName = result.getJSONObject("post_upsell").optString("cta_button_name");
                    buttonUrl = result.getJSONObject("post_upsell").optString("cta_button_url");
                }
                intent = new Intent(BasePaymentActivity.this, PhotoBookPCUActivity.class);
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
                intent.putExtra("PayMethod", paymentmethod);
                if (!TextUtils.isEmpty(buttonName)) {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setButtonName(buttonName);
                } else {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setButtonName(RegionConfig.getString(R.string.TXT_BTN_GET_NEW_APP));
                }
                if (!TextUtils.isEmpty(buttonUrl)) {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setExternalUrl(buttonUrl);
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                BasePaymentActivity.this.startActivity(intent);
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_TILES) {
                // Same steps as the photo book branch, opening TilesPCUActivity.
                originalId = result.getJSONObject("orderInfo").getString("orderID");
                String buttonName = "";
                String buttonUrl = "";
                if (result.getJSONObject("post_upsell") != null) {
                    buttonName = result.getJSONObject("post_upsell").optString("cta_button_name");
                    buttonUrl = result.getJSONObject("post_upsell").optString("cta_button_url");
                }
                intent = new Intent(BasePaymentActivity.this, TilesPCUActivity.class);
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
                intent.putExtra("PayMethod", paymentmethod);
                if (!TextUtils.isEmpty(buttonName)) {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setButtonName(buttonName);
                } else {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setButtonName(RegionConfig.getString(R.string.TXT_BTN_GET_NEW_APP));
                }
                if (!TextUtils.isEmpty(buttonUrl)) {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setExternalUrl(buttonUrl);
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                BasePaymentActivity.this.startActivity(intent);
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK_GIF) {
                // Same steps again for PHOTO_BOOK_GIF, opening PhotoBookGifPCUActivity.
                originalId = result.getJSONObject("orderInfo").getString("orderID");
                String buttonName = "";
                String buttonUrl = "";
                if (result.getJSONObject("post_upsell") != null) {
                    buttonName = result.getJSONObject("post_upsell").optString("cta_button_name");
                    buttonUrl = result.getJSONObject("post_upsell").optString("cta_button_url");
                }
                intent = new Intent(BasePaymentActivity.this, PhotoBookGifPCUActivity.class);
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
                intent.putExtra("PayMethod", paymentmethod);
                if (!TextUtils.isEmpty(buttonName)) {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setButtonName(buttonName);
                } else {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setButtonName(RegionConfig.getString(R.string.TXT_BTN_GET_NEW_APP));
                }
                if (!TextUtils.isEmpty(buttonUrl)) {
                    UpsellManager.getInstance().getProductInfo().getSkus().get(0).setExternalUrl(buttonUrl);
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                BasePaymentActivity.this.startActivity(intent);
            } else if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PCA) {
                // PCA receives the full response, the order summary, the shipping method, the
                // payment method and the product.
                String selectedShippingMethod = Cart.getInstance().getShippingMethod();
                intent = new Intent(BasePaymentActivity.this, PhotoBookPCAActivity.class);
                intent.putExtra("orderInfo", result.toString());
                intent.putExtra("OrderSummary", _orderinfo);
                intent.putExtra("ShippingMethod", selectedShippingMethod);
                intent.putExtra("PayMethod", paymentmethod);

                intent.putExtra(INTENT_PARAM_PRODUCT, aProduct);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                BasePaymentActivity.this.startActivity(intent);
            } else {
                // These products share FullScreenImageActivity. The switch picks a screen index
                // for each, and the extras match the generic upsell page.
                if (aProduct == ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PILLOW
                        || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PLATE || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_WALL_FRAME
                        || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_CANVAS || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_EASEL
                        || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_POSTER
                        || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_MUG || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_ACRYLIC
                        || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_ORNAMENT || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_JOURNAL
                        || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_GROCERY || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_PUZZLE
                        || aProduct == ProductCheckoutManager.PRODUCT.UPSELL_TOTE) {
                    String selectedShippingMethod = Cart.getInstance().getShippingMethod();
                    intent = new Intent(BasePaymentActivity.this, FullScreenImageActivity.class);
                    switch (aProduct) {
                        case UPSELL_TOTE:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 7);
                            break;
                        case UPSELL_T_SHIRT:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 2);
                            break;
                        case UPSELL_PILLOW:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 3);
                            break;
                        case UPSELL_PLATE:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 4);
                            break;
                        case UPSELL_WALL_FRAME:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 5);
                            break;
                        case UPSELL_POSTER:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 6);
                            break;
                        case UPSELL_CANVAS:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 9);
                            break;
                        case UPSELL_EASEL:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 8);
                            break;
                        case UPSELL_MUG:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 10);
                            break;
                        case UPSELL_ACRYLIC:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 11);
                            break;
                        case UPSELL_ORNAMENT:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 12);
                            break;
                        case UPSELL_JOURNAL:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 13);
                            break;
                        case UPSELL_GROCERY:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 14);
                            break;
                        case UPSELL_PUZZLE:
                            intent.putExtra("INTENT_PARAM_SRCEEN", 15);
                            break;
                    }
                    intent.putExtra("orderInfo", result.toString());
                    intent.putExtra("OrderSummary", _orderinfo);
                    intent.putExtra("ShippingMethod", selectedShippingMethod);
                    intent.putExtra("PayMethod", paymentmethod);

                    intent.putExtra(INTENT_PARAM_PRODUCT, aProduct);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    BasePaymentActivity.this.startActivity(intent);
                } else {
                    // Every other product, the frames and gift box among them, uses the generic
                    // UpsellActivity.
                    String selectedShippingMethod = Cart.getInstance().getShippingMethod();
                    intent = new Intent(BasePaymentActivity.this, UpsellActivity.class);
                    intent.putExtra("orderInfo", result.toString());
                    intent.putExtra("OrderSummary", _orderinfo);
                    intent.putExtra("ShippingMethod", selectedShippingMethod);
                    intent.putExtra("PayMethod", paymentmethod);

                    intent.putExtra(INTENT_PARAM_PRODUCT, aProduct);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    BasePaymentActivity.this.startActivity(intent);
                }
            }
            // One transition covers every branch; it is skipped if an exception was thrown.
            BasePaymentActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

    }

    /**
     * Opens the holiday card confirmation with the raw response; failures are reported, not
     * thrown.
     */
    protected void _startHolidayCardOrderConfirmActivity(final JSONObject result) {

        try {
            Intent intent = new Intent(BasePaymentActivity.this, HolidayCardConfirmActivity.class);
            intent.putExtra("orderInfo", result.toString());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            BasePaymentActivity.this.startActivity(intent);
            BasePaymentActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception err) {
            ErrorReporter.sendExceptionToGA(err);
        }
    }

    /**
     * Looks at the first stored order record. A holiday-card product opens the holiday
     * confirmation when there is no record or that record is a holiday card. Otherwise the
     * standard confirmation receives the response, _orderinfo, the shipping method, the payment
     * label and the product.
     */
    protected void _startOrderConfirmActivity(final JSONObject result, String paymethod) {
        Cart.OrderRecord record = null;
        LinkedList<Cart.OrderRecord> orderinfolist = Cart.getInstance().getOrderInfoList();
        if (orderinfolist != null && orderinfolist.size() > 0) {
            record = orderinfolist.get(0);
        }

        if (product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD && (record == null || record.isHolidayCard())) {
            _startHolidayCardOrderConfirmActivity(result);
            return;
        }

        try {
            String selectedShippingMethod = Cart.getInstance().getShippingMethod();
            Intent intent = new Intent(BasePaymentActivity.this, OrderConfirmActivity.class);
            intent.putExtra("orderInfo", result.toString());
            intent.putExtra("OrderSummary", _orderinfo);
            intent.putExtra("ShippingMethod", selectedShippingMethod);
            intent.putExtra("PayMethod", paymethod);

            intent.putExtra(INTENT_PARAM_PRODUCT, product);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            BasePaymentActivity.this.startActivity(intent);
            BasePaymentActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception err) {
            ErrorReporter.sendExceptionToGA(err);
        }
    }

    /**
     * Builds the error 23 dialog from the response. buttons[0] labels the left, dismiss-only
     * button and buttons[1] labels the right one, which opens the feedback form prefilled as a
     * high-priority inquiry about the order.
     */
    protected void processPayPalChargebackError(final JSONObject result) {
        String title = result.optString("title");
        String message = result.optString("message");
        JSONArray buttonNames = result.optJSONArray("buttons");
        String buttonLeftName = null;
        String buttonRightName = null;
        if (buttonNames != null) {
            if (!TextUtils.isEmpty(buttonNames.optString(0)))
                buttonLeftName = buttonNames.optString(0);
            if (!TextUtils.isEmpty(buttonNames.optString(0)))
                buttonRightName = buttonNames.optString(1);
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(buttonLeftName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(buttonRightName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent(BasePaymentActivity.this, FeedbackQuestionActivity.class);
                        intent.putExtra("title", RegionConfig.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                        intent.putExtra("priority", "High");
                        intent.putExtra("subject", "Problem with the order");
                        intent.putExtra("type", "inquiry");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        BasePaymentActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                })
                .create()
                .show();
    }

    /**
     * Dismisses only a showing dialog and drops the reference, so processPreExecute builds a new
     * one. Any throwable is swallowed.
     */
    protected void prograssDlgDismiss() {
        try {
            if (dlgProgress != null && dlgProgress.isShowing()) {
                dlgProgress.dismiss();
                dlgProgress = null;
            }
        } catch (Throwable err) {

        }
    }

}
