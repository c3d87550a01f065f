/*
 * Singleton that sends FreePrints API calls through two Retrofit services. Both are built on
 * OkHttp clients that add a User-Agent header but use different timeouts. Short form posts (price,
 * text rendering, cart) are enqueued on the 30-second service. serverUpload blocks on the
 * 300-second service. Checkout first uploads its fields and files with MultipartUploader on a
 * background task; if that result is missing or not successful, it sends the same data once more
 * as a Retrofit multipart call on the long-timeout service. Every public call builds a method-name
 * query map and adds the session key to the form data. APICallBack objects are passed straight to
 * Retrofit's enqueue.
 */
package com.alnoro.freeprints.utilities.networking;

import android.text.TextUtils;

import com.network.interceptors.AppContextInterceptor;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.AsyncTaskExecutor;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.api.ServerUrls;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.CardCacheManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;

public class FreePrintsRequestSender {
    /**
     * Created eagerly when the class is first used, so the constructor calls
     * PurpleRainApp.getLastInstance() at that moment and the application instance must already
     * exist.
     */
    private static FreePrintsRequestSender instance = new FreePrintsRequestSender();
    private static String fileDataFieldName = "Filedata";

    private IFreePrintsService service;// short timeout 30s, used for short requests
    private IFreePrintsService longTimeoutService; // long timeout 300s, used for uploads and synchronous requests

    public static FreePrintsRequestSender getInstance() {
        return instance;
    }

