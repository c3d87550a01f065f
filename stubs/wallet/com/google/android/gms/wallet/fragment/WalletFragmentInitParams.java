// Stand-in for play-services-wallet (com.google.android.gms.wallet.fragment; no version served by any registry).
// The start parameters of a wallet fragment.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;

/**
 * Values are stored without getters; the library returns masked wallet, request code and account
 * name through getters.
 */
public final class WalletFragmentInitParams {
    private MaskedWallet mMaskedWallet;
    private int mMaskedWalletRequestCode = -1;
    private String mAccountName;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setMaskedWallet(MaskedWallet maskedWallet) {
            mMaskedWallet = maskedWallet;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            mMaskedWalletRequestCode = requestCode;
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
