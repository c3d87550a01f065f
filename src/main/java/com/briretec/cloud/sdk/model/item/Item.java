package com.briretec.cloud.sdk.model.item;

/**
 * Base interface for objects in the cloud, such as files.
 */
public interface Item {
}
