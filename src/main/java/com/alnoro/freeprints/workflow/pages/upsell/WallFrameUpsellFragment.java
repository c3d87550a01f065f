/*
 * Runs the wall-frame upsell screen, where the user places a cart photo inside a framed preview,
 * picks a frame size and a quantity, and adds the frame to that photo's cart item or removes it
 * again. onCreateView wires the controls and picks the starting SKU, and the banner load callback
 * then builds the photo pager. initOverlayControls sizes the frame box and the photo area from a
 * template and the SKU dimensions. doAddOrder and doRemoveOrder write to the selected cart item.
 * The shared fields selectedItem, productSku, addedToOrder and itemLayouts carry state between
 * these steps, and addedToOrder decides which controls stay enabled.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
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
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with UpsellManager as the clean listener only while a frame is in the order, so
 * an outside clear can undo the add.
 */
public class WallFrameUpsellFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
  private static final String TAG = "t";
  private TextView quantityText;
  private TextView quantityLabel;
  private LinearLayout quantityLayout;
  private TextView colorText;
  private LinearLayout colorLayout;
  private TextView colorLabel;
  private ImageView bannerImage;
  private Button purchaseButton;
  private TextView noThanksText; //cancel,remove

  /**
   * SKUs of the current upsell product, in the same order as the names in sizeNames.
   */
  private List<UpsellProductRegistry.UpsellSku> skus;
  /**
   * Button names of skus, sent to the picker dialog as "size_list"; a picked name is mapped back
   * to a SKU by matching names.
   */
  private ArrayList<String> sizeNames = new ArrayList<String>();

  /**
   * Set by UpsellManager's clear callback and consumed in onResume, where doRemoveOrder runs
   * against live views and then the flag is reset.
   */
  private boolean upsellCleared = false;

  /**
   * True after a positive quantity has been written to the cart; while true, the quantity, size
   * and photo controls are disabled.
   */
  private boolean addedToOrder = false;

  @Override
  public void checkoutEnable(boolean enable) {

  }

  /**
   * Only records the request; the cart and UI changes happen in the next onResume.
   */
  @Override
  public void cleanSelectedUpsellItem() {
    upsellCleared = true;
  }

  /**
   * Without zoom, a view tagged with the selected item's ID is already set up, so it is just
   * re-enabled. Otherwise a size description is built from the SKU's numeric width and height
   * strings (for example "8" and "10" give area 80 and rounded sides 8 and 10), edit info is
   * derived from the container and bitmap sizes, and the view is tagged. With zoom, the whole
   * overlay is rebuilt.
   */
  @Override
  public void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap photoBmp, ViewGroup container, ViewGroup.LayoutParams containerLp, ImageTouchView imageTouchView, boolean isZoom) {
    if(!isZoom){
      // The tag check stops the edit info from being recalculated, which would lose the user's
      // crop, each time the photo is shown again.
      if(imageTouchView.getTag() != null && imageTouchView.getTag().equals(selectedItem.getItemID())){
        imageTouchView.setEnabled(true);
        return;
      }
      String sizeType = "8x10";
      SizeTypeController.SizeTypeDescription std = SizeTypeController.createSizeDescription(sizeType,
          (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())),
          Math.round(Float.valueOf(sku.getSizeWidth())),
          Math.round(Float.valueOf(sku.getSizeHeight())),
          Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 105);

      PhotoEditHelper initInfo = selectedItem.initEditInfo_PCU(std.sizeType, std.width, std.height, new ViewSize(
              (containerLp.width), (containerLp.height)), new PhotoEditHelper.BitmapSize(
          photoBmp.getWidth(), photoBmp.getHeight()), false);
      configureImageView(imageTouchView, initInfo, container, containerLp );
      imageTouchView.setTag(selectedItem.getItemID());
      return;
    }else {
      updateCurrentOverlay(true);
    }
  }

  /**
   * Parses the quantity label, so that text must stay numeric. It records the count together with
   * the mask of the photo view in itemLayouts[0], so initOverlayControls must have filled slot 0
   * first. A quantity of 0 writes nothing but still registers the clean listener. The method
   * always returns true.
   */
  @Override
  public boolean doAddOrder() {
    Cart.CartItem item = selectedItem;
    UpsellProductRegistry.UpsellSku sku = productSku;
    int quantity = Integer.parseInt(quantityText.getText().toString());

    if (quantity > 0) {
      int currentIndex = 0;
      ImageTouchView iv;
      iv = (ImageTouchView) itemLayouts[currentIndex].findViewById(R.id.select_size_tshirt_add_image);
      item.setPCUCountAndEditInfo(sku.getKey(), quantity, iv.getMaskHelper());
      addedToOrder = true;
      updateAddToOrderButton();
    }
    updateNothanksContinueButton();
    UpsellManager.getInstance().setCleanChoseUpsellListener(this);
    return true;
  }

  /**
   * Deletes only the current productSku's entry. That entry is the one added, because the size
   * control stays disabled while addedToOrder is true. Unregistering the listener stops later
   * clears from reaching this fragment.
   */
  public void doRemoveOrder() {
    Cart.CartItem item = selectedItem;
    UpsellProductRegistry.UpsellSku sku = productSku;
    if (sku != null) {
      item.deletePCUCountAndEditInfo(sku.getKey());
    }
    addedToOrder = false;
    updateAddToOrderButton();
    updateNothanksContinueButton();
    UpsellManager.getInstance().setCleanChoseUpsellListener(null);
  }

  @Override
  protected List<Cart.CartItem> initDatas() {

    cartItems = Cart.getInstance().getItems();
    return cartItems;
  }

  @Override
  public void initOverlayControls(final ViewGroup mContainer, UpsellTemplate2 fb, int paddingPx, int unitPx, final int itemLayoutIndex) {
    if (mContainer == null) {
      return;
    }
    final ViewGroup select_size_box = (ViewGroup) mContainer.findViewById(R.id.select_size_box);
    final ProgressBar loadingBar = (ProgressBar) mContainer.findViewById(R.id.loading);
    final FrameLayout mtempBgFrame = (FrameLayout) select_size_box.findViewById(R.id.temp_bg_frame);
    int containerWidth = mContainer.getMeasuredWidth();
    int containerHeight = mContainer.getMeasuredHeight();

    int margin = unitPx;
    int maxWidth = containerWidth - 2 * paddingPx - margin * 2;
    int maxHeight = containerHeight - 2 * paddingPx - margin * 2;

    float templateFrameWidth = fb.width;
    float templateFrameHeight = fb.height;
    float realScale = AndroidUtils.getScaleForFitCenter(maxWidth, maxHeight, (int) templateFrameWidth, (int) templateFrameHeight);

    float realWidth = templateFrameWidth * realScale;
    float realHeight = templateFrameHeight * realScale;

    // remove the CustomPhotoView child
    for (int i = 0; i < mtempBgFrame.getChildCount(); i++) {
      View child = mtempBgFrame.getChildAt(i);
      if (child.getClass().equals(CustomPhotoView.class)) {
        mtempBgFrame.removeView(child);
        break;
      }
    }
    // lay out border of image
    final FrameLayout.LayoutParams boxParams =
        (FrameLayout.LayoutParams) select_size_box.getLayoutParams();

    boxParams.width = (int) (realWidth + 2 * margin);
    boxParams.height = (int) (realHeight + 2 * margin);

    select_size_box.setLayoutParams(boxParams);

     // set image of choosing size box
    final ImageView bgImage = (ImageView) mContainer.findViewById(R.id.select_size_tshirt_bg);

    // Pads the photo area by half the scaled region size divided by the SKU's numeric size. For
    // example, region width 300, scale 1.48 and SKU width 8 give 27.75 px on each side.
    float offsetX = fb.region.width() * realScale * 0.5f / Float.parseFloat(productSku.getSizeWidth());
    float offsetY = fb.region.height() * realScale * 0.5f / Float.parseFloat(productSku.getSizeHeight());

    // The box stays hidden behind the spinner until the frame bitmap arrives. If the load yields
    // no bitmap, the box stays hidden and an identity matrix is applied.
    select_size_box.setVisibility(View.GONE);
    loadingBar.setVisibility(View.VISIBLE);
    if (itemLayouts == null) {
      itemLayouts = new LinearLayout[1];
    }
    String loadUrl = productSku.getFramePUrl();
    // Landscape cart items use the SKU's landscape frame image; all other cases use the portrait
    // one.
    if (selectedItem != null && selectedItem.isLandscape()) {
      loadUrl = productSku.getFrameLUrl();
    }

    ResourceHelper.getInstance().loadImage(loadUrl, bgImage, new ResourceHelper.OnImageLoadedListener() {
      @Override
      public void onLoadingCompleted(final String imageUri, final View view, final Bitmap loadedImage) {
        Matrix m = new Matrix();
        if (null != loadedImage) {
          // Scales the frame bitmap independently on each axis, so it exactly fills the box,
          // margins included, whatever its native aspect.
          m.postScale(boxParams.width * 1.0F / loadedImage.getWidth(), boxParams.height * 1.0F / loadedImage.getHeight());
          select_size_box.setVisibility(View.VISIBLE);
          loadingBar.setVisibility(View.GONE);
        }
        bgImage.setImageMatrix(m);
      }
    });

    // MATRIX scale type is needed, or the image view would ignore the matrix set in the load
    // callback.
    bgImage.setScaleType(ImageView.ScaleType.MATRIX);

    // Continuing the example, a region 300 wide becomes 444 + 2 × 27.75 = 499.5, truncated to 499
    // px. The left margin is region.left × 1.48 − 27.75, so the photo overlaps the region's edges
    // evenly.
    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (fb.region.width() * realScale + offsetX * 2), (int) (fb.region.height() * realScale + offsetY * 2));
    layoutParams.leftMargin = (int) (fb.region.left * realScale - offsetX);
    layoutParams.topMargin = (int) (fb.region.top * realScale - offsetY);
    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    mtempBgFrame.setVisibility(View.GONE);

    final ImageTouchView select_size_tshirt_add_image = (ImageTouchView) mContainer.findViewById(R.id.select_size_tshirt_add_image);
    select_size_tshirt_add_image.setVisibility(View.VISIBLE);
    // The photo's parent layout is kept so doAddOrder and updateAddToOrderButton can reach the
    // photo view later through slot 0.
    itemLayouts[itemLayoutIndex] = (LinearLayout) select_size_tshirt_add_image.getParent();
    itemLayouts[itemLayoutIndex].setVisibility(View.VISIBLE);

    itemLayouts[itemLayoutIndex].setLayoutParams(layoutParams);
    // Once a photo is chosen the area becomes non-interactive; only the empty state accepts taps
    // to pick a photo.
    if (selectedItem != null) {
      itemLayouts[itemLayoutIndex].setEnabled(false);
      itemLayouts[itemLayoutIndex].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
    } else {
      itemLayouts[itemLayoutIndex].setEnabled(true);
      itemLayouts[itemLayoutIndex].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
    }
    // Only slot 0 gets the add-photo placeholder or loads the chosen photo.
    if (itemLayoutIndex == 0) {
      if (selectedItem == null) {
        LinearLayout p = (LinearLayout) select_size_tshirt_add_image.getParent();
        p.setBackgroundColor(Color.TRANSPARENT);
        select_size_tshirt_add_image.setImageResource(R.drawable.pcu_add_photo);
        p.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
        ((TextView) p.findViewById(R.id.txt_add_image)).setText("");
        itemLayouts[0].setEnabled(true);
        // Tapping the empty area opens a single-choice photo picker that fills this container with
        // the photo.
        itemLayouts[0].setOnClickListener(new android.view.View.OnClickListener() {
          public void onClick(View v) {
            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, mContainer, select_size_tshirt_add_image, layoutParams);
          }
        });
        View txt_add_image = mContainer.findViewById(R.id.txt_add_image);
        txt_add_image.setVisibility(View.VISIBLE);
      } else {
        loadingSelectedPhoto(mContainer, select_size_tshirt_add_image, (ProgressBar) mContainer.findViewById(R.id.loading2), layoutParams, false);
      }
    }
  }

  /**
   * Falls back to the first page if cart items were removed and the saved index is now out of
   * range, then rebuilds the pager.
   */
  protected void initPageView() {
    if (currentIndex >= cartItems.size()) {
      setCurrentItem(0);
    }
    populateImagePager();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // When validation fails, the activity is finished and no fields are assigned;
    // setControlsEnabled in onResume checks quantityText for null before using them.
    rootView = inflater.inflate(R.layout.fragment_upsell_wallframe, container, false);
    rootView.setBackgroundColor(Color.WHITE);
    if(!checkProductValidation()){
      if(getActivity() != null)
        getActivity().finish();
      return rootView;
    }
    // get controls
    quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
    colorLayout = (LinearLayout) rootView.findViewById(R.id.choose_color_layout);
    viewPager = (ViewPager) rootView.findViewById(R.id.pager);
    quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
    quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
    colorText = (TextView) rootView.findViewById(R.id.choose_color);
    colorLabel = (TextView) rootView.findViewById(R.id.choose_color_text);
    purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
    noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
    bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);

    // Runs before the banner loads, setting the banner's top margin from the product info.
    initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerImage);

    String url = UpsellManager.getInstance().getProductInfo().getBannerUrl();
    ResourceHelper.getInstance().loadImage(url, bannerImage, new ResourceHelper.OnImageLoadedListener() {
      @Override
      public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
        // Stretches the banner to screen width and keeps its aspect ratio with integer math. For
        // example, a 1080 px screen and a 750x300 bitmap give a height of 1080 × 300 / 750 = 432.
        // The pager is built only from this callback.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        if (null != loadedImage) {
          params.width =  AndroidUtils.getScreenWidth(getActivity());
          params.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
        }
        view.setLayoutParams(params);
        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
        initPageView();
      }
    });

    skus = UpsellManager.getInstance().getProductInfo().getSkus();
    String defKey = null;
    // Coming from deals with a wall-frame upsell already in the cart, the first such item becomes
    // the selection. Its first frame key and stored quantity refill the UI, and the screen starts
    // in the added state.
    if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.WALLFRAME) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.WALLFRAME).size() > 0) {
      //try to recover the ui
      UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.WALLFRAME).get(0));
      defKey = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.WALLFRAME).get(0);
      quantityText.setText("" + selectedItem.getFrameUpsellQuantity(defKey));
      addedToOrder = true;
      updateAddToOrderButton();
      updateNothanksContinueButton();
    } else {
      defKey = UpsellManager.getInstance().getDefKey();
    }

    for (UpsellProductRegistry.UpsellSku sku : skus) {
      sizeNames.add(sku.getButtonName());

      if (defKey != null && !defKey.isEmpty() && defKey.equals(sku.getKey())) {
        productSku = sku;
      }
    }
    colorText.setText(productSku.getButtonName());
    colorLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Size mode of the picker. The chosen name selects the first SKU with that button name,
        // and the overlay is rebuilt so the frame image and offsets follow the new size.
        UpsellQuantityDialog dlg = new UpsellQuantityDialog();
        dlg.setResultListener(new UpsellQuantityDialog.OnResultListener() {
          @Override
          public void onResult(int result, String resultName) {
            colorText.setText(resultName);
            for (UpsellProductRegistry.UpsellSku sku : skus) {
              if (sku.getButtonName().equals(resultName)) {
                productSku = sku;
                break;
              }
            }
            updateCurrentOverlay(true);
          }
        });
        Bundle data = new Bundle();
        data.putString("size", productSku.getButtonName());
        data.putStringArrayList("size_list", sizeNames);
        data.putString("type", "size");
        dlg.setArguments(data);
        dlg.setDialogTitle(RegionConfig.getString(R.string.TITLE_SELECT_COLOR));
        dlg.show(getFragmentManager(), "SizeAndCountPickerDialog");
      }
    });

    quantityLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Count mode, starting from the current label. The result is kept only as label text,
        // which doAddOrder parses later.
        UpsellQuantityDialog dlg = new UpsellQuantityDialog();
        dlg.setResultListener(new UpsellQuantityDialog.OnResultListener() {
          @Override
          public void onResult(int result, String resultName) {
            quantityText.setText("" + result);
          }
        });
        Bundle data = new Bundle();
        data.putInt("count", Integer.parseInt(quantityText.getText().toString()));
        data.putString("type", "count");
        dlg.setArguments(data);
        dlg.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
        dlg.show(getFragmentManager(), "SizeAndCountPickerDialog");
      }
    });
    noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
    noThanksText.getPaint().setAntiAlias(true);//厮条化
    noThanksText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // If no item is selected yet, we simply not show this upsell
        if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
          // With a photo chosen, a confirm-cancel dialog is shown; with none, the upsell is
          // refused at once.
          if (selectedItem != null) {
            ((UpsellActivity)getActivity()).showCancelDlg();
          } else {
            ((UpsellActivity)getActivity()).refuseUpsell();
          }
        } else {
          doRemoveOrder();
        }
      }
    });
    purchaseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Moves to the next page even if the quantity was 0 and nothing was added.
        doAddOrder();
        ((UpsellActivity)getActivity()).GotoNext();
      }
    });
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    setControlsEnabled(); // in case we deleted items from cart while we were away
    // Applies a clear that UpsellManager requested while the fragment was paused.
    if (upsellCleared) {
      doRemoveOrder();
      upsellCleared = false;
    }
    // Sends a different screen event for the baseline "WallFramePrice" variation than for the
    // other variation.
    if(AorBTestHelper.getInstance().isVariationBaseline("WallFramePrice")) {
      TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Upsell","Wall Frame PriceA Screen","",1L);
    }
    else {
      TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Upsell","Wall Frame PriceB Screen","",1L);
    }
  }


  /**
   * Before anything is added, each input is enabled only when a cart item is selected. After an
   * add, the disabled state set by updateAddToOrderButton is left as it is.
   */
  private void setControlsEnabled() {
    if (!addedToOrder && quantityText != null) {
      quantityText.setEnabled(selectedItem != null);
      quantityLabel.setEnabled(selectedItem != null);
      colorText.setEnabled(selectedItem != null);
      colorLabel.setEnabled(selectedItem != null);
      quantityLayout.setEnabled(selectedItem != null);
      colorLayout.setEnabled(selectedItem != null);
      purchaseButton.setEnabled(selectedItem != null);
    }
  }

  /**
   * Builds one pager page per cart item from its preview URL and shows the page at currentIndex.
   * The transparent color is then replaced by the empty drawable as the background.
   */
  private void populateImagePager() {
    List urlList = new ArrayList<>();
    List<Cart.CartItem> cartItems = this.cartItems;
    for (int i = 0; i < cartItems.size(); i++) {
      urlList.add(cartItems.get(i).getPreview());
    }
    viewPager.setAdapter(new PhotoPagerAdapter(urlList));
    viewPager.setCurrentItem(currentIndex);
    viewPager.setBackgroundColor(0x00FF0000);
    viewPager.setBackgroundResource(R.drawable.empty);
  }

  /**
   * Every input is enabled exactly when addedToOrder is false. The itemLayouts access is guarded
   * because the recovery path in onCreateView calls this before any overlay has filled slot 0.
   */
  public void updateAddToOrderButton() {
    Cart.CartItem item = selectedItem;


    if (addedToOrder) {
      purchaseButton.setEnabled(false);
      quantityText.setEnabled(false);
      quantityLabel.setEnabled(false);
      quantityLayout.setEnabled(false);
      colorText.setEnabled(false);
      colorLabel.setEnabled(false);
      colorLayout.setEnabled(false);
      try{
        itemLayouts[0].setEnabled(false);
        itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
      }catch (Exception e){
        ThrowableExtension.printStackTrace(e);
      }
    } else {
      purchaseButton.setEnabled(true);
      quantityText.setEnabled(true);
      quantityLabel.setEnabled(true);
      quantityLayout.setEnabled(true);
      colorText.setEnabled(true);
      colorLabel.setEnabled(true);
      colorLayout.setEnabled(true);
      try{
        itemLayouts[0].setEnabled(true);
        itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
      }catch (Exception e){
        ThrowableExtension.printStackTrace(e);
      }
    }
  }

  /**
   * Rebuilds the overlay for the visible page from the photo bitmap already shown in its
   * container. It returns quietly when the container, drawable or bitmap is missing. The drawable
   * is assumed to be a BitmapDrawable.
   */
  public void updateCurrentOverlay(boolean changeColor) {
    ViewGroup mContainer = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentIndex);
    if (mContainer == null) {
      return;
    }
    ImageView bgIv = (ImageView) mContainer.findViewById(R.id.select_size_tshirt_add_image);
    Drawable ds = bgIv.getDrawable();
    if (ds == null) {
      return;
    }
    Bitmap photoBmp = ((BitmapDrawable) ds).getBitmap();
    if (photoBmp == null) {
      return;
    }

    // Creates the template from the photo bitmap and the product type. Its width, height and
    // region drive all sizing in initOverlayControls.
    UpsellTemplate2 fbt = UpsellTemplate2.createUpsellTemplate(photoBmp, null, UpsellManager.getInstance().getProductInfo().getType());

    initOverlayControls(mContainer, fbt, this.paddingPx, this.unitPx, viewPager.getCurrentItem());
  }

  /**
   * Sums the selected item's frame quantities over every SKU; for example, 2 of one size and 1 of
   * another give 3. Any positive total shows the remove label and enables checkout. A zero total,
   * or no selected item, shows the no-thanks label and disables checkout.
   */
  public void updateNothanksContinueButton() {
    Cart.CartItem item = selectedItem;
    int count = 0;
    if (item != null) {
      for (UpsellProductRegistry.UpsellSku sku : skus) {
        count += item.getFrameUpsellQuantity(sku.getKey());
      }
    }
    if(count > 0){
      noThanksText.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
      noThanksText.setVisibility(View.VISIBLE);
      listener.checkoutEnable(true);
    }else {
      noThanksText.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
      noThanksText.setVisibility(View.VISIBLE);
      listener.checkoutEnable(false);
    }
  }
}
