/*
 * Keeps one process-wide holiday card cart in memory and mirrors it to disk and preferences: card
 * items keyed by template id, the photos they point to by item id, the server cart id with its
 * cookie, the shipping address and the last edited template. Editing calls such as updateText,
 * updatePhoto or updateDieCutId each find or create the card item for a template, change it, add
 * it to the list and rewrite its JSON file. addCardItemFromJson and addPhotoItemFromJson rebuild
 * items from those files. Cache files sit in a folder named after the cart id, so the id must be
 * set or restored before items are saved or loaded. toPostParams turns the selected card item plus
 * address and pricing flags into request parameters, and the Parcelable methods write and read
 * part of the state in one fixed order.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.AddressFields;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.FreePrintsRequestSender;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.PriceTable;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.planetart.fpes.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HolidayCardCart
 * 贺卡单 cart
 */

@SuppressLint("NewApi")
public class HolidayCardCart implements Parcelable {

    /**
     * Written first by writeToParcel; the parcel constructor reads this int and discards it, so it
     * only keeps the field order aligned.
     */
    public static final int VERSION = 1;

    static public String cartCacheSubFolder = "/HolidayCardItems/";

    /**
     * Lazily created singleton returned by getInstance; clear() sets it back to null so the next
     * getInstance builds a fresh cart from preferences.
     */
    private static HolidayCardCart _cart = null;
    /**
     * Application context used to resolve the cache folder for card and photo files.
     */
    private PurpleRainApp context;

    /**
     * Card items, at most one per template id through the find-or-create update methods; adds and
     * removals lock on this vector, and getItems hands out a copy.
     */
    private Vector<CardItem> items;
    /**
     * Photos referenced by card items; a CardItem stores only the photo's itemID and resolves it
     * here through getPhotoItemByItemId.
     */
    private Vector<PhotoItem> photoItems;
    /**
     * Order subtotal supplied by callers and sent unchanged as the "subtotalorg" request
     * parameter.
     */
    private double subTotalOrg;
    /**
     * Server cart id; empty until one is restored or created, and also the name of the cache
     * subfolder for all item files.
     */
    private String guid = "";
    /**
     * Cookie paired with the cart id, saved and restored with it and sent as "cart_cookie".
     */
    private String cart_cookie;

    /**
     * Keys are the Cart.*Key constants; toPostParams renames them to the kShipAddr* names below
     * when it builds the request JSON.
     */
    private HashMap<String, String> shippingAddress;//是address里面的字段的小部分字段

    /**
     * JSON field names for the shippingAddress request parameter built in toPostParams.
     */
    private static String kShipAddrFirstName = "first_name";
    private static String kShipAddrLastName = "last_name";
    private static String kShipAddrAddr1 = "addr1";
    private static String kShipAddrAddr2 = "addr2";
    private static String kShipAddrCity = "city";
    private static String kShipAddrCounty = "county";
    private static String kShipAddrState = "state";
    private static String kShipAddrZip = "zip";
    private static String kShipAddrPhone = "phone";

    /**
     * Shipping service levels; the chosen value is sent as a decimal string in
     * "shipping_service_level".
     */
    public static int kStandardShipping = 1;
    public static int kExpeditedShipping = 2;
    public static int kOvernightShipping = 3;

    static public String kOverlayDialogPrompted = "kOverlayDialogPrompted";

    /**
     * Starts at standard shipping; only setShippingServiceLevel changes it.
     */
    private int shipping_service_level = kStandardShipping;

    /**
     * In-memory preview image; previewBitmapPath caches the JPEG written from it until
     * setPreviewBitmap replaces the bitmap.
     */
    private Bitmap previewBitmap;
    private String previewBitmapPath;
    /**
     * Carried through the parcel only; no shown method reads or changes it.
     */
    private boolean uploading = false;
    /**
     * Template id most recently edited through the update methods, kept in the
     * "LastEditTemplateId" preference.
     */
    private String lastEditTemplateId;

    /**
     * The card item toPostParams sends; it must be set before building post parameters.
     */
    private CardItem selectedCardItem;//选中的卡片

    private String versionName = "1.0";


    public HashMap<String, String> getShippingAddress() {
        return shippingAddress;
    }

    /**
     * Restores the cart id, cookie, shipping address and last edited template from preferences
     * before creating the empty item vectors; item files are not reloaded here.
     */
    private HolidayCardCart(PurpleRainApp context) {
        this.context = context;

        restoreCartGUID();
        items = new Vector<CardItem>();
        photoItems = new Vector<PhotoItem>();
        versionName = HttpHelper.getVersionName();
    }

