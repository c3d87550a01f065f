/*
 * Watches the external MediaStore image collection and tracks whether a scan of local images has
 * finished. startScan runs a ScanTask on a new thread, which sets scanFinished and then registers
 * a LocalImageObserver that posts to scanHandler. When the handler gets a message with what == 1
 * after a finished scan, it starts another scan unless the activity stored by
 * registerLocalImageUpdateReceiver is the shopping cart or payment screen. It also sets
 * shouldRefreshSelectPhoto when that activity is the photo selection screen.
 */
package com.alnoro.freeprints;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;

public class LocalImageManager {
	public static final String logTag = LocalImageManager.class.getSimpleName();

	private ScanTask scanTask = null;
	private static LocalImageManager instance;
	private Context context = null;
	private boolean scanFinished = false;
	private LocalImageObserver localImageObserver = null;
	protected static Context appContext;
	protected static ActivityRef activityRef;
	public boolean shouldRefreshSelectPhoto;
	
	static public class ActivityRef
	{
		public Activity activity;
		
		public ActivityRef(Activity activity)
		{
			this.activity = activity;
		}
	}
	/**
	 * A Handler built with no Looper argument binds to the thread that creates the manager.
	 * activityRef must be set through registerLocalImageUpdateReceiver before change messages
	 * arrive; a null reference throws inside the try, and the message is ignored.
	 */
	private Handler scanHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				try {
					if(isScanUpdateFinished()){
						//update eligible images
						ErrorReporter.log(logTag, "LOCAL_IMAGE_UPDATED:startUpdateScan");
						
						if(!(activityRef.activity instanceof ShoppingCartActivity) && !(activityRef.activity instanceof PaymentActivity))
							LocalImageManager.getInstance().startScan();
						
						if(activityRef.activity instanceof SelectPhotoActivity)
							shouldRefreshSelectPhoto = true;
						
					}
				} catch (Exception e) {
				}
			}
			super.handleMessage(msg);
		}
	};
	
	private LocalImageManager(){
		// The first getInstance call needs PurpleRainApp's last instance, because the application
		// context is read here.
		context = PurpleRainApp.getLastInstance().getApplicationContext();
	}
	
	/**
	 * scanFinished is reset before the worker starts, so the handler ignores change messages until
	 * the new scan has completed.
	 */
	private void startScan(){
		scanFinished = false;
		
		scanTask = new ScanTask();
		new Thread(scanTask).start();
	}
	private boolean shouldScan(){
		return true;
	}
	
	public static LocalImageManager getInstance(){
		if ( instance == null ){
			instance = new LocalImageManager();
		}
		return instance;
	}
	
	
	public static void registerLocalImageUpdateReceiver(final Context ctx, ActivityRef ac)
	{
		appContext = ctx;
		activityRef = ac;
	}

	
	public boolean isScanUpdateFinished(){
		return scanFinished;
	}
	
	public void scanUpdateLocalPhotoItems(){
		startScan();
	}
	
	
	public void startLocalImageObserver(){
		ErrorReporter.log(logTag, "startLocalImageObserver");
		// The null check means the observer is registered only once, so repeated scans do not add
		// duplicate observers.
		if(localImageObserver == null){
			localImageObserver = new LocalImageObserver(scanHandler);
			context.getContentResolver().registerContentObserver(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, localImageObserver);
		}
	}
	
	
	//scan Worker
	class ScanTask implements Runnable{
		public ScanTask(){
			
		}
		public void run() {
			try {
				//scan initial data
				if (LocalImageManager.instance != null)
					LocalImageManager.instance.shouldScan();
				// scanFinished is set before the observer is registered, so the first change
				// message after registration can already trigger a rescan.
				scanFinished = true;
				
				
				//start observer
				if(LocalImageManager.instance != null)
					LocalImageManager.instance.startLocalImageObserver();
				
			} catch (Exception e) {
				ErrorReporter.error(e.toString());
			}
		}
	}
}
