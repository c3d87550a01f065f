/*
 * Second step of cancelling an order, reached when the chosen reason asks for a written
 * explanation. The order id and reason id come from the launching intent. A Submit action in the
 * action bar sends both, together with the typed text, through OrderActionHelper.doCancelOrder.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.planetart.fpes.R;

public class FeedbackCancelOrderDetailQuestionActivity extends FBYActivity {

	private String orderId;
	private String reason;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedbackquestiondetailpage);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.CANCEL_ORDER_QUESTION_TITLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Either extra is null if the intent lacks it; both are passed on unchanged at submit.
			orderId = intent.getStringExtra("orderId");
			reason = intent.getStringExtra("reason");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add the submit action to the action bar.
		MenuItem item = menu.add(Menu.NONE, R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT, Menu.NONE, getString(R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT));
		// The item's id is the string resource id, which the submit case below matches on; the
		// item always shows in the bar.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// The Up button behaves like the back button.
			super.onBackPressed();
			break;

		case R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT:

			EditText text = (EditText) findViewById(R.id.cancel_order_detail_reason);
			OrderActionHelper helper = OrderActionHelper.getInstance();
			// The text is read from the edit field at submit time, so an empty box sends an empty
			// string.
			helper.doCancelOrder(FeedbackCancelOrderDetailQuestionActivity.this, orderId, reason, text.getText().toString());

			break;
		default:
			break;
		}
		// Every path, including submit, still reaches the superclass handler.
		return super.onOptionsItemSelected(item);
	}

}
