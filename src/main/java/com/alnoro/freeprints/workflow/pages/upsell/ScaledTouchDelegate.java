/*
 * Forwards touches that land in a parent's touch bounds to a delegate view, scaling pointer
 * coordinates from the bounds' size to the delegate's size. A down event starts a gesture, and
 * later move, up and cancel events are forwarded only while that gesture is active. Multi-pointer
 * events outside the slop-expanded bounds are sent to a point off the delegate instead of being
 * scaled.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

public class ScaledTouchDelegate extends TouchDelegate {
    // Bounds of the touch area.
    private Rect bounds;
    /**
     * These are the bounds grown by touchSlop on every side; for example, a slop of 16 turns
     * 100x100 into 132x132.
     */
    private Rect slopBounds;

    // Amount to consider slop factor in.
    private int touchSlop;

    // Whether we are receiving all touches for the duration of the current touch gesture.
    private boolean touchActive;

    // Delegate view that will receive input.
    private View delegateView;

    public ScaledTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);

        this.bounds = bounds;
        this.touchSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
        this.slopBounds = new Rect(bounds);
        this.slopBounds.inset(-touchSlop, -touchSlop);
        this.delegateView = delegateView;
    }

    /**
     * Forwards the event to the delegate view, scaling the pointer coordinates
     * from the bounds to the size of the delegate view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean sendToDelegate = false;
        boolean hit = true;
        boolean handled = false;

        // The mask strips the pointer index bits, so secondary pointer down and up events match
        // their cases.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            // A down event starts capture without checking its position against the bounds.
            case MotionEvent.ACTION_DOWN: // Tag: 0
            case MotionEvent.ACTION_POINTER_DOWN: // Tag: 5
                this.touchActive = sendToDelegate = true;
                break;

            case MotionEvent.ACTION_CANCEL: // Tag 3
                sendToDelegate = this.touchActive;
                this.touchActive = false;
                break;

            case MotionEvent.ACTION_UP: // Tag: 1
            case MotionEvent.ACTION_POINTER_UP: // Tag: 6
            case MotionEvent.ACTION_MOVE: // Tag: 2
                // hit turns false only for events with more than one pointer that fall outside the
                // slop bounds. A single pointer is forwarded scaled even when it is outside.
                sendToDelegate = this.touchActive;

                // Multi-touch outside the slop bounds is sent with an off-view location.
                if(sendToDelegate && !this.slopBounds.contains(x, y)
                        && event.getPointerCount() > 1) hit = false;
                break;

            // Other actions are not forwarded and report unhandled.
            default:
                sendToDelegate = false;
                break;
        }

        if (sendToDelegate) {
            final View delegate = this.delegateView;

            if (hit) {
                // Coordinates are scaled, not shifted by the bounds' origin. For example, 200x100
                // bounds and a 400x400 delegate give factors 2 and 4, so a pointer at (50,25)
                // becomes (100,100).
                final float scaleX = delegate.getWidth() * 1.0f / bounds.width();
                final float scaleY = delegate.getHeight() * 1.0f / bounds.height();
                MotionEvent.PointerProperties[] pointProperties = new MotionEvent.PointerProperties[event.getPointerCount()];
                MotionEvent.PointerCoords[] pointCoords = new MotionEvent.PointerCoords[event.getPointerCount()];
                for(int i = 0 ; i < event.getPointerCount(); i++) {
                    MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
                    event.getPointerProperties(i, prop);
                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, coords);
                    coords.x = coords.x * scaleX;
                    coords.y = coords.y * scaleY;
                    pointProperties[i] = prop;
                    pointCoords[i] = coords;
                }
                // A copy with the current time is dispatched and then recycled, so the caller's
                // event keeps its original coordinates.
                MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        event.getAction(), event.getPointerCount(), pointProperties, pointCoords,
                        event.getMetaState(), event.getButtonState(), event.getXPrecision(),
                        event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(),
                        event.getSource(), event.getFlags());

                handled = delegate.dispatchTouchEvent(ev);
                ev.recycle();
            } else {
                // Moving the event to minus twice the slop places it clearly outside the delegate.
                // Unlike the scaled branch, this changes the caller's event in place.
                int slop = touchSlop * 2;
                event.setLocation(-slop, -slop);
                handled = delegate.dispatchTouchEvent(event);
            }
        }

        return handled;
    }
}
