/*
 * Finds faces in a bitmap with Android's FaceDetector and sums them up as an FPFaceResult whose
 * coordinates are fractions of the bitmap's width and height. getCenterPoint runs detection for up
 * to ten faces and keeps those above 0.3 confidence as per-face boxes and eye midpoints. It then
 * builds a union box with combinedFaceBounds, clamped to the image, and a centre point with
 * averageCenter. When no face qualifies, the centre is (-2, -2) and the union box is null.
 */
package com.alnoro.freeprints.facedetection;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceDetectorCenterFinder implements CenterPointFinder {

    /**
     * Used only as the log tag for Logger2 calls.
     */
    private final static String classname = "a";

    /**
     * Returns the centre of the bounding range of the points, not their mean, in pixel units, or
     * null when no point has both coordinates positive.
     */
    private PointF averageCenter(List<PointF> list) {
        List<Float> xList = new ArrayList<Float>();
        List<Float> yList = new ArrayList<Float>();

        for (PointF p : list) {
            // Points with a zero or negative coordinate are left out of the range.
            if (p.x > 0 && p.y > 0) {
                xList.add(p.x);
                yList.add(p.y);
            }
        }

        float avgX = 0;
        float avgY = 0;

        if (xList.size() > 0) {

            if (xList.size() == 1) {

                return list.get(0);
            } else {

                Collections.sort(xList);
                Collections.sort(yList);

                // Midpoint of the smallest and largest value, so x values 100, 200, 500 give (100
                // + 500) / 2 = 300.
                avgX = (xList.get(0) + xList.get(xList.size() - 1)) / 2;
                avgY = (yList.get(0) + yList.get(yList.size() - 1)) / 2;

                return new PointF(avgX, avgY);
            }
        }

        return null;
    }

    /**
     * Square face box centred on the eye midpoint, one eye distance on each side.
     */
    private RectF faceBounds(FaceDetector.Face face) {
        PointF eyeMidPt = new PointF();
        face.getMidPoint(eyeMidPt);

        float left = eyeMidPt.x - face.eyesDistance();
        float top = eyeMidPt.y - face.eyesDistance();
        float right = left + face.eyesDistance() * 2;
        float bottom = top + face.eyesDistance() * 2;

        RectF bounds = new RectF(left, top, right, bottom);
        return bounds;
    }

    // Union of the bounds of all detected faces, starting from the first slot.
    private RectF combinedFaceBounds(FaceDetector.Face[] faces) {
        // Requires faces[0] to be non-null; the caller only calls this after at least one face
        // passed the confidence check. Every non-null slot is merged, whatever its confidence.
        RectF combined = faceBounds(faces[0]);
        for (int i = 1; i < faces.length; i++) {
            FaceDetector.Face f = faces[i];
            if (f != null) {

                PointF eyeMidPt = new PointF();
                f.getMidPoint(eyeMidPt);

                float left = eyeMidPt.x - f.eyesDistance();
                float top = eyeMidPt.y - f.eyesDistance();
                float right = left + f.eyesDistance() * 2;
                float bottom = top + f.eyesDistance() * 2;

                // Grows the box in place so it covers this face's square as well.
                if (left < combined.left)
                    combined.left = left;
                if (right > combined.right)
                    combined.right = right;

                if (top < combined.top)
                    combined.top = top;

                if (bottom > combined.bottom)
                    combined.bottom = bottom;
            }
        }

        return combined;
    }

    @Override
    public FPFaceResult getCenterPoint(Bitmap bmp, Photo photo) {
        // (-2, -2) marks that no centre was found; the branches below keep or reset it.
        PointF returnPoint = new PointF(-2, -2);

        int maximumFaces = 10;
        FaceDetector faceDetector = new FaceDetector(bmp.getWidth(), bmp.getHeight(), maximumFaces);
        FaceDetector.Face[] faces = new FaceDetector.Face[maximumFaces];
        faceDetector.findFaces(bmp, faces);

        List<PointF> validFacePoints = new ArrayList<>();
        List<FPFace> detectedFaces = new ArrayList<>();
        for(int i = 0; i < faces.length; i++)
        {
            FaceDetector.Face face = faces[i];
            // Faces at or below 0.3 confidence are dropped from the per-face list and from the
            // centre calculation.
            if(face != null && face.confidence() > 0.3) {
                PointF eyeMidPt = new PointF();
                face.getMidPoint(eyeMidPt);
                validFacePoints.add(eyeMidPt);

                FPFace fp = new FPFace();
                // Converts the eye-centred square to fractions, e.g. eye midpoint x 300, eye
                // distance 50 and bitmap width 1000 give x 0.25 and width 0.1.
                fp.x = (eyeMidPt.x - face.eyesDistance())/bmp.getWidth();
                fp.y = (eyeMidPt.y - face.eyesDistance())/bmp.getHeight();
                fp.width = (face.eyesDistance()*2)/bmp.getWidth();
                fp.height = (face.eyesDistance()*2)/bmp.getHeight();
                detectedFaces.add(fp);


            }
        }

        FPFace fp = null;
        if ( validFacePoints.size() > 0 ) {
            RectF totalRect = combinedFaceBounds(faces);
            fp = new FPFace();
            fp.x = totalRect.left/bmp.getWidth();
            fp.y = totalRect.top / bmp.getHeight();
            fp.width = totalRect.width()/bmp.getWidth();
            fp.height = totalRect.height()/bmp.getHeight();
            // Clamp the combined face box to the image.
            if ( fp.x < 0 ) {
                fp.width = fp.width + fp.x ;
                fp.x = 0;
            }
            if ( fp.x + fp.width > 1 ) {
                fp.width = 1 - fp.x;
            }
            if ( fp.y < 0 ) {
                fp.height = fp.height + fp.y;
                fp.y = 0;
            }
            if ( fp.y + fp.height > 1 ) {
                fp.height = 1 - fp.y;
            }

            // Turns the pixel centre into fractions of the bitmap size, the same units as the face
            // boxes.
            PointF avePoint = averageCenter(validFacePoints);
            if (avePoint != null) {
                returnPoint.x = (avePoint.x / bmp.getWidth());
                returnPoint.y = (avePoint.y / bmp.getHeight());
            } else {
                returnPoint.x = -2;
                returnPoint.y = -2;

                Logger2.logError(classname, "getCenterPoint: calCenter error " + validFacePoints);
            }

            Logger2.logDebug(classname, "getCenterPoint: success id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
        } else {
            Logger2.logError(classname, "getCenterPoint: failed id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
            returnPoint.x = -2;
            returnPoint.y = -2;
        }

        // fp stays null when no face qualified, so callers of getTotalFace must handle null.
        return new FPFaceResult(fp, detectedFaces, returnPoint);
    }
}
