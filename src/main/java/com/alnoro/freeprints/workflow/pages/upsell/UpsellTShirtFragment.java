/*
 * Runs a T-shirt upsell page. The user picks a style button, a size and a quantity, then puts a
 * photo into the shirt's print area, and the choice is written to or removed from the selected
 * cart item. onCreateView reads the SKU data from UpsellManager, picks a starting SKU and wires
 * the controls. Pager setup waits for the banner image to finish loading. Checking a style button
 * sets productSku and calls updateCurrentOverlay, which rebuilds the shirt and photo area through
 * initOverlayControls. The orderAdded flag and the totals on the cart item decide which controls
 * are locked and what the no-thanks link says. A clean request from the manager is deferred until
 * the next onResume.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.ResourceHelper.OnImageLoadedListener;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.workflow.pages.edit.FrameEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.BitmapSize;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellSku;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Keeps two kinds of state. The fields below hold the page's own selection, while selectedItem,
 * productSku, itemLayouts, overlayCache and viewPager come from the superclass and are shared with
 * its callbacks.
 */
public class UpsellTShirtFragment extends UpsellBaseFragment  implements  UpsellManager.CleanUpsellItemListener{

	private static final String TAG = "p";
	
	/**
	 * Each key holds a button label and a slot index separated by '+' characters, and the first
	 * SKU in each value list becomes that button's tag.
	 */
	private HashMap<String, ArrayList<UpsellProductRegistry.UpsellSku>> skuMap ;
	/**
	 * Flat list searched by key when choosing the starting SKU, and by exact "style|size" button
	 * name when adding or removing.
	 */
	private List<UpsellProductRegistry.UpsellSku> skus;
	/**
	 * Starting SKU: the one whose key equals the default key, otherwise the first entry of skus.
	 */
	private UpsellProductRegistry.UpsellSku selectedSku;
	
	private TextView sizeText;
	private TextView quantityText;
	private TextView noThanksText;
	private TextView sizeChartText;
	private Button purchaseButton;
	private RadioGroup frameButtonGroup;
	/**
	 * Sized by the number of style options and indexed by layout slot rather than map order, so a
	 * slot can stay null and every loop over it skips nulls.
	 */
	private RadioButton sizeButtons[];
	/**
	 * Sizes offered in the size dialog, compared against the part after '|' in a SKU button name.
	 */
	private ArrayList<String> sizeList;
	
