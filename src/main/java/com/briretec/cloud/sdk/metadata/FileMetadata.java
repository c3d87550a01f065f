/*
 * Mutable holder for a file's location, name, size, type and subtype, filled through setters and
 * read through getters.
 */
package com.briretec.cloud.sdk.metadata;

/**
 *  File metadata.
 */
public class FileMetadata {


    private String location;

    /**
     * Filename
     */
    private String name;

    /**
     * File size.
     */
    private Long size;

    private String type;

    private String subType;


    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    /**
     * Boxed Long, so this is null until setSize is called with a value.
     */
    public Long getSize() {
        return size;
    }

    public String getSubType() {
        return subType;
    }

    public String getType() {
        return type;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accepts null, which leaves the size unknown.
     */
    public void setSize(Long size) {
        this.size = size;
    }
}
