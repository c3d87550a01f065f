/*
 * Renders one holiday card template as a stack of child views: the template image, the user's
 * photo in a touch-editable view with a grid overlay, a caption image, a die-cut overlay, a
 * low-resolution warning badge and a loading overlay. Callers must call init first, because every
 * other path dereferences the template; init then starts loadTemplate, which fetches the template
 * image through Universal Image Loader and builds or re-lays all children in the completion
 * callback. The card's cart entry is looked up again from the HolidayCardCart singleton by
 * template ID on each call instead of being held here. The ImageLoadListener hears of completion
 * only after the die-cut overlay has loaded, or as soon as it turns out the die-cut is unknown.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.cardview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.FrameEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.OverlayGridView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.Diecut;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.PhotoSlot;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart.CardItem;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart.PhotoItem;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.planetart.fpes.R;

import java.util.Locale;

/**
 * Children are added in this order, which is also their drawing order: touch view, grid overlay,
 * template image, caption image, caption wrapper, add-image placeholder, warning badge, die-cut,
 * loading overlay. The template image therefore draws above the user's photo, and the loading
 * overlay covers everything else.
 */
public class CardView extends FrameLayout {
    private static final String TAG = "CardView";
    private Context context;

    /**
     * Pixels added on every side of the caption slot to make the clickable wrapper. For example, a
     * 300x100 caption slot gives a 400x200 wrapper that starts 50 px left of and 50 px above the
     * slot.
     */
    private final int captionPadding = 50;

    // view
    private LinearLayout captionWrapperView;
    private LinearLayout warningView;
    private FrameLayout loadingView;
    private ImageView captionView;
    private LinearLayout addImageLayout;
    private ImageView photoImage;
    private ImageView diecutImage;
    private ImageTouchView touchView;
    private OverlayGridView gridOverlay;

    // data
    private CardTemplate template;

    /**
     * Read only when the template image finishes loading, so enableTouch must be called before
     * that callback runs for gestures to be attached.
     */
    private boolean touchEnabled = false;
    private boolean editable = false;
    private final boolean enabledByDefault = true;
    /**
     * Starts as the screen size passed to init or refreshAfterScreenRotate, then resizeToBitmap
     * shrinks one side to match the template's aspect ratio. All slot layouts multiply the
     * template's fractional slot coordinates by these two values.
     */
    private int width;
    private int height;
    private boolean showAddImage = false;
    /**
     * When true, the front-photo template image and the full photo/caption layout are used even if
     * the cart holds no photo for this card.
     */
    private boolean useFrontPhoto = false;
    
    // listener
    private ImageLoadListener listener;

    /**
     * onImageLoadingStarted fires when the template image starts loading. onImageLoadingComplete
     * fires only from loadDiecut, so it means the whole card is built. onImageLoadingFailed fires
     * if either the template image or the die-cut fails.
     */
    public interface ImageLoadListener {
        public void onImageLoadingStarted(CardView queueViewAdapter);

        public void onImageLoadingComplete(CardView queueViewAdapter);

        public void onImageLoadingFailed(CardView queueViewAdapter);

    }

    /**
     * Used only by refreshPhoto when it reloads the user's photo. Each callback receives this
     * card.
     */
    public interface PhotoLoadListener {
        public void onPhotoLoadingStarted(CardView queueViewAdapter);

        public void onPhotoLoadingComplete(CardView queueViewAdapter);

        public void onPhotoLoadingFailed(CardView queueViewAdapter);
    }

    /**
     * None of the constructors sets a template, so init has to run before any method that reads
     * it.
     */
    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the sizes, flags and listener, then starts the asynchronous template load. The
     * listener is kept in a field so the load callbacks and loadDiecut can report back to it
     * later.
     */
    public void init(Context cxt, CardTemplate template2, int screenW, int screenH, boolean useFrontPage,
            boolean addImageEnabled, ImageLoadListener listener) {
        this.context = cxt;
        this.template = template2;
        this.width = screenW;
        this.height = screenH;
        this.useFrontPhoto = useFrontPage;
        this.showAddImage = addImageEnabled;
        this.listener = listener;

        loadTemplate();
    }

    /**
     * Does nothing until the loading overlay exists, which only happens after the first template
     * image completes. Bringing it to the front keeps it above any child added after it.
     */
    public void showProgress(boolean show) {
        if (loadingView != null) {
            loadingView.setVisibility(show ? VISIBLE : GONE);
            if (show) {
                loadingView.bringToFront();
            }
        }
    }

    /**
     * Resets the card size to the new screen before reloading. Without the reset, resizeToBitmap
     * would fit the template into the previous orientation's already-shrunk size. Existing
     * children are reused and re-laid through replaceOrAddView.
     */
    public void refreshAfterScreenRotate(int screenW, int screenH) {
        this.width = screenW;
        this.height = screenH;

        loadTemplate();
    }

