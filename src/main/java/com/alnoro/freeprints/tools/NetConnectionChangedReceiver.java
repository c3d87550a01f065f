/*
 * Passes each broadcast this receiver gets on to the Observers of a single ConnectionObservable,
 * held in a static field shared by every instance. getObservable creates that observable lazily.
 * Until it exists, onReceive does nothing, so broadcasts that arrive before the first
 * getObservable call reach no one.
 */
package com.alnoro.freeprints.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

public class NetConnectionChangedReceiver extends BroadcastReceiver {
    private static ConnectionObservable observable;

    /**
     * An inner class, so the shared instance keeps a reference to the receiver whose getObservable
     * call created it.
     */
    public class ConnectionObservable extends Observable {
        /**
         * 网络状态发生变化，对应的通知。
         */
        public void connectionChanged() {
            try {
                // setChanged must come first, or notifyObservers skips every observer.
                setChanged();
                notifyObservers();
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
            }
        }
    }

    public ConnectionObservable getObservable() {
        if (null == observable) {
            observable = new ConnectionObservable();
        }

        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (null != observable) {
                observable.connectionChanged();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }
}
