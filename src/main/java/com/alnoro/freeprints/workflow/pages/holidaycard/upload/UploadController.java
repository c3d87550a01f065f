package com.alnoro.freeprints.workflow.pages.holidaycard.upload;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.UploadLimits;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.UploadRequest;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.List;

public class UploadController {
	/**
	 * Uploads with a request in flight; each entry's local flag decides which of the two capacity
	 * counts it falls under.
	 */
	private List<ActiveUpload> activeUploads;
	/**
	 * IDs of finished uploads, each added once by queuePending; only RestFBYUploadController
	 * empties this list.
	 */
	private List<PendingUpload> pendingUploads;

	private static final UploadController instance = new UploadController();

	private int countLocalUploads() {
		return countUploads(true);
	}

	/**
	 * Counts the active entries whose local flag matches; an entry whose read throws stays null
	 * and is not counted. Example: entries local, remote, local with isLocal true give 2.
	 */
	private int countUploads(boolean isLocal) {
		int count = 0;
		for (int i = 0; i < activeUploads.size(); i++) {
			ActiveUpload u = null;
			try {
				u = activeUploads.get(i);
			} catch (Exception e) {
			}

			if (u != null && u.local == isLocal) {
				++count;
			}
		}

		return count;
	}

	/**
	 * A missing item or a null uri throws here, and addTask catches that and uploads nothing.
	 */
	private boolean isLocalItem(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);

