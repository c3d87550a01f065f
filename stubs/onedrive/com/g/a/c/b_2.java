// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// c.b_2 = ClientException.
package com.g.a.c;

public class b_2 extends RuntimeException {
    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
