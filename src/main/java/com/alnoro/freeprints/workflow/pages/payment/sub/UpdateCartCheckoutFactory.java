/*
 * Sends an upsell cart to the server's update-cart call, paid by credit card, ELV bank debit or
 * Google Pay. Each pay method puts its inputs into a private subclass of UpsellCartCheckOut and
 * hands that object, with the observer, to the inherited checkout. The base class's checkout takes
 * the subclass's payment fields and adds the cart id and file name. It attaches the product's cart
 * JSON file, sets the CartLoader checkout flag and uploads. On success the cart file is deleted
 * before the observer gets the result; on failure the observer gets a null-result call and then
 * the error.
 */
package com.alnoro.freeprints.workflow.pages.payment.sub;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.payment.IPayMethodObserver;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Return a checkout procedure of upsell cart
 *
 */

class UpdateCartCheckoutFactory extends CheckoutFactory {
	/**
	 * The argument order differs from the subclass constructor: originalOrderId moves to the front
	 * and payAgain comes after isZeroBalance, so a reordering here must be matched there.
	 */
	@Override
	public void payByCreditCard(IPayMethodObserver observer, String payMethod,
			String creditCardNumber, String expDate, String cvv2,
			boolean shouldRemember, boolean isZeroBalance, String originalOrderId,
			boolean payAgain,boolean isPolicyAccepted, PRODUCT product) {
		checkout(observer, new CreditCardUpsellCartCheckout(originalOrderId, payMethod, creditCardNumber, expDate, cvv2, shouldRemember, isZeroBalance, payAgain, isPolicyAccepted, product));
	}

	/**
	 * Keeps the card inputs until the request is built, then turns them into form fields with
	 * getBaseCCParamters plus the upsell keys orig_order and pay_again.
	 */
	private static class CreditCardUpsellCartCheckout extends UpsellCartCheckOut{
		String sPayMethod;
		String sCreditCardNumber;
		String sExpDate;
		String sCvv2;
		boolean shouldRemember;
		boolean isZeroBalance;
		boolean policyAccepted;
		
		public CreditCardUpsellCartCheckout(String originalOrderId, String sPayMethod, String sCreditCardNumber, 
								String sExpDate, String sCvv2, boolean shouldRemember, 
								boolean isZeroBalance, boolean payAgain, boolean policyAccepted, 
								PRODUCT product
		){
			super(originalOrderId, payAgain, product);
			this.sPayMethod = sPayMethod;
			this.sCreditCardNumber = sCreditCardNumber;
			this.sExpDate = sExpDate;
			this.sCvv2 = sCvv2;
			this.shouldRemember = shouldRemember;
			this.isZeroBalance = isZeroBalance;
			this.policyAccepted = policyAccepted;
		}

