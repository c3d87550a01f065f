// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The SDK's HTTP provider, handed to the authenticator. The stand-in reads its items from a local
// folder (see com.g.a.d.LocalDrive), so it makes no HTTP calls.
package com.g.a.c;

public class HttpProvider {
}
