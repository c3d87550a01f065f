/*
 * Static helpers that the checkout and order tests share to get from a launched app to a paid
 * order, and to read what the shop server stored. The usual order is launchApp, signUp, addPhoto
 * per photo, shipToMadrid, uploadAndOpenCart, continueToPayment, enterCard, then pay and
 * confirmation; placeOrder runs that whole chain. Screens advance through open(), which consumes
 * the application's started-activity queue and starts only the wanted screen, so drainStarted must
 * clear old entries first. The server's call log counts API calls, and its data folder holds one
 * folder per order.
 */
package com.alnoro.freeprints.workflow.pages.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.workflow.pages.account.TestPhotos;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.freeprints.workflow.pages.account.ShopApi;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way to payment for the checkout tests: the app started from its launcher, a new customer signed up
 * through the app's Account API, photos of the device (files, as the local gallery lists them) put in the
 * cart as the photo picker does, a shipping address on the cart, then the upload screen, the cart screen
 * and its Continue button.
 */
public final class CheckoutFixture {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private CheckoutFixture() {
    }

    /**
     * Starts the app as the launcher does, lets the home screen finish its start (it builds itself half a second
     * after the welcome screen) and drops the screens it opened on its own (welcome...).
     */
    public static Activity launchApp() {
        Activity home = Flow.launch();
        // Waits until the app has asked the server for its preferences, so the served config has
        // reached the app before any test step.
        Flow.waitUntil("preferences from the shop",
                () -> TestPurpleRainApp.shop.callLog().contains("site.get_preferences"));
        // Advances the main looper's clock by one second, which covers the half-second delayed
        // build with room to spare.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Flow.waitUntil("idle", () -> true);
        drainStarted();
        return home;
    }

    /** A new customer, signed up with a unique e-mail; returns the e-mail. The cart starts empty. */
    public static String signUp() {
        // The cart is emptied first so a new customer never inherits photos left by an earlier
        // test.
        PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
        // nanoTime makes every sign-up address in a run different, so the server never sees the
        // same e-mail twice.
        final String email = "ana" + System.nanoTime() + "@example.com";
        final JSONObject reply = Flow.signUp(email, "Secret123!", "Ana", "Lopez");
        // The server's reply is put into the failure message so a failed sign-up shows why.
        assertTrue("signed up: " + reply, Account.hasLogin() && email.equals(Account.getEmail()));
        return email;
    }

