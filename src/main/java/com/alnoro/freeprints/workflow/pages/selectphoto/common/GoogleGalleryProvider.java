/*
 * Base for the Google gallery providers: it keeps the owning tab as the receiver and reports login
 * from the shared Google token state.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;

import java.lang.ref.WeakReference;

/**
 * Base of the Google Photos and Google Drive providers: both report to their tab and share one
 * Google sign-in.
 */
public class GoogleGalleryProvider extends BaseGalleryProvider {

    /**
     * Weak, so the provider does not keep a closed tab reachable; get() may return null.
     */
    protected WeakReference<IGalleryReceiver> receiver;

    public GoogleGalleryProvider(SelectPhotoFragmentBase fragment) {
        receiver = new WeakReference<IGalleryReceiver>(fragment);
    }

    @Override
    public boolean didLogin() {
        return GoogleAPIProvider.getSignStatus();
    }
}
