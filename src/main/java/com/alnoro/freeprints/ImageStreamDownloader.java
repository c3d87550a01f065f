package com.alnoro.freeprints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.SharedPrefsWrapper;
import com.alnoro.freeprints.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive.IHttpErrorReciever;
import com.alnoro.freeprints.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Universal Image Loader downloader that adds Dropbox, cloud-drive and
 * "verizonhumbnail:"/"verizonlowresolution:" schemes on top of the standard ones.
 */
public class ImageStreamDownloader implements ImageDownloader {

    private static final Random random = new Random();
    DbxClientV2 dropboxClient;

    private boolean httpErrorOccurred = false;

    protected final Context context;
    protected final int connectTimeout;
    protected final int readTimeout;

    /**
     * Keeps the application context so no activity is held. Timeouts are 5 s to connect and 20 s
     * to read.
     */
    public ImageStreamDownloader(Context context) {
        this.context = context.getApplicationContext();
        this.connectTimeout = 5000;
        this.readTimeout = 20000;
    }

    private DbxClientV2 getDropboxClient() {
        return DropboxGalleryProvider.DropboxClientFactory.getClient();
    }

    /**
     * Up to 5 attempts. The error callback sleeps and flags a retry. A 401 does neither, so that
     * attempt's stream is returned at once. After 5 flagged attempts, or without a token, the
     * result is null.
     */
    private InputStream downloadCloudDriveNode(String nodeId) {
        SharedPrefsWrapper prefs = new SharedPrefsWrapper("clouddrive_pref");
        String authzToken = prefs.getString("authztoken", "");
        String baseUrl = prefs.getString("url_content", "");
        if (null == authzToken || authzToken.isEmpty()) {
            Logger2.e("PurpleRainImageDownloader", "requestGetNode--->authzToken is error!");
            return null;
        }

        for (int i = 1; i <= 5; ++i) {
            String url = baseUrl + "nodes/" + nodeId + "/content?viewBox=720";
            Logger2.e("download_clouddrive", "url = " + url);
            int finalI = i;
            InputStream in = HttpHelper.download_clouddrive(url, authzToken, new IHttpErrorReciever() {
                @Override
                public void OnHttpError(int errorCode, String message) {
                    Logger2.e("download_clouddrive", finalI + " OnHttpError--->errorCode = " + errorCode);
                    if (errorCode == 401) {
                        return;
                    }
                    sleepBeforeRetry();
                    httpErrorOccurred = true;
                }
            });
            if (!httpErrorOccurred) {
                return in;
            }
            httpErrorOccurred = false;
        }
        return null;
    }

