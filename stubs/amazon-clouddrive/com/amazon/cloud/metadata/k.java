// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// metadata.k = ListChildrenRequest: lists the children of one folder node.
package com.amazon.cloud.metadata;

public class k extends ListRequest {

    private final String id;
    private Boolean tempLink;

    public k(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Ask for a temporary download link on every file. */
    public void setTempLink(boolean tempLink) {
        this.tempLink = tempLink;
    }

    public Boolean getTempLink() {
        return tempLink;
    }
}
