/*
 * Lists the folders and photos of a cloud account for a photo-picking screen, and reports them to
 * an IGalleryReceiver that is held only weakly. enumPhotos first replays subfolders and photos
 * cached from earlier listings. If nothing was replayed and no fetch for that album id is already
 * running, it starts an EnumPhotosTask. That task pages through the folder's metadata, turns
 * subfolders into Album entries and JPEG or PNG images into Photo entries, caches them, and
 * streams each one to the receiver. cachedAlbums, cachedPhotos and searchingAlbumThread are shared
 * between the UI thread and task threads and are guarded by the provider's monitor, while one
 * static CloudApi client is created on first use and dropped by signout.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.Verizon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.briretec.cloud.sdk.CloudApi;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class VerizonGalleryProvider extends BaseGalleryProvider {
    /**
     * Every callback checks both the reference and its referent, because the screen may be
     * collected while a fetch is still running.
     */
    public WeakReference<IGalleryReceiver> receiver;
    private static final String TAG = "VerizonGalleryProvider";
    /**
     * Only used by getAttachedActivity, and only when it holds an Activity; release sets it back
     * to null.
     */
    public Context mContext;
    private static final String VerizonAPPID = "YOUR_VERIZON_APP_ID";
    private static final String VerizonAPPSECRET = "YOUR_VERIZON_APP_SECRET";
    private static final String VerizonCALLBACK = "http://localhost/verizon_redirect_url";
    /**
     * Maps an album id to the photos of its last finished listing, keyed by photo id in insertion
     * order; each new listing of the same id replaces the old map.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = new HashMap();
    /**
     * Keyed by album name, which for subfolders is the full path. A LinkedHashMap keeps replay
     * order in enumPhotos the same as discovery order. It also holds each listed album under its
     * own name, which the second replay pass in enumPhotos requires.
     */
    private HashMap<String, Album> cachedAlbums = new LinkedHashMap();

    private static final String MEDIA_TYPE_AUDIO = "audio";
    private static final String MEDIA_TYPE_VIDEO = "video";
    private static final String MEDIA_TYPE_IMAGE = "image";
    /**
     * A page that comes back with exactly this many items makes the task request the next page.
     */
    private static final int PAGESIZE = 200;

    /**
     * Album ids with a fetch in flight. doInBackground adds the id first and removes it on each of
     * its exit paths.
     */
    private ArrayList<String> searchingAlbumThread = new ArrayList();
    /**
     * Static, so every provider instance and the static helpers share one client.
     */
    private static CloudApi mCloudAPIManager;
    private static final String ROOT_CALL_PATH = "/";

    /**
     * The cast throws ClassCastException unless the fragment implements IGalleryReceiver.
     */
    public VerizonGalleryProvider(SelectPhotoFragmentBase sPFB) {

        if (this.cachedPhotos != null)
            this.cachedPhotos.clear();
        if (this.searchingAlbumThread != null)
            this.searchingAlbumThread.clear();
        receiver = new WeakReference((IGalleryReceiver) sPFB);
    }

    /**
     * From Honeycomb onward this uses the thread-pool executor, so several album fetches can run
     * side by side instead of queuing on the default executor.
     */
    @SuppressLint("NewApi")
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
    }

    /**
     * Prefers the stored context when it is an Activity; otherwise falls back to FBYActivity's
     * last known activity, which the login and logout calls need.
     */
    private Activity getAttachedActivity(){
        if (mContext != null && mContext instanceof Activity)
            return (Activity)mContext;
        return FBYActivity.getLastPossibleActivity();
    }

	@Override
	public boolean enumAlbums() {
        return false;
    }

    /**
     * Returns true when cached content was replayed and the end of the album was signalled.
     * Returns false when nothing could be replayed, in which case a fetch is started or one is
     * already running.
     */
    @Override
    public boolean enumPhotos(final Album album, boolean cached) {
        if (receiver == null)
            return false;

        // Return cached photos
        if (album == null)
            return false;

        // Set once anything counted as found has been sent to the receiver; it decides between the
        // replay ending and a new fetch.
        boolean cachedItemFound = false;
        synchronized (this) {

        // While a fetch for this album is running, a non-cached request replays whatever is
        // already cached instead of starting a second fetch.
        if ((!cached) && (this.searchingAlbumThread.contains(album.id))) {
            if (this.cachedAlbums != null) {
                for (String albumName : this.cachedAlbums.keySet()) {
                    Album cachedAlbum = this.cachedAlbums.get(albumName);
                    // A cached child is one whose parentID equals the requested id, ignoring case.
                    // For example, "/Trips" with parentID "/" is replayed when "/" is requested.
                    if ((cachedAlbum != null) && (cachedAlbum.parentID != null) && (cachedAlbum.parentID.compareToIgnoreCase(album.id) == 0)) {
                        if ((receiver == null) || (receiver.get() == null))
                            continue;
                        receiver.get().gotPhoto(album, cachedAlbum);
                        if (cachedItemFound)
                            continue;
                        cachedItemFound = true;
                    } else {
                        // The other entries replayed are top-level albums with no parentID, and
                        // only when the requested album is the root "/"; the root entry itself is
                        // skipped.
                        if ((cachedAlbum == null) || (cachedAlbum.parentID != null) || (cachedAlbum.id.compareToIgnoreCase("/") == 0) || (album.id.compareToIgnoreCase("/") != 0) || (receiver == null) || (receiver.get() == null))
                            continue;
                        receiver.get().gotPhoto(album, cachedAlbum);
                        if (cachedItemFound)
                            continue;
                        cachedItemFound = true;
                    }
                }
            }
            // Subfolders may already have been sent even when this returns false, because the
            // photo listing for the id is not cached yet.
            if (cachedPhotos == null)
                return false;
            if (!this.cachedPhotos.containsKey(album.id))
                return false;

            Iterator photoKeys = ((LinkedHashMap) this.cachedPhotos.get(album.id)).keySet().iterator();
            while (photoKeys.hasNext()) {
                Object photoKey = photoKeys.next();
                if ((receiver != null) && (receiver.get() != null))
                    receiver.get().gotPhoto(album, (Photo) ((LinkedHashMap) this.cachedPhotos.get(album.id)).get(photoKey));
                if (cachedItemFound)
                    continue;
                cachedItemFound = true;
            }
            // The end of the album is signalled in one of two ways: gotPhoto(null, null) when
            // nothing was sent, or gotPhoto(album, null) followed by finishGotAlbum once the album
            // is marked as having photos.
            if (!cachedItemFound) {
                if ((receiver != null) && (receiver.get() != null))
                    receiver.get().gotPhoto(null, null);
            } else if ((receiver != null) && (receiver.get() != null)) {
                receiver.get().gotPhoto(album, null);
                album._hasPhotos = true;
                receiver.get().finishGotAlbum(album);
            }

            return true;
        }

        // Reached only when no fetch for the album is running. When cached is true, both replay
        // passes are skipped and control goes straight to the fetch step.
        if (!cached) {
            if (this.cachedAlbums != null) {
                Iterator albumNames = this.cachedAlbums.keySet().iterator();
                while (albumNames.hasNext()) {
                    String albumName = (String) albumNames.next();
                    Album cachedAlbum = this.cachedAlbums.get(albumName);
                    // Unlike the first pass, children are replayed only if the requested album
                    // itself was cached under its name by an earlier finished fetch.
                    if ((cachedAlbum != null) && (cachedAlbum.parentID != null) && (cachedAlbum.parentID.compareToIgnoreCase(album.id) == 0) && (this.cachedAlbums.containsKey(album.name))) {
                        if ((receiver == null) || (receiver.get() == null)) continue;
                        receiver.get().gotPhoto(album, cachedAlbum);
                        if (cachedItemFound) continue;
                        cachedItemFound = true;
                    } else {
                        if ((cachedAlbum == null) || (cachedAlbum.parentID != null) || (cachedAlbum.id.compareToIgnoreCase("/") == 0) || (album.id.compareToIgnoreCase("/") != 0) || (receiver == null) || (receiver.get() == null))
                            continue;
                        // Top-level albums replayed here do not set cachedItemFound, so on their
                        // own they still lead to a fetch.
                        receiver.get().gotPhoto(album, cachedAlbum);
                    }
                }
            }

            // The album is treated as fully cached only when its photo listing exists; otherwise
            // control falls through to the fetch.
            if ((this.cachedPhotos != null) && (this.cachedPhotos.containsKey(album.id))) {
                Iterator iterator = this.cachedPhotos.get(album.id).keySet().iterator();
                while (iterator.hasNext()) {
                    Object photoKey = iterator.next();
                    if ((receiver != null) && (receiver.get() != null))
                        receiver.get().gotPhoto(album, this.cachedPhotos.get(album.id).get(photoKey));
                    if (!cachedItemFound) {
                        cachedItemFound = true;
                    }
                }
                if (!cachedItemFound) {
                    if ((receiver != null) && (receiver.get() != null))
                        receiver.get().gotPhoto(null, null);
                } else if ((receiver != null) && (receiver.get() != null)) {
                    receiver.get().gotPhoto(album, null);
                    album._hasPhotos = true;
                    receiver.get().finishGotAlbum(album);
                }
                return true;
            }
        }

        // Fetch photos from server
        if (!cachedItemFound) {
            if (!this.searchingAlbumThread.contains(album.id)) {
                if ((receiver != null) && (receiver.get() != null))
                    receiver.get().finishGotAlbum(null);
                executeAsyncTask(new EnumPhotosTask(album), album);
            }
            return false;
        }
        return true;
        }
    }

    /**
     * Results reach the receiver in three ways: subfolders and photos through publishProgress, and
     * the outcome through onPostExecute. The outcome is null after an error, an empty list when
     * the folder held nothing, and a non-empty list otherwise. Albums are passed where a Photo is
     * expected, so folders and images share the same gotPhoto channel.
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        /**
         * The album that progress and finish callbacks are reported against; enumPhotos passes the
         * same album as the task parameter.
         */
        private Album mAlbum;

        public EnumPhotosTask(Album album){
            mAlbum = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... clients) {
            ArrayList<Photo> result = new ArrayList<Photo>();
            Album album = clients[0];

            try{
                synchronized (VerizonGalleryProvider.this) {
                    // Registered first so that concurrent enumPhotos calls replay from cache
                    // instead of starting a duplicate fetch.
                    searchingAlbumThread.add(album.id);
                }
                List<Album> tempAlbums = new ArrayList<Album>();
                int pageNum = 1;
                int pageSize = PAGESIZE;
                // Pages continue while the last one was full. For example, 450 items are read as
                // pages 1, 2 and 3 with 200, 200 and 50 items. With exactly 400 items, a third,
                // empty page ends the loop.
                while(pageSize == PAGESIZE){
                    com.briretec.cloud.sdk.model.ItemList<com.briretec.cloud.sdk.model.item.MediaItem> mediaList;
                    try {
                        mediaList = mCloudAPIManager.getMetadata(PurpleRainApp.getLastInstance().getApplicationContext(), album.id,
                                com.briretec.cloud.sdk.options.SortField.NAME, pageNum, PAGESIZE, null, false);
                    } catch (com.briretec.cloud.sdk.exception.ApiException2 e1) {
                        // After an authorization error the client is logged out and loginFailed is
                        // posted on the UI thread. Any ApiException2 ends the fetch with null,
                        // which onPostExecute turns into processError.
                        if (e1.getCode() == com.briretec.cloud.sdk.exception.ApiException2.ErrorCode.OPERATION_UNAUTHORIZED || e1.getCode() == com.briretec.cloud.sdk.exception.ApiException2.ErrorCode.USER_UNAUTHORIZED) {
                            mCloudAPIManager.logout(getAttachedActivity());
                            getAttachedActivity().runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    if ((receiver != null) && (receiver.get() != null))
                                        receiver.get().loginFailed();
                                }
                            });

                        }
                        synchronized (VerizonGalleryProvider.this) {
                            searchingAlbumThread.remove(album.id);
                        }
                        return null;
                    }

                    pageSize = mediaList.getCount();
                    int listCount = mediaList.getCount();
                    if (listCount >= PAGESIZE){
                        pageNum++;
                    }

                    for (int i = 0; i < mediaList.getCount(); i++) {
                        com.briretec.cloud.sdk.model.item.MediaItem mediaItem = mediaList.getItem(i);
                        // An item with no content token and either no mime type or the type
                        // "directory" is treated as a folder.
                        if ((mediaItem.getContentToken() == null) && (mediaItem.getMimeType() == null || mediaItem.getMimeType().equalsIgnoreCase("directory"))) {
                            Album folder = new Album();
                            folder.from = Source.Verizon;
                            // The path is joined without a double slash at the root. Parent "/"
                            // and name "Trips" give "/Trips"; parent "/Trips" and name "Beach"
                            // give "/Trips/Beach".
                            folder.id = "/".equals(mediaItem.getParentPath()) ? (mediaItem.getParentPath() + mediaItem.getName()) : (mediaItem.getParentPath() + "/" + mediaItem.getName());
                            folder.path = "folder.jpg";
                            folder.thumbPath = "folder.jpg";
                            folder.name = "/".equals(mediaItem.getParentPath()) ? (mediaItem.getParentPath() + mediaItem.getName()) : (mediaItem.getParentPath() + "/" + mediaItem.getName());
                            synchronized (VerizonGalleryProvider.this) {
                                if (cachedAlbums == null)
                                    cachedAlbums = new LinkedHashMap();

                                // parentID links the folder to the listed album, so that
                                // enumPhotos can later replay it as a child. The first folder
                                // stored under a name stays in cachedAlbums, but every folder seen
                                // in this fetch is published.
                                folder.parentID = album.id;
                                if (!cachedAlbums.containsKey(folder.name)) {
                                    if (!tempAlbums.contains(folder))
                                        tempAlbums.add(folder);
                                    cachedAlbums.put(folder.name, folder);
                                } else {
                                    if (!tempAlbums.contains(folder)) {
                                        tempAlbums.add(folder);
                                    }
                                }
                            }
                        } else {
                            // Only image mime types that mention neither audio nor video are kept,
                            // and only if the extension ends in jpg or jpeg, or in png when
                            // isNoPNG is false.
                            if ((!mediaItem.getMimeType().contains(MEDIA_TYPE_AUDIO)) && (!mediaItem.getMimeType().contains(MEDIA_TYPE_VIDEO)) && (mediaItem.getMimeType().contains(MEDIA_TYPE_IMAGE)) && 
                            		(mediaItem.getExtension() != null) && (((mediaItem.getExtension().endsWith("jpg"))) || ((mediaItem.getExtension().endsWith("jpeg"))) || ((!isNoPNG()) && (mediaItem.getExtension().endsWith("png"))))) {
                                Photo photo = new Photo();
                                photo.from = Source.Verizon;
                                photo.id = "/".equals(mediaItem.getParentPath()) ? (mediaItem.getParentPath() + mediaItem.getName()) : (mediaItem.getParentPath() + "/" + mediaItem.getName());
                                photo.name = mediaItem.getName();
                                photo.path = mediaItem.getUri();
                                int rotation = 0;
                                // Maps the EXIF orientation codes 3, 6 and 8 to 180, 90 and 270
                                // degrees; any other code leaves the rotation at 0.
                                switch (mediaItem.getOrientation()) {
                                    case 3:
                                        rotation = 180;
                                        break;
                                    case 6:
                                        rotation = 90;
                                        break;
                                    case 8:
                                        rotation = 270;
                                        break;
                                }
                                // For quarter turns, width and height are swapped so that they
                                // describe the image as displayed.
                                if ((rotation == 90) || (rotation == 270)) {
                                    photo.height = mediaItem.getWidth();
                                    photo.width = mediaItem.getHeight();
                                } else {
                                    photo.height = mediaItem.getHeight();
                                    photo.width = mediaItem.getWidth();
                                }
                                photo.size = String.valueOf(mediaItem.getSize());
                                photo.checkSum = mediaItem.getChecksum();
                                // The thumbnail is capped at 640 wide with the aspect ratio kept
                                // in integer math. For example, 4000x3000 gives 640 wide and
                                // 3000*640/4000 = 480 high.
                                int thumbWidth = photo.width > 640 ? 640 : photo.width;
                                int thumbHeight = photo.width > 640 ? photo.height * 640 / photo.width : photo.height;
                                if (!TextUtils.isEmpty(mediaItem.getCreationDate())){
                                    try {
                                        // A date that fails to parse is reported, and the photo
                                        // keeps its default timestamp.
                                        photo.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).parse(mediaItem.getCreationDate()).getTime();
                                    }catch (Exception e){
                                        ErrorReporter.sendExceptionToGA(e);
                                    }
                                }

                                try {
                                    // Both paths carry the thumbnail height, then the width, then
                                    // the content token, separated by '#'.
                                    photo.thumbPath = "verizonhumbnail:\\thumb-" + String.valueOf(thumbHeight) + "#" + String.valueOf(thumbWidth) + "#" + mediaItem.getContentToken();
                                    photo.lowResPath = "verizonlowresolution:\\low-" + String.valueOf(thumbHeight) + "#" + String.valueOf(thumbWidth) + "#" + mediaItem.getContentToken();
                                    if (!result.contains(photo))
                                        result.add(photo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }

                // The listed album itself is cached by name; the second replay pass in enumPhotos
                // checks for this entry.
                synchronized (VerizonGalleryProvider.this) {
                    if (cachedAlbums == null)
                        cachedAlbums = new LinkedHashMap();
                    cachedAlbums.put(album.name, album);
                }

                // Folders are published before photos, so the receiver sees subfolders first.
                for (int i = 0; i < tempAlbums.size(); i++) {
                    publishProgress(new Photo[]{(Photo) tempAlbums.get(i)});
                }

                // Keyed by photo id. A repeated id keeps its first position but takes the later
                // Photo.
                LinkedHashMap photodata = new LinkedHashMap();
                for (int i = 0; i < result.size(); i++) {
                    try {
                        photodata.put(result.get(i).id, result.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < result.size(); i++) {
                    publishProgress(new Photo[]{result.get(i)});
                }
                if (result.size() > 0)
                    mAlbum._hasPhotos = true;

                synchronized (VerizonGalleryProvider.this) {
                    // Replaces any earlier photo listing for this album id.
                    cachedPhotos.put(album.id, photodata);
                }
                album.count = photodata.size();
                // An empty folder returns an empty list, which onPostExecute reports as
                // gotPhoto(null, null).
                if ((result.size() == 0) && (tempAlbums.size() == 0)) {
                    synchronized (VerizonGalleryProvider.this) {
                        searchingAlbumThread.remove(album.id);
                    }
                    result = new ArrayList<Photo>();
                    return result;
                }
                synchronized (VerizonGalleryProvider.this) {
                    searchingAlbumThread.remove(album.id);
                }
                // When the folder holds only subfolders, a blank Photo is added so that the list
                // is non-empty and onPostExecute calls finishGotAlbum instead of reporting an
                // empty album.
                if (result.size() == 0) {
                    if ((result.size() == 0) && (tempAlbums.size() > 0))
                        result.add(new Photo());
                }

            }catch (Exception e) {
                e.printStackTrace();
                synchronized (VerizonGalleryProvider.this) {
                    searchingAlbumThread.remove(album.id);
                }
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> arrayList) {
            // A null list means an error, an empty list means nothing was found, and anything else
            // finishes the album.
            if (arrayList == null){
                if ((receiver != null) && (receiver.get() != null))
                    receiver.get().processError();
            }else if (arrayList != null && arrayList.size() == 0){
                if ((receiver != null) && (receiver.get() != null))
                    receiver.get().gotPhoto(null, null);
            }else if (arrayList != null && arrayList.size() > 0){
                if ((receiver != null) && (receiver.get() != null))
                    receiver.get().finishGotAlbum(mAlbum);
            }

            super.onPostExecute(arrayList);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if ((receiver != null) && (receiver.get() != null))
                receiver.get().gotPhoto(mAlbum, values[0]);
        }

    }
	
	@Override
	public boolean enumAlbumsWithoutNotification() {
		return super.enumAlbumsWithoutNotification();
	}


    /**
     * Builds the shared client if it is missing, then asks it whether the attached activity holds
     * an authorization.
     */
    @Override
    public boolean didLogin() {
        if(mCloudAPIManager == null) {
            mCloudAPIManager = new CloudApi(VerizonAPPID, VerizonAPPSECRET, VerizonCALLBACK);
        }
        return mCloudAPIManager != null && mCloudAPIManager.hasAuthorization(getAttachedActivity());
    }

    /**
     * Each call returns a new root album whose name, id and path are all "/".
     */
    @Override
    public Album getRootAlbum() {
        Album dummyParent = new Album();
        dummyParent.name = ROOT_CALL_PATH;
        dummyParent.id = ROOT_CALL_PATH;
        dummyParent.path = ROOT_CALL_PATH;
        dummyParent.from = Source.Verizon;
        return dummyParent;
    }

    @Override
    public String getLoginURL() {
        if(mCloudAPIManager == null) {
            mCloudAPIManager = new CloudApi(VerizonAPPID, VerizonAPPSECRET, VerizonCALLBACK);
        }
        mCloudAPIManager.authorize(getAttachedActivity(), new com.briretec.cloud.sdk.callback.OperationCallback() {
			@Override
			public void onSuccess() {
				if ((receiver != null) && (receiver.get() != null))
		            receiver.get().loginSuccess();
			}

			@Override
			public void onError(com.briretec.cloud.sdk.exception.ApiException2 error) {
				if ((receiver != null) && (receiver.get() != null))
		            receiver.get().loginFailed();
			}
			

		});
        return null;
    }

    /**
     * Walks up one path level. "/Trips" has its last slash at index 0, so it gets the cached "/"
     * entry or a fresh root. "/Trips/Beach" yields "/Trips", and if that name is not cached, a
     * parent album is built from the child's parentID.
     */
    public Album getParentAlbum(Album album) {
        int index = album.name.lastIndexOf("/");
        if (index == 0 && cachedAlbums != null){
            Album rootAlbum = cachedAlbums.get("/");

            if (rootAlbum != null){
                return rootAlbum;
            }
            return getRootAlbum();
        }

        String upOneDirectory = album.name.substring(0, index);
        Album parentAlbum = cachedAlbums.get(upOneDirectory);
        if (parentAlbum == null) {
            parentAlbum = new Album();
            parentAlbum.id = album.parentID;
            parentAlbum.name = upOneDirectory;
            parentAlbum.from = Source.Verizon;
        }
        return parentAlbum;
    }

	/**
	 * Uses the application's base context, so it works without an attached activity.
	 */
	public static boolean getSignStatus() {
		return getCloudAPIMagager() != null
				&& getCloudAPIMagager().hasAuthorization(PurpleRainApp.getLastInstance().getBaseContext());
	}

	/**
	 * Clearing the static field after logout makes the next access build a new client.
	 */
	public static void signout() {
		if(getCloudAPIMagager() != null) {
			getCloudAPIMagager().logout(PurpleRainApp.getLastInstance().getBaseContext());
            mCloudAPIManager = null;
		}
	}

	/**
	 * Creates the shared client on first use; later calls return the same instance until signout.
	 */
	public static CloudApi getCloudAPIMagager() {

		if(mCloudAPIManager == null) {
			mCloudAPIManager = new CloudApi(VerizonAPPID, VerizonAPPSECRET, VerizonCALLBACK);

		}
		return mCloudAPIManager;
	}

    /**
     * Wraps the cart item's name, location and size in one metadata entry and asks the client to
     * create a share for the item id. The cart item's URI is then rewritten from the share's
     * public invite key. If authorization fails, the error is only logged and the cart item is
     * left unchanged.
     */
    public static void sGetSpecificShareLink(Cart.CartItem cartItem){
        try {
            ArrayList<com.briretec.cloud.sdk.metadata.FileMetadata> list = new ArrayList<com.briretec.cloud.sdk.metadata.FileMetadata>();
            com.briretec.cloud.sdk.metadata.FileMetadata data = new com.briretec.cloud.sdk.metadata.FileMetadata();
            data.setName(cartItem.getItemName());
            data.setLocation(cartItem.getUri());
            data.setSize(Long.parseLong(cartItem.getImageSize()));
            list.add(data);
            cartItem.setUri("https://vault.myvzw.com/webcs/app/share/media/" + VerizonGalleryProvider.getCloudAPIMagager().createShare(
                    PurpleRainApp.getLastInstance().getApplicationContext(),
                    cartItem.getItemID(),
                    0,
                    list).getPublicInviteKey(), cartItem.getItemID());
        } catch (com.briretec.cloud.sdk.exception.ApiException2 e1) {
            if(e1.getCode() == com.briretec.cloud.sdk.exception.ApiException2.ErrorCode.USER_UNAUTHORIZED || e1.getCode() == com.briretec.cloud.sdk.exception.ApiException2.ErrorCode.OPERATION_UNAUTHORIZED) {
                ErrorReporter.log("Create Share", "User not authorized, please call CloudAPI#authorize()");
            }
        }
    }

    @Override
    public void release() {
        // Dropping the context makes getAttachedActivity fall back to FBYActivity's last activity.
        super.release();
        mContext = null;
    }

    @Override
    public ArrayList<Album> getLatestAlums() {
        return super.getLatestAlums();
    }

    @Override
    public boolean isNoPNG() {
        return super.isNoPNG();
    }

    @Override
    public void pageFinished(String url) {
        super.pageFinished(url);
    }

    @Override
    public void setNoPNG(boolean noPNG) {
        super.setNoPNG(noPNG);
    }

    @Override
    public void setOperatedPosition(Album album) {
        super.setOperatedPosition(album);
    }

	/**
	 * Returns an empty string when hashing throws, after reporting the error.
	 */
	public static String checkSHA256Checksum(String filePath) {
		String sha256Checksum = "";

		try {
			sha256Checksum = HashUtils.getFileHash(filePath,
					"SHA-256");
		} catch (Exception e) {
			ErrorReporter.error(e.toString());
		}

		return sha256Checksum;
	}

}
