/*
 * Shows the confirmation screen for a placed order. It reads an order summary and the server's
 * order-result JSON, then fills the item rows, totals, shipping text, order ID and date, and
 * offers follow-up actions. A single order comes in through intent extras. When the cart holds
 * more than one order record, the record at INTENT_PAGE_INDEX is used instead, and the Next menu
 * item opens the following record in a new instance of this screen or in the holiday-card confirm
 * screen. onCreate sets orderSummary, rtnOrderInfo, shippingMethod, payMethod and onlyPcu and
 * updates account data; onResume then calls updateSummary, which reads those fields, so onCreate
 * must set them first. The Home item and the order-prints button call returnToHome, which records
 * the purchase, resets upsell cart state and clears the stored promo-overlay URL history.
 */
package com.alnoro.freeprints.workflow.pages.orderconfirm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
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
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.finallize.HolidayCardConfirmActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartItem;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AddressBook.RefreshListener. onRefreshed dismisses progressDialog if it is showing,
 * then either reopens the send-copy dialog or prepares a failure toast, depending on whether the
 * account now has an address.
 */
@SuppressLint("NewApi")
public class OrderConfirmActivity extends FBYActivity implements AddressBook.RefreshListener
{
	/**
	 * Totals and cart items for the order shown here. It comes from the OrderSummary intent extra
	 * for a single order, or from the selected Cart.OrderRecord. onCreate finishes the activity
	 * when it is null, so every later method assumes it is set.
	 */
	private CartOrderSummary        orderSummary;
    /**
     * Parsed server result for the order: orderInfo, customerInfo, an optional warning and an
     * optional order_confirmation_po object. It stays null when the result string fails to parse;
     * updateSummary then skips the promo overlay and onResume skips the warning.
     */
    private JSONObject              rtnOrderInfo;

    /**
     * Container for the tax row. It is hidden in onCreate and made visible again only for US
     * regions with a nonzero tax.
     */
    private LinearLayout            m_lblTaxLinearLayout;
    /**
     * Shipping title and shipping info text views, both rewritten on every updateSummary run.
     */
    private TextView                m_shippingTitleView;
    private TextView                m_shippingInfoView;

    /**
     * Dismissed and cleared in onRefreshed when it is showing.
     */
    protected ProgressDialog        progressDialog;
    /**
     * Holds the date_ordered string from orderInfo after handleOrderResult has run.
     */
    private String                  orderDate;

    /**
     * Set from orderInfo.shippingMethod. It is compared case-insensitively with
     * Cart.expressShipping to choose the expedited texts. optString returns an empty string when
     * the key is missing, which selects the standard texts; it stays null only when the result
     * JSON failed to parse.
     */
    private String                  shippingMethod = null;
    /**
     * Payment key for this order, first taken from the PayMethod extra and then overwritten by
     * handleOrderResult. "gw" selects the wallet grand-total view, and "elv" switches the shipping
     * texts to the elv day ranges.
     */
    private String                  payMethod = null;
    /**
     * Typefaces loaded once in onCreate. Views are restyled only when the load returned non-null.
     */
    private Typeface mediumTypeface = null;
    private Typeface regularTypeface = null;

	/**
	 * Ordered list of print size types. Its order decides the order of the print rows in the
	 * detail list.
	 */
	private final List<SizeTypeController.SizeTypeDescription> sizeTypeDescriptions = SizeTypeController.sharedController().getSizeTypeDescriptions();
	/**
	 * Cart GUID recorded after the last copyOrder call. The send-copy dialog compares it with the
	 * current cart GUID, so pressing Yes again on the same cart does not copy the order a second
	 * time.
	 */
	private String                          copiedOrderGuid = "";
	/**
	 * Set from the isStartByHolidayCard extra. It enables up and back navigation and fixes the
	 * title to page 2 of 2.
	 */
	private boolean                         startedByHolidayCard = false;

	/**
	 * Key of the order date inside the orderInfo object.
	 */
	private static String   DATE_ORDERED_KEY = "date_ordered";

    /**
     * Index of this page in Cart's order-record list, taken from INTENT_PAGE_INDEX and defaulting
     * to 0. Back and up navigation are blocked on page 0 unless the screen was started from the
     * holiday-card flow.
     */
    private int pageIndex   = 0;

    /**
     * Tax amount label, filled only in the US branch of updateSummary.
     */
    private TextView m_lblTax;
    /**
     * Size in sp applied to the PCU notice and the email text.
     */
    private float textSize = 13;

    /**
     * Starts false and is set to true in onCreate before the item loop. Any item that is not
     * upsold, while the upsell source is neither deeplink nor drawer, clears it again. An empty
     * cartItems map leaves it true. When it is true, updateSummary uses the only-PCU thank-you
     * text and onCreate hides the send-copy group.
     */
    private boolean onlyPcu = false;

