/*
 * Lists upsell offers, each row previewing one of the customer's photos inside that product's
 * template, and sends the user to the matching product screen when a row is tapped. onCreate gets
 * the filtered deals from UpsellManager, builds a RecyclerView with MyDealsAdapter, and may show a
 * full-screen overlay dialog and a promotional overlay. The adapter reads this activity's fields
 * (banner flags, theme flag, upsell source, cart items, thumbnail width, image options) directly
 * on every bind, so they must be set before the first layout. Finished row previews go into
 * UpsellManager's shared LruCache keyed by the first SKU key, so rebinding a row skips image
 * loading and layout math. The "no thanks" entry points (overlay link, header link, toolbar item
 * and back press for new drawer or deeplink orders) all end in onNoThanksClicked, which either
 * clears the cart and finishes or reports the declined upsell through UpsellManager.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.facedetection.FaceDetectionManager;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.tools.VisibilityWatchableProgressBar;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.UploadController;
import com.alnoro.freeprints.workflow.pages.edit.FrameEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.UpsellCallback;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.UpsellSource;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellProduct;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellSku;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits _paymentMethod, originalId, preExecute and afterExecute from BaseUpsellPaymentActivity;
 * the row click handler forwards the first two to the product screens as intent extras.
 */
public class MyDealsListActivity extends BaseUpsellPaymentActivity {

    public static final String TAG = "MyDealsListActivity";

    private RecyclerView recyclerView;
    private MyDealsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Assigned in onCreate from UpsellManager, and the adapter is handed this same list reference,
     * so a position from the click listener indexes both the same way.
     */
    private ArrayList<UpsellProduct> myDeals = null;
    /**
     * Read from Cart when the activity object is constructed, before onCreate runs. In "normal"
     * mode the adapter picks each row's source photo from this list, and the tiles row takes its
     * previews from it.
     */
    private List<Cart.CartItem> cartItems = Cart.getInstance().getNoJustForUpsellItems();
    /**
     * Captured once at construction; the adapter switches on its getMode() value, while
     * isNewOrderFromDrawerOrDeeplink reads the manager again on every call.
     */
    private UpsellManager.UpsellSource upsellFrom = UpsellManager.getInstance().getUpsellFrom();

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Flags copied from UpsellManager at construction. showBanner can change later: onCreate
     * clears it when the overlay is shown and onRestart resyncs it, and the adapter reads
     * showBanner and showSalesBanner on each call to decide whether a header row exists.
     */
    private boolean showOverlay = UpsellManager.getInstance().isShowMyDealsOverlay();
    private boolean showSalesBanner = UpsellManager.getInstance().isShowMyDealsSalesBanner();
    private boolean showBanner = UpsellManager.getInstance().isShowMyDealsBanner();
    private boolean isNotHolidayTheme = !UpsellManager.getInstance().isHolidayTheme();

    /**
     * Built in onCreate with RGB_565 bitmaps; the adapter's tiles row passes these options when
     * loading cart previews.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Scaled pixel size of the pcu_deals_box drawable, computed in onCreate; the adapter divides
     * its row size by thumbnailWidth to get the overlay image scale.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;

    /**
     * bannerGif is set by the HeaderViewHolder constructor and overlayGif by showMyDealsOverlay;
     * either stays null if that view is never made, which is why onStart and onStop check for
     * null.
     */
    private GifImageView bannerGif;
    private GifImageView overlayGif;

