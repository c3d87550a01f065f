package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.account.OrderHistoryActivity;
import com.planetart.fpes.R;

/**
 * "Change my order" page of Contact us (signed-in users): cancel an order or change its shipping
 * address (the order history, filtered to the orders that allow it), or write a ticket about
 * anything else. Optional extra "title".
 */
public class FeedbackQuestionTempActivity extends FBYActivity {

	private static final int[] ROW_CAPTIONS = { R.string.CHANGE_ORDER_CANCEL, R.string.CHANGE_ORDER_ADDRESS,
			R.string.CHANGE_ORDER_OTHER };
	/** select_order_state handed to the order history for each row; the last row composes a ticket. */
	private static final String[] ROW_ORDER_STATES = { "cancel", "shippingaddress", null };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedbackquestiontemp);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		String title = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			setTitle(R.string.CONTACT_US_CHANGE_ORDER);
		} else {
			setTitle(title);
		}

		TextView titleTextView = (TextView) findViewById(R.id.contactUsQuestionTitle);
		titleTextView.setText(R.string.CHANGE_ORDER_SUBTITLE);

		LinearLayout container = (LinearLayout) findViewById(R.id.contactUsQuestionContainer);
		for (int i = 0; i < ROW_CAPTIONS.length; i++) {
			LinearLayout item = (LinearLayout) View.inflate(this, R.layout.contact_us_item, null);
			ImageView icon = (ImageView) item.findViewById(R.id.contactUsQuestionIcon);
			icon.setVisibility(View.GONE);
			TextView text = (TextView) item.findViewById(R.id.contactUsQuestionText);
			text.setText(ROW_CAPTIONS[i]);
			text.setPadding(AndroidUtils.dipToPixels(15), 0, 0, 0);
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClicked(position);
				}
			});
			container.addView(item);
			if (i == 0) {
				item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
			} else if (i == ROW_CAPTIONS.length - 1) {
				item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
				continue;
			}
			TextView divider = new TextView(this);
			divider.setHeight(AndroidUtils.dipToPixels(1));
			divider.setBackgroundColor(ContextCompat.getColor(this, R.color.contact_us_border));
			container.addView(divider);
		}
	}

	private void onRowClicked(int position) {
		Intent intent;
		if (ROW_ORDER_STATES[position] != null) {
			intent = new Intent(this, OrderHistoryActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("select_order_state", ROW_ORDER_STATES[position]);
			intent.putExtra("from_where", "from_contact_us");
		} else {
			intent = new Intent(this, FeedbackQuestionActivity.class);
			intent.putExtra("title", getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
			intent.putExtra("priority", "High");
			intent.putExtra("subject", RegionConfig.getString(R.string.TXT_ORDER_CHANGE));
			intent.putExtra("type", "Other");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
