// Stand-in for Login with Amazon (not served by any registry).
// authorization.a.b_2 = AuthorizationListener: the result of authorize().
package com.amazon.identity.auth.device.authorization.a;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface b_2 {
    void onSuccess(Bundle response);

    void onError(AuthError error);

    void onCancel(Bundle cause);
}
