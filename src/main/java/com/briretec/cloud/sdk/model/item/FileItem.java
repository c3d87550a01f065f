/*
 * Cloud file item exposing its name, parent path, size, content token, URI and extension.
 */
package com.briretec.cloud.sdk.model.item;

public interface FileItem extends Item {

    public String getName();

    public String getParentPath();

    public long getSize();

    public String getContentToken();

    public String getUri();

    public String getExtension();
}
