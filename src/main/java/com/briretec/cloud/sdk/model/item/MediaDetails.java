/*
 * File item extended with media attributes: MIME type, creation date, checksum, orientation and
 * pixel dimensions.
 */
package com.briretec.cloud.sdk.model.item;

public interface MediaDetails extends FileItem {
    public String getMimeType();

    public String getCreationDate();

    public String getChecksum();

    public int getOrientation();

    public int getWidth();

    public int getHeight();
}
