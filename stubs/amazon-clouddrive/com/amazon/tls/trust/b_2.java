// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// tls.trust.b_2 = the Login with Amazon authentication provider: the client's calls carry the
// token the authorization manager gives for the scopes.
package com.amazon.tls.trust;

import android.os.Bundle;

import com.amazon.cloud.exception.CloudDriveException;
import com.amazon.cloud.request.OperationFactory;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.a.a_2;
import com.amazon.identity.auth.device.authorization.a.c_2;

import java.util.concurrent.CountDownLatch;

public class b_2 implements OperationFactory.TokenProvider {

    private final a_2 authorizationManager;
    private final String[] scopes;

    public b_2(a_2 authorizationManager, String[] scopes) {
        this.authorizationManager = authorizationManager;
        this.scopes = scopes;
    }

    /** Blocks until the authorization manager answers. */
    @Override
    public String getAccessToken() throws CloudDriveException, InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] token = new String[1];
        final AuthError[] error = new AuthError[1];
        authorizationManager.getToken(scopes, new com.amazon.identity.auth.device.e.a_2() {
            @Override
            public void onSuccess(Bundle response) {
                token[0] = response.getString(c_2.a_2.TOKEN.B);
                done.countDown();
            }

            @Override
            public void onError(AuthError authError) {
                error[0] = authError;
                done.countDown();
            }
        });
        done.await();
        if (error[0] != null) {
            throw new CloudDriveException("Failed to get an access token", error[0]);
        }
        if (token[0] == null) {
            throw new CloudDriveException("Not authorized", 401);
        }
        return token[0];
    }
}
