/*
 * A poster upsell screen that places the selected cart item's photo inside a poster frame, lets
 * the user pick a quantity, and stores or removes that poster SKU quantity on the selected cart
 * item. onCreateView wires the views and loads the banner, and the banner's load callback triggers
 * initPageView, which builds the photo pager. The chosen SKU comes from the first stored poster
 * upsell when the screen is reopened from deals, and from the manager's default key otherwise. The
 * orderAdded flag is shared state that decides which controls are enabled. doAddOrder registers
 * this fragment with the manager, so a later cleanSelectedUpsellItem call can ask for a removal
 * that runs on the next onResume.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.PurpleRainApp;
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

public class PosterUpsellFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    private static final String TAG = "l";
    private TextView quantityLabel;
    private TextView quantityText;
    private ImageView bannerView;
    private LinearLayout quantityLayout;
    private Button purchaseButton;
    private TextView txtNoThanks;
    /**
     * Poster SKUs from the product info, used to pick productSku by key and to total the
     * quantities in updateNothanksContinueButton.
     */
    private List<UpsellProductRegistry.UpsellSku> skus;
    /**
     * True once a positive quantity has been stored on the selected item, or restored from it;
     * while true the quantity and purchase controls stay disabled.
     */
    private boolean orderAdded=false;
    /**
     * Set by cleanSelectedUpsellItem and cleared in onResume after doRemoveOrder has run.
     */
    private boolean removeOnResume=false;
    /**
     * Runs only while no order is added and the views exist; quantityText is still null when
     * onCreateView returned early after a failed validation. Each control is enabled exactly when
     * a cart item is selected.
     */
    private void updateEnabledState() {
        if (!orderAdded && quantityText != null) {
            quantityText.setEnabled(selectedItem != null);
            quantityLabel.setEnabled(selectedItem != null);
            quantityLayout.setEnabled(selectedItem != null);
            purchaseButton.setEnabled(selectedItem != null);
        }
    }
    private void initPreviewPager() {
        // Page i of the pager shows the preview of cartItems index i, so currentIndex addresses
        // both lists.
        List photos = new ArrayList();
        for (int i = 0; i < cartItems.size(); i++) {
            photos.add(cartItems.get(i).getPreview());
        }
        viewPager.setAdapter(new UpsellBaseFragment.PhotoPagerAdapter(photos));
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(16711680);
        // The drawable set here replaces the background color set on the line above.
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    @Override
    public void displayPhoto(UpsellProductRegistry.UpsellSku productSize, Bitmap bitmap, ViewGroup parent, ViewGroup.LayoutParams params, final ImageTouchView imageView, boolean initPosition) {
        if (!initPosition) {
            SizeTypeController.SizeTypeDescription desc=SizeTypeController.createSizeDescription("20x30",(int)(Float.valueOf(productSize.getSizeWidth())*Float.valueOf(productSize.getSizeHeight())),Math.round( Float.valueOf(productSize.getSizeWidth())),Math.round( Float.valueOf(productSize.getSizeHeight())),Float.valueOf(productSize.getSizeWidth()),(float)Float.valueOf(productSize.getSizeHeight()),105);
            configureImageView(imageView, selectedItem.initEditInfo_PCU(desc.sizeType, desc.width, desc.height, new ViewSize(params.width, params.height), new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false), parent, params);
        } else {
            updateCurrentOverlay(true);
        }
    }

    @Override
    public boolean doAddOrder() {
        String skuKey;
        Cart.CartItem ci = selectedItem;
        final UpsellProductRegistry.UpsellSku productSku = this.productSku;
        int quantity = Integer.parseInt(quantityText.getText().toString());
        if(quantity>0) {
            skuKey = productSku.getKey();
            final ImageTouchView addImage = (ImageTouchView) this.itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            ci.setPCUCountAndEditInfo(skuKey, quantity,addImage.getMaskHelper());

            orderAdded=true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    /**
     * Reached from the link when it shows the remove label, and from onResume after a clean
     * request. It deletes only the entry for the current SKU key, then re-enables the controls and
     * unregisters this fragment from the manager.
     */
    public void doRemoveOrder() {
        Cart.CartItem ci2 = selectedItem;
        UpsellProductRegistry.UpsellSku productSku2 = this.productSku;
        if (productSku2 != null) {
            ci2.deletePCUCountAndEditInfo(productSku2.getKey());
        }

        orderAdded=false;
        updateAddToOrderButton();
        updateNothanksContinueButton();
        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    @Override
    protected List<Cart.CartItem> initDatas() {
        // The pager and initPageView index into this same list.
        this.cartItems = Cart.getInstance().getItems();
        return this.cartItems;
    }

    @Override
    public void checkoutEnable(boolean enable) {

    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only records the request; the removal itself waits for onResume.
        removeOnResume=true;
    }

    @Override
    public void initOverlayControls(final ViewGroup image_container, UpsellTemplate2 template, int paddingPx, int unitPx, int index) {
        if (image_container == null) {
            return;
        }

        final ViewGroup select_size_box = (ViewGroup) image_container.findViewById(R.id.select_size_box);
        final ProgressBar loading = (ProgressBar)image_container.findViewById(R.id.loading);
        FrameLayout bgFrame = (FrameLayout) select_size_box.findViewById(R.id.temp_bg_frame);

        int container_width = image_container.getMeasuredWidth();
        // Padding and unit margins are removed on both sides; the width passed on the next call is
        // reduced the same way.
        int container_height = image_container.getMeasuredHeight() - paddingPx * 2 - unitPx * 2;
        float templateWidth_mm = (float) template.width;
        float templateHeight_mm = (float) template.height;
        float templateScale = AndroidUtils.getScaleForFitCenter(container_width - paddingPx * 2 - unitPx * 2, container_height, (int) templateWidth_mm, (int) templateHeight_mm);
        templateWidth_mm *= templateScale;
        templateHeight_mm *= templateScale;
        // Removes at most one CustomPhotoView; breaking right away also avoids stepping over
        // children whose indices shift after the removal.
        for (int i = 0; i < bgFrame.getChildCount(); i++) {
            View child = bgFrame.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                bgFrame.removeView(child);
                break;
            }
        }
        final android.widget.FrameLayout.LayoutParams boxParams = (android.widget.FrameLayout.LayoutParams) select_size_box.getLayoutParams();
        // The box is the scaled template plus one unitPx on each side, e.g. unitPx 10 and a scaled
        // width of 480 give 500.
        boxParams.width = (int) (((float) (unitPx * 2)) + templateWidth_mm);
        boxParams.height = (int) (((float) (unitPx * 2)) + templateHeight_mm);
        select_size_box.setLayoutParams(boxParams);

        final ImageView bgImage = (ImageView) image_container.findViewById(R.id.select_size_tshirt_bg);
        // The box stays hidden behind the spinner until the frame bitmap arrives; if the load
        // yields no bitmap, the spinner stays visible.
        select_size_box.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        // The array holds a single slot, so index must be 0 when it is used below.
        if (this.itemLayouts == null) {
            this.itemLayouts = new LinearLayout[1];
        }
        String resLanU=this.productSku.getFramePUrl();
        if(selectedItem!=null && selectedItem.isLandscape()){
            resLanU=this.productSku.getFrameLUrl();
        }
        ResourceHelper.getInstance().loadImage(resLanU,bgImage,new ResourceHelper.OnImageLoadedListener(){
            @Override
            public void onLoadingCompleted(String url, View image, Bitmap bmp) {
                final Matrix matrix=new Matrix();
                if(bmp!=null){
                    // Width and height are scaled separately so the bitmap exactly fills the box,
                    // e.g. a 1000-wide bitmap in a 500-wide box gets a horizontal scale of 0.5.
                    // This matrix only takes effect because the scale type is set to MATRIX below.
                    matrix.postScale(1*1.0f*boxParams.width/bmp.getWidth(),1*1.0f*boxParams.height/bmp.getHeight());
                    select_size_box.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }

                bgImage.setImageMatrix(matrix);

            }
        });
        bgImage.setScaleType(ImageView.ScaleType.MATRIX);

        // The photo slot's size and offsets are the template region multiplied by the same scale
        // used for the box.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) ((template.region.width() * templateScale) + 0.0f), (int) ((template.region.height() * templateScale) + 0.0f));
        params.leftMargin = (int) ((template.region.left * templateScale) - 0.0f);
        params.topMargin = (int) ((template.region.top * templateScale) - 0.0f);
        params.gravity = 51;

        bgFrame.setVisibility(View.GONE);
        final ImageTouchView addImagePCU = (ImageTouchView) image_container.findViewById(R.id.select_size_tshirt_add_image);
        addImagePCU.setVisibility(View.VISIBLE);
        this.itemLayouts[index] = (LinearLayout) addImagePCU.getParent();
        this.itemLayouts[index].setVisibility(View.VISIBLE);
        this.itemLayouts[index].setLayoutParams(params);
        // Once a photo is chosen the slot is locked; otherwise it stays tappable so a photo can be
        // picked.
        if (selectedItem != null) {
            itemLayouts[index].setEnabled(false);
            itemLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        } else {
            itemLayouts[index].setEnabled(true);
            itemLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
        }
        // Only the first slot gets either the placeholder and picker click, or the photo load.
        if (index == 0) {
            if (selectedItem == null) {
                LinearLayout parentLay = (LinearLayout) addImagePCU.getParent();
                parentLay.setBackgroundColor(Color.TRANSPARENT);
                addImagePCU.setImageResource(R.drawable.pcu_add_photo);
                parentLay.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
                ((TextView) parentLay.findViewById(R.id.txt_add_image)).setText("");
                this.itemLayouts[0].setEnabled(true);
                this.itemLayouts[0].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Opens a single-choice picker whose result goes to this container, this
                        // image view and these layout params.
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, image_container, addImagePCU, params);
                    }
                });
                image_container.findViewById(R.id.txt_add_image).setVisibility(View.VISIBLE);
            } else {

                final ProgressBar loading2 = (ProgressBar)image_container.findViewById(R.id.loading2);
                loadingSelectedPhoto(image_container, addImagePCU,loading2, params, false);
            }
        }
    }

    protected void initPageView() {
        // Falls back to the first page if the stored index is past the end of the cart, e.g. after
        // items were removed.
        if (currentIndex >= cartItems.size()) {
            setCurrentItem(0);
        }
        initPreviewPager();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A white background is set on the inflated root.
        rootView = inflater.inflate(R.layout.fragment_upsell_poster, container, false);
        rootView.setBackgroundColor(0xffffffff);

        // On a failed product check the activity is finished and the bare root is returned,
        // leaving every view field null.
        if(!checkProductValidation()){
            if(getActivity()!=null) {
                getActivity().finish();
            }
            return rootView;
        }


        this.quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        this.quantityText = (TextView) rootView.findViewById(R.id.choose_quantity);
        this.quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        this.purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        txtNoThanks=(TextView)rootView.findViewById(R.id.txt_nothanks);
        this.bannerView =(ImageView) rootView.findViewById(R.id.image_banner);
        initBannerTopMargin(UpsellManager.getInstance().getProductInfo(),bannerView);
        String url = UpsellManager.getInstance().getProductInfo().getBannerUrl();
        ResourceHelper.getInstance().loadImage(url, bannerView, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (loadedImage != null) {
                    params.width =  AndroidUtils.getScreenWidth(getActivity());
                    // Keeps the banner's aspect ratio at full screen width. The multiplication
                    // comes before the integer division, e.g. a screen 1080 wide and an image of
                    // 1200x400 give 1080*400/1200 = 360.
                    params.height = AndroidUtils.getScreenWidth(getActivity())*loadedImage.getHeight()/loadedImage.getWidth();

                }
                view.setLayoutParams(params);
                ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                // The pager is built from this callback, so it appears only after the banner load
                // reports back.
                initPageView();
            }
        });

        skus = UpsellManager.getInstance().getProductInfo().getSkus();
        //恢复
        String defKey="";
        // When reopened from deals with stored poster items, the first stored item becomes
        // selected, and its first SKU key and that key's quantity are restored, with the screen
        // marked as already added.
        if (fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.POSTER) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.POSTER).size()>0) {

            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.POSTER).get(0));
            List<String> keyList = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.POSTER);
            defKey=keyList.get(0);
            int count = selectedItem.getFrameUpsellQuantity(defKey);
            this.quantityText.setText(count + "");

            orderAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }else{
            defKey=UpsellManager.getInstance().getDefKey();
        }

        // If no SKU matches the key, productSku keeps whatever value it already held.
        for (UpsellProductRegistry.UpsellSku sku : skus) {
            if(defKey!=null && !defKey.isEmpty() && defKey.equals(sku.getKey())) {
                productSku = sku;
            }
        }
        // The dialog starts from the current count, and its result is written back as text that
        // doAddOrder later parses.
        this.quantityLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpsellQuantityDialog dialog = new UpsellQuantityDialog();
                dialog.setResultListener(new UpsellQuantityDialog.OnResultListener() {
                    public void onResult(int count, String time) {
                        PosterUpsellFragment.this.quantityText.setText("" + count);
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putInt("count", Integer.parseInt(PosterUpsellFragment.this.quantityText.getText().toString()));
                bundle.putString("type", "count");
                dialog.setArguments(bundle);
                dialog.setDialogTitle(RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY));
                dialog.show(PosterUpsellFragment.this.getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        // setFlags replaces all of the paint's flags, so anti-aliasing is switched back on
        // afterwards.
        txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNoThanks.getPaint().setAntiAlias(true);
        txtNoThanks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The link's label decides its action: the no-thanks label cancels, with a
                // confirmation only when an item is selected, and any other label means the remove
                // label is showing, so the order is removed.
                if (RegionConfig.getString(R.string.TXT_NO_THANKS).equals(txtNoThanks.getText().toString())) {
                    if(selectedItem!=null){
                        ((UpsellActivity) getActivity()).showCancelDlg();
                    }else {
                        ((UpsellActivity) getActivity()).refuseUpsell();
                    }
                }else{
                    doRemoveOrder();
                }
            }
        });

        this.purchaseButton.setOnClickListener(new View.OnClickListener() {
            // Adds the order and then moves on, even when the quantity is zero and nothing was
            // stored.
            public void onClick(View v) {
                doAddOrder();
                ((UpsellActivity) getActivity()).GotoNext();
            }
        });
        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // A removal requested through cleanSelectedUpsellItem is applied here, and the flag is
        // reset so it runs only once.
        updateEnabledState();
        if(removeOnResume){
            doRemoveOrder();
            removeOnResume=false;
        }
        // The screen event name depends on which variation of the "PosterPrice" test this user is
        // in.
        if(AorBTestHelper.getInstance().isVariationBaseline("PosterPrice")){
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Poster PriceA Screen", "",Long.valueOf(1));

        }else{
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Poster PriceB Screen", "",Long.valueOf(1));

        }
    }

    /**
     * Locks all controls once an order is added and unlocks them otherwise. itemLayouts can still
     * be null when this runs during the restore in onCreateView, before any overlay exists, so
     * exceptions there are caught and printed.
     */
    public void updateAddToOrderButton() {
        Cart.CartItem ci = selectedItem;
        if (orderAdded) {
            purchaseButton.setEnabled(false);
            quantityText.setEnabled(false);
            quantityLabel.setEnabled(false);
            quantityLayout.setEnabled(false);
            try {
                this.itemLayouts[0].setEnabled(false);
                this.itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            purchaseButton.setEnabled(true);
            quantityText.setEnabled(true);
            quantityLabel.setEnabled(true);
            quantityLayout.setEnabled(true);
            try {
                this.itemLayouts[0].setEnabled(true);
                this.itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateCurrentOverlay(boolean initRect) {
        // The page is found by a tag ending in currentIndex; the method does nothing until that
        // page exists.
        final ViewGroup box = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (box == null) {
            return;
        }
        SizeTypeController.SizeTypeDescription desc=null;
        // Square items use 1*1, portrait items use 1*2, and landscape items use 2*1. With no
        // selected item the description stays null.
        if(selectedItem!=null) {
            String sizeType;
            int count;
            int widthUnits;
            int heightUnits;
            float widthRatio;
            float heightRatio;
            if (selectedItem.isSquare()) {
                sizeType = "1*1";
                count = 1;
                widthUnits = 1;
                heightUnits = 1;
                widthRatio = 1.0f;
                heightRatio = 1.0f;
            } else if (!selectedItem.isLandscape()) {
                sizeType = "1*2";
                count = 2;
                widthUnits = 1;
                heightUnits = 2;
                widthRatio = 1.0f;
                heightRatio = 2.0f;
            } else {
                sizeType = "2*1";
                count = 2;
                widthUnits = 2;
                heightUnits = 1;
                widthRatio = 2.0f;
                heightRatio = 1.0f;
            }
            desc = SizeTypeController.createSizeDescription(sizeType, count, widthUnits, heightUnits, widthRatio, heightRatio, 105);

        }

        UpsellTemplate2 template = UpsellTemplate2.createUpsellTemplate(null, desc, UpsellManager.getInstance().getProductInfo().getType());

        // The pager's current page is passed as the slot index.
        initOverlayControls(box, template, paddingPx, unitPx, viewPager.getCurrentItem());
    }

    public void updateNothanksContinueButton() {
        Cart.CartItem ci = selectedItem;
        boolean addToOrder=false;
        int quantity=0;
        // Sums the quantities of every poster SKU on the item, e.g. 2 for one SKU and 0 for
        // another gives 2, which shows the remove label.
        if(ci!=null) {
            for (UpsellProductRegistry.UpsellSku sku : skus) {
                quantity += ci.getFrameUpsellQuantity(sku.getKey());
            }

        }
        if(quantity>0) {
            txtNoThanks.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            txtNoThanks.setVisibility(View.VISIBLE);
            addToOrder=true;
        }else{
            txtNoThanks.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            txtNoThanks.setVisibility(View.VISIBLE);
        }
        // Tells the listener whether checkout should be enabled, which happens when any poster
        // quantity is stored.
        listener.checkoutEnable(addToOrder);

    }


}
