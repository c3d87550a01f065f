/*
 * Hosts the shopping cart. onCreate first checks that the cart holds prints and sends the user
 * home if it does not. It then makes sure the cart has a shipping address, taking the address
 * book's selected entry, else its first entry, else opening the new-address screen and finishing;
 * only after both checks is ShoppingCartFragment attached. Address editing goes to
 * ManageAddressActivity under request code 998, and that result refreshes the fragment's shipping
 * info. onResume sends view events, shows and registers the promo overlay, and gives the fragment
 * a mode derived from the launching intent's action; onPause unregisters the receiver.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.utilities.networking.PromoOverlayLog;
import com.alnoro.freeprints.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ShoppingCartActivity extends FBYActivity
    implements ErrorDialogFragment.ErrorDialogListener
{
    /**
     * Stays null when onCreate returns early, which is why forceUpdatePrice and onActivityResult
     * call it inside try blocks and onResume checks it first.
     */
    ShoppingCartFragment cartFragment = null;

    private ActionBar actionBar;

    /**
     * Taken from the "isNewUser" intent extra; stays false when there is no intent or no such
     * extra.
     */
    private boolean isNewUser = false;

    /**
     * Returns false only when the prints count is zero or negative, after showing a toast. An
     * exception while counting is reported and treated as valid, so the cart still opens.
     */
    private boolean validateCart() {
        try {
            if (Cart.getInstance().getPrintsCount()<=0) {
                CustomToast.makeText(ShoppingCartActivity.this, R.string.TXT_SHOPPING_CART_EMPTY, Toast.LENGTH_LONG).show();
                return false;
            }
        } catch(Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return true;
    }

    /**
     * Returns true only when it has started the new-address screen, telling onCreate to finish. It
     * returns false when the cart already had a valid address or one was copied from the address
     * book.
     */
    private boolean ensureShippingAddress() {
        Address addr = null;

        // A missing address and an address whose isValid() is false are both treated as empty.
        if (Cart.getInstance().getAddressObj() == null || !Cart.getInstance().getAddressObj().isValid()) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Enter", ServerUrls.getInstallID(), 1L, true);
            } catch(Exception e) {}
            if (Account.getAddressBook().getSelected() != null) {
                addr = Account.getAddressBook().getSelected();
                Cart.getInstance().putShippingAddress(addr);
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Get selected address: " + addr.toString(), ServerUrls.getInstallID(), 1L, true);
                } catch(Exception e) {}
            } else {
                ArrayList<Address> addrs = Account.getAddressBook().getAddresses();
                // A null or empty address list falls through to creating a new address.
                if (addrs != null && addrs.size() > 0) {
                    addr = addrs.get(0);
                    Cart.getInstance().putShippingAddress(addr);
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Get first address: " + addr.toString(), ServerUrls.getInstallID(), 1L, true);
                    } catch(Exception e) {}
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, EditAddressActivity.class);
                    intent.setAction(EditAddressActivity.newUserAction);
                    // CLEAR_TOP removes activities above an existing EditAddressActivity in the
                    // task instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Jump to New Address", ServerUrls.getInstallID(), 1L, true);
                    } catch(Exception e) {}
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the launching intent's action to a ManageAddressActivity mode. A missing or
     * unrecognised action, or an exception, leaves ACTION_NORMAL.
     */
    private ManageAddressActivity.Mode getAddressMode() {
        ManageAddressActivity.Mode mode = ManageAddressActivity.Mode.ACTION_NORMAL;
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
              if (intent.getAction().equals(ManageAddressActivity.normalAction)) {
                  mode =  ManageAddressActivity.Mode.ACTION_NORMAL;
              } else  if (intent.getAction().equals(ManageAddressActivity.duplicateAction)) {
                  mode = ManageAddressActivity.Mode.ACTION_DUPLICATE;
              } else  if (intent.getAction().equals(ManageAddressActivity.editAddressAction)) {
                  mode = ManageAddressActivity.Mode.ACTION_EDITADDRESS;
              }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        Logger2.logDebug(ShoppingCartActivity.class.getSimpleName(), "Mode = " + mode.name());

        return mode;
    }

    public void editAddress() {
        // Users who are not returning go back instead of opening the address manager.
        if (!Account.isReturningUser()) {
          onBackPressed();
        } else {
        // Go to address editing logic
            Intent intent = new Intent();
            intent.setClass(ShoppingCartActivity.this, ManageAddressActivity.class);
            intent.setAction(ManageAddressActivity.editAddressAction);
            // 998 is the request code that onActivityResult checks to refresh the fragment's
            // shipping info.
            startActivityForResult(intent, 998);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
    }

    public void forceUpdatePrice() {
        try {
            cartFragment.forceUpdatePrice(false);
        } catch(Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so the shipping info is refreshed even when the user
        // cancels.
        if (requestCode==998) {
            try {
                cartFragment.updateSelectedShippingToInfo();
            } catch(Exception e) {
                ErrorReporter.sendExceptionToGA(e);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AorBTestHelper.getInstance().checkRunningExperiments();
        
        setContentView(R.layout.activity_shoppingcart);
        
        NavigationHelper.CommonSetActionbarIcon(this);
        
        // Setup action bar (title & back)
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.shopping_cart);
        
        Intent intent = getIntent();
        if (intent!=null) {
            isNewUser = intent.getBooleanExtra("isNewUser", false);
        }
        
        // Validity is checked before the address, so an empty cart never leads to the address
        // screen.
        boolean isValidCart = validateCart();
        if (!isValidCart) {
            OrderActionHelper.getInstance().forceToHome(this);
            // Returning here skips fragment creation, leaving cartFragment null.
            return;
        }
       
        boolean abort = ensureShippingAddress();
        if (abort) {
            // The new-address screen has already been started, so this activity closes rather than
            // show a cart without an address.
            finish();
            return;
        }
        
        cartFragment = new ShoppingCartFragment();
        
        // replace swaps any fragment already in R.id.frag for the new one.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.frag, cartFragment).commit();


        // Track opening "ShoppingCartActivity"
        CartChangeTracker.getInstance().trackScreen( CartChangeTracker.MarketCollectScreen.INDEX_SHOPPINGCART );

        // Track total photos
        FreePrintsAPI.getsInstance().trackGetSelectPhotoNumbers( Cart.getInstance().getCount(), "shopping_cart", new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject resultObj) {
                // Both callbacks only log; a null result is logged as an empty string.
                Logger2.logDebug("trackGetSelectPhotoNumbers-onSuccess", resultObj!=null?resultObj.toString():"");
            }
            
            @Override
            public void onFailed(JSONObject resultObj) {
                Logger2.logDebug("trackGetSelectPhotoNumbers-onFailed", resultObj!=null?resultObj.toString():"");
            }
        } );
    }
    
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // finish() follows onBackPressed() so the activity closes even if the back
                // handling did not finish it.
                finish();
                return true; // Consume event here
                
            default:
                break;
        }
        
        return false;
    }
    
    @Override
    protected void onPause() {
        unregisterPromoOverlayReceiver();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        SmartyStreetsAPIHelper.getsInstance().showDebugDialog(this);
        
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart");
            TrackerHelper.sendView(this, "sc_shopping_cart");
            TrackerHelper.sendView(this, "and_shopping_cart");
            TrackerHelper.sendView(this, "com_shopping_cart");
            // A "TrackedShoppingCart" entry in PromoOverlayLog marks that the CartGUID-Only view
            // was sent, so it goes out only on the first resume without that entry. The Upsell
            // event below is sent on every resume.
            if (PromoOverlayLog.getInstance().getLog("TrackedShoppingCart") == null) {
                TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart-CartGUID-Only");
                PromoOverlayLog.getInstance().addLog("TrackedShoppingCart", "true");
            }
            TrackerHelper.sendEvent(this, "Upsell", "CreateOrder-ShoppingCart", "CartGUID-Only", 1L);
        } catch (Exception e) {
            // A tracking failure only prints its stack trace, so the promo overlay and fragment
            // mode steps still run.
            e.printStackTrace();
        }
        
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        // Registered here and unregistered in onPause, so the receiver is active only while this
        // screen is in the foreground.
        registerPromoOverlayReceiver();
        super.onResume();
        
        
        // cartFragment is null when onCreate aborted early; otherwise the mode is reapplied on
        // every resume from the launching intent's action.
        if (cartFragment != null) {
            cartFragment.setMode(getAddressMode());
        }
    }
}
