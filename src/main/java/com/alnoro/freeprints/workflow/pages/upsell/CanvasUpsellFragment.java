/*
 * Shows an upsell page for a canvas product and stores the shopper's choice on the selected cart
 * item. onCreateView binds the views, picks the starting SKU and wires the quantity, purchase and
 * "no thanks"/remove controls. The pager is built only after the banner image finishes loading.
 * initOverlayControls sizes the frame preview, loads the frame picture and places the photo area
 * inside it. The orderAdded flag locks or unlocks the controls, and a clean request from
 * UpsellManager only sets pendingClear, which onResume turns into a removal.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

public class CanvasUpsellFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    private static final String TAG = "a";

    private TextView quantityText, quantityLabel, noThanksText;
    private Button purchaseButton;
    private ImageView bannerImage;
    /**
     * orderAdded is true once a quantity is stored on the selected item, or found there when the
     * page opens from deals. pendingClear is set by cleanSelectedUpsellItem and cleared in
     * onResume after the removal runs.
     */
    private boolean orderAdded = false, pendingClear = false;
    private LinearLayout quantityLayout;
    /**
     * skus comes from the product info, and skus.get(0) is read unconditionally below, so the list
     * must hold at least one SKU.
     */
    private List<UpsellProductRegistry.UpsellSku> skus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView= inflater.inflate(R.layout.fragment_upsell_canvas, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // When validation fails, the activity is finished but the view is still returned. No field
        // below is assigned, which is why onResume checks quantityLayout for null.
        if(!checkProductValidation()){
            if(getActivity()!=null){
                getActivity().finish();
            }
            return rootView;
        }
        quantityLayout= (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager= (ViewPager) rootView.findViewById(R.id.pager);
        quantityText= (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel= (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton= (Button) rootView.findViewById(R.id.button_purchase);
        noThanksText= (TextView) rootView.findViewById(R.id.txt_nothanks);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);
        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(),bannerImage);
        String url= UpsellManager.getInstance().getProductInfo().getBannerUrl();
        // The banner is stretched to screen width and keeps its aspect ratio; for example, a 1080
        // px screen and a 600x300 bitmap give a height of 540. initPageView runs only from this
        // callback, even when the bitmap is null, so the pager waits for the banner load.
        ResourceHelper.getInstance().loadImage(url, bannerImage, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUriString, View view, Bitmap bitmap) {
                RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) view.getLayoutParams();
                if(bitmap!=null){
                    layoutParams.width= AndroidUtils.getScreenWidth(getActivity());
                    layoutParams.height= AndroidUtils.getScreenWidth(getActivity())*bitmap.getHeight()/bitmap.getWidth();
                }
                view.setLayoutParams(layoutParams);
                ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                initPageView();
            }
        });


        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        String defFrameKey=null;

        // When the page is opened from deals and the cart already holds canvas upsell items, the
        // first one becomes the selected cart item. selectedItem is read right after, and
        // keyList.get(0) needs at least one frame key. Its quantity is shown and the page starts
        // in the added state.
        if(fromMyDeals&&Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.CANVAS_SHIP)!=null&&
                Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.CANVAS_SHIP).size()>0){
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.CANVAS_SHIP).get(0));
            List<String> keyList=selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.CANVAS_SHIP) ;
            defFrameKey=keyList.get(0);
            quantityText.setText(""+selectedItem.getFrameUpsellQuantity(defFrameKey));
            orderAdded=true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }else{
            defFrameKey=UpsellManager.getInstance().getDefKey();
        }

        // The first SKU is the fallback when the default key is null, empty or matches no SKU key.
        productSku=skus.get(0);

        for(int i=0;i<skus.size();i++){
            if(defFrameKey!=null&&!defFrameKey.isEmpty()&&defFrameKey.equals(skus.get(i).getKey())){
                productSku=skus.get(i);
                break;
            }
        }

        // The dialog is seeded with the number currently shown, so quantityText must always hold
        // an integer. The result only changes the displayed text; nothing reaches the cart until
        // doAddOrder.
        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpsellQuantityDialog dialogFragment = new UpsellQuantityDialog();
                dialogFragment.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int size, String sizeText) {
                        quantityText.setText("" + size );

                    }
                });
                Bundle args = new Bundle();
                args.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                args.putString("type", "count");
                dialogFragment.setArguments(args);
                dialogFragment.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                dialogFragment.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
        noThanksText.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG );
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label text chooses the branch. With the "no thanks" text, a selected item
                // leads to the activity's cancel dialog and no item leads to refuseUpsell. Any
                // other text is the remove label set by updateNothanksContinueButton, so the tap
                // removes the order.
                if(RegionConfig.getString(R.string.TXT_NO_THANKS)
                        .equals(noThanksText.getText().toString())) {
                    if(selectedItem!=null){
                        ((UpsellActivity) getActivity()).showCancelDlg();
                    }else{
                        ((UpsellActivity) getActivity()).refuseUpsell();
                    }
                }else{

                    doRemoveOrder();
                }
            }
        });
        // The add happens before the activity moves on. doAddOrder stores nothing when the
        // quantity is 0, but navigation still proceeds.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAddOrder();
                ((UpsellActivity)getActivity()).GotoNext();
            }
        });
        return rootView;
    }

    @Override
    public void checkoutEnable(boolean checkoutEnable) {

    }

    /**
     * This acts only while no order is added, enabling the quantity and purchase controls only
     * when a cart item is selected. The added state is left to updateAddToOrderButton.
     */
    private void updateButtonsEnabled() {
        boolean enableButtons = orderAdded ? false : (selectedItem != null);
        if (!orderAdded){
            quantityText.setEnabled(enableButtons);
            quantityLabel.setEnabled(enableButtons);
            quantityLayout.setEnabled(enableButtons);
            purchaseButton.setEnabled(enableButtons);
        }
    }
    /**
     * forceUpdate re-runs the overlay layout from the displayed bitmap. Otherwise the SKU's width
     * and height strings are parsed as floats; for example, "8" and "10" give area 80 and rounded
     * sides 8 and 10. The edit info is then initialised on the selected item against the view size
     * and the bitmap size.
     */
    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap bitmap, ViewGroup imageContainer, ViewGroup.LayoutParams params, ImageTouchView imageView,boolean forceUpdate) {
        if(forceUpdate){
            updateCurrentOverlay(true);
        }else{
            SizeTypeController.SizeTypeDescription sizeTypeDescription=SizeTypeController.createSizeDescription(upSellSize,
                    (int)(Float.valueOf(sku.getSizeWidth())*Float.valueOf(sku.getSizeHeight())), Math.round(Float.valueOf(sku.getSizeWidth())),
                    Math.round(Float.valueOf(sku.getSizeHeight())), Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 105);

            PhotoEditHelper pcuInfo = selectedItem.initEditInfo_PCU(sizeTypeDescription.sizeType,
                    sizeTypeDescription.width, sizeTypeDescription.height, new ViewSize(params.width, params.height),
                    new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

            imageView.enableSkewMode(true);
            configureImageView(imageView,pcuInfo,imageContainer,params);
        }

    }




    /**
     * The quantity is read from the displayed text, and only a positive value is written for the
     * current SKU key. The remove/no-thanks label is refreshed either way. This fragment registers
     * as the clean listener so a later clean request can undo the add.
     */
    @Override
    public boolean doAddOrder() {
        Cart.CartItem item = selectedItem;
        UpsellProductRegistry.UpsellSku sku = productSku;
        int quantity = Integer.parseInt(quantityText.getText().toString());
        if(quantity>0){
            // The mask helper comes from the photo view in itemLayouts[0], so initOverlayControls
            // must have filled that slot before an add.
            ImageTouchView pcuImageView = (ImageTouchView) itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            item.setPCUCountAndEditInfo(sku.getKey(), quantity, pcuImageView.getMaskHelper());
            orderAdded = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    /**
     * The list is also kept in cartItems, which setupPager and initPageView use, so the pager
     * shows one page per cart item.
     */
    @Override
    protected List<Cart.CartItem> initDatas() {
        cartItems = Cart.getInstance().getItems();
        return cartItems;
    }

    /**
     * Removal is deferred: the flag is consumed by onResume, which calls doRemoveOrder.
     */
    @Override
    public void cleanSelectedUpsellItem() {
        pendingClear = true;
    }

    /**
     * Only the entry for the current productSku key is deleted, then the controls are unlocked and
     * the clean listener is unregistered. A null productSku skips the delete but still resets the
     * state.
     */
    public void doRemoveOrder() {
        Cart.CartItem item = selectedItem;
        UpsellProductRegistry.UpsellSku sku =productSku;
        if(sku!=null){
            item.deletePCUCountAndEditInfo(sku.getKey());
        }

        orderAdded = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);

    }
    /**
     * The purchase button, quantity controls and photo area follow orderAdded. The try blocks
     * catch failures when itemLayouts or its first slot has not been built yet, so the other
     * controls are still updated.
     */
    public void updateAddToOrderButton() {
        Cart.CartItem item = selectedItem;

        if (orderAdded) {
            purchaseButton.setEnabled(false);
            quantityText.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);
            try {
                itemLayouts[0].setEnabled(false);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            try {
                itemLayouts[0].setEnabled(true);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Quantities are summed across every SKU, not just the current one. For example, quantities 2
     * and 0 give 2, which shows the remove label and enables checkout, while a total of 0 shows
     * "no thanks" and disables it. listener must be set before this runs.
     */
    public void updateNothanksContinueButton() {
        Cart.CartItem item = selectedItem;
        int totalQuantity=0;

        if(item!=null){

            for(UpsellProductRegistry.UpsellSku sku : skus){
                totalQuantity+=item.getFrameUpsellQuantity(sku.getKey());
            }

        }
        if(totalQuantity > 0) {
            noThanksText.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            noThanksText.setVisibility(View.VISIBLE);
            listener.checkoutEnable(true);
        }else{
            noThanksText.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            noThanksText.setVisibility(View.VISIBLE);
            listener.checkoutEnable(false);
        }
    }

    /**
     * The container is found by a tag built from currentIndex. The method stops silently if the
     * container, its drawable or the bitmap is missing, and the drawable must be a BitmapDrawable
     * for the cast.
     */
    public void updateCurrentOverlay(boolean fixOrientationChange) {
        ViewGroup container = (ViewGroup) viewPager.findViewWithTag("select_size_image_container"+currentIndex);
        if (container == null) return;

        ImageView imageView = (ImageView) container.findViewById(R.id.select_size_tshirt_add_image);
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return;

        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        if (bitmap == null) return;

        UpsellTemplate2 frameBounds = UpsellTemplate2.createUpsellTemplate(bitmap, null,UpsellManager.getInstance().getProductInfo().getType());
        initOverlayControls(container, frameBounds, paddingPx, unitPx,viewPager.getCurrentItem());
    }

    /**
     * Each cart item contributes its preview as one page. The resource background set last
     * replaces the colour set just before it.
     */
    private void setupPager() {
        List<Cart.CartItem> items = this.cartItems;
        List previews = new ArrayList();
        for (int i=0 ; i < items.size() ; ++i) {
            previews.add(items.get(i).getPreview());
        }
        PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter(previews);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    @Override
    public void initOverlayControls(final ViewGroup container, final UpsellTemplate2 frameBounds, int pPaddingPx, int pUnitPx, int position) {
        if (container == null) return;

        final ViewGroup groupView = (ViewGroup) container.findViewById(R.id.select_size_box);
        final ProgressBar loadingView = (ProgressBar) container.findViewById(R.id.loading);
        FrameLayout tempBgFrame = (FrameLayout)groupView.findViewById(R.id.temp_bg_frame);

        int containerWidth = container.getMeasuredWidth();
        int containerHeight = container.getMeasuredHeight();
        // Both paddings are taken off each dimension. For example, a 1000x800 container with
        // padding 10 and unit 20 gives paddingX 20, paddingY 40 and a 940x740 select area. scale1
        // is then applied to the frame, its region and its offsets alike.
        int paddingX = 2 * pPaddingPx;
        int paddingY = 2 * pUnitPx;
        int selectAreaWidth = (containerWidth - paddingX - paddingY);
        int selectAreaHeight = (containerHeight - paddingX -paddingY);
        final float frameBoundsWidth = frameBounds.width;
        final float frameBoundsHeight = frameBounds.height;
        float scale1 = AndroidUtils.getScaleForFitCenter(selectAreaWidth,selectAreaHeight, (int)frameBoundsWidth, (int)frameBoundsHeight);
        final float actualWidth = frameBoundsWidth * scale1;
        final float actualHeight = frameBoundsHeight * scale1;

        {
            // Only the first CustomPhotoView child is removed. The break stops the loop right
            // after removeView, so the shifted indices are never read.
            for (int i=0 ; i < tempBgFrame.getChildCount() ; ++i) {
                View v = tempBgFrame.getChildAt(i);
                if (v.getClass().equals(CustomPhotoView.class)) {
                    tempBgFrame.removeView(v);
                    break;
                }
            }
        }


        // Adjust the size of the image container.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)groupView.getLayoutParams();
        // The box is the fitted frame plus paddingY on each dimension.
        params.width = (int) (actualWidth + paddingY);
        params.height = (int) (actualHeight + paddingY);

        groupView.setLayoutParams(params);

        final ImageView bgImage1 = (ImageView) container.findViewById(R.id.select_size_tshirt_bg);
        // The box stays hidden behind the spinner until the frame picture arrives. Only a non-null
        // bitmap reveals it, so a failed load leaves the spinner showing.
        groupView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // Only one slot is allocated, so position must be 0 when it is used as an index below.
        if (itemLayouts==null){
            itemLayouts=new LinearLayout[1];
        }

        // The portrait frame URL is the default, and the landscape URL is used when the selected
        // item is landscape.
        String imageUrl = productSku.getFramePUrl();
        if(selectedItem!=null&&selectedItem.isLandscape()){
            imageUrl = productSku.getFrameLUrl();
        }

        ResourceHelper.getInstance().loadImage(imageUrl, bgImage1, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUriString, View view, Bitmap bitmap) {

                Matrix m = new Matrix();

                if(bitmap!=null){
                    // Each axis is stretched on its own to fill the box; for example, a 500x600
                    // box and a 1000x1000 bitmap give scales 0.5 and 0.6.
                    float scalex=params.width * 1.0f / bitmap.getWidth();
                    float scaley=params.height * 1.0f / bitmap.getHeight();
                    m.postScale(scalex, scaley);
                    groupView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }

                bgImage1.setImageMatrix(m);

            }
        });

        bgImage1.setScaleType(ImageView.ScaleType.MATRIX);
        // Update the size and position of the item layout
        float newWidth = frameBounds.region.width() * scale1 + 0;
        float newHeight = frameBounds.region.height() * scale1 + 0;
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)newWidth, (int)newHeight);
        layoutParams.leftMargin = (int)(frameBounds.region.left * scale1 - 0);
        layoutParams.topMargin = (int)(frameBounds.region.top * scale1 - 0);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        tempBgFrame.setVisibility(View.GONE);


        final ImageTouchView pcuImageView = (ImageTouchView) container.findViewById(R.id.select_size_tshirt_add_image);
        pcuImageView.setVisibility(View.VISIBLE);
        // The source rectangle and destination margins use the same scale1 so the photo matches
        // the scaled frame region.
        pcuImageView.setSrcRect(new RectF(0, 0, frameBounds.region.width() * scale1, frameBounds.region.height() * scale1));
        float dstMargins[] = new float[frameBounds.offsets.length];
        for (int i=0 ; i < frameBounds.offsets.length ; ++i) {
            dstMargins[i] = frameBounds.offsets[i] * scale1;
        }
        pcuImageView.setDstMargins(dstMargins);

        itemLayouts [position]=(LinearLayout) pcuImageView.getParent();
        itemLayouts [position].setVisibility(View.VISIBLE);
        itemLayouts [position].setLayoutParams(layoutParams);
        // With a selected item the photo area is locked. Without one it stays enabled so the
        // add-photo tap works.
        if(selectedItem!=null){
            itemLayouts [position].setEnabled(false);
        }else{
            itemLayouts [position].setEnabled(true);
        }
        itemLayouts [position].findViewById(R.id.select_size_tshirt_add_image).setEnabled(selectedItem==null);


        // With no selected item, slot 0 shows the add-photo placeholder and a tap opens a
        // single-choice picker. Otherwise the selected photo is loaded with the second spinner.
        if (position == 0) {

            if (selectedItem == null) {
                LinearLayout layout= (LinearLayout) pcuImageView.getParent();
                layout.setBackgroundColor(0x00000000);
                pcuImageView.setImageResource(R.drawable.pcu_add_photo);
                layout.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView)layout .findViewById(R.id.txt_add_image)).setText("");
                itemLayouts [0].setEnabled(true);
                itemLayouts [0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPhoto(getActivity(),SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE,container,pcuImageView,layoutParams);
                    }
                });

                container.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
            }else{
                ProgressBar dialog = (ProgressBar) container.findViewById(R.id.loading2);
                this.loadingSelectedPhoto(container, pcuImageView, dialog, layoutParams, false);
           }
        }
    }

    /**
     * An index past the end is reset first; for example, currentIndex 3 with 2 cart items becomes
     * 0.
     */
    protected void initPageView(){
        if(currentIndex>=cartItems.size()){
            setCurrentItem(0);
        }
        setupPager();
    }
    /**
     * quantityLayout is null only when onCreateView returned early, so the button update is
     * skipped then. A pending clean request is applied here, and a screen event is sent named
     * after the shipping A/B variant.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (quantityLayout != null) {
            updateButtonsEnabled();
        }
        if(pendingClear){
            doRemoveOrder();
            pendingClear=false;
        }
        boolean baseline = AorBTestHelper.getInstance().isVariationBaseline("CanvasShipping");
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell",baseline?"Canvas PriceA Screen":"Canvas PriceB Screen", "",1l);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
