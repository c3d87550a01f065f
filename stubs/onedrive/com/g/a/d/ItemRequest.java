// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The item request (IItemRequest): get() reads one item's metadata, blocking.
package com.g.a.d;

import com.g.a.c.b_2;

public class ItemRequest {
    private final LocalDrive mDrive;
    private final String mItemId;

    ItemRequest(LocalDrive drive, String itemId) {
        mDrive = drive;
        mItemId = itemId;
    }

    public q get() throws b_2 {
        return mDrive.getItem(mItemId);
    }
}
