/*
 * Shows the account's selected address in a read-only cell and lets the user either continue or
 * pick another address. Continuing stores that address on the cart and asks the hosting
 * ReviewAddressActivity to advance; tapping the cell or the change button asks the host to change
 * the address. onCreate caches the host, onCreateView inflates and wires the views, and onResume
 * sends a signed-out user to SigninActivity and closes the host. The cell and the submitted
 * address both come from Account.getAddressBook().getSelected(), so they match unless the
 * selection changes in between.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

public class ReviewAddressFragment extends BaseFragment {
    /**
     * Host captured in onCreate; submitAddress casts it to ReviewAddressActivity, so this fragment
     * expects that class as its host.
     */
    private Activity activity;
    private Button continueButton;
    private AddressCellView addressCell;
    private Button changeAddressButton;

    /**
     * Continue flow: returns with a network-error toast when offline. Otherwise it disables the
     * button against repeat taps, copies the selected address into the cart, then asks the host
     * for the next page.
     */
    private void submitAddress() {
        try {
            if (!AndroidUtils.isNetworkAvailable(getActivity())) {
                com.alnoro.wrenda.commonlibrary.view.CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                return;
            }
            if (this.continueButton != null) {
                this.continueButton.setEnabled(false);
            }
            validate();
            if (this.activity != null) {
                ((ReviewAddressActivity) this.activity).gotoNext();
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        // Runs after both success and a caught exception, so the button is usable again if the
        // step failed or the user comes back.
        if (this.continueButton != null) {
            this.continueButton.setEnabled(true);
        }
    }

    private void bindViews(View view) {
        this.addressCell = (AddressCellView) view.findViewById(R.id.address_cell);
        // Runs after addressCell is assigned, because refreshSelectedAddress skips the cell while
        // it is null.
        refreshSelectedAddress();
        // Tapping the address cell itself also starts an address change, just like the change
        // button.
        view.findViewById(R.id.address_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReviewAddressActivity) ReviewAddressFragment.this.getActivity()).changeAddress();
            }
        });
        this.continueButton = (Button) view.findViewById(R.id.shipping_address_newaddress_continue);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewAddressFragment.this.submitAddress();
            }
        });
        this.changeAddressButton = (Button) view.findViewById(R.id.btn_change_address);
        this.changeAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the host type before casting, so a tap after detach or under a different
                // host does nothing.
                if (ReviewAddressFragment.this.getActivity() != null && (ReviewAddressFragment.this.getActivity() instanceof ReviewAddressActivity)) {
                    ((ReviewAddressActivity) ReviewAddressFragment.this.getActivity()).changeAddress();
                }
            }
        });
    }

    /**
     * Public entry point that runs the same flow as the continue button.
     */
    public void NavigateNext() {
        submitAddress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.address_review_fragment, container, false);
            bindViews(view);
            return view;
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            // A null view is returned when inflation or binding throws, after the exception is
            // reported.
            return null;
        }
    }

    @Override
    protected void release() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Logged-in users stay and are recorded as a returning screen view; the redirect below
            // runs only for signed-out users.
            if (Account.hasLogin()) {
                TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.Returning, "Shipping Address - ReviewAddress");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);
            Intent intent = new Intent(this.activity, SigninActivity.class);
            // The package prefix is stripped, so
            // com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity becomes
            // workflow.pages.addressbook.ReviewAddressActivity.
            intent.putExtra("ForwardPage", ReviewAddressActivity.class.getName().replace("com.alnoro.freeprints.", ""));
            intent.addCategory("android.intent.category.DEFAULT");
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            // Finishing the host removes this review page from the back stack after launching
            // sign-in.
            getActivity().finish();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    public void refreshSelectedAddress() {
        try {
            Address selectedAddress = Account.getAddressBook().getSelected();
            if (this.addressCell != null) {
                this.addressCell.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
                // The cell is shown only when setAddress returns true and hidden otherwise.
                if (this.addressCell.setAddress(selectedAddress)) {
                    this.addressCell.setVisibility(View.VISIBLE);
                } else {
                    this.addressCell.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Failures here only print the stack trace, while the other methods report through
            // sendExceptionToGA.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Stores the currently selected address as the cart's shipping address. It returns null on
     * every path, so callers rely on the side effect, not the result.
     */
    public Address validate() {
        try {
            Address address = Account.getAddressBook().getSelected();
            Cart.getInstance().putShippingAddress(address);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return null;
    }
}
