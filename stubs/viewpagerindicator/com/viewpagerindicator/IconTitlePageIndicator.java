// Stand-in for the app's custom IconTitlePageIndicator (com.viewpagerindicator): the app uses only its
// nested tab-reselected listener (obfuscated name c_2).
package com.viewpagerindicator;

public class IconTitlePageIndicator {
    public interface c_2 {
        void onTabReselected(int position);
    }
}
