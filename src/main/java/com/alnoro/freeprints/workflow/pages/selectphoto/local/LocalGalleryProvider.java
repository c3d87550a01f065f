/*
 * Lists the device's local images from the Android MediaStore, groups them into albums by bucket,
 * and loads the photos of one album, reporting everything to a receiver held through a weak
 * reference. enumAlbums replays cachedAlbums if it is filled, and otherwise calls
 * enumAlbumsDirectly, which runs an asynchronous CursorLoader query and counts images per bucket.
 * enumPhotos replays cachedPhotos, or calls enumPhotosDirectly, whose load listener hands the
 * cursor to MyTask; MyTask builds Photo objects in the background and publishes them in batches on
 * the UI thread. Every query goes through filterImages for its MIME-type and bucket selection. A
 * static helper also turns a Date into a day title and a month-year title for grouping photos by
 * date.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.local;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.PermissionManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LocalGalleryProvider extends BaseGalleryProvider {
	/**
	 * Guards enumAlbumsDirectly against starting a second album query while one is running; the
	 * listener's finally block and the outer catch clear it.
	 */
	private boolean bLoadingAlbum = false;
	/**
	 * Weak, so the provider does not keep the receiver alive; every callback first checks both the
	 * reference and its target for null.
	 */
	private WeakReference<IGalleryReceiver> receiver = null;
	/**
	 * Key of the day title in the map built by getFormattedDateOnLocal.
	 */
	public final static String DATETITLE = "dateTitle";
	/**
	 * Key of the month-and-year title in the same map.
	 */
	public final static String HANDLETITLE = "handleTitle";

	/**
	 * Albums keyed by bucket id, in cursor order (bucket name ascending); null until an album
	 * query completes, after which enumAlbums replays it instead of querying again.
	 */
	private LinkedHashMap<String, Album> cachedAlbums = null;
	/**
	 * Photos per album id, each keyed by photo id in load order; onPostExecute replaces the whole
	 * map, so it holds at most the last album loaded.
	 */
	private HashMap<String,LinkedHashMap<String,Photo>> cachedPhotos = null;

	/**
	 * CONSTRUCTOR
	 */
	public LocalGalleryProvider(IGalleryReceiver galleryReceiver) {
		receiver = new WeakReference<IGalleryReceiver>(galleryReceiver);
	}

	/**
	 * Formats the date with the pattern "EEEE, MMMM d, yyyy", whose commas are literal, and splits
	 * it on commas: piece 0 is the weekday, piece 1 is " MMMM d" with the day number removed, and
	 * piece 2 is " yyyy". So for weekday W, month M, day d, year Y: title = "W, " + long date, and
	 * handleTitle = " M " + " Y".
	 */
	public static HashMap<String,String> getFormattedDateOnLocal(Date date){
		HashMap<String,String> result = new HashMap<>();
		// Device-locale default; each region branch below swaps in its own locale for both the
		// pattern and the long-date formatter.
		SimpleDateFormat formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault());
		String strDate="";

		// Region branches use LONG date style in the region's locale; the final else keeps the
		// device-locale pattern and uses MEDIUM style.
		if(RegionConfig.isUS()){
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);
			strDate = dateFormat.format(date);
		} else if (RegionConfig.isUK()) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.UK);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.UK);
			strDate = dateFormat.format(date);
		} else if (RegionConfig.isDE()) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.GERMANY);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.GERMANY);
			strDate = dateFormat.format(date);
		} else if (RegionConfig.isIT()) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.ITALY);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.ITALY);
			strDate = dateFormat.format(date);
		} else if(RegionConfig.isCA()){
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.CANADA);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.CANADA);
			strDate = dateFormat.format(date);
		}else if(RegionConfig.isES()) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, RegionConfig.spanishLocale);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", RegionConfig.spanishLocale);
			strDate = dateFormat.format(date);
		}else if(RegionConfig.isIE()) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, RegionConfig.irishLocale);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", RegionConfig.irishLocale);
			strDate = dateFormat.format(date);
		}else if(RegionConfig.isFR()) {
			// The French branch capitalizes the weekday, so a lowercase name such as "jeudi"
			// becomes "Jeudi". It joins it to the long date with a space instead of ", " and
			// returns early.
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.FRANCE);
			formatDate = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.FRANCE);
			String dayOfWeek = formatDate.format(date).split(",")[0];
			dayOfWeek = String.valueOf(dayOfWeek.charAt(0)).toUpperCase() + dayOfWeek.substring(1, dayOfWeek.length());
			String dateOfMonth = dateFormat.format(date);
			String month = formatDate.format(date).split(",")[1];
			// replaceFirst takes a regex, but a day number is plain digits, so it removes the
			// first occurrence of the day number, leaving the month name with its surrounding
			// spaces.
			month = month.replaceFirst(String.valueOf(date.getDate()), "");
			String year = formatDate.format(date).split(",")[2];
			String title = dayOfWeek + " " + dateOfMonth;
			String handleTitle = month + year;
			result.put(DATETITLE, title);
			result.put(HANDLETITLE, handleTitle);
			return result;
		}else{
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			strDate = dateFormat.format(date);
		}

		// Recomputes the pattern string for each piece; the three splits always come from the same
		// formatted text.
		String dayOfWeek = formatDate.format(date).split(",")[0];
		String dateOfMonth = strDate;
		String month = formatDate.format(date).split(",")[1];
		month = month.replaceFirst(String.valueOf(date.getDate()), "");
		String year = formatDate.format(date).split(",")[2];
		String title = dayOfWeek + ", " + dateOfMonth;
		String handleTitle = month + year;
		result.put(DATETITLE, title);
		result.put(HANDLETITLE, handleTitle);
		return result;
	}

	/**
	 * Get resolution from exif metadata
	 * 
	 * @param photo: photo object
	 * @param path: path of the photo
	 * 
	 * @return Rect Contain photo's resolution
	 */
	private Rect getRectExif(Photo photo, String path) {
		// Reads the pixel size and orientation from EXIF. Width and height are swapped for 90 and
		// 270 degree rotations so they describe the picture as displayed; for example, a width of
		// 4000 and a length of 3000 with ROTATE_90 give a 3000x4000 Rect. Missing size tags read
		// as 0, which gives an empty Rect. Any exception returns null and leaves the photo
		// untouched.
		Rect rect = null;
		try {
			File file = new File(path);
			ExifInterface photoResolution = new ExifInterface(file.getPath());
			int imageWidth = photoResolution.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			int imageLength = photoResolution.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			int orientation = photoResolution.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			rect = (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) ?
					new Rect(0, 0, imageLength, imageWidth):  new Rect(0, 0, imageWidth, imageLength);
			photo.width = rect.width();
			photo.height = rect.height();
			photo.tag_orientation = orientation;
		}catch(Exception e){
			
		}
		return rect;
	}

	/**
	 * Sorts the photos newest first and stamps each with its date titles. It groups them by
	 * dateTitle, skipping an id already in that group (compared case-insensitively), then sends
	 * each group's photos to the receiver, newest day first.
	 */
	private void popupPhotoBaseOnDate(ArrayList<Photo> photos, Album mAlbum){
		HashMap<String,ArrayList<Photo>> dateGroup = new HashMap<>();
		ArrayList<String> dateList = new ArrayList<>();
		if(photos.size() > 0){
			// Collections.sort is stable, so photos with equal timestamps keep their cursor order.
			Collections.sort(photos, new Comparator<Photo>() {
				@Override
				public int compare(Photo p1, Photo p2) {
					if(p1.timestamp > p2.timestamp)
						return -1;
					else if(p1.timestamp == p2.timestamp)
						return 0;
					else{
						return 1;
					}
				}
			});
			for(int i = 0; i < photos.size(); i++){
				Photo p = photos.get(i);
				Date dateTaken = new Date(p.timestamp);
				HashMap<String,String> result = getFormattedDateOnLocal(dateTaken);
				p.dateTitle = result.get(DATETITLE);
				p.handleTitle = result.get(HANDLETITLE);
				boolean isFound = false;
				// The duplicate check is a linear scan of the group, so it costs O(group size) per
				// photo.
				if(dateGroup.containsKey(p.dateTitle)) {
					for (int j = 0; j < dateGroup.get(p.dateTitle).size(); j++) {
						if (dateGroup.get(p.dateTitle).get(j).id.equalsIgnoreCase(p.id)) {
							isFound = true;
							break;
						}
					}

					if(!isFound)
						dateGroup.get(p.dateTitle).add(p);
				}else{
					ArrayList<Photo> datePhotos = new ArrayList<>();
					datePhotos.add(p);
					dateGroup.put(p.dateTitle, datePhotos);
					// dateList keeps the first-seen, newest-first order of days, because HashMap
					// iteration order is undefined.
					dateList.add(p.dateTitle);
				}
			}

			for(int i = 0; i < dateList.size(); i++){
				Photo p = new Photo();
				p.from = Source.Local;
				p.id = dateList.get(i);
				p.isDateTile = true;
				p.dateTitle = dateList.get(i);
				p.handleTitle = dateGroup.get(dateList.get(i)).get(0).handleTitle;
				p.timestamp = dateGroup.get(dateList.get(i)).get(0).timestamp;
				// Photos reach the receiver grouped by day in dateList order, not in the raw
				// sorted order across days.
				for(Photo l : dateGroup.get(dateList.get(i))) {
					if(receiver != null && receiver.get() != null)
						receiver.get().gotPhoto(mAlbum, l);
				}
			}
		}
	}

	/**
	 * @see com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider#getRootAlbum()
	 */
	@Override
	public Album getRootAlbum() {
		// Local storage has no single root album; callers start from enumAlbums instead.
		return null;
	}

	/**
	 * @see com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider#didLogin()
	 */
	@Override
	public boolean didLogin() {
		// No account is involved, so the source always counts as logged in.
		return true;
	}

	/**
	 * @see com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider#getLoginURL()
	 */
	@Override
	public String getLoginURL() {
		// There is no login page for local photos.
		return null;
	}

	/**
	 * @see com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider#pageFinished(java.lang.String)
	 */
	@Override
	public void pageFinished(String url) {

	}

	/**
	 * @see com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider#enumAlbums()
	 */
	@Override
	public boolean enumAlbums() {
		// Without storage permission nothing is reported and false is returned.
		if(!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS)){
			return false;
		}

		// Cached path: replays every album, sends gotPhoto(null, null) if there were none, then
		// gotAlbum(null) as the end marker and finishGotAlbum(null). It returns true because
		// everything was delivered synchronously.
		if(cachedAlbums != null) {
			boolean hasAlbum = false;
			for (Iterator<String> it = (cachedAlbums).keySet().iterator(); it.hasNext(); ) {
				String id = it.next();
				if (receiver != null && receiver.get() != null)
					receiver.get().gotAlbum(cachedAlbums.get(id));
				if (!hasAlbum) hasAlbum = true;
			}
			if (!hasAlbum) {
				if (receiver != null && receiver.get() != null)
					receiver.get().gotPhoto(null, null);
			}
			if (receiver != null && receiver.get() != null)
				receiver.get().gotAlbum(null);
			if (receiver != null && receiver.get() != null)
				receiver.get().finishGotAlbum(null);
			return true;
		} else {
			// Nothing is cached yet: the query starts and false is returned; albums arrive later
			// through the receiver.
			enumAlbumsDirectly();
			return false;
		}
	}

	/**
	 * Get all albums directly from android mediastore
	 */
	public void enumAlbumsDirectly() {
		try {
			// A query is already running; its listener will deliver the albums.
			if(bLoadingAlbum)
				return;
			bLoadingAlbum = true;
			final WeakReference<IGalleryReceiver> mReceiver = receiver;

			if(!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS)){
				return;
			}

			CursorLoader cursorLoader = new CursorLoader(PurpleRainApp.getLastInstance());
			cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			// The DATA path of each bucket's first row becomes the album's cover path.
			String[] projection = new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATA};
			cursorLoader.setProjection(projection);

			// A null album id means no bucket restriction, so every matching image in every bucket
			// is counted.
			filterImages(cursorLoader, noPNG, null);
			// Sorting by bucket name and then by _ID descending makes each bucket's first row its
			// highest-_ID image, which supplies album.path.
			cursorLoader.setSortOrder(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media._ID + " DESC");
			if(receiver != null && receiver.get() != null){
				// finishGotAlbum(null) is sent before the query starts, not after it completes.
				receiver.get().finishGotAlbum(null);
			}
			// Listener id 0; the loader calls it once the cursor is ready.
			cursorLoader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
				@Override
				public void onLoadComplete(Loader<Cursor> loader, Cursor cursor ) {
					try {
						// Stops and unregisters at once, so later MediaStore changes do not run
						// this listener again.
						loader.stopLoading();
						loader.unregisterListener(this);
						if (cursor != null) {
							int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
							int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
							int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

							// getColumnIndex returns -1 for an absent column; all three columns
							// are needed to build an album.
							if (nameColumn >= 0 && bucketColumn >= 0 && pathColumn >= 0) {

								// A local map shadows the field; it is published only after the
								// full scan, so enumAlbums never replays a partial cache.
								final LinkedHashMap<String, Album> cachedAlbums = new LinkedHashMap<>();
								if(cursor.moveToFirst()) {
									do {
										String id = String.valueOf(cursor.getInt(bucketColumn));
										Album album = cachedAlbums.get(id);
										// The first row of a bucket creates the album with count
										// 1, and each later row adds one; three rows in one bucket
										// give a count of 3.
										if (album == null) {
											album = new Album();
											album.from = Source.Local;
											album.id = id;
											album.name = cursor.getString(nameColumn);
											album.count = 1;
											album.path = "file://" + cursor.getString(pathColumn);
											cachedAlbums.put(id, album);
											// Each album is reported as soon as it is discovered,
											// in bucket-name order.
											if (mReceiver != null && mReceiver.get() != null)
												mReceiver.get().gotAlbum(album);
										} else {
											album.count += 1;
										}
									} while (cursor.moveToNext());
								}

								if(cursor!= null && !cursor.isClosed()) {
									cursor.close();
									cursor = null;
								}

								// Resetting releases the loader once its cursor has been read.
								loader.reset();
								// gotPhoto(null, null) signals that there are no local images,
								// before the gotAlbum(null) end marker.
								if(cachedAlbums.size() == 0){
									if (mReceiver != null && mReceiver.get() != null) {
										mReceiver.get().gotPhoto(null, null);
									}
								}
								if (mReceiver != null && mReceiver.get() != null)
									mReceiver.get().gotAlbum(null);
								LocalGalleryProvider.this.cachedAlbums = cachedAlbums;
								bLoadingAlbum = false;
							}else{
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
									cursor = null;
								}
								loader.reset();
							}
						}
					}catch (Exception ex){
						bLoadingAlbum = false;
					}finally {
						bLoadingAlbum = false;
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
							cursor = null;
						}
					}
				}
			} );

			cursorLoader.startLoading();
		} catch (Exception e) {
			// A failure while setting up the query clears the flag and is reported, so a later
			// call can retry.
			bLoadingAlbum = false;
			ErrorReporter.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly:" + null + "):" );
		}

	}

	/**
	 * Get all albums from the mediastore without notification from iGalleryReceiver
	 */
	@Override
	public boolean enumAlbumsWithoutNotification() {
		// Runs the same bucket query as enumAlbumsDirectly, but the listener sends no gotAlbum or
		// empty signals; it only fills cachedAlbums so a later enumAlbums can replay it. It
		// neither checks nor sets bLoadingAlbum. It always returns false, and results exist only
		// once the listener has run.
		try {
			if(!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS)){
				return false;
			}

			CursorLoader cursorLoader = new CursorLoader(PurpleRainApp.getLastInstance());
			cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			String[] projection = new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATA};
			cursorLoader.setProjection(projection);

			cursorLoader.setSortOrder(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media._ID + " DESC");

			filterImages(cursorLoader, noPNG, null);
			if(receiver != null && receiver.get() != null){
				// finishGotAlbum(null) is still sent once, before loading starts.
				receiver.get().finishGotAlbum(null);
			}
			cursorLoader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
				@Override
				public void onLoadComplete(Loader<Cursor> loader, Cursor cursor ) {
					try {
						loader.stopLoading();
						loader.unregisterListener(this);
						if (cursor != null) {
							int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
							int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
							int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

							if (nameColumn >= 0 && bucketColumn >= 0 && pathColumn >= 0) {

								final LinkedHashMap<String, Album> cachedAlbums = new LinkedHashMap<>();
								if(cursor.moveToFirst()) {
									do {
										String id = String.valueOf(cursor.getInt(bucketColumn));
										Album album = cachedAlbums.get(id);
										if (album == null) {
											album = new Album();
											album.from = Source.Local;
											album.id = id;
											album.name = cursor.getString(nameColumn);
											album.count = 1;
											album.path = "file://" + cursor.getString(pathColumn);
											cachedAlbums.put(id, album);
										} else {
											album.count += 1;
										}
									} while (cursor.moveToNext());
								}

								if(cursor!= null && !cursor.isClosed()) {
									cursor.close();
									cursor = null;
								}

								loader.reset();
								// The cache is replaced only after a complete scan with all
								// columns present; otherwise the previous cache stays.
								LocalGalleryProvider.this.cachedAlbums = cachedAlbums;
							}else{
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
									cursor = null;
								}
								loader.reset();
							}
						}
					}catch (Exception ex){

					}finally {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
							cursor = null;
						}
					}
				}
			} );

			cursorLoader.startLoading();

		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly:" + null + "):" );
		}

		return false;
	}

	/**
	 * Builds a parameterized WHERE clause over MIME type, and also over bucket when idAlbum is
	 * non-empty. The MIME alternatives are parenthesized so the bucket condition applies to all of
	 * them. For example, bucket "7" with noPNG gives "bucket_id = ? AND (mime_type = ? OR
	 * mime_type = ? )" with the arguments "7", "image/jpeg", "image/jpg".
	 */
	private void filterImages(CursorLoader cursorLoader, boolean noPNG, String idAlbum) {
		// When the noPNG flag is set, only the two JPEG MIME strings are accepted; otherwise
		// "image/png" is added as a third alternative.
		if (noPNG) {
			if (idAlbum != null && !idAlbum.isEmpty()) {
				cursorLoader.setSelection(
						MediaStore.Images.ImageColumns.BUCKET_ID + " = ? AND (" +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? )");
				cursorLoader.setSelectionArgs(
						new String[] {
								idAlbum,
								"image/jpeg",
								"image/jpg"});
			} else {
				cursorLoader.setSelection(
						MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? ");
				cursorLoader.setSelectionArgs(
						new String[] {
								"image/jpeg",
								"image/jpg"});
			}
		} else {
			if (idAlbum != null && !idAlbum.isEmpty()) {
				cursorLoader.setSelection(
						MediaStore.Images.ImageColumns.BUCKET_ID + " = ? AND (" +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? )");
				cursorLoader.setSelectionArgs(
						new String[] {
								idAlbum,
								"image/jpeg",
								"image/jpg",
								"image/png"});
			} else {
				cursorLoader.setSelection(
						MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
								MediaStore.Images.ImageColumns.MIME_TYPE + " = ? ");
				cursorLoader.setSelectionArgs(
						new String[] {
								"image/jpeg",
								"image/jpg",
								"image/png"});
			}
		}
		// Removes any literal "AND()" from the selection already set; errors here are printed and
		// ignored.
		try {
			String query = cursorLoader.getSelection();
			if(!TextUtils.isEmpty(query)){
				if(query != null && query.contains("AND()")){
					query = query.replace("AND()","");
					cursorLoader.setSelection(query);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Get photos from the cache, or load them directly from the mediastore
	 */
	@Override
	public boolean enumPhotos(Album album, boolean bRefresh) {
		// Without storage permission nothing is reported and false is returned.
		if(!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS)){
			return false;
		}

		// Cache hit when not refreshing: the callback order is each photo, then gotPhoto(null,
		// null) if there were none or gotPhoto(album, null) otherwise, then finishGotAlbum(album).
		// It returns true.
		if(!bRefresh && cachedPhotos != null && cachedPhotos.containsKey(album.id)){		
			boolean hasPhotos = false;
			for (Iterator<String> it = (cachedPhotos.get(album.id)).keySet().iterator(); it.hasNext(); ) {
				String id = it.next();
				Photo photo = cachedPhotos.get(album.id).get(id);
				if(receiver != null && receiver.get() != null)
					receiver.get().gotPhoto(album, photo);
				hasPhotos = true;
			}
			album._hasPhotos = hasPhotos;
			if (!hasPhotos) {
				if(receiver != null && receiver.get() != null)
					receiver.get().gotPhoto(null, null);
			} else {
				if(receiver != null && receiver.get() != null)
					receiver.get().gotPhoto(album, null);
			}
			if(receiver != null && receiver.get() != null)
				receiver.get().finishGotAlbum(album);
			return true;
		} else {
			// Miss or refresh: gotPhoto(album, null) is sent before the asynchronous load, which
			// is why false is returned.
			if(receiver != null && receiver.get() != null)
				receiver.get().gotPhoto(album, null);
			enumPhotosDirectly(album);
			return false;
		}
	}

	/**
	 * Bundles the loader and its cursor so MyTask receives both as one varargs parameter.
	 */
	private class LoadCompleteParameter {
		public  Loader<Cursor> mLoader;
		public Cursor mData;

	}
	/**
	 * Raw listener that moves cursor reading onto MyTask; it passes a weak reference to itself so
	 * the task can unregister it from the loader.
	 */
	private class MyLoadCompleteListener implements Loader.OnLoadCompleteListener{
		Album mAlbum;
		MyLoadCompleteListener(Album album){
			this.mAlbum = album;
		}
		@Override
		public void onLoadComplete(Loader mLoader, Object mData) {
			LoadCompleteParameter params = new LoadCompleteParameter();
			params.mData = (Cursor)mData;
			params.mLoader = mLoader;

			// Runs on the thread that delivers the load result; the rows are read in
			// doInBackground instead.
			executeAsyncTask(new MyTask(mAlbum, new WeakReference<MyLoadCompleteListener>(this)) , params);
		}
	}

	/**
	 * Get all photos directly from android mediastore
	 *
	 * @param album
	 */
	public void enumPhotosDirectly(final Album album) {
		try {
			if(!PermissionManager.getInstance().checkSelfPermission(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS)){
				return;
			}

			CursorLoader cursorLoader = new CursorLoader(PurpleRainApp.getLastInstance());
			cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			String[] projection1 = new String[]{
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.DATE_MODIFIED,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_ADDED,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.WIDTH,
					MediaStore.Images.Media.HEIGHT,
					MediaStore.Images.Media.ORIENTATION,
					"0=0"
			};
			cursorLoader.setProjection(projection1);
			// Passing album.id restricts the selection to that bucket.
			filterImages(cursorLoader, noPNG, album.id);
			// Most recently modified first; the published batches, localPhotos and the cache keep
			// this order.
			cursorLoader.setSortOrder(MediaStore.Images.Media.DATE_MODIFIED + " DESC");

			if(receiver != null && receiver.get() != null){
				receiver.get().finishGotAlbum(null);
			}

			// Listener id 1; a new listener object is created for each call.
			cursorLoader.registerListener(1, new MyLoadCompleteListener(album) );
			cursorLoader.startLoading();

		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly):" );
		}
	}

	/**
	 * Reads the cursor off the UI thread, publishing Photo batches through onProgressUpdate, and
	 * returns the full list to onPostExecute, which also fills the cache.
	 */
	private class MyTask extends AsyncTask<LoadCompleteParameter, Photo, ArrayList<Photo>> {
		private WeakReference<MyLoadCompleteListener> myLoadCompleteListenerWeakReference;
		private Album mAlbum;

		public MyTask(Album album, WeakReference<MyLoadCompleteListener> myLoadCompleteListener){
			this.mAlbum = album;
			this.myLoadCompleteListenerWeakReference = myLoadCompleteListener;
		}
		@Override
		protected ArrayList<Photo> doInBackground(LoadCompleteParameter... params) {
			LoadCompleteParameter loadCompleteParameter = params[0];
			Loader mLoader = loadCompleteParameter.mLoader;
			Cursor mData = loadCompleteParameter.mData;

			// Stopping and unregistering here keeps later content changes from starting another
			// task for the same loader.
			if(mLoader != null)
				mLoader.stopLoading();
			MyLoadCompleteListener myLoadCompleteListener = myLoadCompleteListenerWeakReference.get();
			if (myLoadCompleteListener != null && mLoader != null) {
				try {
					// If unregistering throws, the error is reported and the task ends with a null
					// result.
					mLoader.unregisterListener(myLoadCompleteListener);
				} catch (Exception ex) {
					ErrorReporter.error(ex.toString());
					return null;
				}
			}

			if (mData != null) {
				// A cursor closed before processing yields null, which onPostExecute treats as an
				// empty album.
				if(mData.isClosed())
				{
					return null;
				}

				int idColumn = mData.getColumnIndex(MediaStore.Images.Media._ID);
				int nameColumn = mData.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				int pathColumn = mData.getColumnIndex(MediaStore.Images.Media.DATA);
				int dateaddColumn = mData.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
				int datemodifiedColumn = mData.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
				int datetakenColumn = mData.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);


				// The size and orientation columns are looked up only on API 16 and above;
				// otherwise they stay -1.
				int widthColumn = -1;
				int heightColumn = -1;
				int orientationColumn = -1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					widthColumn = mData.getColumnIndex(MediaStore.Images.Media.WIDTH);
					heightColumn = mData.getColumnIndex(MediaStore.Images.Media.HEIGHT);
					orientationColumn = mData.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				}


				// id, name and path are required; if any is missing, the cursor is closed, the
				// loader reset, and null is returned.
				if ((idColumn >= 0) && (nameColumn >= 0) && (pathColumn >= 0)) {

					ArrayList<Photo> localPhotos = new ArrayList<Photo>();
					try {
						// A batch buffer local to this method, distinct from the cachedPhotos
						// field.
						ArrayList<Photo> cachedPhotos = new ArrayList<Photo>();
						if(mData.moveToFirst()) {

							do {
								Photo photo = new Photo();
								try {
									photo.from = Source.Local;
									int id = mData.getInt(idColumn);
									photo.id = String.valueOf(id);
									photo.name = mData.getString(nameColumn);
									String path = mData.getString(pathColumn);
									photo.path = "file://" + path;

									// DATE_TAKEN is already in milliseconds; DATE_ADDED is in
									// seconds and is scaled, so 1,000 seconds becomes 1,000,000
									// ms. With neither column the timestamp stays at its default.
									if (datetakenColumn != -1 && !mData.isNull(datetakenColumn))
										photo.timestamp = mData.getLong(datetakenColumn);
									else if (dateaddColumn != -1)
										photo.timestamp = (long) mData.getLong(dateaddColumn) * 1000;

									// Stored unconverted, in the MediaStore's seconds.
									if (datemodifiedColumn != -1)
										photo.lastmodified = mData.getLong(datemodifiedColumn);


									// fall back to the mediastore size when exif has none
									Rect rect = getRectExif(photo, mData.getString(pathColumn));
									// The MediaStore ORIENTATION value is in degrees, so 90 and
									// 270 swap the stored width and height, as the EXIF path does.
									if (rect == null || rect.isEmpty()) {
										if (!mData.isNull(widthColumn) && !mData.isNull(heightColumn)) {
											int orientation = mData.getInt(orientationColumn);
											if (orientation == 90 || orientation == 270) {
												photo.width = mData.getInt(heightColumn);
												photo.height = mData.getInt(widthColumn);
											} else {
												photo.width = mData.getInt(widthColumn);
												photo.height = mData.getInt(heightColumn);
											}
										}
									}


									localPhotos.add(photo);

									cachedPhotos.add(photo);

									// A batch is published once the buffer exceeds 50, that is
									// every 51 photos; 120 photos give batches of 51, 51 and 18.
									if (cachedPhotos.size() > 50) {
										publishProgress(cachedPhotos.toArray(new Photo[0]));
										cachedPhotos.clear();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} while (mData.moveToNext());

							// Publishes the remainder, which may be an empty array when the count
							// was an exact multiple of 51.
							publishProgress(cachedPhotos.toArray(new Photo[0]));
							cachedPhotos.clear();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// The cursor is closed and the loader reset even after a failure, so
						// localPhotos may hold only part of the album.
						if (mData != null) {
							if (!mData.isClosed())
								mData.close();
						}
						if (mLoader != null)
							mLoader.reset();
					}
					return localPhotos;
				} else {
					if (!mData.isClosed())
						mData.close();
					if(mLoader != null)
						mLoader.reset();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> localPhotos) {
			super.onPostExecute(localPhotos);
			if(receiver != null && receiver.get() != null)
				receiver.get().gotPhoto(mAlbum, null);


			if(localPhotos != null && localPhotos.size() > 0){
				mAlbum._hasPhotos = true;
			} else {
				if(receiver != null && receiver.get() != null)
					receiver.get().gotPhoto(null, null);
			}
			if(receiver != null && receiver.get() != null)
				receiver.get().finishGotAlbum(mAlbum);

			// Replaces the whole cache, dropping other albums; for a null result the map stays
			// empty, so the next enumPhotos queries again.
			cachedPhotos = new HashMap<String,LinkedHashMap<String,Photo>>();
			LinkedHashMap<String,Photo> photos = new LinkedHashMap<String,Photo>();
			if(localPhotos != null) {
				for (int i = 0; i < localPhotos.size(); i++) {
					photos.put(localPhotos.get(i).id, localPhotos.get(i));
				}
				cachedPhotos.put(mAlbum.id, photos);
			}


		}
		@Override
		protected void onProgressUpdate(Photo... localPhotos) {
			super.onProgressUpdate(localPhotos);
			if (receiver != null && receiver.get() != null) {
				if (localPhotos != null)
					for (int i = 0; i < localPhotos.length; i++) {
						receiver.get().gotPhoto(mAlbum, localPhotos[i]);
					}
			}
		}
	}

	@Override
	public void release () {
		super.release();
	}

	@SafeVarargs
	private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				asyncTask.execute(params);
			}
		}catch (Exception ex){
			ErrorReporter.error(ex.toString());
		}
	}

}
