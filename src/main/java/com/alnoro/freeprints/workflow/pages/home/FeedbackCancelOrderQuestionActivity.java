/*
 * Lets the user pick a reason for cancelling an order from a vertical list of tappable rows built
 * in onCreate. Reasons come from RemoteConfig, or from a built-in list when that returns null.
 * Each reason is a JSON object with id, caption and msg, stored as its row's tag. Tapping a row
 * does one of three things: it opens FeedbackCancelOrderDetailQuestionActivity for reasons with
 * msg 1, goes back for id "0", or cancels the order at once. The order id arrives as an intent
 * extra and is passed along on every cancel path.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackCancelOrderQuestionActivity extends FBYActivity {
	/**
	 * reasonCaptionIds and reasonIds are parallel arrays of equal length; entry i of each forms
	 * one default reason.
	 */
	private int[] reasonCaptionIds = { R.string.CANCEL_ORDER_QUESTION_NOT_CANCEL, R.string.CANCEL_ORDER_QUESTION_ADD_OR_REMOVE, R.string.CANCEL_ORDER_QUESTION_FASTER, R.string.CANCEL_ORDER_QUESTION_NOT_MEAN, R.string.CANCEL_ORDER_QUESTION_CANCEL };
	private String[] reasonIds = { "0", "202", "203", "204", "205" };
	private String orderId;

	/**
	 * Entry 1, for example, becomes id "202", its caption from
	 * CANCEL_ORDER_QUESTION_ADD_OR_REMOVE, and msg 0. A JSONException stops the loop, and the
	 * entries built so far are returned.
	 */
	private JSONArray buildDefaultCancelReasons() {
		JSONArray jsonArray = new JSONArray();
		try {
			int len = reasonCaptionIds.length;
			for (int i = 0; i < len; i++) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("id", reasonIds[i]);
				jsonObj.put("caption", getResources().getString(reasonCaptionIds[i]));
				// only the last reason asks for a detailed message
				jsonObj.put("msg", i == (len-1) ? 1:0);
				jsonArray.put(jsonObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	private void bindReasonRow(LinearLayout item, String captionString) {

		ImageView img = (ImageView) item.findViewById(R.id.contactUsQuestionIcon);
		img.setVisibility(View.GONE);

		TextView txt = (TextView) item.findViewById(R.id.contactUsQuestionText);
		txt.setText(captionString);

		// The icon was just hidden, so this check always passes and the caption always gets a 15dp
		// left inset.
		if (img.getVisibility() == View.GONE) {
			txt.setPadding(AndroidUtils.dipToPixels(15), 0, 0, 0);
		}

	}

	/**
	 * The separator is a 1dp-high TextView in the border colour, appended after whatever row was
	 * added last.
	 */
	private void addDivider(LinearLayout list) {
		TextView div = new TextView(this);
		div.setHeight(AndroidUtils.dipToPixels(1));
		div.setBackgroundColor(ContextCompat.getColor(this,R.color.contact_us_border));
		list.addView(div);
	}

	private class ReasonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the reason JSON set in onCreate; a row without one does nothing when
			// tapped.
			JSONObject reason =(JSONObject)v.getTag();
			if(reason != null) {
				String reasonId = reason.optString("id");
				int msgType =reason.optInt("msg");
				// msg is checked before the id, so a reason with msg 1 always opens the detail
				// page, even if its id is "0".
				if (msgType  == 1) {
					Intent i = new Intent(FeedbackCancelOrderQuestionActivity.this,FeedbackCancelOrderDetailQuestionActivity.class);
					i.putExtra("orderId", orderId);
					i.putExtra("reason", reasonId);
					FeedbackCancelOrderQuestionActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
					startActivity(i);
				}
				else if(reasonId.equals("0")) {
					// Id "0" leaves the page without cancelling anything.
					FeedbackCancelOrderQuestionActivity.super.onBackPressed();
				}
				else {
					OrderActionHelper helper = OrderActionHelper.getInstance();
					// Any other reason cancels at once, with an empty detail message.
					helper.doCancelOrder(FeedbackCancelOrderQuestionActivity.this, orderId, reasonId, "");
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedbackquestiontemp);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.CANCEL_ORDER_QUESTION_TITLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			orderId = intent.getStringExtra("orderId");
		}

		TextView titleTextView = (TextView) findViewById(R.id.contactUsQuestionTitle);
		titleTextView.setAllCaps(false);
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.setText(R.string.CANCEL_ORDER_QUESTION_SUBTITLE);

		LinearLayout questionSection = (LinearLayout) findViewById(R.id.contactUsQuestionContainer);
		// A null result falls back to the default list. A non-null list is used as given, so an
		// empty one leaves the page with no rows.
		JSONArray reasonList = RemoteConfig.getCancelReasons();
		if(reasonList == null) {
			reasonList = buildDefaultCancelReasons();
		}
		for (int i = 0; i < reasonList.length(); i++) {
			JSONObject reason = reasonList.optJSONObject(i);
			LinearLayout item = (LinearLayout) View.inflate(this,R.layout.contact_us_item,null);
			if (item != null) {
				item.setTag(reason);
				item.setOnClickListener(new ReasonClickListener());
				String caption = reason.optString("caption");
				bindReasonRow(item, caption);
				questionSection.addView(item);
				// The first row gets the top background and a divider, the last row gets the
				// bottom background and no divider, and middle rows get a divider. A single row
				// counts as the first, so it is followed by a divider.
				if (i == 0) {
					item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
					addDivider(questionSection);
				} else if (i == (reasonList.length() - 1)) {
					item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
				} else {
					addDivider(questionSection);
				}
			}
		}


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// The Up button behaves like the back button.
			super.onBackPressed();

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
