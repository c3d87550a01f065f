package com.alnoro.freeprints.workflow.pages.edit.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation. The delta is the change of the angle of the line between the
 * first two pointers since the previous event, in degrees; turning the fingers clockwise on
 * screen gives a negative delta.
 */
public class RotationGestureDetector {

    /** Override onRotate to receive rotation steps. */
    public static class RotateListener {
        public boolean onRotate(RotationGestureDetector detector) {
            return false;
        }
    }

    private final RotateListener mListener;
    private boolean mInProgress;
    private float mPrevAngle;
    private float mCurrAngle;

    public RotationGestureDetector(Context context, RotateListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    mPrevAngle = mCurrAngle = angleOf(event);
                    mInProgress = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    mPrevAngle = mCurrAngle;
                    mCurrAngle = angleOf(event);
                    if (mListener != null) {
                        mListener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                break;
            default:
                break;
        }
        return true;
    }

    private static float angleOf(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public float getRotationDegreesDelta() {
        float delta = mPrevAngle - mCurrAngle;
        // Keep the step within (-180, 180] when the angle wraps around.
        if (delta > 180f) {
            delta -= 360f;
        } else if (delta <= -180f) {
            delta += 360f;
        }
        return delta;
    }
}
