package com.briretec.cloud.callbacks;

import com.briretec.cloud.sdk.exceptions.ApiException;

/**
 * EventCallback is interface to provide event information.
 */


public interface EventCallback {

    /**
     * Receives an error reported as an ApiException.
     */
    void onEvent(ApiException exe);

    /**
     * Receives a named value as a name and value pair.
     */
    void onMessage(String name,String value);
}
