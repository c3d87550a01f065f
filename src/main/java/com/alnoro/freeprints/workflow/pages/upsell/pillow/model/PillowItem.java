package com.alnoro.freeprints.workflow.pages.upsell.pillow.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class encapsulate all data related to a Pillow Product: its photos, its texts and its cart items.
 */
public class PillowItem implements Parcelable {

	public static final Parcelable.Creator<PillowItem>	CREATOR	= new Parcelable.Creator<PillowItem>()	{
																		@Override
																		public PillowItem createFromParcel(Parcel source) {
																			return new PillowItem(source);
																		}

																		@Override
																		public PillowItem[] newArray(int size) {
																			return new PillowItem[size];
																		}
																	};

	/**
	 * The pillow color.
	 */
	protected String					color;

	/**
	 * Not written to the parcel, so an item restored from a parcel starts with no cart items.
	 */
	protected ArrayList<CartItem>		cartItems	= new ArrayList<>();

	/**
	 * The template ID.
	 */
	protected String					templateId;

	/**
	 * The item quantity.
	 */
	protected int						quantity	= 0;

	/** A list that contains available photos from the current layout template. */
	protected ArrayList<PillowPhoto>	photos		= new ArrayList<>();

	/** A list that contains available texts from the current layout template. */
	protected ArrayList<PillowCaption>	texts		= new ArrayList<>();

	/**
	 * Restores a {@link PillowItem} from a parcel.
	 */
	protected PillowItem(Parcel source) {
		// Read order must match writeToParcel exactly: template ID, photos, texts, quantity,
		// color. Restored photos and captions are not given this item as parent.
		templateId = source.readString();
		photos = new ArrayList<>();
		source.readTypedList(photos, PillowPhoto.CREATOR);

		texts = new ArrayList<>();
		source.readTypedList(texts, PillowCaption.CREATOR);

		quantity = source.readInt();
		color = source.readString();
	}

	/**
	 * Constructs a {@link PillowItem} for the given template and adds a caption if the template has caption slots.
	 */
	public PillowItem(String templateId) {
		// texts is always empty at this point, so a caption is added whenever the template has
		// caption slots. templateId must be set first because PillowCaption(this) looks up the
		// template through it. addCaption calls save() from this constructor, before subclass
		// fields are initialized, so an override of save must not depend on them.
		this.templateId = templateId;
		// Add a caption if exists.
		LayoutTemplate layout = getLayoutTemplate();
		if (texts.size() <= 0 && layout != null) {
			ArrayList<CaptionSlot> slots = layout.getCaptionSlots();
			if (slots != null && slots.size() > 0) {
				addCaption(new PillowCaption(this));
			}
		}
		// Update the color
		setColor("");
	}

	/**
	 * Get the pillow template ID.
	 *
	 * @return The current template ID.
	 */
	String getTemplateId() {
		return templateId;
	}

	/**
	 * Updates the list containing the texts with the selected one.
	 *
	 * @param caption
	 *            The new text.
	 */
	public void addCaption(PillowCaption caption) {
		// Replaces rather than appends, so the item holds at most one caption. The caption is
		// re-parented to this item and save() runs.
		texts.clear();
		texts.add(caption);
		caption.setParent(this);
		save();
	}

	/**
	 * Replaces the cart items with the given one.
	 * 
	 * @param cartItem
	 *            The cart item to add.
	 */
	public void addCartItem(CartItem cartItem) {
		// Also replaces; no save() is triggered, unlike addPhoto and addCaption.
		cartItems.clear();
		cartItems.add(cartItem);
	}

	/**
	 * Updates the list containing the photos with the selected one.
	 * 
	 * @param photo
	 *            The new photo.
	 */
	public void addPhoto(PillowPhoto photo) {
		// Holds at most one photo afterwards; the photo is re-parented and save() runs.
		photos.clear();
		photos.add(photo);
		photo.setParent(this);
		save();
	}

