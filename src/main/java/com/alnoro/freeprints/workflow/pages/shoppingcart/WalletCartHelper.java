/*
 * Builds the Google Wallet full-wallet request for checkout from a CartOrderSummary.
 * buildLineItems turns the summary into three line items (the whole subtotal as one item, then
 * shipping and tax), with every price written by formatUSPrice. totalOf adds those items up, and
 * createFullWalletRequest puts items, total, region currency and the Google transaction id into
 * one Cart. Because the cart total is computed from the line items, it always matches their sum.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.Logger2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WalletCartHelper {

    public static class WalletException extends Exception {
        private static final long serialVersionUID = 2691284336623299243L;
    }

    /**
     * Each item adds its total price when one is set, or else unit price times quantity. The sum
     * is then rounded half-even to two decimals, so "12.50" + "3.99" + "1.03" gives "17.52".
     * Prices must be plain decimal strings that BigDecimal can parse, which formatUSPrice ensures.
     */
    private static String totalOf(List<LineItem> lineItems) {
        BigDecimal total = BigDecimal.ZERO;
        for (LineItem lineItem : lineItems) {
            total = total.add(lineItem.getTotalPrice() == null ? new BigDecimal(
                    lineItem.getUnitPrice()).multiply(new BigDecimal(lineItem
                    .getQuantity())) : new BigDecimal(lineItem.getTotalPrice()));
        }
        return total.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
    }

    private static List<LineItem> buildLineItems(CartOrderSummary totals, boolean includeShippingPrice) {
        String desc = "";
        Map<String, CartItem> cartItems = totals.cartItems;
        if (cartItems != null) {
            for (Map.Entry<String, CartItem> cartEntry : cartItems.entrySet()) {
                CartItem entryValue = cartEntry.getValue();
                // Joins the cart entries as "(KEY) x qty" with ";" between them, following the
                // map's iteration order. %S upper-cases the key, so keys "4x6" (2) and "5x7" (1)
                // give "(4X6) x 2;(5X7) x 1". An empty or null map leaves the description empty.
                desc = (desc.length() == 0) ? String.format(Locale.US, "(%S) x %d", cartEntry.getKey(), entryValue.quantity) : desc + ";" + String.format(Locale.US, "(%S) x %d", cartEntry.getKey(), entryValue.quantity);
            }
        }
        List<LineItem> lineItems = new ArrayList<LineItem>();

        // The whole subtotal is sent as a single item of quantity 1. Unit and total price are
        // equal, and totalOf takes the total.
        lineItems.add(LineItem.newBuilder()
                .setCurrencyCode(RegionConfig.getCurrencyCode())
                .setDescription(desc)
                .setQuantity("1")
                .setUnitPrice(formatUSPrice(totals.subtotal))
                .setTotalPrice(formatUSPrice(totals.subtotal))
                .build());

        // Shipping and tax set only a total price and no quantity, so totalOf must take their
        // total branch. Without a total price it would try to build a BigDecimal from a missing
        // unit price and quantity.
        lineItems.add(LineItem.newBuilder()
                .setCurrencyCode(RegionConfig.getCurrencyCode())
                .setDescription("Shipping")
                .setRole(LineItem.Role.SHIPPING)
                .setTotalPrice(formatUSPrice(totals.shipping))
                .build());
        lineItems.add(LineItem.newBuilder()
                .setCurrencyCode(RegionConfig.getCurrencyCode())
                .setDescription("Tax")
                .setRole(LineItem.Role.TAX)
                .setTotalPrice(formatUSPrice(totals.tax))
                .build());
        return lineItems;
    }


    public static FullWalletRequest createFullWalletRequest(CartOrderSummary totals,
                                                            String googleTransactionId) throws WalletException {
        Logger2.logDebug("AndroidPay", "FullWallet - subtotal: " + totals.subtotal + "shipping: " + totals.shipping + "tax: " + totals.tax);
        FullWalletRequest request;
        List<LineItem> lineItems = buildLineItems(totals, false);
        String total = totalOf(lineItems);
        request = FullWalletRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setCart(Cart.newBuilder()
                        .setCurrencyCode(RegionConfig.getCurrencyCode())
                        .setTotalPrice(total)
                        .setLineItems(lineItems)
                        .build())
                .build();
        return request;
    }

    /**
     * DecimalFormatSymbols for Locale.US force "." as the decimal separator on every device
     * locale, so Wallet and BigDecimal can parse the result. For example, 3.5f becomes "3.50".
     */
    public static String formatUSPrice(float price) {
        DecimalFormat usFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(
                Locale.US));
        return usFormat.format(price);
    }
}
