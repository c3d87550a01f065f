/*
 * Finds eye-center points and faces for photos and caches them. A singleton picks a face detector
 * once, loads each photo's bitmap through the image loader and runs detection on it. Requests
 * enter through addPhoto, which reuses a stored database row when its last-modified time still
 * matches the photo and otherwise queues the photo by item id. The pending and working maps share
 * one lock, and scheduleRequest keeps at most one task in the working map. Each task saves its
 * result to the store and the cart item, broadcasts the item id, then removes itself and schedules
 * the next pending photo.
 */
package com.alnoro.freeprints.facedetection;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.model.FPFace;
import com.alnoro.freeprints.model.UniquePhotoItemStore;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectionManager {
    /**
     * Created eagerly when the class loads, and the constructor queries Play Services through
     * PurpleRainApp.getLastInstance(), so the application instance must exist before this class is
     * first touched.
     */
    private static FaceDetectionManager sInstance = new FaceDetectionManager();
    private static final String TAG = FaceDetectionManager.class.getSimpleName();
    /**
     * Pending photos keyed by item id. Insertion order is kept, so scheduleRequest starts the
     * oldest request first. This map is also the monitor that guards both maps.
     */
    private final Map<String, Photo> mPendingPhotos = new LinkedHashMap<>();
    // key = item id
    private final Map<String, FaceDetectTask> mWorkingTasks = new HashMap<>();

    /**
     * Assigned once in the constructor and never left null, because the fallback detector is used
     * whenever the Google one cannot be.
     */
    private CenterPointFinder mFaceDetector = null;

    /**
     * Only ConnectionResult.SUCCESS counts as available. Any other status, such as missing or
     * outdated services, returns false and leads to the fallback detector.
     */
    private static boolean checkGooglePlayServices(){
        int googlePlayStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PurpleRainApp.getLastInstance().getApplicationContext());
        return googlePlayStatus == ConnectionResult.SUCCESS ? true : false;
    }

    /**
     * The Google detector is chosen only when Play Services report success and the detector itself
     * reports it is ready. In every other case FaceDetectorCenterFinder is used.
     */
    private  FaceDetectionManager(){
        if(checkGooglePlayServices()){
            GoogleFaceDetector gfd = new GoogleFaceDetector();
            if (gfd.isGoogleServiceDetectorAvailable()) {
                mFaceDetector = gfd;
            }
        }
        if (mFaceDetector == null) {
            mFaceDetector = new FaceDetectorCenterFinder();
        }
    }

    public static FaceDetectionManager getsInstance() {
        return sInstance;
    }


    /**
     * A null bitmap yields the default result with no faces and eye center (-2, -2). Otherwise
     * detection runs on the given bitmap, with an empty Photo as its context.
     */
    public FPFaceResult getEyeCenterSync(final Bitmap bitmap)
    {
        FPFaceResult result = new FPFaceResult(null, null, new PointF(-2, -2));
        if (bitmap == null) {
            return result;
        } else {
            return mFaceDetector.getCenterPoint(bitmap, new Photo());
        }
    }


    /**
     * The item id is passed to the image loader as the image URI. These local options use
     * ImageScaleType.NONE, so the image is decoded without down-sampling, unlike the field of the
     * same name. A failed load returns the (-2, -2) default.
     */
    public FPFaceResult getEyeCenterSync(final String itemId)
    {
        FPFaceResult result = new FPFaceResult(null, null, new PointF(-2, -2));
        DisplayImageOptions mFaceDisplayOptions = new DisplayImageOptions.Builder()
                // 设置图片Uri为空的时候显示的图片
                .showImageForEmptyUri(R.drawable.ic_empty)
                        // 设置图片加载失败的时候显示的图片
                .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(itemId, null, mFaceDisplayOptions);
        if (bmp == null) {
            return result;
        }
        return mFaceDetector.getCenterPoint(bmp, new Photo());

    }


    /**
     * Options for local photos: power-of-two down-sampling toward the requested size, memory cache
     * only, EXIF orientation applied, and RGB_565 at 2 bytes per pixel instead of the 4 of
     * ARGB_8888.
     */
    private DisplayImageOptions mFaceDisplayOptions = new DisplayImageOptions.Builder()
            // 设置图片Uri为空的时候显示的图片
            .showImageForEmptyUri(R.drawable.ic_empty)
                    // 设置图片加载失败的时候显示的图片
            .showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
            .cacheOnDisk(false).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Local photos are read from their original path with the field options above. Other sources
     * are read from lowResPath with the app's thumbnail options. Both requests target 512x512, so
     * detection runs on a reduced bitmap. A null photo or a failed load returns the (-2, -2)
     * default.
     */
    public FPFaceResult getEyeCenterSync(final Photo  photo)
    {
        FPFaceResult result = new FPFaceResult(null, null, new PointF(-2, -2));
        if (photo == null) {
            return result;
        }
        boolean isLocalPic = photo.from == Source.Local ? true : false;
        long start_time = System.currentTimeMillis();
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(isLocalPic ? photo.path : photo.lowResPath, new ImageSize(512, 512), isLocalPic ? mFaceDisplayOptions : PurpleRainApp.getThumbnailDisplayOptions());
        Logger2.logDebug(TAG, "getEyeCenterSync: image load time " + (System.currentTimeMillis() - start_time));
        if (bmp == null) {
            return result;
        }
        return mFaceDetector.getCenterPoint(bmp, photo);
    }

    /**
     * Detection job for one photo. mState records its lifecycle. Only scheduleRequest moves it
     * from 0 to 1, and it does so under the lock, so each task is handed to the executor once.
     */
    private class FaceDetectTask implements Runnable {
        private int mState = 0; // 0-pending, 1-scheduled, 2-running, 3-finished
        private Photo mPhoto;

        public FaceDetectTask(Photo photo)
        {
            mPhoto = photo;
        }

        @Override
        public void run() {
            try {
                Logger2.logDebug(TAG, "run: FaceDetectTask photo id = " + mPhoto.id+ "  thread = " + Thread.currentThread());
                mState = 2;
                FPFaceResult result = FaceDetectionManager.getsInstance().getEyeCenterSync(mPhoto);
                FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(result, mPhoto);
                // notify data changed
                Intent intent = new Intent("com.planetart.fpes.face_detection_finished");
                // Receivers use the "item_id" extra to find which cart item's face data changed.
                intent.putExtra("item_id", Cart.CartItem.getItemIDByPhoto(mPhoto));
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mState = 3;
                FaceDetectionManager.getsInstance().removePhoto(mPhoto);
                FaceDetectionManager.getsInstance().scheduleRequest();
            }
        }
    }

    /**
     * Works in two phases under the lock. The first moves pending photos into the working map only
     * while it is empty. The second submits tasks still in state 0. Example: with pending {A, B}
     * and no working task, A gets a task and the loop breaks before B. A is submitted, and when A
     * finishes its cleanup removes it and this method then gives B a task.
     */
    private void scheduleRequest()
    {
        synchronized (mPendingPhotos)
        {
            Logger2.logDebug(TAG, "scheduleRequest: working request " + mWorkingTasks);
            for (Map.Entry<String, Photo> entry : mPendingPhotos.entrySet()) {
                if (mWorkingTasks.size() >= 1) {
                    break;
                }
                if (mPendingPhotos.size() <= 0) {
                    break;
                }
                // Skips a key that already has a task, so an existing task is never replaced by a
                // fresh state-0 copy that would be submitted again.
                if (!mWorkingTasks.keySet().contains(entry.getKey())) {
                    mWorkingTasks.put(entry.getKey(), new FaceDetectTask(entry.getValue()));
                }
            }
            if (!mWorkingTasks.isEmpty()) {
                for (Map.Entry<String, FaceDetectTask> entry : mWorkingTasks.entrySet()) {
                    FaceDetectTask task = entry.getValue();
                    // Tasks already scheduled or running are skipped, so repeated calls do not
                    // resubmit them.
                    if (task.mState == 0) {
                        task.mState = 1;
                        AsyncTaskExecutor.execute(task);
                    }
                }
            }
        }
    }

    /**
     * Returns at once. The database lookup and queueing run through AsyncTask.execute, and the
     * outer catch only covers a failure to hand off that runnable.
     */
    public void addPhoto(final Photo photo)
    {
        try {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Cursor cursorUniquePhotoItem = UniquePhotoItemStore.getInstance()
                            .queryUniquePhotoItem(
                                    "item_id = ?",
                                    new String[] {
                                            Cart.CartItem
                                                    .getItemIDByPhoto(photo) },
                                    null);
                    try {
                        if (cursorUniquePhotoItem != null && cursorUniquePhotoItem.getCount() > 0
                                && cursorUniquePhotoItem.moveToFirst()) {
                            float x = (float) cursorUniquePhotoItem.getDouble(cursorUniquePhotoItem
                                    .getColumnIndex("eye_center_x"));
                            float y = (float) cursorUniquePhotoItem.getDouble(cursorUniquePhotoItem
                                    .getColumnIndex("eye_center_y"));
                            String faces = cursorUniquePhotoItem.getString(cursorUniquePhotoItem
                                    .getColumnIndex("faces"));
                            long last_modify_time = cursorUniquePhotoItem.getLong(cursorUniquePhotoItem
                                    .getColumnIndex("last_modify_time"));
                            String total_face = cursorUniquePhotoItem.getString(cursorUniquePhotoItem
                                    .getColumnIndex("totalFace"));
                            // A cached row is reused only when its stored last_modify_time equals
                            // photo.lastmodified exactly. A missing row or a changed file falls
                            // through to queueing for detection.
                            if (last_modify_time == photo.lastmodified) {
                                List<FPFace> allFaces = null;
                                // A null faces column leaves allFaces null. Malformed JSON keeps
                                // the faces parsed before the error, so the list may be empty.
                                if (faces != null) {
                                    try {
                                        allFaces = new ArrayList<FPFace>();
                                        JSONArray nsFaces = new JSONArray(faces);
                                        if (nsFaces.length() > 0) {
                                            for (int i = 0; i < nsFaces.length(); i++) {
                                                JSONObject jsonFace = nsFaces.optJSONObject(i);
                                                if (jsonFace != null) {
                                                    FPFace fpFace = FPFace
                                                            .loadFromJSONObject(jsonFace);
                                                    if (fpFace != null) {
                                                        allFaces.add(fpFace);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                FPFace totalFace = null;
                                // A JSONException here reaches the outer catch, which abandons the
                                // cached row and queues the photo for fresh detection.
                                if (total_face != null) {
                                    JSONObject ns_total_face = new JSONObject(total_face);
                                    totalFace = FPFace.loadFromJSONObject(ns_total_face);
                                }
                                FPFaceResult result = new FPFaceResult(totalFace, allFaces,
                                        new PointF(x, y));
                                FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(result, photo);
                                // Returning inside the try still runs finally, so the cursor is
                                // closed. On this path the photo is not queued.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        if(cursorUniquePhotoItem!=null){
                            cursorUniquePhotoItem.close();
                        }
                    }
                    // Both maps change under the same lock used by scheduleRequest, removePhoto
                    // and stopAllTask.
                    synchronized (mPendingPhotos) {
                        // A second request for an item id that is already pending is ignored, and
                        // the first Photo object is kept.
                        if (mPendingPhotos.keySet().contains(
                                Cart.CartItem.getItemIDByPhoto(photo))) {
                            return;
                        }
                        mPendingPhotos.put(Cart.CartItem.getItemIDByPhoto(photo),
                                photo);
                        // new face detect task
                        if (mWorkingTasks.size() < 1) {
                            // A task is created here only when the working slot is free. Otherwise
                            // the photo waits in the pending map until a finishing task's cleanup
                            // calls scheduleRequest.
                            mWorkingTasks.put(Cart.CartItem.getItemIDByPhoto(photo),
                                    new FaceDetectTask(photo));
                        }
                    }
                    // Called after leaving the synchronized block; scheduleRequest takes the lock
                    // itself and submits the new state-0 task.
                    FaceDetectionManager.getsInstance().scheduleRequest();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the item from both maps. A task that was already submitted is not stopped: it still
     * runs, saves its result and broadcasts.
     */
    public void removePhoto(Photo photo)
    {
        synchronized (mPendingPhotos)
        {
            if (mPendingPhotos.keySet().contains(Cart.CartItem.getItemIDByPhoto(photo))) {
                mPendingPhotos.remove(Cart.CartItem.getItemIDByPhoto(photo));
            }
            if (mWorkingTasks.keySet().contains(Cart.CartItem.getItemIDByPhoto(photo))) {
                mWorkingTasks.remove(Cart.CartItem.getItemIDByPhoto(photo));
            }
        }
    }


    /**
     * Returns null when there is no row, when the row is stale, or when reading or parsing fails.
     * On a fresh hit it also writes the result back through saveFacesDataToPhotoItem, which
     * updates the cart item and re-inserts the store row.
     */
    public FPFaceResult getFaceFromDB(Photo p) {
        FPFaceResult result = null;
        Cursor cursor = null;
        try{
           cursor = UniquePhotoItemStore.getInstance().queryUniquePhotoItem("item_id = ?", new String[]{Cart.CartItem.getItemIDByPhoto(p)}, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                float x = (float) cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                float y = (float) cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                String faces = cursor.getString(cursor.getColumnIndex("faces"));
                long last_modify_time = cursor.getLong(cursor.getColumnIndex("last_modify_time"));
                String total_face = cursor.getString(cursor.getColumnIndex("totalFace"));
                if (last_modify_time == p.lastmodified) {
                    List<FPFace> allFaces = null;
                    if (faces != null) {
                        try {
                            allFaces = new ArrayList<FPFace>();
                            JSONArray nsFaces = new JSONArray(faces);
                            if (nsFaces.length() > 0) {
                                for (int i = 0; i < nsFaces.length(); i++) {
                                    JSONObject jsonFace = nsFaces.optJSONObject(i);
                                    if (jsonFace != null) {
                                        FPFace fpFace = FPFace.loadFromJSONObject(jsonFace);
                                        if (fpFace != null) {
                                            allFaces.add(fpFace);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    FPFace totalFace = null;
                    if (total_face != null) {
                        JSONObject ns_total_face = new JSONObject(total_face);
                        totalFace = FPFace.loadFromJSONObject(ns_total_face);
                    }
                    FPFaceResult res = new FPFaceResult(totalFace, allFaces, new PointF(x, y));
                    result = res;
                    FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(res, p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
          }
        finally {
            if (cursor!= null)
                cursor.close();

        }
        return  result;
    }


    /**
     * Unlike the Photo overload, this skips the last-modified check and writes nothing back. It
     * returns whatever the row holds for the item id, or null.
     */
    public FPFaceResult getFaceFromDB(String itemId) {
        FPFaceResult result = null;
        Cursor cursor = UniquePhotoItemStore.getInstance().queryUniquePhotoItem("item_id = ?", new String[]{itemId}, null);
        try{
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                float x = (float) cursor.getDouble(cursor.getColumnIndex("eye_center_x"));
                float y = (float) cursor.getDouble(cursor.getColumnIndex("eye_center_y"));
                String faces = cursor.getString(cursor.getColumnIndex("faces"));
                String total_face = cursor.getString(cursor.getColumnIndex("totalFace"));
                 List<FPFace> allFaces = null;
                 if (faces != null) {
                        try {
                            allFaces = new ArrayList<FPFace>();
                            JSONArray nsFaces = new JSONArray(faces);
                            if (nsFaces.length() > 0) {
                                for (int i = 0; i < nsFaces.length(); i++) {
                                    JSONObject jsonFace = nsFaces.optJSONObject(i);
                                    if (jsonFace != null) {
                                        FPFace fpFace = FPFace.loadFromJSONObject(jsonFace);
                                        if (fpFace != null) {
                                            allFaces.add(fpFace);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                 FPFace totalFace = null;
                  if (total_face != null) {
                        JSONObject ns_total_face = new JSONObject(total_face);
                        totalFace = FPFace.loadFromJSONObject(ns_total_face);
                    }
                  FPFaceResult result2 = new FPFaceResult(totalFace, allFaces, new PointF(x, y));
                  result = result2;
            }
        } catch (Exception e) {
            e.printStackTrace();
         } finally {
               if (cursor!= null)
                   cursor.close();
        }
        return result;
    }

    /**
     * A null result is logged and ignored. Otherwise the result is persisted first, then applied
     * to the matching cart item if one exists.
     */
    public void saveFacesDataToPhotoItem(FPFaceResult result, Photo p)
    {
        if (result == null) {
            Logger2.logError(TAG, "saveFacesDataToPhotoItem: result == null");
            return;
        }
        String itemId = Cart.CartItem.getItemIDByPhoto(p);
        UniquePhotoItemStore.getInstance().insertUniquePhotoItem(p , itemId, result);
        Cart.CartItem citem = Cart.getInstance().getItemByItemID(itemId);
        if (citem != null) {
            PointF eye_center = result.getEyeCenter();
            List<FPFace> allFaces = result.getAllFaces();
            FPFace totalFace = result.getTotalFace();
            // Eye center is kept as it was when the result has none, but faces and total face are
            // overwritten even when null.
            if (eye_center != null) {
                citem.setEyeCenterX(eye_center.x);
                citem.setEyeCenterY(eye_center.y);
            }
            citem.setFaces(allFaces);
            citem.setTotalFace(totalFace);
            // init crops
            String suportedSize = Cart.getSupportedSizes().get(0);
            // Re-initialises the item's edit info using the first supported size and the item's
            // stored image dimensions, so it reflects the new face data.
            citem.initEditInfo(suportedSize, new PhotoEditHelper.BitmapSize(citem.getImageWidth(), citem.getImageHeight()), false);
        }
    }



    /** An {@link Executor} that can be used to execute tasks in parallel.
     **/
    private static class AsyncTaskExecutor {
        /**
         * Synchronized on the AsyncTaskExecutor class object, so submissions from different
         * threads are serialised.
         */
        public static synchronized void execute( Runnable runnable) {
            sExecutor.execute(runnable);
        }

        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        /**
         * Pool sizes scale with cores: with 4 processors the core size is 5 and the maximum is 9.
         */
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                // Threads are named "AsyncTask #1", "AsyncTask #2" and so on, in creation order.
                return new Thread(r, "AsyncTask #" + threadCount.getAndIncrement());
            }
        };

        /**
         * Bounded to 128 waiting tasks. ThreadPoolExecutor adds threads beyond the core size only
         * once this queue is full. When the queue is full and the maximum is reached, the default
         * policy throws RejectedExecutionException.
         */
        private static final BlockingQueue<Runnable> sPoolWorkQueue =
                new LinkedBlockingQueue<Runnable>(128);

        /**
         * Threads above the core size end after 1 second idle.
         */
        private static final Executor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
                sPoolWorkQueue, sThreadFactory);

    }

    /**
     * Empties both maps under the lock. A task already handed to the executor still runs; its
     * cleanup finds nothing to remove, and scheduleRequest then finds no pending photos.
     */
    public void stopAllTask() {
        synchronized (mPendingPhotos) {
            mWorkingTasks.clear();
            mPendingPhotos.clear();
        }
    }
}
