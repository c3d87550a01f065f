/*
 * Plain data holder: an album reuses Photo's identity fields and adds its parent, cover photo,
 * update time, counts and flags, with no behaviour.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

/**
 * An album (or folder) of a gallery source. The inherited id, name, path, thumbPath and from
 * describe the album itself.
 */
public class Album extends Photo {

    public String parentID;
    public String coverPhotoID;
    public String updatedTime;

    public int count;
    public int originalCount;
    /** Position of the last photo operated on in this album; -1 while there is none. */
    public int latestPosition = -1;

    public boolean _hasPhotos;
    public boolean isAutoBackupOfGoogle;
}
