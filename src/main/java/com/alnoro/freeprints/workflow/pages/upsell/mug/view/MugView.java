/*
 * Shows a mug preview as a FrameLayout with stacked children: a mask image, the user's photo in a
 * touch-editable view, an add-photo placeholder, a caption text view, a low-resolution warning
 * badge, a frame layer and a progress overlay. A caller first calls init with an item, a layout
 * template and a pixel size. internalRefresh then loads either the template's mask layer or its
 * sample image through Universal Image Loader, and the mask-loaded callback builds or resizes
 * every other child from the template's fractional slot geometry. The photo gets a FrameEditHelper
 * whose crop is stored back on the item's default photo, and each photo load or gesture edit
 * reruns the resolution check that drives the warning. URL tags on the mask and photo views let
 * late callbacks from an outdated load return early.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.MyTextView;
import com.alnoro.freeprints.workflow.pages.edit.FrameEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.mug.MugCaptionFitter;
import com.alnoro.freeprints.workflow.pages.upsell.mug.MugCaptionFitter.FitResult;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.MugLayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItem;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugPhoto;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 * Child views are created lazily inside the image-loader callbacks, so most view fields below stay
 * null until the first mask load completes; the public methods either check for null or rely on
 * that load having run.
 */
public class MugView extends FrameLayout {

    /**
     * Reports progress for each init or refresh: loading of the mask or sample image and, when the
     * item has a photo, loading of that photo. With a photo present, completion is reported from
     * the photo callback rather than from the mask callback.
     */
    public static interface MugLoadListener {
        public void onImageLoadingStarted(MugView view);

        public void onImageLoadingComplete(MugView view);

        public void onImageLoadingFailed(MugView view);
    }

    /**
     * Reports the photo reload that refreshPhoto starts when load2Edit is set; this is separate
     * from the MugLoadListener given to init.
     */
    public static interface PhotoLoadListener {
        public void onPhotoLoadingStarted(MugView view);

        public void onPhotoLoadingComplete(MugView view);

        public void onPhotoLoadingFailed(MugView view);
    }

    /**
     * Called after the photo view reports an edit, once the new crop has been stored on the item
     * and the warning has been re-evaluated.
     */
    public static interface ImageChangeListener {
        public void imageChanged(View v);
    }

    /**
     * Flags read by internalRefresh, the placeholder logic and showWarnning. The no-argument form
     * turns all four off. The four-argument constructor takes them in a different order than the
     * fields are declared, so check the order at call sites.
     */
    public static class ViewOptions {
        /**
         * When set, internalRefresh takes the mask-layer path even when there is no photo and no
         * edited caption.
         */
        boolean forceRefresh;
        /**
         * Controls whether the add-photo placeholder is built over an empty photo slot and removed
         * again once a photo exists.
         */
        boolean showAddPhoto;
        boolean showCaption;
        /**
         * When false, showWarnning keeps the warning badge hidden whatever the resolution check
         * returns.
         */
        boolean showWarning;

        public ViewOptions() {
            this(false, false, false, false);
        }

        public ViewOptions(boolean showAddPhoto, boolean forceRefresh, boolean showWarning, boolean showCaption) {
            this.showAddPhoto = showAddPhoto;
            this.forceRefresh = forceRefresh;
            this.showWarning = showWarning;
            this.showCaption = showCaption;
        }
    }

    private static final String TAG = "MugView";

