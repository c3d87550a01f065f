/*
 * Horizontal scroll view that reports when scrolling has ended after the finger lifts. Every
 * scroll change restarts a 100 ms java.util.Timer. The timer task waits for the last recorded
 * touch to be an up action, then reports the final x position once and stops. Each up touch also
 * triggers the listener's onClick.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.alnoro.freeprints.tools.Logger2;

import java.util.Timer;
import java.util.TimerTask;

public class FixedHorizontalScrollView extends HorizontalScrollView {
    protected MotionEvent lastTouchEvent;
    protected ScrollListener scrollListener;
    /**
     * Replaced on each scroll change and set to null by closeTimer.
     */
    protected Timer scrollTimer = new Timer();

    /**
     * Defines a method to call when the HorizontalScrollView has stopped scrolling.
     * <P>Use the method
     * {@link FixedHorizontalScrollView#setOnEndScrollListener(FixedHorizontalScrollView.ScrollListener listener)}
     * to make use of this listener.</p>
     */
    public interface ScrollListener {
        /**
         * Method to call when the HorizontalScrollView has stopped scrolling.
         *
         * @param view            The FixedHorizontalScrollView instance.
         * @param scrollPositionX The new horizontal scroll position.
         */
        public void onEndScroll(FixedHorizontalScrollView view, int scrollPositionX);

        void onClick();
    }

    public FixedHorizontalScrollView(Context context) {
        super(context);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cancels any pending check and schedules a new one in 100 ms. Repeated scroll changes keep
     * pushing the report back until scrolling stops.
     */
    public void checkAgain(final int scrollX, final int oldX) {
        closeTimer();
        try {
            this.scrollTimer = new Timer();


            this.scrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Action 1 is MotionEvent.ACTION_UP. Until it is recorded, the task
                    // reschedules itself every 100 ms.
                    if (FixedHorizontalScrollView.this.lastTouchEvent == null || FixedHorizontalScrollView.this.lastTouchEvent.getAction() != 1) {
                        try {
                            FixedHorizontalScrollView.this.checkAgain(scrollX, oldX);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    } else if (FixedHorizontalScrollView.this.scrollListener == null) {
                        return;
                    } else {
                        // Runs on the Timer's background thread, not the UI thread. Listeners get
                        // null for the view argument.
                        FixedHorizontalScrollView.this.scrollListener.onEndScroll(null, scrollX);
                        FixedHorizontalScrollView.this.closeTimer();
                        return;
                    }
                }
            }, 100);
        } catch (Exception ex) {
        } catch (OutOfMemoryError err) {
        }
    }

    public void closeTimer() {
        try {
            if (this.scrollTimer != null) {
                this.scrollTimer.cancel();
                this.scrollTimer.purge();
            }
        } catch (Exception ex) {
        } catch (OutOfMemoryError err) {
        } finally {
            // Clearing the reference in finally makes a later checkAgain always start from a new
            // Timer.
            this.scrollTimer = null;
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        checkAgain(x, oldX);
        super.onScrollChanged(x, y, oldX, oldY);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent event) {
        // A copy is kept so the action can still be read later from the timer thread.
        this.lastTouchEvent = MotionEvent.obtain(event);
        Logger2.logDebug("test", "event = " + event.getAction());
        // onClick fires on every up action, including the lift that ends a drag.
        if (event.getAction() == 1) {
            Logger2.logDebug("test", "up");
            if (this.scrollListener != null) {
                this.scrollListener.onClick();
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnEndScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }
}
