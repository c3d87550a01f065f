/*
 * Shows the upsell shopping cart and moves the order on to payment, My Deals or a refused upsell.
 * On resume it resets the cart total and calls requestOrderInfo(false). The priced order comes
 * back through setupShoppingCartItems, which either jumps straight to payment or redraws the rows
 * and totals through refreshOrderSummary and addCartItem. Buttons and menu items lead to
 * onContinueClicked or onSubmitClicked, which branch on UpsellManager's order type, pay-again flag
 * and My Deals state. Those handlers set the inherited checkout and orderInfoRequested fields that
 * the later pricing response reads.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartItem;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.UpsellOrderType;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UpsellShoppingCartActivity
        extends BaseUpsellPaymentActivity
        implements UpsellManager.UpsellCallback {

    /**
     * Only one of the two buttons is ever visible. initViews chooses it from isMyDealsEnable, and
     * both may be relabelled to continue later.
     */
    protected Button continueButton;
    protected Button submitOrderButton;
    /**
     * Holds the single action-bar item created in onCreateOptionsMenu so that
     * processAfterUpsellReplay can retitle it. It stays null until the menu has been built.
     */
    private MenuItem menuItem;
    protected TextView shippingHandleLabel;
    protected TextView paymentUpgradeText;
    protected TextView orderConfirmUpgradeText;
    protected LinearLayout shoppingCartTopLayout;
    private LinearLayout taxLayout;
    /**
     * Keyed by the product code passed to addCartItem (the item's sizeType in
     * refreshOrderSummary). It lets a repeated refresh rebind an existing row instead of inflating
     * a duplicate.
     */
    private HashMap<String, LinearLayout> itemLayouts = new HashMap<>();

    private final List<SizeTypeDescription> sizeTypeDescriptions =
        SizeTypeController
            .sharedController()
            .getSizeTypeDescriptions();

    /**
     * Looks up every view with findViewById, so it must run after setContentView, as onCreate
     * does.
     */
    private void initViews() {
        continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinueClicked();
            }
        });

        submitOrderButton = findViewById(R.id.btnSubmitOrder);
        submitOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClicked();
            }
        });
        // Buttons read continue whenever another payment step follows: pay-again, a new order, or
        // a first order split from the drawer.
        if (UpsellManager
            .getInstance()
            .isPayAgain() || UpsellManager
            .getInstance()
            .getUpsellOrderType() == UpsellOrderType.NEW_ORDER || (UpsellManager
            .getInstance()
            .isSplitFirstOrderFromDrawer())) {
            submitOrderButton.setText(R.string.commmon_continue);
            continueButton.setText(R.string.commmon_continue);
        }
        shippingHandleLabel = findViewById(R.id.lblshippinghandle);
        paymentUpgradeText = findViewById(R.id.payment_txtUpgrade);
        orderConfirmUpgradeText = findViewById(R.id.orderconfirm_txtUpgrade);
        shoppingCartTopLayout = findViewById(R.id.shopping_cart_top_layout);
        // The tax row starts hidden; only refreshOrderSummary shows it, and only for US orders
        // with non-zero tax.
        shoppingCartTopLayout.setVisibility(View.VISIBLE);
        taxLayout = findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);
        // UK and Ireland get their own shipping label string; every other region uses the generic
        // one.
        if (RegionConfig.isUK() || RegionConfig.isIE()) {
            setTextViewText(
                R.id.lblshippinghandle,
                getResources().getString(R.string.strUKShingping));
        } else {
            setTextViewText(
                R.id.lblshippinghandle,
                getResources().getString(R.string.strShipping));
        }
        // Without My Deals the continue button is shown; with My Deals the submit button is shown,
        // which leads through onSubmitClicked's extra branching.
        if (!UpsellManager
            .getInstance()
            .isMyDealsEnable()) {
            continueButton.setVisibility(View.VISIBLE);
            submitOrderButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.GONE);
            submitOrderButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast result is used directly, so an id that is not in the current layout ends in a
     * NullPointerException.
     */
    private void setTextViewText(int resId, String text) {
        TextView textView = (TextView) findViewById(resId);
        textView.setText(text);
    }

    /**
     * Reuses or creates one row per productCode. For example, a first refresh with code "A" and
     * count 2 inflates a row, binds it and stores it; a later call with "A" and count 3 only
     * rebinds that stored row.
     */
    private void addCartItem(
        final int count, final String productType, final String productCode, final String itemTitle, final String
        unitPrice,
        final String totalPrice
    ) {
        if (itemLayouts.containsKey(productCode)) { // item exists
            LinearLayout itemLayout = itemLayouts.get(productCode);
            if (itemLayout != null) {
                bindCartItem(itemLayout, count, productType, itemTitle, unitPrice, totalPrice);
            }
        } else {

            LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.cart_items_datail);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent leaves the row without layout params. addView must
            // therefore run first, so that getLayoutParams returns LinearLayout.LayoutParams
            // supplied by the LinearLayout parent and the cast below succeeds.
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(
                R.layout.common_upsell_cart_item_linearlayout, null
            );
            detailsLayout.addView(itemLayout);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // Converts 15 dp to pixels by the screen density and truncates. A density of 2.0 gives
            // 30 px and 1.5 gives 22 px, applied to the left and right sides only.
            int margin = (int) (15 * displayMetrics.density);
            params.leftMargin = margin;
            params.rightMargin = margin;
            itemLayout.setLayoutParams(params);
            bindCartItem(itemLayout, count, productType, itemTitle, unitPrice, totalPrice);
            itemLayouts.put(productCode, itemLayout);
        }

    }

    /**
     * Each child view is looked up and set only if present, so a row layout missing a field just
     * skips it. A null row returns with no change.
     */
    private void bindCartItem(
        LinearLayout itemLayout, final int count, final String productType, final String itemTitle, final String
        unitPrice,
        final String totalPrice
    ) {
        if (itemLayout == null) {
            return;
        }

        //Set cart item count.
        TextView textView = itemLayout.findViewById(R.id.lbCommonCount);
        if (textView != null) {
            textView.setText(String.valueOf(count));
        }

        //Set cart item title.
        textView = itemLayout.findViewById(R.id.lblCommonSizeTitle);
        if (textView != null) {
            textView.setText(itemTitle);
            // Easel product titles shrink to 10 dip only for the German, French, Italian and
            // Spanish regions, where they are set in small type.
            if (SizeTypeController.isEaselType(productType)) {
                if (RegionConfig.isDE() ||
                    RegionConfig.isFR() ||
                    RegionConfig.isIT() ||
                    RegionConfig.isES()) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            }
        }

        //Set cart item unit price.
        textView = itemLayout.findViewById(R.id.lblCommonPrice);
        if (textView != null) {
            textView.setText(unitPrice);
            // The match is case-insensitive against the localized FREE string that
            // refreshOrderSummary substitutes for near-zero prices. Both the unit price and the
            // total turn red based on the unit price alone.
            if (unitPrice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                textView.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            }
        }

        //Set cart item total price.
        textView = itemLayout.findViewById(R.id.lblCommonAmount);
        if (textView != null) {
            textView.setText(totalPrice);
            if (unitPrice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                textView.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            }
        }

        itemLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Takes its own path only when My Deals is on and more than one deal exists; otherwise it
     * behaves exactly like continue.
     */
    private void onSubmitClicked() {
        if (UpsellManager
            .getInstance()
            .isMyDealsEnable() && UpsellManager
            .getInstance()
            .getMyDeals()
            .size() > 1) {
            switch (UpsellManager
                .getInstance()
                .getUpsellOrderType()) {
                case NEW_ORDER:
                case SPLIT_FIRST_ORDER:
                    // New and split-first orders are paid as normal checkouts with pay-again set,
                    // so later screens label their buttons as continue.
                    checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
                    UpsellManager
                        .getInstance()
                        .setPayAgain(true);
                    gotoPaymentPage();
                    break;
                case NORMAL_ORDER:
                    if (UpsellManager
                        .getInstance()
                        .isPayAgain()) {
                        // With pay-again already set, order info is requested afresh with true and
                        // nothing else happens here.
                        requestOrderInfo(true);
                        return;
                    }
                    // Setting this flag before updateCart means a later setupShoppingCartItems
                    // whose total is unchanged goes straight to payment instead of redrawing the
                    // cart.
                    orderInfoRequested = true;
                    updateCart();
                    break;
            }
        } else {
            onContinueClicked();
        }
    }

    private void setTextViewTextById(int textViewId, String text) {
        TextView tv = (TextView) findViewById(textViewId);
        tv.setText(text);
    }

    /**
     * Flags the My Deals overlay on and the banner off before GotoNext decides where to go.
     */
    private void onContinueClicked() {
        UpsellManager
            .getInstance()
            .setShowMyDealsOverlay(true);
        UpsellManager
            .getInstance()
            .setShowMyDealsBanner(false);
        GotoNext();
    }

    /**
     * Rows follow the key order of cartItems. When the first item is a T-shirt upsell type, they
     * are sorted by sortIndex instead. With an empty cart, get(0) throws; the catch absorbs it and
     * the loop below draws nothing.
     */
    private void refreshOrderSummary() {
        ArrayList<String> orderedItems = new ArrayList<String>(_orderinfo.cartItems.keySet());

        try {
            UpsellProductRegistry upsellProductRegistry = UpsellProductRegistry.getInstance();
            String itemKey = orderedItems.get(0);
            if (upsellProductRegistry.isTShirtUpsellType(_orderinfo.cartItems.get(itemKey).sizeType)) {
                Collections.sort(orderedItems, new ItemOrderComparator());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } // just prevent abnormal crash

        // For example, an item with quantity 2, price 0.0 and amount 0.0 shows two FREE labels in
        // red. An item priced 4.99 is formatted by RegionConfig.getRegionPrice.
        for (int i = 0; i < orderedItems.size(); ++i) {
            CartItem item = _orderinfo.cartItems.get(orderedItems.get(i));
            // A row is shown only for a positive count, and only if the item is an add-on or the
            // order is new or split from the drawer.
            if (item.quantity > 0 &&
                (item.upsold ||
                    UpsellManager
                        .getInstance()
                        .getUpsellOrderType() == UpsellOrderType.NEW_ORDER ||
                    UpsellManager
                        .getInstance()
                        .isSplitFirstOrderFromDrawer())) {
                // sizeType is passed both as the type checked by isEaselType and as the row
                // key. Prices at or below 0.001 show the FREE string, so a float such as 0.0004 is
                // not printed as a price.
                addCartItem(
                    item.quantity,
                    item.sizeType,
                    item.sizeType,
                    item.caption,
                    (item.price <= 0.001F) ? getResources().getString(R.string.strFREE) : RegionConfig.getRegionPrice(
                        item.price
                    ), (item.amount <= 0.001F) ? getResources().getString(R.string.strFREE) :
                        RegionConfig.getRegionPrice(item.amount)
                );
            }
        }

        // subtotal
        if (_orderinfo.subtotal <= 0.0001F) {
            // The subtotal uses a tighter threshold (0.0001) and the R.string.free resource,
            // unlike the rows' 0.001 and strFREE. A non-free subtotal gets the primary text colour
            // back, so a value that changes from free to paid recolours correctly.
            setTextViewTextById(R.id.lblSubtotal, getResources().getString(R.string.free));
            ((TextView) findViewById(R.id.lblSubtotal)).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.shopping_cart_red_text
                )
            );
        } else {
            setTextViewTextById(R.id.lblSubtotal, RegionConfig.getRegionPrice(_orderinfo.subtotal));
            ((TextView) findViewById(R.id.lblSubtotal)).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.clr_order_primary_text
                )
            );
        }

        // tax
        if (RegionConfig.isUS()) {
            // Tax is shown only in the US and only when it is exactly non-zero. Other regions keep
            // the row hidden as initViews left it.
            if (Float.compare(_orderinfo.tax, 0) == 0) {
                findViewById(R.id.lblTaxLinearLayout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.lblTaxLinearLayout).setVisibility(View.VISIBLE);
                setTextViewText(R.id.lblTax, RegionConfig.getRegionPrice(_orderinfo.tax));
            }
        }

        // total
        TextView totalTextView = (TextView) findViewById(R.id.lblGrandtotal);
        // The grand total is always formatted as a price, even at zero.
        totalTextView.setText(RegionConfig.getRegionPrice(_orderinfo.total));

        // Shipping
        ColorStateList normColors = ((TextView) findViewById(R.id.lblShipping)).getTextColors();
        // Free shipping is written as the free string in red. Otherwise the price is shown in the
        // colours the label had when this refresh began.
        if (_orderinfo.shipping <= 0.0001F) {
            setTextViewText(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color
                .shopping_cart_red_text));
        } else {
            setTextViewText(R.id.lblShipping, RegionConfig.getRegionPrice(_orderinfo.shipping));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(normColors);
        }
    }

    /**
     * No selected upsell items means the upsell is refused. Otherwise new and split orders go to
     * the payment page, and normal orders either re-request order info (pay-again) or pay
     * immediately.
     */
    public void GotoNext() {
        if (getUpsellItemCount() <= 0) {
            refuseUpsell();
            return;
        }
        switch (UpsellManager
                    .getInstance()
                    .getUpsellOrderType()) {
            case NEW_ORDER:
            case SPLIT_FIRST_ORDER:
                checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
                UpsellManager
                    .getInstance()
                    .setPayAgain(true);
                gotoPaymentPage();
                break;
            case NORMAL_ORDER:
                if (UpsellManager
                    .getInstance()
                    .isPayAgain()) {
                    requestOrderInfo(true);
                    return;
                }
                orderInfoRequested = true;
                // For a normal order, only the credit-card method triggers payment here, using the
                // stored card number, remember-me and policy flags. Any other method leaves the
                // screen as it is.
                checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
                if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD) {
                    // A null formatted card number is sent as an empty string rather than null.
                    String number = formatCCNumber(Account.getCCNumber());
                    ProductCheckoutManager
                        .getCheckoutFactory(checkout)
                        .payByCreditCard(
                            this,
                            "cc",
                            (number == null) ? "" : number,
                            "",
                            "",
                            Account.getRememberForUser(),
                            false,
                            originalId,
                            false,
                            Account.isPolicyAccepted(),
                            ProductCheckoutManager.PRODUCT.UPSELL_ALL
                        );
                }
                break;
        }
    }

    /**
     * Clears the selected upsell items before leaving, so a return visit does not carry over the
     * selection.
     */
    @Override
    public void onBackPressed() {
        UpsellManager
            .getInstance()
            .cleanSelectedItem();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, whose findViewById calls depend on it.
        setContentView(R.layout.activity_upsell_shoppingcart);
        NavigationHelper.CommonSetActionbarIcon(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);

        initViews();
    }

    /**
     * Adds one item whose id picks the handler: TXT_FINALIZE_ORDER runs continue and
     * MY_DEALS_SUBMIT_ORDER runs submit. The title is "next" (continue in France) when pay-again
     * is set or the order is new; otherwise it is the submit-order string. The ternary binds after
     * the ||, so the whole condition chooses the title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem ss = null;
        int nextStringId = R.string.TXT_NEXT;
        if (RegionConfig.isFR()) {
            nextStringId = R.string.commmon_continue;
        }
        if (!UpsellManager
            .getInstance()
            .isMyDealsEnable()) {
            ss = menu.add(
                Menu.NONE,
                R.string.TXT_FINALIZE_ORDER,
                Menu.NONE,
                UpsellManager
                    .getInstance()
                    .isPayAgain() || (UpsellManager
                    .getInstance()
                    .getUpsellOrderType() == UpsellOrderType.NEW_ORDER) ? nextStringId : R.string.MY_DEALS_SUBMIT_ORDER
            );
        } else {
            ss = menu.add(
                Menu.NONE,
                R.string.MY_DEALS_SUBMIT_ORDER,
                Menu.NONE,
                UpsellManager
                    .getInstance()
                    .isPayAgain() || (UpsellManager
                    .getInstance()
                    .getUpsellOrderType() == UpsellOrderType.NEW_ORDER) ? nextStringId : R.string.MY_DEALS_SUBMIT_ORDER
            );
        }
        ss.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem = ss;
        return true;
    }

    /**
     * Home behaves like back. Every item reports itself as handled, including unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.string.TXT_FINALIZE_ORDER) {
            onContinueClicked();
        } else if (item.getItemId() == R.string.MY_DEALS_SUBMIT_ORDER) {
            onSubmitClicked();
        }
        return true;
    }

    /**
     * Every return to the screen clears the cart's total and asks for fresh order info. This is
     * why setupShoppingCartItems compares totals before and after the response.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Cart.getInstance().resetTotalPrice();
        requestOrderInfo(false);
    }

    /**
     * Runs when the upsell is replayed as a new order. It logs the event, clears the deep-link and
     * overlay promo codes, then reprices the cart from a JSON file built for the product. The
     * button relabelling below runs immediately and does not wait for the price response.
     */
    @Override
    protected void processAfterUpsellReplay(final ProductCheckoutManager.CHECKOUT checkout) {
        // Track event for upsell as a new order checkout
        TrackerHelper.sendEvent(
            PurpleRainApp.getLastInstance().getApplicationContext(),
            "UpsellPayment",
            "AsNewOrder1",
            "As a new order to checkout, _orderId" + originalId,
            (long) 1
        );

        // Reset the deep link promo code
        Cart.getInstance().setDeepLinkPromoCode("");
        // Reset the promo overlay code
        Cart.getInstance().setPromoOverlayCode("");

        // Request the price again and refresh the cart items
        final String jsonFilePath = Cart.getInstance().toJSONFilePath(product);
        FreePrintsAPI.getsInstance().getPrice(
            Account.getEmail(),
            jsonFilePath,
            new FreePrintsAPI.APICallBack() {
                @Override
                public void onFailed(JSONObject json) {
                    // On failure, the progress dialog is dismissed and the server message is shown
                    // in a toast. The JSON file is not deleted in this path.
                    prograssDlgDismiss();
                    String message = json.optString(HttpHelper.kResponseMessage);
                    CustomToast
                        .makeText(
                            UpsellShoppingCartActivity.this,
                            message,
                            1
                        )
                        .show();
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // The request file is removed only once pricing has succeeded.
                    File file = new File(jsonFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        // A missing elv_chargeback key sets the flag to false. A value that is not
                        // boolean throws, is caught, and leaves the flag as it was.
                        if (json.has("elv_chargeback")) {
                            Account.setIsELVChargeback(json.getBoolean("elv_chargeback"));
                        } else {
                            Account.setIsELVChargeback(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setupShoppingCartItems(json);
                    prograssDlgDismiss();
                }
            }
        );
        // Relabelling is posted with runOnUiThread so the view changes land on the main thread
        // whichever thread calls this. menuItem must already exist, or setTitle fails.
        if (isUpsellProceededAsNewOrder) {
            if (UpsellManager
                .getInstance()
                .isPayAgain()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitOrderButton.setText(R.string.commmon_continue);
                        continueButton.setText(R.string.commmon_continue);
                        menuItem.setTitle(R.string.TXT_NEXT);

                    }
                });
            }
        }

    }

    /**
     * Hands the refusal to UpsellManager, passing this activity so the manager can act on it.
     */
    public void refuseUpsell() {
        UpsellManager
            .getInstance()
            .notifyNoUpsellAndClearIfSuccess(this);
    }

    @Override
    protected void setupShoppingCartItems(JSONObject json) {
        // The cart total is captured before the response is converted, so it can be compared with
        // the total afterwards.
        double totalBackup = Cart
            .getInstance()
            .getTotal();
        CartOrderSummary.convertResponseToOrderInfo(json, _orderinfo);
        prograssDlgDismiss();
        // Goes straight to payment only when orderInfoRequested is set and the total is unchanged.
        // For example, 12.50 before and 12.50 after opens payment; 12.50 before and 14.00 after
        // redraws the cart so the new price is seen. A negative prior total without a request also
        // redraws, so every other case renders the summary the same way.
        if ((Double.compare(totalBackup, 0) < 0 && !orderInfoRequested) ||
            Double.compare(totalBackup, Cart
                .getInstance()
                .getTotal()) == 0) {
            if (orderInfoRequested) // go to payment info page directly
            {
                // The new-order flag decides whether payment runs as a normal checkout or an
                // upsell checkout.
                checkout = isUpsellProceededAsNewOrder ? ProductCheckoutManager.CHECKOUT.NORMAL : ProductCheckoutManager.CHECKOUT.UPSELL;
                gotoPaymentPage();
            } else {
                refreshOrderSummary();
                try {
                    // The upgrade text appears only when the response carries shipping_text. Its
                    // whole parent container is shown or hidden, not just the text view.
                    if ((json.has("shipping_text"))) {
                        orderConfirmUpgradeText.setText(json.optString("shipping_text"));
                        ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.VISIBLE);
                    } else {
                        ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            refreshOrderSummary();
            try {
                if ((json.has("shipping_text"))) {
                    orderConfirmUpgradeText.setText(json.optString("shipping_text"));
                    ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) orderConfirmUpgradeText.getParent()).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without My Deals, confirmation follows the inherited flow. With My Deals, the banner is
     * turned on, MyDealsListActivity opens with the product, order id, checkout way and payment
     * method, and this screen finishes.
     */
    @Override
    public void startOrderConfirmActivity(final JSONObject json, final String orderId) {
        if (!UpsellManager
            .getInstance()
            .isMyDealsEnable()) {
            super.startOrderConfirmActivity(json, orderId);
        } else {
            UpsellManager
                .getInstance()
                .setShowMyDealsBanner(true);
            Intent intent = new Intent(UpsellShoppingCartActivity.this, MyDealsListActivity.class);
            intent.putExtra("INTENT_PARAM_PRODUCT", product);
            intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
            intent.putExtra("PayMethod", _paymentMethod);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            finish();
        }
    }

    /**
     * Orders cart keys by the sortIndex of their items in _orderinfo.cartItems, lower index first.
     * It returns 1 only when the first index is strictly greater and -1 in every other case.
     */
    private class ItemOrderComparator
            implements Comparator<String> {

        @Override
        public int compare(String id1, String id2) {
            CartItem item1 = _orderinfo.cartItems.get(id1);
            CartItem item2 = _orderinfo.cartItems.get(id2);
            if (item1.sortIndex > item2.sortIndex) {
                return 1;
            }
            return -1;
        }
    }

}
