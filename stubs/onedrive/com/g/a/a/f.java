// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// f = MSAAuthenticator: the sign-in is a plain stand-in that always succeeds (no account, no network).
package com.g.a.a;

import android.app.Activity;

import com.g.a.b.ClientExecutors;
import com.g.a.b.c_2;
import com.g.a.c.HttpProvider;
import com.g.a.c.b_2;
import com.g.a.g.Logger;

public abstract class f {
    private ClientExecutors mExecutors = new ClientExecutors();
    private boolean mSignedIn;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /**
     * Only the executors are kept, and the defaults serve if init is never called; the SDK's
     * MSAAuthenticator throws when login runs before init.
     */
    public void init(ClientExecutors executors, HttpProvider httpProvider, Activity activity, Logger logger) {
        mExecutors = executors;
    }

    /** Interactive login (the stand-in asks nothing and succeeds). */
    public void login(Activity activity, c_2<com.g.a.a.c_2> callback) {
        mSignedIn = true;
        mExecutors.performOnForeground((com.g.a.a.c_2) new com.g.a.a.c_2() {
        }, callback);
    }

    public void loginSilent(c_2<com.g.a.a.c_2> callback) {
        if (mSignedIn) {
            mExecutors.performOnForeground((com.g.a.a.c_2) new com.g.a.a.c_2() {
            }, callback);
        } else {
            mExecutors.performOnForeground(new b_2("Not signed in", null), callback);
        }
    }

    public void logout(c_2<Void> callback) {
        mSignedIn = false;
        mExecutors.performOnForeground((Void) null, callback);
    }
}
