/*
 * Shows an upsell page that offers a frame for each non-square photo in the cart and lets the user
 * add it to that photo or remove it. A pager shows one cart photo at a time, and `currentIndex`
 * picks the photo that the buttons and order calls act on. Up to three radio buttons each carry
 * one frame SKU in their tag. Checking a button sets `productSku`, redraws the preview and records
 * a count of 1 in `frameQuantities`. `doAddOrder` and `doRemoveOrder` then write to or delete from
 * the current cart item. After any change, `updateAddToOrderButton` and
 * `updateNothanksContinueButton` re-read the item counts to set which controls are enabled and
 * whether checkout is allowed.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most of the paging state comes from the base class: `cartItems`, `currentIndex`, `viewPager`,
 * `rootView`, `productSku` and `listener`. This class adds the frame buttons, a per-page memory of
 * chosen frames, and the order actions.
 */
public class PhotoFrameUpsellFragment extends UpsellBaseFragment {
    private static final String TAG = "h";

    private TextView noThanksText;
    private Button purchaseButton;
    private RadioGroup frameButtonGroup;
    private RadioButton[] frameButtons;

    /**
     * Outer key is a page index into `cartItems`, and the inner map goes from SKU key to count.
     * Entries are made lazily by `setFramesInMemory`, so a page that never had a button checked
     * has no entry and `get` returns null.
     */
    private HashMap<Integer, HashMap<String, Integer>> frameQuantities = new HashMap<Integer, HashMap<String, Integer>>();
    private List<UpsellProductRegistry.UpsellSku> skus;

