/*
 * Holds app-wide upsell state for a single shared manager: where the current upsell flow came
 * from, the product being offered, the list of deals still shown and those already taken, and
 * several display flags for the deals screens. The pending-upsell flag, the original order id, the
 * deeplink deals flag and the saved deals JSON are written to AppPreferences. Runtime fields live
 * only in memory on the shared instance. Changing the source through setUpsellFrom also sets the
 * cart type and resets the display flags. Deals are rebuilt through UpsellProductRegistry after
 * cleanMyDeals empties the lists, and a no-upsell checkout call clears the pending state only when
 * the server reports success.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.facedetection.FaceDetectionManager;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.BackgroundTask;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtained only through getInstance; the constructor is private, so all screens share one set of
 * fields.
 */
public class UpsellManager {

    /**
     * Each source carries a mode string, and isFromDeeplink, isFromDrawer and isNormal test that
     * string rather than the constant. For example, DEALS_FROM_DEEPLINK has mode "drawer", so
     * isFromDrawer returns true for it.
     */
    public static enum UpsellSource{
        DEALS_FROM_DRAWER("drawer"),
        DEALS_FROM_DEEPLINK("drawer"),
        PCU_FROM_DEEPLINK("deeplink"),
        PCU_FROM_DRAWER("deeplink"),
        NORMAL("normal"),
        NORMAL_DEALS("normal"),
        NORMAL_POST_PCU("normal");

        /**
         * One of "drawer", "deeplink" or "normal"; setUpsellFrom maps it to a cart type.
         */
        private String mode;

       private UpsellSource(String mode){
            this.mode = mode;
        }

        /**
         * Tests the constants themselves, so NORMAL_DEALS counts as a deals source even though its
         * mode is "normal".
         */
        public static boolean isDeals(UpsellSource me) {
           return DEALS_FROM_DEEPLINK == me
                   || DEALS_FROM_DRAWER == me
                   || NORMAL_DEALS == me;
        }

        public static boolean isFromDeeplink(UpsellSource me) {
            return "deeplink".equals(me.mode);
        }

        public static boolean isFromDrawer(UpsellSource me) {
            return "drawer".equals(me.mode);
        }
        public static boolean isNormal(UpsellSource me) {
            return "normal".equals(me.mode);
        }

        /**
         * Like isDeals, tests constants, so NORMAL_POST_PCU is a PCU source with mode "normal".
         */
        public static boolean isPCU(UpsellSource me) {
            return PCU_FROM_DEEPLINK == me
                    || PCU_FROM_DRAWER == me
                    || NORMAL_POST_PCU == me;
        }

        public String getMode() {
            return mode;
        }
    }

    public static enum UpsellOrderType{
        NEW_ORDER,
        SPLIT_FIRST_ORDER,
        NORMAL_ORDER;
    }

    /**
     * Chosen from the "mydealsAbtest" value; VARIATION_A turns the deals list off in
     * isMyDealsEnable.
     */
    public static enum MyDealsVariation{
        VARIATION_A,
        VARIATION_B,
        VARIATION_C
    }

    private static final String TAG = UpsellManager.class.getSimpleName();

    private String defKey;
    private String originalOrderId;
    private String myDealsPhotoUrl = null;
    private String poUrlFromLastCheckout;
    /**
     * Static, so it is shared by every use of the class even though setProduct assigns it through
     * this.
     */
    private static ProductCheckoutManager.PRODUCT product;
    private UpsellProductRegistry.UpsellProduct productInfo;
    /**
     * Created lazily by getMyDealsLruCache and dropped by cleanMyDeals, so its capacity is fixed
     * by the deal count at creation time.
     */
    private static LruCache<String, Object> myDealsLruCache;

    /**
     * Stays null until setMyDealsVariation runs; null is not VARIATION_A, so isMyDealsEnable then
     * goes on to check the list.
     */
    private MyDealsVariation myDealsVariation;
    private boolean showMyDealsAfterPcuNoThanks = true;
    private boolean showMyDealsAfterPbPcuClick = false;

    private CleanUpsellItemListener cleanUpsellItemListener;


