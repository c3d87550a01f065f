/*
 * Animates a photo tile between an unselected, full-size layout and a selected layout that is
 * inset by a 10 dp margin on every side and shrunk by the same amount, so the outer footprint
 * stays fixed. getBorderImageViewAnimator and setSelection run the same state machine on mStatus
 * while holding the view's monitor. Each returns early when selection is disabled or the status is
 * unchanged, ends any running animator, and then changes layout only on a move out of or back into
 * NONE_SELECTED. getBorderImageViewAnimator builds the animator and returns it unstarted;
 * setSelection either applies the end layout at once or starts the animator itself. The view must
 * sit in a RelativeLayout, because every step casts its layout params to
 * RelativeLayout.LayoutParams.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;

@SuppressLint("AppCompatCustomView")
public class BorderImageView extends ImageView {
	
	
	/**
	 * Selection states of a tile. A move between PAGE_SELECTED and OTHER_PAGE_SELECTED only
	 * records the new status and leaves the layout alone.
	 */
	public enum BORDER_IMAGE_STATUS{
		NONE_SELECTED,
		OTHER_PAGE_SELECTED,
		PAGE_SELECTED,
		NO_CHANGES   //no need animation.
    }
	
	private static final String TAG=BorderImageView.class.getSimpleName();
	private static final int SELECT_COLOR = Color.rgb(0, 180, 213);
	private static int SELECT_BORDER_WIDTH = -1; // set to 3dp in pixels by the static block
	
	/**
	 * Highlight color and border width of the current state. The animated select paths set them to
	 * SELECT_COLOR and SELECT_BORDER_WIDTH; the deselect paths and reset() set both back to 0.
	 */
	private int color = 0;
	private int borderwidth = 0;
	/**
	 * Gate for both transition methods. It is false by default and cleared by reset(), so no
	 * status or layout change happens until setCanSelected(true) is called.
	 */
	private boolean canSelected = false;
	/**
	 * Inset in dp while selected: 10 once a select starts, and back to 0 once a deselect ends. The
	 * deselect path reads it to rebuild the full size, so it must still be 10 when a deselect
	 * begins.
	 */
	private int mMargin=0;
	/**
	 * Only NONE_SELECTED to PAGE_SELECTED or OTHER_PAGE_SELECTED, and either of those back to
	 * NONE_SELECTED, change the layout below. Any other pair only records the new status.
	 */
	private BORDER_IMAGE_STATUS mStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;
	/**
	 * Last animator built by either method. It is ended before any new transition so that its end
	 * listener settles the layout and mMargin first.
	 */
	ValueAnimator animator;

	static{
		// Converts 3 dp to pixels and rounds: at density 2.625, 3 × 2.625 + 0.5 = 8.375, which
		// truncates to 8. This runs when the class loads, so the application instance must already
		// exist by then.
		SELECT_BORDER_WIDTH = (int) (3.0f*(PurpleRainApp.getLastInstance().getResources().getDisplayMetrics().density)+ 0.5);
	}
	
	public BorderImageView(Context context) {
		super(context);
	}
	
	public BorderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BorderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);	
	}
	
	public boolean canSelected() {
		return canSelected;
	}
	
	/**
	 * Returns an unstarted animator for the change to mStatus, or null when selection is disabled,
	 * the status is unchanged, or the tile size is 0. The caller must start it before the layout
	 * moves. nStartWidthSelect is the unselected edge length in pixels and is used for both width
	 * and height. mStatus is recorded before the animation runs, so getSelectedStatus reports the
	 * target state immediately.
	 */
	public Animator getBorderImageViewAnimator(final BORDER_IMAGE_STATUS mStatus,final int nStartWidthSelect){
		// Locking on the view keeps the status check, the animator replacement and the status
		// write from interleaving with setSelection.
		synchronized (this) {
			if(!canSelected)
				return null;
			if(this.mStatus == mStatus)
				return null;
			// end() jumps the running animation to its final value and fires onAnimationEnd. The
			// previous transition's layout and mMargin are therefore final before this transition
			// reads them.
			while (animator!=null && animator.isRunning()) {
				animator.end();
				Logger2.logDebug(TAG, "animator not finished");
			}
			if((mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED && this.mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)
					||
				(mStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED && this.mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)){
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

				// Without a known tile size no inset can be computed, so only the status is
				// recorded and no animator is returned.
				if(nStartWidthSelect==0 || nStartWidthSelect==0)
				{
					this.mStatus = mStatus;
					return null;
				}

				mMargin = 10;
				color = SELECT_COLOR;
				borderwidth = SELECT_BORDER_WIDTH;
				// Animates the inset from 0 to 10 dp over 300 ms.
				this.animator = ValueAnimator.ofInt(0, mMargin).setDuration(300);  
				animator.setInterpolator(new AccelerateDecelerateInterpolator());
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						int animatedValue = (Integer) animation.getAnimatedValue();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
						params.setMargins(AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(animatedValue));
						// Width and height shrink by twice the margin so the tile still fills
						// nStartWidthSelect. With 300 px and dipToPixels(10) equal to 30, the tile
						// ends 240 px wide with 30 px margins.
						params.width = nStartWidthSelect - AndroidUtils.dipToPixels(animatedValue)*2;
						params.height = nStartWidthSelect - AndroidUtils.dipToPixels(animatedValue)*2;
						setLayoutParams(params);
					}
				});
				
				animator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						// End and cancel both snap to the full 10 dp inset, so an interrupted
						// animation still leaves the tile fully selected.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
						params.setMargins(AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin));
						params.width = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin)*2;
						params.height = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin)*2;
						setLayoutParams(params);
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
						params.setMargins(AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin));
						params.width = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin)*2;
						params.height = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin)*2;
						setLayoutParams(params);
					}
				});
			}else if(mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED && (this.mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED || this.mStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)){
				color = 0;
				borderwidth = 0;

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
				// Rebuilds the inset size from the full size and the current mMargin. For example,
				// 300 px minus 2 × 30 px gives 240 px, and the tile grows back from there.
				final int nStartWidthDeSelect = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin)*2;
				final int nStartHeightDeSelect = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin)*2;
				
				animator = ValueAnimator.ofInt(0, 10).setDuration(300);  
				animator.setInterpolator(new AccelerateDecelerateInterpolator());
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						int animatedValue = (Integer) animation.getAnimatedValue();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
						params.width = nStartWidthDeSelect + AndroidUtils.dipToPixels(animatedValue)*2;
						params.height = nStartHeightDeSelect + AndroidUtils.dipToPixels(animatedValue)*2;
						// The margin shrinks from 10 dp to 0 while each side grows by the same
						// amount. At value 10 the tile is back to nStartWidthSelect, with zero
						// margins.
						params.setMargins(AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue));
						setLayoutParams(params);
					}
				});
				
				animator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						// mMargin is still 10 here, so the size returns to nStartWidthSelect
						// before mMargin is cleared for the next select.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
						params.width = nStartWidthDeSelect + AndroidUtils.dipToPixels(mMargin)*2;
						params.height = nStartHeightDeSelect + AndroidUtils.dipToPixels(mMargin)*2;
						params.setMargins(0, 0, 0, 0);
						setLayoutParams(params);
						mMargin =0;
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
						params.width = nStartWidthDeSelect + AndroidUtils.dipToPixels(mMargin)*2;
						params.height = nStartHeightDeSelect + AndroidUtils.dipToPixels(mMargin)*2;
						params.setMargins(0, 0, 0, 0);
						setLayoutParams(params);
						
						mMargin = 0;
					}
				});
			}
			// Reached by every transition that passes the guards, including those with no layout
			// change. For those transitions the value returned is whatever the animator field
			// already held.
			this.mStatus = mStatus;
			invalidate();
		}
		return animator;
	}
	
	public BORDER_IMAGE_STATUS getSelectedStatus(){
		return this.mStatus;
	}
	
	/**
	 * Clears the highlight, disables selection and returns to NONE_SELECTED. It does not touch the
	 * layout params or a running animator, and it does not take the lock.
	 */
	public void reset() {
		color = 0;
		borderwidth = 0;
		canSelected = false;
		this.mStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;
	}
	
	public void setCanSelected(boolean canSelected) {
		this.canSelected = canSelected;
	}

	/**
	 * Same state machine as getBorderImageViewAnimator, but this method applies the change itself.
	 * With isAnimation false the end layout is set directly; otherwise the animator is built and
	 * started here.
	 */
	public void setSelection(final BORDER_IMAGE_STATUS mStatus,boolean isAnimation,final int nStartWidthSelect) {
		synchronized (this) {
			Logger2.logDebug(TAG, "initStatus:"+mStatus+" is animation:"+String.valueOf(isAnimation));
			
			if(!canSelected)
				return;

			if(this.mStatus == mStatus)
				return;

			while (animator!=null && animator.isRunning()) {
				animator.end();
				Logger2.logDebug(TAG, "animator not finished");
			}
			if((mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED && this.mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)
					||
					(mStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED && this.mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

				if (nStartWidthSelect == 0 || nStartWidthSelect == 0) {
					this.mStatus = mStatus;
					return;
				}

				mMargin = 10;
				// Jumps straight to the selected layout: 10 dp margins on each side and the size
				// reduced by twice that.
				if (!isAnimation) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
					params.setMargins(AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin));
					params.width = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
					params.height = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
					setLayoutParams(params);

				} else {
					color = SELECT_COLOR;
					borderwidth = SELECT_BORDER_WIDTH;
					this.animator = ValueAnimator.ofInt(0, mMargin).setDuration(300);
					animator.setInterpolator(new AccelerateDecelerateInterpolator());
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(ValueAnimator animation) {
							int animatedValue = (Integer) animation.getAnimatedValue();
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
							params.setMargins(AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(animatedValue));
							params.width = nStartWidthSelect - AndroidUtils.dipToPixels(animatedValue) * 2;
							params.height = nStartWidthSelect - AndroidUtils.dipToPixels(animatedValue) * 2;
							setLayoutParams(params);
						}
					});

					animator.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator arg0) {

						}

						@Override
						public void onAnimationRepeat(Animator arg0) {

						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
							params.setMargins(AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin));
							params.width = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
							params.height = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
							setLayoutParams(params);
						}

						@Override
						public void onAnimationCancel(Animator arg0) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
							params.setMargins(AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin), AndroidUtils.dipToPixels(mMargin));
							params.width = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
							params.height = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
							setLayoutParams(params);
						}
					});
					animator.start();
				}
			} else if (mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED && (this.mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED || this.mStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)) {
				color = 0;
				borderwidth = 0;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
				final int nStartWidthDeSelect = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
				final int nStartHeightDeSelect = nStartWidthSelect - AndroidUtils.dipToPixels(mMargin) * 2;
				if (!isAnimation) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
					// Adding back twice mMargin restores nStartWidthSelect exactly; mMargin is
					// then cleared so the next select starts from 0.
					params.width = nStartWidthDeSelect + AndroidUtils.dipToPixels(mMargin) * 2;
					params.height = nStartHeightDeSelect + AndroidUtils.dipToPixels(mMargin) * 2;
					params.setMargins(0, 0, 0, 0);
					setLayoutParams(params);
					mMargin = 0;
				} else {
					this.animator = ValueAnimator.ofInt(0, 10).setDuration(300);
					animator.setInterpolator(new AccelerateDecelerateInterpolator());
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(ValueAnimator animation) {
							int animatedValue = (Integer) animation.getAnimatedValue();
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
							params.width = nStartWidthDeSelect + AndroidUtils.dipToPixels(animatedValue) * 2;
							params.height = nStartHeightDeSelect + AndroidUtils.dipToPixels(animatedValue) * 2;
							params.setMargins(AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue), AndroidUtils.dipToPixels(10) - AndroidUtils.dipToPixels(animatedValue));
							setLayoutParams(params);
						}
					});
					animator.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator arg0) {

						}

						@Override
						public void onAnimationRepeat(Animator arg0) {

						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
							params.width = nStartWidthDeSelect + AndroidUtils.dipToPixels(mMargin) * 2;
							params.height = nStartHeightDeSelect + AndroidUtils.dipToPixels(mMargin) * 2;
							params.setMargins(0, 0, 0, 0);
							setLayoutParams(params);
							mMargin = 0;
						}

						@Override
						public void onAnimationCancel(Animator arg0) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
							params.width = nStartWidthDeSelect + AndroidUtils.dipToPixels(mMargin) * 2;
							params.height = nStartHeightDeSelect + AndroidUtils.dipToPixels(mMargin) * 2;
							params.setMargins(0, 0, 0, 0);
							setLayoutParams(params);

							mMargin = 0;
						}
					});
					animator.start();
				}
			}

			// The status is written right after a started animation begins. A call that arrives
			// mid-animation therefore sees the new status and ends this animator first.
			this.mStatus = mStatus;

			invalidate();

		}
	}

}