    private void sleepBeforeRetry() {
        // Wait a bit before retrying
        try {
            // 600 plus 0–399 gives a delay of 600–999 ms, spreading out retries.
            long delay = 600 + random.nextInt(400);
            Logger2.d("PurpleRainImageDownloader", "Sleeping for " + delay + " ms before retry");
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected HttpURLConnection createConnection(String url) throws IOException {
        // Characters in the allowed set stay as they are, which keeps the URL structure and
        // existing %-escapes intact. For example, "%20" is not re-encoded to "%2520".
        String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        switch (ImageDownloader.Scheme.ofUri(imageUri)) {
            case HTTP:
            case HTTPS:
                return getStreamFromNetwork(imageUri, extra);
            case FILE:
                return getStreamFromFile(imageUri, extra);
            case CONTENT:
                return getStreamFromContent(imageUri, extra);
            case ASSETS:
                return getStreamFromAssets(imageUri, extra);
            case DRAWABLE:
                return getStreamFromDrawable(imageUri, extra);
            default:
                return getStreamFromOtherSource(imageUri, extra);
        }
    }

    /**
     * Retrieves {@link InputStream} of image by URI (image is located in assets of application).
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object which was passed to {@link ImageDownloader#getStream(String, Object)}; can be
     *                 null
     * @return {@link InputStream} of image
     * @throws IOException if some I/O error occurs
     */
    protected InputStream getStreamFromAssets(String imageUri, Object extra) throws IOException {
        String filePath = ImageDownloader.Scheme.ASSETS.crop(imageUri);
        return context.getAssets().open(filePath);
    }

    /**
     * Retrieves {@link InputStream} of image by URI (image is located in content provider).
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object which was passed to {@link ImageDownloader#getStream(String, Object)}; can be
     *                 null
     * @return {@link InputStream} of image
     * @throws FileNotFoundException if the provided URI could not be opened
     */
    protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(Uri.parse(imageUri));
    }

    /**
     * Retrieves {@link InputStream} of image by URI (image is accessed using resource id).
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object which was passed to {@link ImageDownloader#getStream(String, Object)}; can be
     *                 null
     * @return {@link InputStream} of image
     */
    protected InputStream getStreamFromDrawable(String imageUri, Object extra) {
        // Drawable URIs carry a numeric resource id. The drawable must be a BitmapDrawable, or the
        // cast throws.
        int drawableId = Integer.parseInt(ImageDownloader.Scheme.DRAWABLE.crop(imageUri));
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(drawableId);
        Bitmap bitmap = bitmapDrawable.getBitmap();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * Retrieves {@link InputStream} of image by URI (image is located on the local file system or SD card).
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object which was passed to {@link ImageDownloader#getStream(String, Object)}; can be
     *                 null
     * @return {@link InputStream} of image
     * @throws IOException if some I/O error occurs reading from file system
     */
    protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
        String filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
        return new BufferedInputStream(new FileInputStream(filePath), 32 * 1024);
    }

    /**
     * Retrieves {@link InputStream} of image by URI (image is located on remote server).
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object which was passed to {@link ImageDownloader#getStream(String, Object)}; can be
     *                 null
     * @return {@link InputStream} of image
     * @throws IOException if some I/O error occurs downloading the image
     */
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        HttpURLConnection conn = createConnection(imageUri);

        int redirectCount = 0;
        // Follows up to 5 redirects using each Location header. If the sixth response is still
        // 3xx, its stream is returned as is.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
            conn = createConnection(conn.getHeaderField("Location"));
            redirectCount++;
        }

        return new BufferedInputStream(conn.getInputStream(), 32 * 1024);
    }

