/*
 * Models one journal order item: a template id, photo and caption lists that the add methods keep
 * to one entry each, cart items, a quantity and a color string. Template data is looked up by id
 * through the TemplateManager singleton on each use, so the item stores only the id. Parcels carry
 * the id, photos, captions, quantity and color, but not cart items. exportJSONObject and load save
 * and restore the item using the same keys. copy and copyValue make new photo and caption objects
 * but share the cart item objects.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;
import com.alnoro.freeprints.workflow.pages.upsell.templates.TemplateManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the template, photo, caption and cart items of one journal item.
 */
public class JournalItem implements Parcelable {
    /**
     * Goes through the Parcel constructor, which must read fields in the same order writeToParcel
     * writes them.
     */
    public static final Parcelable.Creator<JournalItem> CREATOR = new Parcelable.Creator<JournalItem>() {
        @Override
        public JournalItem createFromParcel(Parcel source) {
            return new JournalItem(source);
        }

        @Override
        public JournalItem[] newArray(int size) {
            return new JournalItem[size];
        }
    };
    protected ArrayList<JournalPhoto> photos = new ArrayList<>();
    protected ArrayList<JournalCaption> captions = new ArrayList<>();
    /**
     * Not written to the Parcel, so an item rebuilt from one starts with an empty list.
     */
    protected ArrayList<Cart.CartItem> cartItems = new ArrayList<>();
    protected int quantity = 0;
    protected String templateId;
    protected String color;

    /**
     * Reads in writeToParcel's order: id, photos, captions, quantity, color. Captions restored
     * here have no parent, since JournalCaption's Parcel constructor sets none and nothing here
     * calls setParent.
     */
    protected JournalItem(Parcel source) {
        templateId = source.readString();
        photos = new ArrayList<>();
        source.readTypedList(photos, JournalPhoto.CREATOR);
        captions = new ArrayList<>();
        source.readTypedList(captions, JournalCaption.CREATOR);
        quantity = source.readInt();
        color = source.readString();
    }

    /**
     * Constructor.
     *
     * @param templateId Id
     */
    public JournalItem(String templateId) {
        // The id is set first because getLayoutTemplate looks the template up by it, and
        // JournalCaption(this) reads the template again.
        this.templateId = templateId;
        LayoutTemplate template = getLayoutTemplate();
        // A caption is created only when the template has caption slots. With an unknown id the
        // item starts without a caption.
        if (captions.size() <= 0) {
            if (template != null) {
                ArrayList<CaptionStyle> slots = template.getCaptionSlots();
                if (slots != null && slots.size() > 0) {
                    addCaption(new JournalCaption(this));
                }
            }
        }
        // Color starts as an empty string rather than null, so exportJSONObject writes a color
        // key.
        setColor("");
    }

    String getTemplateId() {
        return templateId;
    }

    /**
     * Clears the list first, so the item keeps only this caption, and makes this item its parent.
     */
    public void addCaption(JournalCaption caption) {
        captions.clear();
        captions.add(caption);
        caption.setParent(this);
        save();
    }

    /**
     * Replaces any existing cart item with this one.
     */
    public void addCartItem(Cart.CartItem item) {
        cartItems.clear();
        cartItems.add(item);
    }

    /**
     * Clears the list first, so the item keeps only this photo, and makes this item its parent.
     */
    public void addPhoto(JournalPhoto chosedPhoto) {
        photos.clear();
        photos.add(chosedPhoto);
        chosedPhoto.setParent(this);
        save();
    }

    /**
     * Starts from the DeviceUtils.copy result, then rebuilds each list. Each add call clears its
     * list first, so the result keeps only the copy of the last photo and the last caption.
     */
    public JournalItem copy() {
        JournalItem ret = DeviceUtils.copy(this, JournalItem.CREATOR);
        ret.setTemplateId(templateId);
        ret.getPhotos().clear();
        ArrayList<JournalPhoto> photos = this.getPhotos();
        if (photos != null) {
            for (int i = 0; i < photos.size(); i++) {
                ret.addPhoto(photos.get(i).copy());
            }
        }

        ret.getTexts().clear();
        ArrayList<JournalCaption> texts = this.getTexts();
        if (texts != null) {
            for (int i = 0; i < texts.size(); i++) {
                ret.addCaption(texts.get(i).copy());
            }
        }

        // Cart items are added as the same objects, not copies, and addCartItem also keeps only
        // the last one.
        ret.getCartItems().clear();
        ArrayList<Cart.CartItem> cartItems = this.getCartItems();
        if (cartItems != null) {
            for (int i = 0; i < cartItems.size(); i++) {
                ret.addCartItem(cartItems.get(i));
            }
        }

        ret.setQuantity(this.getQuantity());
        ret.setColor(this.getColor());

        return ret;
    }

