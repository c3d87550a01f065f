/*
 * Full-screen, swipeable browser over a list of photo URLs that lets the user select or deselect
 * the photo on screen. The URL list and the selection manager live in static fields that
 * setSelectStatusManager fills. onCreate then reads the start position, selection count and mode
 * flags from the intent extras and builds the pager. Each page inflates its layout and waits for
 * its first layout pass. It then loads the bitmap through the image loader and installs a
 * MatrixImageView, fitted to the measured page size with a PhotoEditHelper. Scrolling updates the
 * current position, title and menu; the select button goes through the manager and may finish the
 * activity.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

public class FullScreenPhotoBrowserActivity extends FBYActivity {
    
    
    /*
     * The viewpager for showing the images
     */
    private AlbumViewPager mViewPager;
    
    /*
     * The pager adapter to display image in viewpager
     */
    private FullScreenImagePagerAdapter pagerAdapter = null;
    
    /*
     * Images to show
     */
    static ArrayList<String> _imageUrls = new ArrayList<String>();
    
    /*
     * Current display position
     */
    private int _currentPos = 0;
    public static int _startPos = 0;// the position when starting full screen window
    /**
     * Number of pages between the current page and _startPos. It is updated only when a scroll
     * rests exactly on a page. Like _startPos it is static, so other code can read it after this
     * activity closes.
     */
    public static int _offsetPos=0;
    
    /*
     * If used for review, no select button on toolbar
     */
    private boolean _isReviewPhoto = false;
    
    /* 
     * Set on back press from the full screen browser
     */
    public static boolean isFullScreenBack = true;
    
    /*
     * The selection manager that has selection data and APIs to access
     * current selection info, i.e what's selected, can select or not and 
     * how to select/de-select/..
     */
    private static ISelectStatusUpdate _selectManager = null;
    
    protected ImageLoader       imageLoader   = ImageLoader.getInstance();
    /**
     * Remote URLs use options, which cache on disk; file: URLs use optionsLocal, which do not.
     * Neither keeps bitmaps in the memory cache.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions optionsLocal;
    
    /**
     * Screen size in pixels, passed to the loader as the decode target for every page.
     */
    private ImageSize imageTargetSize;
    
    /*
     * The select button on title bar
     */
    private MenuItem _mi;
    
    /*
     * The UI element representing select button status
     */
    private ImageView _selector;
    
    /*
     * Current total selects
     */
    private int _currentSelects = 0;
    
    /*
     * Keep track if selectable mode will be one single photo
     */
    private boolean singleMode = false;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure while reading extras or building the UI closes the screen through
        // onBackPressed. This includes a missing extras bundle, which throws on the first
        // getBoolean.
        try{
            super.onCreate(savedInstanceState);
            
            Bundle bundle= this.getIntent().getExtras();
            singleMode = bundle.getBoolean("singlemode", false);
            
            // A list carried in the intent replaces the list stored by setSelectStatusManager.
            // Without one, the static list from the manager or from an earlier run is used.
            if (bundle.getStringArrayList("ImageUrlList") != null) {
                _imageUrls = bundle.getStringArrayList("ImageUrlList");
            }
            _currentPos = bundle.getInt("CurrentPosition");
            // Both values are static, so they are reset here to stop values from an earlier run
            // leaking into this one.
            _startPos = _currentPos;
            _offsetPos=0;
            _currentSelects = bundle.getInt("SelectedItems");
            
            _isReviewPhoto = bundle.getBoolean("IsReviewPhoto", false);
            
            this._initUI();
        } catch (Exception e) {
            onBackPressed();
        }
    }

    
    private void _initUI() {
        setContentView(R.layout.activity_fullscreenbrowser);
    
        NavigationHelper.CommonSetActionbarIcon(this);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        DisplayMetrics dm = new DisplayMetrics();
        // The window's display size becomes the loader target, so bitmaps are decoded no larger
        // than needed for the screen.
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        /*
         * Target size to display the image
         */
        imageTargetSize = new ImageSize(dm.widthPixels, dm.heightPixels);
        
        //for online image
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheInMemory(false)
                .considerExifParams(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer()).build();
        //for local image
        optionsLocal = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheInMemory(false)
                .considerExifParams(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer()).build();
        
        _initImagePagerView();
        // The first title comes from the selection count passed in the intent.
        updateTitleText(_currentSelects);
    }
    
    private void _initImagePagerView() {
        
        mViewPager = (AlbumViewPager) findViewById(R.id.pager);
        
        if (mViewPager != null) {
            pagerAdapter = new FullScreenImagePagerAdapter(_imageUrls);
            mViewPager.setAdapter(pagerAdapter);
            // Open on the photo the caller chose.
            mViewPager.setCurrentItem(_currentPos);
            
            mViewPager.setBackgroundColor(0x00FF0000);
            mViewPager.setBackgroundResource(R.drawable.empty);
            
            
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    
                }
                
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Position tracking happens in onPageScrolled, not onPageSelected. It fires
                    // during a swipe and reports the leftmost visible page, so _currentPos changes
                    // as soon as the pager's reported position changes.
                    if (_currentPos != position) {
                        int total = _imageUrls.size();
                        // Clamp to the last index so _imageUrls.get(_currentPos) in the menu code
                        // stays within the list.
                        _currentPos = (position < total) ? position : (total - 1);
                        
                        updateTitleText(_currentSelects);
                        // Rebuild the menu so the select button matches the new photo's selection
                        // state.
                        supportInvalidateOptionsMenu();
                        
                        if(positionOffsetPixels==0){
                            // The offset counts only when the page rests exactly. Starting at 3
                            // and settling on 5 gives 2.
                            _offsetPos=_currentPos-_startPos;
                        }
                        
                        updateTitleText(_currentSelects);
                    }
                }
                
                @Override
                public void onPageScrollStateChanged(int state) {
                }
                
            });
        }
        
        _selector = (ImageView) findViewById(R.id.selecter);
    }
    
    /**
     * Sets the shared manager and replaces the static URL list with the manager's list. Passing
     * null clears the manager but leaves the list unchanged.
     */
    public static void setSelectStatusManager(ISelectStatusUpdate m) {
        _selectManager = m;
        if (_selectManager != null) {
            _imageUrls = _selectManager.getImageUrls();
        }
    }
    
    @Override
    public void onBackPressed() {
        // The flag is set on every back navigation, including the home button and a failed
        // onCreate, before the activity closes.
        isFullScreenBack = true;
        super.onBackPressed();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        
        // Clearing the static manager keeps this activity's manager from being used by a later
        // instance. The static URL list is kept.
        _selectManager = null;
        
        pagerAdapter = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Review mode shows no select button.
        if (_isReviewPhoto) {
            return super.onCreateOptionsMenu(menu);
        }
        
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches.
        _mi = menu.add(Menu.NONE, R.string.TXT_SELECT, Menu.NONE, R.string.TXT_SELECT);
        if (_mi != null) {
            _mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (_selectManager != null) {
                // The button state comes from the manager for the current photo. With no manager,
                // the item keeps its default select label.
                boolean isSelected = _selectManager.isItemSelected(_imageUrls.get(_currentPos));
                
                if (isSelected) {
                    _mi.setIcon(getResources().getDrawable(R.drawable.ic_fullscreen_deselect));
                    _mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
                } else {
                    _mi.setIcon(getResources().getDrawable(R.drawable.ic_fullscreen_select));
                    _mi.setTitle(getResources().getString(R.string.TXT_SELECT));
                    _selector.setVisibility(View.INVISIBLE);
                }
            }
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        
        
        // The select button toggles the current photo. Without a manager, a tap does nothing.
        if (menuItem.getItemId() == R.string.TXT_SELECT) {
            if (_selectManager != null) {
                boolean isSelected = _selectManager.isItemSelected(_imageUrls.get(_currentPos));
                if (isSelected) {
                    _selectManager.deSelectItem(_imageUrls.get(_currentPos));
                    _mi.setIcon(getResources().getDrawable(R.drawable.ic_fullscreen_select));
                    _mi.setTitle(getResources().getString(R.string.TXT_SELECT));
                    _selector.setVisibility(View.INVISIBLE);
                    // The count never drops below zero.
                    if(_currentSelects > 0)
                        _currentSelects -= 1;
                } else {
                    SelectPhotoPicker.PhotoWillSelectReturnType result =
                            _selectManager.selectItem(_imageUrls.get(_currentPos), this);
                    // When the manager asks for confirmation, the positive button runs this
                    // handler again with the same item, so the manager is asked once more. The
                    // negative button closes the browser and tells the manager it is finished.
                    if (result == SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        
                        SelectPhotoActivity.showConfirmDialog(
                                result, 
                                this, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        onOptionsItemSelected(menuItem);
                                    }
                                }, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                        dialog.dismiss();
                                        FullScreenPhotoBrowserActivity.this.finish();
                                        _selectManager.onFinished();
                                    }
                                });
                    }
                    // The photo is counted as selected only when the manager's result allows
                    // selection. In single mode the first accepted selection closes the browser.
                    if (result.isSelectable()) {
                        _mi.setIcon(getResources().getDrawable(R.drawable.ic_fullscreen_deselect));
                        _mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
                        _currentSelects += 1;
                        // work around for if only select one item
                        if (singleMode) {
                            finish();
                            _selectManager.onFinished();
                        }
                    }
                }
                updateTitleText(_currentSelects);
            }
        }
        
        // Every item is reported as handled, so the superclass never sees any menu click.
        return true;
    }
    
    /**
     * Builds the title from the count. With no selections it shows the plain select title;
     * otherwise a formatted count, plus a plural suffix when the count is above one. In review
     * mode a positive count formats the page number instead: _currentPos 2 with 10 images fills in
     * 3 and 10.
     */
    public void updateTitleText(int count) {
        String titleText = "";
        
        if (!_isReviewPhoto) {
            if (count <= 0) {
                titleText = RegionConfig.getString(R.string.TXT_SELECT_PHOTOS_TITLE);
            } else {
                
                titleText = String.format(RegionConfig.getString(R.string.TXT_SELECT_COUNT_TITLE), count);
                if (count > 1) {
                    titleText = titleText + RegionConfig.getString(R.string.TXT_SELECT_COUNT_TITLE_2);
                }
            }
        } else {
            if (count <= 0) {
                titleText = RegionConfig.getString(R.string.TXT_SELECT_PHOTOS_TITLE);
            } else {
                
                titleText = String.format(RegionConfig.getString(
                        R.string.TXT_SELECT_SIZE_TITLE), (_currentPos+1), _imageUrls.size() );
                if (count > 1) {
                    titleText = titleText + RegionConfig.getString(R.string.TXT_SELECT_COUNT_TITLE_2);
                }
            }
        }
        
        this.setTitle(titleText);
    }
    
    
    /**
     * Serves one page per URL. A new page object and view are built each time the pager asks, and
     * removed again in destroyItem.
     */
    private class FullScreenImagePagerAdapter extends PagerAdapter {
        
        private List<String> imageUrls;
        private LayoutInflater inflater;
        
        FullScreenImagePagerAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
            inflater = getLayoutInflater();
        }
        
        @Override
        public int getCount() {
            if (imageUrls != null) {
                return imageUrls.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This works because instantiateItem returns the page view itself as the key object.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            if (view == null) {
                return null;
            }
            
            // Positions outside the list produce no page.
            if (position < 0 || position >= imageUrls.size()) {
                return null;
            }
            
            FullScreenPageView pageView = new FullScreenPageView(imageUrls.get(position));
            View v = pageView.instantiateItem(inflater, view, position);
            // The page view is inserted at index 0 of the pager's children.
            view.addView(v, 0);
            return v;
        }
        
    }
    
    /**
     * Holds one page's views and URL. The image view itself is added only after the bitmap has
     * loaded.
     */
    private class FullScreenPageView {
        View imageLayout = null;
        ProgressBar spinner;
        ViewGroup viewBox;
        String imageUrl;
        
        public FullScreenPageView(String _imgUrl) {
            imageUrl = _imgUrl;
        }
        
        
        public View instantiateItem(LayoutInflater inflater, ViewGroup view, int position) {
            if (inflater == null) {
                return null;
            }
            
            // The layout is inflated once per instance. The adapter creates a new instance per
            // call, so each page gets its own layout.
            if (imageLayout == null) {
                imageLayout = inflater.inflate(R.layout.item_selectphoto_fullscreen, view, false);
                viewBox = (ViewGroup) imageLayout.findViewById(R.id.fullscreen_preview_box);
                spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            }
            
            try {
                // Loading waits for the first layout pass because refreshImageControls sizes
                // everything from the measured page size, which is zero before layout.
                imageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        //remove the listener as soon as true once is done
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            imageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            imageLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        
                        try {
                            if (imageUrl != null) {
                                // file: URLs use optionsLocal; everything else uses the
                                // disk-caching options.
                                imageLoader.loadImage(imageUrl, imageTargetSize, imageUrl.startsWith("file:")? optionsLocal : options, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        // The spinner is shown while the box is hidden. On failure
                                        // the box is shown again without any image view added.
                                        spinner.setVisibility(View.VISIBLE);
                                        viewBox.setVisibility(View.INVISIBLE);
                                    }
                                    
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        spinner.setVisibility(View.GONE);
                                        viewBox.setVisibility(View.VISIBLE);
                                    }
                                    
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        
                                        ViewGroup vg = (ViewGroup) imageLayout;
                                        if (vg == null || viewBox == null) {
                                            return;
                                        }
                                        
                                        try {
                                            // Each load creates a new MatrixImageView in matrix
                                            // mode and links it to the pager through
                                            // setOnMovingListener.
                                            MatrixImageView iv = new MatrixImageView(FullScreenPhotoBrowserActivity.this);
                                            iv.setId(R.id.fullscreen_preview_image);
                                            iv.setScaleType(ImageView.ScaleType.MATRIX);
                                            iv.setImageBitmap(loadedImage);
                                            
                                            iv.setOnMovingListener(mViewPager);
                                            
                                            refreshImageControls(vg, iv, loadedImage);
                                            
                                            spinner.setVisibility(View.GONE);
                                            viewBox.setVisibility(View.VISIBLE);
                                            
                                        } catch (Exception e) {
                                            ErrorReporter.log(TAG, e.toString());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            ErrorReporter.log(TAG, e.toString());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return imageLayout;
        }
    }
    
    /**
     * Places the loaded bitmap in the page's preview frame, sized to the measured page, with an
     * initial matrix from a PhotoEditHelper. It returns quietly on null input, and any exception
     * is printed rather than thrown.
     */
    private void refreshImageControls(ViewGroup view, MatrixImageView iv, Bitmap loadedImage) {
        // set the image view in the box
        if (view == null || iv == null) {
            return;
        }
        if (loadedImage == null) {
            return;
        }
        
        try {
            ViewGroup previewBox = (ViewGroup) view.findViewById(R.id.fullscreen_preview_box);
            ViewGroup previewImage = (ViewGroup) previewBox.findViewById(R.id.fullscreen_preview_frame);
            
            int boxW = view.getMeasuredWidth();
            int boxH = view.getMeasuredHeight();

            int imgW = loadedImage.getWidth();
            int imgH = loadedImage.getHeight();
            
            // The bitmap is fitted inside the page by taking the smaller ratio. Example: a
            // 1080x1920 page and a 4000x3000 image give scaleX 0.27 and scaleY 0.64, so the scale
            // is 0.27 and the fitted image is 1080x810.
            float scaleX = (float) ((boxW + 0.0)/(imgW + 0.0));
            float scaleY = (float) ((boxH + 0.0)/(imgH + 0.0));
            
            float scale = scaleX > scaleY ? scaleY : scaleX; // scale to fit inside the display
            
            // remove old imageview
            for (int i = 0; i < previewImage.getChildCount(); i++) {
                View v = previewImage.getChildAt(i);
                if (v.getClass().equals(FullScreenImageView.class)) {
                    previewImage.removeView(v);
                    break;
                }
            }
            
            // Pins the preview box to the measured page size. The cast assumes the box's parent
            // supplies FrameLayout parameters.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) previewBox.getLayoutParams();
            lp.width = boxW;
            lp.height = boxH;
            previewBox.setLayoutParams(lp);
            previewImage.addView(iv, 0, new ViewGroup.LayoutParams(boxW, boxH));
            
            // A new helper is built for each image. The view is the whole page, bleeding is zero,
            // the frame is the fitted image size and the bitmap is its full pixel size. ResetMeta
            // is called after all of these are set, and the matrix of the resulting meta becomes
            // the image's initial transform.
            PhotoEditHelper maskHelper = new PhotoEditHelper();
            maskHelper.setViewSize(new ViewSize(boxW, boxH));
            maskHelper.setBleeding(new RectF(0, 0, 0, 0));// no bleeding for this
                                                          // view
            maskHelper.setFrameSize(new ViewSize(imgW * scale, imgH * scale));
            maskHelper.setBitmap(new PhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()));
            maskHelper.ResetMeta();
            iv.setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    
}
