// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// b.c_2 = ICallback: the result of an asynchronous SDK call, delivered on the main thread.
package com.g.a.b;

import com.g.a.c.b_2;

public interface c_2<T> {
    void success(T result);

    void failure(b_2 ex);
}
