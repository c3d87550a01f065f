/*
 * Opens the app's photo picker in photo-selection mode and keeps the shared Cart in step with what
 * the user picks. Selecting a photo finds or creates its cart item: local photos are matched by
 * path, and photos from cloud sources are matched by path and then by photo id. Unselecting
 * removes the item and cancels its upload task. The picker learns which photos are already chosen
 * from the preview list, which is built from the cart. Dismissing the picker moves on to size
 * selection.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.utilities.networking.UploadController;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker.SelectPhotoPickerListener;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerLauncher extends BaseFragment {

	public static void startSelectPhoto(final Activity activity) {
		final String forwardFrom = null;
		// The upsell origin is cleared each time before the picker is shown.
		UpsellManager.getInstance().resetUpsellFrom();
		SelectPhotoPicker.show(activity, SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO, forwardFrom, true, new SelectPhotoPickerListener() {

			@Override
			public PhotoWillSelectReturnType photoWillSelect(Photo photo) {
				// Any Photo whose runtime class name ends in "Album" is reported as not
				// selectable; everything else, including null, can be selected.
				if (photo != null && photo.getClass().getName().endsWith("Album")) {
					return PhotoWillSelectReturnType.CANNOT_SELECT;
				}
				return PhotoWillSelectReturnType.CAN_SELECT;
			}

			@Override
			public void pickerCancelled() {

			}

			@Override
			public Album getFakeAlbum() {
				return null;
			}

			@Override
			public ArrayList<Photo> getFakePhotos() {
				return null;
			}

			@Override
			public void pickerDismissed(Activity activity, FPFaceResult faceResult) {
				// Dismissal always proceeds to SelectSizeActivity, whatever the face-detection
				// result.
				Intent intent = new Intent(activity, SelectSizeActivity.class);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}

			@Override
			public void photoSelected(String groupName, Photo photo, FPFaceResult faceResult) {
				if (photo.from == Source.Local) {
					// Looking up by path first means selecting a local photo already in the cart
					// reuses its item and adds no duplicate.
					CartItem photoItem = Cart.getInstance().getItemByUri(photo.path);
					if (photoItem == null) {
						photoItem = Cart.getInstance().addPhoto(photo.path, null, photo.path, photo);
					}
					// For square items the quantity record is reset to 0, whether the item is new
					// or was already in the cart.
					if (photoItem.isSquare()) {
						photoItem.setUseQuantityRecord(0);
					}
				} else {
					CartItem photoItem = Cart.getInstance().getItemByUri(photo.path);
					// For the listed cloud sources, the path may not match an existing item, so
					// the stable photo id is tried as a second key.
					if (photoItem == null
					        && (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll
					                || photo.from == Source.GoogleDrive || photo.from == Source.Amazon || photo.from == Source.Verizon)) {
						photoItem = Cart.getInstance().getItemByPhotoId(photo.id);
					}
					if (photoItem == null) {
						if (photo.from == Source.FreePrints) {
							photoItem = Cart.getInstance().addFreePrintsPhoto(photo.path, null, photo.lowResPath, photo);
						} else {
							if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
								// Dropbox photos are added without a fallback path
								photoItem = Cart.getInstance().addPhoto(photo.path, null, photo.lowResPath, photo);
							} else {
								photoItem = Cart.getInstance().addPhoto(photo.path, photo.pathFallBack, photo.lowResPath, photo);
							}
						}
						// Album, name and id are set only on newly added items; existing items
						// keep their values.
						photoItem.setAlbumName(groupName);
						photoItem.setItemName(photo.name);
						photoItem.setPhotoId(photo.id, true);
					}
					if (photoItem.isSquare()) {
						photoItem.setUseQuantityRecord(0);
					}
				}
			}

			@Override
			public void photoUnselected(Photo photo) {
				CartItem item = Cart.getInstance().getItemByUri(photo.path);
				if (item != null) {
					// The item id is read before removal, because it is the key used to cancel the
					// pending upload.
					String uploadId = item.getItemID();
					Cart.getInstance().removePhoto(photo.path);
					UploadController.sharedController().cancelTask(uploadId);
				} else {
					// This mirrors the lookup in photoSelected: cloud-source photos not found by
					// path are found and removed by photo id.
					if (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll
					        || photo.from == Source.GoogleDrive || photo.from == Source.Amazon || photo.from == Source.Verizon) {
						item = Cart.getInstance().getItemByPhotoId(photo.id);
					}

					if (item != null) {
						Cart.getInstance().removePhotoById(photo.id);
						UploadController.sharedController().cancelTask(item.getItemID());
					}
				}
			}

			@Override
			public PhotoWillSelectReturnType pickerWillDismissed() {
				return PhotoWillSelectReturnType.CAN_SELECT;
			}

			@Override
			public ArrayList<String> getSlectedPreviewList() {
				// The list holds photo ids for cloud-source items with a non-empty id, and URIs
				// for every other item. Duplicates are skipped. For example, two cart items with
				// the same Dropbox id contribute one entry.
				ArrayList<String> previewList = new ArrayList<String>();
				List<CartItem> cartItems = Cart.getInstance().getItems();
				for (CartItem item : cartItems) {
					boolean added = false;
					Source source = item.getSource();
					if (source != null
					        && (source == Source.OneDrive || source == Source.Dropbox || source == Source.DropboxListAll || source == Source.GoogleDrive
					                || source == Source.Amazon || source == Source.Verizon)) {
						String photoID = item.getPhotoId();
						if (!TextUtils.isEmpty(photoID)) {
							if (!previewList.contains(photoID)) {
								previewList.add(photoID);
							}
							added = true;
						}
					}

					// This falls back to the URI when the source is null, is not a cloud source,
					// or has an empty photo id.
					if (!added) {
						String uri = item.getUri();
						if (!previewList.contains(uri)) {
							previewList.add(uri);
						}
					}
				}
				return previewList;
			}
		});
	}

	@Override
	protected void release() {

	}
}
