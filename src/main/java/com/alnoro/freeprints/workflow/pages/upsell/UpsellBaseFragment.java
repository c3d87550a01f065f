/*
 * Builds the shared base for upsell product preview screens: paging adapters, per-page view
 * holders, photo picking, and the layout math that places a cart photo inside a product template.
 * onCreate reads the product type and size from UpsellManager, computes padding, unit pixels and
 * image-loading options, then calls initDatas so a subclass can fill cartItems. Pages are tagged
 * with their position so updateItemView can find them later. Page setup waits for layout (a global
 * layout listener or a posted Runnable), because refreshImageControls sizes views from measured
 * widths. Picking a photo adds a cart item, makes it UpsellManager's selected item, and on
 * dismissal feeds a product model cache or reloads an ImageTouchView; subclasses supply
 * doAddOrder, initOverlayControls and displayPhoto.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.facedetection.FPFaceResult;
import com.alnoro.freeprints.facedetection.FaceDetectionManager;
import com.alnoro.freeprints.helper.ResourceHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.utilities.networking.UploadController;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.edit.ViewSize;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoPicker;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Album;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.selectsize.EaselTemplate;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItem;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.journal.model.JournalPhoto;
import com.alnoro.freeprints.workflow.pages.upsell.journal.view.JournalView;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItem;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.mug.model.MugPhoto;
import com.alnoro.freeprints.workflow.pages.upsell.mug.view.MugView;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItem;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowItemCache;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.model.PillowPhoto;
import com.alnoro.freeprints.workflow.pages.upsell.pillow.view.PillowView;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Each subclass serves one product type, and checkProductValidation reports whether the current
 * UpsellManager product matches it. The fields further down are shared by both adapters, both
 * holders and the layout passes, so they must be initialised in onCreate before any pager is
 * attached.
 */
public abstract class UpsellBaseFragment extends BaseFragment {

    /**
     * Pager adapter backed by photo URLs. Its page count and page content depend on the fragment's
     * productType, so that field must be set (in onCreate) before the pager first asks for a
     * count.
     */
    protected class PhotoPagerAdapter extends PagerAdapter
    {
        private View currentView;
        private List<String> photoPaths;
        private LayoutInflater inflater;

        public PhotoPagerAdapter(List<String> photoPaths)
        {
            this.photoPaths = photoPaths;
            // The inflater comes from the application context of PurpleRainApp's last instance,
            // not from the fragment's activity.
            this.inflater= LayoutInflater.from(PurpleRainApp.getLastInstance().getApplicationContext());
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            }
        }

        @Override
        public void destroyItem(android.view.ViewGroup container, int position, Object object)
        {
            // Each page object is its own view (see isViewFromObject), so destroying a page only
            // detaches it from the pager.
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(android.view.View container)
        {
        }

        @Override
        public int getCount()
        {
            // Single-photo products show exactly one page and pillows show two. Any other type,
            // FRAME included, gets one page per photo path, or no pages when the list is null.
            if (productType == UpsellProductRegistry.UpsellType.TSHIRT ||
                    productType == UpsellProductRegistry.UpsellType.PLATE ||
                    productType == UpsellProductRegistry.UpsellType.WALLFRAME ||
                    productType == UpsellProductRegistry.UpsellType.CANVAS_SHIP ||
                    productType == UpsellProductRegistry.UpsellType.EASEL ||
                    productType == UpsellProductRegistry.UpsellType.POSTER ||
                    productType == UpsellProductRegistry.UpsellType.ACRYLIC ||
                    productType == UpsellProductRegistry.UpsellType.ORNAMENT ||
                    productType == UpsellProductRegistry.UpsellType.PUZZLE ||
                    productType == UpsellProductRegistry.UpsellType.GROCERY ||
                    productType == UpsellProductRegistry.UpsellType.TOTE )
                return 1;
            else if (productType == UpsellProductRegistry.UpsellType.PILLOW) {
                return 2;
            } else {
                return photoPaths != null ? photoPaths.size() : 0;
            }
        }

        public View getCurrentItem()
        {
            return currentView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // FRAME pages carry the URL at their position. Every other type gets a holder with an
            // empty URL, which is never loaded, because only the holder's FRAME branch reads
            // imageUrl.
            SelectSizeItemHolder holder = null;
            switch (productType) {
                case FRAME:
                    if (position >= 0 && position < photoPaths.size())
                        holder = new SelectSizeItemHolder(photoPaths.get(position));
                    break;
                default:
                    holder = new SelectSizeItemHolder("");
                    break;
            }
            View view = holder.instantiateItem(inflater, container, position);
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are returned as the keys themselves, so a match means the two arguments are
            // the same view.
            return arg0.equals(arg1);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public Parcelable saveState() {
            // No state is returned, and restoreState ignores whatever it receives, so nothing
            // about the pages survives a save and restore of the pager.
            return null;
        }

        @Override
        public void setPrimaryItem(android.view.ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembers the page the pager reports as primary, so getCurrentItem can hand it to
            // the fragment.
            currentView = (View) object;
        }

        @Override
        public void startUpdate(android.view.View container)
        {
        }
    }

    /**
     * Static adapter for template pages. Its fragment must be an UpsellBaseFragment. productType
     * is copied once in the constructor, so it must already be set by onCreate, and later changes
     * to the fragment's type do not reach the adapter.
     */
    public static class ProductPagerAdapter extends PagerAdapter {
        private String containerTag;
        private Fragment fragment;
        private View currentView;
        private UpsellProductRegistry.UpsellType productType;

        public ProductPagerAdapter(Fragment fragment, String containerTag) {
            this.fragment = fragment;
            this.productType = (((UpsellBaseFragment)fragment).productType);
            this.containerTag = containerTag;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public int getCount()
        {
            // Pillow, journal and mug products show two pages; every other type shows one.
            switch (productType) {
                case PILLOW:
                case JOURNAL:
                case MUG:
                    return 2;
                default:
                    return 1;
            }
        }

        public View getCurrentView()
        {
            return currentView;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ItemViewHolder holder = null;
            // A fresh holder is made on every call, so its itemView is null here and a new page
            // layout is inflated for each position.
            holder = new ItemViewHolder(containerTag);
            View view = holder.instantiateItem(fragment, container, position);
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Unlike PhotoPagerAdapter, the superclass is not called. Only the current view is
            // recorded, for getCurrentView.
            currentView = (View) object;
        }
    }

    /**
     * Holds one ProductPagerAdapter page: the inflated template layout, its child views, and the
     * tag given at construction.
     */
    public static class ItemViewHolder {
        public View itemView;
        public RelativeLayout photoViewLayout;
        public FrameLayout templateContainer;
        public ProgressBar loadingView;
        public ImageView overlayView;
        public String containerTag;

        public ItemViewHolder(String tag) {
            containerTag = tag;
        }

        public View instantiateItem(Fragment fragment, ViewGroup container, final int position)
        {
            if (itemView == null)
            {
                itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_upsell_template, container, false);
            }
            // The position tag is the key updateItemView passes to findViewWithTag, so both places
            // must build it the same way.
            itemView.setTag("select_size_image_container" + position);
            templateContainer = (FrameLayout)itemView.findViewById(R.id.template_container);
            loadingView = (ProgressBar)itemView.findViewById(R.id.loading);
            overlayView = (ImageView)itemView.findViewById(R.id.photo_overlay);
            photoViewLayout = (RelativeLayout)itemView.findViewById(R.id.photo_view_layout);

            // The fragment is cast to reach its selected cart item, padding and unit size.
            final UpsellBaseFragment upsellFragment = ((UpsellBaseFragment)fragment);
            Cart.CartItem selItem = upsellFragment.selectedItem;
            SizeTypeController.SizeTypeDescription sizeDescription = null;
            // The template's proportions follow the selected photo's shape: square gives a 1*1
            // description, landscape gives 2*1, anything else gives 1*2. With no selected item the
            // description stays null, and createUpsellTemplate receives null.
            if (selItem != null)
            {
                if (selItem.isSquare()) {
                    sizeDescription = SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105);
                } else if (selItem.isLandscape()) {
                    sizeDescription = SizeTypeController.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105);
                } else {
                    sizeDescription = SizeTypeController.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105);
                }
            }

