// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The item request builder (IItemRequestBuilder): the item itself or its children.
package com.g.a.d;

import com.g.a.b.ClientExecutors;

public class ItemRequestBuilder {
    private final LocalDrive mDrive;
    private final ClientExecutors mExecutors;
    private final String mItemId;

    ItemRequestBuilder(LocalDrive drive, ClientExecutors executors, String itemId) {
        mDrive = drive;
        mExecutors = executors;
        mItemId = itemId;
    }

    public h getChildren() {
        return new h(mDrive, mExecutors, mItemId);
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(mDrive, mItemId);
    }
}
