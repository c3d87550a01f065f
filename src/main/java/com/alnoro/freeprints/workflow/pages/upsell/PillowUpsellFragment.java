/*
 * Builds a pillow upsell screen: it reads the SKU list from UpsellManager, makes one tappable
 * color swatch per SKU, loads a banner, and builds the two-page preview pager from the banner
 * callback. Front and back radio buttons are kept in step with pager pages 0 and 1. Purchase
 * writes the chosen SKU, quantity and photo edit info onto the selected cart item through
 * doAddOrder, and the link under the button either declines the upsell or calls doRemoveOrder,
 * depending on its current text. The upsellAdded flag decides which editing controls are enabled.
 * The selectionCleared flag, set through the UpsellManager clean callback, makes the next onResume
 * remove the order. initOverlayControls sizes each pager page's frame and photo area from the
 * template geometry and productSku.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.planetart.fpes.R;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CleanUpsellItemListener so that UpsellManager can report a cleared upsell choice; the
 * report only sets a flag, and the removal runs in onResume.
 */
public class PillowUpsellFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    private static final String TAG = "j";
    private RadioButton frontRadioButton, backRadioButton;
    /**
     * Swatch that is currently chosen; its tag holds the SKU that doAddOrder and doRemoveOrder
     * read, and null means no color has been picked yet.
     */
    private View selectedColorView;
    /**
     * One swatch per SKU, in the same index order as skus and colorNames; it stays null unless
     * onCreateView gets a non-null SKU list.
     */
    private ImageView[] colorViews = null;
    private RelativeLayout backLayout;
    private LinearLayout patternLayout, colorLayout, quantityLayout;
    private RadioGroup radioGroup;
    private TextView quantityValue, quantityLabel, noThanksView;
    private ImageView bannerView;
    private Button purchaseButton;
    /**
     * True once a pillow has been written to the cart item; while it is set,
     * updateAddToOrderButton disables editing and updateControlsEnabled leaves the controls
     * untouched.
     */
    private boolean upsellAdded = false;
    /**
     * Set by cleanSelectedUpsellItem, then consumed and reset in onResume.
     */
    private boolean selectionCleared = false;
    /**
     * Color strings passed to Color.parseColor, so each must be in a format that method accepts,
     * such as "#RRGGBB".
     */
    private String[] colorNames = null;
    private List<UpsellProductRegistry.UpsellSku> skus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_upsell_pillow_old, parent, false);

        rootView.setBackgroundColor(Color.WHITE);

        ((FBYActivity) getActivity()).setTitle(R.id.editor_bar_title, R.string.UPSELL_TITLE);

        // On a failed product check the activity is finished and the bare root view is returned,
        // so none of the views or listeners below are set up.
        if(!checkProductValidation()){
            if(getActivity()!=null){
                getActivity().finish();
            }
            return rootView;
        }
        // The SKU list drives the swatches and names; the first SKU also becomes productSku below,
        // whose size and frame image initOverlayControls uses.
        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        if (null != skus) {
            colorViews = new ImageView[skus.size()];
            colorNames = new String[skus.size()];
            for (int i = 0; i < skus.size(); i++) {
                colorNames[i] = skus.get(i).getColor();
            }
        }


        UpsellManager.getInstance().getDefKey();
        productSku = skus.get(0);
        // initialise UI

        radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_button_layout);
        frontRadioButton = (RadioButton) rootView.findViewById(R.id.front_radio_button);
        backRadioButton = (RadioButton) rootView.findViewById(R.id.back_radio_button);
        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.choose_back_layout);
        patternLayout = (LinearLayout) rootView.findViewById(R.id.select_pattern_layout);
        colorLayout = (LinearLayout) rootView.findViewById(R.id.select_color_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityValue = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        noThanksView = (TextView) rootView.findViewById(R.id.txt_nothanks);
        bannerView = (ImageView) rootView.findViewById(R.id.image_banner);
        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerView);

        // load banner
        String url = UpsellManager.getInstance().getProductInfo().getBannerUrl();
        // The banner is requested at a 1500 by 311 target size before the callback rescales its
        // view.
        com.nostra13.universalimageloader.core.assist.ImageSize imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(1500, 311);
        ResourceHelper.getInstance().loadImage(url, imageSize, bannerView, -1, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // The banner fills the screen width, and its height keeps the bitmap's aspect
                // ratio; for example, a 1080 px screen and a 1500x311 bitmap give 1080*311/1500 =
                // 223 px. Multiplying before the integer division keeps that precision.
                RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (null != loadedImage) {
                    imgParams.width = AndroidUtils.getScreenWidth(getActivity());
                    imgParams.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                }
                view.setLayoutParams(imgParams);
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                // The preview pager is built from this callback, so its pages only appear once the
                // loader reports the banner load as completed.
                initPageView();
            }
        });

        for (int i = 0; i < skus.size(); i++) {
            colorViews[i] = new ImageView(getContext());
            colorViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tapping the already chosen swatch does nothing. Otherwise the tapped
                        // swatch is highlighted, the add-image hint on the current pager page is
                        // hidden, and that page is painted with the SKU color. Any exception, such
                        // as a missing adapter or view, is printed and swallowed.
                        if (selectedColorView != v) {
                            v.setBackgroundResource(R.drawable.btn_radio_checked_holo_light_noradius);
                            PhotoPagerAdapter adapter = (PhotoPagerAdapter) viewPager.getAdapter();
                            View pagerview = adapter.getCurrentItem();
                            View tshirtLayout = pagerview.findViewById(R.id.tshirt_layout);
                            View tshirt_add_image = tshirtLayout.findViewById(R.id.txt_add_image);
                            tshirt_add_image.setVisibility(View.GONE);
                            tshirtLayout.setBackgroundColor(Color.parseColor(((UpsellProductRegistry.UpsellSku) v.getTag()).getColor()));

                            // clear current selected highlighted image
                            if (null != selectedColorView) {
                                // setBackground exists from API 16 on; older versions use
                                // setBackgroundDrawable to drop the previous highlight.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    selectedColorView.setBackground(null);
                                } else {
                                    selectedColorView.setBackgroundDrawable(null);
                                }
                            }
                            selectedColorView = v;

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // The padding leaves a border of the highlight background visible around the color
            // fill once a swatch is chosen.
            colorViews[i].setPadding(getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding));
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.pillow_color),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color));
            imageParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin));
            Drawable colorDrawable = new ColorDrawable(Color.parseColor(colorNames[i]));
            // A pure white color shows the btn_radio_white drawable instead of a flat
            // ColorDrawable; colorDrawable is built in both cases.
            colorViews[i].setImageDrawable(Color.parseColor(colorNames[i]) == Color.WHITE ? getActivity().getResources().getDrawable(R.drawable.btn_radio_white) : colorDrawable);
            // The tag is the SKU object itself, read back by the click handler, the restore loop
            // below, doAddOrder and doRemoveOrder.
            colorViews[i].setTag(skus.get(i));

            // The first eight swatches (indexes 0 to 7) go into patternLayout and the rest into
            // colorLayout; with 10 SKUs that gives 8 and 2.
            if (i < 8) {
                patternLayout.addView(colorViews[i], imageParams);
            } else {
                colorLayout.addView(colorViews[i], imageParams);
            }
        }

        // When the screen is opened from My Deals with a pillow already in the cart, the first
        // cart pillow becomes the selected item. The code reads selectedItem right after that
        // call, and its first pillow key restores the quantity and the highlighted swatch.
        if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW).size() > 0) {
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW).get(0));
            String productKey = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.PILLOW).get(0);
            quantityValue.setText(selectedItem.getFrameUpsellQuantity(productKey) + "");
            for (ImageView colorView : colorViews) {
                // Swatches are matched by SKU key; if several share a key, the last match becomes
                // selectedColorView.
                if (productKey.equals(((UpsellProductRegistry.UpsellSku) colorView.getTag()).getKey())) {
                    colorView.setBackgroundResource(R.drawable.btn_radio_checked_holo_light_noradius);
                    selectedColorView = colorView;
                }
            }
        }

        frontRadioButton.setChecked(true);
        // Outside the US the radio group is hidden with INVISIBLE, which keeps its space in the
        // layout; purchase then always uses the first swatch.
        if (!RegionConfig.isUS()) {
            radioGroup.setVisibility(View.INVISIBLE);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Front shows the quantity row and pager page 0; back shows the back layout and
                // page 1.
                switch (checkedId) {
                    case R.id.front_radio_button:
                        quantityLayout.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.GONE);
                        viewPager.setCurrentItem(0);
                        break;

                    case R.id.back_radio_button:
                        quantityLayout.setVisibility(View.GONE);
                        backLayout.setVisibility(View.VISIBLE);
                        viewPager.setCurrentItem(1);
                        break;
                }
            }
        });

        // Handle radio button changeout with pager change
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only pages 0 and 1 are mapped. Checking a button fires the radio listener above,
                // which then calls setCurrentItem with the page that is already current.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        frontRadioButton.setChecked(true);
                        break;
                    case 1:
                        backRadioButton.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int index) {
            }
        });

        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is seeded with the current quantity and writes its result back as
                // text.
                UpsellQuantityDialog dlg = new UpsellQuantityDialog();
                dlg.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int value, String type) {
                        quantityValue.setText(value + "");
                    }
                });
                Bundle args = new Bundle();
                // The quantity text must hold an integer, or parseInt throws
                // NumberFormatException.
                args.putInt("count", Integer.parseInt(quantityValue.getText().toString()));
                args.putString("type", "count");
                dlg.setArguments(args);
                dlg.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                dlg.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        // setFlags replaces all existing paint flags with the underline flag, which is why
        // anti-aliasing is switched back on in the next line.
        noThanksView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // underline
        noThanksView.getPaint().setAntiAlias(true);
        noThanksView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The link acts by its current text. With the no-thanks text it shows the cancel
                // dialog when a cart item is selected, and refuses the upsell otherwise. Any other
                // text, such as the remove-from-order text set by updateNothanksContinueButton,
                // removes the order.
                if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(noThanksView.getText().toString())) {
                    if (null != selectedItem) {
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
                // Forcing the first swatch outside the US means the dialog branch below is only
                // reached in the US, as long as at least one SKU exists.
                if (!RegionConfig.isUS()) {
                    selectedColorView = colorViews[0];
                }
                // With a chosen color, the order is added and the activity moves on; without one,
                // the pager switches to the back page and an alert asks for a color.
                if (null != selectedColorView) {
                    doAddOrder();
                    ((UpsellActivity) getActivity()).GotoNext();
                } else {
                    backRadioButton.setChecked(true);
                        /* Use the Builder class for convenient dialog construction */
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The dialog's only button is OK; AlertDialog closes the shown dialog on a
                    // button tap by default.
                    builder.setTitle(R.string.PILLOW_DIALOG_TITLE)
                            .setMessage(R.string.PILLOW_DIALOG_TEXT)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                    builder.create().dismiss();
                                }
                            });
                    builder.show();
                }
            }
        });


        // This repeats the My Deals check from above after all listeners are wired: it marks the
        // pillow as added, disables editing and relabels the link.
        if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW).size() > 0) {
            upsellAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The enabled state is refreshed on every resume, since selectedItem may have changed
        // while the fragment was paused.
        updateControlsEnabled();

        // The removal that cleanSelectedUpsellItem deferred runs here, and then the flag is reset
        // so it runs only once.
        if (selectionCleared) {
            // remove
            doRemoveOrder();
            selectionCleared = false;
        }

        // Sends one tracking event per resume, and the label depends on the PillowPrice A/B
        // variation.
        if (AorBTestHelper.getInstance().isVariationBaseline("PillowPrice")) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Pillow PriceA Screen", "", 1L);
        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Pillow PriceB Screen", "", 1L);
        }

    }

    // Quantity controls are only usable once a photo has been selected
    private void updateControlsEnabled() {
        // Skipped once a pillow is added, so the disabled state set by updateAddToOrderButton
        // persists. The null check covers the early return in onCreateView, which comes before the
        // views are found.
        if (!upsellAdded && quantityValue != null) {
            quantityValue.setEnabled(selectedItem != null);
            quantityLabel.setEnabled(selectedItem != null);
            quantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
        }
    }

    @Override
    protected List<Cart.CartItem> initDatas() {
        // Every item in the cart is kept in cartItems, which feeds the preview pager.
        cartItems = Cart.getInstance().getItems();
        return cartItems;
    }

    protected void initPageView() {
        // A stale index is reset when the cart has shrunk; for example, currentIndex 3 with 2
        // items falls back to 0.
        if (currentIndex >= cartItems.size()) {
            setCurrentItem(0);
        }
        setupPreviewPager();
    }

    @Override
    public void cleanSelectedUpsellItem() {
        selectionCleared = true;
    }

    /**
     * Purchase, quantity, the page 0 photo area and every swatch are switched together: enabled
     * while no pillow is added, disabled after one is. itemLayouts[0] may not exist yet, and any
     * resulting exception is printed and swallowed.
     */
    public void updateAddToOrderButton() {
        Cart.CartItem cartItem = selectedItem;
        if (!upsellAdded) {
            purchaseButton.setEnabled(true);
            quantityValue.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            try {
                itemLayouts[0].setEnabled(true);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (View view : colorViews) {
                view.setEnabled(true);
            }

        } else {
            purchaseButton.setEnabled(false);
            quantityValue.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);
            try {
                itemLayouts[0].setEnabled(false);
                itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (View view : colorViews) {
                view.setEnabled(false);
            }
        }
    }

    public void updateNothanksContinueButton() {
        Cart.CartItem cartItem = selectedItem;
        // The pillow count is the sum of the selected item's quantities over every SKU key; for
        // example, 2 of one color plus 1 of another gives 3. No selected item gives 0.
        int count = 0;
        if (null != cartItem) {
            for (UpsellProductRegistry.UpsellSku sku : skus) {
                count += cartItem.getFrameUpsellQuantity(sku.getKey());
            }
        }
        boolean isChecked = false;
        // A positive count turns the link into a remove-from-order action and enables checkout;
        // zero restores the no-thanks text and disables checkout through the listener.
        if (count > 0) {
            isChecked = true;
            noThanksView.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            noThanksView.setVisibility(View.VISIBLE);
        } else {
            noThanksView.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            noThanksView.setVisibility(View.VISIBLE);
        }
        listener.checkoutEnable(isChecked);

    }

    @Override
    public boolean doAddOrder() {
        Cart.CartItem cartItem = selectedItem;
        // Nothing is added without a chosen color or with a quantity of 0. Otherwise the SKU key,
        // the quantity and the mask helper of page 0's photo view are stored on the selected cart
        // item.
        if (null != selectedColorView) {
            UpsellProductRegistry.UpsellSku key = (UpsellProductRegistry.UpsellSku) selectedColorView.getTag();
            int quantity = Integer.parseInt(quantityValue.getText().toString());
            if (quantity > 0) {
                ImageTouchView view = (ImageTouchView) itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
                cartItem.setPCUCountAndEditInfo(key.getKey(), quantity, view.getMaskHelper());
                upsellAdded = true;
                updateAddToOrderButton();
            }
        }

        updateNothanksContinueButton();
        // This fragment registers for UpsellManager's clean callback after an add; doRemoveOrder
        // unregisters it by passing null.
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    @Override
    public void checkoutEnable(boolean enabled) {

    }

    public void doRemoveOrder() {
        Cart.CartItem cartItem = selectedItem;
        // Only the edit info for the highlighted swatch's SKU is deleted, and other SKU keys on
        // the item stay. Without a chosen swatch, only the link and checkout state are refreshed.
        if (null != selectedColorView) {
            UpsellProductRegistry.UpsellSku key = (UpsellProductRegistry.UpsellSku) selectedColorView.getTag();
            if (key != null) {
                cartItem.deletePCUCountAndEditInfo(key.getKey());
            }

            upsellAdded = false;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    private void setupPreviewPager() {
        // One preview path per cart item, kept in cart order, so pager positions line up with
        // cartItems indexes.
        List<String> paths = new ArrayList<>();
        List<Cart.CartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++) {
            paths.add(items.get(i).getPreview());
        }
        viewPager.setAdapter(new PhotoPagerAdapter(paths));
        viewPager.setCurrentItem(currentIndex);
        // The transparent color is set first, then the empty drawable resource, which replaces it
        // as the background.
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku product, Bitmap photo, ViewGroup photoLayout, ViewGroup.LayoutParams lp, ImageTouchView imageView, boolean isResize) {
        // The size description comes from the SKU width and height strings parsed as floats: the
        // area is truncated and the sides are rounded. For "17.5" by "17.5", that gives area 306
        // (from 306.25) and 18 by 18.
        SizeTypeController.SizeTypeDescription sizeTypeDesc = SizeTypeController.createSizeDescription("17.5x17.5", (int) (Float.valueOf(product.getSizeWidth()) * Float.valueOf(product.getSizeHeight())), Math.round(Float.valueOf(product.getSizeWidth())), Math.round(Float.valueOf(product.getSizeHeight())), Float.valueOf(product.getSizeWidth()), Float.valueOf(product.getSizeHeight()), 105);
        // The edit info combines the print size, the on-screen layout size and the bitmap size,
        // and configureImageView then applies it to the view.
        PhotoEditHelper editInfo = selectedItem.initEditInfo_PCU(sizeTypeDesc.sizeType, new ViewSize(sizeTypeDesc.width, sizeTypeDesc.height), new ViewSize(lp.width, lp.height), new PhotoEditHelper.BitmapSize(photo.getWidth(), photo.getHeight()), false);
        configureImageView(imageView, editInfo, photoLayout, lp);
    }

    @Override
    public void initOverlayControls(ViewGroup parent, UpsellTemplate2 template, int maskPadding, int bgPadding, final int pagerIndex) {
        // A null parent is ignored; everything else sits inside a try, so layout failures are
        // printed and do not stop the screen.
        if (null == parent) {
            return;
        }
        try {
            final ViewGroup selectSizeBox = (ViewGroup) parent.findViewById(R.id.select_size_box); //frame for image
            final ProgressBar loading = (ProgressBar) parent.findViewById(R.id.loading);
            // update size
            final FrameLayout frame = (FrameLayout) selectSizeBox.findViewById(R.id.temp_bg_frame); //frame for lines

            // The content area is the measured size minus both paddings on each side; for example,
            // 1000 px wide with bgPadding 20 and maskPadding 10 gives 940. The parent must already
            // be measured.
            int frameContentWidth = parent.getMeasuredWidth() - bgPadding * 2 - maskPadding * 2;
            int frameContentHeight = parent.getMeasuredHeight() - bgPadding * 2 - maskPadding * 2;
            float frameWidth;
            float frameHeight;
            // For a landscape template, the frame width takes the content height, and the height
            // follows the template ratio; a 400x200 template with a 600 px content height gives
            // 600 by 300.
            if (template.width > template.height) {
                frameWidth = frameContentHeight;
                frameHeight = frameWidth * template.height / template.width;
            } else {
                // Otherwise the frame fits inside the content box, and comparing cross products
                // picks the limiting side. For a 300x400 template in a 900x800 box, 240000 is not
                // more than 360000, so the width becomes 240000/400 = 600 and the height stays
                // 800.
                frameHeight = frameContentHeight;
                frameWidth = frameContentWidth;
                float get_temp = frameHeight * template.width;
                float set_temp = frameWidth * template.height;
                if (get_temp > set_temp) {
                    frameHeight = set_temp / template.width;
                } else {
                    frameWidth = get_temp / template.height;
                }
            }
            // Only the first child whose class is exactly CustomPhotoView is removed; subclasses
            // do not match.
            for (int i = 0; i < frame.getChildCount(); i++) {
                View childAt = frame.getChildAt(i);
                Class<? extends View> aClass = childAt.getClass();
                if (aClass.equals(CustomPhotoView.class)) {
                    frame.removeView(childAt);
                    break;
                }
            }
            // The box is the frame plus bgPadding on each side.
            FrameLayout.LayoutParams _lp = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();
            _lp.width = (int) (frameWidth + bgPadding * 2);
            _lp.height = (int) (frameHeight + bgPadding * 2);
            selectSizeBox.setLayoutParams(_lp);

            // Scale converts template units into pixels of the fitted frame.
            float scale = frameWidth / template.width;
            ImageView bg_temp = (ImageView) parent.findViewById(R.id.select_size_tshirt_bg);
            ////count bg size
            float originSize = Float.parseFloat(productSku.getSizeWidth());
            // The photo area's outer margin is region width times scale times 0.75, divided by the
            // SKU width; for example, 200 * 2 * 0.75 / 17.5 gives about 17.1 px.
            float bg_maskPadding = template.region.width() * scale * 1.5f / 2 / originSize;
            // The box stays hidden behind the spinner until the frame image loads, and only a
            // non-null bitmap reveals it.
            selectSizeBox.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            // Created with two slots, one per pager page, so pagerIndex must be 0 or 1.
            if (null == itemLayouts) {
                itemLayouts = new LinearLayout[2];
            }
            ResourceHelper.getInstance().loadImage(productSku.getFrameLUrl(), bg_temp , new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    if(null != loadedImage){
                        selectSizeBox.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    }
                }
            });


            // The photo area covers the scaled template region grown by bg_maskPadding on every
            // side, and is shifted up and left by the same amount. TOP|LEFT gravity makes the
            // margins count from the frame's corner.
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (template.region.width() * scale + bg_maskPadding * 2), (int) (template.region.height() * scale + bg_maskPadding * 2));
            lp.leftMargin = (int) (template.region.left * scale - bg_maskPadding);
            lp.topMargin = (int) (template.region.top * scale - bg_maskPadding);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            frame.setVisibility(View.GONE);
            final ImageTouchView addImageView = (ImageTouchView) parent.findViewById(R.id.select_size_tshirt_add_image); // add an image photo
            addImageView.setVisibility(View.VISIBLE);
            itemLayouts[pagerIndex] = (LinearLayout) addImageView.getParent();
            itemLayouts[pagerIndex].setVisibility(View.VISIBLE);
            itemLayouts[pagerIndex].setLayoutParams(lp);
            // The photo area is locked once a cart item is selected and open otherwise.
            if (null != selectedItem) {
                itemLayouts[pagerIndex].setEnabled(false);
                itemLayouts[pagerIndex].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } else {
                itemLayouts[pagerIndex].setEnabled(true);
                itemLayouts[pagerIndex].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            }

            // On the front page with no selected item, tapping the area opens a single-choice
            // photo picker and the add-image hint is shown. With a selected item, its photo is
            // loaded behind the second spinner.
            if (pagerIndex == 0) {
                if (null == selectedItem) {
                    itemLayouts[pagerIndex].setEnabled(true);
                    itemLayouts[pagerIndex].setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, parent, addImageView, lp);

                        }
                    });
                    parent.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
                } else {
                    final ProgressBar loading2 = (ProgressBar) parent.findViewById(R.id.loading2);
                    loadingSelectedPhoto(parent, addImageView, loading2, lp, false);
                }
            } else {
                // On the back page there is no photo: the hint is relabeled to ask for a color,
                // and its top margin is zeroed.
                addImageView.setImageBitmap(null);
                addImageView.setVisibility(View.GONE);
                TextView t_vide_name = (TextView) parent.findViewById(R.id.txt_add_image);
                t_vide_name.setText(R.string.TXT_SELECT_COLOR);
                parent.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
                // t_vide_name shift
                LinearLayout.LayoutParams temp = (LinearLayout.LayoutParams)parent.findViewById(R.id.txt_add_image).getLayoutParams();
                temp.topMargin = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