            final UpsellTemplate2 frameBounds = UpsellTemplate2.createUpsellTemplate(null, sizeDescription, UpsellManager.getInstance().getProductInfo().getType());
            // Overlay setup goes onto the page view's message queue. It runs after instantiateItem
            // has returned and the adapter has added the view, with the position captured from
            // this call.
            itemView.post(new Runnable() {
                public void run() {
                    upsellFragment.initOverlayControls((ViewGroup)itemView, frameBounds, upsellFragment.paddingPx, upsellFragment.unitPx, position);
                }
            });
            return itemView;
        }
    }

    /**
     * Inner holder for PhotoPagerAdapter pages. It reads the fragment's productType, imageLoader,
     * cartItems, productSku and pixel sizes directly, and does its real work on the page's first
     * global layout.
     */
    class SelectSizeItemHolder {
        ViewGroup itemRoot;
        String imageUrl;
        ProgressBar loadingView;
        ViewGroup sizeBox;
        ViewGroup editDeleteLayout;

        public SelectSizeItemHolder(String url) {
            imageUrl = url;
        }

        public View instantiateItem(LayoutInflater li, ViewGroup pager, final int position) {
            if (itemRoot == null) {
                // The root item ViewGroup
                itemRoot = (ViewGroup) li.inflate(R.layout.item_selectsize_image, pager, false);
            }
            // Uses the same position tag as ItemViewHolder, so updateItemView can find either kind
            // of page.
            itemRoot.setTag("select_size_image_container" + position);

            sizeBox = (ViewGroup)itemRoot.findViewById(R.id.select_size_box);
            loadingView = (ProgressBar)itemRoot.findViewById(R.id.loading);
            editDeleteLayout = (ViewGroup)itemRoot.findViewById(R.id.editDeleteLayout);

            try {
                // The edit and delete controls start hidden, and nothing in this holder shows them
                // again.
                editDeleteLayout.setVisibility(View.INVISIBLE);
                // Work waits for the first global layout because refreshImageControls and
                // initOverlayControls size views from itemRoot's measured width and height, which
                // are zero before layout.
                itemRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {

                        if (itemRoot == null) {
                            return;
                        }

                        // The listener removes itself first, so the setup runs once per page. The
                        // removal method's name changed at Jelly Bean, hence the version branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            itemRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            itemRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        try {
                            // Captures the shared static size at layout time. The callbacks below
                            // use this copy for edit info and the warning check.
                            final String sizeString = upSellSize;
                            switch (productType) {
                                case FRAME: {
                                    if (imageUrl != null) {
                                        // The photo is decoded with the fragment's display options
                                        // at a square of screen width. The progress bar shows
                                        // while loading, and the size box reappears if loading
                                        // fails.
                                        imageLoader.loadImage(imageUrl, imageSize, displayOptions, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String imageUri, View view) {
                                                loadingView.setVisibility(View.VISIBLE);
                                                sizeBox.setVisibility(View.INVISIBLE);
                                            }
                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                loadingView.setVisibility(View.GONE);
                                                sizeBox.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                                                if (itemRoot == null)
                                                    return;

                                                if (sizeBox == null)
                                                    return;

                                                try {
                                                    // Pages whose position has no matching cart item get
                                                    // no photo view.
                                                    if (position < cartItems.size()) {
                                                        final Cart.CartItem item = cartItems.get(position);

                                                        // A new CustomPhotoView is built for each load, with
                                                        // the id that updateItemView later looks up.
                                                        // refreshImageControls removes any older
                                                        // CustomPhotoView from the frame before adding this
                                                        // one.
                                                        final CustomPhotoView photoView = new CustomPhotoView(getActivity());
                                                        photoView.setId(R.id.select_size_box_image);
                                                        photoView.setScaleType(ImageView.ScaleType.MATRIX);
                                                        photoView.setImageBitmap(loadedImage);

                                                        // initialize photo size
                                                        SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(upSellSize);
                                                        photoView.setSizeDescription(desc);

                                                        // A saved edit with a photo frame gives the box the
                                                        // default filter colour; otherwise a fixed grey is
                                                        // used. The colour is set again after
                                                        // refreshImageControls.
                                                        PhotoEditHelper.ImageMeta editMeta = item.getEditInfo(sizeString);
                                                        if (editMeta != null && editMeta.hasPhotoFrame()) {
                                                            photoView.showPhotoFrame = true;
                                                            sizeBox.setBackgroundColor(PhotoEditHelper.defaultFilter);
                                                        }
                                                        else {
                                                            photoView.showPhotoFrame = false;
                                                            sizeBox.setBackgroundColor(0xFFA7A7AA);
                                                        }

                                                        if (productType == UpsellProductRegistry.UpsellType.EASEL) {
                                                            EaselTemplate template = EaselTemplate.createEaselTemplate(loadedImage, desc);

                                                            refreshImageControls(itemRoot, photoView, template, item, loadedImage, sizeString, paddingPx, unitPx);
                                                            loadingView.setVisibility(View.GONE);
                                                            sizeBox.setVisibility(View.VISIBLE);
                                                            sizeBox.setBackgroundColor(Color.TRANSPARENT);
                                                            itemRoot.findViewById(R.id.select_size_easel_bg).setVisibility(View.VISIBLE);

                                                            photoView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.EASEL_MODE);
                                                        }
                                                        else
                                                        {
                                                            // Canvas products use the canvas template and every
                                                            // other type here uses the photo-frame template. The
                                                            // choice also decides which frame artwork size and
                                                            // source inset refreshImageControls applies.
                                                            final UpsellProductRegistry.UpsellType type = UpsellManager.getInstance().getProductInfo().getType();
                                                            UpsellTemplate2 template = null;
                                                            if (type == UpsellProductRegistry.UpsellType.CANVAS_SHIP) {
                                                                template = UpsellTemplate2.createCanvasFrameTemplate(loadedImage, desc);
                                                            } else {
                                                                template = UpsellTemplate2.createPhotoFrameTemplate(loadedImage, desc);
                                                            }
                                                            refreshImageControls(itemRoot, photoView, template, item, loadedImage, sizeString, paddingPx, unitPx);

                                                            if (photoView.showPhotoFrame) {
                                                                sizeBox.setBackgroundColor(PhotoEditHelper.defaultFilter);
                                                            } else {
                                                                sizeBox.setBackgroundColor(0xFFA7A7AA);
                                                            }
                                                            photoView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);

                                                            itemRoot.findViewById(R.id.select_size_easel_bg).setVisibility(View.GONE);

                                                            // When a SKU is set, the frame artwork view is shown
                                                            // and the box background becomes transparent.
                                                            if (productSku != null) {
                                                                sizeBox.setBackgroundColor(Color.TRANSPARENT);
                                                                itemRoot.findViewById(R.id.select_size_photo_frame).setVisibility(View.VISIBLE);
                                                            }

                                                            if (overlayView.getVisibility() != View.VISIBLE) {
                                                                overlayView.setVisibility(View.VISIBLE);
                                                            }
                                                        }

                                                        // The low-resolution warning layout is found inside
                                                        // sizeBox and shown or hidden from
                                                        // getWarningMessagePhoto for this item and size.
                                                        // INVISIBLE keeps its space in the layout.
                                                        boolean isWarning = getWarningMessagePhoto(sizeString, item);
                                                        ViewGroup lowresolution_warning_Layout = (ViewGroup)sizeBox.findViewById(R.id.lowresolution_warning_Layout_overlay);
                                                        if(lowresolution_warning_Layout != null) {
                                                            final View lowresolution_warning_btn = lowresolution_warning_Layout.findViewById(R.id.warningButton_overlay);
                                                            lowresolution_warning_btn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_low_resolution_warn_d));
                                                            lowresolution_warning_Layout.setVisibility(isWarning ? View.VISIBLE: View.INVISIBLE);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }

                                        });
                                    }
                                    break;
                                }
                                case TSHIRT:
                                case WALLFRAME:
                                case POSTER:
                                case CANVAS_SHIP:
                                case EASEL:
                                case PLATE:
                                case PILLOW:
                                case TOTE:
                                case ACRYLIC:
                                case GROCERY:
                                case PUZZLE:
                                case ORNAMENT:
                                    // Non-frame products build the same orientation-based template
                                    // as ItemViewHolder. They call initOverlayControls directly,
                                    // because layout has already happened by the time this
                                    // listener runs.
                                    UpsellTemplate2 frameBounds = UpsellTemplate2.createUpsellTemplate(
                                            null,
                                            selectedItem != null ? selectedItem.isSquare() ?
                                                    SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105)
                                                    : selectedItem.isLandscape() ?
                                                    SizeTypeController.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105)
                                                    : SizeTypeController.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105) : null,
                                            UpsellManager.getInstance().getProductInfo().getType());
                                    initOverlayControls(itemRoot, frameBounds, paddingPx, unitPx, position);

                                    itemRoot.findViewById(R.id.select_size_easel_bg).setVisibility(View.GONE);

                                    // With a SKU, every type except T-shirt brings the T-shirt and
                                    // add-photo backgrounds above the other children. Plates keep
                                    // the T-shirt background invisible, and all these types get
                                    // the plate add-photo artwork.
                                    if (productSku != null) {
                                        sizeBox.setBackgroundColor(Color.TRANSPARENT);
                                        if(productType != UpsellProductRegistry.UpsellType.TSHIRT) {
                                            sizeBox.bringChildToFront(itemRoot.findViewById(R.id.select_size_tshirt_bg));
                                            sizeBox.bringChildToFront(itemRoot.findViewById(R.id.select_size_add_photo_bg));
                                        }
                                        itemRoot.findViewById(R.id.select_size_tshirt_bg).setVisibility(productType == UpsellProductRegistry.UpsellType.PLATE ? View.INVISIBLE : View.VISIBLE);
                                        AndroidUtils.setImageResource(PurpleRainApp.getLastInstance(), (ImageView)itemRoot.findViewById(R.id.select_size_add_photo_bg), R.drawable.pcu_add_photo_plate);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Set warning icon "onClick" listener.
                itemRoot.findViewById(R.id.warningButton_overlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // showing warning dialog to the user.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Title and message come from the activity's resources. The dialog has
                        // only an OK button, which dismisses it.
                        String warningTitle = getActivity().getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                        String warningMsg = getActivity().getResources().getString(R.string.low_resolution_message);

                        builder.setTitle(warningTitle)
                                .setMessage(warningMsg)
                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return itemRoot;
        }
    }

    /**
     * Last photo chosen in a picker. pickerDismissed passes it to face detection together with the
     * face result.
     */
    private Photo selectedPhoto;
    protected ImageView overlayView;
    protected ViewPager viewPager;
    /**
     * Set in onCreate from UpsellManager. It is null before that, or if that lookup throws.
     */
    protected UpsellProductRegistry.UpsellType productType;
    /**
     * Never assigned in this class. When a subclass sets it, pages switch to frame artwork and
     * transparent backgrounds, and refreshImageControls reads the frame image URLs from it.
     */
    protected UpsellProductRegistry.UpsellSku productSku;
    protected LinearLayout[] itemLayouts;
    protected View rootView;
    protected PagerAdapter pagerAdapter;
    protected UpsellManager.CleanUpsellItemListener listener;

    /**
     * unitPx is one dp in pixels and paddingPx is the product-specific inset. refreshImageControls
     * shrinks the container by twice each value on both axes.
     */
    protected int unitPx;
    protected int paddingPx;

    /**
     * Static, so all upsell fragments share it. It is filled when the class loads and refreshed in
     * each onCreate; the latest onCreate wins.
     */
    protected static String upSellSize = UpsellManager.getInstance().getUpSellSize();
    protected final boolean allowsCustomSize = true;
    protected final float sizeAWidth = 429;
    protected final float sizeAHeight = 564;
    protected final float sizeBWidth = 339;
    protected final float sizeBHeight = 476;
    /**
     * Ratios of the B sizes to the A sizes: 339/429 is about 0.790 and 476/564 is about 0.844.
     */
    protected final float sizeARatio = sizeBWidth / sizeAWidth;
    protected final float sizeBRatio = sizeBHeight / sizeAHeight;

    protected final float sizeCHeight = 564;
    protected final float sizeCWidth = 429;
    protected final float sizeDHeight = 476;
    protected final float sizeDWidth = 339;
    /**
     * Same values as the ratios above, computed from the C and D constants.
     */
    protected final float sizeBRatioAlt = sizeDHeight / sizeCHeight;
    protected final float sizeARatioAlt = sizeDWidth / sizeCWidth;

    // region for image loading
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;
    ImageSize imageSize;

    /**
     * Index into cartItems of the page on screen. setCurrentItem clamps it, and the left and right
     * buttons step the pager from it.
     */
    protected int currentIndex = 0;
    /**
     * Empty in this class; subclasses fill it through initDatas.
     */
    protected List<Cart.CartItem> cartItems = new ArrayList<Cart.CartItem>();
    /**
     * Taken from UpsellManager when the fragment is constructed. It is replaced after each picker
     * dismissal and each call to loadingSelectedPhoto.
     */
    protected Cart.CartItem selectedItem = UpsellManager.getInstance().getSelectedCartItem();
    protected boolean isLoaded = false;
    protected boolean fromMyDeals = false;

    /**
     * Created by subclasses. cleanOverlayLru empties and drops it when the fragment is released.
     */
    protected LruCache<String, Bitmap> overlayCache = null;
    /**
     * Returns false when product info or its type is missing, or when this is one of the listed
     * subclasses and the product type is not the one it serves. CanvasUpsellFragment accepts
     * CANVAS_SHIP or ACRYLIC. Any subclass not listed passes once product info and type exist.
     */
    protected boolean checkProductValidation() {
        if (UpsellManager.getInstance().getProductInfo() == null ||
                UpsellManager.getInstance().getProductInfo().getType() == null) {
            return false;
        }
        if (this instanceof UpsellTShirtFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.TSHIRT)) {
            return false;
        }
        if (this instanceof UpsellToteFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.TOTE)) {
            return false;
        }
        if (this instanceof WallFrameUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.WALLFRAME)) {
            return false;
        }
        if (this instanceof PillowUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.PILLOW)) {
            return false;
        }
        if (this instanceof PosterUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.POSTER)) {
            return false;
        }
        if (this instanceof GiftBoxUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.GIFTBOX)) {
            return false;
        }
        if (this instanceof CanvasUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.CANVAS_SHIP)
                && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.ACRYLIC)) {
            return false;
        }
        if (this instanceof CanvasUpsellFragment2 && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.EASEL)) {
            return false;
        }
        if (this instanceof PhotoFrameUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.FRAME)) {
            return false;
        }
        if (this instanceof PlateUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.PLATE)) {
            return false;
        }
        if (this instanceof OrnamentFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.ORNAMENT)) {
            return false;
        }
        if (this instanceof GroceryUpsellFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.GROCERY)) {
            return false;
        }
        if (this instanceof UpsellPuzzleFragment && (UpsellManager.getInstance().getProductInfo().getType() != UpsellProductRegistry.UpsellType.PUZZLE)) {
            return false;
        }
        return true;
    }

    /*
     * Delegates touches inside the parent's hit rect to the target view.
     */
    protected void enlargeTouchArea(final View parentView, final View targetView) {
        final View view = parentView;
        // Posted so the hit rect is read after layout; before layout getHitRect gives an empty
        // rectangle.
        view.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                view.setTouchDelegate(new ScaledTouchDelegate(rect, targetView));
            }
        });
    }

    /**
     * Two-argument form: uses the item's preferred edit info for the size instead of a supplied
     * meta.
     */
    protected boolean getWarningMessagePhoto(String some_size, Cart.CartItem someCartItem) {
        return getWarningMessagePhoto(some_size, someCartItem, null);
    }

    /**
     * Decides whether the low-resolution warning shows by comparing the item's pixel size with 120
     * pixels per size unit, scaled by the zoom. Any exception, such as a size with no "x" or a
     * non-numeric part, is reported and counts as no warning.
     */
    protected boolean getWarningMessagePhoto(String some_size, Cart.CartItem someCartItem, PhotoEditHelper.ImageMeta someImageMeta)
    {
        try {
            // No resolution warning for photos from dropbox.
            if (someCartItem.getSelectedPhoto().source == Source.Dropbox)
                return false;

            // No resolution warning for photos from flickr.
            if (someCartItem.getSelectedPhoto().source == Source.Flickr)
                return false;

            // No size given.
            if (some_size.isEmpty())
                return false;

            // Use the given meta data, else the item's edit info for this size.
            PhotoEditHelper.ImageMeta editInfo;

            if(someImageMeta != null) {
                editInfo = someImageMeta;
            }else{
                editInfo = someCartItem.getPreferedEditInfo(some_size);
            }
            // A rotation at least 0.01 away from zero counts as rotated. Without edit info the
            // photo counts as unrotated at zoom 1.
            boolean rotated = false;
            float zoom = 1.0f;

            if (editInfo != null) {
                if (Math.abs(editInfo.rotate - 0.0f) < 0.01f) {
                    rotated = false;
                } else {
                    rotated = true;
                }
                zoom = editInfo.zoom ;
            }

            int cartItemImageWidth = someCartItem.getImageWidth();
            int cartItemImageHeight = someCartItem.getImageHeight();

            // Unknown or non-positive image dimensions never produce a warning.
            if(0 == cartItemImageWidth || 0 == cartItemImageHeight)
                return false;

            if(1 > cartItemImageWidth || 1 > cartItemImageHeight)
                return false;

            int shortSide = Math.min(cartItemImageWidth, cartItemImageHeight);
            int longSide = Math.max(cartItemImageWidth, cartItemImageHeight);

            // Sizes may carry a prefix separated by "_"; keep only the "WxH" part.
            if(some_size.contains("_")) {
                some_size = some_size.substring(some_size.indexOf("_") + 1);
            }

            double multiplyW = Double.valueOf(some_size.substring(0, some_size.indexOf("x")));
            double multiplyH = Double.valueOf(some_size.substring(some_size.indexOf("x") + 1, some_size.length()));
            // Example: a size of "A_8x10" becomes 8 and 10; at zoom 1.5 the thresholds are
            // 8*120*1.5 = 1440 and 10*120*1.5 = 1800.
            int warningWthreshold = (int) (multiplyW * 120.0 * zoom);
            int warningHthreshold = (int) (multiplyH * 120.0 * zoom);

            // This branch runs whenever zoom is within 0.01 of 1, whatever the rotation. Example:
            // size 4x6 at zoom 1 gives a threshold of 480, so a 3000x2000 photo (short side 2000)
            // gets no warning and a 400x300 photo does.
            if (someCartItem.getImageHeight() ==  someCartItem.getImageHeight() && Math.abs(zoom - 1) < 0.01)
            {
                // When not zoomed, only the short side is checked.
                return shortSide < warningWthreshold;
            }
            else if (rotated)
            {
                // Rotated and zoomed: only the short side is compared, against the height
                // threshold.
                if (shortSide < warningHthreshold)
                    return true;
                else
                    return false;
            }
            else
            {
                // Unrotated and zoomed: the short side is checked against the width threshold and
                // the long side against the height threshold, and failing either warns. Example:
                // 4x6 at zoom 2 needs 960 by 1440, so a 1200x1000 photo warns on its long side.
                if ((shortSide < warningWthreshold) || (longSide < warningHthreshold))
                {
                    // show the warning triangle.
                    return true;
                }
                else
                {
                    // don't show warning triangle.
                    return false;
                }
            }

        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
            return false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The local variable hides the rootView field, which this method leaves unset.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			try
			{
				// Exceptions here, such as missing product info, are only printed. productType
				// then stays null and upSellSize keeps its earlier value.
				productType = UpsellManager.getInstance().getProductInfo().getType();
                upSellSize = UpsellManager.getInstance().getUpSellSize();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			Bundle initParam = getArguments();
			if (initParam != null)
			{
				// Callers may pass INTENT_PARAM_FROM_MYDEALS in the arguments; it defaults to
				// false.
				fromMyDeals = initParam.getBoolean("INTENT_PARAM_FROM_MYDEALS", false);
			}
			
			DisplayMetrics dm = new DisplayMetrics();
	        WindowManager windowmanager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);   
	        windowmanager.getDefaultDisplay().getMetrics(dm);
	        
	        // T-shirt, wall frame and poster use 10 dp on PHONE_1x2 device types and 0 elsewhere.
	        // The 5x7 frame uses 32 dp, which is 96 px at density 3. Every other product gets no
	        // padding.
	        float paddingDp = 0;
	        switch (UpsellManager.getInstance().getProduct())
	        {
	        case UPSELL_T_SHIRT:
	        case UPSELL_WALL_FRAME:
	        case UPSELL_POSTER:
	        	paddingPx = AndroidUtils.dipToPixels(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PHONE_1x2 ? 10 : 0);
	        	break;
	        case UPSELL_FRAME_5x7:
	        	paddingDp = 32;
	        	paddingPx = (int)(paddingDp * dm.density);
	        	break;
	        default:
	        	paddingPx = (int)(paddingDp * dm.density);
	        	break;
	        }
			
	        // One dp in pixels, truncated toward zero: density 2.625 gives 2.
	        unitPx = (int)(1 * dm.density);
	        
	     // initialize the option to display image
	 		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
	 				.showImageForEmptyUri(R.drawable.ic_empty)
	 				.showImageOnFail(R.drawable.ic_error)
	 				.resetViewBeforeLoading(true).cacheInMemory(false)
	 				.cacheOnDisk(false).considerExifParams(true)
	 				.bitmapConfig(Bitmap.Config.RGB_565)
	 				.displayer(new SimpleBitmapDisplayer());

	 		// Images decode at a power-of-two subsample of full size, with no memory or disk
	 		// caching. RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
	 		builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
	 		displayOptions = builder.build();

	 		// calculate image size to display
	 		DisplayMetrics metrics = new android.util.DisplayMetrics();
	 		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

	 		// The decode target is a square of the screen width, for example 1080x1080 on a screen
	 		// 1080 pixels wide.
	 		int picWidth = metrics.widthPixels;

            imageSize = new ImageSize(picWidth, picWidth);

            // Called last, so an override that fills cartItems finds productType, upSellSize,
            // pixel sizes and loader settings already in place.
            initDatas();
		}
	
	@Override
	protected void release()
	{
		// Drops the adapter and clears the overlay cache; the pager itself is left alone.
		pagerAdapter = null;
        cleanOverlayLru();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
    
		
    protected void updateTitleText() {
        // Sets title that displays the current image selection that is referenced in the preview pane.
        final int itemsTotalCount = cartItems.size();
        // One-based position. The first of three items passes 1 and 3 to the format string.
        final int currentItemPosition = currentIndex + 1;
        int titleIdentifer = R.string.TXT_SELECT_SIZE_TITLE;
        String titleText = String.format(RegionConfig.getString(titleIdentifer), currentItemPosition, itemsTotalCount);
        ((FBYActivity)getActivity()).setTitle(R.id.editor_bar_title, titleText);
    }

    /**
     * Both buttons start visible. The right one hides on the last item and the left one on the
     * first, so a single item hides both; with no items only the left one hides.
     */
    protected void updateLeftRightBtnVisibility() {
        ImageButton rightBtn = (ImageButton) rootView.findViewById(R.id.rightButton);
        ImageButton leftBtn = (ImageButton) rootView.findViewById(R.id.leftButton);
        rightBtn.setVisibility(View.VISIBLE);
        leftBtn.setVisibility(View.VISIBLE);
        int count = cartItems.size();
        if (currentIndex == count - 1) {
            rightBtn.setVisibility(View.INVISIBLE);
        }
        if (currentIndex == 0) {
            leftBtn.setVisibility(View.INVISIBLE);
        }
    }

    protected void onClickLeftButton() {
        // Steps the pager back one page unless already on the first. currentIndex is not changed
        // here, so the button update relies on the page-change handling having updated it.
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1);
        }

        updateLeftRightBtnVisibility();
    }

    protected void onClickRightButton() {
        int count = cartItems.size();
        if (currentIndex < count - 1) {
            viewPager.setCurrentItem(currentIndex + 1);
        }

        updateLeftRightBtnVisibility();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CleanUpsellItemListener; any other context makes this
        // cast throw ClassCastException.
        listener = (UpsellManager.CleanUpsellItemListener)context;
    }

    /**
     * Turns an ImageTouchView into an editable photo slot. A tap opens the single-choice picker,
     * which reloads the chosen photo into this same view. Every edit re-runs the low-resolution
     * check with the view's current relative edit meta.
     */
    public void configureImageView(final ImageTouchView imageView, final PhotoEditHelper helper, final ViewGroup container, final ViewGroup.LayoutParams params)
    {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setEnabled(true);
        imageView.setInitialMaskHelper(helper);
        imageView.addTouchSupport();
        imageView.enableGesture(true);
        // set image on click listener
        imageView.setImageOnClickListener(new ImageTouchView.OnImageClickListener()
        {

            @Override
            public void onClick(View view)
            {
                selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, container, imageView, params);
            }
        });

        // set Image change listener
        imageView.setImageChangeListener(new ImageTouchView.ImageChangeListener()
        {

            @Override
            public void imageChanged(View view)
            {
                PhotoEditHelper.ImageMeta editInfo = ((ImageTouchView) view).getMaskHelper().getRelativeMeta();
                // The check uses the product info's size, not upSellSize, together with the
                // fragment's selectedItem.
                boolean isWarning = getWarningMessagePhoto(UpsellManager.getInstance().getProductInfo().getSize(), selectedItem, editInfo);
                ViewGroup lowresolution_warning_Layout = (ViewGroup)container.findViewById(R.id.lowresolution_warning_Layout_overlay);
                if(lowresolution_warning_Layout != null) {
                    final View lowresolution_warning_btn = lowresolution_warning_Layout.findViewById(R.id.warningButton_overlay);
                    lowresolution_warning_btn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_low_resolution_warn_d));
                    lowresolution_warning_Layout.setVisibility(isWarning ? View.VISIBLE: View.INVISIBLE);
                    lowresolution_warning_Layout.bringToFront();
                }
            }
        });
    }

    /**
     * Picker flow for model-backed products. The chosen photo becomes a cart item marked for
     * upsell; on dismissal it is attached to the pillow, journal or mug item cached under itemKey,
     * and that view refreshes. photoHolder must implement the loading listener type of the
     * matching view.
     */
    protected void selectPhoto(Activity context, final SelectPhotoPicker.PickerMode mode, final ViewGroup container, final FrameLayout productView, final String itemKey, final Object photoHolder)
    {
        // The last flag is true only for T-shirt products.
        SelectPhotoPicker.show(context, mode, null, false, UpsellManager.getInstance().getProductInfo().getType() == UpsellProductRegistry.UpsellType.TSHIRT, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public void photoSelected(String albumName, Photo photo, final FPFaceResult faceResult)
            {
                selectedPhoto = photo;
                Cart.CartItem targetItem = null;
                // Local photos use their path as the preview path and skip album, name, id and
                // upload setup. FreePrints photos use their own add method, Dropbox photos get no
                // fallback path, and other sources pass pathFallBack. Every non-local item gets
                // album, name and photo id and is queued for upload by item ID.
                if(photo.from == Source.Local) {
                    targetItem = Cart.getInstance().addPhotoforPCU(photo.path, null, photo.path, photo,
                            false);
                    targetItem.setJustForUpsell(true);
                    UpsellManager.getInstance().setSelectedCartItem(targetItem);
                } else {
                    if (photo.from == Source.FreePrints) {
                        targetItem = Cart.getInstance().addFreePrintsPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        targetItem = photo.from == Source.Dropbox ? Cart.getInstance().addPhotoforPCU(photo.path, null, photo.lowResPath, photo, false) : Cart.getInstance().addPhotoforPCU(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                    }
                    targetItem.setAlbumName(albumName);
                    targetItem.setItemName(photo.name);
                    targetItem.setPhotoId(photo.id, true);
                    targetItem.setJustForUpsell(true);
                    String itemID = targetItem.getItemID();

                    UploadController.sharedController().addTask(itemID);

                    UpsellManager.getInstance().setSelectedCartItem(targetItem);
                }
            }

            @Override
            public void pickerCancelled()
            {
            }

            @Override
            public void photoUnselected(Photo photo)
            {
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo)
            {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed()
            {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public ArrayList<Photo> getFakePhotos() {
                return null;
            }

            @Override
            public ArrayList<String> getSlectedPreviewList() {
                return null;
            }

            @Override
            public Album getFakeAlbum() {
                return null;
            }

            @Override
            public void pickerDismissed(Activity activity, FPFaceResult faceResult) {
                // The listener is removed first, so later picker events do not reach this
                // fragment. A dismissal with no selected cart item ends here.
                SelectPhotoPicker.removeSelectPhotoPickerListener();
                if(UpsellManager.getInstance().getSelectedCartItem() == null) {
                    return;
                }
                // Face data is stored on the picked photo and copied onto the selected cart item
                // before selectedItem is refreshed from UpsellManager.
                if (null != faceResult) {
                    FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(faceResult, selectedPhoto);
                    UpsellManager.getInstance().getSelectedCartItem().setFaceInfo(faceResult);
                }
                selectedItem = UpsellManager.getInstance().getSelectedCartItem();
                // View work is skipped when the fragment is detached. Pillow and journal return
                // early for old PCU products; mug has no such check.
                if(getActivity() != null) {
                    switch (UpsellManager.getInstance().getProductInfo().getType()) {
                        case PILLOW: {
                            if (UpsellManager.getInstance().getProductInfo().isOldPCU()) {
                                return;
                            }
                            PillowView pillowView = (PillowView) productView;
                            // The model item must already be cached under itemKey. The new photo
                            // refers to the cart item by ID, and the cart item is also added to
                            // the model before the view reloads.
                            PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(itemKey);
                            PillowPhoto pillowPhoto = new PillowPhoto();
                            pillowPhoto.setItemID(UpsellManager.getInstance().getSelectedCartItem().getItemID());
                            pillowItem.addPhoto(pillowPhoto);
                            pillowItem.addCartItem(selectedItem);
                            pillowView.refreshPhoto(true, (PillowView.PhotoLoadingListener) photoHolder);
                            break;
                        }
                        case JOURNAL: {
                            if (UpsellManager.getInstance().getProductInfo().isOldPCU()) {
                                return;
                            }
                            JournalView journalView = (JournalView) productView;
                            JournalItem journalItem = JournalItemCache.getInstance().getJournalItem(itemKey);
                            JournalPhoto journalPhoto = new JournalPhoto();
                            journalPhoto.setItemID(UpsellManager.getInstance().getSelectedCartItem().getItemID());
                            journalItem.addPhoto(journalPhoto);
                            journalItem.addCartItem(selectedItem);
                            journalView.refreshPhoto(true, (JournalView.PhotoLoadListener) photoHolder);
                            break;
                        }
                        case MUG: {
                            MugView mugView = (MugView) productView;
                            MugItem mugItem = MugItemCache.getInstance().getMugItem(itemKey);
                            MugPhoto mugPhoto = new MugPhoto();
                            mugPhoto.setItemID(UpsellManager.getInstance().getSelectedCartItem().getItemID());
                            mugItem.addPhoto(mugPhoto);
                            mugItem.addCartItem(selectedItem);
                            mugView.refreshPhoto(true, (MugView.PhotoLoadListener) photoHolder);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Picker flow for ImageTouchView slots. Cart handling matches the overload above, but
     * dismissal reloads the chosen photo into imageView, showing the loading2 progress bar and
     * fitting the photo to the bounds.
     */
    protected void selectPhoto(Activity context, final SelectPhotoPicker.PickerMode mode, final ViewGroup container, final ImageTouchView imageView, final ViewGroup.LayoutParams params)
    {
        SelectPhotoPicker.show(context, mode, null, false, UpsellManager.getInstance().getProductInfo().getType() == UpsellProductRegistry.UpsellType.TSHIRT, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public void photoSelected(String albumName, Photo photo, final FPFaceResult faceResult)
            {
                selectedPhoto = photo;
                Cart.CartItem targetItem = null;
                if(photo.from == Source.Local) {
                    targetItem = Cart.getInstance().addPhotoforPCU(photo.path, null, photo.path, photo,
                            false);
                    targetItem.setJustForUpsell(true);
                    UpsellManager.getInstance().setSelectedCartItem(targetItem);
                } else {
                    if (photo.from == Source.FreePrints) {
                        targetItem = Cart.getInstance().addFreePrintsPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        targetItem = photo.from == Source.Dropbox ? Cart.getInstance().addPhotoforPCU(photo.path, null, photo.lowResPath, photo, false) : Cart.getInstance().addPhotoforPCU(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                    }
                    targetItem.setAlbumName(albumName);
                    targetItem.setItemName(photo.name);
                    targetItem.setPhotoId(photo.id, true);
                    targetItem.setJustForUpsell(true);
                    String itemID = targetItem.getItemID();

                    UploadController.sharedController().addTask(itemID);

                    UpsellManager.getInstance().setSelectedCartItem(targetItem);
                }
            }

            @Override
            public void pickerCancelled()
            {
            }

            @Override
            public void photoUnselected(Photo photo)
            {
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo)
            {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed()
            {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public ArrayList<Photo> getFakePhotos() {
                return null;
            }

            @Override
            public ArrayList<String> getSlectedPreviewList() {
                return null;
            }

            @Override
            public Album getFakeAlbum() {
                return null;
            }

            @Override
            public void pickerDismissed(Activity activity, FPFaceResult faceResult) {
                SelectPhotoPicker.removeSelectPhotoPickerListener();
                if(UpsellManager.getInstance().getSelectedCartItem() == null) {
                    return;
                }
                if (null != faceResult) {
                    FaceDetectionManager.getsInstance().saveFacesDataToPhotoItem(faceResult, selectedPhoto);
                    UpsellManager.getInstance().getSelectedCartItem().setFaceInfo(faceResult);
                }
                if(getActivity() != null) {
                    ProgressBar loadingProgress = (ProgressBar) container.findViewById(R.id.loading2);
                    loadingSelectedPhoto(container, imageView, loadingProgress, params, true);
                }
            }
        });
    }

    /**
     * Loads the selected cart item's preview into imageView. If the view's tag already equals that
     * item's ID, the view is only re-enabled; the same tag check runs again when loading starts.
     */
    protected void loadingSelectedPhoto(final ViewGroup container, final ImageTouchView imageView, final ProgressBar progressBar, final ViewGroup.LayoutParams params, final boolean fitToBounds)
    {
        selectedItem = UpsellManager.getInstance().getSelectedCartItem();

        if (imageView.getTag() != null && imageView.getTag().equals(selectedItem.getItemID()))
        {
            imageView.setEnabled(true);
            return;
        }

        if (selectedItem != null) {
            String tag = selectedItem.getPreview();
            imageLoader.loadImage(tag, imageSize, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (imageView.getTag() != null && imageView.getTag().equals(selectedItem.getItemID()))
                    {
                        imageView.setEnabled(true);
                        return;
                    }

                    // While loading, and after a failure, the photo stays hidden and the progress
                    // bar visible.
                    imageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // On success the add-photo placeholder gives way to the product background,
                    // and the view fills its parent. The subclass's displayPhoto then places the
                    // bitmap using the product's first SKU, so the SKU list must not be empty.
                    container.findViewById(R.id.select_size_tshirt_bg).setVisibility(View.VISIBLE);
                    container.findViewById(R.id.select_size_add_photo_bg).setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    imageView.setImageBitmap(loadedImage);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setLayoutParams(layoutParams);

                    UpsellProductRegistry.UpsellSku sku = UpsellManager.getInstance().getProductInfo().getSkus().get(0);
                    displayPhoto(sku, loadedImage, container, params, imageView, fitToBounds);
                    // PNG URIs are shown in normal mode and anything else in frame mode.
                    CustomPhotoView.ViewMode mode = AndroidUtils.isPNG(imageUri)? CustomPhotoView.ViewMode.NORMAL_MODE: CustomPhotoView.ViewMode.FRAME_MODE;
                    imageView.setCustomPhotoViewMode(mode);
                    LinearLayout layout = (LinearLayout)imageView.getParent();
                    layout.setBackgroundColor(Color.TRANSPARENT);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);

                    layout.findViewById(R.id.txt_add_image).setVisibility(View.GONE);
                    // The warning uses the view's current relative meta, or the item's preferred
                    // edit info when the view has no mask helper.
                    PhotoEditHelper.ImageMeta editInfo = imageView.getMaskHelper() != null ? imageView.getMaskHelper().getRelativeMeta() : null;

                    boolean isWarning = getWarningMessagePhoto(UpsellManager.getInstance().getProductInfo().getSize(), selectedItem, editInfo);
                    ViewGroup lowresolution_warning_Layout = (ViewGroup)container.findViewById(R.id.lowresolution_warning_Layout_overlay);
                    if(lowresolution_warning_Layout != null) {
                        final View lowresolution_warning_btn = lowresolution_warning_Layout.findViewById(R.id.warningButton_overlay);
                        lowresolution_warning_btn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_low_resolution_warn_d));
                        lowresolution_warning_Layout.setVisibility(isWarning ? View.VISIBLE: View.INVISIBLE);
                        lowresolution_warning_Layout.bringToFront();
                    }

                }
            });
        }
    }

    protected void initBannerTopMargin(UpsellProductRegistry.UpsellProduct prod, ImageView banner) {
        AndroidUtils.initBannerTopMargin(prod, banner);
    }
    /**
     * Subclass hooks. initOverlayControls is called from both holders after layout, and
     * displayPhoto from loadingSelectedPhoto after a successful load.
     */
    public abstract boolean doAddOrder();
    public abstract void initOverlayControls(final ViewGroup unitView, final UpsellTemplate2 frameBounds, final int padding, final int unit, final int position);
    public abstract void displayPhoto(UpsellProductRegistry.UpsellSku sku, Bitmap bm, ViewGroup container, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean fitToBounds);

    /**
     * Clamps to the last index when itemIndex is too large: 5 with three items gives 2, and an
     * empty list gives -1. Negative input is stored as given.
     */
    protected void setCurrentItem(int itemIndex) {
        try
        {
            if(itemIndex >= cartItems.size()) {
                currentIndex = cartItems.size() - 1;
            } else {
                currentIndex = itemIndex;
            }
        }
        catch (Exception e){
            currentIndex = 0;
        }
        return;
    }

    protected void updateCurentImageView(boolean resetSize) {
        try {

            // Runs only when currentIndex lies inside the global Cart count and the pager exists;
            // any exception is dropped.
            if(currentIndex > -1 && currentIndex < Cart.getInstance().getCount()) {
                if (viewPager != null) {
                    updateItemView(currentIndex, resetSize);
                }
            }

        } catch (Exception e){
        }
    }

    /**
     * The base version returns cartItems unchanged; subclasses override it to fill the list.
     */
    protected List<Cart.CartItem> initDatas()
    {
        return cartItems;
    }
    /**
     * Afterwards the cache is null, so a subclass must create a new one before using it again.
     */
    public void cleanOverlayLru()
    {
        if (overlayCache != null)
        {
            overlayCache.evictAll();
            overlayCache = null;
        }
    }

    /**
     * Refreshes the page at itemIndex. It copies face info from the selected item and picks the
     * size (the product size for T-shirts, otherwise upSellSize). It then finds the page by its
     * position tag and updates the warning. When resetSize is true, it rebuilds the photo view and
     * reruns refreshImageControls with the bitmap already shown.
     */
    private void updateItemView(int itemIndex, boolean resetSize) {
        if(cartItems.size() < 1) {
            return;
        }
        // index check
        if (itemIndex >= cartItems.size()) {
            return;
        }

        Cart.CartItem cartItem = cartItems.get(itemIndex);
        // assign faceInfo
        if(selectedItem != null) {
            cartItem.copyFaceInfoFromItem(selectedItem);
        }
        String some_size = this.upSellSize;
        if (productType == UpsellProductRegistry.UpsellType.TSHIRT) {
            UpsellProductRegistry.UpsellProduct prod = UpsellManager.getInstance().getProductInfo();
            some_size = prod.getSize();
        }

        if (cartItem == null || some_size == null)
            return;

        // Pages are tagged with their position when instantiated.
        ViewGroup itemRoot = (ViewGroup)viewPager.findViewWithTag("select_size_image_container" + itemIndex);
        if (itemRoot == null)
            return;

        ImageView image;
        // Template products (all except T-shirt, wall frame and poster) take the bitmap from the
        // CustomPhotoView, after resetting its drawable to its bitmapDrawable field.
        if (productType != UpsellProductRegistry.UpsellType.TSHIRT
                && productType != UpsellProductRegistry.UpsellType.WALLFRAME
                && productType != UpsellProductRegistry.UpsellType.POSTER) {
            CustomPhotoView customPhotoView = (CustomPhotoView)itemRoot.findViewById(R.id.select_size_box_image);
            customPhotoView.setImageDrawable(customPhotoView.bitmapDrawable);
            image = customPhotoView;
        } else {
            image = (ImageView)itemRoot.findViewById(R.id.select_size_tshirt_add_image);
        }

        if (itemRoot != null)
        {
            final ViewGroup sizeBox = (ViewGroup)itemRoot.findViewById(R.id.select_size_box);
            ViewGroup editDeleteLayout = (ViewGroup)itemRoot.findViewById(R.id.editDeleteLayout);
            // adjust warning triangle visible or not
            if(productType != UpsellProductRegistry.UpsellType.TSHIRT
                    && productType != UpsellProductRegistry.UpsellType.WALLFRAME
                    && productType != UpsellProductRegistry.UpsellType.POSTER) {
                boolean isWarning = getWarningMessagePhoto(some_size, cartItem);
                final ViewGroup lowresolution_warning_Layout = (ViewGroup)itemRoot.findViewById(R.id.lowresolution_warning_Layout_overlay);
                if(lowresolution_warning_Layout != null) {
                    final View lowresolution_warning_btn = lowresolution_warning_Layout.findViewById(R.id.warningButton_overlay);
                    lowresolution_warning_btn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_low_resolution_warn_d));
                    lowresolution_warning_Layout.setVisibility(isWarning ? View.VISIBLE: View.INVISIBLE);
                }
            }
            editDeleteLayout.setVisibility(View.INVISIBLE);

            SizeTypeController.SizeTypeDescription desc = null;
            // Stops when no drawable is shown yet; the cast requires it to be a BitmapDrawable.
            Drawable drawablePhoto = image.getDrawable();
            if (drawablePhoto == null)
                return;

            Bitmap bitmap = ((BitmapDrawable) drawablePhoto).getBitmap();
            if (bitmap == null)
                return;

            desc = SizeTypeController.sharedController().findSizeTypeDescription(some_size);

            // A new CustomPhotoView replaces the old one, which refreshImageControls removes from
            // the frame.
            if(resetSize) {
                final CustomPhotoView photoV = new CustomPhotoView(getActivity());
                photoV.setId(R.id.select_size_box_image);
                photoV.setScaleType(ImageView.ScaleType.MATRIX);
                photoV.setImageBitmap(bitmap);

                if (productType == UpsellProductRegistry.UpsellType.EASEL) {
                    EaselTemplate template = EaselTemplate.createEaselTemplate(bitmap, desc);

                    refreshImageControls(itemRoot, photoV, template, this.cartItems.get(itemIndex), bitmap, some_size, paddingPx, unitPx);
                    sizeBox.setBackgroundColor(Color.TRANSPARENT);
                    itemRoot.findViewById(R.id.select_size_easel_bg).setVisibility(View.VISIBLE);

                    photoV.sizeChangedListener = new CustomPhotoView.SizeChangedListener() {
                        @Override
                        public void onSizeChanged(int w, int h, int oldw,
                                                  int oldh) {
                        }
                    };

                    photoV.setSizeDescription(desc);
                    photoV.setCustomPhotoViewMode(CustomPhotoView.ViewMode.EASEL_MODE);
                } else {
                    // Same background rules as the first load: the frame colour for saved photo
                    // frames, grey otherwise, and transparent with the frame artwork when a SKU is
                    // set.
                    PhotoEditHelper.ImageMeta editMeta = this.cartItems.get(itemIndex).getEditInfo(some_size);
                    if (editMeta != null && editMeta.hasPhotoFrame()) {
                        sizeBox.setBackgroundColor(PhotoEditHelper.defaultFilter);
                    } else {
                        sizeBox.setBackgroundColor(0xFFA7A7AA);
                    }
                    itemRoot.findViewById(R.id.select_size_easel_bg).setVisibility(View.GONE);
                    photoV.setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);

                    final UpsellProductRegistry.UpsellType type = UpsellManager.getInstance().getProductInfo().getType();
                    UpsellTemplate2 template = null;
                    if (type == UpsellProductRegistry.UpsellType.CANVAS_SHIP) {
                        template = UpsellTemplate2.createCanvasFrameTemplate(bitmap, desc);
                    } else {
                        template = UpsellTemplate2.createPhotoFrameTemplate(bitmap, desc);
                    }
                    refreshImageControls(itemRoot, photoV, template, this.cartItems.get(itemIndex), bitmap, some_size, paddingPx, unitPx);
                    if (productSku != null) {
                        sizeBox.setBackgroundColor(Color.TRANSPARENT);
                        itemRoot.findViewById(R.id.select_size_photo_frame).setVisibility(View.VISIBLE);
                    }
                    photoV.sizeChangedListener = new CustomPhotoView.SizeChangedListener() {
                        @Override
                        public void onSizeChanged(int w, int h, int oldw,
                                                  int oldh) {
                        }
                    };
                }
            } else {
                // Without a reset, easel sizes stop here.
                if(SizeTypeController.isEaselType(desc.sizeType)){
                    return;
                }
                PhotoEditHelper.ImageMeta editInfo = this.cartItems.get(itemIndex).getEditInfo(some_size);
                if (editInfo != null && editInfo.hasPhotoFrame()) {
                }
            }
        }
    }

    /**
     * Lays out an easel page. It fits the template into the measured page minus padding, places
     * photoView in the template's photo region, then builds a PhotoEditHelper whose matrix draws
     * the bitmap with the item's saved edits. Any exception is only printed.
     */
    @SuppressLint("NewApi")
    protected void refreshImageControls(final ViewGroup itemRoot,
                                        final CustomPhotoView photoView,
                                        final EaselTemplate template,
                                        final Cart.CartItem selectedItem,
                                        final Bitmap bitmap,
                                        final String some_size,
                                        int paddingPx2, int unitPx2) {
        if (itemRoot == null || photoView == null || bitmap == null) {
            return;
        }
        if (some_size == null) {
            return;
        }

        try {

            final ViewGroup sizeBox = (ViewGroup) itemRoot.findViewById(R.id.select_size_box);
            ViewGroup bgFrame = (ViewGroup) sizeBox.findViewById(R.id.temp_bg_frame);
            // Example: a 1080x1200 page with padding 0 and unitPx 3 leaves a 1074x1194 container.
            int containerWidth = itemRoot.getMeasuredWidth() - paddingPx2 * 2 - unitPx2 * 2;
            int containerHeight = itemRoot.getMeasuredHeight() - paddingPx2 * 2 - unitPx2 * 2;

            float tmpWidth = template.width;
            float tmpHeight = template.height;

            // Match the template orientation to its background bitmap.
            if ((template.background.getWidth() > template.background.getHeight() && tmpWidth < tmpHeight)
                    || (template.background.getWidth() < template.background.getHeight() && tmpWidth > tmpHeight)) {
                float tmp = tmpHeight;
                tmpHeight = tmpWidth;
                tmpWidth = tmp;
            }

            float photoWidth;
            float photoHeight;
            // Fits by cross-multiplying. A 2x3 template in 1074x1194 gives scaledWidth 2388, below
            // scaledHeight 3222, so photoHeight is 1194 and photoWidth is 2388/3 = 796. A wider
            // template fills the width instead.
            float scaledWidth = tmpWidth * containerHeight;
            float scaledHeight = tmpHeight * containerWidth;
            if (scaledWidth > scaledHeight) {
                photoHeight = scaledHeight / tmpWidth;
                photoWidth = containerWidth;
            } else {
                photoWidth = scaledWidth / tmpHeight;
                photoHeight = containerHeight;
            }

            // Remove the previous photo view before adding the new one.
            for (int i = 0; i < bgFrame.getChildCount(); i++) {
                View view = bgFrame.getChildAt(i);
                if (view.getClass().equals(CustomPhotoView.class)) {
                    bgFrame.removeView(view);
                    break;
                }
            }

            FrameLayout.LayoutParams sizeBoxParams = (FrameLayout.LayoutParams) sizeBox
                    .getLayoutParams();
            // The size box is the fitted photo plus one unit on each side: 802x1200 in the example
            // above.
            sizeBoxParams.width = (int) (photoWidth + 2 * unitPx2);
            sizeBoxParams.height = (int) (photoHeight + 2 * unitPx2);
            sizeBox.setLayoutParams(sizeBoxParams);

            // Pixels per template unit, used for the photo region and offsets: 796/2 = 398 in the
            // example.
            final float scale = photoWidth / (float) template.width;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (template.region.width() * scale), (int) (template.region.height() * scale));
            params.leftMargin = (int) (template.region.left * scale);
            params.topMargin = (int) (template.region.top * scale);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            bgFrame.addView(photoView, 0, params);
            photoView.setLayoutParams(params);
            ((ImageView) itemRoot.findViewById(R.id.select_size_easel_bg)).setImageBitmap(template.background);

            SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController()
                    .findSizeTypeDescription(some_size);
            float height = desc.height;
            float width = desc.width;

            float viewSizeWidth = containerWidth;
            float viewSizeHeight = containerHeight;

            // Near-square bitmaps with a landscape size keep the container width and take their
            // height from the size ratio.
            if (PhotoEditHelper.isAlmostSquareBitmap(bitmap) && height < width) {
                viewSizeHeight = viewSizeWidth * height / width;
            } else {
                // Swap the unit dimensions unless they already match the bitmap's orientation.
                if (!((bitmap.getWidth() > bitmap.getHeight() && height < width)
                        || (bitmap.getWidth() < bitmap.getHeight() && height > width))) {
                    float tmp = width;
                    width = height;
                    height = tmp;
                }
                // Example: a 3000x2000 bitmap with a 4x6 size is swapped to 6x4. In 1074x1194,
                // 6*1194 = 7164 beats 4*1074 = 4296, so the view becomes 1074 wide and 4296/6 =
                // 716 high.
                float scaledUnitWidth = width * viewSizeHeight;
                float scaledUnitHeight = height * viewSizeWidth;
                if (scaledUnitWidth > scaledUnitHeight) {
                    viewSizeHeight = scaledUnitHeight / width;
                } else {
                    viewSizeWidth = scaledUnitWidth / height;
                }
            }

            PhotoEditHelper helper = new PhotoEditHelper();
            helper.setViewSize(new ViewSize(viewSizeWidth, viewSizeHeight));
            RectF floats = new RectF(0, 0, 0, 0);
            helper.setBleeding(floats);
            helper.setFrameSize(new ViewSize(width, height));
            helper.setSizeType(desc.sizeType);
            helper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
            // selectedItem here is the parameter, which hides the fragment field. Only this
            // overload passes the original image size to the helper.
            helper.setBitmapOrgSize(new ViewSize(selectedItem.getImageWidth(),
                    selectedItem.getImageHeight()));
            helper.initFaceInfo(selectedItem);
            // Saved edits are looked up under the static upSellSize, not some_size. With none the
            // meta is reset; otherwise the edit is applied and then passed through
            // applyNoBlankLimit.
            PhotoEditHelper.ImageMeta relMeta = selectedItem.getPreferedEditInfo(upSellSize);
            if (relMeta == null) {
                helper.ResetMeta();
            } else {
                helper.setRelativeMeta(relMeta);
                helper.applyNoBlankLimit();
            }
            // The item's frame edit info is refreshed under the product's name before the helper's
            // current meta is read.
            selectedItem.refreshFrameEditInfo(UpsellManager.getInstance().getProduct()
                    .toString(), helper);
            PhotoEditHelper.ImageMeta editMeta = helper.getCurrentMeta();
            Matrix matrix = helper.getMatrix(editMeta);

            // Template offsets are scaled into page pixels the same way as the region.
            float[] photoMargins = new float[template.offsets.length];
            for (int i = 0; i < template.offsets.length; i++) {
                photoMargins[i] = (template.offsets[i] * scale);
            }

            // The inset is an eighth of one size unit in view pixels: 0.125 * 1074 / 6 ≈ 22.4 in
            // the example.
            float frameWidth = 0.25f * viewSizeWidth / 2 / width;

            photoView.setSizeDescription(desc);
            photoView.setSrcRect(new RectF(0 + frameWidth, 0 + frameWidth, viewSizeWidth - frameWidth, viewSizeHeight - frameWidth));
            photoView.setDstMargins(photoMargins);
            photoView.setImageMatrix(matrix);
            // Gray and sepia filters replace the drawable with a converted copy of the current
            // one.
            if (editMeta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
                photoView.setImageDrawable(PhotoEditHelper.grayBitmap(getResources(),
                        (BitmapDrawable) photoView.getDrawable()));
            } else if (editMeta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_SEPIA) {
                photoView.setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(),
                        (BitmapDrawable) photoView.getDrawable()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout pass as the easel overload, but sized for a UpsellTemplate2 template. It also loads
     * the SKU's frame artwork, and sizeBox becomes visible only after that artwork arrives.
     */
    @SuppressLint("NewApi")
    protected void refreshImageControls(final ViewGroup itemRoot,
                                        final CustomPhotoView photoView,
                                        final UpsellTemplate2 template,
                                        final Cart.CartItem selectedItem,
                                        final Bitmap bitmap,
                                        final String some_size,
                                        int paddingPx2, int unitPx2) {
        if (itemRoot == null || photoView == null || bitmap == null) {
            return;
        }
        if (some_size == null) {
            return;
        }

        try {

            final ViewGroup sizeBox = (ViewGroup) itemRoot.findViewById(R.id.select_size_box);
            final ProgressBar loadingView = (ProgressBar)itemRoot.findViewById(R.id.loading);
            FrameLayout bgFrame = (FrameLayout)sizeBox.findViewById(R.id.temp_bg_frame);
            // Same container as the easel overload: the measured page minus twice the padding and
            // twice the unit on each axis.
            int containerWidth = itemRoot.getMeasuredWidth() - paddingPx2 * 2 - unitPx2 * 2;
            int containerHeight = itemRoot.getMeasuredHeight() - paddingPx2 * 2 - unitPx2 * 2;

            float photoWidth;
            float photoHeight;
            float tmpWidth = template.width;
            float tmpHeight = template.height;

            // Landscape templates take their width from the container height: a 3x2 template in a
            // 1200x900 container gives 900x600. Other templates fit by cross-multiplying, as in
            // the easel overload.
            if (tmpWidth > tmpHeight) {
                photoWidth = containerHeight;
                photoHeight = tmpHeight * photoWidth / tmpWidth;
            } else {
                photoHeight = containerHeight;
                float scaledWidth = tmpWidth * photoHeight;
                photoWidth = containerWidth;
                float scaledHeight = tmpHeight * photoWidth;

                if (scaledWidth > scaledHeight) {
                    photoHeight = scaledHeight / tmpWidth;
                } else {
                    photoWidth = scaledWidth / tmpHeight;
                }
            }

            // Remove the previous photo view before adding the new one.
            for (int i = 0; i < bgFrame.getChildCount(); i++) {
                View view = bgFrame.getChildAt(i);
                if (view.getClass().equals(CustomPhotoView.class)) {
                    bgFrame.removeView(view);
                    break;
                }
            }

            FrameLayout.LayoutParams sizeBoxParams = (FrameLayout.LayoutParams) sizeBox
                    .getLayoutParams();
            sizeBoxParams.width = (int) (photoWidth + 2 * unitPx2);
            sizeBoxParams.height = (int) (photoHeight + 2 * unitPx2);
            sizeBox.setLayoutParams(sizeBoxParams);

            final float scale = photoWidth / (float) template.width;

            ImageView photoFrame = (ImageView) itemRoot.findViewById(R.id.select_size_photo_frame);
            // Frame artwork is chosen by bitmap orientation (the L URL for landscape, the P URL
            // otherwise) and requested at a target size that differs for photo-frame templates.
            // productSku must be set here. sizeBox and the progress bar switch only when a
            // non-null image arrives.
            if (template.isPhotoFrame) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    ResourceHelper.getInstance().loadImage(productSku.getFrameLUrl(), new ImageSize(1500, 1168), photoFrame, -1, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if(loadedImage != null) {
                                sizeBox.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    ResourceHelper.getInstance().loadImage(productSku.getFramePUrl(), new ImageSize(1351, 1454), photoFrame, -1, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if(loadedImage != null) {
                                sizeBox.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    ResourceHelper.getInstance().loadImage(productSku.getFrameLUrl(), new ImageSize(750, 560), photoFrame, -1, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if(loadedImage != null) {
                                sizeBox.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    ResourceHelper.getInstance().loadImage(productSku.getFramePUrl(), new ImageSize(750, 500), photoFrame, -1, new ResourceHelper.OnImageLoadedListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if(loadedImage != null) {
                                sizeBox.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            // Unlike the easel overload, photoView's params are applied only through addView.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (template.region.width() * scale), (int) (template.region.height() * scale));
            params.leftMargin = (int) (template.region.left * scale);
            params.topMargin = (int) (template.region.top * scale);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            bgFrame.addView(photoView, 0, params);

            SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController()
                    .findSizeTypeDescription(some_size);
            float height = desc.height;
            float width = desc.width;

            float viewSizeHeight = 0;
            float viewSizeWidth = 0;

            // Near-square landscape sizes fill the container width. Otherwise, after the same
            // orientation swap as the easel overload, landscape units take their width from the
            // container height: 6x4 in 1200x900 gives 900x600. Portrait units fit by
            // cross-multiplying.
            if (PhotoEditHelper.isAlmostSquareBitmap(bitmap) && height < width) {
                viewSizeWidth = containerWidth;
                viewSizeHeight = viewSizeWidth * height / width;
            } else {
                // Swap the unit dimensions unless they already match the bitmap's orientation.
                if (!((bitmap.getWidth() > bitmap.getHeight() && height < width)
                        || (bitmap.getWidth() < bitmap.getHeight() && height > width))) {
                    float tmp = width;
                    width = height;
                    height = tmp;
                }

                if (width > height) {
                    viewSizeWidth = containerHeight;
                    viewSizeHeight = viewSizeWidth * height / width;
                } else {
                    viewSizeHeight = containerHeight;
                    float areaTemp = width * viewSizeHeight;
                    viewSizeWidth = containerWidth;
                    float areaWidth = height * viewSizeWidth;

                    if (areaTemp > areaWidth) {
                        viewSizeHeight = areaWidth / width;
                    } else {
                        viewSizeWidth = areaTemp / height;
                    }
                }
            }

            PhotoEditHelper helper = new PhotoEditHelper();
            helper.setViewSize(new ViewSize(viewSizeWidth, viewSizeHeight));
            RectF floats = new RectF(0, 0, 0, 0);
            helper.setBleeding(floats);
            helper.setFrameSize(new ViewSize(width, height));
            helper.setSizeType(desc.sizeType);
            helper.setBitmap(new PhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
            // Unlike the easel overload, no original image size is passed to the helper here.
            helper.initFaceInfo(selectedItem);
            PhotoEditHelper.ImageMeta relMeta = selectedItem.getPreferedEditInfo(upSellSize);
            if (relMeta == null) {
                helper.ResetMeta();
            } else {
                helper.setRelativeMeta(relMeta);
                helper.applyNoBlankLimit();
            }
            selectedItem.refreshFrameEditInfo(UpsellManager.getInstance().getProduct()
                    .toString(), helper);
            PhotoEditHelper.ImageMeta editMeta = helper.getCurrentMeta();
            Matrix matrix = helper.getMatrix(editMeta);

            float[] photoMargins = new float[template.offsets.length];
            for (int i = 0; i < template.offsets.length; i++) {
                photoMargins[i] = (template.offsets[i] * scale);
            }

            // Only photo-frame templates inset the source rectangle; other templates draw the full
            // view size.
            float frameWidth = 0;
            if( template.isPhotoFrame) {
                frameWidth = 0.25f * viewSizeWidth / 2 / width;
            }

            photoView.setSizeDescription(desc);
            photoView.setSrcRect(new RectF(0 + frameWidth, 0 + frameWidth, viewSizeWidth - frameWidth, viewSizeHeight - frameWidth));
            photoView.setDstMargins(photoMargins);
            photoView.setImageMatrix(matrix);
            if (editMeta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_GRAY) {
                photoView.setImageDrawable(PhotoEditHelper.grayBitmap(getResources(),
                        (BitmapDrawable) photoView.getDrawable()));
            } else if (editMeta.filterEffect == PhotoEditHelper.ImageMeta.FILTER_SEPIA) {
                photoView.setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(),
                        (BitmapDrawable) photoView.getDrawable()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
