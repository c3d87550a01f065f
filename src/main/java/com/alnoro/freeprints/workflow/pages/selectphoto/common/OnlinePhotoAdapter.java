/*
 * Supplies the Universal Image Loader options and the image path that its base adapter uses to
 * show online photos.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.planetart.fpes.R;

public class OnlinePhotoAdapter extends BasePhotoAdapter {

	public OnlinePhotoAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Resets the view before each load, shows placeholders for an empty URI or a failure, caches
	 * in memory and on disk, applies EXIF orientation, scales exactly, uses RGB_565 at 2 bytes per
	 * pixel and fades in over 100 ms.
	 */
	@Override
	protected DisplayImageOptions createDiaplayImageOptions() {
		// For UIL's DisplayImageOptions
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true)
			.considerExifParams(true)
			.cacheOnDisc(true)
			.postProcessor(null)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(100))
			.build();
		
		return  options;
	}

	/**
	 * Loads the thumbnail path, not the full image.
	 */
	@Override
	protected String getDisplayImage(Photo photo) {
		return photo.thumbPath;
	}
	
	

}
