/*
 * Holds one mug caption's settings as a JSON object under the keys "str", "align", "face",
 * "color", "slot" and "is_local_edited"; every getter reads that object and every setter writes
 * into it. A caption is built from saved JSON, from a Parcel, or from a MugItem. In the MugItem
 * case, the first caption slot of the item's layout template supplies alignment, font and color.
 * Font names arrive either as display names or as hyphenated file-style names, and StringToFont
 * and getFont map both onto the Font enum. Only the JSON travels through a Parcel, so the parent
 * MugItem must be set again after unparceling.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.CaptionSlot;
import com.alnoro.freeprints.workflow.pages.upsell.mug.layout.LayoutTemplate;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MugCaption implements Parcelable {
    
    public enum Alignment {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");

        private String displayName;

        Alignment(String name){
            displayName = name;
        }

        public String getValue(){
            return displayName;
        }

        /**
         * Matches without regard to case. A null or unknown name gives null, so callers must
         * supply their own fallback.
         */
        public static Alignment fromString(String name){
            if(name!=null){
                for(Alignment ao:Alignment.values()){
                    if(name.equalsIgnoreCase(ao.displayName)){
                        return ao;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Each constant carries the display name written to the "face" key. fromString reverses this
     * without regard to case and returns null when nothing matches.
     */
    public enum Font {
        Slabo("Slabo"),
        AlegreyaSans("Alegreya Sans"),
        Lora("Lora"),
        LoraItalic("Lora Italic"),
        Niconne("Niconne"),
        Playfair("Playfair"),
        PlayfairBold("Playfair Bold"),
        Hind("Hind"),
        Itim("Itim"),
        Arial("Arial"),
        Abrilfatface("Abrilfatface"),
        AmaticascBold("Amaticasc Bold"),
        HindMedium("Hind Medium");

        private String displayName;

        Font(String name){
            displayName = name;
        }

        public String getValue(){
            return displayName;
        }

        public static Font fromString(String name){
            if(name!=null){
                for(Font font:Font.values()){
                    if(name.equalsIgnoreCase(font.displayName)){
                        return font;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Rebuilds a caption from the single JSON string that writeToParcel writes.
     */
    public static final Parcelable.Creator<MugCaption> CREATOR = new Parcelable.Creator<MugCaption>() {
        @Override
        public MugCaption createFromParcel(Parcel in) {
            return new MugCaption(in);
        }

        @Override
        public MugCaption[] newArray(int size) {
            return new MugCaption[size];
        }
    };
    
    public final static float[] fontAspectRatios = {
        1.2292317f, 1.4065934f, 1.1690822f, 1.1726501f, 1.200248f, 1.3818182f, 1.3793551f, 1.7894737f, 1.3483146f, 1.2292317f, 1.2292317f, 1.3793551f
    };

    public final static float[] fontScales = {
        1, 1.0952381f, 1, 1, 1.3809524f, 0.95238096f, 0.95238096f, 1.0476191f, 1.0952381f, 0.9238095f, 0.95238096f, 0.95238096f
    };

    public final static String[] fontNames = {
        "Slabo", "Alegreya Sans", "Lora", "Lora Italic", "Niconne", "Playfair", "Playfair Bold", "Hind", "Itim", "Arial"
    };
    
    public final static String[] fontFileNames = {
        "slabo13px-regular", "alegreyasanssc-medium", "lora-regular", "lora-italic", "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular", "itim-regular", "arial-regular"
    };

    public final static String[] fontResourceNames = {
        "slabo13px-regular", "alegreyasanssc-medium", "lora-regular", "lora-italic", "niconne-regular", "playfairdisplay-regular", "playfairDisplay-bold", "hind-regular", "itim-regular", "arial-regular"
    };
    
    /**
     * Hyphenated file-style names are mapped, and a display name such as "Lora" is kept. An empty
     * or unrecognised name becomes Hind.
     */
    public static Font StringToFont(String fontName) {
        String face = fontName;
        // Example: "PlayfairDisplay-Bold" contains a hyphen and maps to "Playfair Bold". "Lora"
        // skips this branch and is kept because fromString finds it, while "Comic" fails
        // fromString and becomes "Hind". For a non-null name the result is never null.
        if (TextUtils.isEmpty(face) || face.contains("-") ) {
            if (face.equalsIgnoreCase("Slabo13px-Regular")) {
                face = Font.Slabo.getValue();
            } else if (face.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                face = Font.AlegreyaSans.getValue();
            } else if (face.equalsIgnoreCase("Lora-Regular")) {
                face = Font.Lora.getValue();
            } else if (face.equalsIgnoreCase("Lora-Italic")) {
                face = Font.LoraItalic.getValue();
            } else if (face.equalsIgnoreCase("Niconne-Regular")) {
                face = Font.Niconne.getValue();
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                face = Font.Playfair.getValue();
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                face = Font.PlayfairBold.getValue();
            } else if (face.equalsIgnoreCase("Hind-Regular")) {
                face = Font.Hind.getValue();
            } else if (face.equalsIgnoreCase("Itim-Regular")) {
                face = Font.Itim.getValue();
            } else if (face.equalsIgnoreCase("abrilfatface-regular")) {
                face = Font.Abrilfatface.getValue();
            } else if (face.equalsIgnoreCase("amaticasc-bold")) {
                face = Font.AmaticascBold.getValue();
            } else {
                face = Font.Hind.getValue();
            }
        } else if (Font.fromString(face) == null) {
            face = Font.Hind.getValue();
        }
        return Font.fromString((face));
    }

    /**
     * Not written to the Parcel; copy() and the MugItem constructor set it.
     */
    protected MugItem parentItem;
    /**
     * The caption's whole state. It stays null if a Parcel holds no string or holds unparsable
     * JSON.
     */
    protected JSONObject json;

    public MugCaption() {}
    
    protected MugCaption(Parcel in) {
        String jsonStr = in.readString();
        if (jsonStr != null) {
            try {
                this.json = new JSONObject(jsonStr);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }
	
	public MugCaption(JSONObject jObj) {
	    String string = jObj.toString();
	    // Removes every U+00A4 currency sign from the serialized text before it is parsed again.
	    // The reparse also gives this caption its own JSONObject instead of sharing jObj.
	    string = string.replaceAll("\\u00A4", "");
		try {
			this.json = new JSONObject(string);
			
			// Strip leading "\n" characters from the caption text.
            String captionString = getContent();
            // Example: "\n\nHello" loses both newlines and becomes "Hello", since the loop stops
            // at the first other character. A missing "str" reads as empty and is written back as
            // an empty string, so the key always exists afterwards.
            while (!TextUtils.isEmpty(captionString) && captionString.startsWith("\n")) {
                captionString = captionString.replaceFirst("\n", "");
            }
            setContent(captionString);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

    public MugCaption(MugItem item) {
        setParent(item);
        // Created before any early return, so a caption built for an item whose template has no
        // caption slots still has an empty, usable JSON object.
        this.json = new JSONObject();
        
        try {
            LayoutTemplate t = item.getLayoutTemplate();
            if (t == null)
                return;

            ArrayList<CaptionSlot> slots = t.getCaptionSlots();

            if (slots == null || slots.size() <=0) {
                return;
            }
            
            CaptionSlot defaultSlot = slots.get(0);
            // A slot align that is empty or unknown gives null here, and CENTER is used instead.
            // The font name goes through StringToFont, so an unknown face becomes Hind.
            Alignment defaultAlign = Alignment.fromString(defaultSlot.align);
            setAlgin(defaultAlign != null ? defaultAlign : Alignment.CENTER);
            setFont(MugCaption.StringToFont(defaultSlot.fontFace));
            // The slot's int color is stored as a string through AndroidUtils.hexStringForColor,
            // since the JSON keeps colors as strings.
            setColor(AndroidUtils.hexStringForColor(defaultSlot.color));
            setSlotName(defaultSlot.slotName2);
            
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /* Interface of Parcelable */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parent is set again because only the JSON passes through the Parcel. The JSON is then
     * replaced by a fresh parse of this caption's text, so the copy shares no JSONObject with the
     * original.
     */
    public MugCaption copy() {
        MugCaption cap = DeviceUtils.copy(this, MugCaption.CREATOR);
        cap.setParent(this.parentItem);
        
        try {
            cap.json = new JSONObject(this.json.toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return cap;
    }

	/**
	 * Returns a separate copy by reparsing the text, so callers can change it freely. Only if
	 * reparsing fails is the live object returned.
	 */
	public JSONObject exportJSONObject() {
		try {
			JSONObject newJo = new JSONObject(this.json.toString());
			return newJo;
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return this.json;
	}

	public Alignment getAlgin() {
		// Returns null when "align" is missing, since optString then gives an empty string that
		// matches no Alignment.
		String align = this.json.optString("align");
		return Alignment.fromString(align);
	}

	public String getColor() {
	    String color = this.json.optString("color");
		return color;
	}

	public String getContent() {
		return this.json.optString("str");
	}
	
	public MugCaption.Font getFont() {
		String face = this.json.optString("face");
        // Hyphenated file-style names map to display names, and "hind-medium" also maps to Hind
        // here. Unlike StringToFont there is no Hind fallback: an empty face or an unlisted name
        // such as "Comic-Bold" gives null.
        if (TextUtils.isEmpty(face) || face.contains("-")) {
            if (face.equalsIgnoreCase("Slabo13px-Regular")) {
                face = Font.Slabo.getValue();
            } else if (face.equalsIgnoreCase("AlegreyaSansSC-Medium")) {
                face = Font.AlegreyaSans.getValue();
            } else if (face.equalsIgnoreCase("Lora-Regular")) {
                face = Font.Lora.getValue();
            } else if (face.equalsIgnoreCase("Lora-Italic")) {
                face = Font.LoraItalic.getValue();
            } else if (face.equalsIgnoreCase("Niconne-Regular")) {
                face = Font.Niconne.getValue();
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Regular")) {
                face = Font.Playfair.getValue();
            } else if (face.equalsIgnoreCase("PlayfairDisplay-Bold")) {
                face = Font.PlayfairBold.getValue();
            } else if (face.equalsIgnoreCase("Hind-Regular") || face.equalsIgnoreCase("hind-medium")) {
                face = Font.Hind.getValue();
            } else if (face.equalsIgnoreCase("Itim-Regular")) {
                face = Font.Itim.getValue();
            } else if (face.equalsIgnoreCase("abrilfatface-regular")) {
                face = Font.Abrilfatface.getValue();
            } else if (face.equalsIgnoreCase("amaticasc-bold")) {
                face = Font.AmaticascBold.getValue();
            }
        }
        return Font.fromString(face);
	}

    public boolean isLocalEdited() {
        // Returns false when the flag was never set, which is optBoolean's default.
        return this.json.optBoolean("is_local_edited");
    }

	public void setAlgin(Alignment align) throws JSONException {
		// Each setter replaces any earlier value under its key, so the last call wins.
		this.json.put("align", align.getValue());
	}

	public void setColor(String color) throws JSONException {
		this.json.put("color", color);
	}

	public void setContent(String content) throws JSONException {
		this.json.put("str", content);
	}

	public void setFont(Font font) throws JSONException {
		this.json.put("face", font.getValue());
	}

    public void setIsLocalEdited(boolean isLocalEdited) throws JSONException {
        this.json.put("is_local_edited", isLocalEdited);
    }
    
    public void setParent(MugItem item) {
        this.parentItem = item;
    }
    
    public void setSlotName(String slot) throws JSONException {
        this.json.put("slot", slot);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes null when the JSON is missing, which the Parcel constructor reads back as a
        // caption with no JSON.
        parcel.writeString(this.json==null?null:this.json.toString());
    }
}
