/*
 * Holds one shipping address, converts it to and from the server's JSON and POST-parameter
 * formats, and renders it as region-specific multi-line text. The text layout depends on
 * RegionConfig (French, Italian or the default layout) and on whether county is set.
 * analysisOptionItemInfo computes character ranges within the default layout so each field can be
 * located in that text. loadByJson, jsonExport and writeToPostData share the same snake_case keys,
 * while jsonExportForLog uses its own camelCase subset. Each instance lazily caches one
 * AddressCellViewWithButtons that is bound back to it.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.freeprints.AddressFields;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.workflow.pages.addressbook.AddressCellView;
import com.alnoro.freeprints.workflow.pages.addressbook.AddressCellViewWithButtons;
import com.alnoro.freeprints.workflow.pages.addressbook.AddressOptionEntry;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloneable is implemented so that super.clone in clone() can make a field-by-field copy.
 */
public class Address implements Cloneable{
    /**
     * Server identifier; equals compares addresses by this alone and calls equals on it, so it
     * must be non-null on any address that equals is called on.
     */
    public String id = null;
    public String firstName = null;
    public String lastName = null;
    public String address1 = null;
    /**
     * via and numeroCivico are joined with a space into address1 by the Italian branch of
     * loadByJson when both are non-empty.
     */
    public String via = null;
    public String numeroCivico = null;
    public String address2 = null;
    public String city = null;
    public String county = null;
    public String state = null;
    public String zip = null;
    public String phone = null;
    public String referredFromText = null;
    /**
     * -1 means no referral id; jsonExport and writeToPostData omit the key in that case, and
     * loadByJson falls back to it on an unparsable value.
     */
    public int referredFromId = -1;
    public boolean isDefault = false;
    /**
     * Read from last_used in loadByJson and reset to 0 when that value is not an int; none of the
     * export methods write it back.
     */
    public int lastUsed = 0;

    /**
     * Cached row view bound to this address; getAddressCellView creates it lazily and
     * renewCellView replaces it.
     */
    private AddressCellView addressCellView;

