// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The paging and filter options of a node listing.
package com.amazon.cloud.metadata;

public class ListRequest {

    private String filters;
    private String fields;
    private String startToken;
    private Integer limit;
    private String sort;
    private Integer offset;

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getFields() {
        return fields;
    }

    public String getStartToken() {
        return startToken;
    }

    public void setStartToken(String startToken) {
        this.startToken = startToken;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getSort() {
        return sort;
    }

    public Integer getOffset() {
        return offset;
    }
}
