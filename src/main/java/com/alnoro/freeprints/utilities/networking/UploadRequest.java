/*
 * Uploads one photo for a cart item to the print server, either by sending a remote image URL for
 * the server to fetch or by pushing the bytes of a local or freshly downloaded file.
 * startSynchronous picks the path from the Source and the useLocalFile flag, builds the request,
 * and passes every server reply through handleResponse. handleResponse updates cart items and
 * notifies the registered UploadRequestListener. startAsynchronous stores that listener and then
 * runs the same method on a new thread. Every run ends by asking UploadController to cancel the
 * task for this item id.
 */
package com.alnoro.freeprints.utilities.networking;

import android.text.TextUtils;

import com.g.a.d.q;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.photos.Size;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.ProgressRequestBody.ProgressListener;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardCart;
import com.alnoro.freeprints.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * One instance handles one item, and startSynchronous rewrites url in place, so a second run would
 * start from the rewritten value.
 */
public class UploadRequest {
    /**
     * Either a remote image URL or, when useLocalFile is set, a local file path. The Dropbox,
     * OneDrive and Google Drive branches replace it during an upload.
     */
    private String url;
    /**
     * Kept only for remote uploads; it stays null when useLocalFile is true.
     */
    private String fallbackUrl;
    private String cartId;
    private String itemId;
    private String fileSize;
    private String hash;
    private boolean useLocalFile;
    private Source source;
    /**
     * Starts at 0 and is only reported in tracking events.
     */
    private long attempts;
    private float progressThreshold = 0.01f;
    /**
     * Taken at construction, so elapsed times in tracking include any time spent queued before the
     * thread ran.
     */
    private long startTime;

    /**
     * Null until startAsynchronous sets it; while it is null, progress, success and failure
     * callbacks are silently skipped.
     */
    private UploadRequestListener listener = null;
    /**
     * Epoch milliseconds, sent both to local uploads and, formatted in UTC, as photoCreateTime for
     * server-side fetches.
     */
    private long createTime;

    /**
     * Used as the OneDrive item id for metadata lookup, and also passed as the file id to the
     * Google Drive download fallback.
     */
    private String oneDriveItemId;


    public enum UploadType {
        TYPE_NORMAL,
        TYPE_HOLIDAYCARD
    }

    /**
     * Decides which server client is used and which listener overload handleResponse calls.
     */
    private UploadType type;


    /**
     * Same as the other constructor, but with the type fixed to TYPE_NORMAL.
     */
    public UploadRequest(String url, String fallbackurl, String itemId, String cartId, boolean useLocalFile, Source source, long createTime, String fileSize, String hash, String oneDriveItemID) {
        this.url = url;
        this.itemId = itemId;
        this.cartId = cartId;
        this.useLocalFile = useLocalFile;
        this.source = source;
        this.attempts = 0;
        this.type = UploadType.TYPE_NORMAL;
        // A fallback URL only makes sense when the server fetches the image itself, so local
        // uploads drop it.
        if (!this.useLocalFile) {
            this.fallbackUrl = fallbackurl;
        }
        this.startTime = System.currentTimeMillis();
        this.createTime = createTime;
        this.fileSize = fileSize;
        this.hash = hash;
        this.oneDriveItemId = oneDriveItemID;
    }

    public UploadRequest(String url, String fallbackurl, String itemId, String cartId, boolean useLocalFile, UploadType type, Source source, long createTime, String fileSize, String hash, String oneDriveItemId) {
        this.url = url;
        this.itemId = itemId;
        this.cartId = cartId;
        this.useLocalFile = useLocalFile;
        this.source = source;
        this.attempts = 0;
        this.type = type;
        if (!this.useLocalFile) {
            this.fallbackUrl = fallbackurl;
        }
        this.startTime = System.currentTimeMillis();
        this.createTime = createTime;
        this.fileSize = fileSize;
        this.hash = hash;
        this.oneDriveItemId = oneDriveItemId;
    }


    private static Flickr flickrClient;

