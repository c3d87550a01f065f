/*
 * Hosts address verification and correction. The VerifyAddressMode extra picks the title, and on
 * each resume it decides whether a verify fragment or an update fragment fills the frag container.
 * Each fragment is created once per activity instance and reused across resumes. A new intent is
 * stored and the activity is recreated, so the mode is read again. Home and Next set the
 * verify_address_active preference to 1. Next is forwarded to the verify fragment or, in the two
 * update modes, to the update fragment. gotoNext opens the upload progress page or a shopping cart
 * and then finishes this screen.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.planetart.fpes.R;

public class VerifyAddressActivity extends FBYActivity {
  /**
   * Only the fragment matching addressMode is created. The other one stays null for the life of
   * the instance.
   */
  private VerifyAddressFragment verifyFragment = null;
  private AddressUpdateFragment updateFragment = null;
  private Context context;
  /**
   * UPDATE_ADDRESS applies when the intent has no extras. Extras without the VerifyAddressMode key
   * make this null, and null is then treated like any non-verify mode.
   */
  private AddressMode addressMode = AddressMode.UPDATE_ADDRESS;

  public enum Address2Status {
    NEED_ADDRESS2,
    NEED_ADDRESS2_NO_OTHER_ERROR,
    NORMAL_ADDRESS2
    }

  /**
   * Only VERIFY_ADDRESS selects the verify title and fragment. The other three modes use the
   * update fragment, and navigateNext does not forward CORRECT_ADDRESS.
   */
  public enum AddressMode {
    VERIFY_ADDRESS,
    UPDATE_ADDRESS,
    UPDATE_ADDRESS_MISSING,
    CORRECT_ADDRESS
    }

  private ActionBar actionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      AndroidUtils.hideSoftKeyboard(this, this.getCurrentFocus());
      context = this;
      setContentView (R.layout.activity_verify_address);
      NavigationHelper.CommonSetActionbarIcon(this);

      // Remove the keyboard automatically
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

      actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);

      // Get some extras
      Intent intent = getIntent();
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        addressMode = (AddressMode) bundle.getSerializable("VerifyAddressMode");
      }

      // Example: VERIFY_ADDRESS gets the verify title. UPDATE_ADDRESS, the other modes or null get
      // the error title.
      setTitle(addressMode == AddressMode.VERIFY_ADDRESS ? RegionConfig.getString(R.string.VERIFY_ADDRESS_VERIFY_TITLE) : RegionConfig.getString(R.string.VERIFY_ADDRESS_ERROR_TITLE));
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
  }

  /**
   * The new intent is stored, so onCreate runs again and re-reads its mode from getIntent().
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Recreate actually
    recreate();
  }

  @Override
  protected void onResume() {
    // Asks the address lookup helper to show its debug dialog on every resume.
    SmartyStreetsAPIHelper.getsInstance().showDebugDialog(this);

    // Start taplytics
    TrackerHelper.sendTaplyticsView(context, "Shipping Address - ReviewAddress");

    // Do replacement
    try {
      android.support.v4.app.FragmentTransaction fragmentTransaction;
      // Create an instance of the review fragment
      if (addressMode == AddressMode.VERIFY_ADDRESS) {
        // Created only if absent, so later resumes commit the same instance again.
        if (verifyFragment == null) {
          verifyFragment = new VerifyAddressFragment();
        }
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frag, verifyFragment);
      } else {
        if (updateFragment == null) {
          updateFragment = new AddressUpdateFragment();
        }
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frag, updateFragment);
      }
      // A single commit covers whichever branch ran.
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
    super.onPause();
  }

  // All the handler of the menu items
  // For back, just do native behavior.
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    try{
      int menuItemId = menuItem.getItemId();
      if (menuItemId ==  android.R.id.home) {
        // Home and Next both set verify_address_active to 1 before acting. Other items leave it
        // unchanged.
        AppPreferences.instance().putInt("verify_address_active", 1);
        onBackPressed ();
        return true;
      } else if (menuItemId == R.id.navigate_next) {
        AppPreferences.instance().putInt("verify_address_active", 1);
        navigateNext();
        return true;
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

  /* navigate next */
  private void navigateNext() {
    // CORRECT_ADDRESS and a null mode match neither branch, so Next does nothing in them.
    if (addressMode == AddressMode.VERIFY_ADDRESS && verifyFragment != null) {
      verifyFragment.NavigateNext();
    }
    else if ((addressMode == AddressMode.UPDATE_ADDRESS || addressMode == AddressMode.UPDATE_ADDRESS_MISSING) && updateFragment != null) {
      updateFragment.NavigateNext();
    }
  }

  /**
   * The event triggered when the change address button is clicked.
   */
  public void changeAddress(boolean setResultCode) {
    if (setResultCode) {
      // Result code 10 is set only when the caller asks for it. Either way the screen closes.
      setResult(10);
    }

    onBackPressed();
    finish();
  }

  public void gotoNext() {
    // The keyboard is hidden before this screen hands off and finishes.
    AndroidUtils.hideSoftKeyboard(this, this.getCurrentFocus());

    /* Uploads not finished yet: show the uploading progress page, otherwise open the shopping cart. */
    if(!Cart.getInstance().isUploadAllDone()) {
      /* User can see uploading progress page. */
      Intent intent = new Intent();
      // Only a new order passes jumpParam through to the progress page.
      if(UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) {
        Bundle bundle = getIntent().getBundleExtra("jumpParam");
        if(bundle != null) {
          intent.putExtra("jumpParam", bundle);
        }
      }
      intent.setClass(this, FBYUploadingProgressActivity.class);
      this.startActivity(intent);
      // Animation
      overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }
    else {
      /** Display the shopping cart matching where the upsell was started from. */
      Intent intent = new Intent();
      // Unlike ReviewAddressActivity, the default branch marks isNewUser and starts the cart
      // without a request code.
      switch(UpsellManager.getInstance().getUpsellFrom().getMode()) {
        case "deeplink":
        case "drawer":
          Bundle bundle = getIntent().getBundleExtra("jumpParam");
          if(bundle != null) {
            intent.putExtra("INTENT_PARAM_PRODUCT", bundle.getSerializable("INTENT_PARAM_PRODUCT"));
            intent.putExtra("INTENT_PARAM_ORDER_ID", bundle.getSerializable("INTENT_PARAM_ORDER_ID"));
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
            intent.putExtra("PayMethod", bundle.getSerializable("PayMethod"));
          }
          intent.setClass(this, UpsellShoppingCartActivity.class);
          // 997 has no case in this onActivityResult, and the screen finishes just below.
          startActivityForResult(intent, 997);
          // Animation
          overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
          break;
        default:
          intent.putExtra("isNewUser", true);
          intent.setClass(this, ShoppingCartActivity.class);
          startActivity(intent);
          // Animation
          overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
          break;
      }
    }

    // Every path ends here, so this screen is closed once the next one is started.
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 998: {
        try {
          // The refresh goes to the fragment for the current mode. A null mode counts as a
          // non-verify mode here.
          if (addressMode == AddressMode.VERIFY_ADDRESS) {
            if (verifyFragment != null) {
              verifyFragment.refreshSelectedAddress();
            }
          }
          else {
            if (updateFragment != null) {
              updateFragment.refreshSelectedAddress();
            }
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    if(RegionConfig.isFR()) {
      // The French region labels the item with the continue string. All other regions use the Next
      // string.
      NavigationHelper.CommonMenuCreation(menu, R.string.commmon_continue, -1);
    }
    else {
      NavigationHelper.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
    }
    return super.onCreateOptionsMenu(menu);
  }
}
