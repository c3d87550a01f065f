/*
 * Base activity that the app's screens extend: it locks portrait orientation, wires the toolbar
 * when a layout is set, and reports lifecycle changes to PurpleRainApp. onResume stores the
 * activity in a static weak reference, clears PurpleRainApp.isAppReady, stops the transition timer
 * and asks NotificationController about a pending dialog. onPause reverses this: it sets the flag
 * and starts the timer. setContentView must run before the title and toolbar helpers, because they
 * look up views in the inflated layout. The promo overlay receiver is created in onCreate but is
 * registered only when a subclass calls registerPromoOverlayReceiver.
 */
package com.alnoro.freeprints;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;

public abstract class FBYActivity extends AppCompatActivity {
    public static String TAG = "FBYActivity";
    /**
     * Weak, so this static field does not keep a destroyed activity alive; onResume sets it, so it
     * points at the most recently resumed screen.
     */
    private static WeakReference<Activity> lastActivityReference = null;
    private static final int TOOLBAR_ID = R.id.actionbar;
    public static final int TOOLBAR_TITLE = R.id.home_subtitle;
    private Toolbar mToolbar; // Declaring the Toolbar Object
    protected LocalImageManager.ActivityRef mLocalImageUpdateReceiver = null;
    protected PromoOverlayController.PromoOverlayReceiver mPromoOverlayReceiver = null;

    /**
     * Returns null if no activity has resumed yet or the last one has been garbage collected.
     */
    public static Activity getLastPossibleActivity() {
        if (lastActivityReference != null)
            return lastActivityReference.get();
        return null;
    }

    private void showNotificationDialog(){
        // The message id comes from the stored "notification_msgid" preference and is null when
        // none is stored.
        NotificationController.willShownNotificationDialog(this, AppPreferences.instance().getString("notification_msgid", null));
    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }

