/*
 * Builds a journal cover as a stack of child views inside this frame: an editable photo in the
 * template's default photo slot, the page's mask image drawn over it, and a fitted caption in the
 * text slot. init stores the item, template, pixel size and options, then internalRefresh picks
 * the real-mask or sample path. Each path loads its image asynchronously and builds or resizes the
 * children only when that load completes, and URL tags on the mask and photo views drop results
 * from superseded loads. Load events go to EditListener or, for a photo reload, to a
 * PhotoLoadListener, and crop changes are saved to the item and forwarded.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.alnoro.freeprints.workflow.pages.upsell.journal.CaptionFitter;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalCaption;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItem;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalPhoto;
import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;
import com.alnoro.freeprints.workflow.pages.upsell.templates.PhotoSlot;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 * Journal cover preview and editor: the photo in the front photo slot, the mask layer of the
 * page above it and the caption in the front text slot, with loading, placeholder and
 * low-resolution warning views. Page 0 is the front cover; the back cover (page 1) shows its
 * mask layer only, since the template's photo and text slots belong to the front.
 * Slot positions and sizes are fractions of the view size.
 */
public class JournalView extends FrameLayout {
    private static final String TAG = "JournalView";

    /** 20 dp around the caption slot, converted once with the last application instance. */
    public static float padding = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0f);

    /**
     * Options for init: show the add-photo placeholder, force the real-mask path (otherwise an
     * item without content shows the template sample), allow the low-resolution warning, enable
     * the bordered caption wrapper, and the page (0 front, 1 back).
     */
    public static class ItemListener {
        boolean showPlaceholder;
        boolean forceRefresh;
        boolean showWarning;
        boolean captionEnabled;
        /**
         * Any page other than 0 gets no photo or caption slot (see isFrontPage), so only its mask
         * is drawn.
         */
        int page;

        public ItemListener() {
            this(false, false, false, false, 0);
        }

        public ItemListener(boolean showPlaceholder, boolean forceRefresh, boolean showWarning, boolean captionEnabled, int page) {
            this.showPlaceholder = showPlaceholder;
            this.forceRefresh = forceRefresh;
            this.showWarning = showWarning;
            this.captionEnabled = captionEnabled;
            this.page = page;
        }
    }

    /**
     * Supplies slot fractions, mask and sample URLs and caption styles; refreshTemplate can swap
     * it for a cached one.
     */
    protected LayoutTemplate template;
    /**
     * Its first cart item supplies the photo and its first text the caption. A null item always
     * takes the sample path unless a refresh is forced.
     */
    protected JournalItem item;

    /**
     * Created on the first refresh and reused afterwards; its tag holds the latest requested mask
     * or sample URL.
     */
    protected ImageView maskView;
    /**
     * Null until a real-mask load on a page with a photo slot creates it, so the photo methods
     * return early before then; its tag holds the requested photo URL.
     */
    protected ImageTouchView photoView;
    /**
     * Always created as a MyTextView, which refreshCaption relies on when it casts it back.
     */
    protected TextView captionView;

    /**
     * These four are created on demand and stacked by bringViewsToFront.
     */
    protected LinearLayout addPhotoPlaceholder;
    protected LinearLayout warningView;
    protected FrameLayout progressView;
    protected LinearLayout captionWrapper;

    /**
     * Copied from the options in init; when set, a bordered wrapper covers the text slot and also
     * receives caption clicks.
     */
    protected boolean captionEnabled = false;
    /**
     * Off by default, so dispatchTouchEvent ignores all touches until enableTouch(true). Gesture
     * support on the photo view is only added during a real-mask load, so enabling touch later
     * takes effect for gestures at the next such load.
     */
    protected boolean touchEnabled = false;
    protected boolean editable = false;
    /**
     * Defaults until init replaces them: front page, no placeholder, no warning and no caption
     * wrapper.
     */
    protected ItemListener config = new ItemListener();
    /**
     * Pixel size of the whole cover; every slot fraction is multiplied by these.
     */
    protected int width;
    protected int height;

    /**
     * Set in init and used to build children and dialogs, so it is null before init.
     */
    protected Context context;
    protected EditListener editListener;
    protected PhotoChangeListener photoChangeListener;

    /**
     * Decodes to the exact target size in full ARGB_8888, cached in memory and on disk.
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

    /**
     * Same settings as the mask options; used for the preview URL of photos that are not local.
     */
    protected final DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    /** Local files are kept in the memory cache only. */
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
     * Reused for every fit; refreshCaptionContentAndFontSize overwrites all of its inputs before
     * each run.
     */
    protected CaptionFitter captionFitter = new CaptionFitter();

    public JournalView(Context context) {
        super(context);
    }

    public JournalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JournalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before any refresh. Stores the item, template, target pixel size and options,
     * then starts loading.
     */
    public void init(Context context, JournalItem item, LayoutTemplate template, int width, int height, ItemListener config, EditListener editListener) {
        this.context = context;
        this.item = item;
        this.template = template;
        this.width = width;
        this.height = height;
        this.editListener = editListener;
        this.config = config;
        // config must be non-null: its flags are read here and by every later load and layout
        // step.
        this.captionEnabled = config.captionEnabled;
        // Starts the first asynchronous load; the children only appear when it completes.
        internalRefresh();
    }

    protected boolean isFrontPage() {
        return config.page == 0;
    }

    /**
     * Even on the front page there is no photo slot when the template is caption-only.
     */
    protected boolean hasPhotoSlot() {
        return isFrontPage() && !isPureCaptionTemplate();
    }

    protected boolean hasCaptionSlot() {
        // getCaptionSlots may return null, which counts as no caption slot.
        return isFrontPage() && template.getCaptionSlots() != null && template.getCaptionSlots().size() > 0;
    }

    protected boolean hasPhotos() {
        return item != null && item.getPhotos() != null && item.getPhotos().size() > 0;
    }

    protected void internalRefresh() {
        // Grey shows until the mask arrives; a completed photo load switches the background to
        // white.
        setBackgroundResource(android.R.color.darker_gray);
        // The mask view is kept across refreshes so its URL tag can tell whether the mask changed.
        if (maskView == null) {
            maskView = new ImageView(getContext());
        }

        // The real mask layer with photo and caption is loaded when the item has content or a
        // refresh is forced. Otherwise the template's sample image is shown by itself.
        if ((item != null && isPhotoAdded()) || config.forceRefresh) {
            loadRealMask();
        } else {
            loadSample();
        }
        // Runs before any load completes, so it only restacks children left from an earlier load.
        bringViewsToFront();
    }

    protected void loadRealMask() {
        // The page chooses the mask layer, so the back cover gets its own mask while hasPhotoSlot
        // and hasCaptionSlot skip the slot views there.
        String maskUrl = template.getMaskLayer(config.page);
        // A null URL becomes empty, and doLoadImage drops an empty URI without calling the
        // listener, so no progress, completion or failure is reported for it.
        if (maskUrl == null) {
            maskUrl = "";
        }
        // Only a different URL clears the old mask and hides the children; reloading the same URL
        // leaves the current picture up until the new bitmap arrives.
        if (!maskUrl.equals(maskView.getTag())) {
            maskView.setImageBitmap(null);
            hideView();
        }
        // The tag holds the latest requested URL; load results for an older URL are dropped.
        maskView.setTag(maskUrl);
        // Captures the item at request time, so the photo decision in the callback is made for the
        // item this load was started for.
        final JournalItem journalItem = item;

        // The mask is decoded at the template's own size and then shown stretched to width by
        // height.
        doLoadImage(maskUrl, new ImageSize((int) template.getWidth(), (int) template.getHeight()), maskOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (!imageUri.equals(maskView.getTag())) {
                    return;
                }
                // Applies the stored pixel size to this view before the children are laid out
                // against it.
                refreshJournalViewSize();

                if (hasPhotoSlot()) {
                    // The photo view is added before the mask so it sits beneath it; MATRIX
                    // scaling lets the touch helper place the bitmap.
                    if (photoView == null) {
                        photoView = new ImageTouchView(context);
                        photoView.setScaleType(ImageView.ScaleType.MATRIX);
                        initPhotoViewListener();
                        addView(photoView, getPhotoLayoutParams());
                    } else {
                        updateViewLayoutParams(photoView, getPhotoLayoutParams());
                    }
                    if (touchEnabled) {
                        photoView.addTouchSupport();
                        photoView.enableGesture(true);
                    }

                    // With a photo, the placeholder is removed and the photo load takes over
                    // reporting completion; without one, the slot is cleared, the placeholder
                    // shown and the warning hidden.
                    if (journalItem != null && journalItem.getPhotos() != null && journalItem.getPhotos().size() > 0) {
                        if (config.showPlaceholder && addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null) {
                            removeView(addPhotoPlaceholder);
                        }
                        // No listener is passed, so the photo load's completion and failure go to
                        // the EditListener.
                        loadPhoto(true, null);
                    } else {
                        showPlaceholder();
                        photoView.setImageBitmap(null);
                        photoView.resetFaceInfo();
                        showWarning(false);
                    }
                }

                // The mask is added after the photo, so it draws above it.
                ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                // A mask view with no layout params or no parent is added fresh; an attached one
                // only has its size updated.
                if (lp == null || maskView.getParent() == null) {
                    lp = new ViewGroup.LayoutParams(width, height);
                    addView(maskView, lp);
                } else {
                    lp.width = width;
                    lp.height = height;
                    updateViewLayoutParams(maskView, lp);
                }
                maskView.setBackgroundResource(android.R.color.transparent);
                maskView.setImageBitmap(loadedImage);

                // hasCaptionSlot is false on the back page, so a back cover never gets a caption
                // view.
                if (hasCaptionSlot()) {
                    if (captionView == null) {
                        captionView = new MyTextView(context);
                        addView(captionView, getCaptionLayoutParams());
                    } else {
                        updateViewLayoutParams(captionView, getCaptionLayoutParams());
                    }
                    captionView.setVisibility(View.VISIBLE);
                    // The wrapper covers exactly the text slot and carries the border drawable,
                    // while the caption view is larger by padding on each side.
                    if (captionEnabled) {
                        if (captionWrapper == null) {
                            captionWrapper = new LinearLayout(context);
                            addView(captionWrapper, getCaptionWrapperLayoutParams());
                        } else {
                            updateViewLayoutParams(captionWrapper, getCaptionWrapperLayoutParams());
                        }
                        captionWrapper.setVisibility(View.VISIBLE);
                        captionWrapper.setGravity(Gravity.LEFT | Gravity.TOP);
                        captionWrapper.setBackgroundResource(R.drawable.border_text_slot);
                    }
                    // Runs after the caption view is attached and sized, since refreshCaption
                    // returns early without a caption view.
                    refreshCaption();
                }

                // Built only once and left GONE until refreshWarning decides to show it.
                if (warningView == null) {
                    createWarningView();
                }

                // Without a photo to load, the mask is the last step, so completion is reported
                // here.
                if (!hasPhotoSlot() || journalItem == null || journalItem.getPhotos() == null || journalItem.getPhotos().size() <= 0) {
                    showProgress(false);
                    if (editListener != null) {
                        editListener.onImageLoadingComplete(JournalView.this);
                    }
                }
                // Restacks so the mask covers the photo and the caption stays above the mask.
                bringViewsToFront();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                // Children already hidden by hideView stay hidden after a failure; only the
                // progress overlay is removed.
                showProgress(false);
                if (editListener != null) {
                    editListener.onImageLoadingFailed(JournalView.this);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                // The progress overlay covers the whole view while the mask loads.
                showProgress(true);
                if (editListener != null) {
                    editListener.onImageLoadingStarted(JournalView.this);
                }
            }
        });
    }

    /**
     * Sample path: the colour thumbnail or the template sample, with no photo, caption or warning.
     */
    protected void loadSample() {
        // For a template with colour options, a chosen colour replaces the sample with that
        // colour's thumbnail.
        String maskUrl = template.getSampleUrl();
        if (item != null && !TextUtils.isEmpty(item.getColor()) && template.hasColorOptions()) {
            maskUrl = item.getColorOption_Thumbnail(item.getColor());
        }
        if (maskUrl == null) {
            maskUrl = "";
        }
        if (!maskUrl.equals(maskView.getTag())) {
            maskView.setImageBitmap(null);
            hideView();
        }
        maskView.setTag(maskUrl);

        // Same tag check and mask sizing as the real-mask path, but no photo, caption or warning
        // views are built or shown here.
        doLoadImage(maskUrl, new ImageSize((int) template.getWidth(), (int) template.getHeight()), maskOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (!imageUri.equals(maskView.getTag())) {
                    return;
                }
                refreshJournalViewSize();
                ViewGroup.LayoutParams lp = maskView.getLayoutParams();
                if (lp == null || maskView.getParent() == null) {
                    lp = new ViewGroup.LayoutParams(width, height);
                    addView(maskView, lp);
                } else {
                    lp.width = width;
                    lp.height = height;
                    updateViewLayoutParams(maskView, lp);
                }
                maskView.setBackgroundResource(android.R.color.transparent);
                maskView.setImageBitmap(loadedImage);

                // The sample is the only image on this path, so its completion is reported
                // directly.
                showProgress(false);
                if (editListener != null) {
                    editListener.onImageLoadingComplete(JournalView.this);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                showProgress(false);
                if (editListener != null) {
                    editListener.onImageLoadingFailed(JournalView.this);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                showProgress(true);
                if (editListener != null) {
                    editListener.onImageLoadingStarted(JournalView.this);
                }
            }
        });
    }

    /**
     * Loads the item's photo into the photo view (or only reapplies the saved crop when
     * loadImage is false) and reports to the listener.
     */
    protected void loadPhoto(boolean loadImage, final PhotoLoadListener listener) {
        // item must be non-null here; refreshPhoto checks it, and the mask callback calls this
        // only after its captured item had photos.
        Cart.CartItem cartItem = item.getCartItem(0);
        if (cartItem == null || photoView == null) {
            return;
        }
        // Without a reload, only the saved crop is reapplied to the helper already on the photo
        // view.
        if (!loadImage) {
            resetImageTouchViewEditHelper(photoView);
            return;
        }
        // Remote photos load from their preview URL; local ones load from their URI and skip the
        // disk cache.
        String url = cartItem.getPreview();
        DisplayImageOptions options = photoOptions;
        if (cartItem.getSource() == Source.Local) {
            url = cartItem.getUri();
            options = localPhotoOptions;
        }
        // The old bitmap is cleared only when the URL changes; a null URL also clears it, and
        // doLoadImage then reports nothing.
        if (url == null || !url.equals(photoView.getTag())) {
            photoView.setImageBitmap(null);
        }
        photoView.setTag(url);

        // The photo is decoded for the whole view size, not for the slot size.
        doLoadImage(url, new ImageSize(width, height), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (!imageUri.equals(photoView.getTag())) {
                    return;
                }
                photoView.setVisibility(View.VISIBLE);
                // White replaces the grey loading background once a photo is drawn.
                setBackgroundResource(android.R.color.white);
                boolean isPng = AndroidUtils.isPNG(imageUri);
                // The mode is chosen from the URI: PNG sources use NORMAL_MODE, all others
                // FRAME_MODE.
                photoView.setCustomPhotoViewMode(isPng ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE);
                // The crop is restored or computed before progress is hidden and completion
                // reported, so listeners see the final crop.
                resetImageTouchView(photoView, loadedImage);

                showProgress(false);
                // A caller's listener receives the completion instead of the EditListener, never
                // both.
                if (listener != null) {
                    listener.onPhotoLoadingComplete(JournalView.this);
                } else if (editListener != null) {
                    editListener.onImageLoadingComplete(JournalView.this);
                }
                // The warning uses the default photo's saved crop, whose zoom raises the
                // resolution needed.
                refreshWarning(item.getDefaultPhoto() != null ? item.getDefaultPhoto().getEditInfo() : null);
                bringViewsToFront();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                showProgress(false);
                if (listener != null) {
                    listener.onPhotoLoadingFailed(JournalView.this);
                } else if (editListener != null) {
                    editListener.onImageLoadingFailed(JournalView.this);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                // Start events go only to a caller's listener; the EditListener is never told that
                // a photo reload started.
                showProgress(true);
                if (listener != null) {
                    listener.onPhotoLoadingStarted(JournalView.this);
                }
            }
        });
    }

    protected void showPlaceholder() {
        // Does nothing unless the options ask for a placeholder.
        if (!config.showPlaceholder) {
            return;
        }
        // An attached placeholder is reused and resized to the photo slot; a missing or detached
        // one is inflated again and added at the slot.
        if (addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null) {
            addPhotoPlaceholder.setVisibility(View.VISIBLE);
            updateViewLayoutParams(addPhotoPlaceholder, getPhotoLayoutParams());
        } else {
            addPhotoPlaceholder = new LinearLayout(context);
            addPhotoPlaceholder.setVisibility(View.VISIBLE);
            View addPhotoView = LayoutInflater.from(context).inflate(R.layout.view_holidaycard_addimage, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            addPhotoPlaceholder.addView(addPhotoView, lp);
            addView(addPhotoPlaceholder, getPhotoLayoutParams());
        }
        // The placeholder is scaled about its center by the slot's add_image_scale.
        PhotoSlot slot = template.getDefaultPhotoSlot();
        addPhotoPlaceholder.setScaleX(slot.addImageScale);
        addPhotoPlaceholder.setScaleY(slot.addImageScale);
    }

    protected void createWarningView() {
        // Inflated without a parent, then added centred over the whole view at wrap-content size.
        warningView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_upsell_warning, null);
        LayoutParams warningLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        warningLp.gravity = Gravity.CENTER;
        addView(warningView, warningLp);
        // Tapping the badge opens a dialog with only an OK button, which dismisses it.
        warningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                builder.setMessage(R.string.low_resolution_message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        // Stays hidden until refreshWarning decides to show it.
        warningView.setVisibility(View.GONE);
    }

    /**
     * Bottom to top: photo, placeholder, warning, mask, caption text, caption wrapper, progress.
     */
    protected void bringViewsToFront() {
        // bringToFront moves a child to the end of the child list, so calling them in this order
        // leaves the last one drawn on top.
        if (photoView != null) {
            photoView.bringToFront();
        }
        if (addPhotoPlaceholder != null) {
            addPhotoPlaceholder.bringToFront();
        }
        if (warningView != null) {
            warningView.bringToFront();
        }
        if (maskView != null) {
            maskView.bringToFront();
        }
        if (captionView != null) {
            captionView.bringToFront();
        }
        if (captionWrapper != null && captionEnabled) {
            captionWrapper.bringToFront();
        }
        // A hidden progress overlay is not raised.
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            progressView.bringToFront();
        }
    }

    public void showProgress(boolean show) {
        // The overlay is resized to the whole view on every call, so a size change such as a
        // rotation applies to it too.
        LayoutParams lp = new LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;
        if (progressView == null) {
            progressView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_holidaycard_loading, null);
            addView(progressView, lp);
        } else {
            updateViewLayoutParams(progressView, lp);
        }
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            progressView.bringToFront();
        }
    }

    /** Shown only when the options allow it; ignored before the badge exists. */
    public void showWarning(boolean show) {
        if (warningView == null) {
            return;
        }
        // Both the options and the caller must ask for the badge; either being false hides it.
        warningView.setVisibility(config.showWarning && show ? View.VISIBLE : View.GONE);
    }

    /**
     * The slot size for the resolution check is half the first SKU's size scaled by the first
     * photo slot's size fractions.
     */
    protected void refreshWarning(PhotoEditHelper.ImageMeta meta) {
        if (!hasPhotos()) {
            showWarning(false);
            return;
        }
        try {
            // Sizes are parsed as floats and halved. Example: a first SKU of 8 by 10 gives 4 and
            // 5; slot fractions 0.5 and 0.6 then give the raw size "2.0x3.0".
            float w = Float.parseFloat(UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeWidth()) / 2;
            float h = Float.parseFloat(UpsellManager.getInstance().getProductInfo().getSkus().get(0).getSizeHeight()) / 2;
            String rawSize = w * template.getPhotoSlots().get(0).width + "x" + h * template.getPhotoSlots().get(0).height;
            // The fractions come from the first photo slot in the template's list, while layout
            // uses getDefaultPhotoSlot.
            showWarning(getWarningMessagePhoto(rawSize, item.getCartItem(0), meta));
        } catch (NumberFormatException e) {
            showWarning(false);
            e.printStackTrace();
        }
    }

    /**
     * Loads without binding to a view. An empty URI returns without calling the listener.
     */
    protected void doLoadImage(String uri, ImageSize targetSize, DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        if (TextUtils.isEmpty(uri)) {
            Logger2.logError(TAG, "doLoadImage--->uri==null!");
            return;
        }
        // NonViewAware decodes to the target size with crop scaling and binds no view, so results
        // arrive only through the listener and the callers' tag checks handle superseded loads.
        NonViewAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(uri, imageAware, options, listener);
    }

    /**
     * Gates dispatchTouchEvent immediately; gesture support on the photo view is added only at the
     * next real-mask load.
     */
    public void enableTouch(boolean enable) {
        this.touchEnabled = enable;
    }

    /** While touch is disabled the whole subtree receives no events. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    /** A template with no photo slots is caption-only. */
    public boolean isPureCaptionTemplate() {
        // A null slot list counts as empty.
        ArrayList<PhotoSlot> photoSlots = template.getPhotoSlots();
        return photoSlots == null || photoSlots.size() <= 0;
    }

    /** The caption view is the text slot grown by padding on every side. */
    protected LayoutParams getCaptionLayoutParams() {
        CaptionStyle slot = template.getDefaultCaptionSlot();
        // paddingRight and paddingBottom act as width and height fractions, paddingLeft and
        // paddingTop as offsets. Example: width 1000, paddingRight 0.6 and padding 20 px give 640
        // px wide; paddingLeft 0.2 gives a left margin of 180.
        LayoutParams lp = new LayoutParams((int) (width * slot.paddingRight + padding * 2), (int) (height * slot.paddingBottom + padding * 2));
        lp.leftMargin = (int) (slot.paddingLeft * width - padding);
        lp.topMargin = (int) (slot.paddingTop * height - padding);
        return lp;
    }

    /** The wrapper matches the text slot exactly, so its border outlines the slot. */
    protected LayoutParams getCaptionWrapperLayoutParams() {
        CaptionStyle slot = template.getDefaultCaptionSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.paddingRight), (int) (height * slot.paddingBottom));
        lp.leftMargin = (int) (slot.paddingLeft * width);
        lp.topMargin = (int) (slot.paddingTop * height);
        return lp;
    }

    protected LayoutParams getPhotoLayoutParams() {
        PhotoSlot slot = template.getDefaultPhotoSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width), (int) (height * slot.height));
        // Offsets below 0.01 of the view snap to zero. Example: x 0.005 on 1000 px gives 0 instead
        // of 5, while x 0.1 gives 100.
        lp.leftMargin = Math.abs(slot.x) < 0.01 ? 0 : (int) (slot.x * width);
        lp.topMargin = Math.abs(slot.y) < 0.01 ? 0 : (int) (slot.y * height);
        return lp;
    }

    /**
     * Same path as init, reusing the stored item, template, size and options.
     */
    public void refresh() {
        internalRefresh();
    }

    /**
     * Reloads only the photo, reusing the existing views. Without a photo, the placeholder is
     * shown again.
     */
    public void refreshPhoto(boolean loadImage, final PhotoLoadListener listener) {
        // Back pages and caption-only templates have no photo slot, so nothing happens for them.
        if (item == null || !hasPhotoSlot()) {
            return;
        }
        if (item.getCartItem(0) == null) {
            Logger2.logError(TAG, "refreshPhoto--->cartItem==null!");
            return;
        }
        // The placeholder is detached before the photo loads so it cannot cover it.
        if (hasPhotos()) {
            if (config.showPlaceholder && addPhotoPlaceholder != null && addPhotoPlaceholder.getParent() != null) {
                removeView(addPhotoPlaceholder);
            }
            if (photoView == null) {
                // The mask has not loaded yet; a full refresh builds the photo view and loads it.
                internalRefresh();
                return;
            }
            loadPhoto(loadImage, listener);
        } else {
            // Without photos the slot is emptied and the placeholder shown; the warning badge is
            // left as it was.
            showPlaceholder();
            if (photoView != null) {
                photoView.setImageDrawable(null);
            }
        }
    }

    /** Applies the new size, then reloads the item and template for the id. */
    public void refreshAfterScreenRotate(int width, int height, String templateId) {
        // The new size is stored first, because the reload and every slot layout read width and
        // height.
        this.width = width;
        this.height = height;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(this.width, this.height);
        } else {
            lp.width = this.width;
            lp.height = this.height;
        }
        setLayoutParams(lp);
        refreshTemplate(templateId);
    }

    /** Replaces the item and template with the cached ones for the id before refreshing. */
    public void refreshTemplate(String templateId) {
        // A missing cached item or template keeps the current one, and the refresh still runs.
        JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
        // The cast requires the id to name a LayoutTemplate; any other template type throws here.
        LayoutTemplate layoutTemplate = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (journalItem != null) {
            this.item = journalItem;
        }
        if (layoutTemplate != null) {
            this.template = layoutTemplate;
        }
        refresh();
    }

    public void refreshCaption() {
        // Before the first real-mask load there is no caption view, so this returns.
        if (!hasCaptionSlot() || captionView == null) {
            return;
        }
        // With the wrapper enabled, the caption view keeps the params set during the mask load;
        // otherwise they are reapplied here.
        if (!captionEnabled) {
            updateViewLayoutParams(captionView, getCaptionLayoutParams());
        }
        captionView.setBackgroundDrawable(null);

        // Only the first caption is shown.
        ArrayList<JournalCaption> captions = item.getTexts();
        if (captions == null || captions.isEmpty()) {
            Logger2.logError(TAG, "refreshCaption--->captions==null!");
            return;
        }
        JournalCaption caption = captions.get(0);
        CaptionStyle slot = template.getDefaultCaptionSlot();
        MyTextView textView = (MyTextView) captionView;

        // A caption that was never edited and has no content shows the slot's default text.
        if (!caption.isLocalEdited() && TextUtils.isEmpty(caption.getContent())) {
            textView.setText(slot.fontStyleName);
        } else {
            textView.setText(caption.getContent());
        }
        textView.setSlot(slot);
        textView.setFont(caption.getFont());
        captionView.setTypeface(FontCacheManager.getInstance().loadTypeface(slot.fontName));
        // A colour option's font colour overrides the caption's own hex colour.
        if (!TextUtils.isEmpty(item.getColor()) && template.hasColorOptions()) {
            captionView.setTextColor(item.getColorOption_FontColor(item.getColor()));
        } else {
            captionView.setTextColor(AndroidUtils.colorWithHexString(caption.getColor()));
        }
        textView.setTextAlign(69632);
        // The text is shown on a single line, using the fitted font size and text set below.
        captionView.setSingleLine(true);

        // Fitting runs on the text just set, which may be the slot's default text.
        CaptionFitter.FitResult result = refreshCaptionContentAndFontSize(slot, caption, captionView);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
        // The fitted, possibly shortened text is written back only for captions the user edited.
        if (caption.isLocalEdited() && !result.text.equalsIgnoreCase(caption.getContent())) {
            try {
                caption.setContent(result.text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        textView.setText(result.text);
        textView.contentSizeToFit(result.scale, caption.getFont(), false);
    }

    /**
     * Fits the caption inside the slot measured against the stored base size, then scales the
     * font to the current width.
     */
    protected CaptionFitter.FitResult refreshCaptionContentAndFontSize(CaptionStyle slot, JournalCaption caption, TextView editText) {
        // A base size of 0 means none is stored; the current size is then used and the font is not
        // rescaled. Example: base width 800 and width 1200 give ratioW 1.5, so a fitted 20 px font
        // becomes 30 px.
        int baseWidth = AppPreferences.instance().getInt("journal_base_width", 0);
        int baseHeight = AppPreferences.instance().getInt("journal_base_height", 0);
        float ratioW = 1;
        if (baseWidth == 0) {
            baseWidth = width;
        } else {
            ratioW = (float) width / (float) baseWidth;
        }
        if (baseHeight == 0) {
            baseHeight = height;
        }
        captionFitter.slotKey = slot.text;
        captionFitter.text = editText.getText() == null ? "" : editText.getText().toString();
        // Bounds are the slot measured at the base size, so the fitted text is the same whatever
        // the current view size.
        captionFitter.bounds = new RectF(0, 0, baseWidth * slot.paddingRight, baseHeight * slot.paddingBottom);
        captionFitter.style = slot;
        captionFitter.caption = caption;
        captionFitter.autoFit = false;
        CaptionFitter.FitResult result = captionFitter.run();
        if (Float.compare(ratioW, 1) != 0) {
            result.fontSize = result.fontSize * ratioW;
        }
        return result;
    }

    /**
     * True when the photo has too few pixels for its slot (the needed size is the slot size in
     * inches times 120 dpi, times the zoom). Dropbox and Flickr photos and bad sizes give false.
     */
    protected boolean getWarningMessagePhoto(String slotRawSizeString, Cart.CartItem cartItem, PhotoEditHelper.ImageMeta preferMeta) {
        // cartItem and its selected photo must be non-null; otherwise the exception is caught
        // below and the result is false.
        try {
            if (cartItem.getSelectedPhoto().source == Source.Dropbox || cartItem.getSelectedPhoto().source == Source.Flickr) {
                return false;
            }
            if (slotRawSizeString.isEmpty()) {
                return false;
            }
            // A crop passed in wins over the one the cart item stores for this size string.
            PhotoEditHelper.ImageMeta meta = preferMeta != null ? preferMeta : cartItem.getPreferedEditInfo(slotRawSizeString);
            boolean rotated = false;
            float zoom = 1.0f;
            if (meta != null) {
                // Any rotation of 0.01 or more counts as rotated.
                rotated = Math.abs(meta.rotate) >= 0.01f;
                zoom = meta.zoom;
            }
            int orgW = cartItem.getImageWidth();
            int orgH = cartItem.getImageHeight();
            // Unknown or zero image sizes never warn.
            if (orgW < 1 || orgH < 1) {
                return false;
            }
            int shortSide = Math.min(orgW, orgH);
            int longSide = Math.max(orgW, orgH);
            // Any text up to the first underscore is dropped, so "a_2.0x3.0" reads as 2.0 by 3.0.
            String ratioStr = slotRawSizeString;
            if (ratioStr.contains("_")) {
                ratioStr = ratioStr.substring(ratioStr.indexOf("_") + 1);
            }
            double w = Double.valueOf(ratioStr.substring(0, ratioStr.indexOf("x")));
            double h = Double.valueOf(ratioStr.substring(ratioStr.indexOf("x") + 1));
            // Example: 2.0 by 3.0 at zoom 1.0 needs 240 by 360 px; at zoom 1.5 it needs 360 by
            // 540.
            int needW = (int) (w * 120 * zoom);
            int needH = (int) (h * 120 * zoom);
            // At zoom 1 only the short side is checked, against the width need: a 200x300 photo
            // warns because 200 is below 240.
            if (Math.abs(zoom - 1) < 0.01) {
                return shortSide < needW;
            }
            // A rotated crop checks the short side against the height need instead.
            if (rotated) {
                return shortSide < needH;
            }
            // Otherwise the short side must meet the width need and the long side the height need;
            // either falling short warns.
            return shortSide < needW || longSide < needH;
        } catch (Exception e) {
            // Any other failure, such as a size string without an x, is reported and gives false.
            ErrorReporter.sendExceptionToGA(e);
        }
        return false;
    }

    /** INVISIBLE keeps the children's layout space while the new mask loads. */
    protected void hideView() {
        if (photoView != null) {
            // The photo bitmap is dropped too, so the next photo load starts from an empty view.
            // The mask and progress overlay are left untouched.
            photoView.setImageBitmap(null);
            photoView.setVisibility(View.INVISIBLE);
        }
        if (addPhotoPlaceholder != null) {
            addPhotoPlaceholder.setVisibility(View.INVISIBLE);
        }
        if (captionWrapper != null) {
            captionWrapper.setVisibility(View.INVISIBLE);
        }
        if (captionView != null) {
            captionView.setVisibility(View.INVISIBLE);
        }
        if (warningView != null) {
            warningView.setVisibility(View.INVISIBLE);
        }
    }

    public ImageTouchView getImageTouchView() {
        return photoView;
    }

    public JournalItem getJournalItem() {
        return item;
    }

    /** A caption-only template counts as having its photo. */
    public boolean isPhotoAdded() {
        // A null item is never complete.
        if (item == null) {
            return false;
        }
        if (isPureCaptionTemplate()) {
            return true;
        }
        return hasPhotos();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Has no effect until the first real-mask load has created the photo view. */
    public void addPhotoClickListener(View.OnClickListener listener) {
        // Has no effect until a real-mask load has created the photo view.
        if (photoView != null) {
            photoView.setOnClickListener(listener);
        }
    }

    public void addPhotoClickListener(ImageTouchView.OnImageClickListener listener) {
        if (photoView != null) {
            photoView.setImageOnClickListener(listener);
        }
    }

    /** The wrapper gets the listener while captions are enabled; the text view always does. */
    public void addCaptionClickListener(View.OnClickListener listener) {
        // A click on the wrapper and a click on the text reach the same listener.
        if (captionEnabled && captionWrapper != null) {
            captionWrapper.setOnClickListener(listener);
        }
        if (captionView != null) {
            captionView.setOnClickListener(listener);
        }
    }

    public void setPhotoChangedListener(PhotoChangeListener listener) {
        this.photoChangeListener = listener;
    }

    /**
     * Sets up editing for a freshly loaded bitmap at the photo slot's pixel size. A saved crop is
     * restored; otherwise face detection picks one, which is saved to the item.
     */
    protected void resetImageTouchView(ImageTouchView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // The helper works in the photo slot's pixel size with no bleed, and its size type is
        // built from that size, for example "500x400" for a 500 by 400 px slot.
        LayoutParams lp = getPhotoLayoutParams();
        FrameEditHelper editHelper = new FrameEditHelper();
        editHelper.setViewSize(new ViewSize(lp.width, lp.height));
        editHelper.setBleeding(new RectF(0, 0, 0, 0));
        editHelper.setFrameSize(new ViewSize(lp.width, lp.height));
        editHelper.setSizeType(String.format(Locale.getDefault(), "%dx%d", lp.width, lp.height));

        Cart.CartItem cartItem = item.getCartItem(0);
        // Both the decoded bitmap size and, when a cart item exists, the original image size are
        // given to the helper.
        editHelper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        if (cartItem != null) {
            editHelper.setBitmapOrgSize(new ViewSize(cartItem.getImageWidth(), cartItem.getImageHeight()));
        }
        editHelper.initFaceInfo(cartItem);

        JournalPhoto photo = item.getDefaultPhoto();
        if (cartItem != null && photo != null && photo.getEditInfo() != null) {
            editHelper.setRelativeMeta(photo.getEditInfo());
        } else {
            editHelper.ResetMeta();
            // Face detection and then the no-blank limit choose the first crop; storing it means
            // later reloads restore it instead of detecting again.
            editHelper.doFaceDetect();
            editHelper.applyNoBlankLimit();
            if (photo != null) {
                photo.setEditInfo(editHelper.getRelativeMeta());
            }
        }
        // The helper is installed only after its crop is settled, so the view opens on that crop.
        imageView.setInitialMaskHelper_AlwaysApplyFilter(editHelper);
    }

    /**
     * After each gesture the crop is saved to the item's default photo, the warning is
     * recomputed, and the change is forwarded.
     */
    protected void initPhotoViewListener() {
        photoView.setImageChangeListener(new ImageTouchView.ImageChangeListener() {
            @Override
            public void imageChanged(View view) {
                PhotoEditHelper helper = photoView.getMaskHelper();
                if (helper == null) {
                    return;
                }
                PhotoEditHelper.ImageMeta meta = helper.getRelativeMeta();
                // The crop is saved only when the item has photos and a first cart item; the
                // warning is recomputed with it either way.
                if (hasPhotos()) {
                    Cart.CartItem cartItem = item.getCartItem(0);
                    helper.initFaceInfo(cartItem);
                    if (cartItem != null) {
                        item.getDefaultPhoto().setEditInfo(meta);
                    }
                }
                refreshWarning(meta);
                if (photoChangeListener != null) {
                    photoChangeListener.imageChanged(view);
                }
            }
        });
    }

    protected void refreshJournalViewSize() {
        // Writes width and height into this view's own params, creating plain ones if it has none
        // yet.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        setLayoutParams(lp);
    }

    /**
     * updateViewLayout throws when the view is not a child here; the view is then moved here.
     */
    protected void updateViewLayoutParams(View view, ViewGroup.LayoutParams lp) {
        try {
            updateViewLayout(view, lp);
        } catch (Exception e) {
            try {
                ViewParent parent = view.getParent();
                // The parent is cast to ViewGroup before removal; if the move fails, the error is
                // only printed and the view may end up detached.
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
                addView(view, lp);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /** Reapplies the item's saved edit info to the view's existing helper. */
    protected void resetImageTouchViewEditHelper(ImageTouchView imageView) {
        // With no helper on the view yet, nothing is reapplied.
        PhotoEditHelper helper = imageView.getMaskHelper();
        if (helper == null) {
            Logger2.logError(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
            return;
        }
        Cart.CartItem cartItem = item.getCartItem(0);
        JournalPhoto photo = item.getDefaultPhoto();
        if (cartItem != null && photo != null && photo.getEditInfo() != null) {
            helper.setRelativeMeta(photo.getEditInfo());
        }
        // Face info is set again for the current cart item before the helper is reinstalled,
        // whether or not a saved crop existed.
        helper.initFaceInfo(cartItem);
        imageView.setInitialMaskHelper_AlwaysApplyFilter(helper);
    }

    /**
     * Receives the mask and sample load events, plus the photo load's completion or failure when
     * no PhotoLoadListener was given.
     */
    public interface EditListener {
        void onImageLoadingStarted(JournalView view);

        void onImageLoadingComplete(JournalView view);

        void onImageLoadingFailed(JournalView view);
    }

    /**
     * Passed to refreshPhoto; for that one photo load it replaces the EditListener and also gets
     * the start event.
     */
    public interface PhotoLoadListener {
        void onPhotoLoadingStarted(JournalView view);

        void onPhotoLoadingFailed(JournalView view);

        void onPhotoLoadingComplete(JournalView view);
    }

    /**
     * Called after every gesture on the photo, once the crop is saved and the warning recomputed.
     */
    public interface PhotoChangeListener {
        void imageChanged(View view);
    }
}
