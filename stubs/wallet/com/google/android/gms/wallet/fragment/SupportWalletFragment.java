// Stand-in for play-services-wallet (com.google.android.gms.wallet.fragment; no version served by any registry).
// The wallet fragment (support library) that shows a masked wallet's details. The stand-in wallet
// has no accounts, so the fragment has no content.
package com.google.android.gms.wallet.fragment;

import android.support.v4.app.Fragment;

public class SupportWalletFragment extends Fragment {
    private WalletFragmentOptions mOptions;
    private WalletFragmentInitParams mInitParams;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        SupportWalletFragment fragment = new SupportWalletFragment();
        fragment.mOptions = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        mInitParams = initParams;
    }
}
