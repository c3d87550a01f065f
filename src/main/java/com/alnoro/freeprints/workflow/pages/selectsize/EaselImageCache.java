/*
 * Loads easel background drawables on demand and keeps them in static soft-reference slots indexed
 * by PhotoSizeKind ordinal, so the garbage collector may drop a bitmap under memory pressure and
 * the next getter call decodes it again. The two background getters pick a resource per kind,
 * decode it at full size through decodeSampledBitmap, and cache the result, while clearAllCaches
 * recycles whatever cached bitmaps are still reachable. The mask methods build fixed rectangles
 * anchored at the origin, choosing the 8x10 set or the default set by size-type string. Every
 * array has three slots, one per PhotoSizeKind constant.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.workflow.pages.selectsize.EaselTemplate.PhotoSizeKind;
import com.planetart.fpes.R;

import java.lang.ref.SoftReference;

public class EaselImageCache {
	
	/**
	 * Each array holds one slot per PhotoSizeKind ordinal; a null slot and a cleared reference
	 * both mean the bitmap has to be decoded again.
	 */
	private static SoftReference<Bitmap>[] easelOverlayCache=new SoftReference[3];
	private static SoftReference<Bitmap>[] easelOverlayCacheAlt=new SoftReference[3];
	private static SoftReference<Bitmap>[] easelBgCache=new SoftReference[3];  
	private static SoftReference<Bitmap>[] easelBgCache8x10=new SoftReference[3];
	/**
	 * Decodes a drawable from the application's resources with the given inSampleSize, so 1 keeps
	 * full size and 2 halves each side; returns null when decoding throws an Exception. An
	 * OutOfMemoryError is not an Exception, so it passes through to the callers, which catch it
	 * themselves.
	 */
	private static Bitmap decodeSampledBitmap(int resId,int sampledSize, boolean bForceFullRes){
		try{
	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        // With this flag set, the decode only fills options with the image bounds and
	        // allocates no pixels.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId,options);

	        // Decode bitmap with inSampleSize set
	        
	        options.inJustDecodeBounds = false;
	        // inSampleSize is applied only by the second decode, which produces the bitmap.
	        options.inSampleSize=sampledSize;
	        
	        Bitmap bm=null;
	        // On very old devices use a lighter pixel format when requested
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && bForceFullRes){
	        	options.inPreferredConfig=Bitmap.Config.ARGB_4444;
	        }
	        
	        bm= BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId,options);
	        return bm;
		}catch(Exception ex){
			ThrowableExtension.printStackTrace(ex);
		}
		return null;
	}
/**
 * Default mask bounds for sizes other than 8x10; square and vertical share one rectangle, and any
 * other kind gets the horizontal one.
 */
