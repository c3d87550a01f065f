/*
 * Wraps HttpURLConnection for the app's JSON and file traffic, and every request starts at
 * createConnection, which percent-encodes the URL and sets a 5 s connect and a 20 s read timeout.
 * Plain GETs go through getStreamFromNetwork, which follows redirects, and then fromStream turns
 * the response into a String that get parses as JSON. dejsonResponse adds session-expiry
 * broadcasting on top of get. The bearer- and OAuth-authorized GETs report selected HTTP status
 * codes to an IHttpErrorReciever. Several methods swallow failures and return the object built by
 * handleJsonException, whose result is false and whose message says whether the network or the
 * server failed.
 */
package com.alnoro.freeprints.helper;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.MultipartUploader;
import com.alnoro.freeprints.utilities.networking.ProgressRequestBody.ProgressListener;
import com.alnoro.freeprints.utilities.networking.UploadRequest.UploadType;
import com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive.IHttpErrorReciever;
import com.planetart.fpes.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

public class HttpHelper {
    /**
     * Uri.encode in createConnection leaves these characters unencoded, and because '%' is among
     * them, an already percent-encoded URL is not encoded twice.
     */
    protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    /**
     * Size in bytes (32 KB) of the buffer wrapped around the stream that getStreamFromNetwork
     * returns.
     */
    protected static final int BUFFER_SIZE = 32768;
    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5000;
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 20000;
    /**
     * Maximum number of Location hops getStreamFromNetwork follows before it reads whatever
     * response it has.
     */
    protected static final int MAX_REDIRECT_COUNT = 5;
    /**
     * Action of the local broadcast that dejsonResponse sends when the server answers with error
     * 3.
     */
    public static String kActionSessionKeyExpired = "action.session.key.expired";
    /**
     * handleJsonException writes these keys, and kFailReason and kResponseMessage always get the
     * same text.
     */
    public static String kFailReason = "reason";
    public static String kRepFPServerUnavailable = "frserver_error";
    public static String kRepNetworkUnavailable = "network_error";
    public static String kResponseMessage = "message";
    public static String kResponseResult = "result";
    /**
     * getVersionName fills this on its first call and reuses it afterwards.
     */
    private static String sVersionName;

