/*
 * Shows shipping states in a spinner whose closed view is an EditText with a drop-down arrow,
 * styled by a flag mode. On Android 8.0 and later the spinner also follows what the user types. A
 * first item with code "STATE" is a placeholder: it shows as a hint while selected and is removed
 * once the drop-down renders. Every drop-down row render also notifies the state-changed listener.
 * The flag mode is set through two setters, one of which redraws at once, and getView applies it.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.addressbook.AddressUpdateFragment;
import com.planetart.fpes.R;

import java.util.List;

public class StateAdapter extends EditTextClickAdapter<ShippingState> {

    public interface OnStateChangedListener {
        void onChanged();
    }

    private Spinner stateSpinner;
    private int flagMode = -1;
    private Drawable originalBackground = null;
    private Drawable arrowIcon;
    private OnStateChangedListener stateChangedListener = null;

    public StateAdapter(Context context, int resource, List<ShippingState> objects, Spinner stateSp){
        super(context, resource, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.stateSpinner = stateSp;
        arrowIcon = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        arrowIcon.setBounds(0, 0, arrowIcon.getIntrinsicWidth(), arrowIcon.getIntrinsicHeight());
    }

    @Override
    public int getCount(){
        int count = super.getCount();
        return count;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        // The placeholder can only sit at index 0. Removing it shifts every real state down by
        // one, so later positions refer to the shorter list.
        if(getItem(0).stateCode.equals("STATE"))
            remove(getItem(0));

        // After the removal the last position can fall past the end. The given view is then
        // reused, or a plain drop-down row is inflated, so the list still gets a view.
        if(position >= getCount())
            return convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

        // Runs for every row rendered, not once per opening. A listener failure is printed and
        // does not stop the row being drawn.
        try {
            if(stateChangedListener != null)
                stateChangedListener.onChanged();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        View v = super.getDropDownView(position, convertView, parent);

        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(getItem(position).stateName);
        }

        return v;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            final EditText editText = (EditText)super.getView(position, convertView, parent);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Logger2.logDebug("test", "onTouch: ");
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if(listener != null)
                            listener.onEditTextClick(editText);
                    }
                    return false;
                }
            });
            // While the placeholder is selected, the field stays empty and shows its name as a
            // hint.
            if (position == 0 && getItem(0).stateCode.equals("STATE")) {
                editText.setText("");
                editText.setHint(getItem(0).stateName);
            }
            else {
                editText.setText(getItem(position).stateName);
            }

            // 1 marks the field as missing, 2 marks it as corrected, 0 resets the text colour to
            // black, and -1, the initial value, records the field's background.
            if(flagMode == 1) {
                AddressUpdateFragment.flagMissingEdit(editText);
            }
            else if(flagMode == 2) {
                AddressUpdateFragment.flagCorrectEdit(editText);
            }
            else if(flagMode == 0){
                editText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
            }
            else if(flagMode == -1){
                originalBackground = editText.getBackground();
            }

            editText.setCompoundDrawables(null, null, arrowIcon, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        Logger2.logDebug("StateAdapter", "beforeTextChanged: " + s);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Logger2.logDebug("StateAdapter", "afterTextChanged: ");
                        // Text matching a state's code or full name, in any case, selects that
                        // state. The index comes from statesUSA() and is used directly as the
                        // stateSpinner position.
                        List<ShippingState> states = ShippingState.statesUSA();
                        if (states != null && states.size() > 0) {
                            int spinnerIndex = -1;
                            for(int i=0;i<states.size();i++){
                                ShippingState state = states.get(i);
                                if(!TextUtils.isEmpty(editText.getText()) && (editText.getText() + "").equalsIgnoreCase(state.stateCode)) {
                                    // The watcher is detached around the selection change so that
                                    // any text set as a result does not call it again.
                                    editText.removeTextChangedListener(this);
                                    stateSpinner.setSelection(i);
                                    editText.addTextChangedListener(this);
                                    spinnerIndex = i;
                                }

                                if(!TextUtils.isEmpty(editText.getText()) && (editText.getText() + "").equalsIgnoreCase(state.stateName)) {
                                    editText.removeTextChangedListener(this);
                                    stateSpinner.setSelection(i);
                                    editText.addTextChangedListener(this);
                                    spinnerIndex = i;
                                }
                            }
                            // Text that matches nothing resets the spinner to position 0 and
                            // clears the field, showing item 0's name as the hint. An empty field
                            // or a partly typed name, such as a first letter, ends here too.
                            // Clearing the text would re-enter this watcher, hence the detach.
                            if(spinnerIndex < 0) {
                                editText.removeTextChangedListener(this);
                                stateSpinner.setSelection(0);
                                editText.setText("");
                                editText.setHint(getItem(0).stateName);
                                editText.addTextChangedListener(this);
                            }
                        }

                    }
                });
            }
            return editText;
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return null;
    }

    /**
     * Calls notifyDataSetChanged so that getView runs again and applies the new mode at once.
     */
    public void setFlagMissingCorrection(int flagMode) {
        this.flagMode = flagMode;
        notifyDataSetChanged();
    }

    /**
     * Sets the mode without a redraw, so it applies the next time getView runs.
     */
    public void setInititlizeMissingCorrction(int flagMode) {
        this.flagMode = flagMode;
    }

    public void setOnStateSpinnerChangedListener(OnStateChangedListener listener) {
        this.stateChangedListener = listener;
    }
}
