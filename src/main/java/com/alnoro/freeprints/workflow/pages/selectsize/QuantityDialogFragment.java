/*
 * Shows a quantity picker dialog for one print size and hands the chosen count to the hosting
 * activity. onCreateDialog reads the max count, size type and optional recorded quantity from the
 * fragment arguments, then setupPickerViews builds one price label per picker position and wires
 * the plus and minus buttons. The picker writes its selected index back into the arguments under
 * "quantity", and both the OK handler and the confirmation's Yes handler read it from there. Each
 * handler scales the index by four for wallet sizes, picks a finish and calls setItemQuantity on
 * the activity, and large counts first pass through a Yes/No confirmation.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.planetart.fpes.R;

import java.lang.reflect.Method;

/**
 * The hosting activity is cast to HelpListener for quantity results and to SelectSizeHelpListener
 * for help requests, so it must implement both for every button to work.
 */
public class QuantityDialogFragment extends DialogFragment {
    /**
     * Highest print count, from the "max" argument; for wallet sizes the picker stops at
     * maxCount/4 because each position stands for four prints.
     */
    private int maxCount;
    private String sizeType;
    /**
     * One display string per picker position; NumberPicker needs at least max - min + 1 entries
     * here, or setDisplayedValues rejects the array.
     */
    private String [] quantityLabels;

    private int pendingIndex = -1;
    /**
     * Previously recorded quantity, used as a bound for the changed item count.
     */
    private int recordedQuantity;

    /**
     * Holds the picker index, not the print count: for a wallet size, index 3 means 12 prints.
     * Keeping it in the arguments lets the change listener and both confirm handlers share one
     * value.
     */
    private int getQuantity() {
        return getArguments().getInt("quantity");
    }
    private void setQuantity(int value) {
        getArguments().putInt("quantity", value);
    }

