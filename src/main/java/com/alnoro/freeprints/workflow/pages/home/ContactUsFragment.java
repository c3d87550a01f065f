/*
 * Shows a "contact us" page of five topics. Each topic is an inflated row with an icon and a
 * title, and the rows are separated by one-pixel divider views. A tap on a row opens a screen
 * based on the row's position: the first two rows need a signed-in account, and the other three
 * open a feedback form with a preset priority and subject. On rotation, the titles of the third
 * and fourth rows are rewritten to single-line text in landscape and restored in portrait.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.planetart.fpes.R;

public class ContactUsFragment extends BaseFragment {

	/**
	 * Built lazily on the first onCreateView, from string resources; its order must match
	 * questionIcons and the position cases in QuestionClickListener.
	 */
	private String[] questionTitles = null;
	/**
	 * Indexed by the same position as questionTitles, so both arrays must keep the same length
	 * (five) and order.
	 */
	private int[] questionIcons = { R.drawable.icon_change_order, R.drawable.icon_late_order,
	                                R.drawable.icon_order_problem, R.drawable.icon_app_problem, R.drawable.icon_suggestion };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (questionTitles == null) {
			this.questionTitles = new String[] {
			    getActivity().getResources().getString(R.string.CONTACT_US_CHANGE_ORDER),
			    getActivity().getResources().getString(R.string.CONTACT_US_ORDER_LATE),
			    getActivity().getResources().getString(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM),
			    getActivity().getResources().getString(R.string.CONTACT_US_APP_PROBLEM),
			    getActivity().getResources().getString(R.string.CONTACT_US_HAVE_SUGGESTION) };
		}

		final View root = inflater.inflate(R.layout.fragment_feedbackquestiontemp, container, false);

		LinearLayout contactUsQuestionContainer = (LinearLayout)root.findViewById(R.id.contactUsQuestionContainer);

		if (contactUsQuestionContainer != null) {
			// Children are added as row, divider, row, divider and so on. That places rows 0..4 at
			// container indices 0, 2, 4, 6, 8, which onConfigurationChanged relies on.
			for (int i = 0; i < this.questionTitles.length; i++) {
				String questionTitle = this.questionTitles[i];
				LinearLayout questionLayout = (LinearLayout)View.inflate(getActivity(), R.layout.contact_us_item, null);
				if (questionLayout != null) {
					// The title is stored as the tag before bindQuestion runs, because
					// bindQuestion reads the displayed text back from the tag.
					questionLayout.setTag(questionTitle);
					questionLayout.setOnClickListener(new QuestionClickListener(i));
					this.bindQuestion(questionLayout, i);
					contactUsQuestionContainer.addView(questionLayout);

					// Only the first and last rows get rounded top or bottom backgrounds; middle
					// rows keep the background from the item layout.
					if (i == 0) {
						questionLayout.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
					} else if (i == this.questionTitles.length - 1) {
						questionLayout.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
						// Skipping to the next iteration here is what keeps a divider from being
						// appended after the final row.
						continue;
					}
					// every item except the last one is followed by a divider
					addDivider(contactUsQuestionContainer);
				}
			}

		}
		return root;
	}

	private void addDivider(LinearLayout contactUsQuestionContainer) {
		TextView divider = new TextView(getActivity());
		// Height is one dip converted to pixels, so the line stays the same physical thickness
		// across screen densities.
		divider.setHeight(AndroidUtils.dipToPixels(1));
		divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.contact_us_border));
		contactUsQuestionContainer.addView(divider);

	}

	/**
	 * Icon and text are looked up inside the inflated row. The cast and setter assume
	 * contact_us_item contains both ids.
	 */
	private void bindQuestion(LinearLayout questionLayout, int i) {
		ImageView contactUsQuestionIcon = (ImageView)questionLayout.findViewById(R.id.contactUsQuestionIcon);
		contactUsQuestionIcon.setImageResource(this.questionIcons[i]);
		TextView questionTitle = (TextView)questionLayout.findViewById(R.id.contactUsQuestionText);
		questionTitle.setText(questionLayout.getTag().toString());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View root = this.getView();
		if (root != null) {
			try {
				LinearLayout contactUsQuestionContainer = (LinearLayout)root.findViewById(R.id.contactUsQuestionContainer);

				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Container index 4 is row 2 and index 6 is row 3, because of the interleaved
					// dividers (row, divider, row...). In landscape their line breaks become
					// spaces.
					View changeOrderItem = contactUsQuestionContainer.getChildAt(4);
					TextView questionTitle = (TextView)changeOrderItem.findViewById(R.id.contactUsQuestionText);
					questionTitle.setText(questionTitles[2].replace("\n", " "));

					changeOrderItem = contactUsQuestionContainer.getChildAt(6);
					questionTitle = (TextView)changeOrderItem.findViewById(R.id.contactUsQuestionText);
					questionTitle.setText(questionTitles[3].replace("\n", " "));
				}
				// Portrait puts back the unmodified resource strings, including any embedded line
				// breaks.
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					View changeOrderItem = contactUsQuestionContainer.getChildAt(4);
					TextView questionTitle = (TextView)changeOrderItem.findViewById(R.id.contactUsQuestionText);
					questionTitle.setText(questionTitles[2]);

					changeOrderItem = contactUsQuestionContainer.getChildAt(6);
					questionTitle = (TextView)changeOrderItem.findViewById(R.id.contactUsQuestionText);
					questionTitle.setText(questionTitles[3]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger2.d(getClass().getSimpleName(), e.getLocalizedMessage());
			}
		}
	}

	@Override
	protected void release() {

	}

	private final class QuestionClickListener implements View.OnClickListener {

		/**
		 * Row index captured at creation; it selects the destination screen in onClick.
		 */
		private int position = 0;

		public QuestionClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			// When not signed in, the sign-in screen receives the name of the page to continue to
			// and SelectPage 1.
			if (position == 0) {
				if (Account.hasLogin()) {
					intent = new Intent(getActivity(), FeedbackQuestionTempActivity.class);
				} else {
					intent = new Intent(getActivity(), SigninActivity.class);
					intent.putExtra("ForwardPage", "FeedbackQuestionTempActivity");
					intent.putExtra("SelectPage", 1);
				}
			} else if (position == 1) {

				// The signed-in reprint path starts and animates the activity itself and returns
				// early, so it uses a slide-in transition instead of the fade-in at the end.
				if (Account.hasLogin()) {// From contact us to Order History for
										 // re-printing.
					intent = new Intent(getActivity(), OrderHistoryActivity.class);
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("select_order_state", "reprint");
					intent.putExtra("from_where", "from_contact_us");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					return;
				} else {
					intent = new Intent(getActivity(), SigninActivity.class);
					intent.putExtra("ForwardPage", "OrderHistoryActivity");
					intent.putExtra("SelectPage", 1);
				}

			} else {
				intent = new Intent(getActivity(), FeedbackQuestionActivity.class);
				intent.putExtra("title", getResources().getString(R.string.TXT_FEEDBACKQUESTION_TITLE));

				String priority = "";
				String subject = "";
				// Rows 2, 3 and 4 map to High/Order Problem, Urgent/App Problem and
				// Low/Suggestion. Any other position would send empty strings.
				switch (position) {
				case 2:
					priority = "High";
					subject = "Order Problem";
					break;
				case 3:
					priority = "Urgent";
					subject = "App Problem";
					break;
				case 4:
					priority = "Low";
					subject = "Suggestion";
					break;
				default:
					break;
				}
				intent.putExtra("priority", priority);
				intent.putExtra("subject", subject);
				intent.putExtra("type", "New");
				intent.putExtra("index", position);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
			}

			// Shared exit for every path except the early reprint return, including the sign-in
			// redirects.
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
		}
	}
}
