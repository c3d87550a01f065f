// Stand-in for the unserved AppContextInterceptor under the package com.network.interceptor:
// the same pass-through OkHttp interceptor as com.http.interceptors.AppContextInterceptor.
package com.network.interceptor;

import android.content.Context;

public class AppContextInterceptor extends com.http.interceptors.AppContextInterceptor {
    public AppContextInterceptor(Context context) {
        super(context);
    }
}
