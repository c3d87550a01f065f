/*
 * Checks out a holiday-card cart as an upsell of an earlier order. Each pay method wraps its
 * payment details in an UpsellCartCheckOut subclass and hands it to CheckoutFactory.checkout,
 * which calls that object's checkout. The shared checkout merges the cart's post parameters with
 * the method's fields and the original order id. It writes the card preview to a file and sends
 * the parameters and file in one request, marking the cart as checkout-clicked first. The observer
 * then gets processPreExecute, followed by processSucceededResult on success, or by
 * processNullResult and then processFailedResult on failure.
 */
package com.alnoro.freeprints.workflow.pages.payment.sub;

import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.FreePrintsRequestSender;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.payment.IPayMethodObserver;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class HolidayCardCheckoutFactory extends CheckoutFactory {

    @Override
    public void payByCreditCard(IPayMethodObserver _observer, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, String ZipCode, boolean shouldMakeDefault, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
        // Card details are captured in the operator and only turned into fields when its checkout
        // runs.
        checkout(_observer, new CreditCardUpsellCartCheckout(sPayMethod, sCreditCardNumber, sExpDate, sCvv2, shouldRemember, isZeroBalance, isPolicyAccepted));
    }

    /**
     * Template for the three pay methods: a subclass supplies only getPayMethodFields, and
     * checkout does the shared cart upload.
     */
    private static abstract class UpsellCartCheckOut implements IProductOperator {
        public abstract HashMap<String, String> getPayMethodFields();

        @Override
        public void checkout(final IPayMethodObserver _observer) {

            try {
                HashMap<String, String> params = HolidayCardCart.getInstance().toPostParams();
                // putAll lets pay-method fields replace any cart field with the same key;
                // original_order_id, put last, overrides both.
                params.putAll(getPayMethodFields());
                params.put("original_order_id", UpsellManager.getInstance().getOriginalOrderId());
                // The preview bitmap is written out and its path returned; the file is sent under
                // the "Filedata" part name.
                String cartFilePath = HolidayCardCart.getInstance().convertPreviewBitmapToFile();
                final File fCart = new File(cartFilePath);
                HashMap<String, File> fileList = new HashMap<>();
                fileList.put("Filedata", fCart);
                // Set before the request is issued; nothing in this class clears it.
                CartLoader.setCheckoutClicked(true);
                // only the keys are logged, the values hold card data
                Logger2.d("Holiday-Checkout", params.keySet().toString());
                if (_observer != null) {
                    _observer.processPreExecute();
                }
                FreePrintsRequestSender.getInstance().checkout(params, fileList, new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The preview file is removed only after a successful reply.
                        fCart.delete();
                        if (_observer != null) {
                            _observer.processSucceededResult(json);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        // A failure sends processNullResult and then processFailedResult, in that
                        // order, with the same json.
                        if (_observer != null) {
                            _observer.processNullResult();
                            _observer.processFailedResult(json);
                        }
                    }
                });
            } catch (Exception e) {
                // An exception while building or sending is logged as text, and no result callback
                // reaches the observer.
                ErrorReporter.error(e.toString());
            }
        }
    }

    /**
     * Holds card details until checkout asks for them; the fields themselves come from
     * getBaseCCParamters.
     */
    private static class CreditCardUpsellCartCheckout extends UpsellCartCheckOut {
        String sPayMethod;
        String sCreditCardNumber;
        String sExpDate;
        String sCvv2;
        boolean shouldRemember;
        boolean isZeroBalance;
        boolean policyAccepted;

        public CreditCardUpsellCartCheckout(String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, boolean isPolicyAccepted) {
            super();
            this.sPayMethod = sPayMethod;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.sCvv2 = sCvv2;
            this.shouldRemember = shouldRemember;
            this.isZeroBalance = isZeroBalance;
            this.policyAccepted = isPolicyAccepted;
        }

        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> params = new HashMap<>();
            try {
                // getBaseCCParamters already catches its own exceptions; this catch returns an
                // empty map for anything that still escapes.
                return CheckoutFactory.getBaseCCParamters(this.sPayMethod, this.sCvv2, this.isZeroBalance, this.sCreditCardNumber, this.sExpDate, this.shouldRemember, this.policyAccepted);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
                return params;
            }
        }
    }

    public void payByELV(IPayMethodObserver _observer, String sAccountHolderName, String sBankAccountNumber, String sBankLocation, String sBankLocationId, String sBankName, String sRechareid, String ZipCode, boolean shouldMakeUserDefault, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
        checkout(_observer, new ELVUpsellCartCheckout(sAccountHolderName, sBankAccountNumber, sBankLocation, sBankLocationId, sBankName, sRechareid, isPolicyAccepted));
    }

    private static class ELVUpsellCartCheckout extends UpsellCartCheckOut {
        /**
         * The pay method is fixed to "elv" for every instance.
         */
        String sPayMethod = "elv";
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;
        boolean isPolicyAccepted;

        public ELVUpsellCartCheckout(String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, boolean isPolicyAccepted) {
            super();
            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;
            // A null recharge id becomes an empty string, so the posted field always has a value.
            if (this.sRechareid == null) {
                this.sRechareid = "";
            }
            this.isPolicyAccepted = isPolicyAccepted;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            // If building the ELV fields throws, the empty map is returned and checkout posts the
            // cart without payment fields.
            HashMap<String, String> params = new HashMap<>();
            try {
                return getBaseELVParamters(this.sPayMethod, this.saccountHolderName, this.sbankAccountNumber, this.sbankLocation, this.sbankLocationId, this.sbankName, this.sRechareid, this.isPolicyAccepted);
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
                return params;
            }
        }
    }

    public void payByGooglePay(IPayMethodObserver _observer, boolean isZeroBalance, String referenceOrderId, String nonce, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
        checkout(_observer, new GooglePayNormalCartCheckout(isZeroBalance, referenceOrderId, nonce, isPolicyAccepted, product));
    }

    private static class GooglePayNormalCartCheckout extends UpsellCartCheckOut {
        boolean isPolicyAccepted;
        boolean isZeroBalance;
        String referenceOrderId;
        String nonce;

        public GooglePayNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, String nonce, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
            super();
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.isPolicyAccepted = isPolicyAccepted;
        }

        /**
         * Returns a new three-entry map on each call; an exception leaves whatever entries were
         * put before it.
         */
        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> params = new HashMap<>();
            try {
                // Sends the request as payment option "bt" with the nonce, plus a fixed "GPAY" in
                // cc_num in place of a card number.
                params.put("rdoPaymentOption", "bt");
                params.put("payment_nonce", this.nonce);
                params.put("cc_num", "GPAY");
            } catch (Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
            return params;
        }
    }
}
