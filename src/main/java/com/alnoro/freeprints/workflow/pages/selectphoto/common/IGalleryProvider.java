/*
 * The methods a photo source answers for the picker: sign-in state and URL, album and photo
 * listing, and cleanup. The Flickr and Instagram providers here start their listings in the
 * background, return true at once and deliver results later through an IGalleryReceiver.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import java.util.ArrayList;

/**
 * A photo source: login state, album and photo enumeration, and the remembered album positions.
 */
public interface IGalleryProvider {

    boolean didLogin();

    boolean enumAlbumsWithoutNotification();

    boolean enumAlbums();

    boolean enumPhotos(Album album, boolean append);

    Album getRootAlbum();

    String getLoginURL();

    void pageFinished(String url);

    ArrayList<Album> getLatestAlums();

    void setOperatedPosition(Album album);

    void release();
}
