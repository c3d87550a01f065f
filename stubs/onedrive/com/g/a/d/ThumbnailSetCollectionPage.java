// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The page of an item's thumbnail sets.
package com.g.a.d;

import java.util.List;

public class ThumbnailSetCollectionPage {
    private final List<ab> mSets;

    ThumbnailSetCollectionPage(List<ab> sets) {
        mSets = sets;
    }

    public List<ab> getCurrentPage() {
        return mSets;
    }
}
