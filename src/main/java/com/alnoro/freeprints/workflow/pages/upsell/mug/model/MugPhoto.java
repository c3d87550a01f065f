/*
 * Holds one photo placed on a mug: the slot name, the photo id, the edit state (offset, zoom,
 * rotation, flip and gray filter) in a PhotoEditHelper.ImageMeta, and a link to its owning
 * MugItem. It converts to and from JSON under keys that MugItem's export and load nest in the
 * "photos" array. It reads the gray filter either as a boolean or as an array of filter objects.
 * The Parcel form carries slot, id and edit state but not the parent, so copy sets the parent
 * again.
 */
package com.alnoro.freeprints.workflow.pages.upsell.mug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MugPhoto implements Parcelable
{
    private PhotoEditHelper.ImageMeta editInfo;
    /**
     * Not parceled or exported; MugItem sets it when adding or loading a photo, and copy restores
     * it.
     */
    private MugItem parent;
    String slotName;
    String itemId;

    public static final Creator<MugPhoto> CREATOR = new Creator<MugPhoto>()
    {
        @Override
        public MugPhoto createFromParcel(Parcel source)
        {
            return new MugPhoto(source);
        }

        @Override
        public MugPhoto[] newArray(int size)
        {
            return new MugPhoto[size];
        }
    };

    public MugPhoto()
    {
        super();
    }

    /**
     * Reads in the order writeToParcel writes; the parent stays null.
     */
    protected MugPhoto(Parcel in)
    {
        super();
        slotName = in.readString();
        itemId = in.readString();
        editInfo = in.readParcelable(PhotoEditHelper.ImageMeta.class.getClassLoader());
    }

    public MugPhoto(JSONObject json)
    {
        super();
        load(json);
    }

    /**
     * The parcel round trip gives the copy its own ImageMeta, so a change to one does not show in
     * the other. The parent is kept.
     */
    public MugPhoto copy()
    {
        MugPhoto copy = DeviceUtils.copy(this, CREATOR);
        // Slot and id are set again from this photo; the parent is not in the parcel and has to be
        // restored here.
        copy.setSlotIndex(getSlotName());

        copy.setItemID(getItemID());

        copy.setParent(getParent());

        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Omits "edit" when no edit info is set. grayed is true only for FILTER_GRAY, so any other
     * filter effect is written as false.
     */
    public JSONObject exportJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("slot", slotName);
            json.put("photo_id", itemId);

            if (editInfo != null)
            {
                JSONObject editJson = new JSONObject();
                editJson.put("relativeOffsetX", editInfo.offsetX);
                editJson.put("relativeOffsetY", editInfo.offsetY);
                editJson.put("rotate", editInfo.rotate);
                editJson.put("relativeZoom", editInfo.zoom);
                editJson.put("flipped", editInfo.flipped);
                editJson.put("grayed", (editInfo.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY? true : false) );
                json.put("edit", editJson);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public ImageMeta getEditInfo()
    {
        return editInfo;
    }

    public String getItemID() { return itemId; }

    public MugItem getParent() {return parent;}

    public String getSlotName()
    {
        return slotName;
    }

    /**
     * Missing slot or photo_id keys give empty strings. Edit info is replaced only when an "edit"
     * object exists; otherwise the earlier value stays. Example: an edit object holding only
     * grayed true gives FILTER_GRAY, no flip, zero offsets and rotation, and zoom 1.
     */
    public void load(JSONObject json)
    {
        slotName = json.optString("slot");
        itemId = json.optString("photo_id");

        JSONObject editJson = json.optJSONObject("edit");
        if (editJson != null)
        {
            editInfo = new ImageMeta();
            // Starts from FILTER_NONE so an absent or unreadable grayed value leaves no filter.
            editInfo.filterEffect = ImageMeta.FILTER_NONE;

            if (editJson.has("grayed"))
            {
                try
                {
                    Boolean grayed = editJson.getBoolean("grayed");
                    editInfo.filterEffect = (grayed == true ? ImageMeta.FILTER_GRAY:ImageMeta.FILTER_NONE);
                }
                catch (JSONException e)
                {
                    // throws exception when we try to parse "grayed" data format used by iOS
                    loadFliterEffectFromiOS(editJson);
                }
            }

            editInfo.flipped = editJson.optBoolean("flipped");

            editInfo.offsetX = (float) editJson.optDouble("relativeOffsetX", 0.0);
            editInfo.offsetY = (float) editJson.optDouble("relativeOffsetY", 0.0);
            editInfo.rotate = (float) editJson.optDouble("rotate", 0f);
            editInfo.zoom = (float) editJson.optDouble("relativeZoom", 1.0f);
        }
    }

    /**
     * Entries that are not objects are skipped until an object is found. Its name must equal
     * "gray" exactly, case included, to give FILTER_GRAY; any other name gives FILTER_NONE. An
     * empty array keeps the filter already set.
     */
    protected void loadFliterEffectFromiOS(JSONObject json)
    {
        // iOS stores "grayed" as an array of filter objects; the first one decides the filter
        try
        {
            JSONArray grayedArray = json.optJSONArray("grayed");
            if (grayedArray != null)
            {
                for (int i=0; i<grayedArray.length(); i++)
                {
                    JSONObject grayedObject = grayedArray.optJSONObject(i);
                    if (grayedObject != null)
                    {
                        String filterName = grayedObject.optString("name", "");
                        boolean grayedStatus = filterName.equals("gray")?true:false;
                        editInfo.filterEffect = (grayedStatus == true? ImageMeta.FILTER_GRAY :ImageMeta.FILTER_NONE);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // unknown format: keep the current filter
        }
    }

    protected void save()
    {
    }

    /**
     * A null argument is ignored and the current edit info stays; otherwise the given object is
     * stored as is, not copied.
     */
    public void setEditInfo(ImageMeta imageMeta)
    {
        if (imageMeta == null)	return;
        editInfo = imageMeta;
        save();
    }

    /**
     * Unlike setSlotIndex, this calls the save hook, which does nothing in this class.
     */
    public void setItemID(String itemId2) {itemId = itemId2; save();}

    public void setParent(MugItem parent) {this.parent = parent;}

    public void setSlotIndex(String slotIndex)
    {
        this.slotName = slotIndex;
    }

    /**
     * Order must match the Parcel constructor; the parent is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(slotName);
        dest.writeString(itemId);
        dest.writeParcelable(editInfo, flags);
    }

}
