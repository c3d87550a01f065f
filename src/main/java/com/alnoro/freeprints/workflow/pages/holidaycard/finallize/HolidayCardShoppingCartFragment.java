/*
 * Drives the holiday card checkout cart screen: it shows the card line, subtotal, shipping, tax,
 * discount, gift card and total, and lets the user pick standard, expedited or overnight shipping
 * before moving on to payment or sign-in. Each shipping, upsell or gift card change writes its
 * choice into the HolidayCardCart singleton and calls forceUpdatePrice, which locks the controls
 * through hold(true) and calls askForServerCalc. afterQueryOrderInfo unlocks them with
 * hold(false), sorts the returned shipping methods into the three shipping fields by service level
 * and calls update to redraw every amount. onStart runs updateOrder, which syncs the switches from
 * the cart, fills in the address and starts the first price query.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.finallize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.addressbook.HolidayCardManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.OrderInfo;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.payment.IForceUpdatePrice;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartProductListActivity;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends AbstractCheckoutFragment, from which it uses orderInfo, pendingItems, priceQueryFailed,
 * UploadItem and askForServerCalc, and exposes its price refresh as forceUpdatePrice through
 * IForceUpdatePrice.
 */
public class HolidayCardShoppingCartFragment extends AbstractCheckoutFragment implements IForceUpdatePrice {

