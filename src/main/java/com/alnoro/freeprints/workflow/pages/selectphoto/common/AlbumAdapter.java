/*
 * Shows Album items as grid cells for a list adapter, each with a cover image, a spinner and a
 * title/count overlay. getView inflates or reuses a cell, tags the cover with its Album and passes
 * a listener to loadImageByPath. loadImageByPath serves a bitmap from the image loader's memory
 * cache at the target size when one exists, and otherwise starts an asynchronous load. The
 * listener hides the overlay while loading and fills it in only if the cover still carries the
 * album whose path was loaded.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView.TwoWayAbsListView;
import com.planetart.fpes.R;

import java.util.List;

public class AlbumAdapter extends ArrayAdapter<Album> {
    /**
     * Built once per adapter: cacheOnDisk is !local, so covers of local albums skip the disk
     * cache, and RGB_565 with EXACTLY scaling keeps cover bitmaps small.
     */
    protected DisplayImageOptions options;

    /**
     * Cell size in pixels; both stay 0 until setupImageSize runs, and they feed the layout params
     * and the memory-cache key, so set them before the first getView.
     */
    protected int width, height;


    public AlbumAdapter(Context context, boolean local) {
        // getView is overridden, so ArrayAdapter's default binding never uses the -1 text view id.
        super(context, R.layout.layout_album_cell, -1);

        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).cacheInMemory(true).considerExifParams(true).cacheOnDisk(!local)
                .postProcessor(null).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(100)).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Album item = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_album_cell, parent, false);
            // Outer params are applied only on first inflation, so a size change reaches a
            // recycled cell only through the cover params set below.
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
        }

        final ImageView albumCover = (ImageView) convertView.findViewById(R.id.albumCover);
        albumCover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // onLoadingComplete checks the loaded URI against this tag; it is reset on every bind so a
        // reused view points at its current album.
        albumCover.setTag(item);
        final ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.loading);

        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageBitmap(null);
                // The overlay is a sibling of the cover in its direct parent; hiding it keeps the
                // previous album's text off the cell while the new cover loads.
                View layoutText = ((View)view.getParent()).findViewById(R.id.text_layout);
                if (layoutText != null) {
                    layoutText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);

                View parent = (View) view.getParent();
                View layoutText = parent.findViewById(R.id.text_layout);
                layoutText.setVisibility(View.VISIBLE);
                TextView albumTitle = (TextView)layoutText.findViewById(R.id.albumTitle);
                TextView albumCount = (TextView)layoutText.findViewById(R.id.albumCount);
                Album tag = (Album) view.getTag();
                // Text is written only when the loaded URI equals the tagged album's path, so a
                // late callback for a rebound cell leaves its text alone, though the overlay is
                // still made visible.
                if (tag != null && tag.path != null && tag.path.equals(imageUri)) {
                    albumTitle.setText(tag.name);
                    albumCount.setText(String.valueOf(tag.count));
                }

                parent.setVisibility(View.VISIBLE);
            }
        };

        loadImageByPath(options, item.path, albumCover, listener);
        return convertView;
    }

    protected void loadImageByPath(DisplayImageOptions options, String path, ImageView imageView, ImageLoadingListener listener) {
        // Cancelling first keeps a load started for this view's previous album from landing on it
        // after rebinding.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        ImageViewAware imageAware = new ImageViewAware(imageView);
        // Uses the size the loader would pick for this view, falling back to width and height when
        // the view reports none, so the key built below matches the cached entry.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(width, height));
        if (path != null && !path.isEmpty()) {
            String memoryCacheKey = MemoryCacheUtils.generateKey(path, targetSize);
            List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
            // On a cache hit the listener's onLoadingComplete is called directly and
            // onLoadingStarted never runs; a null or empty path skips the lookup and reaches
            // displayImage, where the options show ic_empty.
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
        ImageLoader.getInstance().displayImage(path, imageView, options, listener);
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
