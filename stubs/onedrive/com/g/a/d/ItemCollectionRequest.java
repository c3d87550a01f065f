// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The item collection request (IItemCollectionRequest): lists a folder's children in the
// background and hands the page to the callback on the main thread.
package com.g.a.d;

import com.g.a.b.ClientExecutors;
import com.g.a.b.c_2;
import com.g.a.c.b_2;

public class ItemCollectionRequest {
    private final LocalDrive mDrive;
    private final ClientExecutors mExecutors;
    private final String mItemId;

    ItemCollectionRequest(LocalDrive drive, ClientExecutors executors, String itemId) {
        mDrive = drive;
        mExecutors = executors;
        mItemId = itemId;
    }

    /** The children always carry their thumbnails, so the expand option changes nothing. */
    public ItemCollectionRequest expand(String expandOption) {
        return this;
    }

    public void get(final c_2<f> callback) {
        mExecutors.performOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    mExecutors.performOnForeground(mDrive.listChildren(mItemId), callback);
                } catch (b_2 ex) {
                    mExecutors.performOnForeground(ex, callback);
                }
            }
        });
    }
}
