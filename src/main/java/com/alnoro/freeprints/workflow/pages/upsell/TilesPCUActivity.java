/*
 * Shows an upsell page that places up to four cart photos into frame slots drawn on a background
 * image, then lets the user follow a store link or decline. onCreate reads the intent extras and
 * takes the first SKU of the current upsell product. It sets the background size, creates one
 * CustomPhotoView per tile rect and starts the image loads. loadTileImages scales the background
 * to the screen width, and each finished preview is cropped and framed by setupTile. Tile geometry
 * comes from static tables in background pixels, scaled by screen width divided by bgWidth.
 * goToNextPage picks the next screen and finishes the activity.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Opened either after checkout or from the deals list. The INTENT_PARAM_FROM_MYDEALS extra, held
 * in fromMyDeals, switches the back, dismiss and navigation behaviour.
 */
public class TilesPCUActivity extends FBYActivity {
    /**
     * The background size in image pixels starts with these defaults. onCreate replaces it with
     * the SKU's size or a device fallback before any layout math uses it.
     */
    private int bgWidth = 750;
    private int bgHeight = 1334;
    /**
     * The banner offset in background pixels. It stays 0 unless the product enables the smart top
     * margin.
     */
    private int bannerTopMargin = 0;

    // Tile positions on the background image, in background image pixels
    public static Rect tileRects[] = new Rect[]{
            new Rect(124, 433, 389, 720),
            new Rect(402, 460, 637, 728),
            new Rect(129, 741, 392, 1022),
            new Rect(406, 750, 644, 1015)
    };

    // Per-tile frame margins, scaled with the background image
    public static int [][] tileDeltas =  new int[][]{
            new int[]{5,-1,-1,-9,-2,-3,-2,-4},   //tile0
            new int[]{0,0,3,-12,-1,-1,0,19},  //tile1
            new int[]{0,0,3,-3,-3,-13,-6,6},  //tile2
            new int[]{3, 2,5, -4, -4, -11, -6, 5}  //tile3
    };

