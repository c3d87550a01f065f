/*
 * Shows a credit card expiration date as a one-item spinner whose row is a styled EditText, and
 * opens a YearMonthPickerDialog instead of the normal dropdown. Each state change clears items
 * down to one entry, rebuilds the adapter and selects that entry. The entry is the localized
 * placeholder at start and after clearDataPicker, or a month/year string after a pick or
 * setSpinnerDate. The picked year and month are shared through the AppPreferences keys
 * credit_expiration_year and credit_expiration_month: performClick reads them to seed the dialog,
 * and yearMonthUpdate writes them back before notifying listener.
 */
package com.alnoro.freeprints.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.payment.ISpinnerDatePickerUpdate;
import com.alnoro.freeprints.workflow.pages.payment.IYearMonthUpdate;
import com.alnoro.freeprints.workflow.pages.payment.YearMonthPickerDialog;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A spinner that shows a credit card expiration date and opens a year/month picker on click.
 */
@SuppressLint({ "NewApi", "DefaultLocale" })
public class SpinnerDatePicker extends AppCompatSpinner implements IYearMonthUpdate   {
	// Set to this in each constructor before InitializeSpinner uses it.
	protected Spinner spinner = null;
	protected ArrayAdapter<String> adapter;
	protected List<String> items = new ArrayList<String>();
	// The expiration date for the credit card
	public String expirationDate;
	// -1 means nothing picked; both fields are reloaded from preferences on each click.
	public int expirationYear = -1;
	public int expirationMonth = -1;

	// Receives the picked year and month at the end of yearMonthUpdate; may stay null.
	public ISpinnerDatePickerUpdate listener = null;
	// performClick casts this to FragmentActivity; any other context throws there, and the
	// exception is caught and printed, so no dialog appears.
	private Context context;

	public SpinnerDatePicker(Context context) {
		super(context);
		this.context = context;
		spinner = this;
		InitializeSpinner();
	}

	public SpinnerDatePicker(Context context, int mode) {
		super(context, mode);
		this.context = context;
        spinner = this;
		InitializeSpinner();   
    }

