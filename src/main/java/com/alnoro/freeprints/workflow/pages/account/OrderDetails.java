/*
 * Turns a server order JSON object into an OrderDetails model with nested shipment, item and
 * reprint records, and builds localized status and date strings for display. convertObject
 * switches on a type string and calls itself for each element of the "ship", "items" and
 * "reprints" arrays. The numeric order state decides whether real shipments are parsed or a single
 * placeholder shipment carrying an on-hold or cancelled status is added instead. getShipforAttempt
 * later picks one parsed shipment by attempt number and returns a copy whose status text may be
 * replaced based on a separate numeric order state.
 */
package com.alnoro.freeprints.workflow.pages.account;

import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AndroidUtils;
import com.planetart.fpes.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain data holder filled only through convertObject("order"); fields are public and read
 * directly by callers.
 */
public class OrderDetails {
    
    public String orderId;
    /**
     * Copied as-is; the shipment status texts are built from each shipment's own "state" value,
     * not from this field.
     */
    public String shipStateName; // raw "shipStateType" value from server
    public String dateOrdered;
    public boolean ipsDone;
    public String addressId;
    public String albumId;
    public boolean canCancel;
    public boolean showCancelButton;
    public boolean canChangeAddress;
    public boolean showChangeAddressButton;
    /**
     * Raw "state" integer; optInt yields 0 when it is missing, and 0 maps to OrderStateType.error.
     */
    public int  stateCode;
    public boolean isDesignatedVendor;
    public boolean isDesignatedProduct;
    public boolean isReprinted;
    public boolean printableReady;
    public boolean albumReady;
    public String previewUrl;
    public boolean isPhotosRemoved;
    public boolean contentBlock;
    /**
     * Read as an int from the "is_pa" key, so a missing key gives 0.
     */
    public int   paCode;
    public String url;
    
    // raw json of the order, its shipments and its reprints
    public String orderJson;
    /**
     * Set only when the order is neither on hold nor cancelled and a "ship" value is present;
     * otherwise it stays null.
     */
    String shipJson;
    /**
     * Set only when a "reprints" value is present, else null.
     */
    String reprintsJson;

    /**
     * Values produced by convertShipStateType; error covers any state string it does not
     * recognise, including an empty one.
     */
    public enum ShipStateType {
        shipped_not_late,
        shipped_late,
        shipped_very_late,
        shipped_dormant,
        error,
    };

    /**
     * Values produced by convertOrderStateType from the integer order state.
     */
    public enum OrderStateType {
        auto_sending,
        printing,
        shipped,
        cancelled,
        error,
        on_hold,
    };

    /**
     * Long and short forms of a status line and a date line; the fields stay null until one of the
     * static builders sets them.
     */
    public static class StatusDisplay {

        public String statusText;
        public String dateText;
        public String statusTextShort;
        public String dateTextShort;
        /**
         * Default used by placeholder shipments, which never go through shipStatus.
         */
        public ShipStateType shipState = ShipStateType.shipped_not_late;
    }


    public static class ShipInfo {

        public boolean isShipped;
        public boolean isDelivered;
        public String  shipped;
        public String  delivered;
        public String  shippedShort;
        public String  deliveredShort;
        /**
         * Milliseconds: the parser multiplies the server's seconds by 1000.
         */
        public long    shippedTs;
        public long    deliveredTs;
        /**
         * Matched against the attempt argument in getShipforAttempt.
         */
        public int     attempt;
        public boolean canReprint;
        /**
         * Filled from "tracking_no_list" when present; otherwise stays an empty list, never null.
         */
        public ArrayList<String> trackingNos = new ArrayList<String>();
        public String  trackingNo;
        public String  state;
        public int     productTypeId;
        public int     productTypeId2;
        /**
         * Replaced after parsing; a freshly created ShipInfo keeps this default with all texts
         * null.
         */
        public StatusDisplay status = new StatusDisplay();
    }

    public static class ItemInfo {

        public String id;
        public int attempt;
        public int state;
        public int quantity;
        public String title;
        
        public int productTypeId;
        public int productTypeId2;
    }

    public static class ReprintInfo {

        public String  optionId;
        public int quantity;
        public String  title;
        public String  dateShipped;
        public String  arriveDate;
        public int     attempt;
        public String  previewUrl;
        
        public int productTypeId;
        public int productTypeId2;
        public String abbr;
    }

