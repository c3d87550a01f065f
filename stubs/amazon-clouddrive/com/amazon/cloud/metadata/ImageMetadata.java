// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The image properties of a photo node.
package com.amazon.cloud.metadata;

public class ImageMetadata {

    private Integer width;
    private Integer height;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
