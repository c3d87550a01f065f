/*
 * Renders a pillow product preview as a stack of child views on a FrameLayout: a user photo in a
 * touchable ImageTouchView, an add-photo placeholder, a mask image, a caption text view with an
 * optional bordered wrapper, a low-resolution warning badge, a progress spinner and an overlay.
 * Callers set it up through init, which stores the item, template, pixel size and options and then
 * runs internalRefresh; refresh, refreshTemplate and refreshAfterScreenRotate run the same path
 * later. Bitmaps arrive asynchronously from Universal Image Loader, and each load callback
 * compares the target view's tag with its URI so that results of a superseded request are dropped.
 * Photo crop and zoom live on the item's default photo as relative edit meta, so they are restored
 * on every reload, and each load or edit recomputes the low-resolution warning from the first
 * SKU's print size.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.view;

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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.Cart;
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
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItem;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowPhoto;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.PillowTextFitter;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.PhotoSlot;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 * The constructors only build the FrameLayout. init must run before anything else, because
 * internalRefresh, the layout-param helpers and every refresh method read the template, item,
 * context and pixel size that init stores.
 */
public class PillowView extends FrameLayout
{
    private static final String TAG = "PillowView";
    
    /**
     * Extra margin in pixels, 20 dp converted once when the class loads. getCaptionLayoutParams
     * grows the caption view by this amount on every side, so at density 2 the caption box gains
     * 40 px on each edge.
     */
    public static float padding = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f);
    
    /**
     * Flags that init copies into config. They control whether the empty photo slot shows an
     * add-photo placeholder, whether the full mask is loaded even before any content exists,
     * whether the low-resolution badge may appear, and whether the caption gets its bordered,
     * clickable wrapper.
     */
    public static class PillowViewOptions
    {
        boolean showPlaceholder;
        /**
         * When true, internalRefresh takes the full mask-layer path even if the item has no photo
         * and no edited caption.
         */
        boolean forceRefresh;
        boolean showWarning;
        /**
         * Copied into captionEnabled by init, where it decides whether the caption slot also gets
         * a bordered wrapper that takes clicks.
         */
        boolean captionOnly;
        
        public PillowViewOptions()
        {
            this(false, false, false, false);
        }
        
        public PillowViewOptions(boolean showPlaceholder, boolean forceRefresh, boolean showWarning, boolean captionOnly)
        {
            this.showPlaceholder = showPlaceholder;
            this.forceRefresh = forceRefresh;
            this.showWarning = showWarning;
            this.captionOnly = captionOnly;
        }
    }
    
    /**
     * Supplies the mask URLs, the photo and caption slots as fractions of the view size, and the
     * optional colour variants. refreshTemplate replaces it.
     */
    protected LayoutTemplate template;
    protected PillowItem item;
    
    protected ImageView maskView;
    protected ImageTouchView photoView;
    protected TextView captionView;
    
    protected LinearLayout addPhotoPlaceholder;
    protected ImageView overlayView;
    protected LinearLayout warningView;
    protected FrameLayout progressView;
    protected LinearLayout captionWrapper;
    
    protected final String sizeKey = "size_pillow";
    protected final int defaultIndex = 0;
    protected boolean captionEnabled = true;
    protected boolean touchEnabled = false;
    protected boolean editable = false;
    protected PillowViewOptions config = new PillowViewOptions();
    /**
     * Pixel size of the whole pillow. All slot fractions are multiplied by these values, and
     * refreshAfterScreenRotate is the only method besides init that changes them.
     */
    protected int width;
    protected int height;
    
    /**
     * Stored by init and used for every child view and dialog created here. The constructors do
     * not set it, so views built before init would get a null context.
     */
    protected Context context;
    protected ImageLoadingListener imageListener;
    protected PhotoChangedListener photoChangedListener;
    
    /**
     * Mask and remote-photo loads decode to ARGB_8888 at the exact requested size and cache both
     * in memory and on disk. resetViewBeforeLoading has no visible effect here, because
     * doLoadImage loads into a NonViewAware rather than a view.
     */
    protected final DisplayImageOptions maskOptions = new DisplayImageOptions.Builder()
    .resetViewBeforeLoading(true)
    .cacheInMemory(true)
    .cacheOnDisk(true)
    .considerExifParams(true)
    .imageScaleType(ImageScaleType.EXACTLY)
    .bitmapConfig(Bitmap.Config.ARGB_8888)
    .displayer(new SimpleBitmapDisplayer())
    .build();
    
    protected final DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
    .resetViewBeforeLoading(true)
    .cacheInMemory(true)
    .cacheOnDisk(true)
    .considerExifParams(true)
    .imageScaleType(ImageScaleType.EXACTLY)
    .bitmapConfig(Bitmap.Config.ARGB_8888)
    .displayer(new SimpleBitmapDisplayer())
    .build();
    
    /**
     * Used when the cart item's source is Local. It loads the URI from the cart item instead of
     * the preview URL and caches the result only in memory, not on disk.
     */
    protected final DisplayImageOptions localPhotoOptions = new DisplayImageOptions.Builder()
    .resetViewBeforeLoading(true)
    .cacheInMemory(true)
    .cacheOnDisk(false)
    .considerExifParams(true)
    .imageScaleType(ImageScaleType.EXACTLY)
    .bitmapConfig(Bitmap.Config.ARGB_8888)
    .displayer(new SimpleBitmapDisplayer())
    .build();
    
    /**
     * Reused for every caption fit. refreshCaptionContentAndFontSize overwrites all of its inputs
     * before each run and recreates it if it has been set to null.
     */
    protected PillowTextFitter captionFitter = new PillowTextFitter();
    
    public PillowView(Context context)
    {
        super(context);
    }
    
    public PillowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public PillowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Entry point for callers. It stores every argument, replacing the default options object, and
     * starts a refresh at once. The image listener set here receives the started, failed and
     * complete events from internalRefresh.
     */
    public void init(Context context, PillowItem item, LayoutTemplate template, int width, int height, PillowViewOptions config, ImageLoadingListener imageListener)
    {
        this.context = context;
        this.item = item;
        this.template = template;
        this.width = width;
        this.height = height;
        this.imageListener = imageListener;
        this.config = config;
        // The caption wrapper depends on the captionOnly flag, not on whether the template has
        // caption slots. Those slots are checked separately before any caption view is built.
        this.captionEnabled = this.config.captionOnly;
        internalRefresh();
    }
    
    /**
     * Picks one of two paths. Once the item has a photo or an edited caption, or forceRefresh is
     * set, it loads the template's mask layer and builds every child view inside the load
     * callback. Otherwise it loads only the sample or colour thumbnail as a static preview. The
     * gray background stays until a photo loads and switches it to white. The mask ImageView is
     * created here but added to the layout only once a mask bitmap arrives.
     */
    protected void internalRefresh()
    {
        setBackgroundResource(android.R.color.darker_gray);
        if(maskView == null)
        {
            maskView = new ImageView(getContext());
        }
        
        // isPhotoAdded returns true for a template with no photo slots, so a caption-only template
        // with a non-null item always takes the full path.
        if((item != null && (isPhotoAdded() || isCaptionEdited())) || config.forceRefresh)
        {
            String maskUrl = template.getMaskLayer();
            // A colour chosen on the item overrides the template's default mask, but only when the
            // template offers colour options. Without them the colour is ignored.
            if(!TextUtils.isEmpty(item.getColor()) && template.hasColorOptions())
            {
                maskUrl = item.getColorOption_MaskLayer(item.getColor());
            }
            
            // A different URL from the one shown now clears the mask and hides the photo,
            // placeholder, caption and warning, so parts of the old template are not shown with
            // the new mask while it loads.
            if(!maskUrl.equals(maskView.getTag()))
            {
                maskView.setImageBitmap(null);
                hideView();
            }
            
            // The tag records the newest requested URL. A callback whose imageUri no longer
            // matches it belongs to an older request and returns early.
            maskView.setTag(maskUrl);
            // The callback reads this final copy of the item. If item is replaced before the load
            // ends, the tag check usually stops the stale callback, because a new mask URL has
            // been set.
            final PillowItem pillowItem = item;
            
            doLoadImage(maskUrl, new ImageSize((int) template.getWidth(), (int) template.getHeight()), maskOptions, new SimpleImageLoadingListener()
            {
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger2.logDebug(TAG, "internalRefresh--->real mask, " + loadedImage.getWidth() + ", " + loadedImage.getHeight());
                    // Drops the result of a superseded mask request. Without this check an older
                    // template's mask could land on top of a newer one.
                    if(!imageUri.equals(maskView.getTag()))
                    {
                        return;
                    }
                    
                    // The bitmap is not used for sizing. The view's own layout params are set to
                    // the stored width and height.
                    refreshPillowViewSize(loadedImage);
                    
                    // Photo views exist only when the template has at least one photo slot. The
                    // photo view is created once, then only re-laid-out on later refreshes.
                    if(!isPureCaptionTemplate())
                    {
                        if(photoView == null)
                        {
                            photoView = new ImageTouchView(context);
                            photoView.setScaleType(ImageView.ScaleType.MATRIX);
                            
                            initPhotoViewListener();
                            
                            // The photo view fills the default photo slot. For example, a slot of
                            // width 0.8 and height 0.6 on a 1000x800 view gives an 800x480 child.
                            addView(photoView, getPhotoLayoutParams());
                        }
                        else
                        {
                            updateViewLayoutParams(photoView, getPhotoLayoutParams());
                        }
                        // Touch support is only ever switched on here. Calling enableTouch(false)
                        // later does not undo it, but dispatchTouchEvent then stops events before
                        // they reach the child.
                        if(touchEnabled)
                        {
                            photoView.addTouchSupport();
                            photoView.enableGesture(true);
                        }
                        
                        // A photo exists, so the placeholder is detached. Only the first cart item
                        // is shown, even if the item holds several photos.
                        if(pillowItem != null && pillowItem.getPhotos() != null && pillowItem.getPhotos().size() > 0)
                        {
                            if(config.showPlaceholder && addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null)
                            {
                                removeView(addPhotoPlaceholder);
                            }
                            Cart.CartItem cartItem = item.getCartItem(0);
                            
                            if(cartItem != null)
                            {
                                String url = cartItem.getPreview();
                                DisplayImageOptions options = photoOptions;
                                // Local photos load from their device URI with memory-only
                                // caching. All other sources load the preview URL.
                                if(cartItem.getSource() == Source.Local)
                                {
                                    url = cartItem.getUri();
                                    options = localPhotoOptions;
                                }
                                
                                // The old bitmap is cleared only when the URL changes, so
                                // reloading the same photo does not blank the view in between. A
                                // null URL still resets it, but doLoadImage then returns without
                                // loading anything.
                                if(url == null || !url.equals(photoView.getTag()))
                                {
                                    photoView.setImageBitmap(null);
                                }
                                photoView.setTag(url);
                                
                                // The photo is decoded at the full pillow size, not at the slot
                                // size. resetImageTouchView then fits the bitmap into the slot.
                                doLoadImage(url, new ImageSize(width, height), options, new SimpleImageLoadingListener()
                                {
                                    
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                    {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        // Ignores a photo that has since been replaced, using the
                                        // same tag rule as the mask.
                                        if(!imageUri.equals(photoView.getTag()))
                                        {
                                            return;
                                        }
                                        photoView.setVisibility(View.VISIBLE);
                                        setBackgroundResource(android.R.color.white);
                                        
                                        boolean isPng = AndroidUtils.isPNG(imageUri);
                                        // PNG files get the normal view mode and all other formats
                                        // get frame mode. The file type is judged from the URI
                                        // string alone.
                                        photoView.setCustomPhotoViewMode(isPng ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE);
                                        
                                        // Restores the saved crop and zoom, or works out a default
                                        // crop from face detection and stores it for later
                                        // refreshes.
                                        resetImageTouchView(photoView, loadedImage);
                                        
                                        showProgress(false);
                                        // The image listener hears completion here only when a
                                        // photo was loaded. When there is no photo, the mask
                                        // callback reports completion itself.
                                        if(imageListener != null)
                                        {
                                            imageListener.onImageLoadingComplete(PillowView.this);
                                        }
                                        if(pillowItem.getPhotos() != null && pillowItem.getPhotos().size() > 0)
                                        {
                                            try
                                            {
                                                PhotoEditHelper.ImageMeta meta = null;
                                                meta = pillowItem.getPhotos().get(0).getEditInfo();

                                                // The SKU's size strings are parsed and halved, then
                                                // multiplied by the slot fractions to form a "WxH"
                                                // string. For example, a width of "16" halved is 8,
                                                // and a slot width of 0.75 gives 6.0. A non-numeric
                                                // size falls to the catch below and hides the
                                                // warning.
                                                float _w = Float.parseFloat(com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                                                float _h = Float.parseFloat(com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                                                String RawSize = _w * template.getPhotoSlots().get(0).width + "x" + _h * template.getPhotoSlots().get(0).height;
                                                boolean flag = getWarningMessagePhoto(RawSize, getPillowItem().getCartItem(0), meta);
                                                showWarnning(flag);
                                            }
                                            catch (NumberFormatException e)
                                            {
                                                showWarnning(false);
                                                e.printStackTrace();
                                            }
                                        }
                                        else
                                        {
                                            showWarnning(false);
                                        }
                                        
                                        // Runs again after the asynchronous photo load, because
                                        // adding and updating children has changed their stacking
                                        // order since the first call.
                                        bringViewsToFront();
                                    }
                                    
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                                    {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        showProgress(false);
                                        if(imageListener != null)
                                        {
                                            imageListener.onImageLoadingFailed(PillowView.this);
                                        }
                                    }
                                    
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view)
                                    {
                                        super.onLoadingStarted(imageUri, view);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // The item has no photo, so any old photo bitmap and face data are
                            // cleared and the warning is hidden.
                            if(photoView != null)
                            {
                                photoView.setImageBitmap(null);
                                photoView.resetFaceInfo();
                                showWarnning(false);
                            }
                        }
                    }
                    // Handles an empty photo slot. The placeholder appears only when
                    // showPlaceholder is set, and it reuses the view already attached, otherwise
                    // building a new one from the add-image layout.
                    if(!isPureCaptionTemplate() && (pillowItem == null || pillowItem.getPhotos() == null || pillowItem.getPhotos().size() <= 0))
                    {
                        if(config.showPlaceholder)
                        {
                            if(addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null)
                            {
                                addPhotoPlaceholder.setVisibility(View.VISIBLE);
                                updateViewLayoutParams(addPhotoPlaceholder, getPhotoLayoutParams());
                            }
                            else
                            {
                                addPhotoPlaceholder = new LinearLayout(context);
                                addPhotoPlaceholder.setVisibility(View.VISIBLE);
                                
                                View addPhotoView = LayoutInflater.from(context).inflate(R.layout.view_holidaycard_addimage, null);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                lp.gravity = Gravity.CENTER;
                                addPhotoPlaceholder.addView(addPhotoView, lp);
                                addView(addPhotoPlaceholder, getPhotoLayoutParams());
                            }
                            // The placeholder is scaled by the default slot's imageScale around
                            // its centre, so a value of 0.5 draws it at half the slot size without
                            // changing its layout bounds.
                            PhotoSlot slot = template.getDefaultPhotoSlot();
                            addPhotoPlaceholder.setScaleX(slot.imageScale);
                            addPhotoPlaceholder.setScaleY(slot.imageScale);
                        }
                        
                        if(photoView != null)
                        {
                            photoView.setImageBitmap(null);
                            photoView.resetFaceInfo();
                            showWarnning(false);
                        }
                    }
                    // The mask is added to this layout when it has no layout params yet, which
                    // marks the first time it is shown. After that its size is just kept in step
                    // with the view's width and height.
                    ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                    if(lp == null)
                    {
                        lp = new ViewGroup.LayoutParams(width, height);
                        addView(maskView, lp);
                    }
                    else
                    {
                        lp.width = width;
                        lp.height = height;
                        updateViewLayoutParams(maskView, lp);
                    }
                    maskView.setBackgroundResource(android.R.color.transparent);
                    maskView.setImageBitmap(loadedImage);
                    
                    // Caption views are built only when the template defines a caption slot.
                    // captionView is laid out larger than the slot by padding on each side.
                    if(template.getCaptionSlots().size() > 0)
                    {
                        // With captionEnabled, the slot also gets a wrapper sized exactly to the
                        // slot, with a border drawable and a content description.
                        // addCaptionClickListener attaches clicks to it.
                        if(captionEnabled)
                        {
                            if(captionView == null)
                            {
                                captionView = new com.alnoro.freeprints.tools.MyTextView(context);
                                
                                captionView.setVisibility(View.VISIBLE);
                                addView(captionView, getCaptionLayoutParams());
                            }
                            else
                            {
                                captionView.setVisibility(View.VISIBLE);
                                updateViewLayoutParams(captionView, getCaptionLayoutParams());
                            }
                            if(captionWrapper == null)
                            {
                                captionWrapper = new LinearLayout(context);
                                
                                captionWrapper.setContentDescription("m_captionWraperView");
                                captionWrapper.setVisibility(View.VISIBLE);
                                addView(captionWrapper, getCaptionWrapperLayoutParams());
                            }
                            else
                            {
                                captionWrapper.setVisibility(View.VISIBLE);
                                updateViewLayoutParams(captionWrapper, getCaptionWrapperLayoutParams());
                            }
                            captionWrapper.setGravity(Gravity.LEFT | Gravity.TOP);
                            captionWrapper.setBackgroundResource(R.drawable.border_text_slot);
                        }
                        else
                        {
                            if(captionView == null)
                            {
                                captionView = new com.alnoro.freeprints.tools.MyTextView(context);
                                captionView.setVisibility(View.VISIBLE);
                                addView(captionView, getCaptionLayoutParams());
                            }
                            else
                            {
                                captionView.setVisibility(View.VISIBLE);
                                updateViewLayoutParams(captionView, getCaptionLayoutParams());
                            }
                        }
                        // The caption text is filled in only when the item carries at least one
                        // caption entry. Otherwise captionView stays in place with no text set
                        // here.
                        if(pillowItem != null && pillowItem.getTexts() != null && pillowItem.getTexts().size() > 0)
                        {
                            refreshCaption();
                        }
                    }
                    // The warning badge is built once, centred, and starts hidden. showWarnning
                    // returns early until this has run, so warnings computed before the first mask
                    // load are not shown.
                    if(warningView == null)
                    {
                        warningView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_upsell_warning, null);
                        LayoutParams warningLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        warningLp.gravity = Gravity.CENTER;
                        addView(warningView, warningLp);
                        // Tapping the badge opens a dialog explaining the low-resolution warning,
                        // with a single OK button that closes it.
                        warningView.setOnClickListener(new View.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(View v)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                                
                                builder.setMessage(R.string.low_resolution_message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        try
                                        {
                                            dialog.dismiss();
                                        }
                                        catch(Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        });
                        warningView.setVisibility(View.GONE);
                    }
                    if(overlayView == null)
                    {
                        overlayView = new ImageView(context);
                        overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The overlay takes this view's own layout params, so it covers the whole
                        // pillow with a FIT_XY image. This class always leaves it hidden.
                        addView(overlayView, getLayoutParams());
                    }
                    else
                    {
                        updateViewLayoutParams(overlayView, getLayoutParams());
                    }
                    overlayView.setVisibility(View.GONE);
                    // Without a photo there is no second load to finish, so the mask callback ends
                    // the progress spinner and reports completion itself.
                    if(pillowItem == null || pillowItem.getPhotos() == null || pillowItem.getPhotos().size() <= 0)
                    {
                        showProgress(false);
                        if(imageListener != null)
                        {
                            imageListener.onImageLoadingComplete(PillowView.this);
                        }
                    }
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                    showProgress(false);
                    if(imageListener != null)
                    {
                        imageListener.onImageLoadingFailed(PillowView.this);
                    }
                }
                
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                    // The spinner shows as soon as the mask load starts. Every completion or
                    // failure path in this class hides it again.
                    showProgress(true);

                    if(imageListener != null)
                    {
                        imageListener.onImageLoadingStarted(PillowView.this);
                    }
                }
            });
        }
        else
        {
            // Preview path: shows the template's sample image, or the colour-specific thumbnail,
            // as the mask without creating photo, placeholder, caption or warning views.
            String maskUrl = template.getSampleUrl();
            if(item != null && !TextUtils.isEmpty(item.getColor()) && template.hasColorOptions())
            {
                maskUrl = item.getColorOption_Thumbnail(item.getColor());
            }
            
            // Any change of sample URL hides the content views, because a previous full refresh
            // may have left them visible.
            if(!maskUrl.equals(maskView.getTag()))
            {
                maskView.setImageBitmap(null);
                hideView();
            }
            
            maskView.setTag(maskUrl);
            
            doLoadImage(maskUrl, new ImageSize((int) template.getWidth(), (int) template.getHeight()), maskOptions, new SimpleImageLoadingListener()
            {
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger2.logDebug(TAG, "internalRefresh--->sample mask, " + loadedImage.getWidth() + ", " + loadedImage.getHeight());
                    if(!imageUri.equals(maskView.getTag()))
                    {
                        return;
                    }
                    refreshPillowViewSize(loadedImage);
                    
                    ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                    // Unlike the full path, this path also re-adds the mask when it has params but
                    // has been detached from a parent.
                    if(lp == null || maskView.getParent() == null)
                    {
                        lp = new ViewGroup.LayoutParams(width, height);
                        addView(maskView, lp);
                    }
                    else
                    {
                        lp.width = width;
                        lp.height = height;
                        updateViewLayoutParams(maskView, lp);
                    }
                    maskView.setBackgroundResource(android.R.color.transparent);
                    maskView.setImageBitmap(loadedImage);
                    
                    if(overlayView == null)
                    {
                        overlayView = new ImageView(context);
                        overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(overlayView, getLayoutParams());
                    }
                    else
                    {
                        updateViewLayoutParams(overlayView, getLayoutParams());
                    }
                    overlayView.setVisibility(View.GONE);
                    
                    // There is no photo load on this path, so completion is reported as soon as
                    // the sample is shown.
                    showProgress(false);
                    if(imageListener != null)
                    {
                        imageListener.onImageLoadingComplete(PillowView.this);
                    }
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                    showProgress(false);
                    if(imageListener != null)
                    {
                        imageListener.onImageLoadingFailed(PillowView.this);
                    }
                }
                
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                    showProgress(true);

                    if(imageListener != null)
                    {
                        imageListener.onImageLoadingStarted(PillowView.this);
                    }
                }
            });
        }
        
        // Called right after the loads are requested, before their callbacks run. It only orders
        // the views that already exist, and each callback that adds views restacks them later.
        bringViewsToFront();
    }
    
    /**
     * Always false here. With this value, a new caption alone never switches internalRefresh to
     * the full mask path.
     */
    protected boolean isCaptionEdited()
    {
        return false;
    }
    
    /**
     * Each bringToFront moves that view to the top. The final order from bottom to top is photo,
     * placeholder, warning, mask, caption, caption wrapper, overlay, so the mask is drawn over the
     * photo and the caption over the mask. The progress view is not included. showProgress(true)
     * raises it on its own.
     */
    protected void bringViewsToFront()
    {
        if(photoView != null)
        {
            photoView.bringToFront();
        }
        if(addPhotoPlaceholder != null)
        {
            addPhotoPlaceholder.bringToFront();
        }
        if(warningView != null)
        {
            warningView.bringToFront();
        }
        if(maskView != null)
        {
            maskView.bringToFront();
        }
        if(captionView != null)
        {
            captionView.bringToFront();
        }
        if(captionWrapper != null && captionEnabled)
        {
            captionWrapper.bringToFront();
        }
        if(overlayView != null)
        {
            overlayView.bringToFront();
        }
    }
    
    /**
     * Lazily inflates a full-size, centred loading layout and updates its size on every call, so
     * it follows a change of width or height. It is raised above all other children only when
     * shown.
     */
    public void showProgress(boolean show)
    {
        LayoutParams lp = new LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;
        if(progressView == null)
        {
            progressView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_holidaycard_loading, null);
            addView(progressView, lp);
        }
        else
        {
            updateViewLayoutParams(progressView, lp);
        }
        if(progressView != null)
        {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            if(show)
            {
                progressView.bringToFront();
            }
        }
    }
    
    /**
     * The badge can only become visible when the showWarning option is set. Otherwise every call
     * hides it, whatever the computed result.
     */
    public void showWarnning(boolean show)
    {
        if(warningView == null)
        {
            return;
        }
        
        if(config.showWarning)
        {
            warningView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        else
        {
            warningView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Loads through a NonViewAware of the target size with crop scaling, so the library never
     * places the bitmap itself and every placement happens in the listener. An empty or null URI
     * is only logged, and the listener gets no callback at all, so no progress or completion event
     * follows.
     */
    protected void doLoadImage(String uri, ImageSize targetSize, DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener)
    {
        if(TextUtils.isEmpty(uri))
        {
            Logger2.logError(TAG, "doLoadImage--->uri==null!");
            return;
        }
        
        // The target size guides decoding only. The exact-scale options make the bitmap match this
        // size.
        NonViewAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(uri, imageAware, options, listener);
    }
    
    /**
     * Stores the flag read by dispatchTouchEvent and by the mask callback, which adds gesture
     * support to the photo. It does not trigger a refresh.
     */
    public void enableTouch(boolean enable)
    {
        this.touchEnabled = enable;
    }
    
    /**
     * With touch disabled, returning false consumes nothing and passes nothing to the children.
     * The photo, caption and warning then get no taps or gestures, and the event stays with the
     * parent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if(touchEnabled)
        {
            return super.dispatchTouchEvent(ev);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * A template with a null or empty photo-slot list counts as caption-only.
     */
    public boolean isPureCaptionTemplate()
    {
        ArrayList<PhotoSlot> photoSlots = template.getPhotoSlots();
        if(photoSlots == null || photoSlots.size() <= 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Draws the view into an RGB_565 bitmap whose longer side is at most 400 pixels. If the view
     * has not been measured, it is measured and laid out at the stored size first. Otherwise the
     * layout params' size is used.
     */
    public Bitmap getCachedBmpOfView()
    {
        int useWidth = width;
        int useHeight = height;
        
        if(getMeasuredHeight() <= 0)
        {
            measure(useWidth, useHeight);
            layout(0, 0, useWidth, useHeight);
        }
        else
        {
            useWidth = getLayoutParams().width;
            useHeight = getLayoutParams().height;
        }
        
        // For example, 1000x750 gives scale 400/1000 = 0.4 and a 400x300 bitmap. The canvas is
        // scaled by the same factor, so the full view fits. Views of 400 pixels or less on both
        // sides keep scale 1.
        float scale = 1;
        if(useWidth > 400 || useHeight > 400)
        {
            scale = 400f / (useWidth > useHeight ? useWidth : useHeight);
        }
        
        useWidth *= scale;
        useHeight *= scale;
        
        Bitmap bitmap = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        
        canvas.scale(scale, scale);
        draw(canvas);
        
        return bitmap;
    }
    
    /**
     * Converts the caption slot's fractions to pixels and grows the box by padding on each side.
     * For example, with width 1000, height 800, slot 0.5x0.2 at (0.25, 0.7) and padding 40, it
     * gives 580x240 at margins (210, 520).
     */
    protected LayoutParams getCaptionLayoutParams()
    {
        CaptionSlot slot = template.getDefaultCaptionSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width + padding * 2), (int) (height * slot.height + padding * 2));
        lp.leftMargin = (int) (slot.positionX * width - padding);
        lp.topMargin = (int) (slot.positionY * height - padding);
        return lp;
    }
    
    /**
     * Same slot with no padding: an exact box for the bordered wrapper. With the example above it
     * is 500x160 at (250, 560).
     */
    protected LayoutParams getCaptionWrapperLayoutParams()
    {
        CaptionSlot slot = template.getDefaultCaptionSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width + 0), (int) (height * slot.height + 0));
        lp.leftMargin = (int) (slot.positionX * width - 0);
        lp.topMargin = (int) (slot.positionY * height - 0);
        return lp;
    }
    
    /**
     * Converts the default photo slot's fractions to a pixel box. Any offset below 0.01 in
     * absolute value snaps to 0, so on a 1000-pixel width, x = 0.005 gives margin 0 instead of 5.
     */
    protected LayoutParams getPhotoLayoutParams()
    {
        PhotoSlot slot = template.getDefaultPhotoSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width), (int) (height * slot.height));
        
        if(Math.abs(slot.x) < 0.01)
        {
            lp.leftMargin = 0;
        }
        else
        {
            lp.leftMargin = (int) (slot.x * width);
        }
        if(Math.abs(slot.y) < 0.01)
        {
            lp.topMargin = 0;
        }
        else
        {
            lp.topMargin = (int) (slot.y * height);
        }
        
        return lp;
    }
    
    /**
     * Public alias for internalRefresh, used after the item, template or size changes.
     */
    public void refresh()
    {
        internalRefresh();
    }
    
    /**
     * Updates only the photo layer. With loadImage it reloads the bitmap and reapplies the crop.
     * Without it, it just reapplies the stored edit meta to the current bitmap. It returns early
     * when the item has no first cart item or the template has no photo slot, and events go to the
     * listener passed in, not to the image listener from init.
     */
    public void refreshPhoto(boolean loadImage, final PhotoLoadingListener listener)
    {
        Cart.CartItem cartItem = item.getCartItem(0);
        if(cartItem == null)
        {
            Logger2.logError(TAG, "refreshPhoto--->cartItem==null!");
            return;
        }
        if(isPureCaptionTemplate())
        {
            return;
        }
        
        if(cartItem != null && item.getPhotos() != null && item.getPhotos().size() > 0)
        {
            if(config.showPlaceholder && addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null)
            {
                removeView(addPhotoPlaceholder);
            }
            if(loadImage)
            {
                String url = cartItem.getPreview();
                DisplayImageOptions options = photoOptions;
                if(cartItem.getSource() == Source.Local)
                {
                    url = cartItem.getUri();
                    options = localPhotoOptions;
                }
                // Unlike internalRefresh, this load sets no tag and checks none, so if several
                // reloads overlap, the last callback to finish decides the bitmap shown.
                doLoadImage(url, new ImageSize(width, height), options, new SimpleImageLoadingListener()
                {
                    
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        setBackgroundResource(android.R.color.white);
                        
                        boolean isPng = AndroidUtils.isPNG(imageUri);
                        photoView.setCustomPhotoViewMode(isPng ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE);
                        
                        resetImageTouchView(photoView, loadedImage);
                        
                        showProgress(false);
                        if(listener != null)
                        {
                            listener.onPhotoLoadingComplete(PillowView.this);
                        }
                        
                        if(PillowView.this.item.getPhotos() != null && PillowView.this.item.getPhotos().size() > 0)
                        {
                            try
                            {
                                PhotoEditHelper.ImageMeta meta = null;
                                meta = PillowView.this.item.getPhotos().get(0).getEditInfo();
                                
                                float _w = Float.parseFloat(com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                                float _h = Float.parseFloat(com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                                String RawSize = _w * PillowView.this.template.getPhotoSlots().get(0).width + "x" + _h * PillowView.this.template.getPhotoSlots().get(0).height;
                                boolean flag = getWarningMessagePhoto(RawSize, PillowView.this.getPillowItem().getCartItem(0), meta);
                                showWarnning(flag);
                            }
                            catch (NumberFormatException e)
                            {
                                showWarnning(false);
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            showWarnning(false);
                        }
                    }
                    
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        super.onLoadingFailed(imageUri, view, failReason);
                        showProgress(false);
                        if(listener != null)
                        {
                            listener.onPhotoLoadingFailed(PillowView.this);
                        }
                    }
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {
                        super.onLoadingStarted(imageUri, view);
                        showProgress(true);
                        if(listener != null)
                        {
                            listener.onPhotoLoadingStarted(PillowView.this);
                        }
                    }
                });
            }
            else
            {
                // Keeps the current bitmap and only pushes the item's saved edit meta and face
                // info back into the touch view.
                if(photoView != null)
                {
                    resetImageTouchViewEditHelper(photoView);
                }
            }
        }
        else
        {
            // The item has no photo. With showPlaceholder set, the placeholder is reattached or
            // built and scaled as in internalRefresh, and the photo image is cleared.
            if(config.showPlaceholder)
            {
                if(addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null)
                {
                    updateViewLayoutParams(addPhotoPlaceholder, getPhotoLayoutParams());
                }
                else
                {
                    addPhotoPlaceholder = new LinearLayout(context);
                    
                    View addPhotoView = LayoutInflater.from(context).inflate(R.layout.view_holidaycard_addimage, null);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    addPhotoPlaceholder.addView(addPhotoView, lp);
                    addView(addPhotoPlaceholder, getPhotoLayoutParams());
                }
                PhotoSlot slot = template.getDefaultPhotoSlot();
                addPhotoPlaceholder.setScaleX(slot.imageScale);
                addPhotoPlaceholder.setScaleY(slot.imageScale);
                
                if(photoView != null)
                {
                    photoView.setImageDrawable(null);
                }
            }
        }
    }
    
    /**
     * Applies a new pixel size to this view, then reloads the item and template for the SKU and
     * refreshes all children at the new size.
     */
    public void refreshAfterScreenRotate(int width, int height, String skuId)
    {
        this.width = width;
        this.height = height;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if(lp == null)
        {
            lp = new ViewGroup.LayoutParams(this.width, this.height);
        }
        else
        {
            lp.width = this.width;
            lp.height = this.height;
        }
        setLayoutParams(lp);
        refreshTemplate(skuId);
    }
    
    /**
     * Replaces both the item passed to init and the template with the cached ones for this SKU, so
     * edits on the old item object are no longer shown here.
     */
    public void refreshTemplate(String skuId)
    {
        final PillowItem item = PillowItemCache.getInstance().getPillowItem(skuId);
        final LayoutTemplate template = RemoteConfig.getPillowTemplate(skuId);
        this.item = item;
        this.template = template;
        
        refresh();
    }
    
    /**
     * Fills captionView from the item's first caption. An empty caption that was never edited
     * falls back to the slot's default text key. The slot font is applied and the fitter works out
     * the font size and possibly shortened text, which are written back to the view.
     */
    public void refreshCaption()
    {
        if(template.getCaptionSlots().size() <= 0)
        {
            return;
        }
        if(!captionEnabled)
        {
            LayoutParams lp = getCaptionLayoutParams();
            updateViewLayoutParams(captionView, lp);
        }
        
        if(captionView != null)
        {
            captionView.setBackgroundDrawable(null);
        }
        
        ArrayList<PillowCaption> captions = item.getTexts();
        if(captions == null || captions.isEmpty())
        {
            Logger2.logError(TAG, "refreshCaption--->captions==null!");
            return;
        }
        
        // Only the first caption is shown. Any further entries in the list are ignored.
        PillowCaption caption = captions.get(0);
        if(captionView instanceof com.alnoro.freeprints.tools.MyTextView)
        {
            
            // An empty caption the user has cleared stays empty. Only an empty, unedited caption
            // gets the default text.
            if(!caption.isLocalEdited() && TextUtils.isEmpty(caption.getContent()))
            {
                String content = template.getDefaultCaptionSlot().defaultTextKey;
                ((com.alnoro.freeprints.tools.MyTextView) captionView).setText(content);
            }
            else
            {
                ((com.alnoro.freeprints.tools.MyTextView) captionView).setText(caption.getContent());
            }
            
            ((com.alnoro.freeprints.tools.MyTextView) captionView).setSlot(template.getDefaultCaptionSlot());
            ((com.alnoro.freeprints.tools.MyTextView) captionView).setFont(caption.getFont());
            // The typeface comes from the default slot's font URL through the font cache, whatever
            // the caption's own font is.
            captionView.setTypeface(FontCacheManager.getInstance().loadTypeface(template.getDefaultCaptionSlot().faceUrl));
            
            // A template colour option sets the text colour. Otherwise the caption's own hex
            // colour is used.
            if(!TextUtils.isEmpty(item.getColor()) && template.hasColorOptions())
            {
                captionView.setTextColor(item.getColorOption_FontColor(item.getColor()));
            }
            else
            {
                captionView.setTextColor(AndroidUtils.colorWithHexString(caption.getColor()));
            }
            ((com.alnoro.freeprints.tools.MyTextView) captionView).setTextAlign(69632);
            captionView.setSingleLine(true);
            
            // The fitter reads the text just set on the view. That is why setText runs before this
            // call.
            PillowTextFitter.FitResult result = refreshCaptionContentAndFontSize(template.getDefaultCaptionSlot(), caption, captionView);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
            
            // The fitted text is saved back only for captions the user edited, and only when it
            // differs beyond letter case. Default text is never stored on the caption.
            if(caption.isLocalEdited() && !result.text.equalsIgnoreCase(caption.getContent()))
            {
                try
                {
                    caption.setContent(result.text);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            ((com.alnoro.freeprints.tools.MyTextView) captionView).setText(result.text);
            ((com.alnoro.freeprints.tools.MyTextView) captionView).contentSizeToFit(result.scale, caption.getFont(), false);
        }
        
    }
    
    /**
     * Fits the caption against the slot at a stored base pillow size, then scales the font by how
     * the current width compares with that base. It returns null when the slot, caption or text
     * view is null.
     */
    @SuppressWarnings("deprecation")
    protected PillowTextFitter.FitResult refreshCaptionContentAndFontSize(CaptionSlot captionSlot, PillowCaption caption, TextView editText)
    {
        if(captionSlot == null || caption == null || editText == null)
        {
            Logger2.logError(TAG, "refreshCaptionFontSize--->slot==null || caption==null || editText==null!");
            return null;
        }
        
        if(captionFitter == null)
        {
            captionFitter = new PillowTextFitter();
        }
        
        // A stored value of 0 means no base size was saved. The current size is used and no
        // scaling is applied.
        int baseWidth = AppPreferences.instance().getInt("pillow_base_width", 0);
        int baseHeight = AppPreferences.instance().getInt("pillow_base_height", 0);
        
        float ratioW;
        if(baseWidth == 0)
        {
            baseWidth = width;
            ratioW = 1;
        }
        else
        {
            // For example, base width 1000 and current width 500 give ratio 0.5, so a fitted size
            // of 40 px becomes 20 px. Only width is used for the ratio, so a change in height
            // alone does not change the font.
            ratioW = (float) width / (float) baseWidth;
        }
        if(baseHeight == 0)
        {
            baseHeight = height;
        }
        
        captionFitter.slotKey = captionSlot.slotName2;
        captionFitter.text = editText.getText() == null ? "" : editText.getText().toString();
        // The fitter sees slot bounds at base size, so its result matches across screens. For
        // example, a 0.5-wide slot at base width 1000 measures 500 wide.
        captionFitter.bounds = new RectF(0, 0, baseWidth * captionSlot.width, baseHeight * captionSlot.height);
        captionFitter.captionInfo = captionSlot;
        captionFitter.caption = caption;
        captionFitter.autoFit = false;
        
        PillowTextFitter.FitResult result = captionFitter.run();
        
        if(Float.compare(ratioW, 1) != 0)
        {
            result.fontSize = result.fontSize * ratioW;
        }
        return result;
    }
    
    /**
     * Returns true when the photo is too small for the slot. The slot size comes as a "WxH"
     * string, optionally prefixed up to an underscore. Dropbox and Flickr photos, an empty size
     * string, unknown image dimensions and any exception all return false, and exceptions are also
     * reported.
     */
    protected boolean getWarningMessagePhoto(String slotRawSizeString, Cart.CartItem cartItem, PhotoEditHelper.ImageMeta preferMeta)
    {
        try
        {
            if(cartItem.getSelectedPhoto().source == Source.Dropbox || cartItem.getSelectedPhoto().source == Source.Flickr)
            {
                return false;
            }
            if(slotRawSizeString.isEmpty())
            {
                return false;
            }
            PhotoEditHelper.ImageMeta meta;
            // A meta passed in wins. Otherwise the cart item's preferred meta for this size string
            // is used, and if neither exists the check assumes no rotation and zoom 1.
            if(preferMeta != null)
            {
                meta = preferMeta;
            }
            else
            {
                meta = cartItem.getPreferedEditInfo(slotRawSizeString);
            }
            
            // Any rotation differing from 0 by 0.01 or more counts as rotated, so 90 and 180 are
            // treated the same.
            boolean bRotate = false;
            float fZoom = 1.0f;
            if(null != meta)
            {
                bRotate = (Math.abs(meta.rotate - 0.0f) < 0.01f) == false;
                fZoom = meta.zoom;
            }
            
            int ImageOrgW = cartItem.getImageWidth();
            int ImageOrgH = cartItem.getImageHeight();
            // Zero or negative dimensions mean the photo size is unknown, and no warning is shown.
            if(ImageOrgW == 0 || ImageOrgH == 0)
            {
                return false;
            }
            if(ImageOrgW < 1 || ImageOrgH < 1)
            {
                return false;
            }
            int iShortSide = Math.min(ImageOrgW, ImageOrgH);
            int iLongSide = Math.max(ImageOrgW, ImageOrgH);
            
            String RatioStr = slotRawSizeString;
            // Keeps the text after the first underscore, so "key_10x8" becomes "10x8". A string
            // without an "x" throws here and ends in the catch, giving false.
            if(RatioStr.contains("_"))
            {
                RatioStr = RatioStr.substring(RatioStr.indexOf("_") + 1);
            }
            
            double w = Double.valueOf(RatioStr.substring(0, RatioStr.indexOf("x")));
            double h = Double.valueOf(RatioStr.substring(RatioStr.indexOf("x") + 1, RatioStr.length()));
            
            // Each side is multiplied by 120 and the zoom. For example, "6.4x4.8" at zoom 1.5
            // needs 1152x864, and at zoom 1 a 3000x2000 photo compares its short side 2000 with
            // 768 and shows no warning.
            int OrgWidth = (int) (w * 120 * fZoom);
            int OrgHeight = (int) (h * 120 * fZoom);// find the dpi and scale it
            
            if(cartItem.getImageHeight() == cartItem.getImageHeight() && Math.abs(fZoom - 1) < 0.01)
            {
                return iShortSide < OrgWidth;
            }
            else
            {
                // A rotated photo is flagged when its short side is below the required height. An
                // unrotated one is flagged when its short side is below the required width or,
                // failing that, its long side is below the required height. A rotated photo that
                // passes its single check reaches the final false.
                if(bRotate)
                {
                    // [1]短边小于高
                    if(iShortSide < OrgHeight)
                    {
                        return true;
                    }
                }
                // 短边小于宽
                else if(iShortSide < OrgWidth)
                {
                    return true;
                }
                else
                    // [1]长边小于高
                    if(iLongSide < OrgHeight)
                    {
                        return true;
                    }
            }
        }
        catch (Exception e)
        {
            ErrorReporter.sendExceptionToGA(e);
        }
        return false;
    }
    
    /**
     * Uses INVISIBLE rather than GONE, so the children keep their layout space while a new mask
     * loads. The photo bitmap is released as well. The mask, overlay and progress views are left
     * as they are.
     */
    protected void hideView()
    {
        if(photoView != null)
        {
            photoView.setImageBitmap(null);
            photoView.setVisibility(View.INVISIBLE);
        }
        if(addPhotoPlaceholder != null)
        {
            addPhotoPlaceholder.setVisibility(View.INVISIBLE);
        }
        if(captionWrapper != null)
        {
            captionWrapper.setVisibility(View.INVISIBLE);
        }
        if(captionView != null)
        {
            captionView.setVisibility(View.INVISIBLE);
        }
        if(warningView != null)
        {
            warningView.setVisibility(View.INVISIBLE);
        }
    }
    
    public ImageTouchView getImageTouchView()
    {
        return photoView;
    }
    
    public PillowItem getPillowItem()
    {
        return item;
    }
    
    /**
     * False without an item. A template with no photo slot counts as having its photo, so a
     * caption-only item can take the full refresh path.
     */
    public boolean isPhotoAdded()
    {
        if(item == null)
        {
            return false;
        }
        if(isPureCaptionTemplate())
        {
            return true;
        }
        
        if(item.getPhotos() != null && item.getPhotos().size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }
    
    public LayoutTemplate getTemplate()
    {
        return template;
    }
    
    public TextView getCaptionView()
    {
        return captionView;
    }
    
    /**
     * Takes effect only when the photo view already exists, that is after the first full mask
     * load. Listeners added earlier are silently dropped.
     */
    public void addPhotoClickListener(View.OnClickListener listener)
    {
        if(photoView != null)
        {
            photoView.setOnClickListener(listener);
        }
    }
    
    /**
     * Same timing rule as above, but for the touch view's own image-click callback.
     */
    public void addPhotoClickListener(ImageTouchView.OnImageClickListener listener)
    {
        if(photoView != null)
        {
            photoView.setImageOnClickListener(listener);
        }
    }
    
    /**
     * The listener goes on both the wrapper, when captionEnabled, and the caption view, so a tap
     * anywhere in the slot, including the caption's extra padding, triggers it.
     */
    public void addCaptionClickListener(View.OnClickListener listener)
    {
        if(captionEnabled && captionWrapper != null)
        {
            captionWrapper.setOnClickListener(listener);
        }
        if(captionView != null)
        {
            captionView.setOnClickListener(listener);
        }
    }
    
    public void setPhotoChangedListener(PhotoChangedListener listener)
    {
        this.photoChangedListener = listener;
    }
    
    /**
     * Sets the bitmap and builds a FrameEditHelper sized to the photo slot in pixels, with no
     * bleed and the "WxH" pixel size as its size type. Saved relative meta is reused when present.
     * Otherwise the helper resets, detects faces, limits the crop so no blank area shows, and
     * stores the result on the default photo.
     */
    protected void resetImageTouchView(ImageTouchView imageView, Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
        LayoutParams lp = getPhotoLayoutParams();
        FrameEditHelper editHelper = new FrameEditHelper();
        editHelper.setViewSize(new ViewSize(lp.width, lp.height));
        editHelper.setBleeding(new RectF(0, 0, 0, 0));
        editHelper.setFrameSize(new ViewSize(lp.width, lp.height));
        
        // The default locale is used to format the slot size, so digits follow the device's locale
        // settings.
        String SlotRawSizeString = String.format(Locale.getDefault(), "%dx%d", lp.width, lp.height);
        editHelper.setSizeType(SlotRawSizeString);
        
        Cart.CartItem cartItem = item.getCartItem(0);
        editHelper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        
        if(cartItem != null)
        {
            editHelper.setBitmapOrgSize(new ViewSize(cartItem.getImageWidth(), cartItem.getImageHeight()));
        }
        
        editHelper.initFaceInfo(cartItem);
        
        // Requires a default photo on the item. Saved meta is reapplied only when a cart item
        // exists.
        if(cartItem != null && item.getDefaultPhoto().getEditInfo() != null)
        {
            editHelper.setRelativeMeta(item.getDefaultPhoto().getEditInfo());
        }
        else
        {
            editHelper.ResetMeta();
            editHelper.doFaceDetect();
            editHelper.applyNoBlankLimit();
            
            item.getDefaultPhoto().setEditInfo(editHelper.getRelativeMeta());
        }
        
        imageView.setInitialMaskHelper_AlwaysApplyFilter(editHelper);
    }
    
    /**
     * Must run after photoView is created. After every user gesture it stores the new relative
     * meta on the default photo, recomputes the low-resolution warning with that meta, and then
     * notifies the photo-changed listener. Nothing happens when the touch view has no edit helper
     * yet.
     */
    public void initPhotoViewListener()
    {
        photoView.setImageChangeListener(new ImageTouchView.ImageChangeListener()
        {
            
            @Override
            public void imageChanged(View view)
            {
                PhotoEditHelper helper = photoView.getMaskHelper();
                if(helper != null)
                {
                    PhotoEditHelper.ImageMeta meta = helper.getRelativeMeta();
                    
                    // The edit is stored only when the item has photos and a first cart item. Face
                    // info is refreshed from the cart item either way.
                    ArrayList<PillowPhoto> photos = item.getPhotos();
                    if(photos != null && photos.size() > 0)
                    {
                        Cart.CartItem cartItem = item.getCartItem(0);
                        helper.initFaceInfo(cartItem);
                        if(cartItem != null)
                        {
                            item.getDefaultPhoto().setEditInfo(meta);
                        }
                    }
                    
                    // Same size derivation as in the load callbacks, but using the live meta, so
                    // zooming in can turn the warning on while editing.
                    try
                    {
                        float _w = Float.parseFloat(com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
                        float _h = Float.parseFloat(com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
                        String RawSize = _w * template.getPhotoSlots().get(0).width + "x" + _h * template.getPhotoSlots().get(0).height;
                        boolean flag = getWarningMessagePhoto(RawSize, getPillowItem().getCartItem(0), helper.getRelativeMeta());
                        showWarnning(flag);
                    }
                    catch (NumberFormatException e)
                    {
                        showWarnning(false);
                        e.printStackTrace();
                    }
                    if(photoChangedListener != null)
                    {
                        photoChangedListener.imageChanged(view);
                    }
                }
            }
        });
    }
    
    /**
     * Sets this view's own layout params to the stored width and height, creating them if needed.
     * The bitmap argument is not read.
     */
    protected void refreshPillowViewSize(Bitmap bitmap)
    {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if(lp == null)
        {
            lp = new ViewGroup.LayoutParams(width, height);
        }
        else
        {
            lp.width = width;
            lp.height = height;
        }
        setLayoutParams(lp);
        
    }
    
    /**
     * Updates a child's layout. If updateViewLayout throws, for example because the view is not a
     * child of this layout, the view is detached from any parent and added here with the new
     * params. A second failure is ignored, and the view is left where it was.
     */
    protected void updateViewLayoutParams(View view, ViewGroup.LayoutParams lp)
    {
        try
        {
            updateViewLayout(view, lp);
        }
        catch (Exception e)
        {
            try
            {
                ViewParent parent = view.getParent();
                if(parent != null)
                {
                    ((ViewGroup) parent).removeView(view);
                }
                addView(view, lp);
            }
            catch (Exception e2)
            {}
        }
    }
    
    /**
     * Reapplies the item's saved edit meta and the cart item's face info to the touch view's
     * current helper without reloading the bitmap. Exceptions are only printed.
     */
    protected void resetImageTouchViewEditHelper(ImageTouchView imageView)
    {
        if(imageView == null)
        {
            return;
        }
        try
        {
            PhotoEditHelper helper = imageView.getMaskHelper();
            if(helper == null)
            {
                Logger2.logError(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
            }
            
            Cart.CartItem cartItem = item.getCartItem(0);
            
            if(cartItem != null && item.getDefaultPhoto().getEditInfo() != null)
            {
                helper.setRelativeMeta(item.getDefaultPhoto().getEditInfo());
            }
            
            if(helper != null)
            {
                helper.initFaceInfo(cartItem);
            }
            
            imageView.setInitialMaskHelper_AlwaysApplyFilter(helper);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Events from internalRefresh. Started fires when the mask load begins. Complete fires after
     * the photo load, or after the mask when there is no photo or only the sample path runs.
     * Failed fires when the mask or photo load fails.
     */
    public static interface ImageLoadingListener
    {
        
        void onImageLoadingStarted(PillowView view);
        
        void onImageLoadingFailed(PillowView view);
        
        void onImageLoadingComplete(PillowView view);
    }
    
    /**
     * Events for refreshPhoto's reload only, passed in per call rather than stored on the view.
     */
    public static interface PhotoLoadingListener
    {
        
        void onPhotoLoadingStarted(PillowView view);
        
        void onPhotoLoadingFailed(PillowView view);
        
        void onPhotoLoadingComplete(PillowView view);
    }
    
    /**
     * Called after a user gesture on the photo, once the new edit meta is stored and the warning
     * is updated.
     */
    public static interface PhotoChangedListener
    {
        
        void imageChanged(View view);
        
    }
}
