// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The Image facet of an item.
package com.g.a.d;

public class Image {
    /** height */
    public int a;
    /** width */
    public int b;
}
