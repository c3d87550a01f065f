/*
 * Shows an editable form prefilled with the address that the validation helper holds, so the user
 * can fix what the validator corrected or found missing and then resubmit. onCreate reads the
 * address mode and the address2 status from the activity's intent extras and takes the saved
 * address from the helper. onCreateView inflates the layout, and initViews wires each field, fills
 * it, marks flagged fields and lays the fields out in rows in an order given by a region string.
 * The continue button runs validateAddress locally, then hands the result to the helper's
 * loopValidateAddress with this fragment as the callback; handleContinueOperation then reaches
 * submitAddress, which stores the address in preferences and the cart and moves the activity on.
 * The flag correctionRejected is shared state: edits to fields the validator corrected set it, and
 * saveAddressToCart reads it to decide whether the corrections count as accepted.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.AddressFields;
import com.alnoro.freeprints.AddressFields.AddressField;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper.APICallBack;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper.AddressCorrectionActionEnum;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper.AddressOptionEnum;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper.IAfterValidationOperation;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper.ValidationTypeEnum;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shippingaddress.AddressFormatter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.CitySpinnerAdapter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.EditTextClickAdapter;
import com.alnoro.freeprints.workflow.pages.shippingaddress.LinearBoxView;
import com.alnoro.freeprints.workflow.pages.shippingaddress.ShippingState;
import com.alnoro.freeprints.workflow.pages.shippingaddress.StateAdapter;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements IAfterValidationOperation so that it can be passed to loopValidateAddress; its
 * handleContinueOperation is the entry point into submitAddress.
 */
public class AddressUpdateFragment extends BaseFragment implements IAfterValidationOperation {
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText address1Field;
    private EditText address2Field;
    private EditText cityField;
    private EditText countyField;
    private Spinner citySpinner;
    private EditText stateEditText;
    private EditText zipField;
    private EditText phoneField;
    private EditText numeroCivicoField;
    /**
     * An EditText used only as a tappable notice that shows a toast; it is placed in the rows like
     * the other fields when the order string names NOTICE.
     */
    private EditText zipNoticeView;
    /**
     * Public so the hosting activity can reach it; it is re-enabled after every click and every
     * submit attempt.
     */
    public Button continueButton;
    private RelativeLayout phoneLayout;

    private Activity activity;
    private Drawable clearIcon;
    /**
     * Maps each validator field option to the EditText that shows it, so the correction lists in
     * optionMap can be turned into flags on the right views. Apart from the numero civico entry,
     * the keys are filled only in the logged-in prefill branch of initViews.
     */
    HashMap<AddressOptionEnum, EditText> editTextByOption = new HashMap<AddressOptionEnum, EditText>();
    /**
     * Taken from the validation helper in onCreate. validateAddress clones it as the base of the
     * edited address, so fields the form does not set keep their saved values.
     */
    private Address savedAddress;

    protected AddressFormatter addressFormatter = new AddressFormatter();

    /**
     * Updated with the state code each time the state spinner selection changes.
     */
    private String selectedState = "";

    /**
     * Defaults to UPDATE_ADDRESS and is replaced by the intent extra in onCreate when extras
     * exist.
     */
    private VerifyAddressActivity.AddressMode verifyMode = VerifyAddressActivity.AddressMode.UPDATE_ADDRESS;

    /**
     * Decides which notice text is shown, whether address2 gets the missing hint, and whether
     * submitAddress runs the footnote recheck.
     */
    private VerifyAddressActivity.Address2Status address2Mode = VerifyAddressActivity.Address2Status.NORMAL_ADDRESS2;

    private Spinner stateSpinner;

    private AutoCompleteTextView autoCompleteAddress1Field;
    private TextView noticeTitle;

    private ScrollView scrollView;
    private ImageButton phoneHelpButton;

    /**
     * The first name field's default hint and text colors, captured before any field is flagged,
     * so restoreTextColors can undo the red that flagMissingEdit applies to any field.
     */
    int hintColor;
    int textColor;

    /**
     * Read from the helper when the fragment is constructed. Its keys are correction actions and
     * its values are the field options each action applies to; initViews and saveAddressToCart
     * both read it.
     */
    private HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap = SmartyStreetsAPIHelper.getsInstance().getOptionMap();

