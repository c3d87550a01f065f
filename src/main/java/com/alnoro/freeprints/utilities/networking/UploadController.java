/*
 * Keeps the shared list of running photo uploads and the record of finished ones, and starts
 * UploadRequest jobs for cart items by ID. addTask reads the item from Cart, skips it if it is
 * already queued or recorded, and checks for a free local or server slot under the UploadLimits
 * caps. It then starts an asynchronous request whose listener updates the item's PhotoUploadInfo
 * and finally removes the task. A finished upload is recorded only if the cart GUID still matches
 * the one captured when the task was added. checkAllTasks prunes dead or old tasks, and reset
 * clears both lists.
 */
package com.alnoro.freeprints.utilities.networking;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.Cart.PhotoUploadInfo;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.UploadLimits;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.util.Vector;

public class UploadController {
	/**
	 * Running tasks; addTask keeps at most one per item ID, and the capacity checks compare the
	 * local and server counts of these entries against UploadLimits.
	 */
	private Vector<UploadTask> uploadTasks = new Vector<UploadTask>();
	/**
	 * Finished uploads with their server path. isTaskQueued treats a record like a running task,
	 * so a recorded item is not uploaded again until reset clears the list.
	 */
	private Vector<UploadRecord> uploadRecords = new Vector<UploadRecord>();

	/**
	 * startTime is the value checkAllTasks measures task age from; request is assigned right after
	 * construction in addTask.
	 */
	public class UploadTask {
		public String itemID;
		public long startTime;
		public UploadRequest request;
		public boolean isLocal;

		public UploadTask(String itemID, long startTime, boolean isLocal) {
			this.itemID = itemID;
			this.startTime = startTime;
			this.isLocal = isLocal;
			this.request = null;
		}
	}

	public class UploadRecord {
		public String itemID;
		public String serverPath;
	}

	private static final UploadController INSTANCE = new UploadController();

	private UploadController() {
	}

	/**
	 * Replaces both lists with new empty ones; running requests are not cancelled.
	 */
	public void RestFBYUploadController() {
		uploadTasks = new Vector<UploadTask>();
		uploadRecords = new Vector<UploadRecord>();
	}

	/**
	 * Cancels every request before clearing, so no running upload outlives its task; cancellation
	 * errors are ignored and the clear still happens.
	 */
	void cancelAllTasks() {
		try {
			for (UploadTask iter : uploadTasks) {
				UploadRequest req = iter.request;
				if (req != null) {
					req.cancel();
				}
			}
		} catch (Exception ex) {

		}
		uploadTasks.clear();
	}

	/**
	 * Keeps one record per item ID, compared case-insensitively; a null ID never matches an
	 * existing record, so it is always appended.
	 */
	void addUploadRecord(String itemID, String serverPath) {
		for (int i = 0; i < uploadRecords.size(); i++) {
			UploadRecord iter = uploadRecords.get(i);
			if (itemID != null && itemID.equalsIgnoreCase(iter.itemID)) {
				return;
			}
		}
		UploadRecord uploadRecord = new UploadRecord();
		uploadRecord.itemID = itemID;
		uploadRecord.serverPath = serverPath;
		uploadRecords.add(uploadRecord);
	}

	/**
	 * Counts the tasks whose isLocal flag matches; an index whose get throws is counted as no
	 * task.
	 */
	private int countTasks(boolean findLocal) {
		int count = 0;
		for (int i = 0; i < uploadTasks.size(); i++) {
			UploadTask task = null;
			try {
				task = uploadTasks.get(i);
			} catch (Exception ex) {

			}
			if (task != null && task.isLocal == findLocal)
				count++;
		}
		return count;
	}

	/**
	 * Throws if the item or its URI is missing, as do the other unguarded lookups here; addTask's
	 * try turns that into a silent return.
	 */
	private boolean isLocalFile(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		String uri = cartItem.getUri();
		return uri.startsWith("file://");
	}

	private int countLocalTasks() {
		return countTasks(true);
	}

	private Source getItemSource(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		return cartItem.getSource();
	}

	private int countServerTasks() {
		return countTasks(false);
	}

	private String getItemLocalPath(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		return cartItem.getUri().replaceFirst("file://", "");
	}

	private String getItemFallbackPath(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		String fallback = cartItem.getUriFallBack();
		if (fallback != null) {
			fallback = fallback.replaceFirst("file://", "");
		}
		return fallback;
	}

	/**
	 * The item ID is ignored; every item uses the cart's single GUID.
	 */
	private String getCartGuid(String itemID) {
		return Cart.getInstance().getGuid();
	}

	private long getItemCreatedTime(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		return cartItem.getCreatedTime();
	}

	private String getItemImageSize(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		if (cartItem != null)
			return cartItem.getImageSize();
		else
			return null;
	}

