/*
 * Holds one mug design: a layout template id, photo and caption lists, linked cart items, a
 * quantity and a color id, and moves it between JSON, Parcel and in-memory copies. The template-id
 * constructor fills in a caption and a color from the template that RemoteConfig returns, and
 * load, copy and copyValue later overwrite those fields. The add methods keep each list to one
 * element and point photos and captions back at this item as their parent. The color getter checks
 * the stored id against the template's options and writes the default back when the id is not
 * among them.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.ColorOption;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MugItem implements Parcelable
{
    /**
     * Key for every RemoteConfig.getMugTemplate lookup in this class, so changing it changes which
     * captions, colors and defaults apply.
     */
    protected String templateId;
    protected ArrayList<MugPhoto> photos = new ArrayList<>();
    protected ArrayList<MugCaption> texts = new ArrayList<>();
    /**
     * Cart items are held by reference and are not written to the parcel. Only copy, copyValue,
     * JSON export and load carry them over.
     */
    protected ArrayList<Cart.CartItem> cartItems = new ArrayList<>();
    protected int quantity = 0;
    /**
     * Color option id; getColor compares it with the template's option ids, ignoring case.
     */
    protected String color;//models of Mug appearance



    public static final Parcelable.Creator<MugItem> CREATOR = new Parcelable.Creator<MugItem>()
    {
        @Override
        public MugItem createFromParcel(Parcel source)
        {
            return new MugItem(source);
        }

        @Override
        public MugItem[] newArray(int size)
        {
            return new MugItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; cartItems are not in the
     * parcel, so they stay empty here.
     */
    protected MugItem(Parcel in)
    {
        templateId = in.readString();

        photos = new ArrayList<>();
        in.readTypedList(photos, MugPhoto.CREATOR);

        texts = new ArrayList<>();
        in.readTypedList(texts, MugCaption.CREATOR);

        quantity = in.readInt();
        color = in.readString();
    }

    /**
     * Builds a fresh item from template defaults: one caption when the template has caption slots,
     * and the template's default color. When no template is found, texts stays empty and color
     * stays null.
     */
    public MugItem(String templateId) {
        super();
        this.templateId = templateId;

        LayoutTemplate layoutTemplate = getLayoutTemplate();
        // texts is still empty at this point, so only the template decides whether a caption is
        // added.
        if (texts.size() <= 0 && layoutTemplate != null)
        {
            ArrayList<CaptionSlot> caps = layoutTemplate.getCaptionSlots();
            if (caps != null && caps.size() > 0)
            {
                MugCaption text = new MugCaption(this);
                addCaption(text);
            }
        }

        if (TextUtils.isEmpty(color))
        {
            if (layoutTemplate != null) {
                setColor(layoutTemplate.getColorDefault());
            }
        }

    }

    String getTemplateId() { return templateId;}

    /**
     * Replaces any existing caption, so the list holds at most this one; save is an empty hook
     * here that a subclass may fill.
     */
    public void addCaption(MugCaption caption)
    {
        texts.clear();
        texts.add(caption);
        caption.setParent(this);
        save();
    }

    /**
     * Replaces any existing cart item; unlike photos and captions, no parent link is set.
     */
    public void addCartItem(Cart.CartItem item)
    {
        cartItems.clear();
        cartItems.add(item);
    }

    /**
     * Replaces the current photo with this one and makes this item its parent.
     */
    public void addPhoto(MugPhoto photo)
    {
        photos.clear();
        photos.add(photo);
        photo.setParent(this);
        save();
    }

    /**
     * Makes a new item through the Parcel CREATOR, then rebuilds the lists. Each photo and caption
     * is copied and passed through addPhoto or addCaption, so the copies point to the new item as
     * parent. Because those add methods clear the list first, a source list with two entries
     * yields a copy holding only the second.
     */
    public MugItem copy()
    {
        MugItem copy = DeviceUtils.copy(this, CREATOR);
        copy.setTemplateId(templateId);

        copy.getPhotos().clear();
        ArrayList<MugPhoto> photos = getPhotos();
        if (photos != null)
        {
            for (int i = 0; i < photos.size(); i++)
            {
                MugPhoto p = photos.get(i);
                MugPhoto p2 = p.copy();
                copy.addPhoto(p2);
            }
        }

        copy.getTexts().clear();
        ArrayList<MugCaption> texts = getTexts();
        if (texts != null)
        {
            for (int i = 0; i < texts.size(); i++)
            {
                MugCaption p = texts.get(i);
                MugCaption p2 = p.copy();
                copy.addCaption(p2);
            }
        }


        // Cart items are shared, not copied, so both items point to the same Cart.CartItem
        // objects.
        copy.getCartItems().clear();
        ArrayList<Cart.CartItem> cartItems = getCartItems();
        if (cartItems != null)
        {
            for (int i = 0; i < cartItems.size(); i++)
            {
                Cart.CartItem item = cartItems.get(i);
                copy.addCartItem(item);
            }
        }


        copy.setQuantity(getQuantity());
        // getColor may first reset this item's own color to the template default before the value
        // is passed on.
        copy.setColor(getColor());

        return copy;
    }

    /**
     * Overwrites this item in place from source. Every photo and caption is copied into the lists
     * directly, so photo copies keep source as their parent. source.getColor() may first reset
     * source's own color to its template default.
     */
    public void copyValue(MugItem source)
    {
        setTemplateId(source.getTemplateId());

        setQuantity(source.getQuantity());
        setColor(source.getColor());

        this.photos.clear();
        ArrayList<MugPhoto> photos = source.getPhotos();
        if (photos != null)
        {
            for (int i = 0; i < photos.size(); i++)
            {
                MugPhoto p = photos.get(i);
                MugPhoto _p = p.copy();
                this.photos.add(_p);
            }
        }

        // The local texts declared below shadows the field; this clear and the adds in the loop go
        // to this item's list.
        texts.clear();
        ArrayList<MugCaption> texts = source.getTexts();
        if (texts != null)
        {
            for (int i = 0; i < texts.size(); i++)
            {
                MugCaption p = texts.get(i);
                MugCaption p_temp = p.copy();
                this.texts.add(p_temp);
            }
        }


        cartItems.clear();
        ArrayList<Cart.CartItem> cartItems = source.getCartItems();
        if (cartItems != null)
        {
            for (int i = 0; i < cartItems.size(); i++)
            {
                Cart.CartItem item = cartItems.get(i);
                // As in copy, cart items are shared by reference rather than copied.
                Cart.CartItem item_temp = item;
                this.cartItems.add(item_temp);
            }
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the keys that load reads back: template, quantity, color, photos, texts and
     * cartitems. color is the raw field, not getColor(), so exporting never resets it. A null
     * template or color drops that key, because JSONObject.put removes the mapping for a null
     * value. If any step throws, the keys written so far are still returned.
     */
    public JSONObject exportJSONObject()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("template", templateId);
            json.put("quantity", quantity);
            json.put("color", color);

            JSONArray array = new JSONArray();
            for (MugPhoto photo:photos)
            {
                JSONObject photoJson = photo.exportJSONObject();
                array.put(photoJson);
            }
            json.put("photos", array);

            JSONArray array2 = new JSONArray();
            for (MugCaption text:texts)
            {
                JSONObject textJson = text.exportJSONObject();
                array2.put(textJson);
            }
            json.put("texts", array2);


            JSONArray carts = new JSONArray();
            //+add carts item
            for (Cart.CartItem item:cartItems)
            {
                JSONObject itemJson = item.exportJSONObject();
                carts.put(itemJson);
            }
            json.put("cartitems", carts);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return  json;
    }

    /**
     * Returns null when the index is past the end; the index must not be negative, since a
     * negative value reaches get and throws.
     */
    public Cart.CartItem getCartItem(int index)
    {
        if (cartItems != null && cartItems.size() > index)
            return cartItems.get(index);
        else return null;
    }

    public ArrayList<Cart.CartItem> getCartItems() { return cartItems;}

    /**
     * Returns the stored id when it matches any option id ignoring case; otherwise it stores the
     * template default and returns that. Example: a stored "RED" with an option "red" returns
     * "RED" unchanged, while a null color or a missing options list falls through to the default.
     */
    public String getColor()
    {
        LayoutTemplate templateObj = RemoteConfig.getMugTemplate(templateId);

        ArrayList<ColorOption> colorOptions = templateObj.getColorOptions();
        if (colorOptions != null)
        {
            for (ColorOption option:colorOptions)
            {
                if (option.colorId.equalsIgnoreCase(color))
                    return color;
            }
        }

        //reset to default
        setColor(templateObj.getColorDefault());
        return color;
    }

    /**
     * This lookup and the three after it ask the template about the given color id. When no
     * template is found they return null, or Color.BLACK for the font color.
     */
    public String getColorOption_ButtonCaption(String color)
    {
        LayoutTemplate templateObj = RemoteConfig.getMugTemplate(templateId);
        if (templateObj != null)
            return templateObj.getColorOption_ButtonCaption(color);
        else return null;
    }

    public int getColorOption_FontColor(String color)
    {
        LayoutTemplate templateObj = RemoteConfig.getMugTemplate(templateId);
        if (templateObj != null)
            return templateObj.getColorOption_FontColor(color);
        else return Color.BLACK;
    }

    public String getColorOption_MaskLayer(String color)
    {
        LayoutTemplate templateObj = RemoteConfig.getMugTemplate(templateId);
        if (templateObj != null)
            return  templateObj.getColorOption_MaskLayer(color);
        else return null;
    }

    public String getColorOption_Thumbnail(String color)
    {
        LayoutTemplate templateObj = RemoteConfig.getMugTemplate(templateId);
        if (templateObj != null)
            return templateObj.getColorOption_Thumbnail(color);
        else return null;
    }

    /**
     * First caption, or null when there is none; the add methods keep it the only one.
     */
    public MugCaption getDefaultCaption()
    {
        if (texts != null && texts.size() > 0)
            return texts.get(0);
        else return null;
    }

    /**
     * First photo, or null when the list is empty.
     */
    public MugPhoto getDefaultPhoto()
    {
        if (photos != null && photos.size() > 0)
            return photos.get(0);
        else return null;
    }

    public LayoutTemplate getLayoutTemplate()
    {
        LayoutTemplate templateObj = RemoteConfig.getMugTemplate(templateId);
        return templateObj;
    }

    public ArrayList<MugPhoto> getPhotos()
    {
        return photos;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public ArrayList<MugCaption> getTexts()
    {
        return texts;
    }

    /**
     * False when the template has no caption slots. Otherwise true while the first caption has not
     * been edited locally; false when there is no first caption.
     */
    public boolean isDefualtCaption(int captionIndex)
    {
        LayoutTemplate templateObj = RemoteConfig.getMugTemplate(templateId);
        // A null template skips this early return, so the result then rests only on the first
        // caption.
        if (templateObj != null
                && templateObj.getCaptionSlots().size() <= 0)
        {
            return false;
        }


        MugCaption defaultCaption = getDefaultCaption();
        return defaultCaption != null && defaultCaption.isLocalEdited() == false;
    }

    /**
     * Overwrites fields from JSON written by exportJSONObject. A missing template key gives null,
     * a missing color gives an empty string and quantity defaults to 0. Each list is replaced only
     * when its array is present, so an absent key keeps the current entries, and entries that are
     * not objects are skipped.
     */
    public void load(JSONObject json)
    {
        templateId = json.optString("template", null);
        quantity = json.optInt("quantity", 0);
        color = json.optString("color");
        JSONArray array = json.optJSONArray("photos");
        if (array != null)
        {
            photos.clear();
            for (int i =0; i < array.length(); i++)
            {
                JSONObject photoJson = array.optJSONObject(i);
                if (photoJson != null)
                {
                    MugPhoto photo = new MugPhoto(photoJson);
                    // Loaded photos and captions get this item as parent directly; the add methods
                    // are not used, so every entry is kept.
                    photo.setParent(this);
                    photos.add(photo);
                }
            }
        }


        JSONArray array2 = json.optJSONArray("texts");
        if (array2 != null)
        {
            texts.clear();
            for (int i =0; i < array2.length(); i++)
            {
                JSONObject textJson = array2.optJSONObject(i);
                if (textJson != null)
                {
                    MugCaption text = new MugCaption(textJson);
                    text.setParent(this);
                    texts.add(text);
                }
            }
        }

        JSONArray carts = json.optJSONArray("cartitems");
        if (carts != null)
        {
            cartItems.clear();
            for (int i =0; i < carts.length(); i++)
            {
                JSONObject itemJson = carts.optJSONObject(i);
                if (itemJson != null)
                {
                    Cart.CartItem item = new Cart.CartItem(itemJson);
                    cartItems.add(item);
                }
            }
        }

    }

    /**
     * Empty hook called after addCaption and addPhoto; it stores nothing in this class.
     */
    protected void save()
    {
    }

    public void setColor(String v)
    {
        color = v;
    }

    public void setQuantity(int value)
    {
        quantity = value;
    }

    public void setTemplateId(String templateId) { this.templateId = templateId;}

    /**
     * Field order must match the Parcel constructor; cart items are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(templateId);
        dest.writeTypedList(photos);
        dest.writeTypedList(texts);
        dest.writeInt(quantity);
        dest.writeString(color);
    }

}