    private boolean payAgain = false;
    private FPFaceResult faceResult;
    /**
     * Deals still offered; removeMyDealsItem takes entries out of it and records them in
     * removedMyDeals.
     */
    private ArrayList<UpsellProductRegistry.UpsellProduct> myDeals = new ArrayList<>();
    /**
     * Deals the user has taken; never holds duplicates, and getAllCheckoutPCUs builds the checkout
     * list from it.
     */
    private ArrayList<UpsellProductRegistry.UpsellProduct> removedMyDeals = new ArrayList<>();


    /**
     show my deals overlay
     */
    private boolean showMyDealsOverlay = true;

    /**
     * Show my deals banner.
     */
    private boolean showMyDealsBanner = false;

    /**
     * Shows the my deals theme - either normal or holiday theme.
     */
    private boolean holidayTheme = false;

    /**
     * Show my deals sales banner.
     */
    private boolean showMyDealsSalesBanner = true;

    private boolean fromMyDeals = false;

    /**
     * Only the item id is kept, so getSelectedCartItem always reads the cart's current item.
     */
    private String selectedCartItemId = null;

    private static UpsellManager instance;

    private boolean splitNewOrder = false;

    /**
     * Changed only through setUpsellFrom, which keeps the cart type and display flags in step with
     * it.
     */
    private UpsellSource upsellFrom = UpsellSource.NORMAL;


    private UpsellManager(){

    }

    /**
     * Lazy creation on first call; later calls return the same object.
     */
    public static UpsellManager getInstance() {
        if (instance == null) {
            instance = new UpsellManager();
        }
        return instance;
    }

    /**
     * Refilters at once, so gift box express shipping deals disappear as soon as the split flag is
     * set.
     */
    public void setSplitNewOrder(boolean value){
        splitNewOrder = value;
        filterMyDealsItems();
    }

    public boolean isSplitNewOrder(){
        return splitNewOrder;
    }

    /**
     * Removes a deal only when the split flag is set and its first sku is the gift box
     * "exp_shipping_up" key. Returns true when at least one deal was removed.
     */
    public boolean filterMyDealsItems(){
        boolean diff = false;
        for(int i=0;i<myDeals.size();i++){
            UpsellProductRegistry.UpsellProduct info = myDeals.get(i);
            if(isSplitNewOrder() && isGiftBoxExpShipping(null,info)){
                myDeals.remove(info);
                diff = true;
            }
        }
        return diff;
    }

    /**
     * Checks run in order. A "deeplink" mode source is always NEW_ORDER. A "drawer" mode source is
     * NEW_ORDER when no original order id is stored. Otherwise the split flag gives
     * SPLIT_FIRST_ORDER. For example, DEALS_FROM_DRAWER with order id "X" and the split flag set
     * yields SPLIT_FIRST_ORDER.
     */
    public UpsellOrderType getUpsellOrderType(){
        if(UpsellSource.isFromDeeplink(getUpsellFrom()))
            return UpsellOrderType.NEW_ORDER;
        else if(UpsellSource.isFromDrawer(getUpsellFrom()) && TextUtils.isEmpty(getOriginalOrderId()))
            return UpsellOrderType.NEW_ORDER;
        else if(isSplitNewOrder())
            return UpsellOrderType.SPLIT_FIRST_ORDER;
        else
            return UpsellOrderType.NORMAL_ORDER;
    }

    /**
     * Given the order of checks in getUpsellOrderType, this holds only for "drawer" mode sources
     * that have a stored original order id and the split flag set.
     */
    public boolean isSplitFirstOrderFromDrawer(){
        return getUpsellOrderType() == UpsellOrderType.SPLIT_FIRST_ORDER
                && (UpsellSource.isFromDrawer(getUpsellFrom())
                    || UpsellSource.isFromDeeplink(getUpsellFrom()));
    }

    public void addMyDealsItem(UpsellProductRegistry.UpsellProduct info){
        myDeals.add(info);
    }

    /**
     * Clears only the selected cart item; the deals lists and flags stay as they are.
     */
    public void cleanInstanceState(){
        selectedCartItemId = null;
    }

    /**
     * Persisted, so the pending state outlives the process and hasRemainPCUs can see it after a
     * restart.
     */
    public void enterUpsellMode(){
        setOrderPendingUpsell(true);
    }

