/*
 * Shows the details of one past order that is fetched from the server by its order ID. onCreate
 * reads the intent extras, sets a title when the order is part of a holiday card sequence, and
 * calls loadOrderInfo. loadOrderInfo shows a progress dialog and asks FreePrintsAPI for the order;
 * on success, parseOrderInfo fills cartSummary and the order fields, and refreshOrderSummary turns
 * them into item rows, totals, payment views and track buttons. onResume also calls
 * refreshOrderSummary, so it can run on empty data and then again with real data. Reusing rows
 * through itemLayouts and trackButtons keeps the repeated runs from adding duplicates. The options
 * menu steps through the holiday card orders, and OnSuccessGetPhotos copies loaded photo data onto
 * the shared Cart before CheckOutOperation sends the user to an address or sign-in screen.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.PurpleRainApp.CartClearReason;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.home.WebViewActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartItem;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PhotoLoader.PhotosLoadedListener so that a photo load can call back into
 * OnSuccessGetPhotos, which then continues with the reorder flow in CheckOutOperation.
 */
@SuppressLint("HandlerLeak")
public class OrderSummaryActivity extends FBYActivity implements PhotoLoader.PhotosLoadedListener {

    /**
     * Log tag passed to Logger2 when OnSuccessGetPhotos receives no photos.
     */
    private static final String TAG = "OrderSummaryActivity";

    // create progress dialog
    private ProgressDialog progressDialog;

    /**
     * Only ever cancelled, in onDestroy, and only when it is non-null.
     */
    private AsyncTask<String, Void, Void> orderInfoTask = null;
    /**
     * Starts as an empty summary so refreshOrderSummary can run from onResume before any server
     * response has been parsed into it.
     */
    private CartOrderSummary cartSummary = new CartOrderSummary();

    /**
     * Filled from the response's "deliveryNos" array; when it holds more than one entry,
     * refreshOrderSummary creates one track button per entry.
     */
    private List<String> deliveryNumbers = new ArrayList<>();
    /**
     * Set from the response's "orderID" and shown as "#" plus the ID; the track buttons also use
     * it to build their URLs.
     */
    private String orderId = "";
    private String orderDate = "";
    /**
     * Holds the response's "shipMethod" with ":" appended; shown only when the response has no
     * shipping_name.
     */
    private String shipMethod = "";
    /**
     * Cleared at the start of each load and set only if the response carries a non-null
     * "promoCode"; a non-empty value makes the promo info line visible.
     */
    private String promoCode = "";
    /**
     * Per-package track buttons already added to the screen; their count lets a repeated refresh
     * skip the buttons it has already created.
     */
    private List<Button> trackButtons = new ArrayList<>();
    private boolean trackingEnabled = false;
    /**
     * Computed in parseOrderInfo from the order state and the delivery numbers;
     * refreshOrderSummary reads it to decide whether any track button appears.
     */
    private boolean showTrackButton = false;
    private Typeface boldTypeface = null;

    /**
     * Captured when the activity is constructed; the order of this list decides the order in which
     * the standard size rows are added in refreshOrderSummary.
     */
    private final List<SizeTypeDescription> sizeTypeDescriptions = SizeTypeController.sharedController().getSizeTypeDescriptions();

    /**
     * Maps a row key (a size type, or a caption for upsell rows) to its row view, in insertion
     * order, so addCartItemRow refills an existing row instead of inflating a second one.
     */
    private LinkedHashMap<String, LinearLayout> itemLayouts = new LinkedHashMap<String, LinearLayout>();
    private Button trackShipmentButton;
    /**
     * Raw "orderState" from the response; it becomes the screen title in some cases and must
     * contain "Shipped" for tracking to be offered.
     */
    private String orderState;
    private LinearLayout deliverButtonLayout;
    /**
     * Tax row and its value view; they start hidden in onCreate and only the US branch of
     * refreshOrderSummary shows them.
     */
    private LinearLayout taxLayout;
    private TextView taxTextView;
    /**
     * Single delivery number used by the one shared track button; set from "deliveryNo", or from
     * "deliveryNos" when that array has exactly one entry.
     */
    private String deliveryNo;

    /**
     * Voucher and gift card totals parsed from the response as text; each gets its own summary row
     * only when it is above 0.001.
     */
    private float voucherAmount = 0.0f;
    private float giftCardAmount = 0.0f;
    /**
     * Filled from a payment entry of type "gw"; a non-empty account switches the payment area to
     * the wallet layout.
     */
    private String googleWalletAccount;
    private String googleWalletDescription;
    private float googleWalletAmount;
    private boolean flagC = false, flagD = false, flagE = false;
    /**
     * When true, onBackPressed resets it and clears the cart with a reorder change reason.
     */
    private boolean reorderPending = false;

