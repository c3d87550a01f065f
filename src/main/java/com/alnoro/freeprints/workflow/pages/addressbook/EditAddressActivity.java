/*
 * Hosts an address form fragment and decides what happens once an address is submitted, based on a
 * mode taken from the launching intent's action in onCreate. In new-user mode the address goes
 * into the cart, can be checked by an address-validation helper, and the user then moves to the
 * upload-progress, upsell-cart or cart screen. Every other mode posts the address to the server,
 * and onPostResult reads the JSON reply to update the address book and finish with a mode-specific
 * result. The fragment is rebuilt in each onResume. The activity calls its NavigateNext from the
 * menu, and gotoNext and setDirty are its public hooks. progressDialog is shared: it is shown
 * before each async call and dismissed in that call's callbacks.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.SmartyStreetsAPIHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for entering or editing a shipping address. It implements the error-dialog listener only
 * to close that dialog on its positive button.
 */
@SuppressLint({"NewApi", "ParserError"})
public class EditAddressActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {
   // Each value matches one action string below, through onCreate. ACTION_NEW_USER is the only
   // mode that stores the address in the cart rather than posting it through asyncEditAddresses.
   public static enum AddressMode {
      ACTION_NEW_ADDRESS,
      ACTION_EDIT_ADDRESS,
      ACTION_NEW_USER,
      ACTION_SELFSERVICE_NEW_ADDRESS,
      ACTION_SELFSERVICE_EDIT_ADDRESS,
      ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS,
      ACTION_SELFSERVICE_REORDER_NEW_ADDRESS;
   }

