/*
 * Builds a horizontally scrolling bar of print-size tabs, one per visible size type, separated by
 * thin divider views, and keeps their titles, quantities and highlight state current. The
 * constructor sets text sizes and how many tabs fit on one screen from screen size, density and
 * the system font scale. It then inflates one tab per key, in the same order as sizeTypeKeys and
 * sizeTitles, so index i means the same size in each array. Easel sizes count as two slots in the
 * screen-fitting helpers, and some of those helpers also count wallet sizes as two. Touches and
 * clicks on the tabs and the end of a scroll are passed to the SizesViewListener.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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

@SuppressLint("NewApi")
public class SizesViewBarD extends SizesViewBar {
	/**
	 * Reused holder that getSystemFontScale fills from the system configuration on each call.
	 */
	protected Configuration fontConfig = new Configuration();
	
	/**
	 * Reads the input as groups of four hex digits and turns each group into one char. For
	 * example, eight digits yield two chars, and any 1 to 3 leftover digits at the end are
	 * dropped. Empty input returns null, and a non-hex group throws NumberFormatException.
	 */
	public static String UnicodeToString(String str) {
		String hex = null;
		String result = null;
		
		for (int i = 0; i < str.length(); i++) {
			if (hex == null)
				hex = String.valueOf(str.charAt(i));
			else
				hex = hex + str.charAt(i);
			
			// Every four hex digits form one character.
			if (i % 4 == 3) {
				if (hex != null) {
					if (result == null)
						result = String.valueOf((char) Integer.valueOf(hex, 16).intValue());
					else
						result = result + String.valueOf((char) Integer.valueOf(hex, 16).intValue());
				}
				hex = null;
			}
		}
		
		return result;
	}

	/**
	 * Order matters here: the sizes, tabletScreenSize and font scale must be set before the
	 * newSizeView loop, because each tab reads them when it is built.
	 */
	public SizesViewBarD(Context context, SizesViewListener viewListener, boolean isTablet) {
		super(context);
		
		sizesPerScreen = 4.5f;
		this.context = context;
		
		// On tablets the focus starts on the second tab.
		if (isTablet)
			initialFocus = 1;
		else
			initialFocus = 0;
		focusIndex = initialFocus;
		
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.selectsize_sizesbar_d, this, true);

		// Font.
		if ( SizesViewBarManager.mediumTypeface != null)
			titleTypeface = SizesViewBarManager.mediumTypeface;
		else
			titleTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);

		if ( SizesViewBarManager.mediumTypeface != null)
			qtyTypeface = SizesViewBarManager.regularTypeface;
		else
			qtyTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);
		
		this.viewListener = viewListener;

		// Keys and titles come from the same controller with the same flag, so index i in each
		// list describes the same size.
		sizeTypeKeys = SizeTypeController.sharedController().getVisibleSizeTypes(isTablet);
		sizeTypeTitles = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(isTablet);

		scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.ScrollListener(){

            @Override
            public void onEndScroll(FixedHorizontalScrollView v, int selectIndex) {
                // When no listener is set, the end of a scroll is ignored.
                if(SizesViewBarD.this.viewListener != null){
                    Logger2.logDebug("test", "onEndScroll");
                    SizesViewBarD.this.viewListener.onEndSizesViewEndScroll(SizesViewBarD.this, selectIndex);
                }
            }

			@Override
			public void onClick() {
				// A direct tap on the scroll view clears the arrow-driven scrolling flag.
				arrowScrolling = false;
			}
        });

		 displayMetrics = new DisplayMetrics();
	     ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

		// From here on, the layout choices use the app's own tablet check, not the constructor
		// argument.
		isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
		tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();
		
		// A screen under 4.0 starts at 18, and at 320 px wide or less it drops to 16. A larger
		// screen starts at 19. For example, a 320 px phone with font scale 1.2 ends at 16 - 3 =
		// 13.
		if (tabletScreenSize < 4.0) {
			tabTitleTextSize = 18;
			if (displayMetrics.widthPixels <= 320)
				tabTitleTextSize -= 2;
		}
		else
			tabTitleTextSize = 19;
		
		// Font size.
		systemFontScale = getSystemFontScale();		
        // Shrinks the title text as the system font scale grows, so larger user fonts do not
        // overflow the fixed-width tabs.
        if (systemFontScale >= 1.3f)
        	tabTitleTextSize -= 4;
        else if (systemFontScale >= 1.2f)
        	tabTitleTextSize -= 3;
        else if (systemFontScale >= 1.1f)
        	tabTitleTextSize -= 2;
		
		// Larger tablets show more tabs per screen and use a title 2 smaller. A 6-inch tablet
		// changes only when it is wider than 720 px.
		if(isTablet) {
			if(tabletScreenSize >= 9.0) {
				sizesPerScreen = 8.f;
				tabTitleTextSize -= 2;
			}
			else if(tabletScreenSize >= 8.0 ) {
				sizesPerScreen = 7.f;
				tabTitleTextSize -= 2;
			}
			else if(tabletScreenSize >= 7.0) {
				sizesPerScreen = 6.f;
				tabTitleTextSize -= 2;
			}
			else if(tabletScreenSize >= 6.0) {
				if(displayMetrics.widthPixels > 720) {
					sizesPerScreen = 5.f;
					tabTitleTextSize -= 2;
				}
			} 
		}
		
		// Splits the screen width among sizesPerScreen tabs after taking out sizesPerScreen + 1
		// one-dp dividers. For example, at 1080 px and density 3, the divider is 3 px, so (1080 -
		// 3 * 5.5) / 4.5 = 236 px per tab.
		sizeViewWidth = (int)((displayMetrics.widthPixels - ((int) (displayMetrics.density * 1.0f + 0.5) * (sizesPerScreen + 1.0f))) / sizesPerScreen);
		sizeViewHeight = (int) (56.0f * displayMetrics.density);

	    sizeViews = new View[sizeTypeKeys.size()];
	    
	    sizesBarLayout = (LinearLayout)findViewById(R.id.sizesBar_layout);
	    // There is one more divider than tabs: one before the first tab and one after each tab.
	    dividers = new ImageView[sizeTypeKeys.size() + 1];
	    
	    dividers[0] = new ImageView(context);
        LinearLayout.LayoutParams divider_lp = new LinearLayout.LayoutParams((int) (displayMetrics.density * 1.0f + 0.5), (int) (38.0f * displayMetrics.density));
        dividers[0].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
        dividers[0].setLayoutParams(divider_lp);
        sizesBarLayout.addView(dividers[0]);

        // inJustDecodeBounds reads only the drawable's size, without loading its pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.divider, options);
        int dividerWidth = options.outWidth;
        
	    for(int i = 0; i < sizeTypeKeys.size(); ++i) {                                   
	        sizeViews[i] = newSizeView(i);    

	        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sizeViews[i].getLayoutParams();
	        divider_lp.setMargins(0, 0, 0, 0);

	        sizesBarLayout.addView(sizeViews[i], lp);
	        
	        dividers[i + 1] = new ImageView(context);
	        dividers[i + 1].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
	        dividers[i + 1].setLayoutParams(new LinearLayout.LayoutParams((AndroidUtils.dipToPixels(1)), (int) (38.0f * displayMetrics.density)));
	        sizesBarLayout.addView(dividers[i + 1]);
	    }

	    // Computed once here, after every sizeViews entry exists, because it walks the whole
	    // array.
	    lastScreenFirstIndex = getlastScreenFirstItemIndex();
	}
	
	/**
	 * Counts slots from startIndex over the tabs whose offset is at most sizesPerScreen - 1, with
	 * easel and wallet sizes counting 2. When the count first exceeds sizesPerScreen, it returns
	 * startIndex + 2 if the overflow is exactly 2, otherwise startIndex + 1. For example, with 8
	 * per screen a count of 10 gives +2 and a count of 9 gives +1. It returns -1 if the window
	 * never overflows.
	 */
	public int IsBigItemInEndofScreen(int startIndex)
	{
		int count = 0;
		int i = startIndex;
		
		for( ;i<sizeViews.length;i++)
		{
				
			if(i-startIndex <= sizesPerScreen - 1){
				
				String key = sizeTypeKeys.get(i);

				if (key != null ) {
					if (SizeTypeController.sharedController().isEaselType(key) || SizeTypeController.sharedController().isWalletType(key))
						count += 2;
					else
						count += 1;
				} else {
					count += 1;
				}
	
				float fcount = count;
				if (fcount > sizesPerScreen)
				{
					// Since count is an int, equality is only possible when sizesPerScreen is a
					// whole number.
					return (fcount == sizesPerScreen + 2.0f ) ? startIndex + 2 : startIndex + 1;		
				}
				
			}
			else
				break;
		}
		
		return -1;
	}
	
	/**
	 * Checks the indices startIndex through startIndex + ceil(sizesPerScreen) - 1 (five of them at
	 * 4.5) and returns the first easel index. It returns -2 if the window runs past the list
	 * before finding one, and -1 if there is none.
	 */
	public int IsBigItemInScreen(int startIndex)
	{
		for( int i=0;i<sizesPerScreen;i++)
		{
				
			int index = i + startIndex;
			if(index >= sizeTypeKeys.size()){
				Logger2.logError("test", "IsBigItemInScreen--->error!");
				return -2;
			}
			
			String key = sizeTypeKeys.get(index);
			
			if(key != null){
				if(SizeTypeController.sharedController().isEaselType(key))
					return index;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns false for an out-of-range index or a null key instead of throwing.
	 */
	public boolean IsEaselItem(int index)
	{
		boolean result = false;
		if(index < 0 || index >= sizeTypeKeys.size()){
			Logger2.logError("test", "IsEaselItem--->error! index is wrong");
			return result;
		}
		
		String sizetypeMainKey = sizeTypeKeys.get(index);
		
		if(sizetypeMainKey != null){
			result = SizeTypeController.sharedController().isEaselType(sizetypeMainKey);
		}else
			Logger2.logError("test", "IsEaselItem--->error! sizetypeMainKey==null");
		
		
		return result;
	}
	
	public void adjustArrowButtonStates(int curImeIndex) {
	}
	
	/**
	 * Returns -1 when no key is an easel type.
	 */
	public int getFirstEaselIndex() {
		int index = -1;
		
		for (int i = 0; i < sizeViews.length; i++) {
			String key = sizeTypeKeys.get(i);
			
			if(key != null){
				if (SizeTypeController.sharedController().isEaselType(key)) {
					index = i;
					break;
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Picks the first tab whose left edge is at or past the current scroll offset, meaning it is
	 * not cut off on the left. Falls back to 0 when no tab qualifies.
	 */
	public int getFirstVisibleIndex() {
		int firstVisibleIndex = 0;
		
		for (int i = 0; i < sizeViews.length; i++) {
			if (sizeViews[i] == null || scrollView == null )
				continue;
			
			if (sizeViews[i].getLeft() - scrollView.getScrollX() >= 0) {
				firstVisibleIndex = i;
				break;
			}
		}
		
		return firstVisibleIndex;
	}
	
	public ImageButton getLeftArrow() {
		return leftArrow;
	}
	
	/**
	 * A null item gives a null title, so updateTabTitle leaves that tab's quantity text empty.
	 */
	protected String getQtyTitle(Cart.CartItem item, String key) {
		if (item == null)
			return null;
		
		int qty = 0;
		qty += item.getQuantity(key);
		
		return RegionConfig.getString(R.string.TXT_QTY) + " " + qty;
	}
	
	public ImageButton getRightArrow() {
		return rightArrow;
	}
	
	public View[] getSizeViews() {
		return sizeViews;
	}
	
	/**
	 * Reads the system font scale through reflection on ActivityManagerNative. Any caught lookup
	 * or invoke failure falls through to a neutral scale of 1.0.
	 */
	protected float getSystemFontScale() {
		try {
			Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
			try {
				Object amn = null;
				Configuration config = null;
				
				amn = amnClass.getMethod("getDefault").invoke(amnClass);
				config = (Configuration)(amn.getClass().getMethod("getConfiguration").invoke(amn));
				fontConfig.updateFrom(config);
				
				return this.fontConfig.fontScale;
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
		
		return 1.0f;
	}
	
	public int getcurItemIndex() {
		return curItemIndex;
	}
	
	public int getfocusItemIndex() {
		return focusIndex;
	}
	
	/**
	 * Walks backward from the last tab and adds slots, with easel sizes counting 2 and wallet
	 * sizes counting 1 here. It returns the index where the count exactly fills one screen, or the
	 * next index if that tab overshoots. For example, six plain tabs at 4.5 overshoot at i = 1
	 * (count 5), so the result is 2. The result is 0 if everything fits on one screen.
	 */
	public int getlastScreenFirstItemIndex()
	{
		int startIndex = sizeViews.length -1;
		int count = 0;
		for(int i = startIndex; i>=0;i--)
		{
			String key = sizeTypeKeys.get(i);
			
			if (key != null) {
				if (SizeTypeController.sharedController().isEaselType(key))
					count += 2;
				else
					count += 1;
			} else {
				count += 1;
			}
			
			float fcount = count;
			if(fcount == sizesPerScreen)
			{
				return i;
			}
			else if(fcount > sizesPerScreen)
			{
				return i + 1;
			}
		}
		
		return 0;
	}
	
	public float getsizeCountInOneScreen() {
		return sizesPerScreen;
	}
	
	protected void init(int size){}
	
	/**
	 * Posted with a delay so that layout has normally run and getLeft() holds the tab's real
	 * offset. new Handler() needs a Looper on the calling thread.
	 */
	protected void initializePosition(final int position) {
		Runnable initViewRunnable = new Runnable() {
            @Override
            public void run() {
            	setcurItemIndex(position);
            	scrollView.scrollTo(sizeViews[position].getLeft(), 0);
             	adjustArrowButtonStates(position);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(initViewRunnable, 100);
	}
	
	/**
	 * Inflates one tab and stores a SizeTabHolder as its tag. The touch and click listeners read
	 * back holder.index from that tag, so the tag must be set before any event arrives.
	 */
	protected View newSizeView(final int index) {
			final View sizeView = layoutInflater.inflate(R.layout.size_tab_item_d, null, true);

			SizeTabHolder holder = new SizeTabHolder();

			holder.index = index;
			holder.rootLayout = (LinearLayout) sizeView.findViewById(R.id.root_size_tab_item);
			holder.textLayout = (LinearLayout) sizeView.findViewById(R.id.layout_text);
			holder.sizeText = (TextView) sizeView.findViewById(R.id.text_size);  
			holder.qtyText = (TextView) sizeView.findViewById(R.id.text_qty);  
			holder.sizeText.setSingleLine();
			holder.sizeText.setTextSize(tabTitleTextSize);

			int qtyTextSize = this.qtyTextSize;
			if (systemFontScale >= 1.3f)
				qtyTextSize = this.qtyTextSize - 4;
			else if (systemFontScale >= 1.2f)
				qtyTextSize = this.qtyTextSize - 3;
			else if (systemFontScale >= 1.1f)
				qtyTextSize = this.qtyTextSize - 2;
			holder.qtyText.setTextSize(qtyTextSize);
			
			if (titleTypeface != null)
				holder.sizeText.setTypeface(titleTypeface);
			
			if (qtyTypeface != null)
				holder.qtyText.setTypeface(qtyTypeface);
			
			String key = sizeTypeKeys.get(index);

			// Easel and wallet tabs take this branch only while pagingEnabled is true. Otherwise
			// they are laid out like plain tabs and their size flags are not set here.
			if (key != null && (SizeTypeController.sharedController().isEaselType(key) || SizeTypeController.sharedController().isWalletType(key)) 
					&& pagingEnabled)
			{
				if (SizeTypeController.sharedController().isEaselType(key)) {
					holder.isEaselSize = true;
				} else if (SizeTypeController.sharedController().isWalletType(key)) {
					holder.isWalletSize = true;
				}
				
				holder.sizeText.setWidth(sizeViewWidth);
				holder.sizeText.setHeight(sizeViewHeight);
				holder.qtyText.setWidth(sizeViewWidth);
				holder.qtyText.setHeight(sizeViewHeight);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizeViewWidth, sizeViewHeight);
				lp.width = sizeViewWidth;
				holder.rootLayout.setLayoutParams(lp);
				
				if (tabletScreenSize < 4.0) {
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					lp1.leftMargin = 0;
					lp1.rightMargin = 0;
					holder.textLayout.setLayoutParams(lp1);
				}
				else {
					if (RegionConfig.isFR() || RegionConfig.isDE()) 
					{
					}
					else if (RegionConfig.isDE()) 
					{
					}
				}
				
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// The top margin grows with screen density: 7 at 480 dpi or more, 5 at 360, 2 at
				// 240, and 0 below that.
				if (displayMetrics.densityDpi >= 480)
					lp1.topMargin = 7;
				else if (displayMetrics.densityDpi >= 360)
					lp1.topMargin = 5;
				else if (displayMetrics.densityDpi >= 240)
					lp1.topMargin = 2;
				else 
					lp1.topMargin = 0;
				
				lp1.leftMargin = ((int) (10.0f * displayMetrics.density)) ;
			} else {
				holder.isEaselSize = false;
				holder.sizeText.setWidth(sizeViewWidth);
				holder.sizeText.setHeight(sizeViewHeight);
				holder.qtyText.setWidth(sizeViewWidth);
				holder.qtyText.setHeight(sizeViewHeight);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizeViewWidth, sizeViewHeight);

				lp.width = sizeViewWidth;
				
				holder.rootLayout.setLayoutParams(lp);
				
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				lp1.leftMargin = 0;
				lp1.rightMargin = 0;
				holder.textLayout.setLayoutParams(lp1);
			}
			
			sizeView.setTag(holder);

			key = sizeTypeKeys.get(index);
			String szTitle = sizeTypeTitles.get(index);

			// Easel tabs always show the localized mini-easel name and wallet tabs show the wallet
			// name. Other tabs show their standard title.
			if (SizeTypeController.sharedController().isEaselType(key)) {
				if (RegionConfig.isFR()) {				
				} else if (RegionConfig.isDE()) {
				} else if (RegionConfig.isIT()) {
				} else if (RegionConfig.isES()) {
				}
                holder.sizeText.setText(RegionConfig.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));

			} else {
				if (!SizeTypeController.sharedController().isWalletType(key)) {	
					// Replaces each ordinary space with the single character decoded from the hex
					// "2009".
					szTitle = szTitle.replace(" ", UnicodeToString("2009"));
					holder.sizeText.setText(szTitle);
				}
				else
					holder.sizeText.setText(RegionConfig.getString(R.string.TXT_SIZETYPE_WALLET));
			}

			holder.sizeText.setGravity(Gravity.CENTER);
			
			sizeView.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility") 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					SizesViewBar.SizeTabHolder holder = (SizesViewBar.SizeTabHolder) v.getTag();
					setSizeViewTouchState(holder.index, event);

					// Returning false leaves the event unconsumed, so the click listener below
					// still fires.
					return false;
				}
			});

			sizeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewListener != null) {
						SizesViewBar.SizeTabHolder holder = (SizesViewBar.SizeTabHolder) v.getTag();
						viewListener.onSizeViewClick(sizeTypeKeys.get(holder.index));
					}
				}
			});
			
			return sizeView;
	}
	
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Stops the scroll view's timer. Call this when the bar is discarded.
	 */
	public void release() {
		if (scrollView != null)
			scrollView.closeTimer();
	}
	
	/**
	 * Highlights the tab at index in bold highlight colour and resets every other tab to normal.
	 * An out-of-range index leaves all tabs normal and focusIndex unchanged.
	 */
	public void setSizeViewFocus(int index) {		
		for (int i = 0; i < sizeViews.length; i++) {
			if (i == index) 
			{
				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources()
						.getColor(R.color.photo_size_bar_highlight));
				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).sizeText.setTypeface(titleTypeface, Typeface.BOLD);

				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources()
						.getColor(R.color.photo_size_bar_highlight));
				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).qtyText.setTypeface(qtyTypeface, Typeface.BOLD);
				
				focusIndex = i;
			}
			else 
			{
				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources()
						.getColor(R.color.photo_size_bar_text));
				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).sizeText.setTypeface(titleTypeface, Typeface.NORMAL);

				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources()
						.getColor(R.color.photo_size_bar_text));
				((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).qtyText.setTypeface(qtyTypeface, Typeface.NORMAL);
			}
		}
	}
	
	protected void setSizeViewTouchState(int index, MotionEvent event) {
		
	}
	
	protected void setType(int type){
	}
	
	public void setcurItemIndex(int index) {
		curItemIndex = index;
	}
	
	public void updateTabTitle(Cart.CartItem item) {
		updateTabTitle(item, true);
	}
	
	/**
	 * Refreshes every tab's quantity text from the item. When needScroll is set, it also schedules
	 * a scroll to each key that matches the item's last selected size, ignoring case. If several
	 * keys match, the last one posted runs last and wins.
	 */
	public void updateTabTitle(Cart.CartItem item, boolean needScroll) {
		String qty;
		
		for(int i = 0; i < sizeTypeKeys.size(); ++i) {
			// Set the initialized position to the last selected size of the item.
			if (needScroll && item != null && item.getLastSelectSize() != null && item.getLastSelectSize().compareToIgnoreCase(sizeTypeKeys.get(i)) == 0)
				initializePosition(i);
			
			qty = getQtyTitle(item, sizeTypeKeys.get(i));    
			((SizesViewBar.SizeTabHolder) sizeViews[i].getTag()).qtyText.setText(qty);
		}
	}
}
