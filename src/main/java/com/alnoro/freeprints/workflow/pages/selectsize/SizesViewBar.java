/*
 * Builds a horizontal, scrollable bar of size tabs: one tab per visible size-type key, each
 * followed by a transparent divider, with left and right arrow buttons that page through them. The
 * main constructor inflates the layout and reads keys and titles from the shared size-type
 * controller. From the screen width, density, tablet size and system font scale it derives the
 * text sizes, how many tabs fit on one screen, and the tab width, then creates the tabs. Arrows
 * move item by item when the static pagingEnabled flag is set, counting easel tabs as two units,
 * and otherwise move one tab width, snapping to the nearest divider; adjustArrowButtonStates dims
 * whichever arrow is at an end. Each tab keeps a SizeTabHolder tag that the touch, click, focus
 * and quantity-label code reads back, and the SizesViewBarNew and SizesViewBarC subclasses skip
 * all of this setup in both constructors.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.SizeTypeController;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class SizesViewBar extends FrameLayout {
    /**
     * Per-tab view references, stored as the tab view's tag; index is the tab's position in
     * sizeTypeKeys and sizeViews, which the touch and click listeners use to look the key back up.
     * The easel and wallet flags are set to true only on the wide-tab branch of newSizeView, which
     * needs pagingEnabled.
     */
    public static class SizeTabHolder {
        int index;
        LinearLayout rootLayout;
        LinearLayout textLayout;
        TextView sizeText;
        TextView qtyText;
        boolean isEaselSize = false;
        boolean isWalletSize = false;
    }

    protected LinearLayout leftPanel;

    protected LinearLayout middlePanel;

    protected LinearLayout rightPanel;
    protected ImageButton leftArrow;
    protected ImageButton rightArrow;
    public FixedHorizontalScrollView scrollView;

    protected int pendingIndex = 0;
    protected int pendingOffset = 0;

    /**
     * Static, so it is shared by every bar instance; it selects both the arrow-paging mode and
     * whether easel and wallet tabs get the wide-tab treatment in newSizeView.
     */
    public static boolean pagingEnabled = true;
    /**
     * Holds sizeTypeKeys.size() + 1 entries: entry 0 sits before the first tab and entry i + 1
     * after tab i. In non-paging mode the arrows scroll to these dividers' left edges and pass the
     * divider index on as the position.
     */
    public ImageView[] dividers;

    /**
     * Parallel lists: sizeTypeKeys, sizeTypeTitles and sizeViews all share one index, and
     * newSizeView reads a title at every key index, so the titles list must be at least as long as
     * the keys list.
     */
    public List<String> sizeTypeKeys = null;
    protected List<String> sizeTypeTitles = null;

    /**
     * Float, so it can be compared directly with the unit totals in the screen-fit methods, where
     * an easel tab counts as two units and any other tab as one. It is 4 unless the tablet branch
     * of the constructor raises it to 5 through 8.
     */
    protected float sizesPerScreen = 4;
    public int sizeViewWidth;
    public int sizeViewHeight;
    /**
     * Sizes in scaled pixels, because TextView.setTextSize(float) uses sp. The constructor and
     * newSizeView lower them for large system font scales.
     */
    protected int tabTitleTextSize = 18;
    protected int qtyTextSize = 12;
    protected float systemFontScale;

    Typeface titleTypeface = null;
    Typeface qtyTypeface = null;
    public View[] sizeViews;
    public LinearLayout sizesBarLayout;
    protected Context context;
    protected SizesViewListener viewListener = null;
    protected LayoutInflater layoutInflater;

    /**
     * In paging mode this is the index of the tab scrolled to the left edge; lastScreenFirstIndex
     * is the first index of the final screenful, as computed by getlastScreenFirstItemIndex.
     */
    protected int curItemIndex = 0;
    protected int lastScreenFirstIndex = 0;
    /**
     * Set to true just before an arrow-driven smooth scroll in paging mode, and set back to false
     * when the scroll view reports a click.
     */
    public boolean arrowScrolling = false;
    /**
     * Scratch configuration that getSystemFontScale fills so it can read fontScale.
     */
    protected Configuration configuration = new Configuration();
    protected DisplayMetrics displayMetrics;

    /**
     * Both start at 1 when the bar is built with visibleOnly and at 0 otherwise; focusIndex then
     * follows setSizeViewFocus and decides which tab keeps the focus colour after a touch ends.
     */
    public int initialFocus;
    public int focusIndex;
    protected Rect hitRect;
    protected Rect clipRect;
    protected Rect visibleRect;

    protected boolean isTablet;

    protected double tabletScreenSize;

    /**
     * onSizeViewClick receives the key of the tapped tab, and onEndSizesViewEndScroll is forwarded
     * from the scroll view's end-of-scroll callback together with its left offset.
     */
    public interface SizesViewListener {
        public void onArrowAnimatorEnd(int index, int sizeViewWidth);
        public void onSizeViewClick(String sizetype);
        public void onEndSizesViewEndScroll(SizesViewBar sizesBar, int left);
    }
    /**
     * Get quantity title. "Qty xx"
     * @param cartItem     Cart item object.
     * @param sizetype     Size type.
     * @return The quantity string.
     */
    protected String getQtyTitle(Cart.CartItem cartItem, String sizetype) {
        // With no cart item the label text is null, and TextView shows null text as empty, so
        // updateTabTitle(null) clears every quantity label.
        if (cartItem == null)
            return null;

        int qty = 0;
        // For example, a quantity of 3 gives the localized quantity word followed by " 3".
        qty += cartItem.getQuantity(sizetype);

        return RegionConfig.getString(R.string.TXT_QTY) + " " + qty;
    }

    /**
     * Reads the system font scale by reflection through
     * ActivityManagerNative.getDefault().getConfiguration(). A missing class, a missing method, a
     * failed call or a null manager (caught as a NullPointerException) all give a neutral scale of
     * 1.0.
     */
    protected float getSystemFontScale() {
        Class amnClass = null;
        try {
            amnClass = Class.forName("android.app.ActivityManagerNative");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return 1.0f;
        }

        Object amn = null;
        Configuration config = null;

        try {
            Method methodGetDefault = amnClass.getMethod("getDefault");

            // getDefault is static, so Method.invoke ignores the class object passed as its
            // receiver.
            amn = methodGetDefault.invoke(amnClass);

            // now get the configuration object
            Method methodGetConfiguration = amn.getClass().getMethod("getConfiguration");
            config = (Configuration) methodGetConfiguration.invoke(amn);

            // The values are copied into the configuration field, and fontScale is read from that
            // copy.
            this.configuration.updateFrom(config);

            return this.configuration.fontScale;

        } catch (IllegalArgumentException | SecurityException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | NullPointerException e) {
            e.printStackTrace();
            return 1.0f;
        }

    }

    /**
     * Builds nothing: no layout is inflated, and sizeViews, sizeTypeKeys and the arrows stay null,
     * so the methods that read them cannot be used on a bar made this way unless a subclass sets
     * them up.
     */
    public SizesViewBar(Context context) {
        super(context);
        if (!(this instanceof SizesViewBarNew) && !(this instanceof SizesViewBarC))
            return;

        Logger2.logDebug("test-535","this = SizesViewBarNew");
    }

    /**
     * The order of steps matters: the layout must be inflated before findViewById, sizesPerScreen
     * must be settled before sizeViewWidth is computed, and sizeViews must be filled before
     * getlastScreenFirstItemIndex, which iterates over it.
     */
    public SizesViewBar(Context context, SizesViewListener listener, boolean visibleOnly) {
        super(context);

        this.context = context;
        // The subclasses return here with only context stored, so none of the setup below runs for
        // them.
        if ((this instanceof SizesViewBarNew) || (this instanceof SizesViewBarC))
        {
            Logger2.logDebug("test-535","this = SizesViewBarNew");
            return;
        }

        this.focusIndex = this.initialFocus = visibleOnly?1:0;

        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.selectsize_sizesbar, this, true);

        // Both typefaces reuse the manager's cached fonts when SizesViewBarManager.mediumTypeface
        // is set, and are otherwise loaded from the raw font resources.
        titleTypeface = SizesViewBarManager.mediumTypeface != null?SizesViewBarManager.mediumTypeface:FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
        qtyTypeface = SizesViewBarManager.mediumTypeface != null?SizesViewBarManager.regularTypeface:FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);

        viewListener = listener;
        sizeTypeKeys = SizeTypeController.sharedController().getVisibleSizeTypes(visibleOnly);
        sizeTypeTitles = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(visibleOnly);

        leftArrow = (ImageButton)findViewById(R.id.leftArrow);
        leftArrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onClickLeftArrow();
            }

        });

        rightArrow = (ImageButton)findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onClickRightArrow();
            }

        });

        scrollView = (FixedHorizontalScrollView)findViewById(R.id.s_layout);
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.ScrollListener(){
            @Override
            public void onEndScroll(FixedHorizontalScrollView scrollView, int left) {
                if(viewListener != null) {
                    Logger2.logDebug("test","onEndScroll");
                    viewListener.onEndSizesViewEndScroll(SizesViewBar.this, left);
                }
            }
            @Override
            public void onClick() {
                // A click inside the scroll view ends arrow-driven scrolling.
                arrowScrolling = false;
            }
        });

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
        tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();

        // The left arrow starts enabled only for a visibleOnly bar, and is dimmed otherwise.
        enableArrowButton(this.leftArrow, visibleOnly?true:false);

        // Base title size: 18 when tabletScreenSize is below 4, or 16 on a display 320 px wide or
        // less, and 19 otherwise. For example, a screen size of 3.5 at 320 px with a font scale of
        // 1.3 gives 18 - 2 - 4 = 12 after the next block.
        if(tabletScreenSize < 4) {
            tabTitleTextSize = 18;
            if(displayMetrics.widthPixels <= 320) {
                tabTitleTextSize -= 2;
            }
        }
        else {
            tabTitleTextSize = 19;
        }

        systemFontScale = getSystemFontScale();
        // Only the first matching step applies, so a scale of 1.15 takes off 2 and a scale of 1.35
        // takes off 4.
        if(systemFontScale >= 1.3f) {
            tabTitleTextSize -= 4;
        }
        else if(systemFontScale >= 1.2f){
            tabTitleTextSize -= 3;
        }
        else if(systemFontScale >= 1.1f){
            tabTitleTextSize -= 2;
        }

        // On tablets, the screen size sets tabs per screen to 8, 7 or 6 at 9, 8 and 7 or more; 6
        // or more gives 5 only when the width is over 720 px. Each of these takes a further 2 off
        // the title size, and any other tablet keeps 4 per screen.
        if(isTablet) {
            if(tabletScreenSize >= 9.0) {
                sizesPerScreen = 8;
                tabTitleTextSize -= 2;
            }
            else if(tabletScreenSize >= 8.0) {
                sizesPerScreen = 7;
                tabTitleTextSize -= 2;
            }
            else if(tabletScreenSize >= 7.0) {
                sizesPerScreen = 6;
                tabTitleTextSize -= 2;
            }
            else if(tabletScreenSize >=6 && displayMetrics.widthPixels > 720) {
                sizesPerScreen = 5;
                tabTitleTextSize -= 2;
            }
        }

        // When every key fits on one screen (for example 3 keys with 4 per screen), there is
        // nothing to page to, so the right arrow starts disabled.
        if(sizeTypeKeys.size() <= sizesPerScreen)
            enableArrowButton(rightArrow, false);
        // The width left after two 26dp arrow margins and (n + 1) 1dp dividers is split across n
        // tabs. For example, 1080 px at density 3 with n = 4 gives (1080 - 156 - 5*3)/4 = 909/4,
        // which truncates to 227.
        sizeViewWidth = (int) ((displayMetrics.widthPixels - (int) (26*displayMetrics.density) * 2 - (int) (1 * displayMetrics.density + 0.5) * (sizesPerScreen + 1))/sizesPerScreen);
        // Every tab is 50dp high.
        sizeViewHeight = (int)(50 * displayMetrics.density);
        sizeViews = new View[sizeTypeKeys.size()];

        sizesBarLayout = (LinearLayout)findViewById(R.id.sizesBar_layout);

        dividers = new ImageView[sizeTypeKeys.size() + 1];
        dividers[0] = new ImageView(context);
        // Alpha 0 makes the divider fully transparent, so it only spaces the tabs. It is 1dp wide,
        // the same divider width that the sizeViewWidth formula subtracts.
        dividers[0].setBackgroundColor(Color.argb(0, 0xff, 0xff, 0xff));
        dividers[0].setLayoutParams(new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5), (int) (30 * displayMetrics.density)));
        sizesBarLayout.addView(dividers[0]);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.divider, options);
        int walletWidth = options.outWidth;

        // The children end up alternating divider, tab, divider, ... and finish with a divider,
        // which keeps dividers[i] just left of tab i.
        for(int i=0;i<sizeTypeKeys.size();i++) {
            sizeViews[i] = newSizeView(i);
            sizesBarLayout.addView(sizeViews[i]);
            dividers[i + 1] = new ImageView(context);
            dividers[i + 1].setBackgroundColor(Color.argb(0, 0xff, 0xff, 0xff));
            dividers[i + 1].setLayoutParams(new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5), (int) (30 * displayMetrics.density)));

            sizesBarLayout.addView(dividers[i + 1]);

        }

        // This needs sizeViews already created, because getlastScreenFirstItemIndex iterates over
        // its length.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();
    }

    // Decodes a string of 4-digit hex code points into characters
    public static String UnicodeToString(String str) {
        String string = null;
        String result = null;
        // Collects characters into groups of four, and after every fourth one parses the group as
        // a base-16 number and appends it as one char. A trailing group shorter than four
        // characters is dropped, an empty input returns null, and a group that is not hexadecimal
        // throws NumberFormatException.
        for(int i=0;i< str.length();i++)
        {
            if(string==null)
            {
                string=String.valueOf(str.charAt(i));
            }
            else
            {
                string+=str.charAt(i);
            }
            if(i%4==3)
            {
                if(string!=null)
                {
                    if(result==null)
                    {
                        result=String.valueOf((char)(Integer.valueOf(string,16).intValue()));
                    }
                    else
                    {
                        result+=String.valueOf((char)(Integer.valueOf(string,16).intValue()));
                    }
                }
                string=null;
            }
        }
        return result;
    }

    protected View newSizeView(int index) {
        LayoutInflater vi = layoutInflater;
        // Inflated with no parent, so the item layout's own root layout params are not applied;
        // the explicit LinearLayout params below set the tab size instead.
        View convertView = vi.inflate(R.layout.size_tab_item, null, true);

        SizeTabHolder holder = new SizeTabHolder();

        holder.index = index;

        holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.root_size_tab_item);
        holder.textLayout = (LinearLayout) convertView.findViewById(R.id.layout_text);

        holder.sizeText = (TextView) convertView.findViewById(R.id.text_size);
        holder.qtyText = (TextView) convertView.findViewById(R.id.text_qty);
        holder.sizeText.setSingleLine();
        holder.sizeText.setTextSize(tabTitleTextSize);

        // The quantity size steps down by font scale exactly as the title did; for example, a
        // scale of 1.2 gives 12 - 3 = 9.
        int tempTextSize = qtyTextSize;
        if(systemFontScale >= 1.3f)
            tempTextSize -= 4;
        else if(systemFontScale >= 1.2f) {
            tempTextSize -= 3;
        }
        else if(systemFontScale >= 1.1f)
            tempTextSize -= 2;

        holder.qtyText.setTextSize(tempTextSize);

        if(titleTypeface != null) {
            holder.sizeText.setTypeface(titleTypeface);
        }
        if(qtyTypeface != null) {
            holder.qtyText.setTypeface(qtyTypeface);
        }
        String sizeType = sizeTypeKeys.get(index);

        // Easel and wallet tabs get special sizing only in paging mode. An easel tab is 1.5 tab
        // widths (227 becomes 340), while a wallet tab keeps the normal width but is flagged.
        if(sizeType != null && (SizeTypeController.sharedController().isEaselType(sizeType) || SizeTypeController.sharedController().isWalletType(sizeType))&& pagingEnabled) {

            int width = sizeViewWidth;
            if(SizeTypeController.sharedController().isEaselType(sizeType)) {
                holder.isEaselSize = true;
                width = (int) (1.5 * sizeViewWidth);
            }
            else if(SizeTypeController.sharedController().isWalletType(sizeType)) {
                holder.isWalletSize = true;
            }

            SizeTypeController.sharedController().isEaselType(sizeType);
            holder.sizeText.setWidth(width);
            holder.sizeText.setHeight(sizeViewHeight);
            holder.qtyText.setWidth(width);
            holder.qtyText.setHeight(sizeViewHeight);

            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(width,
                    sizeViewHeight);
            layoutParam.width = width;

            holder.rootLayout.setLayoutParams(layoutParam);

            // When tabletScreenSize is below 4, the text block wraps its content with no side
            // margins. On larger screens, FR and DE regions pad the tab by 10dp on each side.
            if(tabletScreenSize < 4)
            {
                LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParam2.leftMargin = 0;
                layoutParam2.rightMargin = 0;
                holder.textLayout.setLayoutParams(layoutParam2);
            }
            else
            {
                if (RegionConfig.isFR() || RegionConfig.isDE()) {
                    holder.rootLayout.setPadding((int) (10 * displayMetrics.density), 0, (int) (10 * displayMetrics.density),
                            0);
                } else if (RegionConfig.isDE()) {
                    holder.rootLayout.setPadding((int) (5 * displayMetrics.density), 0, (int) (5 * displayMetrics.density),
                            0);
                }
            }

            LinearLayout.LayoutParams layoutParam1 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

            if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                layoutParam1.topMargin = 7;
            } else if (displayMetrics.densityDpi >= 360) {
                layoutParam1.topMargin = 5;
            } else if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
                layoutParam1.topMargin = 2;
            } else {
                layoutParam1.topMargin = 0;
            }

            layoutParam1.leftMargin = (int) (10 * displayMetrics.density);
        }
        else
        {
            // A standard tab is exactly sizeViewWidth by sizeViewHeight; the 10 here is a raw
            // pixel margin, not dp, and isWalletSize stays false.
            holder.isEaselSize = false;
            holder.sizeText.setWidth(sizeViewWidth);
            holder.sizeText.setHeight(sizeViewHeight);
            holder.qtyText.setWidth(sizeViewWidth);
            holder.qtyText.setHeight(sizeViewHeight);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(sizeViewWidth,
                    sizeViewHeight);
            layoutParam.width = sizeViewWidth;

            holder.rootLayout.setLayoutParams(layoutParam);
            LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParam2.leftMargin = 0;
            layoutParam2.rightMargin = 10;
            holder.textLayout.setLayoutParams(layoutParam2);
        }

        // The holder tag is what the touch, click, focus and quantity-label code reads back later.
        convertView.setTag(holder);

        sizeType = sizeTypeKeys.get(index);
        String sizeTitle = sizeTypeTitles.get(index);

        // An easel tab prefers the descriptor's non-empty shortTitle. Without one it falls back to
        // a fixed dimension prefix plus the localized easel name: 8×10 and 5×5 for their own keys,
        // and 5×7 for any other easel key.
        if(SizeTypeController.sharedController().isEaselType(sizeType)) {
            if (!RegionConfig.isFR() && !RegionConfig.isDE() && !RegionConfig.isIT()) {
                RegionConfig.isES();
            }

            if (sizeType.equalsIgnoreCase("easel_8x10")) {
                SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);
                if (desc != null && !TextUtils.isEmpty(desc.shortTitle)) {
                    holder.sizeText.setText(desc.shortTitle);
                } else {
                    holder.sizeText.setText("8×10 " + RegionConfig.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
                }
            } else if (sizeType.equalsIgnoreCase("easel_5x5")) {
                SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);
                if (desc != null && !TextUtils.isEmpty(desc.shortTitle)) {
                    holder.sizeText.setText(desc.shortTitle);
                } else {
                    holder.sizeText.setText("5×5 " + RegionConfig.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
                }
            } else {
                SizeTypeController.SizeTypeDescription desc = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);
                if (desc != null && !TextUtils.isEmpty(desc.shortTitle)) {
                    holder.sizeText.setText(desc.shortTitle);
                } else {
                    holder.sizeText.setText("5×7 " + RegionConfig.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
                }
            }
        }
        else if(SizeTypeController.sharedController().isWalletType(sizeType)) {
            // Wallet tabs always show the same localized wallet label, whatever their title is.
            holder.sizeText.setText(RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));
        }
        else {
            // Replace spaces with thin spaces
            sizeTitle = sizeTitle.replace(" ", UnicodeToString("2009"));

            holder.sizeText.setText(sizeTitle);
        }
        holder.sizeText.setGravity(Gravity.CENTER);
        // Returning false leaves the event unconsumed, so the view still runs its own handling and
        // the click listener below still fires; this listener only changes the text colours.
        convertView.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                SizeTabHolder holder = (SizeTabHolder)view.getTag();
                setSizeViewTouchState(holder.index, event);
                return false;
            }

        });
        // The key is looked up by the holder's index at click time, not captured when the tab is
        // built.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewListener != null) {
                    SizeTabHolder holder = (SizeTabHolder)v.getTag();
                    String sizetype = sizeTypeKeys.get(holder.index);

                    viewListener.onSizeViewClick(sizetype);
                }
            }

        });

        return convertView;
    }

    protected void init(int index) {

    }

    protected void setType(int index) {

    }

    @SuppressLint("NewApi")
    protected void enableArrowButton(ImageButton button, Boolean enabled){
        if(enabled) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // Not work in SDK version before 11
                button.setAlpha((float) 1);
            else
                button.setAlpha(255);
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                button.setAlpha((float) 0.5);
            else
                button.setAlpha(125);
        }

        button.setEnabled(enabled);
    }

    public ImageButton getLeftArrow() {
        return leftArrow;
    }

    public ImageButton getRightArrow() {
        return rightArrow;
    }

    protected void onClickLeftArrow() {
        if(pagingEnabled)
        {
            // Paging mode steps back one tab. If the screen starting there holds an easel at an
            // index above 0, it steps back one more, because an easel counts as two units; an
            // easel at index 0 returns 0 and counts as none here. When the extra step would go
            // below 0, or the window runs past the list end (-2), it returns without scrolling and
            // leaves curItemIndex already lowered.
            if(curItemIndex > 0) {
                curItemIndex --;

                int large = IsBigItemInScreen(curItemIndex);

                if(large>0)
                {
                    if(curItemIndex <= 0)
                    {
                        return;
                    }
                    else
                        curItemIndex --;
                }
                else if(large == -2)
                {
                    Logger2.logError("test", "onClickLeftArrow--->error!");
                    return;
                }

                arrowScrolling = true;
                scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);

                adjustArrowButtonStates(curItemIndex);
            }
        }
        else
        {
            // Non-paging mode aims one tab width left of the current scroll, then scrolls to the
            // first divider within half a tab width of that target. If no divider is that close,
            // nothing moves.
            int x = scrollView.getScrollX() - sizeViewWidth;
            for(int i=0;i<dividers.length;i++)
            {
                if(Math.abs(x - dividers[i].getLeft()) <= sizeViewWidth/2)
                {
                    scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
                    adjustArrowButtonStates(i);
                    break;
                }
            }

        }
    }

    protected void onClickRightArrow() {
        if(pagingEnabled)
        {
            // This mirrors the left arrow. With 6 keys and 4 per screen, going from 2 to 3 checks
            // indices 3 to 6; index 6 is past the end, so the result is -2 and there is no scroll,
            // while curItemIndex stays at 3.
            if(curItemIndex < sizeViews.length - 1) {
                curItemIndex ++;

                int large = IsBigItemInScreen(curItemIndex);

                if(large>0)
                {
                    if(curItemIndex >= sizeViews.length - 1)
                    {
                        return;
                    }
                    else
                        curItemIndex ++;
                }
                else if(large == -2)
                {
                    Logger2.logError("test", "onClickRightArrow--->error!");
                    return;
                }

                arrowScrolling = true;
                scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);

                adjustArrowButtonStates(curItemIndex);
            }
        }
        else
        {
            // Aims one tab width right of the current scroll and snaps to the nearest divider
            // within half a tab width, the same way the left arrow does.
            int x = scrollView.getScrollX() + sizeViewWidth;
            for(int i=0;i<dividers.length;i++)
            {
                if(Math.abs(x - dividers[i].getLeft()) <= sizeViewWidth/2)
                {
                    scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
                    adjustArrowButtonStates(i);
                    break;
                }
            }
        }

    }

    /**
     * Sets the index only; the arrows are not updated until adjustArrowButtonStates runs.
     */
    public void setcurItemIndex(int index)
    {
        this.curItemIndex = index;
    }

    /**
     * In paging mode the state comes from curItemIndex, and x only matters when compared with
     * lastScreenFirstIndex. The checks run in order, so index 0 always enables the right arrow,
     * and the final else is reached only when curItemIndex is outside 0 to last. In non-paging
     * mode x is a divider index: with 10 keys and 4 per screen, x of 6 or more disables the right
     * arrow.
     */
    public void adjustArrowButtonStates(int x) {
        if(pagingEnabled)
        {
            if(curItemIndex == 0)
            {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            }
            else if(curItemIndex == sizeViews.length - 1||lastScreenFirstIndex == x)
            {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            }
            else if(curItemIndex > 0 && curItemIndex < sizeViews.length - 1)
            {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }
            else
            {
                return;
            }
        }
        else
        {
            // If width of total of sizes bar less than the width of screen
            if(sizesPerScreen == sizeTypeKeys.size())
            {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, false);
            }
            else if(x == 0)
            {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            }
            else if(x >= sizeTypeKeys.size() - sizesPerScreen)
            {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            }
            else
            {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }
        }

    }

    public int IsBigItemInScreen(int firstIndex)// index of the first easel item on screen, -1:none, -2:error
    {
        // Checks sizesPerScreen keys starting at firstIndex and returns the first easel index
        // found. It returns -2 as soon as the window passes the list end before any easel is
        // found. For example, with 5 keys and 4 per screen, firstIndex 2 reaches index 5 and
        // returns -2 unless index 2, 3 or 4 is an easel.
        for(int i = 0;i < sizesPerScreen;i++)
        {
            int index = firstIndex + i;
            if(index >= sizeTypeKeys.size())
            {
                Logger2.logError("test", "IsBigItemInScreen--->error!");
                return -2;
            }

            String sizeType = sizeTypeKeys.get(index);
            if(sizeType != null && (SizeTypeController.sharedController().isEaselType(sizeType)))
            {
                return index;
            }
        }
        return -1;
    }

    public int IsBigItemInEndofScreen(int firstIndex)// firstIndex + 1 or + 2 if the screen overflows, -1 otherwise
    {
        int totalwidth = 0;
        // Adds units (easel 2, other 1) over at most sizesPerScreen tabs and stops at the list
        // end. On the first overflow it returns firstIndex + 2 when the total is exactly
        // sizesPerScreen + 2, and firstIndex + 1 otherwise. With 4 per screen, three easels give
        // 2, 4, 6 and return firstIndex + 2, while three standard tabs and an easel give 5 and
        // return firstIndex + 1.
        for(int i = 0;i < sizeViews.length - firstIndex&&(i <= sizesPerScreen - 1);i++)
        {
            int index = firstIndex + i;

            String sizeType = sizeTypeKeys.get(index);
            if(sizeType != null && (SizeTypeController.sharedController().isEaselType(sizeType) ))
            {
                totalwidth = totalwidth + 2;
            }
            else
                totalwidth = totalwidth + 1;

            if(totalwidth > sizesPerScreen)
            {
                if(totalwidth == sizesPerScreen + 2)
                    return firstIndex + 2;
                else
                    return firstIndex + 1;
            }
        }
        return -1;
    }

    public int getcurItemIndex()
    {
        return curItemIndex;
    }

    public int getfocusItemIndex()
    {
        return focusIndex;
    }

    public int getlastScreenFirstItemIndex()
    {
        // Works backwards from the last tab, adding units. An exact fill returns that index, an
        // overflow returns the next one, and a list that fits on one screen returns 0. For
        // example, with 6 standard keys and 4 per screen it returns 2; with keys std, std, easel,
        // std, std, std it reaches 5 at index 2 and returns 3.
        int totalwidth = 0;
        for(int i = sizeViews.length - 1;i >= 0;i--)
        {
            int index = i;

            String sizeType = sizeTypeKeys.get(index);
            if(sizeType != null && (SizeTypeController.sharedController().isEaselType(sizeType)))
            {
                totalwidth = totalwidth + 2;
            }
            else
                totalwidth = totalwidth + 1;

            if(totalwidth == sizesPerScreen)
            {
                return i;
            }
            else if(totalwidth > sizesPerScreen)
                return i + 1;
        }
        return 0;
    }

    public float getsizeCountInOneScreen( )
    {
        return sizesPerScreen;
    }

    public boolean IsEaselItem(int index) {
        // An out-of-range index or a null key is logged and reported as not an easel.
        if(index < 0 || index >= sizeTypeKeys.size()) {
            Logger2.logError("test", "IsEaselItem--->error! index is wrong");
            return false;
        }

        String sizeType = sizeTypeKeys.get(index);
        if(sizeType != null)
        {
            return SizeTypeController.sharedController().isEaselType(sizeType);
        }
        else {
            Logger2.logError("test", "IsEaselItem--->error! sizetypeMainKey==null");
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public int getFirstEaselIndex() {
        // Returns -1 when no key is an easel type.
        for(int i=0;i<sizeViews.length;i++) {
            String sizeType = sizeTypeKeys.get(i);
            if(sizeType != null && (SizeTypeController.sharedController().isEaselType(sizeType))) {
                return i;
            }
        }
        return -1;
    }

    public int getFirstVisibleIndex() {
        // Returns the first tab whose left edge is at or to the right of the current scroll
        // offset, so a tab that is partly scrolled off is skipped. For example, with a scroll of
        // 230 and tab lefts of 3 and 233 it returns 1; if nothing qualifies, it returns 0.
        for(int i=0;i<sizeViews.length;i++) {
            if(sizeViews[i] != null && scrollView != null && sizeViews[i].getLeft() - scrollView.getScrollX() >= 0)
            {
                return i;
            }
        }
        return 0;
    }

    public View[] getSizeViews()
    {
        return sizeViews;
    }

    public void setSizeViewFocus(int index) {
        // Recolours every tab, giving the focus colour to the chosen index and the normal colour
        // to the rest. An index outside the range leaves every tab normal and focusIndex
        // unchanged.
        for(int i = 0; i < sizeViews.length; i++) {
            if(i == index)
            {
                ((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(0xffffffff);
                ((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(0xffffffff);
                focusIndex = i;
            }
            else
            {
                ((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(0xffbfffff);
                ((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(0xffbfffff);
            }
        }
    }

    public void release()
    {
        // The scroll view's timer is the only thing this bar tears down.
        if(scrollView != null){
            scrollView.closeTimer();
        }
    }

    protected void setSizeViewTouchState(int index, MotionEvent event)
    {
        // Down and move events show the pressed colour. Up, cancel and any other action restore
        // either the focus colour or the normal colour, depending on focusIndex.
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            //set pressed state
            ((SizeTabHolder)sizeViews[index].getTag()).sizeText.setTextColor(0xff5bd6d6);
            ((SizeTabHolder)sizeViews[index].getTag()).qtyText.setTextColor(0xff5bd6d6);
        }
        else
        {
            if(focusIndex == index)
            {
                //go to focus state
                ((SizeTabHolder)sizeViews[index].getTag()).sizeText.setTextColor(0xffffffff);
                ((SizeTabHolder)sizeViews[index].getTag()).qtyText.setTextColor(0xffffffff);
            }
            else
            {
                //go to normal state
                ((SizeTabHolder)sizeViews[index].getTag()).sizeText.setTextColor(0xffbfffff);
                ((SizeTabHolder)sizeViews[index].getTag()).qtyText.setTextColor(0xffbfffff);
            }
        }
    }

    protected void initializePosition(int idx)
    {
        final int pos = idx;
        // getLeft is read when the runnable runs, not when it is posted, so it picks up any layout
        // done during the delay. The jump uses scrollTo, which is immediate, unlike the arrows'
        // smoothScrollTo.
        Runnable tmpRunnable = new Runnable() {
            @Override
            public void run() {
                setcurItemIndex(pos);
                scrollView.scrollTo(sizeViews[pos].getLeft(), 0);
                adjustArrowButtonStates(pos);
            }
        };
        // Handler() with no arguments binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the UI thread.
        new Handler().postDelayed(tmpRunnable, 100);
    }
    /**
     * Defaults to scrolling to the cart item's last selected size.
     */
    public void updateTabTitle(Cart.CartItem item) { updateTabTitle(item, true);}
    public void updateTabTitle(Cart.CartItem item, boolean scrollToSelected) {
        // Every key that matches the last selected size, ignoring case, schedules its own delayed
        // scroll. The quantity label is rewritten for every tab, and a null item clears them all.
        for(int i=0;i<sizeTypeKeys.size();i++) {
            // Scroll to the last selected size when requested
            if (scrollToSelected && item != null && item.getLastSelectSize() != null &&item.getLastSelectSize().compareToIgnoreCase(sizeTypeKeys.get(i)) == 0) {
                initializePosition(i);
            }

            String title = getQtyTitle(item, sizeTypeKeys.get(i));
            ((SizeTabHolder)sizeViews[i].getTag()).qtyText.setText(title);
        }
    }
}
