/*
 * Vertical LinearLayout that stacks rows, each row a new horizontal LinearLayout filled with the
 * given views in order.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnoro.freeprints.tools.AndroidUtils;

import java.util.ArrayList;

public class LinearBoxView extends LinearLayout {
    /**
     * Kept from the constructor to create the row layouts in addRow.
     */
    private Context context;

    public LinearBoxView(Context context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public LinearBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public LinearBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Rows built from a list get 10dp left and right margins. Each view's existing params are
     * reapplied and must be LinearLayout.LayoutParams, or the cast throws. Views must not already
     * have a parent, since addView rejects them.
     */
    public void addRow(ArrayList<View> vList) {
        LinearLayout childLayout = new LinearLayout(context);
        childLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams childLayoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        childLayoutparams.leftMargin = AndroidUtils.dipToPixels(10);
        childLayoutparams.rightMargin = AndroidUtils.dipToPixels(10);
        childLayout.setLayoutParams(childLayoutparams);
        for (int i = 0;i<vList.size();i++) {
            LayoutParams lParam = (LayoutParams) vList.get(i).getLayoutParams();
            if (lParam != null) {
                vList.get(i).setLayoutParams(lParam);
            }
            childLayout.addView(vList.get(i));
        }
        addView(childLayout);
    }
    
    /**
     * Same as the list variant but without side margins, so rows span the full width.
     */
    public void addRow(View[] views) {
    	LinearLayout childLayout = new LinearLayout(context);
    	childLayout.setOrientation(LinearLayout.HORIZONTAL);
    	LinearLayout.LayoutParams childLayoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	childLayout.setLayoutParams(childLayoutparams);
    	for(int i = 0; i < views.length; i++){
    		LayoutParams lParam = (LayoutParams) views[i].getLayoutParams();
			if (lParam != null) {
				views[i].setLayoutParams(lParam);
			}
    		childLayout.addView(views[i]);
    	}
    	addView(childLayout);
    }
}
