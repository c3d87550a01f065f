/*
 * Gives its base view holder the Universal Image Loader options and the image path for an online
 * photo cell.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.planetart.fpes.R;

public class OnlinePhotoViewHolder extends BasePhotoViewHolder {
	
	public OnlinePhotoViewHolder(View itemView, SelectPhotoActivity activity) {
		super(itemView, activity);
	}
	
	/**
	 * Each load first resets the view and uses cached copies from memory or disk; empty URIs and
	 * failures show placeholders, EXIF orientation applies, bitmaps scale exactly in RGB_565 at 2
	 * bytes per pixel, and images fade in over 100 ms.
	 */
	@Override
	protected DisplayImageOptions createDiaplayImageOptions() {
		// For UIL's DisplayImageOptions
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)			
			.cacheInMemory(true)
			.cacheOnDisk(true)			
			.postProcessor(null)
			.considerExifParams(true)			
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(100))
			.build();
		
		return  options;
	}

	/**
	 * Loads the thumbnail path rather than the full-size image.
	 */
	@Override
	protected String getDisplayImage(Photo photo) {
		return photo.thumbPath;
	}
	
	

}
