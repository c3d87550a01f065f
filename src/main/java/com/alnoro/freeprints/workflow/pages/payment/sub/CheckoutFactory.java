/*
 * Serves as the shared base for product-specific checkout. Subclasses turn credit-card, ELV and
 * Google Pay requests into an IProductOperator and run it through checkout, while the static
 * helpers build the form fields those operators post. Each helper returns a fresh map of request
 * parameters and reports any exception instead of throwing it, so a caller may receive a partly
 * filled map. payByPaypal is shared by all subclasses: it calls the observer's processPreExecute
 * first, then a result callback chosen from the server reply.
 */
package com.alnoro.freeprints.workflow.pages.payment.sub;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.payment.IPayMethodObserver;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class CheckoutFactory {

    /**
     * Each implementation starts its request and reports progress and results through the observer
     * it is given.
     */
    public interface IProductOperator {
        void checkout(IPayMethodObserver _observer);
    }

    public abstract void payByCreditCard(IPayMethodObserver _observer, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance, String ZipCode, boolean makeDefaultUserPayMethod, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product);

    public abstract void payByELV(IPayMethodObserver _observer, String sAccountHolderName, String sBankAccountNumber, String sBankLocation, String sBankLocationId, String sBankName, String sRechareid, String ZipCode, boolean makeDefaultUserPayMethod, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product);

    public abstract void payByGooglePay(IPayMethodObserver _observer, boolean isZeroBalance, String referenceOrderId, String nonce, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product);

    /**
     * Builds the card fields. The CVV is added only outside the US region and only when non-null.
     * For a zero balance, the card number, expiry, remember flag and recharge agreement id are all
     * left out. The browser accept header and user agent are added as a pair, and only when both
     * are available.
     */
    protected static HashMap<String, String> getBaseCCParamters(String sPayMethod, String sCvv2, boolean isZeroBalance, String sCreditCardNumber, String sExpDate, boolean shouldRemember, boolean isPolicyAccepted) {
        String recharge_id;
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("rdoPaymentOption", sPayMethod);
            params.put("email", Account.getEmail());
            if (!(RegionConfig.isUS() || sCvv2 == null)) {
                params.put("cc_cvv2", sCvv2);
            }
            if (!isZeroBalance) {
                params.put("cc_num", sCreditCardNumber);
                params.put("cc_exp", sExpDate);
                // Both branches send the account's recharge agreement id; only the
                // remembered_for_user flag differs ("1" or "0").
                if (shouldRemember) {
                    params.put("remembered_for_user", "1");
                    recharge_id = Account.getRechargeAgreementId();
                } else {
                    params.put("remembered_for_user", "0");
                    recharge_id = Account.getRechargeAgreementId();
                }
                params.put("recharge_agreement_id", recharge_id);
            }
            if (!(AndroidUtils.getBrowserInfoAcceptHeader() == null || AndroidUtils.getBrowserInfoUserAgent() == null)) {
                params.put("barclay_browser_acceptHeader", AndroidUtils.getBrowserInfoAcceptHeader());
                params.put("barclay_browser_userAgent", AndroidUtils.getBrowserInfoUserAgent());
            }
        } catch (Exception e) {
            // Fields put before the failure stay in the returned map.
            ErrorReporter.sendExceptionToGA(e);
        }
        return params;
    }

    /**
     * Posts the bank account number under the card-number key and always marks the method as
     * remembered. Values, including the recharge id, are passed through as given.
     */
    protected static HashMap<String, String> getBaseELVParamters(String sPayMethod, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, boolean isPolicyAccepted) {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("rdoPaymentOption", sPayMethod);
            params.put("email", Account.getEmail());
            params.put("elv_accountHolderName", saccountHolderName);
            params.put("cc_num", sbankAccountNumber);
            params.put("elv_bankLocation", sbankLocation);
            params.put("elv_bankLocationId", sbankLocationId);
            params.put("elv_bankName", sbankName);
            params.put("remembered_for_user", "1");
            params.put("recharge_agreement_id", sRechareid);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return params;
    }

    /**
     * Calls the operator directly; operator must not be null.
     */
    protected static void checkout(IPayMethodObserver _observer, IProductOperator operator) {
        operator.checkout(_observer);
    }

    /**
     * Fetches url and routes the JSON reply to the observer; with a null observer the request
     * still runs but nothing is notified.
     */
    public void payByPaypal(final IPayMethodObserver payoberver, String url) {
        if (payoberver != null) {
            payoberver.processPreExecute();
        }
        FreePrintsAPI.getsInstance().getContentFromUrl(url, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject json) {
                // The checkout-clicked flag is cleared only for a server reply carrying "result";
                // network-unavailable and server-unavailable replies leave it unchanged.
                if (json != null && json.has("result") && !json.has(HttpHelper.kRepNetworkUnavailable) && !json.has(HttpHelper.kRepFPServerUnavailable)) {
                    CartLoader.setCheckoutClicked(false);
                }
                try {
                    if (json == null && payoberver != null) {
                        payoberver.processNullResult();
                        return;
                    }
                    // A failure reply whose "result" is true gets no callback here; a reply
                    // without "result" throws and is reported.
                    if (!json.getBoolean("result") && payoberver != null) {
                        payoberver.processFailedResult(json);
                    }
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (payoberver != null) {
                        payoberver.processSucceededResult(json);
                    }
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }

            }
        });
    }

}
