/*
 * Shows a shipping-address verification screen with two cards: the address the user entered and
 * the corrected address from the address-validation helper. Both addresses and the option map come
 * from the SmartyStreetsAPIHelper singleton when the fragment is created, and bindViews fills the
 * views and wires the buttons. Index 0 means the entered address and index 1 the validated one;
 * this index decides which check mark and which button pair are shown. The index is stored in
 * preferences on pause and read back on resume. Shipping first sends the chosen address back
 * through the helper's loopValidateAddress with this fragment as the callback, then
 * handleContinueOperation saves it to preferences and the cart and moves the host activity
 * forward.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;

public class VerifyAddressFragment extends BaseFragment implements SmartyStreetsAPIHelper.IAfterValidationOperation {
    private Address orgAddress;
    private Address validationAddress;
    /**
     * Maps each correction action to the address options it covers; only the CORRECT_AND_NOTICE
     * list is read here, to choose which parts of the entered address get coloured.
     */
    private HashMap<SmartyStreetsAPIHelper.AddressCorrectionActionEnum, ArrayList<SmartyStreetsAPIHelper.AddressOptionEnum>> optionMap = SmartyStreetsAPIHelper.getsInstance().getOptionMap();
    private SpannableString originalAddressText;
    private SpannableString validatedAddressText;

    /**
     * Renders the entered address as text and colours the parts that the analysis flags. Any
     * exception is printed and swallowed, so a failure leaves the address view as it was.
     */
    private void updateOriginalAddressText() {
        try {
            originalUserNameView.setText(orgAddress.firstName + " " + orgAddress.lastName);
            originalAddressText = new SpannableString(orgAddress.toAddressString());
            // Each entry gives a character range inside the toAddressString text: primaryValue is
            // the span start and secondaryValue is the span end.
            HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, AddressOptionEntry> map = orgAddress.analysisOptionItemInfo();
            ArrayList<SmartyStreetsAPIHelper.AddressOptionEnum> correctList = optionMap.get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_AND_NOTICE);
            for (SmartyStreetsAPIHelper.AddressOptionEnum option : correctList) {
                AddressOptionEntry entry = map.get(option);
                // A missing entry is skipped, and the remaining options are still highlighted.
                if (entry == null) continue;
                // SPAN_EXCLUSIVE_INCLUSIVE makes the colour grow with text inserted at the span
                // end but not at its start. For an entry with primaryValue 10 and secondaryValue
                // 15, characters 10 to 14 are coloured.
                originalAddressText.setSpan(new ForegroundColorSpan(PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color)), entry.primaryValue, entry.secondaryValue, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }


            originalAddressView.setText(originalAddressText);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Commits the chosen address, where 0 is the entered address and any other value is the
     * validated one. It saves the address to preferences and the cart, records whether the
     * correction was accepted, and asks VerifyAddressActivity to go to the next step.
     */
    private void proceedWithAddress(int addressIndex) {
        try {
            // With no network the method returns before any button is disabled, so nothing needs
            // re-enabling.
            if (!AndroidUtils.isNetworkAvailable(getActivity())) {
                CustomToast.makeText(getActivity(), com.planetart.fpes.R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                return;
            }
            if (addressIndex == 0) {
                try{

                    // The ship button is disabled while the address is committed to stop a second
                    // tap, and it is enabled again at the end of the method.
                    if (originalShipButton != null)
                        originalShipButton.setEnabled(false);
                    saveAddressToPrefs(orgAddress);
                    Cart.getInstance().putShippingAddress(orgAddress);
                    Cart.getInstance().setCorrectedAccepted(false);
                } catch(Exception exception) {
                    ErrorReporter.sendExceptionToGA(exception);
                }

            } else {
                if (shipButton != null)
                    shipButton.setEnabled(false);
                //save the shipping address
                saveAddressToPrefs(validationAddress);
                Cart.getInstance().putShippingAddress(validationAddress);
                Cart.getInstance().setCorrectedAccepted(true);
                // Result code 11 is set only when the validated address is accepted.
                activity.setResult(11);
            }
            if (activity != null) {
                ((VerifyAddressActivity)activity).gotoNext();
            }
        } catch (Exception exception) {
            ErrorReporter.sendExceptionToGA(exception);
        }
        // Runs whether or not the work above threw, so the button disabled earlier is always
        // enabled again.
        if (addressIndex == 0) {
            if (originalShipButton == null) return;
            originalShipButton.setEnabled(true);

        } else {
            if (shipButton == null) return;
            shipButton.setEnabled(true);

        }

    }


    protected TextView titleView;
    protected TextView originalNotificationView;
    protected TextView originalUserNameView;
    protected TextView originalAddressView;
    protected ImageView originalCheckButton;
    private Button originalShipButton;
    private Button originalEditButton;

    protected TextView notificationView;
    protected TextView userNameView;
    protected TextView addressLinesView;
    protected ImageView checkButton;
    private Button shipButton;
    private Button editButton;
    /**
     * Starts at 1, so the validated address is preselected until onResume restores a stored
     * choice.
     */
    private int selectedAddressIndex = 1;

    /**
     * Looks up every view, sets the fixed texts and the click handlers, and ends with
     * setAddressCheck. That call must come last because it changes the visibility of all four ship
     * and edit buttons, which are only assigned above it.
     */
    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.address_verify_title);

        originalNotificationView = (TextView) view.findViewById(R.id.txtOriginalNotification);
        originalUserNameView = (TextView) view.findViewById(R.id.txtOriginalUserName);
        originalAddressView = (TextView) view.findViewById(R.id.txtOriginalAddressLines);

        originalCheckButton = (ImageView) view.findViewById(R.id.OriginalcheckButton);
        // In validation mode "B" the entered-address check mark is hidden and, further down, its
        // row gets no click handler, so index 0 can only be chosen through a stored preference.
        if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
            originalCheckButton.setVisibility(View.INVISIBLE);
        } else {
            originalCheckButton.setVisibility(View.VISIBLE);
        }
        originalCheckButton.setFocusable(false);
        originalCheckButton.setImageResource(R.drawable.checkshoppingcartoff);
        try {
            if (orgAddress == null) {
                originalUserNameView.setText("");
                originalAddressView.setText("");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
            titleView.setText(R.string.VERIFY_ADDRESS_NOTICE_TITLE_B);
        } else {
            titleView.setText(R.string.VERIFY_ADDRESS_NOTICE_TITLE);
        }
        updateOriginalAddressText();

        originalShipButton = (Button) view.findViewById(R.id.btn_original_ship_to_address);
        originalShipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered address is validated again through the helper, which later calls
                // handleContinueOperation on this fragment.
                SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), VerifyAddressFragment.this, orgAddress);

            }
        });

        originalEditButton = (Button) view.findViewById(R.id.btn_original_edit);
        originalEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save address
                saveAddressToPrefs(orgAddress);
                Cart.getInstance().putShippingAddress(orgAddress);
                Cart.getInstance().setCorrectedAccepted(false);
                notifyActivityAddressChanged(false);
            }
        });
        if (!TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
            View view2 = view.findViewById(R.id.original_relative);
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing.
                    if (selectedAddressIndex == 0) return;
                    selectedAddressIndex = 0;
                    setAddressCheck(selectedAddressIndex);
                }
            });
        }

        notificationView = (TextView) view.findViewById(R.id.txtNotification);
        userNameView = (TextView) view.findViewById(R.id.txtUserName);
        addressLinesView = (TextView) view.findViewById(R.id.txtAddressLines);
        checkButton = (ImageView) view.findViewById(R.id.checkButton);
        checkButton.setFocusable(false);
        checkButton.setImageResource(R.drawable.checkshoppingcartoff);
        try {
            if (orgAddress == null) {
                originalUserNameView.setText("");
                originalAddressView.setText("");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        updateValidatedAddressText();

        View view1 = view.findViewById(R.id.suggest_relative);
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedAddressIndex == 1) return;
                selectedAddressIndex = 1;
                setAddressCheck(selectedAddressIndex);
            }
        });

        shipButton = (Button) view.findViewById(R.id.btn_ship_to_address);
        shipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), VerifyAddressFragment.this, validationAddress);
            }
        });

        editButton = (Button) view.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save address
                saveAddressToPrefs(validationAddress);
                Cart.getInstance().putShippingAddress(validationAddress);
                Cart.getInstance().setCorrectedAccepted(true);
                notifyActivityAddressChanged(true);
            }
        });

        setAddressCheck(selectedAddressIndex);
    }

    //============ save address to prefs begin =================
    private void saveAddressToPrefs(Address address) {
        if (address != null) {
            try {
                if (!TextUtils.isEmpty(address.firstName)) {
                    AppPreferences.instance().putString("shippingaddress_first_name", address.firstName);
                }
                if (!TextUtils.isEmpty(address.lastName)) {
                    AppPreferences.instance().putString("shippingaddress_last_name", address.lastName);
                }
                if(RegionConfig.isIT()){
                    AppPreferences.instance().putString("shippingaddress_address_via", address.via);
                    AppPreferences.instance().putString("shippingaddress_address_numerocivico", address.numeroCivico);
                    AppPreferences.instance().putString("shippingaddress_address_line1", address.via + address.numeroCivico);
                }else {
                    if (!TextUtils.isEmpty(address.address1)) {
                        AppPreferences.instance().putString("shippingaddress_address_line1", address.address1);
                    }
                }
                if (!TextUtils.isEmpty(address.address2)) {
                    AppPreferences.instance().putString("shippingaddress_address_line2", address.address2);
                }
                if (!TextUtils.isEmpty(address.city)) {
                    AppPreferences.instance().putString("shippingaddress_city", address.city);
                }
                if (!TextUtils.isEmpty(address.county)) {
                    AppPreferences.instance().putString("shippingaddress_county", address.county);
                }
                if (!TextUtils.isEmpty(address.state)) {
                    AppPreferences.instance().putString("shippingaddress_state", address.state);
                }
                if (!TextUtils.isEmpty(address.zip)) {
                    AppPreferences.instance().putString("shippingaddress_zipcode", address.zip);
                }
                if (!TextUtils.isEmpty(address.phone)) {
                    AppPreferences.instance().putString("shippingaddress_phone", address.phone);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
                ErrorReporter.sendExceptionToGA(exception);
            }
        }
    }
    //============ save address to prefs end =================

    private void notifyActivityAddressChanged(boolean accepted) {
        // Does nothing while the fragment is detached, or when the host is not a
        // VerifyAddressActivity.
        if (getActivity() == null) return;
        if (getActivity() instanceof VerifyAddressActivity) {
            ((VerifyAddressActivity)getActivity()).changeAddress(accepted);
        }
    }

    /**
     * Shows the validated address as plain text with no colour spans. As in
     * updateOriginalAddressText, exceptions are printed and swallowed.
     */
    private void updateValidatedAddressText() {
        try {
            userNameView.setText(validationAddress.firstName + " " + validationAddress.lastName);
            validatedAddressText = new SpannableString(validationAddress.toAddressString());
            validationAddress.analysisOptionItemInfo();
            addressLinesView.setText(validatedAddressText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Activity activity;
    // Validates the currently selected address before continuing
    public void NavigateNext() {
        // Index 0 validates the entered address. Any other index validates the corrected one.
        SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), this, selectedAddressIndex==0?orgAddress:validationAddress);
    }

    /**
     * The fragment passes itself as this callback to loopValidateAddress, so every ship path ends
     * here with the index that is selected when the call arrives.
     */
    @Override
    public void handleContinueOperation() {
        proceedWithAddress(selectedAddressIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Both addresses are read once, before onCreateView, so bindViews can render them.
        orgAddress = SmartyStreetsAPIHelper.getsInstance().getOrgAddress();
        validationAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.address_verify_fragment, container, false);
            bindViews(view);
            return view;
        } catch (Exception err) {
            ErrorReporter.sendExceptionToGA(err);
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the selection so that onResume can restore it.
        AppPreferences.instance().putInt("verify_address_active", selectedAddressIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records an A/B tracking event for the "verify" screen, keyed by the validation mode and
        // the cart guid.
        SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(), "verify", Cart.getInstance().getGuid());
        // Defaults to 1, the validated address, when nothing has been stored.
        selectedAddressIndex = AppPreferences.instance().getInt("verify_address_active", 1);
        setAddressCheck(selectedAddressIndex);
    }

    /**
     * Replaces the entered address with the address book's selected entry and redraws its card. If
     * the two toString forms match, ignoring case, it returns without redrawing. A null address on
     * either side throws, and the exception is caught and printed.
     */
    public void refreshSelectedAddress() {
        try {
            Address address = Account.getAddressBook().getSelected();
            if (address.toString().equalsIgnoreCase(orgAddress.toString())) {
                return;
            }
            orgAddress = address;
            updateOriginalAddressText();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void release() {
        // Resets the stored selection so the next time this screen opens it starts on the
        // validated address.
        AppPreferences.instance().putInt("verify_address_active", 1);
    }

    /**
     * The parameter hides the field of the same name, so only the argument is used and the field
     * is not changed. 0 selects the entered-address card; any other value selects the validated
     * one. The ship and edit buttons of the card that is not selected become GONE.
     */
    public void setAddressCheck(int selectedAddressIndex) {

        if (selectedAddressIndex == 0) { //original address
            setChecked(true, originalCheckButton);
            setChecked(false, checkButton);

            originalShipButton.setVisibility(View.VISIBLE);
            originalEditButton.setVisibility(View.VISIBLE);

            shipButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        } else {
            setChecked(false, originalCheckButton);
            setChecked(true, checkButton);

            originalShipButton.setVisibility(View.GONE);
            originalEditButton.setVisibility(View.GONE);

            shipButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the selected or unselected drawable. A failure while setting the image is printed and
     * ignored.
     */
    public void setChecked(boolean selected, ImageView checkButton) {
        int drawable = selected?R.drawable.verify_address_select:R.drawable.verify_address_unselect;
        try{
            checkButton.setImageResource(drawable);
        } catch(Exception exception) {
            exception.printStackTrace();
        }

    }
}