    /** An empty cart for the signed-in customer, as the home screen starts one after an order. */
    public static void newCart() {
        PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.Default);
    }

    /** A photo file on the device, added to the cart as the local gallery and the picker add it. */
    public static Cart.CartItem addPhoto(String name) throws Exception {
        // Robolectric must report external storage as mounted before the app-specific external
        // folder is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Flow.context().getExternalFilesDir(null), "DCIM");
        // The result of mkdirs is ignored, so a folder left by an earlier photo is fine.
        dir.mkdirs();
        File f = new File(dir, name);
        java.nio.file.Files.write(f.toPath(), TestPhotos.jpeg(name));
        Photo p = new Photo();
        p.from = Source.Local;
        // Derived from the name, so the same file name always gives the same id.
        p.id = String.valueOf(Math.abs(name.hashCode()));
        p.name = name;
        p.path = "file://" + f.getAbsolutePath();
        // Fixed sizes, set without reading the image bytes.
        p.width = 600;
        p.height = 400;
        p.timestamp = System.currentTimeMillis();
        // lastmodified is in seconds while timestamp above is in milliseconds.
        p.lastmodified = f.lastModified() / 1000;
        // The file URI is passed as both the first and third argument; fileOf later reads it back
        // from getUri().
        Cart.CartItem item = Cart.getInstance().addPhoto(p.path, null, p.path, p);
        item.setItemName(p.name);
        return item;
    }

    public static File fileOf(Cart.CartItem item) {
        return new File(item.getUri().substring("file://".length()));
    }

    /** The shipping address the customer confirmed, on the cart. */
    public static void shipToMadrid() {
        Address a = new Address();
        a.firstName = "Ana";
        a.lastName = "Lopez";
        a.address1 = "Calle Mayor 1";
        a.city = "Madrid";
        a.county = "Madrid";
        a.state = "Madrid";
        a.zip = "28013";
        a.phone = "600000000";
        Cart.getInstance().putShippingAddress(a);
    }

    /** The upload screen as the address pages open it. */
    public static FBYUploadingProgressActivity openUploadScreen() {
        return Flow.start(new Intent(Flow.context(), FBYUploadingProgressActivity.class));
    }

    /** The upload screen; when every photo is on the shop it opens the cart, which asks the shop for the price. */
    public static ShoppingCartActivity uploadAndOpenCart() {
        openUploadScreen();
        // Taken before the cart opens, so waitForPrice waits for a new price call rather than one
        // an earlier cart made.
        int prices = count("prints.get_price");
        ShoppingCartActivity cart = open(ShoppingCartActivity.class);
        waitForPrice(cart, prices);
        return cart;
    }

    /** Waits for the price answer after {@code prices} price calls, and the cart's Continue enabled. */
    public static void waitForPrice(final ShoppingCartActivity cart, final int prices) {
        // Both conditions must hold: with 3 price calls logged before, this waits for a 4th and
        // for Continue to be enabled.
        Flow.waitUntil("the cart priced", () -> count("prints.get_price") > prices
                && cart.findViewById(R.id.btnContinue).isEnabled());
    }

    /** Taps Continue on the cart. */
    public static PaymentActivity continueToPayment(ShoppingCartActivity cart) {
        cart.findViewById(R.id.btnContinue).performClick();
        // Other screens started on the way are dropped by open.
        return open(PaymentActivity.class);
    }

    /** Types the card and picks the expiry date (this month, the picker's default) as a customer does. */
    public static void enterCard(PaymentActivity pay, String number, String cvv) {
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText(number);
        ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText(cvv);
        pay.findViewById(R.id.payment_btnShowDatePicker).performClick();
        // A one-slot array the lambda can fill, since locals captured by a lambda must be
        // effectively final.
        final AlertDialog[] shown = {null};
        Flow.waitUntil("the expiry date picker", () -> {
            // The fragments are scanned again on every poll; the last showing picker dialog found
            // wins.
            for (android.support.v4.app.Fragment f : pay.getSupportFragmentManager().getFragments()) {
                if (f instanceof YearMonthPickerDialog && ((YearMonthPickerDialog) f).getDialog() != null
                        && ((YearMonthPickerDialog) f).getDialog().isShowing()) {
                    shown[0] = (AlertDialog) ((YearMonthPickerDialog) f).getDialog();
                }
            }
            return shown[0] != null;
        });
        AlertDialog picker = shown[0];
        // Accepting without changing the picker keeps its default month.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.waitUntil("picker closed", () -> !picker.isShowing());
    }

    /**
     * A new customer's order of the given photos, paid by card (the billing stand-in set to pay for this call only);
     * returns the confirmation screen.
     */
    public static com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity placeOrder(String... photos)
            throws Exception {
        signUp();
        for (String p : photos) {
            addPhoto(p);
        }
        shipToMadrid();
        PaymentActivity pay = continueToPayment(uploadAndOpenCart());
        enterCard(pay, "4111111111111111", "123");
        // Card charges succeed only for this click. The finally turns them off again even when the
        // confirmation never appears.
        shopserver.ShopServer.setCardChargeSucceeds(true);
        try {
            pay.findViewById(R.id.btnCreditCardPay).performClick();
            return confirmation();
        } finally {
            shopserver.ShopServer.setCardChargeSucceeds(false);
        }
    }

    /** After the payment: the add-on offer the shop makes after an order, declined (No thanks); the confirmation. */
    public static com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity confirmation() {
        // The offer screen has to be left through No thanks before the confirmation starts.
        open(com.alnoro.freeprints.workflow.pages.upsell.FullScreenImageActivity.class).findViewById(R.id.txt_nothanks).performClick();
        return open(com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity.class);
    }

    /** The newest order the stand-in stored. */
    public static String lastOrderOnShop() {
        List<String> ids = ordersOnShop();
        // Takes the last folder in name order; with no orders stored, get(-1) throws
        // IndexOutOfBoundsException.
        return ids.get(ids.size() - 1);
    }

    /** Taps the row or button showing this text, as a finger would (list rows through their list). */
    public static void tap(android.view.View root, String text) {
        android.view.View v = findText(root, text);
        assertNotNull("\"" + text + "\" on screen: " + Flow.texts(root), v);
        // Climbs from the text to its nearest clickable ancestor, stopping below a list, because
        // list rows take taps through their list.
        while (!v.isClickable() && v.getParent() instanceof android.view.View
                && !(v.getParent() instanceof android.widget.AbsListView)) {
            v = (android.view.View) v.getParent();
        }
        // A row that is not clickable itself gets an item click with its position and id, as a tap
        // on a list row does.
        if (v.getParent() instanceof android.widget.AbsListView && !v.isClickable()) {
            android.widget.AbsListView list = (android.widget.AbsListView) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    /**
     * Depth-first search for the first visible TextView whose text contains, not equals, the
     * string. A hidden view hides its whole subtree.
     */
    public static android.view.View findText(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The texts of the screen (Flow.texts), with the no-break spaces of the money format as plain spaces. */
    public static List<String> screen(Activity a) {
        List<String> out = new ArrayList<String>();
        for (String t : Flow.texts(a.getWindow().getDecorView())) {
            // The money format separates the number and the currency with a no-break space, which
            // would not match plain-space strings in the tests.
            out.add(t.replace('\u00a0', ' '));
        }
        return out;
    }

    /** Waits for a dialog (not a progress dialog) that is showing and returns the newest such. */
    public static Dialog latestDialog(String what) {
        final Dialog[] found = {null};
        Flow.waitUntil(what, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks from the newest shown dialog back, so the latest match is returned.
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                // Progress dialogs are skipped, since they can still be showing while the wanted
                // dialog appears.
                if (d.isShowing() && !(d instanceof android.app.ProgressDialog)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the error dialog of an alert (title, message, buttons) and returns its texts. */
    public static List<String> alertTexts(String what) {
        Dialog d = latestDialog(what);
        return Flow.texts(d.getWindow().getDecorView());
    }

    public static void tapOk(Dialog d) {
        // Handles both the support and the framework AlertDialog; any other dialog type fails the
        // cast.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Returns only after the dialog has closed, so the next step sees the screen behind it.
        Flow.waitUntil("dialog closed", () -> !d.isShowing());
    }

    /** Waits until some screen starts the given activity (others started meanwhile are dropped) and opens it. */
    public static <T extends Activity> T open(final Class<T> cls) {
        final Intent[] found = {null};
        final List<String> others = new ArrayList<String>();
        try {
            Flow.waitUntil(cls.getSimpleName() + " started", () -> {
                Intent i;
                // Consumes the queue until the match; earlier entries are dropped and recorded,
                // later ones stay queued.
                while ((i = shadowOf(PurpleRainApp.getLastInstance()).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        return true;
                    }
                    others.add(String.valueOf(i.getComponent()));
                }
                return false;
            });
        } catch (AssertionError e) {
            // Adds the dropped starts to the timeout message, so a failure shows which screens
            // opened instead.
            throw new AssertionError(e.getMessage() + "; started instead: " + others);
        }
        return Flow.start(found[0]);
    }

    /** The intent of the next screen some screen started, without opening it (null if none). */
    public static Intent nextStarted() {
        return shadowOf(PurpleRainApp.getLastInstance()).getNextStartedActivity();
    }

    public static void drainStarted() {
        // The body is empty because each call to nextStarted already takes one entry off the
        // queue.
        while (nextStarted() != null) {
            // dropped
        }
    }

    /**
     * Counts exact matches of the method name in the server's call log.
     */
    public static int count(String method) {
        int n = 0;
        for (String m : TestPurpleRainApp.shop.callLog()) {
            if (m.equals(method)) {
                n++;
            }
        }
        return n;
    }

    /** The orders the stand-in stored (its order folders), oldest first. */
    public static List<String> ordersOnShop() {
        List<String> ids = new ArrayList<String>();
        File[] dirs = new File(TestPurpleRainApp.shop.dataDir(), "orders").listFiles();
        // listFiles returns null when the orders folder does not exist yet, which gives an empty
        // list.
        if (dirs != null) {
            // File sorts by path name, so the order is that of the folder names.
            java.util.Arrays.sort(dirs);
            for (File d : dirs) {
                ids.add(d.getName());
            }
        }
        return ids;
    }

    /** The order as the stand-in keeps it (its state file). */
    public static JSONObject orderOnShop(String orderId) throws Exception {
        return ShopApi.savedOrder(orderId);
    }

    /** The cart file the app sent with the order, as the stand-in stored it. */
    public static JSONObject cartFileOf(String orderId) throws Exception {
        File[] files = new File(new File(TestPurpleRainApp.shop.dataDir(), "orders"), orderId).listFiles();
        assertNotNull("order folder of " + orderId, files);
        for (File f : files) {
            // Returns the first file whose name starts with "cart-"; listFiles gives no particular
            // order.
            if (f.getName().startsWith("cart-")) {
                return new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
            }
        }
        throw new AssertionError("no cart file for " + orderId);
    }

    /** GET of a page of the stand-in, as a browser shows it. */
    public static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at the end of the stream, where read returns -1.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The href of the link with this id in a page. */
    public static String link(String html, String id) {
        // Finds the id attribute, then the first href after it; 6 is the length of href=" so start
        // points at the URL itself.
        int at = html.indexOf("id=\"" + id + "\"");
        assertTrue("link " + id + " in " + html, at >= 0);
        int start = html.indexOf("href=\"", at) + 6;
        // Only &amp; is unescaped, so query strings come back with plain ampersands.
        return html.substring(start, html.indexOf('"', start)).replace("&amp;", "&");
    }

}
