/*
 * Robolectric tests that drive the contact-us list from the home drawer and check three things:
 * where each row leads, that a support ticket is checked and then stored by the shop, and that the
 * cancel-order questionnaire records a reason or shows a refusal. Helpers find a row by its exact
 * text, tap it and take the screen it started. Tests then read the shop's state as JSON to confirm
 * what reached it. Each test sets its own sign-in state first rather than relying on what earlier
 * tests left.
 */
package com.alnoro.freeprints;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.freeprints.workflow.pages.account.SigninActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderDetailQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackQuestionTempActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.rewards.Member;
import com.alnoro.freeprints.workflow.pages.account.ShopApi;
import com.planetart.fpes.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact us: its rows, a support ticket, and the questionnaire that cancels an order. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    /**
     * Returns only once the row container is part of the home screen, so callers can look up rows
     * straight away.
     */
    static StartActivity openContactUs() {
        StartActivity start = Member.launchHome();
        Member.tapDrawer(start, R.id.menu_contactus_layout);
        Flow.waitUntil("contact us", () -> start.findViewById(R.id.contactUsQuestionContainer) != null);
        return start;
    }

    /** The row (of a contact-us style list) showing this text. */
    static View row(View root, String text) {
        // Only direct children of the container are read, each through its question text. The
        // match is exact, so a label with a line break must be passed with its \n.
        ViewGroup list = (ViewGroup) root.findViewById(R.id.contactUsQuestionContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.contactUsQuestionText);
            if (t != null && text.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        // The failure lists every visible text under the root, which shows the labels the page
        // really has.
        throw new AssertionError("no row " + text + " in " + Flow.texts(root));
    }

    static Intent tapRow(Activity screen, String text) {
        // getNextStartedActivity removes the intent from the activity's queue, so each tap's
        // intent is read once and a later tap reads its own.
        row(screen.getWindow().getDecorView(), text).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing opened by " + text, next);
        return next;
    }

    static JSONObject shopState() throws Exception {
        // The shop's whole stored state, read by the tests to check what the app's calls left
        // there.
        return ShopApi.shopState();
    }

    @Test
    public void eachRowOpensItsPage() {
        // Signing out first makes the first tap meet the signed-out case, whatever state earlier
        // tests left behind.
        Account.logoutByUser();
        StartActivity start = openContactUs();
        // Changing an order needs an account: sign in first, then on to that page.
        Intent signIn = tapRow(start, "I want to change my order");
        assertEquals(SigninActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("FeedbackQuestionTempActivity", signIn.getStringExtra("ForwardPage"));

        // Once signed up, the same row opens the change page directly instead of the sign-in
        // screen.
        Member.signUp("Max");
        Intent change = tapRow(start, "I want to change my order");
        assertEquals(FeedbackQuestionTempActivity.class.getName(), change.getComponent().getClassName());
        Intent late = tapRow(start, "My order is late");
        assertEquals(OrderHistoryActivity.class.getName(), late.getComponent().getClassName());
        assertEquals("reprint", late.getStringExtra("select_order_state"));
        // The three ticket rows differ in their subject and priority extras;
        // supportTicketReachesTheShop shows these values reaching the stored ticket.
        Intent product = tapRow(start, "A problem with my product");
        assertEquals(FeedbackQuestionActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("Order Problem", product.getStringExtra("subject"));
        assertEquals("High", product.getStringExtra("priority"));
        Intent app = tapRow(start, "I have a problem\nwith the app");
        assertEquals("App Problem", app.getStringExtra("subject"));
        assertEquals("Urgent", app.getStringExtra("priority"));
        Intent idea = tapRow(start, "I have a suggestion");
        assertEquals("Suggestion", idea.getStringExtra("subject"));
        assertEquals("Low", idea.getStringExtra("priority"));

        // "I want to change my order": cancel, change the address, or something else.
        FeedbackQuestionTempActivity changePage = Flow.start(change);
        // The cancel and address options are told apart only by the select_order_state extra of
        // the screen they start.
        assertEquals("cancel", tapRow(changePage, "Cancel an order").getStringExtra("select_order_state"));
        assertEquals("shippingaddress", tapRow(changePage, "Change the shipping address").getStringExtra("select_order_state"));
        Intent other = tapRow(changePage, "Something else");
        assertEquals(FeedbackQuestionActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("Order change", other.getStringExtra("subject"));
    }

    @Test
    public void supportTicketReachesTheShop() throws Exception {
        // signUp returns the new account's email, which the ticket form is expected to fill in
        // already.
        String email = Member.signUp("Nia");
        StartActivity start = openContactUs();
        FeedbackQuestionActivity ticket = Flow.start(tapRow(start, "I have a problem\nwith the app"));
        assertEquals(email, ((EditText) ticket.findViewById(R.id.feedback_email)).getText().toString());

        // Nothing is sent without a description.
        ticket.findViewById(R.id.feedback_send).performClick();
        // Besides the toast, the shop's call log must show no feedback call, which proves the
        // request is stopped before it is sent.
        assertEquals("Please enter your email address and describe your question.", ShadowToast.getTextOfLatestToast());
        assertFalse(TestPurpleRainApp.shop.callLog().contains("site.create_feedback"));

        ((EditText) ticket.findViewById(R.id.feedback_description)).setText("The app closes when I open my albums.");
        // With a description filled in, the same button sends the ticket, and the test waits for
        // the screen to finish itself.
        ticket.findViewById(R.id.feedback_send).performClick();
        Flow.waitUntil("sent", ticket::isFinishing);
        assertEquals("Thank you! Your message has been sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());

        // The last entry is taken because tickets from other tests may already be stored ahead of
        // this one.
        JSONArray tickets = shopState().getJSONArray("feedback");
        JSONObject sent = tickets.getJSONObject(tickets.length() - 1);
        assertEquals(email, sent.getString("email"));
        // The contact email and the account field both carry the signed-in email here, because the
        // filled-in email was left unchanged.
        assertEquals(email, sent.getString("account"));
        assertEquals("App Problem", sent.getString("subject"));
        assertEquals("Urgent", sent.getString("priority"));
        assertEquals("The app closes when I open my albums.", sent.getString("desc"));
    }

    /** From an order's "cancel" action: the app asks to confirm, then opens the questionnaire. */
    static FeedbackCancelOrderQuestionActivity questionnaire(StartActivity start, String orderId) {
        // The order action asks for confirmation in a dialog, which is read as the latest dialog
        // Robolectric recorded.
        OrderActionHelper.getInstance().cancelOrder(start, orderId);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to cancel this order?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Peeking waits for the questionnaire to start without taking its intent, which leaves it
        // for Flow.next to take, check and open.
        Flow.waitUntil("questionnaire", () -> shadowOf(start).peekNextStartedActivity() != null);
        return Flow.next(start, FeedbackCancelOrderQuestionActivity.class);
    }

    @Test
    public void cancelQuestionnaireCancelsTheOrder() throws Exception {
        Member.signUp("Omar");
        // A free order placed through the shop gives a cancellable order. Its id is the key into
        // the shop's orders map read at the end.
        String orderId = ShopOrders.placeFreeOrder();
        // Home is launched after the order exists, and the questionnaire is reached through the
        // order action rather than through the contact-us rows.
        StartActivity start = Member.launchHome();
        FeedbackCancelOrderQuestionActivity questions = questionnaire(start, orderId);
        // The reasons come from the shop's configuration.
        assertTrue(Flow.texts(questions.getWindow().getDecorView()).contains("I ordered the wrong sizes or quantities"));

        // Tapping a reason sends the cancellation; the wait ends once the confirmation screen is
        // queued.
        row(questions.getWindow().getDecorView(), "I ordered the wrong photos").performClick();
        Flow.waitUntil("cancelled", () -> shadowOf(questions).peekNextStartedActivity() != null);
        Intent confirmed = shadowOf(questions).getNextStartedActivity();
        assertEquals(SelfServiceOrderConfirmActivity.class.getName(), confirmed.getComponent().getClassName());
        assertEquals("cancel", confirmed.getStringExtra("from"));
        JSONObject order = shopState().getJSONObject("orders").getJSONObject(orderId);
        // The shop's record for this order must now be marked cancelled and carry the reason that
        // the chosen row sends.
        assertTrue(order.getBoolean("cancelled"));
        assertEquals("1", order.getString("cancelReason"));
    }

    @Test
    public void otherReasonAsksForDetailsAndACancelledOrderCannotBeCancelledAgain() throws Exception {
        Member.signUp("Pia");
        String orderId = ShopOrders.placeFreeOrder();
        StartActivity start = Member.launchHome();
        FeedbackCancelOrderQuestionActivity questions = questionnaire(start, orderId);
        // This row does not cancel straight away; it opens a detail page for free text.
        row(questions.getWindow().getDecorView(), "Other reason").performClick();
        FeedbackCancelOrderDetailQuestionActivity details = Flow.next(questions, FeedbackCancelOrderDetailQuestionActivity.class);
        ((EditText) details.findViewById(R.id.cancel_order_detail_reason)).setText("Ordered twice by mistake");
        // Submitting goes through onOptionsItemSelected with a menu item whose id is the submit
        // string resource, so the menu never has to be inflated or tapped.
        details.onOptionsItemSelected(new RoboMenuItem(R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT));
        Flow.waitUntil("cancelled", () -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals(SelfServiceOrderConfirmActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // For this row the stored reason is "9: " followed by the typed detail.
        assertEquals("9: Ordered twice by mistake", shopState().getJSONObject("orders").getJSONObject(orderId).getString("cancelReason"));

        // Cancelling it again: the shop refuses and the app shows why.
        FeedbackCancelOrderQuestionActivity again = questionnaire(start, orderId);
        row(again.getWindow().getDecorView(), "I ordered the wrong photos").performClick();
        // The wait checks the visible texts of the latest dialog, because the refusal is shown in
        // an AlertDialog rather than in a toast.
        Flow.waitUntil("refusal shown", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This order is already cancelled."));
        // An empty queue on the second questionnaire means no confirmation screen followed the
        // refusal.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }
}
