/*
 * Keeps one process-wide catalog of upsell SKUs, parsed from a JSON object whose keys are SKU
 * strings, and builds offer objects from it. The constructor reloads the last saved catalog from
 * preferences. saveLatestProductMap writes the catalog and updateSKUMap rebuilds the in-memory
 * map, so both are needed for a new catalog to survive a restart. updateSKUMap turns each entry
 * into an UpsellSku, picking asset URLs and photo-slot geometry by the device screen type.
 * createProduct then groups the SKUs named in an offer JSON into an UpsellProduct, and
 * createUpsell or createMyDeals hand the result to UpsellManager. The type-test helpers check the
 * map first and fall back to SKU prefix rules for unknown keys, so createProduct returns null
 * until updateSKUMap has loaded the keys it names.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpsellProductRegistry {

    /**
     * Created eagerly during class initialization, so the preference read in the constructor runs
     * the first time any static member is used, including productConvertToType, and not only on
     * getInstance.
     */
    private static UpsellProductRegistry instance = new UpsellProductRegistry();

    public static UpsellProductRegistry getInstance() {
        return instance;
    }

    /**
     * Each constant keeps the type string used in the product JSON. updateSKUMap does not use
     * getValue; it calls valueOf on the upper-cased JSON string, so a constant's name must equal
     * its value upper-cased, for example "holiday_card" to HOLIDAY_CARD or "PhotoTile" to
     * PHOTOTILE.
     */
    public enum UpsellType {
        NORMAL_PRINT("print"),
        FRAME("frame"),
        EASEL("easel"),
        GIFTBOX("giftbox"),
        HOLIDAY_CARD("holiday_card"),
        CANVAS_SHIP("canvas_ship"),
        PHOTOBOOK("photobook"),
        PHOTOBOOK_GIF("photobook_gif"),
        TSHIRT("tshirt"),
        PILLOW("pillow"),
        PILLOW_OLD("pillow_old"),
        PLATE("plate"),
        WALLFRAME("wallframe"),
        POSTER("poster"),
        TOTE("tote"),
        WALLET("wallet"),
        MUG("mug"),
        ACRYLIC("acrylic"),
        ORNAMENT("ornament"),
        JOURNAL("journal"),
        GROCERY("grocery"),
        PUZZLE("puzzle"),
        PCA("pca"),
        /**
         * The only mixed-case value. updateSKUMap matches it case-sensitively in its switch, while
         * createMyDeals and several updateSKUMap checks compare it ignoring case.
         */
        PHOTOTILE("PhotoTile")
        ;
        private String value;
        private UpsellType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * createUpsell chooses UIFinalizeHidden only for a holiday card whose ui string is
     * "HolidayCardUIFinalizeHidden". Every other product ends up with UIFinalizeShown.
     */
    public enum UpsellUiState {
        UIFinalizeShown, UIFinalizeHidden
    }

    /**
     * Maps each SKU key from the catalog JSON to its parsed UpsellSku. updateSKUMap clears it
     * first, so each call replaces the whole catalog rather than merging into it.
     */
    private HashMap<String, UpsellSku> skuMap;

    private UpsellProductRegistry() {
        skuMap = new HashMap<String, UpsellSku>();
        // Reads the same preference key that saveLatestProductMap writes. A missing or empty value
        // leaves the map empty until updateSKUMap is called.
        String lastPCUProducts = AppPreferences.instance().getString("last_pcu_products", null);
        if (!TextUtils.isEmpty(lastPCUProducts)) {
            try {
                JSONObject lastPCUProductsJSON = new JSONObject(lastPCUProducts);
                updateSKUMap(lastPCUProductsJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Maps a checkout product to its upsell type. UPSELL_ALL, and any value without a case here,
     * returns null. Both frame products collapse into FRAME, so typeConvertToProduct has to look
     * at the SKU size to tell them apart again.
     */
    public static UpsellType productConvertToType(ProductCheckoutManager.PRODUCT product){
        UpsellType upsellType = null;
        switch (product) {
            case UPSELL_ALL:
               break;
            case UPSELL_T_SHIRT:
                upsellType = UpsellType.TSHIRT;
                break;
            case UPSELL_EASEL:
                upsellType = UpsellType.EASEL;
                break;
            case UPSELL_FRAME_4x6:
            case UPSELL_FRAME_5x7:
                upsellType = UpsellType.FRAME;
                break;
            case UPSELL_GIFT_BOX:
                upsellType = UpsellType.GIFTBOX;
                break;
            case UPSELL_CANVAS:
                upsellType = UpsellType.CANVAS_SHIP;
                break;
            case UPSELL_PILLOW:
                upsellType = UpsellType.PILLOW;
                break;
            case UPSELL_PLATE:
                upsellType = UpsellType.PLATE;
                break;
            case UPSELL_WALL_FRAME:
                upsellType = UpsellType.WALLFRAME;
                break;
            case UPSELL_POSTER:
                upsellType = UpsellType.POSTER;
                break;
            case UPSELL_TOTE:
                upsellType = UpsellType.TOTE;
                break;
            case UPSELL_HOLIDAY_CARD:
                upsellType = UpsellType.HOLIDAY_CARD;
                break;
            case UPSELL_PHOTO_BOOK:
                upsellType = UpsellType.PHOTOBOOK;
                break;
            case UPSELL_PHOTO_BOOK_GIF:
                upsellType = UpsellType.PHOTOBOOK_GIF;
                break;
            case UPSELL_TILES:
                upsellType = UpsellType.PHOTOTILE;
                break;
            case UPSELL_MUG:
                upsellType = UpsellType.MUG;
                break;
            case UPSELL_ACRYLIC:
                upsellType = UpsellType.ACRYLIC;
                break;
            case UPSELL_ORNAMENT:
                upsellType = UpsellType.ORNAMENT;
                break;
            case UPSELL_JOURNAL:
                upsellType = UpsellType.JOURNAL;
                break;
            case UPSELL_GROCERY:
                upsellType = UpsellType.GROCERY;
                break;
            case UPSELL_PUZZLE:
                upsellType = UpsellType.PUZZLE;
                break;
            case UPSELL_PCA:
                upsellType = UpsellType.PCA;
                break;
        }
        return upsellType;
    }

    /**
     * Reverse of productConvertToType, defaulting to UPSELL_ALL. NORMAL_PRINT, PILLOW_OLD and
     * WALLET keep that default. The argument and its type must be non-null, because the switch
     * reads the type directly.
     */
    public static ProductCheckoutManager.PRODUCT typeConvertToProduct(UpsellProduct upsellProduct) {
        ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_ALL;
        switch (upsellProduct.getType()) {
            case NORMAL_PRINT:
                break;
            case TSHIRT:
                product = ProductCheckoutManager.PRODUCT.UPSELL_T_SHIRT;
                break;
            case EASEL:
                product = ProductCheckoutManager.PRODUCT.UPSELL_EASEL;
                break;
            case FRAME:
                // Only the first SKU decides the frame size, so the list must hold at least one
                // element. For example, a first SKU with width "4" and height "6" gives
                // UPSELL_FRAME_4x6, while width "5" and height "7" gives UPSELL_FRAME_5x7.
                List<UpsellProductRegistry.UpsellSku> snosByType = upsellProduct.getSkus();
                UpsellProductRegistry.UpsellSku sku = snosByType.get(0);
                if (UpsellProductRegistry.getInstance().is4x6Size(sku.getKey())) {
                    product = ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6;
                } else {
                    product = ProductCheckoutManager.PRODUCT.UPSELL_FRAME_5x7;
                }
                break;
            case GIFTBOX:
                product = ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX;
                break;
            case HOLIDAY_CARD:
                product = ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_CARD;
                break;
            case CANVAS_SHIP:
                product = ProductCheckoutManager.PRODUCT.UPSELL_CANVAS;
                break;
            case PHOTOBOOK:
                product = ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK;
                break;
            case PHOTOBOOK_GIF:
                product = ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK_GIF;
                break;
            case PHOTOTILE:
                product = ProductCheckoutManager.PRODUCT.UPSELL_TILES;
                break;
            case PILLOW:
                product = ProductCheckoutManager.PRODUCT.UPSELL_PILLOW;
                break;
            case PILLOW_OLD:
                break;
            case PLATE:
                product = ProductCheckoutManager.PRODUCT.UPSELL_PLATE;
                break;
            case WALLFRAME:
                product = ProductCheckoutManager.PRODUCT.UPSELL_WALL_FRAME;
                break;
            case POSTER:
                product = ProductCheckoutManager.PRODUCT.UPSELL_POSTER;
                break;
            case TOTE:
                product = ProductCheckoutManager.PRODUCT.UPSELL_TOTE;
                break;
            case WALLET:
                break;
            case MUG:
                product = ProductCheckoutManager.PRODUCT.UPSELL_MUG;
                break;
            case ACRYLIC:
                product = ProductCheckoutManager.PRODUCT.UPSELL_ACRYLIC;
                break;
            case ORNAMENT:
                product = ProductCheckoutManager.PRODUCT.UPSELL_ORNAMENT;
                break;
            case JOURNAL:
                product = ProductCheckoutManager.PRODUCT.UPSELL_JOURNAL;
                break;
            case GROCERY:
                product = ProductCheckoutManager.PRODUCT.UPSELL_GROCERY;
                break;
            case PUZZLE:
                product = ProductCheckoutManager.PRODUCT.UPSELL_PUZZLE;
                break;

            case PCA:
                product = ProductCheckoutManager.PRODUCT.UPSELL_PCA;
                break;
        }
        return product;
    }

    /**
     * Holds one catalog entry: its labels and colors, asset URLs and type. It also holds the
     * photo-slot geometry that setPCAPhotoPositions and setGifPhotoPositions derive from corner
     * coordinates in the JSON.
     */
    public static class UpsellSku implements Serializable {

        private UpsellType type;
        private String key;
        private String displayName;
        private String buttonName;
        private String welcomeCTAButtonColor;
        private String sizeWidth;
        private String sizeHeight;
        private String framePUrl;
        private String frameLUrl;
        private String welcomeUrl;
        private String color;
        private String noThanksColor;
        private boolean needPhoto;
        private int showButton;
        private String pcaBannerUrl;
        private String externalUrl;
        private int index;
        /**
         * Stays null until setTemplateNames receives a non-empty array.
         */
        private String[] templateNames = null;

        public String getButtonName() {
            return buttonName;
        }

        public UpsellType getType() {
            return type;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getSizeWidth() {
            return sizeWidth;
        }

        public String getSizeHeight() {
            return sizeHeight;
        }

        /**
         * Joins the width and height strings, so "5" and "7" give "5x7". If either value was never
         * set, the word null appears in its place.
         */
        public String getSize() {
            return String.format("%sx%s", sizeWidth, sizeHeight);
        }

        public String getFramePUrl() {
            return framePUrl;
        }

        public String getFrameLUrl() {
            return frameLUrl;
        }

        public String getColor() {
            return color;
        }

        public String[] getTemplateNames() {
            return templateNames;
        }

        /**
         * One axis-aligned bounding box per photo slot, filled by setPCAPhotoPositions. It starts
         * as an empty array, so callers can iterate over it before any positions are parsed.
         */
        private Rect[] originalDrawableRects = new Rect[0];

        public Rect[] getOriginalDrawableRects() {
            return originalDrawableRects;
        }

        /**
         * Per slot, eight offsets in the order top-left, top-right, bottom-right, bottom-left, as
         * x then y. Each offset is measured from the bounding-box edge that its corner belongs to.
         */
        private int[][] originalMargins = new int[0][0];

        public int[][] getOriginalMargins() {
            return originalMargins;
        }

        /**
         * Background dimensions taken from the positions JSON, 0 by 0 until set. The two banner
         * values beside it are filled by the same parsing.
         */
        private ViewSize bgImageSize = new ViewSize(0, 0);
        private int bannerYOld = 0;
        private int bannerY = 0;

        /**
         * Defaults to 4 and is replaced by the array length once setGifPhotoPositions runs. The
         * GIF geometry arrays below stay null until then.
         */
        private int gifFrameCount = 4;
        private Rect[][] gifOriginalDrawableRects = null;
        private int[][][] gifOriginalMargins = null;
        private String[][] gifPhotoOrientation = null;
        private int[] gifSlotCounts = null;
        private String[] gifHandOverlayUrls;
        /**
         * Default used until setGifDuration is called. updateSKUMap passes
         * optLong("animationTime"), which yields 0 when the key is absent, and that 0 replaces
         * this default.
         */
        private long gifDuration = 2000;

        public String getPcaBannerUrl() {
            return pcaBannerUrl;
        }

        public int getShowButton() {
            return showButton;
        }

        public void setButtonName(String buttonName) {
            this.buttonName = buttonName;
        }

        public void setType(UpsellType type) {
            this.type = type;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setSizeWidth(String w) {
            sizeWidth = w;
        }

        public void setSizeHeight(String h) {
            sizeHeight = h;
        }

        public void setFramePUrl(String framePUrl) {
            this.framePUrl = framePUrl;
        }

        public void setFrameLUrl(String frameLUrl) {
            this.frameLUrl = frameLUrl;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

        public String getWelcomeUrl() {
            return welcomeUrl;
        }

        public void setWelcomeUrl(String welcomeUrl) {
            this.welcomeUrl = welcomeUrl;
        }

        public String getNoThanksColor() {
            return noThanksColor;
        }

        public void setNoThanksColor(String noThanksColor) {
            this.noThanksColor = noThanksColor;
        }

        public String getWelcomeCTAButtonColor() {
            return welcomeCTAButtonColor;
        }

        public void setWelcomeCTAButtonColor(String welcomeCTAButtonColor) {
            this.welcomeCTAButtonColor = welcomeCTAButtonColor;
        }

        public boolean isNeedPhoto() {
            return needPhoto;
        }

        public void setNeedPhoto(boolean needPhoto) {
            this.needPhoto = needPhoto;
        }

        public void setShowButton(int showButton) {
            this.showButton = showButton;
        }

        /**
         * Replaces the "%@" placeholder with a suffix chosen by screen type. PHONE_1x2 gives
         * "_aspect_ratio_2", PAD_3x4 gives the pad suffix, and other screens get an empty string,
         * so "b%@.png" becomes "b_aspect_ratio_2.png" on a PHONE_1x2 device. The argument must be
         * non-null, because contains is called on it.
         */
        public void setPcaBannerUrl(String pcaBannerUrl) {
            if (pcaBannerUrl.contains("%@")) {
                String flag = "";
                DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                switch (screenType) {
                    case PHONE_1x2:
                        flag = "_aspect_ratio_2";
                        break;
                    case PAD_3x4:
                        flag = "_ipad";
                        break;
                }

                pcaBannerUrl = pcaBannerUrl.replace("%@", flag);
            }
            this.pcaBannerUrl = pcaBannerUrl;
        }

        public String getExternalUrl() {
            return externalUrl;
        }

        public void setExternalUrl(String externalUrl) {
            this.externalUrl = externalUrl;
        }



        /**
         * A null or empty array returns early and leaves any earlier names in place. optString
         * turns a non-string element into its string form.
         */
        public void setTemplateNames(JSONArray jsonArray) {
            if (jsonArray == null || jsonArray.length() <= 0) {
                return;
            }
            templateNames = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                templateNames[i] = jsonArray.optString(i);
            }
        }

        /**
         * Picks the screen-specific sub-object, then converts each photo slot's four corner points
         * into a bounding rectangle and per-corner margins. Example: corners tl(10,20),
         * tr(110,15), br(115,120) and bl(5,125) give the Rect(5,15,115,125) and the margins 5,5,
         * -5,0, 0,-5, 0,0.
         */
        public void setPCAPhotoPositions(JSONObject positions) {
            if (positions == null) {
                return;
            }
            JSONObject photoObj = null;
            DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
            switch (screenType) {
                case PHONE_1x2:
                    photoObj = positions.optJSONObject("aspect_ratio_2");
                    break;
                case PAD_3x4:
                    photoObj = positions.optJSONObject("ipad");
                    break;
                default:
                    photoObj = positions.optJSONObject("normal");
                    break;
            }

            // If the screen-specific object is missing, every geometry field keeps its previous
            // value.
            if (photoObj != null) {

                // optInt yields 0 for missing keys, so an absent banner or background size reads
                // as zero rather than failing.
                bannerY = photoObj.optInt("banner_y_android");
                bannerYOld = photoObj.optInt("banner_y_android_old");

                int bgImageW = photoObj.optInt("background_width");
                int bgImageH = photoObj.optInt("background_height");

                bgImageSize = new ViewSize(bgImageW,bgImageH);

                JSONArray photosArray = photoObj.optJSONArray("photos");
                // This return comes after the background size and banner values are stored. Those
                // values are updated even when no slots are listed, while the rect and margin
                // arrays keep their earlier contents.
                if (photosArray == null || photosArray.length() <= 0) {
                    return;
                }
                String[] tokens = {
                        "tlx","tly",
                        "trx", "try",
                        "brx", "bry",
                        "blx", "bly"
                };
                // All three arrays are sized to the slot count before any slot is parsed, so they
                // line up by index even if some slots fail.
                originalDrawableRects = new Rect[photosArray.length()];
                originalMargins = new int[photosArray.length()][8];
                int[][] corners = new int[photosArray.length()][8];
                for (int i = 0; i < photosArray.length(); i++) {
                    // A missing slot object or a missing "positions" object makes the dereference
                    // throw. The catch prints the error and moves on, leaving that slot's rect
                    // null and its margins zero.
                    try {
                        JSONObject photoPositions = photosArray.optJSONObject(i);
                        // Reusing photoObj here is harmless, because the screen-level object is no
                        // longer needed once photosArray has been read from it.
                        photoObj = photoPositions.optJSONObject("positions");
                        for (int j = 0; j < tokens.length; j++) {
                            // The token order puts x values at even indices and y values at odd
                            // ones, for the corners tl, tr, br and bl. A missing token reads as 0.
                            corners[i][j] = photoObj.optInt(tokens[j]);
                        }
                        // bounding box of the four corners
                        int minX = Math.min(Math.min(Math.min(corners[i][0], corners[i][2]), corners[i][4]), corners[i][6]);
                        int maxX = Math.max(Math.max(Math.max(corners[i][0], corners[i][2]), corners[i][4]), corners[i][6]);
                        int minY = Math.min(Math.min(Math.min(corners[i][1], corners[i][3]), corners[i][5]), corners[i][7]);
                        int maxY = Math.max(Math.max(Math.max(corners[i][1], corners[i][3]), corners[i][5]), corners[i][7]);
                        originalDrawableRects[i] = new Rect(minX, minY, maxX, maxY);
                        // top left
                        originalMargins[i][0] = corners[i][0] - minX;
                        originalMargins[i][1] = corners[i][1] - minY;
                        // top right
                        originalMargins[i][2] = corners[i][2] - maxX;
                        originalMargins[i][3] = corners[i][3] - minY;
                        // bottom right
                        originalMargins[i][4] = corners[i][4] - maxX;
                        originalMargins[i][5] = corners[i][5] - maxY;
                        // bottom left
                        originalMargins[i][6] = corners[i][6] - minX;
                        originalMargins[i][7] = corners[i][7] - maxY;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        public void setGifDuration(long duration) {
            gifDuration = duration;
        }

        public int getGifFrameCount() {
            return gifFrameCount;
        }

        public long getGifDuration() {
            return gifDuration;
        }

        public Rect[][] getGifOriginalDrawableRects() {
            return gifOriginalDrawableRects;
        }

        public int[][][] getGifOrinainalMargins() {
            return  gifOriginalMargins;
        }

        public int[] getGifSlotCounts() {
            return gifSlotCounts;
        }

        public String[][] getGifPhotoOrientation() {
            return gifPhotoOrientation;
        }

        public String[] getGifHandOverlayUrls() {
            return gifHandOverlayUrls;
        }

        /**
         * Expects one element per animation frame, each holding screen-specific slot lists. A null
         * array is logged and leaves the defaults, a frame count of 4 and null arrays. Frames that
         * are not objects, or that lack the screen key, are skipped, which leaves their entries
         * null and their slot count zero.
         */
        public void setGifPhotoPositions(JSONArray positionsArray) {
            if (positionsArray == null) {
                Logger2.logError("ProductFactory", "setGifPhotoPositions: positions == null");
                return;
            }
            // The frame count and all per-frame arrays are reset from the array length before any
            // frame is parsed, so skipped frames still occupy a slot.
            gifFrameCount = positionsArray.length();
            gifOriginalDrawableRects = new Rect[gifFrameCount][];
            gifOriginalMargins = new int[gifFrameCount][][];
            gifSlotCounts = new int[gifFrameCount];
            gifHandOverlayUrls = new String[gifFrameCount];
            gifPhotoOrientation = new String[gifFrameCount][];
            for (int i = 0; i < positionsArray.length(); i++) {
                JSONObject frameObj = positionsArray.optJSONObject(i);
                if (frameObj == null) {
                    continue;
                }
                JSONObject photoObj = null;
                DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                switch (screenType) {
                    case PHONE_1x2:
                        photoObj = frameObj.optJSONObject("aspect_ratio_2");
                        break;
                    case PAD_3x4:
                        photoObj = frameObj.optJSONObject("ipad");
                        break;
                    default:
                        photoObj = frameObj.optJSONObject("normal");
                        break;
                }
                if (photoObj == null) {
                    continue;
                }

                // These fields are overwritten by every frame that has a screen object, so the
                // last such frame decides the banner values and background size.
                bannerY = photoObj.optInt("banner_y_android");
                bannerYOld = photoObj.optInt("banner_y_android_old");
                // Keeps one overlay URL per frame. optString gives an empty string when
                // "hand_image" is absent.
                gifHandOverlayUrls[i] = photoObj.optString("hand_image");
                int bgImageW = photoObj.optInt("background_width");
                int bgImageH = photoObj.optInt("background_height");
                bgImageSize = new ViewSize(bgImageW,bgImageH);
                JSONArray photosArray = photoObj.optJSONArray("photos");

                if (photosArray == null || photosArray.length() <= 0) {
                    continue;
                }
                // The slot count is recorded only after the empty check, so a frame without photos
                // keeps a count of 0.
                gifSlotCounts[i] = photosArray.length();
                String[] tokens = {
                        "tlx","tly",
                        "trx", "try",
                        "brx", "bry",
                        "blx", "bly"
                };
                gifOriginalDrawableRects[i] = new Rect[photosArray.length()];
                gifOriginalMargins[i] = new int[photosArray.length()][8];
                gifPhotoOrientation[i] = new String[photosArray.length()];
                // Scratch corner storage for this frame only. It is sized like the frame's slot
                // arrays and indexed by slot number j.
                int[][] corners = new int[photosArray.length()][8];
                for (int j = 0; j < photosArray.length(); j++) {
                    try {
                        JSONObject photoPositionObj = photosArray.optJSONObject(j);
                        // The "prefer" value is stored as given, or as an empty string when
                        // absent, per frame and slot.
                        String orientation = photoPositionObj.optString("prefer");
                        gifPhotoOrientation[i][j] = orientation;
                        photoObj = photoPositionObj.optJSONObject("positions");
                        for (int k = 0; k < tokens.length; k++) {
                            corners[j][k] = photoObj.optInt(tokens[k]);
                        }
                        // bounding box of the four corners
                        int minX = Math.min(Math.min(Math.min(corners[j][0], corners[j][2]), corners[j][4]), corners[j][6]);
                        int maxX = Math.max(Math.max(Math.max(corners[j][0], corners[j][2]), corners[j][4]), corners[j][6]);
                        int minY = Math.min(Math.min(Math.min(corners[j][1], corners[j][3]), corners[j][5]), corners[j][7]);
                        int maxY = Math.max(Math.max(Math.max(corners[j][1], corners[j][3]), corners[j][5]), corners[j][7]);
                        // Uses the same box and margin rules as setPCAPhotoPositions, indexed here
                        // by frame and then by slot.
                        gifOriginalDrawableRects[i][j] = new Rect(minX, minY, maxX, maxY);
                        // top left
                        gifOriginalMargins[i][j][0] = corners[j][0] - minX;
                        gifOriginalMargins[i][j][1] = corners[j][1] - minY;
                        // top right
                        gifOriginalMargins[i][j][2] = corners[j][2] - maxX;
                        gifOriginalMargins[i][j][3] = corners[j][3] - minY;
                        // bottom right
                        gifOriginalMargins[i][j][4] = corners[j][4] - maxX;
                        gifOriginalMargins[i][j][5] = corners[j][5] - maxY;
                        // bottom left
                        gifOriginalMargins[i][j][6] = corners[j][6] - minX;
                        gifOriginalMargins[i][j][7] = corners[j][7] - maxY;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        public ViewSize getBgImageSize() {
            return bgImageSize;
        }
    }


    /**
     * One offer built by createProduct from a group of SKUs. It holds banner URLs resolved for the
     * screen, top margins parsed from the banner query strings, T-shirt grouping, and the item
     * fields that createMyDeals fills.
     */
    public static class UpsellProduct implements Serializable {

        private String displayName;
        private String size;
        private UpsellType type;
        private String defKey;
        private String bannerUrl;
        private String welcomeBannerUrl;
        private String welcomeBackgroundUrl;
        private String ui;
        private UpsellUiState uiType;
        /**
         * Set true by setBannerUrl when the banner has no placeholder and the type is not
         * PHOTOBOOK_GIF. isOldPhotoBookPCUBanner returns it.
         */
        private boolean bannerPrimary = false;
        /**
         * Set only by createProduct for PILLOW_OLD SKUs. setBannerUrl reads it to decide whether
         * to add "_template", so it has to be set before the banner is stored.
         */
        private boolean oldPCU = false;
        private List<UpsellSku> skus;
        /**
         * Insertion-ordered groups keyed by the first button-name token joined to the SKU index
         * with "++". It stays null until setSkuMapForTShirt runs.
         */
        private LinkedHashMap<String, ArrayList<UpsellSku>> skuMapForTShirt;
        /**
         * Holds distinct second tokens in first-seen order. setSkuMapForTShirt adds to it without
         * clearing it, so entries from earlier calls remain.
         */
        private ArrayList<String> sizeForTShirt = new ArrayList<String>();
        private String itemTitle;
        private String itemSubtitle;
        private String itemPrice;
        private String itemShipping;
        private String itemPicture;
        private String itemDefaultChoose;

        /**
         * These stay 0 unless a banner query carries the screen-specific margin key.
         * Integer.MIN_VALUE marks a margin value that could not be parsed.
         */
        private int bannerTopMargin = 0;
        private boolean smartTopmargin = false;
        private int bannerTopMarginWelcome = 0;
        private boolean smartTopmarginWelcome = false;

        private boolean saleStatus = false;
        private String promoBurst = null;

        public UpsellProduct() {

        }

        public String getItemTitle() {
            return itemTitle;
        }

        public void setItemTitle(String itemTitle) {
            this.itemTitle = itemTitle;
        }

        public String getItemSubtitle() {
            return itemSubtitle;
        }

        public void setItemSubtitle(String itemSubtitle) {
            this.itemSubtitle = itemSubtitle;
        }

        public String getItemPrice() {
            return itemPrice;
        }

        public void setItemPrice(String itemPrice) {
            this.itemPrice = itemPrice;
        }

        public String getItemShipping() {
            return itemShipping;
        }

        public void setItemShipping(String itemShipping) {
            this.itemShipping = itemShipping;
        }

        public String getItemPicture() {
            return itemPicture;
        }

        public void setItemPicture(String itemPicture) {
            this.itemPicture = itemPicture;
        }

        public String getItemDefaultChoose() {
            return itemDefaultChoose;
        }

        public void setItemDefaultChoose(String itemDefaultChoose) {
            this.itemDefaultChoose = itemDefaultChoose;
        }

        public boolean isSaleStatus() {
            return saleStatus;
        }

        public void setSaleStatus(boolean saleStatus) {
            this.saleStatus = saleStatus;
        }

        public String getPromoBurst() {
            return promoBurst;
        }

        public void setPromoBurst(String promoBurst) {
            this.promoBurst = promoBurst;
        }

        public boolean isOldPCU() {
            return oldPCU;
        }

        public String getWelcomeBackgroundUrl() {
            return welcomeBackgroundUrl;
        }

        public void setWelcomeBackgroundUrl(String welcomeBackgroundUrl) {
            this.welcomeBackgroundUrl = welcomeBackgroundUrl;
        }

        public ArrayList<String> getSizeForTShirt() {
            return sizeForTShirt;
        }

        public HashMap<String, ArrayList<UpsellSku>> getSkuMapForTShirt() {
            return skuMapForTShirt;
        }

        public List<UpsellSku> getSkus() {
            return skus;
        }

        public String getSize() {
            return size;
        }

        public UpsellType getType() {
            return type;
        }

        public String getDefKey() {
            return defKey;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        public String getWelcomeBannerUrl() {
            return welcomeBannerUrl;
        }

        public String getUi() {
            return ui;
        }

        public UpsellUiState getUiType() {
            return uiType;
        }

        public void setDisplayName(String d) {
            displayName = d;
        }

        public void setSkus(List<UpsellSku> skus) {
            this.skus = skus;
        }

        /**
         * Groups SKUs by the first "|" token of their button name plus their index, and collects
         * second tokens as sizes. Example: "Black|M" and "Black|L" with index 2 share the group
         * "Black++2", and sizes become M then L. A name without "|" forms a group but adds no
         * size. An empty name yields no tokens and is skipped.
         */
        public void setSkuMapForTShirt(List<UpsellSku> skus) {
            if (skuMapForTShirt == null) {
                skuMapForTShirt = new LinkedHashMap<String, ArrayList<UpsellSku>>();
            }
            // The group map is cleared on every call but the size list is not.
            skuMapForTShirt.clear();
            ArrayList<String> keys = new ArrayList<>();
            for (UpsellSku sku : skus) {
                // button name holds "color|size"
                StringTokenizer st = new StringTokenizer(sku.buttonName, "|");
                if (st.hasMoreTokens()) {
                    String key = st.nextToken();
                    if (!keys.contains(key+"++"+sku.getIndex())) {
                        keys.add(key+"++"+sku.getIndex());
                        skuMapForTShirt.put(key+"++"+sku.getIndex(), new ArrayList<UpsellSku>());
                    }
                    skuMapForTShirt.get(key+"++"+sku.getIndex()).add(sku);
                    if (st.hasMoreTokens()) {
                        key = st.nextToken();
                        if (!sizeForTShirt.contains(key)) {
                            sizeForTShirt.add(key);
                        }
                    }
                }
            }
        }

        public void setSize(String s) {
            size = s;
        }


        public void setType(UpsellType t) {
            type = t;
        }

        public void setDefKey(String d) {
            defKey = d;
        }


        /**
         * Resolves the "%@" placeholder by screen type, prefixing "_template" for a PILLOW that is
         * not oldPCU, so a PHONE_1x2 device gets "_template_aspect_ratio_2". It then reads the
         * query parameters to set the top-margin fields. The type must be set beforehand, and the
         * URL must be non-null.
         */
        public void setBannerUrl(String bannerUrl) {

            if (bannerUrl.contains("%@")) {
                DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                String bannerScaleFactor = "";
                switch (screenType) {
                    case PHONE_1x2:
                        bannerScaleFactor = "_aspect_ratio_2";
                        break;
                    case PAD_3x4:
                        bannerScaleFactor = "_ipad";
                        break;
                }
                if (type == UpsellType.PILLOW && !oldPCU) { //new photo pillow PCU
                    bannerScaleFactor = "_template"+bannerScaleFactor;
                }
                bannerUrl = bannerUrl.replace("%@", bannerScaleFactor);
            } else if (UpsellType.PHOTOBOOK_GIF != type) {
                bannerPrimary = true;
            }
            // Parameters are read from the resolved URL. Only "smart" and the margin key for the
            // current screen type have any effect, and other parameters are ignored.
            Map<String, String> params = extractParam(bannerUrl);
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if ("smart".equalsIgnoreCase(entry.getKey())
                            && "true".equalsIgnoreCase(entry.getValue())) {
                        smartTopmargin = true;
                    }

                    DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    String margingName = "";
                    switch (screenType) {
                        case PHONE_1x2:
                            margingName = "s8_top_margin";
                            break;
                        case PAD_3x4:
                            margingName = "ipad_top_margin";
                            break;
                        default:
                            margingName = "normal_top_margin";
                            break;
                    }

                    // The margin value is a fraction of the real screen height, and the cast
                    // truncates it. For example, 0.125 on a 1999-pixel-high screen gives 249.
                    if (margingName.equalsIgnoreCase(entry.getKey())) {
                        try {
                            Double d = Double.valueOf(entry.getValue());
                            bannerTopMargin = (int)(AndroidUtils.getRealScreenSize().height * d.doubleValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                            bannerTopMargin = Integer.MIN_VALUE;
                        }
                    }
                }

                // Checked after the loop, so an unparsable margin turns smart mode off whatever
                // order the parameters came in.
                if (bannerTopMargin == Integer.MIN_VALUE) {
                    smartTopmargin = false;
                }
            }
            this.bannerUrl = bannerUrl;
        }

        public int getBannerTopMargin() {
            return bannerTopMargin;
        }

        public boolean useSmartTopmargin() {
            return smartTopmargin;
        }

        public int getBannerTopMarginWelcome() {
            return bannerTopMarginWelcome;
        }

        public boolean useSmartTopmarginWelcome() {
            return smartTopmarginWelcome;
        }

        /**
         * Works like setBannerUrl but with a suffix that always starts with "_welcome", so
         * "b%@.jpg" becomes "b_welcome.jpg" on screens other than PHONE_1x2 and PAD_3x4. It fills
         * the separate welcome margin fields and leaves bannerPrimary alone.
         */
        public void setWelcomeBannerUrl(String bannerWelcomeUrl) {
            if (bannerWelcomeUrl.contains("%@")) {
                String pcuBannerPostfix = "_welcome";
                DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                switch (screenType) {
                    case PHONE_1x2:
                        pcuBannerPostfix = "_welcome_aspect_ratio_2";
                        break;
                    case PAD_3x4:
                        pcuBannerPostfix = "_welcome_ipad";
                        break;
                }
                bannerWelcomeUrl = bannerWelcomeUrl.replace("%@", pcuBannerPostfix);
            }

            Map<String, String> params = extractParam(bannerWelcomeUrl);
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if ("smart".equalsIgnoreCase(entry.getKey())
                            && "true".equalsIgnoreCase(entry.getValue())) {
                        smartTopmarginWelcome = true;
                    }

                    DeviceUtils.ScreenType screenType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    String margingName = "";
                    switch (screenType) {
                        case PHONE_1x2:
                            margingName = "s8_top_margin";
                            break;
                        case PAD_3x4:
                            margingName = "ipad_top_margin";
                            break;
                        default:
                            margingName = "normal_top_margin";
                            break;
                    }

                    if (margingName.equalsIgnoreCase(entry.getKey())) {
                        try {
                            Double d = Double.valueOf(entry.getValue());
                            bannerTopMarginWelcome = (int)(AndroidUtils.getRealScreenSize().height * d.doubleValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                            bannerTopMarginWelcome = Integer.MIN_VALUE;
                        }
                    }
                }

                if (bannerTopMarginWelcome == Integer.MIN_VALUE) {
                    smartTopmarginWelcome = false;
                }
            }
            this.welcomeBannerUrl = bannerWelcomeUrl;
        }

        public void setUi(String u) {
            ui = u;
        }

        public void setUiType(UpsellUiState t) {
            uiType = t;
        }

        public boolean isOldPhotoBookPCUBanner() {
            return bannerPrimary;
        }

        /**
         * URL-decodes the whole string first, so encoded "&" or "=" characters inside values
         * become separators, and "+" becomes a space. If decoding throws, for example on a
         * malformed "%" escape, the raw string is used. The result is an empty map, not null, when
         * there is no query.
         */
        public Map<String, String> extractParam(String url) {
            try {
                url = URLDecoder.decode(url, "UTF8");
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            int idx = url.indexOf("?");
            Map<String, String> map = new HashMap<String, String>();
            // Requires a "?" that is neither the first nor the last character. Otherwise no
            // parameters are read.
            if (idx > 0 && idx < url.length() - 1) {
                String query = url.substring(idx + 1);
                String[] keyValues = query.split("&");
                if (keyValues != null && keyValues.length > 0) {
                    for (int i = 0; i < keyValues.length; i++) {
                        // A pair without "=" or with an empty side is dropped. With "a=b=c" only
                        // "b" is kept as the value of "a". A repeated key keeps its last value.
                        String[] entry = keyValues[i].split("=");
                        if (entry != null && entry.length > 1) {
                            if (TextUtils.isEmpty(entry[0]) || TextUtils.isEmpty(entry[1])) {
                                continue;
                            }
                            map.put(entry[0], entry[1]);
                        }
                    }
                }
            }
            Logger2.logDebug("ProductFactory", "banner url = " + url + "   extractParam: " + map);
            return map;
        }


    }

    /**
     * Each type test below follows one pattern: a registered key is judged only by its parsed
     * type, even if its prefix suggests another type, and an unregistered key falls back to a
     * prefix rule. The argument must be non-null for that fallback.
     */
    public boolean isFrameUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.FRAME);
        } else {
            flag = sku.startsWith("frame_");
        }
        return flag;
    }

    public boolean isEaselUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.EASEL);
        } else {
            // An unknown key counts as an easel only if it starts with "easel_" and also contains
            // "up" somewhere.
            flag = sku.startsWith("easel_") && sku.contains("up");
        }
        return flag;
    }

    public boolean isGiftBoxUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.GIFTBOX);
        } else {
            flag = sku.startsWith("giftbox_");
        }
        return flag;
    }

    public boolean isPillowUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.PILLOW);
        } else {
            flag = sku.startsWith("pillow_");
        }
        return flag;
    }

    public boolean isPlateUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.PLATE);
        } else {
            flag = sku.startsWith("plate_");
        }
        return flag;
    }

    public boolean isWallFrameUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.WALLFRAME);
        } else {
            flag = sku.startsWith("wallframe_");
        }
        return flag;
    }

    public boolean isPosterUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.POSTER);
        } else {
            // Posters have no prefix of their own. Only these two print size prefixes count for
            // unknown keys.
            flag = sku.startsWith("print_24x36m") || sku.startsWith("print_20x30m");
        }
        return flag;
    }

    public boolean isToteUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.TOTE);
        } else {
            flag = sku.startsWith("tote_");
        }
        return flag;
    }

    public boolean isHolidayCardUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.HOLIDAY_CARD);
        } else {
            flag = sku.startsWith("holidaycard_");
        }

        return flag;
    }

    public boolean isPhotoBookUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.PHOTOBOOK);
        } else {
            flag = sku.startsWith("photobook_");
        }

        return flag;
    }

    /**
     * No prefix fallback here, so an unregistered key returns false.
     */
    public boolean isPhotoBookGifUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);

        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.PHOTOBOOK_GIF);
        }
        return flag;
    }

    /**
     * Like the GIF check, this is true only for keys registered with the PHOTOTILE type.
     */
    public boolean isPhotoTileUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);

        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.PHOTOTILE);
        }
        return flag;
    }

    public boolean isTShirtUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.TSHIRT);
        } else {
            flag = sku.startsWith("tshirt_");
        }
        return flag;
    }

    public boolean isCanvasUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.CANVAS_SHIP);
        } else {
            flag = sku.startsWith("canvas_");
        }
        return flag;
    }

    public boolean isAcrylicUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.ACRYLIC);
        } else {
            flag = sku.startsWith("acrylic_");
        }
        return flag;
    }

    public boolean isMugUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.MUG);
        } else {
            flag = sku.startsWith("mug_");
        }
        return flag;
    }

    public boolean isOrnamentUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.ORNAMENT);
        } else {
            flag = sku.startsWith("ornament_");
        }
        return flag;
    }

    public boolean isJournalUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.JOURNAL);
        } else {
            flag = sku.startsWith("journal_");
        }
        return flag;
    }

    public boolean isGroceryUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.GROCERY);
        } else {
            flag = sku.startsWith("grocery_");
        }
        return flag;
    }

    public boolean isPuzzleUpsellType(String sku) {
        boolean flag = false;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            flag = (typeSku.getType() == UpsellType.PUZZLE);
        } else {
            flag = sku.startsWith("puzzle_");
        }
        return flag;
    }

    /**
     * A strict lookup with no prefix fallback. Unknown keys, and keys whose type was not
     * recognized, return false.
     */
    public boolean isUpsellType(String sku, UpsellType type) {
        UpsellSku typeSku = skuMap.get(sku);
        return typeSku != null && typeSku.getType() == type;
    }

    /**
     * A registered key returns its parsed type, which is null if updateSKUMap did not recognize
     * the JSON type string. For unknown keys the prefix checks run in this order and the first
     * match wins. A key that matches nothing, such as "foo", is reported as FRAME.
     */
    public UpsellType getUpsellType(String sku) {
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            return typeSku.getType();
        } else if (isGiftBoxUpsellType(sku)) {
            return UpsellType.GIFTBOX;
        } else if (isTShirtUpsellType(sku)) {
            return UpsellType.TSHIRT;
        } else if (isPillowUpsellType(sku)) {
            return UpsellType.PILLOW;
        } else if (isPlateUpsellType(sku)) {
            return UpsellType.PLATE;
        } else if (isWallFrameUpsellType(sku)) {
            return UpsellType.WALLFRAME;
        } else if (isPosterUpsellType(sku)) {
            return UpsellType.POSTER;
        } else if (isToteUpsellType(sku)) {
            return UpsellType.TOTE;
        } else if (isFrameUpsellType(sku)) {
            return UpsellType.FRAME;
        } else if (isCanvasUpsellType(sku)) {
            return UpsellType.CANVAS_SHIP;
        } else if (isEaselUpsellType(sku)) {
            return UpsellType.EASEL;
        } else if (isPhotoBookUpsellType(sku)) {
            return UpsellType.PHOTOBOOK;
        } else if (isPhotoTileUpsellType(sku)) {
            return UpsellType.PHOTOTILE;
        } else if (isHolidayCardUpsellType(sku)) {
            return UpsellType.HOLIDAY_CARD;
        } else if (isMugUpsellType(sku)) {
            return UpsellType.MUG;
        } else if (isAcrylicUpsellType(sku)) {
            return UpsellType.ACRYLIC;
        } else if (isOrnamentUpsellType(sku)) {
            return UpsellType.ORNAMENT;
        } else if (isJournalUpsellType(sku)) {
            return UpsellType.JOURNAL;
        } else if (isGroceryUpsellType(sku)) {
            return UpsellType.GROCERY;
        } else if (isPuzzleUpsellType(sku)) {
            return UpsellType.PUZZLE;
        } else if (isPhotoBookGifUpsellType(sku)) {
            return UpsellType.PHOTOBOOK_GIF;
        }

        return UpsellType.FRAME;
    }

    /**
     * Registered keys must have width exactly "4" and height exactly "6", so a key named with
     * "4x6" but sized 6 by 4 returns false. Unknown keys only need to contain "4x6".
     */
    public boolean is4x6Size(String sku) {
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            return (typeSku.getSizeWidth().equals("4") && typeSku.getSizeHeight().equals("6"));
        } else if (sku.contains("4x6")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the catalog "text" when it is non-empty. Otherwise it builds a name from the type.
     * UK and Ireland get "Framed 6x4" or "Framed 7x5" by size, while other regions get "Framed
     * 5x7" for every frame, including 4x6 ones.
     */
    public String getDisplayName(String sku) {
        String displayName = null;
        UpsellSku typeSku = skuMap.get(sku);
        if (typeSku != null) {
            displayName = typeSku.getDisplayName();
        }

        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        if (isFrameUpsellType(sku)) {
            if (RegionConfig.isUK() || RegionConfig.isIE()) {
                if (is4x6Size(sku)) {
                    return "Framed 6x4";
                } else {
                    return "Framed 7x5";
                }
            } else {
                return "Framed 5x7";
            }
        }
        if (isEaselUpsellType(sku)) {
            // The easel name comes from the size-type description registered for "easel_5x7",
            // whatever the key's actual size.
            return SizeTypeController.sharedController().findSizeTypeDescription("easel_5x7").standardTitle;
        }
        if (isGiftBoxUpsellType(sku)) {
            return "Photo Box";
        }
        if (isHolidayCardUpsellType(sku)) {
            return "Holiday Card";
        }
        if (isTShirtUpsellType(sku)) {
            return "T Shirt";
        }
        return null;
    }

    /**
     * Only persists the JSON for the next launch. The in-memory map changes only when updateSKUMap
     * is called.
     */
    public void saveLatestProductMap(JSONObject jsonObj) {
        AppPreferences.instance().putString("last_pcu_products", jsonObj.toString());
    }

    /**
     * Only HOLIDAY_CARD can change the UI state here. Other types keep the state createProduct
     * set. The product is then registered with UpsellManager under its checkout product and
     * default key, and its type must be non-null for the switch.
     */
    public void createUpsell(UpsellProduct product) {
        UpsellUiState uiType = UpsellUiState.UIFinalizeShown;
        switch (product.type) {
            case HOLIDAY_CARD:
                if (!TextUtils.isEmpty(product.ui) && "HolidayCardUIFinalizeHidden".equals(product.ui)) {
                    uiType = UpsellUiState.UIFinalizeHidden;
                }
                product.setUiType(uiType);
                break;

        }
        ProductCheckoutManager.PRODUCT productType = typeConvertToProduct(product);
        UpsellManager.getInstance().setProduct(productType, product, product.getDefKey());
    }

    /**
     * Builds an offer from the "products" key list. A missing or empty list, or a list with no
     * registered keys, returns null. Unregistered keys are dropped. For example, ["a","b","c"]
     * with only b and c registered gives the SKUs b and c, with b as the default SKU.
     */
    public UpsellProduct createProduct(JSONObject json) {
        JSONArray products = json.optJSONArray("products");
        if (products != null) {
            if (products.length() <= 0) {
                return null;
            }
            UpsellProduct product = new UpsellProduct();
            ArrayList<UpsellSku> snos = new ArrayList<UpsellSku>();
            UpsellSku defAvailSku = null;
            for (int i = 0; i < products.length(); i++) {
                String key = products.optString(i);
                if (skuMap.get(key) != null) {
                    snos.add(skuMap.get(key));
                }
                // The first registered key becomes the default SKU, which supplies the display
                // name, size, type and fallback welcome background.
                if (defAvailSku == null) {
                    defAvailSku = skuMap.get(key);
                }
            }
            if (defAvailSku == null) {
                return null;
            }
            product.setSkus(snos);
            if (defAvailSku.getType() == UpsellType.TSHIRT) {
                product.setSkuMapForTShirt(snos);
            }
            product.setDisplayName(getDisplayName(defAvailSku.getKey()));
            // The size is the default SKU's "width x height", for example "5x7".
            product.setSize(defAvailSku.getSize());

            // The old pillow type is shown as PILLOW, with the oldPCU flag set before setBannerUrl
            // runs so the "_template" suffix is skipped.
            if (defAvailSku.getType() == UpsellType.PILLOW_OLD) { // old PCU
                product.setType(UpsellType.PILLOW);
                product.oldPCU = true;
            } else {
                product.setType(defAvailSku.getType());
            }
            product.setUiType(UpsellUiState.UIFinalizeShown);
            product.setUi(json.optString("ui"));

            // Both "default" and "banner" become empty strings when absent, which setBannerUrl and
            // setWelcomeBannerUrl accept.
            product.setDefKey(json.optString("default"));
            product.setBannerUrl(json.optString("banner"));

            // welcome image url for t-shirt. (from banner)
            product.setWelcomeBannerUrl(
                    product.getType() == UpsellType.TSHIRT ? product.getBannerUrl() : json.optString("banner"));

            String welcomeKey = "background";
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PHONE_1x2:
                    welcomeKey = "background_aspect_ratio_2";
                    break;
                case PAD_3x4:
                    welcomeKey = "background_ipad";
                    break;
            }

            // The screen-specific background in the offer wins. Otherwise the default SKU's
            // welcomeUrl is used, which updateSKUMap sets only in its general asset branch and
            // which may be null.
            if (json.has(welcomeKey)) {
                product.setWelcomeBackgroundUrl(json.optString(welcomeKey));
            } else {
                product.setWelcomeBackgroundUrl(defAvailSku.getWelcomeUrl());
            }

            return product;
        }
        return null;
    }

    /**
     * Rebuilds the catalog from scratch. Each key whose value is an object becomes one UpsellSku,
     * and other values are skipped. A fixed set of frame keys then gets default button labels.
     */
    public void updateSKUMap(JSONObject json) {
        skuMap.clear();
        Iterator<String> it = json.keys();
        JSONObject productObj = null;
        while (it.hasNext()) {
            String key = it.next();
            productObj = json.optJSONObject(key);
            if (productObj != null) {
                UpsellSku sku = new UpsellSku();
                sku.setKey(key);
                String type = productObj.optString("type", "");
                // These three types take no "button" value here. For deals, createMyDeals sets
                // their button text later.
                if (!"photobook".equalsIgnoreCase(type)
                        && !"photobook_gif".equalsIgnoreCase(type)
                        && !"PhotoTile".equalsIgnoreCase(type)) {

                    sku.setButtonName(productObj.optString("button"));
                }
                sku.setWelcomeCTAButtonColor(productObj.optString("button_color"));
                sku.setDisplayName(productObj.optString("text"));
                // An index of -1 marks a missing "index". setSkuMapForTShirt uses the index in its
                // group keys.
                sku.setIndex(productObj.optInt("index", -1));
                Logger2.logDebug("ProductFactory", "updateSKUMap: sku type = " + type);
                // The match is exact and case-sensitive, and each listed string becomes its enum
                // constant through valueOf on the upper-cased string. Any other string, including
                // "print", leaves the type null.
                switch (type) {
                    case "photobook":
                    case "photobook_gif":
                    case "pillow_old":
                    case "pillow":
                    case "tshirt":
                    case "plate":
                    case "wallframe":
                    case "poster":
                    case "tote":
                    case "wallet":
                    case "easel":
                    case "frame":
                    case "giftbox":
                    case "holiday_card":
                    case "canvas_ship":
                    case "PhotoTile":
                    case "mug":
                    case "acrylic":
                    case "ornament":
                    case "journal":
                    case "grocery":
                    case "puzzle":
                    case "pca":
                        sku.setType(UpsellType.valueOf(type.toUpperCase()));
                        break;
                }
                sku.setSizeWidth(productObj.optString("width"));
                sku.setSizeHeight(productObj.optString("height"));
                sku.setNoThanksColor(productObj.optString("no_thanks_color", ""));
                sku.setTemplateNames(productObj.optJSONArray("template_names"));

                JSONObject assetsObj = productObj.optJSONObject("assets");
                if (assetsObj != null) {
                    // The generic background is the starting asset URL. Several branches below
                    // replace it with a screen-specific or portrait URL.
                    sku.setFramePUrl(assetsObj.optString("background"));

                    String welcomeKey = "background";
                    // getString throws when a screen-specific key is missing. For the photobook,
                    // pca and holiday card branches, the outer catch then leaves the generic
                    // background and skips the rest of that branch.
                    try {
                        if (type.equals("photobook") || type.equals("photobook_gif") || type.equals("PhotoTile")) {
                            welcomeKey = "background";
                            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                                case PHONE_1x2:
                                    welcomeKey = "background_aspect_ratio_2";
                                    break;
                                case PAD_3x4:
                                    welcomeKey = "background_ipad";
                                    break;
                            }
                            sku.setFramePUrl(assetsObj.getString(welcomeKey));
                        } else if (type.equalsIgnoreCase("pca")) {
                            sku.setButtonName(productObj.optString("button_text"));
                            sku.setDisplayName(productObj.optString("pca_desc"));
                            sku.setShowButton(productObj.optInt("show_button"));
                            sku.setType(UpsellType.PCA);
                            if (assetsObj != null) {
                                // optString gives an empty string for a missing key, so an absent
                                // banner or external URL is stored as empty.
                                if (assetsObj.optString("banner_url") != null) {
                                    sku.setPcaBannerUrl(assetsObj.optString("banner_url"));
                                }
                                if (assetsObj.optString("external_url") != null) {
                                    sku.setExternalUrl(assetsObj.optString("external_url"));
                                }
                            }
                            welcomeKey = "background";
                            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                                case PHONE_1x2:
                                    welcomeKey = "background_aspect_ratio_2";
                                    break;
                                case PAD_3x4:
                                    welcomeKey = "background_ipad";
                                    break;
                            }
                            sku.setFramePUrl(assetsObj.getString(welcomeKey));
                        } else if (type.equals("giftbox")) {
                            // The inner try lets need_photo be read even when the giftbox has no
                            // screen-specific background.
                            try {
                                welcomeKey = "background";
                                switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                                    case PHONE_1x2:
                                        welcomeKey = "background_aspect_ratio_2";
                                        break;
                                    case PAD_3x4:
                                        welcomeKey = "background_ipad";
                                        break;
                                }
                                sku.setFramePUrl(assetsObj.getString(welcomeKey));
                            } catch (JSONException e) {
                                // the device specific background is optional
                            }
                            sku.setNeedPhoto(AndroidUtils.optBoolean(productObj, "need_photo", false));
                        } else if (type.equals("holiday_card")) {
                            // device specific background for the holiday card
                            welcomeKey = "background";
                            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                                case PAD_3x4:
                                    welcomeKey = "background_ipad";
                                    break;
                                case PHONE_1x2:
                                    welcomeKey = "background_aspect_ratio_2";
                                    break;

                            }
                            sku.setFramePUrl(assetsObj.getString(welcomeKey));
                        } else {
                            // Here the portrait URL replaces the generic background, and it
                            // becomes empty when "portrait" is absent. On screens other than
                            // PHONE_1x2 and PAD_3x4, the welcome key is plain "background".
                            sku.setFrameLUrl(assetsObj.optString("landscape"));
                            sku.setFramePUrl(assetsObj.optString("portrait"));
                            welcomeKey = "background";
                            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                                case PAD_3x4:
                                    welcomeKey = "background_ipad";
                                    break;
                                case PHONE_1x2:
                                    welcomeKey = "background_aspect_ratio_2";
                                    break;

                            }
                            try {
                                sku.setWelcomeUrl(assetsObj.getString(welcomeKey));
                            } catch (JSONException e) {
                                // the device specific background is optional
                            }
                            // Only the two pillow types keep an asset color.
                            if (type.equals("pillow") || type.equals("pillow_old")) {
                                sku.setColor(assetsObj.optString("color"));
                            }
                        }
                    } catch (JSONException e) {
                        // the device specific background is optional
                    }
                }
                // Positions given as an object are read as single-frame slots. When
                // "photo_positions" is an array, optJSONObject yields null and
                // setPCAPhotoPositions returns without changes.
                if ("photobook".equalsIgnoreCase(type) || "PhotoTile".equalsIgnoreCase(type) || productObj.has("photo_positions")) {
                    sku.setPCAPhotoPositions(productObj.optJSONObject("photo_positions"));
                    // The entry's "color" fills in only when no "no_thanks_color" was given.
                    if (TextUtils.isEmpty(sku.getNoThanksColor())) {
                        sku.setNoThanksColor(productObj.optString("color"));
                    }

                    try {
                        // getJSONObject throws when "assets" is absent, and the catch only prints
                        // it. An empty external_url does not overwrite one set earlier.
                        assetsObj = productObj.getJSONObject("assets");
                        if (assetsObj != null) {
                            if (!TextUtils.isEmpty(assetsObj.optString("external_url"))) {
                                sku.setExternalUrl(assetsObj.optString("external_url"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Positions given as an array are read as GIF frames. For a photobook_gif whose
                // positions are not an array, setGifPhotoPositions receives null and only logs.
                if ("photobook_gif".equalsIgnoreCase(type) || productObj.optJSONArray("photo_positions") != null) {
                    sku.setGifPhotoPositions(productObj.optJSONArray("photo_positions"));
                    if (TextUtils.isEmpty(sku.getNoThanksColor())) {
                        sku.setNoThanksColor(productObj.optString("color"));
                    }
                    sku.setGifDuration(productObj.optLong("animationTime"));

                    try {
                        assetsObj = productObj.getJSONObject("assets");
                        if (assetsObj != null) {
                            if (!TextUtils.isEmpty(assetsObj.optString("external_url"))) {
                                sku.setExternalUrl(assetsObj.optString("external_url"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The entry is stored even when its type was not recognized, so lookups find it
                // with a null type.
                skuMap.put(key, sku);
            }
        }

        // These fixed frame keys get a localized button label only when the catalog gave none. The
        // label is read through the current application instance.
        if (skuMap.containsKey("frame_5x7brt")) {
            UpsellSku sku = skuMap.get("frame_5x7brt");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
            }
        }
        if (skuMap.containsKey("frame_5x7nb")) {
            UpsellSku sku = skuMap.get("frame_5x7nb");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
            }
        }
        if (skuMap.containsKey("frame_5x7mb")) {
            UpsellSku sku = skuMap.get("frame_5x7mb");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
            }
        }
        if (skuMap.containsKey("frame_5x7br2")) {
            UpsellSku sku = skuMap.get("frame_5x7br2");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
            }
        }
        if (skuMap.containsKey("frame_5x7nb2")) {
            UpsellSku sku = skuMap.get("frame_5x7nb2");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
            }
        }
        if (skuMap.containsKey("frame_5x7mb2")) {
            UpsellSku sku = skuMap.get("frame_5x7mb2");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
            }
        }
    }

    /**
     * Builds one deal per element whose first product key UpsellManager supports, then fills its
     * item fields and hands it to UpsellManager. Each element must be a JSON object with a
     * "products" array, because the cast and the list read assume both.
     */
    public void createMyDeals(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = (JSONObject) jsonArray.opt(i);
            JSONArray products = json.optJSONArray("products");
            String pcuType = products.optString(0);

            if (!UpsellManager.getInstance().isSupportedUpsells(pcuType)) {
                continue;
            }
            // A null result, when no listed key is registered, skips the element without adding
            // anything.
            UpsellProduct product = getInstance().createProduct(json);
            if (product != null) {
                product.setItemTitle(json.optString("item_title"));
                product.setItemSubtitle(json.optString("item_subtitle"));
                product.setItemPrice(json.optString("item_price"));
                product.setItemShipping(json.optString("item_shipping"));
                if (json.has("item_picture")) {
                    product.setItemPicture(json.optString("item_picture"));
                }
                product.setItemDefaultChoose(json.optString("default"));

                // Types are compared through their JSON values ignoring case, so PHOTOTILE matches
                // "PhotoTile".
                if ("photobook_gif".equalsIgnoreCase(product.getType().getValue()) ||
                        "photobook".equalsIgnoreCase(product.getType().getValue()) ||
                        "PhotoTile".equalsIgnoreCase(product.getType().getValue())) {
                    String buttonText = RegionConfig.getString(R.string.TXT_BTN_GET_NEW_APP);
                    if (!TextUtils.isEmpty(json.optString("cta_button_name"))) {
                        buttonText = json.optString("cta_button_name");
                    }
                    // createProduct returns a product only when at least one key was registered,
                    // so the first SKU exists. It is the same object held in skuMap, so this
                    // button text and URL are also visible to later catalog lookups.
                    product.getSkus().get(0).setButtonName(buttonText);

                    if (!TextUtils.isEmpty(json.optString("cta_button_url"))) {
                        product.getSkus().get(0).setExternalUrl(json.optString("cta_button_url"));
                    }
                }

                // A sale is flagged for the string "1" or for any value that optInt reads as 1.
                product.setSaleStatus("1".equalsIgnoreCase(json.optString("is_sale_status")) || (1 == json.optInt("is_sale_status")));
                product.setPromoBurst(json.optString("promo_burst"));
                UpsellManager.getInstance().addMyDealsItem(product);
            }
        }
    }
}
