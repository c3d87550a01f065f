/*
 * Creates a fresh customer for each add-on test, saves an address, puts two generated photos in
 * the cart, uploads them and pays through the cart and payment screens, then returns the screen
 * started after payment. The screen helpers drive Robolectric activities and the queue of started
 * intents; most actions drain that queue first so the next lookup sees only what the action
 * starts. State is static and shared: email selects the customer's order in the shop's stored
 * state, photos feeds the picker, and reviewTexts keeps the last review page. Time moves only
 * through idle and waitFor.
 */
package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.payment.SpinnerDatePicker;
import com.alnoro.freeprints.tools.MyTextView;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PhotoUploadScheduler;
import com.alnoro.freeprints.workflow.pages.edit.ImageTouchView;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.workflow.pages.account.ShopApi;
import com.planetart.fpes.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import shopserver.ShopServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new customer's first order, placed through the app's own checkout (cart screen, Continue, payment page,
 * card), and what the user then does on the add-on screens the app opens after it. The shop stand-in offers
 * the given add-on after the order; card charges succeed (billing switch on) until a test turns them off.
 */
final class UpsellOrder {
    /** The order's photos, as the device gallery lists them. */
    static final List<Photo> photos = new ArrayList<>();
    /**
     * The current customer's unique sign-up e-mail; order() and the tests' account lookups select
     * by it, so placeOrderAndOpenOffer must have set it first.
     */
    static String email;
    /** The texts of the add-on's review page, as the user saw them before paying. */
    static List<String> reviewTexts;

    /**
     * Added to the e-mail so two orders still get different addresses even if System.nanoTime
     * repeats.
     */
    private static int count;
    /**
     * Controllers of screens opened through open(), keyed by activity; over() needs them to move a
     * screen through pause, stop, restart and resume. Screens started any other way are not in it.
     */
    private static final Map<Activity, ActivityController<?>> shown = new HashMap<>();

    private UpsellOrder() {
    }

    /** Places an order of two photos and returns the screen the app opens after the payment (the add-on offer). */
    static Activity placeOrderAndOpenOffer(String... offer) throws Exception {
        // Sets the shop's offer and turns charges on before the app starts, since the order below
        // is paid by card.
        TestPurpleRainApp.shop.offerAddOn(offer);
        ShopServer.setCardChargeSucceeds(true);
        Flow.launch();
        // the home screen is ready (it shows itself half a second after the start)
        idle(1000);

        // nanoTime plus the counter makes each call sign up a new account, so orders of earlier
        // tests never match order().
        email = "upsell" + System.nanoTime() + "-" + (++count) + "@example.com";
        JSONObject signedUp = Flow.signUp(email, "Secret123", "Ana", "Ruiz");
        assertTrue("sign-up: " + signedUp, email.equals(Account.getEmail()));
        saveAddress();
        addPhotos();
        // the app uploads the cart's photos while the user goes on
        PhotoUploadScheduler.sharedInstance().start();
        waitFor("the photos' upload", () -> Cart.getInstance().isUploadAllDone());

        Activity cart = open(new Intent(Flow.context(), ShoppingCartActivity.class));
        // Continue is usable only after the cart asked the shop for its price; both the logged
        // get_price call and the enabled button are awaited.
        waitFor("the cart's price", () -> TestPurpleRainApp.shop.callLog().contains("prints.get_price")
                && cart.findViewById(R.id.btnContinue).isEnabled());
        drainStarted(cart);
        cart.findViewById(R.id.btnContinue).performClick();
        // The payment page is found among the intents the cart started, skipping any others.
        PaymentActivity pay = openNext(cart, PaymentActivity.class);
        payByCard(pay, "4111111111111111");
        // peek leaves the intent queued, so the following get opens exactly the screen started
        // after the payment: the add-on offer or page.
        waitFor("the payment", () -> shadowOf(pay).peekNextStartedActivity() != null);
        Activity next = open(shadowOf(pay).getNextStartedActivity());
        idle(500);
        return next;
    }

