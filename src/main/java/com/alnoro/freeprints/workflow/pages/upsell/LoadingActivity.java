/*
 * Acts as a waiting screen for upsells. It reads an upsell source and optional upsell JSON from
 * the launching intent, waits for remote config, then sends the user to a deals list, a product
 * upsell page, or a mug welcome or design page. onCreate checks the input and either routes at
 * once or fetches prices first. routeUpsell branches on the source; the mug branch waits for
 * fonts, and may wait for an account-refresh broadcast, before asking whether the last cart was
 * already ordered. When the server returns an order id, both the mug and deals paths open an order
 * summary instead. Each asynchronous failure shows a retry dialog whose error type picks the step
 * to repeat.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.PriceListener;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.FontCacheManager;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PhotoUploadScheduler;
import com.alnoro.freeprints.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends FBYActivity{
    /**
     * Holds the last error dialog so showErrorDialog can dismiss it before showing a new one.
     */
    private AlertDialog                dialog         = null;
    /**
     * Parsed from the PARAM_UPSELL_OBJ extra. It stays null when the extra is missing, empty or
     * not valid JSON, and onCreate then closes the page for PCU sources.
     */
    private JSONObject                 upsellJson     = null;
    /**
     * Source of the upsell. It drives the branch in routeUpsell, the page chosen in openNextPage
     * and the drawer notice flags.
     */
    private UpsellManager.UpsellSource upsellFrom;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        setTitle(R.string.TXT_LOADING);

        String upsellObjectJson = null;

        // Intent
        Bundle bundle = getIntent().getBundleExtra("jumpParam");
        // Extras arrive either wrapped in a jumpParam bundle or directly on the intent. The same
        // two keys are read from whichever is present.
        if(bundle == null){
            upsellFrom = (UpsellManager.UpsellSource)getIntent().getSerializableExtra("PARAM_FROM");
            upsellObjectJson = getIntent().getStringExtra("PARAM_UPSELL_OBJ");
        }else{
            upsellFrom = (UpsellManager.UpsellSource)bundle.getSerializable("PARAM_FROM");
            upsellObjectJson = bundle.getString("PARAM_UPSELL_OBJ");
        }
        // A parse failure is swallowed and leaves upsellJson null, so the PCU check below ends the
        // page.
        if( !TextUtils.isEmpty(upsellObjectJson)){
            try{
                upsellJson = new JSONObject(upsellObjectJson);
            }
            catch(JSONException e){
            }
        }

        // With no source no route can be chosen, so the page logs an analytics event and closes.
        if(upsellFrom == null){
            try{
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "Exit since empty from", "loading page", 1l);
            }
            catch(Exception e){}
            finish();
            return;
        }

        // The PCU route builds its product from the JSON, so a PCU source without JSON also closes
        // here.
        if(UpsellManager.UpsellSource.isPCU(upsellFrom)
                && upsellJson == null){
            try{
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "Exit since empty upsellJson" + upsellFrom.name(), "loading page", 1l);
            }
            catch(Exception e){}
            finish();
            return;
        }

        UpsellManager.getInstance().setPOUrlfromLastCheckout(null);

        hideBackButton();

        // Routes at once when remote config is already loaded. Otherwise it waits for an update,
        // which may end in retry dialog type 0.
        if(RemoteConfig.isReady()){
            routeUpsell();
        } else{
            fetchPricesThenRoute();
        }

        // register broadcast for pcu flow
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("refresh_remain_count"));
    }

    @Override
    protected void onDestroy(){
        // Removes the font listener and the receiver so neither calls back into the finished
        // activity.
        super.onDestroy();
        FontCacheManager.getInstance().setCacheListener(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    /**
     * Asks RemoteConfig to update. When the listener fires, it routes if config is now ready, or
     * shows retry type 0, whose retry button calls this method again.
     */
    private void fetchPricesThenRoute(){
        RemoteConfig.update(new PriceListener(){
            @Override
            public void priceReadyNow(){
                if(RemoteConfig.isReady()){
                    routeUpsell();
                } else{
                    showErrorDialog(0, null);
                }
            }
        });
    }

    /**
     * errorType picks what the positive button retries: 0 reloads prices, 1 restarts font caching,
     * 2 re-requests deals and 3 refreshes the account. Any other value retries nothing. A null or
     * empty errorMsg becomes a network or server message depending on connectivity. The negative
     * button ends the page, and any exception while building or showing the dialog is ignored.
     */
    private void showErrorDialog(final int errorType, String errorMsg){
        try{
            String message = errorMsg;
            if(TextUtils.isEmpty(errorMsg)){
                if(!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())){
                    message = RegionConfig.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                } else{
                    message = RegionConfig.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                }
            }
            // dismiss the dialog already shown
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.strGetPriceErrorTitle).setMessage(message).setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int id){
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "exit at showRetryMessage" + errorType, "loading page", 1l);
                    finish();
                }
            }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int id){
                    if(errorType == 0){
                        fetchPricesThenRoute();
                    } else if(errorType == 1){
                        FontCacheManager.getInstance().prepareAll();
                    } else if(errorType == 2){
                        requestMyDeals();
                    } else if(errorType == 3){
                        Account.update();
                    }
                }
            });
            dialog = builder.create();
            dialog.setMessage(message);
            dialog.show();
        }
        catch(Throwable e){

        }
    }

    /**
     * Returns false and finishes when the mug is not shown in the drawer. Otherwise it returns
     * true after continuing at once with cached fonts, or after setting a listener and starting
     * font caching. When logged in with a deep-link promo code, it also reports the open time, and
     * that call's result is only logged.
     */
    private boolean prepareFontsAndProceed(final PRODUCT product){
        // if drawer icon should not be shown
        if( !MugItemCache.getInstance().shouldDisplayInDrawer()){
            finish();
            return false;
        }

        if(Account.hasLogin() && !TextUtils.isEmpty(DeepLinkManager.sharedController().getPromoCode())){
            FreePrintsAPI.getsInstance().trackingDeeplinkOpentime(DeepLinkManager.sharedController().getPromoCode(), new FreePrintsAPI.APICallBack(){

                @Override
                public void onSuccess(JSONObject data){
                    Logger2.d("trackingDeeplinkOpentime-onSuccess", data != null ? data.toString() : "");
                }

                @Override
                public void onFailed(JSONObject error){
                    Logger2.d("trackingDeeplinkOpentime-onFailed", error != null ? error.toString() : "");
                }
            });
        }

        if(FontCacheManager.getInstance().isAllCached()){
            checkLastOrderThenContinue(product);
        } else{
            // The listener stays set until caching completes. It is cleared here on success and in
            // onDestroy.
            FontCacheManager.getInstance().setCacheListener(new FontCacheManager.IFontCacheListener(){
                @Override
                public void onCompleted(){
                    if(FontCacheManager.getInstance().isAllCached()){
                        checkLastOrderThenContinue(product);
                        // Clearing after continuing stops a later completion from starting the
                        // order check a second time.
                        FontCacheManager.getInstance().setCacheListener(null);
                    } else{
                        showErrorDialog(1, null);
                    }
                }

                @Override
                public void onLoadSuccess(String fontName){}

                @Override
                public void onLoadFailed(String fontName){
                    // A single font failure shows retry type 1. Its retry calls prepareAll again
                    // while this listener is still set.
                    showErrorDialog(1, null);
                }
            });
            FontCacheManager.getInstance().prepareAll();
        }
        return true;
    }

    /**
     * Unfinished holiday card orders are cleared before any branch runs. Deals and PCU sources are
     * routed below; any other source, or a PCU product the registry cannot build, just reaches
     * finish.
     */
    private void routeUpsell(){
        clearUnfinishedOrder();

        if(UpsellManager.UpsellSource.isDeals(upsellFrom)){
            // A null result means no deals are cached. The list is then fetched, and the early
            // return keeps the page open until the request answers.
            if(UpsellManager.getInstance().loadMyDealsFromDrawerInfo() == null){
                // need call API to pull myDeals
                requestMyDeals();
                return;
            } else{
                // already have myDeals info
                checkLastOrderThenShowMyDeals();
            }
        } else if(UpsellManager.UpsellSource.isPCU(upsellFrom)){
            UpsellProductRegistry.UpsellProduct product = UpsellProductRegistry.getInstance().createProduct(upsellJson);
            if(product != null){
                UpsellProductRegistry.getInstance().createUpsell(product);
                // The registry type is mapped to a PRODUCT. Photo book, tiles and GIF photo book
                // each open their own PCU screen, the mug takes the font and order path, and any
                // other type opens UpsellActivity.
                PRODUCT upsellProduct = UpsellProductRegistry.typeConvertToProduct(product);

                // go deeper for upsell flow
                if(upsellProduct == PRODUCT.UPSELL_PHOTO_BOOK){
                    Intent intent = new Intent(this, PhotoBookPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(upsellProduct == PRODUCT.UPSELL_TILES){
                    Intent intent = new Intent(this, TilesPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(upsellProduct == PRODUCT.UPSELL_PHOTO_BOOK_GIF){
                    Intent intent = new Intent(this, PhotoBookGifPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(upsellProduct == PRODUCT.UPSELL_MUG){
                    // With no mug templates there is nothing to design, so the page logs the exit
                    // and closes.
                    if(RemoteConfig.getMugTemplates() == null || RemoteConfig.getMugTemplates().size() <= 0){
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "Exit since empty template list", "loading page", 1l);
                        finish();
                        return;
                    }

                    // A logged-in account without the free-mug flag is refreshed. refreshReceiver,
                    // registered in onCreate, reruns the font step or shows retry type 3 when a
                    // refresh_remain_count broadcast arrives.
                    if(Account.hasLogin() && !Account.isFreeMugFlagExisted()){
                        Account.update();
                    }

                    // The font step ends the page itself, at once or after fonts and the order
                    // check are done, so it must not fall through to finish().
                    prepareFontsAndProceed(upsellProduct);
                    return;
                } else{
                    // The source is stored on the shared UpsellManager before launch, as the two
                    // order-check methods also do.
                    UpsellManager.getInstance().setUpsellFrom(upsellFrom);
                    Intent intent = new Intent(this, UpsellActivity.class);
                    intent.putExtra("INTENT_PARAM_PRODUCT", upsellProduct);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.putExtra("PayMethod", PAYMENTMETHOD.CREDIT_CARD);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                }
            }
        }
        // End current page
        finish();
    }

    /**
     * Sets the drawer's mug notice by source, then asks the server about the last cart when its
     * saved id matches the live cart. An order id opens the order summary after clearing cached
     * mug items and that cart. An empty id, a failed call, or no matching cart all fall back to
     * openNextPage.
     */
    private void checkLastOrderThenContinue(final PRODUCT product){
        // From the drawer the notice is set to false. From a deep link it is set to true only when
        // the mug is not shown in the drawer. Either way the drawer is told to refresh.
        if(upsellFrom == UpsellManager.UpsellSource.PCU_FROM_DRAWER){
            Intent intent;
            // save user's choice
            AppPreferences.instance().putBoolean("mug_notice", false);
            // broadcast for updating drawer
            intent = new Intent();
            intent.setAction("refresh_holiday_card_status");
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        } else if(upsellFrom == UpsellManager.UpsellSource.PCU_FROM_DEEPLINK){
            if( !MugItemCache.getInstance().shouldDisplayInDrawer()){
                // save user's choice
                AppPreferences.instance().putBoolean("mug_notice", true);
                // broadcast for updating drawer
                Intent intent = new Intent();
                intent.setAction("refresh_holiday_card_status");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            }
        }

        UpsellManager.getInstance().setUpsellFrom(upsellFrom);

        // try to check post order from server
        if( !TextUtils.isEmpty(CartLoader.getLastCartId()) && CartLoader.getLastCartId().equals(Cart.getInstance().getGuid())){
            FreePrintsAPI.getsInstance().checkOrder(Cart.getInstance().getGuid(), new FreePrintsAPI.APICallBack(){
                @Override
                public void onSuccess(JSONObject jsonObject){
                    String error;
                    // optString yields an empty string for a missing orderID, which takes the else
                    // branch.
                    String orderID = jsonObject.optString("orderID");
                    if( !TextUtils.isEmpty(orderID)){
                        // empty the cached mug items
                        MugItemCache.getInstance().clearMugItems();

                        // Clear cart
                        Cart cart = Cart.CartHolder.findCartByCardId(CartLoader.getLastCartId());

                        if(cart != null){
                            // The change is recorded against the current guid before clear and
                            // refreshCartGUID replace it.
                            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_MUG_PURCHASED);
                            // Clear the current cart
                            cart.clear();
                            cart.refreshCartGUID();
                        }

                        // clear card from list
                        CartLoader.removeLastCartId();

                        Intent intent = new Intent(LoadingActivity.this, OrderSummaryActivity.class);
                        intent.putExtra("orderId", orderID);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                        finish();
                    } else{
                        // order id is null, report error to GA
                        error = "order id is null from server!";
                        ErrorReporter.sendExceptionToGA(error);

                        // The saved id is dropped on both server answers so the same cart is not
                        // checked again on a later visit.
                        CartLoader.removeLastCartId();

                        LoadingActivity.this.openNextPage(product);
                    }
                }

                @Override
                public void onFailed(JSONObject error){
                    // A failed check is treated as "no order" and the normal next page opens.
                    LoadingActivity.this.openNextPage(product);
                }
            });
        } else{
            // last cart is not matched with current cart, do nothing. Just pass
            openNextPage(product);
        }
    }

    /**
     * Acts only for logged-in users. It reloads the order list from cache, and if any holiday card
     * orders are found, records the change and empties the cart. The cached order info is cleared
     * at once, or only after UpsellManager's no-upsell notice reaches afterExecute.
     */
    private void clearUnfinishedOrder(){
        if(Account.hasLogin()){
            // try to clear holiday card order
            Cart.getInstance().restoreOrderListFromCache();
            LinkedList<Cart.OrderRecord> holidayOrders = Cart.getInstance().filterHolidayCardOrder();
            if(holidayOrders != null && holidayOrders.size() > 0){
                CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER);
                ((PurpleRainApp)getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.Default);
                // if no remained pcu upsell, only clear the cached order info
                if( !UpsellManager.getInstance().hasRemainPCUs()){
                    Cart.getInstance().clearCachedOrderInfo();
                } else{
                    // afterExecute ignores the result. It leaves upsell mode and clears the cached
                    // order info whatever the result holds.
                    UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(new UpsellManager.UpsellCallback(){
                        @Override
                        public void preExecute(){

                        }

                        @Override
                        public void afterExecute(JSONObject result){
                            // after notify no upsell, clear flags
                            UpsellManager.getInstance().leaveUpsellMode();
                            Cart.getInstance().clearCachedOrderInfo();
                        }
                    });
                }
            }
        }
    }

    /**
     * PCU sources go to the full-screen image page with screen value 10 and CLEAR_TOP; other
     * sources go to the template design page. Both intents carry the product, the credit-card pay
     * method and the from-my-deals flag, and the page closes after launch.
     */
    private void openNextPage(final PRODUCT product){
        Intent intent;
        if(UpsellManager.UpsellSource.isPCU(upsellFrom)){
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "go to welcome page", "loading page", 1l);
            intent = new Intent(this, FullScreenImageActivity.class);
            intent.putExtra("INTENT_PARAM_SRCEEN", 10);
            intent.putExtra("PayMethod", PAYMENTMETHOD.CREDIT_CARD);
            intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            intent.putExtra("INTENT_PARAM_PRODUCT", product);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else{
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "go to design page", "loading page", 1l);
            intent = new Intent(this, UpsellTemplateActivity.class);
            intent.putExtra("PayMethod", PAYMENTMETHOD.CREDIT_CARD);
            intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            intent.putExtra("INTENT_PARAM_PRODUCT", product);
        }

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);

        finish();
    }

    /**
     * On success the drawer deals flow continues. On failure retry type 2 calls this method again,
     * and the page stays open while the request is pending.
     */
    private void requestMyDeals(){
        UpsellManager.getInstance().requestMyDealsList(new FreePrintsAPI.APICallBack(){
            @Override
            public void onSuccess(JSONObject jsonObject){
                checkLastOrderThenShowMyDeals();
            }

            @Override
            public void onFailed(JSONObject error){
                showErrorDialog(2, null);
            }
        });
    }

    // handle myDeals logic from drawer
    private void checkLastOrderThenShowMyDeals(){
        // Follows the same order check as checkLastOrderThenContinue, but runs after restarting
        // pending photo uploads. It does not clear cached mug items and falls back to
        // showMyDealsList instead of openNextPage.
        UpsellManager.getInstance().setMyDealsFromDrawer();
        UpsellManager.getInstance().setUpsellFrom(upsellFrom);
        // start pending uploads
        PhotoUploadScheduler.sharedInstance().start();

        // try to check post order from server
        if( !TextUtils.isEmpty(CartLoader.getLastCartId()) && CartLoader.getLastCartId().equals(Cart.getInstance().getGuid())){
            FreePrintsAPI.getsInstance().checkOrder(Cart.getInstance().getGuid(), new FreePrintsAPI.APICallBack(){
                @Override
                public void onSuccess(JSONObject jsonObject){
                    String error;
                    String orderID = jsonObject.optString("orderID");
                    if( !TextUtils.isEmpty(orderID)){
                        // Clear cart
                        Cart cart = Cart.CartHolder.findCartByCardId(CartLoader.getLastCartId());

                        if(cart != null){
                            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_MUG_PURCHASED);
                            // Clear the current cart
                            cart.clear();
                            cart.refreshCartGUID();
                        }

                        // clear card from list
                        CartLoader.removeLastCartId();

                        Intent intent = new Intent(LoadingActivity.this, OrderSummaryActivity.class);
                        intent.putExtra("orderId", orderID);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                        finish();
                    } else{
                        // order id is null, report error to GA
                        error = "order id is null from server!";
                        ErrorReporter.sendExceptionToGA(error);

                        CartLoader.removeLastCartId();

                        showMyDealsList();
                    }
                }

                @Override
                public void onFailed(JSONObject error){
                    showMyDealsList();
                }
            });
        } else{
            showMyDealsList();
        }
    }

    private void showMyDealsList(){
        // With an empty deals list nothing is launched and the page just closes. A drawer source
        // also sets the deals notice to false and refreshes the drawer before the list opens.
        if(UpsellManager.getInstance().getMyDeals().size() > 0){
            if(UpsellManager.UpsellSource.isFromDrawer(upsellFrom)){
                // save user's choice
                AppPreferences.instance().putBoolean("mydeals_notice", false);
                // broadcast for updating drawer
                Intent intent = new Intent();
                intent.setAction("refresh_holiday_card_status");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            }

            Intent intent = new Intent(this, MyDealsListActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        finish();
    }

    /**
     * Registered in onCreate for refresh_remain_count and removed in onDestroy. A true
     * isGetAccountInfoSuccessfully extra reruns the font step for the mug; a missing or false
     * extra shows retry type 3, which calls Account.update. A false return means the page has
     * already finished.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            boolean isGetAccountInfoSuccessfully = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            if(isGetAccountInfoSuccessfully){
                if( !prepareFontsAndProceed(PRODUCT.UPSELL_MUG)){
                    return;
                }
            } else{
                LoadingActivity.this.showErrorDialog(3, null);
            }
        }
    };

    /**
     * Turns off the up arrow and home button action but keeps the home area shown. It then pads
     * the toolbar subtitle's left edge by 10 dp converted to pixels and refreshes the options
     * menu.
     */
    protected void hideBackButton(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        TextView title = (TextView)getmToolbar().findViewById(R.id.home_subtitle);
        if(title != null){
            title.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10f), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
        }

        invalidateOptionsMenu();
    }

    /**
     * Back is ignored while loading, so the page closes only through finish, including the retry
     * dialog's later button.
     */
    @Override
    public void onBackPressed(){}

}
