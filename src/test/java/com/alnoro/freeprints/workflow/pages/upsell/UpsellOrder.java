package com.alnoro.freeprints.workflow.pages.upsell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.payment.SpinnerDatePicker;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.utilities.networking.PhotoUploadScheduler;
import com.alnoro.freeprints.workflow.pages.payment.PaymentActivity;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.planetart.fpes.R;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import shopserver.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new customer's first order, placed as the app places it, and the add-on page the app opens after it.
 * The shop stand-in offers the given add-on skus after the order.
 */
final class UpsellOrder {
    private static int count;

    private UpsellOrder() {
    }

    static final java.util.List<Photo> photos = new java.util.ArrayList<>();

    /** Runs the main looper with the clock moved on by ms (delayed posts, animations), and lets the shop calls finish. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Flow.waitUntil("idle", () -> true);
        }
    }

    /** The first view of the given type below root (visible ones only when asked). */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = first(g.getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** All views of the given type below root. */
    static <T extends View> java.util.List<T> all(View root, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                all(g.getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** Waits, with the clock moving on, until the condition holds. */
    static void waitFor(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
            Thread.sleep(20);
        }
    }

    /** The view with the id below root that is shown (the screens keep hidden fragments with the same ids). */
    static View find(View root, int id, boolean shownOnly) {
        if (root.getId() == id && (!shownOnly || root.isShown())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), id, shownOnly);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The add-on editor the offer page's button opens, once its photo shows and it can add to the order. */
    static Activity personalize(Activity offer) throws Exception {
        offer.findViewById(R.id.button_personalize).performClick();
        Intent n = shadowOf(offer).getNextStartedActivity();
        Activity editor = open(n);
        idle(1000);
        return editor;
    }

    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> shown = new java.util.HashMap<>();

    /** Opens the screen of the intent as Android does, keeping its lifecycle to drive (another screen over it). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> c = org.robolectric.Robolectric.buildActivity(cls, intent).setup();
        shown.put(c.get(), c);
        return c.get();
    }

    /** Another screen opens over the given one (it pauses and stops), runs, and closes (the screen comes back). */
    static void over(Activity below, Runnable onTop) {
        org.robolectric.android.controller.ActivityController<?> c = shown.get(below);
        if (c != null) {
            c.pause().stop();
        }
        onTop.run();
        if (c != null) {
            c.restart().resume();
        }
    }

    /** The template gallery's Personalize: the design page of the design in the middle. */
    static void chooseDesign(Activity editor) throws Exception {
        find(editor.getWindow().getDecorView(), R.id.button_purchase, true).performClick();
        idle(1000);
    }

    /** The design's photo slot, shown and waiting for a tap (after the design's picture loaded). */
    static View photoSlot(Activity editor) {
        for (com.alnoro.freeprints.workflow.pages.edit.ImageTouchView v : all(editor.getWindow().getDecorView(),
                com.alnoro.freeprints.workflow.pages.edit.ImageTouchView.class, new java.util.ArrayList<com.alnoro.freeprints.workflow.pages.edit.ImageTouchView>())) {
            if (v.isShown() && v.hasOnClickListeners()) {
                return v;
            }
        }
        return null;
    }

    /** The user taps the design's photo slot and picks the order's first photo. */
    static void addDesignPhoto(Activity editor) throws Exception {
        waitFor("the design's photo slot", () -> photoSlot(editor) != null);
        photoSlot(editor).performClick();
        final com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity picker =
                Flow.next(editor, com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity.class);
        over(editor, () -> pick(picker, 0));
        waitFor("the photo's upload", () -> Cart.getInstance().isUploadAllDone());
        idle(1000);
    }

    /** The user taps the design's caption, types the text and taps Done. */
    static void writeCaption(Activity editor, String text) throws Exception {
        View caption = null;
        for (View v : all(editor.getWindow().getDecorView(), View.class, new java.util.ArrayList<View>())) {
            if (v.isShown() && v.hasOnClickListeners() && ("m_captionWraperView".equals(String.valueOf(v.getContentDescription()))
                    || v instanceof com.alnoro.freeprints.tools.MyTextView)) {
                caption = v;
                break;
            }
        }
        caption.performClick();
        idle(1000);
        ((android.widget.EditText) find(editor.getWindow().getDecorView(), R.id.text_caption, true)).setText(text);
        find(editor.getWindow().getDecorView(), R.id.button_done, true).performClick();
        idle(1000);
    }

    /** The editor's empty photo area, shown and waiting for a tap. */
    static View photoArea(Activity editor) {
        View img = find(editor.getWindow().getDecorView(), R.id.select_size_tshirt_add_image, false);
        View area = img == null ? null : (View) img.getParent();
        return area != null && area.isShown() && area.hasOnClickListeners() ? area : null;
    }

    /** The user taps the editor's empty photo area and picks the order's first photo in the picker. */
    static void addPhoto(Activity editor) throws Exception {
        waitFor("the editor's photo area", () -> photoArea(editor) != null);
        photoArea(editor).performClick();
        final com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity picker =
                Flow.next(editor, com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity.class);
        over(editor, () -> pick(picker, 0));
        waitFor("the photo in the editor", () -> {
            View add = find(editor.getWindow().getDecorView(), R.id.button_purchase, true);
            return add != null && add.isEnabled();
        });
        // the picked photo is uploaded for the add-on while the user edits
        waitFor("the photo's upload", () -> Cart.getInstance().isUploadAllDone());
    }

    /** The user picks the quantity in the quantity dialog the view opens. */
    static void chooseQuantity(Activity screen, View opener, int count) throws Exception {
        opener.performClick();
        idle(300);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        scrollTo((android.widget.NumberPicker) d.findViewById(R.id.month_datepicker), count);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /**
     * "Add to Order" on the editor, then the add-on's review page (priced by the shop), its Continue (paid with the
     * order's stored card): returns the review page, the screen that followed is its next started activity.
     */
    static Activity addToOrderAndPay(Activity editor) throws Exception {
        find(editor.getWindow().getDecorView(), R.id.button_purchase, true).performClick();
        idle(300);
        return reviewAndPay(editor);
    }

    /** The add-on's review page the editor opened (priced by the shop), and its Continue (paid with the stored card). */
    static Activity reviewAndPay(Activity editor) throws Exception {
        final int before = java.util.Collections.frequency(TestPurpleRainApp.shop.callLog(), "prints.checkout_upsell");
        Activity review = Flow.next(editor, UpsellShoppingCartActivity.class);
        waitFor("the add-on's price", () -> java.util.Collections.frequency(TestPurpleRainApp.shop.callLog(), "prints.checkout_upsell") > before);
        idle(500);
        reviewTexts = Flow.texts(review.getWindow().getDecorView());
        View go = find(review.getWindow().getDecorView(), R.id.btnContinue, true);
        if (go == null) {
            go = find(review.getWindow().getDecorView(), R.id.btnSubmitOrder, true);
        }
        go.performClick();
        waitFor("the add-on's payment", () -> java.util.Collections.frequency(TestPurpleRainApp.shop.callLog(), "prints.checkout_upsell") > before + 1);
        idle(500);
        return review;
    }

    static java.util.List<String> reviewTexts;

    /** The user turns the number wheel to value (the picker tells its listener, as a scroll does). */
    static void scrollTo(android.widget.NumberPicker picker, int value) throws Exception {
        java.lang.reflect.Field f = android.widget.NumberPicker.class.getDeclaredField("mOnValueChangeListener");
        f.setAccessible(true);
        int old = picker.getValue();
        picker.setValue(value);
        android.widget.NumberPicker.OnValueChangeListener l = (android.widget.NumberPicker.OnValueChangeListener) f.get(picker);
        if (l != null) {
            l.onValueChange(picker, old, value);
        }
    }

    /** The user taps one of the order's photos in the photo picker. */
    static void pick(com.alnoro.freeprints.workflow.pages.selectphoto.SelectPhotoActivity picker, int index) {
        picker.onPhotoIsClicked("Camera", photos.get(index), null);
        Flow.waitUntil("picked", () -> picker.isFinishing());
    }

    static String newEmail() {
        return "upsell" + System.nanoTime() + "-" + (++count) + "@example.com";
    }

    /** Places an order of two photos and returns the screen the app opens after the payment. */
    static Activity placeOrderAndOpenOffer(String... offer) throws Exception {
        TestPurpleRainApp.shop.offerAddOn(offer);
        ShopServer.setCardChargeSucceeds(true);
        Activity start = Flow.launch();
        // the home screen is ready (it shows itself half a second after the start)
        idle(1000);

        final AtomicBoolean done = new AtomicBoolean();
        Account.tryCreateAccount(newEmail(), "Secret123", "Ana", "Ruiz", "0", "", new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                done.set(true);
            }

            @Override
            public void onFailed(JSONObject json) {
                System.out.println("SIGNUP FAILED " + json);
            }
        });
        Flow.waitUntil("sign-up", () -> done.get());
        System.out.println("STEP signed up " + Account.hasLogin());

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
                // As the address editor does with the saved address.
                Cart.getInstance().putShippingAddress(a);
                Account.getAddressBook().loadByJSONArray(json.optJSONArray("addresses"));
                Account.getAddressBook().save();
                Account.getAddressBook().setSelectedByID(json.optString("updatedID"));
                saved.set(true);
            }

            @Override
            public void onFailed(JSONObject json) {
                System.out.println("ADDRESS FAILED " + json);
            }
        });
        Flow.waitUntil("address", () -> saved.get());

        // A device's shared storage is mounted (Robolectric starts with it removed).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File dir = Flow.context().getExternalFilesDir("photos");
        dir.mkdirs();
        photos.clear();
        for (int i = 0; i < 2; i++) {
            File f = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
            BufferedImage img = new BufferedImage(1200, 1800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(i == 0 ? Color.ORANGE : Color.CYAN);
            g.fillRect(0, 0, 1200, 1800);
            g.dispose();
            ImageIO.write(img, "jpg", f);
            Photo p = new Photo();
            p.from = Source.Local;
            p.id = String.valueOf(1000 + i);
            p.name = f.getName();
            p.path = "file://" + f.getAbsolutePath();
            p.width = 1200;
            p.height = 1800;
            p.timestamp = System.currentTimeMillis();
            p.size = String.valueOf(f.length());
            Cart.getInstance().addPhoto(p.path, null, p.path, p);
            photos.add(p);
        }
        PhotoUploadScheduler.sharedInstance().start();
        try {
            Flow.waitUntil("uploads", () -> Cart.getInstance().isUploadAllDone());
        } catch (Throwable t) {
            System.out.println("CALLS " + TestPurpleRainApp.shop.callLog() + " state=" + android.os.Environment.getExternalStorageState());
            for (Cart.CartItem it : Cart.getInstance().getItems()) {
                System.out.println("ITEM " + it.getUri() + " " + it.getSelectedPhoto().uploadAttempts + " " + it.getSource());
            }
            throw t;
        }
        System.out.println("STEP uploaded");

        Activity cart = Flow.start(new Intent(Flow.context(),
                com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity.class));
        Flow.waitUntil("price", () -> TestPurpleRainApp.shop.callLog().contains("prints.get_price")
                && cart.findViewById(R.id.btnContinue).isEnabled());
        System.out.println("CART: " + Flow.texts(cart.getWindow().getDecorView()));
        while (shadowOf(cart).getNextStartedActivity() != null) {
            // screens the app started on its own before (welcome pages...)
        }
        cart.findViewById(R.id.btnContinue).performClick();
        PaymentActivity pay = Flow.next(cart, PaymentActivity.class);
        Flow.waitUntil("idle", () -> true);
        System.out.println("PAY: " + Flow.texts(pay.getWindow().getDecorView()));
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        ((SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).yearMonthUpdate(2031, 12);
        ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        ((android.widget.CompoundButton) pay.findViewById(R.id.payment_btnRemberPaymentmethod)).setChecked(true);
        while (shadowOf(pay).getNextStartedActivity() != null) {
            // screens started before the payment (welcome pages...)
        }
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        Flow.waitUntil("paid", () -> shadowOf(pay).peekNextStartedActivity() != null);
        System.out.println("CALLS " + TestPurpleRainApp.shop.callLog());
        Intent next = shadowOf(pay).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        return Flow.start(next);
    }
}
