/*
 * Builds grid cells for a mixed list of photos and albums. getView picks a photo cell or an album
 * (folder) cell from each item's runtime class name, and reuses a recycled view only when its
 * String tag names the same cell type. Photo cells load thumbnails asynchronously through the
 * shared ImageLoader. The completion callback first checks that the image view's tag still belongs
 * to the loaded URI, then corrects the photo's stored dimensions and applies the selection border.
 * The width, height and options fields are inherited.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView.TwoWayAbsListView;
import com.planetart.fpes.R;

public class DrivePhotoAdapter extends OnlinePhotoAdapter {

	public DrivePhotoAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Photo photo = getItem(position);
		// The check uses the class name, so any class whose name ends in "Photo" gets a photo
		// cell, and every other item is cast to Album in getAlbumView.
		if (photo.getClass().getName().endsWith("Photo")){
			return getPhotoView(position, convertView, parent);
		} else {
			try {
				// An OutOfMemoryError while building an album cell makes this method return null
				// instead of letting the error propagate.
				return getAlbumView(position, convertView, parent);
			} catch (OutOfMemoryError e) {
				return null;
			}

		}
	}

	private View getAlbumView(int position, View convertView, ViewGroup parent) {
		final Album album = (Album) getItem(position);
		// Recycled views must carry a String tag, because it is cast before the case-insensitive
		// comparison; the tag set below marks the cell type for that check.
		if (convertView == null || (convertView != null && ((String)(convertView.getTag())).compareToIgnoreCase("album") != 0)){
			// if we have convertView, but different type, we still need to inflate a new view.
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_album_cell, parent, false);
			convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
			convertView.setTag("album");
		}
		
		final ProgressBar spinner = (ProgressBar)convertView.findViewById(R.id.loading);
		if (spinner != null){
			spinner.setVisibility(View.INVISIBLE);
		}
		View content = convertView.findViewById(R.id.text_layout);
		if (content != null){
			TextView title = (TextView) content.findViewById(R.id.albumTitle);
			TextView albumCount = (TextView) content.findViewById(R.id.albumCount);
			if (albumCount != null){
				albumCount.setText(String.valueOf(album.count));
				// The count text is filled in but kept hidden in this cell.
				albumCount.setVisibility(View.INVISIBLE);
			}
			if (title != null){
				// Only the text after the last "/" is shown, so "Photos/Trip" becomes "Trip"; with
				// no slash, lastIndexOf gives -1 and the whole name is kept.
				title.setText(album.name.substring(album.name.lastIndexOf("/") + 1, album.name.length()));
			}
		}

		ImageView vwImg = (ImageView) convertView.findViewById(R.id.albumCover);
		if ( vwImg != null){
			vwImg.setTag(album);
			vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			// Album cells always show the static folder icon and never load a remote cover.
			vwImg.setImageResource(R.drawable.folder);
		}
		
		return convertView;
	}
	
	private View getPhotoView(int position, View convertView, ViewGroup parent) {
		if (convertView == null || (convertView != null && ((String)(convertView.getTag())).compareToIgnoreCase("photo") != 0)){
			// if we have convertView, but different type, we still need to inflate a new view.
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_photo_cell, parent,false);
			convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
			convertView.setTag("photo");
		}
		
		View vwImageWrapper = convertView;
		ImageView vwImg = (ImageView) vwImageWrapper.findViewById(R.id.photoThumb);
		final ProgressBar spinner = (ProgressBar)convertView.findViewById(R.id.loading);
		if (spinner != null){
			spinner.setVisibility(View.VISIBLE);
		}
		
		if ( vwImg != null){
			vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			// The item is stored as the tag so the load callback can tell whether this view was
			// recycled for another photo before the image arrived.
			vwImg.setTag(getItem(position));
			((BorderImageView)vwImg).reset();
			ImageLoader.getInstance().displayImage(getDisplayImage(getItem(position)), vwImg, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (spinner != null ){
						spinner.setVisibility(View.VISIBLE);
					}
					((ImageView)view).setImageBitmap(null);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					if (spinner != null ){
						spinner.setVisibility(View.GONE);
					}
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (spinner != null ){
						spinner.setVisibility(View.GONE);
					}
					if (view == null) return;
					
					Photo photoTag = (Photo) view.getTag();
					if (photoTag == null) return;
					if (imageUri == null) return;
					// tag is changed. need not show. such as install a new image while still downloading.
					if (!imageUri.equalsIgnoreCase(getDisplayImage(photoTag))){
						Logger2.logDebug("PhotoAdapter", "need not show!");
						return;
					}
					
					// check whether they got the actual width & height
					photoTag.isSquare = (loadedImage.getWidth() == loadedImage.getHeight());
					// A stored width or height below 1.5 (0 or 1) counts as unknown and is
					// replaced by the decoded bitmap's size.
					if (photoTag.width < 1.5 || photoTag.height < 1.5){
						photoTag.width = loadedImage.getWidth();
						photoTag.height = loadedImage.getHeight();
					} else {
						float calcRatio = (float)photoTag.width / (float)photoTag.height;
						float measuredRatio = (float)loadedImage.getWidth() / (float)loadedImage.getHeight();
						float delta = 0.05f;
						// If the stored ratio matches the inverse of the bitmap's ratio within
						// 0.05, width and height are swapped; for example, stored 4000x3000
						// (1.333) against a 300x400 bitmap (inverse 1.333) becomes 3000x4000.
						if(Math.abs(calcRatio - (1/measuredRatio)) < delta){
							// we made a mistake, need to adjust the width/height
							int temp = photoTag.width;
							photoTag.width = photoTag.height;
							photoTag.height = temp;
						}
					}
					
					BorderImageView.BORDER_IMAGE_STATUS selectionStatus;
					selectionStatus = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
					// Selection state is only looked up when the context is SelectPhotoActivity;
					// otherwise the cell shows NONE_SELECTED.
					if (getContext() instanceof SelectPhotoActivity) {
						selectionStatus = ((SelectPhotoActivity)getContext()).isSelectedPhoto(photoTag);
					}
					
					((BorderImageView)view).setCanSelected(true);
					((BorderImageView)view).setSelection(selectionStatus, false, width);
				}
			});
		}
		
		return convertView;
	}
}
