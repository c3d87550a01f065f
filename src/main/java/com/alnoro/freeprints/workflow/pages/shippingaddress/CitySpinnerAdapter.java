/*
 * Spinner adapter for a list of city names whose closed item view is an EditText. Taps on that
 * EditText are forwarded to the EditTextClickListener inherited from EditTextClickAdapter, and
 * building dropdown rows notifies an optional CityChangeListener.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;

import java.util.List;

public class CitySpinnerAdapter extends EditTextClickAdapter<String> {

    private CityChangeListener cityChangeListener = null;

    public CitySpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }



    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Positions past the end return convertView unchanged, which may be null.
        if (position >= getCount()) return convertView;
        try {
            // Fired each time a dropdown row is built, so it runs once per row shown rather than
            // once per selection; its exceptions are printed and do not stop the row from
            // rendering.
            if (cityChangeListener != null) {
                cityChangeListener.onChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        View v = super.getDropDownView(position, convertView, parent);
        TextView text1 = (TextView)v.findViewById(android.R.id.text1);
        if (text1 != null) {
            String city = getItem(position);
            text1.setText(city);
        }
        return v;
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Here we set the appearance of the selected item inside the spinner
            View v = super.getView(position, convertView, parent);
            // The item layout's root must be an EditText; otherwise the ClassCastException is
            // reported through ErrorReporter and null is returned.
            final EditText editText = (EditText) v;
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    Logger2.logDebug("test", "onTouch: ");
                    // Only the finger lifting triggers the callback, and returning false leaves
                    // the event to the EditText's own handling.
                    if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                        listener.onEditTextClick(editText);
                    }
                    return false;
                }
            });
            TextView text1 = (TextView)v.findViewById(android.R.id.text1);
            if (text1 != null) {
                String city = getItem(position);
                text1.setText(city);
            }
            return v;
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return null;
    }

    public void setOnCitySpinnerChangedListener(CityChangeListener listener) {
        this.cityChangeListener = listener;
    }

    public interface CityChangeListener {
        void onChanged();
    }
}
