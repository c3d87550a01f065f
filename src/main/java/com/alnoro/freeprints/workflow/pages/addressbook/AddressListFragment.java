/*
 * Lists the account's address book in a ListView whose row 0 is a new-address button and whose
 * rows 1 to n show the addresses. It keeps the check mark in step with the selection stored in the
 * shared AddressBook held by Account. Tapping a row calls setSelected, which stores the choice and
 * re-checks cell views through refreshAddressCells; only in self-service change-address mode does
 * it also hand the id back to ManageAddressActivity.goBack. The new and edit buttons open
 * EditAddressActivity with request codes 101 and 102, and onActivityResult handles those codes.
 * Delete asks the server to remove the address, also removes it locally and then selects the first
 * one left. The host activity must be a ManageAddressActivity, since mode and navigation are read
 * from it by cast.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.AddressBook;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity.Mode;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

import org.json.JSONObject;

public class AddressListFragment extends BaseFragment
{
    private ListView addressList;
    private AddressAdapter adapter;
    /**
     * Host activity cached in onCreate; passed to getAddressCellView so each Address returns its
     * cell for this activity, and null-checked before goBack calls.
     */
    private Activity activity;

    /**
     * Read from the host in setupAddressList; picks which EditAddressActivity actions are used and
     * whether tapping a row navigates back.
     */
    private ManageAddressActivity.Mode mode;
    /**
     * Cleared whenever an action-mode item is chosen or the mode ends; setSelected takes its
     * self-service go-back branch only while this is false.
     */
    private boolean inActionMode = false;
    private Handler handler = new Handler();
    private ActionMode actionMode;
    /**
     * Contextual action bar with edit and delete items; both act on the address book's current
     * selection rather than on a row passed in, and the bar closes after either one.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            inActionMode = false;

            if (item.getItemId() == R.id.menu_edit) {
                onEdit(Account.getAddressBook().getSelected());
            } else if (item.getItemId() == R.id.menu_delete) {
                onDelete(Account.getAddressBook().getSelected());
            } else {
                return false;
            }
            mode.finish();
            return true;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.address_edit_menu, menu);
            return true;
        }

        // Called when the action mode is about to be destroyed
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            inActionMode = false;
        }

        // Returning false tells the framework the menu was not changed, so the items inflated in
        // onCreateActionMode stay as they are.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

    /**
     * Maps list positions onto the address book with a one-row offset: position 0 is the
     * new-address button and position p shows address p - 1.
     */
    private class AddressAdapter extends BaseAdapter
    {
        private class ViewHolder
        {
            Button shipToButton = null;
            Button deleteButton = null;
            Button editButton = null;
        }

        private Context context = null;

        /**
         * Calls renewCellView on every address so each one has a cell view built for this context
         * before any row is drawn; an exception, such as from a missing address book, is printed
         * and construction goes on.
         */
        public AddressAdapter(Context appContext)
        {
            context = appContext;

            try {
                for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
                    Account.getAddressBook().getAddresses().get(i).renewCellView(appContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * One extra row for the new-address button, so three addresses give a count of 4; if the
         * address book cannot be read the count falls back to 1, which shows just the button.
         */
        public int getCount() {
            try {
                return Account.getAddressBook().getAddresses().size() + 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }

        public Object getItem(int index) {
            try {

                // Position 0 asks for address -1, which throws and is caught, so the button row
                // yields null; position 2 returns the cell of address 1, reset to normal mode.
                AddressCellView acv = Account.getAddressBook().getAddresses().get(index - 1).getAddressCellView(activity);
                acv.setCellMode(AddressCellView.CellMode.CELL_NORMAL);
                return acv;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public long getItemId(int index) {
            return index;
        }

        /**
         * Two view types keep recycled button rows and address rows apart; getViewTypeCount must
         * stay at 2 to match.
         */
        public int getItemViewType(int index) {
            if (index == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        public View getView(int index, View v, final ViewGroup parent) {
            try {
                if (getItemViewType(index) == 0) { // Create new address button
                    View newAddress = v;
                    // A recycled view is reused only if it still holds the new-address button;
                    // otherwise a fresh one is inflated.
                    if (newAddress == null || newAddress.findViewById(R.id.new_address_button) == null) {
                        newAddress = LayoutInflater.from(getContext()).inflate(R.layout.button_new_address, parent, false);
                    }
                    ((Button) newAddress.findViewById(R.id.new_address_button)).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent i = new Intent();
                            i.setClass(getActivity(), EditAddressActivity.class);
                            i.setAction(mode == Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS ? EditAddressActivity.selfServiceNewAddressAction : EditAddressActivity.newAddressAction);
                            // Started from the host activity with code 101, the code
                            // onActivityResult treats as a new-address return.
                            getActivity().startActivityForResult(i, 101);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    });
                    return newAddress;
                } else { // Address cell, Initiate the view holder
                    // Address rows are built once as AddressCellViewWithButtons and keep their
                    // three buttons in a ViewHolder tag, so later bindings skip findViewById.
                    if (v == null) {
                        ViewHolder holder = new ViewHolder();
                        AddressCellViewWithButtons cell = new AddressCellViewWithButtons(parent.getContext());
                        holder.shipToButton = (Button) cell.findViewById(R.id.btn_ship_to_address);
                        holder.deleteButton = (Button) cell.findViewById(R.id.btn_delete);
                        holder.editButton = (Button) cell.findViewById(R.id.btn_edit);
                        v = cell;
                        v.setTag(holder);
                    }
                }

                ((AddressCellView) v).setAddress(Account.getAddressBook().getAddresses().get(index - 1));

                // The selected index holds an address id, so a row is checked when that id equals
                // its address id; with no selection the row's check state is left untouched.
                if (!TextUtils.isEmpty(Account.getAddressBook().getSelectedIndex())) {
                    ((AddressCellView) v).setChecked(Account.getAddressBook().getSelectedIndex().equals(Account.getAddressBook().getAddresses().get(index - 1).id));
                }

                ViewHolder holder = (ViewHolder) v.getTag();

                // Listeners are reattached on every bind because a recycled cell may now show a
                // different address; one listener class tells the buttons apart by view id.
                holder.shipToButton.setOnClickListener(new AddressButtonClickListener());
                // With exactly one address the delete button is hidden and edit gets a 10dp right
                // margin; otherwise edit gets 5dp.
                if (Account.getAddressBook() != null && Account.getAddressBook().getAddresses() != null && Account.getAddressBook().getAddresses().size() == 1) {
                    holder.deleteButton.setVisibility(View.GONE);
                    MarginLayoutParams params = (MarginLayoutParams) holder.editButton.getLayoutParams();
                    params.rightMargin = AndroidUtils.dipToPixels(10);
                    holder.editButton.setLayoutParams(params);
                } else {
                    MarginLayoutParams params = (MarginLayoutParams) holder.editButton.getLayoutParams();
                    params.rightMargin = AndroidUtils.dipToPixels(5);
                    holder.editButton.setLayoutParams(params);
                }

                holder.deleteButton.setOnClickListener(new AddressButtonClickListener());
                holder.editButton.setOnClickListener(new AddressButtonClickListener());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }

        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * No cleanup is done when the base class asks the fragment to release.
     */
    @Override
    protected void release() {
    }

    /**
     * Clears the check on every cached cell, then checks one: in the self-service modes, the
     * address whose id matches the activity's original address id, ignoring case; in other modes,
     * the book's selected address.
     */
    private void highlightSelectedAddress() {
        Address address = null;
        try {
            for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
                address = Account.getAddressBook().getAddresses().get(i);
                AddressCellView acv = address.getAddressCellView(activity);
                acv.setChecked(false);
            }

            AddressCellView activeCell = null;
            if (mode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS || mode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_REPRINT) {
                String addressID = ((ManageAddressActivity) activity).getSelfserviceAddressIDOriginal();
                if (!TextUtils.isEmpty(addressID)) {
                    // address is reset to null on every miss, so after the loop it is non-null
                    // only when break ran; for ids "a" and "B" and an original id of "b", the loop
                    // stops at the second address.
                    for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
                        address = Account.getAddressBook().getAddresses().get(i);
                        // Addresses without an id can never match and are skipped.
                        if (TextUtils.isEmpty(address.id)) {
                            address = null;
                            continue;
                        }
                        if (addressID.equalsIgnoreCase(address.id)) {
                            break;
                        }
                        address = null;
                    }
                    if (address != null) {
                        activeCell = address.getAddressCellView(activity);
                    }
                }
            } else {
                activeCell = Account.getAddressBook().getSelected().getAddressCellView(activity);
            }
            if (activeCell != null) {
                activeCell.setChecked(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Redraws the list so bound rows pick up the new check states; errors here are ignored.
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    private void setupAddressList(View view) {
        // Mode is read before the adapter is built because the new-address button and the
        // highlighting depend on it.
        mode = ((ManageAddressActivity) getActivity()).getMode();
        try {
            addressList = (ListView) view.findViewById(R.id.addressList);
            adapter = new AddressAdapter(getActivity());
            addressList.setHeaderDividersEnabled(false);
            addressList.setAdapter(adapter);
            addressList.setFocusable(true);
            addressList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // When the tapped row is the first or last visible one it may be cut off, so
                    // the list scrolls it into full view after the current touch handling
                    // finishes.
                    if (parent.getFirstVisiblePosition() == position || parent.getLastVisiblePosition() == position) {
                        addressList.post(new Runnable() {

                            @Override
                            public void run() {
                                addressList.smoothScrollToPosition(position);
                            }
                        });
                    }
                    // position 0 is the "new address" button
                    int index = position - 1;
                    // Position 0 gives index -1 and is only logged, since the button row has its
                    // own click listener.
                    if (index >= 0 && index <= parent.getCount() - 1) {
                        if (Account.hasAddress()) {
                            // bGoBack is true, so in self-service change-address mode a tap also
                            // leaves the screen with this id.
                            AddressListFragment.this.setSelected(Account.getAddressBook().getAddresses().get(index).id, true);
                        } else {
                            Logger2.e("ManageAddressFragment", "onItemClick: address book is empty");
                        }
                    } else {
                        Logger2.e("ManageAddressFragment", "onItemClick: position = " + index + " item count = " + parent.getCount());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Highlighting runs only in these three modes; in any other mode this setup checks no
        // cell.
        if (mode == ManageAddressActivity.Mode.ACTION_NORMAL || mode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS || mode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_REPRINT) {
            highlightSelectedAddress();
        }
    }

    /**
     * Unchecks every cell and checks the selected address, without the self-service lookup that
     * highlightSelectedAddress does, then redraws.
     */
    private void refreshAddressCells() {
        try
        {
            for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++)
                Account.getAddressBook().getAddresses().get(i).getAddressCellView(activity).setChecked(false);
            Account.getAddressBook().getSelected().getAddressCellView(activity).setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try
        {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks the address book to delete the address on the server; on success the checks are
     * redrawn, and on failure only a log line is written.
     */
    public void asyncDeleteAddress(String addressID) {
        try
        {
            Account.getAddressBook().deleteAddresses(addressID, new AddressBook.AddressCallback() {

                @Override
                public void onfail(JSONObject responseObject) {
                    Logger2.d(AddressListFragment.this.getClass().getSimpleName(), HttpHelper.kResponseMessage);
                }

                @Override
                public void onsucess(JSONObject responseObject) {
                    refreshAddressCells();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 101 returns from the new-address screen and 102 from the edit screen; both redraw checks
        // and, when the result carries a non-empty addressid_tosubmit extra, pass that id to the
        // host through goBack.
        switch (requestCode) {
        case 101:
            refreshAddressCells();
            if (data == null) {
                return;
            } else {
                String addressIDtoCommit = data.getStringExtra("addressid_tosubmit");
                if (!TextUtils.isEmpty(addressIDtoCommit) && activity != null) {
                    ((ManageAddressActivity) activity).goBack(addressIDtoCommit);
                }
            }
            break;
        case 102:
            refreshAddressCells();
            if (data != null) {
                String addressIDtoCommit = data.getStringExtra("addressid_tosubmit");
                if (!TextUtils.isEmpty(addressIDtoCommit) && activity != null) {
                    ((ManageAddressActivity) activity).goBack(addressIDtoCommit);
                    return;
                }
            }
            // In duplicate mode the selected address is left unchecked after returning from edit.
            if (((ManageAddressActivity) getActivity()).getMode() == Mode.ACTION_DUPLICATE) {
                try {
                    Account.getAddressBook().getSelected().getAddressCellView(activity).setChecked(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Serves the ship-to, edit and delete buttons of every row; edit and delete act on the book's
     * selected address, not on the row the button sits in.
     */
    private class AddressButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
            case R.id.btn_ship_to_address: {
                if (getActivity() != null && getActivity() instanceof ManageAddressActivity) {
                    ((ManageAddressActivity) getActivity()).gotoNext();
                }
                Logger2.d("ManageAddressFragment", "onClick: continue");
            }
                break;
            case R.id.btn_edit:
                onEdit(Account.getAddressBook().getSelected());
                Logger2.d("ManageAddressFragment", "onClick: edit");
                break;
            case R.id.btn_delete:
                // Deletion waits for the user to confirm; No only dismisses the dialog.
                new AlertDialog.Builder(getActivity()).setMessage(R.string.TXT_DELETE_ADDRESS_CONFIRM_ADDRESS)
                        .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                onDelete(Account.getAddressBook().getSelected());
                                Logger2.d("ManageAddressFragment", "onClick: delete");
                            }
                        }).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }).create().show();

                break;
            default:
                break;
            }
        }
    }

    /**
     * Starts the server delete, then removes the address locally and selects the first one left
     * without navigating; with none left, get(0) throws and is caught, so refreshAddressCells is
     * skipped.
     */
    public void onDelete(final Address deleteAddress) {

        try {
            asyncDeleteAddress(deleteAddress.id);
        } catch (Exception e) {

        }

        try {
            Account.getAddressBook().deleteAddresses(deleteAddress);
            setSelected(Account.getAddressBook().getAddresses().get(0).id, false);
            refreshAddressCells();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the address id under the AddressIndex extra and uses code 102 so onActivityResult
     * handles the return.
     */
    public void onEdit(final Address editAddress) {
        try {
            Intent i = new Intent();
            i.setClass(getActivity(), EditAddressActivity.class);
            i.setAction(mode == Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS ? EditAddressActivity.selfServiceEditAddressAction : EditAddressActivity.editAddressAction);
            i.putExtra("AddressIndex", editAddress.id);
            getActivity().startActivityForResult(i, 102);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        try
        {
            result = inflater.inflate(R.layout.address_manage_fragment, container, false);
            setupAddressList(result);
        } catch (Exception e) {
            // On any setup failure the exception is reported and a null view is returned, so the
            // fragment shows no content.
            ErrorReporter.sendExceptionToGA(e);
            result = null;
        }

        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the selection and redraws checks first, then decides on navigation: addressKey goes
     * back to the host only in self-service change-address mode, outside action mode, with bGoBack
     * true; every other case does nothing more.
     */
    public void setSelected(String addressKey, boolean bGoBack) {
        try {
            Account.getAddressBook().setSelected(addressKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshAddressCells();

        try {
            if (!inActionMode && ((ManageAddressActivity) getActivity()).getMode() == Mode.ACTION_DUPLICATE) {
                // no action in this mode
            } else if (!inActionMode && ((ManageAddressActivity) getActivity()).getMode() == Mode.ACTION_EDITADDRESS) {
                // no action in this mode
            } else if (!inActionMode && mode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
                if (activity != null && bGoBack) {
                    ((ManageAddressActivity) activity).goBack(addressKey);
                }
            } else if (!inActionMode && ((ManageAddressActivity) getActivity()).getMode() == Mode.ACTION_SELF_SERVICE_REPRINT) {
                // no action in this mode
            } else if (!inActionMode) {
                // no action in this mode
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
