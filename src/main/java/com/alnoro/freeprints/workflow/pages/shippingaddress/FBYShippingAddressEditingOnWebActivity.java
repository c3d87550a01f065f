/*
 * Reuses the web view screen for editing a shipping address, filling in its page and title from
 * the push extras.
 */
package com.alnoro.freeprints.workflow.pages.shippingaddress;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.workflow.pages.home.WebViewActivity;
import com.planetart.fpes.R;

/**
 * Lets the user fix a shipping address on the shop's web page named by the push extra
 * "update_address_url".
 */
public class FBYShippingAddressEditingOnWebActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Both extras go on the launching intent before super.onCreate, so they are in place when
        // WebViewActivity's setup runs; a missing update_address_url leaves WebData null.
        intent.putExtra("WebData", intent.getStringExtra("update_address_url"));
        intent.putExtra("Title", RegionConfig.getString(R.string.TXT_UPDATE_ADDRESS_TITLE));
        super.onCreate(savedInstanceState);
    }
}
