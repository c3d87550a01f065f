/*
 * Implements a draggable side handle that a touch grabs, drags and releases. A touch-down recolors
 * it, slides it fully into view, and shows the photo title views and the paired MyTrackingView. A
 * drag moves it vertically by rewriting its RelativeLayout topMargin within the frame height set
 * through setmRecyclerViewFrameHeight, and reports each new top to the delegate. A touch-up
 * recolors it and slides it back out. While expanded is false, onDraw paints a half-oval bump in
 * the background color past the left edge. setPhotoTitle must supply the tracking view before any
 * touch, because onDown and onUp call it without a null check.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.planetart.fpes.R;

public class MyImageView extends View{
	
	
	/**
	 * Receives the handle's new top in parent pixels, on every accepted move and on touch-down
	 * when the title text is empty.
	 */
	public interface IMyImageViewDelegate {
		public void IMyImageViewScrollPosition(int top);
	}
	public IMyImageViewDelegate delegate;
	/**
	 * True from the first accepted move until ACTION_UP, so callers can tell that a drag is in
	 * progress.
	 */
	public boolean mScrollState = false;

	/**
	 * Raw screen Y of the previous touch event, so that each move applies only the change since
	 * that event.
	 */
	private int lastY;
	/**
	 * Moves are clamped so that the handle's bottom stays within this height; while it is 0, every
	 * move lands above the limit of minus the view height and is rejected.
	 */
	int mRecyclerViewFrameHeight = 0;
	int mRecyclerViewFrameWidth = 0;
	
	Paint arcPaint = new Paint();
	
	/**
	 * When true, onDraw skips the arc; collapseHandle sets it and expandHandle clears it.
	 */
	boolean expanded = false;
	Boolean bShow = false;
	Rect boundRect = new Rect();	
	/**
	 * True once a slide-out has started; it lets fadeIn and fadeOut run only from the opposite
	 * state.
	 */
	boolean hidden = true;
	boolean held;
	RectF rectF;
	
	/**
	 * Fraction of its own width that a slide-out shifts the view; 0.65 leaves about 35% visible,
	 * and 1 pushes it fully out.
	 */
	float ration = 1.f;


	private RelativeLayout mPhotoTitleContainer;
	
	private TextView mPhotoTitle;
	
	private MyTrackingView mHandlerContainer;

	

	Context context;

	/**
	 * The constructor sets this to 0, which makes onLayout rebuild the arc box on every layout.
	 */
	Integer mode ;

	/**
	 * Subtracting topMargin cancels the drag offset (for example, top 300 with margin 300 gives
	 * 0), and the span from getDP(4) left of the edge to getDP(6) right of it makes the oval's
	 * left half fall outside the view; this needs RelativeLayout params.
	 */
	private RectF makeRect() {
		int width = AndroidUtils.getDP(4, context);
		int width2 = AndroidUtils.getDP(6, context);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		
		int top = this.getTop() - layoutParams.topMargin;		
		int right = 0 + width2;
		int left = 0 - width;
		int bottom = this.getBottom() - layoutParams.topMargin;	
		
		Rect rect = null;		
		rect= new Rect(left, top, right, bottom);

		RectF rectF = new RectF(rect);

		return rectF;
	}

	public MyImageView(Context context) {
		this(context, null);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		mode = 0;
		
		arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);		
		
	}
		
	/**
	 * INVISIBLE keeps the views' layout space; absent title views are skipped, and an absent
	 * tracking view ends the call after the title views.
	 */
	private void ShowOrHideComponents(boolean show){
		if(show){
			if(mPhotoTitleContainer != null) mPhotoTitleContainer.setVisibility(View.VISIBLE);
			if(mPhotoTitle != null) mPhotoTitle.setVisibility(View.VISIBLE);
			if(mHandlerContainer == null) return;
			
			if(mode == 0) {				
				mHandlerContainer.setVisibility(View.VISIBLE);
			}else{
				mHandlerContainer.setVisibility(View.VISIBLE);
			}
			
		}else{
			if(mPhotoTitleContainer != null) mPhotoTitleContainer.setVisibility(View.INVISIBLE);
			if(mPhotoTitle != null) mPhotoTitle.setVisibility(View.INVISIBLE);
			if(mHandlerContainer == null) return;
			
			if(mode == 0) {				
				mHandlerContainer.setVisibility(View.INVISIBLE);
			}else{
				mHandlerContainer.setVisibility(View.INVISIBLE);
			}
				
		}
		
	}

	/**
	 * Shrinks rectF to zero width at the right edge and sets expanded, so no arc is drawn.
	 */
	public void collapseHandle() {
		
		this.invalidate();
		
		expanded = true;		
		rectF = new RectF(new Rect(this.getRight(), this.getTop(), this.getRight(), this.getBottom()));
		invalidate();
	}
	
	public void setmRecyclerViewFrameHeight(int height, int width){
		this.mRecyclerViewFrameHeight = height;
		this.mRecyclerViewFrameWidth = width;
	}
	
	public void setPhotoTitle(TextView photoTitle, RelativeLayout photoTitleContainer, MyTrackingView handlerContainer){
		this.mPhotoTitle = photoTitle;
		this.mPhotoTitleContainer = photoTitleContainer;
		this.mHandlerContainer = handlerContainer;
	}

	/**
	 * Called once a slide-out has run for part of its duration, so that the bump reappears beside
	 * the partly hidden handle.
	 */
	public void expandHandle() {
		
		expanded = false;
		
		rectF = makeRect();
		
		invalidate();
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		invalidate();
	}

	/**
	 * A sweep of 180 degrees from 90 runs from bottom through left to top, giving the oval's left
	 * half; the clip is widened by getDP(80) on both sides with REPLACE so that the bump outside
	 * the bounds is not cut off.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!expanded) {			
			canvas.getClipBounds(boundRect);
			boundRect.inset(-AndroidUtils.getDP(80, context), 0);
			canvas.clipRect(boundRect, Region.Op.REPLACE);
			canvas.drawArc(rectF, 90.0f, 180.0f, false, arcPaint);
		}
	}

	/**
	 * Each drag relayouts the view, so the arc box is recomputed here to follow it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if(mode == 0) {
			rectF = makeRect();
		}
		
		invalidate();
	}

	/**
	 * Highlights the handle and its arc in the discount color and slides the handle in; the
	 * tracking view's show sets its 0.65 offset before its fadeIn.
	 */
	protected void onDown() {
		held = true;
		
		int color = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clr_text_discount);	    	
		setBackgroundColor(color);
	    
	    fadeIn();
	    
	    mHandlerContainer.show();
	    mHandlerContainer.fadeIn();
	    
	}

	/**
	 * Restores turquoise, slides both views out and hides the title views.
	 */
	protected void onUp() {
		held = false;
		
		int color = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrTurquoise);	    	
		setBackgroundColor(color);	    	
		
		fadeOut();
		mHandlerContainer.fadeOut();
		
		
		ShowOrHideComponents(false);
		
		invalidate();
	}

	
	/**
	 * Returns true for every action, so this view keeps receiving the rest of the gesture.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = (int) event.getRawY();
			
			if(mPhotoTitle != null) {
				if(TextUtils.isEmpty(mPhotoTitle.getText()) && delegate != null) {		
					// lastY was just set from the same raw Y, so offsetY is 0 and the delegate
					// gets the current top.
					int offsetY = (int) event.getRawY() - lastY;
					int top = this.getTop() + offsetY;	
					
					delegate.IMyImageViewScrollPosition(top);
				}
				ShowOrHideComponents(true);	
			}
			onDown();
			break;
		case MotionEvent.ACTION_MOVE:
			// lastY is updated before the bounds checks, so a rejected move is dropped rather than
			// carried into the next one; for example, with frame height 1000 and view height 80, a
			// top of 930 is ignored.
			int offsetY = (int) event.getRawY() - lastY;
			int top = this.getTop() + offsetY;	
			lastY = (int) event.getRawY();

			if (top < 0)
				return true;
			if (top > mRecyclerViewFrameHeight - this.getHeight())
				return true;
			
			if (!mScrollState) {
				mScrollState = true;
			}

			setLayoutParamsWithTop(top);
			
			
			invalidate();
			
			if(delegate != null){
				delegate.IMyImageViewScrollPosition(top);
			}

			return true;
		case MotionEvent.ACTION_UP:
			mScrollState = false;
			onUp();
			return true;
		}

		return true;

	}
	
	/**
	 * Reapplying the params triggers the layout that updates getTop and the arc box.
	 */
	public void setLayoutParamsWithTop(int top){
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		layoutParams.topMargin = top;
		this.setLayoutParams(layoutParams);
	}
	
	/**
	 * Keeps the arc paint in the background color, so the bump reads as part of the handle.
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		arcPaint.setColor(color);
	}

	
	/**
	 * Slides in from ration of its width over 150 ms, keeps the end position and turns the arc
	 * off.
	 */
	void fadeIn() {
		if(!hidden)return;
		
			hidden = false;
			
			TranslateAnimation animation ;

			
			animation = new TranslateAnimation(
				    Animation.RELATIVE_TO_SELF, getHideRatio(), Animation.RELATIVE_TO_SELF, 0f,
				    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);

			animation.setDuration(150);
			animation.setFillAfter(true);
			this.startAnimation(animation);
			
			
			collapseHandle();
		
	}

	private float getHideRatio() {
		return ration;
	}

	/**
	 * The arc comes back 150 / 3 = 50 ms into the slide, before the slide ends.
	 */
	void fadeOut() {
		if(hidden)return;
		
			TranslateAnimation animation ;

			
			animation = new TranslateAnimation(
				    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, getHideRatio(),
				    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			
			animation.setDuration(150);
			animation.setFillAfter(true);
			hidden = true;
			this.startAnimation(animation);
			
			
			postDelayed(new Runnable() {

				@Override
				public void run() {
					expandHandle();
				}
			}, animation.getDuration() / 3);
		
	}

	/**
	 * Runs once until hide or hideSliderBarAnimation clears bShow: with ration at 0.65, it does a
	 * 30 ms slide-in (only if hidden) followed by a 30 ms slide-out, leaving about 35% showing,
	 * and restores the arc after 30 ms.
	 */
	public void showSliderBarAnimation() {
		if(bShow) return;
		ration = 0.65f;
		
	    int color = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clr_text_discount);	    	
    	
		
		held = true;
		setBackgroundColor(color);
		
			
		if(hidden){
			this.clearAnimation();	
			hidden = false;
			
			TranslateAnimation animation ;
			
			animation = new TranslateAnimation(
				    Animation.RELATIVE_TO_SELF, getHideRatio(), Animation.RELATIVE_TO_SELF, 0f,
				    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			
			animation.setDuration(30);
			animation.setFillAfter(true);
			this.startAnimation(animation);
			
			collapseHandle();
		}
		
		
		mHandlerContainer.show();
		mHandlerContainer.fadeIn();
		
		held = false;
		int color2 = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrTurquoise);
    	setBackgroundColor(color2);
    	
    	if(!hidden){
			TranslateAnimation animation ;
			
			animation = new TranslateAnimation(
				    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, getHideRatio(),
				    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			
			animation.setDuration(30);
			animation.setFillAfter(true);
			hidden = true;
			this.startAnimation(animation);
			postDelayed(new Runnable() {

				@Override
				public void run() {
					expandHandle();
				}
			}, animation.getDuration());
		}
		mHandlerContainer.fadeOut();
		
		
		
		ShowOrHideComponents(false);
		
		this.invalidate();
		
		bShow = true;
	}

	/**
	 * Acts only while ration is still 0.65 from showSliderBarAnimation.
	 */
	void hide() {
		if(ration != 0.65f) return;
		bShow = false;
		ration = 1.f;
		hideOut();
	}

	/**
	 * A 1 ms slide is effectively a jump, and 1 / 3 is 0 in long division, so expandHandle runs on
	 * the next message-loop pass.
	 */
	void hideOut() {
		
		this.clearAnimation();	
		
		TranslateAnimation animation ;
		
		animation = new TranslateAnimation(
			    Animation.RELATIVE_TO_PARENT, 0.65f, Animation.RELATIVE_TO_SELF, 1.f,
			    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		
		animation.setDuration(1);
		animation.setFillAfter(true);
		hidden = true;
		this.startAnimation(animation);
		
		this.invalidate();
		
		postDelayed(new Runnable() {

			@Override
			public void run() {
				expandHandle();
			}
		}, animation.getDuration() / 3);
		
	}
	
	
	/**
	 * Unlike hide, this runs unconditionally; it keeps expanded true so that no arc is drawn, then
	 * makes the handle INVISIBLE after the 0 ms delay.
	 */
	public void hideSliderBarAnimation() {
		ShowOrHideComponents(false);
		bShow = false;
		ration = 1.f;
		this.clearAnimation();	
		
		TranslateAnimation animation ;
		
		animation = new TranslateAnimation(
			    Animation.RELATIVE_TO_PARENT, 0.65f, Animation.RELATIVE_TO_SELF, 1.f,
			    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		
		animation.setDuration(1);
		animation.setFillAfter(true);
		hidden = true;
		expanded = true;
		invalidate();
		this.startAnimation(animation);
		
		postDelayed(new Runnable() {

			@Override
			public void run() {
				expanded = true;
				rectF = makeRect();
				MyImageView.this.setVisibility(View.INVISIBLE);
			}
		}, animation.getDuration() / 3);
		
		mHandlerContainer.hide();
	}

}
