// Stand-in for the unserved AppContextInterceptor under its obfuscated name com.h.a.a_2:
// the same pass-through OkHttp interceptor as com.http.interceptors.AppContextInterceptor.
package com.h.a;

import android.content.Context;

public class a_2 extends com.http.interceptors.AppContextInterceptor {
    public a_2(Context context) {
        super(context);
    }
}
