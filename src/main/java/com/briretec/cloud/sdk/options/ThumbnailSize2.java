/*
 * Thumbnail sizes whose toString gives the short code, for example M gives "m".
 */
package com.briretec.cloud.sdk.options;

public enum ThumbnailSize2 {
    XS("xs"),
    S("s"),
    M("m");

    private String value;

    private ThumbnailSize2(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
