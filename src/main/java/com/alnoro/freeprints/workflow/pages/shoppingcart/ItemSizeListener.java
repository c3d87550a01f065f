/*
 * Callback that receives a quantity for a cart item in a new size.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

public interface ItemSizeListener {
	public void addItemNewSize(String string, int input, String finishName,int useIndex,int addIfFreePriceItemCount);


}
