/*
 * Connects the photo picker to a Facebook account through the Facebook SDK: it handles login and
 * permissions, then lists albums and their photos from the Graph API. Albums and photos come back
 * from asynchronous Graph requests, which follow "next" page links by setting a callback on each
 * follow-up request. Results are posted through two Handlers so that the weakly held receiver gets
 * gotAlbum, gotPhoto and finishGotAlbum calls on the thread that built the provider. A null album
 * or null photo marks the end of a list. The first full listing is cached, and later calls replay
 * the cache synchronously. init must run before login, because it stores the Activity context and
 * registers the login callback.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.account.FacebookLogin;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.IGalleryReceiver;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation turns off the lint check for the two anonymous Handler subclasses built in the
 * constructor; each keeps a reference to this provider while its messages wait in the queue.
 */
@SuppressLint("HandlerLeak")
public class FacebookGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = FacebookGalleryProvider.class.getSimpleName();
    static final Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * Used both as the album key and as the Graph path prefix, so album.id + "/photos" becomes
     * "me/photos".
     */
    public static final String kFacebookAlbumPhotosOfMeID = "me";

    static final String DISPLAY_STRING = "touch";
    public static final String kCallbackURLBaseString = "exampleapp://callback";
    /**
     * Each login must grant both of these; didLogin, getSignStatus and the login callback check
     * for the full list with containsAll.
     */
    static final List<String> requiredPermission = Arrays.asList("user_photos", "email");

    /**
     * Held weakly so the provider does not keep a closed screen alive, which is why every delivery
     * first checks that get() is non-null.
     */
    private WeakReference<IGalleryReceiver> receiver;
    /**
     * Created in init and public so the hosting screen can forward activity results to it, which
     * the Facebook SDK needs before the login callback can fire.
     */
    public CallbackManager callbackManager;
    public WebView webView;
    public Context mContext;
    public Bundle mSavedInstanceState;
    /**
     * Set to the same map object as albums once the first album page is parsed; from then on
     * enumAlbums replays it and makes no requests.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    /**
     * Maps album id to that album's photos in arrival order. enumPhotos clears it before each
     * network listing, so it holds at most one album at a time.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;
    private LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
    /**
     * Collects every photo parsed since the last enumPhotos call, across all pages, and is rebuilt
     * into cachedPhotos after each page.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    /**
     * Counts repeat permission requests: the login callback asks again only while this is below 1,
     * and only the constructor resets it.
     */
    public int mPermissionTry = 0;
    private Handler mHandler;
    private Handler sHandler;
    /**
     * Static, so it is shared by every provider instance; enumPhotos resets it to 0.
     */
    private static int sPageIndex = 0;
    /**
     * Raised on each network enumPhotos call. Callbacks capture the value they started with and
     * drop their response once it has moved on.
     */
    private int mPhotoRequestId = 0;

    public FacebookGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
        this.mPermissionTry = 0;

        // Built with the no-argument constructor, so it is tied to the Looper of the thread that
        // creates the provider. A non-null obj is one album; a null obj means a page or listing
        // has ended and also triggers finishGotAlbum(null).
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
                    if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                        FacebookGalleryProvider.this.receiver.get().gotAlbum((Album)msg.obj);
                    }
                } else {
                    if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                        FacebookGalleryProvider.this.receiver.get().gotAlbum(null);
                        FacebookGalleryProvider.this.receiver.get().finishGotAlbum(null);
                    }
                }
            }
        };
        
        // msg.obj is always a map with "album" and "photo" keys. A null photo is passed through as
        // the end-of-album signal, and finishGotAlbum runs after every message, not only after the
        // last one.
        sHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
                if (FacebookGalleryProvider.this.receiver != null && FacebookGalleryProvider.this.receiver.get() != null) {
                    FacebookGalleryProvider.this.receiver.get().gotPhoto((Album)data.get("album"), (Photo)data.get("photo"));
                    FacebookGalleryProvider.this.receiver.get().finishGotAlbum((Album)data.get("album"));
                }
            }
        };
    }

    @Override
    public void release() {
        super.release();

        // getLoginURL and the login callbacks use mContext, so login cannot start after release
        // until init runs again.
        mContext = null;
    }

    /**
     * Sent as the Graph "limit" parameter for photo pages; parsePhotos also treats a page with
     * fewer items than this as the last page.
     */
    private static final int PAGE_LIMIT = 100;
    private static final String kFacebookAlbumPhotosOfMeTitle = "Photos of You";
    private static final String kFacebookAlbumPhotosOfMeCoverImage = "Silhouette.png";
    /**
     * Page size for album listing requests.
     */
    private static final int ALBUM_PAGE_LIMIT = 60;

    /**
     * Holds the size and URL of one Facebook image variant while it is chosen.
     */
    private static class FBPhoto {
        public int width;
        public int height;
        public String path;
    }

    public static boolean getSignStatus() {

        // This repeats the token check in didLogin(); only an unexpired current token that holds
        // the required permissions counts as signed in.
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().containsAll(requiredPermission) && !AccessToken.getCurrentAccessToken().isExpired();
    }
    
    /**
     * Same check as the static getSignStatus; an expired token or one missing either permission
     * counts as logged out.
     */
    @Override
    public boolean didLogin() {
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().containsAll(requiredPermission) && !AccessToken.getCurrentAccessToken().isExpired();
    }

    /**
     * Login is started here through the SDK, and its result arrives through the callback
     * registered in init, not through a URL. The empty string is returned in every case, and
     * mContext must be an Activity for the cast to work.
     */
    @Override
    public String getLoginURL() {
        if (mContext == null) {
            Logger2.logError(TAG, "mContext == null");
        } else {
            LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, requiredPermission);
        }

        return "";
    }

    @Override
    public void pageFinished(String url) {
    }

    // Picks the largest image variant (by its longer side)
    private FBPhoto getSourceURLFromFacebookImages(JSONArray imgSources) {
        // Returns null only when the array is empty or its first entry cannot be read, because any
        // size, even 0, passes the first comparison.
        FBPhoto retPhoto = null;
        int maxSize = 0;

        try {
            for (int i = 0; i < imgSources.length(); i++) {
                JSONObject imgSource = imgSources.getJSONObject(i);

                int width = imgSource.optInt("width");
                int height = imgSource.optInt("height");
                int size = Math.max(width, height);

                // The test is >= rather than >, so on a tie the later entry wins: for variants
                // 720x960 and then 960x720 both sizes are 960, and the second one is returned.
                if (size >= maxSize) {
                    FBPhoto photo = new FBPhoto();
                    photo.path = imgSource.optString("source");
                    photo.width = width;
                    photo.height = height;
                    retPhoto = photo;
                    maxSize = size;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retPhoto;
    }

    /**
     * Called with each page of "me/albums". Albums are added to the shared albums map by id and
     * each one is posted to mHandler, followed by a null message for the end of the page. Any
     * parse failure, such as a missing "data" array, is printed and leaves whatever was already
     * added.
     */
    public void parseAlbum(GraphResponse response) {
        try {
            if (response.getJSONObject() == null) {
                return;
            }

            JSONArray data = (JSONArray) response.getJSONObject().get("data");

            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject el = (JSONObject) data.get(i);
					String albumID = (String) el.get("id");
					// An album whose id is already in the map is reused as it is, without parsing
					// again, and posted again.
					Album album = albums.get(albumID);
					if (album == null) {
                        album = new Album();
                        album.from = Source.Facebook;

                        album.parentID = null;
                        album.id = albumID;

                        try {
                            album.coverPhotoID = el.getJSONObject("cover_photo").getString("id");
                        } catch (Exception e) {
                        }

                        try {
                            album.name = localizeAlbumName(el.getString("name"));
                        } catch (Exception e) {
                        }

                        try {
                            // An album reporting zero photos is skipped completely: it is neither
                            // stored nor posted. If "count" is missing, the exception is ignored
                            // and the album is kept with its default count.
                            album.count = el.getInt("count");
                            if (album.count == 0)
                                continue;
                        } catch (Exception e) {
                        }
                    }

                    albums.put(albumID, album);

                    mHandler.sendMessage(mHandler.obtainMessage(0, album));
                }

                // Send a null album to mark the end of this page
                mHandler.sendMessage(mHandler.obtainMessage(0, null));
            }

            // cachedAlbums now points at the same map, so later pages added to albums also show up
            // in the cache.
            cachedAlbums = albums;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once for each photo page of an album. Each photo is posted through sHandler as it is
     * parsed; the end marker follows when this is the last page, and the album's photo cache is
     * rebuilt afterwards.
     */
    private void parsePhotos(Album album, GraphResponse response) {
        try {
            if (response.getJSONObject() == null) {
                // A failed request has no page; it ends the album in the catch below.
                throw new JSONException("no photo page");
            }

            JSONArray photosData = response.getJSONObject().getJSONArray("data");

            for (int i = 0; i < photosData.length(); i++) {
                JSONObject photoData = photosData.getJSONObject(i);

                Photo photo = new Photo();
                photo.from = Source.Facebook;

                photo.id = photoData.getString("id");

                try {
                    photo.name = photoData.getString("name");
                } catch (Exception e) {

                }

                // create photo paths
                FBPhoto fbPhoto = getSourceURLFromFacebookImages(photoData.getJSONArray("images"));
                // Both the full and low-resolution paths use the largest variant, so the photo's
                // width and height are those of that variant.
                photo.lowResPath = fbPhoto.path;
                photo.path = fbPhoto.path;
                photo.width = fbPhoto.width;
                photo.height = fbPhoto.height;

                // The thumbnail comes from "source" when the page includes it and from "picture"
                // otherwise; optString yields an empty string if neither is present.
                String key = photoData.has("source") ? "source" : "picture";
                photo.thumbPath = photoData.optString(key);

                // create timestamps
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                if (photoData.optString("created_time") != null && !"".equals(photoData.optString("created_time"))) {
                    try {
                        // The Z pattern expects an offset written like +0000. If parsing fails,
                        // the error is reported and the timestamp keeps its default value.
                        photo.timestamp = ((format.parse(photoData.optString("created_time")) == null) ? 0 : format.parse(photoData.getString("created_time")).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        ErrorReporter.sendExceptionToGA(e);
                    }
                }

                photos.add(photo);

                HashMap<String, Object> data = new HashMap<String, Object>();
            	data.put("album", album);
            	data.put("photo", photo);
            	sHandler.sendMessage(sHandler.obtainMessage(0, data));
            }

            // If all the photos in this album have been enumerated, send a nil photo to indicate the end of enumeration
            if (photosData.length() < PAGE_LIMIT || response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT) == null) {
            	// With 250 photos, pages of 100, 100 and 50 arrive, and the third sends the end
            	// marker because 50 < 100. A full last page sends it only when the response has no
            	// next-page request.
            	HashMap<String, Object> data = new HashMap<String, Object>();
            	data.put("album", album);
            	data.put("photo", null);
            	sHandler.sendMessage(sHandler.obtainMessage(0, data));
            }

            // Built from every photo gathered since enumPhotos started, not only this page, so the
            // cache grows page by page; photos with the same id collapse into a single entry.
            LinkedHashMap<String, Photo> cachedPhotos = new LinkedHashMap<String, Photo>();
            for (int i = 0; i < photos.size(); i++) {
                cachedPhotos.put(photos.get(i).id, photos.get(i));
            }

            if (photos.size() > 0) {
                album._hasPhotos = true;
            } else {
                album._hasPhotos = false;
                // An album that turns out empty gets count 0, which makes a later cached replay in
                // enumPhotos end with gotPhoto(null, null).
                album.count = 0;
            }

            // This local map shadows the field of the same name, so this. is needed to store it in
            // the field.
            this.cachedPhotos.put(album.id, cachedPhotos);
        } catch (JSONException e) {
            // A page without its fields ends the album, so the receiver stops loading.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("album", album);
            data.put("photo", null);
            sHandler.sendMessage(sHandler.obtainMessage(0, data));
        }
    }

    /**
     * Follows the "next" link of an album page. Each follow-up request parses its page and then
     * calls this method again, so the chain stops only when no next request exists or a request
     * fails; either way a final null reaches mHandler.
     */
    public void checkAlbumPageNext(GraphResponse response) {
        try {
            GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (nextRequest != null) {
                Bundle parameters = new Bundle();
                parameters.putString("limit", Integer.toString(ALBUM_PAGE_LIMIT));
                parameters.putString("fields", "id,name,cover_photo,count");
                nextRequest.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        parseAlbum(response);
                        checkAlbumPageNext(response);
                    }
                });
                // These parameters replace those on the SDK's next-page request, keeping the same
                // page size and fields as the first album request.
                nextRequest.setParameters(parameters);
                nextRequest.executeAsync();
            } else {

                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(0, null));
                }
            }
        } catch (Exception e) {

            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(0, null));
            }
        }
    }

    /**
     * Returns true after replaying cached albums synchronously, ending with gotAlbum(null) and
     * finishGotAlbum(null). Otherwise it returns false and the albums arrive later through
     * mHandler.
     */
    @Override
    public boolean enumAlbums() {
        if (cachedAlbums != null) {
        	for (String key : cachedAlbums.keySet()) {
        		if (receiver != null && receiver.get() != null) {
        			receiver.get().gotAlbum(cachedAlbums.get(key));
        		}
        	}

        	if (receiver != null && receiver.get() != null) {
				receiver.get().gotAlbum(null);
				receiver.get().finishGotAlbum(null);
			}
            return true;
        }

        if (albums == null) {
            albums = new LinkedHashMap<String, Album>();
        }

        // Clearing here also empties cachedAlbums whenever both point at the same map, but that
        // can only be the case after the early return above, so a listing always starts from an
        // empty map.
        albums.clear();

        // send PhotosOfMe as the first album
        Album photosOfYouAlbum = new Album();
        photosOfYouAlbum.from = Source.Facebook;

        photosOfYouAlbum.id = kFacebookAlbumPhotosOfMeID;
        photosOfYouAlbum.name = RegionConfig.getString(R.string.FB_PHOTOS_OF_YOU);
        // A fixed count rather than a value from Facebook; it is non-zero, so a cached replay of
        // this album ends with gotPhoto(album, null).
        photosOfYouAlbum.count = 20;

        albums.put(photosOfYouAlbum.id, photosOfYouAlbum);
        // Posted before the album request starts, so this album is always delivered first.
        mHandler.sendMessage(mHandler.obtainMessage(0, photosOfYouAlbum));

        Bundle parameters = new Bundle();
        parameters.putString("limit", Integer.toString(ALBUM_PAGE_LIMIT));
        parameters.putString("fields", "id,name,cover_photo,count");

        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/albums",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        parseAlbum(response);
                        checkAlbumPageNext(response);
                    }
                }
        );
        request.setParameters(parameters);
        request.executeAsync();

        return false;
    }

    /**
     * Always false, and no listing is started.
     */
    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }
    
    /**
     * Its id is null, so enumPhotos on this album sends the end marker at once without a request.
     */
    @Override
    public Album getRootAlbum() {
    	Album album = new Album();
    	album.from = Source.Facebook;
    	album.id = null;
    	album.name = RegionConfig.getString(R.string.FB_PHOTOS_OF_YOU);
    	return album;
    }

    /**
     * Follows the "next" link for photos the same way checkAlbumPageNext does for albums, one
     * request at a time. It does nothing when there is no next page, because parsePhotos has
     * already sent the end marker.
     */
    public void iterateStatuses(final Album album, GraphResponse response) {
        GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
        if (nextRequest != null) {
            // Copies the current id so that a page still loading when enumPhotos restarts is
            // ignored and does not mix with the new listing.
            final int requestId = mPhotoRequestId;
            Bundle parameters = new Bundle();
            parameters.putString("limit", Integer.toString(PAGE_LIMIT));
            parameters.putString("fields", "id,name,cover_photo,count,created_time,updated_time");
            nextRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (requestId != mPhotoRequestId) {
                        return;
                    }
                    parsePhotos(album, response);
                    iterateStatuses(album, response);
                }
            });
            nextRequest.setParameters(parameters);
            nextRequest.executeAsync();
        }
    }

    /**
     * Returns true when it answers synchronously from the cache (unless refresh is set). Otherwise
     * it starts a paged request and returns false, and photos arrive through sHandler.
     */
    @Override
    public boolean enumPhotos(final Album album, boolean refresh) {
        if (!refresh && cachedPhotos != null && cachedPhotos.containsKey(album.id)) {
        	for (String key : cachedPhotos.get(album.id).keySet()) {
        		if (receiver != null && receiver.get() != null) {
        			receiver.get().gotPhoto(album, cachedPhotos.get(album.id).get(key));
        		}
        	}

        	// The end marker uses a null album when the album had no photos and the album itself
        	// otherwise, so the receiver can tell an empty album from a finished one.
        	if (album.count == 0) {
        		if (receiver != null && receiver.get() != null) {
        			receiver.get().gotPhoto(null, null);
        		}
        	} else {
        		if (receiver != null && receiver.get() != null) {
        			receiver.get().gotPhoto(album, null);
        		}
        	}
        	if (receiver != null && receiver.get() != null) {
				receiver.get().finishGotAlbum(album);
			}
            return true;
        }
        // Called before any network work so the receiver can reset its grid.
        if (receiver != null && receiver.get() != null) {
            receiver.get().refreshGrid();
        }
        
        if (album.id == null || album.id.isEmpty()) {
        	if (receiver != null && receiver.get() != null) {
    			receiver.get().gotPhoto(album, null);
    			receiver.get().finishGotAlbum(album);
    		}
        	return false;
        }
        
        if (cachedPhotos == null) {
            cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
        }
        // The whole photo cache is dropped, so going back to an earlier album later means fetching
        // it again.
        cachedPhotos.clear();

        if (photos == null) {
            photos = new ArrayList<Photo>();
        }
        photos.clear();

        sPageIndex = 0;
        // Pre-increment so that requests from every earlier call now have stale ids.
        final int requestId = ++mPhotoRequestId;

        Bundle parameters = new Bundle();
        parameters.putString("limit", Integer.toString(PAGE_LIMIT));
        parameters.putString("fields", "id,name,picture,source,images,created_time,updated_time");

        // For the "me" album the path becomes "me/photos"; for other albums it is "<album
        // id>/photos".
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                album.id + "/photos",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (requestId != mPhotoRequestId) {
                            return;
                        }
                        parsePhotos(album, response);
                        iterateStatuses(album, response);
                    }
                }
        );
        request.setParameters(parameters);
        request.executeAsync();

        // False here always means the results are still on their way, including when the request
        // later fails.
        return false;
    }

    /**
     * Registers the Facebook login callback and refreshes the current access token, if any.
     */
    public void init(Context context, Bundle savedInstanceState) {
    	// The context is cast to Activity during login, so it must be an Activity.
    	this.mContext = context;
		this.mSavedInstanceState = savedInstanceState;

		// A new manager is created on each call and registered with the shared LoginManager, so
		// call this once per screen.
		this.callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A login that succeeds without both permissions counts as a failure. For
                        // example, with user_photos denied the first time, mPermissionTry goes
                        // from 0 to 1 and login is shown again; if it is denied again, the
                        // receiver gets loginFailed.
                        if (!AccessToken.getCurrentAccessToken().getPermissions().containsAll(requiredPermission)) {
                            if (mPermissionTry < 1) {
                                mPermissionTry++;
                                // ask once more for the missing permissions
                                TrackerHelper.sendEvent(mContext,
                                        "Facebook", "Select Photos", "Request permission", 1L);
                                LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, requiredPermission);
                                return;
                            } else {
                                if (receiver != null && receiver.get() != null) {
                                    receiver.get().loginFailed();
                                }
                            }
                            return;
                        }
                        // upload user facebook email address
                        uploadFacebookEmail();

                        // These follow-up steps run only once every required permission has been
                        // granted; the receiver is told of success after they are started.
                        FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
                        registerTokenForFacebook();
                        
                        if (receiver != null && receiver.get() != null) {
                            receiver.get().loginSuccess();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling counts as a failure for the receiver and is also reported to
                        // the tracker.
                        TrackerHelper.sendEvent(mContext,
                                "Facebook", "Facebook Login Cancelled",
                                "", 1L);

                        if (receiver != null && receiver.get() != null) {
                            receiver.get().loginFailed();
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (error != null) {
                            // Shows the error's message, or its toString when it has none.
                            CustomToast.makeText(mContext,
                                    error.getMessage() != null ? error.getMessage() : error.toString(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        TrackerHelper.sendEvent(mContext,
                                "Facebook", "Facebook Login Failed",
                                "", 1L);

                        if (receiver != null && receiver.get() != null) {
                            receiver.get().loginFailed();
                        }
                    }
                });

        // The refresh runs only when there is an existing token; the SDK updates the current token
        // when it finishes.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync();
		}
    }

    /**
     * Asks the Graph API for only the email field of the current user.
     */
    private void uploadFacebookEmail() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    try {
                        // getString throws when the email was not returned, and the exception is
                        // caught below, so nothing is uploaded.
                        String email = object.getString("email");
                        FacebookLogin.uploadFacebookEmail(email);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

	/**
	 * Static so it can be called without a provider, and it is also called after a successful
	 * login with full permissions.
	 */
	static public void registerTokenForFacebook() {
		// Only runs when the user is logged in to the app's own account, since the token is linked
		// to that account.
		if (!Account.hasLogin()) return;
		
		// An empty token string is treated like having no token, and no request is sent.
		String strAccessToekn = AccessToken.getCurrentAccessToken() != null && !TextUtils.isEmpty(AccessToken.getCurrentAccessToken().getToken()) ? AccessToken.getCurrentAccessToken().getToken() : null;
		if (strAccessToekn != null) {
			// Success and failure are only logged; neither outcome is retried or passed on to the
			// caller.
			FreePrintsAPI.getsInstance().registerSocialToken("facebook", strAccessToekn, new FreePrintsAPI.APICallBack() {
				@Override
				public void onSuccess(JSONObject json) {
					Logger2.logDebug("registerTokenForFacebook", "Success!");
				}

				@Override
				public void onFailed(JSONObject errJson) {
					Logger2.logDebug("registerTokenForFacebook", "Failed!");
				}
			});
		}
	}

	/**
	 * Only the SDK login state is cleared; albums and photos cached in a provider stay until it is
	 * replaced.
	 */
	static public void signout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Only these four exact English titles are swapped for localized strings. Any other title, or
     * a lookup that throws, returns the name unchanged.
     */
    private String localizeAlbumName(String albumTitle) {
        if (albumTitle == null) {
            return null;
        }

        try {
            if (albumTitle.equals("Cover Photos")) {
                return RegionConfig.getString(R.string.FB_COVER_PHOTOS);
            } else if (albumTitle.equals("Timeline Photos")) {
                return RegionConfig.getString(R.string.FB_TIMELINE_PHOTOS);
            } else if (albumTitle.equals("Profile Pictures")) {
                return RegionConfig.getString(R.string.FB_PROFILE_PICTURES);
            } else if (albumTitle.equals("Mobile Uploads")) {
                return RegionConfig.getString(R.string.FB_MOBILE_UPLOADS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return albumTitle;
    }
}
