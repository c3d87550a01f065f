/*
 * Turns one template's JSON into typed fields. The constructor calls loadFields, which reads ids,
 * names and sizes and then calls loadSlots, which starts caching the image URLs and builds the
 * photo slot, caption slot and die-cut list. Each loader catches and logs its own failures, so a
 * template can come back partly filled. Getters expose the result, and image URLs are looked up by
 * the template id read during parsing.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.template;

import android.graphics.Color;

import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single holiday card template, parsed from its JSON description.
 */
public class CardTemplate {

	public static String designsKey = "designs";
	
	private static String imageSrcKey = "image_src";
	private static String frontSrcKey = "front_src";
	private static String photoKey = "photo";
	private static String textKey = "text";
	private static String categoryIdKey = "category_id";
	public static String idKey = "id";
	private static String dieCutsKey = "die_cuts";
	private static String dieCutIdKey = "die_cut_id";
	private static String orientationKey = "orientation";
	private static String overlayKey = "overlay";
	private static String webIconKey = "web_icon";
	private static String productNameKey = "product_name";
	private static String captionKey = "caption";
	private static String printHKey = "print_h";
	private static String printWKey = "print_w";
	private static String webHKey = "web_h";
	private static String webWKey = "web_w";
	private static String optionIdKey = "option_id";
	/**
	 * These frame keys are shared by the photo and caption objects.
	 */
	public static String xKey = "x";
	public static String yKey = "y";
	public static String wKey = "w";
	public static String hKey = "h";
	public static String txtKey = "txt";
	public static String fontKey = "font";
	public static String alignKey = "align" ;
	public static String kerningKey = "kerning";
	public static String leadingKey = "leading";
	private static String multilineKey = "multiline" ;
	private static String colorKey = "color";
	private static String sizeKey = "size";
	private static String mustEditKey = "must_edit";
	
	/**
	 * Pan offsets are read only for the photo slot.
	 */
	public static String panXKey = "pan_x";
	public static String panYKey = "pan_y";

	/**
	 * Photo slot.
	 */
	protected PhotoSlot templatePhotoSlot;

	/**
	 * Caption section.
	 */
	protected CaptionSlot captionSlot;

	/**
	 * Template id.
	 */
	protected String templateId;

	/**
	 * Category id.
	 */
	protected String categoryId;

	/**
	 * Default diecut cover id.
	 */
	protected String defaultDiecutId;

	/**
	 * Photo urls, keyed by template id.
	 */
	protected HashMap<String, String> photoUrls = new HashMap<String, String>();

	/**
	 * Front photo urls, keyed by template id.
	 */
	protected HashMap<String, String> frontPhotoUrls = new HashMap<String, String>();

	/**
	 * Available diecut covers.
	 */
	private ArrayList<Diecut> diecuts = new ArrayList<Diecut>();

	/**
	 * Caption text.
	 */
	protected String caption;

	/**
	 * Product name.
	 */
	protected String productName;

	/**
	 * Print height.
	 */
	protected int printH;

	/**
	 * Print width.
	 */
	protected int printW;

	/**
	 * Web height.
	 */
	protected int webH = 0;

	/**
	 * Web width.
	 */
	protected int webW = 0;

	/**
	 * Option id.
	 */
	protected String optionId;

	/**
	 * Template JSON.
	 */
	private JSONObject json = null;

	/**
	 * All parsing happens here; no exception escapes, since both loaders catch their own.
	 */
	public CardTemplate(JSONObject json) {
		loadFields(json);
	}

	public String getCaption() {
		return caption;
	}

	public String getCategoryID() {
		return categoryId;
	}

	public String getDefaultDiecutID() {
		return defaultDiecutId;
	}

	/**
	 * Linear search by die-cut id; entries without an id never match, and an unknown id returns
	 * null.
	 */
	public Diecut getDiecut(String id) {
		for (Diecut cut : diecuts) {
			if (cut.dieCutId != null && cut.dieCutId.equals(id)) {
				return cut;
			}
		}
		return null;
	}

	public ArrayList<Diecut> getDiecuts() {
		return diecuts;
	}

	public String getHolidaCardTemplateFrontPhotoURL() {
		// Keyed by the id read during parsing; a template without an id stores and finds its URL
		// under a null key.
		if (!frontPhotoUrls.containsKey(templateId)) {
			return null;
		}
		return frontPhotoUrls.get(templateId);
	}

	public CaptionSlot getHolidayCardTemplateCaptionSlot() {
		return captionSlot;
	}

	public PhotoSlot getHolidayCardTemplatePhotoSlot() {
		return templatePhotoSlot;
	}

	public String getHolidayCardTemplatePhotoURL() {
		if (!photoUrls.containsKey(templateId)) {
			return null;
		}
		return photoUrls.get(templateId);
	}

	public String getOptionID() {
		return optionId;
	}

	public String getProductName() {
		return productName;
	}

	public String getTemplateID() {
		return templateId;
	}

	public int getWebH() {
		return webH;
	}

	public int getWebW() {
		return webW;
	}