private static Rect getDefaultMaskRect(PhotoSizeKind pSize){
	try{
		Rect maskRect= new Rect();
		maskRect.left=0;
		maskRect.top=0;
		switch(pSize){
		case PHOTO_SQUARE:
			maskRect.right=866;
			maskRect.bottom=1069;
			break;
		case PHOTO_VERTICAL:
			maskRect.right=866;
			maskRect.bottom=1069;
			break;
		case PHOTO_HORIZONTAL:
		default:
			maskRect.right=1061;
			maskRect.bottom=846;
		}
		return maskRect;
	}catch(OutOfMemoryError ex){
		return null;
	}
}
	/**
	 * Recycles the cached overlay and background bitmaps for every kind; a bitmap handed out
	 * earlier by this class must not be drawn afterwards, since a recycled bitmap cannot be drawn.
	 */
	static void clearAllCaches(){
		clearOverlayCache(PhotoSizeKind.PHOTO_SQUARE);
		clearOverlayCache(PhotoSizeKind.PHOTO_VERTICAL);
		clearOverlayCache(PhotoSizeKind.PHOTO_HORIZONTAL);
		clearBgCache(PhotoSizeKind.PHOTO_SQUARE);
		clearBgCache(PhotoSizeKind.PHOTO_VERTICAL);
		clearBgCache(PhotoSizeKind.PHOTO_HORIZONTAL);
	}
	
	/**
	 * Recycles the live overlay bitmaps for one kind and empties their slots; a slot whose
	 * reference the collector has already cleared is left as it is.
	 */
	private static void clearOverlayCache(PhotoSizeKind pSize){
		if (null!=easelOverlayCache[pSize.ordinal()]){
			Bitmap cachedBitmap=easelOverlayCache[pSize.ordinal()].get();
			if (null!=cachedBitmap){
				cachedBitmap.recycle();
				easelOverlayCache[pSize.ordinal()]=null;
			}
		}
		
		if (null!=easelOverlayCacheAlt[pSize.ordinal()]){
			Bitmap cachedBitmap=easelOverlayCacheAlt[pSize.ordinal()].get();
			if (null!=cachedBitmap){
				cachedBitmap.recycle();
				easelOverlayCacheAlt[pSize.ordinal()]=null;
			}
		}
	}
	
	/**
	 * Same as clearOverlayCache, for the default and 8x10 background slots.
	 */
	private static void clearBgCache(PhotoSizeKind pSize){
		if (null!=easelBgCache[pSize.ordinal()]){
			Bitmap cachedBitmap=easelBgCache[pSize.ordinal()].get();
			if (null!=cachedBitmap){
				cachedBitmap.recycle();
				easelBgCache[pSize.ordinal()]=null;
			}
		}
		if (null!=easelBgCache8x10[pSize.ordinal()]){
			Bitmap cachedBitmap=easelBgCache8x10[pSize.ordinal()].get();
			if (null!=cachedBitmap){
				cachedBitmap.recycle();
				easelBgCache8x10[pSize.ordinal()]=null;
			}
		}
	}
	
	
	/**
	 * Returns the cached background for the kind and decodes it on a miss; returns null if
	 * decoding fails or memory runs out.
	 */
	public static Bitmap getEaselBGImage(PhotoSizeKind pSize){
		try{
			if (null==easelBgCache[pSize.ordinal()] || null==easelBgCache[pSize.ordinal()].get()){
				int resID=-1;
				switch (pSize){
				case PHOTO_SQUARE:
					resID=R.drawable.easel_v2_overly_square;
					break;
				case PHOTO_VERTICAL:
					resID=R.drawable.easel_v2_overly_portrait;
					break;
				case PHOTO_HORIZONTAL:				
				default:
					resID=R.drawable.easel_v2_overly_landscape;
					break;
				}
				// A null decode result is still wrapped, so get() returns null and the next call
				// tries to decode again.
				easelBgCache[pSize.ordinal()] = new SoftReference<Bitmap>(decodeSampledBitmap(resID,1,false));
			}
			return easelBgCache[pSize.ordinal()].get();
		}catch(OutOfMemoryError ex){
			return null;
		}
	}
	/**
	 * The 8x10 lookup; square uses the portrait drawable, so square and vertical decode the same
	 * resource into separate slots.
	 */
	public static Bitmap getEaselBGImage8x10(PhotoSizeKind pSize){
		try {
			if (null == easelBgCache8x10[pSize.ordinal()] || null == easelBgCache8x10[pSize.ordinal()].get()) {
				int resID = -1;
				switch (pSize) {
				case PHOTO_SQUARE:
					resID = R.drawable.easel_v2_810_overly_portrait;
					break;
				case PHOTO_VERTICAL:
					resID = R.drawable.easel_v2_810_overly_portrait;
					break;
				case PHOTO_HORIZONTAL:
				default:
					resID = R.drawable.easel_v2_810_overly_landscape;
					break;
				}
				easelBgCache8x10[pSize.ordinal()] = new SoftReference<Bitmap>(decodeSampledBitmap(resID,1,false));
			}
			return easelBgCache8x10[pSize.ordinal()].get();
		}catch(OutOfMemoryError ex){
			return null;
		}
	}

	/**
	 * Mask bounds for the 8x10 size type, one rectangle per kind, e.g. vertical gives 780 by 1069.
	 */
	public static Rect getEaselMaskImage(PhotoSizeKind pSize){
		try{
			Rect maskRect= new Rect();
			maskRect.left=0;
			maskRect.top=0;
			switch(pSize){
				case PHOTO_SQUARE:
					maskRect.right=768;
					maskRect.bottom=722;
					break;
				case PHOTO_VERTICAL:
					maskRect.right=780;
					maskRect.bottom=1069;
					break;
				case PHOTO_HORIZONTAL:
				default:
					maskRect.right=1058;
					maskRect.bottom=764;
			}
			return maskRect;
		}catch(OutOfMemoryError ex){
			return null;
		}
	}
	/**
	 * The string "easel_8x10", compared ignoring case, selects the 8x10 bounds; any other value
	 * selects the default set. sSizeType must not be null.
	 */
	public static Rect getEaselMaskImageCommon(PhotoSizeKind pSize,String sSizeType){
		if (sSizeType.equalsIgnoreCase("easel_8x10"))
		{
			return getEaselMaskImage(pSize);
		}
		else
		{
			return getDefaultMaskRect(pSize);
		}
	}
}
