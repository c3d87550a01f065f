/*
 * Builds the mug editing screen, where a two-page ViewPager shows the front and back of a mug.
 * Each page holds an editable MugView drawn over an overlay bitmap, and two small read-only
 * previews mirror the same mug. The templateId selects the cached MugItem, which holds the color,
 * quantity, caption and photo; the chosen color picks the overlay URL, and decoded overlays are
 * shared through an LRU cache keyed by URL and side. Continuing writes the quantity and edit info
 * into the selected cart item, sometimes after a default-caption warning. The restoreOnShow and
 * skipNextHidden flags decide whether returning from the photo picker or text editor keeps the
 * current page and skips a full rebuild.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.caption;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.PageTransformer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Space;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.ResourceHelper.OnImageLoadedListener;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView.OnImageClickListener;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker.PickerMode;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellBaseFragment;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.CleanUpsellItemListener;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellSku;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellQuantityDialog;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellQuantityDialog.OnResultListener;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplateActivity;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.ColorOption;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItem;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView.ImageChangeListener;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView.MugLoadListener;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView.PhotoLoadListener;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView.ViewOptions;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugViewFactory;
import com.planetart.fpes.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself with UpsellManager as the cleanup listener after an order is added. A cleanup
 * request only raises a flag, and the next resume or show does the removal.
 */