	private void loadFields(JSONObject json) {
		try {
			photoUrls.clear();
			this.json = json;

			// opt returns null for an absent key, so missing strings leave their fields null.
			if (json.opt(idKey) != null) {
				templateId = json.getString(idKey);
			}
			if (json.opt(categoryIdKey) != null) {
				categoryId = json.getString(categoryIdKey);
			}
			if (json.opt(productNameKey) != null) {
				productName = json.getString(productNameKey);
			}
			if (json.opt(captionKey) != null) {
				caption = json.getString(captionKey);
			}

			// Absent numbers become 0 and an absent option id an empty string.
			printW = json.optInt(printWKey);
			printH = json.optInt(printHKey);
			webH = json.optInt(webHKey);
			webW = json.optInt(webWKey);
			optionId = json.optString(optionIdKey);
			// Slots come last and are guarded separately, so a failure there keeps the fields
			// above.
			loadSlots(json);
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
	}

	private void loadSlots(JSONObject json) {
		try {
			if (json.opt(idKey) != null) {
				templateId = json.getString(idKey);
			}

			if (json.opt(imageSrcKey) != null) {
				String url = json.getString(imageSrcKey);
				// Starts caching each image as soon as its template is parsed.
				ResourceHelper.getInstance().downloadAndCacheImageWithUIL(url);
				photoUrls.put(templateId, url);
			}

			if (json.opt(frontSrcKey) != null) {
				String url = json.getString(frontSrcKey);
				ResourceHelper.getInstance().downloadAndCacheImageWithUIL(url);
				frontPhotoUrls.put(templateId, url);
			}

			if (json.opt(dieCutIdKey) != null) {
				defaultDiecutId = json.getString(dieCutIdKey);
			}

			// Photo slots.
			JSONObject photo = json.optJSONObject(photoKey);
			// An empty photo object yields no slot, leaving the getter null; a missing key leaves
			// that PhotoSlot field untouched.
			if (photo != null && photo.length() > 0) {
				PhotoSlot f = new PhotoSlot();
				if (photo.opt(xKey) != null) {
					f.x = (float) photo.getDouble(xKey);
				}
				if (photo.opt(yKey) != null) {
					f.y = (float) photo.getDouble(yKey);
				}
				if (photo.opt(wKey) != null) {
					f.width = (float) photo.getDouble(wKey);
				}
				if (photo.opt(hKey) != null) {
					f.height = (float) photo.getDouble(hKey);
				}
				if (photo.opt(panXKey) != null) {
					f.panX = (float) photo.getDouble(panXKey);
				}
				if (photo.opt(panYKey) != null) {
					f.panY = (float) photo.getDouble(panYKey);
				}
				templatePhotoSlot = f;
			}

			// Caption slots.
			JSONObject caption = json.optJSONObject(textKey);
			// Unlike the photo, an empty caption object still creates a slot.
			if (caption != null) {
				CaptionSlot c = new CaptionSlot();
				if (caption.opt(xKey) != null) {
					c.x = (float) caption.getDouble(xKey);
				}
				if (caption.opt(yKey) != null) {
					c.y = (float) caption.getDouble(yKey);
				}
				if (caption.opt(wKey) != null) {
					c.width = (float) caption.getDouble(wKey);
				}
				if (caption.opt(hKey) != null) {
					c.height = (float) caption.getDouble(hKey);
				}
				if (caption.opt(txtKey) != null) {
					c.text = caption.getString(txtKey);
				}
				// optString yields an empty string for a missing key, replacing defaults such as
				// align LEFT.
				c.font = caption.optString(fontKey);
				c.align = caption.optString(alignKey);
				c.kerning = caption.optString(kerningKey);
				c.leading = caption.optString(leadingKey);
				c.multiline = caption.optBoolean(multilineKey);
				// must_edit defaults to 1, so the flag is true unless the key is present and
				// differs from 1, e.g. 0 gives false.
				c.mustEdit = caption.optInt(mustEditKey, 1) == 1;
				try {
					// Hex comes without a hash, e.g. FF0000 becomes #FF0000; a missing or bad
					// value fails parsing and the color stays white.
					c.color = Color.parseColor("#"+caption.optString(colorKey));
				} catch (Exception e) {
				}
				// A missing size gives 0, overriding the default 12.
				c.fontSize = caption.optInt(sizeKey);
				// The whole caption object is kept so getOptionsMap can expose keys beyond the
				// typed fields.
				c.options = caption;
				captionSlot = c;
			}

			// Die cuts.
			JSONArray array = json.getJSONArray(dieCutsKey);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// A non-object entry throws here and stops the loop, keeping the cuts added
					// before it.
					JSONObject cutJson = array.getJSONObject(i);
					if (cutJson != null) {
						Diecut cut = new Diecut();
						if (cutJson.opt(dieCutIdKey) != null) {
							cut.dieCutId = cutJson.getString(dieCutIdKey);
						}
						if (cutJson.opt(orientationKey) != null) {
							cut.orientation = cutJson.getString(orientationKey);
						}
						if (cutJson.opt(overlayKey) != null) {
							cut.overlay = cutJson.getString(overlayKey);
						}
						if (cutJson.opt(webIconKey) != null) {
							cut.webIcon = cutJson.getString(webIconKey);
						}
						diecuts.add(cut);
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}
	}
}
