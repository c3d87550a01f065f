/*
 * Downloads font files from URLs into a cache directory and tracks, per URL, whether its font file
 * is cached. downloadAndCacheFont records the URL as pending and checks for the file at a path
 * derived from the URL's hash. If the file is absent, it registers the URL in downloadingUrls and
 * schedules a DownloadImageRunnable through doLoadImage. The runnable tries the download up to
 * three times into a temp file, renames it into place, and hands a callback to postInMainQuery
 * that updates both collections and notifies the single listener. loadTypeface returns a Typeface
 * from the cached file or starts a download and returns null, and prepareAll restarts every URL
 * not yet cached.
 */
package com.alnoro.freeprints.helper;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.AsyncTaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FontCacheManager {
	/**
	 * onLoadSuccess and onLoadFailed fire once per finished download with that URL; onCompleted
	 * fires only when every tracked URL is true, and can also fire directly from prepareAll.
	 */
	public interface IFontCacheListener{
		public void onLoadSuccess(String url);
		public void onLoadFailed(String url);
		public void onCompleted();
	}
	
	private static String TAG = "FontCacheManager";
	private static class SingletonLoader {
		private static final FontCacheManager INSTANCE = new FontCacheManager();
	}
	
	public static FontCacheManager getInstance() {
		return SingletonLoader.INSTANCE;
	}
	
	/**
	 * Only one listener is held; setCacheListener replaces it, and every notification first checks
	 * it for null.
	 */
	private IFontCacheListener cacheListener;
	
	/**
	 * Maps each URL to false while pending or after a failed download, and to true once its file
	 * exists. isAllCached and prepareAll read these values.
	 */
	private HashMap<String, Boolean> fontUrls = new HashMap<String, Boolean>();
	/**
	 * Holds URLs with a download in flight, so downloadAndCacheFont does not start a second
	 * download of the same URL; the completion callback removes the URL.
	 */
	private ArrayList<String> downloadingUrls = new ArrayList<String>();
	
	private FontCacheManager(){
	    
	}
	
	
	/**
	 * Both arguments must be non-empty, otherwise it logs and returns without scheduling anything.
	 */
	private void doLoadImage(String imageurl, String key){
        if(imageurl ==null||imageurl.length()<=0){
            Logger2.e(TAG, "doLoadImage--->imageurl==null!");
            return;
        }else if(key ==null||key.length()<=0){
            Logger2.e(TAG, "doLoadImage--->key==null!");
            return;
        }
        
        String cachePath = generateCachePath(imageurl);
        File file = new File(cachePath);
		
		// The file may have appeared since the caller's check, in which case the URL is marked
		// cached instead of being downloaded again.
		if(!file.exists()){
            AsyncTaskExecutor.execute(new DownloadImageRunnable(key, imageurl));
		}else {
			fontUrls.put(imageurl, true);
		}
    }
	
	private String generateCachePath(String cachename){
		// Produces "<item cache path>/font_asset/<hash>.ttf", so the same URL always maps to the
		// same file and the same file name is checked before and after downloading.
		return getCacheDir() + File.separator + HashUtils.getStringHash(cachename) + ".ttf";
	}
	
	private String getCacheDir(){
        return String.format("%s/%s", PurpleRainApp.getLastInstance().getItemCachePath(), "font_asset");
	}
	
	private class DownloadImageRunnable implements Runnable{
		private String key;
		private String url;
		
		DownloadImageRunnable(String key, String url){
			this.key = key;
			this.url = url;
		}
		
		@Override
        public void run()
        {
		    if(url == null)
		        return;
		    
            String dir = getCacheDir();
            String path = generateCachePath(url);
            File file = new File(path);
            
            boolean isOK = false;
            
            if(!file.exists()){
                //check dir
                File imgdir = new File(dir);
                if(!imgdir.exists()){
                    imgdir.mkdirs();
                }
                
                // up to three download attempts
                int count = 0;
                // The post-increment test runs the body with count 0, 1 and 2, giving at most
                // three attempts; a failed pull or an IOException moves on to the next attempt.
                while (count++ < 3) {
                    try {
                        // The temp file is created in the target directory, so the rename below
                        // stays inside one directory, and a partial download never sits at the
                        // final path.
                        File tmp = File.createTempFile("source", ".ttf", new File(dir));
                        isOK = HttpHelper.pull(url, tmp.getAbsolutePath());
                                
                        if(!isOK){
                            
                            continue;
                        } else {
                            // File.renameTo returns false on failure; the loop still breaks, and
                            // the URL is reported as failed.
                            isOK = tmp.renameTo(new File(path));
                        }
                        break;
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                
                // The anonymous Runnable can capture only effectively final locals, and isOK is
                // reassigned above, so its final value is copied here.
                final boolean finalResult = isOK;
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the URL first lets a later downloadAndCacheFont retry it after
                        // a failure.
                        downloadingUrls.remove(url);
                        if (finalResult) {
                            fontUrls.put(url, true);
                            if(cacheListener!=null){
                                cacheListener.onLoadSuccess(url);
                            }
                            
                            // A success fires onCompleted only if no other URL is still false, so
                            // with two pending fonts only the second success completes.
                            if(cacheListener!=null && isAllCached()){
                                cacheListener.onCompleted();
                            }
                            
                        } else {
                            fontUrls.put(url, finalResult);
                            if (cacheListener != null) {
                                cacheListener.onLoadFailed(url);
                            }
                        }
                    }
                });
            }
            return;
        }
    }
	
	/*************************************** API Interface *************************************/
	public boolean isAllCached(){
		// An empty map yields true, so prepareAll with a listener and no URLs reports completion
		// at once.
		boolean isAllCached = true;
		for(Boolean isCached : fontUrls.values()){
			if(!isCached){
				isAllCached = false;
				break;
			}
		}

		return isAllCached;
	}
	
	public void prepareAll(){
		if(cacheListener !=null && isAllCached()){
			cacheListener.onCompleted();
		}else{
			if(fontUrls !=null && fontUrls.size() > 0){
				// downloadAndCacheFont only puts values for keys already in the map, which is not
				// a structural change, so iterating keySet here does not throw
				// ConcurrentModificationException.
				for(String key : fontUrls.keySet()){
					if(!fontUrls.get(key)){
                        downloadAndCacheFont(key);
					}
				}
			}else if(cacheListener ==null){
				return;
			}else{
				cacheListener.onCompleted();
			}
		}
	}


    /**
     * Returns null both when the file is missing, after starting its download, and when the file
     * cannot be loaded. Callers can retry after onLoadSuccess reports the URL.
     */
    public Typeface loadTypeface(final String fontUrl) {
        String key = generateCachePath(fontUrl);
        File file = new File(key);

        if (file.exists()) {
            try {
                return FontHelper.getInstance().tryToLoadRawTypeface(new File(key));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            downloadAndCacheFont(fontUrl);
        }
        return null;
    }
	
	public void setCacheListener(IFontCacheListener listener){
		cacheListener = listener;
	}

	public void downloadAndCacheFont(final String fontUrl) {
        if (!TextUtils.isEmpty(fontUrl)) {

            // Comparing the unboxed Boolean with true is guarded by the null check, since an
            // untracked URL yields null.
            if (fontUrls.get(fontUrl) != null && fontUrls.get(fontUrl) == true) {
                // already successfully downloaded, ignore
                return;
            }

            // Recording false before the file check adds the URL to fontUrls, so isAllCached
            // counts it as pending until a download succeeds.
            fontUrls.put(fontUrl, false);

            String path = generateCachePath(fontUrl);
            File file = new File(path);
            if (file.exists()) {
                fontUrls.put(fontUrl, true);
            } else if (downloadingUrls.contains(fontUrl)) {
                // already downloading
                return;
            } else {
                // start downloading
                downloadingUrls.add(fontUrl);

                doLoadImage(fontUrl, HashUtils.getStringHash(fontUrl));
            }
        }
	}
}