	/**
	 * addPhoto and addCaption clear their list on each call, so if this item holds several photos
	 * or captions (load can add many), the copy keeps only the last of each. save() runs once per
	 * copied photo and caption. Cart items are shared, not copied.
	 */
	public PillowItem copy() {
		PillowItem cpy = DeviceUtils.copy(this, CREATOR);
		cpy.setTemplateId(templateId);

		cpy.getPhotos().clear();
		ArrayList<PillowPhoto> px = getPhotos();
		if (px != null) {
			for (int i = 0; i < px.size(); i++) {
				PillowPhoto o = px.get(i);
				cpy.addPhoto(o.copy());
			}
		}
		cpy.getTexts().clear();
		ArrayList<PillowCaption> tx = getTexts();
		if (tx != null) {
			for (int i = 0; i < tx.size(); i++) {
				PillowCaption o = tx.get(i);
				cpy.addCaption(o.copy());
			}
		}

		cpy.getCartItems().clear();
		ArrayList<CartItem> items = getCartItems();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CartItem o = items.get(i);
				cpy.addCartItem(o);
			}
		}

		cpy.setQuantity(getQuantity());
		cpy.setColor(getColor());

		return cpy;
	}

	/**
	 * Unlike copy, this appends every photo and caption without clearing per entry and without
	 * calling save(). Cart items are shared with from.
	 */
	public void copyValue(PillowItem from) {
		setTemplateId(from.getTemplateId());
		setQuantity(from.getQuantity());
		setColor(from.getColor());

		photos.clear();
		ArrayList<PillowPhoto> photoXs = from.getPhotos();
		if (photoXs != null) {
			for (int i = 0; i < photoXs.size(); i++) {
				PillowPhoto o = photoXs.get(i);
				PillowPhoto cpy = o.copy();
				photos.add(cpy);
			}
		}

		texts.clear();
		ArrayList<PillowCaption> textXs = from.getTexts();
		if (textXs != null) {
			for (int i = 0; i < textXs.size(); i++) {
				PillowCaption o = textXs.get(i);
				PillowCaption cpy = o.copy();
				texts.add(cpy);
			}
		}

		cartItems.clear();
		ArrayList<CartItem> items = from.getCartItems();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CartItem o = items.get(i);
				cartItems.add(o);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @return An empty JSONObject or the exported one.
	 */
	public JSONObject exportJSONObject() {
		// Keys must match those read by load. org.json drops a key whose value is null, so a null
		// template ID or color is omitted and load reads it back as null or an empty string. An
		// exception stops the export and returns whatever was put so far.
		JSONObject json = new JSONObject();
		try {
			// Set the template name.
			json.put("template", this.templateId);
			// Set the quantity.
			json.put("quantity", this.quantity);
			// Set the color.
			json.put("color", this.color);
			// Set the photos
			JSONArray photoJsonArray = new JSONArray();
			for (PillowPhoto photo : photos) {
				photoJsonArray.put(photo.exportJSONObject());
			}
			json.put("photos", photoJsonArray);
			// Set the texts
			JSONArray textJsonArray = new JSONArray();
			for (PillowCaption caption : texts) {
				textJsonArray.put(caption.exportJSONObject());
			}
			json.put("texts", textJsonArray);
			// Add the cart;
			JSONArray cartJsonArray = new JSONArray();
			for (CartItem i : cartItems) {
				cartJsonArray.put(i.exportJSONObject());
			}
			json.put("cartitems", cartJsonArray);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return json;
	}

	public CartItem getCartItem(int index) {
		// Returns null past the end instead of throwing.
		return cartItems != null && cartItems.size() > index ? cartItems.get(index) : null;
	}

	public ArrayList<CartItem> getCartItems() {
		return cartItems;
	}

	public String getColor() {
		return color;
	}

	/**
	 * @return the color of the font.
	 */
	public int getColorOption_FontColor(String color) {
		// Falls back to black when the template is not found in RemoteConfig.
		LayoutTemplate mug = RemoteConfig.getPillowTemplate(templateId);
		return mug != null ? mug.getColorOption_FontColor(color) : Color.BLACK;
	}

	/**
	 * @return the URL of the mask layer color option.
	 */
	public String getColorOption_MaskLayer(String color) {
		LayoutTemplate mug = RemoteConfig.getPillowTemplate(templateId);
		// null when the template is not found in RemoteConfig.
		return mug != null ? mug.getColorOption_MaskLayer(color) : null;
	}

	/**
	 * @return the URL of the thumbnail color option.
	 */
	public String getColorOption_Thumbnail(String color) {
		LayoutTemplate mug = RemoteConfig.getPillowTemplate(templateId);
		return mug != null ? mug.getColorOption_Thumbnail(color) : null;
	}

	/**
	 * Gets the first caption of the item.
	 *
	 * @return the first caption if it exists, otherwise return null.
	 */
	public PillowCaption getDefaultCaption() {
		return texts != null && texts.size() > 0 ? texts.get(0) : null;
	}

	/**
	 * Gets the first photo of the item.
	 *
	 * @return the first photo if it exists, otherwise return null.
	 */
	public PillowPhoto getDefaultPhoto() {
		return photos != null && photos.size() > 0 ? photos.get(0) : null;
	}

	public LayoutTemplate getLayoutTemplate() {
		return RemoteConfig.getPillowTemplate(templateId);
	}

	public ArrayList<PillowPhoto> getPhotos() {
		return photos;
	}

	public int getQuantity() {
		return quantity;
	}

	public ArrayList<PillowCaption> getTexts() {
		return texts;
	}

	/**
	 * @return true if the caption is the default caption as the active layout and is not edited by the user. False otherwise.
	 */
	public boolean isDefualtCaption(int position) {
		LayoutTemplate layoutTemplate = RemoteConfig.getPillowTemplate(templateId);
		// Is it a default caption ?
		if (layoutTemplate == null || layoutTemplate.getCaptionSlots().size() > 0) {
			if (getDefaultCaption() != null && !getDefaultCaption().isLocalEdited()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the pillow item from an exported JSON.
	 *
	 * @param json	Export JSON object.
	 */
	public void load(JSONObject json) {
		// Each list is replaced only when its key holds an array; a missing key keeps the current
		// entries. A missing template gives null and a missing quantity gives 0.
		templateId = json.optString("template", null);
		quantity = json.optInt("quantity", 0);
		color = json.optString("color");

		// Update the photo
		JSONArray photoJsonArray = json.optJSONArray("photos");
		if (photoJsonArray != null) {
			photos.clear();
			for (int i = 0; i < photoJsonArray.length(); i++) {
				JSONObject photoJson = photoJsonArray.optJSONObject(i);
				if (photoJson != null) {
					PillowPhoto item = new PillowPhoto(photoJson);
					item.setParent(this);
					photos.add(item);
				}
			}
		}

		// Update the text
		JSONArray textJsonArray = json.optJSONArray("texts");
		if (textJsonArray != null) {
			texts.clear();
			for (int i = 0; i < textJsonArray.length(); i++) {
				JSONObject textJson = textJsonArray.optJSONObject(i);
				if (textJson != null) {
					PillowCaption item = new PillowCaption(textJson);
					item.setParent(this);
					texts.add(item);
				}
			}
		}

		// Update the cart item
		JSONArray cartJsonArray = json.optJSONArray("cartitems");
		if (cartJsonArray != null) {
			cartItems.clear();
			for (int i = 0; i < cartJsonArray.length(); i++) {
				JSONObject cartJson = cartJsonArray.optJSONObject(i);
				if (cartJson != null) {
					CartItem item = new CartItem(cartJson);
					cartItems.add(item);
				}
			}
		}
	}

	/**
	 * Virtual function to be overridden to give the pillow item opportunity to persist its data after update.
	 */
	protected void save() {
	}

	/**
	 * Updates the color of the pillow.
	 *
	 * @param color
	 *            The color in String format.
	 */
	public void setColor(String color) {
		this.color = color;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * Updates the item templateId.
	 * 
	 * @param 	templateId 
	 * 			The template ID.
	 */
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the parcel constructor. Cart items are not written.
		dest.writeString(templateId);
		dest.writeTypedList(photos);
		dest.writeTypedList(texts);
		dest.writeInt(quantity);
		dest.writeString(color);
	}

}