    /**
     * Padding of 20 dp converted to pixels once, at class load, using the application instance;
     * getCaptionLayoutParams adds it on every side of the caption slot.
     */
    public static float margin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20f);

    protected LinearLayout addPhotoView;

    protected Context context;

    protected LinearLayout captionWrapperView;

    /**
     * Copied from viewOptions.showCaption in init. When true, the caption gets a bordered wrapper
     * that also receives caption clicks.
     */
    protected boolean captionEnabled = true;
    /**
     * Reused for every fit; refreshCaptionContentAndFontSize overwrites all of its inputs before
     * each run.
     */
    protected MugCaptionFitter captionHelper = new MugCaptionFitter();
    protected TextView captionView;

    protected final int defaultMode = 0;

    /**
     * Mask and sample images are cached in memory and on disk, EXIF-corrected, and decoded exactly
     * to the requested size in ARGB_8888.
     */
    protected final DisplayImageOptions maskOptions;
    protected ImageView frameView;

    /**
     * Pixel size of the whole mug view, set in init; every fractional slot value in the template
     * is multiplied by these.
     */
    protected int height;
    protected boolean editable = false;
    protected FrameLayout progressView;
    protected ImageChangeListener photoChangeListener;

    protected final DisplayImageOptions photoOptions;

    protected MugItem mugItem;
    /**
     * Read in dispatchTouchEvent and when the photo view is set up after a mask load, so it must
     * be enabled before that refresh for gesture support to be added.
     */
    protected boolean touchEnabled = false;

    protected MugLoadListener loadListener;
    protected ImageView maskView;

    protected final String sizeTag = "size_mug";
    protected LayoutTemplate template;

    /**
     * Used for photos whose cart item source is Local; it matches photoOptions except that nothing
     * is written to the disk cache.
     */
    protected final DisplayImageOptions localPhotoOptions;

    protected ImageTouchView photoView;
    protected LinearLayout warningView;

    protected int width;
    /**
     * All-false defaults until init replaces them with the caller's options.
     */
    protected ViewOptions viewOptions = new ViewOptions();


    /**
     * All three constructors build the same three option sets; only the superclass call differs.
     */
    public MugView(Context context) {
        super(context);

        // init mask image options
        this.maskOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

        // Init photo image options
        this.photoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

        // Init local photo options
        this.localPhotoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();
    }

    public MugView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // init mask image options
        this.maskOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

        // Init photo image options
        this.photoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

        // Init local photo options
        this.localPhotoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();
    }

    public MugView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // init mask image options
        this.maskOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

        // init photo image options
        this.photoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

        // Init local photo options
        this.localPhotoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();
    }

    /**
     * The wrapper gets the listener only when captions are enabled, while the caption text gets it
     * whenever it exists. Both are null before the first mask load, so calling this earlier has no
     * effect.
     */
    public void addCaptionClickListener(OnClickListener listener) {
        if (captionEnabled && captionWrapperView != null)
            captionWrapperView.setOnClickListener(listener);
        if (captionView != null)
            captionView.setOnClickListener(listener);
    }

    /**
     * Has no effect until a mask load has created the photo view.
     */
    public void addPhotoClickListener(OnClickListener listener) {
        if (photoView != null)
            photoView.setOnClickListener(listener);
    }

    /**
     * Registers through ImageTouchView's own image click hook instead of the plain view click
     * listener.
     */
    public void addPhotoClickListener(ImageTouchView.OnImageClickListener listener) {
        if (photoView != null)
            photoView.setImageOnClickListener(listener);
    }

    /**
     * Each bringToFront moves a child to the top, so later calls win. The frame ends topmost, the
     * caption and its wrapper sit above the mask, and the mask sits above the warning, placeholder
     * and photo. The progress view is not handled here; showProgress raises it on its own.
     */
    protected void bringViewsToFront() {
        if (photoView != null)
            photoView.bringToFront();
        if (addPhotoView != null)
            addPhotoView.bringToFront();
        if (warningView != null)
            warningView.bringToFront();
        if (maskView != null)
            maskView.bringToFront();
        if (captionView != null)
            captionView.bringToFront();
        if (captionWrapperView != null && captionEnabled)
            captionWrapperView.bringToFront();
        if (frameView != null)
            frameView.bringToFront();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super means no child, the photo view included, sees the
        // gesture, so the event goes back up the hierarchy.
        if (!touchEnabled)
            return false;

        return super.dispatchTouchEvent(ev);
    }

    /**
     * An empty URL is logged and dropped without any listener callback, so progress is not shown
     * and load listeners are not told about it.
     */
    protected void doLoadImage(String url, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            Logger2.logError(TAG, "doLoadImage--->uri==null!");
            return;
        }

        // NonViewAware lets the loader decode and crop-scale the image for targetSize without
        // binding it to a view; the listener decides where the bitmap goes.
        NonViewAware viewAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(url, viewAware, options, listener);
    }

    public void enableTouch(boolean enable) {
        this.touchEnabled = enable;
    }

    /**
     * Renders the view into an RGB_565 bitmap no larger than 400 px on its longer side. Example:
     * at 800 by 600 the scale is 0.5, so the bitmap is 400 by 300 and the view is drawn through a
     * canvas scaled by 0.5.
     */
    public Bitmap getCachedBmpOfView() {
        int w = width;
        int h = height;
        // A view that has not been measured yet is measured and laid out at its init size.
        // Otherwise the size is read from its layout params, which refreshMugViewSize sets to the
        // init width and height.
        if (getMeasuredHeight() <= 0) {
            measure(w, h); //width and height is layout size
            layout(0, 0, this.width, this.height);
        } else
        {
            w = getLayoutParams().width;
            h = getLayoutParams().height;
        }

        float scale = 1f;

        // limit the cached bitmap to 400 px on the longer side
        if (w > 400 || h > 400)
            scale = 400f / ((w > h) ? w : h);

        // Compound assignment casts the float product back to int, dropping any fraction.
        w *= scale;
        h *= scale;

        Bitmap cachedBmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(cachedBmp);
        c.scale(scale, scale);
        draw(c);

        return cachedBmp;
    }

    /**
     * Gives the caption text rectangle: the default caption slot scaled to the view and grown by
     * margin on every side. Example: width 1000, slot width 0.5, positionX 0.2 and a 60 px margin
     * give a view 560 px wide with left margin 140.
     */
    protected LayoutParams getCaptionLayoutParams() {
        CaptionSlot slot = template.getDefaultCaptionSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width + margin * 2),
                (int) (height * slot.height + margin * 2));
        lp.leftMargin = (int) (slot.positionX * width - margin);
        lp.topMargin = (int) (slot.positionY * height - margin);
        return lp;
    }

    public TextView getCaptionView() {
        return captionView;
    }

    /**
     * Gives the same slot rectangle without the margin, so the caption text view extends one
     * margin beyond this bordered wrapper on each side.
     */
    protected LayoutParams getCaptionWrapperLayoutParams() {
        CaptionSlot slot = template.getDefaultCaptionSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width + 0),
                (int) (height * slot.height + 0));
        lp.leftMargin = (int) (slot.positionX * width - 0);
        lp.topMargin = (int) (slot.positionY * height - 0);
        return lp;
    }

    public ImageTouchView getImageTouchView() {
        return photoView;
    }

    public MugItem getMugItem() {
        return mugItem;
    }

    /**
     * Gives the photo slot rectangle in pixels. Offsets smaller than 0.01 in magnitude snap to
     * zero, so an x of 0.005 on a 1000 px width gives left margin 0 instead of 5.
     */
    protected LayoutParams getPhotoLayoutParams() {
        MugLayoutTemplate photoSlot = template.getDefaultPhotoSlot();
        LayoutParams lp = new LayoutParams((int) (photoSlot.width * width), (int) (photoSlot.height * height));
        lp.leftMargin = Math.abs(photoSlot.x) < 0.01 ? 0 : (int) (width * photoSlot.x);
        lp.topMargin = Math.abs(photoSlot.y) < 0.01 ? 0 : (int) (height * photoSlot.y);
        return lp;
    }

    public LayoutTemplate getTemplate() {
        return template;
    }

    /**
     * Decides whether the photo is too small for the given print size. sizeType is a size such as
     * 2.0x2.0, optionally after a prefix that ends in an underscore. Dropbox and Flickr sources,
     * an empty size and zero image dimensions all return false. Any exception, such as a malformed
     * size or a null input, is reported and also gives false.
     */
    protected boolean getWarningMessagePhoto(String sizeType, CartItem selectedCartPhoto, PhotoEditHelper.ImageMeta meta) {
        try {
            if (selectedCartPhoto.getSelectedPhoto().source == Source.Dropbox)
                return false;

            if (selectedCartPhoto.getSelectedPhoto().source == Source.Flickr)
                return false;

            if (sizeType.isEmpty())
                return false;

            boolean needRotate = false;
            float zoomRatio = 1.0f;
            // The meta passed in takes priority. Without it, the cart item's stored edit for this
            // size type is used. With neither, the rotation is zero and the zoom is 1.
            PhotoEditHelper.ImageMeta mmeta = null;

            if (meta != null)
                mmeta = meta;
            else
                mmeta = selectedCartPhoto.getPreferedEditInfo(sizeType);

            if (mmeta != null) {			// if not set, no code (no rotate or other edits) at all
                // A rotation of 0.01 or more in magnitude sets needRotate, which selects a
                // different edge comparison below.
                if (Math.abs(mmeta.rotate - 0.0f) < 0.01f)
                    needRotate = false;
                else
                    needRotate = true;

                zoomRatio = mmeta.zoom;
            }

            int imageWidth = selectedCartPhoto.getImageWidth();
            int imageHeight = selectedCartPhoto.getImageHeight();

            // Zero or negative dimensions raise no warning.
            if (imageWidth == 0 || imageHeight == 0)
                return false;

            if (imageWidth < 1 || imageHeight < 1)
                return false;

            // The photo's edges are sorted into short and long before they are compared with the
            // required edges.
            int shortEdge = imageWidth < imageHeight ? imageWidth : imageHeight;
            int longEdge = imageWidth > imageHeight ? imageWidth : imageHeight;

            // Only the text after the first underscore is parsed, so a prefixed name like size_2x3
            // becomes 2x3. The width is the text before the x and the height the text after it.
            String filterSizeName = "";
            if (sizeType.contains("_"))
                filterSizeName = sizeType.substring(sizeType.indexOf("_") + 1);
            else
                filterSizeName = sizeType;

            double sizeWidth = Double.valueOf(filterSizeName.substring(0, filterSizeName.indexOf("x")));
            double sizeHeight = Double.valueOf(filterSizeName.substring(filterSizeName.indexOf("x") + 1, filterSizeName.length()));
            // The required pixel edges are each size side times 120 times the zoom. Example:
            // 3.0x4.0 at zoom 1.5 needs 540 and 720 px.
            int sizeShortEdge = (int) (120 * sizeWidth * zoomRatio);
            int sizeLongEdge = (int) (120 * sizeHeight * zoomRatio);

            if (selectedCartPhoto.getImageHeight() == selectedCartPhoto.getImageHeight() && Math.abs(zoomRatio - 1.0) < 0.01)
            {
                //orientation not changed
                return (shortEdge < sizeShortEdge);
            }
            else if (needRotate)
            {
                return (shortEdge < sizeLongEdge);
            }
            else
            {
                return (shortEdge < sizeShortEdge || longEdge < sizeLongEdge);
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
        return false;
    }

    /**
     * Clears the photo bitmap and hides the photo, placeholder, caption and warning.
     * internalRefresh calls this when the mask URL changes, so old content is not shown while the
     * new mask loads.
     */
    protected void hideView() {
        if (photoView != null) {
            photoView.setImageBitmap(null);
            photoView.setVisibility(View.INVISIBLE);
        }

        if (addPhotoView != null)
            addPhotoView.setVisibility(View.INVISIBLE);

        if (captionWrapperView != null)
            captionWrapperView.setVisibility(View.INVISIBLE);
        if (captionView != null)
            captionView.setVisibility(View.INVISIBLE);

        if (warningView != null)
            warningView.setVisibility(View.INVISIBLE);

    }

    /**
     * Entry point that stores the item, template, pixel size, options and listener, then starts
     * loading. The other methods read template and mugItem, so this must run before refresh,
     * refreshPhoto or refreshCaption.
     */
    public void init(Context context, MugItem item, LayoutTemplate template, int width, int height, ViewOptions viewOptions,
            MugLoadListener loadListener) {
        this.context = context;

        this.mugItem = item;
        this.template = template;
        this.width = width;
        this.height = height;

        this.loadListener = loadListener;
        this.viewOptions = viewOptions;
        // Caption mode is fixed by each init call; a plain refresh keeps it.
        captionEnabled = this.viewOptions.showCaption;

        internalRefresh();
    }

    /**
     * Hooks the photo view's edits. Each change saves the helper's relative crop to the item's
     * default photo, reruns the resolution check with that crop, then notifies
     * photoChangeListener. photoView must already exist; internalRefresh calls this once, when it
     * creates the view.
     */
    public void initPhotoViewListener() {
        photoView.setImageChangeListener(new ImageTouchView.ImageChangeListener() {
            @Override
            public void imageChanged(View v) {
                PhotoEditHelper ped = photoView.getMaskHelper();
                if (ped != null) {
                    // Update a default PhotoEditHelper relative meta to cartitem
                    PhotoEditHelper.ImageMeta rm = ped.getRelativeMeta();

                    // Update ImageMeta to mugItem
                    ArrayList<MugPhoto> list = mugItem.getPhotos();
                    if (list != null && list.size() > 0) {
                        // mugItem only one photo now
                        CartItem cartItem = mugItem.getCartItem(0);

                        // Init face info first before later detect
                        ped.initFaceInfo(cartItem);

                        if (cartItem != null) {
                            // Update caritem editInfo
                            mugItem.getDefaultPhoto().setEditInfo(rm);
                        }
                    }

                    // Retrieve desire sizeType
                    try {
                        // The desired size is half of the first SKU's width and height, times the
                        // photo slot fractions, joined with an x. Example: an 8 by 4 SKU and a 0.5
                        // by 1 slot give 2.0x2.0, which getWarningMessagePhoto reads as 240 px
                        // edges at zoom 1. A non-numeric SKU size hides the warning.
                        float sizeW = Float.parseFloat(UpsellManager.getInstance().getProductInfo().getSkus()
                                .get(0).getSizeWidth()) / 2;
                        float sizeH = Float.parseFloat(UpsellManager.getInstance().getProductInfo().getSkus()
                                .get(0).getSizeHeight()) / 2;
                        String desireSizeType = sizeW * template.getPhotoSlots().get(0).width + "x" + sizeH
                                * template.getPhotoSlots().get(0).height;
                        // Uses the helper's fresh relative crop rather than the stored one, so the
                        // warning reflects the edit just made.
                        boolean lowResWarn = getWarningMessagePhoto(desireSizeType, getMugItem().getCartItem(0), ped.getRelativeMeta());
                        showWarnning(lowResWarn);	// mug image convert to print size for crop, will lost some quality
                    } catch (NumberFormatException e) {
                        showWarnning(false);
                        e.printStackTrace();
                    }

                    if (photoChangeListener != null)
                        photoChangeListener.imageChanged(v);
                }
            }
        });
    }

    /**
     * Chooses an asset by state. If the item has a photo (or the template is caption-only), or the
     * caption is edited, or forceRefresh is set, the mask layer is loaded and all children are
     * built. Otherwise only the template's sample image is shown. A chosen color on a template
     * with color options swaps in that color's mask or thumbnail.
     */
    protected void internalRefresh() {
        // The gray background stays until a photo finishes loading, which switches it to white.
        setBackgroundResource(android.R.color.darker_gray);

        // The mask view is created up front because its tag holds the current URL, which the
        // callbacks use to discard stale results.
        if (maskView == null)
            maskView = new ImageView(getContext());

        final MugItem item = mugItem;

        if (item != null && (isPhotoAdded() || isCaptionEdited()) || viewOptions.forceRefresh) {
            // Decide which asset should be seen according photo added or not
            // Save ImageView url in tag
            String url = template.getMaskLayer();
            if (item != null && !TextUtils.isEmpty(item.getColor()) && template.hasColorOptions()) {
                url = item.getColorOption_MaskLayer(item.getColor());
            }

            // A new URL means a different mask, so the old mask and children are cleared before
            // loading; reloading the same URL leaves them visible.
            if (!url.equals(maskView.getTag())) {
                maskView.setImageBitmap(null);
                hideView();
            }

            maskView.setTag(url);
            // The image is decoded at the template's own size, not the view size; the mask view is
            // later sized to width by height.
            doLoadImage(url, new ImageSize((int) template.getWidth(), (int) template.getHeight()),
                    maskOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Logger2.logDebug(TAG, "internalRefresh--->real mask, " + loadedImage.getWidth() + ", "
                                    + loadedImage.getHeight());
                            // A later refresh has set a different URL since this load began, so
                            // this result is stale and ignored.
                            if (!imageUri.equals(maskView.getTag()))
                                return;

                            // resize mug view if necessary
                            refreshMugViewSize(loadedImage);

                            // Caption-only templates have no photo slot, so no photo view is
                            // created or updated for them.
                            if (!isPureCaptionTemplate()) {
                                if (photoView == null) {
                                    photoView = new ImageTouchView(context);
                                    photoView.setScaleType(ImageView.ScaleType.MATRIX);
                                    initPhotoViewListener();
                                    addView(photoView, getPhotoLayoutParams());
                                } else
                                    updateViewLayoutParams(photoView, getPhotoLayoutParams());

                                // Gesture support is added only here, so enableTouch must be
                                // called before the refresh that creates or updates the photo
                                // view.
                                if (touchEnabled) {
                                    photoView.addTouchSupport();
                                    photoView.enableGesture(true);
                                }

                                if (item != null && item.getPhotos() != null && item.getPhotos().size() > 0) {
                                    if (viewOptions.showAddPhoto && addPhotoView != null && addPhotoView.getParent() != null)
                                        removeView(addPhotoView);

                                    // mugItem only one photo now
                                    CartItem cartItem = mugItem.getCartItem(0);
                                    // Remote photos load from their preview URL; local photos load
                                    // from their URI without disk caching.
                                    if (cartItem != null) {
                                        String url = cartItem.getPreview();
                                        DisplayImageOptions options = photoOptions;
                                        if (cartItem.getSource() == Source.Local) {
                                            url = cartItem.getUri();
                                            options = localPhotoOptions;
                                        }

                                        // The bitmap is cleared only when the URL changes, so
                                        // reloading the same photo does not flash blank.
                                        if (url == null || !url.equals(photoView.getTag()))
                                            photoView.setImageBitmap(null);

                                        photoView.setTag(url);

                                        doLoadImage(url, new ImageSize(PurpleRainApp.isResumed ? width : width,
                                                PurpleRainApp.isResumed ? height : height), options,
                                                new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String imageUri, View view) {
                                                super.onLoadingStarted(imageUri, view);
                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                super.onLoadingFailed(imageUri, view, failReason);
                                                showProgress(false);
                                                if (loadListener != null)
                                                    loadListener.onImageLoadingFailed(MugView.this);
                                            }

                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);

                                                // Result from an earlier photo URL; dropped.
                                                if (!imageUri.equals(photoView.getTag()))
                                                    return;

                                                photoView.setVisibility(View.VISIBLE);
                                                setBackgroundResource(android.R.color.white);
                                                // PNG sources use normal mode; all other sources use
                                                // frame mode.
                                                photoView.setCustomPhotoViewMode(AndroidUtils.isPNG(imageUri) ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE);
                                                // Installs the bitmap with a new edit helper and
                                                // restores any stored crop.
                                                resetImageTouchView(photoView, loadedImage);

                                                showProgress(false);

                                                // For items with a photo, this is where the load
                                                // listener hears that the whole mug finished
                                                // loading.
                                                if (loadListener != null)
                                                    loadListener.onImageLoadingComplete(MugView.this);

                                                // Give a warning if photo is not clear enough
                                                if (item.getPhotos() != null && item.getPhotos().size() > 0) {
                                                    // Reruns the resolution check with the crop stored
                                                    // on the first photo, using the same size derivation
                                                    // as initPhotoViewListener.
                                                    try {
                                                        PhotoEditHelper.ImageMeta mmeta = item.getPhotos().get(0).getEditInfo();

                                                        // Retrieve desire sizeType
                                                        float sizeW = Float.parseFloat(UpsellManager.getInstance()
                                                                .getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                                                        float sizeH = Float.parseFloat(UpsellManager.getInstance()
                                                                .getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                                                        String desireSizeType = sizeW * template.getPhotoSlots().get(0).width
                                                                + "x" + sizeH * template.getPhotoSlots().get(0).height;
                                                        boolean lowResWarn = getWarningMessagePhoto(desireSizeType, getMugItem()
                                                                .getCartItem(0), mmeta);
                                                        showWarnning(lowResWarn); // mug image convert to print size for crop, will lost some quality
                                                    } catch (NumberFormatException e) {
                                                        showWarnning(false);
                                                        e.printStackTrace();
                                                    }
                                                } else
                                                    showWarnning(false);

                                                // Raises the layers again, because children may have
                                                // been added after the refresh's own
                                                // bringViewsToFront call.
                                                bringViewsToFront();
                                            }
                                        });
                                    }
                                } else if (photoView != null) {
                                    // With no photo, the previous bitmap and face data are cleared
                                    // and the warning is hidden.
                                    photoView.setImageBitmap(null);
                                    photoView.resetFaceInfo();

                                    // Set warnning appear
                                    showWarnning(false);
                                }
                            }

                            // Updating addphoto image layout param for actual mask size
                            if (!isPureCaptionTemplate() && (item == null || item.getPhotos() == null || item
                                    .getPhotos().size() <= 0)) {
                                // The placeholder is reused if it is still attached. Otherwise it
                                // is inflated and added at the photo slot rectangle. Either way it
                                // is then scaled by the slot's imageScale.
                                if (viewOptions.showAddPhoto) {
                                    if (addPhotoView != null && addPhotoView.getParent() != null) {
                                        // only update layoutparams to save cpu time
                                        addPhotoView.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(addPhotoView, getPhotoLayoutParams());
                                    } else {
                                        addPhotoView = new LinearLayout(context);
                                        addPhotoView.setVisibility(View.VISIBLE);
                                        View addImageView = LayoutInflater.from(context).inflate(
                                                R.layout.view_holidaycard_addimage, null);
                                        LinearLayout.LayoutParams viewLp = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT);
                                        viewLp.gravity = Gravity.CENTER;
                                        addPhotoView.addView(addImageView, viewLp);

                                        LayoutParams lp = getPhotoLayoutParams();
                                        addView(addPhotoView, lp);
                                    }

                                    MugLayoutTemplate photoSlot = template.getDefaultPhotoSlot();
                                    addPhotoView.setScaleX(photoSlot.imageScale);
                                    addPhotoView.setScaleY(photoSlot.imageScale);
                                }

                                if (photoView != null) {
                                    photoView.setImageBitmap(null);
                                    photoView.resetFaceInfo();

                                    // Set warnning appear
                                    showWarnning(false);
                                }
                            }

                            // The first load adds the mask at the full view size; later loads only
                            // resize it.
                            ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                            if (lp == null) {
                                lp = new ViewGroup.LayoutParams(width, height);
                                addView(maskView, lp);
                            } else {
                                lp.width = width;
                                lp.height = height;
                                updateViewLayoutParams(maskView, lp);
                            }

                            maskView.setBackgroundResource(android.R.color.transparent);
                            maskView.setImageBitmap(loadedImage);

                            // Set caption visible for anyway, like you can tell
                            // photo added or not by highlight
                            if (template.getCaptionSlots().size() > 0) {
                                // A caption text view is made whenever the template has a caption
                                // slot, even with captions disabled. The bordered wrapper,
                                // anchored top-left, is added only when captions are enabled.
                                if (captionEnabled) {
                                    if (captionView == null) {
                                        captionView = new MyTextView(context);
                                        captionView.setVisibility(View.VISIBLE);
                                        addView(captionView, getCaptionLayoutParams());
                                    } else {
                                        captionView.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(captionView, getCaptionLayoutParams());
                                    }

                                    if (captionWrapperView == null) {
                                        captionWrapperView = new LinearLayout(context);
                                        captionWrapperView.setContentDescription("m_captionWraperView");
                                        captionWrapperView.setVisibility(View.VISIBLE);
                                        addView(captionWrapperView, getCaptionWrapperLayoutParams());
                                    } else {
                                        captionWrapperView.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(captionWrapperView, getCaptionWrapperLayoutParams());
                                    }

                                    captionWrapperView.setGravity(Gravity.TOP | Gravity.LEFT);
                                    captionWrapperView.setBackgroundResource(R.drawable.border_text_slot);
                                } else {
                                    if (captionView == null) {
                                        captionView = new MyTextView(context);
                                        captionView.setVisibility(View.VISIBLE);
                                        addView(captionView, getCaptionLayoutParams());
                                    } else {
                                        captionView.setVisibility(View.VISIBLE);
                                        updateViewLayoutParams(captionView, getCaptionLayoutParams());
                                    }
                                }

                                // Text is applied only when the item has captions; otherwise the
                                // view keeps what it showed before.
                                if (item != null && item.getTexts() != null && item.getTexts().size() > 0)
                                    refreshCaption();
                            }

                            // Add warning view for unqualified image
                            if (warningView == null) {
                                // The warning badge is inflated once, centered and hidden.
                                // showWarnning toggles it afterwards, and tapping it opens a
                                // low-resolution dialog with a single OK button.
                                warningView = (LinearLayout) LayoutInflater.from(context).inflate(
                                        R.layout.view_upsell_warning, null);
                                LayoutParams warningParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                        LayoutParams.WRAP_CONTENT);
                                warningParams.gravity = Gravity.CENTER;
                                addView(warningView, warningParams);
                                warningView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                                        builder.setMessage(R.string.low_resolution_message).setPositiveButton(
                                                R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            dialog.dismiss();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                        Dialog d = builder.create();
                                        d.show();
                                    }
                                });
                                warningView.setVisibility(View.GONE);
                            }

                            // Add frame view
                            if (frameView == null) {
                                // The frame layer reuses this view's own layout params, which
                                // refreshMugViewSize has just set to width by height, and it stays
                                // hidden.
                                frameView = new ImageView(context);
                                frameView.setScaleType(ImageView.ScaleType.FIT_XY);
                                addView(frameView, getLayoutParams());
                            } else
                                updateViewLayoutParams(frameView, getLayoutParams());

                            frameView.setVisibility(View.GONE);

                            // with a photo, the progress bar is hidden when the photo finishes loading
                            if (item == null || item.getPhotos() == null || item.getPhotos().size() <= 0) {
                                // hide progress bar if no photo to load
                                showProgress(false);
                                // Without a photo there is no second load, so completion is
                                // reported as soon as the mask is in place.
                                if (loadListener != null)
                                    loadListener.onImageLoadingComplete(MugView.this); // notify template mug loading finished
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // A mask failure clears progress so the overlay does not stay up, then
                            // tells the load listener.
                            showProgress(false);
                            if (loadListener != null)
                                loadListener.onImageLoadingFailed(MugView.this);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            // Progress is shown before the mask arrives. It is hidden on failure,
                            // after the photo loads, or at the end of the mask callback when there
                            // is no photo.
                            showProgress(true);
                            if (loadListener != null)
                                loadListener.onImageLoadingStarted(MugView.this);
                        }
                    });

        } else {
            // draw empty layer, available color selection, no photo insert and frame layer

            // Decide which asset should be seen according photo added or not
            // Save ImageView url in tag
            String url = template.getSampleUrl();
            // Sample branch: when a color is chosen, that color option's thumbnail replaces the
            // template sample.
            if (item != null && !TextUtils.isEmpty(item.getColor()) && template.hasColorOptions()) {
                url = item.getColorOption_Thumbnail(item.getColor());
            }

            if (!url.equals(maskView.getTag())) {
                maskView.setImageBitmap(null);
                hideView();
            }

            maskView.setTag(url);
            doLoadImage(url, new ImageSize((int) template.getWidth(), (int) template.getHeight()),
                    maskOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            showProgress(true);
                            if (loadListener != null)
                                loadListener.onImageLoadingStarted(MugView.this);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            showProgress(false);
                            if (loadListener != null)
                                loadListener.onImageLoadingFailed(MugView.this);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Logger2.logDebug(TAG, "internalRefresh--->sample mask, " + loadedImage.getWidth() + ", "
                                    + loadedImage.getHeight());
                            if (!imageUri.equals(maskView.getTag()))
                                return;

                            // resize mug view if necessary
                            refreshMugViewSize(loadedImage);

                            ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                            // In this branch a mask view that has lost its parent is added again
                            // even if it still has layout params.
                            if (lp == null || maskView.getParent() == null) {
                                lp = new ViewGroup.LayoutParams(width,
                                        height);
                                addView(maskView, lp);
                            } else {
                                lp.width = width;
                                lp.height = height;
                                updateViewLayoutParams(maskView, lp);
                            }

                            maskView.setBackgroundResource(android.R.color.transparent);
                            maskView.setImageBitmap(loadedImage);

                            // Add frame view
                            if (frameView == null) {
                                frameView = new ImageView(context);
                                frameView.setScaleType(ImageView.ScaleType.FIT_XY);
                                addView(frameView, getLayoutParams());
                            } else
                                updateViewLayoutParams(frameView, getLayoutParams());

                            frameView.setVisibility(View.GONE);

                            // The sample path loads no photo, so completion is reported once the
                            // sample is shown.
                            showProgress(false);

                            if (loadListener != null)
                                loadListener.onImageLoadingComplete(MugView.this);
                        }
                    });
        }

        // Runs right after the load starts. If the loader serves the image from its memory cache,
        // the callbacks may already have added children by this point.
        bringViewsToFront();
    }

    /**
     * Returns false in this class, so only a photo, a caption-only template or forceRefresh
     * selects the mask-layer path.
     */
    protected boolean isCaptionEdited() {
        return false;
    }

    /**
     * A null item counts as no photo. A caption-only template counts as added, so internalRefresh
     * takes the mask-layer path and builds the clickable caption slot.
     */
    public boolean isPhotoAdded() {
        if (mugItem == null)
            return false;

        // for pure caption template return true to active slot click
        if (isPureCaptionTemplate())
            return true;

        boolean r = (mugItem.getPhotos() != null && mugItem.getPhotos().size() > 0);
        return r;
    }

    /**
     * A null or empty photo slot list marks a caption-only template.
     */
    public boolean isPureCaptionTemplate() {
        ArrayList<MugLayoutTemplate> list = template.getPhotoSlots();
        if (list == null || list.size() <= 0)
            return true;

        return false;
    }

    public void refresh() {
        // This method refresh view to apply configuration change
        internalRefresh();
    }

    /**
     * Needs captionView from a completed mask load. Sets the first caption's text, font, typeface
     * and color, then fits the text to the slot and applies the fitted text and font size.
     */
    public void refreshCaption() {
        if (template.getCaptionSlots().size() <= 0)
            return;
        // With captions disabled, the text view is resized here; in enabled mode internalRefresh
        // sets its params.
        if (!captionEnabled) {
            LayoutParams lp = getCaptionLayoutParams();
            updateViewLayoutParams(captionView, lp);
        }

        captionView.setBackgroundDrawable(null);

        ArrayList<MugCaption> captions = mugItem.getTexts();
        if (captions == null || captions.isEmpty()) {
            Logger2.logError(TAG, "refreshCaption--->captions==null!");
            return;
        }

        MugCaption caption = captions.get(0); // only 1 caption
        if (captionView instanceof MyTextView) {
            String text;
            // The content is used once it has been edited locally or is non-empty; an untouched
            // empty caption shows the slot's default text.
            if (caption.isLocalEdited() || !TextUtils.isEmpty(caption.getContent())) {
                text = caption.getContent();
            } else {
                // if remote set text to empty string, use defaultTextKey to reset text
                text = template.getDefaultCaptionSlot().defaultTextKey;
            }
            ((MyTextView) captionView).setText(text);

            ((MyTextView) captionView).setSlot(template.getDefaultCaptionSlot());
            ((MyTextView) captionView).setFont(caption.getFont());
            captionView.setTypeface(FontCacheManager.getInstance().loadTypeface(template.getDefaultCaptionSlot().faceUrl));
            // Without a chosen mug color or color options, the caption's own hex color is used;
            // otherwise the color option's font color is used.
            captionView.setTextColor(TextUtils.isEmpty(mugItem.getColor()) || !template.hasColorOptions() ? AndroidUtils.colorWithHexString(caption.getColor()) : mugItem.getColorOption_FontColor(mugItem.getColor()));
            ((MyTextView) captionView).setTextAlign(69632);
            captionView.setSingleLine(true);

            // The fitter reads its text from captionView, so the setText above must happen before
            // this call.
            FitResult result = refreshCaptionContentAndFontSize(template.getDefaultCaptionSlot(), caption,
                    captionView);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
            // When a locally edited caption's text is changed by the fitter, the fitted text is
            // written back to the model so it matches what is shown.
            if (caption.isLocalEdited() && !result.text.equalsIgnoreCase(caption.getContent())) {
                try {
                    caption.setContent(result.text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((MyTextView) captionView).setText(result.text);
            ((MyTextView) captionView).contentSizeToFit(result.scale, caption.getFont(), false);
        }
    }

    /**
     * Fits the caption against the slot measured at a stored base mug size, then scales the font
     * to the current width. Example: base width 500 and view width 1000 give ratio 2, so a fitted
     * 20 px font becomes 40 px. Without a stored base width the current width is used and the
     * ratio stays 1. Returns null if any argument is null.
     */
    protected FitResult refreshCaptionContentAndFontSize(CaptionSlot slot, MugCaption caption, TextView editText) {
        if (slot == null || caption == null || editText == null) {
            Logger2.logError(TAG, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }

        if (captionHelper == null)
            captionHelper = new MugCaptionFitter();

        // Both base sizes come from app preferences and read 0 when unset.
        int defaultWidth = AppPreferences.instance().getInt("mug_base_width", 0);
        int defaultHeight = AppPreferences.instance().getInt("mug_base_height", 0);
        float ratio = 1f;
        if (defaultWidth == 0) {
            defaultWidth = width;
        } else
            ratio = width / (float) defaultWidth;

        if (defaultHeight == 0)
            defaultHeight = height;

        captionHelper.slotKey = slot.slotName2;
        captionHelper.text = editText.getText() == null ? "" : editText.getText().toString();
        // The bounds are the slot size in base pixels, so the fit result does not depend on the
        // current view width until the ratio is applied.
        captionHelper.bounds = new RectF(0, 0, defaultWidth * slot.width, defaultHeight * slot.height);
        captionHelper.captionInfo = slot;
        captionHelper.caption = caption;
        captionHelper.fitToWidth = false;
        FitResult result = captionHelper.run();

        if (Float.compare(ratio, 1f) != 0)
            result.fontSize *= ratio;
        return result;
    }

    /**
     * Sets this view's own layout params to the init width and height, creating plain params when
     * there are none, whatever the bitmap's size.
     */
    protected void refreshMugViewSize(Bitmap loadedImage) {
        // Resize mugview for actual mask size
        ViewGroup.LayoutParams selfLp = getLayoutParams();
        if (selfLp == null) {
            selfLp = new ViewGroup.LayoutParams(width, height);
        } else {
            selfLp.width = width;
            selfLp.height = height;
        }

        setLayoutParams(selfLp);
    }

    /**
     * Re-syncs the photo slot after the item's photo changes. With a photo and load2Edit set, the
     * bitmap is reloaded and a new edit helper built. With load2Edit clear, the current helper
     * just gets the stored crop again. With no photo, the placeholder is shown. Returns early
     * without a cart item or for a caption-only template.
     */
    public void refreshPhoto(final boolean load2Edit, final PhotoLoadListener listener) {
        // mugItem only one photo now
        CartItem cartItem = mugItem.getCartItem(0);
        if (cartItem == null) {
            Logger2.logError(TAG, "refreshPhoto--->cartItem==null!");
            return;
        }

        if (isPureCaptionTemplate())
            return;

        if (cartItem != null && mugItem.getPhotos() != null && mugItem.getPhotos().size() > 0) {
            if (viewOptions.showAddPhoto && addPhotoView != null && addPhotoView.getParent() != null)
                removeView(addPhotoView);

            if (load2Edit) {
                String url = cartItem.getPreview();
                DisplayImageOptions options = photoOptions;
                if (cartItem.getSource() == Source.Local) {
                    url = cartItem.getUri();
                    options = localPhotoOptions;
                }

                doLoadImage(url, new ImageSize(PurpleRainApp.isResumed ? width : width,
                        PurpleRainApp.isResumed ? height : height), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        // These callbacks report to the PhotoLoadListener passed in, not to the
                        // loadListener given to init.
                        showProgress(true);
                        if (listener != null)
                            listener.onPhotoLoadingStarted(MugView.this);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        showProgress(false);
                        if (listener != null)
                            listener.onPhotoLoadingFailed(MugView.this);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // Needs photoView, which an earlier mask load creates.
                        setBackgroundResource(android.R.color.white);
                        photoView.setCustomPhotoViewMode(AndroidUtils.isPNG(imageUri) ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE);
                        resetImageTouchView(photoView, loadedImage);

                        showProgress(false);

                        if (listener != null)
                            listener.onPhotoLoadingComplete(MugView.this);

                        // Give a warning if photo is not clear enough
                        if (mugItem.getPhotos() != null && mugItem.getPhotos().size() > 0) {
                            try {
                                PhotoEditHelper.ImageMeta mmeta = mugItem.getPhotos().get(0).getEditInfo();

                                // Retrieve desire sizeType
                                float sizeW = Float.parseFloat(UpsellManager.getInstance()
                                        .getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                                float sizeH = Float.parseFloat(UpsellManager.getInstance()
                                        .getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                                String desireSizeType = sizeW * template.getPhotoSlots().get(0).width
                                        + "x" + sizeH * template.getPhotoSlots().get(0).height;
                                boolean lowResWarn = getWarningMessagePhoto(desireSizeType, getMugItem()
                                        .getCartItem(0), mmeta);
                                showWarnning(lowResWarn); // mug image convert to print size for crop, will lost some quality
                            } catch (NumberFormatException e) {
                                showWarnning(false);
                                e.printStackTrace();
                            }
                        } else
                            showWarnning(false);
                    }
                });
            } else {
                // Update ImageTouchView bitmap for future edit preview, ReInit a default PhotoEditHelper
                ImageTouchView cafw = photoView;
                // Has no effect if the photo view was never created.
                resetImageTouchViewEditHelper(cafw);
            }
        } else {
            if (viewOptions.showAddPhoto) {
                if (addPhotoView != null && addPhotoView.getParent() != null) {
                    // only update layoutparams to save cpu time
                    updateViewLayoutParams(addPhotoView, getPhotoLayoutParams());
                } else {
                    addPhotoView = new LinearLayout(context);
                    View addImageView = LayoutInflater.from(context).inflate(R.layout.view_holidaycard_addimage, null);
                    LinearLayout.LayoutParams viewLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    viewLp.gravity = Gravity.CENTER;
                    addPhotoView.addView(addImageView, viewLp);

                    LayoutParams lp = getPhotoLayoutParams();
                    addView(addPhotoView, lp);
                }

                MugLayoutTemplate photoSlot = template.getDefaultPhotoSlot();
                addPhotoView.setScaleX(photoSlot.imageScale);
                addPhotoView.setScaleY(photoSlot.imageScale);

                // Clearing the drawable leaves only the placeholder visible in the slot.
                if (photoView != null)
                    photoView.setImageDrawable(null); // only show addphotoview to clear selected photo
            }
        }

    }

    /**
     * Swaps in both the cached item and the remote template for the id, then reruns
     * internalRefresh with the existing size, options and listener.
     */
    public void refreshTemplate(String templateId) {
        MugItem item = MugItemCache.getInstance().getMugItem(templateId);
        LayoutTemplate _template = RemoteConfig.getMugTemplate(templateId);
        mugItem = item;
        template = _template;
        refresh();
    }

    /**
     * Sets the bitmap and replaces the view's edit helper with a FrameEditHelper sized to the
     * photo slot, with no bleed and a size type such as 500x400 taken from the slot pixels. A crop
     * stored on the default photo is restored. Otherwise the crop is computed and stored as the
     * photo's edit info, so later loads reuse it.
     */
    protected void resetImageTouchView(ImageTouchView cafw, Bitmap bitmap) {
        cafw.setImageBitmap(bitmap);
        // Full replace photoView's editHelper instance
        PhotoEditHelper ped = null;

        LayoutParams lp = getPhotoLayoutParams();
        ped = new FrameEditHelper();

        ped.setViewSize(new ViewSize(lp.width, lp.height));
        ped.setBleeding(new RectF(0, 0, 0, 0));
        ped.setFrameSize(new ViewSize(lp.width, lp.height));
        ped.setSizeType(String.format(Locale.getDefault(), "%dx%d", lp.width, lp.height));
        ped.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        CartItem cartItem = mugItem.getCartItem(0);
        ped.initFaceInfo(cartItem);

        if (cartItem != null && mugItem.getDefaultPhoto().getEditInfo() != null) {
            // Retrieve initial preset edit info, This is the final edit info
            ped.setRelativeMeta(mugItem.getDefaultPhoto().getEditInfo());
        } else {
            // reset onetime, face detect and applylimit
            ped.ResetMeta();
            // Reset, detect, then limit: the no-blank limit is applied last, to whatever crop
            // detection produced.
            ped.doFaceDetect();
            ped.applyNoBlankLimit();

            // Set an default editInfo for current photo
            mugItem.getDefaultPhoto().setEditInfo(ped.getRelativeMeta());
        }

        cafw.setInitialMaskHelper_AlwaysApplyFilter(ped);
    }

    /**
     * Reapplies the item's stored crop and face info to the view's current helper without
     * reloading the bitmap; any exception is printed and swallowed.
     */
    protected void resetImageTouchViewEditHelper(ImageTouchView cafw) {
        if (cafw == null)
            return;
        try {
            // Update a default PhotoEditHelper relative meta to cartitem
            PhotoEditHelper ped = cafw.getMaskHelper();
            if (ped == null)
                Logger2.logError(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");

            // mugItem only one photo now
            CartItem cartItem = mugItem.getCartItem(0);

            // Retrieve initial preset edit info, This is the final edit info
            if (cartItem != null && mugItem.getDefaultPhoto().getEditInfo() != null)
                ped.setRelativeMeta(mugItem.getDefaultPhoto().getEditInfo());

            // Init face info for face detect
            if (ped != null)
                ped.initFaceInfo(cartItem);

            cafw.setInitialMaskHelper_AlwaysApplyFilter(ped);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setPhotoChangedListener(ImageChangeListener listener) {
        photoChangeListener = listener;
    }

    /**
     * The overlay covers the whole view at its init size. It is inflated once, resized on later
     * calls, and raised above the other children when shown.
     */
    public void showProgress(boolean show) {
        LayoutParams lp = new LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;

        if (progressView == null) {
            progressView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_holidaycard_loading, null);
            addView(progressView, lp);
        } else
            updateViewLayoutParams(progressView, lp);

        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show)
                progressView.bringToFront();
        }
    }

    /**
     * Has no effect until the mask-loaded callback has created the warning view; with showWarning
     * off, the badge stays hidden.
     */
    public void showWarnning(boolean show) {
        if (warningView == null)
            return;
        if (viewOptions.showWarning) {
            warningView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            warningView.setVisibility(View.GONE);
        }

    }

    /**
     * Resizes a child. If the view is not a child of this view, it is attached with these params
     * instead, and failures while attaching are ignored.
     */
    protected void updateViewLayoutParams(View view, ViewGroup.LayoutParams viewLp) {
        try {
            updateViewLayout(view, viewLp);
        } catch (Exception e) {
            // view is not a child of this mug view, attach it again
            try
            {
                ViewParent parent = view.getParent();
                // A view must be removed from its current parent before addView accepts it.
                if (parent != null)
                {
                    ((ViewGroup) parent).removeView(view);
                }
                addView(view, viewLp);
            }
            catch (Exception ignored)
            {}
        }
    }

}
