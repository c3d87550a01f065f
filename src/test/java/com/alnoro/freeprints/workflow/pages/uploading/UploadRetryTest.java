/*
 * Checks the upload screen's failure path. One of two photos loses its file before upload, fails
 * twice and is offered Retry, then fails a third time and is offered Delete. Deleting it leaves
 * only the kept photo in the cart and on the shop. waitForButton polls the upload list with find,
 * a depth-first search for a visible button with a given text, until one appears, and the sizes
 * page opened at the start is checked at the end.
 */
package com.alnoro.freeprints.workflow.pages.uploading;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.freeprints.workflow.pages.selectsize.Shopper;
import com.alnoro.freeprints.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.planetart.fpes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alnoro.freeprints.workflow.pages.payment.CheckoutFixture.*;
import static com.alnoro.freeprints.workflow.pages.uploading.UploadProgressTest.onShop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The upload progress screen: a photo that cannot be sent offers Retry, then Delete (own JVM: no upload left running). */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {

    @Before
    public void start() {
        launchApp();
    }

    @Test
    public void aPhotoThatCannotBeSent_offersRetryThenDelete() throws Exception {
        signUp();
        Cart.CartItem kept = addPhoto("kept.jpg");
        Cart.CartItem gone = addPhoto("gone.jpg");
        // the sizes page, as the photo picker opens it
        SelectSizeActivity sizes = Shopper.startKept(new Intent(Flow.context(), SelectSizeActivity.class));
        shipToMadrid();
        // the photo is removed from the phone before it is sent
        assertTrue(fileOf(gone).delete());

        // Opening the screen starts the uploads; the missing file makes every attempt for that
        // photo fail.
        FBYUploadingProgressActivity screen = openUploadScreen();
        // two attempts failed: the photo is offered again
        Button retry = waitForButton(screen, "Retry");
        // The failed photo's row shows the error and Retry, while the other photo is already
        // uploaded.
        assertEquals("[Uploading, Uploading your photos..., Upload failed, Retry, Uploaded]",
                Flow.texts(screen.getWindow().getDecorView()).toString());
        // Retry appears after two attempts; the counter must reach 3 before Delete is offered.
        assertEquals(2, gone.getSelectedPhoto().uploadAttempts);
        retry.performClick();
        // the third attempt failed too: now it can only be taken out of the cart
        Button delete = waitForButton(screen, "Delete");
        assertEquals(3, gone.getSelectedPhoto().uploadAttempts);
        delete.performClick();

        open(ShoppingCartActivity.class);
        assertEquals(1, Cart.getInstance().getItems().size());
        // The remaining item is the kept photo, and its file reached the shop.
        assertEquals(kept.getItemID(), Cart.getInstance().getItems().get(0).getItemID());
        assertTrue(onShop(fileOf(kept)));
        // back on the sizes page (Back from the cart and the address form): one photo left, and a swipe works
        Shopper.coveredAndBack(sizes);
        // The sizes page now counts one photo.
        assertTrue(Shopper.screen(sizes).toString(), Shopper.screen(sizes).contains("Photo 1 of 1"));
        ((ViewPager) sizes.findViewById(R.id.select_size_pager)).setCurrentItem(1);
    }

    private static Button waitForButton(FBYUploadingProgressActivity screen, String text) {
        // A one-slot array holds the result because the lambda may only capture effectively final
        // variables; the predicate stores and tests it in one step.
        final Button[] found = {null};
        Flow.waitUntil("a " + text + " button", () -> (found[0] = find(screen.findViewById(R.id.listView_upload), text)) != null);
        return found[0];
    }

    private static Button find(View v, String text) {
        // Invisible and gone views are skipped along with their children, so a hidden button never
        // matches.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the button's CharSequence text with the wanted string.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched in order, and the first match found deepest-first is returned.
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
