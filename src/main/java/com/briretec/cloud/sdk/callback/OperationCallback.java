/*
 * Callback reporting an operation's outcome: success, or failure with an ApiException2.
 */
package com.briretec.cloud.sdk.callback;

import com.briretec.cloud.sdk.exception.ApiException2;

public interface OperationCallback {
    void onSuccess();

    void onError(ApiException2 exception);
}
