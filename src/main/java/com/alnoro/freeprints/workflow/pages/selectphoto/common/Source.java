/*
 * Lists the places photos can come from, with an icon and a title for each looked up by ordinal in
 * parallel arrays, so the enum order and both arrays must stay aligned.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import com.alnoro.freeprints.RegionConfig;
import com.planetart.fpes.R;

public enum Source {
    Unknown,
    Local,
    Instagram,
    Flickr,
    Facebook,
    Picasa,
    Dropbox,
    OneDrive,
    GoogleDrive,
    Amazon,
    FreePrints,
    Verizon,
    SnapFish,
    DropboxListAll,

    ;

    /**
     * Index 0 is Unknown and has no icon.
     */
    static int[] SourceIconResID = { 0, R.drawable.ic_photos, R.drawable.ic_instagram, R.drawable.ic_flickr,
            R.drawable.ic_facebook, R.drawable.ic_picasa, R.drawable.ic_dropbox, R.drawable.ic_onedrive, R.drawable.ic_google_drive, R.drawable.ic_clouddrive, R.drawable.ic_freeprints, R.drawable.ic_verizon, R.drawable.ic_freeprints, R.drawable.ic_dropbox};
    /**
     * Apart from the empty title at index 0, all titles are literal names except Local's, which
     * comes from a localized string resource.
     */
    public static final String[] SourceTitle = { "", RegionConfig.getString(R.string.TXT_REVIEW_PHOTOS_TITLE), "Instagram", "Flickr", "Facebook", "Google Photos",
            "Dropbox", "OneDrive", "Drive", "Amazon", "FreePrints", "Verizon", "Snapfish", "Recent", "DropboxListAll"};

    /**
     * Turns a stored ordinal back into a Source; a value outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Source detachFrom(int src) {
        return Source.values()[src];
    }

    public int getSourceIconResID() {
        return SourceIconResID[this.ordinal()];
    }

    public String getTitle() {
        return SourceTitle[this.ordinal()];
    }



}
