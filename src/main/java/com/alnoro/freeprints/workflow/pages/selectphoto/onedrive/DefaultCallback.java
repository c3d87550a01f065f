/*
 * Keeps the album and its id in protected fields for subclasses that override success or failure;
 * the base versions only log, naming the album id.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.onedrive;

import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.g.a.b.c_2;
import com.g.a.c.b_2;

/**
 * A OneDrive SDK callback that remembers the album (and album id) it was issued for. Calls that
 * are not overridden are only logged.
 */
public class DefaultCallback<T> implements c_2<T> {

    protected Album mAlbum;
    protected String mAlbumId;

    public DefaultCallback(Album album, String albumId) {
        mAlbum = album;
        mAlbumId = albumId;
    }

    @Override
    public void success(T result) {
        Logger2.logDebug("DefaultCallback", "success for album " + mAlbumId);
    }

    @Override
    public void failure(b_2 error) {
        // A null error is logged as "null" rather than dereferenced.
        Logger2.logError("DefaultCallback", "failure for album " + mAlbumId + ": " + (error == null ? null : error.getMessage()));
    }
}
