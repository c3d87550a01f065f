/*
 * Drives an upsell page that offers a framed print of a cart photo. Cart item previews fill a
 * ViewPager, and each page lays a template overlay over a product background image. The user fills
 * the overlay's photo area, picks a quantity in a dialog, and adds the product to the selected
 * cart item's order. Setup starts in onCreateView, and the pager is only built once the banner
 * image load completes. The shared state is addedToOrder, upsellCleared, productSku, skus and the
 * inherited selectedItem and itemLayouts; they decide which controls are enabled and what the
 * secondary text link says.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellSku;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class CanvasUpsellFragment2 extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {

  private static final String TAG = "c";
  private LinearLayout quantityLayout;
  private TextView quantityText;
  private TextView quantityLabel;
  private Button purchaseButton;
  private TextView noThanksText;
  private List<UpsellSku> skus;
  /**
   * Set once a quantity above zero is stored on the cart item, or on entry from deals when an item
   * already has this upsell; while true, the order controls stay disabled.
   */
  private boolean addedToOrder = false;
  /**
   * Set by the manager callback and handled later in onResume, which removes the order there
   * instead of inside the callback.
   */
  private boolean upsellCleared = false;
  private ImageView bannerImage;

  /**
   * Runs only before anything is added and only once views are bound; quantityText stays null when
   * onCreateView leaves early for an invalid product. The controls are enabled only when a cart
   * item is selected.
   */
  private void setControlsEnabled() {
    if (!addedToOrder && quantityText != null) {
      quantityText.setEnabled(selectedItem != null);
      quantityLabel.setEnabled(selectedItem != null);
      quantityLayout.setEnabled(selectedItem != null);
      purchaseButton.setEnabled(selectedItem != null);
    }
  }

  /**
   * Collects one preview per cart item, in cart order, so each pager index matches a cartItems
   * index.
   */
  private void setupPager() {
    List cps = new ArrayList<>();
    for (int i = 0; i < cartItems.size(); i++) {
      CartItem it = cartItems.get(i);
      cps.add(it.getPreview());
    }

    viewPager.setAdapter(new PhotoPagerAdapter(cps));
    viewPager.setCurrentItem(currentIndex);
    viewPager.setBackgroundColor(0xff0000);
    viewPager.setBackgroundResource(R.drawable.empty);
  }

  @Override
  public void checkoutEnable(boolean e) {

  }

  @Override
  public void cleanSelectedUpsellItem() {
    // Only records the request; onResume runs doRemoveOrder and then resets the flag.
    upsellCleared = true;
  }

  @Override
  public void displayPhoto(UpsellSku sku, Bitmap b,
      ViewGroup itemView, ViewGroup.LayoutParams itemParams,
      final ImageTouchView addImage, boolean isModifyed) {

    // For a photo that was already edited, the overlay is rebuilt from the current drawable and no
    // new edit info is created.
    if (isModifyed) {
      updateCurrentOverlay(true);
      return;
    }

    // The SKU's width and height strings are parsed as floats. The second argument is their
    // product cut to an int, so "8" by "10" passes 80, 8, 10, 8.0 and 10.0.
    SizeTypeController.SizeTypeDescription sd = SizeTypeController.createSizeDescription(upSellSize,
        (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())),
        Math.round(Float.valueOf(sku.getSizeWidth())), Math.round(Float.valueOf(sku.getSizeHeight())),
        Float.valueOf(sku.getSizeWidth()),
        Float.valueOf(sku.getSizeHeight()),
        105);

    // selectedItem must be non-null here; it computes edit info from the size, the view box and
    // the bitmap dimensions.
    PhotoEditHelper editHelper = selectedItem.initEditInfo_PCU(sd.sizeType, sd.width, sd.height,
        new ViewSize(itemParams.width, itemParams.height),
        new PhotoEditHelper.BitmapSize(b.getWidth(), b.getHeight()), false);
    addImage.enableSkewMode(true);
    configureImageView(addImage, editHelper, itemView, itemParams);
  }

  @Override
  public boolean doAddOrder() {
    CartItem ci = selectedItem;
    UpsellSku sku = productSku;
    // The quantity text must hold an integer or parseInt throws. A quantity of zero stores
    // nothing, but the buttons still refresh and the listener is still registered.
    int qty = Integer.parseInt(quantityText.getText().toString());
    if (qty > 0) {
      // itemLayouts[0] is the photo container set by initOverlayControls, so the overlay must have
      // been built before purchase.
      ImageTouchView mImageView2 = itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
      ci.setPCUCountAndEditInfo(sku.getKey(), qty, mImageView2.getMaskHelper());
      addedToOrder = true;
      updateAddToOrderButton();
    }

    updateNothanksContinueButton();

    // Registering lets the manager call cleanSelectedUpsellItem if this upsell is cleared later.
    UpsellManager.getInstance().setCleanChoseUpsellListener(this);
    return true;
  }

  /**
   * When productSku is set, selectedItem must be non-null. The method clears the stored quantity
   * and edit info for that key and then unlocks the controls.
   */
  public void doRemoveOrder() {
    CartItem ci = selectedItem;
    UpsellSku sku = productSku;
    if (sku != null) {
      ci.deletePCUCountAndEditInfo(sku.getKey());
    }
    addedToOrder = false;
    updateAddToOrderButton();
    updateNothanksContinueButton();

    // Unregistered because there is no longer an order to clear.
    UpsellManager.getInstance().setCleanChoseUpsellListener(null);
  }

  @Override
  protected List<CartItem> initDatas() {
    cartItems = Cart.getInstance().getItems();
    return cartItems;
  }

  @Override
  public void initOverlayControls(final ViewGroup itemView, UpsellTemplate2 fb,
      int padding, int unit_1px, int index) {

    if (itemView == null) {
      return;
    }

    final ViewGroup box = itemView.findViewById(R.id.select_size_box);
    final ProgressBar loadingView = itemView.findViewById(R.id.loading);
    final FrameLayout tempBgFrame = box.findViewById(R.id.temp_bg_frame);

    // The space left after padding and a one-pixel border on each side.
    int maxW = itemView.getMeasuredWidth() - 2 * padding - 2 * unit_1px;
    int maxH = itemView.getMeasuredHeight() - 2 * padding - 2 * unit_1px;
    final float realW, realH;
    // Fits the template aspect into maxW by maxH. For maxW 300, maxH 400 and a 200x100 template:
    // realW = min(300, 800) = 300 and realH = 150. A 100x200 template gives whA 40000 < whB 60000,
    // so realW = 200 and realH = 400.
    if (fb.width > fb.height) {
      realW = Math.min((float) maxW, fb.width * (float) maxH / fb.height);
      realH = fb.height * realW / fb.width;
    } else {
      float whA = fb.width * (float) maxH;
      float whB = fb.height * (float) maxW;
      if (whA > whB) {
        realW = (float) maxW;
        realH = whB / fb.width;
      } else {
        realW = whA / fb.height;
        realH = (float) maxH;
      }
    }

    // Removes the first child whose class is exactly CustomPhotoView (subclasses do not match),
    // and only that one.
    for (int i = 0; i < tempBgFrame.getChildCount(); i++) {
      View v = tempBgFrame.getChildAt(i);
      if (v.getClass().equals(CustomPhotoView.class)) {
        tempBgFrame.removeView(v);
        break;
      }
    }

    // Set frame box size
    final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
    // One pixel is added on each side for the border assumed in maxW and maxH.
    lp.width = (int) (realW + 2 * unit_1px);
    lp.height = (int) (realH + 2 * unit_1px);
    box.setLayoutParams(lp);
    // Pixels per template unit; the region and the offsets below are scaled by it.
    float scale = realW / fb.width;

    // Set T-Shirt bg
    final ImageView bgImage = itemView.findViewById(R.id.select_size_tshirt_bg);
    // The box stays hidden behind the spinner until the background bitmap arrives. If the load
    // returns null, both remain as set here.
    box.setVisibility(View.GONE);
    loadingView.setVisibility(View.VISIBLE);

    // The array has one slot, so it can hold only index 0.
    if (itemLayouts == null) {
      itemLayouts = new LinearLayout[1];
    }

    // Uses the portrait frame image unless a selected item is landscape.
    String imageBgUrl = productSku.getFramePUrl();
    if (selectedItem != null && selectedItem.isLandscape()) {
      imageBgUrl = productSku.getFrameLUrl();
    }
    ResourceHelper.getInstance().loadImage(imageBgUrl, bgImage, new ResourceHelper.OnImageLoadedListener() {

      @Override
      public void onLoadingCompleted(String url, View arg1, Bitmap loadedImage) {
        Matrix matrix = new Matrix();
        if (loadedImage != null) {
          // Each axis is stretched on its own to the box size. A 600x800 bitmap in a 302x402 box
          // scales by about 0.503 and 0.5025.
          float sx = (float) lp.width * 1.0f / (float) loadedImage.getWidth();
          float sy = (float) lp.height * 1.0f / (float) loadedImage.getHeight();
          matrix.postScale(sx, sy);
          box.setVisibility(View.VISIBLE);
          loadingView.setVisibility(View.GONE);
        }
        bgImage.setImageMatrix(matrix);
      }

    });
    // MATRIX scale type makes the view draw with the image matrix set in the callback.
    bgImage.setScaleType(ImageView.ScaleType.MATRIX);

    // Set image area frame
    final FrameLayout.LayoutParams mLp = new FrameLayout.LayoutParams(
        (int) (fb.region.width() * scale + 0f),
        (int) (fb.region.height() * scale + 0f));
    // The photo area sits at the template region's scaled offset from the box's top-left corner.
    mLp.leftMargin = (int) (fb.region.left * scale - 0f);
    mLp.topMargin = (int) (fb.region.top * scale - 0f);
    mLp.gravity = Gravity.TOP | Gravity.LEFT;
    tempBgFrame.setVisibility(View.GONE);

    // Set ImageTouchView size
    final ImageTouchView addImage = itemView.findViewById(R.id.select_size_tshirt_add_image);
    addImage.setVisibility(View.VISIBLE);
    // The source rectangle is the scaled region size at the origin.
    addImage.setSrcRect(new RectF(0f, 0f, fb.region.width() * scale,
        fb.region.height() * scale));

    { // Initialize ImageTouchView margins
      // Each template offset is scaled by the same factor as the region.
      float[] mMargins = new float[fb.offsets.length];
      for (int i = 0; i < fb.offsets.length; i++) {
        mMargins[i] = fb.offsets[i] * scale;
      }

      addImage.setDstMargins(mMargins);
    }

    // The ImageTouchView's parent must be a LinearLayout; it becomes the slot that doAddOrder and
    // updateAddToOrderButton reach through itemLayouts[0].
    itemLayouts[index] = (LinearLayout) addImage.getParent();
    itemLayouts[index].setVisibility(View.VISIBLE);
    itemLayouts[index].setLayoutParams(mLp);
    // Tapping to choose a photo is enabled only while no cart item is selected.
    itemLayouts[index].setEnabled(selectedItem == null);
    itemLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(selectedItem == null);

    // Only the first page gets the add-photo placeholder or loads the selected photo.
    if (index == 0) {
      if (selectedItem == null) {
        LinearLayout lly = (LinearLayout) addImage.getParent();
        lly.setBackgroundColor(Color.TRANSPARENT);
        addImage.setImageResource(R.drawable.pcu_add_photo);
        lly.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
        ((TextView) lly.findViewById(R.id.txt_add_image)).setText("");
        itemLayouts[0].setEnabled(true);

        // A tap opens a single-choice picker, passing along this page's view, image and layout
        // params.
        itemLayouts[0].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, itemView,
                addImage, mLp);
          }
        });
        itemView.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
      } else {
        final ProgressBar loadingView2 = itemView.findViewById(R.id.loading2);
        // With an item selected, its photo loads into the overlay using the second spinner.
        loadingSelectedPhoto(itemView, addImage, loadingView2, mLp, false);
      }
    }
  }

  /**
   * Resets the index to 0 if the cart has shrunk below it, then rebuilds the pager.
   */
  protected void initPageView() {
    if (currentIndex >= cartItems.size()) {
      setCurrentItem(0);
    }
    setupPager();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_upsell_canvas, container, false);
    rootView.setBackgroundColor(Color.WHITE);

    // Returning early leaves the controls null, which setControlsEnabled checks for.
    if (!checkProductValidation()) { // Invalid product: leave the upsell process.
      if (getActivity() != null) {
        getActivity().finish();
      }
      return rootView;
    }

    quantityLayout = rootView.findViewById(R.id.choose_quantity_layout);
    viewPager = rootView.findViewById(R.id.pager);
    quantityText = rootView.findViewById(R.id.choose_quantity);
    quantityLabel = rootView.findViewById(R.id.choose_quantity_text);
    purchaseButton = rootView.findViewById(R.id.button_purchase);
    noThanksText = rootView.findViewById(R.id.txt_nothanks);
    bannerImage = rootView.findViewById(R.id.image_banner);
    initBannerTopMargin(UpsellManager.getInstance().getProductInfo(), bannerImage);

    String bannerUrl = UpsellManager.getInstance().getProductInfo().getBannerUrl();
    ResourceHelper.getInstance().loadImage(bannerUrl, bannerImage, new ResourceHelper.OnImageLoadedListener() {

      @Override
      public void onLoadingCompleted(String url, View arg1, Bitmap loadedImage) {
        // The banner spans the screen width, with height taken from the bitmap aspect in integer
        // math. A 1080-pixel screen and a 720x240 bitmap give 1080 * 240 / 720 = 360.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arg1.getLayoutParams();
        if (loadedImage != null) {
          lp.width = AndroidUtils.getScreenWidth(getActivity());
          lp.height = AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight()
              / loadedImage.getWidth();
        }
        arg1.setLayoutParams(lp);
        ((ImageView) arg1).setScaleType(ImageView.ScaleType.FIT_XY);
        // The pager is built here, after the banner load completes, whether or not a bitmap came
        // back.
        initPageView();
      }

    });

    skus = UpsellManager.getInstance().getProductInfo().getSkus();

    String deflSku = null;

    // On entry from deals with an existing upsell item, that item becomes selected. Its first SKU
    // and stored quantity are preselected, and the page starts as added.
    if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellType.EASEL) != null &&
        Cart.getInstance().getUpsellItems(UpsellType.EASEL).size() > 0) {
      UpsellManager.getInstance()
          .setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellType.EASEL).get(0));
      // selectedItem is read straight after setSelectedCartItem, so that call must make the item
      // selected.
      deflSku = selectedItem.getFrameUpsellList(UpsellType.EASEL).get(0);
      quantityText.setText("" + selectedItem.getFrameUpsellQuantity(deflSku));
      addedToOrder = true;

      // itemLayouts may not be built yet; the try blocks in updateAddToOrderButton absorb that.
      updateAddToOrderButton();
      updateNothanksContinueButton();

    } else {
      deflSku = UpsellManager.getInstance().getDefKey();
    }

    // Defaults to the first SKU and switches to the one whose key equals the default key. An empty
    // SKU list throws here.
    productSku = skus.get(0);
    for (UpsellSku sku : skus) {
      if (deflSku != null && !deflSku.isEmpty() && deflSku.equals(sku.getKey())) {
        productSku = sku;
        break;
      }
    }

    // The dialog opens with the current count, and its result is written back as the quantity
    // text.
    quantityLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        UpsellQuantityDialog dialog = new UpsellQuantityDialog();
        dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
          @Override
          public void onResult(int value, String type) {
            quantityText.setText("" + value);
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

    noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    noThanksText.getPaint().setAntiAlias(true);

    noThanksText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The branch is chosen by the label. The no-thanks text means decline: with an item
        // selected, a cancel dialog appears; otherwise the upsell is refused. Any other text is
        // the remove label, so the order is removed.
        if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
          if (selectedItem != null) {
            ((UpsellActivity) getActivity()).showCancelDlg();
          } else {
            ((UpsellActivity) getActivity()).refuseUpsell();
          }
        } else {
          doRemoveOrder();
        }
      }
    });

    // Adds the order and then always moves on to the next step, even when the quantity is zero.
    purchaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doAddOrder();
        ((UpsellActivity) getActivity()).GotoNext();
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
    // Refreshes control state first, then applies a clear request that arrived while the page was
    // in the background.
    setControlsEnabled();

    if (upsellCleared) {
      doRemoveOrder();
      upsellCleared = false;
    }
    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Easel PriceB Screen", "",
        (long) 1);
  }

  public void updateAddToOrderButton() {

    CartItem ci = selectedItem;

    // Added locks quantity, purchase and photo editing; not added unlocks them all.
    if (addedToOrder) {
      purchaseButton.setEnabled(false);
      quantityText.setEnabled(false);
      quantityLabel.setEnabled(false);
      quantityLayout.setEnabled(false);
      // Catches the case where itemLayouts or its first slot is not set yet.
      try {
        itemLayouts[0].setEnabled(false);
        itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      purchaseButton.setEnabled(true);
      quantityText.setEnabled(true);
      quantityLabel.setEnabled(true);
      quantityLayout.setEnabled(true);

      try {
        itemLayouts[0].setEnabled(true);
        itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the current page's overlay from the bitmap shown in its ImageTouchView. Nothing
   * happens if the tagged page, drawable or bitmap is missing, and the drawable must be a
   * BitmapDrawable.
   */
  public void updateCurrentOverlay(boolean isModifyed) {
    ViewGroup itemView = (ViewGroup) viewPager
        .findViewWithTag("select_size_image_container" + currentIndex);
    if (itemView == null) {
      return;
    }

    ImageTouchView addImage = itemView.findViewById(R.id.select_size_tshirt_add_image);
    Drawable drawableCurImg = addImage.getDrawable();
    if (drawableCurImg == null) {
      return;
    }
    Bitmap bit = ((BitmapDrawable) drawableCurImg).getBitmap();
    if (bit == null) {
      return;
    }

    UpsellTemplate2 fb;
    // Creates the template from the current bitmap and the product type, so the box and region are
    // computed again.
    fb = UpsellTemplate2.createUpsellTemplate(bit, null, UpsellManager.getInstance().getProductInfo().getType());
    initOverlayControls(itemView, fb, paddingPx, unitPx, viewPager.getCurrentItem());
  }

  /**
   * Adds up the selected item's quantities over all SKUs. For SKU quantities 2 and 0 the total is
   * 2, which shows the remove label and enables checkout; a total of 0 shows no-thanks and
   * disables it.
   */
  public void updateNothanksContinueButton() {

    CartItem ci = selectedItem;
    int cnt = 0;

    if (ci != null) {
      for (UpsellSku sku : skus) {
        cnt += ci.getFrameUpsellQuantity(sku.getKey());
      }
    }

    if (cnt > 0) {
      noThanksText.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
      noThanksText.setVisibility(View.VISIBLE);
      listener.checkoutEnable(true);
    } else {
      noThanksText.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
      noThanksText.setVisibility(View.VISIBLE);
      listener.checkoutEnable(false);
    }
  }
}
