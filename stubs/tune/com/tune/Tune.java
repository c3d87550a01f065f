// Stand-in for the Tune attribution SDK (com.tune; not served by any registry): analytics only, so
// init keeps an instance and every measuring call does nothing.
package com.tune;

import android.content.Context;

public class Tune {
    private static Tune sInstance;

    private Tune() {
    }

    /**
     * The context and both keys are ignored here, whereas the Tune SDK uses them to set up
     * measurement.
     */
    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null) {
            sInstance = new Tune();
        }
        return sInstance;
    }

    /** The instance made by init, or null before init. */
    public static synchronized Tune getInstance() {
        return sInstance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setAndroidId(String androidId) {
    }

    public void measureEvent(String eventName) {
    }

    public void measureEvent(TuneEvent event) {
    }

    public void registerDeeplinkListener(TuneDeeplinkListener listener) {
    }
}
