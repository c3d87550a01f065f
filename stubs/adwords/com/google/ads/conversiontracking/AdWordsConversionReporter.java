// Stand-in for the AdWords conversion tracking SDK (com.google.ads.conversiontracking; not served by
// any registry): analytics only, so a report is accepted and nothing is sent.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
    private AdWordsConversionReporter() {
    }

    /**
     * Unlike the SDK, this sends nothing.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
    }
}
