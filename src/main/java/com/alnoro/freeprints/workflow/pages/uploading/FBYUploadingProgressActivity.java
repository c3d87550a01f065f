/*
 * Shows the upload progress of the photos in the cart and leaves for a cart screen once the
 * uploads finish. onCreate picks the mode: upsell when the intent carries a "jumpParam" bundle,
 * normal otherwise. It then builds the list and a storage-state receiver. onResume registers that
 * receiver and starts a 300 ms poll. Each tick rebuilds the list as pending items, one separator,
 * then completed items, and redraws it on the UI thread. When the watched uploads are complete,
 * the poll cancels itself and opens the shopping cart or the upsell cart, going through sign-in
 * when no account is logged in. onPause and onStop cancel the poll, and onPause unregisters the
 * receiver.
 */
package com.alnoro.freeprints.workflow.pages.uploading;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Cart.CartItem;
import com.alnoro.freeprints.Cart.PhotoUploadInfo;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.PhotoUploadScheduler;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellProductRegistry.UpsellType;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"NewApi"})
public class FBYUploadingProgressActivity extends FBYActivity {
    // Static, so it is shared by every instance of this screen; each onCreate overwrites it, and
    // the poll and refreshItems read it.
    private static UploadMode currentMode = UploadMode.NORMAL;
    private UploadListAdapter adapter;
    // Rebuilt as a new list by refreshItems and read by the adapter; it stays null until the first
    // refresh, which getCount treats as zero rows.
    List<CartItem> cartItems;
    private LayoutInflater inflater;
    // Null in normal mode; in upsell mode it supplies the product type and the extras that
    // openUpsellCart passes on.
    private Bundle jumpParams;
    private ListView listView;
    private BroadcastReceiver mediaReceiver;
    private IntentFilter mediaFilter;
    private TextView sdStatusText;
    private Timer timer;
    // Set only in upsell mode; it selects which upsell items refreshItems and the poll look at.
    private UpsellType upsellType = null;
    // Created with the activity on the main thread, so runnables posted from the timer thread run
    // on the UI thread.
    private Handler uiHandler = new Handler();

    class UploadListAdapter extends BaseAdapter {
        public UploadListAdapter(Context context) {
        }

