/*
 * Folder item exposing a public invite key, with a nested entry item type.
 */
package com.briretec.cloud.sdk.model.item;

public interface ShareableFolder extends Item {

    String getPublicInviteKey();

    public static interface FolderEntry extends Item {
    }
}
