/*
 * Collects ELV bank details and submits them through the checkout factory that matches the
 * intent's checkout value. The bank details are the holder name, the account number typed twice,
 * the bank name, the location id and the location. onCreate reads the order and checkout context
 * from the intent extras. _ininUI binds the fields and, when Account holds saved details that pass
 * validation, loads them into _elvInformation and sets finalremember. onResume copies those values
 * into the fields and attaches the clear-icon and edit listeners, and the first edit of any field
 * while finalremember is set wipes every field. The pay button disables itself on tap,
 * _finishOperation validates and pays, and the error callbacks and connectivity updates turn the
 * button back on.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

public class ELVInformationActivity extends BasePaymentActivity {
	
	public static String S_ELVINFORMATION = "ELVINFORMATION";
	public static String S_ELV_ACCOUNT_HOLDER_NAME = "elv_account_holder_name";	
	public static String S_ELV_BANK_ACCOUNT_NAMUBRE = "elv_bank_account_number";
	public static String S_ELV_BANK_NAME = "elv_bank_name";
	public static String S_ELV_BNAK_LOCATION_ID = "elv_bank_location_id";
	public static String S_ELV_BNAK_LOCATION = "elv_bank_location";
	
	/**
	 * Holds both the saved details loaded in _ininUI and the values read from the fields at submit
	 * time; every argument of the pay call comes from here.
	 */
	private ELVInformation _elvInformation = new ELVInformation();
	private EditText _edt_account_holder_name = null;
	/**
	 * Shared by all fields: each _setOnEditText call replaces it, and every touch listener and
	 * watcher uses whichever drawable was set last.
	 */
	private Drawable clearIcon;
	private EditText _edt_bank_account_number = null;
	private EditText _edt_bank_account_number2 = null;
	private EditText _edt_bank_name = null;
	private EditText _edt_bank_location_id = null;
	private EditText _edt_bank_location = null;
    /**
     * Guard for clearSavedCardInfo; once set it is never reset, so the saved details are wiped at
     * most once per activity instance.
     */
    private boolean brememberInfoChanging = false;
    /**
     * True while the fields hold saved, valid details from Account; at submit it is also passed to
     * isValid.
     */
    private boolean finalremember = false;
	private boolean isPolicyAccepted = false;
    /**
     * Passed to jumpAfterSuccessPaid on success and never reassigned.
     */
    private ProductCheckoutManager.PAYMENTMETHOD _payMethod = ProductCheckoutManager.PAYMENTMETHOD.ELV;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elv_details);
		Intent i = this.getIntent();
		Bundle extras = i.getExtras();
		// The class loader is set before any getSerializable call so the bundle can rebuild the
		// app's own Serializable types such as CartOrderSummary.
		extras.setClassLoader(getClass().getClassLoader());
		if(i!=null){
			// _orderinfo, product and checkout are inherited fields that are replaced only when
			// their extra is present; originalId is always assigned and becomes null when its
			// extra is missing.
			Serializable obj = extras.getSerializable("OrderSummary");
			if(obj!=null){
				_orderinfo = (CartOrderSummary)obj;
			}

			// Defaults to false when the caller passed no flag, and is forwarded unchanged to
			// payByELV.
			isPolicyAccepted = extras.getBoolean("policy_accepted", false);

			obj = extras.getSerializable("INTENT_PARAM_PRODUCT");
			if(obj!=null) {
				product = (ProductCheckoutManager.PRODUCT)obj;
			}

			originalId = extras.getString("INTENT_PARAM_ORDER_ID");
			
			obj = extras.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
			if(obj!=null){
				checkout = (ProductCheckoutManager.CHECKOUT)obj;
			}
		}
		_ininUI();
	}
	
	@SuppressLint("ClickableViewAccessibility")
    private void _setOnEditText(final EditText edt,int inputtype){
		final EditText et = edt;
		int type = inputtype;
		edt.setInputType(type);
        // Bounds are set because setCompoundDrawables draws only drawables that already have
        // bounds, unlike the intrinsic-bounds variant.
        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        edt.setCompoundDrawables(null, null, null, null);
        
        // Tapping the clear icon at the right edge empties the field
        edt.setOnTouchListener(new View.OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility")
			@Override
			 public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right-hand drawable; with no icon showing, the touch is left
                // alone.
                if (et.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // The hit zone is one icon width left of the right padding: with width 600, right
                // padding 20 and a 48-pixel icon, taps at x above 532 clear the field. Returning
                // false lets the field still handle the tap normally.
                if (event.getX() > et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    et.setText("");
                    et.setCompoundDrawables(null, null, null, null);
                }
                return false;
            }
		});
      
       
        edt.addTextChangedListener(new TextWatcher(){
               @Override
               public void afterTextChanged(Editable s) {
	                // An edit while saved details are shown wipes all fields. clearSavedCardInfo's
	                // own setText calls fire these watchers again, and its brememberInfoChanging
	                // guard stops the recursion, after which finalremember goes false.
	                if(finalremember) {
	                    clearSavedCardInfo();
                        finalremember = false;
                    }
                    boolean isEmpty = et.getText().toString().equals("");
                    // The clear icon shows only while the field has text.
                    et.setCompoundDrawables(null, null, isEmpty ? null : clearIcon, null);
               }
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
               }
        }
       );
	}
	
	private void _ininUI(){
		NavigationHelper.CommonSetActionbarIcon(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 this.setTitle(R.string.title_activity_elv);	 
		 
		_edt_account_holder_name = (EditText)this.findViewById(R.id.elv_account_holder_name);		
		_edt_bank_account_number = (EditText)this.findViewById(R.id.elv_bank_account_number);
		_edt_bank_account_number2 = (EditText)this.findViewById(R.id.elv_bank_account_number2);
		_edt_bank_name = (EditText)this.findViewById(R.id.elv_bank_name);
		_edt_bank_location_id = (EditText)this.findViewById(R.id.elv_bank_location_id);
		_edt_bank_location = (EditText)this.findViewById(R.id.elv_bank_location);

		 RelativeLayout btnCreditCardPay = (RelativeLayout)this.findViewById(R.id.btnCreditCardPay);
		 if(btnCreditCardPay!=null){
			 btnCreditCardPay.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Disabled at once so a second tap cannot start another payment; the failure
					// paths and error callbacks re-enable it.
					findViewById(R.id.btnCreditCardPay).setEnabled(false);
					_finishOperation();
				}
			 });
		 }


        HashMap<String, String> rechargeAgreement;
        // Reset first, so the fields count as saved only when valid details load below.
        finalremember = false;
        // Saved details are used only once RemoteConfig is ready; otherwise the form starts empty.
        if (RemoteConfig.isReady()) {
			if ((rechargeAgreement = Account.getELVInforamtions()) != null) {
				if (_elvInformation == null) _elvInformation = new ELVInformation();
				_elvInformation._accountholdername = rechargeAgreement.get("accountHolderName");
				_elvInformation._bankAccountNumber = rechargeAgreement.get("accountNumber");
				_elvInformation._bankname = rechargeAgreement.get("bankName");
				_elvInformation._bankLocationId = rechargeAgreement.get("bankLocationId");
				_elvInformation._bankLocation = rechargeAgreement.get("bankLocation");
				_elvInformation._elvRechareAgreementId = rechargeAgreement.get("recharge_agreement_id");
				// isValid returns 0 on success and a message string id otherwise, so only a
				// complete, valid saved set switches on remember mode.
				finalremember = (_elvInformation.isValid(true) == 0) ? true : false;
				if (finalremember) {
					InputFilter[] filters = new InputFilter[1];
					// The saved location id may be up to 40 characters long; clearSavedCardInfo
					// later limits typed input to 8.
					filters[0] = new InputFilter.LengthFilter(40);
					_edt_bank_location_id.setFilters(filters);
				}
			}
		}
	}
	
    /**
     * Empties every field, restores the 8-character limit and blanks the recharge agreement id, so
     * payByELV then receives the typed details with an empty agreement id.
     */
    private void clearSavedCardInfo()
    {
        if(!brememberInfoChanging) {
            brememberInfoChanging = true;
            _edt_account_holder_name.setText("");
            _edt_bank_account_number.setText("");
            _edt_bank_account_number2.setText("");
            _edt_bank_name.setText("");
            _edt_bank_location_id.setText("");
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(8);
            _edt_bank_location_id.setFilters(filters);
            _edt_bank_location.setText("");
            if (_elvInformation != null) {
                _elvInformation._elvRechareAgreementId = "";
            }
        }
    }
	private void _elvPayOperation()
	{
		try{
            // The dialog is created on the first attempt and reused on later ones.
            if (dlgProgress == null) {
                dlgProgress = new ProgressDialog(this);
            }
            dlgProgress.setTitle(R.string.TXT_ELV_CONNECTING);
            dlgProgress.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
			
            _isTestCard = false;
            
            // The arguments are positional, so their order must stay in step with payByELV's
            // parameter list.
            ProductCheckoutManager.getCheckoutFactory(this.checkout).payByELV(this,
	       _elvInformation._accountholdername,
               _elvInformation._bankAccountNumber,
	       _elvInformation._bankLocation,
               _elvInformation._bankLocationId,
               _elvInformation._bankname,
	       _elvInformation._elvRechareAgreementId,
               originalId,
               UpsellManager.getInstance().isPayAgain(),
               isPolicyAccepted,
               product);				
        }
		catch(Exception eParse1)
		{
            ErrorReporter.sendExceptionToGA(eParse1);
			// When the payment cannot be started, the button is re-enabled so the user can retry.
			findViewById(R.id.btnCreditCardPay).setEnabled(true);
		}
	}
	@Override
	protected void onPause() {
		// Hides the keyboard for whichever view has focus before the activity leaves the
		// foreground.
		DeviceUtils.hideSoftKeyboard(this, this.getCurrentFocus());
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			if (finalremember) {
				// Watchers attached on an earlier resume must not take the refill as an edit.
				finalremember = false;
				// Each field is written only when its saved value is non-empty; other fields keep
				// what they show.
				if (_elvInformation._accountholdername != null && !_elvInformation._accountholdername.isEmpty() && _edt_account_holder_name != null) _edt_account_holder_name.setText(_elvInformation._accountholdername);
				if (_elvInformation._bankAccountNumber != null && !_elvInformation._bankAccountNumber.isEmpty() && _edt_bank_account_number != null) _edt_bank_account_number.setText(_elvInformation._bankAccountNumber);
				if (_elvInformation._bankAccountNumber != null && !_elvInformation._bankAccountNumber.isEmpty() && _edt_bank_account_number2 != null) _edt_bank_account_number2.setText(_elvInformation._bankAccountNumber);
				if (_elvInformation._bankname != null && !_elvInformation._bankname.isEmpty() && _edt_bank_name != null) _edt_bank_name.setText(_elvInformation._bankname);
				if (_elvInformation._bankLocationId != null && !_elvInformation._bankLocationId.isEmpty() && _edt_bank_location_id != null) _edt_bank_location_id.setText(_elvInformation._bankLocationId);
				if (_elvInformation._bankLocation != null && !_elvInformation._bankLocation.isEmpty() && _edt_bank_location != null) _edt_bank_location.setText(_elvInformation._bankLocation);
				// Restored after the refill so the user's next edit clears the saved details.
				finalremember = true;
			}

			// Listeners are attached after the refill, so on the first resume the refill fires no
			// watcher.
			if (_edt_account_holder_name != null) this._setOnEditText(_edt_account_holder_name, InputType.TYPE_CLASS_TEXT);
			if (_edt_bank_account_number != null) this._setOnEditText(_edt_bank_account_number, InputType.TYPE_CLASS_NUMBER);
			if (_edt_bank_account_number2 != null) this._setOnEditText(_edt_bank_account_number2, InputType.TYPE_CLASS_NUMBER);
			if (_edt_bank_name != null) this._setOnEditText(_edt_bank_name, InputType.TYPE_CLASS_TEXT);
			if (_edt_bank_location_id != null) this._setOnEditText(_edt_bank_location_id, InputType.TYPE_CLASS_NUMBER);
			if (_edt_bank_location != null) this._setOnEditText(_edt_bank_location, InputType.TYPE_CLASS_TEXT);
		}catch (Exception ex) {
		}
		// Runs even when the setup above threw, because the catch discards the exception.
		super.onResume();
	}
	
	/**
	 * Copies every field into _elvInformation, validates, focuses the failing field with a toast,
	 * checks that the two account numbers match, then starts the payment. It returns false on
	 * every path, and the click listener ignores the result.
	 */
	private boolean _finishOperation()
	{
		try
		{
			if(_elvInformation==null) _elvInformation = new ELVInformation();
			
			if(_edt_account_holder_name!=null) _elvInformation._accountholdername	= _edt_account_holder_name.getEditableText().toString();			
			if(_edt_bank_account_number!=null) _elvInformation._bankAccountNumber= _edt_bank_account_number.getEditableText().toString();
			if(_edt_bank_account_number2!=null) _elvInformation._bankAccountNumber2 = _edt_bank_account_number2.getEditableText().toString();
			if(_edt_bank_name!=null) _elvInformation._bankname = _edt_bank_name.getEditableText().toString();
			if(_edt_bank_location_id!=null) _elvInformation._bankLocationId = _edt_bank_location_id.getEditableText().toString();
			if(_edt_bank_location!=null) _elvInformation._bankLocation = _edt_bank_location.getEditableText().toString();
			int msgId;
			// The message id returned picks which field gets focus; an id with no matching branch
			// still shows its toast.
			if((msgId=_elvInformation.isValid(finalremember))!=0)
			{
				if(msgId == R.string.elv_bankAccountNumber_invalid){
					_edt_bank_account_number.requestFocus();
				}
				else if(msgId == R.string.elv_accountHolderName_invalid){
					_edt_account_holder_name.requestFocus();
				}
				else if(msgId == R.string.elv_bankName_invalid){
					_edt_bank_name.requestFocus();
				}
				else if(msgId == R.string.elv_bankLocationId_invalid || msgId == R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR){
					_edt_bank_location_id.requestFocus();
				}
				else if(msgId == R.string.elv_bankLocation_invalid){
					_edt_bank_location.requestFocus();
				}
				else if(msgId == R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID){
					_edt_bank_account_number2.requestFocus();
				}
				com.alnoro.wrenda.commonlibrary.view.CustomToast.makeText(this, getResources().getString(msgId), Toast.LENGTH_LONG).show();
				// Re-enabled so the user can correct the field and tap again.
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
				return false;
			}
			
			// The comparison ignores case: 12345 against 12345 passes, 12345 against 12354 fails.
			if(_edt_bank_account_number != null && _edt_bank_account_number2 != null &&
					_edt_bank_account_number.getEditableText().toString().compareToIgnoreCase(_edt_bank_account_number2.getEditableText().toString()) != 0)
			{
				_edt_bank_account_number2.requestFocus();
				com.alnoro.wrenda.commonlibrary.view.CustomToast.makeText(this, getResources().getString(R.string.DLG_TEXT_Bank_Account_Number_NOT_MATCH), Toast.LENGTH_LONG).show();
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
				return false;
			}
			_elvPayOperation();
			return false;
		}
		catch(Exception eParse1)
		{
            ErrorReporter.sendExceptionToGA(eParse1);
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // Only the home arrow acts, running the normal back handling; every item is reported as
	  // handled.
	  switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            break;
	        }
	    return true;
	}
	
	@Override
	public void processNormalPayReplay() {
		// Both replay callbacks fall back to the normal checkout, so the next payByELV goes
		// through the NORMAL checkout factory.
		checkout = ProductCheckoutManager.CHECKOUT.NORMAL;		
	}

	@Override
	public void processUpsellReplay() {
		checkout = ProductCheckoutManager.CHECKOUT.NORMAL;		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try
		{
			super.onConfigurationChanged(newConfig);
			// Every configuration change locks the screen back to portrait.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		catch(Exception e)
		{
            ErrorReporter.error(e.toString());
		}
	
	}	
	
	@Override
	public void connectionStatusUpdate(Observable observable, Object data) {
		try {
			// The pay button follows network availability: enabled online, disabled offline.
			if (AndroidUtils.isNetworkAvailable(this))
			{
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
			}
			else 
			{
				findViewById(R.id.btnCreditCardPay).setEnabled(false);
			}
		} catch (Exception e1) {
			ErrorReporter.sendExceptionToGA(e1);
		}
	}

    @Override
    public void processNullError() {
        // Each error callback re-enables the pay button that the click handler disabled.
        findViewById(R.id.btnCreditCardPay).setEnabled(true);
    }

    @Override
    public void processFailedError() {
        findViewById(R.id.btnCreditCardPay).setEnabled(true);
    }

    @Override
    public void processMerchantError(){
        findViewById(R.id.btnCreditCardPay).setEnabled(true);
    }

	@Override
	public void klarnaSucceededResultProcess(JSONObject data) {
		
	}

	@Override
	public void palpaySucceededResultProcess(JSONObject data) {
		
	}

    @Override
    public void startOrderConfirmActivity(JSONObject data, String message) {
        // Passes the server data, the "ELV" label and the ELV method to the shared success
        // handling; the message is not used.
        jumpAfterSuccessPaid(data, "ELV", _payMethod );
    }
}
