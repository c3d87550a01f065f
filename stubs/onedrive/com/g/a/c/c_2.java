// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// c.c_2 = DefaultClientConfig.
package com.g.a.c;

import com.g.a.a.f;
import com.g.a.b.ClientExecutors;
import com.g.a.g.Logger;

/**
 * Keeps the given authenticator and creates a new logger, executor set and HTTP provider for each
 * config.
 */
public class c_2 implements e {
    private final f mAuthenticator;
    private final Logger mLogger = new Logger();
    private final ClientExecutors mExecutors = new ClientExecutors();
    private final HttpProvider mHttpProvider = new HttpProvider();

    private c_2(f authenticator) {
        mAuthenticator = authenticator;
    }

    public static e createWithAuthenticator(f authenticator) {
        return new c_2(authenticator);
    }

    @Override
    public f getAuthenticator() {
        return mAuthenticator;
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }

    @Override
    public ClientExecutors getExecutors() {
        return mExecutors;
    }

    @Override
    public HttpProvider getHttpProvider() {
        return mHttpProvider;
    }
}
