// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The File facet of an item.
package com.g.a.d;

public class FileFacet {
    /** hashes */
    public Hashes a;
    /** mimeType */
    public String b;
}
