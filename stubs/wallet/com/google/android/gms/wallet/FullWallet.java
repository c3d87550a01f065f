// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// A full wallet (the paid-for result). The stand-in wallet has no accounts, so none is ever made;
// the class is Parcelable because the app passes it in Intent extras.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {
    private String mEmail;
    private String mToken;

    private FullWallet() {
    }

    public String getEmail() {
        return mEmail;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return new PaymentMethodToken(mToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mToken);
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel in) {
            FullWallet wallet = new FullWallet();
            wallet.mEmail = in.readString();
            wallet.mToken = in.readString();
            return wallet;
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}
