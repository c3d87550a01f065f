/*
 * Shows an endless horizontal carousel of pillow layout templates for an upsell step and passes
 * the chosen template to the hosting UpsellTemplateActivity. onCreateView fills templateIds from
 * the remote config, sorted by sort index, and then setupRecyclerView wires an adapter that
 * reports Integer.MAX_VALUE items and maps each position back to a template by modulo. Each bound
 * item loads an overlay image asynchronously, then sizes a non-interactive PillowView and adds it
 * over that image. CenterSnapHelper centers items and limits a fling to one step from
 * currentPosition, which the scroll listener updates whenever scrolling stops. Tapping an item or
 * the purchase button calls setTemplateId and then jumpToDesign on the activity, cast to
 * UpsellTemplateActivity.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.carousel;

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
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ItemClickSupport;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate2;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplateActivity;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.view.PillowView;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.view.PillowViewFactory;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PillowCarouselFragment extends BaseFragment {
	private static final String TAG = "c";
	protected View rootView;
	private LinearLayoutManager layoutManager;
	/**
	 * Adapter position of the item that was snapped when scrolling last went idle;
	 * CenterSnapHelper reads it to decide the next fling target.
	 */
	private int currentPosition;
	protected PillowAdapter adapter;
	protected RecyclerView pager;
	protected ImageView bannerImage;
	private AppCompatButton purchaseButton;
	private TextView noThanksText;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();

	private UpsellProductRegistry.UpsellSku selectedSku;
	private List<UpsellProductRegistry.UpsellSku> skus;
	/**
	 * Shared by reference with PillowAdapter, so refilling this list in loadTemplates changes what
	 * the adapter binds. Its order sets which template each modulo position shows.
	 */
	protected ArrayList<String> templateIds = new ArrayList<>();
	private LinearSnapHelper snapHelper;

	/**
	 * Maps a carousel position onto a template; for example, with 3 templates position 15002 gives
	 * 15002 % 3 = 2. It divides by zero if the list is empty, so callers check for that first.
	 */
	private int toTemplateIndex(int position) {
		return position % templateIds.size();
	}

	/**
	 * Falls back to the first SKU's frame URL. The default pillow overlay is used only when
	 * PillowItemCache already holds an item for this id.
	 */
	private String getTemplateImageUrl(String tid)
	{
		UpsellProductRegistry.UpsellSku sku = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
		String url = sku.getFrameLUrl();
		if (PillowItemCache.getInstance().getPillowItem(tid) != null)
		{
			// a cached pillow item uses the default pillow overlay when one is configured
			if (!TextUtils.isEmpty(RemoteConfig.getPillowOverlays().get("default")))
				url = RemoteConfig.getPillowOverlays().get("default");
			else
				url = sku.getFrameLUrl();
		}
		return url;
	}


	protected class PillowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private Fragment fragment;
		private ArrayList<String> templateIds;

		public PillowAdapter(Fragment fragment, ArrayList<String> templateIds) {
			this.fragment = fragment;
			this.templateIds = templateIds;
		}

		@Override
		public int getItemCount() {
			// Reports a near-endless count so the user can keep scrolling either way; every
			// position is reduced to a template by getRawPosition.
			return Integer.MAX_VALUE;
		}

		/**
		 * Uses the layout position rather than the bind argument; -1 means there are no templates,
		 * and callers treat it as "bind nothing".
		 */
		public int getRawPosition(RecyclerView.ViewHolder holder) {
			if (!templateIds.isEmpty()) {
				return holder.getLayoutPosition() % templateIds.size();
			} else {
				return -1;
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			// With an empty template list nothing is bound, so the holder keeps whatever it showed
			// before.
			int rawPos = getRawPosition(holder);
			if (rawPos < 0) {
				return;
			}

			final PillowViewHolder pholder = (PillowViewHolder) holder;
			LayoutTemplate template = RemoteConfig.getPillowTemplate(templateIds.get(getRawPosition(pholder)));

			// Runs before getTemplateImageUrl, which checks the same cache to choose between the
			// overlay and the frame URL.
			PillowItemCache.getInstance().loadPillowItemFromFile(template.getTemplateId());

			// Refreshes the slot height from the pager on every bind, because the pager may have
			// had no height yet when the holder was created.
			pholder.slotHeight = pager.getHeight();

			final String boundTemplateId = templateIds.get(getRawPosition(pholder));
			// The tag records which template this holder currently shows, so the asynchronous
			// callback below can spot a holder that was recycled for another template.
			pholder.templateContainer.setTag(boundTemplateId);
			pholder.loadingBar.setVisibility(View.VISIBLE);
			// Clears the previous overlay so a recycled holder shows only the loading bar until
			// the new image arrives.
			pholder.photoOverlay.setImageBitmap(null);
			pholder.photoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

			ResourceHelper.getInstance().loadImage(((PillowCarouselFragment) fragment).getTemplateImageUrl(templateIds.get(getRawPosition(pholder))), new com.nostra13.universalimageloader.core.assist.ImageSize(911, 887), new ResourceHelper.OnImageLoadedListener() {

				@Override
				public void onLoadingCompleted(String imageUri, View v, Bitmap bp) {
					// A late image for a template the holder no longer shows is dropped, as is a
					// failed (null) load; in both cases the loading bar stays visible.
					if (bp != null && boundTemplateId.equals(pholder.templateContainer.getTag())) {
						pholder.loadingBar.setVisibility(View.GONE);
						pholder.photoOverlay.setImageBitmap(bp);
						bindPillowView(pholder);
					}
				}
			});
		}

		/**
		 * Works only after the overlay has loaded: computeLayoutParams first sizes
		 * photoViewLayout, and the PillowView is then built at that same pixel size and replaces
		 * any earlier child.
		 */
		private void bindPillowView(PillowViewHolder pholder) {
			FrameLayout.LayoutParams clayout = computeLayoutParams(pholder);

			if (clayout == null)
				return;

			try {
				LayoutTemplate template = RemoteConfig.getPillowTemplate(templateIds.get(getRawPosition(pholder)));
				if (template != null && fragment.getActivity() != null) {

					PillowView clientView = PillowViewFactory.getInstance().getView(fragment.getActivity(), template, clayout.width, clayout.height, new PillowView.PillowViewOptions(false, false, false, false), null);
					pholder.photoViewLayout.removeAllViews();

					// Makes the preview display-only, so taps reach the RecyclerView's item click
					// handling instead of editing the pillow.
					clientView.setEditable(false);
					clientView.setEnabled(false);
					clientView.enableTouch(false);
					pholder.photoViewLayout.addView(clientView);

					pholder.pillowView = clientView;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		/**
		 * Fits the template image into the slot, centers it, and places the photo region inside
		 * it. Worked example: a 1000x1000 template in an 800x800 slot gives a scale of 0.8 and
		 * zero padding. A full-bleed region with left 150 and width 700 gets hborder = 60, a width
		 * of 760 × 0.8 = 608 px and a leftMargin of (150 − 30) × 0.8 = 96.
		 */
		private FrameLayout.LayoutParams computeLayoutParams(PillowViewHolder holder) {
			SizeTypeController.SizeTypeDescription sizeDescription = SizeTypeController.createSizeDescription("1"+"*"+"1", 1, 1, 1, 1, 1, 105);

			int rawPos = getRawPosition(holder);
			if (rawPos == -1) {
				return null;
			}

			LayoutTemplate template = RemoteConfig.getPillowTemplate(templateIds.get(getRawPosition(holder)));

			UpsellTemplate2 tpl = UpsellTemplate2.createUpsellTemplate(null, sizeDescription, UpsellManager.getInstance().getProductInfo().getType());
			if (tpl != null) {
				if (tpl.region == null) {
					return null;
				}

				// The template's unscaled size is fitted into the slot; with holder.slotHeight
				// taken from the pager, the result follows the pager's current height.
				float scale = AndroidUtils.getScaleForFitCenter(holder.slotWidth, holder.slotHeight, tpl.width, tpl.height);
				float hborder = 0;
				float vborder = 0;

				// full-bleed templates get an extra border around the photo area
				if (template != null) {
					hborder = template.isFullBleedTemplate() ? 0.08571429f*tpl.region.width() : 0;
					vborder = template.isFullBleedTemplate() ? 0.08571429f*tpl.region.height() : 0;
				}

				// Half of the unused space on each axis, which centers the scaled template in the
				// slot.
				float wpadding = (holder.slotWidth - tpl.width * scale) / 2;
				float hpadding = (holder.slotHeight - tpl.height * scale) / 2;

				if (tpl.region == null) {
					return null;
				}

				FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams((int) ((tpl.region.width() + hborder) *scale), (int) ((tpl.region.height() + vborder)*scale));
				// Moves the origin back by half the border so the extra border is split evenly on
				// both sides of the region.
				layout.leftMargin = (int) ((tpl.region.left - hborder/2)*scale + wpadding);
				layout.topMargin = (int) ((tpl.region.top - vborder/2) *scale + hpadding);
				layout.gravity = Gravity.TOP | Gravity.LEFT;
				holder.photoViewLayout.setLayoutParams(layout);
				return layout;
			}

			return null;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates with the parent so the root receives layout params, which PillowViewHolder
			// then overwrites with its slot width.
			View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_upsell_template, parent, false);
			return new PillowViewHolder(v, parent);
		}
	}
	/**
	 * Caches the item's child views and its slot size; the size is computed once here, and
	 * slotHeight is refreshed on each bind.
	 */
	private static class PillowViewHolder extends RecyclerView.ViewHolder {
		public PillowView pillowView;

		public View root;

		public RelativeLayout photoViewLayout;
		public FrameLayout templateContainer;
		public ProgressBar loadingBar;
		public ImageView photoOverlay;

		public int slotWidth;
		public int slotHeight;
		public int padding;

		PillowViewHolder(View v, ViewGroup parent) {
			super(v);
			root = v;
			templateContainer = (FrameLayout) v.findViewById(R.id.template_container);
			loadingBar = (ProgressBar) v.findViewById(R.id.loading);
			photoOverlay = (ImageView) v.findViewById(R.id.photo_overlay);
			photoViewLayout = (RelativeLayout) v.findViewById(R.id.photo_view_layout);

			// The slot starts square, using the parent's height on both axes; only the width is
			// capped below.
			slotWidth = parent.getHeight();
			slotHeight = parent.getHeight();
			// Caps the slot at four fifths of the screen width; on a 1080 px wide screen that is
			// 864 px. The cast requires the pager's context to be a FragmentActivity.
			int maxWidth = (int) (AndroidUtils.getScreenWidth((FragmentActivity) parent.getContext()) / 5f * 4);
			if (slotWidth > maxWidth) {
				slotWidth = maxWidth;
			}

			padding = 0;
			root.getLayoutParams().width = slotWidth + padding;
			v.setPadding(padding, 0, 0, 0);
			templateContainer.getLayoutParams().width = slotWidth;
		}
	}
	/**
	 * Puts the same horizontal offset on both sides of every item, so neighbours sit 2 × spacing
	 * apart. The -10 dip used in setupRecyclerView makes adjacent items overlap by 20 dip.
	 */
	public class SpacingDecoration extends RecyclerView.ItemDecoration {

		int spacing = 0;

		public SpacingDecoration(int space) {
			this.spacing = AndroidUtils.dipToPixels(space);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.right = spacing;
			outRect.left = spacing;
		}
	}

	public class CenterSnapHelper extends LinearSnapHelper
	{
		private OrientationHelper verticalHelper;
		private OrientationHelper horizontalHelper;

		/**
		 * A positive result means the child's center is past the container's center, so the list
		 * must scroll forward by that many pixels to center it.
		 */
		private int getDistanceFromCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
			final int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
			final int containerCenter;
			if (layoutManager.getClipToPadding()) {
				containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
			} else {
				// Without clip-to-padding the whole extent counts, so the center is simply half
				// the end coordinate.
				containerCenter = helper.getEnd() / 2;
			}
			return childCenter - containerCenter;
		}

		private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
			if (verticalHelper == null) {
				verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
			}
			return verticalHelper;
		}

		// returns the child with the smallest decorated start
		private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
			int childCount = layoutManager.getChildCount();
			if (childCount == 0) {
				return null;
			}

			View closestChild = null;
			int absClosest = Integer.MAX_VALUE;

			for (int i = 0; i < childCount; i++) {
				final View child = layoutManager.getChildAt(i);
				int childCenter = helper.getDecoratedStart(child);
				if (childCenter < absClosest) {
					absClosest = childCenter;
					closestChild = child;
				}
			}
			return closestChild;
		}

		private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
			if (horizontalHelper == null) {
				horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
			}
			return horizontalHelper;
		}

		/**
		 * Used both by the snap mechanism and by the item click handler; a result of {0, 0} means
		 * the view is already centered.
		 */
		@Override
		public int[] calculateDistanceToFinalSnap
				(RecyclerView.LayoutManager layoutManager, View targetView) {


			int[] out = new int[2];
			if (layoutManager.canScrollHorizontally()) {
				out[0] = getDistanceFromCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
			} else {
				out[0] = 0;
			}

			if (layoutManager.canScrollVertically()) {
				out[1] = getDistanceFromCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
			} else {
				out[1] = 0;
			}
			return out;

		}

		@Override
		public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
			if (layoutManager.getItemCount() == 0) {
				return RecyclerView.NO_POSITION;
			}

			final View currentView;

			if (layoutManager.canScrollVertically()) {
				currentView = findCenterView(layoutManager, getVerticalHelper(layoutManager));
			} else if (layoutManager.canScrollHorizontally()) {
				currentView = findCenterView(layoutManager, getHorizontalHelper(layoutManager));
			} else {
				currentView = null;
			}
			if (currentView == null) {
				return RecyclerView.NO_POSITION;
			}

			// findCenterView returns the leftmost child, so this is the first visible position.
			int currentPosition = layoutManager.getPosition(currentView);
			if (currentPosition == RecyclerView.NO_POSITION) {
				return RecyclerView.NO_POSITION;
			}

			boolean forwardDirection;
			if (layoutManager.canScrollHorizontally()) {
				forwardDirection = velocityX > 0;
			} else { // vertical
				forwardDirection = velocityY > 0;
			}

			if (forwardDirection) {
				// Going forward, this turns the first visible position into the last visible one.
				// For example, first visible 20001 with 3 children gives 20003.
				currentPosition = currentPosition + layoutManager.getChildCount() - 1;
			}

			// Either branch yields the item one step from the last settled position. With settled
			// 20002, a forward fling returns 20003 and a backward fling returns 20001.
			if (forwardDirection) {
				if (PillowCarouselFragment.this.currentPosition - currentPosition == -1)
					return currentPosition;
				else
					return PillowCarouselFragment.this.currentPosition + 1;
			} else {
				if (PillowCarouselFragment.this.currentPosition - currentPosition == 1)
					return currentPosition;
				else
					return PillowCarouselFragment.this.currentPosition - 1;
			}
		}
	}

	/**
	 * Selects the first SKU and rebuilds templateIds in place, so the adapter, which holds the
	 * same list, sees the new order. An empty remote template map leaves the list empty, and the
	 * carousel then binds nothing.
	 */
	private void loadTemplates()
	{
		skus = UpsellManager.getInstance().getProductInfo().getSkus();
		templateIds.clear();
		if (skus != null && skus.size() > 0) {
			selectedSku = skus.get(0);
		}

		templateIds.clear();

		HashMap<String, LayoutTemplate> templates = RemoteConfig.getPillowTemplates();
		if (templates.size() > 0) {
			List<Map.Entry<String, LayoutTemplate>> list = new ArrayList<>(templates.entrySet());

			// sort by sort_index
			Collections.sort(list, new Comparator<Map.Entry<String, LayoutTemplate>>() {
				public int compare(Map.Entry<String, LayoutTemplate> o1,
								   Map.Entry<String, LayoutTemplate> o2) {
					// Ascending by sort index; the order of ids here becomes the order of
					// templates in the carousel.
					return o1.getValue().getSort_index() - o2.getValue().getSort_index();
				}
			});

			for (Map.Entry<String, LayoutTemplate> mapping : list) {
				templateIds.add(mapping.getKey());
			}
		}

	}

	/**
	 * Needs loadTemplates to have run first, because the start position is computed from
	 * templateIds.
	 */
	private void setupRecyclerView()
	{
		adapter = new PillowAdapter(this, templateIds);
		pager.setAdapter(adapter);

		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		pager.setLayoutManager(layoutManager);

		String templateId = TemplateManager.getInstance().getLastEditTemplateId();
		// Starts far from position 0 so the user can also scroll backward, and lands on the last
		// edited template. With 4 templates and the last edited id at index 2, the start is 20002,
		// and 20002 % 4 = 2 maps back to that id.
		if (templateIds.contains(templateId))
			pager.scrollToPosition(templateIds.size() * 5000 + templateIds.indexOf(templateId));
		else
			pager.scrollToPosition(templateIds.size() * 5000);
		// The pager stays hidden until 300 ms after setup: the snap helper is attached after 100
		// ms, and the pager is shown 200 ms after that.
		pager.setVisibility(View.INVISIBLE);
		pager.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if(newState==RecyclerView.SCROLL_STATE_IDLE){
					View snapView = snapHelper.findSnapView(layoutManager);
					// Records the settled item that findTargetSnapPosition measures its next
					// one-step fling from.
					currentPosition = pager.getChildAdapterPosition(snapView);
				}
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
		snapHelper = new CenterSnapHelper();

		if (handler == null)
			handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				snapHelper.attachToRecyclerView(pager);

				// release() sets handler to null, and in that case the second post, which makes
				// the pager visible, is skipped.
				if (handler != null)
				{
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pager.setVisibility(View.VISIBLE);
						}
					}, 200);
				}
			}
		},100);


		SpacingDecoration decoration = new SpacingDecoration(-10);
		pager.addItemDecoration(decoration);

		ItemClickSupport.addTo(pager).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// Clicks are ignored with no templates, which also prevents the modulo by zero in
				// toTemplateIndex.
				if (templateIds.isEmpty()) {
					return;
				}
				final int templateIndex = toTemplateIndex(position);
				int[] results = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
				// An item that is already centered opens the design at once; any other item is
				// scrolled to the center first, and the design opens 200 ms later.
				if (results[0] == 0 && results[1] ==0)
				{
					((UpsellTemplateActivity)getActivity()).setTemplateId(templateIds.get(templateIndex));
					((UpsellTemplateActivity)getActivity()).jumpToDesign(templateIds.get(templateIndex));
				}
				else {
					pager.smoothScrollBy(results[0], results[1]);
					v.postDelayed(new Runnable() {
						@Override
						public void run() {

							((UpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(templateIndex));
							((UpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(templateIndex));
						}
					}, 200);
				}
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_upsell_pillow_viewpager, container, false);
		rootView.setBackgroundColor(Color.WHITE);

		bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);
		pager = (RecyclerView) rootView.findViewById(R.id.pager);
		purchaseButton = (AppCompatButton) rootView.findViewById(R.id.button_purchase);
		noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
		progressDialog = new ProgressDialog(getActivity());

		// Must run before setupRecyclerView, which builds the adapter over templateIds and derives
		// the start position from its size.
		loadTemplates();

		AndroidUtils.initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerImage);
		String bannerUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();
		ResourceHelper.getInstance().loadImage(bannerUrl, bannerImage, new ResourceHelper.OnImageLoadedListener() {
			@Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) view.getLayoutParams();
				if (loadedImage != null) {
					parms.width = AndroidUtils.getScreenWidth(getActivity());
					// Keeps the banner's aspect ratio at full screen width; a 750x300 image on a
					// 1080 px screen gets a height of 1080 × 300 / 750 = 432.
					parms.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
				}
				view.setLayoutParams(parms);
				((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);


				if (parms.height > 10) {
					int diff = Math.abs(bannerImage.getHeight()-parms.height);
				}
			}
		});

		setupRecyclerView();

		noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		noThanksText.getPaint().setAntiAlias(true);
		noThanksText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String noThanksStr = RegionConfig.getString(R.string.TXT_NO_THANKS);
				// Acts only while the label shows the localized no-thanks text. It shows the
				// cancel dialog if a cart item is selected, and otherwise refuses the upsell.
				if (noThanksStr.equals(noThanksText.getText().toString()))
				{
					if (UpsellManager.getInstance().getSelectedCartItem() != null)
					{
						((UpsellTemplateActivity) getActivity()).showCancelDlg();
					}
					else {
						((UpsellTemplateActivity) getActivity()).refuseUpsell();
					}
				}
			}
		});

		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the design for whichever template is snapped to the center. If there
					// are no templates, getRawPosition returns -1 and the list lookup throws; that
					// exception, like any failure in this chain, is only printed.
					View snapView = snapHelper.findSnapView(layoutManager);
					RecyclerView.ViewHolder vh = pager.findContainingViewHolder(snapView);
					int rawPosition = adapter.getRawPosition(vh);
					((UpsellTemplateActivity)getActivity()).setTemplateId(templateIds.get(rawPosition));
					((UpsellTemplateActivity)getActivity()).jumpToDesign(templateIds.get(rawPosition));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});


		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment becomes visible again, only the centered item is rebound, which
		// reloads its overlay and rebuilds its PillowView.
		if (!hidden) {
			try {
				View snapView = snapHelper.findSnapView(layoutManager);
				PillowViewHolder vh = (PillowViewHolder) pager.findContainingViewHolder(snapView);
				if (vh == null)
					return;
				adapter.notifyItemChanged(vh.getLayoutPosition());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNavBarStateChanged(boolean expanded) {
		super.onNavBarStateChanged(expanded);

		// Rebinds every visible item, so each one takes the pager's current height and lays out
		// its PillowView again.
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		// Sends one tracking event per resume, labelled by which variant of the pillow price test
		// is active.
		if(AorBTestHelper.getInstance().isVariationBaseline("PillowPrice"))
		{
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Pillow PriceA Screen",  "",  1L);
		}
		else {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Pillow PriceB Screen",  "",  1L);
		}
	}

	@Override
	protected void release()
	{
		adapter = null;
		layoutManager = null;
		snapHelper = null;
		handler = null;
		System.gc();
	}

}
