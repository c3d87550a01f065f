package com.alnoro.freeprints.facedetection;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's face detector (its native library does not run under Robolectric): a face is
 * the box of the picture's red pixels ({@link #isFace}), found as the detector reports one, its eye midpoint
 * at the box centre and its eye distance half the box's longer side.
 */
@Implements(FaceDetector.class)
public class DrawnFaceDetector {
    @RealObject
    private FaceDetector real;
    private int width;
    private int height;

    /** The colour a test paints a face with (JPEG blurs it a little: the stand-in takes what is close). */
    public static final int FACE = Color.rgb(230, 30, 30);

    static boolean isFace(int pixel) {
        return Color.red(pixel) > 180 && Color.green(pixel) < 90 && Color.blue(pixel) < 90;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("bitmap size doesn't match initialization");
        }
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isFace(bitmap.getPixel(x, y))) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        if (right < 0) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, real));
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        ReflectionHelpers.setField(face, "mMidPointX", (left + right) / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", (top + bottom) / 2f);
        ReflectionHelpers.setField(face, "mEyesDist", Math.max(right - left, bottom - top) / 2f);
        faces[0] = face;
        return 1;
    }
}
