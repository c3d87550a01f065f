/*
 * Plain serializable record for one order-summary line, holding its count, free flag, size key,
 * unit and discounted prices, line totals, voucher, tax, caption, sort position and cancelled and
 * visible flags. All fields are public and mutable and the class has no logic, so callers fill and
 * read them directly.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import java.io.Serializable;

/**
 * One line of an order summary: a size (or product) with its count and prices, as the server
 * priced it (CartOrderSummary) or as the app estimated it before the server answered.
 * Also known as OrderItem / CartSummaryItem. Field names for the other names callers use:
 * count = quantity; free = isFree; sku, productCode = sizeType; unitPrice = price;
 * finalUnitPrice = discountPrice; subtotal, totalPrice = amount; finalTotalPrice,
 * originalSubtotal, discount = discountAmount; upsellItem, upsellOnly, isPcu = upsold;
 * title, displayName, description, details = caption; itemSortIndex, sortOrder = sortIndex.
 */
public class CartItem implements Serializable {
    /**
     * Fixed at 1, so serialized instances read back only while the field layout stays compatible
     * with it.
     */
    private static final long serialVersionUID = 1L;

    public int quantity;
    public boolean isFree;
    public String sizeType;
    public float price;
    public float discountPrice;
    public float amount;
    public float discountAmount;
    public float voucher;
    public boolean upsold;
    public String caption;
    public int sortIndex;
    public boolean cancelled;
    public boolean visible;
    public float taxAmount;
    public float unitTax;
}
