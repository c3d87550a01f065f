/*
 * Holds the priced summary of an order and fills it from server JSON. Each of the three static
 * converters takes an existing summary and overwrites it in place. Each one copies the header
 * strings, shipping info and money fields. It then clears and rebuilds cartItems from the "items"
 * object, reorders those entries by sortIndex through sortCartSummaryItem, and finishes with
 * parseUpsellings to rebuild the sorted upsell list. The pay converter requires a nested
 * "orderInfo" and every money field, and it reports success as a boolean. The other two accept a
 * flat or nested object, overwrite only the fields present, and push subtotal and total to the
 * Cart singleton.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are filled in place by the static converters rather than built from a constructor. The
 * nested ShippingInfo and UpsellItem types implement Serializable as well, so they can travel with
 * the summary.
 */
public class CartOrderSummary implements Serializable {
    private static final long serialVersionUID = 8789459233169093191L;
    // bit 1: print sizes, bit 2: easels
    public int              productTypeFlags  = 0;
    /**
     * Read with optString, so a missing "orderID" leaves an empty string rather than null after
     * any converter runs.
     */
    public String           orderId;
    /**
     * Only the two non-pay converters set this, and only when the promo type is neither overlay
     * nor deeplink. Otherwise the previous value stays.
     */
    public String           promoCode;
    public String           orderCompleteTitle;
    public String           orderCompleteMessage;
    /**
     * In the non-pay converters, the promo type decides which one of the three descriptions gets
     * the trimmed "promo_description". The other two are reset to empty strings.
     */
    public String           overlayPromoDescription;
    public String           deeplinkPromoDescription;
    public String           userPromoDescription;
    /**
     * Set from "shipping_text" by the pay converter and by convertResponseToOrderInfo. The
     * self-service converter leaves it unchanged.
     */
    public String           shippingText;

    /**
     * Keyed by size type. Free items whose response key is not a supported upsell are keyed by the
     * shared free label instead. The iteration order is whatever order sortCartSummaryItem leaves.
     */
    public LinkedHashMap<String, CartItem> cartItems = new LinkedHashMap<String, CartItem>();
	/**
	 * Ordered by UpsellItem.sortOrder once parseUpsellings completes. The lookup methods below
	 * tolerate this being null.
	 */
	public ArrayList<UpsellItem> upsellItems = new ArrayList<CartOrderSummary.UpsellItem>();

    public float voucherAmount           = 0f;
    public float subtotalWithoutCode     = 0f;
    public float subtotal                = 0f;
    public float shippingWithoutCode     = 0f;
    public float shipping                = 0f;
    public float tax                     = 0f;
    public float taxWithoutCode          = 0f;
    /**
     * Not read from the response. Each converter sets it to subtotalWithoutCode +
     * shippingWithoutCode + tax, for example 12.0 + 4.0 + 1.5 = 17.5, using tax rather than
     * taxWithoutCode.
     */
    public float grossTotal              = 0f;
    public float total                   = 0f;
    public float extraCharge             = 0f;
	public float fees                    = 0f;
	/**
	 * Taken from "freeExceeded" with optInt, so a missing value gives 0. The pay converter leaves
	 * it unchanged.
	 */
	public int   freeItemsExceeded       = 0;
	public ShippingInfo  shippingInfo 		= new ShippingInfo();
	public boolean flagged = false;
	/**
	 * Only convertResponseToOrderInfo reads "refund_amount". The other converters keep the
	 * existing value.
	 */
	public float refundAmount = 0;

    /**
     * Inner non-static class, so each instance is bound to the summary that created it. The
     * converters append ":" to a non-empty shippingName. They leave the day range untouched when
     * "shipping_time" is absent.
     */
    public class ShippingInfo implements Serializable {
		private static final long serialVersionUID = 378475286499671121L;
		public String shippingName;
    	public int minShippingDays=0;
    	public int maxShippingDays=0;
    }

	/**
	 * Sorts in place by ascending sortOrder. Collections.sort is stable, so items with equal
	 * sortOrder keep the order in which parseUpsellings inserted them. A null or empty list is
	 * left as it is.
	 */
	private void sortUpsellItems() {
		if (upsellItems == null || upsellItems.size() <= 0) return;
		Collections.sort(upsellItems, new Comparator<UpsellItem>() {
			@Override
			public int compare(UpsellItem a, UpsellItem b) {
				return a.sortOrder - b.sortOrder;
			}
		});
	}

