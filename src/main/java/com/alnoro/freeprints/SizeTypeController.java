/*
 * Keeps a per-region catalogue of print sizes and turns each size key such as "4x6" into a
 * SizeTypeDescription carrying display titles, physical width and height, a quality level and
 * free-offer flags. The catalogue lives in a lazily filled list inside one shared instance reached
 * through sharedController(). The find, free-size, square-size, supported-type and non-group
 * visibility methods all scan that list, so it must be filled before they are used. A second
 * shared list is rebuilt on each group query and holds only one size group. Static helpers
 * classify keys (easel, wallet, and upsell products through UpsellProductRegistry), turn server
 * size keys into local keys, and keep a one-entry size history in AppPreferences.
 */
package com.alnoro.freeprints;

import android.annotation.SuppressLint;

import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Android lint flags String.format calls that use the device default locale. Every format call in
 * this class does so, and the annotation silences those warnings for the whole class.
 */
@SuppressLint("DefaultLocale")
public class SizeTypeController {

    /**
     * Plain mutable record for one size. The createSizeDescription factories fill its fields, and
     * callers read the public fields directly, with no getters or copying.
     */
    public static class SizeTypeDescription {

        // unique size type string representation
        public String sizeType;

        // unique size type numeric representation
        public int numericId;

        /**
         * Starts as standardTitle. For easel and wallet keys it becomes the unsuffixed shortTitle
         * plus a mini name, e.g. "5×7" followed by the mini easel string.
         */
        public String miniTitle;
        /**
         * miniTitle with all spaces removed, so "4 × 6" becomes "4×6".
         */
        public String miniShortTitle;
        /**
         * The dimensions joined by × with no spaces, e.g. "4×6". The UK/IE branch puts the height
         * first, giving "6×4".
         */
        public String shortTitle;
        /**
         * Equals shortTitle for ordinary sizes. For easel and wallet keys, the first space of the
         * suffixed shortTitle becomes a newline, which puts the suffix on its own line.
         */
        public String multiLineTitle;
        /**
         * The dimensions joined by " × " with spaces, e.g. "8 × 10".
         * findSizeTypeDescriptionByStandardTitle matches against this value.
         */
        public String standardTitle;
        /**
         * Like standardTitle, but each number whose inch value is below 10 gets a space on its
         * outer side, e.g. " 4 × 6 " versus "11 × 14".
         */
        public String crossLabel;

        /**
         * The same text as shortTitle before any easel or wallet suffix is added.
         */
        public String sizeDescription;
        /**
         * Physical size, taken from the inch_ arguments. In the FR/DE/IT/ES branch those arguments
         * are divided by 2.5, so 10 and 15 become 4.0 and 6.0. getSquareSizeType and
         * getVisibleSizeTypeDescriptions compare width against height.
         */
        public float height;
        public float width;
        /**
         * Copied unchanged from the factory argument.
         */
        public int qualityLevel;
        /**
         * Set to true only for the "4x6" key. getFreeSizeTypeDescription returns the first entry
         * that has this flag.
         */
        public boolean free;
        public String freeLabel;
        /**
         * Set only when free is true: 85 in the US branch and 45 in the other branches. Otherwise
         * it stays at 0.
         */
        public int defaultFreeNum;
        /**
         * The factories always set enabled and visible to true.
         */
        public boolean enabled;
        public boolean visible;
    }

    /**
     * Deletes the one preference key that saveSizeHistory writes, so a later read finds no stored
     * size.
     */
    public static void clearSizeHistory() {
        AppPreferences.instance().remove("sizeHistoryMainKey");
    }

    /**
     * Maps a size key from a server response to the key used locally. Keys recognised as easel,
     * wallet or any upsell product type come back unchanged. The checks run in order and the first
     * match returns. Any other key loses everything up to and including its first underscore, so
     * "abc_5x7" becomes "5x7". A key with no underscore gives indexOf -1, then substring(0), and
     * comes back whole.
     */
    public static String convertFromResponseSizeKey(String sizeKey) {
        // isEaselType and isWalletType are local string checks. Each later check asks
        // UpsellProductRegistry.
        if (isEaselType(sizeKey)) {
            return sizeKey;
        }
        if (isWalletType(sizeKey)) {
            return sizeKey;
        }
        if (isFrameUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isEaselUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isGiftBoxUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isCanvasUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isTShirtUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isPillowUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isPlateUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isWallFrameUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isPosterUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isToteUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isMugUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isAcrylicUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isOrnamentUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isJournalUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isGroceryUpsellType(sizeKey)) {
            return sizeKey;
        }
        if (isPuzzleUpsellType(sizeKey)) {
            return sizeKey;
        }

        // drop everything up to and including the first underscore
        return sizeKey.substring(sizeKey.indexOf("_") + 1);
    }

