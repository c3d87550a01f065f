/*
 * Shows a full-screen offer page after an order, chosen by the integer screen id in the launching
 * intent. Id 0 shows a card offer, ids 2 to 15 show a product preview, and any other id shows one
 * image that leads to order confirmation when tapped. For a preview, a setup method picks a design
 * canvas size, a photo rectangle and a rotation array for the device type and stores them in
 * shared fields, then loads the background. When the background completes, loadPhotoPreview loads
 * a cart photo and fits it into the rectangle, scaled by screen width over canvas width. Id 15
 * also cuts puzzle pieces from that photo in addPieceViews.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.holidaycard.HolidayCardActivity;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartOrderSummary;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen state lives in instance fields set during onCreate and the setup methods. The back key is
 * ignored, so the page is left only through its buttons or the tap on the no-thanks image, and
 * each of these either finishes the page or starts another activity.
 */
public class FullScreenImageActivity extends FBYActivity {
    /**
     * Background view. Setup code sets its width to the screen width and its height to keep the
     * canvas aspect, so canvas coordinates map onto it through a single ratio.
     */
    private ImageView fullScreenImageView;
    /**
     * Created lazily by showProgressDialog and set back to null on dismiss, so each show after a
     * dismiss builds a fresh dialog.
     */
    private ProgressDialog progressDialog=null;
    /**
     * Read from the INTENT_PARAM_SRCEEN extra, with -1 as the default. It picks the branch in
     * onCreate, the setup method, the personalize target, and whether puzzle pieces and mug
     * tracking run.
     */
    private int screenId = 0;
    /**
     * Starts as CHECKOUT and is replaced from the INTENT_PARAM_FROM extra only on the id 0 page; a
     * null extra keeps the default.
     */
    private HolidayCardActivity.ComeFrom fromType = HolidayCardActivity.ComeFrom.CHECKOUT;

    /**
     * Design canvas sizes in pixels. Each setup method copies one width and height pair into
     * canvasWidth and canvasHeight for the device type, and the screen width divided by that width
     * gives sizeRatio, the factor that maps every rectangle below onto the screen.
     */
    private static int phoneCanvasWidthDefault = 750;
    private static int phoneCanvasHeightDefault = 1334;
    private static int padCanvasWidthA = 1536;
    private static int padCanvasHeightA = 2048;
    private static int tabletCanvasWidth = 1440;
    private static int tabletCanvasHeight = 2960;
    private static int altCanvasWidth = 1440;
    private static int altCanvasHeight = 2400;

    private static int easelCanvasWidth = 936;
    private static int easelCanvasHeight = 1046;
    private static int shortCanvasWidth = 750;
    private static int shortCanvasHeight = 1110;

    private static int pillowCanvasWidth = 1536;
    private static int pillowCanvasHeight = 2048;
    private static int plateCanvasWidth = 1592;
    private static int plateCanvasHeight = 2123;

    private static int wallFrameCanvasWidth = 1592;
    private static int wallFrameCanvasHeight = 2123;

    private static int posterCanvasWidthA = 1536;
    private static int posterCanvasHeightA = 2048;
    private static int toteCanvasWidth = 1536;
    private static int toteCanvasHeight = 2048;

    private static int groceryCanvasWidthB = 1536;
    private static int groceryCanvasHeightB = 2048;

    private static int canvasWidthB = 1536;
    private static int canvasHeightB = 2048;
    private static int tshirtCanvasWidth = 1536;
    private static int tshirtCanvasHeight = 2048;

    private static int ornamentCanvasWidth = 1536;
    private static int ornamentCanvasHeight = 2048;

    /**
     * Placement rectangles in canvas pixels, each paired with an eight-value rotation array. The
     * setup methods choose one pair per device type. Every coordinate and every rotation value is
     * multiplied by sizeRatio before it reaches CustomPhotoView.processPhoto.
     */
    public static final Rect defaultPhotoRect = new Rect(224, 454, 535, 818);       //in short
    public static final int[] defaultPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect canvasPhotoRect = new Rect(294, 416, 638, 817);       //in easel
    public static final int[] canvasPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect posterPhotoRect = new Rect(422, 896, 1004, 1702);
    public static final int[] posterPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect mugPhotoRect = new Rect(20, 430, 740, 1100);
    /**
     * Non-zero rotation values are scaled exactly like coordinates. At a ratio of 1.44 the first
     * entry, 116, becomes 167.04, while the zero entries stay zero.
     */
    public static final int[] mugPhotoRotations = new int[] { 116, 0, 0, 26, -59, 0, 0, -70 };

    public static final Rect pillowPhotoRect = new Rect(205, 755, 1256, 1725);
    public static final int[] pillowPhotoRotations = new int[] { 180, 0, 0, 40, -87, 0, 0, -99 };

    public static final Rect platePhotoRect = new Rect( 10, 944, 1450, 2384);
    public static final int[] platePhotoRotations = new int[] { 230, 84, 0, 136, -144, 0, 0, -146 };

    public static final Rect groceryPhotoRect = new Rect(127, 534, 624, 1031);
    public static final int[] groceryPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect journalPhotoRect = new Rect(342, 821, 1241, 1722);    //in pad
    public static final int[] journalPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    public static final Rect puzzlePhotoRect = new Rect(256, 1158, 1210, 2112);
    public static final int[] puzzlePhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    public static final Rect frameWallPhotoRect = new Rect(216, 558, 524, 950);
    public static final int[] frameWallPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect trayPhotoRect = new Rect(544, 890, 1030, 1509);
    public static final int[] trayPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect frameWallAltPhotoRect = new Rect(460, 1212, 1014, 1905);
    public static final int[] frameWallAltPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect easelPhotoRect = new Rect(206, 338, 565, 874);        //in phone
    public static final int[] easelPhotoRotations = new int[] {0, 0, 0, 0, 0, 0, 0, 0};

    public static final Rect posterAltPhotoRect = new Rect(452, 460, 1128, 1464);   //in pad
    public static final int[] posterAltPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect posterAltTwoPhotoRect = new Rect(354, 828, 1110, 1962);
    public static final int[] posterAltTwoPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect toteUsPhotoRect = new Rect(94, 420, 692, 1021);        //in phone for US
    public static final int[] toteUsPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect toteAltPhotoRect = new Rect(338, 646, 1256, 1570);    //in pad
    public static final int[] toteAltPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect toteIntlPhotoRect = new Rect(225, 878, 1317, 2165);
    public static final int[] toteIntlPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect groceryAltPhotoRect = new Rect(65, 352, 684, 909);    //in phone
    public static final int[] groceryAltPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect groceryIntlPhotoRect = new Rect(346, 733, 1172, 1476);//in pad
    public static final int[] groceryIntlPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    
    public static final Rect puzzleAltPhotoRect = new Rect(126, 966, 1256, 1983);
    public static final int[] puzzleAltPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect tshirtPhotoRect = new Rect(190, 365, 598, 936);
    public static final int[] tshirtPhotoRotations = new int[] { 0, 6, -18, 0, 0, -49, 20, -29 };

    public static final Rect mugAltPhotoRect = new Rect(486, 559, 1109, 1431);
    public static final int[] mugAltPhotoRotations = new int[] { 0, 11, -26, 0, 0, -70, 27, -40 };

    public static final Rect ornamentPhotoRect = new Rect(310, 810, 1214, 2076);
    public static final int[] ornamentPhotoRotations = new int[] { 0, 12, -42, 0, 0, -104, 42, -60 };

    public static final Rect tshirtAltPhotoRect = new Rect(153, 335, 580, 867);     //in phone
    public static final int[] tshirtAltPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect pillowAltPhotoRect = new Rect(444, 514, 1098, 1331);
    public static final int[] pillowAltPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect mugTwoPhotoRect = new Rect(242, 730, 1204, 1938);
    public static final int[] mugTwoPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect wallFramePhotoRect = new Rect(258, 674, 487, 903);    //in phone
    public static final int[] wallFramePhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect posterIntlPhotoRect = new Rect(545, 1065, 967, 1487);
    public static final int[] posterIntlPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect wallFrameIntlPhotoRect = new Rect(510, 1536, 937, 1963);
    public static final int[] wallFrameIntlPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final Rect ornamentAltPhotoRect = new Rect(120, 440, 600, 1092);        //in phone
    public static final int[] ornamentAltPhotoRotations = new int[] { -37, 0, 0, -25, 30, 0, 0, 28 };

    public static final Rect journalAltPhotoRect = new Rect(350, 650, 1116, 1694);    //in pad
    public static final int[] journalAltPhotoRotations = new int[] { -60, 0, 0, -45, 50, 0, 0, 44 };

    public static final Rect journalIntlPhotoRect = new Rect(209, 983, 1204, 2339);
    public static final int[] journalIntlPhotoRotations = new int[] { -74, 0, 0, -52, 64, 0, 0, 57 };

    public static final Rect groceryAltTwoPhotoRect = new Rect(171, 699, 532, 1131);   //in phone
    public static final int[] groceryAltTwoPhotoRotations = new int[] { 0, 0, -27, 13, -15, -12, 0, -29 };

    public static final Rect groceryIntlTwoPhotoRect = new Rect(417, 1043, 1092, 1790);    //in pad
    public static final int[] groceryIntlTwoPhotoRotations = new int[] { 0, 0, -48, 21, -48, -24, 0, -51 };

    public static final Rect groceryIntlThreePhotoRect = new Rect(260, 1516, 1108, 2456);
    public static final int[] groceryIntlThreePhotoRotations = new int[] { 0, 0, -40, 24, -40, 0, 0, -56 };

