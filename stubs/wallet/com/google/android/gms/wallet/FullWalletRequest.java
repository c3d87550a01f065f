// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// The request for a full wallet: the transaction id of a masked wallet and the final cart.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private String mGoogleTransactionId;
    private Cart mCart;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            mGoogleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setCart(Cart cart) {
            mCart = cart;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