    /**
     * Writes subtotal, shipping, tax, discount, grand total and promo-code text from orderSummary,
     * and schedules the promo overlay. It runs on every onResume, so it must stay repeatable; the
     * overlay is guarded by the saved URL history. Any exception is printed and leaves the
     * remaining views as they were.
     */
    private void updateSummary()
	{
		try 
		{
			// Amounts at or below 0.001 count as zero to absorb float rounding and are shown as
			// the red free label. For example, a subtotal of 0.0004 shows free and 0.01 shows the
			// region price.
			if ( orderSummary.subtotalWithoutCode <= 0.001f )
			{
				((TextView)findViewById(R.id.orderconfirm_lblSubtotal)).setText( R.string.free);
				((TextView)findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
			}
			else
			{
				((TextView)findViewById(R.id.orderconfirm_lblSubtotal)).setText( RegionConfig.getRegionPrice( orderSummary.subtotalWithoutCode ));
				((TextView)findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
			}
			
			// Shipping follows the same 0.001 threshold. Free shipping is shown with the resource
			// string in red; otherwise the region price is shown in the primary text colour.
			if ( orderSummary.shipping <= 0.001f )
			{

                setTextById(R.id.orderconfirm_lblShipping, getResources().getString(R.string.free));
                ((TextView)findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
			}
			else
			{
                setTextById(R.id.orderconfirm_lblShipping, RegionConfig.getRegionPrice( orderSummary.shipping ));
				((TextView)findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
			}

			// The struck-through original shipping price is shown only when the code saved at
			// least 0.001. For example, shippingWithoutCode 5.99 and shipping 0 shows 5.99 struck
			// through beside free. INVISIBLE keeps the row layout stable.
			if( orderSummary.shippingWithoutCode - orderSummary.shipping < 0.001f )
			{
				findViewById( R.id.orderconfirm_lblShippingOrg ).setVisibility( View.INVISIBLE );
			}
			else
			{
				findViewById( R.id.orderconfirm_lblShippingOrg ).setVisibility( View.VISIBLE );
				// setOptionalPrice still hides the label if the shipping view already shows the
				// same text.
				setOptionalPrice( R.id.orderconfirm_lblShippingOrg, R.id.orderconfirm_lblShipping, RegionConfig.getRegionPrice( orderSummary.shippingWithoutCode ) );
			}

			String txtshippinginfo;

            // Both string resources are formatted with a min and max day count, so they can be
            // swapped; onlyPcu must already be set by onCreate.
            int orderSummaryStandShipInfoStringId = R.string.order_summary_stand_ship_info;
            if(onlyPcu)
            {
                orderSummaryStandShipInfoStringId = R.string.TXT_THANK_YOU_MSG_ONLYPCU;
            }

			// A shipping name supplied by the server takes priority, with its day range from
			// shippingInfo. Without one, the title and day range come from RemoteConfig, chosen by
			// shippingMethod and, for elv, by payMethod.
			if ( !TextUtils.isEmpty(orderSummary.shippingInfo.shippingName) )
            {
                m_shippingTitleView.setText( orderSummary.shippingInfo.shippingName );

                //set shipping and free shipping info text
                String txtarrivedinfo = String.format(getResources().getString(R.string.arrive_days), orderSummary.shippingInfo.minShippingDays, orderSummary.shippingInfo.maxShippingDays);
                setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);

                // A non-empty orderCompleteMessage replaces the formatted shipping text in every
                // branch.
                if (!TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
                    txtshippinginfo = orderSummary.orderCompleteMessage;
                } else {
                    txtshippinginfo = String.format(getResources().getString(orderSummaryStandShipInfoStringId), orderSummary.shippingInfo.minShippingDays, orderSummary.shippingInfo.maxShippingDays);
                }

                m_shippingInfoView.setText(txtshippinginfo);
            } else {
                // A null shippingMethod, and any value other than the express one, falls back to
                // the standard RemoteConfig day range.
                if (shippingMethod == null) {
                    m_shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    //set shipping and free shipping info text
                    String txtarrivedinfo = String.format(getResources().getString(R.string.arrive_days),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);

                    txtshippinginfo = String.format(getResources().getString(orderSummaryStandShipInfoStringId),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax)
                    );

                    if (!TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
                        txtshippinginfo = orderSummary.orderCompleteMessage;
                    }

                    m_shippingInfoView.setText(txtshippinginfo);

                } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                    m_shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));
                    //set shipping and free shipping info text
                    String txtarrivedinfo = String.format(getResources().getString(R.string.arrive_days),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);

                    txtshippinginfo = String.format(getResources().getString(orderSummaryStandShipInfoStringId),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax)
                    );

                    if (!TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
                        txtshippinginfo = orderSummary.orderCompleteMessage;
                    }
                    m_shippingInfoView.setText(txtshippinginfo);
                } else {
                    m_shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    //set shipping and free shipping info text
                    String txtarrivedinfo = String.format(getResources().getString(R.string.arrive_days),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                    setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);

                    txtshippinginfo = String.format(getResources().getString(orderSummaryStandShipInfoStringId),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax)
                    );

                    if (!TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
                        txtshippinginfo = orderSummary.orderCompleteMessage;
                    }

                    m_shippingInfoView.setText(txtshippinginfo);
                }

                // For elv payments the title and text set just above are replaced. The day range
                // comes from the elv RemoteConfig keys, and the text uses the elv info string
                // instead of the thank-you string.
                if (payMethod.compareToIgnoreCase("elv") == 0) {
                    if (shippingMethod == null) {
                        m_shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                        //set shipping and free shipping info text
                        String txtarrivedinfo = String.format(getResources().getString(R.string.arrive_days),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);

                        txtshippinginfo = String.format(getResources().getString(R.string.order_summary_elv_info),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        // A positive extra-day count appends a second formatted sentence. For
                        // example, elv min 3, max 5 and extra 2 gives the elv sentence for 3 to 5
                        // days followed by the extra sentence for 2 days; extra 0 adds nothing.
                        int extraDay = RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (extraDay > 0) {
                            txtshippinginfo += String.format(getResources().getString(R.string.order_summary_elv_extra_info),
                                    extraDay);
                        }

                        // orderCompleteMessage still overrides the whole text, including the
                        // appended extra-day sentence.
                        if (!TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
                            txtshippinginfo = orderSummary.orderCompleteMessage;
                        }

                        m_shippingInfoView.setText(txtshippinginfo);

                    } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                        m_shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));
                        //set shipping and free shipping info text
                        String txtarrivedinfo = String.format(getResources().getString(R.string.arrive_days),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExpMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExpMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);

                        txtshippinginfo = String.format(getResources().getString(R.string.order_summary_elv_info),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        int extraDay = RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (extraDay > 0) {
                            txtshippinginfo += String.format(getResources().getString(R.string.order_summary_elv_extra_info),
                                    extraDay);
                        }

                        if (!TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
                            txtshippinginfo = orderSummary.orderCompleteMessage;
                        }

                        m_shippingInfoView.setText(txtshippinginfo);
                    } else {
                        m_shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                        //set shipping and free shipping info text
                        String txtarrivedinfo = String.format(getResources().getString(R.string.arrive_days),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        setTextById(R.id.orderconfirm_txtUpgrade, orderSummary.shippingText);

                        txtshippinginfo = String.format(getResources().getString(R.string.order_summary_elv_info),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMin),
                                RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvStdMax));
                        int extraDay = RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (extraDay > 0) {
                            txtshippinginfo += String.format(getResources().getString(R.string.order_summary_elv_extra_info),
                                    extraDay);
                        }

                        if (!TextUtils.isEmpty(orderSummary.orderCompleteMessage)) {
                            txtshippinginfo = orderSummary.orderCompleteMessage;
                        }

