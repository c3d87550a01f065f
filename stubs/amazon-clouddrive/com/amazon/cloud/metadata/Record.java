// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// One page of a listing: its items, their count and the token of the next page.
package com.amazon.cloud.metadata;

import java.util.List;

public class Record extends Model {

    private int count;
    private String nextToken;
    private List<Item> data;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    public List<Item> getData() {
        return data;
    }

    public void setData(List<Item> data) {
        this.data = data;
    }
}
