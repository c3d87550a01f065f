package com.alnoro.freeprints.workflow.pages.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.alnoro.freeprints.FBYActivity;
import com.planetart.fpes.R;

/**
 * The order history on its own screen: hosts MyOrdersFragment with the launch extras
 * notification_info, from_where ("from_my_orders" | "from_contact_us") and select_order_state.
 */
public class OrderHistoryActivity extends FBYActivity {

    private MyOrdersFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TITLE_MY_ORDERS);

        Intent intent = getIntent();
        fragment = MyOrdersFragment.newInstance(intent.getStringExtra("notification_info"),
                intent.getStringExtra("from_where"), intent.getStringExtra("select_order_state"));
        getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
