// Stand-in for the Twitter Kit tweet composer (com.twitter.sdk.android.tweetcomposer; not served):
// the composer intent is a plain text share (ACTION_SEND) of the tweet text followed by the URL,
// which the user completes in any app that takes shared text.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;

public class TweetComposer {
    private TweetComposer() {
    }

    public static class Builder {
        private final Context mContext;
        private String mText;
        private URL mUrl;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder url(URL url) {
            mUrl = url;
            return this;
        }

        public Intent createIntent() {
            StringBuilder tweet = new StringBuilder();
            if (mText != null) {
                tweet.append(mText);
            }
            if (mUrl != null) {
                if (tweet.length() > 0) {
                    tweet.append(' ');
                }
                tweet.append(mUrl.toString());
            }
            // Twitter Kit targets the Twitter app, or a web tweet page when that app is missing;
            // this stub always returns an untargeted text share.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, tweet.toString());
            return intent;
        }
    }
}
