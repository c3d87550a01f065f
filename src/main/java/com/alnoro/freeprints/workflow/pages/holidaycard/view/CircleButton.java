/*
 * Draws an image button on top of a filled circle, with a thin grey outline normally and a thicker
 * coloured ring while the view is selected. All constructors go through init, which builds the
 * three paints and can take the fill colour and ring width from XML attributes. onSizeChanged
 * caches the centre and radii that onDraw uses, so the circles need a size pass before they draw
 * correctly. setColor changes only the fill paint and then redraws.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.alnoro.freeprints.resources.StyleResources;

public class CircleButton extends AppCompatImageView {
	
	private Paint fillPaint, selectedStrokePaint, strokePaint;
	private int color = 0xff000000;
	/**
	 * All sizes are in pixels; radius and innerRadius stay 0 until onSizeChanged runs.
	 */
	private int radius, innerRadius, strokeWidth;
	private int centerX, centerY;

	public CircleButton(Context context) {
		super(context);
		init(context, null);
	}

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setFocusable(true);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setClickable(true);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		selectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedStrokePaint.setStyle(Paint.Style.STROKE);
		selectedStrokePaint.setColor(Color.parseColor("#00b4cf"));

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.parseColor("#acacac"));

		// The default ring width is 2dp in pixels, e.g. 6 at density 3; an XML attribute may
		// replace it below.
		strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

		int _color = 0xff000000;
		// if attributes are present override default values
		if (attrs != null) {
			// Index 0 of the styleable is read as the fill colour and index 1 as the ring width;
			// the array is recycled once both are read.
			TypedArray arr = context.obtainStyledAttributes(attrs, StyleResources.DragSelectStyleable.CircleButton);
			_color = arr.getColor(0, 0xff000000);
			strokeWidth = (int) arr.getDimension(1, strokeWidth);
			arr.recycle();
		}
		setColor(_color);

		selectedStrokePaint.setStrokeWidth(strokeWidth);
		// The unselected outline is always 2 pixels wide, whatever the density, which matches the
		// radius - 1 and radius - 2 offsets in onDraw.
		strokePaint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isSelected()) {
			// The ring is centred at radius - strokeWidth/2, so its outer edge meets the view
			// bound. For example, radius 40 and strokeWidth 4 give innerRadius 34 and a ring
			// centre of 38 covering 36 to 40, and the disc of radius 36 fills up to the ring's
			// inner edge.
			canvas.drawCircle(centerX, centerY, innerRadius + strokeWidth, selectedStrokePaint);
			canvas.drawCircle(centerX, centerY, radius - strokeWidth, fillPaint);
		} else {
			canvas.drawCircle(centerX, centerY, radius - 1, strokePaint);
			canvas.drawCircle(centerX, centerY, radius - 2, fillPaint);
		}

		// The drawable is painted last, so the image sits over the circles.
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2;
		centerY = h / 2;
		radius = Math.min(w, h) / 2;
		// This is one and a half ring widths in from the edge, with integer division rounding
		// down; onDraw adds strokeWidth back to place the ring.
		innerRadius = radius - strokeWidth - strokeWidth / 2;
	}

	public void setColor(int color) {
		this.color = color;
		fillPaint.setColor(color);
		invalidate();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
	}
}