    public static final Rect puzzleIntlPhotoRect = new Rect(-1, 648, 604, 1122);       //in phone
    public static final int[] puzzleIntlPhotoRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Rotation offsets for the puzzle layers. Index 0 goes to the base copy of the photo and
     * indexes 1 to 6 go to the cut pieces, in the same order as the piece rectangle arrays. Each
     * value is passed as the photoRotationOffset of that layer.
     */
    public static final float[] pieceRotationOffsets = new float[] {
        // 0  1     2     3    4   5    6
        19, -68, 53, -18, 0, -51.5f, 50.5f
    };

    /**
     * Piece rectangles on the 750-wide canvas. Entry 0 is the large base copy, 325 by 246, and
     * entries 1 to 6 are small pieces of about 54 by 52.
     */
    public static final Rect[] pieceRects = new Rect[] {
        // 0   1                2                    3                  4                   5                    6
        new Rect(431, 529, 756, 775),   new Rect(421, 1092, 475, 1144), new Rect(533, 1077, 587, 1129), new Rect(637, 1031, 691, 1083),
                new Rect(687, 1006, 741, 1058), new Rect(646, 964, 700, 1016),  new Rect(656, 911, 710, 963)
    };

    /**
     * Base rectangle for the PAD_3x4 puzzle; setupPuzzlePage pairs it with puzzlePieceRects.
     */
    public static final Rect puzzleBaseRect = new Rect(288, 1013, 1140, 1680);        //in pad
    public static final int[] puzzleBaseRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * PAD_3x4 piece rectangles on the 1536-wide canvas: a 441 by 352 base copy, then six pieces of
     * about 75 by 81.
     */
    public static final Rect[] puzzlePieceRects = new Rect[] {
            // 0   1                2                    3                  4                   5                    6
            new Rect(907, 838, 1348,1190),   new Rect(888, 1640, 963, 1721), new Rect(1045, 1617, 1120, 1689), new Rect(1192, 1553, 1267, 1625),
            new Rect(1260, 1519, 1335, 1591), new Rect(1205, 1457, 1280, 1529),  new Rect(1219, 1382, 1294, 1454)
    };

    /**
     * Base rectangle for the PHONE_1x2 puzzle on the 1440-wide canvas; setupPuzzlePage pairs it
     * with puzzleIntlPieceRects.
     */
    public static final Rect puzzleIntlBaseRect = new Rect(29, 1416, 1158, 2303);
    public static final int[] puzzleIntlBaseRotations = new int[] { 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * PHONE_1x2 piece rectangles: a 598 by 475 base copy, then six pieces of about 109 by 105.
     */
    public static final Rect[] puzzleIntlPieceRects = new Rect[] {
            // 0   1                2                    3                  4                   5                    6
            new Rect(842, 1190, 1440,1665),   new Rect(819, 2251, 928, 2356), new Rect(1028, 2217, 1137, 2322), new Rect(1224, 2129, 1333, 2234),
            new Rect(1317, 2083, 1426, 2188), new Rect(1238, 2003, 1347, 2108),  new Rect(1257, 1905, 1366, 2010)
    };

    /**
     * Main preview view from the layout. addPieceViews reads its layout width and height, as
     * this.photoView, to work out which part of the photo is visible.
     */
    private CustomPhotoView photoView;
    private ImageView bannerImageView;
    private ImageView bannerNoMarginImageView;
    /**
     * Assigned only on the id 2 to 15 branch. The setup methods set its text and sometimes its
     * tint; onCreate may tint it again afterwards from the first sku.
     */
    AppCompatButton personalizeButton;
    TextView noThanksText;
    /**
     * Written by a setup method before the background loads and read again inside the load
     * callback. The values in force when the load completes are the ones used for placement.
     */
    private Rect photoRect;
    private int[] photoRotations;
    /**
     * Set only by setupPuzzlePage. Index 0 is the base copy and index i is the slot for the piece
     * cut at anchor i-1.
     */
    private Rect[] pieceRectArray;
    /**
     * Width of the chosen design canvas. Every sizeRatio is computed as the screen width divided
     * by this value.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Container for the puzzle layers. Only addPieceViews makes it visible and adds views to it.
     */
    private FrameLayout pieceFrameLayout;
    /**
     * Holds the personalize button and the no-thanks text. The no-thanks-image branch hides it
     * with INVISIBLE, which keeps its layout space.
     */
    private View controlsLayout;
    /**
     * Read from the INTENT_PARAM_FROM_MYDEALS extra. On the id 0 page it suppresses the
     * confirmation popup, and it is forwarded to the personalize targets.
     */
    protected boolean fromMyDeals = false;  //from deal to this page

    /**
     * Built in onCreate and used only for the cart preview load in loadPhotoPreview. It uses
     * RGB_565 decoding, power-of-two sampling and no caching.
     */
    DisplayImageOptions imageOptions;
    /**
     * Read from the PayMethod extra and forwarded only by gotoMyDealsPage.
     */
    protected ProductCheckoutManager.PAYMENTMETHOD paymentMethod;

    /**
     * Filled from the default display in onCreate. Its widthPixels sets every full-width layout,
     * so it must be filled before applyDeviceLayout or any setup method runs.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Stays 0 unless setupPuzzlePage sets it to -12. It is passed to processPhoto for the main
     * preview only; the puzzle layers use pieceRotationOffsets instead.
     */
    private float photoRotationOffset = 0.0f;

    /**
     * Sizes the background for pages that place no photo: the id 0 page and the no-thanks image.
     * It picks a canvas by device type without touching photoRect or photoRotations.
     */
    private void applyDeviceLayout() {
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = padCanvasWidthA;
                canvasHeight = padCanvasHeightA;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                break;
        }

        // The cast requires the view to sit in a FrameLayout. The height is multiplied before it
        // is divided so the integer result keeps precision. Example on a 1080-wide default device:
        // 1080 * 1334 / 750 = 1920.96, truncated to 1920.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);
    }

    /**
     * Called only from the preview callback on id 15, after the main photo has been drawn with the
     * same helper. It places a full copy of the photo at pieceRectArray[0], crops the part of the
     * bitmap visible in the main preview, and cuts one bitmap per UpsellTemplate2 anchor from that
     * crop. Each piece goes to the matching pieceRectArray slot with its rotation offset.
     * offsetInfo carries the extra canvas width and height that loadPhotoPreview added to the main
     * view.
     */
    private void addPieceViews(Cart.CartItem orderItem, PhotoEditHelper photoEditHelper, PointF offsetInfo, float sizeRatio, Bitmap bitmap) {
        int i;
        // The container stays hidden on every other page, so it becomes visible only once a puzzle
        // is built.
        pieceFrameLayout.setVisibility(View.VISIBLE);

        // This local photoView is the base copy; the field this.photoView used further down is the
        // main preview.
        CustomPhotoView photoView = new CustomPhotoView(this);
        this.pieceFrameLayout.addView(photoView);
        // Index 0 of both pieceRectArray and pieceRotationOffsets belongs to this base copy, which
        // is why the anchor loop starts at index 1. The zero rotations and the false flag make it
        // use the sku size description.
        placeCartItemPhoto(orderItem, photoView, sizeRatio, this.pieceRectArray[0], new int[] { 0, 0, 0, 0, 0, 0, 0, 0 }, pieceRotationOffsets[0], offsetInfo, bitmap, false);
        // The meta and matrix come from the main preview's helper, so the crop follows whatever
        // zoom and offset that helper holds now. The matrix is copied into a new Matrix before it
        // is used.
        PhotoEditHelper.ImageMeta baseMeta = photoEditHelper.getCurrentMeta();
        Matrix baseMatrix = new Matrix(photoEditHelper.getMatrix(baseMeta));

        // Subtracting offsetInfo times sizeRatio undoes the widening done in loadPhotoPreview,
        // leaving the rectangle's own screen size. Dividing by zoom turns screen pixels into
        // bitmap pixels. Example: a 516-pixel-wide view with no widening at zoom 2 gives a crop
        // 258 pixels wide.
        int baseCropWidth = (int)((this.photoView.getLayoutParams().width - (offsetInfo.x * sizeRatio)) / baseMeta.zoom);
        int baseCropHeight = (int)((this.photoView.getLayoutParams().height - (offsetInfo.y * sizeRatio)) / baseMeta.zoom);
        // Half the widening is taken off because loadPhotoPreview shifted the main view left and
        // up by half of it. Math.abs turns a negative result positive. Example: offsetX -40 with
        // no widening at zoom 2 gives 20.
        int baseOffsetX = (int)Math.abs((baseMeta.offsetX - ((offsetInfo.x * sizeRatio)/2))/baseMeta.zoom);
        int baseOffsetY = (int)Math.abs((baseMeta.offsetY - ((offsetInfo.y * sizeRatio)/2))/baseMeta.zoom);
        baseOffsetX = baseOffsetX >= bitmap.getWidth() ? 0 : baseOffsetX;
        baseOffsetY = baseOffsetY >= bitmap.getHeight() ? 0 : baseOffsetY;

        // An offset at or past the bitmap edge falls back to 0, and a size that would run past the edge
        // is cut to the room left after the offset. Bitmap.createBitmap throws
        // IllegalArgumentException for a region outside the source or for a size of zero or less.
        // The copied base matrix is applied to the region with filtering, so the result is in the
        // helper's transformed pixels and its size can differ from the crop size.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,
            baseOffsetX,
            baseOffsetY,
            baseCropWidth+baseOffsetX > bitmap.getWidth()?bitmap.getWidth()-baseOffsetX:baseCropWidth,
            baseCropHeight+baseOffsetY > bitmap.getHeight()?bitmap.getHeight()-baseOffsetY:baseCropHeight,
            baseMatrix, true);

