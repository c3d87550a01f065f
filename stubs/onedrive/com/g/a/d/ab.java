// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// d.ab = ThumbnailSet.
package com.g.a.d;

public class ab {
    /** a thumbnail of the set */
    public Thumbnail a;
}