    /**
     * True only when the upsell came from the drawer or a deeplink and the order type is
     * NEW_ORDER. It decides whether back acts as "no thanks", whether the toolbar shows an up
     * arrow, and the toolbar's start inset.
     */
    private boolean isNewOrderFromDrawerOrDeeplink() {
        return (UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellFrom()) || UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom())) &&
                UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_deals_list);
        // When logged in, the first name is formatted into the title string; otherwise the raw
        // string resource is used as the title.
        if (Account.hasLogin()) {
            setTitle(String.format(getString(R.string.MY_DEALS_TITLE_NAME), Account.getAccountFirstName()));
        } else {
            setTitle(R.string.MY_DEALS_TITLE_NAME);
        }

        // Filtering has to happen before getMyDeals so the list the adapter gets is already
        // reduced.
        UpsellManager.getInstance().filterMyDealsItems();
        myDeals = UpsellManager.getInstance().getMyDeals();

        // An empty or missing deal list sends the user home, but the rest of onCreate still runs
        // after that call.
        if (myDeals == null || myDeals.size() == 0) {
            OrderActionHelper.getInstance().forceToHome(this);
        }

        // Create the recycleView and adapter
        layoutManager = new LinearLayoutManager(this);
        adapter = new MyDealsAdapter(this, myDeals);
        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Handles a tap on a deal row: picks the SKU, configures UpsellManager with the product,
        // optionally tracks the choice, then builds an intent for the product's screen. The
        // adapter's click guard lets only one tap through until onResume resets it.
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clears the overlay flag in the manager so the overlay is not shown again on the
                // way back to this list.
                UpsellManager.getInstance().setShowMyDealsOverlay(false);
                UpsellProduct upsellProduct = myDeals.get(position);
                // The SKU comes from the product's default choice and falls back to the key of the
                // first SKU. For example, an empty default with SKUs [a, b] uses "a".
                String upsellSKU = upsellProduct.getItemDefaultChoose();
                if (upsellSKU == null || TextUtils.isEmpty(upsellSKU)) {
                    upsellSKU = upsellProduct.getSkus().get(0).getKey();
                }

                // The PRODUCT value derived here decides which activity opens; the same value is
                // sent as INTENT_PARAM_PRODUCT for the generic screens.
                PRODUCT upsellPostcard = UpsellProductRegistry.typeConvertToProduct(upsellProduct);
                if (upsellSKU != null) {
                    UpsellManager.getInstance().setProduct(upsellPostcard, upsellProduct, upsellSKU);
                } else {
                    UpsellManager.getInstance().setProduct(upsellPostcard, upsellProduct);
                }
                // Tracking sends the product type and the first SKU's key, not necessarily the SKU
                // chosen above; postMyDealChoice checks login again by itself.
                if (Account.hasLogin()) {
                    String productType = upsellProduct.getType().getValue();
                    String productSku = upsellProduct.getSkus().get(0).getKey();
                    postMyDealChoice(productType, productSku);
                }
                Intent intent;
                // Photo book, tiles, GIF photo book and holiday card each open their own screen
                // without shipping or payment extras; every other product goes through the switch
                // below and gets those extras.
                if (upsellPostcard == PRODUCT.UPSELL_PHOTO_BOOK) {
                    intent = new Intent(MyDealsListActivity.this, PhotoBookPCUActivity.class);
                } else if (upsellPostcard == PRODUCT.UPSELL_TILES) {
                    intent = new Intent(MyDealsListActivity.this, TilesPCUActivity.class);
                } else if(upsellPostcard == PRODUCT.UPSELL_PHOTO_BOOK_GIF){
                    intent = new Intent(MyDealsListActivity.this, PhotoBookGifPCUActivity.class);
                } else if (upsellPostcard==PRODUCT.UPSELL_HOLIDAY_CARD) {
                    // Tells the holiday card flow where it was entered from: the drawer, or this
                    // deals list in any other case.
                    if(UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellFrom())) {
                        CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.drawer);
                    } else {
                        CardCacheManager.getInstance().setSource(CardCacheManager.SOURCE.mydeals);
                    }
                    // Once the holiday card intro has been shown, the card editor opens directly
                    // with screen 0 turned off; otherwise the full-screen intro opens at screen 0.
                    if(CardCacheManager.getInstance().hasPCUShown()) {
                        intent = new Intent(MyDealsListActivity.this, HolidayCardActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.CHECKOUT);
                        intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
                    } else {
                        intent = new Intent(MyDealsListActivity.this, FullScreenImageActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.CHECKOUT);
                        intent.putExtra("INTENT_PARAM_SRCEEN", 0);

                    }
                } else {
                    // The shipping method from the current cart is passed on so the product screen
                    // can carry it into the upsell checkout.
                    String POShippingMethod = Cart.getInstance().getShippingMethod();
                    switch (upsellPostcard) {
                        case UPSELL_MUG:
                        case UPSELL_JOURNAL:
                            intent = new Intent(MyDealsListActivity.this, UpsellTemplateActivity.class);
                            break;
                        case UPSELL_PILLOW:
                            // isOldPCU is read from the product info that setProduct just
                            // configured, so that call has to come before this switch.
                            if (UpsellManager.getInstance().getProductInfo().isOldPCU()) {
                                intent = new Intent(MyDealsListActivity.this, UpsellActivity.class);
                            } else {
                                intent = new Intent(MyDealsListActivity.this, UpsellTemplateActivity.class);
                            }
                            break;
                        default:
                            intent = new Intent(MyDealsListActivity.this, UpsellActivity.class);
                            break;
                    }
                    intent.putExtra("ShippingMethod", POShippingMethod);
                    // _paymentMethod and originalId are inherited fields, forwarded so the product
                    // screen can charge against the original order.
                    intent.putExtra("PayMethod", _paymentMethod);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
                    intent.putExtra("INTENT_PARAM_PRODUCT", upsellPostcard);
                }
                // Every destination gets INTENT_PARAM_FROM_MYDEALS set to true, whatever branch
                // built the intent.
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        });


        // When the overlay is shown, the banner is turned off both in the manager and in the local
        // flag the adapter reads, so the list drops its header row unless the sales banner is on.
        if (showOverlay) {
            //如果弹出Overlay就不显示Banner在列表上
            UpsellManager.getInstance().setShowMyDealsBanner(false);
            showBanner = false;

            showMyDealsOverlay();
        }

        // Image options with RGB_565 bitmaps and power-of-two down-sampling, cached in memory and
        // on disk, with placeholders for an empty URI and for a failed load.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // With inJustDecodeBounds only the size is decoded, and decodeResource fills in inDensity
        // and inTargetDensity. The width is then scaled to screen pixels: a 300 px drawable in a
        // 320 dpi bucket on a 480 dpi screen gives 300 * 480 / 320 = 450.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.pcu_deals_box, option);
        thumbnailWidth = (int) (option.outWidth * 1.0f * option.inTargetDensity / option.inDensity);
        thumbnailHeight = (int) (option.outHeight * 1.0f * option.inTargetDensity / option.inDensity);

        // Records entry into the deals list with the "mydeals" type and no item key; nothing is
        // sent when logged out.
        postMyDealChoice("mydeals", null);

        UpsellManager.getInstance().enterUpsellMode();

        // A promotional overlay URL left by the last checkout is shown once in a
        // PromoOverlayDialog, then cleared so it does not show again.
        if (!TextUtils.isEmpty(UpsellManager.getInstance().getPOUrlfromLastCheckout())) {
            final String poUrl = UpsellManager.getInstance().getPOUrlfromLastCheckout();
            // 这里再显示Promotional Overlay
            PromoOverlayDialog overlayDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return poUrl;
                }
            };
            overlayDialog.show();
            // 需要重置一下
            UpsellManager.getInstance().setPOUrlfromLastCheckout(null);
        }

        // 进入这个界面的时候, isFromMyDeals设置为true
        UpsellManager.getInstance().setFromMyDeals(true);
    }

    /**
     * Shared by showMyDealsOverlay, onNoThanksClicked and onRestart; stays null when the overlay
     * was never shown, which is why the callers check for null.
     */
    private Dialog overlayDialog;
    /**
     * Builds and shows the modal deals overlay, sized to 3.7/5 of the screen width. Every template
     * area is scaled by rint, which maps 1025 units to that width. For a 1080 px screen: width 799
     * px, rint about 0.78, height 1452 * 0.78 = 1132 px.
     */
    private void showMyDealsOverlay() {
        View overlayContentView = LayoutInflater.from(this).inflate(R.layout.dialog_my_deals, null, false);
        float rint = (AndroidUtils.getScreenWidth(this) / 5f * 3.7f) / 1025f;
        final ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams((int) (AndroidUtils.getScreenWidth(this) / 5f * 3.7f), (int) (1452 * rint));

        overlayDialog = new Dialog(this, R.style.Theme_Dialog_NoActionBar);
        overlayDialog.setContentView(overlayContentView, dialogParams);
        overlayDialog.getWindow().setBackgroundDrawableResource(R.drawable.custome_dialog_bg);

        // The GIF bytes are always loaded, but the GIF is visible only in the holiday theme; the
        // static lock and text images are used otherwise.
        overlayGif = (GifImageView) overlayDialog.findViewById(R.id.gif_background);
        overlayGif.setBytes(UpsellTemplate.getGIFByteArray("holiday_mydeals_overlay.gif"));

        // The lock image takes the size and top margin of UpsellTemplate.thumbnailArea, scaled
        // into dialog pixels.
        ImageView image = (ImageView) overlayDialog.findViewById(R.id.imageView_lock);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
        layoutParams.width = (int) (UpsellTemplate.thumbnailArea.width() * rint);
        layoutParams.height = (int) (UpsellTemplate.thumbnailArea.height() * rint);
        layoutParams.topMargin = (int) (UpsellTemplate.thumbnailArea.top * rint);

        TextView name = (TextView) overlayDialog.findViewById(R.id.txt_name);
        LinearLayout.LayoutParams nameLayoutParams = (LinearLayout.LayoutParams) name.getLayoutParams();
        nameLayoutParams.topMargin = AndroidUtils.dipToPixels(isNotHolidayTheme ? 0:10);
        nameLayoutParams.leftMargin = AndroidUtils.dipToPixels(5);
        nameLayoutParams.rightMargin = AndroidUtils.dipToPixels(5);
        nameLayoutParams.width = dialogParams.width - AndroidUtils.dipToPixels(10);
        // The name's height fills the gap between the bottom of thumbnailArea and the top of
        // wideArea, scaled by rint.
        nameLayoutParams.height = (int) ((UpsellTemplate.wideArea.top - UpsellTemplate.thumbnailArea.top - UpsellTemplate.thumbnailArea.height()) * rint);
        name.setLayoutParams(nameLayoutParams);

        // The greeting with the first name appears only for logged-in users; otherwise the name
        // view is GONE and takes no space.
        if (Account.hasLogin()) {
            name.setVisibility(View.VISIBLE);
            String other2 = String.format(getString(R.string.MY_DEALS_NAME), Account.getAccountFirstName());
            name.setText(other2);
        } else {
            name.setVisibility(View.GONE);
        }

        ImageView text = (ImageView) overlayDialog.findViewById(R.id.imageView_text);
        LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) text.getLayoutParams();
        textLayoutParams.width = (int) (UpsellTemplate.wideArea.width() * rint);
        textLayoutParams.height = (int) (UpsellTemplate.wideArea.height() * rint);

        AppCompatButton btnShowMore = (AppCompatButton) overlayDialog.findViewById(R.id.btn_showMore);
        // "Show more" only dismisses the dialog and leaves the user on the list.
        btnShowMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                overlayDialog.cancel();
            }

        });

        TextView txtNoThank = (TextView) overlayDialog.findViewById(R.id.txt_nothanks);
        // Underlines the "no thanks" text through its paint flags, and re-enables anti-aliasing
        // because setFlags replaces the existing flags.
        txtNoThank.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNoThank.getPaint().setAntiAlias(true);
        txtNoThank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNoThanksClicked();
            }
        });

        // Theme switch: the holiday theme shows the GIF and hides the lock and text images, the
        // other theme does the reverse; the name colour and button tint follow the same flag.
        overlayGif.setVisibility(isNotHolidayTheme ? View.INVISIBLE : View.VISIBLE);
        image.setVisibility(isNotHolidayTheme ? View.VISIBLE : View.INVISIBLE);
        text.setVisibility(isNotHolidayTheme ? View.VISIBLE : View.INVISIBLE);
        name.setTextColor(isNotHolidayTheme ? ContextCompat.getColor(PurpleRainApp.getLastInstance().getApplicationContext(), R.color.clr_text_discount) : ContextCompat.getColor(PurpleRainApp.getLastInstance().getApplicationContext(), R.color.clrRed));
        ViewCompat.setBackgroundTintList(btnShowMore, isNotHolidayTheme ? ContextCompat.getColorStateList(this, R.color.btn_default_holo_light_color) : ContextCompat.getColorStateList(this,R.color.btn_default_holo_red_light_color));

        // Back presses and outside touches are ignored, so only the two buttons or onRestart can
        // close the dialog.
        overlayDialog.setCancelable(false);
        overlayDialog.setCanceledOnTouchOutside(false);
        overlayDialog.show();
        // After show(), the decor padding is removed and the window is given the same width and
        // height as the content, so the content fills the window edge to edge.
        Window dialogWindow = overlayDialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (AndroidUtils.getScreenWidth(this) / 5f * 3.7f); // 设置宽度
        lp.height = (int) (1452 * rint); // 设置高度
        dialogWindow.setAttributes(lp);
    }

    /**
     * Declines all deals. With no original order ID the upload state, cart and app cart items are
     * cleared and the activity finishes; otherwise UpsellManager reports the declined upsell and
     * the result is handled in the callback.
     */
    private void onNoThanksClicked() {
        if (overlayDialog != null) {
            overlayDialog.cancel();
        }

        // No original order ID: upload state and both cart stores are cleared before finish, and
        // the early return skips the server call.
        if (TextUtils.isEmpty(UpsellManager.getInstance().getOriginalOrderId())) {
            UploadController.sharedController().reset();
            //当Upsell流程结束 应该清空Cart内容
            Cart.getInstance().clear();
            PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.MyDeals_NoThanks);
            finish();
            return;
        }

        // Forwards preExecute and afterExecute to the activity's own versions. On a true "result"
        // it sets the overlay flag, clears the banner flag and records the order in the cart.
        UpsellCallback callback = new UpsellCallback(){
            @Override
            public void preExecute() {
                MyDealsListActivity.this.preExecute();
            }
            @Override
            public void afterExecute(JSONObject result) {
                try {
                    // getBoolean throws JSONException when "result" is missing or not a boolean;
                    // it is caught and printed, and afterExecute is still called below.
                    if (result.getBoolean("result")) {
                        UpsellManager.getInstance().setShowMyDealsOverlay(true);
                        UpsellManager.getInstance().setShowMyDealsBanner(false);

                        try {
                            //insert cartorderrecod to cart
                            CartOrderSummary cos = new CartOrderSummary();
                            // Any failure while converting the response means no order record is
                            // added; it does not stop afterExecute.
                            CartOrderSummary.convertPayResponseToOrderInfo(result, cos);
                            Cart.OrderRecord record = new Cart.OrderRecord();
                            record.setResult(result.toString());
                            record.setPaymethod("cc");
                            record.setOrderinfo(cos);
                            Cart.getInstance().addOrderInfo(record);
                        } catch (Exception ex) {
                            //not insert into cart;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MyDealsListActivity.this.afterExecute(result);
            }
        };

        // The server call runs here, and the callback above handles its result.
        UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(callback);

    }

    /**
     * Sends a tracking event when logged in, either a product type with a SKU key or "mydeals"
     * with a null key. Success and failure are only logged, so tracking never changes the flow.
     */
    public static void postMyDealChoice(String str, String itemKey) {
        if (Account.hasLogin()) {
            FreePrintsAPI.getsInstance().urlTrackMyDeals(str, itemKey, new FreePrintsAPI.APICallBack() {
                @Override
                public void onFailed(JSONObject _faileddata) {
                    Logger2.d("postMyDealChoice", "FAILED");
                }

                @Override
                public void onSuccess(JSONObject _data) {
                    Logger2.d("postMyDealChoice", "SUCCESS");
                }
            });
        }
    }

    /**
     * Back acts only for new orders from the drawer or a deeplink, where it means "no thanks". In
     * every other case back does nothing here, because super is not called.
     */
    @Override
    public void onBackPressed() {
        if (isNewOrderFromDrawerOrDeeplink()) {
            onNoThanksClicked();
        }
    }

    /**
     * The toolbar's next item reads "Back" when RegionConfig.isFR() is true and "Done" otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        NavigationHelper.CommonMenuCreation(menu, (RegionConfig.isFR() ? R.string.TXT_BACK : R.string.TXT_DONE), -1);
        return true;
    }

    /**
     * Drops the references to the adapter and the image loader when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
        imageLoader = null;
    }

    /**
     * The next item always declines. Home calls onBackPressed only for deals or deeplink sources,
     * and that method checks its own condition again. Returning true consumes every item,
     * including ones not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            onNoThanksClicked();
        } else if (item.getItemId() == android.R.id.home) {
            if (UpsellSource.isDeals(UpsellManager.getInstance().getUpsellFrom()) || UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom())) {
                onBackPressed();
            }
        }
        return true;
    }

    /**
     * Returns from another screen can change the manager's banner flag, for example afterExecute
     * clearing it. The local copy is resynced and the list redrawn so the header row appears or
     * disappears.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // banner的显示状态变化时刷新列表
        if (showBanner != UpsellManager.getInstance().isShowMyDealsBanner()) {
            showBanner = UpsellManager.getInstance().isShowMyDealsBanner();
            adapter.notifyDataSetChanged();
        }

        // 确保Overlay一定是消除了
        if (!showOverlay && overlayDialog != null && overlayDialog.isShowing()) {
            overlayDialog.cancel();
        }
    }

    /**
     * Rebinding with the click guard reset lets a row be tapped again after coming back from a
     * product screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.setEnableClick(false);
            adapter.notifyDataSetChanged();
        }

        // A new order from the drawer or a deeplink gets an up arrow with a -16dp start inset;
        // other cases get a 16dp inset and no arrow.
        getmToolbar().setContentInsetsRelative( AndroidUtils.dipToPixels(isNewOrderFromDrawerOrDeeplink() ? -16 : 16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isNewOrderFromDrawerOrDeeplink());
        }
        // 确保进入Deals的时候，不会有OverlayDeals的残留
        UpsellManager.getInstance().setShowMyDealsOverlay(false);
    }

    /**
     * Receives the tapped view and the index into the deal list; the adapter removes the header
     * offset with getRealPosition before calling it.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Restarts the overlay GIF when the activity becomes visible again; the banner GIF is started
     * by onBindViewHolder instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (overlayGif != null) {
            overlayGif.startAnimation();
        }
    }

    /**
     * Stops both GIFs while hidden so they stop animating in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (overlayGif != null) {
            overlayGif.stopAnimation();
        }
        if (bannerGif != null) {
            bannerGif.stopAnimation();
        }
    }

    /**
     * Adapter with an optional header at position 0 (shown for the normal or sales banner) and one
     * deal row per product. The constructor casts the context to MyDealsListActivity, so any other
     * context throws ClassCastException.
     */
    public static class MyDealsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<UpsellProduct> items;
        private Context context;
        private MyDealsListActivity activity;
        /**
         * LruCache owned by UpsellManager, so cached previews outlive this activity. Keys are SKU
         * keys plus "banner", and every value is a CachedDeal.
         */
        private LruCache<String, Object> upsellCache = UpsellManager.getInstance().getMyDealsLruCache();
        private ItemClickListener itemClickListener;
        /**
         * Works inverted: true means a row click has already been taken and further clicks are
         * ignored; onResume sets it back to false.
         */
        private boolean clickEnabled = false;
        private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        public MyDealsAdapter(Context context, ArrayList<UpsellProduct> data) {
            this.context = context;
            this.activity = (MyDealsListActivity) context;
            this.items = data;
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * Snapshot of a finished row render. The "banner" entry fills only cachedBytes. Holiday
         * cards fill template, cachedBitmap and cachedMatrix. Other products use the six-argument
         * constructor and leave cachedMatrix null.
         */
        public static class CachedDeal {
            public UpsellTemplate template;
            public byte[] cachedBytes;
            public FrameLayout.LayoutParams cachedParams;
            public PhotoEditHelper editHelper;
            public Bitmap cachedBitmap;
            public Matrix cachedMatrix;
            public RectF cachedBounds;
            public float[] cachedScaleValues;

            public CachedDeal() {
            }

            public CachedDeal(UpsellTemplate template, FrameLayout.LayoutParams params) {
                this.template = template;
                this.cachedParams = params;
            }

            public CachedDeal(UpsellTemplate template, FrameLayout.LayoutParams params, PhotoEditHelper editHelper,
                              Bitmap cachedBitmap, RectF cachedBounds, float[] cachedScaleValues) {
                this.template = template;
                this.cachedParams = params;
                this.editHelper = editHelper;
                this.cachedBitmap = cachedBitmap;
                this.cachedBounds = cachedBounds;
                this.cachedScaleValues = cachedScaleValues;
            }
        }

        /**
         * Adds one row for the header when either banner flag is on; for example, 5 deals with a
         * banner gives 6 rows.
         */
        @Override
        public int getItemCount() {
            if (activity.showBanner || activity.showSalesBanner) {
                return this.items.size() + 1;
            } else {
                return this.items.size();
            }
        }

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_NORMAL = 1;

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be the header, and only while a banner flag is on; the flags are
            // read live, so the type follows their current values.
            if (position == 0 && (activity.showBanner || activity.showSalesBanner)) {
                return TYPE_HEADER;
            }
            return TYPE_NORMAL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER && (activity.showBanner || activity.showSalesBanner)) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_my_deals_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.item_my_deals_list, parent, false);
                return new DealViewHolder(view);
            }
        }

        /**
         * Turns a holder's layout position into a deal index by removing the header offset; with a
         * header, layout position 3 maps to deal index 2.
         */
        public int getRealPosition(RecyclerView.ViewHolder holder) {
            if (activity.showBanner || activity.showSalesBanner) {
                return holder.getLayoutPosition() - 1;
            } else {
                return holder.getLayoutPosition();
            }
        }

        public class DealViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public TextView nameText;
            public TextView materialText;
            public TextView priceText;
            public TextView shippingText;
            public ImageView rightArrow;
            public ImageView overlaysView;
            public CustomPhotoView photoView1;
            public CustomPhotoView photoView2;
            public CustomPhotoView photoView3;
            public CustomPhotoView photoView4;
            public CustomPhotoView photoView5;
            public ImageView saleIcon;
            public float photoSize;

            public VisibilityWatchableProgressBar loadingBar;

            /**
             * Each row is a square of side screenWidth * 5 / 11; on a 1080 px screen that is
             * 490.9, stored as photoSize and truncated to 490 for the row height.
             */
            public DealViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                photoSize = AndroidUtils.getScreenWidth((FragmentActivity) context) / 11.0f * 5.0f;
                layoutParams.height = (int) photoSize;

                overlaysView = (ImageView) itemView.findViewById(R.id.img_overlays);
                photoView1 = (CustomPhotoView) itemView.findViewById(R.id.img_photo1);
                photoView2 = (CustomPhotoView) itemView.findViewById(R.id.img_photo2);
                photoView3 = (CustomPhotoView) itemView.findViewById(R.id.img_photo3);
                photoView4 = (CustomPhotoView) itemView.findViewById(R.id.img_photo4);
                photoView5 = (CustomPhotoView) itemView.findViewById(R.id.img_photo5);
                saleIcon = (ImageView) itemView.findViewById(R.id.img_sale_icon);

                nameText = (TextView) itemView.findViewById(R.id.myDealsItemName);
                materialText = (TextView) itemView.findViewById(R.id.myDealsItemMaterial);
                priceText = (TextView) itemView.findViewById(R.id.myDealsItemPrice);
                shippingText = (TextView) itemView.findViewById(R.id.myDealsItemShippingMethod);
                rightArrow = (ImageView) itemView.findViewById(R.id.myDealsItemRightArrow);

                loadingBar = (VisibilityWatchableProgressBar) itemView.findViewById(R.id.loading);
            }

        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public TextView nameText;
            public TextView noThanksText;
            public ViewGroup headerRoot;
            public ImageView salesBanner;
            public float photoSize;
            public ImageView bannerImage;
            public GifImageView gifBackground;
            public LinearLayout normalBannerContainer;
            public LinearLayout nameContainer;
            public View divider;

            /**
             * Here photoSize is a scale factor, screenWidth * 5 / 11 / 732, so template units map
             * to pixels. The header height is round(732 * factor), about one deal row; for 1080 px
             * it is 491. The GIF view is given to the activity so onStop can stop it.
             */
            public HeaderViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                photoSize = AndroidUtils.getScreenWidth((FragmentActivity) context) / 11.0f * 5.0f / 732f;
                layoutParams.height = (int) Math.rint(732f * photoSize);

                bannerImage = (ImageView) itemView.findViewById(R.id.img_banner);
                nameText = (TextView) itemView.findViewById(R.id.txt_name);
                nameContainer = (LinearLayout) itemView.findViewById(R.id.txt_name_container);
                noThanksText = (TextView) itemView.findViewById(R.id.txt_nothanks);
                gifBackground = (GifImageView) itemView.findViewById(R.id.gif_background);
                activity.bannerGif = gifBackground;
                normalBannerContainer = (LinearLayout) itemView.findViewById(R.id.container_normal_banner);
                headerRoot = (ViewGroup) itemView.findViewById(R.id.header_root);
                divider = itemView.findViewById(R.id.slidming_menu_div3);
                salesBanner = (ImageView) itemView.findViewById(R.id.iv_sales_banner);
            }

        }

        public void setEnableClick(boolean enable) {
            clickEnabled = enable;
        }

        /**
         * positionHeader is the adapter position, and the local "position" actually holds the view
         * type it maps to. Deal rows are bound through getRealPosition, so the header offset is
         * applied there.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int positionHeader) {
            final int position = getItemViewType(positionHeader);
            if (position == TYPE_HEADER) {
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

                // The name container's height is widestArea.top scaled by the header's factor,
                // putting the banner image below it at the template's offset.
                LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams)headerViewHolder.nameContainer.getLayoutParams();
                headerParams.height = (int) (headerViewHolder.photoSize * UpsellTemplate.widestArea.top);
                headerViewHolder.nameContainer.setLayoutParams(headerParams);
                if (Account.hasLogin()) {
                    headerViewHolder.nameText.setVisibility(View.VISIBLE);
                    String firstName = String.format(activity.getString(R.string.MY_DEALS_NAME_2), Account.getAccountFirstName());
                    headerViewHolder.nameText.setText(firstName);
                } else {
                    headerViewHolder.nameText.setVisibility(View.INVISIBLE);
                }

                LinearLayout.LayoutParams bannerLayoutParams = (LinearLayout.LayoutParams) headerViewHolder.bannerImage.getLayoutParams();
                bannerLayoutParams.width = (int) (headerViewHolder.photoSize * UpsellTemplate.widestArea.width());
                bannerLayoutParams.height = (int) (headerViewHolder.photoSize * UpsellTemplate.widestArea.height());
                headerViewHolder.bannerImage.setLayoutParams(bannerLayoutParams);

                headerViewHolder.noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                headerViewHolder.noThanksText.getPaint().setAntiAlias(true);
                headerViewHolder.noThanksText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onNoThanksClicked();
                    }
                });
                // Sales banner: the header collapses to height 0 until the image loads, then takes
                // the full screen width with height from the image's aspect ratio. A 1200x400
                // image on 1080 px gives 360 px, and the divider becomes 1080 * 6 / 11 + 1 = 590
                // px. A failed load leaves the header collapsed.
                if (activity.showSalesBanner) {
                    final ViewGroup.LayoutParams params = headerViewHolder.headerRoot.getLayoutParams();
                    // params is final because the load callback below changes this same object
                    // once the banner image is known.
                    params.height = 0;
                    headerViewHolder.headerRoot.setLayoutParams(params);
                    headerViewHolder.normalBannerContainer.setVisibility(View.GONE);
                    headerViewHolder.gifBackground.setVisibility(View.GONE);
                    headerViewHolder.divider.setVisibility(View.GONE);
                    ResourceHelper.getInstance().loadImage(UpsellManager.getInstance().getMyDealsSalesBanner(), headerViewHolder.salesBanner, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                int screenWidth = AndroidUtils.getScreenWidth(activity);
                                ViewGroup.LayoutParams layoutParams = headerViewHolder.divider.getLayoutParams();
                                layoutParams.width = (int)(screenWidth * 6.0f / 11.0f) + 1;
                                headerViewHolder.divider.setLayoutParams(layoutParams);
                                params.width = screenWidth;
                                params.height = (int)(params.width * ((float)loadedImage.getHeight() / loadedImage.getWidth()));
                                headerViewHolder.headerRoot.setLayoutParams(params);
                                headerViewHolder.salesBanner.setImageBitmap(loadedImage);
                                headerViewHolder.salesBanner.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else {
                                params.height = 0;
                                headerViewHolder.headerRoot.setLayoutParams(params);
                            }
                        }
                    });
                } else {
                    // Normal banner: the holiday theme shows the animated GIF, the other theme
                    // shows the static banner with name and "no thanks".
                    headerViewHolder.salesBanner.setVisibility(View.GONE);
                    headerViewHolder.divider.setVisibility(View.VISIBLE);
                    if (activity.isNotHolidayTheme) {
                        headerViewHolder.gifBackground.setVisibility(View.GONE);
                        headerViewHolder.normalBannerContainer.setVisibility(View.VISIBLE);
                        headerViewHolder.bannerImage.setVisibility(View.VISIBLE);
                        headerViewHolder.nameText.setVisibility(View.VISIBLE);
                        headerViewHolder.nameContainer.setVisibility(View.VISIBLE);
                        headerViewHolder.noThanksText.setVisibility(View.VISIBLE);
                        headerViewHolder.nameText.setTextColor(ContextCompat.getColor(PurpleRainApp.getLastInstance().getApplicationContext(), R.color.clr_text_discount));
                    } else {
                        headerViewHolder.gifBackground.setVisibility(View.VISIBLE);
                        headerViewHolder.bannerImage.setVisibility(View.INVISIBLE);

                        headerViewHolder.nameText.setTextColor(ContextCompat.getColor(PurpleRainApp.getLastInstance(), R.color.clrRed));

                        // The banner GIF bytes are read once and kept under "banner" in the shared
                        // cache; if the LruCache evicts them they are simply read again.
                        byte[] gifData = null;
                        if (upsellCache.get("banner") != null) {
                            gifData = ((CachedDeal)upsellCache.get("banner")).cachedBytes;
                        } else {
                            gifData = UpsellTemplate.getGIFByteArray("holiday_mydeals_banner.gif");
                            CachedDeal cache = new CachedDeal();
                            cache.cachedBytes = gifData;
                            upsellCache.put("banner", cache);
                        }

                        headerViewHolder.gifBackground.setBytes(gifData);
                        headerViewHolder.gifBackground.startAnimation();
                    }
                }
            } else {
                final DealViewHolder theViewHolder = (DealViewHolder) holder;

                // Replaced on every bind. clickEnabled, shared by all rows, blocks any further
                // click after the first until onResume resets it.
                if (itemClickListener != null) {
                    // 只能点击一次
                    theViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickEnabled) return;

                            setEnableClick(true);

                            itemClickListener.onItemClick(v, getRealPosition(theViewHolder));
                        }
                    });
                }

                // Only the first SKU is used for the preview: its key picks the template and the
                // cache entry, and its size feeds the edit helpers.
                UpsellProduct item = items.get(getRealPosition(theViewHolder));
                final UpsellSku sku = item.getSkus().get(0);

                final String itemKey = item.getSkus().get(0).getKey();
                final UpsellProduct upsellItem = item;
                UpsellTemplate tmpTemplate = null;
                final Cart.CartItem cartItem;
                final String imageUrl;


                // Chooses the photo shown in the row. "normal" mode searches the cart, "drawer"
                // and "deeplink" use the manager's photo URL with a blank CartItem, and any other
                // mode leaves both null, which leads to the fallback image below.
                switch (activity.upsellFrom.getMode()) {
                    case "normal": {
                        // 找到合适的item，然后由其upsell
                        Cart.CartItem chosenItem = activity.cartItems.get(0);
                        for (Cart.CartItem item2 : activity.cartItems) {
                            // For frame and poster upsells, square items are skipped and the first
                            // non-square item is taken.
                            if (UpsellProductRegistry.getInstance().isFrameUpsellType(itemKey) || UpsellProductRegistry.getInstance().isPosterUpsellType(itemKey)) {
                                //如果是做Frame或者Poster这样的upsell，优先选择非正方形的
                                if (item2.isSquare()) {
                                    continue;
                                }
                            } else if (UpsellProductRegistry.getInstance().isGiftBoxUpsellType(itemKey)) {
                                //如果是做GiftBox这样的upsell，优先选择有4X6编辑信息的横版，其次是竖版
                                if (!item2.isLandscape() || item2.getPreferedEditInfo("4x6") == null) {
                                    try {
                                        // A gift box prefers the first landscape item that has 4x6
                                        // edit info. Meanwhile a portrait item with 4x6 info
                                        // replaces the current choice if that choice is not
                                        // portrait, so it becomes the fallback when no landscape
                                        // item matches.
                                        if (!chosenItem.isPortrait() && item2.isPortrait() && item2.getPreferedEditInfo("4x6") != null) {
                                            chosenItem = item2;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    continue;
                                }
                            } else if (UpsellProductRegistry.getInstance().isTShirtUpsellType(itemKey)) {
                                //如果是做TShirt这样的upsell，优先选择竖版的
                                if (!item2.isPortrait()) {
                                    continue;
                                }
                            } else if (UpsellProductRegistry.getInstance().isEaselUpsellType(itemKey) || UpsellProductRegistry.getInstance().isCanvasUpsellType(itemKey)) {
                                //如果是做Easel这样的upsell，优先选择竖版的
                                if (!item2.isPortrait()) {
                                    continue;
                                }
                            } else if (UpsellProductRegistry.getInstance().isToteUpsellType(itemKey)) {
                                // UK和IE优先选择横版的，其他优先选择竖版的
                                boolean isUKUrIR = RegionConfig.isUK() || RegionConfig.isIE();
                                if (isUKUrIR) {
                                    if (!item2.isLandscape()) {
                                        continue;
                                    }
                                } else {
                                    if (!item2.isPortrait()) {
                                        continue;
                                    }
                                }
                            } else {
                                // Any other upsell type skips every item, so the first cart item
                                // stays chosen.
                                continue;
                            }

                            // 选中一个，退出循环即可。
                            chosenItem = item2;
                            break;
                        }
                        cartItem = chosenItem;
                        imageUrl = cartItem.getPreview();
                        break;
                    }

                    case "drawer":
                    case "deeplink":
                        cartItem = new Cart.CartItem();
                        imageUrl = UpsellManager.getInstance().getMyDealsPhotoUrl();
                        break;

                    default:
                        cartItem = null;
                        imageUrl = null;
                        break;
                }

                // 设置overlayview的缩放
                final float scale = theViewHolder.photoSize / activity.thumbnailWidth;
                final Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                theViewHolder.overlaysView.setScaleType(ImageView.ScaleType.MATRIX);
                theViewHolder.overlaysView.setImageMatrix(matrix);

                boolean mutilImage = false;
                // A key starting with "phototiles_pca" gets the four-photo tiles layout:
                // photoView1 is hidden, slots 2 to 5 are shown, and the images are laid out later
                // in the multi-image block.
                if (itemKey.equals("phototiles_pca") || itemKey.startsWith("phototiles_pca")) {
                    tmpTemplate = UpsellTemplate.createTemplate(null, 0, 0, itemKey);
                    AndroidUtils.setImageResource(PurpleRainApp.getLastInstance(), theViewHolder.overlaysView, tmpTemplate.iconResId);

                    theViewHolder.photoView1.setVisibility(View.GONE);
                    theViewHolder.photoView2.setVisibility(View.VISIBLE);
                    theViewHolder.photoView3.setVisibility(View.VISIBLE);
                    theViewHolder.photoView4.setVisibility(View.VISIBLE);
                    theViewHolder.photoView5.setVisibility(View.VISIBLE);

                    mutilImage = true;
                } else {
                    theViewHolder.photoView1.setVisibility(View.VISIBLE);
                    theViewHolder.photoView2.setVisibility(View.GONE);
                    theViewHolder.photoView3.setVisibility(View.GONE);
                    theViewHolder.photoView4.setVisibility(View.GONE);
                    theViewHolder.photoView5.setVisibility(View.GONE);
                    //Promotional Product 打角显示
                    if (item.isSaleStatus() && !TextUtils.isEmpty(item.getPromoBurst())) {
                        theViewHolder.saleIcon.setVisibility(View.GONE);
                        ResourceHelper.getInstance().loadImage(item.getPromoBurst(), new ImageSize(512, 512), new ResourceHelper.OnImageLoadedListener() {
                            @Override
                            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    int bitmapWidth = loadedImage.getWidth();
                                    int bitmapHeight = loadedImage.getHeight();
                                    int width = (int) (theViewHolder.photoSize * 0.3f);
                                    int height = (int) (width * ((float) bitmapHeight / bitmapWidth));

                                    theViewHolder.saleIcon.setImageBitmap(loadedImage);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                                    theViewHolder.saleIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                                    theViewHolder.saleIcon.setLayoutParams(params);
                                    if (!(theViewHolder.loadingBar.getVisibility() == View.VISIBLE)) {
                                        theViewHolder.saleIcon.setVisibility(View.VISIBLE);
                                    }
                                    if (item.isSaleStatus() && !TextUtils.isEmpty(item.getPromoBurst())) {
                                        theViewHolder.loadingBar.setVisibilityChangeListener(new VisibilityWatchableProgressBar.VisibilityListener() {
                                            @Override
                                            public void onVisibilityChanged(View view, int visibility) {
                                                theViewHolder.saleIcon.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                                            }
                                        });
                                    }
                                } else {
                                    theViewHolder.saleIcon.setImageBitmap(null);
                                }
                            }
                        });
                    } else {
                        // A recycled holder may still carry a badge listener from a promo row, so
                        // it is cleared for rows without a promo.
                        theViewHolder.loadingBar.setVisibilityChangeListener(null);
                        theViewHolder.saleIcon.setVisibility(View.GONE);
                    }

                    // Cache hit: the stored template, layout, edit helper and bitmap are reapplied
                    // with no network or face work.
                    CachedDeal cache = (CachedDeal) upsellCache.get(itemKey);
                    if (cache != null) {
                        tmpTemplate = cache.template;
                        FrameLayout.LayoutParams cachedParams = cache.cachedParams;
                        Matrix cachedMatrix = cache.cachedMatrix;
                        Bitmap cachedBitmap = cache.cachedBitmap;
                        PhotoEditHelper cachedEditHelper = cache.editHelper;
                        RectF cachedBounds = cache.cachedBounds;
                        float[] cachedTransform = cache.cachedScaleValues;

                        final CustomPhotoView imageView = theViewHolder.photoView1;
                        AndroidUtils.setImageResource(PurpleRainApp.getLastInstance(), theViewHolder.overlaysView, tmpTemplate.iconResId);

                        if (tmpTemplate.productType.getValue().startsWith(UpsellType.GIFTBOX.getValue())) {
                            imageView.setLayoutParams(cachedParams);
                            imageView.processPhoto(cachedEditHelper, cachedBitmap, cachedBounds, cachedTransform, CustomPhotoView.ViewMode.FRAME_MODE);
                            // Portrait photos in a gift box are rotated -90 degrees about the
                            // origin, which moves them above the view, then shifted down by the
                            // view height to bring them back into the frame.
                            if (cartItem.isPortrait()) {
                                // 为了横放图片而做的旋转
                                PhotoEditHelper.ImageMeta currentMeta = new PhotoEditHelper.ImageMeta(cachedEditHelper.getCurrentMeta());
                                Matrix matrix1 = new Matrix(cachedEditHelper.getMatrix(currentMeta));
                                float rotation = (float) Math.toDegrees(-Math.PI / 2.0d);
                                matrix1.postRotate(rotation, 0, 0);
                                matrix1.postTranslate(0, cachedParams.height);
                                imageView.setImageMatrix(matrix1);
                            }
                        } else if (tmpTemplate.productType.getValue().startsWith("holidaycard")) {
                            // A cached holiday card draws its stored bitmap on the overlay view
                            // with the stored matrix and hides the photo view. If either piece is
                            // missing, the overlay keeps the icon set above.
                            if (cachedBitmap != null && cachedMatrix != null) {
                                theViewHolder.overlaysView.setImageBitmap(cachedBitmap);
                                theViewHolder.overlaysView.setImageMatrix(cachedMatrix);
                                theViewHolder.photoView1.setVisibility(View.GONE);
                            }
                        } else {
                            imageView.setLayoutParams(cachedParams);
                            imageView.processPhoto(cachedEditHelper, cachedBitmap, cachedBounds, cachedTransform, CustomPhotoView.ViewMode.FRAME_MODE);
                        }

                        // Whatever the cached type, the spinner is hidden and both views are
                        // tagged with the key, just as on a fresh load.
                        theViewHolder.loadingBar.setVisibility(View.GONE);
                        theViewHolder.overlaysView.setVisibility(View.VISIBLE);
                        theViewHolder.overlaysView.setTag(itemKey);
                        theViewHolder.photoView1.setTag(itemKey);
                    } else {

                        // 显示加载框并清空图片
                        theViewHolder.loadingBar.setVisibility(View.VISIBLE);
                        theViewHolder.photoView1.setImageBitmap(null);
                        theViewHolder.overlaysView.setImageBitmap(null);
                        theViewHolder.overlaysView.setTag(itemKey);
                        theViewHolder.photoView1.setTag(itemKey);

                        // Without a photo URL a template is built with no bitmap. Holiday cards
                        // load the product picture; any other type shows the template's fallback
                        // drawable, or a default print image when the fallback ID is not positive.
                        if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
                            final UpsellTemplate template = UpsellTemplate.createTemplate(null, 2, 1, itemKey);

                            if (template.productType.getValue().startsWith("holidaycard")) {

                                theViewHolder.loadingBar.setVisibility(View.VISIBLE);
                                theViewHolder.photoView1.setVisibility(View.INVISIBLE);
                                theViewHolder.overlaysView.setVisibility(View.INVISIBLE);

                                // The image goes into a throwaway ImageView and the callback draws
                                // it itself, so a recycled row is never painted by a stale load.
                                ResourceHelper.getInstance().displayImage(upsellItem.getItemPicture(), new ImageSize(1500, 500), new ImageView(activity), template.iconResId, new ResourceHelper.OnImageLoadedListener() {
                                    @Override
                                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                        if (loadedImage != null) {
                                            // 还要防止view比item刷新的快, 这是holiday card的情况.
                                            if (!itemKey.equals(theViewHolder.overlaysView.getTag())) {
                                                return;
                                            }
                                            theViewHolder.loadingBar.setVisibility(View.GONE);
                                            theViewHolder.overlaysView.setVisibility(View.VISIBLE);

                                            final Matrix matrix = new Matrix();
                                            // Scales each axis separately so the picture fills the
                                            // square row; a 1500x500 picture in a 490 px row gets
                                            // 0.33 horizontally and 0.98 vertically.
                                            float scaleX = theViewHolder.photoSize / (float) loadedImage.getWidth();
                                            float scaleY = theViewHolder.photoSize / (float) loadedImage.getHeight();
                                            matrix.postScale(scaleX, scaleY);
                                            theViewHolder.overlaysView.setImageMatrix(matrix);
                                            theViewHolder.overlaysView.setImageBitmap(loadedImage);

                                            // The entry is stored first and its matrix and bitmap
                                            // set afterwards; both refer to the same object, so
                                            // the cache sees the filled values.
                                            CachedDeal cachedDeal = new CachedDeal(template, null);
                                            upsellCache.remove(itemKey);
                                            upsellCache.put(itemKey, cachedDeal);

                                            cachedDeal.cachedMatrix = matrix;
                                            cachedDeal.cachedBitmap = loadedImage;
                                        }
                                    }
                                });
                            } else {
                                if (template.fallbackResId > 0) {
                                    theViewHolder.overlaysView.setImageResource(template.fallbackResId);
                                } else {
                                    theViewHolder.overlaysView.setImageResource(R.drawable.self_service_print);
                                }

                                theViewHolder.loadingBar.setVisibility(View.GONE);
                            }
                        } else {
                            ResourceHelper.getInstance().displayImage(imageUrl, new ImageSize(1000, 1000), new ImageView(activity), -1, new ResourceHelper.OnImageLoadedListener() {
                                @Override
                                public void onLoadingCompleted(String imageUri, View view, final Bitmap bitmap) {

                                    final CustomPhotoView imageView = theViewHolder.photoView1;
                                    // Ignores failed loads, and loads that finish after the holder
                                    // has been rebound to a different SKU key.
                                    if (bitmap == null || !itemKey.equals(imageView.getTag())) return;

                                    try {
                                        // Outside "normal" mode, a cart item without eye positions
                                        // gets the face result. That result is detected once from
                                        // the first loaded photo, stored on the manager and reused
                                        // for every row; any failure is printed and skipped.
                                        if (!cartItem.hasEyePosition() && !TextUtils.equals(activity.upsellFrom.getMode(), "normal")) {
                                            if (UpsellManager.getInstance().getFaceResult() == null) {
                                                UpsellManager.getInstance().setFaceResult(FaceDetectionManager.getsInstance().getEyeCenterSync(bitmap));
                                            }
                                            cartItem.setFaceInfo(UpsellManager.getInstance().getFaceResult());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The template is built from the actual bitmap, so its print
                                    // area and transform can depend on the photo.
                                    final UpsellTemplate template = UpsellTemplate.createTemplate(bitmap, 0, 0, itemKey);
                                    AndroidUtils.setImageResource(PurpleRainApp.getLastInstance(), theViewHolder.overlaysView, template.iconResId);

                                    theViewHolder.loadingBar.setVisibility(View.GONE);
                                    theViewHolder.photoView1.setVisibility(View.VISIBLE);
                                    theViewHolder.overlaysView.setVisibility(View.VISIBLE);

                                    // Maps template units to row pixels; for example, a 490 px row
                                    // and a print width of 1000 gives 0.49.
                                    final float ratio = theViewHolder.photoSize / template.printWidth;

                                    final PointF frameOffset = computeFrameOffset(template, sku);

                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    // The print area grows by the frame offset and its margins
                                    // move back by half the offset, keeping it centred. A left of
                                    // 100, width 200, offset 20 and ratio 0.5 gives width 110 and
                                    // left margin 45.
                                    params.width = (int) ((template.printArea.width() + frameOffset.x) * ratio);
                                    params.height = (int) ((template.printArea.height() + frameOffset.y) * ratio);
                                    params.leftMargin = (int) ((template.printArea.left - frameOffset.x / 2) * ratio);
                                    params.topMargin = (int) ((template.printArea.top - frameOffset.y / 2) * ratio);
                                    imageView.setLayoutParams(params);

                                    // The template transform is scaled into row pixels on a copy,
                                    // so the template's own array is not changed.
                                    final float[] transform = new float[template.transform.length];
                                    for (int i = 0; i < template.transform.length; ++i) {
                                        transform[i] = template.transform[i] * ratio;
                                    }

                                    final float alignWidth = params.width;
                                    final float alignHeight = params.height;
                                    final float imageWidth = bitmap.getWidth();
                                    final float imageHeight = bitmap.getHeight();

                                    // For a holiday card the loaded photo is not drawn; the
                                    // product picture is loaded instead and cached with the layout
                                    // params computed above.
                                    if (template.productType.getValue().startsWith("holidaycard")) {

                                        theViewHolder.loadingBar.setVisibility(View.VISIBLE);
                                        theViewHolder.photoView1.setVisibility(View.INVISIBLE);
                                        theViewHolder.overlaysView.setVisibility(View.INVISIBLE);

                                        ResourceHelper.getInstance().displayImage(upsellItem.getItemPicture(), new ImageSize(1500, 500), new ImageView(activity), template.iconResId, new ResourceHelper.OnImageLoadedListener() {
                                            @Override
                                            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                                                if (loadedImage != null) {
                                                    // 还要防止view比item刷新的快, 这是holiday card的情况.
                                                    if (!itemKey.equals(theViewHolder.overlaysView.getTag())) {
                                                        return;
                                                    }
                                                    theViewHolder.loadingBar.setVisibility(View.GONE);
                                                    theViewHolder.overlaysView.setVisibility(View.VISIBLE);

                                                    final Matrix matrix = new Matrix();
                                                    float scaleX = theViewHolder.photoSize / (float) loadedImage.getWidth();
                                                    float scaleY = theViewHolder.photoSize / (float) loadedImage.getHeight();
                                                    matrix.postScale(scaleX, scaleY);
                                                    theViewHolder.overlaysView.setImageMatrix(matrix);
                                                    theViewHolder.overlaysView.setImageBitmap(loadedImage);

                                                    CachedDeal cachedDeal = new CachedDeal(template, params);
                                                    upsellCache.remove(itemKey);
                                                    upsellCache.put(itemKey, cachedDeal);

                                                    cachedDeal.cachedMatrix = matrix;
                                                    cachedDeal.cachedBitmap = loadedImage;
                                                }
                                            }
                                        });
                                    } else if (template.productType.getValue().startsWith("photobook")) {
                                        // Photo books take edit info from the cart item using the
                                        // SKU's physical size and the row's print-area size.
                                        final PhotoEditHelper editHelper = cartItem.initEditInfo_PCU(sku.getSize(),
                                                new ViewSize(Float.parseFloat(sku.getSizeWidth()), Float.parseFloat(sku.getSizeHeight())),
                                                new ViewSize(alignWidth, alignHeight),
                                                new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

                                        imageView.processPhoto(editHelper, bitmap,
                                                new RectF(0, 0, alignWidth, alignHeight), transform, CustomPhotoView.ViewMode.FRAME_MODE);

                                        CachedDeal cachedDeal = new CachedDeal(template, params, editHelper,
                                                bitmap, new RectF(0, 0, alignWidth, alignHeight), transform);

                                        upsellCache.put(itemKey, cachedDeal);
                                    } else if (template.productType.getValue().startsWith(UpsellType.GIFTBOX.getValue())) {
                                        // Gift boxes use a 4x6 FrameEditHelper. Width and height
                                        // are swapped for portrait items to match the rotation
                                        // below, and the customer's 4x6 crop is reused, then
                                        // limited so no blank area shows.
                                        PhotoEditHelper editHelper = new FrameEditHelper(sku.getSize(), 4.0f, 6.0f,
                                                cartItem.isPortrait() ? new ViewSize(alignHeight, alignWidth) : new ViewSize(alignWidth, alignHeight),
                                                new RectF(0, 0, 0, 0),
                                                new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));

                                        // 从customer的item里面取出对4x6的利用到的空间比例
                                        PhotoEditHelper.ImageMeta preferedMeta = cartItem.getPreferedEditInfo("4x6");
                                        if (preferedMeta != null) {
                                            editHelper.setRelativeMeta(preferedMeta);
                                            editHelper.applyNoBlankLimit();
                                        }

                                        imageView.processPhoto(editHelper, bitmap, new RectF(0, 0, alignWidth, alignHeight), transform, CustomPhotoView.ViewMode.FRAME_MODE);
                                        if (cartItem.isPortrait()) {
                                            // 为了横放图片而做的旋转
                                            PhotoEditHelper.ImageMeta currentMeta = new PhotoEditHelper.ImageMeta(editHelper.getCurrentMeta());
                                            Matrix matrix = new Matrix(editHelper.getMatrix(currentMeta));
                                            float rotation = (float) Math.toDegrees(-Math.PI / 2.0d);
                                            matrix.postRotate(rotation, 0, 0);
                                            matrix.postTranslate(0, alignHeight);
                                            imageView.setImageMatrix(matrix);
                                        }

                                        CachedDeal cachedDeal = new CachedDeal(template, params, editHelper,
                                                bitmap, new RectF(0, 0, alignWidth, alignHeight), transform);

                                        upsellCache.put(itemKey, cachedDeal);
                                    } else if (template.productType.getValue().startsWith(UpsellType.FRAME.getValue())) {
                                        // Frames use the SKU's physical size and reuse the
                                        // customer's crop for UpsellBaseFragment.upSellSize; if
                                        // that fails, the exception is printed and the default
                                        // crop stays.
                                        PhotoEditHelper editHelper = new FrameEditHelper(sku.getSize(), Float.parseFloat(sku.getSizeWidth()), Float.parseFloat(sku.getSizeHeight()),
                                                new ViewSize(alignWidth, alignHeight),
                                                new RectF(0, 0, 0, 0),
                                                new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));

                                        try {
                                            // 从customer的item里面取出利用到的空间比例
                                            PhotoEditHelper.ImageMeta preferedMeta = cartItem.getPreferedEditInfo(UpsellBaseFragment.upSellSize);
                                            if (preferedMeta != null) {
                                                editHelper.setRelativeMeta(preferedMeta);
                                                editHelper.applyNoBlankLimit();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        imageView.processPhoto(editHelper, bitmap, new RectF(0, 0, alignWidth, alignHeight), transform, CustomPhotoView.ViewMode.FRAME_MODE);
                                        CachedDeal cachedDeal = new CachedDeal(template, params, editHelper,
                                                bitmap, new RectF(0, 0, alignWidth, alignHeight), transform);

                                        upsellCache.put(itemKey, cachedDeal);
                                    } else if (template.productType.getValue().startsWith("canvas")
                                            || template.productType.getValue().startsWith(UpsellType.EASEL.getValue())
                                            || template.productType.getValue().startsWith(UpsellType.TOTE.getValue())
                                            || template.productType.getValue().startsWith(UpsellType.PILLOW.getValue())
                                            || template.productType.getValue().startsWith(UpsellType.PLATE.getValue())
                                            || template.productType.getValue().startsWith(UpsellType.GROCERY.getValue())
                                            || template.productType.getValue().startsWith(UpsellType.PUZZLE.getValue())
                                            || template.productType.getValue().startsWith(UpsellType.TSHIRT.getValue())) {
                                        // Cart中的就可以，而不是新建一个
                                        PhotoEditHelper editHelper = cartItem.initEditInfo_PCU(sku.getSize(),
                                                new ViewSize(Float.parseFloat(sku.getSizeWidth()), Float.parseFloat(sku.getSizeHeight())),
                                                new ViewSize(alignWidth, alignHeight),
                                                new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

                                        imageView.processPhoto(editHelper, bitmap, new RectF(0, 0, alignWidth, alignHeight), transform, CustomPhotoView.ViewMode.FRAME_MODE);

                                        CachedDeal cachedDeal = new CachedDeal(template, params, editHelper,
                                                bitmap, new RectF(0, 0, alignWidth, alignHeight), transform);

                                        upsellCache.put(itemKey, cachedDeal);
                                    } else if (template.productType.getValue().startsWith(UpsellType.JOURNAL.getValue())) {
                                        // Journals pass the print-area size as both the physical
                                        // and the view size, so the crop is based on on-screen
                                        // proportions only.
                                        PhotoEditHelper editHelper = cartItem.initEditInfo_PCU(sku.getSize(),
                                                new ViewSize(alignWidth, alignHeight),
                                                new ViewSize(alignWidth, alignHeight),
                                                new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

                                        imageView.processPhoto(editHelper, bitmap, new RectF(0, 0, alignWidth, alignHeight), transform, CustomPhotoView.ViewMode.FRAME_MODE);

                                        CachedDeal cachedDeal = new CachedDeal(template, params, editHelper,
                                                bitmap, new RectF(0, 0, alignWidth, alignHeight), transform);

                                        upsellCache.put(itemKey, cachedDeal);
                                    } else {
                                        // Types not matched above use the overload taking the SKU
                                        // width and height as separate floats.
                                        PhotoEditHelper editHelper = cartItem.initEditInfo_PCU(sku.getSize(),
                                                Float.parseFloat(sku.getSizeWidth()),
                                                Float.parseFloat(sku.getSizeHeight()),
                                                new ViewSize(alignWidth, alignHeight),
                                                new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

                                        imageView.processPhoto(editHelper, bitmap, new RectF(0, 0, alignWidth, alignHeight), transform, CustomPhotoView.ViewMode.FRAME_MODE);

                                        CachedDeal cachedDeal = new CachedDeal(template, params, editHelper,
                                                bitmap, new RectF(0, 0, alignWidth, alignHeight), transform);
                                        upsellCache.put(itemKey, cachedDeal);
                                    }
                                }
                            });
                        }
                    }

                }

                // 多图的情况
                if (mutilImage) {
                    // tmpTemplate was set in the tiles branch, which is the only place mutilImage
                    // becomes true, so the template is not null here.
                    final UpsellTemplate template = tmpTemplate;

                    final CustomPhotoView[] imageViews = new CustomPhotoView[]{theViewHolder.photoView2,
                            theViewHolder.photoView3, theViewHolder.photoView4, theViewHolder.photoView5};

                    List<String> previews = new ArrayList<String>();
                    List<Cart.CartItem> cartItems = new ArrayList<>();

                    // Tile previews are gathered only in "normal" mode, skipping cart items
                    // without a preview; other modes leave the list empty and fall through to the
                    // fallback image.
                    if (TextUtils.equals(activity.upsellFrom.getMode(), "normal")) {
                        if (activity.cartItems != null && activity.cartItems.size() > 0) {
                            for (Cart.CartItem item2 : activity.cartItems) {
                                if (!TextUtils.isEmpty(item2.getPreview())) {
                                    previews.add(item2.getPreview());
                                }
                                cartItems.add(item2);
                            }
                        }
                    } else {
                        previews.clear();
                    }

                    if (previews.size() > 0) {
                        // 展示头四张
                        for (int i = 0; i < previews.size() && i < 4; ++i) {

                            Cart.CartItem item3 = cartItems.get(i);

                            final int selectedIdx = i;
                            ResourceHelper.getInstance().loadImageEnsureComplete(previews.get(i), new ImageSize(512, 512),
                                    activity.imageOptions, null, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                            final float ratio = theViewHolder.photoSize / template.printWidth;
                                            // Each completed load lays out its own slot, using the
                                            // same print-width ratio as single-photo rows.
                                            layoutPhotoViews(loadedImage, ratio, selectedIdx, template, item3, sku, imageViews);

                                            if (selectedIdx == previews.size() - 1 && previews.size() < 4) {
                                                // 当提供的previews小于4时,填满他们
                                                for (int i = selectedIdx + 1; i < 4; ++i) {
                                                    layoutPhotoViews(loadedImage, ratio, i, template, item3, sku, imageViews);
                                                }
                                            }
                                        }
                                    });

                        }
                    } else {
                        if (template.fallbackResId > 0) {
                            theViewHolder.overlaysView.setImageResource(template.fallbackResId);
                        } else {
                            theViewHolder.overlaysView.setImageResource(R.drawable.self_service_tiles);
                        }

                        theViewHolder.loadingBar.setVisibility(View.GONE);
                    }
                }

                // Both fonts are created from assets on every bind of a deal row.
                Typeface myFriendlyFont = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Bold.ttf");
                Typeface myFriendlyFontNormal = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Regular.ttf");

                theViewHolder.nameText.setTypeface(myFriendlyFont);
                theViewHolder.materialText.setTypeface(myFriendlyFontNormal);
                theViewHolder.priceText.setTypeface(myFriendlyFontNormal);
                theViewHolder.shippingText.setTypeface(myFriendlyFontNormal);

                // On screens narrower than 600dp, T-shirt rows cap the title width at 110dp.
                if (itemKey.startsWith("tshirt_") && (AndroidUtils.getScreenWidth((FragmentActivity) context) < AndroidUtils.dipToPixels(600))) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)theViewHolder.nameText.getLayoutParams();
                    layoutParams.width = AndroidUtils.dipToPixels(110);
                }

                theViewHolder.nameText.setText(upsellItem.getItemTitle());
                // The title colour follows the theme, as in the overlay: the discount colour
                // normally and red for the holiday theme.
                theViewHolder.nameText.setTextColor(ContextCompat.getColor(PurpleRainApp.getLastInstance().getApplicationContext(), activity.isNotHolidayTheme ? R.color.clr_text_discount : R.color.clrRed));
                theViewHolder.materialText.setText(upsellItem.getItemSubtitle());
                theViewHolder.priceText.setText(upsellItem.getItemPrice());
                theViewHolder.shippingText.setText(upsellItem.getItemShipping());
            }

        }

        /**
         * Extra template width and height for SKUs larger than a base size; only ORNAMENT and
         * PUZZLE have a base size, other types get (0, 0). A puzzle with a 270-unit print width,
         * base 13.5 and SKU width 16 gives 270 / 13.5 * 16 - 270 = 50.
         */
        private PointF computeFrameOffset(UpsellTemplate template, UpsellSku sku) {
            final PointF baseArea = new PointF(0, 0);
            switch (template.productType) {
                case ORNAMENT: {
                    baseArea.x = 1.24f;
                    baseArea.y = 1.24f;
                    break;
                }

                case PUZZLE: {
                    baseArea.x = 13.5f;
                    baseArea.y = 10.63f;
                    break;
                }

                default:
                    break;
            }

            final float baseWidth = baseArea.x;
            final float baseHeight = baseArea.y;
            // Both SKU sizes are parsed for every type, so a non-numeric size throws
            // NumberFormatException even when the offset will be zero.
            final float skuWidth = Float.parseFloat(sku.getSizeWidth());
            final float skuHeight = Float.parseFloat(sku.getSizeHeight());

            // 以baseArea为默认，然后算出相对于默认的要扩大多少倍，然后算出对应应该扩大的frame的值
            float frameOffsetX = baseWidth == 0 ? 0 : (template.printArea.width() / baseWidth) * skuWidth - template.printArea.width();
            float frameOffsetY = baseHeight == 0 ? 0 : (template.printArea.height() / baseHeight) * skuHeight - template.printArea.height();

            return new PointF(frameOffsetX, frameOffsetY);
        }

        /**
         * Places tile slot idex at the template's frameAreas[idex] scaled by ratio, then fills it
         * with the cart item's crop for the SKU size and the matching scaled frame transform. idex
         * must be valid for both frameAreas and imageViews.
         */
        private void layoutPhotoViews(Bitmap bitmap, float ratio, int idex, UpsellTemplate template,
                                      Cart.CartItem item, UpsellSku sku, CustomPhotoView... imageViews) {
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) imageViews[idex].getLayoutParams();
            params2.leftMargin = (int) (template.frameAreas[idex].left * ratio);
            params2.topMargin = (int) (template.frameAreas[idex].top * ratio);
            params2.width = (int) (template.frameAreas[idex].width() * ratio);
            params2.height = (int) (template.frameAreas[idex].height() * ratio);
            imageViews[idex].setLayoutParams(params2);

            PhotoEditHelper editHelper = item.initEditInfo_PCU(sku.getSize(),
                    new ViewSize(Float.parseFloat(sku.getSizeWidth()), Float.parseFloat(sku.getSizeHeight())),
                    new ViewSize(params2.width, params2.height),
                    new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

            float[] transform = new float[template.frameTransforms[idex].length];
            for (int i = 0; i < template.frameTransforms[idex].length; ++i) {
                transform[i] = template.frameTransforms[idex][i] * ratio;
            }

            imageViews[idex].processPhoto(editHelper, bitmap,
                    new RectF(0, 0, params2.width, params2.height), transform, CustomPhotoView.ViewMode.FRAME_MODE);
            // Forces a redraw, since this runs from an image-loading callback after the views have
            // already been laid out.
            imageViews[idex].invalidate();
        }
    }

}
