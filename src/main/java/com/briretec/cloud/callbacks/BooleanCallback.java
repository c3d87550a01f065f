package com.briretec.cloud.callbacks;

/**
 * BooleanCallback is interface that returns boolean state to the callback method.
 */

public interface BooleanCallback {
    /**
     * Receives the new boolean state when it changes.
     */
    void onStateChanged(boolean state);
}
