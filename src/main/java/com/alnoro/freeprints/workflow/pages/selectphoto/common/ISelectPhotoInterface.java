/*
 * What the activity asks of each source tab: whole-album and per-date-title selection, moving back
 * through albums, bottom-bar visibility, login outcome, results of started activities, and
 * release. It also reports the tab's Source, current album and ViewState.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.content.Intent;

import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.ViewState;

/**
 * One tab of the photo picker, as SelectPhotoActivity drives it.
 */
public interface ISelectPhotoInterface {

    boolean IsCurAlbumExistPhotos();

    boolean IsCurAlbumAllSelected();

    void OnClearAllFromCurrentAlbum();

    /**
     * A date title is identified here by both its text and a grid position.
     */
    void OnClearAllSameDateTileFromCurrentAlbum(String dateTitle, int position);

    void OnSelectAllFromCurrentAlbum();

    void OnSelectAllSameDateTitleFromCurrentAlbum(String dateTitle);

    /**
     * Takes the same title-and-position pair as the clearing call above.
     */
    int getItemCountSameDateTitle(String dateTitle, int position);

    /**
     * The same Source enum the providers stamp on each album and photo in their from field.
     */
    Source getSource();

    ViewState getState();

    boolean goBackIfNeeded();

    boolean goBackToRoot();

    void gotoAlbum(Album album);

    void hideProgress();

    boolean isSameTitleAllSelected(String dateTitle);

    /**
     * These mirror the receiver's login callbacks, so the activity can forward a login outcome to
     * the tab.
     */
    void loginFailed();

    void loginSuccess();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onPageScrolled();

    void release();

    void setBottomBarHide();

    void setBottomBarVisible();

    void setBottomBarVisibleOnFlag(boolean visible);

    void setPreviousSourceLocation(Source source, Album album);

    /**
     * append carries the same meaning as in IGalleryProvider.enumPhotos.
     */
    void setupGridSource(boolean append);

    void setenableSelectAll(boolean enable);

    void stopSelectAll(boolean stop);

    /**
     * The observer type is nested in SelectPhotoFragmentBase, the class the providers take as
     * their receiver.
     */
    SelectPhotoFragmentBase.LocalContentObserver getContentObserver();

    Album getCurrentAlbum();
}
