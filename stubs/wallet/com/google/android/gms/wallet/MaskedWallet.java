// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// A masked wallet (the chosen payment card, before payment). The stand-in wallet has no accounts, so
// none is ever made; the class is Parcelable because the app passes it in Intent extras.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {
    private String mGoogleTransactionId;

    private MaskedWallet() {
    }

    public String getGoogleTransactionId() {
        return mGoogleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGoogleTransactionId);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel in) {
            MaskedWallet wallet = new MaskedWallet();
            wallet.mGoogleTransactionId = in.readString();
            return wallet;
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
