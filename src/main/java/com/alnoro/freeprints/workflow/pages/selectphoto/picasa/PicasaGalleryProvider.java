/*
 * Loads a signed-in user's cloud albums and the photos in each album for the photo selection
 * screen, paging through the photo library REST endpoints with the token from GoogleAPIProvider.
 * enumAlbums and enumPhotos either replay what cachedAlbums or cachedPhotos already hold straight
 * to the receiver, or start a background task after cancelling any earlier task of the same kind.
 * The album task publishes a local default album first, then each fetched album. When the token
 * cannot be refreshed, it signs out and asks the receiver to log in again, and retryTime and
 * isNoDatas carry that outcome into the next run. The photo task keeps JPEG and PNG images only,
 * adjusts the album count for skipped items, and streams each photo to the receiver as it is
 * parsed, while trackGA reports failures along the way.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.picasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AsyncTaskHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.planetart.fpes.R;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaGalleryProvider extends GoogleGalleryProvider {
    /**
     * The 'Z' is a quoted literal, so the zone suffix is matched as text rather than read;
     * SimpleDateFormat then interprets the time in the device's default time zone.
     */
    private static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Id of the locally built album that stands for the whole library; photo searches for it send
     * an empty albumId, and its count is never adjusted when items are skipped.
     */
    private static final String DEFAULT_ALBUM_ID = "Picasa-Default-AlbumId-ByRandom";
    private static final String DEFAULT_ALBUM_NAME_AUTO_BACKUP = "Auto Backup";
    /**
     * JSON field names of the API responses; getAlbums spells the same names as literals, so
     * renaming a key here does not change that method.
     */
    private static final String KEY_ALBUMS = "albums";
    private static final String KEY_ALBUM_COUNT = "mediaItemsCount";
    private static final String KEY_ALBUM_COVER_PATH = "coverPhotoBaseUrl";
    private static final String KEY_ALBUM_NAME = "title";
    private static final String KEY_ID = "id";
    private static final String KEY_NEXT_PAGE_TOKEN = "nextPageToken";
    private static final String KEY_PHOTO_BASE_URL = "baseUrl";
    private static final String KEY_PHOTO_CREATE_TIME = "creationTime";
    private static final String KEY_PHOTO_FILE_NAME = "filename";
    private static final String KEY_PHOTO_HEIGHT = "height";
    private static final String KEY_PHOTO_MEDIA_ITEMS = "mediaItems";
    private static final String KEY_PHOTO_META_DATA = "mediaMetadata";
    private static final String KEY_PHOTO_MIME_TYPE = "mimeType";
    private static final String KEY_PHOTO_WIDTH = "width";
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_PNG = "image/png";
    /** Where the photo library is served: the album list, and the photo searches. */
    public static String ALBUMS_HOST = "https://content-photoslibrary.googleapis.com";
    public static String SEARCH_HOST = "https://photoslibrary.googleapis.com";
    /**
     * Last album task started; enumAlbums cancels it before starting a new one, so only the newest
     * run is meant to be active.
     */
    private AsyncTask albumAsyncTask;
    /**
     * Set only at the end of a complete album enumeration; while it is non-null, enumAlbums
     * replays it instead of going to the network.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Outer key is the album id; the inner map is keyed by photo id (the sized path built in
     * getPhotos) and keeps fetch order, so a replay matches the original order and entries with
     * the same id collapse into one.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;
    /**
     * Last photo task started; enumPhotos cancels it before starting another, so switching albums
     * stops the previous fetch.
     */
    private AsyncTask photoAsyncTask;
    /**
     * Set when albums could not be loaded after the retry; onPostExecute then reports an empty
     * result through gotPhoto(null, null).
     */
    private boolean isNoDatas = false;
    /**
     * Counts failed token refreshes across runs: a run that fails to refresh raises it to 1, and
     * the next run with a bad token gives up, sets isNoDatas and resets it to 0.
     */
    private int retryTime = 0;

    /**
     * Sent as pageSize on every photo search page.
     */
    private int m_maxResults = 100;

    /**
     * Background enumeration of all albums: runs getAlbums page by page, streams each new album
     * through onProgressUpdate, and stores the full map in cachedAlbums.
     */
    private class EnumAlbumTask extends AsyncTask<Void, Album, ArrayList<Album>> {

        /**
         * Fetches one page of up to 50 albums into output, keyed by id, and returns the next page
         * token. A null or empty return ends the caller's paging loop; null comes back when there
         * is no response or no albums array.
         */
        private String getAlbums(LinkedHashMap<String, Album> output, String nextPageToken) {
            JSONObject response = null;
            try {
                // The fields parameter trims each album to id, title, count and cover URL, plus
                // the page token.
                String url = TextUtils.concat(TextUtils.concat(ALBUMS_HOST + "/v1/albums?access_token=", GoogleAPIProvider.getInstance().getUserToken(), "&pageSize=50").toString(), "&fields=albums(coverPhotoBaseUrl,id,mediaItemsCount,title),nextPageToken").toString();
                // The first page is requested with an empty token, so no pageToken parameter is
                // added.
                if (!TextUtils.isEmpty(nextPageToken)) {
                    url = TextUtils.concat(url, "&pageToken=", nextPageToken).toString();
                }
                response = HttpHelper.get(url.toString());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                trackGA("getAlbums", AndroidUtils.getExceptionLocationInfo(e));
            }

            if (response == null) {
                trackGA("getAlbums", "json==null!");
                return null;
            }
            JSONArray albums;
            String strNextPageToken;
            try {
                albums = response.optJSONArray("albums");
                // optString yields an empty string when the key is absent, so the last page
                // returns empty and stops the loop.
                strNextPageToken = response.optString("nextPageToken");
                if (albums == null) {
                    return null;
                }
            } catch (Exception err) {
                ThrowableExtension.printStackTrace(err);
                trackGA("getAlbums", AndroidUtils.getExceptionLocationInfo(err));
                return nextPageToken;
            }
            try {
                for (int i = 0; i < albums.length(); i++) {
                    try {
                        String str;
                        JSONObject jsonAlbums = albums.getJSONObject(i);
                        String strId = jsonAlbums.getString("id");
                        // An id already present is not rebuilt; only its count is raised by one.
                        Album item = output.get(strId);
                        if (item == null) {
                            item = new Album();
                            item.from = Source.Picasa;
                            item.id = strId;
                            String strName = jsonAlbums.getString("title");
                            // An album titled "Auto Backup", in any letter case, is shown under
                            // the localized photos text and flagged as the auto backup album.
                            if (!TextUtils.isEmpty(strName) && strName.equalsIgnoreCase("Auto Backup")) {
                                str = RegionConfig.getString(R.string.TXT_PHOTOS);
                                item.isAutoBackupOfGoogle = true;
                                strName = str;
                            }
                            item.name = strName;
                            // A null or absent count becomes 0; originalCount keeps this server
                            // value, since the photo task later changes count.
                            if (jsonAlbums.isNull("mediaItemsCount")) {
                                item.count = 0;
                            } else {
                                item.count = jsonAlbums.getInt("mediaItemsCount");
                            }
                            item.originalCount = item.count;
                            str = jsonAlbums.getString("coverPhotoBaseUrl");
                            item.thumbPath = str;
                            item.path = str;
                            // Each new album reaches the receiver before it is stored, so the list
                            // fills in as pages arrive.
                            publishProgress(item);
                            output.put(strId, item);
                        } else {
                            item.count++;
                        }
                    } catch (Exception e) {
                        ErrorReporter.error(e.getMessage());
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                trackGA("getAlbums", AndroidUtils.getExceptionLocationInfo(e));
                return strNextPageToken;
            }

            return strNextPageToken;
        }

        @Override
        protected ArrayList<Album> doInBackground(Void... params) {

            LinkedHashMap<String, Album> output = new LinkedHashMap<>();
            String albumToken, token;
            Album rootAlbum;

            // Without a signed-in user, the null progress tells the receiver the list is over, and
            // nothing is fetched.
            if (GoogleAPIProvider.getInstance().getUserId() == null) {
                publishProgress((Album[]) null);
                return null;
            }
            // The default album has a fixed count of 100, and its thumbnail is the saved "picture"
            // preference, or a built-in drawable URI when that preference is missing or empty.
            rootAlbum = new Album();
            rootAlbum.id = PicasaGalleryProvider.DEFAULT_ALBUM_ID;
            rootAlbum.count = 100;
            rootAlbum.name = RegionConfig.getString(R.string.TXT_PHOTOS);
            rootAlbum.from = Source.Picasa;
            albumToken = AppPreferences.instance().getString("picture", "drawable://2131231286");
            if (TextUtils.isEmpty(albumToken)) {
                albumToken = "drawable://2131231286";
            }
            rootAlbum.thumbPath = albumToken;
            rootAlbum.path = albumToken;
            // The default album is delivered before any network call, so the receiver shows it
            // even when fetching fails.
            publishProgress(new Album[]{rootAlbum});
            output.put(rootAlbum.id, rootAlbum);
            // With an invalid token, a refresh is tried once per run. If it fails, retryTime
            // becomes 1 and sign-out plus relogin are posted. If the token is still invalid on the
            // next run, that run stops and sets isNoDatas.
            if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                if (PicasaGalleryProvider.this.retryTime >= 1) {
                    PicasaGalleryProvider.this.isNoDatas = true;
                    PicasaGalleryProvider.this.retryTime = 0;
                    return null;
                }
                if (!GoogleAPIProvider.getInstance().refreshToken()) {
                    PicasaGalleryProvider.this.retryTime++;
                    // Posted to the main thread, where the receiver's other calls are made,
                    // because this method runs on a background thread.
                    PurpleRainApp.getLastInstance().postInMainQuery(() -> {
                        GoogleAPIProvider.signout();
                        if (!(receiver == null || receiver.get() == null)) {
                            receiver.get().relogin();
                        }
                    });
                    return null;
                }
            }
            token = getAlbums(output, "");
            // A non-empty token means more pages remain after the first.
            boolean fetchMore = !TextUtils.isEmpty(token);
            // Only the default album is present: refresh the token and fetch again from the first page
            if (output.size() == 1) {
                // Same single-retry rule as for an invalid token: a second empty run sets
                // isNoDatas instead of refreshing again.
                if (PicasaGalleryProvider.this.retryTime >= 1) {
                    PicasaGalleryProvider.this.isNoDatas = true;
                    PicasaGalleryProvider.this.retryTime = 0;
                    return null;
                } else if (!GoogleAPIProvider.getInstance().refreshToken()) {
                    PicasaGalleryProvider.this.retryTime++;
                    PurpleRainApp.getLastInstance().postInMainQuery(() -> {
                        GoogleAPIProvider.signout();
                        if (!(receiver == null || receiver.get() == null)) {
                            receiver.get().relogin();
                        }
                    });
                    return null;
                } else {
                    // After a successful refresh, paging restarts from the first page; output then
                    // still holds only the default album, so no album is counted twice.
                    token = "";
                    fetchMore = true;
                }
            }
            // Keeps calling getAlbums until it returns null or an empty token.
            if (fetchMore) {
                do {
                    token = getAlbums(output, token);
                } while (!TextUtils.isEmpty(token));
            }
            if (output.size() <= 0) {
                PicasaGalleryProvider.this.isNoDatas = true;
                return null;
            }
            // A null progress is the end-of-list signal, sent before the map is published to
            // cachedAlbums.
            publishProgress((Album[]) null);
            PicasaGalleryProvider.this.cachedAlbums = output;
            return null;
        }


        @Override
        protected void onPostExecute(ArrayList<Album> result) {
            super.onPostExecute(result);
            // When isNoDatas is set, the receiver first gets gotPhoto(null, null), then
            // finishGotAlbum with getRootAlbum(), which returns null.
            if (PicasaGalleryProvider.this.isNoDatas && (result == null || result.isEmpty())) {
                PicasaGalleryProvider.this.trackGA("enumAlbums--->onPostExecute", "result is null");
                if (!(receiver == null || receiver.get() == null)) {
                    receiver.get().gotPhoto(null,null);
                }
            }
            if (!(receiver == null || receiver.get() == null)) {
                receiver.get().finishGotAlbum(getRootAlbum());
            }
        }

        @Override
        protected void onProgressUpdate(Album... values) {
            // publishProgress((Album[]) null) arrives as a null array and is forwarded as
            // gotAlbum(null), the end marker.
            if (values == null) {
                if (!(receiver == null || receiver.get() == null)) {
                   receiver.get().gotAlbum(null);
                    return;
                }
            } else if (!(receiver == null || receiver.get() == null)) {
                receiver.get().gotAlbum(values[0]);
            }
        }
    }

    /**
     * Background enumeration of the photos of one album: pages through the search endpoint,
     * streams each accepted photo, and caches the result under the album id.
     */
    private class EnumPhotosTask extends AsyncTask<Void, Photo, ArrayList<Photo>> {
        private Album mAlbum;

        public EnumPhotosTask(Album album) {
            this.mAlbum = album;
        }

        /**
         * Posts one search page and appends the accepted photos to items. It returns the next page
         * token; a null or empty value ends the loop in doInBackground. When the request yields no
         * response, it also publishes a null progress so the receiver gets gotPhoto(album, null).
         */
        private String getPhotos(ArrayList<Photo> items, String nextPageToken, Album album) {
            if (items == null) {
                return null;
            }
            if (album == null) {
                return null;
            }
            String url = TextUtils.concat(SEARCH_HOST + "/v1/mediaItems:search?access_token=", GoogleAPIProvider.getInstance().getUserToken()).toString();
            JSONObject input = null;

            try {
                long t1 = System.currentTimeMillis();
                HashMap<String, String> params = new HashMap<>(2);
                // The first call passes an empty token.
                params.put("pageToken", nextPageToken);
                // The default album's local id is never sent; an empty albumId goes in its place.
                params.put("albumId", TextUtils.equals(album.id, PicasaGalleryProvider.DEFAULT_ALBUM_ID) ? "" : album.id);
                params.put("pageSize", String.valueOf(PicasaGalleryProvider.this.m_maxResults));
                params.put("fields", "mediaItems(baseUrl,id,filename,mediaMetadata(creationTime,height,width),mimeType),nextPageToken");
                input = HttpHelper.ask(url, params);
                long t2 = System.currentTimeMillis();
                ErrorReporter.log("Picasa asking photos time: " + String.valueOf(t2 - t1));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                trackGA("getPhotos", AndroidUtils.getExceptionLocationInfo(e));
            }
            if (input == null) {
                publishProgress((Photo[]) null);
                trackGA("getPhotos", "json==null!");
                return null;
            }
            JSONArray output = null;
            String strNextPageToken = nextPageToken;
            try {
               output = input.optJSONArray("mediaItems");
                strNextPageToken = input.optString("nextPageToken");
            } catch (Exception e2) {
                try {
                    publishProgress((Photo[]) null);
                    trackGA("getPhotos", AndroidUtils.getExceptionLocationInfo(e2));
                } catch (Exception e3) {
                    ThrowableExtension.printStackTrace(e3);
                    trackGA("getPhotos", AndroidUtils.getExceptionLocationInfo(e3));
                    return strNextPageToken;
                }
            }
            try {
                // A page without mediaItems still returns its token, so paging goes on to the next
                // page.
                if (output == null) {
                    return strNextPageToken;
                }
                for (int i = 0; i < output.length(); i++) {
                    try {
                        JSONObject item = output.getJSONObject(i);
                        // An item without a mimeType is skipped, and a real album's count drops by
                        // one so it matches what is shown.
                        if (item.isNull("mimeType")) {
                            if (!TextUtils.equals(album.id, PicasaGalleryProvider.DEFAULT_ALBUM_ID)) {
                                album.count--;
                            }
                        } else {
                            String id = item.getString("id");
                            String mimeType = item.getString("mimeType");
                            if (mimeType.contains("image")) {
                                // Filtering: when isNoPNG() is true, PNGs are dropped; of the
                                // remaining types, only PNG and JPEG are kept. For example,
                                // "image/gif" passes the "image" check but fails the PNG/JPEG
                                // check, so it is tracked and, in a real album, lowers the count.
                                if (!isNoPNG() || !mimeType.equalsIgnoreCase(PicasaGalleryProvider.MIME_TYPE_PNG)) {
                                    if (mimeType.equalsIgnoreCase(PicasaGalleryProvider.MIME_TYPE_PNG) || mimeType.equalsIgnoreCase(PicasaGalleryProvider.MIME_TYPE_JPEG)) {
                                        JSONObject metaData = item.getJSONObject(PicasaGalleryProvider.KEY_PHOTO_META_DATA);
                                        Photo photo = new Photo();
                                        photo.from = Source.Picasa;
                                        photo.id = id;
                                        photo.name = item.getString(PicasaGalleryProvider.KEY_PHOTO_FILE_NAME);
                                        photo.height = metaData.getInt(PicasaGalleryProvider.KEY_PHOTO_HEIGHT);
                                        photo.width = metaData.getInt(PicasaGalleryProvider.KEY_PHOTO_WIDTH);
                                        // The full-size path is the base URL plus the size suffix;
                                        // for width 4000 and height 3000, the suffix is
                                        // "=w4000-h3000". This path then replaces the API id as
                                        // photo.id, so cache keys depend on it.
                                        photo.path = TextUtils.concat(item.getString(PicasaGalleryProvider.KEY_PHOTO_BASE_URL), "=w", Integer.toString(photo.width), "-", "h", Integer.toString(photo.height)).toString();
                                        photo.id = photo.path;
                                        if (photo.path.endsWith(".heic")
                                                || photo.path.endsWith(".HEIC")) {
                                            trackGA("getPhotos", "mimeType = image/heic : " + photo.path);
                                            if (!TextUtils.equals(album.id, PicasaGalleryProvider.DEFAULT_ALBUM_ID)) {
                                                album.count--;
                                            }
                                        } else {
                                            CharSequence[] charSequenceArr = new CharSequence[2];
                                            charSequenceArr[0] = item.getString(PicasaGalleryProvider.KEY_PHOTO_BASE_URL);
                                            // The thumbnail and low resolution copies use fixed
                                            // bounding sizes of 256 and 800 on the same base URL.
                                            charSequenceArr[1] = "=w256-h256";
                                            photo.thumbPath = TextUtils.concat(charSequenceArr).toString();
                                            photo.lowResPath = TextUtils.concat(item.getString(PicasaGalleryProvider.KEY_PHOTO_BASE_URL), "=w800-h800").toString();
                                            String timeJson = metaData.getString(PicasaGalleryProvider.KEY_PHOTO_CREATE_TIME);
                                            if (!TextUtils.isEmpty(timeJson)) {
                                                try {
                                                    // If parsing fails, timestamp keeps its prior value
                                                    // and the error is tracked.
                                                    photo.timestamp = new SimpleDateFormat(PicasaGalleryProvider.DATE_FORMAT_ISO8601, Locale.getDefault()).parse(timeJson).getTime();
                                                } catch (ParseException e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                    trackGA("getPhotos", AndroidUtils.getExceptionLocationInfo(e));
                                                }
                                            }
                                            // Each accepted photo raises album.count by one before
                                            // it is appended and streamed.
                                            album.count++;
                                            items.add(photo);
                                            publishProgress(new Photo[]{photo});
                                        }
                                    } else {
                                        trackGA("getPhotos", "mimeType != image/png && image/jpeg : " + mimeType);
                                        if (!TextUtils.equals(album.id, PicasaGalleryProvider.DEFAULT_ALBUM_ID)) {
                                            album.count--;
                                        }
                                    }
                                } else {
                                    trackGA("getPhotos", "mimeType = image/png : " + mimeType);
                                    if (!TextUtils.equals(album.id, PicasaGalleryProvider.DEFAULT_ALBUM_ID)) {
                                        album.count--;
                                    }
                                }
                            } else {
                                trackGA("getPhotos", "mimeType = image : " + mimeType);
                                if (!TextUtils.equals(album.id, PicasaGalleryProvider.DEFAULT_ALBUM_ID)) {
                                    album.count--;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        trackGA("getPhotos", AndroidUtils.getExceptionLocationInfo(e));
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                trackGA("getPhotos", AndroidUtils.getExceptionLocationInfo(e));
            }
            return strNextPageToken;

        }

        @Override
        protected ArrayList<Photo> doInBackground(Void... params) {
            if (GoogleAPIProvider.getInstance().getUserId() == null) {
                publishProgress((Photo[]) null);
                return null;
            }
            ArrayList<Photo> photos = new ArrayList<>();
            String nextPageToken = "";
            do {
                // Paging ends when getPhotos returns null or an empty token.
                nextPageToken = getPhotos(photos, nextPageToken, this.mAlbum);
            } while (!TextUtils.isEmpty(nextPageToken));
            // An empty result is not cached, so the next enumPhotos for this album fetches again.
            if (photos.size() <= 0) {
                return photos;
            }
            if (PicasaGalleryProvider.this.cachedPhotos == null) {
                PicasaGalleryProvider.this.cachedPhotos = new HashMap<>();
            }
            LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<>();
            for (int i = 0; i < photos.size(); i++) {
                photoMap.put(photos.get(i).id, photos.get(i));
            }
            if (photos.size() > 0) {
                this.mAlbum._hasPhotos = true;
            }
            // Overwrites any earlier entry for this album id, which is how a refresh replaces
            // stale data.
            PicasaGalleryProvider.this.cachedPhotos.put(this.mAlbum.id, photoMap);
            return photos;
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.isEmpty()) {
                    PicasaGalleryProvider.this.trackGA("enumPhotos--->onPostExecute", "result is null");
                    if (!(receiver == null || receiver.get() == null)) {
                        receiver.get().gotPhoto(null, null);
                    }
                }
                Logger2.logDebug("Picasa", "getPhotos--->photo total count = " + result.size());
                if (!(receiver == null || receiver.get() == null)) {
                    receiver.get().finishGotAlbum(this.mAlbum);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if (values == null) {
                if (!(receiver == null || receiver.get() == null)) {
                    receiver.get().gotPhoto(this.mAlbum, null);
                    return;
                }
            } else if (!(receiver == null || receiver.get() == null)) {
                receiver.get().gotPhoto(this.mAlbum, values[0]);
            }
        }
    }

    /**
     * The base class keeps the receiver; receiver.get() may return null, so every call here checks
     * it first.
     */
    public PicasaGalleryProvider(SelectPhotoFragmentBase receiver) {
        super(receiver);
    }

    @Override
    public boolean enumAlbums() {
        if (this.cachedAlbums != null) {
            Iterator it = this.cachedAlbums.keySet().iterator();
            while (it.hasNext()) {
                Album album = this.cachedAlbums.get((String) it.next());
                if (!(this.receiver == null || this.receiver.get() == null)) {
                    this.receiver.get().gotAlbum(album);
                }
            }
            if (!(this.receiver == null || this.receiver.get() == null)) {
                this.receiver.get().gotAlbum(null);
                this.receiver.get().finishGotAlbum(null);
            }
            return true;
        }
        if (this.albumAsyncTask != null) {
            this.albumAsyncTask.cancel(true);
        }
        this.albumAsyncTask = new EnumAlbumTask();
        AsyncTaskHelper.execute(this.albumAsyncTask, new Void[]{null});
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean enumPhotos(Album album, boolean refresh) {
        if (!refresh && this.cachedPhotos != null && this.cachedPhotos.containsKey(album.id)) {
            ArrayList<Photo> output = new ArrayList<>();
            Iterator it = ((LinkedHashMap) this.cachedPhotos.get(album.id)).keySet().iterator();
            while (it.hasNext()) {
                Photo item = (Photo) ((LinkedHashMap) this.cachedPhotos.get(album.id)).get((String) it.next());
                if (!(this.receiver == null || this.receiver.get() == null)) {
                    this.receiver.get().gotPhoto(album, item);
                }
            }
            if (!(this.receiver == null || this.receiver.get() == null)) {
                this.receiver.get().gotPhoto(album, null);
                this.receiver.get().finishGotAlbum(album);
            }
            return true;
        }
        if (!(this.receiver == null || this.receiver.get() == null)) {
            this.receiver.get().refreshGrid();
            this.receiver.get().finishGotAlbum(null);
        }
        if (this.photoAsyncTask != null) {
            this.photoAsyncTask.cancel(true);
        }
        this.photoAsyncTask = new EnumPhotosTask(album);
        AsyncTaskHelper.execute(this.photoAsyncTask, new Void[]{null});
        return false;
    }

    @Override
    public Album getRootAlbum() {
        return null;
    }

    @Override
    public void release() {

    }

    /**
     * Sorts photos newest first and groups them under the local date title from
     * LocalGalleryProvider. Each group's photos are then sent to the receiver, with groups taken
     * in the order their titles first appear, which after sorting is newest date first.
     */
    private void popupPhotoBaseOnDate(ArrayList<Photo> photos, Album album) {
        HashMap<String, ArrayList<Photo>> tmpMap = new HashMap<>();
        ArrayList<String> dateTitles = new ArrayList<>();
        if (photos.size() > 0) {
            // Descending by timestamp; equal timestamps compare as 0, so their relative order is
            // left to the sort.
            Collections.sort(photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo a, Photo b) {
                    if (a.timestamp > b.timestamp) {
                        return -1;
                    }
                    if (a.timestamp == b.timestamp) {
                        return 0;
                    }
                    return 1;
                }
            });
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);
                // The timestamp in milliseconds is wrapped in a java.sql.Date, which is a
                // java.util.Date subclass, to get its day title.
                String timestampkey = LocalGalleryProvider.getFormattedDateOnLocal(new Date(photo.timestamp)).get("dateTitle");
                if (tmpMap.containsKey(timestampkey)) {
                    ((ArrayList) tmpMap.get(timestampkey)).add(photo);
                } else {
                    ArrayList<Photo> tmpPhotos = new ArrayList<>();
                    tmpPhotos.add(photo);
                    tmpMap.put(timestampkey, tmpPhotos);
                    dateTitles.add(timestampkey);
                }
            }
            for (int i = 0; i < dateTitles.size(); i++) {
                Photo item = new Photo();
                item.from = Source.Picasa;
                item.id = dateTitles.get(i);
                item.isDateTile = true;
                item.dateTitle = dateTitles.get(i);
                // The header item copies handleTitle and timestamp from the first, newest photo of
                // its group.
                item.handleTitle = ((Photo) ((ArrayList) tmpMap.get(dateTitles.get(i))).get(0)).handleTitle;
                item.timestamp = ((Photo) ((ArrayList) tmpMap.get(dateTitles.get(i))).get(0)).timestamp;
                Iterator it = ((ArrayList) tmpMap.get(dateTitles.get(i))).iterator();
                while (it.hasNext()) {
                    Photo tmpPhoto = (Photo) it.next();
                    if (!(this.receiver == null || this.receiver.get() == null)) {
                        this.receiver.get().gotPhoto(album, tmpPhoto);
                    }
                }
            }
        }
    }

    /**
     * Sends an event under the "Picasa" category with a value of 1, and a label holding the cart
     * guid, install id and message. Any exception is only printed, so tracking never interrupts a
     * fetch.
     */
    private void trackGA(String event, String label) {
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Picasa",event, "cart = " + Cart.getInstance().getGuid() + ", account = " + ServerUrls.getInstallID() + ", msg = " + label, Long.valueOf(1L));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
