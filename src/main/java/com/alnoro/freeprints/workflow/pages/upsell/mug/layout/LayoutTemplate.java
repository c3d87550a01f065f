/*
 * Turns one design's layout JSON into lists of color options, photo slots and caption slots, plus
 * its mask layer, thumbnail URL and default color id. The constructor runs the parse once. The
 * getters then hand out the same list objects, so callers see and can change the template's own
 * state. Color lookups match an id without regard to case and fall back to null, or to black for
 * the font color, when nothing matches. Width and height come from fixed static design sizes
 * rather than the JSON, and the template id is only set from outside.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.layout;

import android.graphics.Color;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.Logger2;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout template parsed from JSON, holding the photo slots, caption slots and
 * color options of a design.
 */
public class LayoutTemplate {
    /**
     * JSON keys for the Android-only caption tuning values that are read into each CaptionSlot.
     */
    protected static String textScaleKey = "text_scale_android";
    protected static String textSpacingKey = "text_spacing_android";
    protected static String textTopOffsetKey = "text_top_offset_android";
    
    protected static String addImageScaleKey = "add_image_scale";
    protected static String colorOptionsKey = "color_options";
    protected static String colorIdKey = "color_id";
    protected static String fontColorKey = "font_color";
    protected static String buttonKey = "button";
    protected static String colorDefaultKey = "color_default";
    protected static final String logTag = "d";
    /**
     * Fixed design canvas that getWidth and getHeight return for every template. aspectRatio below
     * is computed once from these values at class load, 780 / 900 ≈ 0.867, and would not follow
     * later changes to them.
     */
    protected static float designWidth = (float)780.0;
    protected static float designHeight = (float)900.0;
    protected static String maskLayerKey = "mask_layer";
    protected static String photoSlotKey = "photo_slot";
    protected static String textSlotKey = "text_slot";
    public static String nameKey = "name";
    public static String xKey = "x";
    public static String yKey = "y";
    public static String wKey = "w";
    public static String hKey = "h";
    public static String thumbnailKey = "thumbnail";
    protected static String faceKey = "face";
    protected static String faceUrlKey = "face_url";
    protected static String defaultTextKeyName = "default_text_key";
    public static String alignKey = "align";
    protected static String colorKey = "color";
    protected static float aspectRatio = designWidth / designHeight;
    
	/**
	 * Each list is cleared and refilled by parseLayoutTemplateJson, so a parse replaces the
	 * contents rather than appending to them.
	 */
	protected ArrayList<MugLayoutTemplate> photoSlots = new ArrayList<MugLayoutTemplate>();
	protected ArrayList<CaptionSlot> captionSlots = new ArrayList<CaptionSlot>();
    protected ArrayList<ColorOption> colorOptions = new ArrayList<ColorOption>();
	protected String templateId;
	protected String maskLayer;
	protected String sampleUrl;
    protected String colorDefault;
	/**
	 * Holds the very JSONObject passed in, not a copy.
	 */
	protected JSONObject templateJson = null;
	
	public LayoutTemplate(JSONObject layoutJson) {
		parseLayoutTemplateJson(layoutJson);
	}
	
	public ArrayList<CaptionSlot> getCaptionSlots() {
		return captionSlots;
	}

    public String getColorDefault() {
        return colorDefault;
    }

    /**
     * An empty or null id gives null without scanning. With duplicate ids the first option in JSON
     * order wins. Parsed options always have a non-null colorId, because optString returns an
     * empty string for a missing key.
     */
    protected ColorOption getColorOption(String colorId) {
        if (TextUtils.isEmpty(colorId)) {
            return null;
        }
        
        for (ColorOption item : this.colorOptions) {
            if (item.colorId.equalsIgnoreCase(colorId)) {
                return item;
            }
        }
        return null;
    }
    
    public String getColorOption_ButtonCaption(String colorId) {
        ColorOption option = getColorOption(colorId);
        if (option != null) {
            return option.buttonCaption;
        }
        return null;
    }
    
    /**
     * Unlike the string accessors, which return null, an unknown id yields Color.BLACK, so callers
     * always get a drawable color.
     */
    public int getColorOption_FontColor(String colorId) {
        ColorOption option = getColorOption(colorId);
        if (option != null) {
            return option.fontColor;
        }
        return Color.BLACK;
    }
    
    public String getColorOption_MaskLayer(String colorId) {
        ColorOption option = getColorOption(colorId);
        if (option != null) {
            return option.maskLayer;
        }
        return null;
    }
    
    public String getColorOption_Thumbnail(String colorId) {
        ColorOption option = getColorOption(colorId);
        if (option != null) {
            return option.thumbnail;
        }
        return null;
    }
    
    public ArrayList<ColorOption> getColorOptions() {
        return this.colorOptions;
    }

    /**
     * The first caption slot in JSON order serves as the default; the result is null when the
     * template has none.
     */
    public CaptionSlot getDefaultCaptionSlot() {
        if (this.captionSlots!=null && this.captionSlots.size()>0) {
            return this.captionSlots.get(0);
        }
        return null;
    }

    public MugLayoutTemplate getDefaultPhotoSlot() {
        if (this.photoSlots != null && this.photoSlots.size() > 0) {
            return this.photoSlots.get(0);
        }
        return null;
    }

