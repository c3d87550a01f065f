// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The Folder facet of an item.
package com.g.a.d;

public class Folder {
    /** childCount */
    public int a;
}