    static {
        // This static block runs once, when the class loads, and picks the geometry by screen
        // type. PHONE_1x2 and PAD_3x4 get larger coordinates, in the same units as the bgWidth
        // fallbacks onCreate uses for those types. Every other type keeps the 750-wide tables
        // above. The tables are static, so all instances share them.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2) {
            tileRects = new Rect[]{
                    new Rect(252, 1025, 758, 1572),
                    new Rect(779, 1074, 1226, 1578),
                    new Rect(258, 1603, 764, 2142),
                    new Rect(783, 1623, 1232, 2123)
            };
            // Each row holds eight values per tile. They are scaled by the same ratio as the rects
            // and handed to CustomPhotoView.setDstMargins.
            tileDeltas = new int[][]{
                    new int[]{7, -2, 4, -24, -9, -11, -9, 42},
                    new int[]{0, 0, 6, -8, -5, -2, 0, 38},
                    new int[]{2, 5, 4, -5, -6, -26, -11, 15},
                    new int[]{4, 4, 13, -3, -4, -17, -4, 14}
            };

        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            tileRects = new Rect[]{
                    new Rect(258, 549, 765, 1101),
                    new Rect(794, 597, 1245, 1111),
                    new Rect(262, 1137, 776, 1680),
                    new Rect(800, 1159, 1255, 1664)
            };
            tileDeltas = new int[][]{
                    new int[]{6, 0, 0, -20, -4, -4, -4, 42},//1
                    new int[]{4, 4, 4, 10, -4, 2, 0, 36},//2
                    new int[]{4, 2, 7, 0, -6, -20, -11, 12}, //3
                    new int[]{2, 0, 8, -4, -6, -16, -6, 8}
            };

        }
    }
    /**
     * onCreate resets this to tileRects.length, which is 4 in every table above. It also bounds
     * the photoViews array.
     */
    private int tileCount = 4;
    private CustomPhotoView[] photoViews;
    private ImageView fullScreenImage, navigationImage;
    private View controlsLayout;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private boolean fromMyDeals;

    /**
     * These values are forwarded as extras when the deals list is opened.
     */
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_TILES;
    protected ProductCheckoutManager.CHECKOUT checkoutWay = ProductCheckoutManager.CHECKOUT.UPSELL;
    protected String orderId;
    protected ProductCheckoutManager.PAYMENTMETHOD payMethod;

    /**
     * This method needs fullScreenImage, navigationImage, photoViews, displayOptions and the final
     * bgWidth/bgHeight, so onCreate calls it only after setting all of them.
     */
    private void loadTileImages() {
        final List<Cart.CartItem> items = Cart.getInstance().getNoJustForUpsellItems();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.fullScreenImage.getLayoutParams();
        layoutParams.width = metrics.widthPixels;
        // The background keeps its aspect ratio at full screen width. For example, 1080 px wide
        // with a 750x1334 background gives 1080*1334/750 = 1920 px in integer math.
        layoutParams.height = layoutParams.width * bgHeight / bgWidth;
        this.fullScreenImage.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) this.navigationImage.getLayoutParams();
        // The banner offset is scaled from background pixels to screen pixels, using the same
        // height ratio as the background.
        layoutParams1.topMargin = layoutParams.height * bannerTopMargin / bgHeight;
        this.navigationImage.setLayoutParams(layoutParams1);
        // At most tileCount previews are requested, each with a 512x512 target. Callbacks may
        // finish in any order, and each one captures its own index, so every bitmap lands in the
        // right slot.
        for (int i = 0; i < items.size() && i < tileCount; ++i) {
            final int index = i;
            ResourceHelper.getInstance().loadImageEnsureComplete(items.get(i).getPreview(), new ImageSize(512, 512), displayOptions, null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Cart.CartItem item = items.get(index);
                    setupTile(loadedImage, layoutParams, index, item);
                    // When the cart holds fewer items than tiles, the last item fills every
                    // remaining slot with its own bitmap. For example, with 2 items, index 1 also
                    // fills tiles 2 and 3. An empty cart starts no loads and leaves every tile
                    // blank.
                    if (index == items.size() - 1 && items.size() < tileCount) {
                        //last item
                        for (int i = index + 1; i < tileCount; ++i) {
                            setupTile(loadedImage, layoutParams, i, items.get(index));
                        }
                    }
                }
            });
        }
    }

    /**
     * Positions one tile over the scaled background, crops the bitmap to the item's 1x1 edit
     * state, puts it on white, applies the item's filter and switches the view into frame mode.
     * baseLayout must already hold the final background width.
     */
    private void setupTile(Bitmap loadedImage, FrameLayout.LayoutParams baseLayout, int index, Cart.CartItem item) {
        // A failed load, with a null bitmap, clears this tile and skips the layout.
        if (loadedImage == null) {
            photoViews[index].setImageBitmap(null);
            return;
        }
        // The ratio of screen pixels to background pixels. For example, 1080/750 = 1.44, so tile0
        // (124,433,389,720) gets left 178, top 623, width 381 and height 413 after truncation.
        float ratio = (float) baseLayout.width / bgWidth;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.photoViews[index].getLayoutParams();
        layoutParams.leftMargin = (int) (tileRects[index].left * ratio);
        layoutParams.topMargin = (int) (tileRects[index].top * ratio);
        layoutParams.width = (int) (tileRects[index].width() * ratio);
        layoutParams.height = (int) (tileRects[index].height() * ratio);
        this.photoViews[index].setLayoutParams(layoutParams);

        // The frame margins are scaled by the same ratio as the rect. Tile0's first value, 5,
        // becomes 7.2 at ratio 1.44.
        float[] deltaRectScaled = new float[tileDeltas[index].length];
        for (int i = 0; i < tileDeltas[index].length; i++) {
            deltaRectScaled[i] = tileDeltas[index][i] * ratio;
        }
        // The tile's own size is passed as both view sizes. The helper returns the crop state,
        // with zoom, offsets and matrix, for this bitmap in that box.
        PhotoEditHelper helper = item.initEditInfo_PCU("1x1", new ViewSize(layoutParams.width, layoutParams.height),
                new ViewSize(layoutParams.width, layoutParams.height),
                new PhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()), false);

        //Do filter
        if (item.getSizeList() != null && item.getSizeList().size() > 0) {
            String sizeKey = item.getSizeList().get(0);
            PhotoEditHelper.ImageMeta meta = item.getEditInfo(sizeKey);
            if (meta != null) {
                helper.filterEffect(meta.filterEffect);
            }
        }


        PhotoEditHelper.ImageMeta meta = helper.getCurrentMeta();
        Matrix matrix = new Matrix(helper.getMatrix(meta));


        // The source window is the tile size divided by zoom. The offsets are taken as absolute
        // values in bitmap pixels, so a zoom of 2 on a 400 px tile reads a 200 px wide region.
        int newWidth = (int) (layoutParams.width / meta.zoom);
        int newHeight = (int) (layoutParams.height / meta.zoom);
        int offsetX = (int) Math.abs(meta.offsetX / meta.zoom);
        int offsetY = (int) Math.abs(meta.offsetY / meta.zoom);

        // An offset past the bitmap falls back to 0. A window running past the right or bottom
        // edge is trimmed to the bitmap size minus the offset. The matrix is applied with
        // filtering on.
        Bitmap b2 = Bitmap.createBitmap(loadedImage,
                (offsetX > loadedImage.getWidth()) ? 0 : offsetX,
                (offsetY > loadedImage.getHeight()) ? 0 : offsetY,
                (newWidth + offsetX > loadedImage.getWidth()) ? (loadedImage.getWidth() - offsetX) : newWidth,
                (newHeight + offsetY > loadedImage.getHeight()) ? (loadedImage.getHeight() - offsetY) : newHeight,
                matrix, true);
        // The crop is composited onto a mutable ARGB_8888 copy filled with white, so transparent
        // pixels show white. If the copy or the drawing throws, the uncomposited crop is shown.
        try {
            Bitmap whiteBackground = b2.copy(Bitmap.Config.ARGB_8888, true);
            // create a canvas where we can draw on
            Canvas canvas = new Canvas(whiteBackground);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(b2, 0, 0, null);
            b2 = whiteBackground;
        } catch (Exception e) {
            e.printStackTrace();
        }
        photoViews[index].setImageBitmap(b2);

        // The filter is applied after the bitmap is set by reading back the drawable just set,
        // which is cast to BitmapDrawable.
        if (meta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
            BitmapDrawable filteredDrawable = PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) photoViews[index].getDrawable());
            photoViews[index].setImageDrawable(filteredDrawable);
        } else if (meta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_SEPIA) {
            BitmapDrawable filteredDrawable = PhotoEditHelper.sepiaBitmap(photoViews[index].getResources(), (BitmapDrawable) photoViews[index].getDrawable());
            photoViews[index].setImageDrawable(filteredDrawable);
        }


        // Frame mode draws the whole tile-sized source into the destination shifted by the scaled
        // margins.
        photoViews[index].setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);
        this.photoViews[index].setSrcRect(new RectF(0, 0, layoutParams.width, layoutParams.height));
        this.photoViews[index].setDstMargins(deltaRectScaled);
    }

    /**
     * Records the choice twice: as an analytics event and through the API. The API result is only
     * logged. success is true only when the response has a boolean "result" that is true, and
     * neither callback affects navigation.
     */
    private void sendUpsellChoice(String choice) {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOTILE-PCU_ACTION", "CHOICE", choice, 1L, false);
        FreePrintsAPI.getsInstance().updatePTCUChoice(choice, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                boolean success = false;
                if (result != null) {
                    success = result.optBoolean("result");
                }
                Logger2.logDebug("UPDATE_CUSTOM_TYPE", success ? "SUCCESS" : "FAILED");
            }

            @Override
            public void onFailed(JSONObject error) {
                Logger2.logDebug("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }

    /**
     * fromNoThanks chooses which deals-list setting applies. When opened from the deals list, this
     * only finishes. On an exception the error is reported and finish is skipped.
     */
    private void goToNextPage(boolean fromNoThanks) {

        try {
            if (!fromMyDeals) {
                // The deals list opens only if it is enabled and its flag for this path is set.
                // The flags are after-no-thanks for a decline and after-click for the store
                // button.
                if ((fromNoThanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks())
                        || ((!fromNoThanks) && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPbPcuClick())) {
                    Intent intent = new Intent(this, MyDealsListActivity.class);
                    intent.putExtra("INTENT_PARAM_PRODUCT", product);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutWay);
                    intent.putExtra("PayMethod", payMethod);
                    // CLEAR_TOP reuses an existing deals-list activity in the task and drops the
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // Without the deals list, the upsell is closed out and the first recorded
                    // order goes to the confirmation screen. With no order records, the activity
                    // just finishes.
                    UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(null);
                    String ShippingMethod = Cart.getInstance().getShippingMethod();
                    LinkedList<Cart.OrderRecord> orderRecords = Cart.getInstance().getOrderInfoList();
                    if (orderRecords == null || orderRecords.size() <= 0) {
                        finish();
                        return;
                    }
                    Cart.OrderRecord orderRecord = orderRecords.get(0);
                    Intent i = new Intent(this, OrderConfirmActivity.class);
                    i.putExtra("orderInfo", orderRecord.getResult());
                    i.putExtra("OrderSummary", orderRecord.getOrderinfo());
                    i.putExtra("ShippingMethod", ShippingMethod);
                    i.putExtra("PayMethod", orderRecord.getPaymethod());
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    this.startActivity(i);
                }
                // This runs after either branch, so both destinations slide in from the right.
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

            }
            finish();
        } catch (Exception e2) {
            ErrorReporter.sendExceptionToGA(e2);
        }
    }

    /**
     * Back is ignored in the checkout flow. Only the deals-list flow lets it close the page.
     */
    @Override
    public void onBackPressed() {
        if (fromMyDeals) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            this.fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }
        // Upsell mode is entered before any early exit, so even the missing-product paths below
        // run in upsell mode.
        UpsellManager.getInstance().enterUpsellMode();
        setContentView(R.layout.activity_tiles_pcu);
        this.fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        this.navigationImage = (ImageView) findViewById(R.id.image_navigation);
        this.controlsLayout = findViewById(R.id.layout_ctrls);
        CartLoader.setCheckoutClicked(true);

        // Without a product or a first SKU, the page is skipped as if declined. No NOTHANKS choice
        // is sent, and nothing else is set up.
        final UpsellProductRegistry.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
        if (productInfo == null) {
            this.goToNextPage(true);
            return;
        }
        final UpsellProductRegistry.UpsellSku sku = productInfo.getSkus().isEmpty() ? null : productInfo.getSkus().get(0);
        if (sku == null) {
            this.goToNextPage(true);
            return;
        }
        // Zero sizes from the SKU fall back by screen type: 1536x2048 for PAD_3x4, 1440x2960 for
        // PHONE_1x2, otherwise 750x1334.
        bgWidth = (int) sku.getBgImageSize().width;
        bgHeight = (int) sku.getBgImageSize().height;
        if (bgWidth == 0 || bgHeight == 0) {
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
                bgWidth = 1536;
                bgHeight = 2048;
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2) {
                bgWidth = 1440;
                bgHeight = 2960;
            }else{
                bgWidth = 750;
                bgHeight = 1334;
            }
        }

        if (productInfo.useSmartTopmargin()) {
            bannerTopMargin = productInfo.getBannerTopMargin();
        }
        // The photo views are created in code and added to the frame layout. Their index matches
        // tileRects, tileDeltas and the cart item order.
        tileCount = tileRects.length;
        photoViews = new CustomPhotoView[tileCount];
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        for (int i = 0; i < tileCount; ++i) {
            photoViews[i] = new CustomPhotoView(this);
            frameLayout.addView(photoViews[i]);
        }
        // The background is raised above the photo views, so it is drawn over the tiles.
        fullScreenImage.bringToFront();

        // "SEEN" is sent on every onCreate that gets past the product and SKU checks, including
        // recreations.
        sendUpsellChoice("SEEN");

        // The options must be built before loadTileImages, which passes them to each preview load.
        // RGB_565 and power-of-two sampling keep the decoded previews small.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer()).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        loadTileImages();

        boolean fitHeight = PurpleRainApp.isResumed;
        // On PAD_3x4 the banner starts 80dp down. The banner load callback then replaces this top
        // margin.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) this.navigationImage.getLayoutParams();
            layoutParams1.topMargin = AndroidUtils.dipToPixels(80);
        }
        // When the banner loads, its top margin is recomputed. With the smart margin it uses the
        // product's raw value. Otherwise it is 0, because bannerTopMargin stays 0 when the smart
        // margin is off.
        ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), this.navigationImage, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String uri, View v, Bitmap loadedBitmap) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                layoutParams1.topMargin = productInfo.useSmartTopmargin() ? productInfo.getBannerTopMargin() : layoutParams.height * bannerTopMargin / bgHeight;
                if (loadedBitmap != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int leftRightMargin = 0;
                    if (UpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner()) {
                        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
                            leftRightMargin = (int) (metrics.widthPixels * 0.1f);
                        }
                    }
                    // The banner fills the screen width minus the side margins, keeping the
                    // bitmap's aspect ratio. For example, a 1536 px pad with an old banner gets
                    // 153 px margins and a width of 1230. A 1200x300 bitmap then gets a height of
                    // 307.
                    layoutParams1.width = metrics.widthPixels - 2 * leftRightMargin;
                    layoutParams1.height = layoutParams1.width * loadedBitmap.getHeight() / loadedBitmap.getWidth();
                    layoutParams1.leftMargin = leftRightMargin;
                    layoutParams1.rightMargin = leftRightMargin;
                }
                navigationImage.setLayoutParams(layoutParams1);
                navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });
        // The frame artwork is loaded at the background size, the same size the tile coordinates
        // are expressed in.
        ResourceHelper.getInstance().loadImage(sku.getFramePUrl(), new ImageSize(bgWidth, bgHeight), this.fullScreenImage, -1, null);
        this.controlsLayout.setVisibility(View.VISIBLE);

        // Only default-type screens reporting a 16/10 scale lift the controls by 8dp.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.DEFAULT &&
                ("16/10").equals(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()).getScreenScale())) {
            ViewGroup.MarginLayoutParams controlsLayoutParams = (ViewGroup.MarginLayoutParams) controlsLayout.getLayoutParams();
            controlsLayoutParams.bottomMargin = AndroidUtils.dipToPixels(8);
        }

        Button btn = (Button) this.controlsLayout.findViewById(R.id.button_personalize);
        // The SKU's label and tint override the layout defaults only when non-empty.
        if (!TextUtils.isEmpty(sku.getButtonName())) {
            btn.setText(sku.getButtonName());
        }
        if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
            ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(AndroidUtils.colorWithHexString(sku.getWelcomeCTAButtonColor())));
        }

        // goToNextPage(false) finishes this activity before the store intent starts, and the rest
        // of the handler still runs. NEW_TASK lets the view intent start from an activity that is
        // finishing.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendUpsellChoice("VIEWINSTORE");
                goToNextPage(false);

                // The SKU's external URL wins over the region's store link when present. With no
                // app to handle it, the error is only logged.
                String webUrl = RegionConfig.getString(R.string.LINK_PHOTOTILES_APP_STORE);
                if (!TextUtils.isEmpty(sku.getExternalUrl())) {
                    webUrl = sku.getExternalUrl();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Logger2.logError(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
                }
            }
        });

        //No Thanks:
        final TextView txtDismiss = (TextView) this.controlsLayout.findViewById(R.id.txt_nothanks);
        // A badly formed color string is caught, and the layout's text color stays.
        if (!TextUtils.isEmpty(sku.getNoThanksColor())) {
            try {
                txtDismiss.setTextColor(AndroidUtils.colorWithHexString(sku.getNoThanksColor()));
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        // setFlags replaces all paint flags with underline only, so anti-aliasing is turned back
        // on afterwards.
        txtDismiss.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtDismiss.getPaint().setAntiAlias(true);
        txtDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // From the deals list, dismissing hides the deals banner and returns without
                // recording a choice.
                if (fromMyDeals) {
                    //Back to MyDeals:
                    UpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    sendUpsellChoice("NOTHANKS");
                    goToNextPage(true);
                }
            }
        });

        // The confirmation dialog appears only in the post-checkout flow. onCreate already runs on
        // the UI thread, so runOnUiThread runs it at once.
        if (!fromMyDeals) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HolidayCardActivity.showConfirmationDlg(TilesPCUActivity.this);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            UpsellProductRegistry.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
            if (productInfo == null) {
                this.goToNextPage(true);
                return;
            }
            UpsellProductRegistry.UpsellSku sku = productInfo.getSkus().get(0);
            if (sku == null) {
                this.goToNextPage(true);
                return;
            }
            if (TextUtils.isEmpty(sku.getFramePUrl())) {
                this.goToNextPage(true);
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }
}
