package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A full-screen photo that can be zoomed with two fingers or a double tap and moved while zoomed.
 * The starting matrix (the photo fitted in the view) is the one set with setImageMatrix before the
 * first touch. While a zoomed photo is being moved the pager is told so, and it stops paging.
 */
public class MatrixImageView extends ImageView {

    /** Told when the photo starts and stops being moved inside the view. */
    public interface OnMovingListener {
        void startDrag();

        void stopDrag();
    }

    private static final float MAX_SCALE = 4f;
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    private OnMovingListener mMovingListener;
    private final Matrix mCurrentMatrix = new Matrix();
    private final Matrix mSavedMatrix = new Matrix();
    private Matrix mInitMatrix;
    private float mInitScale;
    private int mMode = MODE_NONE;
    private float mStartX, mStartY;
    private float mStartDistance;
    private float mMidX, mMidY;
    private final GestureDetector mGestureDetector;

    public MatrixImageView(Context context) {
        this(context, null);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ensureInit();
                if (getScale() > mInitScale + 0.01f) {
                    mCurrentMatrix.set(mInitMatrix);
                } else {
                    mCurrentMatrix.postScale(2f, 2f, e.getX(), e.getY());
                    fixTranslation();
                }
                setImageMatrix(mCurrentMatrix);
                return true;
            }
        });
    }

    public void setOnMovingListener(OnMovingListener listener) {
        mMovingListener = listener;
    }

    private void ensureInit() {
        if (mInitMatrix == null) {
            mInitMatrix = new Matrix(getImageMatrix());
            mCurrentMatrix.set(mInitMatrix);
            mInitScale = getScale();
        }
    }

    private float getScale() {
        float[] values = new float[9];
        mCurrentMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return new RectF();
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mCurrentMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the photo covering the view, or centred on an axis where it is smaller. */
    private void fixTranslation() {
        RectF rect = getImageRect();
        float dx = 0, dy = 0;
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        mCurrentMatrix.postTranslate(dx, dy);
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ensureInit();
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSavedMatrix.set(mCurrentMatrix);
                mStartX = event.getX();
                mStartY = event.getY();
                mMode = MODE_DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mStartDistance = distance(event);
                if (mStartDistance > 10f) {
                    mSavedMatrix.set(mCurrentMatrix);
                    mMidX = (event.getX(0) + event.getX(1)) / 2;
                    mMidY = (event.getY(0) + event.getY(1)) / 2;
                    mMode = MODE_ZOOM;
                    if (mMovingListener != null) {
                        mMovingListener.startDrag();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_ZOOM && event.getPointerCount() > 1) {
                    float scale = distance(event) / mStartDistance;
                    mCurrentMatrix.set(mSavedMatrix);
                    float target = getScale() * scale;
                    if (target > mInitScale * MAX_SCALE) {
                        scale = mInitScale * MAX_SCALE / getScale();
                    } else if (target < mInitScale) {
                        scale = mInitScale / getScale();
                    }
                    mCurrentMatrix.postScale(scale, scale, mMidX, mMidY);
                    fixTranslation();
                    setImageMatrix(mCurrentMatrix);
                } else if (mMode == MODE_DRAG && getScale() > mInitScale + 0.01f) {
                    mCurrentMatrix.set(mSavedMatrix);
                    mCurrentMatrix.postTranslate(event.getX() - mStartX, event.getY() - mStartY);
                    RectF before = getImageRect();
                    fixTranslation();
                    RectF after = getImageRect();
                    setImageMatrix(mCurrentMatrix);
                    if (mMovingListener != null) {
                        // At a side edge the pager takes over, so the next photo can be reached.
                        if (Math.abs(before.left - after.left) > 1f) {
                            mMovingListener.stopDrag();
                        } else {
                            mMovingListener.startDrag();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                if (mMovingListener != null) {
                    mMovingListener.stopDrag();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
