package com.alnoro.freeprints.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alnoro.freeprints.tools.Logger2;

/**
 * Shows a push-service status message: logged, and shown as a short toast on the main thread
 * (callers run on worker threads).
 */
public final class ToastDisplayer {

    public static void displayMessage(final Context context, final String message) {
        Logger2.logDebug("Push", message);
        // A push without a message (e.g. only a campaign type) has nothing to show.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
