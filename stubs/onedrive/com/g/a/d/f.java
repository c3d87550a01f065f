// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// d.f = IItemCollectionPage: one page of a folder's children. The local folder is listed in one
// page, so there is never a next page.
package com.g.a.d;

import java.util.List;

public class f {
    private final List<q> mItems;

    f(List<q> items) {
        mItems = items;
    }

    public List<q> getCurrentPage() {
        return mItems;
    }

    /**
     * In this stub getNextPage always returns null, so callers never get a second page. The SDK
     * instead returns a builder for the next page while the service reports that more items
     * remain.
     */
    public h getNextPage() {
        return null;
    }
}
