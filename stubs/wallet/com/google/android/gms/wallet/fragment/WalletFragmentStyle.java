// Stand-in for play-services-wallet (com.google.android.gms.wallet.fragment; no version served by any registry).
// The look of the masked-wallet details in a wallet fragment.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    private int mDetailsTextAppearance;
    private int mDetailsHeaderTextAppearance;
    private int mDetailsBackgroundColor;
    private int mDetailsButtonTextAppearance;
    private int mDetailsButtonBackgroundResource;

    public WalletFragmentStyle setMaskedWalletDetailsTextAppearance(int resId) {
        mDetailsTextAppearance = resId;
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsHeaderTextAppearance(int resId) {
        mDetailsHeaderTextAppearance = resId;
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) {
        mDetailsBackgroundColor = color;
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsButtonTextAppearance(int resId) {
        mDetailsButtonTextAppearance = resId;
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsButtonBackgroundResource(int resId) {
        mDetailsButtonBackgroundResource = resId;
        return this;
    }
}
