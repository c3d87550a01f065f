/*
 * Builds and runs an address entry form whose fields, order and input rules change with the region
 * and with the mode read from EditAddressActivity. setupViews finds each field and attaches
 * clear-icon touch handlers and text watchers. When editing, it fills the fields from the address
 * book, then rebuilds the form rows in the order given by the ADDRESS_ORDER string. onResume
 * restores a signed-in new user's draft from the Cart or from the AppPreferences keys that onPause
 * writes, and sends signed-out users to SigninActivity. The continue button and NavigateNext both
 * go through submitAddress, which runs validateAddress and hands the built Address to
 * EditAddressActivity.gotoNext, while every edit reports dirtiness to the activity through
 * markDirty.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.alnoro.freeprints.AddressFields;
import com.alnoro.freeprints.AddressFields.AddressField;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity.AddressMode;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shippingaddress.AddressFormatter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.CitySpinnerAdapter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.EditTextClickAdapter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.KnownFrom;
import com.alnoro.freeprints.workflow.pages.shippingaddress.KnownFromsAdapter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.LinearBoxView;
import com.alnoro.freeprints.workflow.pages.shippingaddress.ShippingState;
import com.alnoro.freeprints.workflow.pages.shippingaddress.StateAdapter;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ****************************************************************************
// *** EditAddressFragment
// ****************************************************************************
public class EditAddressFragment extends BaseFragment
{

    /**
     * Takes the same path as a tap on the continue button: a network check, then validateAddress,
     * then the hand-off to the host activity.
     */
    public void NavigateNext() {
        submitAddress();
    }

    // <EditTexts>
    private EditText firstNameField, lastNameField, address2Field, cityField, countyField, zipField, zipNoticeView;

    /**
     * numeroCivicoField comes from findViewById and can be null when the inflated layout lacks it,
     * which is why the code that touches it checks for null first.
     */
    private EditText address1Field, numeroCivicoField;

    /**
     * onResume writes restored address text into this view as well as into address1Field, and the
     * scroll listener checks its focus. viewForField has no case that returns it, so the row
     * rebuild in setupViews never places it in addressBox.
     */
    private AutoCompleteTextView address1AutoField;

    /**
     * In the shown code, these two are only ever set to null, in release.
     */
    private ArrayAdapter autoCompleteAdapter;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * viewForField returns phoneLayout for PHONE, so the phone row in addressBox holds the whole
     * layout, with the field and its help button, rather than phoneField alone.
     */
    private EditText phoneField, stateField;
    private RelativeLayout phoneLayout;

    // <Spinners>
    private Spinner stateSpinner, citySpinner;
    /**
     * Captured from firstNameField during setup, before any text or styling is applied.
     * resetFieldStyle restores a field to these values, and a tap on a state item puts
     * defaultBackground back on the state spinner.
     */
    int hintColor;
    int textColor;

    Drawable defaultBackground;

    /**
     * referralSources is parsed from a string resource in setupViews. referralAdapter is created
     * only when that list has more than one entry, so it stays null otherwise. onItemSelected and
     * onResume both call referralAdapter.getCount().
     */
    private Spinner howKnowUsSpinner;
    protected List<KnownFrom> referralSources;
    protected KnownFromsAdapter referralAdapter;

    /**
     * submitAddress disables this button while validation and the hand-off run, then enables it
     * again whether they succeed, fail validation or throw.
     */
    public Button continueButton;

    private ScrollView scrollView;

    /**
     * Shown as the right-hand compound drawable while a field holds text. The touch handlers
     * measure its intrinsic width to decide whether a tap landed on it.
     */
    private Drawable clearIcon;


    /**
     * Assigned after the phone watcher is attached; the watcher only dereferences it when text
     * changes later.
     */
    private ImageButton phoneHelpButton;

    /**
     * Cached in onCreate. It is used for the adapters, the validation dialog builder, the gotoNext
     * cast and the sign-in intent, so it must be set before setupViews runs.
     */
    private Activity activity;

    // <Mode>
    protected AddressFormatter addressFormatter = new AddressFormatter();

    /**
     * Only a default. setupViews replaces it with the host's mode when the host is an
     * EditAddressActivity.
     */
    protected AddressMode addressMode = AddressMode.ACTION_NEW_ADDRESS;

    private boolean initialized = false;

    /**
     * Read from DeepLinkManager in setupViews. onResume may replace it with
     * KnownFrom.knowFromsID(id). When the referral spinner is hidden, validateAddress turns it
     * back into an id with knowFromsHint.
     */
    private String deepLinkReferral = "";

    /**
     * Starts true, so the first selection of the entry with id 8 does not open
     * ReferralOtherDialog. onResume sets it back to true when it selects the last entry for id
     * 999, and to false for any other restored id.
     */
    private boolean skipReferralDialog = true;

    /**
     * Rewritten on every state spinner selection; within this class it is only written, never
     * read.
     */
    private String selectedStateCode = "";

    /**
     * Maps each SmartyStreets option to the EditText that holds it. numeroCivicoField is put under
     * the same OPTION_INDEX_ADDRESS1 key after address1Field, so when that view exists it replaces
     * address1Field under that key.
     */
    HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, EditText> fieldsByOption = new HashMap<>();

    /**
     * false while onResume writes restored text and true once it finishes. Both text watchers call
     * resetFieldStyle only when this is true, so text set by code during restoration leaves a
     * field's styling alone.
     */
    Boolean resumed = false;

    /**
     * Translates an AddressField token from the ADDRESS_ORDER string into the view that represents
     * it in the form. For example, STATE gives stateSpinner in the US or IT and the free-text
     * stateField elsewhere. Any value without a case gives null, and the row builder skips null
     * views.
     */
    private View viewForField(AddressField address) {
        switch (address) {
            case FIRST_NAME:
                return firstNameField;
            case LAST_NAME:
                return lastNameField;
            case ADDRESS1:
                return address1Field;
            case NUMERO_CIVICO:
                return numeroCivicoField;
            case ADDRESS2:
                return address2Field;
            case CITY:
                return cityField;
            case COUNTY:
                return countyField;
            case STATE:
                if (RegionConfig.isUS() || RegionConfig.isIT()) {
                    return stateSpinner;
                }
                else {
                    return stateField;
                }
            case ZIP:
                return zipField;
            case PHONE:
                return phoneLayout;
            case KNOWUS:
                return howKnowUsSpinner;
            case NOTICE:
                return zipNoticeView;
            default:
                return null;
        }
    }

    /**
     * With no network, a toast is shown and the method returns before the button is touched.
     * Otherwise the button is disabled while validateAddress runs. A null result means
     * validateAddress has already shown its own dialog, so nothing is forwarded. The final
     * re-enable sits after the try/catch, so it also runs after an exception has been reported.
     */
    private void submitAddress()
    {
        try {
            if (!AndroidUtils.isNetworkAvailable(getActivity()))
            {
                CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (continueButton != null) continueButton.setEnabled(false);

            Address address = validateAddress();
            if (address != null) {
                // gotoNext is reached through a cast, so the host must be an EditAddressActivity;
                // otherwise the cast throws and the catch below reports it.
                if (activity != null) {
                    ((EditAddressActivity) activity).gotoNext(false, "", address);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

        if (continueButton != null) continueButton.setEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility") private void setupViews(View view)
    {

        // Under any other host activity, addressMode keeps its ACTION_NEW_ADDRESS default.
        if (getActivity() != null && (getActivity() instanceof EditAddressActivity)){
            addressMode  = ((EditAddressActivity) getActivity()).getMode();
        }
        // setCompoundDrawables draws a drawable at its own bounds, unlike
        // setCompoundDrawablesWithIntrinsicBounds. Without this setBounds call the clear icon
        // would have empty bounds and would not appear.
        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        // The deep-link referral is read once each time the view is built. It decides below
        // whether the referral spinner is shown.
        deepLinkReferral = DeepLinkManager.sharedController().getDeepLinkReferral();
        scrollView = (ScrollView) view.findViewById(R.id.scrollview1);
        // Runs on every layout change of the scroll view, such as a resize when the keyboard
        // opens, to keep the focused address or city field in view. For example, if
        // firstNameField's bottom is 150px and dipToPixels(12) yields 24, an address field scrolls
        // to 174 and the city field scrolls to (150 + 24) * 4 = 696.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (address1AutoField.isFocused() || address1Field.isFocused()) {
                        scrollView.smoothScrollTo(0,firstNameField.getBottom() + AndroidUtils.dipToPixels(12));
                }
                else if (cityField.isFocused()) {
                    scrollView.smoothScrollTo(0, (firstNameField.getBottom() + AndroidUtils.dipToPixels(12)) * 4);
                }
            }
        });

        LinearLayout lnAddressLayout = (LinearLayout) view.findViewById(R.id.addressFieldLayout);
        LinearBoxView addressBox = (LinearBoxView) view.findViewById(R.id.addressFieldBox);

        // Each text field below gets the same treatment: an input type, a RemoteConfig length
        // limit where one applies, no compound drawables at first, a clear-icon touch handler and
        // an AddressTextWatcher.
        firstNameField = (EditText) view.findViewById(R.id.shippingaddress_firstname);
        firstNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        firstNameField.setCompoundDrawables(null, null, null, null);
        if (firstNameField != null)
        {
            hintColor = firstNameField.getCurrentHintTextColor();
            textColor = firstNameField.getCurrentTextColor();
            defaultBackground = firstNameField.getBackground();

            // Auto fill field base on create account information
            if(addressMode == AddressMode.ACTION_NEW_USER){
                firstNameField.setText(Account.getAccountFirstName());
            }

            firstNameField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable, which holds the
                    // clear icon only while the field has text. With no icon, or for any action
                    // other than ACTION_UP, the handler does nothing and lets the field handle the
                    // touch.
                    if (firstNameField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    // The hit zone is the icon's width plus the right padding, measured from the
                    // field's right edge. For example, with width 600, paddingRight 20 and icon
                    // width 40, a lift at x > 540 clears the text and removes the icon.
                    if (motionEvent.getX() > firstNameField.getWidth() - firstNameField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        firstNameField.setText("");
                        firstNameField.setCompoundDrawables(null, null, null, null);
                    }
                    // Only the first-name handler requests focus after a tap; the other handlers
                    // leave focus to the field's default touch handling.
                    firstNameField.requestFocus();
                    // Returning false lets the EditText still process the touch as usual, placing
                    // the cursor and raising the keyboard.
                    return false;
                }
            });
            firstNameField.addTextChangedListener(new AddressTextWatcher(firstNameField));
        }

        lastNameField = (EditText) view.findViewById(R.id.shippingaddress_lastname);
        lastNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastNameField.setCompoundDrawables(null, null, null, null);

        if (lastNameField != null)
        {
            // Auto fill field base on create account information
            if(addressMode == AddressMode.ACTION_NEW_USER){
                lastNameField.setText(Account.getAccountLastName());
            }

            lastNameField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (lastNameField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (motionEvent.getX() > lastNameField.getWidth() - lastNameField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        lastNameField.setText("");
                        lastNameField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });

            lastNameField.addTextChangedListener(new AddressTextWatcher(lastNameField));
        }

        address1Field = (EditText) view.findViewById(R.id.shippingaddress_address1);
        address1Field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        RemoteConfig.setAddressFieldLimit(address1Field, RemoteConfig.FieldLimit.FieldAddr1);

        // In the via layout, address1Field holds only the street part, and the number goes in
        // numeroCivicoField.
        if (usesViaLayout()){
            address1Field.setHint(R.string.TXT_ADDRESS_VIA);
        }

        address1Field.setCompoundDrawables(null, null, null, null);
        if (address1Field != null)
        {
            fieldsByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, address1Field);
            address1Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (address1Field.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (motionEvent.getX() > address1Field.getWidth() - address1Field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        address1Field.setText("");
                        address1Field.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            address1Field.addTextChangedListener(new AddressTextWatcher(address1Field));
        }

        numeroCivicoField = (EditText) view.findViewById(R.id.shippingaddress_numerocivico);
        // The null check covers layouts that do not include the numero civico field.
        if (numeroCivicoField != null)
        {
            numeroCivicoField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            RemoteConfig.setAddressFieldLimit(numeroCivicoField, RemoteConfig.FieldLimit.FieldAddr1);

            numeroCivicoField.setCompoundDrawables(null, null, null, null);

            // Put under the same key as address1Field, so it replaces that entry in
            // fieldsByOption.
            fieldsByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, numeroCivicoField);
            numeroCivicoField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (numeroCivicoField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (motionEvent.getX() > numeroCivicoField.getWidth() - numeroCivicoField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        numeroCivicoField.setText("");
                        numeroCivicoField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            numeroCivicoField.addTextChangedListener(new AddressTextWatcher(numeroCivicoField));
        }

        address2Field = (EditText) view.findViewById(R.id.shippingaddress_address2);
        address2Field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        RemoteConfig.setAddressFieldLimit(address2Field, RemoteConfig.FieldLimit.FieldAddr2);

        address2Field.setCompoundDrawables(null, null, null, null);
        if (address2Field != null)
        {
            fieldsByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2, address2Field);
            address2Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The address2 and auto-complete handlers wrap their checks in try/catch. An
                    // exception is reported and the touch still returns false.
                    try {
                        if (address2Field.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (motionEvent.getX() > address2Field.getWidth() - address2Field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            address2Field.setText("");
                            address2Field.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                    return false;
                }
            });
            address2Field.addTextChangedListener(new AddressTextWatcher(address2Field));
        }

        address1AutoField = (AutoCompleteTextView) view.findViewById(R.id.shippingaddress_address1_auto);
        address1AutoField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        RemoteConfig.setAddressFieldLimit(address1AutoField, RemoteConfig.FieldLimit.FieldAddr2);

        address1AutoField.setCompoundDrawables(null, null, null, null);
        if (address1AutoField != null) {
            address1AutoField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        if (address1AutoField.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (motionEvent.getX() > address1AutoField.getWidth() - address1AutoField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            address1AutoField.setText("");
                            address1AutoField.setCompoundDrawables(null, null, null, null);
                        }
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                    return false;
                }
            });

            address1AutoField.addTextChangedListener(new AddressTextWatcher(address1AutoField));
        }

        cityField = (EditText) view.findViewById(R.id.shippingaddress_city);
        cityField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        RemoteConfig.setAddressFieldLimit(cityField, RemoteConfig.FieldLimit.FieldCity);

        cityField.setCompoundDrawables(null, null, null, null);
        if (cityField != null)
        {
            fieldsByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY, cityField);
            cityField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (cityField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (motionEvent.getX() > cityField.getWidth() - cityField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        cityField.setText("");
                        cityField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });

            cityField.addTextChangedListener(new AddressTextWatcher(cityField));
        }

        countyField = (EditText) view.findViewById(R.id.shippingaddress_county);
        countyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        RemoteConfig.setAddressFieldLimit(countyField, RemoteConfig.FieldLimit.FieldAddr3);

        countyField.setCompoundDrawables(null, null, null, null);
        if (countyField != null)
        {
            countyField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (countyField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (motionEvent.getX() > countyField.getWidth() - countyField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        countyField.setText("");
                        countyField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });

            countyField.addTextChangedListener(new AddressTextWatcher(countyField));
        }

        zipField = (EditText) view.findViewById(R.id.shippingaddress_zipcode);

        // UK and IE postcodes mix letters and digits and are entered in capitals. Every other
        // region gets the phone keypad.
        if (RegionConfig.isUK() || RegionConfig.isIE()) {
            zipField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        else {
            zipField.setInputType(InputType.TYPE_CLASS_PHONE);

        }
        zipField.setCompoundDrawables(null, null, null, null);

        InputFilter[] zipFilter = new InputFilter[1];
        // The zip length and format rules come from AddressFormatter under the key formed by the
        // language code followed by "ZIP". The phone field uses the bare language code, so the two
        // fields look up different rules.
        zipFilter[0] = new InputFilter.LengthFilter(addressFormatter.maxLength(RegionConfig.getLanguageCode() + "ZIP"));
        zipField.setFilters(zipFilter);

        RemoteConfig.setAddressFieldLimit(zipField, RemoteConfig.FieldLimit.FieldZip);
        if (zipField != null) fieldsByOption.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE, zipField);

        zipField.addTextChangedListener(new TextWatcher()
        {

            @Override public void afterTextChanged(Editable s)
            {
                try
                {
                    // An empty field loses its clear icon and skips formatting entirely.
                    if (TextUtils.isEmpty(s.toString()))
                    {
                        zipField.setCompoundDrawables(null, null, null, null);
                        return;
                    }

                    // When formatting changes the text, the watcher removes itself before
                    // rewriting the Editable and re-adds itself afterwards. Rewriting the Editable
                    // fires the watchers again, so without this the watcher would re-enter itself.
                    String formatted = addressFormatter.format(s.toString(), RegionConfig.getLanguageCode() + "ZIP");
                    if (!formatted.equals(s.toString()))
                    {
                        zipField.removeTextChangedListener(this);
                        s.clear();
                        s.append(formatted);
                        zipField.addTextChangedListener(this);
                    }

                    // The clear icon follows the formatted text: it is shown once that text is
                    // non-empty.
                    boolean expr = formatted.equals("");
                    zipField.setCompoundDrawables(null, null, expr ? null : clearIcon, null);
                }
                catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any keystroke marks the activity dirty. The style reset runs only after onResume
                // has finished and only when the field's tag holds the integer 1.
                markDirty(true);

                if (zipField.getTag() != null && (int) zipField.getTag() == 1 && resumed){

                    // reset background color and compoundDrawables
                    resetFieldStyle(zipField);
                }
            }
        });
        if (zipField != null)
        {
            zipField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (zipField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (motionEvent.getX() > zipField.getWidth() - zipField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        zipField.setText("");
                        zipField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });

        }

        // Phone Number
        phoneLayout = (RelativeLayout) view.findViewById(R.id.phonenumber_linearlayout);
        phoneField = (EditText) view.findViewById(R.id.shippingaddress_phone_number);
        InputFilter[] phoneFilter = new InputFilter[1];
        // The length cap comes from the formatter rule keyed by the bare language code, the same
        // key used for formatting and validating the phone number.
        int length = addressFormatter.maxLength(RegionConfig.getLanguageCode() );
        phoneFilter[0] = new InputFilter.LengthFilter(length);
        phoneField.setFilters(phoneFilter);

        phoneField.setCompoundDrawables(null, null, null, null);
        if (RegionConfig.isUK() || RegionConfig.isIE())
        {
        }
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.addTextChangedListener(new TextWatcher()
        {

            @Override public void afterTextChanged(Editable s)
            {
                try
                {
                    // Returning early on empty text leaves the clear icon and the help button as
                    // they were.
                    if (TextUtils.isEmpty(s.toString()))
                    {
                        return;
                    }
                    String formatted = addressFormatter.format(s.toString(), RegionConfig.getLanguageCode());
                    if (!formatted.equals(s.toString()))
                    {
                        phoneField.removeTextChangedListener(this);
                        s.clear();
                        s.append(formatted);
                        phoneField.addTextChangedListener(this);
                    }

                    boolean expr = formatted.equals("");
                    phoneField.setCompoundDrawables(null, null, expr ? null : clearIcon, null);
                    // The help button is hidden as soon as the formatted number is non-empty and
                    // shown again when a non-empty rewrite formats to "".
                    phoneHelpButton.setVisibility(expr ? View.VISIBLE : View.GONE);
                }
                catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                markDirty(true);
            }
        });
        if (phoneField != null)
        {
            phoneField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (phoneField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if (motionEvent.getX() > phoneField.getWidth() - phoneField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        phoneField.setText("");
                        phoneField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }
        phoneHelpButton = (ImageButton) view.findViewById(R.id.btnPhoneNumberHelp);
        if (phoneHelpButton != null) {
            phoneHelpButton.setOnClickListener(new View.OnClickListener()
            {

                @Override public void onClick(View v)
                {
                    // A plain informational dialog; its OK button has no listener, so it only
                    // dismisses.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_TITLE));
                    builder.setPositiveButton(R.string.TXT_OK, null);
                    builder.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        howKnowUsSpinner = (Spinner) view.findViewById(R.id.shippingaddress_howknowus_spinner);
        // KnownFrom.knownFroms parses the referral choices from a string resource, and the list's
        // size decides whether an adapter is attached at all.
        referralSources = KnownFrom.knownFroms(getString(R.string.shippingaddress_how_find_us));
        // With one entry or none, no adapter is set on the spinner, and a "Resource Empty" event
        // is tracked instead of the description map.
        if (referralSources.size() > 1)
        {
            referralAdapter = new KnownFromsAdapter(activity, R.layout.sp_item_edit_text, referralSources);
            referralAdapter.setListener(new EditTextClickAdapter.EditTextClickListener()
            {
                @Override public void onEditTextClick(EditText editText)
                {
                    howKnowUsSpinner.performClick();
                }
            });

            try
            {
                howKnowUsSpinner.setAdapter(referralAdapter);
                // The last entry is the default selection; onResume selects it again for id 999.
                howKnowUsSpinner.setSelection(referralAdapter.getCount() - 1);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "Map: " + KnownFrom.getDescriptionString(), "", (long) 1, true);
        }
        else
        {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "Resource Empty", "", (long) 1, true);
        }
        if (howKnowUsSpinner != null)
        {
            // The existing referral comes from the deep link's hint id when a deep link is
            // present, otherwise from the account's shipping reference.
            String strReferral = null;
            if (!TextUtils.isEmpty(deepLinkReferral))
            {
                int referredFromId = KnownFrom.knowFromsHint(deepLinkReferral);
                strReferral = String.valueOf(referredFromId);
            }
            else
            {
                strReferral = Account.getShippingAccountRef();
            }

            // The spinner is shown only when there is no usable referral: null, "-1" or "0". For
            // example, an account reference of "3" hides the spinner, and validateAddress then
            // resolves the id without it.
            if (strReferral == null || strReferral.equals("-1") || strReferral.equals("0"))
            {
                howKnowUsSpinner.setVisibility(View.VISIBLE);

                howKnowUsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {

                        KnownFrom knownFrom = (KnownFrom) howKnowUsSpinner.getAdapter().getItem(position);
                        // Picking the entry with id 8 opens ReferralOtherDialog, unless
                        // skipReferralDialog is set. In that case this one selection passes and
                        // clears the flag, so the next selection of id 8 opens the dialog.
                        if (referralAdapter.getCount() > 1 && knownFrom != null && knownFrom.id == 8)
                        {

                            if (skipReferralDialog)
                            {
                                skipReferralDialog = false;
                            }
                            else
                            {
                                try
                                {
                                    ReferralOtherDialog referralOtherDialog = new ReferralOtherDialog();

                                    Bundle bundle = new Bundle();
                                    // The dialog always receives a "referralOther" argument: the
                                    // text saved earlier, or an empty string when none is saved.
                                    String str = AppPreferences.instance().getString("referralOther", "");
                                    if (!TextUtils.isEmpty(str))
                                    {
                                        bundle.putString("referralOther", str);
                                    }
                                    else
                                    {
                                        bundle.putString("referralOther", "");
                                    }

                                    referralOtherDialog.setArguments(bundle);
                                    referralOtherDialog.show(getFragmentManager(), "ReferralOtherDialog");
                                } catch (Exception e) {
                                    ErrorReporter.sendExceptionToGA(e);
                                }
                            }
                        }

                    }

                    @Override public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
            }
            else
            {
                // A hidden spinner means the referral is already known. Any stored referralOther
                // text is dropped unless the referral value is "8".
                howKnowUsSpinner.setVisibility(View.GONE);

                if (!strReferral.equalsIgnoreCase("8"))
                {
                    AppPreferences.instance().remove("referralOther");
                }
            }
        }

        citySpinner = (Spinner) view.findViewById(R.id.shippingaddress_city_spinner);
        stateSpinner = (Spinner) view.findViewById(R.id.shippingaddress_state_spinner);
        stateField = (EditText) view.findViewById(R.id.shippingaddress_state_edittext);
        // The US and IT both use a state spinner built from ShippingState.statesUSA(); other
        // regions use the free-text stateField.
        if (RegionConfig.isUS() || RegionConfig.isIT())
        {
            // Setup state spinner
            StateAdapter stateAdapter = new StateAdapter(activity, R.layout.sp_item_edit_text, ShippingState.statesUSA(), stateSpinner);
            stateAdapter.setListener(new EditTextClickAdapter.EditTextClickListener()
            {
                @Override public void onEditTextClick(EditText editText)
                {
                    stateSpinner.performClick();
                    // After a tap opens the spinner, a tag of the integer 1 makes the code clear
                    // the adapter's missing-correction marker with -1 and put back the default
                    // background.
                    if (stateSpinner.getTag() != null && (int) stateSpinner.getTag() == 1) {
                        ((StateAdapter) stateSpinner.getAdapter()).setInititlizeMissingCorrction(-1);
                        stateSpinner.setBackground(defaultBackground);
                    }
                }
            });
            stateSpinner.setAdapter(stateAdapter);
            stateAdapter.setOnStateSpinnerChangedListener(new StateAdapter.OnStateChangedListener()
            {
                @Override public void onChanged()
                {
                    markDirty(true);
                }
            });
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                    // Each selection records the state code and rebuilds the city input. A
                    // non-empty city list swaps cityField for citySpinner with a new adapter, an
                    // empty list shows cityField again, and a null list leaves the visibility
                    // unchanged.
                    selectedStateCode = ((ShippingState) stateSpinner.getSelectedItem()).stateCode;

                    final ArrayList<String> ary_city = ((ShippingState) stateSpinner.getSelectedItem()).cities;
                    Logger2.logDebug("EditAddressFragment", "stateAdapter onChanged--->ary_city = " + ((ShippingState) stateSpinner.getSelectedItem()).cities);
                    if (ary_city != null)
                    {
                        if (ary_city.size() > 0)
                        {
                            citySpinner.setVisibility(View.VISIBLE);
                            cityField.setVisibility(View.GONE);
                            CitySpinnerAdapter citySpinnerAdapter = new CitySpinnerAdapter(
                                    activity,
                                    R.layout.sp_item_edit_text,
                                    ary_city);
                            citySpinnerAdapter.setListener(new EditTextClickAdapter.EditTextClickListener()
                            {
                                @Override public void onEditTextClick(EditText editText)
                                {
                                    citySpinner.performClick();
                                }
                            });
                            citySpinner.setAdapter(citySpinnerAdapter);
                            citySpinnerAdapter.setOnCitySpinnerChangedListener(new CitySpinnerAdapter.CityChangeListener()
                            {
                                @Override public void onChanged()
                                {
                                    markDirty(true);
                                }
                            });
                        }
                        else
                        {
                            citySpinner.setVisibility(View.GONE);
                            cityField.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });
        }
        else
        {
            // For free-text states the same clear-icon handler and AddressTextWatcher are used as
            // for the other text fields.
            stateField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            RemoteConfig.setAddressFieldLimit(stateField, RemoteConfig.FieldLimit.FieldAddr3);

            stateField.setCompoundDrawables(null, null, null, null);

            if (stateField != null)
            {
                stateField.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (stateField.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        if (motionEvent.getX() > stateField.getWidth() - stateField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            stateField.setText("");
                            stateField.setCompoundDrawables(null, null, null, null);
                        }
                        return false;
                    }
                });

                stateField.addTextChangedListener(new AddressTextWatcher(stateField));
            }
        }

        // Fill all EditText data with data from address book if this view is EDIT_ADDRESS
        if ((addressMode == AddressMode.ACTION_EDIT_ADDRESS || addressMode == AddressMode.ACTION_SELFSERVICE_EDIT_ADDRESS)
                && Account.hasLogin())
        {
            // The address is looked up by the "AddressIndex" intent extra. When no address
            // matches, the fields stay as set above.
            String addressID = getActivity().getIntent().getStringExtra("AddressIndex");
            Address address = Account.getAddressBook().findAddressByID(addressID);
            if (address != null) {
                if (address.firstName != null &&
                        firstNameField != null) {
                    firstNameField.setText(address.firstName);
                }
                if (address.lastName != null &&
                        lastNameField != null) {
                    lastNameField.setText(address.lastName);
                }

                // In the via layout, via is preferred over address1 for address1Field, and the
                // house number fills its own field.
                if (usesViaLayout()) {

                    if (!TextUtils.isEmpty(address.via)){
                        if (address1Field != null) {
                            address1Field.setText(address.via);
                        }
                    }
                    else if (!TextUtils.isEmpty(address.address1)) {
                        if (address1Field != null) {
                            address1Field.setText(address.address1);
                        }
                    }
                    if (!TextUtils.isEmpty(address.numeroCivico)) {
                        if (numeroCivicoField != null) {
                            numeroCivicoField.setText(address.numeroCivico);
                        }
                    }
                }
                else {

                    if (address.address1 != null &&
                            address1Field != null) {
                        address1Field.setText(address.address1);
                    }
                }
                if (address.address2 != null &&
                        address2Field != null) {
                    address2Field.setText(address.address2);
                }
                if (address.city != null &&
                        cityField != null) {
                    cityField.setText(address.city);
                }
                if(address.county != null &&
                        countyField != null) {
                    countyField.setText(address.county);
                }
                if (address.zip != null &&
                        zipField != null) {
                    zipField.setText(address.zip);
                }
                if (address.phone != null &&
                        phoneField != null) {
                    phoneField.setText(address.phone);
                }

                if (RegionConfig.isUS() || RegionConfig.isIT()) {

                    // The spinner is matched by a case-insensitive comparison of state codes. With
                    // no match, the spinner keeps its current selection.
                    for (int i = 0; i < ShippingState.statesUSA().size(); i++)
                    {
                        if ((address.state != null) && address.state.compareToIgnoreCase(ShippingState.statesUSA().get(i).stateCode) == 0){

                            if (stateSpinner != null) {
                                stateSpinner.setSelection(i);
                            }
                            break;
                        }
                    }

                } else {

                    if (address.state != null &&
                            stateField != null) {
                        stateField.setText(address.state);
                    }
                }
            }
        }

        zipNoticeView = (EditText) view.findViewById(R.id.frZipNoticeView);
        // zipNoticeView is an EditText used as a tappable notice: a tap only shows a toast.
        zipNoticeView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                CustomToast.makeText(getActivity(), getString(R.string.TXT_NOTICE_COUNTRY), Toast.LENGTH_SHORT).show();
            }
        });

        continueButton = (Button) view.findViewById(R.id.shipping_address_newaddress_continue);

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                submitAddress();
            }
        });

        continueButton.setText(R.string.TXT_SHIP_TO_THIS_ADDRESS);

        // remove field befor to add new layout row
        lnAddressLayout.removeView(firstNameField);
        // Each view is detached from the inflated layout before addressBox.addRow places it in a
        // new row, because Android does not let a view that still has a parent be added to another
        // one.
        lnAddressLayout.removeView(lastNameField);
        lnAddressLayout.removeView(address1Field);
        lnAddressLayout.removeView(numeroCivicoField);
        lnAddressLayout.removeView(address1AutoField);
        lnAddressLayout.removeView(address2Field);
        lnAddressLayout.removeView(cityField);
        lnAddressLayout.removeView(citySpinner);
        lnAddressLayout.removeView(countyField);
        lnAddressLayout.removeView(stateSpinner);
        lnAddressLayout.removeView(stateField);
        lnAddressLayout.removeView(zipField);
        lnAddressLayout.removeView(phoneLayout);
        lnAddressLayout.removeView(howKnowUsSpinner);
        lnAddressLayout.removeView(zipNoticeView);
        lnAddressLayout.removeView(continueButton);

        // ADDRESS_ORDER lists AddressField names, with "#" between rows and "|" between the fields
        // in one row; a name may be wrapped in brackets.
        String modelString = RegionConfig.getString(R.string.ADDRESS_ORDER);

        View previousField = null;
        String tmpAddressorder = modelString;
        // Removing the "#PHONE" token also removes its row separator, so "…#ZIP#PHONE" becomes
        // "…#ZIP". NUMERO_CIVICO is dropped the same way outside the via layout.
        if(addressMode != AddressMode.ACTION_NEW_USER) {

            tmpAddressorder = tmpAddressorder.replace("#PHONE", "");
        }

        if (!usesViaLayout()) {
            tmpAddressorder = tmpAddressorder.replace("#NUMERO_CIVICO", "");
        }

        modelString = tmpAddressorder;

        // For example, "FIRST_NAME|LAST_NAME#ADDRESS1#CITY|ZIP" gives three rows: first and last
        // name side by side, address1 alone, then city next to zip.
        String[] rowIn = modelString.split("#");
        for (int row = 0; row < rowIn.length; ++row) {
            String[] colIn = rowIn[row].split("\\|");
            ArrayList<View> previousEditLayout = new ArrayList();
            for (int col = 0; col < colIn.length; ++col) {
                String s = colIn[col];
                // The name is taken from index 1 up to the "]", so the token must start with "[",
                // as in "[ZIP]" giving "ZIP". A name that matches no AddressField makes valueOf
                // throw, which aborts setupViews and sends onCreateView to its catch.
                if (s.contains("["))
                {
                    s = s.substring(1,s.indexOf("]"));
                }
                AddressField addressField = AddressField.valueOf(s);

                View editText = viewForField(addressField);

                if (editText != null) {
                    previousEditLayout.add(editText);
                    // The city row gets both cityField and citySpinner, so whichever one the state
                    // listener made visible fills that slot.
                    if (addressField == AddressField.CITY)
                    {
                        previousEditLayout.add(citySpinner);
                    }
                    // The fields are linked in reading order: each field's next right and down
                    // point to the following field, and that field's up and left point back.
                    // previousField carries across rows, so FIRST_NAME|LAST_NAME#ADDRESS1 chains
                    // first name to last name to address1. NOTICE is kept out of the chain.
                    if (addressField != AddressField.NOTICE) {
                        if (previousField != null) {
                            previousField.setNextFocusRightId(editText.getId()); // Force focus to move by one on writing
                            previousField.setNextFocusDownId(editText.getId());
                            editText.setNextFocusUpId(previousField.getId());
                            editText.setNextFocusLeftId(previousField.getId());
                        }
                        previousField = editText;
                    }
                }
            }

            // A row is added even when none of its tokens produced a view.
            addressBox.addRow(previousEditLayout);
        }

        // add bottom "Ship to This Address" button
        View[] button = {continueButton};
        addressBox.addRow(button);


        // The setText calls during setup fire the text watchers, which mark the activity dirty, so
        // the state is reset to clean once the form is built.
        markDirty(false);
    }

    /**
     * setBackground replaces the color just set, so the field ends with defaultBackground.
     * Removing the compound drawables also removes the clear icon; AddressTextWatcher's
     * afterTextChanged, which runs after onTextChanged, adds it back when text remains.
     */
    private void resetFieldStyle(EditText editText) {

        editText.setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clr_white_smoke));
        editText.setBackground(defaultBackground);
        editText.setCompoundDrawables(null, null, null, null);
        editText.setHintTextColor(hintColor);
        editText.setTextColor(textColor);
    }

    /**
     * Any host that is not an EditAddressActivity, or a null host, throws here; the exception is
     * printed and ignored.
     */
    private void markDirty(boolean dirty)
    {
        try
        {
            ((EditAddressActivity) getActivity()).setDirty(dirty);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empty input or an empty pattern gives false. matches() needs the whole string to match, so
     * "20\\d{3}" accepts "20100" but not "120100". The pattern is compiled again on every call.
     */
    private boolean matchesPattern(String condition, String pattern) {

        if (TextUtils.isEmpty(condition) || TextUtils.isEmpty(pattern)){
            return false;
        }

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(condition);

        return m.matches();
    }

    /**
     * True only for IT with a signed-in account. New-user and new-address modes always use the via
     * layout. Edit modes use it when the address is not found, or when it has both a via and a
     * numero civico. Every other case returns false. The edit branch looks up the address book on
     * every call.
     */
    private boolean usesViaLayout() {

        if (RegionConfig.isIT()  && Account.hasLogin()) {

            if (addressMode == AddressMode.ACTION_NEW_USER) {

                return  true;
            }

            else if (addressMode == AddressMode.ACTION_NEW_ADDRESS) {

                return true;
            }

            else if (addressMode == AddressMode.ACTION_EDIT_ADDRESS || addressMode == AddressMode.ACTION_SELFSERVICE_EDIT_ADDRESS) {

                String addressID = getActivity().getIntent().getStringExtra("AddressIndex");
                Address address = Account.getAddressBook().findAddressByID(addressID);
                if (address == null) {

                    return  true;
                }

                else if (!TextUtils.isEmpty(address.via) && !TextUtils.isEmpty(address.numeroCivico)) {

                    return true;
                }
            }
        }

        return false;
    }

    // Verifies if a zip is in block list
    // use RemoteConfig to get block zips
    private boolean isBlockedZip(String zip, String country) {

        boolean filtered = false;
        ArrayList<String> blockedZipCodes =  RemoteConfig.getBlockZips();

        if (blockedZipCodes != null) {

            for (String pattern : blockedZipCodes) {

                // A non-empty pattern blocks the zip only when the zip is non-empty and matches
                // it, while an empty pattern entry counts as a block for any zip. For example,
                // with patterns ["20\\d{3}"], "20100" returns true and "" or "30100" returns
                // false.
                filtered = (!TextUtils.isEmpty(pattern) && (TextUtils.isEmpty(zip) || !matchesPattern(zip, pattern))) ? false : true;
                if (filtered) {

                    return true;
                }
            }
        }

        return false;
    }

    public void cleanSoftKeyboard() {

        // Uses firstNameField's window token. Any failure is swallowed, such as a call before the
        // views exist, when firstNameField is null.
        try {

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Cached here so that setupViews, which runs later from onCreateView, can build adapters
        // and dialogs with it.
        activity = getActivity();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            View view = inflater.inflate(R.layout.shipping_address_newaddress_fragment, container, false);

            // The state list is renewed before setupViews, because setupViews reads
            // ShippingState.statesUSA() to build the state adapter and to select the edited
            // address's state.
            ShippingState.renewStateList();
            // Any exception during view setup is reported and the fragment returns no view.
            setupViews(view);

            return view;
        }
        catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            return null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Saves the current form as a draft under AppPreferences keys that onResume reads back
            // when the Cart has no address. If an exception is thrown, the puts made before it
            // stay and the rest are skipped. For example, a spinner with no selection throws at
            // the reference key, so zip and phone are not saved.
            String sFirstName = firstNameField.getEditableText().toString();
            String sLastName = lastNameField.getEditableText().toString();
            String sAddress1 = address1Field.getEditableText().toString();
            sAddress1.trim();

            String sNumeroCivico = "";

            if (usesViaLayout()) {
                sNumeroCivico = numeroCivicoField.getEditableText().toString();
                sNumeroCivico.trim();
            }

            String sAddress2 = address2Field.getEditableText().toString();
            // The city comes from the text field while it is visible, otherwise from the city
            // spinner's selected item.
            String sCity = (cityField.getVisibility() == View.VISIBLE ? cityField.getEditableText() : citySpinner.getSelectedItem()).toString();
            Logger2.logDebug("EditAddressFragment", "onPause--->sCity = " + sCity);
            String sCounty = countyField.getEditableText().toString();
            String sState = "";
            if (RegionConfig.isUS() || RegionConfig.isIT()) sState = ((ShippingState) stateSpinner.getSelectedItem()).stateCode;
            else sState = stateField.getText().toString().trim();
            String sZip = zipField.getEditableText().toString();
            String sPhone = phoneField.getEditableText().toString();
            AppPreferences.instance().putString("shippingaddress_first_name", sFirstName);
            AppPreferences.instance().putString("shippingaddress_last_name", sLastName);

            if (usesViaLayout()) {
                AppPreferences.instance().putString("shippingaddress_address_via", sAddress1);
                AppPreferences.instance().putString("shippingaddress_address_numerocivico", sNumeroCivico);
            }

            if (usesViaLayout() && !TextUtils.isEmpty(sNumeroCivico)) {

                // The combined line joins via and number with one space, so "Via Roma" and "10"
                // are saved as "Via Roma 10". The via and number keys keep the two parts
                // separately.
                AppPreferences.instance().putString("shippingaddress_address_line1", sAddress1 + " " + sNumeroCivico);
            }
            else {

                AppPreferences.instance().putString("shippingaddress_address_line1", sAddress1);
            }
            AppPreferences.instance().putString("shippingaddress_address_line2", sAddress2);
            AppPreferences.instance().putString("shippingaddress_city", sCity);
            AppPreferences.instance().putString("shippingaddress_county", sCounty);
            AppPreferences.instance().putString("shippingaddress_state", sState);
            AppPreferences.instance().putInt("shippingaddress_reference", ((KnownFrom) howKnowUsSpinner.getSelectedItem()).id);
            AppPreferences.instance().putString("shippingaddress_zipcode", sZip);
            AppPreferences.instance().putString("shippingaddress_phone", sPhone);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    @Override public void onResume()
    {
        // Cleared before restoration so that the text written by this method does not trigger the
        // watchers' style reset. It is set true again at the end, even after an exception.
        resumed = false;
        super.onResume();

        try
        {
            if (Account.hasLogin())
            {
                // Only a signed-in new user gets the form restored here; other signed-in modes
                // keep what setupViews filled.
                if (addressMode == AddressMode.ACTION_NEW_USER)
                {
                    // Avoid to show google wallet again
                    Account.ignoreGoogleWalletAddress();
                    // An address already in the Cart wins over the saved draft. For either source,
                    // a null or empty value leaves the field as it is.
                    Address address = Cart.getInstance().getAddressObj();
                    if (address != null)
                    {
                        if (address.firstName != null && !address.firstName.isEmpty()) firstNameField.setText(address.firstName);
                        if (address.lastName != null && !address.lastName.isEmpty()) lastNameField.setText(address.lastName);
                        if (usesViaLayout()) {
                            if (address.via != null && !address.via.isEmpty()) {
                                address1Field.setText(address.via);
                            }
                            else if (address.address1 != null && !address.address1.isEmpty()) {
                                address1Field.setText(address.address1);
                                address1AutoField.setText(address.address1);
                            }
                            if (address.numeroCivico != null && !address.numeroCivico.isEmpty()) {
                                numeroCivicoField.setText(address.numeroCivico);
                            }
                        } else {
                            if (address.address1 != null && !address.address1.isEmpty()) {
                                address1Field.setText(address.address1);
                                address1AutoField.setText(address.address1);
                            }
                        }
                        if (address.address2 != null && !address.address2.isEmpty()) address2Field.setText(address.address2);
                        if (address.city != null && !address.city.isEmpty()) cityField.setText(address.city);
                        if (address.county != null && !address.county.isEmpty()) countyField.setText(address.county);
                        String sState = "";
                        if (address.state != null && !address.state.isEmpty()) sState = address.state;
                        // The comparison here is case-sensitive, unlike the case-insensitive match
                        // in setupViews, so a saved code "ab" does not select an entry "AB".
                        if (sState != null && !sState.isEmpty()) {
                            if (RegionConfig.isUS() || RegionConfig.isIT()) {
                                for (int n = 0; n < ShippingState.statesUSA().size(); n++)
                                {
                                    if (sState.compareTo(ShippingState.statesUSA().get(n).stateCode) == 0)
                                    {
                                        stateSpinner.setSelection(n);
                                        break;
                                    }
                                }
                            } else {
                                stateField.setText(sState);
                            }
                        }

                        // When the id is neither -1 nor 999, it names the deep-link referral.
                        // Otherwise the id is recomputed from deepLinkReferral with knowFromsHint.
                        // Only an id found in referralSources changes the spinner: 999 selects the
                        // adapter's last entry and re-arms skipReferralDialog, and any other id
                        // selects that entry and hides the spinner.
                        int referredFromId = address.referredFromId;
                        if (referredFromId != -1 && referredFromId != 999) deepLinkReferral = KnownFrom.knowFromsID(referredFromId);
                        else referredFromId = KnownFrom.knowFromsHint(deepLinkReferral);
                        if (referredFromId != -1)
                        {
                            for (int i = 0; i < referralSources.size(); i++)
                            {
                                if (referredFromId == referralSources.get(i).id)
                                {
                                    try
                                    {
                                        if (referredFromId == 999)
                                        {
                                            howKnowUsSpinner.setSelection(referralAdapter.getCount() - 1);
                                            skipReferralDialog = true;
                                        }
                                        else
                                        {
                                            howKnowUsSpinner.setSelection(i);
                                            skipReferralDialog = false;

                                            howKnowUsSpinner.setVisibility(View.GONE);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        if (address.zip != null && !address.zip.isEmpty()) zipField.setText(address.zip);
                        if (address.phone != null && !address.phone.isEmpty()) phoneField.setText(address.phone);
                    }
                    else
                    {
                        // Get Last address information
                        String firstname = AppPreferences.instance().getString("shippingaddress_first_name", null);
                        // These are the keys onPause writes, so the draft survives leaving and
                        // returning to the page.
                        if (firstname != null && !firstname.isEmpty()) firstNameField.setText(firstname);
                        String lastname = AppPreferences.instance().getString("shippingaddress_last_name", null);
                        if (lastname != null && !lastname.isEmpty()) lastNameField.setText(lastname);
                        String addr1 = AppPreferences.instance().getString("shippingaddress_address_line1", null);

                        String via = AppPreferences.instance().getString("shippingaddress_address_via", null);
                        String numerocivico = AppPreferences.instance().getString("shippingaddress_address_numerocivico", null);

                        // In the via layout, the saved via takes priority; the combined line is
                        // used only when no via was saved.
                        if (usesViaLayout()) {
                            if (!TextUtils.isEmpty(via)) {
                                address1Field.setText(via);
                            }
                            else if (!TextUtils.isEmpty(addr1)) {
                                address1Field.setText(addr1);
                                address1AutoField.setText(addr1);
                            }

                            if (!TextUtils.isEmpty(numerocivico)) {
                                numeroCivicoField.setText(numerocivico);
                            }
                        }
                        else if (addr1 != null && !addr1.isEmpty()) {
                            address1Field.setText(addr1);
                            address1AutoField.setText(addr1);
                        }

                        String addr2 = AppPreferences.instance().getString("shippingaddress_address_line2", null);
                        if (addr2 != null && !addr2.isEmpty()) address2Field.setText(addr2);
                        String city = AppPreferences.instance().getString("shippingaddress_city", null);
                        if (city != null && !city.isEmpty()) cityField.setText(city);
                        String county = AppPreferences.instance().getString("shippingaddress_county", null);
                        if (county != null && !county.isEmpty()) countyField.setText(county);
                        //---- Setup state spinner
                        String sState = AppPreferences.instance().getString("shippingaddress_state", null);
                        if (sState != null && !sState.isEmpty()) sState = sState;
                        else sState = "";
                        if (sState != null && !sState.isEmpty())
                        {
                            if (RegionConfig.isUS() || RegionConfig.isIT()) {
                                for (int n = 0; n < ShippingState.statesUSA().size(); n++)
                                {
                                    if (sState.compareTo(ShippingState.statesUSA().get(n).stateCode) == 0)
                                    {
                                        stateSpinner.setSelection(n);
                                        break;
                                    }
                                }
                            } else {
                                stateField.setText(sState);
                            }
                        }
                        //----- Setup How Know US Spinner
                        int referredFromId = AppPreferences.instance().getInt("shippingaddress_reference", -1);
                        // Same referral resolution as for the Cart address, except that a missing
                        // saved reference defaults to -1.
                        if (referredFromId != -1 && referredFromId != 999) deepLinkReferral = KnownFrom.knowFromsID(referredFromId);
                        else referredFromId = KnownFrom.knowFromsHint(deepLinkReferral);
                        if (referredFromId != -1)
                        {
                            for (int i = 0; i < referralSources.size(); i++)
                            {
                                if (referredFromId == referralSources.get(i).id)
                                {
                                    try
                                    {
                                        if (referredFromId == 999)
                                        {
                                            howKnowUsSpinner.setSelection(referralAdapter.getCount() - 1);
                                            skipReferralDialog = true;
                                        }
                                        else
                                        {
                                            howKnowUsSpinner.setSelection(i);
                                            skipReferralDialog = false;

                                            howKnowUsSpinner.setVisibility(View.GONE);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        String sZip = AppPreferences.instance().getString("shippingaddress_zipcode", null);
                        if (sZip != null && !sZip.isEmpty()) zipField.setText(sZip);
                        String sPhone = AppPreferences.instance().getString("shippingaddress_phone", null);
                        if (sPhone != null && !sPhone.isEmpty()) phoneField.setText(sPhone);
                    }

                    boolean isAddressVerified = ((EditAddressActivity) getActivity()).addressVerified;
                }
            }
            else
            {
                // Goto signin page
                Bundle bundle = new Bundle();
                // The signed-out path opens SigninActivity with page 1 and a forward target, then
                // finishes this activity so it leaves the back stack.
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(activity, SigninActivity.class);
                // ForwardPage takes the class name without its leading package.
                // "com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity"
                // becomes "workflow.pages.addressbook.ReviewAddressActivity".
                intent.putExtra("ForwardPage", ReviewAddressActivity.class.getName().replace("com.alnoro.freeprints.", ""));

                intent.putExtras(bundle);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                getActivity().finish();
            }
        }
        catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        resumed = true;
    }

    @Override
    protected void release() {

        // Drops the references held for the auto-complete field.
        autoCompleteAdapter = null;
        itemClickListener = null;
    }

    public void saveToCart(Address address)
    {
        try
        {
            // Only an address with referral id 8 carries the free text saved as referralOther;
            // every other id gets an empty text.
            if (address.referredFromId == 8)
            {
                address.referredFromText = AppPreferences.instance().getString("referralOther", "");
            }
            else
            {
                address.referredFromText = "";
            }
            // Put the shipping address in cart object
            Cart.getInstance().putShippingAddress(address);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads every field, collects all error messages into one dialog, and returns null when any
     * check fails or when the zip is blocked. Otherwise it returns a filled Address. Both dialogs
     * share one builder, whose OK button only dismisses.
     */
    public Address validateAddress()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        //---Initializing the message---
        String sErrorMessage = "";
        builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dlg, int sumthin)
            {
            }
        });

        try
        {
            String sFirstName = firstNameField.getText().toString();
            sFirstName.trim();
            String sLastName = lastNameField.getText().toString();
            sLastName.trim();

            String sAddress1 = address1Field.getText().toString();
            sAddress1.trim();


            String sAddress0WithNumeroCivico = "";

            String sNumeroCivico = "";

            if (usesViaLayout() && numeroCivicoField != null) {

                sNumeroCivico = numeroCivicoField.getText().toString();
                sAddress0WithNumeroCivico = sAddress1 + " " + sNumeroCivico;
            }
            else {

                sAddress0WithNumeroCivico = sAddress1;
            }

            sAddress0WithNumeroCivico.trim();

            String sAddress2 = address2Field.getText().toString();
            sAddress2.trim();
            // The city is read the same way as in onPause: from the text field while it is
            // visible, otherwise from the spinner's selected item.
            String sCity = (cityField.getVisibility() == View.VISIBLE ? cityField.getText() : citySpinner.getSelectedItem()).toString();
            Logger2.logDebug("EditAddressFragment", "validateAddress--->sCity = " + sCity);
            String sCounty = countyField.getText().toString();

            String sState = "";
            try
            {
                if (RegionConfig.isUS() || RegionConfig.isIT())
                {
                    sState = ((ShippingState) stateSpinner.getSelectedItem()).stateCode;
                }
                else
                {
                    sState = stateField.getText().toString().trim();
                }
                // A state code of the literal "STATE" counts as no choice, so the required-state
                // check below can reject it.
                if (sState.equals("STATE")) sState = "";
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // How Do You Hear About Us
            String sReferredFromId = "999";
            // The referral starts at "999". A visible spinner supplies its selected id. A hidden
            // spinner uses the account reference when there is no deep link, and the deep link's
            // hint id otherwise.
            try
            {

                if (howKnowUsSpinner.getVisibility() == View.VISIBLE)
                {
                    sReferredFromId = String.valueOf(((KnownFrom) howKnowUsSpinner.getSelectedItem()).id);
                }
                else if (TextUtils.isEmpty(deepLinkReferral))
                {
                    sReferredFromId = Account.getShippingAccountRef();
                }
                else
                {
                    int referredFromId = KnownFrom.knowFromsHint(deepLinkReferral);
                    sReferredFromId = String.valueOf(referredFromId);
                }

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ErrorReporter.sendExceptionToGA(ex);
            }
            String sZip = zipField.getText().toString();
            sZip.trim();
            String sPhone = phoneField.getText().toString();
            sPhone.trim();

            // <Start Checking and Alerting if Required Fields is empty!>
            //----------- First Name
            if (sFirstName.isEmpty())
            {
                // An empty name and a whitespace-only name get different messages. For example, "
                // " passes the isEmpty test and fails the trimmed one, giving the _INVA message.
                sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            }
            else if (sFirstName.trim().isEmpty())
            {
                sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }
            //------------ Last Name
            if (sLastName.isEmpty())
            {
                sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            }
            else if (sLastName.trim().isEmpty())
            {
                sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }
            if (usesViaLayout()) {

                // The via layout needs the street and the number separately; other layouts need
                // only the combined first line to be non-blank.
                if (sNumeroCivico.trim().isEmpty()) {

                    sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_NUMEROCIVICO_STATE);
                }

                if (sAddress1.trim().isEmpty()) {

                    sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_VIA_STATE);
                }
            }
            else if(sAddress0WithNumeroCivico.trim().isEmpty()){

                sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }

            if (sCity.trim().isEmpty())
            {
                sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY);
            }

            //----------- State
            if (AddressFields.addressFieldIsRequired(AddressField.STATE) && sState.isEmpty())
            {
                // State is checked only when AddressFields marks STATE as required; then an empty
                // or "STATE" value fails.
                sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_STATE);
            }
            //----------- Zip Code
            if (sZip.isEmpty())sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE);
            else
            {
                // The length check runs first and the format check only when the length passes;
                // both failures add the same invalid-zip message.
                if (addressFormatter.checkLength(sZip, RegionConfig.getLanguageCode() + "ZIP") == false) sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
                else if (addressFormatter.checkValid(sZip, RegionConfig.getLanguageCode() + "ZIP") == false) sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            }
            //----------- Phone Number (optional)
            if (!sPhone.isEmpty())
            {
                // Phone is optional: only a non-empty number is checked, first for length, then
                // for format, then against region rules.
                if (addressFormatter.checkLength(sPhone, RegionConfig.getLanguageCode()) == false) sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                else if (addressFormatter.checkValid(sPhone, RegionConfig.getLanguageCode()) == false) sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                else
                {
                    // A US number containing "(0" is rejected. A French number must start with a
                    // single 0, so "0612345678" passes while "612345678" and "0033612345678" fail.
                    if (RegionConfig.isUS() && sPhone.contains("(0")) sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                    if (RegionConfig.isFR() && (!sPhone.startsWith("0") || sPhone.startsWith("00"))) sErrorMessage += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                }
            }
            //---- How You Hear About US
            if (howKnowUsSpinner != null && howKnowUsSpinner.getVisibility() == View.VISIBLE)
            {
                // This check applies only while the spinner is visible; "999", "-1", "0" and null
                // all count as no answer.
                if (sReferredFromId == null || sReferredFromId.compareToIgnoreCase("999") == 0 || sReferredFromId.compareToIgnoreCase("-1") == 0 || sReferredFromId.compareToIgnoreCase("0") == 0)
                {
                    sErrorMessage += RegionConfig.getString(R.string.TXT_HOW_YOU_HEAR_US_1) + " " + RegionConfig.getString(R.string.TXT_HOW_YOU_HEAR_US_2) + "\r\n";
                }
            }
            //------------ Check error message
            if (sErrorMessage.isEmpty() == false)
            {
                // All collected messages are shown together in one dialog, and no Address is
                // built.
                builder.setMessage(sErrorMessage);
                builder.create().show();
                return null;
            }

            // <End Required Fields checking!>

            // Checking if country is in Block list
            if (isBlockedZip(sZip.trim(), sCounty.trim())) {

                // The block list runs only after every required field has passed; the trimmed
                // county text is passed as the second argument.
                if(RegionConfig.isFR()) {
                    builder.setTitle(R.string.DLG_TITLE_COUNTRY_ONLY);
                }
                builder.setMessage(RegionConfig.getString(R.string.DLG_TEXT_COUNTRY_ONLY));
                builder.create().show();
                return null;
            }

            // <Start Setup Address object!>
            Address address = null;
            try
            { // try to get exist address object
                // Edit modes update the address found by the intent's "AddressIndex". A new user
                // reuses the first address-book entry. Other modes, or a failed lookup, fall
                // through to a new Address.
                if (addressMode == AddressMode.ACTION_EDIT_ADDRESS || addressMode == AddressMode.ACTION_SELFSERVICE_EDIT_ADDRESS) // Edit Address
                { // Get exist address object
                    String addressID = getActivity().getIntent().getStringExtra("AddressIndex");
                    address = Account.getAddressBook().findAddressByID(addressID);
                }
                else if (addressMode == AddressMode.ACTION_NEW_USER) // Signup User
                {
                    ArrayList<Address> addresses = Account.getAddressBook().getAddresses();
                    if (addresses != null && addresses.size() > 0) address = addresses.get(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (address == null) address = new Address();
            address.firstName = sFirstName.trim();
            address.lastName = sLastName.trim();
            // address1 always gets the combined line. via and numeroCivico are set only in the via
            // layout, so other layouts keep whatever those fields already held.
            address.address1 = sAddress0WithNumeroCivico.trim();

            if (usesViaLayout()) {

                address.via = sAddress1;
                address.numeroCivico = sNumeroCivico;
            }

            address.address2 = sAddress2.trim();
            address.city = sCity.trim();
            // County is written only for UK, IE, IT and ES; elsewhere the object's existing county
            // is left as it is.
            if (RegionConfig.isUK() || RegionConfig.isIE() || RegionConfig.isIT() || RegionConfig.isES())
                address.county = sCounty.trim();
            address.state = sState.trim();
            address.zip = sZip.trim();
            address.phone = sPhone.trim();
            //---- keep referredFromId
            address.referredFromId = Integer.parseInt(sReferredFromId);
            // <End Setup Address object!>
            return address;
        }
        catch (Exception e)
        {
            // Any runtime failure ends here, including Integer.parseInt on a null or non-numeric
            // referral value. It is reported, any messages gathered so far are shown, and the
            // method returns null.
            ErrorReporter.sendExceptionToGA(e);
            try
            {
                if (sErrorMessage.isEmpty() == false)
                {
                    builder.setMessage(sErrorMessage);
                    builder.create().show();
                }
            }
            catch (Exception ex)
            {
            }
        }
        return null;
    }

    /**
     * Shared watcher for the plain text fields. It toggles the clear icon, marks the activity
     * dirty, resets the field's style and removes emoji and illegal characters.
     */
    class AddressTextWatcher implements TextWatcher {

        EditText editText;

        public AddressTextWatcher(EditText editText) {

            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field's current text rather than the Editable argument to decide whether
            // the clear icon is shown.
            boolean expr = editText.getText().toString().equals("");
            editText.setCompoundDrawables(null, null, expr ? null : clearIcon, null);
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The style reset follows the same rule as the zip watcher: only after onResume has
            // finished and only when the field's tag is the integer 1.
            markDirty(true);

            if (editText.getTag() != null && (int) editText.getTag() == 1 && resumed){

                // reset background color and compoundDrawables
                resetFieldStyle(editText);
            }

            // The typed text is stripped of emoji first, then of illegal characters whenever
            // removeEmoji returns a value.
            String newString = AndroidUtils.removeEmoji(s.toString());
            if (newString != null) {

                newString = AndroidUtils.removeIllegalCharactor(newString);
            }

            // Capitalize for UK/FR
            if (RegionConfig.isUK() || RegionConfig.isFR()){

                // On UK and FR forms the city field is forced to upper case, so typing "paris"
                // leaves "PARIS" in the field.
                if (editText != null && editText.getId() == R.id.shippingaddress_city) {

                    if (!TextUtils.isEmpty(newString)) {

                        newString = newString.toUpperCase();
                    }
                }
            }

            if (!s.toString().equals(newString)) {

                // The watcher removes itself while replacing the text, so the replacement does not
                // run it again. The replaced range ends at the shorter of the callback's text
                // length and the field's current length. For example, if the callback saw 5
                // characters and the field now holds 4, only 4 are replaced.
                editText.removeTextChangedListener(this);
                // Replace the text currently typed by the user in the EditText with the format that we wish to apply.
                editText.getText().replace(0, s.length() < editText.getText().length() ? s.length() : editText.getText().length(), newString);
                editText.addTextChangedListener(this);
            }
        }
    };
}