public class MugEditFragment extends UpsellBaseFragment implements CleanUpsellItemListener {
    /**
     * Used only as the prefix of the preference key that stores the editor container height.
     */
    private static final String TAG = "a";
    private LinearLayout frontMugLayout;
    private LinearLayout backMugLayout;
    private LinearLayout quantityLayout;
    private RadioGroup frameButtons;
    private TextView quantityValue;
    private TextView quantityLabel;
    private TextView quantityName;
    private TextView frontText;
    private TextView backText;
    private AppCompatButton purchaseButton;
    private RelativeLayout frontLayout;
    private RelativeLayout backLayout;
    private List<UpsellSku> skus;
    private RadioButton[] frameRadioButtons;
    private ViewGroup frontViewStub;
    private ViewGroup backViewStub;
    private MugView frontMugView;
    private MugView backMugView;
    private String templateId;
    /**
     * Set once procDoAddOrder adds the item, or when the item comes from my deals. While it is
     * true, updateButtonsEnabled leaves the quantity and purchase controls as they are;
     * doRemoveOrder clears it.
     */
    private boolean orderAdded = false;
    /**
     * Raised by cleanSelectedUpsellItem and consumed by onResume or by showing the fragment, which
     * call doRemoveOrder and then clear it.
     */
    private boolean needsCleanup = false;
    /**
     * Cleared just before leaving for the photo picker, the caption editor or the text editor, so
     * the next resume or hide keeps the current page and highlight instead of resetting to the
     * front; the code that reads it sets it back to true.
     */
    private boolean restoreOnShow = true;
    /**
     * When true, showing the fragment rebuilds buttons, overlays and previews through refreshAll.
     * Jumping to text edit clears it, so the following show skips one rebuild and then re-arms it.
     */
    private boolean skipNextHidden = true;
    // scroller with a fixed scroll duration
    public class DurationScroller extends Scroller {
        /**
         * Milliseconds used for every scroll. It stays 0 until setDuration is called, so the
         * scroller must be configured before the pager scrolls.
         */
        private int duration;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        /**
         * Both overloads drop the duration the caller passes, so the pager's own computed
         * durations are replaced by the fixed one.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    /**
     * Builds the read-only preview for one side: count 0 is the front and 1 is the back. It needs
     * the container to be laid out because it reads its width and height, which is why callers
     * post it. It returns null when there is no layout template for templateId, after the photo
     * area has already been sized; callers store that null, and the refresh callbacks check for
     * it.
     */
    private MugView createMugView(ViewGroup container, final int count) {
        final ViewGroup viewStub = container;
        // A template made from a fixed 1*1 size description supplies the width, height and print
        // region used below to size the overlay and the photo area.
        UpsellTemplate2 template = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105), UpsellManager.getInstance().getProductInfo().getType());
        // get overlay container
        final FrameLayout templateContainer = (FrameLayout) viewStub.findViewById(R.id.template_container);
        // The progress bar is found by position, as the container's second child, rather than by
        // id.
        final ProgressBar progressView = (ProgressBar) viewStub.getChildAt(1);
        final ImageView overlayView = (ImageView) viewStub.findViewById(R.id.photo_overlay);
        final RelativeLayout photoViewLayout = (RelativeLayout) viewStub.findViewById(R.id.photo_view_layout);
        // display
        templateContainer.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        // The overlay takes the template container's current size, which is 0 if that container
        // has not been laid out yet.
        overlayView.getLayoutParams().width = templateContainer.getWidth();
        overlayView.getLayoutParams().height = templateContainer.getHeight();
        overlayView.setImageBitmap(null);
        // add tag
        overlayView.setScaleType(ScaleType.FIT_CENTER);
        // The tag records which URL this view is waiting for, so a load that finishes after the
        // color changed can be recognised as stale.
        final String overlayUrl = getOverlayUrl();
        overlayView.setTag(overlayUrl);
        // check the cache
        if (overlayCache.get(overlayUrl + "+=+" + count) == null) {
            // not cached, load it
            ResourceHelper.getInstance().loadImage(overlayUrl, new ImageSize(template.width, template.height), new OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // The tag is read when the callback runs. If the color changed in the meantime
                    // the tag holds a different URL, and the bitmap is dropped without being
                    // cached or shown.
                    if (loadedImage != null && overlayUrl.equals(overlayView.getTag().toString())) {
                        templateContainer.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                        try {
                            // The back preview mirrors the overlay by scaling x by -1 and then
                            // shrinks both axes to 0.6, so a 1000x800 bitmap becomes about
                            // 600x480. The back gets a black photo background and the front a
                            // white one.
                            if (count == 1) {
                                // flip horizontally
                                Matrix matrix = new Matrix();
                                matrix.postScale(-1, 1);
                                matrix.postScale(0.6f, 0.6f);
                                loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                // change background
                                photoViewLayout.setBackgroundColor(Color.BLACK);
                            } else {
                                // scale down
                                Matrix matrix = new Matrix();
                                matrix.postScale(0.6f, 0.6f);
                                loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                // change background
                                photoViewLayout.setBackgroundColor(Color.WHITE);
                            }
                        } catch (Exception e) {
                            // After a failure, such as running out of memory while creating the
                            // bitmap, it asks for a collection and repeats the same transform
                            // once. An exception thrown by the retry is not caught inside this
                            // callback.
                            e.printStackTrace();
                            // try again
                            System.gc();
                            if (count == 1) {
                                // flip horizontally
                                Matrix matrix = new Matrix();
                                matrix.postScale(-1, 1);
                                matrix.postScale(0.6f, 0.6f);
                                loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                // change background
                                photoViewLayout.setBackgroundColor(Color.BLACK);
                            } else {
                                // scale down
                                Matrix matrix = new Matrix();
                                matrix.postScale(0.6f, 0.6f);
                                loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                // change background
                                photoViewLayout.setBackgroundColor(Color.WHITE);
                            }
                        }
                        overlayView.setImageBitmap(loadedImage);
                        // The cache stores the already transformed bitmap, so a cache hit can be
                        // shown directly with no further scaling or mirroring.
                        if (overlayCache != null) {
                            overlayCache.put(overlayUrl + "+=+" + count, loadedImage);
                        }
                    }
                }
            });
        } else {
            // On a cache hit the overlay is shown at once and the spinner is hidden, with no load
            // callback.
            templateContainer.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            overlayView.setImageBitmap(overlayCache.get(overlayUrl + "+=+" + count));
        }
        // The print region is widened in template units: 6 on the left and right, 2 on top and 12
        // at the bottom. A region of 100,50,300,250 becomes 94,48,306,262, which is 212 wide and
        // 214 high.
        RectF bounds = new RectF(template.region);
        bounds.left += -6;
        bounds.top += -2;
        bounds.right += 6;
        bounds.bottom += 12;
        RectF frameBounds = new RectF(bounds);
        // For the back, the padded box is mirrored about the template width. With a template 500
        // wide and the box above, left = 500 - 306 = 194 and right = 194 + 212 = 406.
        if (count == 1) {
            // second image, flip horizontally
            frameBounds.left = (float) template.width - bounds.right;
            frameBounds.right = frameBounds.left + bounds.width();
        }
        // display
        final float scale = AndroidUtils.getScaleForFitCenter(container.getWidth(), container.getHeight(), template.width, template.height);
        float offsetX = (container.getWidth() - template.width * scale) / 2f;
        float offsetY = (container.getHeight() - template.height * scale) / 2f;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (frameBounds.width() * scale), (int) (frameBounds.height() * scale));
        layoutParams.leftMargin = (int) (frameBounds.left * scale + offsetX);
        layoutParams.topMargin = (int) (frameBounds.top * scale + offsetY);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        photoViewLayout.setLayoutParams(layoutParams);
        // The layout template is looked up only after the photo area has been positioned, so a
        // missing template still leaves the sized but empty layout in place.
        LayoutTemplate layoutTemplate = RemoteConfig.getMugTemplate(templateId);
        if (layoutTemplate == null) {
            return null;
        }
        // These view options and the null listener give a display-only mug; editing, touch and
        // enabled state are all switched off right after.
        MugView mugView = MugViewFactory.getInstance().getView(getActivity(), layoutTemplate, layoutParams.width, layoutParams.height, new ViewOptions(false, true, false, false), null);
        mugView.setEditable(false);
        mugView.enableTouch(false);
        mugView.setEnabled(false);
        // Existing children are removed so that repeated calls, after a color change or a refresh,
        // replace the preview instead of stacking previews.
        photoViewLayout.removeAllViews();
        photoViewLayout.addView(mugView);
        return mugView;
    }

    /**
     * Each preview's creation is posted to its container so it runs after layout, and therefore
     * after onCreateView has assigned productSku, which getOverlayUrl needs.
     */
    private void setupClickListeners() {
        frontViewStub.post(new Runnable() {
            @Override
            public void run() {
                frontMugView = createMugView(frontViewStub, 0);
            }
        });
        // setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
        // to be switched back on right after.
        frontText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        frontText.getPaint().setAntiAlias(true);
        backViewStub.post(new Runnable() {
            @Override
            public void run() {
                backMugView = createMugView(backViewStub, 1);
            }
        });
        backText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backText.getPaint().setAntiAlias(true);
        frontLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 is the front and page 1 the back, matching the count passed to
                // createMugView and initOverlayControls.
                viewPager.setCurrentItem(0);
            }
        });
        backLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    // set scroller duration for view pager
    private void setScrollerDuration(ViewPager viewPager, int duration) {
        // Swaps ViewPager's private mScroller field for a fixed-duration scroller through
        // reflection. If the field cannot be found or set, the error is logged and the pager keeps
        // its default scroller.
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            DurationScroller scroller = new DurationScroller(viewPager.getContext(), new AccelerateInterpolator());
            scrollerField.set(viewPager, scroller);
            // The duration can be set after the scroller is installed because startScroll reads it
            // only when a scroll begins.
            scroller.setDuration(duration);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private String getOverlayUrl() {
        // Starts from productSku's large frame URL, so productSku must already be set. When a
        // cached mug item exists and the remote overlay map has a non-empty URL for its color,
        // that URL is used instead; a color with no entry falls back to the large frame URL.
        String url = productSku.getFrameLUrl();
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem != null) {
            // try to get color based url
            String overlayUrl = RemoteConfig.getMugOverlays().get(mugItem.getColor());
            if (!TextUtils.isEmpty(overlayUrl)) {
                url = RemoteConfig.getMugOverlays().get(mugItem.getColor());
            } else {
                // use default (large)
                url = productSku.getFrameLUrl();
            }
        }
        return url;
    }

    /**
     * When no layout template exists it returns before clearing, so any existing buttons stay.
     * Otherwise it clears the group and adds buttons only when there are at least two color
     * options and a cached mug item.
     */
    private void buildColorButtons() {
        LayoutTemplate layoutTemplate = RemoteConfig.getMugTemplate(templateId);
        if (layoutTemplate == null) {
            // no mug template, no color
            return;
        }
        frameButtons.removeAllViews();
        ArrayList<ColorOption> colorOptions = layoutTemplate.getColorOptions();
        if (colorOptions == null || colorOptions.size() <= 1) {
            // only have one color option, no need to have color buttons
            return;
        }
        final MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem == null) {
            // no mug item
            return;
        }
        // set color buttons
        frameRadioButtons = new RadioButton[colorOptions.size()];
        // add colors
        for (int i = 0; i < colorOptions.size(); i++) {
            // The color id becomes the button's tag, and the change listener reads it back from
            // there.
            final String colorKey = colorOptions.get(i).colorId;
            final RadioButton colorButton = new RadioButton(getActivity());
            // Ids of 100000 plus the index give each button in the RadioGroup its own id, so the
            // group can track the single checked button.
            colorButton.setId(100000 + i);
            colorButton.setTag(colorKey);
            // The initial check is set before the change listener is attached, so building the
            // buttons does not trigger an overlay reload.
            boolean isChecked = colorKey.equals(mugItem.getColor());
            colorButton.setChecked(isChecked);
            colorButton.setText(mugItem.getColorOption_ButtonCaption(colorKey));
            colorButton.setBackgroundResource(R.drawable.btn_radio_default_holo_light);
            colorButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.button_text_color));
            colorButton.setMinHeight(AndroidUtils.dipToPixels(40));
            colorButton.setMinWidth(AndroidUtils.dipToPixels(70));
            colorButton.setGravity(android.view.Gravity.CENTER);
            colorButton.setButtonDrawable(null);
            // workaround for lower version
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // On API 19 and below it also nulls the superclass's mButtonDrawable field through
                // reflection. Any failure is logged and the button is still added.
                try {
                    Field f = colorButton.getClass().getSuperclass().getDeclaredField("mButtonDrawable");
                    f.setAccessible(true);
                    f.set(colorButton, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            colorButton.setPadding(AndroidUtils.dipToPixels(5), AndroidUtils.dipToPixels(5), AndroidUtils.dipToPixels(5), AndroidUtils.dipToPixels(5));
            colorButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the newly checked button acts; the unchecked notification for the
                    // previous one is ignored. The overlay URL depends on the color, so after
                    // saving it the editor overlays and both previews are rebuilt.
                    if (isChecked) {
                        // apply the selected color
                        mugItem.setColor(colorButton.getTag().toString());
                        updateCurrentOverlay(true);
                        // refresh
                        frontMugView = createMugView(frontViewStub, 0);
                        backMugView = createMugView(backViewStub, 1);
                    }
                }
            });
            // add to layout
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Each button gets weight 1 and each spacer 0.1. With three colors the weights are 1,
            // 0.1, 1, 0.1 and 1, so each button takes 1/3.2 of the row.
            frameButtons.addView(colorButton, lp);
            frameRadioButtons[i] = colorButton;
            // add space if not last one
            if (colorOptions.size() - i != 1) {
                // The difference is 1 only at the last index, so spacers appear only between
                // buttons.
                Space space = new Space(getActivity());
                RadioGroup.LayoutParams spaceParams = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
                frameButtons.addView(space, spaceParams);
            }
        }
    }

    /**
     * Rebuilds the color buttons first, then posts the editor overlays and creates the previews
     * directly. The preview containers must therefore already be laid out when this runs.
     */
    private void refreshAll() {
        buildColorButtons();
        updateCurrentOverlay(true);
        frontMugView = createMugView(frontViewStub, 0);
        backMugView = createMugView(backViewStub, 1);
    }

    private void loadCartItem() {
        // Makes the mug item's first cart item the selection and passes it to Cart.addItem; this
        // runs at creation and on every show. If there is no mug item or no cart item, the
        // manager's selection is cleared and selectedItem becomes null, which disables the
        // purchase controls.
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem == null) {
            UpsellManager.getInstance().cleanSelectedItem();
            selectedItem = null;
            return;
        }
        CartItem cartItem = mugItem.getCartItem(0);
        if (cartItem == null) {
            UpsellManager.getInstance().cleanSelectedItem();
            selectedItem = null;
            return;
        }
        // set cart item
        UpsellManager.getInstance().setSelectedCartItem(cartItem);
        selectedItem = UpsellManager.getInstance().getSelectedCartItem();
        // add to cart
        Cart.getInstance().addItem(cartItem);
    }

    // show warning dialog after click continue
    private void showWarningDialog() {
        // Proceed adds the order and moves to the next page. Back clears both flags, so returning
        // from the text editor keeps the current page and skips one full rebuild, and passes the
        // current page index along. Any exception from building or showing the dialog is logged.
        try {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.TXT_MUG_WARNING_TXT_EDIT).setPositiveButton(R.string.TXT_PROCEED, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The order is added before navigating, so the next page sees the updated cart
                    // item.
                    procDoAddOrder();
                    ((UpsellTemplateActivity) getActivity()).GotoNext();
                }
            }).setNegativeButton(R.string.TXT_BACK, new DialogInterface.OnClickListener() {
                // go back text edit page
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both flags must be cleared before the jump, because hiding this fragment
                    // reads restoreOnShow and the next show reads skipNextHidden.
                    skipNextHidden = false;
                    restoreOnShow = false;
                    ((UpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateButtonsEnabled() {
        // Enables the quantity row and the purchase button, and tells the inherited listener to
        // enable checkout, exactly when there is a selected cart item. None of this happens once
        // the order has been added.
        if (!orderAdded) {
            quantityValue.setEnabled(selectedItem != null);
            quantityLabel.setEnabled(selectedItem != null);
            quantityName.setEnabled(selectedItem != null);
            quantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
            // update parent checkout button
            listener.checkoutEnable(selectedItem != null);
        }
    }

    @Override
    public void checkoutEnable(boolean isEnable) {
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Removal is deferred: the next onResume or show runs doRemoveOrder and clears the flag.
        needsCleanup = true;
    }

    @Override
    public void displayPhoto(UpsellSku productInfo, Bitmap bitmap, ViewGroup options_mat, ViewGroup.LayoutParams layoutParams, ImageTouchView touchView, boolean defaultAdjust) {
    }

    /**
     * Returns true when the order was processed here and the caller may navigate. Returns false
     * when the default-caption warning dialog took over; the dialog then adds and navigates by
     * itself if the user proceeds.
     */
    @Override
    public boolean doAddOrder() {
        // show warning when default caption
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        // False means the warning dialog now decides whether to add and continue.
        if (mugItem != null && mugItem.isDefualtCaption(0)) {
            // isDefualtCaption is asked about caption index 0 of the cached mug item.
            showWarningDialog();
            return false;
        }
        // if not default caption just do add
        procDoAddOrder();
        return true;
    }

    public void doRemoveOrder() {
        // Deletes the count and edit info stored under the sku key from the selected cart item. If
        // either the sku or the item is null the cart is left alone, but the added flag is still
        // reset and the listener still unregistered.
        CartItem cartItem = selectedItem;
        UpsellSku sku = productSku;
        if (sku != null && cartItem != null) {
            cartItem.deletePCUCountAndEditInfo(sku.getKey());
        }
        orderAdded = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        // The listener is unregistered so UpsellManager stops sending cleanup requests here until
        // the next procDoAddOrder registers it again.
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    @Override
    public void initOverlayControls(final ViewGroup container, final UpsellTemplate2 template, final int paddingPx, final int unitPx, final int count) {
        // use the saved height unless the container height changed
        int containerHeight = AppPreferences.instance().getInt(TAG + " - photoViewHeight", 0);
        // In every branch the height ends up equal to the container's current height; the
        // preference is rewritten only when the stored value differs from it or is 0.
        if (containerHeight == 0 || containerHeight != container.getHeight()) {
            containerHeight = container.getHeight();
            // add to preference
            AppPreferences.instance().putInt(TAG + " - photoViewHeight", containerHeight);
        }
        // The usable width loses one margin, the same dimension applied below as the front's left
        // margin or the back's right margin.
        int containerWidth = container.getWidth() - getResources().getDimensionPixelOffset(R.dimen.upsell_navigation_margintop);
        final int imageViewHeight = containerHeight;
        // get overlay container
        final FrameLayout templateContainer = (FrameLayout) container.findViewById(R.id.template_container);
        final ProgressBar progressView = (ProgressBar) container.getChildAt(1);
        final ImageView overlayView = (ImageView) container.findViewById(R.id.photo_overlay);
        final RelativeLayout photoViewLayout = (RelativeLayout) container.findViewById(R.id.photo_view_layout);
        // display
        templateContainer.setVisibility(View.INVISIBLE);
        templateContainer.getLayoutParams().height = imageViewHeight;
        // The front page gets a left margin and the back page a right margin; any other count gets
        // neither.
        switch (count) {
            case 0:
                ((FrameLayout.LayoutParams) templateContainer.getLayoutParams()).leftMargin = getResources().getDimensionPixelOffset(R.dimen.upsell_navigation_margintop);
                break;
            case 1:
                ((FrameLayout.LayoutParams) templateContainer.getLayoutParams()).rightMargin = getResources().getDimensionPixelOffset(R.dimen.upsell_navigation_margintop);
                break;
            default:
                break;
        }
        progressView.setVisibility(View.VISIBLE);
        overlayView.setImageBitmap(null);
        // add tag
        overlayView.setScaleType(ScaleType.FIT_CENTER);
        // As in the preview, the tag marks the awaited URL so a late load for an older color is
        // ignored.
        final String overlayUrl = getOverlayUrl();
        overlayView.setTag(overlayUrl);
        // check the cache
        if (overlayCache.get(overlayUrl + "+++" + count) == null) {
            // not cached, load it
            ResourceHelper.getInstance().loadImage(overlayUrl, new ImageSize(template.width, template.height), new OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && overlayUrl.equals(overlayView.getTag().toString())) {
                        templateContainer.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                        try {
                            // Only the back is mirrored; the front overlay is used at its loaded
                            // size. A failure gets one retry after a collection request.
                            if (count == 1) {
                                // flip horizontally
                                Matrix matrix = new Matrix();
                                matrix.postScale(-1, 1);
                                loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // try again
                            System.gc();
                            if (count == 1) {
                                // flip horizontally
                                Matrix matrix = new Matrix();
                                matrix.postScale(-1, 1);
                                loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                            }
                        }
                        overlayView.setImageBitmap(loadedImage);
                        if (overlayCache != null) {
                            overlayCache.put(overlayUrl + "+++" + count, loadedImage);
                        }
                    }
                }
            });
        } else {
            templateContainer.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            overlayView.setImageBitmap(overlayCache.get(overlayUrl + "+++" + count));
        }
        RectF bounds = new RectF(template.region);
        // The back's region is mirrored about the template width without the padding the previews
        // add. A region spanning 100 to 300 in a template 500 wide moves to 200 to 400.
        if (count == 1) {
            // second image, flip horizontally
            bounds.left = (float) template.width - template.region.right;
            bounds.right = bounds.left + template.region.width();
        }
        // display
        final int containerHeight_ = containerHeight;
        final int containerWidth_ = containerWidth;
        final float scale = AndroidUtils.getScaleForFitCenter(containerWidth_, containerHeight_, template.width, template.height);
        // The offsets are truncated to int before the margins are summed. With a scale of 0.8, a
        // template 500 wide and a usable width of 480, offsetX = (480 - 400) / 2 = 40.
        int offsetX = (int) ((containerWidth_ - template.width * scale) / 2f);
        int offsetY = (int) ((containerHeight_ - template.height * scale) / 2f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (bounds.width() * scale), (int) (bounds.height() * scale));
        layoutParams.leftMargin = (int) (bounds.left * scale) + offsetX;
        layoutParams.topMargin = (int) (bounds.top * scale) + offsetY;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        final RelativeLayout photoLayout = photoViewLayout;
        photoLayout.setLayoutParams(layoutParams);
        LayoutTemplate layoutTemplate = RemoteConfig.getMugTemplate(templateId);
        // With no layout template the method stops after positioning the photo area, and no
        // editable mug is added.
        if (layoutTemplate == null) {
            return;
        }
        // add to shared prefs
        AppPreferences.instance().putInt("mug_base_width", layoutParams.width);
        AppPreferences.instance().putInt("mug_base_height", layoutParams.height);
        // Full view options make this mug editable. Touch is enabled as soon as loading starts,
        // and the click handlers are attached only when loading completes.
        MugView mugView = MugViewFactory.getInstance().getView(getActivity(), layoutTemplate, layoutParams.width, layoutParams.height, new ViewOptions(true, true, true, true), new MugLoadListener() {
            @Override
            public void onImageLoadingStarted(MugView view) {
                view.enableTouch(true);
            }

            @Override
            public void onImageLoadingFailed(MugView view) {
            }

            @Override
            public void onImageLoadingComplete(final MugView view) {
                // click to change photo
                view.addPhotoClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared so that the page and highlight are kept on return from the
                        // picker.
                        restoreOnShow = false;
                        selectPhoto(getActivity(), PickerMode.MODE_SINGLECHOICE, container, view, templateId, new PhotoLoadListener() {
                            @Override
                            public void onPhotoLoadingStarted(MugView view) {
                            }

                            @Override
                            public void onPhotoLoadingFailed(MugView view) {
                            }

                            @Override
                            public void onPhotoLoadingComplete(MugView view) {
                                if (frontMugView != null) {
                                    frontMugView.refresh();
                                }
                                if (backMugView != null) {
                                    backMugView.refresh();
                                }
                            }
                        });
                    }
                });
                // Registers the same picker behaviour for ImageTouchView's click listener type.
                view.addPhotoClickListener(new OnImageClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreOnShow = false;
                        selectPhoto(getActivity(), PickerMode.MODE_SINGLECHOICE, container, view, templateId, new PhotoLoadListener() {
                            @Override
                            public void onPhotoLoadingStarted(MugView view) {
                            }

                            @Override
                            public void onPhotoLoadingFailed(MugView view) {
                            }

                            @Override
                            public void onPhotoLoadingComplete(MugView view) {
                                if (frontMugView != null) {
                                    frontMugView.refresh();
                                }
                                if (backMugView != null) {
                                    backMugView.refresh();
                                }
                            }
                        });
                    }
                });
                // caption listener
                view.addCaptionClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // skip the full refresh on next show
                        skipNextHidden = false;
                        restoreOnShow = false;
                        // A caption tap with no photo yet opens the picker first. With a photo it
                        // opens the text editor at the current page.
                        if (!view.isPhotoAdded()) {
                            selectPhoto(getActivity(), PickerMode.MODE_SINGLECHOICE, container, view, templateId, new PhotoLoadListener() {
                                @Override
                                public void onPhotoLoadingStarted(MugView view) {
                                }

                                @Override
                                public void onPhotoLoadingFailed(MugView view) {
                                }

                                @Override
                                public void onPhotoLoadingComplete(MugView view) {
                                    if (frontMugView != null) {
                                        frontMugView.refresh();
                                    }
                                    if (backMugView != null) {
                                        backMugView.refresh();
                                    }
                                }
                            });
                        } else {
                            // goto text edit page.
                            ((UpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                        }
                    }
                });
                // The photo layout is passed so enlargeTouchArea can widen the tappable area of
                // the mug's image touch view.
                enlargeTouchArea(photoLayout, view.getImageTouchView());
            }
        });
        mugView.setEditable(true);
        mugView.enableTouch(true);
        mugView.setEnabled(true);
        // The page index is kept as the tag, and refreshViewPagerItemView uses it to find this
        // view among the pager children.
        mugView.setTag(count);
        // A photo change in the editor refreshes the photo in both previews.
        mugView.setPhotoChangedListener(new ImageChangeListener() {
            @Override
            public void imageChanged(View imageView) {
                // refresh the photo on both mug sides
                if (frontMugView != null) {
                    frontMugView.refreshPhoto(false, null);
                }
                if (backMugView != null) {
                    backMugView.refreshPhoto(false, null);
                }
            }
        });
        // setup views
        photoLayout.removeAllViews();
        photoLayout.addView(mugView);
    }

    protected void initPageView() {
        // The adapter is created with templateId, so setTemplateId must come before onCreateView.
        pagerAdapter = new ProductPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        // The fully transparent color is immediately replaced by the drawable background on the
        // next line.
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource(R.drawable.empty);
        // true reverses the drawing order of pages while the depth transformer runs.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // set current item back to 0
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed reset checks for null in case viewPager is cleared before the task
                // runs 10 ms later.
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
            }
        }, 10);
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // refresh view
                switch (arg0) {
                    case 0:
                        frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                        backMugLayout.setBackground(null);
                        break;
                    case 1:
                        frontMugLayout.setBackground(null);
                        backMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                        break;
                }
                // refresh the photo of the selected page
                refreshViewPagerItemView(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Every pager scroll, including clicks on the previews, then takes 500 ms with
        // accelerating motion.
        setScrollerDuration(viewPager, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cart item is loaded before any view exists, so templateId must already be set
        // through setTemplateId.
        loadCartItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters here: views are found, then the cache, the pager and the color buttons
        // are built, and then the preview creation is posted. The posted work runs after
        // productSku is chosen below.
        rootView = inflater.inflate(R.layout.fragment_upsell_mug, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        frontLayout = (RelativeLayout) rootView.findViewById(R.id.front_layout);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.back_layout);
        frontMugLayout = (LinearLayout) rootView.findViewById(R.id.front_mug_layout);
        backMugLayout = (LinearLayout) rootView.findViewById(R.id.back_mug_layout);
        frontViewStub = (ViewGroup) rootView.findViewById(R.id.front_view_stub);
        backViewStub = (ViewGroup) rootView.findViewById(R.id.back_view_stub);
        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        frameButtons = (RadioGroup) rootView.findViewById(R.id.layout_frame_buttons);
        quantityValue = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        quantityName = (TextView) rootView.findViewById(R.id.choose_quantity_name);
        purchaseButton = (AppCompatButton) rootView.findViewById(R.id.button_purchase);
        frontText = (TextView) rootView.findViewById(R.id.front_txt);
        backText = (TextView) rootView.findViewById(R.id.back_txt);
        // overlay bitmap cache
        overlayCache = new LruCache<>(RemoteConfig.getMugOverlays().size() <= 0 ? 10 : RemoteConfig.getMugOverlays().size() * 4);
        initPageView();
        buildColorButtons();
        // setup click listener
        setupClickListeners();
        // get mug information
        UpsellManager.getInstance().getProductInfo();
        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        String defaultSkuKey;
        // handling items from my deals
        List<?> cartItems = fromMyDeals ? Cart.getInstance().getUpsellItems(UpsellType.MUG) : null;
        if (cartItems != null && cartItems.size() > 0) {
            // select item from my deal
            UpsellManager.getInstance().setSelectedCartItem((CartItem) cartItems.get(0));
            selectedItem = UpsellManager.getInstance().getSelectedCartItem();
            CartItem cartItem = selectedItem;
            List<?> skuKeyList = cartItem.getFrameUpsellList(UpsellType.MUG);
            defaultSkuKey = (String) skuKeyList.get(0);
            quantityValue.setText(cartItem.getFrameUpsellQuantity(defaultSkuKey) + "");
            // set add order as true
            orderAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            // Otherwise the manager's default key picks the sku.
            defaultSkuKey = UpsellManager.getInstance().getDefKey();
        }
        // The last sku whose key matches wins. If none matches, productSku keeps whatever value it
        // already had.
        for (UpsellSku sku : skus) {
            if (defaultSkuKey != null && !defaultSkuKey.isEmpty() && defaultSkuKey.equals(sku.getKey())) {
                productSku = sku;
            }
        }
        // Deep-link sources hide the quantity row and its spacer.
        if (UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom())) {
            // hide quantity layout
            quantityLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.space_view).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.space_view).setVisibility(View.VISIBLE);
            quantityLayout.setVisibility(View.VISIBLE);
        }
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem != null) {
            // A stored quantity of 0 is shown as 1, and the label is plural only above 1.
            quantityLabel.setText(mugItem.getQuantity() > 1 ? R.string.TXT_MUGS : R.string.TXT_MUG);
            quantityValue.setText(String.valueOf(mugItem.getQuantity() == 0 ? 1 : mugItem.getQuantity()));
        } else {
            quantityLabel.setText(R.string.TXT_MUG);
            quantityValue.setText(String.valueOf(1));
        }
        // quantity click listener
        quantityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the displayed count. Its result updates the text, the
                // plural label and the cached mug item's quantity, which procDoAddOrder later
                // reads from the text.
                UpsellQuantityDialog dialog = new UpsellQuantityDialog();
                // set event listener
                dialog.setResultListener(new OnResultListener() {
                    @Override
                    public void onResult(int result, String text) {
                        quantityValue.setText("" + result);
                        quantityLabel.setText(result > 1 ? R.string.TXT_MUGS : R.string.TXT_MUG);
                        // store in local cache
                        MugItemCache.getInstance().getMugItem(templateId).setQuantity(result);
                    }
                });
                // add count in as default
                Bundle bundle = new Bundle();
                // The count passed to the dialog is parsed from the displayed text.
                bundle.putInt("count", Integer.parseInt(quantityValue.getText().toString()));
                bundle.putString("type", "count");
                dialog.setArguments(bundle);
                // dialog title
                dialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                // show dialog
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
        purchaseButton.setText(R.string.TXT_BUTTON_CONTINUE);
        purchaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only on true; on false the warning dialog decides.
                if (doAddOrder()) {
                    ((UpsellTemplateActivity) getActivity()).GotoNext();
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
    public void onHiddenChanged(boolean isHidden) {
        // Showing refreshes the pager mugs, reloads the cart item, applies any deferred cleanup,
        // updates the quantity and then rebuilds unless one skip is pending. Hiding schedules the
        // reset to the front page unless restoreOnShow was cleared, and always saves the mug item
        // to file.
        super.onHiddenChanged(isHidden);
        try {
            if (!isHidden) {
                // refresh template views
                for (int count = 0; count < viewPager.getChildCount(); count++) {
                    RelativeLayout photoViewLayout = (RelativeLayout) ((ViewGroup) viewPager.getChildAt(count)).findViewById(R.id.photo_view_layout);
                    MugView mugView = (MugView) photoViewLayout.getChildAt(0);
                    if (mugView != null) {
                        mugView.refreshTemplate(templateId);
                    }
                }
                loadCartItem();
                updateButtonsEnabled();
                if (needsCleanup) {
                    doRemoveOrder();
                    needsCleanup = false;
                }
                // update layout according to quantity
                MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
                quantityLabel.setText(mugItem.getQuantity() > 1 ? R.string.TXT_MUGS : R.string.TXT_MUG);
                quantityValue.setText(String.valueOf(mugItem.getQuantity() == 0 ? 1 : mugItem.getQuantity()));
                // A pending skip is used up here and re-armed, and refreshAll does not run.
                if (skipNextHidden) {
                    refreshAll();
                } else {
                    skipNextHidden = true;
                    return;
                }
            } else {
                // The reset runs 300 ms after hiding: the highlight returns to the front and the
                // pager goes to page 0. A cleared restoreOnShow skips the reset once and is set
                // back to true.
                if (restoreOnShow) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // reset layout
                                frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                                backMugLayout.setBackground(null);
                                // goto first page
                                viewPager.setCurrentItem(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);
                } else {
                    restoreOnShow = true;
                }
                MugItemCache.getInstance().saveMugItemToFile(templateId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The mug item is saved on every pause as well as on hide, so edits survive the process
        // being stopped.
        MugItemCache.getInstance().saveMugItemToFile(templateId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the button state and any deferred cleanup, then reloads templates in the pager
        // mugs. The highlight is set from the current page without changing it, unless
        // restoreOnShow was cleared, in which case only the flag is reset.
        updateButtonsEnabled();
        if (needsCleanup) {
            doRemoveOrder();
            needsCleanup = false;
        }
        // refresh template view
        for (int count = 0; count < viewPager.getChildCount(); count++) {
            RelativeLayout photoViewLayout = (RelativeLayout) ((ViewGroup) viewPager.getChildAt(count)).findViewById(R.id.photo_view_layout);
            MugView mugView = (MugView) photoViewLayout.getChildAt(0);
            if (mugView != null) {
                mugView.refreshTemplate(templateId);
            }
        }
        if (restoreOnShow) {
            // reset layout
            switch (viewPager.getCurrentItem()) {
                case 0:
                    frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                    backMugLayout.setBackground(null);
                    break;
                case 1:
                    frontMugLayout.setBackground(null);
                    backMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                    break;
                default:
                    break;
            }
        } else {
            restoreOnShow = true;
        }
    }

    /**
     * do add order
     */
    public void procDoAddOrder() {
        // The quantity is read from the displayed text. Counts of 0 or less add nothing but still
        // update the continue button and register for cleanup; a missing mug item returns before
        // either of those.
        CartItem cartItem = selectedItem;
        UpsellSku sku = productSku;
        int count = Integer.parseInt(quantityValue.getText().toString());
        if (count > 0) {
            MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
            if (mugItem == null) {
                return;
            }
            // enforce default caption if caption has no default content
            MugCaption mugCaption = mugItem.getDefaultCaption();
            // An unedited, empty default caption is filled with the template's default caption
            // slot text. If reading that slot throws a JSONException, it is logged and the caption
            // stays empty.
            if (mugCaption != null && !mugCaption.isLocalEdited() && TextUtils.isEmpty(mugCaption.getContent())) {
                LayoutTemplate layoutTemplate = RemoteConfig.getMugTemplate(templateId);
                if (layoutTemplate != null) {
                    try {
                        mugCaption.setContent(layoutTemplate.getDefaultCaptionSlot().text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // add to cart
            cartItem.setPCUCountAndEditInfo(sku.getKey(), count, mugItem.getDefaultPhoto() == null ? null : mugItem.getDefaultPhoto().getEditInfo());
            // update quantity to mugItem
            mugItem.setQuantity(count);
            // store in cart
            Cart.getInstance().setMugItem(mugItem);
            // set order added
            orderAdded = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        // add listener for remove order
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
    }

    // refresh the photo of the given page
    public void refreshViewPagerItemView(int count) {
        // Pager children are not sorted by page, so each child's tag is compared with the page
        // index. Children without a tag are skipped, the first match refreshes its photo, and any
        // exception is logged.
        try {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                RelativeLayout photoViewLayout = (RelativeLayout) ((ViewGroup) viewPager.getChildAt(i)).findViewById(R.id.photo_view_layout);
                MugView mugView = (MugView) photoViewLayout.getChildAt(0);
                if (mugView.getTag() == null) {
                    continue;
                }
                // refresh the view whose tag matches the page
                if (Integer.parseInt(mugView.getTag().toString()) == count) {
                    mugView.refreshPhoto(false, null);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
        // The adapter and both preview references are dropped after the base release, and then a
        // collection is requested.
        super.release();
        pagerAdapter = null;
        frontMugView = null;
        backMugView = null;
        System.gc();
    }

    public void setTemplateId(String templateId) {
        // Must be called before onCreate, because loading the cart item, building the adapter and
        // every cache lookup use this id.
        this.templateId = templateId;
    }

    public void updateAddToOrderButton() {
        // intentionally empty
    }

    public void updateCurrentOverlay(final boolean isOnTop) {
        // change overlay
        for (int count = 0; count < pagerAdapter.getCount(); count++) {
            ViewGroup container = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + count);
            if (container == null) {
                return;
            }
            // Each page gets its own template from the fixed 1*1 size, and the inherited padding
            // and unit values are passed along.
            final UpsellTemplate2 template = UpsellTemplate2.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105), UpsellManager.getInstance().getProductInfo().getType());
            final ViewGroup container_ = container;
            final int count_ = count;
            // Posting delays initOverlayControls until the container is laid out, because it reads
            // the container's size.
            container.post(new Runnable() {
                @Override
                public void run() {
                    initOverlayControls(container_, template, paddingPx, unitPx, count_);
                }
            });
        }
    }

    public void updateNothanksContinueButton() {
        // intentionally empty
    }

    // page turning animation
    public static class DepthPageTransformer implements PageTransformer {
        /**
         * Clears rotation, scale, pivot and vertical translation left from earlier frames, and
         * sets alpha 0 for pages at or beyond one page away.
         */
        protected void onPreTransform(View view, float position) {
            float width = view.getWidth();
            // reset
            view.setRotationX(0);
            view.setRotationY(0);
            view.setRotation(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setPivotX(0);
            view.setPivotY(0);
            view.setTranslationY(0);
            // With paging disabled, translationX cancels the pager's offset: a page 1080 wide at
            // position 0.5 is shifted by -540, back onto the screen.
            view.setTranslationX(isPagingEnabled() ? 0f : -width * position);
            if (hideOffscreenPages()) {
                view.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
                view.setAlpha(1f);
            }
        }

        protected void onPostTransform(View view, float position) {
            // see if should show view in current viewport
            view.setVisibility((position > -0.99f && position < 0.99f) ? View.VISIBLE : View.INVISIBLE);
        }

        protected void onTransform(View view, float position) {
            // Alpha falls linearly with distance: at position -0.25 it is 0.75, at 0 it is 1 and
            // at ±1 or beyond it is 0.
            view.setTranslationX(view.getWidth() * -position);
            if (position <= -1.0f || position >= 1.0f) {
                view.setAlpha(0);
            } else if (position == 0) {
                view.setAlpha(1);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setAlpha(1 - Math.abs(position));
            }
        }

        @Override
        public void transformPage(View view, float position) {
            // The pre step resets the view before the transform step sets translation and alpha,
            // and the post step applies visibility last.
            onPreTransform(view, position);
            onTransform(view, position);
            onPostTransform(view, position);
        }

        /**
         * Subclasses can return true to keep the pager's normal sideways movement.
         */
        protected boolean isPagingEnabled() {
            return false;
        }

        /**
         * Subclasses can return false to keep off-screen pages opaque and enabled.
         */
        protected boolean hideOffscreenPages() {
            return true;
        }
    }
}
