/*
 * Builds and submits a regular cart checkout. Each payByX override wraps the chosen payment
 * details in a private NormalCartCheckOut subclass and passes it to the inherited
 * checkout(observer, operator) helper. The subclass supplies only the payment-specific form
 * fields. NormalCartCheckOut.checkout then adds the cart id, the upsell flags and the square-photo
 * flag, attaches the product's cart JSON file and posts everything through FreePrintsAPI. Results
 * come back asynchronously to the IPayMethodObserver, and the static CartLoader checkout-clicked
 * flag is set before the request and may be cleared on failure.
 */
package com.alnoro.freeprints.workflow.pages.payment.sub;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.payment.IPayMethodObserver;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class NormalCheckoutFactory extends CheckoutFactory {

	@Override
	public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember,
			boolean isZeroBalance, String address, boolean isTaxMandatory, boolean isPolicyAccepted, ProductCheckoutManager.PRODUCT product) {
		// The address and isTaxMandatory arguments are not passed on. Only the card fields, the
		// remember and zero-balance flags, policy acceptance and the product reach the operator.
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
		 * Google Pay sends the nonce with payment option "bt" and the fixed card-number marker
		 * "GPAY". isZeroBalance and referenceOrderId are kept on the object, but neither this
		 * method nor the parent checkout puts them in the request.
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
		 * ELV always submits the pay method "elv" and never takes it from the caller, unlike the
		 * credit card variant.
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
			// A missing sRechareid becomes an empty string, so getBaseELVParamters always receives
			// a non-null value.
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
		 * The whole field map comes from getBaseCCParamters, built from the stored card values and
		 * flags.
		 */
		@Override
		public HashMap<String, String> getPayMethodFields() {
			return getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, policyAccepted);
		}

	}

	/**
	 * Base for the three payment variants: subclasses supply the payment fields, and checkout adds
	 * the common cart fields and performs the upload. product defaults to NORMAL_CART and keeps
	 * that value when the observer constructor is used.
	 */
	public static abstract class NormalCartCheckOut implements IProductOperator {
		ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;

		/**
		 * Only the observer constructor sets this field. checkout ignores it and reports to its
		 * own observer argument.
		 */
		protected IPayMethodObserver _observer = null;

		public NormalCartCheckOut(IPayMethodObserver observer) {
			_observer = observer;
		}

		public NormalCartCheckOut(ProductCheckoutManager.PRODUCT product) {
			this.product = product;
		}

		@Override
		public void checkout(final IPayMethodObserver observer) {
			try {
				// A null field map is replaced with an empty one so the common keys below can
				// still be added.
				HashMap<String, String> parameters = getPayMethodFields();
				if (parameters == null)
					parameters = new HashMap<String, String>();
				final String cartId = Cart.getInstance().getGuid();
				parameters.put("cartID", cartId);
				// Example: NORMAL_CART always sends "4". An upsell product such as UPSELL_MUG
				// sends "4" only when the UpsellManager order type is NEW_ORDER, and "0"
				// otherwise.
				parameters.put("support_post_upsell", (product == ProductCheckoutManager.PRODUCT.NORMAL_CART || UpsellManager.getInstance()
						.getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) ? "4" : "0");
				parameters.put("pretend_post_upsell", "0");
				parameters.put("is_all_square_photos", Cart.getInstance().isAllSquare() ? "1" : "0");
				
				// When the cart file for this product does not exist, nothing is sent and the
				// observer gets no callback.
				final File fCart = new File(Cart.getInstance().toJSONFilePath(product));
				if (fCart != null && fCart.exists()) {
					parameters.put("fileName", cartId + ".json");

					HashMap<String, File> files = new HashMap<String, File>();
					files.put("Filedata", fCart);

					// The flag is set before the request goes out, and only the failure path below
					// can reset it.
					CartLoader.setCheckoutClicked(true);
					// start to submit
					if (observer != null)
						observer.processPreExecute();

					FreePrintsAPI.getsInstance().checkout(parameters, files, new FreePrintsAPI.APICallBack() {

						@Override
						public void onSuccess(JSONObject result) {
							// The local cart file is removed once the server reports success.
							if (fCart.exists())
								fCart.delete();
							if (observer != null)
								observer.processSucceededResult(result);
						}

						@Override
						public void onFailed(JSONObject error) {

							// The flag is cleared only for a normal cart and only when the error
							// carries an explicit false "result". Any other failure, including a
							// null error, leaves it set.
							if (error != null && error.has("result") && !error.optBoolean("result") && product == ProductCheckoutManager.PRODUCT.NORMAL_CART)
								CartLoader.setCheckoutClicked(false);

							if (observer != null)
								observer.processFailedResult(error);
						}
					});
				}
			} catch (Exception e) {
				// An exception while preparing or starting the request is logged as text, and the
				// observer receives no callback.
				ErrorReporter.error(e.toString());
			}
		}

		/**
		 * Returns the payment-specific form fields; checkout accepts a null result and uses an
		 * empty map in its place.
		 */
		public abstract HashMap<String, String> getPayMethodFields();
	}
}
