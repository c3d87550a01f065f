// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// d.h = the item collection request builder (IItemCollectionRequestBuilder).
package com.g.a.d;

import com.g.a.b.ClientExecutors;

public class h {
    private final LocalDrive mDrive;
    private final ClientExecutors mExecutors;
    private final String mItemId;

    h(LocalDrive drive, ClientExecutors executors, String itemId) {
        mDrive = drive;
        mExecutors = executors;
        mItemId = itemId;
    }

    public ItemCollectionRequest buildRequest() {
        return new ItemCollectionRequest(mDrive, mExecutors, mItemId);
    }
}
