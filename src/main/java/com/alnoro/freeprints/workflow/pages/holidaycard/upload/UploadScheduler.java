/*
 * Drives holiday-card uploads from a timer: every two seconds scanCart walks the cart's items and
 * passes eligible photo IDs to UploadController.addTask. The order is new local files first, then
 * new remote items, then retries of local and then remote items; last, the controller prunes stale
 * uploads. Each pass stops once the controller reports no free slot of the kind it is filling.
 * Progress is kept on the cart's photo items in uploadStatus, uploadCompleted and
 * timestampForUpload, which the controller updates.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.upload;

import android.os.Environment;

import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadScheduler {
	private Timer timer = null;
	private TimerTask timerTask = null;
	private static final UploadScheduler instance = new UploadScheduler();
	
	/**
	 * The timer passes minWaitTime 0, so any untried remote item whose timestampForUpload lies in
	 * the past qualifies.
	 */
	private void scanCart(long minWaitTime, long minFromWaitTime)
	{
		
		try {
			
			fetchPhotoForUpload(true, true);
			
			
			List<HolidayCardCart.CardItem> items = HolidayCardCart.getInstance()
					.getItems();

			// Photos without a usable uri, grouped by album.
			HashMap<String, ArrayList<HolidayCardCart.PhotoItem>> map = new HashMap<String, ArrayList<HolidayCardCart.PhotoItem>>();
			for (int i = 0; i < items.size(); i++) {
				HolidayCardCart.PhotoItem pi = null;
				try {
					pi = items.get(i).getPhotoItem();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				if (!UploadController.sharedController().canAddRomoteTask(
						)) {
					break;
				}

				if (pi == null) {
					continue;
				}

				try {
					
					
					if (pi.uri == null
							|| pi.uri.startsWith("/")) {
						if (map.containsKey(pi.albumname)) {
							map.get(pi.albumname).add(pi);
						} else {
							ArrayList<HolidayCardCart.PhotoItem> p = new ArrayList<HolidayCardCart.PhotoItem>();
							p.add(pi);
							map.put(pi.albumname, p);
						}

						continue;
					}

					// Check if we need to add this photo into upload queue.
					if (pi!=null && pi.uri.startsWith("file://")) {
						continue;
					}
					// First attempts only (uploadStatus 0); retries at status 1 or 2 come from the
					// fetchPhotoForUpload calls after this loop.
					if (pi != null && !pi.uploadCompleted
							&& pi.uploadStatus == 0) {
						// Only once minWaitTime has passed since timestampForUpload.
						if (System.currentTimeMillis()
								- pi.timestampForUpload > minWaitTime) {
							String itemID = pi.itemID;
								
							UploadController.sharedController().addTask(
									itemID);
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			fetchPhotoForUpload(true, false);
			fetchPhotoForUpload(false, false);
			
		} catch (Exception e) {
			
		}
		
		try {
			UploadController.sharedController().checkAllTasks();
		} catch (Exception e2) {
			
		}

	}
	private UploadScheduler() {

	}

	public static UploadScheduler sharedInstance() {
		return instance;
	}
	
	/**
	 * local picks the kind of item and slot limit. failedFirstTime true takes untried items
	 * (uploadStatus 0); false takes retries at status 1, or at status 2 once manuelRetried is set.
	 */
	public void fetchPhotoForUpload(boolean local, boolean failedFirstTime) {
		List<HolidayCardCart.CardItem> items = HolidayCardCart.getInstance().getItems();

		for (int i = 0; i < items.size(); i++) {
			try {
				// Checked again for each item, since each addTask can fill a slot.
				if (local && !UploadController.sharedController().canAddLocalTask()) {
					break;
				}

				if (!local && !UploadController.sharedController().canAddRomoteTask()) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			HolidayCardCart.PhotoItem pi = items.get(i).getPhotoItem();
			
			try {
				if (pi == null || pi.uri == null
						|| pi.uri.startsWith("/")) {
					continue;
				}
				
				boolean isLocal = pi.uri.startsWith("file://");

					// Local files are only taken while external storage is mounted.
					if (local) {
						if (isLocal) {
							// Local files wait while external storage is not mounted and are tried
							// on a later tick.
							if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
							{
								continue;
							}
						}
						else
							continue;
					}
					else if (isLocal) {
						continue;
					}

					if (pi != null
							&& !pi.uploadCompleted) {
						if (failedFirstTime && pi.uploadStatus==0) {
							// The gap is in milliseconds, so an item qualifies 3 ms after its
							// timestampForUpload.
							if ((System.currentTimeMillis() - pi.timestampForUpload) > 2) {
								String itemID = pi.itemID;
								UploadController.sharedController().addTask(itemID);
							}
						} else if (!failedFirstTime && (pi.uploadStatus==1 || (pi.uploadStatus==2 && pi.manuelRetried))) {
							String itemID = pi.itemID;
							UploadController.sharedController().addTask(itemID);
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	public void start() {

		// Keeps repeated start calls from making a second timer; stop clears both fields so that
		// start can build a new one.
		if (timer == null || timerTask == null) {
			timer = new Timer(false);

			timerTask = new TimerTask() {
				@Override
				public void run() {					
					scanCart(0, 1);
				}
			};

			// First run after 2 seconds, then every 2 seconds
			timer.schedule(timerTask, 2 * 1000, 2 * 1000);

		}
	}

	public void stop() {
		if (timer != null) {
			// Stops future runs; a scan already running still finishes.
			timer.cancel();
			timer = null;
			timerTask = null;
		}
	}

}