    /**
     * Sends prams as a form-style POST body and parses the reply as JSON, returning null on any
     * failure. Each pair is prefixed with '&' and its value is written as given, so {a=1, b=2}
     * gives a body such as "&a=1&b=2", in the HashMap's iteration order.
     */
    public static JSONObject ask(String url, HashMap<String, String> prams) {
        try {
            HttpURLConnection conn = createConnection(url);

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String result;

            StringBuilder post_param = new StringBuilder();
            for (String key : prams.keySet())  {
                post_param.append("&");
                post_param.append(key);
                post_param.append("=");
                post_param.append(prams.get(key));
            }

            OutputStream os = conn.getOutputStream();
            os.write(post_param.toString().getBytes());
            // Reading the input stream completes the request, and an error status (400 or above)
            // throws here, which ends in the null return.
            result = fromStream(conn.getInputStream());
            return new JSONObject(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected static HttpURLConnection createConnection(String urlString) throws IOException {
        // Letters, digits and ALLOWED_URI_CHARS stay as they are and everything else is
        // percent-encoded, so a space becomes %20 while '/', '?' and '=' are kept.
        URL url = new URL(Uri.encode(urlString, ALLOWED_URI_CHARS));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
        return conn;
    }

    /**
     * Fetches JSON through get and turns any failure into the handleJsonException object. When get
     * returns null, the optInt call throws and lands in the same catch, so this method never
     * returns null.
     */
    public static JSONObject dejsonResponse(String url) {
        JSONObject jsonObject = null;
        try {
            jsonObject = get(url);
            final int error = jsonObject.optInt("error");
            // Error 3 marks an invalid session key, so the app is told through a local broadcast,
            // with the email attached when the server sends one, and the server object is still
            // returned.
            if (error == 3) // session key invalid
            {
                Intent intent = new Intent(kActionSessionKeyExpired);
                if (!jsonObject.isNull("email")) {
                    intent.putExtra("email", jsonObject.optString("email"));
                }
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                return jsonObject;
            }
        } catch (Exception e) {
            ErrorReporter.error(e.toString());
            if (jsonObject == null) {
                jsonObject = handleJsonException();
            }
        }
        return jsonObject;
    }

    /**
     * Opens a bearer-authorized GET and hands back the raw response stream. On success the
     * connection stays open and the caller owns the stream and must close it. On failure it
     * reports matching status codes to errorHanadler and returns null.
     */
    public static InputStream download_clouddrive(String url, String accessToken, IHttpErrorReciever errorHanadler) {
        InputStream jsonObject = null;
        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);

            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestMethod("GET");
            conn.connect();
            jsonObject = conn.getInputStream();
            return jsonObject;

        } catch (Exception e) {
            e.printStackTrace();
            if (errorHanadler != null) {
                try {
                    int code = conn.getResponseCode();
                    // The reported codes are 400, 401 and any code where code % 500 < 100, which
                    // covers 500–599. For example 503 % 500 = 3 is reported, while 404 % 500 = 404
                    // is not.
                    if (code == 401 || code == 400 || code%500<100) {
                        Logger2.logError("get_clouddrive", "error_code = " + code);
                        errorHanadler.OnHttpError(code, e.getMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            // The connection is disconnected only when no stream was obtained, which keeps a
            // successful response readable after return.
            if (conn != null && jsonObject == null) {
                conn.disconnect();
            }
        }
        return jsonObject;
    }

    /**
     * Reads the whole stream into a String 1024 chars at a time using the platform default
     * charset. It closes the reader, and with it the stream, even when a read fails.
     */
    public static String fromStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            for (; ; ) {
                int rsz = reader.read(buffer);
                if (rsz < 0) break;
                out.append(buffer, 0, rsz);
            }
        } finally {
            reader.close();
        }
        return out.toString();
    }

    /**
     * Downloads url and parses it as JSON. A FileNotFoundException, which HttpURLConnection raises
     * for missing resources such as a 404, is passed on to the caller, while any other failure,
     * including unparseable text, yields null.
     */
    public static JSONObject get(String url) throws FileNotFoundException {
        try {
            InputStream stream = getStreamFromNetwork(url);
            String result;
            result = fromStream(stream);

            JSONObject jsonObject = new JSONObject(result);
            return jsonObject;
        } catch (FileNotFoundException fileNotFoundException) {
            throw fileNotFoundException;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows 3xx responses through their Location header and opens a fresh connection for each
     * hop, so for 301, then 302, then 200 the loop runs twice. After five hops the last response
     * is read even if it is still a redirect.
     */
    protected static InputStream getStreamFromNetwork(String url) throws IOException {
        HttpURLConnection conn = createConnection(url);
        for (int i = 0; conn.getResponseCode() / 100 == 3 && i < MAX_REDIRECT_COUNT; i++) {
            String location = conn.getHeaderField("Location");
            conn = createConnection(location);
        }
        return new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
    }

    /**
     * Caches the installed version name on first use, and if the lookup throws, "0.1.0" stays as
     * the cached value.
     */
    public static String getVersionName() {
        if (sVersionName == null) {
            sVersionName = "0.1.0";
            try {
                PurpleRainApp app = PurpleRainApp.getLastInstance();
                sVersionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 16384).versionName;
            } catch (Exception e) {
            }
        }
        return sVersionName;
    }

    /**
     * Performs a bearer-authorized GET and parses the body as JSON. On failure it reports status
     * codes as download_clouddrive does and returns the handleJsonException object. The connection
     * is always disconnected, since the body has been read in full first.
     */
    public static JSONObject get_clouddrive(String url, String accessToken, IHttpErrorReciever errorHanadler) {
        JSONObject jsonObject = null;
        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);

            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestMethod("GET");
            conn.connect();

            String result;
            result = fromStream(conn.getInputStream());

            jsonObject = new JSONObject(result);
            return jsonObject;

        } catch (Exception e) {
            e.printStackTrace();
            if (errorHanadler != null) {
                try {
                    int code = conn.getResponseCode();
                    if (code == 401 || code == 400 || code%500<100) {
                        Logger2.logError("get_clouddrive", "error_code = " + code);
                        errorHanadler.OnHttpError(code, conn.getResponseMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            jsonObject = handleJsonException();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonObject;
    }

    /**
     * Follows the same flow as get_clouddrive but uses an "OAuth " authorization prefix and writes
     * no error log, and the same status codes reach errorHanadler.
     */
    public static JSONObject get_snapfish(String url, String accessToken, IHttpErrorReciever errorHanadler) {
        HttpURLConnection conn = null;
        JSONObject jsonObject = null;
        try {
            conn = createConnection(url);

            conn.setRequestProperty("Authorization", "OAuth " + accessToken);
            conn.setRequestMethod("GET");
            conn.connect();
            String json = fromStream(conn.getInputStream());

            jsonObject = new JSONObject(json);

        } catch (Exception e) {
            e.printStackTrace();
            if (errorHanadler != null) {
                try {
                    int code = conn.getResponseCode();
                    if (code == 401 || code == 400 || code%500<100) {
                        errorHanadler.OnHttpError(code, conn.getResponseMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            jsonObject = handleJsonException();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonObject;
    }

    /**
     * Builds the fallback reply for failed requests, with result set to false and one flag that
     * marks either no device network or a failed server. The matching localized text is stored
     * under both the message and the reason key.
     */
    public static JSONObject handleJsonException() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (false == AndroidUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                jsonObject = new JSONObject();
                jsonObject.put(kResponseResult, false);
                jsonObject.put(kRepNetworkUnavailable, true);
                String msg = RegionConfig.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                jsonObject.put(kResponseMessage, msg);
                jsonObject.put(kFailReason, msg);
            } else {
                jsonObject = new JSONObject();
                jsonObject.put(kResponseResult, false);
                jsonObject.put(kRepFPServerUnavailable, true);
                String msg = RegionConfig.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                jsonObject.put(kResponseMessage, msg);
                jsonObject.put(kFailReason, msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Uploads a local photo as multipart form data and returns the server's JSON, or the
     * handleJsonException object when the response is empty or anything throws. uploadType picks
     * between the holiday-card upload endpoint and the default one, and listener receives upload
     * progress.
     */
    public static JSONObject localUploadWithHttpUrlConnection(UploadType uploadType, String fname, String ext, String cartID, String md5, long time, File file, ProgressListener listener) {
        JSONObject photo = null;
        try {
            MultipartUploader uploader = null;
            if (uploadType == UploadType.TYPE_HOLIDAYCARD) {
                uploader = new MultipartUploader(com.alnoro.freeprints.workflow.pages.holidaycard.api.ServerUrls.urlMethod(FreePrintsAPI.getMethodNameQueryMap(com.alnoro.freeprints.workflow.pages.holidaycard.api.ServerUrls.urlUploadLocal())), listener);
            } else {
                uploader = new MultipartUploader(com.alnoro.freeprints.api.ServerUrls.urlMethod(FreePrintsAPI.getMethodNameQueryMap(com.alnoro.freeprints.api.ServerUrls.urlLocalUpload())), listener);
            }
            uploader.addFormField("fileName", fname);
            uploader.addFormField("CartID", cartID);
            // File.length() gives 0 for a file that does not exist, and in that case the size
            // field is sent as "0".
            uploader.addFormField("fileSize", String.valueOf(file.length()));
            uploader.addFormField("hash", md5);
            uploader.addFormField("hashType", "md5_4096");
            uploader.addFormField("UniformTypeIdentifier", ext);
            uploader.addFormField("UploadBy", "httpurlconnection");
            try {
                // The date is formatted in UTC, so Z renders the offset as +0000. A formatting
                // failure only drops this field and the upload goes on.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ",
                        java.util.Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                uploader.addFormField("photoCreateTime", sdf.format(new Date(time)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The session key field is added only when a key exists, so uploads without a session
            // still proceed.
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                uploader.addFormField(com.alnoro.freeprints.api.ServerUrls.sessionKeyParam, Account.getSessionKey());
            }
            uploader.addFilePart("Filedata", file);
            String response = uploader.finish();
            if (!TextUtils.isEmpty(response)) {
                photo = new JSONObject(response);
            } else {
                photo = handleJsonException();
            }
        } catch (Exception e) {
            // The install ID is prefixed to the reported exception text before the fallback object
            // is returned.
            TrackerHelper.sendExceptionToFirebase(ServerUrls.getInstallID() + ":\t(" + e.toString() + ")", false);
            photo = handleJsonException();
        }
        return photo;
    }

    /**
     * Downloads urlString, following redirects, into destinationPath, and returns true only after
     * the file has been written, flushed and closed. Any failure returns false.
     */
    public static boolean pull(String urlString, String destinationPath)  {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = getStreamFromNetwork(urlString);
            outputStream = new FileOutputStream(destinationPath);
            IoUtils.copyStream(inputStream, outputStream, null);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing again here covers the failure paths, and closeSilently swallows close
            // errors, so closing the already closed output stream after a success does no harm.
            IoUtils.closeSilently(inputStream);
            IoUtils.closeSilently(outputStream);
        }
        return false;
    }
}
