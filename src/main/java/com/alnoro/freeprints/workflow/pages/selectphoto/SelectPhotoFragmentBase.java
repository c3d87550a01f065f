/*
 * Runs one page of a photo picker: a grid that shows either the albums or the photos of one
 * Source, filled by that source's gallery provider through the IGalleryReceiver callbacks
 * (gotAlbum, gotPhoto, finishGotAlbum) into an adapter held by the parent SelectPhotoActivity in
 * its mixRecycleAdapters map. The page's ViewState (Login, AlbumList, PhotoList), set through
 * changeViewStateTo, decides what setupGridSource asks the provider to load and whether the bottom
 * select-all bar is shown. Taps, swipe ranges and bulk select or clear all go through the parent
 * activity, which checks each photo against the Cart; visible cells are then updated with border
 * animations and the rest are rebound by the adapter. onCreateView wires the views and listeners,
 * onPageScrolled starts a login or a load for each source, and onResume handles the storage
 * permission prompt, returns from the full-screen browser and forced refreshes. After release()
 * most provider callbacks and the WebView client return early.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.LocalImageManager;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.InstallIdManager;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.PermissionManager;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.alnoro.freeprints.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BorderImageView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.DateTitleViewHolder;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GridLayoutCustomRecyclerView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ItemClickSupport;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.SpacesItemDecoration;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Page fragment for a single Source; newInstance assigns the parent activity, source and initial
 * state directly, and onCreateView rebuilds the source, state and album from the saved bundle when
 * the fragment is recreated without them.
 */
@SuppressLint("NewApi")
public class SelectPhotoFragmentBase extends BaseFragment implements  ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface {



    /**
     * Request code passed to PermissionManager when asking for the storage permissions;
     * onRequestPermissionsResult acts only on results that carry this code.
     */
    private static final int PHOTO_PERMISSION_REQUEST_CODE = 1;
    /**
     * Owner of the adapters (mixRecycleAdapters), the providers, the selection logic and the
     * Cart-facing checks; almost every method dereferences it, and onCreateView falls back to
     * getActivity() when newInstance did not set it.
     */
    public SelectPhotoActivity parentActivity;

    private static final String TAG = SelectPhotoFragmentBase.class.getSimpleName();

    /**
     * Preference key, set to true on any permission result; setupGridSource shows the permission
     * prompt only once it is true, and onResume keeps asking for the permission while it is still
     * false.
     */
    private static final String HAVE_SHOWED_PERMISSION_REQUEST = "have_showed_permission_request";

    /**
     * Full-screen button in the bottom bar; a tap opens the browser at the most recently selected
     * photo.
     */
    private ImageView mFullScreenView;
    private WebView web;
    private ProgressBar progressIndicator;

    /**
     * Grid manager whose span count updateLayout switches between 4 and 8;
     * findFirstVisibleItemPosition and findViewByPosition on it are used to reach on-screen cells
     * directly.
     */
    private GridLayoutManager mLayoutManager;
    private GridLayoutCustomRecyclerView mRecyclerView;

    /**
     * Key into both parentActivity.mixRecycleAdapters and parentActivity.providers; DropboxListAll
     * keeps its own adapter, but every provider lookup maps it to the Dropbox provider.
     */
    private Source source;
    /**
     * Current page mode; most selection scans only run in PhotoList or for the folder-style
     * sources (Dropbox, DropboxListAll, OneDrive, GoogleDrive, Amazon, Verizon), which mix folders
     * and photos in the same grid.
     */
    public ViewState state;
    /**
     * Album or folder whose contents the grid shows; its latestPosition is where finishGotAlbum
     * scrolls back to, and it is passed to enumPhotos by setupGridSource.
     */
    public Album currentAlbum;

    /**
     * Target of a pending jump to a previous location, stored by setPreviousSourceLocation;
     * finishGotAlbum and setupGridSource consume it when it matches this page, and
     * transmitToOtherSource clears it when it names another source.
     */
    private Source mLatestSource;
    private Album mLatestAlbum;

