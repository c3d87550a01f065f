/*
 * Shows a plate upsell page. It checks the product first, then reads the plate SKUs from
 * UpsellManager and loads a banner, and only when the banner arrives does it build a photo pager
 * over the cart items. The quantity picker, the purchase button and the "no thanks"/remove link
 * write or delete the plate quantity and edit info on the selected cart item. Two flags carry
 * state between callbacks: itemAdded says whether an add happened, and upsellCleared says whether
 * UpsellManager asked for that add to be undone. initOverlayControls sizes the product preview to
 * its container and the frame bounds, then either offers photo selection or loads the photo
 * already chosen.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.alnoro.freeprints.FBYActivity;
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

/**
 * Implements the clean listener so UpsellManager can flag the added plate for removal once
 * doAddOrder has registered this fragment.
 */
public class PlateUpsellFragment  extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener{

    private static final String TAG = "k";

    private ImageView bannerImage;
    private TextView nothanksButton;
    private Button purchaseButton;
    private TextView quantityText;
    private TextView quantityLabel;
    private LinearLayout quantityLayout;

    /**
     * Filled in onCreateView from the product info. Add and remove use only the first entry, while
     * updateNothanksContinueButton sums over every entry.
     */
    private List<UpsellProductRegistry.UpsellSku> skus;
    /**
     * True after an add with a positive count, or when the page reopens from My Deals with a plate
     * already in the cart. While true, updateButtonsEnabled leaves the inputs untouched.
     */
    private boolean itemAdded = false;
    /**
     * Set by the cleanSelectedUpsellItem callback and consumed in onResume, so the removal runs
     * when the page is shown again rather than inside the callback.
     */
    private boolean upsellCleared = false;

    public PlateUpsellFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_plate, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        FBYActivity fbyActivity = (FBYActivity)getActivity();
        fbyActivity.setTitle(R.id.editor_bar_title, R.string.UPSELL_TITLE);

