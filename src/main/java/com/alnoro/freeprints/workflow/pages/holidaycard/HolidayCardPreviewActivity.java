/*
 * Shows a full-screen preview of one holiday card template whose id comes from the launching
 * intent's "preview_templateid" extra. onCreate binds the close button, container and spinner
 * first, then calls updateCardView, which builds the card view once from the template and the
 * screen size and puts it at the top of the container. Later orientation changes reuse that view
 * and only hand it the new width and height. The image-load listener toggles the container and the
 * spinner so only one of them is visible while the template image loads.
 */
package com.alnoro.freeprints.workflow.pages.holidaycard;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardView;
import com.alnoro.freeprints.workflow.pages.holidaycard.cardview.CardViewFactory;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.CardTemplate;
import com.alnoro.freeprints.workflow.pages.holidaycard.template.HolidayCardTemplateManager;
import com.planetart.fpes.R;

public class HolidayCardPreviewActivity extends FBYActivity {

	private static final String logTag = "HolidayCardPreviewActivity";

	private ImageButton closeButton;

	private LinearLayout layoutContainer;
	private ProgressBar loadingProgressBar;

	private CardView cardView;

	private String templateId;
	private boolean isLandscape;

	/**
	 * Reads the current display size on every call, so after a rotation the width and height
	 * passed on already reflect the new orientation.
	 */
	private void updateCardView() {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			if (cardView == null) {
					// With no template id nothing is created, and cardView stays null, so every
					// later rotation tries this branch again.
					if (templateId != null && templateId.length() > 0) {
					CardTemplate template = HolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
					cardView = CardViewFactory.getInstance().getView(this, template, displayMetrics.widthPixels, displayMetrics.heightPixels, true, false, new CardView.ImageLoadListener() {

						@Override
						public void onImageLoadingComplete(CardView view) {
							layoutContainer.setVisibility(View.VISIBLE);
							loadingProgressBar.setVisibility(View.GONE);
						}

						@Override
						public void onImageLoadingFailed(CardView view) {
							// A failed load still reveals the container, so the spinner does not
							// stay up forever.
							layoutContainer.setVisibility(View.VISIBLE);
							loadingProgressBar.setVisibility(View.GONE);
						}

						@Override
						public void onImageLoadingStarted(CardView view) {
							layoutContainer.setVisibility(View.GONE);
							loadingProgressBar.setVisibility(View.VISIBLE);
						}
					});
					// Index 0 places the card ahead of any children the layout already holds.
					layoutContainer.addView(cardView, 0);
				}
			} else {
				cardView.refreshAfterScreenRotate(displayMetrics.widthPixels, displayMetrics.heightPixels);
			}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logger2.logDebug(logTag, "onConfigurationChanged--->Landscape!");
			isLandscape = true;
		} else {
			Logger2.logDebug(logTag, "onConfigurationChanged--->portrait!");
			isLandscape = false;
		}
		
		// isLandscape is recorded before the card is resized, but the card itself only receives
		// raw pixel sizes.
		updateCardView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			setContentView(R.layout.activity_holidaycard_preview);
			
			Intent intent = this.getIntent();
			if (intent != null) {
				templateId = intent.getStringExtra("preview_templateid");
			}
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// Landscape means strictly wider than tall; a square display counts as portrait.
			boolean isPreLandScape = (displayMetrics.widthPixels > displayMetrics.heightPixels);
			isLandscape = isPreLandScape;

			closeButton = (ImageButton) findViewById(R.id.btn_close);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// Both views must be looked up before updateCardView runs, because addView and the
			// load listener use them.
			layoutContainer = (LinearLayout) findViewById(R.id.layout_container);
			loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
			
			updateCardView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