    /**
     * Picks which template image to load from the cart state, then does all child layout inside
     * the loader's completion callback. Nothing is laid out synchronously here.
     */
    private void loadTemplate() {
        setBackgroundResource(android.R.color.darker_gray);

        String url = "";
        ImageSize imgSize;
        DisplayImageOptions opt = photoOptions;
        SimpleImageLoadingListener myListener;

        // Kept across reloads so later loads update its layout params rather than adding a second
        // template image.
        if (photoImage == null) {
            photoImage = new ImageView(getContext());
        }

        // A null cart item means this card has not been added to the cart yet.
        CardItem cartItem = HolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        boolean isPhotoAdded = true;
        // isPhotoAdded() already returns false for a null cart item. So the flag stays true only
        // when a cart item exists and either the template is caption-only or a photo item is set.
        if (cartItem == null || (cartItem != null && isPhotoAdded() == false)) {
            isPhotoAdded = false;
        }

        if (isPhotoAdded || useFrontPhoto) {
            url = template.getHolidaCardTemplateFrontPhotoURL();
            // When the app is not resumed the request doubles both sides. For example, a 540x960
            // card requests a 1080x1920 decode.
            imgSize = new ImageSize((PurpleRainApp.isResumed ? width : width * 2),
                    (PurpleRainApp.isResumed ? height : height * 2));
            opt = photoOptions;
            myListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    if (listener != null) {
                        listener.onImageLoadingStarted(CardView.this);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // process photo
                    resizeToBitmap(loadedImage);
                    // Caption-only templates have no photo slot, and getPhotoLayoutParams reads
                    // that slot. For them, the touch view, photo loading and placeholder are all
                    // skipped.
                    if (isPureCaptionTemplate() == false) {
                        // photo add touch view
                        if (touchView == null) {
                            touchView = new ImageTouchView(context);
                            touchView.setScaleType(ImageView.ScaleType.MATRIX);
                            addView(touchView, getPhotoLayoutParams());

                            gridOverlay = new OverlayGridView(context);
                            addView(gridOverlay, getPhotoLayoutParams());
                            // Hidden until a gesture starts, so the grid appears only while the
                            // user drags or zooms.
                            gridOverlay.setAlpha(0f); // default: invisible
                            gridOverlay.bringToFront();
                            gridOverlay.invalidate();

                        } else {
                            replaceOrAddView(touchView, getPhotoLayoutParams());
                        }

                        if (touchEnabled) {
                            touchView.addTouchSupport();
                            touchView.setGestureListener(new ImageTouchView.ImageGestureListener() {
                                @Override
                                public void onImageGestureChanged(boolean gestureStarted) {
                                    // The grid appears instantly when a gesture starts and fades
                                    // out over 500 ms when it ends.
                                    if (gestureStarted) {
                                        gridOverlay.animate().alpha(1.0f).setDuration(0).start();
                                    } else {
                                        gridOverlay.animate().alpha(0.0f).setDuration(500).start();
                                    }
                                }
                            });
                        }

                        // The user's photo is fetched only when the cart actually holds one.
                        // Otherwise the placeholder branch further down handles the slot.
                        if (cartItem == null || cartItem.getPhotoItem() == null) {
                            // noop
                        } else {
                            if (showAddImage) {
                                if (addImageLayout != null && addImageLayout.getParent() != null) {
                                    removeView(addImageLayout);
                                }
                            }

                            String photoURL = "";
                            if (cartItem.getPhotoItem() != null) {
                                photoURL = cartItem.getPhotoItem().preview;
                                DisplayImageOptions opts = photoOptions;
                                // Local photos load from their URI with localPhotoOptions, which
                                // skip both memory and disk caching. Remote photos use the preview
                                // URL with the cached photoOptions.
                                if (cartItem.getPhotoItem().getSource() == Source.Local) {
                                    photoURL = cartItem.getPhotoItem().uri; // local
                                    opts = localPhotoOptions;
                                }
                                loadImage(photoURL, new ImageSize(
                                        (PurpleRainApp.isResumed ? width : width * 2),
                                        (PurpleRainApp.isResumed ? height : height * 2)), opts,
                                        new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String imageUri, View view) {
                                                super.onLoadingStarted(imageUri, view);
                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                super.onLoadingFailed(imageUri, view, failReason);
                                            }

                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                super.onLoadingComplete(imageUri, view, loadedImage);
                                                // This nested load completes on its own schedule,
                                                // often after the rest of the outer callback has
                                                // finished building the card.
                                                setPhotoBitmap(touchView, loadedImage);
                                            }
                                        });
                            }

                        }
                    }