	/**
	 * Rebuilds upsellItems from the "upsellings" object of the given JSON, creating one UpsellItem
	 * per key with that key as itemKey. The list is emptied first, so a response without
	 * "upsellings" leaves no upsells. A JSONException stops the loop and is only printed, leaving
	 * the items read so far in the list, unsorted.
	 */
	private void parseUpsellings(JSONObject orderInfo) {
		try {
			if (upsellItems != null)
				upsellItems.clear();
			else
				upsellItems = new ArrayList<UpsellItem>();
			if(orderInfo.has("upsellings")) {
				Logger2.logInfo("Asking Price Receive", orderInfo.toString());
				JSONObject upsellings = orderInfo.getJSONObject("upsellings");
				if (upsellings != null && upsellings.length() > 0) {
					JSONArray keys = upsellings.names();
					for(int i = 0, keysLen = keys.length(); i < keysLen; i++) {
						String type = keys.getString(i);
						UpsellItem uItem = new UpsellItem(type);
						JSONObject us = upsellings.getJSONObject(type);
						uItem.title = us.getString("title");
						uItem.discount = us.optString("discount");
						uItem.link = us.optString("link");
						// isNull is true for a missing key as well as for JSON null, so a missing,
						// null or empty "amount" becomes NaN. NaN compares unequal to everything,
						// so a test against zero won't catch it. A non-numeric string makes
						// getDouble throw and ends parsing.
						if (us.isNull("amount") || TextUtils.isEmpty(us.optString("amount")))
							uItem.amount = Float.NaN;
						else
							uItem.amount = (float)us.getDouble("amount");
						uItem.selected = us.optBoolean("selected");
						uItem.selectable = us.optBoolean("selectable");
						// Stored inverted from "disabled", so an item without that key is enabled.
						uItem.enabled = !us.optBoolean("disabled", false);
						uItem.sortOrder = us.optInt("order");
						uItem.color = us.optString("color");
						uItem.amountColor = us.optString("amount_color");
						uItem.noRecalculate = AndroidUtils.optBoolean(us, "no_recalculate", false);
						uItem.amountDescription = us.optString("amount_description");
						uItem.amountText = us.optString("amount_txt");
						uItem.upsellingGroup = us.optString("upselling_group");
						uItem.isNew = us.optBoolean("is_new");
						uItem.upsellingGroupName = us.optString("upselling_group_name");
						uItem.alert = us.optString("alert");
						uItem.alertTitle = us.optString("alert_title");
						uItem.setMeta(us.optJSONObject("meta"));
						// Places the item at index sortOrder when that index exists, and appends
						// it otherwise. For example, with two items already in the list, sortOrder
						// 1 inserts between them and sortOrder 5 appends. The sort that follows
						// decides the final order anyway.
						if (uItem.sortOrder <= upsellItems.size()) {
							upsellItems.add(uItem.sortOrder, uItem);
						}
						else {
							upsellItems.add(uItem);
						}
					}
				}
				// Runs only when "upsellings" exists. Otherwise the list was just cleared and
				// stays empty.
				sortUpsellItems();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convert response of pay API to OrderInfo object
	 */

	public static boolean convertPayResponseToOrderInfo(JSONObject responseOrderInfo,CartOrderSummary summary) {
		// Returns true only when every step succeeds. Any exception, such as a missing required
		// money field or an unparsable quantity, is reported through ErrorReporter and yields
		// false, with the summary already partly overwritten.
		try{
		summary.orderCompleteTitle = responseOrderInfo.optString("order_complete_title");
		summary.orderCompleteMessage = responseOrderInfo.optString("order_complete_message");
		// Unlike the other converters, this one requires the nested "orderInfo" object, and
		// getJSONObject throws when it is missing.
		JSONObject orderInfo = responseOrderInfo.getJSONObject("orderInfo");
		summary.shippingInfo.shippingName = orderInfo.optString("shipping_name");
		// A non-empty name gets a trailing colon, so "Standard" becomes "Standard:". An empty name
		// stays empty.
		if(!TextUtils.isEmpty(summary.shippingInfo.shippingName))
			summary.shippingInfo.shippingName += ":";
		JSONObject shipping_time = orderInfo.optJSONObject("shipping_time");
		if(shipping_time!=null) {
			summary.shippingInfo.minShippingDays = shipping_time.optInt("min");
			summary.shippingInfo.maxShippingDays = shipping_time.optInt("max");
		}
		summary.orderId = orderInfo.optString("orderID");

		// getDouble makes each of these eight fields mandatory. A missing or null one ends the
		// conversion with false.
		summary.subtotal = (float)orderInfo.getDouble("subtotal");
		summary.tax = (float)orderInfo.getDouble("tax");
		summary.shipping = (float)orderInfo.getDouble("shipping");
		summary.voucherAmount = (float)orderInfo.getDouble("voucher");
		summary.total= (float)orderInfo.getDouble("total");

		summary.subtotalWithoutCode = (float)orderInfo.getDouble("subtotal_without_code");
		summary.taxWithoutCode = (float)orderInfo.getDouble("tax_without_code");
		summary.shippingWithoutCode= (float)orderInfo.getDouble("shipping_without_code");

		summary.grossTotal = summary.subtotalWithoutCode+summary.shippingWithoutCode + summary.tax;

		summary.shippingText = orderInfo.optString("shipping_text");

		// Also mandatory here, although an empty object is accepted.
		JSONObject items = orderInfo.getJSONObject("items");


		// Flags and items are reset before the loop, so an empty "items" object leaves the map
		// empty and the flags at 0.
		summary.productTypeFlags = 0;
		summary.cartItems.clear();

		if(items.length()>0) {
			JSONArray keys = items.names();
			for(int i=0, keysLen = keys.length(); i<keysLen; i++) {
				String sizeTypeResponse = keys.getString(i);
				JSONObject shoppingInfo_Details = (JSONObject)items.get(sizeTypeResponse);
				String sizeType = SizeTypeController.convertFromResponseSizeKey(sizeTypeResponse);
				// "qty" counts free plus paid units; for example, qty 5 with free 2 gives 2 free
				// and 3 paid. Both values are parsed with Integer.valueOf, so text that is not a
				// plain integer throws NumberFormatException and the method returns false.
				int nFreeQty = Integer.valueOf(shoppingInfo_Details.getString("free"));
				int nPaidQty = Integer.valueOf(shoppingInfo_Details.getString("qty")) - nFreeQty;

				// The easel bit is set here, but easels still go through the free and paid
				// branches below, unlike in the other converters.
				if(SizeTypeController.isEaselType(sizeType)) {
					summary.productTypeFlags |= 2;
				} else {
					summary.productTypeFlags |= 1;
				}

				if (nFreeQty>0) {
					// The free label is looked up once per free item here. It is used as the map
					// key only when the response key is not a supported upsell.
					SizeTypeController.SizeTypeDescription descrip =SizeTypeController.sharedController().getFreeSizeTypeDescription();
					CartItem newItem = new CartItem();
					newItem.quantity = nFreeQty;
					newItem.isFree = true;
					// String.replace drops every occurrence of "Free". The result becomes the
					// item's sizeType and, for supported upsells, its map key.
					String desc = sizeType.replace("Free", "");
					newItem.sizeType = desc;
					newItem.price = (float)shoppingInfo_Details.getDouble("price");
					newItem.discountPrice = (float)shoppingInfo_Details.getDouble("discount_price");
					newItem.amount = (float)shoppingInfo_Details.getDouble("amount");
					newItem.discountAmount = (float)shoppingInfo_Details.getDouble("discount_amount");
					newItem.voucher = (float)shoppingInfo_Details.getDouble("voucher");
					newItem.upsold = shoppingInfo_Details.optBoolean("upsold");
					newItem.caption = shoppingInfo_Details.optString("caption");
					newItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index", 0);
					// Free entries of unsupported types all share descrip.freeLabel as their key,
					// so a later one replaces an earlier one in the map.
					if(!UpsellManager.getInstance().isSupportedUpsells(sizeTypeResponse))
						summary.cartItems.put(descrip.freeLabel, newItem);
					else
						summary.cartItems.put(desc, newItem);
				}
				if (nPaidQty >0) {
					// An existing paid entry under the same key is updated in place. A free entry
					// is never reused, so the paid data goes into a fresh item whose isFree stays
					// false.
					CartItem oldItem = summary.cartItems.get(sizeType);
					if (null==oldItem || oldItem.isFree)
						oldItem = new CartItem();

					oldItem.quantity = nPaidQty;
					oldItem.sizeType = sizeType; // Save the sizeType for further use
					oldItem.price = (float)shoppingInfo_Details.getDouble("price");
					oldItem.discountPrice = (float)shoppingInfo_Details.getDouble("discount_price");
					oldItem.amount = (float)shoppingInfo_Details.getDouble("amount");
					oldItem.discountAmount = (float)shoppingInfo_Details.getDouble("discount_amount");
					oldItem.voucher = (float)shoppingInfo_Details.getDouble("voucher");
					oldItem.upsold = shoppingInfo_Details.optBoolean("upsold");
					oldItem.caption = shoppingInfo_Details.optString("caption");
					oldItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index", 0);
					summary.cartItems.put(sizeType, oldItem);
				}
			}
			// Sorting happens only when items exist; otherwise the map was just cleared.
			sortCartSummaryItem(summary.cartItems);

		}
		// Upsells are read from the outer response object here, not from the nested orderInfo that
		// the other converters use.
		summary.parseUpsellings(responseOrderInfo);
		return true;
			 } catch (Exception e) {
				 ErrorReporter.sendExceptionToGA(e);
				 return false;
			 }

	}

    /**
     * Fills the summary from a response nested under "orderInfo" or from a flat one. Money fields
     * that are absent or null in the JSON keep their previous values, so a partial response
     * updates only what it carries. A failure inside the items block is reported and the rest
     * still runs. Any other exception is only printed and stops the conversion before the Cart
     * update.
     */
    public static void convertResponseToOrderInfo(JSONObject responseOrderInfo,CartOrderSummary summary) {
		try {
			summary.orderCompleteTitle = responseOrderInfo.optString("order_complete_title");
			summary.orderCompleteMessage = responseOrderInfo.optString("order_complete_message");
			JSONObject orderInfo = responseOrderInfo;
			if (orderInfo.has("orderInfo"))
				orderInfo = responseOrderInfo.getJSONObject("orderInfo");
			summary.orderId = orderInfo.optString("orderID");
			String promType = "";
			// A missing or null "promoType" leaves promType empty. None of the three type flags is
			// then set, and all three descriptions are reset to empty strings.
			if (!orderInfo.isNull("promoType")) {
				promType = orderInfo.getString("promoType");
			}
			boolean overlay = promType.equalsIgnoreCase("overlay");
			boolean deeplink = promType.equalsIgnoreCase("deeplink");
			boolean user = promType.equalsIgnoreCase("user");

			summary.freeItemsExceeded = orderInfo.optInt("freeExceeded");
			summary.shippingInfo.shippingName = orderInfo.optString("shipping_name");
			if(!TextUtils.isEmpty(summary.shippingInfo.shippingName))
				summary.shippingInfo.shippingName += ":";
			JSONObject shipping_time = orderInfo.optJSONObject("shipping_time");
			if(shipping_time!=null) {
				summary.shippingInfo.minShippingDays = shipping_time.optInt("min");
				summary.shippingInfo.maxShippingDays = shipping_time.optInt("max");
			}

			if (!orderInfo.isNull("promo_description") && overlay) {
				summary.overlayPromoDescription = orderInfo.getString("promo_description");
				if (summary.overlayPromoDescription != null) {
					summary.overlayPromoDescription = summary.overlayPromoDescription.trim();
				}
			} else {
				summary.overlayPromoDescription = "";
			}

			if (!orderInfo.isNull("promo_description") && deeplink) {
				summary.deeplinkPromoDescription = orderInfo.getString("promo_description");
				if (summary.deeplinkPromoDescription != null) {
					summary.deeplinkPromoDescription = summary.deeplinkPromoDescription.trim();
				}
			} else {
				summary.deeplinkPromoDescription = "";
			}

			if(!orderInfo.isNull("promo_description") && user ) {
				summary.userPromoDescription = orderInfo.getString("promo_description");
				if(summary.userPromoDescription != null) {
					summary.userPromoDescription = summary.userPromoDescription.trim();
				}
			} else {
				summary.userPromoDescription = "";
			}

			// A promoCode sent with an overlay or deeplink promo is ignored and the old code is
			// kept. A "user" promo or an untyped one updates it.
			if (!overlay && !deeplink  && !orderInfo.isNull("promoCode")) {
				summary.promoCode = orderInfo.getString("promoCode");
				if (summary.promoCode != null) {
					summary.promoCode = summary.promoCode.trim();
				}
			}

			// Each money field is overwritten only when present and non-null. For example, a
			// response carrying only "total" changes total and keeps the subtotal from an earlier
			// call.
			if (!orderInfo.isNull("voucher"))
				summary.voucherAmount = (float) orderInfo.getDouble("voucher");
			if (!orderInfo.isNull("subtotal"))
				summary.subtotal = (float) orderInfo.getDouble("subtotal");
			if (!orderInfo.isNull("subtotal_without_code"))
				summary.subtotalWithoutCode = (float) orderInfo.getDouble("subtotal_without_code");
			if (!orderInfo.isNull("tax"))
				summary.tax = (float) orderInfo.getDouble("tax");
			if (!orderInfo.isNull("tax_without_code"))
				summary.taxWithoutCode = (float) orderInfo.getDouble("tax_without_code");
			if (!orderInfo.isNull("shipping"))
				summary.shipping = (float) orderInfo.getDouble("shipping");
			if (!orderInfo.isNull("shipping_without_code"))
				summary.shippingWithoutCode = (float) orderInfo.getDouble("shipping_without_code");
			if (!orderInfo.isNull("total"))
				summary.total = (float) orderInfo.getDouble("total");
			if (!orderInfo.isNull("refund_amount"))
				summary.refundAmount = (float) orderInfo.getDouble("refund_amount");

			if (!orderInfo.isNull("shipping_text"))
				summary.shippingText = orderInfo.getString("shipping_text");

			// Computed after the guarded reads, so it combines fresh values with retained ones
			// when the response is partial.
			summary.grossTotal = summary.subtotalWithoutCode + summary.shippingWithoutCode + summary.tax;

			summary.productTypeFlags = 0;
			summary.cartItems.clear();

			// The inner try keeps an items failure from skipping the upsells and the Cart update.
			// cartItems may then be partly filled and unsorted.
			if (orderInfo.has("items")) {
				try {

					JSONObject items = orderInfo.getJSONObject("items");
					if (items.length() > 0) {
						JSONArray keys = items.names();
						// Fetched once before the loop, unlike the pay converter, which asks once
						// per free item.
						SizeTypeController.SizeTypeDescription descrip = SizeTypeController.sharedController().getFreeSizeTypeDescription();
						for (int i = 0, keysLen = keys.length(); i < keysLen; i++) {
							String sizeTypeResponse = keys.getString(i);
							String sizeType = SizeTypeController.convertFromResponseSizeKey(sizeTypeResponse);
							JSONObject shoppingInfo_Details = items.getJSONObject(sizeTypeResponse);
							// Paid count is qty minus free; for example, qty 4 with free 4 leaves
							// 0, so only a free entry is added. A missing "free" or "qty" throws
							// and is caught by the inner catch.
							int nFreeQty = shoppingInfo_Details.getInt("free");
							int nPaidQty = shoppingInfo_Details.getInt("qty") - nFreeQty;

							// Only non-easel types are split into separate free and paid entries.
							if (!SizeTypeController.isEaselType(sizeType)) {
								summary.productTypeFlags |= 1;
								if (nFreeQty > 0) {
									CartItem newItem = new CartItem();
									newItem.quantity = nFreeQty;
									newItem.isFree = true;
									String desc = sizeType.replace("Free", "");
									newItem.sizeType = desc;
									newItem.caption = shoppingInfo_Details.optString("caption");
									newItem.price = (float) shoppingInfo_Details.getDouble("price");
									newItem.discountPrice = (float) shoppingInfo_Details.getDouble("discount_price");
									newItem.amount = (float) shoppingInfo_Details.getDouble("amount");
									newItem.discountAmount = (float) shoppingInfo_Details.getDouble("discount_amount");
									newItem.voucher = (float) shoppingInfo_Details.getDouble("voucher");
									newItem.upsold = shoppingInfo_Details.optBoolean("upsold");
									newItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index", 0);
									// As in the pay conversion, a supported free item is keyed by
									// the size type with "Free" removed.
									if (!UpsellManager.getInstance().isSupportedUpsells(sizeTypeResponse))
										summary.cartItems.put(descrip.freeLabel, newItem);
									else
										summary.cartItems.put(newItem.sizeType, newItem);
								}

								if (nPaidQty > 0) {
									CartItem newItem = new CartItem();
									newItem.quantity = nPaidQty;
									newItem.price = (float) shoppingInfo_Details.getDouble("price");
									newItem.discountPrice = (float) shoppingInfo_Details.getDouble("discount_price");
									newItem.amount = (float) shoppingInfo_Details.getDouble("amount");
									newItem.discountAmount = (float) shoppingInfo_Details.getDouble("discount_amount");
									newItem.voucher = (float) shoppingInfo_Details.getDouble("voucher");
									newItem.upsold = shoppingInfo_Details.optBoolean("upsold");
									newItem.sizeType = sizeType;
									newItem.caption = shoppingInfo_Details.optString("caption");
									newItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index", 0);
									summary.cartItems.put(sizeType, newItem);
								}
							} else {
								// An easel always gets exactly one entry holding qty minus free,
								// even when that is zero or less. Its free units get no entry of
								// their own.
								summary.productTypeFlags |= 2;
								CartItem newItem = new CartItem();
								newItem.quantity = nPaidQty;
								newItem.price = (float) shoppingInfo_Details.getDouble("price");
								newItem.discountPrice = (float) shoppingInfo_Details.getDouble("discount_price");
								newItem.amount = (float) shoppingInfo_Details.getDouble("amount");
								newItem.discountAmount = (float) shoppingInfo_Details.getDouble("discount_amount");
								newItem.voucher = (float) shoppingInfo_Details.getDouble("voucher");
								newItem.upsold = shoppingInfo_Details.optBoolean("upsold");
								newItem.caption = shoppingInfo_Details.optString("caption");
								newItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index", 0);
								newItem.sizeType = sizeType;

								summary.cartItems.put(sizeType, newItem);
							}
						}
						sortCartSummaryItem(summary.cartItems);
					}
				} catch (Exception e) {
					ErrorReporter.sendExceptionToGA(e);
				}
			}
			// Upsells come from the resolved orderInfo, so a nested response must carry
			// "upsellings" inside "orderInfo".
			summary.parseUpsellings(orderInfo);
			// Pushes the new subtotal and total to the Cart singleton. This is reached only when
			// nothing outside the items block threw.
			Cart.getInstance().setSubTotal(summary.subtotal);
			Cart.getInstance().setTotal(summary.total);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes gross minus total and subtracts the shipping reduction, then applies Math.abs so the
	 * result is never negative. For example, with subtotalWithoutCode 20, shippingWithoutCode 5,
	 * tax 2, total 21 and shipping 3: (27 − 21) − (5 − 3) = 4.
	 */
	public static float getDisocunt(CartOrderSummary pSummary)
	{

		return Math.abs(((pSummary.subtotalWithoutCode + pSummary.shippingWithoutCode + pSummary.tax) - pSummary.total)  - (pSummary.shippingWithoutCode - pSummary.shipping));

	}

    /**
     * Same steps as convertResponseToOrderInfo, except that "refund_amount" and "shipping_text"
     * are not read, so those fields keep earlier values. An exception outside the items block is
     * swallowed without any report, leaving the summary partly updated and the Cart untouched.
     */
    public static void selfServiceConvertResponseToOrderInfo(JSONObject responseOrderInfo,CartOrderSummary summary) {
		try {
			summary.orderCompleteTitle = responseOrderInfo.optString("order_complete_title");
			summary.orderCompleteMessage = responseOrderInfo.optString("order_complete_message");
			JSONObject orderInfo = responseOrderInfo;
			if (orderInfo.has("orderInfo"))
				orderInfo = responseOrderInfo.getJSONObject("orderInfo");
			summary.orderId = orderInfo.optString("orderID");
			String promoType = "";
			if (!orderInfo.isNull("promoType")) {
				promoType = orderInfo.getString("promoType");
			}
			summary.shippingInfo.shippingName = orderInfo.optString("shipping_name");
			if(!TextUtils.isEmpty(summary.shippingInfo.shippingName))
				summary.shippingInfo.shippingName += ":";
			JSONObject shipping_time = orderInfo.optJSONObject("shipping_time");
			if(shipping_time!=null) {
				summary.shippingInfo.minShippingDays = shipping_time.optInt("min");
				summary.shippingInfo.maxShippingDays = shipping_time.optInt("max");
			}

			boolean overlay = promoType.equalsIgnoreCase("overlay");
			boolean deeplink = promoType.equalsIgnoreCase("deeplink");
			boolean user = promoType.equalsIgnoreCase("user");
			summary.freeItemsExceeded = orderInfo.optInt("freeExceeded");
			if (!orderInfo.isNull("promo_description") && overlay) {
				summary.overlayPromoDescription = orderInfo.getString("promo_description");
				if (summary.overlayPromoDescription != null) {
					summary.overlayPromoDescription = summary.overlayPromoDescription.trim();
				}
			} else {
				summary.overlayPromoDescription = "";
			}

			if (!orderInfo.isNull("promo_description") && deeplink) {
				summary.deeplinkPromoDescription = orderInfo.getString("promo_description");
				if (summary.deeplinkPromoDescription != null) {
					summary.deeplinkPromoDescription = summary.deeplinkPromoDescription.trim();
				}
			} else {
				summary.deeplinkPromoDescription = "";
			}

			if(!orderInfo.isNull("promo_description") && user ) {
				summary.userPromoDescription = orderInfo.getString("promo_description");
				if(summary.userPromoDescription != null) {
					summary.userPromoDescription = summary.userPromoDescription.trim();
				}
			} else {
				summary.userPromoDescription = "";
			}

			if (!overlay && !deeplink  && !orderInfo.isNull("promoCode")) {
				summary.promoCode = orderInfo.getString("promoCode");
				if (summary.promoCode != null) {
					summary.promoCode = summary.promoCode.trim();
				}
			}

			if (!orderInfo.isNull("voucher"))
				summary.voucherAmount = (float) orderInfo.getDouble("voucher");
			if (!orderInfo.isNull("subtotal"))
				summary.subtotal = (float) orderInfo.getDouble("subtotal");
			if (!orderInfo.isNull("subtotal_without_code"))
				summary.subtotalWithoutCode = (float) orderInfo.getDouble("subtotal_without_code");
			if (!orderInfo.isNull("tax"))
				summary.tax = (float) orderInfo.getDouble("tax");
			if (!orderInfo.isNull("tax_without_code"))
				summary.taxWithoutCode = (float) orderInfo.getDouble("tax_without_code");
			if (!orderInfo.isNull("shipping"))
				summary.shipping = (float) orderInfo.getDouble("shipping");
			if (!orderInfo.isNull("shipping_without_code"))
				summary.shippingWithoutCode = (float) orderInfo.getDouble("shipping_without_code");
			if (!orderInfo.isNull("total"))
				summary.total = (float) orderInfo.getDouble("total");

			summary.grossTotal = summary.subtotalWithoutCode + summary.shippingWithoutCode + summary.tax;

			summary.productTypeFlags = 0;
			summary.cartItems.clear();

			if (orderInfo.has("items")) {
				try {

					JSONObject items = orderInfo.getJSONObject("items");
					if (items.length() > 0) {
						JSONArray keys = items.names();
						SizeTypeController.SizeTypeDescription descrip = SizeTypeController.sharedController().getFreeSizeTypeDescription();
						for (int i = 0, keysLen = keys.length(); i < keysLen; i++) {
							String sizeTypeResponse = keys.getString(i);
							String sizeType = SizeTypeController.convertFromResponseSizeKey(sizeTypeResponse);
							JSONObject shoppingInfo_Details = items.getJSONObject(sizeTypeResponse);
							int nFreeQty = shoppingInfo_Details.getInt("free");
							// Items are split exactly as in convertResponseToOrderInfo: free and
							// paid entries for prints, and a single qty-minus-free entry for
							// easels.
							int nPaidQty = shoppingInfo_Details.getInt("qty") - nFreeQty;

							if (!SizeTypeController.isEaselType(sizeType)) {
								summary.productTypeFlags |= 1;
								if (nFreeQty > 0) {
									CartItem newItem = new CartItem();
									newItem.quantity = nFreeQty;
									newItem.isFree = true;
									String desc = sizeType.replace("Free", "");
									newItem.sizeType = desc;
									newItem.caption = shoppingInfo_Details.optString("caption");
									newItem.price = (float) shoppingInfo_Details.getDouble("price");
									newItem.discountPrice = (float) shoppingInfo_Details.getDouble("discount_price");
									newItem.amount = (float) shoppingInfo_Details.getDouble("amount");
									newItem.discountAmount = (float) shoppingInfo_Details.getDouble("discount_amount");
									newItem.voucher = (float) shoppingInfo_Details.getDouble("voucher");
									newItem.upsold = shoppingInfo_Details.optBoolean("upsold");
									newItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index",0);
									if (!UpsellManager.getInstance().isSupportedUpsells(sizeTypeResponse))
										summary.cartItems.put(descrip.freeLabel, newItem);
									else
										summary.cartItems.put(newItem.sizeType, newItem);
								}

								if (nPaidQty > 0) {
									CartItem newItem = new CartItem();
									newItem.quantity = nPaidQty;
									newItem.price = (float) shoppingInfo_Details.getDouble("price");
									newItem.discountPrice = (float) shoppingInfo_Details.getDouble("discount_price");
									newItem.amount = (float) shoppingInfo_Details.getDouble("amount");
									newItem.discountAmount = (float) shoppingInfo_Details.getDouble("discount_amount");
									newItem.voucher = (float) shoppingInfo_Details.getDouble("voucher");
									newItem.upsold = shoppingInfo_Details.optBoolean("upsold");
									newItem.sizeType = sizeType;
									newItem.caption = shoppingInfo_Details.optString("caption");
									newItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index",0);
									summary.cartItems.put(sizeType, newItem);
								}
							} else {
								// As in the other converter, this easel entry is added even when
								// its paid quantity is zero or less.
								summary.productTypeFlags |= 2;
								CartItem newItem = new CartItem();
								newItem.quantity = nPaidQty;
								newItem.price = (float) shoppingInfo_Details.getDouble("price");
								newItem.discountPrice = (float) shoppingInfo_Details.getDouble("discount_price");
								newItem.amount = (float) shoppingInfo_Details.getDouble("amount");
								newItem.discountAmount = (float) shoppingInfo_Details.getDouble("discount_amount");
								newItem.voucher = (float) shoppingInfo_Details.getDouble("voucher");
								newItem.upsold = shoppingInfo_Details.optBoolean("upsold");
								newItem.caption = shoppingInfo_Details.optString("caption");
								newItem.sortIndex = shoppingInfo_Details.optInt("item_sort_index",0);
								newItem.sizeType = sizeType;

								summary.cartItems.put(sizeType, newItem);
							}
						}
						sortCartSummaryItem(summary.cartItems);
					}
				} catch (Exception e) {
					ErrorReporter.sendExceptionToGA(e);
				}
			}
			// Upsells are read from the resolved orderInfo, not from the outer response.
			summary.parseUpsellings(orderInfo);
			Cart.getInstance().setSubTotal(summary.subtotal);
			Cart.getInstance().setTotal(summary.total);
		} catch (Exception e) {

		}
	}

	/**
	 * Reorders the map by each item's sortIndex while keeping the same map instance, so the
	 * summary's field still points at the sorted result.
	 */
	public static void sortCartSummaryItem(LinkedHashMap<String, CartItem> cartItems) {
		//create a list of our elements we want to sort
		List<Map.Entry<String, CartItem>> sortedList = new ArrayList<Map.Entry<String, CartItem>>();

		//add our elements
		for(Map.Entry<String, CartItem> e : cartItems.entrySet())
			sortedList.add(e);

		//here is where the sorting happens.
		Collections.sort(sortedList, new Comparator<Map.Entry<String, CartItem>>() {
			// Compares sortIndex as text, not as a number, so indexes 2, 10 and 1 end up in the
			// order 1, 10, 2. The sort is stable, so equal indexes keep their insertion order.
			public int compare(Map.Entry<String, CartItem> o1, Map.Entry<String, CartItem> o2) {
				String firstName = String.valueOf(o1.getValue().sortIndex);
				String secondName = String.valueOf(o2.getValue().sortIndex);
				return firstName.compareTo(secondName);
			}
		});

		LinkedHashMap<String, CartItem> sortedMap = new LinkedHashMap<String, CartItem>();

		for(Map.Entry<String, CartItem> e : sortedList){
			sortedMap.put(e.getKey(), e.getValue());
		}
		// Clearing and refilling the original map keeps its identity. putAll from a LinkedHashMap
		// inserts the entries in sorted order.
		cartItems.clear();
		cartItems.putAll(sortedMap);
	}

	/**
	 * Returns a new list, in upsellItems order, of the items whose group equals the argument.
	 * Items without "upselling_group" hold an empty group, so passing "" selects them, while null
	 * matches none.
	 */
	public ArrayList<UpsellItem> getGroupedUpsellItems(String upsellingGroup) {
		ArrayList<UpsellItem> items = new ArrayList<>();
		if (this.upsellItems == null)
			return items;
		for(int i = 0; i < this.upsellItems.size(); ++i) {
			UpsellItem item = this.upsellItems.get(i);
			if (item.upsellingGroup != null && item.upsellingGroup.equals(upsellingGroup))
				items.add(item);
		}
		return items;
	}

	/**
	 * Linear search that returns the first item whose itemKey equals type. It returns null when
	 * none matches, when the list is null, or when type is null.
	 */
	public UpsellItem getUpsellItem(String type) {
		if (this.upsellItems == null)
			return null;
		for(int i = 0; i < this.upsellItems.size(); ++i) {
			UpsellItem item = this.upsellItems.get(i);
			if (item.itemKey.equals(type))
				return item;
		}
		return null;
	}

	/**
	 * One entry of the "upsellings" object. itemKey is that entry's JSON key, and the other fields
	 * hold the properties that parseUpsellings copies from it.
	 */
	public static class UpsellItem implements Serializable {
		public UpsellItem(String key) {
			itemKey = key;
		}
		public String itemKey;
		public String title, amountText, amountDescription, discount, link, alert, alertTitle;
		public float amount;
		public boolean selected, selectable, isNew, enabled;
		public int sortOrder;
		public String color, amountColor, upsellingGroup, upsellingGroupName;
		public boolean noRecalculate;
		public HashMap<String, Integer> meta;

		/**
		 * A null object leaves meta as it was, which is null for a fresh item. Otherwise meta is
		 * emptied and refilled with one entry per key: 1 when getBoolean reads false and 0 when it
		 * reads true. Keys that getBoolean cannot read are skipped by the inner catch.
		 */
		public void setMeta(JSONObject metaObj) {
			if (metaObj == null)
				return;
			if (meta == null)
				meta = new HashMap<>();
			else
				meta.clear();
			JSONArray array = metaObj.names();
			if (array != null) {
				try {
					for(int i = 0, len = array.length(); i < len; ++i) {
						try {
							String name = array.getString(i);
							int val = !metaObj.getBoolean(name) ? 1 : 0;
							meta.put(name, val);
						}
						catch (JSONException e) { }
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
}
