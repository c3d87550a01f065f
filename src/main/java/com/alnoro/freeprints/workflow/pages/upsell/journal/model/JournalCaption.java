/*
 * Holds one journal caption as a JSON object whose keys carry alignment, color, text, font face,
 * slot name and a local-edit flag, and converts template caption styles and font names into that
 * JSON. Besides the empty constructor, a caption can be built from a parent JournalItem, which
 * seeds the JSON from the template's first caption style. It can also be built from saved JSON,
 * which cleans up the text, or from a Parcel, which restores only the JSON. The parent is not
 * written to the Parcel, so copy and JournalItem set it again. Getters and setters work directly
 * on the JSON, and the setters pass on JSONException.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugCaption;
import com.alnoro.freeprints.workflow.pages.upsell.templates.CaptionStyle;
import com.alnoro.freeprints.workflow.pages.upsell.journal.layout.LayoutTemplate;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalCaption implements Parcelable {

    /**
     * Goes through the Parcel constructor, which restores data but leaves parent null.
     */
    public static final Parcelable.Creator<JournalCaption> CREATOR = new Parcelable.Creator<JournalCaption>() {
        @Override
        public JournalCaption createFromParcel(Parcel source) {
            return new JournalCaption(source);
        }

        @Override
        public JournalCaption[] newArray(int size) {
            return new JournalCaption[size];
        }
    };
    /**
     * Back reference to the owning item; it is not written to the Parcel.
     */
    protected JournalItem parent;
    /**
     * Null after the no-argument constructor, or after reading a Parcel that carried no string.
     */
    protected JSONObject data;

    public enum Alignment {
        // @formatter:off
        LEFT("left"), CENTER("center"), RIGHT("right");// @formatter:on

        private String value;

        Alignment(String value) {
            this.value = value;
        }

        /**
         * Return the enum from name.
         */
        public static Alignment fromString(String name) {
            Alignment result = null;

            if (null != name) {
                for (Alignment e : Alignment.values()) {
                    if (name.equalsIgnoreCase(e.value)) {
                        result = e;
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Return the enum value.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * The display-name and file-name arrays line up by index. For example, index 3 pairs "Lora
     * Italic" with "lora-italic", the same mapping StringToFont applies.
     */
    public final static float[] fontScales = {1.2292317f,1.4065934f,1.1690822f,1.1726501f,1.200248f, 1.3818182f, 1.3793551f, 1.7894737f, 1.3483146f, 1.2292317f, 1.2292317f, 1.3793551f};
    public final static float[] fontSizeScales = {1,1.0952381f,1,1,1.3809524f, 0.95238096f,0.95238096f,1.0476191f, 1.0952381f, 0.9238095f, 0.95238096f, 0.95238096f};
    public final static String[] fontDisplayNames = {"Slabo","Alegreya Sans","Lora","Lora Italic","Niconne","Playfair","Playfair Bold",
            "Hind","Itim","Arial"};
    public final static String[] fontFileNames = {"slabo13px-regular","alegreyasanssc-medium","lora-regular","lora-italic","niconne-regular","playfairdisplay-regular","playfairDisplay-bold",
            "hind-regular","itim-regular","arial-regular"};
    public final static String[] fontResourceNames = {"slabo13px-regular","alegreyasanssc-medium","lora-regular","lora-italic","niconne-regular","playfairdisplay-regular","playfairDisplay-bold",
            "hind-regular","itim-regular","arial-regular"};

    /**
     * Hyphenated file-style names are mapped, e.g. "Lora-Italic" becomes "Lora Italic", and a
     * display name such as "Lora" is kept. An empty or unknown name becomes "Hind".
     */
    public static MugCaption.Font StringToFont(String name) {

        // Matching ignores case, so "LORA-ITALIC" maps just like "Lora-Italic". The list also maps
        // abrilfatface-regular and amaticasc-bold.
        if(TextUtils.isEmpty(name) || name.contains("-")) {
            if (name.equalsIgnoreCase("Slabo13px-Regular")) {
                name = "Slabo";
            } else if (name.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                name = "Alegreya Sans";
            } else if (name.equalsIgnoreCase("Lora-Regular")) {
                name = "Lora";
            } else if (name.equalsIgnoreCase("Lora-Italic")) {
                name = "Lora Italic";
            } else if (name.equalsIgnoreCase("Niconne-Regular")) {
                name = "Niconne";
            } else if (name.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                name = "Playfair";
            } else if (name.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                name = "Playfair Bold";
            } else if (name.equalsIgnoreCase("Hind-Regular")) {
                name = "Hind";
            } else if (name.equalsIgnoreCase( "Itim-Regular")) {
                name = "Itim";
            } else if (name.equalsIgnoreCase( "abrilfatface-regular")) {
                name = "Abrilfatface";
            } else if (name.equalsIgnoreCase( "amaticasc-bold")) {
                name = "Amaticasc Bold";
            } else {
                name = "Hind";
            }
        } else if (MugCaption.Font.fromString(name) == null) {
            name = "Hind";
        }

        return MugCaption.Font.fromString(name);
    }

    public JournalCaption() {

    }

    protected JournalCaption(Parcel source) {
        // The Parcel holds data as the single string written by writeToParcel. Bad JSON is logged
        // and leaves data null.
        String str = source.readString();
        if(str != null) {
            try {
                data = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Constructor */
    public JournalCaption(JournalItem parent) {
        // Reads the parent's template, so the item's template id must already be set before this
        // runs.
        this.setParent(parent);

        data = new JSONObject();
        try {
            LayoutTemplate template = parent.getLayoutTemplate();
            if(template != null) {
                ArrayList<CaptionStyle> slots = template.getCaptionSlots();
                if(slots != null && slots.size() > 0) {
                    // Only the first caption style seeds the caption. Take a style with alignment
                    // "right", slotName "Lora-Regular" and text "title": the JSON gets align
                    // "right", face set from the Lora font and slot "title". A missing or unknown
                    // alignment falls back to CENTER.
                    CaptionStyle captionSlot = slots.get(0);
                    Alignment slotAlign = Alignment.fromString(captionSlot.alignment);
                    setAlgin(slotAlign != null ? slotAlign : Alignment.CENTER);
                    setFont(StringToFont(captionSlot.slotName));
                    // The int color is turned back into a hex string, so color is stored as text
                    // like the other fields.
                    setColor(AndroidUtils.hexStringForColor(captionSlot.textColor));
                    setSlotName(captionSlot.text);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Constructor */
    public JournalCaption(JSONObject caption) {
        String str = caption.toString();
        //Strip any U+00A4 characters.
        str = str.replaceAll("\\u00A4","");

        try {
            data = new JSONObject(str);
            // Leading line breaks are removed one at a time, so two line breaks before "Hello"
            // leave just "Hello". An absent str key is written back as an empty string.
            str = getContent();

            while(!TextUtils.isEmpty(str) && str.startsWith("\n")) {
                str = str.replaceFirst("\n", "");
            }
            setContent(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON is rebuilt from its string form, so edits to the copy do not reach this caption.
     * The parent, which the Parcel does not carry, is set to this caption's item.
     */
    public JournalCaption copy()
    {
        JournalCaption ret = DeviceUtils.copy(this, JournalCaption.CREATOR);
        ret.setParent(parent);
        try {
            ret.data = new JSONObject(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a copy built from the string form. If that fails, the live data object is returned
     * instead, so edits to the result would then change this caption.
     */
    public JSONObject exportJSONObject()
    {
        JSONObject ret = null;
        try {
            ret = new JSONObject(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            ret = data;
        }

        return ret;
    }

    /**
     * Returns null when align is missing or unknown.
     */
    public Alignment getAlgin() {
        return Alignment.fromString(data.optString(LayoutTemplate.ALIGN_KEY));
    }

    public String getColor() {
        return data.optString("color");
    }

    public String getContent() {
        return data.optString("str");
    }

    public MugCaption.Font getFont() {
        // face holds the value written by setFont, or a file-style name that came from saved JSON.
        String fontPath = data.optString("face");
        String fontName = fontPath;

        // Uses the same hyphen mapping as StringToFont and also accepts hind-medium, but has no
        // Hind fallback. An unmatched name goes unchanged to MugCaption.Font.fromString.
        if(TextUtils.isEmpty(fontPath) || fontPath.contains("-")) {
            if (fontPath.equalsIgnoreCase("Slabo13px-Regular")) {
                fontName = "Slabo";
            } else if (fontPath.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                fontName = "Alegreya Sans";
            } else if (fontPath.equalsIgnoreCase("Lora-Regular")) {
                fontName = "Lora";
            } else if (fontPath.equalsIgnoreCase("Lora-Italic")) {
                fontName = "Lora Italic";
            } else if (fontPath.equalsIgnoreCase("Niconne-Regular")) {
                fontName = "Niconne";
            } else if (fontPath.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                fontName = "Playfair";
            } else if (fontPath.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                fontName = "Playfair Bold";
            } else if (fontPath.equalsIgnoreCase("Hind-Regular") || fontPath.equalsIgnoreCase("hind-medium")) {
                fontName = "Hind";
            } else if (fontPath.equalsIgnoreCase( "Itim-Regular")) {
                fontName = "Itim";
            } else if (fontPath.equalsIgnoreCase( "abrilfatface-regular")) {
                fontName = "Abrilfatface";
            } else if (fontPath.equalsIgnoreCase( "amaticasc-bold")) {
                fontName = "Amaticasc Bold";
            }
        }

        return MugCaption.Font.fromString(fontName);
    }

    /**
     * False when the flag was never set.
     */
    public boolean isLocalEdited() {
        return data.optBoolean("is_local_edited");
    }

    /**
     * algin must not be null, because getValue is called on it. The parent constructor ensures
     * this with its CENTER fallback.
     */
    public void setAlgin(Alignment algin) throws JSONException {
        data.put(LayoutTemplate.ALIGN_KEY, algin.getValue());
    }

    public void setColor(String color) throws JSONException {
        data.put("color", color);
    }

    public void setContent(String str) throws JSONException {
        data.put("str", str);
    }

    /**
     * font must not be null, because getValue is called on it.
     */
    public void setFont(MugCaption.Font font) throws JSONException {
        data.put("face", font.getValue());
    }

    public void setIsLocalEdited(boolean isLocalEdited) throws JSONException {
        data.put("is_local_edited", Boolean.valueOf(isLocalEdited));
    }

    public void setParent(JournalItem parent) {
        this.parent = parent;
    }

    /**
     * Stored under "slot". The parent constructor fills it from the caption style's text, which
     * parsing took from the slot's name key.
     */
    public void setSlotName(String name) throws JSONException {
        data.put("slot", name);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes null when data is null, and the Parcel constructor then reads it back as no data.
        dest.writeString(data == null ? null : data.toString());
    }

}
