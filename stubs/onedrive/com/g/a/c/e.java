// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// c.e = IClientConfig.
package com.g.a.c;

import com.g.a.a.f;
import com.g.a.b.ClientExecutors;
import com.g.a.g.Logger;

public interface e {
    f getAuthenticator();

    Logger getLogger();

    ClientExecutors getExecutors();

    HttpProvider getHttpProvider();
}
