/*
 * Shows the signed-in account's order history as an expandable list, with one group per order and
 * that order's items as children, and routes item taps either to a detail screen or, when opened
 * from contact-us, to cancel, change-address or reprint actions. onCreateView builds the list, the
 * adapter and the click listener, shows a progress dialog and requests the history. The success
 * callback refills the orders list in place, and applyOrderFilter narrows it for the contact-us
 * reason. It then notifies the adapter, which expands every group, dismisses the dialog and loads
 * the first order into the pinned header. The adapter is handed the same ArrayList that
 * onCreateView passes, so clear and addAll on it are seen by the list.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.BaseFragment;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.api.Account;
import com.alnoro.freeprints.helper.HttpHelper;
import com.alnoro.freeprints.helper.TrackerHelper;
import com.alnoro.freeprints.tools.AppPreferences;
import com.alnoro.freeprints.tools.Logger2;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.utilities.networking.FreePrintsAPI;
import com.alnoro.freeprints.workflow.pages.home.PhotoPickerLauncher;
import com.alnoro.freeprints.workflow.pages.home.StickyListViewHeader;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrdersFragment extends BaseFragment
implements StickyListViewHeader.StickyHeaderInitializer {
	/**
	 * Tag used for the click listener's error log when a tapped group has no order.
	 */
	public static final String logTag = "i";

	/**
	 * Passed to the adapter, which reads it directly. Each load refills it in place, the
	 * contact-us filter narrows it, and release clears it.
	 */
	private ArrayList<OrderDetails> orders = new ArrayList<OrderDetails>();
    private MyOrdersFragment.OrdersAdapter adapter;
    private StickyListViewHeader stickyHeader;
    private MyOrdersFragment.OrderClickListener clickListener;
    private TextView orderIdView;
	private TextView orderDateView;
    private ProgressDialog progressDialog;
    /**
     * Raw "orders" array from the last successful response; only the success callback reads it, to
     * build the OrderDetails entries.
     */
    private JSONArray orderArray;
    /**
     * Read from the arguments in onCreate and null when absent. Only "from_contact_us" turns on
     * filtering and the contact-us tap actions.
     */
    private String fromWhere;
    /**
     * The contact-us reason: "cancel", "shippingaddress" or "reprint" picks both the filter and
     * the tap action.
     */
    private String selectedOrderState;

    // get order history remotely
    private void loadOrderHistory() {
        // Request keyed by the account email. Both callbacks must end the progress dialog:
        // onFailed does it directly, and onSuccess does it through applyOrderFilter or its catch
        // block.
        FreePrintsAPI.getsInstance().orderHistory(Account.getEmail(), new FreePrintsAPI.APICallBack() {

            @Override
            public void onFailed(JSONObject resultJson) {
                dismissProgress();
                // A detached fragment has no activity, so the app instance is used to keep a
                // context for the toast.
                Context context = MyOrdersFragment.this.getActivity();
                if (context == null) {
					context = PurpleRainApp.getLastInstance();
				}

                // optString gives an empty string when the response has no message under this key,
                // so a toast is still shown.
                CustomToast.makeText(context, resultJson.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(JSONObject resultJson) {
                try {
                    // parse json and update uis
                    if (orders == null) {
                        orders = new ArrayList<OrderDetails>();
                    } else {
                        orders.clear();
                    }

                    // If the response has no "orders" array, optJSONArray returns null and
                    // length() throws. The catch then only dismisses the dialog, and the list
                    // stays empty without an adapter refresh.
                    orderArray = resultJson.optJSONArray("orders");
                    for (int i=0; i<orderArray.length(); i++) {
                        OrderDetails od = (OrderDetails)OrderDetails.convertObject((JSONObject)orderArray.get(i), "order");
                        // The response-wide "ts" is multiplied by 1000, so a ts of 1700000000
                        // becomes 1700000000000. Every order in one response gets the same value.
                        od.lastUpdated = resultJson.optLong("ts") * 1000;
                        orders.add(od);
                    }

                    // Does the filtering and all list refreshes, and it also dismisses the
                    // progress dialog on the success path.
                    applyOrderFilter();

                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }
        });
    }

	// show progress bar
    private void showProgress(int titleId, int titleMsgId) {
        // Without a context no dialog is created, so the later dismissProgress finds
        // progressDialog null and does nothing.
        if (getContext() == null) {
            return;
        }
        String title = null, msg = null;
        // -1 means no title, and the same holds for the message below. Otherwise the text comes
        // from RegionConfig for the region.
        if (titleId != -1) {
            title = RegionConfig.getString(titleId);
        }
        if (titleMsgId != -1) {
            msg = RegionConfig.getString(titleMsgId);
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // ProgressDialog.show creates and shows a new dialog. It is kept in the field so
        // dismissProgress can close it.
        progressDialog = ProgressDialog.show(getContext(), title, msg);
		// Hides the empty-state view while loading so "no orders" does not show before the request
		// answers.
		stickyHeader.getEmptyView().setVisibility(View.GONE);
    }

    // dismiss progress if it is active
    private void dismissProgress() {
        // A finishing activity leaves the dialog and views alone, and progressDialog stays set.
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        // The empty view is updated only when a dialog was showing, so a second call does nothing.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) { e.printStackTrace(); }
            progressDialog = null;

            // After loading, the empty view shows only when no orders remain, including when the
            // contact-us filter removed them all.
            stickyHeader.getEmptyView().setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /*==============================================
    *
    * notification and arguments
    * */
    /**
     * notification info
     * **/
    public static MyOrdersFragment newInstance(String notificationInfo, String fromWhere,
                                               String selectedState) {
        // notification_info is stored only when non-null, so containsKey in showNotificationDialog
        // decides whether the alert appears. The other two keys are always put, possibly as null.
        MyOrdersFragment fragment = new MyOrdersFragment();
        Bundle args = new Bundle();
        if (notificationInfo != null) {
            args.putString("notification_info", notificationInfo);
        }
        args.putString("from_where", fromWhere);
        args.putString("select_order_state", selectedState);
        fragment.setArguments(args);
        return fragment;
    }

    private void showNotificationDialog(Bundle bundle) {
        // A null bundle or a missing key shows nothing and leaves the preference untouched.
        if (bundle != null && bundle.containsKey("notification_info")) {
            //start this fragment when there is a notification
            String notificationInfo = bundle.getString("notification_info");
            Logger2.logInfo("GCMIntentService", "processNotification: " + notificationInfo);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                    .setMessage(notificationInfo)
                    .setPositiveButton(R.string.TXT_OK, null);
            builder.show();

            // Records in the shared preferences that the notification alert has been shown.
            AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
        }
    }

	private void applyOrderFilter() {
		ArrayList<OrderDetails> ordersFiltered = new ArrayList<>();
		// Only the contact-us flow narrows the list. Any other fromWhere keeps every loaded order.
		if ("from_contact_us".equals(fromWhere)) {
			switch (selectedOrderState) {
				case "cancel":
					for (OrderDetails order : orders) {
						// Each case drops orders with no shipments first. Then OrderActionHelper
						// decides, so from 5 loaded orders where 2 have shipments and pass
						// showCancelButton, the list becomes those 2.
						if (order.shipments.size() > 0) {
							if (OrderActionHelper.getInstance().showCancelButton(order, null, null)) {
								ordersFiltered.add(order);
							}
						}
					}
					break;

				case "shippingaddress":
					for (OrderDetails order : orders) {
						if (order.shipments.size() > 0) {
							if (OrderActionHelper.getInstance().showChangeAddressButton(order)) {
								ordersFiltered.add(order);
							}
						}
					}

					break;

				case "reprint":
					for (OrderDetails order : orders) {
						if (order.shipments.size() > 0) {
							// Reprint keeps every order with shipments that OrderActionHelper does
							// not report as dormant.
							if (!OrderActionHelper.getInstance().isDormant(order)) {
								ordersFiltered.add(order);
							}
						}
					}

					break;
			}

			// Clear then addAll keeps the same list instance the adapter holds. A reason other
			// than the three cases empties the list.
			orders.clear();
			orders.addAll(ordersFiltered);
		}

		// The adapter's override also expands every group after the refresh.
		adapter.notifyDataSetChanged();
		stickyHeader.setListsData(adapter);
		dismissProgress();

		// Puts the first order's id and date into the pinned header.
		initStickyHeader(0);
	}
	/*==============================================
	*
     * Life cycle functions
     * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

		// Missing arguments or keys leave both fields null.
		fromWhere = (arguments != null) && (arguments.containsKey("from_where")) ?
				arguments.getString("from_where") :
				null;

        selectedOrderState = (arguments != null) && (arguments.containsKey("select_order_state")) ?
                arguments.getString("select_order_state") :
                null;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myorders_list, container, false);

        // sticky header
        View sticky_header = view.findViewById(R.id.stickyHeaderView);
        // These are the pinned header's own text fields, separate from each group row's header
        // views.
        orderIdView = (TextView)sticky_header.findViewById(R.id.order_id);
        orderDateView = (TextView)sticky_header.findViewById(R.id.order_date);
        stickyHeader = (StickyListViewHeader)view.findViewById(R.id.purchased_list);
        // Registers this fragment so the list can call initStickyHeader as it scrolls.
        stickyHeader.stickyHeaderListener = this;
        stickyHeader.setStickyHeaderView(sticky_header);

        // The adapter gets the fragment's orders list and the list view, which it needs to expand
        // groups.
        adapter = new MyOrdersFragment.OrdersAdapter(getContext(), orders, stickyHeader);
        stickyHeader.setAdapter(adapter);
        // The listener keeps its own copies of fromWhere and the selected state, taken here after
        // onCreate has read them.
        clickListener = new MyOrdersFragment.OrderClickListener(getContext(), getActivity(), this, fromWhere, selectedOrderState);

        Button btn = (Button)view.findViewById(R.id.button_create_book);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoPickerLauncher.startSelectPhoto(getActivity());
            }
        });

        // The list shows this view when empty, and show/dismissProgress also toggle it around
        // loading.
        stickyHeader.setEmptyView(view.findViewById(R.id.layout_empty));

        stickyHeader.setOnChildClickListener(clickListener);

        // The dialog is shown before the request so either callback has one to dismiss.
        showProgress(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
        loadOrderHistory();

        // Shows the push notification text, if the fragment was opened with one.
        showNotificationDialog(getArguments());

        return view;
	}

	@Override
	public void initStickyHeader(int mIndex){
		// Calls setText only when the id or date differs from what the header already shows.
		OrderDetails order = orders.get(mIndex);
		if (order != null && (!orderIdView.getText().equals(order.orderId) || !orderDateView.getText().equals(order.dateOrdered))) {
            orderIdView.setText(order.orderId);
            orderDateView.setText(order.dateOrdered);
		}
	}

	@Override
	protected void release() {
        // Drops the adapter and listener and empties the shared list; the adapter would see the
        // empty list if still attached.
        adapter = null;
        clickListener = null;

        orders.clear();
	}

	/*==============================================
	*
     * Inner class for adapter
     * */
	private static class OrdersAdapter extends BaseExpandableListAdapter {
	    /**
	     * Context used only to inflate rows.
	     */
	    private Context context;
	    /**
	     * The fragment's list, read directly for groups and children.
	     */
	    private ArrayList<OrderDetails> orders;
	    /**
	     * Needed only so notifyDataSetChanged can expand groups.
	     */
	    private ExpandableListView listView;

	    public OrdersAdapter(Context context, ArrayList<OrderDetails> orders, ExpandableListView listView) {
	        super();
	        this.context = context;
	        this.orders = orders;
			this.listView = listView;
	    }

	    @Override
	    public OrderDetails.ItemInfo getChild(int groupPosition, int childPosition) {
	        // Each child is the order's item at the same position. Groups map one-to-one onto
	        // orders.
	        return orders.get(groupPosition).items.get(childPosition);
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        // Ids are plain positions, both here and for groups.
	        return childPosition;
	    }

	    @Override
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	        ChildViewHolder viewHolder;
	        // A new row is inflated only when none is recycled. The holder saved in the tag avoids
	        // repeated findViewById on reuse.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(
	                    context).inflate(R.layout.fragment_myorders_list_item, parent, false);

	            viewHolder = new ChildViewHolder();
	            viewHolder.loadingBar = (ProgressBar)convertView.findViewById(R.id.loading);
	            viewHolder.generalInfoView = (TextView)convertView.findViewById(R.id.purchased_info_gene);
	            viewHolder.shippingDateView = (TextView)convertView.findViewById(R.id.purchased_info_shipping_date);
	            viewHolder.arriveDateView = (TextView)convertView.findViewById(R.id.purchased_info_arrive_date);
				viewHolder.dividerView = convertView.findViewById(R.id.slidming_menu_div);

	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ChildViewHolder) convertView.getTag();
	        }

	        OrderDetails.ItemInfo item = getChild(groupPosition, childPosition);
            // getShipforAttempt needs shipments, so an order without them shows only the title,
            // with an empty shipping line and no arrival line.
            if (getGroup(groupPosition).shipments.size() > 0) {
                OrderDetails.ShipInfo shipInfo = OrderDetails.getShipforAttempt(
                        item.productTypeId, item.attempt, item.state, getGroup(groupPosition).shipments);

				// Doubles only the first space of the title, so "20 Prints" shows as "20  Prints".
				viewHolder.generalInfoView.setText(item.title.replaceFirst(" ", "  "));
				// A PAD_3x4 screen gets the long status text; any other screen type gets the short
				// one.
				viewHolder.shippingDateView.setText(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4 ? shipInfo.status.statusText : shipInfo.status.statusTextShort);
				// The arrival line is hidden only when both date texts are null. Otherwise it
				// shows the text for the screen type, which may be null and then shows empty.
				if (shipInfo.status.dateText == null && shipInfo.status.dateTextShort == null) {
					viewHolder.arriveDateView.setVisibility(View.GONE);
				}else {
					viewHolder.arriveDateView.setVisibility(View.VISIBLE);
					viewHolder.arriveDateView.setText(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.ScreenType.PAD_3x4 ? shipInfo.status.dateText : shipInfo.status.dateTextShort);
				}

            } else {
                viewHolder.generalInfoView.setText(item.title.replaceFirst(" ", "  "));
                viewHolder.shippingDateView.setText("");
                viewHolder.arriveDateView.setVisibility(View.GONE);
            }

            // set divider visibility
			viewHolder.dividerView.setVisibility((getChildrenCount(groupPosition) - 1 != childPosition) || (groupPosition == (getGroupCount() - 1)) ? View.VISIBLE : View.GONE);

	        return convertView;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	        // Child count is the order's item count, so an order with no items shows only its
	        // header.
	        return this.orders.get(groupPosition).items.size();
	    }

	    @Override
	    public OrderDetails getGroup(int groupPosition) {
	        return this.orders.get(groupPosition);
	    }

	    @Override
	    public int getGroupCount() {
	        return this.orders.size();
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        GroupViewHolder viewHolder;
	        // The same holder reuse is used for header rows, with the group layout.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(
	                    context).inflate(R.layout.fragment_myorders_list_item_header, parent, false);

	            viewHolder = new GroupViewHolder();
                viewHolder.orderIdView = (TextView)convertView.findViewById(R.id.order_id);
                viewHolder.orderDateView = (TextView)convertView.findViewById(R.id.order_date);

	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (GroupViewHolder) convertView.getTag();
	        }

	        OrderDetails order = getGroup(groupPosition);
            // The header row shows the order id and the order date text as received.
            viewHolder.orderIdView.setText(order.orderId);
            viewHolder.orderDateView.setText(order.dateOrdered);
			// consume header clicks so the group does not collapse
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

	        return convertView;
	    }

	    @Override
	    public boolean hasStableIds() {
	        // Ids are positions, so they stay fixed only while the list is unchanged.
	        return true;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        // Children must be selectable for OrderClickListener.onChildClick to be called.
	        return true;
	    }


	    @Override
        public void notifyDataSetChanged() {
            // After the base refresh, every group is expanded so all items are visible. The list
            // cannot be collapsed, because header clicks are consumed.
            super.notifyDataSetChanged();
            //expand all group
            if(orders.size() <= 0){
                // An empty list has no groups to expand.
                return;
            }
            for (int i=0; i<orders.size(); i++) {
                listView.expandGroup(i);
            }
        }

        /*============VIEW HOLDER=================*/
        class ChildViewHolder {
            /**
             * Holder fields are looked up once per inflated row and reused on recycling.
             */
            ProgressBar loadingBar;
            TextView generalInfoView;
            TextView shippingDateView;
            TextView arriveDateView;
            View dividerView;
        }

        class GroupViewHolder {
            TextView orderIdView;
            TextView orderDateView;
        }
    }

    // onChildClick listenr
	private class OrderClickListener implements ExpandableListView.OnChildClickListener {
		/**
		 * Context, activity and fragment are captured when onCreateView builds the listener.
		 * Actions start screens and dialogs from the stored activity.
		 */
		private Context context;
        private Activity activity;
        private Fragment fragment;
		private String fromWhere;
        /**
         * Holds the selected state passed in, used as the contact-us reason.
         */
        private String contactReason;

		public OrderClickListener(Context context, Activity activity, Fragment fragment,
                                  String fromWhere, String selectedState) {
			this.context = context;
            this.activity = activity;
            this.fragment = fragment;
			this.fromWhere = fromWhere;
            this.contactReason = selectedState;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			try {
                // The order comes from the list's adapter, so it matches the tapped group
                // position.
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                OrderDetails order = (OrderDetails) adapter.getGroup(groupPosition);
                if (order == null) {
                    Logger2.logError(logTag, "onClick: order info = null");
                    return false;
                }

                //save the reference
                OrderActionHelper.getInstance().setSelectedOrder(order);

                if (order.paCode == 1) {// 1 is holiday card
                    TrackerHelper.sendView(MyOrdersFragment.this.getActivity(),
                            "Holiday Card OrderHistory");
                    // A holiday card opens the order's url in whatever handles ACTION_VIEW and
                    // skips all other routing.
                    String url = order.url;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } else {
                    // The tapped item, used by the reprint lookup and by the detail screen.
                    OrderDetails.ItemInfo item = order.items.get(childPosition);

                    // A null fromWhere or "from_my_orders" opens the detail screen. Contact-us
                    // runs the reason actions, and any other value does nothing but still consumes
                    // the click.
                    if ((fromWhere != null) && !"from_my_orders".equals(fromWhere)) {
                        if ("from_contact_us".equals(fromWhere)) {
                            switch (contactReason) {
                                case "shippingaddress":

                                    // A reprinted order, one that cannot change address, or a
                                    // non-designated product each fall back to the compose page.
                                    if (order.isReprinted) {
                                        OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId);
                                        break;
                                    }

                                    if (!order.canChangeAddress) {
                                        OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId);
                                        break;
                                    }

                                    if (!order.isDesignatedProduct) {
                                        OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId);
                                        break;
                                    }

                                    // auto_sending always allows the address change. printing
                                    // allows it only for a designated vendor, and any other state
                                    // goes to the compose page.
                                    switch (order.orderState) {
                                        case auto_sending:
                                            OrderActionHelper.getInstance().changeAddress(activity, order.orderId, order.addressId);
                                            break;
                                        case printing:
                                            if (order.isDesignatedVendor) {
                                                OrderActionHelper.getInstance().changeAddress(activity, order.orderId, order.addressId);
                                            } else {
                                                OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId);
                                                break;
                                            }

                                            break;
                                        default:
                                            OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId);
                                            break;

                                    }
                                    break;
                                case "cancel":
                                    // A reprinted order always gets the cannot-cancel dialog.
                                    if (order.isReprinted) {
                                        OrderActionHelper.getInstance().showCannotCancelDialog(activity, order.orderId);
                                        break;
                                    }

                                    if (!order.isDesignatedProduct) {
                                        // Non-designated products never cancel: auto_sending or
                                        // printing get the cannot-cancel dialog, and other states
                                        // get the already-shipped dialog.
                                        if (order.orderState == OrderDetails.OrderStateType.auto_sending ||
                                                order.orderState == OrderDetails.OrderStateType.printing) {
                                            OrderActionHelper.getInstance().showCannotCancelDialog(activity, order.orderId);
                                        } else {
                                            OrderActionHelper.getInstance().showCannotCancelShippedDialog(activity, order.orderId);
                                        }
                                        break;
                                    }

                                    // Designated products cancel when auto_sending, or when
                                    // printing with a designated vendor. Shipped gets the shipped
                                    // dialog, and other states go to the compose page.
                                    switch (order.orderState) {
                                        case auto_sending:
                                            OrderActionHelper.getInstance().cancelOrder(activity, order.orderId);
                                            break;
                                        case printing:
                                            if (order.isDesignatedVendor) {//cancel order
                                                OrderActionHelper.getInstance().cancelOrder(activity, order.orderId);
                                                break;
                                            } else {
                                                OrderActionHelper.getInstance().showCannotCancelDialog(activity, order.orderId);
                                                break;
                                            }
                                        case shipped:
                                            OrderActionHelper.getInstance().showCannotCancelShippedDialog(activity, order.orderId);
                                            break;
                                        default:
                                            OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId);
                                            break;
                                    }
                                    break;

                                case "reprint":
                                    // Finds the shipment for the tapped item by its product type,
                                    // attempt and state.
                                    OrderDetails.ShipInfo shipForItem = OrderDetails.getShipforAttempt(
                                            item.productTypeId, item.attempt, item.state, order.shipments);
                                    // dispatch on the position of the order state in its enum
                                    switch (order.orderState.ordinal()) {
                                        // Ordinals 0 and 1 show the printing dialog with the
                                        // shipment's delivered text in the message. Ordinal 3 goes
                                        // to the compose page, and any higher ordinal does
                                        // nothing.
                                        case 0:
                                        case 1:
                                            String title_msg;
                                            String prompt_msg;

                                            title_msg = RegionConfig.getString(R.string.DLG_TITLE_PRINTING);
                                            prompt_msg = String.format(RegionConfig.getString(R.string.DLG_MSG_PRINTING), shipForItem.delivered);
                                            OrderActionHelper.getInstance().showCannotReprintDialog(activity,
                                            		title_msg, prompt_msg);
                                            break;

                                        case 2:
                                            String title_rep;
                                            String message;
                                            String shippedDate = shipForItem.delivered;
                                            // only valid products could be reprinted
                                            if (!shipForItem.canReprint) {// could not reprint
                                                switch (shipForItem.status.shipState) {
                                                    case shipped_late: {
                                                        title_rep = RegionConfig.getString(R.string.DLG_TITLE_REPRINT_2);
                                                        message = RegionConfig.getString(R.string.DLG_MSG_REPRINT_LATE);
                                                        OrderActionHelper.getInstance().showCannotReprintDialog(activity,
                                                        			title_rep, message);
                                                        break;
                                                    }
                                                    case shipped_not_late: {
                                                        title_rep = RegionConfig.getString(R.string.DLG_TITLE_REPRINT);
                                                        message = String.format(RegionConfig.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), shippedDate);
                                                        OrderActionHelper.getInstance().showCannotReprintDialog(activity,
                                                        		title_rep, message);
                                                        break;
                                                    }
                                                    default:
                                                        OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId, false);
                                                        break;

                                                }
                                                break;
                                            } else if (order.isReprinted || Account.getRemainReprintCount() <= 0) {
                                                OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId, false);
                                                break;
                                            }

                                            // No reprint options in the order JSON, either null or
                                            // the literal "[]", also goes to the compose page.
                                            if (order.reprintsJson == null || order.reprintsJson.equals("[]")) {
                                                OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId, false);
                                                break;
                                            }

                                            if (!order.isDesignatedProduct) {
                                                OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId, false);
                                                break;
                                            }

                                            // just reprint one item
                                            if (order.reprints.size() == 1) {
                                                OrderActionHelper.getInstance().reprintChangeAddress(
                                                        activity, order.orderId, order.addressId, new String[]{order.reprints.get(0).optionId});

                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("selected_order", order.orderJson);

                                                Intent intent = new Intent(activity, ItemPickerActivity.class);
                                                intent.addCategory("android.intent.category.DEFAULT");
                                                intent.putExtras(bundle);
                                                activity.startActivity(intent);
                                                // Slides the new screen in from the right and gives
                                                // the old one no exit animation.
                                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                            }
                                            break;
                                        case 3:
                                            OrderActionHelper.getInstance().forceToComposePage(activity, order.orderId, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                            }
                        }

					} else {
                        //send to order detail activity
                        Intent intent = new Intent(MyOrdersFragment.this.getActivity(), MyOrderDetailActivity.class);

                        Bundle args = new Bundle();
						//need the product type id
						if (item.productTypeId == 5 && item.productTypeId2 == 2) {
							args.putInt("selected_product_type_id", item.productTypeId * -item.productTypeId2);
						}else {
							args.putInt("selected_product_type_id", item.productTypeId);
						}

						args.putInt("selected_attempt", item.attempt);
                        args.putString("selected_item_id", item.id);
						args.putString("selected_order", order.orderJson);

						intent.putExtras(args);
						intent.addCategory("android.intent.category.DEFAULT");
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Every tap is reported as handled, except a null order, which returns false earlier.
			return true;
		}

	}

}
