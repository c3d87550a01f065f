// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// g.c_2 = LoggerLevel.
package com.g.a.g;

public enum c_2 {
    Error,
    Debug
}
