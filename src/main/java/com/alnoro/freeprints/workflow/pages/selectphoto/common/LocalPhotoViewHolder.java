/*
 * A cell for device photos that keeps every display option of OnlinePhotoViewHolder except disk
 * caching, and points the loader at the photo's own path.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;

/**
 * A photo cell for a device photo: the online cell's options, but the file itself is decoded
 * (local photos have no thumbnail path), so nothing goes to the disk cache.
 */
public class LocalPhotoViewHolder extends OnlinePhotoViewHolder {

	public LocalPhotoViewHolder(View itemView, SelectPhotoActivity activity) {
		super(itemView, activity);
	}

	@Override
	protected DisplayImageOptions createDiaplayImageOptions() {
		// The options are built from the parent's through cloneFrom, so a change made there
		// reaches local cells too. Only cacheOnDisk differs.
		return new DisplayImageOptions.Builder().cloneFrom(super.createDiaplayImageOptions()).cacheOnDisk(false).build();
	}

	@Override
	protected String getDisplayImage(Photo photo) {
		// Device photos are shown from their "file://" path.
		return photo.path;
	}
}
