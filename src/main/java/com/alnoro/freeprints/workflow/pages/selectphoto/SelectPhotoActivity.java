/*
 * Runs the photo-picking screen: a view pager holds one page fragment per photo source, an icon
 * tab strip sits above it, and a list of selected-photo keys is updated by every tap, select-all
 * and clear-all. onCreate first calls initSource to build the ordered source list and icon arrays,
 * then initPhotoSource to build a fragment, a gallery provider and an album adapter per source,
 * and only then wires the pager, indicator and overflow popup. Every selection decision goes
 * through the static InternalSelectPhotoUpdater, which must be set before onCreate runs, or the
 * activity finishes at once. Bulk select and clear run as AsyncTasks on their own one-thread
 * executors and act on fragmentList[selectedIndex]. The Next action checks remote config and the
 * network, then either moves on or hands the result back through the updater.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.PriceListener;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.flavor.BuildFlavor;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.facedetection.FaceDetectionManager;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.BackgroundTask;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.NetConnectionChangedReceiver;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PhotoUploadScheduler;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BorderImageView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.NonScrollViewPager;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.picasa.PicasaGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.snapfish.SnapFishGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;
import com.viewpagerindicator.FPTabPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.IconTitlePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements PriceListener so that priceReadyNow can be called back after
 * RemoteConfig.update(this). It implements Observer so that update() hears connectivity changes
 * from the NetConnectionChangedReceiver, which is registered in onResume and removed in onPause.
 */
