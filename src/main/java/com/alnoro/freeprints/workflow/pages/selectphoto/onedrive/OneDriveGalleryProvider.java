/*
 * Lets the photo picker browse a OneDrive account. It builds and holds one shared client, and
 * keeps a login flag both in memory and in shared preferences. enumPhotos answers from the
 * in-memory album and photo caches when it can. Otherwise it marks the album as being searched,
 * and pageEnum requests the album's children with thumbnails expanded. GetItemCallBackTask parses
 * the first page and GetItemListTask parses each later page; both run in the background under the
 * provider's lock, fill the caches, push folders and photos to the receiver and request the next
 * page. Login results reach the receiver through mAuthListener, and setParentActivity must be
 * called before a silent login will run.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.onedrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.g.a.a.f;
import com.g.a.b.c_2;
import com.g.a.c.b_2;
import com.g.a.c.e;
import com.g.a.d.ab;
import com.g.a.d.k;
import com.g.a.d.q;
import com.g.a.d.x;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class OneDriveGalleryProvider extends BaseGalleryProvider {

	private static final String TAG = OneDriveGalleryProvider.class.getSimpleName();
	/**
	 * Serves both as the shared preferences file name and as the key of the single boolean login
	 * flag inside it; readInfo reads the flag and saveInfo writes it.
	 */
	public static final String kOneDrivePrefName = "onedrive--pref";

	public static final String CLIENT_ID = "00000000400EDB0F";
	/**
	 * Scopes requested by each authenticator built here, both in createConfig and in the logout
	 * fallback of signout.
	 */
	private static final String[] ACCESS_SCOPES_ARRAY = { "onedrive.readwrite", "onedrive.appfolder" };

	public static final String LIVE_ROOT_PATH = "root";
	/**
	 * Key read from each item's raw JSON to get the file's download address, which is stored as
	 * the photo's path.
	 */
	public static final String ITEM_DOWNLOAD_URL_KEY = "@content.downloadUrl";
	/**
	 * Static, so all providers share one login state; saveInfo sets it, and didLogin returns it
	 * and clears it when no client exists.
	 */
	private static boolean mLoggedIn = false;
	/**
	 * When this is empty, the root album falls back to LIVE_ROOT_PATH; see _getRootPath.
	 */
	private String actuallyParentID;
	private Activity mActivity;

	/**
	 * Static holder of the one client, shared across instances. It is set when creation succeeds
	 * and cleared only by a successful logout in signout.
	 */
	private static final AtomicReference<k> mOneDriveClient = new AtomicReference<>();

	/**
	 * Must be set through setParentActivity before _doLogin will attempt a silent login.
	 */
	private SelectPhotoActivity mParentActiviy;

	/**
	 * Receives the outcome of client creation and of silent login. On failure it passes the error
	 * message to the receiver first and then signs out. On success it persists the logged-in flag
	 * before telling the receiver, so a didLogin call made from loginSuccess already returns true.
	 */
	private DefaultCallback<Void> mAuthListener = new DefaultCallback<Void>(null, null) {
		@Override
		public void failure(final b_2 error) {
			_resumeSelectPhotoFragment(error.getMessage());
			signout();
		}

		@Override
		public void success(final Void redirectUrl) {
			saveInfo(true);
			_resumeSelectPhotoFragment(null);
		}
	};

	/**
	 * Held weakly so the provider does not keep the fragment alive. Callers check both the
	 * reference and its target before use, and release sets the reference to null.
	 */
	private WeakReference<IGalleryReceiver> receiver;
	/**
	 * Folders seen so far, keyed by item id, including each album the tasks have processed;
	 * enumPhotos and getParentAlbum read it.
	 */
	private HashMap<String, Album> cachedAlbums = new HashMap<String, Album>();
	/**
	 * Photos per album id, kept in listing order. The first page replaces an album's entry and
	 * later pages merge into it.
	 */
	private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
	/**
	 * Ids of albums whose listing is still in flight. enumPhotos adds an id before querying and
	 * refuses a second query for it. The tasks remove the id once the last page is processed, and
	 * the failure callbacks remove it on error.
	 */
	private ArrayList<String> searchingAlbumThread = new ArrayList<String>();

	/**
	 * Takes the fragment's parent activity for client creation and keeps only a weak link to the
	 * fragment itself.
	 */
	public OneDriveGalleryProvider(SelectPhotoFragmentBase receiver) {
		if (cachedAlbums != null) {
			cachedAlbums.clear();
		}
		if (cachedPhotos != null) {
			cachedPhotos.clear();
		}
		if (searchingAlbumThread != null) {
			searchingAlbumThread.clear();
		}

		mActivity = receiver.parentActivity;
		this.receiver = new WeakReference<IGalleryReceiver>(receiver);
	}

	/**
	 * Builds a fresh SDK configuration whose authenticator supplies CLIENT_ID and
	 * ACCESS_SCOPES_ARRAY, with the SDK logger set to debug level. It is called for each client
	 * build and for the logout fallback.
	 */
	public static e createConfig() {
		final f authConfig = new f() {
			@Override
			public String getClientId() {
				return CLIENT_ID;
			}

			@Override
			public String[] getScopes() {
				return ACCESS_SCOPES_ARRAY;
			}
		};
		final e config = com.g.a.c.c_2.createWithAuthenticator(authConfig);
		config.getLogger().setLoggingLevel(com.g.a.g.c_2.Debug);
		return config;
	}

	/**
	 * On success, stores the client in mOneDriveClient before calling serviceCreated, so the
	 * listener can already use getOneDriveClient. Failures pass straight through without touching
	 * the stored client.
	 */
	private synchronized void createOneDriveClient(final Activity activity, final c_2<Void> serviceCreated) {
		DefaultCallback<k> clientCreation = new DefaultCallback<k>(null, null) {
			@Override
			public void failure(b_2 error) {
				serviceCreated.failure(error);
			}

			@Override
			public void success(k client) {
				mOneDriveClient.set(client);
				serviceCreated.success(null);
			}

		};
		new x.a_2().fromConfig(createConfig()).loginAndBuildClient(activity, clientCreation);
	}

	/**
	 * Returns null before a client has been created, or after a successful signout.
	 */
	public static k getOneDriveClient() {
		return mOneDriveClient.get();
	}

	/**
	 * Starts client creation with mAuthListener when none is stored, then reads the reference
	 * again. Callers such as pageEnum treat a null result as not ready and stop.
	 */
	private synchronized k getOrCreateOneDriveClient() {
		if (mOneDriveClient.get() == null) {
			createOneDriveClient(mActivity, mAuthListener);
		}
		return mOneDriveClient.get();
	}

	/**
	 * Static so it can run without a provider instance; mAuthListener also calls it when login
	 * fails.
	 */
	public static void signout() {

		//clear all cookies in webView
		AndroidUtils.deleteAllCookies();

		if (mOneDriveClient.get() != null) {

			// Uses the live client's authenticator. The stored client is dropped only after logout
			// succeeds; on failure it stays set and the error is only logged.
			mOneDriveClient.get().getAuthenticator().logout(new c_2<Void>() {
				@Override
				public void failure(b_2 error) {
					ThrowableExtension.printStackTrace(error);
					Logger2.logError(TAG, "failure: " + error.getMessage());
				}

				@Override
				public void success(Void result) {
					mOneDriveClient.set(null);
					saveInfo(false);
				}
			});
		} else {
			// With no client, a throwaway authenticator is initialised from a fresh config and the
			// last activity, so stored credentials can still be logged out. Both branches reset
			// the saved login flag only when the logout succeeds.
			final f authConfig = new f() {
				@Override
				public String getClientId() {
					return CLIENT_ID;
				}

				@Override
				public String[] getScopes() {
					return ACCESS_SCOPES_ARRAY;
				}
			};

			final e config = createConfig();
			authConfig.init(config.getExecutors(), config.getHttpProvider(), FBYActivity.getLastPossibleActivity(), config.getLogger());

			authConfig.logout(new c_2<Void>() {
				@Override
				public void failure(b_2 error) {
					Logger2.logDebug(TAG, "failure: " + error);
				}

				@Override
				public void success(Void result) {
					saveInfo(false);
					Logger2.logDebug(TAG, "success: ");
				}
			});
		}
	}

	// *** Silently log in to OneDrive with the existing client
	private void _doLogin() {

		try {

			// Both guards return silently, and didLogin then just reports the current flag.
			if (mOneDriveClient.get() == null) {
				return;
			}

			if(mParentActiviy == null){
				return;
			}

			// The silent login result is routed to mAuthListener: success saves the flag and
			// notifies the receiver, while failure notifies the receiver and signs out.
			mOneDriveClient.get().getAuthenticator().loginSilent(new c_2<com.g.a.a.c_2>() {
				@Override
				public void failure(b_2 error) {
					if (mAuthListener != null) {
						mAuthListener.failure(error);
					}
				}

				@Override
				public void success(com.g.a.a.c_2 result) {
					if (mAuthListener != null) {
						mAuthListener.success(null);
					}
				}
			});

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Passed to expand() so each child in a listing carries its thumbnail sets, which the tasks
	 * need before they accept a photo.
	 */
	private static final String EXPAND_OPTIONS_FOR_CHILDREN_PAGE = "thumbnails";

	// Resumes the select photo fragment when the login action comes back.
	private void _resumeSelectPhotoFragment(String error) {

		// A null error means success. Any non-null message, even an empty one, is treated as a
		// failure.
		if (this.receiver == null) {
			Logger2.logError(OneDriveGalleryProvider.class.getSimpleName(), "_resumeSelectPhotoFragment--->receiver == null!");
			return;
		}

		// receiver may not exist anymore
		if (error != null) {
			if (receiver == null || receiver.get() == null) {
				return;
			}
			// Login has failed
			receiver.get().loginFailed();
		} else {
			if (receiver == null || receiver.get() == null) {
				return;
			}
			// Login has succeeded
			receiver.get().loginSuccess();
		}
	}

	// Get the flag, if we have already logged on to onedrive
	public static boolean getSignStatus() {
		// Reads the persisted flag rather than mLoggedIn, so it reflects the last saved state even
		// before any client exists in this process.
		return readInfo();
	}

	/**
	 * Example: with actuallyParentID null or "", this returns "root"; otherwise it returns the
	 * stored id unchanged.
	 */
	private String _getRootPath() {
		if (TextUtils.isEmpty(actuallyParentID)) {
			return LIVE_ROOT_PATH;
		} else {
			return actuallyParentID;
		}
	}

	// ************************************************************************************************
	// Base class implementation
	// ************************************************************************************************

	@Override
	public boolean didLogin() {

		// Returns the flag as it stands now. Creation or silent login started here finishes
		// through mAuthListener, which updates mLoggedIn via saveInfo, so callers see the new
		// state on a later call or through loginSuccess. Example: the first call with no client
		// returns false and starts creation.
		if (mOneDriveClient.get() == null) {
			mLoggedIn = false;
			getOrCreateOneDriveClient();
		} else if (mOneDriveClient.get() != null && mLoggedIn == false) {
			_doLogin();
		}

		return mLoggedIn;
	}

	@Override
	public void pageFinished(String url) {

	}

	@Override
	public String getLoginURL() {
		// not using
		return null;
	}

	/**
	 * Folders arrive as items through enumPhotos, so both album listing variants return false.
	 */
	@Override
	public boolean enumAlbums() {
		return false;
	}

	@Override
	public boolean enumAlbumsWithoutNotification() {
		return false;
	}

	/**
	 * nextPageLink is used as the item id to list, and enumPhotos passes the album's own id. The
	 * first null check stops the request while no client exists.
	 */
	private void pageEnum(final Album album, String nextPageLink) {
		if (getOrCreateOneDriveClient() == null) {
			return;
		}
		getOrCreateOneDriveClient().getDrive().getItems(nextPageLink).getChildren().buildRequest()
				.expand(EXPAND_OPTIONS_FOR_CHILDREN_PAGE).get(getItemCallback(album, nextPageLink));
	}

	/**
	 * Handles the first page of a listing. On failure it clears the searching mark and passes the
	 * error message to _resumeSelectPhotoFragment, which calls loginFailed when that message is
	 * non-null. On success it hands the page to GetItemCallBackTask, with the callback's mAlbum as
	 * the task parameter.
	 */
	private DefaultCallback<com.g.a.d.f> getItemCallback(final Album album, final String albumId) {
		return new DefaultCallback<com.g.a.d.f>(album, albumId) {
			@Override
			public void failure(final b_2 error) {
				synchronized (OneDriveGalleryProvider.this) {
					searchingAlbumThread.remove(album.id);
				}
				_resumeSelectPhotoFragment(error.getMessage());
			}

			@Override
			public void success(final com.g.a.d.f result) {
				new GetItemCallBackTask(album, result, albumId).execute(mAlbum);
			}
		};
	}

	/**
	 * Handles each later page. On failure it logs, clears the searching mark and finishes the
	 * album with what has been delivered so far. On success it copies the page's items into a new
	 * list before GetItemListTask runs.
	 */
	private DefaultCallback<com.g.a.d.f> getItemListCallback(final Album album, final String albumId) {
		return new DefaultCallback<com.g.a.d.f>(album, albumId) {
			@Override
			public void failure(final b_2 error) {
				if (error != null && error.getMessage() != null) {
					Logger2.logError(getClass().getSimpleName(), error.getCause() + " " + error.getMessage());
				}
				synchronized (OneDriveGalleryProvider.this) {
					searchingAlbumThread.remove(album.id);
				}
				if (receiver != null && receiver.get() != null) {
					receiver.get().finishGotAlbum(album);
				}
			}

			@Override
			public void success(final com.g.a.d.f result) {
				ArrayList<q> resultItem = new ArrayList<q>();
				resultItem.addAll(result.getCurrentPage());
				new GetItemListTask(album, albumId, result, resultItem).execute(mAlbum);
			}
		};
	}

	@Override
	@SuppressLint("DefaultLocale")
	public synchronized boolean enumPhotos(final Album album, boolean refresh) {

		// No receiver or no album: quit enumeration
		if (this.receiver == null) {
			return false;
		}
		if (album == null) {
			return false;
		}

		// Becomes true once cached sub-albums or photos have been delivered, which also suppresses
		// a fresh query below.
		boolean haveCached = false;
		// No need to search if we already searching
		if (this.searchingAlbumThread.contains(album.id)) {

			// The receiver is still told to finish, with a null album, so it does not wait on a
			// duplicate request.
			if (receiver != null && receiver.get() != null) {
				receiver.get().finishGotAlbum(null);
			}

			return false;
		}

		// Use cache only if refresh is not needed and cache exists
		if (refresh == false) {
			// Get cached albums

			if (cachedAlbums != null) {
				Iterator<String> albumIds = this.cachedAlbums.keySet().iterator();

				while (albumIds.hasNext()) {
					String albumId = albumIds.next();
					Album curAlbum = this.cachedAlbums.get(albumId);

					// Cached folders whose parent id matches this album, ignoring case, are sent
					// as items. This happens only when the album itself is in the cache, which the
					// listing tasks ensure for each album they process.
					if (curAlbum != null && curAlbum.parentID != null && curAlbum.parentID.compareToIgnoreCase(album.id) == 0) {
						if (receiver != null) {
							if (this.cachedAlbums.containsKey(album.id)) {
								if (receiver != null && receiver.get() != null) {
									receiver.get().gotPhoto(album, curAlbum);
								}
							}
							// ensure we send one correct call
							if (!haveCached) {
								if (this.cachedAlbums.containsKey(album.id)) {
									haveCached = true;
								}
							}
						}
					}
				}
			}

			// Get cached photos
			if (this.cachedPhotos != null && this.cachedPhotos.containsKey(album.id)) {
				// Example: an album cached with two sub-folders and three photos produces two
				// folder calls above and three photo calls here. It then sends gotPhoto(album,
				// null) and finishGotAlbum(album), and returns true.
				Iterator<String> photoIds = this.cachedPhotos.get(album.id).keySet().iterator();

				while (photoIds.hasNext()) {
					String photoId = photoIds.next();
					if (receiver != null && receiver.get() != null) {
						receiver.get().gotPhoto(album, this.cachedPhotos.get(album.id).get(photoId));
					}
					// ensure we send one correct call
					if (!haveCached) {
						haveCached = true;
					}
				}
				// Reached only when the photo map is empty and no folder was sent; gotPhoto(null,
				// null) then signals an empty result.
				if (!haveCached) {
					if (receiver != null && receiver.get() != null) {
						receiver.get().gotPhoto(null, null);
					}
				} else {
					if (receiver != null && receiver.get() != null) {
						receiver.get().gotPhoto(album, null);
						receiver.get().finishGotAlbum(album);
					}
				}
				return true;
			}
		}

		// Query
		if (!haveCached) {
			this.searchingAlbumThread.add(album.id); // indicate in search
			// finishGotAlbum(null) is sent before the request starts; the real album results
			// follow from the tasks.
			if (receiver != null && receiver.get() != null) {
				receiver.get().finishGotAlbum(null);
			}

			pageEnum(album, album.id);
		}

		return false;
	}

	@Override
	public Album getRootAlbum() {
		// A new Album is created on each call; getParentAlbum prefers the cached instance with the
		// same id.
		Album rootAlbum = new Album();
		rootAlbum.name = _getRootPath();
		rootAlbum.id = _getRootPath();
		return rootAlbum;
	}

	@Override
	public void release() {
		// After this, enumPhotos returns false at once and pending callbacks skip the receiver.
		// _doLogin also stops, because the parent activity is null.
		super.release();
		this.receiver = null;
		this.mParentActiviy=null;
		mActivity = null;
	}

	/**
	 * Returns null when either nested value is missing, which leaves the photo's checkSum unset.
	 */
	private String getFileHash(final q item) {
		String hash = null;
		if (item.f != null) {
			if (item.f.a != null) {
				hash = item.f.a.a;
			}
		}
		return hash;
	}

	/**
	 * Processes the first page of an album's children. doInBackground runs on a background thread
	 * while holding the provider's lock, so it and enumPhotos never change the caches at the same
	 * time. Folders and photos then reach the receiver through onProgressUpdate on the main
	 * thread.
	 */
	private class GetItemCallBackTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {

		private Album mLocalAlbum;
		private com.g.a.d.f mResultItem;
		private String mAlbumId;

		public GetItemCallBackTask(Album album, com.g.a.d.f item, String albumId) {
			mLocalAlbum = album;
			mResultItem = item;
			mAlbumId = albumId;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected ArrayList<Photo> doInBackground(Album... params) {
			synchronized (OneDriveGalleryProvider.this) {
			Album myAlbum = params[0];
			String my_id = myAlbum.id;
			ArrayList<Photo> photoArrayList = new ArrayList<Photo>();
			List<Photo> cachedAlbumsList = new ArrayList<Photo>();

			if (cachedAlbums == null) {
				cachedAlbums = new HashMap<String, Album>();
			}
			if (mResultItem != null) {
				List<q> items = mResultItem.getCurrentPage();

				if (items == null) {
					return null;
				}

				// Items with g set become albums and items with f set become photos; any other
				// item is ignored.
				for (q item : items) {
					if (item.g != null) {
						try {
							Album newAlbum = new Album();

							newAlbum.from = Source.OneDrive;
							newAlbum.id = item.b;
							newAlbum.path = "folder.jpg";
							newAlbum.thumbPath = "folder.jpg";
							newAlbum.name = item.c;
							newAlbum.count = item.g.a;
							// Children of the root get LIVE_ROOT_PATH as their parent, so
							// enumPhotos can match them against the album id "root". Elsewhere the
							// parent comes from item.d.
							newAlbum.parentID = my_id.equalsIgnoreCase(LIVE_ROOT_PATH) ? LIVE_ROOT_PATH : item.d.a;

							// A folder that is already cached keeps its existing instance, so
							// values set on it earlier survive a re-listing.
							if (!cachedAlbums.containsKey(newAlbum.id)) {

								if (!cachedAlbumsList.contains(newAlbum)) {
									cachedAlbumsList.add(newAlbum);
								}
								cachedAlbums.put(newAlbum.id, newAlbum);
							} else {
								cachedAlbumsList.add(cachedAlbums.get(newAlbum.id));
							}
						} catch (Exception e) {
							ErrorReporter.error(e.toString());
						}
						continue;
					}

					// process the item with file property only
					if (item.f != null) {
						Photo photo = new Photo();
						photo.from = Source.OneDrive;

						photo.id = item.b;
						photo.name = item.c;
						if (item.a != null) {
							photo.timestamp = item.a.getTimeInMillis();
						}
						photo.size = item.e + "";

						photo.checkSum = getFileHash(item);

						if (item.h != null) {
							if (item.h.b > 0) {
								photo.width = item.h.b;
							}
							if (item.h.a > 0) {
								photo.height = item.h.a;
							}
						}
						try {
							// When isNoPNG() is true, only names ending in jpg or jpeg pass;
							// otherwise png also passes. Only the lowercased ending is checked, so
							// "IMG.JPG" passes and "x.gif" is skipped.
							if (isNoPNG()) {
								if (!(item.f.b.toLowerCase().endsWith("jpg") || item.f.b.toLowerCase().endsWith("jpeg"))) {
									continue;
								}
							} else {
								if (!(item.f.b.toLowerCase().endsWith("jpg") || item.f.b.toLowerCase().endsWith("jpeg") || item.f.b.toLowerCase().endsWith("png"))) {
									continue;
								}
							}

							try {
								// optString gives an empty path rather than null when the download
								// key is absent.
								JSONObject itemObj = new JSONObject(item.getRawObject().toString());
								photo.path = itemObj.optString(ITEM_DOWNLOAD_URL_KEY);
							} catch (final Exception e) {
								ThrowableExtension.printStackTrace(e);
							}
							if (item.l != null) {

								// A photo is kept only if it has at least one thumbnail set, and
								// the last set in the list supplies both the low-res and thumbnail
								// paths. Files without thumbnails are dropped.
								if (item.l.getCurrentPage() != null && item.l.getCurrentPage().size() > 0) {
									ab thumb = (ab) item.l.getCurrentPage().get(item.l.getCurrentPage().size() - 1);

									if (thumb != null) {
										photo.lowResPath = thumb.a.a;
										photo.thumbPath = thumb.a.a;
									}

									if (!photoArrayList.contains(photo)) {
										photoArrayList.add(photo);
									}
								}

							}

							// For PNG files, the low-res path is replaced by the full download
							// path.
							if (!isNoPNG()) {
								if (item.f.b.toLowerCase().endsWith("png")) {
									photo.lowResPath = photo.path;
								}
							}
						} catch (final Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
				}

				// For the root, the searching mark is removed and added again so exactly one entry
				// remains while later pages are pending. It is cleared further down if this is the
				// only page.
				if (my_id.compareToIgnoreCase(LIVE_ROOT_PATH) == 0) {
					cachedAlbums.put(myAlbum.id, myAlbum);

					if (mResultItem.getCurrentPage() != null && mResultItem.getCurrentPage().size() > 0) {
						q rootFileItem = (q) mResultItem.getCurrentPage().get(0);
						if (rootFileItem != null && rootFileItem.d != null) {
							searchingAlbumThread.remove(myAlbum.id);
							searchingAlbumThread.add(myAlbum.id);
						}
					}
				}

				// The listed album is cached here, which enumPhotos requires before it will replay
				// sub-folders from cache.
				cachedAlbums.put(myAlbum.id, myAlbum);

				// Inform we found all albums
				for (int i = 0; i < cachedAlbumsList.size(); i++) {
					if (receiver != null) {
						publishProgress(cachedAlbumsList.get(i));
					}
				}

				// The first page starts a fresh map, replacing any earlier cache for this album;
				// duplicate ids keep the last photo.
				LinkedHashMap<String, Photo> map = new LinkedHashMap<String, Photo>();
				for (int i = 0; i < photoArrayList.size(); i++) {

					try {
						map.put(photoArrayList.get(i).id, photoArrayList.get(i));
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}

				}

				for (int i = 0; i < photoArrayList.size(); i++) {
					publishProgress(photoArrayList.get(i));
				}

				if (photoArrayList.size() > 0) {
					mLocalAlbum._hasPhotos = true;
				}

				cachedPhotos.put(myAlbum.id, map);
				// count becomes the number of accepted photos on this page; for example, 40 files
				// of which 30 pass the filters give 30.
				myAlbum.count = map.size();

				// An empty page with more to come keeps the searching mark. Returning null makes
				// onPostExecute send gotPhoto(null, null).
				if (photoArrayList.size() == 0 && cachedAlbumsList.size() == 0) {
					if (mResultItem.getNextPage() == null) {
						searchingAlbumThread.remove(myAlbum.id);
					}
					return null;
				}

				// The mark stays while a next page exists, so enumPhotos will not start a second
				// listing of this album partway through.
				if (mResultItem.getNextPage() == null) {
					searchingAlbumThread.remove(myAlbum.id);
				}

				return photoArrayList;
			}

			return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			if (result == null) {
				if (receiver != null && receiver.get() != null) {
					receiver.get().gotPhoto(null, null);
				}
			} else {
				if (receiver != null && receiver.get() != null) {
					receiver.get().finishGotAlbum(mLocalAlbum);
				}
			}
			if (mResultItem.getNextPage() != null) {
				com.g.a.d.h nextPageRequestBuilder = (com.g.a.d.h) mResultItem.getNextPage();
				nextPageRequestBuilder.buildRequest().get(getItemListCallback(mLocalAlbum, mAlbumId));
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Photo... values) {
			if (receiver != null && receiver.get() != null) {
				receiver.get().gotPhoto(mLocalAlbum, values[0]);
			}
		}
	}

	/**
	 * Processes each page after the first, with the same parsing and filtering as
	 * GetItemCallBackTask, with three differences. PNG files keep their thumbnail as the low-res
	 * path, the root is not re-marked, and photos cached from earlier pages are merged in rather
	 * than replaced.
	 */
	private class GetItemListTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {

		private Album mLocalAlbum;
		private String mAlbumId;
		private com.g.a.d.f mItems;
		private ArrayList<q> mResultItems;

		public GetItemListTask(Album album, String albumId, com.g.a.d.f items, ArrayList<q> resultItems) {
			mLocalAlbum = album;
			mAlbumId = albumId;
			mItems = items;
			mResultItems = resultItems;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected ArrayList<Photo> doInBackground(Album... params) {
			synchronized (OneDriveGalleryProvider.this) {
			Album my_album = params[0];
			ArrayList<Photo> photoArrayList = new ArrayList<Photo>();
			List<Photo> cachedAlumsList = new ArrayList<Photo>();

			if (cachedAlbums == null) {
				cachedAlbums = new HashMap<String, Album>();
			}

			if (mResultItems != null) {

				if (mResultItems.size() < 0) {
					return null;
				}

				for (q item : mResultItems) {
					if (item.g != null) {
						try {
							Album new_album = new Album();

							new_album.from = Source.OneDrive;
							new_album.id = item.b;
							new_album.path = "folder.jpg";
							new_album.thumbPath = "folder.jpg";
							new_album.name = item.c;
							new_album.count = item.g.a;
							new_album.parentID = my_album.id.equalsIgnoreCase(LIVE_ROOT_PATH) ? LIVE_ROOT_PATH : item.d.a;

							if (!cachedAlbums.containsKey(new_album.id)) {
								if (!cachedAlumsList.contains(new_album)) {
									cachedAlumsList.add(new_album);
								}
								cachedAlbums.put(new_album.id, new_album);
							} else {
								cachedAlumsList.add(cachedAlbums.get(new_album.id));
							}

						} catch (final Exception e) {
							ErrorReporter.error(e.toString());
						}
					} else if (item.f != null) {
						Photo new_photo = new Photo();

						new_photo.from = Source.OneDrive;
						new_photo.id = item.b;
						new_photo.name = item.c;
						if (item.a != null) {
							new_photo.timestamp = item.a.getTimeInMillis();
						}
						new_photo.size = item.e + "";

						new_photo.checkSum = getFileHash(item);

						if (item.h != null) {
							if (item.h.b > 0) {
								new_photo.width = item.h.b;
							}
							if (item.h.a > 0) {
								new_photo.height = item.h.a;
							}
						}

						try {
							// Lowercased once here and reused for each ending check below.
							String itemName = item.f.b.toLowerCase();

							if (isNoPNG()) {
								if ((itemName.endsWith("jpg") || itemName.endsWith("jpeg"))) {
									JSONObject itemObj = null;
									try {
										itemObj = new JSONObject(item.getRawObject().toString());
										new_photo.path = itemObj.optString(ITEM_DOWNLOAD_URL_KEY);
									} catch (final Exception e) {
										ThrowableExtension.printStackTrace(e);
									}

									// As on the first page, a file without thumbnail sets is not
									// added.
									if (item.l != null) {

										if (item.l.getCurrentPage().size() > 0) {
											ab thumb = (ab) item.l.getCurrentPage().get(item.l.getCurrentPage().size() - 1);

											if (thumb != null) {
												new_photo.lowResPath = thumb.a.a;
												new_photo.thumbPath = thumb.a.a;
											}

											if (!photoArrayList.contains(new_photo)) {
												photoArrayList.add(new_photo);
											}
										}

									}
								} else {
									continue;
								}
							} else {
								if ((itemName.endsWith("jpg") || itemName.endsWith("jpeg") || itemName.endsWith("png"))) {
									JSONObject itemObj = null;
									try {
										itemObj = new JSONObject(item.getRawObject().toString());
										new_photo.path = itemObj.optString(ITEM_DOWNLOAD_URL_KEY);
									} catch (final Exception e) {
										ThrowableExtension.printStackTrace(e);
									}

									if (item.l != null) {

										if (item.l.getCurrentPage().size() > 0) {
											ab thumb = (ab) item.l.getCurrentPage().get(item.l.getCurrentPage().size() - 1);

											if (thumb != null) {
												new_photo.lowResPath = thumb.a.a;
												new_photo.thumbPath = thumb.a.a;
											}

											if (!photoArrayList.contains(new_photo)) {
												photoArrayList.add(new_photo);
											}
										}

									}
								} else {
									continue;
								}
							}
						} catch (final Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
				}

				cachedAlbums.put(my_album.id, my_album);

				for (int i = 0; i < cachedAlumsList.size(); i++) {
					if (receiver != null) {
						publishProgress(cachedAlumsList.get(i));
					}
				}

				LinkedHashMap<String, Photo> map = new LinkedHashMap<String, Photo>();
				// Earlier pages are copied in first, so count accumulates: 200 cached photos plus
				// 150 new distinct ids give 350. An id seen again keeps its position but takes the
				// newer photo.
				LinkedHashMap<String, Photo> previousPages = cachedPhotos.get(my_album.id);
				if (previousPages != null) {
					map.putAll(previousPages);
				}
				for (int i = 0; i < photoArrayList.size(); i++) {

					try {
						map.put(photoArrayList.get(i).id, photoArrayList.get(i));
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}

				}

				for (int i = 0; i < photoArrayList.size(); i++) {
					publishProgress(photoArrayList.get(i));
				}

				if (photoArrayList.size() > 0) {
					mLocalAlbum._hasPhotos = true;
				}

				cachedPhotos.put(my_album.id, map);
				my_album.count = map.size();

				// Returning null here changes nothing in onPostExecute, which does not use the
				// result.
				if (photoArrayList.size() == 0 && cachedAlumsList.size() == 0) {
					if (mItems.getNextPage() == null) {
						searchingAlbumThread.remove(my_album.id);
					}
					return null;
				}

				if (mItems.getNextPage() == null) {
					searchingAlbumThread.remove(my_album.id);
				}

				return photoArrayList;
			}

			return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> result) {

			// Only the last page finishes the album; otherwise the next page is requested with the
			// same album and id, continuing the chain.
			if (mItems.getNextPage() != null) {

				com.g.a.d.h nextPageRequestBuilder = (com.g.a.d.h) mItems.getNextPage();
				nextPageRequestBuilder.buildRequest().get(getItemListCallback(mLocalAlbum, mAlbumId));
			} else {
				if (receiver != null && receiver.get() != null) {
					receiver.get().finishGotAlbum(mLocalAlbum);
				}
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Photo... values) {
			if (receiver != null && receiver.get() != null) {
				receiver.get().gotPhoto(mLocalAlbum, values[0]);
			}
		}
	}

	/*
	 * Returns the parent album of the given album, falling back to the root album.
	 */
	public Album getParentAlbum(Album album) {
		if (album == null) {
			return null;
		}
		// Example: a parentID of "X" that is not in the cache yields the root album, using the
		// cached root instance once the root has been listed, or else a fresh one named by
		// _getRootPath. A null or empty parentID gives a fresh root album directly.
		if (album.parentID != null && !album.parentID.isEmpty()) {
			Album parentAlbum = cachedAlbums.get(album.parentID);
			if (parentAlbum == null) {// fall back to the root album
				parentAlbum = getRootAlbum();
				Album cachedRootAlbum = cachedAlbums.get(parentAlbum.id);
				if (cachedRootAlbum != null) {
					parentAlbum = cachedRootAlbum;
				}
			}
			return parentAlbum;
		} else {
			return getRootAlbum();
		}
	}

	/**
	 * Returns false when the flag has never been saved.
	 */
	public static boolean readInfo() {
		SharedPreferences settings = PurpleRainApp.getLastInstance().getSharedPreferences(kOneDrivePrefName, Context.MODE_PRIVATE);
		boolean loginState = settings.getBoolean(kOneDrivePrefName, false);
		return loginState;
	}

	/**
	 * Updates the in-memory flag first, then writes it with commit(), which persists synchronously
	 * before returning.
	 */
	public static void saveInfo(boolean loginState) {
		mLoggedIn = loginState;
		SharedPreferences settings = PurpleRainApp.getLastInstance().getSharedPreferences(kOneDrivePrefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(kOneDrivePrefName, mLoggedIn);
		editor.commit();
	}

	/**
	 * Allows _doLogin to proceed; release clears it again.
	 */
	public void setParentActivity(SelectPhotoActivity selectPhotoActivity) {
		mParentActiviy = selectPhotoActivity;
	}
}