    /**
     * Overwrites this item with another item's values. Photos and captions are copied and added
     * straight to the lists, so every entry is kept, unlike with the add methods. Cart item
     * objects end up shared with item.
     */
    public void copyValue(JournalItem item) {
        this.setTemplateId(item.getTemplateId());
        this.setQuantity(item.getQuantity());
        this.setColor(item.getColor());

        photos.clear();
        ArrayList<JournalPhoto> photosList = item.getPhotos();
        if (photosList != null) {
            for (int i = 0; i < photosList.size(); i++) {
                JournalPhoto photo = photosList.get(i).copy();
                photos.add(photo);
            }
        }

        captions.clear();
        ArrayList<JournalCaption> textsList = item.getTexts();
        if (textsList != null) {
            for (int i = 0; i < textsList.size(); i++) {
                JournalCaption text = textsList.get(i).copy();
                captions.add(text);
            }
        }

        cartItems.clear();
        ArrayList<Cart.CartItem> cartItemsList = item.getCartItems();
        if (cartItemsList != null) {
            for (int i = 0; i < cartItemsList.size(); i++) {
                Cart.CartItem cartItem = cartItemsList.get(i);
                cartItems.add(cartItem);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes under the keys that load reads: template, quantity, color, photos, texts and
     * cartitems. Any failure is caught, and the keys put so far are returned.
     */
    public JSONObject exportJSONObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("template", this.templateId);
            ret.put("quantity", quantity);
            ret.put("color", color);
            JSONArray objects = new JSONArray();
            //Export photos.
            for (JournalPhoto journalPhoto : this.photos) {
                objects.put(journalPhoto.exportJSONObject());
            }
            ret.put("photos", objects);

            objects = new JSONArray();
            //Export captions.
            for (JournalCaption caption : this.captions) {
                objects.put(caption.exportJSONObject());
            }
            ret.put("texts", objects);

            objects = new JSONArray();
            //Export cart items.
            for (Cart.CartItem item : this.cartItems) {
                objects.put(item.exportJSONObject());
            }
            ret.put("cartitems", objects);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns null when index is at or past the end.
     */
    public Cart.CartItem getCartItem(int index) {

        if (cartItems != null && cartItems.size() > index) {
            return cartItems.get(index);
        }
        return null;
    }

    public ArrayList<Cart.CartItem> getCartItems() {

        return cartItems;
    }

    public String getColor() {

        return color;
    }

    /**
     * Falls back to Color.BLACK when the template id is unknown; otherwise the template answers
     * from its first caption slot.
     */
    public int getColorOption_FontColor(String optionName) {
        LayoutTemplate template = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (template != null) {
            return template.getColorOption_FontColor(optionName);
        }

        return Color.BLACK;
    }

    /**
     * Returns null for an unknown template, or the template's thumbnail otherwise.
     */
    public String getColorOption_Thumbnail(String optionName) {
        LayoutTemplate template = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        if (template != null) {
            return template.getColorOption_Thumbnail(optionName);
        }

        return null;
    }

    public JournalCaption getDefaultCaption() {
        if (captions != null && captions.size() > 0) {
            return captions.get(0);
        }

        return null;
    }

    public JournalPhoto getDefaultPhoto() {
        if (photos != null && photos.size() > 0) {
            return photos.get(0);
        }

        return null;
    }

    /**
     * Looked up on every call rather than stored, so the result follows the current templateId.
     */
    public LayoutTemplate getLayoutTemplate() {
        return (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
    }

    public ArrayList<JournalPhoto> getPhotos() {

        return photos;
    }

    public int getQuantity() {

        return quantity;
    }

    public ArrayList<JournalCaption> getTexts() {

        return captions;
    }

    /**
     * index is not used. When the template is unknown or has caption slots, the result is true
     * while the first caption exists and is not locally edited.
     */
    public boolean isDefualtCaption(int index) {

        LayoutTemplate template = (LayoutTemplate) TemplateManager.getInstance().getTemplate(templateId);
        // A known template with no caption slots never has a default caption.
        if (template != null && template.getCaptionSlots().size() <= 0) {
            return false;
        }

        return getDefaultCaption() != null && !getDefaultCaption().isLocalEdited();
    }

    /**
     * Load object.
     */
    public void load(JSONObject json) {
        // A missing template key gives null, a missing quantity gives 0 and a missing color gives
        // an empty string.
        this.templateId = json.optString("template", null);
        this.quantity = json.optInt("quantity", 0);
        this.color = json.optString("color");

        //photos
        JSONArray array = json.optJSONArray("photos");

        // Each list is cleared only when its array is present, so a key absent from the JSON
        // leaves that list as it was.
        if (array != null) {
            photos.clear();
            JournalPhoto chosedPhoto = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    // Loaded photos get this item as parent, and every entry is kept, unlike with
                    // addPhoto.
                    chosedPhoto = new JournalPhoto(entry);
                    chosedPhoto.setParent(this);
                    photos.add(chosedPhoto);
                }
            }
        }

        //caption
        array = json.optJSONArray("texts");

        if (array != null) {
            captions.clear();
            JournalCaption caption = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    // The JSON constructor strips leading line breaks from the text. Every loaded
                    // caption is kept and gets this item as parent.
                    caption = new JournalCaption(entry);
                    caption.setParent(this);
                    captions.add(caption);
                }
            }
        }

        //cartItems
        array = json.optJSONArray("cartitems");

        if (array != null) {
            cartItems.clear();
            Cart.CartItem cartItem = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    cartItem = new Cart.CartItem(entry);
                    cartItems.add(cartItem);
                }
            }
        }

    }

    /**
     * Save object.
     */
    protected void save() {
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setQuantity(int quantity) {

        this.quantity = quantity;
    }

    /**
     * Changing the id does not rebuild captions; later template lookups simply use the new id.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor's read order; cart items are not written.
        dest.writeString(templateId);
        dest.writeTypedList(photos);
        dest.writeTypedList(captions);
        dest.writeInt(quantity);
        dest.writeString(color);
    }


}
