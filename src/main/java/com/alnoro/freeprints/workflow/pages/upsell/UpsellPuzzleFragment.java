/*
 * Runs the puzzle upsell page. It shows the cart's photos in a pager and overlays the selected
 * photo in a frame image sized to the chosen puzzle SKU. The user picks a quantity and adds or
 * removes the puzzle on the selected cart item. onCreateView wires the views, loads the banner,
 * fills the pager and picks the SKU; when arriving from deals with a puzzle already in the cart,
 * it restores that item as already ordered. initOverlayControls lays out one page's frame and
 * photo slot, and displayPhoto fits a chosen bitmap into it. The orderAdded flag decides which
 * controls are enabled, and the no-thanks label's text doubles as the state its click handler
 * reads.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Matrix;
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

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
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
 * Registers itself with UpsellManager as the clean listener only after an order is added, and a
 * clean request received that way is deferred to onResume.
 */
public class UpsellPuzzleFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    private final static String TAG = "n";

    private TextView chooseQuantity;
    private TextView chooseQuantityText;
    private Button purchaseButton;
    private TextView txtNoThanks;
    private ImageView bannerView;
    /**
     * SKUs of the current upsell product, filled in onCreateView; updateNothanksContinueButton
     * sums quantities over all of them.
     */
    private List<UpsellProductRegistry.UpsellSku> skuList;
    /**
     * True once the puzzle is in the selected item's order; while set, the quantity and purchase
     * controls and the photo slot are disabled.
     */
    private boolean orderAdded = false;
    private LinearLayout chooseQuantityLayout;
    /**
     * Set by cleanSelectedUpsellItem and consumed in onResume, which then removes the order.
     */
    private boolean cleanPending = false;

    /**
     * Enables the quantity and purchase controls only when a cart item is selected. Does nothing
     * after an order is added, so it never re-enables controls that updateAddToOrderButton
     * disabled. It also does nothing before onCreateView has found the views, for example when
     * product validation failed.
     */
    private void updateButtonsEnabled() {
        if (orderAdded || chooseQuantity == null) {
            return;
        }
        chooseQuantity.setEnabled(selectedItem != null);
        chooseQuantityText.setEnabled(selectedItem != null);
        chooseQuantityLayout.setEnabled(selectedItem != null);
        purchaseButton.setEnabled(selectedItem != null);
    }

    /**
     * Builds one preview per cart item in cart order, so pager positions match cartItems indexes
     * and currentIndex.
     */
    private void setupImagePager() {
        List<String> images = new ArrayList<String>();
        List<Cart.CartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++) {
            Cart.CartItem item = items.get(i);
            String preview = item.getPreview();
            images.add(preview);
        }
        viewPager.setAdapter(new UpsellBaseFragment.PhotoPagerAdapter(images));
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0x00ff0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    @Override
    protected List<Cart.CartItem> initDatas() {
        cartItems = Cart.getInstance().getItems();
        return cartItems;
    }

    /**
     * Resets an out-of-range index to the first page before building the pager; for example,
     * currentIndex 3 with only two cart items becomes 0, and an empty cart also resets it to 0.
     */
    protected void initPageView() {
        if (currentIndex >= cartItems.size()) {
            setCurrentItem(0);
        }
        setupImagePager();
    }

    @Override
    public void checkoutEnable(boolean enable) {

    }

    /**
     * Only records the request; the order is removed on the next onResume.
     */
    @Override
    public void cleanSelectedUpsellItem() {
        cleanPending = true;
    }

    /**
     * Applies orderAdded to the controls: all are disabled after adding and all are enabled
     * otherwise. Unlike updateButtonsEnabled, the else branch enables them even without a selected
     * item.
     */
    public void updateAddToOrderButton() {
        Cart.CartItem item = selectedItem;
        if (orderAdded) {
            purchaseButton.setEnabled(false);
            chooseQuantity.setEnabled(false);
            chooseQuantityText.setEnabled(false);
            chooseQuantityLayout.setEnabled(false);
            // itemLayouts[0] is filled by initOverlayControls; until then this access throws, the
            // exception is only logged, and the buttons above keep their new state.
            try {
                itemLayouts[0].setEnabled(false);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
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
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Sums the selected item's upsell quantity across every SKU of the product. With a positive
     * total the label offers removal and checkout is enabled; with zero, or with no selected item,
     * it shows the no-thanks text and checkout is disabled. The txtNoThanks click handler compares
     * this text to choose between declining and removing.
     */
    public void updateNothanksContinueButton() {
        Cart.CartItem item = selectedItem;
        int totalCount = 0;
        if (item != null) {
            for (UpsellProductRegistry.UpsellSku sku : skuList) {
                totalCount += item.getFrameUpsellQuantity(sku.getKey());
            }
        }
        boolean enabled;
        if (totalCount > 0) {
            enabled = true;
            txtNoThanks.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            txtNoThanks.setVisibility(View.VISIBLE);
        } else {
            enabled = false;
            txtNoThanks.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            txtNoThanks.setVisibility(View.VISIBLE);
        }
        listener.checkoutEnable(enabled);
    }

    /**
     * Rebuilds the overlay of the page tagged with currentIndex, and returns if that page view is
     * not attached. The size description follows the photo's shape: square gives 1*1, landscape
     * gives 2*1 with scaleX 2, and any other item gives 1*2 with scaleY 2. With no selected item,
     * the template is created from a null description.
     */
    public void updateCurrentOverlay(boolean forceRefresh) {
        ViewGroup overlay = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (overlay == null) {
            return;
        }
        SizeTypeDescription st = null;
        if (selectedItem != null) {
            String strSizeType = "";
            int baseW = 1;
            int baseH = 1;
            int choosed = 1;
            float scaleX = 1;
            float scaleY = 1;
            if (selectedItem.isSquare()) {
                baseW = 1;
                baseH = 1;
                choosed = 1;
                scaleX = 1;
                scaleY = 1;
                strSizeType = "1*1";
            } else if (!selectedItem.isLandscape()) {
                baseW = 2;
                baseH = 1;
                choosed = 2;
                scaleX = 1;
                scaleY = 2;
                strSizeType = "1*2";
            } else {
                baseW = 2;
                baseH = 2;
                choosed = 1;
                scaleX = 2;
                scaleY = 1;
                strSizeType = "2*1";
            }

            st = SizeTypeController.createSizeDescription(strSizeType, baseW, baseH, choosed, scaleX, scaleY, 105);
        }
        initOverlayControls(overlay, UpsellTemplate2.createUpsellTemplate(null, st, UpsellManager.getInstance().getProductInfo().getType()), paddingPx, unitPx, viewPager.getCurrentItem());
    }

    /**
     * Lays out one pager page: it scales the template to the free area, sizes the frame box, loads
     * the portrait or landscape frame image, and places the photo slot over the template region
     * enlarged for the chosen SKU. Without a selected item the slot opens the photo picker; with
     * one, that item's photo is loaded into it.
     */
    @Override
    public void initOverlayControls(final ViewGroup overlay, UpsellTemplate2 template, int padding, int unitPx, final int index) {

        if (overlay == null) {
            return;
        }

        final ViewGroup selectBox = (ViewGroup) overlay.findViewById(R.id.select_size_box);

        final ProgressBar loading = (ProgressBar) overlay.findViewById(R.id.loading);

        final FrameLayout bgFrame = (FrameLayout) selectBox.findViewById(R.id.temp_bg_frame);
        int viewW = overlay.getMeasuredWidth();
        int viewH = overlay.getMeasuredHeight();
        // Free area inside the padding and the unitPx border on each side; for example, measured
        // width 600, padding 20 and unitPx 10 give 600 - 40 - 20 = 540.
        int fW = viewW - 2 * padding - 2 * unitPx;
        int fH = viewH - 2 * padding - 2 * unitPx;
        float originWidth = template.width;
        float originHeight = template.height;

        // One uniform scale for both axes keeps the template's aspect ratio, and every region
        // coordinate below is multiplied by it.
        float scale = AndroidUtils.getScaleForFitCenter(fW, fH, (int) originWidth, (int) originHeight);
        float dstW = originWidth * scale;
        float dstH = originHeight * scale;

        // remove the CustomPhotoView left in bgFrame
        for (int i = 0; i < bgFrame.getChildCount(); i++) {
            // Only the first CustomPhotoView found is removed; the break also stops the loop from
            // continuing over indexes shifted by the removal.
            View vw = bgFrame.getChildAt(i);
            if (vw.getClass().equals(CustomPhotoView.class)) {
                bgFrame.removeView(vw);
                break;
            }
        }

        // resize selectBox
        final FrameLayout.LayoutParams selectBoxParams = (FrameLayout.LayoutParams) selectBox.getLayoutParams();
        // The box is the scaled template plus a unitPx border on each side.
        selectBoxParams.width = (int) (dstW + unitPx * 2);
        selectBoxParams.height = (int) (dstH + unitPx * 2);
        selectBox.setLayoutParams(selectBoxParams);
        // The box stays hidden behind the spinner until the frame bitmap arrives.
        selectBox.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        // This page uses a single item layout; the array is created once and its only slot is
        // reassigned on each layout pass.
        if (itemLayouts == null) {
            itemLayouts = new LinearLayout[1];
        }

        // Square items and the no-selection case also use the landscape frame.
        String frameUrl = productSku.getFrameLUrl();

        // if selected is portrait , we need draw portrait frame , or draw
        // landscape frame.
        if (selectedItem != null && selectedItem.isPortrait()) {
            frameUrl = productSku.getFramePUrl();
        }

        final ImageView bgImage = (ImageView) overlay.findViewById(R.id.select_size_tshirt_bg);

        // display the product context image
        ResourceHelper.getInstance().loadImage(frameUrl, bgImage, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // The matrix stretches the bitmap separately per axis to exactly the box size. If
                // no bitmap is loaded, an identity matrix is set and the box and spinner keep
                // their loading state.
                Matrix matrix = new Matrix();
                if (loadedImage != null) {
                    float scaleX = selectBoxParams.width * 1.0f / loadedImage.getWidth();
                    float scaleY = selectBoxParams.height * 1.0f / loadedImage.getHeight();
                    matrix.postScale(scaleX, scaleY);
                    selectBox.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
                bgImage.setImageMatrix(matrix);
            }
        });
        bgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        bgFrame.setVisibility(View.GONE);

        final ImageTouchView addImage = (ImageTouchView) overlay.findViewById(R.id.select_size_tshirt_add_image);
        addImage.setVisibility(View.VISIBLE);

        // Begin to calculate base and choosed size.
        // the base size is template size
        // the choosed size is according selected SKU.
        float choosedSizeW = Float.parseFloat(productSku.getSizeWidth());
        float choosedSizeH = Float.parseFloat(productSku.getSizeHeight());

        float BaseSizeW = 0;
        float BaseSizeH = 0;
        float ChooseSizeW = template.region.width();
        float ChooseSizeH = template.region.height();
        int item_hw = (ChooseSizeW > ChooseSizeH) ? 1 : ((ChooseSizeW == ChooseSizeH) ? 0 : -1);

        float xOffset, yOffset;
        // For a region taller than wide, the base reference is portrait and the SKU width and
        // height are swapped, so both are compared in the same orientation.
        if (template.region.width() < template.region.height()) {
            BaseSizeW = 10.63f;
            BaseSizeH = 13.5f;
            float temp = choosedSizeW;
            choosedSizeW = choosedSizeH;
            choosedSizeH = temp;
        } else {
            BaseSizeW = 13.5f;
            BaseSizeH = 10.63f;
        }
        if (BaseSizeW == 0) {
            xOffset = 0;
        } else {
            // Extra width so the region scales by choosedSizeW / BaseSizeW; for example, region
            // width 135, base 13.5 and chosen 27 give 135 / 13.5 * 27 - 135 = 135, doubling the
            // width. A chosen size below the base gives a negative offset and shrinks the region.
            xOffset = (ChooseSizeW / BaseSizeW * choosedSizeW - ChooseSizeW);
        }
        if (BaseSizeH == 0) {
            yOffset = 0;
        } else {
            yOffset = (ChooseSizeH / BaseSizeH * choosedSizeH - ChooseSizeH);
        }
        // Each offset is split evenly between both sides, so the enlarged slot stays centred on
        // the template region; with the example above, the left edge moves 67.5 units left before
        // scaling.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams((int) ((template.region.width() + xOffset) * scale), (int) ((template.region.height() + yOffset) * scale));
        l.leftMargin = (int) ((template.region.left - xOffset / 2) * scale);
        l.topMargin = (int) ((template.region.top - yOffset / 2) * scale);
        l.gravity = Gravity.LEFT | Gravity.TOP;

        // The photo slot's parent becomes the single item layout that updateAddToOrderButton and
        // doAddOrder act on.
        itemLayouts[0] = ((LinearLayout) addImage.getParent());
        itemLayouts[0].setVisibility(View.VISIBLE);
        itemLayouts[0].setLayoutParams(l);

        // The slot is disabled while a cart item is selected and enabled otherwise, so it can open
        // the picker.
        if (selectedItem != null) {
            itemLayouts[0].setEnabled(false);
            itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            itemLayouts[0].setEnabled(true);
            itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }

        // With no selected item, this shows the add-photo placeholder and lets a tap open the
        // single-choice picker with this page's overlay, slot and layout params.
        if (selectedItem == null) {
            LinearLayout parent = ((LinearLayout) addImage.getParent());
            parent.setBackgroundColor(0x00000000);
            addImage.setImageResource(R.drawable.pcu_add_photo_l);
            parent.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
            ((TextView) parent.findViewById(R.id.txt_add_image)).setText("");
            itemLayouts[0].setEnabled(true);
            // Captured for the click handler, which runs later with these same params.
            final FrameLayout.LayoutParams layoutParams = l;

            itemLayouts[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, overlay, addImage, layoutParams);
                }
            });
            overlay.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
        } else {

            ProgressBar loadingSelected = (ProgressBar) overlay.findViewById(R.id.loading2);
            FrameLayout.LayoutParams layoutParams1 = l;
            // With a selected item, its photo is loaded into the slot via loadingSelectedPhoto,
            // which is given the second progress bar and the slot's layout params.
            loadingSelectedPhoto(overlay, addImage, loadingSelected, layoutParams1, false);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates without a parent, so the container's layout params are not applied to the root. If
     * the product fails validation, the activity is finished and the bare view is returned with no
     * fields set, which the null check in updateButtonsEnabled covers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upsell_puzzle, null);
        rootView = view;
        view.setBackgroundColor(0xffffffff);

        if (!checkProductValidation()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        chooseQuantityLayout = (LinearLayout) view.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        chooseQuantity = (TextView) view.findViewById(R.id.choose_quantity);
        chooseQuantityText = (TextView) view.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) view.findViewById(R.id.button_purchase);
        txtNoThanks = (TextView) view.findViewById(R.id.txt_nothanks);
        bannerView = (ImageView) view.findViewById(R.id.image_banner);

        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerView);

        String imageUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();

        ResourceHelper.getInstance().loadImage(imageUrl, bannerView, new ResourceHelper.OnImageLoadedListener() {

            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // The banner spans the screen width and keeps the bitmap's aspect ratio: screen
                // 1080 and bitmap 720x240 give height 1080 * 240 / 720 = 360. Without a bitmap,
                // the existing params are reapplied unchanged.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (loadedImage != null) {
                    params.width = AndroidUtils.getScreenWidth(getActivity());
                    params.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                }
                view.setLayoutParams(params);
                ImageView imgView = (ImageView) view;
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        initPageView();

        skuList = UpsellManager.getInstance().getProductInfo().getSkus();

        // The first SKU is the fallback when no key matches below, so skuList must not be empty.
        productSku = skuList.get(0);

        String defKey;
        // When arriving from deals with a puzzle already in the cart, the first such item becomes
        // the selected item and is shown as already ordered with its stored quantity. The lines
        // after setSelectedCartItem read selectedItem, so they rely on that call having set it.
        if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PUZZLE) != null
                && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PUZZLE).size() > 0) {
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PUZZLE).get(0));
            defKey = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.PUZZLE).get(0);
            int quantity = selectedItem.getFrameUpsellQuantity(defKey);
            chooseQuantity.setText(quantity + "");
            orderAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            // Otherwise, the manager's default key picks the SKU.
            defKey = UpsellManager.getInstance().getDefKey();
        }
        // A null or empty key keeps the first SKU; if keys repeat, the last match wins because the
        // loop doesn't stop early.
        for (UpsellProductRegistry.UpsellSku sku : skuList) {

            if (defKey != null && !defKey.isEmpty()) {
                if (defKey.equals(sku.getKey())) {
                    productSku = sku;
                }
            }
        }

        // Opens the count-only picker seeded with the displayed number. The result is written back
        // as text for doAddOrder to parse, so chooseQuantity's text must always be an integer.
        chooseQuantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpsellQuantityDialog dialog = new UpsellQuantityDialog();
                dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int count, String size) {
                        chooseQuantity.setText(count + "");
                    }
                });

                Bundle args = new Bundle();
                args.putInt("count", Integer.parseInt(chooseQuantity.getText().toString()));
                args.putString("type", "count");

                dialog.setArguments(args);
                dialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");

            }
        });

        // setFlags replaces all of the Paint's existing flags, so anti-aliasing is set again after
        // underlining.
        txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNoThanks.getPaint().setAntiAlias(true);
        txtNoThanks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shown text is the state. The no-thanks text means nothing is ordered, so the
                // user declines, with a confirmation first if an item is selected; the other text
                // means an order exists, so it is removed.
                if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(txtNoThanks.getText().toString())) {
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

                // Adds before moving on; doAddOrder always returns true and stores nothing when
                // the count is zero.
                doAddOrder();
                ((UpsellActivity) getActivity()).GotoNext();
            }
        });

        return view;
    }

    /**
     * Stores the chosen count and the slot's mask helper on the selected item under the current
     * SKU key, then locks the controls. Registering as the clean listener lets UpsellManager later
     * request removal through cleanSelectedUpsellItem.
     */
    @Override
    public boolean doAddOrder() {
        Cart.CartItem item = selectedItem;
        final UpsellProductRegistry.UpsellSku sku = productSku;
        int chooseCount = 0;
        chooseCount = Integer.parseInt(chooseQuantity.getText().toString());
        if (chooseCount > 0) {
            final ImageTouchView addImage = (ImageTouchView) itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            item.setPCUCountAndEditInfo(sku.getKey(), chooseCount, addImage.getMaskHelper());
            orderAdded = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    /**
     * Deletes the current SKU's entry from the selected item, unlocks the controls, and clears the
     * clean listener that doAddOrder set.
     */
    public void doRemoveOrder() {
        Cart.CartItem item = selectedItem;
        UpsellProductRegistry.UpsellSku sku = productSku;
        if (sku != null) {

            item.deletePCUCountAndEditInfo(sku.getKey());
        }
        orderAdded = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateButtonsEnabled();
        // A clean request that arrived while the page was away is applied here, then the flag is
        // cleared so the removal runs once.
        if (cleanPending) {
            doRemoveOrder();
            cleanPending = false;
        }

        // Sends one screen event per resume, labelled by the PuzzlePrice test variation.
        if (AorBTestHelper.getInstance().isVariationBaseline("PuzzlePrice")) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Puzzle PriceA Screen", "", 1L);
        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Puzzle PriceB Screen", "", 1L);
        }

    }

    /**
     * With checkMask false, fits the bitmap into the slot. The size description is built from the
     * SKU's width and height; for example, 10 x 14 gives 140, 10, 14, then 10.0 and 14.0. The
     * square or non-square form of initEditInfo_PCU then produces the edit info for
     * configureImageView, and the touch area is widened to the frame box. With checkMask true, the
     * whole overlay is rebuilt instead.
     */
    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap bitmap, ViewGroup overlay, ViewGroup.LayoutParams params, ImageTouchView addImage, boolean checkMask) {
        if (!checkMask) {

            SizeTypeDescription des = SizeTypeController.createSizeDescription("14.65x11.5", (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())), Math.round(Float.valueOf(sku.getSizeWidth())), Math.round(Float.valueOf(sku.getSizeHeight())),
                            Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 150);
            ViewSize desViewSize = new ViewSize(params.width, params.height);
            PhotoEditHelper.BitmapSize desBitmapSize = new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight());
            configureImageView(
                            addImage,
                            selectedItem.isSquare() ? selectedItem.initEditInfo_PCU(des.sizeType, 
                                new ViewSize(des.width, des.height), desViewSize, desBitmapSize,
                                            false)
                                            : selectedItem.initEditInfo_PCU(des.sizeType, 
                                                des.width, des.height, desViewSize, desBitmapSize,
                                                        false), overlay, params);
            View selectBox = overlay.findViewById(R.id.select_size_box);
            enlargeTouchArea(selectBox, addImage);
        } else {
            updateCurrentOverlay(true);
        }

    }
}
