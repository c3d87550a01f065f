/*
 * Shows an upsell screen for a single product SKU: a banner image, a full-screen image, an
 * optional call-to-action button that opens an external link, and an underlined "no thanks" link.
 * onCreate reads the launching intent, enters upsell mode and takes the first SKU from
 * UpsellManager; if there is no product or SKU it leaves at once through navigateAfterUpsell, just
 * as "no thanks" would. Button taps, and "no thanks" taps outside the deals-list path, are
 * reported through updateChoice before navigating. navigateAfterUpsell opens either the deals list
 * or order confirmation, but when the screen came from the deals list it only finishes.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.List;

import org.json.JSONObject;

public class PhotoBookPCAActivity extends FBYActivity {
    /**
     * Set from the intent extra. When true, "no thanks" just closes the screen, and
     * navigateAfterUpsell skips opening any next screen.
     */
    private boolean fromMyDeals;
    /**
     * This and checkoutWay are fixed values, only forwarded to MyDealsListActivity along with
     * orderId and payMethod.
     */
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_PCA;
    protected ProductCheckoutManager.PAYMENTMETHOD payMethod;
    protected String orderId;
    protected ProductCheckoutManager.CHECKOUT checkoutWay = ProductCheckoutManager.CHECKOUT.UPSELL;

    private boolean showButton;
    private String ctaButtonColor;
    private String noThanksColor;
    private String externalUrl;
    private ImageView fullScreenImage;
    private ImageView navigationImage;

    /**
     * Sends an analytics event with value 1 and posts the choice to the server. The callbacks only
     * log, and nothing waits for them, so callers navigate away immediately.
     */
    private void updateChoice(final String choice) {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOBOOK-PCA_ACTION", "CHOICE", choice, Long.valueOf(1L), false);
        FreePrintsAPI.getsInstance().updatePBPCUChoice(choice, new FreePrintsAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject response) {
                // Logs SUCCESS only for a non-null response whose "result" is true. Any other
                // response logs FAILED even though the request succeeded.
                Logger2.logDebug("UPDATE_CUSTOM_TYPE", response != null && response.optBoolean("result") ? "SUCCESS" : "FAILED");

            }

            @Override
            public void onFailed(JSONObject response) {
                Logger2.logDebug("UPDATE_CUSTOM_TYPE", "FAILED");
            }

        });
    }

    /**
     * Left empty so the back key does nothing. The screen can be left only through the button, the
     * "no thanks" link or navigateAfterUpsell.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras leave fromMyDeals false and orderId and payMethod null.
        if (this.getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        // Upsell mode is entered before the product info is read.
        UpsellManager.getInstance().enterUpsellMode();
        this.setContentView(R.layout.activity_upsell_pca);
        UpsellProductRegistry.UpsellProduct presentedProduct = UpsellManager.getInstance().getProductInfo();
        // A missing product is handled as "no thanks", so it may still open the deals list. The
        // return skips the rest of the view setup.
        if (presentedProduct == null) {
            navigateAfterUpsell(true);
            return;
        }
        // Only the first SKU is shown, and an empty SKU list yields null.
        UpsellProductRegistry.UpsellSku sku = presentedProduct.getSkus().isEmpty() ? null : (UpsellProductRegistry.UpsellSku) presentedProduct.getSkus().get(0);
        if (sku == null) {
            navigateAfterUpsell(true);
            return;
        }
        // The button is shown only when the flag is exactly 1.
        this.showButton = sku.getShowButton() == 1;
        this.ctaButtonColor = sku.getWelcomeCTAButtonColor();
        this.noThanksColor = sku.getNoThanksColor();
        this.externalUrl = sku.getExternalUrl();
        this.fullScreenImage = (ImageView) this.findViewById(R.id.image_full_screen);
        // The target decode size is half of 1500x2668, giving 750x1334. When
        // PurpleRainApp.isResumed is true it drops to a quarter, 375x667, and is passed as the
        // ImageSize for the full-screen image.
        int w = 1500 / 2;
        int h = 2668 / 2;
        if (PurpleRainApp.isResumed) {
            w = 1500 / 4;
            h = 2668 / 4;
        }
        this.navigationImage = (ImageView) this.findViewById(R.id.image_navigation);
        DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        // On PAD_3x4 screens, the banner's existing layout params get an 80 dip top margin,
        // converted to pixels.
        if (screenType == DeviceUtils.ScreenType.PAD_3x4) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
            params.topMargin = AndroidUtils.dipToPixels(80);
        }

        ResourceHelper.getInstance().loadImage(sku.getPcaBannerUrl(), null, navigationImage, -1, null);
        ResourceHelper.getInstance().loadImage(sku.getFramePUrl(), new com.nostra13.universalimageloader.core.assist.ImageSize(w, h), fullScreenImage, -1, null);

        Button button = (Button) this.findViewById(R.id.button_personalize);
        if (this.showButton) {
            button.setVisibility(View.VISIBLE);
            // The button is tinted only for a non-empty colour string; otherwise the layout's
            // background stays.
            if (!TextUtils.isEmpty(this.ctaButtonColor))
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(AndroidUtils.colorWithHexString(this.ctaButtonColor)));
            if (!TextUtils.isEmpty(sku.getButtonName()))
                button.setText(sku.getButtonName());
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // First the choice is reported, then navigateAfterUpsell(false) starts the
                    // next screen and finishes this one, and then the link opens in a new task. If
                    // no app handles the URL, the error is only logged, and the next screen is
                    // already started.
                    updateChoice("VIEWINSTORE");
                    navigateAfterUpsell(false);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger2.logError(StartActivity.class.getSimpleName(), "openweb--->no FreePrints web found!");
                    }
                }
            });
        } else
            button.setVisibility(View.GONE);

        TextView txtNoThanks = (TextView) this.findViewById(R.id.txt_nothanks);
        // setFlags replaces all paint flags with underline, so anti-aliasing is switched back on
        // in the next line.
        txtNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNoThanks.getPaint().setAntiAlias(true);
        txtNoThanks.setTextColor(AndroidUtils.colorWithHexString(this.noThanksColor));
        txtNoThanks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the deals-list path, "no thanks" hides the deals banner and closes the screen
                // without reporting a choice.
                if (fromMyDeals) {
                    UpsellManager.getInstance().setShowMyDealsBanner(false);
                    finish();
                } else {
                    updateChoice("NOTHANKS");
                    navigateAfterUpsell(true);
                }
            }
        });

        // The confirmation dialog is posted to the UI thread only on the checkout path, not when
        // coming from the deals list.
        if (!fromMyDeals) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    HolidayCardActivity.showConfirmationDlg(PhotoBookPCAActivity.this);
                }
            });
        }
    }

    /**
     * isNothanks chooses which setting decides whether the deals list opens. For example, with
     * isNothanks true, deals enabled and isMydealsShowAfterPcuNoThanks true, the deals list opens.
     * With isNothanks false, isMydealsShowAfterPbPcuClick decides instead.
     */
    private void navigateAfterUpsell(boolean isNothanks) {
        try {
            if (!fromMyDeals) {
                if ((isNothanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks())
                        || (!isNothanks && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPbPcuClick())) {
                    Intent myDealsIntent = new Intent(PhotoBookPCAActivity.this, MyDealsListActivity.class);
                    myDealsIntent.putExtra("INTENT_PARAM_PRODUCT", this.product);
                    myDealsIntent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    myDealsIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", this.checkoutWay);
                    myDealsIntent.putExtra("PayMethod", payMethod);
                    // CLEAR_TOP reuses an existing MyDealsListActivity in the task and removes the
                    // activities above it.
                    myDealsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myDealsIntent);
                } else {
                    // Without the deals list, the upsell manager is notified, and the first cart
                    // order record feeds order confirmation.
                    UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(null);
                    String shippingMethod = Cart.getInstance().getShippingMethod();
                    List orders = Cart.getInstance().getOrderInfoList();
                    // A null or empty order list finishes this screen without opening order
                    // confirmation.
                    if (orders == null) {
                        finish();
                        return;
                    }
                    if (orders.size() <= 0) {
                        finish();
                        return;
                    }
                    // Only the first order record is passed on; any further records are ignored
                    // here.
                    Cart.OrderRecord order = (Cart.OrderRecord) orders.get(0);
                    Intent intent = new Intent(PhotoBookPCAActivity.this, OrderConfirmActivity.class);
                    intent.putExtra("orderInfo", order.getResult());
                    intent.putExtra("OrderSummary", order.getOrderinfo());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("PayMethod", order.getPaymethod());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                }
                // This slide-in animation applies to whichever screen was just started.
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
            // finish runs on both branches and on the deals-list path. An exception before it is
            // sent to analytics instead, and the screen stays open.
            finish();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }
}