	/**
	 * True once the shirt is on the order; while true, updateAddToOrderButton keeps the pickers
	 * and purchase button disabled.
	 */
	private boolean orderAdded = false;
	/**
	 * Set by cleanSelectedUpsellItem and consumed once in onResume.
	 */
	private boolean removeOnResume = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_upsell_tshirt, container, false);
		rootView.setBackgroundColor(Color.WHITE);
		
		((FBYActivity) getActivity()).setTitle(R.id.editor_bar_title, R.string.UPSELL_TITLE);
		
		// On failed validation the activity is finished and the bare inflated view is returned, so
		// none of the fields below get set.
		if(!checkProductValidation()) {
			if(getActivity() != null) {
				getActivity().finish();
			}
			return rootView;
		}
		
		//init datas
		skus = UpsellManager.getInstance().getProductInfo().getSkus();
		skuMap = UpsellManager.getInstance().getProductInfo().getSkuMapForTShirt();
		sizeList = UpsellManager.getInstance().getProductInfo().getSizeForTShirt();
		
		//init views
		overlayView = (ImageView) rootView.findViewById(R.id.image_banner);
		initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), overlayView);
		frameButtonGroup = (RadioGroup) rootView.findViewById(R.id.layout_frame_buttons);
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		sizeText = (TextView) rootView.findViewById(R.id.choose_size);
		quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
		noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
		sizeChartText = (TextView) rootView.findViewById(R.id.tv_size_chart);
		purchaseButton =  (Button) rootView.findViewById(R.id.button_purchase);

		sizeButtons = new RadioButton[skuMap.size()];
		
		// When opened from deals with a T-shirt already in the cart, that first item's first
		// upsell key replaces the default key, and its stored quantity is shown.
		String defKey = UpsellManager.getInstance().getDefKey();
		if(fromMyDeals &&  Cart.getInstance().getUpsellItems(UpsellType.TSHIRT) != null
				&&  Cart.getInstance().getUpsellItems(UpsellType.TSHIRT).size() > 0) {
			
			UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellType.TSHIRT).get(0));
			defKey = selectedItem.getFrameUpsellList(UpsellType.TSHIRT).get(0);
			quantityText.setText(selectedItem.getFrameUpsellQuantity(defKey)+"");
		}
		
		for(UpsellProductRegistry.UpsellSku sku : skus) {
			if(defKey.equals(sku.getKey())) {
				selectedSku = sku;
				break;
			}
		}
		// Throws IndexOutOfBoundsException if skus is empty, so at least one SKU is required.
		if(selectedSku == null) {
			selectedSku = skus.get(0);
		}
		
		//init controls
		ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), overlayView, new OnImageLoadedListener() {
            @Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
				// Stretches the banner to screen width while keeping its aspect ratio, multiplying
				// before dividing to avoid integer truncation. Example: screen 1080, image 750x300
				// gives height 1080*300/750 = 432.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				if(loadedImage != null) {
					params.width= AndroidUtils.getScreenWidth(getActivity());
					params.height = (AndroidUtils.getScreenWidth(getActivity())*loadedImage.getHeight()) / loadedImage.getWidth();
				}
				view.setLayoutParams(params);
				((ImageView)view).setScaleType(ScaleType.FIT_XY);
				// The pager is only built here, after the banner load completes.
				initPageView();
			}
		});
						
		// Only three button slots exist, so any slot index parsed below must be 0 to 2. The third
		// slot is hidden when there are two or fewer options.
		int[] sizeViews = new int[]{R.id.button_style_1, R.id.button_style_2, R.id.button_style_3};
		if(sizeButtons.length <= 2) {
			rootView.findViewById(R.id.button_style_3).setVisibility(View.GONE);
		}
		Iterator<String> iterator = skuMap.keySet().iterator();
		for(int i=0; i<sizeButtons.length; i++) {
			String value = iterator.next().toString();
			// StringTokenizer treats each '+' as a delimiter and skips empty tokens. Example:
			// "Crew++1" yields "Crew" and "1", placing the button in slot 1. A key with fewer than
			// two tokens throws here.
			StringTokenizer st = new StringTokenizer(value, "++");
			String btnText = st.nextToken();
			String index = st.nextToken();
			int buttonIndex = i;
			// An index of "-1" keeps the map iteration position as the slot.
			if(index != null && !index.equals("-1")) {
				buttonIndex = Integer.parseInt(index);
			}
			
			RadioButton btnView = (RadioButton) rootView.findViewById(sizeViews[buttonIndex]);
			
			try {
				if(i <= sizeButtons.length) {
					// A slot at or beyond sizeButtons.length throws inside this try, and the catch
					// hides that button.
					this.sizeButtons[buttonIndex] = btnView;
					this.sizeButtons[buttonIndex].setTag(skuMap.get(value).get(0));
					this.sizeButtons[buttonIndex].setText(btnText);
					this.sizeButtons[buttonIndex].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
							 if(isChecked) {
								// Checking a button makes its tagged SKU the current product and
								// redraws the shirt overlay.
								productSku = (UpsellProductRegistry.UpsellSku) btn.getTag();
								updateCurrentOverlay(true);
							 }
						}
					});
				}
				else {
					btnView.setVisibility(View.GONE);
				}
			}
			catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
				btnView.setVisibility(View.GONE);
			}
		}

		if(skuMap.size() == 1) {
			// INVISIBLE rather than GONE keeps the group's space in the layout.
			frameButtonGroup.setVisibility(View.INVISIBLE);
		}
		
		rootView.findViewById(R.id.tshirt_choose_layout).setVisibility(View.VISIBLE);
		
		for(String size : sizeList) {
			try {
				// Button names have the form "style|size". For example, "Crew|M" yields "M". A
				// name without '|' throws, and the error is logged for each size in the list.
				String selSize = selectedSku.getButtonName().split("\\|")[1];
				if(selSize.equals(size)) {
					sizeText.setText(size);
					break;
				}
			}
			catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			
		}
		
		// setFlags replaces every paint flag, so anti-aliasing has to be turned back on
		// afterwards.
		sizeChartText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sizeChartText.getPaint().setAntiAlias(true);
		sizeChartText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PromoOverlayDialog dialog = new PromoOverlayDialog(getActivity()) {
					@Override
					protected String getUrl() {
						return RegionConfig.getString(R.string.URL_Size_Chart);
					}
				};
				dialog.setCancelable(true);
				dialog.show();
			}
		});
		
		// The chosen size only changes the label here. It becomes part of the order when
		// doAddOrder joins it with the checked style.
		sizeText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final UpsellQuantityDialog dialog = new UpsellQuantityDialog();
				dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
					public void onResult(int index, String size) {
						sizeText.setText(size);
					}
				});
				Bundle args = new Bundle();
				args.putStringArrayList("size_list", sizeList);
				args.putString("size", sizeText.getText().toString());
				args.putString("type", "size");
				args.putString("info_btn", RegionConfig.getString(R.string.URL_Size_Chart));
				dialog.setArguments(args);
				dialog.setDialogTitle(RegionConfig.getString(R.string.strSize));
				dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
			}
		});
		
		quantityText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final UpsellQuantityDialog dialog = new UpsellQuantityDialog();
				dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
					public void onResult(int count, String info) {
						quantityText.setText(count+"");
					}
				});
				Bundle args = new Bundle();
				args.putStringArrayList("size_list", sizeList);
				// The current quantity text must parse as an integer, or opening the dialog throws
				// NumberFormatException.
				args.putInt("count", Integer.parseInt(quantityText.getText().toString()));
				args.putString("type", "count");
				dialog.setArguments(args);
				dialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
				dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
			}
		});
		noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		noThanksText.getPaint().setAntiAlias(true);
		noThanksText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The link text carries the state set by updateNothanksContinueButton. The
				// no-thanks text means decline, with a cancel dialog if a cart item is selected,
				// while any other text means remove the added shirt.
				if((RegionConfig.getString(R.string.TXT_NO_THANKS)).equals(noThanksText.getText().toString())) {
					if(selectedItem != null) { 
						((UpsellActivity)getActivity()).showCancelDlg();
					}
					else {
						((UpsellActivity)getActivity()).refuseUpsell();
					}
				}
				else {
					doRemoveOrder();
				}
			}
		});

		purchaseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Navigation proceeds whatever doAddOrder recorded, since it always returns true.
				doAddOrder();
				
				((UpsellActivity)getActivity()).GotoNext();
			}
		});
		
		// Checking a button fires its listener, which sets productSku and draws the overlay. The
		// first slot whose label prefixes the starting SKU's button name wins; for example, "Crew"
		// matches "Crew|M".
		for(RadioButton btn : sizeButtons) {
			if(btn != null && selectedSku.getButtonName().startsWith(btn.getText().toString())) {
				btn.setChecked(true);
				break;
			}
		}
		
		if(fromMyDeals &&  Cart.getInstance().getUpsellItems(UpsellType.TSHIRT) != null
				&&  Cart.getInstance().getUpsellItems(UpsellType.TSHIRT).size() > 0) {

			// Restores the locked, already-added state for a shirt already in the cart.
			orderAdded = true;
			updateAddToOrderButton();
			updateNothanksContinueButton();
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The null check on sizeText inside lets this run safely after the validation-failure
		// path.
		updateControlsEnabled();
		
		if(removeOnResume) {
			// The flag is cleared after the removal, so a deferred clean runs only once.
			doRemoveOrder();
			removeOnResume = false;
		}
		
		// The A/B variation picks the tracking label for this screen view.
		if (AorBTestHelper.getInstance().isVariationBaseline("TShirtPrice")) {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "T-Shirt PriceA Screen", "", Long.valueOf(1L));
		} else {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "T-Shirt PriceB Screen", "", Long.valueOf(1L));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void cleanSelectedUpsellItem() {
		// Only records the request; doRemoveOrder runs on the next onResume.
		removeOnResume = true;
	}
	
	@Override
	public void checkoutEnable(boolean isCheckoutEnable) {
	}
	
	/**
	 * Resolves the checked style button plus the size label to an exact SKU by button name,
	 * falling back to the button's tagged SKU. Example: "Crew" and "L" become "Crew|L". Only a
	 * quantity above zero stores the count and the photo mask, taken from itemLayouts[0], on
	 * selectedItem and locks the controls. selectedItem and itemLayouts must already be set.
	 * Registers this fragment as the clean listener.
	 */
	@Override
	public boolean doAddOrder() {
		
		CartItem item = selectedItem;
		for(RadioButton btn : sizeButtons) {
			if(btn == null) {
				continue;
			}
			if(btn.isChecked()) {
				String btnStr = btn.getText()+"|"+sizeText.getText();
				UpsellProductRegistry.UpsellSku sku = (UpsellSku) btn.getTag();
				for(UpsellSku skuInfo : skus) {
					if(btnStr.equals(skuInfo.getButtonName())) {
						sku = skuInfo;
						break;
					}
				}
				// Reads the quantity back from the label that the quantity dialog writes.
				int quantity = Integer.parseInt(quantityText.getText().toString());
				if(quantity > 0) {
					ImageTouchView imageView = (ImageTouchView) itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
					item.setPCUCountAndEditInfo(sku.getKey(),quantity, imageView.getMaskHelper());
					orderAdded = true;
					updateAddToOrderButton();
				}
			}
		}
		updateNothanksContinueButton();
		UpsellManager.getInstance().setCleanChoseUpsellListener(this);
		return true;
	}
	
	/**
	 * Uses the same SKU lookup as doAddOrder, deletes that key's count and edit info from
	 * selectedItem, unlocks the controls and unregisters the clean listener.
	 */
	public void doRemoveOrder() {
		
		CartItem item = selectedItem;
		for(RadioButton btn : sizeButtons) {
			if(btn == null) {
				continue;
			}
			if(btn.isChecked()) {
				String btnStr = btn.getText()+"|"+sizeText.getText();
				UpsellProductRegistry.UpsellSku sku = (UpsellSku) btn.getTag();
				for(UpsellSku skuInfo : skus) {
					if(btnStr.equals(skuInfo.getButtonName())) {
						sku = skuInfo;
						break;
					}
				}
				if(sku!= null) { 
					item.deletePCUCountAndEditInfo(sku.getKey());
				}
				
				orderAdded = false;
				updateAddToOrderButton();
			}
		}
		updateNothanksContinueButton();
		UpsellManager.getInstance().setCleanChoseUpsellListener(null);
	}

	public void updateAddToOrderButton() {
		CartItem item = selectedItem;
		if(!orderAdded) {
			purchaseButton.setEnabled(true);
			sizeText.setEnabled(true);
			quantityText.setEnabled(true);
			try {
				// itemLayouts stays null until initOverlayControls runs, so the resulting
				// exception is caught and logged.
				itemLayouts[0].setEnabled(true);
			}
			catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			for(RadioButton btn : sizeButtons) {
				if(btn != null) {
					btn.setEnabled(true);
				}
			}
		}
		else {
			purchaseButton.setEnabled(false);
			sizeText.setEnabled(false);
			quantityText.setEnabled(false);
			try {
				itemLayouts[0].setEnabled(false);
			}
			catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			for(RadioButton btn : sizeButtons) {
				if(btn != null) {
					btn.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Sums the stored quantities for every SKU key on selectedItem. Example: counts 2 and 0 give
	 * 2, which shows the remove text and enables checkout. A total of 0 restores the no-thanks
	 * text and disables checkout.
	 */
	public void updateNothanksContinueButton(){
		CartItem item = selectedItem;
		int selectQuality = 0;
		for(UpsellSku sku : skus) {
			int quantity = item.getFrameUpsellQuantity(sku.getKey());
			selectQuality +=quantity;
		}
		if(selectQuality > 0) {
			noThanksText.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
			noThanksText.setVisibility(View.VISIBLE);
			listener.checkoutEnable(true);
		}
		else  {
			noThanksText.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
			noThanksText.setVisibility(View.VISIBLE);
			listener.checkoutEnable(false);
		}
	}
	

	private void updateControlsEnabled() {
		// Before anything is added, the pickers and purchase button are enabled only when a cart
		// item is selected.
		if(!orderAdded && sizeText != null) {
			sizeText.setEnabled(selectedItem != null);
			quantityText.setEnabled(selectedItem != null);
			purchaseButton.setEnabled(selectedItem != null);
		}
	}
	
	@Override
	public void initOverlayControls(final ViewGroup container, UpsellTemplate2 frameBounds, final int paddingPx, final int unitPx, final int position) {
		if(container == null) {
			return ;
		}
		final ViewGroup selectSizeBox = (ViewGroup) container.findViewById(R.id.select_size_box);
		final ProgressBar loading = (ProgressBar) container.findViewById(R.id.loading);
		FrameLayout tempBgFrame = (FrameLayout) selectSizeBox.findViewById(R.id.temp_bg_frame);
		
		int containerWidth = container.getMeasuredWidth();
		int containerHeight = container.getMeasuredHeight();
		containerWidth -= 2*paddingPx;
		containerHeight -= 2*paddingPx;
		
		float overlayWidth = frameBounds.width;
		float overlayHeight = frameBounds.height;
		float scale = AndroidUtils.getScaleForFitCenter(containerWidth-2*unitPx, containerHeight-2*unitPx, (int)overlayWidth, (int)overlayHeight);
		float showingWidth = overlayWidth*scale;
		float showingHeight = overlayHeight*scale;
		
		
		// Removes the first child of exactly the CustomPhotoView class, so repeated passes do not
		// stack photo views.
		for(int i=0; i<tempBgFrame.getChildCount(); i++) {
			View childView = tempBgFrame.getChildAt(i);
			if(childView.getClass().equals(CustomPhotoView.class)) {
				tempBgFrame.removeView(childView);
				break;
			}
		}
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();
		// The box is the fitted frame plus a unitPx border on each side.
		params.width = (int)(showingWidth + unitPx*2);
		params.height = (int)(showingHeight + unitPx*2);
		selectSizeBox.setLayoutParams(params);

		final ImageView tshirtBgView = (ImageView) container.findViewById(R.id.select_size_tshirt_bg);
		selectSizeBox.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		
		// Only one slot is allocated, so position must be 0 or the writes below throw.
		if(itemLayouts == null) {
			itemLayouts = new LinearLayout[1];
		}
		// The tag records which URL this view expects, so the load callback can tell its result
		// apart from an older request.
		tshirtBgView.setTag(productSku.getFrameLUrl());
		tshirtBgView.setImageBitmap(null);
		
		if(overlayCache == null) {
			int count = skuMap.size();
			// Capacity is counted in entries, one per style option, or 3 when there are none.
			overlayCache = (count > 0) ? new LruCache<String, Bitmap>(count) : new LruCache<String, Bitmap>(3);
		}
		if(overlayCache.get(productSku.getFrameLUrl()) == null) {
			ResourceHelper.getInstance().displayImage(productSku.getFrameLUrl(), new ImageSize(1500, 500), new ImageView(getActivity()), -1, new OnImageLoadedListener() {
				@Override
				public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
					// A result for another URL is still shown and cached when it is a local file;
					// otherwise it is dropped.
					if(!imageUri.equals(tshirtBgView.getTag())) {
						if(imageUri.startsWith("file:")) {
							if(loadedImage != null) {
								selectSizeBox.setVisibility(View.VISIBLE);
								loading.setVisibility(View.GONE);
							}
							tshirtBgView.setImageBitmap(loadedImage);
							if(overlayCache != null)
								overlayCache.put(imageUri, loadedImage);
						}
						return;
					}
					if(loadedImage != null) {
						selectSizeBox.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);
					}
					tshirtBgView.setImageBitmap(loadedImage);
					if(overlayCache != null)
						overlayCache.put(imageUri, loadedImage);
				}
			});
		} else {
			// A cached shirt image is shown at once, with no spinner.
			selectSizeBox.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			tshirtBgView.setImageBitmap(overlayCache.get(productSku.getFrameLUrl()));
		}
		tshirtBgView.setScaleType(ScaleType.CENTER_CROP);
		
		// place the photo area inside the scaled frame
		float canvasWidth = frameBounds.region.width()*scale;
		float canvasHeight= frameBounds.region.height()*scale;
		final FrameLayout.LayoutParams fm = new FrameLayout.LayoutParams((int)canvasWidth, (int)canvasHeight);
		
		// Region offsets use the same scale as the frame. Example: region left 300 at scale 0.5
		// gives a left margin of 150.
		fm.leftMargin = (int)(frameBounds.region.left*scale - 0);
		fm.topMargin = (int)(frameBounds.region.top*scale - 0);
		fm.gravity = Gravity.TOP|Gravity.LEFT;
		tempBgFrame.setVisibility(View.GONE);
		
		final ImageTouchView addImageView = (ImageTouchView) container.findViewById(R.id.select_size_tshirt_add_image);
		addImageView.setVisibility(View.VISIBLE);
		
		// The photo view's parent layout becomes the positioned print area tracked in itemLayouts.
		itemLayouts[position] = (LinearLayout) addImageView.getParent();
		itemLayouts[position].setVisibility(View.VISIBLE);
		itemLayouts[position].setLayoutParams(fm);

		//if item has been added in to cart, lock it
		if(selectedItem != null) {
			itemLayouts[position].setEnabled(false);
			itemLayouts[position].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
		}
		else {
			itemLayouts[position].setEnabled(true);
			itemLayouts[position].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
		}
		
		if(position == 0) {
			// With no cart item yet, the area shows a placeholder, and tapping it opens a
			// single-photo picker that fills this area.
			if(selectedItem == null) {

				final LinearLayout addParent = (LinearLayout)addImageView.getParent();
				addParent.setBackgroundColor(Color.TRANSPARENT);
				addImageView.setImageResource(R.drawable.pcu_add_photo_tshirt);
				addParent.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
				((TextView)addParent.findViewById(R.id.txt_add_image)).setText("");
				LinearLayout.LayoutParams no = (LinearLayout.LayoutParams) addImageView.getLayoutParams();
				no.width=LinearLayout.LayoutParams.MATCH_PARENT;
				no.height=LinearLayout.LayoutParams.MATCH_PARENT;
				addImageView.setLayoutParams(no);

				itemLayouts[0].setEnabled(true);
				itemLayouts[0].setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, container, addImageView, fm);
					}
				});
				
				container.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
			}
			else {
				// With a cart item, its stored photo is loaded into the area instead.
				loadingSelectedPhoto(container, addImageView, (ProgressBar)container.findViewById(R.id.loading2), fm, false);
			}
		}
	}
	
	@Override
	public void displayPhoto(UpsellSku sku, Bitmap loadedImage, ViewGroup container, ViewGroup.LayoutParams params, ImageTouchView anchor, boolean isRefreshMode) {
		// The anchor's tag holds the item ID it was set up for, so an unchanged item is just
		// re-enabled and returns before the touch area is enlarged.
		if(!isRefreshMode) {
			if((anchor).getTag() == null || !(anchor).getTag().equals(selectedItem.getItemID()) ) {

				// The print size comes from the SKU's width and height strings. Example: "12" and
				// "16" give area 192 and a rounded size of 12x16.
				SizeTypeDescription round = SizeTypeController.createSizeDescription("12x16", (int)(Float.valueOf(sku.getSizeWidth())*Float.valueOf(sku.getSizeHeight())), Math.round(Float.valueOf(sku.getSizeWidth())), Math.round((Float.valueOf(sku.getSizeHeight()))), Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 105);
				
				FrameEditHelper helper = new FrameEditHelper(round.sizeType, new ViewSize(round.width, round.height),
						new ViewSize(params.width, params.height), 
						new RectF(0, 0, 0, 0),
						new BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()));
				helper.setUpsellType(UpsellType.TSHIRT);
				// The edit info built from the helper configures the photo view, and tagging the
				// anchor with the item ID stops the next call from rebuilding it.
				configureImageView(anchor, selectedItem.initEditInfo_PCU(helper, new BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()),false), container, params);
				((ImageView)anchor).setTag(selectedItem.getItemID());
			}
			else {
				// already showing this item's photo
				anchor.setEnabled(true);
				return;
			}
		}
		else {
			// In refresh mode the whole overlay is rebuilt from the photo currently shown.
			updateCurrentOverlay(true);
		}
		
		enlargeTouchArea(container.findViewById(R.id.select_size_box), anchor);
	}
	
	protected void initPageView() {
		// Resets an out-of-range index to the first page before the adapter is set.
		if(currentIndex >= cartItems.size()) {
			setCurrentItem(0);
		}
		initPageAdapter();
	}
	
	@Override
	protected List<CartItem> initDatas() {
		cartItems = Cart.getInstance().getItems();
		return cartItems;
	}
	
	private void initPageAdapter() {
		// One pager page per cart item, built from each item's preview.
		List<String> items = new ArrayList<String>();
		List<CartItem> list = cartItems;
		for (int i = 0; i < list.size(); i++) {
			items.add(list.get(i).getPreview());
		}
		viewPager.setAdapter(new PhotoPagerAdapter(items));
		viewPager.setCurrentItem(currentIndex);
		// The drawable resource set on the next line replaces this color background.
		viewPager.setBackgroundColor(0x00ff0000);
		viewPager.setBackgroundResource(R.drawable.empty);
	}
	
	public void updateCurrentOverlay(boolean isFrameLChanged) {
		// Pages are found by the tag "select_size_image_container" plus the current index. A
		// missing page, drawable or bitmap returns quietly, which covers calls made before a photo
		// is shown.
		ViewGroup container = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentIndex);
		if(container == null) {
			return;
		}
		
		ImageView imageView = (ImageView) container.findViewById(R.id.select_size_tshirt_add_image);
		Drawable drawable = imageView.getDrawable();
		if(drawable == null) {
			return;
		}
		// The shown drawable must be a BitmapDrawable, or this cast throws.
		Bitmap loadedImage = ((BitmapDrawable)drawable).getBitmap();
		if(loadedImage == null) {
			return;
		}
		
		// The frame template is derived from the shown photo bitmap and the product type, then
		// passed to initOverlayControls for the current pager position.
		final UpsellTemplate2 frameBounds = UpsellTemplate2.createUpsellTemplate(loadedImage, null, UpsellManager.getInstance().getProductInfo().getType());
		initOverlayControls(container, frameBounds, paddingPx, unitPx, viewPager.getCurrentItem());
	}
}
