/*
 * Downloads a thumbnail image from the cloud API and writes it into a stream the caller supplies.
 * The constructor that is used decides the query: a named size sends "size", otherwise height and
 * width are sent as "th" and "tw". download() relies on the inherited execute() to add headers,
 * refresh the token and raise errors for HTTP failures, then copies the body.
 */
package com.briretec.cloud.api;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

import com.briretec.cloud.sdk.exception.ApiException2;
import com.briretec.cloud.sdk.options.ThumbnailSize2;
import com.briretec.cloud.storage.AppLogger;

public class ThumbnailRequest extends BaseCloudRequest {
	
	private String thumbnailId;
	private OutputStream output;
	private int thumbnailHeight;
	private int thumbnailWidth;
	/**
	 * Set only by the size constructor; when non-null it takes precedence over height and width in
	 * getPath().
	 */
	private ThumbnailSize2 thumbnailSize;
		
	public ThumbnailRequest(Context ctx, String thumbnailId, OutputStream output,  int thumbnailHeight, int thumbnailWidth) {
		super(ctx);
		this.thumbnailId = thumbnailId;
		this.output = output;
		this.thumbnailHeight = thumbnailHeight;
		this.thumbnailWidth = thumbnailWidth;
		this.logTag = "Thumbnail";
	}
	
	public ThumbnailRequest(Context ctx, String thumbnailId, OutputStream output, ThumbnailSize2 size) {
		super(ctx);
		this.thumbnailId = thumbnailId;
		this.output = output;
		this.thumbnailSize = size;
		this.logTag = "Thumbnail";
	}
	
	@Override
	protected String getPath() {
		StringBuilder path = new StringBuilder();
		// For example, id "abc" with height 64, width 48 and no size gives
		// "/cloud/1/thumbnails/abc?th=64&tw=48".
		if(thumbnailSize!=null){
			path.append("/cloud/1/thumbnails/").append(thumbnailId).append("?size=").append(thumbnailSize.toString());
		} else {
			path.append("/cloud/1/thumbnails/").append(thumbnailId).append("?th=").append(thumbnailHeight).append("&tw=").append(thumbnailWidth);
		}
		String returnValue = path.toString();
		return returnValue;
	}
	
	// Downloads the thumbnail into the output stream, repeating the request on a redirect
	public boolean download() throws ApiException2 {
		
		boolean success = true;
		// execute() throws ApiException2 for any code other than 200, 201, 204 and 412, so only
		// those codes reach the checks below.
		HttpsURLConnection conn = execute();
		
		BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try{
        	int responseCode = conn.getResponseCode(); 
    		bis = new BufferedInputStream(conn.getInputStream());
    		// A redirect code repeats the whole download, which builds a fresh connection through
    		// execute().
    		if(responseCode == 301 || responseCode == 302 || responseCode == 307){
    			success =  download();
    		} else if(responseCode == 200){
    			bis = new BufferedInputStream(conn.getInputStream(), 8192);
    			bos = new BufferedOutputStream(output, 8192);
    			int i;
            	// Copies one byte at a time; the 8192-byte buffers keep each read and write from
            	// reaching the underlying stream.
            	while ((i = bis.read()) != -1) {
            		bos.write(i);
            	}
    		} else {
    			// Codes 201, 204 and 412 pass execute() but still make download() return false.
    			success = false;
    		} 
        } catch (IOException e){
        	AppLogger.logError(logTag, "Exception downloading thumbnail: "+e);
        	success = false;
        } finally {
        	try{
        		// Closing bos also closes the caller's output stream.
        		if(bos != null){
        			bos.close();
        		}
        		if(bis != null){
        			bis.close();
        		}
        	} catch(IOException e){
        		AppLogger.logError(logTag, "Exception closing the stream");
        	}
        }    
		return success;
	}
}
