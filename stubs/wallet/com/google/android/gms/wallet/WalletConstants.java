// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// Only the constant the app uses.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;

    private WalletConstants() {
    }
}