   // Intent actions compared with equals in onCreate. An action that matches none of them keeps
   // mode at its ACTION_NEW_USER default.
   public static String newAddressAction = "com.purplerain.shipingaddress.newaddress";
   public static String editAddressAction = "com.purplerain.shipingaddress.editaddress";
   public static String newUserAction = "com.purplerain.shipingaddress.newuser";
   public static String selfServiceNewAddressAction = "com.purplerain.shipingaddress.selfservice_newaddress";
   public static String selfServiceReprintNewAddressAction = "com.purplerain.shipingaddress.selfservice_reprint_newaddress";
   public static String selfServiceEditAddressAction = "com.purplerain.shipingaddress.selfservice_editaddress";
   public static String selfServiceReorderNewAddressAction = "com.purplerain.shipingaddress.selfservice_reorder_newaddress";
   private String orderId;
   private ActionBar actionBar = null;
   protected MenuItem submitMenuItem;
   private AsyncTask<String,Void,JSONObject> pendingTask = null;
   // Replaced with a new instance on every onResume. gotoNext, onOptionsItemSelected and
   // onPostResult check it for null before use.
   protected EditAddressFragment addressBookFragment = null;
   private Context context;
   // Created in resetAccountInformation and dismissed and cleared in
   // getCurrentPhotoBookUploadAllDone, so those two calls come in pairs.
   protected ProgressDialog changeInfoDialog;
   // Created with the activity, so showErrorMsg's posts run on the thread that built the activity.
   protected Handler handler = new Handler();
   protected AddressMode mode = AddressMode.ACTION_NEW_USER;
   private boolean isReorder = false;
   // Set only by onActivityResult: true after result 10 from request 111, false after any other
   // request or result except 11.
   public boolean addressVerified = false;
   // Shared by gotoNext and asyncEditAddresses, which show it, and by dismissProgressDialog and
   // onPostResult, which close it.
   protected ProgressDialog progressDialog = null;
   // Stays false in new-user mode because setDirty ignores it there. In other modes onResume uses
   // it to enable submitMenuItem.
   protected boolean dirty = false;
   // Copies each non-empty field of the helper's validation address into preferences under the
   // shippingaddress_ keys. Empty fields leave the stored value untouched, so a partial result
   // merges with what was saved before. A null address does nothing, and exceptions are reported,
   // not rethrown.
   private void applyValidatedAddress() {
      Address address = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
      if (address != null) {
         try {
            if (!TextUtils.isEmpty(address.firstName)) {
               AppPreferences.instance().putString("shippingaddress_first_name", address.firstName);
            }

            if (!TextUtils.isEmpty(address.lastName)) {
               AppPreferences.instance().putString("shippingaddress_last_name", address.lastName);
            }

            if (!TextUtils.isEmpty(address.address1)) {
               AppPreferences.instance().putString("shippingaddress_address_line1", address.address1);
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
               return;
            }
         } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            ErrorReporter.sendExceptionToGA(e);
         }

      }
   }
   // Chooses the next screen after a new-user address is saved. Unfinished uploads always come
   // first, and the upsell source only matters once uploads are done.
   private void navigateAfterSave() {
      Intent intent;
      if (!Cart.getInstance().isUploadAllDone()) {
         Bundle bundle = null;
         intent = new Intent();
         // jumpParam is passed on whole, and only for NEW_ORDER upsells. Other upsell types reach
         // the progress screen without it.
         if (UpsellManager.getInstance().getUpsellOrderType() == UpsellManager.UpsellOrderType.NEW_ORDER) {
            bundle = this.getIntent().getBundleExtra("jumpParam");
            if (bundle != null) {
               intent.putExtra("jumpParam", bundle);
            }
         }

         intent.setClass(this, FBYUploadingProgressActivity.class);
         this.startActivity(intent);
         this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
      } else {
         intent = new Intent();
         // "deeplink" and "drawer" open the upsell cart for request 997, with four values taken
         // out of jumpParam. Any other mode opens the regular cart flagged isNewUser.
         switch (UpsellManager.getInstance().getUpsellFrom().getMode()) {
            case "deeplink":
            case "drawer":
               Bundle bundle = this.getIntent().getBundleExtra("jumpParam");
               if (bundle != null) {
                  intent.putExtra("INTENT_PARAM_PRODUCT", bundle.getSerializable("INTENT_PARAM_PRODUCT"));
                  intent.putExtra("INTENT_PARAM_ORDER_ID", bundle.getSerializable("INTENT_PARAM_ORDER_ID"));
                  intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
                  intent.putExtra("PayMethod", bundle.getSerializable("PayMethod"));
               }

               intent.setClass(this, UpsellShoppingCartActivity.class);
               this.startActivityForResult(intent, 997);
               break;
            default:
               intent.putExtra("isNewUser", true);
               intent.setClass(this, ShoppingCartActivity.class);
               this.startActivity(intent);
         }

         this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
      }
   }
 
   // Dismisses only a dialog that is showing. Exceptions are swallowed so that a callback arriving
   // after the window is gone does not crash.
   private void dismissProgressDialog() {
      try {
         if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            return;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }

   }

   // Posts the address to the server behind a non-cancelable dialog. On failure the dialog is
   // closed and the server's message is shown in a toast. On success onEditAddressSuccess takes
   // over, and its onPostResult closes the dialog.
   public void asyncEditAddresses(final Address address) {
      try {
         this.progressDialog = new ProgressDialog(this);
         this.progressDialog.setMessage(RegionConfig.getString(R.string.TXT_LOADING));
         this.progressDialog.setCancelable(false);
         this.progressDialog.show();
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }

      HashMap<String,String> postData = new HashMap<>();
      // The country key carries the region's language code and is added before the address writes
      // its own fields into the same map.
      postData.put("country", RegionConfig.getLanguageCode());
      address.writeToPostData(postData);
      FreePrintsAPI.getsInstance().saveAddressUrl(postData, new FreePrintsAPI.APICallBack() {
         @Override
         public void onFailed(JSONObject response) {
            EditAddressActivity.this.dismissProgressDialog();
            CustomToast.makeText(EditAddressActivity.this, response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
         }

         @Override
         public void onSuccess(JSONObject response) {
            EditAddressActivity.this.onEditAddressSuccess(address, response);
         }
      });
   }

   // Runs on every onResume, so the view events repeat each time the screen comes back. New users
   // send three screen views and a dimension event valued FirstLaunch or New, depending on the
   // app's first-launch flag. Every other mode sends Returning.
   protected void doTrack() {
      if(this.mode == AddressMode.ACTION_NEW_USER) {
         TrackerHelper.sendView(this,"sc_create_address");
         TrackerHelper.sendView(this,"and_create_address");
         TrackerHelper.sendView(this,"com_create_address");
         TrackerHelper.doGADimensionByEvent(PurpleRainApp.getLastInstance().firstLaunch?TrackerHelper.DimensionValue.FirstLaunch:TrackerHelper.DimensionValue.New, "Dimension", "Shipping Address - New User", "", 1L);
         TrackerHelper.sendTaplyticsView(this.context, "Shipping Address - New User");
      } else {
         TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Shipping Address - Returning User", "", 1L);
         TrackerHelper.sendTaplyticsView(this.context, "Shipping Address - Returning User");
      }

   }

   // Continues after an account-info change, from both its success and failure callbacks. It
   // closes changeInfoDialog, then opens upload progress or the cart, without the upsell or
   // jumpParam handling of navigateAfterSave.
   protected void getCurrentPhotoBookUploadAllDone() {
      this.changeInfoDialog.dismiss();
      this.changeInfoDialog = null;
      Intent intent;
      if (!Cart.getInstance().isUploadAllDone()) {
    	  intent = new Intent();
    	  intent.setClass(this, FBYUploadingProgressActivity.class);
       } else {
    	  intent = new Intent();
    	  intent.setClass(this, ShoppingCartActivity.class);
       }
      this.startActivity(intent);
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
   }

   public EditAddressActivity.AddressMode getMode() {
      return this.mode;
   }

   // Called when the form is submitted. In new-user mode the address is saved to the cart first.
   // Then updateAccount sends newInfo to the account service, or, for a US region with correction
   // enabled remotely, the address is validated, or otherwise the user moves on at once. Other
   // modes post to the server. Each branch adds an entry to the cart's address log.
   public void gotoNext(boolean updateAccount, final String newInfo, final Address address) {
      if (this.addressBookFragment != null) {
         if (this.mode == EditAddressActivity.AddressMode.ACTION_NEW_USER) {
            Cart.getInstance().addAdditionaAddressLog("ACTION_NEW_USER_YES");

            try {
               this.addressBookFragment.saveToCart(address);
               if (updateAccount) {
                  Cart.getInstance().addAdditionaAddressLog("bupdate_resetAccountInformation");
                  this.resetAccountInformation(newInfo);
               } else {
                  Cart.getInstance().addAdditionaAddressLog("isUS:" + String.valueOf(RegionConfig.isUS()));
                  Cart.getInstance().addAdditionaAddressLog("isAddressCorrectionEnabled:" + String.valueOf(RemoteConfig.enableSmartystreets()));
                  if (RegionConfig.isUS() && RemoteConfig.enableSmartystreets()) {
                     try {
                        // This dialog stays open until one of gotoValidateAddress's callbacks
                        // dismisses it.
                        this.progressDialog = new ProgressDialog(this);
                        this.progressDialog.setMessage(RegionConfig.getString(R.string.TXT_PAYMENT_PROCESSING));
                        this.progressDialog.setCancelable(false);
                        this.progressDialog.show();
                     } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                     }

                     this.gotoValidateAddress(address);
                     return;
                  }

                  this.navigateAfterSave();
                  Cart.getInstance().addAdditionaAddressLog("normalGoNext-withoutSmartyStreets");
                  return;
               }
            } catch (Exception e) {
               ThrowableExtension.printStackTrace(e);
               return;
            }
         } else {
            Cart.getInstance().addAdditionaAddressLog("ACTION_NEW_USER_NO");
            this.asyncEditAddresses(address);
         }
      } else {
         // With no fragment nothing is saved or sent, and only the log entry records the attempt.
         Cart.getInstance().addAdditionaAddressLog("m_editFragment_null");
      }

   }

   // If validation fails, the flow goes on with the address as entered. A CORRECT_ADDRESS result
   // replaces the cart's address with the corrected one, records both versions, navigates on and
   // then tracks the result with "none". Any other result opens the verify screen for request 111,
   // with jumpParam passed on, and its answer comes back in onActivityResult.
   public void gotoValidateAddress(Address address) {
      SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(address, true, new SmartyStreetsAPIHelper.APICallBack() {
         @Override
         public void onFailed(JSONObject response) {
            EditAddressActivity.this.dismissProgressDialog();
            Cart.getInstance().addAdditionaAddressLog("normalGoNext-onFailed");
            EditAddressActivity.this.navigateAfterSave();
         }

         @Override
         public void onSuccess(VerifyAddressActivity.AddressMode verifyMode, VerifyAddressActivity.Address2Status address2Mode) {
            EditAddressActivity.this.dismissProgressDialog();
            if(verifyMode == VerifyAddressActivity.AddressMode.CORRECT_ADDRESS) {
               EditAddressActivity.this.applyValidatedAddress();
               // The corrected address is stored twice: as the shipping address and as the cart's
               // corrected address, with the original kept beside it.
               Cart.getInstance().putShippingAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
               Cart.getInstance().setCorrectedAccepted(true);
               Cart.getInstance().setOrignalAddress(SmartyStreetsAPIHelper.getsInstance().getOrgAddress());
               Cart.getInstance().setCorrectedAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
               EditAddressActivity.this.navigateAfterSave();
               SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(), "none", Cart.getInstance().getGuid()); 
            } else {
               Intent intent = new Intent();
               Bundle bundle = EditAddressActivity.this.getIntent().getBundleExtra("jumpParam");
               if (bundle != null) {
                  intent.putExtra("jumpParam", bundle);
               }

               intent.setClass(EditAddressActivity.this, VerifyAddressActivity.class);
               intent.putExtra("VerifyAddressMode", verifyMode);
               intent.putExtra("Address2Mode", address2Mode);
               // CLEAR_TOP reuses a verify screen that is already on the stack instead of stacking
               // a second one.
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               EditAddressActivity.this.startActivityForResult(intent, 111);
               EditAddressActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
         }
      });
   }

   // Result 10 from request 111 applies the validated address and sets addressVerified. Result 11
   // applies it but leaves the flag as it was. Anything else, including the upsell cart's request
   // 997, clears the flag.
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 111 && resultCode == 10) {
         this.applyValidatedAddress();
         this.addressVerified = true;
      } else if(requestCode == 111 && resultCode == 11) {
         this.applyValidatedAddress();
      } else {
         this.addressVerified = false;
      }

   }

   // Assumes onResume has already built the fragment. Hides the keyboard and drops any upsell
   // selection before the default back handling.
   @Override
   public void onBackPressed() {
      this.addressBookFragment.cleanSoftKeyboard();
      UpsellManager.getInstance().cleanSelectedItem();
      super.onBackPressed();
   }

   // Pins the orientation again after every configuration change. Failures are only logged.
   @Override
   public void onConfigurationChanged(Configuration configuration) {
      try {
         super.onConfigurationChanged(configuration);
         this.setRequestedOrientation(1);
      } catch (Exception e) {
         ErrorReporter.error(e.toString());
      }

   }
   // Derives mode from the intent action and then sets the title and log entry for the mode group.
   // Only the self-service new and reprint modes read orderId, which onPostResult later passes to
   // doChangeAddress. If anything throws, it is reported and setup stops at that step.
   @Override
   public void onCreate(Bundle savedInstanceState) {
      try {
         super.onCreate(savedInstanceState);
         this.context = this;
         this.setContentView(R.layout.address_edit_activity);
         NavigationHelper.CommonSetActionbarIcon(this);
         Intent intent = this.getIntent();
         this.isReorder = intent.getBooleanExtra("isReorder", false);
         if (intent != null) {
            if (intent.getAction().equals(newAddressAction)) {
               this.mode = AddressMode.ACTION_NEW_ADDRESS;
            } else if (intent.getAction().equals(editAddressAction)) {
               this.mode = AddressMode.ACTION_EDIT_ADDRESS;
            } else if (intent.getAction().equals(newUserAction)) {
               this.mode = AddressMode.ACTION_NEW_USER;
            } else if (intent.getAction().equals(selfServiceNewAddressAction)) {
               this.mode = AddressMode.ACTION_SELFSERVICE_NEW_ADDRESS;
            } else if (intent.getAction().equals(selfServiceEditAddressAction)) {
               this.mode = AddressMode.ACTION_SELFSERVICE_EDIT_ADDRESS;
            } else if (intent.getAction().equals(selfServiceReprintNewAddressAction)) {
               this.mode = AddressMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS;
            } else if (intent.getAction().equals(selfServiceReorderNewAddressAction)) {
               this.mode = AddressMode.ACTION_SELFSERVICE_REORDER_NEW_ADDRESS;
            }
         }
         this.getWindow().setSoftInputMode(2);
         this.actionBar = this.getSupportActionBar();
         this.actionBar.setDisplayHomeAsUpEnabled(true);
         // The four "new address" modes share one title. The two edit modes share another.
         // New-user mode gets the shipping title.
         if (this.mode == AddressMode.ACTION_NEW_ADDRESS || this.mode == AddressMode.ACTION_SELFSERVICE_NEW_ADDRESS  || this.mode == AddressMode.ACTION_SELFSERVICE_REORDER_NEW_ADDRESS || this.mode == AddressMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS) {
            this.setTitle(RegionConfig.getString(R.string.TXT_TITLE_NEW_ADDRESS));
            Cart.getInstance().addAdditionaAddressLog("New Shipping Address View Opened");
         } else if (this.mode == AddressMode.ACTION_EDIT_ADDRESS || this.mode == AddressMode.ACTION_SELFSERVICE_EDIT_ADDRESS) {
            this.setTitle(RegionConfig.getString(R.string.TXT_TITLE_EDIT_ADDRESS));
            Cart.getInstance().addAdditionaAddressLog("Edit Shipping Address View Opened");
         } else if (this.mode == AddressMode.ACTION_NEW_USER) {
            this.setTitle(RegionConfig.getString(R.string.TXT_SHIPPING_TITLE));
            Cart.getInstance().addAdditionaAddressLog("New user Shipping Address View Opened");
         }
         if (this.mode == AddressMode.ACTION_SELFSERVICE_NEW_ADDRESS || this.mode == AddressMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS) {
            this.orderId = this.getIntent().getStringExtra("orderId");
         }
      } catch (Exception e) {
         ErrorReporter.sendExceptionToGA(e);
      }

   }
 
   // Adds one always-shown item whose id is also its title resource, which is how
   // onOptionsItemSelected recognises it. For example, an FR region in ACTION_EDIT_ADDRESS gets id
   // commmon_continue, stored in submitMenuItem. ACTION_SELFSERVICE_NEW_ADDRESS switches it to the
   // submit label. In new-user mode the item is never stored, so dirty tracking cannot disable it.
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      int titleId;
      if(RegionConfig.isFR()) {
         titleId = R.string.commmon_continue;
      } else {
         titleId = R.string.navigate_next;
      }

      MenuItem item;
      if(this.mode == EditAddressActivity.AddressMode.ACTION_NEW_USER) {
         item = menu.add(0, titleId, 0, titleId);
      } else {
         if(this.mode == EditAddressActivity.AddressMode.ACTION_SELFSERVICE_NEW_ADDRESS) {
            titleId = R.string.TXT_SUBMIT_CAPITAL;
         }

         this.submitMenuItem = menu.add(0, titleId, 0, titleId);
         item = this.submitMenuItem;
      }

      item.setShowAsAction(2);
      return super.onCreateOptionsMenu(menu);
   }

   // Cancels any pending task. For a reorder, every destroy records the reorder reason for the
   // cart and then clears the cart items.
   @Override
   protected void onDestroy() {
      try {
         if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
         }
      } catch (Exception e) {
         ErrorReporter.error(e.toString());
      }

      if (this.isReorder) {
         CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_REORDER);
         PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
      }

      super.onDestroy();
   }

   @Override
   public void onDialogPositiveClick(DialogFragment dialog) {
      dialog.dismiss();
   }

   // Stores the address in the cart before the reply is checked, so the cart keeps it even when
   // the server reports failure.
   protected void onEditAddressSuccess(Address address, JSONObject response) {
      Cart.getInstance().putShippingAddress(address);
      this.onPostResult(response);
   }

   // Home acts as back. The next/continue and save/submit ids disable the item, run the fragment's
   // NavigateNext and enable it again right away, because NavigateNext returns before any async
   // work ends. Every other id goes to the shared menu handler. The method returns true in every
   // case, even after an exception.
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      try {
         if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
         }

         if(item.getItemId() != R.string.navigate_next && item.getItemId() != R.string.commmon_continue) {
            if(item.getItemId() != R.string.TXT_SAVE && item.getItemId() != R.string.TXT_SUBMIT_CAPITAL) {
               NavigationHelper.CommangMenuOperation(this.context, this, 0, item);
            } else {
               item.setEnabled(false);
               if(this.addressBookFragment != null) {
                  this.addressBookFragment.NavigateNext();
               }

               item.setEnabled(true);
            }

            return true;
         }

         item.setEnabled(false);
         if (this.addressBookFragment != null) {
            this.addressBookFragment.NavigateNext();
         }

         item.setEnabled(true);
      } catch (Exception e) {
         ErrorReporter.sendExceptionToGA(e);
         return true;
      }

      return true;
   }


   // Paired with the receiver registration in onResume.
   @Override
   protected void onPause() {
      this.unregisterPromoOverlayReceiver();
      super.onPause();
   }

   // A null reply or a reply with result false shows an error dialog, and a missing "result" key
   // throws into the generic error. On success it reloads and saves the address book from
   // "addresses" when present, selects updatedID, and, outside new-user mode, finishes with a
   // mode-specific result. For example, self-service edit with updatedID "A" returns RESULT_OK
   // with addressid_tosubmit "A". An empty ID falls through to a plain RESULT_OK.
   protected void onPostResult(JSONObject postResult) {
      try {
         if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }

      if (postResult == null) {
         this.showErrorMsg(null);
      } else {
         try {
            if (!postResult.getBoolean("result")) {
               this.showErrorMsg(postResult.getString("message"));
            } else {
               JSONArray addresses;
               if(postResult.has("addresses")) {
                  addresses = postResult.getJSONArray("addresses");
                  Account.getAddressBook().loadByJSONArray(addresses);
                  Account.getAddressBook().save();
               }
 
               String updatedId = null;

               // Kept in its own try so that a failed selection does not abort success handling.
               // updatedId can be set even when the selection fails.
               try {
                  if(postResult.has("updatedID")) {
                     updatedId = postResult.getString("updatedID");
                     Account.getAddressBook().setSelectedByID(updatedId);
                  }
               } catch (Exception e) {
            	   ThrowableExtension.printStackTrace(e);
               }

               if(this.addressBookFragment != null) {
                  this.addressBookFragment.cleanSoftKeyboard();
               }

               if(this.mode != EditAddressActivity.AddressMode.ACTION_NEW_USER) {
                  Intent resultIntent;
                  if(this.mode == EditAddressActivity.AddressMode.ACTION_SELFSERVICE_EDIT_ADDRESS 
                		  && !TextUtils.isEmpty(updatedId)) {
                	 resultIntent = new Intent();
                     resultIntent.putExtra("addressid_tosubmit", updatedId);
                     this.setResult(RESULT_OK, resultIntent);
                   } else if(this.mode == EditAddressActivity.AddressMode.ACTION_SELFSERVICE_NEW_ADDRESS 
                		   && !TextUtils.isEmpty(updatedId)) {
                	  // Hands the order change to the helper and returns without finishing this
                	  // activity.
                	  OrderActionHelper.getInstance().doChangeAddress(this, this.orderId, updatedId);
                	  return;
                   } else if(this.mode == EditAddressActivity.AddressMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS 
                		   && !TextUtils.isEmpty(updatedId)) {
                     resultIntent = new Intent();
                     resultIntent.putExtra("addressid_tosubmit", updatedId);
                     this.setResult(RESULT_OK, resultIntent);
                   } else if(this.mode == EditAddressActivity.AddressMode.ACTION_SELFSERVICE_REORDER_NEW_ADDRESS 
                		   && !TextUtils.isEmpty(updatedId)) {
                	   // Reads the entry selected by setSelectedByID above, puts it in the cart
                	   // and opens the cart with the duplicate action before finishing.
                	   Address selected = Account.getAddressBook().getSelected();
                       Cart.getInstance().putShippingAddress(selected);
                       Intent cartIntent = new Intent();
                       cartIntent.setClass(this, ShoppingCartActivity.class);
                       cartIntent.setAction(ManageAddressActivity.duplicateAction);
                       this.startActivity(cartIntent);
                       this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                   } else {
                	   this.setResult(RESULT_OK);
                   }

                   this.finish();
                   return;
               } 
            }
         } catch (Exception e) {
            this.showErrorMsg(null);
         }
      }
   }


   // Sends tracking, then swaps a new form fragment into R.id.frag on every resume. The null check
   // on submitMenuItem covers a menu that has not been built yet. Outside new-user mode, submit is
   // enabled exactly when dirty is true.
   @Override
   protected void onResume() {
      this.doTrack();

      try {
         this.addressBookFragment = new EditAddressFragment();
         this.getSupportFragmentManager().beginTransaction().replace(R.id.frag, this.addressBookFragment).commit();
      } catch (Exception e) {
         ErrorReporter.sendExceptionToGA(e);
      }

      try {
         if (this.mode != AddressMode.ACTION_NEW_USER && this.submitMenuItem != null) {
            this.submitMenuItem.setEnabled(this.dirty);
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }

      PromoOverlayController.getInstance().showPromoOverlayDialog(this);
      this.registerPromoOverlayReceiver();
      super.onResume();
   }

   // Sends the account's email and names with newInfo, leaving the other fields empty. Both
   // outcomes continue to getCurrentPhotoBookUploadAllDone, so navigation goes ahead even if the
   // update fails, with a toast in that case. If the call throws synchronously, the dialog stays
   // open.
   protected void resetAccountInformation(String newInfo) {
      try {
         this.changeInfoDialog = new ProgressDialog(this);
         this.changeInfoDialog.setTitle(R.string.DLG_TITLE_CHANGING);
         this.changeInfoDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
         this.changeInfoDialog.show();
         FreePrintsAPI.getsInstance().changeInfo(Account.getEmail(), "", "", Account.getAccountFirstName(), Account.getAccountLastName(), newInfo, "", new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject response) {
               CustomToast.makeText(EditAddressActivity.this, response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
               EditAddressActivity.this.getCurrentPhotoBookUploadAllDone();
            }

            @Override
            public void onSuccess(JSONObject response) {
               EditAddressActivity.this.getCurrentPhotoBookUploadAllDone();
            }
         });
      } catch (Exception e) {
         ErrorReporter.sendExceptionToGA(e);
      }

   }

   // Ignored in new-user mode. Within the code shown the flag is read only in onResume, so the
   // submit item follows it on the next resume.
   public void setDirty(boolean dirty) {
      try {
         if (this.mode != AddressMode.ACTION_NEW_USER) {
            this.dirty = dirty;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }

   }

   // Posts to handler so that callers off the UI thread can still build the dialog. A null message
   // falls back to the network-error text, and OK just closes the dialog.
   protected void showErrorMsg(final String message) {
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            try {
               AlertDialog.Builder builder = new AlertDialog.Builder(EditAddressActivity.this.context);
               builder.setTitle(R.string.DLG_TITLE_CART_ERROR);
               builder.setMessage(message != null ? message : RegionConfig.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT));
               builder.setPositiveButton(R.string.TXT_OK, null);
               builder.show();
            } catch (Exception e) {
               ThrowableExtension.printStackTrace(e);
            }
         }
      });
   }
}