	private String getItemImageChecksum(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		if (cartItem != null)
			return cartItem.getImageCheckSum();
		else
			return null;
	}

	private String getItemPhotoId(String itemID) {
		CartItem cartItem = Cart.getInstance().getItemByItemID(itemID);
		if (cartItem != null)
			return cartItem.getPhotoId();
		else
			return null;
	}

	/**
	 * Compares case-sensitively against both running tasks and finished records.
	 */
	private boolean isTaskQueued(String itemID) {
		for (int i = 0; i < uploadTasks.size(); i++) {
			UploadTask task = null;
			try {
				task = uploadTasks.get(i);
			} catch (Exception ex) {

			}
			if (task != null && itemID != null && itemID.equals(task.itemID))
				return true;
		}
		for (int i = 0; i < uploadRecords.size(); i++) {
			UploadRecord record = null;
			try {
				record = uploadRecords.get(i);
			} catch (Exception ex) {

			}
			if (record != null && itemID != null && itemID.equals(record.itemID))
				return true;
		}
		return false;
	}

	public static UploadController sharedController() {
		return INSTANCE;
	}

	public void addTask(final String itemID) {
		// When offline, no request starts. The attempt count is set to 1 so that the scheduler's
		// second round picks the photo up once the network is back.
		if (!AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
			try {
				PhotoUploadInfo photo = Cart.getInstance().getPhotoByItemID(itemID);
				photo.uploadAttempts = 1;
				photo.needsRefresh = false;
			} catch (Exception e) {
				ErrorReporter.error(e.toString());
			}
			return;
		}
		boolean isLocalFile, isLocalTask;
		Source itemSource;
		String localPath;
		String fallbackPath;
		String cartId;
		String imageSize, imageCheckSum;
		boolean taskQueued;
		long createdTime;
		String photoId;
		// Any missing item data aborts quietly through the catch; the duplicate check runs only
		// after all lookups have succeeded.
		try {
			isLocalFile = isLocalFile(itemID);
			itemSource = getItemSource(itemID);
			localPath = getItemLocalPath(itemID);
			fallbackPath = getItemFallbackPath(itemID);
			cartId = getCartGuid(itemID);
			createdTime = getItemCreatedTime(itemID);
			imageSize = getItemImageSize(itemID);
			imageCheckSum = getItemImageChecksum(itemID);
			photoId = getItemPhotoId(itemID);
			taskQueued = isTaskQueued(itemID);
			if (taskQueued) {
				return;
			}
			if (localPath == null) {
				return;
			}
		} catch (Exception ex) {
			return;
		}
		// A non-file URI that starts with a slash has no uploadable source here.
		if (!isLocalFile && localPath.startsWith("/")) {
			return;
		}

		UploadRequest req = null;
		// A local file takes a local slot and gets no fallback path. A local file with no free
		// slot, or a remote item when the server cap is reached, is dropped so the scheduler can
		// retry on a later tick. For example, with a server limit of 3 and 3 server tasks running,
		// a remote item returns at the next branch.
		if (isLocalFile
				&& (countLocalTasks() < UploadLimits.getLocalUploadNumber())) {
			isLocalTask = true;
			UploadTask item = new UploadTask(itemID,
					System.currentTimeMillis(), isLocalTask);
			req = new UploadRequest(localPath, null, itemID, cartId,
					isLocalFile, itemSource, createdTime, imageSize,
					imageCheckSum, photoId);
			item.request = req;
			uploadTasks.add(item);
		} else if (isLocalFile
				|| countServerTasks() >= UploadLimits
						.getServerUploadNumber()) {
			return;
		} else {
			isLocalTask = false;
			UploadTask item = new UploadTask(itemID,
					System.currentTimeMillis(), isLocalTask);
			req = new UploadRequest(localPath, fallbackPath, itemID, cartId,
					isLocalFile, itemSource, createdTime, imageSize,
					imageCheckSum, photoId);
			item.request = req;
			uploadTasks.add(item);
		}

		if (req != null) {
			// Each terminal callback below ends in cancelTask inside a finally block, so the slot
			// is freed whether the bookkeeping succeeds or throws.
			req.startAsynchronous(new UploadRequest.UploadRequestListener() {
				@Override
				public void uploadRequestProgress(UploadRequest request,
						float progress) {
					try {
						// Stores the progress on the item's photo and logs it; failures are only
						// printed.
						String cartID = Cart.getInstance().getGuid();
						String name = request.getItemID();
						Logger2.logVerbose("cartID=" + cartID + " name="
								+ name + " prgress=", String.valueOf(progress));
						PhotoUploadInfo photo = Cart.getInstance()
								.getPhotoByItemID(name);
						if (photo != null) {
							if (progress > 0.01) {
								photo.uploadProgress = progress;
							}
							photo.uploadProgress = progress;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void uploadRequestFinished(UploadRequest request,
						String success, String errorMsg, String rawLogTrack,
						String fullUrl, int httpCode,
						int localQueueNumberWhenStopAdd, String name) {

				}

				@Override
				public void uploadRequestFinished(UploadRequest request,
						String remotePath, String cartId) {
					String itemID = request.getItemID();
					String currentCartID = Cart.getInstance().getGuid();
					Logger2.logDebug("test-407",
							"uploadRequestFinished--->cartID_upload=" + cartId
									+ ", cartID=" + currentCartID + ", name="
									+ itemID);
					// The cart changed while the upload ran, so the result is discarded instead of
					// recorded; after more than two attempts the mismatch is also tracked on the
					// request.
					if (!currentCartID.equalsIgnoreCase(cartId)) {
						Logger2.logError("test-407", "cartID has been changed!");
						try {
							try {
								if (Cart.getInstance().getPhotoByItemID(itemID).uploadAttempts > 2) {
									request.trackRequestInfo("CartID failed:" + currentCartID);
								}
							} catch (Exception ex) {
								ErrorReporter.error(ex.toString());
							}
						} finally {
							try {
								cancelTask(itemID);
							} catch (Exception e) {

							}
						}
					} else {
						try {
							try {
								// Records the upload so the item is never queued again, marks the
								// photo complete with its cart ID, stores remotePath in
								// uploadTime, then saves the item through CartItem2File.
								addUploadRecord(itemID, remotePath);
								PhotoUploadInfo photo = Cart.getInstance()
										.getPhotoByItemID(itemID);
								photo.uploadCartId = cartId;
								photo.uploadCompleted = true;
								photo.uploadTime = remotePath;

								Cart.getInstance().CartItem2File(
										Cart.getInstance().getItemByItemID(
												itemID));
							} catch (Exception ex) {
								ErrorReporter.error(ex.toString());
							}
						} finally {
							try {
								cancelTask(itemID);
							} catch (Exception e) {

							}
						}
					}
				}

				@Override
				public void uploadRequestFailed(UploadRequest request) {
					String itemID = request.getItemID();
					try {
						try {
							PhotoUploadInfo photo = Cart.getInstance()
									.getPhotoByItemID(itemID);
							// Each failure adds one attempt and clears the progress. With 1
							// attempt, or 2 plus needsRefresh, the scheduler's second round
							// retries the photo; above 2 the failure is also tracked on the
							// request.
							photo.uploadAttempts += 1;
							photo.uploadProgress = 0;
							if (photo.uploadAttempts > 2) {
								request.trackRequestInfo("Failed");
							}
						} catch (Exception e) {
							ErrorReporter.error(e.toString());
						}
					} finally {
						try {
							cancelTask(itemID);
						} catch (Exception e) {

						}
					}
				}
			});
		}
	}

	/**
	 * The scheduler calls this before each item; addTask repeats the same comparison before
	 * starting a request.
	 */
	public boolean canAddLocalTask() {
		return countLocalTasks() < UploadLimits.getLocalUploadNumber();
	}

	public boolean canAddRomoteTask() {
		return countServerTasks() < UploadLimits.getServerUploadNumber();
	}

	/**
	 * Cancels and removes the first task with exactly this ID; if a lookup throws, the search
	 * stops and the list is left as it was.
	 */
	public void cancelTask(String itemID) {
		UploadTask itemFound = null;
		for (int i = 0; i < uploadTasks.size(); i++) {
			try {
				UploadTask iter = uploadTasks.get(i);
				if (itemID != null && itemID.equals(iter.itemID)) {
					itemFound = iter;
					break;
				}
			} catch (Exception ex) {
				ErrorReporter.error(ex.toString());
				break;
			}
		}
		if (itemFound != null) {
			try {
				UploadRequest req = itemFound.request;
				if (req != null) {
					req.cancel();
				}
			} catch (Exception ex) {

			}
			uploadTasks.remove(itemFound);
		}
	}

	/**
	 * Removes tasks whose request is no longer live, cancelling them first. Also removes tasks
	 * that never got a request, and live tasks older than 5 minutes (5 × 60 × 1000 = 300000 ms),
	 * which are removed without being cancelled. Exceptions are swallowed, so a pass that fails
	 * partway leaves the remaining tasks for the next tick.
	 */
	public void checkAllTasks() {
		try {
			for (UploadTask iter : uploadTasks) {
				try {
					if (iter.request != null) {
						if (!iter.request.isLive()) {
							iter.request.cancel();
						} else if ((System.currentTimeMillis() - iter.startTime) <= ((60 * 1000) * 5)) {
							continue;
						}
					}

					uploadTasks.remove(iter);
				} catch (Exception ex) {

				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Cancels all running uploads and forgets finished ones, so every cart item becomes eligible
	 * for upload again.
	 */
	public void reset() {
		cancelAllTasks();
		uploadRecords.clear();
	}
}
