package com.alnoro.freeprints.workflow.pages.upsell.pillow.template;

import android.graphics.Color;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.tools.Logger2;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pillow layout template parsed from remote JSON. Slot positions and sizes are stored as read;
 * isFullBleedTemplate reads a photo slot at 0,0 with size 1.0 as covering the whole template.
 */
public class LayoutTemplate {
	protected static final String TAG = "c";

	protected static String					MASK_LAYER_KEY					= "mask_layer";
	protected static String					PHOTO_SLOT_KEY					= "photo_slot";
	protected static String					TEXT_SLOT_KEY					= "text_slot";
    protected static String                 COLOR_KEY                       = "color";
	public static String					NAME_KEY						= "name";
	public static String					X_KEY							= "x";
	public static String					Y_KEY							= "y";
	public static String					WIDTH_KEY						= "w";
	public static String					HEIGHT_KEY						= "h";
	public static String					THUMBNAIL_KEY					= "thumbnail";
	protected static String					FACE_KEY						= "face";
	protected static String					FACE_URL_KEY					= "face_url";
	protected static String					DEFAULT_TEXT_KEY_NAME			= "default_text_key";
	public static String					ALIGN_KEY						= "align";
    protected static String                 TEXT_SCALE_KEY                  = "text_scale_android";
    protected static String                 TEXT_SPACING_KEY                = "text_spacing_android";
    protected static String                 TEXT_TOP_OFFSET_KEY             = "text_top_offset_android";
	protected static String					ADD_IMAGE_SCALE_KEY				= "add_image_scale";

	protected static String					SORT_INDEX_KEY					= "sort_index";

	/**
	 * Static and shared by every template; getWidth and getHeight return these, not values from
	 * the JSON.
	 */
	protected static float					width							= 1000;
	protected static float					height							= 1000;

	/**
	 * Computed once at class load: 1000 / 1000 = 1.0. Assigning width or height later does not
	 * update it.
	 */
	protected static float					aspectRatio						= width / height;

	/**
	 * The template ID.
	 */
	protected String						templateId;
	/**
	 * The title of the template.
	 */
	protected String						title;
	/**
	 * A list containing photo slots.
	 */
	protected ArrayList<PhotoSlot>          photoSlots                      = new ArrayList<>();
	/**
	 * A list containing caption slots.
	 */
	protected ArrayList<CaptionSlot>        captionSlots                    = new ArrayList<>();
	/**
	 * A list that is not used.
	 */
	protected ArrayList<Object>             spareList                       = new ArrayList<>();

	/**
	 * The URL of the mask layer.
	 */
	protected String						maskLayer;
	/**
	 * The URL of a sample thumbnail.
	 */
	protected String						sampleUrl;

	protected int							sortIndex;										// sort index read from the template JSON
	/**
	 * The raw JSON object containing all the parsed data.
	 */
	@SuppressWarnings("unused")
	protected JSONObject					rawJson							= null;

	/**
	 * Constructs a Pillow Layout Template from a JSON object and parses the data and store it in the object.
	 *
	 * @param templateJson
	 *            The template JSON
	 */
	public LayoutTemplate(JSONObject templateJson) {
		super();
		// A null templateJson makes the parser throw inside its own catch, so construction still
		// succeeds with empty slot lists and null URLs.
		parseLayoutTemplateJson(templateJson);
	}

	public ArrayList<CaptionSlot> getCaptionSlots() {
		return captionSlots;
	}

	/**
	 * Gets the default color that has been parsed while constructor is been called.
	 */
	public int getColorOption_FontColor(String color) {
		// The first caption slot's color serves every caption; black when the template has no
		// caption slots.
		if (captionSlots != null && captionSlots.size() > 0) {
			return captionSlots.get(0).color;
		}
		return Color.BLACK;
	}

	/**
	 * Gets the mask layer URL.
	 */
	public String getColorOption_MaskLayer(String color) {
		return maskLayer;
	}

	/**
	 * Gets the template thumbnail URL.
	 */
	public String getColorOption_Thumbnail(String color) {
		return sampleUrl;
	}

	/**
	 * Return the first caption slot in the available slots for this template or null if not available
	 *
	 * @return The first caption slot or null.
	 */
	public CaptionSlot getDefaultCaptionSlot() {
		if (captionSlots != null && captionSlots.size() > 0) {
			return captionSlots.get(0);
		}
		return null;
	}

	/**
	 * Return the first photo slot in the available slots for this template or null if not available
	 *
	 * @return The first photo slot or null.
	 */
	public PhotoSlot getDefaultPhotoSlot() {
		if (photoSlots != null && photoSlots.size() > 0) {
			return photoSlots.get(0);
		}
		return null;
	}

	public float getHeight() {
		return height;
	}

	public String getMaskLayer() {
		return maskLayer;
	}

	public ArrayList<PhotoSlot> getPhotoSlots() {
		return photoSlots;
	}

