/*
 * Application singleton that, at process start, initialises third-party SDKs, the image loader,
 * version-upgrade cleanup and the cart, then serves the rest of the app. The constructor stores
 * itself in a static so getLastInstance works everywhere, including in the session-expiry
 * receiver, which logs out, clears the cart and opens sign-in. Background and urgent handler
 * threads are created lazily on first post, while the main-thread handler exists from
 * construction. Static flags track foreground state: stopActivityTransitionTimer clears inFront,
 * the timer task sets it again after three seconds, and activityResumed refreshes server data only
 * while it is set.
 */
package com.alnoro.freeprints;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.secure.preferences.EncryptedPreferences;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.planetart.fpes.R;
import com.tune.Tune;
import com.twitter.sdk.android.core.Twitter;

import io.branch.referral.Branch;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class PurpleRainApp extends MultiDexApplication
{
    /**
     * Set by the constructor and read through getLastInstance; it is null until the Application
     * object has been constructed.
     */
    private static PurpleRainApp instance;
    /**
     * Kept so onTerminate can unregister the same receiver object that onCreate registered.
     */
    private SessionKeyExpiredReceiver sessionExpiredReceiver;
    /**
     * Starts true so the first activityResumed call runs its refresh; cleared by
     * stopActivityTransitionTimer and set back by the delayed timer task.
     */
    public static boolean inFront = true;
    private Timer activityTransitionTimer;
    private TimerTask transitionTimerTask;
    /**
     * Initialised from AndroidUtils in onCreate and set to true by onLowMemory.
     */
    public static boolean lowMemory = false;
    public static boolean isResumed;
    public static boolean isLaunched;
    public static boolean isRefreshing;
    public static boolean isAppReady = true;
    public static boolean isExiting;
    /**
     * Filled lazily with the CartLoader singleton by whichever cart method runs first.
     */
    private CartLoader cartManager;
    /**
     * Built in initImageLoader, so it is null until that method has run.
     */
    static com.nostra13.universalimageloader.core.DisplayImageOptions thumbnailDisplayOptions;

    public boolean firstLaunch = false;

    /**
     * Delay in milliseconds before the transition timer marks the app as in front again.
     */
    private final long activityTransitionDelay = 3000L;
    /**
     * Held only in memory; it starts null and each setBrainTreeToken call replaces it.
     */
    private String brainTreeToken = null;
    private com.squareup.leakcanary.RefWatcher refWatcher;
    private  Handler  backgroundHandler;
    private  HandlerThread backgroundThread;
	private  HandlerThread  urgentThread;
    private  Handler urgentHandler;
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the Application,
	 * which is the main thread, so tasks posted here run on the UI thread.
	 */
	private  Handler  mainHandler = new Handler();

    /**
     * Selects which upsell and order state ClearCartItems resets in addition to the cart items;
     * Default resets nothing extra.
     */
    public enum CartClearReason
    {
        Default,
        BacktoHome,
        BacktoHome_ResetUpsell,
        BacktoHome_ResetUpsellOnly,
        MyDeals_NoThanks
    }

	/**
	 * Always clears the cart items first, then resets by reason: BacktoHome clears photo-box
	 * checks and cached order info, BacktoHome_ResetUpsell does that and also calls
	 * resetUpsellFrom, BacktoHome_ResetUpsellOnly only calls resetUpsellFrom, and MyDeals_NoThanks
	 * also cleans deals and leaves upsell mode.
	 */
	public void ClearCartItems(CartClearReason reason)
    {	
		if (cartManager == null) {
			cartManager = CartLoader.getInstance();
		}
		cartManager.ClearCartItems();
        if (reason == CartClearReason.BacktoHome || reason == CartClearReason.BacktoHome_ResetUpsell)
        {
             Cart.getInstance().clearPhotoBoxCheckState();
             Cart.getInstance().clearCachedOrderInfo();

             if (reason == CartClearReason.BacktoHome_ResetUpsell)
                 UpsellManager.getInstance().resetUpsellFrom();
        }
        else if (reason == CartClearReason.BacktoHome_ResetUpsellOnly)
        {
            UpsellManager.getInstance().resetUpsellFrom();
        }
        else if (reason == CartClearReason.MyDeals_NoThanks)
        {
            UpsellManager.getInstance().resetUpsellFrom();
            UpsellManager.getInstance().cleanMyDeals();
            UpsellManager.getInstance().leaveUpsellMode();
        }

	}

	/**
	 * Records this object as the global instance; Android creates the Application once per
	 * process, before any of its components.
	 */
	public PurpleRainApp()
	{
		instance = this;
	}
	
	/**
	 * Same cart-item clearing as ClearCartItems without any reason-specific resets; used during
	 * startup.
	 */
	private void clearCart() {
        if (cartManager == null) {
            cartManager = CartLoader.getInstance();
        }
        cartManager.ClearCartItems();     
    }

	/**
	 * Only reports a tracking event when the Facebook SDK has not initialised; it does not
	 * initialise anything itself.
	 */
	public void InitTracker()
	{
		if (!FacebookSdk.isInitialized()) 
		{
            TrackerHelper.sendEvent(this, "facebook", "initialize", "failed", 1L);
        }
	}

	private static void unregisterSessionReceiver(Context context, SessionKeyExpiredReceiver receiver)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

	/**
	 * Prefers the internal cache directory; only if its path is null or empty does it fall back to
	 * the external cache when storage is mounted or non-removable, otherwise the internal cache
	 * again. This path is the root of the image loader's disk cache.
	 */
	public String getItemCachePath()
	{
		String filesPath = null;
		File filesDir = getApplicationContext().getCacheDir();
		if (filesDir != null)
			filesPath = filesDir.getPath();
		if (filesPath == null || filesPath.isEmpty())
		{
			File targetDir = null;
			if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ||
					!AndroidUtils.isExternalStorageRemovable())
			{
				targetDir = AndroidUtils.getExternalCacheDir(getApplicationContext());
			} 
			else
			{
				targetDir = getApplicationContext().getCacheDir();
			}
			filesPath = targetDir.getPath();
		}
		return filesPath;
	}

	/**
	 * Diagonal in inches from pixel counts divided by per-axis dpi, e.g. 1200x1920 px at 240 dpi
	 * gives 5 by 8 inches and about 9.43 inches. Returns 0 if reading the metrics throws.
	 */
	public double getTabletScreenSize()
	{
		double screenInches = 0;
		
		try
		{
			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
	        float screenWidth  = dm.widthPixels / dm.xdpi;
	        float screenHeight = dm.heightPixels / dm.ydpi;
	        screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
		}
		catch (Throwable e)
		{
		}
		return screenInches;
	}

	@SuppressLint("NewApi")
	public void initImageLoader(Context context) {
		// A 2 MB default, used only when the SDK check below is false.
		int memoryCache = 2 * 1024 * 1024;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR)
		{
			ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			int memoryClass = am.getMemoryClass();

			// One eighth of the per-app memory class in MB; the integer division happens first, so
			// a class of 64 gives 8 MB but 60 gives 7 MB.
			memoryCache = memoryClass / 8 * 1024 * 1024;
		}

        String path = getItemCachePath() + "/UniversalImageLoader/thumbnail";
        File cacheDir = new File(path);
        
		// Two worker threads with LIFO processing load the most recently requested images first;
		// bitmaps in memory are capped at 240 px and weakly referenced with one size per image,
		// while disk files are capped at 480 px, named by MD5 of their key, and not limited in
		// total size.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .memoryCacheExtraOptions(240, 240)
        .diskCacheExtraOptions(480, 480, null)
        .threadPoolSize(2)
        .threadPriority(Thread.NORM_PRIORITY)
        .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
        .memoryCacheSize(memoryCache)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
        .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO)
        .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
        .imageDownloader(new ImageStreamDownloader(context))
        .imageDecoder(new BaseImageDecoder(false))
        .build();
		// Initialize ImageLoader with configuration.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

        // Display Options for thumbnail.
        PurpleRainApp.thumbnailDisplayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                                                .showImageForEmptyUri(R.drawable.ic_empty) 
                                                .showImageOnFail(R.drawable.ic_error)
                                                .considerExifParams(true)
                                                .cacheInMemory(true)
                                                .cacheOnDisk(true)
                                                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                                                .bitmapConfig(Bitmap.Config.RGB_565)
                                                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(100))
                                                .build();
	}

	/**
	 * Starts one shared HandlerThread on the first call, and later tasks queue on it in posting
	 * order. If thread creation throws, the handler stays null, the post below throws, and that
	 * exception is printed and the task dropped.
	 */
	public void postInBackground(Runnable task)
	{
		if (backgroundHandler == null) 
		{
			try
			{
				backgroundThread = new HandlerThread("FP-background", 1);
				backgroundThread.start();
				backgroundHandler = new Handler(backgroundThread.getLooper());
			} 
			catch (Exception e) 
			{					
				e.printStackTrace();
			}
		}
		try
		{
			backgroundHandler.post(task);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public static void onUserLeaveHint(){
    }
	
	/**
	 * Same lazy pattern as postInBackground but with its own thread, so tasks posted here do not
	 * wait behind the background queue.
	 */
	public void postInUrgentQuery(Runnable task)
	{
		if (urgentHandler == null) 
		{
			try
			{
				urgentThread = new HandlerThread("FP-background_Urgent", 9);
				urgentThread.start();
				urgentHandler = new Handler(urgentThread.getLooper());
			} 
			catch (Exception e) 
			{					
				e.printStackTrace();
			}
		}
		try
		{
			urgentHandler.post(task);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Path of a file named CartItems in the app's private files directory; only when that path
	 * comes back null or empty does it fall back, and then it returns a cache directory path
	 * rather than a file path.
	 */
	public String getItemFilePath()
	{
		String filesPath = null;
		File filesDir = getApplicationContext().getFileStreamPath("CartItems");	
		if (filesDir != null)
			filesPath = filesDir.getPath();
		if (filesPath == null || filesPath.isEmpty())
		{
			File targetDir = null;
			if (Environment.getExternalStorageState().
					equalsIgnoreCase(Environment.MEDIA_MOUNTED) ||
					!AndroidUtils.isExternalStorageRemovable())
			{
				targetDir = AndroidUtils.getExternalCacheDir(getApplicationContext());
			} 
			else
			{
				targetDir = getApplicationContext().getCacheDir();
			}		
			filesPath = targetDir.getPath();
		}
		return filesPath;
	}
	
	public double getDeviceDensity()
	{
		return getApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Counts the device as a tablet if it has no phone radio, or otherwise if its screen size
	 * class is large or xlarge; any exception yields false.
	 */
	public boolean isPossibleTabletDevice()
	{
		boolean isTablet = false;
		try
		{
		TelephonyManager tm = (TelephonyManager) 
				getApplicationContext().getSystemService(TELEPHONY_SERVICE);
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			isTablet = true;
		} 
		else if (((getApplicationContext().getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
				((getApplicationContext().getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
		{
			isTablet = true;
		}
		}catch(Throwable e)
        {

        }
		return isTablet;
	}
	
	/**
	 * Order matters here: the Facebook SDK is initialised before app events are activated, stored
	 * server settings are restored before the version name is set, and the image loader exists
	 * before the upgrade step below may clear its disk cache.
	 */
	@Override
	public void onCreate()
    {
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
		if(isDebug())
		{
		    FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		}
		
		AppEventsLogger.activateApp(this);
		
		// Branch and Tune are skipped when remote config disables them.
		if(!RemoteConfig.isClientBranchDisable())
		    Branch.getAutoInstance(this);

        if(!RemoteConfig.isClientTuneDisable())
            Tune.init(getApplicationContext(), "TUNE_ADVERTISER_ID", getString(R.string.mobile_app_track_key));

        try
        {
            // Called only so the shared controller is created now; any failure is ignored.
            SizeTypeController.sharedController();
        }catch(Exception ex)
        {
        }

        refWatcher = com.squareup.leakcanary.LeakCanary.install(this);

		lowMemory = AndroidUtils.isLowMemory(getApplicationContext());
		ServerUrls.restoreServerKind();
		com.alnoro.freeprints.workflow.pages.holidaycard.api.ServerUrls.restoreStageServerDomain();
		ServerUrls.setVersionName(AndroidUtils.getVersionName(getApplicationContext()));
       
        // The stored instance is this object, since the constructor has already run.
        initImageLoader(this.getLastInstance().getApplicationContext());

		// -1 means no version code was ever stored, which is treated as a first launch below.
		int savedAppVersion = AppPreferences.instance().getInt("app_version_code", -1);
		// US builds whose stored version is below 12, including a fresh install at -1, start with
		// an empty cart.
		if (RegionConfig.isUS() && savedAppVersion < 12) {
		    clearCart();
		}

        // When the force-photo-fill preference is true, a cart-change reason is recorded against
        // the current cart GUID before the cart is emptied; the preference itself is left as it
        // is.
        if(AppPreferences.instance().getBoolean(Cart.forcePhotoFillKey, false)) {
            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_ENABLE_FACEDETECTION);
            clearCart();
        }
		
		// Only a missing stored version counts as a first launch; an upgrade from any stored code
		// does not.
		if (savedAppVersion == -1)
        {
            PromoOverlayController.getInstance().setIsFirstLaunch(true);
            firstLaunch = true;
        }else {
            PromoOverlayController.getInstance().setIsFirstLaunch(false);
            firstLaunch = false;
        }

		TrackerHelper.doGADimensionByAppLaunch(firstLaunch);

        AorBTestHelper.getInstance().startOnAppCreate(this.getLastInstance());

        int curAppVersion = 0;

        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    this.getLastInstance().getPackageName(), 16384);
            // If the lookup throws, curAppVersion stays 0, so the comparison below still runs and
            // stores 0.
            curAppVersion = packageInfo.versionCode;
            ServerUrls.setVersionCode(packageInfo.versionName  + "." + packageInfo.versionCode);
        }catch(Exception ex)
        {

        }

		// Upgrade steps run once per change of version code and compare against the previously
		// stored code, so a fresh install at -1 passes every threshold below.
		if (savedAppVersion != curAppVersion)
        {
			if (savedAppVersion < 16)
				AppPreferences.instance().remove("DeviceRegistered");

			if(savedAppVersion <= 8261)
            {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
            }
			
			if(savedAppVersion <= 8708 && DeepLinkManager.sharedController().hasLaunchedOverlay())
            {
                DeepLinkManager.sharedController().remove();
            }
			// Storing the current code after the steps stops them from repeating on the next
			// start.
			AppPreferences.instance().putInt("app_version_code", curAppVersion);
		}

        isLaunched = true;

        Account.hasLogin();

		loadCartItems();
		// The receiver is registered with the local broadcast manager for HttpHelper's
		// session-expired action only.
		sessionExpiredReceiver = new SessionKeyExpiredReceiver();
		registerSessionReceiver(getLastInstance(), sessionExpiredReceiver);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // WebView remote debugging is switched on only on KitKat and later, and only when that
      // application flag bit is set.
      if ((this.getLastInstance().getApplicationInfo().flags & 2) != 0) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
    }
        Twitter.initialize(this);
    }
	
	/**
	 * Handles the local session-expired broadcast: logs out and clears the cart, then opens
	 * sign-in unless the last activity already is a SigninActivity.
	 */
	public static class SessionKeyExpiredReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!intent.getAction().equals(HttpHelper.kActionSessionKeyExpired))
            {
                return;
            }

            Account.logoutBySessionExpired();
            // Default clears only the cart items, leaving upsell and order state untouched.
            PurpleRainApp.getLastInstance().ClearCartItems(CartClearReason.Default);
            
           // Returning here keeps a second sign-in screen from opening on top of the one already
           // showing.
           if(FBYActivity.getLastPossibleActivity() != null && FBYActivity.getLastPossibleActivity() instanceof SigninActivity)
           {
               return;
           }
            Bundle bundle = new Bundle();
            // ForwardPage carries StartActivity's class name with the package prefix stripped,
            // e.g. workflow.pages.home.StartActivity; the email is passed on only when non-empty.
            bundle.putInt("SelectPage", 1);
            String email = intent.getStringExtra("email");
            if (email != null && email.length() > 0)
                bundle.putString("DefaultEmail", email);
            bundle.putString("ForwardPage",
                    StartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
            Intent intent2 = new Intent(PurpleRainApp.getLastInstance(), SigninActivity.class);
            // NEW_TASK is required because the activity is started from the Application context,
            // not from an Activity.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.putExtras(bundle);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            PurpleRainApp.getLastInstance().startActivity(intent2);
        }
    }

	private static void registerSessionReceiver(Context context, SessionKeyExpiredReceiver receiver)
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(HttpHelper.kActionSessionKeyExpired));
    }

	public static PurpleRainApp getLastInstance()
	{
		return instance;
	}
	
	/**
	 * Returns the leak watcher installed in onCreate; it is null before that has run.
	 */
	public static com.squareup.leakcanary.RefWatcher getRefWatcher()
    {
        return getLastInstance().refWatcher;
    }

	@Override
	public void onLowMemory()
	{
		lowMemory = true;
		super.onLowMemory();
	}

    public static com.nostra13.universalimageloader.core.DisplayImageOptions getThumbnailDisplayOptions(){ return thumbnailDisplayOptions; }

    /**
     * Android calls onTerminate only in emulated processes, so this unregistration does not run on
     * real devices.
     */
    @Override
	public void onTerminate()
    {
		unregisterSessionReceiver(this, sessionExpiredReceiver);
		super.onTerminate();
	}

    /**
     * Returns the result of startLoadCartItems, which onCreate ignores.
     */
    private boolean loadCartItems()
    {
        if (cartManager == null)
        {
            cartManager = CartLoader.getInstance();
        }
        return cartManager.startLoadCartItems();
    }

    /**
     * While inFront is true, checks running experiments, refreshes account and rewards for a
     * logged-in user, updates remote config, requests the promo overlay and, unless the A/B helper
     * still needs its launch, the deals list, then logs a Tune open event.
     */
    public static void activityResumed()
    {
        if(inFront)
        {
            AorBTestHelper.getInstance().checkRunningExperiments();

            if (Account.hasLogin()) {
                // Resets StartActivity's retry counter before requesting fresh account data.
                StartActivity.accountInfoRetryCount = 0;
                Account.update();
                RewardsManager.getInstance().refreshRewards(null);
            }

            RemoteConfig.update(null);
            PurpleRainApp.deviceRegisterAndGetPromo();
            if(!(AorBTestHelper.getInstance()).needWaitingLaunch()) {
                UpsellManager.getInstance().requestMyDealsList(null);
            }

            TrackerHelper.tuneMeasureEvent("open");
        }

        Logger2.logDebug("isInFront", inFront + "");
    }

    public static void activityPaused()
    {
        Logger2.logDebug("isInFront", inFront + "");
    }
	
	/**
	 * Schedules inFront to become true after 3000 ms on a new Timer thread; each call replaces
	 * both fields, so stopActivityTransitionTimer can cancel only the most recent timer.
	 */
	public void startActivityTransitionTimer()
	{
		try
		{
			activityTransitionTimer = new Timer();
			this.transitionTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
                    inFront = true;
                    Logger2.logError("isInFront", inFront + "");
				}
			};
			this.activityTransitionTimer.schedule(transitionTimerTask, activityTransitionDelay);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * Cancels any pending transition task and its timer, then clears inFront at once, so
     * activityResumed skips its refresh until a later timer fires.
     */
    public void stopActivityTransitionTimer()
    {
        try
        {
            if (this.transitionTimerTask != null)
            {
                this.transitionTimerTask.cancel();
            }	    
            if (this.activityTransitionTimer != null)
            {
                this.activityTransitionTimer.cancel();
            }
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        inFront = false;
        Logger2.logError("isInFront", inFront + "");
    }
    
    /**
     * Long side divided by short side of the full physical display, whatever the orientation, so
     * 1080x1920 gives about 1.78. Below API 17 the raw size is read through reflection, falling
     * back to the reported display size.
     */
    public float getScreenRatio()
    {
        float width = 0.0f;
        float height = 0.0f;
            
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) // android JellyBean
        {
            Method mGetRawH, mGetRawW;
            try {
                mGetRawH = Display.class.getMethod("getRawHeight");
                mGetRawW = Display.class.getMethod("getRawWidth");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                // fall back to the reported display size
                width = display.getWidth();
                height = display.getHeight();
                Logger2.logError("Display Info", "Couldn't use reflection to get the real display metrics.");                 
            }
        }
        else
        {
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getRealMetrics(outMetrics);
            
            width = outMetrics.widthPixels;
            height = outMetrics.heightPixels;
        }
        
        //USE LANDSCAPE ORIENTATION
        float ratio = 0.0f;
        // Dividing the longer side by the shorter keeps the ratio at least 1 for non-zero sizes.
        if(width > height)
        {
            ratio = width/height;
        }
        else
        {
            ratio = height/width;
        }
        
        return ratio;
     }
    
    /**
     * Keys the encrypted preferences with the device serial number, or with a fixed fallback code
     * when the serial is empty, so the same key is derived on each run on one device.
     */
    public EncryptedPreferences getSecureSharedPreferences(String name) {
        String deviceCode = AndroidUtils.getDeviceSerialNumber(this);
        if (TextUtils.isEmpty(deviceCode))
        {
            deviceCode = "86754231";
        }
        return new EncryptedPreferences(this, name, deviceCode, true);
    }
    
    public void googleServiceLogout()
    {
        try {
            // Stores null under the wallet account-name key; any exception is swallowed.
            AppPreferences.instance().putString("googlewallet_accountname", null);
        } catch (Exception e2) {
        }
    }
    
    /**
     * Reads the debuggable flag from the application info and depends on the instance already
     * existing.
     */
    public static boolean isDebug() {
        return (0 != (getLastInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static void deviceRegisterAndGetPromo()
    {
        PromoOverlayController.getInstance().requestPromoOverlayAsync();
    }

    public void setBrainTreeToken(String token) {
        brainTreeToken = token;
    }

    public String getBrainTreeToken() {
        return brainTreeToken;
    }

	/**
	 * Posts to the main-thread handler; exceptions are printed rather than thrown to the caller.
	 */
	public void postInMainQuery(Runnable task)
	{
		try
		{
			if (mainHandler != null)
			{
				mainHandler.post(task);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A null task is ignored here instead of being handed to postDelayed.
	 */
	public void postInMainQueryDelay(Runnable task, long milliscond)
	{
		try
		{
			if (mainHandler != null && task != null)
			{
				mainHandler.postDelayed(task, milliscond);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

}
