/*
 * Binds one Album into a RecyclerView item, loading covers the same way as AlbumAdapter. The
 * constructor fixes the display options and setupImageSize sets the cover size.
 * BinderCustomViewHolder writes title and count at once, then loads the cover through
 * loadImageByPath. That method serves a memory-cached bitmap synchronously when one exists;
 * otherwise it starts an asynchronous load whose listener drives the spinner and rewrites the text
 * only when the cover's tagged album still matches the loaded path.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.planetart.fpes.R;

import java.util.List;

public class AlbumViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {

    DisplayImageOptions options;

    /**
     * Cover size in pixels; both stay 0 until setupImageSize runs and also build the memory-cache
     * key, so set them before binding.
     */
    int width, height;
    boolean mLocal = false;

    public AlbumViewHolder(View itemView, boolean local) {
        super(itemView);

        mLocal = local;
        // Local albums skip the disk cache because cacheOnDisk is !mLocal.
        options =
                new DisplayImageOptions.Builder().resetViewBeforeLoading(true).showImageForEmptyUri(R.drawable.ic_empty)
                        .showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(!mLocal)
                        .postProcessor(null).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(100)).build();

    }

    public void BinderCustomViewHolder(Object itemData) {

        Album pAlbum = (Album) itemData;

        final ImageView albumCover = (ImageView) itemView.findViewById(R.id.albumCover);
        albumCover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The tag lets the listener reject a callback for an album this holder no longer shows.
        albumCover.setTag(pAlbum);
        final ProgressBar spinner = (ProgressBar) itemView.findViewById(R.id.loading);

        TextView albumTitle = (TextView) itemView.findViewById(R.id.albumTitle);
        TextView albumCount = (TextView) itemView.findViewById(R.id.albumCount);

        if (pAlbum != null) {
            albumTitle.setText(pAlbum.name);
            // Picasa albums hide the count; every other source shows it.
            if (pAlbum.from != Source.Picasa) {
                albumCount.setText(String.valueOf(pAlbum.count));
                albumCount.setVisibility(View.VISIBLE);
            } else {
                albumCount.setVisibility(View.GONE);
            }
        }

        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageBitmap(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);

                // The overlay is looked up from the cover's grandparent here, not its direct
                // parent as in AlbumAdapter, so the cover must sit two levels below the view
                // holding text_layout.
                View parent = (View) view.getParent().getParent();
                View layoutText = parent.findViewById(R.id.text_layout);
                layoutText.setVisibility(View.VISIBLE);
                TextView albumTitle = (TextView) layoutText.findViewById(R.id.albumTitle);
                TextView albumCount = (TextView) layoutText.findViewById(R.id.albumCount);
                Album tag = (Album) view.getTag();
                // The count text is rewritten even for Picasa albums, but the listener never
                // changes its visibility, so the GONE set during binding stays.
                if (tag != null && tag.path != null && tag.path.equals(imageUri)) {

                    albumTitle.setText(tag.name);

                    albumCount.setText(String.valueOf(tag.count));
                }

                parent.setVisibility(View.VISIBLE);
            }
        };


        loadImageByPath(options, pAlbum.path, albumCover, listener);

    }

    protected void loadImageByPath(DisplayImageOptions options, String path, ImageView imageView,
            ImageLoadingListener listener) {
        // Cancelling first keeps a load started for the previously bound album from landing on
        // this cover.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        ImageViewAware imageAware = new ImageViewAware(imageView);
        // Same target size the loader would compute, falling back to width and height, so the key
        // matches the cached entry.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(width, height));
        if (path != null && !path.isEmpty()) {
            String memoryCacheKey = MemoryCacheUtils.generateKey(path, targetSize);
            List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader
                    .getInstance().getMemoryCache());
            // On a cache hit onLoadingStarted never runs; only onLoadingComplete is called,
            // directly.
            if (bitmaps.size() > 0) {
                Bitmap bitmap = bitmaps.get(0);
                if (bitmap != null) {
                    if (listener != null) {
                        listener.onLoadingComplete(path, imageView, bitmap);
                    }
                    imageView.setImageBitmap(bitmap);
                    return;
                }
            }
        }
        // Passes the ImageViewAware built above and a null progress listener, so no download
        // progress is reported.
        ImageLoader.getInstance().displayImage(path, imageAware, options, listener, null);
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
