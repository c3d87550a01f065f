package com.briretec.cloud.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.briretec.cloud.api.DownloadRequest;
import com.briretec.cloud.api.MetadataRequest;
import com.briretec.cloud.api.ThumbnailRequest;
import com.briretec.cloud.share.request.CreateShareRequest;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.AuthPreferences;
import com.briretec.cloud.storage.database.DatabaseHelper;
import com.briretec.cloud.sdk.callback.OperationCallback;
import com.briretec.cloud.sdk.exception.ApiException2;
import com.briretec.cloud.sdk.metadata.FileMetadata;
import com.briretec.cloud.sdk.model.ItemList;
import com.briretec.cloud.sdk.model.item.MediaItem;
import com.briretec.cloud.sdk.model.item.ShareableFolder;
import com.briretec.cloud.sdk.options.SortField;
import com.briretec.cloud.sdk.options.ThumbnailSize2;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This is the main class for using the Cloud API. <br/>
 * <p/>
 * It allows to get the user authorization, list the
 * files uploaded to the cloud, download files and thumbnails, and create shares.
 */
public class CloudApi {

    /**
     * Set once in the constructor and never empty. Every AuthConnection this class creates
     * receives these three values.
     */
    private String appId;
    private String appSecret;
    private String callbackUrl;

    /**
     * Create an object instance for work with the Cloud API.
     * @param appId - Cloud application ID.
     * @param appSecret - Cloud application Secret.
     * @param callbackUrl - Cloud application callback URL.
     */
    public CloudApi(String appId, String appSecret, String callbackUrl) {

        // Empty strings are rejected as well, even though the messages mention only null.
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("'appID' cannot be null");
        }

        if (TextUtils.isEmpty(appSecret)) {
            throw new IllegalArgumentException("'appSecret' cannot be null");
        }

        if (TextUtils.isEmpty(callbackUrl)) {
            throw new IllegalArgumentException("'callbackUrl' cannot be null");
        }

