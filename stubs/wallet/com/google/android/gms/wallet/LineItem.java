// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// One line of a wallet cart.
package com.google.android.gms.wallet;

/**
 * Only quantity, unit price and total price can be read back here; the library's LineItem also has
 * getters for description, currency code and role.
 */
public final class LineItem {
    public interface Role {
        int REGULAR = 0;
        int TAX = 1;
        int SHIPPING = 2;
    }

    private String mDescription;
    private String mQuantity;
    private String mUnitPrice;
    private String mTotalPrice;
    private String mCurrencyCode;
    private int mRole = Role.REGULAR;

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    public String getQuantity() {
        return mQuantity;
    }

    public String getUnitPrice() {
        return mUnitPrice;
    }

    public String getTotalPrice() {
        return mTotalPrice;
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setQuantity(String quantity) {
            mQuantity = quantity;
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            mUnitPrice = unitPrice;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            mTotalPrice = totalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setRole(int role) {
            mRole = role;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
