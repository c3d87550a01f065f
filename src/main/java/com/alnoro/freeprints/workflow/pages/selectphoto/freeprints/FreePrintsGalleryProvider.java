/*
 * Supplies a FreePrints account's albums and photos to a gallery receiver. Repeat requests are
 * answered from in-memory caches, and other requests fetch pages from the server on background
 * AsyncTasks. Items reach the receiver one at a time through gotAlbum and gotPhoto: a null item
 * marks the end of a listing, and finishGotAlbum closes it. An album supplied locally through
 * setFakeAlbum is listed first and served from its own photo map. The receiver is held weakly, so
 * each callback first checks that it still exists and otherwise drops the result.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.freeprints;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreePrintsGalleryProvider extends BaseGalleryProvider {

    /**
     * Passed to startActivityForResult in login, so the hosting activity can recognise the sign-in
     * result in onActivityResult.
     */
    public static final int REQUEST_CODE_FP_LOGIN = 101;

    /**
     * Optional. It is told about failed photo page requests with the server's title and message,
     * or with two nulls when no response came back.
     */
    private OrderActionHelper.ErrorCallback callBack = null;
    /**
     * Maps album id to album in listing order, with the fake album first. It is set only after a
     * background listing finds at least one album; from then on enumAlbums answers from it without
     * the network.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Maps album id to that album's photos, keyed by photo id. Each successful photo fetch
     * replaces the whole map with one holding a single album.
     */
    private HashMap<String, LinkedHashMap<String,Photo>> cachedPhotos;
    /**
     * Weak so the provider does not keep the receiver alive.
     */
    private WeakReference<IGalleryReceiver> receiver;

    public Album fakeAlbum = null;
    private LinkedHashMap<String, Photo> fakePhotos;


    public FreePrintsGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
    }

    public FreePrintsGalleryProvider(IGalleryReceiver receiver, OrderActionHelper.ErrorCallback callBack) {
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
        this.callBack = callBack;
    }

    @Override
    public boolean didLogin() {
        // Any non-null session key counts as logged in, even an empty one.
        String token = Account.getSessionKey();
        return token != null;
    }

    @Override
    public void pageFinished(String url) {
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    @Override
    public boolean enumAlbums() {
        // Try to retrieve cached results
        if (cachedAlbums != null) {
            // Replays in insertion order, then sends the same null album and finishGotAlbum(null)
            // that a fresh listing ends with. Returning true tells the caller the results were
            // delivered synchronously.
            Iterator<String> it = cachedAlbums.keySet().iterator();
            while (it.hasNext()) {
                Album cached = cachedAlbums.get(it.next());
                if (receiver != null && receiver.get() != null){
                    receiver.get().gotAlbum(cached);
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }
            return true;
        }

        // Async task to enum albums
        EnumAlbumsTask task = new EnumAlbumsTask();
        // Returning false means results will arrive later through EnumAlbumsTask.
        task.execute();
        return false;
    }

    @Override
    public boolean enumPhotos(Album album, boolean forcedRefresh) {
        // album must be non-null. Seeding the cache with the fake photos serves the fake album
        // locally, unless forcedRefresh is set; then its id goes to the server like any other
        // album's.
        if(fakeAlbum != null && album.id.equals(fakeAlbum.id)){
            if(cachedPhotos == null)
                cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
            if(!cachedPhotos.containsKey(fakeAlbum.id))
                cachedPhotos.put(fakeAlbum.id, fakePhotos);
        }

        // Try to retrieve cached results
        if (!forcedRefresh && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
            Iterator<String> it = cachedPhotos.get(album.id).keySet().iterator();
            while (it.hasNext()) {
                Photo cached = cachedPhotos.get(album.id).get(it.next());
                if (receiver != null && receiver.get() != null){
                    receiver.get().gotPhoto(album, cached);
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(album, null);
                receiver.get().finishGotAlbum(album);
            }
            return true;
        }

        // Before a fetch, the grid is refreshed and finishGotAlbum(null) is sent; photos then
        // stream in from EnumPhotosTask.
        if (receiver != null && receiver.get() != null) {
            receiver.get().refreshGrid();
            receiver.get().finishGotAlbum(null);
        }
        EnumPhotosTask task = new EnumPhotosTask(album);
        task.execute();

        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public Album getRootAlbum() {
        return null;
    }

    @Override
    public void release() {
    }

    public void login() {
        try {
            if(receiver != null && receiver.get() != null){
                // Requires the receiver to be a Fragment attached to an activity. Otherwise the
                // cast or the call throws, the exception is reported below, and no sign-in screen
                // opens.
                Activity context = ((Fragment)receiver.get()).getActivity();
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);


                Intent intent = new Intent(context, SigninActivity.class);
                intent.putExtras(bundle);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                context.startActivityForResult(intent, REQUEST_CODE_FP_LOGIN);
                // Slides the sign-in screen in from the right.
                context.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
            }
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    /**
     * photos must be non-null. A repeated photo id keeps its first position but takes the later
     * photo.
     */
    public void setFakeAlbum(Album fakeAlbum, ArrayList<Photo> photos) {
        this.fakeAlbum = fakeAlbum;
        fakePhotos = new LinkedHashMap<String, Photo>();
        for (int i = 0; i < photos.size(); i++) {
            fakePhotos.put(photos.get(i).id, photos.get(i));
        }
    }

    // Async task for enumerate albums
    private class EnumAlbumsTask extends AsyncTask<String, Album, ArrayList<Album>> {

        @Override
        protected ArrayList<Album> doInBackground(String... params) {
            LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
            int from = 0;
            int limit = 100;

            // add fake album
            if(FreePrintsGalleryProvider.this.fakeAlbum != null){
                albums.put(FreePrintsGalleryProvider.this.fakeAlbum.id, FreePrintsGalleryProvider.this.fakeAlbum);
                publishProgress(FreePrintsGalleryProvider.this.fakeAlbum);
            }
            // Pages continue while every page so far was full. For example, a first page of 100
            // gives size 100 and from 100, so the loop goes on; a second page of 30 gives 130,
            // which is less than 200, so it stops. A failed page adds nothing and ends the loop.
            do{
                getAlbums(albums, from, limit);
                from += 100;
            }while(albums.size() >= from);

            // With no albums, only the end marker is sent and the cache stays null, so the next
            // enumAlbums tries the network again.
            if (albums.size() <= 0){
                publishProgress((Album)null);
                return null;
            }

            // End-of-list marker for the albums streamed so far.
            publishProgress((Album)null);

            cachedAlbums = albums;

            ArrayList<Album> albumsArray = new ArrayList<Album>();

            for(String key : albums.keySet()) {
                if (albums.get(key) != null)
                    albumsArray.add(albums.get(key));
            }

            return albumsArray;
        }

        private void  getAlbums(LinkedHashMap<String, Album> albums, int from, int limit) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("from", String.valueOf(from));
            params.put("limit", String.valueOf(limit));

            JSONObject jAlbums = FreePrintsAPI.getsInstance().getAlbumList(String.valueOf(from), String.valueOf(limit));
            if (jAlbums == null)
                return;

            // A response whose result is false or missing adds nothing from this page.
            if (!jAlbums.optBoolean("result")) {
                // error
                return;
            }

            try {
                JSONArray albumsJArr = jAlbums.getJSONArray("albums");

                for(int i = 0; i < albumsJArr.length(); i++) {
                    JSONObject jAlbum = albumsJArr.getJSONObject(i);
                    // Entries with a null or empty album_id are skipped.
                    if (!jAlbum.isNull("album_id")) {
                        String albumID = jAlbum.optString("album_id");
                        if (TextUtils.isEmpty(albumID))
                            continue;

                        Album album = albums.get(albumID);
                        // A repeated album id raises the existing count by one instead of reading
                        // its count field.
                        if(album != null) {
                            album.count++;
                        } else {
                            album = new Album();
                            album.from = Source.FreePrints;
                            album.id = albumID;
                            album.name = jAlbum.getString("name");
                            album.count = jAlbum.getInt("count");
                            // A missing name, count or cover size throws. The catch below then
                            // drops the rest of this page, and albums already added stay.
                            album.path = album.thumbPath = jAlbum.getJSONObject("cover").getJSONObject("sizes").getJSONObject("s").getString("url");
                            publishProgress(album);
                            albums.put(albumID, album);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Album... values) {
            // values is null only for publishProgress((Album[]) null). Passing (Album)null gives a
            // one-element array, which reaches gotAlbum(null) through values[0].
            if (values == null) {
                if (receiver != null && receiver.get() != null){
                    receiver.get().gotAlbum(null);
                }
            } else {
                if (receiver != null && receiver.get() != null){
                    receiver.get().gotAlbum(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Album> result) {
            if(result == null) {
                if (receiver != null && receiver.get() != null){
                    // A listing with no albums ends with gotPhoto(null, null) rather than
                    // finishGotAlbum.
                    receiver.get().gotPhoto(null, null);
                }
            } else {
                if (receiver != null && receiver.get() != null){
                    // getRootAlbum returns null here, so the receiver gets finishGotAlbum(null).
                    receiver.get().finishGotAlbum(getRootAlbum());
                }
            }
            super.onPostExecute(result);
        }
    }

    // Async task to enum photos in a folder
    private class EnumPhotosTask extends AsyncTask<String, Photo, ArrayList<Photo>> {
        private Album mAlbum;

        public EnumPhotosTask(Album album) {
            this.mAlbum = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(String... params) {
            int from = 0;
            int limit = 100;
            String albumID = mAlbum.id;

            // Without an id, only the end marker is sent. The null result means onPostExecute
            // sends no finishGotAlbum.
            if(albumID == null || albumID.length() == 0) {
                publishProgress((Photo)null);
                return null;
            }

            ArrayList<Photo> photos = new ArrayList<Photo>();

            // Uses the same paging rule as the albums: it continues while every page returned a
            // full 100 photos.
            do{
                getPhotos(photos,albumID,from,limit);
                from += 100;
            }while(photos.size() >= from);

            if (photos.size() <= 0) {
                publishProgress((Photo)null);
                return null;
            }

            // Replacing the map drops other albums' cached photos, including any fake-album entry.
            // enumPhotos adds that entry back on its next call.
            cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
            LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<String, Photo>();

            for (int i = 0; i < photos.size(); i++) {
                photoMap.put(photos.get(i).id, photos.get(i));
            }

            // Always true at this point, since an empty result returned above.
            if (photos.size() > 0){
                mAlbum._hasPhotos = true;
            }
            cachedPhotos.put(mAlbum.id, photoMap);

            return photos;
        }

        private void getPhotos(ArrayList<Photo> photos, String albumID,int from,int limit) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("album_id", albumID);
            params.put("include_album", "0");
            params.put("from", String.valueOf(from));
            params.put("limit", String.valueOf(limit));
            JSONObject jAlbumInfo = FreePrintsAPI.getsInstance().getAlbumInfo(albumID, String.valueOf(from), String.valueOf(limit));

            // On failure, the callback hears about it and nothing is added, so the paging loop
            // ends.
            if (jAlbumInfo == null || !jAlbumInfo.optBoolean("result")) {
                if(callBack != null)
                    callBack.error((jAlbumInfo == null ? null : jAlbumInfo.optString("title")), jAlbumInfo == null ? null :jAlbumInfo.optString("message"));
                return;
            }

            JSONArray photosJArr;
            try {
                photosJArr = jAlbumInfo.getJSONArray("photos");
            } catch (Exception e) {
                // A null array makes onProgressUpdate send gotPhoto(mAlbum, null).
                publishProgress((Photo[]) null);
                return;
            }

            try {
                for(int i = 0; i < photosJArr.length(); i++) {
                    JSONObject pInfo = photosJArr.getJSONObject(i);

                    // A missing id, url, size or dimension throws, and the outer catch drops the
                    // rest of this page.
                    String photoID = pInfo.getString("id");

                    Photo p = new Photo();
                    p.from = Source.FreePrints;
                    p.id = photoID;
                    p.path = pInfo.getString("url");
                    p.thumbPath = pInfo.getJSONObject("sizes").getJSONObject("s").getString("url");
                    p.lowResPath = pInfo.getJSONObject("sizes").getJSONObject("ms").getString("url");
                    p.height = pInfo.getInt("height");
                    p.width = pInfo.getInt("width");
                    // optString gives an empty string for an absent date, so those photos keep
                    // their default timestamp.
                    if(pInfo.optString("date") != null && !"".equals(pInfo.optString("date"))) {
                        try {
                            // Parsed in the device's default locale and time zone. A parse failure
                            // is reported, and the photo is still added without a timestamp.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
                            Date d = format.parse(pInfo.getString("date"));
                            if (d != null) {
                                long time = d.getTime();
                                p.timestamp = time;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.sendExceptionToGA(e);
                        }
                    }
                    photos.add(p);
                    // Streams each photo to the receiver as it is built, before the page or
                    // listing ends.
                    publishProgress(p);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            // Both a null array and a one-element null array reach the receiver as
            // gotPhoto(mAlbum, null).
            if (values == null) {
                if (receiver != null && receiver.get() != null){
                    receiver.get().gotPhoto(mAlbum, null);
                }
            } else {
                if (receiver != null && receiver.get() != null){
                    receiver.get().gotPhoto(mAlbum, values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            // When nothing was fetched, the receiver gets only the null end marker, with no
            // finishGotAlbum.
            if(result == null){
                return;
            }

            if (receiver != null && receiver.get() != null){
                receiver.get().finishGotAlbum(mAlbum);
            }

            super.onPostExecute(result);
        }
    }

}
