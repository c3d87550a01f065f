// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The SDK's executors: work runs on a background thread, callbacks on the main thread.
package com.g.a.b;

import android.os.Handler;
import android.os.Looper;

import com.g.a.c.b_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientExecutors {
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void performOnBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public <T> void performOnForeground(final T result, final c_2<T> callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.success(result);
            }
        });
    }

    public <T> void performOnForeground(final b_2 ex, final c_2<T> callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.failure(ex);
            }
        });
    }
}
