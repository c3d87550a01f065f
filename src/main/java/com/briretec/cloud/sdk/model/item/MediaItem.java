/*
 * Media file type that adds nothing beyond MediaDetails.
 */
package com.briretec.cloud.sdk.model.item;

public interface MediaItem extends MediaDetails {
}
