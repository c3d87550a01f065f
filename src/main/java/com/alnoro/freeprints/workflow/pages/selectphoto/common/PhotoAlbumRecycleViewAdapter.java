/*
 * Feeds a RecyclerView grid whose rows are the album list followed by the photo list, so adapter
 * position p is an album while p is below the album count and otherwise photo p minus that count.
 * AddAlbum and AddPhoto append entries and skip duplicates, and each change calls
 * notifyDataSetChanged or notifyItemChanged so the grid redraws. getItemViewType picks a cell kind
 * from the Source given at construction and the photo's isDateTile flag. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder gives each holder its item and the
 * shared image size set by setupImageSize.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class PhotoAlbumRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "PhotoAlbumRecycleViewAdapter";

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder, where
     * each code maps to one holder class.
     */
    public static final int ITEM_TYPE_LOCAL_PHOTO= 0;
    public static final int ITEM_TYPE_LOCAL_ALBUM = 1;
    public static final int ITEM_TYPE_ONLINE_PHOTO = 2;
    public static final int ITEM_TYPE_ONLEIN_ALBUM = 3;
    public static final int ITEM_TYPE_FACEBOOK_ALBUM = 4;
    public static final int ITEM_TYPE_DATE_TITLE = 5;

    /**
     * Albums take adapter positions 0 to size minus 1 and photos follow them, so every position
     * lookup below subtracts this list's size.
     */
    ArrayList<Album> mAlbumList = new ArrayList<Album>();
    ArrayList<Photo> mPhotoList = new ArrayList<Photo>();

    ArrayList<Photo> FastScrollerList = new ArrayList<Photo>();

    /**
     * Cell size passed to holders on bind; online album cells and date-title cells get half of
     * each value.
     */
    public int mImageWidth = 0;
    int mImageHeight = 0;

    SelectPhotoActivity parentActivity;
    /**
     * Fixed at construction; it decides the view types and whether albums are re-sorted on add.
     */
    Source mSource;

    public PhotoAlbumRecycleViewAdapter(SelectPhotoActivity parentActivity, Source source) {
        super();
        this.parentActivity = parentActivity;
        mSource = source;
    }

    /**
     * An album is already present when id and path match ignoring case and from is the same
     * source; a duplicate is dropped with no redraw.
     */
    public void AddAlbum(Album album) {
        boolean isExist = false;
        for (Album a : mAlbumList) {
            if ((a.id.compareToIgnoreCase(album.id) == 0) && (a.from == album.from)
                    && (a.path.compareToIgnoreCase(album.path) == 0)) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            mAlbumList.add(mAlbumList.size(), album);
            // Only GoogleDrive lists are re-sorted after each add, so the new album may not end up
            // last.
            if (mSource == Source.GoogleDrive) {
                //Sort the album list.
                Collections.sort(mAlbumList, new Comparator<Album>() {
                    @Override
                    public int compare(Album o1, Album o2) {
                        // Auto-backup albums go ahead of all others.
                        if (o1.isAutoBackupOfGoogle && !o2.isAutoBackupOfGoogle) {
                            return -1;
                        }
                        if (!o1.isAutoBackupOfGoogle && o2.isAutoBackupOfGoogle) {
                            return 1;
                        }

                        // An album with an empty updatedTime sorts ahead of one that has a time.
                        if (TextUtils.isEmpty(o1.updatedTime)) {
                            return -1;
                        }
                        if (TextUtils.isEmpty(o2.updatedTime)) {
                            return 1;
                        }
                        // Negated to give descending order on the upper-cased strings, e.g.
                        // "2020-05" sorts before "2019-12".
                        return -o1.updatedTime.toUpperCase().compareTo(o2.updatedTime.toUpperCase());
                    }
                });
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Empties both lists and redraws; the source and image size stay as they were.
     */
    public void clear() {
        if (mAlbumList != null){
            mAlbumList.clear();
        }
        if (mPhotoList != null){
            mPhotoList.clear();
        }
        notifyDataSetChanged();
    }

    public int getAlbumCount(){
        if (mAlbumList != null){
            return mAlbumList.size();
        }
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        // For Local and Picasa, a date tile is found by indexing the photo list with the
        // position minus the album count.
        if ((mSource == Source.Local) || (mSource == Source.Picasa)) {
            // E.g. with 3 albums, position 5 looks at photo 2.
            int photoIdx = position - mAlbumList.size();
            // The range check keeps album positions from indexing the photo list; a photo that is
            // not a date tile falls through to the checks below.
            if (photoIdx >= 0 && photoIdx < mPhotoList.size()) {
                if (mPhotoList.get(photoIdx).isDateTile) {
                    //Will show a tilte cell for the date
                    return ITEM_TYPE_DATE_TITLE;
                }
            }
        }
        // Dropbox sources split positions the same way, and any position past the albums is
        // checked for a date tile.
        if ((mSource == Source.Dropbox) || (mSource == Source.DropboxListAll)) {
            if (position < mAlbumList.size()) {
                // Album if supported.
                if ((mSource == Source.Local) || (mSource == Source.Flickr)
                        || (mSource == Source.Picasa) || (mSource == Source.SnapFish)) {
                    return ITEM_TYPE_LOCAL_ALBUM;
                } else if (mSource == Source.FreePrints){
                    return ITEM_TYPE_LOCAL_ALBUM;
                } else{
                    return ITEM_TYPE_ONLEIN_ALBUM;
                }
            } else {
                // Any position from the album count up is non-negative here, so only the upper
                // bound needs checking.
                int nIdx = position - mAlbumList.size();
                if (nIdx < mPhotoList.size()) {
                    if (mPhotoList.get(nIdx).isDateTile) {
                        //Will show a tilte cell for the date
                        return ITEM_TYPE_DATE_TITLE;
                    }
                }
                // Only Local uses the local photo holder; every other source gets the online one.
                return (mSource == Source.Local ? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO);
            }
        } else if (position < mAlbumList.size()) {
            if (mSource == Source.Facebook){
                return ITEM_TYPE_FACEBOOK_ALBUM;
            }
            // Album if supported.
            if ((mSource == Source.Local) || (mSource == Source.Flickr)
                    || (mSource == Source.Picasa) || (mSource == Source.SnapFish)) {
                return ITEM_TYPE_LOCAL_ALBUM;
            } else if (mSource == Source.FreePrints){
                return ITEM_TYPE_LOCAL_ALBUM;
            } else{
                return ITEM_TYPE_ONLEIN_ALBUM;
            }
        }
        // Any position not matched as an album or a date tile is a photo cell.
        return (mSource == Source.Local ? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO);
    }

    public int getPhotoCount(){
        if (mPhotoList != null){
            return mPhotoList.size();
        }
        return 0;

    }

    /**
     * Linear search on id ignoring case. It returns the adapter position, album count plus photo
     * index, or -1 when nothing matches; e.g. 2 albums and a match at index 4 give 6.
     */
    public int getPositionFromPhoto(Photo photo){
        for (int i=0;i<getPhotoCount();i++){
            Photo p = mPhotoList.get(i);
            if (p.id.equalsIgnoreCase(photo.id)){
                return getAlbumCount() + i;
            }
        }

        return -1;
    }

    /**
     * Returns the backing list itself, so edits made through it skip the notify calls.
     */
    public ArrayList<Photo> getmPhotoList() {
        return mPhotoList;
    }

    /**
     * Negative positions and positions past both lists give null.
     */
    public Photo getItem(int position) {
        if (position < 0) {
            return null;
        }
        ArrayList list;
        if (position >= 0 && position < mAlbumList.size()) {
            list = mAlbumList;
        } else {
            position -= mAlbumList.size();
            if (position < 0 || position >= mPhotoList.size()) {
                return null;
            }
            list = mPhotoList;
        }
        return (Photo) list.get(position);
    }

    @Override
    public int getItemCount() {
        // Date tiles count as photo rows, so they are included in the photo list size.
        return mAlbumList.size() + mPhotoList.size();

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectPhotoActivity context = parentActivity;
        Logger2.logDebug(TAG, "onCreateViewHolder viewType:"+ viewType);
        switch (viewType){
            case ITEM_TYPE_LOCAL_PHOTO:

                View layoutView =  LayoutInflater.from(context).inflate(R.layout.layout_photo_cell, parent, false);
                return new LocalPhotoViewHolder(layoutView, parentActivity);
            case ITEM_TYPE_ONLINE_PHOTO:

                View layoutView_d =  LayoutInflater.from(context).inflate(R.layout.layout_photo_cell, parent, false);
                return new OnlinePhotoViewHolder(layoutView_d, parentActivity);
            case ITEM_TYPE_LOCAL_ALBUM:
                View layoutView_a =  LayoutInflater.from(context).inflate(R.layout.layout_album_cell, parent, false);
                return new AlbumViewHolder(layoutView_a, true);
            case ITEM_TYPE_ONLEIN_ALBUM:

                View layoutView_b =  LayoutInflater.from(context).inflate(R.layout.layout_album_cell, parent, false);
                // Online album cells span the full width and are half the image height plus 5 dp
                // tall, e.g. an image height of 300 px gives 150 px plus 5 dp.
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) layoutView_b.getLayoutParams();

                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = AndroidUtils.dipToPixels(5) + mImageHeight / 2;
                layoutView_b.setLayoutParams(lp);
                return new DriveAlbumViewHolder(layoutView_b, false);
            case ITEM_TYPE_FACEBOOK_ALBUM:

                View layoutViewFb =  LayoutInflater.from(context).inflate(R.layout.layout_album_cell, parent, false);
                return new FacebookAlbumViewHolder(layoutViewFb, false);
            case ITEM_TYPE_DATE_TITLE:
                View layoutView_dateTitle =  LayoutInflater.from(context).inflate(R.layout.layout_datetitle_cell, parent, false);
                return new DateTitleViewHolder(layoutView_dateTitle, false, parentActivity);
            // Unknown view types fall back to a local photo cell.
            default:
                View layoutView_default =  LayoutInflater.from(context).inflate(R.layout.layout_photo_cell, parent, false);
                return new LocalPhotoViewHolder(layoutView_default, parentActivity);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch below goes by the holder's class, not by this view type.
        getItemViewType(position);
        if (holder instanceof LocalPhotoViewHolder) {
            Logger2.logDebug(TAG, "onBindViewHolder at position: "+ position);
            LocalPhotoViewHolder localPhotoViewHolder = (LocalPhotoViewHolder)holder;
            localPhotoViewHolder.setupImageSize(this.mImageWidth, this.mImageHeight);
            // Photo holders read the photo list at the position minus the album count.
            localPhotoViewHolder.BinderCustomViewHolder(mPhotoList.get(position - mAlbumList.size()));
        }else if (holder instanceof OnlinePhotoViewHolder) {
            OnlinePhotoViewHolder onlinePhotoViewHolder = (OnlinePhotoViewHolder)holder;
            onlinePhotoViewHolder.setupImageSize(this.mImageWidth, this.mImageHeight);
            onlinePhotoViewHolder.BinderCustomViewHolder(mPhotoList.get(position - mAlbumList.size()));
        }else if (holder instanceof DriveAlbumViewHolder) {
            DriveAlbumViewHolder driveAlbumViewHolder = (DriveAlbumViewHolder)holder;
            driveAlbumViewHolder.setupImageSize(this.mImageWidth/2, this.mImageHeight/2);
            // Album holders read the album list at the raw position.
            driveAlbumViewHolder.BinderCustomViewHolder(mAlbumList.get(position));
        }else if (holder instanceof AlbumViewHolder || holder instanceof FacebookAlbumViewHolder) {
            AlbumViewHolder albumViewHolder = (AlbumViewHolder)holder;
            albumViewHolder.setupImageSize(this.mImageWidth, this.mImageHeight);
            albumViewHolder.BinderCustomViewHolder(mAlbumList.get(position));
        }else if (holder instanceof DateTitleViewHolder) {
            DateTitleViewHolder dateTitleViewHolder = (DateTitleViewHolder)holder;
            dateTitleViewHolder.setupImageSize(this.mImageWidth/2, this.mImageHeight/2);
            //To support selection, position after the albumList
            dateTitleViewHolder.BinderCustomViewHolder(mPhotoList.get(position - mAlbumList.size()));
        }

    }


    /**
     * A photo is a duplicate when from matches and the id matches, ignoring case only for Picasa
     * photos.
     */
    public void AddPhoto(Photo photo) {
        boolean isExist = false;
        int existPosition = 0;
        if (photo.from == Source.Picasa) {
            for (Photo p : mPhotoList) {
                if ((p.id.compareToIgnoreCase(photo.id) == 0)
                        && (p.from == photo.from)) {
                    isExist = true;
                    break;
                }
                // Counts the photos checked before a match, so it ends as the duplicate's index in
                // the photo list.
                existPosition++;
            }
        } else {
            for (Photo p : mPhotoList) {
                if ((p.id.compareTo(photo.id) == 0) && (p.from == photo.from)) {
                    isExist = true;
                    break;
                }
                existPosition++;
            }
        }
        if (!isExist) {
            // New photos are appended and the whole grid redraws; a duplicate is not replaced,
            // only its row is refreshed.
            mPhotoList.add(mPhotoList.size(), photo);
            notifyDataSetChanged();
        } else {
            notifyItemChanged(existPosition);
        }
    }

    public void setupImageSize(int width, int height) {
        // Redraws only when the size really changes, so repeated calls with the same values cost
        // nothing.
        if ((mImageWidth != width) || (mImageHeight != height)) {
            mImageWidth = width;
            mImageHeight = height;
            notifyDataSetChanged();
        }
    }

    /**
     * Find the thumb view to set date tile.
     * @param photoDate
     */
    public void invalidateDateTitle(String photoDate){
        // Travel all photos, find the photo list content this date, invalidate the view.
        for (int i=0;i<mPhotoList.size();i++){
            Photo p = mPhotoList.get(i);
            // A date tile is found by its id equal to the date string ignoring case; photos with
            // empty ids are skipped and only the first match is refreshed.
            if (!TextUtils.isEmpty(p.id) && p.id.equalsIgnoreCase(photoDate)){
                //Should be the exist date tile, change it.
                notifyItemChanged(i);
                break;
            }
        }

    }



    /**
     * Besides ordering by newest timestamp, equal timestamps put a date tile ahead of a photo so
     * the tile heads its group, e.g. a tile and a photo both at 1000 give the tile first.
     */
    private Comparator<Photo> TimeStampComparator = new Comparator<Photo>() {
        /** This function compares the Photo by its time stamp. It is used to sort the photos in descending order of time stamp, which means
         * the latest photo is placed at the beginning of the list.
         *
         * @param object1
         * @param object2
         * @return negative if object1 sorts first, positive if object2 sorts first, otherwise 0
         */
        @Override
        public int compare(Photo object1, Photo object2) {

            int returnVal = 0;
            if (object1.timestamp > object2.timestamp) {
                return -1;
            } else if (object1.timestamp == object2.timestamp) {
                if (object1.isDateTile && !object2.isDateTile)
                    return -1;
                else if (!object1.isDateTile && object2.isDateTile)
                    return 1;
                else {
                    returnVal = 0;
                }
            } else {
                returnVal = 1;
            }

            return returnVal;
        }
    };

}
