/*
 * Builds an invite-and-earn screen: a preview of a cart photo, or a bundled stock photo, drawn
 * inside tilted white frames; the user's invite code, which copies to the clipboard on tap; and
 * buttons that share an invite by email, SMS, Twitter, Facebook or a separate share activity.
 * setupImageLayout picks the photo and adds a PhotoSlot. After the first layout pass, the slot
 * loads the bitmap and hands it to layoutPhotoInSizeBox, which sizes the box and paints the frames
 * with drawPolaroidFrame. Facebook sharing is driven by the pendingShare flag, which is kept in
 * saved state, so a share that waits on login resumes in the login success callback. Server
 * results reach the UI through messageHandler's what codes.
 */
package com.alnoro.freeprints.workflow.pages.tellafriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.flavor.BuildFlavor;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.NetworkHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.home.InviteEarnInfoDialog;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.rewards.RewardsManager;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * As a DialogInterface.OnCancelListener, the fragment dismisses whichever dialog reports the
 * cancel.
 */
public class InviteAndEarnFragment extends BaseFragment implements DialogInterface.OnCancelListener {
    /**
     * Bundle key that carries pendingShare across recreation. onSaveInstanceState writes it and
     * onCreateView reads it back.
     */
    private static final String STATE_SHARING = "STATE_SHARING";
    /**
     * context and hostActivity are both set to getActivity() in onCreateView, so they stay null
     * until then. messageHandler, the progress dialog and the toolbar listener use them.
     */
    private Context context;
    protected Activity hostActivity;
    /**
     * Square target size for decoding, with both sides equal to the screen width. It is set in
     * setupImageLayout and passed to imageLoader.loadImage.
     */
    ImageSize imageSize;
    /**
     * Built in setupImageLayout with memory and disk caching turned off, so every load decodes the
     * image afresh.
     */
    DisplayImageOptions displayOptions;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Loaded only when there is no cart item. PhotoSlot uses its bitmap directly when its URL is
     * null.
     */
    private BitmapDrawable stockPhoto;

    /**
     * outerPadding is 32dp and borderWidth is 1dp, both in pixels. They are passed as nOut and
     * nSep to layoutPhotoInSizeBox.
     */
    private int outerPadding;
    private int borderWidth;
    private boolean isUkOrIreland;
    private Toolbar toolbar;
    /**
     * Toolbar height in pixels, subtracted from the screen height when imageHeight is computed.
     */
    private float toolbarHeight = 0;
    private View learnMoreLayout;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Whether the SDK's ShareDialog can show link content. It decides whether a Facebook share
     * uses the dialog or the token-based ShareApi path.
     */
    private boolean canShowShareDialog;
    /**
     * True while a Facebook link share has been requested but not yet issued. shareIfPending
     * clears it and shareFacebookLink may set it again.
     */
    private boolean pendingShare = false;
    /**
     * Item picked by findBestCartItem, or null when the stock photo is shown. The PhotoSlot
     * callbacks read its size and edit info.
     */
    private Cart.CartItem cartItem;
    private LinearLayout imageContainer;
    private int imageHeight = -1;
    private ProgressDialog progressDialog;
    private InviteEarnInfoDialog infoDialog;
    /**
     * Entry point read from the "from" argument. DRAWER swaps the options menu item from going
     * home to showing history.
     */
    private RewardsManager.EntryPoint entryMode;
    /**
     * Refreshed in every onResume while logged in. Its text is what the click listener copies.
     */
    private TextView inviteCodeView;

