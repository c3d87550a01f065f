/*
 * Finds faces in a bitmap with the Google Play Services face detector and turns them into a
 * framing result for a photo. getCenterPoint runs detection once, then merges all face boxes into
 * one bounding box via getFaceRect and getFacesBounds, picks a focus point with calcCenterPoint,
 * and lists each face separately. Every value in the result is a fraction of the bitmap's width or
 * height, not pixels. The one detector built in the constructor is reused by every call and by
 * isGoogleServiceDetectorAvailable.
 */
package com.alnoro.freeprints.facedetection;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleFaceDetector implements CenterPointFinder {
    private static final String TAG = "d";
    private FaceDetector faceDetector = null;

    public GoogleFaceDetector() {
        // Landmarks must be enabled because calcCenterPoint builds each face's center from the eye
        // and nose landmarks; with tracking off, each bitmap is treated as an unrelated still
        // image.
        faceDetector = new FaceDetector.Builder(PurpleRainApp.getLastInstance().getApplicationContext())
                .setTrackingEnabled(false)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();
    }

    /**
     * Returns a point in bitmap pixels, or null when no face has both eyes or a nose base;
     * getCenterPoint turns null into the (-2, -2) marker.
     */
    private PointF calcCenterPoint(SparseArray<Face> faces) {

        List<PointF> tempPoints = new ArrayList<PointF>();
        List<Float> xpoints = new ArrayList<Float>();
        List<Float> ypoints = new ArrayList<Float>();

        for (int i = 0; i < faces.size(); i++) {
            Face f = faces.valueAt(i);

            if (f == null)
                continue;

            PointF eye = null, center = null;
            PointF leftEye = null;
            PointF rightEye = null;

            // Each face's center is the midpoint between the eyes, falling back to the nose base
            if (f.getLandmarks() != null && f.getLandmarks().size() > 0) {
                for (Landmark l : f.getLandmarks()) {
                    if (l != null) {
                        if (l.getType() == Landmark.LEFT_EYE) {
                            leftEye = l.getPosition();
                        }
                        if (l.getType() == Landmark.RIGHT_EYE) {
                            rightEye = l.getPosition();
                        }
                    }
                }
            }

            if (leftEye != null && rightEye != null) {
                eye = new PointF((leftEye.x + rightEye.x) / 2, (leftEye.y + rightEye.y) / 2);
            }
            if (eye == null && f.getLandmarks() != null && f.getLandmarks().size() > 0) {
                for (Landmark l : f.getLandmarks()) {
                    if (l != null) {
                        if (l.getType() == Landmark.NOSE_BASE) {
                            // If several nose-base landmarks are present, the last one in the list
                            // wins.
                            eye = l.getPosition();
                        }
                    }
                }
            }
            if(eye != null) {
                center = eye;
            }

            // Faces with no usable landmark add nothing, so tempPoints, xpoints and ypoints always
            // stay the same length.
            if (center != null)
            {
                tempPoints.add(center);
                xpoints.add(center.x);
                ypoints.add(center.y);
            }
        }

        if (xpoints.size() > 0)
        {
            if(tempPoints.size() == 1)
            {
                return tempPoints.get(0);
            }
            // Several faces: use the middle of the extreme centers on each axis
            Collections.sort(xpoints);
            Collections.sort(ypoints);

            float xlow = xpoints.get(0);
            float xhigh = xpoints.get(xpoints.size() - 1);

            float ylow = ypoints.get(0);
            float yhigh = ypoints.get(ypoints.size() - 1);

            float xavg = (xlow + xhigh) / 2.0f;
            float yavg = (ylow + yhigh) / 2.0f;

            return new PointF(xavg, yavg);
        }

        return null;
    }


    /**
     * Positions come straight from the detector and may lie outside the bitmap for a face cut off
     * at an edge; getCenterPoint clamps the merged box.
     */
    private RectF getFaceRect(Face face)
    {
        float l = face.getPosition().x;
        float t = face.getPosition().y;
        float b = face.getPosition().y + face.getHeight();
        float r = face.getPosition().x + face.getWidth();

        RectF rect = new RectF(l, t, r, b);
        return rect;
    }
    /**
     * Requires a non-empty array: entry 0 seeds the box, and each later non-null face can only
     * widen it, giving the union of all face rectangles in pixels.
     */
    private RectF getFacesBounds(SparseArray<Face> faces)
    {
        RectF bounds = null;

        bounds = getFaceRect(faces.valueAt(0));

        for (int i = 1; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            if (face != null) {
                float x = face.getPosition().x;
                float y = face.getPosition().y;

                float x2 = x + face.getWidth();
                float y2 = y + face.getHeight();

                if (x < bounds.left)
                    bounds.left = x;
                if (x2 > bounds.right)
                    bounds.right = x2;
                if (y < bounds.top)
                    bounds.top = y;
                if (y2 > bounds.bottom)
                    bounds.bottom = y2;
            }
        }

        return bounds;
    }

    @Override
    public FPFaceResult getCenterPoint(Bitmap bmp, Photo photo) {
        // (-2, -2) marks that no center was found
        PointF zerocenter = new PointF(-2.0f, -2.0f);

        Detector<Face> detector = new FaceDetectorWrapper(faceDetector);
        Frame frame = new Frame.Builder().setBitmap(bmp).build();
        SparseArray<Face> faces = faceDetector.detect(frame);
        detector.isOperational();

        List<FPFace> faceRects = new ArrayList<FPFace>();

        FPFace faceBounds = null;
        if (faces != null && faces.size() > 0) {
            // The do/while(false) runs exactly once; break leaves the block after the result is
            // built.
            do {
                RectF bounds = getFacesBounds(faces);
                faceBounds = new FPFace();
                faceBounds.x = bounds.left / bmp.getWidth();
                faceBounds.y = bounds.top / bmp.getHeight();

                faceBounds.width = bounds.width() / bmp.getWidth();
                faceBounds.height = bounds.height() / bmp.getHeight();
                // Clamps the merged box to the image. For example, x = -0.1 with width 0.3 becomes
                // x = 0 with width 0.2, and if x + width goes past 1.0 the width is cut back to
                // 1.0 - x.
                if (faceBounds.x < 0) {
                    faceBounds.width = faceBounds.width + faceBounds.x;
                    faceBounds.x = 0.0;
                }
                if (faceBounds.x + faceBounds.width > 1.0) {
                    faceBounds.width = 1.0 - faceBounds.x;
                }

                if (faceBounds.y < 0) {
                    faceBounds.height = faceBounds.height + faceBounds.y;
                    faceBounds.y = 0.0;
                }

                if (faceBounds.y + faceBounds.height > 1.0) {
                    faceBounds.height = 1.0 - faceBounds.y;
                }

                PointF centerPt = calcCenterPoint(faces);

                if (centerPt != null) {
                    // The focus point is normalized the same way as the boxes, so it lies in 0..1
                    // on each axis.
                    zerocenter.x = centerPt.x / bmp.getWidth();
                    zerocenter.y = centerPt.y / bmp.getHeight();
                }
                else {
                    zerocenter.x = -2.0f;
                    zerocenter.y = -2.0f;

                    Logger2.logError(TAG, "getCenterPoint: calCenter error " + faces);
                }

                // face list
                for (int i = 0; i < faces.size(); i++) {
                    Face f = faces.valueAt(i);
                    if (f == null || f.getPosition() == null) {
                        continue;
                    }
                    FPFace rect = new FPFace();
                    rect.x =  f.getPosition().x / bmp.getWidth();
                    rect.y =  f.getPosition().y / bmp.getHeight();
                    rect.width =  f.getWidth() / bmp.getWidth();
                    rect.height =  f.getHeight() / bmp.getHeight();

                    faceRects.add(rect);
                }

                Logger2.logDebug(TAG, "getCenterPoint: success id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);

                break;
            } while (false);
        } else {
            zerocenter.x = -2.0f;
            zerocenter.y = -2.0f;

            Logger2.logError(TAG, "getCenterPoint: failed id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
        }

        return new FPFaceResult(faceBounds, faceRects, zerocenter);
    }

    /**
     * Reports whether the shared detector can run on this device at the moment.
     */
    public boolean isGoogleServiceDetectorAvailable() {
        return faceDetector.isOperational();
    }
}
