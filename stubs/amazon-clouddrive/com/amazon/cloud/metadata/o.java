// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// metadata.o = Node: a node of a listing.
package com.amazon.cloud.metadata;

public class o extends Item {

    public o(Item item) {
        setId(item.getId());
        setName(item.getName());
        setKind(item.getKind());
        setParents(item.getParents() != null ? item.getParents() : new java.util.ArrayList<String>());
        setCreatedDate(item.getCreatedDate());
        setTempLink(item.getTempLink());
        setContentProperties(item.getContentProperties());
    }
}
