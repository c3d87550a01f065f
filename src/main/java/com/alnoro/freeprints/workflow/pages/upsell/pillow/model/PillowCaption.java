/*
 * Keeps a pillow caption's alignment, color, text, font face, slot name and local-edit flag in one
 * JSONObject, which the getters and setters read and write by key. Parceling, copying and export
 * all work on that object's string form. A caption is built from the first caption slot of its
 * parent item's layout template, from stored JSON, or from a parcel. The parent link is set apart
 * from the JSON and is never parceled. Font names come either as display names or as hyphenated
 * file-style names, and both are turned into MugCaption.Font values.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.template.LayoutTemplate;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PillowCaption implements Parcelable {

	public enum Alignment {
		LEFT("left"), CENTER("center"), RIGHT("right");

		/**
		 * Matching ignores case against the lowercase values, so "Center" gives CENTER. Null or
		 * unknown input gives null, and callers must handle that; the slot-based constructor falls
		 * back to CENTER.
		 */
		public static Alignment fromString(String str) {
			if (str != null) {
				for (Alignment value : Alignment.values()) {
					if (str.equalsIgnoreCase(value.getValue())) {
						return value;
					}
				}
			}
			return null;
		}

		private String	value;

		Alignment(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

	}

	public static final Parcelable.Creator<PillowCaption> CREATOR = new Parcelable.Creator<PillowCaption>() {
		@Override
		public PillowCaption createFromParcel(Parcel source) {
			return new PillowCaption(source);
		}

		@Override
		public PillowCaption[] newArray(int size) {
			return new PillowCaption[size];
		}
	};

	public static final float[] FONT_SCALES = {1.2292317F, 1.4065934F, 1.1690822F, 1.1726501F, 1.200248F, 1.3818182F,
			1.3793551F, 1.7894737F, 1.3483146F, 1.2292317F, 1.2292317F, 1.3793551F};

	public static final float[] FONT_HEIGHT_SCALES = {1.0F, 1.0952381F, 1.0F, 1.0F, 1.3809524F, 0.95238096F, 0.95238096F,
			1.0476191F, 1.0952381F, 0.9238095F, 0.95238096F, 0.95238096F};

	public static final String[] FONT_NAMES = {"Slabo", "Alegreya Sans", "Lora", "Lora Italic", "Niconne", "Playfair",
			"Playfair Bold", "Hind", "Itim", "Arial"};

	public static final String[] FONT_FILE_NAMES = {"slabo13px-regular", "alegreyasanssc-medium", "lora-regular",
			"lora-italic", "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular",
			"itim-regular", "arial-regular"};

	/**
	 * Holds the same entries as FONT_FILE_NAMES, in the same order as FONT_NAMES.
	 */
	public static final String[] FONT_ASSET_NAMES = {"slabo13px-regular", "alegreyasanssc-medium", "lora-regular",
			"lora-italic", "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular",
			"itim-regular", "arial-regular"};

	/**
	 * A name with no hyphen is looked up directly and falls back to "Hind" when unknown. A
	 * hyphenated file-style name goes through the chain below, so "Lora-Italic" becomes "Lora
	 * Italic". An empty string or an unmatched hyphenated name keeps the initial "Hind".
	 */
	public static MugCaption.Font StringToFont(String str) {
		String fontStr = "Hind";
		if (!TextUtils.isEmpty(str) && !str.contains("-")) {
			MugCaption.Font font = MugCaption.Font.fromString(str);
			return font != null ? font : MugCaption.Font.fromString(fontStr);
		}
		if (str.equalsIgnoreCase("Slabo13px-Regular")) {
			fontStr = "Slabo";
		} else if (str.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
			fontStr = "Alegreya Sans";
		} else if (str.equalsIgnoreCase("Lora-Regular")) {
			fontStr = "Lora";
		} else if (str.equalsIgnoreCase("Lora-Italic")) {
			fontStr = "Lora Italic";
		} else if (str.equalsIgnoreCase("Niconne-Regular")) {
			fontStr = "Niconne";
		} else if (str.equalsIgnoreCase("PlayfairDisplay-Regular")) {
			fontStr = "Playfair";
		} else if (str.equalsIgnoreCase("PlayfairDisplay-Bold")) {
			fontStr = "Playfair Bold";
		} else if (str.equalsIgnoreCase("Hind-Regular")) {
			fontStr = "Hind";
		} else if (str.equalsIgnoreCase("Itim-Regular")) {
			fontStr = "Itim";
		} else if (str.equalsIgnoreCase("abrilfatface-regular")) {
			fontStr = "Abrilfatface";
		} else if (str.equalsIgnoreCase("amaticasc-bold")) {
			fontStr = "Amaticasc Bold";
		}

		return MugCaption.Font.fromString(fontStr);

	}

	/**
	 * This field is not written to the parcel, so a parceled instance has no parent until
	 * setParent is called, as copy does.
	 */
	protected PillowItem	parentItem;

	protected JSONObject	json;

	public PillowCaption() {

	}

	/**
	 * A null string from the parcel, or a string that fails to parse, leaves json null.
	 */
	protected PillowCaption(Parcel source) {
		String jsonStr = source.readString();
		if (jsonStr != null) {
			try {
				json = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Defaults come only from the template's first caption slot. The slot's int color is converted
	 * to a hex string before it is stored. With no template or no slots, json stays an empty
	 * object.
	 */
	public PillowCaption(PillowItem parent) {
		setParent(parent);
		json = new JSONObject();
		try {
			LayoutTemplate layout = parent.getLayoutTemplate();
			if (layout != null) {
				ArrayList<CaptionSlot> slots = layout.getCaptionSlots();
				if (slots != null && slots.size() > 0) {
					CaptionSlot defaultSlot = slots.get(0);
					Alignment defaultAlign = Alignment.fromString(defaultSlot.align);
					setAlgin(defaultAlign != null ? defaultAlign : Alignment.CENTER);
					setFont(StringToFont(defaultSlot.fontFace));
					setColor(AndroidUtils.hexStringForColor(defaultSlot.color));
					setSlotName(defaultSlot.slotName2);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public PillowCaption(JSONObject json) {
		String jsonStr = json.toString();
		// Remove every currency sign character (U+00A4) from the json.
		jsonStr = jsonStr.replaceAll("\\u00A4", "");
		// Parse the json string
		try {
			this.json = new JSONObject(jsonStr);
			// Leading newlines are removed one at a time, so "\n\nHi" becomes "Hi". A missing
			// "str" reads as "" and is written back as an empty "str" entry.
			String content = getContent();
			while (!TextUtils.isEmpty(content) && content.startsWith("\n")) {
				content = content.replaceFirst("\n", "");
			}
			setContent(content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The copy goes through a parcel, then gets the parent back and a freshly parsed json. Edits
	 * to the copy's JSON therefore never reach this caption.
	 */
	public PillowCaption copy() {
		PillowCaption cpy = DeviceUtils.copy(this, CREATOR);
		cpy.setParent(parentItem);
		try {
			cpy.json = new JSONObject(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cpy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public JSONObject exportJSONObject() {
		// If reparsing fails, the live object itself is returned; otherwise the caller gets a
		// separate copy.
		JSONObject copy = json;
		try {
			copy = new JSONObject(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return copy;

	}

	public Alignment getAlgin() {
		String algin = json.optString("align");
		return Alignment.fromString(algin);
	}

	public String getColor() {
		return json.optString("color");
	}

	public String getContent() {
		return json.optString("str");
	}

	/**
	 * Unlike StringToFont, this also maps "hind-medium" to Hind, and an unknown plain name returns
	 * whatever MugCaption.Font.fromString gives with no "Hind" fallback. An empty or unmatched
	 * hyphenated face is passed on unchanged.
	 */
	public MugCaption.Font getFont() {
		String fontStr = json.optString("face");
		if ((!TextUtils.isEmpty(fontStr) && !fontStr.contains("-"))) {
			return MugCaption.Font.fromString(fontStr);
		}
		if (fontStr.equalsIgnoreCase("Slabo13px-Regular")) {
			fontStr = "Slabo";
		} else if (fontStr.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
			fontStr = "Alegreya Sans";
		} else if (fontStr.equalsIgnoreCase("Lora-Regular")) {
			fontStr = "Lora";
		} else if (fontStr.equalsIgnoreCase("Lora-Italic")) {
			fontStr = "Lora Italic";
		} else if (fontStr.equalsIgnoreCase("Niconne-Regular")) {
			fontStr = "Niconne";
		} else if (fontStr.equalsIgnoreCase("PlayfairDisplay-Regular")) {
			fontStr = "Playfair";
		} else if (fontStr.equalsIgnoreCase("PlayfairDisplay-Bold")) {
			fontStr = "Playfair Bold";
		} else if (fontStr.equalsIgnoreCase("Hind-Regular") || fontStr.equalsIgnoreCase("hind-medium")) {
			fontStr = "Hind";
		} else if (fontStr.equalsIgnoreCase("Itim-Regular")) {
			fontStr = "Itim";
		} else if (fontStr.equalsIgnoreCase("abrilfatface-regular")) {
			fontStr = "Abrilfatface";
		} else if (fontStr.equalsIgnoreCase("amaticasc-bold")) {
			fontStr = "Amaticasc Bold";
		}

		return MugCaption.Font.fromString(fontStr);
	}

	/**
	 * A missing key reads as false.
	 */
	public boolean isLocalEdited() {
		return json.optBoolean("is_local_edited");
	}

	/**
	 * Each setter writes under the same key its getter reads: "align", "color", "str", "face",
	 * "is_local_edited" and "slot".
	 */
	public void setAlgin(Alignment alignment) throws JSONException {
		json.put("align", alignment.getValue());
	}

	public void setColor(String color) throws JSONException {
		json.put("color", color);
	}

	public void setContent(String content) throws JSONException {
		json.put("str", content);
	}

	public void setFont(MugCaption.Font font) throws JSONException {
		json.put("face", font.getValue());
	}

	public void setIsLocalEdited(boolean isLocalEdited) throws JSONException {
		json.put("is_local_edited", isLocalEdited);
	}

	public void setParent(PillowItem parentItem) {
		this.parentItem = parentItem;
	}

	public void setSlotName(String slotName) throws JSONException {
		json.put("slot", slotName);
	}

	/**
	 * Only the JSON string is written, or null when json is null, matching what the parcel
	 * constructor reads.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json == null ? null : json.toString());
	}

}
