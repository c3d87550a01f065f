/*
 * Fetches thumbnails for photos on a background AsyncTask and hands each bitmap to an
 * IGalleryReceiver on the main thread. push puts the given photos at the front of a shared queue,
 * and the task keeps taking the head of that queue until it is empty. The queue is guarded by
 * synchronizing on the list itself. Thumbnails are cached as files in the app's external cache
 * directory, named by a hash of the photo's path, and downloaded only when the file is missing.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.util.ArrayList;

public class RemoteThumbGen {

    private IGalleryReceiver receiver;
    private ArrayList<Photo> tasks;
    private Object lock;
    private AsyncTask<Void, Object, Void> processor;

    public RemoteThumbGen(IGalleryReceiver receiver) {
        this.receiver = receiver;
        tasks = new ArrayList<Photo>();
        lock = new Object();
        processor = null;
    }

    public void push(ArrayList<Photo> photos) {
        synchronized (tasks) {
            // Removing first and then inserting at index 0 moves photos that are already queued to
            // the front instead of queuing them twice, e.g. queue [A, B] plus push [B, C] gives
            // [B, C, A].
            tasks.removeAll(photos);
            tasks.addAll(0, photos);
        }
        synchronized (lock) {
            if (processor == null) {
                new AsyncTask<Void, Object, Void>() {

                    // Takes the head under the tasks lock so it cannot interleave with push; null
                    // means the queue is empty and ends the loop.
                    private Photo picked() {
                        synchronized (tasks) {
                            if (tasks.size() > 0) {
                                return tasks.remove(0);
                            } else {
                                return null;
                            }
                        }
                    }

                    private Bitmap getThumb(Photo photo) {
                        // The cache file is named by the hash of photo.path plus the thumbnail's
                        // extension. It is downloaded only when missing. The extension comes from
                        // the last path segment of thumbPath and is empty when it has none.
                        String hash = HashUtils.getStringHash(photo.path);
                        String segment = Uri.parse(photo.thumbPath).getLastPathSegment();
                        String ext = "";
                        if (segment != null && segment.lastIndexOf('.') >= 0) {
                            ext = segment.substring(segment.lastIndexOf('.'));
                        }
                        String path = String.format("%s/%s%s", PurpleRainApp.getLastInstance()
                                .getExternalCacheDir(), hash, ext);
                        if (!new File(path).exists()) {
                            HttpHelper.pull(photo.thumbPath, path);
                        }
                        // BitmapFactory returns null when the file is missing or cannot be
                        // decoded, so the receiver can get a null bitmap.
                        return BitmapFactory.decodeFile(path);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Photo photo = picked();
                        // The queue is read again on each turn, so photos pushed while the loop
                        // runs are handled in the same task.
                        while (photo != null) {
                            publishProgress(photo, getThumb(photo));
                            photo = picked();
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Object... values) {
                        // values holds the item and its bitmap; only an exact Album class goes to
                        // gotCover, and anything else is cast to Photo.
                        if (values[0].getClass() == Album.class) {
                            receiver.gotCover((Album) values[0], (Bitmap) values[1]);
                        } else {
                            receiver.gotThumb(null, (Photo) values[0],
                                    (Bitmap) values[1]);
                        }
                    }

                }.execute();
            }
        }
    }
}
