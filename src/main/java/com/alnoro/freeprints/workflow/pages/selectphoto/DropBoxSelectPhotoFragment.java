/*
 * Hosts Dropbox photo picking as a two-page pager that cannot be swiped: page 0 shows every
 * Dropbox photo (Source.DropboxListAll) and page 1 browses Dropbox folders (Source.Dropbox), each
 * page being a SelectPhotoFragmentBase kept in fragmentList. Nearly every selection,
 * gallery-callback and navigation call made on this fragment is forwarded to whichever page the
 * pager currently shows. A bottom navigation bar switches pages, sets the static
 * DropboxGalleryProvider.S_LISTALLPHOTOS flag, gives the page the provider's root album if it has
 * none, and saves the chosen index in AppPreferences. A location handed in before both pages exist
 * is parked in mLatestSource and mLatestAlbum and replayed when a page reports through
 * subViewDidLoaded, which also picks the starting tab. onResume reads the Dropbox sign-in result
 * and loads the current page's grid while the provider is not yet marked logged in.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.NonScrollViewPager;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.planetart.fpes.R;

import java.io.Serializable;
import java.util.ArrayList;

public class DropBoxSelectPhotoFragment extends BaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface {
    /**
     * View state reported through getState; it starts as Unknown in newDropboxInstance and becomes
     * PhotoList when the view is created.
     */
    public ViewState state;
    protected boolean isCreateNewBook = true;
    protected TextView mSelectAllPhotos;
    protected View mSelectPhotoBottomBar;
    public SelectPhotoActivity parentActivity;
    protected Album currentAlbum;
    protected Source source;
    protected ImageView mFullScreenView;
    protected BottomNavigationView mBottomNavigationBar;
    DropBoxPhotoServicesAdapter mPhotoServicesAdapter;
    NonScrollViewPager mViewpager;
    protected Bundle m_savedInstanceState = null;
    private DisplayMetrics dmDefault;
    /**
     * The two pages, index 0 for Source.DropboxListAll and index 1 for Source.Dropbox; the array
     * is shared with DropBoxPhotoServicesAdapter, which fills or replaces entries, so its length
     * also fixes the page count.
     */
    private SelectPhotoFragmentBase[] fragmentList = {null, null};
    protected static final String TAG = DropBoxSelectPhotoFragment.class.getSimpleName();
    /**
     * True once the all-photos page has reported through subViewDidLoaded; paired with
     * subViewInitialized, which this class only reads, it decides whether selecting the photos tab
     * must still call setupGridSource.
     */
    private boolean subViewDidLoaded = false;
    public boolean subViewInitialized = false;
    /**
     * The same pair of flags for the files page, checked when the files tab is selected.
     */
    private boolean subView2DidLoaded = false;
    public boolean subView2Initialized = false;
    /**
     * Last requested location, kept until both pages exist and then replayed to the matching page;
     * it also steers which tab subViewDidLoaded selects.
     */
    public Source mLatestSource;
    public Album mLatestAlbum;
    /**
     * AppPreferences key holding the last selected tab index, 0 for photos or 1 for files.
     */
    public static final String DROPBOXSELECTPOSITION = "DropboxSelectPhotoPosition";
    /**
     * Tab index loaded from preferences in onCreateView (default 1, the files page) and updated on
     * each tab switch; it is consulted only when no Dropbox location was parked.
     */
    private int mPreviousLocation = 0;

    /**
     * Creates whichever pages are still missing, so both exist before the pager asks for them,
     * links each back to this fragment and hands a parked location only to the page whose source
     * matches it. Page 1 takes the current source field, which onCreateView sets to Dropbox just
     * before calling this.
     */
    private void initFragments() {
        if (fragmentList[0] == null) {
            fragmentList[0] = SelectPhotoFragmentBase.newInstance(parentActivity, Source.DropboxListAll, dmDefault);
            fragmentList[0].mDropboxParentFragment = this;
            if (mLatestAlbum != null || mLatestSource != null) {
                if (mLatestSource == Source.DropboxListAll) {
                    fragmentList[0].setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                }
            }
            fragmentList[0].mDropboxListAll = true;
        }
        if (fragmentList[1] == null) {
            fragmentList[1] = SelectPhotoFragmentBase.newInstance(parentActivity, source, dmDefault);
            fragmentList[1].mDropboxParentFragment = this;
            if (mLatestAlbum != null || mLatestSource != null) {
                if (mLatestSource == Source.Dropbox) {
                    fragmentList[1].setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                }
            }
        }
    }

    /**
     * The activity and source are stored in fields rather than in a Bundle; onCreateView fetches
     * the activity from getActivity() when the field is null.
     */
    public static DropBoxSelectPhotoFragment newDropboxInstance(SelectPhotoActivity parentActivity, Source source, DisplayMetrics dmDefault) {
        DropBoxSelectPhotoFragment f = new DropBoxSelectPhotoFragment();
        f.parentActivity = parentActivity;
        f.source = source;
        f.state = ViewState.Unknown;
        f.currentAlbum = null;
        return f;
    }

    /**
     * Forwards to the page the pager shows, using getCurrentItem as the index into fragmentList,
     * and answers false when the pager or that page does not exist yet. Most methods below follow
     * this pattern, each with its own default for the not-ready case.
     */
    @Override
    public boolean IsCurAlbumAllSelected() {
        if (mViewpager != null && mViewpager.getCurrentItem() != -1 && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].IsCurAlbumAllSelected();
        }
        return false;
    }

    /**
     * Unlike the other queries, this one reports true when no page is ready.
     */
    @Override
    public boolean IsCurAlbumExistPhotos() {
        if (mViewpager != null && mViewpager.getCurrentItem() != -1 && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].IsCurAlbumExistPhotos();
        }
        return true;
    }

    @Override
    public void OnClearAllFromCurrentAlbum() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].OnClearAllFromCurrentAlbum();
        }
    }

    @Override
    public void OnClearAllSameDateTileFromCurrentAlbum(String pHashTag, int itemCategory) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].OnClearAllSameDateTileFromCurrentAlbum(pHashTag, itemCategory);
        }
    }

    @Override
    public void OnSelectAllFromCurrentAlbum() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].OnSelectAllFromCurrentAlbum();
        }
    }

    @Override
    public void OnSelectAllSameDateTitleFromCurrentAlbum(String pHashTag) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].OnSelectAllSameDateTitleFromCurrentAlbum(pHashTag);
        }
    }

    /**
     * Answers false without consulting either page.
     */
    @Override
    public boolean deSelectItem(String id) {
        return false;
    }

    @Override
    public boolean finishGotAlbum(Album album) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].finishGotAlbum(album);
        }
        return false;
    }

    /**
     * Checks only the pager before asking the current page for its observer; null when there is no
     * pager.
     */
    @Override
    public SelectPhotoFragmentBase.LocalContentObserver getContentObserver() {
        if (mViewpager != null && mViewpager.getCurrentItem() != -1) {
            return fragmentList[mViewpager.getCurrentItem()].getContentObserver();
        }
        return null;
    }

    @Override
    public Album getCurrentAlbum() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].getCurrentAlbum();
        }
        return null;
    }

    /**
     * Current page index, 0 for all photos or 1 for files, or -1 before the view exists.
     */
    public int getCurrentView() {
        if (mViewpager != null) {
            return mViewpager.getCurrentItem();
        }
        return -1;
    }

    @Override
    public ArrayList<String> getImageUrls() {
        return null;
    }

    /**
     * Answers -1 when no page is ready, which a caller can tell apart from a real count of zero.
     */
    @Override
    public int getItemCountSameDateTitle(String itemHashtag, int itemCategory) {
        if (mViewpager != null && mViewpager.getCurrentItem() != -1 && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].getItemCountSameDateTitle(itemHashtag, itemCategory);
        }
        return -1;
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
     * Lets the current page handle back navigation; false when no page is ready.
     */
    @Override
    public boolean goBackIfNeeded() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].goBackIfNeeded();
        }
        return false;
    }

    @Override
    public boolean goBackToRoot() {
        if (mViewpager != null && mViewpager.getCurrentItem() != -1 && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].goBackToRoot();
        }
        return false;
    }

    /**
     * Gallery callbacks go only to the page current at delivery time, so a result arriving after a
     * tab switch reaches the newly shown page.
     */
    @Override
    public void gotAlbum(Album album) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].gotAlbum(album);
        }
    }

    @Override
    public void gotCover(Album album, Bitmap bitmap) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].gotCover(album, bitmap);
        }
    }

    @Override
    public void gotPhoto(Album album, Photo photo) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].gotPhoto(album, photo);
        }
    }

    @Override
    public void gotThumb(Album album, Photo photo, Bitmap thumb) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].gotThumb(album, photo, thumb);
        }
    }

    @Override
    public void gotoAlbum(Album album) {
    }

    @Override
    public void hideProgress() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].hideProgress();
        }
    }

    @Override
    public boolean isItemSelected(String id) {
        return false;
    }

    @Override
    public boolean isSameTitleAllSelected(String pHashTag) {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].isSameTitleAllSelected(pHashTag);
        }
        return false;
    }

    /**
     * A failed login is reported only to the current page.
     */
    @Override
    public void loginFailed() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].loginFailed();
        }
    }

    @Override
    public void loginSuccess() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].loginSuccess();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logDebug(TAG, "onCreate: source = " + source + " this = " + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.logDebug(TAG, "onCreateView: parentActivity = " + parentActivity + "  source = " + source + "this = " + this);
        // Source and state are fixed to Dropbox and PhotoList whatever newDropboxInstance set, so
        // page 1 built by initFragments is the Dropbox page.
        source = Source.Dropbox;
        state = ViewState.PhotoList;
        // Kept so the restore block below can read the saved source, state and album.
        m_savedInstanceState = savedInstanceState;

        initFragments();
        // Inflates through an AppTheme wrapper around the activity, so the layout takes that theme
        // whatever inflater the host passes in.
        LayoutInflater thisInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
        View retValue = thisInflater.inflate(R.layout.fragment_dropbox_selectphoto, container, false);
        // Only on API 18 is the root view given no layer; a failure here is logged and the view is
        // still used.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                retValue.setLayerType(View.LAYER_TYPE_NONE, null);
            } catch(Exception e) {
                Logger2.logError(SelectPhotoFragmentBase.class.getSimpleName(), "turn off hardware acceleration failed!");
            }
        }
        try {
            // Covers instances whose activity field was never set by taking the hosting activity.
            if (parentActivity == null) {
                parentActivity = ((SelectPhotoActivity) getActivity());
            }

            // Restores only fields that are still null; source and state are stored by ordinal, so
            // reordering Source or ViewState would map saved integers to different constants.
            if (m_savedInstanceState != null) {
                if (source == null) {
                    int s = m_savedInstanceState.getInt("source");
                    source = Source.values()[s];
                }
                if (state == null) {
                    state = ViewState.values()[m_savedInstanceState.getInt("state")];
                }
                if (currentAlbum == null) {
                    // The album is restored only when one was saved under the album key.
                    Serializable serializAlbum = m_savedInstanceState.getSerializable("album");
                    if (serializAlbum != null) {
                        currentAlbum = (Album) serializAlbum;
                    }
                }
            }


            // The child fragment manager makes the two pages owned by this fragment and restored
            // with it.
            mPhotoServicesAdapter = new DropBoxPhotoServicesAdapter(getChildFragmentManager());
            mViewpager = (NonScrollViewPager) retValue.findViewById(R.id.dropbox_pager);
            mViewpager.setAdapter(mPhotoServicesAdapter);
            // Only a page resting exactly at position 0 or 1 is shown; every other page is hidden
            mViewpager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    if (position < -1) {
                        page.setAlpha( 0);
                    } else if (position >= 0) {
                        if (position == 0 || position == 1 && position == 1) {
                            page.setAlpha( 1);
                        } else {
                            page.setAlpha( 0);
                        }
                    } else {
                        page.setAlpha( 0);
                    }
                }
            });
            // With only two pages, a limit of 2 keeps both attached, so switching tabs does not
            // destroy the page that goes off screen.
            mViewpager.setOffscreenPageLimit(2);
            // Nested scrolling is turned off only on API 21 and later, where the call exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mViewpager.setNestedScrollingEnabled(false);
            }
            mSelectAllPhotos = (TextView) retValue.findViewById(R.id.photos_select_all);

            // The label is the state. If it reads the deselect text, a tap clears all and switches
            // to the select-all text; any other text selects all. setBottomBarVisible and
            // setBottomBarVisibleOnFlag later rewrite the label from the real selection.
            mSelectAllPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getString(R.string.TXT_DESELECT_PHOTO).equals(mSelectAllPhotos.getText().toString())) {
                        mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                        parentActivity.setClearAllPhotos();
                    } else {
                        mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                        parentActivity.setSelectAllPhotos();
                    }
                }
            });
            mSelectPhotoBottomBar = retValue.findViewById(R.id.select_photo_bottom_bar);
            mBottomNavigationBar = (BottomNavigationView) retValue.findViewById(R.id.bottom_navigation);
            mBottomNavigationBar.setItemBackgroundResource(R.color.clr_white_smoke);
            // Default 1 starts on the files page when no tab was ever saved.
            mPreviousLocation = AppPreferences.instance().getInt(DROPBOXSELECTPOSITION, 1);

            mBottomNavigationBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {

                    // Photos tab: shows page 0 and sets the process-wide static S_LISTALLPHOTOS to
                    // true, which the files branch sets back to false. A missing album is filled
                    // with the root album of the provider for source, which is Dropbox here, and
                    // currentAlbum mirrors the page's album.
                    if (item.getItemId() == R.id.navigation_photos) {
                        mViewpager.setCurrentItem(0);
                        DropboxGalleryProvider.S_LISTALLPHOTOS = true;
                        fragmentList[0].changeViewStateTo(ViewState.PhotoList);
                        if (fragmentList[0].getCurrentAlbum() == null)
                            fragmentList[0]
                                    .currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        currentAlbum = fragmentList[0].getCurrentAlbum();
                        // Loads the grid only when the page has reported its view loaded and has
                        // not yet initialized it, so repeated taps on the tab do not reload it.
                        if (subViewDidLoaded && !subViewInitialized) {
                            fragmentList[0].setupGridSource(false);
                        }
                        // Saved so the next onCreateView starts from this tab when no Dropbox
                        // location is parked.
                        mPreviousLocation = 0;
                        AppPreferences.instance().putInt(DROPBOXSELECTPOSITION, mPreviousLocation);
                        // Refreshes the adapter the activity keeps for DropboxListAll so the grid
                        // redraws.
                        parentActivity.mixRecycleAdapters.get(Source.DropboxListAll).notifyDataSetChanged();
                        return true;
                    } else if (item.getItemId() == R.id.navigation_files) {
                        // Files tab: here the root album is assigned before the page becomes
                        // current, and the grid then loads under the same
                        // loaded-but-not-initialized rule as the photos tab.
                        if (fragmentList[1].getCurrentAlbum() == null)
                            fragmentList[1]
                                    .currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                        mViewpager.setCurrentItem(1);
                        DropboxGalleryProvider.S_LISTALLPHOTOS = false;
                        fragmentList[1].changeViewStateTo(ViewState.PhotoList);
                        if (subView2DidLoaded && !subView2Initialized && source == Source.Dropbox) {
                            fragmentList[1].setupGridSource(false);
                        }
                        mPreviousLocation = 1;
                        AppPreferences.instance().putInt(DROPBOXSELECTPOSITION, mPreviousLocation);
                        parentActivity.mixRecycleAdapters.get(Source.Dropbox).notifyDataSetChanged();
                        return true;
                    }
                    // Any other item id is still accepted as selected, and the page does not
                    // change.
                    return true;
                }
            });
            // A null listener still makes the bar clickable, so taps on the bar are consumed
            // instead of reaching views below it.
            mSelectPhotoBottomBar.setOnClickListener(null);
            mFullScreenView = (ImageView) retValue.findViewById(R.id.full_screen_view);
            mFullScreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full-screen preview on whichever page is current.
                    if (mViewpager != null && mViewpager.getCurrentItem() != -1) {
                        fragmentList[mViewpager.getCurrentItem()].GotoFullScreenPreview();
                    }
                }
            });
            // Tells the pager its pages may have changed now that initFragments has filled
            // fragmentList.
            mPhotoServicesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onFinished() {
        return false;
    }

    /**
     * Resets the current page to the photo list, passes the scroll on and refreshes the pager.
     */
    @Override
    public void onPageScrolled() {
        if (mViewpager != null && mViewpager.getCurrentItem() != -1 && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
            fragmentList[mViewpager.getCurrentItem()].onPageScrolled();
            mPhotoServicesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        Logger2.logDebug(TAG, "onResume:  this = " + this);
        try {
            super.onResume();

            // Auth.getOAuth2Token from the Dropbox SDK returns a token once its sign-in activity
            // has completed, which is why the check runs on resume. No token and no stored sign-in
            // means not signed in. A failure is reported only while the activity shows a Dropbox
            // source, and the in-progress login flag is cleared either way.
            if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {
                if (parentActivity.getCurrentSource() == Source.Dropbox || parentActivity.getCurrentSource() == Source.DropboxListAll) {
                    loginFailed();
                }
                DropboxGalleryProvider.isLogining = false;
            } else {
                try {
                    // Signed in: the provider keeps its keys, then the current page's grid is
                    // loaded only while the provider is not yet marked logged in. Setting that
                    // mark afterwards stops later resumes from reloading.
                    DropboxGalleryProvider dropbox = ((DropboxGalleryProvider) parentActivity.providers.get(Source.Dropbox));
                    dropbox.storeKeys();


                    if (mViewpager != null && mViewpager.getCurrentItem() != -1 && !DropboxGalleryProvider.GetLoggedIn()) {
                        fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
                        // A page with no album or no album path gets the root album;
                        // DropboxListAll is looked up under the Dropbox provider.
                        if (fragmentList[mViewpager.getCurrentItem()].currentAlbum == null || fragmentList[mViewpager.getCurrentItem()].currentAlbum.path == null) {
                            fragmentList[mViewpager.getCurrentItem()]
                                .currentAlbum = parentActivity.providers.get((source == Source.DropboxListAll) ? Source.Dropbox : source).getRootAlbum();
                        }
                        fragmentList[mViewpager.getCurrentItem()].setupGridSource(false);
                    }
                    DropboxGalleryProvider.setLoggedIn(true);
                } catch (Exception e) {
                    // Failures are sent through ErrorReporter rather than thrown, so the screen
                    // stays as it was.
                    ErrorReporter.sendExceptionToGA(e);
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    @Override
    public void processError() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].processError();
        }
    }

    @Override
    public void refreshGrid() {
        if (mViewpager != null && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].refreshGrid();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void relogin() {
    }

    /**
     * Returns null without consulting the pages.
     */
    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String id, Activity parent) {
        return null;
    }

    @Override
    public void setBottomBarHide() {
        if (mSelectPhotoBottomBar != null) {
            mSelectPhotoBottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the activity's adapter for the current page, DropboxListAll for page 0 and source
     * otherwise. The select bar is shown only when that adapter has photos, with its label taken
     * from IsCurAlbumAllSelected. In single-choice picker mode the bar is hidden at the end
     * whatever the count.
     */
    @Override
    public void setBottomBarVisible() {
        if (mSelectPhotoBottomBar != null) {
            if (parentActivity.mixRecycleAdapters.get(mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount() > 0) {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                if (IsCurAlbumAllSelected()) {
                    mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                } else {
                    mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                }
            } else if (mSelectPhotoBottomBar != null) {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            }
            if (parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {
                setBottomBarHide();
            }
        }
    }

    /**
     * Only updates the label, and hides the bar when the page has no photos; it never makes the
     * bar visible. Below 500 photos in the adapter for source the label comes from
     * IsCurAlbumAllSelected, and at 500 or more from flag: 120 photos asks the page, while 800
     * uses flag.
     */
    @Override
    public void setBottomBarVisibleOnFlag(boolean flag) {
        if (mSelectPhotoBottomBar != null) {
            if (parentActivity.mixRecycleAdapters.get(mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount() > 0) {
                if ((parentActivity.mixRecycleAdapters.get(source).getPhotoCount() < 500) ? IsCurAlbumAllSelected() : flag) {
                    mSelectAllPhotos.setText(getString(R.string.TXT_DESELECT_PHOTO));
                } else {
                    mSelectAllPhotos.setText(getString(R.string.TXT_SELECT_ALL));
                }
            } else {
                setBottomBarHide();
            }
        }
    }

    public void setBottomNavigationBarHide() {
        if (mBottomNavigationBar != null) {
            mBottomNavigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * Single-choice mode pins the bar to the parent's bottom and shows it only for the Dropbox
     * source. Otherwise the page's photo count decides. With photos, the bottom rule is cleared on
     * API 17 and later (0 switches the rule off, any non-zero value turns it on) and the bar is
     * shown. Without photos, the bar is pinned as in single-choice mode.
     */
    public void setBottomNavigationVisible() {
        if (parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE) {
            if (mBottomNavigationBar == null) return;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            mBottomNavigationBar.setLayoutParams(params);
            if (source == Source.Dropbox) {
                mBottomNavigationBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (parentActivity.mixRecycleAdapters.get(mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount() > 0) {
                // Returns early and leaves the bar as it is when the bar is missing or the source
                // is not Dropbox.
                if (mBottomNavigationBar == null || source != Source.Dropbox) return;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                }
                mBottomNavigationBar.setLayoutParams(params);
                mBottomNavigationBar.setVisibility(View.VISIBLE);
            } else {
                if (mBottomNavigationBar == null) return;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomNavigationBar.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                mBottomNavigationBar.setLayoutParams(params);
                if (source == Source.Dropbox) {
                    mBottomNavigationBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setIsCreateNewBook(boolean isCreateNewBook) {
        this.isCreateNewBook = isCreateNewBook;
    }

    /**
     * The album's own origin wins over the source passed in. Until both pages exist the location
     * is only parked, for initFragments or subViewDidLoaded to replay. Afterwards it goes straight
     * to the page whose source matches, and any other source is only recorded in mLatestSource.
     */
    @Override
    public void setPreviousSourceLocation(Source source, Album album) {
        if (fragmentList[0] == null || fragmentList[1] == null) {
            if (album != null) {
                source = album.from;
            }
            mLatestSource = source;
            mLatestAlbum = album;
        } else {
            if (album != null) {
                source = album.from;
            }
            mLatestSource = source;
            if (source == Source.DropboxListAll) {
                fragmentList[0].setPreviousSourceLocation(mLatestSource, album);
            } else if (source == Source.Dropbox) {
                fragmentList[1].setPreviousSourceLocation(mLatestSource, album);
            }
        }
    }

    @Override
    public void setenableSelectAll(boolean pEnable) {
        parentActivity.setenableSelectAll(pEnable);
    }

    /**
     * Ignores flag: resets the current page to the photo list and always passes false.
     */
    @Override
    public void setupGridSource(boolean flag) {
        if (mViewpager != null && mViewpager.getCurrentItem() != -1 && fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
            fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
            fragmentList[mViewpager.getCurrentItem()].setupGridSource(false);
        }
    }

    /**
     * Applies to both pages, not only the current one; both must already exist.
     */
    @Override
    public void stopSelectAll(boolean status) {
        fragmentList[0].stopSelectAll(status);
        fragmentList[1].stopSelectAll(status);
    }

    /**
     * Called with a page's source when that page's view is ready. The first report from page 0
     * replays the parked location on the UI thread and may select the photos tab; a report from
     * page 1 may select the files tab. Selecting a tab through setSelectedItemId runs the
     * navigation listener above, which loads the grid because the page is now marked loaded.
     */
    public void subViewDidLoaded(Source source) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (source == Source.DropboxListAll) {
            if (!subViewDidLoaded) {
                subViewDidLoaded = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragmentList[0] != null && fragmentList[1] != null && mLatestSource == Source.DropboxListAll) {
                            fragmentList[0].setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                        } else if (fragmentList[0] != null && fragmentList[1] != null && mLatestSource == Source.Dropbox) {
                            fragmentList[1].setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                        }
                        // The photos tab is chosen when the parked source is DropboxListAll, or
                        // when no Dropbox source was parked and the saved index is 0; with nothing
                        // parked and saved index 1, the choice is left to page 1's report.
                        if (mLatestSource == Source.DropboxListAll || (mLatestSource != Source.Dropbox && mLatestSource != Source.DropboxListAll && mPreviousLocation == 0)) {
                            mBottomNavigationBar.setSelectedItemId(R.id.navigation_photos);
                        }
                    }
                });
            }
        } else if (source == Source.Dropbox) {
            if (!subView2DidLoaded) {
                subView2DidLoaded = true;
            }
            // Unlike page 0's check, this runs on every report from page 1 and is not posted to
            // the UI thread. The files tab is chosen for a parked Dropbox source or, when no
            // Dropbox source is parked, for a saved index of 1.
            if (mLatestSource == Source.Dropbox || (mLatestSource != Source.DropboxListAll && mLatestSource != Source.Dropbox && mPreviousLocation == 1)) {
                mBottomNavigationBar.setSelectedItemId(R.id.navigation_files);
            }
        }
    }

    /**
     * Pager adapter over fragmentList; its page count is the array length, 2.
     */
    class DropBoxPhotoServicesAdapter extends FragmentPagerAdapter {

        public DropBoxPhotoServicesAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            return fragmentList.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment already held by the fragment manager, for
            // example after a restore, without calling getItem. The instance returned here is
            // therefore written back into fragmentList and relinked to this fragment, keeping the
            // array pointed at the live pages.
            Object item = super.instantiateItem(container, position);
            if (item instanceof SelectPhotoFragmentBase) {
                fragmentList[position] = (SelectPhotoFragmentBase) item;
                fragmentList[position].mDropboxParentFragment = DropBoxSelectPhotoFragment.this;
            }
            return item;
        }

        /**
         * Used when the fragment manager has no page for this position. It returns the entry from
         * fragmentList, creating it when missing with DropboxListAll for position 0 and Dropbox
         * otherwise; each case of the switch stores the new page back.
         */
        @Override
        public Fragment getItem(int position) {
            try {
                SelectPhotoFragmentBase fragment = fragmentList[position];
                if (fragment == null) {
                    fragment = SelectPhotoFragmentBase.newInstance(parentActivity, position == 0 ? Source.DropboxListAll : Source.Dropbox, dmDefault);
                    fragment.mDropboxParentFragment = DropBoxSelectPhotoFragment.this;
                    switch (position) {
                        case 0:
                        case 1:
                        default:
                            fragmentList[position] = fragment;
                            break;
                    }
                }
                return fragment;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty Fragment is returned after a failure so the pager still has a page to show.
            return new Fragment();
        }

    }

}
