/*
 * Hosts the checkout step of the holiday card flow: it keeps a wallet API client connected while
 * the fragment is started and asks the server to price the current cart. A connection failure seen
 * while a load or submit is in progress is either handed to the library's resolution screen or
 * retried with a growing delay through ReconnectHandler; when retries run out, the subclass's
 * handleError is called. Price replies are parsed into orderInfo, and subclasses react through the
 * empty hooks onQueryOrderInfoCompleted, onQueryOrderInfoFailed and afterQueryOrderInfo. The
 * fragment is retained, so the client, handler and parsed order survive activity recreation.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.finallize;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Wallet;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.ServerModeConfig;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.FreePrintsRequestSender;
import com.alnoro.freeprints.workflow.pages.holidaycard.UploadActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.upload.UploadController;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.OrderInfo;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class AbstractCheckoutFragment extends BaseFragment implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Static, so every instance of every subclass shares this list; onCreate empties it each time
     * a checkout fragment is created.
     */
    public static ArrayList<UploadItem> pendingItems = new ArrayList<UploadItem>();
    private ReconnectHandler      retryHandler;
    private AsyncTask<String, Void, JSONObject>        queryTask;
    protected GoogleApiClient googleApiClient;
    protected ProgressDialog  progressDialog;
    protected ConnectionResult connectionResult;
    /**
     * Counts scheduled reconnects. It sets the backoff delay and stops retrying at three, and
     * nothing in this class resets it.
     */
    private int                   retryCount               = 0;
    /**
     * isLoading and isSubmitting are set by subclasses; a connection failure is acted on only
     * while one of them is true.
     */
    protected boolean             isLoading = false;
    protected boolean             isSubmitting = false;
    private Handler               mainHandler              = new Handler();
    protected boolean priceQueryFailed = false;

    protected OrderInfo orderInfo = new OrderInfo();

    /**
     * Receives a connection error code that cannot be retried, or 402 once the reconnect limit is
     * hit.
     */
    protected abstract void handleError(int errorId);

    @Override
    public void onConnected(Bundle arg0) {

    }

    /**
     * Always keeps the result so that it can be resolved later. It is resolved at once only during
     * a load or submit, and then progressDialog must already exist because it is dismissed without
     * a null check.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connectionResult = result;
        if (this.isLoading || this.isSubmitting) {
            progressDialog.dismiss();
            resolveUnsuccessfulConnectionResult();
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps googleApiClient, retryHandler and orderInfo across
        // configuration changes instead of building them again.
        setRetainInstance(true);
        String accountName = getWalletAccountName();
        // This fragment is the connection and failure listener; onStart/onStop connect and
        // disconnect the client.
        googleApiClient =
                new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                        .setAccountName(accountName).addApi(Wallet.API,
                        new Wallet.WalletOptions.Builder().setEnvironment(ServerModeConfig.serverMode).setTheme(1)
                                .build())
                        .build();
        // Built here on the thread that runs onCreate, so delayed reconnect messages are delivered
        // on that same thread.
        retryHandler = new ReconnectHandler(this);
        if (pendingItems != null) {
            pendingItems.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling interrupts any query still running so it does not deliver into a view that no
        // longer exists; a failure while cancelling is only reported.
        try {
            if (this.queryTask != null) {
                this.queryTask.cancel(true);
            }
        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
        super.onDestroyView();
    }

	/**
	 * Falls back to "NaN" both when the preference is missing and when reading it throws.
	 */
	protected String getWalletAccountName() {
		try {
			return AppPreferences.instance().getString("googlewallet_accountname", "NaN");
		} catch (Exception exc) {
			ThrowableExtension.printStackTrace(exc);
			return "NaN";
		}
	}
	
    public void askForServerCalc() {
        askForServerCalc(false, false);
    }

    /**
     * Sends the cart's post parameters to the price endpoint; the outcome arrives only through the
     * callbacks below, and an exception while building or sending the request is swallowed.
     */
    public void askForServerCalc(boolean isGetOfferByMockup, boolean isUpdateCheckoutPage) {
        try {
            HashMap<String, String> map = HolidayCardCart.getInstance().toPostParams();
            Logger2.logDebug("MockCheckout", map.toString());

            FreePrintsRequestSender.getInstance().getPrice(map, new FreePrintsAPI.APICallBack() {

                @Override
                public void onFailed(final JSONObject errorJsonObject) {
                    // msg stays empty unless the server's message is read, so afterQueryOrderInfo
                    // can receive an empty string.
                    String msg = "";
                    try{
                        // A null error body means no usable reply: the generic price error text
                        // goes to afterQueryOrderInfo, then onQueryOrderInfoFailed runs, and the
                        // early return skips the second afterQueryOrderInfo call.
                        if(errorJsonObject == null){
                            priceQueryFailed = true;
                            afterQueryOrderInfo(false, PurpleRainApp.getLastInstance().getResources().getString(R.string.strGetPriceErrorBody));
                            onQueryOrderInfoFailed();
                            return;
                        }else{
                            int err_code = errorJsonObject.optInt("error");
                            msg = errorJsonObject.getString("message");
                            // Server error codes choose the recovery. Code 11 reopens the upload
                            // screen, 10 refreshes the price table and closes the activity, 15
                            // recreates the cart GUID and closes the activity. Other codes only
                            // pass their message on.
                            if(11 == err_code){
                                openUploadActivity();
                            }else if(10 == err_code){
                                PriceTable.update();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }else if(15 == err_code){
                                HolidayCardCart.resetAndRecreateCartGUID(null);
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }
                    }catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    // Runs for every non-null error body, even after the activity was asked to
                    // finish, so subclass code here must not assume the view is still alive.
                    try{
                        afterQueryOrderInfo(false, msg);
                    }catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }

                }

                @Override
                public void onSuccess(final JSONObject responseJsonObject) {
                    // parsed becomes true only after OrderInfo conversion succeeds; it chooses
                    // between success with an empty message and failure with the generic price
                    // error text.
                    boolean parsed = false;
                    try {
                        // If parsing throws, the flag, applyOrderInfo and the completed hook are
                        // skipped, and afterQueryOrderInfo below reports a failure.
                        orderInfo = OrderInfo.convertResponseToOrderInfo(responseJsonObject);
                        parsed = true;
                        // A bad or missing elv_chargeback value is caught here, so it never marks
                        // the price query as failed.
                        try {
                            if (responseJsonObject.has("elv_chargeback")) {
                                Account.setIsELVChargeback(responseJsonObject.getBoolean("elv_chargeback"));
                            } else {
                                Account.setIsELVChargeback(false);
                            }
                        } catch (Exception exc) {
                            ThrowableExtension.printStackTrace(exc);
                        }
                        applyOrderInfo(responseJsonObject);
                        onQueryOrderInfoCompleted();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    try{
                        afterQueryOrderInfo(parsed, parsed ? "" : PurpleRainApp.getLastInstance().getResources().getString(R.string.strGetPriceErrorBody));
                    }catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    protected void onQueryOrderInfoFailed() {
    }

    ;

    protected void onQueryOrderInfoCompleted() {
    }

    ;

    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        googleApiClient.disconnect();
        if (progressDialog != null) progressDialog.dismiss();
        // Dropping queued reconnect messages stops a delayed connect from firing after the client
        // was disconnected in onStop.
        retryHandler.removeMessages(1010);
    }

    /**
     * Needs connectionResult to be non-null, and clears it at the end so one failure is handled
     * only once.
     */
    protected void resolveUnsuccessfulConnectionResult() {
        if (connectionResult.hasResolution()) {
            try {
                // Launches the library's fix-up screen with request code 1000; its result comes
                // back through the hosting activity's result handling.
                connectionResult.startResolutionForResult(getActivity(), 1000);
            } catch (IntentSender.SendIntentException e) {
                scheduleReconnect();
            }
        } else {
            int errCode = connectionResult.getErrorCode();
            if (GooglePlayServicesUtil.isUserRecoverableError(errCode)) {
            } else {
                // Codes 7 and 8 are retried with backoff; any other code that is not
                // user-recoverable goes straight to handleError.
                switch (errCode) {
                    case 7:
                        scheduleReconnect();
                        break;
                    case 8:
                        scheduleReconnect();
                        break;
                    default:
                        handleError(errCode);
                        break;
                }
            }
        }
        connectionResult = null;
    }

    // Retries the connection with exponential backoff, up to three times.
    private void scheduleReconnect() {
        if (retryCount < 3) {
            progressDialog.show();
            Message msg = retryHandler.obtainMessage(1010);
            long delay = (long) (3000.0 * Math.pow(2.0d, retryCount));
            retryHandler.sendMessageDelayed(msg, delay);
            retryCount++;
        } else {
            handleError(402);
        }
    }

    private void applyOrderInfo(final JSONObject orderInfoJson) {
        OrderInfo.convertResponseToOrderInfo(orderInfoJson);
    }

    /**
     * Holds the fragment through a WeakReference so pending delayed messages do not keep a
     * discarded fragment alive; a message that arrives after the fragment was collected does
     * nothing.
     */
    private static class ReconnectHandler extends Handler {
        private WeakReference<AbstractCheckoutFragment> activityRef;

        protected ReconnectHandler(AbstractCheckoutFragment activity) {
            activityRef = new WeakReference<AbstractCheckoutFragment>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1010:
                    AbstractCheckoutFragment activity = activityRef.get();
                    if (activity != null) {
                        activity.googleApiClient.connect();
                    }
                    break;
            }
        }
    }

    /**
     * Clears each item's upload status and resets the upload controller before starting
     * UploadActivity, so uploads begin again for the selected card's template.
     */
    private void openUploadActivity() {
        HolidayCardCart.clearCartiItemUploadStatus();
        UploadController.sharedController().RestFBYUploadController();
        Intent intent = new Intent();
        intent.setClass(getActivity(), UploadActivity.class);
        intent.putExtra("templateID", HolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    protected void afterQueryOrderInfo(boolean succeed, String msg) {

    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing fragment; it carries one
     * item's upload progress and outcome flags for pendingItems.
     */
    public class UploadItem {
        public String itemId;
        public String itemName;
        public String itemPath;
        public String itemUrl;
        public float progress;
        public boolean isUploaded;
        public boolean isFailed;
    }

}
