/*
 * Shows the cart's photos in a pager and lets the user set print quantities per size for each one,
 * keeping the size bar, the drawn crop and the cart in step. Tapping a tab opens a quantity picker
 * whose answer comes back through setItemQuantity, which updates and writes the cart item and
 * redraws; the editor reports through the same methods. currentItem and the pages and bitmaps maps
 * are the shared state: the pager fills and clears the maps, and showPhoto draws only when page,
 * bitmap and a laid-out box all exist. Check-out runs the low-resolution, no-print and address
 * steps in that order, and any of them can stop it.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.PromoOverlayDialog;
import com.alnoro.freeprints.utilities.networking.PromoOverlayController;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.edit.EditorActivity;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ItemSizeListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.planetart.fpes.R;

import java.util.List;

/**
 * Size selection: one page per cart photo, a bar of size tabs showing each size's quantity for
 * the current photo, and a check-out step. Tapping a tab opens the quantity picker for that size;
 * tapping the photo opens the editor for the size shown.
 */
public class SelectSizeActivity extends FBYActivity implements HelpListener, SelectSizeHelpListener, ItemSizeListener {
    private static final int REQUEST_EDIT = 102;

    private ViewPager pager;
    private SizesViewBarManager sizesBarManager;
    /**
     * Index of the page on screen; the bar, the picker and the title all look up the cart item
     * through it.
     */
    private int currentItem = 0;
    /**
     * Page views and their loaded previews by position, filled by instantiateItem and the image
     * loader and cleared by destroyItem, so showPhoto only draws pages the pager still holds.
     */
    private final SparseArray<View> pages = new SparseArray<View>();
    private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectsize);
        NavigationHelper.CommonSetActionbarIcon(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.select_size_pager);
        pager.setAdapter(new PhotoPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each swipe moves currentItem and redraws the bar for the new photo; onResume
                // draws it for the first page.
                currentItem = position;
                refreshSizesBar();
            }
        });

        sizesBarManager = new SizesViewBarManager();
        // The manager must exist before onResume calls refreshSizesBar.
        sizesBarManager.init(this, (LinearLayout) findViewById(R.id.select_size_bar_container), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pages and sizes bar follow the cart: photos may have left it (e.g. deleted on the upload
        // screen) or been edited meanwhile.
        pager.getAdapter().notifyDataSetChanged();
        refreshSizesBar();
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        // Paired with the unregister in onPause, so the receiver only listens while the screen is
        // in front.
        registerPromoOverlayReceiver();
    }

    @Override
    protected void onPause() {
        unregisterPromoOverlayReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (sizesBarManager != null) {
            sizesBarManager.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Next item, labelled as check-out, is handled in onOptionsItemSelected by calling
        // checkOut.
        NavigationHelper.CommonMenuCreation(menu, R.string.common_checkout, -1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            checkOut();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * The cart item at index, or null when there is none.
     */
    public Cart.CartItem getCartItem(int index) {
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        // Protects every caller from positions outside the cart, such as a page still held after
        // its photo left the cart.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    /**
     * The size the photo is shown for: the last one picked, else its first size with prints,
     * else the default size.
     */
    private String getShownSize(Cart.CartItem item) {
        // Example: with sizes [A, B] at quantities 0 and 2 and no last pick, B is shown; with no
        // prints at all, the first supported size is shown.
        if (item.getLastSelectSize() != null) {
            return item.getLastSelectSize();
        }
        for (String size : item.getSizeList()) {
            if (item.getQuantity(size) > 0) {
                return size;
            }
        }
        return Cart.getSupportedSizes().get(0);
    }

    private void refreshSizesBar() {
        Cart.CartItem item = getCartItem(currentItem);
        // Bars are kept per position, so the manager first shows the one for currentItem; then the
        // tab titles take the item's quantities and focus moves to its shown size.
        sizesBarManager.setSizesBarsVisibility(this, currentItem);
        SizesViewBar bar = sizesBarManager.getCurrentSizesBar();
        bar.updateTabTitle(item);
        if (item != null) {
            bar.setSizeViewFocus(bar.sizeTypeKeys.indexOf(getShownSize(item)));
            // The counter is one-based: the third of five photos passes 3 and 5 to the format
            // string.
            setTitle(String.format(getString(R.string.select_size_photo_counter), currentItem + 1, Cart.getInstance().getCount()));
        }
    }

    public void onClickSizeTabItem(String sizeType) {
        Cart.CartItem item = getCartItem(currentItem);
        if (item == null) {
            return;
        }
        // The tapped size becomes the shown size before the picker opens, so the bar focus and the
        // drawn crop switch to it first.
        item.setLastSelectSize(sizeType);
        refreshSizesBar();
        showPhoto(currentItem);

        QuantityDialogFragment quantityPicker = new QuantityDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("custom_argument", currentItem);
        bundle.putInt("max", 100);
        bundle.putString("size", sizeType);
        // The picker counts wallet sizes in sets of 4.
        int quantity = item.getQuantity(sizeType);
        if (SizeTypeController.isWalletType(sizeType)) {
            // E.g. 8 wallet prints open the picker at 2.
            quantity /= 4;
        }
        bundle.putInt("quantity", quantity);
        if (!sizeType.equals(SizeTypeController.sharedController().getFreeSizeType())) {
            // force4x6Paid is passed only for sizes other than the free one.
            bundle.putInt("force4x6Paid", item.getForcePaid());
        }
        bundle.putBoolean("isAlertShown", item.isAlertShownWithSize(sizeType));
        // The cart's remaining free prints plus those this item already uses, so the item's own
        // free prints count as available again; 3 left in the cart and 2 used here gives 5.
        bundle.putInt("useQuantityRecord", Cart.getInstance().getRemainFreeQuartity() + item.getUseQuantityRecord());
        quantityPicker.setArguments(bundle);
        quantityPicker.show(getSupportFragmentManager(), "QuantityPickerDialog");
    }

    /**
     * Stores the quantity of one size for the cart item at index. Quantity 0 removes the size.
     * useQuantityRecord is the number of free prints the item uses, kept for the free size only.
     */
    @Override
    public void setItemQuantity(String sizeType, int quantity, String finish, int index, int useQuantityRecord) {
        Cart.CartItem item = getCartItem(index);
        if (item == null) {
            return;
        }
        if (sizeType.equals(SizeTypeController.sharedController().getFreeSizeType())) {
            item.setUseQuantityRecord(useQuantityRecord);
        }
        // Set even when the size is removed below, so getShownSize keeps showing the size just
        // changed.
        item.setLastSelectSize(sizeType);
        if (quantity <= 0) {
            Cart.getInstance().deleteItemSize(item, sizeType);
        } else {
            // For a positive quantity the finish and the starting edit info for this size are set
            // up from the image size before CartItem2File writes the item.
            item.setQuantity(sizeType, quantity, false);
            item.setFinish(sizeType, finish);
            item.initEditInfo(sizeType, new PhotoEditHelper.BitmapSize(item.getImageWidth(), item.getImageHeight()), false);
            Cart.getInstance().CartItem2File(item);
        }
        // Only the bar of the page on screen is redrawn; showPhoto does nothing when the pager
        // does not hold the page at index.
        if (index == currentItem) {
            refreshSizesBar();
        }
        showPhoto(index);
    }

    @Override
    public void addItemNewSize(String sizeType, int quantity, String finish, int index, int useQuantityRecord) {
        // A size added in the editor is stored like a picked quantity.
        setItemQuantity(sizeType, quantity, finish, index, useQuantityRecord);
    }

    public void showEaselHelpOverlayDialog() {
        showEaselHelp();
    }

    @Override
    public void showEaselHelp() {
        showHelp(getString(R.string.TXT_EASEL_INFO_LINK));
    }

    @Override
    public void showWalletHelp() {
        String url = getString(R.string.TXT_WALLET_INFO_LINK);
        // Picks the separator from the link: one that already has a query gets "&_app=", one
        // without gets "?_app=".
        url += (url.contains("?") ? "&" : "?") + "_app=" + ServerUrls.getClientID();
        showHelp(url);
    }

    private void showHelp(final String url) {
        PromoOverlayDialog dialog = new PromoOverlayDialog(this) {
            @Override
            protected String getUrl() {
                return url;
            }
        };
        dialog.setCancelable(true);
        dialog.show();
    }

    private boolean isLowResolution(Cart.CartItem item) {
        for (String size : item.getSizeList()) {
            // Only sizes the item actually prints count, so a low-resolution size with quantity 0
            // raises no warning.
            if (item.getQuantity(size) > 0 && EditorActivity.isLowResolution(size, item, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check-out step: warns about low-resolution photos, then about photos without prints, then
     * goes on to the address.
     */
    private void checkOut() {
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        for (Cart.CartItem item : items) {
            // Only the first low-resolution item matters: one warning dialog is shown and
            // check-out stops here.
            if (isLowResolution(item)) {
                LowResolutionWarningDialog dialog = new LowResolutionWarningDialog();
                dialog.activity = this;
                dialog.show(getSupportFragmentManager(), "LowResolutionWarningDialog");
                return;
            }
        }
        CheckQuantityAlertDlg();
    }

    /** Shows the first photo with a low-resolution print. */
    public void FindFirstBlureImage() {
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (isLowResolution(items.get(i))) {
                // Moving the pager fires onPageSelected, which updates currentItem and the bar,
                // unless that page is already shown.
                pager.setCurrentItem(i);
                return;
            }
        }
    }

    /** Warns when some photos have no prints; otherwise checks out. */
    public void CheckQuantityAlertDlg() {
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            // An item counts as without prints when its total over all sizes is 0 or less.
            if (item.getAllSizePrintCount() <= 0) {
                NoPrintsDialog dialog = new NoPrintsDialog();
                dialog.activity = this;
                dialog.show(getSupportFragmentManager(), "NoPrintsDialog");
                return;
            }
        }
        CheckOutOperationOfSelectSize();
    }

    /** Shows the first photo without prints. */
    public void FindFirstNoQuantityImage() {
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAllSizePrintCount() <= 0) {
                pager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * Goes on to the address: reviewed when signed in with one, entered otherwise. A cart with no
     * prints at all stays here on the first photo without prints.
     */
    public void CheckOutOperationOfSelectSize() {
        if (!Cart.getInstance().HasPrintCount()) {
            FindFirstNoQuantityImage();
            return;
        }
        Intent intent;
        // A stored address is reviewed only when the account is also signed in; otherwise the user
        // enters a new one.
        if (Account.hasLogin() && Account.hasAddress()) {
            intent = new Intent(this, ReviewAddressActivity.class);
            intent.setAction(ReviewAddressActivity.reviewAction);
        } else {
            intent = new Intent(this, EditAddressActivity.class);
            intent.setAction(EditAddressActivity.newUserAction);
        }
        startActivity(intent);
        // Slides the new screen in from the right with no exit animation for this one.
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    private void openEditor(int position) {
        Cart.CartItem item = getCartItem(position);
        if (item == null) {
            return;
        }
        // The editor reports quantity and size changes to the screen that opened it.
        EditorActivity.setQuantityListener(this);
        EditorActivity.setItemNewSizeListener(this);
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("itemID", item.getItemID());
        intent.putExtra("item", position);
        // The editor opens on the size shown here, so its crop matches this page.
        intent.putExtra("size", getShownSize(item));
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void showLowResolutionMessage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO)
                .setMessage(R.string.low_resolution_message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Draws the photo of the page at position cropped to the size it is shown for, with the
     * item's edit info for that size, and its low-resolution mark.
     */
    private void showPhoto(final int position) {
        final View page = pages.get(position);
        Bitmap bitmap = bitmaps.get(position);
        Cart.CartItem item = getCartItem(position);
        // Nothing to draw until the page exists, its preview has loaded and the item is still in
        // the cart; the loader and the quantity paths call again later.
        if (page == null || bitmap == null || item == null) {
            return;
        }
        final FrameLayout box = (FrameLayout) page.findViewById(R.id.select_size_box);
        // Before the first layout the box measures 0; one retry is posted for after layout and
        // runs only if the box has a size by then, so retries never pile up.
        if (box.getWidth() == 0 || box.getHeight() == 0) {
            box.post(new Runnable() {
                @Override
                public void run() {
                    if (box.getWidth() > 0 && box.getHeight() > 0) {
                        showPhoto(position);
                    }
                }
            });
            return;
        }
        String size = getShownSize(item);
        SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(size);
        // A size without a description leaves the page as it was.
        if (desc == null) {
            return;
        }
        // The print is turned to match the photo; a square print stays as it is.
        float frameWidth = desc.width;
        float frameHeight = desc.height;
        if ((bitmap.getWidth() > bitmap.getHeight()) != (frameWidth > frameHeight) && frameWidth != frameHeight) {
            frameWidth = desc.height;
            frameHeight = desc.width;
        }
        // Fits the frame inside the box. E.g. a 6x4 print with a 3000x4000 photo turns to 4x6; in
        // a 1000x800 box the scale is min(250, 133.3) = 133.3, giving a 533x800 view.
        float scale = Math.min(box.getWidth() / frameWidth, box.getHeight() / frameHeight);
        int viewWidth = (int) (frameWidth * scale);
        int viewHeight = (int) (frameHeight * scale);

        PhotoEditHelper helper = new PhotoEditHelper();
        helper.setViewSize(new ViewSize(viewWidth, viewHeight));
        helper.setBleeding(new RectF(0, 0, 0, 0));
        helper.setFrameSize(new ViewSize(frameWidth, frameHeight));
        helper.setSizeType(size);
        helper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        helper.initFaceInfo(item);
        PhotoEditHelper.ImageMeta meta = item.getEditInfo(size);
        // Saved edits for this size are applied; without them, face detection and
        // applyNoBlankLimit choose the starting crop.
        if (meta != null) {
            helper.setRelativeMeta(meta);
        } else {
            helper.doFaceDetect();
            helper.applyNoBlankLimit();
        }

        CustomPhotoView photoView = (CustomPhotoView) page.findViewById(R.id.select_size_box_image);
        photoView.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER));
        photoView.setSizeDescription(desc);
        // The frame is drawn only when saved edit info asks for it.
        photoView.showPhotoFrame = meta != null && meta.hasPhotoFrame();
        photoView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
        photoView.setInitialMaskHelper(helper, bitmap);
        photoView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);

        // Same rule as check-out: the mark shows only for a size that is printed.
        boolean lowResolution = item.getQuantity(size) > 0 && EditorActivity.isLowResolution(size, item, null);
        page.findViewById(R.id.warningButton).setVisibility(lowResolution ? View.VISIBLE : View.GONE);
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Counted from the cart on every call, so removed photos drop out at the next data
            // change.
            return Cart.getInstance().getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged drop and rebuild every page, so
            // onResume shows the cart as it is now even when photos were removed or moved.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final View page = getLayoutInflater().inflate(R.layout.selectsize_photo_page, container, false);
            container.addView(page);
            // The click handlers capture this position; it stays right because pages are rebuilt
            // whenever the data changes.
            pages.put(position, page);
            page.findViewById(R.id.select_size_box_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor(position);
                }
            });
            page.findViewById(R.id.warningButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLowResolutionMessage();
                }
            });
            Cart.CartItem item = getCartItem(position);
            if (item != null) {
                // The preview loads asynchronously; when it arrives the spinner hides, the bitmap
                // is kept by position and the page is drawn.
                ImageLoader.getInstance().loadImage(item.getPreview(), PurpleRainApp.getThumbnailDisplayOptions(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        page.findViewById(R.id.loading).setVisibility(View.GONE);
                        bitmaps.put(position, loadedImage);
                        showPhoto(position);
                    }
                });
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            pages.remove(position);
            // Both maps are cleared so showPhoto never draws into a discarded view.
            bitmaps.remove(position);
        }
    }
}
