/*
 * Reacts to the Twitter tweet-composer result broadcast: a successful upload reports an
 * invite-and-earn for the account's email with the channel TWITTER, a failed upload shows a short
 * toast with the region's failure text, and any other action is ignored.
 */
package com.alnoro.freeprints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alnoro.freeprints.api.Account;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

public class TwitterResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
            Account.inviteAndEarnWithEmailSync(Account.getEmail(), "TWITTER");
        } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
            CustomToast.makeText(PurpleRainApp.getLastInstance(),  RegionConfig.getString(R.string.TXT_TWITTER_POST_FAILED), Toast.LENGTH_SHORT).show();
        }
    }
}
