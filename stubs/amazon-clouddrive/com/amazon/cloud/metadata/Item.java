// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// One node (file or folder) as the service describes it.
package com.amazon.cloud.metadata;

import java.util.List;

public class Item extends Model {

    private String id;
    private String name;
    private String kind;
    private List<String> parents;
    private String createdDate;
    private String tempLink;
    private ContentItem contentProperties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** FILE, FOLDER or ASSET. */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getTempLink() {
        return tempLink;
    }

    public void setTempLink(String tempLink) {
        this.tempLink = tempLink;
    }

    public ContentItem getContentProperties() {
        return contentProperties;
    }

    public void setContentProperties(ContentItem contentProperties) {
        this.contentProperties = contentProperties;
    }
}
