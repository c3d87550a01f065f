/*
 * Shows the Google Wallet (Android Pay) confirmation for an order and drives the full-wallet step.
 * processIntent takes the masked wallet and order summary from the launch intent, and
 * updateUiForNewMaskedWallet embeds a SupportWalletFragment showing that masked wallet, whose
 * change requests come back as code 1003. Tapping continue while logged in with an order shows a
 * non-cancelable progress dialog and calls getFullWallet, whose result arrives as code 1004
 * through the host activity's forwarding into onActivityResult. A full wallet there saves the
 * account name and moves on to pay, while error results may retry the full-wallet load once before
 * handleUnrecoverableGoogleWalletError is called.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.ServerModeConfig;
import com.alnoro.freeprints.workflow.pages.shippingaddress.ShippingAddressBaseFragment;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.shoppingcart.WalletCartHelper;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.Serializable;

public class AndroidPayConfirmFragment extends ShippingAddressBaseFragment {
    /**
     * Given to the wallet fragment so its change-account flow returns under this code, which the
     * host activity forwards here.
     */
    private static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1003;

    // The number of retries for loading a full wallet before giving up.
    private static final int MAX_FULL_WALLET_RETRIES = 1;

    /**
     * Set from the launch intent or a wallet result; while it is null no wallet fragment is built.
     */
    private MaskedWallet mMaskedWallet;
    /**
     * Set by a 1004 result and read by pay for its payment token.
     */
    private FullWallet mFullWallet;

    /**
     * Kept so the 1004 masked-wallet branch can relaunch the activity with the original extras
     * plus the new masked wallet.
     */
    private Intent mActivityLaunchIntent;

    private RelativeLayout m_continueButton;

    /**
     * Private and never reset, so over the fragment's lifetime at most MAX_FULL_WALLET_RETRIES
     * reloads are triggered by errors.
     */
    private int mRetryLoadFullWalletCount = 0;

    private SupportWalletFragment mWalletFragment;
    /**
     * Set by the host activity on every resume through setNewUserFlag.
     */
    private boolean mIsNewUser = false;
    /**
     * Cleared whenever a fresh masked wallet arrives through onActivityResult.
     */
    private boolean mNeedRecreate = false;

    /**
     * Retries only for error codes 402 and 413 and only while the count is below the limit. With
     * the limit at 1, the first such error reloads the full wallet and returns true; a second one
     * returns false, so the caller treats it as unrecoverable.
     */
    private boolean checkAndRetryFullWallet(int errCode) {
        if (errCode == 402
                || errCode == 413) {
            if (mRetryLoadFullWalletCount < MAX_FULL_WALLET_RETRIES) {
                mRetryLoadFullWalletCount++;
                getFullWallet();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void handleError(int errCode) {
        if (checkAndRetryFullWallet(errCode)) {
            // Retry occurred, nothing more to do.
            return;
        }
        handleUnrecoverableGoogleWalletError(errCode);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_android_pay_confirm, container, false);
        // The same button is what holdButtons disables while a full-wallet request is pending.
        m_continueButton = (RelativeLayout) view.findViewById(R.id.btn_continue);
        m_continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueOperation();
            }
        });
        // Called here as well because onCreate, which runs before onCreateView, may already have
        // taken a masked wallet from the intent.
        updateUiForNewMaskedWallet();

        initializeProgressDialog();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityLaunchIntent = getActivity().getIntent();

        // Runs before onCreateView, so mMaskedWallet and mOrderInfo are ready when the view is
        // built.
        processIntent(mActivityLaunchIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays -1 when no data came back or the data carries no error extra.
        int errCode = -1;
        // The dialog shown by confirmPurchase is hidden for every result, before dispatching on
        // the request code.
        mProgressDialog.hide();
        if (data != null) {
            errCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
        }
        switch (requestCode) {
            // A changed masked wallet replaces the current one and rebuilds the embedded wallet
            // fragment. Cancelling keeps the old one, and any other result goes to handleError,
            // which may retry the full-wallet load.
            case REQUEST_CODE_CHANGE_MASKED_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                        mNeedRecreate = false;
                        updateUiForNewMaskedWallet();
                        break;

                    case Activity.RESULT_CANCELED:
                        break;

                    default:
                        handleError(errCode);
                        break;
                }
                // The continue button is released after every outcome of this request.
                holdButtons(false);
                break;

            // Full-wallet result: a full wallet goes on to payment. If only a masked wallet came
            // back, the activity is relaunched through the saved launch intent with CLEAR_TOP and
            // the EXTRA_MASKED_WALLET extra that processIntent reads.
            case 1004:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null && data.hasExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET")) {
                            mFullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                            saveWalletAccountName(mFullWallet);
                            fetchTransactionStatus();
                        }
                        else if (data.hasExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET")) {
                            mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                            mNeedRecreate = false;
                            // Restart the activity with the received masked wallet.
                            mActivityLaunchIntent.putExtra("EXTRA_MASKED_WALLET", mMaskedWallet);
                            mActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mActivityLaunchIntent);
                        }
                        break;

                    case Activity.RESULT_CANCELED:
                        break;

                    default:
                        handleError(errCode);
                        break;
                }
                holdButtons(false);
                break;

            // A successful result reconnects the inherited wallet client; any other result is
            // treated as unrecoverable and is not retried.
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    mWalletClient.connect();
                } else {
                    handleUnrecoverableGoogleWalletError(errCode);
                }
                break;
        }
    }

    public void setNewUserFlag(boolean isNewUser) {
        mIsNewUser = isNewUser;
    }
    protected void continueOperation() {
        // Does nothing unless the user is logged in and an order summary was received, and gives
        // no feedback in that case.
        if (Account.hasLogin() && mOrderInfo != null) {
            confirmPurchase();
        }
    }

    private void fetchTransactionStatus() {
        pay();
    }
    /**
     * Needs mFullWallet, set just before on the 1004 path, because it reads the wallet's payment
     * token.
     */
    private void pay() {
        Logger2.logDebug("pay", "pay: result token" + mFullWallet.getPaymentMethodToken().getToken());
        final AndroidPayConfirmActivity activity = (AndroidPayConfirmActivity)getActivity();
    }

    private void confirmPurchase() {
        // Not cancelable, so the user cannot dismiss it while the full wallet loads;
        // onActivityResult hides it again.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        getFullWallet();
    }

    /**
     * The wallet fragment is rebuilt only when the new intent carries a masked wallet; an order
     * summary alone is stored without a UI update.
     */
    protected void onNewIntent(Intent intent) {
        if (processIntent(intent)) {
            updateUiForNewMaskedWallet();
        }
    }

    /**
     * Returns true only when the intent has a masked wallet. The order summary is taken whenever
     * present, and a missing masked wallet leaves the previous one in place.
     */
    protected boolean processIntent(Intent intent) {
        // See if we received a masked wallet.
        MaskedWallet mw = intent.getParcelableExtra("EXTRA_MASKED_WALLET");
        Serializable obj = intent.getSerializableExtra("OrderSummary");
        if (obj != null) {
            mOrderInfo = (CartOrderSummary)obj;
        }
        if (mw != null) {
            mMaskedWallet = mw;
            return true;
        }

        return false;
    }

    private void updateUiForNewMaskedWallet() {
        // Without a masked wallet nothing is embedded in google_wallet_layout.
        if (mMaskedWallet != null) {

            WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                    .setMaskedWalletDetailsTextAppearance(R.style.WalletFragmentDetailsTextAppearance)
                    .setMaskedWalletDetailsHeaderTextAppearance(R.style.WalletFragmentDetailsHeaderTextAppearance)
                    .setMaskedWalletDetailsBackgroundColor(getResources().getColor(R.color.clr_white_smoke))
                    .setMaskedWalletDetailsButtonTextAppearance(R.style.android_pay_change_account_button_style)
                    .setMaskedWalletDetailsButtonBackgroundResource(R.drawable.btn_default_holo_android_pay);



            // The environment comes from ServerModeConfig.serverMode, so the wallet fragment
            // follows the app's configured server mode.
            mWalletFragment = SupportWalletFragment.newInstance(WalletFragmentOptions.newBuilder()
                    .setEnvironment(ServerModeConfig.serverMode)
                    .setFragmentStyle(walletFragmentStyle)
                    .setTheme(1)
                    .setMode(2)
                    .build());

            // Now initialize the Wallet Fragment
            WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                    .setMaskedWallet(mMaskedWallet)
                    .setMaskedWalletRequestCode(REQUEST_CODE_CHANGE_MASKED_WALLET)
                    .setAccountName(getWalletAccountName());


            // Once initialised with the masked wallet and request code 1003, the fragment replaces
            // whatever is in google_wallet_layout, so each new masked wallet swaps in a fresh
            // instance instead of stacking another.
            mWalletFragment.initialize(startParamsBuilder.build());

            // Add the fragment
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.google_wallet_layout, mWalletFragment)
                    .commit();

        }
    }



    /**
     * Only the continue button is toggled; passing true disables it.
     */
    private void holdButtons(boolean hold) {
        m_continueButton.setEnabled(!hold);
    }

    /**
     * The result arrives as request code 1004. A WalletException while building the request
     * releases the button and dialog, shows a toast and reports it. Other exceptions release the
     * button and dialog and are printed.
     */
    private void getFullWallet() {
        // Disabling the button first blocks a second tap before the result arrives. The masked
        // wallet's Google transaction id ties the full-wallet request to the wallet on screen, and
        // a null masked wallet throws inside the try and ends in the generic catch.
        try {
            holdButtons(true);
            Wallet.Payments.loadFullWallet(mWalletClient,
                    WalletCartHelper.createFullWalletRequest(mOrderInfo,
                            mMaskedWallet.getGoogleTransactionId()),
                    1004);
        } catch (WalletCartHelper.WalletException e) {
            holdButtons(false);
            // The dialog is dismissed only if it is showing: on a retry from handleError,
            // onActivityResult has already hidden it.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            CustomToast.makeText(getActivity(),
                    R.string.DLG_TITLE_UNABLE_OBTAIN_ORDER_SUMMARY,
                    Toast.LENGTH_LONG).show();
            ErrorReporter.sendExceptionToGA(e);
        }
        catch (Exception e) {
            holdButtons(false);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void release() {

    }

}
