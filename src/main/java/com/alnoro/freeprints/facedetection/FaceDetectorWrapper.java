package com.alnoro.freeprints.facedetection;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * A Detector that passes every call on to the face detector it wraps.
 */
public class FaceDetectorWrapper extends Detector<Face> {

    private final Detector<Face> mDelegate;

    public FaceDetectorWrapper(Detector<Face> delegate) {
        mDelegate = delegate;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        return mDelegate.detect(frame);
    }

    @Override
    public boolean isOperational() {
        return mDelegate.isOperational();
    }

    @Override
    public boolean setFocus(int id) {
        return mDelegate.setFocus(id);
    }

    @Override
    public void release() {
        mDelegate.release();
    }
}
