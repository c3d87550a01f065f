package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.planetart.fpes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alnoro.freeprints.workflow.pages.selectsize.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

    @Test
    public void probeItemList() throws Exception {
        photosOnDevice("beach.jpg:2400:1600", "dune.jpg:1600:2400");
        SelectSizeActivity sizes = pickPhotos("beach.jpg", "dune.jpg");
        signUp("Ana");
        AlertDialog picker = tapSize(sizes, "13 × 18");
        pick(picker, 2);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        ShoppingCartActivity cart = checkOutToCart(sizes);
        System.out.println("CART " + screen(cart));
        System.out.println("MENU " + shadowOf(cart).getOptionsMenu());
        shadowOf(cart).clickMenuItem(R.string.str_item_list);
        ShoppingCartProductListActivity list = opened(ShoppingCartProductListActivity.class);
        idle(500);
        System.out.println("LIST " + screen(list));
    }
}
