/*
 * Hosts the holiday card photo editor for one cart item, found by the template id passed in the
 * intent extras. In onCreate it copies the item's photo, edit info and face data, then shows a
 * HolidayCardEditorFragment for the same template. Edits in the fragment or on the image view set
 * the dirty flag. Going back while dirty opens a dialog. Save writes the image view's relative
 * edit meta to the cart item and then runs the pending back action. Don't Save puts the copied
 * original state back on the item and finishes. Leaving returns result code 1 with an
 * "isPhotoReplaced" extra.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.planetart.fpes.R;

public class HoliayCardEditorActivity extends FBYActivity implements ImageTouchView.ImageChangeListener {

    public interface OnPhotoEditedListener {
        void onPhotoEdited();
    }

    /**
     * Static, so it is shared by every instance of this activity; saveCurrent notifies it after
     * each save when it is set.
     */
    private static OnPhotoEditedListener editedListener;

    protected ImageTouchView imageTouchView;

    protected DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Set to true by imageChanged and by the fragment's edit and replace handlers; cleared by
     * saveCurrent and by the dialog's Save button.
     */
    private boolean dirty = false;

    /**
     * Built on the first dirty back press and reused afterwards.
     */
    private AlertDialog unsavedDialog;

    protected String templateId;

    protected HolidayCardEditorFragment fragment;

    private HolidayCardCart.CardItem cardItem;

    /**
     * Created in onCreate; the dialog buttons post their actions through it, so the actions run on
     * a later pass of the main loop instead of inside the click callback.
     */
    private Handler handler;

    // Card's edit info when the editor was opened
    private PhotoEditHelper.ImageMeta editInfo;

    // Card's photo item
    private HolidayCardCart.PhotoItem photoItem;

    // FaceDetection Result for restore face tag info.
    private FPFaceResult faceResult = null;

    /**
     * An already added fragment is only shown; otherwise it replaces the contents of
     * layout_fragment with fade animations. commitAllowingStateLoss lets the commit go through
     * after state is saved, and any IllegalStateException is printed instead of crashing.
     */
    private void showFragment(Fragment f) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (f.isAdded()) {
            ft.show(f);
        } else {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.layout_fragment, f);
        }
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when it shows the dialog, so the caller must not go on; returns false when
     * nothing is dirty, so the caller performs the action itself. The dialog is built only once,
     * so its Save button keeps posting the action captured on the first call.
     */
    private boolean confirmUnsavedChanges(final Runnable action) {
        if (dirty) {
            if (unsavedDialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.DLG_TXT_HC_NOT_SAVE)
                        .setTitle(R.string.DLG_TITLE_UNSAVED_CHANGES)
                        .setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
                            // Don't Save: puts back the snapshot taken in onCreate, then finishes.
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler != null) {
                                    Runnable unpostAction = new Runnable() {

                                        @Override
                                        public void run() {
                                            updateCardInCart();
                                            finish();
                                        }
                                    };
                                    handler.post(unpostAction);
                                }
                            }
                        }).setPositiveButton(R.string.TXT_SAVE, new DialogInterface.OnClickListener() {
                    // Save: saves first, then posts the pending action, which reads the fragment
                    // state and finishes.
                    public void onClick(DialogInterface dialog, int which) {
                        saveCurrent();
                        setDirty(false);
                        if (handler != null) {
                            handler.post(action);
                        }
                    }
                });
                unsavedDialog = builder.create();

            }
            // Prevents a second show when back is pressed again while the dialog is already open.
            if (!unsavedDialog.isShowing()) {
                unsavedDialog.show();
            }

            return true;
        }
        return false;
    }

    /**
     * Looks up the card item and the image view on first use, because either one can still be null
     * here. The edit meta is written only when both the item and a mask helper exist. The listener
     * is still notified and the dirty flag is still cleared when nothing was written.
     */
    public void saveCurrent() {
        // Update the edited information
        if (cardItem == null)
            cardItem = HolidayCardCart.getInstance().getItemByTemplateID(templateId);
        // The fragment sets its image view only once the image finishes loading or an edit button
        // is pressed, so this lookup can still return null.
        if (imageTouchView == null)
            imageTouchView = fragment.getImageTouchView();

        if (cardItem != null) {
            if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
                PhotoEditHelper.ImageMeta meta = imageTouchView.getMaskHelper().getRelativeMeta();
                cardItem.setEditInfo(meta);
            }
        }

        if (editedListener != null) {
            editedListener.onPhotoEdited();
        }

        setDirty(false);
    }

    /**
     * Restores the card item to the state it had when the editor was opened.
     */
    private void updateCardInCart() {
        // Needed when onCreate found no item for the template id; if it is still missing, nothing
        // is restored.
        if (cardItem == null)
            cardItem = HolidayCardCart.getInstance().getItemByTemplateID(templateId);
        if (cardItem != null) {
            // Each restored part is applied only if it was captured, so a null photo or null edit
            // info from onCreate leaves the current value on the item.
            if (photoItem != null) {
                cardItem.setPhotoItem(photoItem);
            }
            if (editInfo != null) {
                cardItem.setEditInfo(editInfo);
            }

            // Restore Face Recognize Info
            if (faceResult != null) {
                cardItem.setTotalFace(faceResult.getTotalFace());
                if (faceResult.getEyeCenter() != null) {
                    cardItem.setEyeCenterX(faceResult.getEyeCenter().x);
                    cardItem.setEyeCenterY(faceResult.getEyeCenter().y);
                }
                cardItem.setFaces(faceResult.getAllFaces());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends back result code 1 and whether the fragment replaced the photo, then closes the
        // editor.
        final Runnable doBack = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("isPhotoReplaced",fragment.isPhotoReplaced());
                setResult(1,intent);
                finish();

            }
        };
        // When nothing is dirty, no dialog appears, and the same result is set and the activity
        // finishes at once.
        if (!confirmUnsavedChanges(doBack)) {
            Intent intent = new Intent();
            intent.putExtra("isPhotoReplaced",fragment.isPhotoReplaced());
            setResult(1,intent);
            finish();
        }
    }

    @Override
    public void imageChanged(View v) {
        setDirty(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday_editor);
        setmToolbar(R.id.holidaycardbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);// Show back arrow
            actionBar.setDisplayShowTitleEnabled(false);

            // Show the custom action bar view and the Home icon, without the title.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Assumes the launching intent has extras. Without a "templateID" key, templateId stays
        // null and null is what gets passed to the cart lookup.
        Bundle b = this.getIntent().getExtras();

        if (b.containsKey("templateID")) {
            templateId = b.getString("templateID");
        }

        // Copies the item's original photo, edit info and face data so Don't Save can restore them
        // later.
        cardItem = HolidayCardCart.getInstance().getItemByTemplateID(templateId);
        if (cardItem != null) {
            photoItem = cardItem.getPhotoItem();
            editInfo = cardItem.getEditInfo();
            // The stored eye center coordinates are converted to float to build the PointF the
            // face result needs.
            faceResult = new FPFaceResult(cardItem.getTotalFace(), cardItem.getFaces(), new PointF(
                    (float) cardItem.getEyeCenterX(), (float) cardItem.getEyeCenterY()));
        }

        handler = new Handler();

        // The fragment needs the template id before it is shown, because its layout callback uses
        // that id to load the template.
        fragment = new HolidayCardEditorFragment();
        fragment.setTemplateID(templateId);
        showFragment(fragment);

    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sends the toolbar home arrow through onBackPressed, so the unsaved-changes check applies
        // there too; the call to super still happens afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