    /**
     * Retrieves {@link InputStream} of image by URI from other source: Dropbox, cloud drive and
     * Verizon thumbnails, otherwise a local file.
     *
     * @param imageUri Image URI
     * @param extra    Auxiliary object which was passed to {@link ImageDownloader#getStream(String, Object)}; can be
     *                 null
     * @return {@link InputStream} of image
     * @throws IOException if some I/O error occurs downloading the image
     */
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        String filePath = "";
        // The custom prefixes contain one literal backslash. For example,
        // "dropboxthumbnail:\id:abc/thumb-1" gives file id "id:abc". Without "/thumb-", indexOf
        // returns -1 and substring throws.
        if (imageUri.startsWith("dropboxthumbnail:\\")) {
            String fileId = imageUri.replace("dropboxthumbnail:\\", "");
            fileId = fileId.substring(0, fileId.indexOf("/thumb-"));
            if (null == dropboxClient) dropboxClient = getDropboxClient();
            try {
                InputStream myStream = dropboxClient.files()
                        .getThumbnailBuilder(fileId)
                        .withSize(ThumbnailSize.W640H480)
                        .start()
                        .getInputStream();
                return myStream;
            } catch (Exception e) {
                // On failure, control falls through to the final read with an empty path, which
                // throws FileNotFoundException.
                e.printStackTrace();
            }

        } else if (imageUri.startsWith("clouddrivethumbnail:\\")) {
            String nodeId = imageUri.replace("clouddrivethumbnail:\\", "");
            // The node id is the text before the first '.', so "clouddrivethumbnail:\abc.jpg"
            // gives "abc".
            nodeId = nodeId.substring(0, nodeId.indexOf('.'));
            InputStream in = downloadCloudDriveNode(nodeId);
            // A null download result is still wrapped, and the failure then surfaces as an
            // IOException on the first read.
            return new BufferedInputStream(in, 32 * 1024);

        } else if (imageUri.startsWith("verizonhumbnail:\\thumb-")) {
            String params = imageUri.replace("verizonhumbnail:\\thumb-", "");

            // Expects "width#height#id" after the prefix, so "640#480#xyz" gives 640, 480 and
            // "xyz". Any other part count returns null, and non-numeric sizes throw
            // NumberFormatException.
            String[] PARAMS = params.split("#");
            if (PARAMS.length != 3) return null;

            int width = Integer.valueOf(PARAMS[0]);
            int height = Integer.valueOf(PARAMS[1]);
            String thumbId = PARAMS[2];
            String hash = HashUtils.getStringHash(thumbId);

            // Hashing the id gives each thumbnail one cache file, reused across calls.
            String filePathForVerizon = context.getCacheDir().getAbsolutePath() + "/thumbnailverizon-" + hash;
            File file = new File(filePathForVerizon);
            // Files of 50 bytes or less are treated as failed downloads and fetched again.
            if (file.exists() && file.length() <= 50L) {
                file.delete();
                file = new File(filePathForVerizon);
            }
            if (!file.exists() || file.length() <= 50L) {
                try (FileOutputStream fos = new FileOutputStream (filePathForVerizon)) {
                    com.briretec.cloud.sdk.CloudApi cloudApi = VerizonGalleryProvider.getCloudAPIMagager();
                    if(cloudApi.hasAuthorization((PurpleRainApp.getLastInstance().getApplicationContext()))) {
                        // A zero width or height uses the overload without a size.
                        if (width != 0 && height != 0) {
                            cloudApi.getThumbnailToStream(PurpleRainApp.getLastInstance().getApplicationContext(), thumbId, fos, width, height);
                        } else {
                            cloudApi.getThumbnailToStream(PurpleRainApp.getLastInstance().getApplicationContext(), thumbId, fos);
                        }
                    } else {
                        // Opening fos already created an empty file. It is removed so the open
                        // below throws FileNotFoundException instead of returning an empty image.
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    if (file.exists()) {
                        file.delete();
                    }
                }

            }

            InputStream ins = new FileInputStream(filePathForVerizon);
            return new BufferedInputStream(ins, 32 * 1024);

        } else if (imageUri.startsWith("verizonlowresolution:\\low-")) {
            String params = imageUri.replace("verizonlowresolution:\\low-", "");

            String[] PARAMS = params.split("#");
            if (PARAMS.length != 3) return null;

            int width = Integer.valueOf(PARAMS[0]);
            int height = Integer.valueOf(PARAMS[1]);
            String thumbId = PARAMS[2];
            String hash = HashUtils.getStringHash(thumbId);
            String filePathForVerizon = context.getCacheDir().getAbsolutePath() + "/lowresverizon-" + hash;
            File file = new File(filePathForVerizon);
            if (file.exists() && file.length() <= 50L) {
                file.delete();
                file = new File(filePathForVerizon);
            }
            // Equivalent to the thumbnail check, because small files were just deleted.
            if (!file.exists()) {
                try (FileOutputStream fos = new FileOutputStream (filePathForVerizon)) {
                    com.briretec.cloud.sdk.CloudApi cloudApi = VerizonGalleryProvider.getCloudAPIMagager();

                    if(cloudApi.hasAuthorization((PurpleRainApp.getLastInstance().getApplicationContext()))) {
                        if (width != 0 && height != 0) {
                            cloudApi.getThumbnailToStream(PurpleRainApp.getLastInstance().getApplicationContext(), thumbId, fos, width, height);
                        } else {
                            cloudApi.getThumbnailToStream(PurpleRainApp.getLastInstance().getApplicationContext(), thumbId, fos);
                        }

                    } else {
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                } catch (Exception e) {
                    if (file.exists()) {
                        file.delete();
                    }
                }

            }

            InputStream ins = new FileInputStream(filePathForVerizon);
            return new BufferedInputStream(ins, 32 * 1024);

        } else {
            // Any other URI is read as a local file through the file scheme's crop.
            filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
        }
        return new BufferedInputStream(new FileInputStream(filePath), 32 * 1024);
    }
}
