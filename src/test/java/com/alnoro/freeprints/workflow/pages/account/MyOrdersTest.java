/*
 * Robolectric tests of the drawer's order list and of the order detail actions (cancel, change
 * address, reprint, reorder, track), driving the app against the test shop. Before each test a
 * fresh account with one address is created through ShopApi and signed in from the home screen;
 * orders are then placed straight on the shop, and shippedOrder moves the shop's clock on so an
 * order counts as shipped. Tests open screens through Steps, read what is shown as texts joined
 * with '|', and check both the screen and what ShopApi.savedOrder reports the shop stored.
 * Steps.settle runs after each test.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.addressbook.SelfServiceReviewAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.ContactUsFragment;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderDetailQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.freeprints.workflow.pages.home.FeedbackQuestionTempActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.home.WebViewActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's "My orders" and the contact page's order changes, for orders placed on the shop. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
    /**
     * 49 h in milliseconds: 49 × 3600 × 1000 = 176,400,000, the amount shippedOrder moves the
     * shop's clock.
     */
    private static final long HOURS_49 = 49L * 3600 * 1000;
    /**
     * Session key returned by createAccount; every order placed in the test and the reprint-count
     * check use it.
     */
    private String session;
    private StartActivity home;

    @After
    public void settle() {
        Steps.settle();
    }

    @Before
    public void signedInWithAnAddress() throws Exception {
        // Starts signed out; the nanoTime in the address gives each run a new e-mail, so
        // createAccount never meets an existing account.
        Steps.signedOut();
        String email = "buyer" + System.nanoTime() + "@example.com";
        session = ShopApi.createAccount(email, "Secret123", "Ana", "Lopez");
        ShopApi.addAddress(session, "Ana", "Lopez", "Calle Mayor 1", "Madrid", "28013");
        home = Steps.home();
        Steps.signIn(home, email, "Secret123");
    }

    /** An order of {@code prints} 4x6 prints to the customer's address, placed now. */
    private String order(int prints) throws Exception {
        // nanoTime makes each call's item id distinct, so several orders in one test do not
        // collide.
        return ShopApi.placeOrder(session, "ITEM" + System.nanoTime(), prints,
                ShopApi.shipTo("Ana", "Lopez", "Calle Mayor 1", "Madrid", "28013"));
    }

    /** An order placed two days ago: it has shipped (the shop's clock moves on). */
    private String shippedOrder(int prints) throws Exception {
        String id = order(prints);
        TestPurpleRainApp.shop.advanceClock(HOURS_49);
        return id;
    }

    private static String texts(Activity screen) {
        // (money is shown with a no-break space before the currency)
        return String.join("|", Flow.texts(screen.getWindow().getDecorView())).replace('\u00a0', ' ');
    }

    /** The order list: the drawer's "My orders", waiting for {@code n} orders. */
    private ExpandableListView myOrders(int n) {
        // Opens My orders from the drawer on the home screen, then waits for the list.
        Steps.drawer(home, R.id.menu_myorders_layout, MyOrdersFragment.class);
        return orderList(home, n);
    }

    private static ExpandableListView orderList(Activity screen, int n) {
        ExpandableListView list = screen.findViewById(R.id.purchased_list);
        // Each expanded order shows a header row and an item row, so n orders need at least 2n
        // laid-out children; rows and tapOrder index the list on that layout.
        Steps.waitFor(n + " orders listed", () -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == n && list.getChildCount() >= 2 * n);
        return list;
    }

    /** The orders as listed: order id, then its line and status texts. */
    private static List<String> rows(ExpandableListView list) {
        // One string per laid-out child, its texts joined with '|'; only children currently laid
        // out are read.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.join("|", Flow.texts(list.getChildAt(i))));
        }
        return out;
    }

    /** Taps the item line of the order; returns the screen it opens from {@code screen}. */
    private static void tapOrder(ExpandableListView list, String orderId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A header's first text is its order id; the click goes to the row after it, the item
            // line, with its adapter position counted from the first visible one.
            if (Flow.texts(list.getChildAt(i)).get(0).equals(orderId)) {
                list.performItemClick(list.getChildAt(i + 1), list.getFirstVisiblePosition() + i + 1, i + 1);
                // An always-true condition, used as an idle step so the click's screen change is
                // processed before returning.
                Flow.waitUntil("idle", () -> true);
                return;
            }
        }
        // Lists the rows seen so a failure shows what was on screen.
        throw new AssertionError("no order " + orderId + " in " + rows(list));
    }

    /**
     * listed is the number of orders the list must show before the tap.
     */
    private MyOrderDetailActivity detail(String orderId, int listed) {
        tapOrder(myOrders(listed), orderId);
        return Steps.next(home, MyOrderDetailActivity.class);
    }

    @Test
    public void ordersListedWithTheirState() throws Exception {
        // The shipped order is placed first and the printing one second; the list shows the newest
        // first, hence printing in rows 0 and 1.
        String shipped = shippedOrder(3);
        String printing = order(2);
        ExpandableListView list = myOrders(2);
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.get(0).startsWith(printing + "|"));
        // Item row of a printing order: a line, the state, then the delivery estimate; the pattern
        // expects two spaces in "4x6  prints".
        assertTrue(rows.toString(), rows.get(1).matches("4x6  prints\\|Printing\\|Arrives by .*"));
        assertTrue(rows.toString(), rows.get(2).startsWith(shipped + "|"));
        assertTrue(rows.toString(), rows.get(3).matches("4x6  prints\\|Shipped on .*\\|Arrives by .*"));

        // Contact us > change my order > the shipping address: only the orders whose address can still change.
        ContactUsFragment contact = Steps.drawer(home, R.id.menu_contactus_layout, ContactUsFragment.class);
        Steps.tapText(contact.getView(), "I want to change my order");
        FeedbackQuestionTempActivity change = Steps.next(home, FeedbackQuestionTempActivity.class);
        Steps.tapText(change.getWindow().getDecorView(), "Change the shipping address");
        OrderHistoryActivity byState = Steps.next(change, OrderHistoryActivity.class);
        // Only the printing order is listed there, so the list is awaited with one order.
        List<String> changeable = rows(orderList(byState, 1));
        assertTrue(changeable.toString(), changeable.get(0).startsWith(printing + "|"));
    }

    @Test
    public void expiredSessionAsksToSignInAgain() throws Exception {
        // Signed out on the shop meanwhile (e.g. another device): the order list is refused (error 3); the app
        // signs out and offers the sign-in screen with the e-mail filled in.
        String email = Account.getEmail();
        // Logging out on the shop with the app's own session key makes that key invalid for the
        // next request the app sends.
        order(1);
        assertTrue(ShopApi.post("customer.logout", "_sessionKey", Account.getSessionKey()).optBoolean("result"));
        Steps.drawer(home, R.id.menu_myorders_layout, MyOrdersFragment.class);

        // Waits for a sign-in screen started with the DefaultEmail extra, the one offered after
        // the refused list.
        SigninActivity signin = Steps.next(home, SigninActivity.class, i -> i.hasExtra("DefaultEmail"));
        assertFalse(Account.hasLogin());
        assertEquals(email, ((EditText) signin.findViewById(R.id.edtEmail_login)).getText().toString());
    }

    @Test
    public void orderDetailAndSummary() throws Exception {
        String id = order(3);
        MyOrderDetailActivity detail = detail(id, 1);
        String shown = texts(detail);
        assertTrue(shown, shown.startsWith(id + "|"));
        assertTrue(shown, shown.contains("|4x6 prints|"));
        assertTrue(shown, shown.contains("|Printing|Arrives by "));
        // Name, then street, and city, region and zip on the next line, as the detail screen
        // renders the address.
        assertTrue(shown, shown.contains("|Ana Lopez|Calle Mayor 1\nMadrid, Madrid,  28013|"));
        assertTrue(shown, shown.contains("|Change the shipping address|Cancel my order|Order details|"));

        Steps.tapText(detail.getWindow().getDecorView(), "Order details");
        OrderSummaryActivity summary = Steps.next(detail, OrderSummaryActivity.class);
        Steps.waitFor("the order from the shop", () -> texts(summary).contains("Total"));
        String sum = texts(summary);
        // 3 prints of 10x15 (4x6) are free; standard shipping is paid by card.
        assertTrue(sum, sum.contains("#" + id));
        // Three free 10×15 prints in standard shipping, so the total is the shipping charge alone.
        assertTrue(sum, sum.contains("Standard shipping:|3|10×15|FREE"));
        assertTrue(sum, sum.contains("Shipping|1,99 €|Total|1,99 €|Card*1111"));
    }

    @Test
    public void cancelOrderWithReason() throws Exception {
        String id = order(3);
        MyOrderDetailActivity detail = detail(id, 1);
        Steps.tapText(detail.getWindow().getDecorView(), "Cancel my order");
        Steps.dialogWith("Do you really want to cancel this order?");
        // Confirms the question; the reasons screen opens only after the positive button.
        Steps.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        FeedbackCancelOrderQuestionActivity reasons = Steps.next(detail, FeedbackCancelOrderQuestionActivity.class);
        assertTrue(texts(reasons), texts(reasons).contains("Why do you want to cancel your order?|I ordered the wrong photos|"));
        Steps.tapText(reasons.getWindow().getDecorView(), "I ordered the wrong sizes or quantities");

        SelfServiceOrderConfirmActivity done = Steps.next(reasons, SelfServiceOrderConfirmActivity.class);
        assertTrue(texts(done), texts(done).contains("Your order was cancelled."));
        JSONObject onShop = ShopApi.savedOrder(id);
        assertTrue(onShop.getBoolean("cancelled"));
        // The shop keeps the chosen reason as the code "2".
        assertEquals("2", onShop.getString("cancelReason"));
    }

    @Test
    public void cancelRules() throws Exception {
        String shipped = shippedOrder(2);
        String id = order(1);
        // The list is read once and reused for both orders; tapOrder walks its children each time.
        ExpandableListView list = myOrders(2);

        // "Other reason" asks for the details, which go to the shop with it.
        tapOrder(list, id);
        MyOrderDetailActivity detail = Steps.next(home, MyOrderDetailActivity.class);
        Steps.tapText(detail.getWindow().getDecorView(), "Cancel my order");
        Steps.tap(Steps.dialogWith("Do you really want to cancel this order?"), DialogInterface.BUTTON_POSITIVE);
        FeedbackCancelOrderQuestionActivity reasons = Steps.next(detail, FeedbackCancelOrderQuestionActivity.class);
        Steps.tapText(reasons.getWindow().getDecorView(), "Other reason");
        FeedbackCancelOrderDetailQuestionActivity why = Steps.next(reasons, FeedbackCancelOrderDetailQuestionActivity.class);
        ((EditText) why.findViewById(R.id.cancel_order_detail_reason)).setText("Found a better photo");
        // The submit action sits in the options menu, so it is clicked through the activity's
        // menu.
        shadowOf(why).clickMenuItem(R.string.TXT_CANCEL_ORDER_DETAIL_SUBMIT);
        Steps.next(why, SelfServiceOrderConfirmActivity.class);
        // "Other reason" is stored as code 9 followed by the typed details.
        assertEquals("9: Found a better photo", ShopApi.savedOrder(id).getString("cancelReason"));

        // A shipped order cannot be cancelled: the app says so and the order stays.
        tapOrder(list, shipped);
        MyOrderDetailActivity shippedDetail = Steps.next(home, MyOrderDetailActivity.class);
        Steps.tapText(shippedDetail.getWindow().getDecorView(), "Cancel my order");
        // The refusal dialog appears instead of the confirmation, and the shop's order is checked
        // to be still not cancelled.
        Steps.dialogWith("This order is already in production and can no longer be cancelled.");
        assertFalse(ShopApi.savedOrder(shipped).getBoolean("cancelled"));
    }

    @Test
    public void changeOrderAddress() throws Exception {
        String id = order(2);
        MyOrderDetailActivity detail = detail(id, 1);
        Steps.tapText(detail.getWindow().getDecorView(), "Change the shipping address");
        EditAddressActivity form = Steps.next(detail, EditAddressActivity.class);
        ((EditText) form.findViewById(R.id.shippingaddress_firstname)).setText("Ana");
        ((EditText) form.findViewById(R.id.shippingaddress_lastname)).setText("Lopez");
        ((EditText) form.findViewById(R.id.shippingaddress_address1)).setText("Plaza Nueva 8");
        ((EditText) form.findViewById(R.id.shippingaddress_zipcode)).setText("18009");
        ((EditText) form.findViewById(R.id.shippingaddress_city)).setText("Granada");
        ((EditText) form.findViewById(R.id.shippingaddress_county)).setText("Granada");
        // Submits the edited address from the options menu.
        shadowOf(form).clickMenuItem(R.string.TXT_SUBMIT_CAPITAL);

        SelfServiceOrderConfirmActivity done = Steps.next(form, SelfServiceOrderConfirmActivity.class);
        assertTrue(texts(done), texts(done).contains("Plaza Nueva 8"));
        JSONObject onShop = ShopApi.savedOrder(id);
        assertEquals("Plaza Nueva 8", onShop.getJSONObject("address").getString("address1"));
        // The shop keeps the new street and zip code on the order's address.
        assertEquals("18009", onShop.getJSONObject("address").getString("zipCode"));
    }

    @Test
    public void reprintDamagedItems() throws Exception {
        String id = shippedOrder(3);
        MyOrderDetailActivity detail = detail(id, 1);
        // A new account starts with 3 reprints; one reprint later the shop reports 2.
        assertEquals(3, Account.getRemainReprintCount());
        Steps.tapText(detail.getWindow().getDecorView(), "My order is late");
        SelfServiceReviewAddressActivity review = Steps.next(detail, SelfServiceReviewAddressActivity.class);
        Steps.tapText(review.getWindow().getDecorView(), "This address is correct");
        // Confirms the dialog that shows the address being reprinted to.
        Steps.tap(Steps.dialogWith("Calle Mayor 1"), DialogInterface.BUTTON_POSITIVE);

        SelfServiceReprintOrderConfirmActivity done = Steps.next(review, SelfServiceReprintOrderConfirmActivity.class);
        assertTrue(texts(done), texts(done).contains("|Reprinting|"));
        assertTrue(texts(done), texts(done).contains("Your reprinted photos arrive in 5 to 10 business days.|Ana Lopez|Calle Mayor 1\nMadrid, Madrid,  28013"));
        JSONObject onShop = ShopApi.savedOrder(id);
        assertEquals(1, onShop.getJSONArray("reprints").length());
        // One reprint, whose option id is the order id followed by "-4x6".
        assertEquals(id + "-4x6", onShop.getJSONArray("reprints").getJSONObject(0).getJSONArray("optionIds").getString(0));
        assertEquals(2, ShopApi.post("customer.get_info", "_sessionKey", session).getInt("remain_reprint_count"));
    }

    @Test
    public void reorderIntoTheCart() throws Exception {
        String id = order(3);
        MyOrderDetailActivity detail = detail(id, 1);
        Steps.tapText(detail.getWindow().getDecorView(), "Reorder prints");

        Steps.next(detail, ShoppingCartActivity.class);
        List<Cart.CartItem> items = Cart.getInstance().getItems();
        assertEquals(1, items.size());
        // The reordered cart item carries the order's 3 prints, and the cart takes the order's
        // address.
        assertEquals(3, items.get(0).getAllSizePrintCount());
        assertEquals("Calle Mayor 1", Cart.getInstance().getAddressObj().address1);
    }

    @Test
    public void trackShipment() throws Exception {
        String id = shippedOrder(2);
        MyOrderDetailActivity detail = detail(id, 1);
        Steps.tapText(detail.getWindow().getDecorView(), "Track my order");

        WebViewActivity tracking = Steps.next(detail, WebViewActivity.class);
        String url = tracking.getIntent().getStringExtra("WebData");
        // Tracking number built from the order id without its first two characters; an id such as
        // "AB123" gives "TRK123-1".
        String number = "TRK" + id.substring(2) + "-1";
        assertTrue(url, url.contains("deliveryNo=" + number + "&orderID=" + id));
        // The page the shop serves for it.
        try (InputStream in = new URL(url).openStream()) {
            String page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(page, page.contains("Order " + id + " is shipped."));
            assertTrue(page, page.contains("Tracking number: " + number));
        }
    }

    @Test
    public void pinnedHeaderWithAnOrderCollapsed() throws Exception {
        order(1);
        order(1);
        // Listed newest first, so of four orders the third placed is second in the list.
        String secondListed = order(1); // (newest first)
        order(1);
        Steps.drawer(home, R.id.menu_myorders_layout, MyOrdersFragment.class);
        ExpandableListView list = home.findViewById(R.id.purchased_list);
        // Waits on the group count only, as the first group is collapsed afterwards.
        Steps.waitFor("4 orders listed", () -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == 4);
        // With a keyboard: the newest order's header is selected and enter collapses its order.
        list.requestFocus();
        // Down then up leaves the selection on the first header; centre toggles that group closed.
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        key(list, KeyEvent.KEYCODE_DPAD_UP);
        key(list, KeyEvent.KEYCODE_DPAD_CENTER);
        Flow.waitUntil("idle", () -> true);
        assertFalse(list.isGroupExpanded(0));

        // Scrolled just past it, the next order is at the top and the pinned header names it.
        list.scrollListBy(list.getChildAt(0).getHeight() + 3);
        assertEquals(secondListed, Flow.texts(list.getChildAt(0)).get(0));
        TextView pinned = home.findViewById(R.id.stickyHeaderView).findViewById(R.id.order_id);
        assertEquals(secondListed, pinned.getText().toString());
    }

    /**
     * A full key press: a down event then an up event for the same code.
     */
    private static void key(View view, int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
