/*
 * Base for holiday card editing pages. It reads the default display's metrics on create and opens
 * a single-choice photo picker. The chosen photo is written into the shared HolidayCardCart entry
 * for templateId, which subclasses must set first. It then refreshes the given CardView and calls
 * the updateByPhotoSelected hook. It also has helpers to detach view trees, format prices through
 * RegionConfig, and request server-rendered caption images.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.FreePrintsRequestSender;
import com.alnoro.freeprints.workflow.pages.holidaycard.upload.UploadController;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardView;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;

public class CardEditFragment extends BaseFragment {

	protected String templateId;

	protected View rootView;

	protected DisplayMetrics displayMetrics;

	/**
	 * Shared image loading options: the target view is reset before each load, the image is cached
	 * on disk, EXIF orientation is applied, it is downsampled by an integer sample size and
	 * decoded as full-colour ARGB_8888.
	 */
	protected final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true).considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Filled from the default display through the application context's WindowManager, so it
		// holds the screen size in pixels and density for subclasses.
		displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
	}

	@Override
	protected void release() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	protected void showSelectPhotoPicker(final CardView cardView, final CardView.PhotoLoadListener photoLoadListener) {

		SelectPhotoPicker.show(this.getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, null, false, new SelectPhotoPicker.SelectPhotoPickerListener() {

			@Override
			public void photoSelected(String clickItem, final Photo data, final FPFaceResult faceDetectionResult) {
				// Local photos use the device path as both the full image and the preview, and
				// queue no upload.
				if (data.from == Source.Local) {
					HolidayCardCart.CardItem item = HolidayCardCart.getInstance().updatePhoto(templateId, data.path, null, data.path, data);
					item.setEditInfo(null);
					item.setFaceInfo(faceDetectionResult);
				} else {
					if (data.from == Source.OneDrive || data.from == Source.Dropbox || data.from == Source.DropboxListAll 
							|| data.from == Source.GoogleDrive || data.from == Source.Amazon || data.from == Source.Verizon) {
						HolidayCardCart.getInstance().getItemByTemplateID(templateId);
					}

					HolidayCardCart.CardItem item;
					// The preview path depends on the source. FreePrints uses its own cart method
					// with the low-res path. Dropbox passes no fallback. Google Drive reuses the
					// full path. Every other remote source passes both pathFallBack and
					// lowResPath.
					if (data.from == Source.FreePrints) {
						item = HolidayCardCart.getInstance().updatePhotoFromFreePrints(templateId, data.path, null, data.lowResPath, data);
					} else if (data.from == Source.Dropbox || data.from == Source.DropboxListAll) {
						item = HolidayCardCart.getInstance().updatePhoto(templateId, data.path, null, data.lowResPath, data);
					} else if (data.from == Source.GoogleDrive) {
						// Google Drive uses the full path as preview as well
						item = HolidayCardCart.getInstance().updatePhoto(templateId, data.path, data.pathFallBack, data.path, data);
					} else {
						item = HolidayCardCart.getInstance().updatePhoto(templateId, data.path, data.pathFallBack, data.lowResPath, data);
					}

					// The album name, file name and id are copied onto the cart's photo item for
					// the remote photo.
					HolidayCardCart.PhotoItem pItem = item.getPhotoItem();
					pItem.albumname = clickItem;
					pItem.itemName = data.name;
					pItem.photoid = data.id;

					String itemId = item.getPhotoItemId();

					// Edit info is cleared and the face result replaced, because both were tied to
					// the photo that was just swapped out.
					item.setEditInfo(null);
					item.setFaceInfo(faceDetectionResult);

					// Remote photos are queued for upload by the cart's photo item id.
					UploadController.sharedController().addTask(itemId);
				}
				// Runs for local and remote picks alike, after the cart is updated, so the card
				// view loads the new photo.
				cardView.refreshPhoto(true, photoLoadListener);
				updateByPhotoSelected();
			}

			@Override
			public void pickerCancelled() {

			}

			@Override
			public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
				return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
			}

			@Override
			public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo data) {
				// Rejects any item whose runtime class name ends in "Album", so only photos can be
				// picked.
				if (data != null && data.getClass().getName().endsWith("Album")) {
					return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
				} else {
					return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
				}
			}

			@Override
			public void photoUnselected(Photo data) {

			}

			@Override
			public void pickerDismissed(Activity activity, FPFaceResult currentFaceDetectionResult) {
				// Removes the picker's listener once it closes, so this anonymous listener
				// receives no more events.
				SelectPhotoPicker.removeSelectPhotoPickerListener();
			}

			@Override
			public ArrayList<Photo> getFakePhotos() {
				return null;
			}

			@Override
			public Album getFakeAlbum() {
				return null;
			}

			@Override
			public ArrayList<String> getSlectedPreviewList() {
				return null;
			}

		});
	}

	/**
	 * No-op hook that runs after each photo selection; subclasses override it to update their own
	 * UI.
	 */
	protected void updateByPhotoSelected() {

	}

	/**
	 * Recursively clears each background drawable's callback and empties every ViewGroup. Children
	 * are visited before removeAllViews, because the loop reads them by index.
	 */
	protected void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Whole prices go to the int overload, others to the float one. For example, 4.0 gives 400,
	 * and 400 % 100 is 0, so 4 is passed. 4.99 gives about 499, which is not a multiple of 100, so
	 * the float is passed.
	 */
	protected String wellFormPrice(float price) {
		int tmpprice = (int) (price * 100);
		if (tmpprice % 100 == 0) { // integer
			return RegionConfig.getRegionPrice(((int) price));
		} else {
			return RegionConfig.getRegionPrice(price);
		}
	}
	
	/**
	 * Builds the render request from the template's caption slot options map. If that map is null,
	 * a new one is made from the slot's align, font, kerning and leading. The filtered text, the
	 * hex colour and the size are then set, and the request is sent asynchronously with cb
	 * receiving the result.
	 */
	protected static void getTextImage(String text, int textSize, int textColor, int maxwidth, int maxheight, CardTemplate template, FreePrintsAPI.APICallBack cb) {
		 HashMap<String, String> previewDict = template.getHolidayCardTemplateCaptionSlot().getOptionsMap();
         if (previewDict == null) {
             previewDict = new HashMap<String, String>();
             previewDict.put("align", template.getHolidayCardTemplateCaptionSlot().align);
             previewDict.put("font", template.getHolidayCardTemplateCaptionSlot().font);
             previewDict.put("kerning", template.getHolidayCardTemplateCaptionSlot().kerning);
             previewDict.put("leading", template.getHolidayCardTemplateCaptionSlot().leading);
         }

         previewDict.put("text", HolidayCardCart.filterText(text));
         previewDict.put("color", AndroidUtils.hexStringForColor(textColor));
         previewDict.put("size", String.valueOf(textSize));

         Logger2.logDebug("TextRender", "target width: " + maxwidth + " target height: " + maxheight);
         FreePrintsRequestSender.getInstance().getTextRenderImage(previewDict, cb);
	}
}
