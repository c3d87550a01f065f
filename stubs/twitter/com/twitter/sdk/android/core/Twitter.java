// Stand-in for the Twitter Kit core SDK (com.twitter.sdk.android.core; not served by any registry):
// initialization only keeps the configuration; nothing is contacted.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static TwitterConfig sConfig;

    private Twitter() {
    }

    public static void initialize(Context context) {
        initialize(new TwitterConfig.Builder(context).build());
    }

    public static void initialize(TwitterConfig config) {
        sConfig = config;
    }
}