    /**
     * Builds a description from integer display dimensions. width and height are the numbers shown
     * in the titles. inch_width and inch_height set the stored physical size and decide the
     * crossLabel padding. Every catalogue call passes a numericId equal to the product of the two
     * numbers in its key, e.g. 4x6 gives 24 and 11x14 gives 154. RegionConfig must report one of
     * the three region groups, because the last step reads miniTitle, and only those branches set
     * it.
     */
    public static SizeTypeDescription createSizeDescription(String sizeType, int numericId, int width, int height, float inch_width, float inch_height,
            int qualityLevel) {
        SizeTypeDescription description = new SizeTypeDescription();
        description.sizeType = sizeType;
        description.numericId = numericId;
        // The US branch and the FR/DE/IT/ES branch both write width before height. They differ
        // only in the stored physical size and the free count.
        if (RegionConfig.isUS()) {
            description.shortTitle = String.format("%d\u00D7%d", width, height);
            description.standardTitle = String.format("%d \u00D7 %d", width, height);
            description.miniTitle = description.standardTitle;
            // Pads the width side when its inch value is below 10, and the height part is padded
            // the same way. US 4x6 yields " 4 × 6 ", 8x10 yields " 8 × 10", and 11x14 yields "11 ×
            // 14".
            String tmp = String.format(inch_width < 10 ? " %d" : "%d", width);
            description.crossLabel = String.format("%s \u00D7 %s", tmp, String.format(inch_height < 10 ? "%d " : "%d", height));
            description.sizeDescription = String.format("%d\u00D7%d", width, height);
            description.width = inch_width;
            description.height = inch_height;
            // The equals check is exact and case-sensitive, so only the lowercase "4x6" key is
            // marked free.
            if (sizeType.equals("4x6")) {
                description.free = true;
                description.freeLabel = "Free4x6";
                description.defaultFreeNum = 85;
            } else {
                description.free = false;
            }
        } else if (RegionConfig.isFR() || RegionConfig.isDE() || RegionConfig.isIT() || RegionConfig.isES()) {
            description.shortTitle = String.format("%d\u00D7%d", width, height);
            description.standardTitle = String.format("%d \u00D7 %d", width, height);
            description.miniTitle = description.standardTitle;
            String tmp = String.format(inch_width < 10 ? " %d" : "%d", width);
            description.crossLabel = String.format("%s \u00D7 %s", tmp, String.format(inch_height < 10 ? "%d " : "%d", height));
            description.sizeDescription = String.format("%d\u00D7%d", width, height);
            // The inch_ arguments in this region group are the displayed numbers, e.g. 10 and 15
            // for "4x6". Dividing by 2.5 gives 4.0 × 6.0, the same values the US branch stores for
            // that key.
            description.width = inch_width / 2.5f;
            description.height = inch_height / 2.5f;
            if (sizeType.equals("4x6")) {
                description.free = true;
                description.freeLabel = "Free4x6";
                description.defaultFreeNum = 45;
            } else {
                description.free = false;
            }
        } else if (RegionConfig.isUK() || RegionConfig.isIE()) {
            // UK/IE puts the height first in every title, so 4x6 reads "6×4" and "6 × 4". The
            // padding sides swap along with it, giving " 6 × 4 " as the crossLabel.
            description.shortTitle = String.format("%d\u00D7%d", height, width);
            description.standardTitle = String.format("%d \u00D7 %d", height, width);
            description.miniTitle = description.standardTitle;
            String tmp = String.format(inch_width < 10 ? "%d " : "%d", width);
            description.crossLabel = String.format("%s \u00D7 %s", String.format(inch_height < 10 ? " %d" : "%d", height), tmp);
            description.sizeDescription = String.format("%d\u00D7%d", height, width);
            description.width = inch_width;
            description.height = inch_height;
            if (sizeType.equals("4x6")) {
                description.free = true;
                description.freeLabel = "Free4x6";
                description.defaultFreeNum = 45;
            } else {
                description.free = false;
            }
        }

        // These region-independent fields are set after the region branch, so every branch gets
        // them.
        description.qualityLevel = qualityLevel;

        description.enabled = true;
        description.visible = true;

        // easel product extra setting
        if (isEaselType(sizeType)) {
            // miniTitle must be built before shortTitle is reassigned on the next line, because
            // both start from the unsuffixed shortTitle. Swapping the two lines would put the
            // short easel name inside miniTitle as well.
            description.miniTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
            description.shortTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME));
            description.standardTitle = String.format("%s %s", description.standardTitle, RegionConfig.getString(R.string.TXT_EASEL_SIZE_STD_NAME));

            // The crossLabel takes the standard easel name, not the short one, after its padded
            // dimensions.
            description.crossLabel = String.format("%s %s", description.crossLabel, RegionConfig.getString(R.string.TXT_EASEL_SIZE_STD_NAME));