    /**
     * Clears both the persisted flag and the stored order id, so hasRemainPCUs returns false
     * afterwards. Also drops the item listener and the selected item.
     */
    public void leaveUpsellMode(){
        Logger2.logDebug(TAG, "leaveUpsellMode");
        setOrderPendingUpsell(false);
        setOriginalOrderId(null);
        cleanUpsellItemListener = null;
        cleanInstanceState();
    }

    /**
     * The server call is made only when an order is still pending upsell; otherwise the callback
     * is never invoked.
     */
    public void notifyNoUpsellAndClearIfSuccess(final UpsellCallback callback) {
        Logger2.logDebug(TAG, "notifyNoUpsellAndClearIfSuccess");
        final String oriInfo = getOriginalOrderId();
        if (hasRemainPCUs()) {
            requestResetPay(callback, oriInfo);
        }

        Logger2.logDebug("==================", "notifyNoUpsellAndClearIfSuccess");
    }

    /**
     * Starts from a copy of the taken deals and appends the current product info only if it is not
     * already among them. The result is taken deals plus the current product, without duplicates.
     */
    public ArrayList<UpsellProductRegistry.UpsellProduct> getAllCheckoutPCUs() {
        ArrayList<UpsellProductRegistry.UpsellProduct> infos = new ArrayList<>(removedMyDeals);
        if (productInfo != null && !removedMyDeals.contains(productInfo)) {
            infos.add(productInfo);
        }
        return infos;
    }

    public UpsellSource getUpsellFrom() {
        return upsellFrom;
    }

    /**
     * A null argument does nothing. Otherwise it resets the cart total, records the deal as taken,
     * updates the deals list, removes cart PCU items of the current product's type and clears the
     * item cache that matches the deal's first sku.
     */
    public void removeMyDealsItem(final UpsellProductRegistry.UpsellProduct selectedInfo){
        if (selectedInfo == null) {
            return;
        }

        // Turns the sales banner off only when the flow was entered from the deals screen.
        if (fromMyDeals){
            setShowMyDealsSalesBanner(false);
        }

        Cart.getInstance().resetTotalPrice();
        if (!removedMyDeals.contains(selectedInfo)) {
            removedMyDeals.add(selectedInfo);
        }
        // Matches by type, not identity, so any deal of the same type as the selected one is
        // affected.
        for (UpsellProductRegistry.UpsellProduct info : myDeals) {
            if (info.getType() == selectedInfo.getType()) {
                myDeals.remove(info);
                // With no current product or a gift box product the matching deal is dropped. For
                // any other product it is removed and appended again, which moves it to the end of
                // the list.
                if (product == null || ProductCheckoutManager.PRODUCT.UPSELL_GIFT_BOX == product){
                } else{
                    myDeals.add(info);
                }
                // Stops iterating right after the list is changed, so the loop never advances an
                // iterator over a list it has just modified.
                break;
            }
        }

        // remove current
        if(null != product) {
            // Clears cart PCU items for the previous product's type before the caches for the new
            // deal are cleared.
            Cart.getInstance().removeUpsellItemsPCU(UpsellProductRegistry.productConvertToType(product));
        }

        // Only the first sku's key decides which item cache is cleared; a deal with no skus clears
        // none.
        List<UpsellProductRegistry.UpsellSku> skus = selectedInfo.getSkus();
        if (skus != null && skus.size() > 0) {
            if (UpsellProductRegistry.getInstance().isMugUpsellType(skus.get(0).getKey())) {
                MugItemCache.getInstance().clearMugItems();
            }
            if (UpsellProductRegistry.getInstance().isPillowUpsellType(skus.get(0).getKey())) {
                PillowItemCache.getInstance().clearPillowItems();
            }
            if (UpsellProductRegistry.getInstance().isJournalUpsellType(skus.get(0).getKey())) {
                JournalItemCache.getInstance().clearJournalItems();
            }

        }
    }

    /**
     * Reads the first sku's key; a deal with no sku list or an empty one throws inside the try and
     * yields false.
     */
    private boolean isGiftBoxExpShipping(ProductCheckoutManager.PRODUCT pcuProduct,UpsellProductRegistry.UpsellProduct myDealsInfo){
        if(myDealsInfo != null){
            try{
                String key = myDealsInfo.getSkus().get(0).getKey();
                return UpsellProductRegistry.getInstance().isGiftBoxUpsellType(key)
                        &&  (key.equals("exp_shipping_up"));
            }catch (Exception e){

            }
        }
        return false;
    }

