/*
 * Shows a welcome screen with one background image. The image is decoded off the main thread at a
 * size scaled to the display and placed as a fragment once ready. onCreate sets welcomeResource,
 * then setupView sets activityContext and starts the loading thread, which reads both fields, so
 * they must be set before it starts. Decoded bitmaps are kept in bitmaps and recycled in
 * onDestroy. Each resume hides the navigation and status bars. Leaving with back sets result 111
 * unless the intent asked to display the welcome.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.welcome.WelcomeResource;
import com.alnoro.freeprints.workflow.pages.welcome.WelcomeResourceFactory;
import com.planetart.fpes.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class WelcomeViewController extends FBYActivity {

    private Context activityContext;

    private WelcomeResource welcomeResource;

    ArrayList<Bitmap> bitmaps = new ArrayList<>();

    private boolean firstLaunch;

    private boolean displayWelcome;

    /**
     * Decodes a resource with the given options and retries once after an exception or
     * OutOfMemoryError. The retry doubles options.inSampleSize in place, so 2 becomes 4 and the
     * image decodes at half the first attempt's width and height. A second failure returns null.
     */
    private Bitmap decodeBitmap(Context context, int id, BitmapFactory.Options options, boolean retry) {
        try {
            options.inSampleSize *= retry?2:1;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id, options);
            return bitmap;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            if(retry) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            ThrowableExtension.printStackTrace(e);
            // Requests garbage collection before the smaller retry so it has more memory to work
            // with.
            System.gc();
            if(retry) {
                return null;
            }
        }
        // Retry once with a doubled sample size.
        return decodeBitmap(context, id, options, true);
    }

    private void setupView() {
        try {
            // Logs the native heap in use, in kilobytes.
            Logger2.logInfo("Memory", "" + (Debug.getNativeHeapAllocatedSize() / 1024));

            setContentView(R.layout.welcome_view_home);
            activityContext = this;
            loadWelcomeImage();
            // welcome_done is written as soon as loading starts, before the image appears.
            AppPreferences.instance().putBoolean("welcome_done", true);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    private void loadWelcomeImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                bitmaps.clear();
                try {

                    WelcomeResource.WelcomeImage[] imageList = welcomeResource.getImageList();

                    // Only the first image in the list is loaded; an empty list leaves the screen
                    // without a background.
                    if(imageList.length > 0) {

                        // Load background image.
                        WelcomeResource.WelcomeImage welcomeImage = imageList[0];

                        Bitmap bitmap = loadBitmap(activityContext, welcomeImage.resourceId);
                        if (bitmap != null) {

                            bitmaps.add(bitmap);

                            // The fragment is built on the worker thread, but the transaction must
                            // run on the main thread, hence runOnUiThread.
                            final WelcomeImageFragment bgImageFragment = WelcomeImageFragment.newInstacne(activityContext, welcomeImage, bitmap);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The thread can finish after state is saved, so a plain
                                    // commit could throw here.
                                    // The activity may also be destroyed by now, which makes the commit throw.
                                    try {
                                        getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, bgImageFragment).commitAllowingStateLoss();
                                    } catch (IllegalStateException e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            });
                        }
                    }

                } catch (IllegalStateException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }).start();
    }

    /**
     * Hide the navigation bar and move the action bar below the status bar
     */
    public void hideNavBar() {

        final View nav = this.findViewById(R.id.actionbar);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)nav.getLayoutParams();
        // Pushes the action bar down by the status bar height so it is not drawn under that bar.
        layoutParams.topMargin = AndroidUtils.getStatusHeight(this);
        nav.setLayoutParams(layoutParams);

        Window w = this.getWindow();
        int visibility;
        // KitKat and later add sticky immersive mode, so the bars hide again after a swipe shows
        // them briefly. Older versions get only the hide and stable layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            visibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        w.getDecorView().setSystemUiVisibility(visibility);
    }


    /**
     * Reads only the image bounds first, then sets inSampleSize to the image width divided by 80%
     * of the screen width. A 2160-pixel image on a 1080-pixel screen gives 2160 / 864 = 2 and
     * decodes at half size; values of 1 or less decode at full size. Returns null if decoding
     * fails.
     */
    public Bitmap loadBitmap(Context context, int id) {
        try {
            Bitmap bitmap;
            DisplayMetrics dis = context.getResources()
                    .getDisplayMetrics();
            int un_width = dis.widthPixels;
            int un_height = dis.heightPixels;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), id, options);

            int width = options.outWidth;
            int height = options.outHeight;

            double fAdjust = 0.8;
            int inSize = (int) (un_width * fAdjust);
            options.inSampleSize = (width / inSize);

            options.inJustDecodeBounds = false;

            bitmap = decodeBitmap(context, id, options, false);
            if (bitmap != null) {
                return bitmap;
            } else {
                return null;
            }
        } catch (OutOfMemoryError e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Result 111 is set only when the intent did not ask to display the welcome, which
        // includes an intent with no extras.
        if (displayWelcome == false) {
            setResult(111);
        }

        finish();

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Any configuration change requests portrait; exceptions are reported instead of
            // thrown.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style A is fixed here, and the resource must exist before setupView starts the thread
        // that reads its image list.
        welcomeResource = WelcomeResourceFactory.createWelcomeResource(AorBTestHelper.WelcomeStyle.WelcomeStyleA);

        setupView();

        try {
            Bundle bundle = getIntent().getExtras();
            // Missing extras and a failure while reading them both leave displayWelcome false.
            if (bundle == null) {
                displayWelcome = false;
            } else {
                displayWelcome = bundle.getBoolean("displaywelcome");
            }
        } catch (Exception e) {
            displayWelcome = false;
            ErrorReporter.error(e.toString());
        }

        TrackerHelper.sendView(this, "and_welcome");
        TrackerHelper.sendView(this, "com_welcome");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        TrackerHelper.sendView(this, "Home Display");
        try {
            // Recycles the bitmaps the loader added. A failure stops the loop, but the rest of
            // teardown still runs.
            for(Bitmap bitamp : bitmaps) {
                bitamp.recycle();
            }
        } catch(Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stores the current firstLaunch value under first_launch on every pause.
        AppPreferences.instance().putBoolean("first_launch", firstLaunch);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // hideNavBar looks up R.id.actionbar, so it relies on the layout inflated in setupView
        // during onCreate.
        hideNavBar();

        AndroidUtils.hideStatusBar(this);

        // Tracking.
        TrackerHelper.sendTaplyticsView(this, "Welcome-1");
    }

}
