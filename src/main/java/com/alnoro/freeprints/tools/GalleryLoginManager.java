/*
 * Lazily created singleton that maps each GallerySource to the static sign-in check and sign-out
 * call of its provider class. signoutBySource first asks getLoginStatusBySource. It calls the
 * provider's signout only when that check reports the user signed in. Picasa and GoogleDrive share
 * GoogleAPIProvider, and only that sign-out receives the activity. Unknown, Local and FreePrints
 * have no case, so they always report false and are never signed out.
 */
package com.alnoro.freeprints.tools;

import android.support.v4.app.FragmentActivity;

import com.alnoro.freeprints.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;

public class GalleryLoginManager {
	private static GalleryLoginManager instance;

	private GalleryLoginManager() {}

	public static GalleryLoginManager getInstance() {
		if (instance == null) {
			instance = new GalleryLoginManager();
		}

		return instance;
	}

	public boolean getLoginStatusBySource(GallerySource source) {
		boolean loginStatus = false;
		// Switching on a null source throws NullPointerException.
		switch (source) {
			case Instagram:
				loginStatus = InstagramGalleryProvider.getSignStatus();
				break;
			case Flickr:
				loginStatus = FlickrGalleryProvider.getSignStatus();
				break;
			case Facebook:
				loginStatus = FacebookGalleryProvider.getSignStatus();
				break;
			// Picasa falls through to GoogleDrive, so both report GoogleAPIProvider's single
			// status.
			case Picasa:
			case GoogleDrive:
				loginStatus = GoogleAPIProvider.getSignStatus();
				break;
			case Dropbox:
				loginStatus = DropboxGalleryProvider.getSignStatus();
				break;
			case OneDrive:
				loginStatus = OneDriveGalleryProvider.getSignStatus();
				break;
			case Amazon:
				loginStatus = CloudDriveGalleryProvider.getSignStatus();
				break;
			case VerizonCloud:
				loginStatus = VerizonGalleryProvider.getSignStatus();
				break;
			case SnapFish:
				loginStatus = SnapFishGalleryProvider.getSignStatus();
				break;
		}

		// Every call logs the source and result at debug level, including the check made inside
		// signoutBySource.
		Logger2.logDebug(GalleryLoginManager.class.getSimpleName(), "getLoginStatusBySource--->" + source.toString() + ": " + loginStatus);
		return loginStatus;
	}

	public void signoutBySource(GallerySource source, FragmentActivity activity) {
		// Sources with no case also stop here, since they report false; the switch below never
		// sees them.
		if (getLoginStatusBySource(source) == false) {
			Logger2.logError(GalleryLoginManager.class.getSimpleName(), "signoutBySource--->Already signout!");
			return;
		}

		Logger2.logDebug(GalleryLoginManager.class.getSimpleName(), "signoutBySource--->" + source.toString());
		switch (source) {
			case Instagram:
				InstagramGalleryProvider.signout();
				break;
			case Flickr:
				FlickrGalleryProvider.signout();
				break;
			case Facebook:
				FacebookGalleryProvider.signout();
				break;
			case Picasa:
			case GoogleDrive:
				// The activity is passed on only in this branch; every other branch ignores it.
				GoogleAPIProvider.signout(activity);
				break;
			case Dropbox:
				DropboxGalleryProvider.signout();
				break;
			case OneDrive:
				OneDriveGalleryProvider.signout();
				break;
			case Amazon:
				CloudDriveGalleryProvider.signout();
				break;
			case VerizonCloud:
				VerizonGalleryProvider.signout();
				break;
			case SnapFish:
				SnapFishGalleryProvider.signout();
				break;
		}
	}

	/**
	 * A new constant needs a case in both switches above, or it always reads as signed out.
	 */
	public enum GallerySource { Unknown, Local, Instagram, Flickr, Facebook, Picasa, Dropbox, OneDrive, GoogleDrive, Amazon, FreePrints, VerizonCloud, SnapFish }
}
