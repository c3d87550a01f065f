// Stand-in for the Tune SDK's TuneEvent (com.tune; not served): an event name with revenue and currency.
package com.tune;

public class TuneEvent {
    private final String mEventName;
    private double mRevenue;
    private String mCurrencyCode;

    public TuneEvent(String eventName) {
        mEventName = eventName;
    }

    public TuneEvent withRevenue(double revenue) {
        mRevenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
        return this;
    }
}
