/*
 * Below Lollipop, fetches chosen HTTPS URLs for a WebView through an OkHttp client with TLS 1.2
 * enabled, instead of the system loader. shouldInterceptRequest sends each URL either to the
 * default handling or to loadViaOkHttp. loadViaOkHttp builds the WebResourceResponse from the
 * OkHttp response, and falls back to default handling when the request fails. Both interceptors
 * and the 30-second timeouts apply to every fetched URL.
 */
package com.alnoro.freeprints.tools;

import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 此类为内置的Webviewer服务提供启用了TLS1.2的Okhttp3客户端；<br>
 * 部分API版本的系统，如4.4.2等, 本身的系统实现并不支持TLS1.2,webviewer会打不开页面；<br>
 * 在此处重构了shouldInterceptRequest的具体实现，换成自定义的Okhttp3请求，以保证版本兼容
 */
public class TLSCompatibleWebViewClient extends WebViewClient {
    /**
     * Adds a User-Agent carrying the app version name to every request this client sends.
     */
    private final Interceptor userAgentInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            requestBuilder.addHeader("User-Agent", "SAMPLEAPP Android/" + HttpHelper.getVersionName());

            return chain.proceed(requestBuilder.build());
        }
    };

    //启用TLS1.2
    private final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .addInterceptor(userAgentInterceptor)
            .addInterceptor(new com.http.interceptors.AppContextInterceptor(PurpleRainApp.getLastInstance()))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS);

    /**
     * Built once for each WebViewClient instance; the same client and its connection pool are
     * reused for every intercepted URL.
     */
    private final OkHttpClient httpClient = FreePrintsAPI.enableTls12OnPreLollipop(clientBuilder).build();

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (shouldBypassIntercept(url)) {
            return super.shouldInterceptRequest(view, url);
        }

        return loadViaOkHttp(view, url);
    }

    private WebResourceResponse loadViaOkHttp(WebView view, String url) {
        // A plain GET of the URL only: the WebView's method, headers and cookies are not carried
        // over.
        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            // Runs synchronously; the WebView calls shouldInterceptRequest off the UI thread, so
            // blocking here is allowed.
            Response response = httpClient.newCall(request).execute();

            // The response reaches the WebView with its own mime type and charset, as UTF-8 HTML
            // when it names none. Its HTTP status is not passed on: below API 21, where this
            // runs, a WebResourceResponse cannot carry one.
            MediaType contentType = response.body().contentType();
            return new WebResourceResponse(
                    contentType != null ? contentType.type() + "/" + contentType.subtype() : "text/html",
                    contentType != null && contentType.charset() != null ? contentType.charset().name() : "utf-8",
                    response.body().byteStream());
        } catch (Exception e) {
            // Any failure, including a timeout, is printed, and the URL then goes to the default
            // handling.
            e.printStackTrace();
        }

        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returns true, meaning the WebView loads the URL itself, on Lollipop and above and for any
     * URL not starting with https:. Below Lollipop, an https URL is intercepted only when it
     * starts with the app server URL or contains one of the listed names.
     */
    private static boolean shouldBypassIntercept(String url) {
        // Example: on API 19, an https URL on an unrelated host matches none of the checks below
        // and is bypassed; on API 21 every URL is bypassed.
        boolean bypass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || !url.startsWith("https:");
        if (!bypass) {
            //只对指定域名进行劫持处理
            bypass = url.startsWith("https")
                    && !url.startsWith(ServerUrls.urlServer(true))
                    && !url.contains("samplecorp")
                    && !url.contains("sampleappsite")
                    && !url.contains("samplephotos")
                    && !url.contains("SampleApp");
        }

        return bypass;
    }
}