                    // Holds the template image. It is added after the touch view so the template
                    // draws over the user's photo.
                    ViewGroup.LayoutParams lay = photoImage.getLayoutParams();
                    if (lay == null) {
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
                        addView(photoImage, lp);
                    } else {
                        lay.width = width;
                        lay.height = height;
                        replaceOrAddView(photoImage, lay);
                    }

                    photoImage.setBackgroundResource(android.R.color.transparent);
                    photoImage.setImageBitmap(loadedImage);

                    // caption view
                    if (captionView == null) {
                        captionView = new ImageView(context);
                        captionView.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(captionView, getCaptionLayoutParams());
                    } else {
                        replaceOrAddView(captionView, getCaptionLayoutParams());
                    }

                    // captionWraperView view
                    if (captionWrapperView == null) {
                        captionWrapperView = new LinearLayout(context);
                        captionWrapperView.setContentDescription("m_captionWraperView");
                        addView(captionWrapperView, getCaptionWrapperLayoutParams());
                    } else {
                        replaceOrAddView(captionWrapperView, getCaptionWrapperLayoutParams());
                    }
                    // The wrapper is transparent and only gives addCaptionClickListener a padded
                    // hit area around the caption.
                    captionWrapperView.setGravity(Gravity.LEFT | Gravity.TOP);
                    captionWrapperView.setBackgroundResource(android.R.color.transparent);

                    // caption preview
                    if (cartItem != null && cartItem.getText() != null) {
                        if (cartItem.getTextImage() == null) {
                            // reload text image
                            final String textImagePath = CardCacheManager.getCachedTextImage(cartItem.getText(), template
                                    .getHolidayCardTemplateCaptionSlot().font, cartItem.getFontSize(),
                                    cartItem.getFontColor(), template.getHolidayCardTemplateCaptionSlot().kerning, template
                                            .getHolidayCardTemplateCaptionSlot().leading, template.getHolidayCardTemplateCaptionSlot().align);
                            if (!TextUtils.isEmpty(textImagePath)) {
                                HolidayCardCart.getInstance().reloadTextImage(template.getTemplateID(), textImagePath);
                                refreshCaption();
                            }
                        } else {
                            refreshCaption();
                        }
                    }

                    // add-image placeholder when no photo is set
                    if (isPureCaptionTemplate() == false
                            && (cartItem == null || cartItem.getPhotoItem() == null)) {
                        if (showAddImage) {
                            // replace add-image layout if necessary
                            if (addImageLayout != null && addImageLayout.getParent() != null) {
                                replaceOrAddView(addImageLayout, getPhotoLayoutParams());
                            } else {
                                addImageLayout = new LinearLayout(context);
                                View addImageView = LayoutInflater.from(context).inflate(R.layout.view_holidaycard_addimage,
                                        null);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                lp.gravity = Gravity.CENTER;
                                addImageLayout.addView(addImageView, lp);

                                addView(addImageLayout, getPhotoLayoutParams());
                            }
                        }
                    }

