// Stand-in for the unserved AppContextInterceptor library (com.http.interceptors): an OkHttp interceptor
// built with the app Context. It passes every request on unchanged.
package com.http.interceptors;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AppContextInterceptor implements Interceptor {
    public AppContextInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
