/*
 * Abstract adapter for photo grid cells: subclasses choose the display options and the image URI
 * each Photo shows. getView binds a BorderImageView cover, sized by setupImageSize, and loads it
 * through loadImageByPath, from the memory cache when possible and otherwise asynchronously. When
 * a load finishes and the cover still shows that photo, the listener records the photo's
 * squareness and pixel size on the Photo. It then sets the cover's selection border from the
 * hosting SelectPhotoActivity and the enableSelect flag.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView.TwoWayAbsListView;
import com.planetart.fpes.R;

import java.util.List;

public abstract class BasePhotoAdapter extends ArrayAdapter<Photo> {
    /**
     * When false, every loaded cover is made unselectable and drawn with NONE_SELECTED.
     */
    protected boolean enableSelect = true;
    DisplayImageOptions options;

    protected int width, height;

    public BasePhotoAdapter(Context context) {
        super(context, R.layout.layout_photo_cell, -1);
        // Called from the superclass constructor, so a subclass implementation runs before the
        // subclass's own fields are initialised and must not rely on them.
        options = createDiaplayImageOptions();
    }

    protected abstract DisplayImageOptions createDiaplayImageOptions();
    /**
     * Must give the same URI for a Photo on every call, since onLoadingComplete compares the
     * loaded URI with it to drop stale callbacks.
     */
    protected abstract String getDisplayImage(Photo photo);

    public void enableSelect(boolean enable) {
        enableSelect = enable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_photo_cell, parent, false);
            // Outer params are set only on first inflation; later size changes reach a reused cell
            // only through the cover params below.
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
        }

        final ImageView albumCover = (ImageView) convertView.findViewById(R.id.photoThumb);
        albumCover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // Tag the Photo object
        albumCover.setTag(getItem(position));
        ((BorderImageView)albumCover).reset();

        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((ImageView) view).setImageBitmap(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A cache hit always passes a bitmap; this guard covers asynchronous callbacks
                // that arrive with missing values.
                if (view == null || imageUri == null || loadedImage == null) return;

                Photo tag = (Photo) view.getTag();
                if (tag == null) return;
                // Skip if the view now shows another image
                if (!imageUri.equalsIgnoreCase(getDisplayImage(tag))) {
                    Logger2.d("PhotoAdapter", "need not show!");
                    return;
                }


                // Record the photo's shape and size from the loaded bitmap
                tag.isSquare = (loadedImage.getWidth() == loadedImage.getHeight());
                // Width and height are ints, so under 1.5 means 0 or 1.
                if (tag.width < 1.5 || tag.height < 1.5) { // size unknown, take it from the bitmap
                    tag.width = loadedImage.getWidth();
                    tag.height = loadedImage.getHeight();
                } else {
                    // Swaps when the stored aspect is within 0.05 of the bitmap's inverse aspect:
                    // a stored 4000x3000 (1.333) with a 300x400 bitmap (inverse 1.333) becomes
                    // 3000x4000.
                    if (Math.abs((float)tag.width / tag.height -  1 /((float)loadedImage.getWidth() / loadedImage.getHeight())) < 0.05f) {
                        int back = tag.width;
                        tag.width = tag.height;
                        tag.height = back;
                    }
                }

                final BorderImageView.BORDER_IMAGE_STATUS[] selectStatus = {BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED};
                // Outside a SelectPhotoActivity the status stays NONE_SELECTED.
                if (getContext() instanceof SelectPhotoActivity) {
                    selectStatus[0] = ((SelectPhotoActivity)getContext()).isSelectedPhoto(tag);
                }

                // Check if we select or pick only the photo
                BorderImageView bView = (BorderImageView)view;
                // With selection enabled only PAGE_SELECTED survives; any other status the
                // activity reports becomes NONE_SELECTED.
                if (enableSelect) {
                    bView.setCanSelected(true);
                    if (selectStatus[0] == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                        selectStatus[0] = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                    } else {
                        selectStatus[0] = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                    }
                } else {
                    bView.setCanSelected(false);
                    selectStatus[0] = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                }
                bView.setSelection(selectStatus[0], false, width);
            }
        };

        loadImageByPath(options, getDisplayImage(getItem(position)), albumCover, listener);
        return convertView;
    }

    protected void loadImageByPath(DisplayImageOptions options, String path, ImageView imageView, ImageLoadingListener listener) {
        // Cancelling first keeps a load started for the previous photo from landing on this reused
        // cover.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        // The key uses the size the loader would compute for this view, falling back to width and
        // height, so it matches the cached entry; a hit calls only onLoadingComplete.
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(MemoryCacheUtils.generateKey(path,
                        ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(imageView), new ImageSize(width, height))),
                ImageLoader.getInstance().getMemoryCache());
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
        // On a miss the loader fetches the image asynchronously and reports through the listener.
        ImageLoader.getInstance().displayImage(path, imageView, options, listener);
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
