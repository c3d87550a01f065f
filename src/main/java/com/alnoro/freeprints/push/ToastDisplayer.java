package com.alnoro.freeprints.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alnoro.freeprints.tools.Logger2;

/**
 * Shows a push-service status message: logged, and shown as a short toast on the main thread
 * (callers run on worker threads).
 */
public final class ToastDisplayer {

    public static void displayMessage(final Context context, final String message) {
        Logger2.logDebug("Push", message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