    protected Button continueButton;
    protected TextView promoCodeText;
    protected ViewGroup promoCodeContainer;
    protected TextView shippingHandleText;
    protected SwitchCompat upgradeShippingSwitch;
    protected LinearLayout upgradeShippingLayout;
    protected View upgradeShippingTopDivider;
    protected View upgradeShippingDivider;
    protected SwitchCompat overnightSwitch;
    protected LinearLayout overnightLayout;
    protected View overnightDivider;
    protected TextView emptyCartText;
    protected LinearLayout cartTopLayout;
    private LinearLayout taxLayout;
    private TextView taxText;
    protected TextView nameText;
    protected TextView addressText;
    protected ImageView editImage;
    protected LinearLayout upsellContainer;
    private LinearLayout arriveLayout;
    /**
     * Upsell rows keyed by UploadItem.itemId; update keeps an entry only for pending items flagged
     * isFailed and removes the view of every other key.
     */
    private HashMap<String, LinearLayout> upsellViews = new HashMap<String, LinearLayout>();
    protected MenuItem nextMenuItem;
    private Typeface typeface = null;
    /**
     * Cart line views keyed by the template caption passed to fillCartItem; openUploadActivity
     * clears this map together with the views, so the next update inflates a fresh line.
     */
    private HashMap<String, LinearLayout> cartItemViews = new HashMap<String, LinearLayout>();
    private ManageAddressActivity.Mode mode = ManageAddressActivity.Mode.ACTION_NORMAL;
    private boolean isNewUser = false;
    /**
     * Current shipping choice as 1, 2 or 3, which this class treats as standard, expedited and
     * overnight; updateOrder reloads it from the cart, the switch handlers set it, and
     * showBottomCtrls writes it back to the cart.
     */
    private int shippingLevel = 1;
    /**
     * Filled in afterQueryOrderInfo from the shipping methods of service level 1, 2 and 3; each
     * stays null until a successful query has returned a method of that level.
     */
    private OrderInfo.ShippingMethodEntity standardShipping = null;
    private OrderInfo.ShippingMethodEntity expeditedShipping = null;
    private OrderInfo.ShippingMethodEntity overnightShipping = null;
    /**
     * Tap count and start time of the current five-tap window on the toolbar subtitle;
     * lastClickTime marks the first tap of the window, not the latest one.
     */
    private int  clickCount   = 0;
    private long lastClickTime= 0;
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                                 //
    // Implementation Part                                                                                             //
    //                                                                                                                 //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////// Overide Methods /////////
    @Override
    public void onResume(){
        super.onResume();
        try {
            if(promoCodeContainer != null) {
                // The promo code box shows when the remote toggle is on or when the hidden
                // five-tap gesture has set PurpleRainApp.isRefreshing; the check runs on every
                // resume, so it follows the current remote value.
                promoCodeContainer.setVisibility(PurpleRainApp.isRefreshing || RemoteConfig.getTogglePromoCode() ? View.VISIBLE : View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStart() {
        // By onStart the views from onCreateView are bound, so updateOrder can write into them and
        // start the price query.
        updateOrder();
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check the toggle
        if(getActivity()!=null && getActivity() instanceof FBYActivity) {
            Toolbar mToolbar = ((FBYActivity) getActivity()).getmToolbar();
            if (mToolbar != null) {
                TextView title = (TextView) mToolbar.findViewById(R.id.home_subtitle);
                if (title != null) {
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long curTime = System.currentTimeMillis();
                            // five taps within 30 seconds show the promo code container
                            if( clickCount <= 0 || curTime - lastClickTime > 30000L){
                                clickCount = 0;
                                lastClickTime = curTime;
                            }
                            if( curTime - lastClickTime < 30000L ){
                                clickCount ++;
                                if(clickCount >= 5 ){
                                    PurpleRainApp.isRefreshing = true;
                                    promoCodeContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Any exception while building the view is sent to ErrorReporter, and null is returned
            // in place of the view.
            View rootView = inflater.inflate(R.layout.holidaycard_fragment_wallet_shoppingcart, container, false);
            // Clears priceQueryFailed, which continueOperation checks before leaving for payment.
            priceQueryFailed = false;
            setHasOptionsMenu(true);

            continueButton = (Button) rootView.findViewById(R.id.btnContinue);
            continueButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    continueOperation();
                }});

            promoCodeContainer = (ViewGroup)rootView.findViewById(R.id.container_promo_code);
            promoCodeText = (TextView)rootView.findViewById(R.id.text_promo_code);
            // The promo link is underlined and anti-aliased, then hidden; the container around it
            // is shown or hidden separately, in onResume and by the tap gesture.
            promoCodeText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            promoCodeText.getPaint().setAntiAlias(true);
            if((promoCodeText!=null)) {
                promoCodeText.setVisibility(View.GONE);
            }


            shippingHandleText=(TextView) rootView.findViewById(R.id.lblshippinghandle);
            upgradeShippingSwitch = (SwitchCompat)rootView.findViewById(R.id.chkUpgradeShipping);
            // SwitchCompat has already flipped its checked state when onClick runs, so isChecked
            // here is the new choice: checked means expedited, unchecked means standard. The
            // switch disables itself until hold(false) re-enables it after the price query.
            upgradeShippingSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeShippingSwitch.setEnabled(false);
                    if(upgradeShippingSwitch.isChecked())
                    {
                        HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kExpeditedShipping);
                        if(expeditedShipping != null) {
                            shippingHandleText.setText(expeditedShipping.getCaption());

                            setTextById(R.id.payment_txtUpgrade, parenthesize(expeditedShipping.getCaption_est_business_days()));
                            setViewVisible(R.id.payment_txtUpgrade, true);
                        }
                        shippingLevel = HolidayCardCart.kExpeditedShipping;
                        // Expedited and overnight exclude each other, so turning expedited on
                        // clears the overnight switch.
                        if( overnightSwitch != null && overnightSwitch.isChecked()) {
                            overnightSwitch.setChecked(false);
                        }
                    }
                    else
                    {
                        HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kStandardShipping);
                        if(standardShipping != null) {
                            shippingHandleText.setText(standardShipping.getCaption());

                            setTextById(R.id.payment_txtUpgrade, parenthesize(standardShipping.getCaption_est_business_days()));
                            setViewVisible(R.id.payment_txtUpgrade, true);
                        }
                        shippingLevel = HolidayCardCart.kStandardShipping;
                    }
                    // Every branch ends in a server price query, because the shipping level
                    // changes the shipping amount and the total.
                    forceUpdatePrice(false);
                }
            });

            upsellContainer=(LinearLayout) rootView.findViewById(R.id.upsellLayout);

            upgradeShippingTopDivider = rootView.findViewById(R.id.divier_upgreadingshipping_top);
            upgradeShippingLayout = (LinearLayout) rootView.findViewById(R.id.upgrade_shipping_relative);
            upgradeShippingDivider = rootView.findViewById(R.id.divier_upgreadingshipping);
            overnightDivider = rootView.findViewById(R.id.divier_select_matte_relative);

            if(upgradeShippingLayout!=null) {
                // Tapping the row does not toggle the switch first, so isChecked here is the old
                // state: a checked switch means the user is leaving expedited for standard, and an
                // unchecked one means moving to expedited. The handler then sets the switch itself
                // to match.
                upgradeShippingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upgradeShippingLayout.setEnabled(false);
                        if(upgradeShippingSwitch.isChecked())
                        {
                            HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kStandardShipping);
                            if(standardShipping != null) {
                                shippingHandleText.setText(standardShipping.getCaption());
                                setTextById(R.id.payment_txtUpgrade, parenthesize(standardShipping.getCaption_est_business_days()));
                                setViewVisible(R.id.payment_txtUpgrade, true);
                            }
                            upgradeShippingSwitch.setChecked(false);
                            shippingLevel = HolidayCardCart.kStandardShipping;
                        }
                        else
                        {
                            HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kExpeditedShipping);
                            if(expeditedShipping != null) {
                                shippingHandleText.setText(expeditedShipping.getCaption());
                                setTextById(R.id.payment_txtUpgrade, parenthesize(expeditedShipping.getCaption_est_business_days()));
                                setViewVisible(R.id.payment_txtUpgrade, true);
                            }
                            upgradeShippingSwitch.setChecked(true);
                            if( overnightSwitch.isChecked()) {
                                overnightSwitch.setChecked(false);
                            }

                            shippingLevel = HolidayCardCart.kExpeditedShipping;
                        }
                        forceUpdatePrice(false);
                    }
                });
            }
            overnightLayout =  (LinearLayout) rootView.findViewById(R.id.select_shipovernight_linear);
            overnightSwitch = (SwitchCompat) rootView.findViewById(R.id.chkselectShipOvernightChk);
            if(overnightLayout!=null)
            {
                // Same pattern as the expedited row: the old checked state decides, so a switch
                // that is on drops back to standard, and one that is off moves to overnight and
                // clears expedited.
                overnightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						overnightLayout.setEnabled(false);
                        if(overnightSwitch.isChecked())
                        {
                            HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kStandardShipping);
                            if(standardShipping != null) {
                                shippingHandleText.setText(standardShipping.getCaption());
                                setTextById(R.id.payment_txtUpgrade, parenthesize(standardShipping.getCaption_est_business_days()));
                                setViewVisible(R.id.payment_txtUpgrade, true);
                            }
                            overnightSwitch.setChecked(false);
                            shippingLevel = HolidayCardCart.kStandardShipping;
                        }
                        else
                        {
                            HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kOvernightShipping);
                            if(overnightShipping != null) {
                                shippingHandleText.setText(overnightShipping.getCaption());
                                setTextById(R.id.payment_txtUpgrade, parenthesize(overnightShipping.getCaption_est_business_days()));
                                setViewVisible(R.id.payment_txtUpgrade, true);
                            }
                            overnightSwitch.setChecked(true);
                            if( upgradeShippingSwitch.isChecked()) {
                                upgradeShippingSwitch.setChecked(false);
                            }
                            shippingLevel = HolidayCardCart.kOvernightShipping;
                        }

                        forceUpdatePrice(false);
                    }
                });

                // Like the expedited switch, this reads the already flipped state; turning it off
                // returns to standard, not to expedited.
                overnightSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        overnightSwitch.setEnabled(false);
                        if(overnightSwitch.isChecked())
                        {
                            HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kOvernightShipping);
                            if(overnightShipping != null ) {
                                shippingHandleText.setText(overnightShipping.getCaption());
                                setTextById(R.id.payment_txtUpgrade, parenthesize(overnightShipping.getCaption_est_business_days()));
                                setViewVisible(R.id.payment_txtUpgrade, true);
                            }
                            shippingLevel = HolidayCardCart.kOvernightShipping;
                            if( upgradeShippingSwitch != null && upgradeShippingSwitch.isChecked()) {
                                upgradeShippingSwitch.setChecked(false);
                            }
                        }
                        else
                        {
                            HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kStandardShipping);
                            if(standardShipping != null) {
                                shippingHandleText.setText(standardShipping.getCaption());
                                setTextById(R.id.payment_txtUpgrade, parenthesize(standardShipping.getCaption_est_business_days()));
                                setViewVisible(R.id.payment_txtUpgrade, true);
                            }
                            shippingLevel = HolidayCardCart.kStandardShipping;
                        }
                        forceUpdatePrice(false);
                    }
                });
            }
            emptyCartText = (TextView) rootView.findViewById(R.id.no_products_subtotal);
            cartTopLayout = (LinearLayout) rootView.findViewById(R.id.shopping_cart_top_layout);

            // scheduleReconnect is true only when at least one cart item is a pure caption or has
            // a photo item; otherwise the empty-cart text replaces the whole cart layout.
            if(!scheduleReconnect()){
                emptyCartText.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                emptyCartText.setText(getResources().getText(R.string.empty_shopping_cart));
            }else{
                emptyCartText.setVisibility(View.GONE);
                cartTopLayout.setVisibility(View.VISIBLE);
            }

            taxLayout = (LinearLayout) rootView.findViewById(R.id.lblTaxLinearLayout);
            // The tax row starts hidden; update shows it only in the US region and only for a
            // non-zero sales tax.
            taxLayout.setVisibility(View.GONE);
            taxText   = (TextView)rootView.findViewById(R.id.lblTax);
            nameText  = (TextView)rootView.findViewById(R.id.text_name);
            addressText = (TextView)rootView.findViewById(R.id.text_address);
            editImage   = (ImageView)rootView.findViewById(R.id.image_edit);
            editImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // A new user is sent back with onBackPressed; any other user opens the holiday
                    // card address manager.
                    if (isNewUser) {
                        getActivity().onBackPressed();
                    } else {
                        // Edit address
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), HolidayCardManageAddressActivity.class);
                        intent.setAction(HolidayCardManageAddressActivity.ACTION_MANAGE_ADDRESS);
                        // The activity, not the fragment, starts the address manager for a result
                        // with request code 998, so the result is delivered to the host activity's
                        // onActivityResult.
                        getActivity().startActivityForResult(intent, 998);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                }
            });
            editImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint({ "NewApi", "ClickableViewAccessibility" })
                public boolean onTouch(View v, MotionEvent event) {
                    // Dims the edit icon to half opacity while pressed and restores it on release;
                    // before Honeycomb the int overload takes 0 to 255, so 125 and 255 roughly
                    // match 0.5 and 1.0.
                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                            editImage.setAlpha((float) 0.50);
                        }else{
                            editImage.setAlpha(125);
                        }
                    }else if(event.getAction()==MotionEvent.ACTION_UP){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            editImage.setAlpha((float) 1);
                        }else{
                            editImage.setAlpha(255);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the click listener above
                    // still fires.
                    return false;
                }
            });

            // The exceed label is stretched across the row, centered, given white background and
            // black text, then hidden.
            TextView exceedLbl = (TextView) rootView.findViewById(R.id.lblexceed);
            if((exceedLbl!=null)){
                LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) exceedLbl.getLayoutParams();
                if(params!=null){
                    params.width = LinearLayout.LayoutParams.FILL_PARENT;
                    params.gravity=Gravity.CENTER;
                    exceedLbl.setLayoutParams(params);
                }
                exceedLbl.setBackgroundResource(R.color.clrWhite);
                exceedLbl.setTextColor(getResources().getColor(R.color.clrBlack));
                exceedLbl.setText(R.string.TXT_CHANGE_ORDER_PROMPT);
                exceedLbl.setVisibility(View.GONE);
            }

            TextView cartItemTitle = (TextView) rootView.findViewById(R.id.cart_item_title);
            if((cartItemTitle!=null)){
                cartItemTitle.setText(R.string.TXT_PRODUCT);
            }

            arriveLayout = (LinearLayout) rootView.findViewById(R.id.arrive_linearlayout);

            return rootView;
        }
        catch ( Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no qualifying cart item no menu is added, so nextMenuItem stays null and the later
        // null checks skip it.
        if(!scheduleReconnect()){
            return;
        }
        // The next item copies the continue button's enabled state, so a menu rebuilt during a
        // price query stays locked as well.
        nextMenuItem = NavigationHelper.CommonMenuCreation(menu, R.string.navigate_next, -1);
        if(continueButton != null && nextMenuItem != null) {
            if (continueButton.isEnabled()){
                nextMenuItem.setEnabled(true);
            } else {
                nextMenuItem.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning false for home lets the host activity handle up navigation.
        if (item.getItemId() == android.R.id.home) {
            return false;
        }
        if (item.getItemId() == R.id.navigate_next) {

            continueOperation();
        }
        else if(item.getItemId() == R.string.str_item_list) {

            openCartProductList();
        }
        else
        {
            return false;
        }
        return true;

    }

    ///////////////////////////////////

    @SuppressLint("NewApi")
    public void setMode(ManageAddressActivity.Mode mode) {
        this.mode = mode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getActivity().supportInvalidateOptionsMenu();
        } else {
            getActivity().invalidateOptionsMenu();
        }
    }

    ///////// Public Methods ///////////
    public void setNewUserFlag (boolean newflag){
        isNewUser = newflag;
    }

    /**
     * Runs on each onStart. An empty cart gets the empty text and no query. Otherwise the switches
     * are synced to the cart's level, the matching caption and arrival text are shown, the address
     * is refreshed, the cart line views are cleared and a new price query is started.
     */
    public void updateOrder()
    {
        try {
            if(!scheduleReconnect()){
                emptyCartText.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                emptyCartText.setText(getResources().getText(R.string.empty_shopping_cart));
                return;
            }
            // The cart singleton holds the level across screens: 2 checks expedited, 3 checks
            // overnight, 1 clears both, and any other value leaves the switches as they are.
            shippingLevel = HolidayCardCart.getInstance().getShippingServiceLevel();
            if (shippingLevel == 2) {
                if (upgradeShippingSwitch != null) {
                    upgradeShippingSwitch.setChecked(true);
                }
                if (overnightSwitch != null) {
                    overnightSwitch.setChecked(false);
                }
            } else if (shippingLevel == 3) {
                if (overnightSwitch != null) {
                    overnightSwitch.setChecked(true);
                }
                if (upgradeShippingSwitch != null) {
                    upgradeShippingSwitch.setChecked(false);
                }
            } else if (shippingLevel == 1) {
                if (overnightSwitch != null) {
                    overnightSwitch.setChecked(false);
                }
                if (upgradeShippingSwitch != null) {
                    upgradeShippingSwitch.setChecked(false);
                }
            }
            // On the first run of a fragment instance the three shipping fields are still null, so
            // no caption is written here; showBottomCtrls writes it once a query has filled them.
            List<OrderInfo.ShippingMethodEntity> shippingList = orderInfo.getShippingMethodEntities();

            // Writing the level back normalises it: any value other than 2 or 3 is stored as
            // standard.
            switch (shippingLevel) {
                case 2:
                    HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kExpeditedShipping);
                    if (shippingList != null && expeditedShipping != null) {
                        shippingHandleText.setText(expeditedShipping.getCaption());
                        if (shippingList != null) {
                            setTextById(R.id.payment_txtUpgrade, parenthesize(expeditedShipping.getCaption_est_business_days()));
                            setViewVisible(R.id.payment_txtUpgrade, true);
                        }
                    }
                    break;
                case 3:
                    HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kOvernightShipping);
                    if (shippingList != null && overnightShipping != null) {
                        shippingHandleText.setText(overnightShipping.getCaption());
                        if (shippingList != null) {
                            setTextById(R.id.payment_txtUpgrade, parenthesize(overnightShipping.getCaption_est_business_days()));
                            setViewVisible(R.id.payment_txtUpgrade, true);
                        }
                    }
                    break;
                default:
                    HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kStandardShipping);
                    if (shippingList != null && standardShipping != null) {
                        shippingHandleText.setText(standardShipping.getCaption());
                        if (standardShipping != null) {
                            setTextById(R.id.payment_txtUpgrade, parenthesize(standardShipping.getCaption_est_business_days()));
                            setViewVisible(R.id.payment_txtUpgrade, true);
                        }
                    }
                    break;
            }

            this.updateSelectedShippingToInfo();
            // Removes the existing cart line views so that update builds them anew with fresh
            // prices.
            openUploadActivity();

            forceUpdatePrice(false);
        }
        catch (Exception e)
        {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Redraws all amounts from orderInfo after a successful query. For the card line it looks for
     * the price tier whose minQty equals the card quantity, formats that tier's total retail price
     * and the order subtotal, and falls back to server subtotals when no tier matches. It then
     * refreshes upsell rows, shipping, tax, discount, gift card and total, and may show a promo
     * overlay once.
     */
    protected void update() {
        String subtotal = "";

        if(orderInfo!=null){
            HolidayCardCart.CardItem cardItem = HolidayCardCart.getInstance().getSelectedCardItem();
            orderInfo.getPrices().getSubtotal();

            if( cardItem != null ) {
                String avgPrice = "";
                String tmpID = cardItem.getTemplateId();
                CardTemplate template = HolidayCardTemplateManager.getInstance().getHolidayCardTemplate(tmpID);
                // The placeholder texts stay only when the template is missing or lacks a name or
                // caption; a product name from the first order item takes precedence over the
                // template's.
                String productName = "Product Name";
                String caption = "Caption";
                if (template != null) {
                    if (template.getProductName() != null) {
                        productName = template.getProductName();
                    }
                    if (template.getCaption() != null) {
                        caption = template.getCaption();
                    }
                }

                if(orderInfo.getItems()!=null && orderInfo.getItems().size()>0 && !TextUtils.isEmpty(orderInfo.getItems().get(0).getProduct_name())){
                    productName = orderInfo.getItems().get(0).getProduct_name();
                }

                try {
                    // A null template makes getOptionID throw inside this try, which leaves both
                    // strings empty and leads to the fallback below.
                    PriceTable.QuantityPrice[] priceset = PriceTable.getPriceList(template.getOptionID(), cardItem.getDieCutId());
                    for (PriceTable.QuantityPrice qatPrice : priceset) {
                        // Only an exact match counts: with tiers at 25 and 50 and a quantity of
                        // 30, no tier matches and the server subtotals are used instead.
                        if (qatPrice.minQty == cardItem.getQuantity()) {
                            DecimalFormatSymbols symbols = null;
                            try {
                                Locale currentLocal = Locale.getDefault();
                                symbols = new DecimalFormatSymbols(currentLocal);
                                // The decimal separator is forced to '.' so that Float.valueOf can
                                // parse the text; in a locale that uses a comma, 12.5 would
                                // otherwise format as 12,5 and fail to parse.
                                symbols.setDecimalSeparator('.');
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                                symbols = null;
                            }

                            DecimalFormat decimalFormat = null;
                            if (symbols != null) {
                                // The pattern keeps at most two fractional digits and no required
                                // integer digit: 24.999 rounds to 25, 12.5 stays 12.5, and 0.5
                                // becomes .5, which Float.valueOf still reads.
                                decimalFormat = new DecimalFormat(".##", symbols);
                            } else {
                                decimalFormat = new DecimalFormat(".##");
                            }
                            String freightCostStr = decimalFormat.format(qatPrice.totalRetailPrice);
                            try {
                                avgPrice = RegionConfig.getRegionPrice(Float.valueOf(freightCostStr));
                            } catch (Exception ex) {
                                ThrowableExtension.printStackTrace(ex);
                                // the formatted value stays if the fallback fails too
                                avgPrice = freightCostStr;
                                avgPrice = RegionConfig.getRegionPrice ((float)qatPrice.totalRetailPrice);
                            }

                            // The tier's retail total is stored in the cart as the original
                            // subtotal.
                            HolidayCardCart.getInstance().setSubTotalOrg(qatPrice.totalRetailPrice);
                            String subtotalStr = decimalFormat.format(orderInfo.getPrices().getSubtotal());
                            try {
                                subtotal = RegionConfig.getRegionPrice (Float.valueOf(subtotalStr));
                            } catch (Exception ex1) {
                                ThrowableExtension.printStackTrace(ex1);
                                // the formatted value stays if the fallback fails too
                                subtotal = subtotalStr;
                                subtotal = RegionConfig.getRegionPrice ((float)orderInfo.getPrices().getSubtotal());
                            }
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // If either string is still empty, both are taken from the server: the card price
                // from subtotalorg and the subtotal from subtotal.
                if (avgPrice.isEmpty() || subtotal.isEmpty()) {
                    avgPrice = RegionConfig.getRegionPrice((float)orderInfo.getPrices().getSubtotalorg());
                    subtotal = RegionConfig.getRegionPrice((float)orderInfo.getPrices().getSubtotal());
                }

                // The caption serves both as the key for reusing the line view and as the product
                // id.
                fillCartItem(cardItem.getQuantity(), productName, caption, caption, avgPrice, subtotal, subtotal, subtotal);
            }
        }

        // Upsell Views
        try {
            // removeList starts with every shown upsell key; each failed pending item is redrawn
            // and struck from the list, and the views of all keys left over are removed. So with
            // shown items A and B and only B failed, A's row disappears and B's is refreshed.
            if( pendingItems != null ){
                ArrayList<String> removeList = new ArrayList<String>(upsellViews.keySet());
                for(UploadItem item : pendingItems){
                    if( item.isFailed ){
                        // Any failed pending item marks the user toggle as shown in
                        // AorBTestHelper.
                        AorBTestHelper.setUserToggleShown(true);
                        updateUpsell(item);
                        removeList.remove(item.itemId);
                    }

                }
                for(String str : removeList){
                    try {
                        if (upsellViews.containsKey(str)) {
                            upsellContainer.removeView(upsellViews.get(str));
                            upsellViews.remove(str);
                        }
                    }catch (Exception e){
                        // ignored
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Without a tier-based subtotal the label uses the server subtotal directly.
        if(!subtotal.isEmpty()) {
            setLabelText(R.id.lblSubtotal, subtotal);
        }
        else {
            setLabelText(R.id.lblSubtotal, RegionConfig.getRegionPrice ((float)orderInfo.getPrices().getSubtotal()));
        }
        // Shipping reads Free in red only when both the shipping amount and its discount are at or
        // below 0.0001; otherwise the raw shipping amount is shown.
        if ( (orderInfo.getPrices().getShipping_discount() <= 0.0001f) && (orderInfo.getPrices().getShipping_amt() <= 0.0001f) ){
            setTextById(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView)getView().findViewById(R.id.lblShipping)).setText(getResources().getString(R.string.free));
            ((TextView)getView().findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.clrRed));
        }else{
            setTextById(R.id.lblShipping, RegionConfig.getRegionPrice ((float)orderInfo.getPrices().getShipping_amt()));
        }
        // Sales tax appears only in the US region, and only when it is not exactly zero.
        if(RegionConfig.isUS()) {
            if (Float.compare((float) orderInfo.getPrices().getSales_tax(), 0) == 0) {
                taxLayout.setVisibility(View.GONE);
            }else{
                taxLayout.setVisibility(View.VISIBLE);
                taxText.setText(RegionConfig.getRegionPrice ((float)orderInfo.getPrices().getSales_tax()));
            }
        }
        float discount;
        // The shown discount is derived, not read: |subtotal + shipping + tax − total − shipping
        // discount|. With subtotal 20, shipping 5, tax 0, total 18 and shipping discount 5 it is
        // |20+5+0−18−5| = 2, shown as -2 in region format. The row hides when the server discount
        // is at most 0.001, in which case the sum is not computed, or when the derived value is
        // below 0.001.
        if (orderInfo.getPrices().getDiscount() <= 0.001f ||
                (discount = (float)Math.abs(orderInfo.getPrices().getSubtotal() + orderInfo.getPrices().getShipping_amt() + orderInfo.getPrices().getSales_tax() - orderInfo.getPrices().getTotal()- orderInfo.getPrices().getShipping_discount()))  < 0.001f){
            getView().findViewById(R.id.layout_discount).setVisibility(View.GONE);
        }else{
            getView().findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.lblDiscounttotal)).setText("-" + RegionConfig.getRegionPrice (discount));
        }
        ((TextView)getView().findViewById(R.id.lblGrandtotal)).setText(RegionConfig.getRegionPrice ((float)orderInfo.getPrices().getTotal()));

        setViewVisible(R.id.text_promo_code_info, false);

        float shippingDiff = (float) (orderInfo.getPrices().getShipping_amt() - orderInfo.getPrices().getShipping_discount());
        if ( ((int)(shippingDiff * 100)) % 100 == 0){
            RegionConfig.getRegionPrice ((int) (shippingDiff) );
        }else{
            RegionConfig.getRegionPrice (shippingDiff);
        }

        // The upgrade price is the difference of the two shipping amounts cast to int, so cents
        // are dropped: 12.50 against 4.00 shows as 8.
        if( (expeditedShipping != null) && (standardShipping != null)) {
            String delimPrice = RegionConfig.getRegionPrice(
                    (int) (Float.valueOf(expeditedShipping.getAmount()) -
                            Float.valueOf(standardShipping.getAmount())));
            setTextById(R.id.txtshipdiff, String.format(getString(R.string.price_add), delimPrice));
        }
        if(expeditedShipping != null) {
            setTextById(R.id.txtArrives, parenthesize(expeditedShipping.getCaption_est_business_days()));
            getView().findViewById(R.id.txtArrives).setVisibility(View.VISIBLE);
        }
        // The extra cost of overnight shipping is derived the same way, from the overnight and
        // standard amounts.
        if( (overnightShipping != null) && (standardShipping != null)) {
            String delimPrice = RegionConfig.getRegionPrice(
                    (int) (Float.valueOf(overnightShipping.getAmount()) -
                            Float.valueOf(standardShipping.getAmount())));
            setTextById(R.id.txtshipovernightdiff,String.format(getString(R.string.price_add), delimPrice) );
        }
        if(overnightShipping != null) {
            setTextById(R.id.txtshipovernight_info, parenthesize(overnightShipping.getCaption_est_business_days()));
            getView().findViewById(R.id.txtshipovernight_info).setVisibility(View.VISIBLE);
        }

        //nothing to pay: label the button "continue"
        if (orderInfo.getPrices().getTotal() < 0.001f) {
            continueButton.setText(RegionConfig.getString(R.string.strContinue));
        }

        // Row visibility and the shipping caption are refreshed after the amounts, using
        // shippingLevel as left by the last switch action or by updateOrder.
        showBottomCtrls();

        OrderInfo.PricesEntity priceInfo = orderInfo.getPrices();
        OrderInfo.PromoInfoEntity promoInfo = null;
        List<OrderInfo.PromoInfoEntity> promoInfoList = priceInfo.getPromo_info();
        // Only the first promo entry of type GC is taken as the gift card.
        if (promoInfoList != null && promoInfoList.size() > 0) {
            for (int i = 0; i < promoInfoList.size(); i++) {
                String type = promoInfoList.get(i).getType();
                if( type != null && type.equals("GC")) {
                    promoInfo = promoInfoList.get(i);
                    break;
                }
            }
        }
        // The gift card row needs a discount of at least 0.001 in size and the cart's apply flag;
        // its remove control asks for confirmation before dropping the card.
        if( (promoInfo != null) && !(Math.abs((float)promoInfo.getDiscount()) < 0.001f)) {
            if(HolidayCardCart.getInstance().isApplyGiftCard()) {
                getView().findViewById(R.id.lblGCLinearLayout).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.lblGC)).setText("-" + RegionConfig.getRegionPrice((float) promoInfo.getDiscount()));

                getView().findViewById(R.id.view_delegate_remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmRemoveGiftCard();
                    }
                });
            }
            else {
                getView().findViewById(R.id.lblGCLinearLayout).setVisibility(View.GONE);
            }
        } else {
            getView().findViewById(R.id.lblGCLinearLayout).setVisibility(View.GONE);
        }

        // Overlay dialog, shown only once
        if (priceInfo != null) {
            String overlayUrl = priceInfo.getOverlay_url();
            // The overlay shows once: the preference flag is set right after show, so later
            // updates skip it even when the URL is still present.
            if (!TextUtils.isEmpty(overlayUrl) && !AppPreferences.instance().getBoolean(HolidayCardCart.kOverlayDialogPrompted, false)) {
                PromoOverlayDialog dialog = new PromoOverlayDialog(getActivity()) {
                    @Override
                    protected String getUrl() {
                        // The URL is read from orderInfo again when the dialog asks for it, rather
                        // than taken from overlayUrl.
                        return orderInfo.getPrices().getOverlay_url();
                    }

                };
                dialog.setCancelable(true);
                dialog.show();
                AppPreferences.instance().putBoolean(HolidayCardCart.kOverlayDialogPrompted, true);
            }
        }
    }


    ///////// IForceUpdatePrice ///////
    @Override
    public void forceUpdatePrice(boolean arg0) {
        // Locks the price labels and every shipping and continue control before the query;
        // afterQueryOrderInfo is the only place in this class that calls hold(false).
        hold(true);
        // The arrival notes for expedited and overnight are visible only when all three shipping
        // methods are known; INVISIBLE keeps their space in the layout.
        if(expeditedShipping != null && overnightShipping != null && standardShipping != null) {
            getView().findViewById(R.id.txtArrives).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.txtshipovernight_info).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.txtArrives).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.txtshipovernight_info).setVisibility(View.INVISIBLE);
        }
        askForServerCalc();
    }

    ///////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                                 //
    // Utility Functions                                                                                               //
    //                                                                                                                 //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateUpsell(UploadItem item){
        // An existing row is taken out and added back after rebinding, which moves it to the end
        // of the container; an unknown item gets a new row.
        if( upsellViews == null )
            return;

        if( upsellViews.containsKey(item.itemId)){
            LinearLayout upsellView = upsellViews.get(item.itemId);
            if(upsellView != null ) {
                upsellContainer.removeView(upsellView);
                bindUpsellItem(upsellView,item);
                upsellView.setTag(item);
                upsellContainer.addView(upsellView);
            }
        }
        else{
            addUpsellView(item);
        }
    }

    private void addUpsellView(final UploadItem item){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout upsellView= (LinearLayout) inflater.inflate(R.layout.upsell_item_switch_view, null);
        upsellView.setTag(item);
        upsellContainer.addView(upsellView);

        // Each new row is registered under its item id so that update can find, refresh or remove
        // it later.
        upsellViews.put(item.itemId, upsellView);

        bindUpsellItem(upsellView,item);
        // Tapping the row flips the checkbox in code and then asks for a new price; the tag check
        // skips a row whose tag has been cleared.
        upsellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompoundButton cb = (CompoundButton)(v.findViewById(R.id.chkUpsell));
                if( v.getTag() != null ){
                    if( cb.isChecked() ){
                        cb.setChecked( false );
                    }
                    else{
                        cb.setChecked( true );
                    }
                    forceUpdatePrice(false);
                }
            }
        });

        CompoundButton cb = (CompoundButton)(upsellView.findViewById(R.id.chkUpsell));
        // The checkbox toggles itself on click, so its listener only requests a new price.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceUpdatePrice(false);
            }
        });
    }

    private void openUploadActivity(){
        try{
            // Errors such as a view not yet created are ignored, and the map is cleared in every
            // case.
            LinearLayout itemContains = (LinearLayout) getView().findViewById(R.id.cart_items_datail);
            if (itemContains != null)
                itemContains.removeAllViews();
        }catch (Exception e){
            // ignored
        }
        cartItemViews.clear();
    }

    private boolean scheduleReconnect(){
        // Scans until the first item that is a pure caption or has a photo item; an empty list, or
        // items with neither, give false.
        List<HolidayCardCart.CardItem> items = HolidayCardCart.getInstance().getItems();
        for(int i=0; i<items.size(); i++){
            HolidayCardCart.CardItem item = items.get(i);
            if(item.isPureCaption()){
                return true;
            }
            if (item.getPhotoItem() != null) {
                return true;
            }
        }
        return false;
    }

    private void openCartProductList(){
        Bundle bundle = new Bundle();
        // Signed-in users go to the cart product list after pending items are dropped and every
        // upsell row is detached from its parent, so update later starts with no upsell rows.
        if(Account.hasLogin()) {
            if(pendingItems != null) {
                pendingItems.clear();
            }
            try {
                if(upsellViews != null && upsellViews.size() > 0) {
                    for (LinearLayout upsellItem : upsellViews.values()) { // Detach all upsell items from current screen
                        try {
                            ((ViewGroup)upsellItem.getParent()).removeView(upsellItem);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    upsellViews.clear();
                }
            }catch (Exception e){
                ;
            }
            bundle.putInt("SelectPage", 0);
            Intent intent = new Intent(getActivity(), ShoppingCartProductListActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }else{
            bundle.putInt("SelectPage", 1);
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            // The forward page is the list activity's class name without the package prefix, so
            // com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartProductListActivity
            // becomes workflow.pages.shoppingcart.ShoppingCartProductListActivity.
            String strForwardPage = ShoppingCartProductListActivity.class.getName().replace("com.alnoro.freeprints.", "");
            intent.putExtra("ForwardPage", strForwardPage);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().startActivity(intent);
        }
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Hides with GONE, so the hidden view's space collapses, unlike hold, which uses INVISIBLE.
     */
    private void setViewVisible(int resId,boolean isVisible)
    {

        View sr=getView().findViewById(resId);
        sr.setVisibility(isVisible ? View.VISIBLE:View.GONE);
    }

    /**
     * While holding, each spinner is visible and its amount label invisible, and the reverse
     * afterwards; INVISIBLE keeps the labels' space so the layout does not shift. Continue, the
     * menu item, both switches, both shipping rows and the edit icon are disabled during the hold.
     * Any exception, such as a missing view, is printed and stops the remaining steps.
     */
    protected void hold(boolean isHolding){
        try {

            //Shipping
            getView().findViewById(R.id.wheelShipping).setVisibility( isHolding ? View.VISIBLE : View.INVISIBLE );
            //Tax
            getView().findViewById(R.id.wheelTax).setVisibility( isHolding ? View.VISIBLE : View.INVISIBLE );
            //Discount
            getView().findViewById(R.id.wheelDiscounttotal).setVisibility( isHolding ? View.VISIBLE : View.INVISIBLE );
            //Discount
            getView().findViewById(R.id.wheelDiscounttotal).setVisibility( isHolding ? View.VISIBLE : View.INVISIBLE );
            //Grand total
            getView().findViewById(R.id.wheelGrandtotal).setVisibility( isHolding ? View.VISIBLE : View.INVISIBLE );
            //Gift card
            getView().findViewById(R.id.wheelGC).setVisibility( isHolding ? View.VISIBLE : View.INVISIBLE );
            //Continue
            getView().findViewById(R.id.btnContinue).setEnabled(isHolding ? false : true);
            //Shipping
            getView().findViewById(R.id.lblShipping).setVisibility( isHolding ? View.INVISIBLE : View.VISIBLE );
            //Tax
            getView().findViewById(R.id.lblTax).setVisibility( isHolding ? View.INVISIBLE : View.VISIBLE );
            //Discount
            getView().findViewById(R.id.lblDiscounttotal).setVisibility( isHolding ? View.INVISIBLE : View.VISIBLE );
            //Discount
            getView().findViewById(R.id.lblDiscounttotal).setVisibility( isHolding ? View.INVISIBLE : View.VISIBLE );
            //Grand total
            getView().findViewById(R.id.lblGrandtotal).setVisibility( isHolding ? View.INVISIBLE : View.VISIBLE );
            getView().findViewById(R.id.lblSubtotal).setVisibility( isHolding ? View.INVISIBLE : View.VISIBLE );
            //Gift card
            getView().findViewById(R.id.lblGC).setVisibility( isHolding ? View.INVISIBLE : View.VISIBLE );
            if(upgradeShippingSwitch != null) {
                upgradeShippingSwitch.setEnabled(isHolding ? false : true);
            }
            if(overnightSwitch != null) {
                overnightSwitch.setEnabled(isHolding ? false : true);
            }
            if(nextMenuItem!=null)
            {
                nextMenuItem.setEnabled(isHolding?false:true);
            }
            continueButton.setEnabled(isHolding ? false : true);
            upgradeShippingSwitch.setEnabled(isHolding?false:true);
            upgradeShippingLayout.setEnabled(isHolding?false:true);
            overnightLayout.setEnabled(isHolding?false:true);
            overnightSwitch.setEnabled(isHolding?false:true);
            editImage.setEnabled(isHolding?false:true);
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The shipping rows follow the methods the last response offered: no list hides them all, the
     * expedited row needs expeditedShipping, and the overnight row needs overnightShipping. The
     * divider under the expedited row shows when either upgrade is present.
     */
    protected void showBottomCtrls()
    {
        List<OrderInfo.ShippingMethodEntity> shippingList = orderInfo.getShippingMethodEntities();
        if(shippingList == null)
        {
            upgradeShippingLayout.setVisibility(View.GONE);
            upgradeShippingTopDivider.setVisibility(View.GONE);

            overnightLayout.setVisibility(View.GONE);
            upgradeShippingDivider.setVisibility(View.GONE);
            overnightDivider.setVisibility(View.GONE);

            return;
        }
        //expedite shipping
        if(expeditedShipping == null)
        {
            upgradeShippingLayout.setVisibility(View.GONE);
            upgradeShippingTopDivider.setVisibility(View.GONE);
        }
        else
        {
            upgradeShippingLayout.setVisibility(View.VISIBLE);
            upgradeShippingTopDivider.setVisibility(View.VISIBLE);
            setLabelText(R.id.txtUpgrade,getResources().getString(R.string.TXT_UPGRADE_TO) + " " + expeditedShipping.getCaption());
            setViewVisible(R.id.txtUpgrade, true);
        }

        //over night
        if(overnightShipping == null)
        {
            overnightLayout.setVisibility(View.GONE);
            if(expeditedShipping == null)
                upgradeShippingDivider.setVisibility(View.GONE);
            else
                upgradeShippingDivider.setVisibility(View.VISIBLE);
            overnightDivider.setVisibility(View.GONE);
        }
        else
        {
            overnightLayout.setVisibility(View.VISIBLE);
            upgradeShippingDivider.setVisibility(View.VISIBLE);
            overnightDivider.setVisibility(View.VISIBLE);
            setLabelText(R.id.txtshipovernight,getResources().getString(R.string.TXT_UPGRADE_TO) + " " + overnightShipping.getCaption());
            setViewVisible(R.id.txtshipovernight, true);
        }

        //initial level
        {
            // The cart level is rewritten from shippingLevel, and the matching caption and arrival
            // text are shown; if the chosen method is absent from the response, the caption is
            // left as it was.
            switch (shippingLevel) {
                case 2:
                    HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kExpeditedShipping);
                    if(expeditedShipping != null) {
                        shippingHandleText.setText(expeditedShipping.getCaption());
                        if (shippingList != null) {
                            setTextById(R.id.payment_txtUpgrade, parenthesize(expeditedShipping.getCaption_est_business_days()));
                            setViewVisible(R.id.payment_txtUpgrade, true);
                        }
                    }
                    break;
                case 3:
                    HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kOvernightShipping);
                    if(overnightShipping != null) {
                        shippingHandleText.setText(overnightShipping.getCaption());
                        if (shippingList != null) {
                            setTextById(R.id.payment_txtUpgrade, parenthesize(overnightShipping.getCaption_est_business_days()));
                            setViewVisible(R.id.payment_txtUpgrade, true);
                        }
                    }
                    break;
                default:
                    HolidayCardCart.getInstance().setShippingServiceLevel(HolidayCardCart.kStandardShipping);
                    if(standardShipping != null) {
                        shippingHandleText.setText(standardShipping.getCaption());
                        setTextById(R.id.payment_txtUpgrade, parenthesize(standardShipping.getCaption_est_business_days()));
                        setViewVisible(R.id.payment_txtUpgrade, true);
                    }
                    break;
            }
        }
    }

    /**
     * Wraps the text in parentheses; a null argument yields (null) by string concatenation.
     */
    private String parenthesize (String src){
        return "(" + src + ")";
    }

    /**
     * Both text helpers look the view up under the fragment's root, so they need getView to be
     * non-null, that is, after onCreateView.
     */
    private void setLabelText(int resId,String text)
    {
        TextView lbl=(TextView)getView().findViewById(resId);
        lbl.setText(text);
    }

    private void setTextById(int resId,String str)
    {
        TextView tv = (TextView)(getView().findViewById(resId));
        tv.setText(str);
    }

    /**
     * Order of checks: no network marks the price query as failed and shows a toast; a failed
     * query is retried instead of leaving; a current template whose upload is not done closes the
     * activity; otherwise checkout starts.
     */
    protected void continueOperation(){
        if( !AndroidUtils.isNetworkAvailable(getActivity())){
            priceQueryFailed = true;
            CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            return;
        }
        if (priceQueryFailed ) {
            // In case of force update price failed
            forceUpdatePrice(false);
        } else {
            try {
                // An exception here, for instance with no selected card item, skips the upload
                // check and continues to checkout.
                if(!HolidayCardCart.getInstance().isUploadDone_CurrentTemplate( HolidayCardCart.getInstance().getSelectedCardItem().getTemplateId())) {
                    getActivity().finish();
                    return;
                }
            } catch (Exception e) {
                // go on to checkout
            }

            // if continue, BUT USER DIDNT SIGNIN. GO TO SIGNIN ACTIVITY
            Bundle bundle;
            Intent intent;
            // Signed-in users go straight to PaymentActivity with the holiday card product and
            // checkout way; other users go to SigninActivity with ForwardPage set to the payment
            // activity's class name without the package prefix.
            if(Account.hasLogin()) {
                intent = new Intent(getActivity(), PaymentActivity.class);
                intent.putExtra("INTENT_PARAM_PRODUCT", ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD);
                intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", ProductCheckoutManager.CHECKOUT.HOLIDAY_CARD);
            }
            else {
                bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                intent = new Intent(getActivity(), SigninActivity.class);
                String strForwardPage = PaymentActivity.class.getName().replace("com.alnoro.freeprints.", "");
                intent.putExtra("ForwardPage", strForwardPage);
            }
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    ///////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                                 //
    // Controller Part                                                                                                 //
    //                                                                                                                 //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void afterQueryOrderInfo(boolean ret, String errorMsg) {
        // Unlocks the controls whether or not the query succeeded; on failure, continue and next
        // are then disabled again, so checkout cannot start without prices.
        hold(false);
        if (ret) {
            if(continueButton!=null) {
                continueButton.setEnabled(true);
            }
            if(nextMenuItem!=null) {
                nextMenuItem.setEnabled(true);
            }

            List<OrderInfo.ShippingMethodEntity> shippingMethodSet = orderInfo.getShippingMethodEntities();
            // Only expedited and overnight are reset before the scan, so standardShipping keeps
            // its previous value if the new list has no level-1 entry. A later entry of the same
            // level replaces an earlier one.
            expeditedShipping = null;
            overnightShipping = null;
            for(int i = 0; shippingMethodSet != null && i < shippingMethodSet.size(); i++)
            {
                // In the UK and Ireland every method's caption is replaced by the same localized
                // string before the fields are set.
                if(RegionConfig.isUK() || RegionConfig.isIE()) {
                    shippingMethodSet.get(i).setCaption(getActivity().getResources().getString(R.string.strUKShingping));
                }
                if(shippingMethodSet.get(i).getShipping_service_level() == 1)
                    standardShipping = shippingMethodSet.get(i);
                else if(shippingMethodSet.get(i).getShipping_service_level() == 2)
                    expeditedShipping = shippingMethodSet.get(i);
                else if(shippingMethodSet.get(i).getShipping_service_level() == 3)
                    overnightShipping = shippingMethodSet.get(i);
            }

            // update runs before priceQueryFailed is cleared and before any server message is
            // shown.
            update();

            if ( priceQueryFailed ) {
                priceQueryFailed = false;
            }
            // A non-empty server message is shown as a toast even on success.
            if (errorMsg != null && !errorMsg.isEmpty()) {
                CustomToast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            if (errorMsg != null && !errorMsg.isEmpty()) {
                CustomToast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
            if(continueButton!=null) {
                continueButton.setEnabled(false);
            }
            if(nextMenuItem!=null) {
                nextMenuItem.setEnabled(false);
            }
        }

    }

    @Override
    protected void release() {
    }

    @Override
    protected void handleError(int iErrorCode) {
    }

    ////////////////////////////////////
    private void fillCartItem(int nQuantity, String productName, String key, String productId, String price, String subTotal, String retailPrice, String salePrice) {
        // Reuses the line for a known key and only rebinds it. Otherwise it inflates a new line
        // into the cart detail container, sets full width, wrapped height and 15 dp side margins,
        // binds it and stores it under the key.
        DisplayMetrics metrics;
        LinearLayout newItem = null;
        if( cartItemViews.containsKey(key) ) {
            newItem = cartItemViews.get(key);
            if(newItem != null) {
                bindCartItem(newItem, nQuantity, productName, productId, price, subTotal, retailPrice, salePrice);
            }
        }
        else {
            LinearLayout lineArè = (LinearLayout) getView().findViewById(R.id.cart_items_datail);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            newItem = (LinearLayout) inflater.inflate(R.layout.holidaycard_cart_item_linearlayout, null);
            lineArè.addView(newItem);

            metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newItem
                    .getLayoutParams();
            params.width = LinearLayout.LayoutParams.FILL_PARENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // Margins are converted from dp to pixels: at density 2.0 each side gets 30 px.
            params.leftMargin = (int) (15 * metrics.density);
            params.rightMargin = (int) (15 * metrics.density);
            newItem.setLayoutParams(params);

            bindCartItem(newItem, nQuantity, productName, productId, price, subTotal, retailPrice, salePrice);
            cartItemViews.put(key, newItem);
        }
    }


    private void bindCartItem(LinearLayout line, int nQuantity, String productName, String productId, String price, String subTotal, String retailPrice, String salePrice){
        if(line==null){
            return;
        }
        TextView lbCommonCount = (TextView)line.findViewById(R.id.lbCommonCount);
        if(lbCommonCount != null){
            lbCommonCount.setText(String.valueOf(nQuantity));
        }
        TextView lblCommonSizeTitle = (TextView)line.findViewById(R.id.lblCommonSizeTitle);
        if(lblCommonSizeTitle != null){
            lblCommonSizeTitle.setText(productName);
            if( SizeTypeController.isEaselType(productName) && (RegionConfig.isDE() || RegionConfig.isFR() || RegionConfig.isIT() || RegionConfig.isES())){
                lblCommonSizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            }
        }
        TextView lblCommonPrice = (TextView)line.findViewById(R.id.lblCommonPrice);
        if(lblCommonPrice != null){
            lblCommonPrice.setText(price);
            // The unit price is always struck through; price and amount turn red when the price
            // text equals strFREE, ignoring case.
            lblCommonPrice.setPaintFlags(lblCommonPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if (price.compareToIgnoreCase(getActivity().getResources().getString(R.string.strFREE)) == 0) {
                lblCommonPrice.setTextColor(getResources().getColor(R.color.clrRed));
            }
        }
        TextView lblCommonAmount = (TextView)line.findViewById(R.id.lblCommonAmount);
        if(lblCommonAmount != null){
            lblCommonAmount.setText(subTotal);
            // The amount gets the gray color first, so a reused line loses an earlier red amount
            // once its price is no longer free.
            lblCommonAmount.setTextColor(getResources().getColor(R.color.shopping_cart_gray_text));
            if (price.compareToIgnoreCase(getActivity().getResources().getString(R.string.strFREE)) == 0) {
                lblCommonAmount.setTextColor(getResources().getColor(R.color.clrRed));
            }
        }
        line.setVisibility(View.VISIBLE);
    }

    /**
     * Fills an upsell row only if it has the upsell_relative container: the title comes from
     * itemName, the description from itemPath, and the added price from item.progress formatted
     * through price_add.
     */
    private void bindUpsellItem(LinearLayout line, UploadItem item){
        LinearLayout relativeLayout = (LinearLayout) (line.findViewById(R.id.upsell_relative));
        if(relativeLayout!=null)
        {
            TextView txtTitle = (TextView)line.findViewById(R.id.txtUpsellTitle);
            txtTitle.setText(item.itemName);
            final TextView txtDesc = (TextView)line.findViewById(R.id.txtUpsellDesc);
            txtDesc.setText(item.itemPath);
            TextView txtPrice = (TextView)line.findViewById(R.id.txtUpsellPrice);
            txtPrice.setText(String.format(getString(R.string.price_add), RegionConfig.getRegionPrice(item.progress)) );

            // chkbox
            CompoundButton chkUpsell = (CompoundButton)line.findViewById(R.id.chkUpsell);
            // The uploaded flag sets the checkbox's selected state, which is separate from its
            // checked state.
            chkUpsell.setSelected(item.isUploaded);

            //open the item's url in a dialog when the description is tapped
            if(!TextUtils.isEmpty(item.itemUrl)){
                // With an itemUrl, the description is colored and opens that URL in a
                // PromoOverlayDialog on tap; the final copy lets the listener keep the URL.
                txtDesc.setTextColor(getResources().getColor(R.color.primary_color));
                final String url = item.itemUrl;
                txtDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PromoOverlayDialog dialog = new PromoOverlayDialog(getActivity()) {
                            @Override
                            protected String getUrl() {
                                return url;
                            }
                        };
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Asks before removing the gift card: yes clears the cart's apply flag, hides the row at once
     * and requests new prices, while no only dismisses. Dialog errors are printed.
     */
    private void confirmRemoveGiftCard()
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.TXT_TITLE_REMOVE_GIFT_CARD)
                    .setMessage(R.string.TXT_MSG_REMOVE_GIFT_CARD)
                    .setPositiveButton(R.string.TXT_YES,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HolidayCardCart.getInstance().setApplyGiftCard(false);
                                    try {
                                        getView().findViewById(R.id.lblGCLinearLayout).setVisibility(View.GONE);
                                    }catch (Exception e){
                                        // ignored
                                    }
                                    forceUpdatePrice(false);
                                }
                            })
                    .setNegativeButton(R.string.TXT_NO,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Builds two lines from the cart's address: the name as first and last name, and the address
     * as address1, address2, city and county, then a comma before state, then zip. Null parts are
     * skipped and the result is trimmed, so with only city C and state S the text is C, S. Nothing
     * changes when the cart has no address.
     */
    public void updateSelectedShippingToInfo() {

        Address addr =  HolidayCardCart.getInstance().getAddressObj();

        if (addr != null) {
            String holder = "";

            if (addr.firstName != null) {
                holder += addr.firstName;
            }
            if (addr.lastName != null) {
                holder += " " + addr.lastName;
            }
            holder = holder.trim();
            nameText.setText(holder);

            holder = "";
            if (addr.address1 != null) {
                holder += addr.address1;
            }
            if (addr.address2 != null) {
                holder += " " + addr.address2;
            }
            if (addr.city != null) {
                holder += " " + addr.city;
            }
            // County is skipped when empty as well as when null, unlike the other parts.
            if (!TextUtils.isEmpty(addr.county)) {
                holder += " " + addr.county;
            }
            if (addr.state != null) {
                holder += ", " + addr.state;
            }
            if (addr.zip != null) {
                holder += " " + addr.zip;
            }
            holder = holder.trim();
            addressText.setText(holder);
        }
    }
}