    /**
     * Lazily creates one shared client on first use and returns the same instance afterwards.
     */
    private static Flickr getFlickrClient() {
        if (flickrClient == null) {
            flickrClient = new Flickr("YOUR_FLICKR_API_KEY",
                    "YOUR_FLICKR_API_SECRET");
        }
        return flickrClient;
    }

    /**
     * Positions the stream so that at most the final 4 KB remain, so the hash covers only the
     * file's tail and large files stay cheap to hash.
     */
    private InputStream skipToTail(FileInputStream stream) {
        try {
            int length = stream.available();

            // get 4K data
            int targetSize = 1024 * 4;
            // For example, with 10000 bytes available it skips 5904 and leaves the last 4096;
            // files of 4096 bytes or less are read whole.
            if (length > targetSize) {
                stream.skip(length - targetSize);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The null reaches getStreamHash in getFileHash, whose exception handler turns any
            // failure there into an empty hash.
            return null;
        }
        return stream;
    }

    /**
     * Returns the MD5 of the file's last 4 KB as produced by HashUtils, or an empty string on any
     * error such as a missing file.
     */
    private String getFileHash(String filePath) {
        FileInputStream is = null;
        String hashString = "";
        try {
            try {
                is = new FileInputStream(filePath);
                hashString = HashUtils.getStreamHash(skipToTail(is), "MD5");
            } catch (Exception e) {
                e.printStackTrace();
                // The outer finally still runs after this return, so the stream is closed on the
                // error path too.
                return "";
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return hashString;
    }

    /**
     * Both branches make the same call with only the type constant changed, so a null type ends up
     * uploading as TYPE_NORMAL.
     */
    private JSONObject uploadLocalFile(UploadType type, ProgressListener pl, String fileName, String filePath, File file, String checksum) {
        JSONObject json;
        if (type == UploadType.TYPE_HOLIDAYCARD) {
            json = HttpHelper.localUploadWithHttpUrlConnection(UploadType.TYPE_HOLIDAYCARD, fileName, filePath, this.cartId, checksum, this.createTime, file, pl);
        } else {
            json = HttpHelper.localUploadWithHttpUrlConnection(UploadType.TYPE_NORMAL, fileName, filePath, this.cartId, checksum, this.createTime, file, pl);
        }
        return json;
    }

    /**
     * Holiday-card uploads go through the request-sender singleton; all other types use the API
     * singleton. Both receive the same parameter map.
     */
    private JSONObject serverUpload2(HashMap<String, String> params) {
        JSONObject json;
        if (this.type == UploadType.TYPE_HOLIDAYCARD) {
            json = FreePrintsRequestSender.getInstance().serverUpload(params);
        } else {
            json = FreePrintsAPI.getsInstance().serverUpload(params);
        }
        return json;
    }

    /**
     * Downloads the Drive file into the app cache and then uploads it from the device; it returns
     * false when the token is empty, the download fails, the file is missing or the server rejects
     * it.
     */
    private boolean downloadGoogleDriveFile(String fileId, String hash, String token, ProgressListener pl) throws Exception {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        File file;
        String filePathDir = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath();
        // This is the same cache path that startSynchronous checks for an already-downloaded Drive
        // copy, so a success here also serves later runs.
        String filePath = filePathDir + "/source-gd-" + this.itemId;
        if (GoogleAPIProvider.getInstance().getGoogleDriveService().downloadFile(fileId, hash, filePath)) {
            trackRequestInfo("GD Download");
            file = new File(filePath);
            if (file.exists()) {
                String hashString = getFileHash(filePath);
                String name = this.itemId + ".jpg";
                // Success is what handleResponse reports, so the listener has already been told by
                // the time this returns true.
                if (handleResponse(uploadLocalFile(type, pl, name, filePath, file, hashString))) {
                    return true;
                }
            }
        }
        return false;
    }

    private long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    // Drops the access token from a URL before it is logged
    private static String stripAccessToken(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf("&access_token");
        // With "a?id=1&access_token=x" this yields "a?id=1". The index > 0 test leaves a URL that
        // begins with the token marker unchanged.
        return index > 0 ? url.substring(0, index) : url;
    }

    /**
     * Looks up the photo's sizes and returns the source URL of the first size whose label is 5, or
     * null when none matches or the call throws.
     */
    private String getFlickrSourceUrl(String id) {
        Flickr client = getFlickrClient();
        try {
            Collection<Size> sizes;
            OAuth oAuthToken = FlickrGalleryProvider.getOAuthToken();
            if (oAuthToken != null) {
                // The OAuth token is set on the shared request context before the signed getSizes
                // call; without a token an unsigned lookup is made.
                RequestContext.getRequestContext().setOAuth(oAuthToken);
                sizes = client.getPhotosInterface().getSizes(id, true);
            } else {
                sizes = client.getPhotosInterface().getSizes(id);
            }
            for (Size size : sizes) {
                if (size.getLabel() == 5) {
                    return size.getSource();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public boolean cancel() {
        return true;
    }

    /**
     * Reuses a cached copy whose SHA-256 matches checksum, otherwise downloads into the cache,
     * then checks the byte length against fileSize before uploading from the device.
     */
    public boolean downloadVersionDriveFileContent(String checksum, String fileSize, String fileID, String fileName, ProgressListener pl) throws Exception {
        String filePathDir = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath();
        String targetDir = filePathDir + "/source-verizon/";
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        boolean alreadyDownloaded = false;
        File localFile = new File(targetDir + fileName);
        if (localFile.exists()) {
            // A mismatch or a null checksum deletes the stale copy, so the download below never
            // writes over an unverified file.
            String localChecksum = VerizonGalleryProvider.checkSHA256Checksum(targetDir + fileName);
            if (localChecksum != null && localChecksum.equalsIgnoreCase(checksum)) {
                alreadyDownloaded = true;
            } else {
                localFile.delete();
            }
        }
        if (!alreadyDownloaded) {
            // The download result is stored in the same flag, so from here on it means "a file
            // should now be present" rather than "it was cached".
            alreadyDownloaded = VerizonGalleryProvider.getCloudAPIMagager().downloadFile(PurpleRainApp.getLastInstance().getBaseContext(), fileID, fileName, targetDir);
        }
        if (alreadyDownloaded) {
            trackRequestInfo("Verizon Download");
            if (localFile.exists()) {
                // Long.valueOf throws on a null or non-numeric fileSize; the exception propagates
                // to startSynchronous, which reports it and fails the upload.
                long filesize = Long.valueOf(fileSize).longValue();
                if (localFile.length() != filesize) {
                    return false;
                }
                String hashString = getFileHash(targetDir + fileName);
                // Keeps the original extension: itemId "42" and fileName "IMG_1.HEIC" give
                // "42.HEIC". A name without a dot makes substring throw.
                String name = this.itemId + fileName.substring(fileName.lastIndexOf("."), fileName.length());
                if (handleResponse(uploadLocalFile(type, pl, name, targetDir + fileName, localFile, hashString))) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getItemID() {
        return this.itemId;
    }

    /**
     * Lets the anonymous ProgressListener in startSynchronous pass this request, since "this"
     * inside it would be the listener.
     */
    public UploadRequest getRequestPtr() {
        return this;
    }

    /**
     * Returns true only when the reply carries a Boolean true under "result"; a missing key, a
     * string "true", a null response or any cast failure yields false.
     */
    public boolean handleResponse(JSONObject response) {
        try {
            boolean result = false;
            if (!response.has("result")) {
                result = false;
            } else {
                Object rObj = response.get("result");
                // An instanceof check guards the cast, so a non-Boolean value counts as failure
                // instead of throwing.
                if ((rObj instanceof Boolean) && ((Boolean) rObj).booleanValue()) {
                    result = true;
                }
            }
            if (result) {
                String datetime = "";
                if (response.has("datetime")) {
                    datetime = (String) response.get("datetime");
                }
                // A non-empty backup_url is stored on whichever carts hold this item id, and the
                // holiday-card copy is persisted to file.
                if (!TextUtils.isEmpty(response.optString("backup_url"))) {
                    if (Cart.getInstance().getItemByItemID(this.itemId) != null) {
                        Cart.getInstance().getItemByItemID(this.itemId).setUriFallBack(response.optString("backup_url"));
                    }
                    if (HolidayCardCart.getInstance().getPhotoItemByItemId(this.itemId) != null) {
                        HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(this.itemId);
                        pi.uriFallBack = response.optString("backup_url");
                        HolidayCardCart.getInstance().PhotoItem2File(pi);
                    }
                }
                if (this.type == UploadType.TYPE_HOLIDAYCARD) {
                    String serverCartId = "";
                    String fileName = "";
                    int photoWidth = 0;
                    int photoHeight = 0;
                    String thumbUrl = "";
                    if (response.has("CartID")) {
                        serverCartId = (String) response.get("CartID");
                    }
                    if (response.has("fileName")) {
                        fileName = (String) response.get("fileName");
                    }
                    if (response.has("photoWidth")) {
                        // These casts assume integer JSON values; any other type throws and the
                        // catch turns the whole reply into a failure, even though the server said
                        // success.
                        photoWidth = ((Integer) response.get("photoWidth")).intValue();
                    }
                    if (response.has("photoHeight")) {
                        photoHeight = ((Integer) response.get("photoHeight")).intValue();
                    }
                    if (response.has("thumbName")) {
                        thumbUrl = (String) response.get("thumbName");
                    }
                    if (this.listener != null) {
                        this.listener.uploadRequestFinished(this, datetime, this.cartId, serverCartId, fileName, photoWidth, photoHeight, thumbUrl);
                    }
                } else if (this.listener != null) {
                    this.listener.uploadRequestFinished(this, datetime, this.cartId);
                }
                // True is returned whether or not a listener was there to receive the result.
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A request with no listener is logged as a "Zombie", because its outcome can no longer be
     * delivered.
     */
    public boolean isLive() {
        if (this.listener != null) {
            return true;
        }
        trackRequestInfo("Zombie");
        return false;
    }

    /**
     * The listener is assigned before the thread starts, so the worker thread sees it from its
     * first callback.
     */
    public void startAsynchronous(UploadRequestListener pdl) {
        this.listener = pdl;
        UploadRunnable downloader = new UploadRunnable(this);
        new Thread(downloader).start();

    }

    public boolean startSynchronous() {
        // Progress values from the HTTP layer are forwarded unchanged to the listener, if one is
        // set.
        ProgressListener pl = new ProgressListener() {
            @Override
            public void transferred(float progressValue) {
                if (UploadRequest.this.listener != null) {
                    UploadRequest.this.listener.uploadRequestProgress(getRequestPtr(), progressValue);
                }
            }
        };

        boolean bFinished = false;
        File file;
        try {
            // This source always uploads from the device and returns right away; the item must
            // exist in the matching cart, or the null lookup throws and the catch reports a
            // failure.
            if (this.source == Source.Verizon) {
                if (this.type == UploadType.TYPE_HOLIDAYCARD) {
                    HolidayCardCart.PhotoItem pi = HolidayCardCart.getInstance().getPhotoItemByItemId(this.itemId);
                    bFinished = downloadVersionDriveFileContent(this.hash, this.fileSize, pi.albumname, pi.itemName, pl);
                } else {
                    Cart.CartItem citem = Cart.getInstance().getItemByItemID(this.itemId);
                    bFinished = downloadVersionDriveFileContent(this.hash, this.fileSize, citem.getAlbumName(), citem.getItemName(), pl);
                }
                return bFinished;
            }

            // Server-side fetches name the file itemId plus ".jpg" whatever the real format.
            String fileName = this.itemId + ".jpg";
            boolean uploadedLocally = false;

            // Here url is a local path and is both hashed and uploaded from disk.
            if (this.useLocalFile) {
                String hashString = getFileHash(this.url);
                bFinished = handleResponse(uploadLocalFile(this.type, pl, fileName, this.url, new File(this.url), hashString));
                uploadedLocally = true;
            }
            String filePath2;
            String fileName2;
            if (this.source == Source.GoogleDrive) {
                String filePathDir = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath();
                filePath2 = filePathDir + "/source-gd-" + this.itemId;
                file = new File(filePath2);
                if (file.exists()) {
                    String hashString = getFileHash(filePath2);
                    fileName2 = this.itemId + ".jpg";
                    bFinished = handleResponse(uploadLocalFile(this.type, pl, fileName2, filePath2, file, hashString));
                    uploadedLocally = true;
                }
            }
            // The metadata lookup replaces url with the item's download URL; a missing field gives
            // an empty string, and a failed lookup keeps the old url.
            if (this.source == Source.OneDrive) {
                try {
                    q _metadata = OneDriveGalleryProvider.getOneDriveClient().getDrive().getItems(this.oneDriveItemId).buildRequest().get();
                    JSONObject result = new JSONObject(_metadata.getRawObject().toString());
                    this.url = result.optString("@content.downloadUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // After a device upload the outcome is already in bFinished, which the finally block
            // reads. The value returned here is false either way.
            if (uploadedLocally) {
                return false;
            }
            HashMap<String, String> params = new HashMap();
            params.put("fileName", fileName);
            params.put("CartID", this.cartId);

            try {
                // For example, createTime 0 becomes "1970-01-01 00:00:00", because the time zone
                // is fixed to UTC.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String time = dateFormat.format(new Date(this.createTime));
                params.put("photoCreateTime", time);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a URL there is nothing for the server to fetch; the finally block then
            // reports the failure to the listener.
            if (this.url == null) {
                return false;
            }
            String suffix = "";
            // These URLs carry a Dropbox path after the prefix; the prefix is removed and a
            // temporary link is requested, and without a link the upload fails.
            if (this.url.startsWith("https://db.tt")) {
                this.url = this.url.replaceFirst("https://db.tt", "");
                String downloadUrl = null;
                try {
                    downloadUrl = DropboxGalleryProvider.DropboxClientFactory.getClient().files().getTemporaryLink(this.url).getLink();
                } catch (Exception e) {
                    ErrorReporter.error(e.toString());
                }
                if (downloadUrl == null) {
                    return false;
                }
                params.put("imageUrl", downloadUrl);
            } else if (!this.url.startsWith("filckr://")) {
                if (this.source == Source.GoogleDrive) {
                    String token;
                    // In Drive URLs everything from "&access_token" on is replaced with the user's
                    // current token, so the server never receives an expired one.
                    int p = this.url.indexOf("&access_token");
                    if (p > 0) {
                        fileName2 = this.url;
                        token = fileName2.substring(0, p);
                        token = token + "&access_token=" + GoogleAPIProvider.getInstance().getUserToken();
                    } else {
                        token = this.url;
                    }
                    // A debug preference appends a marker to both the image URL and the fallback
                    // URL.
                    if (AppPreferences.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false)) {
                        suffix = "downloadLocalDebug";
                    }
                    this.url = token;
                }
                params.put("imageUrl", this.url + suffix);
            } else {
                String flickrUrl = this.url.substring("filckr://".length());
                String source = getFlickrSourceUrl(flickrUrl);
                if (source == null) {
                    return false;
                }
                params.put("imageUrl", source);
            }
            if (!TextUtils.isEmpty(this.fallbackUrl)) {
                params.put("imageFallbackUrl", this.fallbackUrl + suffix);
            }

            if (this.fileSize != null) {
                params.put("file_size", this.fileSize);
            }
            if (this.hash != null) {
                String hashMethod = "";
                // The hash type follows the source: sha256 for these three, sha1 for OneDrive, md5
                // otherwise. The hash is sent only when it is non-empty.
                if (this.source == Source.Verizon || this.source == Source.Dropbox || this.source == Source.DropboxListAll) {
                    hashMethod = "sha256";
                } else if (this.source == Source.OneDrive) {
                    hashMethod = "sha1";
                } else {
                    hashMethod = "md5";
                }
                if (!TextUtils.isEmpty(hashMethod) && !TextUtils.isEmpty(this.hash)) {
                    params.put("hashType", hashMethod);
                    params.put("hash", this.hash);
                }
            }
            // For example, Source.GoogleDrive is sent as "googledrive".
            params.put("source", this.source.name().toLowerCase());
            bFinished = handleResponse(serverUpload2(params));
            // Google Drive falls back to downloading the file and uploading it from the device
            if (!bFinished && this.source == Source.GoogleDrive) {
                // Passes oneDriveItemId as the Drive file id and the token-refreshed url as the
                // token argument. That method returns false at once if the string is empty.
                bFinished = downloadGoogleDriveFile(this.oneDriveItemId, this.hash, this.url, pl);
                if (bFinished) {
                    return true;
                }
            }
            // After a successful server-side fetch this still returns false; the outcome reaches
            // callers through bFinished in the finally block and the listener.
            return false;
        } catch (Exception e2) {
            // Any exception from the branches above ends here, and the finally block then treats
            // the upload as failed.
            ErrorReporter.sendExceptionToGA(e2, "For analyze uploading error issue!");
            return false;
        } finally {
            // The URL is logged without its access token.
            if (!bFinished && this.url != null) {
                Logger2.logDebug("Upload_failed", "url = " + stripAccessToken(this.url) + "  fallback_url = " + "");
            }
            if (!bFinished && this.listener != null) {
                this.listener.uploadRequestFailed(this);
            }
            // Runs on every exit, success or failure, so the controller always drops this item's
            // task.
            UploadController.sharedController().cancelTask(this.itemId);
        }
    }

    /**
     * Logs and sends one analytics event carrying the connection type, elapsed seconds,
     * token-stripped URL and ids; 2500 ms appears as 2.5. Errors are only printed.
     */
    public void trackRequestInfo(String method) {
        try {
            Logger2.logError("FBYUploading Thread", method + " uploading: " + AndroidUtils.connectionType(NavigationHelper.getCurrentContext()) + " " + (((float) getElapsedMillis()) / 1000.0f) + " secs " + stripAccessToken(this.url) + " " + this.itemId + " " + this.cartId + " " + this.useLocalFile);
            TrackerHelper.sendEvent(NavigationHelper.getCurrentContext(), "FBYUploading", method + " uploading", AndroidUtils.connectionType(NavigationHelper.getCurrentContext()) + " " + (((float) getElapsedMillis()) / 1000.0f) + " " + this.cartId + " " + this.itemId + " " + this.useLocalFile + " " + this.attempts, Long.valueOf(1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callbacks arrive on the thread that runs startSynchronous, which is a background thread when
     * the request was started with startAsynchronous.
     */
    public interface UploadRequestListener {
        void uploadRequestFinished(UploadRequest request, String datetime, String cartId);

        /**
         * For holiday cards, handleResponse passes the arguments after datetime and cartNo in this
         * order: server cart id, file name, width, height and thumb name.
         */
        void uploadRequestFinished(UploadRequest request, String datetime, String cartNo, String fileName, String heighr, int width, int downloadUrl, String imageUrl);

        void uploadRequestFailed(UploadRequest uploadRequest);

        void uploadRequestProgress(UploadRequest uploadRequest, float progress);
    }

    /**
     * Runs one request's synchronous upload on its own thread and ignores the boolean it returns.
     */
    class UploadRunnable implements Runnable {
        UploadRequest request = null;

        public UploadRunnable(UploadRequest dr) {
            this.request = dr;
        }

        @Override
        public void run() {
            if (this.request != null) {
                this.request.startSynchronous();
            }
        }
    }
}
