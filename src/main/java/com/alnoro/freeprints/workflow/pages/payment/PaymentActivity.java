/*
 * Runs the checkout payment screen. It checks the cart, builds the region's payment controls and
 * validates card input. It then starts card, PayPal, Sofort, SEPA, zero-balance or Google Pay
 * payments through the factory chosen by `checkout`. Server answers come back through the
 * overridden process and succeeded callbacks, which show a hosted payment, 3-D Secure or Klarna
 * page in the web view. A WebViewClient watches that page: it hands URLs on the payment servers
 * back to the checkout factory, or injects script so the page body reaches a JavaScript interface.
 * Shared state such as `_paymentMethod`, `dlgProgress`, `_isPaypalPage` and the Klarna flags
 * decides which branch every callback takes, so `_paymentMethod` must be set before any payment
 * request starts.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.ThreeDSecureHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.payment.SpinnerDatePicker;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.home.PhotoPickerLauncher;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * The connection-failed listener is implemented only to log Google API failures. Payment results
 * arrive through the BasePaymentActivity callbacks overridden further down, which the checkout
 * factory calls with this activity as the receiver.
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class PaymentActivity extends BasePaymentActivity implements GoogleApiClient.OnConnectionFailedListener {


    // Google Pay container. It stays hidden until Braintree reports that Google Pay is ready, and
    // then showGooglePayButton makes it visible and wires its click handler.
    private RelativeLayout mBtnGooglePay;
    // Holds the pay-attempt value copied from the last 3-D Secure or Klarna auth result in
    // palpaySucceededResultProcess.
    private String mPayAttempt;
    private RelativeLayout m_relativeDiscount;
    private TextView m_tDiscount;
    private EditText m_creditcardnumberEdt;
    private ViewGroup m_creditcardBtn;
    private ViewGroup m_paypalBtn;
    private ViewGroup mSofortBtn;
    private TextView loading_message;
    private ImageButton m_klarnaBtn;

    // Last card values the user entered. m_ccdate is a "month/year" string such as "7/" followed
    // by a four-digit year, and m_strcvv keeps its previous value whenever the CVV field is empty
    // or masked.
    private String m_ccdate, m_ccnumber, m_strcvv;
    private EditText m_cvv;
    private SpinnerDatePicker m_datePicker;
    // Two "remember payment" controls. isRememberPayInformation reads the checkbox for DE and the
    // switch for other regions, while checkCreditCardInfo and update touch both, so both views
    // must exist in every layout.
    private SwitchCompat m_rememberChk;
    private AppCompatCheckBox m_rememberChk_b;
    // Text color captured in onCreate. The card-number watcher restores it after
    // checkCreditCardInfo has painted an invalid number red.
    private int mCCNormalTextColor;

    // Re-entrancy guard for the saved-card watchers. While it is true, clearSavedCardInfo and
    // datePickerUpdate do nothing, so the setText calls they make themselves do not trigger
    // another round of clearing.
    private boolean brememberInfoChanging = false;
    // Ensures onResume submits a zero-total order only once, even though onResume runs again each
    // time the activity returns to the foreground.
    private boolean mZeroBalanceSubmitted = false;


    // price information.

    private TextView m_tSubtotal, m_tPriceShipping, m_tGrandTotal;
    private Button m_paypalElvBtn;
    private final List<SizeTypeController.SizeTypeDescription> listTypeDes = SizeTypeController.sharedController().getSizeTypeDescriptions();

    // Keys matched against RemoteConfig.getPaymentMethods() in onCreate to decide whether the DE
    // layout shows the Sofort and SEPA buttons.
    public static String PAYMENT_SOFOR = "sofort";
    public static String PAYMENT_SEPA = "sepa";

    private Button mSepaBtn;
    private FrameLayout containerTermsAndPrivacy;
    private TextView tvTermsAndPrivacy;

    private BraintreeFragment mBraintreeFragment;

    // Extra "parameters" object from the last SEPA start response. doPaymentSubmit passes it to
    // the pay URL builder only when the method is SEPA, and _paySepaoperation resets it so one
    // attempt's parameters never reach the next.
    private JSONObject mSempPayParam = null;

    // Continue action item created in onCreateOptionsMenu. It is null until the menu is built,
    // which is why every network toggle checks it before use.
    private MenuItem m_actionbarContinueItem = null;
    // Created when the activity is constructed, on the main thread. The JavaScript bridge posts UI
    // work through it.
    private Handler mHandler = new Handler();
    // URL of the page the web view most recently started or finished. It is volatile because
    // PaymentWebHandler.show reads it on the JavaScript bridge thread while the WebViewClient
    // writes it on the UI thread.
    private volatile String mWebPageUrl = null;

    // Returns to the holiday card screen when the holiday cart is unusable. CLEAR_TOP drops the
    // activities above an existing HolidayCardActivity, and RESULT_OK plus finish remove this
    // screen.
    private void _backToHolidayCard() {
        try {
            Intent intent = new Intent(this, HolidayCardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("INTENT_PARAM_FROM", HolidayCardActivity.ComeFrom.LEFT_DRAWER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);

            setResult(RESULT_OK);
            finish();

        } catch (Exception exception) {
            ErrorReporter.sendExceptionToGA(exception);
        }
    }

    // Reopens photo selection after the regular cart turned out empty, then finishes this screen
    // with RESULT_OK. Any failure is only reported.
    private void _backToSelectPhoto() {
        try {
            PhotoPickerLauncher.startSelectPhoto(this);

            setResult(RESULT_OK);
            finish();

        } catch (Exception exception) {
            ErrorReporter.sendExceptionToGA(exception);
        }
    }


    private void cancel3DSecurePayment() {
    }

    // Clears the Klarna success flag and stored result. A new card attempt or a failed payment
    // must not leave the continue menu confirming an older Klarna result.
    private void _clearKlarnaFlags() {
        _isKlarnaSucceeded = false;
        _KlarnaResult = null;
    }
    // Starts a PayPal checkout. It shows a non-cancelable progress dialog and sets
    // `_paymentMethod` before the request, because palpaySucceededResultProcess and the
    // WebViewClient branch on it when the redirect URL arrives. The card fields are sent empty and
    // the zero-balance flag false.
    private void _paypayoperation() {
        if (dlgProgress == null) {
            dlgProgress = new ProgressDialog(this);
        }
        dlgProgress.setTitle(R.string.TXT_PAYPAL_CONNECTING);
        dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.PAYPAL;
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "paypal", "", "", "",
                false, false, originalId, UpsellManager.getInstance().isPayAgain(), false, product);
    }


    // Same request as the PayPal one but with the "sofort" method key. The result page is watched
    // by the WebViewClient with SOFORT rules, which keep the loading message hidden and block key
    // presses.
    private void _paySofortoperation() {
        if (dlgProgress == null) {
            dlgProgress = new ProgressDialog(this);
        }
        dlgProgress.setTitle(R.string.TXT_SOFT_CONNECTING);
        dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.SOFORT;

        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "sofort", "", "", "",
                false, false, originalId, UpsellManager.getInstance().isPayAgain(), false, product);
    }

    // Starts a SEPA checkout. mSempPayParam is cleared first, so the parameters returned by this
    // attempt's response are the only ones doPaymentSubmit can append.
    private void _paySepaoperation() {
        mSempPayParam = null;

        if (dlgProgress == null) {
            dlgProgress = new ProgressDialog(this);
        }
        dlgProgress.setTitle(R.string.TXT_SEPA_CONNECTING);
        dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);
        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD.SEPA);

        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "sepa", "", "", "",
                false, false, originalId, UpsellManager.getInstance().isPayAgain(), false, product);
    }



    // Validates the card form before submission and returns false after showing a toast or dialog.
    // Order of checks: zero-balance bypass, empty number, Luhn, expiry presence, CVV for some
    // regions, then the expired-date test, which runs only when a remember control is on.
    private boolean checkCreditCardInfo() {
        String strcc = m_creditcardnumberEdt.getText().toString();
        // A zero-total order needs no card, so every check is skipped, even for an empty field.
        if (getZeroBalanceMode()) {
            return true;
        }
        if (TextUtils.isEmpty(strcc)) {
            CustomToast.makeText(this, RegionConfig.getString(R.string.DLG_TEXT_CREDIT_CARD_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Luhn runs only when remote config enables it. It is skipped for masked saved-card text
        // (contains "•") and for the literal values "TEST", "11223344" and "44332211".
        if (RemoteConfig.enableCreditCardLuhnCheck() && strcc != null && !strcc.contains("•") && !strcc.equalsIgnoreCase("TEST") && !strcc.equalsIgnoreCase("11223344") && !strcc.equalsIgnoreCase("44332211")
                && !DeviceUtils.isValidLuhnCreditCard(strcc)) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Failed", "Validation", 1L);
            int cardLength = strcc.length();
            // Failure type sent to the server depends only on length: a 7-digit entry reports 1, a
            // 9-digit or longer entry reports 2.
            int type = 1;
            if (cardLength >= 9) {
                type = 2;
            }
            // The tracking call is asynchronous and its callbacks only log, so validation does not
            // wait for it.
            FreePrintsAPI.getsInstance().trackCreditCard(Cart.getInstance().getGuid(), 0, type, new FreePrintsAPI.APICallBack() {


                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger2.d("trackCreditCard", "onSuccess: " + (jsonObject == null ? "" : jsonObject.toString()));
                }

                @Override
                public void onFailed(JSONObject jsonObject) {
                    Logger2.d("trackCreditCard", "onFailed: " + (jsonObject == null ? "" : jsonObject.toString()));
                }
            });

            // The red text stays until the next edit, when the card-number watcher resets it to
            // mCCNormalTextColor.
            m_creditcardnumberEdt.setTextColor(getResources().getColor(R.color.accent_colors_red));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.TXT_OK, null);
            builder.setTitle(R.string.INVALID_CREDIT_CARD_TITLE);
            builder.setMessage(R.string.INVALID_CREDIT_CARD_MESSAGE);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }

        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Success", "Validation", 1L);
        // A passing Luhn check is reported here, before the expiry and CVV checks below, so a form
        // that fails later has still been counted as a success.
        FreePrintsAPI.getsInstance().trackCreditCard(Cart.getInstance().getGuid(), 1, 0, new FreePrintsAPI.APICallBack() {


            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger2.d("trackCreditCard", "onSuccess: " + (jsonObject == null ? "" : jsonObject.toString()));
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                Logger2.d("trackCreditCard", "onFailed: " + (jsonObject == null ? "" : jsonObject.toString()));
            }
        });

        // Fails when the picker still shows its prompt text, as well as when the value is null or
        // empty.
        if (m_datePicker.expirationDate == null || m_datePicker.expirationDate.length() == 0 || m_datePicker.expirationDate.equalsIgnoreCase(RegionConfig.getString(R.string.TXT_EXPIRATION_DATE))) {
            CustomToast.makeText(this, RegionConfig.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }

        // CVV is mandatory only for UK, IE, FR, IT and ES. Other regions accept an empty CVV field
        // here.
        if (RegionConfig.isUK() || RegionConfig.isIE() || RegionConfig.isFR() || RegionConfig.isIT() || RegionConfig.isES()) {
            String cvv = m_cvv.getEditableText().toString();
            if (cvv == null || cvv.length() == 0) {
                CustomToast.makeText(this, RegionConfig.getString(R.string.DLG_TEXT_CVV_INVALID), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Without remember, the expired-date test below is skipped.
        if (!m_rememberChk.isChecked() && !m_rememberChk_b.isChecked()) {
            return true;
        }
        try {
            String ccdate = m_datePicker.expirationDate;
            // A masked picker value ("••/••••") keeps the m_ccdate stored earlier, for example the
            // current month and year written by fillRememberCreditCard.
            if (ccdate != null && !ccdate.contains("•")) {
                m_ccdate = ccdate;
            }

            Calendar cal = Calendar.getInstance();
            int currentyear = cal.get(Calendar.YEAR);
            int currentmonth = cal.get(Calendar.MONTH) + 1;
            // Splits at the slash. With "7/" plus the current year while the calendar month is 9,
            // m_year equals currentyear and 7 < 9, so the card counts as expired.
            int split_index = m_ccdate.indexOf("/");
            int m_year = Integer.valueOf(m_ccdate.substring(split_index + 1, m_ccdate.length()));
            int m_month = Integer.valueOf(m_ccdate.substring(0, split_index));

            if ((m_year < currentyear) || ((m_year == currentyear) && m_month < currentmonth)) {
                CustomToast.makeText(this, RegionConfig.getString(R.string.TXT_CREDIT_CARD_EXPIRED), Toast.LENGTH_SHORT).show();
                if (m_datePicker != null) {
                    m_datePicker.setSpinnerDate(RegionConfig.getString(R.string.TXT_EXPIRATION_DATE));
                }
                return false;
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return true;
    }



    // Builds the card arguments for payByCreditCard. A typed number is sent as entered. A masked
    // field falls back to the number stored by Account and sends only a bullet mask plus its last
    // four characters.
    private void checkoutWithCreditCard() {
        String ccnum = new String();
        String strcc = m_creditcardnumberEdt.getText().toString();
        if (strcc != null && !strcc.contains("•")) {
            m_ccnumber = strcc;
            ccnum = m_ccnumber;
        } else {
            m_ccnumber = Account.getCCNumber();
            if (!m_ccnumber.isEmpty()) {
                if (m_ccnumber.length() >= 4) {
                    // %S upper-cases the argument. A stored number ending "9876" becomes twelve
                    // bullets followed by "9876", and a two-letter value "ab" becomes twelve
                    // bullets plus "AB".
                    ccnum = String.format("••••••••••••%S", m_ccnumber.substring(m_ccnumber.length() - 4, m_ccnumber.length()));
                } else {
                    ccnum = String.format("••••••••••••%S", m_ccnumber);
                }
            }
        }
        // Marks the attempt as a test card when the number is "TEST" in any case or exactly
        // "11223344". These values also bypass the Luhn check above.
        _isTestCard = m_ccnumber.compareToIgnoreCase("TEST") == 0;
        _isTestCard = _isTestCard || m_ccnumber.equals("11223344") || m_ccnumber.equalsIgnoreCase("TEST");
        String expdate = m_datePicker.expirationDate;
        if (expdate != null && !expdate.contains("•")) {
            m_ccdate = expdate;
        }

        String cvv = m_cvv.getEditableText().toString();

        // An empty or masked CVV keeps the previous m_strcvv, so a remembered card is resubmitted
        // with whatever CVV was last typed in this activity.
        if (cvv != null && !cvv.contains("•") && cvv.length() > 0) {
            m_strcvv = cvv;
        }

        // The remember flag, the zero-balance flag, the original order id and the upsell pay-again
        // state go to the checkout factory along with the card fields.
        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", ccnum, m_ccdate, m_strcvv, isRememberPayInformation(),
                getZeroBalanceMode(), originalId, UpsellManager.getInstance().isPayAgain(), false, product);
    }

    // Replaces the saved-card placeholder with the user's own input the first time they edit a
    // remembered card. With `editable` null, as from the CVV watcher, it simply empties the number
    // field. The date picker and m_ccdate are always reset.
    private void clearSavedCardInfo(Editable editable) {
        if (brememberInfoChanging)
            return;
        // The guard is set before the setText calls, so the watchers they fire return at once. It
        // is not reset here, so only the first edit after filling the placeholder clears the form.
        brememberInfoChanging = true;
        m_cvv.setText("");
        if (editable != null) {
            int defaultplaceholder = 0;
            String defaultvalue = "";
            if (m_ccnumber.length() >= 4) {
                defaultvalue = String.format("••••••••••••%S", m_ccnumber.substring(m_ccnumber.length() - 4, m_ccnumber.length()));
            } else {
                defaultvalue = String.format("••••••••••••%S", m_ccnumber);
            }
            defaultplaceholder = defaultvalue.length();
            String actualvalue = "";
            String changedvalue = editable.toString();
            // Position of the character just typed, clamped to 0 and to the last index of the new
            // text.
            int offset = m_creditcardnumberEdt.getSelectionEnd() - 1;
            // Deleting a character from the placeholder (for example 16 chars down to 15) empties
            // the field. Typing "5" at the end gives 17 chars and offset 16, so the field becomes
            // just "5".
            if (changedvalue.length() < defaultplaceholder) {
                changedvalue = "";
            } else {
                if (offset > 0) {
                    if (offset >= changedvalue.length())
                        offset = changedvalue.length() - 1;
                } else {
                    offset = 0;
                }
                actualvalue = actualvalue + changedvalue.charAt(offset);
            }
            m_creditcardnumberEdt.setText(actualvalue);
            m_creditcardnumberEdt.setSelection(actualvalue.length());
        } else {
            m_creditcardnumberEdt.setText("");
        }

        m_datePicker.clearDataPicker();
        m_ccdate = "";
    }

    // Handles the credit-card button and the continue action. It validates, shows progress, sets
    // the method, then submits. An exception is reported, and the dialog shown here is left for
    // the result callbacks to close.
    private void creditcardpaymentoperation() {
        try {
            _clearKlarnaFlags();

            if (!checkCreditCardInfo()) {
                return;
            }
            if (dlgProgress == null) {
                dlgProgress = new ProgressDialog(this);
            }
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
            _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD;
            checkoutWithCreditCard();
            if (m_creditcardBtn != null) {
                // Disabled after submission so a second tap cannot send the order again.
                // processFailedError, processMerchantError, processNullError and processNullResult
                // re-enable it when the network is up.
                m_creditcardBtn.setEnabled(false);
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            e.printStackTrace();
        }
    }

    // Opens the ELV entry screen with the order summary, product and order id, unless Account
    // marks the user with an ELV chargeback, in which case only an explanatory dialog is shown.
    private void elvbuttonclicked() {
        if (Account.getIsELVChargeback()) {
            TrackerHelper.sendEvent(this, PaymentActivity.class.getName(), "PayPalELV", "Disable by ChargeBack", 1L);
            AlertDialog.Builder ab = new AlertDialog.Builder(PaymentActivity.this);
            ab.setPositiveButton(R.string.TXT_OK, null);
            ab.setMessage(getResources().getString(R.string.DLG_TEXT_ELV_CHARGEBACK));
            AlertDialog aldlg = ab.create();
            aldlg.show();
        } else {
            TrackerHelper.sendEvent(this, PaymentActivity.class.getName(), "PayPalELV", "enter", 1L);
            Intent intent = new Intent(PaymentActivity.this, ELVInformationActivity.class);
            intent.putExtra("OrderSummary", _orderinfo);
            intent.putExtra("INTENT_PARAM_PRODUCT", product);
            intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
            intent.putExtra("policy_accepted", false);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.ELV;
        }
    }

    // Called on every onResume. It syncs both remember controls with Cart.rememberSwitchValue and,
    // when remembering is on with a stored card, shows masked number, CVV and date placeholders.
    // It also installs the watchers that wipe the placeholders on the first real edit.
    private void fillRememberCreditCard() {
        if (m_rememberChk != null) {
            // Either control writes the shared static value, so the other control and later
            // screens see the same choice.
            m_rememberChk.setChecked(Cart.rememberSwitchValue);
            m_rememberChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Cart.rememberSwitchValue = isChecked;
                }
            });
        }

        if (m_rememberChk_b != null) {
            m_rememberChk_b.setChecked(Cart.rememberSwitchValue);
            m_rememberChk_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Cart.rememberSwitchValue = isChecked;
                }
            });
        }

        if (Cart.rememberSwitchValue) {
            m_ccnumber = Account.getCCNumber();
            if (!m_ccnumber.isEmpty()) {
                String placeholder;
                if (m_ccnumber.length() >= 4) {
                    placeholder = String.format("••••••••••••%S", m_ccnumber.substring(m_ccnumber.length() - 4, m_ccnumber.length()));
                } else {
                    placeholder = String.format("••••••••••••%S", m_ccnumber);
                }
                // Set the guard only when it was free and release it only if this call set it.
                // Watchers added by earlier resumes then do not mistake the placeholder for a user
                // edit.
                boolean isChanging = false;
                if (!brememberInfoChanging) {
                    brememberInfoChanging = true;
                    isChanging = true;
                }
                m_creditcardnumberEdt.setText(placeholder);
                m_cvv.setText("••••");

                if (isChanging) {
                    brememberInfoChanging = false;
                }

                if (m_datePicker != null) {
                    Calendar cal = Calendar.getInstance();
                    // The stored month/year is set to the current month, which passes the expired
                    // test in checkCreditCardInfo while the picker shows a masked date.
                    m_ccdate = String.format("%s/%s", String.valueOf(cal.get(Calendar.MONTH) + 1), String.valueOf(cal.get(Calendar.YEAR)));
                    m_datePicker.setSpinnerDate("••/••••");
                    m_datePicker.invalidate();
                }
            }

            // The connectivity receiver is registered only on this path. onPause unregisters it
            // inside a try, because unregisterReceiver throws when the receiver was never
            // registered.
            if (_connectReceiver != null) {
                _connectReceiver.getObservable().addObserver(this);
                registerReceiver(_connectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else {
            // With remembering off, any earlier date is dropped so a stale m_ccdate cannot be
            // submitted.
            m_datePicker.clearDataPicker();
            m_ccdate = "";
        }

        if (Cart.rememberSwitchValue) {
            // Any CVV edit on a remembered card clears the whole saved-card form through
            // clearSavedCardInfo(null).
            m_cvv.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    clearSavedCardInfo(null);
                }
            });
        }
        // Every card-number edit restores the normal text color after a failed Luhn check. With
        // remember on, it also hands the edit to clearSavedCardInfo.
        m_creditcardnumberEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (m_creditcardnumberEdt != null) {
                    m_creditcardnumberEdt.setTextColor(mCCNormalTextColor);
                }
                if (Cart.rememberSwitchValue) {
                    clearSavedCardInfo(editable);
                }
            }
        });

    }

    // Decides whether a web view URL belongs to a payment server this app controls. SEPA uses the
    // SEPA server name. Every other method, including none, accepts the main server or the holiday
    // card server. Empty URLs are never ours.
    private boolean isOurPaymentServer(String url) {
        boolean ret = false;
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (_paymentMethod != null && _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
            ret = isHostOf(url, ServerUrls.sepaServerName());
        } else {
            if (_paymentMethod == null || _paymentMethod != ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
                ret = (isHostOf(url, ServerUrls.serverName()) || (isHostOf(url, com.alnoro.freeprints.workflow.pages.holidaycard.api.ServerUrls.serverName())));
            } else {
                ret = false;
            }
        }
        return ret;
    }

    // Compares the URL authority case-insensitively with a server name. With name "N", host "N"
    // and host "x.N" match, but "xN" does not, because a subdomain must be separated by a dot. An
    // empty name or an unparseable authority gives false.
    private static boolean isHostOf(String url, String serverName) {
        if (TextUtils.isEmpty(serverName)) {
            return false;
        }
        String host = Uri.parse(url).getAuthority();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        String name = serverName.toLowerCase();
        return host.equals(name) || host.endsWith("." + name);
    }

    /**
     * Validate cart.
     */
    private void preCartValidation() {
        // Checks the regular cart before the layout is built. A cart with no items, or whose size
        // quantities add up to 0, sends the user back to photo selection. A missing shipping
        // address returns to the previous screen through the base back handler. Toasts explain
        // both cases.
        try {
            Cart cart = Cart.getInstance();
            String text = "";
            if (cart == null) {
                text += (RegionConfig.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n");
            }
            // all quantity zero.
            int totalQuantity = 0;
            // Sums the quantity of every size of every item. Two items with all sizes at 0 give 0
            // and count as an empty cart.
            List<Cart.CartItem> items = cart.getItems();
            for (int i = 0; i < items.size(); i++) {
                Cart.CartItem item = items.get(i);
                for (String size : item.getSizeList()) {
                    totalQuantity += item.getQuantity(size);
                }
            }

            if (items.size() == 0 || totalQuantity == 0) {
                text += (RegionConfig.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n");
            }

            if (!text.isEmpty()) {
                CustomToast.makeText(this, text, Toast.LENGTH_LONG).show();
                _backToSelectPhoto();
                return;
            }

            // Checked only after the empty-cart test, so a toast never mixes both messages and the
            // address check is skipped when leaving for photo selection.
            if (cart.getShippingAddress() == null || cart.getShippingAddress().size() == 0) {
                text += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }
            if (!text.isEmpty()) {
                CustomToast.makeText(this, text, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception exception) {
            ErrorReporter.sendExceptionToGA(exception);
        }
    }

    // Holiday card counterpart of preCartValidation. A missing selected card returns to the
    // holiday card screen, and a missing shipping address returns to the previous screen.
    private void preHolidayCartValidation() {
        try {
            String text = "";

            if (HolidayCardCart.getInstance() == null) {
                text += (RegionConfig.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n");
            }

            if (HolidayCardCart.getInstance().getSelectedCardItem() == null) {
                text += (RegionConfig.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n");
            }

            if (!text.isEmpty()) {
                CustomToast.makeText(this, text, Toast.LENGTH_LONG).show();
                _backToHolidayCard();
                return;
            }

            if (HolidayCardCart.getInstance().getShippingAddress() == null || HolidayCardCart.getInstance().getShippingAddress().size() == 0) {
                text += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }

            if (!text.isEmpty()) {
                CustomToast.makeText(this, text, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }

        } catch (Exception exception) {
            ErrorReporter.sendExceptionToGA(exception);
        }
    }

    // Refreshes the DE price summary and enables or disables the payment inputs according to the
    // order total. onResume calls it after fillRememberCreditCard.
    private void update() {

        if (RegionConfig.isDE()) {
            if (_orderinfo != null) {
                // Amounts below 0.01 show the "free" text. A subtotal of 0.004 displays that text,
                // while 0.01 shows a regional price.
                if (m_tSubtotal != null)
                    if (Float.compare(_orderinfo.subtotal, 0.01f) >= 0) {
                        m_tSubtotal.setText(RegionConfig.getRegionPrice(_orderinfo.subtotal));
                    } else {
                        m_tSubtotal.setText(RegionConfig.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                    }
                if (m_tPriceShipping != null) {
                    if (Float.compare(_orderinfo.shipping, 0.01f) >= 0) {
                        m_tPriceShipping.setText(RegionConfig.getRegionPrice(_orderinfo.shipping));
                    } else {
                        m_tPriceShipping.setText(RegionConfig.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                    }
                }
                // The discount row appears only for a discount of at least 0.01, prefixed with
                // "-".
                float disCount = com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary.getDisocunt(_orderinfo);
                if (Float.compare(disCount, 0.01f) >= 0 && m_relativeDiscount != null && m_tDiscount != null) {
                    m_relativeDiscount.setVisibility(View.VISIBLE);
                    m_tDiscount.setText("-" + RegionConfig.getRegionPrice(disCount));
                } else {
                    m_relativeDiscount.setVisibility(View.GONE);
                }
                if (m_tGrandTotal != null)
                    m_tGrandTotal.setText(RegionConfig.getRegionPrice(_orderinfo.total));

            }
        }

        // A regular cart with a total below 0.001 needs no payment input, so the card, remember,
        // PayPal and DE-only controls are disabled. onResume then submits such an order
        // automatically.
        if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART && _orderinfo.total < 0.001f) {
            m_creditcardnumberEdt.setEnabled(false);
            m_datePicker.setEnabled(false);
            m_rememberChk.setEnabled(false);
            m_rememberChk_b.setEnabled(false);
            m_paypalBtn.setEnabled(false);
            if (RegionConfig.isDE() && m_paypalElvBtn != null) {
                m_paypalElvBtn.setEnabled(false);
            }

            if (RegionConfig.isDE() && m_klarnaBtn != null) {
                m_klarnaBtn.setEnabled(false);
            }

        } else {
            m_creditcardnumberEdt.setEnabled(true);
            m_datePicker.setEnabled(true);
            m_rememberChk.setEnabled(true);
            m_rememberChk_b.setEnabled(true);
            m_paypalBtn.setEnabled(true);
            if (RegionConfig.isDE() && m_paypalElvBtn != null) {
                m_paypalElvBtn.setEnabled(true);
            }

            if (RegionConfig.isDE() && m_klarnaBtn != null) {
                m_klarnaBtn.setEnabled(true);
            }

        }
    }

    // Sizes the satisfaction-guarantee banner to the screen width minus 20dp on each side, keeping
    // a 1800:425 ratio. On a 1080px screen where 20dp is 60px, width is 960 and height is
    // 960*425/1800 = 226 after integer division.
    private void updateSGLayout() {
        ImageView sg = (ImageView) findViewById(R.id.satisfaction_guarantee);
        if (sg != null) {
            int screenWidth = DeviceUtils.getDisplayMetrics(this).widthPixels;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sg.getLayoutParams();
            // banner keeps its 1800x425 aspect ratio with 20dp side margins
            lp.width = screenWidth - 2 * AndroidUtils.dipToPixels(20);
            lp.height = lp.width * 425 / 1800;
            lp.leftMargin = AndroidUtils.dipToPixels(20);
            lp.rightMargin = AndroidUtils.dipToPixels(20);
            lp.topMargin = AndroidUtils.dipToPixels(10);
            sg.setLayoutParams(lp);
        }
    }

    // Submits an order whose total is zero as a card payment with empty card data and the
    // zero-balance flag true. The card button is disabled to block a second submission.
    private void zeroBlanceOperation() {
        try {
            if (dlgProgress == null) {
                dlgProgress = new ProgressDialog(this);
            }
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
            _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD;
            ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(this, "cc", "", "", "",
                    false, true, originalId, UpsellManager.getInstance().isPayAgain(), false, product);
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(false);
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    // Returns from a hosted payment page to the form. It restores the title and menu, re-enables
    // card payment when online, hides and clears the web view, and falls back to CREDIT_CARD so
    // later web callbacks use card rules.
    @Override
    public void cancelPaypalPage() {
        super.cancelPaypalPage();
        setTitle(R.string.title_activity_payment);
        // supportInvalidateOptionsMenu is used on platforms older than Honeycomb and the framework
        // call on newer ones. Both cause onCreateOptionsMenu to run again so continue visibility
        // follows the new method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            supportInvalidateOptionsMenu();
        } else {
            invalidateOptionsMenu();
        }
        if (AndroidUtils.isNetworkAvailable(this) && m_creditcardBtn != null) {
            m_creditcardBtn.setEnabled(true);
        }
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);
        ((WebView) findViewById(R.id.web)).clearView();
        _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD;
    }

    // Observer callback from the connectivity receiver. It enables or disables every payment
    // control to match network availability, then disables the card button again for a zero-total
    // regular cart, since that order is submitted automatically.
    @Override
    public void connectionStatusUpdate(Observable observable, Object data) {
        try {
            if (!AndroidUtils.isNetworkAvailable(this)) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }
                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(false);
                }
                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(false);
                }
                if (RegionConfig.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(false);
                }

                if (RegionConfig.isDE() && m_klarnaBtn != null) {
                    m_klarnaBtn.setEnabled(false);
                }

            } else {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }
                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(true);
                }
                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(true);
                }
                if (RegionConfig.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(true);
                }

                if (RegionConfig.isDE() && m_klarnaBtn != null) {
                    m_klarnaBtn.setEnabled(true);
                }

            }
            if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART && _orderinfo.total < 0.001f) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }
            }

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    // When a remembered card is shown, picking a date that differs from m_ccdate clears the number
    // and CVV once. For example, choosing "3/" plus some year while m_ccdate is the current month
    // triggers it; reselecting the same "month/year" does not.
    @Override
    public void datePickerUpdate(final int year, int month) {
        if (!Cart.rememberSwitchValue)
            return;
        String ccdate = String.format("%s/%s", month, year);
        if (!ccdate.equalsIgnoreCase(m_ccdate)) {
            if (!brememberInfoChanging) {
                brememberInfoChanging = true;
                m_cvv.setText("");
                m_creditcardnumberEdt.setText("");
            }
        }
    }

    public void forceUpdatePrice() {
        hold(true);
    }

    private void hold(boolean changed) {

    }


    // Raw picker text, which may be the prompt or the masked placeholder rather than a month/year
    // value.
    public String getExpDate() {
        return m_datePicker.expirationDate;
    }

    // DE layouts use the checkbox and all other regions the switch. The value is passed to
    // payByCreditCard as the remember flag.
    @Override
    public boolean isRememberPayInformation() {
        if (RegionConfig.isDE()) {
            return m_rememberChk_b.isChecked();
        } else {
            return m_rememberChk.isChecked();
        }
    }

    // Shows the Klarna page HTML from the result inside the web view and stores the result for
    // later confirmation. Up navigation is turned off so the page can only be left through the
    // menu or back handling.
    @Override
    public void klarnaSucceededResultProcess(final JSONObject result) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                supportInvalidateOptionsMenu();
            } else {
                invalidateOptionsMenu();
            }
            findViewById(R.id.web).setVisibility(View.VISIBLE);
            loading_message.setVisibility(View.INVISIBLE);
            setTitle(this.getResources().getString(R.string.TXT_KLARNA_TITLE));
            // A missing HTML key throws JSONException, which is logged, and the web view then
            // stays visible without new content.
            String html = result.getString(k3DSecureHTML);
            _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.KLARNA;
            ((WebView) findViewById(R.id.web)).loadDataWithBaseURL("http://Klarna", html, null, "UTF-8", "about:blank");
            _KlarnaResult = result;
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    // Back is ignored while a Klarna result waits for confirmation. On a hosted payment page it
    // cancels the page instead of leaving the activity.
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        if (_isKlarnaSucceeded)
            return;
        if ((_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.KLARNA || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL) && _isKlarnaSucceeded) {
            startOrderConfirmActivity(_KlarnaResult, "cc");
            _clearKlarnaFlags();
        }
        // cancelPaypalPage is called only after `_isPaypalPage` has been cleared.
        if (_isPaypalPage) {
            _isPaypalPage = false;
            cancelPaypalPage();
        } else {
            super.onBackPressed();
        }
    }

    // The screen is forced back to portrait on every configuration change.
    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            super.onConfigurationChanged(config);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception exception) {
            ErrorReporter.error(exception.toString());
        }
    }

    // Only logs the Google API connection error. Google Pay setup goes through Braintree and does
    // not depend on this callback.
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger2.e(TAG, "onConnectionFailed:" + connectionResult.getErrorMessage());
    }


    // Reads the order summary, product, original order id, checkout way and upsell flag from the
    // intent, then validates the cart. It builds the region-specific payment layout, wires the
    // buttons, and configures the web view with a JavaScript bridge and URL interception.
    // Exceptions are reported and leave the screen partly set up.
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // get params.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Sets the class loader so the Serializable order summary and enums in the extras
                // can be deserialized.
                bundle.setClassLoader(getClass().getClassLoader());

                Serializable obj = bundle.getSerializable("OrderSummary");
                if (obj != null)
                    _orderinfo = (com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary) obj;
                obj = bundle.getSerializable("INTENT_PARAM_PRODUCT");
                if (obj != null) {
                    product = (ProductCheckoutManager.PRODUCT) obj;
                }
                originalId = bundle.getString("INTENT_PARAM_ORDER_ID");
                obj = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                if (obj != null) {
                    checkout = (ProductCheckoutManager.CHECKOUT) obj;
                }
                isUpsellProceededAsNewOrder = bundle.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
            }
            // cart validation.
            if (product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD) {
                // Holiday card upsells validate HolidayCardCart. Every other product validates the
                // regular Cart.
                preHolidayCartValidation();
            } else {
                preCartValidation();
            }

            setContentView(R.layout.activity_payment);
            NavigationHelper.CommonSetActionbarIcon(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_activity_payment);

            ProductCheckoutManager.setFilterSquarePhotos(true);

            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.payment_detail_layout_parent);
            LayoutInflater inflater = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE));

            // Non-US regions inflate a DE or EU detail layout into the payment container. The US
            // gets the common layout, which has only the PayPal button among these.
            if (!RegionConfig.isUS()) {
                ((View) linearlayout.getParent()).setBackgroundResource(R.color.clrWhite);
                LinearLayout itemPaymentLayout = (LinearLayout) (RegionConfig.isDE() ? inflater.inflate(R.layout.de_payment_detail, null) : inflater.inflate(R.layout.eu_payment_detail, null));
                linearlayout.addView(itemPaymentLayout);


                m_paypalBtn = (ViewGroup) findViewById(R.id.btnPayPayPal);
                m_paypalElvBtn = (Button) linearlayout.findViewById(R.id.imagebtn_elv_payment);

                mSofortBtn = (ViewGroup) findViewById(R.id.btnSofort);
                mSepaBtn = (Button) findViewById(R.id.imagebtn_sepa_payment);

                if (RegionConfig.isDE()) {
                    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.payment_per_mock);
                    View content_title = findViewById(R.id.divider_up_title);
                    if (contentLayout != null) {
                        contentLayout.setVisibility(View.VISIBLE);
                        if (content_title != null) {
                            content_title.setVisibility(View.GONE);
                        }
                        // price information:
                        m_tSubtotal = (TextView) findViewById(R.id.payment_subtotal);
                        m_tPriceShipping = (TextView) findViewById(R.id.payment_shipping_price);

                        m_tGrandTotal = (TextView) findViewById(R.id.payment_grand_total);
                        m_tDiscount = (TextView) findViewById(R.id.payment_discount);
                        m_relativeDiscount = (RelativeLayout) findViewById(R.id.payment_discount_relative);

                    }

                    m_paypalElvBtn.setVisibility(View.GONE);

                    View paypaltv = itemPaymentLayout.findViewById(R.id.btnPayPayPaltv);
                    paypaltv.setVisibility(View.GONE);

                    // In DE, Sofort and SEPA buttons are shown only when remote config lists their
                    // keys; otherwise they are hidden.
                    ArrayList<String> paymentMethods = RemoteConfig.getPaymentMethods();

                    if (paymentMethods.contains(PAYMENT_SOFOR)) {
                        mSofortBtn.setVisibility(View.VISIBLE);
                        mSofortBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sofort", "enter", 1L);
                                _paySofortoperation();
                            }
                        });
                    } else if (mSofortBtn != null) {
                        mSofortBtn.setVisibility(View.GONE);
                    }

                    if (paymentMethods.contains(PAYMENT_SEPA)) {

                        mSepaBtn.setVisibility(View.VISIBLE);
                        mSepaBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Logger2.d(FBYActivity.TAG, "onClick: ");
                                TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sepa", "enter", 1L);
                                _paySepaoperation();
                            }
                        });
                    } else if (mSepaBtn != null) {
                        mSepaBtn.setVisibility(View.GONE);
                    }


                } else {
                    // Other EU regions show the PayPal label and hide ELV, SEPA and Sofort.
                    View paypaltv = itemPaymentLayout.findViewById(R.id.btnPayPayPaltv);
                    paypaltv.setVisibility(View.VISIBLE);
                    m_paypalElvBtn.setVisibility(View.GONE);

                    if (mSepaBtn != null) {
                        mSepaBtn.setVisibility(View.GONE);
                    }
                    if (mSofortBtn != null) {
                        mSofortBtn.setVisibility(View.GONE);
                    }

                }
            } else {
                LinearLayout itemPaymentLayout = (LinearLayout) inflater.inflate(R.layout.common_payment_detail_items, null);
                linearlayout.addView(itemPaymentLayout);
                m_paypalBtn = (ViewGroup) findViewById(R.id.btnPayPayPal);
            }


            ImageView sg = (ImageView) findViewById(R.id.satisfaction_guarantee);
            if (sg != null)
                sg.setVisibility(View.GONE);
            loading_message = (TextView) findViewById(R.id.loading_message);

            m_datePicker = (SpinnerDatePicker) findViewById(R.id.payment_btnShowDatePicker);
            m_datePicker.listener = this;
            m_creditcardBtn = (ViewGroup) findViewById(R.id.btnCreditCardPay);
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "CredictCardPay",
                                "enter", 1L);
                        creditcardpaymentoperation();
                    }
                });
            }


            if (m_paypalBtn != null) {
                m_paypalBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal",
                                "enter", 1L);
                        _paypayoperation();
                    }
                });
            }


            mBtnGooglePay = (RelativeLayout) findViewById(R.id.btnGooglePay);
            // Google Pay is offered only in the US and UK. initGooglePayButton reveals the button
            // asynchronously once Braintree confirms readiness.
            if (RegionConfig.isUS() || RegionConfig.isUK()) {
                initGooglePayButton();
            }

            m_creditcardnumberEdt = (EditText) findViewById(R.id.edtCreditCartNumber);
            if (RegionConfig.isDE()) {
                containerTermsAndPrivacy = (FrameLayout) findViewById(R.id.containerTermsAndPrivacy);
                tvTermsAndPrivacy = (TextView) findViewById(R.id.tvTermsAndPrivacy);
                if (tvTermsAndPrivacy != null) {
                    tvTermsAndPrivacy.setText(getClickableSpan());
                    tvTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
                }


            }


            m_cvv = (EditText) findViewById(R.id.payment_cvv_edt);
            ImageButton btnCCVHelp = (ImageButton) findViewById(R.id.btnCVVHelp);
            if (btnCCVHelp != null)
                btnCCVHelp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
                        dialog.setTitle(PaymentActivity.this.getResources().getString(R.string.CCV_HELP_TITLE));
                        dialog.setPositiveButton(R.string.TXT_OK, null);
                        dialog.setMessage(PaymentActivity.this.getResources().getString(R.string.TXT_CCV_HELP_MSG));
                        dialog.create().show();
                    }
                });
            RelativeLayout cvvLayout = (RelativeLayout) findViewById(R.id.payment_cvv_linearlayout);

            if (!RegionConfig.isUS()) {
                cvvLayout.setVisibility(View.VISIBLE);
                // Outside the US, the card, date and CVV fields shrink by 1sp, and by 2sp in ES,
                // all in pixels. A 48px field at 3px per sp becomes 45px, or 42px in ES.
                float tsize = m_creditcardnumberEdt.getTextSize() - AndroidUtils.sp2px(1.0f);
                if (RegionConfig.isES()) {
                    tsize -= AndroidUtils.sp2px(1.0f);
                }
                m_datePicker.setTextSize(tsize);
                m_creditcardnumberEdt.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
                m_cvv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
            } else {
                cvvLayout.setVisibility(View.GONE);
            }

            if (m_creditcardnumberEdt != null) {
                m_creditcardnumberEdt.setSelected(false);
                mCCNormalTextColor = m_creditcardnumberEdt.getCurrentTextColor();
            }

            m_rememberChk = (SwitchCompat) findViewById(R.id.payment_btnRemberPaymentmethod);
            m_rememberChk_b = (AppCompatCheckBox) findViewById(R.id.payment_btnRemberPaymentmethod_b);

            // Initializes the 3-D Secure helper with the application context before any 3-D Secure
            // page can load.
            init3DSecureBrowers();

            WebView webView = (WebView) findViewById(R.id.web);

            // JavaScript bridge object. onPageFinished injects script that calls show with the
            // page body, and show parses that body as the server's JSON reply. It runs on the
            // bridge thread, not the UI thread.
            class PaymentWebHandler {
                @SuppressWarnings("unused")
                @JavascriptInterface
                public void show(String html) {
                    // Replies are processed only while the last loaded URL is on one of the app's
                    // payment servers. Content from any other host is ignored.
                    if (!isOurPaymentServer(mWebPageUrl)) {
                        return;
                    }
                    try {
                        Logger2.i("cart", html);
                        JSONObject raw = new JSONObject(html);
                        // A true "result" field finishes the payment through
                        // processSucceededResult. Anything else shows the error dialog and then
                        // leaves the page.
                        if (raw.has("result") && raw.getBoolean("result")) {
                            processSucceededResult(raw);
                        } else {
                            showErrorDlg(raw);
                            // onBackPressed must run on the UI thread, so it is posted through the
                            // main-thread handler.
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onBackPressed();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The name "handler" must match the window.handler object used in the script injected
            // by onPageFinished.
            webView.addJavascriptInterface(new PaymentWebHandler(), "handler");


            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                // Per-client state. hasCalledSubmit marks that a server URL was just handed to the
                // checkout factory. need3DHtmlResponse marks that the next finished server page
                // carries a JSON reply to read.
                private boolean hasCalledSubmit = false;
                private boolean need3DHtmlResponse = false;

                // Leaving the app's servers dismisses the progress dialog, since an external
                // payment page is now visible. A server page finishing while a reply is expected
                // (3-D Secure, PayPal, Sofort, SEPA) gets its body sent to the bridge.
                @Override
                public void onPageFinished(WebView view, String url) {
                    mWebPageUrl = url;
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageFinished_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);
                        if (!isOurPaymentServer(url)) {
                            if (dlgProgress != null && dlgProgress.isShowing()) {
                                dlgProgress.dismiss();
                                dlgProgress = null;
                            }
                        } else if ((_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT || (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA)) && need3DHtmlResponse) {
                            Logger2.i("cart", "Read Response");
                            view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
                        }
                    } catch (Exception ex) {
                        ErrorReporter.sendExceptionToGA(ex);
                        ex.printStackTrace();
                    }
                    // Reset on every finished page so the next server redirect is treated as a
                    // fresh one.
                    hasCalledSubmit = false;
                    super.onPageFinished(view, url);
                }

                // Hands a payment-server URL to the checkout factory instead of loading it.
                // Progress shows "cancelling" for a PayPal cancel URL. The URL is rebuilt by
                // ServerUrls, with the stored SEPA parameters for SEPA and none otherwise.
                public void doPaymentSubmit(String url) {
                    try {
                        boolean paypalcancel = url.contains("paypal_cancel.php");
                        if (dlgProgress == null) {
                            dlgProgress = new ProgressDialog(PaymentActivity.this);
                        }
                        dlgProgress.setTitle(paypalcancel ? R.string.TXT_PAYPAL_CANCELLING : R.string.TXT_PAYPAL_SUBMITTING);
                        dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        dlgProgress.setCancelable(false);
                        dlgProgress.show();

                        // Both the raw and the rebuilt SEPA URLs are tracked so the two can be
                        // compared in analytics.
                        String payUrl = ServerUrls.urlByWebPayInsertingStaff(url, _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA ? mSempPayParam : null);
                        if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_without_fp_param", url, 1L);
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_with_fp_param", payUrl, 1L);
                        }

                        ProductCheckoutManager.getCheckoutFactory(checkout).payByPaypal(PaymentActivity.this, payUrl);
                    } catch (Exception ex) {
                        ErrorReporter.error(ex.toString());
                    }
                }

                // On a payment-server page start, PayPal, Sofort and SEPA either reset after a
                // submit or arm the body read. Card and Klarna pages are submitted directly unless
                // shouldOverrideUrlLoading already did it. 3-D Secure always arms the body read.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    mWebPageUrl = url;
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageStarted_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);
                        if (isOurPaymentServer(url)) {
                            if (_paymentMethod != ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure) {
                                if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {

                                    if (hasCalledSubmit) {
                                        hasCalledSubmit = false;
                                        need3DHtmlResponse = false;
                                    } else {
                                        need3DHtmlResponse = true;
                                    }

                                } else {
                                    if (!hasCalledSubmit) {
                                        if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.KLARNA) {
                                            // Klarna return URLs are submitted with their first
                                            // "klarna" replaced by "payment".
                                            url = url.replaceFirst("klarna", "payment");
                                        }
                                        doPaymentSubmit(url);
                                    } else
                                        hasCalledSubmit = false;
                                }
                            } else {
                                need3DHtmlResponse = true;
                            }

                            // Sofort and SEPA keep the loading message hidden; other methods show
                            // it while server pages load.
                            if (_paymentMethod != ProductCheckoutManager.PAYMENTMETHOD.SOFORT
                                    && _paymentMethod != ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
                                loading_message.setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.sendExceptionToGA(e);
                    }
                }

                // A load error during 3-D Secure calls cancel3DSecurePayment before the default
                // handling.
                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure) {
                        cancel3DSecurePayment();
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                // Server URLs reached by navigation are intercepted: except under 3-D Secure, they
                // are submitted through doPaymentSubmit and the web view does not load them. Under
                // 3-D Secure the page loads normally with its reply armed for reading.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Logger2.i("Cart", url);
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "shouldOverrideUrlLoading_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);
                    if (isOurPaymentServer(url)) {
                        if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure) {
                            need3DHtmlResponse = true;
                            Logger2.i("cart", "shouldOverrideUrlLoading 3D");
                        } else {
                            // Marks the submit so the following onPageStarted for the same URL
                            // does not submit it a second time.
                            hasCalledSubmit = true;
                            need3DHtmlResponse = false;
                            if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.KLARNA) {
                                url = url.replaceFirst("klarna", "payment");
                            }
                            doPaymentSubmit(url);
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            // Handles page dialogs. Before-unload prompts are confirmed at once so payment pages
            // can navigate away. Confirm prompts become an AlertDialog titled with the URL, whose
            // buttons resolve the JsResult.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message,
                                                final JsResult result) {
                    if (result != null) {
                        result.confirm();
                    }
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message,
                                           final JsResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                    builder.setTitle(url);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    builder.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
            });
            webView.requestFocusFromTouch();
            webView.requestFocus(View.FOCUS_DOWN);
            // Any touch on the web view gives it focus, so inputs inside the payment page can
            // receive the soft keyboard. Returning false keeps normal touch handling.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            CartChangeTracker.getInstance().trackScreen(CartChangeTracker.MarketCollectScreen.INDEX_PAYMENT);
            // Loaded here so that fillRememberCreditCard, called from onResume after onCreate,
            // sees the stored choice.
            Cart.rememberSwitchValue = Account.getRememberSwitchValue();

        } catch (Exception exception) {
            exception.printStackTrace();
            ErrorReporter.sendExceptionToGA(exception);
        }
    }

    // Builds the continue action. It is hidden while a web-based method is active unless a Klarna
    // result is waiting for confirmation, and visible otherwise. Other code refreshes it by
    // invalidating the options menu.
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        m_actionbarContinueItem = NavigationHelper.CommonMenuCreation(menu, R.string.TXT_FEEDBACKQUESTION_SUBMIT, -1);
        if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL
                || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CAB
                || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure
                || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.KLARNA
                || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT
                || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
            if (!_isKlarnaSucceeded) {
                m_actionbarContinueItem.setVisible(false);
            } else {
                m_actionbarContinueItem.setVisible(true);
            }
        } else {
            m_actionbarContinueItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // Dismisses a still-showing progress dialog so it is not left attached to a destroyed
        // window.
        if (dlgProgress != null && dlgProgress.isShowing()) {
            dlgProgress.dismiss();
            dlgProgress = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a SEPA or Sofort page is visible in the web view, key releases are consumed here,
        // so they never reach the activity's default handling.
        if (_isPaypalPage && (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA
                || _paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT)
                && findViewById(R.id.web).getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Continue confirms a waiting Klarna result through the order confirmation flow, otherwise
        // it runs card payment. Home is ignored while a Klarna result waits.
        if (item.getItemId() == R.id.navigate_next) {
            if (_isKlarnaSucceeded) {
                startOrderConfirmActivity(_KlarnaResult, "cc");
                _clearKlarnaFlags();
            } else {
                creditcardpaymentoperation();
            }
        } else if (item.getItemId() == android.R.id.home) {
            if (!_isKlarnaSucceeded) {
                onBackPressed();
            }
        } else {
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        try {
            // The receiver is registered only when remembering is on, so unregistering may throw.
            // The exception is reported and pausing continues.
            _connectReceiver.getObservable().deleteObserver(this);
            unregisterReceiver(_connectReceiver);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        AndroidUtils.hideSoftKeyboard(this, (m_creditcardnumberEdt != null ? m_creditcardnumberEdt : getCurrentFocus()));
        super.onPause();
    }

    // On each resume it refills the saved card, refreshes prices, applies network state to the
    // controls, and auto-submits a zero-total order once.
    @Override
    protected void onResume() {
        super.onResume();
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-Payment");
            TrackerHelper.sendView(this, "sc_payment");
            TrackerHelper.sendView(this, "and_payment");
            TrackerHelper.sendView(this, "com_payment");
            fillRememberCreditCard();
            AppPreferences.instance().getBoolean("pament_upgrade_shipping", false);

            update();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (!AndroidUtils.isNetworkAvailable(this)) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }
                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(false);
                }
                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(false);
                }
                if (RegionConfig.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(false);
                }

                if (RegionConfig.isDE() && m_klarnaBtn != null) {
                    m_klarnaBtn.setEnabled(false);
                }
            } else {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }
                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(true);
                }
                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(true);
                }
                if (RegionConfig.isDE() && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(true);
                }

                if (RegionConfig.isDE() && m_klarnaBtn != null) {
                    m_klarnaBtn.setEnabled(true);
                }

            }
            // Runs for any product except holiday card upsells when the total is below 0.001,
            // guarded so it happens once per activity instance.
            if (!mZeroBalanceSubmitted && product != ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD && _orderinfo.total < 0.001f) {
                mZeroBalanceSubmitted = true;
                zeroBlanceOperation();
            }

            String text = m_creditcardnumberEdt.getText().toString();
            // An empty number field sets the guard, so typing into it never triggers the
            // saved-card clearing logic.
            if (TextUtils.isEmpty(text)) {
                brememberInfoChanging = true;
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    // Handles a successful start response. A 3-D Secure or Klarna auth type loads the returned
    // HTML under a fixed base URL and switches `_paymentMethod`. Otherwise the redirect URL for
    // the current method is loaded, and any SEPA "parameters" are kept for doPaymentSubmit.
    @SuppressLint("NewApi")
    @Override
    public void palpaySucceededResultProcess(JSONObject result) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                supportInvalidateOptionsMenu();
            } else {
                invalidateOptionsMenu();
            }
            findViewById(R.id.web).setVisibility(View.VISIBLE);
            loading_message.setVisibility(View.INVISIBLE);
            String html;
            // kType must be present; a missing key throws and is only logged, leaving the web view
            // shown but unchanged.
            if (result.getString(kType).equals(vType3DSecureAuth)) {
                setTitle(R.string.THREEDSECURE_TITLE);
                html = result.getString(k3DSecureHTML);
                mPayAttempt = result.getString(kPayAttempt);
                Logger2.i("Cart", html);
                _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.ThreeDSecure;

                ((WebView) findViewById(R.id.web)).loadDataWithBaseURL("http://3DSecure", html, null, "UTF-8", "about:blank");
            } else if (result.getString(kType).equals(vTypeKlarnaAuth)) {
                setTitle("Klarna");
                html = result.getString(k3DSecureHTML);
                mPayAttempt = result.getString(kPayAttempt);
                Logger2.i("Cart", html);
                _paymentMethod = ProductCheckoutManager.PAYMENTMETHOD.KLARNA;
                ((WebView) findViewById(R.id.web)).loadDataWithBaseURL("http://Klarna", html, null, "UTF-8", "about:blank");
            } else {
                String url = "";
                if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL) {
                    setTitle(R.string.PaywithPaypal);
                    url = result.getString(PaymentActivity.vURL);
                } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.KLARNA) {
                    setTitle(R.string.TXT_TITLE_PAY_WITH_CLICKANDBUY);
                    url = result.getString(PaymentActivity.vURL);
                } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT) {
                    setTitle(R.string.PaywithSofort);
                    // Sofort and SEPA use optString, so a missing URL loads an empty string
                    // instead of failing. PayPal and Klarna require the key.
                    url = result.optString(PaymentActivity.vURL);
                } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
                    setTitle(R.string.PaywithSepa);
                    url = result.optString(PaymentActivity.vURL);
                }

                mSempPayParam = result.optJSONObject("parameters");
                ((WebView) findViewById(R.id.web)).loadUrl(url);
                CartLoader.setCheckoutClicked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.error(e.toString());
        }
    }

    // After a failed payment it hides the web page, drops any Klarna result, and re-enables card
    // payment if the network is up.
    @Override
    public void processFailedError() {
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);
        _clearKlarnaFlags();
        if (AndroidUtils.isNetworkAvailable(this) && m_creditcardBtn != null) {
            m_creditcardBtn.setEnabled(true);
        }
    }

    // A merchant error wipes the card number and CVV, so the user has to re-enter the card before
    // the next attempt.
    @Override
    public void processMerchantError() {
        if (m_cvv != null) {
            m_cvv.setText("");
        }
        if (m_creditcardnumberEdt != null) {
            m_creditcardnumberEdt.setText("");
        }
        if (AndroidUtils.isNetworkAvailable(this) && m_creditcardBtn != null) {
            m_creditcardBtn.setEnabled(true);
        }
    }

    // Repeats the last payment through the normal checkout way. A card attempt reuses the stored
    // card fields without revalidating them. Zero-balance and Google Pay attempts are not repeated
    // here.
    @Override
    public void processNormalPayReplay() {
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
        if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD) {
            checkoutWithCreditCard();
        } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL) {
            _paypayoperation();
        } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT) {
            _paySofortoperation();
        } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
            _paySepaoperation();
        }
    }

    // Restores the form after an empty error by hiding the web page and, when online, re-enabling
    // card payment. Any progress dialog is left for other code to dismiss.
    @Override
    public void processNullError() {
        if (findViewById(R.id.web) != null) {
            findViewById(R.id.web).setVisibility(View.INVISIBLE);
        }
        loading_message.setVisibility(View.INVISIBLE);
        if (AndroidUtils.isNetworkAvailable(this) && m_creditcardBtn != null) {
            m_creditcardBtn.setEnabled(true);
        }
    }

    // An empty server result shows a network error toast, hides the web page, dismisses progress
    // and re-enables card payment when online.
    @Override
    public void processNullResult() {
        CustomToast.makeText(this, RegionConfig.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);
        prograssDlgDismiss();
        if (AndroidUtils.isNetworkAvailable(this) && m_creditcardBtn != null) {
            m_creditcardBtn.setEnabled(true);
        }
    }

    // Shows the submitting dialog before a request, reusing one already visible so its title is
    // not replaced.
    @Override
    public void processPreExecute() {
        if (dlgProgress == null) {
            dlgProgress = new ProgressDialog(this);
        }
        if (!dlgProgress.isShowing()) {
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
        }
    }

    // Retries an upsell payment as a new order. The flag and cart are updated before the normal
    // replay, so the request carries the new order.
    @Override
    public void processUpsellReplay() {
        isUpsellProceededAsNewOrder = true;
        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
        Cart.getInstance().newUpsellOrderIfNeed();
        processNormalPayReplay();
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder2", "As a new order to checkout, original_orderid" + (originalId == null ? "" : originalId), 1L);
    }

    // On a hosted payment page, the method name sent onward comes from `_paymentMethod` rather
    // than the caller's value. For example, PayPal becomes "PPAL" and an unlisted method becomes
    // "cc".
    @Override
    public void startOrderConfirmActivity(JSONObject result, String payMethod) {
        if (_isPaypalPage) {
            if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.PAYPAL) {
                payMethod = "PPAL";
            } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CAB) {
                payMethod = "cab";
            } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.KLARNA) {
                payMethod = BasePaymentActivity.vTypeKlarnaAuth;
            } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SOFORT) {
                payMethod = BasePaymentActivity.vTypeSofortAuth;
            } else if (_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.SEPA) {
                payMethod = BasePaymentActivity.vTypeSepaAuth;
            } else {
                payMethod = "cc";
            }
        }
        jumpAfterSuccessPaid(result, payMethod, _paymentMethod);
    }


    private SpannableString getClickableSpan() {
        String text = RegionConfig.getString(R.string.TXT_PAYMENT_S_1);
        SpannableString spanStr = new SpannableString(text);
        try {

            // Underlines TXT_PAYMENT_S_2 wherever it appears inside TXT_PAYMENT_S_1 and makes it
            // open the terms page. If it is not found, begin is -1, setSpan throws
            // IndexOutOfBoundsException, and the plain text is returned.
            int begin = text.indexOf(RegionConfig.getString(R.string.TXT_PAYMENT_S_2));
            int end = RegionConfig.getString(R.string.TXT_PAYMENT_S_2).length() + begin;


            spanStr.setSpan(new UnderlineSpan(), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    if (PaymentActivity.this != null) {
                        NavigationHelper.StartCommonWebViewActivity(PaymentActivity.this, ServerUrls.urlForStaticPage("terms.php"), RegionConfig.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {

            e.printStackTrace();
        }
        return spanStr;
    }

    // Initializes the shared 3-D Secure helper with the application context rather than the
    // activity.
    private void init3DSecureBrowers() {
        ThreeDSecureHelper.getInstance().init(getApplicationContext());
    }

    // Asks Braintree to start Google Pay for the order total as a final price in the region's
    // currency. The float is turned into text by concatenation, so 12.5f becomes "12.5".
    private void createPaymentDataRequest() {

        GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest()
                .transactionInfo(TransactionInfo.newBuilder()
                        .setTotalPrice(_orderinfo.total + "")
                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                        .setCurrencyCode(RegionConfig.getCurrencyCode())
                        .build());
        GooglePayment.requestPayment(mBraintreeFragment, googlePaymentRequest);

    }

    private void showGooglePayButton() {
        // The id check makes the swap happen once. After the first call, m_paypalBtn points to the
        // alternate button and later calls only rewire the Google Pay click.
        if (m_paypalBtn.getId() == R.id.btnPayPayPal) {
            // The alternate PayPal button takes over the enabled state and click handler of the
            // original. In the US, Google Pay also gets a 4dp right margin.
            boolean enable = m_paypalBtn.isEnabled();
            m_paypalBtn.setVisibility(View.GONE);
            m_paypalBtn = (ViewGroup) findViewById(R.id.btnPayPayPalWithAndroid);
            m_paypalBtn.setEnabled(enable);
            m_paypalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal",
                            "enter", 1L);
                    _paypayoperation();
                }
            });

            m_paypalBtn.setVisibility(View.VISIBLE);
            if (RegionConfig.isUS()) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnGooglePay.getLayoutParams();
                lp.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
                mBtnGooglePay.setLayoutParams(lp);
            }
            mBtnGooglePay.setVisibility(View.VISIBLE);
        }
        Logger2.d(TAG, "google pay ok");
        mBtnGooglePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressDialog dialog = new ProgressDialog(PaymentActivity.this);
                dialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                dialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dialog.setCancelable(false);
                dialog.show();

                // A fresh Braintree token is fetched on every press. An empty token or a false
                // result closes the dialog silently, while a failed call also shows the server
                // error.
                FreePrintsAPI.getsInstance().getBtToken(new FreePrintsAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        String token = jsonObject.optString("token");
                        if (TextUtils.isEmpty(token) || !jsonObject.optBoolean(HttpHelper.kResponseResult)) {
                            dialog.dismiss();
                            return;
                        }

                        initBrainTreeFragment(token, true, dialog);
                        PurpleRainApp.getLastInstance().setBrainTreeToken(token);
                    }

                    @Override
                    public void onFailed(JSONObject jsonObject) {
                        dialog.dismiss();
                        if (jsonObject != null) {
                            showErrorDlg(jsonObject);
                        }
                    }
                });
            }
        });
    }

    // Uses a Braintree token cached in the application when one exists, otherwise fetches one and
    // caches it. Either way initBrainTreeFragment only reveals the button here, because the
    // pressed flag is false. A failed fetch leaves Google Pay hidden.
    private void initGooglePayButton() {
        if (!TextUtils.isEmpty(PurpleRainApp.getLastInstance().getBrainTreeToken())) {
            Logger2.d(TAG, "initGooglePayButton: token has got on shopping cart screen");
            initBrainTreeFragment(PurpleRainApp.getLastInstance().getBrainTreeToken(), false, null);
        } else {
            FreePrintsAPI.getsInstance().getBtToken(new FreePrintsAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger2.d(FBYActivity.TAG, "initGooglePayButton: got token on payment screen ");

                    if (!AndroidUtils.optBoolean(jsonObject, HttpHelper.kResponseResult, false) || TextUtils.isEmpty(jsonObject.optString("token"))) {
                        return;
                    }

                    initBrainTreeFragment(jsonObject.optString("token"), false, null);
                    PurpleRainApp.getLastInstance().setBrainTreeToken(jsonObject.optString("token"));
                }

                @Override
                public void onFailed(JSONObject jsonObject) {

                }
            });
        }
    }

    // Replaces any previous Braintree fragment with one built from the token, registers the nonce
    // listener that pays through the checkout factory, and checks Google Pay readiness. When
    // ready, it either requests payment (pressed) or reveals the button.
    private void initBrainTreeFragment(String token, final boolean isGoogleBtnPressed, final ProgressDialog dialog) {
        try {

            try {
                // The old fragment is removed and pending transactions executed first, so only the
                // new fragment reports nonces. Removal errors are ignored.
                if (mBraintreeFragment != null) {
                    FragmentManager fm = getFragmentManager();
                    fm.beginTransaction().remove(mBraintreeFragment).commitAllowingStateLoss();
                    fm.executePendingTransactions();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            mBraintreeFragment = BraintreeFragment.newInstance(this, token);
            mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    ProductCheckoutManager.getCheckoutFactory(checkout).payByGooglePay(PaymentActivity.this, false, originalId, paymentMethodNonce.getNonce(), false, product);
                }
            });

            if (mBraintreeFragment != null) {
                // The progress dialog closes when readiness is known. A false answer only logs,
                // leaving a pressed button without a payment sheet.
                GooglePayment.isReadyToPay(mBraintreeFragment, new BraintreeResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {

                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        if (aBoolean) {
                            if (isGoogleBtnPressed) {
                                createPaymentDataRequest();
                            } else {
                                showGooglePayButton();
                            }
                        } else {
                            Logger2.d(FBYActivity.TAG, "onComplete: google pay error ");
                        }
                    }
                });
            }

        } catch (InvalidArgumentException e) {
            // A token Braintree rejects leaves no fragment, and the dialog from a button press is
            // closed.
            e.printStackTrace();
            mBraintreeFragment = null;

            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