        // On failure the activity finishes and the bare root view is returned, so none of the view
        // fields below are set. updateButtonsEnabled checks quantityText for null to cover this
        // path.
        boolean validation = checkProductValidation();
        if(!validation) {
            if(getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }
        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        String skuKey = UpsellManager.getInstance().getDefKey();
        // The first SKU becomes productSku, whose frame image initOverlayControls loads as the
        // preview background.
        productSku = skus.get(0);
        quantityLayout = (LinearLayout)rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        quantityText = (TextView)rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView)rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button)rootView.findViewById(R.id.button_purchase);
        nothanksButton = (TextView)rootView.findViewById(R.id.txt_nothanks);
        bannerImage = (ImageView)rootView.findViewById(R.id.image_banner);



        // Banner image
        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerImage);

        String bannerUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();
        // The banner is decoded at a 1500x311 target size. The pager is only built inside the
        // completion callback, so the photos appear after the banner callback fires.
        ResourceHelper.getInstance().loadImage(bannerUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(1500, 311), bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, final View view, final Bitmap loadedImage) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                if(loadedImage != null) {
                    layoutParams.width = AndroidUtils.getScreenWidth(getActivity());
                    // Keeps the bitmap's aspect ratio at full screen width. For example, a
                    // 1500x311 bitmap on a 1080-pixel-wide screen gives 1080*311/1500 = 223 with
                    // integer division. With a null bitmap the params stay as they were, but the
                    // pager is still built.
                    layoutParams.height = (AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight())/ loadedImage.getWidth();
                }
                view.setLayoutParams(layoutParams);
                ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                initPageView();
            }
        });

        // Reopened from My Deals with an existing plate upsell: the first such cart item becomes
        // the selection, and the quantity stored under its first plate frame SKU is shown.
        if(fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PLATE)!=null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PLATE).size()>0)
        {
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PLATE).get(0));
            String frameSkuId = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.PLATE).get(0);
            quantityText.setText("" + selectedItem.getFrameUpsellQuantity(frameSkuId));
        }

        quantityLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // The dialog is seeded with the current quantity parsed from the text, so
                // quantityText must hold an integer string. The result only changes the text; the
                // cart is not touched until purchase.
                UpsellQuantityDialog countDlg = new UpsellQuantityDialog();
                countDlg.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int value, String type) {
                        quantityText.setText("" + value);
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                bundle.putString("type", "count");
                countDlg.setArguments(bundle);
                countDlg.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                countDlg.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        nothanksButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nothanksButton.getPaint().setAntiAlias(true);
        nothanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's current text decides the action. With the "no thanks" text, a
                // selected cart item gets a cancel confirmation and no selection refuses the
                // upsell. Any other text is the remove label, so the click removes the plate.
                if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(nothanksButton.getText().toString())) {
                    if (selectedItem != null) {
                        ((UpsellActivity) getActivity()).showCancelDlg();
                    } else {
                        ((UpsellActivity) getActivity()).refuseUpsell();
                    }
                } else {
                    doRemoveOrder();
                }
            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity is written to the cart item before GotoNext moves the flow on.
                doAddOrder();
                ((UpsellActivity)getActivity()).GotoNext();
            }
        });
        // Same condition as above. Marking the plate as added locks the inputs and, with a
        // positive stored quantity, switches the link to the remove label.
        if(fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PLATE)!=null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PLATE).size()>0) {
            itemAdded=true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the enabled state on every resume, since the selection may have changed while
        // the page was hidden.
        updateButtonsEnabled();

        // Runs the removal that UpsellManager requested, then clears the flag so it runs only
        // once.
        if(upsellCleared){
            doRemoveOrder();
            upsellCleared = false;
        }

        //report screen for A or B
        if(AorBTestHelper.getInstance().isVariationBaseline("PlatePrice"))
        {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Plate PriceA Screen", "", 1L);
        }
        else
        {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Plate PriceB Screen", "", 1L);
        }
    }

    // Inputs are only usable when a cart item is selected and nothing has been added yet
    private void updateButtonsEnabled() {
        // Once itemAdded is set, updateAddToOrderButton owns the inputs, so this does nothing. A
        // null quantityText means onCreateView returned early.
        if (!itemAdded && quantityText != null) {
            quantityText.setEnabled(selectedItem != null);
            quantityLabel.setEnabled(selectedItem != null);
            quantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
        }
    }

    protected void initPageView() {
        // Resets to the first page when the index points past the cart. For example, currentIndex
        // 3 with two cart items becomes 0.
        if(currentIndex >= cartItems.size()){
            setCurrentItem(0);
        }
        initPager();
    }

    private void initPager(){
        // Holds one preview per cart item in cart order, so a pager page index equals a cart
        // index.
        List photoPaths = new ArrayList();
        List<Cart.CartItem> list = cartItems;
        for (int i = 0; i < list.size(); i++) {
            photoPaths.add(list.get(i).getPreview());
        }
        UpsellBaseFragment.PhotoPagerAdapter adapter = new UpsellBaseFragment.PhotoPagerAdapter(photoPaths);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }


    @Override
    protected List<Cart.CartItem> initDatas() {
        // Stores the cart's item list in cartItems and returns that same list, which initPager and
        // initPageView read.
        cartItems = Cart.getInstance().getItems();
        return cartItems;
    }


    @Override
    public void cleanSelectedUpsellItem() {
        // Only sets the flag; onResume performs the removal.
        upsellCleared = true;
    }

    @Override
    public void checkoutEnable(boolean b) {

    }


    @Override
    public void initOverlayControls(final ViewGroup overlayContainer, UpsellTemplate2 frameBounds, int width, int detailedWidth, final int i) {
        // A null container is ignored, so none of the layout below runs.
        if(overlayContainer == null){
            return;
        }
        //adjust prod. layout size and masks
        ViewGroup selectSizeBox= (ViewGroup)overlayContainer.findViewById(R.id.select_size_box);
        final ProgressBar progressBar = (ProgressBar) overlayContainer.findViewById(R.id.loading);
        final FrameLayout mTempBGFrame = (FrameLayout) selectSizeBox.findViewById(R.id.temp_bg_frame);
        //total layout margin
        int hDetailedWidth = 2 * width;
        int vDetailedWidth = 2 * detailedWidth;
        int totalWidth = overlayContainer.getMeasuredWidth() - hDetailedWidth - vDetailedWidth;
        int totalHeight = overlayContainer.getMeasuredHeight() - hDetailedWidth - vDetailedWidth;

        //adjust image height/ width
        float w;
        float h;
        // For a landscape frame, w is taken from totalHeight and h follows the ratio: a 300x200
        // frame with totalHeight 740 gives w=740 and h=493.3. Otherwise both sides start at the
        // full box and the overflowing side shrinks: a 200x300 frame in 940x740 gives scaleW
        // 148000 and scaleH 282000, so w=148000/300=493.3 and h stays 740.
        if (frameBounds.width > frameBounds.height) {
            w = totalHeight;
            h = frameBounds.height * w / frameBounds.width;
        } else {
            h = totalHeight;
            w = totalWidth;
            float scaleW = frameBounds.width * h;
            float scaleH = frameBounds.height * w;
            if (scaleW > scaleH) {
                h = scaleH / frameBounds.width;
            } else {
                w = scaleW / frameBounds.height;
            }
        }

        // Removes only the first CustomPhotoView child, because of the break.
        int childCount = mTempBGFrame.getChildCount();
        for (int j = 0; j < childCount; j++) {
            View v = mTempBGFrame.getChildAt(j);
            if (v.getClass().equals(CustomPhotoView.class)) {
                mTempBGFrame.removeView(v);
                break;
            }
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();
        // The box is the fitted image size plus vDetailedWidth on both width and height.
        params.width = (int) (w + vDetailedWidth);
        params.height = (int) (h + vDetailedWidth);
        selectSizeBox.setLayoutParams(params);

        //scale to fit viewsize
        float s = w / frameBounds.width;

        ImageView bg = (ImageView) overlayContainer.findViewById(R.id.select_size_tshirt_bg);
        // The box stays hidden, with the spinner shown, until the frame image loads. A null bitmap
        // leaves the box hidden.
        selectSizeBox.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Created with a single slot, which index 0 uses.
        if(itemLayouts == null){
            itemLayouts = new LinearLayout[1];
        }
        ResourceHelper.getInstance().loadImage(productSku.getFrameLUrl(), bg, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if(loadedImage!=null) {
                    selectSizeBox.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Scales the region rectangle by s into a size and margins. For example, a region 100 wide
        // starting at 50, with s=2, becomes 200 pixels wide at left margin 100.
        FrameLayout.LayoutParams itemLayoutParams =  new FrameLayout.LayoutParams((int) (frameBounds.region.width() * s +  0.0f), (int) (frameBounds.region.height() * s +  0.0f));
        itemLayoutParams.leftMargin = (int) (frameBounds.region.left * s - 0.0f);
        itemLayoutParams.topMargin = (int) (frameBounds.region.top * s  - 0.0f);
        itemLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        mTempBGFrame.setVisibility(View.GONE);


        final ImageTouchView addImage = (ImageTouchView) overlayContainer.findViewById(R.id.select_size_tshirt_add_image);
        addImage.setVisibility(View.VISIBLE);

        // The image's parent layout is kept as the slot, so updateAddToOrderButton and doAddOrder
        // can reach it later.
        itemLayouts[i] = (LinearLayout) addImage.getParent();
        itemLayouts[i].setVisibility(View.VISIBLE);
        itemLayouts[i].setLayoutParams(itemLayoutParams);

        // A selected item locks the slot; without one, the slot accepts taps.
        if(selectedItem!=null)
        {
            itemLayouts[i].setEnabled(false);
            itemLayouts[i].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        }
        else
        {
            itemLayouts[i].setEnabled(true);
            itemLayouts[i].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }

        if(i == 0) {
            // With no selection, the placeholder replaces the image and caption, and tapping the
            // slot opens a single-choice picker using the computed placement. With a selection,
            // the chosen photo loads under a second spinner.
            if (selectedItem == null) {
                LinearLayout layout = (LinearLayout) addImage.getParent();
                layout.setBackgroundColor(Color.TRANSPARENT);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.findViewById(R.id.txt_add_image).setVisibility(View.GONE);
                addImage.setVisibility(View.GONE);
                overlayContainer.findViewById(R.id.select_size_add_photo_bg).setVisibility(View.VISIBLE);
                itemLayouts[0].setEnabled(true);
                itemLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, overlayContainer, addImage, itemLayoutParams);
                    }
                });

                overlayContainer.findViewById(R.id.txt_add_image).setVisibility(View.GONE);
            } else {
                ProgressBar progressBar1 = (ProgressBar) overlayContainer.findViewById(R.id.loading2);
                loadingSelectedPhoto(overlayContainer, addImage, progressBar1, itemLayoutParams, false);
            }
        }
    }

    @Override
    public boolean doAddOrder() {

        // When the count is positive, this needs selectedItem and itemLayouts[0] to be set. A
        // count of 0 leaves the cart unchanged but still refreshes the link and registers the
        // listener.
        Cart.CartItem cartItem = selectedItem;

        UpsellProductRegistry.UpsellSku sku = skus.get(0);
        int count = Integer.parseInt(quantityText.getText().toString());

        if(count >0){
            ImageTouchView addImage = (ImageTouchView) itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            // Stores the quantity and the image view's mask helper under the first SKU's key.
            cartItem.setPCUCountAndEditInfo(sku.getKey(), count, addImage.getMaskHelper());

            itemAdded = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();
        // Registers this fragment so UpsellManager can later call cleanSelectedUpsellItem;
        // doRemoveOrder unregisters it by passing null.
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void updateNothanksContinueButton() {
        // Cancel or continue
        Cart.CartItem cartItem = selectedItem;
        boolean hasChoice = false;
        int quantity = 0;
        if(cartItem != null) {
            // Sums quantities over every SKU, so any positive plate quantity switches the link to
            // remove. For example, 2 plus 0 gives 2 and the remove label; no selection gives 0 and
            // "no thanks".
            for (UpsellProductRegistry.UpsellSku sSku : skus) {
                quantity += cartItem.getFrameUpsellQuantity(sSku.getKey());
            }
        }
        if(quantity > 0){
            nothanksButton.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            nothanksButton.setVisibility(View.VISIBLE);
            hasChoice = true;
            // Checkout is reported as enabled only while the remove label is shown.
            listener.checkoutEnable(hasChoice);
        }else{
            nothanksButton.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            nothanksButton.setVisibility(View.VISIBLE);
            listener.checkoutEnable(hasChoice);
        }
    }

    public void updateAddToOrderButton() {
        // If this product added to cart then we disable all other inputs and user can only do "Remove"
        Cart.CartItem cartItem = selectedItem;
        // itemAdded locks every input so the only action left is removal. The slot toggles sit in
        // try blocks, so an exception there, for example when itemLayouts has no slot yet, is
        // printed and the input updates above still stand.
        if (itemAdded) {
            purchaseButton.setEnabled(false);
            quantityText.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);
            
            try
            {
            	itemLayouts[0].setEnabled(false);
            	itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);            	
            }catch (Exception e)
            {
            	e.printStackTrace();
            }
        } else {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            
            try
            {
            	itemLayouts[0].setEnabled(true);
            	itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);            	
            }catch (Exception e)
            {
            	e.printStackTrace();
            }
        }
    }

    public void doRemoveOrder() {
        Cart.CartItem cartItem = selectedItem;
        // Deletes only the first SKU's entry, then clears itemAdded, refreshes both buttons and
        // unregisters from UpsellManager.
        UpsellProductRegistry.UpsellSku sku = skus.get(0);
        if(sku != null)
            cartItem.deletePCUCountAndEditInfo(sku.getKey());
        itemAdded = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }


    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap loadedImage, ViewGroup productLayout, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean isFirst) {
        // Built from the SKU's width and height strings: the area is their product truncated to
        // int, and the whole dimensions are rounded. For example, "10.6" by "10.6" gives area 112
        // with width and height 11.
        SizeTypeController.SizeTypeDescription stypeDes = SizeTypeController.createSizeDescription("10.6x10.6", (int)(Float.valueOf(sku.getSizeWidth())*Float.valueOf(sku.getSizeHeight())) , Math.round(Float.valueOf(sku.getSizeWidth())), Math.round(Float.valueOf(sku.getSizeHeight())) ,  Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 105);
        // initEditInfo_PCU gets the print size, the preview layout size and the bitmap size; its
        // result configures the view. Gestures are then turned off so the photo cannot be moved.
        // This needs selectedItem to be set.
        configureImageView(imageView, selectedItem.initEditInfo_PCU(stypeDes.sizeType, new ViewSize(stypeDes.width, stypeDes.height), new ViewSize(params.width, params.height), new PhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()), false), productLayout, params);
        imageView.enableGesture(false);
    }

}
