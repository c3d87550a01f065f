/*
 * Shows an endlessly wrapping horizontal carousel of mug template previews for an upsell screen,
 * with a banner, a purchase button and a decline link. Template names come from the first SKU of
 * the upsell product info. The adapter reports Integer.MAX_VALUE items and maps each position to a
 * template by modulo, and setupPager starts far into that range so the user can scroll both ways.
 * Each bound cell loads an overlay image and then builds a non-interactive MugView sized to the
 * template region. A custom snap helper centers cells and steps a fling from the last idle
 * position recorded by the scroll listener, and purchase or item clicks pass the snapped template
 * name to the hosting UpsellTemplateActivity.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.caption;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ItemClickSupport;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplateActivity;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItem;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugViewFactory;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpsellMugPagerFragment extends BaseFragment {

    private static final String TAG = "c";

    /**
     * Runs the delayed snap-helper attach and pager reveal; release() sets it to null and
     * setupPager recreates it if needed.
     */
    private Handler handler = new Handler ();
    protected ImageView bannerImage;
    protected RecyclerView pager;
    protected TemplateAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView noThanksText;
    private AppCompatButton purchaseButton;
    /**
     * The adapter is given this same list object, so refilling it in loadSkuData changes what the
     * adapter binds as well as what the click handlers look up.
     */
    protected ArrayList<String> templateNames = new ArrayList<String> ();

    protected View rootView;
    private LinearSnapHelper snapHelper;

    /**
     * Adapter position of the snapped child, recorded each time scrolling goes idle;
     * CenterSnapHelper.findTargetSnapPosition steps one position from it on a fling.
     */
    private int currentPosition;
    private List<UpsellProductRegistry.UpsellSku> skus;
    /**
     * First SKU of the product; set only when the SKU list is non-empty, and supplies the default
     * overlay URL.
     */
    private UpsellProductRegistry.UpsellSku sku;
    private ProgressDialog progressDialog;


    /**
     * Maps an endless adapter position to a template index, e.g. 3 templates and position 15002
     * give 15002 % 3 = 2. An empty list would divide by zero, so callers check isEmpty first, as
     * the item click listener does.
     */
    private int getPositionInList(int position) {
        return position % templateNames.size ();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate (R.layout.fragment_upsell_mug_viewpager, container, false);
        rootView.setBackgroundColor (Color.WHITE);
        bannerImage = (ImageView) rootView.findViewById (R.id.image_banner);
        pager = (RecyclerView) rootView.findViewById (R.id.pager);
        purchaseButton = (AppCompatButton) rootView.findViewById (R.id.button_purchase);
        noThanksText = (TextView) rootView.findViewById (R.id.txt_nothanks);
        progressDialog = new ProgressDialog (getActivity ());
        // Must run before setupPager, because the adapter and the initial scroll position both
        // depend on the filled templateNames list.
        loadSkuData ();
        // a) Load banner
        AndroidUtils.initBannerTopMargin (UpsellManager.getInstance ().getProductInfo (), bannerImage);
        String bannerUri = UpsellManager.getInstance ().getProductInfo ().getBannerUrl ();
        ResourceHelper.getInstance ()
                .loadImage (bannerUri, bannerImage, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // Scales the banner to the full screen width while keeping its aspect
                        // ratio, e.g. width 1080 and a 750x250 image give height 1080 * 250 / 750
                        // = 360. When no bitmap arrives, the existing params are reapplied
                        // unchanged.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams ();
                        if (loadedImage != null) {
                            params.width = AndroidUtils.getScreenWidth (UpsellMugPagerFragment.this.getActivity ());
                            params.height = (AndroidUtils.getScreenWidth (UpsellMugPagerFragment.this.getActivity ()) * loadedImage.getHeight ())
                                    / loadedImage.getWidth ();
                        }
                        view.setLayoutParams (params);
                        ImageView imageView = (ImageView) view;
                        imageView.setScaleType (ImageView.ScaleType.FIT_XY);

                        if (params.height > 10) {
                            int delta = Math.abs (bannerImage.getHeight () - params.height);
                        }
                    }
                });

        // b) Load preview pages
        setupPager ();

        // c) UI Events
        noThanksText.getPaint ().setFlags (Paint.UNDERLINE_TEXT_FLAG);
        // The decline text is drawn underlined with anti-aliasing so it reads as a link.
        noThanksText.getPaint ().setAntiAlias (true);
        noThanksText.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the text equals the localized no-thanks string. With a cart item
                // already selected it asks for cancel confirmation; otherwise it refuses the
                // upsell directly.
                if (RegionConfig.getString (R.string.TXT_NO_THANKS).equals (noThanksText.getText ()
                        .toString ())) {
                    if (UpsellManager.getInstance ().getSelectedCartItem () != null) {
                        ((UpsellTemplateActivity) getActivity ()).showCancelDlg ();
                    } else {
                        ((UpsellTemplateActivity) getActivity ()).refuseUpsell ();
                    }
                }
            }
        });

        purchaseButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Resolves the snapped cell to its template index and opens the designer for
                    // it. If nothing is snapped, or the template list is empty so getRawPosition
                    // gives -1 and get(-1) throws, the exception is caught and logged and nothing
                    // opens.
                    View selectedView = snapHelper.findSnapView (layoutManager);
                    RecyclerView.ViewHolder selectedVH = pager.findContainingViewHolder (selectedView);
                    int rawPosition = adapter.getRawPosition (selectedVH);
                    ((UpsellTemplateActivity) getActivity ()).setTemplateId (templateNames.get (rawPosition));
                    ((UpsellTemplateActivity) getActivity ()).jumpToDesign (templateNames.get (rawPosition));
                } catch (Exception e) {
                    e.printStackTrace ();
                }

            }
        });

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged (hidden);
        // On becoming visible again, rebinds only the centered cell, so its overlay and preview
        // are rebuilt from the current MugItemCache state.
        if (!hidden) {
            try {
                View selectedView = snapHelper.findSnapView (layoutManager);
                TemplateViewHolder selectedVH = (TemplateViewHolder) pager.findContainingViewHolder (selectedView);
                if (selectedVH != null) {
                    adapter.notifyItemChanged (selectedVH.getLayoutPosition ());
                }
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
    }

    @Override
    public void onNavBarStateChanged(boolean visible) {
        super.onNavBarStateChanged (visible);
        // Rebinds every cell, because onBindViewHolder reads the pager height into groupHeight,
        // and that height can change with the navigation bar.
        adapter.notifyDataSetChanged ();
    }

    @Override
    public void onResume() {
        super.onResume ();
        // Sends a tracking event on every resume, not only the first display.
        TrackerHelper.sendEvent (PurpleRainApp.getLastInstance (), "Upsell",  "Mug PriceB Screen", "", 1L);
    }

    /**
     * Binds template previews for the endless carousel; the template list is shared with the
     * fragment, and the fragment reference supplies the activity and overlay URLs.
     */
    protected class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<String> templates;
        private Fragment fragment;

        public TemplateAdapter(Fragment fragment, ArrayList<String> templates) {
            this.fragment = fragment;
            this.templates = templates;
        }

        /**
         * Stays Integer.MAX_VALUE even when templates is empty, so binding relies on
         * getRawPosition returning -1 to skip the cell.
         */
        @Override
        public int getItemCount() {
            // Endless list; positions wrap around the template list
            return Integer.MAX_VALUE;
        }

        /**
         * Uses the holder's layout position modulo the template count, e.g. position 20002 with 4
         * templates gives 2; returns -1 when there are no templates.
         */
        public int getRawPosition(RecyclerView.ViewHolder holder) {
            if (!templates.isEmpty ()) {
                return holder.getLayoutPosition () % templates.size ();
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from (fragment.getActivity ());
            View view = inflater.inflate (R.layout.item_upsell_template, parent, false);
            return new TemplateViewHolder (view, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Leaves the cell unbound when there are no templates to map to.
            if (getRawPosition (holder) < 0) {
                return;
            }
            TemplateViewHolder vh = (TemplateViewHolder) holder;
            // A template missing from remote config passes null to loadMugItemFromFile.
            LayoutTemplate template = RemoteConfig.getMugTemplate (templates.get (getRawPosition (vh)));
            MugItemCache.getInstance ()
                    .loadMugItemFromFile (template == null ? null : template.getTemplateId ());
            // Refreshed on every bind because the parent height read at holder creation can be out
            // of date.
            vh.groupHeight = pager.getHeight ();

            // A mug with no photos gets its template's default color. Any failure here, such as no
            // cached item, is logged and binding continues.
            try {
                // set color
                MugItem oldItem = MugItemCache.getInstance ().getMugItem (templates.get (getRawPosition (vh)));
                if (null == oldItem.getPhotos () || oldItem.getPhotos ().size () <= 0) {
                    oldItem.setColor (oldItem.getLayoutTemplate ().getColorDefault ());
                }
            } catch (Exception e) {
                e.printStackTrace ();
            }

            // Set template view tag
            final String boundTemplate = templates.get (getRawPosition (vh));
            vh.templateContainer.setTag (boundTemplate);
            // Shows the spinner and clears the old bitmap so a recycled holder doesn't show the
            // previous template's overlay while loading.
            vh.loadingView.setVisibility (View.VISIBLE);
            vh.photoOverlay.setImageBitmap (null);
            vh.photoOverlay.setScaleType (ImageView.ScaleType.FIT_CENTER);
            // Requests the color-specific overlay at a fixed decode size; the callback runs
            // loadMugPreview only after the overlay arrives.
            ResourceHelper.getInstance ()
                    .loadImage (((UpsellMugPagerFragment) fragment).getMugOverlayUrl (templates.get (getRawPosition (vh))), new com.nostra13.universalimageloader.core.assist.ImageSize (1362, 1196), new ResourceHelper.OnImageLoadedListener() {

                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            // A failed load or a stale tag leaves the spinner visible and builds
                            // no preview.
                            if (loadedImage != null && boundTemplate.equals (vh.templateContainer.getTag ())) {
                                vh.loadingView.setVisibility (View.GONE);
                                vh.photoOverlay.setImageBitmap (loadedImage);
                                loadMugPreview (vh);
                            }

                        }
                    });
        }

        /**
         * Builds params that also position photoViewLayout, then creates a MugView of that size
         * with every view option off and editing, enabling and touch disabled, replacing any
         * earlier child.
         */
        private void loadMugPreview(final TemplateViewHolder vh) {
            FrameLayout.LayoutParams params = buildLayoutParams (vh);
            if (params == null) {
                return;
            }

            try {
                LayoutTemplate template = RemoteConfig.getMugTemplate (templates.get (getRawPosition (vh)));
                // Skips the preview when the template is unknown or the fragment is no longer
                // attached to an activity.
                if (template == null || fragment.getActivity () == null) {
                    return;
                }
                MugView mugView = MugViewFactory.getInstance ()
                        .getView (fragment.getActivity (), template, params.width, params.height, new MugView.ViewOptions(false, false, false, false), null);
                // Removes earlier previews so repeated binds of the same holder don't stack views.
                vh.photoViewLayout.removeAllViews ();
                mugView.setEditable (false);
                mugView.setEnabled (false);
                mugView.enableTouch (false);
                vh.photoViewLayout.addView (mugView);
                vh.mugView = mugView;
            } catch (Exception ex) {
                ex.printStackTrace ();
            }
        }

        /**
         * Places the photo region inside the cell. ratio is the fit-center scale from
         * AndroidUtils, and the offsets center the scaled template. Example: a 600x900 cell, a
         * 1000x1000 template and ratio 0.6 give xOffset 0 and yOffset 150; a region at left 200,
         * top 100, size 400x300 becomes 240x180 with margins 120 and 210. Returns null when no
         * template or region exists, and the caller then skips the preview.
         */
        private FrameLayout.LayoutParams buildLayoutParams(TemplateViewHolder vh) {
            UpsellTemplate2 upsellTemplate = UpsellTemplate2.createUpsellTemplate (null,
                    SizeTypeController.createSizeDescription ("1*1",
                            1,
                            1,
                            1,
                            1f,
                            1f,
                            105),
                    UpsellManager.getInstance ()
                            .getProductInfo ()
                            .getType ());

            if (upsellTemplate == null) {
                return null;
            }
            float ratio = AndroidUtils.getScaleForFitCenter (vh.templateWidth, vh.groupHeight, upsellTemplate.width, upsellTemplate.height);
            float xOffset = (vh.templateWidth - upsellTemplate.width * ratio) / 2;
            float yOffset = (vh.groupHeight - upsellTemplate.height * ratio) / 2;
            if (upsellTemplate.region == null) {
                return null;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams ((int) (upsellTemplate.region.width () * ratio),
                    (int) (upsellTemplate.region.height () * ratio));
            params.leftMargin = (int) (upsellTemplate.region.left * ratio + xOffset);
            params.topMargin = (int) (upsellTemplate.region.top * ratio + yOffset);
            params.gravity = Gravity.TOP | Gravity.LEFT;

            ((View) vh.photoViewLayout).setLayoutParams (params);
            return params;

        }
    }

    /**
     * Sizes each cell from the pager height, capped at two thirds of the screen width, plus a left
     * padding of one sixth of that width. Example: parent height 900 on a 1080-wide screen caps
     * templateWidth at 720, padding is 120 and the item is 840 wide.
     */
    private static class TemplateViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout templateContainer;
        public RelativeLayout photoViewLayout;
        public MugView mugView;
        public int padding;
        public ProgressBar loadingView;
        public ImageView photoOverlay;
        public int templateWidth;
        public int groupHeight;
        public View itemView;

        TemplateViewHolder(View itemView, ViewGroup parent) {
            super (itemView);
            this.itemView = itemView;
            templateContainer = (FrameLayout) itemView.findViewById (R.id.template_container);
            loadingView = (ProgressBar) itemView.findViewById (R.id.loading);
            photoOverlay = (ImageView) itemView.findViewById (R.id.photo_overlay);
            photoViewLayout = (RelativeLayout) itemView.findViewById (R.id.photo_view_layout);
            templateWidth = parent.getHeight ();
            // Height at creation time only; onBindViewHolder overwrites it with the current pager
            // height.
            groupHeight = parent.getHeight ();
            int maxWidth = (int) (AndroidUtils.getScreenWidth ((FragmentActivity) parent.getContext ()) / 3.0f * 2.0f);

            if (templateWidth > maxWidth) {
                templateWidth = maxWidth;
            }
            padding = (int) (templateWidth * 1.0f / 6.0f);
            itemView.getLayoutParams ().width = templateWidth + padding;
            itemView.setPadding (padding, 0, 0, 0);
            templateContainer.getLayoutParams ().width = templateWidth;
        }
    }

    /**
     * Gives every item the same left and right offset in pixels, converted from dp; the negative
     * value used in setupPager pulls neighbouring cells toward each other.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        int spacing;

        public SpacingItemDecoration(int space) {
            spacing = AndroidUtils.dipToPixels (space);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacing;
            outRect.left = spacing;
        }

    }

    @Override
    protected void release() {
        // Drops the adapter, layout manager, snap helper and handler references. The delayed
        // runnable in setupPager checks handler for null, so after release it does not post the
        // pager reveal.
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc ();
    }

    /**
     * Defaults to the SKU frame URL, and uses the overlay mapped to the cached mug's color only
     * when a mug item exists and that entry is non-empty.
     */
    private String getMugOverlayUrl(String templateId) {
        String overlay = (sku.getFrameLUrl ());
        MugItem mugItem = MugItemCache.getInstance ().getMugItem (templateId);
        if (mugItem != null) {
            overlay = TextUtils.isEmpty(RemoteConfig.getMugOverlays().get(mugItem.getColor())) ? sku.getFrameLUrl() : RemoteConfig.getMugOverlays().get(mugItem.getColor());
        }
        return overlay;
    }

    private void loadSkuData() {
        skus = UpsellManager.getInstance ().getProductInfo ().getSkus ();
        // Clears and refills templateNames from the first SKU; with no SKUs the list stays empty
        // and sku keeps its previous value.
        templateNames.clear ();
        if (skus != null && skus.size () > 0) {
            sku = skus.get (0);
            if (sku.getTemplateNames () != null) {
                Collections.addAll (templateNames, sku.getTemplateNames ());
            }
        }
    }

    private void setupPager() {
        // a) Adapter
        adapter = new TemplateAdapter(UpsellMugPagerFragment.this, templateNames);
        pager.setAdapter (adapter);

        // b) Layout manager
        layoutManager = new LinearLayoutManager (getActivity ());
        layoutManager.setOrientation (LinearLayoutManager.HORIZONTAL);
        pager.setLayoutManager (layoutManager);

        // Start in the middle of the endless list, at the last edited template if there is one
        String lastEditTemplateId = TemplateManager.getInstance ()
                .getLastEditTemplateId ();

        // Starts 5000 laps into the endless list so both directions can scroll, e.g. 4 templates
        // with the last edited one at index 2 start at 20002, which maps back to 2. An empty list
        // starts at 0.
        if (templateNames.contains (lastEditTemplateId)) {
            int position = templateNames.indexOf (lastEditTemplateId);
            pager.scrollToPosition (templateNames.size () * 5000 + position);
        } else {
            pager.scrollToPosition (templateNames.size () * 5000);
        }

        // The pager stays invisible until the delayed runnables have attached the snap helper,
        // then shows it 200 ms later.
        pager.setVisibility (View.INVISIBLE);

        pager.addOnScrollListener (new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged (recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Records the adapter position of the snapped child when a scroll settles;
                        // the fling logic in CenterSnapHelper reads it.
                        View centerView = snapHelper.findSnapView (layoutManager);
                        int position = pager.getChildAdapterPosition (centerView);
                        currentPosition = position;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled (recyclerView, dx, dy);
            }

        });

        // Attached only after a 100 ms delay, inside the runnable below, not here.
        snapHelper = new CenterSnapHelper();
        if (handler == null) {
            handler = new Handler ();
        }
        handler.postDelayed (new Runnable() {
            @Override
            public void run() {
                snapHelper.attachToRecyclerView (pager);

                if (handler != null) {
                    handler.postDelayed (new Runnable() {
                        @Override
                        public void run() {
                            pager.setVisibility (View.VISIBLE);
                        }
                    }, 200);
                }
            }
        }, 100);

        // Negative spacing of 25 dp on each side, converted to pixels by SpacingItemDecoration.
        SpacingItemDecoration decoration = new SpacingItemDecoration(-25);
        pager.addItemDecoration (decoration);

        ItemClickSupport.addTo (pager)
                .setOnItemClickListener (new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        if (templateNames.isEmpty ()) {
                            return;
                        }
                        // A) Get raw position and target view
                        final int rawPosition = getPositionInList (position);
                        View targetView = layoutManager.findViewByPosition (position);
                        int[] snapDistance = snapHelper.calculateDistanceToFinalSnap (layoutManager, targetView);

                        // B) Scroll to target and jump to design
                        if (snapDistance[0] == 0 && snapDistance[1] == 0) {
                            // No need to scroll. Jump directly.
                            ((UpsellTemplateActivity) getActivity ()).setTemplateId (templateNames.get (rawPosition));
                            ((UpsellTemplateActivity) getActivity ()).jumpToDesign (templateNames.get (rawPosition));
                        } else {
                            // Scroll first.
                            pager.smoothScrollBy (snapDistance[0], snapDistance[1]);
                            v.postDelayed (new Runnable() {
                                @Override
                                public void run() {
                                    ((UpsellTemplateActivity) getActivity ()).setTemplateId (templateNames.get (rawPosition));
                                    ((UpsellTemplateActivity) getActivity ()).jumpToDesign (templateNames.get (rawPosition));
                                }
                            }, 200);
                        }
                    }
                });
    }

    /**
     * Snap helper for the carousel: it centers a child with a small offset, and on a fling it
     * moves one position from the last recorded idle position instead of following the velocity.
     */
    public class CenterSnapHelper extends LinearSnapHelper {

        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;

        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            // With clipToPadding the target is the padded center shifted by 10 dp, so a snapped
            // child's center ends 10 dp past the container center. Example: container center 540
            // and child center 540 give -10 dp, a scroll that moves the child that far toward the
            // end.
            final int childCenter = helper.getDecoratedStart (targetView) + (helper.getDecoratedMeasurement (targetView) / 2);
            if (layoutManager.getClipToPadding ()) {
                final int containerCenter = helper.getStartAfterPadding () + (helper.getTotalSpace () / 2);
                return childCenter - containerCenter - AndroidUtils.dipToPixels (10);
            } else {
                // Without clipToPadding, the center is half the helper's end coordinate.
                final int containerCenter = helper.getEnd () / 2;
                return childCenter - containerCenter;
            }
        }

        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
            if (verticalHelper == null) {
                verticalHelper = OrientationHelper.createVerticalHelper (layoutManager);
            }
            return verticalHelper;
        }

        // Returns the child with the smallest decorated start
        private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            final int childCount = layoutManager.getChildCount ();
            if (childCount == 0) {
                return null;
            }

            View closestChild = null;
            int absClosest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt (i);
                int childCenter = helper.getDecoratedStart (child);
                int absDistance = childCenter;

                if (absDistance < absClosest) {
                    absClosest = absDistance;
                    closestChild = child;
                }
            }
            return closestChild;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
            if (horizontalHelper == null) {
                horizontalHelper = OrientationHelper.createHorizontalHelper (layoutManager);
            }
            return horizontalHelper;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally ()) {
                out[0] = distanceToCenter (layoutManager, targetView, getHorizontalHelper (layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically ()) {
                out[1] = distanceToCenter (layoutManager, targetView, getVerticalHelper (layoutManager));
            } else {
                out[1] = 0;
            }
            return out;
        }

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            if (layoutManager.getItemCount () == 0) {
                return RecyclerView.NO_POSITION;
            }

            final View currentView;
            if (layoutManager.canScrollVertically ()) {
                currentView = findCenterView (layoutManager, getVerticalHelper (layoutManager));
            } else if (layoutManager.canScrollHorizontally ()) {
                currentView = findCenterView (layoutManager, getHorizontalHelper (layoutManager));
            } else {
                currentView = null;
            }

            if (currentView == null) {
                return RecyclerView.NO_POSITION;
            }

            int currentPosition = layoutManager.getPosition (currentView);
            if (currentPosition == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            int direction = 0;
            if (layoutManager.canScrollHorizontally ()) {
                // Only a positive velocity counts as forward, so any velocity of zero or less
                // takes the backward branch.
                direction = velocityX > 0 ? 1 : 0;
            } else {
                direction = velocityY > 0 ? 1 : 0;
            }

            boolean forwardDirection = direction != 0;
            if (forwardDirection) {
                currentPosition = currentPosition + layoutManager.getChildCount () - 1;
            }

            if (forwardDirection) {
                if (UpsellMugPagerFragment.this.currentPosition - currentPosition == -1) {
                    return currentPosition;
                } else {
                    return UpsellMugPagerFragment.this.currentPosition + 1;
                }

            } else {
                if (UpsellMugPagerFragment.this.currentPosition - currentPosition == 1) {
                    return currentPosition;
                } else {
                    return UpsellMugPagerFragment.this.currentPosition - 1;
                }

            }
        }

    }
}
