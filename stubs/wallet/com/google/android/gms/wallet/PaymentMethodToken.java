// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// The payment token of a full wallet.
package com.google.android.gms.wallet;

public final class PaymentMethodToken {
    private final String mToken;

    PaymentMethodToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
