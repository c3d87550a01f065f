// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// d.k = IOneDriveClient.
package com.g.a.d;

import com.g.a.a.f;

public interface k {
    f getAuthenticator();

    DriveRequestBuilder getDrive();
}
