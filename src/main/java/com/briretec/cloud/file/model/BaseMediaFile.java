/*
 * Holds descriptive metadata for a media item as a mutable bean filled through setters: location,
 * dimensions, timing, encoding, tags and URLs. It implements MediaDetails by returning six of the
 * fields through getters: checksum, creation date, width, height, MIME type and orientation. The
 * other fields are stored with no getter in this class. Being abstract, it is used through
 * subclasses that add item-specific fields.
 */
package com.briretec.cloud.file.model;

import com.briretec.cloud.sdk.model.item.MediaDetails;

public abstract class BaseMediaFile implements MediaDetails {
    private String thumbnailUrl;
    /**
     * Latitude and longitude default to 0.0 until set, so an unset location looks the same as a
     * real coordinate of zero.
     */
    private double latitude;
    private double longitude;
    /**
     * This long defaults to 0 until setModifiedAt is called; no unit is enforced here.
     */
    private long modifiedAt;
    private boolean favorite;
    /**
     * visible is kept apart from hidden, and neither setter updates the other flag.
     */
    private boolean visible;
    /**
     * width and height are plain ints with no range check. They are 0 until set and are returned
     * as they are by getWidth and getHeight.
     */
    private int width;
    /**
     * This field is read through getChecksum. A subclass may override that method and setChecksum
     * together to use its own storage instead.
     */
    private String checksum;
    private boolean hidden;
    private int height;
    private int duration;
    private int rotation;
    private int orientation;
    private int bitrate;
    /**
     * The MIME type is stored as given, with no format check.
     */
    private String mimeType;
    private int frameCount;
    private String path;
    private String key;
    /**
     * Filled by setDisplayNameOf, whose parameter is named title.
     */
    private String displayNameOf;
    private String codec;
    private String tag;
    /**
     * The creation date is kept as a String and returned unparsed by getCreationDate, unlike
     * modifiedAt, which is a long.
     */
    private String creationDate;
    private String label;
    private String category;
    private String ownerId;
    private String album;
    private String artist;
    private String genre;
    private String source;
    private String statusText;
    private String previewUrl;
    private String downloadUrl;

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setDisplayNameOf(String title) {
        this.displayNameOf = title;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setDownloadUrl(String dwonloadUrl) {
        this.downloadUrl = dwonloadUrl;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    @Override
    public String getCreationDate() {
        return creationDate;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public int getWidth() {
        return width;
    }
}
