/*
 * Builds the URLs for the holiday-card API. serverName() picks a host from the server kind in the
 * main ServerUrls class and from the region; stage and pre hosts embed the stageServer label. That
 * label can be saved to, and restored from, a JSON file on external storage. urlMethod() appends
 * query parameters to the "/api/" base, and the short methods return method-name strings such as
 * "cart.create".
 */
package com.alnoro.freeprints.workflow.pages.holidaycard.api;

import android.os.Environment;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.JsonFileUtils;
import com.alnoro.freeprints.tools.Logger2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerUrls {

	/**
	 * Label placed into the stage and pre host names; restoreStageServerDomain resets it to this
	 * default before reading the file.
	 */
	private static String stageServer = "fpholidaycard";

    private static String apiBaseUrl() {

        return urlServer(true)
                + "/api/";
    }

	/**
	 * A missing file, a missing "stage_server" key or any exception leaves the default label in
	 * place, and that default is returned.
	 */
	public static String restoreStageServerDomain()
	{
		stageServer = "fpholidaycard";
		try
		{
			String sdcard = Environment.getExternalStorageDirectory() + "/dev";
			String input = sdcard + "/stage_server.txt";
			JSONObject output = JsonFileUtils.getJSONFormFile(input);
			if (output != null && output.has("stage_server")) {
				stageServer = output.getString("stage_server");
			}
		}
		catch ( Exception e )
		{
		}
		return stageServer;
	}

	/**
	 * STAGE prefers the host set in the main class, then falls back to a region-specific pattern.
	 * LIVE uses a fixed host per region. PATCH embeds a fixed label instead of stageServer, and
	 * any other kind uses a pre host. Every branch assigns a host.
	 */
	public static String serverName()
	{
		String server = null;
		if(com.alnoro.freeprints.api.ServerUrls.serverKind() == com.alnoro.freeprints.api.ServerUrls.ServerKind.STAGE)
		{
			if (com.alnoro.freeprints.api.ServerUrls.serverHost() != null) {
				server = com.alnoro.freeprints.api.ServerUrls.serverHost();
			} else if (RegionConfig.isUS()) {
				server = String.format("us-%s.stage.vendor.example", stageServer);
			} else {
				server = String.format("uk-%s.stage.vendor.example", stageServer);
			}
		}
		else if(com.alnoro.freeprints.api.ServerUrls.serverKind() == com.alnoro.freeprints.api.ServerUrls.ServerKind.LIVE)
		{
			if (RegionConfig.isUS()) {
				server = "api.printshop.example";
			} else {
				server = "api.cardshop-uk.example";
			}
		}
		else if(com.alnoro.freeprints.api.ServerUrls.serverKind() == com.alnoro.freeprints.api.ServerUrls.ServerKind.PATCH)
		{
			if (RegionConfig.isUS()) {
				server = String.format("us-%s.patch-fp.vendor.example", "fpholidaycard");
			} else {
				server = String.format("us-%s.patch-fpeu.vendor.example", "fpholidaycard");
			}
		}
		else
		{
			if (RegionConfig.isUS()) {
				server = String.format("us-%s.pre.vendor.example", stageServer);
			} else {
				server = String.format("uk-%s.pre-eu.vendor.example", stageServer);
			}
		}
		return server;
	}

	/**
	 * The in-memory label is updated even when building the JSON fails, so it can differ from what
	 * a later restore reads back.
	 */
	public static String setStageServerDomain(String server)
	{
		try
		{
			JSONObject object = new JSONObject();
			object.put("stage_server", server);
			String sdcard = Environment.getExternalStorageDirectory() + "/dev";
			String output = sdcard + "/stage_server.txt";
			JsonFileUtils.saveJSONToFile(output, object);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		stageServer = server;
		return stageServer;
	}

    public static String urlServer(boolean https) {
        // A stage host taken from the shop's SERVER_HOST setting speaks plain http, as the shop's
        // stage host does.
        if (com.alnoro.freeprints.api.ServerUrls.serverKind() == com.alnoro.freeprints.api.ServerUrls.ServerKind.STAGE
                && com.alnoro.freeprints.api.ServerUrls.serverHost() != null) {
            return "http://" + serverName();
        }
        // Apart from the stage-host case above, the scheme follows the flag; apiBaseUrl always
        // asks for https.
        return "http" + (https ? "s" : "") + "://"
                + serverName();
    }

    /**
     * The first parameter gets "?" and each later one "&", decided by whether the buffer already
     * holds "?". For example {"a":"1","b":"2"} gives ".../api/?a=1&b=2", in HashMap order. Keys
     * and values are appended verbatim, so they must already be URL-safe.
     */
    public static String urlMethod(HashMap<String, String> parameterdict) {
        StringBuffer sb = new StringBuffer(apiBaseUrl());

        for (String key : parameterdict.keySet()) {
            sb.append(sb.indexOf("?") < 0 ? "?" : "&");
            sb.append(key);
            sb.append("=");
            sb.append(parameterdict.get(key));
        }
        Logger2.appendScreenLog("", sb.toString());
        return sb.toString();
    }

    /**
     * Returns bare method names rather than full URLs; callers combine them with the base URL.
     */
    public static String urlTextRendering() {
        return "image.make_text";
    }

    public static String urlCreateCart() {
        return "cart.create";
    }

    public static String urlCheckout() {
        return "checkout.checkout";
    }

    public static String urlUploadLocal() {
        return "upload.local";
    }
    
    public static String urlGetPrice() {
		return "checkout.preview";
	}

    public static String urlUploadRemote() {
		return "upload.remote";
	}
}
