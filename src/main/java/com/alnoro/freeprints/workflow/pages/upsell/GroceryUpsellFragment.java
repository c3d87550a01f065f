/*
 * Shows an upsell page where the user places one photo on a product template, picks a quantity and
 * attaches it to the selected cart item. onCreateView binds the views, takes the first sku as the
 * product, and wires the quantity picker, the "no thanks" link and the purchase button. It also
 * starts the banner load, and that load's callback builds the photo pager through initPageView.
 * initOverlayControls sizes the template box and photo slot from the template and sku dimensions,
 * then offers photo selection or loads the chosen photo. The orderAdded flag, shared by
 * doAddOrder, doRemoveOrder and updateAddToOrderButton, decides which controls are enabled, while
 * updateNothanksContinueButton relabels the link from quantities stored on the selected item.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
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

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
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
 * Registered with UpsellManager while an order is added, so the manager can flag this upsell for
 * removal; the flag is only acted on in onResume.
 */
public class GroceryUpsellFragment extends UpsellBaseFragment implements UpsellManager.CleanUpsellItemListener {
    private static final String TAG = "e";

    /**
     * Becomes true after doAddOrder stores a positive quantity, or on entry from deals with an
     * existing grocery upsell. While true, the purchase button, quantity controls and photo slot
     * stay disabled.
     */
    private boolean orderAdded = false;
    /**
     * Set by the manager callback. onResume then runs doRemoveOrder once and clears it.
     */
    private boolean upsellCleaned = false;

    private TextView txtNoThanks;
    private Button purchaseButton;
    private LinearLayout quantityLayout;
    private TextView chooseQuantityText;
    private TextView chooseQuantityLabel;
    private ImageView bannerImage;
    /**
     * Skus of the current upsell product. The first becomes productSku, and all of them are summed
     * in updateNothanksContinueButton.
     */
    private List<UpsellProductRegistry.UpsellSku> skus;

    /**
     * Enables the quantity controls and purchase button only when a cart item is selected. It is
     * skipped once an order is added, so it can't re-enable what updateAddToOrderButton disabled.
     * The null check covers views that onCreateView never bound when the product failed
     * validation.
     */
    private void updateEnabledState()
    {
        if (!this.orderAdded && this.chooseQuantityText != null) {
            this.chooseQuantityText.setEnabled(this.selectedItem != null);
            this.chooseQuantityLabel.setEnabled(this.selectedItem != null);
            this.quantityLayout.setEnabled(this.selectedItem != null);
            this.purchaseButton.setEnabled(this.selectedItem != null);
        }
    }

    @Override
    public void cleanSelectedUpsellItem()
    {
        // Only records the request; the removal itself waits for onResume.
        upsellCleaned = true;
    }

    protected void initPageView()
    {
        // Clamps a stale index: with currentIndex 3 and two cart items, the pager restarts at item
        // 0.
        if (currentIndex >= cartItems.size())
            setCurrentItem(0);

        setupPager();
    }

    private void setupPager()
    {
        // One preview per cart item in cart order, so pager positions match cartItems indices.
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < this.cartItems.size(); ++i) {
            photos.add(cartItems.get(i).getPreview());
        }

        // Reset viewPager according to images count.
        viewPager.setAdapter(new PhotoPagerAdapter(photos));