                        m_shippingInfoView.setText(txtshippinginfo);
                    }
                }
            }

			// The tax row exists only for US regions. Float.compare is exact here, so any nonzero
			// tax, even 0.0001, shows the row.
			if ( RegionConfig.isUS() )
			{
				// tax
				if ( 0 == Float.compare( orderSummary.tax, (float)0.0 ))
				{
					m_lblTaxLinearLayout.setVisibility( View.GONE );
				}
				else
				{
					m_lblTaxLinearLayout.setVisibility( View.VISIBLE );
					m_lblTax.setText(RegionConfig.getRegionPrice( orderSummary.tax ));	
				}
			}

            // A grossTotal within 0.001 of total means no discount, and the row is hidden without
            // computing one.
            if(orderSummary.grossTotal - orderSummary.total < 0.001f)
            {
                findViewById(R.id.layout_discount).setVisibility( View.GONE );
            }
            else
			{
				// The discount is how far the pre-code subtotal, shipping and tax exceed the
				// charged total, minus the shipping saving already shown struck through. For
				// example, subtotal 10, shipping without code 5, shipping 0, tax 0 and total 7
				// gives |10+5+0-7-5| = 3, displayed as -3 in region format.
				float discountTotal = Math.abs( orderSummary.subtotalWithoutCode +
                                                orderSummary.shippingWithoutCode +
						                        orderSummary.tax -
						                        orderSummary.total -
						                        (orderSummary.shippingWithoutCode - orderSummary.shipping ));

				// After subtracting the shipping saving the remaining discount can be zero; in
				// that case the row stays hidden.
				if( discountTotal < 0.001f )
				{
					findViewById(R.id.layout_discount).setVisibility( View.GONE );
				}
				else
				{
					findViewById(R.id.layout_discount).setVisibility( View.VISIBLE );
					((TextView)findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + RegionConfig.getRegionPrice( discountTotal ));
				}
			}

			((TextView)findViewById(R.id.orderconfirm_lblGrandtotal)).setText(RegionConfig.getRegionPrice( orderSummary.total ) );			
			// Must run after the grand total is set, because the helper compares against that
			// view's text and hides the struck-through gross total when both are equal.
			setTextById( R.id.orderconfirm_lblGrandtotalOrg, R.id.orderconfirm_lblGrandtotal, RegionConfig.getRegionPrice( orderSummary.grossTotal ));
			
            // Wallet payments write the total to a separate view.
            if(this.payMethod != null && this.payMethod.equals("gw"))
            {
                ((TextView)findViewById(R.id.cc_grand_total_wallet)).setText(RegionConfig.getRegionPrice( orderSummary.total ));
            } else {
                // Any exception from looking up or writing cc_grand_total is ignored, so layouts
                // without that view still finish the summary.
                try{
                    ((TextView)findViewById(R.id.cc_grand_total)).setText(RegionConfig.getRegionPrice( orderSummary.total ));
                } catch ( Exception e ) {}
            }

            // The promo-code line is filled when a code exists and hidden otherwise; a layout
            // without the view is tolerated.
            TextView promocode_text = ((TextView)findViewById(R.id.orderconfirm_promocode_info));
            if (!TextUtils.isEmpty(orderSummary.promoCode) && (promocode_text != null)){
                promocode_text.setText(String.format(getResources().getString(R.string.payment_promocode_info), orderSummary.promoCode));
            } else if (promocode_text != null) {
                promocode_text.setVisibility(View.GONE);
            }

			// The promo overlay is shown only when the result carries order_confirmation_po with a
			// non-empty url.
			if(rtnOrderInfo != null && rtnOrderInfo.optJSONObject("order_confirmation_po") != null)
			{
				JSONObject orderconfirmPOObj = rtnOrderInfo.optJSONObject("order_confirmation_po");
				if( !TextUtils.isEmpty(orderconfirmPOObj.optString("url")) )
				{
					final String poUrl = orderconfirmPOObj.optString("url");
					// hasPoUrl keeps a URL from being shown twice. The history persists in
					// preferences until returnToHome removes it.
					if( !TextUtils.isEmpty(poUrl) && !hasPoUrl(poUrl))
					{
						// The Handler is created on the main thread in onResume, so the overlay
						// opens on the UI thread 1500 ms later.
						Handler handler =new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run()
							{
								if( poUrl != null )
								{
									// Anonymous subclass that supplies the overlay URL through
									// getUrl.
									PromoOverlayDialog promoOverlayDialog = new PromoOverlayDialog(OrderConfirmActivity.this)
									{
										@Override
										protected String getUrl()
										{
											return poUrl;
										}
									};
									promoOverlayDialog.setCancelable(true);
									// The URL is saved only when the overlay is actually shown. If
									// the activity is finishing by then, nothing is recorded and a
									// later resume can schedule it again.
									if(!isFinishing())
									{
										savePoUrl( poUrl );
										promoOverlayDialog.show();
									}
								}
							}
						},1500);
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Appends {"url": url} to the JSON array stored under orderconfirm_po_url_history, creating
	 * the array when the stored string is missing or empty. It does not filter duplicates;
	 * updateSummary checks hasPoUrl first. If the stored string fails to parse, the exception is
	 * printed and the preference is left unchanged.
	 */
	private void savePoUrl( String url)
	{
		if( TextUtils.isEmpty(url) )
		{
			Logger2.e(TAG, "isOrderConfirmPOExisted--->url==null!");
			return;
		}
		try
		{
			String content = AppPreferences.instance().getString( "orderconfirm_po_url_history", null );
			JSONArray jsArray;
			if( content != null && !content.isEmpty() )
			{
				jsArray = new JSONArray(content);
			}else
			{
				jsArray = new JSONArray();
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", url);

			jsArray.put( jsonObject );

			AppPreferences.instance().putString( "orderconfirm_po_url_history", jsArray.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows text struck through in target, unless source already shows the same trimmed text; in
	 * that case target is hidden. Source must be filled first. For example, a grand total of 7.00
	 * and gross 9.00 shows 9.00 struck through, while 7.00 and 7.00 hides the label.
	 */
	private void setTextById( int target, int source, String text )
	{
		if( ((TextView)findViewById( source )).getText().toString().trim().equals( text.trim() ))
		{
			findViewById( target ).setVisibility( View.INVISIBLE );
		}
		else
		{
			TextView targetView = (TextView)findViewById( target );
			if ( targetView != null )
			{
				targetView.setText( text );
				// The strike-through flag is OR-ed into the existing paint flags, so repeated
				// calls from onResume keep the same look.
				targetView.setPaintFlags( targetView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
			}
		}
	}

	/**
	 * Plain setter with no null check; the view must exist in the layout.
	 */
	private void setTextById( int target, String text )
	{
		((TextView)findViewById( target )).setText( text );
	}

	/**
	 * Inflates one item row and appends it to the detail list. The type argument is not read. Rows
	 * are only added, so calling this again for the same item duplicates the row.
	 */
	private void addDetailRow(int count, String type, String title, String price, String subTotal)
	{
		LinearLayout detailsListView = (LinearLayout)findViewById(R.id.orderconfirm_datail_list);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		// The row is inflated without a parent, so it has no LinearLayout params until addView
		// assigns default ones. That is why the params are read only after adding it.
		LinearLayout row = (LinearLayout)inflater.inflate(R.layout.common_cart_item_linearlayout, null);
		
		detailsListView.addView(row);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)row.getLayoutParams();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// 15 dp side margins converted to pixels with the display density. For example, density
		// 2.0 gives 30 px on each side.
		params.leftMargin = (int)(displayMetrics.density * 15);
		params.rightMargin = (int)(displayMetrics.density * 15);
		row.setLayoutParams(params);
		
		// count	
		TextView countText = (TextView)row.findViewById(R.id.lbCommonCount);
		if ( countText != null )
			countText.setText( String.valueOf(count) );
		
		// title
		TextView titleText = (TextView)row.findViewById(R.id.lblCommonSizeTitle);
		if ( titleText != null )
		{
			String titleTxt = title;
			// Multi-line size titles are flattened to one line for the row.
			titleTxt = titleTxt.replace("\n", " ");	
			titleText.setText( titleTxt );
		}
		
		// price
		TextView priceText = (TextView)row.findViewById(R.id.lblCommonPrice);
		if ( priceText != null )
		{
			if(orderSummary.grossTotal > orderSummary.total)
			{
			}
			priceText.setText( price );
			// The row is marked free by comparing the price string with the free label, ignoring
			// case. Both the price and the subtotal turn red on that single test.
			if( price.compareToIgnoreCase(getResources().getString(R.string.strFREE))== 0 )
			{
				priceText.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
			}
		}
		
		// subTotal
		TextView subTotalText = (TextView)row.findViewById(R.id.lblCommonAmount);		
		if ( subTotalText != null )
		{
			if(orderSummary.grossTotal > orderSummary.total)
			{
			}
			subTotalText.setText( subTotal );
			if( price.compareToIgnoreCase(getResources().getString(R.string.strFREE))== 0 )
			{
				subTotalText.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
			}
		}
	}

	/**
	 * Reads customerInfo and orderInfo from the server result, sets payMethod from the payments
	 * object, updates the account's address, selection and free count, and shows the order date. A
	 * missing customerInfo or orderInfo throws JSONException, which is printed and skips
	 * everything after it.
	 */
	private void handleOrderResult( JSONObject jsonObject )
	{
		try 
		{
			JSONObject jsCustomerInfo = jsonObject.getJSONObject("customerInfo");
			JSONObject jsOrderInfo = jsonObject.getJSONObject("orderInfo");
			JSONObject payments = jsOrderInfo.optJSONObject("payments");

            // get payment type
            if (payments != null) {
                // Keys are checked in a fixed order and each non-null one overwrites payMethod.
                // When several are present, the last match wins, with gw checked last. Without a
                // payments object, payMethod keeps the value set in onCreate.
                if (!payments.isNull("cc")) {
                    JSONObject jsCC = payments.getJSONObject("cc");
                    String lastFourDigits = jsCC.optString("cc_last4");
                    this.payMethod = "cc";
                }

                if (!payments.isNull("paypal")) {
                    this.payMethod = "paypal";
                }
                if (!payments.isNull("KlarnaAuth")) {
                    this.payMethod = "KlarnaAuth";
                }
                if (!payments.isNull("elv")) {
                    this.payMethod = "elv";
                }
                if (!payments.isNull("cab")) {
                    this.payMethod = "cab";
                }
                if (!payments.isNull("gw")) {
                    JSONObject jsCC = payments.getJSONObject("gw");
                    this.payMethod = "gw";
                    String lastFourDigits = jsCC.optString("cc_last4");
                    String googleWalletAccount = jsCC.optString("google_wallet_account");
                    String googleWalletDescription = jsCC.optString("google_wallet_description");
                }
            }

            // For the wallet payment the default-values address goes through
            // rememberGoogleWalletAddress; every other payment updates the stored shipping
            // address.
            if(this.payMethod != null && this.payMethod.equals("gw"))
            {
                Account.rememberGoogleWalletAddress( jsCustomerInfo.getJSONObject(Account.defaultValuesKey) );
            } else {
                // only need to remember address
                Account.updateShippingAddress(jsCustomerInfo.getJSONObject( Account.defaultValuesKey ));
            }

			// Selects the default address after the update, so later address pages start from it.
			Account.getAddressBook().setSelected(  Account.getAddressBook().getDefaultAddress() );

			// set the free count
			Account.updateFreeCount( jsCustomerInfo.getInt( Account.freeNumKey ) );

			try 
			{
                // The date is shown only when the key is present and not JSON null. Its own try
                // keeps a date failure from reaching the outer handler.
                if(!jsOrderInfo.isNull(DATE_ORDERED_KEY)) {
                    orderDate = jsOrderInfo.getString(DATE_ORDERED_KEY);
                    ((TextView)findViewById(R.id.lblOrderDate)).setText(orderDate);
                }
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On the first page of a normal order, back does nothing. It works after a holiday-card start
	 * and on later pages, where it returns to the previous confirmation page, which stays open
	 * after Next.
	 */
	public @Override void onBackPressed()
	{
		if ( startedByHolidayCard || pageIndex > 0)
		    super.onBackPressed();
	}
	
	/**
	 * Records the purchase against the current cart GUID before ClearCartItems runs. It then
	 * removes the promo-overlay history so later orders can show overlays again. CLEAR_TOP closes
	 * activities above an existing StartActivity, the extra tells it whether to jump to photo
	 * selection, and this screen finishes.
	 */
	private void returnToHome( boolean shouldGotoSelectPhoto )
	{
		CartChangeTracker.getInstance().saveCartChangedParams( Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_PURCHASED );

		//reset home page
		((PurpleRainApp)this.getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.BacktoHome_ResetUpsellOnly);
		AppPreferences.instance().remove("orderconfirm_po_url_history");
		Intent i = new Intent(this, StartActivity.class);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", shouldGotoSelectPhoto);
		this.startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		finish();		
	}

	/**
	 * Asks whether to send a copy of this order. No does nothing. Yes copies the cart order at
	 * most once per cart GUID, then opens the address or sign-in page that fits the account state.
	 */
	private void showSendCopyDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SEND_COPY_ALERT_TITLE);
		builder.setMessage(R.string.SEND_COPY_ALERT_BODY).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Nothing
			}
		}).setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				String guid = Cart.getInstance().getGuid();
				// The comparison ignores case. After copyOrder the new cart GUID is stored, so a
				// second Yes finds it equal and skips copying.
				if ( copiedOrderGuid.compareToIgnoreCase( guid ) != 0 )
				{
					Cart.getInstance().copyOrder();
					copiedOrderGuid = Cart.getInstance().getGuid();
				}			

				Intent i;
				// Logged in without an address goes to the new-address page. Logged in with an
				// address goes to the manage-address page with the duplicate action. Not logged in
				// goes to sign-in first.
				if ( Account.hasLogin() )
				{
					if ( !Account.hasAddress() )
					{
						i = new Intent( OrderConfirmActivity.this, EditAddressActivity.class );
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setAction( EditAddressActivity.newUserAction );
					}
					else
					{
						i = new Intent( OrderConfirmActivity.this, ManageAddressActivity.class );
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setAction( ManageAddressActivity.duplicateAction );
					}
				}
				else
				{
					i = new Intent(OrderConfirmActivity.this, SigninActivity.class);
					// ForwardPage is the manage-address class name with the package prefix
					// removed. For example,
					// com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity
					// becomes workflow.pages.addressbook.ManageAddressActivity.
					i.putExtra("ForwardPage", ManageAddressActivity.class.getName().replace("com.alnoro.freeprints.", "") );
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setAction( ManageAddressActivity.duplicateAction );
				}

				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same compare-then-strike logic as the three-argument setTextById, without a null check on
	 * the base view. The removed view must be filled before this is called.
	 */
	private void setOptionalPrice( int baseView, int removeddView, String regionprice )
	{
		if( ((TextView)findViewById( removeddView )).getText().toString().trim().equals( regionprice.trim() ))
		{
			findViewById( baseView ).setVisibility( View.INVISIBLE );
		}
		else
		{
			((TextView)findViewById( baseView )).setText(regionprice);
			((TextView)findViewById( baseView )).setPaintFlags(  ((TextView)findViewById( baseView )).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}

    /**
     * Shows the server's warning text with an OK button that only dismisses the dialog. Any
     * exception while building or showing it goes to ErrorReporter.
     */
    protected void showWarningDlg( String content )
    {
    	try
    	{
			AlertDialog.Builder dlg = new AlertDialog.Builder( this );
			dlg.setTitle( R.string.DLG_TITLE_WARNING_SMALL_PHOTO );

			dlg.setMessage( content ).setPositiveButton( R.string.TXT_OK, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();
				}
			} );
			AlertDialog alertDlg = dlg.create();
			alertDlg.show();
    	}
    	catch (Exception e)
    	{
    		ErrorReporter.sendExceptionToGA(e);
    	}
    }

	/**
	 * Formats orderInfo.orderID into the order-ID label and stores it under user_latest_order_id
	 * when it is non-empty. A missing key throws; the error is reported and nothing is stored.
	 */
	private void showOrderId(JSONObject jsonObject)
	{
		try 
		{
			String orderId = jsonObject.getJSONObject("orderInfo").getString("orderID");
			((TextView)findViewById(R.id.lblOrderID)).setText( String.format(RegionConfig.getString(R.string.strOrderSummaryFmt), orderId) );

			if( orderId != null && !orderId.isEmpty() )
			{
				AppPreferences.instance().putString( "user_latest_order_id", orderId );
			}
		}
		catch (Exception e)
		{
			ErrorReporter.sendExceptionToGA( e );
		}
	}

    /**
     * Returns true when the stored history already holds the URL, compared ignoring case. A
     * missing or empty history, or an unreadable stored string, returns false, so the overlay may
     * be shown.
     */
    private boolean hasPoUrl(String url)
	{
		if( TextUtils.isEmpty(url) )
		{
			Logger2.e(TAG, "isOrderConfirmPOExisted--->url==null!");
			return false;
		}
		try
		{
			String content = AppPreferences.instance().getString( "orderconfirm_po_url_history", null );
			if( content == null )
			{
				return false;
			}
			if( content.isEmpty() )
			{
				return false;
			}
			//判断是否保存了相同的url
			JSONArray jsOrderConfirmPOHistory = new JSONArray(content);
			for( int i=0;i<jsOrderConfirmPOHistory.length();i++)
			{
				// opt returns null past the end of the array. A non-object entry fails the cast,
				// and the catch then returns false.
				JSONObject jsObj = (JSONObject)jsOrderConfirmPOHistory.opt(i);
				if( jsObj != null )
				{
					String savedurl = jsObj.optString("url");
					if( !TextUtils.isEmpty(savedurl) && savedurl.equalsIgnoreCase(url) )
					{
						//表示已经保存了这个相同的url,返回true
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Builds the page once: picks the order record, loads the summary and result JSON, adds item
     * rows, decides onlyPcu and the send-copy and mug sections, then applies the order result.
     * Totals and shipping text are left to updateSummary in onResume.
     */
    @Override
    public    void    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NavigationHelper.CommonSetActionbarIcon(this);

        setContentView(R.layout.activity_orderconfirm);
        // Sets a 16 dp start inset on the toolbar, converted to pixels.
        getmToolbar().setContentInsetsRelative(AndroidUtils.dipToPixels(16),0);

        // dismiss upsell mode after purchase
        UpsellManager.getInstance().leaveUpsellMode();
        // remove my deals orders
        UpsellManager.getInstance().cleanMyDeals();

        // Without an intent there is no order data, so the screen closes at once.
        Intent i = getIntent();
        if ( i == null )
    	{
            finish();
            return;
    	}

        pageIndex = i.getIntExtra("INTENT_PAGE_INDEX", 0);
	    // get the cart order record
		LinkedList<Cart.OrderRecord> cartlist = Cart.getInstance().getOrderInfoList();
        // With several order records the title shows the page position. For example, pageIndex 1
        // of 3 records gives page 2 of 3.
        if ( cartlist != null && cartlist.size() > 1 )
            setTitle(String.format(RegionConfig.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, cartlist.size()));
        else
            setTitle(RegionConfig.getString(R.string.title_activity_orderconfirm));

		m_shippingTitleView = (TextView)this.findViewById(R.id.orderconfirm_shipping_title);
		m_shippingInfoView = (TextView)this.findViewById(R.id.order_summary_shippinginfo);

        regularTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);
        mediumTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);

        TextView txt = (TextView)findViewById(R.id.lblOrderID);
        // Each label gets the medium typeface only when both the view and the typeface exist.
        if(txt != null && mediumTypeface != null) txt.setTypeface(mediumTypeface);

        TextView txt2 = (TextView)findViewById(R.id.lblOrderDate);
        if(txt2 != null && mediumTypeface != null) txt2.setTypeface(mediumTypeface);

        TextView txt3 = (TextView)findViewById(R.id.order_confirme_thankyou);
        if(txt3 != null && mediumTypeface != null) txt3.setTypeface(mediumTypeface);

        TextView txt4 = (TextView)findViewById(R.id.orderconfirm_grandtotal_title);
        if(txt4 != null && mediumTypeface != null) txt4.setTypeface(mediumTypeface);

        TextView txt5 = (TextView)findViewById(R.id.orderconfirm_lblGrandtotal);
        if(txt5 != null && mediumTypeface != null) txt5.setTypeface(mediumTypeface);

        // tax
        m_lblTaxLinearLayout = (LinearLayout)this.findViewById(R.id.lblTaxLinearLayout);
        // Tax stays hidden until updateSummary decides, for US regions only.
        m_lblTaxLinearLayout.setVisibility(View.GONE);
        m_lblTax = (TextView)findViewById(R.id.orderconfirm_lblTax);
		
		String orderinfo = null;

		startedByHolidayCard = i.getBooleanExtra("isStartByHolidayCard", false);
		// The holiday-card flow always titles this page 2 of 2, overriding the title set above.
		if (startedByHolidayCard)
		{
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(String.format(RegionConfig.getString(R.string.TXT_HC_CONFIRM_TITLE), 2, 2));
		}
		
        // Multi-record path: the summary and result come from the cart's record at pageIndex. An
        // index past the end, or a record without a summary, closes the screen.
        if ( cartlist != null && cartlist.size() > 1 )
        {
            if ( pageIndex >= cartlist.size() )
            {
                finish();
                return;
            }

			Cart.OrderRecord orderRec = cartlist.get( pageIndex );
            orderSummary = orderRec.getOrderinfo();
            if ( orderSummary == null )
            {
                finish();
                return;
            }

            // Later pages show the up arrow so the user can step back through earlier records.
            if (pageIndex > 0)
		        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// orderinfo holds the record's raw result JSON string.
			orderinfo = orderRec.getResult();
			payMethod = orderRec.getResult();
            
            try 
            {
                // If parsing fails, rtnOrderInfo stays null or shippingMethod stays unset. The
                // page still renders, with standard shipping texts and no overlay or warning.
                rtnOrderInfo = new JSONObject(orderinfo);
                JSONObject ordInfo = rtnOrderInfo.getJSONObject("orderInfo");
                shippingMethod = ordInfo.optString("shippingMethod");
			}
            catch (Exception e)
			{
                e.printStackTrace();
			}

        }
        else
        {
			// get the summary
			orderSummary = (CartOrderSummary)i.getSerializableExtra("OrderSummary");
			if ( orderSummary == null )
			{
				finish();
				return;
			}

			orderinfo = getIntent().getStringExtra("orderInfo");
			payMethod = getIntent().getStringExtra("PayMethod");			
            
            try 
            {
                rtnOrderInfo = new JSONObject(orderinfo);
                JSONObject ordInfo = rtnOrderInfo.getJSONObject("orderInfo");
                shippingMethod = ordInfo.optString("shippingMethod");
            }
            catch (Exception e)
			{
                e.printStackTrace();
			}
        }
        
        // All item and upsell sections are built only when the summary carries a cartItems map.
        if ( orderSummary.cartItems != null )
        { 
            // add new cartItem to view
            for (SizeTypeController.SizeTypeDescription sizeTypeDescription: sizeTypeDescriptions) {
                String sizeType = sizeTypeDescription.sizeType;

                // add free row
                if ( sizeType.compareToIgnoreCase(SizeTypeController.sharedController().getFreeSizeType()) == 0 )
                {
                    if (orderSummary.cartItems.containsKey("Free" + sizeType)) {
                        CartItem item = orderSummary.cartItems.get("Free" + sizeType);
                        // Zero-quantity entries and size types without a description produce no
                        // row.
                        if (item.quantity > 0) {
                            SizeTypeController.SizeTypeDescription descripInfo = SizeTypeController.sharedController().findSizeTypeDescription(item.sizeType);
                            if (descripInfo != null) {
								String title = descripInfo.multiLineTitle;
                                String price = getResources().getString(R.string.strFREE);
                                String subTotal = price;

                                addDetailRow(item.quantity, sizeType, title, price, subTotal);
                            }
                        }
                    }
                }

                // add normal row
                if (orderSummary.cartItems.containsKey(sizeType)) {
                    CartItem item = orderSummary.cartItems.get(sizeType);
                    if (item.quantity > 0) {
                        SizeTypeController.SizeTypeDescription descripInfo = SizeTypeController.sharedController().findSizeTypeDescription(item.sizeType);
                        if (descripInfo != null) {
                            String title = descripInfo.multiLineTitle;

                            String price;
                            // Item price and amount use the same 0.001 free threshold as the
                            // totals.
                            if (item.price <= 0.001f) {
                                price = getResources().getString(R.string.strFREE);
                            } else {
                                price = RegionConfig.getRegionPrice( item.price );
                            }

                            String subTotal;
                            if (item.amount <= 0.001f) {
                                subTotal = getResources().getString(R.string.strFREE);
                            } else {
                                subTotal = RegionConfig.getRegionPrice( item.amount );
                            }

                            addDetailRow(item.quantity, sizeType, title, price, subTotal);
                        }
                    }
                }
            }

			// new upsell product display style
			String[] orderKeys = orderSummary.cartItems.keySet().toArray(new String[] {});
			for (int j=0; j<orderKeys.length; j++)
			{
				CartItem item = orderSummary.cartItems.get(orderKeys[j]);

				// outside deeplink and myDeals mode, upsell items are listed one by one
			    if (!item.upsold
                        && !UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom())
                        && !UpsellManager.UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellFrom()))
                {
                    if (SizeTypeController.isFrameUpsellType(orderKeys[j]) ||
                            SizeTypeController.isGiftBoxUpsellType(orderKeys[j]) ||
                            SizeTypeController.isCanvasUpsellType(orderKeys[j]) ||
                            SizeTypeController.isTShirtUpsellType(orderKeys[j]) ||
                            SizeTypeController.isPillowUpsellType(orderKeys[j]) ||
                            SizeTypeController.isPlateUpsellType(orderKeys[j]) ||
                            SizeTypeController.isWallFrameUpsellType(orderKeys[j]) ||
                            SizeTypeController.isPosterUpsellType(orderKeys[j]) ||
                            SizeTypeController.isMugUpsellType(orderKeys[j]) ||
						    SizeTypeController.isAcrylicUpsellType(orderKeys[j]) ||
                            SizeTypeController.isOrnamentUpsellType(orderKeys[j]) ||
                            SizeTypeController.isJournalUpsellType(orderKeys[j]) ||
                            SizeTypeController.isGroceryUpsellType(orderKeys[j]) ||
                            SizeTypeController.isPuzzleUpsellType(orderKeys[j]) ||
                            SizeTypeController.isToteUpsellType(orderKeys[j]))
                    {
                        // Overwrites the item's sizeType with the registry display name. This
                        // changes the CartItem held by orderSummary.
                        item.sizeType = UpsellProductRegistry.getInstance().getDisplayName(orderKeys[j]);
                        String title = item.caption;

                        String price;
                        if (item.price <= 0.001f) {
                            price = getResources().getString(R.string.strFREE);
                        } else {
                            price = RegionConfig.getRegionPrice(item.price);
                        }

                        String subTotal;
                        if (item.amount <= 0.001f) {
                            subTotal = getResources().getString(R.string.strFREE);
                        } else {
                            subTotal = RegionConfig.getRegionPrice(item.amount);
                        }

                        addDetailRow(item.quantity, title, title, price, subTotal);
                    }
                }
            }

            // display upsell types and hide SendCopy option
			onlyPcu = true;
			boolean hasPcu = false;
			LinkedHashMap<UpsellProductRegistry.UpsellType, CartItem> onlyPcuHashMap = new LinkedHashMap<>();
            for (int j=0; j<orderKeys.length; j++)
            {
				CartItem item = orderSummary.cartItems.get(orderKeys[j]);
                boolean itemShouldShow = true;
                if (item.upsold || UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom()) || UpsellManager.UpsellSource.isFromDrawer(UpsellManager.getInstance().getUpsellFrom())) // frameOnly and myDeals mode, only show the upsell item
                {
                    itemShouldShow = true;
                }
                else
                {
                    // the order holds more than upsell items
                    itemShouldShow = false;
					onlyPcu = false;
                }
                if (!itemShouldShow)
                    continue;

				// Upsell items are merged per UpsellType. The LinkedHashMap keeps the first-seen
				// type order for the rows.
				if (SizeTypeController.isFrameUpsellType(orderKeys[j]) || SizeTypeController.isEaselUpsellType(orderKeys[j]) || SizeTypeController.isGiftBoxUpsellType(orderKeys[j]) ||
						SizeTypeController.isCanvasUpsellType(orderKeys[j]) || SizeTypeController.isTShirtUpsellType(orderKeys[j]) || SizeTypeController.isPillowUpsellType(orderKeys[j]) ||
						SizeTypeController.isPlateUpsellType(orderKeys[j]) || SizeTypeController.isWallFrameUpsellType(orderKeys[j]) || SizeTypeController.isPosterUpsellType(orderKeys[j]) ||
						SizeTypeController.isMugUpsellType(orderKeys[j]) || SizeTypeController.isAcrylicUpsellType(orderKeys[j]) || SizeTypeController.isOrnamentUpsellType(orderKeys[j]) ||
						SizeTypeController.isJournalUpsellType(orderKeys[j]) || SizeTypeController.isGroceryUpsellType(orderKeys[j]) ||
						SizeTypeController.isPuzzleUpsellType(orderKeys[j]) || SizeTypeController.isToteUpsellType(orderKeys[j]) )
                {
					UpsellProductRegistry.UpsellType type = UpsellProductRegistry.getInstance().getUpsellType(orderKeys[j]);
					CartItem mergedUpsellItem = onlyPcuHashMap.get(type);
					if (mergedUpsellItem == null)
					{
						mergedUpsellItem = new CartItem();
					}
					int amount = item.quantity;
					// merge upsell item
					if( (mergedUpsellItem.sizeType==null) || (mergedUpsellItem.sizeType.length()<=0) )
					{
						// The merged sizeType comes from the first item of each type. Quantity,
						// discount and amount are summed, while caption and price come from the
						// last item merged. For example, two mug items of quantity 1 and amount 10
						// and quantity 2 and amount 20 give one row with quantity 3 and amount 30.
						mergedUpsellItem.sizeType = orderKeys[j];
					}
					mergedUpsellItem.quantity += item.quantity;
					mergedUpsellItem.discountAmount += item.discountAmount;
					mergedUpsellItem.amount += item.amount;
					mergedUpsellItem.caption = item.caption;
					mergedUpsellItem.caption = item.caption;
					mergedUpsellItem.price = item.price;
					onlyPcuHashMap.put(type, mergedUpsellItem);
					hasPcu = true;
                }
            }

            // if has PCU, display PCU notice.
            if ((hasPcu == true) && RegionConfig.isUS())
            {
                TextView m_lblPCUText = (TextView)findViewById(R.id.orderconfirm_PCU_info);
                if(m_lblPCUText != null && regularTypeface != null) m_lblPCUText.setTypeface(regularTypeface);
                m_lblPCUText.setVisibility(View.VISIBLE);
                m_lblPCUText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
            }

            // One row per merged upsell type, with the caption used as the title.
            if (onlyPcuHashMap.size() > 0)
			{
				Set<UpsellProductRegistry.UpsellType> keys = onlyPcuHashMap.keySet();
				for (UpsellProductRegistry.UpsellType key : keys)
				{
					CartItem upsellItem = onlyPcuHashMap.get(key);

					String upsellTxt = upsellItem.caption;

					String price = "", subTotal = "";
					if (upsellItem.price <= 0.001f) {
						price = getResources().getString(R.string.strFREE);
					} else {
						price = RegionConfig.getRegionPrice(upsellItem.price);
					}
					if (upsellItem.amount <= 0.001f) {
						subTotal = getResources().getString(R.string.strFREE);
					} else {
						subTotal = RegionConfig.getRegionPrice(upsellItem.amount);
					}

					addDetailRow(upsellItem.quantity, upsellTxt, upsellTxt, price, subTotal);
				}
            }

            LinearLayout sendCopyGroup = (LinearLayout) findViewById(R.id.order_confirme_sendcopy_group);
            // Send-copy is offered only when the order holds more than upsell items.
            if (!onlyPcu) {
                if (sendCopyGroup != null) sendCopyGroup.setVisibility(View.VISIBLE);
                Button m_btnCopyOrder = (Button)findViewById(R.id.order_confirme_command_sendcopy);
                if (m_btnCopyOrder != null) m_btnCopyOrder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showSendCopyDialog();
                    }
                });
            }else
            {
                if (sendCopyGroup != null) sendCopyGroup.setVisibility(View.GONE);
            }

            // The mug section is hidden by default and shown only for a deeplink upsell source. In
            // that case send-copy and the PCU notice are hidden.
            LinearLayout mugConfirmLayout = (LinearLayout) findViewById(R.id.layout_mug);
            mugConfirmLayout.setVisibility(View.GONE);
			if (UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom()))
            {
                if (sendCopyGroup != null) sendCopyGroup.setVisibility(View.GONE);
                mugConfirmLayout.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.orderconfirm_PCU_info)).setVisibility(View.GONE);

                LinearLayout mugConfirmInfoLayout = (LinearLayout) findViewById(R.id.layout_mug_info);
                // With free prints left, three notice lines are filled from RemoteConfig texts.
                // "%@" becomes the account first name, and "%d" becomes the free count. A count of
                // 1 uses the part2 key and other counts use part2_s, so a count of 3 gives part2_s
                // with "%d" replaced by 3.
                if (Account.getFreeCount() > 0) {
                    mugConfirmInfoLayout.setVisibility(View.VISIBLE);
                    TextView mugLine3Text = (TextView)findViewById(R.id.text_line_3);
                    LinearLayout mugLine2Layout = (LinearLayout) findViewById(R.id.layout_text_2);
                    TextView mugLine2Text2 = (TextView)findViewById(R.id.text_line_2_2);
                    TextView mugLine2Text1 = (TextView)findViewById(R.id.text_line_2_1);
                    TextView mugLine2Text3 = (TextView)findViewById(R.id.text_line_2_3);
                    TextView mugLine1Text = (TextView)findViewById(R.id.text_line_1);
                    if (RemoteConfig.getmMugConfirmNoticeTexts() != null) {
                        mugLine1Text.setText(RemoteConfig.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line1").replace("%@", Account.getAccountFirstName()));
                        mugLine2Text1.setText(RemoteConfig.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part1"));
                        if (Account.getFreeCount() == 1) mugLine2Text2.setText(RemoteConfig.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part2").replace("%d", String.valueOf(Account.getFreeCount())));
                        else mugLine2Text2.setText(RemoteConfig.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part2_s").replace("%d", String.valueOf(Account.getFreeCount())));
                        mugLine2Text3.setText(RemoteConfig.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part3"));
                        mugLine3Text.setText(RemoteConfig.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line3"));
                    }
                } else {
                    mugConfirmInfoLayout.setVisibility(View.GONE);
                }

                // The order-prints button leaves through returnToHome and asks the start page to
                // open photo selection.
                AppCompatButton orderPrintsButton = (AppCompatButton) findViewById(R.id.button_order_prints);
                orderPrintsButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						returnToHome(true);

					}
				});
            }
		}

		// handleOrderResult runs before showOrderId and overwrites payMethod before onResume calls
		// updateSummary. A null rtnOrderInfo throws here, and the catch leaves the order ID and
		// date unset.
		try
		{
			handleOrderResult( rtnOrderInfo );

			showOrderId( rtnOrderInfo );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		TextView email = (TextView)findViewById(R.id.order_summary_email);
		if (email != null)
			email.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

	}

    /**
     * Shows Next while more order records follow this page, otherwise Done. For example, pageIndex
     * 0 with 2 records shows Next, and pageIndex 1 shows Done.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean isNext = ((pageIndex + 1) < Cart.getInstance().getOrderInfoList().size());
        NavigationHelper.CommonMenuCreation(menu, isNext ? R.string.TXT_NEXT : R.string.TXT_DONE, -1);
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item leaves without asking for photo selection.
        if (item.getItemId() == R.string.navigate_home) {
            returnToHome(false);
            return true;
        } else if (item.getItemId() == R.id.navigate_next) {
            // If there are more items, we popup the next holiday card or create standard order confirmation activity
            if ( (pageIndex + 1) < Cart.getInstance().getOrderInfoList().size() )
            {
                // The next record opens either the holiday-card confirm screen, which receives the
                // raw result JSON, or a new instance of this screen, which reads the record from
                // the cart by index. This screen stays open underneath.
                Cart.OrderRecord order = Cart.getInstance().getOrderInfoList().get(pageIndex + 1);
                int animId = R.anim.fade_in;
                if (order.isHolidayCard())
                {
                    Intent intent = new Intent(this, HolidayCardConfirmActivity.class);
                    intent.putExtra("orderInfo", order.getResult());
                    intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    animId = R.anim.slide_in_right;
                } else
                {
                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    animId = R.anim.fade_in;
                }

                overridePendingTransition( animId, R.anim.no_animation );
            }
            else
                {
                // On the last page, a deeplink upsell source records the purchase and forces the
                // app home. Otherwise the rewards page is shown for the order-summary entry point.
                if (UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellFrom())) {
                    CartChangeTracker.getInstance().saveCartChangedParams( Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_PURCHASED );
                    OrderActionHelper.getInstance().forceToHomeAndClean(this);
                } else {
                    RewardsManager.getInstance().showRewardsInsteadOfInvitePage(this, RewardsManager.EntryPoint.ORDER_SUMMARY, "");
                }
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow follows the same rule as back. On a blocked first page it falls through
            // to the superclass handler.
            if (startedByHolidayCard || pageIndex > 0)
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected    void    onPause()
	{
		super.onPause();
	}

	/**
	 * Called when the address book refreshes. It dismisses any showing progressDialog and clears
	 * the reference, then reopens the send-copy dialog when an address now exists.
	 */
	@Override
	@SuppressLint("ShowToast")
	public void onRefreshed() 
	{
		try 
        {
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
                progressDialog = null;
			}
            
		} 
        catch (Exception e)
		{
			e.printStackTrace();
		}
        
        try 
        {
			if ( Account.hasAddress() )
				showSendCopyDialog();
			else
			{
				CustomToast.makeText( this, R.string.COPY_ORDER_FAILED, Toast.LENGTH_LONG );
			}
            	
		} catch (Exception e)
		{
			e.printStackTrace();
		} 
	}
	
	/**
	 * Sends several tracking views, refreshes the summary and shows any server warning. Because
	 * this runs on every resume, the warning dialog appears again each time the screen returns to
	 * the foreground.
	 */
	@Override
	protected    void    onResume()
	{
		TrackerHelper.sendTaplyticsView(this, "CreateOrder-OrderConfirm");
		TrackerHelper.sendView(this, "sc_order_confirm");
		TrackerHelper.sendView(this, "and_order_confirm");
		TrackerHelper.sendView(this, "com_order_confirm");

	    updateSummary();
	    
        if( rtnOrderInfo != null && rtnOrderInfo.has("warning") )
        {
        	showWarningDlg( rtnOrderInfo.optString("warning", "") );
        }

		super.onResume();
	}

	/**
	 * Any configuration change locks the screen to portrait. Failures are passed to ErrorReporter
	 * instead of being thrown.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch( Exception e )
        {
            ErrorReporter.error( e.toString() );
        }

        return ;
    }
}
