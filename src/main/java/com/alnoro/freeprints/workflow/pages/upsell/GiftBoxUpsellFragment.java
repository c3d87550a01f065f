/*
 * Shows a gift-box upsell screen made of a banner, a frame picture stretched to screen width, an
 * optional cart photo placed inside the frame's window, a purchase button and a "no thanks" text.
 * onCreateView picks device-specific reference dimensions, then starts the image loads;
 * loadPhoto's callback scales the reference frame rectangle by screen width / targetWidth to
 * position the photo. Purchase adds the gift box to the cart and moves the activity on. "No
 * thanks" either refuses the upsell or clears the gift box, and updateNothanksContinueButton then
 * switches the text and buttons based on the cart's frame upsells.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.FrameEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.List;

public class GiftBoxUpsellFragment extends UpsellBaseFragment {

    private static final String TAG = "d";
    private CustomPhotoView photoView;
    /**
     * Size of the frame artwork's reference coordinate space; frameRect and paddingValues are
     * expressed in these units.
     */
    private int targetWidth, targetHeight;
    private Rect frameRect;
    /**
     * Eight padding values, each multiplied by the same screen scale as frameRect before being
     * passed to the photo view.
     */
    private int[] paddingValues;
    protected Button purchaseButton;
    private ImageView photoFrameView;
    protected TextView noThanksView;
    private UpsellProductRegistry.UpsellSku sku;

    /**
     * Reference artwork sizes for the default layout; the PAD and PHONE pairs below are chosen
     * instead by device type in onCreateView.
     */
    private static int defaultFrameWidth = 750;
    private static int defaultFrameHeight = 1334;

    private static int padFrameWidth = 1536;
    private static int padFrameHeight = 2048;

    private static int phoneFrameWidth = 1440;
    private static int phoneFrameHeight = 2960;

    /**
     * Photo window as left, top, right, bottom in reference pixels: 441 by 294 here, 727 by 484
     * for pads and 845 by 563 for tall phones.
     */
    private static final Rect DEFAULT_FRAME_RECT = new Rect(43, 752, 484, 1046);
    private static final int[] DEFAULT_PADDING = new int[] {0, 0, 0, 0, 0, 0, 0, 0};

    private static final Rect PAD_FRAME_RECT = new Rect(231, 1086, 958, 1570);
    private static final int[] PAD_PADDING = new int[] {0, 0, 0, 0, 0, 0, 0, 0};

    private static final Rect PHONE_FRAME_RECT = new Rect(75, 1634, 920, 2197);
    private static final int[] PHONE_PADDING = new int[] {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Reads the cart with get(0), so the cart must hold at least one non-upsell item. The first
     * landscape item with 4x6 edit info wins at once. Otherwise a portrait item with 4x6 info
     * replaces the pick only while the pick is not portrait. If neither case matches, the first
     * item is kept.
     */
    private void loadPhoto() {
        photoView = (CustomPhotoView) rootView.findViewById(R.id.image_photo);
        final Cart.CartItem photoItem;
        List<Cart.CartItem> cartItemList = Cart.getInstance().getNoJustForUpsellItems();
        Cart.CartItem cartItem = cartItemList.get(0);

        for(Cart.CartItem item : cartItemList) {
            if(item.isLandscape() && item.getPreferedEditInfo("4x6") != null) {
                cartItem = item;
                break;
            }

            // An exception from this check is printed and the loop continues with the current
            // pick.
            try {
                if (!cartItem.isPortrait() && item.isPortrait() && item.getPreferedEditInfo("4x6") != null) {
                    cartItem = item;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        photoItem = cartItem;
        ResourceHelper.getInstance().loadImage(cartItem.getPreview(), new ImageSize(800,800), new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // Does nothing if the preview failed to load or the fragment has detached.
                if(loadedImage == null || getActivity() == null)
                    return;
                // Example: the default layout on a 1080-pixel-wide screen gives scale 1.44, so the
                // margins become 61 and 1082 and the size becomes 635 by 423.
                float scale = AndroidUtils.getScreenWidth(getActivity()) * 1.0f / targetWidth;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photoView.getLayoutParams();
                params.leftMargin = (int)(frameRect.left * scale);
                params.topMargin = (int)(frameRect.top * scale);
                params.width = (int)(frameRect.width() * scale);
                params.height = (int)(frameRect.height() * scale);
                photoView.setLayoutParams(params);

                float[] padding = new float[paddingValues.length];
                for(int i = 0; i < paddingValues.length; i++) {
                    padding[i] = paddingValues[i] * scale;
                }
                // For portrait photos the view size is passed swapped, so the helper fits the
                // photo as if it lay landscape; the matrix is rotated back below.
                PhotoEditHelper editHelper = new FrameEditHelper(sku.getSize(), 4, 6, photoItem.isPortrait() ? new ViewSize(params.height, params.width) : new ViewSize(params.width, params.height),
                        new RectF(0,0,0,0), new PhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()));

                // Restores the saved 4x6 crop and then limits it so no blank area shows; without
                // saved info the helper keeps its own starting state.
                PhotoEditHelper.ImageMeta meta = photoItem.getPreferedEditInfo("4x6");
                if (meta != null) {
                    editHelper.setRelativeMeta(meta);
                    editHelper.applyNoBlankLimit();
                }

                photoView.processPhoto(editHelper, loadedImage, new RectF(0, 0, params.width, params.height), padding, CustomPhotoView.ViewMode.FRAME_MODE);
                // Rotating by -90 degrees about the origin maps (x, y) to (y, -x), which lies
                // above the view. Translating by params.height turns this into (y, height - x),
                // bringing the rotated image back inside.
                if (photoItem.isPortrait()) {
                    PhotoEditHelper.ImageMeta lastItem = new PhotoEditHelper.ImageMeta(editHelper.getCurrentMeta());
                    Matrix mtx = new Matrix(editHelper.getMatrix(lastItem));
                    mtx.postRotate((float)Math.toDegrees(-Math.PI / 2), 0, 0);
                    mtx.postTranslate(0, params.height);
                    photoView.setImageMatrix(mtx);
                }

            }
        });
    }

    /**
     * This screen has no overlay controls, so this override does nothing.
     */
    @Override
    public void initOverlayControls(ViewGroup scaleContainer, UpsellTemplate2 frameBounds, int scaleContainerY, int statusHeight, int recycleViewHeight) {
    }

    /**
     * The photo is drawn by loadPhoto instead, so this override is empty.
     */
    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap bitmap, ViewGroup photoLayout, ViewGroup.LayoutParams params, ImageTouchView imgView, boolean isOnlyItem) {

    }

    /**
     * Always reports true without changing the order.
     */
    @Override
    public boolean doAddOrder() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_giftbox, container, false);

        // For an invalid product the activity is finished and the inflated view is returned
        // without wiring any controls.
        if(!checkProductValidation()){
            if(getActivity()!=null)getActivity().finish();
            return rootView;
        }

        final ImageView navigationImg = (ImageView) rootView.findViewById(R.id.image_navigation);
        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(),navigationImg);

        UpsellManager.getInstance().getProduct();
        // Only the first SKU is used, so the product info must contain at least one.
        sku = UpsellManager.getInstance().getProductInfo().getSkus().get(0);

        ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), navigationImg, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                if(loadedImage != null && getActivity() != null ) {
                    params.width = AndroidUtils.getScreenWidth(getActivity());
                    // The height keeps the banner's aspect ratio; multiplying before dividing
                    // avoids integer truncation. For example, a 750x300 banner on a 1080-pixel
                    // screen gives 1080*300/750 = 432.
                    params.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight()/ loadedImage.getWidth();
                }
                // Runs even when loading failed, leaving the layout's existing size in place.
                view.setLayoutParams(params);
                ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        // Get photo frame view.
        photoFrameView = (ImageView) rootView.findViewById(R.id.select_size_photo_frame);

        // Calculate the width and height, according to the device.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            targetWidth = padFrameWidth;
            targetHeight = padFrameHeight;
            frameRect = PAD_FRAME_RECT;
            paddingValues = PAD_PADDING;
        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2) {
            targetWidth = phoneFrameWidth;
            targetHeight = phoneFrameHeight;
            frameRect = PHONE_FRAME_RECT;
            paddingValues = PHONE_PADDING;
        } else {
            targetWidth = defaultFrameWidth;
            targetHeight = defaultFrameHeight;
            frameRect = DEFAULT_FRAME_RECT;
            paddingValues = DEFAULT_PADDING;
        }

        int frameWidth = targetWidth;
        int frameHeight = targetHeight;
        // When the flag is set, the frame is decoded at half the reference size, e.g. 1440x2960
        // becomes 720x1480. targetWidth is unchanged, so photo placement is not affected.
        if (PurpleRainApp.isResumed) {
            frameWidth/=2;
            frameHeight/=2;
        }

        ResourceHelper.getInstance().loadImage(sku.getFramePUrl(), new ImageSize(frameWidth, frameHeight), photoFrameView, -1, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photoFrameView.getLayoutParams();
                if(loadedImage != null && getActivity() != null ) {
                    params.width = AndroidUtils.getScreenWidth(getActivity());
                    // The frame is stretched to screen width and so is the scale in loadPhoto.
                    // This lines up the window with the photo view when the artwork width matches
                    // targetWidth.
                    params.height = params.width * loadedImage.getHeight()/ loadedImage.getWidth();
                }
                photoFrameView.setLayoutParams(params);
                photoFrameView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        // If need photo, display the photo in the photo view.
        if(sku.isNeedPhoto()) {
            loadPhoto();
        }

        noThanksView = (TextView)rootView.findViewById(R.id.txt_nothanks);
        // The text color is only overridden when the SKU supplies one; otherwise the layout color
        // stays.
        if(sku.getNoThanksColor()!=null&&!TextUtils.isEmpty(sku.getNoThanksColor())) {
            int color = AndroidUtils.colorWithHexString(sku.getNoThanksColor());
            noThanksView.setTextColor(color);
        }
        noThanksView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksView.getPaint().setAntiAlias(true);
        noThanksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action depends on the current label. The plain no-thanks text refuses the
                // upsell; the removal label set by updateNothanksContinueButton clears the gift
                // box instead.
                if(RegionConfig.getString(R.string.TXT_NO_THANKS).equals(((TextView)view).getText().toString())) {
                    ((UpsellActivity)getActivity()).refuseUpsell();
                }else{
                    Cart.getInstance().clearGiftBox();
                    if (fromMyDeals){
                        updateNothanksContinueButton();
                    }
                }
            }
        });

        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the gift box under the SKU key before advancing, so the next page sees it
                // in the cart.
                Cart.getInstance().addGiftBox(sku.getKey());
                ((UpsellActivity)getActivity()).GotoNext();
            }
        });

         // The button is only tinted when the SKU supplies a color.
         if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
            int ctaColor = AndroidUtils.colorWithHexString(sku.getWelcomeCTAButtonColor());
            ViewCompat.setBackgroundTintList(purchaseButton,
                    ColorStateList.valueOf(ctaColor));
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the status bar again on every resume, since it may have been shown while the
        // screen was away.
        AndroidUtils.hideStatusBar(getContext());
    }

    /**
     * Uses cartItems, currentIndex and listener inherited from the base fragment to switch the
     * label and buttons after the cart changes.
     */
    public void updateNothanksContinueButton(){
        cartItems = Cart.getInstance().getNoJustForUpsellItems();
        // Logs and exits when the cart is empty or currentIndex is past its end, leaving the views
        // as they were.
        if(cartItems.size()<1||currentIndex>=cartItems.size()){
            Logger2.logError(TAG,"updateFrameButtons--->error! out of range!");
            return;
        }
        UpsellProductRegistry.UpsellType upsellType = UpsellManager.getInstance().getProductInfo().getType();
        List<String> frameUpsellList = null;
        boolean isAvailable = false;
        // The cart counts as available as soon as any item has a non-empty frame upsell list for
        // this product type.
        for(Cart.CartItem item:cartItems){
            frameUpsellList = item.getFrameUpsellList(upsellType);
            if(frameUpsellList!=null&&frameUpsellList.size()>0){
                isAvailable = true;
                break;
            }
        }

        // If available, removal is offered, purchase is disabled and checkout is enabled;
        // otherwise the plain no-thanks text returns and the button states are reversed.
        if(isAvailable){
            noThanksView.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            purchaseButton.setEnabled(false);
            listener.checkoutEnable(true);
        }else{
            noThanksView.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            purchaseButton.setEnabled(true);
            listener.checkoutEnable(false);
        }
    }
}
