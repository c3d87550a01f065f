/*
 * Shows the ornament upsell page and lets the user attach an ornament of a chosen size and
 * quantity to a cart item. onCreateView wires the controls and loads the banner, and only after
 * the banner callback does initPageView build a pager of cart-item previews. initOverlayControls
 * then sizes each page's frame background and photo box and fills itemLayouts, which doAddOrder
 * reads. doAddOrder and doRemoveOrder write to or clear the selected cart item. They keep
 * isAddedToOrder, the enabled state of the controls and the text of the "no thanks" link in step,
 * and they register or unregister this fragment with UpsellManager for later clean-up callbacks.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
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

public class OrnamentFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    private static final String TAG = "g";
    private LinearLayout quantityLayout;
    private TextView quantityText;
    private TextView quantityLabel;
    private ImageView bannerImage;
    private TextView noThanksText;
    private Button purchaseButton;
    /**
     * True once a quantity has been written to the cart item, or when the page reopens from My
     * Deals with existing ornament items; while true, the quantity, purchase and photo controls
     * stay disabled.
     */
    private boolean isAddedToOrder = false;
    /**
     * Every ornament size from the product info; the first entry is the default productSku, and
     * all of them are summed in updateNothanksContinueButton.
     */
    private List<UpsellProductRegistry.UpsellSku> skus;
    /**
     * Set by the UpsellManager callback; onResume performs the removal and clears it, so the
     * removal runs when the fragment resumes.
     */
    private boolean cleanSelectedPending = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_ornament, null);
        rootView.setBackgroundColor(0xffffffff);
        // When validation fails, only rootView is assigned, and every view field below stays null.
        if(!checkProductValidation()){
            //product not validated, close activity
            if(getActivity()!=null) getActivity().finish();
            return rootView;
        }

        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);
        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerImage);
        // The banner is stretched to the screen width at its own aspect ratio; for example, an
        // 800x400 bitmap on a 1080-wide screen gets height 1080*400/800 = 540. initPageView runs
        // even when the bitmap is null, so the pager is built only once this load completes.
        ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), bannerImage, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (null != loadedImage) {
                    params.width = AndroidUtils.getScreenWidth(getActivity());
                    params.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                }
                view.setLayoutParams(params);
                ImageView imageView = (ImageView) view;
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                initPageView();
            }
        });

        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        // get(0) requires the product info to supply at least one sku.
        productSku = skus.get(0);
        String selectedKey = null;
        // Reopened from My Deals with ornaments already in the cart: the first such item becomes
        // the selected item, its first ornament key picks the sku, its stored quantity is shown
        // and the controls are locked as already added.
        if(fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.ORNAMENT)!=null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.ORNAMENT).size()>0) {
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.ORNAMENT).get(0));
            selectedKey = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.ORNAMENT).get(0);
            quantityText.setText("" + selectedItem.getFrameUpsellQuantity(selectedKey));
            isAddedToOrder = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            // Fall back to the default sku key
            selectedKey = UpsellManager.getInstance().getDefKey();
        }

        // Picks the sku whose key equals selectedKey; a null or empty key leaves the first sku,
        // and with duplicate keys the last match wins.
        for (UpsellProductRegistry.UpsellSku sku : skus) {
            if (selectedKey != null && !selectedKey.isEmpty() && selectedKey.equals(sku.getKey())) {
                productSku = sku;
            }
        }
        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpsellQuantityDialog closePickerDialog = new UpsellQuantityDialog();
                closePickerDialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int count, String resultInfoStr) {
                        quantityText.setText("" + count);
                    }
                });
                Bundle bundle = new Bundle();
                // The dialog is seeded from the displayed quantity, so quantityText must always
                // hold an integer string; the result listener only rewrites that text.
                bundle.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                bundle.putString("type", "count");
                closePickerDialog.setArguments(bundle);
                closePickerDialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                closePickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link text doubles as state: updateNothanksContinueButton sets it to either
                // the "no thanks" string or the remove label. A "no thanks" tap shows the cancel
                // dialog if an item is selected and otherwise refuses the upsell; any other text
                // means remove.
                if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    if (selectedItem != null) {
                        ((UpsellActivity)getActivity()).showCancelDlg();
                    } else {
                        ((UpsellActivity)getActivity()).refuseUpsell();
                    }
                } else {
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity advances even when the quantity is zero and doAddOrder wrote
                // nothing.
                doAddOrder();
                UpsellActivity activity = (UpsellActivity)getActivity();
                activity.GotoNext();
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupPager() {
        // One preview string per cart item, in cart order, so page index equals cart index.
        List<String> list = new ArrayList<>();
        List<Cart.CartItem> items = cartItems;
        for (int i=0;i<items.size();i++){
            list.add(items.get(i).getPreview());
        }
        viewPager.setAdapter(new PhotoPagerAdapter(list));
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xff0000);
        // Replaces the background colour set on the previous line.
        viewPager.setBackgroundResource(R.drawable.empty);
    }


    protected void initPageView() {
        // After the last order is deleted the index can point one past the end, for example index
        // 3 with three items, so the pager falls back to the first page.
        if(currentIndex >= cartItems.size()){
            // Incase return to first page after delete last order
            setCurrentItem(0);
        }
        setupPager();
    }


    @Override
    protected List<Cart.CartItem> initDatas() {
        // Keeps the cart's list itself in cartItems, which setupPager and initPageView read.
        cartItems = Cart.getInstance().getItems();
        return cartItems;
    }


    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap resultImage, ViewGroup parentView, ViewGroup.LayoutParams layoutParams, ImageTouchView imageView, boolean b) {
        // The size description uses the sku's string dimensions. For width "2.5" and height "3",
        // the area argument is (int)7.5 = 7, the rounded sides are 3 and 3, and the exact floats
        // 2.5 and 3.0 are passed next.
        SizeTypeController.SizeTypeDescription df = SizeTypeController.createSizeDescription("1.438x1.438", (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())), Math.round(Float.valueOf(sku.getSizeWidth())), Math.round(Float.valueOf(sku.getSizeHeight())), Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 300);
        // Requires a non-null selectedItem; the edit info combines the print size, the on-screen
        // box size and the bitmap's pixel size.
        configureImageView(imageView, selectedItem.initEditInfo_PCU(df.sizeType, new ViewSize(df.width, df.height), new ViewSize(layoutParams.width, layoutParams.height), new PhotoEditHelper.BitmapSize(resultImage.getWidth(), resultImage.getHeight()), false), parentView, layoutParams);
        enlargeTouchArea(parentView.findViewById(R.id.select_size_box), imageView);
    }

    @Override
    public void cleanSelectedUpsellItem() {
        cleanSelectedPending = true;
    }

    @Override
    public void checkoutEnable(boolean enable) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes enabled state first, so a pending removal below can re-enable the controls
        // afterwards.
        updateButtonsEnabled();
        if (cleanSelectedPending) {
            doRemoveOrder();
            cleanSelectedPending = false;
        }

        // Which tracking event is sent depends on whether the "OrnamentPrice" test runs its
        // baseline variation.
        if (AorBTestHelper.getInstance().isVariationBaseline("OrnamentPrice")) {
            TrackerHelper.sendEvent(
                    PurpleRainApp.getLastInstance(),
                    "Upsell",
                    "Ornament  PriceA Screen",
                    "",
                    1L);
        } else {
            TrackerHelper.sendEvent(
                    PurpleRainApp.getLastInstance(),
                    "Upsell",
                    "Ornament PriceB Screen",
                    "",
                    1L);
        }
    }

    private void updateButtonsEnabled() {
        // Skipped once added, since updateAddToOrderButton owns the disabled state then; the null
        // check covers the early return in onCreateView. Controls are usable only when a cart item
        // is selected.
        if (!isAddedToOrder && quantityLayout != null) {
            quantityText.setEnabled(selectedItem != null);
            quantityLabel.setEnabled(selectedItem != null);
            quantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
        }
    }

    @Override
    public boolean doAddOrder() {
        Cart.CartItem item = selectedItem;
        UpsellProductRegistry.UpsellSku sku = productSku;
        // A quantity of zero or less writes nothing but still refreshes the link and registers the
        // listener; the method always returns true.
        int qty = Integer.parseInt(quantityText.getText().toString());
        if (qty > 0) {
            // itemLayouts[0] is filled by initOverlayControls, so that must have run before an
            // order can be added.
            ImageTouchView photoView = (ImageTouchView) itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            item.setPCUCountAndEditInfo(sku.getKey(), qty, photoView.getMaskHelper());
            isAddedToOrder = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        // Registering lets UpsellManager call cleanSelectedUpsellItem later; doRemoveOrder
        // unregisters it.
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        Cart.CartItem item = selectedItem;
        UpsellProductRegistry.UpsellSku sku = productSku;
        // Only the entry under the current sku key is deleted; quantities under other keys stay on
        // the item.
        if (sku != null) {
            item.deletePCUCountAndEditInfo(sku.getKey());
        }
        isAddedToOrder = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    public void updateAddToOrderButton() {
        Cart.CartItem item = selectedItem;
        if (isAddedToOrder) {
            purchaseButton.setEnabled(false);
            quantityText.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);
            // A NullPointerException from an unset itemLayouts or an empty slot is caught and
            // printed, so the other controls are still updated.
            try {
                itemLayouts[0].setEnabled(false);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateNothanksContinueButton() {
        Cart.CartItem item = selectedItem;
        // Totals the selected item's quantities over all sku keys; for example, 2 under one key
        // and 1 under another gives 3. Any total above zero shows the remove label and enables
        // checkout, and no selected item counts as zero.
        int totalSelectedQ = 0;
        if (item != null) {
            for (UpsellProductRegistry.UpsellSku sku : skus) {
                totalSelectedQ += item.getFrameUpsellQuantity(sku.getKey());
            }
        }
        if (totalSelectedQ > 0) {
            noThanksText.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            noThanksText.setVisibility(View.VISIBLE);
            // listener is supplied by the base fragment and must be set before this runs.
            listener.checkoutEnable(true);
        } else {
            noThanksText.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            noThanksText.setVisibility(View.VISIBLE);
            listener.checkoutEnable(false);
        }
    }

    /**
     * Lays out the ornament frame background and the add-image box inside the given page view.
     */
    @Override
    public void initOverlayControls(final ViewGroup root, UpsellTemplate2 frame, final int border, int sizeMachId, final int imgBoxIndex) {
        if(root==null) return;
        final ViewGroup viewForAddingBox = (ViewGroup) root.findViewById(R.id.select_size_box);
        final ProgressBar loading = (ProgressBar) root.findViewById(R.id.loading);
        FrameLayout frameLayout = (FrameLayout) viewForAddingBox.findViewById(R.id.temp_bg_frame);

        // The space for the frame is the measured root less two border widths and two sizeMachId
        // margins on each axis; w and h are the frame's paper size times the resulting scale.
        int textureBmpWidth = root.getMeasuredWidth();
        int textureBmpHeight = root.getMeasuredHeight() - 2 * border - 2 * sizeMachId;
        float paperWidth = frame.width;
        float paperHeight = frame.height;
        float scale = AndroidUtils.getScaleForFitCenter(textureBmpWidth - 2 * border - 2 * sizeMachId, textureBmpHeight, (int) paperWidth, (int) paperHeight);
        float w = paperWidth * scale;
        float h = paperHeight * scale;

        // Removes at most one child, and only one whose class is exactly CustomPhotoView, not a
        // subclass.
        for (int i = 0; i < frameLayout.getChildCount(); i++) {
            View view = frameLayout.getChildAt(i);
            if (view.getClass().equals(CustomPhotoView.class)) {
                frameLayout.removeView(view);
                break;
            }
        }

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewForAddingBox.getLayoutParams();
        // The box is the scaled frame plus a sizeMachId margin on every side.
        params.width = (int) (w + 2 * sizeMachId);
        params.height = (int) (h + 2 * sizeMachId);
        viewForAddingBox.setLayoutParams(params);

        final ImageView bg = (ImageView) root.findViewById(R.id.select_size_tshirt_bg);

        float uiWidthRatio = Float.parseFloat(productSku.getSizeWidth());
        float uiHeightRatio = Float.parseFloat(productSku.getSizeHeight());
        // The photo region is divided by 1.24 and multiplied by the sku's size ratio. For a region
        // 124 wide and a ratio of 1.5, the design width is 150 and increaseX is 26.
        float designWidth = frame.region.width() / 1.24f * uiWidthRatio;
        float designHeight = frame.region.height() / 1.24f * uiHeightRatio;
        float increaseX = designWidth - frame.region.width();
        float increaseY = designHeight - frame.region.height();
        // The box stays hidden behind the spinner until the frame bitmap arrives; if the load
        // yields null, both keep this state.
        viewForAddingBox.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // When allocated here the array has one slot, so imgBoxIndex must be 0.
        if (null == itemLayouts) {
            itemLayouts = new LinearLayout[1];
        }

        ResourceHelper.getInstance().loadImage(productSku.getFrameLUrl(), bg, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                Matrix matrix = new Matrix();
                if (null != loadedImage) {
                    // The bitmap is scaled independently per axis to fill the box exactly; for
                    // example, a 600x600 box over a 300x200 bitmap gives factors 2 and 3.
                    float x = params.width * 1.0f / loadedImage.getWidth();
                    float y = params.height * 1.0f / loadedImage.getHeight();
                    matrix.postScale(x, y);
                    viewForAddingBox.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
                bg.setImageMatrix(matrix);
            }
        });
        // The image matrix only takes effect under the MATRIX scale type.
        bg.setScaleType(ImageView.ScaleType.MATRIX);

        // The photo box takes the enlarged design size, and its margins shift left and up by half
        // the increase, so it stays centred on the region. With the example above, the width is
        // 150*scale and the left margin is (left-13)*scale.
        final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) ((frame.region.width() + increaseX) * scale), (int) ((frame.region.height() + increaseY) * scale));
        params2.leftMargin = (int) ((frame.region.left - increaseX / 2.0f) * scale);
        params2.topMargin = (int) ((frame.region.top - increaseY / 2.0f) * scale);
        params2.gravity = Gravity.LEFT | Gravity.TOP;
        frameLayout.setVisibility(View.GONE);

        final ImageTouchView imageView = (ImageTouchView) root.findViewById(R.id.select_size_tshirt_add_image);
        imageView.setVisibility(View.VISIBLE);
        itemLayouts[imgBoxIndex] = (LinearLayout) imageView.getParent();
        itemLayouts[imgBoxIndex].setVisibility(View.VISIBLE);
        itemLayouts[imgBoxIndex].setLayoutParams(params2);

        // With a cart item already selected the photo box is locked; otherwise it accepts taps.
        if (selectedItem != null) {
            itemLayouts[imgBoxIndex].setEnabled(false);
            itemLayouts[imgBoxIndex].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            itemLayouts[imgBoxIndex].setEnabled(true);
            itemLayouts[imgBoxIndex].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }
        final View.OnClickListener addClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, root, imageView,params2);
            }
        };
        // Only the first box is populated. With no selection it shows the add-photo placeholder
        // and opens a single-choice picker on tap; otherwise it loads the selected item's photo
        // behind the loading2 spinner.
        if (imgBoxIndex == 0) {
            if (selectedItem == null) {
                final LinearLayout previewHolder = (LinearLayout) imageView.getParent();
                previewHolder.setBackgroundColor(Color.TRANSPARENT);
                imageView.setImageResource(R.drawable.pcu_add_photo_ornament);
                TextView textView = (TextView) previewHolder.findViewById(R.id.txt_add_image);
                View view = previewHolder.findViewById(R.id.txt_add_image);
                view.setVisibility(View.INVISIBLE);
                textView.setText("");
                itemLayouts[0].setEnabled(true);
                itemLayouts[0].setOnClickListener(addClick);
                root.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
            }else{
                final ProgressBar bitmapLoading = (ProgressBar) root.findViewById(R.id.loading2);
                loadingSelectedPhoto(root, imageView, bitmapLoading, params2,false);
            }
        }
    }
}