    /**
     * Closes the loading dialog unless the activity is finishing; any exception is swallowed,
     * which includes the NullPointerException thrown when no dialog exists.
     */
    private void dismissProgressDialog()
    {
        // While finishing, the dialog is left as it is and the field keeps its reference.
        if (isFinishing())
        {
            return;
        }

        try
        {
            progressDialog.dismiss();
            // Nulling the field makes loadOrderInfo build a fresh dialog the next time it runs.
            progressDialog = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // setup strike through pricing
    private void setStrikeThroughPrice(int striketextviewID, int regularpricetextviewID, String price)
    {
        // Compares the text now shown in the regular price view with the given price; when they
        // match there is no original price to show, so the strike view is hidden but keeps its
        // space (INVISIBLE, not GONE).
        if (((TextView)findViewById(regularpricetextviewID)).getText().toString().compareTo(price) == 0)
        {
            findViewById(striketextviewID).setVisibility(View.INVISIBLE);
        }
        else
        {
            // When the prices differ, e.g. the shipping view reads FREE and the price is a
            // formatted 5.99, the strike view shows 5.99 with the strike-through flag OR-ed onto
            // its existing paint flags.
            TextView view = (TextView)findViewById(striketextviewID);
            view.setText(price);
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    // set Text
    private void setViewText(int dstID, String txt)
    {
        ((TextView)findViewById(dstID)).setText(txt);
    }

    /**
     * Adds order item layout to UI
     */
    private void addCartItemRow(int quantity, String sizeType, String title, String discount, String discountAmount, String fullPrice, String amount,
                                boolean isCancelled)
    {
        // Rows are keyed by sizeType; the first call for a key inflates and adds a row, and later
        // calls with the same key only update the text of that row.
        LinearLayout cartItemLayout;
        if (itemLayouts.containsKey(sizeType))
        {
            // A key that is present but mapped to null is skipped without drawing anything.
            cartItemLayout = itemLayouts.get(sizeType);
            // Show this cart item
            if (cartItemLayout != null)
            {
                fillCartItemLayout(cartItemLayout, quantity, sizeType, title, discount, discountAmount, fullPrice, amount, isCancelled);
            }
        }
        else
        {
            // New rows are appended to the items container, so rows appear in the order of their
            // first addCartItemRow call.
            LinearLayout existingLayout = (LinearLayout)findViewById(R.id.cart_items_datail);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cartItemLayout = (LinearLayout)inflater.inflate(R.layout.common_cart_item_linearlayout, null);
            // addView must come before getLayoutParams: a view inflated with a null root has no
            // layout params until its LinearLayout parent gives it default ones, so reversing
            // these steps would make the cast below yield null.
            existingLayout.addView(cartItemLayout);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams theLayOutParam = (LinearLayout.LayoutParams)cartItemLayout.getLayoutParams();
            theLayOutParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
            theLayOutParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // Margins are 15 dp converted to pixels; on a screen with density 2.0 that is (int)(15
            // * 2.0) = 30 px on each side.
            theLayOutParam.leftMargin = (int)(15 * metrics.density);
            theLayOutParam.rightMargin = (int)(15 * metrics.density);
            cartItemLayout.setLayoutParams(theLayOutParam);
            fillCartItemLayout(cartItemLayout, quantity, sizeType, title, discount, discountAmount, fullPrice, amount, isCancelled);
            // The row is stored only after it has been filled, under the same key that later calls
            // look up.
            itemLayouts.put(sizeType, cartItemLayout);
        }
    }

    /**
     * Shows the remote notification message once, if the intent carries one.
     */
    private void handleNotificationIntent(Intent intent)
    {
        // The dialog is shown at most once across launches, guarded by the
        // "hasShownNotificationDialog" preference.
        Bundle extras = intent.getExtras();
        if (extras != null && !AppPreferences.instance().getBoolean("hasShownNotificationDialog", false))
        {
            // A missing "needshowNotificationDialog" extra counts as true, so only an explicit
            // false suppresses the dialog.
            if (!extras.getBoolean("needshowNotificationDialog", true))
            {
                return;
            }
            // Without "notification_info" nothing is shown and the preference stays unset, so a
            // later intent can still show a message.
            if (extras.containsKey("notification_info"))
            {
                String message = extras.getString("notification_info");
                Logger2.i(OrderSummaryActivity.class.getSimpleName(), "processNotification: " + message);
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, null);
                    builder.show();
                    // The flag is saved only after show() returns; if building or showing the
                    // dialog throws, the flag stays false.
                    AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the quantity, the title, the fullPrice and the amount (or the cancelled text) into
     * the row's views; each view is null-checked, so a layout without one of these IDs just skips
     * that field.
     */
    private void fillCartItemLayout(LinearLayout rowLayout, int quantity, String sizeType, String title, String discount, String discountAmount,
                                    String fullPrice, String amount, boolean isCancelled)
    {
        if (rowLayout == null)
        {
            return;
        }

        TextView quantityView = (TextView)rowLayout.findViewById(R.id.lbCommonCount);
        if (quantityView != null)
        {
            quantityView.setText(String.valueOf(quantity));
        }

        TextView sizeTitleView = (TextView)rowLayout.findViewById(R.id.lblCommonSizeTitle);
        if (sizeTitleView != null)
        {
            // Titles come from multi-line descriptions, so line breaks are flattened to spaces to
            // fit the single-line row.
            sizeTitleView.setText(title.replace("\n", " "));
        }

        TextView fullPriceView = (TextView)rowLayout.findViewById(R.id.lblCommonPrice);
        if (fullPriceView != null)
        {
            fullPriceView.setText(fullPrice);
            // A price equal to the localized FREE text, ignoring case, is painted red; no other
            // color is set here.
            if (fullPrice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0)
            {
                fullPriceView.setTextColor(getResources().getColor(R.color.clrRed));
            }
        }

        TextView discountAmountView = (TextView)rowLayout.findViewById(R.id.lblCommonAmount);
        if (discountAmountView != null)
        {
            // A cancelled item shows the localized cancelled text in place of its amount and is
            // painted red, whatever the amount is.
            discountAmountView.setText(isCancelled ? RegionConfig.getString(R.string.TXT_CANCELLED) : amount);
            if (amount.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0 || isCancelled)
            {
                discountAmountView.setTextColor(getResources().getColor(R.color.clrRed));
            }
        }
    }

    /**
     * Set to this activity in onCreate; used as the context for the progress dialog, the tracking
     * intents and the analytics view event.
     */
    private Context context;

    /**
     * Load order info by orderId parameter in this activity intent
     */
    private void loadOrderInfo(String orderId)
    {
        // create progress dialog
        if (progressDialog == null)
        {
            // The existing dialog is reused if a previous one was not dismissed; it needs context,
            // which onCreate assigns before calling this method.
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setTitle(R.string.TXT_PAYMENT_PROCESSING);
        progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        // The previous promo code is cleared first, so a response without a "promoCode" leaves no
        // stale value for refreshOrderSummary to show.
        promoCode = ""; // Make sure there is no promocode here.
        FreePrintsAPI.getsInstance().orderInfo(orderId, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject resp)
            {
                // close progress dialog
                dismissProgressDialog();
                // On failure the dialog is closed and the server's response message is shown as a
                // toast; the summary stays as it was.
                CustomToast.makeText(OrderSummaryActivity.this, resp.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject resp)
            {
                // close progress dialog
                dismissProgressDialog();
                // The raw response is kept because refreshOrderSummary reads the "payments" array
                // from orderObject rather than from cartSummary, so it must be stored before
                // refreshOrderSummary is called.
                orderObject = resp;
                parseOrderInfo(resp);
                refreshOrderSummary();
            }
        });
    }

    /**
     * Last four card digits, set by createPaymentMethodView whenever it builds a view for a "cc"
     * payment.
     */
    private String ccLast4;
    /**
     * Holiday card orders filtered from the cached order list in onCreate; orderIndex is this
     * order's position in it, or -1 when the intent gives no index.
     */
    private LinkedList<Cart.OrderRecord> holidayCardOrders;
    private int orderIndex = -1;
    private boolean fromSelfService = false;
    /**
     * Set from the HIDE_TRACK_BTN extra; when true, refreshOrderSummary never shows any track
     * button.
     */
    private boolean hideTrackButton = false;
    private JSONObject orderObject;

    /**
     * Copies the order response into cartSummary and the activity fields. The required getters
     * (orderState, orderID, date_ordered, and each item's free, qty, price and amount fields)
     * throw JSONException when a key is missing; control then jumps to the outer catch, so every
     * field parsed up to that point stays set and the rest is skipped.
     */
    private void parseOrderInfo(JSONObject resp)
    {
        try
        {
            cartSummary.shippingInfo.shippingName = resp.optString("shipping_name");
            // The colon is added only to a non-empty name, so an empty name stays empty and
            // refreshOrderSummary falls back to shipMethod.
            if (!TextUtils.isEmpty(cartSummary.shippingInfo.shippingName))
            {
                cartSummary.shippingInfo.shippingName += ":";
            }

            // "shipping_time" is optional; without it the minimum and maximum shipping days keep
            // their previous values.
            JSONObject shippingTime = resp.optJSONObject("shipping_time");
            if (shippingTime != null)
            {
                cartSummary.shippingInfo.minShippingDays = shippingTime.optInt("min");
                cartSummary.shippingInfo.maxShippingDays = shippingTime.optInt("max");
            }

            cartSummary.orderCompleteTitle = resp.optString("order_complete_title");
            cartSummary.orderCompleteMessage = resp.optString("order_complete_message");

            // isNull is true for a missing key as well as for a JSON null, so each total below
            // keeps its default when the server leaves it out.
            if (!resp.isNull("voucher"))
            {
                cartSummary.voucherAmount = (float)resp.getDouble("voucher");
            }

            if (!resp.isNull("subtotal"))
            {
                cartSummary.subtotal = (float)resp.getDouble("subtotal");
            }

            if (!resp.isNull("subtotal_without_code"))
            {
                cartSummary.subtotalWithoutCode = (float)resp.getDouble("subtotal_without_code");
            }

            if (!resp.isNull("tax"))
            {
                cartSummary.tax = (float)resp.getDouble("tax");
            }

            if (!resp.isNull("tax_without_code"))
            {
                cartSummary.taxWithoutCode = (float)resp.getDouble("tax_without_code");
            }

            if (!resp.isNull("shipping"))
            {
                cartSummary.shipping = (float)resp.getDouble("shipping");
            }

            if (!resp.isNull("shipping_without_code"))
            {
                cartSummary.shippingWithoutCode = (float)resp.getDouble("shipping_without_code");
            }

            if (!resp.isNull("total"))
            {
                cartSummary.total = (float)resp.getDouble("total");
            }

            // The gross total adds the undiscounted subtotal, the undiscounted shipping and the
            // actual tax; e.g. 20 + 5 + 1.6 = 26.6. refreshOrderSummary compares it with total to
            // decide whether to show a discount line.
            cartSummary.grossTotal = cartSummary.subtotalWithoutCode + cartSummary.shippingWithoutCode + cartSummary.tax;

            // The voucher is read a second time as text and parsed into the activity field used
            // for the voucher row; an empty string leaves the field at its previous value.
            if (resp.has("voucher"))
            {
                String v = resp.getString("voucher");
                if (v != null && !v.isEmpty())
                {
                    voucherAmount = Float.valueOf(v);
                }
            }

            if (resp.has("giftcard"))
            {
                String v = resp.getString("giftcard");
                if (v != null && !v.isEmpty())
                {
                    giftCardAmount = Float.valueOf(v);
                }
            }
            // A single "deliveryNo" takes priority; only when it is null or missing is the
            // "deliveryNos" array read.
            orderState = resp.getString("orderState");
            boolean flagDeliveryNoLists = true;
            if (!resp.isNull("deliveryNo"))
            {
                deliveryNo = resp.getString("deliveryNo");
            }
            else
            {
                if (!resp.isNull("deliveryNos"))
                {
                    JSONArray deliveryNos = resp.getJSONArray("deliveryNos");
                    for (int i = 0; i < deliveryNos.length(); i++)
                    {
                        String delNo = deliveryNos.getString(i);
                        // Every entry is appended to deliveryNumbers; an array with exactly one
                        // entry also becomes deliveryNo, so the single shared button can use it.
                        deliveryNumbers.add(delNo);
                    }
                    if (deliveryNos.length() == 1)
                    {
                        deliveryNo = deliveryNos.getString(0);
                    }
                    // A non-empty array clears flagDeliveryNoLists, which counts as having
                    // tracking data in the check below even when deliveryNo is still null.
                    if (deliveryNos.length() > 0)
                    {
                        flagDeliveryNoLists = false;
                    }
                }
            }
            // Tracking is offered only when the state contains "Shipped" and there is a non-empty
            // deliveryNo or a non-empty deliveryNos array; e.g. "Shipped" with two delivery
            // numbers gives true while deliveryNo stays null.
            showTrackButton = (orderState.contains("Shipped")) && (
                    (deliveryNo != null && deliveryNo.length() > 0) ||
                            (!flagDeliveryNoLists));
            if (!resp.isNull("shipMethod"))
            {
                shipMethod = resp.getString("shipMethod");
                shipMethod += ":";
            }
            if (!resp.isNull("promoCode"))
            {
                promoCode = resp.getString("promoCode");
            }
            // orderID and date_ordered are required; if either is missing, the items below are not
            // parsed at all.
            orderId = resp.getString("orderID");
            orderDate = resp.getString("date_ordered");

            // Parse the cart summary items
            if (resp.has("items"))
            {
                JSONObject items = resp.getJSONObject("items");
                if (items.length() > 0)
                {
                    // Each key of "items" is a response size key; it is converted to an app size
                    // type, and its entry gives the total "qty" and the "free" part of it.
                    JSONArray sizeTypeKeyNames = items.names();
                    SizeTypeDescription freeDesc = SizeTypeController.sharedController().getFreeSizeTypeDescription();

                    for (int i = 0; i < sizeTypeKeyNames.length(); i++)
                    {
                        String responseSizeKey = sizeTypeKeyNames.getString(i);
                        String sizeType = SizeTypeController.convertFromResponseSizeKey(responseSizeKey);
                        JSONObject detailObj = items.getJSONObject(responseSizeKey);
                        int freeQty = detailObj.getInt("free");
                        // The paid quantity is the total minus the free quantity; e.g. qty 5 with
                        // free 2 gives a free item of 2 and a paid item of 3.
                        int paidQty = detailObj.getInt("qty") - freeQty;

                        CartItem item;

                        // for easel, free one should be returned and already be joined.
                        if (SizeTypeController.isEaselType(sizeType))
                        {
                            // Easel entries become one item under sizeType with quantity qty -
                            // free and no separate free item; e.g. qty 3 with free 1 gives a
                            // single item of quantity 2.
                            item = new CartItem();
                            item.quantity = paidQty;
                            item.price = (float)detailObj.getDouble("price");
                            item.discountPrice = (float)detailObj.getDouble("discount_price");
                            item.amount = (float)detailObj.getDouble("amount");
                            item.discountAmount = (float)detailObj.getDouble("discount_amount");
                            item.voucher = (float)detailObj.getDouble("voucher");
                            item.sortIndex = detailObj.optInt("item_sort_index", 0);
                            item.upsold = detailObj.optBoolean("upsold");
                            item.sizeType = sizeType;
                            item.cancelled = AndroidUtils.optBoolean(detailObj, "is_cancelled", false);
                            cartSummary.cartItems.put(sizeType, item);
                        }
                        else
                        {
                            if (freeQty > 0)
                            {
                                // Create free item
                                CartItem freeItem = new CartItem();
                                freeItem.quantity = freeQty;
                                freeItem.isFree = true;
                                // The free item's sizeType has "Free" removed from the converted
                                // size type; refreshOrderSummary later uses this stripped value to
                                // look up the item's description.
                                freeItem.sizeType = sizeType.replace("Free", "");
                                freeItem.caption = detailObj.optString("caption");
                                freeItem.price = (float)detailObj.getDouble("price");
                                freeItem.discountPrice = (float)detailObj.getDouble("discount_price");
                                freeItem.amount = (float)detailObj.getDouble("amount");
                                freeItem.discountAmount = (float)detailObj.getDouble("discount_amount");
                                freeItem.voucher = (float)detailObj.getDouble("voucher");
                                freeItem.upsold = detailObj.optBoolean("upsold");
                                freeItem.sortIndex = detailObj.optInt("item_sort_index", 0);
                                freeItem.cancelled = AndroidUtils.optBoolean(detailObj, "is_cancelled", false);
                                // A free item whose response key is not a supported upsell is
                                // stored under the free description's freeLabel; a supported
                                // upsell is stored under its stripped size type. Either way, a
                                // later put with the same key replaces the earlier item.
                                if (!UpsellManager.getInstance().isSupportedUpsells(responseSizeKey))
                                {
                                    cartSummary.cartItems.put(freeDesc.freeLabel, freeItem);
                                }
                                else
                                {
                                    cartSummary.cartItems.put(freeItem.sizeType, freeItem);
                                }
                            }

                            // Paid order
                            if (paidQty > 0)
                            {
                                // Create paid item
                                item = new CartItem();
                                item.quantity = paidQty;
                                item.price = (float)detailObj.getDouble("price");
                                item.discountPrice = (float)detailObj.getDouble("discount_price");
                                item.amount = (float)detailObj.getDouble("amount");
                                item.discountAmount = (float)detailObj.getDouble("discount_amount");
                                item.voucher = (float)detailObj.getDouble("voucher");
                                item.sortIndex = detailObj.optInt("item_sort_index", 0);
                                item.upsold = detailObj.optBoolean("upsold");
                                item.sizeType = sizeType;
                                item.caption = detailObj.optString("caption");
                                item.cancelled = AndroidUtils.optBoolean(detailObj, "is_cancelled", false);
                                cartSummary.cartItems.put(sizeType, item);
                            }
                        }
                    }
                    // CartOrderSummary.sortCartSummaryItem is called on the filled map before the
                    // cancellation check and before refreshOrderSummary reads the map's keys.
                    CartOrderSummary.sortCartSummaryItem(cartSummary.cartItems);
                }
            }

            // Flag the order when every item is cancelled
            boolean flagged = true;
            try
            {
                if (this.cartSummary != null && this.cartSummary.cartItems != null)
                {
                    for (CartItem citem:this.cartSummary.cartItems.values())
                    {
                        if (!citem.cancelled)
                        {
                            flagged = false;
                            break;
                        }
                    }
                    this.cartSummary.flagged = flagged;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // If the check throws, the order is treated as not flagged, so FREE labels can
                // still appear.
                this.cartSummary.flagged = false;
            }
        }
        catch (JSONException e1)
        {
            // A JSONException ends parsing here; refreshOrderSummary still runs afterwards on
            // whatever was filled in.
            e1.printStackTrace();
        }
    }

    /**
     * The four loading indicators are toggled with INVISIBLE rather than GONE, so the layout keeps
     * their space; onResume hides them after each refresh.
     */
    private void setWheelsVisible(boolean visible)
    {
        findViewById(R.id.wheelShipping).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelTax).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelDiscounttotal).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelGrandtotal).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void OnSuccessGetPhotos(HashMap<String, Photo> photosMap)
    {
        // An empty or null map is only logged; the loop below then matches nothing and the reorder
        // still goes ahead.
        if (photosMap == null || photosMap.size() <= 0)
        {
            Logger2.e(TAG, "OnSuccessGetPhotos--->error! photos==null!");
        }

        // Photos are matched to the items of the shared Cart by item ID, and each match copies the
        // path, the low-resolution preview and the dimensions onto that cart item.
        List<Cart.CartItem> cartItems = Cart.getInstance().getItems();

        for (int i = 0; i < cartItems.size(); i++)
        {
            Cart.CartItem item = cartItems.get(i);
            String itemID = item.getItemID();
            Photo photo = (photosMap != null) ? photosMap.get(itemID) : null;

            if (photo != null)
            {
                item.setUri(photo.path, itemID);
                item.setPreview(photo.lowResPath);
                item.setWidthHeight(photo.width, photo.height);
            }
        }

        try
        {
            // The progress dialog is closed directly here, and any exception is ignored, before
            // the reorder flow starts.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception e)
        {
        }
        // The reorder continues whether or not any photo was matched.
        CheckOutOperation();
    }

    /**
     * Builds one payment row for a payment entry: its label depends on "ptype" and its amount on
     * the sign of "amount".
     */
    private LinearLayout createPaymentMethodView(JSONObject jObject)
            throws Exception
    {

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rootLayout = (LinearLayout)inflater.inflate(R.layout.activity_ordersummary_payment_method, null);
        String ccNumber = null;

        // optDouble yields NaN for a missing amount, and NaN is not below zero, so it takes the
        // non-negative branch.
        double price = (float)jObject.optDouble("amount");
        String amount;
        // A negative amount is shown as its absolute value, with both texts in red; e.g. -3 shows
        // a formatted 3 in red.
        if (price < 0)
        {
            amount = RegionConfig.getRegionPrice(Math.abs((float)price));
            ((TextView)rootLayout.findViewById(R.id.cc_number_last4)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
            ((TextView)rootLayout.findViewById(R.id.cc_grand_total)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
        }
        else { amount = "-" + RegionConfig.getRegionPrice((float)price); }
        String psource = jObject.optString("ptype");
        if (psource == null)
        {
            return null;
        }
        else
        {
            // Card payments show the localized card label followed by "*" and the last four
            // digits, which are also kept in ccLast4.
            if (psource.equalsIgnoreCase("cc"))
            {
                ccLast4 = jObject.optString("cc_last4");
                ccNumber = RegionConfig.getString(R.string.TXT_CREDIT_CARD)+"*"+ccLast4;
            }
            else if (psource.equalsIgnoreCase("paypal"))
            {
                ccNumber = RegionConfig.getString(R.string.TXT_PAYPAL);
            }
            //Klarna
            else if (psource.equalsIgnoreCase("KlarnaAuth"))
            {
                ccNumber = RegionConfig.getString(R.string.TXT_KLARNA_TITLE)+":";
            }
            else if (psource.equalsIgnoreCase("elv"))
            {
                ccNumber = RegionConfig.getString(R.string.title_activity_elv)+":";
            }
            // CLICKANDBUY
            else if (psource.equalsIgnoreCase("cab"))
            {
                ccNumber = RegionConfig.getString(R.string.TXT_CLICKANDBUY)+":";
            }
            else if (psource.equalsIgnoreCase("applePay"))
            {
                ccNumber = RegionConfig.getString(R.string.TXT_APPLY_PAY)+":";
            }
            else if (psource.equalsIgnoreCase("androidPay"))
            {
                ccNumber = RegionConfig.getString(R.string.Android_Pay)+":";
            }
            else if (psource.equalsIgnoreCase("GPAY"))
            {
                ccNumber = RegionConfig.getString(R.string.Google_Pay)+":";
            }
            else
            {
                // An unrecognised payment type is shown as its raw ptype text followed by a colon.
                ccNumber = psource+":";
            }
        }
        ((TextView)rootLayout.findViewById(R.id.cc_number_last4)).setText(ccNumber);
        ((TextView)rootLayout.findViewById(R.id.cc_grand_total)).setText(amount);

        return rootLayout;
    }

    /**
     * Rebuilds every visible part of the summary from cartSummary and the parsed fields. It can
     * run more than once (from onResume and after a load), so rows, payment views and track
     * buttons are reused or cleared rather than added again.
     */
    private void refreshOrderSummary()
    {
        // Add in the order items.
        String freeText = getResources().getString(R.string.strFREE);
        // Standard items are visited in the order of sizeTypeDescriptions; only the size types
        // present in the map with a quantity above zero get a row.
        for (SizeTypeDescription sizeTypeDesc:sizeTypeDescriptions)
        {
            CartItem cartitem;
            String title, sizetype;
            int quantity;
            String strfulldiscount, strdiscount, strfullprice, strprice;

            sizetype = sizeTypeDesc.sizeType;

            // For the free size type, a row keyed "Free" + size type comes first, then the paid
            // row under the plain size type.
            if (sizetype.compareToIgnoreCase(SizeTypeController.sharedController().getFreeSizeType()) == 0)
            {
                // Add the free case first
                if (cartSummary.cartItems.containsKey("Free" + sizetype))
                {
                    cartitem = cartSummary.cartItems.get(
                            "Free" + sizetype);
                    if (cartitem.quantity > 0)
                    {
                        SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(cartitem.sizeType);
                        title = desc.multiLineTitle;
                        quantity = cartitem.quantity;

                        strfullprice = freeText;
                        strfulldiscount = freeText;
                        strdiscount = freeText;
                        strprice = freeText;
                        // Every price text of the free row is the FREE text, so the row shows FREE
                        // in red in both price columns.
                        addCartItemRow(quantity, "Free" + sizetype, title, strfulldiscount, strdiscount, strfullprice, strprice, cartitem.cancelled);
                    }
                }

                // Then the paid case with basic size type name
                if (cartSummary.cartItems.containsKey(sizetype))
                {
                    cartitem = cartSummary.cartItems.get(
                            sizetype);
                    if (cartitem.quantity > 0)
                    {
                        SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(cartitem.sizeType);

                        title = desc.multiLineTitle;
                        quantity = cartitem.quantity;

                        // Values at or below 0.001 display as FREE, so a stored 0.0004 shows FREE
                        // instead of a formatted zero.
                        strfullprice = (cartitem.discountPrice > 0.001f) ? RegionConfig.getRegionPrice(cartitem.discountPrice) : freeText;
                        strfulldiscount = (cartitem.discountAmount > 0.001f) ? RegionConfig.getRegionPrice(cartitem.discountAmount) : freeText;
                        strprice = (cartitem.price > 0.001f) ? RegionConfig.getRegionPrice(cartitem.price) : freeText;
                        strdiscount = (cartitem.amount > 0.001f) ? RegionConfig.getRegionPrice(cartitem.amount) : freeText;
                        // The four price strings map positionally onto discount, discountAmount,
                        // fullPrice and amount, so the row's price column shows item.price and its
                        // amount column shows item.amount.
                        addCartItemRow(quantity, sizetype, title, strfullprice, strfulldiscount, strprice, strdiscount, cartitem.cancelled);
                    }
                }
            }
            else
            {
                if (cartSummary.cartItems.containsKey(sizetype))
                {
                    cartitem = cartSummary.cartItems.get(
                            sizetype);
                    if (cartitem.quantity > 0)
                    {
                        // Other size types get a single row; the title comes from the description
                        // found for the item's own sizeType.
                        title = SizeTypeController.sharedController().findSizeTypeDescription(cartitem.sizeType).multiLineTitle;
                        quantity = cartitem.quantity;

                        strfullprice = (cartitem.discountPrice > 0.001f) ? RegionConfig.getRegionPrice(cartitem.discountPrice) : freeText;
                        strfulldiscount = (cartitem.discountAmount > 0.001f) ? RegionConfig.getRegionPrice(cartitem.discountAmount) : freeText;
                        strprice = (cartitem.price > 0.001f) ? RegionConfig.getRegionPrice(cartitem.price) : freeText;
                        strdiscount = (cartitem.amount > 0.001f) ? RegionConfig.getRegionPrice(cartitem.amount) : freeText;
                        addCartItemRow(quantity, sizetype, title, strfullprice, strfulldiscount, strprice, strdiscount, cartitem.cancelled);
                    }
                }
            }
        }

        // Load upsell items

        String[] values = cartSummary.cartItems.keySet().toArray(new String[0]);
        for (int i = 0; i < values.length; i++)
        {
            CartItem cartitem = cartSummary.cartItems.get(values[i]);
            // Upsell items that are not marked upsold each get their own row. Easel keys are not
            // in this list, unlike the upsold pass below.
            if (!cartitem.upsold && (SizeTypeController.isFrameUpsellType(values[i]) || SizeTypeController.isGiftBoxUpsellType(values[i]) ||
                    SizeTypeController.isCanvasUpsellType(values[i]) ||
                    SizeTypeController.isTShirtUpsellType(values[i]) || SizeTypeController.isPillowUpsellType(values[i]) ||
                    SizeTypeController.isPlateUpsellType(values[i]) || SizeTypeController.isWallFrameUpsellType(values[i]) || SizeTypeController.isPosterUpsellType(values[i]) ||
                    SizeTypeController.isMugUpsellType(values[i]) || SizeTypeController.isAcrylicUpsellType(values[i]) ||
                    SizeTypeController.isOrnamentUpsellType(values[i]) || SizeTypeController.isJournalUpsellType(values[i]) ||
                    SizeTypeController.isGroceryUpsellType(values[i]) ||
                    SizeTypeController.isPuzzleUpsellType(values[i]) || SizeTypeController.isToteUpsellType(values[i])))
            {
                // The item's sizeType is replaced by the registry display name; the lookups use
                // the map keys, so a later refresh still finds the item.
                cartitem.sizeType = UpsellProductRegistry.getInstance().getDisplayName(values[i]);

                int quantity = cartitem.quantity;

                String strfullprice = (cartitem.discountPrice > 0.001f) ? RegionConfig.getRegionPrice(cartitem.discountPrice) : freeText;
                String strfulldiscount = (cartitem.discountAmount > 0.001f) ? RegionConfig.getRegionPrice(cartitem.discountAmount) : freeText;
                String strprice = (cartitem.price > 0.001f) ? RegionConfig.getRegionPrice(cartitem.price) : freeText;
                String strdiscount = (cartitem.amount > 0.001f) ? RegionConfig.getRegionPrice(cartitem.amount) : freeText;
                // The caption is both the row key and the title, so two such items with the same
                // caption share one row and the last one written wins.
                addCartItemRow(quantity, cartitem.caption, cartitem.caption, strfullprice, strfulldiscount, strprice, strdiscount, cartitem.cancelled);
            }
        }

        // Load upsold items
        LinkedHashMap<UpsellType, CartItem> upsellItemMap = new LinkedHashMap<UpsellType, CartItem>();
        for (int i = 0; i < values.length; i++)
        {
            CartItem cartitem = cartSummary.cartItems.get(values[i]);
            if (cartitem.upsold &&
                    (SizeTypeController.isFrameUpsellType(values[i]) || SizeTypeController.isEaselUpsellType(values[i]) ||
                            SizeTypeController.isGiftBoxUpsellType(values[i]) || SizeTypeController.isCanvasUpsellType(values[i]) ||
                            SizeTypeController.isTShirtUpsellType(values[i]) || SizeTypeController.isPillowUpsellType(values[i]) ||
                            SizeTypeController.isPlateUpsellType(values[i]) || SizeTypeController.isWallFrameUpsellType(values[i]) || SizeTypeController.isPosterUpsellType(values[i]) ||
                            SizeTypeController.isMugUpsellType(values[i]) || SizeTypeController.isAcrylicUpsellType(values[i]) ||
                            SizeTypeController.isOrnamentUpsellType(values[i]) || SizeTypeController.isJournalUpsellType(values[i]) ||
                            SizeTypeController.isGroceryUpsellType(values[i]) ||
                            SizeTypeController.isPuzzleUpsellType(values[i]) || SizeTypeController.isToteUpsellType(values[i])))
            {
                UpsellType utp = UpsellProductRegistry.getInstance().getUpsellType(values[i]);
                CartItem existingItem = upsellItemMap.get(utp);
                if (existingItem == null)
                {
                    existingItem = new CartItem();
                }
                int quantity = cartitem.quantity;
                // Quantity, discountAmount and amount are summed, while the unit prices, the
                // cancelled flag and the caption come from the last item of the group; e.g. items
                // with quantity 2 and amount 10 and quantity 1 and amount 5 give one row with
                // quantity 3 and amount 15.
                existingItem.quantity += cartitem.quantity;
                existingItem.discountAmount += cartitem.discountAmount;
                existingItem.amount += cartitem.amount;
                existingItem.discountPrice = cartitem.discountPrice;
                existingItem.price = cartitem.price;
                existingItem.cancelled = cartitem.cancelled;
                existingItem.caption = cartitem.caption;
                // The group keeps the map key of its first item as its sizeType.
                if ((existingItem.sizeType == null) || (existingItem.sizeType.length() <= 0))
                {
                    existingItem.sizeType = values[i];
                }
                upsellItemMap.put(utp, existingItem);
            }
        }

        if (upsellItemMap.size() > 0)
        {
            Iterator<UpsellType> itr = upsellItemMap.keySet().iterator();
            while (itr.hasNext())
            {
                UpsellType utp = itr.next();
                CartItem existingItem = upsellItemMap.get(utp);
                String title = existingItem.caption;
                int quantity = existingItem.quantity;
                String strfullprice = (existingItem.discountPrice > 0.001f) ? RegionConfig.getRegionPrice(existingItem.discountPrice) : freeText;
                String strfulldiscount = (existingItem.discountAmount > 0.001f) ? RegionConfig.getRegionPrice(existingItem.discountAmount) : freeText;
                String strprice = (existingItem.price > 0.001f) ? RegionConfig.getRegionPrice(existingItem.price) : freeText;
                String strdiscount = (existingItem.amount > 0.001f) ? RegionConfig.getRegionPrice(existingItem.amount) : freeText;
                // Each merged row is keyed and titled by the caption of the last item of its
                // group.
                addCartItemRow(quantity, title, title, strfullprice, strfulldiscount, strprice, strdiscount, existingItem.cancelled);
            }
        }

        // The subtotal shows FREE in red when it is at or below 0.0001, unless the order is
        // flagged; a flagged order shows the numeric value in the default gray.
        if ((cartSummary.subtotalWithoutCode <= 0.0001f) && !cartSummary.flagged)
        {
            ((TextView)findViewById(R.id.lblSubtotal)).setText(R.string.free);
            ((TextView)findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
        }
        else
        {
            ((TextView)findViewById(R.id.lblSubtotal)).setText(RegionConfig.getRegionPrice(cartSummary.subtotalWithoutCode));
            ((TextView)findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, android.R.color.tertiary_text_light));
        }

        // Shipping follows the same FREE rule as the subtotal, and shipping must be filled in
        // before the strike-through check below reads it.
        if ((cartSummary.shipping <= 0.0001f) && !cartSummary.flagged)
        {
            setViewTextById(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView)findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
        }
        else
        {
            setViewTextById(R.id.lblShipping, RegionConfig.getRegionPrice(cartSummary.shipping));
            ((TextView)findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this, android.R.color.tertiary_text_light));
        }

        // The original shipping is struck through only when it exceeds the charged shipping by at
        // least 0.001; e.g. 5.99 before the code and 0 after shows FREE next to a struck 5.99.
        if ((cartSummary.shippingWithoutCode - cartSummary.shipping) < 0.001f)
        {
            findViewById(R.id.lblShippingOrg).setVisibility(View.INVISIBLE);
        }
        else
        {
            // A flagged order hides the struck price, but it is still filled in below.
            if (cartSummary.flagged)
            {
                findViewById(R.id.lblShippingOrg).setVisibility(View.INVISIBLE);
            }
            else
            {
                findViewById(R.id.lblShippingOrg).setVisibility(View.VISIBLE);
            }
            setStrikeThroughPrice(R.id.lblShippingOrg, R.id.lblShipping, RegionConfig.getRegionPrice(cartSummary.shippingWithoutCode));
        }

        //If US show tax.
        if (RegionConfig.isUS())
        {
            //If tax is zero, hide the tax View.
            if (Float.compare(cartSummary.tax, 0.0f) == 0)
            {
                // Tax is compared exactly with zero by Float.compare; outside the US the row stays
                // hidden as onCreate left it.
                taxLayout.setVisibility(View.GONE);
            }
            else
            {
                taxLayout.setVisibility(View.VISIBLE);
                taxTextView.setText(RegionConfig.getRegionPrice(cartSummary.tax));
            }
        }

        // A discount line is considered only when the gross total exceeds the total by at least
        // 0.001.
        if (!((cartSummary.grossTotal - cartSummary.total) < 0.001f))
        {
            // The shipping reduction, which is already shown by the strike-through, is taken off
            // the gap so it is not counted twice; e.g. subtotal 20, shipping 5 reduced to 0, tax 0
            // and total 15 give |20 + 5 + 0 - 15 - 5| = 5, shown as "-5".
            float discountamount = Math.abs(cartSummary.subtotalWithoutCode + cartSummary.shippingWithoutCode + cartSummary.tax - cartSummary.total - (cartSummary.shippingWithoutCode - cartSummary.shipping));
            if (discountamount < 0.001f)
            {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.lblDiscounttotal)).setText("-" + RegionConfig.getRegionPrice(discountamount));
            }
        }
        else
        {
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.lblGrandtotal)).setText(RegionConfig.getRegionPrice(cartSummary.total));
        // setup voucher
        if (voucherAmount > 0.001)
        {
            findViewById(R.id.order_summary_voucher).setVisibility(View.VISIBLE);
            setViewText(R.id.cc_voucher, "- " + RegionConfig.getRegionPrice(voucherAmount));
        }
        else
        {
            findViewById(R.id.order_summary_voucher).setVisibility(View.GONE);
        }

        // setup gift card
        if (giftCardAmount > 0.001)
        {
            findViewById(R.id.order_summary_giftcard).setVisibility(View.VISIBLE);
            setViewText(R.id.cc_giftcard, "- " + RegionConfig.getRegionPrice(giftCardAmount));
        }
        else { findViewById(R.id.order_summary_giftcard).setVisibility(View.GONE); }

        LinearLayout paymentMethodLayout = (LinearLayout)findViewById(R.id.payment_method_layout);
        // Old payment views are removed first so that a second refresh does not stack duplicates.
        paymentMethodLayout.removeAllViews();

        // orderObject is still null when refreshOrderSummary runs from onResume before the
        // response arrives, so no payment views are built then.
        if (orderObject != null)
        {
            JSONArray paymentMethodsArray = orderObject.optJSONArray("payments");
            if (paymentMethodsArray != null)
            {
                for (int i = 0; i < paymentMethodsArray.length(); i++)
                {
                    JSONObject jsonObject = null;
                    try
                    {
                        jsonObject = paymentMethodsArray.getJSONObject(i);
                        String pMethod = jsonObject.optString("ptype");
                        // "gw" and "voucher" entries get no payment row: wallet entries fill the
                        // wallet fields, and the voucher already has its own row.
                        if (pMethod != null && (pMethod.equalsIgnoreCase("gw") || pMethod.equalsIgnoreCase("voucher")))
                        {
                            if (pMethod.equalsIgnoreCase("gw"))
                            {
                                googleWalletAccount = jsonObject.optString("google_wallet_account");
                                googleWalletDescription = jsonObject.optString("google_wallet_description");
                                googleWalletAmount = (float)jsonObject.optDouble("amount");
                            }
                        }
                        else
                        {
                            // Every other entry gets a full-width row; an exception in one entry
                            // is swallowed, so only that entry is skipped.
                            LinearLayout paymentMethod = createPaymentMethodView(jsonObject);
                            if (paymentMethod != null)
                            {
                                paymentMethod.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                paymentMethodLayout.addView(paymentMethod);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }

                }
            }
        }



        View googlePayLayout = findViewById(R.id.google_wallet_layout);
        //Payment View without GW
        if (googleWalletAccount == null || googleWalletAccount.isEmpty())
        {
            paymentMethodLayout.setVisibility(View.VISIBLE);
            googlePayLayout.setVisibility(View.GONE);
        }
        //Payment View with GW
        else
        {
            paymentMethodLayout.setVisibility(View.GONE);
            googlePayLayout.setVisibility(View.VISIBLE);

            setViewTextById(R.id.text_username, googleWalletAccount.toLowerCase());
            setViewTextById(R.id.text_payment_descriptions, googleWalletDescription);

            TextView text = (TextView)findViewById(R.id.cc_grand_total_wallet);
            text.setText("- " + RegionConfig.getRegionPrice(googleWalletAmount));
        }

        // Title
        if (orderIndex < 0 || holidayCardOrders == null || holidayCardOrders.size() < 1)
        {
            setTitle(orderState);
        }

        // Order status
        TextView orderIdTV = (TextView)findViewById(R.id.lblOrderID);
        TextView orderDateTV = (TextView)findViewById(R.id.lblOrderDate);
        orderIdTV.setText("#" + orderId);
        orderDateTV.setText(orderDate);

        // This condition reduces to a negative index, a null list or an empty list, which are the
        // same cases as above, so outside a sequence the order date replaces the state as the
        // title, and inside a sequence the title set in onCreate remains.
        if ((orderIndex < 0 || holidayCardOrders == null || holidayCardOrders.size() <= 1) && (orderIndex < 0 || holidayCardOrders == null || holidayCardOrders.size() != 1))
        {
            setTitle(orderDate);
        }

        // shipping
        setViewTextById(R.id.shipping_method_title, TextUtils.isEmpty(cartSummary.shippingInfo.shippingName) ? shipMethod : cartSummary.shippingInfo.shippingName);

        TextView promoInfoView = (TextView)findViewById(R.id.ordersummary_promocode_info);
        // The local copy shadows the field; a non-empty code is inserted into the localized info
        // text with String.format.
        String promoCode = this.promoCode;
        if (!promoCode.isEmpty() && (promoInfoView != null))
        {
            promoInfoView.setVisibility(View.VISIBLE);
            String msg = getResources().getString(R.string.payment_promocode_info);
            msg = String.format(msg, promoCode);
            promoInfoView.setText(msg);
        }
        else
        {
            if (promoInfoView != null)
            {
                promoInfoView.setVisibility(View.INVISIBLE);
            }
        }

        // Track buttons
        if (showTrackButton && (trackShipmentButton != null) && (!hideTrackButton))
        {
            int numOfLinks = this.deliveryNumbers.size();

            final LinearLayout ll_parent = (LinearLayout)findViewById(R.id.deliver_bt_linearlayout);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            btnParam.leftMargin = (int)(10 * metrics.density);
            btnParam.rightMargin = (int)(10 * metrics.density);
            btnParam.topMargin = (int)(15 * metrics.density);
            btnParam.gravity = Gravity.CENTER_HORIZONTAL;
            // The button area that onCreate hid becomes visible only here.
            ll_parent.setVisibility(View.VISIBLE);

            // With more than one delivery number, the shared button is hidden and one button per
            // number is added, labelled "Track Package" with a number counted from 1.
            if (numOfLinks > 1)
            {
                trackShipmentButton.setVisibility(View.GONE);

                for (int i = 0; i < numOfLinks; i++)
                {
                    // Indexes that already have a button are skipped; e.g. with three numbers the
                    // first refresh creates three buttons and a second refresh creates none.
                    if ((i + 1) <= trackButtons.size())
                    {
                        continue;
                    }
                    final AppCompatButton trackPackageBtnLocal;
                    if (ll_parent != null)
                    {
                        trackPackageBtnLocal = new AppCompatButton(this);
                        trackPackageBtnLocal.setLayoutParams(btnParam);
                        // Text color 0xffffffff is opaque white in ARGB.
                        trackPackageBtnLocal.setTextColor(0xffffffff);
                        trackPackageBtnLocal.setPadding((int)(10 * metrics.density),
                                0, (int)(10 * metrics.density), 0);
                        trackPackageBtnLocal.setText("Track Package " + (i + 1));
                        ViewCompat.setBackgroundTintList(trackPackageBtnLocal, ContextCompat.getColorStateList(this, R.color.btn_default_holo_light_color));

                        ll_parent.addView(trackPackageBtnLocal);
                        // The delivery number is stored as the button's tag and read back in the
                        // click handler, so each button tracks its own package.
                        trackPackageBtnLocal.setTag(deliveryNumbers.get(i));
                        trackPackageBtnLocal.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view)
                            {
                                // The tracking URL is built from the tag and the order ID and
                                // opened in WebViewActivity with a title and no done action bar.
                                String trackurl = com.alnoro.freeprints.api.ServerUrls.getTrackShipmentUrl((String)view.getTag(), orderId);
                                Intent trackIntent = new Intent(context, WebViewActivity.class);
                                trackIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Bundle b = new Bundle();
                                b.putString("WebData", trackurl);
                                b.putString("Title", RegionConfig.getString(R.string.TXT_TRACK_SHIPMENT));
                                b.putBoolean("DoneActionBar", false);

                                trackIntent.putExtras(b);

                                startActivity(trackIntent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            }
                        });
                        trackButtons.add(trackPackageBtnLocal);
                    }
                }
            }
            else
            {
                // With zero or one delivery number, the single shared button is shown; its handler
                // uses deliveryNo.
                trackShipmentButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // super runs first, which finishes the activity; the pending reorder is then recorded as a
        // cart change and the cart is cleared.
        super.onBackPressed();
        if (this.reorderPending)
        {
            this.reorderPending = false;
            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_REORDER);
            PurpleRainApp.getLastInstance().ClearCartItems(CartClearReason.Default);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Everything in onCreate is inside one try block; an exception is reported and the
        // remaining setup steps are skipped.
        try
        {
            setContentView(R.layout.activity_ordersummary);
            NavigationHelper.CommonSetActionbarIcon(this);
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Get orderid
            orderIndex = getIntent().getIntExtra("orderIndex", -1);
            // This local variable shadows the field; it only feeds loadOrderInfo, and the field is
            // set later from the response.
            String orderId = getIntent().getStringExtra("orderId");
            fromSelfService = getIntent().getBooleanExtra("fromSelfService", false);
            handleNotificationIntent(getIntent());
            // The cached order list is restored before filtering, so holidayCardOrders reflects
            // the cached orders.
            Cart.getInstance().restoreOrderListFromCache();
            holidayCardOrders = Cart.getInstance().filterHolidayCardOrder();
            if (orderIndex >= 0 && holidayCardOrders != null && holidayCardOrders.size() > 1)
            {
                // In a sequence of several orders, the title is formatted with the position
                // counted from 1 and the count; e.g. index 0 of 3 passes 1 and 3.
                String title = String.format(RegionConfig.getString(R.string.TXT_HC_CONFIRM_TITLE), orderIndex + 1, holidayCardOrders.size());
                setTitle(title);
            }
            else
            {
                if (orderIndex >= 0 && holidayCardOrders != null && holidayCardOrders.size() == 1)
                {
                    String title = RegionConfig.getString(R.string.title_activity_orderconfirm);
                    setTitle(title);
                }
            }

            // context must be set before loadOrderInfo, because the progress dialog is built with
            // it.
            context = OrderSummaryActivity.this;
            loadOrderInfo(orderId);

            deliverButtonLayout = (LinearLayout)findViewById(R.id.deliver_bt_linearlayout);
            trackShipmentButton = (Button)findViewById(R.id.track_shipment_btn);
            if (trackShipmentButton != null)
            {
                trackShipmentButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        // The field is qualified explicitly because the local orderId in onCreate
                        // would otherwise be captured; the field holds the ID parsed from the
                        // response.
                        String trackurl = com.alnoro.freeprints.api.ServerUrls.getTrackShipmentUrl(deliveryNo, OrderSummaryActivity.this.orderId);
                        Intent trackIntent = new Intent(context, WebViewActivity.class);
                        trackIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Bundle b = new Bundle();
                        b.putString("WebData", trackurl);
                        b.putString("Title", RegionConfig.getString(R.string.TXT_TRACK_SHIPMENT));
                        b.putBoolean("DoneActionBar", false);

                        trackIntent.putExtras(b);

                        startActivity(trackIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                });
            }
            // The button area starts hidden; refreshOrderSummary shows it only when tracking
            // applies.
            deliverButtonLayout.setVisibility(View.GONE);

            // The medium typeface is applied to the order ID and date labels only if it loaded and
            // the views exist.
            boldTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
            // Adjust the orderid and date label with bold font.
            TextView orderIdTV = (TextView)findViewById(R.id.lblOrderID);
            if ((orderIdTV != null) && (boldTypeface != null))
            {
                orderIdTV.setTypeface(boldTypeface);
            }
            TextView orderDateTV = (TextView)findViewById(R.id.lblOrderDate);
            if ((orderDateTV != null) && (boldTypeface != null))
            {
                orderDateTV.setTypeface(boldTypeface);
            }

            // The extra hides the shared button now and sets the flag so refreshOrderSummary never
            // shows it again.
            if (getIntent() != null && getIntent().getBooleanExtra("HIDE_TRACK_BTN", false))
            {
                trackShipmentButton.setVisibility(View.GONE);
                hideTrackButton = true;
            }

            // The tax row starts hidden; only the US branch of refreshOrderSummary can show it.
            taxLayout = (LinearLayout)findViewById(R.id.lblTaxLinearLayout);
            taxLayout.setVisibility(View.GONE);
            taxTextView = (TextView)findViewById(R.id.lblTax);
        }
        catch (Exception e)
        {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Within a sequence, every order except the last gets Next; the last one gets Done only
        // when there are several orders, so a single order gets no extra item.
        if (orderIndex >= 0)
        {
            if (orderIndex < holidayCardOrders.size() - 1)
            {
                NavigationHelper.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
            }
            else
            {
                if (holidayCardOrders.size() > 1)
                {
                    NavigationHelper.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // cancel thread
        try
        {
            // Cancels the background task, if any, before the activity is destroyed; a failure is
            // logged but not reported as a crash.
            if (orderInfoTask != null)
            {
                orderInfoTask.cancel(true);
            }
        }
        catch (Exception e)
        {
            // Dont send exception.
            ErrorReporter.error(e.toString());
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home)
        {
            // Up from the first order of a sequence also clears the cached order info.
            if (orderIndex == 0)
            {
                Cart.getInstance().clearCachedOrderInfo();
            }
            onBackPressed();
        }
        else
        {
            if (item.getItemId() == R.id.navigate_next)
            {
                // Before the last order, the next order's ID and index are passed to a new
                // instance of this screen; e.g. at index 1 of 3 it opens index 2.
                if (orderIndex < holidayCardOrders.size() - 1)
                {
                    Intent orderSummaryIntent = new Intent(NavigationHelper.getCurrentContext(), OrderSummaryActivity.class);
                    orderSummaryIntent.putExtra("orderId", holidayCardOrders.get(orderIndex + 1).getOrderinfo().orderId);
                    orderSummaryIntent.putExtra("orderIndex", orderIndex + 1);
                    startActivity(orderSummaryIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                else
                {
                    // From the last order, the cache is cleared and StartActivity is opened with
                    // FLAG_ACTIVITY_CLEAR_TOP.
                    Cart.getInstance().clearCachedOrderInfo();
                    Intent intent = new Intent(this, StartActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Sends an analytics view event each time the screen comes to the front; it uses context,
        // which onCreate has already set.
        TrackerHelper.sendTaplyticsView(context, "Account-OrderSummary");
        try
        {
            // Update the UI
            refreshOrderSummary();
            setWheelsVisible(false);
        }
        catch (Exception e)
        {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    private void setViewTextById(int id, String viewTitle)
    {
        ((TextView)findViewById(id)).setText(viewTitle);
    }

    /**
     * Do reorder operation.
     */
    public void CheckOutOperation()
    {
        try
        {
            // Check if it is logged in.
            Bundle data = new Bundle();
            // A signed-in user with a saved address goes to address management in duplicate mode;
            // a signed-in user without one goes to new-address entry; both are marked as a
            // reorder.
            if (com.alnoro.freeprints.api.Account.hasLogin())
            {
                if (com.alnoro.freeprints.api.Account.hasAddress())
                {
                    Intent intent = new Intent();
                    intent.setClass(this, ManageAddressActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("isReorder", true);
                    intent.setAction(ManageAddressActivity.duplicateAction);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(this, EditAddressActivity.class);
                    intent.putExtra("isReorder", true);
                    intent.setAction(EditAddressActivity.newUserAction);
                    startActivity(intent);
                }
                // The fade transition is applied only on the two signed-in paths.
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
            else
            {
                // A user who is not signed in goes to SigninActivity, with ReviewAddressActivity's
                // class name minus the com.alnoro.freeprints. prefix as the page to forward to;
                // e.g. "workflow.pages.addressbook.ReviewAddressActivity".
                data.putInt("SelectPage", 1);
                Intent intent = new Intent(this, SigninActivity.class);
                intent.putExtra("ForwardPage", ReviewAddressActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }
        catch (Exception e)
        {
            // Any exception in routing is reported and the user stays on this screen.
            ErrorReporter.sendExceptionToGA(e);
        }
    }
}