    /**
     * Opens a Yes/No alert; only Yes delivers the quantity, so with a large count the activity
     * hears nothing unless the user confirms.
     */
    private void confirmMultipleCopies(final int quantity, final HelpListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.DLG_TITLE_MULTIPLE_COPIES));
        builder.setMessage(String.format(getString(R.string.DLG_TEXT_MULTIPLE_COPIES), quantity));
        builder.setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Re-reads the stored index rather than using the quantity parameter, which is
                    // already multiplied and only fills the message text.
                    int nQuantity = getQuantity();
                    // number is 4x quantity if it is wallet size
                    if (SizeTypeController.isWalletType(sizeType)) {
                        nQuantity = nQuantity * 4;
                    }

                    // determine if it requires glossy finish
                    String finish = Cart.matteFinish;
                    if (SizeTypeController.sharedController().getSmallSizeTypes().contains(sizeType)) {
                        finish = Cart.glossyFinish;
                    }
                    // The last argument is the smaller of the print count and the recorded
                    // quantity; with recorded 5 and 12 prints it passes 5.
                    if (listener != null) {
                        listener.setItemQuantity(sizeType, nQuantity, finish, getCustomArgument(),
                                (nQuantity > QuantityDialogFragment.this.recordedQuantity ? QuantityDialogFragment.this.recordedQuantity: nQuantity));
                    }
                } catch (Exception e) {
                    // A failed cast or listener call is reported here, and the dialog is still
                    // dismissed below.
                    ErrorReporter.sendExceptionToGA(e);
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void prepareView(View view) {
    }

    private void invokeChangeValueByOne(Object object, boolean increment) {
        // steps the picker through its non-public changeValueByOne method
        try {
            // getDeclaredMethod looks only at the runtime class itself, not its superclasses; if
            // the method is not found there, the catch below turns the button into a no-op.
            Method m = object.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            m.setAccessible(true);
            m.invoke(object, increment);
        } catch (Throwable ex) {
            // ignored when the method is not available
        }
    }

    private int getCustomArgument() {
        return getArguments().getInt("custom_argument", 0);
    }

    /**
     * Fills quantityLabels before configuring the picker, because setDisplayedValues uses that
     * array.
     */
    @SuppressLint("NewApi")
    private void setupPickerViews(View view) {
        // check if the account is dup-free
        boolean isDupFree = Account.isDuplicateFreeFeature();
        if (isDupFree) {
            buildDuplicateLabels();
        } else {
            buildStandardLabels();
        }

        // set up the picker and its buttons
        ImageButton btnAdd = (ImageButton) view.findViewById(R.id.increment);
        ImageButton btnRemove = (ImageButton) view.findViewById(R.id.decrement);
        final NumberPicker pricePicker = (NumberPicker) view.findViewById(R.id.picker_price);
        pricePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        AndroidUtils.setDividerColor(pricePicker, getActivity());
        pricePicker.setMinValue(0);
        // For a wallet size with maxCount 20 the picker runs 0 to 5, each step being four prints.
        int maxValue = maxCount;
        if (SizeTypeController.isWalletType(sizeType)) {
            maxValue = maxValue/4;
        }
        pricePicker.setMaxValue(maxValue);
        pricePicker.setLongClickable(false);

        // Must come after setMaxValue, since the array length is checked against the current
        // range.
        pricePicker.setDisplayedValues(quantityLabels);

        pricePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                // Stores the raw index; the OK handler does the wallet ×4 conversion later.
                setQuantity(newVal);
            }
        });
        pricePicker.setLongClickable(false);

        // A stored 0 (also the default when the argument is absent) is raised to 1, so the picker
        // opens on one copy.
        if (getQuantity() == 0) {
            setQuantity(1);
        }
        pricePicker.setValue(getQuantity());

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                invokeChangeValueByOne(pricePicker, true);
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                invokeChangeValueByOne(pricePicker, false);
            }
        });

    }

    private int getForce4x6Paid() {
        return getArguments().getInt("force4x6Paid", 0);
    }

    private boolean isAlertShown() {
        return getArguments().getBoolean("isAlertShown", false);
    }

    /**
     * Build the quantity labels for duplicate-free accounts
     */
    private void buildDuplicateLabels() {
        // Each label is the count padded to line up single digits, followed by either a price or
        // the free text; with recordedQuantity already owned, only the copies above it are
        // charged.
        quantityLabels = new String[maxCount+1];
        String freeTxt = getResources().getString(R.string.TXT_FREE);

        for (int i = 0; i <= maxCount; i++) {
            int quantity = i;
            if (SizeTypeController.isWalletType(sizeType)) {
                quantity = i * 4;
            }
            String fmt = (quantity<10) ? "  " : "";
            String item = fmt + quantity;

            float singlePrice = RemoteConfig.getSinglePrice(sizeType);
            int nFreeValue = RemoteConfig.getFreeNumbers(sizeType, 10);

            boolean showFree = false;
            // Free pricing applies only to the free size type and only while custom_argument + 1
            // is within the account's free count; force4x6Paid set to 1 overrides it.
            if (sizeType.equals(SizeTypeController.sharedController().getFreeSizeType())) {
                int nFreeNumbers = Account.getFreeCount();
                if (getCustomArgument()+1 <= nFreeNumbers)
                    showFree = true;
            }

            if (showFree && getForce4x6Paid() != 1) {
                // If the configured free number is 0 or less, the label stays a bare count with no
                // price text.
                if (nFreeValue > 0) {
                    // Example: recorded 3, single price 0.5; quantity 5 costs (5 - 3) × 0.5 = 1.0,
                    // while quantity 3 or less costs 0 and shows the free text.
                    float price = (quantity < recordedQuantity) ? 0 : (quantity - recordedQuantity)*singlePrice;
                    if (price <= 0) {
                        item += "        " + freeTxt;
                    } else {
                        item += "        " + RegionConfig.getRegionPrice(price);
                    }
                }
            } else {
                // Paid path: every copy is charged, and zero shows the free text.
                if (quantity != 0)
                    item += "        " +RegionConfig.getRegionPrice(quantity*singlePrice);
                else
                    item += "        " + freeTxt;
            }

            quantityLabels[i] = item;
        }
    }

    private void buildStandardLabels() {
        // Wallet sizes get maxCount/4 + 1 positions, matching the picker range set in
        // setupPickerViews.
        int labels = maxCount + 1;
        if (SizeTypeController.isWalletType(sizeType)) {
            labels = maxCount/4 + 1;
        }
        quantityLabels = new String[labels];
        String freeTxt = getResources().getString(R.string.TXT_FREE);

        for (int i = 0; i < labels; i++) {
            int quantity = i;
            if (SizeTypeController.isWalletType(sizeType)) {
                quantity = i * 4;
            }
            String fmt = (quantity<10) ? "  " : "";
            String item = fmt + quantity;

            float singlePrice = RemoteConfig.getSinglePrice(sizeType);
            int nFreeValue = RemoteConfig.getFreeNumbers(sizeType, 10);

            boolean showFree = false;
            if (sizeType.equals(SizeTypeController.sharedController().getFreeSizeType())) {
                int nFreeNumbers = Account.getFreeCount();
                if (getCustomArgument()+1 <= nFreeNumbers)
                    showFree = true;
            }

            if (showFree && getForce4x6Paid() != 1) {
                // Caps the free number at the account's free count; the subtraction leaves
                // nFreeValue equal to that count.
                if (nFreeValue > Account.getFreeCount()) {
                    nFreeValue -= (nFreeValue - Account.getFreeCount());
                }

                // prices
                float price = 0;
                // Example: configured 10, account 6, single price 0.25; quantity 8 costs (8 - 6) ×
                // 0.25 = 0.5, and quantities up to 6 show free.
                if (quantity > nFreeValue) {
                    price = (quantity - nFreeValue)*singlePrice;
                }
                if (price <= 0) {
                    if (quantity == 0) {
                        // Zero gets a fixed padded "0" with no price or free text, unlike the
                        // duplicate-free labels.
                        item = "      0      ";
                    } else {
                        item += "        " + freeTxt;
                    }
                } else {
                    item += "        " + RegionConfig.getRegionPrice(price);
                }
            } else {
                if (quantity != 0)
                    item += "        " +RegionConfig.getRegionPrice(quantity*singlePrice);
                else
                    item = "      0      ";
            }

            quantityLabels[i] = item;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // These fields must be set before setupPickerViews, which uses them to size and price the
        // labels.
        maxCount = args.getInt("max");
        sizeType = args.getString("size");

        // Without this argument recordedQuantity stays 0.
        if (args.containsKey("useQuantityRecord")) {
            this.recordedQuantity = args.getInt("useQuantityRecord");
        }

        final Activity activity = getActivity();
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        View view = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity, null);
        prepareView(view);

        setupPickerViews(view);

        String title = RegionConfig.getString(R.string.TXT_OK);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                title, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int nQuantity = getQuantity();

                            // The threshold is 10 copies, or 40 prints for wallet sizes, so both
                            // sides of the comparison use the same units.
                            int minLimitForConfirCopies = 10;

                            // number is 4x quantity if it is wallet size
                            if (SizeTypeController.isWalletType(sizeType)) {
                                nQuantity = nQuantity * 4;
                                minLimitForConfirCopies = minLimitForConfirCopies * 4;
                            }

                            // check if need to show confirmation
                            boolean isAlertShown = isAlertShown();
                            // Example: wallet index 10 gives 40 prints, which reaches 40 and asks
                            // for confirmation; index 3 gives 12 prints and goes straight through.
                            // Returning here skips the direct listener call, so the Yes button
                            // delivers the quantity instead.
                            if (nQuantity >= minLimitForConfirCopies && !isAlertShown) {
                                confirmMultipleCopies(nQuantity, (HelpListener)getActivity());
                                return;
                            }

                            // determine if it requires glossy finish
                            String finish = Cart.matteFinish;
                            // Size types in the small-size list get a glossy finish; all others
                            // get matte.
                            if (SizeTypeController.sharedController().getSmallSizeTypes().contains(sizeType)) {
                                finish = Cart.glossyFinish;
                            }
                            // If the activity does not implement HelpListener, the cast throws and
                            // the catch below reports it.
                            HelpListener listener = (HelpListener)getActivity();
                            if (listener != null) {
                                listener.setItemQuantity(sizeType, nQuantity, finish, getCustomArgument(),
                                        (nQuantity > QuantityDialogFragment.this.recordedQuantity ? QuantityDialogFragment.this.recordedQuantity: nQuantity));
                            }
                        } catch (Exception e) {
                            ErrorReporter.sendExceptionToGA(e);
                        }

                        dialog.dismiss();
                    }
                });
        title = RegionConfig.getString(R.string.TXT_CANCEL);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // AlertDialog buttons exist only once the dialog is shown, so their colour is set in the
        // show callback, and getButton is null-checked.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }
                btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (btn != null) {
                    btn.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }
            }
        });

        // Looked up once and captured by both click listeners below.
        final SizeTypeController.SizeTypeDescription sizeTypeDescription = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);

        View titleView = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);

        TextView textView = (TextView) titleView.findViewById(R.id.view_text_title);
        if (textView != null) {
            textView.setText(String.format(RegionConfig.getString(R.string.TXT_QUANTITY_PICKER_TITLE),
                    SizeTypeController.sharedController().getSizeTypeShortTitle(sizeType)));

            // Easel is checked before wallet; other size types ignore the tap.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SizeTypeController.sharedController().isEaselType(sizeTypeDescription.sizeType)) {
                        SelectSizeHelpListener listener = (SelectSizeHelpListener) getActivity();
                        if (listener != null) {
                            listener.showEaselHelp();
                        }
                    } else if (SizeTypeController.sharedController().isWalletType(sizeTypeDescription.sizeType)) {
                        SelectSizeHelpListener listener = (SelectSizeHelpListener) getActivity();
                        if (listener != null) {
                            listener.showWalletHelp();
                        }
                    }
                }
            });
        }

        ImageButton btnTipInfo = (ImageButton) titleView.findViewById(R.id.button_info);
        if (btnTipInfo != null) {
            // The info button is shown only for easel or wallet sizes, the two types whose clicks
            // open help.
            btnTipInfo.setVisibility(SizeTypeController.sharedController().isEaselType(sizeTypeDescription.sizeType) || SizeTypeController.sharedController().isWalletType(sizeTypeDescription.sizeType) ? View.VISIBLE : View.GONE);
            btnTipInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SizeTypeController.sharedController().isEaselType(sizeTypeDescription.sizeType)) {
                        SelectSizeHelpListener listener = (SelectSizeHelpListener) getActivity();
                        if (listener != null) {
                            listener.showEaselHelp();
                        }
                    } else if (SizeTypeController.sharedController().isWalletType(sizeTypeDescription.sizeType)) {
                        SelectSizeHelpListener listener = (SelectSizeHelpListener) getActivity();
                        if (listener != null) {
                            listener.showWalletHelp();
                        }
                    }
                }
            });
        }

        // The custom title replaces the standard title, and the inflated picker layout becomes the
        // dialog body.
        dialog.setCustomTitle(titleView);

        dialog.setView(view);

        return dialog;
    }
}