    public long lastUpdated;
    /**
     * Overwritten by convertObject from stateCode, so this default only survives on instances
     * built some other way.
     */
    public OrderStateType orderState = OrderStateType.auto_sending;
    public ArrayList<ShipInfo> shipments = new ArrayList<ShipInfo>();
    public ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    public ArrayList<ReprintInfo> reprints = new ArrayList<ReprintInfo> ();

    /**
     * Status for orders in the on-hold state: no short status text and no date lines.
     */
    private static StatusDisplay onHoldStatus() {

        StatusDisplay display = new StatusDisplay();
        display.statusText = RegionConfig.getString(R.string.TXT_ON_HOLD);
        display.statusTextShort = "";
        return display;
    }


    /**
     * Long and short texts are the same localized word; date texts stay null.
     */
    private static StatusDisplay cancelledStatus() {

        StatusDisplay display = new StatusDisplay();
        display.statusText = RegionConfig.getString(R.string.TXT_CANCELLED);
        display.statusTextShort = RegionConfig.getString(R.string.TXT_CANCELLED);
        return display;
    }


    /**
     * Chooses among three text layouts from the two flags; (false,false), (true,false) and any
     * combination with isDelivered true cover every case, so all four strings are always set. The
     * delivered string fills both the "arrive by" estimate and the "delivered on" text, depending
     * on the branch.
     */
    private static StatusDisplay shipStatus(
        String stateName, boolean isShipped, boolean isDelivered, boolean isReprint,
        String shipped, String delivered, String shippedShort, String deliveredShort)
     {
        StatusDisplay display = new StatusDisplay();
        // Runs first because the dormant check below depends on it; a null stateName would make
        // the string switch throw a NullPointerException.
        display.shipState = convertShipStateType(stateName);
        if (!isShipped && !isDelivered)
        {
            // nothing shipped or delivered yet
            display.statusText = RegionConfig.getString(isReprint ? R.string.TXT_REPRINTING : R.string.TXT_PRINTING);
            // Before shipping, the delivered value is shown as an expected arrival date.
            display.dateText = String.format(RegionConfig.getString(R.string.TXT_ARRIVE_BY), delivered);
            display.statusTextShort = RegionConfig.getString(isReprint ? R.string.TXT_REPRINTING : R.string.TXT_PRINTING);
            display.dateTextShort = String.format(RegionConfig.getString(R.string.TXT_ARRIVE_BY), deliveredShort);
        }
        else if (isShipped && !isDelivered)
        {
            // shipped but not delivered yet
            if (display.shipState == ShipStateType.shipped_dormant)
            {
                display.statusText = String.format(RegionConfig.getString(R.string.TXT_SHIP_ON), shipped);
                display.dateText = String.format(RegionConfig.getString(R.string.TXT_DELIVERED_ON), delivered);
                display.statusTextShort = String.format(RegionConfig.getString(R.string.TXT_SHIP_ON), shippedShort);
                display.dateTextShort = String.format(RegionConfig.getString(R.string.TXT_DELIVERED_ON), deliveredShort);
            }
            else
            {
                display.statusText = String.format(RegionConfig.getString(R.string.TXT_SHIP_ON), shipped);
                display.dateText = String.format(RegionConfig.getString(R.string.TXT_ARRIVE_BY), delivered);
                display.statusTextShort = String.format(RegionConfig.getString(R.string.TXT_SHIP_ON), shippedShort);
                display.dateTextShort = String.format(RegionConfig.getString(R.string.TXT_ARRIVE_BY), deliveredShort);
            }
        }
        else if (isDelivered)
        {
            // display with delivered dates
            display.statusText = String.format(RegionConfig.getString(R.string.TXT_SHIP_ON), shipped);
            display.dateText = String.format(RegionConfig.getString(R.string.TXT_DELIVERED_ON), delivered);
            
            display.statusTextShort = String.format(RegionConfig.getString(R.string.TXT_SHIP_ON), shippedShort);
            display.dateTextShort = String.format(RegionConfig.getString(R.string.TXT_DELIVERED_ON), deliveredShort);
        }

        return display;
    }


