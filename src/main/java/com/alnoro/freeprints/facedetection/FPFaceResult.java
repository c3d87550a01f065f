/*
 * Holds one face-detection outcome for passing between Android components as a Parcelable: the
 * union box of all faces, the box of each face and the centre point between the eyes.
 * FaceDetectorCenterFinder fills it with coordinates given as fractions of the bitmap size.
 */
package com.alnoro.freeprints.facedetection;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.freeprints.model.FPFace;

import java.util.List;

public class FPFaceResult implements Parcelable {
    private PointF eyeCenter;
    private List<FPFace> allFaces;
    private FPFace totalFace;

    /**
     * FaceDetectorCenterFinder passes a null totalFace and an empty list when no face passed its
     * confidence check.
     */
    public FPFaceResult(FPFace totalFace, List<FPFace> allFaces, PointF eyeCenter) {
        this.totalFace = totalFace;
        this.allFaces = allFaces;
        this.eyeCenter = eyeCenter;
    }

    public List<FPFace> getAllFaces() {
        return allFaces;
    }

    public PointF getEyeCenter() {
        return eyeCenter;
    }

    public FPFace getTotalFace() {
        return totalFace;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (eye centre, union face, then face list) must match the read order in
        // the Parcel constructor, or fields come back swapped or corrupt.
        dest.writeParcelable(this.eyeCenter, flags);
        dest.writeParcelable(this.totalFace, flags);
        dest.writeTypedList(this.allFaces);
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them; the list is rebuilt
     * through FPFace.CREATOR.
     */
    protected FPFaceResult(Parcel in) {
        this.eyeCenter = in.readParcelable(PointF.class.getClassLoader());
        this.totalFace = in.readParcelable(FPFace.class.getClassLoader());
        this.allFaces = in.createTypedArrayList(FPFace.CREATOR);
    }

    public static final Creator<FPFaceResult> CREATOR = new Creator<FPFaceResult>() {
        @Override
        public FPFaceResult createFromParcel(Parcel source) {
            return new FPFaceResult(source);
        }

        @Override
        public FPFaceResult[] newArray(int size) {
            return new FPFaceResult[size];
        }
    };
}