    /**
     * Drops the local cart id and its saved address and template state, resets every photo's
     * upload status, then asks the server for a new cart. On a reply with "result" true it stores
     * the returned id and cookie and resets the upload status again. A reply without a true
     * "result" reaches neither listener callback; onFailed is called only from the failure path,
     * and a null listener is skipped in both cases.
     */
    public static void resetAndRecreateCartGUID(final OnCartCreatedListener listener) {
        HolidayCardCart.getInstance().resetCartGUID();
        HolidayCardCart.clearCartiItemUploadStatus();
        FreePrintsRequestSender.getInstance().createCard(new FreePrintsAPI.APICallBack() {

            @Override
            public void onSuccess(JSONObject json) {
                if (json != null && json.optBoolean("result")) {
                    String cart_id = json.optString("cart_id");
                    String cart_cookie = json.optString("cart_cookie");
                    HolidayCardCart.getInstance().setCartGUID(cart_id, cart_cookie);
                    HolidayCardCart.clearCartiItemUploadStatus();
                    if (listener != null) listener.onSuccess();
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                if (listener != null) listener.onFailed();
            }

        });
    }

    /**
     * Clears the id in memory and preferences, removes the saved shipping address preference and
     * the last edited template. The in-memory shippingAddress map is left unchanged.
     */
    public void resetCartGUID() {
        guid = "";
        AppPreferences.instance().remove("HolidayCartGUID");
        AppPreferences.instance().remove("cart_cookie");
        removeShippingAddress();
        resetLastEditTemplateId();
    }

    public void resetLastEditTemplateId() {
        lastEditTemplateId = "";
        AppPreferences.instance().remove("LastEditTemplateId");
    }

    /**
     * Runs only when the in-memory address is null or empty. A saved JSON string is parsed back
     * into the map; a malformed one is reported and the map stays as it was. With nothing saved,
     * the address book's selected address is copied through putShippingAddress.
     */
    private void restoreShippingAddress() {
        if (shippingAddress == null || shippingAddress.size() == 0) {
            String savedString = AppPreferences.instance().getString("last_shipping_address", "");
            if (!savedString.isEmpty()) {
                try {
                    JSONObject savedAddress = new JSONObject(savedString);
                    shippingAddress = toMap(savedAddress);
                } catch (JSONException e) {
                    ErrorReporter.sendExceptionToGA(e, "savedString: " + savedString);
                }
            } else {
                putShippingAddress(Account.getAddressBook().getSelected());
            }
        }
    }

    /**
     * Removes only the preference copy; the field keeps its value.
     */
    private void removeShippingAddress() {
        AppPreferences.instance().remove("last_shipping_address");
    }

    /* 收货地址信息 Shipping Address */
    public void putShippingAddress(Address address) {
        try {
            // Tracking event only; its failure is caught so the address is still stored.
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "put: " + address.toString(), "", 1L, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            HashMap<String, String> shipAddr = new HashMap<String, String>();
            shipAddr.put(Cart.firstNameKey, address.firstName);
            shipAddr.put(Cart.lastNameKey, address.lastName);
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS1)) {
                shipAddr.put(Cart.address1Key, address.address1);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ADDRESS2)) {
                shipAddr.put(Cart.address2Key, address.address2);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.CITY)) {
                shipAddr.put(Cart.cityKey, address.city);
            }
            if ((RegionConfig.isUK() || RegionConfig.isIE() || RegionConfig.isIT() || RegionConfig.isES())
                    && address.county != null && !address.county.isEmpty()) {
                shipAddr.put(Cart.countyKey, address.county);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.STATE)) {
                shipAddr.put(Cart.stateKey, address.state);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.ZIP)) {
                shipAddr.put(Cart.zipCodeKey, address.zip);
            }
            if (AddressFields.addressFieldIsRequired(AddressFields.AddressField.PHONE)
                    && address.phone != null && !address.phone.isEmpty()) {
                shipAddr.put(Cart.phoneKey, address.phone);
            }

            if (address.referredFromId <= 0) {
                shipAddr.put(Cart.referredFromIdKey, Account.getShippingAccountRef());
            } else {
                shipAddr.put(Cart.referredFromIdKey, "" + address.referredFromId);
            }

            shippingAddress = shipAddr;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shippingAddress != null && shippingAddress.size() > 0) {
            AppPreferences.instance().putString("last_shipping_address",
                    new JSONObject(shippingAddress).toString());
        }
    }

    /* 收货地址信息 Shipping Address */
    public void putShippingAddress(HashMap<String, String> shipAddr) {
        shippingAddress = shipAddr;

        if (shippingAddress != null && shippingAddress.size() > 0) {
            AppPreferences.instance().putString("last_shipping_address",
                    new JSONObject(shippingAddress).toString());
        }
    }

    /**
     * 当前贺卡单总金额
     */
    public void setSubTotalOrg(double subTotalOrg) {
        this.subTotalOrg = subTotalOrg;
    }

    public double getSubTotalOrg() {
        return subTotalOrg;
    }

    /**
     * Returns null when no address is held. Keys absent from the map become null fields, and a
     * missing or non-numeric referral id leaves the Address default because the inner catch
     * swallows the parse error.
     */
    public Address getAddressObj() {
        try {
            if (shippingAddress == null || shippingAddress.size() <= 0) {
                return null;
            }

            Address MyAddress = new Address();
            MyAddress.firstName = shippingAddress.get(Cart.firstNameKey);
            MyAddress.lastName = shippingAddress.get(Cart.lastNameKey);

            MyAddress.address1 = shippingAddress.get(Cart.address1Key);
            MyAddress.address2 = shippingAddress.get(Cart.address2Key);

            MyAddress.city = shippingAddress.get(Cart.cityKey);
            MyAddress.county = shippingAddress.get(Cart.countyKey);
            MyAddress.state = shippingAddress.get(Cart.stateKey);
            MyAddress.zip = shippingAddress.get(Cart.zipCodeKey);

            MyAddress.phone = shippingAddress.get(Cart.phoneKey);
            try {
                MyAddress.referredFromId = Integer.parseInt(shippingAddress.get(Cart.referredFromIdKey));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return MyAddress;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public String getGuid() {
        return this.guid;
    }

    /**
     * Walks the card items in order and stops at the first one that has no photo, whose photo is
     * not marked complete or whose completion time is null or empty. The result is true only when
     * the walk reached the end and there was at least one item: with three items where the second
     * has no photo, i stops at 1 and false is returned; an empty cart also gives false. Unlike the
     * per-template check, a text-only card without a photo counts as not done.
     */
    public boolean isUploadAllDone() {
        try {
            int i = 0;
            for (; i < items.size(); i++) {
                PhotoItem item = items.get(i).getPhotoItem();

                if ((item != null && item.uploadCompleted == false)
                        || (item != null && (item.uploadedCompleteTime == null || item.uploadedCompleteTime.isEmpty()))
                        || (item == null))
                    break;
            }

            if (i == items.size() && i > 0)
                return true;
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }

        return false;
    }

    /**
     * Looks up the item through the singleton rather than this instance. A missing item gives
     * false; a template with no photo slot gives true without a photo; otherwise the photo must be
     * marked complete and carry a non-empty completion time.
     */
    public boolean isUploadDone_CurrentTemplate(String templateID) {
        CardItem item = getInstance().getItemByTemplateID(templateID);
        if (item == null) {
            return false;
        } else if (item.isPureCaption())
            return true;

        PhotoItem _p = item.getPhotoItem();
        if (_p == null) {
            return false;
        }
        return _p.uploadCompleted && _p.uploadedCompleteTime != null && _p.uploadedCompleteTime.length() > 0;
    }

    /**
     * ResetStatus also zeroes the photo size and server file name, so those must be filled in
     * again by a later upload before toPostParams reports real dimensions.
     */
    public static void clearCartiItemUploadStatus() {
        for (PhotoItem item : HolidayCardCart.getInstance().getPhotoItems()) {
            item.ResetStatus();
        }
    }

    /**
     * Same as toPostParams(false), so no "is_temp" flag is sent.
     */
    public HashMap<String, String> toPostParams() throws JSONException {
        return toPostParams(false);
    }

    /**
     * Throws NullPointerException when no card item is selected, and shippingAddress must be
     * non-null. Only the selected item is sent, as a one-element JSON array in "items". addr1,
     * city and zip are always put, while addr2, county and state are added only when present;
     * Android's JSONObject drops a key whose value is null. The phone and referral id are not
     * included. "pricingB" is "0" for the baseline price variation and "1" otherwise, and
     * "noGiftCert" is the inverse of applyGiftCard.
     */
    public HashMap<String, String> toPostParams(boolean isTemp) throws JSONException {
        if (selectedCardItem == null) throw new NullPointerException();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("cart_id", getGuid());

        JSONObject shippingAddress_Json = new JSONObject();
        shippingAddress_Json.put(kShipAddrFirstName, shippingAddress.get(Cart.firstNameKey));
        shippingAddress_Json.put(kShipAddrLastName, shippingAddress.get(Cart.lastNameKey));

        shippingAddress_Json.put(kShipAddrAddr1, shippingAddress.get(Cart.address1Key));
        if (shippingAddress.get(Cart.address2Key) != null)
            shippingAddress_Json.put(kShipAddrAddr2, shippingAddress.get(Cart.address2Key));

        shippingAddress_Json.put(kShipAddrCity, shippingAddress.get(Cart.cityKey));
        if (shippingAddress.get(Cart.countyKey) != null)
            shippingAddress_Json.put(kShipAddrCounty, shippingAddress.get(Cart.countyKey));
        if (shippingAddress.get(Cart.stateKey) != null)
            shippingAddress_Json.put(kShipAddrState, shippingAddress.get(Cart.stateKey));

        shippingAddress_Json.put(kShipAddrZip, shippingAddress.get(Cart.zipCodeKey));

        params.put("shippingAddress", shippingAddress_Json.toString());

        JSONArray items = new JSONArray();
        JSONObject item = selectedCardItem.toJSONObject(isTemp);
        items.put(item);

        params.put("items", items.toString());

        params.put("cart_cookie", cart_cookie);

        boolean pricingBaseLine = AorBTestHelper.getInstance().isVariationBaseline("HolidayCardPrice");
        params.put("pricingB", (pricingBaseLine ? "0" : "1"));
        params.put("shipping_service_level", String.valueOf(shipping_service_level));
        params.put("getShippingMethods", "1");
        params.put("subtotalorg", String.valueOf(subTotalOrg));
        params.put("noGiftCert", applyGiftCard == true ? "0" : "1");
        return params;
    }

    /**
     * Returns an unmodifiable copy taken under the vector's lock, so later adds or removals are
     * not seen by the caller and the caller cannot change the cart through it.
     */
    public List<CardItem> getItems() {
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<CardItem>(items));
        }
    }

    /**
     * Same snapshot behaviour as getItems, for the photo list.
     */
    public List<PhotoItem> getPhotoItems() {
        synchronized (photoItems) {
            return Collections.unmodifiableList(new ArrayList<PhotoItem>(photoItems));
        }
    }

    /**
     * Orders card items by their photo's selectPhotoTime parsed as a long, ascending: 1000 against
     * 2000 gives -1. An item without a photo or a non-numeric time throws.
     */
    private class CartItemsAscendingComparator implements Comparator<CardItem> {
        @Override
        public int compare(CardItem lItem, CardItem rItem) {
            long lSelectPhotoTime = Long.valueOf(lItem.getPhotoItem().selectPhotoTime);
            long rSelectPhotoTime = Long.valueOf(rItem.getPhotoItem().selectPhotoTime);
            if (lSelectPhotoTime > rSelectPhotoTime)
                return 1;
            else if (lSelectPhotoTime == rSelectPhotoTime)
                return 0;
            else
                return -1;
        }
    }


    /**
     * Double-checked creation under the class lock, using the application instance known at first
     * call.
     */
    public static HolidayCardCart getInstance() {
        if (_cart == null) {
            synchronized (HolidayCardCart.class) {
                if (_cart == null) {
                    _cart = new HolidayCardCart(PurpleRainApp.getLastInstance());
                }
            }
        }
        return _cart;
    }

    /**
     * Only forgets the singleton; cache files and preferences stay, and the next getInstance
     * starts with empty item lists and restored id and address.
     */
    public void clear() {
        _cart = null;
    }

    /**
     * CardItem does not override equals, so the duplicate check is by identity; two distinct
     * objects with the same template id are both accepted.
     */
    public boolean addCardItem(CardItem item) {
        if (items.contains(item))
            return false;
        synchronized (items) {
            return items.add(item);
        }
    }

    /**
     * An out-of-range index throws inside the try and yields false. When the item exists, its
     * cache file is deleted before it leaves the list.
     */
    public boolean deleteCardItem(int index) {
        try {
            CardItem _ci = items.get(index);
            if (_ci != null)
                synchronized (items) {
                    deleteCartItemCache(_ci.templateId);
                    items.remove(index);
                    return true;
                }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Deletes the template's cache file, then removes the item; true is returned even when the
     * item was not in the list, and false only if an exception occurs, such as a null item.
     */
    public boolean deleteCardItem(CardItem item) {
        try {
            synchronized (items) {
                deleteCardItemCache(item.templateId);
                items.remove(item);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * First detaches the photo from every card item that points at it and rewrites those cards'
     * files, then removes the photo and its .psl file. Any throwable, including a null argument,
     * gives false, possibly after some cards were already detached.
     */
    public boolean deletePhotoItem(PhotoItem photoItem) {
        try {
            for (int i = 0; i < items.size(); i++) {
                CardItem item = items.get(i);
                if (photoItem.itemID.equals(item.getPhotoItemId())) {
                    item.setPhotoItem(null);
                    cardItem2File(item);
                }
            }
            synchronized (photoItems) {
                photoItems.remove(photoItem);
                deletePhotoItemCache(photoItem.itemID);
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Deletes the template's .csl file when it exists as a regular file; failures are reported,
     * not thrown.
     */
    private void deleteCardItemCache(String templateID) {
        try {
            File phtFile = new File(getCardItemCachePath(context, templateID));
            if (phtFile.exists() && phtFile.isFile()) {
                phtFile.delete();
                return;
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Removes the same .csl file as deleteCardItemCache; this one is used by the index-based
     * delete.
     */
    private void deleteCartItemCache(String templateId) {
        try {
            File Item = new File(getCardItemCachePath(context, templateId));
            if (Item.exists() && Item.isFile()) {
                Item.delete();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Deletes the photo's .psl file when present, reporting failures instead of throwing.
     */
    private void deletePhotoItemCache(String itemId) {
        try {
            File phtFile = new File(getPhotoItemCachePath(context, itemId));
            if (phtFile.exists() && phtFile.isFile()) {
                phtFile.delete();
                return;
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Identity-based duplicate check as in addCardItem; the add itself is done under the photo
     * list's lock.
     */
    public boolean addPhotoItem(PhotoItem item) {
        if (photoItems.contains(item))
            return false;
        synchronized (photoItems) {
            return photoItems.add(item);
        }
    }

    /**
     * Sums the quantities of all card items in the singleton; true only when the sum is non-zero.
     * Quantities 0 and 0 give false, 0 and 25 give true.
     */
    public boolean HasHolidayCard() {
        List<CardItem> myItems = HolidayCardCart.getInstance().getItems();
        if (myItems.size() == 0)
            return false;
        int itemNum = 0;
        for (int i = 0; i < myItems.size(); i++) {
            itemNum += myItems.get(i).getQuantity();
        }
        if (itemNum == 0)
            return false;
        return true;
    }

    /**
     * Serialises the photo into <itemID>.psl in the cart folder. The cart index is written only
     * when longer than one character. Long timestamps and the upload flag are stored as strings,
     * which addPhotoItemFromJson reads back with Long.valueOf and Boolean.valueOf, and the source
     * is stored by enum name, Local when null. Returns the save result, or false after reporting
     * an exception.
     */
    public boolean PhotoItem2File(PhotoItem item) {
        try {
            JSONObject jsPhotoItem = new JSONObject();
            jsPhotoItem.put("itemID", item.itemID);
            jsPhotoItem.put("itemName", item.itemName);
            if (item.cartIdx.length() > 1)
                jsPhotoItem.put("CartIdx", item.cartIdx);

            jsPhotoItem.put("itemUploadTime", item.uploadedCompleteTime);
            jsPhotoItem.put("selectPhotoTime", item.selectPhotoTime);

            jsPhotoItem.put("timestampForUpload", String.valueOf(item.timestampForUpload));
            jsPhotoItem.put("timestampForDownload", String.valueOf(item.timestampForDownload));
            jsPhotoItem.put("uploadCompleted", String.valueOf(item.uploadCompleted));

            // Creation time is stored in the local "yyyy-MM-dd HH:mm:ss" form, the same pattern
            // addPhotoItemFromJson parses.
            jsPhotoItem.put("photoCreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()).format(item.timestampCreated));

            if (item.imageSize != null)
                jsPhotoItem.put("file_size", item.imageSize);

            if (item.imageCheckSum != null)
                jsPhotoItem.put("md5", item.imageCheckSum);

            jsPhotoItem.put("kCartPhotoSource", item.source != null ? item.source.name() : Source.Local.name());

            jsPhotoItem.put("uri", item.uri);
            jsPhotoItem.put("uriFallBack", item.uriFallBack);
            jsPhotoItem.put("preview", item.preview);
            jsPhotoItem.put("imageWidth", item.imageWidth);
            jsPhotoItem.put("imageHeight", item.imageHeight);

            jsPhotoItem.put("photoid", item.photoid);
            jsPhotoItem.put("fileNameFromServer", item.fileNameFromServer);

            return JsonFileUtils.saveJSONToFile(getPhotoItemCachePath(context, item.itemID), jsPhotoItem);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return false;
    }

    /**
     * Writes the card without text image data; only updateTextImage passes the base64 image
     * through the private overload.
     */
    public boolean cardItem2File(CardItem item) {
        return cardItem2File(item, null);
    }

    /**
     * Saves the card as <templateId>.csl in the cart folder. Edit settings are nested under
     * "editInfo" only when present, with the filter stored as "filterEffect" and the frame width
     * as "bdr". The text image is stored as "imageData" only when a non-empty string is passed, so
     * any write without it produces a file with no imageData key. Exceptions are reported and give
     * false.
     */
    private boolean cardItem2File(CardItem item, String imageBitmapData) {
        try {

            JSONObject jsCartItem = new JSONObject();

            JSONObject photoEdit_Json = new JSONObject();
            PhotoEditHelper.ImageMeta meta = item.getEditInfo();
            if (meta != null) {

                photoEdit_Json.put("relativeZoom", meta.zoom);
                photoEdit_Json.put("rotate", meta.rotate);
                photoEdit_Json.put("relativeOffsetX", meta.offsetX);
                photoEdit_Json.put("relativeOffsetY", meta.offsetY);
                photoEdit_Json.put("flipped", meta.flipped);
                photoEdit_Json.put("filterEffect", meta.filterEffect);
                photoEdit_Json.put("bdr", meta.frameWidth);

                jsCartItem.put("editInfo", photoEdit_Json);
            }

            //item count
            jsCartItem.put("count", item.getQuantity());

            jsCartItem.put("dieCutId", item.dieCutId);

            jsCartItem.put("templateId", item.templateId);

            //贺卡特有的
            jsCartItem.put("text", item.text);
            jsCartItem.put("x", item.textX);
            jsCartItem.put("y", item.textY);
            jsCartItem.put("w", item.textW);

            jsCartItem.put("fontSize", item.fontSize);
            jsCartItem.put("fontColor", item.fontColor);

            jsCartItem.put("photoItemId", item.photoItemId);

            //贺卡特有的
            jsCartItem.put("isTextChanged", item.isTextChanged);
            jsCartItem.put("isDefaultTextForServer", item.isDefaultTextForServer);
            if (!TextUtils.isEmpty(imageBitmapData)) {
                jsCartItem.put("imageData", imageBitmapData);
            }

            return JsonFileUtils.saveJSONToFile(getCardItemCachePath(context, item.templateId), jsCartItem);

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            return false;
        }
    }

    /**
     * Rebuilds a card item from a .csl JSON object, adds it to the list and then loads its photo
     * from the matching .psl file. Returns null for null input, for an item that addCardItem
     * rejects, and for any exception; an exception after the add still leaves the card in the
     * list.
     */
    @SuppressLint("SimpleDateFormat")
    public CardItem addCardItemFromJson(JSONObject jCartItem) {
        if (jCartItem == null)
            return null;

        try {
            CardItem item = new CardItem();

            if (!jCartItem.isNull("editInfo")) {
                PhotoEditHelper.ImageMeta meta = new PhotoEditHelper.ImageMeta();
                JSONObject photoEdit_set = jCartItem.optJSONObject("editInfo");
                // "relativeZoom" is read with getDouble and is required; without it the whole load
                // throws and returns null, while the other edit keys are optional.
                meta.zoom = (float) photoEdit_set.getDouble("relativeZoom");

                if (!photoEdit_set.isNull("rotate"))
                    meta.rotate = (float) photoEdit_set.getDouble("rotate");
                // A boolean "grayed" maps to the gray or no filter; a following "filterEffect"
                // key, when present, overrides it.
                if (!photoEdit_set.isNull("grayed"))
                    meta.filterEffect = photoEdit_set.getBoolean("grayed") ?
                            PhotoEditHelper.ImageMeta.FILTER_GRAY
                            : PhotoEditHelper.ImageMeta.FILTER_NONE;

                if (!photoEdit_set.isNull("relativeOffsetX"))
                    meta.offsetX = (float) photoEdit_set.getDouble("relativeOffsetX");
                if (!photoEdit_set.isNull("relativeOffsetY"))
                    meta.offsetY = (float) photoEdit_set.getDouble("relativeOffsetY");
                if (!photoEdit_set.isNull("flipped"))
                    meta.flipped = photoEdit_set.getBoolean("flipped");
                if (!photoEdit_set.isNull("filterEffect"))
                    meta.filterEffect = photoEdit_set.getInt("filterEffect");
                if (!photoEdit_set.isNull("bdr"))
                    meta.frameWidth = (float) photoEdit_set.getDouble("bdr");

                item.photoEditInfo = meta;
            }
            // Missing numeric keys default to 0 through optInt and missing strings to empty
            // through optString.
            item.setQuantity(jCartItem.optInt("count"));

            item.setTemplateId(jCartItem.optString("templateId"));
            item.setDieCutId(jCartItem.optString("dieCutId"));

            item.setText(jCartItem.optString("text"));
            item.textX = jCartItem.optInt("x");
            item.textY = jCartItem.optInt("y");
            item.textW = jCartItem.optInt("w");
            item.photoItemId = jCartItem.optString("photoItemId");


            //贺卡特有的
            item.setFontColor(jCartItem.optInt("fontColor"));
            item.setFontSize(jCartItem.optInt("fontSize"));
            item.isTextChanged = jCartItem.optBoolean("isTextChanged", false);
            item.isDefaultTextForServer = jCartItem.optBoolean("isDefaultTextForServer", true);

            // reload text bitmap image data if it is provided
            {
                // Restores the rendered text bitmap only when the file carried image data and it
                // decodes.
                String imgData = jCartItem.optString("imageData");
                if (!TextUtils.isEmpty(imgData)) {
                    Bitmap textImg = AndroidUtils.decodeBase64Bitmap(imgData);
                    if (textImg != null) {
                        Logger2.logDebug("TextRender", "Real width: " + textImg.getWidth() + " Real height: " + textImg.getHeight());
                        item.setTextImage(textImg);
                    }
                }
            }

            if (!addCardItem(item))
                return null;
            else {
                if (!TextUtils.isEmpty(item.getPhotoItemId())) {

                    String mPhotoItemName = getPhotoItemCachePath(PurpleRainApp.getLastInstance(), item.getPhotoItemId());
                    JSONObject photoItem_JSON = JsonFileUtils.getJSONFormFile(mPhotoItemName);

                    // The stored source may be an ordinal or a name: "2" picks Source.values()[2],
                    // while "Local" fails the number parse and is matched by name ignoring case;
                    // anything unmatched stays Local.
                    Source source = Source.Local;
                    if (!photoItem_JSON.isNull("kCartPhotoSource")) {
                        String photoSource = photoItem_JSON.getString("kCartPhotoSource");
                        try {
                            source = Source.values()[Integer.parseInt(photoSource)];
                        } catch (Exception e) {
                            try {
                                for (Source s : Source.values()) {
                                    if (s.name().compareToIgnoreCase(photoSource) == 0) {
                                        source = s;
                                        break;
                                    }
                                }
                            } catch (Exception e1) {
                            }
                        }
                    }

                    // Without a stored uri the card is kept but unlinked from its photo by setting
                    // photoItemId to null.
                    if (photoItem_JSON.isNull("uri")) {
                        item.photoItemId = null;
                        return item;
                    }

                    if (source == Source.Flickr
                            && !photoItem_JSON.isNull("uri")
                            && !photoItem_JSON.optString("uri").startsWith("filckr://")) {
                        // Flickr 图片不是 "filckr://" 格式的 uri 时，删除缓存并断开关联
                        try {
                            boolean bRet = new File(mPhotoItemName).delete();
                            if (!bRet)
                                ErrorReporter.error("Photo Item delete failed by : " + mPhotoItemName);
                        } catch (Exception e) {
                            ErrorReporter.error("Photo Item delete failed by : " + mPhotoItemName);
                        }
                        item.photoItemId = "";
                        return item;
                    }

                    // The photo is added through the normal loader, which skips it if an equal
                    // entry is already present.
                    addPhotoItemFromJson(photoItem_JSON);

                    return item;
                } else
                    return item;
            }

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    public PhotoItem addPhotoItemFromJson(JSONObject photoItem_JSON) {
        if (photoItem_JSON == null)
            return null;
        try {
            PhotoItem item = new PhotoItem();

            if (!photoItem_JSON.isNull("itemID")) {
                item.itemID = photoItem_JSON.getString("itemID");

                // When getPhotoItemByUri finds an existing photo for the stored itemID, that photo
                // is returned instead of adding another.
                if (getPhotoItemByUri(item.itemID) != null) {
                    return getPhotoItemByUri(item.itemID);
                }
            }

            if (!photoItem_JSON.isNull("itemName")) {
                item.itemName = photoItem_JSON.getString("itemName");
            }

            if (!photoItem_JSON.isNull("CartIdx")) {
                item.cartIdx = photoItem_JSON.getString("CartIdx");
            }

            if (!photoItem_JSON.isNull("itemUploadTime")) {
                item.uploadedCompleteTime = photoItem_JSON.getString("itemUploadTime");
            }
            if (!photoItem_JSON.isNull("selectPhotoTime")) {
                item.selectPhotoTime = photoItem_JSON.getString("selectPhotoTime");
            }
            if (!photoItem_JSON.isNull("timestampForDownload")) {
                item.timestampForDownload = Long.valueOf(photoItem_JSON.getString("timestampForDownload"));
            }
            // The stored upload flag is trusted only when a completion time exists and is at most
            // 14 whole days old. Completed 20 days ago gives deltaDays 20, so uploadCompleted
            // becomes false; 14 days and 5 hours divides down to 14 and keeps the stored flag. A
            // missing "uploadCompleted" key leaves the default false.
            if (!photoItem_JSON.isNull("uploadCompleted")) {

                // 上传超过14天的就重置 uploadCompleted
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                if (item.uploadedCompleteTime != null) {
                    Date lastUpload = formatter.parse(item.uploadedCompleteTime);
                    Date curDate = new Date();

                    long deltaDays = (curDate.getTime() - lastUpload.getTime()) / (1000 * 60 * 60 * 24);
                    if (deltaDays > 14) {
                        item.uploadCompleted = false;
                    } else {
                        item.uploadCompleted = Boolean.valueOf(photoItem_JSON.getString("uploadCompleted"));
                    }
                } else {
                    item.uploadCompleted = false;
                }
            }

            // Same ordinal-then-name lookup as in addCardItemFromJson; an unmatched name keeps the
            // PhotoItem default of Local.
            if (!photoItem_JSON.isNull("kCartPhotoSource")) {
                String photoSource = photoItem_JSON.getString("kCartPhotoSource");
                try {
                    item.source = Source.values()[Integer.parseInt(photoSource)];
                } catch (Exception e) {
                    try {
                        for (Source s : Source.values()) {
                            if (s.name().compareToIgnoreCase(photoSource) == 0) {
                                item.source = s;
                                break;
                            }
                        }
                    } catch (Exception e1) {
                        item.source = Source.Local;
                    }
                }

            }

            if (!photoItem_JSON.isNull("uri"))
                item.uri = photoItem_JSON.getString("uri");
            if (!photoItem_JSON.isNull("uriFallBack"))
                item.uriFallBack = photoItem_JSON.getString("uriFallBack");
            if (!photoItem_JSON.isNull("preview")) {
                item.preview = photoItem_JSON.getString("preview");
            }
            // Dimensions are restored only when both width and height are present.
            if (!photoItem_JSON.isNull("imageWidth") && !photoItem_JSON.isNull("imageHeight")) {
                item.setImageSize(photoItem_JSON.getInt("imageWidth"), photoItem_JSON.getInt("imageHeight"));
            }

            if (!photoItem_JSON.isNull("photoid")) {
                item.photoid = photoItem_JSON.getString("photoid");
            }

            if (!photoItem_JSON.isNull("fileNameFromServer")) {
                item.fileNameFromServer = photoItem_JSON.getString("fileNameFromServer");
            }

            // A creation time that fails to parse is ignored, leaving the creation timestamp at
            // the object's creation time.
            if (!photoItem_JSON.isNull("photoCreateTime")) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date createTime = formatter.parse(photoItem_JSON.optString("photoCreateTime"));
                    if (createTime != null) {
                        item.setTimestampCreated(createTime.getTime());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!photoItem_JSON.isNull("file_size")) {
                item.imageSize = photoItem_JSON.optString("file_size");
            }
            if (!photoItem_JSON.isNull("md5")) {
                item.imageCheckSum = photoItem_JSON.optString("md5");
            }

            if (!addPhotoItem(item))
                return null;
            else
                return item;

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        return null;
    }

    public PhotoItem getPhotoByCartItem(String templateId) {
        CardItem item = getItemByTemplateID(templateId);
        if (item != null) {
            return item.getPhotoItem();
        }
        return null;
    }

    /**
     * Linear scan returning the first item whose template id equals the argument; a read that
     * fails because the vector shrank is skipped instead of thrown, and a null argument finds
     * nothing.
     */
    public CardItem getItemByTemplateID(String templateID) {
        for (int i = 0; i < items.size(); i++) {
            CardItem item = null;
            try {
                item = items.get(i);
            } catch (Exception e) {
            }
            if (item != null && item.templateId != null && item.templateId.equals(templateID))
                return item;
        }
        return null;
    }

    /**
     * Resolves a card's photo link; empty or null ids return null without scanning.
     */
    public PhotoItem getPhotoItemByItemId(String id) {
        if (TextUtils.isEmpty(id))
            return null;

        for (int i = 0; i < photoItems.size(); i++) {
            PhotoItem item = null;
            try {
                item = photoItems.get(i);
            } catch (Exception e) {
            }
            if (item != null && item.itemID != null && item.itemID.equals(id))
                return item;
        }
        return null;
    }

    /**
     * Exact string match on the uri field; updatePhoto relies on this to reuse one PhotoItem per
     * uri.
     */
    public PhotoItem getPhotoItemByUri(String uri) {
        if (TextUtils.isEmpty(uri))
            return null;

        for (int i = 0; i < photoItems.size(); i++) {
            PhotoItem item = null;
            try {
                item = photoItems.get(i);
            } catch (Exception e) {
            }
            if (item != null && item.uri != null && item.uri.equals(uri))
                return item;
        }
        return null;
    }

    /**
     * Matches the photoid field only; empty input returns null.
     */
    public PhotoItem getPhotoItemByPhotoId(String photoid) {
        if (TextUtils.isEmpty(photoid))
            return null;

        for (int i = 0; i < photoItems.size(); i++) {
            PhotoItem item = null;
            try {
                item = photoItems.get(i);
            } catch (Exception e) {
            }
            if (item != null && item.photoid != null && item.photoid.equals(photoid))
                return item;
        }
        return null;
    }

    /**
     * Writes the preview bitmap once as preview.jpg in the cart folder and reuses that path on
     * later calls until setPreviewBitmap clears it. Returns null when no bitmap is set.
     */
    public String convertPreviewBitmapToFile() {
        if (previewBitmap != null) {
            if (TextUtils.isEmpty(previewBitmapPath)) {
                String cartItemCachePath = getCardCacheDirPath(PurpleRainApp.getLastInstance());
                String cardPreviewBitmapName = cartItemCachePath + "preview.jpg";
                previewBitmapPath = AndroidUtils.convertBitmapToJpgFile(previewBitmap, cardPreviewBitmapName);
            }
            return previewBitmapPath;
        }
        return null;
    }

    /**
     * Find-or-create for a template, added under the list lock and saved to its .csl file; a
     * failed save is only reported. Unlike the update methods, it does not record the last edited
     * template.
     */
    public CardItem createCardItem(String templateID) {
        CardItem item = getItemByTemplateID(templateID);
        if (item == null) {
            item = new CardItem();
        }
        item.setTemplateId(templateID);

        synchronized (items) {
            if (!items.contains(item))
                items.add(item);
            if (!cardItem2File(item))
                ErrorReporter.error("can't create cart item cache file with carititem:" + templateID);
            return item;
        }
    }

    /**
     * Find-or-create the template's card, set text, size and color, add and save it, then record
     * the template as last edited. A failed save is reported and the in-memory item is still
     * returned.
     */
    public CardItem updateText(String templateID, String text, int fontSize, int fontColor) {
        CardItem item = getItemByTemplateID(templateID);
        if (item == null) {
            item = new CardItem();
        }
        item.setTemplateId(templateID);

        item.setText(text);
        item.setFontSize(fontSize);
        item.setFontColor(fontColor);

        synchronized (items) {
            if (!items.contains(item))
                items.add(item);
            if (!cardItem2File(item))
                ErrorReporter.error("can't create cart item cache file with carititem:" + templateID);
        }
        setLastEditTemplateId(templateID);
        return item;
    }

    /**
     * Replaces only the in-memory text bitmap of an existing item; nothing is written to disk, and
     * an unknown template or undecodable data is ignored.
     */
    public void reloadTextImage(String templateId, String imgStr) {
        CardItem item = getItemByTemplateID(templateId);
        if (item == null) {
            return;
        }
        Bitmap textImg = AndroidUtils.decodeBase64Bitmap(imgStr);
        if (textImg != null) {
            Logger2.logDebug("TextRender", "Real width: " + textImg.getWidth() + " Real height: " + textImg.getHeight());
            item.setTextImage(textImg);
        }
    }

    /**
     * When the base64 data decodes, the item is linked to the template, added and saved with the
     * same data under "imageData" so the next load can restore the bitmap. If decoding fails, the
     * item is neither added nor saved, yet the template is still recorded as last edited and the
     * item is returned.
     */
    public CardItem updateTextImage(String templateId, String imageBitmapData) {
        CardItem item = getItemByTemplateID(templateId);
        if (item == null) {
            item = new CardItem();
        }
        Bitmap textImg = AndroidUtils.decodeBase64Bitmap(imageBitmapData);
        if (textImg != null) {
            Logger2.logDebug("TextRender", "Real width: " + textImg.getWidth() + " Real height: " + textImg.getHeight());
            item.setTemplateId(templateId);
            item.setTextImage(textImg);

            synchronized (items) {
                if (!items.contains(item))
                    items.add(item);
                if (!cardItem2File(item, imageBitmapData))
                    ErrorReporter.error("can't create cart item cache file with carititem:" + templateId);
            }
        }
        setLastEditTemplateId(templateId);
        return item;
    }

    /**
     * Clears only the bitmap in memory; the rewrite through cardItem2File(item) carries no
     * "imageData", so the saved image is dropped too.
     */
    public CardItem clearTextImage(String templateId) {
        CardItem item = getItemByTemplateID(templateId);
        if (item == null) {
            item = new CardItem();
        }
        item.setTemplateId(templateId);
        item.setTextImage(null);

        synchronized (items) {
            if (!items.contains(item))
                items.add(item);
            if (!cardItem2File(item))
                ErrorReporter.error("can't create cart item cache file with carititem:" + templateId);
        }
        setLastEditTemplateId(templateId);
        return item;
    }



    /**
     * Find-or-create, set the die cut id, save and record the template as last edited.
     */
    public CardItem updateDieCutId(String templateID, String dieCutId) {
        CardItem item = getItemByTemplateID(templateID);
        if (item == null) {
            item = new CardItem();
        }
        item.setTemplateId(templateID);

        item.setDieCutId(dieCutId);

        synchronized (items) {
            if (!items.contains(item))
                items.add(item);
            if (!cardItem2File(item))
                ErrorReporter.error("can't create cart item cache file with carititem:" + templateID);
        }
        setLastEditTemplateId(templateID);
        return item;
    }

    /**
     * Reuses an existing photo with the same uri; otherwise creates one whose itemID is a hash of
     * the uri, so the same uri always maps to the same .psl file. A new photo is filled from
     * _photo, which must then be non-null; an existing photo keeps its old full-size uri and
     * preview. The card is then linked to the photo by id, added, saved and recorded as last
     * edited.
     */
    public CardItem updatePhoto(String templateID, String uri, String fullSize, String preview, Photo _photo) {
        CardItem item = getItemByTemplateID(templateID);
        if (item == null) {
            item = new CardItem();
        }
        item.setTemplateId(templateID);

        PhotoItem photo = getPhotoItemByUri(uri);
        if (photo == null) {
            photo = new PhotoItem();
            photo.itemID = HashUtils.getStringHash(uri);
            photo.uri = uri;
            photo.uriFallBack = fullSize;
            photo.source = _photo.from;
            photo.preview = preview;
            photo.setImageSize(_photo.width, _photo.height);

            photo.setTimestampCreated(_photo.timestamp);
            photo.imageSize = _photo.size;
            photo.imageCheckSum = _photo.checkSum;

            synchronized (photoItems) {
                photoItems.add(photo);
                if (!PhotoItem2File(photo))
                    ErrorReporter.error("can't create cart item cache file with carititem:" + photo.uri);
            }

        }

        synchronized (items) {
            item.setPhotoItem(photo);
            if (!items.contains(item))
                items.add(item);
            if (!cardItem2File(item))
                ErrorReporter.error("can't create cart item cache file with carititem:" + templateID);
            setLastEditTemplateId(templateID);
            return item;
        }
    }

    /**
     * Same flow as updatePhoto, but the existing photo is looked up by its photoid field, and a
     * new one takes the photo's own id as itemID and a fixed source constant instead of a uri hash
     * and the photo's origin.
     */
    public CardItem updatePhotoFromFreePrints(String templateID, String uri, String fullSize, String preview, Photo _photo) {
        CardItem item = getItemByTemplateID(templateID);
        if (item == null) {
            item = new CardItem();
        }
        item.setTemplateId(templateID);

        PhotoItem photo = getPhotoItemByPhotoId(_photo.id);
        if (photo == null) {
            photo = new PhotoItem();
            photo.itemID = _photo.id;
            photo.uri = uri;
            photo.uriFallBack = fullSize;
            photo.source = Source.FreePrints;
            photo.preview = preview;
            photo.setImageSize(_photo.width, _photo.height);

            photo.setTimestampCreated(_photo.timestamp);
            photo.imageSize = _photo.size;
            photo.imageCheckSum = _photo.checkSum;

            synchronized (photoItems) {
                photoItems.add(photo);
                if (!PhotoItem2File(photo))
                    ErrorReporter.error("can't create cart item cache file with carititem:" + photo.uri);
            }

        }
        synchronized (items) {
            item.setPhotoItem(photo);
            if (!items.contains(item))
                items.add(item);
            if (!cardItem2File(item))
                ErrorReporter.error("can't create cart item cache file with carititem:" + templateID);
        }
        setLastEditTemplateId(templateID);
        return item;
    }



    /**
     * Changing the id also changes the cache folder, so items saved under the previous id are no
     * longer found by path.
     */
    public void setCartGUID(String newGUID, String cookie) {
        this.guid = newGUID;
        this.cart_cookie = cookie;
        AppPreferences.instance().putString("HolidayCartGUID", this.guid);
        AppPreferences.instance().putString("cart_cookie", this.cart_cookie);
    }


    /**
     * The cookie is read back only when a saved id exists; with no id, the cookie field keeps its
     * current value. Also restores the shipping address and the last edited template, and returns
     * the restored id, which may be empty.
     */
    public String restoreCartGUID() {
        String newGUID = AppPreferences.instance().getString("HolidayCartGUID", "");
        if (!TextUtils.isEmpty(newGUID)) {
            this.cart_cookie = AppPreferences.instance().getString("cart_cookie", "");
        }
        guid = newGUID;
        restoreShippingAddress();
        restoreLastEditTemplateId();
        return newGUID;
    }

    /**
     * Missing preference gives an empty string.
     */
    public void restoreLastEditTemplateId() {
        lastEditTemplateId = AppPreferences.instance().getString("LastEditTemplateId", "");

    }

    public String getLastEditTemplateId() {
        return lastEditTemplateId;
    }

    /**
     * Kept in memory and in preferences together so it survives a restart through restoreCartGUID.
     */
    private void setLastEditTemplateId(String lastEditTemplateId) {
        this.lastEditTemplateId = lastEditTemplateId;
        AppPreferences.instance().putString("LastEditTemplateId", lastEditTemplateId);
    }

    public int getShippingServiceLevel() {
        return shipping_service_level;
    }

    /**
     * Expected values are kStandardShipping, kExpeditedShipping or kOvernightShipping; no range
     * check is made.
     */
    public void setShippingServiceLevel(int shipping_service_level) {
        this.shipping_service_level = shipping_service_level;
    }

    /**
     * Clearing the path makes the next convertPreviewBitmapToFile write the new bitmap.
     */
    public void setPreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
        this.previewBitmapPath = null;
    }

    /**
     * Example: template "T12" with cart id "abc" gives <files>/HolidayCardItems/abc/T12.csl.
     */
    public String getCardItemCachePath(Context context, String templateId) {
        return getCardCacheDirPath(context) + templateId + ".csl";
    }

    /**
     * Photo files share the cart folder with card files and are told apart by the .psl suffix.
     */
    public String getPhotoItemCachePath(Context context, String itemID) {
        return getCardCacheDirPath(context) + itemID + ".psl";
    }

    /**
     * Uses the app's private file path for "HolidayCardItems"; only if that path is empty does it
     * fall back to the external cache when external storage is mounted or not removable, otherwise
     * to the internal cache. The cart id is then appended: with id "abc" the result ends in
     * "HolidayCardItems/abc/". Nothing here creates the directory.
     */
    public String getCardCacheDirPath(Context context) {
        String cartItemCachePath = context.getFileStreamPath("HolidayCardItems").getPath();
        if (cartItemCachePath == null || cartItemCachePath.isEmpty())
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !AndroidUtils.isExternalStorageRemovable())
                cartItemCachePath = AndroidUtils.getExternalCacheDir(context).getPath();
            else
                cartItemCachePath = context.getCacheDir().getPath();

        cartItemCachePath += "/" + guid + "/";

        return cartItemCachePath;
    }



    /**
     * Callback for resetAndRecreateCartGUID; one of the two methods runs only when the server
     * request succeeds with a true result or fails.
     */
    public interface OnCartCreatedListener {
        void onSuccess();

        void onFailed();
    }

    /******************************* CateItem **********************************************/
    public static class CardItem implements Parcelable {

        /**
         * One card design per template id: its text and placement, die cut, edit settings,
         * quantity, face data and the id of the photo it shows.
         */
        private String templateId;
        private String dieCutId;
        private String text;
        /**
         * Both start from the class defaults; defaultFontSize is read from resources when the
         * class loads.
         */
        private int fontSize = defaultFontSize;
        private int fontColor = defaultFontColor;
        /**
         * Rendered text image; saved to disk only through updateTextImage's imageData.
         */
        private Bitmap textImage;
        /**
         * Text box position and width, saved as "x", "y" and "w" and sent in text_edit_info.
         */
        private int textX;
        private int textY;
        private int textW;
        /**
         * Link to a PhotoItem by itemID; null or empty means no photo.
         */
        private String photoItemId;
        private int quantity;
        /**
         * Sent as "item_id" when non-empty; it is neither saved to the cache file nor parceled.
         */
        private String internalItemId;

        private PhotoEditHelper.ImageMeta photoEditInfo;

        private FPFace totalFace;
        private List<FPFace> faces;

        /**
         * -1 marks that no eye center has been set from face detection.
         */
        private double eyeCenterX = -1;
        private double eyeCenterY = -1;

        private long itemstampPhotoLatestModified = System.currentTimeMillis();
        private int orientation = 0;

        // text是否被修改过
        private boolean isTextChanged = false;
        // 作为 default_texts 上传给服务器
        private boolean isDefaultTextForServer = true;

        /**
         * Applies the resource-derived default font size, which the static initializer has set by
         * the time any instance exists.
         */
        public CardItem() {
            fontSize = defaultFontSize;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; isTextChanged,
         * isDefaultTextForServer and internalItemId are not parceled and come back at their
         * defaults.
         */
        protected CardItem(Parcel in) {
            templateId = in.readString();
            photoItemId = in.readString();
            dieCutId = in.readString();
            text = in.readString();
            fontSize = in.readInt();
            fontColor = in.readInt();
            textImage = in.readParcelable(Bitmap.class.getClassLoader());
            textX = in.readInt();
            textY = in.readInt();
            textW = in.readInt();
            photoEditInfo = in.readParcelable(PhotoEditHelper.ImageMeta.class.getClassLoader());
            quantity = in.readInt();
            eyeCenterX = in.readDouble();
            eyeCenterY = in.readDouble();
            itemstampPhotoLatestModified = in.readLong();
            orientation = in.readInt();
            totalFace = in.readParcelable(FPFace.class.getClassLoader());
            faces = in.createTypedArrayList(FPFace.CREATOR);
        }

        public static final Creator<CardItem> CREATOR = new Creator<CardItem>() {
            @Override
            public CardItem createFromParcel(Parcel in) {
                return new CardItem(in);
            }

            @Override
            public CardItem[] newArray(int size) {
                return new CardItem[size];
            }
        };

        public boolean isDefaultTextForServer() {
            return isDefaultTextForServer;
        }

        /**
         * Persists at once through the singleton's cardItem2File, as setIsTextChanged,
         * setTextOffset, setQuantity and setEditInfo also do; the protected setters only change
         * memory.
         */
        public void setDefaultTextForServer(boolean defaultTextForServer) {
            isDefaultTextForServer = defaultTextForServer;
            HolidayCardCart.getInstance().cardItem2File(this);
        }

        public boolean isTextChanged() {
            return isTextChanged;
        }

        public void setIsTextChanged(boolean isTextChanged) {
            this.isTextChanged = isTextChanged;
            HolidayCardCart.getInstance().cardItem2File(this);
        }

        public String getTemplateId() {
            return templateId;
        }

        // 防止外部篡改
        protected void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public String getDieCutId() {
            return dieCutId;
        }

        protected void setDieCutId(String dieCutId) {
            this.dieCutId = dieCutId;
        }

        public String getText() {
            return text;
        }

        protected void setText(String text) {
            this.text = text;
        }

        public int getFontSize() {
            return this.fontSize;
        }

        protected void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontColor() {
            return this.fontColor;
        }

        protected void setFontColor(int fontColor) {
            this.fontColor = fontColor;
        }

        public Bitmap getTextImage() {
            return textImage;
        }

        protected void setTextImage(Bitmap textImage) {
            this.textImage = textImage;
        }

        public int getTextX() {
            return textX;
        }

        public int getTextY() {
            return textY;
        }

        public int getTextW() {
            return textW;
        }

        /**
         * Stores all three values before a single file write.
         */
        public void setTextOffset(int x, int y, int w) {
            this.textX = x;
            this.textY = y;
            this.textW = w;
            HolidayCardCart.getInstance().cardItem2File(this);
        }

        /**
         * A card counts as text-only when its template has no photo slot; a null or empty template
         * id gives false without consulting the template manager.
         */
        public boolean isPureCaption() {
            if (templateId != null && templateId.length() > 0) {
                return HolidayCardTemplateManager.getInstance()
                        .getHolidayCardTemplate(templateId)
                        .getHolidayCardTemplatePhotoSlot() == null;
            }
            return false;
        }

        public String getPhotoItemId() {
            return photoItemId;
        }

        /**
         * Resolved each call through the singleton's photo list, so a photo not in that list
         * yields null.
         */
        public PhotoItem getPhotoItem() {
            return HolidayCardCart.getInstance().getPhotoItemByItemId(photoItemId);
        }

        /**
         * Only changes the link; callers save the card themselves through cardItem2File.
         */
        public void setPhotoItem(PhotoItem item) {
            if(item == null){
                photoItemId = null;
                return;
            }
            photoItemId = item.itemID;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
            HolidayCardCart.getInstance().cardItem2File(this);
        }

        public double getEyeCenterX() {
            return eyeCenterX;
        }

        public double getEyeCenterY() {
            return eyeCenterY;
        }

        public void setEyeCenterX(double x) {
            this.eyeCenterX = x;
        }

        public void setEyeCenterY(double y) {
            this.eyeCenterY = y;
        }

        public PhotoEditHelper.ImageMeta getEditInfo() {
            return photoEditInfo;
        }

        /**
         * Logs the new settings, stores them and rewrites the card file.
         */
        public void setEditInfo(PhotoEditHelper.ImageMeta newMeta) {
            Logger2.logInfo("Exif", (newMeta != null ? newMeta.toString() : "null"));
            photoEditInfo = newMeta;
            HolidayCardCart.getInstance().cardItem2File(this);
        }

        public void setInternalItemId(String internalItemId) {
            this.internalItemId = internalItemId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor exactly.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(templateId);
            dest.writeString(photoItemId);
            dest.writeString(dieCutId);
            dest.writeString(text);
            dest.writeInt(fontSize);
            dest.writeInt(fontColor);
            dest.writeParcelable(textImage, flags);
            dest.writeInt(textX);
            dest.writeInt(textY);
            dest.writeInt(textW);
            dest.writeParcelable(photoEditInfo, flags);
            dest.writeInt(quantity);
            dest.writeDouble(eyeCenterX);
            dest.writeDouble(eyeCenterY);
            dest.writeLong(itemstampPhotoLatestModified);
            dest.writeInt(orientation);
            dest.writeParcelable(totalFace, flags);
            dest.writeTypedList(faces);
        }

        /**
         * Starts at 8 and is replaced by the first entry of the available sizes array when the
         * class loads; that load needs the application instance to exist.
         */
        public static int defaultFontSize = 8;
        /**
         * Opaque black in ARGB.
         */
        public static final int defaultFontColor = 0xff000000;

        static {
            defaultFontSize = Integer.parseInt(PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.TXT_AVAILABEL_SIZE)[0]);
        }

        /**
         * Builds one request item. Template-derived category and option ids come from the template
         * manager. Photo edit info is added only when the photo link resolves, with the filter
         * reduced to a grayed boolean. Text info is added only for non-empty text, passed through
         * filterText, with the color as a hex string and default_texts as 1 or 0. "is_temp" is set
         * to 1 only for temporary requests.
         */
        public JSONObject toJSONObject(boolean isTemp) throws JSONException {
            JSONObject _jsonObject = new JSONObject();

            _jsonObject.put("design_id", templateId);
            _jsonObject.put("product_name", RemoteConfig.getNameForHCPCU());

            {
                _jsonObject.put("round_item_total_down", PriceTable.isRoundTotalDown() ? 1 : 0);

                _jsonObject.put("category_id", HolidayCardTemplateManager.getInstance()
                        .getHolidayCardTemplate(templateId).getCategoryID());

                _jsonObject.put("option_id", HolidayCardTemplateManager.getInstance()
                        .getHolidayCardTemplate(templateId).getOptionID());
            }

            _jsonObject.put("die_cut_id", dieCutId);

            if (!TextUtils.isEmpty(internalItemId)) {
                _jsonObject.put("item_id", internalItemId);
            }

            if (getPhotoItem() != null) {
                JSONObject photoEdit_Json = new JSONObject();
                if (photoEditInfo != null) {
                    photoEdit_Json.put("relativeZoom", photoEditInfo.zoom);
                    photoEdit_Json.put("rotate", photoEditInfo.rotate);

                    photoEdit_Json.put("relativeOffsetX", photoEditInfo.offsetX);
                    photoEdit_Json.put("relativeOffsetY", photoEditInfo.offsetY);
                    photoEdit_Json.put("flipped", photoEditInfo.flipped);

                    photoEdit_Json.put("grayed", (photoEditInfo.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY));
                }
                photoEdit_Json.put("photo_w", getPhotoItem().imageWidth);
                photoEdit_Json.put("photo_h", getPhotoItem().imageHeight);
                photoEdit_Json.put("fileName", getPhotoItem().fileNameFromServer);
                photoEdit_Json.put("itemUploadTime", getPhotoItem().uploadedCompleteTime);

                _jsonObject.put("photo_edit_info", photoEdit_Json);
            }
            //end photo edit info

            if (!TextUtils.isEmpty(this.text)) {
                JSONObject text_Json = new JSONObject();
                text_Json.put("txt", filterText(this.text));
                text_Json.put("font_size", fontSize);
                text_Json.put("font_color", AndroidUtils.hexStringForColor(fontColor));

                text_Json.put("x", textX);
                text_Json.put("y", textY);

                text_Json.put("w", textW);
                text_Json.put("default_texts", (isDefaultTextForServer == true ? 1 : 0));
                _jsonObject.put("text_edit_info", text_Json);
            }

            _jsonObject.put("count", quantity);

            if (isTemp) {
                _jsonObject.put("is_temp", 1);
            }
            return _jsonObject;
        }

        public FPFace getTotalFace() {
            return totalFace;
        }

        public void setTotalFace(FPFace totalFace) {
            this.totalFace = totalFace;
        }

        public List<FPFace> getFaces() {
            return faces;
        }

        public void setFaces(List<FPFace> faces) {
            this.faces = faces;
        }

        /**
         * A null result changes nothing; the eye center is copied only when present, while both
         * face fields are always overwritten from the result.
         */
        public void setFaceInfo(FPFaceResult res) {
            if (res != null) {
                if (res.getEyeCenter() != null) {
                    this.eyeCenterX = res.getEyeCenter().x;
                    this.eyeCenterY = res.getEyeCenter().y;
                }

                this.totalFace = res.getTotalFace();
                this.faces = res.getAllFaces();
            }
        }

        public long getItemstampPhotoLatestModified() {
            return itemstampPhotoLatestModified;
        }

        public void setItemstampPhotoLatestModified(long itemstampPhotoLatestModified) {
            this.itemstampPhotoLatestModified = itemstampPhotoLatestModified;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

    }

    /******************************* PhotoItem **********************************************/
    public static class PhotoItem implements Parcelable {
        /**
         * Transient upload state such as the thumbnail, progress and retry flag is parceled but
         * not written to the .psl file.
         */
        public Bitmap thumbnail;
        public float uploadProgress = 0;
        public boolean uploadCompleted = false;

        public int uploadStatus = 0;

        public String uploadedCompleteTime;
        public String selectPhotoTime;

        /**
         * Selection, upload, download and creation timestamps all start at the same construction
         * time.
         */
        public long timestampSelected = System.currentTimeMillis();
        public long timestampForUpload = timestampSelected;
        public long timestampForDownload = timestampSelected;

        public boolean manuelRetried = false;

        public long timestampCreated = timestampSelected;


        public String imageSize = null;
        public String imageCheckSum = null;


        private Source source = Source.Local;
        public String itemID = "";
        public String itemName = "";
        public String uri = "";
        public String preview = "";

        //for Cart
        public String cartIdx = "";

        public String photoid = "";
        public String albumname = "";
        public int imageWidth = 0;
        public int imageHeight = 0;

        public String fileNameFromServer = "";

        public String uriFallBack = "";

        /**
         * selectPhotoTime is the selection time in milliseconds as a decimal string.
         */
        public PhotoItem() {
            selectPhotoTime = String.valueOf(timestampSelected);
        }

        /**
         * Reads in the same order as writeToParcel; a stored source of -1 becomes null, which
         * getSource later turns into Local.
         */
        protected PhotoItem(Parcel in) {
            thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            uploadProgress = in.readFloat();
            uploadCompleted = in.readByte() != 0;
            timestampSelected = in.readLong();
            timestampForUpload = in.readLong();
            timestampForDownload = in.readLong();
            timestampCreated = in.readLong();
            imageSize = in.readString();
            imageCheckSum = in.readString();
            uploadStatus = in.readInt();
            uploadedCompleteTime = in.readString();
            selectPhotoTime = in.readString();
            int tmpSource = in.readInt();
            this.source = tmpSource == -1 ? null : Source.values()[tmpSource];
            manuelRetried = in.readByte() != 0;
            itemID = in.readString();
            itemName = in.readString();
            uri = in.readString();

            preview = in.readString();

            cartIdx = in.readString();

            photoid = in.readString();
            albumname = in.readString();
            imageWidth = in.readInt();
            imageHeight = in.readInt();
            fileNameFromServer = in.readString();
            uriFallBack = in.readString();
        }

        public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
            @Override
            public PhotoItem createFromParcel(Parcel in) {
                return new PhotoItem(in);
            }

            @Override
            public PhotoItem[] newArray(int size) {
                return new PhotoItem[size];
            }
        };

        /**
         * Equal width and height count as portrait.
         */
        public boolean isLandscape() {
            return imageWidth > imageHeight;
        }

        /**
         * Allowed deviation of the width-to-height ratio from 1 for isSquare.
         */
        private static float cAcceptableWidthHeightRatioDiff = 0.1f;

        /**
         * 1050 by 1000 gives 1.05 and counts as square; 1200 by 1000 gives 1.2 and does not; a
         * height of 0 always gives false.
         */
        public boolean isSquare() {
            boolean ret = false;
            if (imageHeight != 0) {
                float ratio = (float) imageWidth / imageHeight;
                if (ratio >= (1.0f - cAcceptableWidthHeightRatioDiff) &&
                        ratio <= (1.0f + cAcceptableWidthHeightRatioDiff)) {
                    ret = true;
                }
            }
            return ret;
        }

        public void setImageSize(int width, int height) {
            this.imageWidth = width;
            this.imageHeight = height;
        }

        public long getTimestampCreated() {
            return timestampCreated;
        }

        public void setTimestampCreated(long timestampCreated) {
            this.timestampCreated = timestampCreated;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(thumbnail, 0);
            dest.writeFloat(uploadProgress);
            dest.writeByte((byte) (uploadCompleted ? 1 : 0));
            dest.writeLong(timestampSelected);
            dest.writeLong(timestampForUpload);
            dest.writeLong(timestampForDownload);
            dest.writeLong(timestampCreated);
            dest.writeString(imageSize);
            dest.writeString(imageCheckSum);
            dest.writeInt(uploadStatus);
            dest.writeString(uploadedCompleteTime);
            dest.writeString(selectPhotoTime);
            // The source is written by ordinal, -1 for null.
            dest.writeInt(source == null ? -1 : source.ordinal());
            dest.writeByte((byte) (manuelRetried ? 1 : 0));
            dest.writeString(itemID);
            dest.writeString(itemName);
            dest.writeString(uri);

            dest.writeString(preview);

            dest.writeString(cartIdx);

            dest.writeString(photoid);
            dest.writeString(albumname);
            dest.writeInt(imageWidth);
            dest.writeInt(imageHeight);
            dest.writeString(fileNameFromServer);
            dest.writeString(uriFallBack);
        }

        /**
         * Replaces a null source with Local and stores it, so callers never see null.
         */
        public Source getSource() {
            if (source == null)
                source = Source.Local;
            return source;
        }

        public void setSource(Source source) {
            if (source == null)
                this.source = Source.Local;
            this.source = source;
        }

        /**
         * Clears upload state plus dimensions, server file name, size and checksum; uri, ids and
         * timestamps are kept.
         */
        public void ResetStatus() {
            uploadProgress = 0;
            uploadCompleted = false;

            uploadStatus = 0;
            manuelRetried = false;

            imageWidth = 0;
            imageHeight = 0;
            fileNameFromServer = "";

            imageSize = null;
            imageCheckSum = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes version, cart id, card items, subtotal, the uploading flag, the address map and the
     * gift card flag, in the order the parcel constructor reads them. The photo list, cookie,
     * selection and shipping level are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(VERSION);

        out.writeString(guid);
        out.writeList(items);

        out.writeDouble(subTotalOrg);

        boolean[] booleans = new boolean[1];
        booleans[0] = uploading;
        out.writeBooleanArray(booleans);

        out.writeMap(shippingAddress);

        out.writeBooleanArray(new boolean[]{applyGiftCard});
    }


    /********************** Utilities ******************************/

    private HashMap<String, String> toMap(JSONObject object) throws JSONException {
        // Copies every key except explicit JSON nulls, casting each value to String; values saved
        // by putShippingAddress are all strings, so the cast holds for them.
        HashMap<String, String> map = new HashMap<String, String>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            if (object.get(key) != JSONObject.NULL)
                map.put(key, (String) object.get(key));
        }
        return map;
    }

    /**
     * Rebuilds a cart through the private parcel constructor; such carts are separate from the
     * singleton.
     */
    public static final Parcelable.Creator<HolidayCardCart> CREATOR = new Parcelable.Creator<HolidayCardCart>()
    {
        @Override
        public HolidayCardCart createFromParcel(Parcel parcel)
        {
            return new HolidayCardCart(parcel);
        }

        @Override
        public HolidayCardCart[] newArray(int size)
        {
            return new HolidayCardCart[size];
        }
    };

    @SuppressWarnings("unchecked")
    private HolidayCardCart(Parcel in) {
        // Reads the same sequence writeToParcel writes; fields not read here keep their declared
        // initial values.
        in.readInt();//version;

        this.guid = in.readString();

        this.items = new Vector<CardItem>(in.readArrayList(CardItem.class.getClassLoader()));

        this.subTotalOrg = in.readDouble();

        // One array is reused for both boolean reads, the uploading flag and then the gift card
        // flag.
        boolean[] _booleans = new boolean[1];
        in.readBooleanArray(_booleans);
        this.uploading = _booleans[0];

        this.shippingAddress = in.readHashMap(HashMap.class.getClassLoader());

        in.readBooleanArray(_booleans);
        this.applyGiftCard = _booleans[0];
    }

    public CardItem getSelectedCardItem() {
        return selectedCardItem;
    }

    /**
     * Selects the first item with this template id, or null when none matches.
     */
    public void setSelectedCardItem(String id) {
        this.selectedCardItem = getItemByTemplateID(id);
    }

    public void setSelectedCardItem(CardItem selectedCardItem) {
        this.selectedCardItem = selectedCardItem;
    }

    /**
     * Trims the text, strips leading and trailing newlines, then turns each remaining newline into
     * a backslash followed by "n". Example: "  Merry\nXmas\n" becomes "Merry" plus backslash-n
     * plus "Xmas". Null or empty input is returned unchanged.
     */
    public static String filterText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        String result = text.trim();
        while (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        while (result.startsWith("\n")) {
            result = result.substring(1, result.length());
        }
        result = result.replace("\n", "\\n");
        return result;
    }

    public boolean isApplyGiftCard() {
        return applyGiftCard;
    }

    public void setApplyGiftCard(boolean applyGiftCard) {
        this.applyGiftCard = applyGiftCard;
    }


    /**
     * Starts true, so gift certificates are allowed ("noGiftCert" is "0") unless turned off.
     */
    private boolean applyGiftCard = true;


    /**
     * True as soon as any card has a photo with a uri or preview, a die cut id, or text no longer
     * marked as the default for the server; an empty cart gives false.
     */
    public boolean hasTemplateEdited() {

        List<CardItem> myItemList = getItems();
        if (myItemList != null && myItemList.size() > 0) {

            for (int i = 0; i < myItemList.size(); i++) {
                CardItem item = myItemList.get(i);

                PhotoItem photoItem = item.getPhotoItem();
                if (photoItem != null) {
                    if (!TextUtils.isEmpty(photoItem.uri)) {
                        return true;
                    } else if (!TextUtils.isEmpty(photoItem.preview)) {
                        return true;
                    }

                }


                if (!TextUtils.isEmpty(item.getDieCutId())) {
                    return true;
                }

                if (!item.isDefaultTextForServer()) {

                    return true;
                }

            }
            return false;
        } else return false;
    }


}
