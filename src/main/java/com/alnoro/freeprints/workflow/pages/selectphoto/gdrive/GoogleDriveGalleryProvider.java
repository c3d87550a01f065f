/*
 * Lists Google Drive folders and images as albums and photos for the photo picker, one folder
 * level per request. enumPhotos either replays results from two in-memory caches or starts a
 * MyTask that pages through a Drive files query in the background, fills those caches and streams
 * each child folder and image back to the receiver through the photo callback. The caches, and the
 * list of album ids already fetched or being fetched, are shared between the calling thread and
 * the task and are guarded by the provider's own monitor. A failed fetch removes its album id from
 * that list, so the next call fetches again, and then asks the receiver to log in again. release
 * drops the receiver and activity, so later calls and task callbacks report nothing.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.planetart.fpes.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Besides the caches, the provider owns two fixed albums: the Drive root and a shared-with-me
 * folder placed under it.
 */
public class GoogleDriveGalleryProvider extends GoogleGalleryProvider {
    private static final String TAG = "GoogleDriveGalleryProvider";

    // This is the root folder.
    // The query "'root' in parents" is used to list all folders in the root folder.
    public static final String                GOOGLE_DRIVE_ROOT                           = "root";
    /**
     * Used both as the id of the shared album and as the query term that restricts a listing to
     * items shared with the user.
     */
    private static final String               GOOGLE_DRIVE_SHARED_WITH_ME                 = "sharedWithMe";
    private Album                             mRootAlbum                                  = new Album();
    /**
     * Has no Drive id of its own; the task recognises it by id and swaps the parent filter for the
     * sharedWithMe term.
     */
    private Album                             mSharedAlbum                                = new Album();
    /**
     * Request codes compared in onActivityResult; only REQUEST_CODE_RESOLUTION leads to any
     * action.
     */
    public static final int                   REQUEST_CODE_CREATOR                        = 2;
    public static final int                   REQUEST_CODE_CAPTURE_IMAGE                  = 1;
    public static final int                   REQUEST_CODE_RESOLUTION                     = 3;
    /**
     * Taken from the fragment's parent activity and cleared by release.
     */
    private Activity                          mContext;

    /**
     * Re-read from GoogleAPIProvider on every enumPhotos call; the task reads this field when it
     * runs and signs it out on failure.
     */
    GoogleAPIProvider.GoogleDriveService      googleDriveService                          = null;
    /**
     * Photos grouped by parent album id, then by photo id, in the order first listed. A folder
     * gets an entry only once one of its images with a thumbnail is stored, so a missing key means
     * no cached photos for that album.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos                    = new HashMap<>();
    /**
     * Every folder seen by any listing, keyed by its id; the first copy stored for an id is kept.
     * Children are found by scanning for a matching parentID.
     */
    private HashMap<String, Album>            cachedAlbums                                = new HashMap<>();
    /**
     * Ids of albums whose fetch has started and not failed. Presence here makes enumPhotos answer
     * from cache instead of querying Drive again.
     */
    private ArrayList<String>                 searchingAlbumThread                        = new ArrayList<>();

    /**
     * Needs a fragment whose parentActivity is set and a live app instance for the localized
     * shared-folder title.
     */
    public GoogleDriveGalleryProvider(SelectPhotoFragmentBase fragment) {
        super(fragment);

        // Root
        mRootAlbum.name = GOOGLE_DRIVE_ROOT;
        // The literal "root" serves both as the Drive query alias for the top folder and as the
        // cache key for its children.
        mRootAlbum.id = GOOGLE_DRIVE_ROOT;
        
        // "Shared with me" is shown as a folder under root
        mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.id = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.path = "folder.jpg";
        mSharedAlbum.thumbPath = "folder.jpg";
        mSharedAlbum.name = GOOGLE_DRIVE_SHARED_WITH_ME;
        mSharedAlbum.from = Source.GoogleDrive;
        // A parentID of root makes the shared album a child of root once a root listing adds it to
        // cachedAlbums.
        mSharedAlbum.parentID = GOOGLE_DRIVE_ROOT;
        // Of the three names set on the shared album, this localized title is the one that stays.
        mSharedAlbum.name = PurpleRainApp.getLastInstance().getString(R.string.TITLE_GD_SHARED_WITH_ME);
        
        mContext = fragment.parentActivity;
        mRootAlbum.from = Source.GoogleDrive;

        googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
    }

