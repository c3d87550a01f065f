package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.planetart.fpes.R;

/**
 * A photo cell for a device photo: the file itself is decoded (local photos have no thumbnail
 * path), so nothing goes to the disk cache.
 */
public class LocalPhotoViewHolder extends BasePhotoViewHolder {

	public LocalPhotoViewHolder(View itemView, SelectPhotoActivity activity) {
		super(itemView, activity);
	}

	@Override
	protected DisplayImageOptions createDiaplayImageOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(100))
			.build();

		return options;
	}

	@Override
	protected String getDisplayImage(Photo photo) {
		// Device photos are shown from their "file://" path.
		return photo.path;
	}
}
