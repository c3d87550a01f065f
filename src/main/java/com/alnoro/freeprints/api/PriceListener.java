package com.alnoro.freeprints.api;

/**
 * The callback carries no data, so implementers read the prices themselves.
 */
public interface PriceListener {
	
	/**
	 * Called when the price information is ready.
	 */
	public void priceReadyNow();

}
