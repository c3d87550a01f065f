/*
 * Keeps one shared instance that opens SelectPhotoActivity and relays that activity's callbacks to
 * one external listener. A show call does nothing while a picker is already shown. Otherwise it
 * stores the listener and starts the activity, packing the mode, tips, flags and an optional
 * source order into intent extras. On first creation the instance registers itself with
 * SelectPhotoActivity, which then calls the internal updater methods. Each of those forwards to
 * the listener, or returns a default when no listener is set. The static shown flag is set on open
 * and cleared only by cancelled, dismissed or resetIsShown, so if none of them runs, every later
 * show call is ignored.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;

public class SelectPhotoPicker implements SelectPhotoActivity.InternalSelectPhotoUpdater {
    public enum PickerMode {
        MODE_SELECTPHOTO,
        MODE_SINGLECHOICE;

        /**
         * Decodes the ordinal that open writes into the "mode" extra: 0 gives MODE_SELECTPHOTO and
         * 1 gives MODE_SINGLECHOICE. Any other int gives null instead of an exception.
         */
        public static PickerMode valueOf(int value) {
            switch (value) {
                case 0:
                    return MODE_SELECTPHOTO;
                case 1:
                    return MODE_SINGLECHOICE;
                default:
                    return null;
            }
        }
    }

    public enum PhotoWillSelectReturnType {
        CAN_SELECT, // can select
        CANNOT_SELECT, // can't select
        CANNOT_SELECT_DIALOG, // can't select, will popup a dialog
        WARNING, // selectable but has warning
        ASK_CONFIRM_SELECT; // warn user but let you make decision whether select


        /**
         * Enum constants are shared, so text stored with setDialog stays on that constant and is
         * seen by every later user of it until it is set again.
         */
        String dialogTitle;
        String dialogMessage;


        /**
         * Only CAN_SELECT and WARNING count as selectable; CANNOT_SELECT_DIALOG and
         * ASK_CONFIRM_SELECT both give false here.
         */
        public boolean isSelectable() {
            return this == CAN_SELECT || this == WARNING;
        }

        public boolean isWarning() {
            return this == WARNING;
        }

        public void setDialog(String title, String msg) {
            dialogTitle = title;
            dialogMessage = msg;
        }
    }

    public interface SelectPhotoPickerListener {
        /*
         * This function is called before the picker is dismissed. The return value specify whether
         * the picker can be dismissed or not.
         */
        public PhotoWillSelectReturnType pickerWillDismissed();

        public void photoSelected(String tag, Photo photo, FPFaceResult face);

        /*
         * Return type for this tells whether you can select the photo(or album) or not.
         */
        public PhotoWillSelectReturnType photoWillSelect(Photo photo);

        public void photoUnselected(Photo photo);

        public void pickerCancelled();

        public void pickerDismissed(Activity activity, FPFaceResult face);

        public ArrayList<String> getSlectedPreviewList();

        public ArrayList<Photo> getFakePhotos();

        public Album getFakeAlbum();
    }

    private static SelectPhotoPicker mSelectPhotoPicker;
    private SelectPhotoPickerListener mSelectPhotoPickerListener;
    private static boolean isShown = false;

    /**
     * Creates the instance lazily and registers it as the activity's updater only once, at
     * creation, so the activity always reports back to this same object.
     */
    private static SelectPhotoPicker instance() {
        if (mSelectPhotoPicker == null) {
            mSelectPhotoPicker = new SelectPhotoPicker();
            // set the actual activity, internal listener
            SelectPhotoActivity.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        return mSelectPhotoPicker;
    }

    public static boolean isShown() {
        return isShown;
    }

    private void open(Context context, PickerMode mode, String tips, boolean recentMode, Source[] sltSrc,
            boolean noPNG) {
        // Set before the activity starts, so show calls made while it launches are dropped.
        isShown = true;

        Intent intent = new Intent(context, SelectPhotoActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The mode travels as its ordinal, which PickerMode.valueOf(int) turns back into the enum.
        intent.putExtra("mode", mode.ordinal());
        intent.putExtra("recentmode", recentMode);
        intent.putExtra("tips", tips);
        intent.putExtra("noPNG", noPNG);

        // Sources are sent as ordinals in the caller's order, for example two sources with
        // ordinals 2 and 0 become {2, 0}. A null or empty array leaves the "preOrderSource" extra
        // out entirely.
        if (sltSrc != null && sltSrc.length > 0) {
            int[] intSrc = new int[sltSrc.length];
            for (int i = 0; i < sltSrc.length; i++) {
                intSrc[i] = sltSrc[i].ordinal();
            }
            intent.putExtra("preOrderSource", intSrc);
        }

        context.startActivity(intent);
    }

    public static void removeSelectPhotoPickerListener() {
        SelectPhotoPicker.instance().setSelectPhotoPickerListener(null);
    }

    public static void resetIsShown() {
        isShown = false;
    }

    public static void show(Context context, PickerMode mode, String tips, boolean recentMode,
            SelectPhotoPickerListener listener) {

        // An early return here also keeps the current listener, so callbacks still go to the
        // caller that opened the picker.
        if (isShown()) {
            return;
        }
        SelectPhotoPicker.instance().setSelectPhotoPickerListener(listener);

        SelectPhotoPicker.instance().open(context, mode, tips, recentMode, null, false);

    }

    public static void show(Context context, PickerMode mode, String tips, boolean recentMode,
            SelectPhotoPickerListener listener, Source[] sltSrc) {

        if (isShown()) {
            return;
        }
        SelectPhotoPicker.instance().setSelectPhotoPickerListener(listener);

        SelectPhotoPicker.instance().open(context, mode, tips, recentMode, sltSrc, false);

    }

    /**
     * This is the only overload that passes noPNG through; the other two always send false.
     */
    public static void show(Context context, PickerMode mode, String tips, boolean recentMode,
            boolean noPNG, SelectPhotoPickerListener listener) {
        if (isShown()) {
            return;
        }
        SelectPhotoPicker.instance().setSelectPhotoPickerListener(listener);
        SelectPhotoPicker.instance().open(context, mode, tips, recentMode, null, noPNG);
    }

    @Override
    public void cancelled() {
        // The flag is cleared before the listener runs, so the listener may call show again from
        // inside its callback.
        isShown = false;
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.pickerCancelled();
        }
    }

    @Override
    public void dismissed(Activity context, FPFaceResult face) {
        // Same order as cancelled: the flag is reset first, then the listener gets the activity
        // and the face result.
        isShown = false;
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.pickerDismissed(context, face);
        }
    }

    @Override
    public Album getFakeAlbum() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.getFakeAlbum();
        }
        return null;
    }

    @Override
    public ArrayList<Photo> getFakePhotos() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.getFakePhotos();
        }
        return null;
    }

    @Override
    public ArrayList<String> getPreviewList() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.getSlectedPreviewList();
        }
        return null;
    }

    @Override
    public void internalPhotoSelected(String tag, Photo photo, FPFaceResult face) {
        // tell the external listener
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.photoSelected(tag, photo, face);
        }
    }

    @Override
    public void internalPhotoUnselected(String tag, Photo photo, Album album) {
        if (mSelectPhotoPickerListener != null) {
            mSelectPhotoPickerListener.photoUnselected(photo);
        }
    }

    @Override
    public PhotoWillSelectReturnType internalPhotoWillSelect(String tag, Photo photo) {
        // An object whose runtime class name ends in "Album" is refused before the listener is
        // asked, so photoWillSelect never sees such objects.
        if (photo != null && photo.getClass().getName().endsWith("Album")) {
            return PhotoWillSelectReturnType.CANNOT_SELECT;
        }
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.photoWillSelect(photo);
        }
        // With no listener, anything that is not an album is selectable.
        return PhotoWillSelectReturnType.CAN_SELECT;
    }


    public void setSelectPhotoPickerListener(SelectPhotoPickerListener listener) {
        mSelectPhotoPickerListener = listener;
    }

    @Override
    public PhotoWillSelectReturnType willDismissed() {
        if (mSelectPhotoPickerListener != null) {
            return mSelectPhotoPickerListener.pickerWillDismissed();
        }
        // With no listener, the dismissal is allowed.
        return PhotoWillSelectReturnType.CAN_SELECT;
    }
}