    /**
     * Both storage permissions are always requested and checked together as one array.
     */
    public static final String[] EXTERNAL_STORAGE_PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };



    /**
     * Column count, static and so shared by every page; onCreateView sets it to 4, updateLayout
     * sets 4 for portrait and 8 for landscape, the swipe listener reports it as the row length,
     * and finishGotAlbum uses twice its value as a scroll threshold.
     */
    private static int cPreferredThumbCount = 3;

    private RelativeLayout emptyFolderView;
    /**
     * When true, PhotoList loads into the DropboxListAll adapter and skips clearing it first, so
     * what it already holds stays on screen.
     */
    public  boolean mDropboxListAll = false;

    /**
     * Container fragment for the two Dropbox pages; when set, bottom bar and navigation visibility
     * for Dropbox sources are delegated to it, and its sub-view flags are set once albums finish
     * loading.
     */
    public DropBoxSelectPhotoFragment mDropboxParentFragment;

    /**
     * Watches the external image store; onPause registers it and onResume and onDestroyView
     * unregister it, so local changes trigger reloadLocalSource only while the page is paused.
     */
    private LocalContentObserver contentObserver;
    /**
     * Set by release(); provider callbacks, WebView callbacks and reloadLocalSource check it and
     * return early so a released page does not touch its views.
     */
    private boolean released = false;

    /**
     * Overlay shown instead of the grid when the Local page lacks storage permission; its settings
     * button retries the load or the request.
     */
    private ViewGroup vgPermissionPrompt = null;
    Bundle m_savedInstanceState = null;

    /**
     * Bar holding the select-all toggle and the full-screen button; it is shown only in PhotoList
     * when the adapter holds photos.
     */
    private View mSelectPhotoBottomBar;
    protected TextView mSelectAllPhotos;
    protected TextView mEmptyInfoBottom;
    protected TextView mEmptyPhotoViewTxtTitle;
    /**
     * Container with the sign-in button for the Picasa source, shown only in Login state and not
     * during a relogin.
     */
    private LinearLayout googlePhotoLoginContainer;
    private Button googlePhotoLoginBtn;
    /**
     * Adapter position of the last photo opened in the full-screen browser; adding
     * FullScreenPhotoBrowserActivity._offsetPos gives the position to scroll back to on return.
     */
    private int _longClickPos = 0;

    /**
     * Guard for single-select mode, set while a tap is being handled so a second tap cannot add
     * another photo before the first one finishes.
     */
    protected boolean mIsSingleSelecting;
    /**
     * One-shot timer used while the Amazon page is in Login state; onResume cancels any earlier
     * timer before scheduling a new check.
     */
    private Timer m_timer_cloudDrive_check ;
    /**
     * Read from the fragment arguments and handed to each provider through setNoPNG before it
     * enumerates.
     */
    private boolean noPNG;

    /**
     * Start position of the current swipe range; -2 before any swipe and -1 after
     * cancelSelectRange, and a long press opens the preview only in those two states.
     */
    private int _swipeBeginPosition = -2;
    /**
     * Whether the photo at the swipe start was selected on this page; the dragged range is set to
     * the opposite, and cells the drag has left are set back to this value.
     */
    private boolean _swipeBeginStatus = false;


    /**
     * Per-instance flag so onResume asks for the storage permission at most once for this
     * fragment.
     */
    private boolean haveShowedPermissionRequest = false;
    /**
     * Longer and shorter screen sides in pixels, stored by updateLayout from the display metrics.
     */
    protected int longScreenSlide = 0;
    protected int shortScreenSlide = 0;
    /**
     * Set through stopSelectAll(true) to end the select, clear and all-selected scans early; each
     * bulk select or clear resets it to false when it starts.
     */
    private boolean _stopSelectAll;
    /**
     * True while the GoogleDrive or Picasa page signs in again through relogin; it hides the
     * sign-in container and the empty-folder view until photos arrive.
     */
    private boolean googleDriveReLogin = false;

    /**
     * Local broadcast action; when it arrives, this page's adapter is redrawn so selection marks
     * follow changes made from the cart.
     */
    public static final String UPDATE_DATE_FROMCART = "cart_date_updated";

    /**
     * Registered at the end of onCreateView and unregistered in onDestroyView; any failure while
     * refreshing is reported instead of thrown.
     */
    BroadcastReceiver updateNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
            }catch (Exception e){
                ErrorReporter.error(e.toString());
            }
        }
    };
    /**
     * URLs handed to the full-screen browser through getImageUrls; GotoFullScreenPreview replaces
     * the list, and its order is the index space of the CurrentPosition extra.
     */
    private ArrayList<String> fullScreenUrls = new ArrayList<>();
    /**
     * Orientation at the last layout pass, recorded by the global layout listener.
     */
    protected boolean isLandscape = false;
    /**
     * Runs after the grid's first layout, so the display metrics are final when updateLayout sets
     * the column count and cell size.
     */
    private ViewTreeObserver.OnGlobalLayoutListener recyclerViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(mRecyclerView == null) {
                return;
            }
            // Removed on first call so layout changes do not re-run the computation; onCreateView
            // adds it again for each new view.
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            isLandscape = isLandscape();

            DisplayMetrics metrics = new DisplayMetrics();
            // Uses the window's default display metrics, so the cell size follows the screen and
            // not the grid's own width.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            updateLayout(metrics.widthPixels, metrics.heightPixels);
        }
    };

    /**
     * Animates the selection border of visible cells and rebinds the rest. For each position in
     * updateList the state comes from parentActivity.isSelectedPhoto, and status is used only when
     * no photo is found. Positions from firstVisible up to, but not including, lastVisible are
     * animated in place; the others go through notifyItemChanged. finshUpdateList, which may be
     * null, holds date-title rows that are rebound when the animation starts and again when it
     * ends or is cancelled.
     */
    private void AnimatorsTogether(final ArrayList<Integer> updateList, final BORDER_IMAGE_STATUS status, final ArrayList<Integer> finshUpdateList) {
        int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        AnimatorSet markAvailableAnimator = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<Animator>();
        int width = parentActivity.mixRecycleAdapters.get(source).mImageWidth;
        for(int i = 0; i < updateList.size(); i++) {
            // For example, with firstVisible 10 and lastVisible 25, position 12 is animated
            // through child index 2, while 25 and 30 are rebound by the adapter.
            if(updateList.get(i) < lastVisibleItemPosition && updateList.get(i) >= firstVisible) {
                // Children of the layout manager are indexed from the first visible item, so the
                // adapter position has to be shifted by firstVisible.
                if (mLayoutManager.getChildAt(updateList.get(i) - firstVisible) != null) {
                    BorderImageView cell = (BorderImageView) mLayoutManager.getChildAt(updateList.get(i) - firstVisible).findViewById(R.id.photoThumb);
                    BORDER_IMAGE_STATUS s = status;
                    Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(updateList.get(i));
                    if (p != null) {
                        // Each photo's real state overrides the requested one, so a photo selected
                        // on another page turns grey and not blue.
                        s = parentActivity.isSelectedPhoto(p);
                    }
                    if (cell != null) {
                        Animator a = cell.getBorderImageViewAnimator(s, width);
                        if (a != null) {
                            animators.add(a);
                        }
                        ImageView imageView = (ImageView) mLayoutManager.getChildAt(updateList.get(i) - firstVisible).findViewById(R.id.select_status);
                        cell.getSelectedStatus();
                        setImageSelectStatus(imageView, s);
                    } else {
                        // A visible row without a thumbnail view (such as a date title) cannot
                        // animate, so it is rebound instead.
                        parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
                    }
                } else {
                    parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
                }
            } else {
                parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(updateList.get(i));
            }
        }
        // All borders animate together for 300 ms, then the date-title rows are refreshed by the
        // listener below.
        markAvailableAnimator.playTogether(animators);
        markAvailableAnimator.setDuration(300);
        markAvailableAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        markAvailableAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                // Done on the UI thread so date-title checkboxes update as soon as the batch
                // begins.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 0; finshUpdateList != null && j < finshUpdateList.size(); j++) {
                            parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j));
                        }
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 0; finshUpdateList != null && j < finshUpdateList.size(); j++) {
                            parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(j));
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int k = 0; finshUpdateList != null && k < finshUpdateList.size(); k++) {
                            parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(k));
                        }
                    }
                });
            }
        });

        markAvailableAnimator.start();
    }

    /**
     * Removes one photo from the selection through the parent activity and returns its result; a
     * date tile counts as done without any change. It returns false when the parent, the adapters
     * or the item is missing, and any exception, including one from a null currentAlbum, is
     * reported and also returns false.
     */
    private boolean OnClearSelectionPhotoItem(final int position) {
        try {

            if (parentActivity == null) {
                return false;
            }
            if (parentActivity.mixRecycleAdapters == null) {
                return false;
            }
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(position);
            if (p != null) {
                if (p.isDateTile) {
                    return true;
                } else {
                    // The album name and album are passed so the parent can remove the photo from
                    // the right album's selection.
                    return parentActivity.onPhotoIsUnselected(currentAlbum.name, p, currentAlbum);
                }
            }
        }catch (Exception e){
            ErrorReporter.sendExceptionToGA(e);
        }
        return false;
    }

    /**
     * Asks the parent whether the photo may be added (checkPhotoAddValid) and selects it only when
     * the answer is selectable; the answer is returned either way so callers can show a confirm
     * dialog or stop a bulk selection. Date tiles answer CAN_SELECT without touching the
     * selection, and a missing parent, adapter or item, or any exception, answers CANNOT_SELECT.
     */
    private PhotoWillSelectReturnType OnSelectPhotoItem( int position,Activity activity) {
        try {
            if (parentActivity == null) {

                return PhotoWillSelectReturnType.CANNOT_SELECT;
            }
            if (parentActivity.mixRecycleAdapters == null) {
                return PhotoWillSelectReturnType.CANNOT_SELECT;
            }
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(position);
            if (p != null) {
                if (p.isDateTile) {
                    return PhotoWillSelectReturnType.CAN_SELECT;
                } else {
                    PhotoWillSelectReturnType returnType = parentActivity.checkPhotoAddValid(currentAlbum.name,p,activity);
                    if(returnType.isSelectable()){
                        parentActivity.onPhotoSelected(currentAlbum.name, p);
                    }
                    return returnType;
                }
            }
        }catch (Exception e){
            ErrorReporter.sendExceptionToGA(e);
        }
        return PhotoWillSelectReturnType.CANNOT_SELECT;
    }


    /**
     * Finds the grid entry whose local path, or whose low-res URL for other sources, equals url
     * without regard to case; the full-screen browser identifies photos only by these strings. The
     * adapter holds album slots first (getAlbumCount) and photos after them, so the scan starts
     * past the album slots and skips date tiles and folder entries. It returns 0 when the parent
     * or adapters are missing, and -1 when nothing matches or the scan throws.
     */
    private int _getItemPositionFromUrl(String url) {
        if(parentActivity != null) {
            if (parentActivity.mixRecycleAdapters == null) {
                return 0;
            }
        } else {
            return 0;
        }

        int dateTagCount = 0;
        try {
            dateTagCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            for (int i = 0; i < count; i++) {
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount+i);
                if(photo == null || photo.isDateTile) {
                    continue;
                }
                // Local photos are identified by their file path, while every other source uses
                // lowResPath, the same strings _getPhotoUrls hands to the browser.
                if ( Source.Local == photo.from){
                    if (photo.path.compareToIgnoreCase(url) == 0) {
                        return i;
                    }
                } else if((Source.Dropbox == photo.from)
                        || (Source.DropboxListAll == photo.from)
                        || (Source.GoogleDrive == photo.from)
                        || (Source.OneDrive == photo.from)
                        || ( source == Source.Verizon) ) {
                    // For the folder-style sources, grid items whose class name ends in "Album"
                    // are subfolders and can never be a preview URL.
                    if (photo.getClass().getName().endsWith("Album")) {
                        continue;
                    }
                    if (photo.lowResPath.compareToIgnoreCase(url) == 0) {
                        return dateTagCount + i;
                    }
                } else {
                    if (photo.lowResPath.compareToIgnoreCase(url) == 0) {
                        return dateTagCount + i;
                    }
                }
            }
            return -1;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Builds the ordered URL list for the full-screen browser: one entry for each photo in adapter
     * order, skipping nulls, date tiles and folder entries. Local photos give their path, all
     * others their lowResPath, so an index in this list is the photo's index among real photos
     * only. It returns an empty list outside PhotoList for non-folder sources, and null if the
     * parent or its adapters disappear during the loop.
     */
    private ArrayList<String> _getPhotoUrls() {
        ArrayList<String> urlList = new ArrayList<String>();
        // Folder-style sources are allowed even when not in PhotoList, because their folders and
        // photos share one grid.
        if(state != ViewState.PhotoList
                && (   (Source.Dropbox != source)
                    && (Source.DropboxListAll != source)
                    && (Source.OneDrive != source)
                    && (Source.GoogleDrive != source)
                    && (Source.Amazon != source)
                    && (Source.Verizon != source) ) ){
            return urlList;
        }
        // Item counts are read once, before the loop.
        int dateTagCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        for (int i = 0; i < count; i++) {
            try {
                // Null tells GotoFullScreenPreview to skip opening the browser.
                if (parentActivity == null) {
                    urlList = null;
                    return urlList;
                }
                if (parentActivity.mixRecycleAdapters == null) {
                    urlList = null;
                    return urlList;
                }
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount + i);
                if (photo == null) {
                    continue;
                }

                if (photo.isDateTile) {
                    continue;
                }
                if(Source.Local == photo.from) {
                    urlList.add(photo.path);
                }else if((Source.Dropbox == photo.from)
                        || (Source.DropboxListAll == source)
                        || (Source.GoogleDrive == photo.from)
                        || (Source.Amazon == photo.from)
                        || (Source.OneDrive == photo.from)
                        || (Source.Verizon == source) ){
                    if (photo.getClass().getName().endsWith("Album")) {
                        continue;
                    }
                    urlList.add(photo.lowResPath);
                }else {
                    urlList.add(photo.lowResPath);
                }
            }catch (Exception e){
                ErrorReporter.sendExceptionToGA(e);
            }
        }
        return urlList;
    }

    /**
     * Converts a grid item into its index in the _getPhotoUrls list by walking the photo slots and
     * counting only real photos. Date tiles and folder entries decrement before the common
     * increment, so they add nothing; a null slot adds one. For items [tile, A, B, tile, C], photo
     * C gives 2, matching the URL list A=0, B=1, C=2. If the photo is not found, the count of
     * walked slots is returned.
     */
    private int _reCorrectPositionFromPhoto(Photo photo) {
        int correctPos = 0;
        int dateTagCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        for (int i = dateTagCount; i < (count+dateTagCount); i++) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if (p == null) {
                correctPos++;
                continue;
            }
            // The decrement offsets the correctPos++ at the end of the loop, so a date tile does
            // not move the index.
            if (p.isDateTile) {
                correctPos--;
            } else if(p.from ==  Source.Local) {
                if (p.path.compareToIgnoreCase(photo.path) == 0) {
                    return correctPos;
                }
            } else if((Source.Dropbox == p.from)
                    || (Source.DropboxListAll == p.from)
                    || (Source.GoogleDrive == p.from)
                    || (Source.Amazon == p.from)
                    || (Source.OneDrive == p.from)
                    || (source == Source.Verizon)) {
                // Folder entries are also neutralised by the decrement, because the URL list
                // leaves them out.
                if (p.getClass().getName().endsWith("Album")) {
                    correctPos--;
                } else if (p.lowResPath.compareToIgnoreCase(photo.lowResPath) == 0) {
                    return correctPos;
                }
            } else {
                if (p.lowResPath.compareToIgnoreCase(photo.lowResPath) == 0) {
                    return correctPos;
                }
            }
            // Reached for each real photo that did not match, advancing the index by one.
            correctPos++;
        }
        return correctPos;
    }

    /**
     * Turns a browser index back into a grid offset: it starts from position plus corrected and
     * adds one for every date tile among the corrected slots that follow the album slots plus
     * position. For example, position 5 and corrected 3 with no album slots and one date tile
     * among items 5 to 7 gives 9.
     */
    private int _reCorrectPositionFullScreen(int position, int corrected) {
        int correctPos =  corrected;
        correctPos += position;
        int dateTagCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount() + position;
        for (int i = dateTagCount; i < (dateTagCount + corrected); i++) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if (p == null) {
                continue;
            }
            if (p.isDateTile) {
                correctPos++;
            }
        }
        return correctPos;
    }

    /**
     * Opens the grid item as a subfolder when it is one: for the folder-style sources, an item
     * whose class name ends in "Album" becomes currentAlbum and the grid reloads. The return value
     * tells callers whether the tap was consumed as navigation, in which case they must not toggle
     * a selection. It returns false for a null photo, a missing parent or a missing item.
     */
    private boolean checkAlbum(Photo photo, int position) {
        if (photo == null) {
            return false;
        }
        if (parentActivity == null) {
            return false;
        }
        Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(position);
        if (p == null) {
            return false;
        }
        if ((Source.Dropbox == photo.from) || (Source.DropboxListAll == photo.from) || (Source.GoogleDrive == photo.from) || (Source.Amazon == photo.from)|| (Source.OneDrive == photo.from) || (Source.Verizon == photo.from)) {
            if (p.getClass().getName().endsWith("Album")) {
                currentAlbum = (Album)p;
                // Reloads without forcing a refresh, so the provider may answer from what it
                // already has.
                setupGridSource(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Fields are assigned directly and not through fragment arguments; after a process restart
     * they are rebuilt in onCreateView from the saved bundle, and parentActivity from
     * getActivity().
     */
    public static SelectPhotoFragmentBase newInstance(SelectPhotoActivity activity, Source s, DisplayMetrics metrics) {
        SelectPhotoFragmentBase f = new SelectPhotoFragmentBase();
        f.parentActivity = activity;
        f.source = s;
        f.state = ViewState.Unknown;
        f.currentAlbum = null;

        return f;
    }

    /**
     * Decides the bottom bar and navigation visibility on the UI thread from the current state.
     * Dropbox pages with a container fragment delegate both to it; other pages toggle their own
     * bar. In single-choice picker mode the bar is hidden at the end, whatever state the page is
     * in.
     */
    private void setBottomBar() {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // PhotoList shows the bar, which setBottomBarVisible only does when the adapter
                // holds photos; any other state hides it.
                if (state == ViewState.PhotoList) {
                    if ((Source.Dropbox == source || Source.DropboxListAll == source) && (mDropboxParentFragment != null)) {
                        mDropboxParentFragment.setBottomBarVisible();
                    } else {
                        setBottomBarVisible();
                    }
                } else {
                    if ((Source.Dropbox == source || Source.DropboxListAll == source) && (mDropboxParentFragment != null)) {
                        mDropboxParentFragment.setBottomBarHide();
                    } else {
                        setBottomBarHide();
                    }
                }

                // Only the Dropbox container has a bottom navigation, so only Dropbox pages touch
                // it here.
                if (state == ViewState.PhotoList) {
                    if ((Source.Dropbox == source || Source.DropboxListAll == source) && (mDropboxParentFragment != null)) {
                        mDropboxParentFragment.setBottomNavigationVisible();
                    }
                } else {
                    if ((Source.Dropbox == source || Source.DropboxListAll == source) && (mDropboxParentFragment != null)) {
                        mDropboxParentFragment.setBottomNavigationBarHide();
                    }
                }
                // Checked last, so it overrides anything shown above.
                if (parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {
                    setBottomBarHide();
                }
            }
        });
    }



    /**
     * Maps a selection state to the small status icon on a cell: PAGE_SELECTED shows the blue
     * check, OTHER_PAGE_SELECTED the grey check, NONE_SELECTED the white circle, NO_CHANGES leaves
     * the icon as it is, and any other value hides it. A null view is ignored.
     */
    private void setImageSelectStatus(ImageView imageView, BORDER_IMAGE_STATUS status) {
        if (imageView == null) {
            return;
        }
        int drawableId = 0;
        if (BORDER_IMAGE_STATUS.PAGE_SELECTED == status) {
            drawableId = R.drawable.ic_checkbox_marked_blue;
        } else if (BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED == status) {
            drawableId = R.drawable.ic_checkbox_marked_grey;
        } else if (BORDER_IMAGE_STATUS.NONE_SELECTED == status) {
            drawableId = R.drawable.ic_checkbox_circle_white;
        } else {
            // NO_CHANGES must leave the icon untouched, so it returns before the hide below.
            if (BORDER_IMAGE_STATUS.NO_CHANGES == status) {
                return;
            }
            imageView.setVisibility(View.INVISIBLE);
            return;
        }
        imageView.setImageResource(drawableId);
        imageView.setVisibility(View.VISIBLE);
    }


    /**
     * Vertically places the permission prompt title once the prompt has laid out at full screen
     * width. Each call adds a new listener, which stays registered until a layout pass reports the
     * prompt at the full display width. onCreateView and onConfigurationChanged both call it, so
     * the margin is recomputed after rotation.
     */
    private void setPermissionLocation(){
        vgPermissionPrompt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
                // Layouts at any other width are ignored, so the margin is computed only from the
                // final full-width size.
                if(metrics.widthPixels==vgPermissionPrompt.getWidth()){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        vgPermissionPrompt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    TextView textView = (TextView) vgPermissionPrompt.findViewById(R.id.tv_photo_access_disable);
                    Button button  = (Button) vgPermissionPrompt.findViewById(R.id.btn_settings);
                    TextView textViewDes = (TextView) vgPermissionPrompt.findViewById(R.id.tv_photo_access_des);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    // Top margin = (prompt height minus description, title, button and 35 dp)
                    // times 0.5 times 0.6. With a 1000 px prompt, 100 px description, 60 px title,
                    // 120 px button and 35 dp = 105 px, that is 615 x 0.3 = 184.5, truncated to
                    // 184 px.
                    lp.topMargin = (int) ((vgPermissionPrompt.getHeight()-textViewDes.getHeight()-textView.getHeight()-button.getHeight()-AndroidUtils.dipToPixels(35))*0.5f* 0.6f);
                    textView.setLayoutParams(lp);
                }
            }
        });

    }



    /**
     * Forces one grid item to a wanted selection state for swipe ranges. It does nothing without
     * an album, for a missing item or date tile, or when the item already has the wanted state.
     * Off-screen items are selected or cleared through the parent directly and rebound; on-screen
     * items go through the same toggle as a tap, with the cell's border and status icon updated in
     * place. Either way the album's latestPosition and the provider's operated position move to
     * this item.
     */
    private void setSelected(final int position, boolean isSelected){
        ErrorReporter.log(TAG,"position:"+position+"is selected:"+isSelected);
        if(currentAlbum != null) {
            final View v = mLayoutManager.findViewByPosition(position);
            Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
            if (photo == null) {
                Logger2.logError(TAG, "photo = null");
                return;
            }
            if (photo.isDateTile) {
                return;
            }
            // Compared left to right: whether the photo is selected on this page is compared with
            // isSelected, so the method returns when the two already agree.
            if(parentActivity.isSelectedPhoto(photo)== BORDER_IMAGE_STATUS.PAGE_SELECTED==isSelected){
                // already selected or not selected.
                return ;
            }
            // No view means the cell is off screen, so selection is changed in the data only and
            // the adapter redraws the row later.
            if(v==null) {
                ErrorReporter.log(TAG,"setSelected position:"+position+"is null！");
                if(isSelected) {
                    OnSelectPhotoItem(position,parentActivity);
                } else {
                    OnClearSelectionPhotoItem(position);
                }
                // notifyItemChanged must run on the UI thread, and swipe callbacks may come from
                // elsewhere.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(position);

                    }
                });
                return;
            }
            // On-screen path: selection goes through onPhotoIsClicked, which toggles, so the
            // guards below make sure it only flips in the wanted direction.
            BorderImageView mThumb = (BorderImageView) v.findViewById(R.id.photoThumb);
            if (mThumb != null) {
                // A swipe may select a cell that a tap could not, so the thumbnail is made
                // selectable first.
                if(!mThumb.canSelected()){
                    mThumb.setCanSelected(true);
                }
                // A cell already marked on this or another page is not toggled again when
                // selecting, so a swipe never clears it.
                if(((mThumb.getSelectedStatus()==BORDER_IMAGE_STATUS.PAGE_SELECTED)
                        ||(mThumb.getSelectedStatus()== BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED))
                        &&isSelected){
                    return ;
                }
                // Clearing an already unselected cell would toggle it on, so it is skipped.
                if((mThumb.getSelectedStatus()==BORDER_IMAGE_STATUS.NONE_SELECTED)&&!isSelected){
                    return;
                }
                // A folder entry opens the folder instead of being selected.
                if(!checkAlbum(photo,position)) {
                    BORDER_IMAGE_STATUS status = parentActivity.onPhotoIsClicked(currentAlbum.name,photo,currentAlbum);
                    if(status== BORDER_IMAGE_STATUS.PAGE_SELECTED){
                        AorBTestHelper.trackPhotoSelected();
                    }
                    if(mThumb != null ) {
                        mThumb.setSelection(status, true,parentActivity.mixRecycleAdapters.get(source).mImageWidth);
                        ViewGroup parent = (ViewGroup) mThumb.getParent();
                        ImageView statsImageView = (ImageView) parent.findViewById(R.id.select_status);
                        setImageSelectStatus(statsImageView, status);
                    }
                    // DropboxListAll shares the Dropbox provider, so the position is stored there.
                    parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(currentAlbum);
                    currentAlbum.latestPosition = position;
                    parentActivity.setLatestPosition(currentAlbum);
                }
                // The bar, title and options menu are refreshed so counts and the select-all label
                // follow the new selection.
                parentActivity.setenableSelectAll(true);
                setBottomBar();
                parentActivity.updateTitleText();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    parentActivity.supportInvalidateOptionsMenu();
                } else {
                    parentActivity.invalidateOptionsMenu();
                }
            }
            // Recorded again after the on-screen branch so the swipe's last item becomes the
            // album's resume position.
            currentAlbum.latestPosition = position;
            parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(currentAlbum);
            checkAlbum(photo, position);
            // The date header of this photo's group is redrawn so its checkbox reflects the
            // group's new state.
            parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);
        }
    }


    /**
     * Completes a pending jump to another source: when setPreviousSourceLocation named a different
     * source, the target is cleared, the grid is hidden and the activity moves to that source. It
     * is called after each album callback and when a released page gets one.
     */
    private void transmitToOtherSource() {
        if(mLatestSource != null && mLatestSource != source && parentActivity !=null) {
            mLatestSource = null;
            mLatestAlbum = null;
            mRecyclerView.setVisibility(View.INVISIBLE);
            parentActivity._setPreviousSourceLocation();
        }
    }

    /**
     * Sets the column count and cell size from the screen size, then places the empty-folder texts
     * by grid height. Landscape uses 8 columns of width long side / 8, so 2340 px gives 292 px
     * cells; portrait uses 4 columns of width (short side - 4) / 4, so 1080 px gives 269 px cells.
     * The size is pushed to the parent through setPhotoSourceSize for thumbnail loading. It does
     * nothing without a grid or an activity.
     */
    private void updateLayout( int metricsWidth, int metricsHeight) {
        if(mRecyclerView == null)
            return ;

        if(getActivity()==null)
            return ;

        // Both branches share the same empty-view logic; only the column count and cell width
        // differ.
        if(isLandscape()) {
            longScreenSlide = metricsWidth;
            shortScreenSlide = metricsHeight;
            cPreferredThumbCount = 8;

            int spanCount = cPreferredThumbCount;
            // In landscape the cell width comes from the long side with no spacing deduction.
            int width = (longScreenSlide ) / spanCount;
            mLayoutManager.setSpanCount(spanCount);
            if (parentActivity != null) {
                parentActivity.setPhotoSourceSize(width, width);
            }

            // A grid shorter than 120 dp but not zero has no room for the info line, so the line
            // is hidden and the title is centred alone.
            if(mRecyclerView.getHeight() < AndroidUtils.dipToPixels(120) && mRecyclerView.getHeight() > 0) {
                if(mEmptyInfoBottom != null) {
                    mEmptyInfoBottom.setVisibility(View.INVISIBLE);
                }

                if(mEmptyPhotoViewTxtTitle != null) {
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
            } else if(mRecyclerView.getHeight() > 0 && mRecyclerView.getHeight() >= AndroidUtils.dipToPixels(120)){
                if(mEmptyPhotoViewTxtTitle != null) {
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.emptyPhotoViewTxtInfo);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }

                if(mEmptyInfoBottom == null) {
                    return;
                }
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            } else {
                if(mEmptyPhotoViewTxtTitle!=null) {
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.emptyPhotoViewTxtInfo);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }

                if(mEmptyInfoBottom == null) {
                    return;
                }
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        } else {
            longScreenSlide = metricsHeight;
            shortScreenSlide = metricsWidth;
            cPreferredThumbCount = 4;

            int spanCount = cPreferredThumbCount;
            // The column count (4) is subtracted from the short side before dividing, so 1080 px
            // gives (1080 - 4) / 4 = 269 px per cell.
            int width = (shortScreenSlide - cPreferredThumbCount) / spanCount;
            mLayoutManager.setSpanCount(spanCount);
            if (parentActivity != null) {
                parentActivity.setPhotoSourceSize(width, width);
            }
            if(mRecyclerView.getHeight() < AndroidUtils.dipToPixels(120) && mRecyclerView.getHeight() > 0) {
                if(mEmptyInfoBottom != null) {
                    mEmptyInfoBottom.setVisibility(View.INVISIBLE);
                }
                if(mEmptyPhotoViewTxtTitle != null) {
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
            } else if(mRecyclerView.getHeight() > 0 && mRecyclerView.getHeight() >= AndroidUtils.dipToPixels(120)){
                if(mEmptyPhotoViewTxtTitle != null) {
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.emptyPhotoViewTxtInfo);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }

                if(mEmptyInfoBottom == null) {
                    return;
                }
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            } else {
                if(mEmptyPhotoViewTxtTitle!=null) {
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.emptyPhotoViewTxtInfo);
                    mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }

                if(mEmptyInfoBottom == null) {
                    return;
                }
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Opens the full-screen browser at the photo that was selected most recently (by Cart creation
     * time), or at the first photo when none is selected. This fragment is registered as the
     * browser's select-status manager, which it calls back through selectItem, deSelectItem and
     * getImageUrls. It returns false on every path; it does nothing in AlbumList, and when the URL
     * list is null or empty.
     */
    public boolean GotoFullScreenPreview() {
        try {
            if (ViewState.AlbumList == state) {
                return false;
            }
            // The list is rebuilt each time so the browser's indexes match the grid at this
            // moment.
            fullScreenUrls = _getPhotoUrls();
            if(fullScreenUrls!=null) {


                if(fullScreenUrls.size()<=0){
                    return false;
                }
                Intent category =  new Intent(getActivity(), FullScreenPhotoBrowserActivity.class);
                Bundle bundle = new Bundle();
                // getLatestSelectedPhotoPosition counts only real photos, the same index space as
                // the URL list.
                bundle.putInt("CurrentPosition", getLatestSelectedPhotoPosition());
                bundle.putInt("SelectedItems", getAllSelectedCount());
                bundle.putBoolean("singlemode",parentActivity.isSingleSelectMode());
                category.putExtras(bundle);
                category.addCategory(Intent.CATEGORY_DEFAULT);
                // The registration is static, so the browser reaches back to whichever page opened
                // it last.
                FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
                getActivity().startActivity(category);
                getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
            }
            // The browser is launched with a slide-in from the right and no exit animation for
            // this activity.
            return false;
        }catch (Exception e){
            ErrorReporter.error(e.toString());
        }
        return false;
    }

    /**
     * Opens the full-screen browser at a given grid position, as long-press does. -1 means the
     * first fully visible item, advanced past folder entries for the folder-style sources. The
     * adapter position is stored in _longClickPos for scrolling back, and is turned into a
     * URL-list index with _reCorrectPositionFromPhoto. Any exception is reported and false
     * returned, as on every other path.
     */
    public boolean GotoFullScreenPreview(int postion) {
        try {
            int mPostion = postion;
            if(-1==postion){
                mPostion = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(mPostion);
                // Steps down the grid while the item is a folder entry, so the preview starts at
                // the first photo.
                while(( (Source.Dropbox == photo.from) || (Source.DropboxListAll == photo.from) || (Source.GoogleDrive == photo.from) || (Source.Amazon == photo.from) || (Source.OneDrive == photo.from) || (Source.Verizon == source) )&&(parentActivity.mixRecycleAdapters.get(source).getItem(mPostion).getClass().getName().endsWith("Album"))) {
                    mPostion++;
                }
            }

            if (ViewState.AlbumList == state) {
                return false;
            }
            // Stored before the URL list is built, so onResume can scroll back here even if the
            // list turns out empty.
            _longClickPos = mPostion;
            fullScreenUrls = _getPhotoUrls();
            if(fullScreenUrls!=null) {
                if(fullScreenUrls.size()<=0){
                    return false;
                }
                // The browser gets an index into the URL list, not into the grid.
                int position = _reCorrectPositionFromPhoto(parentActivity.mixRecycleAdapters.get(source).getItem(mPostion));
                Intent category =  new Intent(getActivity(), FullScreenPhotoBrowserActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("CurrentPosition", position);
                bundle.putInt("SelectedItems", getAllSelectedCount());
                bundle.putBoolean("singlemode",parentActivity.isSingleSelectMode());
                category.putExtras(bundle);
                category.addCategory(Intent.CATEGORY_DEFAULT);
                FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
                getActivity().startActivity(category);
                getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
            }
            return false;
        }catch (Exception e){
            ErrorReporter.error(e.toString());
        }
        return false;
    }

    /**
     * Answers whether every real photo in the grid is in the Cart, which decides the select-all
     * label. It returns true when a scan does not apply (non-PhotoList and not a folder-style
     * source) or the parent or adapters are missing. It returns false for an empty grid or a
     * single item that is a date tile. Local photos are matched by path; folder-style sources fall
     * back to a lookup by photo id; stopping through _stopSelectAll ends the scan with true.
     */
    @Override
    public boolean IsCurAlbumAllSelected() {
        if((state != ViewState.PhotoList)
                && (   (Source.Dropbox != source)
                && (Source.DropboxListAll != source)
                && (Source.OneDrive != source)
                && (Source.GoogleDrive != source)
                && (Source.Amazon != source)
                && (Source.Verizon != source) ) ){
            return true;
        }

        if(parentActivity== null){
            return true;
        }
        if(parentActivity.mixRecycleAdapters==null){
            return true;
        }
        int dateTagCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();

        // An empty grid is reported as not all selected, so the bar offers Select All.
        if(count == 0) {
            return false;
        }

        // A lone date tile with no photos also counts as not all selected.
        if(count ==1 ) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount);
            if(p==null || p.isDateTile)
                return false;
        }

        for (int i = 0; (i < count)&&!_stopSelectAll; i++) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount + i);
            if(p==null || p.isDateTile)
                continue;
            if (p.from ==  Source.Local) {
                    // A single photo missing from the Cart settles the answer.
                    if (  Cart.getInstance().getItemByUri(p.path) == null) {
                        return false;
                    }
            } else if((Source.Dropbox == p.from)
                    || (Source.DropboxListAll == p.from)
                    || (Source.GoogleDrive == p.from)
                    || (Source.Amazon == p.from)
                    || (Source.OneDrive == p.from)
                    || (source == Source.Verizon)) {
                if (p.getClass().getName().endsWith("Album")) {
                    continue;
                }
                // Cloud photos may be stored under a path or only under their id, so the id lookup
                // is tried when the path finds nothing.
                Cart.CartItem item =   Cart.getInstance().getItemByUri(p.path);
                if (item == null) {
                    if ((Source.OneDrive == p.from)
                            || (Source.Dropbox == p.from)
                            || (Source.DropboxListAll == p.from)
                            || (Source.GoogleDrive == p.from)
                            || (Source.Amazon == p.from)
                            || (source == Source.Verizon)) {
                        if (  Cart.getInstance().getItemByPhotoId(p.id) == null) {
                            return false;
                        }
                    } else if (item == null) {
                        return false;
                    }
                }
            } else {
                if (Cart.getInstance().getItemByUri(p.path) == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True as soon as one real photo is found in PhotoList: any non-tile Local item, or any other
     * item whose class name ends in "Photo", so folder entries do not count.
     */
    @Override
    public boolean IsCurAlbumExistPhotos() {
        if(ViewState.PhotoList != state) {
            return false;
        }
        int dateTagCount = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        for (int i = 0; i < count && !_stopSelectAll ; i++) {
            if (parentActivity == null) {
                return false;
            }
            if (parentActivity.mixRecycleAdapters == null) {
                return false;
            }
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount + i);
            if(p==null || p.isDateTile)
                continue;
            if (p.from ==  Source.Local) {
                return true;
            }
            else {
                // The class-name test tells photo items from folder items, which share the Photo
                // base type.
                if (parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount + i).getClass().getName().endsWith("Photo")) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Clears the selection of every photo in the grid, then animates the cells to NONE_SELECTED on
     * the UI thread. selectedCount starts at the parent's total selection across all albums and
     * drops with each successful clear, so the scan ends once nothing is left selected. Date-tile
     * positions are collected so their headers are refreshed after the animation.
     */
    @Override
    public void OnClearAllFromCurrentAlbum() {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        final ArrayList<Integer> dateTitleList = new ArrayList<>();
        if((state == ViewState.PhotoList)
                || (Source.Dropbox == source)
                || (Source.DropboxListAll == source)
                || (Source.OneDrive == source)
                || (Source.GoogleDrive == source)
                || (Source.Amazon == source)
                || (Source.Verizon == source) ){
            // Total selections held by the parent, used only to end the loop early.
            int selectedCount = parentActivity.getPhotoDataSource().size();
            int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int dateTagCount  = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            // The loop also ends if stopSelectAll(true) is called or the parent is gone.
            for (int i = 0; (i < count)&&!_stopSelectAll && parentActivity != null; i++) {
                Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if(p==null) {
                    continue;
                }
                // Date tiles are never cleared; their rows are kept for the post-animation
                // refresh.
                if(p.isDateTile) {
                    dateTitleList.add(dateTagCount+i);
                    continue;
                }
                // Each photo is queued for redraw even if it was not selected, since its cell may
                // still show an old border.
                if(OnClearSelectionPhotoItem(dateTagCount+i)) {
                    selectedCount--;
                }
                updateList.add(dateTagCount+i);
                // Once every selection the parent held has been removed, the remaining photos
                // cannot be selected.
                if(selectedCount == 0)
                    break;
            }
        }

        if (parentActivity == null) {
            return ;
        }
        // Animation, bar and menu updates touch views, so they are posted to the UI thread.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimatorsTogether(updateList, BORDER_IMAGE_STATUS.NONE_SELECTED, dateTitleList);
                setBottomBar();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    parentActivity.supportInvalidateOptionsMenu();
                } else {
                    parentActivity.invalidateOptionsMenu();
                }
            }
        });


    }

    /**
     * Clears only the photos whose date title equals title (ignoring case), scanning from position
     * onward; the other rules match OnClearAllFromCurrentAlbum, including the stop once the
     * parent's selection count reaches zero.
     */
    @Override
    public void OnClearAllSameDateTileFromCurrentAlbum(String title, int position) {
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        if((state == ViewState.PhotoList)
                || (Source.Dropbox == source)
                || (Source.DropboxListAll == source)
                || (Source.OneDrive == source)
                || (Source.GoogleDrive == source)
                || (Source.Amazon == source)
                || (Source.Verizon == source) ){
            int selectedCount = parentActivity.getPhotoDataSource().size();
            int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            int dateTagCount  = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            // The scan begins at the tapped header's position, so photos in earlier groups are
            // never touched.
            for (int i = position; (i < count)&&!_stopSelectAll; i++) {
                Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if(p==null) {
                    continue;
                }
                if(p.isDateTile) {
                    continue;
                }
                // Photos without a date title never match.
                if(!TextUtils.isEmpty(p.dateTitle) && p.dateTitle.equalsIgnoreCase(title)){
                    if(OnClearSelectionPhotoItem(dateTagCount+i)) {
                        selectedCount--;
                    }
                    updateList.add(dateTagCount+i);
                    if(selectedCount == 0)
                        break;
                }
            }
        }

        if (parentActivity == null) {
            return ;
        }
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimatorsTogether(updateList, BORDER_IMAGE_STATUS.NONE_SELECTED, null);
                setBottomBar();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    parentActivity.supportInvalidateOptionsMenu();
                } else {
                    parentActivity.invalidateOptionsMenu();
                }
            }
        });


    }

    /**
     * Selects every real photo in the grid, recording each one as the album's latest position,
     * then animates the chosen cells on the UI thread. Each photo passes through
     * checkPhotoAddValid; an answer asking for confirmation shows a dialog and ends the loop, and
     * CANNOT_SELECT_DIALOG ends it without one. Date-tile rows are collected to be redrawn around
     * the animation.
     */
    @Override
    public void OnSelectAllFromCurrentAlbum() {
        AorBTestHelper.trackPhotoSelected();
        _stopSelectAll = false;
        final ArrayList<Integer> updateList = new ArrayList<>();
        final ArrayList<Integer> finshUpdateList = new ArrayList<>();
        // Outside PhotoList only the folder-style sources can be bulk-selected.
        if((state != ViewState.PhotoList)
                && (   (Source.Dropbox != source)
                    && (Source.DropboxListAll != source)
                    && (Source.OneDrive != source)
                    && (Source.GoogleDrive != source)
                    && (Source.Amazon != source)
                    && (Source.Verizon != source)) ){
            return ;
        }
        int dateTagCount  = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        for (int i = 0; (i < count)&&!_stopSelectAll; i++) {
            try {
                Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (p == null) {
                    continue;
                }
                // Date tiles are not selected, but their headers need redrawing once the photos
                // change.
                if (p.isDateTile) {
                    finshUpdateList.add(dateTagCount + i);
                    continue;
                }
                // The select happens here; the checks below only decide whether to keep going.
                PhotoWillSelectReturnType willSelectReturnType = OnSelectPhotoItem(dateTagCount + i,parentActivity);
                // The loop stops at the first photo that needs confirmation; the dialog's positive
                // button reruns select-all from the parent, and its negative button moves on to
                // the next step.
                if(willSelectReturnType==PhotoWillSelectReturnType.ASK_CONFIRM_SELECT){
                    SelectPhotoActivity.showConfirmDialog(willSelectReturnType, parentActivity,new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rerun through the parent after confirmation, which starts this scan
                            // again.
                            parentActivity.onSelectAllClicked();
                        }
                    },new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining the confirmation dismisses the dialog and moves the flow
                            // forward instead of staying on the picker.
                            parentActivity.onNextPressed();
                        }
                    });
                    break;
                }else if(willSelectReturnType==PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG){
                    break;
                }
                // Only selectable photos are animated and become the resume position.
                if(willSelectReturnType!=null&&willSelectReturnType.isSelectable()) {
                    updateList.add(dateTagCount + i);
                    currentAlbum.latestPosition = dateTagCount + i;
                    Album a = currentAlbum;
                    // DropboxListAll is stored on the shared Dropbox provider, so the album is
                    // tagged with its real source first.
                    if (source == Source.DropboxListAll) {
                        a.from = Source.DropboxListAll;
                    }
                    parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(source == Source.DropboxListAll ? a : currentAlbum);
                    if (source == Source.DropboxListAll) {
                        parentActivity.setLatestPosition(a);
                    } else {

                        parentActivity.setLatestPosition(currentAlbum);
                    }
                }
            }catch (Exception e){
                ErrorReporter.error(e.toString());
            }
        }

        // The fragment may have been detached during a long scan, so the animation is skipped
        // then.
        if(getActivity()==null)
            return ;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimatorsTogether(updateList, BORDER_IMAGE_STATUS.PAGE_SELECTED, finshUpdateList);
            }
        });

    }

    /**
     * Selects the photos in one date group, like OnSelectAllFromCurrentAlbum, but without
     * recording positions. The confirm and stop rules are the same. The select-all toggle and the
     * bar are refreshed even when the state check skips the scan.
     */
    @Override
    public void OnSelectAllSameDateTitleFromCurrentAlbum(String title) {
        _stopSelectAll = false;
        if((state == ViewState.PhotoList)
                || (Source.Dropbox == source)
                || (Source.DropboxListAll == source)
                || (Source.OneDrive == source)
                || (Source.GoogleDrive == source)
                || (Source.Amazon == source)
                || (Source.Verizon == source) ){
            int dateTagCount  = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
            int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
            final ArrayList<Integer> updateList1 = new ArrayList<>();
            for (int i = 0; (i < count)&&!_stopSelectAll; i++) {
                Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
                if (p == null) {
                    continue;
                }
                if (p.isDateTile) {
                    continue;
                }

                // Matching ignores case, and photos without a date title are never selected.
                if (!TextUtils.isEmpty(p.dateTitle) && p.dateTitle.equalsIgnoreCase(title)) {

                    PhotoWillSelectReturnType willSelectReturnType = OnSelectPhotoItem(dateTagCount + i,parentActivity);
                    if(willSelectReturnType==PhotoWillSelectReturnType.ASK_CONFIRM_SELECT){
                        SelectPhotoActivity.showConfirmDialog(willSelectReturnType, parentActivity,new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                parentActivity.onSelectAllClicked();
                            }
                        },new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                parentActivity.onNextPressed();
                            }
                        });
                        break;
                    }else if(willSelectReturnType==PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG){
                        break;
                    }
                    // Only photos that were actually added get the selected animation.
                    if(willSelectReturnType!=null&&willSelectReturnType.isSelectable()) {
                        updateList1.add(dateTagCount + i);
                    }
                }

            }

            // getActivity() is not checked here, unlike in OnSelectAllFromCurrentAlbum.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList1, BORDER_IMAGE_STATUS.PAGE_SELECTED, null);
                }
            });
        }

        // Runs whether or not the scan above did anything.
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    /**
     * Switches the page mode and the views that depend on it: the WebView is visible only in
     * Login, and select-all is turned off for Login and AlbumList. The state is stored and the bar
     * recomputed last, and any exception is only printed.
     */
    public void changeViewStateTo(ViewState viewState) {
        try {
            // The Picasa page signs in through its own button container instead of the WebView, so
            // it has its own handler.
            if(Source.Picasa == source) {
                googlePhotoChangeViewStateTo(viewState);
                return;
            }
            if(web != null) {
                // The WebView is kept but made invisible, so a login page already loaded stays
                // intact.
                web.setVisibility(ViewState.Login == viewState ? View.VISIBLE : View.INVISIBLE);
                if(ViewState.Login == viewState) {
                    parentActivity.setenableSelectAll(false);
                    web.requestFocus(View.FOCUS_DOWN);
                } else if(ViewState.AlbumList == viewState) {
                    parentActivity.setenableSelectAll(false);
                }

            }

            // Assigned after the view changes, so setBottomBar reads the new state.
            state = viewState;
            setBottomBar();
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Called by the full-screen browser when it unmarks a photo: finds the grid item by its URL,
     * clears it and records it as the album's latest position. It returns false on every path.
     * Select-all is enabled again afterwards if it was off.
     */
    @Override
    public boolean deSelectItem(String imageUrl) {
        // -1 means the URL is not in this grid, so only the select-all refresh below runs.
        int position = _getItemPositionFromUrl(imageUrl);
        if(position != -1) {
            OnClearSelectionPhotoItem(position);
            if (currentAlbum != null) {
                currentAlbum.latestPosition = position;
                Album a = currentAlbum;
                if (source == Source.DropboxListAll) {
                    a.from = Source.DropboxListAll;
                }
                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(source == Source.DropboxListAll ? a : currentAlbum);
                if (source == Source.DropboxListAll) {
                    parentActivity.setLatestPosition(a);
                } else {

                    parentActivity.setLatestPosition(currentAlbum);
                }
            }
        }

        // Select-all may have been disabled while loading; a change made from the browser enables
        // it again.
        if( (parentActivity != null) && (!parentActivity.isbEnableSelectAll()) ) {
            parentActivity.setenableSelectAll(true);
            setBottomBar();
        }
        return false;
    }

    /**
     * Finished get album. Display photos.
     *
     * @param album
     */
    @Override
    public boolean finishGotAlbum(Album album) {
        // A released page does nothing except pass on any pending jump to another source.
        // Otherwise the select-all state is set, the recent-mode jump to a previous location is
        // applied if due, the album's saved scroll position is restored and the grid scrolled
        // there. It returns false on every path.
        if(released) {
            transmitToOtherSource();
            return false;
        }

        // Select-all is enabled only when the finished album is the one on screen and it produced
        // at least one photo.
        if( (album != null) && (currentAlbum != null) && (album.id.equalsIgnoreCase(currentAlbum.id)) && (currentAlbum._hasPhotos) ) {
            if (this != null && parentActivity !=null) {
                parentActivity.setenableSelectAll(true);
            }
            setBottomBar();
        } else {
            if (this != null && parentActivity !=null) {
                parentActivity.setenableSelectAll(false);
            }
        }

        Album rootAlbum;
        
        // Root album of this page's provider (Dropbox for DropboxListAll), needed by the
        // parent-folder test below.
        if (parentActivity != null ) {
            rootAlbum = parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).getRootAlbum();
        } else {
            rootAlbum = null;
        }

        Iterator<Album> iter;
        // In recent mode a page can jump straight back to the album recorded by
        // setPreviousSourceLocation.
        if (parentActivity.isRecentMode() && (source != Source.DropboxListAll)) {
            boolean bSourceSupported = (Source.Facebook == source || Source.Flickr == source || Source.FreePrints == source || Source.Picasa == source || Source.SnapFish == source || (Source.OneDrive == source) || (Source.GoogleDrive == source) || (Source.Verizon == source));
            // The jump happens for a supported non-Local source named by
            // setPreviousSourceLocation, only on the final null-album callback. For Dropbox or
            // Verizon the target must sit directly under the root (parentID equals the root id);
            // for OneDrive and GoogleDrive the same, compared without case; other supported
            // sources need only the null album. Otherwise the album's saved latestPosition is
            // copied from the parent's selected albums with the same source and id.
            if((source != Source.Local)
                    && bSourceSupported && (mLatestSource == source)
                    && (mLatestAlbum != null)
                    && ((album == null)
                        && (((Source.Dropbox == mLatestSource) || (source == Source.Verizon))? ((mLatestAlbum.parentID!=null)&&(mLatestAlbum.parentID.equalsIgnoreCase(rootAlbum.id))) :
                            ((Source.OneDrive == mLatestSource) || (Source.GoogleDrive == mLatestSource))? ((mLatestAlbum.parentID != null) && (mLatestAlbum.parentID.compareToIgnoreCase(rootAlbum.id) == 0)) : (bSourceSupported && (album==null))))) {

                changeViewStateTo(ViewState.PhotoList);
                currentAlbum = mLatestAlbum;
                mLatestAlbum = null;
                setupGridSource(false);

                return false;
            } else {
                // The parent keeps latestPosition on its selected albums, which outlive this
                // fragment's album object.
                for (iter = parentActivity.getSelectedAlbums().iterator(); iter.hasNext(); ) {
                    Album a = iter.next();
                    if (currentAlbum != null && a != null && a.from == currentAlbum.from) {

                        if (a.id != null && currentAlbum.id != null && a.id.equalsIgnoreCase(currentAlbum.id)) {


                            currentAlbum.latestPosition = a.latestPosition;
                            break;
                        }
                    }
                }
            }
        }

        if (currentAlbum == null) {
            return false;
        }

        // DropboxListAll albums are tagged with their own source first, so the lookup matches the
        // entries stored for that page.
        if (source == Source.DropboxListAll) {
            ArrayList<Album> totalAlbums = parentActivity.getSelectedAlbums();
            if(currentAlbum.from!=source) {
                currentAlbum.from = source;
            }
            for (iter = totalAlbums.iterator(); iter.hasNext(); ) {
                Album a = iter.next();
                if (currentAlbum != null && a != null && a.from == currentAlbum.from) {
                    if (a.id != null && currentAlbum.id != null && a.id.equalsIgnoreCase(currentAlbum.id)) {
                        currentAlbum.latestPosition = a.latestPosition;
                        break;
                    }
                }
            }
        }

        // -1 marks an album never scrolled; it becomes the top.
        if(-1 == currentAlbum.latestPosition) {
            if(Source.Local == source) {
                currentAlbum.latestPosition = 0;
            } else {
                currentAlbum.latestPosition = 0;
            }
        }
        // Local and Picasa positions below two rows (8 items at 4 columns) only reset to the top;
        // farther positions, and those of all other sources, scroll to the top then jump to the
        // saved item.
        if (mRecyclerView != null) {
            if((source == Source.Local) || (source == Source.Picasa)) {
                // Positions this close to the top are close enough after the smooth scroll, so no
                // jump follows.
                if(currentAlbum != null&&currentAlbum.latestPosition < (cPreferredThumbCount*2)) {
                    if(currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0) {
                        mRecyclerView.smoothScrollToPosition(0);
                    }
                } else {
                    if(currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0) {
                        mRecyclerView.smoothScrollToPosition(0);
                        mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
                    }
                }
            } else {
                if(currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0) {
                    mRecyclerView.smoothScrollToPosition(0);
                    mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
                }
            }
        }

        // Done after scrolling so a pending jump to another source wins over this page.
        transmitToOtherSource();

        if( (album != null) && (currentAlbum != null) && (album.id.equalsIgnoreCase(currentAlbum.id)) && (currentAlbum._hasPhotos) ) {
            if (this != null && parentActivity !=null) {
                parentActivity.setenableSelectAll(true);
                setBottomBar();
            }
        }


        // Tells the Dropbox container which of its two pages has received albums.
        if((source == Source.Dropbox) && (mDropboxParentFragment != null)) {
            if (album != null) {
                mDropboxParentFragment.subView2Initialized = true;
            }
        } else if( (source == Source.DropboxListAll) && (mDropboxParentFragment != null)) {
            if (album != null) {
                mDropboxParentFragment.subViewInitialized = true;
            }
        }
        return false;
    }
    /**
     * Selection count over all albums held by the parent, not only this grid.
     */
    protected int getAllSelectedCount(){
        return  parentActivity.getPhotoDataSource().size();
    }

    @Override
    public LocalContentObserver getContentObserver() {
        return contentObserver;
    }

    /**
     * Counts the grid's real photos that are in the Cart, which the parent shows as the album's
     * selection count. It returns 0 outside PhotoList for non-folder sources. Local photos are
     * matched by path; other photos by path, with a fallback by photo id for the folder-style
     * sources; folder entries are skipped.
     */
    public int getCurAlbumSelectedCount() {
        int count = 0;
        if((state != ViewState.PhotoList)
                && (   (Source.Dropbox != source)
                    && (Source.DropboxListAll != source)
                    && (Source.OneDrive != source)
                    && (Source.GoogleDrive != source)
                    && (Source.Amazon != source)
                    && (Source.Verizon != source) ) ){
            return 0;
        }
        int dateTagCount  = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        int totalSelected = 0;
        // The loop also ends if the parent or its adapters disappear.
        for (int i = 0; i < count && parentActivity != null && parentActivity.mixRecycleAdapters != null; i++) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount + i);
            if(p==null || p.isDateTile) {
                continue;
            }
            if (p.from ==  Source.Local) {
                Cart.CartItem item = Cart.getInstance().getItemByUri(p.path);
                if (item != null) {
                    totalSelected++;
                }
            } else if ( (Source.Dropbox != p.from && Source.DropboxListAll != p.from && Source.GoogleDrive != p.from && Source.Amazon != p.from && Source.OneDrive != p.from && source != Source.Verizon ) || !p.getClass().getName().endsWith("Album")) {
                Cart.CartItem item =  Cart.getInstance().getItemByUri(p.path);
                if (item != null) {
                    totalSelected++;
                } else if ( (Source.OneDrive == p.from) || (Source.Dropbox == p.from) || (Source.DropboxListAll == p.from) || (Source.GoogleDrive == p.from)|| (Source.Amazon == p.from) || (source == Source.Verizon) ) {
                    if ( Cart.getInstance().getItemByPhotoId(p.id) != null) {
                        totalSelected++;
                    }
                }
            }
        }

        return totalSelected;
    }

    @Override
    public Album getCurrentAlbum() {
        return currentAlbum;
    }

    /**
     * @return the urls
     */
    @Override
    public ArrayList<String> getImageUrls() {
        // Returns the list built by the last GotoFullScreenPreview call; it is empty until the
        // browser has been opened once.
        return fullScreenUrls;
    }

    /**
     * Counts the consecutive photos from position that carry the date title title (ignoring case),
     * stopping at the first photo with another or an empty title; nulls and date tiles are
     * skipped. For titles A, A, B after position 3 with title A, the answer is 2. It returns 0
     * outside PhotoList for non-folder sources.
     */
    @Override
    public int getItemCountSameDateTitle(final String title, int position) {
        int count = 0;
        if((state != ViewState.PhotoList)
                && (   (Source.Dropbox != source)
                && (Source.DropboxListAll != source)
                && (Source.OneDrive != source)
                && (Source.GoogleDrive != source)
                && (Source.Amazon != source)
                && (Source.Verizon != source) ) ){
            return 0;
        }

        // The loop bound is the photo count, despite the variable name.
        int dateTagCount = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        for (int i = position; (i < dateTagCount) &&!_stopSelectAll; i++) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(i);
            if(p==null || p.isDateTile)
                continue;
            // An untitled photo ends the group.
            if(TextUtils.isEmpty(p.dateTitle)){
                return count;
            }
            if (p.dateTitle.equalsIgnoreCase(title)) {
                count++;
            }else {
                return count;
            }
        }
        return count;
    }


    /**
     * Returns the index, among real photos only, of the selected photo with the greatest Cart
     * creation time; this is the same index space as the URL list. Photos P0 (time 5), P1 (not
     * selected) and P2 (time 9) give 2. It returns 0 when nothing is selected, the grid is empty,
     * or only a date tile is present.
     */
    public int getLatestSelectedPhotoPosition(){
        if((state != ViewState.PhotoList)
                && (   (Source.Dropbox != source)
                && (Source.DropboxListAll != source)
                && (Source.OneDrive != source)
                && (Source.GoogleDrive != source)
                && (Source.Amazon != source)
                && (Source.Verizon != source) ) ){
            return 0;
        }
        if(parentActivity== null){
            return 0;
        }
        if(parentActivity.mixRecycleAdapters==null){
            return 0;
        }
        int dateTagCount  = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        // photoIndex advances once per real photo, while positionIndex keeps the photoIndex of the
        // newest selection so far.
        int positionIndex = 0;
        int photoIndex = 0;
        long latestTime = 0;
        if(count ==0)
            return 0;
        // A grid with one item that is a date tile has no photos to point at.
        if(count ==1 ) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount);
            if(p==null || p.isDateTile)
                return 0;
        }

        // An early stop through _stopSelectAll returns the best match found so far.
        for (int i = 0; (i < count)&&!_stopSelectAll; i++) {
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount + i);
            if(p==null || p.isDateTile)
                continue;
            if (p.from ==  Source.Local) {
                    Cart.CartItem selectItem = Cart.getInstance().getItemByUri(p.path);
                if (selectItem != null) {
                    // Strict greater-than keeps the earlier photo when two have the same time.
                    if(latestTime<selectItem.getSelectedPhoto().createdTime) {
                        latestTime = selectItem.getSelectedPhoto().createdTime;
                        positionIndex = photoIndex;
                    }
                }
            }else if((Source.Dropbox == p.from)
                    || (Source.DropboxListAll == p.from)
                    || (Source.GoogleDrive == p.from)
                    || (Source.Amazon == p.from)
                    || (Source.OneDrive == p.from)
                    || (source == Source.Verizon)) {
                if (p.getClass().getName().endsWith("Album")) {
                    continue;
                }
                Cart.CartItem item = Cart.getInstance().getItemByUri(p.path);
                if (item != null) {
                    if(latestTime<item.getSelectedPhoto().createdTime) {
                        latestTime = item.getSelectedPhoto().createdTime;
                        positionIndex = photoIndex;
                    }
                } else if ((Source.OneDrive == p.from)
                        || (Source.Dropbox == p.from)
                        || (Source.DropboxListAll == p.from)
                        || (Source.GoogleDrive == p.from)
                        || (Source.Amazon == p.from)
                        || (source == Source.Verizon)) {
                    Cart.CartItem item1 =    Cart.getInstance().getItemByPhotoId(p.id);
                    if (item1 != null) {


                        if (latestTime < item1.getSelectedPhoto().createdTime) {
                            latestTime = item1.getSelectedPhoto().createdTime;
                            positionIndex = photoIndex;
                        }
                    }

                }
            }else {
                Cart.CartItem item1 = Cart.getInstance().getItemByUri(p.path);
                if( item1 != null) {
                    if (latestTime < item1.getSelectedPhoto().createdTime) {
                        latestTime = item1.getSelectedPhoto().createdTime;
                        positionIndex = photoIndex;
                    }
                }
            }
            // Reached only for real photos; nulls, date tiles and folder entries skip this
            // increment.
            photoIndex++;
        }

        return positionIndex;
    }



    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public ViewState getState() {
        return state;
    }

    /**
     * Handles a back press inside the page: in PhotoList it moves up one folder for folder-style
     * sources, or back to the album list for the others. It returns true when it navigated and
     * false when there is nothing to go up to (Login, AlbumList, a root folder, no album, or the
     * Instagram photo list). A Facebook page in Login also resets the provider's permission retry
     * count.
     */
    @Override
    public boolean goBackIfNeeded() {
        // Starts as true and is set to false by each branch that finds no level to go up to.
        boolean goBack = true;
        // Backing out of a login page leaves the page itself to the caller.
        if(ViewState.Login == state) {
            if(Source.Facebook == source) {
                ((FacebookGalleryProvider)parentActivity.providers.get(source)).mPermissionTry = 0;
            }
            goBack = false;
        } else if(ViewState.PhotoList == state && Source.Instagram != source) {
            // Dropbox folders are at the root when named "/"; otherwise the provider gives the
            // parent folder.
            if((Source.Dropbox == source) || (Source.DropboxListAll == source)) {
                if(currentAlbum != null && currentAlbum.name != null && (currentAlbum.name.compareToIgnoreCase("/") == 0)) {
                    goBack = false;
                } else if(currentAlbum != null) {
                    currentAlbum = ((DropboxGalleryProvider)parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source)).getParentAlbum(currentAlbum);
                    setupGridSource(false);
                } else {
                    goBack = false;
                }
                // Thumbnails queued for the folder being left are abandoned.
                DropboxThumbnailCacher.sharedController().ShutDown();
            } else if(Source.Verizon == source) {
                if(currentAlbum != null && currentAlbum.name != null && currentAlbum.name.compareToIgnoreCase("/") ==0) {
                    goBack = false;
                } else if(currentAlbum == null) {
                    goBack = false;
                } else {
                    currentAlbum = ((VerizonGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                    setupGridSource(false);
                }
            } else if(Source.OneDrive == source) {
                // OneDrive and GoogleDrive treat an album named "root" as the top.
                if((currentAlbum != null) && (currentAlbum.name != null) && (currentAlbum.name.compareToIgnoreCase("root") == 0)) {
                    goBack = false;
                } else if(currentAlbum != null) {
                    currentAlbum = ((OneDriveGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                    setupGridSource(false);
                } else if(currentAlbum == parentActivity.providers.get(source).getRootAlbum()) {
                    goBack = false;
                }
            } else if(Source.GoogleDrive == source) {
                if((currentAlbum != null) && (currentAlbum.name != null) && (currentAlbum.name.compareToIgnoreCase("root") == 0)) {
                    goBack = false;
                } else if(currentAlbum != null) {
                    // If the provider cannot find a parent, GoogleDrive falls back to its root
                    // album.
                    Album album = ((GoogleDriveGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                    if(null != album) {
                        currentAlbum = album;
                    } else {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                    setupGridSource(false);
                } else {
                    goBack = false;
                }
            } else if(Source.Amazon == source) {
                // The Amazon root is found by comparing ids with the provider's static root album.
                if((currentAlbum != null) && (currentAlbum.id != null) && (currentAlbum.id.compareToIgnoreCase(CloudDriveGalleryProvider.mRootAlbum.id) == 0)) {
                    goBack = false;
                } else if(currentAlbum != null) {
                    currentAlbum = ((CloudDriveGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                    setupGridSource(false);
                } else {
                    goBack = false;
                }
            } else if(Source.SnapFish == source) {
                // SnapFish redraws the grid first, and switches to the album list once the parent
                // reached is the root.
                refreshGrid();
                if((currentAlbum != null) && (currentAlbum.id != null) && (currentAlbum.id.compareToIgnoreCase("root") == 0)) {
                    goBack = false;
                } else if(currentAlbum != null) {
                    currentAlbum = ((SnapFishGalleryProvider)parentActivity.providers.get(source)).getParentAlbum(currentAlbum);
                    if(currentAlbum.id.equalsIgnoreCase("root")) {
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    setupGridSource(false);
                } else {
                    goBack = false;
                }
            } else {
                // Sources without folders return to their album list and forget the album.
                changeViewStateTo(ViewState.AlbumList);
                currentAlbum = null;
                refreshGrid();
                setupGridSource(false);
            }
        } else {
            goBack = false;
        }
        // The bar is recomputed on every path because the state or album may have changed.
        setBottomBar();
        return goBack;
    }

    /**
     * Jumps straight to the top level instead of one folder up: folder sources load their
     * provider's root album, SnapFish also switches to the album list, and plain sources return to
     * their album list and forget the previous location. It returns true after navigating and
     * false at the root, without an album, in Login, in AlbumList or on the Instagram photo list.
     */
    @Override
    public boolean goBackToRoot() {
        if(ViewState.Login == state) {
            if((Source.Facebook == source) && (parentActivity != null) && (parentActivity.providers.get(source) != null)) {
                ((FacebookGalleryProvider)parentActivity.providers.get(source)).mPermissionTry = 0;
            }
            return false;
        } else if(ViewState.AlbumList == state) {
            // The album list is already the top level.
            return false;
        } else if(ViewState.PhotoList == state) {
            if(Source.Instagram == source) {
                return false;
            }
            // Dropbox and DropboxListAll share this handling and also stop pending thumbnails.
            if((Source.Dropbox == source) || (Source.DropboxListAll == source)) {
                boolean goBack = true;
                if((currentAlbum != null) && (currentAlbum.name != null) && (currentAlbum.name.compareToIgnoreCase("/") == 0)) {
                    goBack = false;
                } else if(currentAlbum!= null) {
                    if( (parentActivity != null) && (parentActivity.providers.get(source) != null) ) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                    setupGridSource(false);
                } else {
                    goBack = false;
                }
                DropboxThumbnailCacher.sharedController().ShutDown();
                return goBack;
            }else if(Source.Verizon == source) {
                if((currentAlbum != null) && (currentAlbum.name != null) && (currentAlbum.name.compareToIgnoreCase("/") == 0)) {
                    return false;
                } else if(currentAlbum == null) {
                    return false;
                } else {
                    if((parentActivity != null) && (parentActivity.providers.get(source) != null)) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                    setupGridSource(false);
                }
                return true;
            } else if(Source.OneDrive == source) {
                if((currentAlbum != null) && (currentAlbum.name != null) && (currentAlbum.name.compareToIgnoreCase("root") == 0)) {
                    return false;
                } else if(currentAlbum == null) {
                    if((parentActivity != null) && (parentActivity.providers.get(source) != null)
                            && currentAlbum == parentActivity.providers.get(source).getRootAlbum()) {
                        return false;
                    }
                } else {
                    if( (parentActivity != null) && (parentActivity.providers.get(source) != null) ) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                    setupGridSource(false);
                    return true;
                }
                return true;
            } else if(Source.GoogleDrive == source) {
                if((currentAlbum != null) && (currentAlbum.name != null) && (currentAlbum.name.compareToIgnoreCase("root") == 0)) {
                    return false;
                } else if(currentAlbum == null) {
                    return false;
                } else {
                    if( (parentActivity != null) && (parentActivity.providers.get(source) != null) ) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                }
            } else if(Source.Amazon == source) {
                if((currentAlbum != null) && (currentAlbum.id != null) && (currentAlbum.id.compareToIgnoreCase(CloudDriveGalleryProvider.mRootAlbum.id) == 0)) {
                    return false;
                } else if(currentAlbum == null) {
                    return false;
                } else {
                    if( (parentActivity != null) && (parentActivity.providers.get(source) != null) ) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                }
            } else if(Source.SnapFish == source) {
                refreshGrid();
                if((currentAlbum != null) && (currentAlbum.id != null) && (currentAlbum.id.compareToIgnoreCase("root") == 0)) {
                    return false;
                } else if(currentAlbum == null) {
                    return false;
                } else {
                    if( (parentActivity != null) && (parentActivity.providers.get(source) != null) ) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                    changeViewStateTo(ViewState.AlbumList);
                }
            } else {
                changeViewStateTo(ViewState.AlbumList);
                currentAlbum = null;
                mLatestAlbum = null;
                refreshGrid();
            }
            // Reached by all branches that set a new album without returning, and loads it.
            setupGridSource(false);
            return true;
        }
        return false;
    }

    /**
     * Picasa version of changeViewStateTo: the WebView is never shown, and the sign-in button
     * container stands in for it in Login. Select-all is turned off for Login and AlbumList, and
     * exceptions are only printed.
     */
    public void googlePhotoChangeViewStateTo(ViewState viewState) {
        try {
            if(web != null) {
                // Picasa signs in without the WebView, so it stays hidden in every state.
                web.setVisibility(View.INVISIBLE);
                if(ViewState.Login == viewState) {
                    parentActivity.setenableSelectAll(false);
                    web.requestFocus(View.FOCUS_DOWN);
                } else if(ViewState.AlbumList == viewState) {
                    parentActivity.setenableSelectAll(false);
                }

            }

            if(googlePhotoLoginContainer !=null){
                // During a relogin the container stays hidden while the sign-in runs in the
                // background.
                googlePhotoLoginContainer.setVisibility(viewState==ViewState.Login&&!googleDriveReLogin? View.VISIBLE : View.GONE);
            }
            state = viewState;
            setBottomBar();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when an album is loaded.
     */
    @Override
    public void gotAlbum(Album album) {
        // Adds an album reported by the provider to the grid. For Instagram the album simply
        // becomes current. For other sources only top-level albums (when no album is open) or
        // direct children of the open album are accepted, and an id already in the album slots is
        // not added twice. A null album means enumeration ended and redraws the grid; progress is
        // hidden and any pending jump is passed on.
        if(released) {
            transmitToOtherSource();
            return;
        }
        if(Source.Instagram == source) {
            if (null != album) {
                currentAlbum = album;
            }
        } else if( ( (currentAlbum == null) && (null !=album && null == album.parentID) )||( (null != currentAlbum) && (null != album) && (album.parentID != null) && (null != currentAlbum.id) && (album.parentID.equals(currentAlbum.id)))  ) {
            // Add new album.
            if (null != album) {
                // Set to true when an album with the same id is already among the album slots,
                // which the adapter keeps before the photos.
                boolean bNewAlbum = false;
                for(int i = 0; i < parentActivity.mixRecycleAdapters.get(source).getAlbumCount(); i++) {
                    Album al = (Album)parentActivity.mixRecycleAdapters.get(source).getItem(i);
                    if(album.id.equals(al.id)) {
                        bNewAlbum = true;
                        break;
                    }
                }
                if(!bNewAlbum) {
                    parentActivity.mixRecycleAdapters.get(source).AddAlbum(album);
                }
            } else {
                // A null album ends enumeration; the grid redraws with what it has.
                parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
            }
        }
        // Progress is hidden after any album callback, accepted or not.
        hideProgress();
        transmitToOtherSource();
    }

    /**
     * Called when cover cached.
     */
    @Override
    public void gotCover(Album album, Bitmap coverPhoto) {
        // Cover images load after the albums, so the grid is redrawn when one arrives; a null
        // cover changes nothing.
        if(released) {
            return;
        }
        if(coverPhoto != null) {
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        }

        hideProgress();
    }

    /**
     * Called when a photo of an album is loaded.
     * @param album
     * @param photo
     */
    @Override
    public void gotPhoto(Album album, Photo photo) {
        // Adds one photo, or one subfolder, reported for an album. Photos from another source are
        // ignored. A null album and null photo together mean nothing was found, which shows the
        // empty-folder view (with a FreePrints-specific text) and turns off select-all, except
        // during a relogin. Otherwise the grid is brought back, and items for the open album are
        // added; a null photo for it only redraws.
        if(released) {
            return;
        }

        // Pages share the providers, so photos meant for another source can reach this page.
        if(photo != null && photo.from!=source){
           return ;
        }

        try {

            // During a GoogleDrive or Picasa relogin an empty result is expected and does not show
            // the empty view.
            if( (album == null) && (photo == null) && !googleDriveReLogin) {
                // If cannot obtain photos, show empty folder.
                if(Source.FreePrints == source) {
                    TextView txtTip = (TextView)emptyFolderView.findViewById(R.id.emptyPhotoViewTxtInfo);
                    if(txtTip != null) {
                        txtTip.setText(RegionConfig.getString(R.string.TXT_EMPTY_FOLDER_FREEPRINTS));
                    }
                }
                emptyFolderView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.INVISIBLE);
                hideProgress();
                parentActivity.setenableSelectAll(false);
            } else {
                // A later photo for the album replaces the empty-folder view shown earlier.
                if((emptyFolderView != null) && (emptyFolderView.getVisibility() == View.VISIBLE)) {
                    emptyFolderView.setVisibility(View.INVISIBLE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // The first real result ends the relogin.
                googleDriveReLogin = false;
                // Photos for an album other than the open one are dropped.
                if(album.id.equalsIgnoreCase(currentAlbum.id)) {
                    if(photo != null) {
                        // Folder-style providers report subfolders through this same callback;
                        // they go into the album slots.
                        if (photo instanceof Album) {


                            parentActivity.mixRecycleAdapters.get(source).AddAlbum((Album) photo);

                        } else {
                            // The first photo marks the album as having photos, which allows
                            // select-all.
                            if (!currentAlbum._hasPhotos) {
                                currentAlbum._hasPhotos = true;


                            }
                            // Outside Picasa the grid thumbnail uses the low-res image URL.
                            if (Source.Picasa != photo.from) {
                                photo.thumbPath = photo.lowResPath;
                            }
                            parentActivity.mixRecycleAdapters.get(source).AddPhoto(photo);
                        }
                    } else {
                        parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                    }
                }
                // Select-all is turned on once, when the open album first shows a photo.
                if( (album != null) && (currentAlbum != null) && (album.id.equalsIgnoreCase(currentAlbum.id)) && (currentAlbum._hasPhotos) ) {
                    if (this != null && parentActivity !=null && !parentActivity.isbEnableSelectAll()) {
                        parentActivity.setenableSelectAll(true);
                        setBottomBar();
                    }

                }
            }

        } catch (java.lang.NullPointerException e) {
            ErrorReporter.error(e.toString());
        } catch (java.lang.OutOfMemoryError e) {
            // On running out of memory the collector is requested and the photo is dropped.
            System.gc();
        }
        // Progress is hidden only for callbacks about the open album.
        if( (album != null) && (currentAlbum != null) && (TextUtils.equals(album.id, currentAlbum.id)) ) {
            hideProgress();
        }
    }

    /**
     * Thumbnail bitmaps arrive after the photos, so the grid is redrawn when one loads; a null
     * thumbnail changes nothing.
     */
    @Override
    public void gotThumb(Album album, Photo photo, Bitmap thumb) {
        if(released) {
            return;
        }
        if(thumb != null) {
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        }
    }

    /**
     * Go to sub album.
     * @param album
     */
    @Override
    public void gotoAlbum(Album album) {
        // Opens an album the provider hands over, such as the FreePrints placeholder album from
        // onResume.
        changeViewStateTo(ViewState.PhotoList);
        currentAlbum = album;
        setupGridSource(false);
    }

    /**
     * Posted to the UI thread because providers may call it from a worker thread; nothing happens
     * once the fragment has no activity.
     */
    @Override
    public void hideProgress() {
        if(progressIndicator != null && getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressIndicator.setVisibility(View.INVISIBLE);
                }
            });

        }
    }

    /**
     * Answers the full-screen browser: finds the grid item for itemURL and checks the Cart by
     * photo id, then by path. Folder entries of folder-style sources are never selected, and a
     * missing parent, adapter or item gives false.
     */
    @Override
    public boolean isItemSelected(String itemURL) {
        if (parentActivity == null) {
            return false;
        }
        if (parentActivity.mixRecycleAdapters == null) {
            return false;
        }
        // -1 means the URL is not in this grid.
        int position = _getItemPositionFromUrl(itemURL);
        if (position == -1) {
            return false;
        }
        Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(position);
        if (p == null) {
            return false;
        }
        // Folder entries cannot be selected, whatever the Cart holds.
        if ((Source.Dropbox == p.from)
        || (Source.DropboxListAll == p.from)
        || (Source.GoogleDrive == p.from)
        || (Source.Amazon == p.from)
        || (Source.OneDrive == p.from)
        || ( source == Source.Verizon)) {
            if (p.getClass().getName().endsWith("Album")) {
                return false;
            }
        }

        // The id lookup is tried first; the path lookup covers photos stored without one.
        if ( Cart.getInstance().getItemByPhotoId(p.id) != null) {
            return true;
        } else if ( Cart.getInstance().getItemByUri(p.path) != null) {
            return true;
        }

        return false;
    }

    /**
     * Landscape means the default display is wider than it is tall; a square screen counts as
     * portrait.
     */
    public boolean isLandscape() {
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrix = new DisplayMetrics();
        display.getMetrics(displayMetrix);

        int width = displayMetrix.widthPixels;
        int height = displayMetrix.heightPixels;
        Logger2.logDebug("SelectPhotoFragment", "isLandscape--->metrics = (" + width + ", " + height + ")");
        if(width > height) {
            return true;
        }
        return false;
    }

    /**
     * Like IsCurAlbumAllSelected but limited to photos whose date title equals title (ignoring
     * case), which sets the header checkbox on a date tile. It returns true when the scan does not
     * apply, when the parent or adapters are missing, and when no photo of that group is missing
     * from the Cart.
     */
    @Override
    public boolean isSameTitleAllSelected(final String title) {
        // Outside PhotoList, non-folder sources are reported as all selected, so headers show as
        // checked.
        if((state != ViewState.PhotoList)
                && (   (Source.Dropbox != source)
                && (Source.DropboxListAll != source)
                && (Source.OneDrive != source)
                && (Source.GoogleDrive != source)
                && (Source.Amazon != source)
                && (Source.Verizon != source) ) ){
            return true;
        }
        int dateTagCount  = parentActivity.mixRecycleAdapters.get(source).getAlbumCount();
        int count = parentActivity.mixRecycleAdapters.get(source).getPhotoCount();
        for (int i = 0; (i < count )&& parentActivity != null; i++) {

            if (parentActivity == null) {
                return true;
            }
            if (parentActivity.mixRecycleAdapters == null) {
                return true;
            }
            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(dateTagCount + i);
            if(p==null || p.isDateTile)
                continue;
            // Untitled photos belong to no group and never affect the answer.
            if(TextUtils.isEmpty(p.dateTitle))
                continue;
            if(!p.dateTitle.equalsIgnoreCase(title)){
                continue;
            }
            if (p.from ==  Source.Local) {
                    if (  Cart.getInstance().getItemByUri(p.path) == null) {
                        return false;
                    }
            } else if((Source.Dropbox == p.from)
            || (Source.DropboxListAll == p.from)
            || (Source.GoogleDrive == p.from)
            || (Source.Amazon == p.from)
            || (Source.OneDrive == p.from)
            || (source == Source.Verizon)) {
                if (p.getClass().getName().endsWith("Album")) {
                    continue;
                }
                Cart.CartItem item =  Cart.getInstance().getItemByUri(p.path);
                if (item == null) {
                    if ( (Source.OneDrive == p.from)
                            || (Source.Dropbox == p.from)
                            || (Source.DropboxListAll == p.from)
                            || (Source.GoogleDrive == p.from)
                            || (Source.Amazon == p.from)
                            || (source == Source.Verizon) ) {
                        if (  Cart.getInstance().getItemByPhotoId(p.id) == null) {
                            return false;
                        }
                    } else if (item == null) {
                        return false;
                    }
                }
            } else {
                if (  Cart.getInstance().getItemByUri(p.path) == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Handles a failed sign-in: warns when there is no network, then moves the activity to the
     * local gallery after 100 ms. The Amazon page also returns to its album list, redraws or
     * reloads the grid (scrolling back when returning from the full-screen browser), and stops
     * watching local changes. Picasa only hides progress; a released or detached page does
     * nothing.
     */
    @Override
    public void loginFailed() {
        if(released) {
            return;
        }
        // No activity means no toast or navigation is possible.
        if(getActivity() == null) return;
        // Show message.
        try {
            // The network toast is shown only when the network is down; other failures move on
            // silently.
            if (!AndroidUtils.isNetworkAvailable(getActivity())) {
                    CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR,
                            Toast.LENGTH_SHORT).show();
            }
            // The switch is posted with a short delay rather than run inside the failure callback.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        ((SelectPhotoActivity) getActivity()).gotoLocalGallery();
                    }catch (Exception e){
                        ErrorReporter.error(e.toString());
                    }
                }
            }, 100);

        }catch (Exception e){
            ErrorReporter.error(e.toString());
        }

        // Amazon stays on its page in the album list as well as triggering the switch above.
        if( source == Source.Amazon ) {
            changeViewStateTo(ViewState.AlbumList);
            if (parentActivity.mixRecycleAdapters != null) {
                // A return from the full-screen browser redraws and scrolls back to the photo that
                // was open, then clears the return flag.
                if (FullScreenPhotoBrowserActivity.isFullScreenBack&&parentActivity.getCurrentSource()==source) {
                    if ((Source.Dropbox == source) || (source == Source.DropboxListAll)) {
                        refreshGridSource();
                    } else {
                        refreshGrid();
                    }
                    FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                    mRecyclerView.smoothScrollToPosition(_longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
                } else {
                    refreshGridSource();
                }
            }
            // The observer matters only for Local and is dropped here.
            if (parentActivity != null && contentObserver != null) {
                parentActivity.getContentResolver().unregisterContentObserver(contentObserver);
            }
        } else if(Source.Picasa == source) {
        	// Picasa has no WebView login page to dismiss, so only the spinner is hidden.
        	hideProgress();
        }
    }

    /**
     * Continues after a provider signs in: progress is shown, and each source sets its state and
     * starting album before setupGridSource loads it. Instagram and SnapFish start enumerating
     * albums here; OneDrive clears and reattaches its adapter and enumerates photos only when its
     * provider reports a login. A released page does nothing.
     */
    @Override
    public void loginSuccess() {
        if(released) {
            return;
        }
        // The login spinner is replaced by the fetching one.
        hideProgress();
        showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        // Instagram goes straight to a photo list of its single album.
        if(Source.Instagram == source) {
            parentActivity.providers.get(source).enumAlbums();
            changeViewStateTo(ViewState.PhotoList);
        } else if( Source.GoogleDrive == source ) {
            // GoogleDrive starts at the provider root unless the open album has a path.
            changeViewStateTo(ViewState.PhotoList);
            if((currentAlbum == null) || (currentAlbum.path == null) || (currentAlbum.path.isEmpty())) {
                currentAlbum = parentActivity.providers.get(source).getRootAlbum();
            }
        } else if( Source.Amazon == source ) {
            changeViewStateTo(ViewState.PhotoList);
            if((currentAlbum == null) || (currentAlbum.path == null) || (currentAlbum.path.isEmpty())) {
                // Amazon clears the old grid before loading the root.
                parentActivity.mixRecycleAdapters.get(source).clear();
                Logger2.logDebug("CloudDriveGalleryProvider", "loginSuccess--->getRootAlbum");

                currentAlbum = parentActivity.providers.get(source).getRootAlbum();
            }
        }  else if( Source.OneDrive == source ) {
             // The OneDrive provider needs the activity before any call.
             OneDriveGalleryProvider onedrive = (OneDriveGalleryProvider)parentActivity.providers.get(Source.OneDrive);
             onedrive.setParentActivity(parentActivity);
             // Only a confirmed login moves OneDrive into the photo list.
             if (onedrive != null && onedrive.didLogin()) {
                 changeViewStateTo(ViewState.PhotoList);
                 // The adapter is cleared and reattached so no previous account's items remain.
                 parentActivity.mixRecycleAdapters.get(source).clear();
                 if(mRecyclerView != null) {
                     mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                 }
                 if ((currentAlbum == null) || (currentAlbum.path == null) || (currentAlbum.path.isEmpty())) {
                     currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                 }
                 parentActivity.providers.get(source).enumPhotos(currentAlbum,false);
             }
        } else if( Source.Verizon == source ) {
            // Verizon resets its grid the same way and starts at the root unless an album with a
            // path is open.
            changeViewStateTo(ViewState.PhotoList);
            parentActivity.mixRecycleAdapters.get(source).clear();
            mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
            if((currentAlbum == null) || (currentAlbum.path == null) || (currentAlbum.path.isEmpty())) {
                currentAlbum = parentActivity.providers.get(source).getRootAlbum();
            }
        } else {
            // SnapFish closes the keyboard left open by the login form and begins at its root.
            if( Source.SnapFish == source ) {
                AndroidUtils.hideSoftKeyboard(getActivity(), web);
                if(currentAlbum == null) {
                    currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                }
                parentActivity.providers.get(source).enumAlbums();
            }
            // All non-folder sources start from their album list.
            changeViewStateTo(ViewState.AlbumList);
        }
        // Loads whatever state and album the branch above chose.
        setupGridSource(false);
    }



    /**
     * Every activity result is forwarded to the Google sign-in handler, which receives this
     * fragment to report the outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleAPIProvider.getInstance().handleGoogleSignInResult(requestCode, data,this);
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The prompt title margin depends on screen size, so it is recomputed after rotation.
        setPermissionLocation();
    }

    /**
     * Builds the page: restores the source, state and album from a saved bundle, wires the grid,
     * its click, long-press and swipe listeners, the login WebView, the permission prompt and the
     * bottom bar, then starts loading for the Local page or the last shown source. Setup errors
     * are logged but the view is still returned, and the cart broadcast receiver is always
     * registered.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for the restore below.
        m_savedInstanceState = savedInstanceState;

        final View v = inflater.inflate(R.layout.fragment_selectphoto, container, false);

        // noPNG comes only from fragment arguments.
        if(getArguments() != null){
            noPNG = getArguments().getBoolean("noPNG",false);
        }
        // On API 18 the root view's layer type is set to none.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                v.setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Exception e) {
                Logger2.logError(SelectPhotoFragmentBase.class.getSimpleName(),"turn off hardware acceleration failed!");
            }

        }
        try {
            // After recreation newInstance has not run, so the hosting activity is used instead.
            if (parentActivity == null) {
                parentActivity = (SelectPhotoActivity)getActivity();
            }

            // Restores by enum ordinal; the order of Source and ViewState constants must not
            // change, or saved pages come back as other sources or states.
            if(m_savedInstanceState != null) {
                if(source == null) {
                    int sourceInt = m_savedInstanceState.getInt("source");
                    source = Source.values()[sourceInt];
                }
                if(state == null) {
                    int stateInt = m_savedInstanceState.getInt("state");
                    state = ViewState.values()[stateInt];
                }
                if(currentAlbum==null) {
                    Serializable serializedAlbum = m_savedInstanceState.getSerializable("album");
                    if(serializedAlbum != null) {
                        currentAlbum = (Album) serializedAlbum;
                    }
                }
            }


            mRecyclerView = (GridLayoutCustomRecyclerView) v.findViewById(R.id.recycleview);
            web = (WebView) v.findViewById(R.id.web);
            web.getSettings().setUseWideViewPort(true);
            // JavaScript is turned on because sign-in pages run in this WebView, and password
            // saving is turned off.
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setSavePassword(false);

            progressIndicator = (ProgressBar) v.findViewById(R.id.progressIndicator);
            // Portrait column count until the first layout pass.
            cPreferredThumbCount = 4;

            if (mRecyclerView != null) {
                mLayoutManager = new GridLayoutManager(mRecyclerView.getContext(), cPreferredThumbCount, LinearLayoutManager.VERTICAL, false);
                // Album slots, and Local or Picasa date tiles, span the full row; other items take
                // one cell, as does any item whose lookup throws.
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        try {
                            // Album slots come before all photos in the adapter.
                            if (position < parentActivity.mixRecycleAdapters.get(source).getAlbumCount()) {
                                return mLayoutManager.getSpanCount();
                            }
                            if ((source == Source.Local || source ==Source.Picasa)&& parentActivity.mixRecycleAdapters.get(source).getItem(position).isDateTile) {
                                return mLayoutManager.getSpanCount();
                            }
                        }catch (Exception e){

                        }

                        // One cell per item by default.
                        return 1;
                    }
                });
                // Each call sets the recycled-view pool size for one view type, up to 30 or 20
                // views.
                mRecyclerView.getRecycledViewPool().setMaxRecycledViews(4, 30);
                mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 30);
                mRecyclerView.getRecycledViewPool().setMaxRecycledViews(3, 30);
                mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
                mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20);

                // The adapter comes from the parent, so a recreated view shows the items it
                // already holds.
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.addItemDecoration(new SpacesItemDecoration(0));
                mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
            }
            // Runs updateLayout once after this view's first layout; onDestroyView removes it.
            mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(recyclerViewOnGlobalLayoutListener);

            // Taps in AlbumList open the album; taps in PhotoList toggle a photo, open a folder or
            // toggle a whole date group.
            ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView parent, final int position, View view) {
                    // Taps are ignored in Login and Unknown.
                    switch (state) {
                        case AlbumList: {
                            // The state changes before the load so setupGridSource enumerates
                            // photos.
                            changeViewStateTo(ViewState.PhotoList);
                            try {

                                // In AlbumList every item is an album, so the cast holds.
                                currentAlbum = (Album) parentActivity.mixRecycleAdapters.get(source).getItem(position);

                                setupGridSource(false);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        }
                        case PhotoList: {

                            // Date tiles act as group checkboxes: if every photo with that title
                            // is selected the group is cleared, otherwise it is selected.
                            Photo photo = parentActivity.mixRecycleAdapters.get(source).getItem(position);
                            if (photo !=null && photo.isDateTile){
                                ImageView statusView = (ImageView) view.findViewById(R.id.date_select_status);
                                // Untitled tiles, and all tiles in single-select mode, do nothing.
                                if(TextUtils.isEmpty(photo.dateTitle)||parentActivity.isSingleSelectMode()){
                                    return;
                                }
                                // The header icon is changed right away; the parent then selects
                                // or clears the group.
                                if (isSameTitleAllSelected(photo.dateTitle)){
                                    statusView.setBackgroundResource(0);
                                    statusView.setImageResource(R.drawable.ic_checkbox_circle_white);
                                    statusView.setImageDrawable(DateTitleViewHolder.tintDrawable(statusView.getDrawable(),getResources().getColorStateList(R.color.clrGray)));
                                    parentActivity.clearAllSameDateTitlePhotos(photo.dateTitle,position);
                                }else {
                                    statusView.setImageResource(R.drawable.ic_checkbox_marked_blue);
                                    parentActivity.onSelectAllSameDateTitle(photo.dateTitle,position);
                                }
                                return;
                            }

                            // In single-select mode only one tap is handled at a time, and no tap
                            // works once a photo is selected.
                            if(parentActivity.isSingleSelectMode()&&mIsSingleSelecting)return;
                            if(parentActivity.isSingleSelectMode()&&parentActivity.getPhotoDataSource().size()>=1){
                                 return;
                            }
                            // Set before the work so a second tap is rejected until this one is
                            // done.
                            if(parentActivity.isSingleSelectMode()) {
                                mIsSingleSelecting = true;
                            }

                            BorderImageView mThumb = (BorderImageView) view.findViewById(R.id.photoThumb);

                            if(mThumb != null) {
                                // A cell marked as not selectable cancels the tap and releases the
                                // single-select guard.
                                if(!mThumb.canSelected()){
                                    mIsSingleSelecting = false;
                                    return ;
                                }
                            }
                            // Folder entries open instead of toggling; checkAlbum reloads the
                            // grid.
                            if(checkAlbum(photo,position)==false) {
                                // onPhotoIsClicked toggles the photo in the parent and returns its
                                // new state, which drives the border and icon.
                                BORDER_IMAGE_STATUS status = parentActivity.onPhotoIsClicked(currentAlbum==null?null:currentAlbum.name,photo,currentAlbum);
                                if(status== BORDER_IMAGE_STATUS.PAGE_SELECTED){
                                    AorBTestHelper.trackPhotoSelected();
                                }
                                if(mThumb != null ) {
                                    mThumb.setSelection(status, true,parentActivity.mixRecycleAdapters.get(source).mImageWidth);
                                    ViewGroup thumbParent = (ViewGroup) mThumb.getParent();
                                    ImageView statsImageView = (ImageView) thumbParent.findViewById(R.id.select_status);
                                    setImageSelectStatus(statsImageView, status);
                                }
                                // The album and the provider remember this position so the grid
                                // can scroll back here.
                                if (currentAlbum != null) {
                                    currentAlbum.latestPosition = position;
                                }
                                Album a = currentAlbum;
                                // The DropboxListAll page records positions on the shared Dropbox
                                // provider under its own source tag.
                                if (source == Source.DropboxListAll) {
                                    a.from = Source.DropboxListAll;
                                }
                                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(source == Source.DropboxListAll ? a : currentAlbum);
                                if (source == Source.DropboxListAll) {
                                    parentActivity.setLatestPosition(a);
                                } else {
                                    parentActivity.setLatestPosition(currentAlbum);
                                }

                            }

                            // Bar, title and menu are refreshed even for folder taps.
                            parentActivity.setenableSelectAll(true);
                            setBottomBar();
                            parentActivity.updateTitleText();

                            if(photo!=null) {
                                // The date header of the tapped photo is redrawn to match its
                                // group.
                                parentActivity.mixRecycleAdapters.get(source).invalidateDateTitle(photo.dateTitle);
                            }

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                parentActivity.supportInvalidateOptionsMenu();
                            } else {
                                parentActivity.invalidateOptionsMenu();
                            }
                            // Releases the single-select guard after the tap is handled.
                            if(parentActivity.isSingleSelectMode()) {
                                mIsSingleSelecting = false;
                            }
                            break;
                        }
                    }
                }
            });
            // Swipe selection and long-press preview exist only in multi-select mode.
            if(parentActivity.isSingleSelectMode()){
                mRecyclerView.setEnableSwipeMove(false);
            } else {
                mRecyclerView.setEnableSwipeMove(true);
                ItemClickSupport.addTo(mRecyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView parent, final int position, View view) {
                        // The preview opens only when no drag selection is running and no swipe
                        // range is pending (-1 or -2).
                        if (!mRecyclerView.ismDragSelectActive() && (_swipeBeginPosition == -1 ||_swipeBeginPosition==-2)) {
                            GotoFullScreenPreview(position);
                        }
                        return false;
                    }
                });
            }
            // Drag selection across cells: the grid reports the start (begin), current end and the
            // farthest positions reached on each side (min, max, or -1 if none).
            mRecyclerView.setSwipeMoveListener(new GridLayoutCustomRecyclerView.OnSwipeMoveListener() {

                @Override
                public void cancelSelectRange() {
                    // Resetting after 500 ms keeps the swipe range active for that time, so a long
                    // press right after a drag does not open the preview.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            _swipeBeginPosition = -1;
                            _swipeBeginStatus = false;
                            ErrorReporter.log(TAG+"swipe","_swipeBeginPosition set to -1");
                        }
                    }, 500);
                }

                // Applies one step of a drag selection. The range between begin and end is set to
                // the opposite of the start cell's state, and cells reached earlier but now
                // outside that range (down to min, up to max) are set back to the start state. For
                // example, start 10 unselected, drag up to 6 with min 4 and max 12: cells 6 to 10
                // are selected and 4, 5, 11 and 12 are set back to unselected.
                @Override
                public void onSelectRange(int begin, int end, int min, int max) {
                    // The drag has returned to its start, so every other reached cell goes back to
                    // the start state.
                    if(begin == end){

                        if (!_swipeBeginStatus) {
                            AorBTestHelper.trackPhotoSelected();
                        }
                        // The start cell itself is skipped because it was already flipped when the
                        // drag began.
                        for(int i = min;i <= max;i ++){
                            if(i==begin){
                                continue;
                            }
                            setSelected(i, _swipeBeginStatus);
                        }
                        return;
                    }
                    // Dragging toward lower positions.
                    if(end < begin) {
                        // The start state is read only once per new begin; null items are skipped
                        // by moving forward.
                        if (_swipeBeginPosition != begin) {
                            Photo selectedPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(begin);
                            int index = begin;
                            while (selectedPhoto == null) {
                                Logger2.logError(TAG, "photo = null");
                                selectedPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(++index);
                            }
                            if(parentActivity.isSelectedPhoto(selectedPhoto)== BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                                _swipeBeginStatus = true;
                            }
                            ErrorReporter.log(TAG+"swipe","begin is: " + begin + " select status is:" + _swipeBeginStatus);
                            _swipeBeginPosition = begin;
                        }
                        if (!_swipeBeginStatus) {
                            AorBTestHelper.trackPhotoSelected();
                        }
                        // end up to begin inclusive is flipped, so the start cell flips too.
                        for (int i = end; i <= begin; i++) {
                            setSelected(i, !_swipeBeginStatus);
                        }
                        // Cells between min and end were covered before but are outside the range
                        // now.
                        if(min > -1 && min < end) {
                                for (int i = min;i  < end; i++) {
                                    if(i==begin){
                                        continue;
                                    }
                                    setSelected(i,_swipeBeginStatus);
                            }
                        }
                            // Cells past begin, reached by an earlier downward drag, return to the
                            // start state.
                            if (max > -1) {
                                if (_swipeBeginStatus) {
                                    AorBTestHelper.trackPhotoSelected();
                                }
                                for (int i = begin + 1; i <= max; i++) {
                                    setSelected(i, _swipeBeginStatus);
                                }
                        }

                    }else {
                        // Dragging toward higher positions is handled the same way, mirrored.
                        if (_swipeBeginPosition != begin) {

                            Photo selectedPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(begin);
                            int index = begin;
                            while (selectedPhoto == null) {
                                Logger2.logError(TAG, "photo = null");
                                selectedPhoto = parentActivity.mixRecycleAdapters.get(source).getItem(++index);
                            }
                            if(BORDER_IMAGE_STATUS.PAGE_SELECTED==parentActivity.isSelectedPhoto(selectedPhoto)){
                                _swipeBeginStatus = true;
                            }
                            ErrorReporter.log(TAG+"swipe","begin is: " + begin + " select status is:" + _swipeBeginStatus);
                            _swipeBeginPosition = begin;
                        }

                        if (!_swipeBeginStatus) {
                            AorBTestHelper.trackPhotoSelected();
                        }
                        // begin up to end inclusive is flipped.
                        for (int i = begin; i <= end; i++){
                            setSelected(i,!_swipeBeginStatus);
                        }
                        // Cells past end but up to max are set back, skipping the start cell.
                        if(max > -1&&max >end) {
                            for (int i = end + 1;  i<= max; i++) {
                                if (i == begin) {
                                    continue;
                                }
                                setSelected(i,_swipeBeginStatus);
                            }
                        }
                        // Cells before begin, reached by an earlier upward drag, are set back as
                        // well.
                        if(min > -1) {
                            if (_swipeBeginStatus) {
                                AorBTestHelper.trackPhotoSelected();
                            }
                            for (int i = min; i < begin; i++) {
                                setSelected(i, _swipeBeginStatus);
                            }
                        }
                    }
                }

                // The grid's row length, which the drag uses to work out which cells a move
                // crosses.
                @Override
                public int getRowCount() {
                    return cPreferredThumbCount;
                }

                // -1 when no album is open.
                @Override
                public int getLatestPosition() {
                    if(currentAlbum != null){
                        return currentAlbum.latestPosition;
                    }
                    return -1;
                }
            });

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                }
            });

            // The WebView hosts the sign-in pages: finished pages are handed to the provider, and
            // the Flickr callback URL is captured here.
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // A released page ignores late WebView events.
                    if(released) {
                        return;
                    }
                    super.onPageFinished(view, url);
                    hideProgress();
                    // The provider inspects each finished URL to detect a finished login.
                    parentActivity.providers.get(source).pageFinished(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(released) {
                        return false;
                    }
                    // The Flickr callback is not loaded; its query string after '?' goes to the
                    // provider to finish OAuth, and true stops the WebView from loading it.
                    if(url.startsWith(FlickrGalleryProvider.CALLBACK_URL)) {
                        ((FlickrGalleryProvider)parentActivity.providers.get(source)).getInfoAfterOAuth(url.substring(url.indexOf('?') + 1));
                        return true;
                    } else if( url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com") || url.startsWith("https://www.flickr.com") ) {
                        // Known sign-in hosts only hide the spinner, since their page is now
                        // showing.
                        hideProgress();
                    }

                    // Every other URL loads in the WebView as usual.
                    return false;
                }
            });
            // emptyFolderView
            emptyFolderView = (RelativeLayout)v.findViewById(R.id.emptyPhotoView);
            // The prompt starts hidden; setupGridSource shows it for the Local page when
            // permission is missing.
            vgPermissionPrompt= (ViewGroup)v.findViewById(R.id.vg_permission_prompt);
            Button btnSettings = ( Button)v.findViewById(R.id.btn_settings);
            // Registers the one-time margin calculation before the prompt is laid out.
            setPermissionLocation();
            vgPermissionPrompt.setVisibility(View.INVISIBLE);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the permission was granted elsewhere the grid just reloads, otherwise it
                    // is requested again.
                    if(PermissionManager.getInstance().checkSelfPermission(getContext(),EXTERNAL_STORAGE_PERMISSIONS)) {
                        setupGridSource(false);
                    }else{
                        // The last argument is true here and false in onResume;
                        // PermissionManager's use of it is outside this class.
                        PermissionManager.getInstance().requestPermissions(SelectPhotoFragmentBase.this, EXTERNAL_STORAGE_PERMISSIONS, PHOTO_PERMISSION_REQUEST_CODE, true);
                    }
                }
            });
            // The Local page loads as soon as its view exists.
            if (Source.Local == source) {
                onPageScrolled();
            }
            // A non-Local page loads now only when it was the last source the activity showed; the
            // others wait for onPageScrolled.
            if(Source.Local != source && source == ((SelectPhotoActivity) getActivity()).getLastSource()){
                onPageScrolled();
            }



            // Created here and again in onPause if missing; only onPause registers it.
            contentObserver = new LocalContentObserver(new Handler());

            mSelectAllPhotos = (TextView) v.findViewById(R.id.photos_select_all);
            // The label itself tells which action is due: "Deselect" clears all and flips the
            // label, anything else selects all.
            mSelectAllPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compared with the localized string, so the label must be set only from these
                    // two resources.
                    if(getString(R.string.TXT_DESELECT_PHOTO).equals(mSelectAllPhotos.getText().toString())) {
                        mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                        parentActivity.setClearAllPhotos();
                    } else {
                        mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                        parentActivity.setSelectAllPhotos();
                    }

                }
            });

            mSelectPhotoBottomBar = v.findViewById(R.id.select_photo_bottom_bar);
            // Setting any listener makes the bar clickable, so taps on it are consumed instead of
            // reaching the grid underneath.
            mSelectPhotoBottomBar.setOnClickListener(null);

            mFullScreenView = (ImageView) v.findViewById(R.id.full_screen_view);
            // The full-screen button opens the browser at the latest selected photo.
            mFullScreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GotoFullScreenPreview();
                }
            });
            // The Dropbox container is told its sub-page view exists.
            if((mDropboxParentFragment != null) && (source == Source.Dropbox || source == Source.DropboxListAll))
                mDropboxParentFragment.subViewDidLoaded(source);

            mEmptyInfoBottom = (TextView) v.findViewById(R.id.emptyPhotoViewTxtInfo);

            mEmptyPhotoViewTxtTitle = (TextView) v.findViewById(R.id.emptyPhotoViewTxtTitle);

            //google photo login
            googlePhotoLoginContainer = (LinearLayout) v.findViewById(R.id.google_photo_container);
            googlePhotoLoginBtn = (Button) v.findViewById(R.id.btn_login_google_photo);

            if(googlePhotoLoginBtn != null ) {
                // FR and DE regions give the sign-in button 20 dp side margins.
                if(RegionConfig.isFR() || RegionConfig.isDE()) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) googlePhotoLoginBtn.getLayoutParams();
                    if(layoutParams != null) {
                        layoutParams.leftMargin = AndroidUtils.dipToPixels(20);
                        layoutParams.rightMargin = layoutParams.leftMargin;
                        googlePhotoLoginBtn.setLayoutParams(layoutParams);
                    }
                }
                // Sign-in requests a Google access token; progress stays until the provider
                // reports back.
                googlePhotoLoginBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        GoogleAPIProvider.getInstance().getAccessTokenByCode(getActivity());

                    }
                });
            }
        }catch (Exception e){
            // Failures during setup are only logged, so a partly wired view may be returned.
            ErrorReporter.log(TAG,e.toString());
        }

        // Registered after the try block, so the cart update receiver is registered even when
        // setup failed.
        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(updateNotification, new IntentFilter(UPDATE_DATE_FROMCART));
        return v;
    }


    /**
     * Undoes what onCreateView and onPause registered: the content observer, the layout listener
     * and the cart receiver.
     */
    @Override
    public void onDestroyView() {
        // The observer may still be registered if onResume did not run after the last onPause.
        if (parentActivity != null && contentObserver != null) {
            parentActivity.getContentResolver().unregisterContentObserver(contentObserver);
        }
        if(mRecyclerView != null) {
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(recyclerViewOnGlobalLayoutListener);
        }
        // Must match the registration in onCreateView.
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(updateNotification);
        super.onDestroyView();
    }

    /**
     * Called when user finished all selection.
     */
    @Override
    public boolean onFinished() {

        // Single-select mode closes the picker with no result object; otherwise the flow moves to
        // the next step. It always returns true.
        if (parentActivity.isSingleSelectMode()) {
            parentActivity.dismiss(null);
        }else {
        parentActivity.onNextPressed();
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger2.logDebug(TAG, "onDetach() called with:" +
                "   source = " + source);


    }

    /**
     * Called when page scrolled to current page.
     */
    @Override
    public void onPageScrolled() {
        // Starts this page when it becomes visible: Local loads at once, while signed-out sources
        // open their login (WebView, provider login or Google token) and signed-in ones show
        // progress, pick a starting album and state, and load it through setupGridSource. Any
        // other source returns without loading, as does the page without a parent.
        if(parentActivity==null){
            return;
        }

        // Local keeps its current mode, clearing the grid first when it is a photo list.
        if (Source.Local == source) {
            showProgress(RegionConfig.getString(R.string.TXT_FETCHING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            if(ViewState.PhotoList == state) {
                parentActivity.mixRecycleAdapters.get(source).clear();
            }
            // Any state other than PhotoList becomes AlbumList.
            changeViewStateTo(ViewState.PhotoList == state ? ViewState.PhotoList : ViewState.AlbumList);
        } else if(Source.Instagram == source) {
            // Instagram loads its login page into the WebView itself when signed out.
            if(!parentActivity.providers.get(Source.Instagram).didLogin()) {
                if(web == null) {
                    return;
                }
                showProgress(RegionConfig.getString(R.string.TXT_LOGIN) + "...",  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                web.requestFocus(View.FOCUS_DOWN);
                String url = parentActivity.providers.get(Source.Instagram).getLoginURL();

                // An empty login URL leaves the WebView as it is.
                if((url != null) && (url.length() > 0)) {
                    web.loadUrl(url);
                }
                changeViewStateTo(ViewState.Login);
                // Logged-out pages drop the album so a later login starts at the root.
                currentAlbum = null;
                return;
            } else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                parentActivity.providers.get(Source.Instagram).enumAlbums();
                changeViewStateTo(ViewState.PhotoList);
            }
        } else if( Source.Facebook == source ) {
            // Facebook, Flickr, Dropbox, Verizon, OneDrive and Amazon ask their provider to start
            // the login through getLoginURL.
            FacebookGalleryProvider facebook = (FacebookGalleryProvider)parentActivity.providers.get(Source.Facebook);
            if(!parentActivity.providers.get(Source.Facebook).didLogin()) {
                if(web == null) {
                    return;
                }
                web.requestFocus(View.FOCUS_DOWN);
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                // The provider starts the login; the page only shows Login state.
                facebook.getLoginURL();
                changeViewStateTo(ViewState.Login);
                currentAlbum = null;
                return;
            } else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList == state ? ViewState.PhotoList : ViewState.AlbumList);
            }
        } else if( Source.Flickr == source ) {
            // Flickr's provider drives the WebView directly, so it gets the reference first.
            FlickrGalleryProvider flickr = (FlickrGalleryProvider)parentActivity.providers.get(Source.Flickr);
            flickr.webView = web;
            if(!parentActivity.providers.get(Source.Flickr).didLogin()) {
                if(web == null) {
                    return;
                }
                web.requestFocus(View.FOCUS_DOWN);
                showProgress(RegionConfig.getString(R.string.TXT_LOGIN) + "...",  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                flickr.getLoginURL();
                changeViewStateTo(ViewState.Login);
                currentAlbum = null;
                return;
            } else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList == state ? ViewState.PhotoList : ViewState.AlbumList);
            }
        } else if( Source.Picasa == source ) {
            // Picasa shows its sign-in button when signed out; during a relogin it requests a
            // token straight away.
            if(!parentActivity.providers.get(Source.Picasa).didLogin()) {
                if (!googleDriveReLogin) {
                    changeViewStateTo(ViewState.Login);
                    return;
                }else {
                    // Relogin asks for the token without waiting for a button tap.
                    showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.Login);
                    GoogleAPIProvider.getInstance().getAccessTokenByCode(getActivity());
                    return;
                }


            } else {
            	showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList == state ? ViewState.PhotoList : ViewState.AlbumList);
            }
        }else if(Source.Dropbox == source || Source.DropboxListAll ==source){
            // Both Dropbox pages use the single Dropbox provider, which needs the activity as
            // context.
            DropboxGalleryProvider dropBox = (DropboxGalleryProvider)parentActivity.providers.get(Source.Dropbox);
            dropBox.mContext = parentActivity;
            if(!parentActivity.providers.get(Source.Dropbox).didLogin()) {
                if(web!=null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    dropBox.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
                // Without a WebView a signed-out Dropbox page does nothing.
                return;
            }else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if(currentAlbum == null){
                    currentAlbum = dropBox.getRootAlbum();
                }
            }
        }else if(Source.Verizon == source ){
            // Verizon, like Dropbox, needs the activity as its provider context.
            VerizonGalleryProvider verizon = (VerizonGalleryProvider)parentActivity.providers.get(Source.Verizon);
            verizon.mContext = parentActivity;
            if(!parentActivity.providers.get(Source.Verizon).didLogin()) {
                if(web!=null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    verizon.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
                return;
            }else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if(currentAlbum == null){
                    currentAlbum = verizon.getRootAlbum();
                }
            }
        }else if(Source.OneDrive == source ) {
            // OneDrive keeps its root album as current even while logging in.
            OneDriveGalleryProvider onedrive = (OneDriveGalleryProvider)parentActivity.providers.get(Source.OneDrive);
            onedrive.setParentActivity(parentActivity);
            if(!parentActivity.providers.get(Source.OneDrive).didLogin()) {
                if(web!=null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    onedrive.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    // Unlike the other logins, the album is set to the root instead of null.
                    currentAlbum = onedrive.getRootAlbum();
                }
                return;
            }else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if(currentAlbum == null){
                    currentAlbum = onedrive.getRootAlbum();
                }
            }
        } else if(Source.GoogleDrive == source) {
            // GoogleDrive always signs in through a Google access token, with no WebView.
            GoogleDriveGalleryProvider googleDrive = (GoogleDriveGalleryProvider)parentActivity.providers.get(Source.GoogleDrive);
            if(!googleDrive.didLogin()) {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.Login);
                // The token request continues outside this page; loginSuccess or loginFailed
                // follows.
                GoogleAPIProvider.getInstance().getAccessTokenByCode(getActivity());
                return;
            } else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if(currentAlbum == null){
                    currentAlbum = googleDrive.getRootAlbum();
                }
            }
        } else if(Source.SnapFish== source || Source.FreePrints == source) {
            // SnapFish logs in through the WebView; FreePrints calls its provider's login
            // directly.
            if(Source.SnapFish== source) {
                if (!parentActivity.providers.get(Source.SnapFish).didLogin()) {
                    if (web == null) {
                        return;
                    }
                    showProgress(RegionConfig.getString(R.string.TXT_LOGIN) + "...", RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    web.requestFocus(View.FOCUS_DOWN);
                    String url = parentActivity.providers.get(Source.SnapFish).getLoginURL();

                    if ((url != null) && (url.length() > 0)) {
                        web.loadUrl(url);
                    }
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                    return;
                } else {
                    showProgress(RegionConfig.getString(R.string.TXT_FETCHING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    parentActivity.providers.get(Source.SnapFish).enumAlbums();
                    // A signed-in SnapFish page with no album starts at the root in the album
                    // list.
                    if(currentAlbum == null) {
                        currentAlbum = parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    changeViewStateTo(ViewState.PhotoList == state ? ViewState.PhotoList : ViewState.AlbumList);
                }
            } else {
                FreePrintsGalleryProvider freeprints = (FreePrintsGalleryProvider)parentActivity.providers.get(Source.FreePrints);
                if(!freeprints.didLogin()) {
                    showProgress();
                    // FreePrints loading resumes from the provider's login result.
                    freeprints.login();
                    return;
                }
                 else {
                    showProgress(RegionConfig.getString(R.string.TXT_FETCHING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.PhotoList == state ? ViewState.PhotoList : ViewState.AlbumList);
                }
            }
        }else if(Source.Amazon == source ){
            CloudDriveGalleryProvider amazon = (CloudDriveGalleryProvider)parentActivity.providers.get(Source.Amazon);
            if(!parentActivity.providers.get(Source.Amazon).didLogin()) {
                if(web!=null) {
                    web.requestFocus(View.FOCUS_DOWN);
                    showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    amazon.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    currentAlbum = null;
                }
                return;
            }else {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING),  RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.PhotoList);
                if(currentAlbum == null){
                    currentAlbum = amazon.getRootAlbum();
                }
            }
         } else {
            // Sources not listed above do nothing.
            return;
        }

        // Reached only by signed-in branches and by Local, which load the chosen album or album
        // list.
        setupGridSource(false);
    }

    /**
     * Starts watching the external image store, including descendant URIs, while the page is
     * paused, so changes made then reach reloadLocalSource; onResume stops watching.
     */
    @Override
    public void onPause() {
        // The observer is recreated if onCreateView did not make one.
        if(contentObserver == null) {
            contentObserver = new LocalContentObserver(new Handler());

        }

        if (parentActivity != null && contentObserver != null) {
            // Registered through the parent's content resolver, which onResume and onDestroyView
            // also use to unregister.
            parentActivity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        }


        super.onPause();
    }

    /**
     * Any result marks the request as shown, so later loads may display the permission prompt.
     * Results with this page's request code reload the grid when granted and hide progress when
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stored before the code check, so every result counts.
        AppPreferences.instance().putBoolean(HAVE_SHOWED_PERMISSION_REQUEST,true);
        Logger2.logDebug("requestCode: " + requestCode + "    " + "permissions:   " + "grantResults: " + Arrays.toString(grantResults), getClass().getSimpleName());

        if (PHOTO_PERMISSION_REQUEST_CODE == requestCode) {

            // A grant first runs InstallIdManager.checkOldIdExisted, then reloads.
            if (PermissionManager.getInstance().verifyPermission(grantResults)) {
                InstallIdManager.checkOldIdExisted();
                refreshGridSource();
            } else {
                hideProgress();
                Logger2.logError(getClass().getSimpleName(),"permission denied");
            }
        }
    }

    /**
     * Runs each time the page resumes. The Local page asks for storage permission once per
     * instance, deferring while a promo dialog shows. Amazon, Dropbox and Verizon check their
     * login; the Amazon branch returns before everything below. Other pages then handle a return
     * from the full-screen browser, stop watching local changes and apply a forced refresh
     * requested by the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The request is made only for Local, when permission is missing, not yet asked here, and
        // either first-time per PermissionManager or never recorded as shown.
        if(parentActivity != null && Source.Local == source&& !PermissionManager.getInstance().checkSelfPermission(parentActivity, EXTERNAL_STORAGE_PERMISSIONS) && !haveShowedPermissionRequest && (PermissionManager.getInstance().isFirstRequest(parentActivity, EXTERNAL_STORAGE_PERMISSIONS) || !AppPreferences.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST,false))) {
            // While a promo dialog is on screen the request waits for it to close.
            if(PromoOverlayController.getInstance().isPODialogShowingOn(parentActivity)){
                PromoOverlayController.getInstance().setOnPromoDialogVisibleChangedListener(new PromoOverlayController.PromoDialogVisibilityListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onClosed() {
                        if(parentActivity != null) {

                            // Asks once the promo dialog closes, if the page still has a parent.
                            PermissionManager.getInstance().requestPermissions(SelectPhotoFragmentBase.this, EXTERNAL_STORAGE_PERMISSIONS, PHOTO_PERMISSION_REQUEST_CODE, false);
                            haveShowedPermissionRequest =true;
                        }
                        // The listener is cleared after one use, so later promo dialogs do not
                        // trigger requests.
                        PromoOverlayController.getInstance().setOnPromoDialogVisibleChangedListener(null);
                    }
                });
            }else {

                PermissionManager.getInstance().requestPermissions(this, EXTERNAL_STORAGE_PERMISSIONS, PHOTO_PERMISSION_REQUEST_CODE, false);
                haveShowedPermissionRequest = true;
            }
        }
        // A FreePrints provider holding a fakeAlbum opens it directly.
        if(Source.FreePrints == source && parentActivity.getCurrentSource() == Source.FreePrints) {
            FreePrintsGalleryProvider freeprints = (FreePrintsGalleryProvider) parentActivity.providers.get(Source.FreePrints);
            if(freeprints.fakeAlbum != null) {
                gotoAlbum(freeprints.fakeAlbum);
            }
        }
        try {
            // The Amazon page handles its own resume and returns early, skipping the
            // forced-refresh handling.
            if (Source.Amazon == source && parentActivity != null && parentActivity.getCurrentSource() == Source.Amazon) {
                final CloudDriveGalleryProvider cdp = (CloudDriveGalleryProvider) parentActivity.providers.get(Source.Amazon);
                if(cdp != null && ViewState.Login == state) {
                    // Only one pending login check is kept.
                    if(m_timer_cloudDrive_check != null) {
                        m_timer_cloudDrive_check.cancel();
                        m_timer_cloudDrive_check = null;
                    }

                    m_timer_cloudDrive_check = new Timer();

                    // In Login state the login status is checked once after 3 s on Lollipop and
                    // later, 5 s before; the task cancels itself and runs on the timer thread.
                    m_timer_cloudDrive_check.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            cancel();
                            cdp.checkLoginStatus();
                        }
                    }, ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? (3 * 1000) : (5 * 1000)));
                    return;
                } else if (FullScreenPhotoBrowserActivity.isFullScreenBack&&parentActivity.getCurrentSource()==source) {
                    // Back from the full-screen browser: redraw, scroll to the photo that was open
                    // and clear the flag.
                    refreshGrid();
                    FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                    mRecyclerView.smoothScrollToPosition(_longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
                    setBottomBar();
                    return;
                } else {
                    // Otherwise the Amazon grid reuses its items or reloads.
                    refreshGridSource();
                    return;
                }
            } else if ((Source.Dropbox == source && parentActivity.getCurrentSource() == Source.Dropbox) || ( ( Source.DropboxListAll == source&& parentActivity.getCurrentSource() == Source.DropboxListAll ) ) ) {
                DropboxGalleryProvider dropBox = (DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox);
                // No stored OAuth2 token and no signed status mean the Dropbox login has not
                // finished.
                if (TextUtils.isEmpty(Auth.getOAuth2Token())&& !DropboxGalleryProvider.getSignStatus()) {
                    if (!parentActivity.providers.get(Source.Dropbox).didLogin()) {
                        if (web != null) {
                            web.requestFocus(View.FOCUS_DOWN);
                            showProgress(RegionConfig.getString(R.string.TXT_FETCHING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            dropBox.getLoginURL();
                            changeViewStateTo(ViewState.Login);
                            currentAlbum = null;
                        }
                    }

                    // When no login is in progress the attempt counts as a failure and the page
                    // returns to the album list.
                    if (!DropboxGalleryProvider.isLogining) {
                        if(parentActivity.getCurrentSource() == Source.Dropbox || parentActivity.getCurrentSource() == Source.DropboxListAll) {
                            loginFailed();
                            changeViewStateTo(ViewState.AlbumList);
                        }
                        DropboxGalleryProvider.isLogining = false;
                    }
                } else {
                    // With a token the keys are stored and the page opens the root folder unless
                    // an album with a path is open.
                    try {
                        dropBox.storeKeys();
                        changeViewStateTo(ViewState.PhotoList);
                        if(currentAlbum == null || currentAlbum.path == null) {
                            currentAlbum = parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).getRootAlbum();
                        }
                        // The grid loads only on the first resume after login; GetLoggedIn stops
                        // reloading on later resumes.
                        if(!DropboxGalleryProvider.GetLoggedIn()) {
                            setupGridSource(false);
                        }
                        DropboxGalleryProvider.setLoggedIn(true);
                    }catch (Exception e){
                        ErrorReporter.sendExceptionToGA(e);
                    }
                }
            }
            // Verizon resets and reattaches its grid when signed in, and treats a missing login as
            // a failure.
            if(Source.Verizon == source && parentActivity.getCurrentSource() == Source.Verizon && Source.Verizon == parentActivity.getCurrentSource()) {
                VerizonGalleryProvider verizon = (VerizonGalleryProvider)parentActivity.providers.get(Source.Verizon);
                if(verizon != null && verizon.didLogin()) {
                    changeViewStateTo(ViewState.PhotoList);
                    parentActivity.mixRecycleAdapters.get(source).clear();
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    if((currentAlbum == null) || (currentAlbum.path == null) || (currentAlbum.path.isEmpty())) {
                        currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                    }
                } else {
                    loginFailed();
                    changeViewStateTo(ViewState.AlbumList);
                }
            }

            if (parentActivity != null && parentActivity.mixRecycleAdapters != null) {
                if (Source.Local == source) {
                    // The Local provider is replaced on each resume.
                    parentActivity.providers.put(Source.Local, new LocalGalleryProvider(this));
                }
                // Back from the full-screen browser on the page that opened it (or on
                // DropboxListAll while the Dropbox container shows view 0): redraw and, in
                // PhotoList, scroll back.
                if (FullScreenPhotoBrowserActivity.isFullScreenBack && (parentActivity.getCurrentSource() == source || (parentActivity.getCurrentSource() == Source.Dropbox && source == Source.DropboxListAll && mDropboxParentFragment != null && mDropboxParentFragment.getCurrentView() == 0))) {
                    if ((source == Source.Dropbox) || (source == Source.Verizon)) {
                        refreshGridSource();
                    } else {
                        refreshGrid();
                    }
                    FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                    if(state == ViewState.PhotoList) {
                        // The offset is the distance the browser moved from the photo it opened
                        // with.
                        mRecyclerView.scrollToPosition(_longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
                    }
                    setBottomBar();
                }
            }

            if (parentActivity != null && contentObserver != null) {
                // Local changes are not watched while the page is visible.
                parentActivity.getContentResolver().unregisterContentObserver(contentObserver);
            }
            // Runs only if the flag is still set, that is, when the block above did not handle the
            // return.
            if (FullScreenPhotoBrowserActivity.isFullScreenBack) {

                refreshBackFromFullScreen();
                setBottomBar();
            }
        }catch (Exception e){
            ErrorReporter.sendExceptionToGA(e);
        }
        // The activity requests a forced refresh; only the current source's page acts on it.
        if (((SelectPhotoActivity) getActivity()).needorceRefresh&&  source ==parentActivity.getCurrentSource()) {
            boolean refresh = false;
            // Cloud and social sources reload in PhotoList, passing the force flag to the
            // provider.
            if (source == Source.Dropbox || source == Source.DropboxListAll || source == Source.OneDrive || source == Source.GoogleDrive || source == Source.Amazon || source == Source.Picasa || source == Source.Instagram || source == Source.Flickr || source==Source.Facebook) {
                refresh = true;
            }

            if (state == ViewState.PhotoList&&refresh) {
               setupGridSource(parentActivity.needorceRefresh);
            }

            // Local reloads only when LocalImageManager asked for it, and that request is cleared
            // first.
            if (state == ViewState.PhotoList
                    && source == Source.Local
                    && LocalImageManager.getInstance().shouldRefreshSelectPhoto) {
                LocalImageManager.getInstance().shouldRefreshSelectPhoto = false;
                setupGridSource(parentActivity.needorceRefresh);
            }
            // The request is cleared whether or not a reload ran.
            parentActivity.needorceRefresh = false;
        }


    }

    /**
     * Saves source and state as ordinals, and the album only when one is open; onCreateView reads
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("source", source.ordinal());
        savedInstanceState.putInt("state", state.ordinal());
        if(currentAlbum != null) {
            savedInstanceState.putSerializable("album", currentAlbum);
        }

        super.onSaveInstanceState(savedInstanceState);


    }

    /**
     * Handles a provider error for the Dropbox pages only: select-all is turned off, progress
     * hidden and a warning dialog with an OK button shown; other sources ignore the call.
     */
    @Override
    public void processError() {
        if((Source.Dropbox == source) || (Source.DropboxListAll == source)) {
            // Show connect failed.
            if(this != null && parentActivity !=null) {
                parentActivity.setenableSelectAll(false);
            }
            hideProgress();
            try{

                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        activity = parentActivity;
                    }

                    // The dialog uses the Dropbox error text under a warning title; OK only
                    // dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO)
                            .setMessage(R.string.TXT_DROP_BOX_ERROR)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Handles a return from the full-screen browser: the Local provider is replaced, the grid
     * redrawn and scrolled to the photo that was open, and that position saved on the album and
     * provider. Without a pending return for this page the grid reuses its items or reloads.
     */
    protected void refreshBackFromFullScreen(){
        if (parentActivity.mixRecycleAdapters != null) {
            if (source == Source.Local) {
                // The Local provider is recreated just as in onResume.
                parentActivity.providers.put(Source.Local, new LocalGalleryProvider(this));
            }
            if (FullScreenPhotoBrowserActivity.isFullScreenBack && (parentActivity.getCurrentSource() == source || (parentActivity.getCurrentSource() == Source.Dropbox && source == Source.DropboxListAll && mDropboxParentFragment != null && mDropboxParentFragment.getCurrentView() == 0))) {
                if ((source == Source.Dropbox) || (source == Source.DropboxListAll)) {
                    refreshGridSource();
                } else {
                    refreshGrid();
                }
                FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                // The returned position also becomes the album's resume point.
                currentAlbum.latestPosition = _longClickPos + FullScreenPhotoBrowserActivity._offsetPos;
                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(currentAlbum);
                mRecyclerView.scrollToPosition(_longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
            } else {
                Logger2.logDebug(getClass().getSimpleName(),"onResume refreshGridSource()");
                refreshGridSource();
            }
        }
    }

    /**
     * Redraws the adapter's current items, hiding the empty-folder view if it was showing;
     * failures are reported, not thrown.
     */
    @Override
    public void refreshGrid() {
        try {
            // The grid comes back into view before redrawing.
            if((emptyFolderView != null) && (emptyFolderView.getVisibility() == View.VISIBLE)) {
                emptyFolderView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
        }catch (Exception e){
            ErrorReporter.error(e.toString());
        }
    }

    /**
     * Shows what the adapter already holds when it has content, or asks the provider to load
     * through setupGridSource. AlbumList tests for any item and PhotoList for any photo; Login and
     * Unknown do nothing.
     */
    public void refreshGridSource() {
        switch (state) {
            case AlbumList: {
                PhotoAlbumRecycleViewAdapter adapter = parentActivity.mixRecycleAdapters.get(source);
                // An adapter with items is reattached and redrawn without going to the provider.
                if( (adapter != null) && (adapter.getItemCount() > 0) ){
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                } else {
                    setupGridSource(false);
                }
            }
            break;
            case PhotoList: {
                PhotoAlbumRecycleViewAdapter adapter = parentActivity.mixRecycleAdapters.get(source);
                // Photo count, not item count, since album slots alone do not fill a photo list.
                if( (adapter != null) && (adapter.getPhotoCount() > 0) ) {
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    parentActivity.mixRecycleAdapters.get(source).notifyDataSetChanged();
                } else {
                    setupGridSource(false);
                }
            }
            break;
            // Login and Unknown have no grid to refresh.
            default:
                break;
        }
    }

    /**
     * Release resources.
     */
    @Override
    public void release() {
        // Drops the WebView reference and marks the page released; provider and WebView callbacks
        // check the flag and return early from then on.
        web = null;
        released = true;
    }

    /**
     * Called by the content observer: clears the Local grid and re-enumerates the albums or the
     * open album's photos straight from the store. Nothing happens once released, or in Login and
     * Unknown.
     */
    public void reloadLocalSource() {
        if(released) {
            return;
        }
        // The enumeration mode follows the current state, so the user stays on the same screen.
        switch (state) {
            case AlbumList:
                showProgress();
                parentActivity.mixRecycleAdapters.get(Source.Local).clear();
                ((LocalGalleryProvider)parentActivity.providers.get(Source.Local)).enumAlbumsDirectly();
                break;
            case PhotoList:
                showProgress();
                parentActivity.mixRecycleAdapters.get(Source.Local).clear();
                ((LocalGalleryProvider)parentActivity.providers.get(Source.Local)).enumPhotosDirectly(currentAlbum);
                break;
            default:
                break;
        }
    }

    /**
     * Signs in again by rerunning onPageScrolled; for GoogleDrive and Picasa the relogin flag
     * hides the sign-in button and the empty view while the token request runs.
     */
    @Override
    public void relogin() {
        // Only GoogleDrive and Picasa use the silent relogin; other sources reset the flag.
        googleDriveReLogin = (source== Source.GoogleDrive|| source==Source.Picasa);
        onPageScrolled();
    }

    /**
     * Called by the full-screen browser to add a photo: finds the grid item for itemURL, selects
     * it and records it as the album's latest position. CANNOT_SELECT is returned when the URL is
     * not in the grid; otherwise the answer from OnSelectPhotoItem is returned for the browser to
     * act on.
     */
    @Override
    public PhotoWillSelectReturnType selectItem(String itemURL, Activity activity) {
        AorBTestHelper.trackPhotoSelected();
        int position = _getItemPositionFromUrl(itemURL);
        // -1 means the URL belongs to no grid item.
        if(-1 != position) {
            PhotoWillSelectReturnType returnType = OnSelectPhotoItem(position,activity);
            returnType.isSelectable();
            // Position is saved only with an open album and a parent.
            if (this.currentAlbum != null && parentActivity !=null) {
                this.currentAlbum.latestPosition = position;
                Album a = this.currentAlbum;
                if (source == Source.DropboxListAll) {
                    a.from = Source.DropboxListAll;
                }
                parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).setOperatedPosition(source == Source.DropboxListAll ? a : this.currentAlbum);
                if (source == Source.DropboxListAll) {
                    parentActivity.setLatestPosition(a);
                } else {

                    parentActivity.setLatestPosition(this.currentAlbum);
                }
            }

            // Select-all is enabled once something has been picked from the browser.
            if(parentActivity != null && !parentActivity.isbEnableSelectAll()) {
                parentActivity.setenableSelectAll(true);
                setBottomBar();
            }
            return returnType;
        }
        return PhotoWillSelectReturnType.CANNOT_SELECT;
    }


    /**
     * GONE removes the bar from layout as well as hiding it.
     */
    @Override
    public void setBottomBarHide() {
        if(mSelectPhotoBottomBar != null) {
            mSelectPhotoBottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bar only when the grid holds photos, and sets the toggle to Deselect when every
     * photo is selected, otherwise to Select All; with no photos the bar is hidden.
     */
    @Override
    public void setBottomBarVisible() {
        if(mSelectPhotoBottomBar != null) {
            if(parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0) {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                // This scans every photo against the Cart.
                if (IsCurAlbumAllSelected()) {
                    mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                } else {
                    mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                }
            } else {
                setBottomBarHide();
            }
        }
    }

    /**
     * Like setBottomBarVisible, but for 500 photos or more the label follows yesOrNo instead of a
     * full Cart scan; 499 photos are scanned, 800 use the flag.
     */
    @Override
    public void setBottomBarVisibleOnFlag(boolean yesOrNo) {
        if(mSelectPhotoBottomBar != null) {
            if(parentActivity.mixRecycleAdapters.get(source).getPhotoCount() > 0) {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                // The 500-photo cutoff bounds the scan cost on large albums.
                if (parentActivity.mixRecycleAdapters.get(source).getPhotoCount() < 500 ?  IsCurAlbumAllSelected() : yesOrNo) {
                    mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                } else {
                    mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                }
            } else {
                setBottomBarHide();
            }
        }
    }

    /**
     * Set previous source and album.
     * @param source
     * @param album
     */
    @Override
    public void setPreviousSourceLocation(Source source, Album album) {
        // Stores a location to return to: pages of the listed sources open that album at once,
        // while Local and the others keep it for finishGotAlbum or setupGridSource to apply.
        mLatestSource = source;
        mLatestAlbum = album;
        // Only the listed sources take the album immediately.
        if( (this.source == Source.Dropbox) || (this.source == Source.DropboxListAll) || (this.source == Source.FreePrints) || (this.source == Source.Picasa) || (this.source == Source.Flickr)|| (this.source == Source.Verizon) || (this.source == Source.GoogleDrive) || (this.source == Source.OneDrive)  ) {
            currentAlbum = mLatestAlbum;
        }
    }

    /**
     * Forwards to the parent, which owns the select-all state.
     */
    @Override
    public void setenableSelectAll(boolean bEnable) {
        parentActivity.setenableSelectAll(bEnable);
    }

    /**
     * Main loader: clears the grid and asks the provider to enumerate albums (AlbumList) or the
     * open album's photos (PhotoList), with results coming back through the IGalleryReceiver
     * callbacks. The Local page without storage permission on Android M and later shows the
     * permission prompt instead, but only after a request has been shown, and stops.
     * isForceRefresh is passed to enumPhotos.
     */
    @Override
    public void setupGridSource(boolean isForceRefresh) {
        Logger2.logDebug("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + (currentAlbum != null ? currentAlbum.id : null));

        // Permission is checked on every load, so the grid appears once it is granted.
        if(Source.Local == source) {
            if(!PermissionManager.getInstance().checkSelfPermission(parentActivity, EXTERNAL_STORAGE_PERMISSIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The prompt is shown only after a system request has been made.
                if(vgPermissionPrompt != null && AppPreferences.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST,false)) {
                    vgPermissionPrompt.setVisibility(View.VISIBLE);
                }
                hideProgress();
                return;
            } else {
                if(vgPermissionPrompt != null) {
                    vgPermissionPrompt.setVisibility(View.INVISIBLE);
                }
            }
        }

        Logger2.logDebug("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + (currentAlbum != null ? currentAlbum.id : null));

        // Login and Unknown load nothing.
        switch (state) {
            case AlbumList: {
                showProgress();
                try {
                    // Old items and child views are cleared before enumeration so results do not
                    // mix.
                    parentActivity.mixRecycleAdapters.get(source).clear();
                    mRecyclerView.removeAllViews();
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVerticalScrollBarEnabled(true);
                    mRecyclerView.setAdapter(parentActivity.mixRecycleAdapters.get(source));
                    // Local with a pending previous album and none open: albums are enumerated
                    // without notification, then the page switches to that album's photo list and
                    // recurses once in PhotoList.
                    if ((Source.Local == source) && (mLatestSource == source) && (mLatestAlbum != null) && (currentAlbum == null)) {
                        ((BaseGalleryProvider)parentActivity.providers.get(source)).setNoPNG(noPNG);
                        parentActivity.providers.get(source).enumAlbumsWithoutNotification();
                        changeViewStateTo(ViewState.PhotoList);
                        currentAlbum = mLatestAlbum;
                        mLatestAlbum = null;
                        setupGridSource(false);
                        return;
                    } else if((Source.Picasa == source) && (emptyFolderView != null)  && (emptyFolderView.getVisibility() == View.VISIBLE)) {
                        // A Picasa page already showing the empty view does not enumerate again.
                        hideProgress();
                        return;
                    }
                    ((BaseGalleryProvider)parentActivity.providers.get(source)).setNoPNG(noPNG);
                    // The provider refills the grid through gotAlbum.
                    parentActivity.providers.get(source).enumAlbums();
                } catch (Exception e ) {
                    ErrorReporter.sendExceptionToGA(e, "SelectPhotoFragment->setupGridSource->AlbumList:" );
                }
            }
            break;

            // PhotoList fills the grid through gotPhoto.
            case PhotoList: {
                showProgress();
                try {
                    if(mRecyclerView != null && parentActivity.mixRecycleAdapters.get(source) != null) {
                        mRecyclerView.setVerticalScrollBarEnabled(true);
                        // With mDropboxListAll set the DropboxListAll adapter is shown instead of
                        // this page's own.
                        mRecyclerView.setAdapter(mDropboxListAll?parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) :parentActivity.mixRecycleAdapters.get(source) );
                        // That shared adapter is not cleared, so what it holds stays visible while
                        // the load runs.
                        if (!mDropboxListAll) {
                            parentActivity.mixRecycleAdapters.get(source).clear();
                            mRecyclerView.removeAllViews();
                        }
                        mRecyclerView.setVisibility(View.VISIBLE);
                        ((BaseGalleryProvider)parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source)).setNoPNG(noPNG);
                        // DropboxListAll loads through the Dropbox provider.
                        parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).enumPhotos(currentAlbum, isForceRefresh);
                    }
                }catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                    ErrorReporter.sendExceptionToGA(e, "SelectPhotoFragment->setupGridSource->PhotoList:" );
                }
            }
            break;

            // Login and Unknown leave the grid as it is.
            default:
                break;
        }
    }

    /**
     * Shows the spinner; it is hidden through hideProgress.
     */
    public void showProgress() {
        if(progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void showProgress(String title, String message) {
        if(progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the parent stop a long select, clear or all-selected scan; each bulk select or clear
     * sets the flag back to false when it starts.
     */
    @Override
    public void stopSelectAll(boolean stop) {
        this._stopSelectAll = stop;
    }

    /**
     * Reacts to changes in the device image store while registered (between onPause and onResume);
     * its Handler fixes the thread that onChange runs on.
     */
    public class LocalContentObserver extends ContentObserver {

        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only the Local page reloads; other pages ignore store changes.
            if(Source.Local == source) {
                reloadLocalSource();
            }
        }
    }

    /**
     * Turns select-all on and recomputes the bar for the current state.
     */
    public void updateBottomBar() {
        parentActivity.setenableSelectAll(true);
        setBottomBar();
    }
}
