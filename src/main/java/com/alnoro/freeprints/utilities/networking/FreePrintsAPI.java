/*
 * Wraps the app's server API. Each public method builds a query map that names the server method
 * and carries device, app, version and screen values, plus a field map of form values that usually
 * includes the current session key, and then sends both down one of a few shared paths. Ordinary
 * calls are queued on a Retrofit service whose client times out after 30 seconds and report to an
 * APICallBack. Blocking calls and uploads use a second service whose client allows 600 seconds.
 * File-bearing calls are first posted by MultipartUploader on a background executor and, when that
 * yields no usable JSON, resent as a Retrofit multipart upload. Responses are parsed into
 * JSONObject by JsonConvertFactory, and APICallBack routes them on the server's result flag,
 * broadcasting error code 3 as an expired session.
 */
package com.alnoro.freeprints.utilities.networking;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.http.interceptors.AppContextInterceptor;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.DeepLinkManager;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.helper.AorBTestHelper;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.AsyncTaskExecutor;
import com.alnoro.freeprints.tools.CartChangeTracker.CartChangeReason;
import com.alnoro.freeprints.tools.CartChangeTracker.MarketCollectScreen;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellManager.UpsellSource;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class FreePrintsAPI {

    /**
     * Form field name under which getPrice attaches its image file.
     */
    private static String fileDataFieldName = "Filedata";
    /**
     * Created eagerly when the class initializes, so the constructor, including its reads of
     * PurpleRainApp.getLastInstance(), runs on the first use of any static member, even
     * getQueryMap.
     */
    private static FreePrintsAPI instance = new FreePrintsAPI();

    /**
     * Retrofit service on the 30-second client; used by postRequest, postRequestWithOptionIds and
     * inviteAndEarnSync.
     */
    private IFreePrintsService service;
    /**
     * Retrofit service on the 600-second client; used by postSync, postUpload and
     * getContentFromUrl, so blocking calls get the long timeouts too.
     */
    private IFreePrintsService uploadService;

    private FreePrintsAPI() {
        // Tags every request with the app's User-Agent.
        Interceptor userAgentInterceptor =
                new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // OkHttp requests are immutable, so the header goes onto a rebuilt copy,
                        // and that copy is what continues down the chain.
                        return chain.proceed(
                                chain.request()
                                        .newBuilder()
                                        .addHeader(
                                                "User-Agent",
                                                "FREEPRINT Android/" + HttpHelper.getVersionName())
                                        .build());
                    }
                };
        // Client for ordinary calls. Both interceptors run as application interceptors in the
        // order added, and connect, read and write each give up after 30 seconds. The TLS setup is
        // applied to the builder before build() so that it takes effect on this client.
        OkHttpClient client =
                FreePrintsAPI.enableTls12OnPreLollipop(
                                new OkHttpClient.Builder()
                                        .addInterceptor(userAgentInterceptor)
                                        .addInterceptor(
                                                new AppContextInterceptor(
                                                        PurpleRainApp.getLastInstance()))
                                        .connectTimeout(30, TimeUnit.SECONDS)
                                        .readTimeout(30, TimeUnit.SECONDS)
                                        .writeTimeout(30, TimeUnit.SECONDS))
                        .build();

        // Built once here; every asynchronous form POST reuses this service and its connection
        // pool.
        service = createService(client);

        // Uses the same interceptors as the regular client but a 600-second limit on each phase,
        // so that long photo uploads and blocking requests are not cut off.
        OkHttpClient upload_client =
                FreePrintsAPI.enableTls12OnPreLollipop(
                                new OkHttpClient.Builder()
                                        .addInterceptor(userAgentInterceptor)
                                        .addInterceptor(
                                                new AppContextInterceptor(
                                                        PurpleRainApp.getLastInstance()))
                                        .connectTimeout(600, TimeUnit.SECONDS)
                                        .readTimeout(600, TimeUnit.SECONDS)
                                        .writeTimeout(600, TimeUnit.SECONDS))
                        .build();
        // The two services differ only in their client and so in their timeouts; the base URL and
        // the JSON converter are the same.
        uploadService = createService(upload_client);
    }

    /**
     * Creates a Retrofit implementation of IFreePrintsService on the given client. The base URL is
     * read from ServerUrls.urlServer(true) once, when the service is built, so it stays fixed for
     * the life of the singleton.
     */
    private IFreePrintsService createService(OkHttpClient client) {
        return new Retrofit.Builder()
                .addConverterFactory(new JsonConvertFactory())
                .client(client)
                .baseUrl(ServerUrls.urlServer(true))
                .build()
                .create(IFreePrintsService.class);
    }

    /**
     * Turns string fields into text/plain parts for the Retrofit upload. Entries whose key or
     * value is null or empty are dropped, and a null or empty input gives an empty map, never
     * null.
     */
    private HashMap<String, RequestBody> toRequestBodies(Map<String, String> query_map) {
        HashMap<String, RequestBody> rst = new HashMap<>();
        if (query_map != null && !query_map.isEmpty()) {
            for (Map.Entry<String, String> e : query_map.entrySet()) {
                if (!TextUtils.isEmpty(e.getKey()) && !TextUtils.isEmpty(e.getValue()))
                    rst.put(e.getKey(), stringToRequestBody(e.getValue()));
            }
        }
        return rst;
    }

    /**
     * Wraps a file as a body typed multipart/form-data; OkHttp reads the file's bytes only when
     * the request is written.
     */
    static RequestBody fileToRequestBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * Plain-text body for one form value; used by toRequestBodies for the Retrofit retry.
     */
    static RequestBody stringToRequestBody(String string) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), string);
        return requestBody;
    }

    /**
     * Blocking POST through the 600-second service. It returns the parsed body; null when the
     * service gives no call, when the status is not 2xx (Retrofit leaves body() null then) or when
     * the converter could not parse the JSON; and HttpHelper's generic error object on an
     * IOException. Because execute() blocks, callers must run this off the main thread, where
     * Android rejects network I/O.
     */
    private JSONObject postSync(
            HashMap<String, String> query_map, HashMap<String, String> field_map) {
        Call<JSONObject> call = null;
        try {
            call = uploadService.postRequestSync(query_map, field_map);
            if (call != null) {
                retrofit2.Response<JSONObject> response = call.execute();
                return response.body();
            } else return null;

        } catch (IOException e) {
            ErrorReporter.error(e.getLocalizedMessage());
            return HttpHelper.handleJsonException();
        }
    }

    /**
     * Shared path for checkout and checkoutUpsell. It tags the upsell source, adds the session key
     * and hands the caller's own maps to uploadWithFallback. field_map is written in place, so it
     * must not be null and the caller sees the added entries.
     */
    private void postMethodWithFiles(
            String methodName,
            HashMap<String, String> field_map,
            HashMap<String, File> fields,
            APICallBack callBack) {

        // The query map carries the server method name; the fallback upload later turns it into
        // the request URL.
        HashMap<String, String> query_map = getMethodNameQueryMap(methodName);
        UpsellSource from = UpsellManager.getInstance().getUpsellFrom();
        if (UpsellSource.isFromDrawer(from)) field_map.put("source", "drawer");

        // If both source checks held, this second put would overwrite "drawer", so a deeplink
        // source wins here.
        if (UpsellSource.isFromDeeplink(from)) field_map.put("source", "pcu_deeplink");
        // uploadWithFallback adds the key again on its worker thread; the second put only replaces
        // the same entry.
        addSessionKeyIfHave(field_map);

        uploadWithFallback(query_map, field_map, fields, callBack);
    }

    /**
     * Asynchronous form POST through the 30-second service. A null callback is replaced by one
     * that ignores both outcomes, so enqueue always has a receiver. An exception while creating or
     * queuing the call is only printed, and in that case the caller gets no callback at all.
     */
    private void postRequest(
            HashMap<String, String> method_query_element,
            HashMap<String, String> query_map,
            APICallBack callback) {
        try {
            Call<JSONObject> call = service.postRequest(method_query_element, query_map);
            if (call != null) {
                // enqueue returns at once; the result arrives later through APICallBack's
                // onResponse or onFailure.
                call.enqueue(
                        callback != null
                                ? callback
                                : new APICallBack() {
                                    @Override
                                    public void onSuccess(JSONObject object) {}

                                    @Override
                                    public void onFailed(JSONObject jsonObject) {}
                                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as postRequest, but the option ID list is handed to the service method that sends
     * it with the form fields.
     */
    private void postRequestWithOptionIds(
            HashMap<String, String> method_query_element,
            HashMap<String, String> query_map,
            ArrayList<String> optionIds,
            APICallBack callback) {
        try {
            Call<JSONObject> call =
                    service.postRequest_withOptionIDs(method_query_element, query_map, optionIds);
            if (call != null) {
                call.enqueue(
                        callback != null
                                ? callback
                                : new APICallBack() {
                                    @Override
                                    public void onSuccess(JSONObject object) {}

                                    @Override
                                    public void onFailed(JSONObject jsonObject) {}
                                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-stage upload. Stage one runs on AsyncTaskExecutor: it builds the full URL from query_map
     * and posts fields and files with MultipartUploader, and any exception becomes HttpHelper's
     * generic error object. Stage two runs on the main thread through postInMainQuery and uses the
     * JSON to report success, report a server failure, or resend the same data through the
     * Retrofit upload service.
     */
    private void uploadWithFallback(
            HashMap<String, String> query_map,
            HashMap<String, String> field_map,
            HashMap<String, File> fields,
            APICallBack callBack) {
        AsyncTaskExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Here the query parameters are built into the URL; the Retrofit retry
                        // instead passes query_map as separate query parameters.
                        final String url = ServerUrls.urlMethod(query_map);
                        JSONObject tmp_rst = null;
                        try {
                            MultipartUploader multipart = new MultipartUploader(url, null);
                            // This write stays in field_map, so the Retrofit retry sends the
                            // session key as well.
                            addSessionKeyIfHave(field_map);
                            // Null or empty keys and values are skipped, so a field the caller set
                            // to "" never reaches the server on this path; toRequestBodies applies
                            // the same rule on the retry.
                            if (field_map != null && !field_map.isEmpty()) {
                                for (Map.Entry<String, String> e : field_map.entrySet()) {
                                    if (!TextUtils.isEmpty(e.getKey())
                                            && !TextUtils.isEmpty(e.getValue()))
                                        multipart.addFormField(e.getKey(), e.getValue());
                                }
                            }
                            if (fields != null && !fields.isEmpty()) {
                                for (Map.Entry<String, File> e : fields.entrySet()) {
                                    // Null entries and files that no longer exist are skipped
                                    // rather than failing the whole upload.
                                    if (e.getValue() != null && e.getValue().exists()) {
                                        multipart.addFilePart(e.getKey(), e.getValue());
                                    }
                                }
                            }
                            // finish() sends the request and returns the response text; an empty
                            // result is handled like unparseable JSON below.
                            String response = multipart.finish();
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    tmp_rst = new JSONObject(response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    tmp_rst = HttpHelper.handleJsonException();
                                }
                            } else tmp_rst = HttpHelper.handleJsonException();
                        } catch (Exception e) {
                            e.printStackTrace();
                            tmp_rst = HttpHelper.handleJsonException();
                        }
                        // Copied into a final local so that the main-thread Runnable can capture
                        // it.
                        final JSONObject rst = tmp_rst;
                        PurpleRainApp.getLastInstance()
                                .postInMainQuery(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // A true result flag goes to onSuccess, and an
                                                // object with an "error" key goes to onFailed as a
                                                // server-side refusal. Anything else, including a
                                                // null result or a generic error object without an
                                                // "error" key, leads to one Retrofit retry, whose
                                                // outcome APICallBack then reports.
                                                if (rst != null
                                                        && rst.optBoolean(
                                                                HttpHelper.kResponseResult))
                                                    callBack.onSuccess(rst);
                                                else if (rst != null && rst.has("error"))
                                                    callBack.onFailed(rst);
                                                else { // try alternative upload using Retrofit
                                                    // Logged so that a switch to the retry path shows up
                                                    // in the logs.
                                                    Logger2.logError(
                                                            "FreePrintsAPI",
                                                            "urlconnection upload failed, retry"
                                                                    + " upload using Retrofit");
                                                    // The retry rebuilds its parts from the same maps,
                                                    // so again only non-empty fields and files that
                                                    // still exist are sent.
                                                    postUpload(
                                                            query_map,
                                                            toRequestBodies(field_map),
                                                            buildFileParts(fields),
                                                            callBack);
                                                }
                                            }
                                        });
                    }
                });
    }

    /**
     * Multipart POST through the 600-second service with query parameters, text parts and file
     * parts. A null callback and exceptions are handled the same way as in postRequest.
     */
    private void postUpload(
            HashMap<String, String> query_map,
            HashMap<String, RequestBody> field_map,
            List<MultipartBody.Part> fields,
            APICallBack callback) {
        try {
            Call<JSONObject> call = uploadService.postRequestUpload(query_map, field_map, fields);
            if (call != null) {
                call.enqueue(
                        callback != null
                                ? callback
                                : new APICallBack() {
                                    @Override
                                    public void onSuccess(JSONObject object) {}

                                    @Override
                                    public void onFailed(JSONObject jsonObject) {}
                                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This callback is always called in main thread.
     */
    public abstract static class APICallBack implements Callback<JSONObject> {

        /**
         * Called only when the body parsed and its result flag is true. An exception thrown here
         * is printed and swallowed, so onFailed never follows a success.
         */
        public abstract void onSuccess(JSONObject result);

        /**
         * Receives the server's own body when the result flag is false. For transport errors,
         * non-2xx statuses, null bodies and exceptions it receives HttpHelper's generic error
         * object instead.
         */
        public abstract void onFailed(JSONObject e);

        /**
         * Sends every local failure to onFailed with the same generic error object, so subclasses
         * deal with a single failure shape.
         */
        private void handleError() {
            onFailed(HttpHelper.handleJsonException());
        }

        @Override
        public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response) {
            // Any non-2xx status skips this block and falls through to handleError at the end.
            if (response.isSuccessful()) {
                try {
                    JSONObject body = response.body();
                    // A null body means JsonConvertFactory could not parse the response text.
                    if (body == null) {
                        handleError();
                        return;
                    }
                    // optBoolean yields false for a missing flag, so a body without it is treated
                    // as a failure and goes to onFailed.
                    if (body.optBoolean(HttpHelper.kResponseResult)) {
                        try {
                            onSuccess(body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Error code 3 marks an expired session. A local broadcast of
                        // HttpHelper.kActionSessionKeyExpired goes out first, and then onFailed
                        // still receives the body. optInt yields 0 when "error" is absent, so such
                        // bodies never broadcast. For example, a body with result false and error
                        // 3 but no email sends the broadcast without the email extra.
                        if (body.optInt("error") == 3) {
                            Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
                            // isNull is true both for a missing key and for JSON null, so the
                            // extra is left off in either case.
                            if (!body.isNull("email")) {
                                intent.putExtra("email", body.optString("email"));
                            }
                            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance())
                                    .sendBroadcast(intent);
                        }
                        onFailed(body);
                    }
                } catch (Exception e) {
                    // Exceptions raised while reading the body, broadcasting or running onFailed
                    // end up here as a generic failure.
                    handleError();
                }
                return;
            }
            handleError();
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Network errors, cancellation and IOExceptions from the converter all arrive here and
            // become the same generic failure.
            handleError();
        }
    }

    /**
     * Puts the current session key under ServerUrls.sessionKeyParam when one exists and leaves the
     * map untouched when there is none. The map is changed in place, so callers pass the exact map
     * they will send, whether it is a field map or, in a few methods, the query map.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> paramMap) {
        if (TextUtils.isEmpty(Account.getSessionKey())) {
            return;
        }
        if (paramMap == null) paramMap = new HashMap<>();
        paramMap.put(ServerUrls.sessionKeyParam, Account.getSessionKey());
    }

    /**
     * Turns each existing file into a form-data part named by its map key, with the file's own
     * name as the filename. Null or missing files are skipped, and null or empty input gives an
     * empty list.
     */
    private List<MultipartBody.Part> buildFileParts(Map<String, File> files) {
        List<MultipartBody.Part> all_files = new ArrayList<>();
        if (files != null && !files.isEmpty()) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                if (e.getValue() != null && e.getValue().exists()) {
                    File file = e.getValue();
                    MultipartBody.Part body =
                            MultipartBody.Part.createFormData(
                                    e.getKey(), file.getName(), fileToRequestBody(file));
                    all_files.add(body);
                }
            }
        }
        return all_files;
    }

    /**
     * Changes the builder only on API levels 16 through 20, where TLS 1.2 is not enabled on
     * sockets by default. On every other level the builder is returned unchanged.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // init with nulls uses the platform's default key managers, trust managers and
                // random source.
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                // The wrapper forces TLSv1.2 as the only enabled protocol on every socket this
                // client opens.
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                // OkHttp tries connection specs in list order: modern ciphers limited to TLS 1.2
                // first, then the compatible TLS spec, then cleartext for plain http URLs.
                ConnectionSpec cs =
                        new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                .tlsVersions(TlsVersion.TLS_1_2)
                                .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // On failure the builder is still returned with whatever was set before the
                // exception, and the request path relies on platform defaults for the rest.
                exc.printStackTrace();
                Logger2.logErrorWithThrowable("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    /**
     * Returns null for a null or empty method name; otherwise the common query map with _method
     * added. For example, "abc" gives the four common entries plus _method=abc.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        HashMap<String, String> query_map = getQueryMap();
        query_map.put("_method", methodName);
        return query_map;
    }

    /**
     * Builds a fresh map on each call, so callers may add to it freely. _screen is the simple
     * class name of the latest activity reported by FBYActivity, or the literal text "null" when
     * there is none.
     */
    public static HashMap<String, String> getQueryMap() {
        HashMap<String, String> query_map = new HashMap<>();
        query_map.put("_device", ServerUrls.getInstallID());
        query_map.put("_app", ServerUrls.getClientID());
        query_map.put("_full_version", ServerUrls.getVersionCode());
        Activity activity = FBYActivity.getLastPossibleActivity();
        if (activity != null) {
            query_map.put("_screen", activity.getClass().getSimpleName());
        } else {
            query_map.put("_screen", "null");
        }
        return query_map;
    }

    /**
     * Returns the eagerly built singleton, which exists as soon as the class has initialized.
     */
    public static FreePrintsAPI getsInstance() {
        return instance;
    }

    /**
     * The invite code and invite link are sent only when non-empty; the other fields are sent as
     * given.
     */
    public void accountCreate(
            String firstName,
            String lastName,
            String email,
            String password,
            String inviteCode,
            String inviteLink,
            APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlAccountCreate());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("first_name", firstName);
        field_map.put("last_name", lastName);
        field_map.put("email", email);
        field_map.put("password", password);
        if (!TextUtils.isEmpty(inviteCode)) {
            field_map.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            field_map.put("invite_link", inviteLink);
        }

        postRequest(query_map, field_map, callback);
    }

    /**
     * Sends the credentials together with any existing session key; the outcome arrives through
     * the callback.
     */
    public void accountVerify(String email, String password, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlAccountVerify());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("email", email);
        field_map.put("password", password);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Posts the email under the bonus-history method, plus the session key when one is set.
     */
    public void bonusHistory(String email, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlBonusHistory());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("email", email);

        postRequest(query_map, field_map, callback);
    }

    /**
     * The msg field is added only when additional_msg is non-empty; the order ID and reason are
     * always put.
     */
    public void cancelOrder(
            String orderID, String reason, String additional_msg, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlCancelOrder());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("orderID", orderID);
        field_map.put("reason", reason);
        if (!TextUtils.isEmpty(additional_msg)) field_map.put("msg", additional_msg);

        postRequest(query_map, field_map, callback);
    }

    /**
     * All name, password and phone fields are put as given, and only invite_code is conditional on
     * being non-empty.
     */
    public void changeInfo(
            String email,
            String oldPassword,
            String newPassword,
            String firstName,
            String lastName,
            String phone,
            String invitedCode,
            APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlChangeInfo());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        field_map.put("email", email);
        field_map.put("oldPassword", oldPassword);
        field_map.put("newPassword", newPassword);
        field_map.put("first_name", firstName);
        field_map.put("last_name", lastName);
        field_map.put("phone", phone);

        if (!TextUtils.isEmpty(invitedCode)) {
            field_map.put("invite_code", invitedCode);
        }

        postRequest(query_map, field_map, callback);
    }

    /**
     * Posts the cart ID under the check-order method.
     */
    public void checkOrder(String cartId, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlCheckOrder());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("cart_id", cartId);

        postRequest(query_map, field_map, callback);
    }

    /**
     * The maps must be non-null because postMethodWithFiles writes the upsell source and session
     * key into field_map.
     */
    public void checkout(
            HashMap<String, String> field_map, HashMap<String, File> fields, APICallBack callback) {
        postMethodWithFiles((ServerUrls.urlCheckout()), field_map, fields, callback);
    }

    /**
     * Same path as checkout, under the upsell checkout method name.
     */
    public void checkoutUpsell(
            HashMap<String, String> field_map, HashMap<String, File> fields, APICallBack callback) {
        postMethodWithFiles((ServerUrls.urlCheckoutUpsell()), field_map, fields, callback);
    }

    /**
     * Sent through uploadWithFallback, so attached files go with the form and the Retrofit retry
     * applies.
     */
    public void createFeedback(
            String category,
            String about,
            String desc,
            String subject,
            String priority,
            String specificOrderId,
            String recentOrder,
            String specific_order,
            HashMap<String, File> fields,
            APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlCreateFeedback());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        // The requester field carries the category argument.
        field_map.put("requester", category);
        field_map.put("email", about); // email address
        // The account is the signed-in email, or "" when none; "" values are dropped by both
        // upload paths, so a signed-out user sends no account field.
        field_map.put("account", Account.getEmail() == null ? "" : Account.getEmail());
        field_map.put("desc", desc);
        // The region is the language code from RegionConfig.
        field_map.put("region", RegionConfig.getLanguageCode());
        field_map.put("subject", subject == null ? "" : subject);
        field_map.put("priority", priority == null ? "" : priority);
        // An empty order ID becomes "", which the upload then drops.
        field_map.put("orderID", !TextUtils.isEmpty(specificOrderId) ? specificOrderId : "");
        // specificOrder is sent only when the argument is non-null and non-empty.
        if (specific_order != null && !specific_order.isEmpty())
            field_map.put("specificOrder", specific_order);
        // The platform field carries the recentOrder argument.
        field_map.put("platform", recentOrder);
        field_map.put("client", ServerUrls.getClientID());
        // Unlike checkout, no upsell source is added on this path.
        uploadWithFallback(query_map, field_map, fields, callback);
    }

    /**
     * ab_test_ui_group is added only when non-empty; the session key follows.
     */
    public void customerTypeInviteAndEarn(String abTestUIGroup, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlCustomerTypeInviteAndEarn());
        HashMap<String, String> field_map = new HashMap<>();
        if (!TextUtils.isEmpty(abTestUIGroup)) {
            field_map.put("ab_test_ui_group", abTestUIGroup);
        }
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * The perk ID is sent as text, or as an empty string when negative.
     */
    public void customerViewed(int perkID, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlCustomerViewed());

        HashMap<String, String> field_map = new HashMap<>();
        // The conditional mixes int and String, so String.valueOf takes an Object: 5 gives "5",
        // and -1 gives "".
        field_map.put("perk_id", String.valueOf(perkID >= 0 ? perkID : ""));
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Sends the address id under the delete-address method.
     */
    public void deleteAddressUrl(String id, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.deleteAddressUrl());
        HashMap<String, String> field_map = new HashMap<>();
        addSessionKeyIfHave(field_map);
        field_map.put("id", id);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Posts under the price-table method name with no field other than the session key.
     */
    public void developerPreferences(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetPriceTable());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Sends the response channel and task ID for payload-protection feedback.
     */
    public void feedbackPayloadProtection(
            String responseVia, String taskID, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlPayloadProtectionFeedback());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("response_via", responseVia);
        field_map.put("task_id", taskID);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Posts the email under the password-reset method.
     */
    public void forgetPasword(String email, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlForgetPasword());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("email", email);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Any current session key is sent alongside the from and key pair.
     */
    public void generateSessionKey(String from, String key, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGenerateSessionKey());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("from", from);
        field_map.put("key", key);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Only the session key is sent; the account info comes back in the callback.
     */
    public void getAccountInfo(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetAccountInfo());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * The country field is filled from RegionConfig's language code.
     */
    public void getAddressUrl(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.getAddressUrl());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("country", RegionConfig.getLanguageCode());
        postRequest(query_map, field_map, callback);
    }

    /**
     * Blocking call through postSync; include_album is always "0", and from and limit page the
     * results.
     */
    public JSONObject getAlbumInfo(String album_id, String from, String limit) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetAlbumInfo());

        HashMap<String, String> field_map = new HashMap<>();

        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("album_id", album_id);
        field_map.put("include_album", "0");
        field_map.put("from", from);
        field_map.put("limit", limit);

        return postSync(query_map, field_map);
    }

    /**
     * Blocking, paged album list; from and limit are passed as given.
     */
    public JSONObject getAlbumList(String from, String limit) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetAlbumList());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        field_map.put("from", from);
        field_map.put("limit", limit);

        return postSync(query_map, field_map);
    }

    /**
     * The argument is sent under campaign_id.
     */
    public void getAllocteAB(String email, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlAllocateAB());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("campaign_id", email);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Only the session key is sent.
     */
    public void getBtToken(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetBtToken());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Requests the given URL through the 600-second service. The callback goes to enqueue
     * unchanged, without the null replacement that postRequest uses, and no common query map is
     * added.
     */
    public void getContentFromUrl(String url, APICallBack callback) {
        Call<JSONObject> call = uploadService.getContentFromUrl(url);
        if (call != null) {
            call.enqueue(callback);
        }
    }

    /**
     * Only the session key is sent to the holiday-card price-table method.
     */
    public void getHCPriceTable(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlHCPriceTable());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Only the session key is sent.
     */
    public void getLockedAndEarned(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetLockedAndEarned());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * upsellType is the text form of the object returned by AorBTestHelper, read at call time.
     */
    public void getMyDealsList(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetMyDealsList());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put(
                "upsellType", AorBTestHelper.getInstance().getUpsellTypeJsonObject().toJSONString());
        postRequest(query_map, field_map, callback);
    }

    /**
     * Uses the fallback upload so that an image can be attached. The upsell source follows the
     * same rule as checkout, with the deeplink value winning when both checks hold.
     */
    public void getPrice(String email, String newimgpath, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetPrice());

        HashMap<String, String> field_map = new HashMap<>();
        field_map.put("email", email);
        UpsellSource from = UpsellManager.getInstance().getUpsellFrom();
        if (UpsellSource.isFromDrawer(from)) field_map.put("source", "drawer");
        if (UpsellSource.isFromDeeplink(from)) field_map.put("source", "pcu_deeplink");
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        HashMap<String, File> fields = new HashMap<>();

        // The image is attached under Filedata only when the path is non-null and the file exists;
        // otherwise the price request goes out with no file.
        if (newimgpath != null) {
            File file = new File(newimgpath);
            if (file.exists()) {
                fields.put(fileDataFieldName, file);
            }
        }

        uploadWithFallback(query_map, field_map, fields, callback);
    }

    /**
     * The code is sent under target.
     */
    public void inviteAndEarn(String email, String code, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlInviteAndEarn());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("email", email);
        field_map.put("target", code);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Blocking variant of inviteAndEarn on the 30-second service. Any exception or a missing call
     * returns HttpHelper's generic error object, while a non-2xx response returns null from
     * body().
     */
    public JSONObject inviteAndEarnSync(String email, String code) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlInviteAndEarn());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("email", email);
        field_map.put("target", code);

        Call<JSONObject> call;
        try {
            call = service.postRequest(query_map, field_map);
            if (call != null) {
                retrofit2.Response<JSONObject> response = call.execute();
                return response.body();
            }
        } catch (Exception e) {
        }
        return HttpHelper.handleJsonException();
    }

    /**
     * ab_test_ui_group is added only when non-empty, before the session key.
     */
    public void inviteAndEarnViewed(String abTestUIGroup, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlInviteAndEarnViewed());
        HashMap<String, String> field_map = new HashMap<>();
        if (!TextUtils.isEmpty(abTestUIGroup)) {
            field_map.put("ab_test_ui_group", abTestUIGroup);
        }
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Uses the account-create method; the Facebook id and token fields carry the social login, and
     * null names or email are sent as "".
     */
    public void loginUsingFacebookToken(
            String firstName,
            String lastName,
            String email,
            String id,
            String inviteCode,
            String inviteLink,
            APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlAccountCreate());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        String token = "";
        try {
            // With no Facebook login, getCurrentAccessToken returns null; the resulting exception
            // is caught and the token stays "".
            token = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        field_map.put("first_name", firstName == null ? "" : firstName);
        field_map.put("last_name", lastName == null ? "" : lastName);
        field_map.put("email", email == null ? "" : email);
        field_map.put("facebook_id", id == null ? "" : id);
        field_map.put("facebook_token", token);
        if (!TextUtils.isEmpty(inviteCode)) {
            field_map.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            field_map.put("invite_link", inviteLink);
        }

        postRequest(query_map, field_map, callback);
    }

    /**
     * Also uses the account-create method, with google_token carrying the ID token exactly as
     * given.
     */
    public void loginUsingGoogleToken(
            String firstName,
            String lastName,
            String email,
            String idToken,
            String inviteCode,
            String inviteLink,
            APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlAccountCreate());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("first_name", firstName == null ? "" : firstName);
        field_map.put("last_name", lastName == null ? "" : lastName);
        field_map.put("email", email == null ? "" : email);
        field_map.put("google_token", idToken);
        if (!TextUtils.isEmpty(inviteCode)) {
            field_map.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            field_map.put("invite_link", inviteLink);
        }

        postRequest(query_map, field_map, callback);
    }

    /**
     * Only the session key is sent.
     */
    public void logout(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlLogout());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Sends the original order ID and, when the upsell came from the drawer or a deeplink, the
     * matching source value.
     */
    public void noUpsellCheckout(String orig_order, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlNoUpsell());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("orig_order", orig_order);
        UpsellSource from = UpsellManager.getInstance().getUpsellFrom();
        if (UpsellSource.isFromDrawer(from)) field_map.put("source", "drawer");
        if (UpsellSource.isFromDeeplink(from)) field_map.put("source", "pcu_deeplink");
        postRequest(query_map, field_map, callback);
    }

    /**
     * Only the session key is sent.
     */
    public void openSignUp(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlOpenSignUp());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Posts the email under the order-history method.
     */
    public void orderHistory(String email, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlOrderHistory());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("email", email);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Posts the order ID under the order-info method.
     */
    public void orderInfo(String orderId, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlOrder());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("orderID", orderId);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Sends the promo and its URL under the overlay-displayed method.
     */
    public void promoOverlayDisplayed(String promo, String url, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.promoOverlayDisplayedUrl());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("promo", promo);
        field_map.put("url", url);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Unlike customerViewed, any int is sent as is, so -1 gives "-1".
     */
    public void redeemReward(int perkID, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlRedeemReward());

        HashMap<String, String> field_map = new HashMap<>();
        field_map.put("perk_id", String.valueOf(perkID));
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Blocking call that registers the device.
     */
    public JSONObject registerDeviceSync(boolean is_first_launch, String campaign_code) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlRegisterDevice());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        // The launch flag is sent as "1" or "0", and customer_code only when a campaign code is
        // present.
        field_map.put("first_launch", is_first_launch ? "1" : "0");
        if (!TextUtils.isEmpty(campaign_code)) {
            field_map.put("customer_code", campaign_code);
        }
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(PurpleRainApp.getLastInstance());
        // Reflects whether the user has enabled the app's notifications at the moment of the call.
        boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
        field_map.put("push_notif_onoff", areNotificationsEnabled ? "on" : "off");
        return postSync(query_map, field_map);
    }

    /**
     * Posts the Facebook user ID as facebookID.
     */
    public void registerFacebookId(String fbuid, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlRegisterFacebookId());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("facebookID", fbuid);

        postRequest(query_map, field_map, callback);
    }

    /**
     * The bundle name goes out as from.
     */
    public void registerModule(String bundleName, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlRegisterModule());

        HashMap<String, String> field_map = new HashMap<>();
        field_map.put("from", bundleName);
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * cleanup_device_id is sent only when non-empty; the token, push type and launch flag are
     * always put.
     */
    public void registerPushToken(
            String token,
            String pushType,
            boolean is_first_launch,
            String cleanup_device_id,
            APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlRegisterPushToken());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("pushToken", token);
        field_map.put("pushType", pushType);
        field_map.put("first_launch", is_first_launch ? "1" : "0");

        if (!TextUtils.isEmpty(cleanup_device_id)) {
            field_map.put("cleanup_device_id", cleanup_device_id);
        }
        postRequest(query_map, field_map, callback);
    }

    /**
     * The session key is put into the query map instead of a field map, and the form fields are
     * left empty.
     */
    public void registerSnapfish(APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlRegisterSnapfish());
        FreePrintsAPI.addSessionKeyIfHave(queryMap);
        postRequest(queryMap, new HashMap<>(), callback);
    }

    /**
     * Sends the social type and token.
     */
    public void registerSocialToken(String socialType, String token, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlRegisterSocialToken());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("social_type", socialType);
        field_map.put("token", token);
        postRequest(query_map, field_map, callback);
    }

    /**
     * cartVersion comes from Cart.versionString, so the server knows which cart format the app
     * uses.
     */
    public void reorderInfo(String orderID, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlReorder());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("orderID", orderID);
        fieldMap.put("cartVersion", Cart.versionString);
        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Posts the email under the resend-verification method.
     */
    public void resendEmailVerification(String email, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlResendEmailVerification());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * The caller's map is sent as the form and gets the session key added in place.
     */
    public void saveAddressUrl(HashMap<String, String> fieldMap, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.saveAddressUrl());
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Sends the order ID and new address ID.
     */
    public void selfServiceChangeOrderAddress(
            String orderID, String newAddressID, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlSelfServiceChangeOrderAddress());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("orderID", orderID);
        fieldMap.put("addressID", newAddressID);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * The source field carries the shipping code, and the option IDs go through
     * postRequestWithOptionIds.
     */
    public void selfServiceReprint(
            String orderID,
            ArrayList<String> optionIds,
            String address_id,
            String shipping_code,
            APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlSelfServiceReprint());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("orderID", orderID);
        field_map.put("addressID", address_id);
        field_map.put("source", shipping_code);

        postRequestWithOptionIds(query_map, field_map, optionIds, callback);
    }

    /**
     * Blocking call; the caller's params map gets the session key added and is sent as the form.
     */
    public JSONObject serverUpload(HashMap<String, String> params) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlServerUpload());
        FreePrintsAPI.addSessionKeyIfHave(params);

        return postSync(query_map, params);
    }

    /**
     * Sends the A/B group, the action and the cart ID.
     */
    public void trackAddressVerificationAB(
            String ab, String update_or_verify, String cartID, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlTrackAddressVerificationAB());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("ab", ab);
        fieldMap.put("update_or_verify", update_or_verify);
        fieldMap.put("cart_id", cartID);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * The numeric arguments are sent as decimal text, for example 2 as "2".
     */
    public void trackCreditCard(
            String cartID, int userAction, int fail_type, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlTrackingInvalidCard());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        field_map.put("cart_id", cartID);
        field_map.put("act_ret", String.valueOf(userAction));
        field_map.put("fail_type", String.valueOf(fail_type));

        postRequest(query_map, field_map, callback);
    }

    /**
     * Posts to the market-collect method with event deeplink_detected; deeplink and
     * deeplink_source are sent only when non-empty.
     */
    public void trackDeeplinkDetected(
            String deeplink, String campaign_value, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        field_map.put("event", "deeplink_detected");
        if (!TextUtils.isEmpty(deeplink)) field_map.put("deeplink", deeplink);
        if (!TextUtils.isEmpty(campaign_value))
            field_map.put("deeplink_source", campaign_value);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Event deeplink_url_displayed; empty values are left out.
     */
    public void trackDeeplinkUrlDisplayed(
            String deeplink, String deeplink_url, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        field_map.put("event", "deeplink_url_displayed");
        if (!TextUtils.isEmpty(deeplink)) field_map.put("deeplink", deeplink);
        if (!TextUtils.isEmpty(deeplink_url))
            field_map.put("parsed_deeplink_url", deeplink_url);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Sends the partner name and URL.
     */
    public void trackDrawerPartnerClick(
            String partnerName, String partnerUrl, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlTrackDrawerPartnerClick());
        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("partner_name", partnerName);
        fieldMap.put("partner_url", partnerUrl);
        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * partners must be non-null; it is sent as its JSON array text.
     */
    public void trackDrawerPartnerImpression(JSONArray partners, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlTrackDrawerPartnerImpression());
        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("partners", partners.toString());
        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * utm_link is added only when DeepLinkManager has a non-empty campaign value.
     */
    public void trackGetSelectPhotoNumbers(
            int newValue, String screen_name, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGetSelectPhotoNumbers());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        if (!TextUtils.isEmpty(DeepLinkManager.sharedController().getCampainValue())) {
            field_map.put(
                    "utm_link", DeepLinkManager.sharedController().getCampainValue());
        }
        field_map.put("photo_quantity", String.valueOf(newValue));
        field_map.put("screen_name", screen_name);

        postRequest(query_map, field_map, callback);
    }

    /**
     * source must be non-null; its enum constant name is sent as the source value.
     */
    public void trackHolidayCard(
            String holiday_id, CardCacheManager.SOURCE source, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlHolidayCardViewTracking());
        HashMap<String, String> field_map = new HashMap<>();
        field_map.put("holiday_id", holiday_id);
        field_map.put("source", source.name());
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Event track, with the screen's value from MarketCollectScreen.
     */
    public void trackMarketCollectScreen(
            String cartID, MarketCollectScreen screen, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", "track");
        fieldMap.put("cart_id", cartID);
        fieldMap.put("screen_id", screen.getValue());

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Reports a cart ID change to market-collect. When the session has ended, it uses the key
     * saved under expired_sessionkey, and it removes that saved key once used, so each saved key
     * is sent only once.
     */
    public void trackMarketCollectScreen(
            String oldID, String newID, CartChangeReason reason, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> fieldMap = new HashMap<>();
        // Logout with no current session: the saved key takes the session key's place. With
        // nothing saved, the method returns without sending anything.
        if ((TextUtils.isEmpty(Account.getSessionKey()))
                && (reason == CartChangeReason.REASON_FP_LOGOUT)) {
            String sessionKey =
                    AppPreferences.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(sessionKey)) {
                Logger2.logDebug("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            fieldMap.put(ServerUrls.sessionKeyParam, sessionKey);
            AppPreferences.instance().remove("expired_sessionkey");
        } else {
            FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        }
        fieldMap.put("event", "change_cart_id");
        fieldMap.put("old_cart_id", oldID);
        fieldMap.put("cart_id", newID);
        fieldMap.put("change_cart_reason", reason.getValue());
        // Session expiry with no current session: the saved key goes out as old_sessionkey and is
        // then removed. With nothing saved, the event is logged but not sent. Every other case is
        // sent as built.
        if ((TextUtils.isEmpty(Account.getSessionKey()))
                && (reason == CartChangeReason.REASON_SESSIONEXPIRED)) {
            String sessionKey =
                    AppPreferences.instance().getString("expired_sessionkey", null);
            if (!TextUtils.isEmpty(sessionKey)) {
                fieldMap.put("old_sessionkey", sessionKey);
                AppPreferences.instance().remove("expired_sessionkey");
                postRequest(queryMap, fieldMap, callback);
            } else {
                Logger2.logDebug("", "trackMarketCollectScreen Reason--->sessionKey is null!");
            }
        } else {
            postRequest(queryMap, fieldMap, callback);
        }
    }

    /**
     * Event normal_po_displayed; the code and URL are sent only when non-empty.
     */
    public void trackNormalPoDisplayed(String code, String url, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);

        fieldMap.put("event", "normal_po_displayed");
        if (!TextUtils.isEmpty(code)) fieldMap.put("po_code", code);
        if (!TextUtils.isEmpty(url)) fieldMap.put("po_url", url);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Event po_blocked_by_deeplink; the deeplink URL goes out under po_url.
     */
    public void trackPoBlockedByDeeplink(
            String deeplink, String deeplink_url, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);

        field_map.put("event", "po_blocked_by_deeplink");
        if (!TextUtils.isEmpty(deeplink)) field_map.put("deeplink", deeplink);
        if (!TextUtils.isEmpty(deeplink_url)) field_map.put("po_url", deeplink_url);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Sends the promo code under the deeplink open-time method.
     */
    public void trackingDeeplinkOpentime(String promoCode, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlTrackingDeeplinkOpentime());
        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("promo_code", promoCode);
        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Sends choice_type under the PBPCU choice method.
     */
    public void updatePBPCUChoice(String choice_type, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlUpdatePBPCUChoice());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("choice_type", choice_type);

        postRequest(query_map, field_map, callback);
    }

    /**
     * The caller's params map gets the session key added in place and is sent as the form.
     */
    public void updatePCUChoice(HashMap<String, String> params, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlUpdatePCUChoice());
        FreePrintsAPI.addSessionKeyIfHave(params);
        postRequest(query_map, params, callback);
    }

    /**
     * Sends choice_type under the PTPCU choice method.
     */
    public void updatePTCUChoice(String choice_type, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlUpdatePTPCUChoice());

        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("choice_type", choice_type);

        postRequest(query_map, field_map, callback);
    }

    /**
     * Goes straight to postUpload, with no MultipartUploader first attempt. The session key
     * travels in the query map, and the form map is empty.
     */
    public void uploadAvatar(String filename, String md5, File image, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlUploadAvatar());

        FreePrintsAPI.addSessionKeyIfHave(query_map);

        // The MultipartBody is built only to obtain its parts, which postUpload then reassembles
        // into its own multipart request.
        MultipartBody requestBody =
                new MultipartBody.Builder()
                        .addFormDataPart("fileSize", String.valueOf(image.length() + ""))
                        .addFormDataPart("fileMD5", md5)
                        .addFormDataPart(
                                "fileData",
                                filename,
                                RequestBody.create(MediaType.parse("image/jpeg"), image))
                        .build();

        List<MultipartBody.Part> fields = requestBody.parts();
        postUpload(query_map, new HashMap<>(), fields, callback);
    }

    /**
     * Posts the email under the Facebook email method.
     */
    public void uploadFacebookEmailUrl(String email, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.uploadFacebookEmailUrl());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Posts the email under the Google email method.
     */
    public void uploadGoogleEmailUrl(String email, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.uploadGoogleEmailUrl());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Sends the cart ID under the cart start-over method.
     */
    public void urlCartStartOver(String cartID, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlCartStartOver());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("cart_id", cartID);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * Only the session key is sent.
     */
    public void urlGPSBounds(APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlGPSBounds());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        postRequest(query_map, field_map, callback);
    }

    /**
     * Blocking call; the caller's params map gets the session key added in place.
     */
    public JSONObject urlHCTemplate(HashMap<String, String> params) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlHCTemplate());
        FreePrintsAPI.addSessionKeyIfHave(params);

        return postSync(query_map, params);
    }

    /**
     * The mug type is sent under type.
     */
    public void urlTrackMugs(String pcuMugType, APICallBack callback) {
        HashMap<String, String> queryMap =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlTrackMugs());

        HashMap<String, String> fieldMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("type", pcuMugType);

        postRequest(queryMap, fieldMap, callback);
    }

    /**
     * orig_order comes from UpsellManager at call time, and photobook_pcu_type is added only when
     * non-empty.
     */
    public void urlTrackMyDeals(
            String upsellType, String photobookPcuType, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlTrackMyDeals());
        HashMap<String, String> field_map = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        field_map.put("orig_order", UpsellManager.getInstance().getOriginalOrderId());
        field_map.put("upsell_type", upsellType);
        if (!TextUtils.isEmpty(photobookPcuType)) {
            field_map.put("photobook_pcu_type", photobookPcuType);
        }
        UpsellSource from = UpsellManager.getInstance().getUpsellFrom();
        // source is always sent here. The drawer check comes first, so drawer wins if both checks
        // hold, and "mydeals" is the default.
        field_map.put(
                "source",
                (UpsellSource.isFromDrawer(from))
                        ? "drawer"
                        : (UpsellSource.isFromDeeplink(from)) ? "pcu_deeplink" : "mydeals");
        postRequest(query_map, field_map, callback);
    }

    /**
     * field_map must be non-null because the session key and upsell source are written into it.
     * Files go through the fallback upload.
     */
    public void urlUpdateCart(
            HashMap<String, String> field_map, HashMap<String, File> fields, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlUpdateCart());
        FreePrintsAPI.addSessionKeyIfHave(field_map);
        UpsellSource from = UpsellManager.getInstance().getUpsellFrom();
        if (UpsellSource.isFromDrawer(from)) field_map.put("source", "drawer");
        if (UpsellSource.isFromDeeplink(from)) field_map.put("source", "pcu_deeplink");
        uploadWithFallback(query_map, field_map, fields, callback);
    }

    /**
     * The caller's params map gets the session key added in place and is sent as the form.
     */
    public void writeSmartystreetsLog(HashMap<String, String> params, APICallBack callback) {
        HashMap<String, String> query_map =
                FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlWriteSmartystreetsLog());
        FreePrintsAPI.addSessionKeyIfHave(params);
        postRequest(query_map, params, callback);
    }

    /**
     * Ignores the requested type, so the response of every service method, for both services, is
     * parsed as a JSONObject.
     */
    public static class JsonConvertFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, JSONObject> responseBodyConverter(
                Type type, Annotation[] annotations, Retrofit retrofit) {
            return new Converter<ResponseBody, JSONObject>() {
                @Override
                public JSONObject convert(ResponseBody value) throws IOException {
                    try {
                        // string() reads the whole body into memory and closes it; an IOException
                        // from that read reaches Retrofit as a failed call.
                        JSONObject j = new JSONObject(value.string());
                        return j;
                    } catch (JSONException e) {
                        ErrorReporter.error(e.getLocalizedMessage());
                        // A null result makes APICallBack report a generic failure and makes
                        // postSync return null.
                        return null;
                    }
                }
            };
        }
    }

    /**
     * SSLSocketFactory that delegates all socket creation to another factory and then restricts
     * each SSL socket to TLS 1.2.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {
        /**
         * Replaces the socket's enabled list, so older protocol versions are turned off on patched
         * sockets.
         */
        private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

        /**
         * The factory from the TLSv1.2 SSLContext; it does the actual socket creation.
         */
        final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suite queries pass straight through; only the protocol list is changed.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            // Layered socket over an existing connection, for example a tunnel through a proxy;
            // patched like the others.
            return patch(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(
                String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(
                InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Only SSLSocket instances are changed; any other socket is returned as it is.
         */
        private Socket patch(Socket s) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
            }
            return s;
        }
    }
}
