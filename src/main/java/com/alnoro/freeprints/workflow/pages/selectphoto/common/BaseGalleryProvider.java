/*
 * Default gallery provider: every login and enumeration call answers false or null, while the
 * recently visited albums live in static state shared by all providers. setOperatedPosition
 * records each visited album's scroll position in mSelectedAlbums.
 * saveAllSelectedAlbumsToPersitData rewrites them to AppPreferences and empties the list, and
 * getLatestAlums reloads them when the list is empty. Each album is stored as a Java-serialized
 * Base64 string under its source title plus an index counted from 0, and the last visited album is
 * kept separately under "LatestAlbum".
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.text.TextUtils;
import android.util.Base64;

import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class BaseGalleryProvider implements IGalleryProvider {

    /**
     * Static, so every provider instance reads and updates the same list.
     */
    public static ArrayList<Album> mSelectedAlbums = new ArrayList<Album>();

    /**
     * Fixed scan order for stored keys: a reloaded list is grouped by source in this order, and an
     * album whose source is absent here is neither saved nor loaded.
     */
    private static Source[] sourceList = {Source.Local, Source.FreePrints, Source.Facebook, Source.Instagram,
            Source.Dropbox, Source.Picasa, Source.GoogleDrive, Source.OneDrive, Source.Flickr, Source.Verizon,
            Source.Amazon, Source.SnapFish, Source.DropboxListAll};

    /**
     * Cached latest album; null means cleared or not yet read back from preferences.
     */
    private static Album mLatestAlbum = null;

    protected boolean noPNG = false;

    @Override
    public boolean didLogin() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumPhotos(Album album, boolean append) {

        return false;
    }

    @Override
    public Album getRootAlbum() {
        return null;
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    @Override
    public void pageFinished(String url) {

    }

    @Override
    public ArrayList<Album> getLatestAlums() {
        // Reloads only when the list is empty, so unsaved positions held in memory are not
        // replaced by stored ones.
        if (mSelectedAlbums == null || mSelectedAlbums.size() == 0) {
            _loadSelectedAlbums();
        }

        return mSelectedAlbums;
    }

    // Save photo position of all albums
    @Override
    public void setOperatedPosition(Album album) {
        if (album == null) {
            album = getRootAlbum();
        } else {
            // Only an album actually passed in becomes the latest album.
            mLatestAlbum = album;
        }

        boolean exist = false;
        for (int i = 0; i < mSelectedAlbums.size(); i++) {
            // An entry matches on id, ignoring case, and on source; only latestPosition is copied
            // into it, so the list never holds a duplicate and the entry keeps its other fields.
            if (mSelectedAlbums.get(i).id.compareToIgnoreCase(album.id) == 0 &&
                    mSelectedAlbums.get(i).from == album.from) {
                mSelectedAlbums.get(i).latestPosition = album.latestPosition;
                exist = true;
                break;
            }
        }
        if (exist == false) {
            mSelectedAlbums.add(album);
        }
    }

    @Override
    public void release() {
        if (mLatestAlbum != null) {
            // Persists, then clears the cache, so the next getLatestAlbum reads the album back
            // from preferences.
            saveAlbumToPersitData(mLatestAlbum, "LatestAlbum");
            mLatestAlbum = null;
        }
    }

    private static void _removeAllSelectedAlbums() {
        for (int i = 0; i < sourceList.length; i++) {
            // Keys are the source title followed by an index, and the scan stops at the first
            // missing index, so stored indexes must run unbroken from 0.
            boolean first = AppPreferences.instance().contains(sourceList[i].getTitle() + 0);
            int j = 0;
            while (first) {
                AppPreferences.instance().remove(sourceList[i].getTitle() + j);
                first = AppPreferences.instance().contains(sourceList[i].getTitle() + (++j));
            }
        }
    }

    private void _loadSelectedAlbums() {
        mSelectedAlbums.clear();
        for (int i = 0; i < sourceList.length; i++) {
            boolean first = AppPreferences.instance().contains(sourceList[i].getTitle() + 0);
            int j = 0;
            while (first) {
                Album album;
                // A null result is skipped but the scan goes on, because the loop tests key
                // presence, not the album.
                album = loadAlbumFromPersistData(sourceList[i].getTitle() + j);
                if (album != null) {
                    mSelectedAlbums.add(album);
                }

                first = AppPreferences.instance().contains(sourceList[i].getTitle() + (++j));
            }
        }
    }

    private static void _saveSelectedAlbums() {
        for (int i = 0; i < sourceList.length; i++) {
            int first = 0;
            for (Album album : mSelectedAlbums) {
                // The counter restarts at 0 for each source: two Dropbox albums and one Flickr
                // album go under the Dropbox title plus 0 and 1, and the Flickr title plus 0.
                if (album.from == sourceList[i]) {
                    saveAlbumToPersitData(album, album.from.getTitle() + first++);
                }
            }
        }
    }

    public static void clearLatestSelectInfo() {
        try {
            mSelectedAlbums.clear();
            mLatestAlbum = null;
            // Clears the in-memory state and the stored keys together, so neither can repopulate
            // the other.
            _removeAllSelectedAlbums();
            AppPreferences.instance().remove("LatestAlbum");
        } catch (Exception ex) {
            ErrorReporter.log(ex.toString());
        }
    }

    public static Album getLatestAlbum() {
        if (mLatestAlbum == null) {
            mLatestAlbum = loadAlbumFromPersistData("LatestAlbum");
        }
        return mLatestAlbum;
    }

    private static Album loadAlbumFromPersistData(String modeKey) {
        String savedTime = AppPreferences.instance().getString(modeKey, "");

        // An empty stored value yields no album.
        if (savedTime == "") {
            return null;
        }

        // Decodes with the same NO_PADDING flag that saveAlbumToPersitData encodes with.
        byte[] data = Base64.decode(savedTime.getBytes(), Base64.NO_PADDING);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            ObjectInputStream ois;
            ois = new ObjectInputStream(bais);

            try {
                // Any read or cast failure is printed and yields null rather than propagating.
                return (Album) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveAlbumToPersitData(Album album, String modKey) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Saving under "LatestAlbum", in any case, also updates the cached field, so
            // getLatestAlbum returns it without rereading.
            if (!TextUtils.isEmpty(modKey) && modKey.equalsIgnoreCase("LatestAlbum")) {
                mLatestAlbum = album;
            }

            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(album);

            String encodeData = new String(Base64.encodeToString(baos.toByteArray(), Base64.NO_PADDING));

            AppPreferences.instance().putString(modKey, encodeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveAllSelectedAlbumsToPersitData() {
        if (mSelectedAlbums == null || mSelectedAlbums.size() == 0) {
            return;
        }

        // Old keys go first so a source that now has fewer albums leaves no higher index for the
        // scan to pick up; the list is cleared afterwards so the next getLatestAlums reloads from
        // storage.
        _removeAllSelectedAlbums();
        _saveSelectedAlbums();
        mSelectedAlbums.clear();
    }

    /**
     * Ends an implicit OAuth sign-in: stores the access token of the redirect url under key, or
     * returns false when the redirect holds none.
     */
    protected static boolean saveRedirectToken(String url, String key) {
        int index = url.indexOf("access_token=");
        if (index < 0) {
            return false;
        }
        // For "...#access_token=abc&expires_in=3600" the stored token is "abc"; with no '&' after
        // it, the rest of the url is stored.
        String token = url.substring(index + "access_token=".length());
        int end = token.indexOf('&');
        AppPreferences.instance().putString(key, end >= 0 ? token.substring(0, end) : token);
        return true;
    }

    /**
     * Held per instance, unlike the static album state.
     */
    public boolean isNoPNG() {
        return noPNG;
    }

    public void setNoPNG(boolean noPNG) {
        this.noPNG = noPNG;
    }

}
