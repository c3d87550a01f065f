/*
 * Parses one journal layout template from JSON into photo slots, caption styles and mask layer
 * names, and answers queries about them. The constructor hands the JSON to
 * parseLayoutTemplateJson, which fills both slot lists from the "front" object and reads only the
 * mask layer from "back". The getters then read those lists and mostly treat the first entry as
 * the default. The design size is static, so getWidth and getHeight return the same values for
 * every template, 800 by 1121 unless changed. Missing keys fall back to org.json defaults rather
 * than failing.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.layout;

import android.graphics.Color;

import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;
import com.alnoro.freeprints.workflow.pages.upsell.templates.PhotoSlot;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTemplate {

    /**
     * JSON keys read from each slot object. JournalCaption also uses ALIGN_KEY to store its own
     * alignment.
     */
    public static String ALIGN_KEY = "align";
    protected static String COLOR_KEY = "color";
    protected static String TEXT_SCALE_KEY = "text_scale_android";
    protected static String TEXT_SPACING_KEY = "text_spacing_android";
    protected static String TEXT_TOP_OFFSET_KEY = "text_top_offset_android";
    protected static String ADD_IMAGE_SCALE_KEY = "add_image_scale";
    protected static String SORT_INDEX_KEY = "sort_index";
    protected static final String TAG = LayoutTemplate.class.getSimpleName();

    /**
     * Public static design canvas size shared by all templates. aspectRatio is computed only once,
     * in the static block when the class loads, so changing these later does not update it.
     */
    public static float designWidth = 800;
    public static float designHeight = 1121;

    protected String label;
    protected static float aspectRatio;
    protected JSONObject source = null;
    /**
     * Filled only from the front page. Parsing clears both lists before filling them, so a second
     * parse replaces the entries rather than appending.
     */
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<PhotoSlot>();
    protected ArrayList<CaptionStyle> captionSlots = new ArrayList<CaptionStyle>();
    protected ArrayList<Object> extras = new ArrayList<Object>();

    protected int sortIndex;
    protected String templateId;
    protected String frontMaskLayer;
    protected String backMaskLayer;
    protected String sampleUrl;

    protected static String MASK_LAYER_KEY = "mask_layer";
    protected static String PHOTO_SLOT_KEY = "photo_slot";
    protected static String TEXT_SLOT_KEY = "text_slot";
    public static String NAME_KEY = "name";
    public static String X_KEY = "x";
    public static String Y_KEY = "y";
    public static String W_KEY = "w";
    public static String H_KEY = "h";
    public static String THUMBNAIL_KEY = "thumbnail";
    protected static String FACE_KEY = "face";
    protected static String FACE_URL_KEY = "face_url";
    protected static String DEFAULT_TEXT_KEY = "default_text_key";

    static {
        // With the defaults, 800 / 1121 gives about 0.714.
        aspectRatio = designWidth / designHeight;
    }

    /** Constructor */
    public LayoutTemplate(JSONObject json) {
        // Every exception inside parsing is caught there, so construction never throws from
        // parsing. Fields set before a failure keep their values.
        parseLayoutTemplateJson(json);
    }

    public ArrayList<CaptionStyle> getCaptionSlots() {
        return captionSlots;
    }

    /**
     * optionName is not used. The font color comes from the first caption slot, or is Color.BLACK
     * when the template has no caption slots.
     */
    public int getColorOption_FontColor(String optionName)
    {
        if(captionSlots != null && captionSlots.size() > 0 ) return captionSlots.get(0).textColor;
        return Color.BLACK;
    }

    /**
     * optionName is not used. Returns the thumbnail, the same value as getSampleUrl.
     */
    public String getColorOption_Thumbnail(String optionName)
    {
        return sampleUrl;
    }

    public CaptionStyle getDefaultCaptionSlot()
    {
        if(captionSlots != null && captionSlots.size() > 0 ) return captionSlots.get(0);
        return null;
    }

    public PhotoSlot getDefaultPhotoSlot()
    {
        if(photoSlots != null && photoSlots.size() > 0 ) return photoSlots.get(0);
        return null;
    }

    public float getHeight()
    {
        return designHeight;
    }

    /**
     * Page 0 selects the front mask and page 1 the back. Any other page falls back to the front
     * mask. A mask is null when its page object was absent, or an empty string when the page had
     * no mask_layer key.
     */
    public String getMaskLayer(int page)
    {
        String maskLayer = frontMaskLayer;
        switch (page) {
        case 0:
            maskLayer = frontMaskLayer;
            break;
        case 1:
            maskLayer = backMaskLayer;
            break;
        default:
            break;
        }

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

    public String getTemplateId() {
        return templateId;
    }

    public float getWidth()
    {
        return designWidth;
    }

    /**
     * Reports color options for every template, whatever its JSON holds.
     */
    public boolean hasColorOptions() {
        return true;
    }

    protected void parseLayoutTemplateJson(JSONObject json) {

        try {
            source = json;
            PhotoSlot photoSlot;

            label = "";

            // optString and optInt give "" and 0 for a missing key, so an absent thumbnail or
            // sort_index never throws.
            sampleUrl = json.optString(THUMBNAIL_KEY);

            sortIndex = json.optInt(SORT_INDEX_KEY);

            JSONObject frontObj = json.optJSONObject("front");
            JSONObject backObj = json.optJSONObject("back");

            //The front page.
            if(frontObj != null)
            {
                frontMaskLayer = frontObj.optString(MASK_LAYER_KEY);

                photoSlots.clear();
                //Photo slots.
                JSONArray psArray = frontObj.optJSONArray(PHOTO_SLOT_KEY);
                if(psArray != null)
                {
                    for(int i = 0; i < psArray.length(); i++)
                    {
                        JSONObject slotJson = psArray.optJSONObject(i);
                        // Entries that are not JSON objects are skipped and the loop goes on.
                        if(slotJson != null)
                        {
                            photoSlot = new PhotoSlot();
                            photoSlot.name = slotJson.optString(NAME_KEY);
                            // optDouble returns NaN for a missing key, so a slot without x, y, w
                            // or h keeps NaN in that field. add_image_scale defaults to 1.
                            photoSlot.x = (float)slotJson.optDouble(X_KEY);
                            photoSlot.y = (float)slotJson.optDouble(Y_KEY);
                            photoSlot.width = (float)slotJson.optDouble(W_KEY);
                            photoSlot.height = (float)slotJson.optDouble(H_KEY);
                            photoSlot.addImageScale = (float)slotJson.optDouble(ADD_IMAGE_SCALE_KEY, 1);
                            photoSlots.add(photoSlot);
                        }
                    }
                }

                captionSlots.clear();
                //Text slots.
                psArray = frontObj.optJSONArray(TEXT_SLOT_KEY);
                if(psArray != null)
                {
                    for(int i = 0; i < psArray.length(); i++)
                    {
                        JSONObject slotJson = psArray.optJSONObject(i);
                        if(slotJson != null) {
                            CaptionStyle captionSlot = new CaptionStyle();
                            captionSlot.text = slotJson.optString(NAME_KEY);
                            // The caption box goes into the padding fields: x, y, w and h become
                            // left, top, right and bottom. For example, {x:10, y:20, w:300, h:40}
                            // gives paddingLeft 10, paddingTop 20, paddingRight 300 and
                            // paddingBottom 40.
                            captionSlot.paddingLeft = (float) slotJson.optDouble(X_KEY);
                            captionSlot.paddingTop = (float) slotJson.optDouble(Y_KEY);
                            captionSlot.paddingRight = (float) slotJson.optDouble(W_KEY);
                            captionSlot.paddingBottom = (float) slotJson.optDouble(H_KEY);
                            captionSlot.lineSpacingRatio = 1;

                            // face lands in slotName, face_url in fontName and default_text_key in
                            // fontStyleName. JournalCaption later turns slotName into a font
                            // through StringToFont and copies text into its slot name.
                            captionSlot.slotName = slotJson.optString(FACE_KEY);
                            captionSlot.fontName = slotJson.optString(FACE_URL_KEY);
                            captionSlot.alignment = slotJson.optString(ALIGN_KEY);
                            captionSlot.fontStyleName = slotJson.optString(DEFAULT_TEXT_KEY);
                            // Scale defaults to 1 and spacing to 0. The top offset value is stored
                            // in strokeWidth and defaults to 0.
                            captionSlot.textScaleX = (float)slotJson.optDouble(TEXT_SCALE_KEY, 1);
                            captionSlot.letterSpacing = (float)slotJson.optDouble(TEXT_SPACING_KEY, 0);
                            captionSlot.strokeWidth = (float)slotJson.optDouble(TEXT_TOP_OFFSET_KEY, 0);
                            // A missing or unparsable color makes Color.parseColor throw. The
                            // exception is caught here, so the slot is still added with textColor
                            // left as CaptionStyle sets it.
                            try {
                                captionSlot.textColor = Color.parseColor(slotJson.optString(COLOR_KEY));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            captionSlots.add(captionSlot);
                            Logger2.logDebug(TAG, String.format(Locale.getDefault(), "parseLayoutTemplateJson--->%s, %f, %f, %f", captionSlot.slotName, captionSlot.textScaleX, captionSlot.letterSpacing, captionSlot.strokeWidth));
                        }
                    }
                }
            }

            //The back page.
            if(backObj != null)
            {
                // Only the mask layer is read from the back page; no slots are taken from it.
                backMaskLayer = backObj.optString(MASK_LAYER_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing never sets templateId, so it stays null until this setter is called.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
