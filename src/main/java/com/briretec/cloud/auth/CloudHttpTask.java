/*
 * Runs one HTTPS request to the cloud server on an AsyncTask background thread and returns the
 * response body as a String. doInBackground calls sendRequest. sendRequest gets the server base
 * address from the held Context and appends the subclass's endpoint path. For POST it sends the
 * query of buildRequestUri as the body, then passes the connection to readResponse. Subclasses
 * supply the path and parameters and may override the HTTP method and the response handling.
 * Failures are logged and come back as a null result.
 */
package com.briretec.cloud.auth;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.sdk.ResourceIds;
import com.briretec.cloud.sdk.exception.ApiException2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The raw AsyncTask type makes params and result plain Objects, so subclasses cast the result back
 * to String in onPostExecute.
 */
public abstract class CloudHttpTask extends AsyncTask {

    // The current context
    private WeakReference<Context> contextRef;
    /**
     * Set by the base readResponse to the status of the last response read. It stays 0 if no
     * response was read or if a subclass override of readResponse skips it.
     */
    protected int responseCode = 0;

    /**
     * The Context is held through a weak reference, so a pending task does not keep it alive. If
     * it has been collected before sendRequest runs, the request is abandoned with an
     * ApiException2.
     */
    public CloudHttpTask(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * sendRequest writes a body only when this returns exactly "POST". An override such as "GET"
     * therefore sends no body and never calls buildRequestUri.
     */
    protected String getHttpMethod(){
        return "POST";
    }

    /**
     * The path is appended to ResourceIds.serverUrl with no separator, so it carries its own
     * leading slash, as the paths of both subclasses do.
     */
    protected abstract String getEndpointPath();
    /**
     * Only the query part of the returned Uri is used, as the POST body; its scheme, host and path
     * are ignored.
     */
    protected abstract Uri buildRequestUri();

    /**
     * The body is returned only for status 200, and its line breaks are dropped because readLine
     * strips them and lines are joined with no separator. For example, the two lines "{" and "}"
     * become "{}". Any other status, a read failure or an error getting the status gives null.
     */
    protected String readResponse(HttpsURLConnection connection) {
        String serverResponse = null;
        InputStream responseStream = null;
        BufferedReader responseReader = null;

        try {
            responseCode = connection.getResponseCode();
            if(200 == responseCode) {
                try {
                    responseStream = connection.getInputStream();
                    responseReader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuffer buffer = new StringBuffer();
                    String line = null;

                    while((line = responseReader.readLine()) != null) {
                        buffer.append(line);
                    }

                    // Assemble the response.
                    serverResponse = buffer.toString();
                } catch(Exception ex) {
                    // Catching here keeps a failed read from propagating. serverResponse is still
                    // null at this point, so the method returns null.
                    AppLogger.logError("Token task", "Exception processing the response: " + ex);
                } finally {
                    // The finally block releases the streams on both success and failure. If a
                    // close throws, the outer handler returns null and discards any body already
                    // assembled.
                    if(responseStream != null) {
                        responseStream.close();
                    }

                    if(responseReader != null) {
                        responseReader.close();
                    }
                }
            }
        } catch(Exception ex) {
            AppLogger.logError("Token task", "Exception reading the response or closing the stream: " + ex);
            return null;
        }

        return serverResponse;
    }

    /**
     * The params are ignored. ApiException2, which sendRequest throws when the Context is gone,
     * becomes a null result for onPostExecute.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return sendRequest();
        } catch (ApiException2 ex) {
            AppLogger.logError("Token task", "Exception sending the request: " + ex);
            return null;
        }
    }

    /**
     * The varargs are not read. Any exception after the Context check is logged and gives null, so
     * only a cleared Context escapes as an exception.
     */
    protected String sendRequest(String... params) {
        String responseString = null;

        if(contextRef.get() == null) {
            throw new ApiException2(ApiException2.ErrorCode.OPERATION_FAILED, "context reference null");
        }

        URL url = null;
        HttpsURLConnection connection = null;
        OutputStream outputStream = null;
        BufferedWriter writer = null;

        try {
            url = new URL(ResourceIds.serverUrl(contextRef.get()) +
                getEndpointPath());

            connection = (HttpsURLConnection)url.openConnection();

            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod(getHttpMethod());
            // Asking for the output stream turns the request into one with a body, so this happens
            // only for POST. The body is the query string of buildRequestUri, encoded as UTF-8.
            if("POST".equals(getHttpMethod())) {
                outputStream = connection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(buildRequestUri().getQuery());
                writer.flush();
            }
            // The writer is only flushed, not closed, before the response is read on the same
            // connection.
            responseString = readResponse(connection);
        } catch (Exception ex) {
            AppLogger.logError("Token task", "Exception Connecting to the Cloud: " + ex);
        } finally {
            // Close the writer and the stream.
            try {
                // Closing the writer also closes the stream it wraps. Errors on close are ignored
                // because the response has already been read.
                if (null != writer) {
                    writer.close();
                }

                if (null != outputStream) {
                    outputStream.close();
                }
            } catch(IOException ioex) {
                // Do nothing.
            }
        }

        return responseString;
    }

}
