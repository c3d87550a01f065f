/*
 * Lets the user pick, crop and upload a circular profile picture for a host fragment, and shows
 * the current one. Setting the image view starts the display at once. A stored account avatar URL
 * is loaded; failing that, a signed-in Facebook profile picture is fetched and uploaded; failing
 * that, the name initials are shown. For that reason the progress bar and initials view should be
 * set before the image view. A tap checks storage permissions and opens the system picker with
 * request code 1, and the host must forward onActivityResult here so the pick goes to cropping and
 * the cropped file goes to display and upload.
 */
package com.alnoro.freeprints.workflow.pages.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.PermissionManager;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.planetart.fpes.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds the host fragment and the three views it updates; each view field stays null until its
 * setter runs.
 */
public class AvatarSelector implements View.OnClickListener {
    private Fragment fragment;
    private ImageView avatarView;
    private TextView initialsView;
    private ProgressBar progressBar;
    private static final String TAG = "a";
    /**
     * Crop output is capped at 200 by 200 pixels, and startCrop also uses the same pair as a 1:1
     * aspect ratio.
     */
    private final int outputWidth = 200;
    private final int outputHeight = 200;
    /**
     * Checked before the picker opens; if the check fails they are requested with code 11.
     */
    public static final String[] PERMISSIONS = new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };

    public AvatarSelector(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks the Graph API for the current user's large profile picture. With redirect=false the
     * reply is JSON holding picture.data.url rather than the image itself. A non-empty URL is
     * loaded and uploaded through loadAvatar, and a reply with no picture object shows the
     * initials instead.
     */
    private void loadFacebookAvatar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        final Bundle parameters = new Bundle();
        parameters.putString("redirect", "false");
        parameters.putString("fields", "picture.type(large)");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest request = new GraphRequest(accessToken, "me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                final JSONObject data = response.getJSONObject();
                if (data != null && data.optJSONObject("picture") != null) {
                    JSONObject picture = data.optJSONObject("picture");
                    if (picture.optJSONObject("data") != null) {
                        String avatarUrl = picture.optJSONObject("data").optString("url");
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            loadAvatar(avatarUrl, true);
                            return;
                        }
                    }
                } else {
                    showInitials();
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Only a RESULT_OK pick with a data URI moves on to cropping; a cancelled pick is dropped
     * without a message.
     */
    private void handlePickerResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            if (uri == null) {
                Log.d(TAG, "imagePickerResult: Cannot resolve image uri");
                return ;
            }
            startCrop(uri);
        }
    }

    /**
     * After crop activity closed, use this method to handle result
     */
    private void handleCropResult(Intent data) {
        if (data == null) {
            return ;
        }

        // UCrop puts the file URI of the cropped JPEG in the result intent; with the settings in
        // startCrop, that file is user_avatar.jpg in the crop directory.
        Uri uri = UCrop.getOutput(data);
        if (uri == null) {
            Log.d(TAG, "croppingResult: Cannot resolve image uri");
            return ;
        }

        String imgPath = uri.getPath();
        if (TextUtils.isEmpty(imgPath)) {
            Log.d(TAG, "croppingResult: Cannot resolve image path");
            return ;
        }

        // The decoding below needs a local file path, so remote paths are refused.
        if (imgPath.startsWith("http://") || imgPath.startsWith("https://")) {
            Log.d(TAG, "croppingResult: Cannot select remote files");
            return;
        }

        try {
            // Decodes the file into a circular drawable. If this or the view update throws, the
            // catch skips the upload, so a file that could not be shown is never sent.
            RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(fragment.getResources(), imgPath);
            rb.setCircular(true);
            avatarView.setImageDrawable(rb);
            if (initialsView.getVisibility() != View.GONE) {
                initialsView.setVisibility(View.GONE);
            }

            RewardsManager.getInstance().uploadAvatar("user_avatar.jpg", HashUtils.getFileHash(imgPath), new File(imgPath));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "croppingResult: roundImageView is failed!");
            return;
        }
    }

    /**
     * After system image selector activity closed, use this method to launch crop activity
     */
    private void startCrop(Uri uri) {
        try {
            UCrop.Options options = new UCrop.Options();
            // JPEG at quality 80 with a circular dimmed overlay, so the user frames the square
            // crop as the circle it will be shown in.
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(80);
            options.setCircleDimmedLayer(true);
            options.setStatusBarColor(ContextCompat.getColor(fragment.getActivity(), R.color.dark_primary_color));
            options.setHideBottomControls(false);
            options.setToolbarColor(ContextCompat.getColor(fragment.getActivity(), R.color.primary_color));
            options.setToolbarTitle(fragment.getString(R.string.TXT_SELECT_PHOTO));

            // Overwrites any earlier user_avatar.jpg in the crop directory. Starting through the
            // fragment delivers the result to its onActivityResult with UCrop.REQUEST_CROP.
            UCrop.of(uri, Uri.fromFile(new File(getCropDirectory(), "user_avatar.jpg")))
                    .withMaxResultSize(outputWidth, outputHeight)
                    .withAspectRatio((float) outputWidth, (float) outputHeight)
                    .withOptions(options)
                    .start(fragment.getContext(), fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows url in the avatar view through the shared ImageLoader, cached on disk but not in
     * memory. When upload is true, as for the Facebook picture, the loaded bitmap is also saved as
     * a JPEG and sent as the account avatar. The stored account avatar passes false, so it is only
     * shown.
     */
    private void loadAvatar(String url, final boolean upload) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer());

        // Below Honeycomb (API 11) the image is decoded at exact size; on later versions it is
        // subsampled by a power of two.
        builder.imageScaleType(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? ImageScaleType.EXACTLY : ImageScaleType.IN_SAMPLE_POWER_OF_2);
        DisplayImageOptions options = builder.build();
        ImageLoader.getInstance().displayImage(url, avatarView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The load finishes asynchronously. Once the fragment is detached, getResources
                // would throw, so nothing is updated.
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                view.setVisibility(View.VISIBLE);
                RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(fragment.getResources(), loadedImage);
                rb.setCircular(true);
                avatarView.setImageDrawable(rb);

                if (upload) {
                    // Uses the same file name as the crop output, so each source overwrites the
                    // file the other last wrote.
                    String fileName = getCropDirectory() + "/" + "user_avatar.jpg";
                    String filePath = AndroidUtils.convertBitmapToJpgFile(loadedImage, fileName);

                    RewardsManager.getInstance().uploadAvatar(
                            "user_avatar.jpg",
                            HashUtils.getFileHash(filePath),
                            new File(filePath));
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                // The view stays hidden behind the progress bar until onLoadingComplete makes it
                // visible again.
                view.setVisibility(View.GONE);

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds a two-letter label from the first character of each name; a first name starting with
     * A and a last name starting with L give AL.
     */
    private void showInitials() {
        String firstName = Account.getAccountFirstName();
        String familyName = Account.getAccountLastName();
        String initials = "" + firstName.charAt(0) + familyName.charAt(0);

        initialsView.setText(initials);
        initialsView.setVisibility(View.VISIBLE);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the image-crop-picker directory in the app's private files area and creates it on
     * first use. Both the crop output and the converted Facebook picture are written here.
     */
    private String getCropDirectory() {
        Context context = fragment.getContext();
        File cropDirectory = context.getFileStreamPath("image-crop-picker");
        boolean isCreated = cropDirectory.exists();

        if (!isCreated) {
            cropDirectory.mkdirs();
        }

        return cropDirectory.getPath();
    }

    /**
     * Routes results from the picker (code 1) and from the crop screen (UCrop.REQUEST_CROP); code
     * 2 and any other code are ignored. The crop branch does not check resultCode and relies on
     * the null checks in handleCropResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case UCrop.REQUEST_CROP:
                handleCropResult(data);
                break;
            case 2:
                break;
            case 1:
                handlePickerResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the picker only when the permission check passes. Otherwise it requests the
        // permissions with code 11, and this call does not open the picker.
        if (PermissionManager.getInstance().checkSelfPermission(fragment.getContext(), PERMISSIONS)) {
            startPickerPhoto();
        } else {
            PermissionManager.getInstance().requestPermissions(fragment, PERMISSIONS, 11, true);
        }
    }

    public void setmProgressBar(ProgressBar mProgressBar) {
        this.progressBar = mProgressBar;
    }

    /**
     * Registers this object as the view's click listener, then chooses the first display source in
     * this order: account avatar URL, Facebook picture when signed in, initials. Any exception is
     * logged and leaves the views as they were.
     */
    public void setmRoundImageView(ImageView mRoundImageView) {
        this.avatarView = mRoundImageView;
        this.avatarView.setOnClickListener(this);

        try {
            String avatarUrl = Account.getAvatar();
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                loadAvatar(avatarUrl, false);
            } else {
                if (FacebookGalleryProvider.getSignStatus()) {
                    loadFacebookAvatar();
                } else {
                    showInitials();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "setmRoundImageView: set avitar icon view exception");
        }
    }

    public void setmRoundTextView(TextView mRoundTextView) {
        this.initialsView = mRoundTextView;
    }

    public void startPickerPhoto() {
        try {
            // ACTION_PICK on external image media with EXTRA_LOCAL_ONLY asks for images already on
            // the device, and the chooser lets the user pick which app handles it.
            Intent sysImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            sysImage.setType("image/*");
            sysImage.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            Intent chooser = Intent.createChooser(sysImage, RegionConfig.getString(R.string.TXT_SELECT_PHOTO));
            fragment.startActivityForResult(chooser, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