    /**
     * Delivers the children of album to the receiver. With no receiver or a null album it returns
     * false at once. If the album id is already recorded and forceRefresh is false, it replays
     * cached child albums, then cached photos, and returns true only when a photo map exists for
     * the album; otherwise it records the id, starts a MyTask and returns false, with results
     * arriving later through the callbacks.
     */
    @Override
    public boolean enumPhotos(final Album album, boolean forceRefresh) {
        if (null != receiver) {
            if (null == album) {
                return false;
            }

            // Picked up again here so a task started below uses the current service.
            googleDriveService = GoogleAPIProvider.getInstance().getGoogleDriveService();

            // Check cache
            synchronized (this) {
            // An album whose task is still running also takes this path and gets whatever has been
            // cached so far.
            if (!forceRefresh && searchingAlbumThread.contains(album.id)) {
                boolean hasPhotos = false;
                // Child albums
                if (null != cachedAlbums) {
                    // Children are found by a linear scan over all cached folders, matching
                    // parentID case-insensitively. Example: opening root after a root listing
                    // yields every folder stored with parentID root, plus the shared album.
                    for (String aid : cachedAlbums.keySet()) {
                        Album child = cachedAlbums.get(aid);
                        if (null != child && null != child.parentID &&  child.parentID.compareToIgnoreCase(album.id) == 0) {
                            if(null != receiver && null != receiver.get()) {
                                receiver.get().gotPhoto(album, child);
                                if(hasPhotos == false) hasPhotos = true;
                            }
                        }
                    }
                }
                // Child photos
                if (null != cachedPhotos) {
                    if(cachedPhotos.containsKey(album.id)) {
                        LinkedHashMap<String, Photo> photos = cachedPhotos.get(album.id);
                        for (String pid : photos.keySet()) {
                            if (null != receiver && null != receiver.get()) {
                                receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(pid));
                            }
                            if(hasPhotos == false) hasPhotos = true;
                        }
                        // An empty result is signalled by gotPhoto with two nulls followed by
                        // finishGotAlbum(null).
                        if(hasPhotos == false) {
                            // Even it's empty, post an event to give a change to callback to make some actions.
                            if (null != receiver && null != receiver.get()) {
                                receiver.get().gotPhoto(null, null);
                                receiver.get().finishGotAlbum(null);
                                return true;//already made a empty callback, prevent below code make another callback.
                            }
                        }else {
                            // A gotPhoto with a null photo followed by finishGotAlbum marks the
                            // end of the replay for this album.
                            if (null != receiver && null != receiver.get()) {
                                receiver.get().gotPhoto(album, null);
                                receiver.get().finishGotAlbum(album);
                            }
                        }
                        return true;
                    }else {
                        // No cached photos for this album: make an empty callback, or finish after the child albums.
                        if(hasPhotos == false) {
                            if (null != receiver && null != receiver.get()) {
                                receiver.get().gotPhoto(null, null);
                                receiver.get().finishGotAlbum(null);
                                return false;//already made a empty callback, prevent below code make another callback.
                            }
                        } else if (null != receiver && null != receiver.get()) {
                            receiver.get().gotPhoto(album, null);
                            receiver.get().finishGotAlbum(album);
                        }
                    }
                }
            } else {
                // Recorded before the task starts, so a second call for the same album, even one
                // made before this task finishes, is answered from cache.
                searchingAlbumThread.add(album.id);

                if (null != receiver && null != receiver.get()) {
                    // The receiver hears finishGotAlbum(null) before any result of the new fetch.
                    receiver.get().finishGotAlbum(null);
                }
                // The album is both the constructor argument and the execute parameter, so mAlbum
                // and params[0] are the same object.
                new MyTask(album).execute(album);
            }
            }

            return false;
        }
        return false;
    }

    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public Album getRootAlbum() {
        return mRootAlbum;
    }

    /**
     * Looks the parent up among cached folders; the result is null when that parent has not been
     * listed yet, and an album without parentID, such as root, maps to root. For the shared album
     * this returns root, which a finished root listing has cached. currentAlbum must not be null.
     */
    public Album getParentAlbum(Album currentAlbum) {
        if (null != cachedAlbums && null != currentAlbum.parentID) {
            Album parentAlbum = cachedAlbums.get(currentAlbum.parentID);
            return parentAlbum;
        } else {
            return getRootAlbum();
        }
    }

    /**
     * Callback for Google Drive API.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE_RESOLUTION with a result other than RESULT_OK is acted on, by
        // reporting loginFailed; the other codes and a successful resolution change nothing.
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_IMAGE:
                break;
            case REQUEST_CODE_CREATOR:
                break;
            case REQUEST_CODE_RESOLUTION:
                if (resultCode == Activity.RESULT_OK) {
                } else {
                    if (null != receiver && null != receiver.get()) {
                        receiver.get().loginFailed();
                    }
                }
                break;
        }
    }

    // Release the receiver and the activity reference to avoid a memory leak.
    @Override
    public void release() {
        // Afterwards enumPhotos returns false at once and a running task's callbacks skip the
        // receiver, though the task still fills the caches.
        receiver = null;
        mContext = null;
    }

    // Private
    private class MyTask extends AsyncTask<Album, Photo, Boolean> {
        /**
         * Its _hasPhotos flag is set when any child is published and decides which final callback
         * is sent.
         */
        private Album mAlbum;

        public MyTask(Album album) {
            mAlbum = album;
        }

        /**
         * Used on any failed fetch: signs the Drive service out and asks the receiver to log in
         * again, posted through the app instance with a delay of 100.
         */
        private void relogin() {
            PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                @Override
                public void run() {
                    // Kick out, let user try again
                    if (null != googleDriveService) {
                        googleDriveService.signout();
                    }
                    if (null != receiver && null != receiver.get()) {
                        receiver.get().relogin();
                    }
                }
            }, 100);
        }

        @Override
        protected Boolean doInBackground(Album... params) {
            // Any exception not caught inside ends in the outer catch, which clears the album from
            // searchingAlbumThread and returns false.
            final Album album = params[0];

            try {
                Drive.Files files = googleDriveService.mService.files();
                try {
                    Drive.Files.List request = files.list();
                    // Only non-trashed folders and JPEG images, plus PNG unless isNoPNG() is true,
                    // are requested. The shared album uses the sharedWithMe term; any other album
                    // filters on its id as a parent, e.g. id abc gives "... and 'abc' in parents".
                    request.setQ (album.id.equals(mSharedAlbum.id) ? (isNoPNG() ?
                            "trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg') and " + GOOGLE_DRIVE_SHARED_WITH_ME :
                            "trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png') and " + GOOGLE_DRIVE_SHARED_WITH_ME) :
                        (isNoPNG() ? 
                            "trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg') and '" + album.id + "' in parents" :
                            "trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png') and '" + album.id + "' in parents")
                        );
                    // Limits each response to the fields read below, plus nextPageToken for
                    // paging.
                    request.setFields("kind,nextPageToken,files(kind,id,name,mimeType,parents,webViewLink,webContentLink,thumbnailLink,createdTime,md5Checksum,imageMediaMetadata(width,height))");
                    FileList pieces = null;
                    // One Drive request per page; the loop runs until a response carries no next
                    // page token.
                    do {
                        pieces = request.execute();

                        // Each page is merged under the provider's monitor, so enumPhotos never
                        // sees a half-merged page.
                        synchronized (GoogleDriveGalleryProvider.this) {
                        for (File pieceFile : pieces.getFiles()) {
                            // A failure on one entry, such as a missing mime type, skips that
                            // entry and keeps the rest of the page.
                            try {
                                if (pieceFile.getMimeType().equals("application/vnd.google-apps.folder")) {
                                    // Album
                                    Album alb = new Album();
                                    alb.id = pieceFile.getId();
                                    alb.path = "folder.jpg";
                                    alb.thumbPath = "folder.jpg";
                                    alb.name = pieceFile.getName();
                                    alb.from = Source.GoogleDrive;
                                    List<String> parentIDList = pieceFile.getParents();
                                    String parentId;
                                    // A folder keeps its first listed parent; in a root listing
                                    // that parent is replaced by "root", so its children are filed
                                    // under the root album's id whatever parent id Drive returns.
                                    if(null != parentIDList && parentIDList.size() > 0) {
                                        parentId = parentIDList.get(0);
                                        if (album.id.equals(mRootAlbum.id))
                                            parentId = mRootAlbum.id;
                                        alb.parentID = parentId;
                                    }else {
                                        // For shared with me photos. Set to Google_Drive_Shared_With_Me
                                        if (album.id.equals(mSharedAlbum.id)) {
                                            parentId = mSharedAlbum.id;
                                            alb.parentID = parentId;
                                        }
                                    }
                                    // The first copy of a folder is kept, so a later listing does
                                    // not change its name or parent.
                                    if (!cachedAlbums.containsKey(alb.id))
                                        cachedAlbums.put(alb.id, alb);
                                } else {
                                    // Photo
                                    Photo photo = new Photo();
                                    photo.from = Source.GoogleDrive;
                                    photo.id = pieceFile.getId();
                                    photo.name = pieceFile.getName();
                                    // Without a createdTime in the response the timestamp keeps
                                    // its default.
                                    if (null != pieceFile.getCreatedTime())
                                        photo.timestamp = pieceFile.getCreatedTime().getValue();
                                    photo.checkSum = pieceFile.getMd5Checksum();
                                    File.ImageMediaMetadata image = pieceFile.getImageMediaMetadata();
                                    if (null != image) {
                                        photo.width = image.getWidth();
                                        photo.height = image.getHeight();
                                    }
                                    // Both paths start as the thumbnail link; an image with no
                                    // thumbnail link is never cached and so never shown.
                                    photo.thumbPath = photo.lowResPath = pieceFile.getThumbnailLink();
                                    if (!TextUtils.isEmpty(photo.thumbPath)) {
                                        // The full-size path is a media download URL built from
                                        // the root URL and file id, with the user's token as a
                                        // query parameter.
                                        photo.path = String.format("%sdrive/v3/files/%s?alt=media&access_token=%s", GoogleAPIProvider.DRIVE_ROOT_URL, pieceFile.getId(), GoogleAPIProvider.getInstance().getUserToken());
                                        Logger2.logDebug("GoogleDrive:thumb", "" + photo.thumbPath);
                                        // The source path carries the access token, so only the file id is logged.
                                        Logger2.logDebug("GoogleDrive:source", pieceFile.getId() + " ");
                                        // Thumbnail links ending in "=s220" get a larger "s640" variant as the low-res path.
                                        if(null != photo.thumbPath && photo.thumbPath.endsWith("=s220")) {
                                            // Example: a link ending "=s220" is cut just before
                                            // "s220" and gets "s640", giving the same link ending
                                            // "=s640"; other links keep the thumbnail as low-res
                                            // path.
                                            int length = photo.thumbPath.lastIndexOf("s220");
                                            photo.lowResPath = photo.thumbPath.substring(0, length) + "s640";
                                        }

                                        List<String> parentIDListSub = pieceFile.getParents();
                                        // A parentless image defaults to root; the root and shared
                                        // listings then override the parent the same way as for
                                        // folders.
                                        String parentIdSub = GOOGLE_DRIVE_ROOT;
                                        if (null != parentIDListSub && parentIDListSub.size() > 0) {
                                            parentIdSub = parentIDListSub.get(0);
                                            // For search by parents;
                                            if (album.id.equals(mRootAlbum.id))
                                                parentIdSub = mRootAlbum.id;
                                        } else {
                                            // For shared with me photos. Set to Google_Drive_Shared_With_Me
                                            if (album.id.equals(mSharedAlbum.id))
                                                parentIdSub = mSharedAlbum.id;
                                        }
                                        LinkedHashMap<String, Photo> photos;
                                        // Photos are filed under the parent chosen above and keyed
                                        // by id, so a repeat listing replaces the stored Photo
                                        // while keeping its position.
                                        if (cachedPhotos.containsKey(parentIdSub)) {
                                            photos = cachedPhotos.get(parentIdSub);
                                        } else {
                                            photos = new LinkedHashMap<String, Photo>();
                                            cachedPhotos.put(parentIdSub, photos);
                                        }

                                        photos.put(photo.id, photo);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        }
                        request.setPageToken(pieces.getNextPageToken());
                    } while (null != request.getPageToken() && request.getPageToken().length() > 0);
                } catch (UserRecoverableAuthIOException e) {
                    // Removing the id lets the next enumPhotos call query Drive again instead of
                    // replaying a partial cache; this and any other failure lead to relogin in
                    // onPostExecute.
                    synchronized (GoogleDriveGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    synchronized (GoogleDriveGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
                    return false;
                }
                // Publishing runs under the same monitor; publishProgress only queues each item
                // for onProgressUpdate on the main thread.
                synchronized (GoogleDriveGalleryProvider.this) {
                if (null != cachedAlbums) {
                    // Caching the listed album itself lets getParentAlbum find it as the parent of
                    // its children.
                    if (!cachedAlbums.containsKey(album.id))
                        cachedAlbums.put(album.id, album);
                    // A root listing also registers the shared album, which then appears among
                    // root's children below.
                    if (album.id.equals(mRootAlbum.id)) {
                        // Add shared album to root.
                        if (!cachedAlbums.containsKey(mSharedAlbum.id))
                            cachedAlbums.put(mSharedAlbum.id, mSharedAlbum);
                    }

                    // Child folders are sent first through the photo progress type, then the
                    // album's own photos; either one sets _hasPhotos.
                    for (Album child : cachedAlbums.values()) {
                        if (null != child.parentID && child.parentID.equals(album.id)) {
                            publishProgress(child);
                            if (!mAlbum._hasPhotos)  mAlbum._hasPhotos = true;
                        }
                    }
                }
                if (null != cachedPhotos) {
                    if(cachedPhotos.containsKey(album.id)) {
                        LinkedHashMap<String, Photo> photos = cachedPhotos.get(album.id);
                        for (Photo photo : photos.values()) {
                            publishProgress(photo);
                            if (!mAlbum._hasPhotos) mAlbum._hasPhotos = true;
                        }
                    }
                }
                }
            } catch (Exception e) {
                e.printStackTrace();
                synchronized (GoogleDriveGalleryProvider.this) { searchingAlbumThread.remove(album.id); }
                return false;
            }
            // True means the listing completed, even when the folder had no children.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (null != receiver) {
                // A failed fetch triggers relogin; an empty folder gets gotPhoto(null, null)
                // without finishGotAlbum; otherwise finishGotAlbum closes the streamed results.
                if (!success) {
                    relogin();
                } else if (!mAlbum._hasPhotos){
                    if (null != receiver && null != receiver.get()) {
                        receiver.get().gotPhoto(null, null);
                    }
                } else {
                    if (null != receiver && null != receiver.get()) {
                        receiver.get().finishGotAlbum(mAlbum);
                    }
                }
            }
            super.onPostExecute(success);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Photo... params) {
            // Each call carries the single item of one publishProgress, a child folder or a photo,
            // reported to the receiver against mAlbum.
            if(null != receiver)
            if (null != receiver && null != receiver) {
                if (null != receiver && null != receiver.get()) {
                    receiver.get().gotPhoto(mAlbum, params[0]);
                }
            }
        }
    }
}
