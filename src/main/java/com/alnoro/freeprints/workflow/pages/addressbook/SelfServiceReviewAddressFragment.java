/*
 * Shows the address tied to a self-service reprint order and offers two option rows built at
 * runtime: confirm that address or enter a new one. The address is the one whose id arrived in the
 * arguments under ManageAddressActivity.selfServiceAddressIdOriginalExtra, or the address book's
 * current selection when no id was given. The cell, the dialog's name line and its address block
 * all read from that same source. Confirming opens a dialog whose buttons hand control back to the
 * hosting SelfServiceReviewAddressActivity, to change the address or to go on. Entering a new
 * address starts EditAddressActivity for a result. onResume refreshes the cell for logged-in users
 * and otherwise redirects to SigninActivity.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

public class SelfServiceReviewAddressFragment extends BaseFragment {
    public static final String TAG = "f";
    /**
     * Host cached in onCreate; the option handlers cast it to SelfServiceReviewAddressActivity, so
     * that class is the expected host.
     */
    private Activity activity;
    private AddressCellView addressCell;
    /**
     * Text ids of the option rows. Each row's listener receives its index in this array, so this
     * order must match the switch cases in ReviewOptionClickListener.
     */
    private int[] optionTextIds = new int[]{R.string.TXT_SHIPPINGADDRESS_CORRECT, R.string.TXT_ENTER_NEW_ADDRESS};
    private LinearLayout optionContainer;
    /**
     * Set in onCreate only from a non-empty argument, so it is either null or non-empty. That
     * keeps the null check in refreshSelectedAddress in step with the isEmpty checks in the
     * formatters.
     */
    private String originalAddressId = null;

    /**
     * Click handler for one option row; position is the row's index in optionTextIds and selects
     * the branch taken.
     */
    public class ReviewOptionClickListener implements View.OnClickListener {
        private int position = 0;

        public ReviewOptionClickListener(int p) {
            this.position = p;
        }

        @Override
        public void onClick(View v) {
            Logger2.logDebug(SelfServiceReviewAddressFragment.TAG, "onClick: " + this.position);
            // 0: confirm the current address, 1: enter a new address
            switch (this.position) {
                case 0:
                    // The dialog shows the info text, then the formatted name and address block,
                    // so the user checks the same address the cell displays.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelfServiceReviewAddressFragment.this.activity);
                    builder.setTitle(R.string.TXT_CHECK_YOUR_ADDRESS);
                    builder.setMessage("\n" + RegionConfig.getString(R.string.TXT_CHECK_ADDRESS_INFO) + "\n\n" + SelfServiceReviewAddressFragment.this.formatNameLine() + "\n" + SelfServiceReviewAddressFragment.this.formatAddressBlock() + "\n");
                    // The negative button hands the choice back to the host to change the address;
                    // the dialog itself keeps no state.
                    builder.setNegativeButton(R.string.TXT_TITLE_CHANGE_ADDRESS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SelfServiceReviewAddressActivity) SelfServiceReviewAddressFragment.this.activity).changeAddress();
                        }
                    });
                    // The positive button keeps the shown address and asks the host to continue to
                    // the next step.
                    builder.setPositiveButton(R.string.TXT_KEEP_ADDRESS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SelfServiceReviewAddressActivity) SelfServiceReviewAddressFragment.this.activity).gotoNext();
                        }
                    });
                    builder.show();
                    return;
                case 1:
                    Intent intent = new Intent();
                    intent.setClass(SelfServiceReviewAddressFragment.this.activity, EditAddressActivity.class);
                    intent.setAction(EditAddressActivity.selfServiceReprintNewAddressAction);
                    // The reprint order id comes from the host and travels with the request to
                    // EditAddressActivity.
                    intent.putExtra("orderId", ((SelfServiceReviewAddressActivity) SelfServiceReviewAddressFragment.this.activity).getSelfServiceOrderId());
                    // Passes the original address id when one was given, otherwise the selected
                    // entry's id. In that case a selected address must exist, since getSelected()
                    // is dereferenced directly.
                    intent.putExtra("AddressIndex", TextUtils.isEmpty(SelfServiceReviewAddressFragment.this.originalAddressId) ? Account.getAddressBook().getSelected().id : SelfServiceReviewAddressFragment.this.originalAddressId);
                    // Launched from the host activity with request code 101, so the result goes to
                    // the host's onActivityResult, not to this fragment.
                    SelfServiceReviewAddressFragment.this.activity.startActivityForResult(intent, 101);
                    SelfServiceReviewAddressFragment.this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Joins first and last name of the shown address, skipping null parts, and returns an empty
     * string when there is no address. For example, a null firstName and lastName "Smith" build "
     * Smith", which trim turns into "Smith".
     */
    private String formatNameLine() {
        String s = "";
        Address address = TextUtils.isEmpty(this.originalAddressId) ? Account.getAddressBook().getSelected() : Account.getAddressBook().findAddressByIDFromAllAddresses(this.originalAddressId);
        if (address != null) {
            if (address.firstName != null) {
                s = s + address.firstName;
            }
            if (address.lastName != null) {
                s = s + " " + address.lastName;
            }
            s = s.trim();
        }
        return s;
    }

    private void bindViews(View view, LayoutInflater inflater) {
        this.addressCell = (AddressCellView) view.findViewById(R.id.address_cell);
        refreshSelectedAddress();
        this.optionContainer = (LinearLayout) view.findViewById(R.id.container_btns);
        // One row per option reuses the contact-us item layout with its icon hidden, a 15 dp left
        // text margin, and a listener holding the row index.
        for (int i = 0; i < this.optionTextIds.length; i++) {
            LinearLayout optionLayout = (LinearLayout) inflater.inflate(R.layout.photobook_contact_us_item, this.optionContainer, false);
            if (optionLayout.findViewById(R.id.contactUsQuestionIcon) != null) {
                optionLayout.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
            }
            TextView textView = (TextView) optionLayout.findViewById(R.id.contactUsQuestionText);
            textView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
            LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) textView.getLayoutParams();
            lparam.leftMargin = AndroidUtils.dipToPixels(15);
            View.OnClickListener listener = new ReviewOptionClickListener(i);
            optionLayout.setOnClickListener(listener);
            textView.setText(this.optionTextIds[i]);
            this.optionContainer.addView(optionLayout);
        }
        // Gives the list rounded ends. A single row gets a fully rounded background; otherwise the
        // first row takes the top shape, the last takes the bottom shape, and middle rows keep the
        // layout default. With the two options here, row 0 is top and row 1 is bottom.
        if (this.optionContainer.getChildCount() == 1) {
            this.optionContainer.getChildAt(0).setBackgroundResource(R.drawable.bg_round_rectangle);
        } else {
            for (int i = 0; i < this.optionContainer.getChildCount(); i++) {
                if (i == 0) {
                    this.optionContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                } else if (i == this.optionContainer.getChildCount() - 1) {
                    this.optionContainer.getChildAt(this.optionContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                }
            }
        }
    }

    /**
     * Formats the shown address for the confirm dialog, leaving out empty fields. When
     * RegionConfig.isIT() is true, address1 "Via Roma 1", zip "00100" and city "Roma" give "Via
     * Roma 1\n00100 Roma". Otherwise "1 Main St", city "Springfield", state "IL" and zip "62701"
     * give "1 Main St\nSpringfield, IL 62701".
     */
    private String formatAddressBlock() {
        String s = "";
        Address address = TextUtils.isEmpty(this.originalAddressId) ? Account.getAddressBook().getSelected() : Account.getAddressBook().findAddressByIDFromAllAddresses(this.originalAddressId);
        if (address != null) {
            if (RegionConfig.isIT()) {
                if (!TextUtils.isEmpty(address.address1)) {
                    s = s + address.address1;
                }
                if (!TextUtils.isEmpty(address.address2)) {
                    s = s + " " + address.address2;
                }
                if (!TextUtils.isEmpty(address.zip)) {
                    s = s + "\n" + address.zip;
                }
                if (!TextUtils.isEmpty(address.city)) {
                    s = s + " " + address.city;
                }
                if (!TextUtils.isEmpty(address.county)) {
                    s = s + " " + address.county;
                }
                if (!TextUtils.isEmpty(address.state)) {
                    s = s + " " + address.state;
                }
            } else {
                if (!TextUtils.isEmpty(address.address1)) {
                    s = s + address.address1;
                }
                if (!TextUtils.isEmpty(address.address2)) {
                    s = s + "\n" + address.address2;
                }
                if (!TextUtils.isEmpty(address.city)) {
                    s = s + "\n" + address.city;
                }
                if (!TextUtils.isEmpty(address.county)) {
                    s = s + ", " + address.county;
                }
                if (!TextUtils.isEmpty(address.state)) {
                    s = s + ", " + address.state;
                }
                if (!TextUtils.isEmpty(address.zip)) {
                    s = s + " " + address.zip;
                }
            }
            // Trimming drops a leading separator left when address1 is empty. For example, only
            // address2 "Apt 2" would otherwise start the block with a newline.
            s = s.trim();
        }
        return s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        // Reads the original id only when arguments exist and the value is non-empty, so an empty
        // value leaves originalAddressId null.
        if (!(getArguments() == null || TextUtils.isEmpty(getArguments().getString(ManageAddressActivity.selfServiceAddressIdOriginalExtra, null)))) {
            this.originalAddressId = getArguments().getString(ManageAddressActivity.selfServiceAddressIdOriginalExtra);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.selfservice_address_review_fragment, container, false);
            bindViews(view, inflater);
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
            if (Account.hasLogin()) {
                // Re-reads the address on every resume, so the cell reflects address book changes
                // made while this page was hidden.
                refreshSelectedAddress();
                TrackerHelper.doGADimensionByScreenView(TrackerHelper.DimensionValue.Returning, "Shipping Address - SelfService ReviewAddress");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);
            Intent intent = new Intent(this.activity, SigninActivity.class);
            // Forward target without the package prefix, e.g.
            // workflow.pages.addressbook.SelfServiceReviewAddressActivity.
            intent.putExtra("ForwardPage", SelfServiceReviewAddressActivity.class.getName().replace("com.alnoro.freeprints.", ""));
            intent.addCategory("android.intent.category.DEFAULT");
            this.activity.startActivity(intent);
            this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            this.activity.finish();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    public void refreshSelectedAddress() {
        try {
            Address selectedAddress = null;
            // A non-null original id takes precedence and is looked up across all addresses;
            // otherwise the current selection is shown, matching formatNameLine and
            // formatAddressBlock.
            if (this.originalAddressId != null) {
                selectedAddress = Account.getAddressBook().findAddressByIDFromAllAddresses(this.originalAddressId);
            } else {
                selectedAddress = Account.getAddressBook().getSelected();
            }
            if (this.addressCell != null) {
                // CELL_REPRINT mode is set before each assignment, and the cell is hidden whenever
                // setAddress returns false.
                this.addressCell.setCellMode(AddressCellView.CellMode.CELL_REPRINT);
                if (this.addressCell.setAddress(selectedAddress)) {
                    this.addressCell.setVisibility(View.VISIBLE);
                    return;
                }
                this.addressCell.setVisibility(View.GONE);
                return;
            }
        } catch (Exception e) {
            // Failures here only print the stack trace and are not reported through
            // sendExceptionToGA.
            ThrowableExtension.printStackTrace(e);
        }
    }
}