    /**
     * Becomes true when the user edits a field, state or city that the validator corrected; reset
     * to false at the end of initViews.
     */
    protected boolean correctionRejected = false;

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        // The notice title may be absent from the layout, so all the notice work is skipped when
        // the view is not found.
        noticeTitle = (TextView) view.findViewById(R.id.update_address_notice_title);
        if (noticeTitle != null) {
            String notice = "";
            // If address2 is the only problem, the address2-only message is used. Otherwise the
            // helper's validation string chooses the message: "B" picks the B variant and any
            // other value picks the default.
            if (address2Mode == VerifyAddressActivity.Address2Status.NEED_ADDRESS2_NO_OTHER_ERROR) {
                notice = RegionConfig.getString(R.string.VERIFY_ADDRESS_ONLY_ERROR_MESSAGE);
            } else {
                if (TextUtils.equals("B", SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr())) {
                    notice = RegionConfig.getString(R.string.VERIFY_ADDRESS_CORRECT_ERROR_MESSAGE_B);
                } else {
                    notice = RegionConfig.getString(R.string.VERIFY_ADDRESS_CORRECT_ERROR_MESSAGE);
                }
            }
            SpannableString ss = new SpannableString(notice);
            String redStr = RegionConfig.getString(R.string.VERIFY_ADDRESS_NEED_RED_STRING);
            // Colors only the first match of the highlight string. Worked example: with a notice
            // "Please fix the missing field" and a highlight string "missing", startIndex is 15
            // and endIndex is 22. SPAN_EXCLUSIVE_INCLUSIVE also colors text inserted right at the
            // span's end.
            int startIndex = notice.indexOf(redStr);
            if (startIndex != -1) {
                int endIndex = startIndex + redStr.length();
                int color = PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color);
                ForegroundColorSpan color1 = new ForegroundColorSpan(color);
                ss.setSpan(color1, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            noticeTitle.setText(ss);
        }

        // One shared platform drawable serves as the right-hand clear icon of every field.
        // setCompoundDrawables uses the drawable's own bounds, so without setBounds the icon would
        // be drawn with zero size.
        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        // Setup scroll view listening
        scrollView = (ScrollView) view.findViewById(R.id.scrollview1);
        // When the layout changes, for example when the soft keyboard resizes the window, the
        // focused address line or city is scrolled into view. The offset is the first name's
        // bottom plus 12dp. With a bottom of 100px and 12dp equal to 36px, address1 scrolls to 136
        // and the city to 544, which is 4 times 136.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (autoCompleteAddress1Field.isFocused() || address1Field.isFocused()) {
                    scrollView.smoothScrollTo(0, firstNameField.getBottom() + AndroidUtils.dipToPixels(12));
                } else if (cityField.isFocused()) {
                    scrollView.smoothScrollTo(0, (firstNameField.getBottom() + AndroidUtils.dipToPixels(12)) * 4);
                }
            }
        });

        LinearLayout addressFieldLayout = (LinearLayout) view.findViewById(R.id.addressFieldLayout);
        LinearBoxView addressFieldBox = (LinearBoxView) view.findViewById(R.id.addressFieldBox);

        firstNameField = (EditText) view.findViewById(R.id.shippingaddress_firstname);
        // Every text field gets its input type, its length limit and an empty set of compound
        // drawables before its listeners are attached; the clear icon appears only once the field
        // has text.
        firstNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        firstNameField.setCompoundDrawables(null, null, null, null);
        if (firstNameField != null) {
            // Captured here, before any prefill or flag changes the colors.
            hintColor = firstNameField.getCurrentHintTextColor();
            textColor = firstNameField.getCurrentTextColor();
            firstNameField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Index 2 is the right drawable. It is non-null only while the clear icon is
                    // shown, so touches on an empty field pass straight through.
                    if (firstNameField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    // Clearing reacts only to the finger lifting, so a drag that starts over the
                    // icon does not clear the field on its down event.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    // The icon occupies the strip just inside the right padding. Example: width
                    // 600, right padding 20 and icon width 48 give 532, so an up event with x
                    // greater than 532 clears the field. Returning false lets the EditText still
                    // handle the touch for its cursor and keyboard.
                    int clearIconStart = firstNameField.getWidth() - firstNameField.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        firstNameField.setText("");
                        firstNameField.setCompoundDrawables(null, null, null, null);
                    }
                    // Only the first name field pulls focus after a touch on its icon area; the
                    // other fields leave focus to the EditText's own handling.
                    firstNameField.requestFocus();
                    return false;
                }
            });
            // The shared watcher handles the correction flags, strips emoji and illegal
            // characters, and shows or hides the clear icon.
            firstNameField.addTextChangedListener(new FieldTextWatcher(firstNameField));
        }


        lastNameField = (EditText) view.findViewById(R.id.shippingaddress_lastname);
        lastNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        lastNameField.setCompoundDrawables(null, null, null, null);
        if (lastNameField != null) {
            lastNameField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Same clear-icon handling as the first name field, without the focus request.
                    if (lastNameField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    int clearIconStart = lastNameField.getWidth() - lastNameField.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        lastNameField.setText("");
                        lastNameField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            lastNameField.addTextChangedListener(new FieldTextWatcher(lastNameField));
        }

        address1Field = (EditText) view.findViewById(R.id.shippingaddress_address1);
        address1Field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The remote config limit for this field is applied after its input type.
        RemoteConfig.setAddressFieldLimit(address1Field, RemoteConfig.FieldLimit.FieldAddr1);
        address1Field.setCompoundDrawables(null, null, null, null);
        if (address1Field != null) {
            address1Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (address1Field.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    int clearIconStart = address1Field.getWidth() - address1Field.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        address1Field.setText("");
                        address1Field.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            address1Field.addTextChangedListener(new FieldTextWatcher(address1Field));
        }

        // The numero civico field may not exist in the layout, so it is set up only when found.
        // Here it is mapped to OPTION_INDEX_ADDRESS1; the logged-in branch below puts
        // address1Field under the same key, and that later put replaces this one.
        numeroCivicoField = (EditText) view.findViewById(R.id.shippingaddress_numerocivico);
        if (numeroCivicoField != null) {
            numeroCivicoField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            RemoteConfig.setAddressFieldLimit(numeroCivicoField, RemoteConfig.FieldLimit.FieldAddr1);
            numeroCivicoField.setCompoundDrawables(null, null, null, null);
            editTextByOption.put(AddressOptionEnum.OPTION_INDEX_ADDRESS1, numeroCivicoField);

            numeroCivicoField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (numeroCivicoField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    int clearIconStart = numeroCivicoField.getWidth() - numeroCivicoField.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        numeroCivicoField.setText("");
                        numeroCivicoField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            numeroCivicoField.addTextChangedListener(new FieldTextWatcher(numeroCivicoField));
        }

        address2Field = (EditText) view.findViewById(R.id.shippingaddress_address2);
        address2Field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        RemoteConfig.setAddressFieldLimit(address2Field, RemoteConfig.FieldLimit.FieldAddr2);
        address2Field.setCompoundDrawables(null, null, null, null);
        // Both missing-address2 statuses replace the hint so the empty field tells the user what
        // is needed.
        if (address2Mode == VerifyAddressActivity.Address2Status.NEED_ADDRESS2 || address2Mode == VerifyAddressActivity.Address2Status.NEED_ADDRESS2_NO_OTHER_ERROR) {
            address2Field.setHint(R.string.VERIFY_ADDRESS_UPDATE_ADDRESS2_MISSING_HINT);
        }
        if (address2Field != null) {
            address2Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any exception in the touch handling is reported and the touch still returns
                    // false, so a failure never consumes the event.
                    try {
                        if (address2Field.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        int clearIconStart = address2Field.getWidth() - address2Field.getPaddingRight() - clearIcon.getIntrinsicWidth();
                        if (event.getX() > clearIconStart) {
                            address2Field.setText("");
                            address2Field.setCompoundDrawables(null, null, null, null);
                            return false;
                        }
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                    return false;
                }
            });
            address2Field.addTextChangedListener(new FieldTextWatcher(address2Field));
        }

        autoCompleteAddress1Field = (AutoCompleteTextView) view.findViewById(R.id.shippingaddress_address1_auto);
        autoCompleteAddress1Field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        RemoteConfig.setAddressFieldLimit(autoCompleteAddress1Field, RemoteConfig.FieldLimit.FieldAddr2);
        autoCompleteAddress1Field.setCompoundDrawables(null, null, null, null);
        if (autoCompleteAddress1Field != null) {
            autoCompleteAddress1Field.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (autoCompleteAddress1Field.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        int clearIconStart = autoCompleteAddress1Field.getWidth() - autoCompleteAddress1Field.getPaddingRight() - clearIcon.getIntrinsicWidth();
                        if (event.getX() > clearIconStart) {
                            autoCompleteAddress1Field.setText("");
                            autoCompleteAddress1Field.setCompoundDrawables(null, null, null, null);
                            return false;
                        }
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                    return false;
                }
            });

            autoCompleteAddress1Field.addTextChangedListener(new FieldTextWatcher(autoCompleteAddress1Field));
        }

        // When the selected state has a city list, the city text field is swapped for the city
        // spinner, and validateAddress reads whichever one is visible.
        cityField = (EditText) view.findViewById(R.id.shippingaddress_city);
        cityField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        RemoteConfig.setAddressFieldLimit(cityField, RemoteConfig.FieldLimit.FieldCity);
        cityField.setCompoundDrawables(null, null, null, null);
        if (cityField != null) {
            cityField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (cityField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    int clearIconStart = cityField.getWidth() - cityField.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        cityField.setText("");
                        cityField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            cityField.addTextChangedListener(new FieldTextWatcher(cityField));
        }

        countyField = (EditText) view.findViewById(R.id.shippingaddress_county);
        countyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // County uses the Addr3 remote limit, the same as the free-text state field.
        RemoteConfig.setAddressFieldLimit(countyField, RemoteConfig.FieldLimit.FieldAddr3);
        countyField.setCompoundDrawables(null, null, null, null);
        if (countyField != null) {
            countyField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (countyField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    int clearIconStart = countyField.getWidth() - countyField.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        countyField.setText("");
                        countyField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            countyField.addTextChangedListener(new FieldTextWatcher(countyField));
        }

        // zip code
        zipField = (EditText) view.findViewById(R.id.shippingaddress_zipcode);
        // UK and Irish postcodes contain letters, so they get a text keyboard with the
        // visible-password variation and capital letters; every other region gets the phone keypad
        // for digits.
        if (RegionConfig.isUK() || RegionConfig.isIE()) {
            zipField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else {
            zipField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        zipField.setCompoundDrawables(null, null, null, null);
        // The formatter's maximum length is keyed by language code plus "ZIP". The LengthFilter
        // array replaces any filters already on the field, and the remote limit is applied after
        // it.
        int maxlen = addressFormatter.maxLength(RegionConfig.getLanguageCode() + "ZIP");
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxlen);
        zipField.setFilters(filterArray);
        RemoteConfig.setAddressFieldLimit(zipField, RemoteConfig.FieldLimit.FieldZip);
        zipField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tag 1 (missing) restores the normal colors as soon as the user types. Tag 2
                // (corrected) counts any edit as rejecting the correction.
                if (zipField.getTag() != null && (Integer) zipField.getTag() == 1) {
                    restoreTextColors(zipField);
                } else if (zipField.getTag() != null && (Integer) zipField.getTag() == 2) {
                    setCorrectionRejected(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An emptied zip drops the clear icon and skips formatting.
                    if (TextUtils.isEmpty(s.toString())) {
                        zipField.setCompoundDrawables(null, null, null, null);
                        return;
                    }
                    // The formatter may rewrite the input for the region. The listener is removed
                    // while the Editable is replaced, because clear and append would otherwise
                    // fire this watcher again and recurse.
                    String formated = addressFormatter.format(s.toString(), RegionConfig.getLanguageCode() + "ZIP");
                    if (!formated.equals(s.toString())) {
                        zipField.removeTextChangedListener(this);
                        s.clear();
                        s.append(formated);
                        zipField.addTextChangedListener(this);
                    }
                    boolean empty = formated.equals("");
                    // The icon is shown for any non-empty formatted value.
                    zipField.setCompoundDrawables(null, null, empty ? null : clearIcon, null);
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        });

        if (zipField != null) {
            zipField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (zipField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    int clearIconStart = zipField.getWidth() - zipField.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        zipField.setText("");
                        zipField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }

        // phone number (not necessary, but we will show it if necessary)
        phoneLayout = (RelativeLayout) view.findViewById(R.id.phonenumber_linearlayout);
        // The phone length limit and format are keyed by the bare language code, unlike the zip,
        // which adds "ZIP".
        phoneField = (EditText) view.findViewById(R.id.shippingaddress_phone_number);
        maxlen = addressFormatter.maxLength(RegionConfig.getLanguageCode());
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxlen);
        phoneField.setFilters(filterArray);
        phoneField.setCompoundDrawables(null, null, null, null);
        // Both branches set the same phone input class.
        if (RegionConfig.isUK() || RegionConfig.isIE()) {
            phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The phone watcher reacts only to tag 2. Phone has no entry in editTextByOption,
                // so this tag is set only if something outside this class tags it.
                if (phoneField.getTag() != null && (Integer) phoneField.getTag() == 2) {
                    setCorrectionRejected(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // An emptied phone returns early, so its clear icon and the help button keep
                    // whatever state they had before.
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }
                    String formated = addressFormatter.format(s.toString(), RegionConfig.getLanguageCode());
                    if (!formated.equals(s.toString())) {
                        phoneField.removeTextChangedListener(this);
                        s.clear();
                        s.append(formated);
                        phoneField.addTextChangedListener(this);
                    }
                    boolean empty = formated.equals("");
                    phoneField.setCompoundDrawables(null, null, empty ? null : clearIcon, null);
                    // The help button shows only while the phone is empty. It is assigned further
                    // down, but this runs only on text changes, and the prefill that triggers it
                    // comes after that assignment.
                    phoneHelpButton.setVisibility(empty ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        });

        if (phoneField != null) {
            phoneField.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (phoneField.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    int clearIconStart = phoneField.getWidth() - phoneField.getPaddingRight() - clearIcon.getIntrinsicWidth();
                    if (event.getX() > clearIconStart) {
                        phoneField.setText("");
                        phoneField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
        }

        // The help button opens a plain dialog with one OK button that has no action.
        phoneHelpButton = (ImageButton) view.findViewById(R.id.btnPhoneNumberHelp);
        if (phoneHelpButton != null) {
            phoneHelpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_TITLE));
                    alertDialogBuilder.setPositiveButton(R.string.TXT_OK, null);
                    alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                    alertDialogBuilder.create().show();
                }
            });
        }

        citySpinner = (Spinner) view.findViewById(R.id.shippingaddress_city_spinner);

        stateSpinner = (Spinner) view.findViewById(R.id.shippingaddress_state_spinner);
        stateEditText = (EditText) view.findViewById(R.id.shippingaddress_state_edittext);

        // The US and Italy use a state spinner built from the statesUSA list; every other region
        // uses a free-text state field.
        if (RegionConfig.isUS() || RegionConfig.isIT()) {
            final StateAdapter stateAdapter = new StateAdapter(activity, R.layout.sp_item_edit_text, ShippingState.statesUSA(), stateSpinner);
            // The adapter starts with 0 passed to setInititlizeMissingCorrction, the same value
            // the click listener resets it to.
            stateAdapter.setInititlizeMissingCorrction(0);
            stateAdapter.setListener(new EditTextClickAdapter.EditTextClickListener() {
                @Override
                public void onEditTextClick(EditText view) {
                    stateSpinner.performClick();
                    // After opening the spinner, a null tag or a tag other than 1 or 2 returns
                    // early. Tag 2 also marks the correction rejected. Both tag 1 and tag 2 then
                    // reset the adapter's value to 0.
                    if (stateSpinner.getTag() == null || (Integer) stateSpinner.getTag() != 1) {
                        if (stateSpinner.getTag() == null || (Integer) stateSpinner.getTag() != 2) {
                            return;
                        }
                        setCorrectionRejected(true);
                    }
                    ((StateAdapter) stateSpinner.getAdapter()).setInititlizeMissingCorrction(0);
                }
            });

            stateSpinner.setAdapter(stateAdapter);
            stateAdapter.setOnStateSpinnerChangedListener(new StateAdapter.OnStateChangedListener() {
                @Override
                public void onChanged() {
                    // A state change counts as rejecting a correction only when the spinner
                    // carries tag 2.
                    if (stateSpinner.getTag() != null && (Integer) stateSpinner.getTag() == 2) {
                        setCorrectionRejected(true);
                    }
                }
            });

            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected state's code is recorded, and then its city list decides the
                    // city input. A non-empty list shows a new city spinner and hides the text
                    // field; an empty list does the reverse; a null list leaves both views as they
                    // are.
                    selectedState = ((ShippingState) stateSpinner.getSelectedItem()).stateCode;

                    ArrayList<String> ary_city = ((ShippingState) stateSpinner.getSelectedItem()).cities;
                    Logger2.d("EditAddressFragment", "stateAdapter onChanged--->ary_city = " + ((ShippingState) stateSpinner.getSelectedItem()).cities);
                    if (ary_city != null) {
                        if (ary_city.size() > 0) {
                            citySpinner.setVisibility(View.VISIBLE);
                            cityField.setVisibility(View.GONE);
                            CitySpinnerAdapter cityAdapter = new CitySpinnerAdapter(activity, R.layout.sp_item_edit_text, ary_city);
                            cityAdapter.setListener(new EditTextClickAdapter.EditTextClickListener() {

                                @Override
                                public void onEditTextClick(EditText view) {
                                    citySpinner.performClick();
                                }
                            });
                            citySpinner.setAdapter(cityAdapter);

                            // A change to the city spinner always sets the rejection flag,
                            // whatever the tags.
                            cityAdapter.setOnCitySpinnerChangedListener(new CitySpinnerAdapter.CityChangeListener() {
                                @Override
                                public void onChanged() {
                                    setCorrectionRejected(true);
                                }
                            });
                        } else {
                            citySpinner.setVisibility(View.GONE);
                            cityField.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            // Regions without the state spinner get a free-text state field with the Addr3 limit
            // and the shared watcher.
            stateEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            RemoteConfig.setAddressFieldLimit(stateEditText, RemoteConfig.FieldLimit.FieldAddr3);
            stateEditText.setCompoundDrawables(null, null, null, null);

            if (stateEditText != null) {
                stateEditText.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (stateEditText.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }

                        int clearIconStart = stateEditText.getWidth() - stateEditText.getPaddingRight() - clearIcon.getIntrinsicWidth();
                        if (event.getX() > clearIconStart) {
                            stateEditText.setText("");
                            stateEditText.setCompoundDrawables(null, null, null, null);
                        }
                        return false;
                    }
                });
                stateEditText.addTextChangedListener(new FieldTextWatcher(stateEditText));
            }
        }

        // Prefill and flagging happen only for a logged-in user with a saved address, so in every
        // other case the form starts empty and no field is tagged.
        if (Account.hasLogin() && savedAddress != null) {
            if (!TextUtils.isEmpty(savedAddress.firstName) && firstNameField != null) {
                firstNameField.setText(savedAddress.firstName);
            }

            if (!TextUtils.isEmpty(savedAddress.lastName) && lastNameField != null) {
                lastNameField.setText(savedAddress.lastName);
            }

            // Italian split mode fills address1Field with the via, if present. Otherwise it fills
            // address1 into both the plain field and the auto-complete field, and then fills the
            // numero civico separately.
            if (hasStoredNumeroCivico()) {
                if (!TextUtils.isEmpty(savedAddress.via)) {
                    address1Field.setText(savedAddress.via);
                } else if (!TextUtils.isEmpty(savedAddress.address1) && address1Field != null) {
                    address1Field.setText(savedAddress.address1);
                    if (autoCompleteAddress1Field != null) {
                        autoCompleteAddress1Field.setText(savedAddress.address1);
                    }
                }

                if (!TextUtils.isEmpty(savedAddress.numeroCivico) && numeroCivicoField != null) {
                    numeroCivicoField.setText(savedAddress.numeroCivico);
                }
            } else {
                if (!TextUtils.isEmpty(savedAddress.address1) && address1Field != null) {
                    address1Field.setText(savedAddress.address1);
                }
            }
            if (address1Field != null) {
                // Registered after its text is set. The setText calls above run the watchers while
                // the tags are still null, so prefilling never counts as a rejection.
                editTextByOption.put(AddressOptionEnum.OPTION_INDEX_ADDRESS1, address1Field);
            }

            if (!TextUtils.isEmpty(savedAddress.address2) && address2Field != null) {
                address2Field.setText(savedAddress.address2);
            }
            if (address2Field != null) {
                editTextByOption.put(AddressOptionEnum.OPTION_INDEX_ADDRESS2, address2Field);
            }

            if (!TextUtils.isEmpty(savedAddress.city) && cityField != null) {
                cityField.setText(savedAddress.city);
            }
            if (cityField != null) {
                editTextByOption.put(AddressOptionEnum.OPTION_INDEX_CITY, cityField);
            }

            if (!TextUtils.isEmpty(savedAddress.county) && countyField != null) {
                countyField.setText(savedAddress.county);
            }
            if (!TextUtils.isEmpty(savedAddress.zip) && zipField != null) {
                zipField.setText(savedAddress.zip);
            }
            if (zipField != null) {
                editTextByOption.put(AddressOptionEnum.OPTION_INDEX_ZIPCODE, zipField);
            }
            if (!TextUtils.isEmpty(savedAddress.phone) && phoneField != null) {
                phoneField.setText(savedAddress.phone);
            }
            // Select the saved state in the spinner if it is in the list
            if (RegionConfig.isUS() || RegionConfig.isIT()) {
                // The saved state is compared with each state code, ignoring case, and the first
                // match is selected. If nothing matches, the spinner keeps its default selection.
                for (int i = 0; i < ShippingState.statesUSA().size(); i++) {
                    if (savedAddress.state.compareToIgnoreCase(ShippingState.statesUSA().get(i).stateCode) == 0 && stateSpinner != null) {
                        stateSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                if (savedAddress.state != null && stateEditText != null) {
                    stateEditText.setText(savedAddress.state);
                }
            }

            // here set the flag
            ArrayList<AddressOptionEnum> cornormalArray = optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE);
            // Fields the validator corrected get tag 2. For spinner regions the state option tags
            // the spinner. Options with no mapped EditText are skipped, for example the state in
            // free-text regions, which is never put into editTextByOption.
            for (AddressOptionEnum aoe : cornormalArray) {
                if (aoe == AddressOptionEnum.OPTION_INDEX_STATE && (RegionConfig.isUS() || RegionConfig.isIT())) {
                    stateSpinner.setTag(2);
                    flagCorrectSpinner(stateSpinner);
                }
                EditText et = editTextByOption.get(aoe);
                if (et != null) {
                    flagCorrectEdit(et);
                }
            }
            // error array set the text with red
            cornormalArray = optionMap.get(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE);
            // Missing fields get tag 1 and red text. This loop runs after the corrected loop, so a
            // field listed under both actions ends up tagged 1.
            for (AddressOptionEnum aoe : cornormalArray) {
                if (aoe == AddressOptionEnum.OPTION_INDEX_STATE && (RegionConfig.isUS() || RegionConfig.isIT())) {
                    stateSpinner.setTag(1);
                    flagMissingSpinner(stateSpinner);
                }
                EditText et = editTextByOption.get(aoe);
                if (et != null) {
                    flagMissingEdit(et);
                }
            }
        }

        zipNoticeView = (EditText) view.findViewById(R.id.frZipNoticeView);
        zipNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomToast.makeText(getActivity(), getString(R.string.TXT_NOTICE_COUNTRY), Toast.LENGTH_SHORT).show();
            }
        });

        // floating box
        continueButton = (Button) view.findViewById(R.id.shipping_address_newaddress_continue);
        // The button is disabled while the click handler runs and re-enabled in finally.
        // validateAddress shows its own dialog and returns null when input is invalid, in which
        // case nothing is sent. A valid address is hidden from the keyboard and passed to
        // loopValidateAddress with this fragment as the IAfterValidationOperation.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    v.setEnabled(false);
                    Address validatedAddress = validateAddress();
                    if (validatedAddress != null) {
                        AndroidUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                        SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), AddressUpdateFragment.this, validateAddress());
                    }
                } catch (Exception e) {
                    ErrorReporter.error(e.toString());
                } finally {
                    v.setEnabled(true);
                }
            }
        });
        continueButton.setText(R.string.TXT_SHIP_TO_THIS_ADDRESS);
        // Every field is detached from the static layout so that it can be re-added to
        // addressFieldBox in the region's order below; a view can have only one parent.
        addressFieldLayout.removeView(firstNameField);
        addressFieldLayout.removeView(lastNameField);
        addressFieldLayout.removeView(address1Field);
        addressFieldLayout.removeView(numeroCivicoField);
        addressFieldLayout.removeView(autoCompleteAddress1Field);
        addressFieldLayout.removeView(address2Field);
        addressFieldLayout.removeView(cityField);
        addressFieldLayout.removeView(citySpinner);
        addressFieldLayout.removeView(countyField);
        addressFieldLayout.removeView(stateSpinner);
        addressFieldLayout.removeView(stateEditText);
        addressFieldLayout.removeView(zipField);
        addressFieldLayout.removeView(phoneLayout);
        addressFieldLayout.removeView(zipNoticeView);
        addressFieldLayout.removeView(continueButton);

        // The order string lists rows split by "#" and fields within a row split by "|". Phone is
        // always removed, and numero civico is removed unless split mode applies. Example:
        // "FIRST_NAME|LAST_NAME#ADDRESS1#NUMERO_CIVICO#ZIP#PHONE" outside split mode becomes
        // "FIRST_NAME|LAST_NAME#ADDRESS1#ZIP", which gives three rows.
        String addressOrder = RegionConfig.getString(R.string.ADDRESS_ORDER);
        addressOrder = addressOrder.replace("#PHONE", "");
        if(!hasStoredNumeroCivico()) {
            addressOrder = addressOrder.replace("#NUMERO_CIVICO", "");
        }
        String[] addressRows = addressOrder.split("#");
        
        View previousView = null;

        for (int rowIndex = 0; rowIndex < addressRows.length; ++rowIndex) {
            String blockStr = addressRows[rowIndex];

            String[] strArray = blockStr.split("\\|");
            
            ArrayList<View> fields = new ArrayList<View>();
            
            for (int fieldIndex = 0; fieldIndex < strArray.length; ++fieldIndex) {
                View currentView = null;
                String type = strArray[fieldIndex];
                // A bracketed token is unwrapped, so "[ZIP]" becomes "ZIP". valueOf throws
                // IllegalArgumentException on a name AddressField lacks; the exception leaves
                // initViews, and onCreateView reports it and returns no view.
                if (type.contains("[")) {
                    type = type.substring(1, type.indexOf("]"));
                }
                AddressField fieldType = AddressField.valueOf(type);
                
                currentView = getFieldForType(fieldType);
                if (currentView != null) {
                    fields.add(currentView);
                    // The city row also holds the city spinner; only one of the two is visible at
                    // any time.
                    if(fieldType == AddressField.CITY) {
                        fields.add(citySpinner);
                    }
                    
                    // previousView carries over across rows, so keyboard focus moves through the
                    // whole form in order. The notice view is left out of the chain.
                    if (fieldType != AddressField.NOTICE) {
                        if(previousView != null) {
                            // link the focus order between consecutive fields
                            previousView.setNextFocusRightId(currentView.getId());
                            previousView.setNextFocusDownId(currentView.getId());
                            currentView.setNextFocusUpId(previousView.getId());
                            currentView.setNextFocusLeftId(previousView.getId());
                        }
                        previousView = currentView;
                    }
                }
            }
            
            addressFieldBox.addRow(fields);
        }
        
        // The continue button always gets a row of its own at the bottom.
        addressFieldBox.addRow(new View[] { continueButton });
        // Clears anything the setup may have set, so the user starts with no rejected corrections.
        setCorrectionRejected(false);
    }

    /**
     * Returns the view that shows a given field. PHONE returns the layout that wraps the phone
     * field and its help button, and STATE follows the same region split as initViews. A constant
     * not listed here gives null, and the order loop skips it.
     */
    private View getFieldForType(AddressField fieldType) {
        switch (fieldType) {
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
            return (RegionConfig.isUS() || RegionConfig.isIT()) ? stateSpinner : stateEditText;
        case ZIP:
            return zipField;
        case PHONE:
            return phoneLayout;
        case NOTICE:
            return zipNoticeView;
        }
        return null;
    }

    /**
     * Undoes flagMissingEdit using the colors captured from the first name field. The tag stays 1,
     * so each later edit restores them again.
     */
    private void restoreTextColors(EditText editText) {
        editText.setHintTextColor(hintColor);
        editText.setTextColor(textColor);
    }

    private void saveAddressToPreferences(Address address) {
        if (address == null) return;
        try {
            if (!TextUtils.isEmpty(address.firstName)) {
                AppPreferences.instance().putString("shippingaddress_first_name", address.firstName);
            }
            if (!TextUtils.isEmpty(address.lastName)) {
                AppPreferences.instance().putString("shippingaddress_last_name", address.lastName);
            }
            if (hasStoredNumeroCivico()) {
                AppPreferences.instance().putString("shippingaddress_address_via", address.via);
                AppPreferences.instance().putString("shippingaddress_address_numerocivico", address.numeroCivico);
                AppPreferences.instance().putString("shippingaddress_address_line1", address.via +  address.numeroCivico);
            } else {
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
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * The try block only assigns a boolean, so it runs the same way every time.
     */
    private void setCorrectionRejected(boolean isRejected) {
        try {
            correctionRejected = isRejected;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Split mode applies only in Italy and only for a logged-in user. The "AddressIndex" intent
     * extra is looked up in the address book. An address that is not found returns true; one that
     * is found needs both a via and a numero civico. Each call reads the intent and the address
     * book again.
     */
    private boolean hasStoredNumeroCivico() {
        if (!RegionConfig.isIT() || !Account.hasLogin()) {
            return false;
        }
        Intent intent = getActivity().getIntent();
        String addressIdx = intent.getStringExtra("AddressIndex");
        Address storedAddress = Account.getAddressBook().findAddressByID(addressIdx);
        if (storedAddress == null) return true;
        return (!TextUtils.isEmpty(storedAddress.via) && !TextUtils.isEmpty(storedAddress.numeroCivico));
    }

    /**
     * Uses matches, so the whole value must fit the pattern: "12.*" matches "12345" but not
     * "01234". An empty value or pattern returns false. The pattern is compiled on every call, and
     * a malformed one throws PatternSyntaxException.
     */
    private boolean matchesPattern(String value, String pattern) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(pattern))
            return false;
        
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);  
        return m.matches();
    }

    /**
     * One instance is attached to each plain text field. It holds that field so the shared logic
     * can read its tag, rewrite its text and set its icon.
     */
    class FieldTextWatcher implements TextWatcher {
        EditText editText;

        public FieldTextWatcher(EditText field) {
            editText = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Tag 1 only restores colors and tag 2 only marks rejection; untagged fields skip
            // both.
            if (editText.getTag() != null && (Integer) editText.getTag() == 1) {
                restoreTextColors(editText);
            } else if (editText.getTag() != null && (Integer) editText.getTag() == 2) {
                setCorrectionRejected(true);
            }

            // The typed text is cleaned in two passes, emoji first and then characters
            // AndroidUtils treats as illegal; a null result from the first pass skips the second.
            String removeEmoji = AndroidUtils.removeEmoji(s.toString());
            if (removeEmoji != null) {
                removeEmoji = AndroidUtils.removeIllegalCharactor(removeEmoji);
            }
            
            // UK and FR show the city in upper case
            if (RegionConfig.isUK() || RegionConfig.isFR()) {
                // Only the city field in the UK and France is upper-cased, so typing "paris"
                // becomes "PARIS".
                if (editText != null && editText.getId() == R.id.shippingaddress_city) {
                    if (!TextUtils.isEmpty(removeEmoji)) {
                        removeEmoji = removeEmoji.toUpperCase();
                    }
                }
            }

            // The text is rewritten only when cleaning changed it. The watcher is detached during
            // the replace so it does not handle its own edit. The end index is the shorter of the
            // callback's text and the current text, so the replace never runs past the Editable.
            if (!s.toString().equals(removeEmoji)) {
                editText.removeTextChangedListener(this);
                int end = s.length() < editText.getText().length() ? s.length()
                        : editText.getText().length();
                editText.getText().replace(0, end, removeEmoji);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The current field text, not s, decides whether the clear icon shows.
            boolean empty = editText.getText().toString().equals("");
            editText.setCompoundDrawables(null, null, empty ? null : clearIcon, null);

            // Tag 2 is checked here as well as in onTextChanged, so a corrected field edited in
            // any way sets the flag.
            if (editText.getTag() != null && (Integer) editText.getTag() == 2) {
                setCorrectionRejected(true);
            }
        }
    }

    // tag 2 marks a corrected field, tag 1 a missing one
    public static void flagCorrectEdit(EditText field) {
        field.setTag(2); // use tag for the flag
    }

    /**
     * The cast assumes a StateAdapter is already set, so this works only on the state spinner
     * after initViews has attached its adapter.
     */
    public static void flagCorrectSpinner(Spinner spinner) {
        spinner.setTag(2);
        ((StateAdapter) spinner.getAdapter()).setFlagMissingCorrection(2);
    }

    public static void flagMissingEdit(EditText editText) {
        editText.setTag(1);
        // The red comes from the application's resources, so this static helper needs no fragment
        // or context argument.
        int color = PurpleRainApp.getLastInstance().getResources().getColor(R.color.update_address_missing_color);
        editText.setHintTextColor(color);
        editText.setTextColor(color);
    }

    public static void flagMissingSpinner(Spinner spinner) {
        // Like flagCorrectSpinner, the adapter must already be a StateAdapter.
        spinner.setTag(1);
        ((StateAdapter) spinner.getAdapter()).setFlagMissingCorrection(1);
    }

    /**
     * Reached through handleContinueOperation. With no network it shows a toast and returns before
     * touching the button. Otherwise the button is disabled, the form is validated again, and a
     * null result ends the attempt after validateAddress has shown its dialog.
     */
    private void submitAddress() {
        try {
            if (!AndroidUtils.isNetworkAvailable(getActivity())) {
                CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                return;
            }
            if (continueButton != null) {
                continueButton.setEnabled(false);
            }
            final Address shippingAddress = validateAddress();
            if (shippingAddress != null) {
                // The footnote recheck runs only when three things hold together: the helper's DPV
                // match code maps to TYPE_FOOT_NOTE, address2 was the only problem, and the user
                // has now filled address2.
                if (SmartyStreetsAPIHelper.getsInstance().getValidationType(SmartyStreetsAPIHelper.getsInstance().getDpvMatchCode()) == ValidationTypeEnum.TYPE_FOOT_NOTE
                        && address2Mode == VerifyAddressActivity.Address2Status.NEED_ADDRESS2_NO_OTHER_ERROR && !TextUtils.isEmpty(shippingAddress.address2)) {
                    // need to verify the address based on the foot note
                    SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(shippingAddress, true, new APICallBack() {

                        @Override
                        public void onSuccess(VerifyAddressActivity.AddressMode isAddressCorrected, VerifyAddressActivity.Address2Status isNeedCorrection) {
                            // On success the helper's corrected address replaces the user's input,
                            // and result code 11 is set on the activity before the address is
                            // saved.
                            Address correctedAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
                            saveAddressToPreferences(correctedAddress);
                            activity.setResult(11);
                            saveAddressToCart(correctedAddress);
                        }

                        @Override
                        public void onFailed(JSONObject errorObj) {
                            // On failure the user's own validated address is saved unchanged.
                            saveAddressToPreferences(shippingAddress);
                            saveAddressToCart(shippingAddress);
                        }
                    });
                } else {
                    saveAddressToPreferences(shippingAddress);
                    saveAddressToCart(shippingAddress);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

        // Reached after a normal return and after a caught exception alike, but not after the
        // early network return.
        if (continueButton != null) {
            continueButton.setEnabled(true);
        }
    }

    /**
     * Stores the address and then decides whether the validator's corrections count as accepted.
     * Example: with a correction list of [ZIPCODE] and an untouched zip, accepted is true; once
     * the user edits the tagged zip, it is false. An empty or missing list is always false. The
     * cast requires the host to be a VerifyAddressActivity.
     */
    private void saveAddressToCart(Address shippingAddress) {
        Cart.getInstance().putShippingAddress(shippingAddress);
        // corrections count as accepted only if there were corrections and the user did not change the corrected fields
        if (optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE) == null
                || optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() == 0 || correctionRejected) {
            Cart.getInstance().setCorrectedAccepted(false);
        } else {
            Cart.getInstance().setCorrectedAccepted(true);
        }
        if (activity != null) {
            ((VerifyAddressActivity) activity).gotoNext();
        }
    }

    public Address validateAddress() {
        // The dialog is built up front so that every error path, including the catch below, can
        // show it. Its OK button only dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        alertDialogBuilder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Messages are appended with no separator, so each string resource must carry its own
        // spacing or line breaks.
        String errorMsg = "";
        try {
            String firstName;
            String lastName;
            String numeroCivico;
            String address1;
            String address1FromAutoComplete;
            String address2;
            String city;
            String state;
            String county;
            String zip;
            String phone;
            firstName = firstNameField.getText().toString();
            firstName.trim();

            lastName = lastNameField.getText().toString();
            lastName.trim();

            address1 = address1Field.getText().toString();
            address1.trim();
            numeroCivico = "";

            // In split mode the combined line is via, a space and then numero civico, for example
            // "Via Roma 12"; otherwise it is address1 as typed.
            if (hasStoredNumeroCivico() && numeroCivicoField != null) {
                numeroCivico = numeroCivicoField.getText().toString();
                address1FromAutoComplete = address1 + " " + numeroCivico;
            } else {
                address1FromAutoComplete = address1;
            }

            address2 = address2Field.getText().toString();
            address2.trim();
            
            // The city is read from whichever input is visible; for the spinner it is the selected
            // item's toString.
            city = (cityField.getVisibility() == View.VISIBLE ? cityField.getText() : citySpinner.getSelectedItem()).toString();
            Logger2.d("UpdateAddressFragment", "validateAddress--->sCity = " + city);
            
            county = countyField.getText().toString();
            
            state = "";
            try {
                // Free-text regions use the trimmed text; spinner regions use the selected state's
                // code, and a code of "STATE" counts as no selection. Any failure here leaves the
                // state empty.
                state = !(RegionConfig.isUS() || RegionConfig.isIT()) ? stateEditText.getText().toString().trim() : ((ShippingState) stateSpinner.getSelectedItem()).stateCode;
                
                if (state.equals("STATE")) {
                    state = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            zip = zipField.getText().toString();
            zip.trim();

            phone = phoneField.getText().toString();
            phone.trim();

            // Empty and whitespace-only input give different messages: "" adds the required-field
            // text, while "  " adds the invalid-field text.
            if (firstName.isEmpty()) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            } else if (firstName.trim().isEmpty()) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }

            if (lastName.isEmpty()) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            } else if (lastName.trim().isEmpty()) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            // Split mode needs both the via and the numero civico. Other modes check only the
            // combined line.
            if (hasStoredNumeroCivico()) {
                if (numeroCivico.trim().isEmpty()) {
                    errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_NUMEROCIVICO_STATE);
                }
                
                if (address1.trim().isEmpty()) {
                    errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_VIA_STATE);
                }
            } else if (address1FromAutoComplete.trim().isEmpty()) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }

            if (city.trim().isEmpty()) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY);
            }

            // state
            if (AddressFields.addressFieldIsRequired(AddressField.STATE)) {
                if (state.isEmpty()) {
                    errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_STATE);
                }
            }
            
            // The zip checks run in order (empty, length, pattern), and only the first failure
            // adds a message.
            if (zip.isEmpty()) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE);
            } else if (!addressFormatter.checkLength(zip, RegionConfig.getLanguageCode() + "ZIP")) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            } else if (!addressFormatter.checkValid(zip, RegionConfig.getLanguageCode() + "ZIP")) {
                errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA);
            }

            // The phone is optional and is checked only when non-empty. For France, "0612345678"
            // passes, while "612345678" and "0033612345678" add the invalid message.
            if (!phone.isEmpty()) {
                if (!addressFormatter.checkLength(phone, RegionConfig.getLanguageCode())) {
                    errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                } else if (!addressFormatter.checkValid(phone, RegionConfig.getLanguageCode())) {
                    errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                } else {
                    // for the US, reject phone numbers like "(000"
                    if (RegionConfig.isUS()) {
                        if (phone.contains("(0")) {
                            errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                        }
                    }
                    if (RegionConfig.isFR()) {
                        // French phone numbers need to start with 0, but not with 00
                        if ( !phone.startsWith("0") || phone.startsWith("00") ) {
                            errorMsg += RegionConfig.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                        }
                    }
                }
            }
            // Any accumulated error shows all messages in one dialog and returns null, which the
            // callers treat as stop.
            if (!errorMsg.isEmpty()) {
                alertDialogBuilder.setMessage(errorMsg);
                alertDialogBuilder.create().show();
                return null;
            }

            // The block list is checked only after every field is valid; France also gets a
            // different dialog title.
            if (isBlockedZip(zip.trim(), county.trim())) {
                if (RegionConfig.isFR()) {
                    alertDialogBuilder.setTitle(R.string.DLG_TITLE_COUNTRY_ONLY);                    
                }
                alertDialogBuilder.setMessage(RegionConfig.getString(R.string.DLG_TEXT_COUNTRY_ONLY));
                alertDialogBuilder.create().show();
                return null;
            }

            // If savedAddress is null this throws, and the catch below returns null.
            Address editedAddress = savedAddress.clone();
            editedAddress.firstName = firstName;
            editedAddress.lastName = lastName;
            editedAddress.address1 = address1FromAutoComplete.trim();
            if (hasStoredNumeroCivico()) {
                editedAddress.via = address1.trim();
                editedAddress.numeroCivico = numeroCivico.trim();
            }
            editedAddress.address2 = address2.trim();
            editedAddress.city = city.trim();
            // County is copied only for the UK, Ireland, Italy and Spain; other regions keep the
            // cloned address's county.
            if (RegionConfig.isUK() || RegionConfig.isIE() || RegionConfig.isIT() || RegionConfig.isES()) {
                editedAddress.county = county.trim();
            }
            editedAddress.state = state.trim();
            editedAddress.zip = zip.trim();
            editedAddress.phone = phone.trim();
            return editedAddress;
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            // Any messages gathered before the exception are still shown, and a failure while
            // showing them is ignored.
            if (!errorMsg.isEmpty()) {
                try {
                    alertDialogBuilder.setMessage(errorMsg);
                    alertDialogBuilder.create().show();
                } catch (Exception e1) {
                }
            }
            return null;
        }
    }

    /**
     * Returns true at the first entry that blocks the zip. An empty entry in the list blocks every
     * zip, even an empty one; a non-empty entry must match the whole zip as a regular expression.
     * A null list blocks nothing. Example: a list of ["12.*"] blocks "12345".
     */
    private boolean isBlockedZip(String zip, String county) {
        ArrayList<String> blockZips = RemoteConfig.getBlockZips();
        if (blockZips != null) {
            for (String blockZip : blockZips) {
                if (TextUtils.isEmpty(blockZip) || (!TextUtils.isEmpty(zip) && matchesPattern(zip, blockZip))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void refreshSelectedAddress() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept because dialogs, adapters and saveAddressToCart use it later.
        activity = getActivity();
        Bundle args = activity.getIntent().getExtras();
        // Without extras the field defaults stay. With extras, a missing key gives null, which
        // compares unequal to every status.
        if (args != null) {
            verifyMode = (VerifyAddressActivity.AddressMode) args.getSerializable("VerifyAddressMode");
            address2Mode = (VerifyAddressActivity.Address2Status) args.getSerializable("Address2Mode");
        }
        // Must run before onCreateView, because initViews prefills from this address; the fragment
        // lifecycle calls onCreate first.
        savedAddress = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Any exception from inflating or from initViews is reported, and the fragment then
            // has no view.
            View fragmentView = inflater.inflate(R.layout.address_update_fragment, container, false);
            initViews(fragmentView);
            return fragmentView;
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }

        return null;
    }

    @Override
    protected void release() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the current validation variant, the "update" page name and the cart's guid each
        // time the fragment resumes.
        SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(), "update", Cart.getInstance().getGuid());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Does the same as the continue button, but with no button disabling and no null check:
     * whatever validateAddress returns, including null after a failed check, goes to
     * loopValidateAddress.
     */
    public void NavigateNext() {
        AndroidUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        SmartyStreetsAPIHelper.getsInstance().loopValidateAddress(getActivity(), this, validateAddress());
    }

    @Override
    public void handleContinueOperation() {
        // The validation callback; every submit after validation goes through submitAddress.
        submitAddress();
    }

}
