/*
 * Runs the tote upsell screen: it shows a banner, a pager of cart-item previews, a quantity picker
 * and a photo slot placed over the product frame, and stores or removes a tote quantity on the
 * selected cart item. onCreateView checks the product, binds the views and starts the banner load;
 * that load's callback builds the pager through initPageView and setupPager. onCreateView also
 * picks productSku from a restored key or the manager's default key. The purchase button runs
 * doAddOrder, which registers this fragment with UpsellManager; a later clean request only sets
 * cleanPending, and onResume turns that into doRemoveOrder. addedToOrder and itemLayouts[0] are
 * shared by the enable logic, the overlay setup and the add path.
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
 * Implements CleanUpsellItemListener so UpsellManager can ask this fragment to drop the tote it
 * added; the request is only recorded and is carried out in onResume.
 */
public class UpsellToteFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    private static final String TAG = "q";
    private ImageView bannerImage;
    private LinearLayout chooseQuantityLayout;
    private TextView chooseQuantityText;
    private TextView chooseQuantity;
    private Button purchaseButton;
    private TextView txtNoThanks;
    /**
     * SKUs from the manager's product info; they are matched against the default key to pick
     * productSku and summed over in updateNothanksContinueButton.
     */
    private List<UpsellProductRegistry.UpsellSku> skus;
    /**
     * True once a tote quantity has been written to the selected cart item; while set, the
     * quantity and purchase controls stay disabled and setControlsEnabled leaves them alone.
     */
    private boolean addedToOrder = false;
    /**
     * Set by cleanSelectedUpsellItem and used once in onResume, so the removal runs when the
     * fragment is back in front rather than inside the callback.
     */
    private boolean cleanPending = false;

    public UpsellToteFragment() {
    }

    @Override
    protected List<Cart.CartItem> initDatas() {
        // Uses the whole cart as pager data; the same list stays in cartItems for setupPager and
        // for the index check in initPageView.
        cartItems = Cart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the enabled state, since the selected cart item may have changed while the
        // fragment was paused.
        setControlsEnabled();

        // The flag is cleared after removal so a later resume does not remove again.
        if (cleanPending)
        {
            doRemoveOrder();
            cleanPending = false;
        }

        // Analytics
        if (AorBTestHelper.getInstance().isVariationBaseline("TotePrice")) {
            // The A/B variation only changes the event label: the baseline reports PriceA and any
            // other variation reports PriceB.
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Tote PriceA Screen", "", 1L);
        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Tote PriceB Screen", "", 1L);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_upsell_tote, container, false);

        rootView.setBackgroundColor(Color.WHITE);

        // If validation fails, the activity is closed and the bare inflated view is returned, so
        // none of the views below are bound and their fields stay null.
        if (!checkProductValidation())
        {
            if (getActivity() != null)
                getActivity().finish();
            return rootView;
        }

        chooseQuantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        chooseQuantity = (TextView) rootView.findViewById(R.id.choose_quantity);
        chooseQuantityText = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        txtNoThanks = (TextView) rootView.findViewById(R.id.txt_nothanks);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);
        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerImage);

        String bannerUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();
        // The pager is built only inside this callback, after the banner has its final size.
        ResourceHelper.getInstance().loadImage(bannerUrl, bannerImage, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (loadedImage != null) {
                    layoutParams.width = AndroidUtils.getScreenWidth(getActivity());
                    // Keeps the bitmap's aspect ratio at full screen width, e.g. a 1080-wide
                    // screen and a 600x300 banner give 1080*300/600 = 540.
                    layoutParams.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                }
                // The params are applied even for a null bitmap, which leaves the layout's own
                // size in place.
                view.setLayoutParams(layoutParams);
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                initPageView();
            }
        });
        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        String defKey = null;
        // Coming from My Deals with a tote already in the cart, the first such cart item becomes
        // selected, its first tote key and quantity are restored, and the screen starts in the
        // added state.
        if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.TOTE) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.TOTE).size() > 0) {
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.TOTE).get(0));
            defKey = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.TOTE).get(0);
            chooseQuantity.setText("" +  selectedItem.getFrameUpsellQuantity(defKey));

            addedToOrder = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            // Otherwise the manager's default key decides which SKU is shown.
            defKey = UpsellManager.getInstance().getDefKey();
        }


        // There is no break, so the last SKU with a matching key wins; with no match productSku
        // keeps its previous value.
        for (UpsellProductRegistry.UpsellSku sku : skus) {
            if (defKey != null && !defKey.isEmpty() && defKey.equals(sku.getKey())) {
                productSku = sku;
            }
        }

        chooseQuantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the current count as its start value and writes the chosen
                // number back into chooseQuantity, which doAddOrder later parses.
                UpsellQuantityDialog dialog = new UpsellQuantityDialog();
                dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int position, String title) {
                        chooseQuantity.setText(position + "");
                    }
                });

                Bundle bundle = new Bundle();
                // parseInt throws unless the text is a plain integer, so chooseQuantity has to
                // hold digits.
                bundle.putInt("count", Integer.parseInt(chooseQuantity.getText().toString()));
                bundle.putString("type", "count");
                dialog.setArguments(bundle);

                dialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //Underline
        txtNoThanks.getPaint().setAntiAlias(true);
        txtNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txtRemove = RegionConfig.getString(R.string.TXT_NO_THANKS);
                String buttonText = txtNoThanks.getText().toString();
                // The link's text sets its mode. While it reads no-thanks, a selected item opens
                // the cancel dialog and no selection refuses the upsell. Any other text, set by
                // updateNothanksContinueButton after a quantity is stored, means remove.
                if (txtRemove.equals(buttonText)) {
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
                // GotoNext runs after doAddOrder whatever the quantity was, including 0, when
                // nothing is stored.
                doAddOrder();
                ((UpsellActivity) getActivity()).GotoNext();
            }
        });

        return rootView;
    }

    /**
     * Moves back to the first item if currentIndex lies beyond the cart, before the pager is
     * rebuilt.
     */
    protected void initPageView() {
        if (currentIndex >= cartItems.size()) {
            setCurrentItem(0);
        }

        setupPager();
    }

    private void setupPager() {
        // Holds one preview per cart item in cart order, so pager page i matches cartItems index
        // i.
        List imagePreviews = new ArrayList<>();

        List<Cart.CartItem> data = cartItems;
        for (int i = 0; i < data.size(); i++) {
            imagePreviews.add(data.get(i).getPreview());
        }
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(imagePreviews);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    /**
     * Locks or unlocks the quantity picker, the purchase button and the photo slot together,
     * according to addedToOrder.
     */
    public void updateAddToOrderButton() {
        Cart.CartItem item = selectedItem;
        if (this.addedToOrder) {
            purchaseButton.setEnabled(false);
            chooseQuantity.setEnabled(false);
            chooseQuantityText.setEnabled(false);
            chooseQuantityLayout.setEnabled(false);

            // itemLayouts may not be filled yet before initOverlayControls has run; catching the
            // exception lets the other controls still change.
            try {
                itemLayouts[0].setEnabled(false);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            purchaseButton.setEnabled(true);
            chooseQuantity.setEnabled(true);
            chooseQuantityText.setEnabled(true);
            chooseQuantityLayout.setEnabled(true);

            try {
                itemLayouts[0].setEnabled(true);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void setControlsEnabled()
    {
        // Applies only when nothing is added and the views are bound: then each control is enabled
        // exactly when a cart item is selected.
        if (!addedToOrder && chooseQuantity != null) {
            chooseQuantity.setEnabled(selectedItem != null);
            chooseQuantityText.setEnabled(selectedItem != null);
            chooseQuantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
        }
    }

    /**
     * Totals the stored quantities of every tote SKU on the selected item. Above zero, the link
     * becomes remove-from-order and checkout is enabled; at zero it reads no-thanks and checkout
     * is disabled. With no selected item the total stays 0.
     */
    public void updateNothanksContinueButton() {
        Cart.CartItem item = selectedItem;
        int count = 0;
        if (item != null) {
            for (UpsellProductRegistry.UpsellSku sku : skus) {
                count += item.getFrameUpsellQuantity(sku.getKey());
            }
        }

        if (count > 0) {
            this.txtNoThanks.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            this.txtNoThanks.setVisibility(View.VISIBLE);
            listener.checkoutEnable(true);
        } else {
            this.txtNoThanks.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            this.txtNoThanks.setVisibility(View.VISIBLE);
            listener.checkoutEnable(false);
        }
    }

    @Override
    public void checkoutEnable(boolean enable) {
    }

    @Override
    public void cleanSelectedUpsellItem()
    {
        // Only flags the request; onResume performs doRemoveOrder.
        cleanPending = true;
    }



    /**
     * Deletes the current SKU's stored count and edit info from the selected item, returns the
     * controls to the not-added state, and unregisters this fragment from UpsellManager's clean
     * callback.
     */
    public void doRemoveOrder() {
        Cart.CartItem item = selectedItem;
        if (this.productSku != null) {
            item.deletePCUCountAndEditInfo(this.productSku.getKey());
        }
        this.addedToOrder = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();

        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    @Override
    public boolean doAddOrder() {
        Cart.CartItem item = selectedItem;
        UpsellProductRegistry.UpsellSku sku = this.productSku;
        // A quantity of 0 or less stores nothing and leaves addedToOrder unchanged, but the link
        // text, checkout state and listener registration below still update.
        int counter = Integer.parseInt(chooseQuantity.getText().toString());
        if (counter > 0) {
            // The mask helper of the photo slot built in initOverlayControls is stored with the
            // count, so that slot must exist before purchase.
            ImageTouchView addImage = (ImageTouchView) this.itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            item.setPCUCountAndEditInfo(sku.getKey(), counter, addImage.getMaskHelper());
            this.addedToOrder = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();

        // Registers this fragment so UpsellManager can later ask it to clean the item it added.
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);

        return true;
    }

    @Override
    public void initOverlayControls(final ViewGroup vg, UpsellTemplate2 bounds, int padding, int upsellDesignMargin, final int index) {
        if (vg == null) {
            return;
        }
        final ViewGroup holder = (ViewGroup) vg.findViewById(R.id.select_size_box);
        final ProgressBar loading1 = (ProgressBar) vg.findViewById(R.id.loading);
        FrameLayout bgLayout = (FrameLayout) holder.findViewById(R.id.temp_bg_frame);
        int totalWidth = vg.getMeasuredWidth();
        int totalHeight = vg.getMeasuredHeight();
        // The space left is the container size minus padding and margin on both sides, e.g. 1000
        // wide with padding 20 and margin 10 gives 1000-40-20 = 940.
        int maxWidth = (totalWidth - (2 * padding)) - (2 * upsellDesignMargin);
        int maxHeight = (totalHeight - (2 * padding)) - (2 * upsellDesignMargin);
        float displayWidth;
        float displayHeight;
        if (bounds.width > bounds.height) {
            displayWidth = maxHeight;
            displayHeight = bounds.height * displayWidth / bounds.width;
        } else {
            // Compares cross-multiplied sizes to avoid division. For bounds 300x400, maxWidth 940
            // and maxHeight 800: fitWidth 240000 is not above fitHeight 376000, so displayWidth
            // becomes 240000/400 = 600 and displayHeight stays 800.
            displayHeight = maxHeight;
            float fitWidth = bounds.width * displayHeight;
            displayWidth = maxWidth;
            float fitHeight = bounds.height * displayWidth;
            // Fit the frame into the available area keeping its aspect ratio
            if (fitWidth > fitHeight) {
                displayHeight = fitHeight / bounds.width;
            } else {
                displayWidth = fitWidth / bounds.height;
            }
        }
        // Removes at most one CustomPhotoView child from the background frame.
        for (int i = 0; i < bgLayout.getChildCount(); i++) {
            View child = bgLayout.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                bgLayout.removeView(child);
                break;
            }
        }
        FrameLayout.LayoutParams bgParams = (FrameLayout.LayoutParams) holder.getLayoutParams();
        // The holder is the display size plus the design margin on each side.
        bgParams.width = (int) (((float) (2 * upsellDesignMargin)) + displayWidth);
        bgParams.height = (int) (((float) (2 * upsellDesignMargin)) + displayHeight);
        holder.setLayoutParams(bgParams);
        // One width-based scale is used for both axes; both branches above keep the template's
        // ratio.
        float scaleW = displayWidth / bounds.width;
        final ImageView bgImage = (ImageView) vg.findViewById(R.id.select_size_tshirt_bg);
        // dianzhiW and dianzhiH are the scaled region size divided by the SKU's width and height,
        // and grow the slot by that much on each side. Outside the US they are zero, so the slot
        // matches the region exactly.
        float dianzhiW = (1.0f * ((bounds.region.width() * scaleW) * 1.0f)) / Float.parseFloat(this.productSku.getSizeWidth());
        float dianzhiH = (1.0f * ((bounds.region.height() * scaleW) * 1.0f)) / Float.parseFloat(this.productSku.getSizeHeight());
        if (!RegionConfig.isUS()) {
            dianzhiH = 0.0f;
            dianzhiW = 0.0f;
        }
        // The holder stays hidden, with the spinner showing, until the frame image loads; a null
        // bitmap keeps it hidden.
        holder.setVisibility(View.GONE);
        loading1.setVisibility(View.VISIBLE);
        // A one-element array is created when absent, so only index 0 fits it.
        if (this.itemLayouts == null) {
            this.itemLayouts = new LinearLayout[1];
        }
        ResourceHelper.getInstance().loadImage(this.productSku.getFrameLUrl(), bgImage, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    holder.setVisibility(View.VISIBLE);
                    loading1.setVisibility(View.GONE);
                }
            }
        });
        bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The slot is the scaled region grown by dianzhi on both sides, and its margins shift it
        // left and up by the same amount, so it stays centred on the region.
        final FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams((int) ((bounds.region.width() * scaleW) + (2.0f * dianzhiW)), (int) ((bounds.region.height() * scaleW) + (2.0f * dianzhiH)));
        addParams.leftMargin = (int) (((bounds.region.left * scaleW) - dianzhiW));
        addParams.topMargin = (int) (((bounds.region.top * scaleW) - dianzhiH));
        addParams.gravity = Gravity.TOP | Gravity.LEFT;
        bgLayout.setVisibility(View.GONE);
        final ImageTouchView addImage = (ImageTouchView) vg.findViewById(R.id.select_size_tshirt_add_image);
        addImage.setVisibility(View.VISIBLE);
        this.itemLayouts[index] = (LinearLayout) addImage.getParent();
        this.itemLayouts[index].setVisibility(View.VISIBLE);
        this.itemLayouts[index].setLayoutParams(addParams);
        // With a selected item the slot is locked; without one it is open for picking.
        if (selectedItem != null) {
            this.itemLayouts[index].setEnabled(false);
            this.itemLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            this.itemLayouts[index].setEnabled(true);
            this.itemLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }
        if (index == 0) {
            // With no selected item, the add-photo prompt is shown and a tap opens the
            // single-choice picker; the method returns without loading a photo.
            if (selectedItem == null) {
                LinearLayout addLayout = (LinearLayout) addImage.getParent();
                addLayout.setBackgroundColor(Color.TRANSPARENT);
                addImage.setImageResource(R.drawable.pcu_add_photo);
                addLayout.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView) addLayout.findViewById(R.id.txt_add_image)).setText("");
                this.itemLayouts[0].setEnabled(true);
                this.itemLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, vg, addImage, addParams);
                    }
                });
                vg.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
                return;
            }
            // A selected item exists, so its photo is loaded into the slot.
            loadingSelectedPhoto(vg, addImage, (ProgressBar) vg.findViewById(R.id.loading2), addParams, false);
        }
    }

    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap resizeBitmap, ViewGroup vg, ViewGroup.LayoutParams addParams, ImageTouchView addImage, boolean updateAddImage) {
        Cart.CartItem item = selectedItem;
        // Builds the size description from the SKU's width and height strings. Area is the
        // truncated product and the whole sizes are rounded, e.g. 19.5 by 19.5 gives area 380 and
        // size 20 by 20. The size label depends on a UK or IE region.
        SizeTypeController.SizeTypeDescription sizeDescription = SizeTypeController.createSizeDescription(RegionConfig.isUK() || RegionConfig.isIE() ? "17.72x19.69" : "19x19", (int) (Float.valueOf(sku.getSizeWidth()).floatValue() * Float.valueOf(sku.getSizeHeight()).floatValue()), Math.round(Float.valueOf(sku.getSizeWidth()).floatValue()), Math.round(Float.valueOf(sku.getSizeHeight()).floatValue()), Float.valueOf(sku.getSizeWidth()).floatValue(), Float.valueOf(sku.getSizeHeight()).floatValue(), 105);
        // The edit info on the selected item ties the print size, the on-screen slot size and the
        // bitmap's pixel size together, and the image view is then set up from it.
        PhotoEditHelper editInfo = item.initEditInfo_PCU(sizeDescription.sizeType, new ViewSize(sizeDescription.width, sizeDescription.height), new ViewSize(addParams.width, addParams.height), new PhotoEditHelper.BitmapSize(resizeBitmap.getWidth(), resizeBitmap.getHeight()), false);
        configureImageView(addImage, editInfo, vg, addParams);
    }
}