    /** On the payment page: the user enters the card (remembered for later) and taps Pay by card. */
    static void payByCard(PaymentActivity pay, String number) {
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText(number);
        ((SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).yearMonthUpdate(2031, 12);
        ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        ((CompoundButton) pay.findViewById(R.id.payment_btnRemberPaymentmethod)).setChecked(true);
        // The remember box is ticked so the card is stored for later add-on charges; draining
        // first keeps earlier screens from being taken for the result of the Pay tap.
        drainStarted(pay);
        pay.findViewById(R.id.btnCreditCardPay).performClick();
    }

    /** The address the user enters in the address book, as the address editor saves it. */
    private static void saveAddress() {
        // Builds the address and posts it with the shop's save-address call; on success the cart
        // and address book are filled and the new address selected by updatedID, then the flag
        // ends the wait. The failure callback sets nothing.
        final Address a = new Address();
        a.firstName = "Ana";
        a.lastName = "Ruiz";
        a.address1 = "Calle Mayor 1";
        a.city = "Madrid";
        a.state = "Madrid";
        a.zip = "28013";
        a.phone = "600123123";
        HashMap<String, String> post = new HashMap<>();
        post.put("country", "es");
        a.writeToPostData(post);
        final AtomicBoolean saved = new AtomicBoolean();
        FreePrintsAPI.getsInstance().saveAddressUrl(post, new FreePrintsAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                Cart.getInstance().putShippingAddress(a);
                Account.getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                Account.getAddressBook().save();
                Account.getAddressBook().setSelectedByID(json.optString("updatedID"));
                saved.set(true);
            }

            @Override
            public void onFailed(JSONObject json) {
            }
        });
        Flow.waitUntil("the address", saved::get);
    }

    /** Two photos of the device put in the cart, as the photo picker does. */
    private static void addPhotos() throws Exception {
        // A device's shared storage is mounted (Robolectric starts with it removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // photos is cleared before the two new files are written, so index 0 in pick always means
        // this order's first photo.
        File dir = Flow.context().getExternalFilesDir("photos");
        dir.mkdirs();
        photos.clear();
        for (int i = 0; i < 2; i++) {
            File f = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
            // Each photo is a real 1200×1800 JPEG with a solid fill, orange for the first and cyan
            // for the second, so the two files differ; the Photo fields mirror the image size and
            // the file length.
            BufferedImage img = new BufferedImage(1200, 1800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(i == 0 ? Color.ORANGE : Color.CYAN);
            g.fillRect(0, 0, 1200, 1800);
            g.dispose();
            ImageIO.write(img, "jpg", f);
            Photo p = new Photo();
            p.from = Source.Local;
            p.id = String.valueOf(System.nanoTime());
            p.name = f.getName();
            p.path = "file://" + f.getAbsolutePath();
            p.width = 1200;
            p.height = 1800;
            p.timestamp = System.currentTimeMillis();
            p.size = String.valueOf(f.length());
            // The file URI is passed as both path arguments, and the same Photo is kept in photos
            // for the picker.
            Cart.getInstance().addPhoto(p.path, null, p.path, p);
            photos.add(p);
        }
    }

    // ------------------------------------------------------------------ screens

    /** Runs the main looper with the clock moved on by ms (delayed posts), and lets the shop calls finish. */
    static void idle(long ms) {
        // Steps in 100 ms slices, so the clock moves by ms rounded up to a multiple of 100:
        // idle(1000) runs ten slices, idle(150) two. Each slice also passes through Flow.waitUntil
        // with a condition that already holds.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Flow.waitUntil("idle", () -> true);
        }
    }

    /** Waits, with the clock moving on, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // The deadline is 60 s of real time, while each round moves the looper clock 100 ms and
        // sleeps 20 ms; a condition that already holds returns without idling, and an exception
        // from it propagates.
        long end = System.currentTimeMillis() + 60000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
            Thread.sleep(20);
        }
    }

    /** Opens the screen of the intent as Android does, keeping its lifecycle (another screen may go over it). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        assertNotNull("no screen was started", intent);
        // The screen class is loaded from the intent's component name; setup() takes it through
        // create, start and resume, and its controller is kept for over().
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shown.put(c.get(), c);
        return c.get();
    }

    /** The screen of the given type that the app started last (other screens started meanwhile are left). */
    static <T extends Activity> T openNext(Activity from, Class<T> type) throws Exception {
        Intent intent;
        // Takes started intents off the queue one at a time, discarding those for other screens,
        // and opens the first match; intents queued after it stay for later calls.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return open(intent);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was started");
    }

    /** Whether the app started a screen of the given type (started screens up to it are used up). */
    static Intent started(Activity from, Class<?> type) {
        Intent intent;
        // Same scan as openNext without opening: returns the matching intent or null, and
        // everything taken before a match, or all of it when none matches, is gone.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits until the app starts a screen of the given type (screens started before it are used up). */
    static Intent waitForScreen(Activity from, Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        // The array lets the lambda hand the intent out; since started() consumes the queue, every
        // poll discards non-matching intents.
        waitFor("the " + type.getSimpleName(), () -> (found[0] = started(from, type)) != null);
        return found[0];
    }

    /**
     * Callers do this just before a tap so that openNext, waitForScreen and personalize see only
     * what the tap starts.
     */
    static void drainStarted(Activity any) {
        while (shadowOf(any).getNextStartedActivity() != null) {
            // screens the app started before (welcome pages, ...)
        }
    }

    /** Another screen opens over the given one (it pauses and stops), runs, and closes (the screen comes back). */
    static void over(Activity below, Runnable onTop) {
        // Only screens opened through open() have a controller; for any other screen onTop runs
        // with no lifecycle change.
        ActivityController<?> c = shown.get(below);
        if (c != null) {
            c.pause().stop();
        }
        onTop.run();
        if (c != null) {
            c.restart().resume();
        }
    }

    /** The screen's texts (prices with a plain space before the currency sign). */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (String t : Flow.texts(a.getWindow().getDecorView())) {
            // U+00A0 and U+202F are no-break spaces that currency formatting can put before €;
            // making them plain spaces lets tests compare with strings such as 49,98 €.
            out.add(t.replace('\u00A0', ' ').replace('\u202F', ' '));
        }
        return out;
    }

    /** All views of the given type below root. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View root, Class<T> type, List<T> out) {
        // Pre-order walk: root itself first, then each child subtree in index order, hidden views
        // included.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), type, out);
            }
        }
    }

    /** The shown view with the id (screens keep hidden fragments with the same ids). */
    static View shown(Activity a, int id) {
        // Returns the first match in that walk, or null when no view with the id is shown.
        for (View v : all(a.getWindow().getDecorView(), View.class)) {
            if (v.getId() == id && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        // The cast requires the latest dialog to be a support AlertDialog; a null latest dialog
        // stays null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // ------------------------------------------------------------------ editors

    /** The offer page's button: the add-on's editor. */
    static Activity personalize(Activity offer) throws Exception {
        // The editor is taken as the very next started intent without a type check, so the queue
        // is drained first; the editor then gets 1 s of looper time.
        drainStarted(offer);
        offer.findViewById(R.id.button_personalize).performClick();
        Activity editor = open(shadowOf(offer).getNextStartedActivity());
        idle(1000);
        return editor;
    }

    /** The user picks one of the order's photos in the photo picker (a tap on its cell). */
    static void pick(SelectPhotoActivity picker, int index) {
        // Goes straight to the picker's click handler with the source name Camera and no view,
        // then waits for the picker to finish.
        picker.onPhotoIsClicked("Camera", photos.get(index), null);
        Flow.waitUntil("the picker to close", picker::isFinishing);
    }

    /** The picker the editor opened, over the editor: the user picks the order's first photo. */
    private static void pickInPicker(Activity editor) throws Exception {
        final SelectPhotoActivity picker = openNext(editor, SelectPhotoActivity.class);
        // While the picker runs, the editor is paused and stopped, then restarted and resumed, as
        // when another screen covers it.
        over(editor, () -> pick(picker, 0));
        // the picked photo is uploaded for the add-on while the user goes on
        waitFor("the photo's upload", () -> Cart.getInstance().isUploadAllDone());
    }

    /** The single-photo editor's empty photo area, shown and waiting for a tap. */
    static View photoArea(Activity editor) {
        for (View img : all(editor.getWindow().getDecorView(), ImageTouchView.class)) {
            // Matches the ImageTouchView with id select_size_tshirt_add_image but returns its
            // parent, which carries the click listener; null until that parent is shown and
            // clickable.
            View area = (View) img.getParent();
            if (img.getId() == R.id.select_size_tshirt_add_image && area.isShown() && area.hasOnClickListeners()) {
                return area;
            }
        }
        return null;
    }

    /** The user taps the editor's empty photo area and picks the order's first photo. */
    static void addPhoto(Activity editor) throws Exception {
        waitFor("the editor's photo area", () -> photoArea(editor) != null);
        // Drained so the SelectPhotoActivity found next is the one this tap starts.
        drainStarted(editor);
        photoArea(editor).performClick();
        pickInPicker(editor);
        waitFor("the photo in the editor", () -> shown(editor, R.id.button_purchase).isEnabled());
    }

    /** The template gallery's Personalize: the design page of the design in the middle. */
    static void chooseDesign(Activity editor) throws Exception {
        shown(editor, R.id.button_purchase).performClick();
        idle(1000);
    }

    /** The design's photo slot, shown and waiting for a tap (once the design's picture loaded). */
    static View photoSlot(Activity editor) {
        // Unlike photoArea, any shown ImageTouchView that itself has a click listener counts, and
        // it is returned directly.
        for (ImageTouchView v : all(editor.getWindow().getDecorView(), ImageTouchView.class)) {
            if (v.isShown() && v.hasOnClickListeners()) {
                return v;
            }
        }
        return null;
    }

    /** The user taps the design's photo slot and picks the order's first photo. */
    static void addDesignPhoto(Activity editor) throws Exception {
        waitFor("the design's photo slot", () -> photoSlot(editor) != null);
        drainStarted(editor);
        photoSlot(editor).performClick();
        pickInPicker(editor);
        idle(1000);
    }

    /** The user taps the design's caption, types the text and taps Done. */
    static void writeCaption(Activity editor, String text) throws Exception {
        View caption = null;
        for (View v : all(editor.getWindow().getDecorView(), View.class)) {
            // The first shown, clickable view that is either the caption wrapper, matched by
            // content description, or a MyTextView is taken as the caption.
            if (v.isShown() && v.hasOnClickListeners() && ("m_captionWraperView".equals(String.valueOf(v.getContentDescription()))
                    || v instanceof MyTextView)) {
                caption = v;
                break;
            }
        }
        assertNotNull("the design's caption", caption);
        caption.performClick();
        idle(1000);
        typeCaption(editor, text);
    }

    /** On the caption page: the user types the text and taps Done (back to the design). */
    static void typeCaption(Activity editor, String text) throws Exception {
        // the page's preview of the design shows its caption first
        waitFor("the caption page's preview", () -> {
            View page = shown(editor, R.id.item_template_layout);
            return page != null && !all(page, MyTextView.class).isEmpty() && all(page, MyTextView.class).get(0).isShown();
        });
        ((EditText) shown(editor, R.id.text_caption)).setText(text);
        // The text is set directly on text_caption, so no key events are involved; Done returns to
        // the design.
        shown(editor, R.id.button_done).performClick();
        idle(1000);
    }

    /** The user picks the quantity in the quantity dialog the view opens. */
    static void chooseQuantity(View opener, int quantity) throws Exception {
        opener.performClick();
        idle(300);
        AlertDialog d = dialog();
        // The quantity dialog's wheel has the id month_datepicker.
        turnTo((NumberPicker) d.findViewById(R.id.month_datepicker), quantity);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /** The user turns the number wheel to the value (the wheel tells its listener, as a scroll does). */
    static void turnTo(NumberPicker picker, int value) throws Exception {
        // NumberPicker.setValue does not notify its OnValueChangeListener, so the listener is read
        // from the private field and called with the old and new value, as a scroll would; with no
        // listener only the value changes.
        Field f = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        f.setAccessible(true);
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener l = (NumberPicker.OnValueChangeListener) f.get(picker);
        if (l != null) {
            l.onValueChange(picker, old, value);
        }
    }

    /** "Add to Order" on the editor, then the add-on's review page and its Continue: returns the review page. */
    static Activity addToOrderAndPay(Activity editor) throws Exception {
        // Drained before Add to Order so the review page reviewAndPay finds is the one this tap
        // starts.
        drainStarted(editor);
        shown(editor, R.id.button_purchase).performClick();
        idle(300);
        return reviewAndPay(editor);
    }

    /** The add-on's review page the editor opened (priced by the shop), and its Continue (paid with the stored card). */
    static Activity reviewAndPay(Activity editor) throws Exception {
        // The count is taken before the review page opens; the wait below ends only once at least
        // two more checkout_upsell calls are logged.
        final int before = calls("prints.checkout_upsell");
        Activity review = openNext(editor, UpsellShoppingCartActivity.class);
        // The grand total is filled in once the shop has priced the add-on; only then are the
        // page's texts kept in reviewTexts.
        waitFor("the add-on's price", () -> ((android.widget.TextView) review.findViewById(R.id.lblGrandtotal)).getText().length() > 0);
        reviewTexts = texts(review);
        // The review page shows either Continue or Submit Order; whichever is shown is tapped.
        View go = shown(review, R.id.btnContinue);
        if (go == null) {
            go = shown(review, R.id.btnSubmitOrder);
        }
        drainStarted(review);
        go.performClick();
        waitFor("the add-on's payment", () -> calls("prints.checkout_upsell") > before + 1);
        return review;
    }

    // ------------------------------------------------------------------ the shop's side

    static int calls(String method) {
        // Counts every entry with that name in the shop's call log, from all orders so far, which
        // is why tests compare with a count taken just before.
        return Collections.frequency(TestPurpleRainApp.shop.callLog(), method);
    }

    /** The shop's stored state (orders, accounts), as it keeps it on disk. */
    static JSONObject shopState() throws Exception {
        return ShopApi.shopState();
    }

    /** The customer's order (the one placed first), as the shop keeps it. */
    static JSONObject order() throws Exception {
        JSONObject orders = shopState().getJSONObject("orders");
        JSONObject first = null;
        for (Iterator<String> it = orders.keys(); it.hasNext(); ) {
            JSONObject o = orders.getJSONObject(it.next());
            // Among the shop's orders with this customer's e-mail, keeps the lowest number, so
            // later orders of the same customer are ignored; null when the customer has none.
            if (email.equals(o.optString("email")) && (first == null || o.getLong("number") < first.getLong("number"))) {
                first = o;
            }
        }
        return first;
    }

    /** The priced line of the size or add-on on the customer's order (null when there is none). */
    static JSONObject orderLine(String key) throws Exception {
        // optJSONObject gives null for a missing key, so an absent add-on yields null instead of
        // an exception.
        return order().getJSONObject("quote").getJSONObject("items").optJSONObject(key);
    }

    /** The add-on's options as the app sent them in the order's cart file (size key → its JSON). */
    static JSONObject sentOptions(String key) throws Exception {
        // Scans the order's cart items for the first whose sizes object holds the key and returns
        // that entry; null when no item has it.
        for (Object item : toList(order().getJSONArray("items"))) {
            JSONObject sizes = ((JSONObject) item).optJSONObject("sizes");
            if (sizes != null && sizes.has(key)) {
                return sizes.getJSONObject(key);
            }
        }
        return null;
    }

    private static List<Object> toList(org.json.JSONArray a) throws Exception {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.get(i));
        }
        return out;
    }
}
