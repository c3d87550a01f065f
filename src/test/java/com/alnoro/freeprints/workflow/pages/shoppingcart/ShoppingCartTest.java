/*
 * Drives the cart page through Robolectric for a shopper who has already chosen sizes, using the
 * Shopper steps to fill the cart, tap views and read back the visible texts. Each price check
 * follows one pattern: count the prints.get_price requests, act, then pass that count to priced so
 * the assertions read the answer to the new request. The tests follow the cart into its item list,
 * the promo code box, the payment page and, for an empty cart, the drawer's other destinations.
 * Cart.getInstance() is shared state, read alongside the screen to confirm that what is shown
 * matches the model.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.freeprints.workflow.pages.home.StartActivity;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart of a customer who chose sizes and gave an address: priced by the shop, its item list, the empty cart. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

    @Test
    public void cartPricedByTheShop_expressShipping_promoCode_thenOnToPayment() throws Exception {
        ShoppingCartActivity cart = cartOf2Photos();
        List<String> screen = screen(cart);
        // one free 10 × 15 print of each photo, two 13 × 18 prints of the first at 0.69; new customers get 15% off
        assertEquals("FREE", after(screen, "10×15"));
        // Two 13 × 18 prints at 0,69 each give 2 × 0,69 = 1,38, and the free 10 × 15 prints add
        // nothing.
        assertEquals("1,38 €", after(screen, "Subtotal"));
        assertEquals("1,99 €", after(screen, "Standard shipping:"));
        // 15% of the 1,38 subtotal is 0,207, which is shown rounded as -0,21.
        assertEquals("-0,21 €", after(screen, "Discount"));
        // 1,38 + 1,99 standard shipping - 0,21 = 3,16.
        assertEquals("3,16 €", after(screen, "Total"));
        // The express option's price is read from the text that follows its delivery time.
        assertEquals("Only 6,99 €", after(screen, "2-4 business days"));
        // the Continue label lies over its button, not under the button's raised elevation
        assertTrue(cart.findViewById(R.id.btn_continue_style).getZ() <= ((View) cart.findViewById(R.id.tvContinue).getParent()).getZ());

        // Price requests made so far; priced takes this count so the checks below wait for the
        // request caused by the tap.
        int prices = calls("prints.get_price");
        tap(cart.getWindow().getDecorView(), "Express shipping");
        priced(cart, prices);
        screen = screen(cart);
        assertEquals(Cart.expressShipping, Cart.getInstance().getShippingMethod());
        assertEquals("6,99 €", after(screen, "Express shipping:"));
        // Same discount with express shipping: 1,38 + 6,99 - 0,21 = 8,16.
        assertEquals("8,16 €", after(screen, "Total"));

        cart.findViewById(R.id.text_promo_code).performClick();
        android.app.Dialog promo = dialog("the promo code box");
        ((EditText) promo.findViewById(R.id.text_promo_code)).setText("FREESHIP");
        prices = calls("prints.get_price");
        promo.findViewById(R.id.btnEnterPromoCode).performClick();
        priced(cart, prices);
        screen = screen(cart);
        assertTrue(screen.toString(), screen.contains("Free shipping"));
        assertEquals("6,99 €", after(screen, "Express shipping:"));
        // The express price stays on screen and is followed by FREE, so the shipping is marked
        // free rather than hidden.
        assertEquals("FREE", after(screen, "6,99 €"));
        // The total equals the subtotal: shipping is free and the 0,21 new-customer discount is no
        // longer taken off, so FREESHIP takes its place.
        assertEquals("1,38 €", after(screen, "Total"));

        cart.findViewById(R.id.btnContinue).performClick();
        Intent pay = started(PaymentActivity.class);
        // The cart hands its figures to the payment page as a serializable extra under the key
        // OrderSummary.
        CartOrderSummary summary = (CartOrderSummary) pay.getSerializableExtra("OrderSummary");
        assertEquals(1.38f, summary.total, 0.001f);
        assertEquals(0f, summary.shipping, 0.001f);
    }

    @Test
    public void itemList_changeAQuantity_removeARow_theCartPricedAgain() throws Exception {
        ShoppingCartActivity cart = cartOf2Photos();
        // The item list is reached through the options menu, whose item id is the string resource
        // itself.
        assertEquals("Item list", shadowOf(cart).getOptionsMenu().findItem(R.string.str_item_list).getTitle().toString());
        shadowOf(cart).clickMenuItem(R.string.str_item_list);
        ShoppingCartProductListActivity list = opened(ShoppingCartProductListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.shopping_cart_product_ListView);
        // Rows follow the cart: the first photo's 10 × 15 and 13 × 18 prints, then the second
        // photo's 10 × 15.
        assertEquals("[10×15 Print, 1, FREE]", texts(row(rows, 0)).toString());
        assertEquals("[13×18 Print, 2, 1,38 €]", texts(row(rows, 1)).toString());
        assertEquals("[10×15 Print, 1, FREE]", texts(row(rows, 2)).toString());

        row(rows, 1).findViewById(R.id.product_count).performClick();
        AlertDialog picker = (AlertDialog) dialog("the quantity picker");
        // The quantity 4 replaces 2 only once the positive button is pressed.
        pick(picker, 4);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // 4 × 0,69 = 2,76.
        assertEquals("[13×18 Print, 4, 2,76 €]", texts(row(rows, 1)).toString());
        Cart.CartItem beach = Cart.getInstance().getItems().get(0);
        // The cart stores the 13 × 18 print under the size key 5x7.
        assertEquals(4, beach.getQuantity("5x7"));

        // the second photo's only print: removing its row takes the photo out of the cart
        View dune = row(rows, 2);
        // The long press is sent straight to the list's listener, with position and id 2.
        rows.getOnItemLongClickListener().onItemLongClick(rows, dune, 2, 2);
        AlertDialog menu = (AlertDialog) dialog("the row's menu");
        assertEquals("[Remove from cart]", texts(menu.getListView()).toString());
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        // Lets the queued work of the removal run before the list and the cart are counted.
        idle(300);
        // Three rows become two and two cart items become one, because the second photo had no
        // other print.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(1, Cart.getInstance().getItems().size());

        int prices = calls("prints.get_price");
        list.onBackPressed();
        // Back from the list uncovers the cart, which asks for a new price; the count taken before
        // lets priced wait for it.
        coveredAndBack(cart);
        priced(cart, prices);
        List<String> screen = screen(cart);
        // Each quantity is the text just before its size label.
        assertEquals("4", screen.get(screen.indexOf("13×18") - 1));
        assertEquals("1", screen.get(screen.indexOf("10×15") - 1));
        assertEquals("2,76 €", after(screen, "Subtotal"));
        // 15% of 2,76 is 0,414, shown as 0,41: 2,76 + 1,99 - 0,41 = 4,34.
        assertEquals("4,34 €", after(screen, "Total"));
    }

    @Test
    public void promoCodeRefusedByTheShop_itsMessageShown_theCartKeepsItsPrice() throws Exception {
        ShoppingCartActivity cart = cartOf2Photos();
        // Both counts are taken before the code is sent, so the wait below can see the requests
        // that follow the refusal.
        int prices = calls("prints.get_price");
        int accountReads = calls("customer.get_info");
        // 5.00 off needs an order of 10.00 or more
        enterPromo(cart, "SAVE5");
        AlertDialog refused = (AlertDialog) dialog("the shop's answer");
        // The shop's message names the code and the minimum order, which this 3,16 cart is below.
        assertEquals("[Promo code, The code SAVE5 needs an order of at least 10,00 €., OK]", screen(refused).toString());
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertTrue(cart.findViewById(R.id.btnContinue).isEnabled());
        assertEquals("3,16 €", after(screen(cart), "Total"));
        assertEquals("the refused code is not kept", "", Cart.getInstance().getPromoCode());
        // the app asks the price again at once, without the code
        Flow.waitUntil("the price asked again", () -> calls("prints.get_price") >= prices + 2
                && calls("customer.get_info") > accountReads);
        // After two more price requests and a fresh account read, this gives their answers time to
        // reach the screen.
        idle(500);
        List<String> screen = screen(cart);
        // The new-customer discount is back on screen, so the repeated request was priced without
        // the refused code.
        assertTrue(screen.toString(), screen.contains("15% off for new customers"));
        assertEquals("3,16 €", after(screen, "Total"));
    }

    @Test
    public void emptyCart_thePageShowsIt_photosWithoutPrintsCountAsEmpty() throws Exception {
        photosOnDevice("snow.jpg:2400:1600");
        StartActivity home = home();
        drawer(home, R.id.sliding_menu_shoppingcart);
        // With nothing in the cart, the drawer opens the empty-cart page.
        EmptyShoppingCartActivity empty = opened(EmptyShoppingCartActivity.class);
        assertTrue(screen(empty).toString(), screen(empty).contains("Your shopping cart is empty."));

        SelectSizeActivity sizes = pickPhotos(home, "snow.jpg");
        AlertDialog picker = tapSize(sizes, "10 × 15");
        // A quantity of 0 still leaves one cart item, yet the drawer opens the empty-cart page: a
        // photo without prints does not count.
        pick(picker, 0);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Cart.getInstance().getItems().size());
        drawer(home, R.id.sliding_menu_shoppingcart);
        opened(EmptyShoppingCartActivity.class);

        picker = tapSize(sizes, "10 × 15");
        pick(picker, 1);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        drawer(home, R.id.sliding_menu_shoppingcart);
        // With one print, the drawer goes to the address form in its new-user action rather than
        // to the cart; this test's shopper never signed up.
        EditAddressActivity address = opened(EditAddressActivity.class);
        assertEquals(EditAddressActivity.newUserAction, address.getIntent().getAction());
    }

    // ------------------------------------------------------------------ steps

    /** A new customer's cart: two photos, two 13 × 18 prints of the first, signed up, a Madrid address. */
    private static ShoppingCartActivity cartOf2Photos() throws Exception {
        photosOnDevice("beach.jpg:2400:1600", "dune.jpg:1600:2400");
        SelectSizeActivity sizes = pickPhotos("beach.jpg", "dune.jpg");
        // The sizes page starts on beach.jpg, so this 13 × 18 choice applies to the first photo.
        AlertDialog picker = tapSize(sizes, "13 × 18");
        pick(picker, 2);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // Signing up before checkout makes this a new customer, which the tests' 15% discount
        // relies on.
        signUp("Ana");
        return checkOutToCart(sizes);
    }

    private static void enterPromo(ShoppingCartActivity cart, String code) {
        cart.findViewById(R.id.text_promo_code).performClick();
        android.app.Dialog promo = dialog("the promo code box");
        ((EditText) promo.findViewById(R.id.text_promo_code)).setText(code);
        // Counted before the tap, so the wait ends at the first price request after it; the idle
        // then lets the answer be shown.
        int prices = calls("prints.get_price");
        promo.findViewById(R.id.btnEnterPromoCode).performClick();
        Flow.waitUntil("the shop asked", () -> calls("prints.get_price") > prices);
        idle(500);
    }

    private static View row(ListView list, int position) {
        // A ListView creates its child views only when laid out, so it is measured and laid out at
        // 1080 × 2000 first; without this, getChildAt finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // Children are indexed from the first visible row, so the adapter position is shifted by
        // it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
