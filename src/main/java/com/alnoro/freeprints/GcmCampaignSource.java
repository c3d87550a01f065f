/*
 * Keeps one campaign source record as a JSON object. The record is loaded from the
 * "GCMSourceInPersistData" preference when the singleton is built, and written back there each
 * time a source is set. setGCMCampaignSourceByString stamps the record with a receive time and an
 * expiry one month later. gcmCampaignSource turns the record into a small JSON of the source pair
 * plus the receive time, or null once it has expired, and removeGCMSourceInfo clears both the
 * field and the preference.
 */
package com.alnoro.freeprints;

import com.alnoro.freeprints.tools.AppPreferences;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmCampaignSource {
	private static GcmCampaignSource instance = new GcmCampaignSource();
	
	private JSONObject campaignSource = null;
	
	/**
	 * If the stored string does not parse, the exception is swallowed and campaignSource stays
	 * null.
	 */
	private GcmCampaignSource() {
		super();
		try {
			String temp = AppPreferences.instance().getString("GCMSourceInPersistData",null);
			if(temp != null){
				campaignSource = new JSONObject(temp);
			} else{
				campaignSource = new JSONObject();
			}
		}
		catch(Exception e) {
			
		}
	}
	
	public static GcmCampaignSource getInstance(){
		return instance;
	}
	
	
	public String campaignName(){
		if(campaignSource != null){
			try {
				if(campaignSource.has("CampaignTypeName")) {
					return campaignSource.getString("CampaignTypeName");
				}
			}catch(Exception e){

			}
		}
		return null;
	}
	
	public JSONObject gcmCampaignSource(){
		Date now = Calendar.getInstance().getTime();
		try {
			// Expiry is checked only when the key is present, so a record without ExpiryTime is
			// never treated as expired.
			if(campaignSource.has("ExpiryTime"))  {
				Date expiredDate = new Date(campaignSource.getLong("ExpiryTime"));
				if(now.after(expiredDate)) return null;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        JSONObject source = new JSONObject();
        try {
			// Reading a missing key stops the block early, and whatever has been filled in so far
			// is still returned; for example, a record with a source pair but no ReceiveTime
			// yields only the "src" entry.
			source.put(campaignSource.getString("SourceKey"), campaignSource.getString("SourceValue"));
			Date receiveTime = new Date(campaignSource.getLong("ReceiveTime"));
			source.put("ReceiveTime", receiveTime.toString());
		} catch (JSONException e) {
		}
        
		return source;
	}
	
	public void removeGCMSourceInfo(){
		campaignSource = new JSONObject();
		AppPreferences.instance().remove("GCMSourceInPersistData");
	}
	
	public void setGCMCampaignSourceByString(String cs,String campaignName){
		if(campaignSource == null){
			campaignSource = new JSONObject();
		}
		try {
			campaignSource.put("CampaignTypeName", campaignName);
			campaignSource.put("SourceKey", "src");
			campaignSource.put("SourceValue", cs);
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			campaignSource.put("ReceiveTime", now.getTime());
			// Calendar.add rolls the month forward and clamps the day to the target month's
			// length, so a day past the end of the next month becomes its last day.
			calendar.add(Calendar.MONTH, 1);
			Date expiryTime = calendar.getTime();
			campaignSource.put("ExpiryTime", expiryTime.getTime());
			AppPreferences.instance().putString("GCMSourceInPersistData", campaignSource.toString());
		} catch (Exception e) {
		}
	}
}
