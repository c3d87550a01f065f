/*
 * Periodically drives photo uploads for cart items. Once start() has run, a timer fires every two
 * seconds, sorts the cart items by where their image lives, and asks UploadController to queue
 * upload tasks. Each cycle runs a first round for items with no recorded attempts, then resolves
 * share links for gallery-source items, then runs a retry round for items that failed once or
 * twice. The capacity checks in UploadController stop a pass early once the local or remote task
 * limit is full. Each cycle ends with checkAllTasks, which prunes stalled tasks.
 */
package com.alnoro.freeprints.utilities.networking;

import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.Cart.PhotoUploadInfo;
import com.alnoro.freeprints.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoUploadScheduler {
	/**
	 * Created eagerly as the single shared instance; the private constructor prevents any other
	 * instance.
	 */
	private static final PhotoUploadScheduler INSTANCE = new PhotoUploadScheduler();
	/**
	 * Both fields stay null until start() runs; start() checks them so that it never schedules a
	 * second timer.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;

	private PhotoUploadScheduler() {

	}

	/**
	 * Runs one upload pass over the current cart; a null or empty item list ends the pass
	 * immediately.
	 */
	private void runUploadCycle(final long minusFastAccess,
			long upperFastAccess) {
		try {
			List<CartItem> cart_items = Cart.getInstance().getItems();
			if (cart_items == null) {
				return;
			}

			if (cart_items.size() == 0) {
				return;
			}
			List<CartItem> localItems = new ArrayList<CartItem>();
			List<CartItem> serverItems = new ArrayList<CartItem>();
			HashMap<String, ArrayList<CartItem>> fbItems = new HashMap<String, ArrayList<CartItem>>();
			HashMap<String, CartItem> verizonItems = new HashMap<String, CartItem>();
			// Splits the items into local files, server URLs, items with null or slash-prefixed
			// URIs grouped by album in fbItems, and gallery items that still need a share link,
			// keyed by item ID.
			partitionItems(cart_items, localItems, serverItems, fbItems,
					verizonItems);

			// Upload local file and remote file first
			fetchPhotoForUpload(localItems, true, true);
			// Server items are handled after local ones, so local uploads claim their slots first
			// within each round.
			fetchPhotoForUpload(serverItems, false, true);
			// process remote verizon in the following way

			List<CartItem> verizonFileItems = new ArrayList<CartItem>();
			// Asks for a share link for each gallery item first; only items that got one join this
			// remote first-round pass.
			collectShareLinkItems(verizonItems, verizonFileItems);
			fetchPhotoForUpload(verizonFileItems, false, true);

			// Upload local file and remote file later
			fetchPhotoForUpload(localItems, true, false);
			fetchPhotoForUpload(serverItems, false, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Runs even if the passes above threw, so dead or stalled tasks are still pruned on every
		// tick; its own failures are ignored.
		try {
			UploadController.sharedController().checkAllTasks();
		} catch (Exception ex) {

		}
	}

	/**
	 * For each map entry, asks the gallery provider to fill in a share link, then checks the
	 * item's URI against the share-media URL prefix. A match resets uploadAttempts to 0 so that
	 * the first-round rule accepts the item. A miss increments uploadAttempts instead.
	 */
	private void collectShareLinkItems(HashMap<String, CartItem> items,
			List<CartItem> results) {
		if (items.size() > 0) {
			for (String key : items.keySet()) {
				CartItem item = items.get(key);
				if (item != null) {
					VerizonGalleryProvider.sGetSpecificShareLink(item);
					if (!TextUtils.isEmpty(item.getUri()) &&
							item.getUri().startsWith("https://vault.myvzw.com/webcs/app/share/media/")) {
						if (item.getSelectedPhoto() != null) {
							item.getSelectedPhoto().uploadAttempts = 0;
						}
						results.add(item);
					} else {
						if (item.getSelectedPhoto() != null) {
							item.getSelectedPhoto().uploadAttempts++;
						}
					}
				}

			}
		}
	}

	private void partitionItems(List<CartItem> origins,
			List<CartItem> localItems, List<CartItem> serverItems,
			HashMap<String, ArrayList<CartItem>> fbItems,
			HashMap<String, CartItem> verizonItems) {
		for (int i = 0; i < origins.size(); i++) {
			CartItem item = null;
			try {
				// If get throws, item stays null and that index is skipped rather than aborting
				// the whole pass.
				item = origins.get(i);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (item != null) {
				String uri = item.getUri();
				if (item.getSource() == Source.Local
						|| (uri != null && uri.startsWith("file://"))) {
					localItems.add(item);
				} else if (uri == null || uri.startsWith("/")) {
					String albumName = item.getAlbumName();
					if (fbItems.containsKey(albumName)) {
						fbItems.get(albumName).add(item);
					} else {
						ArrayList<CartItem> arr = new ArrayList<CartItem>();
						arr.add(item);
						fbItems.put(albumName, arr);
					}
				} else {
					if (item.getSource() == Source.Verizon
							&& !uri.startsWith("https://vault.myvzw.com/webcs/app/share/media/")) {
						verizonItems.put(item.getItemID(), item);
					} else {
						serverItems.add(item);
					}

				}
			}
		}
	}

	public static PhotoUploadScheduler sharedInstance() {
		return INSTANCE;
	}

	public void fetchPhotoForUpload(List<CartItem> cart_items,
			boolean isLocalTask, boolean attemptsFirstRound) {
		CartItem item = null;
		for (int i = 0; i < cart_items.size(); i++) {
			try {
				if (isLocalTask) {
					if (!UploadController.sharedController().canAddLocalTask())
						return;
				} else {
					if (!UploadController.sharedController().canAddRomoteTask())
						return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			item = cart_items.get(i);
			if (item != null) {
				try {
					String itemUri = item.getUri();
					if (itemUri == null || itemUri.startsWith("/")) {
						continue;
					}
					boolean isLocalUri = item.getUri().startsWith("file://");
					if (isLocalTask
							&& isLocalUri
							&& !Environment.getExternalStorageState()
									.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						continue;
					}
					// local task does not process remote file
					if (isLocalTask && !isLocalUri)
						continue;
					// remote task does not process local file
					if (!isLocalTask && isLocalUri)
						continue;

					PhotoUploadInfo photo = item.getSelectedPhoto();
					if (photo != null) {
						if (!photo.isUploadCompleted(item)) {
							// The first round takes only photos with zero attempts whose
							// uploadTimestamp is more than 2 milliseconds in the past.
							boolean should_process_on_first_round = attemptsFirstRound
									&& photo.uploadAttempts == 0
									&& (System.currentTimeMillis() - photo.uploadTimestamp) > 2L;
							// The second round retries photos that failed once, or twice when
							// needsRefresh is set. For example, 2 attempts with needsRefresh false
							// is skipped, and 3 or more attempts never qualifies here.
							boolean should_process_on_second_round = !attemptsFirstRound
									&& (photo.uploadAttempts == 1 || (photo.uploadAttempts == 2 && photo.needsRefresh));
							if (should_process_on_first_round) {
								// addTask repeats its own duplicate and limit checks, so an item
								// already queued or recorded is ignored there.
								UploadController.sharedController().addTask(
										item.getItemID());
							} else if (should_process_on_second_round) {
								UploadController.sharedController().addTask(
										item.getItemID());
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing more while both fields are set. The first call creates a non-daemon timer that
	 * waits 2000 ms and then runs a cycle every 2000 ms on the timer's thread.
	 */
	public void start() {
		if (timer == null || timerTask == null) {
			timer = new Timer(false);
			timerTask = new TimerTask() {

				@Override
				public void run() {
					runUploadCycle(0L, 1L);
				}
			};
			timer.schedule(timerTask, 1000 * 2L, 1000 * 2L);
		}

	}
}
