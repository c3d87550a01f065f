/*
 * Submits a cart checkout in pre-check mode, following the normal flow but sending
 * pretend_post_upsell as "1". Each payByX override builds a private NormalCartCheckOut subclass
 * holding the payment details and hands it to the inherited checkout(observer, operator) helper.
 * The operator's checkout merges the payment fields with the cart id, upsell and square-photo
 * flags, attaches the product's cart JSON file and posts it through FreePrintsAPI. Unlike the
 * normal flow, the observer gets no pre-execute call, success resets the checkout-clicked flag,
 * and a failure first sends a null-result notice and then the failure itself.
 */
package com.alnoro.freeprints.workflow.pages.payment.sub;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.payment.IPayMethodObserver;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class PreCheckoutFactory extends CheckoutFactory {

	@Override
	public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember,
			boolean isZeroBalance, String address, boolean isTaxMandatory, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
		// The address and isTaxMandatory arguments are dropped here as well; only the card data,
		// flags and product reach the operator.
		checkout(observer, new CreditCardNormalCartCheckout(sPayMethod, sCreditCardNumber, sExpDate, sCvv2, shouldRemember, isZeroBalance, isPolicyAccepted, product));
	}

	@Override
	public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName,
			String sRechareid, String address, boolean isTaxMandatory, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
		checkout(observer, new ELVNormalCartCheckout(saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, isPolicyAccepted, product));
	}

	@Override
	public void payByGooglePay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String nonce, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
		checkout(observer, new GooglePayNormalCartCheckout(isZeroBalance, referenceOrderId, nonce, isPolicyAccepted, product));
	}
	/*
	 * GOOGLE_PAY
	 */
	private static class GooglePayNormalCartCheckout extends NormalCartCheckOut {
		boolean isZeroBalance;
		String referenceOrderId;
		String nonce;
		boolean isPolicyAccepted;

		public GooglePayNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, String nonce, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
			super(product);
			this.isZeroBalance = isZeroBalance;
			this.referenceOrderId = referenceOrderId;
			this.nonce = nonce;
			this.isPolicyAccepted = isPolicyAccepted;
		}

		/**
		 * Google Pay sends the nonce, payment option "bt" and the card-number marker "GPAY". The
		 * stored referenceOrderId and isZeroBalance are never added to the request.
		 */
		@Override
		public HashMap<String, String> getPayMethodFields() {
			HashMap<String, String> params = new HashMap<>();
			try {
				params.put("rdoPaymentOption", "bt");
				params.put("payment_nonce", nonce);
				params.put("cc_num", "GPAY");
			} catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
			return params;
		}
	}

	/*
	 * ELV
	 */
	private static class ELVNormalCartCheckout extends NormalCartCheckOut {
		/**
		 * The ELV pay method is always the literal "elv".
		 */
		String sPayMethod = "elv";
		String saccountHolderName;
		String sbankAccountNumber;
		String sbankLocation;
		String sbankLocationId;
		String sbankName;
		String sRechareid;
		boolean isPolicyAccepted;

		public ELVNormalCartCheckout(String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid,
				boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
			super(product);
			this.saccountHolderName = saccountHolderName;
			this.sbankAccountNumber = sbankAccountNumber;
			this.sbankLocation = sbankLocation;
			this.sbankLocationId = sbankLocationId;
			this.sbankName = sbankName;
			this.sRechareid = sRechareid;
			// A null sRechareid is turned into an empty string before it reaches
			// getBaseELVParamters.
			if (sRechareid == null)
				this.sRechareid = "";

			this.isPolicyAccepted = isPolicyAccepted;
		}

		@Override
		public HashMap<String, String> getPayMethodFields() {
			return getBaseELVParamters(sPayMethod, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, isPolicyAccepted);
		}

	}

	/*
	 * CREDIT CARD
	 */
	private static class CreditCardNormalCartCheckout extends NormalCartCheckOut {

		String sPayMethod;
		String sCreditCardNumber;
		String sExpDate;
		String sCvv2;
		boolean shouldRemember;
		boolean isZeroBalance;
		boolean policyAccepted;

		public CreditCardNormalCartCheckout(String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isZeroBalance,
				boolean policyAccepted, ProductCheckoutManager.PRODUCT product) {
			super(product);
			this.sPayMethod = sPayMethod;
			this.sCreditCardNumber = sCreditCardNumber;
			this.sExpDate = sExpDate;
			this.sCvv2 = sCvv2;
			this.shouldRemember = shouldRemember;
			this.isZeroBalance = isZeroBalance;
			this.policyAccepted = policyAccepted;
		}

		/**
		 * The field map comes from getBaseCCParamters, using the stored card values and flags.
		 */
		@Override
		public HashMap<String, String> getPayMethodFields() {
			return getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, policyAccepted);
		}

	}

	/**
	 * Because this class is private, its operators are created only by this factory's payByX
	 * methods. It has a single constructor, so product always comes from the caller.
	 */
	private static abstract class NormalCartCheckOut implements IProductOperator {
		ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;

		public NormalCartCheckOut(ProductCheckoutManager.PRODUCT product) {
			this.product = product;
		}

		@Override
		public void checkout(final IPayMethodObserver observer) {
			try {
				HashMap<String, String> parameters = getPayMethodFields();
				if (parameters == null)
					parameters = new HashMap<String, String>();
				final String cartId = Cart.getInstance().getGuid();
				parameters.put("cartID", cartId);
				// Example: NORMAL_CART sends "4", and any other product, such as UPSELL_FRAME_5x7,
				// sends "0". Unlike the normal flow, the upsell order type is not checked.
				parameters.put("support_post_upsell", ((product != ProductCheckoutManager.PRODUCT.NORMAL_CART)) ? "0" : "4");
				// This marks the submission as the pre-check pass; the normal flow sends "0" here.
				parameters.put("pretend_post_upsell", "1");
				parameters.put("is_all_square_photos", Cart.getInstance().isAllSquare() ? "1" : "0");
				
				final File fCart = new File(Cart.getInstance().toJSONFilePath(product));
				// When the product's cart file is missing, nothing is posted and the observer is
				// never called.
				if (fCart != null && fCart.exists()) {
					parameters.put("fileName", cartId + ".json");

					HashMap<String, File> files = new HashMap<String, File>();
					files.put("Filedata", fCart);

					// The flag is set before sending and is cleared again only on success.
					CartLoader.setCheckoutClicked(true);
					// start to submit
					FreePrintsAPI.getsInstance().checkout(parameters, files, new FreePrintsAPI.APICallBack() {

						@Override
						public void onSuccess(JSONObject result) {
							// The file is deleted without first checking that it exists;
							// File.delete just returns false if it is already gone.
							fCart.delete();
							if (observer != null)
								observer.processSucceededResult(result);
							// The flag is reset after the observer has handled the result, so the
							// observer still sees it set.
							CartLoader.setCheckoutClicked(false);
						}

						@Override
						public void onFailed(JSONObject error) {
							// The null-result callback runs before the failure callback. With no
							// observer, the failure is dropped and the checkout-clicked flag stays
							// set.
							if (observer != null) {
								observer.processNullResult();
								observer.processFailedResult(error);
							}
						}
					});
				}
			} catch (Exception e) {
				// An exception while building or starting the request is only logged as text, and
				// no observer callback follows.
				ErrorReporter.error(e.toString());
			}
		}

		public abstract HashMap<String, String> getPayMethodFields();
	}

}
