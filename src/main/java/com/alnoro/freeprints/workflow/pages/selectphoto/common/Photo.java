/*
 * A plain data holder with public fields. The providers fill these fields directly and the grid
 * reads them; nothing here checks or copies them.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import java.io.Serializable;

/**
 * One photo of a gallery source, as the providers fill it and the picker shows it. Album extends
 * it, and albums are stored serialized, so the fields here must survive serialization.
 */
public class Photo implements Serializable {

    public String id;
    public String name;
    public String path;
    /**
     * Flickr puts its small square URL here and its medium URL in lowResPath. Instagram falls back
     * from the low-resolution image to the standard one.
     */
    public String thumbPath;
    public String lowResPath;
    public String pathFallBack;
    public String checkSum;
    public String size;
    public String dateTitle;
    public String handleTitle;

    public Source from;

    /**
     * Flickr gives the original dimensions and Instagram those of the standard image. Instagram's
     * are 0 when the field is missing.
     */
    public int width;
    public int height;
    /** EXIF orientation tag value. */
    public int tag_orientation;

    /** Milliseconds. */
    public long timestamp;
    /** MediaStore DATE_MODIFIED. */
    public long lastmodified;

    public boolean isDateTile;
    public boolean isSquare;
}