    /**
     * Calls preExecute before the request and afterExecute with the server JSON after it, on both
     * success and failure. Only success ends upsell mode.
     */
    private void requestResetPay(final UpsellCallback callback, String orderId) {
        Logger2.logDebug(TAG, "request_ResetPay");
        if (callback != null) {
            callback.preExecute();
        }
        FreePrintsAPI.getsInstance().noUpsellCheckout(orderId, new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject object) {
                Logger2.logDebug(TAG, object.toString());
                if (callback != null) {
                    callback.afterExecute(object);
                }
            }

            @Override
            public void onSuccess(JSONObject object) {
                // Runs before the callback, so the callback already sees the cleared upsell state.
                leaveUpsellMode();
                if (callback != null) {
                    callback.afterExecute(object);
                }
            }
        });
    }

    /**
     * Defaults to false when the flag was never written.
     */
    private boolean isOrderPendingUpsell() {
        return AppPreferences.instance().getBoolean("order_pending_upsell", false);
    }

    private void setOrderPendingUpsell(boolean b) {
        AppPreferences.instance().putBoolean("order_pending_upsell", b);
    }

    /**
     * Keeps the in-memory id and the stored id in step; a null id removes the stored key instead
     * of saving it.
     */
    public void setOriginalOrderId(String id) {
        originalOrderId = id;
        if (id == null) {
            AppPreferences.instance().remove("upsell_order_id");
        } else {
            AppPreferences.instance().putString("upsell_order_id", originalOrderId);
        }
    }

    /**
     * Gets the upsell order id.
     *
     * @return the upsell order id
     */
    public String getOriginalOrderId() {
        // The in-memory value wins; the stored value is used after a restart, when the field is
        // still null.
        if (originalOrderId != null) {
            return originalOrderId;
        }
        // Returns an empty string, not null, when no id was ever stored.
        return AppPreferences.instance().getString("upsell_order_id", "");
    }

    /**
     * Both a non-empty order id and the persisted pending flag are required.
     */
    public boolean hasRemainPCUs() {
        return !TextUtils.isEmpty(getOriginalOrderId()) && isOrderPendingUpsell();
    }

    public boolean isPayAgain() {
        return payAgain;
    }

    public void setPayAgain(boolean payAgain) {
        this.payAgain = payAgain;
    }

    /**
     * TemplateManager.configParam runs only after both the product and its info are assigned.
     */
    public void setProduct(ProductCheckoutManager.PRODUCT product, UpsellProductRegistry.UpsellProduct info) {
        this.product = product;
        this.productInfo = info;
        // Called on every product change, including through the three-argument overload.
        TemplateManager.getInstance().configParam();
    }

    /**
     * The default key is assigned after setProduct, so it is not yet set while configParam runs.
     */
    public void setProduct(ProductCheckoutManager.PRODUCT product, UpsellProductRegistry.UpsellProduct info, String defKey){
        setProduct(product,info);
        this.defKey = defKey;
    }

    public ProductCheckoutManager.PRODUCT getProduct() {
        return product;
    }

    public UpsellProductRegistry.UpsellProduct getProductInfo() {
        return productInfo;
    }

    /**
     * Null when no product info is set.
     */
    public String getUpSellSize() {
        return productInfo != null ? productInfo.getSize() : null;
    }

    public String getPOUrlfromLastCheckout() {
        return poUrlFromLastCheckout;
    }

    public void setPOUrlfromLastCheckout(String value) {
        poUrlFromLastCheckout = value;
    }

    /**
     * Returns true when any one of the registry's product type checks accepts the given type
     * string.
     */
    public boolean isSupportedUpsells(String prodType){
        return UpsellProductRegistry.getInstance().isGiftBoxUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isFrameUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isEaselUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isCanvasUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isPhotoBookUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isTShirtUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isPillowUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isPlateUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isWallFrameUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isPosterUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isToteUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isMugUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isAcrylicUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isOrnamentUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isJournalUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isGroceryUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isPuzzleUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isHolidayCardUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isPhotoBookGifUpsellType(prodType)
                || UpsellProductRegistry.getInstance().isPhotoTileUpsellType(prodType);
    }

    public String getDefKey(){
        return defKey;
    }

    /**
     * Persisted. Nothing in this class writes it back to false, so once set it stays set across
     * launches.
     */
    public void setDeeplinkedMyDeals(){
        AppPreferences.instance().putBoolean("show_my_deals_from_deeplink", true);
    }

    private boolean isShowMyDealsFromDeeplink(){
        return AppPreferences.instance().getBoolean("show_my_deals_from_deeplink", false);
    }


    //mydeals from drawer

    public void setMyDealsVariation(JSONObject myDealsFromDrawer){
        // The comparison ignores case, and a missing key or an unknown value falls back to
        // VARIATION_A. For example, "b" gives VARIATION_B and "D" gives VARIATION_A.
        String mode = myDealsFromDrawer.optString("mydealsAbtest", "A");
        if (mode.equalsIgnoreCase("A")) {
            myDealsVariation = MyDealsVariation.VARIATION_A;
        } else if (mode.equalsIgnoreCase("B")) {
            myDealsVariation = MyDealsVariation.VARIATION_B;
        } else if (mode.equalsIgnoreCase("C")) {
            myDealsVariation = MyDealsVariation.VARIATION_C;
        } else {
            myDealsVariation = MyDealsVariation.VARIATION_A;
        }


        // Missing keys keep the same defaults as the field initialisers: true for after-PCU "no
        // thanks" and false for after a photo book PCU click.
        showMyDealsAfterPcuNoThanks = myDealsFromDrawer.optBoolean("mydealsShowAfterPcuNoThanks", true);
        showMyDealsAfterPbPcuClick = myDealsFromDrawer.optBoolean("mydealsShowAfterPbPcuClick", false);
    }
    public MyDealsVariation getMyDealsVariation(){
        return myDealsVariation;
    }

    public void setFaceResult(FPFaceResult value){
        faceResult = value;
    }

    public FPFaceResult getFaceResult(){
        return faceResult;
    }

    /**
     * Saves nothing while no app instance exists; a null object removes the saved entry.
     */
    private void saveMyDealsFromDrawerInfo(JSONObject jsonObject) {
        if (PurpleRainApp.getLastInstance() == null) {
            return;
        }

        if (jsonObject == null) {
            AppPreferences.instance().remove("MyDealsFromDrawerInfo_json");
        } else {
            AppPreferences.instance()
                    .putString("MyDealsFromDrawerInfo_json", jsonObject.toString());
        }
    }

    /**
     * When nothing is saved or the saved text is not valid JSON, parsing throws and null is
     * returned.
     */
    public JSONObject loadMyDealsFromDrawerInfo() {
        try {
            return new JSONObject(AppPreferences.instance().getString("MyDealsFromDrawerInfo_json", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Saves only the inner "mydeals" object, then forwards the full response. A success response
     * without that object is passed to the caller as a failure.
     */
    public void requestMyDealsList(final FreePrintsAPI.APICallBack callback) {
        FreePrintsAPI.getsInstance().getMyDealsList(new FreePrintsAPI.APICallBack() {
            @Override
            public void onFailed(JSONObject object) {
                Logger2.logDebug("==========", object == null ? "" : object.toString());
                if (callback != null) {
                    callback.onFailed(object);
                }
            }

            @Override
            public void onSuccess(JSONObject object) {

                JSONObject mydeal = object.optJSONObject("mydeals");
                if(mydeal != null) {
                    saveMyDealsFromDrawerInfo(mydeal);
                    if (callback != null) {
                        callback.onSuccess(object);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onFailed(object);
                    }
                }
            }
        });
    }

    /**
     * Empties all deal state first, then has the registry build deals from the "mydeals" array,
     * and marks the source as NORMAL_DEALS. Marking the source also resets the display flags.
     */
    public void setMyDealsFromUpsell(JSONObject jsonObj) {
        getInstance().cleanMyDeals();
        JSONArray upsellIdsArray = jsonObj.optJSONArray("mydeals");
        UpsellProductRegistry.getInstance().createMyDeals(upsellIdsArray);
        setUpsellFrom(UpsellSource.NORMAL_DEALS);
    }

    /**
     * Does nothing unless the saved drawer info holds a non-empty "list". The source, photo URL,
     * face lookup and theme are set only when the deals list is non-empty after the registry has
     * built it.
     */
    public void setMyDealsFromDrawer(){
        JSONObject jsonObj = loadMyDealsFromDrawerInfo();
        if (jsonObj == null || jsonObj.optJSONArray("list") == null
                || jsonObj.optJSONArray("list").length() <= 0) {
            return;
        }
        getInstance().cleanMyDeals();
        JSONArray upsellIdsArray = jsonObj.optJSONArray("list");
        UpsellProductRegistry.getInstance().createMyDeals(upsellIdsArray);

        // setUpsellFrom resets the display flags here, before the theme is applied below.
        if(myDeals.size() > 0){
            setUpsellFrom(UpsellSource.DEALS_FROM_DRAWER);
            myDealsPhotoUrl = jsonObj.optString("photoUrl");
            try {
                // The face result is assigned when the task's doInBackground finishes, so
                // getFaceResult may still return the earlier value until then.
                new BackgroundTask() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void doInBackground() {
                        setFaceResult(FaceDetectionManager.getsInstance().getEyeCenterSync(myDealsPhotoUrl));
                    }

                    @Override
                    protected void onPostExecute() {
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any theme other than "holiday", compared without case, including a missing one,
            // gives the normal theme.
            String theme = jsonObj.optString("mydeals_theme", "normal");
            getInstance().setMyDealsTheme(theme.equalsIgnoreCase("holiday"));
        }
    }

    public void setCleanChoseUpsellListener(CleanUpsellItemListener listener){
        this.cleanUpsellItemListener = listener;
    }

    /**
     * Does nothing when no listener is registered, for example after leaveUpsellMode.
     */
    public void cleanSelectedItem(){
        if(cleanUpsellItemListener != null) {
            cleanUpsellItemListener.cleanSelectedUpsellItem();
        }
    }

    public void resetUpsellFrom() {
        setUpsellFrom(UpsellSource.NORMAL);
    }

    /**
     * Besides both lists, resets the split flag and fromMyDeals and discards the LRU cache. The
     * next getMyDealsLruCache call then builds a new cache sized to the new deals.
     */
    public void cleanMyDeals() {
        if (myDeals != null) {
            myDeals.clear();
        }
        if (removedMyDeals != null) {
            removedMyDeals.clear();
        }
        splitNewOrder = false;
        if(myDealsLruCache != null){
            myDealsLruCache.evictAll();
            myDealsLruCache = null;
        }
        fromMyDeals = false;
        // Only a hint to the runtime that collection may run.
        System.gc();
    }

    public String getMyDealsPhotoUrl(){
        return myDealsPhotoUrl;
    }

    /**
     * Drawer and deeplink sources never show the overlay, whatever the flag says.
     */
    public boolean isShowMyDealsOverlay() {
        if(UpsellSource.isFromDrawer(getUpsellFrom()) || UpsellSource.isFromDeeplink(getUpsellFrom())){
            return false;
        }
        return showMyDealsOverlay;
    }

    public boolean isShowMyDealsBanner() {
        if(UpsellSource.isFromDrawer(getUpsellFrom()) || UpsellSource.isFromDeeplink(getUpsellFrom())){
            return false;
        }
        return showMyDealsBanner;
    }

    public void setShowMyDealsOverlay(boolean showOverlay) {
        showMyDealsOverlay = showOverlay;
    }

    public void setShowMyDealsBanner(boolean showBanner) {
        showMyDealsBanner = showBanner;
    }

    public void setMyDealsTheme(boolean holidayTheme) {
        this.holidayTheme = holidayTheme;
    }

    public boolean isHolidayTheme() {
        return holidayTheme;
    }

    /**
     * Returns a copy, so callers cannot change the manager's own list.
     */
    public ArrayList<UpsellProductRegistry.UpsellProduct> getMyDeals() {
        if (myDeals != null && myDeals.size() > 0) {
            return new ArrayList(myDeals);
        }
        return new ArrayList<>();
    }

    public boolean isMydealsShowAfterPcuNoThanks() {
        return showMyDealsAfterPcuNoThanks;
    }

    public boolean isMydealsShowAfterPbPcuClick() {
        return showMyDealsAfterPbPcuClick;
    }

    public String getMyDealsSalesBanner() {
        return RemoteConfig.getMyDealsSalesBanner();
    }

    public boolean isShowMyDealsSalesBanner() {
        return showMyDealsSalesBanner;
    }

    public void setShowMyDealsSalesBanner(boolean showFromDrawer) {
        showMyDealsSalesBanner = showFromDrawer;
    }

    public void setFromMyDeals(boolean isFromMyDeals){
        this.fromMyDeals = isFromMyDeals;
    }

    /**
     * Puts the sales banner back to the remote config setting, shows the overlay, hides the banner
     * and clears fromMyDeals. The theme is left unchanged.
     */
    public void resetAllStatus(){
        setShowMyDealsSalesBanner(RemoteConfig.displayMyDealsSalesBanner());
        getInstance().setShowMyDealsOverlay(true);
        getInstance().setShowMyDealsBanner(false);
        setFromMyDeals(false);
    }

    /**
     * Every source change also resets the display flags through resetAllStatus.
     */
    public void setUpsellFrom(UpsellSource upsellFrom) {
        this.upsellFrom = upsellFrom;
        // Uses the mode string. "drawer" maps to MyDealFromDrawer and "deeplink" to
        // PCUFromDeekLink, and "normal" falls through to NormalPrint. For example, PCU_FROM_DRAWER
        // has mode "deeplink", so it sets PCUFromDeekLink.
        Cart.CartHolder.setCurrentCartType(upsellFrom.mode.equals("drawer") ? Cart.CartType.MyDealFromDrawer : upsellFrom.mode.equals("deeplink") ? Cart.CartType.PCUFromDeekLink : Cart.CartType.NormalPrint);
        resetAllStatus();
    }

    /**
     * VARIATION_A turns deals off before any filtering. Otherwise the list is filtered for split
     * orders first, so the answer reflects the current split flag.
     */
    public boolean isMyDealsEnable(){
        if(getMyDealsVariation() == MyDealsVariation.VARIATION_A){
            return false;
        }
        filterMyDealsItems();
        return myDeals != null && myDeals.size() > 0;
    }

    /**
     * Requires a logged-in account and a saved drawer list with at least one entry. Then the
     * persisted deeplink flag alone is enough; without it the account setting decides.
     */
    public boolean showMyDealsFromDrawer() {
        if (Account.hasLogin()) {
            JSONObject json = loadMyDealsFromDrawerInfo();
            if (json != null && json.optJSONArray("list") != null
                    && json.optJSONArray("list").length() > 0) {
                if (isShowMyDealsFromDeeplink()) {
                    return true;
                } else {
                    return Account.isMyDealsFromDrawerEnabled();
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null item leaves the earlier selection in place.
     */
    public void setSelectedCartItem(Cart.CartItem item) {
        if (item != null) {
            selectedCartItemId = item.getItemID();
        }
    }

    public Cart.CartItem getSelectedCartItem() {
        Cart.CartItem item = null;
        if (selectedCartItemId != null) {
            item = Cart.getInstance().getItemByItemID(selectedCartItemId);
        }
        return item;
    }

    /**
     * Capacity is the current deal count, or 10 when there are no deals. For example, 3 deals give
     * a cache that holds at most 3 entries until cleanMyDeals discards it.
     */
    public LruCache<String, Object> getMyDealsLruCache(){
        if(myDealsLruCache == null){
            myDealsLruCache = new LruCache<String, Object>(myDeals != null && myDeals.size() > 0 ? myDeals.size() : 10);
        }
        return myDealsLruCache;
    }

    /**
     * True when the current product info's first sku is the gift box "exp_shipping_up" key.
     */
    public boolean isSplitOrderDisabled(ProductCheckoutManager.PRODUCT pcuProduct){
        boolean disabledAutoSplitOrder = isGiftBoxExpShipping(pcuProduct,productInfo);
        return disabledAutoSplitOrder;
    }


    /**
     * preExecute runs before the network request; afterExecute receives the response JSON on both
     * success and failure.
     */
    public static interface UpsellCallback {
        void preExecute();

        void afterExecute(JSONObject result);
    }

    /**
     * This class only calls cleanSelectedUpsellItem, and only through cleanSelectedItem.
     */
    public static interface CleanUpsellItemListener{
        void cleanSelectedUpsellItem();
        void checkoutEnable(boolean enable);
    }

}