	public SpinnerDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		spinner = this;
		InitializeSpinner();
	}

	public SpinnerDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		spinner = this;
		InitializeSpinner();
	}

	public SpinnerDatePicker(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
		this.context = context;
		spinner = this;
		InitializeSpinner();
	}

	// Called from every constructor while items is empty, so the spinner starts with only the
	// placeholder. Also loads the arrow and sets its bounds, which setCompoundDrawables in getView
	// relies on.
	protected void InitializeSpinner(){
        items.add(RegionConfig.getString(R.string.TXT_EXPIRATION_DATE));
		rebuildAdapter(items.toArray(new String[items.size()]));

        spinner.setAdapter(adapter);
	    // With one item, count - 1 is 0, selecting that single entry.
	    spinner.setSelection(adapter.getCount() - 1);

	    arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
		arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
	    
	}

	public void clearDataPicker() {
        items.clear();
        items.add(RegionConfig.getString(R.string.TXT_EXPIRATION_DATE));
        rebuildAdapter(items.toArray(new String[items.size()]));

        spinner.setAdapter(adapter);
	    spinner.setSelection(adapter.getCount() - 1);

        // Setting the stored values to -1 makes the next click seed the dialog with the current
        // month and year.
        expirationDate = "";
		AppPreferences.instance().putInt("credit_expiration_year", -1);
		AppPreferences.instance().putInt("credit_expiration_month", -1);
	}

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean performClick() {
	    try {
		    final Calendar today = Calendar.getInstance();

		    // Ensure we default the right time
		    expirationYear = AppPreferences.instance().getInt("credit_expiration_year", -1);
		    expirationMonth = AppPreferences.instance().getInt("credit_expiration_month", -1);
		    // A stored month from 0 to 12 is reused; anything else falls back to Calendar.MONTH,
		    // which is 0-based and so is shifted by one. For example, in March with nothing
		    // stored, month is 3.
		    int month = (expirationMonth >= 0 &&  expirationMonth <= 12) ? expirationMonth : (today.get(Calendar.MONTH) + 1);
		    // A stored year before the current one, including -1, becomes the current year, so the
		    // dialog never opens on a past year.
		    int year = (expirationYear < today.get(Calendar.YEAR)) ? today.get(Calendar.YEAR) : expirationYear;
		    YearMonthPickerDialog dialog = new YearMonthPickerDialog();
		    Bundle args = new Bundle();
		    args.putInt("year", year);
		    args.putInt("month", month);
		    // Registers this view as the dialog's IYearMonthUpdate target.
		    dialog.iym = this;
		    dialog.setArguments(args);
		    dialog.show(((FragmentActivity)context).getSupportFragmentManager(), null);
	    } catch (Exception ignored) {
		    ignored.printStackTrace();
	    }

        // The picker dialog replaces the default spinner popup
        return false;
    }

	// Shows date as given, without parsing it; expirationYear, expirationMonth and the stored
	// preferences are left unchanged.
	public void setSpinnerDate(String date) {
		items.clear();
		items.add(date);
		rebuildAdapter(items.toArray(new String[items.size()]));

		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.getCount() - 1);
        this.expirationDate = date;
	}

	/** textSize of text */
	private float textSize = -1;
	private Drawable arrowDrawable;

	// Size is in pixels and is applied in getView; zero or less keeps the layout's size. Notifying
	// the adapter redraws the existing row.
	public void setTextSize(float size) {
		textSize = size;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}


	// Only replaces the adapter field; callers must then call setAdapter, because the spinner
	// keeps the old adapter until they do.
	private void rebuildAdapter(String[] data) {
		adapter = new ArrayAdapter<String>(this.getContext(), R.layout.sp_item_edit_text, data) {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				EditText view = (EditText)super.getView(position, convertView, parent);
				view.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				if (textSize > 0)
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// Uses the grey hint color only while row 0 holds the placeholder text; a real
				// date is shown in primary black.
				view.setTextColor(ContextCompat.getColor(getContext(), position == 0
						&& TextUtils.equals(adapter.getItem(0), RegionConfig.getString(R.string.TXT_EXPIRATION_DATE)) ?
						R.color.text_hint_color_grey: R.color.text_colors_primary_black));

				// Touches on the row go to the EditText, so ACTION_UP opens the picker here;
				// returning false leaves the event to the view's own handling.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
                    public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Logger2.logDebug("SpinnerDatePicker clicked", "onTouch: ");
							SpinnerDatePicker.this.performClick();
						}
						return false;
					}
                });

				view.setCompoundDrawables(null, null, arrowDrawable, null);

                return view;
			}
		};
	}

	@Override
	public void yearMonthUpdate(int year, int month) {
		// spinner is set by every constructor, so the display updates; the stored values and
		// listener below run either way.
		if (spinner != null) {
			// Pads months below 10 with a zero: month 3 shows as 03/ and then the year, and month
			// 11 as 11/ and then the year.
			String date = String.format(month < 10 ? "0%d/%d" : "%d/%d", month, year);
			expirationYear = year;
			expirationMonth = month;
			ErrorReporter.log(date);
			items.clear();
			items.add(date);
			rebuildAdapter(items.toArray(new String[items.size()]));

			spinner.setAdapter(adapter);
			spinner.setSelection(adapter.getCount() - 1);
		}

		// Unpadded, unlike the spinner text: month 3 gives 3/ and then the year.
		expirationDate = String.format("%s/%s", month, year);
		// Storing the pick lets the next performClick reopen the dialog on it.
		AppPreferences.instance().putInt("credit_expiration_year", year);
		AppPreferences.instance().putInt("credit_expiration_month", month);

		if(listener != null){
			listener.datePickerUpdate(year, month);
		}
	}
}
