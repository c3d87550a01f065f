/*
 * Base ArrayAdapter for subclasses whose item views are EditTexts, holding one optional
 * EditTextClickListener for them to call on taps; the listener may stay null, so subclasses check
 * it before use.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.List;

public abstract class EditTextClickAdapter <T> extends ArrayAdapter<T> {

    protected EditTextClickListener listener;

    public EditTextClickAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public void setListener(EditTextClickListener listener) {
        this.listener = listener;
    }

    public interface EditTextClickListener {
        void onEditTextClick(EditText editText);
    }
}
