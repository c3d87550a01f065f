// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// ItemReference (an item's parentReference).
package com.g.a.d;

public class ItemReference {
    /** id */
    public String a;
}
