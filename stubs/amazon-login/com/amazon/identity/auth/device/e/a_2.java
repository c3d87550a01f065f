// Stand-in for Login with Amazon (not served by any registry).
// e.a_2 = APIListener: the result of an asynchronous call, delivered on a worker thread.
package com.amazon.identity.auth.device.e;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface a_2 {
    void onSuccess(Bundle response);

    void onError(AuthError error);
}
