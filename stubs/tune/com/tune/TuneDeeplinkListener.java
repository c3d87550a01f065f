// Stand-in for the Tune SDK's deferred deep-link listener (com.tune; not served). The app names the
// type only; the stand-in never delivers a deep link.
package com.tune;

/**
 * This declares no callbacks, unlike the Tune SDK's listener, which is told when a deferred deep
 * link arrives or fails.
 */
public interface TuneDeeplinkListener {
}
