/*
 * Builds and switches the horizontal size-selection bars of the select-size screen, choosing one
 * of four layouts by an integer mode that init stores in a static field. Modes 0 and 2 add a
 * square and a regular bar (plain SizesViewBar or SizesViewBarC), mode 3 adds a square and a
 * regular SizesViewBarD, and mode 1 adds a type bar above one SizesViewBarNew. Each mode gets its
 * own listener. The listener forwards size clicks to the activity and, when a bar stops scrolling,
 * snaps it onto a nearby divider through the activity's UI thread. setSizesBarsVisibility shows
 * the square or regular bar for a cart item, and getCurrentSizesBar picks a bar by that
 * visibility, so init must run before either of them or restoreSizeFocus is used.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.planetart.fpes.R;

import java.util.List;

/**
 * One instance owns the bars it builds. The typefaces and the mode are static, so a later
 * instance's constructor or init replaces them for every instance.
 */
public class SizesViewBarManager {

    /**
     * Square and regular bars for modes 0 and 2; in mode 2 they hold SizesViewBarC objects.
     * setSizesBarsVisibility keeps only one of the pair visible.
     */
    private SizesViewBar regularSizesBar;
    private SizesViewBar squareSizesBar;

    /**
     * Square and regular pair for mode 3, kept in their own fields so that getCurrentSizesBar
     * reads these only in that mode.
     */
    private SizesViewBarD regularSizesBarD;
    private SizesViewBarD squareSizesBarD;

    /**
     * Used only in mode 1. newSizesBar is the single size bar, and clicking a tab in typeBar
     * animates newSizesBar to the new type.
     */
    private SizesViewBarNew newSizesBar;
    private SizesTypeBar typeBar;

    /**
     * Set on each constructor call from the raw Roboto font resources and read statically, so they
     * hold whatever the most recently built manager loaded.
     */
    public static Typeface mediumTypeface;
    public static Typeface regularTypeface;

    /**
     * Static copy of the mode passed to init. Values 0, 2 and 3 pick a square/regular pair; 1, or
     * any other value, makes getCurrentSizesBar return newSizesBar. Being static, it is shared by
     * all instances.
     */
    private static int barMode;

