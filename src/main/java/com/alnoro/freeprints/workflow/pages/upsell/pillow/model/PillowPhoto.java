/*
 * Describes one photo placed in a named slot of a pillow item: the slot name, the photo id and
 * optional edit settings such as offset, zoom, rotation, flip and gray filter. An instance can be
 * filled from a Parcel, from JSON through load, or through setters. The parcel holds the slot,
 * photo id and edit info in that order. The parent item is held only in memory, and copy() sets it
 * again by hand. The JSON form stores "grayed" as a boolean, and load also accepts an array of
 * named filters. setEditInfo and setItemID call save(), which is empty here and can be overridden.
 */
package com.alnoro.freeprints.workflow.pages.upsell.pillow.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PillowPhoto implements Parcelable
{
    /**
     * Not written to the parcel or to JSON.
     */
    private PillowItem  parent;

    String              slotName;
    String              photoId;

    // image edit result
    private ImageMeta   editInfo;

    /**
     * Builds instances through the parcel constructor below.
     */
    public static final Parcelable.Creator<PillowPhoto> CREATOR = new Parcelable.Creator<PillowPhoto>() {
                                                                    @Override
                                                                    public PillowPhoto createFromParcel(Parcel in)
                                                                    {
                                                                        return new PillowPhoto(in);
                                                                    }

                                                                    @Override
                                                                    public PillowPhoto[] newArray(int size)
                                                                    {
                                                                        return new PillowPhoto[size];
                                                                    }
                                                                };

    public PillowPhoto()
    {

    }

    /**
     * Reads must follow the order used by writeToParcel: slot, photo id, then edit info.
     */
    protected PillowPhoto(Parcel in)
    {
        slotName = in.readString();
        photoId = in.readString();
        editInfo = in.readParcelable(ImageMeta.class.getClassLoader());
    }

    public PillowPhoto(JSONObject json)
    {
        load(json);
    }

    public PillowPhoto copy()
    {
        PillowPhoto cc = DeviceUtils.copy(this, PillowPhoto.CREATOR);

        // The setters re-apply each field on the copy, which keeps the edit info from the parcel.
        // Parent must be set here because it is not in the parcel.
        cc.setSlotIndex(getSlotName());
        // setItemID also calls save() on the copy, which does nothing in this class but runs any
        // subclass override.
        cc.setItemID(getItemID());
        cc.setParent(getParent());

        return cc;
    }

    /**
     * For Parcelable
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * write to parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here must match the parcel constructor.
        dest.writeString(this.slotName);
        dest.writeString(this.photoId);
        dest.writeParcelable(this.editInfo, flags);
    }

    // To JSON
    // {
    // 'slot': string,
    // 'photo_id': string,
    // 'edit': {
    // 'relativeOffsetX': double,
    // 'relativeOffsetY': double,
    // 'rotate': double,
    // 'relativeZoom': double,
    // 'flipped': bool,
    // 'grayed': bool,
    // }
    // }
    public JSONObject exportJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("slot", slotName);
            json.put("photo_id", photoId);

            // With no edit info the "edit" key is left out, and load then leaves editInfo
            // unchanged.
            if(editInfo != null)
            {
                JSONObject editObj = new JSONObject();
                editObj.put("relativeOffsetX", editInfo.offsetX);
                editObj.put("relativeOffsetY", editInfo.offsetY);
                editObj.put("rotate", editInfo.rotate);
                editObj.put("relativeZoom", editInfo.zoom);
                editObj.put("flipped", editInfo.flipped);
                // Only FILTER_GRAY is written as true. Any other filter is written as false and
                // comes back from load as FILTER_NONE.
                editObj.put("grayed", editInfo.filterEffect == ImageMeta.FILTER_GRAY);
                json.put("edit", editObj);
            }
        }
        catch(JSONException e)
        {
            // On a JSONException the fields put so far are still returned.
            e.printStackTrace();
        }
        return json;
    }

    public ImageMeta getEditInfo()
    {
        return editInfo;
    }

    public String getItemID()
    {
        return photoId;
    }

    public PillowItem getParent()
    {
        return parent;
    }

    public String getSlotName()
    {
        return slotName;
    }

    public void load(JSONObject json)
    {
        // optString gives an empty string for a missing "slot" or "photo_id". A missing "edit"
        // object keeps the current editInfo.
        slotName = json.optString("slot");
        photoId = json.optString("photo_id");
        JSONObject editObj = json.optJSONObject("edit");
        if(editObj != null)
        {
            // A fresh ImageMeta replaces the old one, and its filter defaults to none when
            // "grayed" is absent.
            editInfo = new ImageMeta();
            editInfo.filterEffect = ImageMeta.FILTER_NONE;
            if(editObj.has("grayed"))
            {
                try
                {
                    // grayed stored as a boolean
                    editInfo.filterEffect = editObj.getBoolean("grayed") ? ImageMeta.FILTER_GRAY : ImageMeta.FILTER_NONE;
                }
                catch(JSONException ex)
                {
                    // it's maybe from iOS, load from iOS format
                    loadFliterEffectFromiOS(editObj);
                }
            }
            editInfo.flipped = editObj.optBoolean("flipped");

            // Missing values default to offset 0, rotate 0 and zoom 1, and flipped to false. The
            // doubles are narrowed to float.
            editInfo.offsetX = (float) editObj.optDouble("relativeOffsetX", 0);
            editInfo.offsetY = (float) editObj.optDouble("relativeOffsetY", 0);
            editInfo.rotate = (float) editObj.optDouble("rotate", 0);
            editInfo.zoom = (float) editObj.optDouble("relativeZoom", 1);
        }
    }

    // Special case to handle iOS
    protected void loadFliterEffectFromiOS(JSONObject editObj)
    {
        // it's maybe from iOS save, check whether we have
        // the grayed json array
        try
        {
            // Only the first non-null object in the array counts. For example,
            // [{"name":"sepia"},{"name":"gray"}] gives FILTER_NONE because the loop stops at the
            // first object. An empty array keeps the FILTER_NONE set by load.
            JSONArray grayedArray = editObj.optJSONArray("grayed");
            if(grayedArray != null)
            {
                for(int i = 0; i < grayedArray.length(); i++)
                {
                    JSONObject filerObj = grayedArray.optJSONObject(i);
                    if(filerObj != null)
                    {
                        boolean isgrayed = filerObj.optString("name", "").equals("gray");
                        editInfo.filterEffect = isgrayed ? ImageMeta.FILTER_GRAY : ImageMeta.FILTER_NONE;
                        break;
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * A null meta is ignored and the existing edit info is kept. save() runs only when a value is
     * stored.
     */
    public void setEditInfo(ImageMeta meta)
    {
        if(meta == null)
        {
            return;
        }

        editInfo = meta;
        save();
    }

    public void setItemID(String id)
    {
        photoId = id;

        save();
    }

    public void setParent(PillowItem parent)
    {
        this.parent = parent;
    }

    /**
     * Hook run after setEditInfo and setItemID. It does nothing in this class.
     */
    protected void save()
    {

    }

    /**
     * Takes a slot name, despite the method name, and does not call save().
     */
    public void setSlotIndex(String slotName)
    {
        this.slotName = slotName;
    }

}
