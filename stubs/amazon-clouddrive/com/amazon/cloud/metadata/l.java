// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// metadata.l = the result of a node listing: one page of nodes and the next page's token (null on
// the last page).
package com.amazon.cloud.metadata;

import java.util.ArrayList;
import java.util.List;

public class l {

    private final String nextToken;
    private final List<o> data = new ArrayList<o>();

    public l(Record record) {
        this.nextToken = record.getNextToken();
        if (record.getData() != null) {
            for (Item item : record.getData()) {
                data.add(new o(item));
            }
        }
    }

    public String getNextToken() {
        return nextToken;
    }

    public List<o> getData() {
        return data;
    }
}
