/*
 * Builds and runs a horizontal bar of size tabs for the select-size screen, one tab per visible
 * size type key, with arrow buttons to scroll through them. The constructor sets fonts, display
 * metrics and text sizes, then calls init. Init works out how many tabs fit on one screen
 * (sizesPerScreen), sizes each tab from the display width, and rebuilds the tabs and the spacer
 * dividers between them. Arrow clicks either step an item index (paging mode) or snap the scroll
 * to the nearest divider, and adjustArrowButtonStates enables or hides each arrow to match. In the
 * paging calculations an easel size type counts as two screen slots.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class SizesViewBarNew extends SizesViewBar {
    /**
     * Scratch object that getSystemFontScale copies the system configuration into before reading
     * its fontScale.
     */
    protected Configuration fontConfiguration = new Configuration();
    /**
     * Title size after the constructor's device and font-scale adjustments. Init resets
     * tabTitleTextSize from it each time, so the tablet and region reductions inside init do not
     * pile up when init runs again through setType.
     */
    protected int baseTextSize = 18;
    /**
     * Blocks arrowAnimator from starting a new slide while one is running; the animation listener
     * sets it on start and clears it on end.
     */
    boolean isAnimating = false;
    // 1 when the bar shows easel sizes (group type 2), else 0
    protected int easelMode = 0;
    // The count the bar had before the first init, so each init starts from it.
    private float baseSizesPerScreen = -1f;

    /**
     * bShowEadel sets the starting pendingIndex and focusIndex to 1 or 0, and nShowEadel is the
     * group type passed to init. Init has to come last, because newSizeView reads the typefaces,
     * text sizes, metrics and panels set up here.
     */
    public SizesViewBarNew(Context context, SizesViewListener listener, boolean bShowEadel, int nShowEadel) {
        super(context);

        // With paging off, the arrows snap to dividers and every tab gets the normal width in
        // newSizeView.
        pagingEnabled = false;
        this.context = context;
        if (bShowEadel) {
            pendingIndex = 1;
        } else {
            pendingIndex = 0;
        }
        focusIndex = pendingIndex;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attach set to true into this view, so the findViewById calls below can
        // find the panels, arrows and scroll view.
        layoutInflater.inflate(R.layout.selectsize_sizesbar, this, true);

        // typeface
        titleTypeface = SizesViewBarManager.mediumTypeface != null ? SizesViewBarManager.mediumTypeface : FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
        qtyTypeface = SizesViewBarManager.mediumTypeface != null ? SizesViewBarManager.regularTypeface : FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);

        viewListener = listener;
        leftPanel = (LinearLayout)findViewById(R.id.layout_arrow_left);
        leftPanel.setVisibility(View.VISIBLE);
        middlePanel = (LinearLayout)findViewById(R.id.layout_arrow_middle);
        rightPanel = (LinearLayout)findViewById(R.id.layout_arrow_right);

        leftArrow = (ImageButton)findViewById(R.id.leftArrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickLeftArrow();
            }
        });
        rightArrow = (ImageButton)findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickRightArrow();
            }
        });

        scrollView = (FixedHorizontalScrollView)findViewById(R.id.s_layout);
        // A tap on the scroll view clears arrowScrolling, and the end of each scroll passes the
        // final scrollX on to the listener.
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.ScrollListener() {

            @Override
            public void onClick() {
                arrowScrolling = false;
            }


            @Override
            public void onEndScroll(FixedHorizontalScrollView view, int scrollX) {
                // call delegate
                if (viewListener != null) {
                    Logger2.logDebug("test", "onEndScroll");
                    viewListener.onEndSizesViewEndScroll(SizesViewBarNew.this, scrollX);
                }
            }
        });

        // These metrics drive tab width and height, divider size and the densityDpi bands for text
        // size and margins.
        displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
        tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();

        // font size
        if (tabletScreenSize < 4.0) {
            // Small screens (tablet size under 4.0) get an 18 title, or 16 when the display is 320
            // px wide or less. Larger screens get 18 plus a qty size of 12 at densityDpi 480 or
            // more, and 19 otherwise, with qtyTextSize kept at its inherited value.
            tabTitleTextSize = 18;

            if (displayMetrics.widthPixels <= 320)
                tabTitleTextSize -= 2;
        } else {
            if (displayMetrics.densityDpi >= 480) {
                tabTitleTextSize = 18;
                qtyTextSize = 12;
            } else {
                tabTitleTextSize = 19;
            }
        }

        // Worked example: an 18 title with a system font scale of 1.15 matches the 1.1 band and
        // drops to 16, which is then stored as baseTextSize.
        systemFontScale = getSystemFontScale();
        // Reduce font size because of plain style, we don't want to make letters be cropped.
        if (systemFontScale >= 1.3f) {
            tabTitleTextSize -= 4;
        } else if (systemFontScale >= 1.2f) {
            tabTitleTextSize -= 3;
        } else if (systemFontScale >= 1.1f) {
            tabTitleTextSize -= 2;
        }
        baseTextSize = tabTitleTextSize;

        // init
        init(nShowEadel);
    }

    /**
     * Reads the input in groups of four characters, parses each group as hexadecimal and appends
     * the char with that code. For example "00410042" gives "AB". Leftover characters after the
     * last full group are ignored, an empty input returns null, and a group that is not hex throws
     * NumberFormatException.
     */
    public static String UnicodeToString(String str) {
        String ret = null;
        String tmp=null;
        for(int i=0;i<str.length();i++){
            if(tmp==null){
                tmp=String.valueOf(str.charAt(i));
            }else{
                tmp+=String.valueOf(str.charAt(i));
            }
            if(i%4==3&&tmp!=null){
                if(ret==null){
                    ret=String.valueOf((char)Integer.valueOf(tmp,16).intValue());
                }else{
                    ret+=String.valueOf((char)Integer.valueOf(tmp,16).intValue());
                }
                tmp=null;
            }

        }
        return ret;


    }

    /**
     * Walks the tree depth first, clearing the background drawable callback of each view and
     * removing the children of each group. This lets the old tabs let go of their drawables before
     * they are rebuilt.
     */
    private void releaseViewTree(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                releaseViewTree(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    /**
     * Starting at nIndex, counts screen slots over at most sizesPerScreen items, with easel keys
     * taking 2 slots and others 1. It returns -1 if they fit. If they overflow by exactly 2 it
     * returns nIndex+2, and for any other overflow nIndex+1. Example with 4 per screen: normal,
     * normal, easel, easel gives counts 1, 2, 4, 6, so the result is nIndex+2. Normal ×3 then
     * easel gives 1, 2, 3, 5, so the result is nIndex+1.
     */
    @Override
    public int IsBigItemInEndofScreen(int nIndex) {
        int nItemIndex = 0;
        int i = nIndex;
        String sizetypeMainKey;
        while (i < sizeViews.length) {
            // Stops after sizesPerScreen items whatever their slot count. A fractional value such
            // as 2.5 allows 3 items.
            if (i - nIndex > sizesPerScreen - 1) {
                break;
            }
            sizetypeMainKey = sizeTypeKeys.get(i);
            if (sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey)) {
                nItemIndex += 2;
            } else {
                nItemIndex += 1;
            }
            if ((float)nItemIndex > sizesPerScreen) {
                if ((float)nItemIndex == sizesPerScreen + 2) {
                    return nIndex + 2;
                }
                return nIndex + 1;
            }
            i += 1;
        }
        return  -1;
    }

    @Override
    public int IsBigItemInScreen(int nIndex) {
        String sizetypeMainKey;
        for(int i = 0; i <  sizesPerScreen; i++) {
            int nCurIndex = i + nIndex;
            if (nCurIndex >= sizeTypeKeys.size())        {
                Logger2.logError( "test", "IsBigItemInScreen--->error!");
                return -2 ;
            }
            sizetypeMainKey = sizeTypeKeys.get(nCurIndex);
            if (sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey)) {
                return nCurIndex;
            }
        }
        return -1;
    }
    @Override
    public boolean IsEaselItem(int nIndex) {

        // Returns false for an index out of range or a null key, and otherwise whatever the
        // controller says for the key.
        if (nIndex < 0 || nIndex >= sizeTypeKeys.size())
        {
            Logger2.logError( "test", "IsEaselItem--->error! index is wrong");
            return  false;
        }

        String sizetypeMainKey = sizeTypeKeys.get(nIndex);
        if (sizetypeMainKey == null){
            Logger2.logError( "test", "IsEaselItem--->error! sizetypeMainKey==null");
            return  false;
        }

        return SizeTypeController.sharedController().isEaselType(sizetypeMainKey);
    }
    @Override
    public void adjustArrowButtonStates(int nCurIndex) {

        if (pagingEnabled) {
            // The first item disables the left arrow. The last item, or the first item of the last
            // screen, disables the right arrow.
            if (curItemIndex == 0) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            } else if ((curItemIndex == sizeViews.length - 1) || (lastScreenFirstIndex == nCurIndex)) {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            } else if (curItemIndex > 0 && curItemIndex < sizeViews.length - 1){
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }
        } else {
            if (sizesPerScreen == sizeTypeKeys.size()) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, false);
            } else if (nCurIndex == 0) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            } else if (nCurIndex >= sizeTypeKeys.size() - sizesPerScreen) {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            } else {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }
        }
    }
    /**
     * Slides leftPanel sideways by (nTo - nFrom) times its own width over 100 ms. When the slide
     * ends, it hands nTo to animationHandler to place the panel for real and then tells the
     * listener. For example, 0 to 2 moves the panel two widths and then lays it out at clipRect.
     */
    public void arrowAnimator (final int nFrom, final int nTo){

        if (isAnimating) {
            Logger2.logError( "test-535", "bIsAnimation");
            return ;
        }

        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                nTo - nFrom, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        ta.setDuration(100);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        leftPanel.startAnimation(ta);

        ta.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
                Logger2.logDebug("test-535", "start: " + leftPanel.getLeft() + " " + leftPanel.getTop() + " " + leftPanel.getRight() + " " + leftPanel.getBottom());
                isAnimating = true;
                return ;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger2.logDebug("test-535", "onAnimationEnd");
                // A TranslateAnimation moves only what is drawn, not the view's bounds. Without
                // this relayout, clearAnimation would snap the panel back to where it started.
                Message msg = Message.obtain(animationHandler, 1000, nTo, 0);
                animationHandler.sendMessage(msg);
                Logger2.logDebug("test-535", "end: " + leftPanel.getLeft() + " " + leftPanel.getTop() + " " + leftPanel.getRight() + " " + leftPanel.getBottom());
                if (viewListener != null)
                    viewListener.onArrowAnimatorEnd (nFrom, nTo);

                isAnimating = false;
                return ;
            }
        });
    }
    @Override
    @SuppressLint("NewApi")
    protected void enableArrowButton(ImageButton button, Boolean bEnabled){
        // When enabled, the button is fully opaque and visible. When disabled, it is half
        // transparent and INVISIBLE (keeping its space) if more keys exist than fit on screen, and
        // GONE otherwise. On API levels below Honeycomb the int alpha overload is used instead of
        // the float one.
        if(bEnabled){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                button.setAlpha(1f);
            else
                button.setAlpha(255);
            button.setEnabled(true);
            button.setVisibility(ImageButton.VISIBLE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                button.setAlpha(0.5f);
            else
                button.setAlpha(125);
            button.setEnabled(false);
            if (sizeTypeKeys != null && sizesPerScreen < sizeTypeKeys.size()) {
                button.setVisibility(ImageButton.INVISIBLE);
            } else {
                button.setVisibility(ImageButton.GONE);
            }
        }
    }

    @Override
    public int getFirstEaselIndex() {
        int nIndex = -1;
        for (int i = 0; i < sizeViews.length; i++) {
            String sizetypeMainKey = sizeTypeKeys.get(i);
            if (sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey)) {
                nIndex = i;
                break;
            }
        }
        return nIndex;
    }

    @Override
    protected String getQtyTitle(Cart.CartItem cartItem, String sizetypeMainKey) {
        if (cartItem == null) {
            return null;
        }
        int qty = 0;
        qty += cartItem.getQuantity(sizetypeMainKey);

        return RegionConfig.getString(R.string.TXT_QTY) + " " + qty;
    }

    @Override
    protected float getSystemFontScale() {
        float scale = 1f;
        try {
            Class<?> actManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            try {
                Object activityManager = null;
                activityManager = actManagerNativeClass.getMethod("getDefault").invoke(actManagerNativeClass);
                Method method = activityManager.getClass().getMethod("getConfiguration");
                Configuration config = (Configuration) method.invoke(activityManager);
                // Copies the system values into the reused fontConfiguration and reads the scale
                // from that copy.
                fontConfiguration.updateFrom(config);
                scale = fontConfiguration.fontScale;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return scale;
    }
    @Override
    public int getcurItemIndex(){
        return curItemIndex;
    }
    @Override
    public int getfocusItemIndex(){
        return focusIndex;
    }
    @Override
    public int getlastScreenFirstItemIndex(){
        String sizetypeMainKey;
        int nItemIndex = 0;
        for(int i = sizeViews.length - 1; i >= 0; i--){
            sizetypeMainKey = sizeTypeKeys.get(i);
            if (sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey)) {
                nItemIndex += 2;
            } else {
                nItemIndex += 1;
            }
            // Integer counts never equal a fractional sizesPerScreen such as 3.5, so in that case
            // the overshoot branch always decides.
            if ((float)nItemIndex == sizesPerScreen) {
                return i;
            } else if ((float)nItemIndex > sizesPerScreen)
            {
                return i + 1;
            }
        }
        return  0;
    }

    @Override
    public void setcurItemIndex(int index){
        curItemIndex = index ;
    }
    @Override
    public float getsizeCountInOneScreen(){
        return sizesPerScreen;
    }
    @Override
    protected void init(int nShowEadel) {
        Cart.CartItem cartItem;
        boolean isSquare = false;

        tabTitleTextSize = baseTextSize;

        // sizes
        if (nShowEadel == 2) {
            easelMode = 1;
        } else {
            easelMode = 0;
        }

        // The context is cast to SelectSizeActivity, so building this bar with any other context
        // throws ClassCastException here.
        cartItem = ((SelectSizeActivity)context).getCartItem(((SelectSizeActivity)context).getCurrentItem());
        if (cartItem != null && cartItem.isSquare())
            isSquare = true;
        sizeTypeKeys = SizeTypeController.sharedController().getVisibleSizeTypes_ByGroupType(nShowEadel, isSquare);

        sizeTypeTitles = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles_ByGroupType(nShowEadel, isSquare);
        // Restoring the recorded value keeps the easel halving below from compounding. Without it,
        // repeated easel inits on a US phone would go from the base count to half, then to a
        // quarter.
        if (baseSizesPerScreen < 0) {
            baseSizesPerScreen = sizesPerScreen;
        } else {
            sizesPerScreen = baseSizesPerScreen;
        }
        if(easelMode==0){
            sizesPerScreen = 4f;
        }
        // calculate screen size
        if (isTablet) {
            // Tablets choose 8, 7 or 6 tabs by screen size, and 5 for 6.0 or more only when the
            // display is wider than 720 px. Each of these takes the title down by 2. Other tablets
            // keep the earlier count. Phones outside the US use 4 tabs with the title down by 3.
            if (tabletScreenSize >= 9.0) {
                sizesPerScreen = 8f;
                tabTitleTextSize -= 2;
            } else if (tabletScreenSize >= 8.0) {
                sizesPerScreen = 7f;
                tabTitleTextSize -= 2;
            } else if (tabletScreenSize >= 7.0) {
                sizesPerScreen = 6f;
                tabTitleTextSize -= 2;
            } else if (tabletScreenSize >= 6.0 && displayMetrics.widthPixels > 720) {
                sizesPerScreen = 5f;
                tabTitleTextSize -= 2;
            }
        }else{
            if(!RegionConfig.isUS()){
            sizesPerScreen = 4f;
            tabTitleTextSize -= 3;
            }
        }
        // Example: a non-US phone with 3 keys goes from 4 tabs down to 3.
        if ( easelMode == 0 && sizesPerScreen > sizeTypeKeys.size()) {
            sizesPerScreen = sizeTypeKeys.size();
        }
        if (easelMode == 1) {
            // Halving doubles the tab width computed below. For example, an 8.0 tablet in easel
            // mode goes from 7 to 3.5 tabs per screen.
            sizesPerScreen = sizesPerScreen / 2f;
        }

        if (easelMode == 1 && sizesPerScreen > sizeTypeKeys.size()) {
            sizesPerScreen = sizeTypeKeys.size();
        }

        // The bar always starts scrolled to the left, so the left arrow starts disabled. The right
        // arrow is enabled only if keys remain off screen.
        if (sizeTypeKeys.size() <= sizesPerScreen) {
            enableArrowButton(leftArrow, false);
            enableArrowButton(rightArrow, false);
        } else {
            enableArrowButton(leftArrow, false);
            enableArrowButton(rightArrow, true);
        }

        // calculate sizeViewWidth
        sizeViewWidth = (int)(((sizeTypeKeys.size() <= sizesPerScreen ? displayMetrics.widthPixels : displayMetrics.widthPixels - (int)(26 * displayMetrics.density) * 2)
                - (int)(1 * displayMetrics.density + 0.5) * (sizesPerScreen + 1)) / sizesPerScreen);
        // The width above leaves room for two 26 dp arrows only when keys overflow, then removes
        // one rounded 1 dp gap per divider and splits the rest. Example at 1080 px wide, density 3
        // and 4 per screen: 1080 − 156 = 924, minus 3 × 5 = 909, divided by 4 gives 227. The
        // height is 50 dp, here 150.
        sizeViewHeight = (int)(50 * displayMetrics.density);

        // create SizeViews
        sizeViews = new View[sizeTypeKeys.size()];

        // The first init finds the container. Later inits clear the old tabs, and on low memory
        // below Honeycomb they first detach drawable callbacks through releaseViewTree.
        if (sizesBarLayout == null) {
            sizesBarLayout = (LinearLayout)findViewById(R.id.sizesBar_layout);
        } else {
            if((AndroidUtils.isLowMemory(context) || PurpleRainApp.lowMemory) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                releaseViewTree(sizesBarLayout);
            } else {
                sizesBarLayout.removeAllViews();
            }
        }

        // One more divider than there are keys: a leading one, then one after each tab. Each is
        // transparent, about 1 dp wide and 30 dp tall. Their left edges are the snap targets for
        // the non-paging arrows.
        dividers = new ImageView[sizeTypeKeys.size() + 1];

        dividers[0] = new ImageView(context);
        dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
        dividers[0].setLayoutParams(new LinearLayout.LayoutParams((int)(1 * displayMetrics.density + 0.5),(int)(30 * displayMetrics.density)));
        sizesBarLayout.addView(dividers[0]);

        int itemIndex = 0;
        for (int i = 0; i < sizeTypeKeys.size(); i++) {

            sizeViews[i] = newSizeView(i);
            sizesBarLayout.addView(sizeViews[i]);
            // divider
            dividers[++itemIndex] = new ImageView(context);
            dividers[itemIndex].setBackgroundColor(Color.argb(0, 255, 255, 255));
            dividers[itemIndex].setLayoutParams(new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5), (int) (30 * displayMetrics.density)));
            sizesBarLayout.addView(dividers[itemIndex]);
        }

        // This runs after sizeViews is filled, because getlastScreenFirstItemIndex loops over
        // sizeViews.length.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();
    }

    @Override
    protected void initializePosition(final int position) {
        Runnable sizeBarInitRunnable = new Runnable() {

            @Override
            public void run() {
                scrollView.scrollTo(sizeViews[position].getLeft(), 0);
                adjustArrowButtonStates(position);
            }
        };
        (new Handler()).post(sizeBarInitRunnable);
    }
    @Override
    protected View newSizeView(int position) {

        LinearLayout.LayoutParams params;

        View sizeView = layoutInflater.inflate(R.layout.size_tab_item, null, true);
        SizeViewHolder holder = new SizeViewHolder();

        holder.position = position;
        holder.rootLayout = (LinearLayout) sizeView.findViewById(R.id.root_size_tab_item);
        holder.textLayout = (LinearLayout) sizeView.findViewById(R.id.layout_text);
        holder.sizeText = (TextView) sizeView.findViewById(R.id.text_size);
        holder.qtyText = (TextView) sizeView.findViewById(R.id.text_qty);

        holder.sizeText.setSingleLine();
        holder.sizeText.setTextSize(tabTitleTextSize);

        int smallTextSize = qtyTextSize;
        // Reduce font size because of plain style, we don't want to make letters be cropped.
        if (systemFontScale >= 1.3f) {
            smallTextSize -= 4;
        } else if (systemFontScale >= 1.2f) {
            smallTextSize -= 3;
        } else if (systemFontScale >= 1.1f) {
            smallTextSize -= 2;
        }
        holder.qtyText.setTextSize(smallTextSize);

        if (titleTypeface != null) {
            holder.sizeText.setTypeface(titleTypeface);
        }
        if (qtyTypeface != null) {
            holder.qtyText.setTypeface(qtyTypeface);
        }

        String sizetypeMainKey = sizeTypeKeys.get(position);
        // The double-width easel layout needs pagingEnabled. With the false value the constructor
        // sets, every tab takes the branch below.
        if (sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey) && pagingEnabled) {
            holder.isEasel = true;
            holder.sizeText.setWidth(sizeViewWidth * 2);
            holder.sizeText.setHeight(sizeViewHeight);
            holder.qtyText.setWidth(sizeViewWidth * 2);
            holder.qtyText.setHeight(sizeViewHeight);

            params = new LinearLayout.LayoutParams(sizeViewWidth * 2, sizeViewHeight);
            params.width = sizeViewWidth * 2;
            holder.rootLayout.setLayoutParams(params);

            if (tabletScreenSize < 4.0) {
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.leftMargin = 0;
                params.rightMargin = 0;
                holder.textLayout.setLayoutParams(params);
            }

        } else {
            holder.isEasel = false;
            holder.sizeText.setWidth(sizeViewWidth);
            holder.sizeText.setHeight(sizeViewHeight);
            holder.qtyText.setWidth(sizeViewWidth);
            holder.qtyText.setHeight(sizeViewHeight);

            params = new LinearLayout.LayoutParams(sizeViewWidth, sizeViewHeight);
            params.width = sizeViewWidth;
            holder.rootLayout.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            // The right margin is set in raw pixels by densityDpi band, and stays 0 below 120.
            if (displayMetrics.densityDpi >= 480) {
                params.rightMargin = 16;
            } else if (displayMetrics.densityDpi >= 360) {
                params.rightMargin = 13;
            } else if (displayMetrics.densityDpi >= 240) {
                params.rightMargin = 10;
            } else if (displayMetrics.densityDpi >= 120) {
                params.rightMargin = 7;
            }
            holder.textLayout.setLayoutParams(params);
        }
        sizeView.setTag(holder);

        // set size and quantity text
        String size = sizeTypeKeys.get(position);
        String titleString = sizeTypeTitles.get(position);

        // Easel keys show the controller's title for the key. Other keys show the standard title
        // with each space replaced by the one character UnicodeToString builds from that hex
        // group.
        if (SizeTypeController.sharedController().isEaselType(size)) {
            titleString = SizeTypeController.sharedController().getSizeTitleByMainKey(size);
            holder.sizeText.setText(titleString);
        } else {
            String titleStr = titleString.replace(" ", UnicodeToString("2009"));
            holder.sizeText.setText(titleStr);
        }

        holder.sizeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // handle touch events
        sizeView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                SizeViewHolder holder = (SizeViewHolder)view.getTag();
                setSizeViewTouchState(holder.position, event);
                return false;
            }
        });

        // Set a listener for the whole size view.
        sizeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (viewListener!= null) {
                    SizeViewHolder holder = (SizeViewHolder)view.getTag();
                    viewListener.onSizeViewClick(sizeTypeKeys.get(holder.position));
                }
            }
        });

        return sizeView;
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);

        Logger2.logError("test-535", "onLayout");

        if (hitRect == null) {
            hitRect = new Rect(leftPanel.getLeft(),leftPanel.getTop(),leftPanel.getRight(), leftPanel.getBottom());
            Logger2.logError("test-535", "onLayout--->arrowInitPos_Left: "
                    + hitRect.left + " " + hitRect.top + " " + hitRect.right + " " + hitRect.bottom);
        }

        if (visibleRect == null) {
            visibleRect = new Rect(middlePanel.getLeft(),middlePanel.getTop(),middlePanel.getRight(), middlePanel.getBottom());
            Logger2.logError("test-535", "onLayout--->arrowInitPos_Middle: "
                    + visibleRect.left + " " + visibleRect.top + " " + visibleRect.right + " " + visibleRect.bottom);
        }

        if (clipRect == null) {
            clipRect = new Rect(rightPanel.getLeft(),rightPanel.getTop(),rightPanel.getRight(), rightPanel.getBottom());
            Logger2.logError("test-535", "onLayout--->arrowInitPos_Right: "
                    + clipRect.left + " " + clipRect.top + " " + clipRect.right + " " + clipRect.bottom);
        }

    }

    /**
     * Created when the field is initialised, so it uses the Looper of the thread that builds the
     * bar. For the message code that arrowAnimator sends, arg1 chooses the recorded rect to lay
     * leftPanel out in. Any other arg1 only clears the animation.
     */
    private Handler animationHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg){

            if(msg.what == 1000){

                leftPanel.clearAnimation();
                if (msg.arg1 == 0) {
                    leftPanel.layout (hitRect.left, hitRect.top, hitRect.right, hitRect.bottom);
                } else if (msg.arg1 == 1) {
                    leftPanel.layout (visibleRect.left, visibleRect.top, visibleRect.right, visibleRect.bottom);
                } else if (msg.arg1 == 2) {
                    leftPanel.layout (clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Holds one tab's views. position indexes both sizeTypeKeys and sizeViews.
     */
    public static class SizeViewHolder {

        int position;
        LinearLayout rootLayout;
        LinearLayout textLayout;
        TextView sizeText;
        TextView qtyText;
        boolean isEasel;

    }




    @Override
    protected void onClickLeftArrow() {
        if (pagingEnabled) {
            if (curItemIndex > 0) {
                curItemIndex--;
                int nPrePos = IsBigItemInScreen(curItemIndex);
                if (nPrePos > 0) {
                    if (curItemIndex <= 0) {
                        return ;
                    }
                    curItemIndex--;
                } else if (nPrePos == -2) {
                    Logger2.logError( "test", "onClickLeftArrow--->error!");
                    return ;
                }
                arrowScrolling = true;
                scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);
                adjustArrowButtonStates(curItemIndex);
            }
        } else {
            int sx = scrollView.getScrollX();

            sx -= sizeViewWidth;
            for (int i = 0; i < dividers.length; i++) {
                if (Math.abs(sx - dividers[i].getLeft()) <= sizeViewWidth / 2) {
                    scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
                    adjustArrowButtonStates(i);
                    break;
                }
            }

        }
    }

    @Override
    protected void onClickRightArrow() {
        if (pagingEnabled) {
            if (curItemIndex < sizeViews.length - 1) {
                curItemIndex++;
                int nPrePos = IsBigItemInScreen(curItemIndex);
                if (nPrePos > 0) {
                    if (curItemIndex >= sizeViews.length - 1) {
                        return ;
                    }
                    curItemIndex++;
                } else if (nPrePos == -2) {
                    Logger2.logError( "test", "onClickRightArrow--->error!");
                    return ;
                }
                arrowScrolling = true;
                scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);
                adjustArrowButtonStates(curItemIndex);
            }
        } else {
            int sx = scrollView.getScrollX();
			sx += sizeViewWidth;
            for (int i = 0; i < dividers.length; i++) {
                if (Math.abs(sx - dividers[i].getLeft()) <= sizeViewWidth / 2) {
                    scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
                    adjustArrowButtonStates(i);
                    break;
                }
            }
        }
    }

    @Override
    public void setSizeViewFocus(int focus) {
        for (int i = 0; i < sizeViews.length; i++) {

            if (i == focus) {
                ((SizeViewHolder)sizeViews[i].getTag()).sizeText.setTextColor(Color.parseColor("#ffffff"));
                ((SizeViewHolder)sizeViews[i].getTag()).qtyText.setTextColor(Color.parseColor("#ffffff"));
                focusIndex = i;
            } else {
                ((SizeViewHolder)sizeViews[i].getTag()).sizeText.setTextColor(Color.parseColor("#bfffff"));
                ((SizeViewHolder)sizeViews[i].getTag()).qtyText.setTextColor(Color.parseColor("#bfffff"));
            }
        }
    }

    @Override
    protected void setSizeViewTouchState(final int focus, MotionEvent event) {

        try {

            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                ((SizeViewHolder)sizeViews[focus].getTag()).sizeText.setTextColor(Color.parseColor("#5bd6d6"));
                ((SizeViewHolder)sizeViews[focus].getTag()).qtyText.setTextColor(Color.parseColor("#5bd6d6"));
            } else {
                if (focusIndex == focus) {
                    ((SizeViewHolder)sizeViews[focus].getTag()).sizeText.setTextColor(Color.parseColor("#ffffff"));
                    ((SizeViewHolder)sizeViews[focus].getTag()).qtyText.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    ((SizeViewHolder)sizeViews[focus].getTag()).sizeText.setTextColor(Color.parseColor("#bfffff"));
                    ((SizeViewHolder)sizeViews[focus].getTag()).qtyText.setTextColor(Color.parseColor("#bfffff"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setType(int type) {
        this.pendingOffset = type;
        init(pendingOffset);
    }

    @Override
    public void updateTabTitle(Cart.CartItem item) {
        for (int i = 0; i < sizeTypeKeys.size(); i++) {
            String oldTitle = getQtyTitle(item, sizeTypeKeys.get(i));
            ((SizeViewHolder)sizeViews[i].getTag()).qtyText.setText(oldTitle);
        }
    }
}
