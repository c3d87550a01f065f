/*
 * An image view for photo editing that takes its picture's placement from a PhotoEditHelper. It
 * turns one-finger drags, two-finger pinches and two-finger twists into helper offsets, zooms and
 * quarter-turn rotations, then shows the helper's matrix for its current meta as the image matrix.
 * During a gesture it shows intermediate matrices. When fingers lift it applies the helper's
 * no-blank limit (plus a zoom cap after a two-finger lift) and animates from the shown matrix to
 * the target, swallowing touches until that finishes. Flips use a camera-based FlipAnimation, gray
 * and sepia filters are derived from the unfiltered drawable, and face overlays are rebuilt on
 * each matrix change and drawn on request, optionally on a perspective-warped canvas.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.gesture.RotationGestureDetector;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handling stays inert until setInitialMaskHelper supplies a helper: the listener returns
 * false while maskHelper is null. Single-finger events reach the listener only after
 * addTouchSupport registers it, while multi-finger events are routed to it directly by
 * dispatchTouchEvent.
 */
public class ImageTouchView extends AppCompatImageView
{

    /**
     * Max zoom ratio, relative to the origin meta's zoom, applied after a gesture ends.
     */
    final private static float cFirstZXoomBasedMaxZoom = 3;

    /**
     * Unfiltered drawable recorded by setImageBitmap. The filter methods put it back before
     * deriving a gray or sepia drawable, so a filter is built from the original pixels rather than
     * from an already filtered image.
     */
    protected BitmapDrawable originalDrawable = null;
	private static final String TAG = "ImageTouchView";

    /**
     * Gesture state machine shared by the registered touch listener and dispatchTouchEvent.
     * ACTION_DOWN snapshots the helper matrix, and moves choose DRAG, ZOOM or ROTATE. Lifting
     * fingers commits the result to maskHelper, clamps it and animates to the helper's matrix.
     */
    public class MultiPointTouchListener implements OnTouchListener
    {
        /**
         * Values of mode. setMode reports any value other than NONE to the gesture listener as an
         * active gesture.
         */
        protected static final int DRAG   = 1;
        protected static final int NONE   = 0;
        protected static final int ROTATE = 3;

        protected static final int ZOOM = 2;
        /**
         * Masked action of the last event handled to completion. DOWN followed directly by UP
         * counts as a tap. After a two-finger lift it holds ACTION_POINTER_UP, so the next
         * single-finger move or up only resyncs lastPoint.
         */
        int                        lastEvent;
        protected Matrix           matrix = new Matrix();
        protected int              mode   = NONE;

        /**
         * Previous first-pointer position in view coordinates; DRAG offsets the helper by the
         * difference between the new event and this point.
         */
        protected PointF           lastPoint;

        /**
         * Pivot for ZOOM. Each zoom step scales about the midpoint saved by the previous step and
         * then stores the new one.
         */
        protected PointF           midPoint;

        /**
         * Finger spacing at the previous zoom step, the divisor of the zoom ratio. It starts at 1,
         * the same value spacing returns for a single pointer, so the ratio has a nonzero divisor
         * before the first pinch.
         */
        protected float            lastDist;

        boolean                    bRotate         = false;
        /**
         * Finger spacing when the second finger first landed. Zero means not yet recorded, which
         * lets ACTION_POINTER_DOWN record it only once per gesture.
         */
        private float              initDistance    = 0.0f;
        /**
         * Latched once a zoom has moved far enough from initDistance. While set, a detected twist
         * does not pull the gesture out of ZOOM into ROTATE.
         */
        private boolean            isEnsuredZoom   = false;

        private void enterRotateMode()
        {
            setMode(MultiPointTouchListener.ROTATE);
        }

        private void enterZoomMode(MotionEvent event)
        {
            setMode(ZOOM);
        }

        /**
         * Called on up, cancel and two-finger lift, so the next pinch records a fresh initDistance
         * and must prove itself as a zoom again.
         */
        private void resetZoomInitState()
        {
            isEnsuredZoom = false;
            initDistance = 0.0f;
        }

        /**
         * The midpoint is refreshed only when the fingers are more than 10 px apart. Nearly
         * coinciding fingers keep the previous pivot.
         */
        private void setLastDist(MotionEvent event)
        {
            lastDist = spacing(event);

            if (lastDist > 10f)
            {
                setMidPoint(midPoint, event);
            }
        }

        /**
         * Uses the event's first pointer only.
         */
        private void setLastPoint(PointF pt, MotionEvent event)
        {
            pt.set(event.getX(), event.getY());
        }

        public MultiPointTouchListener()
        {
            lastPoint = new PointF();
            midPoint = new PointF();
            lastDist = 1f;
        }

        /**
         * Stores the average of the first two pointers' coordinates. Unlike setMidPoint it does
         * not subtract the view's position.
         */
        protected void midPoint(PointF point, MotionEvent event)
        {
            if (event.getPointerCount() < 2)
            {
                point.set(event.getX(0) / 2f, event.getY(0) / 2f);
            }
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event)
        {
            // Without a helper there is nothing to transform. Returning false leaves the event to
            // normal view handling, while lastPoint still follows the finger.
            if (maskHelper == null)
            {
                setLastPoint(lastPoint, event);
                return false;
            }
            // While animateTo is running, events are consumed so no gesture can change the matrix
            // mid-animation. lastPoint is kept current so the next drag does not jump.
            if (inMovingAnimation)
            {
                setLastPoint(lastPoint, event);
                return true;
            }

            // The rotation detector is the only source of mRotationDegrees. When it is disabled
            // the accumulated angle stays at zero, so ROTATE mode is never entered.
            if (isGestureDetectorEnabled)
            {
                mRotateDetector.onTouchEvent(event);
            }

            // Raw screen coordinates, compared by isMoved with the ACTION_DOWN position to tell a
            // drag from a tap.
            mCurrentInScreenX = (int)event.getRawX();
            mCurrentInScreenY = (int)event.getRawY();

            // v is cast without a check; both registration paths pass this view.
            ImageTouchView view = (ImageTouchView)v;
            // Set by ACTION_UP and ACTION_POINTER_UP, which are finished after the switch
            boolean pointerUp = false;
            // Handle touch events here...
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
                    mDownInScreenX = (int) event.getRawX();
                    mDownInScreenY = (int) event.getRawY();
                    // Resyncs the working matrix with the helper at the start of every gesture,
                    // discarding any preview matrix left from an earlier one.
                    matrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));

