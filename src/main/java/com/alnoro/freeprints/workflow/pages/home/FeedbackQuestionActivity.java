package com.alnoro.freeprints.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.tools.DialogHelper;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Support ticket composer: the customer's email, an optional order number and a description are
 * sent with site.create_feedback. Extras: title, priority, subject, type (the ticket category),
 * index (the contact-us row), is_from_selfservice + current_order_id (the order the ticket is
 * about), need_screen_shot (offer to attach a picture). The result is RESULT_OK once the ticket
 * was sent (request code 1011 from the self-service pages).
 */
public class FeedbackQuestionActivity extends FBYActivity {

	private static final int REQUEST_PICK_SCREENSHOT = 1;

	private String priority;
	private String subject;
	private String type;
	private File screenshot;
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedbackquestion);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		setTitle(TextUtils.isEmpty(title) ? getString(R.string.TXT_FEEDBACKQUESTION_TITLE) : title);
		priority = intent.getStringExtra("priority");
		subject = intent.getStringExtra("subject");
		type = intent.getStringExtra("type");

		TextView subjectView = (TextView) findViewById(R.id.feedback_subject);
		subjectView.setText(subject);

		EditText email = (EditText) findViewById(R.id.feedback_email);
		if (Account.hasLogin() && !TextUtils.isEmpty(Account.getEmail())) {
			email.setText(Account.getEmail());
		}

		EditText orderId = (EditText) findViewById(R.id.feedback_order_id);
		if (intent.getBooleanExtra("is_from_selfservice", false)) {
			orderId.setText(intent.getStringExtra("current_order_id"));
		}

		Button attach = (Button) findViewById(R.id.feedback_attach);
		if (intent.getBooleanExtra("need_screen_shot", false)) {
			attach.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
					pick.setType("image/*");
					startActivityForResult(pick, REQUEST_PICK_SCREENSHOT);
				}
			});
		} else {
			attach.setVisibility(View.GONE);
		}

		Button send = (Button) findViewById(R.id.feedback_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_SCREENSHOT && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			File file = new File(getCacheDir(), "feedback_screenshot.jpg");
			try {
				InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
				screenshot = file;
				((TextView) findViewById(R.id.feedback_attach_name)).setText(uri.getLastPathSegment());
			} catch (Exception e) {
				e.printStackTrace();
				screenshot = null;
			}
		}
	}

	private void sendFeedback() {
		String email = ((EditText) findViewById(R.id.feedback_email)).getText().toString().trim();
		String orderId = ((EditText) findViewById(R.id.feedback_order_id)).getText().toString().trim();
		String desc = ((EditText) findViewById(R.id.feedback_description)).getText().toString().trim();

		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(desc)) {
			CustomToast.makeText(this, R.string.TXT_FEEDBACK_FILL_IN, Toast.LENGTH_SHORT).show();
			return;
		}

		HashMap<String, File> files = new HashMap<String, File>();
		if (screenshot != null) {
			files.put("screenshot", screenshot);
		}
		String platform = "Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL;

		progress = ProgressDialog.show(this, null, getString(R.string.TXT_FEEDBACK_SENDING), true, false);
		FreePrintsAPI.getsInstance().createFeedback(type, email, desc, subject, priority, orderId, platform, null, files,
				new FreePrintsAPI.APICallBack() {
					@Override
					public void onSuccess(JSONObject result) {
						dismissProgress();
						CustomToast.makeText(FeedbackQuestionActivity.this, R.string.TXT_FEEDBACK_SENT, Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFailed(JSONObject e) {
						dismissProgress();
						String message = e != null ? e.optString(HttpHelper.kResponseMessage) : null;
						if (TextUtils.isEmpty(message)) {
							message = getString(R.string.DLG_TEXT_NETWORK_ERROR);
						}
						DialogHelper.show(FeedbackQuestionActivity.this, getString(R.string.TXT_FEEDBACKQUESTION_TITLE), message, 0);
					}
				});
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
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
