/*
 * Holds the details of a shared folder as a ShareableFolder. These include the link, invite key
 * and code, the recipient list of FolderEntry items, and status, message and expiry text. Values
 * come in through setters, and only the public invite key is read back in this class, through
 * getPublicInviteKey.
 */
package com.briretec.cloud.file.model;

import com.briretec.cloud.sdk.model.ItemList;
import com.briretec.cloud.sdk.model.item.ShareableFolder;

public class ShareInfo implements ShareableFolder {
    private String link;
    private String publicInviteKey;
    /**
     * The setter stores the list it is given by reference.
     */
    private ItemList<ShareableFolder.FolderEntry> items;
    private String accessLevel;
    /**
     * The count is kept apart from items, and setCount does not check it against the list size.
     */
    private int count;
    private int permissions;
    private String userId;
    private String email;
    private String status;
    private String message;
    private String expiry;
    private String inviteCode;

    /**
     * The int given here is stored in permissions, not in the String field accessLevel.
     */
    public void setAccessLevel(int accessLevel) {
        this.permissions = accessLevel;
    }

    public void setItems(ItemList<ShareableFolder.FolderEntry> items) {
        this.items = items;
    }

    /**
     * The given text is written to the accessLevel field; the class has no title field.
     */
    public void setTitle(String title) {
        this.accessLevel = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setUserId(String userId) {
        this.userId= userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getPublicInviteKey() {
        return publicInviteKey;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setPublicInviteKey(String publicInviteKey) {
        this.publicInviteKey = publicInviteKey;
    }
}
