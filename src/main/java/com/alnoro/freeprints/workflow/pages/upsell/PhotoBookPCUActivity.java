/*
 * Shows a photo book upsell screen after checkout: a frame image from the first upsell SKU, the
 * customer's cart photos cropped into the frame's slots, a banner, and two buttons. onCreate reads
 * the intent extras and takes the product and SKU from UpsellManager. It then sets the design size
 * and slot rects, creates one CustomPhotoView per slot, and starts the asynchronous image loads.
 * Layout works in design pixels, scaled by screen width over designWidth. On the checkout path
 * each button reports a choice through sendChoice and then calls proceedAfterUpsell, which opens
 * My Deals or the order confirmation and finishes this screen.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.Cart.OrderRecord;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.BitmapSize;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView.ViewMode;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellProduct;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellSku;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.ScreenType;
import com.planetart.fpes.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PhotoBookPCUActivity extends FBYActivity {
	
	/**
	 * Frame background sized to the full screen width, with its height set by the design aspect
	 * ratio; its width is the base for every slot's scale factor.
	 */
	private ImageView fullScreenImage;
	
	private ImageView navigationImage;
	
	/**
	 * One view per entry of drawableRects, created in onCreate and added below the frame image.
	 */
	private CustomPhotoView[] photoViews;
	
	private View controlsLayout;

	/**
	 * Comes from an intent extra. When true, back works, "no thanks" only finishes, and
	 * proceedAfterUpsell only finishes.
	 */
	private boolean fromMyDeals;
	
	protected String orderId;
	
	protected ProductCheckoutManager.PAYMENTMETHOD payMethod;
	
	/**
	 * Coordinate space of the frame image. onCreate replaces these with the SKU background size,
	 * or with a device-type fallback when either side is zero.
	 */
	private int designWidth = 750;
	private int designHeight = 1334;
	
	/**
	 * In design pixels; it becomes screen pixels through params.height / designHeight. onCreate
	 * recomputes it.
	 */
	private int bannerTopMargin = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PAD_3x4 ? 240 : 164;
	
	/**
	 * Replaced by drawableRects.length in onCreate.
	 */
	private int photoCount = 4;
	
	/**
	 * Slot rects and per-slot margins in design pixels, both from the SKU; placePhoto scales them
	 * to screen pixels.
	 */
	public Rect[] drawableRects = null;
	public int[][] originalMargins = null;
	
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
	
    /**
     * Passed to MyDealsListActivity when proceedAfterUpsell goes there.
     */
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK;
    protected ProductCheckoutManager.CHECKOUT checkoutWay = ProductCheckoutManager.CHECKOUT.UPSELL;

	/**
	 * Sizes the frame to the screen width and places the banner, then loads a 512x512 preview for
	 * each of the first photoCount cart items. Example: width 1080 with design 750x1334 gives
	 * height 1080*1334/750 = 1920, and banner margin 164 becomes 164*1920/1334 = 236.
	 */
	private void loadCartPhotos() {
		final List<Cart.CartItem> items = Cart.getInstance().getNoJustForUpsellItems();
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImage.getLayoutParams();
		params.width = metrics.widthPixels;
		params.height = params.width * designHeight / designWidth;
		fullScreenImage.setLayoutParams(params);

		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
		p.topMargin = bannerTopMargin * params.height / designHeight;
		navigationImage.setLayoutParams(p);
		
		// Bounded by both counts. With an empty cart nothing loads and every slot stays empty.
		for (int i = 0; i < items.size() && i < photoCount; ++ i) {
			final int index = i;
			// index is captured as final because the callback runs later, and loads may complete
			// in any order.
			ResourceHelper.getInstance().loadImageEnsureComplete(items.get(index).getPreview(), new ImageSize(512, 512), displayOptions, null, new SimpleImageLoadingListener() {
	    		@Override
	    		public void onLoadingComplete(String imageUri, View view,
	    				Bitmap loadedImage) {
	    			super.onLoadingComplete(imageUri, view, loadedImage);
	    		
	    			CartItem item = items.get(index);
	    			placePhoto(loadedImage, params, index, item);
	    			
					// Fewer cart items than frames: fill the remaining frames with the last photo
					if (index == items.size() - 1 && items.size() < photoCount) {
						// Only the last item's load fills the spare slots. Example: with 2 items
						// and 4 slots, item 1's bitmap also fills slots 2 and 3.
						for (int i = index + 1; i < photoCount; ++ i) {
							placePhoto(loadedImage, params, i, items.get(index));
						}
					}
	    		}
	    	});
		}
	}
	/**
	 * Positions slot photoIndx on screen, then builds its bitmap from the item's edit state: crop,
	 * white backing, filter, and frame-mode margins.
	 */
	private void placePhoto(Bitmap loadedImage, FrameLayout.LayoutParams params, int photoIndx, CartItem item){

		// Screen width over design width. Example: 1080/750 = 1.44, so a rect left edge of 100
		// becomes a margin of 144.
		float scaleFactor = 1.0f * params.width / designWidth;
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)photoViews[photoIndx].getLayoutParams();
	    lp.leftMargin = (int)(drawableRects[photoIndx].left * scaleFactor);
	    lp.topMargin = (int)(drawableRects[photoIndx].top * scaleFactor);
	    lp.width = (int)(drawableRects[photoIndx].width() * scaleFactor);
	    lp.height = (int)(drawableRects[photoIndx].height() * scaleFactor);
	    
	    photoViews[photoIndx].setLayoutParams(lp);
	    
	    float margins[] = new float[originalMargins[photoIndx].length];
	    for (int i = 0; i < originalMargins[photoIndx].length; ++ i) {
	    	margins[i] = originalMargins[photoIndx][i] * scaleFactor;
	    }
	    
		// The slot size serves as both view sizes, so the edit helper fits the loaded bitmap to
		// exactly this slot.
		PhotoEditHelper helper = item.initEditInfo_PCU("1x1", new ViewSize(lp.width, lp.height), new ViewSize(lp.width, lp.height), new BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()), false);
		// Reuses the filter from the item's first size so the upsell preview matches the filter
		// the customer picked.
		if (null != item.getSizeList() && item.getSizeList().size() > 0) {
			PhotoEditHelper.ImageMeta meta = item.getEditInfo(item.getSizeList().get(0));
			if (null != meta) {
				helper.filterEffect(meta.filterEffect);
			}
		}
		ImageMeta currentMeta = helper.getCurrentMeta();
		Matrix imageMatrix = new Matrix(helper.getMatrix(currentMeta));
		// Crop window in bitmap pixels: the slot size and offsets divided by zoom. Example: slot
		// 400x300 at zoom 2 with offsetX -100 gives a 200x150 window starting at x = 50.
		int width = (int)(lp.width / currentMeta.zoom);
		int height = (int)(lp.height / currentMeta.zoom);
		int moveX = (int)(Math.abs(currentMeta.offsetX / currentMeta.zoom));
		int moveY = (int)(Math.abs(currentMeta.offsetY / currentMeta.zoom));
		// An offset past the bitmap edge falls back to 0. A window that overruns is cut to the
		// pixels left after the offset. The helper's matrix is applied with filtering.
		Bitmap bitmap = Bitmap.createBitmap(loadedImage, moveX > loadedImage.getWidth() ? 0 : moveX, moveY > loadedImage.getHeight() ? 0: moveY,
				(moveX + width) > loadedImage.getWidth() ? (loadedImage.getWidth() - moveX) : width, (moveY + height) > loadedImage.getHeight() ? (loadedImage.getHeight() - moveY) : height, imageMatrix, true);
		
		// Copies to a mutable ARGB_8888 bitmap painted white, with the crop drawn on top, so
		// transparent pixels show white. If the copy fails, the crop is used as it is.
		try{
			Bitmap rectBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(rectBitmap);
			c.drawColor(Color.WHITE);
			c.drawBitmap(bitmap, 0, 0, null);
			bitmap = rectBitmap;
		}catch (Exception e){
			ThrowableExtension.printStackTrace(e);
		}
	    
		photoViews[photoIndx].setImageBitmap(bitmap);
		
		BitmapDrawable d = null;
		
	    // Gray and sepia work on the drawable the view already holds, so they must run after
	    // setImageBitmap.
	    if (currentMeta.filterEffect == ImageMeta.FILTER_GRAY) {
	  		d = PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)photoViews[photoIndx].getDrawable());
	  		photoViews[photoIndx].setImageDrawable(d);
	    } else if(currentMeta.filterEffect == ImageMeta.FILTER_SEPIA) {
	  		d = PhotoEditHelper.sepiaBitmap(photoViews[photoIndx].getResources(), (BitmapDrawable)photoViews[photoIndx].getDrawable());
	  		photoViews[photoIndx].setImageDrawable(d);
	  	}

		// Frame mode draws the whole slot as source, inset by the scaled design margins.
		photoViews[photoIndx].setCustomPhotoViewMode(ViewMode.FRAME_MODE);
		photoViews[photoIndx].setSrcRect(new RectF(0, 0, lp.width, lp.height));
		photoViews[photoIndx].setDstMargins(margins);
	}
	
	/**
	 * Sends an analytics event and posts the choice (SEEN, VIEWINSTORE or NOTHANKS) to the server.
	 * The result is only logged and never delays navigation.
	 */
	private void sendChoice(String choiceType){
	    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOBOOK-PCU_ACTION", "CHOICE", choiceType, 1L, false);
		FreePrintsAPI.getsInstance().updatePBPCUChoice(choiceType, new FreePrintsAPI.APICallBack() {
			
			@Override
			public void onSuccess(JSONObject result) {
				Logger2.d("UPDATE_CUSTOM_TYPE", result != null && result.optBoolean("result") ? "SUCCESS" : "FAILED");
			}
			
			@Override
			public void onFailed(JSONObject result) {
				Logger2.d("UPDATE_CUSTOM_TYPE", "FAILED");
			}
		});
	}
	
	/**
	 * fromNothanks selects which UpsellManager flag decides whether My Deals comes next. Otherwise
	 * the order confirmation opens. From My Deals the screen only finishes. An exception is
	 * reported and skips finish().
	 */
	private void proceedAfterUpsell(boolean fromNothanks) {
		try {
			if (!fromMyDeals) {
				if (((fromNothanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks())
						|| (!fromNothanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPbPcuClick()))) {
					Intent intent = new Intent(this, MyDealsListActivity.class);
					intent.putExtra("INTENT_PARAM_PRODUCT", this.product);
					intent.putExtra("INTENT_PARAM_ORDER_ID", this.orderId);
					intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", this.checkoutWay);
					intent.putExtra("PayMethod", this.payMethod);
					// Clears activities above an existing My Deals instance instead of stacking a
					// new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
      UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(null);
      
      String shippingMethod = Cart.getInstance().getShippingMethod();
      LinkedList<OrderRecord> items = Cart.getInstance().getOrderInfoList();
      // With no order records there is nothing to confirm, so this screen just closes.
      if (items == null || items.size() <= 0){
      	this.finish();
      	return;
      }
      // Confirmation shows the head of the order list, with the cart's shipping method.
      OrderRecord recentItem = items.get(0);
      	
      Intent intent = new Intent(this, OrderConfirmActivity.class);
      intent.putExtra("orderInfo", recentItem.getResult());
      intent.putExtra("OrderSummary", recentItem.getOrderinfo());
      intent.putExtra("ShippingMethod", shippingMethod);
      intent.putExtra("PayMethod", recentItem.getPaymethod());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      startActivity(intent);
				}
				// Slide-in applies to whichever screen was just started.
				overridePendingTransition (R.anim.slide_in_right, R.anim.no_animation);
			}
			this.finish();
		} catch(Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}
	}
	
	/**
	 * Back does nothing on the checkout path, so the user must tap one of the two buttons.
	 */
	@Override
	public void onBackPressed() {
		if (fromMyDeals) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Extras read here decide the button behavior and what is forwarded to My Deals.
		if (null != getIntent()) {
			fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
			orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
			payMethod = (ProductCheckoutManager.PAYMENTMETHOD)getIntent().getSerializableExtra("PayMethod");
		}
		
		UpsellManager.getInstance().enterUpsellMode();
		
		setContentView(R.layout.activity_photobook_pcu);
		fullScreenImage = (ImageView)this.findViewById(R.id.image_full_screen);
		navigationImage = (ImageView)this.findViewById(R.id.image_navigation);
		controlsLayout = this.findViewById(R.id.layout_ctrls);
		
		CartLoader.setCheckoutClicked(true);
		
		// Without a product or a first SKU the screen leaves as if "no thanks" were tapped, before
		// any views are built.
		final UpsellProduct upsellProduct = UpsellManager.getInstance().getProductInfo();
		if (null == upsellProduct) {
			proceedAfterUpsell(true);
			return;
		}
		
		final UpsellSku sku = upsellProduct.getSkus().size() > 0 ? upsellProduct.getSkus().get(0) : null;
		if (null == sku) {
			proceedAfterUpsell(true);
			return;
		}
		
		// Design space taken from the SKU's background image size. The frame image is later loaded
		// at this size.
		designWidth = (int)sku.getBgImageSize().width; 
		designHeight = (int)sku.getBgImageSize().height;
		
		if (designWidth == 0 || designHeight == 0) {
			if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PAD_3x4) {
				designWidth = 1536;
				designHeight = 2048;
			} else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PHONE_1x2) {
				designWidth = 1440;
				designHeight = 2960;
			} else {
				designWidth = 750;
				designHeight = 1334;
			}
		}
		
		
		// Banner top margin in design pixels, chosen by banner style and device type.
		// useSmartTopmargin overrides it with the product's own value.
		bannerTopMargin = UpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner() ? 
					(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PAD_3x4 ? 183 : (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PHONE_1x2 ? 293 : 132))
					: (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PAD_3x4 ? 240 : (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PHONE_1x2 ? 338 : 164));
		if (upsellProduct.useSmartTopmargin()) {
			bannerTopMargin = upsellProduct.getBannerTopMargin();
		}
		
		originalMargins = sku.getOriginalMargins();
		drawableRects = sku.getOriginalDrawableRects();
		
		// Slot count follows the SKU's rects. originalMargins is indexed with the same slot
		// numbers.
		photoCount = drawableRects.length;
		photoViews = new CustomPhotoView[photoCount];
		
		FrameLayout f = (FrameLayout)this.findViewById(R.id.frame_layout);
		// Views are added before bringToFront, so the frame image draws over the photo views.
		for (int i = 0; i < photoCount; ++ i) {
			photoViews[i] = new CustomPhotoView(this);
			f.addView(photoViews[i]);
		}
		fullScreenImage.bringToFront();
		
		// Reported on each creation that gets past the product and SKU checks.
		sendChoice("SEEN");
		
		// Initialize ImageLoaer configuration options
        displayOptions = new DisplayImageOptions.Builder()
	      .showImageForEmptyUri(R.drawable.ic_empty)
	      .showImageOnFail(R.drawable.ic_error)
	      .resetViewBeforeLoading(true)
	      .cacheInMemory(true)
	      .cacheOnDisk(true)
	      .considerExifParams(true)
	      .bitmapConfig(Bitmap.Config.RGB_565)
	      .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
	        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	        .build();
        
		// Relies on photoViews, drawableRects, originalMargins and the design size set above.
		loadCartPhotos();
		
		boolean debuggable = PurpleRainApp.isResumed;
		
		// Sets a fixed 80dp top margin on tablets; the banner load callback later replaces
		// topMargin.
		if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PAD_3x4) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
			params.topMargin = AndroidUtils.dipToPixels(80);
		}
		// When the banner loads, its top margin is recomputed and it is sized to the screen width,
		// minus 10% on each side for the old banner style on tablets. Height keeps the bitmap's
		// aspect. Example: width 1536 gives offset 153 and width 1230; a 1000x200 bitmap then
		// gives height 246.
		ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getProductInfo().getBannerUrl(), navigationImage, new ResourceHelper.OnImageLoadedListener() {
			@Override
			public void onLoadingCompleted(String uri, View view, Bitmap bitmap) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
				// A smart top margin is used here in raw pixels, without design-space scaling.
				p.topMargin = upsellProduct.useSmartTopmargin() ? upsellProduct.getBannerTopMargin()
						: (bannerTopMargin * params.height / designHeight);
				if(bitmap != null) {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int offsetX = 0;
					if (UpsellManager.getInstance().getProductInfo().isOldPhotoBookPCUBanner() && DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.PAD_3x4) {
						offsetX = (int) (0.1f * metrics.widthPixels);
					}
					p.width = metrics.widthPixels - 2 * offsetX;
					p.height = p.width * bitmap.getHeight() / bitmap.getWidth();
					p.leftMargin = p.rightMargin = offsetX;
				}
				navigationImage.setLayoutParams(p);
				navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		});
		// Frame image decoded at the design size so its pixels match the slot coordinates.
		ResourceHelper.getInstance().loadImage(sku.getFramePUrl(), new ImageSize(designWidth, designHeight), fullScreenImage, -1, null);
		
		controlsLayout.setVisibility(View.VISIBLE);
		// Lifts the controls 8dp only on default-type screens with a 16/10 ratio.
		if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == ScreenType.DEFAULT && "16/10".equals(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()).getScreenScale())) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)controlsLayout.getLayoutParams();
			p.bottomMargin = AndroidUtils.dipToPixels(8);
		}
		
		// Button text and tint come from the SKU when it supplies them; otherwise the layout
		// defaults stay.
		Button btn = (Button)controlsLayout.findViewById(R.id.button_personalize);
		if (!TextUtils.isEmpty(sku.getButtonName())) {
			btn.setText(sku.getButtonName());
		}
		if (!TextUtils.isEmpty(sku.getWelcomeCTAButtonColor())) {
			ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(AndroidUtils.colorWithHexString(sku.getWelcomeCTAButtonColor())));
		}
		// Records the choice and navigates away first, then opens the SKU's external URL or the
		// region's app store link. A missing handler is only logged.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendChoice("VIEWINSTORE");
				
				proceedAfterUpsell(false);
				
				String appLink = RegionConfig.getString(R.string.LINK_PHOTOBOOK_APP_STORE);
				String url = TextUtils.isEmpty(sku.getExternalUrl()) ? appLink : sku.getExternalUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK lets the view intent start after this activity has been finished.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        try {
		            startActivity(intent);
		        } catch (ActivityNotFoundException ane) {
		            Logger2.e(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
		        }
			}
		});
		
		// An unparsable color string is caught so the link keeps its default color.
		TextView txtNothanks = (TextView)controlsLayout.findViewById(R.id.txt_nothanks);
		if (!TextUtils.isEmpty(sku.getNoThanksColor())) {
			try {
				txtNothanks.setTextColor(AndroidUtils.colorWithHexString(sku.getNoThanksColor()));
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		// setFlags replaces all paint flags, so anti-aliasing must be switched back on after the
		// underline is set.
		txtNothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txtNothanks.getPaint().setAntiAlias(true);
		txtNothanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From My Deals: hides the My Deals banner and closes without sending a choice or
				// starting navigation.
				if (fromMyDeals) {
					UpsellManager.getInstance().setShowMyDealsBanner(false);
					finish();
				} else {
					sendChoice("NOTHANKS");
					
					proceedAfterUpsell(true);
				}
			}
		});
		
		// The confirmation dialog is shown only on the checkout path.
		if (!fromMyDeals) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HolidayCardActivity.showConfirmationDlg(PhotoBookPCUActivity.this);
				}
			});
		}
	}
	
	/**
	 * On each resume, rechecks the product, its first SKU and the frame URL, and leaves as with
	 * "no thanks" if any is missing. An empty SKU list throws on get(0); the exception is caught
	 * and the screen stays.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			final UpsellProduct upsellProduct = UpsellManager.getInstance().getProductInfo();
			if (null == upsellProduct) {
				proceedAfterUpsell(true);
				return;
			}
			
			final UpsellSku sku = upsellProduct.getSkus().get(0);
			if (null == sku) {
				proceedAfterUpsell(true);
				return;
			} else if (TextUtils.isEmpty(sku.getFramePUrl())) {
				proceedAfterUpsell(true);
				return;
			}
			
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
}
