/*
 * Shows one photo either flat in a letterboxed view with an optional inset print frame, or warped
 * by a four-point perspective transform so it fits an easel or frame mockup. processPhoto sets
 * everything in a fixed order: helper and bitmap, mode, source rectangle, then corner margins.
 * onSizeChanged turns the view corners plus those margins into destination points, which onDraw
 * passes to Matrix.setPolyToPoly. Face boxes come from the PhotoEditHelper whenever the image
 * matrix changes. They are drawn on top only when the "ShowFaceRectOption" preference is on.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoView extends AppCompatImageView {
    /**
     * Static, so every instance shares it; onDraw sets its color, style and stroke width again
     * before each use.
     */
    private static Paint framePaint = null;
    public float easelScaleX = 1;
    public float easelScaleY = 1;
    public float paperScaleX = 1;
    public float paperScaleY = 1;
    public boolean showPhotoFrame = false;
    public SizeChangedListener sizeChangedListener = null;
    public BitmapDrawable bitmapDrawable = null;
    /**
     * Offsets added to the view corners: x,y pairs for top-left, top-right, bottom-right and
     * bottom-left, so at least eight entries.
     */
    private float[] dstMargins;
    private float[] dstPoints;
    /**
     * Face boxes in view coordinates, rebuilt by getFaceRect; null means none have been computed.
     */
    private List<RectF> faceRects = null;
    private SizeTypeDescription sizeDescription;
    private PhotoEditHelper photoEditHelper;
    private Paint rectPaint;
    private RectF srcRect;

    /**
     * The srcRect corners as x,y pairs, in the same corner order as viewCorners so setPolyToPoly
     * pairs them up.
     */
    private float[] srcPoints;
    private float[] viewCorners;
    private Matrix polyMatrix;
    /**
     * Stays -1 until the first onSizeChanged, which makes calculatePointsPerSizeInch return -1
     * before layout.
     */
    private int viewWidth;
    private int viewHeight;
    private FPFace totalFace;
    private RectF totalFaceRect;
    private ViewMode viewMode;

    public CustomPhotoView(Context context) {
        super(context);
        srcPoints = new float[0];
        viewCorners = new float[0];
        dstPoints = new float[0];
        polyMatrix = new Matrix();
        viewWidth = -1;
        viewHeight = -1;
        totalFace = null;
        totalFaceRect = null;
        initPaints();
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        srcPoints = new float[0];
        viewCorners = new float[0];
        dstPoints = new float[0];
        polyMatrix = new Matrix();
        viewWidth = -1;
        viewHeight = -1;
        totalFace = null;
        totalFaceRect = null;
        initPaints();
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        srcPoints = new float[0];
        viewCorners = new float[0];
        dstPoints = new float[0];
        polyMatrix = new Matrix();
        viewWidth = -1;
        viewHeight = -1;
        totalFace = null;
        totalFaceRect = null;
        initPaints();
    }

    private void initPaints() {
        if (framePaint == null) {
            framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            framePaint.setFilterBitmap(true);
        }
        if (rectPaint == null) {
            rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.YELLOW);
        rectPaint.setStrokeWidth((float) AndroidUtils.dipToPixels(1));
        viewMode = ViewMode.NORMAL_MODE;
    }

    /**
     * Rebuilds faceRects and totalFaceRect from the helper's face data. It maps them through the
     * helper's own matrix for its current meta, not through the matrix passed to setImageMatrix.
     * It does nothing unless a helper with a bitmap is set.
     */
    private void getFaceRect() {
        float right, bottom;

        if (this.photoEditHelper != null && this.photoEditHelper.getBitmap() != null) {
            Matrix matrix = this.photoEditHelper.getMatrix(this.photoEditHelper.getCurrentMeta());
            this.faceRects = null;
            this.totalFaceRect = null;
            // With a known eye position, real face boxes are built. Otherwise only a marker square
            // can be added.
            if (this.photoEditHelper.getEyeCenter() != null && this.photoEditHelper.hasEyePosition()) {
                rectPaint.setStyle(Paint.Style.STROKE);
                if (this.photoEditHelper.getFaces() != null && this.photoEditHelper.getFaces().size() > 0) {
                    this.faceRects = new ArrayList();
                    for (FPFace face : this.photoEditHelper.getFaces()) {
                        int bitmapWidth = (int) this.photoEditHelper.getBitmap().getWidth();
                        int bitmapHeight = (int) this.photoEditHelper.getBitmap().getHeight();
                        // Face coordinates are fractions of the bitmap size. For example, x=0.25,
                        // width=0.5 on a 400px-wide bitmap gives left 100 and right 300.
                        RectF faceRect = new RectF(((float) face.x) * bitmapWidth, ((float) face.y) * bitmapHeight, (float) (face.x * (double) bitmapWidth + face.width * (double) bitmapWidth), (float) (face.y * (double) bitmapHeight + face.height * (double) bitmapHeight));
                        matrix.mapRect(faceRect);
                        this.faceRects.add(faceRect);
                    }
                    rectPaint.setColor(Color.YELLOW);
                }
                if (this.photoEditHelper.getTotalFace() != null) {
                    this.totalFace = this.photoEditHelper.getTotalFace();
                    int bitmapWidth = (int) this.photoEditHelper.getBitmap().getWidth();
                    int bitmapHeight = (int) this.photoEditHelper.getBitmap().getHeight();
                    // Grow the overall face box by a small margin, clamped to the bitmap bounds
                    float left = Math.max((((float) this.totalFace.x) * ((float) bitmapWidth)) - ((float) AndroidUtils.dipToPixels(1)) - 1.0f, 0.0f);
                    // Each side grows by dipToPixels(1)+1 px. If dipToPixels(1) is 3 and the
                    // face's left edge is at 10px, left becomes max(10-3-1, 0) = 6.
                    float top = Math.max((((float) this.totalFace.y) * ((float) bitmapHeight)) - ((float) AndroidUtils.dipToPixels(1)) - 1.0f, 0.0f);
                    right = Math.min((float) (this.totalFace.x * (double) bitmapWidth + this.totalFace.width * (double) bitmapWidth + AndroidUtils.dipToPixels(1) + 1.0), (float) bitmapWidth);
                    bottom = Math.min((float) (this.totalFace.y * (double) bitmapHeight + this.totalFace.height * (double) bitmapHeight + AndroidUtils.dipToPixels(1) + 1.0), (float) bitmapHeight);
                    this.totalFaceRect = new RectF(left, top, right, bottom);
                    matrix.mapRect(this.totalFaceRect);
                    return;
                }
                return;
            }
            // Without a usable eye position, faceRects becomes an empty list. It gains a marker
            // square covering 10% of each bitmap dimension only when a coordinate equals -1
            // (yellow) or -2 (red). Any other value leaves the list empty.
            this.faceRects = new ArrayList();
            PointF eyesCenter = this.photoEditHelper.getEyeCenter();
            if (eyesCenter == null) {
                return;
            }
            int w = (int) this.photoEditHelper.getBitmap().getWidth();
            int h = (int) this.photoEditHelper.getBitmap().getHeight();
            RectF face2;
            if (eyesCenter.x == -1.0f || eyesCenter.y == -1.0f) {
                rectPaint.setColor(Color.YELLOW);
                rectPaint.setStyle(Paint.Style.FILL);
                face2 = new RectF(0.0f, 0.0f, ((float) w) * 0.1f, ((float) h) * 0.1f);
            } else if (eyesCenter.x != -2.0f && eyesCenter.y != -2.0f) {
                return;
            } else {
                rectPaint.setColor(Color.RED);
                rectPaint.setStyle(Paint.Style.FILL);
                face2 = new RectF(0.0f, 0.0f, ((float) w) * 0.1f, ((float) h) * 0.1f);
            }
            matrix.mapRect(face2);
            this.faceRects.add(face2);
        }
    }

    /**
     * Divides the larger view edge by the larger edge of the print size. A 600x400 view showing a
     * 6x4 size gives 100 view pixels per size unit. It returns -1 when the size is null or the
     * view is not yet measured.
     */
    public float calculatePointsPerSizeInch(SizeTypeDescription size) {
        if (size == null || this.viewWidth <= 0 || this.viewHeight <= 0) {
            return -1.0f;
        }
        float bigEdge = Math.max(size.width, size.height);
        float bigViewEdge = (float) Math.max(this.viewWidth, this.viewHeight);
        if (bigViewEdge > 0.0f) {
            return bigViewEdge / bigEdge;
        }
        return -1.0f;
    }

    public SizeTypeDescription getSizeDescription() {
        return this.sizeDescription;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float frameInches;
        try {
            switch (this.viewMode) {
                case NORMAL_MODE:
                    super.onDraw(canvas);
                    // The frame is drawn only when the scale is known and showPhotoFrame is set.
                    float pointsPerSizeInch = calculatePointsPerSizeInch(this.sizeDescription);
                    if (pointsPerSizeInch > 0.0f && this.showPhotoFrame) {
                        framePaint.setColor(PhotoEditHelper.defaultFilter);
                        framePaint.setStyle(Paint.Style.STROKE);
                        // The helper's frame thickness is scaled to view pixels, plus 0.3. A
                        // thickness of 0.05 at 100 pixels per unit gives a 5.3px stroke.
                        frameInches = (float) (PhotoEditHelper.getPhotoFrameThickness(this.sizeDescription.sizeType) * pointsPerSizeInch + 0.3);
                        if (frameInches > 0.0f) {
                            framePaint.setStrokeWidth(frameInches);
                            float halfTh = frameInches / 2.0f;
                            // The rectangle is inset by half the stroke width, so the centered
                            // stroke lies fully inside the view.
                            canvas.drawRect(new RectF(halfTh, halfTh, ((float) this.viewWidth) - halfTh, ((float) this.viewHeight) - halfTh), framePaint);
                            break;
                        }
                    }
                    break;
                case EASEL_MODE:
                case FRAME_MODE:
                    if (!(this.viewWidth == 1 || this.viewHeight == -1 || getDrawable() == null)) {
                        this.polyMatrix.reset();
                        // Maps the four srcRect corners onto the four destination points, so the
                        // drawable is stretched into that quadrilateral.
                        this.polyMatrix.setPolyToPoly(srcPoints, 0, this.dstPoints, 0, 4);
                        // Concatenating keeps any transform the canvas already has. The warp is
                        // applied on top of it rather than replacing it.
                        if (canvas.getMatrix() != null) {
                            canvas.concat(polyMatrix);
                            super.onDraw(canvas);
                            break;
                        } else {
                            canvas.setMatrix(this.polyMatrix);
                            super.onDraw(canvas);
                            break;
                        }
                    }
                    break;
                default:
                    super.onDraw(canvas);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A debug overlay controlled by a stored preference. It is drawn after the photo, so it
        // sits on top.
        if (AppPreferences.instance().getBoolean("ShowFaceRectOption", false)) {
            if (this.faceRects != null && this.faceRects.size() > 0) {
                // A FILL style means getFaceRect chose a marker color, which is kept. Outline
                // boxes are reset to yellow because the red total box may have changed the shared
                // paint.
                if (this.rectPaint.getStyle() != Paint.Style.FILL) {
                    this.rectPaint.setColor(Color.YELLOW);
                }
                for (RectF faceRect : this.faceRects) {
                    canvas.drawRect(faceRect, this.rectPaint);
                }
            }
            if (this.totalFaceRect != null && this.totalFaceRect.width() > 0.0f && this.totalFaceRect.height() > 0.0f) {
                this.rectPaint.setColor(Color.RED);
                canvas.drawRect(this.totalFaceRect, this.rectPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        // Corners in the same order as srcPoints: top-left, top-right, bottom-right, bottom-left.
        this.viewCorners = new float[]{0.0f, 0.0f, (float) this.viewWidth, 0.0f, (float) this.viewWidth, (float) this.viewHeight, 0.0f, (float) this.viewHeight};
        this.dstPoints = new float[this.viewCorners.length];
        for (int i = 0; i < this.viewCorners.length; i++) {
            // Destination points are computed only here, so setDstMargins must run before the
            // view's size changes for the margins to take effect. Without margins, every entry
            // stays 0.
            if (this.dstMargins != null) {
                this.dstPoints[i] = this.viewCorners[i] + this.dstMargins[i];
            }
        }
        try {
            // In easel mode, the scale factors relate the view size to the shared mask rectangle
            // and to the paper rectangle for this photo's size kind.
            if (this.viewMode == ViewMode.EASEL_MODE && getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) getDrawable();
                EaselTemplate.PhotoSizeKind photoSize = EaselTemplate.checkPhotoSize(this.sizeDescription, drawable.getBitmap());
                Rect commonMaskRect = EaselImageCache.getEaselMaskImageCommon(photoSize, this.sizeDescription.sizeType);
                this.easelScaleX = ((float) this.viewWidth) / ((float) commonMaskRect.width());
                this.easelScaleY = ((float) this.viewHeight) / ((float) commonMaskRect.height());
                this.paperScaleX = this.viewWidth / EaselTemplate.easelRects[photoSize.ordinal()].width();
                this.paperScaleY = this.viewHeight / EaselTemplate.easelRects[photoSize.ordinal()].height();
            }
            // The listener hears only about real, positive sizes, and after this view's own state
            // is updated.
            if (this.viewWidth > 0 && this.viewHeight > 0 && this.sizeChangedListener != null) {
                this.sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates the view about the centre of the source rectangle after the usual setup.
     */
    public void processPhoto(PhotoEditHelper helper, Bitmap dstBitmap, RectF srcRect, float rotate, float[] dstMargins, ViewMode mode) {
        processPhoto(helper, dstBitmap, srcRect, dstMargins, mode);
        setPivotX(srcRect.width() / 2.0f);
        setPivotY(srcRect.height() / 2.0f);
        setRotation(rotate);
    }

    /**
     * Order matters. MATRIX scale type must be set before setImageMatrix is applied, the helper
     * must exist before setImageMatrix calls getFaceRect, and margins must be set before layout.
     */
    public void processPhoto(PhotoEditHelper helper, Bitmap dstBitmap, RectF srcRect, float[] dstMargins, ViewMode mode) {
        setScaleType(ScaleType.MATRIX);
        setInitialMaskHelper(helper, dstBitmap);
        setCustomPhotoViewMode(mode);
        setSrcRect(srcRect);
        setDstMargins(dstMargins);
    }

    public void setCustomPhotoViewMode(ViewMode mode) {
        this.viewMode = mode;
        switch (mode) {
            case NORMAL_MODE:
                // Normal mode fills the space around the photo with the remotely configured color.
                // The other modes stay transparent so only the warped photo shows.
                setBackgroundColor(Color.parseColor(RemoteConfig.getSpaceColor()));
                return;
            case EASEL_MODE:
            case FRAME_MODE:
                setBackgroundColor(Color.TRANSPARENT);
                return;
            default:
                return;
        }
    }

    public void setDstMargins(float[] margins) {
        this.dstMargins = margins;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Keeps the unfiltered drawable. A later gray or sepia setImageDrawable does not update
        // this field.
        this.bitmapDrawable = (BitmapDrawable) getDrawable();
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // The face boxes are rebuilt on every matrix change, so they follow pan, zoom and
        // rotation.
        getFaceRect();
        super.setImageMatrix(matrix);
    }

    public void setInitialMaskHelper(PhotoEditHelper maskHelper, Bitmap bitmap) {
        this.photoEditHelper = maskHelper;
        PhotoEditHelper.ImageMeta meta = this.photoEditHelper.getCurrentMeta();
        setImageBitmap(bitmap);
        setImageMatrix(this.photoEditHelper.getMatrix(meta));
        // The gray or sepia version replaces the displayed drawable after the matrix is set. Other
        // filter values leave the original bitmap showing.
        if (meta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
            setImageDrawable(PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
        } else if (meta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_SEPIA) {
            setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));
        }
    }

    public void setSizeDescription(SizeTypeDescription sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setSrcRect(RectF srcRect) {
        this.srcRect = srcRect;
        this.srcPoints = new float[]{this.srcRect.left, this.srcRect.top, this.srcRect.right, this.srcRect.top, this.srcRect.right, this.srcRect.bottom, this.srcRect.left, this.srcRect.bottom};
    }

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public enum ViewMode {
        FRAME_MODE,
        EASEL_MODE,
        NORMAL_MODE
    }
}