                    // warning view add if necessary
                    if (warningView == null) {
                        warningView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_holidaycard_warning,
                                null);
                        // If the inflated layout has fewer than two children, getChildAt returns
                        // null and the resulting exception is caught, leaving the badge as
                        // inflated.
                        try {
                            warningView.getChildAt(1).setVisibility(GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        llp.gravity = Gravity.CENTER;
                        addView(warningView, llp);

                        // Tapping the badge opens a dialog explaining that the photo's resolution
                        // is low for the card. Its only button just dismisses it.
                        warningView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                                builder.setMessage(R.string.low_resolution_message);
                                builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                AlertDialog dlg = builder.create();
                                dlg.show();
                            }
                        });
                        warningView.setVisibility(GONE);
                    }

                    // diecut update or add
                    if (diecutImage == null) {
                        diecutImage = new ImageView(context);
                        diecutImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(diecutImage, getLayoutParams());
                    } else {
                        replaceOrAddView(diecutImage, getLayoutParams());
                    }

                    // Cards already in the cart use their chosen die-cut. Cards not in the cart
                    // use the template default.
                    String hcDiecutID = cartItem == null ? template.getDefaultDiecutID() : cartItem.getDieCutId();
                    // The card listener is passed on, so its completion callback fires when this
                    // die-cut finishes rather than now.
                    loadDiecut(hcDiecutID, false, listener);

                    // loading view add if necessary
                    LayoutParams layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    if (loadingView == null) {
                        loadingView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_holidaycard_loading,
                                null);
                        addView(loadingView, layParams);
                    } else {
                        replaceOrAddView(loadingView, layParams);
                    }
                    showProgress(false);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    if (listener != null) {
                        listener.onImageLoadingFailed(CardView.this);
                    }
                }
            };
        } else { // no-photo card
            // Card without a photo: loads the template's plain image. It builds no touch view,
            // caption, placeholder or warning badge, only the template image, die-cut and loading
            // overlay.
            url = template.getHolidayCardTemplatePhotoURL();
            imgSize = new ImageSize(PurpleRainApp.isResumed ? width : width * 2, PurpleRainApp.isResumed ? height : height * 2);
            opt = photoOptions;
            myListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    if (listener != null) {
                        listener.onImageLoadingStarted(CardView.this);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // process photo

                    resizeToBitmap(loadedImage);

                    ViewGroup.LayoutParams lay = photoImage.getLayoutParams();
                    // Also re-adds the template image when it has params but no parent, so a view
                    // detached earlier is attached again.
                    if (lay == null || photoImage.getParent() == null) {
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
                        addView(photoImage, lp);
                    } else {
                        lay.width = width;
                        lay.height = height;
                        replaceOrAddView(photoImage, lay);
                    }

                    photoImage.setBackgroundResource(android.R.color.transparent);
                    photoImage.setImageBitmap(loadedImage);

                    // diecut update or add
                    if (diecutImage == null) {
                        diecutImage = new ImageView(context);
                        diecutImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        addView(diecutImage, getLayoutParams());
                    } else {
                        replaceOrAddView(diecutImage, getLayoutParams());
                    }

                    String hcDiecutID = cartItem == null ? template.getDefaultDiecutID() : cartItem.getDieCutId();
                    loadDiecut(hcDiecutID, false, listener);

                    // loading view add if necessary
                    LayoutParams layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    if (loadingView == null) {
                        loadingView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_holidaycard_loading,
                                null);
                        addView(loadingView, layParams);
                    } else {
                        replaceOrAddView(loadingView, layParams);
                    }
                    showProgress(false);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    if (listener != null) {
                        listener.onImageLoadingFailed(CardView.this);
                    }
                }
            };
        }

        // Starts the asynchronous load. An empty URL makes loadImage return without calling any
        // listener, so the card stays unbuilt.
        loadImage(url, imgSize, opt, myListener);
    }

    /**
     * Fits the template's aspect ratio inside the current width and height and changes one of the
     * two fields. For example, a 1500x2100 template (ratio 0.714) on a 1080x1920 screen (ratio
     * 0.5625) has the wider ratio, so height becomes 2100/1500*1080 = 1512 and width stays 1080.
     */
    private void resizeToBitmap(Bitmap loadedImage) {
        float web_width = template.getWebW();
        // Template sizes below 0.001 count as missing and fall back to the loaded bitmap's own
        // pixel size.
        if ((web_width + 0) < 0.001f && loadedImage != null) {
            web_width = loadedImage.getWidth();
            Logger2.logDebug(TAG, "internalRefresh--->web_w = null, width = " + web_width);
        }
        float web_height = template.getWebH();
        if ((web_height + 0) < 0.001f && loadedImage != null) {
            web_height = loadedImage.getHeight();
            Logger2.logDebug(TAG, "internalRefresh--->web_h = null, height = " + web_height);
        }

        float ratio_img = web_width / web_height;
        float ratio_screen = (float) width / (float) height;
        if (ratio_img > ratio_screen) {
            height = (int) ((web_height / web_width) * width);
        } else {
            // When the template is narrower than the screen, the height is kept and the width
            // shrinks. For example, a 1000x2000 template on 1080x1920 gives a width of 0.5*1920 =
            // 960.
            width = (int) (ratio_img * height);
        }

        // Setting the card's own params again makes its parent re-lay the card at the fitted size.
        ViewGroup.LayoutParams lay = this.getLayoutParams();
        if (lay == null) {
            lay = new ViewGroup.LayoutParams(width, height);
        } else {
            lay.width = width;
            lay.height = height;
        }
        this.setLayoutParams(lay);
    }

    /**
     * updateViewLayout throws when the view is not a child of this layout. The fallback then
     * detaches the view from any other parent and adds it here. A failure in the fallback is
     * dropped silently.
     */
    private void replaceOrAddView(View targetView, ViewGroup.LayoutParams lp) {
        try {
            updateViewLayout(targetView, lp);
        } catch (Exception e) {
            try {
                ViewGroup parent = (ViewGroup) targetView.getParent();
                if (parent != null) {
                    parent.removeView(targetView);
                }
                addView(targetView, lp);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * A template counts as caption-only exactly when it defines no photo slot.
     */
    public boolean isPureCaptionTemplate() {
        return (template.getHolidayCardTemplatePhotoSlot() == null);
    }

    // do the necessary init
    private void initMaskHelper(ImageTouchView touchView2) {
        PhotoEditHelper photoEditHelper = touchView2.getMaskHelper();
        if (photoEditHelper == null) {
            Logger2.logError(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
        }

        CardItem cartItem = HolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        if (photoEditHelper != null && cartItem != null && cartItem.getEditInfo() != null) {
            photoEditHelper.setRelativeMeta(cartItem.getEditInfo());
        }

        if (photoEditHelper != null) {
            photoEditHelper.initFaceInfo(cartItem);
        }

        touchView2.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper); // inject
    }

    /**
     * Builds a fresh edit helper sized to the photo slot, with no bleed and a size type written as
     * "WxH", so a 540x756 slot gives "540x756". A saved crop in the cart is restored. Otherwise
     * the crop is reset, face detection and the no-blank limit are applied, and the result is
     * stored back in the cart so later loads restore the same crop.
     */
    private void setPhotoBitmap(ImageTouchView touchView2, Bitmap bitmap) {
        touchView2.setImageBitmap(bitmap);
        FrameLayout.LayoutParams lp = getPhotoLayoutParams();
        PhotoEditHelper photoEditHelper = new FrameEditHelper();
        photoEditHelper.setViewSize(new ViewSize(lp.width, lp.height));
        photoEditHelper.setBleeding(new RectF(0, 0, 0, 0));
        photoEditHelper.setFrameSize(new ViewSize(lp.width, lp.height));
        photoEditHelper.setSizeType(String.format(Locale.getDefault(), "%dx%d", lp.width, lp.height));
        photoEditHelper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));

        CardItem cartItem = HolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        photoEditHelper.initFaceInfo(cartItem);
        if (cartItem != null && cartItem.getEditInfo() != null) {
            photoEditHelper.setRelativeMeta(cartItem.getEditInfo());
        } else {
            photoEditHelper.ResetMeta();
            photoEditHelper.doFaceDetect();
            photoEditHelper.applyNoBlankLimit();
            cartItem.setEditInfo(photoEditHelper.getRelativeMeta());
        }

        touchView2.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelper); // inject
    }

    /**
     * Decodes to the requested size with crop scaling and delivers the bitmap only to the
     * listener, since NonViewAware is not bound to any view.
     */
    private void loadImage(String url, ImageSize imgSize, DisplayImageOptions opt, ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            Logger2.logError(TAG, "doLoadImage--->uri==null!");
            return;
        }
        final NonViewAware imgCfg = new NonViewAware(imgSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayImage(url, imgCfg, opt, listener);
    }

    /**
     * Loads the die-cut overlay and reports the whole card as complete or failed. An unknown
     * die-cut ID still reports completion, so callers waiting on the listener are not left
     * hanging.
     */
    private void loadDiecut(String diecutID, boolean useCache, final ImageLoadListener listener) {
        Diecut diecut = template.getDiecut(diecutID);
        if (diecut == null) {
            Logger2.logError(TAG, "refreshDiecut--->holidayCardDieCut==null! diecutID = " + diecutID);

            if (listener != null) {
                listener.onImageLoadingComplete(CardView.this);
            }
            return;
        }

        final HolidayCardTemplateManager.DiecutOption option = HolidayCardTemplateManager.getInstance().getLocalDiecutByDiecutID(
                diecutID, diecut.orientation);
        if (option != null) {
            BitmapFactory.Options bmOps = new BitmapFactory.Options();
            int w, h;
            try {
                // Reads only the image's width and height without allocating pixels.
                bmOps.inJustDecodeBounds = true; // just decode bounds
                BitmapFactory.decodeResource(getResources(), option.webImageRes, bmOps);
                w = bmOps.outWidth;
                h = bmOps.outHeight;
            } catch (Exception e) {
                Logger2.logError(TAG, "refreshDiecut--->local decode w/h error!----------------------------");
                e.printStackTrace();

                // If the size read fails, the card size is used as the decode target instead.
                w = width;
                h = height;
            }
            String imageUrlForDecoding = "drawable://" + option.webImageRes;
            loadImage(imageUrlForDecoding, new ImageSize(w, h), diecutOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    if (listener != null) {
                        listener.onImageLoadingFailed(CardView.this);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    diecutImage.setImageBitmap(loadedImage);

                    if (listener != null) {
                        listener.onImageLoadingComplete(CardView.this);
                    }
                }
            });
        } else { // use remote
            // The cache path loads synchronously on the calling thread and fires no listener
            // callbacks. Every call in this class passes false and so takes the asynchronous path
            // below.
            if (useCache) {
                final String diecutURL = diecut.overlay;
                final Bitmap bm = ImageLoader.getInstance().loadImageSync(diecutURL, new ImageSize(width, height),
                        diecutOptions);
                diecutImage.setImageBitmap(bm);
            } else {
                final String diecutURL = diecut.overlay;
                loadImage(diecutURL, new ImageSize(width, height), diecutOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (listener != null) {
                            listener.onImageLoadingFailed(CardView.this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        diecutImage.setImageBitmap(loadedImage);

                        if (listener != null) {
                            listener.onImageLoadingComplete(CardView.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Converts the caption slot's fractions of the card into pixels. For example, slot x 0.1, y
     * 0.7, w 0.8, h 0.2 on a 1080x1512 card gives 864x302 at (108, 1058).
     */
    private LayoutParams getCaptionLayoutParams() {
        CaptionSlot slot = template.getHolidayCardTemplateCaptionSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width), (int) (height * slot.height));
        lp.leftMargin = (int) (slot.x * width);
        lp.topMargin = (int) (slot.y * height);
        return lp;
    }

    /**
     * Same slot as the caption but grown by captionPadding on each side. The margins can go
     * negative for slots near the card's top or left edge.
     */
    private LayoutParams getCaptionWrapperLayoutParams() {
        CaptionSlot slot = template.getHolidayCardTemplateCaptionSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width + captionPadding * 2),
                (int) (height * slot.height + captionPadding * 2));
        lp.leftMargin = (int) (slot.x * width - captionPadding);
        lp.topMargin = (int) (slot.y * height - captionPadding);
        return lp;
    }

    /**
     * Slot offsets under 0.01 snap to zero margin, so slots meant to sit on the top or left edge
     * do not drift by a pixel through rounding.
     */
    private LayoutParams getPhotoLayoutParams() {
        PhotoSlot slot = template.getHolidayCardTemplatePhotoSlot();
        LayoutParams lp = new LayoutParams((int) (width * slot.width), (int) (height * slot.height));
        lp.leftMargin = (Math.abs(slot.x) < 0.01) ? 0 : (int) (slot.x * width);
        lp.topMargin = (Math.abs(slot.y) < 0.01) ? 0 : (int) (slot.y * height);
        return lp;
    }

    /**
     * Has effect only after the template load has created the wrapper. Calling it earlier attaches
     * nothing.
     */
    public void addCaptionClickListener(OnClickListener listener) {
        if (captionWrapperView != null) {
            captionWrapperView.setOnClickListener(listener);
        }
    }

    /**
     * The listener goes on the template image, which draws above the photo. It is attached only
     * once the touch view exists, which happens only for templates with a photo slot.
     */
    public void addPhotoClickListenner(OnClickListener listenner) {
        if (touchView != null && photoImage != null) {
            photoImage.setOnClickListener(listenner);
        }
    }

    public ImageTouchView getImageTouchView() {
        return touchView;
    }

    public ImageView getCaptionView() {
        return captionView;
    }

    /**
     * Caption-only templates count as having their photo as soon as they are in the cart. Other
     * templates need a photo item in the cart.
     */
    public boolean isPhotoAdded() {
        CardItem cartItem = HolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        if (cartItem == null) {
            return false;
        } else if (isPureCaptionTemplate()) {
            return true;
        } else {
            return cartItem.getPhotoItem() != null;
        }
    }

    /**
     * Must be set before the template load completes, because only that callback reads the flag.
     */
    public void enableTouch(boolean flag) {
        touchEnabled = flag;
    }

    /**
     * Clears only the crop metadata held by the touch view's helper. The edit info saved in the
     * cart is left untouched.
     */
    public void resetEditInfo() {
        if (touchView != null) {
            PhotoEditHelper photoEditHelper = touchView.getMaskHelper();
            if (photoEditHelper != null) {
                photoEditHelper.ResetMeta();
            }
        }
    }

    /**
     * Updates the photo slot after the cart changes. With reload, it fetches the photo again and
     * rebuilds the edit helper through setPhotoBitmap while the loading overlay shows. Without
     * reload, it only reapplies the cart's edit info to the existing helper. Caption-only
     * templates and cards missing from the cart are skipped.
     */
    public void refreshPhoto(final boolean reload, final PhotoLoadListener listener) {
        CardItem cartItem = HolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        if (cartItem == null) {
            Logger2.logError(TAG, "refreshPhoto--->cartItem==null!");
            return;
        }
        if (isPureCaptionTemplate()) {
            return;
        }

        if (cartItem != null && cartItem.getPhotoItem() != null) {
            if (showAddImage) {
                if (addImageLayout != null && addImageLayout.getParent() != null) {
                    this.removeView(addImageLayout);
                }
            }

            // The loading overlay is shown on start and hidden on both failure and completion, so
            // it never stays up after a finished load.
            if (reload) {
                String photoURL = cartItem.getPhotoItem().preview;
                DisplayImageOptions opts = photoOptions;
                ImageSize imageSize = new ImageSize((PurpleRainApp.isResumed ? width : width * 2),
                        (PurpleRainApp.isResumed ? height : height * 2));
                if (cartItem.getPhotoItem().getSource() == Source.Local) {
                    photoURL = cartItem.getPhotoItem().uri; // local
                    opts = localPhotoOptions;
                }
                loadImage(photoURL, imageSize, opts, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        showProgress(true);
                        if (listener != null) {
                            listener.onPhotoLoadingStarted(CardView.this);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        showProgress(false);
                        if (listener != null) {
                            listener.onPhotoLoadingFailed(CardView.this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        setPhotoBitmap(touchView, loadedImage);
                        showProgress(false);
                        if (listener != null) {
                            listener.onPhotoLoadingComplete(CardView.this);
                        }
                    }
                });
            } else {
                // Assumes the touch view already exists, which the template load creates for cards
                // with a photo slot.
                this.initMaskHelper(touchView);
            }
        } else {
            // add-image placeholder when no photo is set
            if (showAddImage) {
                // replace add-image layout if necessary
                if (addImageLayout != null && addImageLayout.getParent() != null) {
                    replaceOrAddView(addImageLayout, getPhotoLayoutParams());
                } else {
                    addImageLayout = new LinearLayout(context);
                    View addImageView = LayoutInflater.from(context).inflate(R.layout.view_holidaycard_addimage, null);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    addImageLayout.addView(addImageView, lp);

                    addView(addImageLayout, getPhotoLayoutParams());
                }

                // clear previous image
                if (touchView != null) {
                    touchView.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Passes no listener, so a die-cut change reports nothing back to the card's
     * ImageLoadListener.
     */
    public void refreshDiecut(String diecutID) {
        loadDiecut(diecutID, false, null);
    }

    /**
     * The rendered text image is at template web resolution, so it is scaled by card width over
     * web width and then aligned inside the caption slot. For example, with web width 1500 and
     * card width 1080 the scale is 0.72, and a 1000x200 text image becomes 720x144. The + 0.5f
     * rounds to the nearest pixel.
     */
    public void refreshCaption() {
        int slotWidth = template.getWebW();
        int slotHeight = template.getWebH();
        int left = (int) ((template.getHolidayCardTemplateCaptionSlot().x * width) + 0.5f);
        int top = (int) ((template.getHolidayCardTemplateCaptionSlot().y * height) + 0.5f);
        int w = (int) ((template.getHolidayCardTemplateCaptionSlot().width * width) + 0.5f);
        String align = template.getHolidayCardTemplateCaptionSlot().align;

        CardItem cart = HolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateID());
        if (cart == null || cart.getTextImage() == null) {
            this.captionView.setImageDrawable(null);
        } else {
            // The caption view must already exist with FrameLayout params, which the template-load
            // callback provides.
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) this.captionView.getLayoutParams();
            int captureWidth = cart.getTextImage().getWidth();
            int captureHeight = cart.getTextImage().getHeight();

            float scale = (float) width / slotWidth;
            lp2.width = (int) (captureWidth * scale + 0.5f);
            lp2.height = (int) (captureHeight * scale + 0.5f);

            if (align == null || align.equalsIgnoreCase("LEFT")) {
                // noop
            } else if (align.equalsIgnoreCase("CENTER")) {
                // CENTER puts the text's midpoint at the slot's midpoint. For a 864 px slot at
                // left 108 and a 720 px text image, left becomes 108 + 432 - 360 = 180.
                left = left + w / 2 - lp2.width / 2;
            } else if (align.equalsIgnoreCase("RIGHT")) {
                left = left + w - lp2.width;
            }

            lp2.topMargin = top;
            lp2.leftMargin = left;
            this.captionView.setLayoutParams(lp2);

            // Converts the on-screen offsets back to template web pixels with integer division and
            // stores them in the cart. For example, a left margin of 180 becomes 180*1500/1080 =
            // 250.
            cart.setTextOffset(lp2.leftMargin * slotWidth / width, lp2.topMargin * slotHeight / height, captureWidth);

            this.captionView.setImageBitmap(cart.getTextImage());
        }
    }

    public CardTemplate getTemplate() {
        return template;
    }

    public void setEditable(boolean flag) {
        editable = flag;
    }

    /**
     * Has no effect until the template load has created the badge.
     */
    public void showWarnning(boolean flag) {
        if (warningView != null) {
            warningView.setVisibility(flag ? VISIBLE : GONE);
        }
    }

    /**
     * Returns true if the card's photo is too small for the card size.
     */
    public boolean getWarningMessagePhoto(CardItem cartItem) {
        // Stays false unless the final comparison sets it, so any exception caught below also
        // yields no warning.
        boolean hasWarning = false;

        try {
            PhotoItem photoItem = cartItem.getPhotoItem();
            if (photoItem == null) {
                return hasWarning;
            }

            // The card's print size is 5x7 unless the photo is square, in which case it is 5x5.
            // Photos from Dropbox or Flickr are never flagged.
            String sizeTypeStr = "5x7";
            if (cartItem.getPhotoItem() != null && cartItem.getPhotoItem().isSquare()) {
                sizeTypeStr = "5x5";
            }
            if (photoItem.getSource() == Source.Dropbox) {
                return hasWarning;
            }
            if (photoItem.getSource() == Source.Flickr) {
                return hasWarning;
            }
            if (sizeTypeStr.isEmpty()) {
                return hasWarning;
            }

            // edit meta-data
            boolean rotated = false;
            float scaledRatio = 1f;
            PhotoEditHelper.ImageMeta meta = cartItem.getEditInfo();
            // Any rotation other than about 0 degrees counts as rotated, and zoom raises the
            // required resolution in proportion.
            if (meta != null) {
                rotated = !(Math.abs(meta.rotate - 0f) < 0.01f);
                scaledRatio = meta.zoom;
            }
            int photoW = photoItem.imageWidth;
            int photoH = photoItem.imageHeight;
            // Photos whose pixel size is unknown (zero) get no warning.
            if (photoW == 0 || photoH == 0) {
                return hasWarning;
            }
            if (photoW < 1 || photoH < 1) {
                return false;
            }
            int shortSize = Math.min(photoW, photoH);
            int longSize = Math.max(photoW, photoH);

            // size-type
            SizeTypeController.SizeTypeDescription sdes = SizeTypeController.sharedController().findSizeTypeDescription(sizeTypeStr);
            // A size type carrying a prefix such as "X_5x7" is cut down to "5x7" before parsing
            // the two sides.
            if (sizeTypeStr.contains("_")) {
                sizeTypeStr = sizeTypeStr.substring(sizeTypeStr.indexOf("_") + 1);
            }

            int st2Width = Integer.valueOf(sizeTypeStr.substring(0, sizeTypeStr.indexOf("x")));
            int st2Height = Integer.valueOf(sizeTypeStr.substring(sizeTypeStr.indexOf("x") + 1, sizeTypeStr.length()));
            // The required pixel rectangle is the print size times the size type's quality level
            // times zoom. For example, a quality level of 200 and zoom 1 give 1000x1400 for 5x7.
            int rectWidth2 = (int) (st2Width * sdes.qualityLevel * scaledRatio);
            int rectHeight2 = (int) (st2Height * sdes.qualityLevel * scaledRatio);

            // A square, unzoomed photo is checked on its short side against the required width
            // only. A rotated photo is checked on its short side against the required height. Any
            // other photo must meet both sides, so a 1200x1300 photo against 1000x1400 warns
            // because 1300 < 1400.
            if (photoItem.imageWidth == photoItem.imageHeight && Math.abs(scaledRatio - 1d) < 0.01d) {
                hasWarning = shortSize < rectWidth2;
            } else {
                if (rotated) {
                    hasWarning = (shortSize < rectHeight2);
                } else {
                    hasWarning = (shortSize < rectWidth2 || longSize < rectHeight2);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

        return hasWarning;
    }

    /**
     * Die-cut overlays are downsampled by whole powers of two and kept in the disk cache.
     */
    private final DisplayImageOptions diecutOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

    /**
     * NONE_SAFE leaves remote photos at full size unless they exceed the largest size the library
     * accepts for display.
     */
    private final DisplayImageOptions photoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

    /**
     * Local photos skip both memory and disk caching, since they are already on the device.
     */
    private final DisplayImageOptions localPhotoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheInMemory(false).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

    /**
     * Draws the card into a thumbnail whose longer side is at most 400 px. A card that has never
     * been measured is first measured and laid out at the stored card size. For example, a
     * 1080x1512 card gives scale 400/1512 ≈ 0.2646 and a 285x400 bitmap.
     */
    public Bitmap getCachedBmpOfView() {
        int w = width;
        int h = height;
        if (this.getMeasuredHeight() <= 0) {
            this.measure(w, h);
            this.layout(0, 0, w, h);
        } else {
            ViewGroup.LayoutParams lp = getLayoutParams();
            w = lp.width;
            h = lp.height;
        }

        Bitmap bmp = null;
        float scale = 1f;
        if (w > 400 || h > 400) {
            if (w > h) {
                scale = 400f / w;
            } else {
                scale = 400f / h;
            }
        }
        int bmpW = (int) (w * scale);
        int bmpH = (int) (h * scale);

        // RGB_565 has no alpha channel, so any transparent area of the card comes out opaque.
        bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);

        // Scaling the canvas before drawing lets the full-size view render into the smaller bitmap
        // without a separate resize step.
        c.scale(scale, scale);
        this.draw(c);
        return bmp;
    }

}
