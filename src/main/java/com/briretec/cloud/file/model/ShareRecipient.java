/*
 * Describes one person a folder is shared with, as a ShareableFolder.FolderEntry: identity,
 * contact and profile data, role, and an invite link. Each field is written through its own
 * setter, and none is read back in this class.
 */
package com.briretec.cloud.file.model;

import com.briretec.cloud.sdk.model.item.ShareableFolder;

public class ShareRecipient implements ShareableFolder.FolderEntry {
    private String inviteLink;
    private String id;
    /**
     * This long defaults to 0 until setCreatedAt is called; no unit is fixed here.
     */
    private long createdAt;
    private String ownerName;
    /**
     * The email is stored as given, with no format check.
     */
    private String recipientEmail;
    private String country;
    private String timeZone;
    private String photoUrl;
    private String locale;
    /**
     * The role is free text; no set of allowed roles is checked here.
     */
    private String role;
    private String displayName;

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setRecipientEmail(String recipientEmail) {
        this.recipientEmail = recipientEmail;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setInviteLink(String inviteLink) {
        this.inviteLink = inviteLink;
    }
}
