// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// TransactionInfo keeps its exact name: the served google-payment 1.0.0 takes it in
// GooglePaymentRequest.transactionInfo(TransactionInfo) and parcels it.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class TransactionInfo implements Parcelable {
    private int mTotalPriceStatus;
    private String mTotalPrice;
    private String mCurrencyCode;

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            mTotalPriceStatus = totalPriceStatus;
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

        /**
         * Builds without any checks, while play-services-wallet throws unless a currency code and
         * a total price status are set, and a total price for a final or estimated status.
         */
        public TransactionInfo build() {
            return TransactionInfo.this;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTotalPriceStatus);
        dest.writeString(mTotalPrice);
        dest.writeString(mCurrencyCode);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            TransactionInfo info = new TransactionInfo();
            info.mTotalPriceStatus = in.readInt();
            info.mTotalPrice = in.readString();
            info.mCurrencyCode = in.readString();
            return info;
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
