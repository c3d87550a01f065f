/*
 * Runs the holiday card upsell screen. It waits until both PriceTable and
 * HolidayCardTemplateManager report ready, then shows the card pager fragment, and swaps in the
 * personalize fragment once a template is chosen. Readiness arrives through two callbacks,
 * priceReadyNow and the layout listener. Each shows the pager only when both sources are ready and
 * shouldShowCard is still true. Failures raise dialogs whose retry restarts only the sources that
 * are not ready, and every exit path goes through exitFlow, whose destination depends on the
 * static comeFrom value, the my-deals flags and the saved order list.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.DialogHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.FreePrintsRequestSender;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.upload.UploadScheduler;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.BaseUpsellPaymentActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Receives price readiness through PriceTable.PriceListener; the listener is registered in
 * startPriceUpdate and removed in onDestroy.
 */
public class HolidayCardActivity extends BaseUpsellPaymentActivity implements PriceTable.PriceListener {

    private static final String TAG = "HolidayCardActivity";

    /**
     * Entry source, read from the INTENT_PARAM_FROM extra: CHECKOUT turns on upsell mode and asks
     * for confirmation on back, while LEFT_DRAWER makes exitFlow simply finish.
     */
    public enum ComeFrom {
        CHECKOUT,
        LEFT_DRAWER
    }

    /**
     * One dialog instance created in onCreate and reused by showProgress and hideProgress, so
     * overlapping requests share it and the first hideProgress dismisses it for all of them.
     */
    private ProgressDialog progressDialog;

    private HolidayCardPagerFragment cardFragment;
    private HolidayCardPersonalizeFragment personalizeFragment;
    /**
     * Gates every automatic display of the card pager. showPersonalize sets it false so late price
     * or template callbacks cannot replace the personalize fragment, and jumpToHolidayCard sets it
     * back to true.
     */
    private boolean shouldShowCard = true;
    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Static, so it outlives this instance and is readable through getComeFrom; an intent without
     * the extra keeps whatever value the previous entry left.
     */
    private static ComeFrom comeFrom = ComeFrom.CHECKOUT;
    /**
     * Kept in a field so onDestroy can remove the exact observer instance it added.
     */
    private HolidayCardTemplateManager.LayoutTemplateListener layoutListener;
    /**
     * Set from INTENT_PARAM_HAS_SCREEN_0; when true, checkout entry skips the order-complete
     * confirmation dialog.
     */
    private boolean hasInitialScreen = false;

    /**
     * Built once on first use and reused; later calls only replace its message, so its buttons
     * keep their original listeners.
     */
    private AlertDialog errorDialog = null;

    /**
     * Read by exitFlow to choose the value it records; change it through setHasEdited so the
     * pager's bottom text stays in step.
     */
    private boolean edited = false;

    /**
     * Retry budget for createCardWithRetry; restartCardCreate resets it to 0 before each fresh
     * sequence.
     */
    private int retryCount = 0;

