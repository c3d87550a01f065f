/*
 * Describes the frame a photo is placed into for easel products: a background bitmap, a region
 * inside it, the template width and height, and an offsets array. createEaselTemplate classifies
 * the photo as square, vertical or horizontal, then uses that kind's ordinal to pick one entry
 * from parallel tables. It takes the 8x10 tables when the size type is "easel_8x10" and the
 * default tables otherwise. Background bitmaps come from EaselImageCache, and the static block
 * fills both region tables in PhotoSizeKind order.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;

public class EaselTemplate {
    /**
     * Indexed by PhotoSizeKind ordinal (0 square, 1 vertical, 2 horizontal), like every table
     * below, so adding or reordering enum constants breaks these lookups.
     */
    public static final RectF[] easelRects;
    /**
     * Eight values per kind, handed unchanged to the template.
     */
    private static final int[][] easelOffsets = new int[][]{new int[]{0, 10, -33, 0, 0, -34, 19, 0}, new int[]{0, 6, -50, 0, 0, -39, 36, 0}, new int[]{14, 7, -27, 7, 0, -27, 24, 5}};
    private static final RectF[] easelRects8x10;
    private static final int[][] easelOffsets8x10 = new int[][]{new int[]{0, 4, -45, 0, 0, -48, 35, 0}, new int[]{0, 4, -45, 0, 0, -48, 35, 0}, new int[]{15, 6, -32, 0, 0, -31, 15, 0}};
    /**
     * Template sizes per kind, e.g. a default vertical template is 1034 by 1142 and an 8x10 one is
     * 981 by 1142.
     */
    private static final int[] widths = new int[]{1034, 1034, 1256};
    private static final int[] heights = new int[]{811, 1142, 1034};
    private static final int[] widths8x10 = new int[]{981, 981, 1256};
    private static final int[] heights8x10 = new int[]{1142, 1142, 1034};
    public Bitmap background;
    public RectF region;
    public int height;
    public int[] offsets;
    public int width;

    /**
     * The order matters: ordinals index the tables here and the cache arrays in EaselImageCache.
     */
    public enum PhotoSizeKind {
        PHOTO_SQUARE,
        PHOTO_VERTICAL,
        PHOTO_HORIZONTAL
    }

    /**
     * Classifies by the size's own dimensions, with sides that differ by less than 1e-5 counted as
     * equal: 4 by 4 gives square, 4 by 6 vertical, 6 by 4 horizontal.
     */
    public static PhotoSizeKind checkPhotoSize(SizeTypeDescription sizeItem) {
        if (Math.abs(sizeItem.width - sizeItem.height) < 1.0E-5d) {
            return PhotoSizeKind.PHOTO_SQUARE;
        }
        if (sizeItem.height > sizeItem.width) {
            return PhotoSizeKind.PHOTO_VERTICAL;
        }
        return PhotoSizeKind.PHOTO_HORIZONTAL;
    }

    /**
     * A square size always gives square; otherwise, or when sizeItem is null, the bitmap decides,
     * and an almost-square bitmap counts as square. For a 4 by 6 size with a 3000 by 2000 bitmap
     * the result is horizontal. bm must not be null in those bitmap cases.
     */
    public static PhotoSizeKind checkPhotoSize(SizeTypeDescription sizeItem, Bitmap bm) {
        if (sizeItem == null) {
            if (PhotoEditHelper.isAlmostSquareBitmap(bm)) {
                return PhotoSizeKind.PHOTO_SQUARE;
            }
            if (bm.getHeight() > bm.getWidth()) {
                return PhotoSizeKind.PHOTO_VERTICAL;
            }
            return PhotoSizeKind.PHOTO_HORIZONTAL;
        } else if (Math.abs(sizeItem.width - sizeItem.height) < 1.0E-5d) {
            return PhotoSizeKind.PHOTO_SQUARE;
        } else {
            if (PhotoEditHelper.isAlmostSquareBitmap(bm)) {
                return PhotoSizeKind.PHOTO_SQUARE;
            }
            if (bm.getHeight() > bm.getWidth()) {
                return PhotoSizeKind.PHOTO_VERTICAL;
            }
            return PhotoSizeKind.PHOTO_HORIZONTAL;
        }
    }

    /**
     * sizeItem must not be null, because its sizeType is read. background may be null if the cache
     * could not decode it. region and offsets refer to the shared static entries, so changing them
     * on one template changes them for every template of that kind.
     */
    public static EaselTemplate createEaselTemplate(Bitmap bm, SizeTypeDescription sizeItem) {
        EaselTemplate t = new EaselTemplate();
        PhotoSizeKind kind = checkPhotoSize(sizeItem, bm);
        int index = kind.ordinal();
        if (sizeItem.sizeType.equalsIgnoreCase("easel_8x10")) {
            t.background = EaselImageCache.getEaselBGImage8x10(kind);
            t.region = easelRects8x10[index];
            t.width = widths8x10[index];
            t.height = heights8x10[index];
            t.offsets = easelOffsets8x10[index];
        } else {
            t.background = EaselImageCache.getEaselBGImage(kind);
            t.region = easelRects[index];
            t.width = widths[index];
            t.height = heights[index];
            t.offsets = easelOffsets[index];
        }
        return t;
    }

    static {
        // Fills easelRects and then easelRects8x10 in square, vertical, horizontal order; the 8x10
        // square and vertical rectangles are equal but separate objects.
        RectF[] rects;
        RectF rectF = new RectF();
        rectF.left = 146.0f;
        rectF.top = 41.0f;
        rectF.right = 915.0f;
        rectF.bottom = 773.0f;
        rects = new RectF[3];
        rects[0] = rectF;
        rectF = new RectF();
        rectF.left = 130.0f;
        rectF.top = 37.0f;
        rectF.right = 915.0f;
        rectF.bottom = 1107.0f;
        rects[1] = rectF;
        rectF = new RectF();
        rectF.left = 148.0f;
        rectF.top = 133.0f;
        rectF.right = 1221.0f;
        rectF.bottom = 900.0f;
        rects[2] = rectF;
        easelRects = rects;
        rectF = new RectF();
        rectF.left = 115.0f;
        rectF.top = 40.0f;
        rectF.right = 972.0f;
        rectF.bottom = 1107.0f;
        rects = new RectF[3];
        rects[0] = rectF;
        rectF = new RectF();
        rectF.left = 115.0f;
        rectF.top = 40.0f;
        rectF.right = 972.0f;
        rectF.bottom = 1107.0f;
        rects[1] = rectF;
        rectF = new RectF();
        rectF.left = 154.0f;
        rectF.top = 91.0f;
        rectF.right = 1215.0f;
        rectF.bottom = 936.0f;
        rects[2] = rectF;
        easelRects8x10 = rects;
    }
}
