/*
 * Shows an animated photo book offer after checkout by cycling through several preview frames.
 * Each frame fills its slots with photos taken from the cart and is topped by an overlay image.
 * onCreate reads the first SKU of the current upsell product, sizes everything against a design
 * canvas, builds one FrameLayout per frame, assigns cart items to slots and starts their image
 * loads. A scheduled task polls the shared loaded flags and, once every slot photo and overlay is
 * in, posts to a handler that switches the visible frame on the UI thread. Either button reports
 * the choice to the server, then leads to the deals list, to order confirmation, or simply
 * finishes.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitLayout;

import org.json.JSONObject;

public class PhotoBookGifPCUActivity extends FBYActivity {

    /**
     * Design canvas size in pixels. onCreate replaces it with the SKU background image size, or
     * with a per-device default when that size is zero. Slot rectangles and margins are given in
     * these units and scaled by screenWidth / designWidth.
     */
    private int designWidth = 750;
    private int designHeight = 1334;
    private int screenWidth;
    private int screenHeight;
    /**
     * Height of the bottom region of the design canvas that holds the frame artwork. onCreate
     * resets it by device type: 1136 on 3x4 pads, 1363 on 1x2 phones and 644 otherwise.
     */
    private int bottomAreaHeight = 644;
    /**
     * Computed here from the defaults and computed again in onCreate once the real design size and
     * bottom height are known.
     */
    private int photoAreaHeight = designHeight - bottomAreaHeight;

    /**
     * Banner offset in design units. onCreate overrides it by device type, then by the old-banner
     * flag, and finally by the product's own top margin when smart margin is on.
     */
    private int bannerTopMargin = (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4 ? 240 : 164);

    /**
     * Used for remote previews: kept in both the memory and the disk cache, decoded at RGB_565 and
     * subsampled by powers of two to save memory.
     */
    private DisplayImageOptions cachedDisplayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();
    /**
     * Used for previews whose URI starts with file:, which are already on the device, so only the
     * memory cache is used.
     */
    private DisplayImageOptions memoryDisplayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK;
    protected ProductCheckoutManager.CHECKOUT checkoutType = ProductCheckoutManager.CHECKOUT.UPSELL;
    protected String orderId;
    protected ProductCheckoutManager.PAYMENTMETHOD payMethod;

    /**
     * Number of photo slots in each frame; it sizes every per-frame slot array built in onCreate
     * and assignCartItems.
     */
    private int[] slotCounts;
    /**
     * One array of slot photo views per frame. These views are added to that frame's FrameLayout
     * ahead of its overlay view.
     */
    private CustomPhotoView[][] slotPhotoViews;
    private CustomPhotoView[] overlayViews;
    private ViewGroup[] frameLayouts;
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private AutofitLayout buttonContainer;
    private Button personalizeButton;
    private View controlsLayout;
    /**
     * Slot rectangles from the SKU in design units, indexed [frame][slot]; gifMargins adds a third
     * index for the slot's margin values.
     */
    private Rect[][] drawableRects;
    private int[][][] gifMargins;

    /**
     * Slot orientation strings used by assignCartItems to match cart photos. A value other than
     * landscape, portrait or square matches no item, so that slot takes the first remaining item.
     */
    private String[][] photoOrientations;
    private Cart.CartItem[][] assignedItems;
    /**
     * Load flags written from the image loader callbacks and read by frameAdvanceTask on the
     * executor thread; the animation advances only when all of them are true.
     */
    private boolean[][] photoLoaded;
    private boolean[] overlayLoaded;

    private FrameHandler mHandler;
    private ScheduledExecutorService mScheduledExecutor;
    /**
     * True when opened from the deals list. It enables the back key, skips the post-upsell
     * navigation and changes what No Thanks does.
     */
    private boolean fromMyDeals;

    /**
     * Created in onCreate on the main thread, so showNextFrame runs there even though messages are
     * sent from the executor thread. The weak reference lets the activity be collected, and
     * messages arriving after that are dropped.
     */
    private static class FrameHandler extends Handler {
        public WeakReference<PhotoBookGifPCUActivity> activityRef = null;

        public FrameHandler(PhotoBookGifPCUActivity activity) {
            super();
            if (activity != null) {
                activityRef = new WeakReference<PhotoBookGifPCUActivity>(activity);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().showNextFrame();
            }
        }
    }

    /**
     * frameCounter starts at 1 because frame 0 is already visible after onCreate, so the first
     * tick shows frame 1. With frameCount 3, counter values 1, 2, 3 and 4 give frames 1, 2, 0 and
     * 1.
     */
    private int frameCounter = 1;
    private int frameCount = 1;
    private long gifDuration = 3000l;
    private void showNextFrame() {
        int n = frameCounter++ % frameCount;
        Logger2.logDebug("PhotoBookGIf", "" + n);

        // Only the frame with index n is shown and raised; every other frame is set to GONE.
        for (int i = 0; i < frameLayouts.length; i++) {
            if (i == n) {
                // Raising the frame puts it above the button container, so the container has to be
                // raised again right after to stay drawn on top.
                frameLayouts[i].setVisibility(View.VISIBLE);
                frameLayouts[i].bringToFront();

                // Bring the button up
                buttonContainer.bringToFront();
            }
            else {
                frameLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sizes the frame's overlay to the full screen width with the bottom area's aspect, then
     * starts loading each slot photo; frameHolder is not read. Each successful load marks its
     * photoLoaded flag and hands the bitmap to placePhoto for its slot. Only min(slotItems.length,
     * slotsCount) slots are loaded, so an empty item array starts no loads.
     */
    private void loadFrameImages(final int frameIdx, ImageView frameOverlay, int slotsCount, ImageView frameHolder, CustomPhotoView[] slotHolders, Rect[] slotRects, int[][] slotMargins, Cart.CartItem[] slotItems) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameOverlay.getLayoutParams();
        lp.width = metrics.widthPixels;
        // Keeps the design bottom area's aspect: a 1080-pixel-wide screen with bottomAreaHeight
        // 644 and designWidth 750 gives 1080 * 644 / 750 = 927 in integer math.
        lp.height = lp.width * bottomAreaHeight / designWidth;
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        frameOverlay.setLayoutParams(lp);

        for (int i = 0; i < slotItems.length && i < slotsCount; i++) {
            final int index = i;
            SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    Logger2.logDebug(PhotoBookGifPCUActivity.class.getSimpleName(), "onLoadingCancelled: ");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Logger2.logDebug(PhotoBookGifPCUActivity.class.getSimpleName(), "onLoadingComplete: ");

                    // Failed or cancelled loads leave this flag false, which holds the animation
                    // on its current frame.
                    photoLoaded[frameIdx][index] = true;
                    Cart.CartItem item = slotItems[index];
                    placePhoto(loadedImage, slotRects[index], slotHolders[index], slotMargins[index], item);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                    super.onLoadingFailed(imageUri, view, reason);
                    Logger2.logDebug(PhotoBookGifPCUActivity.class.getSimpleName(), "onLoadingFailed: ");
                }
            };

            // The choice of options depends only on the preview URI scheme: local file previews
            // skip the disk cache.
            loadImageByPath(slotItems[i].getPreview().startsWith("file:") ? memoryDisplayOptions : cachedDisplayOptions,
                    slotItems[i].getPreview(), slotHolders[i], listener);

        }
    }

    /**
     * Positions the slot view by scaling the design rectangle with the width ratio and anchoring
     * it to the bottom of the screen. It then builds 1x1 edit info for the view size and draws the
     * photo in frame mode with scaled margins. Example: screenWidth 1080 and designWidth 750 give
     * a ratio of 1.44. A slot top of 50 on a 1920-pixel screen with bottomAreaHeight 644 gives 72
     * + (1920 - 927.36) = 1064 after truncation.
     */
    private void placePhoto(Bitmap loadedImage, Rect slotRect, CustomPhotoView view, int[] margin, Cart.CartItem item) {

        float wRatio = (float) screenWidth / (float) designWidth;

        int x1 = (int) ((float) slotRect.left * wRatio);
        // Slot tops are measured from the top of the bottom area, which begins at screenHeight
        // minus the scaled bottom height.
        int y1 = (int) ((float) slotRect.top * wRatio + (screenHeight - bottomAreaHeight * wRatio));

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = x1;
        lp.topMargin = y1;
        lp.width = (int) ((float) slotRect.width() * wRatio);
        lp.height = (int) ((float) slotRect.height() * wRatio);
        view.setLayoutParams(lp);

        // Margins are scaled by the same ratio as the rectangle so they stay aligned with the
        // frame artwork.
        float[] rrr = new float[margin.length];
        for (int i = 0; i < margin.length; i++) {
            rrr[i] = (float) margin[i] * wRatio;
        }
        PhotoEditHelper meta = item.initEditInfo_PCU("1x1",
                new ViewSize(lp.width, lp.height),
                new ViewSize(lp.width, lp.height),
                new PhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()),
                false);

        // Only the filter effect the user saved for the item's first size is reused; other saved
        // edit values are not applied here.
        if (item.getSizeList() != null && item.getSizeList().size() > 0) {
            PhotoEditHelper.ImageMeta savedMeta = item.getEditInfo(item.getSizeList().get(0));
            if (savedMeta != null) {
                meta.filterEffect(savedMeta.filterEffect);
            }
        }

        view.processPhoto(meta, loadedImage, new RectF(0, 0, lp.width, lp.height), rrr, CustomPhotoView.ViewMode.FRAME_MODE);
    }

    /**
     * Records the choice both as an analytics event and on the server. The server reply is only
     * logged and never affects navigation.
     */
    private void sendChoiceUpdate(final String choice) {
        // Track the GIF PBPCU choice
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOBOOK-PCU_ACTION", "CHOICE", choice, 1L, false);
        FreePrintsAPI.getsInstance().updatePBPCUChoice(choice, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject jsonObject) {
                Logger2.logDebug("UPDATE_CUSTOM_TYPE", "FAILED");
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                boolean result = false;
                if (jsonObject != null) {
                    result = jsonObject.optBoolean("result");
                }
                Logger2.logDebug("UPDATE_CUSTOM_TYPE", result ? "SUCCESS" : "FAILED");
            }
        });
    }

    /**
     * Leaves the upsell. Opened from the deals list, it only finishes. Otherwise a decline shows
     * the deals list when deals are enabled and flagged for after a PCU decline, and an accept
     * does so when flagged for after a photo book PCU click. In every other case the first order
     * record is shown on the confirmation page. An exception is reported rather than thrown, which
     * can leave the activity open.
     */
    private void navigateAfterUpsell(boolean nothanks) {
        try {
            if (!fromMyDeals) {
                boolean isMydealsShowable = false;
                // && binds tighter than ||, so these are two separate conditions: a decline with
                // its flag, or an accept with its flag, each also requiring deals to be enabled.
                if (nothanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks() ||
                        !nothanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPbPcuClick()) {
                    isMydealsShowable = true;
                }
                if (isMydealsShowable) {
                    Intent myDealsIntent = new Intent(PhotoBookGifPCUActivity.this, MyDealsListActivity.class);
                    myDealsIntent.putExtra("INTENT_PARAM_PRODUCT", product);
                    myDealsIntent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    myDealsIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutType);
                    myDealsIntent.putExtra("PayMethod", payMethod);
                    // CLEAR_TOP removes the activities above an existing deals list in the task
                    // instead of stacking a second one.
                    myDealsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myDealsIntent);
                } else {
                    UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(null);
                    // nav to order confirmation
                    String shippingMethod = Cart.getInstance().getShippingMethod();
                    LinkedList<Cart.OrderRecord> orderRecords = Cart.getInstance().getOrderInfoList();
                    if (orderRecords != null && orderRecords.size() > 0) {
                        // Only the first order record is used; its result, summary and pay method
                        // are passed as extras along with the cart's shipping method.
                        Cart.OrderRecord record = orderRecords.get(0);
                        Intent intent = new Intent(this, OrderConfirmActivity.class);
                        intent.putExtra("orderInfo", record.getResult());
                        intent.putExtra("OrderSummary", record.getOrderinfo());
                        intent.putExtra("ShippingMethod", shippingMethod);
                        intent.putExtra("PayMethod", record.getPaymethod());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    } else {
                        // Without an order record there is nothing to confirm, so the activity
                        // just closes.
                        finish();
                        return;
                    }

                }
                // Applied after startActivity so the next screen slides in from the right. The
                // early return above skips it because nothing was started.
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.sendExceptionToGA(e);
        }

    }

    /**
     * Back is ignored during the post-checkout upsell, so the user has to pick one of the two
     * buttons; from the deals list it behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (fromMyDeals)
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras missing from the intent leave fromMyDeals false and orderId and payMethod null.
        if (getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        UpsellManager.getInstance().enterUpsellMode();
        setContentView(R.layout.activity_photobook_gif_pcu);

        navigationImage = (ImageView) findViewById(R.id.image_navigation);
        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        controlsLayout = findViewById(R.id.layout_ctrls);

        CartLoader.setCheckoutClicked(true);

        // Without a product or SKU there is nothing to show, so the activity leaves as if the user
        // declined. These returns happen before mHandler and the frame arrays are set.
        final UpsellProductRegistry.UpsellProduct registryProduct = UpsellManager.getInstance().getProductInfo();
        if (registryProduct == null) {
            navigateAfterUpsell(true);
            return;
        }

        // Only the first SKU of the product is used.
        final UpsellProductRegistry.UpsellSku sku = registryProduct.getSkus().isEmpty() ? null : registryProduct.getSkus().get(0);
        if (sku == null) {
            navigateAfterUpsell(true);
            return;
        }
        mHandler = new FrameHandler(this);

        // The design size comes from the SKU background image; zero values are replaced by device
        // defaults further down.
        designWidth = (int) sku.getBgImageSize().width;
        designHeight = (int) sku.getBgImageSize().height;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRealMetrics includes the system bars, giving the full physical screen size that
        // placePhoto anchors slots to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            screenWidth = realMetrics.widthPixels;
            screenHeight = realMetrics.heightPixels;

        } else {
            // reflection for this weird in-between time
            try {
                // On older releases the raw size methods are looked up by reflection. If they are
                // absent, the visible display size is used instead.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                // this may not be 100% accurate, but it's all we've got
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
                Logger2.logError("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        }

        if (designWidth == 0 || designHeight == 0) {
            if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
                designWidth = 1536;
                designHeight = 2048;
            }else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2) {
                designWidth = 1440;
                designHeight = 2960;
            }else {
                designWidth = 750;
                designHeight = 1334;
            }
        }
        // The bottom area height and the default banner margin are chosen from the device's screen
        // shape.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            bottomAreaHeight = 1136;
            bannerTopMargin = 240;
        } else if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2) {
            bottomAreaHeight = 1363;
            bannerTopMargin = 338;
        } else {
            bottomAreaHeight = 644;
            bannerTopMargin = 164;
        }
        photoAreaHeight = designHeight - bottomAreaHeight;

        // Product settings then override the margin in order: first the old banner layout, then
        // the product's own margin when smart margin is on, so the last applicable one wins.
        if(UpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner()) {
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    bannerTopMargin = 183; // Old version top margin
                    break;
                case PHONE_1x2:
                    bannerTopMargin = 293;
                    break;
                default:
                    bannerTopMargin = 132;
                    break;
            }
        }

        if(registryProduct.useSmartTopmargin()) {
            bannerTopMargin = registryProduct.getBannerTopMargin();
        }

        FrameLayout mLayout = (FrameLayout) findViewById(R.id.frame_layout);
        buttonContainer = (AutofitLayout) findViewById(R.id.btn_container);
        personalizeButton = (Button) findViewById(R.id.button_personalize);
        drawableRects = sku.getGifOriginalDrawableRects();
        gifMargins = sku.getGifOrinainalMargins();
        photoOrientations = sku.getGifPhotoOrientation();
        slotCounts = sku.getGifSlotCounts();
        // The frame count and per-frame data come from the SKU. slotCounts, drawableRects,
        // gifMargins and photoOrientations are indexed up to frameCount, so each needs at least
        // that many entries.
        frameCount = sku.getGifFrameCount();
        slotPhotoViews = new CustomPhotoView[frameCount][];
        frameLayouts = new ViewGroup[frameCount];
        overlayViews = new CustomPhotoView[frameCount];
        photoLoaded = new boolean[frameCount][];
        overlayLoaded = new boolean[frameCount];
        gifDuration = sku.getGifDuration();

        // Slot views are added before the overlay so the overlay is drawn over the photos. All
        // frames start GONE, and only frame 0 is shown afterwards.
        for (int i = 0; i < frameCount; i++) {
            frameLayouts[i] = new FrameLayout(PhotoBookGifPCUActivity.this);
            slotPhotoViews[i] = new CustomPhotoView[slotCounts[i]];
            for (int j = 0; j < slotCounts[i]; j++) {
                slotPhotoViews[i][j] = new CustomPhotoView(PhotoBookGifPCUActivity.this);
                frameLayouts[i].addView(slotPhotoViews[i][j]);
            }

            overlayViews[i] = new CustomPhotoView(PhotoBookGifPCUActivity.this);
            frameLayouts[i].addView(overlayViews[i]);
            mLayout.addView(frameLayouts[i]);
            frameLayouts[i].setVisibility(View.GONE);
        }

        frameLayouts[0].setVisibility(View.VISIBLE);

        // Regard the Upsell instance as shown
        sendChoiceUpdate("SEEN");

        // Items have to be assigned before setupFrames, which reads assignedItems and the
        // photoLoaded rows created here.
        assignCartItems();
        setupFrames();
        // Set nav image
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            // On 3x4 pads the banner starts 80dp down until its image loads and the listener sets
            // the final margin.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
            layoutParams.topMargin = AndroidUtils.dipToPixels(80);
        }

        ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), navigationImage,
                new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // Scales the design margin to the screen height, e.g. 1920 * 164 / 1334 =
                        // 236 pixels. With smart margin on, the product's value is used as is,
                        // without scaling.
                        int topMargin = (int) ((float) (metrics.heightPixels * bannerTopMargin) / (float) designHeight);
                        if (registryProduct.useSmartTopmargin()) {
                            topMargin = registryProduct.getBannerTopMargin();
                        }
                        float wRatio = (float) metrics.widthPixels / (float) designWidth;
                        int btnHeight = (int) (bottomAreaHeight * wRatio);

                        // The tallest banner that still leaves room for the scaled bottom area, a
                        // 20dp gap, the button and the top margin.
                        int maxHeight = metrics.heightPixels - btnHeight - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F) - personalizeButton.getMeasuredHeight() - topMargin;
                        int loadWidth = metrics.widthPixels;
                        // The banner fills the screen width at its own aspect. If it is too tall,
                        // it is capped at maxHeight and its width shrinks to match: a 1000x500
                        // image on a 1080-wide screen is 540 high, and with maxHeight 400 it
                        // becomes 864x400.
                        int loadHeight = (int) ((float) loadWidth * loadedImage.getHeight() / (float) loadedImage.getWidth());
                        if (loadHeight > maxHeight) {
                            loadHeight = maxHeight;
                            loadWidth = (int) ((float) loadHeight * loadedImage.getWidth() / (float) loadedImage.getHeight());
                        }

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                        lp.topMargin = topMargin;
                        lp.width = loadWidth;
                        lp.height = loadHeight;
                        navigationImage.setLayoutParams(lp);
                        navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) personalizeButton.getLayoutParams();
                        // Places the button 10dp below the banner, and only then makes it visible.
                        layoutParams.topMargin = lp.topMargin + lp.height + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
                        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        personalizeButton.setLayoutParams(layoutParams);
                        personalizeButton.setVisibility(View.VISIBLE);
                    }
                });

        // The full-screen background image, loaded at the design size.
        ResourceHelper.getInstance().loadImage(sku.getFramePUrl(), new ImageSize(designWidth, designHeight), fullScreenImage, -1, null);

        // Each overlay flag becomes true only when its own image loads, and frameAdvanceTask waits
        // for every flag.
        String[] overlays = sku.getGifHandOverlayUrls();
        if (overlays != null) {
            for (int i = 0; i < overlays.length && i < frameCount; i++) {
                final int index = i;
                ResourceHelper.getInstance().loadImage(overlays[i], new ImageSize(designWidth, designHeight), overlayViews[i], -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        overlayLoaded[index] = true;
                    }
                });
            }
        }
        // Set views
        controlsLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(sku.getButtonName())) {
            personalizeButton.setText(sku.getButtonName());
        }

        // Set choose button color
        if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
            int color = AndroidUtils.colorWithHexString(sku.getWelcomeCTAButtonColor());
            ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(color));
        }

        // Reports the click and leaves the upsell, which finishes this activity. It then opens the
        // SKU's external URL, or the region's store link if there is none, in a new task. If no
        // app can handle the link, the failure is only logged.
        personalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Track personalize button click for GIF Photo Book PCU
                sendChoiceUpdate("VIEWINSTORE");
                navigateAfterUpsell(false);

                String startPhotoBookStoreUrl = RegionConfig.getString(R.string.LINK_PHOTOBOOK_APP_STORE);
                if (!TextUtils.isEmpty(sku.getExternalUrl()))
                    startPhotoBookStoreUrl = sku.getExternalUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(startPhotoBookStoreUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ane) {
                    Logger2.logError(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
                }
            }
        });

        TextView noThanks = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
        // Hex parsing can throw on a malformed value, in which case the default text color stays.
        if (!TextUtils.isEmpty(sku.getNoThanksColor())) {
            try {
                noThanks.setTextColor(AndroidUtils.colorWithHexString(sku.getNoThanksColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanks.getPaint().setAntiAlias(true);// 抗锯齿
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the deals list, declining hides the deals banner and simply finishes;
                // otherwise the decline is reported and navigation proceeds.
                if (fromMyDeals) {
                    UpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    // Track no thanks for GIF Photo Book PCU
                    sendChoiceUpdate("NOTHANKS");
                    navigateAfterUpsell(true);
                }
            }
        });

        // The confirmation dialog is shown only when arriving from checkout, not from the deals
        // list.
        if (!fromMyDeals) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HolidayCardActivity.showConfirmationDlg(PhotoBookGifPCUActivity.this);
                }
            });
        }
    }

    /**
     * Gives each slot of each frame a cart item, preferring one whose orientation matches the slot
     * and otherwise taking the first remaining one. Chosen items are removed so photos spread
     * across slots; when the list runs out it is fetched again and items repeat. Example: items A
     * (landscape) and B (portrait) with slots portrait, portrait, landscape give B, then A, then A
     * from the refetched list. With an empty cart nothing is assigned and assignedItems stays
     * null.
     */
    private void assignCartItems() {
        List<Cart.CartItem> cartItems = Cart.getInstance().getNoJustForUpsellItems();
        if (cartItems.size() > 0) {
            assignedItems = new Cart.CartItem[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // Flags are reset here, before any load for this frame starts.
                overlayLoaded[i] = false;
                photoLoaded[i] = new boolean[slotCounts[i]];
                assignedItems[i] = new Cart.CartItem[slotCounts[i]];
                for (int j = 0; j < slotCounts[i]; j++) {
                    Cart.CartItem item = null;
                    for (int k = 0; k < cartItems.size(); k++) {
                        Cart.CartItem choice = cartItems.get(k);
                        if (("landscape".equalsIgnoreCase(photoOrientations[i][j]) && choice.isLandscape()) ||
                                ("portrait".equalsIgnoreCase(photoOrientations[i][j]) && choice.isPortrait()) ||
                                ("square".equalsIgnoreCase(photoOrientations[i][j]) && choice.isSquare())) {
                            item = cartItems.remove(k);
                            break;
                        }
                    }
                    if (item == null) {
                        item = cartItems.remove(0);
                    }
                    assignedItems[i][j] = item;
                    if (cartItems.size() == 0) {
                        cartItems = Cart.getInstance().getNoJustForUpsellItems();
                    }
                }
            }
        }
    }

    private void setupFrames() {
        for (int i = 0; i < frameCount; i++) {
            // A null assignedItems, as with an empty cart, becomes an empty array, so no slot
            // loads start; null is passed for the unread frameHolder.
            loadFrameImages(i, overlayViews[i], slotCounts[i], null, slotPhotoViews[i], drawableRects[i], gifMargins[i], assignedItems == null ? new Cart.CartItem[0] : assignedItems[i]);
        }
    }

    /**
     * Runs on the executor thread each period and posts one frame change only when every slot
     * photo and every overlay has loaded. Until then ticks are skipped, so the first frame stays
     * up.
     */
    private Runnable frameAdvanceTask = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < photoLoaded[i].length; j++) {
                    if (!photoLoaded[i][j]) {
                        return;
                    }
                }
            }
            for (int i = 0; i < overlayLoaded.length; i++) {
                if (!overlayLoaded[i]) {
                    return;
                }
            }
            mHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Schedules frame ticks every gifDuration milliseconds, the first one after one full period.
     * It is called from onResume, and onPause shuts the executor down, so each resume starts a
     * fresh one.
     */
    public void animGif() {
        if (mScheduledExecutor == null)
            mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        mScheduledExecutor.scheduleAtFixedRate(frameAdvanceTask, gifDuration, gifDuration, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScheduledExecutor != null) {
            // Stops the ticks while paused so no frames change offscreen. Clearing the field makes
            // animGif create a new executor.
            mScheduledExecutor.shutdown();
            mScheduledExecutor = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtils.hideStatusBar(this);
        animGif();
    }


    /**
     * Cancels any pending load and clears the view, then checks the memory cache for the key the
     * loader would use at this target size. On a hit, the bitmap goes straight to the listener
     * without being set on the view, because the listener draws it through placePhoto. On a miss,
     * the loader fetches the image and calls the listener later.
     */
    protected void loadImageByPath(DisplayImageOptions option, String item, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);

        ImageViewAware aware = new ImageViewAware(imageView);
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Uses the view's current size, falling back to 512 for any dimension not yet laid out, so
        // the key matches the one stored for a load at this size.
        ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(aware, new ImageSize(512, 512));
        String memoryCacheKey = MemoryCacheUtils.generateKey(item, targetSize);

        // First check if cache exists
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
        // return the cached image
        if (bitmaps.size() > 0) {
            Bitmap bm = bitmaps.get(0);
            if (bm != null) {
                if (listener != null) {
                    listener.onLoadingComplete(item, imageView, bm);
                }
                return;
            }
        }

        ImageLoader.getInstance().displayImage(item, aware, option, targetSize, listener, null);
    }
}