                    lastPoint.set(event.getX(), event.getY());
                    if (event.getPointerCount() > 1)
                    { // Two fingers
                      // touched
                        setMode(DRAG);
                    }
                    _firstDownTime = System.currentTimeMillis();
                    // _previousDown is the same PointF object as lastPoint. It keeps the down
                    // position only because the MOVE branches replace lastPoint with a new PointF
                    // instead of mutating it. Changing those to in-place set calls would make the
                    // tap distance below always zero.
                    _previousDown = lastPoint;
                    break;
                }

                case MotionEvent.ACTION_UP:
                {
                    resetZoomInitState();

                    // The remaining finger of a two-finger gesture lifted. Limits, animation and
                    // listener were already handled at the two-finger lift, so only the
                    // bookkeeping is done here.
                    if (this.lastEvent == MotionEvent.ACTION_POINTER_UP)
                    {
                        this.lastEvent = MotionEvent.ACTION_UP;
                        setLastPoint(lastPoint, event);
                        Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                        return true;
                    }
                    Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = " + event.getPointerCount());

                    // Matrix currently on screen, read before the limit changes the helper. If the
                    // clamped target equals it, no animation is started.
                    Matrix imgInitMatrix = view.getImageMatrix();
                    if (maskHelper.getCurrentMeta() != null)
                    {
                        // Apply make sure the bitmap has no blank after pinch
                        // and rotate.
                        maskHelper.applyNoBlankLimit();
                    }

                    Matrix matrx = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    if (!matrx.equals(imgInitMatrix))
                    {
                        animateTo(matrx, true);
                    }

                    setMode(NONE);

                    // Tap detection. Either no move happened since down, or the last handled event
                    // was a move and the whole touch stayed short and small.
                    if (onClickListener != null)
                    {
                        boolean click = false;
                        if (this.lastEvent == MotionEvent.ACTION_DOWN)
                        {
                            click = true;
                        }
                        else if (this.lastEvent == MotionEvent.ACTION_MOVE)
                        {
                            // Example: down at (100,100), lift 150 ms later with the last move at
                            // (130,140). dx = -30, dy = -40, distance = 50, which is within 80 px,
                            // so it is a click. The same touch after 250 ms is not.
                            if (System.currentTimeMillis() - _firstDownTime <= 200)
                            {
                                float dx = _previousDown.x - lastPoint.x;
                                float dy = _previousDown.y - lastPoint.y;
                                float distance = (float)Math.sqrt(dx * dx + dy * dy);
                                if (distance <= 80)
                                {
                                    click = true;
                                }
                            }
                        }

                        if (click)
                        {
                            onClickListener.onClick(v);
                        }
                    }
                    // ACTION_UP events report one pointer, so the shared block below takes its
                    // pointer count other than two branch and notifies the change listener.
                    pointerUp = true;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // Only the first two-finger contact since the last reset records initDistance.
                    // A third finger or repeated pointer-downs leave it unchanged.
                    if (event.getPointerCount() == 2 &&
                        initDistance == 0.0f)
                    {
                        initDistance = spacing(event);
                    }

                    setLastDist(event);
                    // The mode is decided by the following moves, so a new finger starts
                    // undecided.
                    setMode(NONE);
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                {
                    resetZoomInitState();
                    Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());

                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    // Spacing is 1 when only one pointer is down, which keeps the zoom test below
                    // false for single-finger moves.
                    float newDist = spacing(event);
                    // Example with a touch slop of 8 px: down at raw (100,100) and now at
                    // (105,110) gives dy = 10 > 8, so the single finger starts dragging. Once DRAG
                    // is set, staying inside the slop does not reset it.
                    if(isMoved() && event.getPointerCount() == 1)
                    {
                        setMode(DRAG);
                    }
                    else if (mode != ROTATE && event.getPointerCount() > 1 &&
                             Math.abs(lastDist - newDist) > mTouchSlop)
                    {
                        enterZoomMode(event);
                    }

                    // With a slop of 8, the zoom is latched once the spacing differs from
                    // initDistance by more than 12 px.
                    if (mode == ZOOM &&
                            Math.abs(initDistance - newDist) > mTouchSlop * 1.5f)
                    {
                        isEnsuredZoom = true;
                    }

                    // A twist of more than 5 degrees switches two fingers to ROTATE, unless a
                    // latched zoom is running. Rotating also clears the latch.
                    if (event.getPointerCount() > 1 &&
                        Math.abs(mRotationDegrees) > 5.0f)
                    {
                        if (isEnsuredZoom && mode == ZOOM)
                        {
                            // do nothing. We want zoom.
                        }
                        else
                        {
                            isEnsuredZoom = false;
                            enterRotateMode();
                        }
                    }

                    if (mode == DRAG)
                    {
                        // First move after a two-finger lift. event.getX() may now refer to a
                        // different finger than lastPoint did, so the point is resynced instead of
                        // offsetting the image by the jump.
                        if (this.lastEvent == MotionEvent.ACTION_POINTER_UP)
                        {
                            this.lastEvent = MotionEvent.ACTION_UP;
                            setLastPoint(lastPoint, event);
                            Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                            return true;
                        }
                        Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = " + event.getPointerCount());
                        // The helper holds the real position; the working matrix is rebuilt from
                        // it after each offset.
                        maskHelper.offset(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                        matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        PointF eventPt = new PointF(event.getX(), event.getY());
                        lastPoint = eventPt;
                    }
                    else if (mode == ZOOM)
                    {
                        Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = " + event.getPointerCount());
                        // Example: lastDist 200 and newDist2 220 give a ratio of 1.1, so the
                        // helper zooms 10% about the previous midpoint. Spacings of 10 px or less
                        // are skipped to avoid erratic ratios.
                        float newDist2 = spacing(event);
                        if (newDist2 > 10f)
                        {
                            float tScale = newDist2 / lastDist;

                            maskHelper.zoom(new PointF(midPoint.x, midPoint.y), tScale);

                            setMidPoint(midPoint, event);

                            matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            lastDist = newDist2;
                        }
                    }
                    else if (mode == ROTATE)
                    {
                        // No rotating helper call is made here. The twist is only previewed by
                        // post-rotating the matrix about the view centre, and it is committed by
                        // the quarter-turn calls at the two-finger lift.
                        setMidPoint(midPoint, event);
                        matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        PointF eventPt = new PointF(event.getX(), event.getY());
                        lastPoint = eventPt;

                        int xc = getWidth() / 2;
                        int yc = getHeight() / 2;

                        matrix.postRotate(mRotationDegrees, xc, yc);

                        view.setImageMatrix(matrix);
                    }
                    else if (mode == NONE)
                    {
                        // Undecided moves keep the working matrix and lastPoint in step with the
                        // helper, so a later DRAG or ZOOM starts from current values.
                        matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                        PointF eventPt = new PointF(event.getX(), event.getY());
                        lastPoint = eventPt;
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP:
                {
                    pointerUp = true;
                    break;
                }
            }

            if (pointerUp)
            {
                // Pointer counts on up events include the finger being lifted. Any count other
                // than two (a final ACTION_UP, or a lift while three or more fingers are down)
                // only updates lastPoint and notifies the listener.
                if (event.getPointerCount() != 2)
                {
                    setLastPoint(lastPoint, event);

                    if (listener != null)
                    {
                        listener.imageChanged(v);
                    }
                    return true;
                }

                // After pick up(ACTION_POINTER_UP),one finger is still on
                // the screen
                resetZoomInitState();
                Logger2.logDebug(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());

                // The mode is captured before setMode(NONE) so the rotation snap below still knows
                // whether the gesture was a twist.
                int tempMode = mode;
                setMode(NONE); // Make sure all operations are done before

                // Matrix currently on screen, including any rotation preview; used below to decide
                // whether an animation is needed.
                Matrix imgInitMatrix = view.getImageMatrix();

                int rotationAngle = 0;
                boolean rotateClockwise = true;
                Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate before--->>> " + String.valueOf(rotationAngle));
                // Snaps the twist to a quarter turn. The helper is turned counterclockwise 0 to 3
                // times, and rotationAngle carries the leftover angle for the animation. Example:
                // a twist of +70 gives -290, which lands in the last branch: three
                // counterclockwise quarter turns and a leftover of 20. A twist of -30 stays at -30
                // and snaps back with no helper rotation.
                if (tempMode == ROTATE)
                {
                    // Folds the angle into the range (-360, 0]. Java's % keeps the dividend's
                    // sign, so 30 becomes -330 and -30 stays -30.
                    int nModelRotate = (int)mRotationDegrees % 360;
                    nModelRotate = (nModelRotate - 360) % 360;

                    // Within 50 degrees counterclockwise of the start: no helper rotation, and the
                    // view animates back by the leftover.
                    if (nModelRotate > -50 &&
                        nModelRotate <= 0)
                    {
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
                        rotationAngle = -nModelRotate;
                        rotateClockwise = true;
                    }
                    else if (nModelRotate > -360 &&
                             nModelRotate <= -315)
                    {
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
                        rotationAngle = 360 + nModelRotate;
                        rotationAngle = -rotationAngle;
                        rotateClockwise = false;
                    }
                    else if (nModelRotate > -90 &&
                             nModelRotate <= -50)
                    {
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
                        maskHelper.rotateCCW90();
                        rotationAngle = 90 + nModelRotate;
                        rotationAngle = -rotationAngle;
                        rotateClockwise = false;
                    }
                    else if (nModelRotate > -135 &&
                             nModelRotate <= -90)
                    {
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
                        maskHelper.rotateCCW90();
                        rotationAngle = 90 + nModelRotate + 45;
                        rotateClockwise = true;
                    }
                    else if (nModelRotate > -180 &&
                             nModelRotate <= -135)
                    {
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
                        maskHelper.rotateCCW90();
                        maskHelper.rotateCCW90();
                        rotationAngle = 270 + nModelRotate;
                        rotationAngle = -rotationAngle;
                        rotateClockwise = false;
                    }
                    else if (nModelRotate > -225 &&
                             nModelRotate <= -180)
                    {
                        rotateClockwise = true;
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
                        maskHelper.rotateCCW90();
                        maskHelper.rotateCCW90();
                        rotationAngle = 180 + nModelRotate;
                        rotationAngle = -rotationAngle;
                    }
                    else if (nModelRotate > -270 &&
                             nModelRotate <= -225)
                    {
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
                        maskHelper.rotateCCW90();
                        maskHelper.rotateCCW90();
                        maskHelper.rotateCCW90();
                        rotationAngle = 180 + 90 + nModelRotate;
                        rotationAngle = -rotationAngle;
                        rotateClockwise = true;
                    }
                    else if (nModelRotate > -315 &&
                             nModelRotate <= -270)
                    {
                        Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
                        maskHelper.rotateCCW90();
                        maskHelper.rotateCCW90();
                        maskHelper.rotateCCW90();
                        rotationAngle = 180 + 90 + nModelRotate;
                        rotationAngle = -rotationAngle;
                        rotateClockwise = true;
                    }
                }

                Logger2.logDebug(TAG, "ACTION_POINTER_UP - rotate after--->>> " + String.valueOf(rotationAngle));

                // Apply make sure the bitmap has no blank after pinch and
                // rotate.
                maskHelper.applyNoBlankLimit();
                applyZoomLimit();

                Matrix matrx = maskHelper.getMatrix(maskHelper.getCurrentMeta());

                // The twist has been consumed, so the next two-finger gesture starts measuring
                // from zero.
                mRotationDegrees = 0;

                if (!matrx.equals(imgInitMatrix))
                {
                    // Animates from the on-screen matrix, including any preview rotation, to the
                    // committed helper matrix. The leftover angle is passed as the rotation.
                    animateTo(matrx, rotateClockwise, null, rotationAngle);
                }

                bRotate = false;

                // Marks the lift, so the remaining finger's next move or up is treated as the
                // follow-up event.
                this.lastEvent = event.getAction() & MotionEvent.ACTION_MASK;
                setLastPoint(lastPoint, event);

                if (listener != null)
                {
                    listener.imageChanged(v);
                }
                return true;
            }

            // Every other event shows the working matrix, which the branches above keep derived
            // from the helper or from the rotation preview.
            view.setImageMatrix(matrix);
            this.lastEvent = event.getAction() & MotionEvent.ACTION_MASK;
            setLastPoint(lastPoint, event);
            return true;
        }

        /**
         * Set the midPoint
         *
         * @param point
         * @param event
         */
        protected void setMidPoint(PointF point, MotionEvent event)
        {
            // With one pointer this stores half of that pointer's coordinates. With two it halves
            // the pointer sum minus the view's getX()/getY(). Example: pointer x values 100 and
            // 300 with getX() 40 give (400 - 40) / 2 = 180.
            if (event.getPointerCount() < 2)
            {
                point.set(event.getX(0) / 2f, event.getY(0) / 2f);
                return;
            }

            float x = event.getX(0) + event.getX(1) - getX();
            float y = event.getY(0) + event.getY(1) - getY();
            point.set(x / 2, y / 2);
        }

        /**
         * Called on every transition, even to the same mode, so the gesture listener may receive
         * repeated identical notifications.
         */
        protected void setMode(int mode)
        {
            this.mode = mode;

            if (mGestureListener != null)
                mGestureListener.onImageGestureChanged(mode != NONE);
        }

        /**
         * Calculate the spacing between the two fingers
         */
        protected float spacing(MotionEvent event)
        {
            if (event.getPointerCount() < 2) return 1;
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        private PointF _previousDown = null;
    }

    /**
     * Notified after fingers lift, from the shared lift handling in onTouch.
     */
    public interface ImageChangeListener
    {
        void imageChanged(View v);
    }

    /**
     * Receives true whenever the touch mode is set to DRAG, ZOOM or ROTATE, and false when it
     * returns to NONE.
     */
    public interface ImageGestureListener
    {
        void onImageGestureChanged(boolean isGesturing);
    }

    /**
     * Called for a tap detected at ACTION_UP, instead of the view's normal click handling.
     */
    public interface OnImageClickListener
    {
        void onClick(View v);
    }

    /**
     * True from the first animateTo frame until its final frame, while touches are swallowed.
     */
    protected boolean               inMovingAnimation  = false;
    private boolean                 isGestureDetectorEnabled = false;
    /**
     * Accumulated twist in degrees since the last two-finger lift, added to by
     * RotateGestureListener.
     */
    private float                   mRotationDegrees = 0.f;
    long                            _firstDownTime   = 0;
    private RotationGestureDetector mRotateDetector;

    /**
     * Single listener instance used both as the registered OnTouchListener and for the direct
     * multi-pointer dispatch, so both paths share one gesture state.
     */
    protected MultiPointTouchListener m_MulitPointTouchListener = new MultiPointTouchListener();

    protected ImageGestureListener  mGestureListener = null;

    /**
     * View size from onSizeChanged; -1 until the first layout. Skew drawing uses it as the
     * destination quad.
     */
    private int                     mWidth           = -1;
    private int                     mHeight          = -1;
    private RectF                   mSrc;
    /**
     * Eight offsets added to the view's corners in skew mode: x and y for top-left, top-right,
     * bottom-right and bottom-left.
     */
    private float[]                 mDstMargins;

    private boolean                 isSkew           = false;

    protected ImageChangeListener   listener         = null;

    protected OnImageClickListener onClickListener = null;

    /**
     * Scaled system touch slop in pixels, set in initGestureDetectors.
     */
    private int                     mTouchSlop       = 0;
    private int                     mDownInScreenX;
    private int                     mDownInScreenY;
    private int                     mCurrentInScreenX;
    private int                     mCurrentInScreenY;

    /**
     * Overlay rectangles already mapped into view coordinates, rebuilt by getFaceRect on each
     * setImageMatrix.
     */
    private List<RectF> mFaceRects = null;
    private Paint mFacePaint;

    private CustomPhotoView.ViewMode viewMode;
    private FPFace                   mTotalFace  = null;
    private RectF                    mTotalFaceRect = null;

    protected PhotoEditHelper maskHelper;

    /**
     * Filter currently shown, as opposed to the one stored in the helper's meta; the filter
     * methods compare against it.
     */
    int                             _filterEffect = PhotoEditHelper.ImageMeta.FILTER_NONE;

    /**
     * When true, dispatchTouchEvent stops asking the parent not to intercept touches.
     */
    private boolean                 bParentForceInterceptTouchEvent = false;

    /**
     * Every constructor ends in initGestureDetectors, so the rotation detector, touch slop and
     * face paint exist before any event or draw.
     */
    public ImageTouchView(Context context)
    {
        super(context);
        initGestureDetectors(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initGestureDetectors(context);
    }

    public ImageTouchView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initGestureDetectors(context);
    }


    /**
     * Animate to destination matrix with animation.
     */
    private void animateTo(final Matrix matrix, final boolean isClockwise)
    {
        // Animates from the current image matrix to matrix over 500 ms, using a self-reposting
        // Runnable. The rotation angle comes from the matrices, and its sign from isClockwise.
        PointF center;
        final Matrix oldMatrix = new Matrix(this.getImageMatrix());
        int width = this.getWidth();
        int height = this.getHeight();
        center = new PointF(width / 2.0f, height / 2.0f);
        final PointF finalCenter = center;

        // diffMatrix is the inverse of the shown matrix, so newMatrix becomes the screen-space
        // change that takes the shown image to the target.
        Matrix diffMatrix = new Matrix();
        Matrix newMatrix = new Matrix(matrix);
        oldMatrix.invert(diffMatrix);
        // The "matrix" is calculated from the oldMatrix, so preConcat to that
        // matrix
        newMatrix.preConcat(diffMatrix);

        // Maps the origin and the two unit vectors. Example: a pure 2x zoom turns (1,0) into a
        // vector of length 2, giving scale 2 and a cosine of 1, so no rotation.
        float[] srcPts = new float[]{0, 0, 1, 0, 0, 1};
        float[] dstPts = new float[srcPts.length];
        newMatrix.mapPoints(dstPts, srcPts);

        double newScaleWidth = (Math.sqrt((dstPts[2] - dstPts[0]) * (dstPts[2] - dstPts[0]) + ((dstPts[3] - dstPts[1]) * (dstPts[3] - dstPts[1]))));
        double oldScaleWidth = (Math.sqrt((srcPts[2] - srcPts[0]) * (srcPts[2] - srcPts[0]) + ((srcPts[3] - srcPts[1]) * (srcPts[3] - srcPts[1]))));
        final float scale = (float)(newScaleWidth / oldScaleWidth);

        // acos only yields 0 to 180 degrees, so direction must come from isClockwise. The negated
        // test also catches NaN, for example when the scale is zero, and treats it as no rotation.
        double cosRot = (dstPts[2] - dstPts[0]) / newScaleWidth;
        if (!(cosRot < 1))
        {
            cosRot = 1f;
        }
        final float rotate = isClockwise ? (float)(Math.acos(cosRot) / Math.PI * 180.f) : -(float)(Math.acos(cosRot) / Math.PI * 180.f);

        final long startTime = System.currentTimeMillis();

        final long duration = 500;
        // initial position in this adjust, not in the animation.
        float[] pts = new float[]{center.x, center.y,};
        newMatrix.mapPoints(pts);
        // How far the change moves the view centre; each frame translates by this amount times the
        // interpolated progress.
        float dx = pts[0] - center.x;
        float dy = pts[1] - center.y;

        final float fromX = 0;
        final float fromY = 0;

        final Interpolator interceptor = new AccelerateDecelerateInterpolator();

        inMovingAnimation = true;

        ImageTouchView touchView = this;
        post(new Runnable()
        {

            @Override
            public void run()
            {
                // Progress comes from wall-clock time, so a slow frame rate shortens the number of
                // frames, not the duration. Example: 250 ms into a 500 ms animation gives t = 0.5.
                float t = (float)(System.currentTimeMillis() - startTime) / duration;

                if (t > 1.0f)
                {
                    t = 1.0f;
                }

                float interpT = interceptor.getInterpolation(t);
                float tx = fromX + dx * interpT;
                float ty = fromY + dy * interpT;

                Matrix mtrx = new Matrix();
                mtrx.postTranslate(tx, ty);
                // Scale and rotation pivot on the centre's interpolated position, then preConcat
                // applies the frame's change on top of the starting matrix.
                mtrx.postScale(1 + (scale - 1) * interpT, 1 + (scale - 1) * interpT, finalCenter.x + tx, finalCenter.y + ty);
                mtrx.postRotate(rotate * interpT, finalCenter.x + tx, finalCenter.y + ty);
                // this matrix transforms the initial matrix, so preConcat it
                mtrx.preConcat(oldMatrix);
                // The final frame sets the exact target instead of the interpolated matrix, so
                // rounding error cannot linger after the animation.
                if (t < 1f)
                {
                    touchView.setImageMatrix(mtrx);
                    touchView.post(this);
                }
                else
                {
                    touchView.setImageMatrix(matrix);
                    inMovingAnimation = false;
                }

                float[] pts1 = new float[]{0, 0};
                mtrx.mapPoints(pts1);
                Logger2.logDebug("adjust-top", pts1[0] + "," + pts1[1]);

                Logger2.logDebug("adjust", tx + "," + ty);
            }
        });
    }

    /**
     * Same frame-driven animation, over 300 ms, but rotating by the supplied rotationDegree
     * instead of an angle derived from the matrices. It also calls listener.onAnimationEnd after
     * the final frame.
     */
    private void animateTo(final Matrix matrix, final boolean isClockwise, final Animation.AnimationListener listener, final int rotationDegree)
    {
        final Matrix oldMatrix = new Matrix(this.getImageMatrix());

        int width = this.getWidth();
        int height = this.getHeight();
        final PointF center = new PointF(width / 2.0f, height / 2.0f);

        Matrix diffMatrix = new Matrix();
        Matrix newMatrix = new Matrix(matrix);
        oldMatrix.invert(diffMatrix);
        // The "matrix" is calculated from the oldMatrix, so preConcat to that
        // matrix
        newMatrix.preConcat(diffMatrix);

        float[] srcPts = new float[]{0, 0, 1, 0, 0, 1};
        float[] dstPts = new float[srcPts.length];
        newMatrix.mapPoints(dstPts, srcPts);

        final double newScaleWidth = (Math.sqrt((dstPts[2] - dstPts[0]) * (dstPts[2] - dstPts[0]) + ((dstPts[3] - dstPts[1]) * (dstPts[3] - dstPts[1]))));
        double oldScaleWidth = (Math.sqrt((srcPts[2] - srcPts[0]) * (srcPts[2] - srcPts[0]) + ((srcPts[3] - srcPts[1]) * (srcPts[3] - srcPts[1]))));
        final float scale = (float)(newScaleWidth / oldScaleWidth);

        final float rotate;
        // -1 is treated as no rotation.
        if (rotationDegree == -1)
        {
            rotate = 0;
        }
        else
        {
            rotate = (float)rotationDegree;
        }

        final long startTime = System.currentTimeMillis();
        final long duration = 300;
        // initial position in this adjust, not in the animation.
        float[] pts = new float[]{center.x, center.y,};
        newMatrix.mapPoints(pts);
        float dx = pts[0] - center.x;
        float dy = pts[1] - center.y;

        final float fromX = 0;
        final float fromY = 0;
        final Interpolator interceptor = new AccelerateDecelerateInterpolator();

        inMovingAnimation = true;

        ImageTouchView touchView = this;
        post(new Runnable()
        {

            @Override
            public void run()
            {
                float t = (float)(System.currentTimeMillis() - startTime) / duration;

                if (t > 1.0f)
                {
                    t = 1.0f;
                }
                float interpT = interceptor.getInterpolation(t);
                float tx = fromX + dx * interpT;
                float ty = fromY + dy * interpT;

                Matrix mtrx = new Matrix();
                mtrx.postTranslate(tx, ty);
                mtrx.postScale(1 + (scale - 1) * interpT, 1 + (scale - 1) * interpT, center.x + tx, center.y + ty);
                if (rotate != 0)
                {
                    mtrx.postRotate(rotate * interpT, center.x + tx, center.y + ty);
                }
                // this matrix transforms the initial matrix, so preConcat it
                mtrx.preConcat(oldMatrix);
                if (t < 1f)
                {
                    touchView.setImageMatrix(mtrx);
                    touchView.post(this);
                }
                else
                {
                    touchView.setImageMatrix(matrix);
                    // Forces a redraw with the final matrix.
                    touchView.invalidate();
                    inMovingAnimation = false;
                }

                float[] pts1 = new float[]{0, 0};
                mtrx.mapPoints(pts1);
                Logger2.logDebug("adjust-top", pts1[0] + "," + pts1[1]);

                // Reached only on the final frame, because inMovingAnimation is cleared just
                // before.
                if (!inMovingAnimation && listener != null)
                {
                    listener.onAnimationEnd(null);
                }
            }
        });
    }

    /**
     * Apply limit for zooming after photo editing.
     */
    private void applyZoomLimit()
    {
        // Caps zoom at three times the origin meta's zoom by rezooming about the view centre.
        // Example: origin zoom 0.5 and current zoom 2.0 give a ratio of 4, so the target is 1.5
        // and the factor passed is 0.75. Nothing changes below a ratio of 3.
        float cFirstLimitMaxZoom = cFirstZXoomBasedMaxZoom;

        PhotoEditHelper.ImageMeta newReorigin = maskHelper.getOriginMeta();
        PhotoEditHelper.ImageMeta currentMeta = maskHelper.getCurrentMeta();
        float ratio = currentMeta.zoom / newReorigin.zoom;
        float xcenter = this.getWidth() / 2;
        float ycenter = this.getHeight() / 2;

        if (ratio >= cFirstLimitMaxZoom)
        {
            ratio = newReorigin.zoom * 3;
            float deltaZoom = ratio / currentMeta.zoom;
            maskHelper.zoom(new PointF(xcenter, ycenter), deltaZoom);
            // Zooming out about the centre can expose blank area, so the no-blank limit is applied
            // again.
            maskHelper.applyNoBlankLimit();
        }
    }

    /**
     * Rebuilds the overlay rectangles in view coordinates from the helper's bitmap and face data.
     * It is called from setImageMatrix.
     */
    private void getFaceRect()
    {
        if (maskHelper == null || maskHelper.getBitmap() == null) return;

        // Uses the helper's current meta matrix rather than the matrix being set, so during
        // animations the overlays follow the helper's target.
        Matrix matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());

        RectF faceRect = null;
        // Old overlays are cleared first, so every early return leaves no stale rectangles.
        mFaceRects = null;
        mTotalFaceRect = null;

        // Without a usable eye position, the only overlay is a single filled marker. Face and
        // total-face rectangles are not built on this path.
        if(maskHelper.getEyeCenter() == null ||
           !maskHelper.hasEyePosition())
        {
            mFaceRects = new ArrayList<>();
            PointF eyeCenter = maskHelper.getEyeCenter();
            if (eyeCenter == null) return;

            int bitmapWidth = (int)maskHelper.getBitmap().getWidth();
            int bitmapHeight = (int)maskHelper.getBitmap().getHeight();
            RectF eyePointer;

            // If either coordinate is -1 the marker is yellow. If neither is -1 but either is -2
            // it is red. Any other value draws nothing.
            if (eyeCenter.x != -1 && eyeCenter.y != -1)
            {
                if (eyeCenter.x != -2 && eyeCenter.y != -2)
                {
                    return;
                }

                mFacePaint.setColor(Color.RED);
                mFacePaint.setStyle(Paint.Style.FILL);
                // The marker sits at the bitmap's top-left corner and is a tenth of its size. For
                // a 400x300 bitmap it covers 40x30 bitmap pixels before mapping.
                eyePointer = new RectF(0, 0, bitmapWidth * 0.1f, bitmapHeight * 0.1f);
            }
            else
            {
                mFacePaint.setColor(Color.YELLOW);
                mFacePaint.setStyle(Paint.Style.FILL);
                eyePointer = new RectF(0, 0, bitmapWidth * 0.1f, bitmapHeight * 0.1f);
            }
            matrix.mapRect(eyePointer);
            mFaceRects.add(eyePointer);

            return;
        }

        mFacePaint.setStyle(Paint.Style.STROKE);

        if(maskHelper.getFaces() != null &&
           maskHelper.getFaces().size() > 0)
        {
            mFaceRects = new ArrayList<>();
            for(FPFace face : maskHelper.getFaces())
            {
                int bitmapWidth = (int)maskHelper.getBitmap().getWidth();
                int bitmapHeight = (int)maskHelper.getBitmap().getHeight();

                // Face values are fractions of the bitmap size. Example: x 0.25 and width 0.5 on a
                // 400 px wide bitmap give a rectangle from 100 to 300.
                faceRect = new RectF((float)face.x * bitmapWidth, (float)face.y * bitmapHeight, (float)(face.x * bitmapWidth + face.width * bitmapWidth), (float)(face.y * bitmapHeight + face.height * bitmapHeight));
                matrix.mapRect(faceRect);
                mFaceRects.add(faceRect);
            }

            mFacePaint.setColor(Color.YELLOW);
        }

        if (maskHelper.getTotalFace() != null)
        {
            mTotalFace = maskHelper.getTotalFace();

            int bitmapWidth = (int)maskHelper.getBitmap().getWidth();
            int bitmapHeight = (int)maskHelper.getBitmap().getHeight();
            // Grows the rectangle by one dip plus one pixel on each side, clamped to the bitmap,
            // so its outline is drawn around the faces rather than over them.
            float border = AndroidUtils.dipToPixels(1) + 1;

            mTotalFaceRect = new RectF(
                    Math.max((float)mTotalFace.x * bitmapWidth - border, 0),
                    Math.max((float)mTotalFace.y * bitmapHeight - border, 0),
                    Math.min((float)(mTotalFace.x * bitmapWidth + mTotalFace.width * bitmapWidth + border), bitmapWidth),
                    Math.min((float)(mTotalFace.y * bitmapHeight + mTotalFace.height * bitmapHeight + border), bitmapHeight)
            );

            matrix.mapRect(mTotalFaceRect);
            return;
        }
    }

    /**
     * Needs a Context for the scaled touch slop and the dip stroke width, which is why it runs
     * from the constructors.
     */
    private void initGestureDetectors(Context context)
    {
        mRotateDetector = new RotationGestureDetector(context, new RotateGestureListener());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFacePaint.setStyle(Paint.Style.STROKE);

        mFacePaint.setColor(Color.YELLOW);
        mFacePaint.setStrokeWidth(AndroidUtils.dipToPixels(1));
    }

    /**
     * True once the finger has left a square of plus or minus the touch slop around the down
     * position on either axis.
     */
    private boolean isMoved()
    {
        return Math.abs(mDownInScreenX - mCurrentInScreenX) > mTouchSlop ||
               Math.abs(mDownInScreenY - mCurrentInScreenY) > mTouchSlop;
    }

    /**
     * Required for single-finger gestures; multi-finger events reach the listener even without it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addTouchSupport()
    {
        this.setOnTouchListener(m_MulitPointTouchListener);
    }

    /**
     * Defaults the derived rotation to the clockwise sign.
     */
    protected void animateTo(Matrix newMtrx)
    {
        this.animateTo(newMtrx, true);
    }

    /**
     * Keeps ancestors such as scrolling containers from stealing gestures, unless they are allowed
     * to by setParentForceInterceptTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (getParent() != null &&
            bParentForceInterceptTouchEvent == false)
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Multi-pointer events skip normal dispatch and go straight to the gesture listener, so
        // onTouchEvent never sees them.
        if (ev.getPointerCount() > 1)
        {
            return m_MulitPointTouchListener.onTouch(this, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Controls whether events are fed to the rotation detector, and therefore whether two-finger
     * twists can rotate.
     */
    public void enableGesture(boolean enabled)
    {
        this.isGestureDetectorEnabled = enabled;
    }

    /**
     * Turns on the perspective warp in onDraw. setSrcRect and setDstMargins must be set before the
     * next draw.
     */
    public void enableSkewMode(boolean enabled)
    {
        this.isSkew = enabled;
    }

    /**
     * Toggles the display between no filter and gray, and records the new filter in the helper.
     * Any state other than none, including sepia, goes back to none through colorBitmap.
     */
    public void filterEffectBitmap()
    {
        if (maskHelper == null)
        {
            return;
        }

        BitmapDrawable tBitmapDrawable;
        PhotoEditHelper.ImageMeta currentMeta = maskHelper.getCurrentMeta();

        // Restarts from the unfiltered drawable and reapplies the helper's matrix before deriving
        // the new one.
        setImageDrawable(originalDrawable);
        setImageMatrix(maskHelper.getMatrix(currentMeta));

        BitmapDrawable tSourceBitmapDrawable;
        tSourceBitmapDrawable = ((BitmapDrawable)getDrawable());

        if (_filterEffect == PhotoEditHelper.ImageMeta.FILTER_NONE)
        {
            tBitmapDrawable = PhotoEditHelper.grayBitmap(getResources(), tSourceBitmapDrawable);
            _filterEffect = PhotoEditHelper.ImageMeta.FILTER_GRAY;
        }
        else
        // change it to origin
        {
            tBitmapDrawable = PhotoEditHelper.colorBitmap(getResources(), tSourceBitmapDrawable);
            _filterEffect = PhotoEditHelper.ImageMeta.FILTER_NONE;
        }

        maskHelper.filterEffect(_filterEffect);

        setImageDrawable(tBitmapDrawable);
    }

    /**
     * A no-op when gray is already shown; otherwise the toggle ends on gray.
     */
    public void filterEffectGrayBitmap()
    {
        if (_filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY)
        {
            return;
        }

        filterEffectBitmap();
    }

    /**
     * A no-op when nothing is filtered; otherwise the toggle clears the gray or sepia filter.
     */
    public void filterEffectOriginalBitmap()
    {
        if (_filterEffect == PhotoEditHelper.ImageMeta.FILTER_NONE)
        {
            return;
        }
        filterEffectBitmap();
    }

    /**
     * Mirrors the photo in the helper and plays a 3D flip, swapping in the new matrix at its
     * midpoint.
     */
    public void flipBitmapH()
    {
        if (maskHelper == null)
        {
            return;
        }
        // Read before the flip; its rotation picks the axis for the animation.
        PhotoEditHelper.ImageMeta oldMeta = maskHelper.getRelativeMeta();

        maskHelper.flipBitmapH();

        maskHelper.applyNoBlankLimit();

        // Created once and reused; setMatrix rearms it on each flip.
        if (flipAnimation == null)
        {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // At the end the transformation is close to identity (0 degrees, depth 150·sin
                    // π ≈ 0), so fill-after leaves the image unchanged and the helper matrix is
                    // applied once more.
                    setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                }
            });
            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }

        flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));

        // rotate is compared in radians. When the photo is turned sideways, within 0.5 rad of a
        // quarter or three-quarter turn, a horizontal flip appears vertical on screen, so the
        // animation spins about X instead of Y.
        if (Math.abs(oldMeta.rotate - Math.PI / 2) < 0.5 ||
            Math.abs(oldMeta.rotate - Math.PI * 3 / 2) < 0.5)
        {
            flipAnimation.setRotateXYZ(true, false, false);
        }
        else
        {
            flipAnimation.setRotateXYZ(false, true, false);
        }


        this.startAnimation(flipAnimation);
    }

    public PhotoEditHelper getMaskHelper()
    {
        return maskHelper;
    }

    /**
     * In skew mode the image is drawn only once the size, source rect and drawable are available.
     * The face overlays are drawn afterwards, on the same canvas.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        if(isSkew)
        {
            if (mWidth != 1 && mHeight != -1 && getDrawable() != null)
            {
                // Source corners in the same clockwise order as base and mDstMargins, starting at
                // top-left.
                float[] src = new float[]
                        { mSrc.left, mSrc.top, mSrc.right, mSrc.top, mSrc.right, mSrc.bottom, mSrc.left, mSrc.bottom };
                float[] base = new float[]
                        { 0, 0, mWidth, 0, mWidth, mHeight, 0, mHeight };
                float[] dst = new float[base.length];
                for (int i = 0; i < base.length; i++)
                {
                    dst[i] = base[i] + mDstMargins[i];
                }

                // set source to temp first and after with canvas.concat, this
                // temp matrix will be also applied
                Matrix m = new Matrix();
                // Four point pairs give a full perspective mapping of the source rectangle onto
                // the margin-adjusted view quad.
                m.setPolyToPoly(src, 0, dst, 0, 4);

                if (canvas.getMatrix() == null)
                {
                    canvas.setMatrix(m);
                }
                else
                {
                    // The canvas is not saved or restored, so the overlays drawn below are warped
                    // by the same mapping.
                    canvas.concat(m);
                }

                super.onDraw(canvas);
            }
        }
        else
        {
            super.onDraw(canvas);
        }

        // The preference is read on every draw, so toggling it shows after the next invalidate.
        boolean showFaceRect = AppPreferences.instance().getBoolean("ShowFaceRectOption", false);
        if(showFaceRect)
        {
            if(mFaceRects != null && mFaceRects.size() > 0)
            {
                // The shared paint is left red by the total-face rectangle below, so stroke
                // outlines are reset to yellow each frame. A filled eye marker keeps the color
                // getFaceRect chose.
                if(mFacePaint.getStyle() != Paint.Style.FILL)
                {
                    mFacePaint.setColor(Color.YELLOW);
                }

                for(RectF rect : mFaceRects)
                {
                    canvas.drawRect(rect, mFacePaint);
                }
            }
            if(mTotalFaceRect != null && mTotalFaceRect.width() > 0 && mTotalFaceRect.height() > 0)
            {
                mFacePaint.setColor(Color.RED);
                canvas.drawRect(mTotalFaceRect, mFacePaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        // Handle touch events here...
        try
        {
            // Any exception from the base handling is caught, and the event is reported as not
            // handled.
            return super.onTouchEvent(event);
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Clears all overlays until the next setImageMatrix rebuilds them.
     */
    public void resetFaceInfo()
    {
        mTotalFace = null;
        mTotalFaceRect = null;
        mFaceRects = null;
    }

    /**
     * A button-driven quarter turn, clamped and then animated with a counterclockwise-signed
     * rotation.
     */
    public void rotateCCW90()
    {
        if (maskHelper == null)
        {
            return;
        }

        maskHelper.rotateCCW90();


        maskHelper.applyNoBlankLimit();

        animateTo(maskHelper.getMatrix(maskHelper.getCurrentMeta()), false);
    }

    public void setCustomPhotoViewMode(CustomPhotoView.ViewMode viewMode)
    {
        this.viewMode = viewMode;
        switch (viewMode)
        {
            case NORMAL_MODE:
                // NORMAL_MODE paints the background with the remote-config color string; every
                // other mode is transparent.
                this.setBackgroundColor(Color.parseColor(RemoteConfig.getSpaceColor()));
                break;
            default:
                this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setDstMargins(float[] gap)
    {
        this.mDstMargins = gap;
    }

    public void setGestureListener(ImageGestureListener listener)
    {
        this.mGestureListener = listener;
    }

    /**
     * Captures the drawable the base class created for bm as the unfiltered source for later
     * filters.
     */
    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        originalDrawable = ((BitmapDrawable)getDrawable());
    }

    public void setImageChangeListener(ImageChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setImageMatrix(Matrix matrix)
    {
        getFaceRect();
        super.setImageMatrix(matrix);
    }

    public void setImageOnClickListener(OnImageClickListener listener)
    {
        this.onClickListener = listener;
    }

    /**
     * Installs a helper and shows its current meta: the matrix plus the filter from the unfiltered
     * drawable.
     */
    public void setInitialMaskHelper(PhotoEditHelper anInitialMaskHelper)
    {
        resetFaceInfo();

        maskHelper = anInitialMaskHelper;
        PhotoEditHelper.ImageMeta newReorigin = maskHelper.getCurrentMeta();
        // Starts from the unfiltered drawable. The meta's filter is applied when it differs from
        // the view's recorded one or when a filter is recorded.
        setImageDrawable(originalDrawable);
        setImageMatrix(maskHelper.getMatrix(newReorigin));

        // Example: view gray and meta none, so the unfiltered image stays and the view records
        // none. Both gray still re-grays, because the drawable was just reset to the original.
        // Both none skips the block.
        if (newReorigin.filterEffect != _filterEffect ||
            _filterEffect != PhotoEditHelper.ImageMeta.FILTER_NONE)
        {
            // Should use original bitmap, not filtered bitmap. Need convert to
            // filtered order.
            if (newReorigin.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY)
            {
                BitmapDrawable grayDrawable = PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)getDrawable());
                setImageDrawable(grayDrawable);
            }
            else if (newReorigin.filterEffect == PhotoEditHelper.ImageMeta.FILTER_SEPIA)
            {
                BitmapDrawable sepiaDrawable = PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable)getDrawable());
                setImageDrawable(sepiaDrawable);
            }
            _filterEffect = newReorigin.filterEffect;
        }
    }

    /**
     * Same as setInitialMaskHelper, but re-derives the meta's filter from the unfiltered drawable
     * without comparing it to the view's recorded filter.
     */
    public void setInitialMaskHelper_AlwaysApplyFilter(PhotoEditHelper anInitialMaskHelper)
    {
        resetFaceInfo();

        maskHelper = anInitialMaskHelper;
        PhotoEditHelper.ImageMeta newReorigin = maskHelper.getCurrentMeta();
        setImageDrawable(originalDrawable);
        setImageMatrix(maskHelper.getMatrix(newReorigin));

        // Should use original bitmap, not filtered bitmap. Need convert to
        // filtered order.
        if (newReorigin.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY)
        {
            BitmapDrawable grayDrawable = PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)getDrawable());
            setImageDrawable(grayDrawable);
        }
        else if (newReorigin.filterEffect == PhotoEditHelper.ImageMeta.FILTER_SEPIA)
        {
            BitmapDrawable sepiaDrawable = PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable)getDrawable());
            setImageDrawable(sepiaDrawable);
        }
        _filterEffect = newReorigin.filterEffect;
    }

    public void setParentForceInterceptTouchEvent(boolean bParentForceInterceptTouchEvent)
    {
        this.bParentForceInterceptTouchEvent = bParentForceInterceptTouchEvent;
    }

    /**
     * Returns 0 without a helper; otherwise it returns the helper's result.
     */
    public float setPhotoFrame(boolean forward)
    {
        if(maskHelper == null) return 0;

        return maskHelper.setPhotoFrame(forward);
    }

    /**
     * Source quad for skew mode; it must be set before onDraw runs with skew enabled.
     */
    public void setSrcRect(RectF rect)
    {
        this.mSrc = rect;
    }

    public float toggleFrame()
    {
        if(maskHelper == null) return 0;

        return maskHelper.toggleFrame();
    }


    /**
     * A 3D flip: one half-turn about the chosen axes while being pushed away in depth, about the
     * view centre. It swaps in the target image matrix halfway through.
     */
    public class FlipAnimation extends Animation
    {
        private Camera camera;

        private float pivotX;
        private float pivotY;

        private boolean rotateXEnabled = false;
        private boolean rotateYEnabled = true;
        private boolean rotateZEnabled = false;
        private boolean inverseDirection = false;

        private Matrix targetMatrix;
        private boolean bMatrixApplied;

        public FlipAnimation()
        {
            bMatrixApplied = false;
            // Fill-after keeps the final transformation, which at the end is close to identity.
            setFillAfter(true);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            final double fullPI = Math.PI;
            final float factor = 150.f;
            // Example at t = 0.25: degrees = 45 and depth = 150·sin(π/4) ≈ 106. Depth peaks at 150
            // at the midpoint.
            double _theta = fullPI * interpolatedTime;

            double theta = factor * Math.sin(_theta);
            float degrees = (float)(180.0 * _theta / Math.PI);

            if (inverseDirection)
            {
                degrees = -degrees;
            }

            // From the midpoint on, 180 degrees is removed, so at t = 0.75 the angle is -45. The
            // second half turns back to 0 showing the new matrix instead of the mirrored back
            // side.
            if (interpolatedTime >= .5f)
            {
                if (inverseDirection)
                {
                    degrees += 180.f;
                }
                else
                {
                    degrees -= 180.f;
                }

                // The matrix swap happens once per run; setMatrix rearms it.
                if (bMatrixApplied == false)
                {
                    setImageMatrix(targetMatrix);
                    bMatrixApplied = true;
                }
            }
            Matrix matrix = t.getMatrix();

            camera.save();
            camera.translate(0.0f, 0.0f, (float)theta);
            camera.rotateX(rotateXEnabled ? degrees : 0.f);
            camera.rotateY(rotateYEnabled ? degrees : 0.f);
            camera.rotateZ(rotateZEnabled ? degrees : 0.f);
            camera.getMatrix(matrix);
            camera.restore();

            // Moves the camera's origin-centred rotation onto the view-centre pivot set in
            // initialize.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            // The Camera is created here, so applyTransformation relies on the framework calling
            // initialize first.
            camera = new Camera();
            this.pivotX = width / 2;
            this.pivotY = height / 2;
        }

        public void setMatrix(Matrix matrix)
        {
            targetMatrix = matrix;
            bMatrixApplied = false;
        }

        public void setRotateXYZ(boolean X, boolean Y, boolean Z)
        {
            this.rotateXEnabled = X;
            this.rotateYEnabled = Y;
            this.rotateZEnabled = Z;
        }
    }

    protected FlipAnimation flipAnimation;

    /**
     * Subtracts the detector's per-event delta, so mRotationDegrees has the opposite sign to the
     * detector's delta and keeps summing across events until the two-finger lift resets it.
     */
    private class RotateGestureListener extends RotationGestureDetector.RotateListener
    {
        @Override
        public boolean onRotate(RotationGestureDetector aDetector)
        {
            mRotationDegrees -= aDetector.getRotationDegreesDelta();
            return true;
        }
    }
}
