// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// Hashes of a file.
package com.g.a.d;

public class Hashes {
    /** sha1Hash */
    public String a;
}
