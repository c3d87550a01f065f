/*
 * Builds a product preview template from a product code and a photo's shape, and holds the
 * per-product geometry and drawables that preview uses. createTemplate classifies the photo with
 * checkPhotoSize and rewrites the product code into a label such as "canvas_portrait". It then
 * resolves the label with ProductType.fromString and falls back to PRINT, or returns null for an
 * empty code. The chosen ordinal indexes the parallel static tables productPrintAreas,
 * productTransforms, productIconResIds and productFallbackResIds, so each table must keep one
 * entry per ProductType constant in declaration order. getGIFByteArray is a separate helper that
 * loads a whole asset file into memory.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.planetart.fpes.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpsellTemplate {

    /**
     * Shape class returned by checkPhotoSize; createTemplate turns VERTICAL and HORIZONTAL into
     * "_portrait" and "_landscape" suffixes, while SQUARE changes only some product codes.
     */
    public enum PhotoOrientation {
        PHOTO_SQUARE,
        PHOTO_VERTICAL,
        PHOTO_HORIZONTAL,
    }

    /**
     * Declaration order matters: ordinal() indexes all four per-product tables below, so a new
     * constant must be inserted at the same position in each of them, or lookups shift to another
     * product's row or run past the end.
     */
    public enum ProductType {
        PRINT                       ("print"),
        HOLIDAY_CARD                ("holidaycard"),
        BOX                         ("giftbox"),
        BOX_UK                      ("giftbox_uk"),
        CANVAS                      ("canvas"),
        EASEL                       ("easel"),
        FRAME_LANDSCAPE             ("frame_landscape"),
        FRAME_PORTRAIT              ("frame_portrait"),
        SHIRT                       ("tshirt"),
        PILLOW                      ("pillow"),
        PLATE                       ("plate"),
        WALLFRAME_LANDSCAPE         ("wallframe_landscape"),
        WALLFRAME_PORTRAIT          ("wallframe_portrait"),
        POSTER_LANDSCAPE            ("poster_landscape"),
        POSTER_PORTRAIT             ("poster_portrait"),
        TOTE_US                     ("tote_us"),
        TOTE_UK                     ("tote_uk"),
        MUG                         ("mug"),
        ORNAMENT                    ("ornament"),
        JOURNAL                     ("journal"),
        GROCERY                     ("grocery"),
        PUZZLE                      ("puzzle"),
        PHOTO_TILE                  ("phototiles_pca"),
        PHOTO_BOOK                  ("photobook"),
        ;

        private String label;
        ProductType(String value) {
            label = value;
        }
        public String getValue() {
            return label;
        }

        /**
         * Returns the first constant, in declaration order, whose label equals tag ignoring case
         * or is a case-sensitive prefix of it, and null for a null or unmatched tag. Because the
         * scan stops at the first hit, "giftbox_uk" returns BOX (its label "giftbox" is a prefix
         * and comes first), and "mug_portrait" returns MUG.
         */
        public static ProductType fromString(String tag) {
            if (tag != null) {
                for (ProductType productType: values()) {
                    if (tag.equalsIgnoreCase(productType.label)) {
                        return productType;
                    }

                    if (tag.startsWith(productType.label)) {
                        return productType;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Static map from integer keys to self-service drawables, filled once by the block below;
     * ArrayMap.get returns null for any key not put here.
     */
    public final static android.support.v4.util.ArrayMap<Integer, Integer> productIconMap = new android.support.v4.util.ArrayMap<>();
    static {
        productIconMap.put(5,   R.drawable.self_service_print);
        productIconMap.put(16,  R.drawable.self_service_frame);
        productIconMap.put(2,   R.drawable.self_service_canvas);
        productIconMap.put(10,  R.drawable.self_service_easel);
        productIconMap.put(19,  R.drawable.self_service_shirt);
        productIconMap.put(20,  R.drawable.self_service_pillow);
        productIconMap.put(21,  R.drawable.self_service_plate);
        productIconMap.put(23,  R.drawable.self_service_wallframe);
        productIconMap.put(-10, R.drawable.self_service_poster);
        productIconMap.put(25,  R.drawable.self_service_mug);
        productIconMap.put(30,  R.drawable.self_service_ornament);
        productIconMap.put(29,  R.drawable.self_service_journal);
        productIconMap.put(31,  R.drawable.self_service_grocery);
        productIconMap.put(32,  R.drawable.self_service_puzzle);
        productIconMap.put(18,  R.drawable.self_service_giftbox_uk);
        productIconMap.put(24,  R.drawable.self_service_tote_uk);
    }

    /**
     * One area per ProductType, indexed by ordinal, with the trailing comments naming each row;
     * the holiday card, mug, puzzle and photo tile rows are empty rects.
     */
    public final static RectF[] productPrintAreas = new RectF[] {
            new RectF(24,75,658,546),       // print
            new RectF(0,0,0,0),             // holiday card
            new RectF(38, 338, 463, 524),   // gift box
            new RectF(48,322,446,587),      // gift box uk
            new RectF(172  ,47 ,513  ,475 ),    // canvas
            new RectF(181  ,71 ,497  ,494 ),    // easel
            new RectF(135  ,201,578  ,539 ),    // frame landscape
            new RectF(200  ,111,515  ,574 ),    // frame portrait
            new RectF(205  ,160,488  ,495 ),    // shirt
            new RectF(46   ,75 ,642  ,630 ),    // pillow
            new RectF(92   ,102,579  ,588 ),    // plate
            new RectF(158  ,198,519  ,482 ),    // wallframe landscape
            new RectF(193  ,153,478  ,516 ),    // wallframe portrait
            new RectF(115  ,143,614  ,477 ),    // poster landscape
            new RectF(177  ,59 ,514  ,560 ),    // poster portrait
            new RectF(148  ,248,540  ,642 ),    // us tote
            new RectF(61,  104,618, 606),       // uk tote
            new RectF(0,0,0,0),                 // mug
            new RectF(232,284,444,496),         // ornament
            new RectF(149,60,548,604),          // journal
            new RectF(160,278,494,648),         // grocery
            new RectF(0, 0, 0, 0),              // puzzle
            new RectF(0, 0, 0, 0),              // photo tile
            new RectF(76, 164, 611, 492)        // photobook
    };

    /**
     * Eight ints per ProductType, indexed by ordinal like productPrintAreas; createTemplate hands
     * the row array itself to the template, so writing through template.transform changes this
     * shared table.
     */
    public final static int[][] productTransforms = {
            {0, 101, -68, 0, 0, -96, 74, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {20, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 5, -14, 0, 0, -15, 14, 0},
            {0, 13, -5, 0, 0, -29, 9, 0},
            {0, 3, -14, 0, 0, -23, 18, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {96, 0, 0, 20, -49, 0, 0, -58},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {31, 0, 0, 21, -25, 0, 0, -22},
            {0, 0, -14, 11, -14, 0, 0, -8},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
    };

    /**
     * Single-element arrays of which createTemplate reads only index 0, giving every template a
     * 684 by 684 print size.
     */
    public final static int[] defaultWidth = new int[] {684};
    public final static int[] defaultHeight = new int[] {684};

    /**
     * Per-ProductType drawables indexed by ordinal; the MUG and PUZZLE rows reuse self-service
     * drawables.
     */
    public final static int[] productIconResIds = new int[] {
            R.drawable.normal_print,
            R.drawable.pcu_deals_holiday_card,
            R.drawable.pcu_deals_box,
            R.drawable.pcu_deals_box_uk,
            R.drawable.pcu_deals_canvas,
            R.drawable.pcu_deals_easel,
            R.drawable.pcu_deals_frame_landscape_black,
            R.drawable.pcu_deals_frame_portrait_black,
            R.drawable.pcu_deals_shirt,
            R.drawable.pcu_deals_pillow,
            R.drawable.pcu_deals_plate,
            R.drawable.pcu_deals_wallframe_landscape,
            R.drawable.pcu_deals_wallframe_portrait,
            R.drawable.pcu_deals_poster_landscape,
            R.drawable.pcu_deals_poster_portrait,
            R.drawable.pcu_deals_tote_us,
            R.drawable.pcu_deals_tote_uk,
            R.drawable.self_service_mug,
            R.drawable.pcu_deals_ornament,
            R.drawable.pcu_deals_journal,
            R.drawable.pcu_deals_grocery,
            R.drawable.self_service_puzzle,
            R.drawable.pcu_deals_photo_tiles,
            R.drawable.pcu_deals_fppb_hardcover
    };

    /**
     * Fallback drawable per ProductType by ordinal; -1 marks HOLIDAY_CARD and PHOTO_BOOK, which
     * have none, so a reader should test for -1 before using the value as a resource id. Both
     * frame rows share one drawable, as do both wallframe rows and both poster rows.
     */
    public final static int[] productFallbackResIds = new int[] {
            R.drawable.self_service_print,
            -1,
            R.drawable.self_service_giftbox,
            R.drawable.self_service_giftbox_uk,
            R.drawable.self_service_canvas,
            R.drawable.self_service_easel,
            R.drawable.self_service_frame,
            R.drawable.self_service_frame,
            R.drawable.self_service_shirt,
            R.drawable.self_service_pillow,
            R.drawable.self_service_plate,
            R.drawable.self_service_wallframe,
            R.drawable.self_service_wallframe,
            R.drawable.self_service_poster,
            R.drawable.self_service_poster,
            R.drawable.self_service_tote_us,
            R.drawable.self_service_tote_uk,
            R.drawable.self_service_mug,
            R.drawable.self_service_ornament,
            R.drawable.self_service_journal,
            R.drawable.self_service_grocery,
            R.drawable.self_service_journal,
            R.drawable.self_service_tiles,
            -1
    };

    public final static RectF thumbnailArea = new RectF(394, 97, 630, 333);
    public final static RectF wideArea = new RectF(92, 508, 932, 985);
    public final static RectF widestArea = new RectF(107, 279, 1484, 465);

    /**
     * Instance tables of four rects here and four eight-int rows in each table below;
     * createTemplate leaves them at these initial values.
     */
    public final RectF[] photoAreas = {
            new RectF(89,78,430,327),
            new RectF(311,243,673,546),
            new RectF(159,324,344,559),
            new RectF(32,355,202,587),
    };

    public final int[][] photoTransforms = {
            {24, 0, 0, 14, -14, 0, 0, -16},
            {0, 64, -52, 0, -2, -69, 49, 0},
            {0, 31, -45, 0, 0, -30, 45, 0},
            {0, 29, -45, 0, 0, -29, 37, 0},
    };

    public final RectF[] frameAreas = {
            new RectF(113, 48 , 361, 315),
            new RectF(374, 73 , 589, 319),
            new RectF(117, 332, 363, 592),
            new RectF(376, 340, 596, 585),
    };

    public final int[][] frameTransforms = {
            {5, 0, 2, -57, -3, -3, 0, 21},
            {0, 1, 2, -4, -1, -2, -1, 19},
            {1, 0, 4, 0, -2, -10, -4, 7},
            {2, 3, 5, -1, -2, -8, -4, 3},
    };

    /**
     * Filled by createTemplate; an UpsellTemplate made with new alone keeps null and zero defaults
     * in these fields.
     */
    public PhotoOrientation orientation;
    public UpsellTemplate.ProductType productType;

    public Bitmap photo;

    public int printWidth;
    public int printHeight;
    public RectF printArea;
    public int[] transform;
    public int iconResId;
    public int fallbackResId;

    /**
     * With no bitmap, orientation comes from w and h exactly: 800x800 is SQUARE, 600x800 VERTICAL,
     * 800x600 HORIZONTAL. With a bitmap, w and h are ignored, PhotoEditHelper.isAlmostSquareBitmap
     * decides squareness, and otherwise the bitmap is VERTICAL only when strictly taller than
     * wide.
     */
    public static PhotoOrientation checkPhotoSize(Bitmap photo, int w, int h) {
        if (photo == null) {
            if (w == h) {
                return PhotoOrientation.PHOTO_SQUARE;
            } else if (h > w) {
                return PhotoOrientation.PHOTO_VERTICAL;
            } else {
                return PhotoOrientation.PHOTO_HORIZONTAL;
            }
        }

        if (PhotoEditHelper.isAlmostSquareBitmap(photo)) {
            return PhotoOrientation.PHOTO_SQUARE;
        } else if (photo.getHeight() > photo.getWidth()) {
            return PhotoOrientation.PHOTO_VERTICAL;
        } else {
            return PhotoOrientation.PHOTO_HORIZONTAL;
        }
    }

    /**
     * Returns null only for a null or empty code; otherwise a template is always returned. Gift
     * box codes and "exp_shipping_up" go straight to BOX_UK and photo tile codes to PHOTO_TILE;
     * any other code keeps its first underscore segment and gets an orientation suffix before
     * lookup. Example: "frame_8x10" with no bitmap at 1200x800 becomes "frame_landscape",
     * resolving to FRAME_LANDSCAPE (ordinal 6) and print area (135, 201, 578, 539).
     */
    public static UpsellTemplate createTemplate(Bitmap photo, int photoW, int photoH, String product) {
        if (product == null || product.isEmpty()) {
            return null;
        }

        UpsellTemplate template = new UpsellTemplate();
        template.orientation = checkPhotoSize(photo, photoW, photoH);

        String p = product;

        ProductType productType;
        if (p.equals(ProductType.BOX.getValue()) ||
            p.startsWith(ProductType.BOX.getValue()) ||
            p.equals("exp_shipping_up")) {
            productType = ProductType.BOX_UK;
        } else if (p.startsWith(ProductType.PHOTO_TILE.getValue())) {
            // Photo tiles have one template for every orientation, and their label has its own
            // underscore, so the orientation step below would leave a name that matches nothing.
            productType = ProductType.PHOTO_TILE;
        } else {
            // Region-specific poster size codes are renamed to the poster code first, so the
            // suffix step below attaches to the poster name rather than to "print".
            if (p.startsWith(RegionConfig.isUS() ? "print_20x30m" : "print_24x36m")) {
                p = UpsellProductRegistry.UpsellType.POSTER.getValue();
            }

            switch (template.orientation) {
                case PHOTO_VERTICAL:
                    // split keeps everything before the first underscore, or the whole string when
                    // there is none, so "canvas_8x10" becomes "canvas_portrait".
                    p = p.split("_")[0] + "_portrait";
                    break;
                case PHOTO_HORIZONTAL:
                    p = p.split("_")[0] + "_landscape";
                    break;
                // Square photos keep the code unchanged unless it is a TSHIRT code, which gets
                // "_square", or a wallframe or poster code, which is shown as portrait.
                case PHOTO_SQUARE:
                    if (p.startsWith(UpsellProductRegistry.UpsellType.TSHIRT.getValue())) {
                        p = p.split("_")[0] + "_square";
                    } else if (p.startsWith(UpsellProductRegistry.UpsellType.WALLFRAME.getValue()) ||
                            p.startsWith(UpsellProductRegistry.UpsellType.POSTER.getValue())) {
                        p = p.split("_")[0] + "_portrait";
                    }
                    break;
            }

            // Runs after the suffix step, so whatever suffix was added, a tote code is replaced by
            // the region's tote label, which matches TOTE_US or TOTE_UK exactly.
            if (p.startsWith(UpsellProductRegistry.UpsellType.TOTE.getValue())) {
                p = RegionConfig.isUS() ? "tote_us" : "tote_uk";
            }

            productType = ProductType.fromString(p);
        }

        template.productType = productType;
        template.photo = photo;

        // Catches codes fromString cannot match: "xyz_1" on a vertical photo becomes
        // "xyz_portrait" and ends up as PRINT; it also keeps the ordinal lookups below from
        // dereferencing null.
        if (template.productType == null) {
            template.productType = ProductType.PRINT;
        }

        // printArea and transform refer to the shared static RectF and array rather than copies,
        // so editing them on one template alters every later template of the same product.
        template.printArea = productPrintAreas[template.productType.ordinal()];
        template.transform = productTransforms[template.productType.ordinal()];
        template.printWidth = defaultWidth[0];
        template.printHeight = defaultHeight[0];
        template.iconResId = productIconResIds[template.productType.ordinal()];
        template.fallbackResId = productFallbackResIds[template.productType.ordinal()];

        return template;
    }

    /**
     * Reads the whole named asset through the last application instance's context and returns its
     * bytes, or null when opening or reading throws IOException, after printing the stack trace.
     * Any asset file is read the same way, whatever its format.
     */
    public static byte[] getGIFByteArray(String filename) {
        InputStream stream = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = null;
        try {
            stream = PurpleRainApp.getLastInstance().getApplicationContext().getAssets().open(filename);
            byte[] data = new byte[1024];
            int read;
            // read may return fewer than 1024 bytes, so only the first read bytes of data are
            // written, and -1 ends the loop; a 2500-byte asset might arrive as 1024, 1024 and 452.
            while ((read = stream.read(data)) != -1) {
                output.write(data, 0, read);
            }
            buffer = output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing runs whether or not reading failed; a failure here is printed but does not
            // clear a buffer that was already filled.
            try {
                if (stream != null) {
                    stream.close();
                }
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }
}