            // shortTitle had no spaces before the suffix was added, so the first space is the one
            // before the easel name. That space becomes a newline, e.g. "5×7", then a line break,
            // then the short name.
            description.multiLineTitle = description.shortTitle.replaceFirst(" ", "\n");
            // numericId was already set above, and this assignment keeps the same value.
            description.numericId = numericId;
        } else if (isWalletType(sizeType)) {
            // Wallet keys get the same wallet string appended to every title, whereas easels use a
            // different name for each title.
            description.miniTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));
            description.shortTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));
            description.standardTitle = String.format("%s %s", description.standardTitle, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));

            description.crossLabel = String.format("%s %s", description.crossLabel, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));

            description.multiLineTitle = description.shortTitle.replaceFirst(" ", "\n");
            description.numericId = numericId;
        } else {
            // Ordinary sizes keep their single-line shortTitle.
            description.multiLineTitle = description.shortTitle;
        }

        // Derived last so it includes any easel or wallet suffix. replace removes every space,
        // including any inside the suffix.
        description.miniShortTitle = description.miniTitle.replace(" ", "");

        return description;
    }

    // Same one but with width/height passing in String format, for display purpose only
    public static SizeTypeDescription createSizeDescription(String sizeType, int numericId, String width, String height, float inch_width,
            float inch_height,
            int qualityLevel) {
        // String overload for sizes whose display numbers are not integers, such as the
        // FR/DE/IT/ES wallet entry "5" × "7.5". Branch by branch it fills the same fields as the
        // integer overload, using %s in place of %d, so the titles show the strings exactly as
        // passed.
        SizeTypeDescription description = new SizeTypeDescription();
        description.sizeType = sizeType;
        description.numericId = numericId;
        if (RegionConfig.isUS()) {
            description.shortTitle = String.format("%s\u00D7%s", width, height);
            description.standardTitle = String.format("%s \u00D7 %s", width, height);
            description.miniTitle = description.standardTitle;
            String tmp = String.format(inch_width < 10 ? " %s" : "%s", width);
            description.crossLabel = String.format("%s \u00D7 %s", tmp, String.format(inch_height < 10 ? "%s " : "%s", height));
            description.sizeDescription = String.format("%s\u00D7%s", width, height);
            description.width = inch_width;
            description.height = inch_height;
            if (sizeType.equals("4x6")) {
                description.free = true;
                description.freeLabel = "Free4x6";
                description.defaultFreeNum = 85;
            } else {
                description.free = false;
            }
        } else if (RegionConfig.isFR() || RegionConfig.isDE() || RegionConfig.isIT() || RegionConfig.isES()) {
            description.shortTitle = String.format("%s\u00D7%s", width, height);
            description.standardTitle = String.format("%s \u00D7 %s", width, height);
            description.miniTitle = description.standardTitle;
            // This branch builds the height part before the width part. The composed crossLabel
            // still reads width first, with the same padding rules as the integer overload.
            String tmp = String.format(inch_height < 10 ? "%s " : "%s", height);
            description.crossLabel = String.format("%s \u00D7 %s", String.format(inch_width < 10 ? " %s" : "%s", width), tmp);
            description.sizeDescription = String.format("%s\u00D7%s", width, height);
            description.width = inch_width / 2.5f;
            description.height = inch_height / 2.5f;
            if (sizeType.equals("4x6")) {
                description.free = true;
                description.freeLabel = "Free4x6";
                description.defaultFreeNum = 45;
            } else {
                description.free = false;
            }
        } else if (RegionConfig.isUK() || RegionConfig.isIE()) {
            description.shortTitle = String.format("%s\u00D7%s", height, width);
            description.standardTitle = String.format("%s \u00D7 %s", height, width);
            description.miniTitle = description.standardTitle;
            String tmp = String.format(inch_width < 10 ? "%s " : "%s", width);
            description.crossLabel = String.format("%s \u00D7 %s", String.format(inch_height < 10 ? " %s" : "%s", height), tmp);
            description.sizeDescription = String.format("%s\u00D7%s", height, width);
            description.width = inch_width;
            description.height = inch_height;
            if (sizeType.equals("4x6")) {
                description.free = true;
                description.freeLabel = "Free4x6";
                description.defaultFreeNum = 45;
            } else {
                description.free = false;
            }
        }

        description.qualityLevel = qualityLevel;

        description.enabled = true;
        description.visible = true;

        // easel product extra setting
        if (isEaselType(sizeType)) {
            description.miniTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
            description.shortTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME));
            description.standardTitle = String.format("%s %s", description.standardTitle, RegionConfig.getString(R.string.TXT_EASEL_SIZE_STD_NAME));

            description.crossLabel = String.format("%s %s", description.crossLabel, RegionConfig.getString(R.string.TXT_EASEL_SIZE_STD_NAME));

            description.multiLineTitle = description.shortTitle.replaceFirst(" ", "\n");
            description.numericId = numericId;
        } else if (isWalletType(sizeType)) {
            description.miniTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));
            description.shortTitle = String.format("%s %s", description.shortTitle, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));
            description.standardTitle = String.format("%s %s", description.standardTitle, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));

            description.crossLabel = String.format("%s %s", description.crossLabel, RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));

            description.multiLineTitle = description.shortTitle.replaceFirst(" ", "\n");
            description.numericId = numericId;
        } else {
            description.multiLineTitle = description.shortTitle;
        }

        description.miniShortTitle = description.miniTitle.replace(" ", "");

        return description;
    }

    /**
     * Each is…UpsellType helper in this class passes the key to the UpsellProductRegistry
     * singleton, where the matching rules for those product keys live.
     */
    public static boolean isAcrylicUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isAcrylicUpsellType(sizeType);
    }

    public static boolean isCanvasUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isCanvasUpsellType(sizeType);
    }

    /**
     * Matches the key against the easel keys listed below, ignoring case. A null key returns false
     * before any comparison.
     */
    public static boolean isEaselType(String sizeType) {
        boolean result = false;

        if (sizeType == null) {
            return false;
        }
        result = sizeType.equalsIgnoreCase("easel_5x5") || sizeType.equalsIgnoreCase("easel_5x7") || sizeType.equalsIgnoreCase("easel_6x6") ||
                sizeType.equalsIgnoreCase("easel_8x10") ||
                sizeType.equalsIgnoreCase("easel_5x5") || sizeType.equalsIgnoreCase("easel_5x7") || sizeType.equalsIgnoreCase("easel_6x6") ||
                sizeType.equalsIgnoreCase("easel_8x10");

        return result;
    }

    public static boolean isEaselUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isEaselUpsellType(sizeType);
    }

    public static boolean isFrameUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isFrameUpsellType(sizeType);
    }

    public static boolean isGiftBoxUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isGiftBoxUpsellType(sizeType);
    }

    public static boolean isGroceryUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isGroceryUpsellType(sizeType);
    }

    public static boolean isJournalUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isJournalUpsellType(sizeType);
    }

    public static boolean isMugUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isMugUpsellType(sizeType);
    }

    public static boolean isOrnamentUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isOrnamentUpsellType(sizeType);
    }

    public static boolean isPillowUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isPillowUpsellType(sizeType);
    }

    public static boolean isPlateUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isPlateUpsellType(sizeType);
    }

    public static boolean isPosterUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isPosterUpsellType(sizeType);
    }

    public static boolean isPuzzleUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isPuzzleUpsellType(sizeType);
    }

    public static boolean isTShirtUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isTShirtUpsellType(sizeType);
    }

    public static boolean isToteUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isToteUpsellType(sizeType);
    }

    public static boolean isWallFrameUpsellType(String sizeType) {
        return UpsellProductRegistry.getInstance().isWallFrameUpsellType(sizeType);
    }

    /**
     * Only "2x3", in any letter case, counts as a wallet size. A null key returns false.
     */
    public static boolean isWalletType(String sizeType) {
        if (sizeType == null) {
            return false;
        }

        if (sizeType.equalsIgnoreCase("2x3")) {
            return true;
        }

        return false;
    }

    /**
     * Stores sizeMainKey as given for only two combinations: "4x6" with width 1 and height 2, or
     * "5x7" with width 0 and height 1, with the key compared ignoring case. Any other input,
     * including a null key, clears the stored value instead. For example, ("4X6", 1, 2) stores
     * "4X6", while ("5x7", 1, 2) clears it.
     */
    public static void saveSizeHistory(String sizeMainKey, int width, int height) {
        boolean historyMatchCriteria = false;
        if ("4x6".equalsIgnoreCase(sizeMainKey) && 1 == width && 2 == height) {
            historyMatchCriteria = true;
        } else if ("5x7".equalsIgnoreCase(sizeMainKey) && 0 == width && 1 == height) {
            historyMatchCriteria = true;
        }
        if (historyMatchCriteria == true) {
            AppPreferences.instance().putString("sizeHistoryMainKey", sizeMainKey);
        } else {
            clearSizeHistory();
        }
    }

    /**
     * The entry point to the shared instance. The first call fills the size list for the region
     * RegionConfig reports at that moment. Later calls return the same instance without rebuilding
     * the list.
     */
    public static SizeTypeController sharedController() {
        if (sharedInstance.sizeTypeDescriptionList.isEmpty()) {
            sharedInstance.getSizeTypeDescriptions();
        }

        return sharedInstance;
    }

    /**
     * Created during class initialisation with an empty list, which sharedController fills on
     * demand.
     */
    private static final SizeTypeController sharedInstance = new SizeTypeController();

    /**
     * Private, so sharedController is the only way to obtain an instance.
     */
    private SizeTypeController() {

    }

    /**
     * The full catalogue for the current region, in insertion order. getSizeTypeDescriptions fills
     * it once, and the find, free, square and supported-type methods scan it.
     */
    private final List<SizeTypeDescription> sizeTypeDescriptionList = new ArrayList<SizeTypeDescription>();
    /**
     * Holds only the result of the most recent group query. Each
     * getSizeTypeDescriptions_ByGroupType call clears and refills it, so a reference taken earlier
     * changes under whoever holds it.
     */
    private final List<SizeTypeDescription> groupSizeTypeDescriptionList = new ArrayList<SizeTypeDescription>();

    /**
     * Returns the first catalogue entry whose key matches ignoring case. It returns null when
     * nothing matches, and also for a null sizeType, because equalsIgnoreCase(null) is false. An
     * empty list also gives null, so the catalogue should be filled first through
     * sharedController.
     */
    public SizeTypeDescription findSizeTypeDescription(String sizeType) {
        for (int i = 0; i < sizeTypeDescriptionList.size(); i++) {
            SizeTypeDescription desc = sizeTypeDescriptionList.get(i);
            if (desc.sizeType.equalsIgnoreCase(sizeType)) {
                return desc;
            }
        }

        return null;
    }

    /**
     * Performs the same case-insensitive scan of the sizeType field as findSizeTypeDescription.
     */
    public SizeTypeDescription findSizeTypeDescriptionByMainKey(String mainKey) {
        for (int i = 0; i < sizeTypeDescriptionList.size(); i++) {
            SizeTypeDescription desc = sizeTypeDescriptionList.get(i);
            if (desc.sizeType.equalsIgnoreCase(mainKey)) {
                return desc;
            }
        }

        return null;
    }

    /**
     * Matches the region-specific standardTitle. The input must therefore use that region's order
     * and spacing, e.g. "6 × 4" for 4x6 in UK/IE, and must include any easel or wallet suffix.
     */
    public SizeTypeDescription findSizeTypeDescriptionByStandardTitle(String standardTitle) {
        for (int i = 0; i < sizeTypeDescriptionList.size(); i++) {
            SizeTypeDescription desc = sizeTypeDescriptionList.get(i);
            if (desc.standardTitle.equalsIgnoreCase(standardTitle)) {
                return desc;
            }
        }

        return null;
    }

    /**
     * Expects the catalogue to contain a free entry. Otherwise getFreeSizeTypeDescription returns
     * null and the field read throws a NullPointerException. In the shown catalogues the free
     * entry is "4x6", giving 85 in the US and 45 elsewhere.
     */
    public int getDefaultFreeNum() {
        SizeTypeDescription desc = getFreeSizeTypeDescription();

        return desc.defaultFreeNum;
    }

    /**
     * Resolves to "4x6" with the shown catalogues, since it is the only key created with free set.
     */
    public String getFreeSizeType() {
        SizeTypeDescription desc = getFreeSizeTypeDescription();

        return desc.sizeType;
    }

    /**
     * A linear scan that returns the first entry flagged free, or null if none is.
     */
    public SizeTypeDescription getFreeSizeTypeDescription() {
        for (int i = 0; i < sizeTypeDescriptionList.size(); i++) {
            SizeTypeDescription desc = sizeTypeDescriptionList.get(i);
            if (desc.free) {
                return desc;
            }
        }

        return null;
    }

    // size group of the size type: 0 for small prints, 1 for large prints, 2 for easels
    public int getGroupType(String sizeTypeStr) {
        // Starts at 0, so null, empty and unlisted keys, including the wallet key "2x3", all fall
        // into group 0.
        int nRet = 0;

        if (sizeTypeStr == null || sizeTypeStr.length() <= 0) {
            return nRet;
        }

        // The comparisons here use case-sensitive equals, unlike the find methods. For example, in
        // the US "16x20" returns 1, "8x10" returns 0 and "easel_5x7" returns 2. The FR/DE/IT/ES
        // and UK/IE branches use identical lists.
        if (RegionConfig.isUS()) {
            // 4x6, 5x5, 5x7 should be in one size group
            if (sizeTypeStr.equals("4x6") || sizeTypeStr.equals("5x5") || sizeTypeStr.equals("5x7")) {
                nRet = 0;
            } else if (sizeTypeStr.equals("8x10")) {
                nRet = 0;
            } else if (sizeTypeStr.equals("11x14") || sizeTypeStr.equals("12x18") || sizeTypeStr.equals("16x20") || sizeTypeStr.equals("20x30")) {
                nRet = 1;
            } else if (sizeTypeStr.equals("easel_5x5") || sizeTypeStr.equals("easel_5x7")) {
                nRet = 2;
            } else {
                nRet = 0;
            }
        } else if (RegionConfig.isFR() || RegionConfig.isDE() || RegionConfig.isIT() || RegionConfig.isES()) {
            // 4x6, 5x5, 5x7 should be in one size group
            if (sizeTypeStr.equals("4x6") || sizeTypeStr.equals("5x5") || sizeTypeStr.equals("5x7") || sizeTypeStr.equals("6x8")) {
                nRet = 0;
            } else if (sizeTypeStr.equals("8x10")) {
                nRet = 0;
            } else if (sizeTypeStr.equals("8x12") || sizeTypeStr.equals("10x15") || sizeTypeStr.equals("12x18") || sizeTypeStr.equals("24x36") ||
                    sizeTypeStr.equals("30x40")) {
                nRet = 1;
            } else if (sizeTypeStr.equals("easel_6x6") || sizeTypeStr.equals("easel_5x7") || sizeTypeStr.equals("easel_8x10")) {
                nRet = 2;
            } else {
                nRet = 0;
            }
        } else if (RegionConfig.isUK() || RegionConfig.isIE()) {
            // 4x6, 5x5, 5x7 should be in one size group
            if (sizeTypeStr.equals("4x6") || sizeTypeStr.equals("5x5") || sizeTypeStr.equals("5x7") || sizeTypeStr.equals("6x8")) {
                nRet = 0;
            } else if (sizeTypeStr.equals("8x10")) {
                nRet = 0;
            } else if (sizeTypeStr.equals("8x12") || sizeTypeStr.equals("10x15") || sizeTypeStr.equals("12x18") || sizeTypeStr.equals("24x36") ||
                    sizeTypeStr.equals("30x40")) {
                nRet = 1;
            } else if (sizeTypeStr.equals("easel_6x6") || sizeTypeStr.equals("easel_5x7") || sizeTypeStr.equals("easel_8x10")) {
                nRet = 2;
            } else {
                nRet = 0;
            }
        }

        return nRet;
    }

    // frame thickness in dots, divided by 300 DPI
    public float getPhotoFrameThickness(String sizeTypeStr) {
        // Unlisted keys keep this default, which gives 90 / 300 = 0.3.
        float thickness = 90.0f;

        // sizeTypeStr must not be null, because this first equals call dereferences it.
        if (sizeTypeStr.equals("4x6") || sizeTypeStr.equals("5x5") || sizeTypeStr.equals("5x7") || sizeTypeStr.equals("6x8")) {
            thickness = 90.0f;
        } else if (sizeTypeStr.equals("8x10") || sizeTypeStr.equals("8x12")) {
            thickness = 120.0f;
        } else if (sizeTypeStr.equals("10x15")) {
            thickness = 200.0f;
        } else if (sizeTypeStr.equals("11x14")) {
            thickness = 220.0f;
        } else if (sizeTypeStr.equals("12x18")) {
            thickness = 240.0f;
        } else if (sizeTypeStr.equals("16x20")) {
            thickness = 320.0f;
        } else if (sizeTypeStr.equals("20x30")) {
            thickness = 400.0f;
        } else if (sizeTypeStr.equals("24x36")) {
            thickness = 480.0f;
        } else if (sizeTypeStr.equals("30x40")) {
            thickness = 600.0f;
        }

        // For example, "11x14" gives 220 / 300 ≈ 0.733 and "30x40" gives 600 / 300 = 2.0.
        return thickness / 300.0f;
    }

    /**
     * Expects mainKey to be in the catalogue. A missing key makes the lookup return null, and the
     * field read then throws a NullPointerException.
     */
    public String getSizeTitleByMainKey(String mainKey) {
        SizeTypeDescription desc = findSizeTypeDescriptionByMainKey(mainKey);

        return desc.standardTitle;
    }

    /**
     * The title must match a standardTitle exactly, ignoring case. Otherwise the lookup returns
     * null and the field read throws.
     */
    public String getSizeTypeByStandardTitle(String standardTitle) {
        SizeTypeDescription desc = findSizeTypeDescriptionByStandardTitle(standardTitle);

        return desc.sizeType;
    }

    /**
     * Fills the catalogue on the first call only and returns the internal list itself, not a copy,
     * so callers see the shared data and can change it. The region is read once, at fill time. An
     * unmatched region leaves the list empty, so the next call tries to fill it again.
     */
    public List<SizeTypeDescription> getSizeTypeDescriptions() {
        if (sizeTypeDescriptionList.isEmpty()) {
            if (RegionConfig.isUS()) {
                // The arguments are the key, numericId, displayed width and height, physical width
                // and height, and quality level. The order of these adds is the order every scan
                // and visible list follows.
                SizeTypeDescription desc = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("11x14", 154, 11, 14, 11.0f, 14.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("16x20", 320, 16, 20, 16.0f, 20.0f, 105);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("20x30", 600, 20, 30, 20.0f, 30.0f, 100);
                sizeTypeDescriptionList.add(desc);

                // us wallet size description
                desc = createSizeDescription("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120);
                sizeTypeDescriptionList.add(desc);

                // easel product size description
                desc = createSizeDescription("easel_5x5", 25, 5, 5, 5.25f, 5.25f, 120);
                sizeTypeDescriptionList.add(desc);
                // Easel physical sizes here are 0.25 above their display numbers, e.g. 5.25 × 7.25
                // for 5×7, while easel_5x5 stays square at 5.25 × 5.25.
                desc = createSizeDescription("easel_5x7", 35, 5, 7, 5.25f, 7.25f, 120);
                sizeTypeDescriptionList.add(desc);
                desc = createSizeDescription("easel_8x10", 80, 8, 10, 8.25f, 10.25f, 120);
                sizeTypeDescriptionList.add(desc);
            } else if (RegionConfig.isFR() || RegionConfig.isDE() || RegionConfig.isIT() || RegionConfig.isES()) {
                // The display numbers in this region group differ from the key, e.g. 10 × 15 for
                // "4x6". The inch_ values equal them, and createSizeDescription divides those by
                // 2.5.
                SizeTypeDescription desc = createSizeDescription("4x6", 24, 10, 15, 10.0f, 15.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("5x5", 25, 13, 13, 13.0f, 13.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("6x8", 48, 15, 20, 15.0f, 20.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("8x10", 80, 20, 25, 20.0f, 25.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("8x12", 96, 20, 30, 20.0f, 30.0f, 120);
                sizeTypeDescriptionList.add(desc);

                // "10x15" is shown as 25 × 38 and stored as 10.0 × 15.2, because 38 / 2.5 = 15.2.
                desc = createSizeDescription("10x15", 150, 25, 38, 25.0f, 38.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("12x18", 216, 30, 45, 30.0f, 45.0f, 105);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("24x36", 864, 60, 90, 60.0f, 90.0f, 90);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("30x40", 1200, 76, 100, 76.0f, 100.0f, 80);
                sizeTypeDescriptionList.add(desc);

                // wallet size description
                desc = createSizeDescription("2x3", 6, "5", "7.5", 4.9335f, 7.4355f, 120);
                // The wallet entry above goes through the String overload because its displayed
                // height "7.5" is not an integer. Its physical values are divided by 2.5 like the
                // rest of this group.
                sizeTypeDescriptionList.add(desc);

                // easel product size description
                desc = createSizeDescription("easel_6x6", 36, 15, 15, 15.0f, 15.0f, 120);
                sizeTypeDescriptionList.add(desc);
                desc = createSizeDescription("easel_5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                sizeTypeDescriptionList.add(desc);
            } else if (RegionConfig.isUK() || RegionConfig.isIE()) {
                // For the print keys it shares with the US, UK/IE reuses the US display and
                // physical numbers. It adds 6x8, 8x12, 10x15, 24x36 and 30x40 and has no 11x14,
                // 16x20 or 20x30. The factory swaps the title order.
                SizeTypeDescription desc = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("6x8", 48, 6, 8, 6.0f, 8.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("8x12", 96, 8, 12, 8.0f, 12.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("10x15", 150, 10, 15, 10.0f, 15.0f, 120);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("24x36", 864, 24, 36, 24.0f, 36.0f, 90);
                sizeTypeDescriptionList.add(desc);

                desc = createSizeDescription("30x40", 1200, 30, 40, 30.0f, 40.0f, 80);
                sizeTypeDescriptionList.add(desc);

                // wallet size description
                desc = createSizeDescription("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120);
                sizeTypeDescriptionList.add(desc);

                // easel product size description
                desc = createSizeDescription("easel_6x6", 36, 6, 6, 6.236f, 6.236f, 120);
                sizeTypeDescriptionList.add(desc);
                desc = createSizeDescription("easel_5x7", 35, 5, 7, 5.236f, 7.236f, 120);
                sizeTypeDescriptionList.add(desc);
            }
        }

        return sizeTypeDescriptionList;
    }

    /**
     * Rebuilds one size group from scratch on every call, creating new description objects rather
     * than reusing catalogue entries, and returns the shared group list. Each listed key is one
     * that getGroupType assigns to the same number, and the wallet key appears in no group. Any
     * other groupType, or an unmatched region, returns an empty list.
     */
    public List<SizeTypeDescription> getSizeTypeDescriptions_ByGroupType(int groupType) {

        // Clearing first means the isEmpty check below always passes, so the list never keeps
        // entries from a previous groupType.
        groupSizeTypeDescriptionList.clear();

        if (groupSizeTypeDescriptionList.isEmpty()) {
            if (RegionConfig.isUS()) {
                if (groupType == 0) {
                    SizeTypeDescription desc = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);
                } else if (groupType == 1) {
                    SizeTypeDescription desc = createSizeDescription("11x14", 154, 11, 14, 11.0f, 14.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("16x20", 320, 16, 20, 16.0f, 20.0f, 105);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("20x30", 600, 20, 30, 20.0f, 30.0f, 100);
                    groupSizeTypeDescriptionList.add(desc);
                } else if (groupType == 2) {
                    // easel product size description
                    SizeTypeDescription desc = createSizeDescription("easel_5x5", 25, 5, 5, 5.25f, 5.25f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("easel_5x7", 35, 5, 7, 5.25f, 7.25f, 120);
                    groupSizeTypeDescriptionList.add(desc);
                }
            } else if (RegionConfig.isFR() || RegionConfig.isDE() || RegionConfig.isIT() || RegionConfig.isES()) {
                if (groupType == 0) {
                    SizeTypeDescription desc = createSizeDescription("4x6", 24, 10, 15, 10.0f, 15.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("5x5", 25, 13, 13, 13.0f, 13.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("6x8", 48, 15, 20, 15.0f, 20.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("8x10", 80, 20, 25, 20.0f, 25.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);
                } else if (groupType == 1) {
                    SizeTypeDescription desc = createSizeDescription("8x12", 96, 20, 30, 20.0f, 30.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("10x15", 150, 25, 38, 25.0f, 38.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("12x18", 216, 30, 45, 30.0f, 45.0f, 105);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("24x36", 864, 60, 90, 60.0f, 90.0f, 90);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("30x40", 1200, 76, 100, 76.0f, 100.0f, 80);
                    groupSizeTypeDescriptionList.add(desc);
                } else if (groupType == 2) {
                    // easel product size description
                    SizeTypeDescription desc = createSizeDescription("easel_6x6", 36, 15, 15, 15.0f, 15.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("easel_5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    // 20 / 2.5 by 25 / 2.5 stores 8.0 × 10.0, so this easel counts as non-square.
                    desc = createSizeDescription("easel_8x10", 80, 20, 25, 20f, 25f, 120);
                    groupSizeTypeDescriptionList.add(desc);
                }
            } else if (RegionConfig.isUK() || RegionConfig.isIE()) {
                if (groupType == 0) {
                    SizeTypeDescription desc = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("6x8", 48, 6, 8, 6.0f, 8.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);
                } else if (groupType == 1) {
                    SizeTypeDescription desc = createSizeDescription("8x12", 96, 8, 12, 8.0f, 12.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("10x15", 150, 10, 15, 10.0f, 15.0f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("24x36", 864, 24, 36, 24.0f, 36.0f, 90);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("30x40", 1200, 30, 40, 30.0f, 40.0f, 80);
                    groupSizeTypeDescriptionList.add(desc);
                } else if (groupType == 2) {
                    // easel product size description
                    SizeTypeDescription desc = createSizeDescription("easel_6x6", 36, 6, 6, 6.236f, 6.236f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("easel_5x7", 35, 5, 7, 5.236f, 7.236f, 120);
                    groupSizeTypeDescriptionList.add(desc);

                    desc = createSizeDescription("easel_8x10", 80, 8, 10, 8.236f, 10.236f, 120);
                    groupSizeTypeDescriptionList.add(desc);
                }
            }
        }

        return groupSizeTypeDescriptionList;
    }

    /**
     * This getter and the four after it expect sizeType to be in the catalogue. An unknown key
     * makes findSizeTypeDescription return null, and the field read then throws.
     */
    public String getSizeTypeMiniShortTitle(String sizeType) {
        SizeTypeDescription desc = findSizeTypeDescription(sizeType);

        return desc.miniShortTitle;
    }

    public String getSizeTypeMiniTitle(String sizeType) {
        SizeTypeDescription desc = findSizeTypeDescription(sizeType);

        return desc.miniTitle;
    }

    public String getSizeTypeShortTitle(String sizeType) {
        SizeTypeDescription desc = findSizeTypeDescription(sizeType);

        return desc.shortTitle;
    }

    public String getSizeTypeSizeDescription(String sizeType) {
        SizeTypeDescription desc = findSizeTypeDescription(sizeType);

        return desc.sizeDescription;
    }

    public String getSizeTypeStandardTitle(String sizeType) {
        SizeTypeDescription desc = findSizeTypeDescription(sizeType);

        return desc.standardTitle;
    }

    /**
     * Builds a new list on each call from fixed keys rather than from the catalogue. An unmatched
     * region returns an empty list. The wallet key "2x3" comes first in both region lists.
     */
    public List<String> getSmallSizeTypes() {
        List<String> smallSizeTypeList = new ArrayList<String>();

        if (RegionConfig.isUS()) {
            smallSizeTypeList.add("2x3");
            smallSizeTypeList.add("4x6");
            smallSizeTypeList.add("5x5");
            smallSizeTypeList.add("5x7");
            smallSizeTypeList.add("8x10");
        } else if (RegionConfig.isFR() || RegionConfig.isUK() || RegionConfig.isIE() || RegionConfig.isDE() || RegionConfig.isIT() || RegionConfig.isES()) {
            smallSizeTypeList.add("2x3");
            smallSizeTypeList.add("4x6");
            smallSizeTypeList.add("5x5");
            smallSizeTypeList.add("5x7");
            smallSizeTypeList.add("6x8");
            smallSizeTypeList.add("8x10");
            smallSizeTypeList.add("8x12");
        }

        return smallSizeTypeList;
    }

    /**
     * Returns the key of the first catalogue entry whose stored width equals its height, in list
     * order. That is "5x5" in every shown catalogue, because it comes before any square easel.
     * Returns null if the list is empty or has no square entry.
     */
    public String getSquareSizeType() {
        SizeTypeDescription squareSizeDesc = null;

        for (int i = 0; i < sizeTypeDescriptionList.size(); i++) {
            SizeTypeDescription sizeDesc = sizeTypeDescriptionList.get(i);

            // Uses exact float equality. The FR/DE/IT/ES 5x5 entry stores 13 / 2.5 on both sides,
            // so the two values compare equal.
            if (sizeDesc.width == sizeDesc.height) {
                squareSizeDesc = sizeDesc;
                break;
            }
        }

        return squareSizeDesc == null ? null : squareSizeDesc.sizeType;
    }

    /**
     * Copies the catalogue keys into a new list in catalogue order. The result is empty if the
     * catalogue has not been filled.
     */
    public List<String> getSupportedSizeTypes() {
        List<String> sizeTypeList = new ArrayList<String>();

        for (int i = 0; i < sizeTypeDescriptionList.size(); i++) {
            SizeTypeDescription desc = sizeTypeDescriptionList.get(i);

            sizeTypeList.add(desc.sizeType);
        }

        return sizeTypeList;
    }

    /**
     * Fills the catalogue if needed, then keeps every non-easel entry, but only the easels whose
     * shape matches isSquareEnabled. Returns a new list, so filtering never changes the catalogue.
     */
    public List<SizeTypeDescription> getVisibleSizeTypeDescriptions(boolean isSquareEnabled) {
        List<SizeTypeDescription> visibleSizeTypeList = new ArrayList<SizeTypeDescription>();
        List<SizeTypeDescription> descriptionList = getSizeTypeDescriptions();

        for (int i = 0; i < descriptionList.size(); i++) {
            SizeTypeDescription desc = sizeTypeDescriptionList.get(i);

            if (desc.sizeType == "4x6" || !isEaselType(desc.sizeType)) {
                visibleSizeTypeList.add(desc);
            } else {
                // The shape is judged on width and height multiplied by 100 and cast to int. In
                // the US catalogue easel_5x5 gives 525 vs 525 (square), while easel_5x7 gives 525
                // vs 725 and easel_8x10 gives 825 vs 1025 (not square).
                int widthC = (int) (desc.width * 100);
                int heightC = (int) (desc.height * 100);

                // true keeps only square easels and false keeps only non-square ones, so no easel
                // appears in both results.
                if (isSquareEnabled && widthC == heightC) {
                    visibleSizeTypeList.add(desc);
                } else if (!isSquareEnabled && widthC != heightC) {
                    visibleSizeTypeList.add(desc);
                }
            }
        }

        return visibleSizeTypeList;
    }

    // isSquareEnabled is not used here; every size of the group is returned
    public List<SizeTypeDescription> getVisibleSizeTypeDescriptions_ByGroupType(int groupType, boolean isSquareEnabled) {
        // Returns a new list, so it stays intact when the next group query clears
        // groupSizeTypeDescriptionList. Entries keep the group order.
        List<SizeTypeDescription> visibleSizeTypeList = new ArrayList<SizeTypeDescription>();
        List<SizeTypeDescription> descriptionList = getSizeTypeDescriptions_ByGroupType(groupType);

        for (int i = 0; i < descriptionList.size(); i++) {
            SizeTypeDescription desc = groupSizeTypeDescriptionList.get(i);

            if (desc.sizeType != "4x6") {
                isEaselType(desc.sizeType);
            }

            visibleSizeTypeList.add(desc);
        }

        return visibleSizeTypeList;
    }

    /**
     * The titles come from getVisibleSizeTypeDescriptions in the same order. As long as the
     * catalogue is unchanged between calls, index i here matches index i of getVisibleSizeTypes
     * called with the same flag.
     */
    public List<String> getVisibleSizeTypeStandardTitles(boolean isSquareEnabled) {
        List<SizeTypeDescription> descriptionList = getVisibleSizeTypeDescriptions(isSquareEnabled);
        List<String> titleList = new ArrayList<String>();

        for (int i = 0; i < descriptionList.size(); i++) {
            SizeTypeDescription desc = descriptionList.get(i);

            titleList.add(desc.standardTitle);
        }

        return titleList;
    }

    // isSquareEnabled, rectangle or square
    public List<String> getVisibleSizeTypeStandardTitles_ByGroupType(int groupType, boolean isSquareEnabled) {
        // The titles come from freshly built group descriptions. Each call therefore reflects the
        // region RegionConfig reports at that moment, in the group's own order.
        List<SizeTypeDescription> descriptionList = getVisibleSizeTypeDescriptions_ByGroupType(groupType, isSquareEnabled);
        List<String> titleList = new ArrayList<String>();

        for (int i = 0; i < descriptionList.size(); i++) {
            SizeTypeDescription desc = descriptionList.get(i);

            titleList.add(desc.standardTitle);
        }

        return titleList;
    }

    /**
     * Returns keys in the same order as getVisibleSizeTypeStandardTitles called with the same
     * flag.
     */
    public List<String> getVisibleSizeTypes(boolean isSquareEnabled) {
        List<SizeTypeDescription> descriptionList = getVisibleSizeTypeDescriptions(isSquareEnabled);
        List<String> sizeTypeList = new ArrayList<String>();

        for (int i = 0; i < descriptionList.size(); i++) {
            SizeTypeDescription desc = descriptionList.get(i);

            sizeTypeList.add(desc.sizeType);
        }

        return sizeTypeList;
    }

    // isSquareEnabled, rectangle or square
    public List<String> getVisibleSizeTypes_ByGroupType(int groupType, boolean isSquareEnabled) {
        // Returns the keys of the given group in group order. An unknown group number yields an
        // empty list.
        List<SizeTypeDescription> descriptionList = getVisibleSizeTypeDescriptions_ByGroupType(groupType, isSquareEnabled);
        List<String> sizeTypeList = new ArrayList<String>();

        for (int i = 0; i < descriptionList.size(); i++) {
            SizeTypeDescription desc = descriptionList.get(i);

            sizeTypeList.add(desc.sizeType);
        }

        return sizeTypeList;
    }

}
