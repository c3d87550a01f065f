/*
 * A Gallery that moves at most one item per gesture. Short flings and taps beside the centre item
 * become single left or right key steps, while long drags keep the normal fling path. Any
 * exception while handling a gesture is printed, and the event then returns false or falls back to
 * the default tap handling.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class OneItemGallery extends Gallery {

	public OneItemGallery(Context context) {
		super(context);
	}

	public OneItemGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OneItemGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// Past 400 pixels of horizontal travel, the Gallery's own fling runs, but it is given
			// zero horizontal velocity.
			if (Math.abs(e1.getX() - e2.getX()) > 400) {
				return super.onFling(e1, e2, 0, velocityY);
			} else if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 200) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				return true;
			} else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 200) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Gallery#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		try {
			// Child 1 is taken as the centred item. With fewer than two children it is null, and
			// the catch lets super.onSingleTapUp handle the tap.
			View template = this.getChildAt(1);
			Rect rect = new Rect(0, 0, template.getWidth(), template.getHeight());
			getChildVisibleRect(template, rect, null);
			// Taps right of that child's right edge step forward, taps left of its left edge step
			// back, and taps on the child itself reach the default handler.
			if (e.getX() > template.getX() + template.getWidth()) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				return true;
			} else if (e.getX() < template.getX()) {
				this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
				return true;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return super.onSingleTapUp(e);
	}

}
