/*
 * Sets up the wallet API client for each checkout fragment, ties its connection to the fragment's
 * start and stop, and passes failures on to the subclass. The account name is read from
 * preferences when the client is built and saved from a full wallet's email, so later checkouts
 * start with the last account used. Subclasses create the progress dialog through
 * initializeProgressDialog and handle error codes in handleError.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.Wallet;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.ServerModeConfig;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

/**
 * Base of the wallet checkout fragments: holds the order summary, the progress dialog and the
 * wallet API client, and keeps the wallet account name between checkouts.
 */
public abstract class ShippingAddressBaseFragment extends BaseFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ShippingAddressBase";

    protected CartOrderSummary mOrderInfo;
    protected ProgressDialog mProgressDialog;
    protected GoogleApiClient mWalletClient;

    /**
     * Receives the error code of a failed wallet connection from onConnectionFailed.
     */
    protected abstract void handleError(int errCode);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment in onCreate, so an account saved later is only used by the next
        // fragment instance.
        mWalletClient = new GoogleApiClient.Builder(getActivity())
                .setAccountName(getWalletAccountName())
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                        .setEnvironment(ServerModeConfig.serverMode)
                        .setTheme(1)
                        .build())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects on every start and disconnects on every stop, so the client is only connected
        // while the fragment is visible.
        mWalletClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mWalletClient.disconnect();
        // Null until a subclass calls initializeProgressDialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        handleError(result.getErrorCode());
    }

    protected void initializeProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.TXT_LOADING));
    }

    /**
     * Called when the wallet cannot go on: the user is told and the checkout screen stays.
     */
    protected void handleUnrecoverableGoogleWalletError(int errorCode) {
        Logger2.logError(TAG, "wallet error " + errorCode);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (getActivity() != null) {
            CustomToast.makeText(getActivity(), R.string.TXT_WALLET_UNAVAILABLE, Toast.LENGTH_LONG).show();
        }
    }

    protected String getWalletAccountName() {
        // Without a saved account the placeholder "NaN" is passed to the client builder.
        return AppPreferences.instance().getString("googlewallet_accountname", "NaN");
    }

    protected void saveWalletAccountName(FullWallet fullWallet) {
        // A null wallet or one without an email leaves the saved account unchanged.
        if (fullWallet != null && fullWallet.getEmail() != null) {
            AppPreferences.instance().putString("googlewallet_accountname", fullWallet.getEmail());
        }
    }
}