        // Gaps, corner size and scale all come from entry 2 of UpsellTemplate2's tables, in that
        // template's units. pieceScale converts them into pixels of the cropped bitmap, relating
        // the crop width to the template area width.
        float widthGap = UpsellTemplate2.puzzleAreas[2].width() - UpsellTemplate2.puzzleWidths[2];
        float heightGap = UpsellTemplate2.puzzleAreas[2].height() - UpsellTemplate2.puzzleHeights[2];
        float cornerX = UpsellTemplate2.cornerOffset.x;
        float cornerY = UpsellTemplate2.cornerOffset.y;
        float pieceScale = croppedBitmap.getWidth() / UpsellTemplate2.puzzleAreas[2].width();

        // i runs from 1 to anchorPoints.length inclusive, pairing anchorPoints[i-1] with
        // pieceRectArray[i] and pieceRotationOffsets[i]. Both arrays hold seven entries, so at
        // most six anchors fit.
        for (i = 1; i <= UpsellTemplate2.anchorPoints.length; i++) {
            Point anchorPoint = UpsellTemplate2.anchorPoints[i-1];
            float anchorX = anchorPoint.x;
            float anchorY = UpsellTemplate2.anchorPoints[i-1].y;
            // Every piece has the same size, cornerOffset scaled into crop pixels; only its
            // position changes with the anchor.
            int pieceWidth = (int) (cornerX * pieceScale);
            int pieceHeight = (int) (cornerY * pieceScale);
            // Each anchor is moved by half of the gap minus the corner size, which centres the
            // piece in its slot, and is then scaled into crop pixels. Math.abs turns a negative
            // position positive.
            int pieceOffsetX = (int) Math.abs((anchorX + ((widthGap - cornerX) / 2.0f)) * pieceScale);
            int pieceOffsetY = (int) Math.abs((anchorY + ((heightGap - cornerY) / 2.0f)) * pieceScale);
            // A piece offset beyond the crop edge falls back to 0, and a size that would cross the
            // edge is cut to the room left. No matrix is applied here, so pieces keep the crop's
            // orientation and pixel size.
            Bitmap pieceBitmap = Bitmap.createBitmap(croppedBitmap,
                (pieceOffsetX > croppedBitmap.getWidth()) ? 0 : pieceOffsetX,
                (pieceOffsetY > croppedBitmap.getHeight()) ? 0 : pieceOffsetY,
                (pieceWidth + pieceOffsetX > croppedBitmap.getWidth()) ? croppedBitmap.getWidth() - pieceOffsetX : pieceWidth,
                (pieceHeight + pieceOffsetY > croppedBitmap.getHeight()) ? croppedBitmap.getHeight() - pieceOffsetY : pieceHeight);
            CustomPhotoView pieceView = new CustomPhotoView(this);
            this.pieceFrameLayout.addView(pieceView);
            // Each piece is drawn with useDefaultSize true and a zero offset. Its view therefore
            // exactly covers its scaled slot, and its size description uses unit values instead of
            // the sku.
            placeCartItemPhoto(
                orderItem,
                pieceView,
                sizeRatio,
                this.pieceRectArray[i],
                new int[]{0, 0, 0, 0, 0, 0, 0, 0},
                pieceRotationOffsets[i],
                new PointF(0.0f, 0.0f),
                pieceBitmap, true);
        }
    }

    /**
     * Loads the cart item's preview at the rectangle's screen size. When it arrives, the method
     * sizes and positions photoView, builds an edit helper for the item and draws the photo into
     * the view. A non-zero offsetInfo widens the view and keeps it centred on the rectangle; zero
     * leaves it exactly the rectangle's screen size. On id 15 it then calls addPieceViews.
     */
    private void loadPhotoPreview(final Cart.CartItem orderItem,
                                  final CustomPhotoView photoView,
                                  final float sizeRatio,
                                  final Rect preferPhotoRect,
                                  final int[] preferPhotoRotations,
                                  final float photoRotationOffset,
                                  final PointF offsetInfo) {
        // The target size is the rectangle scaled to the screen. With easelPhotoRect (359 by 536)
        // at ratio 1.44 it asks for 516 by 771.
        ImageSize targetSize =
                new ImageSize((int)(preferPhotoRect.width() * sizeRatio), (int)(preferPhotoRect.height() * sizeRatio));
        // Loading is asynchronous, so all placement waits for the bitmap. Only onLoadingComplete
        // is overridden, so a failed or cancelled load leaves the view as it was.
        ImageLoader.getInstance().loadImage(orderItem.getPreview(), targetSize, this.imageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // Only the first sku of the current product drives sizing. Its width and height
                // strings are parsed as floats inside this callback, so they must be numeric.
                UpsellProductRegistry.UpsellSku skuInfo = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
                float widthRatio = 0.0f;
                float heightRatio = 0.0f;
                // The extra width is the rectangle width divided by offsetInfo.x, times the sku
                // width, minus the rectangle width. It is zero when the sku width equals the
                // offset. Example: width 229, offset 1.24 and sku width 2.48 give 229 extra.
                if (offsetInfo.x != 0.0f) {
                    widthRatio = (((preferPhotoRect.width() / offsetInfo.x) * Float.parseFloat(skuInfo.getSizeWidth())) - preferPhotoRect.width());
                }
                // Height follows the same rule. Example with groceryAltTwoPhotoRect, height 432,
                // and offset 12.75: a sku height of 12.75 adds nothing, and 25.5 adds 432.
                if (offsetInfo.y != 0.0f) {
                    heightRatio = (((preferPhotoRect.height() / offsetInfo.y) * Float.parseFloat(skuInfo.getSizeHeight())) - preferPhotoRect.height());
                }
                FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams)photoView.getLayoutParams();
                // A view with no layout params gets wrap-content params, which the next lines
                // overwrite with explicit sizes.
                if (photoParams == null) {
                    photoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                // The extra is split evenly, so the view grows around the rectangle's centre.
                // Continuing 229 extra at left 258 and ratio 1.44: width (229 + 229) * 1.44 = 659
                // and left margin (258 - 114.5) * 1.44 = 206.
                photoParams.width = (int)((preferPhotoRect.width() + widthRatio) * sizeRatio);
                photoParams.height = (int)((preferPhotoRect.height() + heightRatio) * sizeRatio);
                photoParams.leftMargin = (int)((preferPhotoRect.left - (widthRatio/2)) * sizeRatio);
                photoParams.topMargin = (int)((preferPhotoRect.top - (heightRatio/2)) * sizeRatio);
                photoView.setLayoutParams(photoParams);

                // The description uses the sku size name, the truncated area and rounded sides.
                // For 4.5 by 6.5 the area is 29 and the sides are 5 by 7, because Math.round
                // rounds halves up.
                SizeTypeController.SizeTypeDescription sizeTypeDesc = SizeTypeController.createSizeDescription(
                        skuInfo.getSize(),
                        (int) (Float.valueOf(skuInfo.getSizeWidth()).floatValue() * Float.valueOf(skuInfo.getSizeHeight()).floatValue()),
                        Math.round(Float.valueOf(skuInfo.getSizeWidth()).floatValue()),
                        Math.round(Float.valueOf(skuInfo.getSizeHeight()).floatValue()),
                        Float.valueOf(skuInfo.getSizeWidth()).floatValue(),
                        Float.valueOf(skuInfo.getSizeHeight()).floatValue(),
                        105);
                float resizeTypeWidth = sizeTypeDesc.width;
                float resizeTypeHeight = sizeTypeDesc.height;
                PhotoEditHelper helper;
                // Journal products size the edit against LayoutTemplate's design size; all other
                // products use the description's width and height. Both pass the final view size
                // and the decoded bitmap size.
                if (UpsellManager.getInstance().getProductInfo().getType() == UpsellProductRegistry.UpsellType.JOURNAL) {
                    helper = orderItem.initEditInfo_PCU(sizeTypeDesc.sizeType,
                            new ViewSize(LayoutTemplate.designWidth, LayoutTemplate.designHeight),
                            new ViewSize(photoParams.width, photoParams.height),
                            new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
                            false);
                } else {
                    helper = orderItem.initEditInfo_PCU(sizeTypeDesc.sizeType,
                            new ViewSize(resizeTypeWidth, resizeTypeHeight),
                            new ViewSize(photoParams.width, photoParams.height),
                            new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
                            false);
                }
                // Rotation values are scaled into screen units the same way as the rectangle, so
                // they stay in step with the view size at any screen width.
                float[] _preferPhotoRotations = new float[preferPhotoRotations.length];
                for (int i = 0; i < preferPhotoRotations.length; i++) {
                    _preferPhotoRotations[i] = preferPhotoRotations[i] * sizeRatio;
                }

                // The draw area starts at the view's own origin because the margins already place
                // the view on the canvas.
                photoView.processPhoto(
                    helper,
                    bitmap, new RectF(0.0f, 0.0f, photoParams.width, photoParams.height),
                    photoRotationOffset,
                    _preferPhotoRotations,
                    CustomPhotoView.ViewMode.FRAME_MODE
                );
                // Only the puzzle page adds pieces. It passes this helper and the widening just
                // computed so the crop matches what the main view shows.
                if (screenId == 15) {
                    addPieceViews(orderItem, helper, new PointF(widthRatio, heightRatio), sizeRatio, bitmap);
                }
            }
        });
    }

    /**
     * Synchronous counterpart of the loadPhotoPreview callback for a bitmap already in memory.
     * offsetInfo is used directly as extra canvas width and height rather than derived from the
     * sku. useDefaultSize swaps the sku description for unit values. addPieceViews uses it for the
     * base copy and for every piece.
     */
    private void placeCartItemPhoto(Cart.CartItem orderItem,
                                    CustomPhotoView photoView,
                                    float sizeRatio,
                                    Rect preferPhotoRect,
                                    int[] preferPhotoRotations,
                                    float photoRotationOffset,
                                    PointF offsetInfo,
                                    Bitmap bitmap,
                                    boolean useDefaultSize)
    {
        // The first sku is read even when useDefaultSize is true, so the product must have at
        // least one sku.
        UpsellProductRegistry.UpsellSku skuInfo = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
        FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();
        if (photoParams == null) {
            photoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        // With offsetInfo (0, 0) the view exactly covers the scaled rectangle. The margins move by
        // half the offset so the view stays centred on the rectangle.
        photoParams.width = (int) ((preferPhotoRect.width() + offsetInfo.x) * sizeRatio);
        photoParams.height = (int) ((preferPhotoRect.height() + offsetInfo.y) * sizeRatio);
        photoParams.leftMargin = (int) ((preferPhotoRect.left - (offsetInfo.x / 2.0f)) * sizeRatio);
        photoParams.topMargin = (int) ((preferPhotoRect.top - (offsetInfo.y / 2.0f)) * sizeRatio);
        photoView.setLayoutParams(photoParams);

        SizeTypeController.SizeTypeDescription sizeTypeDesc;
        // The false case takes its description from the sku, parsed as in loadPhotoPreview; the
        // true case uses a 1 by 1 size with an empty size name.
        if (!useDefaultSize) {
            sizeTypeDesc = SizeTypeController.createSizeDescription(
                skuInfo.getSize(),
                (int) (Float.valueOf(skuInfo.getSizeWidth()).floatValue() * Float.valueOf(skuInfo.getSizeHeight()).floatValue()),
                Math.round(Float.valueOf(skuInfo.getSizeWidth()).floatValue()),
                Math.round(Float.valueOf(skuInfo.getSizeHeight()).floatValue()),
                Float.valueOf(skuInfo.getSizeWidth()).floatValue(),
                Float.valueOf(skuInfo.getSizeHeight()).floatValue(),
                105);
        } else {
            sizeTypeDesc = SizeTypeController.createSizeDescription(
                "",
                1,
                "1",
                "1",
                1.0f,
                1.0f,
                105);
        }
        float resizeTypeWidth = sizeTypeDesc.width;
        float resizeTypeHeight = sizeTypeDesc.height;
        PhotoEditHelper helper = orderItem.initEditInfo_PCU(
            sizeTypeDesc.sizeType,
            new ViewSize(resizeTypeWidth, resizeTypeHeight),
            new ViewSize(photoParams.width, photoParams.height),
            new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()),
            false);
        // Rotation values are scaled by the same ratio as the rectangle, so a ratio of 0.96 turns
        // 20 into 19.2.
        float[] _preferPhotoRotations = new float[preferPhotoRotations.length];
        for (int i = 0; i < preferPhotoRotations.length; i++) {
            _preferPhotoRotations[i] = preferPhotoRotations[i] * sizeRatio;
        }

        photoView.processPhoto(
            helper,
            bitmap,
            new RectF(0.0f, 0.0f, photoParams.width, photoParams.height),
            photoRotationOffset,
            _preferPhotoRotations,
            CustomPhotoView.ViewMode.FRAME_MODE
        );
    }


    /**
     * Handles the reply to the no-upsell notification. A null reply shows a network error toast. A
     * true result updates the account and opens order confirmation. A false result shows the
     * server message. Any exception, including a missing result key, is only reported.
     */
    private void handlePaymentResponse(JSONObject _response) {
        try
        {
            if (_response == null)
            {
                CustomToast textToast = CustomToast.makeText(FullScreenImageActivity.this,
                    RegionConfig.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG);
                textToast.show();
            }
            else {
                // optJSONObject returns null rather than throwing when customerInfo is absent. The
                // summary is then filled in place from the same reply by
                // convertPayResponseToOrderInfo.
                if (_response.getBoolean("result")) {
                    Account.updateDirectly(_response.optJSONObject("customerInfo"));
                    CartOrderSummary orderSummary = new CartOrderSummary();
                    CartOrderSummary.convertPayResponseToOrderInfo(_response, orderSummary);

                    try {
                        String shippingMethod = Cart.getInstance().getShippingMethod();

                        // The reply string, the filled summary and the cart shipping method are
                        // passed on as extras, with the same keys the no-thanks paths use.
                        Intent orderConfirmIntent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                        orderConfirmIntent.putExtra("orderInfo", _response.toString());
                        orderConfirmIntent.putExtra("OrderSummary", orderSummary);
                        orderConfirmIntent.putExtra("ShippingMethod", shippingMethod);
                        // PayMethod comes from the first stored order record. An empty list throws
                        // at this line, before startActivity, and the inner catch skips both the
                        // navigation and leaveUpsellMode.
                        orderConfirmIntent.putExtra("PayMethod", Cart.getInstance().getOrderInfoList().get(0).getPaymethod());
                        orderConfirmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(orderConfirmIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                        // Upsell mode is left only after the confirmation activity has started.
                        UpsellManager.getInstance().leaveUpsellMode();
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                } else {
                    // Reached only when result is false. optString yields an empty string when the
                    // message key is missing.
                    if (!_response.getBoolean(HttpHelper.kResponseResult))
                    {
                        CustomToast textToast = CustomToast.makeText(FullScreenImageActivity.this,
                            _response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_LONG);
                        textToast.show();
                    }
                }
            }
        } catch (Exception e)
        {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * Layout for id 9. It picks the canvas, rectangle and rotations for the device type, sizes the
     * background to full width, loads the banner and the background, and places the first cart
     * item that is neither landscape nor square once the background arrives.
     */
    private void setupCanvasPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses the 1536 by 2048 canvas with pillowAltPhotoRect, PHONE_1x2 the 1440 by 2960
        // canvas with mugTwoPhotoRect, and every other type the 750 by 1334 canvas with
        // tshirtAltPhotoRect.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = tshirtCanvasWidth;
                canvasHeight = tshirtCanvasHeight;
                photoRect = pillowAltPhotoRect;
                photoRotations = pillowAltPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = mugTwoPhotoRect;
                photoRotations = mugTwoPhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = tshirtAltPhotoRect;
                photoRotations = tshirtAltPhotoRotations;
                break;
        }

        // Example on a 1440-wide PHONE_1x2 screen: height = 1440 * 2960 / 1440 = 2960, and
        // sizeRatio below is exactly 1.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        // The decode size starts at the canvas size and does not depend on the screen. Only the
        // view size above follows the screen.
        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        // When PurpleRainApp.isResumed is set, the background is decoded at half the canvas size,
        // so 1536 by 2048 becomes 768 by 1024. The view size is unchanged.
        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        // Only PAD_3x4 crops the background to fill the view; other types keep the scale type from
        // the layout.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        // The banner is requested at 1500 by 311. Once it loads, AdjustBannerLayoutParam resizes
        // the view to the image's aspect.
        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        // Falls back to the first item when no item is portrait, so the cart must hold at least
        // one item for get(0).
        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        // 1.0f forces float division, so a 1080-wide screen over the 750 canvas gives 1.44 instead
        // of 1.
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        // The photo is placed only after the background completes, so the preview never appears
        // over an empty page. The callback reads photoRect and photoRotations at that moment.
        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
                fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                    }
                });

        personalizeButton.setText(R.string.TXT_CREATE_MY_CANVAS);
    }

    /**
     * Layout for id 8, following the same steps as setupCanvasPage. It places the first portrait
     * cart item and labels the button for this product.
     */
    private void setupEaselPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                // PAD_3x4 uses mugAltPhotoRect, PHONE_1x2 ornamentPhotoRect and other types
                // tshirtPhotoRect. All three come with non-zero rotation arrays.
                canvasWidth = canvasWidthB;
                canvasHeight = canvasHeightB;
                photoRect = mugAltPhotoRect;
                photoRotations = mugAltPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = ornamentPhotoRect;
                photoRotations = ornamentPhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = tshirtPhotoRect;
                photoRotations = tshirtPhotoRotations;
                break;
        }

        // Example on a 720-wide default device: height = 720 * 1334 / 750 = 1280.64, truncated to
        // 1280, and sizeRatio is 0.96.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        // Halving uses integer division, so 1334 becomes 667 and an odd size loses its remainder.
        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        // The regular banner view, which keeps its top margin, is used here; ids 10 and 12 to 15
        // load into the no-margin view instead.
        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
                new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        // At 0.96, tshirtPhotoRect (408 by 571) maps to a 391 by 548 view, and its rotation entry
        // -49 becomes -47.04.
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        // This load has no failure callback, so the photo is placed only when the background
        // succeeds.
        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
                fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                    }
                });

        personalizeButton.setText(R.string.TXT_CREATE_MY_EASEL);
    }

    /**
     * Layout for id 7. It is the only setup that also branches on region: US and other regions use
     * different rectangle sets, and the cart item is chosen by UK or IE.
     */
    private void setupToteBagPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // US uses toteAltPhotoRect on PAD_3x4, toteIntlPhotoRect on PHONE_1x2 and toteUsPhotoRect
        // otherwise. Other regions use the grocery and puzzle rectangles below with the same
        // canvas sizes.
        if (RegionConfig.isUS()) {
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    canvasWidth = toteCanvasWidth;
                    canvasHeight = toteCanvasHeight;
                    photoRect = toteAltPhotoRect;
                    photoRotations = toteAltPhotoRotations;
                    break;
                case PHONE_1x2:
                    canvasWidth = tabletCanvasWidth;
                    canvasHeight = tabletCanvasHeight;
                    photoRect = toteIntlPhotoRect;
                    photoRotations = toteIntlPhotoRotations;
                    break;
                default:
                    canvasWidth = phoneCanvasWidthDefault;
                    canvasHeight = phoneCanvasHeightDefault;
                    photoRect = toteUsPhotoRect;
                    photoRotations = toteUsPhotoRotations;
                    break;
            }
        } else {
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    canvasWidth = groceryCanvasWidthB;
                    canvasHeight = groceryCanvasHeightB;
                    photoRect = groceryIntlPhotoRect;
                    photoRotations = groceryIntlPhotoRotations;
                    break;
                case PHONE_1x2:
                    canvasWidth = tabletCanvasWidth;
                    canvasHeight = tabletCanvasHeight;
                    photoRect = puzzleAltPhotoRect;
                    photoRotations = puzzleAltPhotoRotations;
                    break;
                default:
                    canvasWidth = phoneCanvasWidthDefault;
                    canvasHeight = phoneCanvasHeightDefault;
                    photoRect = groceryAltPhotoRect;
                    photoRotations = groceryAltPhotoRotations;
                    break;
            }

        }


        // Example on a 1536-wide PAD_3x4 screen: height = 1536 * 2048 / 1536 = 2048, so canvas and
        // screen match one to one.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
                new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                }
        );

        photoView.setVisibility(View.VISIBLE);

        // UK and IE take the first landscape item and other regions the first square item. With no
        // match the first item is kept, so the cart must not be empty.
        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        if (RegionConfig.isUK() || RegionConfig.isIE()) {
            for (Cart.CartItem k : Cart.getInstance().getItems()) {
                if (k.isLandscape()) {
                    orderItem = k;
                    break;
                }
            }
        } else {
            for (Cart.CartItem k : Cart.getInstance().getItems()) {
                if (k.isSquare()) {
                    orderItem = k;
                    break;
                }
            }
        }
        // On the 750-wide default canvas a 1080 screen gives 1.44, so toteUsPhotoRect (598 by 601)
        // becomes 861 by 865.
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
                fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                    }
                });

        personalizeButton.setText(R.string.TXT_MAKE_MY_TOTE);
    }

    /**
     * Layout for id 6. It places the first portrait cart item on the same device geometry
     * setupMugPage uses, with the regular banner view.
     */
    private void setupPosterPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses posterAltPhotoRect, PHONE_1x2 posterAltTwoPhotoRect and the default
        // easelPhotoRect, all with zero rotations.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = posterCanvasWidthA;
                canvasHeight = posterCanvasHeightA;
                photoRect = posterAltPhotoRect;
                photoRotations = posterAltPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = posterAltTwoPhotoRect;
                photoRotations = posterAltTwoPhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = easelPhotoRect;
                photoRotations = easelPhotoRotations;
                break;
        }

        // On a 1536-wide PAD_3x4 screen the ratio is 1, so posterAltPhotoRect keeps its 676 by
        // 1004 size and 452, 460 margins.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        // On a 1080-wide default screen the ratio is 1.44, so easelPhotoRect gets a 296 by 486
        // margin.
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
            fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                }
            });

        personalizeButton.setText(R.string.TXT_MAKE_MY_POSTER);
    }

    /**
     * Layout for id 5. It decodes its background with its own full-quality loader options at one
     * and a half times the usual size, and tints the button with a fixed color resource.
     */
    private void setupWallFramePage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses the 1592 by 2123 canvas with trayPhotoRect, PHONE_1x2
        // frameWallAltPhotoRect, and other types frameWallPhotoRect.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = wallFrameCanvasWidth;
                canvasHeight = wallFrameCanvasHeight;
                photoRect = trayPhotoRect;
                photoRotations = trayPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = frameWallAltPhotoRect;
                photoRotations = frameWallAltPhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = frameWallPhotoRect;
                photoRotations = frameWallPhotoRotations;
                break;
        }

        // Example on a 1080-wide PAD_3x4 screen: height = 1080 * 2123 / 1592 = 1440.2, truncated
        // to 1440.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        // These options skip the disk cache, decode in ARGB_8888 and apply no scale type. Only the
        // background here uses them; the cart preview still uses imageOptions.
        DisplayImageOptions loaderOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // The decode size is 1.5 times the canvas size, truncated: 1592 by 2123 becomes 2388 by
        // 3184, or 1194 by 1591 after the isResumed halving.
        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize((int)(_ImageViewWidth*1.5f), (int)(_ImageViewHeight*1.5f)),
            fullScreenImageView, -1, loaderOptions, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                }
            });

        personalizeButton.setText(getString(R.string.TXT_FRAME_MY_PHOTO));
        // The tint is set here, but onCreate may replace it afterwards with the sku's CTA color.
        ViewCompat.setBackgroundTintList(personalizeButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));
    }

    /**
     * Layout for id 4. Unlike most pages it uses the first cart item as is, with no orientation
     * search, so that item must exist.
     */
    private void setupPlatePage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses the 1592 by 2123 canvas with journalPhotoRect, PHONE_1x2 puzzlePhotoRect,
        // and other types groceryPhotoRect, all with zero rotations.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = plateCanvasWidth;
                canvasHeight = plateCanvasHeight;
                photoRect = journalPhotoRect;
                photoRotations = journalPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = puzzlePhotoRect;
                photoRotations = puzzlePhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = groceryPhotoRect;
                photoRotations = groceryPhotoRotations;
                break;
        }

        // Example on a 720-wide default screen: height 1280 and ratio 0.96, so groceryPhotoRect
        // (497 by 497) becomes 477 by 477.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        // Taken without checking orientation, so a landscape or square first item is placed as it
        // is.
        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);

        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
            fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                }
            });

        personalizeButton.setText(getString(R.string.TXT_MAKE_MY_PLATE));
    }

    /**
     * Layout for id 3. It places the first cart item without an orientation check, and every
     * device type gets a rectangle with non-zero rotations.
     */
    private void setupPillowPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses pillowPhotoRect, PHONE_1x2 platePhotoRect and other types mugPhotoRect.
        // Their rotation arrays are scaled by the ratio like the coordinates.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = pillowCanvasWidth;
                canvasHeight = pillowCanvasHeight;
                photoRect = pillowPhotoRect;
                photoRotations = pillowPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = platePhotoRect;
                photoRotations = platePhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = mugPhotoRect;
                photoRotations = mugPhotoRotations;
                break;
        }

        // Example on a 1440-wide PHONE_1x2 screen: ratio 1, so platePhotoRect keeps its 1440 by
        // 1440 size and its rotation values unchanged.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);

        // On a 1080-wide default screen, mugPhotoRect (720 by 670) becomes 1036 by 964 and its 116
        // rotation becomes 167.04.
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
            fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                }
            });

        personalizeButton.setText(getString(R.string.TXT_MAKE_MY_PILLOW));
    }

    /**
     * Layout for id 2. It uses canvases of its own on every device type: 936 by 1046 on PAD_3x4,
     * 1440 by 2400 on PHONE_1x2 and 750 by 1110 elsewhere.
     */
    private void setupTshirtPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = easelCanvasWidth;
                canvasHeight = easelCanvasHeight;
                photoRect = canvasPhotoRect;
                photoRotations = canvasPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = altCanvasWidth;
                canvasHeight = altCanvasHeight;
                photoRect = posterPhotoRect;
                photoRotations = posterPhotoRotations;
                break;
            default:
                canvasWidth = shortCanvasWidth;
                canvasHeight = shortCanvasHeight;
                photoRect = defaultPhotoRect;
                photoRotations = defaultPhotoRotations;
                break;
        }

        // Example on a 1080-wide default screen: height = 1080 * 1110 / 750 = 1598.4, truncated to
        // 1598.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        // On PAD_3x4 the decode size is 936 by 1046, or 468 by 523 after halving, even though the
        // view spans the full screen width.
        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        // On a 1536-wide PAD_3x4 screen the ratio is 1536 / 936, about 1.641, so canvasPhotoRect
        // (344 by 401) becomes about 564 by 658.
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
            fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                }
            });

        personalizeButton.setText(getString(R.string.TXT_MAKE_MY_TSHIRT));
    }

    /**
     * Layout for id 10. It sends a tracking request first, uses the no-margin banner, guards
     * against an empty cart and takes its button text from the first sku when one exists.
     */
    private void setupMugPage() {
        // A tracking request tagged welcome_page is sent before any layout. Its reply is only
        // logged and a failure is ignored, so the page never waits on it.
        FreePrintsAPI.getsInstance().urlTrackMugs("welcome_page", new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logDebug("urlTrackMugs", (response != null)?response.toString():"");
            }

            @Override
            public void onFailed(JSONObject response) {
            }
        });

        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses posterAltPhotoRect, PHONE_1x2 posterAltTwoPhotoRect and other types
        // easelPhotoRect, matching setupPosterPage.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = posterCanvasWidthA;
                canvasHeight = posterCanvasHeightA;
                photoRect = posterAltPhotoRect;
                photoRotations = posterAltPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = posterAltTwoPhotoRect;
                photoRotations = posterAltTwoPhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = easelPhotoRect;
                photoRotations = easelPhotoRotations;
                break;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The regular banner is hidden and the no-margin banner shown, so only one banner view
        // holds an image.
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerNoMarginImageView, -1,
                new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                }
        );

        photoView.setVisibility(View.VISIBLE);

        // This is the only setup that checks for a null or empty cart. In that case orderItem
        // stays null, the background still loads, and no photo is placed.
        Cart.CartItem orderItem = null;
        if ((Cart.getInstance().getItems() != null) && (Cart.getInstance().getItems().size() > 0)) {
            orderItem = Cart.getInstance().getItems().get(0);
            for (Cart.CartItem k : Cart.getInstance().getItems()) {
                if (!k.isLandscape() && !k.isSquare()) {
                    orderItem = k;
                    break;
                }
            }
        }
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
                fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // The null check here pairs with the cart guard above, so an empty cart
                        // shows only the background and the banner.
                        if (_orderItem != null) {
                            loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                        }
                    }
                });

        // The button text comes from the first sku's button name when skus exist, and falls back
        // to the string resource otherwise.
        List<UpsellProductRegistry.UpsellSku> skuInfos = UpsellManager.getInstance().getProductInfo().getSkus();
        if ((skuInfos != null) && (skuInfos.size() > 0)) {
            personalizeButton.setText(skuInfos.get(0).getButtonName());
        } else {
            personalizeButton.setText(R.string.TXT_MAKE_MY_MUG);
        }
        ViewCompat.setBackgroundTintList(personalizeButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));
    }

    /**
     * Layout for id 12. It widens the photo with an offset of 1.24 on both axes and tints the
     * button with its own color resource.
     */
    private void setupOrnamentPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses posterIntlPhotoRect on the 1536 by 2048 canvas, PHONE_1x2
        // wallFrameIntlPhotoRect, and other types wallFramePhotoRect. All three rectangles are
        // square.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = ornamentCanvasWidth;
                canvasHeight = ornamentCanvasHeight;
                photoRect = posterIntlPhotoRect;
                photoRotations = posterIntlPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = wallFrameIntlPhotoRect;
                photoRotations = wallFrameIntlPhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = wallFramePhotoRect;
                photoRotations = wallFramePhotoRotations;
                break;
        }

        // Example on a 720-wide default screen: height 1280, and wallFramePhotoRect (229 by 229)
        // maps to 219 by 219 before any widening.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerNoMarginImageView, -1,
                new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
                fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // The offset (1.24, 1.24) widens the view only when the sku sides differ
                        // from 1.24. Example: sku sides of 2.48 on the 229 square add 229 on each
                        // axis.
                        loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(1.24f, 1.24f));
                    }
                });

        personalizeButton.setText(R.string.TXT_MAKE_MY_ORNAMENT);
        ViewCompat.setBackgroundTintList(personalizeButton, ContextCompat.getColorStateList(this, R.color.btn_ornament_red_color));
    }

    /**
     * Layout for id 13. It uses the no-margin banner, and in loadPhotoPreview its helper is sized
     * against LayoutTemplate's design size instead of the sku description.
     */
    private void setupJournalPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses journalAltPhotoRect, PHONE_1x2 journalIntlPhotoRect and other types
        // ornamentAltPhotoRect. All three come with non-zero rotation arrays.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = padCanvasWidthA;
                canvasHeight = padCanvasHeightA;
                photoRect = journalAltPhotoRect;
                photoRotations = journalAltPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = journalIntlPhotoRect;
                photoRotations = journalIntlPhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = ornamentAltPhotoRect;
                photoRotations = ornamentAltPhotoRotations;
                break;
        }

        // Example on a 1536-wide PAD_3x4 screen: ratio 1, so journalAltPhotoRect keeps its 766 by
        // 1044 size and its -60 rotation.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerNoMarginImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        // On a 1080-wide default screen the ratio is 1.44, so ornamentAltPhotoRect (480 by 652)
        // becomes 691 by 938.
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
            fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(0, 0));
                }
            });

        personalizeButton.setText(R.string.TXT_MAKE_MY_JOURNAL);
        ViewCompat.setBackgroundTintList(personalizeButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));
    }

    /**
     * Layout for id 14. It places the first portrait cart item with an offset of 11.5 by 12.75 and
     * tints the button with the dark color resource.
     */
    private void setupGroceryPage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 uses groceryIntlTwoPhotoRect, PHONE_1x2 groceryIntlThreePhotoRect and other
        // types groceryAltTwoPhotoRect, each with non-zero rotations.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = padCanvasWidthA;
                canvasHeight = padCanvasHeightA;
                photoRect = groceryIntlTwoPhotoRect;
                photoRotations = groceryIntlTwoPhotoRotations;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = groceryIntlThreePhotoRect;
                photoRotations = groceryIntlThreePhotoRotations;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = groceryAltTwoPhotoRect;
                photoRotations = groceryAltTwoPhotoRotations;
                break;
        }

        // Example on a 1440-wide PHONE_1x2 screen: ratio 1, so groceryIntlThreePhotoRect keeps its
        // 848 by 940 size.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerNoMarginImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        for (Cart.CartItem k : Cart.getInstance().getItems()) {
            if (!k.isLandscape() && !k.isSquare()) {
                orderItem = k;
                break;
            }
        }
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
            fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // The offset (11.5, 12.75) adds width only when the sku width differs from
                    // 11.5 and height only when the sku height differs from 12.75.
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(11.5f, 12.75f));
                }
            });

        personalizeButton.setText(R.string.TXT_MAKE_MY_GROCERY);
        ViewCompat.setBackgroundTintList(personalizeButton, ContextCompat.getColorStateList(this, R.color.btn_wallframe_black_color));
    }

    /**
     * Layout for id 15. It also sets photoRotationOffset to -12 and picks the piece rectangle
     * array that addPieceViews needs after the main photo is drawn.
     */
    private void setupPuzzlePage() {
        fullScreenImageView.setVisibility(View.VISIBLE);

        final String bgUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        final String bannerUrl = UpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // PAD_3x4 pairs puzzleBaseRect with puzzlePieceRects, PHONE_1x2 puzzleIntlBaseRect with
        // puzzleIntlPieceRects, and other types puzzleIntlPhotoRect with pieceRects.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                canvasWidth = padCanvasWidthA;
                canvasHeight = padCanvasHeightA;
                photoRect = puzzleBaseRect;
                photoRotations = puzzleBaseRotations;
                photoRotationOffset = -12.0f;
                pieceRectArray = puzzlePieceRects;
                break;
            case PHONE_1x2:
                canvasWidth = tabletCanvasWidth;
                canvasHeight = tabletCanvasHeight;
                photoRect = puzzleIntlBaseRect;
                photoRotations = puzzleIntlBaseRotations;
                photoRotationOffset = -12.0f;
                pieceRectArray = puzzleIntlPieceRects;
                break;
            default:
                canvasWidth = phoneCanvasWidthDefault;
                canvasHeight = phoneCanvasHeightDefault;
                photoRect = puzzleIntlPhotoRect;
                photoRotations = puzzleIntlPhotoRotations;
                photoRotationOffset = -12.0F;
                pieceRectArray = pieceRects;
                break;
        }

        // Example on a 1080-wide default screen: height 1920 and ratio 1.44, so
        // puzzleIntlPhotoRect (605 by 474) maps to 871 by 682 before widening.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fullScreenImageView.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = (params.width * canvasHeight) / canvasWidth;
        fullScreenImageView.setLayoutParams(params);

        int _ImageViewWidth = this.canvasWidth;
        int _ImageViewHeight =  this.canvasHeight;

        if (PurpleRainApp.isResumed) {
            _ImageViewWidth /= 2;
            _ImageViewHeight /=2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
            fullScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ResourceHelper.getInstance().loadImage(bannerUrl, new ImageSize(1500,311), bannerNoMarginImageView, -1,
            new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    AdjustBannerLayoutParam(view, loadedImage);
                }
            }
        );

        photoView.setVisibility(View.VISIBLE);

        // The first cart item is used without an orientation search, and it supplies both the main
        // photo and every piece.
        Cart.CartItem orderItem = Cart.getInstance().getItems().get(0);
        final float sizeRatio = (1.0f * params.width)/this.canvasWidth;
        final Cart.CartItem _orderItem = orderItem;

        ResourceHelper.getInstance().loadImage(bgUrl, new ImageSize(_ImageViewWidth, _ImageViewHeight),
            fullScreenImageView, -1, new ResourceHelper.OnImageLoadedListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // The offset (13.5, 10.63) sets the widening that addPieceViews later
                    // subtracts again to find the crop.
                    loadPhotoPreview(_orderItem, photoView, sizeRatio, photoRect, photoRotations, photoRotationOffset, new PointF(13.5f, 10.63f));
                }
            });

        personalizeButton.setText(R.string.TXT_MAKE_MY_PUZZLE);
    }

    /**
     * Shows a non-cancelable dialog, creating it on first use and skipping the call when it is
     * already showing. Any throwable is swallowed, so a failure to show never interrupts the
     * no-thanks request.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }

            if (!progressDialog.isShowing()) {
                progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Throwable _e) {
        }
    }

    /**
     * Dismisses the dialog and drops the reference only when it is showing. A dialog that was
     * never shown is kept for reuse, and any throwable is swallowed.
     */
    private void dismissProgressDialog() {
        try {
            if ((progressDialog != null) && (progressDialog.isShowing() == true)) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable _e) {
        }
    }

    /**
     * Stretches a banner across the screen with the loaded image's aspect and fits the image to
     * the view. Example: a 1500 by 311 image on a 1080-wide screen gives height 1080 * 311 / 1500
     * = 223.
     */
    public void AdjustBannerLayoutParam(View view, Bitmap loadedImage ) {
        FrameLayout.LayoutParams bannerParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        // With a null bitmap the params are written back unchanged, and FIT_XY is still set.
        if (loadedImage != null) {
            bannerParams.width = AndroidUtils.getScreenWidth(this);
            bannerParams.height = AndroidUtils.getScreenWidth(this) * loadedImage.getHeight() / loadedImage.getWidth();
            if (UpsellManager.getInstance().getProductInfo() != null) {
                // The top margin is overridden only when product info exists and its
                // smart-top-margin flag is set; otherwise the layout's margin stays.
                if (UpsellManager.getInstance().getProductInfo().useSmartTopmarginWelcome()) {
                    bannerParams.topMargin = UpsellManager.getInstance().getProductInfo().getBannerTopMarginWelcome();
                }
            }
        }
        view.setLayoutParams(bannerParams);
        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Opens the deals list with the original order id, the upsell checkout way and the saved
     * payment method, and does not finish this page.
     */
    public final void gotoMyDealsPage() {
        Intent intent = new Intent(this, MyDealsListActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT);
        intent.putExtra("INTENT_PARAM_ORDER_ID", UpsellManager.getInstance().getOriginalOrderId());
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", ProductCheckoutManager.CHECKOUT.UPSELL);
        intent.putExtra("PayMethod", paymentMethod);
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing deals list in the task
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
    }

    /**
     * An empty override that does not call super, so the back key neither finishes the page nor
     * goes back. The page is left only through its own controls.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Reads the intent, binds the views and fills displayMetrics, then builds one of three pages.
     * Id 0 is the card offer. Ids 2 to 15 are product previews with personalize and no-thanks
     * handlers. Any other id shows the no-thanks image.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holidaycard_fullscreen_image);

        // Any touch that reaches the root view hides the status bar again. The listener returns
        // false so children still receive the touch.
        findViewById(R.id.root_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // The mask removes the pointer index bits, so a down event compares equal to
                // ACTION_DOWN.
                int action = (event.getAction() & MotionEvent.ACTION_MASK);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Logger2.logDebug(TAG, "onBackground image touch DOWN");
                        AndroidUtils.hideStatusBar(FullScreenImageActivity.this);
                        break;
                }
                return false;
            }
        });

        if (getIntent() != null) {
            paymentMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }
        // A missing extra gives -1, which matches neither id 0 nor 2 to 15 and so falls through to
        // the no-thanks image page.
        screenId = getIntent().getIntExtra("INTENT_PARAM_SRCEEN", -1);
        this.fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);

        fullScreenImageView = (ImageView) findViewById(R.id.image_full_screen);
        bannerImageView = (ImageView) findViewById(R.id.image_banner);
        bannerNoMarginImageView = (ImageView) findViewById(R.id.image_banner_nomargintop);
        photoView = (CustomPhotoView) findViewById(R.id.image_photo);
        bannerImageView.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        controlsLayout = findViewById(R.id.layout_ctrls);
        this.pieceFrameLayout = (FrameLayout) findViewById(R.id.piece_frame_layout);

        // This must run before applyDeviceLayout or any setup method, all of which size views from
        // widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        imageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .resetViewBeforeLoading(true)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

        // Id 0 is the card offer page. It enters upsell mode only for a CHECKOUT entry, records
        // that the offer was shown, and wires its buttons from PriceTable colors.
        if (screenId == 0) {
            Serializable from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
            if (from != null) {
                fromType = (HolidayCardActivity.ComeFrom) from;
            }
            // The default fromType is CHECKOUT, so with no INTENT_PARAM_FROM extra upsell mode is
            // still entered.
            if (fromType != null && fromType == HolidayCardActivity.ComeFrom.CHECKOUT) {
                // Enter Upsell mode
                UpsellManager.getInstance().enterUpsellMode();
            }
            CartLoader.setCheckoutClicked(true);

            CardCacheManager.getInstance().setPCUShown(true);
            CardCacheManager.getInstance().setLastClicked(HolidayCardTemplateManager.getHolidayId(), 4);

            // The canvas size is set here before it is copied for the decode size below.
            applyDeviceLayout();
            int _ImageViewWidth = this.canvasWidth;
            int _ImageViewHeight =  this.canvasHeight;

            if (PurpleRainApp.isResumed) {
                _ImageViewWidth /= 2;
                _ImageViewHeight /=2;
            }

            // The info image is loaded with a drawable resource where the other loads pass -1, and
            // with no completion callback.
            ResourceHelper.getInstance().loadImage(PriceTable.getPcu_infoImageUrl(), new ImageSize(_ImageViewWidth, _ImageViewHeight),
                fullScreenImageView, R.drawable.hcpcu_screen0, null);
            controlsLayout.setVisibility(View.VISIBLE);
            Button btn = (Button) controlsLayout.findViewById(R.id.button_personalize);
            // Colors are applied only for non-empty hex strings from PriceTable; otherwise the
            // layout's colors stay.
            if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_color())) {
                ViewCompat.setBackgroundTintList(
                        btn, ColorStateList.valueOf(AndroidUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_color())));
            }
            if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_text_color())) {
                btn.setTextColor(AndroidUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_text_color()));
            }
            // Personalize forwards the entry type and the deals flag to the card activity, marks
            // that screen 0 was shown, and finishes this page.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent personalizeIntent = new Intent(FullScreenImageActivity.this, HolidayCardActivity.class);
                    personalizeIntent.putExtra("INTENT_PARAM_FROM", fromType);
                    personalizeIntent.putExtra("INTENT_PARAM_HAS_SCREEN_0", true);
                    personalizeIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
                    personalizeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(personalizeIntent);
                    finish();
                }
            });

            noThanksText = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
            if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_no_thanks_color())) {
                noThanksText.setTextColor(AndroidUtils.colorWithHexString(PriceTable.getPcu_welcome_no_thanks_color()));
            }
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            // No thanks closes the page for a drawer entry. Otherwise it opens deals when enabled
            // and configured, or else records the choice and opens order confirmation from the
            // first stored order.
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (fromType == HolidayCardActivity.ComeFrom.LEFT_DRAWER) {
                            finish();
                        } else {
                            if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                                gotoMyDealsPage();
                            } else {
                                // The notice preference is set only the first time, when no string
                                // is stored under its key.
                                CardCacheManager.getInstance().setLastClicked(HolidayCardTemplateManager.getHolidayId(), 1);
                                if ((AppPreferences.instance().getString("holidaycard_notice", null) == null) && (fromType != HolidayCardActivity.ComeFrom.LEFT_DRAWER)) {
                                    AppPreferences.instance().putBoolean("holidaycard_notice", true);
                                 }
                                // Any failure while building the confirmation intent is reported
                                // and leaves the page open.
                                try {
                                    String shippingMethod = Cart.getInstance().getShippingMethod();
                                    LinkedList<Cart.OrderRecord> records = Cart.getInstance().getOrderInfoList();
                                    // With no order records there is nothing to confirm, so the
                                    // page just closes.
                                    if ((records == null) ||  (records.size() <= 0)) {
                                        finish();
                                        return;
                                    }
                                    Cart.OrderRecord theOrderInfo = records.get(0);
                                    Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                                    intent.putExtra("orderInfo", theOrderInfo.getResult());
                                    intent.putExtra("OrderSummary", theOrderInfo.getOrderinfo());
                                    intent.putExtra("ShippingMethod", shippingMethod);
                                    intent.putExtra("PayMethod", theOrderInfo.getPaymethod());
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    finish();
                                } catch (Exception e) {
                                    ErrorReporter.sendExceptionToGA(e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.sendExceptionToGA(e);
                    }
                }
            });

            // The confirmation popup shows only for a normal upsell source that did not come from
            // deals or the drawer. runOnUiThread runs it at once because onCreate is already on
            // the UI thread.
            if (!fromMyDeals && fromType != HolidayCardActivity.ComeFrom.LEFT_DRAWER &&
               UpsellManager.UpsellSource.isNormal(UpsellManager.getInstance().getUpsellFrom())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Show payment successful confirmation popup
                        HolidayCardActivity.showConfirmationDlg(FullScreenImageActivity.this);
                    }
                });
            }
        } else {
            // Ids 2 to 15 share this product branch. Without product info there is nothing to lay
            // out, so the page finishes at once.
            if ((screenId == 2) ||
                (screenId == 3) ||
                (screenId == 4) ||
                (screenId == 5) ||
                (screenId == 6) ||
                (screenId == 7) ||
                (screenId == 8) ||
                (screenId == 9) ||
                (screenId == 10) ||
                (screenId == 11) ||
                (screenId == 12) ||
                (screenId == 13) ||
                (screenId == 14) ||
                (screenId == 15)) {
                if (UpsellManager.getInstance().getProductInfo() == null) {
                    finish();
                    return;
                }
                findViewById(R.id.frame_layout).setBackgroundColor(0xFDFDFE);
                // The button is bound before the setup methods run, since they set its text and
                // tint.
                personalizeButton = (AppCompatButton)controlsLayout.findViewById(R.id.button_personalize);
                personalizeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String shippingMethod = Cart.getInstance().getShippingMethod();

                        Intent personalizeIntent;
                        // Id 3 chooses between two activities by the product's isOldPCU flag, ids
                        // 10 and 13 always go to UpsellTemplateActivity, and every other id goes
                        // to UpsellActivity.
                        switch (screenId){
                            case 3:
                                if (UpsellManager.getInstance().getProductInfo().isOldPCU()) {
                                    personalizeIntent = new Intent(FullScreenImageActivity.this, UpsellActivity.class);
                                } else {
                                    personalizeIntent = new Intent(FullScreenImageActivity.this, UpsellTemplateActivity.class);
                                }
                                break;
                            case 10:
                            case 13:
                                personalizeIntent = new Intent(FullScreenImageActivity.this, UpsellTemplateActivity.class);
                                break;
                            default:
                                personalizeIntent = new Intent(FullScreenImageActivity.this, UpsellActivity.class);
                                break;
                        }

                        // Order info, summary, payment method and product are copied from the
                        // incoming intent. The shipping method comes from the cart at click time.
                        personalizeIntent.putExtra("orderInfo", getIntent().getStringExtra("orderInfo"));
                        personalizeIntent.putExtra("OrderSummary", getIntent().getSerializableExtra("OrderSummary"));
                        personalizeIntent.putExtra("ShippingMethod", shippingMethod);
                        personalizeIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
                        personalizeIntent.putExtra("PayMethod", getIntent().getSerializableExtra("PayMethod"));
                        personalizeIntent.putExtra("INTENT_PARAM_PRODUCT", getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));
                        personalizeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(personalizeIntent);
                        finish();
                    }
                });

                noThanksText = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
                // The no-thanks color comes from the first sku only when skus exist and the color
                // string is non-empty.
                if (UpsellManager.getInstance().getProductInfo().getSkus()!= null &&
                    UpsellManager.getInstance().getProductInfo().getSkus().size() > 0 &&
                    !TextUtils.isEmpty(UpsellManager.getInstance().getProductInfo().getSkus().get(0).getNoThanksColor())) {
                    noThanksText.setTextColor(AndroidUtils.colorWithHexString(UpsellManager.getInstance().getProductInfo().getSkus().get(0).getNoThanksColor()));
                }
                noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                noThanksText.getPaint().setAntiAlias(true);
                // The tap runs the mug tracking call first, then deals or the branch for the
                // current upsell mode. Any exception, including a null mode, is only reported and
                // leaves the page open.
                noThanksText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Log the no thanks event
                            if(screenId == 10){
                                FreePrintsAPI.getsInstance().urlTrackMugs("no_thanks", new FreePrintsAPI.APICallBack() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        Logger2.logDebug("urlTrackMugs", (response != null)?response.toString():"");
                                    }

                                    @Override
                                    public void onFailed(JSONObject response) {
                                    }
                                });
                            }
                            // Deals takes precedence over every mode when both deals flags are on.
                            if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                                gotoMyDealsPage();
                                return;
                            }
                            // The mode string picks the path. A string that matches none of the
                            // three cases does nothing, so the page stays open.
                            switch (UpsellManager.getInstance().getUpsellFrom().getMode()) {
                                case "normal":
                                    try {
                                        String shippingMethod = Cart.getInstance().getShippingMethod();
                                        LinkedList<Cart.OrderRecord> records = Cart.getInstance().getOrderInfoList();
                                        if ((records == null) ||  (records.size() <= 0)) {
                                            finish();
                                            return;
                                        }
                                        Cart.OrderRecord theOrderInfo = records.get(0);
                                        // The first record's stored result must parse as JSON with
                                        // an orderInfo object holding orderID, or a JSONException
                                        // is reported and the page stays.
                                        JSONObject orderResponseJson = new JSONObject(theOrderInfo.getResult());
                                        JSONObject orderInfo = orderResponseJson.getJSONObject("orderInfo");
                                        String orderId = orderInfo.getString("orderID");
                                        // With an order id the server is notified first. The
                                        // callbacks show the dialog before the call and dismiss it
                                        // after, and the reply goes to handlePaymentResponse,
                                        // which opens confirmation on success.
                                        if (!TextUtils.isEmpty(orderId)) {
                                            UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(new UpsellManager.UpsellCallback() {
                                                @Override
                                                public void preExecute() {
                                                    showProgressDialog();
                                                }

                                                @Override
                                                public void afterExecute(JSONObject object) {
                                                    dismissProgressDialog();
                                                    handlePaymentResponse(object);
                                                }
                                            });
                                        } else {
                                            // With an empty order id there is nothing to notify,
                                            // so confirmation opens directly from the stored
                                            // record.
                                            Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                                            intent.putExtra("orderInfo", theOrderInfo.getResult());
                                            intent.putExtra("OrderSummary", theOrderInfo.getOrderinfo());
                                            intent.putExtra("ShippingMethod", shippingMethod);
                                            intent.putExtra("PayMethod", theOrderInfo.getPaymethod());
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        ErrorReporter.sendExceptionToGA(e);
                                    }
                                    break;
                                // The drawer mode runs the same steps as normal mode: it notifies
                                // when an order id exists and otherwise opens confirmation
                                // directly.
                                case "drawer":
                                    try {
                                        String shippingMethod = Cart.getInstance().getShippingMethod();
                                        LinkedList<Cart.OrderRecord> records = Cart.getInstance().getOrderInfoList();
                                        if ((records == null) ||  (records.size() <= 0)) {
                                            finish();
                                            return;
                                        }
                                        Cart.OrderRecord theOrderInfo = records.get(0);
                                        JSONObject orderResponseJson = new JSONObject(theOrderInfo.getResult());
                                        JSONObject orderInfo = orderResponseJson.getJSONObject("orderInfo");
                                        String orderId = orderInfo.getString("orderID");
                                        if (!TextUtils.isEmpty(orderId)) {
                                            UpsellManager.getInstance().notifyNoUpsellAndClearIfSuccess(new UpsellManager.UpsellCallback() {
                                                @Override
                                                public void preExecute() {
                                                    showProgressDialog();
                                                }

                                                @Override
                                                public void afterExecute(JSONObject object) {
                                                    dismissProgressDialog();
                                                    handlePaymentResponse(object);
                                                }
                                            });
                                        } else {
                                            Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                                            intent.putExtra("orderInfo", theOrderInfo.getResult());
                                            intent.putExtra("OrderSummary", theOrderInfo.getOrderinfo());
                                            intent.putExtra("ShippingMethod", shippingMethod);
                                            intent.putExtra("PayMethod", theOrderInfo.getPaymethod());
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        ErrorReporter.sendExceptionToGA(e);
                                    }
                                    break;
                                case "deeplink":
                                    // Deep link entries leave upsell mode without contacting the
                                    // server and close the page.
                                    UpsellManager.getInstance().leaveUpsellMode();
                                    if (screenId == 10) {
                                        // On the mug page the active deep link is removed only
                                        // when it equals the last one MugItemCache recorded.
                                        if (DeepLinkManager.sharedController().isActiveDeepLinkEqualTo(MugItemCache.getInstance().getLastDeeplinkData())) {
                                            DeepLinkManager.sharedController().remove();
                                        }
                                    }
                                    finish();
                                    break;
                            }
                        } catch (Exception e) {
                            ErrorReporter.sendExceptionToGA(e);
                        }
                    }
                });

                // Each id from 2 to 15 has its own case here, matching the guard above.
                switch (screenId)
                {
                    case 2:
                        setupTshirtPage();
                        break;
                    case 3:
                        setupPillowPage();
                        break;
                    case 4:
                        setupPlatePage();
                        break;
                    case 5:
                        setupWallFramePage();
                        break;
                    case 6:
                        setupPosterPage();
                        break;
                    case 7:
                        setupToteBagPage();
                        break;
                    case 8:
                        setupEaselPage();
                        break;
                    case 9:
                        setupCanvasPage();
                        break;
                    case 10:
                        setupMugPage();
                        break;
                    case 11:
                        // No setup runs for id 11, so the views keep their layout sizes and only
                        // the tint, popup and upsell mode below apply.
                        break;
                    case 12:
                        setupOrnamentPage();
                        break;
                    case 13:
                        setupJournalPage();
                        break;
                    case 14:
                        setupGroceryPage();
                        break;
                    case 15:
                        setupPuzzlePage();
                        break;
                    default:
                        applyDeviceLayout();
                        break;
                }

                // This runs after the setup methods, so a non-empty CTA color from the first sku
                // replaces any tint they set.
                if (UpsellManager.getInstance().getProductInfo().getSkus()!=null &&
                        UpsellManager.getInstance().getProductInfo().getSkus().size() > 0
                        && !TextUtils.isEmpty(UpsellManager.getInstance().getProductInfo().getSkus().get(0).getWelcomeCTAButtonColor())) {
                    int color = AndroidUtils.colorWithHexString(UpsellManager.getInstance().getProductInfo().getSkus().get(0).getWelcomeCTAButtonColor());
                    ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(color));
                }

                // For a normal upsell source the payment confirmation popup shows over the
                // preview.
                if (UpsellManager.UpsellSource.isNormal(UpsellManager.getInstance().getUpsellFrom())) {
                    // Normal mode
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show payment successful confirmation popup
                            HolidayCardActivity.showConfirmationDlg(FullScreenImageActivity.this);
                        }
                    });
                }
                // Upsell mode is entered here for every product page. The product info null check
                // above comes first, so a page that finishes early never enters it.
                UpsellManager.getInstance().enterUpsellMode();
            } else {
                // Any id other than 0 and 2 to 15 shows the no-thanks image across the screen with
                // its controls hidden.
                applyDeviceLayout();
                controlsLayout.setVisibility(View.INVISIBLE);

                // The decode size is fixed at the default canvas, 750 by 1334, or 375 by 667 when
                // isResumed is set, whatever canvas applyDeviceLayout picked.
                int _ImageViewWidth = 750;
                int _ImageViewHeight =  1334;

                if (PurpleRainApp.isResumed) {
                    _ImageViewWidth /= 2;
                    _ImageViewHeight /=2;
                }

                ResourceHelper.getInstance().loadImage(PriceTable.getPcu_nothanksImageUrl(), new ImageSize(_ImageViewWidth, _ImageViewHeight), fullScreenImageView, -1, null);
                // The whole image acts as the only control on this page.
                fullScreenImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An entry from the drawer just closes. Otherwise the first order record
                        // opens order confirmation, and with no records the page just closes.
                        if (fromType == HolidayCardActivity.ComeFrom.LEFT_DRAWER) {
                            finish();
                        } else {
                            try {
                                String shippingMethod = Cart.getInstance().getShippingMethod();
                                LinkedList<Cart.OrderRecord> records = Cart.getInstance().getOrderInfoList();
                                if ((records == null) ||  (records.size() <= 0)) {
                                    finish();
                                    return;
                                }
                                Cart.OrderRecord theOrderInfo = records.get(0);
                                Intent intent = new Intent(FullScreenImageActivity.this, OrderConfirmActivity.class);
                                intent.putExtra("orderInfo", theOrderInfo.getResult());
                                intent.putExtra("OrderSummary",  theOrderInfo.getOrderinfo());
                                intent.putExtra("ShippingMethod",  shippingMethod);
                                intent.putExtra("PayMethod", theOrderInfo.getPaymethod());
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                finish();
                            } catch (Exception e) {
                                ErrorReporter.sendExceptionToGA(e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the activity with recreate, which runs onCreate again and resets every instance
     * field.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recreate();
    }

    /**
     * Hides the status bar each time the page returns to the front, together with the touch
     * listener set in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtils.hideStatusBar(this);
    }
}
