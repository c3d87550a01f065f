/*
 * Shows one album's photos in a grid of square cells and opens a full-screen browser when a photo
 * is tapped. onCreateView sizes the grid from the screen width. If the host's gallery provider is
 * already logged in, it enumerates that album's photos; otherwise it starts login, and
 * loginSuccess later switches to album listing. The provider returns results through the
 * IGalleryReceiver callbacks, which fill the host's adapters and toggle the progress bar and the
 * empty-state view. Source, view state and album are kept in fields, saved as ordinals and a
 * serializable in onSaveInstanceState and restored in onCreateView. release clears the host and
 * grid and sets a flag that makes the data and login callbacks return early.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.workflow.pages.selectphoto.FullScreenPhotoBrowserActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.ViewState;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView.TwoWayAdapterView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView.TwoWayGridView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ReviewPhotoFragment extends BaseFragment
                                implements OrderActionHelper.ErrorCallback, IGalleryReceiver {
    // landscape columns 8 portrait columns 4
    private static int columnCount = 4;                              
    /**
     * Static, so the value is shared by every instance; onCreateView resets columnCount to 4, and
     * the layout listener moves it between 4 and this value.
     */
    private static int LANDSCAPE_COLUMNS = 8;
    
    /**
     * Public so newInstance can set it; it becomes null after release.
     */
    public ReviewPhotoActivity  activity;
    
    private TwoWayGridView    gridView;
    private RelativeLayout emptyPhotoView;
    private ProgressBar                         progressBar;
    /**
     * Set only by release; the callbacks that check it stop before touching the host or grid that
     * release has nulled.
     */
    private boolean                                     released = false;
    
    /**
     * Kept from onCreateView and only read there to restore fields after recreation.
     */
    private Bundle                                    savedState = null;
    
    private Source                                    source;
    private ViewState                             viewState;
    private Album                                    album;
    
    /**
     * Grid position of the last tapped photo; onResume scrolls back to it after the full-screen
     * browser returns.
     */
    private int                                          currentPosition = 0;
    
    /**
     * The system uses this empty constructor when recreating the fragment; source, view state and
     * album are then null and are refilled from savedState in onCreateView.
     */
    public ReviewPhotoFragment() { }
    
    /**
     * State is set directly on fields rather than through fragment arguments. The album holds only
     * its id, and the Unknown view state makes setupGridSource do nothing until a real state is
     * chosen.
     */
    public static ReviewPhotoFragment newInstance(ReviewPhotoActivity context, Source source, String albumId) {
        ReviewPhotoFragment f = new ReviewPhotoFragment();
        f.activity = context;
        f.source = source;
        f.viewState = ViewState.Unknown;
        
        Album album = new Album();
        album.id = albumId;
        
        f.album = album;
        
        return f;
    }
    
    /**
     * Only assigns the state; callers must call setupGridSource afterwards for the grid to change.
     */
    public void changeViewStateTo(ViewState newState)
    {
        try
        {
            viewState = newState;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        savedState = savedInstanceState;
        
        View rootView = inflater.inflate(R.layout.fragment_review_photo, container, false);
        
        // turn off hardware acceleration on API 18
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                rootView.setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Exception e) {
                Logger2.e(ReviewPhotoFragment.class.getSimpleName(), "turn off hardware acceleration failed!");
            }
        }
        try {
            // restore the fragment's state as needed
            if (activity == null) {
                // After a system recreation the host field is null, so it is taken from the
                // attached activity.
                activity = (ReviewPhotoActivity)getActivity();
            }
            
            // Only fields that are still null are restored, so values from newInstance take
            // precedence; enums come back by ordinal, so reordering Source or ViewState constants
            // would map saved states to different values.
            if (savedState != null)
            {
                if (source == null) {
                    int index = savedState.getInt("source");
                    source = Source.values()[index];
                }
                if (viewState == null) {
                    int index = savedState.getInt("state");
                    viewState = ViewState.values()[index];
                }
                if (album == null) {
                    Serializable serializable = savedState.getSerializable("album");
                    if (serializable != null) {
                        album = (Album)serializable;
                    }
                }
            }
            
            // Reset on each view creation because the static value may still hold the landscape
            // count from an earlier layout.
            columnCount = 4;
                    
            gridView = (TwoWayGridView)rootView.findViewById(R.id.grid);
            gridView.setNumColumns(columnCount);
            gridView.setNumRows(-1);
            gridView.setScrollDirectionPortrait(0);
            gridView.setScrollDirectionLandscape(1);
            gridView.setHorizontalSpacing(AndroidUtils.dipToPixels(2));
            gridView.setVerticalSpacing(AndroidUtils.dipToPixels(2));

            View webView = rootView.findViewById(R.id.web);            
            webView.setVisibility(View.GONE);
            
            progressBar = (ProgressBar)rootView.findViewById(R.id.progressIndicator);
            
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int gridViewWidth = displaymetrics.widthPixels;
            // Subtracts the gaps between columns, then divides by the column count; for example,
            // with a width of 1080 and dipToPixels(2) returning 6, the result is (1080 - 6*3)/4 =
            // 265 pixels, and the row height equals it, so cells are square.
            int columnPixelWidth = (gridViewWidth - AndroidUtils.dipToPixels(2) * (columnCount - 1)) / columnCount;
            gridView.setColumnWidth(columnPixelWidth);
            gridView.setRowHeight(columnPixelWidth);
      
            // Runs on every layout pass, so rotation is picked up. Landscape, where width is
            // greater than height, uses 8 columns; with a width of 1920 and the same 6-pixel gap,
            // (1920 - 6*7)/8 = 234 after integer division. The host is then told the cell size so
            // its adapters load images to fit.
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
            {
                @Override
                public void onGlobalLayout()
                {
                    // release nulls gridView, so layout passes after release stop here.
                    if (gridView == null)
                    {
                        return;
                    }
                    
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int gridViewWidth = 0;
                    if(displaymetrics.widthPixels > displaymetrics.heightPixels) {
                        columnCount = LANDSCAPE_COLUMNS;
                        gridViewWidth = displaymetrics.widthPixels;
                    }
                    else {
                        columnCount = 4;
                        gridViewWidth = displaymetrics.widthPixels;
                    }
                    
                    int columnPixelWidth = (gridViewWidth - AndroidUtils.dipToPixels(2) * (columnCount - 1)) / columnCount;
                    gridView.setColumnWidth(columnPixelWidth);
                    gridView.setRowHeight(columnPixelWidth);
                    
                    ((ReviewPhotoActivity)getActivity()).setPhotoSourceSize(columnPixelWidth, columnPixelWidth);
                }
            });
            
            gridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(TwoWayAdapterView<?> gridView, View view, int position, long id) 
                {
                    // The boolean returned by GotoFullScreenPreview is ignored.
                    GotoFullScreenPreview(position);
                }
            });
            
            
            emptyPhotoView = (RelativeLayout)rootView.findViewById(R.id.emptyPhotoView);
            
            // See if we're ready to do the import...
            FreePrintsGalleryProvider freePrintsGalleryProvider = activity.galleryProvider;
            // With an existing login the album's photos are listed at once; otherwise login starts
            // and the result arrives later through loginSuccess or loginFailed. Any exception
            // during setup is swallowed and the inflated view is still returned.
            if (freePrintsGalleryProvider.didLogin())
            {
                showProgress(RegionConfig.getString(R.string.TXT_FETCHING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
                
                changeViewStateTo(ViewState.PhotoList);
                
                // get the whole photo list
                setupGridSource();
            }
            else
            {
                showProgress();
                freePrintsGalleryProvider.login();
            }
        } catch (Exception e) {
        }
        
        return rootView;
    }
    
    /**
     * Taps are ignored while albums are listed. Otherwise it collects the low-resolution path of
     * every loaded photo, finds the tapped photo's index among them, and starts the full-screen
     * browser in review mode with that list and index. Every path through the method returns
     * false.
     */
    public boolean GotoFullScreenPreview(int position)
    {
        try
        {
            if (viewState == ViewState.AlbumList)
                return false;
            
            // Stored before launching so onResume can scroll back to this cell.
            currentPosition = position;
    
            ArrayList<String> paths = getLowResPaths();
            if (paths == null || paths.size() <= 0)
                return false;
    
            // The adapter item is matched by lowResPath ignoring case through indexOfPhoto, so
            // when two items share a path, the first one's index is sent.
            position = indexOfPhoto(activity.photoAdapter.getItem(position));
            Intent intent = new Intent(getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("ImageUrlList", paths);
            bundle.putInt("CurrentPosition", position);
            bundle.putInt("SelectedItems", 1);
            bundle.putBoolean("IsReviewPhoto", true);
            intent.putExtras(bundle);
            
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            return false;
        }

        return false;
    }
    
    /**
     * Chooses the grid's adapter from the view state. Each adapter is cleared before enumeration
     * so that the gotAlbum or gotPhoto callbacks refill it from empty; the Unknown state changes
     * nothing.
     */
    public void setupGridSource()
    {
        Logger2.d("CloudDriveGalleryProvider", "setupGridSource--->"+ this.viewState.toString() +", " + ((this.album != null) ? this.album.id : null));
        
        switch (this.viewState)
        {
            case AlbumList:
            {
                showProgress();
                try
                {
                    activity.albumAdapter.clear();
                    
                    gridView.setAdapter(activity.albumAdapter);
                    activity.galleryProvider.enumAlbums();
                }
                catch(Exception e)
                {
                    ErrorReporter.sendExceptionToGA(e, "ReviewPhotoFragment->setupGridSource->AlbumList:");
                }
            }
            break;
            case PhotoList:
            {
                showProgress();
                try
                {
                    activity.photoAdapter.clear();
                    
                    gridView.setAdapter(activity.photoAdapter);
                    activity.galleryProvider.enumPhotos(album, false);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    ErrorReporter.sendExceptionToGA(e, "ReviewPhotoFragment->setupGridSource->PhotoList:");
                }
            }
            break;
            
            default:
                break;
        }
    }

    
    
    /**
     * INVISIBLE keeps the bar's layout space, so hiding it does not shift the grid.
     */
    public void hideProgress()
    {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Acts only when the bar is not already visible.
     */
    public void showProgress() {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    public void showProgress(String title, String message) {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    
    
    /**
     * Called from the host's onDestroy; afterwards the callbacks that check released stop before
     * using the nulled host or grid.
     */
    @Override
    public void release() {
        activity = null;
        gridView = null;
        
        released = true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Requires source and viewState to be non-null; album is written only when present, and
        // restore leaves it null otherwise.
        outState.putInt("source", source.ordinal());
        outState.putInt("state", viewState.ordinal());
        if (album != null)
            outState.putSerializable("album", album);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        try
        {
            // Clearing the static flag makes the scroll happen once per return; the target is the
            // last tapped position plus the browser's offset, for example 5 + 3 = 8.
            if(activity.photoAdapter != null && FullScreenPhotoBrowserActivity.isFullScreenBack)
            {
                FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                gridView.smoothScrollToPosition(currentPosition + FullScreenPhotoBrowserActivity._offsetPos);
            }
        }
        catch(Exception e)
        {
            ErrorReporter.sendExceptionToGA(e);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * Brings the grid back if the empty-state view was showing, then redraws the photo adapter;
     * any exception is swallowed.
     */
    @Override
    public void refreshGrid()
    {
        try {
            if (emptyPhotoView != null && emptyPhotoView.getVisibility() == View.VISIBLE)
            {
                emptyPhotoView.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);
            }
            
            activity.photoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }
    
    /**
     * Outside PhotoList it returns an empty list; it returns null if the host or its adapter
     * disappears during the loop. Null items are skipped, so the list can be shorter than the
     * adapter count.
     */
    private ArrayList<String> getLowResPaths()
    {
        ArrayList<String> paths = new ArrayList<String>();
        if (viewState == ViewState.PhotoList)
        {
            int count = activity.photoAdapter.getCount();
            for (int i = 0; i < count; i ++)
            {
                try
                {
                    if (activity == null || activity.photoAdapter == null) 
                    {
                        paths = null;
                        break;
                    }
                    
                    Photo p = activity.photoAdapter.getItem(i);
                    if (p != null)
                    {
                        paths.add(p.lowResPath);
                    }
                }
                catch(Exception e)
                {
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        }

        return paths;
    }
    
    // returns the item count when the photo is not found
    private int indexOfPhoto(Photo photo) {
        // For adapter paths "a.jpg" and "B.JPG", a photo with "b.jpg" stops the loop at index 1;
        // "c.jpg" runs to the end and returns 2. Needs a non-null photo with a non-null
        // lowResPath.
        int index = 0;
        int n = activity.photoAdapter.getCount();
        for (; index < n; index++) {
            Photo p = activity.photoAdapter.getItem(index);
            if (p != null)
            {
                if (p.lowResPath.compareToIgnoreCase(photo.lowResPath) == 0) {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * The host calls this when the login activity returns RESULT_OK; it switches to listing albums
     * rather than the single album and reloads the grid.
     */
    @Override
    public void loginSuccess() {
        if (released)
            return;
        hideProgress();
        showProgress(RegionConfig.getString(R.string.TXT_FETCHING), RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG));
        
        changeViewStateTo(ViewState.AlbumList);
        
        setupGridSource();
    }
    
    @Override
    public void relogin() {
        if (released)
            return;
    }
    
    /*
     *  for IGalleryReceiver 
     */
    @Override
    public void gotAlbum(Album album) {
        if (released)
            return;
        
        // For Instagram the callback only replaces the current album; for other sources each album
        // is added to the album adapter.
        if (Source.Instagram == source) {
            if (album != null) {
                this.album = album;
            }
        } else {
            if (album != null) {
                // Albums whose id already appears in the adapter are skipped by a linear scan, so
                // repeated callbacks do not create duplicates.
                boolean add = true;
                for (int i = 0; i < activity.albumAdapter.getCount(); i++) {
                    Album item = activity.albumAdapter.getItem(i);
                    if (album.id.equals(item.id)) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    activity.albumAdapter.add(album);
                }
            } else {
                // A null album adds nothing and only redraws the album grid.
                activity.albumAdapter.notifyDataSetChanged();
            }
        }
        hideProgress();
    }
    
    @Override
    public boolean finishGotAlbum(Album album) {
        return false;
    }
    
    @Override
    public void gotPhoto(Album album, Photo photo) {
        if (released)
            return;
        
        try {
        // Both arguments null means the album has no photos: the empty-state view replaces the
        // grid, with FreePrints-specific text when that is the source.
        if ((album == null) && (photo == null)) {
            if (source == Source.FreePrints) {           
                TextView mEmptyPhotoTextView = ((TextView)emptyPhotoView.findViewById(R.id.emptyPhotoViewTxtInfo));
                if (mEmptyPhotoTextView != null) {
                    mEmptyPhotoTextView.setText(RegionConfig.getString(R.string.TXT_EMPTY_FOLDER_FREEPRINTS));
                }
            }
            
            emptyPhotoView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            hideProgress();
        } else {
            if ((emptyPhotoView != null) && (emptyPhotoView.getVisibility() == View.VISIBLE)) {
                emptyPhotoView.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);
            }
            
            // Photos belonging to any album other than the current one are ignored; a null photo
            // for the current album only triggers a redraw.
            if (TextUtils.equals(album.id, this.album.id)) {
                if (photo != null) {
                    activity.photoAdapter.add(photo);
                } else {
                    activity.photoAdapter.notifyDataSetChanged();
                }
            }
        }
        }
        catch(NullPointerException ex){
        }
        // Outside the try, so the spinner is still hidden for the current album after a swallowed
        // NullPointerException, for example when emptyPhotoView is not yet inflated.
        if ((album != null) && (this.album != null) && TextUtils.equals(album.id, this.album.id)) {
            hideProgress();
        }
    }
    
    @Override
    public void gotCover(Album album, Bitmap thumb) {
        if (released)
            return;
        
        // The album grid is redrawn only when a cover bitmap arrived; the spinner is hidden either
        // way.
        if (thumb != null) {
            activity.albumAdapter.notifyDataSetChanged();
        }
        hideProgress();
    }
    
    @Override
    public void gotThumb(Album album, Photo photo, Bitmap thumb) {
        if (released)
            return;
        
        // Thumbnails only redraw the photo grid; the progress bar is left as it is.
        if (thumb != null) {
            activity.photoAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void processError() {
        // Only the two Dropbox sources show a dialog; every other source, FreePrints included,
        // does nothing here.
        if (source == Source.Dropbox
                || source == Source.DropboxListAll) {
            hideProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO)
                    .setMessage(R.string.TXT_DROP_BOX_ERROR)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void error(String errorTitle, String errorMsg) {
        if(this.activity == null)
            return;
        // Posting to the main looper lets this be called from worker threads; the host field is
        // read again when the runnable runs, not when it is posted.
        new Handler(this.activity.getMainLooper()).post(new Runnable() 
        {
            @Override
            public void run() {
                OrderActionHelper.getInstance().errorMessage(ReviewPhotoFragment.this.activity, errorTitle, errorMsg);
            }
        });
    }

    @Override
    public void loginFailed() {
        if (released)
            return;
        
        // A failed login is reported only when the device is offline; otherwise nothing changes
        // here.
        if (!AndroidUtils.isNetworkAvailable(getActivity())) {
            CustomToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
        }
    }
}
