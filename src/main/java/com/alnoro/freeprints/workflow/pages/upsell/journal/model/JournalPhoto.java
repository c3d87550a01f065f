/*
 * Holds one photo placed in a journal slot: the slot name, the photo item ID and optional edit
 * settings (offset, zoom, rotation, flip and gray filter). It is read from and written to JSON
 * through load and exportJSONObject, and passed between components as a Parcelable. The parent
 * JournalItem link is set only through setParent and copy, never through JSON or the parcel. The
 * setters for item ID and edit info call the save hook, which has an empty body here.
 */
package com.alnoro.freeprints.workflow.pages.upsell.journal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalPhoto implements Parcelable {

    String slotName;
    String itemId;
    private PhotoEditHelper.ImageMeta editInfo;
    private JournalItem parent;

    public JournalPhoto() {

    }

    /**
     * Copies through the Parcel creator, then sets every field again because parent is not
     * parceled. The copy gets its own edit info from the parcel, and setItemID runs save() on the
     * copy.
     */
    public JournalPhoto copy(){
        JournalPhoto c = DeviceUtils.copy(this, CREATOR);
        c.setSlotIndex(getSlotName());
        c.setItemID(getItemID());
        c.setParent(getParent());
        return c;
    }

    public PhotoEditHelper.ImageMeta getEditInfo() {
        return editInfo;
    }

    public String getItemID() {
        return itemId;
    }

    public JournalItem getParent() {
        return parent;
    }

    public String getSlotName() {
        return slotName;
    }

    /**
     * Missing slot and photo keys become empty strings. If there is no edit object, editInfo keeps
     * whatever it held before.
     */
    public void load(JSONObject json) {
        slotName = json.optString("slot");
        itemId = json.optString("photo_id");
        JSONObject editObj = json.optJSONObject("edit");
        if (editObj != null) {
            editInfo = new PhotoEditHelper.ImageMeta();
            // Starts with no filter, so an absent grayed key means ungrayed.
            editInfo.filterEffect = PhotoEditHelper.ImageMeta.FILTER_NONE;
            if(editObj.has("grayed")){
                try {
                    // grayed may be a boolean; when getBoolean throws, the value is read as the
                    // array form instead.
                    boolean b = editObj.getBoolean("grayed");
                    editInfo.filterEffect = b ? PhotoEditHelper.ImageMeta.FILTER_GRAY : PhotoEditHelper.ImageMeta.FILTER_NONE;
                } catch (JSONException e) {
                    loadFliterEffectFromiOS(editObj);
                }
            }
            editInfo.flipped = editObj.optBoolean("flipped");
            editInfo.offsetX = (float) editObj.optDouble("relativeOffsetX", 0);
            editInfo.offsetY = (float) editObj.optDouble("relativeOffsetY", 0);
            editInfo.rotate = (float) editObj.optDouble("rotate", 0);
            // Missing numbers default to zero offset and rotation and a zoom of 1, and a missing
            // flipped flag defaults to false.
            editInfo.zoom = (float) editObj.optDouble("relativeZoom", 1);
        }
    }

    /**
     * Reads the array form of grayed. The first object entry decides: gray if its name is gray, no
     * filter otherwise. Later entries are ignored, and any error leaves the filter unchanged.
     */
    protected void loadFliterEffectFromiOS(JSONObject editObj) {
        try {
            JSONArray arr = editObj.optJSONArray("grayed");
            if(arr != null){
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject filter = arr.optJSONObject(i);
                    if(filter != null){
                        boolean b = filter.optString("name", "").equals("gray");
                        editInfo.filterEffect = b ? PhotoEditHelper.ImageMeta.FILTER_GRAY : PhotoEditHelper.ImageMeta.FILTER_NONE;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setEditInfo(PhotoEditHelper.ImageMeta info) {
        // A null argument is ignored, so edit info cannot be cleared through this setter and
        // save() is not called.
        if (info == null) {
            return;
        }
        editInfo = info;
        save();
    }

    public void setItemID(String id) {
        this.itemId = id;
        save();
    }

    public void setParent(JournalItem parent) {
        this.parent = parent;
    }

    public void setSlotIndex(String s) {
        slotName = s;
    }

    /**
     * Reads in the same order writeToParcel writes: slot name, item ID, edit info. Changing one
     * order without the other misreads the parcel.
     */
    protected JournalPhoto(Parcel in) {
        slotName = in.readString();
        itemId = in.readString();
        editInfo = in.readParcelable(PhotoEditHelper.ImageMeta.class.getClassLoader());
    }

    public static final Creator<JournalPhoto> CREATOR = new Creator<JournalPhoto>() {
        @Override
        public JournalPhoto createFromParcel(Parcel in) {
            return new JournalPhoto(in);
        }

        @Override
        public JournalPhoto[] newArray(int size) {
            return new JournalPhoto[size];
        }
    };

    public JournalPhoto(JSONObject json) {
        this.load(json);
    }

    /**
     * Hook run by the item ID and edit info setters; it does nothing in this class.
     */
    protected void save() {
    }

    public JSONObject exportJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("slot", slotName);
            json.put("photo_id", itemId);
            if (editInfo != null) {
                JSONObject editObj = new JSONObject();
                editObj.put("relativeOffsetX", editInfo.offsetX);
                editObj.put("relativeOffsetY", editInfo.offsetY);
                editObj.put("rotate", editInfo.rotate);
                editObj.put("relativeZoom", editInfo.zoom);
                editObj.put("flipped", editInfo.flipped);
                // Always writes grayed as a boolean, so an array read by loadFliterEffectFromiOS
                // comes back out in boolean form.
                editObj.put("grayed", editInfo.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY);
                json.put("edit", editObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slotName);
        dest.writeString(itemId);
        dest.writeParcelable(editInfo, flags);
    }
}
