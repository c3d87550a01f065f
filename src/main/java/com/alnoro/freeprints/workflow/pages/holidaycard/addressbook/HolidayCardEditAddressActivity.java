/*
 * Holiday-card address editor that logs the screen by user mode and, for a new user, saves the
 * address into the card cart and moves on to photo upload or the cart. For returning users it
 * applies the server's reply to the address book and closes with RESULT_OK. Where it navigates
 * depends on whether the holiday card cart reports all uploads done.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.addressbook;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.UploadActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.finallize.HolidayCardShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayCardEditAddressActivity extends EditAddressActivity {

	// A signed-in user without any address adds one before checkout (request 101).
	public static final String ACTION_ADD_ADDRESS = newAddressAction;

	@Override
	protected void doTrack() {
		String trackTitle = "";
		// New users get their own screen name; every other mode is logged as a returning user.
		if (mode == AddressMode.ACTION_NEW_USER)
			trackTitle = "HolidayCard Shipping Address - New User";
		else
			trackTitle = "HolidayCard Shipping Address - Returning User";
		TrackerHelper.sendTaplyticsView(HolidayCardEditAddressActivity.this, trackTitle);
	}

	@Override
	protected void getCurrentPhotoBookUploadAllDone() {
		// Expects the change-info dialog to be showing; it is dismissed and the field cleared
		// before navigating.
		changeInfoDialog.dismiss();
		changeInfoDialog = null;
		// Unfinished photo uploads send the user to the upload screen first; otherwise straight to
		// the cart.
		if (!HolidayCardCart.getInstance().isUploadAllDone()) {
			Intent intent = new Intent();
			intent.setClass(HolidayCardEditAddressActivity.this, UploadActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(HolidayCardEditAddressActivity.this, HolidayCardShoppingCartActivity.class);
			startActivity(intent);
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	@Override
	public void gotoNext(boolean changeUserName, String userName, Address address) {
		if (addressBookFragment != null) {
			if (mode == AddressMode.ACTION_NEW_USER) {
				Intent intent = null;
				try {
					// The address goes into the cart before any navigation; if saving throws, the
					// catch below only logs it and no screen is started.
					addressBookFragment.saveToCart(address);
					// When the name changed, only resetAccountInformation is called and no screen
					// is started here.
					if (changeUserName == true) {
						resetAccountInformation(userName);
					} else {
						if (!HolidayCardCart.getInstance().isUploadAllDone()) {
							intent = new Intent();
							intent.setClass(HolidayCardEditAddressActivity.this, UploadActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
						} else {
							intent = new Intent();
							intent.putExtra("isNewUser", true);
							intent.setClass(HolidayCardEditAddressActivity.this, HolidayCardShoppingCartActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Returning users send the edit to the server instead of saving into the cart
				// here.
				asyncEditAddresses(address);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onEditAddressSuccess(Address address, JSONObject result) {
		// The cart gets the address before the reply is checked, so it holds it even when the
		// reply reports a failure.
		HolidayCardCart.getInstance().putShippingAddress(address);
		// result normal return address list
		onPostResult(result);
		// onPostResult may already have saved a fresh list; the book is saved again and then
		// emptied from memory.
		Account.getAddressBook().save();
		Account.getAddressBook().clear();
	}

	@Override
	protected void onPostResult(JSONObject json) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// A null reply or one missing the result flag ends in a generic error; a false flag shows
		// the server's message.
		if (null != json) {
			try {
				if (json.getBoolean("result")) {
					if (json.has("addresses")) {
						JSONArray list = json.getJSONArray("addresses");
						Account.getAddressBook().loadByJSONArray(list);
						Account.getAddressBook().save();
					}
					// A bad updatedID is only logged, so the activity still sets its result and
					// finishes.
					try {
						if (json.has("updatedID")) {
							String update = json.getString("updatedID");
							Account.getAddressBook().setSelectedByID(update);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (addressBookFragment != null) {
						addressBookFragment.cleanSoftKeyboard();
					}
					setResult(RESULT_OK);
					finish();
				} else {
					showErrorMsg(json.getString("message"));
				}
			} catch (Exception e) {
				showErrorMsg(null);
			}
		} else {
			showErrorMsg(null);
		}
	}
}