    private FreePrintsRequestSender(){
        // One interceptor instance is shared by both clients, so every request carries the
        // app-version User-Agent.
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                request = request.newBuilder().addHeader("User-Agent", "FREEPRINT Android/" + HttpHelper.getVersionName()).build();
                return chain.proceed(request);
            }
        };
        // short timeout 30s, used for short requests
        OkHttpClient client = FreePrintsAPI.enableTls12OnPreLollipop(new OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .addInterceptor(new AppContextInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS))
                .build();
        service = buildService(client);

        // long timeout 300s, used for uploads and synchronous requests
        client = FreePrintsAPI.enableTls12OnPreLollipop(new OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .addInterceptor(new AppContextInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS))
                .build();
        longTimeoutService = buildService(client);
    }

    /**
     * Both services share the same JSON converter and base URL; they differ only in the client
     * passed in.
     */
    private IFreePrintsService buildService(OkHttpClient client) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(new FreePrintsAPI.JsonConvertFactory())
                .client(client)
                .baseUrl(ServerUrls.urlServer(true))
                .build();
        return retrofit.create(IFreePrintsService.class);
    }

    /**
     * Drops entries whose key or value is empty, so a field set to "" is not sent at all; a null
     * or empty map gives an empty map.
     */
    private HashMap<String, RequestBody> toRequestBodies(Map<String, String> formData) {
        HashMap<String, RequestBody> params = new HashMap<>();
        if (formData != null && !formData.isEmpty()) {
            for(Map.Entry<String, String> pair : formData.entrySet()) {
                if (!TextUtils.isEmpty(pair.getKey()) && !TextUtils.isEmpty(pair.getValue())) {
                    params.put(pair.getKey(), FreePrintsAPI.stringToRequestBody(pair.getValue()));
                }
            }
        }
        return params;
    }

    /**
     * Blocks the calling thread for up to the long timeouts. It returns Retrofit's body, which is
     * null for a non-2xx response. An IOException is reported and replaced with
     * HttpHelper.handleJsonException(), and a null call gives null.
     */
    private JSONObject postRequestSync(HashMap<String, String> queryMap, HashMap<String, String> formDataMap) {
        try {
            Call<JSONObject> call = longTimeoutService.postRequestSync(queryMap, formDataMap);
            if (call != null) {
                retrofit2.Response<JSONObject> response = call.execute();
                return response.body();
            }
        } catch (IOException e) {
            ErrorReporter.error(e.getLocalizedMessage());
            return HttpHelper.handleJsonException();
        }
        return null;
    }

    public void checkout(HashMap<String, String> formDataMap, HashMap<String, File> fileDataMap, final FreePrintsAPI.APICallBack callback) {
        final String method = ServerUrls.urlCheckout();
        postWithFiles(method, formDataMap, fileDataMap, callback);
    }

    /**
     * Synchronous, so it must run off the main thread, where Android forbids network calls.
     */
    public JSONObject serverUpload(HashMap<String, String> formDataMap) {
        final String method = ServerUrls.urlUploadRemote();

        final HashMap<String, String> queryMap = FreePrintsAPI.getMethodNameQueryMap(method);
        FreePrintsAPI.addSessionKeyIfHave(formDataMap);
        return postRequestSync(queryMap, formDataMap);
    }

    /**
     * Changes the caller's formDataMap: it adds the session key and, when CardCacheManager has a
     * source, a "source" field holding the enum name.
     */
    private void postWithFiles(final String method, final HashMap<String, String> formDataMap, final HashMap<String, File> fileDataMap, final FreePrintsAPI.APICallBack callback) {
        final HashMap<String, String> queryMap = FreePrintsAPI.getMethodNameQueryMap(method);
        FreePrintsAPI.addSessionKeyIfHave(formDataMap);
        if (CardCacheManager.getInstance().getSource() != null) {
            formDataMap.put("source", CardCacheManager.getInstance().getSource().name());
        }

        uploadViaUrlConnection(queryMap, formDataMap, fileDataMap, callback);
    }

    /**
     * Exceptions thrown while creating or enqueuing the call are printed and swallowed without
     * invoking the callback.
     */
    private void enqueuePost(HashMap<String, String> queryMap, HashMap<String, String> formDataMap, FreePrintsAPI.APICallBack callback) {
        try {
            Call<JSONObject> call = service.postRequest(queryMap, formDataMap);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the upload on AsyncTaskExecutor and hands the outcome back on the main thread through
     * postInMainQuery.
     */
    private void uploadViaUrlConnection(final HashMap<String, String> queryMap, final HashMap<String, String> formDataMap, final HashMap<String, File> fileDataMap, final FreePrintsAPI.APICallBack callback) {
        AsyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject respJson = null;
                // HttpURLConnection needs a full URL, so it is built from the same query map that
                // the Retrofit path uses.
                String method = ServerUrls.urlMethod(queryMap);
                try {
                    MultipartUploader multipartUploader = new MultipartUploader(method, null);
                    FreePrintsAPI.addSessionKeyIfHave(formDataMap);
                    // Uses the same filter as toRequestBodies: fields with an empty key or value
                    // are skipped.
                    if (formDataMap != null && !formDataMap.isEmpty()) {
                        for(Map.Entry<String, String> pair : formDataMap.entrySet()) {
                            if (!TextUtils.isEmpty(pair.getKey()) && !TextUtils.isEmpty(pair.getValue())) {
                                multipartUploader.addFormField(pair.getKey(), pair.getValue());
                            }
                        }
                    }
                    if (fileDataMap != null && !fileDataMap.isEmpty()) {
                        for(Map.Entry<String, File> pair : fileDataMap.entrySet()) {
                            // Null or missing files are skipped, so the request can still go out
                            // without them.
                            if (pair.getValue() != null && pair.getValue().exists()) {
                                multipartUploader.addFilePart(pair.getKey(), pair.getValue());
                            }
                        }
                    }
                    // finish throws for any status other than 200, which lands in the outer catch
                    // below.
                    String result = multipartUploader.finish();
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            respJson = new JSONObject(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty body and unparseable JSON are both replaced by the
                    // handleJsonException object.
                    if (respJson == null) {
                        respJson = HttpHelper.handleJsonException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    respJson = HttpHelper.handleJsonException();
                }

                final JSONObject result = respJson;
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        // Success means the kResponseResult flag in the JSON is true. Anything
                        // else triggers exactly one Retrofit retry with the same fields and files
                        // on the long-timeout service, and that retry's outcome goes straight to
                        // the callback.
                        if (result != null && result.optBoolean(HttpHelper.kResponseResult)) {
                            callback.onSuccess(result);
                        } else {
                            Logger2.logError("FreePrintsHolidayAPI", "urlconnection upload failed, retry upload using Retrofit");
                            enqueueUpload(queryMap, toRequestBodies(formDataMap), toMultipartParts(fileDataMap), callback);
                        }
                    }
                });
            }
        });
    }

    private void enqueueUpload(HashMap<String, String> queryMap, HashMap<String, RequestBody> formDataMap, List<MultipartBody.Part> fileParts, FreePrintsAPI.APICallBack callback) {
        try {
            Call<JSONObject> call = longTimeoutService.postRequestUpload(queryMap, formDataMap, fileParts);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each part uses the map key as the field name and the file's own name as the filename; null
     * or missing files are left out.
     */
    private List<MultipartBody.Part> toMultipartParts(Map<String, File> fileDataMap) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        if (fileDataMap != null && !fileDataMap.isEmpty()) {
            for(Map.Entry<String, File> pair : fileDataMap.entrySet()) {
                if (pair.getValue() != null && pair.getValue().exists()) {
                    File file = pair.getValue();
                    parts.add(MultipartBody.Part.createFormData(pair.getKey(), file.getName(), FreePrintsAPI.fileToRequestBody(file)));
                }
            }
        }
        return parts;
    }

    public void getPrice(HashMap<String, String> formDataMap, FreePrintsAPI.APICallBack callback) {
        final String method = ServerUrls.urlGetPrice();
        final HashMap<String, String> queryMap = FreePrintsAPI.getMethodNameQueryMap(method);
        FreePrintsAPI.addSessionKeyIfHave(formDataMap);
        enqueuePost(queryMap, formDataMap, callback);
    }

    public void getTextRenderImage(HashMap<String, String> formDataMap, FreePrintsAPI.APICallBack callback) {
        final String method = ServerUrls.urlTextRendering();
        final HashMap<String, String> queryMap = FreePrintsAPI.getMethodNameQueryMap(method);
        FreePrintsAPI.addSessionKeyIfHave(formDataMap);
        enqueuePost(queryMap, formDataMap, callback);
    }

    /**
     * Sends only the session key, when there is one, to the cart-creation method.
     */
    public void createCard(final FreePrintsAPI.APICallBack callback) {
        final HashMap<String, String> queryMap = FreePrintsAPI.getMethodNameQueryMap(ServerUrls.urlCreateCart());
        HashMap<String, String> formDataMap = new HashMap<>();
        FreePrintsAPI.addSessionKeyIfHave(formDataMap);
        enqueuePost(queryMap, formDataMap, callback);
    }
}
