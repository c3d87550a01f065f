/*
 * Builds a horizontally scrolling row of size views, one for each visible size type from
 * SizeTypeController, with thin transparent spacers between them. The constructor sets the first
 * focus, the typefaces, and the arrow and scroll listeners. It then works out the title text size
 * and how many sizes fit on one screen from the tablet screen size, the display width and the
 * system font scale. Those numbers set the width of each view, and each view made by newSizeView
 * is added with a spacer after it. When scrolling ends, the listener receives the index that the
 * scroll view reports.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

public class SizesViewBarC extends SizesViewBar {
    
    public SizesViewBarC(Context context, SizesViewListener viewListener, boolean withPanoramic) {
        super(context, viewListener, withPanoramic);
        
        // Default of four and a half views per screen width; the tablet branches below raise it.
        sizesPerScreen = 4.5f;
        
        // When panoramic sizes are included, focus starts on index 1 instead of 0.
        focusIndex = initialFocus = withPanoramic ? 1 : 0;
        
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.selectsize_sizesbar_c, this, true);
        
        if (SizesViewBarManager.mediumTypeface != null) {
            titleTypeface = SizesViewBarManager.mediumTypeface;
        }
        else {
            titleTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
        }
        if (SizesViewBarManager.mediumTypeface != null) {
            qtyTypeface = SizesViewBarManager.regularTypeface;
        }
        else {
            qtyTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);
        }
        
        this.viewListener = viewListener;
        // Keys and titles come from the same controller with the same flag, so index i in both
        // lists describes one size type; the number of keys sets the length of the arrays below.
        this.sizeTypeKeys = SizeTypeController.sharedController().getVisibleSizeTypes(withPanoramic);
        this.sizeTypeTitles = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(withPanoramic);

        leftArrow = (ImageButton) findViewById(R.id.leftArrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLeftArrow();
            }
        });

        rightArrow = (ImageButton) findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRightArrow();
            }
        });

        scrollView = (FixedHorizontalScrollViewC) findViewById(R.id.s_layout);
        // onClick clears arrowScrolling; onEndScroll passes the final item index to the listener
        // only when a listener is set.
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.ScrollListener() {
                @Override
                public void onClick() {
                    arrowScrolling = false;
                }
                @Override
                public void onEndScroll(FixedHorizontalScrollView view, int lastItemIndex) {
                    if (SizesViewBarC.this.viewListener != null) {
                        Logger2.logDebug("test", "onEndScroll");
                        SizesViewBarC.this.viewListener.onEndSizesViewEndScroll(SizesViewBarC.this, lastItemIndex);
                    }
                }
        });
        
        displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
        tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();
        // The override at the end hides a button whatever enabled says, so this call and the
        // right-arrow call both leave the arrows GONE.
        enableArrowButton(leftArrow, withPanoramic);
        
        // Title size starts at 18 for a tablet screen size below 4, or 16 when the display is at
        // most 320 pixels wide, and at 19 otherwise. The font scale then takes off 2 to 4, and the
        // tablet branches take off 2 more. For example, a tablet of size 9 at font scale 1.2 gives
        // 19 - 3 - 2 = 14.
        if (tabletScreenSize < 4) {
            tabTitleTextSize = 18;
            if (displayMetrics.widthPixels <= 320)
                tabTitleTextSize -= 2;
        }
        else {
            tabTitleTextSize = 19;
        }
        
        systemFontScale = getSystemFontScale();
        if (systemFontScale >= 1.3f) {
            tabTitleTextSize -= 4;
        }
        else if (systemFontScale >= 1.2f) {
            tabTitleTextSize -= 3;
        }
        else if (systemFontScale >= 1.1f) {
            tabTitleTextSize -= 2;
        }
        
        // layout the sizes for different tablet screen sizes
        if (isTablet) {
            if (tabletScreenSize >= 9.0) {
                sizesPerScreen = 8.5f;
                tabTitleTextSize -= 2;
            }
            else if (tabletScreenSize >= 8.0) {
                sizesPerScreen = 7.5f;
                tabTitleTextSize -= 2;
            }
            else if (tabletScreenSize >= 7.0) {
                sizesPerScreen = 6.5f;
                tabTitleTextSize -= 2;
            }
            else if (tabletScreenSize >= 6.0) {
                if (displayMetrics.widthPixels > 720) {
                    sizesPerScreen = 5.5f;
                    tabTitleTextSize -= 2;
                }
            }
        }
        
        // Compares a whole count with a fractional capacity: 4 keys fit within 4.5, while 5 do
        // not.
        if (sizeTypeKeys.size() <= sizesPerScreen) {
            enableArrowButton(rightArrow, false);
        }
        
        // calculate the size view's size;
        sizeViewWidth = (int) ((displayMetrics.widthPixels - (1 + sizesPerScreen) * (int)(1 * displayMetrics.density + 0.5)) / sizesPerScreen);
        sizeViewHeight = (int) (50 * displayMetrics.density);

        sizeViews = new View[sizeTypeKeys.size()];
        
        sizesBarLayout = (LinearLayout) findViewById(R.id.sizesBar_layout);

        // transparent spacer before the first size view
        dividers = new ImageView[sizeTypeKeys.size() + 1];
        // Spacer i + 1 follows view i in the loop below, so n views need n + 1 spacers.
        dividers[0] = new ImageView(context);
        dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
        dividers[0].setLayoutParams(new LinearLayout.LayoutParams((int)(1 * displayMetrics.density + 0.5), (int)(30 * displayMetrics.density)));
        sizesBarLayout.addView(dividers[0]);
        
        // dividers' background image bounds
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the drawable's dimensions, without allocating its pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.divider, opts);
        int dividerWidth = opts.outWidth;
        
        // Views and spacers are added in turn, so the children run spacer, view, spacer and so on,
        // ending with a spacer.
        for (int i = 0; i < sizeTypeKeys.size(); i++) {
            sizeViews[i] = newSizeView(i);
            sizesBarLayout.addView(sizeViews[i]);
            
            dividers[i + 1] = new ImageView(context);
            dividers[i + 1].setBackgroundColor(Color.argb(0, 255, 255, 255));
            dividers[i + 1].setLayoutParams(new LinearLayout.LayoutParams((int)(1 * displayMetrics.density + 0.5), (int)(30 * displayMetrics.density)));
            sizesBarLayout.addView(dividers[i + 1]);
        }
        
        // Computed only after every view and spacer has been added.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();
    }
    
    /**
     * Ignores enabled and always hides the button, so this bar never shows an arrow.
     */
    @Override
    protected void enableArrowButton(ImageButton button, Boolean enabled) {
        button.setVisibility(View.GONE);
    }
}
