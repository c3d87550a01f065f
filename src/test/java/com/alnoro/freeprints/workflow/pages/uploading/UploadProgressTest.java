package com.alnoro.freeprints.workflow.pages.uploading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The upload progress screen: the cart's photos go to the shop; a photo that cannot be sent offers Retry, then Delete. */
@RunWith(RobolectricTestRunner.class)
public class UploadProgressTest {

    @Before
    public void start() {
        launchApp();
    }

    @Test
    public void photosUploadToTheShop_thenTheCartOpens() throws Exception {
        signUp();
        Cart.CartItem a = addPhoto("dune.jpg");
        Cart.CartItem b = addPhoto("cliff.jpg");
        shipToMadrid();
        int uploads = count("prints.upload.local");

        FBYUploadingProgressActivity screen = openUploadScreen();
        List<String> texts = Flow.texts(screen.getWindow().getDecorView());
        System.out.println("UP0 " + texts);
        ShoppingCartActivity cart = open(ShoppingCartActivity.class);

        assertEquals(uploads + 2, count("prints.upload.local"));
        assertTrue(Cart.getInstance().isUploadAllDone());
        File stored = new File(TestPurpleRainApp.shop.dataDir(), "uploads");
        System.out.println("STORED " + java.util.Arrays.toString(stored.list()));
        System.out.println("CART " + Flow.texts(cart.getWindow().getDecorView()));
    }

    @Test
    public void aPhotoThatCannotBeSent_offersRetryThenDelete() throws Exception {
        signUp();
        addPhoto("kept.jpg");
        Cart.CartItem gone = addPhoto("gone.jpg");
        shipToMadrid();
        // the photo is removed from the phone before it is sent
        assertTrue(fileOf(gone).delete());

        FBYUploadingProgressActivity screen = openUploadScreen();
        Button retry = waitForButton(screen, "Retry");
        System.out.println("RETRY " + Flow.texts(screen.getWindow().getDecorView()));
        retry.performClick();
        Button delete = waitForButton(screen, "Delete");
        System.out.println("DELETE " + Flow.texts(screen.getWindow().getDecorView()));
        delete.performClick();

        ShoppingCartActivity cart = open(ShoppingCartActivity.class);
        assertEquals(1, Cart.getInstance().getItems().size());
        assertFalse(Cart.getInstance().getItems().contains(gone));
        System.out.println("CART " + Flow.texts(cart.getWindow().getDecorView()));
    }

    private static Button waitForButton(FBYUploadingProgressActivity screen, String text) {
        final Button[] found = {null};
        Flow.waitUntil("a " + text + " button", () -> (found[0] = find(screen.findViewById(R.id.listView_upload), text)) != null);
        return found[0];
    }

    private static Button find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
