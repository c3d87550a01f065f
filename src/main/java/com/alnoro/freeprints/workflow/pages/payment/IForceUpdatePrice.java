/*
 * Callback used after a promo code change; PromoCodeDialog always passes false.
 */
package com.alnoro.freeprints.workflow.pages.payment;

public interface IForceUpdatePrice {

	public void forceUpdatePrice(boolean isFreeShipping);
}