	public String getSampleUrl() {
		return sampleUrl;
	}

	public int getSort_index() {
		return sortIndex;
	}

	/**
	 * Get the template ID.
	 *
	 * @return The current template ID.
	 */
	public String getTemplateId() {
		return templateId;
	}

	public float getWidth() {
		return width;
	}

	/**
	 * Return true if the layout allows choosing among color options, false otherwise
	 *
	 */
	public boolean hasColorOptions() {
		return true;// applicable to all layout templates
	}

	/**
	 * Returns true if the template is full bleed.
	 *
	 * @return A boolean, TRUE if the template is full bleed, FALSE otherwise.
	 */
	public boolean isFullBleedTemplate() {
		if (photoSlots != null && photoSlots.size() > 0) {
			PhotoSlot pSlot = photoSlots.get(0);
			// Exact float comparison: a slot parsed as 0.999 wide does not count as full bleed.
			// Only the first photo slot is checked.
			if (pSlot.x == 0 && pSlot.y == 0 && pSlot.width == 1.0 && pSlot.height == 1.0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Missing keys take org.json defaults: optString gives an empty string, optInt gives 0, and
	 * optDouble without a fallback gives NaN, so a slot lacking x, y, w or h carries NaN values.
	 * Both lists are cleared before filling, so a second call replaces rather than appends. Any
	 * exception ends parsing and keeps whatever slots were added before it.
	 */
	protected void parseLayoutTemplateJson(JSONObject templateJson) {
		try {
			rawJson = templateJson;
			title = "";
			maskLayer = templateJson.optString(MASK_LAYER_KEY);
			sampleUrl = templateJson.optString(THUMBNAIL_KEY);
			sortIndex = templateJson.optInt(SORT_INDEX_KEY);
			// Build the photo slots list.
			photoSlots.clear();
			JSONArray photoJsonArray = templateJson.optJSONArray(PHOTO_SLOT_KEY);
			if (photoJsonArray != null) {
				for (int i = 0; i < photoJsonArray.length(); i++) {
					JSONObject json = photoJsonArray.optJSONObject(i);
					// Array entries that are not JSON objects are skipped, so slot positions in
					// the list need not match JSON indexes.
					if (json != null) {
						PhotoSlot slot = new PhotoSlot();
						slot.name = json.optString(NAME_KEY);
						slot.x = (float) json.optDouble(X_KEY);
						slot.y = (float) json.optDouble(Y_KEY);
						slot.width = (float) json.optDouble(WIDTH_KEY);
						slot.height = (float) json.optDouble(HEIGHT_KEY);
						// Defaults to 1.0 when the key is absent.
						slot.imageScale = (float) json.optDouble(ADD_IMAGE_SCALE_KEY, 1.0);
						photoSlots.add(slot);
					}
				}
			}
			// Build the caption slots list.
			captionSlots.clear();
			JSONArray captionJsonArray = templateJson.optJSONArray(TEXT_SLOT_KEY);
			if (captionJsonArray != null) {
				for (int i = 0; i < captionJsonArray.length(); i++) {
					JSONObject json = captionJsonArray.optJSONObject(i);
					if (json != null) {
						CaptionSlot slot = new CaptionSlot();
						slot.slotName2 = json.optString(NAME_KEY);
						slot.positionX = (float) json.optDouble(X_KEY);
						slot.positionY = (float) json.optDouble(Y_KEY);
						slot.width = (float) json.optDouble(WIDTH_KEY);
						slot.height = (float) json.optDouble(HEIGHT_KEY);
						// Fixed at 1; no key in the slot JSON is read for it.
						slot.scale = 1;
						slot.fontFace = json.optString(FACE_KEY);
						slot.faceUrl = json.optString(FACE_URL_KEY);
						slot.align = json.optString(ALIGN_KEY);
						slot.defaultTextKey = json.optString(DEFAULT_TEXT_KEY_NAME);
						// Missing tuning keys default to a text scale of 1.0 and a spacing and top
						// offset of 0.
						slot.textScale = (float) json.optDouble(TEXT_SCALE_KEY, 1.0f);
						slot.textSpacing = (float) json.optDouble(TEXT_SPACING_KEY, 0.0f);
						slot.textTopOffset = (float) json.optDouble(TEXT_TOP_OFFSET_KEY, 0.0f);

						// parseColor throws on a missing or unrecognized color string; the slot
						// then keeps its prior color value and is still added.
						try {
							slot.color = Color.parseColor(json.optString(COLOR_KEY));
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						captionSlots.add(slot);

						// Locale.getDefault() controls the decimal separator in this log line
						// only.
						Logger2.logDebug(TAG, String.format(Locale.getDefault(), "parseLayoutTemplateJson--->%s, %f, %f, %f", slot.fontFace, slot.textScale, slot.textSpacing, slot.textTopOffset));

					}
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
}
