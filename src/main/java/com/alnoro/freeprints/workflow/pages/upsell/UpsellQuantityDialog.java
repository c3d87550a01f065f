/*
 * Shows a number-picker dialog for choosing a quantity or a size, keeping every value in its
 * arguments Bundle. There, "type" selects which picker is visible, "count" and "size" hold the
 * current values, "size_list" supplies size labels and "info_btn" an optional help URL. The
 * pickers write their changes back into the Bundle, and the OK button reports the stored count and
 * size to the result listener. Arguments must be set before the dialog is created, since every
 * getter reads them.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.planetart.fpes.R;

import java.util.ArrayList;

public class UpsellQuantityDialog extends DialogFragment {
    /**
     * Set by the caller and held only on this instance; the OK handler skips it when null.
     */
    protected OnResultListener resultListener = null;
    /**
     * An absent "count" key yields 0, the Bundle default for getInt.
     */
    private int getCount() {
        return getArguments().getInt("count");
    }

    private void setCount(int count) {
        getArguments().putInt("count", count);
    }

    private String dialogTitle;

    public void setDialogTitle(String title) {
        this.dialogTitle = title;
    }

    /**
     * Only the "size" type shows this picker; its values run 1..n and map to list index value - 1.
     */
    private void setupSizePicker(View dialogView) {
        NumberPicker yearPicker = (NumberPicker) dialogView.findViewById(R.id.year_datepicker);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        AndroidUtils.setDividerColor(yearPicker, getActivity());
        if (!"size".equals(getArguments().getString("type"))) {
            yearPicker.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) yearPicker.getLayoutParams();
            l.width = AndroidUtils.dipToPixels(150);
            yearPicker.setLayoutParams(l);
            yearPicker.setMinValue(1);
            // The range lines up with the displayed labels; for example, three sizes give 1..3,
            // and value 2 shows the second label.
            yearPicker.setMaxValue(getSizeList().length);

            yearPicker.setDisplayedValues(getSizeList());
            yearPicker.setLongClickable(false);
            yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int newVal) {
                    numberPicker.requestFocus();
                    setSize(newVal);
                }
            });

            // Preselects the entry equal to the current size. If none matches, the picker stays at
            // its first entry and that entry becomes the size.
            for (int j = 0; j < getSizeList().length; j++) {
                if (getSizeList()[j].equals(getSize())) {
                    yearPicker.setValue(j + 1);
                    break;
                }
            }
            setSize(yearPicker.getValue());
        }
    }

    private String getSize() {
        return getArguments().getString("size");
    }

    /**
     * pos is the 1-based picker value, so pos 1 stores the first label.
     */
    private void setSize(int pos) {
        getArguments().putString("size", getSizeList()[pos - 1]);
    }

    /**
     * Only the "count" type shows this picker, with a fixed range of 1 to 100, starting at the
     * stored count.
     */
    private void setupCountPicker(View dialogView) {
        NumberPicker monthPicker = (NumberPicker) dialogView.findViewById(R.id.month_datepicker);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        AndroidUtils.setDividerColor(monthPicker, getActivity());
        if (!"count".equals(getArguments().getString("type"))) {
            monthPicker.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) monthPicker.getLayoutParams();
            l.leftMargin = 0;
            monthPicker.setMinValue(1);
            monthPicker.setMaxValue(100);
            monthPicker.setLongClickable(false);
            monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int newVal) {
                    numberPicker.requestFocus();
                    // The Bundle changes only here, so pressing OK without moving the picker
                    // reports the count the caller passed in.
                    setCount(newVal);
                }
            });
            monthPicker.setValue(getCount());
        }
    }

    /**
     * An absent list yields a one-element array, which keeps the size picker's range at 1..1.
     */
    private String[] getSizeList() {
        // get returns Object, so a stored value that is not an ArrayList throws ClassCastException
        // here.
        ArrayList<String> sizeList = (ArrayList<String>) getArguments().get("size_list");
        if (sizeList == null) {
            return new String[] { "" };
        }

        return sizeList.toArray(new String[0]);

    }

    private String getInfoUrl() {
        return getArguments().getString("info_btn");
    }

    /**
     * Both pickers are configured before the buttons, custom title and content view are attached.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.year_month_datepicker, null);
        setupCountPicker(dialogView);
        setupSizePicker(dialogView);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, RegionConfig.getString(R.string.TXT_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // Reports values from the Bundle, not from the pickers; size is null when no
                // "size" key was stored, as in count-only use.
                int count = getCount();
                String size = getSize();
                if (resultListener != null) {
                    resultListener.onResult(count, size);
                }
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RegionConfig.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                dialog.cancel();
            }
        });

        // Button colours are applied on show because AlertDialog creates its buttons then, and
        // getButton can return null before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btnPositive = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
                if (null != btnPositive) {
                    btnPositive.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }

                Button btnNegative = dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
                if (null != btnNegative) {
                    btnNegative.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }
            }
        });
        View titleView = activity.getLayoutInflater().inflate(R.layout.selectsize_quantity_cutomtitle, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.view_text_title);
        if (null != titleTextView) {
            titleTextView.setText(dialogTitle);
        }
        ImageButton btnInfo = (ImageButton) titleView.findViewById(R.id.button_info);
        btnInfo.setImageResource(R.drawable.icon_size_guide);
        if (btnInfo != null) {
            btnInfo.setVisibility(View.GONE);
            // The info button is shown only when "info_btn" holds a non-empty URL; a tap opens a
            // cancelable overlay dialog that loads that URL.
            if (!TextUtils.isEmpty(getInfoUrl())) {
                btnInfo.setVisibility(View.VISIBLE);
                btnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PromoOverlayDialog promoOverlayDialog = new PromoOverlayDialog(getActivity()) {
                            @Override
                            protected String getUrl() {
                                return getInfoUrl();
                            }
                        };
                        promoOverlayDialog.setCancelable(true);
                        promoOverlayDialog.show();
                    }
                });
            }
        }
        dialog.setCustomTitle(titleView);

        dialog.setView(dialogView);

        return dialog;
    }

    public interface OnResultListener {
        void onResult(int count, String size);
    }

    /**
     * Must be called before the user presses OK for the result to be delivered.
     */
    public void setResultListener(OnResultListener listener) {
        this.resultListener = listener;
    }


}
