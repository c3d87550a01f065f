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

    static String newEmail() {
        return "upsell" + System.nanoTime() + "-" + (++count) + "@example.com";
    }

    /** Places an order of two photos and returns the screen the app opens after the payment. */
    static Activity placeOrderAndOpenOffer(String... offer) throws Exception {
        TestPurpleRainApp.shop.offerAddOn(offer);
        ShopServer.setCardChargeSucceeds(true);
        Activity start = Flow.launch();
        System.out.println("STEP launched " + start);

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
        cart.findViewById(R.id.btnContinue).performClick();
        PaymentActivity pay = Flow.next(cart, PaymentActivity.class);
        Flow.waitUntil("idle", () -> true);
        System.out.println("PAY: " + Flow.texts(pay.getWindow().getDecorView()));
        ((EditText) pay.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        ((SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).yearMonthUpdate(2031, 12);
        ((EditText) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        ((android.widget.CompoundButton) pay.findViewById(R.id.payment_btnRemberPaymentmethod)).setChecked(true);
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        Flow.waitUntil("paid", () -> shadowOf(pay).peekNextStartedActivity() != null);
        System.out.println("CALLS " + TestPurpleRainApp.shop.callLog());
        Intent next = shadowOf(pay).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        return Flow.start(next);
    }
}