        // The new adapter starts at position 0, so the current index is reapplied after it.
        viewPager.setCurrentItem(currentIndex);

        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(R.drawable.empty);
    }

    @Override
    public void checkoutEnable(boolean isEnable) {
    }

    @Override
    public boolean doAddOrder() {
        Cart.CartItem item = selectedItem;
        UpsellProductRegistry.UpsellSku pod = this.productSku;
        // Quantity comes from the label text that the quantity dialog fills; parseInt throws
        // NumberFormatException if that text is not an integer.
        int count = Integer.parseInt(this.chooseQuantityText.getText().toString());

        // A count of zero or less stores nothing and leaves orderAdded false, but the label
        // refresh and listener registration below still run.
        if (count > 0)
        {
            // The mask comes from the photo view in slot 0, the only slot initOverlayControls
            // allocates.
            ImageTouchView iv = (ImageTouchView) itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image);
            // Stored under the sku key, which updateNothanksContinueButton later reads back
            // through getFrameUpsellQuantity.
            item.setPCUCountAndEditInfo(pod.getKey(), count, iv.getMaskHelper());

            this.orderAdded = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();

        // Lets the manager call cleanSelectedUpsellItem later; doRemoveOrder clears this
        // registration again.
        UpsellManager.getInstance().setCleanChoseUpsellListener(this);

        return true;
    }

    public void doRemoveOrder()
    {
        Cart.CartItem item = this.selectedItem;
        UpsellProductRegistry.UpsellSku pod = this.productSku;
        // Cart data is deleted only when a product sku is known; the flag and buttons are reset
        // either way.
        if (pod != null) {
            item.deletePCUCountAndEditInfo(pod.getKey());
        }

        orderAdded = false;

        updateAddToOrderButton();

        updateNothanksContinueButton();

        UpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    @Override
    protected List<Cart.CartItem> initDatas()
    {
        // The base class works on the returned list, which is kept in cartItems for the pager and
        // index clamp.
        this.cartItems = Cart.getInstance().getItems();
        return this.cartItems;
    }

    @Override
    public void initOverlayControls(final ViewGroup root, UpsellTemplate2 tmpl, int maarginX, int marginY, final int index)
    {
        if (root == null) {
            return;
        }

        final ViewGroup box = (ViewGroup) root.findViewById(R.id.select_size_box);
        final ProgressBar loading = (ProgressBar) root.findViewById(R.id.loading);
        FrameLayout ll = (FrameLayout) box.findViewById(R.id.temp_bg_frame);

        // Available area inside the margins: maarginX comes off both sides of each dimension, and
        // marginY comes off twice more for the height.
        int w = root.getMeasuredWidth() - 2*maarginX;
        int h = root.getMeasuredHeight() - 2*maarginX - 2*marginY;

        float tw = tmpl.width;
        float th = tmpl.height;
        // sc maps template units to pixels; drawW and drawH are the template's size on screen, and
        // both later calculations reuse sc.
        float sc = AndroidUtils.getScaleForFitCenter(w - 2*marginY, h, (int)tw, (int)th);
        float drawW = tw*sc;
        float drawH = th*sc;
        // Removes only the first child whose class is exactly CustomPhotoView; subclasses don't
        // match equals.
        for(int i = 0; i < ll.getChildCount(); ++i)
        {
            View v = ll.getChildAt(i);
            if (v.getClass().equals(CustomPhotoView.class) == true)
            {
                ll.removeView(v);
                break;
            }
        }
        // The box fits the drawn template plus marginY on every side. It stays hidden behind the
        // spinner until the frame image arrives.
        FrameLayout.LayoutParams paras = (FrameLayout.LayoutParams)box.getLayoutParams();
        paras.width = (int)(drawW + 2*marginY);
        paras.height = (int)(drawH + 2*marginY);
        box.setLayoutParams(paras);
        box.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        // A single slot is allocated, so index must be 0; any other index makes the write below
        // throw ArrayIndexOutOfBoundsException.
        if (this.itemLayouts == null) {
            this.itemLayouts = new LinearLayout[1];
        }

        final ImageView bg = (ImageView)root.findViewById(R.id.select_size_tshirt_bg);
        // The box appears only when a bitmap loaded; on failure the spinner stays visible.
        ResourceHelper.getInstance().loadImage(this.productSku.getFrameLUrl(), bg, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    box.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }
        });
        bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ll.setVisibility(View.GONE);

        final ImageTouchView iv = (ImageTouchView)root.findViewById(R.id.select_size_tshirt_add_image);
        iv.setVisibility(View.VISIBLE);

        {
            // The photo slot grows from the template region by the ratio of the sku size to the
            // constants below.
            RectF clippedRectF = new RectF(tmpl.region);
            float srcW = Float.parseFloat(this.productSku.getSizeWidth());
            float srcH = Float.parseFloat(this.productSku.getSizeHeight());

            float footerWidth = 11.5f;
            float footerHeight = 12.75f;

            // Example: a region 230 wide with sku width 12.25 gives footWh = 230/11.5*12.25 = 245,
            // so the slot grows by footWi = 15.
            float footWh = clippedRectF.width()/footerWidth*srcW;
            float footWi = footWh - clippedRectF.width();

            float footHh = clippedRectF.height()/footerHeight*srcH;
            float footHi = footHh - clippedRectF.height();

            // finalW equals footWh*sc, so the example slot is 245*sc pixels wide.
            float finalW = (clippedRectF.width() + footWi)*sc;
            float finalH = (clippedRectF.height() + footHi)*sc;

            // Shifting by half the growth keeps the slot centered on the region; in the example,
            // left moves by 7.5 before scaling.
            float finalL = (clippedRectF.left - footWi/2)*sc;
            float finalT = (clippedRectF.top - footHi/2)*sc;

            // These params also serve as the target size for selectPhoto and loadingSelectedPhoto.
            final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int)finalW, (int)finalH);

            imageParams.leftMargin = (int)finalL;
            imageParams.topMargin = (int)finalT;
            imageParams.gravity = Gravity.TOP | Gravity.LEFT;

            final LinearLayout layout = (LinearLayout)iv.getParent();
            itemLayouts[index] = layout;
            itemLayouts[index].setVisibility(View.VISIBLE);
            itemLayouts[index].setLayoutParams(imageParams);

            // The slot can't be tapped while an item is selected.
            if(this.selectedItem!=null)
            {
                itemLayouts[index].setEnabled(false);
                itemLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            }
            else
            {
                itemLayouts[index].setEnabled(true);
                itemLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            }



            // With no item selected, the slot shows a placeholder with an empty caption, and
            // tapping it opens a single-choice photo picker for this slot.
            if(this.selectedItem==null)
            {
                layout.setBackgroundColor(0x00000000);

                iv.setImageResource(R.drawable.pcu_add_photo_l);

                ((LinearLayout) iv.getParent()).findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
                TextView txt = ((TextView)((LinearLayout) iv.getParent()).findViewById(R.id.txt_add_image));
                txt.setText("");

                itemLayouts[index].setEnabled(true);
                itemLayouts[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, root, iv, imageParams);
                    }
                });

                ((TextView)root.findViewById(R.id.txt_add_image)).setVisibility(View.VISIBLE);

            }
            else
            {
                // With an item selected, its photo loads into the slot behind the second spinner.
                ProgressBar loading2 = (ProgressBar) root.findViewById(R.id.loading2);
                loadingSelectedPhoto(root, iv, loading2, imageParams, false);
            }
        }
    }


    @Override
    public void displayPhoto(final UpsellProductRegistry.UpsellSku tmpl, final Bitmap bp, final ViewGroup root, final ViewGroup.LayoutParams params, final ImageTouchView imgv, final boolean isFlipH) {

        // The size description comes from the sku dimensions. For 12.25 by 13.5 this gives area
        // (int)165.375 = 165, rounded sides 12 and 14, and the exact floats.
        final com.alnoro.freeprints.SizeTypeController.SizeTypeDescription size = com.alnoro.freeprints.SizeTypeController.createSizeDescription("12.25x13.5", (int)(Float.valueOf(tmpl.getSizeWidth()).floatValue()*Float.valueOf(tmpl.getSizeHeight()).floatValue()), Math.round(Float.valueOf(tmpl.getSizeWidth()).floatValue()), Math.round(Float.valueOf(tmpl.getSizeHeight()).floatValue()), Float.valueOf(tmpl.getSizeWidth()).floatValue(), Float.valueOf(tmpl.getSizeHeight()).floatValue(), 200);
        ViewSize bmpSize = new ViewSize(size.width, size.height);
        ViewSize targetSize = new ViewSize(params.width, params.height);
        PhotoEditHelper.BitmapSize oriBigSize = new PhotoEditHelper.BitmapSize(bp.getWidth(), bp.getHeight());

        // Precondition: selectedItem is set, since it is dereferenced here.
        PhotoEditHelper info = this.selectedItem.initEditInfo_PCU(size.sizeType, bmpSize, targetSize, oriBigSize, false);

        // Reapplies edit metadata already stored under this sku key, so an earlier crop is
        // restored.
        if(this.selectedItem != null &&  this.selectedItem.getFrameEditInfo(tmpl.getKey()) != null)
            info.setRelativeMeta(this.selectedItem.getFrameEditInfo(tmpl.getKey()));

        configureImageView(imgv, info, root, params);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated layout with a white background; everything below looks views up in it.
        rootView = inflater.inflate(R.layout.fragment_upsell_grocery, container, false);
        rootView.setBackgroundColor(0xffffffff);

        ((FBYActivity)getActivity()).setTitle(R.id.editor_bar_title, R.string.UPSELL_TITLE);

        // On an invalid product the activity closes and the view returns early, leaving the fields
        // null; updateEnabledState checks for that.
        if (!checkProductValidation()) {
            if (getActivity() != null)
                getActivity().finish();

            return rootView;
        }

        this.skus = UpsellManager.getInstance().getProductInfo().getSkus();

        UpsellManager.getInstance().getDefKey();
        // skus.get(0) throws IndexOutOfBoundsException if the product has no skus.
        this.productSku = this.skus.get(0);


        this.quantityLayout = (LinearLayout)rootView.findViewById(R.id.choose_quantity_layout);
        this.viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        this.chooseQuantityText = (TextView)rootView.findViewById(R.id.choose_quantity);
        this.chooseQuantityLabel = (TextView)rootView.findViewById(R.id.choose_quantity_text);
        this.purchaseButton = (Button)rootView.findViewById(R.id.button_purchase);
        this.txtNoThanks = (TextView)rootView.findViewById(R.id.txt_nothanks);
        this.bannerImage = (ImageView)rootView.findViewById(R.id.image_banner);

        UpsellProductRegistry.UpsellProduct upinfo = UpsellManager.getInstance().getProductInfo();
        initBannerTopMargin(upinfo, this.bannerImage);

        String url = UpsellManager.getInstance().getProductInfo().getBannerUrl();
        // The banner is decoded toward 1500x311. On success it spans the screen width at its own
        // aspect ratio; for example, a 1080-wide screen and a 1500x311 bitmap give height
        // 1080*311/1500 = 223 after integer division.
        ResourceHelper.getInstance().loadImage(url, new ImageSize(1500, 311), this.bannerImage, -1, new ResourceHelper.OnImageLoadedListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams)view.getLayoutParams();
                if (loadedImage != null)
                {
                    paras.width =  AndroidUtils.getScreenWidth(getActivity());
                    paras.height  =  AndroidUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                }
                view.setLayoutParams(paras);
                ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                // The pager is built only here, and it is built even when the banner failed to
                // load.
                initPageView();
            }
        });

        // When coming from deals with an existing grocery upsell, its first item becomes the
        // selection and its first frame's stored quantity fills the label.
        if(fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.GROCERY) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.GROCERY).size() > 0)
        {
            UpsellManager.getInstance().setSelectedCartItem(Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.GROCERY).get(0));
            String frParam = selectedItem.getFrameUpsellList(UpsellProductRegistry.UpsellType.GROCERY).get(0);
            chooseQuantityText.setText("" + selectedItem.getFrameUpsellQuantity(frParam));
        }

        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the current count, and its result is written back to the
                // label that doAddOrder parses.
                UpsellQuantityDialog pickDlg = new UpsellQuantityDialog();
                UpsellQuantityDialog.OnResultListener listener = new UpsellQuantityDialog.OnResultListener() {
                    @Override
                    public void onResult(int result, String resultTxt) {
                        chooseQuantityText.setText("" + result);
                    }
                };
                pickDlg.setResultListener(listener);
                Bundle args = new Bundle();
                args.putInt("count", Integer.parseInt(chooseQuantityText.getText().toString()));
                args.putString("type", "count");
                pickDlg.setArguments(args);
                String tt = RegionConfig.getString(R.string.TXT_UPSELL_QUANTITY);
                pickDlg.setDialogTitle(tt);
                pickDlg.show(GroceryUpsellFragment.this.getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNoThanks.getPaint().setAntiAlias(true);

        txtNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's current text selects the action. The "no thanks" text confirms first
                // when an item is selected, or refuses the upsell when none is. Any other text
                // means it shows the remove label set by updateNothanksContinueButton.
                if ( RegionConfig.getString(R.string.TXT_NO_THANKS).equals(GroceryUpsellFragment.this.txtNoThanks.getText().toString()) ) {
                    // Show alert to confirm
                    if (selectedItem != null) {
                        ((UpsellActivity)getActivity()).showCancelDlg();
                    }
                    else {
                        ((UpsellActivity) getActivity()).refuseUpsell();
                    }
                } else {
                    // Confirmed to remove
                    doRemoveOrder();
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doAddOrder always returns true, so navigation goes ahead even when the count was
                // zero.
                doAddOrder();
                ((UpsellActivity)getActivity()).GotoNext();
            }
        });

        // Same condition as above. It runs after the listeners are wired so the restored order
        // locks the controls and relabels the link.
        if(fromMyDeals && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.GROCERY) != null && Cart.getInstance().getUpsellItems(UpsellProductRegistry.UpsellType.GROCERY).size() > 0)
        {
            this.orderAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }

        return rootView;
    }

    /**
     * Enables or disables every input at once according to orderAdded. Slot 0 may not exist before
     * initOverlayControls ran; the resulting exception is caught and printed, and the other
     * controls still update.
     */
    public void updateAddToOrderButton()
    {
        Cart.CartItem selectedItem = this.selectedItem;
        if (this.orderAdded)
        {
            this.purchaseButton.setEnabled(false);
            this.chooseQuantityText.setEnabled(false);
            this.chooseQuantityLabel.setEnabled(false);
            this.quantityLayout.setEnabled(false);
            try
            {
                this.itemLayouts[0].setEnabled(false);
                this.itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            this.purchaseButton.setEnabled(true);
            this.chooseQuantityText.setEnabled(true);
            this.chooseQuantityLabel.setEnabled(true);
            this.quantityLayout.setEnabled(true);
            try
            {
                this.itemLayouts[0].setEnabled(true);
                this.itemLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums the stored quantities of all skus on the selected item; with no item the sum stays 0.
     * Any positive total, say 2 and 0 giving 2, shows the remove label and enables checkout
     * through the listener.
     */
    public void updateNothanksContinueButton()
    {
        Cart.CartItem selectedItem = this.selectedItem;
        int quantity_in_other_frames = 0;
        if (selectedItem != null) {
            List<UpsellProductRegistry.UpsellSku> skus = this.skus;
            for(UpsellProductRegistry.UpsellSku sku : skus)
                quantity_in_other_frames += selectedItem.getFrameUpsellQuantity(sku.getKey());
        }

        boolean enableCheckoutBtn = false;
        if (quantity_in_other_frames > 0) {
            txtNoThanks.setText(RegionConfig.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            txtNoThanks.setVisibility(View.VISIBLE);
            enableCheckoutBtn = true;
        } else {
            txtNoThanks.setText(RegionConfig.getString(R.string.TXT_NO_THANKS));
            txtNoThanks.setVisibility(View.VISIBLE);
        }
        // Reports the checkout state on every call, whichever label was shown.
        listener.checkoutEnable(enableCheckoutBtn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.updateEnabledState();
        // Runs the removal that cleanSelectedUpsellItem deferred, and only once per flag.
        if (upsellCleaned) {
            doRemoveOrder();
            upsellCleaned = false;
        }

        //---------------AB Test Code Start------------------/
        if(AorBTestHelper.getInstance().isVariationBaseline("GroceryPrice"))
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Grocery PriceA Screen", "", 1L);
        else
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Grocery PriceB Screen", "", 1L);
        //----------------AB Test Code End-------------------/
    }
}