    /**
     * Returns an OrderDetails, ShipInfo, ItemInfo or ReprintInfo for itemType "order", "ship",
     * "item" or "reprint"; callers cast by the type they asked for. Null arguments or any other
     * type string give null.
     */
    public static Object convertObject(JSONObject dict, String itemType) {
        
        if (dict == null || itemType == null)
            return null;


        if ("order".equals(itemType)) 
        {
            OrderDetails orderInfo = new OrderDetails();

            orderInfo.orderId = dict.optString("id");
            orderInfo.dateOrdered = dict.optString("date_ordered");
            orderInfo.shipStateName = dict.optString("shipStateType");

            // Booleans go through AndroidUtils.optBoolean with an explicit false default; the two
            // "ready" flags below use JSONObject.optBoolean, which also defaults to false.
            orderInfo.ipsDone = AndroidUtils.optBoolean(dict, "is_ips_done", false);
            orderInfo.addressId = dict.optString("address_id");
            // isNull is true both for a missing key and a JSON null, so either case gives an empty
            // string instead of the text "null".
            orderInfo.albumId = dict.isNull("album_id") ? "" : dict.optString("album_id", "");
            orderInfo.canCancel = AndroidUtils.optBoolean(dict, "can_cancel", false);
            orderInfo.showCancelButton = AndroidUtils.optBoolean(dict, "show_cancel_button", false);
            orderInfo.canChangeAddress = AndroidUtils.optBoolean(dict, "can_change_address", false);
            orderInfo.showChangeAddressButton = AndroidUtils.optBoolean(dict, "show_change_address_button", false);
            orderInfo.stateCode = dict.optInt("state");
            orderInfo.isDesignatedVendor = AndroidUtils.optBoolean(dict, "is_designated_vendor", false);
            orderInfo.isDesignatedProduct = AndroidUtils.optBoolean(dict, "is_designated_product", false);
            orderInfo.isReprinted = AndroidUtils.optBoolean(dict, "is_reprinted", false);
            
            orderInfo.printableReady = dict.optBoolean("is_printable_ready");
            orderInfo.albumReady = dict.optBoolean("is_album_ready");
            orderInfo.addressId = dict.optString("address_id");
            orderInfo.previewUrl = dict.optString("preview_url");
            orderInfo.isPhotosRemoved = AndroidUtils.optBoolean(dict, "is_photos_removed", false);
            orderInfo.contentBlock = AndroidUtils.optBoolean(dict, "content_block", false);
            orderInfo.paCode = dict.optInt("is_pa");
            orderInfo.url = dict.optString("url");
            
            // Must run before the branch below, which picks placeholder or parsed shipments from
            // this value.
            orderInfo.orderState = convertOrderStateType(orderInfo.stateCode);

            // On-hold and cancelled orders skip the "ship" array entirely and get exactly one
            // placeholder shipment holding the fixed status.
            if (orderInfo.orderState == OrderStateType.on_hold)
            {
                ShipInfo shipInfo = new ShipInfo();
                StatusDisplay display = onHoldStatus();
                shipInfo.status = display;
                orderInfo.shipments.add(shipInfo);
            }
            else if (orderInfo.orderState == OrderStateType.cancelled)
            {
                ShipInfo shipInfo = new ShipInfo();
                StatusDisplay display = cancelledStatus();
                shipInfo.status = display;
                orderInfo.shipments.add(shipInfo);
            }
            else
            {
                // isNull also returns true for a missing key, so an absent "ship" leaves shipments
                // empty.
                if (!dict.isNull("ship"))
                {
                    JSONArray jaShip = dict.optJSONArray("ship");
                    for (int i = 0; i < jaShip.length(); i++) 
                    {
                        JSONObject jo = jaShip.optJSONObject(i);
                        // Non-object entries in the array are skipped rather than added as null.
                        if(jo != null)
                        {
                            ShipInfo shipInfo = (ShipInfo)convertObject(jo, "ship");
                            // Recomputes the status already built by the "ship" branch, this time
                            // passing the order's isReprinted flag so unshipped items read
                            // "reprinting" instead of "printing".
                            StatusDisplay display = shipStatus(shipInfo.state, shipInfo.isShipped,
                                    shipInfo.isDelivered, orderInfo.isReprinted, shipInfo.shipped, shipInfo.delivered, shipInfo.shippedShort, shipInfo.deliveredShort);
                            shipInfo.status = display;
                            orderInfo.shipments.add(shipInfo);
                        }
                        
                    }
                    orderInfo.shipJson = jaShip.toString();
                }
            }

            // Items and reprints are parsed for every order state, including on hold and
            // cancelled.
            if (!dict.isNull("items"))
            {
                JSONArray jaItems = dict.optJSONArray("items");
                for (int i = 0; i < jaItems.length(); i++) 
                {
                    JSONObject jo = jaItems.optJSONObject(i);
                    if(jo != null)
                    {
                        ItemInfo itemInfo = (ItemInfo)convertObject(jo, "item"); 
                        orderInfo.items.add(itemInfo);
                    }
                    
                }
            }

            if (!dict.isNull("reprints"))
            {
                JSONArray jaReprints = dict.optJSONArray("reprints");
                for (int i = 0; i < jaReprints.length(); i++) 
                {
                    JSONObject jo = jaReprints.optJSONObject(i);
                    if(jo != null)
                    {
                        ReprintInfo reprintInfo = (ReprintInfo)convertObject(jo, "reprint"); 
                        orderInfo.reprints.add(reprintInfo);
                    }
                    
                }
                orderInfo.reprintsJson = jaReprints.toString();
            }

            // The whole input object is kept as text alongside the parsed fields.
            orderInfo.orderJson = dict.toString();
            return orderInfo;
        }
        else if ("ship".equals(itemType)) 
        {
            ShipInfo shipInfo = new ShipInfo();
            shipInfo.attempt = dict.optInt("attempt");
            shipInfo.productTypeId = dict.optInt("product_type_id");
            shipInfo.productTypeId2 = dict.optInt("product_type_id_2");
            shipInfo.trackingNo = dict.optString("tracking_no");
            // optJSONArray gives null when the key is missing or is not an array, so the loop is
            // skipped and trackingNos stays empty.
            JSONArray jaTrackingNos = dict.optJSONArray("tracking_no_list");
            if(jaTrackingNos != null)
            {
                for (int j = 0; j < jaTrackingNos.length(); j++) 
                {
                    shipInfo.trackingNos.add(jaTrackingNos.optString(j));
                }
            }
            shipInfo.isShipped = AndroidUtils.optBoolean(dict, "is_shipped", false);
            shipInfo.isDelivered = AndroidUtils.optBoolean(dict, "is_delivered", false);
            shipInfo.shipped = dict.optString("shipped");
            shipInfo.delivered = dict.optString("delivered");
            shipInfo.shippedShort = dict.optString("shipped_s");
            shipInfo.deliveredShort = dict.optString("delivered_s");
            shipInfo.shippedTs = dict.optLong("shipped_ts"); // seconds
            shipInfo.deliveredTs = dict.optLong("delivered_ts"); // seconds
            // Converts to milliseconds; for example 1500 seconds becomes 1500000. A missing
            // timestamp stays 0.
            shipInfo.shippedTs = shipInfo.shippedTs * 1000l; // seconds to milliseconds
            shipInfo.deliveredTs = shipInfo.deliveredTs * 1000l; // seconds to milliseconds
            shipInfo.state = dict.optString("state");
            shipInfo.canReprint = AndroidUtils.optBoolean(dict, "can_reprint", false);
            // Built here with isReprint false; the order branch replaces this status with one that
            // uses the order's reprint flag.
            shipInfo.status = shipStatus(shipInfo.state, shipInfo.isShipped,
                    shipInfo.isDelivered, false, shipInfo.shipped, shipInfo.delivered,
                    shipInfo.shippedShort, shipInfo.deliveredShort);
            return shipInfo;
        }
        else if ("item".equals(itemType)) 
        {
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.attempt = dict.optInt("attempt");
            itemInfo.id = dict.optString("id");
            itemInfo.title = dict.optString("title");
            itemInfo.productTypeId = dict.optInt("product_type_id");
            itemInfo.productTypeId2 = dict.optInt("product_type_id_2");
            itemInfo.quantity = dict.optInt("quantity");
            itemInfo.state = dict.optInt("state");
            return itemInfo;
        }
        else if ("reprint".equals(itemType)) 
        {
            ReprintInfo reprintInfo = new ReprintInfo();
            reprintInfo.attempt = dict.optInt("attempt");
            reprintInfo.dateShipped = dict.optString("date_shipped");
            reprintInfo.optionId = dict.optString("option_id");
            reprintInfo.quantity = dict.optInt("quantity");
            reprintInfo.abbr = dict.optString("abbr");
            reprintInfo.title = dict.optString("title");
            reprintInfo.productTypeId = dict.optInt("product_type_id");
            reprintInfo.productTypeId2 = dict.optInt("product_type_id_2");
            reprintInfo.previewUrl = dict.optString("preview_url");
            return reprintInfo;
        }

        return null;
    }

