/*
 * Shows the address review used to reprint a past order. onCreate reads the intent. The reprint
 * action supplies the original address id, the order id and the option ids. These go on to the
 * fragment's arguments, to the change-address intent and to each reprint request. Each resume
 * installs a new review fragment. A reprint starts from gotoNext, using the original or the
 * currently selected address. It can also start from goBack when request 101 returns a non-empty
 * address id. In that path, when there are no option ids and the selection equals the original
 * address, goBack warns and sends nothing. Codes 998 and 997 only refresh the fragment.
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

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

@SuppressLint({"NewApi", "ParserError"})
public class SelfServiceReviewAddressActivity extends FBYActivity {
  // An intent with this action keeps normal mode. The value equals ReviewAddressActivity's action
  // string.
  public static String reviewAction = "com.purplerain.shipingaddress.review.normal";

  private SelfServiceReviewAddressFragment selfServiceFragment = null;
  // ACTION_NORMAL unless the intent carries the reprint action. goBack does nothing in normal
  // mode.
  private ManageAddressActivity.Mode addressAction;
  // The order to reprint. changeAddress and both reprint requests pass it on. It stays null when
  // the intent lacks it.
  private String     selfServiceOrderId   = null;
  // The original order's address id. When set, it goes to the fragment, gotoNext prefers it over
  // the book's selection, and goBack compares it with the new selection.
  private String     preselectedAddressId = null;
  // When non-null, goBack skips the same-address check and the progress dialog and goes straight
  // to the reprint request.
  private String[]   optionIds            = null;

  private Context context;
  // Built on first use by showProgressDialog and reused afterwards.
  private ProgressDialog progressDialog;

  private ActionBar actionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      context = this;
      setContentView (R.layout.address_review_activity);
      NavigationHelper.CommonSetActionbarIcon(this);

      // Remove the keyboard automatically
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);

      setTitle(RegionConfig.getString(R.string.TXT_TITLE_REVIEW_ADDRESS));

      // This inner try only prints the trace. A failure while reading the intent keeps the
      // defaults set below and does not reach the error reporter.
      try {
        addressAction = ManageAddressActivity.Mode.ACTION_NORMAL;
        preselectedAddressId = null;

        Intent intent = getIntent();
        if (intent != null) {
          // The normal review action keeps ACTION_NORMAL. Only the reprint action fills the three
          // reprint fields.
          if (intent.getAction().equals(reviewAction)) {
            addressAction = ManageAddressActivity.Mode.ACTION_NORMAL;
          }
          else if (intent.getAction().equals(ManageAddressActivity.reprintAction)) {
            // Get the original self service address id
            preselectedAddressId = intent.getStringExtra(ManageAddressActivity.selfServiceAddressIdOriginalExtra);

            addressAction = ManageAddressActivity.Mode.ACTION_SELF_SERVICE_REPRINT;

            // Each extra is read only when its key is present, so a missing key leaves the field
            // null.
            if (intent.getExtras().containsKey("orderId")) {
              selfServiceOrderId = intent.getStringExtra("orderId");
            }

            if (intent.getExtras().containsKey("optionIds")) {
              optionIds = intent.getStringArrayExtra("optionIds");
            }
          }
        }
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }

    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
  }

  @Override
  protected void onResume() {
    // Start taplytics
    TrackerHelper.sendTaplyticsView(context, "Shipping Address - ReviewAddress");

    // Do replacement
    try {
      selfServiceFragment = new SelfServiceReviewAddressFragment();
      // The original id is passed to the fragment under the same extra key. With no id, the
      // fragment gets no arguments.
      if (preselectedAddressId != null) {
        Bundle args = new Bundle();
        args.putString(ManageAddressActivity.selfServiceAddressIdOriginalExtra, preselectedAddressId);
        selfServiceFragment.setArguments(args);
      }

      // Create an instance of the review fragment
      android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      // Replacing on each resume keeps selfServiceFragment equal to the fragment in the container.
      fragmentTransaction.replace(R.id.frag, selfServiceFragment);
      fragmentTransaction.commit();
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }

    // Show the overlay
    PromoOverlayController.getInstance().showPromoOverlayDialog(this);
    // Register the promotion overlay receiver.
    registerPromoOverlayReceiver();
    // Call super.
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Reset the page number in settings
    AppPreferences.instance().putInt("ShippingAddress_page_number", 0);
    // Unregister the promotion overlay receiver.
    unregisterPromoOverlayReceiver();
    // Call super.
    super.onPause();
  }

  // All the handler of the menu items
  // For back, just do native behavior.
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    try{
      int menuItemId = menuItem.getItemId();
      // Only home is handled, mapped to back. This screen's menu adds no items of its own.
      if (menuItemId ==  android.R.id.home) {
        onBackPressed ();
      }
    }
    catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
    // Return true
    return true;
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      super.onConfigurationChanged(newConfig);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
  }

  /** Activity result handler. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // 101 carries an address id under addressid_tosubmit. A non-empty id starts goBack, which
      // submits the address book's current selection rather than this id.
      case 101:
        if (data != null) {
          String addressId = data.getStringExtra("addressid_tosubmit");
          if (!TextUtils.isEmpty(addressId) && context != null) {
            ((SelfServiceReviewAddressActivity)context).goBack(addressId);
          }
        }
        break;
      // Both codes only refresh the fragment's selected address. Neither starts a reprint.
      case 998:
      case 997: {
        try {
          if (selfServiceFragment != null) {
            selfServiceFragment.refreshSelectedAddress();
          }
        }
        catch (Exception e) {
          ErrorReporter.sendExceptionToGA(e);
        }
        break;
      }
      default: {
        super.onActivityResult(requestCode, resultCode, data);
        break;
      }
    }
  }

  /**
   * The event triggered when the change address button is clicked.
   */
  public void changeAddress() {
    Intent intent = new Intent();
    intent.setClass(this, ManageAddressActivity.class);
    // Sends the reprint action together with the order id, the current selection's id as the
    // original address, and the option ids. Null values are put as they are.
    intent.setAction(ManageAddressActivity.reprintAction);

    // Get the reorder id
    intent.putExtra("orderId", selfServiceOrderId);

    Address address = Account.getAddressBook().getSelected();
    if (address != null)
      intent.putExtra(ManageAddressActivity.selfServiceAddressIdOriginalExtra, address.id);
    intent.putExtra("optionIds", optionIds);

    // Started without a request code, so its return never reaches onActivityResult here.
    startActivity(intent);

    // Animation
    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
  }

  /**
   * This is to be called with a new address id.
   * @param addressId the new address id
   */
  public void goBack(String addressId) {
    Address selectedAddress = Account.getAddressBook().getSelected();
    // Only these two modes submit. In this class addressAction is only ever normal or reprint, so
    // in practice the reprint intent enables it.
    if (addressAction == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS ||
        addressAction == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_REPRINT) {
      String oldAddressId = preselectedAddressId;

      // The same-address guard and the progress dialog apply only when no option ids came in.
      if (optionIds == null) {
        /** Show warning pop if old address and new address is same. */
        if((TextUtils.isEmpty(oldAddressId) == false) && (TextUtils.isEmpty(selectedAddress.id) == false)) {
          // Example: original id abc and selection ABC are equal ignoring case, so the warning
          // shows and no reprint is sent.
          if(oldAddressId.equalsIgnoreCase(selectedAddress.id)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
            builder.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                try {
                  dialog.dismiss();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // Returning here also skips the progress dialog.
            return;
          }
        }

        // Shown just before the request. showProgressDialog never shows a second dialog over the
        // first.
        showProgressDialog();
      }

      // Submits the selected address's id with the fixed type reprint. The addressId parameter
      // itself is not used.
      OrderActionHelper.getInstance().doReprintOrder(this, selfServiceOrderId, optionIds, selectedAddress.id, "reprint");
    }
  }

  /**
   * The method when clicking next button.
   */
  public void gotoNext() {
    Address address = null;

    if (selfServiceFragment != null) {
      // A known original address wins and is looked up among all addresses. Otherwise the address
      // book's current selection is used.
      if (!TextUtils.isEmpty(preselectedAddressId)) {
        address = Account.getAddressBook().findAddressByIDFromAllAddresses(preselectedAddressId);
      }
      else {
        address = Account.getAddressBook().getSelected();
      }
      // If no address is found, no request is sent and nothing else happens.
      if (address != null)
        OrderActionHelper.getInstance().doReprintOrder(this, selfServiceOrderId, optionIds, address.id, "reprint");
    }
  }

  private void showProgressDialog() {
    // Creates the dialog once. show is skipped while it is already visible, so repeated calls keep
    // a single dialog.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setMessage(getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
    }

    if (!progressDialog.isShowing())
      progressDialog.show();
  }

  // Returns the order id taken from a reprint intent, or null in normal mode.
  public String getSelfServiceOrderId() {
    return selfServiceOrderId;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds no items, so the menu holds only what the base class provides.
    return super.onCreateOptionsMenu(menu);
  }
}
