/*
 * Contract for finding a focus point and face boxes in a photo's bitmap.
 */
package com.alnoro.freeprints.facedetection;

import android.graphics.Bitmap;

import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;

public interface CenterPointFinder {
    FPFaceResult getCenterPoint(Bitmap bmp, Photo photo);

}
