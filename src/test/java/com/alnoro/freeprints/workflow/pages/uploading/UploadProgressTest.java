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
import java.nio.file.Files;
import java.util.Arrays;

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
        assertEquals("[Uploading, Uploading your photos..., Waiting to upload, Waiting to upload]",
                Flow.texts(screen.getWindow().getDecorView()).toString());
        ShoppingCartActivity cart = open(ShoppingCartActivity.class);

        assertEquals(uploads + 2, count("prints.upload.local"));
        assertTrue(a.getSelectedPhoto().isUploadCompleted(a) && b.getSelectedPhoto().isUploadCompleted(b));
        assertTrue("the shop has dune.jpg", onShop(fileOf(a)));
        assertTrue("the shop has cliff.jpg", onShop(fileOf(b)));
        assertTrue(cart.getWindow().getDecorView().isShown());
    }

    /** Whether the stand-in stored a photo with exactly these bytes. */
    private static boolean onShop(File photo) throws Exception {
        byte[] want = Files.readAllBytes(photo.toPath());
        File[] stored = new File(TestPurpleRainApp.shop.dataDir(), "uploads").listFiles();
        if (stored != null) {
            for (File f : stored) {
                if (Arrays.equals(want, Files.readAllBytes(f.toPath()))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aPhotoThatCannotBeSent_offersRetryThenDelete() throws Exception {
        signUp();
        Cart.CartItem kept = addPhoto("kept.jpg");
        Cart.CartItem gone = addPhoto("gone.jpg");
        shipToMadrid();
        // the photo is removed from the phone before it is sent
        assertTrue(fileOf(gone).delete());

        FBYUploadingProgressActivity screen = openUploadScreen();
        // two attempts failed: the photo is offered again
        Button retry = waitForButton(screen, "Retry");
        assertEquals("[Uploading, Uploading your photos..., Upload failed, Retry, Uploaded]",
                Flow.texts(screen.getWindow().getDecorView()).toString());
        assertEquals(2, gone.getSelectedPhoto().uploadAttempts);
        retry.performClick();
        // the third attempt failed too: now it can only be taken out of the cart
        Button delete = waitForButton(screen, "Delete");
        assertEquals(3, gone.getSelectedPhoto().uploadAttempts);
        delete.performClick();

        open(ShoppingCartActivity.class);
        assertEquals(1, Cart.getInstance().getItems().size());
        assertEquals(kept.getItemID(), Cart.getInstance().getItems().get(0).getItemID());
        assertTrue(onShop(fileOf(kept)));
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
