/*
 * Drives a two-page pillow upsell screen. Page 0 of a ViewPager holds an editable PillowView for
 * photo and caption, and page 1 shows the chosen back color, with radios, color swatches, a
 * quantity picker and a purchase button kept in step with the pages. Every choice is read from and
 * written to the PillowItem that PillowItemCache holds for templateId. Purchasing runs through
 * doAddOrder into procDoAddOrder, which registers this fragment with UpsellManager. A later clean
 * request only raises a flag that onResume or onHiddenChanged acts on, and hiding or pausing saves
 * the item to file.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.carousel;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellBaseFragment;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellQuantityDialog;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplateActivity;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItem;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.view.PillowView;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.view.PillowViewFactory;
import com.planetart.fpes.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;

/**
 * viewPager, pagerAdapter, rootView, selectedItem, productSku and fromMyDeals come from
 * UpsellBaseFragment; productSku is the sku whose color matches the cached pillow color, and it
 * stays null until a color is chosen or found.
 */
public class PillowUpsellFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    /**
     * Prefix of the preferences key under which initOverlayControls caches the photo view height,
     * giving the key "a - photoViewHeight".
     */
    private static final String KEY_PREFIX = "a";
    /**
     * Product skus loaded in onCreateView. Their order fixes where each swatch goes: the first
     * eight go to the pattern row and the rest to the color row. Index 0 is also the color preset
     * outside the US.
     */
    private List<UpsellProductRegistry.UpsellSku> skus;
    private Button purchaseButton;
    private RadioButton frontRadio, backRadio;
    private TextView quantityText, quantityLabel;
    private LinearLayout quantityLayout, backLayout, patternLayout, colorLayout;
    private RadioGroup radioGroup;
    /**
     * Key into PillowItemCache, RemoteConfig and the pager adapter for every lookup in this class;
     * it must be set through setTemplateId before onCreate runs.
     */
    private String templateId;


    // cached temp view
    private ImageView[] colorViews = null;

    /**
     * Listener callback for the registration made in procDoAddOrder. It only raises a flag, and
     * doRemoveOrder runs on the next onResume or the next time the fragment is shown.
     */
    @Override
    public void cleanSelectedUpsellItem() {
        clearPending = true;
    }

    /**
     * Binds the pager to a ProductPagerAdapter for templateId, makes pages fade instead of slide,
     * and keeps the front/back radios in step with swipes.
     */
    protected void initPageView() {

        pagerAdapter = new ProductPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource(R.drawable.empty);
        // Passing true reverses the drawing order. FadePageTransformer holds every page in place
        // and cross-fades them, so a page change looks like a dissolve.
        viewPager.setPageTransformer(true, new FadePageTransformer());


        // Posts a move to page 0 to run 10 ms later on this thread's handler; the null check skips
        // it if the pager field has been cleared by then.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewPager != null)
                    viewPager.setCurrentItem(0);

            }
        }, 10);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Checking a radio fires the radio group listener, which also swaps the quantity
                // and back panels, so a swipe updates the panels just as tapping the radio would.
                // Positions other than 0 and 1 change no radio.
                switch (position) {
                    case 0:
                        frontRadio.setChecked(true);
                        break;
                    case 1:
                        backRadio.setChecked(true);
                        break;
                }
                // Refreshes the photo of the PillowView whose tag equals the new position; in
                // initOverlayControls only case 0 tags a PillowView, with the value 0.
                refreshViewPagerItemView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
        // Replaces the pager's scroller so each programmatic page change animates for 500 ms,
        // starting slow and speeding up under AccelerateInterpolator.
        setScrollDuration(viewPager, 500);
    }

    /**
     * Sizes and positions the photo layout inside a view of viewWidth by viewHeight. The template
     * region, grown by a margin for full-bleed templates, is scaled by the zoom from AndroidUtils
     * and shifted by the offsets that centre the scaled template. The resulting size is also
     * written to preferences as the pillow base size. The params are applied to the layout and
     * returned.
     */
    private FrameLayout.LayoutParams fitTemplateLayout(int viewWidth, int viewHeight, UpsellTemplate2 template,
                                                       RelativeLayout layout) {

        // Fraction of the region added as margin, half on each side, when the template is
        // full-bleed; a 350-pixel-wide region gains about 30 pixels, 15 per side.
        final float MARGIN_WIDTH_PERCENT = 0.08571429f;
        final float MARGIN_HEIGHT_PERCENT = 0.08571429f;
        LayoutTemplate tmp = RemoteConfig.getPillowTemplate(templateId);
        // Templates that are not full-bleed get no margin, so the layout matches the region
        // exactly.
        float marginWidthPercent = tmp.isFullBleedTemplate() ? MARGIN_WIDTH_PERCENT : 0;
        float marginHeightPercent = tmp.isFullBleedTemplate() ? MARGIN_HEIGHT_PERCENT : 0;
        float marginWidth = template.region.width() * marginWidthPercent;
        float marginHeight = template.region.height() * marginHeightPercent;
        RectF r = new RectF(template.region);
        float zoom = AndroidUtils.getScaleForFitCenter(viewWidth, viewHeight, template.width, template.height);
        // These offsets centre the scaled template in the view. With a 1080-wide view, a 1000-wide
        // template and a zoom of 0.9, xOffset is (1080 - 900) / 2 = 90.
        int xOffset = (int) ((viewWidth - template.width * zoom) / 2);
        int yOffset = (int) ((viewHeight - template.height * zoom) / 2);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (zoom * (r.width() + marginWidth)),
                (int) (zoom * (r.height() + marginHeight)));
        // The margin starts half a margin before the region's left and top edges, scaled, then
        // shifted by the centring offset. Region left 100, margin width 30, zoom 0.9 and xOffset
        // 90 give (int) (0.9 * 85) + 90 = 76 + 90 = 166.
        lp.leftMargin = (int) (zoom * (r.left - marginWidth / 2)) + xOffset;
        lp.topMargin = (int) (zoom * (r.top - marginHeight / 2)) + yOffset;
        // LEFT|TOP gravity makes the margins absolute offsets from the container's top-left
        // corner.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        layout.setLayoutParams(lp);
        // Each call overwrites the stored base width and height with the latest fitted size.
        AppPreferences.instance().putInt("pillow_base_width", lp.width);
        AppPreferences.instance().putInt("pillow_base_height", lp.height);
        return lp;
    }

    /**
     * Starts on the front radio and lets radio changes drive both the pager page and which panel
     * is visible: front shows the quantity picker, back shows the back layout.
     */
    private void setupRadioGroup() {
        frontRadio.setChecked(true);

        // Hide the front/back switch outside the US
        if (!RegionConfig.isUS()) {
            // INVISIBLE rather than GONE keeps the group's space in the layout, so the rest of the
            // screen does not move.
            radioGroup.setVisibility(View.INVISIBLE);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids map to page indexes, back to 1 and front to 0. Changing the current
                // item also reaches the pager's page listener, which checks the same radio again.
                if (checkedId == R.id.back_radio_button) {
                    quantityLayout.setVisibility(View.INVISIBLE);
                    backLayout.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(1);
                } else if (checkedId == R.id.front_radio_button) {
                    quantityLayout.setVisibility(View.VISIBLE);
                    backLayout.setVisibility(View.INVISIBLE);

                    viewPager.setCurrentItem(0);
                }
            }
        });
    }

    /**
     * Swaps ViewPager's private mScroller field, found by reflection, for a DurationScroller. If
     * the field is absent or inaccessible, the stack trace is printed and the pager keeps its own
     * scroller.
     */
    private void setScrollDuration(ViewPager vp, int time) {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            DurationScroller durationScroller = new DurationScroller(vp.getContext(), new AccelerateInterpolator());
            mScroller.set(vp, durationScroller);
            // Setting the duration after installing is enough, because DurationScroller reads it
            // only when a scroll starts.
            durationScroller.setDuration(time);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the back page and the swatch marks from the cached pillow color. With no color, the
     * layout shows a centred prompt and loses its background, productSku becomes null and every
     * swatch cell is unmarked. Otherwise the layout is filled with the color, and the swatch whose
     * sku color matches is marked and becomes productSku. It indexes skus and colorViews together,
     * so both must have the same length.
     */
    private void refreshColorBackground(RelativeLayout layout) {
        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        // empty case
        if (pillowItem.getColor().isEmpty()) {
            TextView tv = new TextView(getActivity());
            tv.setText(R.string.TXT_SELECT_COLOR);
            tv.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.removeAllViews();
            layout.addView(tv, lp);
            layout.setBackground(null);
            // pattern & color
            for (int i = 0; i < skus.size(); i++) {
                productSku = null;
                View btn = (View) colorViews[i].getParent();
                btn.setBackground(null);
            }
        } else {
            layout.removeAllViews();
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse; the
            // only caller, onHiddenChanged, catches and prints it.
            layout.setBackground(new ColorDrawable(Color.parseColor(pillowItem.getColor())));
            for (int i = 0; i < skus.size(); i++) {
                // The match is by string equality, so two skus with the same color string would
                // both be marked, and productSku would end as the later one.
                if (skus.get(i).getColor().equals(pillowItem.getColor())) {
                    productSku = skus.get(i);
                    View btn = (View) colorViews[i].getParent();
                    btn.setBackgroundResource(R.drawable.btn_radio_checked_holo_light_noradius);
                } else {
                    View btn = (View) colorViews[i].getParent();
                    btn.setBackground(null);
                }
            }
        }
    }

    /**
     * Rebuilds both swatch rows from skus. Each sku gets an image inside its own padded
     * RelativeLayout cell and is tagged with the sku. The cell matching the cached color is
     * pre-marked and sets productSku. A tap moves the mark, paints the page view the adapter
     * reports as current with the new color, and records the color in the cached pillow item.
     */
    private void buildColorSwatches() {
        // Only allocated when skus exists; the loop below also needs skus, which onCreateView
        // loads before calling this.
        if (skus != null) {
            colorViews = new ImageView[skus.size()];
        }

        // Clearing both rows first keeps a repeated call from adding a second set of cells.
        patternLayout.removeAllViews();
        colorLayout.removeAllViews();
        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);


        for (int i = 0; i < skus.size(); i++) {

            colorViews[i] = new ImageView(getContext());
            // White is shown with a drawable resource instead of a flat white fill; every other
            // sku shows its parsed color.
            colorViews[i].setImageDrawable(Color.WHITE == Color.parseColor(skus.get(i).getColor())
                    ? ContextCompat.getDrawable(getActivity(), R.drawable.btn_radio_white) :
                    new ColorDrawable(Color.parseColor(skus.get(i).getColor())));

            // The tag carries the sku to the click handler, which reads it back from the tapped
            // view.
            colorViews[i].setTag(skus.get(i));
            colorViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
                        UpsellProductRegistry.UpsellSku sku = ((UpsellProductRegistry.UpsellSku) v.getTag());
                        // Tapping the color that is already selected does nothing.
                        if (sku.getColor().equals(pillowItem.getColor()))
                            return;

                        View btn = (View) v.getParent();
                        btn.setBackgroundResource(R.drawable.btn_radio_checked_holo_light_noradius);

                        // Finds the previous cell by the item's old color. This must run before
                        // setColor below, or it would find and clear the cell just marked.
                        for (int i = 0; i < skus.size(); i++) {
                            if (skus.get(i).getColor().equals(pillowItem.getColor())) {
                                View preBtn = (View) colorViews[i].getParent();
                                preBtn.setBackground(null);
                                break;
                            }
                        }

                        //view pager item view
                        View containerView = ((ProductPagerAdapter) pagerAdapter).getCurrentView();
                        // Removing the children drops any prompt text, and the background then
                        // shows the new color.
                        RelativeLayout photoLayout = (RelativeLayout) containerView.findViewById(R.id.photo_view_layout);
                        photoLayout.removeAllViews();
                        photoLayout.setBackgroundColor(Color.parseColor(sku.getColor()));

                        // The cache and productSku change together, so procDoAddOrder adds the sku
                        // the user sees.
                        pillowItem.setColor(sku.getColor());
                        productSku = sku;

                    } catch (Exception e) {
                        // A failure, such as a bad color string or no current view, is printed;
                        // steps done before it stay done.
                        e.printStackTrace();
                    }
                }
            });
            RelativeLayout layout = new RelativeLayout(getActivity());
            // The padding lets the cell's background, which serves as the selection mark, show as
            // a frame around the swatch image.
            layout.setPadding(getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_padding));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.pillow_color),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color));
            lp.setMargins(getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin),
                    getResources().getDimensionPixelOffset(R.dimen.pillow_color_margin));

            // Pre-marks the cell of the cached color. An empty cached color marks no cell and
            // leaves productSku as it was.
            if (!pillowItem.getColor().isEmpty() && TextUtils.equals(pillowItem.getColor(), skus.get(i).getColor())) {
                productSku = skus.get(i);
                layout.setBackgroundResource(R.drawable.btn_radio_checked_holo_light_noradius);
            }

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.addView(colorViews[i], rlp);

            //if pattern
            if (i < 8) {
                // The first eight skus go to the pattern row and any after them to the color row;
                // with twelve skus, indexes 0 to 7 are patterns and 8 to 11 are colors.
                patternLayout.addView(layout, lp);
            }
            //pure colors
            else {
                colorLayout.addView(layout, lp);
            }
        }

    }

    /**
     * While no order has been added, the quantity controls and the purchase button are enabled
     * only when a cart item is selected. Once an order is added they are left as they are.
     */
    private void updateButtonsEnabled() {
        if (!orderAdded) {
            quantityText.setEnabled(selectedItem != null);
            quantityLabel.setEnabled(selectedItem != null);
            quantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
        }
    }

    /**
     * Restores the selection from the cached pillow item. With no item, or no cart item at index
     * 0, the manager's selection and selectedItem are cleared. Otherwise that cart item becomes
     * the manager's selected item, is read back into selectedItem and is added to the cart.
     */
    private void loadCartItem() {
        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        if (pillowItem == null) {
            UpsellManager.getInstance().cleanSelectedItem();
            selectedItem = null;
            return;
        }

        Cart.CartItem carIt = pillowItem.getCartItem(0);

        if (carIt == null) {
            UpsellManager.getInstance().cleanSelectedItem();
            selectedItem = null;
            return;
        }

        UpsellManager.getInstance().setSelectedCartItem(carIt);
        // Reads the item back from the manager rather than keeping carIt, so selectedItem holds
        // whatever the manager stores.
        selectedItem = UpsellManager.getInstance().getSelectedCartItem();

        //add cartItem to cart
        Cart.getInstance().addItem(carIt);
    }

    /**
     * Asks before adding an order whose caption is still the default. Proceed adds the order and
     * opens the next page. Back clears skipHiddenReset, so one radio reset is skipped, and opens
     * the text editor on the current pager page. Exceptions while building or showing the dialog
     * are printed.
     */
    private void showEditWarning() {
        try {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.TXT_PILLOW_WARNING_TXT_EDIT)
                    .setPositiveButton(R.string.TXT_PROCEED, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The order is added here rather than in doAddOrder, which returned
                            // false so that its caller would not navigate.
                            procDoAddOrder();
                            ((UpsellTemplateActivity) getActivity()).GotoNext();
                        }
                    })
                    .setNegativeButton(R.string.TXT_BACK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            skipHiddenReset = false;
                            ((UpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkoutEnable(boolean abool) {
    }

    @Override
    public boolean doAddOrder() {
        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        if (pillowItem.isDefualtCaption(0)) {
            showEditWarning();
            return false;
        } else {
            procDoAddOrder();
        }

        return true;
    }


    /**
     * Undoes procDoAddOrder. It removes the sku's count and edit info from the selected cart item
     * when both exist, clears orderAdded, and unregisters this fragment as UpsellManager's clean
     * listener.
     */
    public void doRemoveOrder() {
        Cart.CartItem upsellItem = selectedItem;
        UpsellProductRegistry.UpsellSku sku = productSku;
        if (sku != null && upsellItem != null) {
            upsellItem.deletePCUCountAndEditInfo(sku.getKey());
        }

        orderAdded = false;
        updateAddToOrderButton();

        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    /**
     * Empty hook, called after an order is added or removed.
     */
    public void updateAddToOrderButton() {
    }

    /**
     * Empty hook, called after an order is added or removed.
     */
    public void updateNothanksContinueButton() {
    }

    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap bitmap, ViewGroup photoLayout,
                             ViewGroup.LayoutParams chooseLayoutParam, ImageTouchView photoView,
                             boolean matchHeight) {
    }

    /**
     * Picks the overlay image URL. It starts as the first sku's frame URL and is replaced by the
     * RemoteConfig pillow overlay under "default" when a cached pillow item exists and that entry
     * is not empty.
     */
    private String getOverlayUrl() {
        UpsellProductRegistry.UpsellSku sku = UpsellManager.getInstance().getProductInfo()
                .getSkus().get(0);
        String url = sku.getFrameLUrl();
        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        // With a pillow item, prefer the remote default overlay over the sku's frame
        if (pillowItem != null) {
            url = !TextUtils.isEmpty(RemoteConfig.getPillowOverlays().get("default")) ?
                    RemoteConfig.getPillowOverlays().get("default") : sku.getFrameLUrl();
        }

        return url;
    }

    @Override
    public void initOverlayControls(ViewGroup containerView, UpsellTemplate2 template, int index, int layoutWidth,
                                    int viewType) {
        //restore PhotoView height in case screen rotated;
        int photoViewHeight = AppPreferences.instance().getInt(KEY_PREFIX + " - photoViewHeight", 0);
        // The stored height is replaced by the container's current height when none is stored or
        // the two differ, so a rotated screen uses its new height.
        if (photoViewHeight == 0 || photoViewHeight != containerView.getHeight()) {
            photoViewHeight = containerView.getHeight();
            AppPreferences.instance().putInt(KEY_PREFIX + " - photoViewHeight", photoViewHeight);
        }
        int photoViewWidth = containerView.getWidth();

        final FrameLayout container = (FrameLayout) containerView.findViewById(R.id.template_container);
        // The progress bar is found by position, as the container's second child, so the page
        // layout must keep that order.
        final ProgressBar progressBar = (ProgressBar) containerView.getChildAt(1);
        final ImageView overlay = (ImageView) containerView.findViewById(R.id.photo_overlay);
        RelativeLayout photoLayout = (RelativeLayout) containerView.findViewById(R.id.photo_view_layout);
        container.setVisibility(View.INVISIBLE);// set container INVISIBLE before the overlay is ready to display
        container.getLayoutParams().height = photoViewHeight;
        progressBar.setVisibility(View.VISIBLE);
        overlay.setImageBitmap(null);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);//always fit overlay to photoview ...

        final String overlayUrl = getOverlayUrl();
        // Tagging the overlay with its URL lets the listener ignore a late result for a URL the
        // view no longer shows, as when the page is rebuilt before loading ends.
        overlay.setTag(overlayUrl);
        final ResourceHelper.OnImageLoadedListener listener = new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // The container is shown and the progress bar hidden only for a non-null bitmap of
                // the current URL; otherwise both stay as they are.
                if (loadedImage != null && overlayUrl.equals(overlay.getTag().toString())) {
                    container.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    overlay.setImageBitmap(loadedImage);
                }
            }
        };
        // The overlay is requested at the template's own pixel size.
        ResourceHelper.getInstance().loadImage(overlayUrl,
                new com.nostra13.universalimageloader.core.assist.ImageSize(template.width, template.height), listener);

        // Fitting the photo layout also yields the PillowView size, lp.width by lp.height.
        FrameLayout.LayoutParams lp = fitTemplateLayout(photoViewWidth, photoViewHeight, template, photoLayout);
        switch (viewType) {
            case 0: {
                Context context = getActivity();
                LayoutTemplate tmp = RemoteConfig.getPillowTemplate(templateId);
                // A null template from RemoteConfig leaves the front page without a PillowView.
                if (tmp != null) {
                    // Touch is turned on when image loading starts, and the photo and caption
                    // click handlers are attached only once loading completes.
                    PillowView view = PillowViewFactory.getInstance().getView(context, tmp, lp.width, lp.height,
                            new PillowView.PillowViewOptions(true, true, true, true), new PillowView.ImageLoadingListener() {
                                @Override
                                public void onImageLoadingStarted(final PillowView view) {
                                    view.enableTouch(true);
                                }

                                @Override
                                public void onImageLoadingFailed(PillowView view) {
                                }

                                @Override
                                public void onImageLoadingComplete(final PillowView view) {
                                    // Photo taps come through a plain click listener and an
                                    // ImageTouchView listener. Each clears skipHiddenReset before
                                    // opening the single-choice photo picker for this view, so the
                                    // return trip skips one radio reset.
                                    view.addPhotoClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            skipHiddenReset = false;
                                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, containerView, view, templateId,
                                                    new PillowView.PhotoLoadingListener() {
                                                        @Override
                                                        public void onPhotoLoadingStarted(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingFailed(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingComplete(PillowView view) {
                                                        }
                                                    });
                                        }
                                    });
                                    view.addPhotoClickListener(new ImageTouchView.OnImageClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            skipHiddenReset = false;
                                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, containerView, view, templateId,
                                                    new PillowView.PhotoLoadingListener() {
                                                        @Override
                                                        public void onPhotoLoadingStarted(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingFailed(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingComplete(PillowView view) {
                                                        }
                                                    });
                                        }
                                    });
                                    view.addCaptionClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            skipHiddenReset = false;
                                            // A caption tap first asks for a photo when the view
                                            // has none; with a photo, it opens the text editor for
                                            // the current pager page.
                                            if (!view.isPhotoAdded()) {
                                                selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, containerView, view, templateId,
                                                        new PillowView.PhotoLoadingListener() {
                                                            @Override
                                                            public void onPhotoLoadingStarted(PillowView view) {
                                                            }

                                                            @Override
                                                            public void onPhotoLoadingFailed(PillowView view) {
                                                            }

                                                            @Override
                                                            public void onPhotoLoadingComplete(PillowView view) {
                                                            }
                                                        });
                                            } else {
                                                UpsellTemplateActivity activity = (UpsellTemplateActivity) getActivity();
                                                activity.jumpToTextEdit(templateId, viewPager.getCurrentItem());
                                            }

                                        }
                                    });

                                    // Enlarge the touch area for choosing a photo
                                    enlargeTouchArea(container, view.getImageTouchView());
                                }
                            });
                    // The view is made editable and touchable right away, before any loading
                    // callback runs.
                    view.setEditable(true);
                    view.enableTouch(true);
                    view.setEnabled(true);
                    // The tag 0 lets refreshViewPagerItemView find this view by page index.
                    view.setTag(viewType);
                    // Only the new PillowView stays in the photo layout, so a rebuilt page never
                    // stacks views.
                    photoLayout.removeAllViews();
                    photoLayout.addView(view);
                }
                break;
            }
            case 1: {
                PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
                // The back page shows a centred prompt while no color is chosen, otherwise a solid
                // fill of the cached color; clearing the views first removes an earlier prompt.
                if (pillowItem.getColor().isEmpty()) {
                    TextView tv = new TextView(getActivity());
                    tv.setText(R.string.TXT_SELECT_COLOR);
                    tv.setGravity(Gravity.CENTER);
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                    photoLayout.removeAllViews();
                    photoLayout.addView(tv, lp1);
                } else {
                    photoLayout.removeAllViews();
                    photoLayout.setBackground(new ColorDrawable((Color.parseColor(pillowItem.getColor()))));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // loadCartItem runs before any view exists, so selectedItem is ready when the views read
        // it; templateId must already be set.
        super.onCreate(savedInstanceState);
        loadCartItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_pillow, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        UpsellManager.getInstance().getProductInfo();

        skus = UpsellManager.getInstance().getProductInfo().getSkus();

        UpsellManager.getInstance().getDefKey();
        // productSku starts as null; buildColorSwatches sets it again if the cached color matches
        // a sku.
        productSku = null;

        radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_button_layout);
        frontRadio = (RadioButton) rootView.findViewById(R.id.front_radio_button);
        backRadio = (RadioButton) rootView.findViewById(R.id.back_radio_button);
        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        backLayout = (LinearLayout) rootView.findViewById(R.id.choose_back_layout);
        patternLayout = (LinearLayout) rootView.findViewById(R.id.select_pattern_layout);
        colorLayout = (LinearLayout) rootView.findViewById(R.id.select_color_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);

        // The pager and radios need the views bound above, and the swatches need the skus loaded
        // above.
        initPageView();
        setupRadioGroup();
        buildColorSwatches();

        // When fromMyDeals is set and the cart already holds pillow upsells, the first one becomes
        // the selection and the quantity of its first pillow entry is shown.
        if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW) != null &&
                Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW).size() > 0) {
            Cart.CartItem upsellItem = (Cart.CartItem) Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.PILLOW).get(0);
            UpsellManager.getInstance().setSelectedCartItem(upsellItem);
            selectedItem = UpsellManager.getInstance().getSelectedCartItem();
            String pcu = (String) selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.PILLOW).get(0);
            quantityText.setText("" + selectedItem.getFrameUpsellQuantity(pcu));
        }

        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        // A stored quantity of 0 is shown as 1, and 3 is shown as 3. This text is also what
        // procDoAddOrder parses as the count.
        int quantity = pillowItem.getQuantity() == 0 ? 1 : pillowItem.getQuantity();
        quantityText.setText(String.valueOf(quantity));

        quantityLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog starts at the shown count. A result updates both the text and the
                // cached pillow quantity, so the value is kept when the item is saved to file.
                UpsellQuantityDialog dialog = new UpsellQuantityDialog();

                dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int result, String pcu) {
                        quantityText.setText("" + result);
                        PillowItemCache.getInstance().getPillowItem(templateId).setQuantity(result);
                    }
                });

                Bundle bundle = new Bundle();
                // The shown text must parse as an integer; this class only ever sets it from
                // numbers.
                bundle.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                bundle.putString("type", "count");
                dialog.setArguments(bundle);
                dialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });


        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
                // Outside the US the first color is preset
                if (!RegionConfig.isUS()) {
                    pillowItem.setColor(skus.get(0).getColor());
                    productSku = skus.get(0);
                }
                // With a color set, the next page opens only when doAddOrder returns true; with a
                // default caption, the edit warning opens instead and navigates on its own.
                if (!pillowItem.getColor().isEmpty()) {

                    if (doAddOrder()) {
                        // jump to next page
                        UpsellTemplateActivity activity = (UpsellTemplateActivity) getActivity();
                        activity.GotoNext();
                    }
                } else {
                    //switch to the back page
                    backRadio.setChecked(true);
                    // With no color, checking the back radio moves the pager to page 1, and a
                    // dialog with the pillow title and text is shown.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.PILLOW_DIALOG_TITLE)
                            .setMessage(R.string.PILLOW_DIALOG_TEXT)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    builder.create().dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {//We just display the page now
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    ViewGroup containerView = (ViewGroup) viewPager.getChildAt(i);
                    RelativeLayout photoLayout = (RelativeLayout) containerView.findViewById(R.id.photo_view_layout);

                    if (photoLayout.getChildCount() > 0) {
                        View v = photoLayout.getChildAt(0);
                        if (v == null)
                            continue;
                        if (v instanceof PillowView) {
                            // A template built from a "1*1" size description and the product type
                            // supplies the region used to refit the PillowView to the page's
                            // current width and height.
                            UpsellTemplate2 templateInfo = UpsellTemplate2.createUpsellTemplate(null,
                                    SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105), UpsellManager.getInstance()
                                            .getProductInfo().getType());
                            FrameLayout.LayoutParams lp = fitTemplateLayout(containerView.getWidth(), containerView.getHeight(), templateInfo,
                                    photoLayout);
                            PillowView pillowView = (PillowView) v;
                            pillowView.refreshAfterScreenRotate(lp.width, lp.height, templateId);
                        }

                        // PillowViews and other non-TextView children stop here. Only a TextView
                        // prompt, or an empty layout, goes on to refreshColorBackground, which is
                        // how the back page is refreshed.
                        if (!(v instanceof TextView))
                            continue;
                    }

                    refreshColorBackground(photoLayout);
                }
                // The cart selection is reloaded before the buttons are updated, because
                // updateButtonsEnabled reads selectedItem.
                loadCartItem();
                updateButtonsEnabled();
                // A clean request received while the fragment was hidden is acted on now, and the
                // flag is lowered so it runs only once.
                if (clearPending) {
                    doRemoveOrder();
                    clearPending = false;
                }
                // Show the stored quantity, defaulting to 1
                PillowItem item = PillowItemCache.getInstance().getPillowItem(templateId);
                int quantity = item.getQuantity() == 0 ? 1 : item.getQuantity();
                quantityText.setText(String.valueOf(quantity));

            } else {
                // With the flag set, the front radio is restored. With it cleared by a photo or
                // text-edit trip, it is set again, so only that one reset is skipped.
                if (skipHiddenReset) {
                    frontRadio.setChecked(true);
                } else {
                    skipHiddenReset = true;
                }
                // Saves the item each time the fragment is hidden, as onPause does.
                PillowItemCache.getInstance().savePillowItemToFile(templateId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the cached pillow item on every pause.
        PillowItemCache.getInstance().savePillowItemToFile(templateId);
    }

    @Override
    public void onResume() {
        // Rechecks the buttons and any pending clean, and asks each PillowView to refresh from
        // templateId. Unless the fragment is returning from a photo or text-edit trip, it then
        // checks the radio for the current page.
        super.onResume();
        updateButtonsEnabled();
        if (clearPending) {
            doRemoveOrder();
            clearPending = false;
        }
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ViewGroup containerView = (ViewGroup) viewPager.getChildAt(i);
            RelativeLayout photoLayout = (RelativeLayout) containerView.findViewById(R.id.photo_view_layout);
            if (photoLayout.getChildCount() > 0) {
                View v = photoLayout.getChildAt(0);
                if (v == null)
                    continue;
                if (v instanceof PillowView) {
                    PillowView pillowView = (PillowView) v;
                    pillowView.refreshTemplate(templateId);
                }
            }
        }

        if (skipHiddenReset) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    frontRadio.setChecked(true);
                    break;
                case 1:
                    backRadio.setChecked(true);
                    break;
            }
        } else {
            skipHiddenReset = true;
        }
    }

    /**
     * Adds the pillow to the order and needs a positive count in the quantity text and a chosen
     * sku. It fills an untouched, empty default caption with the template's default text key. It
     * then writes the sku count and the default photo's edit info into the selected cart item,
     * copies count and color into the pillow item, and hands the item to the cart. Without a
     * positive count or a sku, nothing is added, but the fragment still registers as clean
     * listener.
     */
    public void procDoAddOrder() {
        Cart.CartItem cartItem = selectedItem;
        UpsellProductRegistry.UpsellSku sku = productSku;
        int count = Integer.parseInt(quantityText.getText().toString());
        if (count > 0 && sku != null) {

            PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
            if (pillowItem == null)
                return;

            // set default text
            PillowCaption caption = pillowItem.getDefaultCaption();
            // The caption is filled only when it has no content and was not edited locally, so
            // existing or user-edited text is kept.
            if (caption != null && !caption.isLocalEdited() && TextUtils.isEmpty(caption.getContent())) {
                LayoutTemplate tmp = RemoteConfig.getPillowTemplate(templateId);
                if (tmp != null) {
                    try {
                        // A JSONException from the template's caption slot is printed, and the
                        // caption stays empty.
                        caption.setContent(tmp.getDefaultCaptionSlot().defaultTextKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            cartItem.setPCUCountAndEditInfo(sku.getKey(), count, pillowItem.getDefaultPhoto().getEditInfo());
            pillowItem.setQuantity(count);
            pillowItem.setColor(sku.getColor());
            Cart.getInstance().setPillowItem(pillowItem);
            orderAdded = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        // Registering lets UpsellManager later ask for a clean through cleanSelectedUpsellItem.
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
    }

    /**
     * Looks for the pager child whose photo layout holds a view tagged with pageIndex, refreshes
     * that view's photo and stops at the first match. Any exception is printed and ends the
     * search.
     */
    public void refreshViewPagerItemView(int pageIndex) {
        try {

            for (int i = 0; i < viewPager.getChildCount(); i++) {
                ViewGroup containerView = (ViewGroup) viewPager.getChildAt(i);

                RelativeLayout photoLayout = (RelativeLayout) containerView.findViewById(R.id.photo_view_layout);
                PillowView pillowView = (PillowView) photoLayout.getChildAt(0);
                if (pillowView.getTag() != null) {

                    // Tags hold the viewType integer, 0 for the front PillowView, parsed here from
                    // its string form.
                    int tag = Integer.parseInt(pillowView.getTag().toString());
                    if (tag == pageIndex) {
                        pillowView.refreshPhoto(false, null);
                        break;
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void release() {
        // After the base release, drops the adapter reference and asks the runtime to run garbage
        // collection.
        super.release();

        pagerAdapter = null;
        System.gc();
    }

    /**
     * Set when procDoAddOrder adds an order and cleared by doRemoveOrder; while it is set,
     * updateButtonsEnabled leaves the controls alone.
     */
    private boolean orderAdded = false;
    /**
     * Raised by cleanSelectedUpsellItem and lowered by onResume or onHiddenChanged, each of which
     * runs doRemoveOrder before lowering it.
     */
    private boolean clearPending = false;


    private boolean skipHiddenReset = true; // When true, the radio selection is reset on hide/resume; cleared before
    // leaving for photo selection or text edit so the next reset is skipped once.

    public void setTemplateId(String id) {
        // The id set here is used for every cache, RemoteConfig and adapter lookup.
        templateId = id;
    }

    /**
     * Makes pages cross-fade in place instead of sliding. Each page is held at its resting spot,
     * and its alpha follows its distance from the centre. transformPage runs the reset, the fade
     * and the visibility step in that order.
     */
    public static class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            onPreTransform(view, position);
            onTransform(view, position);
            onPostTransform(view, position);
        }

        /**
         * If your pages have visual effects based on page position, you
         * should use this to reset all side-effects.
         *
         * @param view     the page view to be transformed
         * @param position position of page in the view pager. 0.0 is the current
         *                 page, -1.0 or 1.0 is an adjacent page.
         */
        protected void onPreTransform(View view, float position) {
            view.setRotationX(0);
            view.setRotationY(0);
            view.setRotation(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setPivotX(0);
            view.setPivotY(0);
            view.setTranslationY(0);
            // Paging is disabled here, so this translation cancels the pager's own offset; a page
            // at position 0.5 in a 1000-wide pager is moved by -500.
            view.setTranslationX(isPagingEnabled() ? 0f : -view.getWidth() * position);

            if (hideOffscreenPages()) {
                // Pages one full width or more from the centre become fully transparent.
                view.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
                view.setAlpha(1f);
            }
        }

        protected void onTransform(View view, float position) {
            // Repeats the in-place translation, then fades by distance: a position of 0.25 or
            // -0.25 gives alpha 0.75, and 1 or beyond gives 0.
            view.setTranslationX(view.getWidth() * -position);
            if (position <= -1.0f || position >= 1.0f) {
                view.setAlpha(0.0f);
            } else if (position == 0.0f) {
                view.setAlpha(1.0f);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setAlpha(1.0f - Math.abs(position));
            }
        }

        /**
         * If your pages have visual effects based on page position, you
         * should use this to reset side-effects that you applied in the previous
         * call to onTransform.
         *
         * @param view     the page view to be transformed
         * @param position position of page in the view pager. 0.0 is the current
         *                 page, -1.0 or 1.0 is an adjacent page.
         */
        protected void onPostTransform(View view, float position) {
            // Pages at 0.99 or more from the centre, which are almost fully faded, are made
            // invisible and are not drawn.
            view.setVisibility(position > -0.99f && position < 0.99f ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Allows the transformer to enable or disable paging. If this method returns <code>true</code>
         * the transformer must call the <code>setTranslationX</code> method during the transformation
         * in order to prevent swiping pages.
         *
         * @return <code>true</code> if paging should be enabled <code>false</code> if it should be disabled
         */
        protected boolean isPagingEnabled() {
            // Always false, which makes onPreTransform hold every page in place.
            return false;
        }

        /**
         * Some subclasses may have their own way to hide/show their views. This method allows
         * them to disable default hiding/showing the views according to their positions (false,
         * i.e. disable default hiding/showing), not override onPostTransform() method to deal
         * with hiding/showing their views.
         *
         * @return <code>true</code> to enable default hiding/showing, or <code>false</code> to disable default hiding/showing.
         */
        protected boolean hideOffscreenPages() {
            return true;
        }
    }


    /**
     * Scroller that ignores the duration each caller passes and uses the one from setDuration,
     * which is 0 until set. setScrollDuration installs it into the pager by reflection.
     */
    public class DurationScroller extends Scroller {
        private int duration;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);

        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Both startScroll forms go to the superclass with the stored duration.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
