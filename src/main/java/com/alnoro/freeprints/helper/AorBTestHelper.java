/*
 * Defines string constants for A/B test names, variation keys and upsell/downsell type keys, and a
 * lazily created singleton that maps each test to its variation labels. The constructor fills
 * mVariations once, with one inner map per test keyed by the variation constants.
 * getABTestVariations reads the "baseline" label from that map, and getUpsellTypeJsonObject
 * combines those baseline labels with fixed labels into one JSON object keyed by the kABType
 * constants. The variation predicates give fixed answers for any test name, and ENABLED returns
 * false. The lifecycle and tracking methods have empty bodies, so callers change state only
 * through the timeout and home UI setters.
 */
package com.alnoro.freeprints.helper;

import android.app.Application;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class AorBTestHelper {
        
    //A/B test variatins
    public static final String kABTestVariation = "variation1";
    /**
     * Only the RushService entry in mVariations has a "variation2" key; every other test has just
     * default, baseline and variation1.
     */
    public static final String kABTestVariation2 = "variation2";
    /**
     * getABTestVariations reads this key for every test, so the labels stored under it are the
     * ones callers actually receive.
     */
    public static final String kABTestBaseline = "baseline";
    /**
     * In every entry of mVariations the "default" label is the baseline label with a Default
     * prefix, e.g. "DefaultCanvasShipFree" for "CanvasShipFree".
     */
    public static final String kABTestDefault = "default";

    //A/B test names
    public static final String kABTestHomeUI = "HomeUI";
    public static final String kABTestHolidayCardPrice = "HolidayCardPrice";
    public static final String kABTestCanvasShipping = "CanvasShipping";
    public static final String kABTestPhotoBookPCU = "PhotoBookPCU";
    public static final String kABTestTShirtPrice = "TShirtPrice";
    public static final String kABTestPillowPrice = "PillowPrice";
    public static final String kABTestPlatePrice = "PlatePrice";
    public static final String kABTestFreeOrderSubmitButton = "FreeOrderSubmitButton";
    public static final String kABTestWallFramePrice = "WallFramePrice";
    public static final String kABTestPosterPrice = "PosterPrice";
    public static final String kABTestTotePrice = "TotePrice";
    public static final String kABTestRewards = "Rewards";
    /**
     * The value ends in 2 while the constant name does not; the mVariations entry is keyed by the
     * value "NewUserELV2", so lookups must go through this constant.
     */
    public static final String kABTestNewUserELV = "NewUserELV2";
    public static final String kABTestRushService = "RushService";
    public static final String kABTestMugPrice = "MugPrice";
    public static final String kABTestAcrylicPrice = "AcrylicPrice";
    public static final String kABTestDuplicatePrintsSCU = "DuplicatePrintsSCU" ;
    /**
     * The value contains spaces, and the mVariations entry uses the same spaced string, so a
     * camel-case spelling would find no entry.
     */
    public static final String kABTestMoneyBackGuarantee = "Money Back Guarantee";
    public static final String kABTestSelectSizeAlerts = "SelectSizeAlerts";
    public static final String kABTestOrnamentPrice = "OrnamentPrice";
    public static final String kABTestJournalPrice = "JournalPrice";
    public static final String kABTestGroceryPrice = "GroceryPrice";
    public static final String kABTestPuzzlePrice = "PuzzlePrice";

    //upsell/downsell experiments types
    public static final String kABTypeFrameSize = "frame_size";
    public static final String kABTypeFramePrice = "frame_price";
    public static final String kABTypeEaselPrice = "easel_price";
    public static final String kABTypeGiftBoxPrice = "giftbox_price";
    public static final String kABTypeGiftBoxShoppingCartPrice = "giftbox_shoppingcart";
    public static final String kABTypeFrameColors = "frame_colors";
    public static final String kABTypeFrameUIStyle = "frame_ui_style";
    public static final String kABTypeEaselUIStyle = "easel_ui_style";
    public static final String kABTypeHolidayCardPrice = "holidaycard_price";
    public static final String kABTypeHolidayCardUI = "holidaycard_ui";
    public static final String kABTypeCanvasShipping = "canvas_ship";
    public static final String kABTypePhotoBookPCU = "photobook_pcu";
    public static final String kABTypePhotoTiles = "phototiles_pca";
    public static final String kABTypeTShirtPrice = "tshirt_price";
    public static final String kABTypePillowPrice = "pillow_price";
    public static final String kABTypePlatePrice = "plate_price";
    public static final String kABTypeWallFramePrice = "wallframe_price";
    public static final String kABTypePosterPrice = "poster_price";
    public static final String kABTypeTotePrice = "tote_price";
    public static final String kABTypeMugPrice = "mug_price";
    public static final String kABTypeAcrylicPrice = "acrylic_price";
    public static final String kABTypeOrnamentPrice = "ornament_price";
    public static final String kABTypeJournalPrice = "journal_price";
    public static final String kABTypeGroceryPrice = "grocery_price";
    public static final String kABTypePuzzlePrice = "puzzle_price";

    /**
     * Public and static, so it is shared across the app and can be written directly or through
     * setIsExperimentTimeout.
     */
    public static boolean isExperimentTimeout = false;

    //flags for bundle data keys:
    public static String kExperimentLoaded = "action.experiment.loaded";
    
    private boolean isWaitingLaunching = true;
    private boolean isHomeUIABVeriationSet = false;
    
    public enum WelcomeStyle{
        WelcomeStyleA,
        WelcomeStyleB,
        WelcomeStyleC
    }
    
    /**
     * Holder idiom: the JVM initializes SingletonLoader only on the first getInstance call, and
     * class initialization is thread-safe, so the private constructor runs exactly once.
     */
    private static class SingletonLoader {
        private static final AorBTestHelper INSTANCE = new AorBTestHelper();
    }
    
    
    private HashMap<String, String> mExperiments = new HashMap<String,String>();
    
    //set this flag true to enable A/B test
    public static boolean ENABLED(){
        return false;
    }
    
    
    
    /**
     * Outer key is a test name, inner key a variation constant, value the label string. It is
     * filled only in the constructor and not modified by any method shown here.
     */
    private HashMap<String, HashMap<String, String>> mVariations = new HashMap<String, HashMap<String,String>>();
    
    private AorBTestHelper(){
        // Each double-brace block creates an anonymous HashMap subclass whose instance initializer
        // runs the puts. Because it is created inside the constructor, each map also holds a
        // reference to this AorBTestHelper.
        mVariations.put("HolidayCardPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultHolidayCardPriceA");
                put("baseline", "HolidayCardPriceA");
                put("variation1", "HolidayCardPriceB");
            }
        });
        
        mVariations.put("CanvasShipping", new HashMap<String, String>(){
            {
                put("default", "DefaultCanvasShipFree");
                put("baseline", "CanvasShipFree");
                put("variation1", "CanvasShipPaid");
            }
        });
        
        mVariations.put("PhotoBookPCU", new HashMap<String, String>(){
            {
                put("default", "DefaultPhotoBookPCUBaseline");
                put("baseline", "PhotoBookPCUBaseline");
                put("variation1", "PhotoBookPCUB");
            }
        });
        
        mVariations.put("TShirtPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultTShirtPriceA");
                put("baseline", "TShirtPriceA");
                put("variation1", "TShirtPriceB");
            }
        });
        
        mVariations.put("PillowPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultPillowPriceA");
                put("baseline", "PillowPriceA");
                put("variation1", "PillowPriceB");
            }
        });
        
        mVariations.put("PlatePrice", new HashMap<String, String>(){
            {
                put("default", "DefaultPlatePriceA");
                put("baseline", "PlatePriceA");
                put("variation1", "PlatePriceB");
            }
        });
        
        mVariations.put("FreeOrderSubmitButton", new HashMap<String, String>(){
            {
                put("default", "DefaultSubmitPayment");
                put("baseline", "SubmitPayment");
                put("variation1", "SubmitOrder");
            }
        });
        
        mVariations.put("WallFramePrice", new HashMap<String, String>(){
            {
                put("default", "DefaultWallframePriceA");
                put("baseline", "WallframePriceA");
                put("variation1", "WallframePriceB");
            }
        });
        
        mVariations.put("PosterPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultPosterPriceA");
                put("baseline", "PosterPriceA");
                put("variation1", "PosterPriceB");
            }
        });
        
        mVariations.put("TotePrice", new HashMap<String, String>(){
            {
                put("default", "DefaultTotePriceA");
                put("baseline", "TotePriceA");
                put("variation1", "TotePriceB");
            }
        });
        
        mVariations.put("Rewards", new HashMap<String, String>(){
            {
                put("default", "DefaultShown");
                put("baseline", "Shown");
                put("variation1", "Hidden");
            }
        });
        
        mVariations.put("NewUserELV2", new HashMap<String, String>(){
            {
                put("default", "DefaultShowELV");
                put("baseline", "ShowELV");
                put("variation1", "HideELV");
            }
        });
        
        // RushService is the one three-way test: baseline, variation1 and variation2 map to
        // ExpeditedShipping, RushServiceB and RushServiceC.
        mVariations.put("RushService", new HashMap<String, String>(){
            {
                put("default", "DefaultExpeditedShipping");
                put("baseline", "ExpeditedShipping");
                put("variation1", "RushServiceB");
                put("variation2", "RushServiceC");
            }
        });
        
        mVariations.put("MugPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultMugPriceA");
                put("baseline", "MugPriceA");
                put("variation1", "MugPriceB");
            }
        });
        
        mVariations.put("AcrylicPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultAcrylicPriceA");
                put("baseline", "AcrylicPriceA");
                put("variation1", "AcrylicPriceB");
            }
        });
        
        mVariations.put("DuplicatePrintsSCU", new HashMap<String, String>(){
            {
                put("default", "DefaultDuplicatePrintsSCUHidden");
                put("baseline", "DuplicatePrintsSCUHidden");
                put("variation1", "DuplicatePrintsSCUShown");
            }
        });
        
        mVariations.put("OrnamentPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultOrnamentPriceA");
                put("baseline", "OrnamentPriceA");
                put("variation1", "OrnamentPriceB");
            }
        });
        
        mVariations.put("JournalPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultJournalPriceA");
                put("baseline", "JournalPriceA");
                put("variation1", "JournalPriceB");
            }
        });
        
        mVariations.put("GroceryPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultGroceryPriceA");
                put("baseline", "GroceryPriceA");
                put("variation1", "GroceryPriceB");
            }
        });
        
        mVariations.put("PuzzlePrice", new HashMap<String, String>(){
            {
                put("default", "DefaultPuzzlePriceA");
                put("baseline", "PuzzlePriceA");
                put("variation1", "PuzzlePriceB");
            }
        });
        
        // The key is the spaced string from kABTestMoneyBackGuarantee, not a camel-case name like
        // the other tests.
        mVariations.put("Money Back Guarantee", new HashMap<String, String>(){
            {
                // This entry and SelectSizeAlerts both use "DefaultHidden" and "Hidden", so a
                // label alone does not identify which test it came from.
                put("default", "DefaultHidden");
                put("baseline", "Hidden");
                put("variation1", "Show");
            }
        });
        
        mVariations.put("SelectSizeAlerts", new HashMap<String, String>(){
            {
                put("default", "DefaultHidden");
                put("baseline", "Hidden");
                put("variation1", "Shown");
            }
        });
    }
    
    /**
     * Every caller gets the same instance, so mVariations and the home UI flag are shared across
     * the whole app.
     */
    public static AorBTestHelper getInstance(){
        return SingletonLoader.INSTANCE;
    }
    
    /**
     * The body is empty, so calling this on app creation changes no state and the Application
     * argument is not kept.
     */
    public void startOnAppCreate(final Application app){
       
    }
    
    
    /**
     * Returns false regardless of isWaitingLaunching or any other field.
     */
    public boolean needWaitingLaunch() {
        return false;
    }
	
    
    public void checkRunningExperiments(){
    }
    
    
    /**
     * Static setter that writes the class-level flag, not a field of the singleton, so it needs no
     * instance.
     */
    public static void setIsExperimentTimeout(boolean val)
    {
        isExperimentTimeout = val;
    }
    
    
    /**
     * Stored on the singleton, so a value set here is what every later isHomeUIABVeriationSet call
     * returns until it is set again.
     */
    public void setHomeUIABVeriationSet(boolean val) {
        this.isHomeUIABVeriationSet = val;
    }
    
    public boolean isHomeUIABVeriationSet()
    {
        return isHomeUIABVeriationSet;
    }
    

    /**
     * Returns the empty string whatever the state, so callers receive no test names from this
     * method.
     */
    public String getABTestNames(){
        String value = "";
        
        return value;
    }
    
    /**
     * Always returns the baseline label, even when other variations exist; e.g. "RushService"
     * gives "ExpeditedShipping", never RushServiceB or RushServiceC. testName must be a key of
     * mVariations: for "HomeUI" the outer get returns null and the chained get throws
     * NullPointerException.
     */
    public String getABTestVariations(String testName){
        return mVariations.get(testName).get("baseline");
    }
    
    
    /**
     * Builds a new json-simple JSONObject on each call, so callers can modify the result without
     * affecting later calls. Ten types get fixed labels and fifteen get the baseline label of the
     * matching test. json-simple's JSONObject extends a raw HashMap, which is why put accepts
     * these String pairs without generics.
     */
    public JSONObject getUpsellTypeJsonObject() {
        JSONObject temp = new JSONObject();
        
        
        temp.put(kABTypeFrameSize, "FrameSize5x7");
        temp.put(kABTypeFramePrice, "FramePriceB");
        temp.put(kABTypeEaselPrice, "EaselPriceB");
        temp.put(kABTypeGiftBoxPrice, "GiftBoxPriceB");
        temp.put(kABTypeGiftBoxShoppingCartPrice, "GiftBoxShoppingCartShown");
        temp.put(kABTypeFrameColors, "FrameColorsMulti");
        temp.put(kABTypeFrameUIStyle, "FrameUIFinalizeShown");
        temp.put(kABTypeEaselUIStyle,"EaselUIFinalizeShown");
        // Calls go through getInstance, which returns this same singleton, so each lookup reads
        // this object's mVariations; e.g. this entry becomes "holidaycard_price" mapped to
        // "HolidayCardPriceA".
        temp.put(kABTypeHolidayCardPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestHolidayCardPrice));
        temp.put(kABTypeHolidayCardUI, "HolidayCardUIFinalizeShown");
        temp.put(kABTypeCanvasShipping, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestCanvasShipping));
        temp.put(kABTypePhotoBookPCU, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPhotoBookPCU));
        temp.put(kABTypeTShirtPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestTShirtPrice));
        temp.put(kABTypePillowPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPillowPrice));
        temp.put(kABTypePlatePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPlatePrice));
        temp.put(kABTypeWallFramePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestWallFramePrice));
        temp.put(kABTypePosterPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPosterPrice));
        temp.put(kABTypeTotePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestTotePrice));
        temp.put(kABTypeMugPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestMugPrice));
        temp.put(kABTypeAcrylicPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestAcrylicPrice));
        temp.put(kABTypeOrnamentPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestOrnamentPrice));
        temp.put(kABTypeJournalPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestJournalPrice));
        temp.put(kABTypeGroceryPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestGroceryPrice));
        temp.put(kABTypePuzzlePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPuzzlePrice));
        // mVariations has no photo tiles test, so this label is written as a fixed value instead
        // of being looked up.
        temp.put(kABTypePhotoTiles, "DefaultPhotoTilesPCUA");

        return temp;
    }
    
    
    /**
     * Returns true for any name, including names with no mVariations entry, which agrees with
     * getABTestVariations always reporting the baseline.
     */
    public boolean isDefaultVariationBaseline(String aTestName){
        return true;
    }
    
    public boolean isVariationBaseline(String aTestName){
        return true;
    }
    
    /**
     * The B and C checks return false for any name, so for any test exactly one of the baseline, B
     * and C predicates reports true.
     */
    public boolean isVariationB(String aTestName){
        return false;
    }
    
    public boolean isVariationC(String aTestName){
        return false;
    }

    /**
     * The tracking and user-attribute methods from here to the end have empty bodies. The amounts,
     * counts and flags they receive are neither stored nor sent, so they can be called at any
     * point with no effect.
     */
    public static void trackFreeTilePurchase(Number amountCents){
    }
    
    
    public static void track4x6PhotoCount(){
    }
    
    public static void track5x7PhotoCount(){
    }
    
    public static void track10PhotosPurchasePaid(Number purchaseAmountCents){
    }
    
    public static void track10PhotosPurchaseFree(){
    }
    
    public static void trackLess10PhotosPurchase(Number purchaseAmountCents){
    }
    
    public static void track10PhotosPurchaseTotal(Number purchaseAmountCents){
    }
    
    public static void trackPhotoSelectedCount(Number count){
    }
    
    public static void trackPhotoCountInCart(Number count){
    }
    
    public static void trackPhotoSelected(){
    }
    
    public static void trackUserRegisteredFromAll(){
    }
    

    public static void trackUserRegisteredByFacebook(){
    }

    public static void trackUserRegisteredByGoogle(){
    }

    public static void trackUserRegisteredBySignUp(){
    }

    public static void trackFacebookSignUps(){
    }
    
    public static void trackGoogleSignUps(){
    }
    
    
    public static void trackPurchaseByUser(boolean freePurchase, Number value){
    }
    
    public static void trackPurchaseForHomeAB(Number value){
    }
    
    public static void trackPurchase(Number value){
    }
    
    public static void trackCanvasPurchase(Number purchaseAmount){

    }
    
    public static void trackFrameUpsellPurchase(Number purchaseAmount){
    }
    
    public static void trackEaselUpsellPurchase(Number purchaseAmount){
    }
    
    public static void trackGiftBoxUpsellPurchase(Number purchaseAmount){

    }
    
    public static void trackGiftBoxUpsellShoppingCartPurchase(Number purchaseAmount){
    }
    
    public static void trackSignPageDisplayed(){
    }
    
    public static void trackPurchasePaidOrderForNewUser(Number purchaseAmount){
    }
    
    public static void trackPurchaseFreeOrderForNewUser(){
    }
    
    public static void trackPurchaseFreeOrder(){
    }

    public static void trackPurchaseNOFreeOrder(Number purchaseAmount){
    }
    
    public static void trackHolidayCardPurchase(Number purchaseAmount){
    }
    
    public static void trackHolidayCardPurchaseForScreen0(Number purchaseAmount){

    }
    
    public static void trackWallFramePurchase(Number purchaseAmount){
    }
    
    public static void trackPlatePurchase(Number purchaseAmount){
    }
    
    public static void trackPillowPurchase(Number purchaseAmount){
    }
    
    public static void trackTShirtPurchase(Number purchaseAmount){
    }
    
    public static void trackPosterPurchase(Number purchaseAmount){
    }
    
    public static void trackTotePurchase(Number purchaseAmount){
    }
    
    public static void trackMugPurchase(Number purchaseAmount){
    }
    
    public static void setUserToggleShown(boolean shown){
        
    }
    
    public static void setUserReturningCustomer(boolean val){
    }
    
    public static void trackNewUserSession(){
    }
    
    public static void trackNewUserELVPurchase(Number value){
    }
    
    
    public static void setUserAttributes() {
 
    }
    
    /**
     * Overloads are chosen by argument list: trackEvent(String) versus trackEvent(String, Number),
     * and trackPurchase(Number) versus trackPurchase(String, Number) below.
     */
    public static void trackEvent(String event) {

    }
    
    public static void trackEvent(String event, Number value) {

    }
    
    public static void trackPurchase(String event, Number value) {
        
    }
    
    
    public static void trackAccountCreated(){
        
    }
}
