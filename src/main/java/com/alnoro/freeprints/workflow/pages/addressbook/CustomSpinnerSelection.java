/*
 * Spinner that tells its OnItemSelectedListener when the already-selected item is chosen again,
 * and that reports position 0 while its own click is being handled. Both setSelection overloads
 * compare the target position with the current one before delegating, and they fire the listener
 * themselves only when the two match.
 */
package com.alnoro.freeprints.workflow.pages.addressbook;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class CustomSpinnerSelection extends AppCompatSpinner {

    /**
     * Set to false only for the duration of performClick, and read by getSelectedItemPosition.
     */
    private boolean selectionEnabled = true;

    public CustomSpinnerSelection(Context context) {
        super(context);
    }

    public CustomSpinnerSelection(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinnerSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinnerSelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinnerSelection(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    @Override
    public int getSelectedItemPosition() {
        // While the flag is false this reports 0 whatever the real selection is.
        return selectionEnabled ? super.getSelectedItemPosition() : 0;
    }

    @Override
    public boolean performClick() {
        // Anything inside super.performClick that asks for the selected position, including a
        // setSelection call comparing positions, sees 0 until the flag is restored.
        selectionEnabled = false;
        boolean b = super.performClick();
        selectionEnabled = true;
        return b;
    }

    @Override
    public void setSelection(int position) {
        // Evaluated before super changes the selection. With item 2 current, setSelection(2) gives
        // true and the listener is called directly with position 2. setSelection(3) gives false,
        // and notification is left to the base class.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not support reselecting the same value, so repairing this
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
                    position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same reselection check as the one-argument overload; the animate flag is only passed
        // through to the base class.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not support reselecting the same value, so repairing this
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
                    position, getSelectedItemId());
        }
    }
}
