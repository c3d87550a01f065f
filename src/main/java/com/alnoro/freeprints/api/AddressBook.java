/*
 * Keeps one account's shipping addresses and the selected one, cached in AppPreferences as a JSON
 * array under "addressbook" plus the account email, and the selected id under
 * "addressbook_selected" plus the email. The local list is filled lazily from that cache by
 * getAddresses, or replaced wholesale by loadByJSONArray when a server delete response carries an
 * "addresses" array, after which save writes it back. A second list, filled from the server by
 * getAllAddresses, is kept apart and is read only by findAddressByIDFromAllAddresses. Reads of the
 * selection fall back to a default picked from the local list and store that choice.
 */
package com.alnoro.freeprints.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBook {

    /**
     * Scopes both preference keys; when it is null or empty, getAddresses loads nothing and save
     * stores nothing.
     */
    private String accountEmail;

    /**
     * Empty string means no selection; written to preferences by save, setSelected and
     * setSelectedByID.
     */
    private String selectedId = "";

    /**
     * Null means not loaded yet: getAddresses only reads preferences while this is null, so clear
     * sets it back to null to force a reload.
     */
    private ArrayList<Address> addresses;
    // Addresses loaded from the server by getAllAddresses.
    private ArrayList<Address> remoteAddresses;

    /**
     * Called after getAllAddresses handles a success, or a failure with error code 3; while null
     * nobody is told.
     */
    private RefreshListener refreshListener = null;

    public interface RefreshListener {
        void onRefreshed();
    }

    public interface AddressCallback {
        void onsucess(JSONObject response);

        void onfail(JSONObject errorResponse);
    }

    /**
     * A non-null email loads the cached list and selection at once; a null email leaves the book
     * empty until loadByEmail is called.
     */
    public AddressBook(String accountEmail) {
        try {
            if (accountEmail != null) {
                this.accountEmail = accountEmail;
                getAddresses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyRefreshed() {
        if (refreshListener != null) {
            refreshListener.onRefreshed();
        }
    }

    /**
     * Only memory is reset; the stored preferences stay as they were until the next save.
     */
    public void clear() {
        try {
            if (addresses != null) {
                addresses.clear();
                addresses = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        selectedId = "";
    }

    /**
     * Removes the address from memory only, matched by Address equality; call save to make the
     * removal last.
     */
    public void deleteAddresses(Address address) {
        try {
            if (addresses != null && addresses.size() > 0) {
                addresses.remove(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the response's "addresses" array, if present, replaces the whole local list and
     * is saved before the callback runs; without that key the local list is left as it was. The
     * callback may be null.
     */
    public void deleteAddresses(String addressID, final AddressCallback callback) {
        FreePrintsAPI.getsInstance().deleteAddressUrl(addressID, new FreePrintsAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("addresses")) {
                    JSONArray jAddresses = response.optJSONArray("addresses");
                    loadByJSONArray(jAddresses);
                    save();
                }
                if (callback != null) {
                    callback.onsucess(response);
                }
            }

            @Override
            public void onFailed(JSONObject errorResponse) {
                Logger2.logDebug(AddressBook.this.getClass().getSimpleName(), HttpHelper.kResponseMessage);
                if (callback != null) {
                    callback.onfail(errorResponse);
                }
            }

        });

    }

    /**
     * Linear scan returning the first address whose id equals the given one; returns null for a
     * null or empty list, no match, or an exception during the scan.
     */
    public Address findAddressByID(String addressID) {
        try {
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).id.equals(addressID)) {
                        return addresses.get(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Find address by id among all remote addresses, falling back to the local ones.
     */
    public Address findAddressByIDFromAllAddresses(String addressID) {
        try {
            if (remoteAddresses != null && remoteAddresses.size() > 0) {
                for (int i = 0; i < remoteAddresses.size(); i++) {
                    if (remoteAddresses.get(i).id.equals(addressID)) {
                        return remoteAddresses.get(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return findAddressByID(addressID);
    }

    /**
     * The cache is read only while the list is null, so this can return null: if nothing was
     * cached the list stays null.
     */
    public ArrayList<Address> getAddresses() {
        try {
            if (addresses == null) {
                if (accountEmail != null && !accountEmail.isEmpty()) {
                    String savedContent = AppPreferences.instance().getString("addressbook" + accountEmail, null);
                    if (savedContent != null && !savedContent.isEmpty()) {
                        JSONArray jAddresses = new JSONArray(savedContent);
                        loadByJSONArray(jAddresses);
                    }

                    // The selection is read even when no list was cached, so selectedId can be
                    // non-empty while the list is null.
                    selectedId = AppPreferences.instance().getString("addressbook_selected" + accountEmail, "");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addresses;
    }

    /**
     * Fills remoteAddresses, not the local list. An empty server array empties remoteAddresses but
     * leaves it null if it was never created; a response without "addresses" leaves it unchanged,
     * and the listener is still notified.
     */
    public synchronized void getAllAddresses() {
        Logger2.logInfo("AddressBook", "getRemoteAddresses");

        FreePrintsAPI.getsInstance().getAddressUrl(new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {

                if (response.has("addresses")) {
                    JSONArray addresses = response.optJSONArray("addresses");
                    if (addresses != null && addresses.length() == 0) {
                        if (remoteAddresses != null) {
                            remoteAddresses.clear();
                        }
                    } else {
                        if (remoteAddresses == null) {
                            remoteAddresses = new ArrayList<Address>();
                        } else {
                            remoteAddresses.clear();
                        }
                        
                        if (addresses != null) {
                            try {
                                for (int i = 0; i < addresses.length(); i++) {
                                    Address address = new Address();
                                    // A JSONException ends the loop, keeping the addresses parsed
                                    // before it.
                                    address.loadByJson((JSONObject) addresses.get(i));
                                    remoteAddresses.add(address);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                notifyRefreshed();
            }

            @Override
            public void onFailed(JSONObject errorResponse) {

                // optInt gives 0 when "error" is missing, so only code 3 broadcasts; any other
                // failure neither broadcasts nor notifies the listener.
                int errorType = errorResponse.optInt("error");
                if (errorType == 3) {// session key lost
                    Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
                    if (!errorResponse.isNull("email")) {
                        intent.putExtra("email", errorResponse.optString("email"));
                    }
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                    notifyRefreshed();
                }

            }
        });

    }

    /**
     * Returns the address matching the stored selection; if none matches, the selection is
     * replaced by getDefaultAddress and stored. Example: selectedId "7" with ids "3" and "5",
     * where "5" is flagged default, leaves "5" selected and returned. With an empty or null list,
     * selectedId becomes "" and null is returned.
     */
    public Address getSelected() {
        try {
            if (addresses != null && addresses.size() > 0 && selectedId != null && !selectedId.isEmpty()) {
                for (Address address : addresses) {
                    if (address.id.equals(selectedId)) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {

        }

        selectedId = getDefaultAddress();
        if (addresses != null && addresses.size() > 0 && selectedId != null && !selectedId.isEmpty()) {
            setSelected(selectedId);
            for (Address address : addresses) {
                if (address.id.equals(selectedId)) {
                    return address;
                }
            }
        }

        return null;
    }

    public boolean hasAddress() {
        if (addresses != null && addresses.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Picks, in this order, the first address flagged isDefault, then the first with lastUsed
     * above 0, then the first in the list. It returns "" for an empty list, or for a null list,
     * where the size call throws and is caught.
     */
    public String getDefaultAddress() {
        try {
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).isDefault) {
                        return addresses.get(i).id;
                    }
                }

                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).lastUsed > 0) {
                        return addresses.get(i).id;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (addresses.size() > 0) {
                return addresses.get(0).id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the selected id, but only while the list is non-empty; otherwise it returns "".
     */
    public String getSelectedIndex() {
        try {
            if (addresses != null && addresses.size() > 0 && selectedId != null && !selectedId.isEmpty()) {
                return selectedId;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * A different email clears memory and loads that account's cache; a null email or the same
     * email does nothing.
     */
    public void loadByEmail(String accountEmail) {
        if (accountEmail != null) {
            if (!accountEmail.equals(this.accountEmail)) {
                clear();
                this.accountEmail = accountEmail;
                getAddresses();
            }
        }
    }

    /**
     * Load addresses by JSONArray. It will replace all the current stored addresses.
     */
    public void loadByJSONArray(JSONArray jAddresses) {
        // A null array keeps the current list; any other array replaces it, so an empty array
        // leaves an empty, non-null list.
        if (jAddresses == null) {
            return;
        }
        if (addresses == null) {
            addresses = new ArrayList<Address>();
        } else {
            addresses.clear();
        }

        if (jAddresses != null) {
            try {
                for (int i = 0; i < jAddresses.length(); i++) {
                    Address address = new Address();
                    address.loadByJson((JSONObject) jAddresses.get(i));
                    addresses.add(address);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the list is null or there is no email, and on any exception. An empty
     * list stores empty strings under both keys, so a later getAddresses leaves the list null.
     */
    public boolean save() {
        try {
            if (addresses != null && accountEmail != null && !accountEmail.isEmpty()) {
                if (addresses.size() > 0) {
                    JSONArray jAddresses = new JSONArray();
                    for (Address address : addresses) {
                        jAddresses.put(address.jsonExport());
                    }
                    String savedContent = jAddresses.toString();
                    AppPreferences.instance().putString("addressbook" + accountEmail, savedContent);
                    AppPreferences.instance().putString("addressbook_selected" + accountEmail, selectedId);
                } else {
                    AppPreferences.instance().putString("addressbook" + accountEmail, "");
                    AppPreferences.instance().putString("addressbook_selected" + accountEmail, "");
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The id is taken only when the list is non-empty and the id is non-empty, and it is not
     * checked against the list; the current selection is written to preferences whether or not it
     * changed.
     */
    public void setSelected(String addressID) {
        try {
            if (addresses != null && addresses.size() > 0) {
                if (addressID != null && !addressID.isEmpty()) {
                    selectedId = addressID;
                }
            }
            AppPreferences.instance().putString("addressbook_selected" + accountEmail, selectedId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike setSelected, only an id present in the list is taken; otherwise the old selection
     * stays and is stored again.
     */
    public void setSelectedByID(String addressID) {
        try {
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).id.equals(addressID)) {
                        selectedId = addresses.get(i).id;
                    }
                }
            }
            AppPreferences.instance().putString("addressbook_selected" + accountEmail, selectedId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
