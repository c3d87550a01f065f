/*
 * Shows the confirmation page for a self-service reprint, built entirely from intent extras.
 * onCreate reads dates, option ids and the order JSON, then matches each selected option id to an
 * order item. It adds one row per match, shows the shipping address and composes the shipping-time
 * message. A local broadcast receiver registered in onCreate and unregistered in onDestroy selects
 * the default address after a successful account refresh. Back is disabled, so the Done item,
 * which clears the cart and forces the home screen, is the way out.
 */
package com.alnoro.freeprints.workflow.pages.orderconfirm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.NavigationHelper;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.api.AddressBook;
import com.alnoro.freeprints.api.RemoteConfig;
import com.alnoro.freeprints.helper.FontHelper;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.workflow.pages.account.OrderDetails;
import com.alnoro.freeprints.workflow.pages.addressbook.AddressCellView;
import com.alnoro.freeprints.workflow.pages.shippingaddress.Address;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfServiceReprintOrderConfirmActivity extends FBYActivity  implements AddressBook.RefreshListener{
	/**
	 * Parallel to optionIds: the date at index j belongs to the option id at index j.
	 */
	private ArrayList<String> deliverDates;
	private ArrayList<String> optionIds;
	/**
	 * -1 means the extra was absent, and the shipping message then falls back to RemoteConfig
	 * days.
	 */
	private int minDate = -1;
	private int maxDate = -1;
	private OrderDetails order;
	private String orderId;
	private String addressId;
	private String shippingMethod;
	private TextView shippingInfoView;
	private Typeface typeface = null;
	private AddressCellView addressCellView;

	/**
	 * @brief 显示常规的gridcell
	 */
	private void addReprintCell(final OrderDetails.ReprintInfo cellInfo, final int index, final int maxIndex){
		// Inflates a list-item row with no parent and appends it to purchased_list. The first
		// space of the title is doubled, e.g. "4x6 Prints" becomes "4x6  Prints". Titles
		// containing "Photo Box" get the manufacturing status, others the reprinting status.
		final LinearLayout purchasedList = (LinearLayout) findViewById(R.id.purchased_list);
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cellView = (RelativeLayout)mInflater.inflate(R.layout.fragment_myorders_list_item, null);
		if(cellView!=null){
			purchasedList.addView(cellView);
			ProgressBar loading = (ProgressBar)cellView.findViewById(R.id.loading);
			TextView infoGene = (TextView)cellView.findViewById(R.id.purchased_info_gene);
			TextView infoShip = (TextView)cellView.findViewById(R.id.purchased_info_shipping_date);
			TextView infoArrive = (TextView)cellView.findViewById(R.id.purchased_info_arrive_date);
			View divider = cellView.findViewById(R.id.slidming_menu_div);

			infoGene.setText(cellInfo.title.replaceFirst(" ", "  "));
			infoShip.setText(RegionConfig.getString(cellInfo.title.contains("Photo Box") ? R.string.TXT_MANUFACTURING : R.string.TXT_REPRINTING));
			infoArrive.setText(String.format(RegionConfig.getString(R.string.TXT_ARRIVE_BY), cellInfo.arriveDate));

			//remove arrow
			View arrowImage = cellView.findViewById(R.id.image_arrow);
			// INVISIBLE keeps the arrow's space in the row layout rather than collapsing it as
			// GONE would.
			arrowImage.setVisibility(View.INVISIBLE);

			divider.setVisibility(View.VISIBLE);
		}
	}

	private void showAddress(String addressID)
	{
		try
		{
			// Searches all addresses, not just the selected one. A missing cell view or unknown id
			// leaves the cell as the layout defines it.
			Address address = Account.getAddressBook().findAddressByIDFromAllAddresses(addressID);
			if ((addressCellView == null) || (address == null)) {
				return;
			}
			addressCellView.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
			// A false return from setAddress hides the cell entirely.
			if(!addressCellView.setAddress(address)){
				addressCellView.setVisibility(View.GONE);
			}else{
				addressCellView.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NavigationHelper.CommonSetActionbarIcon(this);
		setContentView(R.layout.activity_selfservice_reprint_orderconfirm);

		getmToolbar().setContentInsetsRelative(AndroidUtils.dipToPixels(16),0);

		// Registered before the null-intent early return, so the unregister in onDestroy always
		// has a matching registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshRemainCountReceiver,
				new IntentFilter("refresh_remain_count"));
		Account.update();
		Intent args = getIntent();

		if (args == null) return;
		typeface = FontHelper.getInstance().loadTypeface(R.raw.roboto_medium, true);
		//获取打印信息数据
		minDate = args.getIntExtra("minDate", -1);
		maxDate = args.getIntExtra("maxDate", -1);
		orderId = args.getStringExtra("orderid");
		addressId = args.getStringExtra("addressId");
		optionIds = args.getStringArrayListExtra("optionIds");
		String dateTypeOfPad = "deliverdates";
		String dateTypeOfPhone = "deliverdates_s";
		// PAD_3x4 devices read the "deliverdates" extra; every other device type reads
		// "deliverdates_s".
		if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())== DeviceUtils.ScreenType.PAD_3x4){
			dateTypeOfPad = "deliverdates";
			deliverDates = args.getStringArrayListExtra(dateTypeOfPad);
		}else{
			dateTypeOfPhone = "deliverdates_s";
			deliverDates = args.getStringArrayListExtra(dateTypeOfPhone);
		}
		shippingMethod = args.getStringExtra("shippingMethod");
		//地址
		addressCellView = (AddressCellView) this.findViewById(R.id.address_cell);
		if(!TextUtils.isEmpty(addressId)){
			if(addressCellView!=null){
				showAddress(addressId);
			}
		}
		//order
		String orderDetailsString = args.getStringExtra("selected_order");
		if(!TextUtils.isEmpty(orderDetailsString)){
			try {
				JSONObject orderJson = new JSONObject(orderDetailsString);
				// A parse failure leaves order null, which yields no item rows and no order date.
				order = (OrderDetails) OrderDetails.convertObject(orderJson, "order");
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		//提取对应optionId的信息
		ArrayList<OrderDetails.ReprintInfo> order_detail = new ArrayList<OrderDetails.ReprintInfo>();
		if(order!=null){
			if(order.items !=null){
				// Case-insensitive match of each order item against every option id, so rows
				// follow the order's item order. Example: items [A, B], optionIds ["b", "a"],
				// dates ["Mon", "Tue"] give rows A/Tue then B/Mon. deliverDates must be at least
				// as long as optionIds.
				for(int i=0;i < order.items.size();i++){
					String currentOptionId = order.items.get(i).id;
					for(int j=0;j<optionIds.size();j++){
						if(currentOptionId.equalsIgnoreCase(optionIds.get(j))){
							OrderDetails.ReprintInfo info = new OrderDetails.ReprintInfo();
							info.optionId = currentOptionId;
							info.title = order.items.get(i).title;
							info.arriveDate = deliverDates.get(j);
							order_detail.add(info);
						}
					}
				}
			}
		}

		//设置订单信息
		RelativeLayout header = (RelativeLayout)findViewById(R.id.purchased_header);
		if(header!=null){
			TextView orderCode = (TextView)header.findViewById(R.id.order_id);
			if(orderCode!=null){
				orderCode.setText(orderId);
			}
			TextView orderDate = (TextView)header.findViewById(R.id.order_date);
			if(orderDate!=null){
				if(order!=null){
					orderDate.setText(order.dateOrdered);
				}
			}
		}

		//刷新界面
		for(int i=0;i<order_detail.size();i++){
			final int k = i;
			addReprintCell(order_detail.get(i), k, order_detail.size());
		}

		//设置shipping
		shippingInfoView = (TextView)findViewById(R.id.order_summary_shippinginfo);
		if(shippingInfoView != null && typeface != null){
			shippingInfoView.setTypeface(typeface);
		}
		String tempShipping;
		// If either bound is missing, an express shippingMethod uses the express template with
		// RemoteConfig express days; an empty or other method uses the standard template with
		// standard days.
		if(minDate == -1 || maxDate == -1){
			if(TextUtils.isEmpty(shippingMethod)){
				tempShipping = getResources().getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO);
				tempShipping = String.format(tempShipping, RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
			}else{
				// Case-insensitive equality with Cart.expressShipping.
				if(shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0){
					tempShipping = getResources().getString(R.string.TXT_REPRINT_CONFIRM_INFO);
					tempShipping = String.format(tempShipping, RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMin), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayExpMax));
				}else{
					tempShipping = getResources().getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO);
					tempShipping = String.format(tempShipping, RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMin), RemoteConfig.getShippingDay(RemoteConfig.ShippingDayType.FBYShippingDayStdMax));
				}
			}
		}else{
			tempShipping = getResources().getString(R.string.TXT_REPRINT_STD_CONFIRM_INFO);
			// With both bounds present the standard template is always used, e.g. minDate 3 and
			// maxDate 5 fill it with 3 and 5.
			tempShipping = String.format(tempShipping, minDate, maxDate);
		}
		// a single photo box reprint mentions the photo box instead of photos
		if (order_detail.size() == 1 && order_detail.get(0).title.contains("Photo Box")) {
			// Only the exact lowercase word "photos" is replaced, in both the shipping text and
			// the thank-you text.
			tempShipping = tempShipping.replace("photos", "photo box");
			TextView infoText = (TextView)findViewById(R.id.order_confirme_thankyou);
			infoText.setText(getString(R.string.TXT_MISSING_PHOTO_INFO).replace("photos", "photo box"));
		}
		shippingInfoView.setText(tempShipping);

		setTitle(RegionConfig.getString(R.string.title_activity_orderconfirm));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		NavigationHelper.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
		return super.onCreateOptionsMenu(menu);
	}

	private final BroadcastReceiver mRefreshRemainCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to false when the extra is missing, so only an explicit success changes the
			// selection.
			boolean isSuccess = intent.getBooleanExtra(
					"isGetAccountInfoSuccessfully", false);

			Logger2.logDebug( "account update", "mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = "+isSuccess);
			if (isSuccess) {
				// Makes the account's default address the selected one after a successful refresh.
				Account.getAddressBook().setSelected(Account.getAddressBook().getDefaultAddress());
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate so it does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshRemainCountReceiver);
		super.onDestroy();
	}

	@Override
	public void onRefreshed() {
	}

	// back navigation is disabled on this page
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.navigate_next) {
			// The cart change is recorded with the current cart GUID before the cart items are
			// cleared and the home screen is forced.
			CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(), CartChangeTracker.CartChangeReason.REASON_FP_SELFSERVICE_REPRINT);
			PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartClearReason.BacktoHome_ResetUpsell);
			OrderActionHelper.getInstance().forceToHome(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
