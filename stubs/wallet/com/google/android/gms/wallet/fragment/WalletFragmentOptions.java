// Stand-in for play-services-wallet (com.google.android.gms.wallet.fragment; no version served by any registry).
// The options of a wallet fragment.
package com.google.android.gms.wallet.fragment;

/**
 * Settings are stored without getters; the library's options return environment, theme, mode and
 * fragment style through getters.
 */
public final class WalletFragmentOptions {
    private int mEnvironment;
    private int mTheme;
    private int mMode;
    private WalletFragmentStyle mFragmentStyle;

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setEnvironment(int environment) {
            mEnvironment = environment;
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setMode(int mode) {
            mMode = mode;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle style) {
            mFragmentStyle = style;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
