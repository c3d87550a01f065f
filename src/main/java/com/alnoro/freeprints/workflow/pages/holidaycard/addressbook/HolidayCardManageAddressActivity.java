/*
 * Holiday-card address picker that runs when the user leaves in duplicate or edit mode. The
 * address book's selected address becomes the cart's shipping address. Edit mode then simply
 * closes, while duplicate mode resets the selection to the default address and opens the card
 * cart.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.addressbook;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.finallize.HolidayCardShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

public class HolidayCardManageAddressActivity extends ManageAddressActivity {

	// The card cart opens the book to pick or edit the recipient (request 998).
	public static final String ACTION_MANAGE_ADDRESS = editAddressAction;

	@Override
	protected void doTrack() {
		String trackTitle="HolidayCard Shipping Address - ManageAddress";
		TrackerHelper.sendTaplyticsView(HolidayCardManageAddressActivity.this, trackTitle);
	}
	
	@Override
	public void gotoNext() {
		// Any other mode, including normal, returns without touching the cart or navigating.
		if (mode == Mode.ACTION_DUPLICATE || mode == Mode.ACTION_EDITADDRESS) {
			try {
				Address source = Account.getAddressBook().getSelected();
				HolidayCardCart.getInstance().putShippingAddress(source);
				if (mode == Mode.ACTION_DUPLICATE) {
					// Duplicate mode restores the default as selected once its copy is in the
					// cart.
					Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
				} else if(mode == Mode.ACTION_EDITADDRESS){
					finish();
					return;
				}
			} catch (Exception e) {
				// After a reported failure the code falls through, so edit mode then also opens
				// the cart, with the edit action.
				ErrorReporter.sendExceptionToGA(e);
			}
		} else {
			return;
		}
		// The intent's action mirrors the mode, for example duplicateAction in duplicate mode.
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
		intent.setClass(this, HolidayCardShoppingCartActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
