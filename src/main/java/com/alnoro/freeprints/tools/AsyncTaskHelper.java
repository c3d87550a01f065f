/*
 * Starts an AsyncTask so it can run in parallel with others on API 11 and above. The one-argument
 * form picks the shared thread pool; the executor form calls executeOnExecutor there and falls
 * back to plain execute on older releases.
 */
package com.alnoro.freeprints.tools;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

/**
 * Runs AsyncTasks on the given executor where the API level supports it.
 */
@SuppressLint("NewApi")
public class AsyncTaskHelper {

    public static <P> void execute(final AsyncTask<P, ?, ?> task, final P... params) {
        // Below Honeycomb the executor is null, which does no harm because the other overload then
        // ignores it.
        final Executor exec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AsyncTask.THREAD_POOL_EXECUTOR : null;

        execute(exec, task, params);
    }

    public static <P> void execute(final Executor exec, final AsyncTask<P, ?, ?> task, final P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(exec, params);
        } else {
            task.execute(params);
        }
    }

}
