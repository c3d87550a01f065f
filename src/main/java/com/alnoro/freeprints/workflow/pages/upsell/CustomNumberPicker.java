/*
 * Styles the text field inside a NumberPicker. Each of the three addView overloads first lets the
 * parent attach the child. Then, if the child is an EditText, it makes it non-focusable and sets
 * its text size to 16. Other children are added unchanged.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker{

    public CustomNumberPicker(Context context){
        super(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    // make the picker's edit text non-focusable and give it a fixed text size
    private void styleEditText(View view){
        if(view instanceof EditText){
            EditText et = (EditText)view;
            if(et != null){
                et.setFocusable(false);
                et.setTextSize(16);
            }
        }
    }

    /**
     * Each overload styles the child only after super has attached it. Overriding all three covers
     * whichever form is used to add the child.
     */
    @Override
    public void addView(View child){
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params){
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params){
        super.addView(child, params);
        styleEditText(child);
    }
}
