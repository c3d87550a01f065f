/*
 * Lays out one photo inside a print template and tracks the user's edits to it. The bleed inset,
 * view size, frame size and bitmap size are set first. The bleed rect, edge rect, origin meta,
 * relative meta and the edit operations are all derived from that shared state. Edits such as
 * zoom, offset, rotate, flip and filter change currentMeta in place. applyNoBlankLimit and the
 * face-detection pass then move currentMeta so the photo covers the edge rect. Static helpers
 * build gray, sepia or unfiltered copies of a bitmap drawable. setViewSize, setBleeding,
 * setFrameSize and setBitmap must run before any edge-rect or meta call, because those calls read
 * these fields without null checks.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;

import java.math.BigDecimal;
import java.util.List;

public class PhotoEditHelper {
    /**
     * Ratio band used by the square tests: a width/height ratio from 0.9 to 1.1 inclusive counts
     * as almost square.
     */
    private static float squareTolerance = 0.1f;
    /**
     * Shared float tolerance for frame presence, internalIsFloatEqual and the zoom comparison in
     * applyNoBlankLimit.
     */
    protected static float epsilon = 0.01f;

    /*
    * 枚举变量，ScaleMode，记录填充方式。
    * Fit模式：全部显示，不能被切割
    * Fill模式：需要填充满模具，可以进行切割
    * */
    public enum ScaleMode {
        Fit,
        Fill
    }

    /*
    * 枚举变量，VerticalAnchor
    * Anchor用于设置调整模式。只有Top和Center两种，Top在调整比例之后保持上下左边对齐。Center则始终保持居中
    * */
    public enum VerticalAnchor {
        VTop,
        VCenter
    }

    /**
     * Linear interpolation: t = 0 yields v0 and t = 1 yields v1. toSephia passes intensity 1, so
     * each channel becomes the full sepia value.
     */
    private static float lerp(float v0, float v1, float t) {
        return v0 * (1.0f - t) + v1 * t;
    }

    public static int defaultFilter = -1;

    /**
     * Frame thickness in view units. internalGetEdgeRect writes it as a side effect only while a
     * frame is on, so the value can be stale; getFrameInPoint hides it by returning 0 when no
     * frame is set.
     */
    private float frameInPoint;
    /**
     * Filled only by initFaceInfo. totalFace's x, y, width and height are used as fractions of the
     * adjusted rect in getMetaWithFaceDetection, and its presence alone decides hasEyePosition.
     */
    private List<FPFace> faces;
    private FPFace totalFace;
    /**
     * Key handed to getPhotoFrameThickness when setPhotoFrame turns a frame on.
     */
    private String sizeType;

    /** 照片信息 */
    public static class ImageMeta implements Parcelable {

        /**
         * Codes stored in filterEffect. FILTER_NONE is what the default constructor sets, and
         * isDefaultValue requires it.
         */
        public static int FILTER_NONE = 0;
        public static int FILTER_GRAY = 1;
        public static int FILTER_SEPIA = 2;

        /**
         * Target rect computed by calcProperRect in getOriginMeta or copied by setRelativeMeta;
         * the copy constructor duplicates it into a new RectF.
         */
        public RectF bounds;
        /**
         * In currentMeta these are view coordinates where getMatrix places the bitmap's origin
         * point. In getRelativeMeta's result they are fractions of the origin bounds size instead.
         */
        public float offsetX;
        public float offsetY;
        /**
         * Uniform scale from bitmap pixels to view units; relative metas hold it as a multiple of
         * the origin zoom.
         */
        public float zoom;
        /**
         * Radians; getMatrix converts it with toDegrees, and rotateCCW90 and setRelativeMeta keep
         * it in [0, 2π) via internalLimitRotate.
         */
        public float rotate;
        public boolean flipped;
        /**
         * Photo-frame thickness in frame units, or 0 when no frame; any value above epsilon counts
         * as a frame.
         */
        public float frameWidth;
        public int filterEffect;

        public boolean hasPhotoFrame() {
            return this.frameWidth > epsilon;
        }

        public ImageMeta() {
            this.offsetX = 0;
            this.offsetY = 0;
            this.zoom = 1;
            this.rotate = 0;
            this.flipped = false;
            this.frameWidth = 0;
            this.filterEffect = FILTER_NONE;
        }

        public ImageMeta(ImageMeta another) {
            this.offsetX = another.offsetX;
            this.offsetY = another.offsetY;
            this.zoom = another.zoom;
            this.rotate = another.rotate;
            this.flipped = another.flipped;
            this.frameWidth = another.frameWidth;
            this.filterEffect = another.filterEffect;

            this.bounds = new RectF(another.bounds);
        }

        /**
         * A meta is default when zoom rounds half-up to two decimals as 1.00 (1.003 passes, 0.994
         * becomes 0.99 and fails). Rotation must also be under 0.001 in magnitude, there must be
         * no flip and no filter. Offsets are checked only when ignoreOffset is false, each needing
         * magnitude under 0.001. frameWidth and bounds are never considered.
         */
        public boolean isDefaultValue(boolean ignoreOffset) {

            BigDecimal b = new BigDecimal(zoom);
            float f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

            float rotateSet = rotate;
            if (Float.compare(Math.abs(rotate), 0.001f) < 0) {
                rotateSet = 0;
            }

            if ((Float.compare(f1, 1.0f) != 0 || Float.compare(rotateSet, 0) != 0) || (flipped != false) || filterEffect != FILTER_NONE) {
                return false;
            }
            if (ignoreOffset) {
                return true;
            } else {
                if (Float.compare(Math.abs(offsetX), 0.001f) < 0 && Math.abs(offsetY) < 0.001f) {
                    return true;
                }
            }
            return false;
        }

        public String toString() {
            return "offsetX:" + offsetX + " offsetY:" + offsetY + " zoom:" + zoom + " rotate:" + rotate + " flipped:" + flipped + " filterEffect:" + filterEffect + "frameW:" + frameWidth;
        }


        //Parcelable
        protected ImageMeta(Parcel in) {
            this.bounds = in.readParcelable(RectF.class.getClassLoader());
            this.offsetX = in.readFloat();
            this.offsetY = in.readFloat();
            this.zoom = in.readFloat();
            this.rotate = in.readFloat();
            this.flipped = in.readByte() != 0;
            this.frameWidth = in.readFloat();
            this.filterEffect = in.readInt();
        }

        public static final Creator<ImageMeta> CREATOR = new Creator<ImageMeta>() {
            @Override
            public ImageMeta createFromParcel(Parcel in) {
                return new ImageMeta(in);
            }

            @Override
            public ImageMeta[] newArray(int size) {
                return new ImageMeta[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the Parcel constructor field by field; flipped travels as one byte,
            // 1 or 0.
            dest.writeParcelable(bounds, 0);
            dest.writeFloat(offsetX);
            dest.writeFloat(offsetY);
            dest.writeFloat(zoom);
            dest.writeFloat(rotate);
            dest.writeByte((byte) (flipped ? 1 : 0));
            dest.writeFloat(frameWidth);
            dest.writeInt(filterEffect);
        }
    }

    // Original bitmap's size
    public static class BitmapSize {
        /**
         * Kept as float although the setters take ints, so setBitmapOrgSize can store a fractional
         * width to match the original aspect ratio.
         */
        private float width;
        private float height;

        public BitmapSize(int width, int height) {
            this.width = 0;
            this.height = 0;
            this.setWidth(width);
            this.setHeight(height);
        }
        public void setHeight(int height) {
            this.height = height;
        }
        public void setWidth(int width) {
            this.width = width;
        }
        public float getHeight() {
            return height;
        }
        public float getWidth() {
            return width;
        }
    }

    /**
     * Its size drives the bitmap rect, the flip translation and the square tests; setBitmapOrgSize
     * may rewrite its width.
     */
    protected PhotoEditHelper.BitmapSize bitmap;            // bitmap class with width and height
    /**
     * Cleared by setBitmap and set only when both dimensions are positive.
     */
    protected ViewSize bitmapOrgSize;   //Width and Height of photo
    private ViewSize viewSize; //Width and Height of selected size
    private ViewSize frameSize; //Width and Height of selected size' frame
    /**
     * Insets from each side of viewSize, in the same units as viewSize.
     */
    private RectF bleeding;

    /**
     * Stays at (-1, -1) until initFaceInfo supplies eye coordinates.
     */
    private PointF eyeCenter = new PointF(-1, -1);
    /**
     * Absolute meta that every edit method mutates; ResetMeta and doFaceDetect replace it with a
     * new instance.
     */
    protected PhotoEditHelper.ImageMeta currentMeta = new ImageMeta();

    /**
     * A null item leaves the previous eye center and face data untouched.
     */
    public void initFaceInfo(Cart.CartItem item){
        if(item == null){
            return;
        }
        double x = item.getEyeCenterX();
        double y = item.getEyeCenterY();
        this.eyeCenter = new PointF((float)x,(float)y);
        this.totalFace = item.getTotalFace();
        this.faces = item.getFaces();
    }

    /**
     * Same copy as the cart variant but with no null check on item.
     */
    public void initFaceInfo(HolidayCardCart.CardItem item){
        this.eyeCenter = new PointF((float)item.getEyeCenterX(),(float)item.getEyeCenterY());
        this.totalFace = item.getTotalFace();
        this.faces = item.getFaces();
    }

    public void   setViewSize(final ViewSize viewSize) {
        this.viewSize = viewSize;
    }
    public void setBleeding(final RectF bleeding) {
        this.bleeding = bleeding;
    }
    /**
     * Bleed rect in view coordinates: a 1000×700 view with 20 on every side gives (20, 20, 980,
     * 680).
     */
    protected RectF internalGetBleedRect() {
        RectF bleedRect = new RectF();
        bleedRect.left = bleeding.left;
        bleedRect.top = bleeding.top;
        bleedRect.right = viewSize.width - bleeding.right;
        bleedRect.bottom = viewSize.height - bleeding.bottom;

        return bleedRect;
    }

    public float getFrameInPoint() {
        if(hasPhotoFrame()){
            return frameInPoint;
        }
        return 0;
    }

    /**
     * Get the edge rect for a given rect according to current scale option and vertical anchor
     * 计算不能被切割时的边界
     * @param originRect            现有的边界框
     * @param containerRect         模板大小的边界框
     * @param scaleMode             填充方式
     * @param anchor                调整方式
     * @return                      符合比例的矩形框
     */
    protected static RectF calcProperRect(RectF originRect, RectF containerRect, PhotoEditHelper.ScaleMode scaleMode, PhotoEditHelper.VerticalAnchor anchor) {
        RectF edgeRect = new RectF(originRect);

        //Adjust width/height according to the option
        float edgeAspect = originRect.width() / originRect.height();
        float aspect = containerRect.width() / containerRect.height();
        switch (scaleMode) {
            case Fill: //SCAL_FILL模式，填充整模板图
                // Fill example: origin 400×300 (1.33) and container 3000×2000 (1.5). newWidth =
                // 450, deltaWidth = -50, and the negative inset widens the rect to (-25, 0, 425,
                // 300).
                if (edgeAspect < aspect) {
                    //The width need to be adjusted
                    float newWidth = originRect.height() * aspect;      //先得出模板大小适应新的比例后的最佳大小
                    float deltaWidth = originRect.width() - newWidth;   //当前宽与新宽的差值
                    edgeRect.inset(deltaWidth / 2, 0);
                } else {
                    //The height need to be adjusted
                    float newHeight = originRect.width() / aspect;       //先得出模板大小适应新的比例后的最佳大小
                    float deltaHeight = originRect.height() - newHeight; //当前高与新高的差值
                    edgeRect.inset(0, deltaHeight / 2);
                }
                break;
            case Fit: //SCAL_FIT 模式,把模板放到边框内
                // Fit example with the same inputs: edgeAspect 1.33 is not above 1.5, so newHeight
                // = 266.67, deltaHeight = 33.33, and the rect becomes (0, 16.67, 400, 283.33).
                if (edgeAspect > aspect) {
                    //The width need to be adjusted
                    float newWidth = originRect.height() * aspect;
                    float deltaWidth = originRect.width() - newWidth;
                    edgeRect.inset(deltaWidth / 2, 0);
                } else {
                    //The height need to be adjusted
                    float newHeight = originRect.width() / aspect;
                    float deltaHeight = originRect.height() - newHeight;
                    edgeRect.inset(0, deltaHeight / 2);
                }
                break;
            default:
                Logger2.logError("calcProperRect", "Invalid option");
                break;
        }

        //Adjust the position of the rect according to the anchor
        switch (anchor){
            case VTop:
                // Moves the fitted rect so its top matches originRect's top; the Fit example above
                // becomes (0, 0, 400, 266.67).
                edgeRect.offset(0, originRect.top-edgeRect.top);
                break;
            case VCenter:
                break;
            default:
                Logger2.logError("calcProperRect", "Invalid anchor");
                break;
        }

        return edgeRect;
    }

    public PhotoEditHelper.BitmapSize getBitmap() {
        return this.bitmap;
    }
    public PointF getEyeCenter() {
        return this.eyeCenter;
    }
    public List<FPFace> getFaces(){return this.faces;}
    public FPFace getTotalFace(){return this.totalFace;}
    public PhotoEditHelper.ImageMeta getCurrentMeta() {
        return this.currentMeta;
    }

    /*
    * 根据图片的宽高比，给出不可裁减边界
    * */
    public RectF getOriginalEdgeRect() {
        return internalGetOriginalEdgeRect();
    }

    public RectF getEdgeRect() {
        return internalGetEdgeRect();
    }

    /**
     * Largest frame-shaped rect centered in the bleed rect, ignoring any photo frame.
     */
    protected RectF internalGetOriginalEdgeRect() {
        RectF bleedRect = internalGetBleedRect();

        RectF frameRect = new RectF(0, 0, frameSize.width, frameSize.height);

        RectF edgeRect = calcProperRect(bleedRect, frameRect, PhotoEditHelper.ScaleMode.Fit, PhotoEditHelper.VerticalAnchor.VCenter);
        return edgeRect;
    }

    /**
     * Starts from the same frame-shaped rect. When a frame is on, it shrinks the bleed rect by the
     * frame thickness and fits again. Calling this also refreshes frameInPoint. With a frame on,
     * bitmap must already be set.
     */
    protected RectF internalGetEdgeRect() {
        RectF bleedRect = internalGetBleedRect();

        RectF frameRect = new RectF(0, 0, frameSize.width, frameSize.height);

        RectF edgeRect = calcProperRect(bleedRect, frameRect, PhotoEditHelper.ScaleMode.Fit, PhotoEditHelper.VerticalAnchor.VCenter);
        if (hasPhotoFrame()) {
            float height = Math.max(edgeRect.width(), edgeRect.height());
            float minSide = Math.min(frameSize.width, frameSize.height);
            float maxSide = Math.max(frameSize.width, frameSize.height);
            // Converts thickness from frame units to view units through the long sides. Example:
            // edge 600×400, frame 3000×2000 and frameWidth 60 give 600 × 60 / 3000 = 12.
            float layOutFrameWidth = height * currentMeta.frameWidth / maxSide;
            frameInPoint = layOutFrameWidth;
            // Landscape or near-square bitmap: left, top and right are inset by 12 in the example.
            // newBleedRectInset is 2000 × 12 / 3000 = 8, so the bottom is inset by 2 × 8 − 12 = 4.
            if (getBitmap().getWidth()>getBitmap().getHeight() || isAlmostSquareBitmap(bitmap.getWidth(),bitmap.getHeight())) {//Long and square bitmaps,inset left and right
                float newBleedRectInset = minSide * layOutFrameWidth / maxSide;
                RectF bounds = new RectF(bleedRect.left + layOutFrameWidth, bleedRect.top + layOutFrameWidth, bleedRect.right - layOutFrameWidth, (float) (bleedRect.bottom - (2.0 * newBleedRectInset - layOutFrameWidth)));
                edgeRect = calcProperRect(bounds, frameRect, PhotoEditHelper.ScaleMode.Fit, PhotoEditHelper.VerticalAnchor.VCenter);
            }else{
                // Portrait bitmap: left and right are inset by the short-side share (8 in the
                // example) and top and bottom by the full 12.
                float newBleedRectInset = minSide * layOutFrameWidth / maxSide;
                RectF bounds = new RectF(bleedRect.left + newBleedRectInset, bleedRect.top + layOutFrameWidth, bleedRect.right - newBleedRectInset, bleedRect.bottom - layOutFrameWidth);
                edgeRect = calcProperRect(bounds, frameRect, PhotoEditHelper.ScaleMode.Fit, PhotoEditHelper.VerticalAnchor.VCenter);
            }

        }
        return edgeRect;
    }

    /**
     * Returns the scale that lets rect cover dest while keeping rect's shape. A relatively wider
     * rect matches heights, otherwise widths match: a 200×100 rect over a 300×300 dest gets 3 and
     * becomes 600×300.
     */
    protected float internalGetZoomForRectCoverRect(RectF rect, RectF dest) {
        float zoomRate = 1;
        float rectRatio = rect.width()/ rect.height();

        float destRatio = dest.width()/ dest.height();

        if (rectRatio > destRatio) {
            // 先调整高度
            zoomRate = dest.height() / rect.height();
        } else {
            zoomRate = dest.width() / rect.width();
        }

        return zoomRate;
    }

    /**
     * Scales dest in place about its own center, so the center stays put while each side grows or
     * shrinks by zoomRate.
     */
    protected void internalZoomRect(RectF dest, float zoomRate) {
        Matrix zoom = new Matrix();
        zoom.postTranslate(-dest.centerX(), -dest.centerY()); // To zoom from the center
        zoom.postScale(zoomRate, zoomRate);
        zoom.postTranslate(dest.centerX(), dest.centerY());
        zoom.mapRect(dest);
    }

    /**
     * 移动Rect使原RectA完整处于RectB内
     * @param rect RectA
     * @param dest RectB
     */
    protected void internalMoveRectToCoverRect(RectF rect, RectF dest) {
        // Adjust the horizontal position of the rect
        if (rect.width() < dest.width()) {
            if (rect.right > dest.right) {
                float deltaX = dest.right - rect.right;
                rect.offset(deltaX, 0);
            } else if (rect.left < dest.left) {
                float deltaX = dest.left - rect.left;
                rect.offset(deltaX, 0);
            }
        } else {
            if (rect.right < dest.right) {
                float deltaX = dest.right - rect.right;
                rect.offset(deltaX, 0);
            } else if (rect.left > dest.left) {
                float deltaX = dest.left - rect.left;
                rect.offset(deltaX, 0);
            }
        }

        if (rect.height() < dest.height()) {
            if (rect.bottom > dest.bottom) {
                float deltaY = dest.bottom - rect.bottom;
                rect.offset(0, deltaY);
            } else if (rect.top < dest.top) {
                float deltaY = dest.top - rect.top;
                rect.offset(0, deltaY);
            }
        } else {
            if (rect.bottom < dest.bottom) {
                float deltaY = dest.bottom - rect.bottom;
                rect.offset(0, deltaY);
            } else if (rect.top > dest.top) {
                float deltaY = dest.top - rect.top;
                rect.offset(0, deltaY);
            }
        }
    }

    /**
     * Equality within epsilon (0.01), used to match rotations against multiples of π/2.
     */
    protected boolean internalIsFloatEqual(float v1, float v2) {
        return Math.abs(v1 - v2) < epsilon;
    }

    /**
     *将传入的弧度值限制在0-2PI以内，超出范围对2PI取余
     */
    public float internalLimitRotate(float rotate) {
        // Adds or subtracts 2π one step at a time, so the loop count grows with the input's
        // magnitude: -π/2 becomes 3π/2.
        float retRotate = rotate;
        while (retRotate < 0) {
            retRotate += Math.PI * 2;
        }

        while (retRotate > Math.PI*2) {
            retRotate -= Math.PI * 2;
        }


        // A value just under 2π that survives the loops snaps to 0, keeping the quarter-turn
        // checks in applyNoBlankLimit aligned.
        if (internalIsFloatEqual(retRotate, (float)Math.PI * 2)) {
            retRotate = 0;
        }

        return retRotate;
    }

    /**
     * Fit is chosen only when three things hold: the bitmap is almost square, Cart's face
     * detection is off, and the edge rect is not almost square. Every other case gives Fill.
     */
    protected ScaleMode getCurrentOption() {
        // The edge rect is computed before the null-bitmap check, so a frame being on with no
        // bitmap reaches getBitmap inside internalGetEdgeRect first.
        RectF edgeRect = internalGetEdgeRect();

        ScaleMode scaleMode = ScaleMode.Fit;

        if (bitmap == null) {
            return scaleMode;
        }

        if ((isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight()) && !Cart.getInstance().isFaceDetectionEnabled() && !isSelectSuqareSize(edgeRect))) {
            // The original bitmap is square.
            // But if we have face detection, the image should fill the frame instead of fitting in.
            scaleMode = ScaleMode.Fit;
        } else {
            scaleMode = ScaleMode.Fill;
        }

        return scaleMode;
    }

    public static boolean isAlmostSquareBitmap(Bitmap bitmap) {
        // The cast forces float division: 1080×1000 gives 1.08 and counts as square, while
        // 1200×1000 gives 1.2 and does not.
        float rate = (float)bitmap.getWidth()/ bitmap.getHeight();
        if (rate >= 1 - squareTolerance && rate <=1 + squareTolerance) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAlmostSquareBitmap(float imgWidth, float ImgHeight) {
        float rate = imgWidth/ ImgHeight;
        if (rate >= 1 - squareTolerance && rate <=1 + squareTolerance) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSelectSuqareSize(RectF rect) {
        float selectRatio = rect.width()/rect.height();
        if (selectRatio >= 1 - squareTolerance && selectRatio <=1 + squareTolerance) {
            return true;
        }
        return false;
    }

    /** 获取照片Homolog矩阵 */
    public Matrix getMatrix(PhotoEditHelper.ImageMeta meta) {

        Matrix m = new Matrix();

        if(meta.flipped) {
            m.postScale(-1,1);
            m.postTranslate(bitmap.getWidth(), 0);
        }

        m.postScale(meta.zoom, meta.zoom);
        m.postRotate((float)Math.toDegrees(meta.rotate), 0, 0);
        m.postTranslate(meta.offsetX , meta.offsetY );
        return m;
    }

    /*
    * 把bitmap变灰
    * */
    public static BitmapDrawable grayBitmap(Resources resources, BitmapDrawable drawable){
        Bitmap bm = drawable.getBitmap();
        Bitmap colorCodedBm = Bitmap.createScaledBitmap(
                bm,
                bm.getWidth(),
                bm.getHeight(),
                true);
        BitmapDrawable drawableRet = new BitmapDrawable(resources, colorCodedBm);

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        drawableRet.setColorFilter(f);
        return drawableRet;
    }
    /**
     * Returns a same-size copy with no color filter, undoing grayBitmap's effect on display.
     */
    public static BitmapDrawable colorBitmap(Resources resources, BitmapDrawable drawable) {
        Bitmap bm = drawable.getBitmap();
        Bitmap colorCodedBm = Bitmap.createScaledBitmap(
                bm,
                bm.getWidth(),
                bm.getHeight(),
                true);
        BitmapDrawable drawableRet = new BitmapDrawable(resources, colorCodedBm);
        drawableRet.setColorFilter(null);
        return drawableRet;
    }
    /**
     * Sepia is baked into the pixels by toSephia, then copied once more at the same size.
     */
    public static BitmapDrawable sepiaBitmap(Resources resources, BitmapDrawable drawable){
        Bitmap colorCodedBm = toSephia(drawable);
        colorCodedBm = Bitmap.createScaledBitmap(
                colorCodedBm,
                colorCodedBm.getWidth(),
                colorCodedBm.getHeight(),
                true);
        BitmapDrawable drawableRet = new BitmapDrawable(resources, colorCodedBm);
        return drawableRet;
    }
    /**
     * Rewrites each pixel with fixed weighted sums of R, G and B. Color.rgb makes the output fully
     * opaque, so source alpha is dropped. The method allocates two int arrays of width × height.
     * White (255, 255, 255) becomes about (255, 226, 176).
     */
    public  static Bitmap toSephia(BitmapDrawable drawBMP){
        Bitmap bmp = drawBMP.getBitmap();
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Bitmap sepiaBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int R, G, B;
        int pixel;

        float intensity = 1.0f;

        // Create an array to contain the original image pixels
        int[] beforePixels = new int[width * height];
        int[] afterPixels = new int[width * height];

        // get pixels of the original image
        bmp.getPixels(beforePixels, 0, width, 0, 0, width, height);

        for (int i = 0; i< beforePixels.length; i++) {
            // extract each color component
            pixel = beforePixels[i];
            R = Color.red(pixel);
            G = Color.green(pixel);
            B = Color.blue(pixel);

            double myRed = 0.291 * R + 0.569 * G + 0.14 * B;
            double myGreen = 0.258 * R + 0.508 * G + 0.124 * B;
            double myBlue = R * 0.201 + G * 0.395 + B * 0.097;

            R = (int)PhotoEditHelper.lerp(R, (int) myRed, intensity);
            G = (int)PhotoEditHelper.lerp(G, (int) myGreen, intensity);
            B = (int)PhotoEditHelper.lerp(B, (int) myBlue, intensity);

            // ensure that we haven't exceeded the maximum values
            R = (R > 255) ? 255 : R;
            G = (G > 255) ? 255 : G;
            B = (B > 255) ? 255 : B;

            afterPixels[i] = Color.rgb(R, G, B);
        }

        // Output the new color pixel array
        sepiaBitmap.setPixels(afterPixels, 0, width, 0, 0, width, height);
        return sepiaBitmap;
    }
    public static float getPhotoFrameThickness(String sizeType) {
        return SizeTypeController.sharedController().getPhotoFrameThickness(sizeType);
    }

    //初始化大小
    public void setBitmap(PhotoEditHelper.BitmapSize bitmap) {
        this.bitmap = bitmap;
        bitmapOrgSize = null;
    }

    /**
     * Ignores null or non-positive sizes. Otherwise it keeps the bitmap's height and rewrites its
     * width to the original ratio: bitmap 400×300 with original 4000×2000 becomes 600×300.
     */
    public void setBitmapOrgSize(ViewSize orgSize){
        if(orgSize != null){
            if(Float.compare(orgSize.width, 0) > 0 && Float.compare(orgSize.height, 0) > 0){
                bitmapOrgSize = orgSize;

                // Keep the bitmap's aspect ratio in line with the original size
                if(bitmap != null && Float.compare(bitmap.width, 0) > 0 && Float.compare(bitmap.height, 0) > 0){
                    float bitmapRatio = bitmap.width / bitmap.height;
                    float orgRatio = bitmapOrgSize.width / bitmapOrgSize.height;
                    if(Float.compare(bitmapRatio,orgRatio) != 0){
                        bitmap.width = bitmap.height * orgRatio;
                    }
                }
            }
        }
    }

    public float toggleFrame() {
        setPhotoFrame(!hasPhotoFrame());
        return currentMeta.frameWidth;
    }

    /**
     * getEdgeRect is called only for its side effect of updating frameInPoint to the new
     * thickness.
     */
    public float setPhotoFrame(boolean hasFrame) {
        this.currentMeta.frameWidth = hasFrame? getPhotoFrameThickness(sizeType):0;
        getEdgeRect();//Refreshes frameInPoint for the new frame width

        return this.currentMeta.frameWidth;
    }

    public boolean hasPhotoFrame() {
        return this.currentMeta.frameWidth > epsilon;
    }

    public boolean hasEyePosition(){
        return this.totalFace != null;
    }

    /**
     * Discards every edit. The frame width also returns to 0, because getOriginMeta sets it.
     */
    public void ResetMeta() {
        this.currentMeta = getOriginMeta();
    }

    /** Get original meta data, which fill the Photoframe */
    public PhotoEditHelper.ImageMeta getOriginMeta() {
        RectF edgeRect = internalGetEdgeRect();
        RectF bitmapRect = new RectF(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());

        PhotoEditHelper.ImageMeta meta = new PhotoEditHelper.ImageMeta();


        PhotoEditHelper.ScaleMode scaleMode = getCurrentOption();

        PhotoEditHelper.VerticalAnchor anchor = PhotoEditHelper.VerticalAnchor.VTop;
        if (isSelectSuqareSize(bitmapRect) && edgeRect.width() < edgeRect.height()) {
            // Square bitmap in a portrait edge rect: keep it centered
            anchor = PhotoEditHelper.VerticalAnchor.VCenter;
        }

        meta.bounds = calcProperRect(edgeRect,bitmapRect, scaleMode, anchor);

        // Calc the originalZoom
        meta.offsetX = meta.bounds.left;
        meta.offsetY = meta.bounds.top;
        // Zoom maps bitmap pixels to bounds width: a 3000-wide bitmap in 600-wide bounds gives
        // 0.2.
        meta.zoom = meta.bounds.width() / bitmap.getWidth();
        meta.rotate = 0;
        meta.flipped = false;
        meta.filterEffect = PhotoEditHelper.ImageMeta.FILTER_NONE;

        meta.frameWidth = 0;

        return meta;
    }

    /** 初始化FRAME的大小 */
    public void setFrameSize(ViewSize size) {
        frameSize = size;
    }

    public void setSizeType(String sizeType) {
        this.sizeType = sizeType;
    }

    /** Get the meta data, relative to bleed layer */
    public PhotoEditHelper.ImageMeta getRelativeMeta() {
        PhotoEditHelper.ImageMeta meta = new PhotoEditHelper.ImageMeta();

        PhotoEditHelper.ImageMeta originMeta = getOriginMeta();

        meta.bounds = this.currentMeta.bounds; // Just let bounds be the same

        meta.offsetX = (this.currentMeta.offsetX - originMeta.offsetX) / originMeta.bounds.width();
        meta.offsetY = (this.currentMeta.offsetY - originMeta.offsetY) / originMeta.bounds.height();

        meta.zoom = this.currentMeta.zoom / originMeta.zoom;
        meta.rotate = this.currentMeta.rotate;
        meta.flipped = this.currentMeta.flipped;
        meta.filterEffect = this.currentMeta.filterEffect;

        meta.frameWidth = this.currentMeta.frameWidth;

        return meta;
    }

    /** 转成真实meta data */
    public void setRelativeMeta(PhotoEditHelper.ImageMeta inputMeta) {
        PhotoEditHelper.ImageMeta modifiedMeta = new PhotoEditHelper.ImageMeta();
        // Must come before getOriginMeta, which builds the edge rect from currentMeta.frameWidth,
        // so the origin matches the incoming frame setting.
        this.currentMeta.frameWidth = inputMeta.frameWidth;
        PhotoEditHelper.ImageMeta originMeta = getOriginMeta();
        modifiedMeta.bounds = originMeta.bounds;
        modifiedMeta.offsetX = originMeta.offsetX + inputMeta.offsetX * originMeta.bounds.width();
        modifiedMeta.offsetY = originMeta.offsetY + inputMeta.offsetY * originMeta.bounds.height();
        modifiedMeta.zoom = originMeta.zoom * inputMeta.zoom;
        modifiedMeta.rotate = internalLimitRotate(inputMeta.rotate);
        modifiedMeta.flipped = inputMeta.flipped;
        modifiedMeta.filterEffect = inputMeta.filterEffect;

        modifiedMeta.frameWidth = inputMeta.frameWidth;

        currentMeta = modifiedMeta;
    }

    /**
     * Scales the offset point about center and multiplies zoom, so the content under center stays
     * fixed. Center (100, 100), offset (20, 20) and ratio 2 give offset (-60, -60).
     */
    public void zoom(PointF center, float ratio) {
        // Construct the matrix
        Matrix m = new Matrix();
        m.postTranslate(-center.x, -center.y);
        m.postScale(ratio, ratio);
        m.postTranslate(center.x, center.y);
        float[] rectF = new float[] {currentMeta.offsetX, currentMeta.offsetY};
        m.mapPoints(rectF);
        currentMeta.offsetX = rectF[0];
        currentMeta.offsetY = rectF[1];

        currentMeta.zoom *= ratio;
    }

    public void offset(float x, float y) {
        currentMeta.offsetX += x;
        currentMeta.offsetY += y;
    }

    public void flipBitmapH() {
        currentMeta.flipped = !currentMeta.flipped;
    }

    public void filterEffect(int effectIndex) {
        currentMeta.filterEffect = effectIndex;
    }

    /**
     * Rotates the offset point by -90° about the edge rect's center and subtracts π/2.
     * internalLimitRotate keeps the stored angle in range, so 0 becomes 3π/2.
     */
    public void rotateCCW90() {
        RectF edgeRect = internalGetEdgeRect();
        PointF center = new PointF(edgeRect.centerX(), edgeRect.centerY());
        Matrix m = new Matrix();
        m.postTranslate(-center.x, -center.y);
        m.postRotate(-90);
        m.postTranslate(center.x, center.y);
        float[] rectF = new float[] {currentMeta.offsetX, currentMeta.offsetY};
        m.mapPoints(rectF);
        currentMeta.offsetX = rectF[0];
        currentMeta.offsetY = rectF[1];

        currentMeta.rotate -= Math.PI/2;
        currentMeta.rotate = internalLimitRotate(currentMeta.rotate);
    }

    /**
     * Maps the bitmap to its on-screen box, enlarges it if needed so it covers the edge rect, and
     * shifts it to close gaps. The box is then converted back to the origin-corner offset for the
     * current quarter turn. For rotations that are not quarter turns it returns and leaves
     * currentMeta unchanged.
     */
    public void applyNoBlankLimit() {
        boolean isAlmostSquare = isAlmostSquareBitmap(bitmap.getWidth(),bitmap.getHeight());
        RectF edgeRect = internalGetEdgeRect();
        RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Matrix m = getMatrix(currentMeta);

        // Map the bitmap rect into view coordinates
        m.mapRect(bitmapRect);



        float zoomRate = 1;
        // Near-square bitmaps are compared against the origin zoom. If the current zoom is not
        // above it by more than epsilon, zoom returns to exactly the origin zoom rather than to a
        // computed cover ratio.
        if (isAlmostSquare) {
            //We use original zoom to avoid accumulation of precision error
            PhotoEditHelper.ImageMeta originMeta = getOriginMeta();
            if (currentMeta.zoom - originMeta.zoom > epsilon) {
                zoomRate = 1;
            } else {
                zoomRate = originMeta.zoom/currentMeta.zoom;
            }
        } else {
            zoomRate = internalGetZoomForRectCoverRect(bitmapRect, edgeRect);
            // A ratio of 1 or less means the box already covers the edge rect, so the photo is
            // never shrunk here.
            if (!(zoomRate > 1)) {//Can't make the ZoomRate less than 1. 缩小后边界空间大于框架空间
                zoomRate = 1;
            }
        }
        internalZoomRect(bitmapRect, zoomRate);
        internalMoveRectToCoverRect(bitmapRect, edgeRect);
        // Calculate the offset
        PhotoEditHelper.ImageMeta modifiedMeta = new PhotoEditHelper.ImageMeta();
        if (internalIsFloatEqual(currentMeta.rotate, 0.0f)) {
            //0 Degree
            modifiedMeta.offsetX = bitmapRect.left;
            modifiedMeta.offsetY = bitmapRect.top;
        } else if (internalIsFloatEqual(currentMeta.rotate, (float)Math.PI/2)) {
            //90 Degree
            modifiedMeta.offsetX = bitmapRect.left + bitmapRect.width();
            modifiedMeta.offsetY = bitmapRect.top;
        } else if (internalIsFloatEqual(currentMeta.rotate, (float)Math.PI)) {
            //180 Degree
            modifiedMeta.offsetX = bitmapRect.left + bitmapRect.width();
            modifiedMeta.offsetY = bitmapRect.top + bitmapRect.height();
        } else if (internalIsFloatEqual(currentMeta.rotate, (float)Math.PI * (float)3/2)) {
            //270 Degree
            modifiedMeta.offsetX = bitmapRect.left;
            modifiedMeta.offsetY = bitmapRect.top + bitmapRect.height();
        } else {
            //We only limit rotations in steps of 90 degrees
            return;
        }
        modifiedMeta.zoom = currentMeta.zoom * zoomRate;//Multiply by zoomRate

        currentMeta.offsetX = modifiedMeta.offsetX;
        currentMeta.offsetY = modifiedMeta.offsetY;
        currentMeta.zoom = modifiedMeta.zoom;
    }
    /**
     * Always resets edits first. Face positioning then runs only when RemoteConfig enables it,
     * while getCurrentOption reads Cart's own flag.
     */
    public void doFaceDetect() {
        this.currentMeta = getOriginMeta();
        if(RemoteConfig.isFaceDetectionEnabled()){
            this.currentMeta = getMetaWithFaceDetection(this.currentMeta, false);
        }
    }

    /**
     * In Fill mode, builds a bitmap-shaped rect covering the bleed rect, moves it toward the view
     * center using the detected face, and clamps it so the bleed rect stays covered. It then
     * writes the offsets into originMeta and returns that same object; zoom and other fields are
     * left as passed.
     */
    public ImageMeta getMetaWithFaceDetection(PhotoEditHelper.ImageMeta originMeta, boolean withBleed) {
        Logger2.logDebug("face_detect", "getMetaWithFaceDetection");

        ScaleMode scaleMode = getCurrentOption();
        if (scaleMode == ScaleMode.Fit) {
            return originMeta;
        }

        VerticalAnchor anchor = defaultAnchor();

        RectF bleedRect = internalGetBleedRect();
        RectF srcRect = new RectF(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        RectF adjustedRect = calcProperRect(bleedRect, srcRect, scaleMode, anchor); //得到自适应后的矩阵大小，offset信息（并非中心），
        float w = adjustedRect.width();
        float h = adjustedRect.height();
        //确定了图片中心点坐标
        PointF adjustRectCenter = new PointF(0,0);
        adjustRectCenter.x = adjustedRect.width() / 2;
        adjustRectCenter.y = adjustedRect.height() / 2;

        RectF modelRect = new RectF(0, 0, this.viewSize.width, this.viewSize.height);//模板结果响应矩阵
        //模板视图中心点
        PointF modelCenter = new PointF(0,0);
        modelCenter.x = modelRect.width() / 2;
        modelCenter.y = modelRect.height() / 2;


        if (hasEyePosition()) {
            if (totalFace != null) {
                //脸在照片中的位置
                RectF face = new RectF((float)(totalFace.x*adjustedRect.width()+adjustedRect.left), (float)(totalFace.y*adjustedRect.height()+adjustedRect.top), (float)(totalFace.x*adjustedRect.width()+adjustedRect.left + totalFace.width * adjustedRect.width()), (float)(totalFace.y*adjustedRect.height()+adjustedRect.top + totalFace.height * adjustedRect.height()));

                Logger2.logDebug("face_detect", face.toString());
                //脸部中心点
                PointF faceCenter = new PointF(0,0);
                faceCenter.x = (float)(totalFace.x*adjustedRect.width()+adjustedRect.left + totalFace.width * adjustedRect.width()/2);
                faceCenter.y = (float)(totalFace.y*adjustedRect.height()+adjustedRect.top + totalFace.height * adjustedRect.height()/2);


                if(scaleMode == ScaleMode.Fit) {
                    return originMeta;
                } else if(scaleMode == ScaleMode.Fill){

                    float differenceTop = 0;                        //自适应后，矩阵比模板高，开始的边界距离模板上边界的距离。
                    // A face taller than the view cannot fit, so it is centered vertically.
                    if (face.height()>(modelRect.height())) {        //因人脸大于模板给出默认居中。
                        differenceTop = modelCenter.y - faceCenter.y;
                    } else if (getTop(face) < modelRect.top){          //开始值小于0，取绝对值
                        differenceTop = Math.abs(getTop(face));
                    } else{
                        differenceTop = modelCenter.y - faceCenter.y;
                    }

                    adjustedRect.top += differenceTop;
                    adjustedRect.bottom = adjustedRect.top+h;
                    // These two clamps stop the vertical shift from uncovering the bleed rect at
                    // the bottom or the top.
                    if(getBottom(adjustedRect) < getBottom(bleedRect)){      //bleedRect = 模板的有效surface
                        adjustedRect.top = getBottom(bleedRect) - getHeight2(adjustedRect);
                        adjustedRect.bottom = adjustedRect.top+h;
                    }
                    if(getTop(adjustedRect)>getTop(bleedRect)){
                        adjustedRect.top = getTop(bleedRect);
                        adjustedRect.bottom = adjustedRect.top+h;
                    }

                    // Horizontal placement always centers the face, followed by the same kind of
                    // clamp on the right and left.
                    float leftOffest = modelCenter.x - faceCenter.x;

                    adjustedRect.left += leftOffest;
                    adjustedRect.right = adjustedRect.left+w;
                    if(getRight(adjustedRect) < getRight(bleedRect)){
                        adjustedRect.left = getRight(bleedRect) - getWidth2(adjustedRect);
                        adjustedRect.right = adjustedRect.left+w;
                    }
                    if(getLeft(adjustedRect)>getLeft(bleedRect)){
                        adjustedRect.left = getLeft(bleedRect);
                        adjustedRect.right = adjustedRect.left+w;
                    }
                } else {
                    //这里只会处理FIT FILL两种模式
                    Logger2.logError("PhotoEditHelper", "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
                }
                originMeta.offsetX = getLeft(adjustedRect);
                originMeta.offsetY = getTop(adjustedRect);
                return originMeta;
            }
        }

        // No face: center the adjusted rect vertically in the view
        if (scaleMode == ScaleMode.Fill && (adjustedRect.width()/adjustedRect.height() < modelRect.width()/modelRect.height())) {
            float differenceTop = modelCenter.y - adjustRectCenter.y;

            adjustedRect.top += differenceTop;
            adjustedRect.bottom = adjustedRect.top+h;

            originMeta.offsetY = getTop(adjustedRect);
        }

        return originMeta;
    }

    private VerticalAnchor defaultAnchor() {
        return VerticalAnchor.VTop;
    }

    /**
     * These accessors return 0 for a null rect instead of throwing.
     */
    private float getLeft(RectF rect) {
        if (rect == null) {
            return 0;
        } else {
            return rect.left;
        }
    }

    private float getTop(RectF rect) {
        if (rect == null) {
            return 0;
        } else {
            return rect.top;
        }
    }

    private float getRight(RectF rect) {
        if (rect == null) {
            return 0;
        } else {
            return rect.right;
        }
    }

    private float getBottom(RectF rect) {
        if (rect == null) {
            return 0;
        } else {
            return rect.bottom;
        }
    }

    private float getWidth2(RectF rect) {
        if (rect == null) {
            return 0;
        } else {
            return rect.width();
        }
    }

    private float getHeight2(RectF rect) {
        if (rect == null) {
            return 0;
        } else {
            return rect.height();
        }
    }
}
