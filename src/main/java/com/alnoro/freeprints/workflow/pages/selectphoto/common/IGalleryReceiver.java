/*
 * The providers call these from AsyncTask callbacks on the main thread. A null argument marks the
 * end of a listing rather than an item.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;

/**
 * Receives what a gallery provider finds: login results, albums, photos and thumbnails.
 */
public interface IGalleryReceiver {

    boolean finishGotAlbum(Album album);

    /**
     * gotAlbum(null) marks the end of an album list.
     */
    void gotAlbum(Album album);

    void gotCover(Album album, Bitmap cover);

    /**
     * gotPhoto(null, null) ends a listing that found no photos; gotPhoto(album, null) ends a
     * filled one and is followed by finishGotAlbum(album).
     */
    void gotPhoto(Album album, Photo photo);

    void gotThumb(Album album, Photo photo, Bitmap thumb);

    void loginFailed();

    void loginSuccess();

    void processError();

    void refreshGrid();

    void relogin();
}
