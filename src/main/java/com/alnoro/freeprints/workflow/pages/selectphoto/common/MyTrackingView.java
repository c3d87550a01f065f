/*
 * Slides a companion view in and out horizontally with TranslateAnimation, mirroring how
 * MyImageView moves its handle, and MyImageView drives it through show, fadeIn, fadeOut and hide.
 * show sets the slide-out offset to 0.65 of its width, and hide restores 1 and jumps it out.
 * hidden makes fadeIn and fadeOut alternate, while expanded and rectF record the arc state set by
 * collapseHandle and expandHandle.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.alnoro.freeprints.tools.AndroidUtils;

//used for select photo.
public class MyTrackingView extends View{
	boolean expanded = false;
	boolean bShow = false;	
	boolean hidden = true;
	RectF rectF;
	
	float ration = 1.f;
	
	Context context;

	/**
	 * With bShow set, the box spans from getDP(4) left of the left edge to getDP(6) right of it in
	 * parent coordinates; otherwise it has zero width at x 0.
	 */
	private RectF makeRect() {
		int left;
		int top;
		int right ;
		int bottom;
		
		Rect rect = null;		
		
		if(bShow){
			int width = AndroidUtils.getDP(4, context);
			int width2 = AndroidUtils.getDP(6, context);
			
			top = this.getTop();		
			right = this.getLeft() + width2;
			left = this.getLeft() - width;
			bottom = this.getBottom();
			
			rect = new Rect(left, top, right, bottom);
		}else{
			top = this.getTop();		
			right = 0;
			left = 0;
			bottom = this.getBottom();
			
			rect = new Rect(left, top, right, bottom);
		}
		
		RectF rectF = new RectF(rect);

		return rectF;
	}

	public MyTrackingView(Context context) {
		super(context);
		this.context = context;
	}
	
	public MyTrackingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
		
	public void collapseHandle() {
		expanded = true;		
		rectF = new RectF(new Rect(this.getRight(), this.getTop(), this.getRight(), this.getBottom()));
		invalidate();
	}

	/**
	 * bShow is set first, so makeRect here takes the branch that straddles the edge.
	 */
	public void expandHandle() {
		bShow = true;
		expanded = false;
		
		rectF = makeRect();
		
		invalidate();
	}
	

	private float getHideRatio() {
		return ration;
	}
	
	public void fadeIn() {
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

	/**
	 * expandHandle runs a fifth of the way into the 150 ms slide, at 30 ms.
	 */
	public void fadeOut() {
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
			}, animation.getDuration() / 5);
		
	}
	
	public void show(){
		
		ration = 0.65f;
	}
	
	/**
	 * Acts only after show has set 0.65; hideOut then sets hidden back to true.
	 */
	public void hide(){
		if(ration != .65f) return ;
		ration = 1f;
		hidden = false;
		hideOut();
		
	}
	
	

	/**
	 * Moves from 0.65 of the parent's width to one of its own widths over 1 ms; 1 / 5 is 0 in long
	 * division, so expandHandle runs on the next message-loop pass.
	 */
	public void hideOut() {
		TranslateAnimation animation ;
		
		animation = new TranslateAnimation(
			    Animation.RELATIVE_TO_PARENT, 0.65f, Animation.RELATIVE_TO_SELF, 1.f,
			    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		
		animation.setDuration(1);
		animation.setFillAfter(true);
		hidden = true;
		this.startAnimation(animation);
		
		postDelayed(new Runnable() {

			@Override
			public void run() {
				expandHandle();
			}
		}, animation.getDuration() / 5);
		
	}

	
}
