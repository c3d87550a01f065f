/*
 * Declares the Retrofit endpoints for the backend. Every POST goes to the same "/api/" path:
 * query-map parameters go in the URL, and the payload travels as form fields or multipart parts.
 * Each call returns a Call typed as JSONObject. The GET takes a full URL, so it can fetch content
 * from outside the base path.
 */
package com.alnoro.freeprints.utilities.networking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IFreePrintsService {
	@FormUrlEncoded
	@POST("/api/")
	Call<JSONObject> postRequest(@QueryMap HashMap<String, String> parameters,
                                 @FieldMap HashMap<String, String> parameters0);

	/**
	 * Sends each element of optionIDs as a repeated form field named "optionIDs[]", next to the
	 * normal field map.
	 */
	@FormUrlEncoded
	@POST("/api/")
	Call<JSONObject> postRequest_withOptionIDs(@QueryMap HashMap<String, String> parameters,
                                                    @FieldMap HashMap<String, String> parameters0,
                                                    @Field("optionIDs[]") ArrayList<String> optionIDs);

	/**
	 * Multipart variant that takes a list of parts, so several file parts can go in one request
	 * next to the named RequestBody parts.
	 */
	@Multipart
	@POST("/api/")
	Call<JSONObject> postRequestUpload(@QueryMap HashMap<String, String> parameters,
                                       @PartMap HashMap<String, RequestBody> attachments,
                                       @Part List<MultipartBody.Part> parts);

	/**
	 * Same as postRequestUpload, but takes exactly one file part.
	 */
	@Multipart
	@POST("/api/")
	Call<JSONObject> postRequestTypedFileUpload(@QueryMap HashMap<String, String> parameters,
												@PartMap HashMap<String, RequestBody> attachments,
												@Part MultipartBody.Part part);

	/**
	 * Has the same form-encoded request shape as postRequest.
	 */
	@FormUrlEncoded
	@POST("/api/")
	Call<JSONObject> postRequestSync(@QueryMap HashMap<String, String> parameters,
			@FieldMap HashMap<String, String> parameters0);

	@GET
	Call<JSONObject> getContentFromUrl(@Url String url);

}
