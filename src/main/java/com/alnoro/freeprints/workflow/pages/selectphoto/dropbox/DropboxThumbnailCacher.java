/*
 * Prefetches image URLs into Universal Image Loader's memory and disk caches in the background
 * through one shared instance. Callers queue URLs with AddTask, and StartCache submits two workers
 * to a thread pool. Each worker repeatedly takes the newest URL via popupTask, skips URLs already
 * in the memory cache, starts a load, then blocks on the shared signal object until a listener
 * callback clears its pending flag. Workers stop when the deque empties, when memory is low, or
 * when ShutDown sets the stop flag, clears the deque and wakes every waiter; StartCache later
 * builds a fresh pool if the old one was shut down.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.dropbox;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DropboxThumbnailCacher {
	private static String TAG = "DropboxThumbnailCacher";

	/**
	 * Only logs the rejected runnable, so the task is dropped and not retried.
	 */
	public class RejectedExecutionHandlerImplementation implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			ErrorReporter.log(TAG, r.toString() + "is rejected.");
		}
	}

	/**
	 * Each worker drains the shared deque through download_thumbnail and logs once that returns.
	 */
	public class DropboxThumbnailWorker implements Runnable {
		@Override
		public void run() {
			download_thumbnail();
			ErrorReporter.log(TAG, " finish!");
		}
	}

	/**
	 * Every prefetch caches results both in memory and on disk, decodes as RGB_565, scales exactly
	 * and applies EXIF orientation.
	 */
	private DisplayImageOptions display_options = new DisplayImageOptions.Builder()//
			.resetViewBeforeLoading(true)//
			.showImageForEmptyUri(null)//
			.showImageOnFail(null)//
			.cacheInMemory(true)//
			.cacheOnDisk(true)//
			.postProcessor(null)//
			.considerExifParams(true)//
			.imageScaleType(ImageScaleType.EXACTLY)//
			.bitmapConfig(Bitmap.Config.RGB_565)//
			.build();
	/**
	 * Set by ShutDown and cleared by StartCache; it is checked in the wait loop as well, so
	 * blocked workers exit after ShutDown's notifyAll.
	 */
	private boolean bForceStop = false;
	static int CORE_POOL_SIZE = 2;
	private static final DropboxThumbnailCacher singleController = new DropboxThumbnailCacher();

	ThreadPoolExecutor executorPool;
	/**
	 * AddTask appends at the tail and popupTask takes from the tail, so the most recent request is
	 * fetched first.
	 */
	ArrayDeque<String> stack = new ArrayDeque<String>();

	public final Object signal = new Object();

	private DropboxThumbnailCacher() {
		RejectedExecutionHandlerImplementation r = new RejectedExecutionHandlerImplementation();
		ThreadFactory threadFactory = Executors.defaultThreadFactory();
		// Two core threads, at most four, with extra threads ending after 10 idle seconds; the
		// queue holds two runnables.
		executorPool = new ThreadPoolExecutor(CORE_POOL_SIZE, 4, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2),
				threadFactory, r);
	}

	private void download_thumbnail() {
		try {
			if (stack.size() <= 0 || bForceStop == true)
				return;

			// Under low memory the worker returns without prefetching anything.
			if(AndroidUtils.isLowMemory(PurpleRainApp.getLastInstance().getApplicationContext())){
				return;
			}


			String url = null;
			while (stack.size() > 0 && bForceStop == false) {
				
				if(AndroidUtils.isLowMemory(PurpleRainApp.getLastInstance().getApplicationContext())){
					return;
				}
				
				url = popupTask();
				// A one-element array lets the anonymous listener clear the flag this worker waits
				// on; each iteration gets its own array.
				final boolean[] pending = new boolean[] { false };
				if (TextUtils.isEmpty(url) == false) {
					// check if it's in memory cache, skip if yes
					MemoryCache m = ImageLoader.getInstance().getMemoryCache();
					List<Bitmap> bmps = MemoryCacheUtils.findCachedBitmapsForImageUri(url, m);
					while (bmps.size() > 0) {
						url = popupTask();
						bmps = MemoryCacheUtils.findCachedBitmapsForImageUri(url, m);
					}
	
					// Set before loadImage, so a callback that fires before the wait below leaves
					// the flag false and the worker does not block.
					pending[0] = true;
					ImageLoader.getInstance().loadImage(url, display_options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
	
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							ErrorReporter.log(TAG, imageUri + " failed:" + failReason.toString());
							// Removes any memory-cache entry for the failed URI.
							MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
							synchronized (signal) {
								// notifyAll wakes every waiting worker; each one checks whether
								// its own load has finished.
								pending[0] = false;
								signal.notifyAll();
							}
						}
	
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							ErrorReporter.log(TAG, imageUri + " complete.");
							synchronized (signal) {
								pending[0] = false;
								signal.notifyAll();
							}
						}
	
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							ErrorReporter.log(TAG, imageUri + " calcelled.");
							MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
	
							synchronized (signal) {
								pending[0] = false;
								signal.notifyAll();
							}
						}
					});
				}
	
				// Then wait.
				synchronized (signal) {
					// The loop re-checks after each wakeup, because notifyAll also wakes workers
					// whose own load is still running. An empty URL leaves pending false, so the
					// worker skips waiting.
					while (pending[0] && bForceStop == false) {
						signal.wait();
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.log(TAG, e.toString());
		}
	}

	public static DropboxThumbnailCacher sharedController() {
		return singleController;
	}

	/**
	 * Returns false for a null or empty URL. A duplicate moves to the tail: deque [a, b] plus
	 * AddTask(a) gives [b, a], so a is popped next.
	 */
	public boolean AddTask(String url) {
		synchronized (stack) {
			if (TextUtils.isEmpty(url)) {
				return false;
			}

			if (stack.contains(url)) {
				stack.remove(url);
			}
			stack.addLast(url);

			return true;
		}
	}

	/**
	 * Only drops a still-queued URL; a load that has already started continues.
	 */
	public void RemoveTask(String url) {
		synchronized (stack) {
			if (stack.contains(url)) {
				stack.remove(url);
			}
		}
	}

	public void ShutDown() {
		try {
			ErrorReporter.log(TAG, "ShutDown");

			// Set before the notifyAll below, so woken workers see it and leave their wait loops.
			this.bForceStop = true;
			
			// Remove all tasks
			synchronized (stack) {
				stack.clear();
			}
			
			// Kick them all
			synchronized(signal){
				signal.notifyAll();
			}
			
			// Running workers are allowed to finish; with the deque cleared they return quickly.
			executorPool.shutdown();
		} catch (Exception e) {
			ErrorReporter.log(TAG, e.toString());
		}
	}

	public boolean StartCache() {
		try {
			
			// A pool is replaced once it has been shut down.
			if(executorPool.isShutdown()){
				RejectedExecutionHandlerImplementation r = new RejectedExecutionHandlerImplementation();
				ThreadFactory threadFactory = Executors.defaultThreadFactory();
				executorPool = new ThreadPoolExecutor(CORE_POOL_SIZE, 4, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2),
						threadFactory, r);
			}

			bForceStop = false;
			// Submits CORE_POOL_SIZE workers; returns false if execute throws.
			for (int i = 0; i < CORE_POOL_SIZE; i++) {
				Runnable worker = new DropboxThumbnailWorker();
				executorPool.execute(worker);
			}
			return true;
		} catch (Exception e) {
			ErrorReporter.log(TAG, e.toString());
			return false;
		}
	}

	/**
	 * Removes and returns the newest URL, or an empty string when the deque is empty; it locks on
	 * stack, as AddTask and RemoveTask do.
	 */
	public String popupTask() {
		String str = "";
		synchronized (stack) {
			if (stack.size() > 0) {
				str = stack.getLast();
				stack.remove(str);
			}
		}

		return str;
	}
}