    /**
     * The bar is visible when the HIDE_NAVIGATION bit is clear; without a window or decor view
     * this returns false.
     */
    public boolean isNavBarVisible() {
        boolean isVisible = false;
        if (getWindow() != null) {
            if (getWindow().getDecorView() == null)
                return false;
            isVisible = (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        }

        return isVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PurpleRainApp.getLastInstance().InitTracker();
        // Only created here; it takes no broadcasts until registerPromoOverlayReceiver is called,
        // which should be paired with unregisterPromoOverlayReceiver.
        mPromoOverlayReceiver = new PromoOverlayController.PromoOverlayReceiver(this);
        registerLocalImageUpdateReceiver();
    }

    /**
     * No-op hook for subclasses, called by the visibility listener installed in setContentView.
     */
    protected void onNavBarStateChanged(boolean visible) {
    }


    @Override
    protected void onPause() {
        // True from this pause until the next resume of any FBYActivity; the timer started here is
        // stopped by that resume.
        PurpleRainApp.isAppReady = true;
        Logger2.logDebug("isBackgroundForNotification", PurpleRainApp.isAppReady + "");
        PurpleRainApp app = (PurpleRainApp) getApplication();
        app.startActivityTransitionTimer();

        PurpleRainApp.activityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setWindowFlags();

        // Recorded before showNotificationDialog runs, so the dialog logic can find the current
        // activity through getLastPossibleActivity.
        lastActivityReference = new WeakReference<Activity>(this);

        PurpleRainApp.isAppReady = false;
        Logger2.logDebug("isBackgroundForNotification", PurpleRainApp.isAppReady + "");


        PurpleRainApp.activityResumed();
        PurpleRainApp app = (PurpleRainApp) getApplication();
        app.stopActivityTransitionTimer();

        showNotificationDialog();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        PurpleRainApp.onUserLeaveHint();
    }

    public void recoverHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clears DISPLAY_SHOW_HOME while keeping the up arrow enabled.
        getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);
        getSupportActionBar().getThemedContext().getTheme().applyStyle(R.style.MyToolbarStyle, true);
        try {
            // Layouts without a drawer make findViewById return null; the resulting exception is
            // swallowed.
            findViewById(R.id.welcome_drawer_layout).setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    public void registerLocalImageUpdateReceiver() {
        mLocalImageUpdateReceiver = new LocalImageManager.ActivityRef(this);
        LocalImageManager.registerLocalImageUpdateReceiver(this, mLocalImageUpdateReceiver);
    }

    public void registerPromoOverlayReceiver() {
        PromoOverlayController.registerPromoOverlayReceiver(this, mPromoOverlayReceiver);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        try {
            // If the layout has no toolbar with this id, the action bar calls below fail and only
            // an error is logged.
            mToolbar = (Toolbar) findViewById(R.id.actionbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setTitle("");

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);
            getSupportActionBar().getThemedContext().getTheme().applyStyle(R.style.MyToolbarStyle, true);
        } catch (Exception e) {
            Logger2.logError(TAG, "No find Toolbar");
        }

        try {
            if (getWindow() != null) {
                if (getWindow().getDecorView() != null) {
                    //listen on nav bar change
                    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Same bit test as isNavBarVisible, applied to the flags the system
                            // reports.
                            boolean isVisible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                            FBYActivity.this.onNavBarStateChanged(isVisible);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRequestedOrientation(int res) {
        // Orientation requests are ignored entirely on API 26 (Android 8.0), including the
        // portrait lock in onCreate.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(res);
        }
    }

    public final void setRewardsLogo() {
        int dpSize = 16;
        // The FR region uses a separate logo view.
        ImageView iv = getmToolbar().findViewById(R.id.welcome_action_bar_branding_reward);
        if (RegionConfig.isFR()) {
            iv = getmToolbar().findViewById(R.id.welcome_action_bar_branding_reward_fr);
        }

        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // Keeps a 264:42 aspect ratio against the height; e.g. 16dp at 2x density is 32px high and
        // 32*264/42 = 201px wide after integer division.
        lp.width = AndroidUtils.dipToPixels(dpSize) * 264 / 42;
        lp.height = AndroidUtils.dipToPixels(dpSize);
        iv.setLayoutParams(lp);

        //hide icon at phone
        boolean isHidden = (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2) && (RegionConfig.isFR() || RegionConfig.isES() || RegionConfig.isIT() || RegionConfig.isDE());
        iv.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * The title setters write to the home_subtitle TextView rather than the action bar title,
     * which setContentView blanks; these single-argument versions also make it visible.
     */
    @Override
    public void setTitle(int titleId) {
        TextView toolbarTitle = findViewById(TOOLBAR_TITLE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(titleId);
    }

    /**
     * Targets any view id and leaves visibility unchanged; throws if the view is missing.
     */
    public void setTitle(int viewId, int titleId) {
        TextView toolbarTitle = findViewById(viewId);
        toolbarTitle.setText(titleId);
    }


    public void setTitle(int viewId, CharSequence title) {
        TextView toolbarTitle = findViewById(viewId);
        toolbarTitle.setText(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView toolbarTitle = findViewById(TOOLBAR_TITLE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(title);
    }

    @TargetApi(16)
    protected void setWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // Replaces the whole flag set, so a hidden navigation bar requested earlier is
                // shown again on every resume.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    /**
     * Same setup as setContentView, but with a caller-chosen id, no exception guard, and
     * recoverHomeAsUp applied afterward.
     */
    public void setmToolbar(int toolbar_id) {
        mToolbar = (Toolbar) findViewById(toolbar_id);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("");
        recoverHomeAsUp();
    }

    public void unregisterPromoOverlayReceiver() {
        // Counterpart of registerPromoOverlayReceiver; it uses the same receiver instance created
        // in onCreate.
        PromoOverlayController.unregisterPromoOverlayReceiver(this, mPromoOverlayReceiver);
    }
}
