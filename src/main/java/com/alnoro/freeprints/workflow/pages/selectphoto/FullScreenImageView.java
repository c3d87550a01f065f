/*
 * Shows one photo that the user can drag, pinch-zoom and double-tap in the full-screen browser.
 * addTouchSupport installs the nested listener. On each event the listener reads the current
 * matrix from the maskHelper it reaches, changes it through offset or zoom, and writes the result
 * back to the view. Two taps that land within one second and 30 pixels of each other toggle
 * between the scale passed to updateInitScale and twice that scale. When the finger lifts, the
 * helper's no-blank limit is applied, and the view animates to the corrected matrix if that matrix
 * differs from the displayed one.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;

public class FullScreenImageView extends ImageTouchView {
    
    /**
     * Scale that a double tap returns to; the zoom-in target is twice this value. It stays 1.0
     * until updateInitScale is called.
     */
    float _initScale = 1.0f;
    
    @SuppressWarnings("unused")
    private Context _context;
    
    /**
     * Time of the pending first tap in milliseconds; 0 means no first tap is waiting for a second.
     */
    long _firstDownTime = 0;
    
    /**
     * Each constructor builds exactly one instance of this listener, so addTouchSupport always
     * installs the same object.
     */
    FullScreenMulitPointTouchListener mulitPointTouchListener;
    
    public FullScreenImageView(Context context) {
        super(context);
        mulitPointTouchListener = new FullScreenMulitPointTouchListener();
        _context = context;
    }
    
    public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mulitPointTouchListener = new FullScreenMulitPointTouchListener();
        load(context);
    }
    
    public FullScreenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mulitPointTouchListener = new FullScreenMulitPointTouchListener();
        load(context);
    }
    
    private void load(Context context) {
        _context = context;
        
        setBackgroundColor(Color.TRANSPARENT);
    }
    
    @SuppressLint("ClickableViewAccessibility") @Override
    public void addTouchSupport() {
        // Stores the listener in the inherited field as well as registering it, so code that uses
        // m_MulitPointTouchListener gets this full-screen variant.
        m_MulitPointTouchListener = mulitPointTouchListener;
        setOnTouchListener(mulitPointTouchListener);
        setParentForceInterceptTouchEvent(true);
    }
    
    @SuppressLint("NewApi") public void updateInitScale(float scale) {
        _initScale = scale;
    }
    
    public class FullScreenMulitPointTouchListener extends MultiPointTouchListener {
        /**
         * Point of the pending first tap, or null when no double tap is in progress. It is
         * assigned the lastPoint object itself, not a copy.
         */
        private PointF _previousDown = null;
        
        @SuppressLint({ "ClickableViewAccessibility", "FloatMath", "NewApi" })
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            
            // Events are consumed but ignored until a helper exists.
            if (maskHelper == null) {
                return true;
            }
            
            // While an animation runs, touches are swallowed so the matrix is not edited
            // mid-animation.
            if (inMovingAnimation) {
                return true;
            }
            
            FullScreenImageView iv = (FullScreenImageView) v;
            
            // Handle touch events here; modes are 0 = none, 1 = drag, 2 = zoom
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Logger2.logDebug("FullScreenImageView", "ImageTouchView - onTouch--->>>ACTION_DOWN count = "+ motionEvent.getPointerCount());
                    // Start from the helper's current matrix so later edits build on what is
                    // displayed.
                    matrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                    lastPoint.set(motionEvent.getX(), motionEvent.getY());
                    
                    // No first tap is pending, so record this one and fall through to start a
                    // drag.
                    if (_firstDownTime == 0) {
                        _firstDownTime = System.currentTimeMillis();
                        if (_previousDown == null) {
                            _previousDown = lastPoint;
                        }
                    } else {
                        
                        long time = System.currentTimeMillis() - _firstDownTime;
                        
                        // A second tap within 1000 ms is checked for a double tap. A later one
                        // clears the pending state, and then the code falls through to start a
                        // drag, so that tap is not recorded as a new first tap.
                        if (time < 1000) {
                            // check the increment of the 2 points
                            float offsetX = _previousDown.x - lastPoint.x;
                            float offsetY = _previousDown.y - lastPoint.y;
                            float dist = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
                            // Taps at most 30 px apart count as a double tap. Example: a first tap
                            // at (100,100) and a second at (120,115) are 25 px apart, so the image
                            // zooms.
                            if (dist < 30) {
                                float[] fvs = new float[9];
                                maskHelper.getMatrix(maskHelper.getCurrentMeta()).getValues(fvs);
                                float currentScale = fvs[Matrix.MSCALE_X];
                                
                                // A scale more than 0.0001 away from the initial one is reset to
                                // it; otherwise the image is doubled. With _initScale 0.5 and the
                                // current scale at 0.5, the factor is 2*0.5/0.5 = 2, giving 1.0.
                                // On the next double tap the factor is 0.5/1.0 = 0.5, giving 0.5
                                // again.
                                if (Math.abs(currentScale - _initScale) > 0.0001) {
                                    // it's scaled. reset to init scale
                                    float scaleFactor = _initScale / currentScale;
                                    maskHelper.zoom(new PointF(motionEvent.getX(), motionEvent.getY()), scaleFactor);
                                    matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                                } else {
                                    float scaleFactor = (2 * _initScale) / currentScale;
                                    maskHelper.zoom(new PointF(motionEvent.getX(), motionEvent.getY()), scaleFactor);
                                    matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                                }
                                
                                Logger2.logDebug("test", "zoom factor:" + (currentScale - _initScale));
                            }
                            
                            //set to 0 again
                            _firstDownTime = 0;
                            _previousDown = null;
                            
                            Logger2.logDebug("test", "ACTION_DOWN less then second");
                            // Breaking here skips setting drag mode, so a double tap does not also
                            // start a drag.
                            break;
                        } else {
                            //set to 0 again
                            _firstDownTime = 0;
                            _previousDown = null;
                            setMode(0);
                        }
                    }
                    
                    lastPoint.set(motionEvent.getX(), motionEvent.getY());
                    if (motionEvent.getPointerCount() == 1) {
                        setMode(1);
                    }
                    break;
                
                case MotionEvent.ACTION_UP:
                    
                    setMode(0);
                    
                    //check if current matrix is using correct
                    Matrix currentMatrix = iv.getImageMatrix();//Get the currently useing matrix
                    
                    // First correct the helper so no blank area shows, then compare the resulting
                    // matrix with the one the view currently displays.
                    maskHelper.applyNoBlankLimit();
                    Matrix newMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    
                    if (!newMatrix.equals(currentMatrix)) {
                        // need to animate to next position
                        animateTo(newMatrix);
                    }
                    
                    break;
                
                case MotionEvent.ACTION_POINTER_UP:
                    setMode(0);
                    // The image-changed listener is told only when a secondary finger lifts, which
                    // ends a pinch.
                    if (FullScreenImageView.this.listener != null) {
                        FullScreenImageView.this.listener.imageChanged(v);
                    }
                    break;
                
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Zoom mode starts only when the fingers are more than 10 px apart, because
                    // lastDist becomes the divisor in ACTION_MOVE.
                    lastDist = spacing(motionEvent);
                    if (lastDist > 10f) {
                        midPoint(midPoint, motionEvent);
                        setMode(2);
                    }
                    break;
                
                case MotionEvent.ACTION_MOVE:
                    
                    if (mode == 1) {
                        // Dragging needs a pending first-tap point and more than 2 px of movement
                        // on either axis away from it, so small jitter does not move the image.
                        if (_previousDown != null && (Math.abs(motionEvent.getX() - _previousDown.x) > 2 || (Math.abs(motionEvent.getY() - _previousDown.y) > 2))) {
                            
                            // The image moves by the change since the previous event. lastPoint is
                            // then replaced by a new object, so it no longer shares identity with
                            // _previousDown.
                            maskHelper.offset(motionEvent.getX() - lastPoint.x, motionEvent.getY() - lastPoint.y);
                            matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            lastPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                        }
                    } else if (mode == 2) {
                        float newDist = spacing(motionEvent);
                        
                        if (newDist > 10f) {
                            // The factor is relative to the last spacing: fingers going from 100
                            // px to 150 px apart give 1.5, applied around the midpoint fixed at
                            // pointer-down.
                            float scale = newDist / lastDist;
                            maskHelper.zoom(new PointF(midPoint.x, midPoint.y), scale);
                            matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                            lastDist = newDist;
                        }
                        
                        // A pinch cancels any pending double tap.
                        _firstDownTime = 0;
                        _previousDown = null;
                    }
                    
                    break;
                
            }
            
            // This is a reference comparison. The matrix is written on every event except when
            // _previousDown is the same object as lastPoint, as it is right after a first tap is
            // stored.
            if (_previousDown != lastPoint) {
                iv.setImageMatrix(matrix);
            }
            
            return true; // indicate event was handled
        }
        
    }
}
