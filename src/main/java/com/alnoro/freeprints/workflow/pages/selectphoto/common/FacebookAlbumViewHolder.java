/*
 * Binds an album cell: it fills in the title and count, then loads a cover image. An album that
 * already has a path is loaded directly. Otherwise, when the album has photos and a Facebook
 * access token exists, an asynchronous Graph request fetches a cover URL, stores it in album.path
 * and thumbPath, and loads it only if the image view still carries that album as its tag. For id
 * "me" the request fetches the profile picture; for other albums it asks for the cover photo's
 * "picture" field. The shared loading listener toggles the spinner and, on completion, reveals the
 * text layout and the cell's grandparent view.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.planetart.fpes.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumViewHolder extends AlbumViewHolder {
    public FacebookAlbumViewHolder(View view, boolean showTitle) {
        super(view, showTitle);
    }

    @Override
    public void BinderCustomViewHolder(Object item) {
        final Album album = (Album)item;

        final ProgressBar spinner = (ProgressBar)itemView.findViewById(R.id.loading);
        if (spinner != null){
            spinner.setVisibility(View.INVISIBLE);
        }
        View content = itemView.findViewById(R.id.text_layout);
        if (content != null){
            TextView title = (TextView) content.findViewById(R.id.albumTitle);
            TextView albumCount = (TextView) content.findViewById(R.id.albumCount);
            // A zero or negative count leaves whatever text the reused view already held.
            if (albumCount != null && album.count > 0){
                albumCount.setText(String.valueOf(album.count));
            }
            if (title != null && !TextUtils.isEmpty(album.name)){
                // The text after the last "/" is used when a slash exists, so "a/b" shows "b";
                // otherwise the full name is shown.
                title.setText(album.name.lastIndexOf("/") != -1 ? album.name.substring(album.name.lastIndexOf("/") + 1, album.name.length()) : album.name);
                title.setVisibility(View.VISIBLE);
            }
        }

        final ImageView vwImg = (ImageView) itemView.findViewById(R.id.albumCover);
        if ( vwImg != null){
            // The album tag is what both the listener and the Graph callbacks compare against to
            // detect that the view has been rebound.
            vwImg.setTag(album);
            vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            vwImg.setVisibility(View.VISIBLE);
            final SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                    ((ImageView)view).setImageBitmap(null);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                    //show album name now
                    View content = ((View)((View)view.getParent()).getParent()).findViewById(R.id.text_layout);
                    content.setVisibility(View.VISIBLE);
                    TextView title = (TextView) content.findViewById(R.id.albumTitle);
                    TextView albumCount = (TextView) content.findViewById(R.id.albumCount);
                    Album album = (Album)view.getTag();
                    // Title and count are overwritten, this time with the full unsplit name, only
                    // when the tagged album's path equals the loaded URI, so a late load for a
                    // rebound view does not change its text.
                    if (album != null && album.path != null && album.path.equals(imageUri)) {
                        title.setText(album.name);
                        albumCount.setText(String.valueOf(album.count));
                    }
                    ((View)view.getParent().getParent()).setVisibility(View.VISIBLE);
                }
            };

            // A non-empty path means the cover URL is already known, either from the data source
            // or from an earlier Graph response stored on the album.
            if (album.path != null && album.path.length() > 0) {
                loadImageByPath(options, album.path, vwImg, imageLoadingListener);
            } else {
                // While the cover URL is being fetched, the spinner shows over an emptied image.
                spinner.setVisibility(View.VISIBLE);
                vwImg.setImageBitmap(null);

                // A Graph request is made only for albums flagged as having photos or with a
                // non-zero count.
                if (album._hasPhotos || album.count != 0){
                    String accessToken = AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
                    if (accessToken != null){
                        GraphRequest.Callback callback = null;
                        GraphRequest req = null;
                        Bundle params;
                        if (album.id.equals("me")) {
                            params = new Bundle();
                            // With redirect set to "false", the picture endpoint returns JSON
                            // whose data.url holds the image address instead of redirecting to the
                            // image itself.
                            params.putString("fields","url");
                            params.putString("type","large");
                            params.putString("redirect","false");
                            callback = new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    JSONObject json  = response.getJSONObject();
                                    if (json == null) {
                                        // With no JSON response, or with a missing data.url, a
                                        // bundled placeholder drawable is used, so the path is
                                        // never left empty on this branch.
                                        album.path = "drawable://" + R.drawable.placeholder_album;
                                    } else {
                                        try {
                                            album.path = json.getJSONObject("data").getString("url");
                                        } catch (JSONException e) {
                                            album.path = "drawable://" + R.drawable.placeholder_album;
                                            e.printStackTrace();
                                        }
                                    }

                                    // thumbPath mirrors path, so later binds of the same album
                                    // take the direct-load branch.
                                    album.thumbPath = album.path;

                                    //done. if still for this vwImg view & album object, set value. or else, views are reused.
                                    if (album != null && vwImg.getTag().equals(album) && album.path != null && album.path.length() > 0) {
                                        loadImageByPath(options, album.path, vwImg, imageLoadingListener);
                                    } else if (album == null || (album != null && vwImg.getTag().equals(album) && album.thumbPath == null)) {
                                        spinner.setVisibility(View.GONE);
                                    }
                                }
                            };
                            // For the "me" album, the request goes to the current user's profile
                            // picture.
                            req = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/picture", callback);
                            req.setParameters(params);
                        } else {
                            params = new Bundle();
                            params.putString("fields", "picture");
                            callback = new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    JSONObject json  = response.getJSONObject();
                                    // The path changes only when a non-empty "picture" value comes
                                    // back; otherwise the album keeps its empty path.
                                    if (json != null && !TextUtils.isEmpty(json.optString("picture"))) {
                                        album.path = json.optString("picture");
                                        album.thumbPath = album.path;
                                    }

                                    //done. if still for this vwImg view & album object, set value. or else, views are reused.
                                    if (album != null && vwImg.getTag().equals(album) && album.path != null && album.path.length() > 0) {
                                        loadImageByPath(options, album.path, vwImg, imageLoadingListener);
                                    } else if (album == null || (album != null && vwImg.getTag().equals(album) && album.thumbPath == null)) {
                                        spinner.setVisibility(View.GONE);
                                    }
                                }
                            };
                            // For every other album, the cover photo's id is used as the Graph
                            // path, and the request asks only for its "picture" field.
                            req = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), album.coverPhotoID, callback);
                            req.setParameters(params);
                        }
                        // The request runs in the background, and its callback updates the album
                        // object whether or not the view is still bound to it.
                        req.executeAsync();
                    }
                } else {
                    // An album with no photos gets no request; the spinner is hidden and the image
                    // stays empty after the bitmap was cleared above.
                    spinner.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
