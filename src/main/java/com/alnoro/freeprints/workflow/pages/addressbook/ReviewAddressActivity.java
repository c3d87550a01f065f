/*
 * Runs the review-address screen. Each resume puts a new review fragment into the frag container.
 * The Next menu item, or a RESULT_OK return from the address manager, asks that fragment to
 * continue. gotoNext sends the user to the upload progress page while uploads are unfinished, or
 * otherwise to a shopping cart picked by the mode the upsell started from. Returns on request
 * codes 998 and 997 make the fragment refresh its selected address. onCreate, the menu handler and
 * the result handler send caught exceptions to the error reporter instead of letting them escape.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.planetart.fpes.R;

@SuppressLint({"NewApi", "ParserError"})
public class ReviewAddressActivity extends FBYActivity {
  public static String reviewAction = "com.purplerain.shipingaddress.review.normal";
  // Null until the first onResume, then replaced on each resume, so navigateNext and gotoNext
  // check it before use.
  private ReviewAddressFragment reviewFragment = null;
  private Context context;

  private ActionBar actionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      // Kept so onResume can pass this activity to the tracker as a Context.
      context = this;
      setContentView (R.layout.address_review_activity);
      NavigationHelper.CommonSetActionbarIcon(this);

      // Remove the keyboard automatically
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

      actionBar = getSupportActionBar();
      // The up arrow arrives in onOptionsItemSelected as android.R.id.home and is handled as back.
      actionBar.setDisplayHomeAsUpEnabled(true);

      setTitle(RegionConfig.getString(R.string.TXT_TITLE_REVIEW_ADDRESS));

      // Add one log
      Cart.getInstance().addAdditionaAddressLog("Returning Address View");
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
  }

  @Override
  protected void onResume() {
    // Start taplytics
    TrackerHelper.sendTaplyticsView(context, "Shipping Address - ReviewAddress");
    TrackerHelper.sendView(this, "sc_create_address");
    TrackerHelper.sendView(this, "and_create_address");
    TrackerHelper.sendView(this, "com_create_address");

    // Do replacement
    try {
      // A new fragment is committed on every resume, so reviewFragment always refers to the one
      // most recently placed in the container.
      reviewFragment = new ReviewAddressFragment();

      // Create an instance of the review fragment
      android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.frag, reviewFragment);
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

  // Pauses reset the saved page number to 0 and unregister the promo receiver that onResume
  // registers, which keeps each registration paired with one unregistration.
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
      // Treating home as back makes sure onBackPressed's clearing of the upsell selection also
      // runs for the up arrow.
      if (menuItemId ==  android.R.id.home) {
        onBackPressed ();
      } else if (menuItemId == R.id.navigate_next) {
        navigateNext();
      }
    }
    catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
    // Return true
    return true;
  }

  // Process event for click next button.
  private void navigateNext() {
    // Call fragment
    if (reviewFragment != null) {
      // Only forwards the request. If no fragment has been created yet, nothing happens.
      reviewFragment.NavigateNext();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      super.onConfigurationChanged(newConfig);
      // Every configuration change requests portrait orientation again.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } catch (Exception e) {
      ErrorReporter.sendExceptionToGA(e);
    }
  }

  /** Activity result handler. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 998 returns from changeAddress and 997 from either cart started in gotoNext. Any other code
    // goes to the base class.
    switch (requestCode) {
      case 998: {
        try {
          if (reviewFragment != null) {
            // The refresh runs whatever the result code, so the shown address matches the current
            // selection even after a cancel.
            reviewFragment.refreshSelectedAddress();
          }
          if (resultCode == RESULT_OK) {
            // Only RESULT_OK moves on as if Next had been pressed. Any other result leaves the
            // user here with the refreshed address.
            navigateNext();
          }
        }
        catch (Exception e) {
          ErrorReporter.sendExceptionToGA(e);
        }
        break;
      }
      case 997: {
        try {
          if (reviewFragment != null) {
            reviewFragment.refreshSelectedAddress();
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

  // The event triggered when the change address button is clicked.
  public void changeAddress() {
    Intent intent = new Intent();
    intent.setClass(this, ManageAddressActivity.class);
    intent.setAction(ManageAddressActivity.normalAction);
    // Code 998 sends the return to onActivityResult, which refreshes the fragment and continues on
    // RESULT_OK.
    startActivityForResult(intent, 998);
    // Animation
    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
  }

  // The method when clicking next button.
  public void gotoNext() {
    if (reviewFragment != null) {
      /* Uploads not finished yet: show the uploading progress page, otherwise open the shopping cart. */
      Cart cart = Cart.getInstance();
      if(!cart.isUploadAllDone()) {
        /* User can see uploading progress page. */
        Intent intent = new Intent();
        if(UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) {
          // Only a new order passes the incoming jumpParam bundle to the progress page. Other
          // order types start it without extras.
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
        // Example: mode deeplink or drawer copies four values out of jumpParam into top-level
        // extras and opens the upsell cart. Any other mode opens the regular cart with no extras.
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
            // Both carts are started with 997, so coming back only refreshes the fragment's
            // selected address.
            startActivityForResult(intent, 997);
            // Animation
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            break;
          default:
            intent.setClass(this, ShoppingCartActivity.class);
            startActivityForResult(intent, 997);
            // Animation
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            break;
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Clears the upsell manager's selected item before leaving, whether back came from the
    // hardware key or the up arrow.
    UpsellManager.getInstance().cleanSelectedItem();
    super.onBackPressed();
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
