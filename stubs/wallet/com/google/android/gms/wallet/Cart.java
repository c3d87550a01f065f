// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// The wallet cart: total, currency and line items.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters store total, currency and items where nothing reads them; the library's Cart offers
 * getters for them.
 */
public final class Cart {
    private String mTotalPrice;
    private String mCurrencyCode;
    private final List<LineItem> mLineItems = new ArrayList<LineItem>();

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setTotalPrice(String totalPrice) {
            mTotalPrice = totalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setLineItems(List<LineItem> lineItems) {
            mLineItems.clear();
            mLineItems.addAll(lineItems);
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
