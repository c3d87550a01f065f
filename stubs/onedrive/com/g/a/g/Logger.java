// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// The SDK's logger (ILogger).
package com.g.a.g;

public class Logger {
    private c_2 mLevel = c_2.Error;

    public void setLoggingLevel(c_2 level) {
        // In this stub the level is only stored and never read. The SDK's logger uses it to decide
        // whether debug messages are written.
        mLevel = level;
    }
}
