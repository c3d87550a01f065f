/*
 * Shows the read-only confirmation screen after a self-service order action: an edited or
 * reprinted order, an address change, or a cancellation. onCreate reads the intent extras
 * "OrderSummary", "orderInfo" (a JSON string), "PayMethod", "from", "source" and "addressId". It
 * then sets up the header texts for the chosen flow, builds one row per ordered item, and parses
 * the order JSON into the payMethod, shippingMethod and account state. onResume calls
 * refreshOrderPrices on every resume, and that method relies on the fields onCreate has already
 * set. The Done menu item clears the cart and goes home, and back navigation is ignored. The
 * address-book refresh callback offers to copy the order.
 */
package com.alnoro.freeprints.workflow.pages.orderconfirm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.AddressBook;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.AddressCellView;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartItem;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AddressBook.RefreshListener so that onRefreshed can follow an address-book refresh
 * with the copy-order dialog or a failure toast.
 */
public class SelfServiceOrderConfirmActivity extends FBYActivity implements AddressBook.RefreshListener {
    /**
     * Only dismissed and cleared in onRefreshed. Nothing in this class assigns it.
     */
    protected ProgressDialog progressDialog;
    /**
     * JSON key inside the "orderInfo" object that holds the order date shown in lblOrderDate.
     */
    private static String dateOrderedKey = "date_ordered";
    /**
     * Deserialized from the "OrderSummary" extra. onCreate finishes the activity when it is
     * missing, so every later use assumes it is non-null.
     */
    private CartOrderSummary orderSummary;
    private TextView shippingTitleView, shippingInfoView;
    private AddressCellView addressCell;
    private TextView updatedAddressView;
    private String orderDate;
    /**
     * Flow selector that stays "edit" unless the intent carries a "from" extra. Its "cancel" value
     * switches refreshOrderPrices to refund wording and to the plain subtotal.
     */
    private String fromPage = "edit";
    /**
     * Sub-flow for the "edit" case. Only "change_address" and "reprint" change the layout. This
     * field is replaced only when a "from" extra is present.
     */
    private String source = "source";
    private LinearLayout taxLayout;
    private TextView taxView;
    /**
     * Parsed from the "orderInfo" extra. It stays null if that string is absent or is not valid
     * JSON, and onResume checks it for null before reading "warning".
     */
    private JSONObject orderInfoJson;
    /**
     * Starts as the "PayMethod" extra and is then overwritten by parseOrderInfo when the JSON
     * lists payments. "gw" chooses the wallet total label and the wallet address path, and "elv"
     * chooses the ELV shipping texts.
     */
    private String payMethod = null;
    /**
     * Stays null until onCreate reads it with optString, which gives an empty string when the key
     * is absent. An empty value matches neither null nor express, so it falls into the
     * standard-shipping branches.
     */
    private String shippingMethod = null;    
    /**
     * Loaded once in onCreate. Each label is restyled only when loading succeeded, which is why
     * every use is guarded by a null check.
     */
    private Typeface boldTypeface = null;
    private Typeface regularTypeface = null;
    /**
     * Taken from the shared controller when the activity is constructed. Its order sets the order
     * of the regular item rows.
     */
    private final List<SizeTypeDescription> sizeTypeDescriptions = SizeTypeController.sharedController()
            .getSizeTypeDescriptions();
    /**
     * Guid of the cart most recently copied by the copy-order dialog. It keeps a second "Yes" on
     * the same cart from copying again.
     */
    private String lastGuid = "";
    /**
     * Registered in onCreate for the local "refresh_remain_count" broadcast and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra counts as a failure and changes nothing.
            boolean isGetAccountInfoSuccessfully = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            Logger2.logDebug("account update", "mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = "
                    + isGetAccountInfoSuccessfully);
            // After a successful account refresh, the address book's default address is selected
            // again, the same way parseOrderInfo does.
            if (isGetAccountInfoSuccessfully) {
                Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
            }
        }
    };

    /**
     * Fills the price block from orderSummary, fromPage, payMethod and shippingMethod. It runs on
     * every onResume. A row must get its own price before its struck-through "original" price is
     * compared against it. Any exception is printed and skips all the steps after it.
     */
    private void refreshOrderPrices() {
        try {
            // Outside the cancel flow the subtotal shown is the one before promo codes. Anything
            // at or below 0.0001 counts as zero and is shown as the red "free" text.
            if (!fromPage.equalsIgnoreCase("cancel")) {
                if (orderSummary.subtotalWithoutCode <= 0.0001f) {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.free);
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(
                            this, R.color.clrRed));
                } else {
                    // Display actual subtotal in Self Service
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(RegionConfig
                            .getRegionPrice(orderSummary.subtotalWithoutCode));
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(
                            this, R.color.text_colors_primary_black));
                }
            } else {
                // In the cancel flow the plain subtotal is used instead, with the same near-zero
                // threshold for showing "free".
                if (orderSummary.subtotal <= 0.0001f) {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.free);
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(
                            this, R.color.clrRed));
                } else {
                    // Display actual subtotal in Self Service
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(RegionConfig
                            .getRegionPrice(orderSummary.subtotal));
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(
                            this, R.color.text_colors_primary_black));
                }
            }
            // Set only in the change-address and reprint layouts. Its text becomes 10/12 of the
            // shipping info text size, in pixels: for example 36px gives 30px.
            if (updatedAddressView != null) {
                updatedAddressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f * shippingInfoView.getTextSize() / 12f);
            }
            // A difference under 0.001 means no shipping discount, so the struck original price is
            // hidden. Example: 4.99 without a code and 4.99 charged gives 0, so the row shows just
            // 4.99.
            if (orderSummary.shippingWithoutCode - orderSummary.shipping < 0.001f) {
                findViewById(R.id.orderconfirm_lblShippingOrg).setVisibility(View.INVISIBLE);

                // Shipping that is effectively zero is shown as the red "free" string rather than
                // a formatted zero price.
                if (orderSummary.shipping <= 0.0001f) setTextById(R.id.orderconfirm_lblShipping, getResources()
                        .getString(R.string.free));

                if (orderSummary.shipping <= 0.0001f) ((TextView) findViewById(R.id.orderconfirm_lblShipping))
                        .setTextColor(ContextCompat.getColor(this, R.color.clrRed));
                else {
                    setTextById(R.id.orderconfirm_lblShipping, RegionConfig.getRegionPrice(orderSummary.shipping));
                    ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this,
                            R.color.text_colors_primary_black));
                }
            } else {
                // Discounted branch. The charged price is written first, because
                // setStrikeTextIfChanged compares against this label. Example: 5.99 without a code
                // and 0 charged shows the formatted 0 with 5.99 struck above it.
                setTextById(R.id.orderconfirm_lblShipping, RegionConfig.getRegionPrice(orderSummary.shipping));
                // In the cancel flow the original-price label keeps its layout visibility and is
                // not filled.
                if (!fromPage.equalsIgnoreCase("cancel")) {
                    findViewById(R.id.orderconfirm_lblShippingOrg).setVisibility(View.VISIBLE);
                    setStrikeTextIfChanged(R.id.orderconfirm_lblShippingOrg, R.id.orderconfirm_lblShipping,
                            RegionConfig.getRegionPrice(orderSummary.shippingWithoutCode));
                }
            }
            // Server-supplied shipping details win when they carry a name and both day bounds are
            // non-zero. Otherwise the title comes from shippingMethod.
            if (!TextUtils.isEmpty(orderSummary.shippingInfo.shippingName) && orderSummary.shippingInfo.minShippingDays != 0
                    && orderSummary.shippingInfo.maxShippingDays != 0) {
                shippingTitleView.setText(orderSummary.shippingInfo.shippingName);
                String arriveDays = String.format(getResources().getString(R.string.arrive_days),
                        orderSummary.shippingInfo.minShippingDays, orderSummary.shippingInfo.maxShippingDays);
                setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
            } else {
                // Fallback title. Null or any value other than Cart.expressShipping (compared
                // without case) gives standard shipping, and express gives expedited. The upgrade
                // text is shippingText in every branch.
                if (shippingMethod == null) {
                    shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    String msgStAndStSh = String.format(getResources().getString(R.string.arrive_days),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                    shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));
                    String msgExAndStSh = String.format(getResources().getString(R.string.arrive_days),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                } else {
                    shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    String standShip = String.format(getResources().getString(R.string.arrive_days),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                }
                // ELV payments run the same title choice a second time. The titles chosen are the
                // same as in the branches above.
                if (payMethod.compareToIgnoreCase("elv") == 0) {
                    if (shippingMethod == null) {
                        shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                        String msgELVAndStSh = String.format(getResources().getString(R.string.arrive_days),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                    } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                        shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));
                        String msgExAndStSh = String.format(getResources().getString(R.string.arrive_days),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExpMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExpMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                    } else {
                        shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                        String standShip = String.format(getResources().getString(R.string.arrive_days),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);
                    }
                }
            }
            // Outside the cancel flow the info line prefers orderCompleteMessage when it is
            // non-empty. Otherwise it formats a day range, taken from shippingInfo when both
            // bounds are non-zero and from RemoteConfig by shipping method when not.
            if (!fromPage.equalsIgnoreCase("cancel")) {
                if (!(orderSummary.shippingInfo == null || orderSummary.shippingInfo.minShippingDays == 0 || orderSummary.shippingInfo.maxShippingDays == 0)) {
                    String msgStAndStSh = String.format(getResources().getString(R.string.order_summary_stand_ship_info), orderSummary.shippingInfo.minShippingDays, orderSummary.shippingInfo.maxShippingDays);
                    shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? msgStAndStSh : orderSummary.orderCompleteMessage);
                } else if (shippingMethod == null) {
                    String msgStAndStSh = String.format(getResources().getString(R.string.order_summary_stand_ship_info),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                    shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? msgStAndStSh : orderSummary.orderCompleteMessage);
                } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                    String msgExAndStSh = String.format(getResources().getString(R.string.order_summary_stand_ship_info),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax));
                    shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? msgExAndStSh : orderSummary.orderCompleteMessage);
                } else {
                    String standShip = String.format(getResources().getString(R.string.order_summary_stand_ship_info),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                    shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? standShip : orderSummary.orderCompleteMessage);
                }
                // ELV payments replace the info line with the ELV wording. All three RemoteConfig
                // fallbacks use the ELV standard day range.
                if (payMethod.compareToIgnoreCase("elv") == 0) {
                    if (!(orderSummary.shippingInfo == null || orderSummary.shippingInfo.minShippingDays == 0 || orderSummary.shippingInfo.maxShippingDays == 0)) {
                        String msgELVAndStSh = String.format(getResources().getString(R.string.order_summary_elv_info), orderSummary.shippingInfo.minShippingDays, orderSummary.shippingInfo.maxShippingDays);
                        int elvExtraDay = RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExtraDay);
                        // A positive ELV extra-day count appends one more sentence. For example, 2
                        // appends the extra-info string formatted with 2, and 0 or less appends
                        // nothing.
                        if (elvExtraDay > 0)
                            msgELVAndStSh += String.format(getResources().getString(R.string.order_summary_elv_extra_info), elvExtraDay);
                        shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? msgELVAndStSh : orderSummary.orderCompleteMessage);
                    } else if (shippingMethod == null) {
                        String msgELVAndStSh = String.format(
                                getResources().getString(R.string.order_summary_elv_info),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        int elvExtraDay = RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (elvExtraDay > 0)
                            msgELVAndStSh += String.format(getResources().getString(R.string.order_summary_elv_extra_info), elvExtraDay);
                        shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? msgELVAndStSh : orderSummary.orderCompleteMessage);
                    } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                        String msgELVAndStSh = String.format(
                                getResources().getString(R.string.order_summary_elv_info),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        int elvExtraDay = RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (elvExtraDay > 0)
                            msgELVAndStSh += String.format(getResources().getString(R.string.order_summary_elv_extra_info), elvExtraDay);
                        shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? msgELVAndStSh : orderSummary.orderCompleteMessage);
                    } else {
                        String msgELVAndStSh = String.format(
                                getResources().getString(R.string.order_summary_elv_info),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        int elvExtraDay = RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (elvExtraDay > 0)
                            msgELVAndStSh += String.format(getResources().getString(R.string.order_summary_elv_extra_info), elvExtraDay);
                        shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? msgELVAndStSh : orderSummary.orderCompleteMessage);
                    }
                }
            } else {
                // In the cancel flow the upgrade text is hidden. shippingInfoView is left alone,
                // so any refund-issue message set in onCreate stays visible.
                TextView orderconfirm_txtUpgrade = ((TextView) findViewById(R.id.orderconfirm_txtUpgrade));
                if (orderconfirm_txtUpgrade != null) {
                    orderconfirm_txtUpgrade.setTextColor(ContextCompat.getColor(this, R.color.clr_text_discount));
                    orderconfirm_txtUpgrade.setVisibility(View.GONE);
                }
            }

            // Tax is shown only for the US region and only when it is not exactly 0.0. In other
            // regions the row stays hidden, as onCreate left it.
            if (RegionConfig.isUS()) {
                if (Float.compare(orderSummary.tax, 0.0f) == 0) {
                    taxLayout.setVisibility(View.GONE);
                } else {
                    taxLayout.setVisibility(View.VISIBLE);
                    taxView.setText(RegionConfig.getRegionPrice(orderSummary.tax));
                }
            }

            // A gross total within 0.001 of the total means there is no discount, so the discount
            // row is hidden.
            if (orderSummary.grossTotal - orderSummary.total < 0.001f) {
                if ("cancel".equalsIgnoreCase(fromPage)) {
                    ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + RegionConfig.getRegionPrice(orderSummary.refundAmount));
                }
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                if (!"cancel".equalsIgnoreCase(fromPage)) {
                    // Display discount in Self Service
                    float discount = Math.abs((orderSummary.subtotalWithoutCode + orderSummary.shippingWithoutCode + orderSummary.tax) - orderSummary.total);
                    // The discount is the absolute gap between the pre-code parts and the total.
                    // Example: subtotal 10 + shipping 4 + tax 0, with a total of 11, gives 3,
                    // shown as "-" followed by the price.
                    if (discount < 0.001f) {
                        findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + RegionConfig.getRegionPrice(discount));
                    }
                } else {
                    // The cancel flow uses the same formula. onCreate has already retitled this
                    // row as the refund.
                    float refundTotal = Math.abs((orderSummary.subtotalWithoutCode + orderSummary.shippingWithoutCode + orderSummary.tax) - orderSummary.total);
                    if (refundTotal < 0.001f) {
                        findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + RegionConfig.getRegionPrice(refundTotal));
                    }
                }
            }

            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(RegionConfig
                    .getRegionPrice(orderSummary.total));
            // The grand total label is filled just above, so the struck gross total appears only
            // when its formatted text differs.
            setStruckPrice(R.id.orderconfirm_lblGrandtotalOrg, R.id.orderconfirm_lblGrandtotal,
                    RegionConfig.getRegionPrice(orderSummary.grossTotal));
            // Google Wallet orders show the total in the wallet label and all other payment
            // methods use the card label. A failure while writing the card label is ignored.
            if (payMethod != null && payMethod.equals("gw")) {
                ((TextView) findViewById(R.id.cc_grand_total_wallet)).setText(RegionConfig
                        .getRegionPrice(orderSummary.total));
            } else {
                try {
                    ((TextView) findViewById(R.id.cc_grand_total)).setText(RegionConfig
                            .getRegionPrice(orderSummary.total));
                } catch (Exception ex) {
                }
            }

            TextView promocode_txtview = (TextView) findViewById(R.id.orderconfirm_promocode_info);
            // The promo line shows the code through the payment_promocode_info format, and is
            // hidden when there is no code.
            if (!orderSummary.promoCode.isEmpty() && promocode_txtview != null) {
                String promocodetext = String.format(getResources().getString(R.string.payment_promocode_info),
                        orderSummary.promoCode);
                promocode_txtview.setText(promocodetext);
            } else if (promocode_txtview != null) {
                promocode_txtview.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows value struck through in view id unless it matches the trimmed text already in
     * idNoStrike, in which case id is made invisible. It never makes id visible again.
     */
    private void setStruckPrice(int id, int idNoStrike, String value) {
        String strNoStrike = ((TextView) findViewById(idNoStrike)).getText().toString();
        if (strNoStrike.trim().equals(value.trim())) {
            findViewById(id).setVisibility(View.INVISIBLE);
        } else {
            TextView tv = (TextView) findViewById(id);
            if (tv != null) {
                tv.setText(value);
                // The strike flag is ORed into the existing paint flags, so repeated calls on
                // later resumes keep the same result.
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Assumes id resolves to a TextView in the current layout. Otherwise the call throws.
     */
    private void setTextById(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    /**
     * Inflates one item row into the detail list and fills count, title, unit price and amount.
     * sizeType is used only for the easel font rule, and the org_ parameters are not read.
     */
    private void addOrderLine(int count, String sizeType, String sizeTitle, String price, String amount,
                              final String org_price, final String org_amount) {
        LinearLayout detail_list = (LinearLayout) findViewById(R.id.orderconfirm_datail_list);

        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the row has no layout params until it is added. addView
        // gives it the list's default LinearLayout params, which the cast below relies on.
        LinearLayout itemview = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
        detail_list.addView(itemview);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemview.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // A 15dp margin on each side, turned into pixels. At density 2.0 that is 30px.
        lp.leftMargin = (int) ((15) * displaymetrics.density);
        lp.rightMargin = (int) ((15) * displaymetrics.density);
        itemview.setLayoutParams(lp);

        TextView countView = (TextView) itemview.findViewById(R.id.lbCommonCount);
        if (countView != null) {
            countView.setText(String.valueOf(count));
        }
        TextView titleView = (TextView) itemview.findViewById(R.id.lblCommonSizeTitle);
        if (titleView != null) {
            // Multi-line size titles are flattened to one line for the row.
            titleView.setText(sizeTitle.replace("\n", " "));
            // Easel rows in the DE, FR, IT and ES regions get a 10dip title.
            if (SizeTypeController.isEaselType(sizeType)) {
                if (RegionConfig.isDE() || RegionConfig.isFR() || RegionConfig.isIT() || RegionConfig.isES()) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            }
        }
        TextView priceView = (TextView) itemview.findViewById(R.id.lblCommonPrice);
        if (priceView != null) {
            boolean need_strike = (orderSummary.grossTotal > orderSummary.total);
            priceView.setText(price);
            // A row whose price equals the strFREE text, without regard to case, gets red price
            // and amount text.
            if (price.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                priceView.setTextColor(getResources().getColor(R.color.clrRed));
            }
        }
        TextView allNumberView = (TextView) itemview.findViewById(R.id.lblCommonAmount);
        if (allNumberView != null) {
            boolean need_strike = (orderSummary.grossTotal > orderSummary.total);
            allNumberView.setText(amount);
            if (price.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                allNumberView.setTextColor(getResources().getColor(R.color.clrRed));
            }
        }
    }

    /**
     * Shows the address with addressId in the non-touchable address cell. If the cell or the
     * address is not found, the cell keeps its layout state, and it is hidden when setAddress
     * rejects the address.
     */
    private void showAddress(String addressId) {
        try {
            Address address = Account.getAddressBook().findAddressByIDFromAllAddresses(addressId);
            if (addressCell == null || address == null) {
                return;
            }
            addressCell.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
            if (!addressCell.setAddress(address)) {
                addressCell.setVisibility(View.GONE);
            } else {
                addressCell.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads payment, customer and date data from the full order JSON. A missing "orderInfo" throws
     * JSONException and skips the rest. A null argument throws NullPointerException, which reaches
     * the caller's catch instead.
     */
    private void parseOrderInfo(JSONObject result) {

        try {
            JSONObject orderInfoObj = result.getJSONObject("orderInfo");
            if (orderInfoObj != null) {
                // The payment keys are checked in a fixed order and each one present overwrites
                // payMethod, so the last one wins. Example: cc and gw both present gives "gw".
                // isNull is also true for absent keys.
                JSONObject paymentObj = orderInfoObj.optJSONObject("payments");
                if (paymentObj != null) {
                    if (!paymentObj.isNull("cc")) {
                        payMethod = "cc";
                    }
                    if (!paymentObj.isNull("paypal")) {
                        payMethod = "paypal";
                    }
                    if (!paymentObj.isNull("KlarnaAuth")) {
                        payMethod = "KlarnaAuth";
                    }
                    if (!paymentObj.isNull("elv")) {
                        payMethod = "elv";
                    }
                    if (!paymentObj.isNull("cab")) {
                        payMethod = "cab";
                    }
                    if (!paymentObj.isNull("gw")) {
                        payMethod = "gw";
                    }
                }
            }

            // The customer's default values go to the wallet address store for "gw" and to the
            // shipping address otherwise. The default address is then selected and the free-print
            // count updated. A missing key throws and skips the date step.
            JSONObject customerInfo = result.optJSONObject("customerInfo");
            if (customerInfo != null) {
                if (payMethod != null && payMethod.equals("gw")) {
                    Account.rememberGoogleWalletAddress(customerInfo.getJSONObject(Account.defaultValuesKey));
                } else {
                    Account.updateShippingAddress(customerInfo.getJSONObject(Account.defaultValuesKey));
                }
                Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());

                Account.updateFreeCount(customerInfo.getInt(Account.freeNumKey));
            }
            // Kept in its own try so that a date problem cannot undo the payment and customer
            // updates above.
            try {
                if (orderInfoObj != null && !orderInfoObj.isNull(dateOrderedKey)) {
                    orderDate = orderInfoObj.getString(dateOrderedKey);
                    TextView orderDateView = (TextView) findViewById(R.id.lblOrderDate);
                    orderDateView.setText(orderDate);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks whether to send a copy of the order. "No" only closes the dialog. "Yes" copies the
     * active cart once and opens the address flow that fits the login state.
     */
    private void showCopyOrderDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.SEND_COPY_ALERT_TITLE);

        alertDialogBuilder.setMessage(R.string.SEND_COPY_ALERT_BODY)
                .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Comparing guids means repeated "Yes" taps on the same cart copy only
                        // once. The guid is read again after copyOrder so that it records the cart
                        // as it is after copying.
                        String activeGuid = Cart.getInstance().getGuid();
                        if (lastGuid.compareToIgnoreCase(activeGuid) != 0) {
                            // Copy the order once for the active cart
                            Cart.getInstance().copyOrder();
                            lastGuid = Cart.getInstance().getGuid();
                        }
                        Intent intent;
                        String action;
                        // if user login, then go to address book
                        if (Account.hasLogin()) {

                            // if do not have address, then go to create address
                            if (!Account.hasAddress()) {
                                // A signed-in user with no saved address goes to create one using
                                // the new-user action.
                                intent = new Intent(SelfServiceOrderConfirmActivity.this, EditAddressActivity.class);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                action = EditAddressActivity.newUserAction;
                            } else {
                                // A signed-in user with addresses goes to the address manager
                                // using the duplicate action.
                                intent = new Intent(SelfServiceOrderConfirmActivity.this,
                                        ManageAddressActivity.class);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                action = ManageAddressActivity.duplicateAction;
                            }

                        } else {
                            // if do not have login, then go to sign in page
                            intent = new Intent(SelfServiceOrderConfirmActivity.this, SigninActivity.class);
                            // The sign-in screen is told where to go next: the manager's class
                            // name with the "com.alnoro.freeprints." prefix removed, giving
                            // "workflow.pages.addressbook.ManageAddressActivity".
                            String completedesitionPage = ManageAddressActivity.class.getName().replace("com.alnoro.freeprints.", "");
                            intent.putExtra("ForwardPage", completedesitionPage);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            action = ManageAddressActivity.duplicateAction;
                        }
                        // The action is set in all three branches before the activity starts.
                        intent.setAction(action);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same comparison as setStruckPrice, used for the shipping row. It writes to id without a null
     * check.
     */
    private void setStrikeTextIfChanged(int id, int idNoStrike, String value) {
        String strNoStrike = ((TextView) findViewById(idNoStrike)).getText().toString();
        if (strNoStrike.trim().equals(value.trim())) {
            findViewById(id).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(id)).setText(value);
            ((TextView) findViewById(id)).setPaintFlags(((TextView) findViewById(id)).getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    private void showOrderId(JSONObject result) {
        try {
            // Throws when "orderInfo" or "orderID" is missing. The exception goes to ErrorReporter
            // and the label is left unchanged.
            String orderId = result.getJSONObject("orderInfo").getString("orderID");
            ((TextView) findViewById(R.id.lblOrderID))
                    .setText(String.format(
                            RegionConfig.getString(R.string.TXT_ORDER_NUMBER_FORMAT),
                            orderId));
            // A non-empty order ID is stored as the user's latest order under
            // "user_latest_order_id".
            if (orderId != null && !orderId.isEmpty()) {
                AppPreferences.instance().putString("user_latest_order_id", orderId);
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

    }

    /*
     * Going back from this page is disabled.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Any configuration change forces the screen back to portrait. Failures are logged with
     * ErrorReporter.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

    /**
     * Builds the whole screen once. The receiver is registered before any early finish, so
     * onDestroy's unregister always has a matching registration. When finish is called here,
     * onResume does not run, so refreshOrderPrices never sees a null orderSummary.
     */
    @SuppressLint("StringFormatMatches")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationHelper.CommonSetActionbarIcon(this);

        setContentView(R.layout.activity_selfservice_orderconfirm);
        getmToolbar().setContentInsetsRelative(AndroidUtils.dipToPixels(16), 0);

        // listen for account info refreshes
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("refresh_remain_count"));
        // An account refresh is requested, and the receiver above handles its result.
        Account.update();
        //Clean my deals
        UpsellManager.getInstance().leaveUpsellMode();
        // Upsell mode is left and saved deals are cleared before the confirmation is built.
        UpsellManager.getInstance().cleanMyDeals();

        // get data from intent extra
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        setTitle(RegionConfig
                .getString(R.string.title_activity_orderconfirm));
        shippingTitleView = (TextView) findViewById(R.id.orderconfirm_shipping_title);
        shippingInfoView = (TextView) findViewById(R.id.order_summary_shippinginfo);
        // Both fonts are loaded before the labels are styled. Each label is restyled only when it
        // exists and the bold font loaded.
        regularTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);
        boldTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
        TextView lblOrderID = (TextView) findViewById(R.id.lblOrderID);
        if (lblOrderID != null && boldTypeface != null) {
            lblOrderID.setTypeface(boldTypeface);
        }
        TextView lblOrderDate = (TextView) findViewById(R.id.lblOrderDate);
        if (lblOrderDate != null && boldTypeface != null) {
            lblOrderDate.setTypeface(boldTypeface);
        }
        TextView order_confirme_thankyou = (TextView) findViewById(R.id.order_confirme_thankyou);
        if (order_confirme_thankyou != null && boldTypeface != null) {
            order_confirme_thankyou.setTypeface(boldTypeface);
        }
        TextView orderconfirm_grandtotal_title = (TextView) findViewById(R.id.orderconfirm_grandtotal_title);
        if (orderconfirm_grandtotal_title != null && boldTypeface != null) {
            orderconfirm_grandtotal_title.setTypeface(boldTypeface);
        }
        TextView orderconfirm_lblGrandtotal = (TextView) findViewById(R.id.orderconfirm_lblGrandtotal);
        if (orderconfirm_lblGrandtotal != null && boldTypeface != null) {
            orderconfirm_lblGrandtotal.setTypeface(boldTypeface);
        }
        // The tax row starts hidden. refreshOrderPrices shows it only for US orders with non-zero
        // tax.
        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);
        taxView = (TextView) findViewById(R.id.orderconfirm_lblTax);

        orderSummary = (CartOrderSummary) intent.getSerializableExtra("OrderSummary");
        if (orderSummary == null) {
            // if no cart summary info, then abort current activity
            finish();
            return;
        }

        // Read here but parsed only after the flow-specific setup below.
        String json = getIntent().getStringExtra("orderInfo");

        payMethod = getIntent().getStringExtra("PayMethod");

        // Without a "from" extra, the defaults "edit" and "source" stay and no flow-specific
        // layout changes are made.
        if (getIntent().getStringExtra("from") != null) {
            fromPage = getIntent().getStringExtra("from");
            source = getIntent().getStringExtra("source");
            if ("edit".equals(fromPage)) {

                order_confirme_thankyou.setText(R.string.TXT_REPRINT_TITLE);

                // The address-change flow shows the updated-address label and the new address, and
                // retitles the thank-you text.
                if (source.equalsIgnoreCase("change_address")) {
                    shippingInfoView.setVisibility(View.VISIBLE);
                    updatedAddressView = (TextView) findViewById(R.id.tv_updated_address);
                    updatedAddressView.setVisibility(View.VISIBLE);
                    String addressId = getIntent().getStringExtra("addressId");
                    addressCell = (AddressCellView) findViewById(R.id.address_cell);
                    showAddress(addressId);
                    order_confirme_thankyou.setText(R.string.TXT_SELF_SERVICE_ORDER_CHANEG_ADDRESS);

                } else if (source.equalsIgnoreCase("reprint")) {
                    // The reprint flow shows the review-address label, the address and a reprint
                    // shipping sentence.
                    shippingInfoView.setVisibility(View.VISIBLE);
                    updatedAddressView = (TextView) findViewById(R.id.tv_updated_address);
                    updatedAddressView.setText(R.string.TXT_TITLE_REVIEW_ADDRESS);
                    updatedAddressView.setVisibility(View.VISIBLE);
                    String addressId = getIntent().getStringExtra("addressId");
                    addressCell = (AddressCellView) findViewById(R.id.address_cell);
                    showAddress(addressId);
                    // shippingMethod is assigned only later in this method, so here it still holds
                    // its initial null and the first fallback branch uses the standard
                    // RemoteConfig range.
                    if (orderSummary.shippingInfo == null || orderSummary.shippingInfo.minShippingDays == 0 || orderSummary.shippingInfo.maxShippingDays == 0) {
                        if (shippingMethod == null) {
                            String repriShippInfoStr = String.format(
                                    getResources().getString(R.string.TXT_REPRINT_SHIPINFO),
                                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                            shippingInfoView.setText(repriShippInfoStr);
                        } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                            String repriShippInfoStr = String.format(
                                    getResources().getString(R.string.TXT_REPRINT_SHIPINFO),
                                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin),
                                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax));
                            shippingInfoView.setText(repriShippInfoStr);
                        } else {
                            String repriShippInfoStr = String.format(
                                    getResources().getString(R.string.TXT_REPRINT_SHIPINFO),
                                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                                    RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                            shippingInfoView.setText(repriShippInfoStr);
                        }
                    } else {
                        // Server shipping days are used when both bounds are non-zero.
                        String repriShippInfoStr = String.format(
                                getResources().getString(R.string.TXT_REPRINT_SHIPINFO),
                                orderSummary.shippingInfo.minShippingDays, orderSummary.shippingInfo.maxShippingDays);
                        shippingInfoView.setText(repriShippInfoStr);
                    }
                }
            } else if ("cancel".equals(fromPage)) {
                ((TextView) findViewById(R.id.orderconfirm_Discounttotal_title)).setText(R.string.TXT_REFUND);
                // In the cancel flow the discount row is retitled as the refund, and
                // refreshOrderPrices then fills it with the refund amount.
                order_confirme_thankyou.setText(R.string.TXT_SELF_SERVICE_ORDER_CANCELLED);

            } else if ("changeAddress".equals(fromPage)) {
                // Like the change_address source, and it also hides the item list.
                shippingInfoView.setVisibility(View.VISIBLE);
                updatedAddressView = (TextView) findViewById(R.id.tv_updated_address);
                updatedAddressView.setVisibility(View.VISIBLE);
                String addressId = getIntent().getStringExtra("addressId");
                addressCell = (AddressCellView) findViewById(R.id.address_cell);
                showAddress(addressId);
                order_confirme_thankyou.setText(R.string.TXT_SELF_SERVICE_ORDER_CHANEG_ADDRESS);
                findViewById(R.id.order_confirm_item_layout).setVisibility(View.GONE);
            }
        }

        try {
            // A null or malformed string leaves orderInfoJson null. The exception is printed, and
            // shippingMethod keeps its null.
            orderInfoJson = new JSONObject(json);
            JSONObject orderInfoJsonObj = orderInfoJson.getJSONObject("orderInfo");

            // A cancel-refund issue message replaces the shipping info text. refreshOrderPrices
            // does not overwrite it in the cancel flow.
            if ("cancel".equals(fromPage) && !TextUtils.isEmpty(orderInfoJson.optString("msg_cancel_refund_issue")))
                shippingInfoView.setText(orderInfoJson.optString("msg_cancel_refund_issue"));

            shippingMethod = orderInfoJsonObj.optString("shippingMethod");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // -----------------------------------------------------------------
        if (orderSummary.cartItems != null) {
            // List non-upsell items first
            for (SizeTypeDescription typeDesc : sizeTypeDescriptions) {
                String sizeType = typeDesc.sizeType;

                // The free size type can have two entries: a "Free" + sizeType key listed as FREE,
                // then the plain key listed at its price. For size type S, the "FreeS" row comes
                // before the "S" row.
                if (sizeType.compareToIgnoreCase(SizeTypeController.sharedController().getFreeSizeType()) == 0) {
                    if (orderSummary.cartItems.containsKey("Free" + sizeType)) {
                        CartItem cartItem = orderSummary.cartItems.get("Free" + sizeType);
                        // Rows are added only for a positive quantity and a known size
                        // description.
                        if (cartItem.quantity > 0) {
                            // We have some free item to order
                            SizeTypeDescription sd = SizeTypeController.sharedController().findSizeTypeDescription(
                                    cartItem.sizeType);
                            if (sd != null) {
                                String sizeTitle = sd.multiLineTitle;
                                String strPrice = getResources().getString(R.string.strFREE);
                                addOrderLine(cartItem.quantity, sizeType, sizeTitle, strPrice, strPrice, strPrice, strPrice);
                            }
                        }
                    }
                }


                // Regular priced items are listed in the controller's size-type order, whatever
                // the map's order.
                if (orderSummary.cartItems.containsKey(sizeType)) {

                    CartItem cartItem = orderSummary.cartItems.get(sizeType);
                    if (cartItem.quantity > 0) {
                        SizeTypeDescription sd = SizeTypeController.sharedController().findSizeTypeDescription(
                                cartItem.sizeType);
                        if (sd != null) {
                            String sizeTitle = sd.multiLineTitle;
                            addOrderLine(cartItem.quantity, sizeType, sizeTitle,
                                    RegionConfig.getRegionPrice(cartItem.price),
                                    RegionConfig.getRegionPrice(cartItem.amount),
                                    RegionConfig.getRegionPrice(cartItem.price),
                                    RegionConfig.getRegionPrice(cartItem.amount));
                        }
                    }
                }
            }

            // Then list upsell items that are not combined by upsell type
            String[] array = orderSummary.cartItems.keySet().toArray(new String[0]);
            // Second pass: items that were not upsold but whose key is one of the listed upsell
            // types each get a row titled with their caption. Easel keys are not in this list.
            for (int i = 0; i < array.length; i++) {
                CartItem cartItem = orderSummary.cartItems.get(array[i]);
                if (cartItem.upsold == false) {

                    if (SizeTypeController.isFrameUpsellType(array[i]) ||
                            SizeTypeController.isGiftBoxUpsellType(array[i]) ||
                            SizeTypeController.isCanvasUpsellType(array[i]) ||
                            SizeTypeController.isTShirtUpsellType(array[i]) ||
                            SizeTypeController.isPillowUpsellType(array[i]) ||
                            SizeTypeController.isPlateUpsellType(array[i]) ||
                            SizeTypeController.isWallFrameUpsellType(array[i]) ||
                            SizeTypeController.isPosterUpsellType(array[i]) ||
                            SizeTypeController.isMugUpsellType(array[i]) ||
                            SizeTypeController.isAcrylicUpsellType(array[i]) ||
                            SizeTypeController.isOrnamentUpsellType(array[i]) ||
                            SizeTypeController.isJournalUpsellType(array[i]) ||
                            SizeTypeController.isGroceryUpsellType(array[i]) ||
                            SizeTypeController.isPuzzleUpsellType(array[i]) ||
                            SizeTypeController.isToteUpsellType(array[i])) {

                        // This overwrites sizeType on the summary's own CartItem with the display
                        // name.
                        cartItem.sizeType = UpsellProductRegistry.getInstance().getDisplayName(array[i]);
                        String sizeTitle = cartItem.caption;
                        // The caption is passed as the size type too, so the easel font rule in
                        // addOrderLine checks the caption.
                        addOrderLine(cartItem.quantity, sizeTitle, sizeTitle,
                                RegionConfig.getRegionPrice(cartItem.price),
                                RegionConfig.getRegionPrice(cartItem.amount),
                                RegionConfig.getRegionPrice(cartItem.price),
                                RegionConfig.getRegionPrice(cartItem.amount));
                    }
                }
            }

            // Finally, combine the PCU upsell items by upsell type.
            boolean is_PCU = false;
            // Groups upsold items by UpsellType. LinkedHashMap keeps the order in which each type
            // is first seen, and that order sets the row order.
            Map<UpsellType, CartItem> map = new LinkedHashMap<>();
            for (int i = 0; i < array.length; i++) {
                CartItem cartItem = orderSummary.cartItems.get(array[i]);
                // Third pass: upsold items of the listed types, including easels, are combined
                // into one row per upsell type.
                if (cartItem.upsold == true) {
                    if (SizeTypeController.isFrameUpsellType(array[i]) ||
                            SizeTypeController.isEaselUpsellType(array[i]) ||
                            SizeTypeController.isGiftBoxUpsellType(array[i]) ||
                            SizeTypeController.isCanvasUpsellType(array[i]) ||
                            SizeTypeController.isTShirtUpsellType(array[i]) ||
                            SizeTypeController.isPillowUpsellType(array[i]) ||
                            SizeTypeController.isPlateUpsellType(array[i]) ||
                            SizeTypeController.isWallFrameUpsellType(array[i]) ||
                            SizeTypeController.isPosterUpsellType(array[i]) ||
                            SizeTypeController.isMugUpsellType(array[i]) ||
                            SizeTypeController.isAcrylicUpsellType(array[i]) ||
                            SizeTypeController.isOrnamentUpsellType(array[i]) ||
                            SizeTypeController.isJournalUpsellType(array[i]) ||
                            SizeTypeController.isGroceryUpsellType(array[i]) ||
                            SizeTypeController.isPuzzleUpsellType(array[i]) ||
                            SizeTypeController.isToteUpsellType(array[i])) {
                        // First check if we already have this item type
                        UpsellType upsellType = UpsellProductRegistry.getInstance().getUpsellType(array[i]);
                        CartItem savedCartItem = map.get(upsellType);
                        if (savedCartItem == null)
                            savedCartItem = new CartItem();
                        // Combine items together
                        int count = cartItem.quantity;
                        // The merged row keeps the first key's size type, which later gives its
                        // display name.
                        if (savedCartItem.sizeType == null || savedCartItem.sizeType.length() <= 0) {
                            savedCartItem.sizeType = array[i];
                        }
                        // Quantities, discounts and amounts are summed, while caption and price
                        // come from the last item. Example: mug items of quantity 1 and amount
                        // 9.99, then quantity 2 and amount 19.98, give quantity 3 and amount 29.97
                        // at the second item's price.
                        savedCartItem.quantity += cartItem.quantity;
                        savedCartItem.discountAmount += cartItem.discountAmount;
                        savedCartItem.amount += cartItem.amount;
                        savedCartItem.caption = cartItem.caption;
                        savedCartItem.caption = cartItem.caption;
                        savedCartItem.price = cartItem.price;

                        // Putting the item back is needed only for new entries. Existing ones were
                        // changed in place.
                        map.put(upsellType, savedCartItem);
                        is_PCU = true;
                    }
                }
            }
            // display PCU if applicable
            if (is_PCU && RegionConfig.isUS()) {
                // The PCU note appears only for US orders with at least one combined upsell item.
                TextView lbl_PCU = (TextView) findViewById(R.id.orderconfirm_PCU_info);
                if (lbl_PCU != null && regularTypeface != null) {
                    lbl_PCU.setTypeface(regularTypeface);
                }
                lbl_PCU.setVisibility(View.VISIBLE);
            }
            // Add one line for each upsell item.
            if (map.size() > 0) {
                Iterator<UpsellType> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    UpsellType key = iterator.next();
                    CartItem cartItem = map.get(key);
                    // The title is the display name of the first key in each group.
                    String sizeTitle = UpsellProductRegistry.getInstance().getDisplayName(cartItem.sizeType);
                    addOrderLine(cartItem.quantity, sizeTitle, sizeTitle,
                            RegionConfig.getRegionPrice(cartItem.price),
                            RegionConfig.getRegionPrice(cartItem.amount),
                            RegionConfig.getRegionPrice(cartItem.price),
                            RegionConfig.getRegionPrice(cartItem.amount));
                }
            }

        }
        //-----End Item display----------------------------------------
        try {
            // Payment and customer parsing comes before the order ID. A failure in parseOrderInfo
            // that escapes its own catch also skips showOrderId.
            parseOrderInfo(orderInfoJson);
            showOrderId(orderInfoJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a menu entry labelled TXT_DONE through the shared navigation helper.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        NavigationHelper.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made at the start of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.navigate_next) {
            // The cart-change reason is saved with the current guid before the cart is cleared,
            // because clearing comes next.
            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(),
                    CartChangeTracker.CartChangeReason.REASON_FP_SELFSERVICE_DONE);
            // Reset the cart
            PurpleRainApp.getLastInstance().ClearCartItems(CartClearReason.BacktoHome_ResetUpsell);
            // Go back to the home page
            OrderActionHelper.getInstance().forceToHome(this);

            // Consumes the event, so the superclass does not handle navigate_next.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called after an address-book refresh. It closes any progress dialog that is showing, then
     * offers the copy-order dialog if an address now exists, or otherwise the COPY_ORDER_FAILED
     * toast.
     */
    @Override
    @SuppressLint("ShowToast")
    public void onRefreshed() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (Account.hasAddress()) {
                showCopyOrderDialog();
            } else {
                CustomToast.makeText(this, R.string.COPY_ORDER_FAILED, Toast.LENGTH_LONG);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "CreateOrder-OrderConfirm");
        // Prices are redrawn on every resume, including after returning from the copy-order
        // address screens.
        refreshOrderPrices();
        // A "warning" key in the order JSON shows its message on every resume, not just the first.
        if (orderInfoJson != null && orderInfoJson.has("warning")) {
            showWarningDlg(orderInfoJson.optString("warning", ""));
        }
        super.onResume();
    }

    /**
     * Shows msg in a dialog titled with the small-photo warning. Its OK button only dismisses it,
     * and failures go to ErrorReporter.
     */
    protected void showWarningDlg(String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
            builder.setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog orderDlg = builder.create();
            orderDlg.show();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }
}