        this.appId = appId;
        this.appSecret = appSecret;
        this.callbackUrl = callbackUrl;
    }
    /**
     * Opens the authorization flow for the user to authorize access to the Cloud.
     * It either uses the installed Cloud app's authentication service or starts an Activity that loads the authorization page.
     * After the authorization process is complete, the stored tokens are used to perform authorized calls.
     * @param context - A context used to start the authorization and to store the application credentials.
     * @param authorizationCallback - Callback to report authorization progress/result
     */
    public void authorize(Context context, OperationCallback authorizationCallback) {
        // check if authCallback is null
        if (authorizationCallback == null) {
            throw new IllegalArgumentException("AuthorizationCallback cannot be null");
        }

        AppLogger.logInfo("CloudAPI", "Authorize called: Client ID: " + appId + " Callback URL: " + callbackUrl);

        // persist user credentials for other components to use
        AuthPreferences authManager = new AuthPreferences(context);
        // Stored before the flow starts, so they are in place whichever path AuthConnection takes.
        authManager.setAppId(appId);
        authManager.setAppSecret(appSecret);
        authManager.setAppCallbackUrl(callbackUrl);

        // initiates authorization
        AuthConnection authConnection = new AuthConnection(context, appId, appSecret, callbackUrl);
        authConnection.authorize(authorizationCallback);

    }

    /**
     * Creates a named share containing a collection of one or more files or folders.
     * @param context - A Context to perform the request
     * @param name - The name of the shared folder
     * @param expireTime - Expiration of the share
     * @param resources - A list of files to generate the share
     * @return ShareableFolder object with file information
     */
    public ShareableFolder createShare(Context context, String name, int expireTime, ArrayList<FileMetadata> resources){
        // name and expireTime are passed to the request without checks.
        AppLogger.logInfo("CloudAPI", "createShare called - name: " + name + " expiresIn: " + expireTime);
        if (context == null) {
            AppLogger.logError("CloudAPI", "createShare - Context null");
            throw new IllegalArgumentException("Context required");
        }

        if (resources == null) {
            AppLogger.logError("CloudAPI", "createShare - Resources null");
            throw new IllegalArgumentException("Resources are required");
        }

        // throw exception if not authorized
        requireAuthorization(context);

        // The result comes from execute(), so this call waits until the request finishes.
        CreateShareRequest request = new CreateShareRequest(context, name, expireTime, resources);
        return request.perform();
    }


    /**
     * Download the specified file from the cloud to the downloadPath provided.
     * IMPORTANT: This operation is synchronous and should be called on a background thread.
     * @param context - A Context to perform the request
     * @param parentPath - The parent path of the file to download.
     * @param name - The name of the file to download.
     * @param downloadPath - The path to store the downloaded file
     * @return True if file downloaded successfully and was copied to the destination path provided.
     */
    public boolean downloadFile(Context context, String parentPath, String name, String downloadPath) {
        AppLogger.logInfo("CloudAPI", "downloadFile called - parentPath: " + parentPath + " name: " + name + " downloadPath: " + downloadPath);
        if (context == null) {
            AppLogger.logError("CloudAPI", "downloadFile - Context null");
            throw new IllegalArgumentException("Context required");
        }
        if (parentPath == null) {
            AppLogger.logError("CloudAPI", "downloadFile - parentPath null");
            throw new IllegalArgumentException("file parentPath required");
        }
        if (name == null) {
            AppLogger.logError("CloudAPI", "downloadFile - file name null");
            throw new IllegalArgumentException("file name required");
        }

        if (downloadPath == null) {
            AppLogger.logError("CloudAPI", "downloadFile - downloadPath null");
            throw new IllegalArgumentException("downloadPath required");
        }

        // throw exception if not authorized
        requireAuthorization(context);

        // The boolean from downloadTo is returned as it is. False means the file was not placed at
        // downloadPath.
        DownloadRequest request = new DownloadRequest(context, parentPath, name);
        return request.downloadTo(downloadPath);
    }

    /**
     * Gets the metadata for the provided folder path including list of files.
     * IMPORTANT: This operation is synchronous and should be called on a background thread.
     * @param context The application context to perform the request
     * @param folderPath Directory of the files for which to get the metadata
     * @param sort Sort parameter determines how to sort the returned entries
     * @param page Page to return
     * @param pageSize Specifies number of entries to return
     * @param filterName Specifies a filter for the returned entries
     * @param includeDeleted Boolean to include deleted files or not.
     * @return Response from the API with the requested information
     */
    public ItemList<MediaItem> getMetadata(Context context, String folderPath, SortField sort, int page, int pageSize, String filterName, Boolean includeDeleted) {
        AppLogger.logInfo("CloudAPI", "getMetadata called - path: " + folderPath + " SortType: " + sort + " page: " + page + " count: " + pageSize + " filter: " + filterName + " includeDeleted: " + includeDeleted);
        if (context == null) {
            AppLogger.logError("CloudAPI", "getMetadata - Context null");
            throw new IllegalArgumentException("Context required");
        }

        if (folderPath == null) {
            AppLogger.logError("CloudAPI", "getMetadata - Path null");
            throw new IllegalArgumentException("Path required");
        }

        // throw exception if not authorized
        requireAuthorization(context);
        // A null sort is sent as null, not as the text "null". filterName and includeDeleted may
        // be null and pass through unchanged.
        MetadataRequest request = new MetadataRequest(context, folderPath, sort == null ? null : sort.toString(), page, pageSize, filterName, includeDeleted);
        return request.perform();
    }


    /**
     * Writes the medium sized thumbnail for the specified file to the given stream.
     * IMPORTANT: This operation is synchronous and should be called on a background thread.
     * @param context - The application context to perform the request.
     * @param contentToken - The content token of the file.
     * @param outStream - The output stream to store the downloaded thumbnail.
     * @return True if thumbnails downloaded successfully, otherwise false.
     */
    public boolean getThumbnailToStream(Context context, String contentToken, OutputStream outStream) {
        AppLogger.logInfo("CloudAPI", "getThumbnailToStream - contentToken: " + contentToken);
        if (context == null) {
            AppLogger.logError("CloudAPI", "getThumbnailToStream - Context null");
            throw new IllegalArgumentException("Context required");
        }

        if (contentToken == null) {
            AppLogger.logError("CloudAPI", "getThumbnailToStream - contentToken null");
            throw new IllegalArgumentException("contentToken path required");
        }
        if (outStream == null) {
            AppLogger.logError("CloudAPI", "getThumbnailToStream - outputStream null");
            throw new IllegalArgumentException("output stream required");
        }

        // throw exception if not authorized
        requireAuthorization(context);

        // Always requests size M. The overload below takes explicit dimensions instead.
        ThumbnailRequest request = new ThumbnailRequest(context, contentToken, outStream, ThumbnailSize2.M);
        return request.download();
    }


    /**
     * Writes a thumbnail of the given size for the specified file to the given stream.
     * @param context - The application context to perform the request.
     * @param contentToken - The content token of the image.
     * @param outputStream - A stream to store the contents of the downloaded image.
     * @param height - Size of the image on the Y axis.
     * @param width - Size of the image on the X axis.
     * @return True if the request successes, otherwise False
     */
    public boolean getThumbnailToStream(Context context, String contentToken, OutputStream outputStream,
                                        int height, int width) {
        // height and width are not range-checked here. They go to the request as given.
        AppLogger.logInfo("CloudAPI",
                "getThumbnailToStream - contentToken: " + contentToken + " height: "
                        + height + " width: " + width);
        if (context == null) {
            AppLogger.logError("CloudAPI", "getThumbnailToStream - Context null");
            throw new IllegalArgumentException("Context required");
        }

        if (contentToken == null) {
            AppLogger.logError("CloudAPI", "getThumbnailToStream - contentToken null");
            throw new IllegalArgumentException("contentToken path required");
        }

        if (outputStream == null) {
            AppLogger.logError("CloudAPI", "getThumbnailToStream - outputStream null");
            throw new IllegalArgumentException("output stream required");
        }

        // throw exception if not authorized
        requireAuthorization(context);

        ThumbnailRequest request = new ThumbnailRequest(context, contentToken, outputStream, height, width);
        return request.download();
    }


    /**
     * Verifies if the cloud app was authorized previously.
     * @param  context A Context to use to search for the user authorization
     * @return true if both the access token and the refresh token are stored, otherwise false.
     */
    public boolean hasAuthorization(Context context) {
        AppLogger.logInfo("CloudAPI", "hasAuthorization called");
        // A fresh AuthConnection is built on each call. Only the stored tokens are read; the app
        // credentials are not validated.
        AuthConnection authConnection = new AuthConnection(context, appId, appSecret, callbackUrl);
        boolean hasAuthorization = authConnection.hasStoredTokens();
        AppLogger.logInfo("CloudAPI", "hasAuthorization: " + hasAuthorization);
        return hasAuthorization;
    }



    /**
     * Clears the stored credentials and tokens and the cached tables.
     * After this step, the user would need to authorize again.
     *
     * @param  context   A Context holding the application credentials
     */
    public void logout(Context context) {

        // This method makes no logout request of its own. It clears the stored preferences first
        // and then the cached tables.
        AppLogger.logInfo("CloudAPI", "Logout called");

        AuthPreferences manager = new AuthPreferences(context);
        manager.clearAll();

        DatabaseHelper.clearTables(context);

        AppLogger.logInfo("CloudAPI", "Logout done");

    }

    /** Throws an exception if the current application is not authorized to access the Cloud */
    private boolean requireAuthorization(Context context) {
        if (!hasAuthorization(context)) {
            // No throws clause is needed, so ApiException2 is unchecked and reaches the public
            // caller directly.
            throw new ApiException2(ApiException2.ErrorCode.USER_UNAUTHORIZED,
                    "Unauthorized. User must be authorized to be able to perform this operation.");
        }

        return true;
    }

}