		@Override
		public HashMap<String, String> getPayMethodFields() {
			HashMap<String, String> fields = new HashMap<String, String>();
			try {
				// If getBaseCCParamters throws, fields is still the empty map made above, so
				// checkout goes on without card fields; a throw from a put leaves the base fields
				// without the upsell keys.
				fields = getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber,
						sExpDate, shouldRemember, policyAccepted);
				fields.put("orig_order", originalOrderId);
				fields.put("pay_again", payAgain ? "1" : "0");
			}catch (Exception e) {
				ErrorReporter.sendExceptionToGA(e);
			}
			return fields;
		}
	}

	@Override
	public void payByELV(IPayMethodObserver observer, String accountHolderName,
			String bankAccountNumber, String bankLocation,
			String bankLocationId, String bankName, String rechargeid, String originalOrderId,
			boolean payAgain, boolean isPolicyAccepted, PRODUCT product) {
		checkout(observer, new ELVUpsellCartCheckout(originalOrderId, accountHolderName, bankAccountNumber, bankLocation, bankLocationId, bankName, rechargeid, payAgain, isPolicyAccepted, product));
	}

	/**
	 * The pay method is fixed to "elv" rather than taken from the caller, and the fields come from
	 * getBaseELVParamters before pay_again and orig_order are added.
	 */
	static private class ELVUpsellCartCheckout extends UpsellCartCheckOut{
		String sPayMethod = "elv";
		String saccountHolderName;
		String sbankAccountNumber;
		String sbankLocation;
		String sbankLocationId;
		String sbankName;
		String sRechareid;
		boolean isPolicyAccepted;
		
		public ELVUpsellCartCheckout(String originalOrderId, String saccountHolderName, String sbankAccountNumber,
			String sbankLocation,String sbankLocationId, String sbankName, String srechargeid, boolean payAgain, boolean isPolicyAccepted, PRODUCT product
		){
			super(originalOrderId, payAgain, product);
			this.saccountHolderName = saccountHolderName;
			this.sbankAccountNumber = sbankAccountNumber;
			this.sbankLocation = sbankLocation;
			this.sbankLocationId = sbankLocationId;
			this.sbankName = sbankName;
			this.sRechareid = srechargeid;
			this.payAgain = payAgain;
			// A null recharge id is stored as an empty string, so getBaseELVParamters always
			// receives a non-null value.
			if(this.sRechareid == null){
				this.sRechareid = "";
			}
			this.isPolicyAccepted = isPolicyAccepted;
		}
		
		@Override
		public HashMap<String, String> getPayMethodFields() {
			HashMap<String, String> fields = new HashMap<String, String>();
			try{
				fields = getBaseELVParamters(sPayMethod, saccountHolderName, sbankAccountNumber, sbankLocation,sbankLocationId,
						sbankName, sRechareid, isPolicyAccepted);
				fields.put("pay_again", payAgain ? "1" : "0");
				fields.put("orig_order", originalOrderId); 
			}catch(Exception e){
				ErrorReporter.sendExceptionToGA(e);
			}
			return fields;
		}
	}

	
	
	//GooglePay
	@Override
	public void payByGooglePay(IPayMethodObserver observer, boolean isZeroBalance, String reference_orderId, String nonce, boolean isPolicyAccepted, PRODUCT product) {
		// The reference order id is also passed to the base class as originalOrderId, so it is
		// sent as orig_order.
		checkout(observer, new GooglePayNormalCartCheckout(isZeroBalance, reference_orderId, nonce, isPolicyAccepted, product));
	}

	private static class GooglePayNormalCartCheckout extends UpsellCartCheckOut{
		boolean isZeroBalance ;
		String referenceOrderId;
		String nonce;
		boolean isPolicyAccepted;

		public GooglePayNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, String nonce, boolean isPolicyAccepted, 
				PRODUCT product
		){
			// payAgain is fixed to true, so a Google Pay upsell always sends pay_again as "1".
			super(referenceOrderId, true, product);
			this.isZeroBalance = isZeroBalance;
			this.referenceOrderId = referenceOrderId;
			this.nonce = nonce;
			this.isPolicyAccepted = isPolicyAccepted;
		}

		@Override
		public HashMap<String, String> getPayMethodFields() {
			HashMap<String, String> fields = new HashMap<String, String>();
			try{
				// Fields are filled directly, with no base helper: the order keys,
				// rdoPaymentOption "bt", the nonce as payment_nonce and "GPAY" in cc_num.
				fields.put("orig_order", originalOrderId);
				fields.put("pay_again", payAgain? "1" : "0");
				fields.put("rdoPaymentOption", "bt");
				fields.put("payment_nonce", nonce);
				fields.put("cc_num", "GPAY");
			}catch(Exception e){
				ErrorReporter.sendExceptionToGA(e);
			}
			return fields;
		}
	}

	/**
	 * Abstract class for upsell cart product check out
	 *
	 */
	static abstract private class UpsellCartCheckOut implements IProductOperator{
		/**
		 * Every constructor call replaces this initializer with its product argument, so the cart
		 * file path always follows the caller's product, null included.
		 */
		PRODUCT product  = PRODUCT.UPSELL_FRAME_4x6;
		String originalOrderId;
		boolean payAgain;

		public UpsellCartCheckOut(String originalOrderId, boolean payAgain, PRODUCT product) {
			this.originalOrderId = originalOrderId;
			this.payAgain = payAgain;
			this.product = product;
		}

		/**
		 * The whole request is built inside one try: an exception before the upload is logged with
		 * ErrorReporter.error, and the observer gets no failure callback, even if
		 * processPreExecute already ran.
		 */
		@Override
		public void checkout(final IPayMethodObserver observer) {
			try {
				HashMap<String, String> fields = this.getPayMethodFields();
				// A null from getPayMethodFields becomes an empty map, so the cart keys can still
				// be added.
				fields = fields == null ? (new HashMap<String, String>()) : fields;
				String cartID = Cart.getInstance().getGuid();
				fields.put("cartID", cartID);
				final File fCart = new File(Cart.getInstance().toJSONFilePath(product));
				// When no cart JSON file exists for this product, nothing is uploaded and the
				// observer is never called.
				if(fCart != null && fCart.exists()){
					// The file name is the cart guid plus ".json", so guid "abc" gives "abc.json",
					// and the file itself goes in the upload part keyed "Filedata".
					fields.put("fileName", cartID + ".json");
					HashMap<String, File> files = new HashMap<String, File>();
					files.put("Filedata", fCart);
					if (observer != null) {
						observer.processPreExecute();
					}
					// The flag is set before the request is sent, so it stays set when the upload
					// fails.
					CartLoader.setCheckoutClicked(true);
					FreePrintsAPI.getsInstance().urlUpdateCart(fields, files, new FreePrintsAPI.APICallBack() {
						@Override
						public void onSuccess(JSONObject result) {
							// The local cart file is removed only after the server reports
							// success; on failure it stays on disk for another attempt.
							fCart.delete();			
							if (observer != null) {
								observer.processSucceededResult(result);
							}

						}

						@Override
						public void onFailed(JSONObject error) {
							if (observer != null) {
								// Failure calls the observer in a fixed order: processNullResult
								// first, then processFailedResult with the error object.
								observer.processNullResult();
								observer.processFailedResult(error);
							}
						}
					});
				}
			}catch(Exception e){
				ErrorReporter.error(e.toString());
			}
		}

		/**
		 * Returns the payment form fields; checkout writes cartID and fileName into the same map
		 * afterwards, overwriting any such keys a subclass put there.
		 */
		public abstract HashMap<String, String> getPayMethodFields();
	}
}
