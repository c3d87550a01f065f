/*
 * Fills grid cells with Facebook album covers, titles and photo counts. getView inflates or reuses
 * a cell, tags the cover view with its Album and, if the album already has a path, passes it to
 * displayImage. displayImage loads the image through the base adapter's loadImageByPath and shows
 * the caption only after the image arrives. An album with no path first gets one from the Graph
 * API on a background task, which writes path and thumbPath into that Album object. The image is
 * then shown only if the cell is still tagged with that album.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.facebook.AccessToken;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.AlbumAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.GridView.TwoWayAbsListView;
import com.planetart.fpes.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumAdapter extends AlbumAdapter {

    public FacebookAlbumAdapter(Context context) {
        super(context, false);
    }

    /**
     * Each cell part is found from the loaded view's parent, so the cover view must be a direct
     * child of the cell that holds text_layout.
     */
    private void displayImage(final Album album, final ImageView vwImg, final ProgressBar spinner) {
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Blanking the cover and hiding the caption keeps a reused cell from showing the
                // previous album while the new image loads.
                spinner.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageResource(R.drawable.ic_empty);
                ((View) view.getParent()).findViewById(R.id.text_layout).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the caption stays hidden and the cover keeps the ic_empty
                // placeholder.
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
                View itemView = (View) view.getParent();
                View vwText = itemView.findViewById(R.id.text_layout);
                vwText.setVisibility(View.VISIBLE);
                TextView albumTitle = (TextView) vwText.findViewById(R.id.albumTitle);
                TextView albumCount = (TextView) vwText.findViewById(R.id.albumCount);

                // Reads the album from the tag set in getView rather than the captured one,
                // because the cell may have been bound to another album before this load finished.
                Album a = (Album) view.getTag();
                try {
                    if (a != null && a.path != null && a.path.equals(imageUri) ) { // Ensure the data hasn't been
                        // re-used
                        Logger2.i("Facebook", "album: " + a.name);
                        albumTitle.setText(a.name);
                        // The "me" entry shows no count; any other album shows its count, so a
                        // count of 42 becomes "42".
                        albumCount.setText(a.id.equals("me")?"":String.valueOf(a.count));
                    }
                } catch (NullPointerException exp) {
                    // Do nothing
                }

                // The cell is made visible even when the tag check fails, so only the caption text
                // is skipped.
                itemView.setVisibility(View.VISIBLE);
            }

        };
        // options comes from the base adapter and sets how the image loader decodes and caches the
        // image.
        loadImageByPath(options, album.path, vwImg, listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Album album = getItem(position);

        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(R.layout.layout_album_cell, parent, false);
            // Only new cells get the grid size here; reused cells keep the layout params they
            // already have.
            cell.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
        }

        final ProgressBar spinner = (ProgressBar) cell.findViewById(R.id.loading);
        final ImageView vwImg = (ImageView) cell.findViewById(R.id.albumCover);
        vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The tag marks which album owns the cell, and both the load listener and onPostExecute
        // check it.
        vwImg.setTag(album);

        if (album.path != null && album.path.length() > 0) {
            displayImage(album, vwImg, spinner);
        } else {
            // The spinner shows while the background task fetches a cover path.
            spinner.setVisibility(View.VISIBLE);
            cell.findViewById(R.id.text_layout).setVisibility(View.INVISIBLE);
            vwImg.setImageBitmap(null);
            new AsyncTask<Object, Void, Album>() {
                @Override
                protected Album doInBackground(Object... args) {
                    Album a = (Album) args[0];

                    try {
                        // Any exception in this block, including from the token lookup, is caught
                        // below, and the album is returned unchanged.
                        String token = AccessToken.getCurrentAccessToken().getToken();
                        if (token != null) {
                            JSONObject photoOriginalObject = null;

                            // With redirect=false, the profile picture endpoint returns JSON with
                            // data.url instead of the image itself.
                            if (a.id.equals("me")) {
                                //https://graph.facebook.com/me/picture?type=large&redirect=false
                                try {
                                    photoOriginalObject = HttpHelper.get(
                                            "https://graph.facebook.com/me/picture?type=large&redirect=false&access_token=" + token);
                                } catch (Exception exp) {
                                    photoOriginalObject = null;
                                }

                                if (photoOriginalObject != null) {
                                    try {
                                        a.path = photoOriginalObject.getJSONObject("data").getString("url");
                                    } catch (JSONException ex) {
                                        // On a bad response or a failed request, the "me" entry
                                        // falls back to a fixed drawable URI, so it always ends
                                        // with a path.
                                        a.path = "drawable://2131231286";
                                        ex.printStackTrace();
                                    }
                                } else {
                                    a.path = "drawable://2131231286";
                                }
                            } else {
                                try {
                                    photoOriginalObject = HttpHelper.get(
                                            "https://graph.facebook.com/" + a.coverPhotoID + "?fields=picture" + "&access_token=" + token);
                                } catch (Exception exp) {
                                    photoOriginalObject = null;
                                }

                                if (photoOriginalObject == null) {
                                    // Returning null makes onPostExecute skip this cell entirely.
                                    return null;
                                }
                                try {
                                    // If the response has no picture field, path keeps its old
                                    // empty value, and onPostExecute will not load anything.
                                    a.path = photoOriginalObject.getString("picture");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // This runs whenever a token was found, even if path is still empty.
                            a.thumbPath = a.path;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return a;
                }

                protected void onPostExecute(Album al) {
                    super.onPostExecute(al);
                    // path is written into the Album that was passed in, so a later bind of that
                    // same object takes the displayImage branch with no new request.
                    if (al != null && vwImg.getTag().equals(al)) { //continue only for the same album
                        if (al.path != null && al.path.length() > 0) {
                            displayImage(al, vwImg, spinner);
                        }
                    }
                }

            }.execute(album);
        }

        return cell;
    }

}