    @Override
    protected void release() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Pins the activity to portrait on every configuration change. If hostActivity is
            // still null, or the call fails, the exception goes to ErrorReporter instead of
            // escaping.
            hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Dismisses a still-showing info dialog so it is not left attached to a window that is
        // going away.
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item IDs here are string resource IDs, because onCreateOptionsMenu adds items using
        // the string ID as both ID and title. Unknown items return false so other handlers can
        // process them.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (item.getItemId() == R.string.history) {
            // History opens only when the network check passes. That check alerts the user itself,
            // and the click counts as handled either way.
            if (NetworkHelper.checkNetworkAvailableAndAlert(getActivity())) {
                Intent address = new Intent(getActivity(), FBYBonusHistoryActivity.class);
                address.addCategory(Intent.CATEGORY_DEFAULT);
                getActivity().startActivity(address);
                getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
            }
            return true;
        } else if (item.getItemId() == R.string.navigate_home) {
            // The cart GUID is read and the change reason recorded before ClearCartItems runs, so
            // the record refers to the cart being cleared.
            CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(),
                    CartChangeTracker.CartChangeReason.REASON_FP_INVITEEARN_BACK_TO_HOME);
            ((PurpleRainApp) getActivity().getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.BacktoHome_ResetUpsell);
            TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Home Shown", "Returning", 1L);
            Intent address = new Intent(getActivity(), StartActivity.class);
            address.addCategory(Intent.CATEGORY_DEFAULT);
            // CLEAR_TOP removes the activities above an existing StartActivity. The BACKTOHOME
            // extra and the finish() below leave this screen off the back stack.
            address.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            address.putExtra("BACKTOHOME", true);
            getActivity().startActivity(address);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // inviteCodeView is null before onCreateView, and the code is only loaded for a logged-in
        // account.
        if (Account.hasLogin() && inviteCodeView != null) {
            inviteCodeView.setText(Account.getInviteCode());
        }
        TrackerHelper.sendTaplyticsView(getActivity(), "TellFriend-InviteAndEarn");
        hideKeyboard(getActivity());
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Exactly one action item is shown: navigate_home by default, or history when the fragment
        // was opened from the drawer. A null entryMode keeps the default.
        int menuItemId = R.string.navigate_home;
        if (entryMode != null && entryMode == RewardsManager.EntryPoint.DRAWER) {
            menuItemId = R.string.history;
        }
        menu.add(0, menuItemId, 0, menuItemId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Stores the entry point under "from", which onCreateView reads through getArguments(). A
     * fragment created without this method has no arguments bundle.
     */
    public static InviteAndEarnFragment newInstacne(RewardsManager.EntryPoint mode) {
        InviteAndEarnFragment fragment = new InviteAndEarnFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("from", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Draws the picture inside white, slightly rotated frames with drop shadows.
    private Bitmap drawPolaroidFrame(int sizeWidth, int sizeHeight, int viewWidth, int viewHeight, Bitmap pic) {
        // The stroke scale comes from the longer photo side divided by 27. For example, a 540x360
        // photo gives frameWidth 20 and a stroke width of 30. Because a stroke is centred on the
        // rectangle edge, half of it falls over the photo and half outside it.
        float frameWidth;
        if (sizeWidth > sizeHeight) {
            frameWidth = ((float) sizeWidth) / 27.0f;
        } else {
            frameWidth = ((float) sizeHeight) / 27.0f;
        }
        // Centres the photo in the view. For example, viewWidth 952 with sizeWidth 856 gives left
        // 48.
        int left = (viewWidth - sizeWidth) / 2;
        int top = (viewHeight - sizeHeight) / 2;
        RectF frameRect = new RectF((float) left, (float) top, (float) (left + sizeWidth), (float) (top + sizeHeight));
        // The result covers the whole box. A new ARGB_8888 bitmap starts fully transparent, so
        // only the frames, shadows and photo are visible.
        Bitmap bmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint linePaint = new Paint();
        linePaint.setColor(Color.argb(255, 255, 255, 255));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth((int) (((double) frameWidth) * 1.5d));
        // Each frame is stroked twice, with shadows offset by +1,+1 and then -1,-1, so the shadow
        // shows on all four sides.
        linePaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(102, 0, 0, 0));
        canvas.save();
        // The canvas is rotated -5.2 degrees about the view centre before the first frame and the
        // photo are drawn. save/restore keeps this rotation from affecting the later layers.
        canvas.rotate(-5.2f, (float) (viewWidth / 2), (float) (viewHeight / 2));
        canvas.drawRect(frameRect, linePaint);
        linePaint.setShadowLayer(1.0f, -1.0f, -1.0f, Color.argb(102, 0, 0, 0));
        canvas.drawRect(frameRect, linePaint);
        Matrix matrix = new Matrix();
        matrix.postTranslate((float) (viewWidth / 2), (float) (viewHeight / 2));
        matrix.postRotate(-5.2f);
        matrix.postTranslate((float) ((-viewWidth) / 2), (float) ((-viewHeight) / 2));
        // The whole source bitmap is stretched into the frame rectangle. Its aspect ratio is kept
        // only as far as sizeWidth and sizeHeight already match it.
        Rect srcRect = new Rect(0, 0, pic.getWidth(), pic.getHeight());
        RectF picRect = new RectF((float) left, (float) top, (float) (left + sizeWidth), (float) (top + sizeHeight));
        // The photo is drawn after the first frame, so it covers that frame's inner half-stroke
        // but not the later frames.
        canvas.drawBitmap(pic, srcRect, picRect, null);
        canvas.restore();
        canvas.save();
        // A second empty frame is drawn at +2.5 degrees on top of the tilted photo.
        canvas.rotate(2.5f, ((float) viewWidth) / 2.0f, ((float) viewHeight) / 2.0f);
        linePaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(102, 0, 0, 0));
        canvas.drawRect(frameRect, linePaint);
        linePaint.setShadowLayer(1.0f, -1.0f, -1.0f, Color.argb(102, 0, 0, 0));
        canvas.drawRect(frameRect, linePaint);
        canvas.restore();
        // The last frame is upright and drawn over everything drawn before it.
        linePaint.setColor(Color.argb(255, 255, 255, 255));
        linePaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(102, 0, 0, 0));
        canvas.drawRect(frameRect, linePaint);
        linePaint.setShadowLayer(1.0f, -1.0f, -1.0f, Color.argb(102, 0, 0, 0));
        canvas.drawRect(frameRect, linePaint);
        return bmp;
    }

    /**
     * Sizes the image container from the screen metrics, picks the photo source and adds a
     * PhotoSlot view. It then builds the display options and sets the share button margins.
     * displayOptions is assigned after the slot is added, which still works because the slot reads
     * it only after a later layout pass.
     */
    private void setupImageLayout(LayoutInflater inflater, View rootView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        toolbarHeight = PurpleRainApp.getLastInstance().getResources().getDimension(R.dimen.toolbar_height);
        // For example, density 2.0 gives outerPadding 64 px and borderWidth 2 px.
        this.outerPadding = (int) (32.0f * metrics.density);
        this.borderWidth = (int) (1.0f * metrics.density);

        int size2 = metrics.widthPixels;
        // A 1080 px wide screen gives a 1080x1080 decode target.
        this.imageSize = new ImageSize(size2, size2);

        if ((RegionConfig.isUK() || RegionConfig.isIE()) && metrics.heightPixels > 500) {
            this.isUkOrIreland = true;
        } else {
            this.isUkOrIreland = false;
        }
        this.imageHeight = (int) (((float) (metrics.widthPixels / 320)) * 260.0f);

        DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        // The container height scales with the screen height below the toolbar. For example, 1920
        // px high with a 112 px toolbar gives 255 × 1808 / 416 ≈ 1108 px.
        this.imageHeight = (int) (255.0f * (((float) metrics.heightPixels) - this.toolbarHeight) / 416.0f);

        this.imageContainer = (LinearLayout) rootView.findViewById(R.id.inviteandearn_image_container);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.imageContainer.getLayoutParams();
        layoutParams.height = this.imageHeight;
        this.imageContainer.setLayoutParams(layoutParams);
        // With no cart item, the stock drawable is loaded and the slot gets a null URL, which
        // makes it skip the image loader.
        this.cartItem = findBestCartItem();
        PhotoSlot imageItem;
        if (this.cartItem == null) {
            this.stockPhoto = (BitmapDrawable) PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.stocksharephoto);
            imageItem = new PhotoSlot(null);
        } else {
            // Evicts every cached size of the preview URI, so the loader decodes the current file
            // instead of returning a bitmap cached earlier under the same key.
            MemoryCacheUtils.removeFromCache(this.cartItem.getPreview(), ImageLoader.getInstance().getMemoryCache());
            imageItem = new PhotoSlot(this.cartItem.getPreview());
        }
        // The index only feeds the view's tag. The returned view is added only when inflation
        // produced one.
        View layout = imageItem.instantiateItem(inflater, imageContainer, 0);
        if (layout != null) {
            this.imageContainer.addView(layout);
        }


        // Shows placeholder drawables for an empty URI or a failed load, resets the view before
        // loading and honours the EXIF orientation. RGB_565 uses 2 bytes per pixel instead of the
        // 4 of ARGB_8888, at the cost of alpha.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).considerExifParams(true).cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer());
        // Before Honeycomb the image is scaled exactly to the target. Later versions subsample by
        // powers of two.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder.imageScaleType(ImageScaleType.EXACTLY);
        } else {
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        }
        this.displayOptions = builder.build();
        Button button = (Button) rootView.findViewById(R.id.btnShare);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
        // Both side margins are a fixed fraction of the screen width. For example, 1080 px gives
        // (int) 109.79 = 109 px on each side.
        layoutParams.leftMargin = (int) (((double) metrics.widthPixels) * 0.1016597510373444d);
        layoutParams.rightMargin = layoutParams.leftMargin;
        button.setLayoutParams(layoutParams);
    }

    private void layoutPhotoInSizeBox(ViewGroup parentView, CustomPhotoView customPhotoView, PhotoEditHelper.ImageMeta meta, Bitmap bitmap, String sizeTypeKey, int nOut, int nSep, boolean bEdit, Cart.CartItem item) {
        // Does nothing unless the parent, photo view, bitmap and size key are all non-null. Any
        // exception thrown inside is printed and the layout is left as far as it got.
        if (parentView != null && customPhotoView != null && bitmap != null && sizeTypeKey != null) {
            try {

                //Convert to pic pixel
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // For example, density 2.0 gives (int)(46.67 - 0.5) = 46 px. A PAD_3x4 screen
                // doubles the unrounded value to 92 px.
                int frameBorderWidth = (int) ((35 * metrics.density / 1.5) - 0.5d);

                if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4) {
                    frameBorderWidth = (int) (2.0d * ((35 * metrics.density / 1.5) - 0.5d));
                }
                ViewGroup selectSizeBoxFrame = (ViewGroup) parentView.findViewById(R.id.select_size_box);
                ViewGroup relayoutFrame = (ViewGroup) selectSizeBoxFrame.findViewById(R.id.temp_bg_frame);
                parentView.findViewById(R.id.select_size_box_image).setVisibility(View.INVISIBLE);
                ImageView imageShadow = (ImageView) parentView.findViewById(R.id.select_size_shadow_bg);
                imageShadow.setVisibility(View.VISIBLE);
                // This relies on measured sizes, so it must run after layout, which is why it is
                // called from the slot's post-layout load. For example, width 1080 with nOut 64,
                // nSep 2 and border 46 leaves 1080 - 128 - 4 - 92 = 856 px.
                int maxImageViewWidth = parentView.getMeasuredWidth() - (2 * nOut) - (2 * nSep) - (2 * frameBorderWidth);
                int maxImageViewHeight = parentView.getMeasuredHeight() - (2 * nOut) - (2 * nSep) - (2 * frameBorderWidth);
                SizeTypeController.SizeTypeDescription typeDesc = SizeTypeController.sharedController().findSizeTypeDescription(sizeTypeKey);

                float width = typeDesc.width;
                float height = typeDesc.height;
                float newWidth;
                float newHeight;
                // The first branch matches the box to the bitmap's orientation. The second covers
                // an almost square bitmap with a size type whose width is less than its height.
                if (!PhotoEditHelper.isAlmostSquareBitmap(bitmap) || width >= height) {
                    // After this optional swap, the box is drawn with width:height equal to
                    // height:width. So it follows the bitmap: a 4x6 type with a 1200x800 bitmap
                    // skips the swap and gives a 6:4 landscape box, while an 800x1200 bitmap swaps
                    // and gives a 4:6 portrait box.
                    if (!((bitmap.getWidth() > bitmap.getHeight() && width < height) || (bitmap.getWidth() < bitmap.getHeight() && width > height))) {
                        newWidth = height;
                        height = width;
                        width = newWidth;
                    }
                    // Cross-multiplies to find which side limits the fit. With width 4, height 6
                    // and a 856x1000 space, 6000 > 3424, so the box is width-limited: 856 wide and
                    // 3424/6 ≈ 570.67 high.
                    newHeight = height * ((float) maxImageViewHeight);
                    newWidth = width * ((float) maxImageViewWidth);
                    if (newHeight > newWidth) {
                        newHeight = newWidth / height;
                        newWidth = (float) maxImageViewWidth;
                    } else {
                        newWidth = newHeight / width;
                        newHeight = (float) maxImageViewHeight;
                    }
                } else {
                    // Fills the full width. For example, width 4, height 6 and maxImageViewWidth
                    // 856 give a height of 4 × 856 / 6 ≈ 570.67.
                    newWidth = (float) maxImageViewWidth;
                    newHeight = (width * newWidth) / height;
                }
                //Remove the old image view
                for (int i = 0; i < relayoutFrame.getChildCount(); i++) {
                    View v = relayoutFrame.getChildAt(i);
                    if (v.getClass().equals(CustomPhotoView.class)) {
                        relayoutFrame.removeView(v);
                        break;
                    }
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectSizeBoxFrame.getLayoutParams();
                // The outer box is the photo plus the separator and frame border on each side. For
                // example, 856 + 4 + 92 = 952 px wide.
                params.width = (int) ((newWidth + ((float) (2 * nSep))) + ((float) (2 * frameBorderWidth)));
                params.height = (int) ((((float) (2 * nSep)) + newHeight) + ((float) (2 * frameBorderWidth)));
                selectSizeBoxFrame.setLayoutParams(params);

                //Set the frame size
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) relayoutFrame.getLayoutParams();
                // Insets the inner frame by the border on every side, leaving the photo plus 2 ×
                // nSep inside it.
                frameParams.leftMargin = frameBorderWidth;
                frameParams.topMargin = frameBorderWidth;
                frameParams.rightMargin = frameBorderWidth;
                frameParams.bottomMargin = frameBorderWidth;
                relayoutFrame.setLayoutParams(frameParams);

                // Index 0 puts the photo beneath the frame's other children.
                relayoutFrame.addView(customPhotoView, 0, new ViewGroup.LayoutParams((int) newWidth, (int) newHeight));
                // A throwaway helper describes this layout: the displayed size, no bleed, a frame
                // size in the box's orientation and the bitmap's pixel size. Face info is added
                // only when a cart item is given.
                PhotoEditHelper tempEditHelper = new PhotoEditHelper();
                tempEditHelper.setViewSize(new ViewSize(newWidth, newHeight));
                tempEditHelper.setBleeding(new RectF(0.0f, 0.0f, 0.0f, 0.0f));
                tempEditHelper.setFrameSize(new ViewSize(height, width));
                tempEditHelper.setSizeType(typeDesc.sizeType);
                tempEditHelper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
                if (item != null) {
                    tempEditHelper.initFaceInfo(item);
                }

                // The helper is handed to the view before its meta is set. getCurrentMeta below
                // then returns either the reset meta or the meta applied relative to this layout.
                customPhotoView.setInitialMaskHelper(tempEditHelper, bitmap);

                if (meta == null) {
                    tempEditHelper.ResetMeta();
                } else {
                    tempEditHelper.setRelativeMeta(meta);
                }
                // Edit mode shows the photo at half opacity, using float alpha on Honeycomb and
                // later and the 0-255 integer form before that. Both calls in this class pass
                // false, so the photo is drawn fully opaque.
                if (bEdit) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        customPhotoView.setAlpha(0.5f);
                    } else {
                        customPhotoView.setAlpha(125);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    customPhotoView.setAlpha(1.0f);
                } else {
                    customPhotoView.setAlpha(255);
                }
                PhotoEditHelper.ImageMeta builderMeta = tempEditHelper.getCurrentMeta();
                customPhotoView.setSizeDescription(typeDesc);
                customPhotoView.setImageMatrix(tempEditHelper.getMatrix(builderMeta));
                customPhotoView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
                BitmapDrawable drawable;
                // Gray and sepia replace the view's drawable with a filtered copy. Any other
                // filter value keeps the loaded bitmap as it is.
                if (builderMeta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
                    drawable = PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) customPhotoView.getDrawable());
                    customPhotoView.setImageDrawable(drawable);
                } else if (builderMeta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_SEPIA) {
                    drawable = PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) customPhotoView.getDrawable());
                    customPhotoView.setImageDrawable(drawable);
                }

                // A photo frame in the meta gives the box the default filter colour as background.
                // Otherwise the background is transparent.
                customPhotoView.showPhotoFrame = builderMeta.hasPhotoFrame();
                if (customPhotoView.showPhotoFrame) {
                    selectSizeBoxFrame.setBackgroundColor(PhotoEditHelper.defaultFilter);
                } else {
                    selectSizeBoxFrame.setBackgroundResource(R.color.transparent);
                }

                //Update the frame shadow
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Clears the old shadow background before it is replaced below. setBackground
                    // exists only from Jelly Bean on, so older versions use the deprecated setter.
                    imageShadow.setBackground(null);
                } else {
                    imageShadow.setBackgroundDrawable(null);
                }
                imageShadow.setVisibility(View.VISIBLE);

                // Renders the tilted frames at the box size with the photo centred. For example, a
                // 952 px box around an 856 px photo leaves 48 px on each side.
                Bitmap bmp = drawPolaroidFrame((int) newWidth, (int) newHeight, params.width, params.height, bitmap);
                BitmapDrawable da = new BitmapDrawable(bmp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageShadow.setBackground(da);
                } else {
                    imageShadow.setBackgroundDrawable(da);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private void shareToTwitter(String msg) {
        Intent intent;
        try {
            // The tweet gets the given text and a URL from the region's string table. If that
            // string is not a valid URL, the intent is left null.
            URL hashTag = new URL(RegionConfig.getString(R.string.TXT_SHARE_INVITE_TWITTER_URL));
            intent = new TweetComposer.Builder(getActivity()).text(msg).url(hashTag).createIntent();
        } catch (MalformedURLException e) {
            ThrowableExtension.printStackTrace(e);
            intent = null;
        }
        // Request code 100 is what onActivityResult checks to hide the keyboard. The invite is
        // reported with the "TWITTER" target right after launch, without waiting for the
        // composer's result.
        startActivityForResult(intent, 100);
        inviteAndEarn("TWITTER");
    }

    /**
     * With the dialog available, the share goes ahead at once. Otherwise a current access token is
     * required, and without one nothing happens. With a token but no publish permission, a
     * permission login starts, and the login success callback resumes the share through
     * shareIfPending.
     */
    private void shareToFacebook(boolean canShow) {
        AccessToken accessToken = null;
        if (!canShow) {
            accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                return;
            }
            // The flag is set before any login so that the login callback, or a fragment recreated
            // from saved state, still knows a share is wanted.
            pendingShare = true;
            if (!hasPublishPermission()) {
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(new String[]{"publish_actions"}));
                return;
            }
        } else {
            pendingShare = true;
        }
        shareIfPending();


    }

    static String getFacebookFeedLink() {
        // Fills the region's feed link template with the account's invite code.
        return String.format(RegionConfig.getString(R.string.TXT_FACEBOOK_FEED_LINK), Account.getInviteCode());
    }

    static String getInviteMessage() {
        return String.format(RegionConfig.getString(R.string.TXT_SHARE_SMS_EMAIL), Account.getInviteCode());
    }

    static String getTwitterShareText() {
        return RegionConfig.getString(R.string.TXT_SHARE_INVITE_TWITTER);
    }

    /**
     * Reports the share channel to the account API. On success it posts message 2 if free prints
     * were earned and 3 otherwise, so the toasts and progress dismissal run on the handler's
     * thread.
     */
    private void inviteAndEarn(final String target) {
        Account.inviteAndEarnWithEmail(Account.getEmail(), target, new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                messageHandler.sendMessage(messageHandler.obtainMessage(Account.getEarnedFreedCount() > 0 ? 2 : 3));
            }

            @Override
            public void onFailed(JSONObject response) {
                // The server's message field is shown directly as a short toast.
                CustomToast.makeText(getActivity(), response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * There are three outcomes. The dialog shows the link. Missing profile or publish permission
     * re-arms pendingShare for a later shareIfPending. Otherwise ShareApi posts directly and
     * reports back through shareCallback.
     */
    private void shareFacebookLink() {
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(getFacebookFeedLink())).build();
        if (canShowShareDialog) {
            shareDialog.show(linkContent);
        } else if (profile == null || !hasPublishPermission()) {
            pendingShare = true;
        } else {
            ShareApi.share(linkContent, shareCallback);
        }
    }

    private void shareIfPending() {
        // The flag is cleared before sharing so that shareFacebookLink can re-arm it without
        // looping here. Each request is therefore attempted at most once per call.
        if (pendingShare) {
            pendingShare = false;
            shareFacebookLink();
        }
    }


    /**
     * Registered with the ShareDialog and passed to ShareApi. Errors become message 5 with an
     * optional "exception" string, cancels are ignored, and success checks the Facebook app user
     * ID.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            try {
                Message msg = messageHandler.obtainMessage(5);

                final String errorMsg = error.getLocalizedMessage();
                if (errorMsg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("exception", errorMsg);
                    msg.setData(bundle);
                }
                messageHandler.sendMessage(msg);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
        }

    };


    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // True only when a token exists and publish_actions is among its granted permissions.
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    private void showProgress() {
        try {
            // Reuses the dialog until dismissProgress clears it. Exceptions such as a missing
            // window are printed rather than thrown.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            progressDialog.setTitle(RegionConfig.getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(RegionConfig.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Nulling the field makes the next showProgress build a fresh dialog.
            progressDialog = null;
        }
    }

    /**
     * Among Facebook-sourced items, picks the one with the most prints. The first positive count
     * sets the bar, later items replace it only when strictly larger, so ties keep the earliest.
     * For example, Facebook counts 2 and 3 with a local item at 5 pick the 3. With no positive
     * Facebook count it returns the first item. A null or empty list gives null.
     */
    private Cart.CartItem findBestCartItem() {
        Cart.CartItem cartItem = null;
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        if (items != null) {
            if (items.size() == 0) {
                return null;
            }
            int maxCount = 0;
            for (Cart.CartItem item : items) {
                if (item != null && item.getSource() == Source.Facebook) {
                    if (maxCount == 0 && item.getAllSizePrintCount() > 0) {
                        maxCount = item.getAllSizePrintCount();
                        cartItem = item;
                    } else if (item.getAllSizePrintCount() > maxCount) {
                        maxCount = item.getAllSizePrintCount();
                        cartItem = item;
                    }
                }
            }
            if (cartItem == null) {
                return items.get(0);
            }
            return cartItem;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reading the arguments here requires the bundle that newInstacne sets.
        this.entryMode = (RewardsManager.EntryPoint) getArguments().getSerializable("from");
        // Restores a share that was waiting when the fragment was recreated, so the Facebook login
        // result can still complete it.
        if (savedInstanceState != null) {
            this.pendingShare = savedInstanceState.getBoolean(STATE_SHARING, false);
        } else {
            this.pendingShare = false;
        }
        this.callbackManager = CallbackManager.Factory.create();
        // Login success records the event, checks the app user ID and issues any pending share.
        // Errors go to messageHandler as message 5 and cancels are ignored.
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                try {
                    Message msg = messageHandler.obtainMessage(5);

                    final String errorMsg = error.getLocalizedMessage();
                    if (errorMsg != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("exception", errorMsg);
                        msg.setData(bundle);
                    }
                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                TrackerHelper.sendEvent(getActivity(), "Facebook", "Invite and Earn", "Login Finished", Long.valueOf(1));
                FacebookAppUserIdManager.shareInstance().checkFacebookAppUserID();
                shareIfPending();
            }
        });

        // The dialog reports through the same callback manager, so its results also arrive through
        // onActivityResult.
        this.shareDialog = new ShareDialog(this);
        this.shareDialog.registerCallback(this.callbackManager, this.shareCallback);
        this.canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);

        // These fields are assigned only here, so code that uses them before this point sees null.
        this.context = getActivity();
        this.hostActivity = getActivity();
        setHasOptionsMenu(true);

        View.OnClickListener onClickListener;
        View rootView = inflater.inflate(R.layout.fbyinviteandearn_fragment_us, container, false);
        setupImageLayout(inflater, rootView);
        this.inviteCodeView = (TextView) rootView.findViewById(R.id.text_invite_code);
        this.inviteCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text the view currently shows. The confirmation dialog appears only
                // while the fragment is still attached to an activity.
                ClipboardManager clipboard = (ClipboardManager) PurpleRainApp.getLastInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Invite Code", inviteCodeView.getText());
                clipboard.setPrimaryClip(clip);
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.TXT_INVITE_CODE_COPY).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }

            }
        });

        this.learnMoreLayout = rootView.findViewById(R.id.learn_more_layout);
        this.learnMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info dialog is created once and reused. onDestroy dismisses it.
                if (infoDialog == null) {
                    infoDialog = new InviteEarnInfoDialog(getActivity(), R.style.WebViewDialog);
                }
                infoDialog.show();
            }
        });

        this.toolbar = (Toolbar) rootView.findViewById(R.id.inviteandearn_toolbar);
        // The toolbar has its own menu. Only the history item acts, after a network check, but
        // every click is reported as consumed.
        this.toolbar.inflateMenu(R.menu.invite_menu);
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menuHistory && NetworkHelper.checkNetworkAvailableAndAlert(context)) {
                    Intent address = new Intent(context, FBYBonusHistoryActivity.class);
                    address.addCategory(Intent.CATEGORY_DEFAULT);
                    context.startActivity(address);
                    hostActivity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
                }
                return true;
            }
        });
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Account.hasLogin()) {
                    // For logged-in users, records the A variant when the account is on the
                    // "invite_ui" baseline and B otherwise, before opening the share activity.
                    RewardsManager.getInstance().customerTypeInviteAndEarn(Account.isVariationBaseline("invite_ui") ? "A" : "B");
                }
                Intent intent = new Intent(getContext(), WDShareActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        };
        rootView.findViewById(R.id.btnShare).setOnClickListener(onClickListener);

        View actionView = null;
        // When BuildFlavor.ISAMAZON() is true, the SMS button is hidden. Its click listener is
        // still attached below.
        if (BuildFlavor.ISAMAZON()) {
            actionView = rootView.findViewById(R.id.menu_monolog);
            actionView.setVisibility(View.GONE);
        }

        actionView = rootView.findViewById(R.id.menu_mail);
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A SENDTO intent with a bare mailto: URI targets email apps and sets no
                    // recipient. Any failure, such as no matching app, is swallowed, so the tap
                    // does nothing.
                    Uri mailto = Uri.parse("mailto:");
                    Intent i = new Intent("android.intent.action.SENDTO", mailto);
                    i.putExtra("android.intent.extra.SUBJECT", RegionConfig.getString(R.string.TXT_SHARE_SMS_EMAIL_SUBJECT));
                    i.putExtra("android.intent.extra.TEXT", getInviteMessage());
                    startActivity(i);
                } catch (Exception exception) {
                }
            }
        };
        actionView.setOnClickListener(onClickListener);

        actionView = rootView.findViewById(R.id.menu_monolog);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The smsto: URI targets messaging apps, and the invite text goes in the
                    // sms_body extra.
                    Intent i = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:"));
                    i.putExtra("sms_body", getInviteMessage());
                    startActivity(i);
                } catch (Exception exception) {
                }
            }
        });
        actionView = rootView.findViewById(R.id.menu_twitter);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTwitter(getTwitterShareText());
            }
        });
        actionView = rootView.findViewById(R.id.menu_facebook);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the value computed when the view was created, which selects the dialog
                // path or the token path.
                shareToFacebook(canShowShareDialog);
            }
        });


        if (Account.hasLogin()) {
            // View tracking uses the same A/B mapping as the share button.
            RewardsManager.getInstance().inviteAndEarnViewed(Account.isVariationBaseline("invite_ui") ? "A" : "B");
        }
        TrackerHelper.sendView(getActivity(), "FBYInviteAndEarnFragment");

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving pendingShare lets a share requested during a Facebook login survive activity
        // recreation.
        outState.putBoolean(STATE_SHARING, this.pendingShare);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 100 comes from shareToTwitter. The keyboard is hidden only on RESULT_OK.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                hideKeyboard(getActivity());
            }
        }
        // Every result is forwarded so the Facebook login and share callbacks can fire. Without
        // this they would never be called.
        if (this.callbackManager != null) {
            this.callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void hideKeyboard(Activity activity) {
        try {
            // With no focused view, a fresh unattached view is used, whose window token is null.
            // The window is then set to keep the keyboard hidden, and all failures are swallowed.
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = new View(activity);
            }
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
        }
    }

    /**
     * Holds one inflated size-box view and its loader callbacks. Loading starts only after the
     * view's first layout pass, because layoutPhotoInSizeBox needs measured sizes.
     */
    class PhotoSlot {
        View itemView;
        /**
         * The size key is set in onGlobalLayout before loading starts, and used for the layout and
         * edit-info lookups.
         */
        String lastSelectSize;
        ViewGroup editDeleteLayout;
        ProgressBar loadingBar;
        String imageUrl;
        ViewGroup sizeBox;
        SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                PhotoSlot.this.loadingBar.setVisibility(View.VISIBLE);
                PhotoSlot.this.sizeBox.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                PhotoSlot.this.loadingBar.setVisibility(View.GONE);
                PhotoSlot.this.sizeBox.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ViewGroup viewGroup = (ViewGroup) PhotoSlot.this.itemView;
                // Does nothing unless the slot's view and size box exist. Any exception is only
                // logged, which leaves the spinner as it was.
                if (viewGroup != null && PhotoSlot.this.sizeBox != null) {
                    try {
                        CustomPhotoView newView;
                        ViewGroup lowResolutionWarning;
                        // A non-empty cart uses cartItem's chosen size, which defaults to 5x5 for
                        // square items and 4x6 otherwise, along with its edit info and face data.
                        // An empty cart lays out the photo as 4x6 with no meta.
                        if (Cart.getInstance().getItems().size() > 0) {
                            newView = new CustomPhotoView(getActivity());
                            newView.setId(R.id.select_size_box_image);
                            newView.setScaleType(ImageView.ScaleType.MATRIX);
                            newView.setImageBitmap(loadedImage);
                            newView.setSizeDescription(SizeTypeController.sharedController().findSizeTypeDescription(cartItem.getLastSelectSize() == null ? cartItem.isSquare() ? "5x5" : "4x6" : cartItem.getLastSelectSize()));
                            PhotoEditHelper.ImageMeta meta = cartItem.getEditInfo(PhotoSlot.this.lastSelectSize);
                            if (meta != null && meta.hasPhotoFrame()) {
                                newView.showPhotoFrame = true;
                                PhotoSlot.this.itemView.findViewById(R.id.select_size_box).setBackgroundColor(PhotoEditHelper.defaultFilter);
                            } else {
                                newView.showPhotoFrame = false;
                                PhotoSlot.this.itemView.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
                            }
                            // layoutPhotoInSizeBox reassigns newView.showPhotoFrame from its
                            // helper's current meta. The background set below follows that final
                            // value.
                            layoutPhotoInSizeBox(viewGroup, newView, cartItem.getEditInfo(PhotoSlot.this.lastSelectSize), loadedImage, PhotoSlot.this.lastSelectSize, outerPadding, borderWidth, false, cartItem);
                            PhotoSlot.this.loadingBar.setVisibility(View.GONE);
                            PhotoSlot.this.sizeBox.setVisibility(View.VISIBLE);
                            if (newView.showPhotoFrame) {
                                viewGroup.findViewById(R.id.select_size_box).setBackgroundColor(PhotoEditHelper.defaultFilter);
                            } else {
                                viewGroup.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
                            }
                            newView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
                            // Hides the easel background and, when the layout has one, the
                            // low-resolution warning.
                            viewGroup.findViewById(R.id.select_size_easel_bg).setVisibility(View.GONE);
                            lowResolutionWarning = (ViewGroup) PhotoSlot.this.sizeBox.findViewById(R.id.lowresolution_warning_Layout);
                            if (lowResolutionWarning != null) {
                                lowResolutionWarning.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            newView = new CustomPhotoView(getActivity());
                            newView.setId(R.id.select_size_box_image);
                            newView.setScaleType(ImageView.ScaleType.MATRIX);
                            newView.setImageBitmap(loadedImage);
                            newView.setSizeDescription(SizeTypeController.sharedController().findSizeTypeDescription("4x6"));
                            newView.showPhotoFrame = false;
                            PhotoSlot.this.itemView.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
                            // No meta and no cart item are passed, so the helper resets to its
                            // default meta and skips face info.
                            layoutPhotoInSizeBox(viewGroup, newView, null, loadedImage, PhotoSlot.this.lastSelectSize, outerPadding, borderWidth, false, null);
                            PhotoSlot.this.loadingBar.setVisibility(View.GONE);
                            PhotoSlot.this.sizeBox.setVisibility(View.VISIBLE);
                            if (newView.showPhotoFrame) {
                                viewGroup.findViewById(R.id.select_size_box).setBackgroundColor(PhotoEditHelper.defaultFilter);
                            } else {
                                viewGroup.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
                            }
                            newView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
                            viewGroup.findViewById(R.id.select_size_easel_bg).setVisibility(View.GONE);
                            lowResolutionWarning = (ViewGroup) PhotoSlot.this.sizeBox.findViewById(R.id.lowresolution_warning_Layout);
                            if (lowResolutionWarning != null) {
                                lowResolutionWarning.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.log(e.toString());
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
            }
        };

        /**
         * A null URI marks the stock-photo case.
         */
        public PhotoSlot(String uri) {
            this.imageUrl = uri;
        }

        /**
         * Inflates the view only once and reuses it on later calls, retagging it with the index.
         * It installs a one-shot layout listener that picks the size key and starts the load.
         */
        public View instantiateItem(LayoutInflater inflater, ViewGroup vGroup, int index) {
            if (this.itemView == null) {
                this.itemView = inflater.inflate(R.layout.item_selectsize_image, vGroup, false);
            }
            this.itemView.setTag("select_size_image_container" + index);

            this.sizeBox = (ViewGroup) this.itemView.findViewById(R.id.select_size_box);
            this.loadingBar = (ProgressBar) this.itemView.findViewById(R.id.loading);
            this.editDeleteLayout = (ViewGroup) this.itemView.findViewById(R.id.editDeleteLayout);
            try {

                this.editDeleteLayout.setVisibility(View.INVISIBLE);
                this.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint({"NewApi"})
                    public void onGlobalLayout() {
                        String str = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself first so later layout passes do not
                            // reload the image. Jelly Bean renamed the removal method, hence the
                            // version branch.
                            itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        try {
                            PhotoSlot photoSlot = PhotoSlot.this;
                            // The size key is the cart item's last selected size, else 5x5 for a
                            // square item and 4x6 otherwise. Without a cart item it is 4x6.
                            if (cartItem != null) {
                                if (cartItem.getLastSelectSize() != null) {
                                    str = cartItem.getLastSelectSize();
                                } else {
                                    str = cartItem.isSquare() ? "5x5" : "4x6";
                                }
                            } else {
                                str = "4x6";
                            }
                            photoSlot.lastSelectSize = str;

                        } catch (Exception e) {
                            // If choosing the size fails, no load starts.
                            return;
                        }
                        try {
                            // A URL is loaded asynchronously at the square target size. A null URL
                            // calls onLoadingComplete directly with the stock bitmap, so
                            // onLoadingStarted never runs on that path.
                            if (PhotoSlot.this.imageUrl != null) {
                                imageLoader.loadImage(PhotoSlot.this.imageUrl, imageSize, displayOptions, PhotoSlot.this.imageLoadListener);
                            } else {
                                PhotoSlot.this.imageLoadListener.onLoadingComplete(PhotoSlot.this.imageUrl, null, stockPhoto.getBitmap());
                            }
                        } catch (Exception e2) {
                            ThrowableExtension.printStackTrace(e2);
                        }
                    }
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return this.itemView;
        }
    }

    /**
     * The default Handler constructor binds to the looper of the thread that creates the fragment.
     * In this class, inviteAndEarn posts codes 2 and 3 and the Facebook error callbacks post 5.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String via;
            switch (msg.what) {
                // Codes 0 and 4 show progress and report the invite with the "TWITTER" or
                // "FACEBOOK" target.
                case 0:
                    showProgress();
                    via = "TWITTER";
                    inviteAndEarn(via);
                    return;
                case 1:
                case 5:
                    // Codes 1 and 5 show the "exception" string as a toast. The error callbacks
                    // set that string only when the SDK error had a message.
                    dismissProgress();
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("exception");
                    CustomToast mToast = CustomToast.makeText(context, message, Toast.LENGTH_SHORT);
                    mToast.show();
                    return;
                case 2:
                    dismissProgress();
                    // The success toast formats the earned free-print count into the region's
                    // template. The local broadcast lets receivers listening for
                    // "refresh_remain_count" update.
                    CustomToast toast = CustomToast.makeText(context, String.format(RegionConfig.getString(R.string.DLG_TEXT_INVITE_SUCCESS), Account.getEarnedFreedCount()), Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent();
                    intent.setAction("refresh_remain_count");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    return;
                case 3:
                    dismissProgress();
                    // Progress is dismissed either way, but a toast appears only when the account
                    // holds a fail reason.
                    if (Account.getFailReason() != null) {
                        CustomToast errToast = CustomToast.makeText(context, Account.getFailReason(), Toast.LENGTH_LONG);
                        errToast.show();
                        return;
                    }
                    return;
                case 4:
                    showProgress();
                    via = "FACEBOOK";
                    inviteAndEarn(via);
                    return;
                default:
                    return;
            }
        }
    };
}