    /**
     * Maps the server's numeric order state: 6 shipped, 8 printing, 16 auto_sending, 9 cancelled,
     * 13 on_hold; every other value, including 0 from a missing key, becomes error.
     */
    public static OrderStateType convertOrderStateType(int value) {
        switch (value) {
        case 6:
            return OrderStateType.shipped;
        case 8:
            return OrderStateType.printing;
        case 16:
            return OrderStateType.auto_sending;
        case 9:
            return OrderStateType.cancelled;
        case 13:
            return OrderStateType.on_hold;
        default:
            return OrderStateType.error;
        }
    }

    /**
     * Matching is exact and case-sensitive, so "late" or an empty string falls through to error.
     */
    public static ShipStateType convertShipStateType(String value) {
        switch (value) {
        case "Dormant":
            return ShipStateType.shipped_dormant;
        case "Late":
            return ShipStateType.shipped_late;
        case "Very Late":
            return ShipStateType.shipped_very_late;
        case "Not Late":
            return ShipStateType.shipped_not_late;
        default:
            return ShipStateType.error;
        }
    }

    /**
     * Builds the shipment to display for one attempt, checking in order: cancelled state, empty
     * list, attempt match with a fallback to the first shipment. The returned object is always
     * new, so the stored shipment's status is never changed.
     */
    public static ShipInfo getShipforAttempt(
            int orderState, int attempt, int stateCode, ArrayList<ShipInfo> shipments) 
    {
        // 9 is the same value convertOrderStateType maps to cancelled; this check runs before the
        // list is examined, so a cancelled order gets the cancelled status even with no shipments.
        if (stateCode==9) // cancel state
        {
            ShipInfo shipInfo = new ShipInfo();
            shipInfo.status = cancelledStatus();
            return shipInfo;
        }

        if (shipments == null || shipments.size() == 0) {
            // An empty or null list yields a blank ShipInfo whose status texts are all null.
            return new ShipInfo();
        }

        ShipInfo shipInfo = null;
        for (ShipInfo info : shipments) {
            if (info.attempt == attempt) {
                shipInfo = info;
                break;
            }
        }

        if (shipInfo == null) {
            // With no matching attempt, the first shipment stands in; for attempts 1 and 2 and a
            // request for 3, attempt 1 is used.
            shipInfo = shipments.get(0);
        }
        
        StatusDisplay display = new StatusDisplay();
        // Only a status whose long text equals the localized "printing" string is rewritten, so
        // "reprinting", shipped and delivered texts pass through unchanged; orderState -10 or 5
        // also keeps the original text.
        if (
                (RegionConfig.getString(R.string.TXT_PRINTING)).equals(shipInfo.status.statusText) 
                && orderState != -10  
                && orderState != 5) 
        {
            String sDisplay;
            // For example orderState 2 gives the "producing" text, 1 keeps "printing", and any
            // other value such as 3 gives "manufacturing"; both long and short texts get the same
            // word.
            switch (orderState)
            {
            case 2:
                sDisplay = RegionConfig.getString(R.string.TXT_PRODUCING);
                break;
            case 1:
                sDisplay = RegionConfig.getString(R.string.TXT_PRINTING);
                break;
            default:
                sDisplay = RegionConfig.getString(R.string.TXT_MANUFACTURING);
            }
            
            display.statusText = sDisplay;
            display.statusTextShort = sDisplay;
        }
        else
        {
            display.statusText = shipInfo.status.statusText;
            display.statusTextShort = shipInfo.status.statusTextShort;
        }
        // Date lines and ship state always come from the chosen shipment, whichever status text
        // was picked.
        display.dateText = shipInfo.status.dateText;
        display.dateTextShort = shipInfo.status.dateTextShort;
        display.shipState = shipInfo.status.shipState;

        // Every ShipInfo field is copied except status, which gets the new display, so the stored
        // shipment keeps its original status.
        ShipInfo tmp = new ShipInfo();
        tmp.deliveredTs = shipInfo.deliveredTs;
        tmp.attempt = shipInfo.attempt;
        tmp.canReprint = shipInfo.canReprint;
        tmp.delivered = shipInfo.delivered;
        tmp.deliveredShort = shipInfo.deliveredShort;
        tmp.isDelivered = shipInfo.isDelivered;
        tmp.isShipped = shipInfo.isShipped;
        tmp.productTypeId = shipInfo.productTypeId;
        tmp.productTypeId2 = shipInfo.productTypeId2;
        tmp.shipped = shipInfo.shipped;
        tmp.shippedShort = shipInfo.shippedShort;
        tmp.shippedTs = shipInfo.shippedTs;
        tmp.state = shipInfo.state;
        tmp.status = display;
        tmp.trackingNo = shipInfo.trackingNo;
        // The list itself is shared, not copied, so changing it through the returned object also
        // changes the stored shipment's list.
        tmp.trackingNos = shipInfo.trackingNos;
        
        return tmp;
    }


}
