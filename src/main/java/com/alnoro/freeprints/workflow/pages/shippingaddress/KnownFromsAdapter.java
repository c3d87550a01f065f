/*
 * Shows the referral list in a spinner whose closed view is an EditText with a drop-down arrow,
 * and passes taps to the click listener held by the base adapter. The id 999 entry is a
 * placeholder. When it is the selected last item, the field shows its text as a hint. It is
 * removed from the items once the drop-down renders its row, so it cannot be picked.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

import java.util.List;

public class KnownFromsAdapter extends EditTextClickAdapter<KnownFrom> {

    private Drawable arrowIcon;

    public KnownFromsAdapter(Context context, int resource, List<KnownFrom> objects){
        super(context, resource, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowIcon = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        // setCompoundDrawables draws a drawable at its own bounds, so without this the arrow would
        // have zero size.
        arrowIcon.setBounds(0, 0, arrowIcon.getIntrinsicWidth(), arrowIcon.getIntrinsicHeight());
    }

    @Override
    public int getCount(){
        int count = super.getCount();
        return count;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        // Removing the placeholder lowers the count by one, which is why the position is checked
        // again just below.
        if(getItem(position).id == 999)
            remove(getItem(position));

        // Past the end after the removal, so hand back the given view, or an empty one if there is none.
        if(position >= getCount())
            return convertView != null ? convertView : new View(parent.getContext());

        View v = super.getDropDownView(position, convertView, parent);

        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(getItem(position).text);
        }

        return v;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
        final EditText editText = (EditText) super.getView(position, convertView, parent);
        // Fires the listener on finger-up. Returning false lets the EditText still handle the
        // touch itself.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                Logger2.logDebug("test","onTouch: ");
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(listener != null)
                        listener.onEditTextClick(editText);
                }
                return false;
            }
        });
        // Only the last position can hold the placeholder, so the field is left empty and shows
        // the placeholder text as a hint instead of a value.
        if (position == getCount() - 1 && getItem(getCount() - 1).id == 999) {
            editText.setText("");
            editText.setHint(getItem(getCount() - 1).text);
        }
        else {
            editText.setText(getItem(position).text);
        }
        editText.setCompoundDrawables(null, null, arrowIcon, null);
        return editText;
    }


}
