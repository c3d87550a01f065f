// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// Thumbnail.
package com.g.a.d;

public class Thumbnail {
    /** url */
    public String a;
}
