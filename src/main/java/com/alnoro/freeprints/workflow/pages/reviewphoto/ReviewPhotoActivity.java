/*
 * Hosts one fragment that shows the photos of the album named by the intent's "album_id" extra in
 * a read-only grid. The activity owns the gallery provider and both adapters, and the fragment
 * reads them through public fields. In onCreate the fragment transaction is committed before
 * initPhotoSource builds those objects, but commit only schedules the transaction, so the
 * fragment's view is created after they exist. The activity passes the login activity result
 * (request 101) and connectivity-change broadcasts on to the fragment. The network observer is
 * attached in onResume and detached in onPause, so updates arrive only while the screen is in the
 * foreground.
 */
package com.alnoro.freeprints.workflow.pages.reviewphoto;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.NetConnectionChangedReceiver;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.AlbumAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BasePhotoAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.OnlinePhotoAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.freeprints.FreePrintsGalleryProvider;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.Observable;
import java.util.Observer;

@SuppressLint({ "NewApi", "ShowToast" })
public class ReviewPhotoActivity extends FBYActivity implements Observer {
    
    // Created in onCreate; this class only ever dismisses it, through hideProgress on each resume.
    private ProgressDialog progressDialog;
    private ReviewPhotoFragment reviewPhotoFragment;    
 
    // The fragment reads these three public fields directly from its host, so they must be set
    // before its onCreateView runs.
    public FreePrintsGalleryProvider galleryProvider;
    public AlbumAdapter albumAdapter;
    public BasePhotoAdapter photoAdapter;
    
    // Id of the album to list; null when the launching intent carries no "album_id" extra.
    public String albumId;

    //network receiver
    private NetConnectionChangedReceiver networkReceiver = new NetConnectionChangedReceiver();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviewphoto); 
        NavigationHelper.CommonSetActionbarIcon(this);
          
        // Read before the fragment is built because newInstance stores it as the only album the
        // fragment lists.
        albumId = getIntent().getStringExtra("album_id");
        if (reviewPhotoFragment == null)
            reviewPhotoFragment = ReviewPhotoFragment.newInstance(this, Source.FreePrints, albumId);
        // Commit is asynchronous, so the fragment's onCreateView, which dereferences
        // galleryProvider, runs after initPhotoSource below has set it.
        showFragment(reviewPhotoFragment);   
        
        initPhotoSource(savedInstanceState);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {   
            actionBar.setDisplayHomeAsUpEnabled(true);            
        }
        setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);
        
        progressDialog = new ProgressDialog(this);
    }
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        try {
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) { }
        
        if (reviewPhotoFragment != null) {
            // After release the fragment's data and login callbacks return early, so provider
            // results that arrive after destruction touch nothing.
            reviewPhotoFragment.release();
        }
    }

    
    
    public void initPhotoSource(Bundle state) {
        // The fragment is passed for both arguments; it implements both IGalleryReceiver and
        // OrderActionHelper.ErrorCallback, so every provider result comes back to it.
        galleryProvider = new FreePrintsGalleryProvider(this.reviewPhotoFragment, this.reviewPhotoFragment);
        albumAdapter = new AlbumAdapter(this, false);
        photoAdapter = new OnlinePhotoAdapter(this);
        // Selection is off because this screen only reviews photos; taps open the full-screen
        // browser instead.
        photoAdapter.enableSelect(false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        hideProgress();
        updateTitleText();
        
        // One "enter" event with value 1 is sent on every resume, including returns from the
        // full-screen browser.
        TrackerHelper.sendEvent(this,
                ReviewPhotoActivity.class.getName(),
                "Android-Screen-ReviewPhoto",
                "enter",
                (long)1);
        
        if (networkReceiver != null) {
            // Registration here and unregistration in onPause must stay paired; unregisterReceiver
            // throws IllegalArgumentException for a receiver that is not registered.
            networkReceiver.getObservable().addObserver(this);
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkReceiver != null) {
            networkReceiver.getObservable().deleteObserver(this);
            unregisterReceiver(networkReceiver);
        }
    }
    
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // A fragment that is already attached is only shown; otherwise it replaces whatever
        // occupies content_layout.
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.replace(R.id.content_layout, fragment);
        }

        try {
            ft.commit();
        } catch (IllegalStateException e) {
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // login request
            case 101:
                {
                    // RESULT_OK switches the fragment to album listing through loginSuccess; any
                    // other code, cancel included, goes to loginFailed, which only reports an
                    // offline device.
                    if (resultCode == RESULT_OK)
                    {
                        if (reviewPhotoFragment != null)
                             reviewPhotoFragment.loginSuccess();
                    }
                    else
                    {
                        if (reviewPhotoFragment != null)
                             reviewPhotoFragment.loginFailed();
                    }
                }
            break;
        }
    
    }

    
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    
    // Called from the fragment's layout listener with the square cell size, so both adapters size
    // images to the grid cells; if an adapter is still null the NullPointerException is swallowed
    // and sizing is skipped.
    public void setPhotoSourceSize(int width, int height) {
        try {
            albumAdapter.setupImageSize(width, height);
            photoAdapter.setupImageSize(width, height);            
        }
        catch(NullPointerException ex){
            return;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);        
            // Every configuration change re-requests portrait orientation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTitleText() {
        try {            
            setTitle(R.string.TXT_REVIEW_PHOTOS_TITLE);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button behaves like Back; other items go to the shared menu handler, and the
        // event is always reported as consumed.
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }

        return true;
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Runs once per connectivity broadcast; only the lost-network case acts, by stopping
            // the fragment's spinner and showing a long toast, while a regained connection does
            // nothing here.
            if (!AndroidUtils.isNetworkAvailable(ReviewPhotoActivity.this)) {
                if(reviewPhotoFragment == null)
                    return;

                reviewPhotoFragment.hideProgress();
                CustomToast.makeText(ReviewPhotoActivity.this, R.string.DLG_TEXT_NETWORK_ERROR,
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

}