@SuppressLint({ "NewApi", "ShowToast" }) public class SelectPhotoActivity extends FBYActivity implements PriceListener, Observer {
    // Same-date groups with at least this many items get the blocking progress dialog during
    // select-all or clear-all. Smaller groups run without a dialog. For example, a group of 39
    // photos runs silently, while a group of 40 shows the dialog.
    public static final int THRESHOLD_SHOW_SELECTALL_DIALOG = 40;
    // Highlighted tab icons, index-aligned with sourceList and ICONS and rebuilt by initSource.
    // The field is static, so it holds whatever the most recent initSource call wrote, across all
    // instances.
    private static int[] ICONS_SEL;
    // Receives every select, unselect, cancel and dismiss, and vets each pick. It is set through
    // setInternalSelectPhotoUpdater. onCreate finishes the activity when it is null, and onResume
    // then calls it directly, relying on that guard.
    private static InternalSelectPhotoUpdater internalSelectPhotoUpdater;
    // Unselected tab icons, one per sourceList entry and in the same order. The drawable ids also
    // serve as item ids in the overflow popup and as keys of _sourceIconTitleMap.
    private int[] ICONS;
    // One progress dialog shared by select-all, clear-all, config fetch and cart restore.
    // Whichever operation calls showProgress last sets its title, message, cancelability and
    // cancel listener.
    private ProgressDialog dlgProgress;
    private DisplayMetrics dmDefault;
    // Read only from the retained non-configuration instance in onCreate. getLastSource uses it as
    // an index into sourceList.
    private int lastSelectedIndex;
    private FPTabPageIndicator mIndicator;
    // Album last reported through setLatestPosition. When it is set and the screen is not in
    // single-choice mode, it is saved as "LatestAlbum" on Next, on back and on destroy. It is
    // reset to null after the save on Next and on back.
    private Album mLastAlbumPosition;
    // Album restored from saved data in onCreate and passed to the pages through
    // setPreviousSourceLocation.
    private Album mLatestAlbum;
    // Source of the restored album, with DropboxListAll folded into Dropbox so that it matches a
    // tab in sourceList.
    private Source mLatestSource;
    // One album adapter per Source, DropboxListAll included, filled by initPhotoSource. The
    // confirm-select dialog looks an adapter up by photo.from, and setPhotoSourceSize resizes all
    // of them together.
    public HashMap<Source, PhotoAlbumRecycleViewAdapter> mixRecycleAdapters;
    // Taken from the "noPNG" intent extra. It is copied into a fragment's arguments bundle only
    // while that fragment has no arguments yet.
    private boolean noPNG;
    // Optional list of Source ordinals from the intent. When it is non-empty, its order replaces
    // the built-in tab order in initSource.
    public int[] preOrderSource;
    // Gallery provider for each source in sourceList; a source with no matching case maps to null.
    // onActivityResult reads the Source.Facebook entry and loadSelectedAlbums reads the
    // Source.Local entry without a null check.
    public HashMap<Source, IGalleryProvider> providers;
    // Index of the visible page, shared by sourceList and fragmentList. Every bulk task, menu
    // rebuild and back press acts on fragmentList at this index.
    private int selectedIndex;
    private Source[] sourceList;
    private TextView textViewTip;
    // Keys of the selected photos, built by getDataSourceKeyBySourceType. In MODE_SELECTPHOTO,
    // onResume replaces this list with the one returned by the updater's getPreviewList when that
    // is non-null, so later additions go into that returned list.
    private ArrayList<String> photoDataSource = new ArrayList();
    // Twelve fixed slots, indexed like sourceList. initPhotoSource writes one slot per source, so
    // sourceList may hold at most twelve entries. onDestroy sets the field to null.
    private ISelectPhotoInterface[] fragmentList = new ISelectPhotoInterface[]{null, null, null, null, null, null, null, null, null, null, null, null};
    // Index of the first tab treated as visible in the strip. It drives smoothScrollTo and decides
    // which icons the overflow popup lists.
    private int _scrolledPos = 0;
    // Set to true by the bulk tasks once they finish. onCreateOptionsMenu reads it when deciding
    // whether to disable menu group 3.
    private boolean bEnableSelectAll = false;
    // This activity observes the receiver's Observable between onResume and onPause, so update()
    // runs on each connectivity broadcast.
    private NetConnectionChangedReceiver m_connectReceiver = new NetConnectionChangedReceiver();
    // Handles to the most recent bulk tasks. Each start method overwrites its handle. onDestroy
    // cancels the select-all, clear-all and same-date clear tasks through these fields.
    private AsyncTask<String, Void, Boolean> _asySelectAllTask = null;
    private AsyncTask<String, Void, Boolean> _asySelectAllSameDateTitleTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllSameDateTitleTask = null;
    // Number of tabs treated as visible at once. The overflow button is hidden unless ICONS.length
    // exceeds it. Tab centring uses _displayCount / 2, which is 2 for the value 5.
    private int _displayCount = 5;
    // When false, the overflow button is hidden whatever the tab count.
    boolean _displayOverflow = true;
    // Maps an unselected icon drawable id to the popup title for its source. initPhotoSource fills
    // it and the overflow popup reads it.
    public SparseArray<String> _sourceIconTitleMap = new SparseArray();
    private SelectPhotoPicker.PickerMode pickerMode = SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO;
    // Tab index whose title matched the fixed label during the first layout pass, or -1 until
    // then. That tab's title is set to black whenever the page is selected or scrolled.
    private int mIndexOfGooglePhoto = -1;
    // onCreate turns this off when the cart has no items and on otherwise.
    private boolean mIsRecentMode = true;
    // Filled lazily from the Local provider the first time getSelectedAlbums finds it empty.
    private ArrayList<Album> mSelectedAlbums = new ArrayList();
    public boolean needorceRefresh = false;
    // Created during construction on the UI thread, so its posted runnables run there. It delays
    // the config retry and the post-price navigation by 300 ms.
    Handler handler = new Handler();
    // Registered by startWaitResotre for the local "save_order_load_finished" broadcast, and
    // unregistered in onDestroy. When the broadcast arrives it closes the restore dialog and
    // refreshes the title and menu.
    private final BroadcastReceiver mSaveOrderLoadFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                SelectPhotoActivity.this.hideProgress();
                SelectPhotoActivity.this.updateTitleText();
                // Below API 11 the support-library call rebuilds the menu; from API 11 on the
                // framework call does. The same split recurs wherever the menu is refreshed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    SelectPhotoActivity.this.supportInvalidateOptionsMenu();
                } else {
                    SelectPhotoActivity.this.invalidateOptionsMenu();
                }
            } catch (Exception e) {
                // Failures while refreshing after the broadcast are reported, not thrown, so the
                // receiver cannot crash the app.
                ErrorReporter.error(e.toString());
            }
        }
    };
    // Loading dialog shown while a single-choice pick waits for face detection. The detection
    // callback or onDestroy dismisses it.
    ProgressDialog pb = null;

    // Lets doFaceDetect pass its FPFaceResult to the single-choice flow once the background step
    // has finished.
    private interface FaceDetectListener {
        void onPostFaceDetect(FPFaceResult fPFaceResult);
    }

    // Contract with the launcher of the picker. It vets each pick through internalPhotoWillSelect
    // and the exit through willDismissed, is told of each select and unselect, may supply a
    // preview list and a fake album, and gets the final dismissed or cancelled outcome.
    public interface InternalSelectPhotoUpdater {
        void cancelled();

        void dismissed(Activity activity, FPFaceResult fPFaceResult);

        Album getFakeAlbum();

        ArrayList<Photo> getFakePhotos();

        ArrayList<String> getPreviewList();

        void internalPhotoSelected(String str, Photo photo, FPFaceResult fPFaceResult);

        void internalPhotoUnselected(String str, Photo photo, Album album);

        SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String str, Photo photo);

        SelectPhotoPicker.PhotoWillSelectReturnType willDismissed();
    }

    // Clears every selected photo in one date-titled group of the current album, off the UI
    // thread. The progress dialog is optional and, unlike the select tasks' dialog, cannot be
    // cancelled, since no stop call exists for clearing.
    private class ClearAllDateTitleTask extends AsyncTask<String, Void, Boolean> {
        private boolean mIsShowProcessingDialog;
        private int mPosition;

        /**
         * isShowProcessingDialog comes from the group-size check against
         * THRESHOLD_SHOW_SELECTALL_DIALOG. position identifies the group within the current album.
         */
        public ClearAllDateTitleTask(boolean isShowProcessingDialog, int position) {
            this.mIsShowProcessingDialog = isShowProcessingDialog;
            this.mPosition = position;
        }

        protected void onPreExecute() {
            if (this.mIsShowProcessingDialog) {
                SelectPhotoActivity.this.showProgress(RegionConfig.getString(R.string.TXT_TITLE_CLEAR_ALL_WAITING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                SelectPhotoActivity.this.dlgProgress.setCancelable(false);
            }
            super.onPreExecute();
        }

        protected Boolean doInBackground(String... args) {
            // The timestamp and the parsed args[1] are discarded. The fragment gets mPosition from
            // the constructor, and args[1] only carries the same position as text.
            System.currentTimeMillis();
            Integer.valueOf(args[1]).intValue();
            // This runs on the worker thread, so view work has to wait for onPostExecute, which
            // runs on the UI thread.
            SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].OnClearAllSameDateTileFromCurrentAlbum(args[0], this.mPosition);
            // Select-all becomes available again once the group has been cleared.
            SelectPhotoActivity.this.setenableSelectAll(true);
            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean result) {
            if (this.mIsShowProcessingDialog) {
                SelectPhotoActivity.this.hideProgress();
            }
            // In the photo grid the bottom bar is re-evaluated with flag false. In any other view
            // state it is hidden outright.
            if (SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].getState() == ViewState.PhotoList) {
                SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarVisibleOnFlag(false);
            } else {
                SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarHide();
            }
            SelectPhotoActivity.this.updateTitleText();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                SelectPhotoActivity.this.supportInvalidateOptionsMenu();
            } else {
                SelectPhotoActivity.this.invalidateOptionsMenu();
            }
            super.onPostExecute(result);
        }
    }

    // Clears the selection from the whole current album behind a progress dialog the user cannot
    // cancel. It then refreshes the title, the menu and the bottom bar.
    private class ClearAllTask extends AsyncTask<String, Void, Boolean> {
        ClearAllTask() {
        }

        protected void onPreExecute() {
            SelectPhotoActivity.this.showProgress(RegionConfig.getString(R.string.TXT_TITLE_CLEAR_ALL_WAITING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            SelectPhotoActivity.this.dlgProgress.setCancelable(false);
            super.onPreExecute();
        }

        protected Boolean doInBackground(String... args) {
            System.currentTimeMillis();
            // Runs on the worker thread. Only onPostExecute below touches views.
            SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].OnClearAllFromCurrentAlbum();
            SelectPhotoActivity.this.setenableSelectAll(true);
            System.currentTimeMillis();
            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean result) {
            SelectPhotoActivity.this.hideProgress();
            SelectPhotoActivity.this.updateTitleText();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                SelectPhotoActivity.this.supportInvalidateOptionsMenu();
            } else {
                SelectPhotoActivity.this.invalidateOptionsMenu();
            }
            // After clearing, the grid re-evaluates its bottom bar with flag false, and any other
            // view hides it.
            if (SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].getState() == ViewState.PhotoList) {
                SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarVisibleOnFlag(false);
            } else {
                SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarHide();
            }
            super.onPostExecute(result);
        }
    }

    // Gives the pager one fragment per source. It reuses the instance already stored in
    // fragmentList and creates one only for an empty slot, so pager pages and fragmentList entries
    // are the same objects.
    class PhotoServicesAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        PhotoServicesAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            // A null sourceList gives an empty pager rather than an exception.
            return SelectPhotoActivity.this.sourceList != null ? SelectPhotoActivity.this.sourceList.length : 0;
        }

        public Fragment getItem(int position) {
            try {
                // The modulo keeps the index inside sourceList. For example, with 10 sources,
                // position 12 maps to index 2.
                int index = position % SelectPhotoActivity.this.sourceList.length;
                Source source = SelectPhotoActivity.this.sourceList[index];
                ISelectPhotoInterface fragment = SelectPhotoActivity.this.fragmentList[index];
                if (fragment == null) {
                    if (source == Source.Dropbox) {
                        fragment = DropBoxSelectPhotoFragment.newDropboxInstance(SelectPhotoActivity.this, source, SelectPhotoActivity.this.dmDefault);
                    } else {
                        fragment = SelectPhotoFragmentBase.newInstance(SelectPhotoActivity.this, source, SelectPhotoActivity.this.dmDefault);
                    }
                    SelectPhotoActivity.this.fragmentList[index] = fragment;
                }
                // Arguments are attached only while none exist. A fragment that already has a
                // bundle keeps it, because setArguments is not allowed once the fragment is
                // attached.
                if (fragment != null) {
                    if (source == Source.Dropbox) {
                        if (((DropBoxSelectPhotoFragment) fragment).getArguments() == null) {
                            Bundle args = new Bundle();
                            args.putBoolean("noPNG", SelectPhotoActivity.this.noPNG);
                            ((DropBoxSelectPhotoFragment) fragment).setArguments(args);
                            ((DropBoxSelectPhotoFragment) fragment).parentActivity = SelectPhotoActivity.this;
                        }
                    } else if (((SelectPhotoFragmentBase) fragment).getArguments() == null) {
                        Bundle args = new Bundle();
                        args.putBoolean("noPNG", SelectPhotoActivity.this.noPNG);
                        ((SelectPhotoFragmentBase) fragment).setArguments(args);
                        ((SelectPhotoFragmentBase) fragment).parentActivity = SelectPhotoActivity.this;
                    }
                }
                if (source == Source.Dropbox) {
                    return (DropBoxSelectPhotoFragment) fragment;
                }
                return (SelectPhotoFragmentBase) fragment;
            } catch (Exception e) {
                return new Fragment();
            }
        }

        public CharSequence getPageTitle(int position) {
            return SelectPhotoActivity.this.sourceList[position].getTitle();
        }

        /**
         * The tab at selectedIndex gets its highlighted icon. Indices wrap by ICONS.length in the
         * same way as getItem.
         */
        public int getIconResId(int index) {
            if (SelectPhotoActivity.this.selectedIndex == index) {
                return SelectPhotoActivity.ICONS_SEL[index % SelectPhotoActivity.this.ICONS.length];
            }
            return SelectPhotoActivity.this.ICONS[index % SelectPhotoActivity.this.ICONS.length];
        }
    }

    // Selects every photo in one date-titled group. When the dialog is shown, the user can cancel
    // it, and cancelling asks the current fragment to stop its select-all loop before closing the
    // dialog.
    private class SelectAllSameDateTitleTask extends AsyncTask<String, Void, Boolean> {
        private boolean mIsShowProcessingDialog;

        public SelectAllSameDateTitleTask(boolean isShowProcessingDialog) {
            this.mIsShowProcessingDialog = isShowProcessingDialog;
        }

        protected void onPreExecute() {
            if (this.mIsShowProcessingDialog) {
                SelectPhotoActivity.this.showProgress(RegionConfig.getString(R.string.TXT_TITLE_SELECT_ALL_WAITING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                SelectPhotoActivity.this.dlgProgress.setCancelable(true);
                SelectPhotoActivity.this.dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // The bounds and null checks keep a cancel from throwing when the slot is
                        // empty.
                        if (SelectPhotoActivity.this.selectedIndex < SelectPhotoActivity.this.fragmentList.length && SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex] != null) {
                            SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].stopSelectAll(true);
                        }
                        SelectPhotoActivity.this.hideProgress();
                    }
                });
            }
            super.onPreExecute();
        }

        protected Boolean doInBackground(String... args) {
            // args[0] is the group's title string, passed unchanged from onSelectAllSameDateTitle.
            SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].OnSelectAllSameDateTitleFromCurrentAlbum(args[0]);
            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean result) {
            try {
                if (this.mIsShowProcessingDialog) {
                    SelectPhotoActivity.this.hideProgress();
                }
                SelectPhotoActivity.this.setenableSelectAll(true);
                // After a same-date select, the grid re-evaluates its bottom bar with flag false.
                // Any other view state hides it.
                if (SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].getState() == ViewState.PhotoList) {
                    SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarVisibleOnFlag(false);
                } else {
                    SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarHide();
                }
                // Single-choice mode hides the bottom bar again, even after the grid branch above
                // has run.
                if (SelectPhotoActivity.this.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {
                    SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarHide();
                }
                SelectPhotoActivity.this.updateTitleText();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    SelectPhotoActivity.this.supportInvalidateOptionsMenu();
                } else {
                    SelectPhotoActivity.this.invalidateOptionsMenu();
                }
                super.onPostExecute(result);
            } catch (Exception ex) {
                ErrorReporter.log(TAG, ex.toString());
            }
        }
    }

    // Selects every photo in the current album. Unlike the same-date variant, it always shows the
    // cancelable dialog, and in the grid it passes true to setBottomBarVisibleOnFlag.
    private class SelectAllTask extends AsyncTask<String, Void, Boolean> {
        private SelectAllTask() {
        }

        protected void onPreExecute() {
            SelectPhotoActivity.this.showProgress(RegionConfig.getString(R.string.TXT_TITLE_SELECT_ALL_WAITING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            SelectPhotoActivity.this.dlgProgress.setCancelable(true);
            SelectPhotoActivity.this.dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    if (SelectPhotoActivity.this.selectedIndex < SelectPhotoActivity.this.fragmentList.length && SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex] != null) {
                        SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].stopSelectAll(true);
                    }
                    SelectPhotoActivity.this.hideProgress();
                }
            });
            super.onPreExecute();
        }

        protected Boolean doInBackground(String... args) {
            // The select loop runs on the worker thread, and the dialog's cancel listener can stop
            // it midway through stopSelectAll(true).
            SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].OnSelectAllFromCurrentAlbum();
            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean result) {
            try {
                SelectPhotoActivity.this.setenableSelectAll(true);
                if (SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].getState() == ViewState.PhotoList) {
                    SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarVisibleOnFlag(true);
                } else {
                    SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarHide();
                }
                if (SelectPhotoActivity.this.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {
                    SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].setBottomBarHide();
                }
                SelectPhotoActivity.this.updateTitleText();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    SelectPhotoActivity.this.supportInvalidateOptionsMenu();
                } else {
                    SelectPhotoActivity.this.invalidateOptionsMenu();
                }
                // The dialog closes only after the title, menu and bottom bar have been refreshed.
                SelectPhotoActivity.this.hideProgress();
                super.onPostExecute(result);
            } catch (Exception ex) {
                ErrorReporter.log(TAG, ex.toString());
            }
        }
    }

    // First looks up a stored face result for the photo. Only on a miss does it show a blocking
    // loading dialog and run the synchronous eye-centre detection in the background step. The
    // listener then gets mResult as it stands afterwards.
    private void doFaceDetect(final Photo photo, final FaceDetectListener listener) {
        new BackgroundTask() {
            private FPFaceResult mResult;
            ProgressDialog pb;

            protected void onPreExecute() {
                super.onPreExecute();
                // The database lookup runs in onPreExecute, before the background step, so a hit
                // skips both the dialog and the detection.
                this.mResult = FaceDetectionManager.getsInstance().getFaceFromDB(photo);
                if (this.mResult == null) {
                    this.pb = new ProgressDialog(SelectPhotoActivity.this);
                    this.pb.setMessage(RegionConfig.getString(R.string.TXT_LOADING));
                    this.pb.setCancelable(false);
                    this.pb.setCanceledOnTouchOutside(false);
                    this.pb.show();
                }
            }

            protected void doInBackground() {
                if (this.mResult == null) {
                    this.mResult = FaceDetectionManager.getsInstance().getEyeCenterSync(photo);
                }
            }

            protected void onPostExecute() {
                // The dialog exists only after a lookup miss, and it is not dismissed once the
                // activity is finishing.
                if (!SelectPhotoActivity.this.isFinishing() && this.pb != null) {
                    this.pb.dismiss();
                }
                if (listener != null) {
                    listener.onPostFaceDetect(this.mResult);
                }
            }
        }.execute();
    }

    // Ends the picking step. It stops pending face detection, then asks the updater through
    // willDismissed. ASK_CONFIRM_SELECT opens a Yes/No dialog, where Yes finishes the activity and
    // reports dismissed. A non-selectable verdict stays on the screen. Any other verdict reports
    // dismissed at once. SelectSizeActivity is started only when no updater is set.
    private void doGotoSelectSizePage() {
        FaceDetectionManager.getsInstance().stopAllTask();
        // With zero selections the menu is rebuilt, and the flow below still continues.
        if (getPhotoDataSource().size() <= 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                supportInvalidateOptionsMenu();
            } else {
                invalidateOptionsMenu();
            }
        }
        if (internalSelectPhotoUpdater != null) {
            SelectPhotoPicker.PhotoWillSelectReturnType result = internalSelectPhotoUpdater.willDismissed();
            if (result == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                showConfirmDialog(result, this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SelectPhotoActivity.this.finish();
                        if (SelectPhotoActivity.internalSelectPhotoUpdater != null) {
                            SelectPhotoActivity.internalSelectPhotoUpdater.dismissed(SelectPhotoActivity.this, null);
                        }
                    }
                }, null);
                return;
            } else if (!result.isSelectable()) {
                return;
            }
        }
        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.dismissed(this, null);
            return;
        }
        Intent intent = new Intent(this, SelectSizeActivity.class);
        // The slide-in animation is applied only on this path, where the size page is started
        // directly.
        intent.addCategory("android.intent.category.DEFAULT");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    // Builds the selection key. OneDrive, Dropbox, DropboxListAll, GoogleDrive, Amazon and Verizon
    // photos use photo.id, and every other source uses photo.path. Every membership test on
    // photoDataSource goes through this method, so one photo must always produce the same key.
    private String getDataSourceKeyBySourceType(Photo photo) {
        String key = photo.path;
        if (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive || photo.from == Source.Amazon || photo.from == Source.Verizon) {
            return photo.id;
        }
        return key;
    }

    // Shows UpgradePromptDialog with the one-print square price instead of moving on when four
    // things hold: a square size type exists, the cart holds a square item, the square prompt has
    // not yet been shown, and that price is positive. Every other case calls gotoSelectSizePage.
    private void goNextActivity() {
        if (SizeTypeController.sharedController().getSquareSizeType() != null) {
            boolean bSquare = false;
            Iterator it = Cart.getInstance().getItems().iterator();
            while (it.hasNext()) {
                if (((Cart.CartItem) it.next()).isSquare()) {
                    bSquare = true;
                }
            }
            float price5x5;
            boolean bShown = AppPreferences.instance().getBoolean(Cart.squarePhotoPromptKey, false);
            // price5x5 is assigned only when the first two tests pass, since && stops early. For
            // example, with bSquare true, bShown false and a price of 0.0, the else branch calls
            // gotoSelectSizePage.
            if (bSquare && !bShown && (price5x5 = RemoteConfig.getPrintPrice(SizeTypeController.sharedController().getSquareSizeType(), 1)) > 0.0f) {
                try {
                    UpgradePromptDialog dm = new UpgradePromptDialog();
                    dm.sactivity = this;
                    dm.price5x5 = price5x5;
                    dm.show(getSupportFragmentManager(), "UpgradePromptDialog");
                } catch (Exception e) {
                    ErrorReporter.log(TAG, e.toString());
                }
            } else {
                gotoSelectSizePage();
            }
        } else {
            gotoSelectSizePage();
        }
        // This runs whether or not the prompt was shown, so the last album is saved even when
        // navigation waits on the dialog.
        if (!isSingleSelectMode() && this.mLastAlbumPosition != null) {
            BaseGalleryProvider.saveAlbumToPersitData(this.mLastAlbumPosition, "LatestAlbum");
            BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
            this.mLastAlbumPosition = null;
        }
    }

    // Builds sourceList and then fills ICONS and ICONS_SEL index by index. The tab order comes
    // either from preOrderSource or from the built-in lists, which vary by build flavor, region
    // and login state.
    private void initSource() {
        List<Source> arrayList;
        // A missing or empty preOrderSource selects the built-in order below.
        if (this.preOrderSource == null || this.preOrderSource.length <= 0) {
            arrayList = new ArrayList();
            // In this flavor the FreePrints tab appears only when logged in, Amazon follows the
            // social sources, and there are no Dropbox or SnapFish tabs.
            if (BuildFlavor.ISAMAZON()) {
                arrayList.add(Source.Local);
                arrayList.add(Source.Picasa);
                // The IE region lists Instagram before Facebook; every other region has the
                // reverse order.
                if (RegionConfig.isIE()) {
                    arrayList.add(Source.Instagram);
                    arrayList.add(Source.Facebook);
                } else {
                    arrayList.add(Source.Facebook);
                    arrayList.add(Source.Instagram);
                }
                if (RegionConfig.isUS() || RegionConfig.isUK()) {
                    arrayList.add(Source.Amazon);
                }
                if (Account.hasLogin()) {
                    arrayList.add(Source.FreePrints);
                }
                arrayList.add(Source.GoogleDrive);
                if (RegionConfig.isUS()) {
                    arrayList.add(Source.Verizon);
                }
                arrayList.add(Source.OneDrive);
            } else {
                // Example for the other flavor in the US region: Local, Picasa, Facebook,
                // Instagram, Dropbox, FreePrints, GoogleDrive, Verizon, OneDrive, Amazon, Flickr,
                // which makes 11 tabs.
                arrayList.add(Source.Local);
                arrayList.add(Source.Picasa);
                if (RegionConfig.isIE()) {
                    arrayList.add(Source.Instagram);
                    arrayList.add(Source.Facebook);
                } else {
                    arrayList.add(Source.Facebook);
                    arrayList.add(Source.Instagram);
                }
                if (RegionConfig.isDE() || RegionConfig.isFR() || RegionConfig.isIT()) {
                    arrayList.add(Source.SnapFish);
                }
                arrayList.add(Source.Dropbox);
                arrayList.add(Source.FreePrints);
                arrayList.add(Source.GoogleDrive);
                if (RegionConfig.isUS()) {
                    arrayList.add(Source.Verizon);
                }
                arrayList.add(Source.OneDrive);
                if (RegionConfig.isUS() || RegionConfig.isUK()) {
                    arrayList.add(Source.Amazon);
                }
            }
            // Flickr ends the built-in list in both flavors.
            arrayList.add(Source.Flickr);
        } else {
            arrayList = new ArrayList();
            for (int i = 0; i < this.preOrderSource.length; i++) {
                // Amazon is dropped outside US and UK, and FreePrints is dropped when logged out.
                // Every other ordinal is kept in the given order through Source.detachFrom,
                // duplicates included.
                if (this.preOrderSource[i] != Source.Amazon.ordinal() || RegionConfig.isUS() || RegionConfig.isUK()) {
                    if (this.preOrderSource[i] != Source.FreePrints.ordinal() || Account.hasLogin()) {
                        arrayList.add(Source.detachFrom(this.preOrderSource[i]));
                    }
                }
            }
        }
        // sourceList may hold at most twelve entries, the size of fragmentList.
        this.sourceList = new Source[arrayList.size()];
        arrayList.toArray(this.sourceList);
        this.ICONS = new int[this.sourceList.length];
        ICONS_SEL = new int[this.sourceList.length];
        // A source with no case below, such as DropboxListAll, keeps 0 in both icon arrays.
        for (int i = 0; i < this.sourceList.length; i++) {
            switch (this.sourceList[i]) {
                case Local:
                    this.ICONS[i] = R.drawable.ic_photos;
                    ICONS_SEL[i] = R.drawable.ic_photos_selected;
                    break;
                case Instagram:
                    this.ICONS[i] = R.drawable.ic_instagram;
                    ICONS_SEL[i] = R.drawable.ic_instagram_selected;
                    break;
                case Flickr:
                    this.ICONS[i] = R.drawable.ic_flickr;
                    ICONS_SEL[i] = R.drawable.ic_flickr_selected;
                    break;
                case Facebook:
                    this.ICONS[i] = R.drawable.ic_facebook;
                    ICONS_SEL[i] = R.drawable.ic_facebook_selected;
                    break;
                case Picasa:
                    this.ICONS[i] = R.drawable.ic_picasa;
                    ICONS_SEL[i] = R.drawable.ic_picasa_selected;
                    break;
                case Dropbox:
                    this.ICONS[i] = R.drawable.ic_dropbox;
                    ICONS_SEL[i] = R.drawable.ic_dropbox_selected;
                    break;
                case OneDrive:
                    this.ICONS[i] = R.drawable.ic_onedrive;
                    ICONS_SEL[i] = R.drawable.ic_onedrive_selected;
                    break;
                case GoogleDrive:
                    this.ICONS[i] = R.drawable.ic_google_drive;
                    ICONS_SEL[i] = R.drawable.ic_google_drive_selected;
                    break;
                case Amazon:
                    this.ICONS[i] = R.drawable.ic_clouddrive;
                    ICONS_SEL[i] = R.drawable.ic_clouddrive_selected;
                    break;
                case FreePrints:
                    this.ICONS[i] = R.drawable.ic_freeprints;
                    ICONS_SEL[i] = R.drawable.ic_freeprints_selected;
                    break;
                case Verizon:
                    this.ICONS[i] = R.drawable.ic_verizon;
                    ICONS_SEL[i] = R.drawable.ic_verizon_selected;
                    break;
                case SnapFish:
                    this.ICONS[i] = R.drawable.ic_snapfish;
                    ICONS_SEL[i] = R.drawable.ic_snapfish_selected;
                    break;
                default:
                    break;
            }
        }
    }

    // Requires a Source.Local provider, since providers.get(Source.Local) is dereferenced
    // directly.
    private void loadSelectedAlbums() {
        this.mSelectedAlbums = this.providers.get(Source.Local).getLatestAlums();
    }

    // Chooses the network-error text when no connection is available and the server-error text
    // otherwise. The later button only closes the dialog. The retry button waits 300 ms, shows the
    // connecting dialog and calls RemoteConfig.update again, with this activity as the
    // PriceListener.
    private void onGetPriceFailed() {
        try {
            String errorMsg = !AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) ? RegionConfig.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR) : RegionConfig.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.strGetPriceErrorTitle).setMessage(errorMsg).setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            SelectPhotoActivity.this.showProgress(RegionConfig.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            RemoteConfig.update(SelectPhotoActivity.this);
                        }
                    };
                    SelectPhotoActivity.this.handler.postDelayed(runnable, 300);
                }
            });
            dlgAlert.create().show();
        } catch (Exception e) {
            ErrorReporter.log(TAG, e.toString());
        }
    }

    // The updater is static, so it outlives any single activity instance. Set it before starting
    // this activity.
    public static void setInternalSelectPhotoUpdater(InternalSelectPhotoUpdater therefence) {
        internalSelectPhotoUpdater = therefence;
    }

    // Builds a Yes/No dialog on the given activity through the app's postInMainQuery. Its text is
    // dialogMessage. A null listener leaves its button simply closing the dialog.
    public static void showConfirmDialog(SelectPhotoPicker.PhotoWillSelectReturnType result, Activity a, DialogInterface.OnClickListener yeslistener, DialogInterface.OnClickListener nolistener) {
        final SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelectReturnType = result;
        final Activity activity = a;
        final DialogInterface.OnClickListener onClickListener = yeslistener;
        final DialogInterface.OnClickListener onClickListener2 = nolistener;
        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (photoWillSelectReturnType.dialogTitle != null) {
                    builder.setMessage(photoWillSelectReturnType.dialogTitle);
                }
                builder.setMessage(photoWillSelectReturnType.dialogMessage);
                builder.setPositiveButton(activity.getString(R.string.TXT_YES), onClickListener);
                builder.setNegativeButton(activity.getString(R.string.TXT_NO), onClickListener2);
                builder.create().show();
            }
        });
    }

    // Moves the indicator to the first tab whose source equals mLatestSource. If no tab matches,
    // selectedIndex and the indicator stay as they were.
    public void _setPreviousSourceLocation() {
        int i = 0;
        while (i < this.sourceList.length) {
            if (this.sourceList[i] != this.mLatestSource) {
                i++;
            } else {
                this.selectedIndex = i;
                this.mIndicator.setCurrentItem(this.selectedIndex);
                this.mIndicator.notifyDataSetChanged();
                return;
            }
        }
    }

    // Without an updater every photo is CAN_SELECT. With one, its verdict is returned unchanged,
    // and CANNOT_SELECT_DIALOG also shows the explanation dialog on ac.
    public SelectPhotoPicker.PhotoWillSelectReturnType checkPhotoAddValid(String albumPath, Photo photo, Activity ac) {
        if (internalSelectPhotoUpdater != null) {
            SelectPhotoPicker.PhotoWillSelectReturnType result = internalSelectPhotoUpdater.internalPhotoWillSelect(albumPath, photo);
            if (result == SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                showCannotSelectDialog(result, ac);
            }
            return result;
        }
        return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
    }

    // Each call makes its own one-thread executor, so two calls in a row are not queued behind
    // each other. For example, a group of 12 photos clears with no dialog, while a group of 40 or
    // more shows the fixed dialog.
    public void clearAllSameDateTitlePhotos(String sourceKey, int position) {
        LinkedBlockingQueue<Runnable> tasksQueue = new LinkedBlockingQueue();
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, tasksQueue);
        boolean isSelectAll = true;
        if (this.fragmentList[this.selectedIndex].getItemCountSameDateTitle(sourceKey, position) < THRESHOLD_SHOW_SELECTALL_DIALOG) {
            isSelectAll = false;
        }
        this._asyClearAllSameDateTitleTask = new ClearAllDateTitleTask(isSelectAll, position);
        this._asyClearAllSameDateTitleTask.executeOnExecutor(threadPoolExecutor, new String[]{sourceKey, String.valueOf(position)});
    }

    public void clearPhotoDataSource() {
        if (this.photoDataSource != null) {
            this.photoDataSource.clear();
        }
    }

    // The result is set and finish is requested before the updater is told, and the updater gets
    // this activity plus fpResult. fpResult is null when called without face detection, as in
    // onPhotoIsClicked without an updater.
    public void dismiss(FPFaceResult fpResult) {
        setResult(RESULT_OK);
        finish();
        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.dismissed(this, fpResult);
        }
    }

    // Falls back to Source.Local, after reporting the error, when sourceList is null or
    // selectedIndex is out of range.
    public Source getCurrentSource() {
        Source source = Source.Local;
        try {
            return this.sourceList[this.selectedIndex];
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
            return source;
        }
    }

    // Returns null instead of throwing when lastSelectedIndex does not fit sourceList.
    public Source getLastSource() {
        try {
            return this.sourceList[this.lastSelectedIndex];
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
            return null;
        }
    }

    // Recreates the list if it is null, so callers never receive null.
    public ArrayList<String> getPhotoDataSource() {
        if (this.photoDataSource == null) {
            this.photoDataSource = new ArrayList();
        }
        return this.photoDataSource;
    }

    public SelectPhotoPicker.PickerMode getPickerMode() {
        return this.pickerMode;
    }

    // An empty list triggers a reload from the Local provider, so the reload repeats on every call
    // while the provider returns nothing.
    public ArrayList<Album> getSelectedAlbums() {
        if (this.mSelectedAlbums.size() == 0) {
            loadSelectedAlbums();
        }
        return this.mSelectedAlbums;
    }

    // Page 0 is the Local tab in the built-in order. A preOrderSource can put a different source
    // there.
    public void gotoLocalGallery() {
        NonScrollViewPager pager = (NonScrollViewPager) findViewById(R.id.pager);
        try {
            pager.setCurrentItem(0);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            supportInvalidateOptionsMenu();
        } else {
            invalidateOptionsMenu();
        }
    }

    public void gotoSelectSizePage() {
        doGotoSelectSizePage();
    }

    public void hideProgress() {
        try {
            if (this.dlgProgress != null) {
                this.dlgProgress.dismiss();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    // Creates a fresh fragment for every source and overwrites fragmentList. It pairs each
    // fragment with a provider built from it and records the popup title under the source's
    // unselected icon id. It must run after initSource, because it reads sourceList and ICONS.
    public void initPhotoSource(Bundle savedInstanceState) {
        this.providers = new HashMap();
        if (this._sourceIconTitleMap == null) {
            this._sourceIconTitleMap = new SparseArray();
        }
        for (int i = 0; i < this.sourceList.length; i++) {
            ISelectPhotoInterface iSelectPhotoInterface;
            Source source = this.sourceList[i];
            // The Dropbox source gets the DropBoxSelectPhotoFragment type, and every other source
            // gets SelectPhotoFragmentBase, matching the casts in the provider switch below.
            if (source == Source.Dropbox) {
                iSelectPhotoInterface = DropBoxSelectPhotoFragment.newDropboxInstance(this, source, this.dmDefault);
            } else {
                iSelectPhotoInterface = SelectPhotoFragmentBase.newInstance(this, source, this.dmDefault);
            }
            this.fragmentList[i] = iSelectPhotoInterface;
            IGalleryProvider iGalleryProvider = null;
            switch (source) {
                case Local:
                    iGalleryProvider = new LocalGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], getResources().getString(R.string.TXT_PHOTOS));
                    break;
                case Instagram:
                    iGalleryProvider = new InstagramGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Instagram");
                    break;
                case Flickr:
                    iGalleryProvider = new FlickrGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Flickr");
                    break;
                case Facebook:
                    iGalleryProvider = new FacebookGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    ((FacebookGalleryProvider) iGalleryProvider).init(this, savedInstanceState);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Facebook");
                    break;
                case Picasa:
                    iGalleryProvider = new PicasaGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Picasa");
                    break;
                case Dropbox:
                    iGalleryProvider = new DropboxGalleryProvider((DropBoxSelectPhotoFragment) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Dropbox");
                    break;
                case OneDrive:
                    iGalleryProvider = new OneDriveGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "OneDrive");
                    break;
                case GoogleDrive:
                    iGalleryProvider = new GoogleDriveGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Google Drive");
                    break;
                case Amazon:
                    iGalleryProvider = new CloudDriveGalleryProvider(this, (SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Cloud Drive");
                    break;
                case FreePrints:
                    iGalleryProvider = new FreePrintsGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "FreePrints");
                    break;
                case Verizon:
                    iGalleryProvider = new VerizonGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Verizon");
                    break;
                case SnapFish:
                    iGalleryProvider = new SnapFishGalleryProvider((SelectPhotoFragmentBase) this.fragmentList[i]);
                    this._sourceIconTitleMap.put(this.ICONS[i], "Snapfish");
                    break;
                // A source with no case here still gets a providers entry, mapped to null.
                default:
                    break;
            }
            this.providers.put(source, iGalleryProvider);
        }
        // Album adapters are made for every known source, not only those in sourceList.
        // DropboxListAll gets its own adapter, constructed with Source.Dropbox.
        this.mixRecycleAdapters = new HashMap();
        PhotoAlbumRecycleViewAdapter localAlbumAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Local);
        this.mixRecycleAdapters.put(Source.Local, localAlbumAdapter);
        PhotoAlbumRecycleViewAdapter instagramAlbumAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Instagram);
        this.mixRecycleAdapters.put(Source.Instagram, instagramAlbumAdapter);
        PhotoAlbumRecycleViewAdapter flickrAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Flickr);
        this.mixRecycleAdapters.put(Source.Flickr, flickrAdapter);
        PhotoAlbumRecycleViewAdapter facebookAlbumAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Facebook);
        this.mixRecycleAdapters.put(Source.Facebook, facebookAlbumAdapter);
        PhotoAlbumRecycleViewAdapter picasaAlbumAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Picasa);
        this.mixRecycleAdapters.put(Source.Picasa, picasaAlbumAdapter);
        PhotoAlbumRecycleViewAdapter dropboxAlbumAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox);
        this.mixRecycleAdapters.put(Source.Dropbox, dropboxAlbumAdapter);
        PhotoAlbumRecycleViewAdapter dropboxAlbumAdapter2 = new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox);
        this.mixRecycleAdapters.put(Source.DropboxListAll, dropboxAlbumAdapter2);
        PhotoAlbumRecycleViewAdapter oneDriveAlbumAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.OneDrive);
        this.mixRecycleAdapters.put(Source.OneDrive, oneDriveAlbumAdapter);
        PhotoAlbumRecycleViewAdapter googleDriveAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.GoogleDrive);
        this.mixRecycleAdapters.put(Source.GoogleDrive, googleDriveAdapter);
        PhotoAlbumRecycleViewAdapter cloudDriveAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Amazon);
        this.mixRecycleAdapters.put(Source.Amazon, cloudDriveAdapter);
        PhotoAlbumRecycleViewAdapter FreePrintsAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.FreePrints);
        this.mixRecycleAdapters.put(Source.FreePrints, FreePrintsAdapter);
        PhotoAlbumRecycleViewAdapter verizonAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.Verizon);
        this.mixRecycleAdapters.put(Source.Verizon, verizonAdapter);
        PhotoAlbumRecycleViewAdapter snapFishAdapter = new PhotoAlbumRecycleViewAdapter(this, Source.SnapFish);
        this.mixRecycleAdapters.put(Source.SnapFish, snapFishAdapter);
    }

    // Only Source.Local and Source.Picasa pages are asked. Every other source reports false.
    public boolean isAllSameDateTileSelected(String strTitle) {
        if (this.fragmentList[this.selectedIndex].getSource() == Source.Local || this.fragmentList[this.selectedIndex].getSource() == Source.Picasa) {
            return this.fragmentList[this.selectedIndex].isSameTitleAllSelected(strTitle);
        }
        return false;
    }

    // Compares the default display's current pixel width and height, and equal sides count as
    // portrait. For example, 1920x1080 gives true and 1080x1920 gives false.
    public boolean isLandscape() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;
        Logger2.d("SelectPhotoActivity", "isLandscape--->metrics = (" + w + ", " + h + ")");
        return w > h;
    }

    public boolean isRecentMode() {
        return this.mIsRecentMode;
    }

    // A null photo, or one whose key is not in photoDataSource, reports NONE_SELECTED.
    public BorderImageView.BORDER_IMAGE_STATUS isSelectedPhoto(Photo photo) {
        if (photo == null) {
            return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        String fKey = getDataSourceKeyBySourceType(photo);
        if (getPhotoDataSource().contains(fKey)) {
            return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
        }
        return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
    }

    public boolean isSingleSelectMode() {
        return this.pickerMode == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE;
    }

    public boolean isbEnableSelectAll() {
        return this.bEnableSelectAll;
    }

    // Request 291 goes only to the current fragment, and the method returns. Any other result
    // first goes to the Source.Facebook provider's callbackManager, which therefore must exist.
    // Request 101 then calls loginSuccess on the current page when resultCode is -1 (RESULT_OK),
    // and loginFailed otherwise.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 291) {
            ISelectPhotoInterface frg = this.fragmentList[this.selectedIndex];
            if (frg != null) {
                frg.onActivityResult(requestCode, resultCode, data);
            }
            return;
        }
        ((FacebookGalleryProvider) this.providers.get(Source.Facebook)).callbackManager.onActivityResult(requestCode, resultCode, data);
        if (101 == requestCode) {
            if (-1 == resultCode) {
                this.fragmentList[this.selectedIndex].loginSuccess();
            } else {
                this.fragmentList[this.selectedIndex].loginFailed();
            }
        }
    }

    // The current fragment handles back first; if goBackIfNeeded returns true, the screen stays.
    // Otherwise the activity closes, the last album is saved outside single-choice mode, and the
    // updater is told cancelled. Exceptions go to analytics instead of crashing.
    public void onBackPressed() {
        try {
            ISelectPhotoInterface frg = this.fragmentList[this.selectedIndex];
            if (frg == null) {
                super.onBackPressed();
                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.cancelled();
                    return;
                }
                return;
            } else if (frg.goBackIfNeeded()) {
                return;
            } else {
                super.onBackPressed();
                if (!isSingleSelectMode() && this.mLastAlbumPosition != null) {
                    BaseGalleryProvider.saveAlbumToPersitData(this.mLastAlbumPosition, "LatestAlbum");
                    BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
                    this.mLastAlbumPosition = null;
                }
                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.cancelled();
                    return;
                }
                return;
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    // Requests portrait orientation (constant 1) again on every configuration change.
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Order matters here. Intent extras feed initSource, initSource feeds initPhotoSource, and
    // both feed the pager adapter and the indicator listeners. The saved-album restore runs last,
    // once the fragments exist.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an updater nothing could receive the picks, so the activity closes before
        // building any UI.
        if (internalSelectPhotoUpdater == null) {
            finish();
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The mode arrives as an ordinal int, defaulting to MODE_SELECTPHOTO. setTips does
            // nothing while textViewTip is null.
            setPickerMode(SelectPhotoPicker.PickerMode.valueOf(intent.getIntExtra("mode", SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO.ordinal())));
            setTips(intent.getStringExtra("tips"));
            this.noPNG = intent.getBooleanExtra("noPNG", false);
            this.preOrderSource = intent.getIntArrayExtra("preOrderSource");
        }
        initSource();
        setContentView(R.layout.activity_selectphoto);
        NavigationHelper.CommonSetActionbarIcon(this);
        // The upload scheduler is started each time this screen is created.
        PhotoUploadScheduler.sharedInstance().start();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // The shared progress dialog is created before initPhotoSource and before any task that
        // calls showProgress.
        this.dlgProgress = new ProgressDialog(this);
        initPhotoSource(savedInstanceState);
        PhotoServicesAdapter mAdapter = new PhotoServicesAdapter(getSupportFragmentManager());
        NonScrollViewPager pager = (NonScrollViewPager) findViewById(R.id.pager);
        pager.setAdapter(mAdapter);
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override public void transformPage(View page, float position) {
                // The condition reduces to position exactly 0 or exactly 1. The settled page stays
                // opaque and every page mid-swipe, for example at position 0.4, is invisible, so
                // pages swap without a visible slide.
                if (((double) position) >= -1.0d && position >= 0.0f && (position == 0.0f || (((double) position) >= 1.0d && position == 1.0f))) {
                    page.setAlpha(1.0f);
                } else {
                    page.setAlpha(0.0f);
                }
            }
        });
        this.mIndicator = (FPTabPageIndicator) findViewById(R.id.indicator);
        this.mIndicator.setOnEndScrollListener(new FPTabPageIndicator.a_2() {
            public void onEndScroll(FPTabPageIndicator view, int pos) {
                // getCurrentLeftPos(1) serves as the width of one tab.
                int subWidth = view.getCurrentLeftPos(1);
                for (int i = 0; i < SelectPhotoActivity.this.ICONS.length; i++) {
                    // The first tab whose left edge lies within half a tab of the end-scroll
                    // position becomes _scrolledPos. The strip then snaps to that tab if the tabs
                    // from it to the end still overrun the screen width by at least 10 px.
                    if (Math.abs(view.getCurrentLeftPos(i) - pos) <= subWidth / 2) {
                        SelectPhotoActivity.this._scrolledPos = i;
                        DisplayMetrics dm = new DisplayMetrics();
                        SelectPhotoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Example: 11 icons, 200 px tabs, tab 3 matched, screen 1080 px wide.
                        // (11-3-1)*200 + 100 - 1080 = 420, which is at least 10, so the strip
                        // snaps to tab 3.
                        int maxWidth = ((((SelectPhotoActivity.this.ICONS.length - SelectPhotoActivity.this._scrolledPos) - 1) * subWidth) + (subWidth / 2)) - (SelectPhotoActivity.this.isLandscape() ? dm.heightPixels : dm.widthPixels);
                        if (maxWidth >= 10) {
                            final int index = i;
                            SelectPhotoActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    SelectPhotoActivity.this.mIndicator.smoothScrollTo(SelectPhotoActivity.this.mIndicator.getCurrentLeftPos(index), 0);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
            }
        });
        // Tapping the already-selected tab sends its fragment back to its root view.
        this.mIndicator.setOnTabReselectedListener(new IconTitlePageIndicator.c_2() {
            public void onTabReselected(int position) {
                if (position == SelectPhotoActivity.this.selectedIndex) {
                    ISelectPhotoInterface frg = SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex];
                    if (frg != null) {
                        frg.goBackToRoot();
                    }
                }
            }
        });
        this.mIndicator.setViewPager(pager);
        // Starts on the first tab. Page changes and the saved-album restore move it later.
        this.selectedIndex = 0;
        this.mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                // A tab other than the first while offline shows a toast and still moves
                // selectedIndex to it. 100 ms later the pager is sent back to page 0, which fires
                // this listener again for position 0.
                if (position != 0 && !AndroidUtils.isNetworkAvailable(SelectPhotoActivity.this)) {
                    CustomToast.makeText(SelectPhotoActivity.this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                    if (SelectPhotoActivity.this.selectedIndex != position) {
                        SelectPhotoActivity.this.selectedIndex = position;
                        try {
                            TrackerHelper.sendView(SelectPhotoActivity.this, "Select " + SelectPhotoActivity.this.fragmentList[SelectPhotoActivity.this.selectedIndex].getSource().name() + " Photos");
                        } catch (Exception e) {
                            ErrorReporter.log(FBYActivity.TAG, e.toString());
                        }
                        SelectPhotoActivity.this.mIndicator.notifyDataSetChanged();
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                SelectPhotoActivity.this.gotoLocalGallery();
                            } catch (Exception e) {
                                ErrorReporter.error(e.toString());
                            }
                        }
                    }, 100);
                    return;
                } else if (SelectPhotoActivity.this.selectedIndex != position) {
                    // Changing tabs hides the soft keyboard of the focused view, using flag 2
                    // (HIDE_NOT_ALWAYS).
                    InputMethodManager imm = (InputMethodManager) SelectPhotoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View v = SelectPhotoActivity.this.getCurrentFocus();
                    if (v != null) {
                        IBinder windowToken = v.getWindowToken();
                        if (windowToken != null && imm != null) {
                            imm.hideSoftInputFromWindow(windowToken, 2);
                        }
                    }
                }
                ISelectPhotoInterface frg = SelectPhotoActivity.this.fragmentList[position];
                if (frg != null) {
                    // Arguments are filled only when missing, as in getItem. Dropbox and
                    // DropboxListAll pages use the Dropbox fragment type.
                    if (frg.getSource() != Source.Dropbox && frg.getSource() != Source.DropboxListAll) {
                        SelectPhotoFragmentBase f = (SelectPhotoFragmentBase) frg;
                        if (f.getArguments() == null) {
                            Bundle args = new Bundle();
                            args.putBoolean("noPNG", SelectPhotoActivity.this.noPNG);
                            f.setArguments(args);
                        }
                    } else {
                        DropBoxSelectPhotoFragment f = (DropBoxSelectPhotoFragment) frg;
                        if (f.getArguments() == null) {
                            Bundle args = new Bundle();
                            args.putBoolean("noPNG", SelectPhotoActivity.this.noPNG);
                            f.setArguments(args);
                        }
                    }
                    // The Local page rebuilds its grid source; every other page gets
                    // onPageScrolled.
                    if (SelectPhotoActivity.this.sourceList[position] != Source.Local) {
                        frg.onPageScrolled();
                    } else {
                        frg.setupGridSource(false);
                    }
                    SelectPhotoActivity.this.selectedIndex = position;
                    try {
                        TrackerHelper.sendView(SelectPhotoActivity.this, "Select " + frg.getSource().name() + " Photos");
                    } catch (Exception e) {
                        ErrorReporter.log(FBYActivity.TAG, e.toString());
                    }
                    SelectPhotoActivity.this.mIndicator.notifyDataSetChanged();
                }
                // Sets the matched label tab's title to black while it is selected.
                if (position == SelectPhotoActivity.this.mIndexOfGooglePhoto) {
                    TextView titleV = SelectPhotoActivity.this.mIndicator.getTextViewByIndex(position);
                    if (titleV != null) {
                        titleV.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
                    }
                }
                // Centres the strip on the chosen tab. Example with _displayCount 5 (half is 2)
                // and 11 icons: position 0 gives 0; position 8 gives 11-5 = 6, since 8+2 is at
                // least 10; position 4 gives 4-2 = 2; position 1 gives 0, since 1-2 is negative.
                if (position == 0) {
                    SelectPhotoActivity.this._scrolledPos = 0;
                } else if ((SelectPhotoActivity.this._displayCount / 2) + position >= SelectPhotoActivity.this.ICONS.length - 1) {
                    SelectPhotoActivity.this._scrolledPos = SelectPhotoActivity.this.ICONS.length - SelectPhotoActivity.this._displayCount;
                } else if ((SelectPhotoActivity.this._displayCount / 2) + position < SelectPhotoActivity.this.ICONS.length - 1) {
                    if (position - (SelectPhotoActivity.this._displayCount / 2) >= 0) {
                        SelectPhotoActivity.this._scrolledPos = position - (SelectPhotoActivity.this._displayCount / 2);
                    } else {
                        SelectPhotoActivity.this._scrolledPos = 0;
                    }
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    SelectPhotoActivity.this.supportInvalidateOptionsMenu();
                } else {
                    SelectPhotoActivity.this.invalidateOptionsMenu();
                }
                // Scrolls the strip so that tab _scrolledPos sits at its left edge.
                SelectPhotoActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        SelectPhotoActivity.this.mIndicator.smoothScrollTo(SelectPhotoActivity.this.mIndicator.getCurrentLeftPos(SelectPhotoActivity.this._scrolledPos), 0);
                    }
                });
            }

            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the matched label tab's title black while the pager scrolls across it.
                if (position == SelectPhotoActivity.this.mIndexOfGooglePhoto) {
                    TextView titleV = SelectPhotoActivity.this.mIndicator.getTextViewByIndex(position);
                    if (titleV != null) {
                        titleV.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
                    }
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs on the first layout only, since it removes itself. It finds the tab titled with the
        // label below, sets that title's size to getTextSize() - 1 and stores its index. It then
        // widens each tab so that the screen shows whole tabs plus part of one.
        this.mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (SelectPhotoActivity.this.mIndicator != null) {
                    SelectPhotoActivity.this.mIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    boolean bLandsecape = SelectPhotoActivity.this.isLandscape();
                    DisplayMetrics dm = new DisplayMetrics();
                    SelectPhotoActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int iCurrentW = dm.widthPixels;
                    if (bLandsecape) {
                        iCurrentW = dm.heightPixels;
                    }
                    for (int i = 0; i < SelectPhotoActivity.this.ICONS.length; i++) {
                        TextView titleV = SelectPhotoActivity.this.mIndicator.getTextViewByIndex(i);
                        if (titleV != null && titleV.getText().toString().equalsIgnoreCase("google photos")) {
                            titleV.setTextSize(titleV.getTextSize() - 1.0f);
                            SelectPhotoActivity.this.mIndexOfGooglePhoto = i;
                            break;
                        }
                    }
                    int subWidth = SelectPhotoActivity.this.mIndicator.getCurrentLeftPos(1);
                    // A zero tab width skips the resize.
                    if (subWidth != 0) {
                        int maxCount = iCurrentW / subWidth;
                        int center = iCurrentW % subWidth;
                        // Example: screen 1080 px, tab 200 px, 11 icons. maxCount is 5 and the
                        // remainder 80 is under 100, so the width becomes 1080 / 5.5 = 196 and
                        // then 196 * 1.2 = 235. If the remainder is at least half a tab, or all
                        // icons fit, only the 1.2 factor applies: 200 becomes 240.
                        subWidth = (int) (1.2d * ((double) ((maxCount >= SelectPhotoActivity.this.ICONS.length || center >= subWidth / 2) ? subWidth : (int) (((double) iCurrentW) / (((double) maxCount) + 0.5d)))));
                        SelectPhotoActivity.this.mIndicator.SetSubTabWidth(subWidth);
                        SelectPhotoActivity.this.mIndicator.notifyDataSetChanged();
                    }
                }
            }
        });
        // The overflow button is shown only when there are more tabs than _displayCount and
        // _displayOverflow is true. For example, with 11 icons and 5 shown, the button is visible.
        if (this.ICONS.length - this._displayCount <= 0 || !this._displayOverflow) {
            findViewById(R.id.indicator_overflow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.indicator_overflow).setOnClickListener(new View.OnClickListener() {
                // Lists in a popup the icons outside the window that starts at _scrolledPos and
                // spans _displayCount tabs. For example, with 11 icons and _scrolledPos 2, the
                // popup lists tabs 0, 1 and 7 to 10, six items.
                @SuppressLint({ "UseSparseArrays" }) public void onClick(final View v) {
                    try {
                        // The button is disabled while the popup is built and enabled again after
                        // show.
                        v.setEnabled(false);
                        int iconLen = SelectPhotoActivity.this.ICONS.length;
                        List<Integer> list = new ArrayList();
                        // Taken only when _scrolledPos + _displayCount - 1 exceeds the icon count.
                        // It then lists the first iconLen - _displayCount icons.
                        if (SelectPhotoActivity.this._scrolledPos + SelectPhotoActivity.this._displayCount - 1 > iconLen) {
                            for (int i = 0; i < iconLen - SelectPhotoActivity.this._displayCount; i++) {
                                list.add(Integer.valueOf(SelectPhotoActivity.this.ICONS[i]));
                            }
                        } else {
                            for (int i = 0; i < SelectPhotoActivity.this._scrolledPos; i++) {
                                list.add(Integer.valueOf(SelectPhotoActivity.this.ICONS[i]));
                            }
                            for (int i = SelectPhotoActivity.this._scrolledPos + SelectPhotoActivity.this._displayCount; i < iconLen; i++) {
                                list.add(Integer.valueOf(SelectPhotoActivity.this.ICONS[i]));
                            }
                        }
                        final PopupMenu popup = new PopupMenu(SelectPhotoActivity.this, v);
                        Menu menu = popup.getMenu();
                        menu.clear();
                        for (int i = 0; i < list.size(); i++) {
                            // The item id is the icon drawable id, which the click handler maps
                            // back to a tab by searching ICONS. The title is looked up under the
                            // same id. Flag 2 is SHOW_AS_ACTION_ALWAYS.
                            MenuItem item = menu.add(0, list.get(i).intValue(), 0, list.get(i).intValue());
                            item.setIcon(list.get(i).intValue());
                            item.setTitle(SelectPhotoActivity.this._sourceIconTitleMap.get(list.get(i).intValue()));
                            item.setShowAsActionFlags(2);
                        }
                        // Force the popup menu to show the item icons
                        try {
                            // Finds the field named mPopup on the popup's class and calls
                            // setForceShowIcon(true) on it by reflection. If either lookup fails,
                            // the exception is printed and the popup shows without icons.
                            Field[] fields = popup.getClass().getDeclaredFields();
                            int length = fields.length;
                            for (int i = 0; i < length; i++) {
                                Field field = fields[i];
                                if ("mPopup".equals(field.getName())) {
                                    field.setAccessible(true);
                                    Object menuPopupHelper = field.get(popup);
                                    Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", new Class[]{Boolean.TYPE}).invoke(menuPopupHelper, new Object[]{Boolean.valueOf(true)});
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int selectedPos = 0;
                                // A linear search for the tapped icon id; without a match,
                                // selectedPos ends at ICONS.length.
                                while (selectedPos < SelectPhotoActivity.this.ICONS.length && SelectPhotoActivity.this.ICONS[selectedPos] != item.getItemId()) {
                                    selectedPos++;
                                }
                                FPTabPageIndicator indicator = (FPTabPageIndicator) SelectPhotoActivity.this.findViewById(R.id.indicator);
                                if (indicator != null) {
                                    indicator.setCurrentItem(selectedPos);
                                }
                                // Uses the same centring as onPageSelected, except that a start of
                                // exactly 0 (selectedPos - half == 0) takes the 0 branch, which
                                // gives the same result.
                                if (selectedPos == 0) {
                                    SelectPhotoActivity.this._scrolledPos = 0;
                                } else if ((SelectPhotoActivity.this._displayCount / 2) + selectedPos >= SelectPhotoActivity.this.ICONS.length - 1) {
                                    SelectPhotoActivity.this._scrolledPos = SelectPhotoActivity.this.ICONS.length - SelectPhotoActivity.this._displayCount;
                                } else if ((SelectPhotoActivity.this._displayCount / 2) + selectedPos < SelectPhotoActivity.this.ICONS.length - 1) {
                                    if (selectedPos - (SelectPhotoActivity.this._displayCount / 2) <= 0) {
                                        SelectPhotoActivity.this._scrolledPos = 0;
                                    } else {
                                        SelectPhotoActivity.this._scrolledPos = selectedPos - (SelectPhotoActivity.this._displayCount / 2);
                                    }
                                }
                                popup.dismiss();
                                // Returning false leaves the event unconsumed. The popup has
                                // already been dismissed.
                                return false;
                            }
                        });
                        v.setEnabled(true);
                    } catch (Exception e) {
                        ErrorReporter.error(e.toString());
                    }
                }
            });
        }
        // Restores lastSelectedIndex when a retained Integer exists.
        if (getLastCustomNonConfigurationInstance() != null) {
            this.lastSelectedIndex = ((Integer) getLastCustomNonConfigurationInstance()).intValue();
        }
        // When the first shown tab is the FreePrints source and the updater supplies a fake album,
        // the page opens that album directly.
        if (getCurrentSource() == Source.FreePrints && internalSelectPhotoUpdater != null && internalSelectPhotoUpdater.getFakeAlbum() != null) {
            this.fragmentList[this.selectedIndex].gotoAlbum(internalSelectPhotoUpdater.getFakeAlbum());
        }
        // mIsRecentMode starts true, so this always runs. Recent mode is off for an empty or
        // missing cart list and on otherwise.
        if (this.mIsRecentMode) {
            List<Cart.CartItem> items = Cart.getInstance().getItems();
            if (items == null || items.size() == 0) {
                setRecentMode(false);
            } else if (items != null && items.size() > 0) {
                setRecentMode(true);
            }
        }
        // Both branches load the saved latest album in the same way. With none saved, onCreate
        // ends here and the first tab stays selected. A DropboxListAll album maps to the Dropbox
        // tab.
        if (isSingleSelectMode()) {
            this.mLatestAlbum = BaseGalleryProvider.getLatestAlbum();
            if (this.mLatestAlbum == null) {
                return;
            }
            if (this.mLatestAlbum.from != Source.DropboxListAll) {
                this.mLatestSource = this.mLatestAlbum.from;
            } else {
                this.mLatestSource = Source.Dropbox;
            }
        } else {
            this.mLatestAlbum = BaseGalleryProvider.getLatestAlbum();
            if (this.mLatestAlbum == null) {
                return;
            }
            if (this.mLatestAlbum.from != Source.DropboxListAll) {
                this.mLatestSource = this.mLatestAlbum.from;
            } else {
                this.mLatestSource = Source.Dropbox;
            }
        }
        // Hands the restored album to the Local page and to the page of its source.
        setPreviousSourceLocation(this.mLatestSource, this.mLatestAlbum);
    }

    // Outside single-choice mode it adds the Next item, with the continue text in the FR region.
    // Below API 11, group 3 is disabled when a fullscreen-preview item exists and select-all is
    // off or the album has no photos. An empty fragment slot returns true without calling super.
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean selectionExist;
        getPhotoDataSource().size();
        if (!isSingleSelectMode()) {
            int i;
            if (RegionConfig.isFR()) {
                i = R.string.commmon_continue;
            } else {
                i = R.string.TXT_NEXT;
            }
            NavigationHelper.CommonMenuCreation(menu, i, -1);
        }
        boolean bFind = false;
        for (int idx = 0; idx < menu.size(); idx++) {
            if (menu.getItem(idx).getItemId() == R.string.TXT_FULLSCREEN_PREVIEW) {
                bFind = true;
            }
        }
        if (this.fragmentList == null || this.fragmentList[this.selectedIndex] != null) {
            if (!(this.bEnableSelectAll && this.fragmentList != null && this.fragmentList[this.selectedIndex].IsCurAlbumExistPhotos()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && bFind) {
                menu.setGroupEnabled(3, false);
            }
            if (isSingleSelectMode()) {
                selectionExist = super.onCreateOptionsMenu(menu);
            } else {
                selectionExist = super.onCreateOptionsMenu(menu);
            }
            return selectionExist;
        }
        return true;
    }

    // Cancels the select-all, clear-all and same-date clear tasks, which interrupts their threads.
    // It drops the restore receiver, clears the image memory cache and saves the last album
    // outside single-choice mode.
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (this._asyClearAllTask != null) {
                this._asyClearAllTask.cancel(true);
            }
            if (this._asySelectAllTask != null) {
                this._asySelectAllTask.cancel(true);
            }
            if (this._asyClearAllSameDateTitleTask != null) {
                this._asyClearAllSameDateTitleTask.cancel(true);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mSaveOrderLoadFinishedReceiver);
            ImageLoader.getInstance().clearMemoryCache();
            if (!(isSingleSelectMode() || this.mLastAlbumPosition == null)) {
                BaseGalleryProvider.saveAlbumToPersitData(this.mLastAlbumPosition, "LatestAlbum");
                BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
            }
        } catch (Exception e) {
            ErrorReporter.log(TAG, e.toString());
        }
        // Fragment release runs outside the try, so an earlier failure does not skip it.
        // fragmentList is set to null only after every fragment has been released.
        ISelectPhotoInterface[] fragmentListCopy = this.fragmentList;
        int i = 0;
        int length = fragmentListCopy.length;
        while (i < length) {
            ISelectPhotoInterface frg = fragmentListCopy[i];
            if (frg != null) {
                frg.release();
            }
            i++;
        }
        hideProgress();
        try {
            if (this.pb != null && this.pb.isShowing()) {
                this.pb.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.fragmentList = null;
        System.gc();
    }

    // Stores the new intent for later getIntent calls. The extras read in onCreate are not read
    // again.
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    // An empty selection shows a toast, and only MODE_SELECTPHOTO continues. The overlay path
    // stops here without moving on. Otherwise, if config is not ready, it is fetched and
    // priceReadyNow resumes the flow; with a network connection the screen moves on. Example: 8
    // photos, a remind flag set, no earlier order and the overlay unseen → overlay plus tracking
    // call, and the screen stays.
    public void onNextPressed() {
        int nSelectedCount = getPhotoDataSource().size();
        if (nSelectedCount <= 0) {
            CustomToast.makeText(this, R.string.select_photos_to_continue, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean bCanshow;
        if (getPickerMode() != SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO) {
            return;
        }
        if (RemoteConfig.getRemind10PhotosDeeplink() || RemoteConfig.getRemind10PhotosServer()) {
            bCanshow = true;
        } else {
            bCanshow = false;
        }
        // Only the first positive count is stored. Later presses leave it unchanged.
        if (Cart.getInstance().getInitialSelectPhotoCount() <= 0) {
            Cart.getInstance().setInitialSelectPhotoCount(nSelectedCount);
        }
        // The overlay is shown at most once, since the cart flag is set right after showing it,
        // and only for 10 or fewer photos.
        if (bCanshow && TextUtils.isEmpty(Account.getLastOrderNo()) && !Cart.getInstance().isSelectPhotoOverlayShown() && nSelectedCount <= 10) {
            new PromoOverlayDialog(this) {
                protected String getUrl() {
                    return ServerUrls.urlSelectPhotoOverlay();
                }
            }.show();
            Cart.getInstance().setSelectPhotoOverlayShown(true);
            FreePrintsAPI.getsInstance().trackGetSelectPhotoNumbers(nSelectedCount, "select_photo", new FreePrintsAPI.APICallBack() {
                public void onSuccess(JSONObject result) {
                    Logger2.d("trackGetSelectPhotoNumbers-onSuccess", result != null ? result.toString() : "");
                }

                public void onFailed(JSONObject result) {
                    Logger2.d("trackGetSelectPhotoNumbers-onFailed", result != null ? result.toString() : "");
                }
            });
        } else if (!RemoteConfig.isReady()) {
            showProgress(RegionConfig.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            RemoteConfig.update(this);
        } else if (AndroidUtils.isNetworkAvailable(this)) {
            // The Dropbox thumbnail cacher is shut down before leaving the picker.
            DropboxThumbnailCacher.sharedController().ShutDown();
            goNextActivity();
        } else {
            CustomToast.makeText(this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    // Returns true for every item, so none falls through to the framework handling.
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            onNextPressed();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    // Mirrors onResume: it stops observing and unregisters the connectivity receiver. If
    // unregistering fails, for example because the receiver was never registered, the error is
    // only printed.
    protected void onPause() {
        super.onPause();
        if (this.m_connectReceiver != null) {
            this.m_connectReceiver.getObservable().deleteObserver(this);
            try {
                unregisterReceiver(this.m_connectReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        unregisterPromoOverlayReceiver();
    }

    // In multi-select mode a tap toggles the photo's key, subject to the updater's verdict. In
    // single-choice mode a vetted tap replaces the selection, waits for face detection and then
    // closes the picker. The returned status tells the grid how to draw the border.
    public BorderImageView.BORDER_IMAGE_STATUS onPhotoIsClicked(final String albumPath, final Photo photo, Album currentAlbum) {
        if (!isSingleSelectMode()) {
            BorderImageView.BORDER_IMAGE_STATUS imagestatus = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
            if (photo == null) {
                return imagestatus;
            }
            final String fKey = getDataSourceKeyBySourceType(photo);
            // An already-selected photo is removed and the updater is told. The status is read
            // again afterwards, so it is NONE_SELECTED unless the key was stored twice.
            if (getPhotoDataSource().contains(fKey)) {
                getPhotoDataSource().remove(fKey);
                if (internalSelectPhotoUpdater != null) {
                    internalSelectPhotoUpdater.internalPhotoUnselected(albumPath, photo, currentAlbum);
                }
                return isSelectedPhoto(photo);
            } else if (internalSelectPhotoUpdater != null) {
                SelectPhotoPicker.PhotoWillSelectReturnType result = checkPhotoAddValid(albumPath, photo, this);
                if (result.isSelectable()) {
                    getPhotoDataSource().add(fKey);
                    imagestatus = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                    internalSelectPhotoUpdater.internalPhotoSelected(albumPath, photo, null);
                } else if (result == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                    showConfirmDialog(result, this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SelectPhotoActivity.this.getPhotoDataSource().add(fKey);
                            SelectPhotoActivity.internalSelectPhotoUpdater.internalPhotoSelected(albumPath, photo, null);
                            // The refresh looks up the adapter by photo.from, so that source needs
                            // an entry in mixRecycleAdapters.
                            SelectPhotoActivity.this.mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
                            SelectPhotoActivity.this.updateTitleText();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SelectPhotoActivity.this.onNextPressed();
                        }
                    });
                }
                return imagestatus;
            } else {
                // Without an updater every tap on an unselected photo selects it.
                getPhotoDataSource().add(fKey);
                return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
            }
        } else if (photo == null) {
            return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        } else {
            // Single-choice: the updater must allow the pick, otherwise NONE_SELECTED is returned
            // and nothing changes.
            if (internalSelectPhotoUpdater != null) {
                if (!checkPhotoAddValid(albumPath, photo, this).isSelectable()) {
                    return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                }
                if (!isFinishing()) {
                    try {
                        // Any earlier loading dialog is closed first, so only one is ever showing.
                        if (this.pb != null && this.pb.isShowing()) {
                            this.pb.dismiss();
                        }
                        this.pb = new ProgressDialog(this);
                        this.pb.setMessage(RegionConfig.getString(R.string.TXT_LOADING));
                        this.pb.setCancelable(false);
                        this.pb.setCanceledOnTouchOutside(false);
                        this.pb.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                clearPhotoDataSource();
                // Here the key is photo.path for every source, not the per-source key.
                getPhotoDataSource().add(photo.path);
                doFaceDetect(photo, new FaceDetectListener() {
                    public void onPostFaceDetect(FPFaceResult result) {
                        // The updater gets the face result before the activity dismisses with that
                        // same result.
                        SelectPhotoActivity.internalSelectPhotoUpdater.internalPhotoSelected(albumPath, photo, result);
                        SelectPhotoActivity.this.dismiss(result);
                        if (!SelectPhotoActivity.this.isFinishing() && SelectPhotoActivity.this.pb != null) {
                            SelectPhotoActivity.this.pb.dismiss();
                        }
                    }
                });
            } else {
                // Without an updater the picker closes at once, with no face result.
                dismiss(null);
            }
            // PAGE_SELECTED is returned at once, even though dismissal waits for detection.
            return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
        }
    }

    // Returns true only when the key was present and has been removed. The updater is told only in
    // that case.
    public boolean onPhotoIsUnselected(String albumPath, Photo photo, Album currentAlbum) {
        if (photo == null) {
            return false;
        }
        String fKey = getDataSourceKeyBySourceType(photo);
        if (!getPhotoDataSource().contains(fKey)) {
            return false;
        }
        getPhotoDataSource().remove(fKey);
        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.internalPhotoUnselected(albumPath, photo, currentAlbum);
        }
        return true;
    }

    // Adds the key at most once, but tells the updater even when the key was already there.
    public void onPhotoSelected(String albumPath, Photo photo) {
        if (photo == null) {
            return;
        }
        String fKey = getDataSourceKeyBySourceType(photo);
        if (!getPhotoDataSource().contains(fKey)) {
            getPhotoDataSource().add(fKey);
        }
        if (internalSelectPhotoUpdater != null) {
            internalSelectPhotoUpdater.internalPhotoSelected(albumPath, photo, null);
        }
    }

    protected void onResume() {
        super.onResume();
        this.needorceRefresh = true;
        if (RemoteConfig.isReady()) {
            hideProgress();
        }
        // Uses the updater without a null check, relying on the guard in onCreate.
        if (this.pickerMode == SelectPhotoPicker.PickerMode.MODE_SELECTPHOTO && internalSelectPhotoUpdater.getPreviewList() != null) {
            this.photoDataSource = internalSelectPhotoUpdater.getPreviewList();
        }
        updateTitleText();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            supportInvalidateOptionsMenu();
        } else {
            invalidateOptionsMenu();
        }
        // Four screen views are reported each time the screen resumes.
        TrackerHelper.sendTaplyticsView(this, "CreatePrint-SelectPhoto");
        TrackerHelper.sendView(this, "sc_select_photos");
        TrackerHelper.sendView(this, "and_select_photos");
        TrackerHelper.sendView(this, "com_select_photos");
        if (this.m_connectReceiver != null) {
            this.m_connectReceiver.getObservable().addObserver(this);
            // Registration here is undone in onPause, so connectivity updates arrive only while
            // the screen is in the foreground.
            registerReceiver(this.m_connectReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        StartActivity.isWelcomeShowing = false;
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoOverlayReceiver();
        // If the cart is still loading, a blocking dialog waits for the save_order_load_finished
        // broadcast.
        if (CartLoader.getInstance().isLoading()) {
            startWaitResotre();
        }
    }

    // Failures while saving instance state are reported rather than crashing.
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    // Each call gets a fresh one-thread executor. The handle is kept so that onDestroy can cancel
    // the task.
    public void onSelectAllClicked() {
        LinkedBlockingQueue<Runnable> tasksQueue = new LinkedBlockingQueue();
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, tasksQueue);
        this._asySelectAllTask = new SelectAllTask();
        this._asySelectAllTask.executeOnExecutor(threadPoolExecutor, new String[0]);
    }

    public void onSelectAllSameDateTitle(String titleString, int position) {
        LinkedBlockingQueue<Runnable> tasksQueue = new LinkedBlockingQueue();
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, tasksQueue);
        boolean isSelectAll = true;
        // For example, a group of 25 photos is selected with no dialog, while 40 or more shows the
        // cancelable dialog.
        if (this.fragmentList[this.selectedIndex].getItemCountSameDateTitle(titleString, position) < THRESHOLD_SHOW_SELECTALL_DIALOG) {
            isSelectAll = false;
        }
        this._asySelectAllSameDateTitleTask = new SelectAllSameDateTitleTask(isSelectAll);
        this._asySelectAllSameDateTitleTask.executeOnExecutor(threadPoolExecutor, new String[]{titleString});
    }

    protected void onStop() {
        super.onStop();
        // Clears SelectPhotoPicker's shown flag each time this screen stops, whether or not it is
        // finishing.
        if (SelectPhotoPicker.isShown()) {
            SelectPhotoPicker.resetIsShown();
        }
    }

    // PriceListener callback. After 300 ms on the UI handler it closes the dialog. If config is
    // ready it shuts down the Dropbox cacher and calls goNextActivity; otherwise it offers a retry
    // through onGetPriceFailed. Unlike onNextPressed, it does not check the network first.
    public void priceReadyNow() {
        try {
            final Runnable runnable = new Runnable() {
                public void run() {
                    SelectPhotoActivity.this.hideProgress();
                    if (RemoteConfig.isReady()) {
                        DropboxThumbnailCacher.sharedController().ShutDown();
                        SelectPhotoActivity.this.goNextActivity();
                        return;
                    }
                    SelectPhotoActivity.this.onGetPriceFailed();
                }
            };
            this.handler.postDelayed(runnable, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same pattern as onSelectAllClicked: a one-thread executor per call, with the handle kept for
    // onDestroy.
    public void setClearAllPhotos() {
        LinkedBlockingQueue<Runnable> tasksQueue = new LinkedBlockingQueue();
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, tasksQueue);
        this._asyClearAllTask = new ClearAllTask();
        this._asyClearAllTask.executeOnExecutor(threadPoolExecutor, new String[0]);
    }

    public void setLatestPosition(Album mLastAlbumPosition) {
        this.mLastAlbumPosition = mLastAlbumPosition;
    }

    // Applies one thumbnail size to every adapter. A missing adapter, or a null map before
    // initPhotoSource, throws NullPointerException; it is logged and the remaining adapters are
    // skipped.
    public void setPhotoSourceSize(int width, int height) {
        try {
            this.mixRecycleAdapters.get(Source.Local).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.Facebook).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.Picasa).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.Instagram).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.Flickr).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.Dropbox).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.DropboxListAll).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.OneDrive).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.GoogleDrive).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.Amazon).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.FreePrints).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.Verizon).setupImageSize(width, height);
            this.mixRecycleAdapters.get(Source.SnapFish).setupImageSize(width, height);
        } catch (NullPointerException e) {
            ErrorReporter.log(TAG, e.toString());
        }
    }

    public void setPickerMode(SelectPhotoPicker.PickerMode mode) {
        this.pickerMode = mode;
    }

    // Stores the album and source, then calls every Local page and the first page whose source
    // matches. When source is Local, that page receives the call from both loops.
    public void setPreviousSourceLocation(Source source, Album xalbum) {
        this.mLatestAlbum = xalbum;
        this.mLatestSource = source;
        for (int i = 0; i < this.sourceList.length; i++) {
            if (this.sourceList[i] == Source.Local) {
                this.fragmentList[i].setPreviousSourceLocation(source, xalbum);
            }
        }
        int i = 0;
        while (i < this.sourceList.length) {
            if (this.sourceList[i] != source) {
                i++;
            } else {
                this.fragmentList[i].setPreviousSourceLocation(source, xalbum);
                return;
            }
        }
    }

    public void setRecentMode(boolean isRecentMode) {
        this.mIsRecentMode = isRecentMode;
    }

    public void setSelectAllPhotos() {
        onSelectAllClicked();
    }

    // Does nothing while the tip view is null. A null text hides the tip, and any other text shows
    // it.
    public void setTips(String tips) {
        if (this.textViewTip == null) {
            return;
        }
        if (tips != null) {
            this.textViewTip.setText(tips);
            this.textViewTip.setVisibility(View.VISIBLE);
            return;
        }
        this.textViewTip.setVisibility(View.GONE);
    }

    public void setenableSelectAll(boolean bSelectAll) {
        this.bEnableSelectAll = bSelectAll;
    }

    // Shows dialogMessage with a single OK button that only closes the dialog. It is built through
    // the app's postInMainQuery.
    public void showCannotSelectDialog(SelectPhotoPicker.PhotoWillSelectReturnType result, Activity a) {
        final SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelectReturnType = result;
        final Activity activity = a;
        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (photoWillSelectReturnType.dialogTitle != null) {
                    builder.setMessage(photoWillSelectReturnType.dialogTitle);
                }
                builder.setMessage(photoWillSelectReturnType.dialogMessage);
                builder.setNegativeButton("OK", null);
                builder.create().show();
            }
        });
    }

    // Does nothing once the activity is finishing. The same dialog is retitled each time, so a
    // later caller replaces an earlier caller's text.
    public void showProgress(String title, String msg) {
        if (!isFinishing()) {
            try {
                this.dlgProgress.setTitle(title);
                this.dlgProgress.setMessage(msg);
                this.dlgProgress.show();
            } catch (Exception e) {
                ErrorReporter.error(e.toString());
            }
        }
    }

    // Unregistering and then registering leaves exactly one registration, however often onResume
    // calls this. The dialog cannot be cancelled; the broadcast receiver closes it.
    public void startWaitResotre() {
        try {
            showProgress(RegionConfig.getString(R.string.TXT_LOADING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
            this.dlgProgress.setCancelable(false);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mSaveOrderLoadFinishedReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(this.mSaveOrderLoadFinishedReceiver, new IntentFilter("save_order_load_finished"));
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    // Observer callback from the connectivity receiver. When the network is lost, the current page
    // hides its progress, and any page other than Source.Local also shows a long network toast. A
    // connection coming back does nothing here.
    public void update(Observable observable, Object data) {
        try {
            if (!AndroidUtils.isNetworkAvailable(this)) {
                ISelectPhotoInterface frg = this.fragmentList[this.selectedIndex];
                if (frg != null) {
                    frg.hideProgress();
                    if (frg.getSource() != Source.Local) {
                        CustomToast.makeText(this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    public void updateTitleText() {
        try {
            int totalPhoto = getPhotoDataSource().size();
            // Zero selections or single-choice mode show the plain title. Otherwise the count is
            // formatted into the title, and the plural suffix is appended for counts above 1. For
            // example, 3 photos get the suffix and 1 photo does not.
            if (totalPhoto == 0 || this.pickerMode == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {
                setTitle(R.string.TXT_SELECT_PHOTOS_TITLE);
                return;
            }
            setTitle(new StringBuilder(String.valueOf(String.format(RegionConfig.getString(R.string.TXT_SELECT_COUNT_TITLE), new Object[]{Integer.valueOf(totalPhoto)}))).append(totalPhoto > 1 ? RegionConfig.getString(R.string.TXT_SELECT_COUNT_TITLE_2) : "").toString());
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }
}
