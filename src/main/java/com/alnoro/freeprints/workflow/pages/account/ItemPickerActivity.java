/*
 * Lists the reprintable items of one order, which is passed in as a JSON string, and lets the user
 * tick items whose shipment qualifies before submitting them for a reprint with an address change.
 * onCreate parses the order, fills the items list that the adapter shares by reference, and copies
 * the shipments into the adapter. ItemPickerAdapter draws one header row and then one row per
 * item. It matches each item to a shipment by attempt, and that shipment decides the row's date
 * and what a tap does. The Next menu item reads the adapter's selected option ids, which taps on
 * rows add and remove.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnoro.freeprints.FBYActivity;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.alnoro.freeprints.tools.OrderActionHelper;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.freeprints.workflow.pages.upsell.UpsellTemplate;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ItemPickerActivity extends FBYActivity {

    public static final String TAG = "ItemPickerActivity";

    /**
     * The adapter holds this same list instance, so onCreate fills it and then only needs to
     * notify the adapter.
     */
    private ArrayList<OrderDetails.ReprintInfo> items = new ArrayList<OrderDetails.ReprintInfo>();
    private ArrayList<OrderDetails.ShipInfo> shipments = new ArrayList<OrderDetails.ShipInfo>();

    private ItemPickerAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private OrderDetails order;

    private String orderId;
    private String orderNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_deals_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.TITLE_ITEM_PICKER);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        adapter = new ItemPickerAdapter(this, items);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setBackgroundResource(R.color.clr_white_smoke);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The order arrives as a JSON string under "selected_order". If it is missing or
                // empty, order stays null, the dereference below throws, the catch prints the
                // stack trace, and only the header row is shown.
                String selectedOrder = bundle.getString("selected_order");
                if (!TextUtils.isEmpty(selectedOrder)) {
                    order = (OrderDetails) OrderDetails.convertObject(new JSONObject(selectedOrder), "order");
                }
            }

            orderId = order.orderId;
            orderNumber = order.addressId;

            items.addAll(order.reprints);
            shipments.addAll(order.shipments);

            adapter.notifyDataSetChanged();
            // The adapter keeps its own copy of the shipments. When an item row is bound it first
            // reads shipments.get(0) for the date, so a non-empty shipment list is needed whenever
            // there are items.
            adapter.setmShipList(shipments);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // R.string.TXT_NEXT serves as both the item's id and its title, and onOptionsItemSelected
        // matches on that id.
        menu.add(0, R.string.TXT_NEXT, 0, R.string.TXT_NEXT).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                if (id == R.string.TXT_NEXT) {
                    // This is the adapter's live selection list; ids get into it when the user
                    // ticks rows whose shipment is very late.
                    ArrayList<String> selectedOptionIds = adapter.getmItemOptionIdList();
                    if (selectedOptionIds != null && selectedOptionIds.size() != 0) {
                        // Passes the order id, the addressId held in orderNumber, and the selected
                        // option ids as a String array.
                        OrderActionHelper.getInstance().reprintChangeAddress(ItemPickerActivity.this, orderId, orderNumber, selectedOptionIds.toArray(new String[0]));
                    } else {
                        // With nothing ticked, an alert is shown and no reprint starts.
                        AlertDialog.Builder orderIncompleteDialog = new AlertDialog.Builder(ItemPickerActivity.this);
                        orderIncompleteDialog.setTitle(R.string.ITEMPICKER_ALERT_TITLE)
                                .setMessage(R.string.ITEMPICKER_ALERT_MSG)
                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dlg = orderIncompleteDialog.create();
                        dlg.show();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Uses two view types: position 0 is a text header built in code, and each later position p
     * shows items.get(p - 1). Selection is kept as option ids in selectedOptionIds, and each row's
     * tick state is also held as a Boolean tag on arrowIcon.
     */
    public static class ItemPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Maps a product type key to a thumbnail drawable; item rows look up their icon here.
         */
        public static final android.support.v4.util.ArrayMap<Integer, Integer> iconResourceMap = UpsellTemplate.productIconMap;
        ImageLoader imageLoader = ImageLoader.getInstance();
        private Context context;

        private ArrayList<OrderDetails.ReprintInfo> items;
        private ArrayList<OrderDetails.ShipInfo> shipments;
        private ArrayList<String> selectedOptionIds;
        private DisplayImageOptions displayOptions;

        ItemPickerAdapter(Context context, ArrayList<OrderDetails.ReprintInfo> items) {
            this.context = context;
            this.items = items;
            this.shipments = new ArrayList<OrderDetails.ShipInfo>();
            this.selectedOptionIds = new ArrayList<String>();
            this.displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
        }

        @Override
        public int getItemCount() {
            // Adds one row for the header, so three items give a count of 4.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        /**
         * Returns the live list, not a copy, so later taps still change the list the caller holds.
         */
        public ArrayList<String> getmItemOptionIdList() {
            return selectedOptionIds;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (getItemViewType(position) == 1) {
                // Item rows are offset by one for the header, so position 1 shows items.get(0).
                final OrderDetails.ReprintInfo item = items.get(position - 1);
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;

                // Only the first item row shows the top divider; every other row hides it, so a
                // recycled view does not keep it.
                itemHolder.divider.setVisibility(position - 1 == 0 ? View.VISIBLE : View.GONE);
                // Product type 5 with secondary type 2 uses the icon stored under 5 * -2 = -10;
                // every other item uses its product type id as the key.
                if (item.productTypeId == 5 && item.productTypeId2 == 2) {
                    itemHolder.thumbnail.setImageResource(iconResourceMap.get(item.productTypeId * (-item.productTypeId2)));
                } else {
                    itemHolder.thumbnail.setImageResource(iconResourceMap.get(item.productTypeId));
                }

                // Doubles the first space in the title, so "4x6 Prints" becomes "4x6  Prints"; a
                // title with no space is left as it is.
                itemHolder.infoText.setText(item.title.replaceFirst(" ", "  "));

                // This is the default date, taken from the first shipment; it is overwritten below
                // when a shipment with the item's attempt is found.
                itemHolder.arriveDateText.setText(shipments.get(0).status.dateText);

                // The tick state is rebuilt from selectedOptionIds on every bind, so a recycled
                // holder does not carry another item's tick.
                boolean ticked = selectedOptionIds.contains(item.optionId);
                itemHolder.arrowIcon.setTag(ticked);
                itemHolder.arrowIcon.setImageResource(ticked ? R.drawable.checkshoppingcarton : R.drawable.checkshoppingcartoff);

                // Use the shipment matching this item's attempt for its date and reprint action
                for (OrderDetails.ShipInfo shipInfo : shipments) {
                    // Only the first shipment whose attempt equals the item's is used; the break
                    // below ends the search.
                    if (shipInfo.attempt == item.attempt) {
                        final OrderDetails.ShipInfo targetShip = shipInfo;
                        itemHolder.arriveDateText.setText(targetShip.status.dateText);
                        // The tick box is visible only for very late shipments, the one state in
                        // which a tap changes the selection.
                        itemHolder.arrowIcon.setVisibility(shipInfo.status.shipState == OrderDetails.ShipStateType.shipped_very_late ? View.VISIBLE : View.INVISIBLE);

                        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The matched shipment's state decides the tap. Not-late and late
                                // show a dialog explaining that the item cannot be reprinted and
                                // leave the selection alone; very-late toggles the selection.
                                switch (shipInfo.status.shipState) {
                                    case shipped_not_late:
                                        // The not-late message is formatted with the shipment's
                                        // delivered value.
                                        OrderActionHelper.getInstance().showCannotReprintDialog((Activity) context, RegionConfig.getString(R.string.DLG_TITLE_REPRINT), String.format(RegionConfig.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), targetShip.delivered));
                                        return;
                                    case shipped_late:
                                        OrderActionHelper.getInstance().showCannotReprintDialog((Activity) context, RegionConfig.getString(R.string.DLG_TITLE_REPRINT_2), RegionConfig.getString(R.string.DLG_MSG_REPRINT_LATE));
                                        return;
                                    case shipped_very_late:
                                        // Flips the Boolean tag first; the icon and the selection
                                        // list then both follow the new tag value.
                                        itemHolder.arrowIcon.setTag(!((Boolean) itemHolder.arrowIcon.getTag()));
                                        itemHolder.arrowIcon.setImageResource((Boolean) itemHolder.arrowIcon.getTag() ? R.drawable.checkshoppingcarton : R.drawable.checkshoppingcartoff);

                                        // An id is added only when the tag turns true, and the tag
                                        // started from contains(), so an id is normally in the
                                        // list at most once; remove drops the first occurrence.
                                        if ((Boolean) itemHolder.arrowIcon.getTag())
                                            selectedOptionIds.add(item.optionId);
                                        else if (selectedOptionIds.contains(item.optionId))
                                            selectedOptionIds.remove(item.optionId);

                                        break;
                                }

                            }
                        });

                        break;
                    }

                }

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Builds the header in code: full width, 18dp padding at top and bottom, and 13sp
            // centered text.
            if (viewType == 0) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(context);

                textView.setText(R.string.ITEM_PICKER_HEADER);
                textView.setPadding(0, AndroidUtils.dipToPixels(18), 0, AndroidUtils.dipToPixels(18));
                textView.setTextSize(13);
                textView.setTextColor(ContextCompat.getColor(context, R.color.mybook_nocount_color));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setLayoutParams(params);
                return new HeaderViewHolder(textView);
            } else {
                // Inflating against parent without attaching gives the view
                // RecyclerView.LayoutParams, which the ItemViewHolder constructor casts and
                // resizes.
                return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_itempicker_list_item, parent, false));
            }
        }

        public void setmShipList(ArrayList<OrderDetails.ShipInfo> shipList) {
            // Clears the list and copies the entries in, so later changes to the caller's list do
            // not reach the adapter.
            this.shipments.clear();
            this.shipments.addAll(shipList);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout purchasedIcon;
            ProgressBar loadingBar;
            ImageView thumbnail;

            CustomPhotoView photoView;
            TextView infoText;
            TextView arriveDateText;
            ImageView arrowIcon;

            float thumbnailSize;

            View rootView;
            View divider;

            ItemViewHolder(View itemView) {
                super(itemView);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                // The row height is screen width / 7.3 * 2.5; a 1080px-wide screen gives about
                // 369.9, cut to 369. The cast requires the adapter's context to be a
                // FragmentActivity.
                layoutParams.height = (int) (AndroidUtils.getScreenWidth((FragmentActivity) context) / 7.3 * 2.5);
                // The thumbnail size is the row height less 20dp.
                thumbnailSize = layoutParams.height - AndroidUtils.dipToPixels(20);
                this.rootView = itemView;

                this.divider = itemView.findViewById(R.id.slidming_menu_div_top);

                this.purchasedIcon = (RelativeLayout) itemView.findViewById(R.id.purchased_icon);
                this.loadingBar = (ProgressBar) itemView.findViewById(R.id.loading);
                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                this.photoView = (CustomPhotoView) itemView.findViewById(R.id.img_photo1);
                this.infoText = (TextView) itemView.findViewById(R.id.purchased_info_gene);
                this.arriveDateText = (TextView) itemView.findViewById(R.id.purchased_info_arrive_date);
                this.arrowIcon = (ImageView) itemView.findViewById(R.id.image_arrow);
                // Each holder starts unticked, and onBindViewHolder replaces the tag from the
                // selection list.
                this.arrowIcon.setTag(false);
            }
        }

        /**
         * Holds the header TextView; it has nothing to bind, so onBindViewHolder skips view type
         * 0.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

}
