/*
 * Hosts the Android Pay confirmation step of checkout. onCreate copies the order summary, product,
 * original order id, checkout way and upsell flag from the launch extras into inherited fields,
 * then installs an AndroidPayConfirmFragment in R.id.frag. Activity results with the request codes
 * listed in onWalletActivityResult are forwarded to that fragment, and a paid order is handed to
 * jumpAfterSuccessPaid tagged as Android Pay. onResume sends tracking views and events, shows the
 * promo overlay, registers the promo receiver (unregistered again in onPause) and passes the
 * new-user extra to the fragment, which therefore must already exist.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.utilities.networking.PromoOverlayLog;
import com.alnoro.freeprints.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONObject;

public class AndroidPayConfirmActivity extends BasePaymentActivity implements ErrorDialogFragment.ErrorDialogListener {
    /**
     * Created in onCreate; onResume and onWalletActivityResult dereference it, so both rely on
     * onCreate having run first.
     */
    AndroidPayConfirmFragment fragment = null;
    /**
     * Fixed to ANDROID_PAY and passed along when startOrderConfirmActivity forwards a successful
     * payment.
     */
    private ProductCheckoutManager.PAYMENTMETHOD _payMethod = ProductCheckoutManager.PAYMENTMETHOD.ANDROID_PAY;
    /**
     * Maps the launch intent's action onto a ManageAddressActivity mode; a missing or unknown
     * action, or any exception while reading it, leaves ACTION_NORMAL. The log tag is
     * ShoppingCartActivity's name rather than this class's.
     */
    private ManageAddressActivity.Mode getMode() {
        ManageAddressActivity.Mode mode = ManageAddressActivity.Mode.ACTION_NORMAL;
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(ManageAddressActivity.normalAction)) {
                    mode = ManageAddressActivity.Mode.ACTION_NORMAL;
                } else if (intent.getAction().equals(ManageAddressActivity.duplicateAction)) {
                    mode = ManageAddressActivity.Mode.ACTION_DUPLICATE;
                } else if (intent.getAction().equals(ManageAddressActivity.editAddressAction)) {
                    mode = ManageAddressActivity.Mode.ACTION_EDITADDRESS;
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        Logger2.logDebug(ShoppingCartActivity.class.getSimpleName(), "Mode = " + mode.name());
        return mode;
    }
    private Fragment getWalletFragment() {
        return fragment;
    }
    /**
     * Reads the boolean extra "isNewUser", giving false when the intent or extra is missing or
     * reading throws.
     */
    private boolean isNewUser() {
        boolean isNewUser = false;
        try {
            Intent intent = getIntent();
            if (intent != null) {
                isNewUser = intent.getBooleanExtra("isNewUser", false);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        Logger2.logDebug(ShoppingCartActivity.class.getSimpleName(), "isNewUser = " + isNewUser);
        return isNewUser;
    }
    @Override
    public void startOrderConfirmActivity(final JSONObject jResponse, final String orderId){
        // Navigation after payment is left to the base class; only the payment method is chosen
        // here.
        jumpAfterSuccessPaid(jResponse, orderId, _payMethod);
    }
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // A positive click only closes the error dialog; nothing else follows.
        dialog.dismiss();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Setting the class loader lets the bundle unmarshal the app's Serializable types such as
        // CartOrderSummary before getSerializable is called.
        bundle.setClassLoader(getClass().getClassLoader());

        if (intent != null) {
            // Each serializable extra is optional: when it is absent the matching field is left
            // untouched.
            Serializable obj = bundle.getSerializable("OrderSummary");
            if (obj != null) {
                _orderinfo = (CartOrderSummary)obj;
            }
            obj = bundle.getSerializable("INTENT_PARAM_PRODUCT");
            if (obj != null) {
                product = (ProductCheckoutManager.PRODUCT)obj;
            }
            // Unlike the other extras, the order id is assigned unconditionally, so a missing
            // extra makes it null.
            this.originalId = bundle.getString("INTENT_PARAM_ORDER_ID");
            obj = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
            if (obj != null) {
                this.checkout = (ProductCheckoutManager.CHECKOUT)obj;
            }
            this.isUpsellProceededAsNewOrder = bundle.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
        }
        setContentView(R.layout.activity_android_pay_confirm);

        // replace keeps a single fragment in R.id.frag; the fragment reads the masked wallet and
        // order summary from this activity's intent in its own onCreate.
        fragment = new com.alnoro.freeprints.workflow.pages.payment.AndroidPayConfirmFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action bar back
        int id = item.getItemId();
        // The action bar home button acts like the system back key; any other item is reported as
        // unhandled.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
    @Override
    public void connectionStatusUpdate(Observable arg0, Object value) {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 998 is dropped here; every other result goes through
        // onWalletActivityResult.
        if (requestCode != 998) {
            onWalletActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onWalletActivityResult(int requestCode, int resultCode, Intent data) {
        // These codes are forwarded to the hosted fragment, whose own switch handles 1000, 1003
        // and 1004; any other code falls back to the superclass handling.
        switch (requestCode) {
            case 201:
            case 1000:
            case 1001:
            case 1003:
            case 1004: {
                Fragment wf = getWalletFragment();
                wf.onActivityResult(requestCode, resultCode, data);
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
    @Override
    protected void onResume() {
        // Tracking errors are caught and printed so they never stop the screen from resuming.
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart");
            // The CartGUID-Only view fires only while the "TrackedShoppingCart" entry is absent;
            // adding it right after keeps later resumes from sending it again.
            if (PromoOverlayLog.getInstance().getLog("TrackedShoppingCart") == null) {
                TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart-CartGUID-Only");
                PromoOverlayLog.getInstance().addLog("TrackedShoppingCart", "true");
            }
            TrackerHelper.sendEvent(this, "Upsell", "CreateOrder-ShoppingCart", "CartGUID-Only", (long)1);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);

        registerPromoOverlayReceiver();
        super.onResume();

        // Runs on every resume, after super.onResume, so the fragment always receives the current
        // value of the launch extra.
        fragment.setNewUserFlag(isNewUser());
    }
    @Override
    protected void onPause() {
        unregisterPromoOverlayReceiver();
        super.onPause();
    }
    @Override
    public void processMerchantError(){
    }
    @Override
    public void processFailedError(){
    }
    @Override
    public void processNullError(){
    }
    @Override
    public void processUpsellReplay(){
    }
    @Override
    public void processNormalPayReplay(){
    }
    @Override
    public void palpaySucceededResultProcess(JSONObject jResponse){
    }
    @Override
    public void klarnaSucceededResultProcess(JSONObject jResponse){
    }
    /**
     * These accessors expose the checkout context that onCreate parsed from the launch extras.
     */
    public ProductCheckoutManager.CHECKOUT getCheckOut(){
        return checkout;
    }
    public ProductCheckoutManager.PRODUCT getProduct(){
        return product;
    }
    public String getOriginalOrderId(){
        return originalId;
    }
    /**
     * Opens the upsell cart with the same product, original order id and checkout way, plus the
     * inherited _paymentMethod rather than _payMethod. CLEAR_TOP removes any activities above an
     * existing upsell cart instance in the task.
     */
    public final void gotoUpsellShoppingCartPage() {
        Intent intent = new Intent(this, UpsellShoppingCartActivity.class);
        
        intent.putExtra("INTENT_PARAM_PRODUCT", this.product);
        intent.putExtra("INTENT_PARAM_ORDER_ID", this.originalId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", this.checkout);
        intent.putExtra("PayMethod", _paymentMethod);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
