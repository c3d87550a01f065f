/*
 * Shows upsell journal templates in a horizontal carousel that appears endless, and lets the user
 * open one of them in the design page. onCreateView loads the skus and the template ids sorted by
 * sort index, then loads the banner, then sets up the RecyclerView. Its adapter reports
 * Integer.MAX_VALUE items and maps every position back onto templateIds with a modulo. A custom
 * snap helper keeps one card centered and moves by one card per fling, reading currentPosition,
 * which the scroll listener updates whenever scrolling stops. Tapping a card, or pressing the
 * purchase button for the centered card, hands the template id to the host activity, which must be
 * an UpsellTemplateActivity because the fragment casts getActivity() to it.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.caption;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ItemClickSupport;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplateActivity;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.journal.view.JournalView;
import com.alnoro.freeprints.workflow.pages.upsell.journal.view.JournalViewFactory;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalCarouselFragment extends BaseFragment {
    private static final String TAG = "c";
    protected View rootView;
    protected ImageView bannerView;
    protected RecyclerView pager;
    protected TemplateAdapter adapter;
    private AppCompatButton purchaseButton;
    private TextView noThanksText;
    /**
     * Runs the delayed steps in setupRecyclerView. release() sets it to null, which stops the
     * second delayed step from being posted.
     */
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;

    /**
     * Template ids in ascending sort index order. The same list instance is handed to
     * TemplateAdapter, so clearing or refilling it here changes what the adapter shows.
     */
    protected ArrayList<String> templateIds = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private List<UpsellProductRegistry.UpsellSku> skus;
    private UpsellProductRegistry.UpsellSku currentSku;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the card that was centered when scrolling last became idle. It is 0
     * until the first idle event, and CenterSnapHelper steps one position away from it on each
     * fling.
     */
    private int currentPosition;

    public JournalCarouselFragment() {
    }

    /**
     * Maps an endless adapter position onto templateIds, e.g. position 20002 with 4 templates
     * gives 2. The list must not be empty, so callers check that first.
     */
    private int toWrappedIndex(int position) {
        int wrappedIndex = position % templateIds.size();
        return wrappedIndex;
    }

    /**
     * Returns the frame image url for the given template.
     */
    private String resolveFrameUrl(String templateId) {
        // Starts from the first sku's frame URL, so the product info must list at least one sku;
        // get(0) on an empty list throws.
        UpsellProductRegistry.UpsellSku sku = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
        String frameL = sku.getFrameLUrl();

        // Only templates with a journal item in the cache switch to the "front" overlay; a missing
        // or empty overlay keeps the sku's frame URL.
        if (JournalItemCache.getInstance().getJournalItem(templateId) != null) {
            //Prefer the front overlay, fall back to the sku frame
            String temp = TemplateManager.getInstance().getOverlays().get("front");
            if (TextUtils.isEmpty(temp)) {
                frameL = sku.getFrameLUrl();
            } else {
                frameL = TemplateManager.getInstance().getOverlays().get("front");
            }
        }
        return frameL;
    }

    /**
     * Loads the skus and the template ids sorted by sort index.
     */
    private void loadTemplates() {
        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        templateIds.clear();

        // When skus is null or empty, currentSku keeps whatever value it already had.
        if (skus != null && skus.size() > 0) {
            currentSku = skus.get(0);
        }

        templateIds.clear();
        HashMap<String, LayoutTemplate> templateHashMap = TemplateManager.getInstance().getTemplates();
        if (templateHashMap.size() > 0) {
            //before the for step, we should sort with sort index
            List<Map.Entry<String, LayoutTemplate>> templateIdList = new ArrayList<Map.Entry<String, LayoutTemplate>>(
                    templateHashMap.entrySet());
            // Sorts ascending by sort index. Collections.sort is stable, so entries with equal
            // indexes keep the HashMap's iteration order, which is unspecified.
            Collections.sort(templateIdList, new Comparator<Map.Entry<String, LayoutTemplate>>() {
                //按照sort_index升序
                public int compare(Map.Entry<String, LayoutTemplate> o1, Map.Entry<String, LayoutTemplate> o2) {
                    return (o1.getValue().getSort_index() - o2.getValue().getSort_index());
                }
            });

            // Only the keys are kept; TemplateAdapter looks each LayoutTemplate up again by id
            // when it binds a card.
            for (Map.Entry temp : templateIdList) {
                templateIds.add((String) temp.getKey());
            }
        }
    }

    private void setupRecyclerView() {
        //Setup adapter
        adapter = new TemplateAdapter(this, templateIds);
        pager.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pager.setLayoutManager(layoutManager);
        String lastTemplateId = TemplateManager.getInstance().getLastEditTemplateId();
        // Starts far from position 0 so the user can scroll a long way in either direction. The
        // start is a multiple of the template count plus the last edited template's index, so the
        // modulo maps it back to that template: with 4 templates and the last one at index 2, the
        // pager starts at 20002, and 20002 % 4 = 2. Without a last edited template in the list it
        // starts at 20000, the first template.
        if (templateIds.contains(lastTemplateId)) {
            pager.scrollToPosition(templateIds.size() * 5000 + templateIds.indexOf(lastTemplateId));
        } else {
            pager.scrollToPosition(templateIds.size() * 5000);
        }

        // Stays hidden until the delayed steps below have attached the snap helper, then it is
        // shown.
        pager.setVisibility(View.INVISIBLE);

        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    // Records the centered card's adapter position. findSnapView is inherited from
                    // LinearSnapHelper, which picks the child nearest the pager's center.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Find the most 'centered' view
                        View centerView = snapHelper.findSnapView(layoutManager);
                        currentPosition = pager.getChildAdapterPosition(centerView);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        snapHelper = new CenterSnapHelper();
        if (handler == null) {
            handler = new Handler();
        }

        // Two delayed steps. After 100 ms the snap helper is attached, which snaps the existing
        // card nearest the center into place. 200 ms later the pager is made visible. The nested
        // post is skipped if release() has cleared the handler in the meantime.
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    snapHelper.attachToRecyclerView(pager);
                                    if (handler != null) {
                                        handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    pager.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                , 200);
                                    }
                                }
                            }
                , 100);

        SpacingDecoration spacingDecoration = new SpacingDecoration(-20);
        pager.addItemDecoration(spacingDecoration);
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(pager);
        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                // With no templates, the modulo in toWrappedIndex would divide by zero, so the tap
                // is ignored.
                if (templateIds.isEmpty()) {
                    return;
                }
                final int wrappedPosition = toWrappedIndex(position);
                // Distance of the tapped card from the pager center, computed by CenterSnapHelper.
                // A result of (0, 0) means the card is already centered, so the design page opens
                // at once.
                int[] toSnap = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
                if (toSnap[0] == 0 && toSnap[1] == 0) {
                    ((UpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(wrappedPosition));
                    ((UpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(wrappedPosition));
                } else {
                    // Otherwise the card is first scrolled to the center, and the design page
                    // opens 200 ms later with the template id taken from the tapped position.
                    pager.smoothScrollBy(toSnap[0], toSnap[1]);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((UpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(wrappedPosition));
                            ((UpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(wrappedPosition));
                        }
                    }, 200);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_journal_viewpager, container, false);
        // Opaque white background.
        rootView.setBackgroundColor(0xFFFFFFFF);
        bannerView = (ImageView) rootView.findViewById(R.id.image_banner);
        pager = (RecyclerView) rootView.findViewById(R.id.pager);
        purchaseButton = (AppCompatButton) rootView.findViewById(R.id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
        progressDialog = new ProgressDialog(getActivity());

        // Load skus and templates
        loadTemplates();

        //Setup image
        AndroidUtils.initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerView);
        String bannerUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();

        // Resizes the banner to the full screen width and to a height that keeps the image's
        // aspect ratio. For example, a 750x300 image on a 1080 px screen gets 1080 * 300 / 750 =
        // 432 px; multiplying before dividing keeps integer precision. If no bitmap arrived, the
        // existing layout params are applied again unchanged.
        ResourceHelper.getInstance().loadImage(bannerUrl, bannerView, new ResourceHelper.OnImageLoadedListener() {

            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (loadedImage != null) {
                    layoutParams.width = AndroidUtils.getScreenWidth(getActivity());
                    layoutParams.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage
                            .getWidth();
                }
                view.setLayoutParams(layoutParams);
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                if (layoutParams.height > 10) {
                    int toMove = Math.abs(bannerView.getHeight() - layoutParams.height);
                }
            }
        });

        // Runs after loadTemplates so that the adapter receives the filled templateIds list.
        setupRecyclerView();
        // setFlags replaces all paint flags with the underline flag, which also clears
        // anti-aliasing, so anti-aliasing is turned back on right after.
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线

        noThanksText.getPaint().setAntiAlias(true);
        // The click does nothing unless the text equals the localized no-thanks string. With a
        // cart item already selected, the activity shows its cancel dialog; otherwise it refuses
        // the upsell.
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //OK show cancel dialog
                if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    if (UpsellManager.getInstance().getSelectedCartItem() != null) {
                        ((UpsellTemplateActivity) getActivity()).showCancelDlg();
                    } else {
                        //User doesn't want upsell
                        ((UpsellTemplateActivity) getActivity()).refuseUpsell();
                    }
                }
            }
        });

        // Opens the design page for whichever card the snap helper finds centered. Any exception
        // in the lookup is printed, and nothing opens.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open the design page for the centered template
                try {
                    View v = snapHelper.findSnapView(layoutManager);
                    RecyclerView.ViewHolder holder = pager.findContainingViewHolder(v);
                    // Wraps the holder's layout position. When templateIds is empty this gives -1,
                    // so the get below throws and lands in the catch.
                    int position = adapter.getRawPosition(holder);
                    ((UpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(position));
                    ((UpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //refresh the center page
        if (!hidden) {
            // When the fragment becomes visible again, only the centered card is rebound, so
            // onBindViewHolder reloads its frame image and journal view. Exceptions, for instance
            // after release() has cleared the snap helper, are printed and ignored.
            try {
                View v = snapHelper.findSnapView(layoutManager);

                TemplateViewHolder holder = (TemplateViewHolder) pager.findContainingViewHolder(v);
                if (holder != null) {
                    adapter.notifyItemChanged(holder.getLayoutPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In order to handle the template when status bar is hidden/shown.
     *
     * @param statusBarHidden
     */
    @Override
    public void onNavBarStateChanged(boolean statusBarHidden) {
        super.onNavBarStateChanged(statusBarHidden);
        // Rebinds every card. onBindViewHolder reads the pager's current height into each holder,
        // so the cards take the new size.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen event whose label depends on whether the user is in the baseline of the
        // "PillowPrice" A/B test.
        if (AorBTestHelper.getInstance().isVariationBaseline("PillowPrice")) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Pillow PriceA Screen", "", 1L);
        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Pillow PriceB Screen", "", 1L);
        }
    }

    @Override
    protected void release() {
        // Drops these references. Later callbacks that use them, such as the purchase button or
        // onHiddenChanged, end in their catch blocks, and the delayed step in setupRecyclerView no
        // longer shows the pager.
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }

    /**
     * Holds one carousel card. The card is as tall as the RecyclerView, and as wide unless that
     * would exceed four fifths of the screen width, in which case the width is capped.
     */
    private static class TemplateViewHolder extends RecyclerView.ViewHolder {

        public JournalView journalView;
        public View rootView;
        public FrameLayout templateContainer;
        public ProgressBar loadingView;
        public ImageView photoOverlay;
        public RelativeLayout photoViewLayout;
        public int templateWidth;
        public int templateHeight;
        public int templatePadding;

        TemplateViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
            rootView = itemView;
            templateContainer = (FrameLayout) itemView.findViewById(R.id.template_container);
            loadingView = (ProgressBar) itemView.findViewById(R.id.loading);
            photoOverlay = (ImageView) itemView.findViewById(R.id.photo_overlay);
            photoViewLayout = (RelativeLayout) itemView.findViewById(R.id.photo_view_layout);

            // Example: a parent 900 px tall on a 1080 px wide screen gives a cap of 1080 / 5 * 4 =
            // 864, so the card is 864 wide and 900 tall. getHeight() is 0 while the parent has not
            // been laid out.
            templateWidth = parent.getHeight();
            templateHeight = parent.getHeight();
            // The parent's context must be a FragmentActivity for this cast.
            int width = (int) (AndroidUtils.getScreenWidth((FragmentActivity) parent.getContext()) / 5.0f
                    * 4); //screen width 4/5
            if (templateWidth > width) {
                templateWidth = width;
            }
            // Padding is zero, so the item width equals the template width.
            templatePadding = 0;
            itemView.getLayoutParams().width = templateWidth + templatePadding;
            itemView.setPadding(templatePadding, 0, 0, 0);
            templateContainer.getLayoutParams().width = templateWidth;
        }
    }

    /**
     * Inner rather than static so that findTargetSnapPosition can read the fragment's
     * currentPosition.
     */
    public class CenterSnapHelper extends LinearSnapHelper {
        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;

        /**
         * Returns the signed distance from the child's center to the container's center along the
         * helper's axis. Example: a child starting at 100 px and 400 px wide has its center at
         * 300. In a 1080 px list with no padding the container center is 540, so the result is
         * -240, and scrolling by -240 brings the child to the middle. When clip-to-padding is off,
         * half of the end edge is used as the center.
         */
        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            final int childCenter = helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) / 2;
            final int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                containerCenter = helper.getEnd() / 2;
            }
            return childCenter - containerCenter;
        }

        /**
         * Created once and cached, so it stays bound to the first layout manager passed in; the
         * same holds for the horizontal helper.
         */
        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
            if (verticalHelper == null) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        /**
         * Returns the child whose decorated start is smallest, that is, the one laid out furthest
         * toward the start edge, or null when no child is laid out.
         */
        private View findClosestChild(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            if (layoutManager.getChildCount() == 0) {
                return null;
            }
            View closestView = null;
            int vStart = Integer.MAX_VALUE;
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                int childStart = helper.getDecoratedStart(child);
                if (childStart < vStart) {
                    vStart = childStart;
                    closestView = child;
                }
            }
            return closestView;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
            if (horizontalHelper == null) {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return horizontalHelper;
        }

        /**
         * Used by the snap machinery and by the tap handler. For this horizontal pager, out[1] is
         * always 0.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(
                RecyclerView.LayoutManager layoutManager, View targetView) {
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceToCenter(layoutManager, targetView,
                        getHorizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically()) {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }
            return out;
        }

        /**
         * Limits a fling to one card. The start-most child's position is taken, or for a forward
         * fling the last laid-out child's position, by adding childCount - 1. Both branches below
         * then return currentPosition + 1 for a forward fling and currentPosition - 1 otherwise.
         * Example: centered 20000, children 19999 to 20001, forward fling gives 19999 + 2 = 20001
         * and returns 20001. NO_POSITION is returned when there are no items or no child.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            int itemCount = layoutManager.getItemCount();
            if (itemCount == 0) {
                return RecyclerView.NO_POSITION;
            }

            View closestView = null;

            if (layoutManager.canScrollVertically()) {
                closestView = findClosestChild(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                closestView = findClosestChild(layoutManager, getHorizontalHelper(layoutManager));
            }

            if (closestView == null) {
                return RecyclerView.NO_POSITION;
            }

            int position = layoutManager.getPosition(closestView);
            if (position == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            // Direction comes from the velocity sign on the scroll axis; a zero velocity counts as
            // backward.
            boolean forwardDirection = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;
            if (forwardDirection) {
                position += layoutManager.getChildCount() - 1;
            }

            if (forwardDirection) {
                if (currentPosition - position == -1) {
                    return position;
                } else {
                    return currentPosition + 1;
                }
            } else {
                if (currentPosition - position == 1) {
                    return position;
                } else {
                    return currentPosition - 1;
                }
            }
        }
    }


    /**
     * Reports Integer.MAX_VALUE items and maps each layout position onto the shared templateIds
     * list with a modulo, so the carousel wraps around. It sizes cards from the enclosing
     * fragment's pager and casts fragment to JournalCarouselFragment to get frame URLs.
     */
    protected class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Fragment fragment;
        private ArrayList<String> templateIds;

        public TemplateAdapter(Fragment fragment, ArrayList<String> templateIds) {
            this.fragment = fragment;
            this.templateIds = templateIds;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_upsell_template, parent, false);
            final TemplateViewHolder viewHolder = new TemplateViewHolder(v, parent);
            return viewHolder;
        }

        /**
         * Called once the frame image has loaded. It builds a read-only JournalView for the
         * holder's template, at the size computed from the template region, and puts it in
         * photoViewLayout in place of any earlier one. It returns early when there is no region,
         * no template or no activity, and prints any other exception.
         */
        private void loadTemplateView(final TemplateViewHolder viewHolder) {
            FrameLayout.LayoutParams frameSize = computeLayoutParams(viewHolder);
            if (frameSize == null) {
                return;
            }
            try {
                LayoutTemplate layoutTemplate = (LayoutTemplate) TemplateManager.getInstance().getTemplate(
                        templateIds.get(getRawPosition(viewHolder)));
                if (layoutTemplate == null || fragment.getActivity() == null) {
                    return;
                }

                JournalView journalView = JournalViewFactory.getInstance()
                        .getView(fragment.getActivity(), layoutTemplate, frameSize.width, frameSize.height,
                                                                          new JournalView.ItemListener(false, false, false, false, 0),
                                null);
                viewHolder.photoViewLayout.removeAllViews();
                journalView.setEditable(false);
                journalView.setEnabled(false);
                journalView.enableTouch(false);

                viewHolder.photoViewLayout.addView(journalView);
                viewHolder.journalView = journalView;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the template for the product type, fit-centers it into the card, and maps its
         * region into card coordinates; these become photoViewLayout's layout params. Example:
         * with a scale of 0.5, a 1200-wide template shrinks to 600 in an 864-wide card, so
         * paddingX = 132, and a region starting at x = 100 gets leftMargin 100 * 0.5 + 132 = 182.
         * Returns null when there is no template or no region.
         */
        private FrameLayout.LayoutParams computeLayoutParams(TemplateViewHolder holder) {
            UpsellTemplate2 upsellTemplate2 = UpsellTemplate2.createUpsellTemplate(null,
                    SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 0x69),
                    UpsellManager.getInstance().getProductInfo().getType());

            if (upsellTemplate2 == null) {
                return null;
            }

            float scale = AndroidUtils.getScaleForFitCenter(holder.templateWidth, holder.templateHeight,
                    upsellTemplate2.width, upsellTemplate2.height);

            float paddingX = (holder.templateWidth - upsellTemplate2.width * scale) / 2.0f;
            float paddingY = (holder.templateHeight - upsellTemplate2.height * scale) / 2.0f;
            FrameLayout.LayoutParams frameSize;
            if (upsellTemplate2.region == null) {
                frameSize = null;
            } else {
                frameSize = new FrameLayout.LayoutParams((int) ((0 + upsellTemplate2.region.width()) * scale),
                        (int) ((0 + upsellTemplate2.region.height()) * scale));
                frameSize.leftMargin = (int) ((upsellTemplate2.region.left - 0) * scale + paddingX);
                frameSize.topMargin = (int) ((upsellTemplate2.region.top - 0) * scale + paddingY);
                frameSize.gravity = Gravity.LEFT | Gravity.TOP;
                holder.photoViewLayout.setLayoutParams(frameSize);
            }

            return frameSize;
        }

        @Override
        public int getItemCount() {
            // Makes the list effectively endless. Positions are never used directly as indexes,
            // only through getRawPosition.
            return Integer.MAX_VALUE;
        }

        /**
         * Wraps the holder's layout position, not the position passed to onBindViewHolder, onto
         * templateIds. Returns -1 when the list is empty.
         */
        public int getRawPosition(RecyclerView.ViewHolder holder) {
            int position = -1;
            if (!templateIds.isEmpty()) {
                position = holder.getLayoutPosition() % templateIds.size();
            }
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // With an empty template list, nothing is bound.
            if (getRawPosition(holder) < 0)
                return;

            final TemplateViewHolder viewHolder = (TemplateViewHolder) holder;
            LayoutTemplate layoutTemplate = (LayoutTemplate) TemplateManager.getInstance().getTemplate(
                    templateIds.get(getRawPosition(viewHolder)));
            // layoutTemplate must be non-null here. This loads the template's journal item into
            // the cache before resolveFrameUrl checks for it below.
            JournalItemCache.getInstance().loadJournalItemFromFile(layoutTemplate.getTemplateId());

            // The height follows the pager's current height on each bind, while the width stays
            // what the holder computed when it was created.
            viewHolder.templateHeight = pager.getHeight();
            final String boundTemplateId = templateIds.get(getRawPosition(viewHolder));
            // The tag marks which template this holder now shows. The image callback checks it, so
            // a recycled holder ignores a frame that finishes loading for its previous template.
            viewHolder.templateContainer.setTag(boundTemplateId);
            //load image from url
            viewHolder.loadingView.setVisibility(View.VISIBLE);
            // The spinner shows and the old overlay is cleared until the new frame arrives.
            viewHolder.photoOverlay.setImageBitmap(null);
            viewHolder.photoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

            /**
             * Load the frame front image.
             */
            com.nostra13.universalimageloader.core.assist.ImageSize frameSize = new com.nostra13.universalimageloader.core.assist.ImageSize(1725, 2405);
            // Requests the frame from resolveFrameUrl at a fixed target size. The journal view is
            // built only after a bitmap arrives for the still-bound template; a failed load leaves
            // the spinner showing.
            ResourceHelper.getInstance().loadImage(((JournalCarouselFragment) fragment).resolveFrameUrl(templateIds.get(getRawPosition(viewHolder))),
                    frameSize, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null && boundTemplateId.equals(viewHolder.templateContainer.getTag())) {
                                //Remove the loading view
                                viewHolder.loadingView.setVisibility(View.GONE);
                                viewHolder.photoOverlay.setImageBitmap(loadedImage);
                                loadTemplateView(viewHolder);
                            }
                        }
                    });

        }
    }

    /**
     * Applies the same horizontal offset to both sides of each item. With the -20 dp used by
     * setupRecyclerView the offsets are negative, so neighbouring cards overlap by twice that
     * amount.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        int offset;

        public SpacingDecoration(int dpOffset) {
            // The offset is given in dp and stored in pixels.
            offset = AndroidUtils.dipToPixels(dpOffset);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = offset;
            outRect.left = offset;
        }
    }
}
