// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// d.q = Item, with the obfuscated field names the app reads.
package com.g.a.d;

import com.google.gson.JsonObject;

import java.util.Calendar;

public class q {
    /** createdDateTime */
    public Calendar a;
    /** id */
    public String b;
    /** name */
    public String c;
    /** parentReference */
    public ItemReference d;
    /** size */
    public Long e;
    /** file facet (null for a folder) */
    public FileFacet f;
    /** folder facet (null for a file) */
    public Folder g;
    /** image facet */
    public Image h;
    /** thumbnails */
    public ThumbnailSetCollectionPage l;

    private final JsonObject mRawObject;

    q(JsonObject rawObject) {
        mRawObject = rawObject;
    }

    /** The item's JSON as the service sent it, with "@content.downloadUrl" for a file. */
    public JsonObject getRawObject() {
        return mRawObject;
    }
}
