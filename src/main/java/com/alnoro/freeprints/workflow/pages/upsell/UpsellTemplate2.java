/*
 * Supplies fixed layout tables and static factories that build EaselTemplate objects saying where
 * a photo sits on each product mock-up. Each product has four parallel tables: a placement
 * rectangle, an eight-value offset row, a canvas width and a canvas height. The factories pick a
 * row index from the ordinal that checkPhotoSize returns for the size type and bitmap. They then
 * copy that row into the inherited region, width, height and offsets fields, with background set
 * to the bitmap only by createUpsellTemplate. The static tables are the only state shared, and
 * they are handed out by reference.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController.SizeTypeDescription;
import com.alnoro.freeprints.workflow.pages.selectsize.EaselTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;

/**
 * Adds no geometry fields of its own beyond isPhotoFrame; templates built with the bare
 * constructor carry no product layout until one of the factories below assigns region, width,
 * height and offsets.
 */
public class UpsellTemplate2 extends EaselTemplate {
    /* Photo Frame Template */

    public static final RectF photoFrameAreas[] = {
            new RectF(0, 0, 0, 0),
            new RectF(148 ,137 ,148 + 560, 137 + 828), // horz
            new RectF( 179 ,115 ,179 + 777 ,115 + 588) };  // vert
    /**
     * Rows run parallel to photoFrameAreas and are indexed by the same ordinal; row 0 is all
     * zeros, matching the zero-sized rectangle and the zero width and height, so ordinal 0 yields
     * an empty region on a 0 by 0 canvas.
     */
    public static final int photoFrameAdjustments[][] = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 14, -22, 0, 0, -20, 30, 10},
            {0, 20, -12, 0, 0, -44, 20, 0} };
    /**
     * Canvas size for each photo frame row; for row 1 the area spans x 148 to 708 and y 137 to 965
     * inside 814 by 1100, leaving 106 pixels on the right and 135 below.
     */
    public static final int photoFrameWidths[] = {0, 814, 1100};
    public static final int photoFrameHeights[] = {0, 1100, 812};

    /**
     * Same three-row layout as the photo frame tables, with row 0 zeroed; row 1 spans x 399 to
     * 1075 and y 349 to 1339 on a 1465 by 1691 canvas.
     */
    public static final RectF photoFrameAltAreas[] = {
            new RectF(0, 0, 0 ,0 ),  // No 4:5
            new RectF( 399 ,349 ,399 + 676 ,349 + 990 ),  // horz
            new RectF( 281 ,343 ,281 + 946 ,343 + 697 ) };  // vert
    public static final int photoFrameAltAdjustments [][] = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 21, -32, 0, 0, -34, 36, 0},
            {0, 36, -22, 0, 0, -63, 24, 0} };
    public static final int photoFrameAltWidths[] = {0, 1465, 1500};
    public static final int photoFrameAltHeights[] = {0, 1691, 1394};

    /**
     * Row 2 here spans x 157 to 1353 and y 293 to 1178 on a 1500 by 1485 canvas; the areas are
     * built as left, top, left plus width, top plus height, as in every table of this class.
     */
    public static final RectF photoFrameAlt2Areas[] = {
            new RectF(0, 0, 0 ,0 ),  // No 4:5
            new RectF( 193 ,189 ,193 + 889 ,189 + 1112 ),  // horz
            new RectF( 157 ,293 ,157 + 1196 ,293 + 885 ) };  // vert
    public static final int photoFrameAlt2Adjustments [][] = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 20, -60, 0, 0, -24, 28, 0},
            {0, 20, -62, 0, 0, -44, 45, 0} };
    public static final int photoFrameAlt2Widths[] = {0, 1283, 1500};
    public static final int photoFrameAlt2Heights[] = {0, 1508, 1485};

    /* ----------------- Easel ----------------------*/
    // Locate the photo on the easel template
    public static final RectF easelAreas[] = {
            new RectF(143, 29, 143 + 658, 29 + 921), // horz
            new RectF(143, 29, 143 + 658, 29 + 921), // vert
            new RectF(38, 199, 38 + 859, 199 + 614 ) }; // Not 4:5 ratio, but this is what it is
    /**
     * Rows 0 and 1 hold equal values but are separate arrays, so both ordinals place the photo
     * identically; only row 2 has a non-zero first entry, 86.
     */
    public static final int easelAdjustments[][] = { {0, 13, -31, 0, 0, -77, 30, -44},
                                                    {0, 13, -31, 0, 0, -77, 30, -44},
                                                    {86, 21, -21, 0, 0, -43, 96, 0} };

    /**
     * Every easel row uses the same 950 square canvas; row 2's landscape area, x 38 to 897 and y
     * 199 to 813, still fits inside it.
     */
    public static final int easelWidths[] = {950, 950, 950 };
    public static final int easelHeights[] = {950, 950, 950};
    /* --------------------------------------------*/

    /* ----------------- CANVAS SHIP ----------------------*/
    // Locate the photo on the canvas ship template
    public static final RectF canvasShipAreas[] = {
            new RectF(122, 23, 122 + 375, 23 + 521), // horz
            new RectF(122, 23, 122 + 375, 23 + 521), // vert
            new RectF(86, 41, 86 + 566, 41 + 450 ) }; // Not 4:5 ratio, but this is what it is
    //  also need to adjust it
    public static final int canvasShipAdjustments[][] = { {0, 0, -44, 0, -44, -30, 0, 0},
            {0, 0, -44, 0, -44, -30, 0, 0},
            {0, 0, -76, 0, -76, -21, 0, 0} };

    /**
     * These canvas ship tables are read by createCanvasFrameTemplate and by both the CANVAS_SHIP
     * and ACRYLIC cases, so editing a row changes all three layouts at once; row 2 alone switches
     * to a 650 by 522 canvas.
     */
    public static final int canvasShipWidths[] = {600, 600, 650 };
    public static final int canvasShipHeights[] = {560, 560, 522};
    /* --------------------------------------------*/

    /*-------------------- T Shirt--------------------------*/
    // Locate the photo on the tshirt template
    public static final RectF tshirtAreas[] = {
            new RectF(345, 310, 345 + 415, 310 + 483), // horz
            new RectF(345, 310, 345 + 415, 310 + 483), // vert
            new RectF(345, 310, 345 + 415, 310 + 483 ) }; // Not 4:5 ratio, but this is what it is
    //  also need to adjust it
    public static final int tshirtAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * All three t-shirt rows are equal, so the size ordinal never changes placement: a 415 by 483
     * area at (345, 310) on a 1096 by 1145 canvas.
     */
    public static final int tshirtWidths[] = {1096, 1096, 1096 };
    public static final int tshirtHeights[] = {1145, 1145, 1145};
    /* --------------------------------------------*/

    /*-------------------- Pillow--------------------------*/
    // Locate the photo on the pillow template
    public static final RectF pillowAreas[] = {
            new RectF(95, 85, 95 + 716, 85 + 716), // horz
            new RectF(95, 85, 95 + 716, 85 + 716), // vert
            new RectF(95, 85, 95 + 716, 85 + 716 ) }; // Not 4:5 ratio, but this is what it is
    //  also need to adjust it
    public static final int pillowAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * The pillow area is a 716 pixel square at (95, 85) on a 911 by 887 canvas, the same for every
     * row.
     */
    public static final int pillowWidths[] = {911, 911, 911 };
    public static final int pillowHeights[] = {887, 887, 887};
    /* --------------------------------------------*/

    /*------------------------ Plate----------------------*/
    // Locate the photo on the plate template
    public static final RectF plateAreas[] = {
            new RectF(61, 54, 61 + 817, 54 + 818), // horz
            new RectF(61, 54, 61 + 817, 54 + 818), // vert
            new RectF(61, 54, 61 + 817, 54 + 818) };
    //  also need to adjust it
    public static final int plateAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * The plate area is 817 by 818 at (61, 54) on a 948 square canvas in every row.
     */
    public static final int plateWidths[] = {948, 948, 948 };
    public static final int plateHeights[] = {948, 948, 948};
    /* --------------------------------------------*/

    /* ----------------- Wall Frame ----------------------*/
    // Locate the photo on the wallframe
    public static final RectF wallFrameAreas[] = {
            new RectF(118, 148, 118 + 289, 148 + 361), // horz
            new RectF(118, 148, 118 + 289, 148 + 361), // vert
            new RectF(163, 117, 163 + 363, 117 + 290 ) }; // Not 4:5 ratio, but this is what it is
    /**
     * All offsets are zero; placement depends only on the rectangles, where rows 0 and 1 use a
     * portrait 289 by 361 area and row 2 a landscape 363 by 290 area.
     */
    public static final int wallFrameAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0}};

    /**
     * The canvas turns with the area: rows 0 and 1 are 533 by 664 portrait, row 2 is 663 by 533
     * landscape.
     */
    public static final int wallFrameWidths[] = {533, 533, 663 };
    public static final int wallFrameHeights[] = {664, 664, 533};
    /* --------------------------------------------*/

    /*---------------------------Poster-----------------------*/
    public static final RectF posterAreas[] = {
            new RectF(158, 16, 158 + 590, 16 + 876), // horz
            new RectF(158, 16, 158 + 590, 16 + 876), // vert
            new RectF(15, 159, 15 + 877, 159 + 587) };
    //  also need to adjust it
    public static final int posterAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * Unlike the wall frame, the poster keeps one 900 square canvas and only moves the area, from
     * 590 by 876 at (158, 16) to 877 by 587 at (15, 159) for row 2.
     */
    public static final int posterWidths[] = {900, 900, 900 };
    public static final int posterHeights[] = {900, 900, 900};
    /* --------------------------------------------*/

    /*------------------------ Tote (US) ----------------------*/
    // Locate the photo on the tote template
    public static final RectF toteUsAreas[] = {
            new RectF(4, 302, 4 + 690, 302 + 692), // horz
            new RectF(4, 302, 4 + 690, 302 + 692), // vert
            new RectF(4, 302, 4 + 690, 302 + 692) };
    //  also need to adjust it
    public static final int toteUsAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * The US tote area is 690 by 692 at (4, 302), ending at y 994 on a 700 by 1008 canvas.
     */
    public static final int toteUsWidths[] = {700, 700, 700 };
    public static final int toteUsHeights[] = {1008, 1008, 1008};
    /* --------------------------------------------*/

    /*------------------------ Tote (non-US)----------------------*/
    // Locate the photo on the tote template
    public static final RectF toteNonUsAreas[] = {
            new RectF(8, 343, 8 + 822, 343 + 739), // horz
            new RectF(8, 343, 8 + 822, 343 + 739), // vert
            new RectF(8, 343, 8 + 822, 343 + 739) };
    //  also need to adjust it
    public static final int toteNonUsAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * Used instead of the US tables whenever RegionConfig.isUS() returns false: an 822 by 739 area
     * at (8, 343) on an 840 by 1030 canvas.
     */
    public static final int toteNonUsWidths[] = {840, 840, 840 };
    public static final int toteNonUsHeights[] = {1030, 1030, 1030};
    /* --------------------------------------------*/

    /*------------------------ Mug----------------------*/
    // Locate the photo on the mug
    public static final RectF mugAreas[] = {
            new RectF(77, 147,77 + 785, 147 + 906), // horz
            new RectF(77, 147, 77 + 785, 147 + 906), // vert
            new RectF(77, 147,77 + 785,147 + 906) };
    //  also need to adjust it
    public static final int mugAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * The mug area is 785 by 906 at (77, 147) on a 1362 by 1196 canvas in every row.
     */
    public static final int mugWidths[] = {1362, 1362, 1362 };
    public static final int mugHeights[] = {1196, 1196, 1196};
    /* --------------------------------------------*/

    /*------------------------ Ornament----------------------*/
    // Locate the photo on the ornament template
    public static final RectF ornamentAreas[] = {
            new RectF(390, 310,390 + 304, 310 + 304), // horz
            new RectF(390, 310,390 + 304, 310+ 304), // vert
            new RectF(390, 310,390 + 304,310 + 304) };
    //  also need to adjust it
    public static final int ornamentAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * The ornament area is a 304 pixel square at (390, 310) on an 1100 by 800 canvas in every row.
     */
    public static final int ornamentWidths[] = {1100, 1100, 1100 };
    public static final int ornamentHeights[] = {800, 800, 800};
    /* --------------------------------------------*/

    /*------------------------ Journal----------------------*/
    // Locate the photo on the journal template
    public static final RectF journalAreas[] = {
            new RectF(226, 206,226 + 1754, 206 + 2438), // horz
            new RectF(226, 206, 226 + 1754, 206 + 2438), // vert
            new RectF(226, 206,226 + 1754, 206 + 2438) };
    //  also need to adjust it
    public static final int journalAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * The journal canvas, 2180 by 2850, is the largest here; its 1754 by 2438 area starts at (226,
     * 206).
     */
    public static final int journalWidths[] = {2180, 2180, 2180 };
    public static final int journalHeights[] = {2850, 2850, 2850};
    /* --------------------------------------------*/

    /*------------------------ Grocery Bag----------------------*/
    // Locate the photo on the grocery bag template
    public static final RectF groceryAreas[] = {
            new RectF(57, 259, 57 + 794, 259 + 880), // horz
            new RectF(57, 259, 57 + 794, 259 + 880), // vert
            new RectF(57, 259, 57 + 794, 259 + 880) }; // Not 4:5 ratio, but this is what it is
    //  also need to adjust it
    public static final int groceryAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * The grocery bag area is 794 by 880 at (57, 259) on a 904 by 1200 canvas in every row.
     */
    public static final int groceryWidths[] = {904, 904, 904 };
    public static final int groceryHeights[] = {1200, 1200, 1200};
    /* --------------------------------------------*/

    /* ----------------- Puzzle ----------------------*/

    public static final RectF puzzleAreas[] = {
            // horz 4:5
            new RectF(17, -21, 17 + 1161, -21 + 914),
            // vert 4:5
            new RectF(-22, 19, -22 + 913, 19 + 1160),
            // square
            new RectF(17, -21, 17 + 1161, -21 + 914) };
    /**
     * The puzzle areas have negative origins, so the photo region overhangs the canvas: row 0 runs
     * y -21 to 893 on a height of 869, row 1 runs x -22 to 891 on a width of 869.
     */
    public static final int puzzleAdjustments[][] = { {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0} };
    /**
     * Row 1 swaps width and height to 869 by 1200 for the portrait area; rows 0 and 2 hold equal
     * values.
     */
    public static final int puzzleWidths[] = {1200, 869, 1200 };
    public static final int puzzleHeights[] = {869, 1200, 869};
    /* --------------------------------------------*/

    public static final Point cornerOffset = new Point(106, 106);

    /**
     * Six fixed pixel positions kept as a public table; Point is mutable, so changing one in place
     * changes it for every reader.
     */
    public static final Point anchorPoints[] = {
            new Point(1027, 818), new Point(1088, 692), new Point(1088, 817),
            new Point(1027, 561), new Point(1148, 563), new Point(1148, 499) };

    /**
     * Starts true; createCanvasFrameTemplate sets it false and createPhotoFrameTemplate sets it
     * true, while createUpsellTemplate never assigns it, so those templates keep true.
     */
    public boolean isPhotoFrame = true;

    public UpsellTemplate2() {
        super();
    }

    /**
     * Always uses the canvas ship tables and always asks checkPhotoSize with the bitmap, even a
     * null one; the bitmap only steers the row choice because background stays null.
     */
    public static UpsellTemplate2 createCanvasFrameTemplate(Bitmap bitmap, SizeTypeDescription currentType) {
        UpsellTemplate2 template = new UpsellTemplate2();
        template.isPhotoFrame = false;
        int index = 0;
        // The ordinal must be 0 to 2, since every table here has three rows; a larger ordinal
        // would throw ArrayIndexOutOfBoundsException on the next line.
        index = checkPhotoSize(currentType, bitmap).ordinal();
        template.background = null;
        template.region = canvasShipAreas[index];
        template.width = canvasShipWidths[index];
        template.height = canvasShipHeights[index];
        // Region and offsets are assigned by reference, so every template built from this row
        // shares one RectF and one array with the table.
        template.offsets = canvasShipAdjustments[index];
        return template;
    }

    /**
     * Same steps as the canvas factory, but on the photo frame tables, whose row 0 is zero-sized.
     */
    public static UpsellTemplate2 createPhotoFrameTemplate(Bitmap bitmap, SizeTypeDescription currentType) {
        UpsellTemplate2 template = new UpsellTemplate2();
        template.isPhotoFrame = true;
        int index = 0;
        index = checkPhotoSize(currentType, bitmap).ordinal();
        template.background = null;
        // An ordinal of 0 gives region (0, 0, 0, 0) with width and height 0.
        template.region = photoFrameAreas[index];
        template.width = photoFrameWidths[index];
        template.height = photoFrameHeights[index];
        template.offsets = photoFrameAdjustments[index];
        return template;
    }

    /**
     * Chooses the row from the bitmap when there is one, else from the size type alone, else row
     * 0, then fills the fields from the tables of the given product; isPhotoFrame is left at its
     * default.
     */
    public static UpsellTemplate2 createUpsellTemplate(Bitmap bitmap, SizeTypeDescription currentType, UpsellType productType)
    {
        UpsellTemplate2 template = new UpsellTemplate2();
        int index = 0;
        template.background = null;
        // A non-null bitmap both picks the index through the two-argument check and becomes the
        // background.
        if (bitmap != null) {
            index = checkPhotoSize(currentType, bitmap).ordinal();
            template.background = bitmap;
        } else {
            if (currentType != null) {
                // With both bitmap and currentType null, index stays 0, so for example an easel
                // gets its row 0 area at (143, 29).
                index = checkPhotoSize(currentType).ordinal();
            }
        }
        // Products with no case here leave region, width, height and offsets unassigned by this
        // method.
        switch(productType) {
            // Switching on a null productType throws NullPointerException, so callers must pass a
            // product.
            case EASEL:
            {
                template.region = easelAreas[index];
                template.width = easelWidths[index];
                template.height = easelHeights[index];
                template.offsets = easelAdjustments[index];
            }
            break;
            case CANVAS_SHIP:
            {
                template.region = canvasShipAreas[index];
                template.width = canvasShipWidths[index];
                template.height = canvasShipHeights[index];
                template.offsets = canvasShipAdjustments[index];
            }
            break;
            case TSHIRT:
            {
                template.region = tshirtAreas[index];
                template.width = tshirtWidths[index];
                template.height = tshirtHeights[index];
                template.offsets = tshirtAdjustments[index];
            }
            break;
            case PILLOW:
            {
                template.region = pillowAreas[index];
                template.width = pillowWidths[index];
                template.height = pillowHeights[index];
                template.offsets = pillowAdjustments[index];
            }
            break;
            case PLATE:
            {
                template.region = plateAreas[index];
                template.width = plateWidths[index];
                template.height = plateHeights[index];
                template.offsets = plateAdjustments[index];
            }
            break;
            case WALLFRAME:
            {
                template.region = wallFrameAreas[index];
                template.width = wallFrameWidths[index];
                template.height = wallFrameHeights[index];
                template.offsets = wallFrameAdjustments[index];
            }
            break;
            case POSTER:
            {
                template.region = posterAreas[index];
                template.width = posterWidths[index];
                template.height = posterHeights[index];
                template.offsets = posterAdjustments[index];
            }
            break;
            case TOTE:
            {
                // RegionConfig.isUS() is read on each call, so the tote layout follows the current
                // region setting at build time.
                if (RegionConfig.isUS()) {
                    template.region = toteUsAreas[index];
                    template.width = toteUsWidths[index];
                    template.height = toteUsHeights[index];
                    template.offsets = toteUsAdjustments[index];
                } else {
                    template.region = toteNonUsAreas[index];
                    template.width = toteNonUsWidths[index];
                    template.height = toteNonUsHeights[index];
                    template.offsets = toteNonUsAdjustments[index];
                }
            }
            break;
            case MUG:
            {
                template.region = mugAreas[index];
                template.width = mugWidths[index];
                template.height = mugHeights[index];
                template.offsets = mugAdjustments[index];
            }
            break;
            case ACRYLIC:
            {
                // Acrylic is edited on the canvas page, so it uses the canvas layout.
                template.region = canvasShipAreas[index];
                template.width = canvasShipWidths[index];
                template.height = canvasShipHeights[index];
                template.offsets = canvasShipAdjustments[index];
            }
            break;
            case ORNAMENT:
            {
                template.region = ornamentAreas[index];
                template.width = ornamentWidths[index];
                template.height = ornamentHeights[index];
                template.offsets = ornamentAdjustments[index];
            }
            break;
            case JOURNAL:
            {
                template.region = journalAreas[index];
                template.width = journalWidths[index];
                template.height = journalHeights[index];
                template.offsets = journalAdjustments[index];
            }
            break;
            case GROCERY:
            {
                template.region = groceryAreas[index];
                template.width = groceryWidths[index];
                template.height = groceryHeights[index];
                template.offsets = groceryAdjustments[index];
            }
            break;
            case PUZZLE:
            {
                // Only when no bitmap was given does ordinal 0 become row 2; since rows 0 and 2
                // hold equal values, geometry is unchanged and only the shared objects differ.
                if (bitmap == null && index == 0) {
                    index = 2;
                }
                template.region = puzzleAreas[index];
                template.width = puzzleWidths[index];
                template.height = puzzleHeights[index];
                template.offsets = puzzleAdjustments[index];
            }
            break;
        }
        return template;
    }

}