        @Override
        public boolean isEnabled(int position) {
            // The separator row has an empty name, so it is not clickable; a null name also gives
            // false, and any exception while reading the row counts as enabled.
            try {
                String name = ((CartItem) getItem(position)).getName();
                if (name != null && name.length() > 0) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                return true;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // At least one row, the separator, is disabled, so this must be false for isEnabled to
            // be consulted.
            return false;
        }

        @Override
        public int getCount() {
            if (cartItems != null) {
                return cartItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return cartItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                CartItem item = (CartItem) getItem(position);
                PhotoUploadInfo upload = item.getSelectedPhoto();
                // Falls back to the item's URI when the preview is null or empty.
                String preview = (item.getPreview() == null || item.getPreview().isEmpty()) ? item.getUri() : item.getPreview();
                String uri = item.getUri();
                String name = item.getName();
                // Separator and photo rows share one recycled layout, so each branch below sets
                // the visibility of every part it uses.
                View view = convertView;
                if (view == null) {
                    view = FBYUploadingProgressActivity.this.inflater.inflate(R.layout.upload_progress_list_item_uploading, parent, false);
                }
                // an item without a name is the separator row
                if (name.length() < 1) {
                    view.findViewById(R.id.main_layout).setVisibility(View.GONE);
                    view.findViewById(R.id.btn_retry_delete).setVisibility(View.GONE);
                    view.findViewById(R.id.segment_spliter).setVisibility(View.VISIBLE);
                    return view;
                }
                view.findViewById(R.id.segment_spliter).setVisibility(View.GONE);
                View mainLayout = view.findViewById(R.id.main_layout);
                mainLayout.setVisibility(View.VISIBLE);
                AppCompatButton retryBtn = (AppCompatButton) view.findViewById(R.id.btn_retry_delete);
                // Hidden by default on each bind and shown only for the failure states below.
                retryBtn.setVisibility(View.GONE);
                TextView info = (TextView) mainLayout.findViewById(R.id.upload_list_item_completed);
                if (upload.isUploadCompleted(item)) {
                    mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                    info.setText(R.string.str_upload_completed);
                    info.setVisibility(View.VISIBLE);
                } else {
                    // Progress is a fraction: below 0.01 the row shows "waiting"; otherwise it is
                    // scaled to the bar, e.g. 0.37 gives 37.
                    if (upload.uploadProgress < 0.01f) {
                        mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                        info.setText(R.string.str_waiting_to_upload);
                        info.setVisibility(View.VISIBLE);
                    } else {
                        mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.VISIBLE);
                        info.setVisibility(View.GONE);
                        ((ProgressBar) mainLayout.findViewById(R.id.upload_list_item_progressbar)).setProgress((int) (100.0f * upload.uploadProgress));
                    }
                    // The item travels on the button's tag because the listener is shared with
                    // whatever row the view is recycled into.
                    retryBtn.setTag(item);
                    // The button appears only when attempts > 1, except when attempts is exactly 2
                    // and needsRefresh is set. So 2 attempts without refresh shows Retry, 2 with
                    // refresh shows nothing, and 3 or more shows Delete.
                    if ((upload.uploadAttempts != 2 || !upload.needsRefresh) && upload.uploadAttempts > 1) {
                        retryBtn.setVisibility(View.VISIBLE);
                        if (upload.uploadAttempts == 2) {
                            mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                            info.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                            info.setVisibility(View.VISIBLE);
                            ViewCompat.setBackgroundTintList(retryBtn, ContextCompat.getColorStateList(FBYUploadingProgressActivity.this, R.color.btn_default_holo_light_color));
                            retryBtn.setText(R.string.strRetry);
                        } else {
                            info.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                            info.setVisibility(View.VISIBLE);
                            ViewCompat.setBackgroundTintList(retryBtn, ContextCompat.getColorStateList(FBYUploadingProgressActivity.this, R.color.btn_default_holo_red_light_color));
                            retryBtn.setText(R.string.strDelete);
                        }
                        retryBtn.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Hidden at once. With 2 attempts, setting needsRefresh makes the
                                // condition above false, so the button stays hidden on later
                                // redraws. Any other count deletes the item from the cart and
                                // rebuilds the list, ignoring errors during the redraw.
                                v.setVisibility(View.GONE);
                                CartItem item = (CartItem) v.getTag();
                                PhotoUploadInfo upload = item.getSelectedPhoto();
                                if (upload.uploadAttempts == 2) {
                                    upload.needsRefresh = true;
                                    return;
                                }
                                Cart.getInstance().deleteItem(item);
                                try {
                                    FBYUploadingProgressActivity.this.refreshItems();
                                    if (FBYUploadingProgressActivity.this.adapter != null) {
                                        FBYUploadingProgressActivity.this.adapter.notifyDataSetChanged();
                                    }
                                } catch (Throwable th) {
                                }
                            }
                        });
                    }
                }
                ImageView imageView = (ImageView) mainLayout.findViewById(R.id.upload_list_item_thumbnail);
                if (imageView != null) {
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    // A thumbnail cached on the upload info is drawn directly; otherwise the image
                    // is loaded asynchronously and the result is cached for later binds.
                    Bitmap bitmap = upload.getThumbnail();
                    if (bitmap == null) {
                        // The image stays hidden, with the spinner showing, until loading ends in
                        // success or failure.
                        imageView.setVisibility(View.GONE);
                        final ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.loading);
                        ImageLoader.getInstance().displayImage(preview, imageView, PurpleRainApp.getThumbnailDisplayOptions(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                loadingBar.setVisibility(View.VISIBLE);
                                ((ImageView) view).setImageBitmap(null);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                loadingBar.setVisibility(View.GONE);
                                view.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                loadingBar.setVisibility(View.GONE);
                                view.setVisibility(View.VISIBLE);
                                // The item is looked up again in the cart by the URI captured at
                                // bind time. If the cart no longer holds that URI, nothing is
                                // cached.
                                CartItem item = Cart.getInstance().getItemByUri(uri);
                                if (item != null) {
                                    PhotoUploadInfo upload = item.getSelectedPhoto();
                                    if (upload != null) {
                                        upload.setThumbnail(loadedImage);
                                    }
                                }
                            }
                        });
                    } else {
                        // Cancels any pending load for this recycled ImageView, so a late callback
                        // cannot replace the cached bitmap set below.
                        ImageLoader.getInstance().cancelDisplayTask(imageView);
                        view.findViewById(R.id.loading).setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    }
                }
                return view;
            } catch (Exception e2) {
                ErrorReporter.sendExceptionToGA(e2);
                return null;
            }
        }
    }

    public enum UploadMode {
        NORMAL, UPSELL
    }

    // Runs a non-daemon timer first after 300 ms, then every 300 ms, on the timer's own thread. In
    // upsell mode only the first upsell item is checked. In normal mode the whole cart must be
    // done; then the upsell source mode "deeplink" or "drawer" leads to the upsell cart, and any
    // other mode leads to the shopping cart. Until then each tick posts a list refresh to the UI
    // thread.
    private void startPolling() {
        this.timer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (FBYUploadingProgressActivity.currentMode == UploadMode.UPSELL) {
                        CartItem cartItem = Cart.getInstance().getUpsellItems(FBYUploadingProgressActivity.this.upsellType).get(0);
                        if (cartItem.getSelectedPhoto().isUploadCompleted(cartItem)) {
                            try {
                                // Cancelling before navigating stops further ticks, so the
                                // navigation runs once.
                                FBYUploadingProgressActivity.this.timer.cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            FBYUploadingProgressActivity.this.openUpsellCart();
                            return;
                        }
                    } else if (Cart.getInstance().isUploadAllDone()) {
                        try {
                            FBYUploadingProgressActivity.this.timer.cancel();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        switch (UpsellManager.getInstance().getUpsellFrom().getMode()) {
                            case "deeplink":
                            case "drawer":
                                FBYUploadingProgressActivity.this.openUpsellCart();
                                return;
                            default:
                                FBYUploadingProgressActivity.this.openShoppingCart();
                                return;
                        }
                    }
                    try {
                        // The list rebuild and notifyDataSetChanged are posted, so the adapter's
                        // data changes only on the UI thread.
                        FBYUploadingProgressActivity.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FBYUploadingProgressActivity.this.refreshItems();
                                    FBYUploadingProgressActivity.this.adapter.notifyDataSetChanged();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                } catch (Exception ex3) {
                    ErrorReporter.sendExceptionToGA(ex3);
                }
            }
        };
        this.timer.schedule(timerTask, 300, 300);
        // The upload scheduler is started on every resume, together with the poll.
        PhotoUploadScheduler.sharedInstance().start();
    }

    // A logged-in user goes straight to the shopping cart. Otherwise sign-in opens with a
    // "ForwardPage" extra: the cart class's full name with the app's root package prefix removed,
    // leaving a path relative to that package.
    private void openShoppingCart() {
        try {
            if (Account.hasLogin()) {
                Intent intent = new Intent();
                intent.setClass(this, ShoppingCartActivity.class);
                intent.addCategory("android.intent.category.DEFAULT");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                new Bundle().putInt("SelectPage", 1);
                Intent intent2 = new Intent(this, SigninActivity.class);
                intent2.putExtra("ForwardPage", ShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent2.addCategory("android.intent.category.DEFAULT");
                startActivity(intent2);
                overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
            // Both branches finish this screen, so back navigation does not return to it.
            finish();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    // A logged-in user gets the upsell cart with four extras copied from jumpParams: product,
    // order id, checkout way and pay method. Otherwise it opens sign-in forwarding to the shopping
    // cart, as openShoppingCart does.
    private void openUpsellCart() {
        try {
            Intent intent;
            if (Account.hasLogin()) {
                intent = new Intent(this, UpsellShoppingCartActivity.class);
                intent.putExtra("INTENT_PARAM_PRODUCT", this.jumpParams.getSerializable("INTENT_PARAM_PRODUCT"));
                intent.putExtra("INTENT_PARAM_ORDER_ID", this.jumpParams.getSerializable("INTENT_PARAM_ORDER_ID"));
                intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", this.jumpParams.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
                intent.putExtra("PayMethod", this.jumpParams.getSerializable("PayMethod"));
                startActivity(intent);
            } else {
                new Bundle().putInt("SelectPage", 1);
                intent = new Intent(this, SigninActivity.class);
                intent.putExtra("ForwardPage", ShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent.addCategory("android.intent.category.DEFAULT");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
            finish();
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }

    // Splits the watched items by completion and keeps cart order within each group. Cart A(done),
    // B(pending), C(done) becomes [B, separator, A, C]. An empty cart gives a list holding only
    // the separator.
    private void refreshItems() {
        List<CartItem> completedItems = new ArrayList();
        List<CartItem> unCompletedItems = new ArrayList();
        // The watched items are the upsell items of the current type in upsell mode and the whole
        // cart otherwise.
        for (CartItem item2 : currentMode == UploadMode.UPSELL ? Cart.getInstance().getUpsellItems(this.upsellType) : Cart.getInstance().getItems()) {
            if (item2.getSelectedPhoto().isUploadCompleted(item2)) {
                completedItems.add(item2);
            } else {
                unCompletedItems.add(item2);
            }
        }
        this.cartItems = new ArrayList();
        this.cartItems.addAll(unCompletedItems);
        // empty item used as the separator between pending and completed uploads
        this.cartItems.add(new CartItem());
        this.cartItems.addAll(completedItems);
    }

    // Clears the upsell selection before leaving the screen.
    @Override
    public void onBackPressed() {
        UpsellManager.getInstance().cleanSelectedItem();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode is set before any UI work, because refreshItems below depends on it.
        super.onCreate(savedInstanceState);
        this.jumpParams = getIntent().getBundleExtra("jumpParam");
        if (this.jumpParams != null) {
            currentMode = UploadMode.UPSELL;
            // The product from the bundle is converted into the upsell type used by refreshItems
            // and the poll.
            this.upsellType = UpsellProductRegistry.productConvertToType((ProductCheckoutManager.PRODUCT) this.jumpParams.getSerializable("INTENT_PARAM_PRODUCT"));
        } else {
            currentMode = UploadMode.NORMAL;
        }
        try {
            setContentView(R.layout.upload_progress_activity);
            NavigationHelper.CommonSetActionbarIcon(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.activity_uploading);
            this.inflater = LayoutInflater.from(this);
            this.sdStatusText = (TextView) findViewById(R.id.text_sd_unmounted);
            this.listView = (ListView) findViewById(R.id.listView_upload);
            // The list is built and the adapter attached only when the layout has the list view;
            // failures here are reported and onCreate continues.
            if (this.listView != null) {
                refreshItems();
                this.adapter = new UploadListAdapter(this);
                this.listView.setAdapter(this.adapter);
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
        // It is built here but registered only in onResume. On each broadcast it checks the
        // current storage state instead of the intent's action.
        this.mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
                        if (FBYUploadingProgressActivity.this.sdStatusText != null) {
                            FBYUploadingProgressActivity.this.sdStatusText.setText(R.string.str_waiting_uploading);
                            FBYUploadingProgressActivity.this.sdStatusText.setTextColor(Color.BLACK);
                        }
                    } else if (FBYUploadingProgressActivity.this.sdStatusText != null) {
                        FBYUploadingProgressActivity.this.sdStatusText.setText(R.string.str_sd_card_unmounted);
                        FBYUploadingProgressActivity.this.sdStatusText.setTextColor(Color.RED);
                    }
                } catch (Exception e) {
                }
            }
        };
        this.mediaFilter = new IntentFilter();
        this.mediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        this.mediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        this.mediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTABLE");
        // Media broadcasts carry a file URI as data, and a filter with no data scheme does not
        // match intents that have data.
        this.mediaFilter.addDataScheme("file");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back; true is returned for every item, so no menu selection reaches the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The timer is cancelled and cleared here; onStop repeats the check, and the null test
            // makes the second cancel a no-op.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception e) {
        }
        // Pairs with the registration in onResume.
        unregisterReceiver(this.mediaReceiver);
    }

    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "UploadingProgress");
        // Defaults to "removed" when the state query throws, which is then shown as unmounted.
        String storageState = "removed";
        try {
            storageState = Environment.getExternalStorageState();
        } catch (Exception e) {
        }
        if (storageState == null || !storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            if (this.sdStatusText != null) {
                this.sdStatusText.setText(R.string.str_sd_card_unmounted);
                this.sdStatusText.setTextColor(Color.RED);
            }
        } else if (this.sdStatusText != null) {
            this.sdStatusText.setText(R.string.str_waiting_uploading);
            this.sdStatusText.setTextColor(Color.BLACK);
        }
        // Registration and polling start on each resume and are undone in onPause.
        registerReceiver(this.mediaReceiver, this.mediaFilter);
        startPolling();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Also stops polling here, in case the timer is still set when the activity stops.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        } catch (Exception e) {
        }
    }
}
