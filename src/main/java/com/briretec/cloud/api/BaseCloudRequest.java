package com.briretec.cloud.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.briretec.cloud.sdk.ResourceIds;
import com.briretec.cloud.sdk.exception.ApiException2;
import com.briretec.cloud.sdk.exception.ApiException2.ErrorCode;
import com.briretec.cloud.storage.AppLogger;
import com.briretec.cloud.storage.AuthPreferences;
import com.briretec.cloud.storage.NetworkUtils;

/**
 * Base for cloud API calls: subclasses supply the path, and execute() opens an HTTPS connection
 * with the user agent and bearer token, refreshing the token once on a 401 and repeating the
 * request.
 */
public abstract class BaseCloudRequest extends RefreshTokenRequest {
	
	protected int responseCode = 0;
	protected String logTag = "CloudAPI";
	private boolean retryingAfterRefresh = false;
	
	// Constructor
	public BaseCloudRequest(Context ctx){
		super(ctx);
	}
	
	protected abstract String getPath();
	
	// Build the user-agent
	private String buildUserAgent() {
		// application name
		String applicationName = "";
		
		try{
			ApplicationInfo app = context.getApplicationInfo();
			int stringId = app.labelRes;
			// A labelRes of 0 means the label is not a resource, so the literal label is used; if
			// that is null the exception is caught and the name stays empty.
			applicationName = (stringId == 0) ? app.nonLocalizedLabel.toString() : context.getString(stringId);
		} catch(Exception e){
			AppLogger.logInfo(logTag, "app name could not be retrieved");
		}
		
		// application version
		String applicationVersion = "";
		try{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			applicationVersion = (pInfo.versionName == null) ? "" : pInfo.versionName;
		} catch(Exception e){
			AppLogger.logInfo(logTag, "app version could not be retrieved");
		}
		
		// device os version
		String deviceOSVersion = Build.VERSION.RELEASE;
		deviceOSVersion = (deviceOSVersion == null) ? "" : deviceOSVersion;
		
		// network type
		String networkType = NetworkUtils.getNetworkType(context);
		networkType = (networkType == null) ? "" : networkType;
		
		// device model and manufacturer
		String deviceModel = Build.MODEL;
		deviceModel = (deviceModel == null) ? "" : deviceModel;  
		String deviceManufacturer = Build.MANUFACTURER;
		deviceManufacturer = (deviceManufacturer == null) ? "" : deviceManufacturer;
		
		// request identifier
		String requestIdentifier = new AuthPreferences(context).getRequestIdentifier();
		
		String device = "Android";
		String sdkVersion = "1.10";
		// Empty strings replace any missing parts, e.g.
		// "VZWAPI-SDK;Notes(1.2;Android;9;wifi;ModelX;MakerY)/VerizonCloudAPI(id;Android;1.10)".
		String requestSignature = "VZWAPI-SDK;" + applicationName + "(" + applicationVersion + ";" + device + ";" + deviceOSVersion + ";" + networkType + ";" + deviceModel + ";" + deviceManufacturer + ")" + "/VerizonCloudAPI(" + requestIdentifier + ";" + device + ";" + sdkVersion + ")"; 
		return requestSignature;
	}
	
	// Sets the GET method as default
	protected String getRequestMethod() {
		return "GET";
	}	
	
	/**
	 * Subclasses may override this; the default sends a form content type and the current access
	 * token as "Bearer <token>".
	 */
	protected void setRequestHeaders(HttpsURLConnection conn){
		// if a call has to be made without the content-type/authorization
    	// header, please change this method
    	conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	StringBuilder sb = new StringBuilder("Bearer ");
    	sb.append(tokenStore.getAccessToken());
    	conn.addRequestProperty("Authorization", sb.toString());		
	}
	
