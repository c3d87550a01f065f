package com.alnoro.freeprints.workflow.pages.holidaycard.finallize;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.ErrorReporter;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.workflow.pages.holidaycard.model.HolidayCardSummary;
import com.alnoro.freeprints.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.planetart.fpes.R;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Order confirmation of a holiday card order. The extra "orderInfo" is the checkout response (JSON
 * string, with "orderInfo" inside); "INTENT_PAGE_INDEX" is this order's position in the cart's
 * order records when several orders were placed together.
 */
public class HolidayCardConfirmActivity extends FBYActivity {

    private int pageIndex = 0;

    private HolidayCardSummary summary = new HolidayCardSummary();

    private void setTextById(int id, String text) {
        TextView tv = (TextView) findViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
    }

    private void showSummary() {
        setTextById(R.id.hc_confirm_order_id, summary.orderID);
        String description = summary.item.item_description;
        if (TextUtils.isEmpty(description)) {
            description = summary.item.item_design;
        }
        setTextById(R.id.hc_confirm_item, summary.item.item_qty + " x " + (description == null ? "" : description));
        setTextById(R.id.hc_confirm_subtotal, RegionConfig.getRegionPrice(summary.subtotal));
        setTextById(R.id.hc_confirm_shipping, RegionConfig.getRegionPrice(summary.shipping));
        setTextById(R.id.hc_confirm_tax, RegionConfig.getRegionPrice(summary.tax));
        setTextById(R.id.hc_confirm_total, RegionConfig.getRegionPrice(summary.total));
        String shipping = summary.caption_shipping == null ? "" : summary.caption_shipping;
        if (!TextUtils.isEmpty(summary.caption_est_business_days)) {
            shipping += " (" + summary.caption_est_business_days + ")";
        }
        setTextById(R.id.hc_confirm_shipping_method, shipping);
        if (!TextUtils.isEmpty(summary.thank_you_info)) {
            setTextById(R.id.hc_confirm_thankyou, summary.thank_you_info);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holidaycard_confirm);

        Intent intent = getIntent();
        pageIndex = intent.getIntExtra("INTENT_PAGE_INDEX", 0);

        LinkedList<Cart.OrderRecord> cartlist = Cart.getInstance().getOrderInfoList();
        if (cartlist != null && cartlist.size() > 1) {
            setTitle(String.format(RegionConfig.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, cartlist.size()));
        } else {
            setTitle(RegionConfig.getString(R.string.title_activity_orderconfirm));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The order is placed: only later pages may go back.
            actionBar.setDisplayHomeAsUpEnabled(pageIndex > 0);
        }

        try {
            HolidayCardSummary.convertPayResponseToOrderInfo(new JSONObject(intent.getStringExtra("orderInfo")), summary);
        } catch (Exception e) {
            ErrorReporter.sendExceptionToGA(e);
        }
        showSummary();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing on the first confirmation page.
        if (pageIndex > 0) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Next while further order records remain, Done on the last.
        boolean isNext = ((pageIndex + 1) < Cart.getInstance().getOrderInfoList().size());
        NavigationHelper.CommonMenuCreation(menu, isNext ? R.string.TXT_NEXT : R.string.TXT_DONE, -1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            LinkedList<Cart.OrderRecord> cartlist = Cart.getInstance().getOrderInfoList();
            if ((pageIndex + 1) < cartlist.size()) {
                Cart.OrderRecord order = cartlist.get(pageIndex + 1);
                Intent intent;
                if (order.isHolidayCard()) {
                    intent = new Intent(this, HolidayCardConfirmActivity.class);
                    intent.putExtra("orderInfo", order.getResult());
                } else {
                    intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("isStartByHolidayCard", true);
                }
                intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                OrderActionHelper.getInstance().forceToHomeAndClean(this);
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
