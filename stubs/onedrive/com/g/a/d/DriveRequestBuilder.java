// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The drive request builder (IDriveRequestBuilder): getItems(id).
package com.g.a.d;

import com.g.a.b.ClientExecutors;

public class DriveRequestBuilder {
    private final LocalDrive mDrive;
    private final ClientExecutors mExecutors;

    DriveRequestBuilder(LocalDrive drive, ClientExecutors executors) {
        mDrive = drive;
        mExecutors = executors;
    }

    public ItemRequestBuilder getItems(String itemId) {
        return new ItemRequestBuilder(mDrive, mExecutors, itemId);
    }
}