	// Executes the request
    protected HttpsURLConnection execute() {
    	// validate Network connectivity
    	if(!NetworkUtils.isConnected(context)){
    		AppLogger.logError(logTag, "No Network Connection");
    		// Thrown before any URL is built, so no connection is opened when the device is
    		// offline.
    		throw new ApiException2(ErrorCode.ERROR_LOST_CONNECTION, "Please check your internet connection or try again later.");
    	}

    	// set server URL
    	String serverUrl = getServerUrl();
    	
    	// set service path
    	String servicePath = getPath();
    	
    	AppLogger.logInfo(logTag, "Executing API request - URL: " + serverUrl + servicePath);
    	
    	// make the API call 
    	HttpsURLConnection conn;    	
    	try{
	        URL url = new URL(serverUrl + servicePath);
	        // The cast needs an https server URL; any other scheme fails here and is reported as
	        // ERROR_UNABLE_TO_CONNECT.
	        conn = (HttpsURLConnection) url.openConnection();
	        conn.setRequestMethod(getRequestMethod());
	        conn.setRequestProperty("User-Agent", buildUserAgent());
	        setRequestHeaders(conn);    	        
    	} catch(Exception e){
    		// if any error
			AppLogger.logError(logTag, "Exception connecting to the cloud: " + e);
			throw new ApiException2(ErrorCode.ERROR_UNABLE_TO_CONNECT, "Unable to connect to the cloud.");
    	} 
    		
    	// prepare for the response
    	try{	    		
    		// The request is sent here, so response-time I/O failures surface as ERROR_IO rather
    		// than as connect errors.
    		responseCode = conn.getResponseCode(); 
    		AppLogger.logInfo(logTag, "API response code: " + responseCode);
    		if(responseCode == 401 && !retryingAfterRefresh){
    			// token expired -- queue requests and refresh the access token
    			AppLogger.logInfo(logTag, "Access token expired, queuing the API request and refreshing the access token");
    			cachedToken = tokenStore.getAccessToken();
    			synchronized(cachedToken){
    				// This local shadows the field, so the refresh status reaches the field only
    				// in the last branch.
    				int responseCode = refresh();
    				AppLogger.logInfo(logTag, "Reefresh token response code: "+responseCode);
    				if(responseCode == 401 || responseCode == 400){
    					// if the error code is 401 or 400, this means the refresh token has expired and now the user needs to re-authorize the application
    					AppLogger.logError(logTag, "Refresh token API failed - response code: "+responseCode);
    		    		throw new ApiException2(ErrorCode.USER_UNAUTHORIZED, "Unauthorized. User must be authorized to be able to perform this operation.");
    				} else if (responseCode == 200){
    					AppLogger.logInfo(logTag, "Refresh token response was ok, now executing the queued API request");
    					// The whole request is rebuilt with the new token; if it gets 401 again,
    					// it is reported as an HTTP error.
    					retryingAfterRefresh = true;
    					try {
    						return execute();
    					} finally {
    						retryingAfterRefresh = false;
    					}
    				} else {
    					// The refresh status replaces the field, so the check below fails and it
    					// is reported as the HTTP error code.
    					this.responseCode = responseCode;
    				}
    			}
    		}
    	} catch(IOException e){
    		AppLogger.logError(logTag, "I/O Exception processing the response: "+e);
    		throw new ApiException2(ErrorCode.ERROR_IO, "An I/O error occurred.");
    	}
  
		// Only 200, 201, 204 and 412 count as success; any other code is turned into an
		// ApiException.
		if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PRECON_FAILED && responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_NO_CONTENT){
			// in addition to that an HTTP error was received, validate if a error message was contained in the payload
			throw parseErrorResponse(conn);
		}
		
		return conn;
    }
    
    // Returns the URL of the Cloud server
    protected String getServerUrl() {
    	// Paths are appended directly and begin with "/", so this URL should not end with a slash.
    	return ResourceIds.serverUrl(context);
    }
    
	// if the response has an error payload (that contains an error code and error description)
  	// this method gets those values coming in the API error payload
  	private ApiException2 parseErrorResponse(HttpsURLConnection conn) {
  		
  		AppLogger.logInfo(logTag, "Error processing the API request, reading the error");
  		
  		InputStream is = null;
		BufferedReader br = null;
  		try {
  			// try to read the response stream to validate if there is an error message in the payload
  			is = conn.getErrorStream();
  			// getErrorStream can return null; the failure is caught below and the fallback is
  			// used.
  			br = new BufferedReader(new InputStreamReader(is));
  			String tempBuffer = null;
  			StringBuffer sb = new StringBuffer();
  			while ((tempBuffer = br.readLine()) != null) {
  				sb.append(tempBuffer);
  			}
  			
  			// save the values in the exception that is passed along
  			JSONObject json = new JSONObject(sb.toString());
  			JSONObject errorJson = json.getJSONObject("errors") ;
  			String errorCode = errorJson.getString("error_code");
  			String errorDescription = errorJson.getString("error_description");
  			AppLogger.logError(logTag, "Error processing the API request - Error Code: "+errorCode+" Error Message: "+errorDescription);
  			return new ApiException2(ErrorCode.ERROR_HTTP_CODE, responseCode, errorCode, errorDescription);
  		} catch(Throwable e){
  			AppLogger.logError(logTag, "Exception reading the error message: "+e);
  		} finally {
  			// close streams
  			try{
  				if(is != null){
					is.close();
				}
				if(br != null){
					br.close();
				}
  			} catch (Exception e){}
  		}
  		// the error payload could not be read, only the HTTP error code is reported
  		AppLogger.logError(logTag, "Error processing the API request - Error Code and Error Message cannot be retrieved ");
  		// For a 500 the message reads "An HTTP error code was received. Error Code: 500".
  		return new ApiException2(ErrorCode.ERROR_HTTP_CODE, responseCode, "An HTTP error code was received. Error Code: "+responseCode);
  	}
    
}
