/*
 * Shows a card-expiration picker dialog with two wheels: a month wheel labelled 01 to 12, and a
 * year wheel running from the current year through the next twelve. Both wheels start from the
 * fragment's "month" and "year" arguments. Each wheel change writes its value back into those
 * arguments, so the argument Bundle is the one store of the selection that the Set button reads.
 * onCreateDialog must run its setup in order: read today's year and month, build both wheels, then
 * store the AlertDialog before updateTitle uses it. On Set, a month already past in the current
 * year is refused with a toast; any other choice is handed to iym when one is attached.
 */
package com.alnoro.freeprints.workflow.pages.payment;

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

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.Calendar;

public class YearMonthPickerDialog extends DialogFragment {
    /**
     * Zero-based month taken from Calendar when the dialog is built, compared against the 1-based
     * picker value on Set.
     */
    private int currentMonth;
    private int currentSeletYear;
    /**
     * Year at dialog creation; it is the year wheel's lower bound and the only year in which past
     * months are refused.
     */
    private int currentYear;
    /**
     * Kept so updateTitle can replace the header after each wheel change; null until
     * onCreateDialog assigns it.
     */
    private AlertDialog yearmonthdlg;
    private NumberPicker pickerMonth;
    private NumberPicker pickerYear;
    /**
     * Receives the accepted year and month; when null, Set still validates and closes but reports
     * nothing.
     */
    public IYearMonthUpdate iym = null;
    /**
     * Labels for picker values 1 to 12: value v shows monthStrings[v - 1], so months appear
     * zero-padded.
     */
    private String[] monthStrings = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Requires arguments holding a 1-based "month"; a missing key reads as 0.
     */
    private int getMonth() {
        return getArguments().getInt("month");
    }

    private int getYear() {
        return getArguments().getInt("year");
    }

    /**
     * Builds the month wheel and selects the argument month. The listener is attached before
     * setValue, but setValue does not fire it, so the initial value is not written back.
     */
    private void initMonthListView(View view) {
        pickerMonth = (NumberPicker) view.findViewById(R.id.month_datepicker);
        // FOCUS_BLOCK_DESCENDANTS
        pickerMonth.setDescendantFocusability(393216);
        AndroidUtils.setDividerColor(pickerMonth, getActivity());
        pickerMonth.setMinValue(1);
        pickerMonth.setMaxValue(12);
        pickerMonth.setDisplayedValues(monthStrings);
        pickerMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue) {
                view.requestFocus();
                // Storing into the arguments is what lets the Set button see the latest choice.
                setMonth(newValue);
                updateTitle();
            }
        });
        pickerMonth.setValue(getMonth());
    }

    private void initYearListView(View view) {
        // Thirteen labels, from the current year Y through Y + 12; their count must cover every
        // value from the min to the max set below.
        String[] strValues = new String[]{String.valueOf(currentYear), String.valueOf(currentYear + 1), String.valueOf(currentYear + 2), String.valueOf(currentYear + 3), String.valueOf(currentYear + 4), String.valueOf(currentYear + 5), String.valueOf(currentYear + 6), String.valueOf(currentYear + 7), String.valueOf(currentYear + 8), String.valueOf(currentYear + 9), String.valueOf(currentYear + 10), String.valueOf(currentYear + 11), String.valueOf(currentYear + 12)};
        pickerYear = (NumberPicker) view.findViewById(R.id.year_datepicker);
        // FOCUS_BLOCK_DESCENDANTS
        pickerYear.setDescendantFocusability(393216);
        AndroidUtils.setDividerColor(pickerYear, getActivity());
        // Picker values are the real years, so newValue in the listener can be stored directly as
        // the year.
        pickerYear.setMinValue(currentYear);
        pickerYear.setMaxValue(currentYear + 12);
        pickerYear.setDisplayedValues(strValues);
        pickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue) {
                view.requestFocus();
                setYear(newValue);
                updateTitle();
            }
        });
        pickerYear.setValue(getYear());
    }

    /**
     * Writes into the fragment's argument Bundle rather than a field, making the arguments the
     * shared selection state.
     */
    private void setMonth(int month) {
        getArguments().putInt("month", month);
    }

    private void setYear(int year) {
        getArguments().putInt("year", year);
    }

    /**
     * Rebuilds and sets the header each time a wheel moves; the text is always the expiration-date
     * string, with the info button hidden. Any failure, including yearmonthdlg still being null,
     * is printed and ignored.
     */
    private void updateTitle() {
        try {
            View customTitle = View.inflate(getActivity(), R.layout.selectsize_quantity_cutomtitle, null);
            TextView view_text_title = (TextView) customTitle.findViewById(R.id.view_text_title);
            if (view_text_title != null) {
                view_text_title.setText(R.string.TXT_EXPIRATION_DATE);
            }
            ImageButton btn = (ImageButton) customTitle.findViewById(R.id.button_info);
            if (btn != null) {
                btn.setVisibility(View.GONE);
            }
            this.yearmonthdlg.setCustomTitle(customTitle);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public interface ResultListener {
        void onResult(int i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.currentSeletYear = getArguments().getInt("year");
        // Calendar field 1 is YEAR and field 2 is MONTH. Both are captured once here, so the
        // past-month check uses the date the dialog was built.
        Calendar today = Calendar.getInstance();
        this.currentYear = today.get(1);
        this.currentMonth = today.get(2);
        final Activity activity = getActivity();
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.year_month_datepicker, null);
        // Needs currentYear from the lines above, since it fixes the year range.
        initYearListView(dialogView);
        initMonthListView(dialogView);
        // Button -1 is the positive button. Example: when today is in March, currentMonth is 2, so
        // in the current year months 1 and 2 fail (less than 3) and month 3 passes; in any later
        // year every month passes.
        dialog.setButton(-1, RegionConfig.getString(R.string.TXT_SET), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                try {
                    int year = YearMonthPickerDialog.this.getYear();
                    int month = YearMonthPickerDialog.this.getMonth();
                    // currentMonth is zero-based; a month before the current one in this year is rejected
                    if (month < YearMonthPickerDialog.this.currentMonth + 1 && year == YearMonthPickerDialog.this.currentYear) {
                        CustomToast.makeText(NavigationHelper.getCurrentContext(), RegionConfig.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID_2), 0).show();
                        return;
                    }
                    // Only a choice that passes the check reaches the listener.
                    if (YearMonthPickerDialog.this.iym != null) {
                        YearMonthPickerDialog.this.iym.yearMonthUpdate(year, month);
                    }
                } catch (Exception e) {
                    // Exceptions from validation or the listener are reported, then the dialog is
                    // dismissed all the same.
                    ErrorReporter.sendExceptionToGA(e);
                }
                d.dismiss();
            }
        });
        // Button -2 is the negative button; cancelling leaves the arguments holding whatever the
        // wheels last set.
        dialog.setButton(-2, RegionConfig.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The buttons exist only once the dialog is shown, so their colour is applied here; the
        // null checks cover a missing button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shownDialog) {
                Button button = dialog.getButton(-1);
                if (button != null) {
                    button.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }
                button = dialog.getButton(-2);
                if (button != null) {
                    button.setTextColor(ContextCompat.getColor(activity, R.color.clr_text_discount));
                }
            }
        });
        // Must be stored before updateTitle, which sets the header through this field.
        this.yearmonthdlg = dialog;
        updateTitle();
        dialog.setView(dialogView);
        return dialog;
    }
}