    /**
     * Builds the pager from each cart item's preview, in `cartItems` order, so pager position and
     * `currentIndex` index the same item.
     */
    private void populatePager() {
        List<String> bitmaps = new ArrayList<String>();
        List<CartItem> items = cartItems;
        for(int i=0;i<items.size();i++) {
            CartItem item = items.get(i);
            bitmaps.add(item.getPreview());
        }

        viewPager.setAdapter(new PhotoPagerAdapter(bitmaps));
        // displaying selected image first
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    /**
     * `currentIndex` can point past the end, for example when the filtered list is shorter than
     * the position it was set from. In that case it falls back to the first page before the pager
     * is filled, so `setCurrentItem` gets a valid position.
     */
    protected void initPageView() {
        if (this.currentIndex >= this.cartItems.size()) {
            this.setCurrentItem(0);
        }
        populatePager();
        updateLeftRightBtnVisibility();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_photoframe, container, false);

        // Set the page title.
        ((FBYActivity) getActivity()).setTitle(R.id.editor_bar_title, R.string.TITLE_UPSELL_PHOTOFRAME);

        // If the upsell product fails validation, the activity is closed and the bare inflated
        // view is returned. None of the fields below are set in that case.
        if (!this.checkProductValidation()) {
            if (this.getActivity() != null) {
                this.getActivity().finish();
            }
        } else {
            skus = UpsellManager.getInstance().getProductInfo().getSkus();

            // For CANVAS, change background color to white
            if (skus.get(0).getType() == UpsellProductRegistry.UpsellType.CANVAS_SHIP)
                this.rootView.setBackgroundColor(Color.WHITE);

            // Init navigation image view
            overlayView = (ImageView) rootView.findViewById(R.id.image_navigation);
            // The banner's size is set only once its image loads. Until then it keeps its layout
            // params from the XML.
            initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), overlayView);
            ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), overlayView, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    if (bitmap != null) {
                        params.width = AndroidUtils.getScreenWidth(getActivity());
                        // Keeps the banner's aspect ratio at full screen width. The multiply comes
                        // before the integer divide so no precision is lost. For example, a
                        // 1080-wide screen and a 600x200 bitmap give 1080*200/600 = 360.
                        params.height = AndroidUtils.getScreenWidth(getActivity()) * bitmap.getHeight() / bitmap.getWidth();
                    }

                    view.setLayoutParams(params);
                    ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                    // Posted to the main thread so the invalidate and the preview refresh run on
                    // the UI thread after the layout change.
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (rootView != null) {
                                    rootView.postInvalidate();
                                }
                                updateCurentImageView(true);
                            } catch (Throwable throwable) {

                            }
                        }
                    });
                }
            });

            // Init all frame buttons
            frameButtonGroup = (RadioGroup) rootView.findViewById(R.id.layout_frame_buttons);
            // One button per SKU, capped at three because the layout holds only three buttons. For
            // example, 2 SKUs give 2 buttons, and 5 SKUs give 3 buttons.
            frameButtons = new RadioButton[ skus.size() >= 4 ? 3 : skus.size()];

            // Init Pager
            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (currentIndex != position) {
                        // Clamps the position to the last item. For example, with 5 items,
                        // position 7 becomes 4.
                        currentIndex = position >= cartItems.size() ? cartItems.size() - 1 : position;
                        updateTitleText();
                        updateLeftRightBtnVisibility();
                        updateCurentImageView(true);
                        // If the new photo already has a frame in the cart, `updateFrameButtons`
                        // checks that frame's button. Otherwise the loop keeps the current choice
                        // but clears and re-checks it. A plain `setChecked` on an already-checked
                        // button does not fire its listener, so the clear is what makes it run
                        // again for the new page, which records the frame for this index and
                        // redraws.
                        if (updateFrameButtons() == false) {
                            for (RadioButton button : frameButtons) {
                                if (button.isChecked()) {
                                    frameButtonGroup.clearCheck();
                                    button.setChecked(true);
                                    UpsellProductRegistry.UpsellSku sku = (UpsellProductRegistry.UpsellSku) button.getTag();
                                    updateAddToOrderButton();
                                }
                            }
                        }
                        updateNothanksContinueButton();
                    }

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            ImageButton leftButton = (ImageButton) rootView.findViewById(R.id.leftButton);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLeftButton();
                }
            });
            ImageButton rightButton = (ImageButton) rootView.findViewById(R.id.rightButton);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickRightButton();
                }
            });

            int[] frameButtonIds = new int[] {
                    R.id.button_style_1, R.id.button_style_2, R.id.button_style_3};
            // Layout buttons with no SKU behind them are hidden. This keeps `frameButtons` free of
            // untagged entries, so every tag cast elsewhere finds a SKU.
            for (int i = 0; i < frameButtonIds.length; i++) {
                final RadioButton button = (RadioButton) rootView.findViewById(frameButtonIds[i]);
                if (i < frameButtons.length) {
                    frameButtons[i] = button;
                    frameButtons[i].setTag(skus.get(i));
                    frameButtons[i].setText(skus.get(i).getButtonName());
                    frameButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            UpsellProductRegistry.UpsellSku sku;
                            // Only the newly checked button acts. The `isChecked == false` event
                            // that `clearCheck` or a sibling causes is ignored. The in-memory
                            // count is always 1 here, so it is the count that `doAddOrder` later
                            // adds.
                            if (isChecked) {
                                sku = (UpsellProductRegistry.UpsellSku) buttonView.getTag();
                                productSku = sku;
                                updateCurentImageView(true);
                                setFramesInMemory(productSku.getKey(), 1);
                                updateAddToOrderButton();
                            }
                        }
                    });
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            this.noThanksText = (TextView) this.rootView.findViewById(R.id.txt_nothanks);
            this.noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            this.noThanksText.getPaint().setAntiAlias(true);
            this.noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link's text doubles as its state. `updateNothanksContinueButton` sets
                    // either the "no thanks" or the "remove" text, and the click is routed by
                    // comparing against the former.
                    if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                        ((UpsellActivity) getActivity()).refuseUpsell();
                    } else {
                        doRemoveOrder();
                    }
                }
            });

            this.purchaseButton = (Button) this.rootView.findViewById(R.id.button_purchase);
            this.purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doAddOrder();
                }
            });

            // The first button is always checked at start so a frame is selected and its listener
            // sets `productSku`. With a single SKU there is nothing to choose, so the group is
            // hidden.
            if (frameButtons.length == 1) {
                frameButtonGroup.setVisibility(View.GONE);
                frameButtons[0].setChecked(true);
            } else {
                frameButtons[0].setChecked(true);
            }

            // Runs after the buttons are set up because the later update calls read
            // `frameButtons`, `skus` and the current item.
            this.initPageView();

            updateTitleText();
            updateAddToOrderButton();
            updateNothanksContinueButton();
            updateFrameButtons();
        }

        return rootView;
    }

    @Override
    public boolean doAddOrder() {
        // Returns false and logs when there are no items or the index is past the end. Otherwise
        // it returns true, even when nothing is added.
        if (cartItems.size() >= 1 && currentIndex < cartItems.size()) {
            CartItem item = cartItems.get(currentIndex);

            HashMap<String, Integer> frames = frameQuantities.get(currentIndex);
            for (RadioButton button : frameButtons) {
                if (button.isChecked()) {
                    UpsellProductRegistry.UpsellSku sku = (UpsellProductRegistry.UpsellSku) button.getTag();
                    // Defaults to 1. If this page has no map or no entry for the SKU, the lookup
                    // throws, the error is printed, and the default is kept.
                    int qty = 1;
                    try {
                        qty = frames.get(sku.getKey()).intValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (qty > 0) {
                        String editInfo = UpsellManager.getInstance().getProduct().toString();
                        // The edit info passed to the cart item is the upsell product's string
                        // form, so the saved frame edit metadata is the item's crop for that
                        // product.
                        PhotoEditHelper.ImageMeta meta = item.getFrameEditInfo(editInfo);

                        // Add a new order now
                        item.setPCUCountAndEditInfo(sku.getKey(), qty, meta);
                        updateAddToOrderButton();
                    }
                }
            }

            updateNothanksContinueButton();
        } else {
            Logger2.logError(TAG, "showConfirmDlg--->error! out of range!");
            return false;
        }

        return true;
    }

    /**
     * Deletes the checked frame from both the in-memory map and the cart item, then refreshes the
     * controls. The link then shows "no thanks" again, unless the item still has a frame under
     * another SKU.
     */
    public void doRemoveOrder() {
        if (cartItems.size() < 1 || currentIndex >= cartItems.size()) {
            Logger2.logError(TAG, "showConfirmDlg--->error! out of range!");
        } else {
            CartItem item = cartItems.get(currentIndex);
            HashMap<String, Integer> frames = frameQuantities.get(currentIndex);

            for (RadioButton button : frameButtons) {
                if (button.isChecked()) {
                    UpsellProductRegistry.UpsellSku sku = (UpsellProductRegistry.UpsellSku) button.getTag();
                    frames.remove(sku.getKey());
                    item.deletePCUCountAndEditInfo(sku.getKey());
                    updateAddToOrderButton();
                }
            }

            updateNothanksContinueButton();
        }
    }

    @Override
    public void initOverlayControls(ViewGroup bottomControls, UpsellTemplate2 bounds, int originalHeight, int width, int height) {
        // Nothing.
    }

    @Override
    protected List<CartItem> initDatas() {
        // Appends only non-square items to the inherited `cartItems` and returns that same list,
        // so all indices in this class count only those items.
        List<CartItem> items = Cart.getInstance().getNoJustForUpsellItems();
        for(int i=0;i<items.size();i++) {
            CartItem item = items.get(i);
            if (item.isSquare() == false) {
                cartItems.add(item);
            }
        }

        return cartItems;
    }

    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap bitmap, ViewGroup frameLayout, ViewGroup.LayoutParams params, ImageTouchView imageTouchView, boolean forceNoFmbFrame) {
        // Nothing.
    }

    /**
     * Writes the count under the current page index, creating that page's map on first use. When
     * the index is out of range it only logs.
     */
    protected void setFramesInMemory(String productKey, int count) {
        if (cartItems.size() < 1 || currentIndex >= cartItems.size()) {
            Logger2.logError(TAG, "updateFrameButtons--->error! out of range!");
        } else {

            HashMap<String, Integer> frames = frameQuantities.get(Integer.valueOf(this.currentIndex));
            if (frames == null) {
                frames = new HashMap<String, Integer>();
                frameQuantities.put(currentIndex, frames);
            }

            frames.put(productKey, Integer.valueOf(count));
        }
    }

    /**
     * Checks the button of the first SKU, in button order, that the current item already has in
     * the cart, and returns true. It returns false if none match or the index is out of range.
     * Clearing the group when that button is already checked forces its listener to run again.
     */
    protected boolean updateFrameButtons() {
        if (cartItems.size() < 1 || currentIndex >= cartItems.size()) {
            Logger2.logError(TAG, "updateFrameButtons--->error! out of range!");
            return false;
        } else {
            CartItem item = cartItems.get(currentIndex);
            for (RadioButton button : frameButtons) {
                UpsellProductRegistry.UpsellSku sku = (UpsellProductRegistry.UpsellSku) button.getTag();
                int qty = item.getFrameUpsellQuantity(sku.getKey());
                if (qty > 0) {
                    if (button.isChecked()) {
                        frameButtonGroup.clearCheck();
                    }
                    button.setChecked(true);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Sums the item's counts over all SKUs, including any beyond the three buttons. With a total
     * of 0, the purchase button and the frame buttons are enabled. Any frame on the photo disables
     * them all, so a second frame cannot be added until the first is removed.
     */
    public void updateAddToOrderButton() {
        if (cartItems.size() < 1 || currentIndex >= cartItems.size()) {
            Logger2.logError(TAG, "updateAddToOrderButton--->error! out of range!");
        } else {
            CartItem item = cartItems.get(currentIndex);

            int totalCount = 0;
            for (UpsellProductRegistry.UpsellSku sku : skus) {
                totalCount += item.getFrameUpsellQuantity(sku.getKey());
            }

            if (totalCount <= 0) {
                purchaseButton.setEnabled(true);
                for (RadioButton button : frameButtons) {
                    button.setEnabled(true);
                }
            } else {
                purchaseButton.setEnabled(false);
                for (RadioButton button : frameButtons) {
                    button.setEnabled(false);
                }
            }
        }
    }

    /**
     * Sets the link and checkout state from two counts. If the current photo has a frame, the link
     * reads "remove" and stays visible. If not, it reads "no thanks". It stays visible with
     * checkout disabled when no item in the list has a frame of this product type. It is hidden
     * when another item has one.
     */
    public void updateNothanksContinueButton() {
        if (cartItems.size() < 1 || currentIndex >= cartItems.size()) {
            Logger2.logError(TAG, "updateFrameButtons--->error! out of range!");
        } else {
            UpsellProductRegistry.UpsellType productKey = UpsellManager.getInstance().getProductInfo().getType();

            boolean canContinue = false;
            // `canContinue` becomes true if any item in the list has a non-empty frame list for
            // this product type, not only the current item.
            for (CartItem item : cartItems) {
                List<String> frameUpsellList = item.getFrameUpsellList(productKey);
                if (frameUpsellList != null && frameUpsellList.size() > 0) {
                    canContinue = true;
                    break;
                }
            }

            CartItem item = cartItems.get(currentIndex);
            int totalCount = 0;
            for (UpsellProductRegistry.UpsellSku sku : skus) {
                totalCount += item.getFrameUpsellQuantity(sku.getKey());
            }

            if (totalCount > 0) {
                this.noThanksText.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
                this.noThanksText.setVisibility(View.VISIBLE);
            } else {
                this.noThanksText.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
                if (canContinue == false) {
                    this.noThanksText.setVisibility(View.VISIBLE);
                    // Returns early so the `checkoutEnable(true)` at the end is skipped. Checkout
                    // stays blocked until the user either refuses the upsell or adds a frame
                    // somewhere.
                    listener.checkoutEnable(false);
                    return;
                } else {
                    this.noThanksText.setVisibility(View.INVISIBLE);
                }
            }

            listener.checkoutEnable(true);
        }
    }
}
