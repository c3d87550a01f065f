/*
 * A promo overlay dialog whose page depends on region: DE users get one of two hosted pages chosen
 * by the overlay type, and everyone else gets the static overlay info page. It also turns on both
 * scroll bars once the dialog is created.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.ServerUrls;
import com.alnoro.freeprints.tools.PromoOverlayDialog;

public class OverlayInfoDialog extends PromoOverlayDialog{
	private Context context;
	private int overlayType = 0;
	public OverlayInfoDialog(Context context, boolean isUpdateCode ,int type) {
		// The context must be an Activity, because it is cast before being passed to the base
		// class.
		super((Activity)context, isUpdateCode);
		this.context = context;
		overlayType = type;
	}

	@Override
	protected String getUrl() {
		if (RegionConfig.isDE()) {
			if (overlayType == 1) {
				return "http://www.app-host.example/in-app/de_moreinfo_2.html";
			} else {
				return "http://www.app-host.example/in-app/de_moreinfo_1.html";
			}
		}
		return ServerUrls.urlForStaticPage("overlay_info_new.php");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
	}

}
