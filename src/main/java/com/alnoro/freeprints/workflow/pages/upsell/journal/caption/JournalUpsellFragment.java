/*
 * Drives the journal upsell screen. A two-page ViewPager shows the front and back of a journal for
 * editing, while two small read-only previews mirror the same template. Each page and preview
 * loads an overlay bitmap through ResourceHelper, keeps it in overlayCache, and places a
 * JournalView from JournalViewFactory inside a template region scaled to fit its container. Photo
 * and caption taps on the front page open the photo picker or the text editor; the skipPageReset
 * and skipViewRefresh flags let the next hide, show or resume skip its usual page reset or preview
 * rebuild once. The quantity picker and purchase button feed doAddOrder, which writes the cached
 * JournalItem and its quantity into the cart item, while visibility changes resync the selected
 * cart item, save the JournalItem to file and apply a removal queued by cleanSelectedUpsellItem.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.caption;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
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
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalCaption;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItem;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.journal.view.JournalView;
import com.alnoro.freeprints.workflow.pages.upsell.journal.view.JournalViewFactory;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.planetart.fpes.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;

/**
 * Implements the clean listener so UpsellManager can queue a removal; the fragment registers
 * itself in procDoAddOrder and unregisters in doRemoveOrder.
 */
public class JournalUpsellFragment extends UpsellBaseFragment
    implements UpsellManager.CleanUpsellItemListener
{
    /**
     * Containers for the read-only front and back previews; createJournalView fills each one.
     */
    private ViewGroup frontViewStub;

    private ViewGroup backViewStub;

    /**
     * Tappable headers that switch the pager to page 0 or page 1.
     */
    private RelativeLayout frontLayout;

    private RelativeLayout backLayout;

    /**
     * Boxes whose background marks the selected side; after page 0 or 1 is selected, only that
     * side's box carries the highlight drawable.
     */
    private LinearLayout frontMugLayout;

    private LinearLayout backMugLayout;

    private LinearLayout chooseQuantityLayout;

    private AppCompatButton purchaseButton;

    private TextView quantityText;

    private TextView quantityLabel;

    private TextView quantityNameText;

    private TextView frontText;

    private TextView backText;

    private List<UpsellProductRegistry.UpsellSku> skus;

    /**
     * Set when an order is added or a deals cart item is found in onCreateView; while it is set,
     * updateButtons leaves the controls as they are.
     */
    private boolean hasCartItem = false;

    /**
     * Set by cleanSelectedUpsellItem; the queued doRemoveOrder runs in the next onResume or shown
     * onHiddenChanged, which then clear it.
     */
    private boolean removeOrderPending = false;

    private String templateId;

    /**
     * Read-only previews returned by createJournalView, null when no template is found; the front
     * one is refreshed after every photo change in the pager.
     */
    private JournalView frontJournalView;

    private JournalView backJournalView;

    /**
     * True by default. Click handlers that leave for the picker or text editor clear it, so the
     * next hide or resume skips returning to page 0; that step then sets it back to true.
     */
    private boolean skipPageReset = true;

    /**
     * True by default. Cleared before opening the text editor, so the next show skips rebuilding
     * both previews and only restores the flag.
     */
    private boolean skipViewRefresh = true;

    /**
     * Prefix of the preferences key that stores the last measured pager item height.
     */
    private static final String prefKeyPrefix = "a";

    /**
     * Positions the photo area of a pager page. The template region is scaled by the fit-center
     * factor s and offset by x0 and y0, which centre the scaled template in the item; on page 1
     * the region first moves 24 template units left. Example: a 1000x800 item, a 500x400 template
     * and s = 2 give x0 = y0 = 0, so a region with left 50 lands at leftMargin 100. The resulting
     * size is also stored in preferences as the journal base width and height.
     */
    private FrameLayout.LayoutParams layoutPhotoView(int width, int height, UpsellTemplate2 tem, RelativeLayout photoViewLayout, int page) {
        RectF sf = new RectF(tem.region);
        if (page == 1) {
            sf.left = tem.region.left - 24.f;
            sf.right = tem.region.right - 24.f;
        }

        float s = AndroidUtils.getScaleForFitCenter(width, height, tem.width, tem.height);
        int x0 = (int) ((width - tem.width * s) * .5f);
        int y0 = (int) ((height - tem.height * s) * .5f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)((0 + sf.width()) * s), (int)((0 + sf.height()) * s));
        params.leftMargin = (int)((0 + sf.left - 0) * s) + x0;
        params.topMargin = (int)((0 + sf.top - 0) * s) + y0;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        photoViewLayout.setLayoutParams(params);
        AppPreferences.instance().putInt("journal_base_width", params.width);
        AppPreferences.instance().putInt("journal_base_height", params.height);
        return params;
    }

    /**
     * Builds a preview of one side inside a stub: shows the spinner until the overlay is ready,
     * places photoViewLayout over the padded, scaled template region and puts a locked JournalView
     * in it. It reads the stub's current width and height, so it needs a laid-out stub. Returns
     * null when TemplateManager has no template for templateId.
     */
    private JournalView createJournalView(final ViewGroup journalView, final int page) {
        UpsellTemplate2 ut = UpsellTemplate2.createUpsellTemplate(null,
                SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0F, 1.0F, 105),
                UpsellManager.getInstance().getProductInfo().getType());
        final FrameLayout templateContainer = (FrameLayout) journalView.findViewById(R.id.template_container);
        // The spinner is found by position as the second child, so the layout's child order
        // matters.
        final ProgressBar progressBar = (ProgressBar) journalView.getChildAt(1);
        final ImageView photoOverlay = (ImageView) journalView.findViewById(R.id.photo_overlay);
        final RelativeLayout photoViewLayout = (RelativeLayout) journalView.findViewById(R.id.photo_view_layout);

        templateContainer.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Sizes the overlay to the container's current size before any bitmap arrives.
        photoOverlay.getLayoutParams().width = templateContainer.getWidth();
        photoOverlay.getLayoutParams().height = templateContainer.getHeight();
        photoOverlay.setImageBitmap(null);
        photoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

        final String overlayUrl = getOverlayUrl(page);
        // The tag records which URL this view expects; the load callback compares against it, so a
        // late bitmap for an earlier URL is not shown.
        photoOverlay.setTag(overlayUrl);
        // Previews use the key suffix "+=+" plus the page while pager pages use "+++", so the two
        // never share cache entries even for the same URL and page.
        if (overlayCache.get(overlayUrl + "+=+" + page) == null) {
            ResourceHelper.getInstance().loadImage(overlayUrl, new ImageSize(ut.width, ut.height), new ResourceHelper.OnImageLoadedListener()
            {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage)
                {
                    if (loadedImage != null && overlayUrl.equals(photoOverlay.getTag().toString())) {
                        templateContainer.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        photoOverlay.setImageBitmap(loadedImage);
                        // Guards the put because the callback can arrive after the fragment's
                        // state has changed.
                        if (overlayCache != null)
                            overlayCache.put(overlayUrl + "+=+" + page, loadedImage);
                    }
                }
            });
        } else {
            templateContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            photoOverlay.setImageBitmap(overlayCache.get(overlayUrl + "+=+" + page));
        }

        RectF sf = new RectF(ut.region);
        // Pads the region by 6 units left and right, 2 on top and 12 at the bottom before scaling.
        sf.left -= 6; sf.top -= 2; sf.right += 6; sf.bottom += 12;
        RectF of = new RectF(sf);
        // The back preview mirrors the padded region horizontally. Example: template width 1000
        // and padded region 100 to 400 give a back region from 600 to 900, keeping the width of
        // 300.
        if (page == 1) {
            sf.left = ut.width - of.right;
            sf.right = sf.left + of.width();
        }

        // Same fit-center placement as layoutPhotoView, but the offsets stay floats until the
        // final cast to margins.
        float s = AndroidUtils.getScaleForFitCenter(journalView.getWidth(), journalView.getHeight(), ut.width, ut.height);
        float x0 = (journalView.getWidth() - ut.width * s) * .5f;
        float y0 = (journalView.getHeight() - ut.height * s) * .5f;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(sf.width() * s), (int)(sf.height() * s));
        params.leftMargin = (int)(sf.left * s + x0);
        params.topMargin = (int)(sf.top * s + y0);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        photoViewLayout.setLayoutParams(params);

        LayoutTemplate tmpl = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (tmpl != null) {
            JournalViewFactory jvf = JournalViewFactory.getInstance();
            // Built with page index 0 or 1 and no edit listener, then locked against editing,
            // touch and input.
            JournalView jtv = jvf.getView(getActivity(), tmpl, params.width, params.height, new JournalView.ItemListener(false, true, false, false, page == 0 ? 0 : 1), null);
            jtv.setEditable(false);
            jtv.enableTouch(false);
            jtv.setEnabled(false);
            // Clearing first keeps a single JournalView per stub when onHiddenChanged rebuilds the
            // preview.
            photoViewLayout.removeAllViews();
            photoViewLayout.addView(jtv);
            return jtv;
        }

        return null;
    }

    // Overlay image URL for the front (page 0) or back side.
    private String getOverlayUrl(int page) {
        // Defaults to the first SKU's frame URL. The template's "front" or "back" overlay is used
        // only when a JournalItem is cached for templateId, and an empty overlay entry falls back
        // to the same frame URL.
        UpsellProductRegistry.UpsellSku ps = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
        String url = ps.getFrameLUrl();
        JournalItem item = JournalItemCache.getInstance().getJournalItem(templateId);
        String templateCdnUrl = null;
        if (item != null) {
            templateCdnUrl = !TextUtils.isEmpty(TemplateManager.getInstance().getOverlays().get(page == 0 ? "front" : "back")) ? TemplateManager.getInstance().getOverlays().get(page == 0 ? "front" : "back") : ps.getFrameLUrl();
        }
        if (templateCdnUrl != null) {
            url = templateCdnUrl;
        }
        return url;
    }

    /**
     * 初使化Click事件处理
     */
    private void initClickHandlers() {
        // Both previews are built in runnables posted to their stubs so createJournalView runs
        // after onCreateView, where the stubs are not yet measured and report zero size.
        frontViewStub.post(new Runnable() {
            @Override
            public void run() {
                frontJournalView = createJournalView(frontViewStub, 0);
            }
        });
        // setFlags replaces all of the paint's flags, which is why anti-aliasing is switched back
        // on right after.
        frontText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        frontText.getPaint().setAntiAlias(true);
        backViewStub.post(new Runnable() {
            @Override
            public void run() {
                backJournalView = createJournalView(backViewStub, 1);
            }
        });
        backText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backText.getPaint().setAntiAlias(true);

        // Header taps only move the pager; the page change listener then updates the highlight and
        // refreshes the page.
        frontLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(1);
            }
        });
    }

    /**
     * Replaces ViewPager's private mScroller through reflection with a DurationScroller, so page
     * scrolls driven by the scroller take the given duration. If the field cannot be found or set,
     * the exception is logged and the pager keeps its own scroller.
     */
    private void setScrollDuration(ViewPager vp, int duration) {
        try {
            Field mScroller = null;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            DurationScroller scroller = new DurationScroller(vp.getContext(),
                    new AccelerateInterpolator());
            mScroller.set(vp, scroller);
            scroller.setDuration(duration);
        } catch (NoSuchFieldException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Installs the front/back adapter and the fading transformer, selects page 0 after a 10 ms
     * delay, and listens for page changes to move the highlight and refresh the selected page's
     * photo.
     */
    protected void initPageView()
    {
        pagerAdapter = new ProductPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource(R.drawable.empty);
        viewPager.setPageTransformer(true, new SlidePageTransformer());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null check covers the delayed runnable firing when viewPager is no longer
                // set.
                if (viewPager != null)
                    viewPager.setCurrentItem(0);
            }
        }, 10);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Positions other than 0 and 1 leave both boxes unchanged but still reach the
                // refresh.
                switch (position) {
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

                refreshViewPagerItemView(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        setScrollDuration(viewPager, 500);
    }

    /**
     * Sets up one pager page: loads and caches its overlay, positions the photo area with
     * layoutPhotoView and fills it with an editable JournalView tagged with its page number. Only
     * page 0 gets an EditListener, so only the front page wires photo and caption clicks here.
     */
    @Override
    public void initOverlayControls(final ViewGroup itemView, final UpsellTemplate2 tem, int itemWidth, int ItemHight, final int page) {
        // The stored height is replaced whenever it differs from itemView's height, so height
        // always ends up equal to itemView.getHeight(); the preference only keeps the last
        // measured value.
        int cachedHorizontalItemHeight = AppPreferences.instance().getInt(prefKeyPrefix + " - photoViewHeight", 0);
        if (cachedHorizontalItemHeight == 0 || cachedHorizontalItemHeight != itemView.getHeight()) {
            cachedHorizontalItemHeight = itemView.getHeight();
            AppPreferences.instance().putInt(prefKeyPrefix + " - photoViewHeight", cachedHorizontalItemHeight);
        }
        final int width = itemView.getWidth();
        final int height = cachedHorizontalItemHeight;
        final FrameLayout templateContainer = (FrameLayout) itemView.findViewById(R.id.template_container);
        final ProgressBar progressBar = (ProgressBar) itemView.getChildAt(1);
        final ImageView photoOverlay = (ImageView) itemView.findViewById(R.id.photo_overlay);
        final RelativeLayout photoViewLayout = (RelativeLayout) itemView.findViewById(R.id.photo_view_layout);

        templateContainer.setVisibility(View.INVISIBLE);
        // The container's height is forced to the item height before the overlay loads.
        templateContainer.getLayoutParams().height = height;
        progressBar.setVisibility(View.VISIBLE);
        photoOverlay.setImageBitmap(null);
        photoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // loading overlay image.
        final String overlayUrl = getOverlayUrl(page);
        photoOverlay.setTag(overlayUrl);
        // Uses the "+++" key suffix, kept apart from the preview entries.
        if (overlayCache.get(overlayUrl + "+++" + page) == null) {
            ResourceHelper.getInstance().loadImage(overlayUrl, new ImageSize(tem.width, tem.height), new ResourceHelper.OnImageLoadedListener()
            {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage)
                {
                    if (loadedImage != null && overlayUrl.equals(photoOverlay.getTag().toString())) {
                        templateContainer.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        photoOverlay.setImageBitmap(loadedImage);
                        if (overlayCache != null)
                            overlayCache.put(overlayUrl + "+++" + page, loadedImage);
                    }
                }
            });
        } else {
            templateContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            photoOverlay.setImageBitmap(overlayCache.get(overlayUrl + "+++" + page));
        }

        FrameLayout.LayoutParams params = layoutPhotoView(width, height, tem, photoViewLayout, page);

        LayoutTemplate tmpl = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (tmpl != null) {
            JournalViewFactory jvf = JournalViewFactory.getInstance();
            // Page 0 passes true for three ItemListener flags and an EditListener; page 1 passes
            // false and null.
            JournalView jtv = jvf.getView(getActivity(), tmpl, params.width, params.height, new JournalView.ItemListener(page == 0, true, page == 0, page == 0, page == 0 ? 0 : 1),
             page == 0 ? new JournalView.EditListener()
             {
                 @Override
                 public void onImageLoadingStarted(JournalView jv) {
                     // Touch is enabled as soon as the image starts loading, before the click
                     // handlers exist.
                     jv.enableTouch(true);
                 }

                 @Override
                 public void onImageLoadingComplete(final JournalView jv) {
                     // Click handlers are attached only after the image has loaded. Both photo
                     // listeners, this one for the view and the next for ImageTouchView, open the
                     // single-choice picker and refresh the front preview once the new photo
                     // arrives.
                     jv.addPhotoClickListener(new View.OnClickListener()
                     {
                         @Override
                         public void onClick(View clickView)
                         {
                             // Clearing skipPageReset before leaving keeps the following hide or
                             // resume from jumping back to page 0.
                             skipPageReset = false;
                             selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, itemView, jv, templateId, new JournalView.PhotoLoadListener()
                             {
                                 @Override
                                 public void onPhotoLoadingStarted(JournalView journalView)
                                 {

                                 }

                                 @Override
                                 public void onPhotoLoadingFailed(JournalView journalView)
                                 {

                                 }

                                 @Override
                                 public void onPhotoLoadingComplete(JournalView journalView)
                                 {
                                    if (frontJournalView != null)
                                        frontJournalView.refresh();
                                 }
                             });
                         }
                     });

                     jv.addPhotoClickListener(new ImageTouchView.OnImageClickListener()
                     {
                         @Override
                         public void onClick(View clickView)
                         {
                             skipPageReset = false;
                             selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, itemView, jv, templateId, new JournalView.PhotoLoadListener()
                             {
                                 @Override
                                 public void onPhotoLoadingStarted(JournalView journalView){

                                 }

                                 @Override
                                 public void onPhotoLoadingFailed(JournalView journalView){

                                 }

                                 @Override
                                 public void onPhotoLoadingComplete(JournalView journalView)
                                 {
                                    if (frontJournalView != null)
                                        frontJournalView.refresh();
                                 }
                             });
                         }
                     });

                     // A caption tap on a page without a photo asks for a photo first; with a
                     // photo it opens the text editor at the current pager item. Both flags are
                     // cleared so that coming back skips the page reset and the preview rebuild.
                     jv.addCaptionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View clickView) {
                                    skipViewRefresh = false;
                                    skipPageReset = false;
                                    if (!jv.isPhotoAdded()) {
                                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, itemView, jv, templateId, new JournalView.PhotoLoadListener() {
                                            @Override
                                            public void onPhotoLoadingStarted(JournalView journalView) {

                                            }

                                            @Override
                                            public void onPhotoLoadingFailed(JournalView journalView) {

                                            }

                                            @Override
                                            public void onPhotoLoadingComplete(JournalView journalView) {
                                                if (frontJournalView != null)
                                                    frontJournalView.refresh();
                                            }
                                        });
                                    } else {
                                        ((UpsellTemplateActivity)getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                                    }
                                }
                            });

                     // Set touch enlargement area.
                     enlargeTouchArea(templateContainer, jv.getImageTouchView());
                 }

                 @Override
                 public void onImageLoadingFailed(JournalView jv) {
                 }
             } : null);
            jtv.setEditable(true);
            jtv.enableTouch(true);
            jtv.setEnabled(true);
            // refreshViewPagerItemView matches on this page tag.
            jtv.setTag(page);
            // Any photo change in a pager page re-renders the front preview's photo, including
            // changes made on page 1.
            jtv.setPhotoChangedListener(new JournalView.PhotoChangeListener() {
                @Override
                public void imageChanged(View view) {
                    if (frontJournalView != null) {
                        frontJournalView.refreshPhoto(false, null);
                    }
                }
            });
            // Clearing first keeps a single JournalView per page when the page is set up again.
            photoViewLayout.removeAllViews();
            photoViewLayout.addView(jtv);
        }
    }

    /**
     * Left empty here; onCreateView, procDoAddOrder and doRemoveOrder call it after order state
     * changes.
     */
    public void updateAddToOrderButton()
    {

    }

    /**
     * Left empty here; called alongside updateAddToOrderButton after order state changes.
     */
    public void updateNothanksContinueButton()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncCartItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_journal, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        frontLayout = (RelativeLayout) rootView.findViewById(R.id.front_layout);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.back_layout);
        frontMugLayout = (LinearLayout) rootView.findViewById(R.id.front_mug_layout);
        backMugLayout = (LinearLayout) rootView.findViewById(R.id.back_mug_layout);
        frontViewStub = (ViewGroup) rootView.findViewById(R.id.front_view_stub);
        backViewStub = (ViewGroup) rootView.findViewById(R.id.back_view_stub);
        chooseQuantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        quantityNameText = (TextView) rootView.findViewById(R.id.choose_quantity_name);
        purchaseButton = (AppCompatButton) rootView.findViewById(R.id.button_purchase);
        frontText = (TextView) rootView.findViewById(R.id.front_txt);
        backText = (TextView) rootView.findViewById(R.id.back_txt);
        // Capacity is 4 entries per overlay, or 10 when TemplateManager has no overlays; for
        // example, 2 overlays give room for 8 bitmaps.
        overlayCache = new LruCache<>(TemplateManager.getInstance().getOverlays().size() <= 0 ? 10 : 4 * TemplateManager.getInstance().getOverlays().size());
        initPageView();
        initClickHandlers();

        // [deals] select an upsell item, if there are some in the cart
        UpsellManager.getInstance().getProductInfo();
        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        productSku = skus.get(0);
        String defk = UpsellManager.getInstance().getDefKey();
        String k = defk;
        int sel = 1; // select 1 by default, or the one if partly customer edited before
        // Only when opened from deals with journal items in the cart: the first item becomes the
        // selected one, and its first frame-upsell key and quantity seed k and the quantity text.
        if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.JOURNAL) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.JOURNAL).size() > 0) {
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.JOURNAL).get(0));
            selectedItem = UpsellManager.getInstance().getSelectedCartItem();
            List<String> ft = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.JOURNAL);
            k = ft.get(0);
            sel = selectedItem.getFrameUpsellQuantity(k);
            quantityText.setText(sel + "");
            hasCartItem = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }

        // Picks the SKU whose key equals k. With no match, productSku stays the first SKU; a null
        // or empty k stops the search at once.
        for (UpsellProductRegistry.UpsellSku ps : skus) {
            if (k == null || k.isEmpty())
                break;
            if (k.equals(ps.getKey())) {
                productSku = ps;
            }
        }

        // Runs after the cart branch, so the JournalItem's quantity overwrites the text set there.
        // A stored 0 is shown as 1, and without a JournalItem the screen shows 1 journal.
        JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
            if (journalItem != null) {
                quantityLabel.setText(journalItem.getQuantity() > 1 ? R.string.TXT_JOURNALS : R.string.TXT_JOURNAL);
                quantityText.setText(String.valueOf(journalItem.getQuantity() == 0 ? 1 : journalItem.getQuantity()));
            } else {
                quantityLabel.setText(R.string.TXT_JOURNAL);
                quantityText.setText(String.valueOf(1));
            }

        chooseQuantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                // The dialog starts from the number currently shown and writes its result both to
                // the text and to the cached JournalItem, which must exist for templateId.
                UpsellQuantityDialog dialog = new UpsellQuantityDialog();
                dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int count, String type) {
                        quantityText.setText("" + count);
                        quantityLabel.setText(count > 1 ? R.string.TXT_JOURNALS : R.string.TXT_JOURNAL);
                        JournalItemCache.getInstance().getJournalItem(templateId).setQuantity(count);
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putInt("count", Integer.parseInt(quantityText.getText().toString()));
                bundle.putString("type", "count");
                dialog.setArguments(bundle);
                dialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                // On false, doAddOrder has shown the caption warning, whose Proceed button
                // performs the add and navigation itself.
                if (doAddOrder()) {
                    ((UpsellTemplateActivity)getActivity()).GotoNext();
                }
            }
        });

        return rootView;
    }

    private void updateButtons() {
        // Once hasCartItem is set, the controls keep their current enabled state.
        if (!hasCartItem) {
            // only allow ordering while a cart item is selected
            quantityText.setEnabled(selectedItem != null);
            quantityLabel.setEnabled(selectedItem != null);
            chooseQuantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
        }
    }

    @Override
    public void checkoutEnable(boolean enable) {
    }

    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap bitmap, ViewGroup itemView, ViewGroup.LayoutParams params,
            ImageTouchView photoView, boolean forceReload) {
    }

    @Override
    public boolean doAddOrder() {
        JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
        if (journalItem != null && journalItem.isDefualtCaption(0)) {
            showEditWarning();
            return false;
        }
        procDoAddOrder();
        return true;
    }

    /**
     * Writes the order from the quantity text and productSku. Nothing is written when the quantity
     * is 0 or less, no SKU is chosen, or no JournalItem is cached. Otherwise the cart item gets
     * the SKU key, the quantity and the default photo's edit info, and the JournalItem gets the
     * quantity and the SKU's colour before it is stored in the cart.
     */
    public void procDoAddOrder() {
        Cart.CartItem citem = selectedItem;
        String k;
        UpsellProductRegistry.UpsellSku ps = productSku;
        // parseInt relies on the text holding a number, as set by onCreateView, onHiddenChanged
        // and the quantity dialog.
        int qty = Integer.parseInt(quantityText.getText().toString());
        if (qty > 0 && ps != null) {
            k = ps.getKey();
            JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
            if (journalItem == null) return;

            // add default caption for the customer.
            JournalCaption defaultCaption = journalItem.getDefaultCaption();
            // An untouched, empty default caption is filled from the template's default caption
            // slot; a JSONException there is logged and the caption stays empty.
            if (defaultCaption != null && !defaultCaption.isLocalEdited() && TextUtils.isEmpty(defaultCaption.getContent())) {
                LayoutTemplate tmpl = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
                if (tmpl != null) {
                    try {
                        defaultCaption.setContent(tmpl.getDefaultCaptionSlot().fontStyleName);
                    } catch (JSONException ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                }
            }
            citem.setPCUCountAndEditInfo(k, qty, journalItem.getDefaultPhoto().getEditInfo());
            journalItem.setQuantity(qty);
            journalItem.setColor(ps.getColor());
            Cart.getInstance().setJournalItem(journalItem);

            hasCartItem = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        // Registering here lets a later cleanSelectedUpsellItem queue doRemoveOrder; it runs even
        // when nothing was written.
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
    }

    /**
     * Makes UpsellManager's selection match the cached JournalItem. Its first cart item becomes
     * selected and is added to the cart; without a JournalItem or a cart item, the selection is
     * cleared and selectedItem becomes null.
     */
    private void syncCartItem() {
        JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
        if (journalItem == null) {
            UpsellManager.getInstance().cleanSelectedItem();
            selectedItem = null;
            return;

        }
        Cart.CartItem citem = journalItem.getCartItem(0);
        if (citem == null) {
            UpsellManager.getInstance().cleanSelectedItem();
            selectedItem = null;
        } else {
            UpsellManager.getInstance().setSelectedCartItem(citem);
            selectedItem = UpsellManager.getInstance().getSelectedCartItem();
            Cart.getInstance().addItem(citem);
        }
    }

    /**
     * Removes the SKU's count and edit info from the selected cart item when both exist, then
     * always clears hasCartItem and unregisters the clean listener.
     */
    public void doRemoveOrder() {
        String k;
        Cart.CartItem citem = selectedItem;
        UpsellProductRegistry.UpsellSku ps = productSku;
        if (ps != null && citem != null) {
            k = ps.getKey();
            citem.deletePCUCountAndEditInfo(k);
        }
        hasCartItem = false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }
    
    /**
     * Finds the pager child whose JournalView carries the tag page and refreshes its photo,
     * stopping at the first match. Children without a tag are skipped; any exception, such as a
     * child whose first photo-layout child is not a JournalView, is logged and ends the search.
     */
    public void refreshViewPagerItemView(int page) {
        try {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                ViewGroup itemView = (ViewGroup) viewPager.getChildAt(i);
                RelativeLayout photoViewLayout = (RelativeLayout) itemView.findViewById(R.id.photo_view_layout);
                JournalView jvl = (JournalView) photoViewLayout.getChildAt(0);
                if (jvl.getTag() == null || (Integer.parseInt(jvl.getTag().toString()) != page)) continue;

                jvl.refreshPhoto(false, null);

                break;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    ViewGroup itemView = (ViewGroup) viewPager.getChildAt(i);
                    RelativeLayout photoViewLayout = (RelativeLayout) itemView.findViewById(R.id.photo_view_layout);
                    JournalView jvl = (JournalView) photoViewLayout.getChildAt(0);
                    if (jvl != null) {
                        jvl.refreshTemplate(templateId);
                    }
                }
                syncCartItem();
                updateButtons();
                // Runs after syncCartItem so the removal acts on the freshly selected cart item.
                if (removeOrderPending) {
                    doRemoveOrder();
                    removeOrderPending = false;
                }
                JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(templateId);
                quantityLabel.setText(journalItem.getQuantity() > 1 ? R.string.TXT_JOURNALS : R.string.TXT_JOURNAL);
                quantityText.setText(String.valueOf(journalItem.getQuantity() == 0 ? 1 : journalItem.getQuantity()));


                if (skipViewRefresh) {
                    frontJournalView = createJournalView(frontViewStub, 0);
                    backJournalView = createJournalView(backViewStub, 1);
                } else {
                    skipViewRefresh = true;
                }
            } else {

                if (skipPageReset) {
                    // Runs 300 ms later, outside the surrounding try, so it logs its own
                    // exceptions.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                                backMugLayout.setBackground(null);
                                viewPager.setCurrentItem(0);
                            } catch (Exception ex) {
                                ThrowableExtension.printStackTrace(ex);
                            }
                        }
                    }, 300);
                } else {
                    skipPageReset = true;
                }
                // Saved on every hide, whichever flag branch ran.
                JournalItemCache.getInstance().saveJournalItemToFile(templateId);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        JournalItemCache.getInstance().saveJournalItemToFile(templateId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateButtons();
        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ViewGroup itemView = (ViewGroup) viewPager.getChildAt(i);
            RelativeLayout photoViewLayout = (RelativeLayout) itemView.findViewById(R.id.photo_view_layout);
            if (photoViewLayout.getChildCount() > 0) {
                View jvl = photoViewLayout.getChildAt(0);
                if (jvl != null && jvl instanceof JournalView) {
                    ((JournalView) jvl).refreshTemplate(templateId);
                }
            }
        }

        if (skipPageReset) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                    backMugLayout.setBackground(null);
                    break;
                case 1:
                    frontMugLayout.setBackground(null);
                    backMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                    break;
            }
        } else {
            skipPageReset = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns the pager's slide into a crossfade. Each page is shifted back over the pager's own
     * offset so all pages stay in place, and opacity follows the distance from the centre.
     */
    public static class SlidePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            onPreTransform(page, position);
            onTransform(page, position);
            onPostTransform(page, position);
        }

        protected boolean hideOffscreenPages() {
            return true;
        }

        /**
         * Returning false makes onPreTransform cancel the pager's horizontal slide.
         */
        protected boolean isPagingEnabled() {
            return false;
        }

        /**
         * Resets rotation, scale, pivot and vertical offset before each frame. With
         * hideOffscreenPages true, pages one full page or more away become transparent, and every
         * page is disabled.
         */
        protected void onPreTransform(View page, float position) {
            final float width = page.getWidth();

            page.setRotationX(0);
            page.setRotationY(0);
            page.setRotation(0);
            page.setScaleX(1);
            page.setScaleY(1);
            page.setPivotX(0);
            page.setPivotY(0);
            page.setTranslationY(0);
            page.setTranslationX(isPagingEnabled() ? 0f : -width * position);

            if (hideOffscreenPages()) {
                page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
                page.setEnabled(false);
            } else {
                page.setEnabled(true);
                page.setAlpha(1f);
            }
        }

        /**
         * Example: position 0.25 gives alpha 0.75 and a translation of minus a quarter width,
         * which holds the page where the centred page sits.
         */
        protected void onTransform(View page, float position) {
            final float width = page.getWidth();

            // use translation to focus on single view
            page.setTranslationX(-position * width);

            if (position <= -1f || position >= 1f) {
                page.setAlpha(0f);
            } else if (position == 0f) {
                page.setAlpha(1f);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                page.setAlpha(1f - Math.abs(position));
            }
        }

        /**
         * Only pages within 0.99 of the centre stay visible; at 0.995 the page is hidden even
         * though onTransform gave it an alpha of 0.005.
         */
        protected void onPostTransform(View page, float position) {
            page.setVisibility(position > -0.99F && position < 0.99F ? View.VISIBLE : View
                    .INVISIBLE);
        }
    }

    @Override
    public void cleanSelectedUpsellItem()
    {
        removeOrderPending = true;
    }

    /**
     * Ignores any duration passed to startScroll and uses the one from setDuration, which is 0
     * until set; setScrollDuration sets it right after installing the scroller.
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
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    /**
     * Proceed adds the order with the default caption and moves to the next step. Back clears both
     * one-shot flags and opens the text editor for the current page. Exceptions while building or
     * showing the dialog are logged.
     */
    private void showEditWarning() {
        try {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.TXT_JOURNAL_WARNING_TXT_EDIT)
                    .setPositiveButton(R.string.TXT_PROCEED, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            procDoAddOrder();
                            ((UpsellTemplateActivity)getActivity()).GotoNext();
                        }
                    })
                    .setNegativeButton(R.string.TXT_BACK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            skipViewRefresh = false;
                            skipPageReset = false;
                            ((UpsellTemplateActivity)getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    @Override
    protected void release() {
        super.release();
        pagerAdapter = null;
        frontJournalView = null;
        backJournalView = null;
        System.gc();
    }

    /**
     * Key for JournalItemCache, TemplateManager and text editing; onCreate already reads it, so it
     * must be set before the fragment is created.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
