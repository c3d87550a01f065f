/*
 * Fetches every photo of one album from FreePrintsAPI on an AsyncTask, page by page, and hands
 * them to one registered listener as a map keyed by photo id. getInstance lazily creates a single
 * shared loader. Each getPhotos call cancels the previous task and clears the shared map, and a
 * cancelled AsyncTask does not run onPostExecute, so only the latest task's results reach the
 * listener. The listener gets the shared map itself, which the next getPhotos call clears, so it
 * must copy anything it keeps.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.os.AsyncTask;

import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PhotoLoader class. Loads the photos of one album.
 */
public class PhotoLoader {

    private static final String TAG = "d";

    private static PhotoLoader instance;

    /**
     * Only one listener exists; setPhotosListener replaces it, and while it is null the loaded
     * photos are not delivered.
     */
    private PhotosLoadedListener listener;

    private AsyncTask<String, Photo, ArrayList<Photo>> loadTask = null;

    /**
     * The same map instance is passed to the listener on every load.
     */
    private HashMap<String, Photo> photosById = new HashMap<String, Photo>();

    private PhotoLoader() {
    }

    public interface PhotosLoadedListener {
        void OnSuccessGetPhotos(HashMap<String, Photo> photos);
    }

    public static PhotoLoader getInstance() {
        if (instance == null) {
            instance = new PhotoLoader();
        }

        return instance;
    }

    public void getPhotos(final String albumId) {
        // A null or empty id only logs; the running task and the current map are left as they are.
        if (albumId == null || albumId.length() <= 0) {
            Logger2.logError(TAG, "getPhotos--->error! album_id==null!");
            return;
        }

        try {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
        // The map is emptied here and filled from the task's own results once loading ends,
        // then handed to the listener.
        photosById.clear();

        loadTask = new AsyncTask<String, Photo, ArrayList<Photo>>() {
            // Each task gets its own map, filled on the background thread; the shared map is
            // changed only in onPostExecute, on the UI thread.
            private final HashMap<String, Photo> loadedById = new HashMap<String, Photo>();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<Photo> doInBackground(String... params) {
                String albumid = albumId;
                if (albumid == null || albumid.length() == 0) {
                    publishProgress((Photo[]) null);
                    return null;
                }

                ArrayList<Photo> photos = new ArrayList<Photo>();
                // Requests pages of 1000 until one comes back short: with 1000 photos in the first
                // page, the size 1000 is at least from = 1000, so a second page is requested; if
                // it adds 250, the size 1250 is below 2000 and the loop ends. An empty or failed
                // page adds nothing, so the loop also ends.
                final int ONE_REQUEST = 1000;
                int from = 0;
                int limit = ONE_REQUEST;
                // Keep requesting pages while the last one came back full
                do {
                    loadPhotoPage(photos, albumid, from, limit);
                    from += ONE_REQUEST;
                } while (photos.size() >= from);

                // An empty album gives a null result, but onPostExecute still runs and the
                // listener receives an empty map.
                if (photos.size() > 0) {
                    return photos;
                }
                publishProgress((Photo[]) null);
                return null;
            }

            private void loadPhotoPage(ArrayList<Photo> photos, String albumid, int from, int limit) {
                HashMap<String, String> requesParams = new HashMap<String, String>();
                requesParams.put("album_id", albumid);
                requesParams.put("include_album", "0");
                requesParams.put("from", String.valueOf(from));
                requesParams.put("limit", String.valueOf(limit));

                // The request runs synchronously on the background thread; a null response adds no
                // photos, which ends the paging loop.
                JSONObject albumresult = FreePrintsAPI.getsInstance().getAlbumInfo(albumid, String.valueOf(from), String.valueOf(limit));

                if (albumresult == null) {
                    return;
                }

                JSONArray jsphotos = null;
                try {
                    // A response without a "photos" array ends this page, and so also the paging
                    // loop.
                    jsphotos = albumresult.getJSONArray("photos");
                } catch (Exception e) {
                    publishProgress((Photo[]) null);
                    return;
                }

                try {
                    // Each entry needs id, url, sizes.s.url, sizes.ms.url, height and width; the
                    // first missing key stops the rest of this page. Photos added before it are
                    // kept, and the short page ends the paging loop.
                    for (int i = 0; i < jsphotos.length(); i++) {
                        JSONObject jsphoto = jsphotos.getJSONObject(i);
                        String photo_id = jsphoto.getString("id");
                        Photo photo = new Photo();
                        photo.from = Source.FreePrints;
                        photo.id = photo_id;
                        photo.path = jsphoto.getString("url");
                        photo.thumbPath = jsphoto.getJSONObject("sizes")
                                .getJSONObject("s").getString("url");
                        photo.lowResPath = jsphoto.getJSONObject("sizes")
                                .getJSONObject("ms").getString("url");
                        photo.height = jsphoto.getInt("height");
                        photo.width = jsphoto.getInt("width");

                        photos.add(photo);
                        publishProgress(photo);

                        loadedById.put(photo_id, photo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Photo... values) {

            }

            @Override
            protected void onPostExecute(ArrayList<Photo> result) {
                super.onPostExecute(result);

                // The shared map's contents are replaced, not its reference, before the listener
                // is called.
                photosById.clear();
                photosById.putAll(loadedById);
                if (listener != null) {
                    listener.OnSuccessGetPhotos(photosById);
                }
            }
        };
        loadTask.execute();
    }

    public void setPhotosListener(PhotosLoadedListener listener) {
        this.listener = listener;
    }

}
