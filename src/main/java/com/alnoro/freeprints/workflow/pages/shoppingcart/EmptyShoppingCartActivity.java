/*
 * Shows a screen stating that the cart has no products. onCreate inflates the layout, shows the
 * subtotal text view with the empty-cart string and enables the action bar's up arrow. Any setup
 * exception is reported rather than thrown. The up arrow is routed to onBackPressed, onResume
 * sends a screen-entry tracking event, and onPause unregisters the promo overlay receiver before
 * the superclass pauses.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.planetart.fpes.R;

@SuppressLint("DefaultLocale")
public class EmptyShoppingCartActivity extends FBYActivity {

    
    protected TextView noProductsSubtotal;
    private ActionBar actionBar;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If any step fails, the remaining steps are skipped: the exception goes to ErrorReporter
        // and the activity stays open with whatever was already set.
        try {
            setContentView(R.layout.activity_emptyshoppingcart);
            
            NavigationHelper.CommonSetActionbarIcon(this);
            
            noProductsSubtotal = (TextView) findViewById(R.id.no_products_subtotal);
            noProductsSubtotal.setVisibility(View.VISIBLE);
            noProductsSubtotal.setText(getResources().getText(R.string.empty_shopping_cart));
            
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch(Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // Returning true stops the up press from being handled again elsewhere.
                return true; // Consume event here
            default:
                break;
        }
        
        // Returning false for any other item leaves it unhandled here and lets other handlers
        // process it.
        return false;
    }
    
    @Override
    protected void onPause() {
        unregisterPromoOverlayReceiver();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        TrackerHelper.sendEvent(this, EmptyShoppingCartActivity.class.getName(), "Android-Screen-EmptyShoppingCart", "enter", 1L);
        super.onResume();
    }
}
