package com.alnoro.freeprints.workflow.pages.holidaycard.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The caption input of the product text editors (layout id text_caption); a plain EditText.
 */
public class SpecialEditText extends AppCompatEditText {

	public SpecialEditText(Context context) {
		super(context);
	}

	public SpecialEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpecialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