		String uri = pi.uri;
		return uri.startsWith("file://");
	}

	private int countRemoteUploads() {
		return countUploads(false);
	}

	private Source getSource2(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);
		Source source = pi.getSource();

		return source;
	}

	/**
	 * 
	 * @param nameID
	 * @return local path without "file://"
	 */
	private String getLocalPath(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);

		String uri = pi.uri;
		return uri.replaceFirst("file://", "");
	}

	private String getFallbackPath(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);

		String uri = pi.uriFallBack;
		// A null or empty fallback gives null, so the remote request then has no fallback path.
		if (uri != null && !uri.isEmpty())
			return uri.replaceFirst("file://", "");

		return null;
	}

	private String getCartGuid(String nameID) {
		// The GUID is cart-wide, so the item ID plays no part in the result.
		return HolidayCardCart.getInstance().getGuid();
	}

	private long getCreatedTime(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);

		long r = pi.timestampCreated;
		return r;
	}

	/**
	 * Unlike the lookups above, this one and the next two return null for an unknown item instead
	 * of throwing.
	 */
	private String getImageSize(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);
		if (pi != null)
			return pi.imageSize;

		return null;
	}

	private String getImageChecksum(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);
		if (pi != null)
			return pi.imageCheckSum;

		return null;
	}

	private String getPhotoId(String nameID) {
		HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(nameID);
		if (pi != null)
			return pi.photoid;

		return null;
	}
	/**
	 * Check if this name is in pending queue or in upload queue.
	 * @param nameID
	 * @return
	 */
	private boolean isQueued(String nameID) {
		int i = 0;
		boolean r = false;
		ActiveUpload activeObj = null;
		PendingUpload pendingObj = null;
		for (i = 0; i < activeUploads.size(); i++) {
			try {
				activeObj = activeUploads.get(i);
			} catch (Exception e) {
			}
			if (activeObj != null && nameID != null && nameID.equals(activeObj.itemId)) {
				r = true;
				break;
			}
		}

		// Pending entries are searched only when no active one matched; since completed IDs stay
		// pending, a finished photo counts as queued.
		if (!r) {
			for (i = 0; i < pendingUploads.size(); i++) {
				try {
					pendingObj = pendingUploads.get(i);
				} catch (Exception e) {
				}
				if (pendingObj != null && nameID != null && nameID.equals(pendingObj.itemId)) {
					r = true;
					break;
				}
			}
		}
		return r;
	}

	public static UploadController sharedController() {
		return instance;
	}

	/**
	 * Swaps in two empty lists; requests already running are not cancelled, and their callbacks
	 * can still reach cancelTask and queuePending.
	 */
	public void RestFBYUploadController()
	{
		activeUploads = new ArrayList<ActiveUpload>();
		pendingUploads = new ArrayList<UploadController.PendingUpload>();
	}
	
	/**
	 * Private, so the instance built at class load and returned by sharedController is the only
	 * one.
	 */
	private UploadController() {
		activeUploads = new ArrayList<ActiveUpload>();
		pendingUploads = new ArrayList<UploadController.PendingUpload>();
	}

	/**
	 * A finished upload: item ID and the completion time reported by the server callback.
	 */
	public class PendingUpload {
		public String itemId;
		public String completedTime;
	}

	/**
	 * One running upload; startTime feeds the five-minute cutoff in checkAllTasks, and local picks
	 * which limit it counts against. addTask sets request right after construction.
	 */
	public class ActiveUpload {
		public String itemId;
		public long startTime;
		public boolean local;
		public UploadRequest request;

		public ActiveUpload(String n, long t, boolean l) {
			itemId = n;
			startTime = t;
			local = l;
			request = null;
		}
	}

	void queuePending(String name, String completedTime) {
		int i;
		PendingUpload pu = null;

		// When no entry matches, the loop leaves i equal to the size, which is the add condition
		// below; a null name never matches and is always appended.
		for (i = 0; i < pendingUploads.size(); i++) {
			pu = pendingUploads.get(i);

			if (name != null && name.equals(pu.itemId)) {
				break;
			}
		}

		if (i >= pendingUploads.size()) {
			// not found, add it
			pu = new PendingUpload();

			pu.itemId = name;
			pu.completedTime = completedTime;

			pendingUploads.add(pu);
		}

	}

	/**
	 * Add a image item ID to upload queue
	 * 
	 * @param name
	 */
	public void addTask(String name) {

		boolean local = false;
		Source source;
		String path;
		String fallbackPath;
		String cartID;
		long timestampCreated;
		ActiveUpload u;
		String imgSize;
		String imgChecksum;
		String photoID;

		// With no network the item is set to uploadStatus 1 with manuelRetried cleared, which the
		// scheduler's retry pass picks up later; nothing starts.
		if (!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
			// No network, can't upload anyway.
			// Mark it for a later retry.
			try {
				HolidayCardCart.PhotoItem photo = HolidayCardCart.getInstance().getPhotoItemByItemId(name);
				photo.uploadStatus = 1;
				photo.manuelRetried = false;
			} catch (Exception e) {
				ErrorReporter.error(e.toString());
			}
			return;
		}

		// Any lookup failure, such as an item no longer in the cart, ends the call silently before
		// the duplicate check is reached.
		try {
			local = isLocalItem(name);
			source = getSource2(name);
			path = getLocalPath(name);
			fallbackPath = getFallbackPath(name);
			cartID = getCartGuid(name);
			timestampCreated = getCreatedTime(name);
			imgSize = getImageSize(name);
			imgChecksum = getImageChecksum(name);
			photoID = getPhotoId(name);
			
			if (isQueued(name))
			{
			    return;		    
			}
			if (path == null)
				return;
		}
		catch(Exception e) 
		{
		    return;
		}

		// A remote item whose uri is a bare absolute path is not uploaded.
		if (!local && path.startsWith("/"))
			return;

		// With no free slot of the right kind the call returns and the scheduler tries again on a
		// later tick. Example: with a local limit of 2 and two local uploads running, a third
		// local item waits. Local requests get no fallback path; remote ones get the item's
		// fallback.
		if (local && countLocalUploads() < UploadLimits.getLocalUploadNumber()) {
			u = new ActiveUpload(name, System.currentTimeMillis(), true);

			u.request = new UploadRequest(path,
									null,
									name,
									cartID,
									local,
									UploadRequest.UploadType.TYPE_HOLIDAYCARD,
									source,
									timestampCreated,
									imgSize,
									imgChecksum,
									photoID);
			
		} else if (!local && countRemoteUploads() < UploadLimits.getServerUploadNumber()) {
			u = new ActiveUpload(name, System.currentTimeMillis(), false);

			u.request = new UploadRequest(path,
									fallbackPath,
									name,
									cartID,
									local,
									UploadRequest.UploadType.TYPE_HOLIDAYCARD,
									source,
									timestampCreated,
									imgSize,
									imgChecksum,
									photoID);						
		} 
		else
		{
		    return;
		}
		
		// Added before the request starts, so a callback's cancelTask can find and remove it and
		// the counts and isQueued include it.
		activeUploads.add(u);

		if (u.request != null) {
		    
		    u.request.startAsynchronous(new UploadRequest.UploadRequestListener() {

				@Override
				public void uploadRequestProgress(UploadRequest request, float fraction) {
					// Copies the fraction onto the cart item for display; any failure is only
					// printed.
					try {
						String cartID_upload = HolidayCardCart.getInstance().getGuid();
						String name = request.getItemID();
						
						Logger2.v("cartID=" + cartID_upload + " name=" + name + " prgress=", String.valueOf(fraction));
						
						HolidayCardCart.PhotoItem photo =  HolidayCardCart.getInstance().getPhotoItemByItemId(name);
						if (photo != null) {
							if (fraction > 0.01)
								photo.uploadProgress = fraction;
							photo.uploadProgress = fraction;
						}
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
				}

				@Override
				public void uploadRequestFinished(UploadRequest request,
						String uploadedCompleteTime, String cartID_upload,
						String tempPath, String fileNameFromServer, int imageWidth, int imageHeight, String url) {
					// update status to completed
					
				    String cartID=HolidayCardCart.getInstance().getGuid();
					String name = request.getItemID();

					Logger2.d("test-407", "uploadRequestFinished--->cartID_upload="
							+ cartID_upload + ", cartID=" + cartID + ", name=" + name);
					// If the cart's GUID changed during the upload, nothing is marked complete.
					// The entry is cancelled and removed, and a report is tracked only when the
					// item's uploadStatus is already above 2.
					if (!cartID.equalsIgnoreCase(cartID_upload)) {
						Logger2.e("test-407", "cartID has been changed!");
						try {
							try {
								HolidayCardCart.PhotoItem photo = HolidayCardCart.getInstance().getPhotoItemByItemId(name);

								if (photo.uploadStatus > 2) {
									String desc = "CartID failed:" + cartID;
									request.trackRequestInfo(desc);
								}

							} catch (Exception e) {
								ErrorReporter.error(e.toString());
							}

						} finally {
							try {

								// Cancel uploading.
								cancelTask(name);
							} catch (Exception e) {
							}
						}
						return;
					}
					
					
					try {
						
						
						try {
							
							// Recording the ID as pending first keeps isQueued true for it from
							// now on. The item then gets the server's file name and size, is
							// marked complete and is written back through PhotoItem2File.
							queuePending(name, uploadedCompleteTime);

							HolidayCardCart.PhotoItem photo = HolidayCardCart.getInstance().getPhotoItemByItemId(name);

							photo.uploadCompleted = true;
							photo.uploadedCompleteTime = uploadedCompleteTime;
							photo.fileNameFromServer = fileNameFromServer;
							photo.imageWidth = imageWidth;
							photo.imageHeight = imageHeight;
							
							HolidayCardCart.getInstance().PhotoItem2File(HolidayCardCart.getInstance().getPhotoItemByItemId(name));

						} catch (Exception e) {
							ErrorReporter.error(e.toString());
						}

					} finally {
						// Runs whether or not the update succeeded, so the finished entry leaves
						// activeUploads and frees its slot.
						try {

							// Cancel uploading.
							cancelTask(name);
						} catch (Exception e) {
						}
					}
				
					
				}

				@Override
				public void uploadRequestFinished(UploadRequest request, String tempPath, String url) {
					
				}

				@Override
				public void uploadRequestFailed(UploadRequest request) {
					String name = request.getItemID();
					
					try {
						try {
							HolidayCardCart.PhotoItem photo = HolidayCardCart.getInstance().getPhotoItemByItemId(name);

							// Each failure raises uploadStatus. At 1, or at 2 once manuelRetried
							// is set, the scheduler's retry pass picks the item up again. From 3
							// on, the failure is tracked. Progress resets to zero.
							photo.uploadStatus++;
							photo.uploadProgress = 0.f;

							if (photo.uploadStatus > 2) {
								String desc = "Failed";
								request.trackRequestInfo(desc);
							}

						} catch (Exception e) {
							ErrorReporter.error(e.toString());
						}

					} finally {
						try {

							// Cancel uploading.
							cancelTask(name);
						} catch (Exception e) {
						}
					}
				}
				
			});
		}
	}

	/**
	 * True while a local slot is free; the scheduler checks this before each local addTask.
	 */
	public boolean canAddLocalTask() {
		if (countLocalUploads() < UploadLimits.getLocalUploadNumber()) {
			return true;
		}

		return false;
	}

	public boolean canAddRomoteTask() {
		if (countRemoteUploads() < UploadLimits.getServerUploadNumber()) {
			return true;
		}

		return false;
	}

	/**
	 * Removes only the first entry with this ID; its request is cancelled first, and a failing
	 * cancel still lets the removal happen. An unknown or null name changes nothing.
	 */
	public void cancelTask(String name) {
		// Find the upload and cancel
		int i;
		ActiveUpload found = null;

		try {
			for (i = 0; i < activeUploads.size(); i++) {

				ActiveUpload u = activeUploads.get(i);
				if (name != null && name.equals(u.itemId)) {
					found = u;
					break;
				}
			}
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}

		if (found != null) {
			try {
				if (found.request != null) {
					found.request.cancel();
				}
			} catch (Exception e) {
			}

			activeUploads.remove(found);
		}

	}

	public void checkAllTasks() {

		try {
			// An entry whose request is no longer live is cancelled and removed. One older than
			// five minutes is removed without a cancel, and a live, younger one stays. An entry
			// with no request is removed too. Errors are swallowed, so the next tick handles
			// whatever is left.
			for (ActiveUpload u : activeUploads) {
				try {
					if (u.request != null) {
						if (!u.request.isLive()) {
							u.request.cancel();
						} else if (System.currentTimeMillis() - u.startTime > 5 * 60 * 1000) {
							// Running too long, drop it.
						} else {
							continue;
						}
					}
					activeUploads.remove(u);
				} catch (Exception e) {
					// ignore
				}
			}
		} catch (Exception e) {
			// ignore
		}

	}

}
