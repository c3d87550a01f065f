/*
 * Represents one stored file as a MediaItem. It adds file fields (name, parent path, size,
 * extension, URI, content token, flags, position) to the media metadata of BaseMediaFile. Every
 * field is set through a setter and most are read back through the MediaItem getters; flags and
 * position have setters only.
 */
package com.briretec.cloud.file.model;

import com.briretec.cloud.sdk.model.item.MediaItem;

public class FileEntry extends BaseMediaFile implements MediaItem {
    private int flags;
    private String contentToken;
    private String parentPath;
    private String name;
    /**
     * The size is a long, so values beyond the int range are kept; it is 0 until set.
     */
    private long size;
    /**
     * This field hides the private checksum of BaseMediaFile. The overridden setChecksum and
     * getChecksum use it, so a checksum set through this class leaves the base field null.
     */
    private String checksum;
    private String extension;
    private String uri;
    private int position;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setContentToken(String contentToken) {
        this.contentToken = contentToken;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    @Override
    public String getContentToken() {
        return contentToken;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParentPath() {
        return parentPath;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getUri() {
        return uri;
    }
}