    public float getHeight() {
        return designHeight;
    }

    public String getMaskLayer() {
        return maskLayer;
    }

    public ArrayList<MugLayoutTemplate> getPhotoSlots() {
        return photoSlots;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public String getTemplateId() {
        return templateId;
    }

    public float getWidth() {
        return designWidth;
    }
    
    public boolean hasColorOptions() {
        return this.colorOptions!=null && this.colorOptions.size()>0;
    }

    /**
     * Every section sits in one try block, so an exception stops parsing: sections already read
     * stay filled and later ones stay as they were. Missing string keys become empty strings
     * through optString.
     */
    protected void parseLayoutTemplateJson(JSONObject t){
		try {
			templateJson = t;
            
            this.colorDefault = t.optString(colorDefaultKey);
            
            this.colorOptions.clear();
            JSONArray colors = t.optJSONArray(colorOptionsKey);
            // Entries that are not objects are skipped. A missing or unparsable font_color keeps
            // the option's default font color and the option is still added.
            if (colors != null) {
                for (int c = 0; c < colors.length(); c++) {
                    JSONObject curColor = colors.optJSONObject(c);
                    if (curColor != null) {
                        ColorOption oneColor = new ColorOption();
                        oneColor.colorId = curColor.optString(colorIdKey);
                        oneColor.buttonCaption = curColor.optString(buttonKey);
                        oneColor.maskLayer = curColor.optString(maskLayerKey);
                        oneColor.thumbnail = curColor.optString(thumbnailKey);
                        try {
                            // Color.parseColor accepts forms such as "#FF0000" or "#80FF0000", the
                            // second with the alpha byte first.
                            oneColor.fontColor = Color.parseColor(curColor.optString(fontColorKey));
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        
                        this.colorOptions.add(oneColor);
                    } 
                }
            }
            
			maskLayer = t.optString(maskLayerKey);
			sampleUrl = t.optString(thumbnailKey);
			
			photoSlots.clear();
			JSONArray slots = t.optJSONArray(this.photoSlotKey);
			if(slots != null){
				for(int i = 0; i<slots.length(); i++){
					JSONObject curSlot  = slots.optJSONObject(i);
					MugLayoutTemplate slot = null;
					if(curSlot!=null){
						slot =  new MugLayoutTemplate();
						slot.name = curSlot.optString(nameKey);
						// optDouble with no fallback returns NaN when a key is missing or not
						// numeric, so such a coordinate or size becomes Float.NaN rather than
						// zero.
						slot.x = (float)curSlot.optDouble(xKey);
						slot.y = (float)curSlot.optDouble(yKey);
						slot.width = (float)curSlot.optDouble(wKey);
						slot.height = (float)curSlot.optDouble(hKey);
						// A missing add_image_scale means no extra scaling, 1.0.
						slot.imageScale = (float)curSlot.optDouble(addImageScaleKey, 1.0);
						photoSlots.add(slot);
					}
				}
			}			
			
			captionSlots.clear();
			JSONArray texts = t.optJSONArray(this.textSlotKey);
			if(texts != null){
				for(int i = 0; i<texts.length(); i++){

					JSONObject curText = texts.optJSONObject(i);
					CaptionSlot text = null;
					if(curText!=null){

						text = new CaptionSlot();
						text.slotName2 =  curText.optString(nameKey);
						text.positionX = (float)curText.optDouble(xKey);
						text.positionY = (float)curText.optDouble(yKey);
						text.width = (float)curText.optDouble(wKey);
						text.height = (float)curText.optDouble(hKey);
						// Scale is not read from JSON; every parsed caption starts at 1.0.
						text.scale = 1.0f;
						text.fontFace = curText.optString(faceKey);
						text.faceUrl = curText.optString(faceUrlKey);
						// A missing align gives an empty string, which replaces CaptionSlot's
						// "CENTER" default. MugCaption's constructor then finds no Alignment for
						// it and uses CENTER itself.
						text.align = curText.optString(alignKey);
                        text.defaultTextKey = curText.optString(defaultTextKeyName);
                        
                        // Android-specific text scale, spacing and top offset; defaults apply when absent.
                        text.textScale = (float)curText.optDouble(textScaleKey, 1.0);
                        text.textSpacing = (float)curText.optDouble(textSpacingKey, 0.0);
                        text.textTopOffset = (float) curText.optDouble(textTopOffsetKey,  0.0);

                        try {
                            // When color is missing or unparsable, the exception is caught and the
                            // slot keeps its Color.BLACK default.
                            text.color = Color.parseColor(curText.optString(colorKey));
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

						captionSlots.add(text);
                        
                        // Formatting uses the device locale, so the floats may print with a comma
                        // as the decimal separator, e.g. 1,000000.
                        Logger2.logDebug(
                                logTag,
                                String.format(Locale.getDefault(), "parseLayoutTemplateJson--->%s, %f, %f, %f", text.fontFace, text.textScale, text.textSpacing, text.textTopOffset));
					}
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * The id is never read from the layout JSON, so getTemplateId returns null until this is
	 * called.
	 */
	public void setTemplateId(String id){
		templateId = id;	
	}
}
