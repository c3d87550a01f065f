/*
 * Popup that applies or removes the cart's promo code. The arguments choose the mode: with
 * hasPromoCode set, the text field is hidden, the message shows the current code and the button
 * reads remove; otherwise the user types a code. execute is reached from the button or from the
 * keyboard's send action. It writes the code into the shared Cart instance, asks m_iforceUpdate to
 * refresh prices and dismisses the dialog.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.planetart.fpes.R;

import org.json.JSONObject;

/**
 * The popup dialog to enter promotion code. 
 *
 */
public class PromoCodeDialog extends DialogFragment
{
	public PromoCodeDialog() {
	     // Required empty public constructor
	}
	/**
	 * Set by the host before use; when it is null the cart still changes but no price refresh is
	 * requested.
	 */
	public IForceUpdatePrice m_iforceUpdate = null;	
	protected TextView m_editText1;
    protected EditText m_promoCodeEdt;
	protected boolean m_haspromocode = false;

	protected AsyncTask<String, Void, JSONObject> mAskServertask;


	protected CartOrderSummary m_orderinfo;
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
        try {
            // Arguments are read before super.onCreate; if they are missing, the error is reported
            // and the dialog falls back to add mode with no order summary.
            m_orderinfo = (CartOrderSummary) getArguments().getSerializable("OrderSummary");
            m_haspromocode = getArguments().getBoolean("hasPromoCode");
        } catch (Exception ex )
        {
            ErrorReporter.sendExceptionToGA(ex);
        }
		super.onCreate(savedInstanceState);
		 // The style is set here because it must be in place before the dialog window is built.
		 setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);
		 // Keeps the soft keyboard hidden on the host activity's window when the dialog opens.
		 getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
	     // Inflate the layout for this fragment
	     View aview =  inflater.inflate(R.layout.dialog_promo_code, container, false);

	     m_editText1 = (TextView)aview.findViewById(R.id.editText1);
	     m_promoCodeEdt = (EditText) aview.findViewById(R.id.text_promo_code);
		 // In remove mode the field is disabled as well as hidden, so only the button can act.
		 m_promoCodeEdt.setEnabled(!m_haspromocode);
		 m_promoCodeEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			 @Override
			 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 // Send on the keyboard behaves like the apply button; returning true consumes
				 // that action, and any other action is passed on.
				 if (actionId == EditorInfo.IME_ACTION_SEND) {
					 execute();
				 	 return true;
				 }
				 return false;
			 }
		 });
		  
	    if(this.m_haspromocode){
		 	m_editText1.setText(getString(R.string.TXT_REMOVECODE, Cart.getInstance().getPromoCode()));
		 	m_promoCodeEdt.setVisibility(View.GONE);
	    }
	    else{
		 	String inviteCode = Account.getRefInviteCode();
			// Show the invite-code prompt when no invite code is set and no order was placed yet.
		 	m_editText1.setText(getString(TextUtils.isEmpty(inviteCode) && TextUtils.isEmpty(Account.getLastOrderNo()) ? R.string.DLG_TXT_PROMO_INVITE_CODE : R.string.promo_code_hint));
		 	m_promoCodeEdt.setVisibility(View.VISIBLE);
	    }
	     AppCompatButton btnEnter = (AppCompatButton)aview.findViewById(R.id.btnEnterPromoCode);
	     if(btnEnter !=null){
	    	 btnEnter.setText(this.m_haspromocode ? R.string.str_remove : R.string.apply);
	    	 btnEnter.setOnClickListener(new View.OnClickListener() {
			 	 @Override
				 public void onClick(View v) { execute(); }
		     });
	     }
	     
	     AppCompatButton btnCancel = (AppCompatButton)aview.findViewById(R.id.btnCancel);
	     if(btnCancel!=null){
	    	 btnCancel.setOnClickListener(new View.OnClickListener() {
			 	@Override
				public void onClick(View v) { 
			 		dismiss(); }
		     });
	     }
	     return aview;
	 }

    /**
     * In remove mode it clears the code unconditionally. In add mode it trims the input, so "
     * SAVE10 " becomes "SAVE10", and an empty result changes nothing. Both modes pass false to
     * forceUpdatePrice and then close the dialog.
     */
    public void execute(){
		if(this.m_haspromocode){
			Cart.getInstance().setPromoCode("");
			if(this.m_iforceUpdate!=null)
				this.m_iforceUpdate.forceUpdatePrice(false);
		}
		else{			
			String promoCode = this.m_promoCodeEdt.getEditableText().toString().trim();				
			if(!promoCode.isEmpty()){
				Cart.getInstance().setPromoCode(promoCode);
				// The keyboard is hidden through the application's input method service, using the
				// field's window token, before prices refresh.
				InputMethodManager imm = (InputMethodManager) PurpleRainApp.getLastInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_promoCodeEdt.getWindowToken(), 0);
				if(this.m_iforceUpdate!=null)
					this.m_iforceUpdate.forceUpdatePrice(false);
			}						
		}
        // A failure to dismiss is printed and not rethrown.
        try {
            this.dismiss();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