    /**
     * Maps each address field to its character range in the default (non-French, non-Italian)
     * layout of toAddressString; French and Italian regions get an empty map. Each range starts
     * where the preceding text ends. For example, address1 "12 Main St", address2 "Apt 4", city
     * "Reno", state "NV", zip "89501" and no county give ADDRESS1 0-10, ADDRESS2 11-16, CITY
     * 17-21, STATE 23-25 and ZIPCODE 26-31 in the 31-character text "12 Main St", newline, "Apt
     * 4", newline, "Reno, NV 89501".
     */
    public HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, AddressOptionEntry> analysisOptionItemInfo(){
        HashMap<SmartyStreetsAPIHelper.AddressOptionEnum, AddressOptionEntry> dict = new HashMap<>();

        String fullAddress = "";
        if (!TextUtils.isEmpty(county)) {
            if (RegionConfig.isFR()) {
                fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + zip + " " + city + ", " + county;
                if (!TextUtils.isEmpty(state)) {
                    fullAddress = fullAddress + ", " + state;
                }
                // French and Italian layouts get no option ranges
                return dict;
            } else if (RegionConfig.isIT()) {
                fullAddress = address1 + (address2 != null && !address2.isEmpty() ? " " + address2 : "") + "\n" + zip + " " + city  + " " + county + " " + state;
                return dict;
            }
            fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + city + ", " + county + ", " + state + " " + zip;
        }else {
            if (RegionConfig.isFR()){
                fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + zip + " " + city;
                if (!TextUtils.isEmpty(state)) {
                    fullAddress = fullAddress + ", " + state;
                }
                return dict;
            }else if (RegionConfig.isIT()) {
                fullAddress = address1 + (address2 != null && !address2.isEmpty() ? " " + address2 : "") + "\n" + zip + " " + city + " " + state;
                return dict;
            }
            fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + city + ", " + state + " " + zip;
        }
        // From here the default layout applies; address1, city, state and zip are read with
        // length(), so they must be non-null, while address2 may be null or empty.
        AddressOptionEntry optionEntry1 = new AddressOptionEntry(
                SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, 0, address1.length());
        dict.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS1, optionEntry1);
        // ADDRESS2 starts one past the newline after address1 and is added only when address2 has
        // text, matching the optional line in the layout.
        if (!TextUtils.isEmpty(address2)) {
            AddressOptionEntry optionEntry2 = new AddressOptionEntry(
                    SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2, address1.length() + 1, (address1 + "\n" + address2).length());
            dict.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2, optionEntry2);
        }

        // Offsets are found by rebuilding the text prefix up to each field, so each start index is
        // that prefix's length; any change to the separators in toAddressString must be repeated
        // here.
        String str = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n";
        int startIndex = str.length();
        AddressOptionEntry optionEntry3 = new AddressOptionEntry(
                SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY, startIndex, startIndex + city.length());
        dict.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_CITY, optionEntry3);
        // With a county the line reads "city, county, state zip", so state starts after the county
        // and its comma; without one it follows "city, " directly.
        if (!TextUtils.isEmpty(county)) {
            str = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + city + ", " + county + ", ";
            startIndex = str.length();
            AddressOptionEntry optionEntry4 = new AddressOptionEntry(
                    SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE, startIndex, startIndex + state.length());
            dict.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE, optionEntry4);
            str = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + city + ", " + county + ", " + state + " ";
        }else {
            str = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + city + ", ";
            startIndex = str.length();
            AddressOptionEntry optionEntry4 = new AddressOptionEntry(
                    SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE, startIndex, startIndex + state.length());
            dict.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_STATE, optionEntry4);
            str = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "") + "\n" + city + ", " + state + " ";
        }
        // Both branches leave str ending with the state plus a space, so the zip range starts
        // right after it.
        startIndex = str.length();
        AddressOptionEntry optionEntry5 = new AddressOptionEntry(
                SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE, startIndex, startIndex + zip.length());
        dict.put(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ZIPCODE, optionEntry5);
        return dict;
    }

    @Override
    public Address clone() {
        try {
            return (Address)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        Address tmp = (Address)o;
        return this.id.equals(tmp.id);
    }

    /**
     * Creates the view on the first call and returns the same cached instance afterwards, ignoring
     * later contexts; if construction throws, the error is printed and the current cache, possibly
     * null, is returned.
     */
    public AddressCellView getAddressCellView(Context context) {
    	try{
	        if (addressCellView == null) {
	            addressCellView = new AddressCellViewWithButtons(context);
	            addressCellView.address = this;
	            addressCellView.setAddress(this);
	        }
    	}catch (Exception e){
    		e.printStackTrace();
    	}
        return addressCellView;
    }

    /**
     * First and last name are always required; address1, city, state and zip are checked only when
     * AddressFields marks them required, and county, address2 and phone are never checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(firstName)
                && !TextUtils.isEmpty(lastName)
                && (!AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS1) || !TextUtils.isEmpty(address1))
                && (!AddressFields.addressFieldIsRequired(AddressFields.AddressField.CITY) || !TextUtils.isEmpty(city))
                && (!AddressFields.addressFieldIsRequired(AddressFields.AddressField.STATE) || !TextUtils.isEmpty(state))
                && (!AddressFields.addressFieldIsRequired(AddressFields.AddressField.ZIP) || !TextUtils.isEmpty(zip));
    }

    /**
     * Writes only non-null fields under the server's snake_case keys. referredFromId goes out as a
     * string and only when it is not -1, and is_default is always written as "1" or "0", the form
     * loadByJson reads back. Returns null on JSONException.
     */
    public JSONObject jsonExport() {
        try {
            JSONObject json = new JSONObject();
            if (id != null) {
                json.put("id", id);
            }
            if (firstName != null) {
                json.put("first_name", firstName);
            }
            if (lastName != null) {
                json.put("last_name", lastName);
            }
            if (address1 != null) {
                json.put("addr1", address1);
            }
            if (via != null) {
                json.put("via", via);
            }
            if (numeroCivico != null) {
                json.put("numero_civico", numeroCivico);
            }
            if (address2 != null) {
                json.put("addr2", address2);
            }
            if (city != null) {
                json.put("city", city);
            }
            if (county != null) {
                json.put("county", county);
            }
            if (state != null) {
                json.put("state", state);
            }
            if (zip != null) {
                json.put("zip", zip);
            }
            if (phone != null) {
                json.put("phone", phone);
            }
            if (referredFromId != -1) {
                json.put("referredFromId", "" + referredFromId);
            }
            if (referredFromText != null) {
                json.put("referredFromOtherText", referredFromText);
            }
            json.put("is_default", isDefault?"1":"0");
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logging subset with camelCase keys; it omits id, via, numeroCivico, county, phone, and the
     * referral and default fields.
     */
    public JSONObject jsonExportForLog() {
        try {
            JSONObject json = new JSONObject();
            if (firstName != null) {
                json.put("firstName", firstName);
            }
            if (lastName != null) {
                json.put("lastName", lastName);
            }
            if (address1 != null) {
                json.put("address1", address1);
            }
            if (address2 != null) {
                json.put("address2", address2);
            }
            if (city != null) {
                json.put("city", city);
            }
            if (state != null) {
                json.put("state", state);
            }
            if (zip != null) {
                json.put("zipCode", zip);
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites only the fields whose keys are present, so absent keys keep their current values.
     * Any error not caught inside ends loading silently: fields read before it stay updated, and a
     * null json leaves the object unchanged.
     */
    public void loadByJson(JSONObject json) {
        try {
            if (json.has("id")) {
                id = json.getString("id");
            }
            if (json.has("first_name")) {
                firstName = json.getString("first_name");
            }
            if (json.has("last_name")) {
                lastName = json.getString("last_name");
            }
            if (json.has("addr1")) {
                address1 = json.getString("addr1");
            }
            if (json.has("via")) {
                via = json.getString("via");
            }
            if (json.has("numero_civico")) {
                numeroCivico = json.getString("numero_civico");
            }
            if (json.has("addr2")) {
                address2 = json.getString("addr2");
            }
            if (json.has("city")) {
                city = json.getString("city");
            }
            // For the Italian region, state comes from "state", or from "county" when state is
            // empty, and the county field itself is never set. address1 is then rebuilt from via
            // and numeroCivico, replacing addr1; for example, via "Via Roma" and numeroCivico "12"
            // give "Via Roma 12".
            if (RegionConfig.isIT()) {
                if (!TextUtils.isEmpty(json.optString("state"))) {
                    state = json.optString("state");
                }else if (!TextUtils.isEmpty(json.optString("county"))) {
                    state = json.getString("county");
                }
                if (!TextUtils.isEmpty(via) && !TextUtils.isEmpty(numeroCivico)) {
                    address1 = via + " " + numeroCivico;
                }
            }else {
                if (json.has("state")) {
                    state = json.getString("state");
                }
                if (json.has("county")) {
                    county = json.getString("county");
                }
            }
            if (json.has("zip")) {
                zip = json.getString("zip");
            }
            if (json.has("phone")) {
                phone = json.getString("phone");
            }
            // A non-numeric value such as "abc" resets referredFromId to -1 instead of aborting
            // the whole load.
            if (json.has("referredFromId")) {
                try {
                    referredFromId = Integer.parseInt(json.getString("referredFromId"));
                }catch (Exception e) {
                    referredFromId = -1;
                }
            }
            if (json.has("referredFromOtherText")) {
                referredFromText = json.getString("referredFromOtherText");
            }
            // Only the exact string "1" marks the address as default, matching jsonExport.
            if (json.has("is_default")) {
                try {
                    isDefault = json.getString("is_default").equals("1");
                }catch (Exception e) {
                    isDefault = false;
                }
            }
            if (json.has("last_used")) {
                try {
                    lastUsed = json.getInt("last_used");
                }catch (Exception e) {
                    lastUsed = 0;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike getAddressCellView, always builds a new view and discards the cached one; if the
     * constructor throws, the old view stays cached.
     */
    public void renewCellView(Context context) {
    	try{
    		addressCellView = new AddressCellViewWithButtons(context);
			addressCellView.address = this;
			addressCellView.setAddress(this);
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Layouts by region. French is "zip city", followed by ", county" and ", state" when each is
     * set. Italian is "zip city county state" separated by spaces. Otherwise it is "city, county,
     * state zip", with the county dropped when empty. address2 gets its own line only when
     * non-empty.
     */
    public String toAddressString() {
        String fullAddress = "";
        if (!TextUtils.isEmpty(county)) {
            if (RegionConfig.isFR()) {
                fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "")
                        + "\n" + zip + " " + city + ", " + county;
                if (!TextUtils.isEmpty(state)) {
                    fullAddress = fullAddress + ", " + state;
                }
                return fullAddress;
            }else if (RegionConfig.isIT()) {
                fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "")
                        + "\n" + zip + " " + city  + " " + county + " " + state;
                return fullAddress;
            }
            return address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "")
                    + "\n" + city + ", " + county + ", " + state + " " + zip;
        }
        if (RegionConfig.isFR()) {
            fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "")
                    + "\n" + zip + " "+ city;
            if (!TextUtils.isEmpty(state)) {
                fullAddress = fullAddress + ", " + state;
            }
        }else if (RegionConfig.isIT()) {
            fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "")
                    + "\n" + zip + " " + city  + " " + state;
        }else {
            fullAddress = address1 + (address2 != null && !address2.isEmpty() ? "\n" + address2 : "")
                    + "\n" + city + ", " + state + " " + zip;
        }
        return fullAddress;
    }

    @Override
    public String toString() {
        return address1 + " " + address2 + " " + city + " " + state + " " + zip + " " + referredFromId;
    }

    /**
     * Fills a POST parameter map with the same keys as jsonExport, except that addr2 is always
     * sent (empty when null) and is_default is not written; a null map is ignored.
     */
    public void writeToPostData(HashMap<String, String> postParams) {
        if (postParams == null) {
            return ;
        }
        try {
            if (id != null) {
                postParams.put("id", id);
            }
            if (firstName != null) {
                postParams.put("first_name", firstName);
            }
            if (lastName != null) {
                postParams.put("last_name", lastName);
            }
            if (address1 != null) {
                postParams.put("addr1", address1);
            }
            if (via != null) {
                postParams.put("via", via);
            }
            if (numeroCivico != null) {
                postParams.put("numero_civico", numeroCivico);
            }
            postParams.put("addr2", address2 == null ? "" : address2);
            if (city != null) {
                postParams.put("city", city);
            }
            if (county != null) {
                postParams.put("county", county);
            }
            if (state != null) {
                postParams.put("state", state);
            }
            if (zip != null) {
                postParams.put("zip", zip);
            }
            if (phone != null) {
                postParams.put("phone", phone);
            }
            if (referredFromId != -1) {
                postParams.put("referredFromId", "" + referredFromId);
            }
            if (referredFromText != null) {
                postParams.put("referredFromOtherText", referredFromText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
