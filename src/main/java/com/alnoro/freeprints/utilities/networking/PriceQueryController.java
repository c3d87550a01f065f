/*
 * Asks the server for a price quote on the whole cart, or on one product, and reports the outcome
 * through an AskPriceListener. askForServerCalc gets a cart JSON file path and passes it, with the
 * account email, to the API's getPrice. On success the callback deletes that file, records the
 * chargeback flag and hands the response to the listener. On failure it routes by promo type,
 * error code and message to a retry, promo-code handling or an error display. The callback reads
 * the listener field when it runs, so setAskPriceListener must come first for anything to be
 * reported.
 */
package com.alnoro.freeprints.utilities.networking;

import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.planetart.fpes.R;

import java.io.File;

import org.json.JSONObject;

public class PriceQueryController {
    private static final String TAG = "a";
    /**
     * Set only by the one-argument constructor; when present the quote covers this product alone,
     * and null means the whole cart.
     */
    private ProductCheckoutManager.PRODUCT product = null;
    private AskPriceListener listener = null;

    public PriceQueryController() {
    }

    public PriceQueryController(ProductCheckoutManager.PRODUCT p) {
        this.product = p;
    }

    /**
     * updateUI is not used here; it is forwarded unchanged to every afterQueryOrderInfo call.
     */
    public void askForServerCalc(final boolean updateUI) {
        // Lets the listener prepare its state and apply any pending promo code before the request
        // is built.
        if (this.listener != null) {
            this.listener.preQueryOrderInfo();
            if (this.listener.getPromoCodeStrategy() != null) {
                this.listener.getPromoCodeStrategy().preSetPromoCode();
            }
        }
        String email = Account.getEmail();
        final String filePath = this.product != null ? Cart.getInstance().toJSONFilePath(this.product) : Cart.getInstance().toJSONFilePath();

        FreePrintsAPI.getsInstance().getPrice(email, filePath,

                new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Removes the cart JSON file once the server has answered successfully; a
                        // failed delete is only logged.
                        try {
                            File f = new File(filePath);
                            if (f.exists()) {
                                f.delete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Regular OK
                        String summaryMessage = json.optString("message");

                        // Also check if it is ELV, if it is, then set the global ELV user status.
                        try {
                            // A missing flag resets the chargeback status to false, so a true
                            // value from an earlier quote does not carry over.
                            if (json.has("elv_chargeback"))
                                Account.setIsELVChargeback(json.getBoolean("elv_chargeback"));
                            else
                                Account.setIsELVChargeback(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The response is applied before completion is signalled.
                        // afterQueryOrderInfo comes last, with success true and a null title.
                        if (listener != null) {
                            listener.setupOrderInfoViaResponse(json);
                            listener.onQueryOrderInfoCompleted();
                        }

                        try {
                            if (listener != null) {
                                listener.afterQueryOrderInfo(true, null,
                                        summaryMessage, updateUI);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject json) {
                        // Every later branch calls into the listener, so without one the failure
                        // is dropped.
                        if (listener == null) {
                            return;
                        }
                        // A null body counts as a connection problem: the generic price-error
                        // string is shown and failure code -1 is reported.
                        if (json == null) {
                            listener.onConnectionChanged(true);
                            listener.afterQueryOrderInfo(false, "",
                                    PurpleRainApp.getLastInstance().getResources()
                                            .getString(R.string.strGetPriceErrorBody), updateUI);
                            listener.onQueryOrderInfoFailed(-1);
                            return;
                        }
                        int errorCode = json.optInt("error");
                        String promoType = json.optString("promoType");
                        String message = json.optString("message");
                        String title = json.optString("title");
                        // Code 26 is passed to the listener but does not stop the checks below.
                        if (errorCode == 26) {
                            if (listener != null) {
                                listener.onQueryOrderInfoFailed(errorCode);
                            }
                        }
                        // For a failed user promo code, the strategy handles the failure and a new
                        // quote is requested with updateUI false. The server's title and message
                        // are then shown, and onPromoCodeError ends the handling.
                        if (promoType.equalsIgnoreCase("user")) {
                            if (listener != null) {
                                if (listener.getPromoCodeStrategy() != null) {
                                    listener.getPromoCodeStrategy()
                                            .processUserPromoCodeFailed();
                                }
                                listener.askForServerCalc(false);
                                listener.onQueryOrderInfoFailed(-1);
                                listener.afterQueryOrderInfo(false, title,
                                        message, updateUI);
                                listener.onPromoCodeError();
                                return;
                            }
                        } else if (listener != null && listener.getPromoCodeStrategy() != null) {
                            int nextAction = listener.getPromoCodeStrategy()
                                    .processPromoCodeFailed(errorCode, promoType);
                            switch (nextAction) {
                                case 0:
                                    listener.askForServerCalc(false);
                                    return;
                                case 1:
                                    listener.onConnectionChanged(true);
                                    break;
                            }
                        }

                        // Without a server message, the generic error string is shown under the
                        // server's title and failure code -1 is reported.
                        if (TextUtils.isEmpty(message)) {
                            listener.onConnectionChanged(true);
                            listener.afterQueryOrderInfo(false, title,
                                    PurpleRainApp.getLastInstance().getResources()
                                            .getString(R.string.strGetPriceErrorBody), updateUI);
                            listener.onQueryOrderInfoFailed(-1);
                            return;
                        }
                        // Code 11 is also passed to onQueryOrderInfoFailed, in addition to the
                        // message shown below.
                        if (errorCode == 11) {
                            if (listener != null) {
                                listener.onQueryOrderInfoFailed(errorCode);
                            }
                        }
                        try {
                            if (listener != null) {
                                listener.afterQueryOrderInfo(false, title,
                                        message, updateUI);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The callbacks read this field when the response arrives, so replacing the listener while a
     * query is pending redirects its result.
     */
    public void setAskPriceListener(AskPriceListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for each stage of a price query. Retries go through the listener's own
     * askForServerCalc, so the listener decides whether a new query is sent.
     */
    public interface AskPriceListener {
        void onPromoCodeError();

        void onQueryOrderInfoCompleted();

        void setupOrderInfoViaResponse(JSONObject object);

        void onQueryOrderInfoFailed(int errorCode);

        void afterQueryOrderInfo(boolean quoteSuccess,
                String title, String message, boolean updateUI);

        void onConnectionChanged(boolean online);

        void askForServerCalc(boolean updateUI);

        void preQueryOrderInfo();

        PromoCodeCoordinator getPromoCodeStrategy();
    }
}
