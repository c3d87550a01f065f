// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// a.c_2 = IAccountInfo, the signed-in account handed to loginSilent's callback (the app reads none of it).
package com.g.a.a;

public interface c_2 {
}
