// Stand-in for ViewPagerIndicator's IconPagerAdapter (com.viewpagerindicator), which no registry serves
// as a compiled library: a pager adapter that also gives an icon per page.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
