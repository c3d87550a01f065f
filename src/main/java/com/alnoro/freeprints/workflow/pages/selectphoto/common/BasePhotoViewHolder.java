/*
 * Binds a Photo to a RecyclerView cell by resizing and resetting the thumbnail view, then loading
 * the image at the path a subclass picks. If the image loader's memory cache already holds that
 * bitmap, it is shown at once; otherwise an asynchronous display starts. When a load completes,
 * the listener checks that the cell still shows the same photo, corrects the photo's stored size,
 * and asks the activity for the selection state that drives the border and checkbox. Subclasses
 * supply the path and display options, while width and height come from setupImageSize and stay 0
 * until it is called.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.planetart.fpes.R;

import java.util.List;

public abstract class BasePhotoViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {
    private static final String TAG = BasePhotoViewHolder.class.getSimpleName();

    // ImageView
    private ImageView mBorderImageView;
    private ImageView mStatusImageView;

    // used to set size of ImageView
    protected int width;
    /**
     * Target cell size in pixels, used for the layout params, the cache lookup size and the
     * selection border.
     */
    protected int height;

	SelectPhotoActivity parentActivity;

	/**
	 * Built once per holder in the constructor and reused for every load this holder makes.
	 */
	private DisplayImageOptions options;

    public BasePhotoViewHolder(View itemView, SelectPhotoActivity parent) {
        super(itemView);

		this.parentActivity = parent;

		this.mBorderImageView = (ImageView) itemView.findViewById(R.id.photoThumb);
        this.mStatusImageView = (ImageView)itemView.findViewById(R.id.select_status);

		// This runs from the base constructor, so a subclass override sees its own instance fields
		// before their initializers have run.
		this.options = createDiaplayImageOptions();
	}

	@Override
	public void BinderCustomViewHolder(Object data) {
		if (data == null) {
			return;
		}

		// Layout params are replaced only when the view's current size differs, so a cell already
		// at the right size is not laid out again.
		if (mBorderImageView.getWidth() != width || mBorderImageView.getHeight() != height) {
			Logger2.logDebug(TAG, "BinderCustomViewHolder setLayoutParams: width:" + width + " hieght" + height + " previousWidth:" + mBorderImageView.getWidth() + " previousHeight:" + mBorderImageView.getHeight());
			mBorderImageView.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
		}
		// The tag records which Photo the view holds; the completion listener reads it back to
		// spot recycled cells.
		mBorderImageView.setTag(data);

		// The photoThumb view must be a BorderImageView, or this cast throws ClassCastException.
		BorderImageView bimageView = (BorderImageView)mBorderImageView;
		bimageView.reset();
		bimageView.setBackgroundResource(R.color.clr_white_smoke_select_photo);
		mStatusImageView.setVisibility(View.INVISIBLE);

		final Photo photo = (Photo)data;

		// cancel any pending Dropbox thumbnail task for this path
		if (getDisplayImage(photo) != null && getDisplayImage(photo).startsWith("dropboxthumbnail:")) {
			DropboxThumbnailCacher.sharedController().RemoveTask(getDisplayImage(photo));
		}

		ImageLoadingListener mImageLoadingListener = new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((ImageView) view).setImageBitmap(null);
				mStatusImageView.setVisibility(View.INVISIBLE);
			}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed Dropbox thumbnail load also drops its task from the cacher.
                if (imageUri != null && imageUri.startsWith("dropboxthumbnail:")) {
                    DropboxThumbnailCacher.sharedController().RemoveTask(imageUri);
                }
            }


            @Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Reads the photo from the tag rather than the captured one, because the view may
				// have been rebound since the load began.
				Photo photo = (Photo) view.getTag();
				if (photo == null || imageUri == null || loadedImage == null) {
					return;
				}

				// Stale result: if the cell was rebound from photo A to B while A loaded, A's URI
				// no longer matches B's path, so nothing is updated.
				if (!imageUri.equalsIgnoreCase(getDisplayImage(photo))) {
					Logger2.logDebug("PhotoAdapter", "need not show!");
					return;
				}

				photo.isSquare = (loadedImage.getWidth() == loadedImage.getHeight());
				// Dimensions below 1.5 count as unknown and are copied from the bitmap. Otherwise,
				// if the stored ratio matches the bitmap's inverse ratio within 0.05, width and
				// height are swapped: stored 4000x3000 (1.333) against a 300x400 bitmap (inverse
				// 1.333) becomes 3000x4000.
				if (photo.width < 1.5 || photo.height < 1.5) {
					photo.width = loadedImage.getWidth();
					photo.height = loadedImage.getHeight();
				} else {
					float ratio1 = (float)photo.width / photo.height;
					float ratio2 = (float)loadedImage.getWidth() / loadedImage.getHeight();
					if (Math.abs(ratio1 - (1 / ratio2)) < 0.05f) {
						int t = photo.width;
						photo.width = photo.height;
						photo.height = t;
					}
				}

                BorderImageView photoThumb = (BorderImageView)view;
                photoThumb.setCanSelected(true);

				// One status from the activity sets both the border drawn on the thumbnail and the
				// checkbox icon.
				BorderImageView.BORDER_IMAGE_STATUS selectedStatus = parentActivity.isSelectedPhoto(photo);
                photoThumb.setSelection(selectedStatus, false, width);
				BasePhotoViewHolder.this.setSelection(selectedStatus);

				// Dropbox photos selected on the current page also have their lowResPath loaded
				// into the cache, with no listener.
				if ((photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) && BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED == selectedStatus) {
					cacheLowResImage(options, photo.lowResPath, null);
				}
			}
		};

		loadImageByPath(options , getDisplayImage(photo), this.mBorderImageView, mImageLoadingListener);
	}

    /**
     * Loads into the loader's cache only, with no target view; the options passed in are used
     * unchanged.
     */
    protected void cacheLowResImage(DisplayImageOptions highQuality, String displayImagePath, ImageLoadingListener listener) {
        String lowResPath = displayImagePath;
        ImageLoader.getInstance().loadImage(lowResPath, highQuality, listener);
    }

	protected abstract String getDisplayImage(Photo photo);

	protected abstract DisplayImageOptions createDiaplayImageOptions();

	protected void loadImageByPath(DisplayImageOptions options, String path, ImageView imageView, ImageLoadingListener listener) {
        try {
            // A null path logs and returns before the view is cleared or any earlier task is
            // cancelled.
            if (path == null) {
                    Logger2.logError(TAG, "loadImageByPath: path == null");
                    return;
            }

            // Cancelling first stops an earlier load from finishing into this recycled view.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);

            // try to find the cached bitmap
            ImageViewAware imageViewAware = new ImageViewAware(imageView);
            // The cache key includes the target size, so the same path cached at another cell size
            // misses here.
            ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageViewAware, new ImageSize(width, height));

            String memoryCacheKey = MemoryCacheUtils.generateKey(path, targetSize);
            List<Bitmap> bitmapMemoryList = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());

            Logger2.logDebug(TAG, "loadImageByPath with width:" + width + " height:" + height + "bitmaps:" + bitmapMemoryList.size());
            // On a hit the bitmap is shown and onLoadingComplete is called synchronously, without
            // onLoadingStarted. A null entry is removed and falls through to a normal load.
            if (bitmapMemoryList.size() > 0) {
                    Bitmap imageBitmap = bitmapMemoryList.get(0);
                    if (imageBitmap != null) {
                            imageView.setImageBitmap(imageBitmap);

                            // immediately notify the listener
                            if (listener != null) {
                                    listener.onLoadingComplete(path, imageView, imageBitmap);
                            }

                            return;
                    } else {
                            MemoryCacheUtils.removeFromCache(memoryCacheKey,
                                    ImageLoader.getInstance().getMemoryCache());
                    }
            }

			ImageLoader.getInstance().displayImage(path, imageViewAware, options, listener, null);
        } catch (Exception e) {
            // Any exception shuts down the Dropbox thumbnail cacher and is reported, not rethrown.
            DropboxThumbnailCacher.sharedController().ShutDown();
            ErrorReporter.log(TAG, e.toString());
        }
	}

    public void setSelection(BorderImageView.BORDER_IMAGE_STATUS status) {
        // Single-select mode removes the checkbox from layout (GONE) whatever the status.
        if (parentActivity!=null && parentActivity.isSingleSelectMode()) {
            mStatusImageView.setVisibility(View.GONE);
            return;
        }

        if (status == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            mStatusImageView.setImageResource(R.drawable.ic_checkbox_marked_blue);
            mStatusImageView.setVisibility(View.VISIBLE);
        } else if (status == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
            mStatusImageView.setImageResource(R.drawable.ic_checkbox_marked_grey);
            mStatusImageView.setVisibility(View.VISIBLE);
        } else if (status == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
            mStatusImageView.setImageResource(R.drawable.ic_checkbox_circle_white);
            mStatusImageView.setVisibility(View.VISIBLE);
        }  else {
            // Any other status, null included, hides the icon but keeps its space.
            mStatusImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only stores the size, which takes effect at the next bind.
     */
    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
