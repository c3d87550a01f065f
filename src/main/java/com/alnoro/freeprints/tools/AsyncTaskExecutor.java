/*
 * Shared, bounded thread pool that runs Runnables off the caller's thread. Pool size follows the
 * processor count, extra threads above the core size die after one idle second, and at most 128
 * tasks wait in the queue.
 */
package com.alnoro.freeprints.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {
	private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Worked example: on 4 processors the pool keeps 5 core threads and grows toward 9 only once
	 * the 128-slot queue is full. Past that, ThreadPoolExecutor's default policy throws
	 * RejectedExecutionException.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE = 1;
	private static final ThreadFactory THREAD_FACTORY;
	private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);
	private static final Executor THREAD_POOL_EXECUTOR;

	static {
		THREAD_FACTORY = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				// The counter starts at 1, so threads are named "AsyncTask #1", "AsyncTask #2" and
				// so on.
				return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
			}
		};
		THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, POOL_WORK_QUEUE,
				THREAD_FACTORY);
	}

	public synchronized static void execute(Runnable runnable) {
		THREAD_POOL_EXECUTOR.execute(runnable);
	}
}
