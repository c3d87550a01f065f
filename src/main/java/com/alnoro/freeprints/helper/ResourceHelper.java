/*
 * Loads, caches and displays remote images through Universal Image Loader (UIL), with a map of
 * soft bitmap references keyed by a hash of the URL and a disk folder named upsell_resource under
 * the app's item cache path. initPicMap preloads URLs: each new URL goes into downloadingUrls,
 * then DownloadImageRunnable fetches it on AsyncTaskExecutor into a hash-named .png file and,
 * through postInMainQuery, decodes it into the map. displayImage and the loadImage family check
 * the map first, then the preloaded file if it exists, otherwise the network URL, and store what
 * they load back in the map. loadImageEnsureComplete instead checks UIL's own memory cache.
 */
package com.alnoro.freeprints.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AsyncTaskExecutor;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ResourceHelper {
	private static String TAG = ResourceHelper.class.getSimpleName();
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ResourceHelper mInstance = null;
	
	/**
	 * Save the bitmap objects to the cache.
	 * when exceed the memory,those are easily cleaned up by the JVM's.
	 */
	private HashMap<String, SoftReference<Bitmap>> m_map_imageBitmaps =  new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * URLs already queued by downloadAndCacheImage. Entries are removed only when the download or
	 * the decode fails, so a URL that succeeded is not queued again while this instance lives.
	 */
	private ArrayList<String> downloadingUrls = new ArrayList<String>();
	/**
	 * The loadImage failure path calls this with a null bitmap, so implementations must handle
	 * that.
	 */
	public static interface OnImageLoadedListener {
		public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage);
	}
	
	//ImageLoader options to display images
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true).cacheOnDisk(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .considerExifParams(true)
        .displayer(new SimpleBitmapDisplayer())
        .build();
	
	//ImageLoader options to display reward images
	private final DisplayImageOptions rewardOptions = new DisplayImageOptions.Builder()
    .resetViewBeforeLoading(false).cacheOnDisk(true)
    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
    .bitmapConfig(Bitmap.Config.ARGB_8888)
    .considerExifParams(true)
    .displayer(new SimpleBitmapDisplayer())
    .build();

	private ResourceHelper() {
	}
	
	/**
	 * Downloads one URL into the hash-named cache file and, when it has a file, decodes it into
	 * m_map_imageBitmaps under the given key.
	 */
	private class DownloadImageRunnable implements Runnable {
		private String url = null;
		private String key = null;
		
		DownloadImageRunnable(String key, String url) {
			this.key = key;
			this.url = url;
		}
		
		@Override
		public void run() {
			if (url == null) {
				return;
			}
			
			boolean success = false;
			// Three attempts in all: after failures the condition decrements 3 to 2, then 2 to 1,
			// both still above zero, and after the third failure 1 to 0 ends the loop.
			int retryCount = 3;
			String saveTarget = null;
			
			String cacheDir = getCacheDir();
			
			String destFilename = generateCachePath(url);
			// An existing cache file counts as success and skips the download.
			if (!new File(destFilename).exists()) {
				File file = new File(cacheDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				
				do {
					try {
						// The temp file is created in the same cache folder so the later rename
						// stays within one directory. An IOException here or in the pull counts as
						// one failed attempt.
						File f = File.createTempFile("source", ".png", new File(cacheDir));
						success = HttpHelper.pull(url, f.getAbsolutePath());
						if (success) {
							// If the rename fails, the temp path is decoded instead. The
							// hash-named file then does not exist, so later display calls go back
							// to the network URL.
							if (!f.renameTo(new File(destFilename))) {
								saveTarget = f.getAbsolutePath();
							}
							
							break;
						}
					} catch (IOException e) {
						success = false;
						e.printStackTrace();
					}
				} while (!success && --retryCount > 0);
			} else {
				success = true;
			}
			
			// use the temp file when it could not be renamed, nothing when the download failed
			final String path = success ? (saveTarget != null ? saveTarget : destFilename) : null;
			if (path != null) {

				final String key = this.key;
				// success
				PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
					public void run() {
						if (path != null) {
							// Decoded for a 1500x500 target. Only a successful decode puts a
							// bitmap in the map. A failed one frees the URL in downloadingUrls so
							// a later initPicMap call can queue it again.
							ImageLoader.getInstance().loadImage(
									ImageDownloader.Scheme.FILE.wrap(path),
									new ImageSize(1500, 500),
									new SimpleImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri,
												View view) {
										}

										@Override
										public void onLoadingFailed(String imageUri,
												View view, FailReason failReason) {
											downloadingUrls.remove(url);
										}

										@Override
										public void onLoadingComplete(String imageUri,
												View view, Bitmap loadedImage) {
											m_map_imageBitmaps.put(key, new SoftReference<Bitmap>(loadedImage));
										}
									});
						}
					}
				});
			} else {
				// error
				PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
					public void run() {
						// The download failed every attempt, so the URL is released for a later
						// retry.
						downloadingUrls.remove(url);
					}
				});
			}
		}
	}

	/**
	 * Starts the background download only when the cache file is missing. If the file is already
	 * there, nothing is loaded into memory here, and the display methods read the file on demand.
	 */
	private void doLoadImage(String imageUrl, String key) {
		if (imageUrl == null || imageUrl.length() <= 0) {
			Logger2.e(TAG, "doLoadImage--->imageurl==null!");
			return;
		}

		if (key == null || key.length() <= 0) {
			Logger2.e(TAG, "doLoadImage--->key==null!");
			return;
		}

		String destFilename = generateCachePath(imageUrl);
		
		if (!new File(destFilename).exists()) {
			AsyncTaskExecutor.execute(new DownloadImageRunnable(key, imageUrl));
		} // Img exists..
	}

	private void downloadAndCacheImage(String imageUrl) {
		if (downloadingUrls.contains(imageUrl) == false) {
			downloadingUrls.add(imageUrl);
			// The same hash is used by generateCachePath and the display methods, so the bitmap
			// stored after a preload is found again by displayImage for the same URL.
			String key = HashUtils.getStringHash(imageUrl);
			this.doLoadImage(imageUrl, key);
		}
	}

	/**
	 * Gives <itemCachePath>/upsell_resource/<hash of URL>.png, so each URL maps to one fixed file.
	 */
	private String generateCachePath(String imageUrl) {
		return getCacheDir() + File.separator + HashUtils.getStringHash(imageUrl) + ".png";
	}
	
	private String getCacheDir() {
		return String.format("%s/%s", PurpleRainApp.getLastInstance().getItemCachePath(), "upsell_resource");
	}

	public static ResourceHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ResourceHelper();
		}

		return mInstance;
	}

	/**
	 * Returns early on a null view or an empty URL without calling the listener. The default image
	 * is set only when defaultImgID is not -1.
	 */
	public void displayImage(String imageUrl, ImageSize imageSize, ImageView imageview, int defaultImgID, OnImageLoadedListener listener) {
		if (imageview == null) {
			Logger2.e(TAG, "loadBanner--->imageview==null!");
			return;
		}

		if (imageUrl == null || imageUrl.length() <= 0) {
			if (defaultImgID != -1) {
				imageview.setImageResource(defaultImgID);
			}
			Logger2.e(TAG, "loadBanner--->m_cur_banner_url==null!");
			return;
		}

		final OnImageLoadedListener onImageLoadedListener = listener;
		final ImageView imageView = imageview;
		final String url = imageUrl;
		
		// if cache there, then display it from cache
		final String key = HashUtils.getStringHash(url);
		Bitmap bmp = null;
		try {
			SoftReference<Bitmap> soft = m_map_imageBitmaps.get(key);
			if (soft != null) {
				bmp = soft.get();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// On a hit the view is set and the listener is called at once, with the caller's original
		// URL.
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			if (onImageLoadedListener != null) {
				onImageLoadedListener.onLoadingCompleted(imageUrl, imageView, bmp);
			}
		} else {
			// not in the cache, try read from file first, it could be there when a preload and get incompleted
			String imgUrl = url;
			String filename = generateCachePath(url);
			if (new File(filename).exists()) {
				// read from file
				imgUrl = ImageDownloader.Scheme.FILE.wrap(filename);
			}

			ImageViewAware aware = new ImageViewAware(imageView);
			// rewardOptions do not reset the view before loading, so the previous image stays
			// visible until the new one arrives. Failure and cancel do nothing here, so the
			// listener only hears about success.
			ImageLoader.getInstance().displayImage(imgUrl, aware, rewardOptions, imageSize, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					m_map_imageBitmaps.put(key, new SoftReference<Bitmap>(loadedImage));
					imageView.setImageBitmap(loadedImage);
					if (onImageLoadedListener != null) {
						onImageLoadedListener.onLoadingCompleted(imageUri, imageView, loadedImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			}, null);
		}
	}

	/**
	 * Goes straight to UIL with options that cache on disk. It neither uses the upsell_resource
	 * folder nor touches m_map_imageBitmaps, and it only logs success.
	 */
	public void downloadAndCacheImageWithUIL(String imageUrl) {
		ImageLoader.getInstance().loadImage(imageUrl, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Logger2.d(TAG, "downloadAndCacheImageWithUIL--->Success, url = " + imageUri);
			}
		});
	}
	
	/**
	 * A null or empty array is logged and ignored. An element that throws JSONException is skipped
	 * and the loop continues.
	 */
	public void initPicMap(JSONArray bannerUrls) {
		if (bannerUrls == null || bannerUrls.length() <= 0) {
			Logger2.e(TAG, "initPicMap--->bannerUrls == null!");
			return;
		}

		for (int i = 0; i < bannerUrls.length(); i++) {
			try {
				this.downloadAndCacheImage(bannerUrls.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void loadImage(String url, ImageView imageview, OnImageLoadedListener listener) {
		// Square target of 1500, or 750 when PurpleRainApp.isResumed is true. -1 means no default
		// image.
		int size = 1500;
		if (PurpleRainApp.isResumed) {
			size = 750;
		}

		loadImage(url, new ImageSize(size, size), imageview, -1, listener);
	}
	
	/**
	 * The view may be null: every use is null-checked, and the listener still receives the result.
	 * The options are passed to UIL unchanged.
	 */
	public void loadImage(String imageUrl, ImageSize imageSize, ImageView imageview, int defaultImgID, 
			DisplayImageOptions options, OnImageLoadedListener listener) {
		if (imageUrl == null || imageUrl.length() <= 0) {
			if (defaultImgID != -1 && imageview != null) {
				imageview.setImageResource(defaultImgID);
			}

			Logger2.e(TAG, "loadBanner--->m_cur_banner_url==null!");

			return;
		}

		final OnImageLoadedListener onImageLoadedListener = listener;
		final ImageView imageView = imageview;
		final String url = imageUrl;

		// if cache there, then display it from cache
		final String key = HashUtils.getStringHash(url);
		Bitmap bmp = null;
		try {
			SoftReference<Bitmap> soft = m_map_imageBitmaps.get(key);
			if (soft != null) {
				bmp = soft.get();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bmp != null) {
			if (imageView != null) {
				imageView.setImageBitmap(bmp);
			}

			if (onImageLoadedListener != null) {
				onImageLoadedListener.onLoadingCompleted(imageUrl, imageView, bmp);
			}
		} else {
			// not in the cache, try read from file first, it could be there
			// when a preload and get incompleted
			final int defaultImgIdNote = defaultImgID;
			String imgUrl = url;
			String filename = generateCachePath(url);
			if (new File(filename).exists()) {
				// read from file
				imgUrl = ImageDownloader.Scheme.FILE.wrap(filename);
			}

			// NonViewAware keeps UIL from setting any view itself. The view is set only in
			// onLoadingComplete below, with a CROP scale for the requested size.
			NonViewAware aware = new NonViewAware(imageSize, ViewScaleType.CROP);
			ImageLoader.getInstance().displayImage(imgUrl, aware, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							ErrorReporter.log(TAG, "image load start: " + imageUri);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// On failure the default image is shown and the listener is called
							// with a null bitmap, but only when a default image was given. With -1
							// the listener is not told about the failure.
							if (defaultImgIdNote != -1) {
								if (imageView != null) {
									imageView.setImageResource(defaultImgIdNote);
								}

								if (onImageLoadedListener != null) {
									onImageLoadedListener.onLoadingCompleted(imageUri, imageView, null);
								}
							}

							ErrorReporter.log(TAG, "image load failed: " + imageUri);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							m_map_imageBitmaps.put(key, new SoftReference<Bitmap>(loadedImage));

							if (imageView != null) {
								imageView.setImageBitmap(loadedImage);
							}

							if (onImageLoadedListener != null) {
								onImageLoadedListener.onLoadingCompleted(imageUri, imageView, loadedImage);
							}

							ErrorReporter.log(TAG, "image load complete: " + imageUri);
						}
					});
		}
	}
	
	public void loadImage(String imageUrl, ImageSize imageSize, ImageView imageview, int defaultImgID, OnImageLoadedListener listener) {
		// Picks optionsNoneScale on screens with a DPI factor of 3.0 or more, or on PAD_3x4
		// devices. Otherwise the options are null.
		loadImage(imageUrl, imageSize, imageview, defaultImgID, 
				AndroidUtils.getScreenDPI() >= 3.0f || 
				DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4 ? optionsNoneScale : null,
				listener);
	}
	
	/**
	 * Same choice of options as above, with no view and no default image, so only the listener
	 * receives the bitmap.
	 */
	public void loadImage(String imageUrl, ImageSize imageSize, OnImageLoadedListener listener) {
		loadImage(imageUrl, imageSize, null, -1, 
				AndroidUtils.getScreenDPI() >= 3.0f || 
				DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4 ? optionsNoneScale : null,
				listener);
	}
	
	/**
	 * Decodes at full size in RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
	 * A 1500x1500 image therefore takes 4,500,000 bytes instead of 9,000,000. It is kept in memory
	 * but not on disk.
	 */
	private final DisplayImageOptions optionsNoneScale = new DisplayImageOptions.Builder()
	    .resetViewBeforeLoading(true)
	    .cacheInMemory(true)
	    .cacheOnDisk(false)
	    .considerExifParams(true)
	    .imageScaleType(ImageScaleType.NONE)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();

	/**
	 * The listener must set the view itself on every path: the cache hit only calls the listener,
	 * and the NonViewAware stops UIL from touching the view. Clearing the view first means it
	 * stays blank until the listener does so.
	 */
	public void loadImageEnsureComplete(String url, ImageSize imageSize, DisplayImageOptions options, ImageView imageview, ImageLoadingListener listener) {
		if (imageview != null) {
			// cancel current first
			ImageLoader.getInstance().cancelDisplayTask(imageview);
			imageview.clearAnimation();
			imageview.setImageDrawable(null);
		}

		// Without a view, FIT_INSIDE is used; with one, the view's own scale type decides the
		// target size.
		ViewScaleType scaleType = imageview == null ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageview);
		// The id follows the view, so cancelDisplayTask(imageview) and a later load for the same
		// view replace this task while ImageLoader still never sets the view itself.
		final ImageView targetView = imageview;
		NonViewAware aware = new NonViewAware(imageSize, scaleType) {
			@Override
			public int getId() {
				return targetView == null ? super.getId() : targetView.hashCode();
			}
		};

		MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
		// The key is built from the URL and the same target size UIL would compute for this aware,
		// so a bitmap already loaded for that size is reused.
		ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(aware, imageSize);
		String memoryCacheKey = MemoryCacheUtils.generateKey(url, targetSize);
		List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, memoryCache);

		// The first cached match is handed to the listener synchronously, and no UIL display task
		// is started.
		if (list.size() > 0) {
			Bitmap cached = list.get(0);
			if (cached != null) {
				// found in memory
				// simulate onLoadingCompleted event
				if (listener != null) {
					listener.onLoadingComplete(url, imageview, cached);
				}
				return;
			}
		}
		
		// if reach here, means not exists in memory, directly call UIL to display
		ImageLoader.getInstance().displayImage(url, aware, options, listener);
	}

}
