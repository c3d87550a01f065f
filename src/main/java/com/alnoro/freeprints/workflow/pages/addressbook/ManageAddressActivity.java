/*
 * Hosts the address-list fragment and decides what choosing an address means, based on the action
 * of the launching intent. onCreate maps that action to a Mode and reads the order id, option ids
 * and original address id extras. The fragment and returning activities then lead to gotoNext or
 * goBack. Those methods copy the selection into the cart and open the shopping cart, finish, or
 * ask OrderActionHelper to change an order's address or reprint it. The self-service paths show a
 * dialog instead when the chosen address equals the original one. Leaving a reorder flow clears
 * the cart in onDestroy.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

@SuppressLint({"NewApi", "ParserError"})
public class ManageAddressActivity extends FBYActivity {

    // Intent actions that onCreate compares with the launching intent's action to pick the Mode.
    // gotoNext also sets normalAction, duplicateAction or editAddressAction on the intent it uses
    // to open the shopping cart.
    public static String normalAction = "com.purplerain.shipingaddress.manage.normal";
    public static String duplicateAction = "com.purplerain.shipingaddress.manage.duplicate";
    public static String editAddressAction = "com.purplerain.shipingaddress.manage.editaddress";
    public static String selfServiceChangeAddressAction = "com.purplerain.shipingaddress.manage.selfservicechangeaddress";
    public static String reprintAction = "com.purplerain.shipingaddress.manage.reprint";
    // Extra key for the id of the address the order already uses. goBack and gotoNext compare it
    // with the newly chosen address.
    public static String selfServiceAddressIdOriginalExtra = "selfservice_addressid_original";
    private Context context;
    private ActionBar actionBar;
    // Kept so onActivityResult can pass results on to the hosted list.
    private AddressListFragment fragment = null;
    public enum Mode {
        ACTION_NORMAL, ACTION_DUPLICATE, ACTION_EDITADDRESS, ACTION_SELF_SERVICE_CHANGE_ADDRESS, ACTION_SELF_SERVICE_REPRINT
    }

    // Assigned only in onCreate from the intent action; it stays ACTION_NORMAL when no action
    // matches or the action lookup fails.
    protected Mode mode = Mode.ACTION_NORMAL;
    // Read from the "isReorder" extra. When true, onDestroy records a reorder cart change and
    // clears the cart items.
    protected boolean isReorder = false;

    private ProgressDialog progressDialog = null;
    // Set only in the two self-service modes, and only when the intent extras contain "orderId";
    // it is passed to both OrderActionHelper calls.
    private String orderId = null;
    private String selfserviceAddressIdOriginal = null;

    // Null unless a reprint intent carries "optionIds". While it is null, a reprint first checks
    // for the same address and shows the progress dialog.
    private String[] optionIds = null;

    // The dialog is created once and then reused, and show is skipped when it is already on
    // screen, so repeated calls never stack dialogs.
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
        }

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    protected void doTrack() {
        TrackerHelper.sendTaplyticsView(context, "Shipping Address - ManageAddress");
    }

    public Mode getMode() {
        return mode;
    }

    public String getSelfserviceAddressIDOriginal() {
        return selfserviceAddressIdOriginal;
    }

    // Acts only in the two self-service modes. It either warns that the chosen address is the
    // current one or asks OrderActionHelper to move the order to it.
    public void goBack(String addressIdSelected) {
        if (mode == Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS || mode == Mode.ACTION_SELF_SERVICE_REPRINT) {
            String sourceAddressId = getSelfserviceAddressIDOriginal();
            // The ids are compared ignoring case, so an original "A12" and a selection "a12" count
            // as the same address. An empty id on either side skips the warning and goes straight
            // to the change.
            if ((!TextUtils.isEmpty(sourceAddressId)) && (!TextUtils.isEmpty(addressIdSelected) && sourceAddressId.equalsIgnoreCase(addressIdSelected))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
                builder.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                OrderActionHelper.getInstance().doChangeAddress(this, orderId, addressIdSelected);
            }
        }
    }

    // The outcome depends on the mode. Duplicate opens the shopping cart, edit finishes, reprint
    // calls OrderActionHelper, and normal returns RESULT_OK. Self-service change-address does
    // nothing here, because goBack handles it.
    public void gotoNext() {
        if ((mode == Mode.ACTION_DUPLICATE || mode == Mode.ACTION_EDITADDRESS)) {
            try {
                // The selection is written to the cart before anything else, so both duplicate and
                // edit leave the cart shipping to the chosen address.
                Address addr = Account.getAddressBook().getSelected();
                Cart.getInstance().putShippingAddress(addr);
                if (mode == Mode.ACTION_DUPLICATE) {
                    // After the duplicate copy, the address book selection goes back to the
                    // default address while the cart keeps the chosen one.
                    Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
                } else if (mode == Mode.ACTION_EDITADDRESS) {
                    finish();
                    return;
                }
            } catch (Exception e2) {
                ErrorReporter.sendExceptionToGA(e2);
            }
            // Reached in duplicate mode. It is also reached in edit mode if the try block throws
            // before finish, and then the cart opens with editAddressAction.
            Intent intent = new Intent();
            String action = "";
            if (mode == Mode.ACTION_NORMAL) {
                action = normalAction;
            } else if (mode == Mode.ACTION_DUPLICATE) {
                action = duplicateAction;
            } else if (mode == Mode.ACTION_EDITADDRESS) {
                action = editAddressAction;
            }

            if (!action.isEmpty()) {
                intent.setAction(action);
            }
            intent.setClass(this, ShoppingCartActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (mode == Mode.ACTION_SELF_SERVICE_REPRINT) {
            Address addr = Account.getAddressBook().getSelected();
            if (optionIds == null) {
                String sourceAddressId = getSelfserviceAddressIDOriginal();
                // Same case-insensitive comparison as goBack, with the id taken from the current
                // address-book selection. A match shows the dialog and returns before the reprint
                // request.
                if ((!TextUtils.isEmpty(sourceAddressId)) && (!TextUtils.isEmpty(addr.id) && sourceAddressId.equalsIgnoreCase(addr.id))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
                    builder.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                showProgressDialog();
            }
            // Runs with or without optionIds, passing the selected address id and the label
            // "reprint". When optionIds was supplied, neither the same-address check nor the
            // progress dialog happens.
            OrderActionHelper.getInstance().doReprintOrder(this, orderId, optionIds, addr.id, "reprint");
        } else if (mode == Mode.ACTION_NORMAL) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Request codes 101 and 102 lead to gotoNext for any result other than RESULT_CANCELED,
        // after the fragment has seen the result.
        if ((requestCode == 101 || requestCode == 102) && resultCode != RESULT_CANCELED) {
            gotoNext();
        }
    }

    @Override
    public void onBackPressed() {
        // Even when backing out, the current selection is written to the cart, unless nothing is
        // selected.
        Address addr = Account.getAddressBook().getSelected();
        if (addr != null) {
            Cart.getInstance().putShippingAddress(addr);
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Every configuration change requests portrait orientation again, keeping this screen
            // portrait-only.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            context = this;
            setContentView(R.layout.address_manage_activity);
            NavigationHelper.CommonSetActionbarIcon(this);
            try {
                // Both values are reset on every create, so an intent whose action matches nothing
                // leaves the normal mode and no original address.
                mode = Mode.ACTION_NORMAL;
                selfserviceAddressIdOriginal = null;
                Intent intent = getIntent();
                isReorder = intent.getBooleanExtra("isReorder", false);
                if (intent != null) {
                    // A missing action throws here into the inner catch, which leaves mode at
                    // ACTION_NORMAL.
                    if (intent.getAction().equals(normalAction)) {
                        // Go to Shipping Address Normal
                        mode = Mode.ACTION_NORMAL;
                    } else if (intent.getAction().equals(duplicateAction)) {
                        // Go to Shipping Address from duplicate
                        mode = Mode.ACTION_DUPLICATE;
                    } else if (intent.getAction().equals(editAddressAction)) {
                        mode = Mode.ACTION_EDITADDRESS;
                    } else if (intent.getAction().equals(selfServiceChangeAddressAction)) {
                        // Go to Shipping Address for Self Service Change
                        // Address
                        mode = Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS;
                        // If the intent has no extras, this lookup throws into the inner catch
                        // after mode and nothing else are set, so orderId and the original address
                        // id stay null.
                        if (intent.getExtras().containsKey("orderId")) {
                            orderId = intent.getStringExtra("orderId");
                        }
                        selfserviceAddressIdOriginal = intent.getStringExtra(selfServiceAddressIdOriginalExtra);
                    } else if (intent.getAction().equals(reprintAction)) {
                        // Go to Shipping Address for Self Service Change Reprint
                        selfserviceAddressIdOriginal = intent.getStringExtra(selfServiceAddressIdOriginalExtra);
                        mode = Mode.ACTION_SELF_SERVICE_REPRINT;
                        if (intent.getExtras().containsKey("orderId")) {
                            orderId = intent.getStringExtra("orderId");
                        }
                        if (intent.getExtras().containsKey("optionIds")) {
                            optionIds = intent.getStringArrayExtra("optionIds");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Keeps the soft keyboard hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (mode == Mode.ACTION_DUPLICATE) {
                setTitle(RegionConfig.getString(R.string.TXT_ADDRESS_BOOK));
            } else if (mode == Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS || mode == Mode.ACTION_SELF_SERVICE_REPRINT) {
                setTitle(RegionConfig.getString(R.string.TXT_ADDRESS_BOOK));
            } else {
                setTitle(RegionConfig.getString(R.string.TXT_ADDRESS_BOOK));
            }

            // A new fragment replaces whatever is in the frag container on every create, and the
            // field is updated to point at it.
            fragment = new AddressListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragment).commit();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. It records the reorder reason against the current cart guid
        // before clearing the cart, so the record refers to the cart being discarded.
        if (isReorder) {
            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_REORDER);
            PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // doTrack sends the screen view on every resume, not just on the first start.
        super.onResume();
        doTrack();
    }
}