     /**
      * Only loads the typefaces; no bars exist until init is called.
      */
     public SizesViewBarManager() {

        mediumTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
        regularTypeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_regular, true);
    }

    /**
     * Moves the current bar's focus to the size the current cart item last selected. If the item
     * has no such size or the index is out of range, it uses the bar's initialFocus instead. It is
     * called only when the mode 1 type animation ends, where getCurrentSizesBar returns
     * newSizesBar.
     */
    private void restoreSizeFocus(SelectSizeActivity activity, int typeIndex) {
        int _index;
        int currentIndex = activity.getCurrentItem();
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        // The index is checked against the cart's count before items.get, so -1 or a stale index
        // falls to the initialFocus branch instead of throwing.
        if (currentIndex > -1 && currentIndex < Cart.getInstance().getCount() && items.get(currentIndex).getLastSelectSize() != null) {
            String originSize = items.get(currentIndex).getLastSelectSize();
            // ends at the list size when the last selected size is not found
            for (_index = 0; _index < getCurrentSizesBar().sizeTypeKeys.size(); _index++) {
                // Example: with keys [A, B, C] and last size B, the loop breaks with _index 1;
                // with last size D it leaves _index at 3, one past the end, and that value reaches
                // setSizeViewFocus unchanged.
                if (getCurrentSizesBar().sizeTypeKeys.get(_index).equals(originSize)) {
                    break;
                }
            }
            SizesViewBar currentBar = getCurrentSizesBar();

            if ((_index == 0 && currentBar.initialFocus == 0) || (_index == 1 && currentBar.initialFocus == 1)) {
                _index = currentBar.initialFocus;
            }

        } else {
            // User choose the size for the first time
            _index =  getCurrentSizesBar().initialFocus;
        }
        // Both branches end here, so focus is set once per call, whichever branch chose the index.
        getCurrentSizesBar().setSizeViewFocus(_index);
    }

    /**
     * Returns the bar the user currently sees. For modes 0, 2 and 3 the choice follows the
     * visibility set by setSizesBarsVisibility: the square bar only while it is VISIBLE, the
     * regular bar otherwise. The fields are null until init has built them for the matching mode.
     */
    public SizesViewBar getCurrentSizesBar() {
         // Modes 0 and 2 read the same fields, since mode 2 stores its SizesViewBarC bars in them.
         if(barMode == 0) {
             if (squareSizesBar.getVisibility() == View.VISIBLE){
                 return squareSizesBar;
             }else {
                 return regularSizesBar;
             }
         }else if(barMode == 2) {
             if (squareSizesBar.getVisibility() == View.VISIBLE){
                 return squareSizesBar;
             }else {
                 return regularSizesBar;
             }
         }else if(barMode == 3) {
             if (squareSizesBarD.getVisibility() == View.VISIBLE){
                 return squareSizesBarD;
             }else {
                 return regularSizesBarD;
             }
        }else{ //new type
             // Reached for mode 1 and for any mode other than 0, 2 or 3.
             return newSizesBar;
         }
    }

    /**
     * Builds the bars for the given mode, adds them to the container in order, then shows the pair
     * matching cart item 0. Each call adds new views to the container, and the fields keep only
     * the latest bars.
     */
    public void init(final SelectSizeActivity activity, LinearLayout sizesViewBarContainer,int mode) {
         // Stored before the bars are built, because setSizesBarsVisibility at the end of init
         // reads it to know which pair to toggle.
         barMode = mode;
        // Mode 1: a type bar followed by one SizesViewBarNew, with a listener that also finishes
        // the type switch when its animation ends.
        if(mode == 1 ){ // new Type
            SizesViewBar.SizesViewListener listener = new SizesViewBar.SizesViewListener() {

                @Override
                public void onSizeViewClick(String sizeTitle) {
                    activity.onClickSizeTabItem(sizeTitle);
                }

                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar sizesViewBar, int newPosition){
                    // With paging enabled, a finished scroll snaps to a divider and records it as
                    // the current item. Without paging it only snaps the scroll position.
                    if (SizesViewBar.pagingEnabled) {
                        // When arrowScrolling is set, this scroll end only clears the flag and
                        // returns without snapping, so the following scroll end is handled
                        // normally.
                        if (sizesViewBar.arrowScrolling) {
                            Logger2.logDebug("test", "isArrowClick");
                            sizesViewBar.arrowScrolling = false;
                            return;
                        }
                        Logger2.logDebug("test", "x: " + newPosition);
                        // Scans the dividers from the left and takes the first whose left edge
                        // lies within half a slot of the scroll position. A scroll position of 0
                        // matches index 0 at once.
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {
                            int centerPos = sizesViewBar.sizeViewWidth;
                            // Easel items count as two slots wide, so their catch range is a full
                            // sizeViewWidth on each side of the divider instead of half.
                            if (sizesViewBar.IsEaselItem(i)){
                                centerPos = 2*sizesViewBar.sizeViewWidth;
                            }
                            // Example: with sizeViewWidth 200 and newPosition 450, a divider at
                            // left 200 is skipped (distance 250) and one at left 400 is taken
                            // (distance 50 ≤ 100). A divider exactly at newPosition does not
                            // match, except when newPosition is 0.
                            if ((Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) <= centerPos / 2 && sizesViewBar.dividers[i].getLeft() != newPosition) || newPosition == 0) {
                                final int position = i;
                                Logger2.logDebug("test", "2---position = " + i + ", firstEaselIndex = " + sizesViewBar.getFirstEaselIndex());
                                // The index and scroll updates are posted to the UI thread. break
                                // stops the scan after the first match, so only one snap is
                                // posted.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // IsBigItemInEndofScreen returns an index to use instead
                                        // of position, or a negative value when position stands.
                                        int newposition = sizesViewBar.IsBigItemInEndofScreen(position);
                                        Logger2.logDebug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            // Left plus width is the divider's right edge, so the
                                            // bar scrolls to the right edge of the item at
                                            // newposition, not to its left.
                                            int newTagLeft = sizesViewBar.dividers[newposition].getLeft() + (sizesViewBar.dividers[newposition].getRight() - sizesViewBar.dividers[newposition].getLeft());
                                            sizesViewBar.setcurItemIndex(newposition);
                                            sizesViewBar.scrollView.smoothScrollTo(newTagLeft, 0);
                                            sizesViewBar.adjustArrowButtonStates(newposition);
                                        } else {
                                            // Common case: align the matched divider's left edge
                                            // with the scroll start and refresh the arrow buttons
                                            // for that index.
                                            sizesViewBar.setcurItemIndex(position);
                                            sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                            sizesViewBar.adjustArrowButtonStates(position);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    } else {
                        // Without paging, only the half-slot rule applies: easel width is ignored
                        // and the current item index is left unchanged.
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {

                            if (Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) <= sizesViewBar.sizeViewWidth / 2) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                        sizesViewBar.adjustArrowButtonStates(position);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
                // Runs after the type-switch animation. The new type is applied first so that
                // restoreSizeFocus searches that type's size keys; then the tab title is refreshed
                // for the current cart item and the bar is returned to its start.
                @Override
                public void onArrowAnimatorEnd(int index, int type) {
                    newSizesBar.setType(type);
                    restoreSizeFocus(activity, type);
                    newSizesBar.updateTabTitle(activity.getCartItem(activity.getCurrentItem()));
                    newSizesBar.scrollView.smoothScrollTo(0,0);
                }
            };
            // Type tab clicks start newSizesBar's animation, and onArrowAnimatorEnd above
            // completes the switch. newSizesBar is read only when a click happens, and by then the
            // lines below have set it.
            SizesTypeBar.OnTypeViewClickListener typeBarListener = new SizesTypeBar.OnTypeViewClickListener() {
                @Override
                public void onTypeViewClick ( int newIndex, int type) {
                    newSizesBar.arrowAnimator(newIndex, type);
                        // Type 2 also opens the easel help overlay once the animation has been
                        // started.
                        if(type == 2){
                            activity.showEaselHelpOverlayDialog();
                        }
                    }
                };
            typeBar = new SizesTypeBar(activity,typeBarListener);
            sizesViewBarContainer.addView(typeBar);
            Cart.CartItem cartItem = activity.getCartItem(activity.getCurrentItem());
            // A null cart item is treated as not square. The type bar must already exist, because
            // its group type is passed in here.
            newSizesBar = new SizesViewBarNew(activity, listener, cartItem!=null? cartItem.isSquare():false,typeBar.getGroupType());
            sizesViewBarContainer.addView(newSizesBar);
        }else if(mode == 0){
            // Mode 0: two plain SizesViewBar objects, one for square items and one for the rest,
            // sharing one listener.
            SizesViewBar.SizesViewListener listener = new SizesViewBar.SizesViewListener() {

                @Override
                public void onSizeViewClick(String sizeTitle) {
                    activity.onClickSizeTabItem(sizeTitle);
                }

                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar sizesViewBar, int newPosition){
                    if (SizesViewBar.pagingEnabled) {
                        if (sizesViewBar.arrowScrolling) {
                            Logger2.logDebug("test", "isArrowClick");
                            sizesViewBar.arrowScrolling = false;
                            return;
                        }
                        Logger2.logDebug("test", "x: " + newPosition);
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {
                            int centerPos = sizesViewBar.sizeViewWidth;
                            if (sizesViewBar.IsEaselItem(i)){
                                centerPos = 2*sizesViewBar.sizeViewWidth;
                            }
                            // Unlike mode 1, a divider within 5 pixels of the scroll position does
                            // not count as a match. Example: left 400 and newPosition 403 give
                            // distance 3, which is skipped.
                            if ((Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) <= centerPos / 2 && Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) > 5) || newPosition == 0) {
                                final int position = i;
                                Logger2.logDebug("test", "2---position = " + i + ", firstEaselIndex = " + sizesViewBar.getFirstEaselIndex());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int newposition = sizesViewBar.IsBigItemInEndofScreen(position);
                                        Logger2.logDebug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            int newTagLeft = sizesViewBar.dividers[newposition].getLeft() + (sizesViewBar.dividers[newposition].getRight() - sizesViewBar.dividers[newposition].getLeft());
                                            sizesViewBar.setcurItemIndex(newposition);
                                            sizesViewBar.scrollView.smoothScrollTo(newTagLeft, 0);
                                            sizesViewBar.adjustArrowButtonStates(newposition);
                                        } else {
                                            sizesViewBar.setcurItemIndex(position);
                                            sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                            sizesViewBar.adjustArrowButtonStates(position);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {

                            // The same 5 pixel dead zone applies without paging.
                            if (Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) <= sizesViewBar.sizeViewWidth / 2 && Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) > 5 ) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                        sizesViewBar.adjustArrowButtonStates(position);
                                    }
                                });
                                break;
                            }
                        }
                    }

                }

                // Modes 0, 2 and 3 do nothing when an arrow animation ends; only mode 1 switches
                // types there.
                @Override
                public void onArrowAnimatorEnd(int position, int state) {
                }
            };
            // The square bar is added to the container before the regular one.
            // setSizesBarsVisibility at the end of init decides which one shows.
            squareSizesBar = new SizesViewBar(activity, listener, true);
            sizesViewBarContainer.addView(squareSizesBar);
            regularSizesBar = new SizesViewBar(activity, listener, false);
            sizesViewBarContainer.addView(regularSizesBar);
        }else if(mode == 3) {
            // Mode 3 repeats mode 0's listener logic, including the 5 pixel dead zone, but builds
            // SizesViewBarD bars stored in their own fields.
            SizesViewBar.SizesViewListener listener = new SizesViewBar.SizesViewListener() {

                @Override
                public void onSizeViewClick(String sizeTitle) {
                    activity.onClickSizeTabItem(sizeTitle);
                }

                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar sizesViewBar, int newPosition) {
                    if (SizesViewBar.pagingEnabled) {
                        if (sizesViewBar.arrowScrolling) {
                            Logger2.logDebug("test", "isArrowClick");
                            sizesViewBar.arrowScrolling = false;
                            return;
                        }
                        Logger2.logDebug("test", "x: " + newPosition);
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {
                            int centerPos = sizesViewBar.sizeViewWidth;
                            if (sizesViewBar.IsEaselItem(i)){
                                centerPos = 2*sizesViewBar.sizeViewWidth;
                            }
                            if ((Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) <= centerPos / 2 && Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) > 5) || newPosition == 0) {
                                final int position = i;
                                Logger2.logDebug("test", "2---position = " + i + ", firstEaselIndex = " + sizesViewBar.getFirstEaselIndex());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int newposition = sizesViewBar.IsBigItemInEndofScreen(position);
                                        Logger2.logDebug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            int newTagLeft = sizesViewBar.dividers[newposition].getLeft() + (sizesViewBar.dividers[newposition].getRight() - sizesViewBar.dividers[newposition].getLeft());
                                            sizesViewBar.setcurItemIndex(newposition);
                                            sizesViewBar.scrollView.smoothScrollTo(newTagLeft, 0);
                                            sizesViewBar.adjustArrowButtonStates(newposition);
                                        } else {
                                            sizesViewBar.setcurItemIndex(position);
                                            sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                            sizesViewBar.adjustArrowButtonStates(position);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {

                            if (Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) <= sizesViewBar.sizeViewWidth / 2 && Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) > 5) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                        sizesViewBar.adjustArrowButtonStates(position);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onArrowAnimatorEnd(int position, int state) {

                }
            };
            squareSizesBarD = new SizesViewBarD(activity, listener, true);
            sizesViewBarContainer.addView(squareSizesBarD);
            regularSizesBarD = new SizesViewBarD(activity, listener, false);
            sizesViewBarContainer.addView(regularSizesBarD);
        }else if(mode == 2){
            // Mode 2 treats dividers at and after firstVisibleIndex differently from earlier ones,
            // and measures distance to the nearer relevant edge of each divider rather than only
            // its left edge.
            SizesViewBar.SizesViewListener listener = new SizesViewBar.SizesViewListener() {

                @Override
                public void onSizeViewClick(String sizeTitle) {
                    activity.onClickSizeTabItem(sizeTitle);
                }

                @Override
                public void onEndSizesViewEndScroll(final SizesViewBar sizesViewBar, int newPosition){
                    if (SizesViewBar.pagingEnabled) {
                        if (sizesViewBar.arrowScrolling) {
                            Logger2.logDebug("test", "isArrowClick");
                            sizesViewBar.arrowScrolling = false;
                            return;
                        }
                        Logger2.logDebug("test", "x: " + newPosition);
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {
                            int centerPos = sizesViewBar.sizeViewWidth;
                            if (sizesViewBar.IsEaselItem(i)){
                                centerPos = 2*sizesViewBar.sizeViewWidth;
                            }
                            // Example: 10 dividers with 3.5 items per screen give 10 - 1 -
                            // ceil(3.5) = 5. The value does not depend on i, so every pass gets
                            // the same number, and dividers after it are never matched.
                            int firstVisibleIndex = (int)(sizesViewBar.dividers.length-1-Math.ceil(sizesViewBar.getsizeCountInOneScreen()));
                            Logger2.logDebug(SizesViewBarManager.class.getSimpleName(), "onEndSizesViewEndScroll: firstVisibleIndex = " + firstVisibleIndex);
                            // A divider starting at or before the scroll position is measured from
                            // its right edge, otherwise from its left edge. Example: for a divider
                            // from 400 to 600, newPosition 450 gives 600 - 450 = 150, and
                            // newPosition 350 gives 400 - 350 = 50.
                            int distance = sizesViewBar.dividers[i].getLeft()- newPosition<=0?sizesViewBar.dividers[i].getRight()-newPosition:sizesViewBar.dividers[i].getLeft()- newPosition;
                            // && binds before ||, so this matches either an index below
                            // firstVisibleIndex by the half-slot rule, or firstVisibleIndex itself
                            // only when its distance is positive and at most half a slot.
                            if (((Math.abs(distance) <= centerPos / 2 && sizesViewBar.dividers[i].getLeft() != newPosition) || newPosition == 0) && i < firstVisibleIndex || i == firstVisibleIndex && distance>0 && distance<=centerPos/2) {
                                final int position = i;
                                Logger2.logDebug("test", "onEndSizesViewEndScroll 2---position = " + i + ", firstEaselIndex = " + sizesViewBar.getFirstEaselIndex());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int newposition = sizesViewBar.IsBigItemInEndofScreen(position);
                                        Logger2.logDebug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " + position);
                                        if (newposition >= 0) {
                                            int newTagLeft = sizesViewBar.dividers[newposition].getLeft() + (sizesViewBar.dividers[newposition].getRight() - sizesViewBar.dividers[newposition].getLeft());
                                            sizesViewBar.setcurItemIndex(newposition);
                                            sizesViewBar.scrollView.smoothScrollTo(newTagLeft, 0);
                                            sizesViewBar.adjustArrowButtonStates(newposition);
                                        } else {
                                            sizesViewBar.setcurItemIndex(position);
                                            sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                            sizesViewBar.adjustArrowButtonStates(position);
                                        }
                                    }
                                });
                                break;
                            }else if(distance < 0 &&-distance>sizesViewBar.dividers[i].getWidth()&& i == firstVisibleIndex){
                                sizesViewBar.setcurItemIndex(i);
                                // An overshoot under a third of the slot snaps to the divider's
                                // left edge; a larger one snaps to half a slot past it. Example:
                                // with centerPos 400 the threshold is 133.3, so an overshoot of
                                // 300 scrolls to left + 200.
                                if(-distance<centerPos/3.0f){
                                    sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[i].getLeft(), 0);
                                }else{
                                    sizesViewBar.scrollView.smoothScrollTo((int)(sizesViewBar.dividers[i].getLeft()+centerPos/2.0f), 0);
                                }
                                sizesViewBar.adjustArrowButtonStates(i);
                                break;
                            }
                        }
                    } else {
                        // Without paging, mode 2 behaves like mode 1, with no 5 pixel dead zone.
                        for (int i = 0; i < sizesViewBar.dividers.length; i++) {

                            if (Math.abs(sizesViewBar.dividers[i].getLeft() - newPosition) <= sizesViewBar.sizeViewWidth / 2 ) {
                                final int position = i;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sizesViewBar.scrollView.smoothScrollTo(sizesViewBar.dividers[position].getLeft(), 0);
                                        sizesViewBar.adjustArrowButtonStates(position);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
                @Override
                public void onArrowAnimatorEnd(int position, int state) {

                }
            };
            // SizesViewBarC bars go into the same fields as in mode 0, so getCurrentSizesBar and
            // setSizesBarsVisibility treat them alike.
            squareSizesBar = new SizesViewBarC(activity, listener, true);
            sizesViewBarContainer.addView(squareSizesBar);
            regularSizesBar = new SizesViewBarC(activity, listener, false);
            sizesViewBarContainer.addView(regularSizesBar);
        }
        // Shows the bar for cart item 0, whichever item is current; setSizesBarsVisibility can be
        // called again later for another item.
        setSizesBarsVisibility(activity, 0);
    }

    /**
     * Releases the square, regular and new bars that were built. The null checks cover fields the
     * chosen mode never set.
     */
    public void release(){
        if (squareSizesBar != null) {
            squareSizesBar.release();
        }
        if (regularSizesBar != null) {
            regularSizesBar.release();
        }
        if (newSizesBar != null) {
            newSizesBar.release();
        }
    }

    /**
     * For modes 0, 2 and 3, shows the square bar and hides the regular one when the cart item at
     * cartItemIndex is square, or the reverse otherwise; a null item counts as not square. In mode
     * 1 nothing changes.
     */
    public void setSizesBarsVisibility(SelectSizeActivity activity, int cartItemIndex){

       if(barMode == 0){
           Cart.CartItem item = activity.getCartItem(cartItemIndex);
           if (item != null && item.isSquare() ) {
               // When the stored squareNeedUpgradeKey flag is true, the square bar's initial focus
               // is index 1, else index 0. An unset flag reads as false.
               if (AppPreferences.instance().getBoolean(Cart.squareNeedUpgradeKey, false)) {
                   squareSizesBar.initialFocus = 1;
               } else {
                   squareSizesBar.initialFocus = 0;
               }
               // GONE, unlike INVISIBLE, removes the hidden bar from layout so it takes no space
               // in the container.
               squareSizesBar.setVisibility(View.VISIBLE);
               regularSizesBar.setVisibility(View.GONE);
           } else {
               squareSizesBar.setVisibility(View.GONE);
               regularSizesBar.setVisibility(View.VISIBLE);
           }
       }
        // Same rule for the mode 3 pair, which lives in its own fields.
        if(barMode == 3){
            Cart.CartItem item = activity.getCartItem(cartItemIndex);
            if (item != null && item.isSquare() ) {
                if (AppPreferences.instance().getBoolean(Cart.squareNeedUpgradeKey, false)) {
                    squareSizesBarD.initialFocus = 1;
                } else {
                    squareSizesBarD.initialFocus = 0;
                }
                squareSizesBarD.setVisibility(View.VISIBLE);
                regularSizesBarD.setVisibility(View.GONE);
            } else {
                squareSizesBarD.setVisibility(View.GONE);
                regularSizesBarD.setVisibility(View.VISIBLE);
            }
        }
        // Same rule again for mode 2, whose SizesViewBarC bars share the mode 0 fields.
        if(barMode == 2){
            Cart.CartItem item = activity.getCartItem(cartItemIndex);
            if (item != null && item.isSquare() ) {
                if (AppPreferences.instance().getBoolean(Cart.squareNeedUpgradeKey, false)) {
                    squareSizesBar.initialFocus = 1;
                } else {
                    squareSizesBar.initialFocus = 0;
                }
                squareSizesBar.setVisibility(View.VISIBLE);
                regularSizesBar.setVisibility(View.GONE);
            } else {
                squareSizesBar.setVisibility(View.GONE);
                regularSizesBar.setVisibility(View.VISIBLE);
            }
        }
    }

}