    /**
     * An already-added fragment is just shown; otherwise the fragment replaces whatever occupies
     * layout_fragment, with fade animations. commitAllowingStateLoss lets delayed callbacks run
     * this after onSaveInstanceState, and an IllegalStateException is only printed.
     */
    private void showFragment(Fragment fragment) {
        if(fragment == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if(fragment.isAdded()) {
            ft.show(fragment);
        }
        else {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.layout_fragment, fragment);
        }

        try {
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears shouldShowCard before showing so a pending price or template callback won't switch
     * back to the pager; the same personalize fragment is reused and given the new template id
     * each time.
     */
    private void showPersonalize(String templateId) {
        shouldShowCard = false;
        if(personalizeFragment == null) {
            personalizeFragment = new HolidayCardPersonalizeFragment();
        }

        personalizeFragment.setTemplateID(templateId);

        showFragment(personalizeFragment);
    }

    /**
     * A null message makes showPriceErrorDialog pick text based on network availability.
     */
    private void showDefaultPriceError() {
        showPriceErrorDialog(null);
    }

    private void showPriceError(String errorMessage) {
        showPriceErrorDialog(errorMessage);
    }

    /**
     * Registration comes first so a ready notification raised while update runs still reaches
     * priceReadyNow.
     */
    private void startPriceUpdate() {
        PriceTable.regListener(this);
        PriceTable.update();
    }

    /**
     * Shared price and template failure dialog. "Later" leaves through exitFlow, and "Again"
     * retries after a 300 ms delay.
     */
    private void showPriceErrorDialog(String message) {
        try {
            // With no message given, the text depends on connectivity: a network-error string when
            // offline, otherwise a server-error string.
            if(TextUtils.isEmpty(message)) {
                if(!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                    message = RegionConfig.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                }
                else {
                    message = RegionConfig.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                }
            }

            if(errorDialog == null) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.strGetPriceErrorTitle).setMessage(message)
                        .setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitFlow();
                            }
                        }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry shows progress again and restarts only the sources
                                // that are not ready; the callback that later reports readiness
                                // hides the progress.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(RegionConfig.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER),
                                                RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                                        if(!PriceTable.isReady()) {
                                            startPriceUpdate();
                                        }

                                        if(!HolidayCardTemplateManager.getInstance().isReady()) {
                                            refreshPrice();
                                        }
                                    }
                                };
                                handler.postDelayed(runnable, 300);
                            }
                        });
                errorDialog = dlgBuilder.create();
            }
            // While the dialog is already visible, a newer message is dropped rather than
            // replacing the shown one.
            if(!errorDialog.isShowing()) {
                errorDialog.setMessage(message);
                errorDialog.show();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Asks the template manager to reload layout templates from the server; the outcome comes back
     * through layoutListener.
     */
    private void refreshPrice() {
        HolidayCardTemplateManager.getInstance().updateFromServer();
    }

    /**
     * Unlike showPriceErrorDialog, a new dialog is built on every call. "Again" calls
     * jumpToPersonalize with the stored templateId, which starts cart creation again because no
     * GUID was stored.
     */
    private void showRetryDialog() {
        try {
            String message = null;
            if(!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                message = RegionConfig.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            }
            else {
                message = RegionConfig.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.strGetPriceErrorTitle).setMessage(message).setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitFlow();
                }
            }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    jumpToPersonalize(templateId);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception e) {
        }
    }

    /**
     * Reached only from back on the pager in CHECKOUT mode: Yes dismisses and exits the flow, No
     * only closes the dialog.
     */
    private void confirmCancelUpsell() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
                    .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitFlow();
                        }
                    })
                    .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background cart creation used on entry. The GUID and cookie are stored only when the
     * response's result flag is true; a success response with a false flag is not retried, only
     * onFailed tries again. Example: failures seen with retryCount 0, 1 and 2 raise it to 3 and
     * each sends another request; the next failure sees 3 and stops, so at most four requests go
     * out.
     */
    private void createCardWithRetry() {
        FreePrintsRequestSender.getInstance().createCard(new FreePrintsAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject result) {
                if(result != null && result.optBoolean("result")) {
                    String guid = result.optString("cart_id");
                    String cookie = result.optString("cart_cookie");

                    HolidayCardCart.getInstance().setCartGUID(guid, cookie);
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                if(retryCount < 3) {
                    retryCount++;
                    createCardWithRetry();
                }
            }
        });
    }

    /**
     * Gives each entry a fresh retry budget before starting the request chain.
     */
    private void restartCardCreate() {
        retryCount = 0;
        createCardWithRetry();
    }

    /**
     * Static accessor, so code outside this activity can read the entry source without an
     * instance.
     */
    public static ComeFrom getComeFrom() {
        return comeFrom;
    }

    /**
     * Every result goes to both fragments whichever one is visible, so each fragment receives
     * results meant for the other.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(cardFragment != null) {
            cardFragment.onActivityResult(requestCode, resultCode, data);
        }

        if(personalizeFragment != null) {
            personalizeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back from personalize returns to the pager. From the pager, checkout entry asks before
     * cancelling the upsell and drawer entry exits directly.
     */
    @Override
    public void onBackPressed() {
        if(personalizeFragment != null && personalizeFragment.isAdded()) {
            jumpToHolidayCard();
        }
        else {
            if(comeFrom == ComeFrom.CHECKOUT) {
                confirmCancelUpsell();
            }
            else {
                exitFlow();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For any of these four regions the activity finishes before setContentView, and none of
        // the setup below runs.
        if(RegionConfig.isDE() || RegionConfig.isFR() || RegionConfig.isIT() || RegionConfig.isES()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_holidaycard);
        setmToolbar(R.id.holidaycardbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Started on entry and stopped in exitFlow.
        UploadScheduler.sharedInstance().start();

        // The static comeFrom is overwritten only when the extra is present.
        Serializable from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        if(from != null) {
            comeFrom = (ComeFrom) from;
        }

        hasInitialScreen = getIntent().getBooleanExtra("INTENT_PARAM_HAS_SCREEN_0", false);
        originalId = UpsellManager.getInstance().getOriginalOrderId();
        // Only checkout entry switches UpsellManager into upsell mode.
        if(comeFrom != null && comeFrom == ComeFrom.CHECKOUT) {
            UpsellManager.getInstance().enterUpsellMode();
        }

        // The address book's selected address becomes the card cart's shipping address.
        HolidayCardCart.getInstance().putShippingAddress(Account.getAddressBook().getSelected());

        CardCacheManager.getInstance().setPCUShown(true);
        CardCacheManager.getInstance().setLastClicked(HolidayCardTemplateManager.getHolidayId(), 4);
        CardCacheManager.getInstance().trackHolidayCardView(HolidayCardTemplateManager.getHolidayId());

        // With no cart GUID yet, creation starts in the background; jumpToPersonalize covers the
        // case where it has still not arrived when a template is picked.
        if(TextUtils.isEmpty(HolidayCardCart.getInstance().getGuid())) {
            restartCardCreate();
        }

        progressDialog = new ProgressDialog(this);
        cardFragment = new HolidayCardPagerFragment();
        // Template outcome handler. A failure shows the price error dialog with the given message.
        // On success, progress is hidden and the pager is shown if both sources are ready and
        // shouldShowCard holds. If prices are ready but templates are not, the activity finishes.
        // If prices are not ready, it waits for priceReadyNow.
        layoutListener = new HolidayCardTemplateManager.LayoutTemplateListener() {
            @Override
            public void LayoutTemplateFailed(String msg) {
                showPriceError(msg);
            }

            @Override
            public void LayoutTemplateSucceeded() {
                Logger2.d("zzzzz", "HolidayCardActivity--->LayoutTemplateUpdated, TemplateReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                hideProgress();
                if(PriceTable.isReady() && HolidayCardTemplateManager.getInstance().isReady()) {
                    Logger2.d("zzzzz", "HolidayCardActivity--->LayoutTemplateUpdated, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    if(shouldShowCard) {
                        showFragment(cardFragment);
                    }
                }
                else if(PriceTable.isReady()) {
                    finish();
                }
            }
        };
        // Added before the readiness check so the template update started below reports back to
        // this listener.
        HolidayCardTemplateManager.getInstance().addObserver(layoutListener);
        // When both sources are already ready the pager appears at once; otherwise progress is
        // shown and only the missing sources are requested.
        if(PriceTable.isReady() && HolidayCardTemplateManager.getInstance().isReady()) {
            Logger2.d("zzzzz", "HolidayCardActivity--->onCreate, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            showFragment(cardFragment);
        }
        else {
            showProgress(RegionConfig.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            if(!PriceTable.isReady()) {
                startPriceUpdate();
            }
            if(!HolidayCardTemplateManager.getInstance().isReady()) {
                refreshPrice();
            }
        }

        // Checkout entry without the initial-screen flag marks checkout as clicked and, unless
        // fromMyDeals, shows the order-complete dialog; onCreate runs on the UI thread, so
        // runOnUiThread executes the runnable immediately.
        if(comeFrom == ComeFrom.CHECKOUT && !hasInitialScreen) {
            CartLoader.setCheckoutClicked(true);
            if(!fromMyDeals) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showConfirmationDlg(HolidayCardActivity.this);
                    }
                });
            }
        }

        // The notice key is set true only the first time it is absent on a non-drawer entry.
        if(!AppPreferences.instance().contains("holidaycard_notice") && comeFrom != ComeFrom.LEFT_DRAWER) {
            AppPreferences.instance().putBoolean("holidaycard_notice", true);
        }

        if(comeFrom == ComeFrom.LEFT_DRAWER) {
            // from drawer
            AppPreferences.instance().putBoolean("holidaycard_notice", false);
        }
    }

    /**
     * Observers are removed so the singleton managers stop calling back into this destroyed
     * activity; setHasEdited runs before the fragments are cleared, so the pager still gets its
     * refresh.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setHasEdited(false);
        if(layoutListener != null) {
            HolidayCardTemplateManager.getInstance().removeObserver(layoutListener);
        }
        PriceTable.unregListener(this);
        cardFragment = null;
        personalizeFragment = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A view event is sent on every resume, not only the first.
        TrackerHelper.sendTaplyticsView(this, "Holiday Card PCU View");
    }

    /**
     * Last requested template, read by the asynchronous createCard callback and by the retry
     * dialog.
     */
    private String templateId;

    /**
     * The id is stored first so the asynchronous callback and a later retry both use the latest
     * choice.
     */
    public void jumpToPersonalize(String templateId) {
        this.templateId = templateId;
        if(!TextUtils.isEmpty(HolidayCardCart.getInstance().getGuid())) {
            showPersonalize(templateId);
        }
        else {
            // No card cart yet: create one before personalizing
            showProgress(RegionConfig.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            // On success the progress dialog is hidden only after the cart GUID is stored and
            // personalize has been shown.
            FreePrintsRequestSender.getInstance().createCard(new FreePrintsAPI.APICallBack() {

                @Override
                public void onSuccess(JSONObject result) {
                    if(result != null && result.optBoolean("result")) {
                        String guid = result.optString("cart_id");
                        String cookie = result.optString("cart_cookie");
                        HolidayCardCart.getInstance().setCartGUID(guid, cookie);

                        showPersonalize(HolidayCardActivity.this.templateId);
                        hideProgress();
                    }
                    else {
                        hideProgress();
                        showRetryDialog();
                    }
                }

                @Override
                public void onFailed(JSONObject result) {
                    showRetryDialog();
                }
            });
        }
    }

    /**
     * Hides the action bar, re-enables shouldShowCard and shows the pager after 260 ms, using a
     * handler created here rather than the field.
     */
    public void jumpToHolidayCard() {
        ActionBar bar = getSupportActionBar();
        if(bar != null && bar.isShowing()) {
            bar.hide();
        }
        shouldShowCard = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showFragment(cardFragment);
            }
        }, 260);
    }

    /**
     * Errors from dismissing the dialog are reported, not thrown, so callers can call this from
     * late callbacks.
     */
    public void hideProgress() {
        try {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Progress is not cancelable, so only hideProgress can remove it; failures to show are
     * reported instead of thrown.
     */
    public void showProgress(String title, String message) {
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Records a different last-clicked value for edited and unedited cards, then stops uploads
     * before choosing where to go next.
     */
    void exitFlow() {
        if(hasEdited()) {
            CardCacheManager.getInstance().setLastClicked(HolidayCardTemplateManager.getHolidayId(), 2);
        }
        else {
            CardCacheManager.getInstance().setLastClicked(HolidayCardTemplateManager.getHolidayId(), 1);
        }

        UploadScheduler.sharedInstance().stop();

        // Drawer entry finishes immediately without touching upsell or order state.
        if(getComeFrom() == ComeFrom.LEFT_DRAWER) {
            finish();
            return;
        }

        // Coming from my deals hides its banner. If my deals is enabled and set to show after "no
        // thanks", the activity just finishes; otherwise UpsellManager is notified with this
        // activity.
        if(fromMyDeals) {
            UpsellManager.getInstance().setShowMyDealsBanner(false);
            if(UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                finish();
                return;
            }
            UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(this);
            return;
        }

        // Outside the my-deals entry, the same two flags send the user to the my-deals page
        // instead.
        if(UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
            gotoMyDealsPage();
            return;
        }

        try {
            String shippingMethod = Cart.getInstance().getShippingMethod();
            LinkedList<Cart.OrderRecord> orderInfoList = Cart.getInstance().getOrderInfoList();
            // Opens order confirmation from element 0 of the order list and finishes; with an
            // empty or null list nothing happens here.
            if(orderInfoList != null && orderInfoList.size() > 0) {
                Cart.OrderRecord lastOrderRecord = orderInfoList.get(0);
                Intent intent = new Intent(this, OrderConfirmActivity.class);

                intent.putExtra("orderInfo", lastOrderRecord.getResult());
                intent.putExtra("OrderSummary", lastOrderRecord.getOrderinfo());
                intent.putExtra("ShippingMethod", shippingMethod);
                intent.putExtra("PayMethod", lastOrderRecord.getPaymethod());

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                finish();
            }
        }
        catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Static so other activities can show it. Order-summary title and message take priority when a
     * message is present; otherwise the welcome template is filled with a minimum and maximum
     * shipping day.
     */
    public static void showConfirmationDlg(Activity activity) {
        String title = RegionConfig.getString(R.string.DLG_TITLE_UPSELL_ORDER_COMPLETE);
        String message;
        CartOrderSummary orderinfo = null;
        try {
            LinkedList<Cart.OrderRecord> orderInfoList = Cart.getInstance().getOrderInfoList();
            if(orderInfoList != null && orderInfoList.size() > 0) {
                orderinfo = orderInfoList.get(0).getOrderinfo();
            }
        }
        catch (Exception e) {
        }

        if(orderinfo != null && !TextUtils.isEmpty(orderinfo.orderCompleteMessage)) {
            message = orderinfo.orderCompleteMessage;
            if(!TextUtils.isEmpty(orderinfo.orderCompleteTitle)) {
                title = orderinfo.orderCompleteTitle;
            }
        }
        else {
            String shippingMethod = Cart.getInstance().getShippingMethod();
            if(shippingMethod == null) {
                message = String.format(RegionConfig.getString(R.string.TXT_UPSELL_WELCOME), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                        RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
            }
            else {
                // A case-insensitive match on express shipping picks the express day range; a null
                // or any other method uses the standard range.
                if(shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                    message = String.format(RegionConfig.getString(R.string.TXT_UPSELL_WELCOME), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax));
                }
                else {
                    message = String.format(RegionConfig.getString(R.string.TXT_UPSELL_WELCOME), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin),
                            RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
                }
            }
        }

        // Passes 6000 to DialogHelper.show as its display setting.
        DialogHelper.show(activity, title, message, 6000);
    }

    @Override
    public void priceReadyNow() {
        try {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    hideProgress();
                    if(PriceTable.isReady()) {
                        Logger2.d("zzzzz", "HolidayCardActivity--->priceReadyNow, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                        if(HolidayCardTemplateManager.getInstance().isReady()) {
                            Logger2.d("zzzzz", "HolidayCardActivity--->priceReadyNow, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            if(shouldShowCard) {
                                showFragment(cardFragment);
                            }
                        }
                    }
                    else {
                        showDefaultPriceError();
                    }
                }
            };
            handler.postDelayed(runnable, 300);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasEdited() {
        return edited;
    }

    /**
     * Setting the flag also refreshes the pager's bottom text, so the flag and the text stay
     * consistent.
     */
    public void setHasEdited(boolean edited) {
        this.edited = edited;
        if(cardFragment != null) {
            cardFragment.refreshBottomText();
        }
    }

    /**
     * Exit leaves through exitFlow, while Continue has an empty listener, so the dialog just
     * closes and the user stays on the current screen.
     */
    public void showSaveForLaterConfirmDlg() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.TXT_TITLE_SAVE_FOR_LATER, RemoteConfig.getDialogTitleForHCPCU()))
                    .setMessage(getString(R.string.TXT_MSG_SAVE_FOR_LATER, RemoteConfig.getDialogMessageForHCPCU()))

                    .setNegativeButton(R.string.TXT_BUTTON_EXIT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitFlow();
                        }
                    })
                    .setPositiveButton(R.string.TXT_BUTTON_CONTINUE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception e) {
        }
    }
}
