package com.briretec.cloud.callbacks;

import com.briretec.cloud.sdk.exception.ApiException2;

/**
 * EventCallback is interface to provide event information.
 */


public interface EventCallback {

    /**
     * Receives an error reported as an ApiException.
     */
    void onEvent(ApiException2 exe);

    /**
     * Receives a named value as a name and value pair.
     */
    void onMessage(String name,String value);
}
