// Stand-in for the Twitter Kit core SDK's TwitterConfig and its Builder (not served).
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    private final Context mContext;
    private final TwitterAuthConfig mAuthConfig;

    private TwitterConfig(Context context, TwitterAuthConfig authConfig) {
        mContext = context;
        mAuthConfig = authConfig;
    }

    public static class Builder {
        private final Context mContext;
        private TwitterAuthConfig mAuthConfig;

        public Builder(Context context) {
            // A null context throws NullPointerException here; the Twitter Kit builder throws
            // IllegalArgumentException first.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            mAuthConfig = authConfig;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(mContext, mAuthConfig);
        }
    }
}
