/*
 * Checks that opening the upload screen sends each cart photo to the shop once and then opens the
 * cart. It also checks that after the in-memory upload records are reset and the saved cart is
 * reloaded, no photo is sent again. Uploads are counted through the prints.upload.local request
 * count, and onShop looks in the shop's uploads folder for a file with the same bytes.
 */
package com.alnoro.freeprints.workflow.pages.uploading;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.TestPurpleRainApp;
import com.alnoro.freeprints.utilities.networking.UploadController;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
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

/** The upload progress screen: the cart's photos go to the shop. */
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

        // Before anything is sent, each photo's row says it is waiting.
        FBYUploadingProgressActivity screen = openUploadScreen();
        assertEquals("[Uploading, Uploading your photos..., Waiting to upload, Waiting to upload]",
                Flow.texts(screen.getWindow().getDecorView()).toString());
        ShoppingCartActivity cart = open(ShoppingCartActivity.class);

        // Exactly one upload per photo.
        assertEquals(uploads + 2, count("prints.upload.local"));
        assertTrue(a.getSelectedPhoto().isUploadCompleted(a) && b.getSelectedPhoto().isUploadCompleted(b));
        assertTrue("the shop has dune.jpg", onShop(fileOf(a)));
        assertTrue("the shop has cliff.jpg", onShop(fileOf(b)));
        assertTrue(cart.getWindow().getDecorView().isShown());
    }

    @Test
    public void uploadedPhotos_notSentAgainAfterARelaunch() throws Exception {
        signUp();
        addPhoto("dune.jpg");
        addPhoto("cliff.jpg");
        shipToMadrid();
        openUploadScreen();
        open(ShoppingCartActivity.class);
        int uploads = count("prints.upload.local");

        // a new start of the app: no upload records in memory, the saved cart read back from its files
        UploadController.sharedController().reset();
        // The cart is reloaded from its files and waited for; an unchanged count then shows that
        // each photo's sent state comes back with the saved items.
        CartLoader.getInstance().startLoadCartItems();
        Flow.waitUntil("the saved cart read back", () -> !CartLoader.getInstance().isLoading());
        assertEquals(2, Cart.getInstance().getItems().size());
        openUploadScreen();
        open(ShoppingCartActivity.class);

        assertEquals("no photo sent again", uploads, count("prints.upload.local"));
    }

    /** Whether the stand-in stored a photo with exactly these bytes. */
    static boolean onShop(File photo) throws Exception {
        // Matching is by content, so the stored file's name does not matter.
        byte[] want = Files.readAllBytes(photo.toPath());
        File[] stored = new File(TestPurpleRainApp.shop.dataDir(), "uploads").listFiles();
        // listFiles gives null when the folder does not exist, as before any upload, and the
        // answer is then false.
        if (stored != null) {
            for (File f : stored) {
                if (Arrays.equals(want, Files.readAllBytes(f.toPath()))) {
                    return true;
                }
            }
        }
        return false;
    }
}
